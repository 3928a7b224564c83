/*
 * Plays the hero through steps, walls, warps, the area map and pauses in rooms 128 and 129 by
 * holding keys, then checks the hero's cell, mapId, logic state and sound.loading. The tests run
 * in name order with one shared GameCanvas, and each starts from wherever the last test left the
 * hero. For example, b ends back in 128 at column 9. step retries a press up to three times, and
 * toRow walks to a row, so a frame that misses a key doesn't fail a test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In play: steps, walls, warps between the two start rooms, the area map, pause and interruption. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static GameCanvas g;

	@BeforeClass
	public static void start() throws Exception {
		g = Emu.toPlay();
	}

	static void toRow(int row) throws Exception {
		// At most 12 steps toward the row, then an assert, so a blocked path fails here and not in
		// a later check.
		for (int i = 0; i < 12 && hero().row != row; i++)
			step(hero().row < row ? DOWN : UP);
		assertEquals(row, hero().row);
	}

	/**
	 * One step: the key is taken on the next frame and released before the step ends. A press
	 * that a busy frame missed is pressed again, as a player would.
	 */
	static void step(int key) throws Exception {
		int col = hero().col, row = hero().row, map = g.mapId;
		// The retries stop once the column, row or map changes or a dialog opens, so a step onto a
		// warp or a locked warp is never pressed twice.
		for (int i = 0; i < 3 && col == hero().col && row == hero().row && map == g.mapId && !g.inDialog; i++)
			Emu.hold(key, 90);
	}

	static TimedNode hero() {
		return g.logic.player;
	}

	@Test
	public void a_aStepMovesOneCellAndAWallStops() throws Exception {
		toRow(5);
		step(RIGHT);
		int col = hero().col;
		step(LEFT);
		assertEquals(col - 1, hero().col);
		while (hero().col > 1)
			step(LEFT);
		// This press at column 1 tests the wall: the column must stay 1.
		step(LEFT);
		assertEquals("the wall at column 0 stops him", 1, hero().col);
		step('6');
		assertEquals("6 steps right like the arrow", 2, hero().col);
	}

	@Test
	public void b_aWarpLoadsTheOtherMapAtItsArrivalCell() throws Exception {
		toRow(5);
		// Steps right until the map leaves 128, at most 12 times.
		for (int i = 0; i < 12 && g.mapId == 128; i++)
			step(RIGHT);
		// mapId 129 with loadStep -1 and state 1 means the load has finished and play is back; the
		// hero then stands at (2,5).
		assertTrue(Emu.waitFor(10000, () -> g.mapId == 129 && g.loadStep == -1 && g.logic.state == 1));
		assertEquals(2, hero().col);
		assertEquals(5, hero().row);
		Emu.shot("warped");
		step(LEFT);
		assertTrue(Emu.waitFor(10000, () -> g.mapId == 128 && g.loadStep == -1 && g.logic.state == 1));
		assertEquals(9, hero().col);
	}

	@Test
	public void c_areaMapOpensAndCloses() throws Exception {
		// a state change is taken only 4 frames after the last one (here the warp's arrival)
		Thread.sleep(500);
		Emu.press('0');
		assertTrue(Emu.waitFor(1000, () -> g.logic.state == 4));
		Emu.shot("area-map");
		Thread.sleep(500);
		Emu.press('0');
		assertTrue(Emu.waitFor(1000, () -> g.logic.state == 1));
	}

	@Test
	public void d_pausePanelAndInterruption() throws Exception {
		Emu.press(MainMenuTest.RIGHT_SOFT);
		// The right soft key pauses, which shows as sound.loading turning true.
		assertTrue("暂停", g.sound.loading);
		int row = hero().row;
		step(UP);
		assertEquals("no step while paused", row, hero().row);
		Emu.press(MainMenuTest.RIGHT_SOFT);
		assertFalse(g.sound.loading);
		Display d = Display.getDisplay(Emu.app);
		// A Form is shown and then the canvas again; after that, steps don't move the hero until
		// '5' is pressed, and the right soft key follows before the step up finally moves him one
		// row.
		d.setCurrent(new Form("call"));
		Thread.sleep(500);
		d.setCurrent(g);
		Thread.sleep(500);
		Emu.shot("interrupted");
		step(UP);
		assertEquals("only 5 resumes", row, hero().row);
		Emu.press('5');
		Emu.press(MainMenuTest.RIGHT_SOFT);
		step(UP);
		assertEquals(row - 1, hero().row);
	}

	@Test
	public void e_aLockedWarpShowsItsTalkInstead() throws Exception {
		toRow(9);
		for (int i = 0; i < 12 && hero().col != 5; i++)
			step(hero().col < 5 ? RIGHT : LEFT);
		// Stepping down from (5,9) meets the locked warp: a dialog opens while the map stays 128
		// and the row stays 9.
		step(DOWN);
		assertTrue(Emu.waitFor(1000, () -> g.inDialog));
		assertEquals(128, g.mapId);
		assertEquals(9, hero().row);
		Emu.shot("locked-warp");
		Emu.press('#');
		assertFalse(g.inDialog);
	}
}
