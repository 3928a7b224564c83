/*
 * Runs a save cycle on one game: a_ makes the first hero and enters play, b_ saves slot 1 from the
 * menu's sixth tab, c_ returns to the main menu, d_ loads the save and compares gold and bag with
 * what b_ kept, and e_ overwrites the used slot with the second hero. The tests run in name order
 * and each starts on the screen the one before it left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 新的历练 into play, then save, back to the main menu and 重出江湖, keyed as a player does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
	static final int LEFT_SOFT = MainMenuTest.LEFT_SOFT, RIGHT_SOFT = MainMenuTest.RIGHT_SOFT, DOWN = MainMenuTest.DOWN,
			FIRE = MainMenuTest.FIRE;
	static GameCanvas g;
	/**
	 * Set by b_ right after saving and compared in d_ after the load.
	 */
	static int savedGold;
	static int[] savedBag;

	@BeforeClass
	public static void start() throws Exception {
		g = Emu.toMainMenu();
	}

	/** Presses key until cond holds, as a player presses again when a press is not taken. */
	static boolean pressUntil(int key, Emu.Cond cond) throws Exception {
		for (int i = 0; i < 8 && !cond.ok(); i++)
			Emu.press(key);
		return cond.ok();
	}

	@Test
	public void a_newGameRunsIntoPlayOnTheHerosStartMap() throws Exception {
		Emu.press(FIRE);
		assertTrue(Emu.waitFor(1000, () -> g.menuScreen.subState == 0 && g.heroStats != null));
		// Sum of the four rolled stats; '*' re-rolls them and the total must stay the same.
		int rolled = g.heroStats[0] + g.heroStats[1] + g.heroStats[2] + g.heroStats[3];
		Emu.press('*');
		assertEquals("a re-roll keeps the points' sum", rolled, g.heroStats[0] + g.heroStats[1] + g.heroStats[2] + g.heroStats[3]);
		Emu.press(FIRE);
		assertEquals("是否确认选择？", g.dialogLines[0]);
		Emu.press(LEFT_SOFT);
		assertEquals("the slot list follows", 0, g.selectedRow);
		Emu.press(FIRE);
		assertTrue(Emu.waitFor(3000, () -> g.gameState == 9 && g.logic != null && g.logic.state == 0));
		assertTrue(Emu.waitFor(5000, () -> g.scrolledLines >= 2)); // the intro has scrolled up two lines
		Emu.shot("intro");
		BufferedImage intro = Emu.screen();
		boolean white = false; // its lines, above the bottom bar, are drawn white under img/bg.png
		// Scans every pixel above the bottom bar (areaHeight - 14 rows) for pure white, with alpha
		// masked off.
		for (int y = 0; y < g.areaHeight - 14; y++)
			for (int x = 0; x < 240; x++)
				white |= (intro.getRGB(x, y) & 0xffffff) == 0xffffff;
		assertTrue("the intro's lines show through img/bg.png", white);
		Emu.press('#');
		assertTrue(Emu.waitFor(15000, () -> g.loadStep == -1 && g.logic.state == 1));
		assertEquals(128, g.mapId);
		assertEquals(1, g.logic.player.level);
		assertTrue("the hero is on the map, so drawn", g.logic.player.active);
		Emu.shot("new-game-play");
	}

	@Test
	public void b_saveWritesTheSlotRecords() throws Exception {
		assertTrue(pressUntil(LEFT_SOFT, () -> g.logic.state == 2));
		// Five presses of 6 move from tab 1 to tab 6, where save sits below the first entry.
		for (int i = 0; i < 5; i++)
			Emu.press('6');
		assertEquals(6, g.logic.inventory.tabIndex);
		Emu.press(FIRE);
		Emu.press(DOWN);
		Emu.press(FIRE);
		assertTrue(Emu.waitFor(2000, () -> "保存完毕。".equals(g.dialogLines[0])));
		savedGold = g.gold;
		savedBag = (int[]) g.itemIds.clone();
		// Opening with create false throws when the store is missing, so these lines require both
		// slot stores to exist.
		RecordStore.openRecordStore("ssky0.s", false).closeRecordStore();
		RecordStore.openRecordStore("ssky1.s", false).closeRecordStore();
		RecordStore rs = RecordStore.openRecordStore("ssky.mcf", false);
		byte[] settings = rs.getRecord(1);
		rs.closeRecordStore();
		// Bytes 8 and 9 of the settings record mark slot 1 as used.
		assertTrue("slot 1 is marked used", settings[8] > 0 && settings[9] > 0);
		Emu.press(FIRE);
	}

	@Test
	public void c_mainMenuEntryReturnsToTheList() throws Exception {
		// From the save entry three downs reach the main-menu entry, whose question opens on
		// choice 1; left soft accepts it.
		Emu.press(DOWN);
		Emu.press(DOWN);
		Emu.press(DOWN);
		Emu.press(FIRE);
		assertEquals(1, g.choice);
		Emu.press(LEFT_SOFT);
		assertTrue(Emu.waitFor(5000, () -> g.gameState == 5 && g.loadStep == -1 && g.menuScreen.inMenu));
		assertEquals("with a save the cursor starts on 重出江湖", 1, g.menuScreen.selected);
	}

	@Test
	public void d_continueRefusesAnEmptySlotAndLoadsTheSavedOne() throws Exception {
		// Gold is zeroed so that matching savedGold after the load shows it came from the saved
		// record.
		g.gold = 0;
		Emu.press(FIRE);
		assertEquals(0, g.menuScreen.subState);
		// Down moves to the empty second slot, whose refusal text spans two dialog lines; up
		// returns to the saved slot.
		Emu.press(DOWN);
		Emu.press(FIRE);
		assertEquals("没有保存的文件。", g.dialogLines[0] + g.dialogLines[1]);
		Emu.press(FIRE);
		Emu.press(MainMenuTest.UP);
		Emu.press(FIRE);
		assertTrue(Emu.waitFor(15000, () -> g.gameState == 9 && g.loadStep == -1 && g.logic.state == 1));
		assertEquals(128, g.mapId);
		assertEquals(savedGold, g.gold);
		assertArrayEquals(savedBag, g.itemIds);
	}

	@Test
	public void e_secondHeroOnTheUsedSlotAsksThenStartsOnHisMap() throws Exception {
		assertTrue(pressUntil(LEFT_SOFT, () -> g.logic.state == 2));
		for (int i = 0; i < 5; i++)
			Emu.press('6');
		Emu.press(FIRE);
		// From the save tab, four downs reach the main-menu entry.
		for (int i = 0; i < 4; i++)
			Emu.press(DOWN);
		Emu.press(FIRE);
		Emu.press(LEFT_SOFT);
		assertTrue(Emu.waitFor(5000, () -> g.gameState == 5 && g.loadStep == -1 && g.menuScreen.inMenu));
		Emu.press(MainMenuTest.UP);
		Emu.press(FIRE);
		Emu.press('6');
		assertEquals("6 switches to 银西花", 1, g.charIndex);
		Emu.press(FIRE);
		Emu.press(LEFT_SOFT);
		Emu.press(FIRE);
		// Slot 1 is in use, so the overwrite question spans three lines with 否 preselected as
		// choice 2; key 4 moves it to the other answer.
		assertEquals("保存的游戏被消除。继续吗？", g.dialogLines[0] + g.dialogLines[1] + g.dialogLines[2]);
		assertEquals("否 is preselected", 2, g.choice);
		Emu.press('4');
		Emu.press(FIRE);
		assertTrue(Emu.waitFor(5000, () -> g.gameState == 9 && g.logic != null && g.logic.state == 0));
		Thread.sleep(1000);
		Emu.press('#');
		assertTrue(Emu.waitFor(15000, () -> g.loadStep == -1 && g.logic.state == 1));
		// The second hero starts on map 131, not 128.
		assertEquals(131, g.mapId);
	}
}
