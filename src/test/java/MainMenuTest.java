/*
 * Checks the main menu from a fresh start, where toMainMenu() has answered yes to sound. Each test
 * picks an entry with choose(), checks its page and backs out with the right soft key to subState
 * -1. The tests share one game in name order, and e_ ends the MIDlet, so it has to stay last.
 * Settings are read back from record 1 of the ssky.mcf store, with sound in byte 0 and speed in
 * byte 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start to the main menu, then its help, settings, about and exit entries, keyed as a player does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
	// emulator key codes: the game swaps the soft keys, so -6 is the left (OK) key and -7 the right (back) key
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, FIRE = -5;
	static GameCanvas g;

	@BeforeClass
	public static void start() throws Exception {
		g = Emu.toMainMenu();
	}

	/**
	 * Presses only down, so after a_ leaves the cursor on 5, choose(2) goes through the wrap back
	 * to 0.
	 */
	static void choose(int item) throws Exception {
		while (g.menuScreen.selected != item)
			Emu.press(DOWN);
		Emu.press(FIRE);
	}

	/**
	 * Opens the existing store without creating it and closes it in finally, even when the read
	 * throws.
	 */
	static byte[] settingsRecord() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("ssky.mcf", false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	@Test
	public void a_startAnswersSoundAndOpensTheList() throws Exception {
		// Byte 0 is 1 because start-up answered the sound question with yes.
		assertEquals(1, settingsRecord()[0]);
		assertEquals(-1, g.menuScreen.subState);
		// no save yet: the cursor starts on the new game
		assertEquals(0, g.menuScreen.selected);
		Emu.press(UP);
		assertEquals("navigation wraps from the first entry to the last", 5, g.menuScreen.selected);
		Emu.shot("main-menu");
	}

	@Test
	public void b_helpPagesTurnAndWrapThenBack() throws Exception {
		choose(2);
		assertTrue(Emu.waitFor(1000, () -> g.menuScreen.subState == 0));
		assertEquals(0, g.selectedRow);
		Emu.press('6');
		assertEquals(1, g.selectedRow);
		Emu.press('4');
		Emu.press('4');
		assertEquals("page 0 back wraps to page 8", 8, g.selectedRow);
		Emu.shot("help");
		Emu.press(RIGHT_SOFT);
		assertEquals(-1, g.menuScreen.subState);
	}

	@Test
	public void c_settingsAreStoredOnLeavingAndReadAtTheNextStart() throws Exception {
		choose(3);
		assertTrue(Emu.waitFor(1000, () -> g.menuScreen.subState == 0));
		Emu.press('6');
		// Key 6 flips byte 0 of saveBuf at once, while the stored record keeps the old value until
		// the page is left.
		assertEquals("sound 1 -> 0", 0, g.saveBuf[0]);
		assertFalse(g.sound.musicOn);
		Emu.press(DOWN);
		Emu.press(DOWN);
		Emu.press('6');
		assertEquals("speed 1 -> 2", 2, g.saveBuf[2]);
		assertEquals("not stored before the page is left", 1, settingsRecord()[0]);
		Emu.press(RIGHT_SOFT);
		assertEquals(-1, g.menuScreen.subState);
		byte[] rec = settingsRecord();
		assertEquals(0, rec[0]);
		assertEquals(2, rec[2]);
		assertEquals("speed 2 runs 30 ms frames", 30, g.frameDelayMs);
		// A new canvas reads the stored record when built, as the next start would.
		GameCanvas next = new GameCanvas(Emu.app);
		assertEquals(0, next.saveBuf[0]);
		assertEquals(2, next.saveBuf[2]);
	}

	@Test
	public void d_aboutPagesThenBack() throws Exception {
		choose(4);
		assertTrue(Emu.waitFor(1000, () -> g.menuScreen.subState == 0));
		assertEquals(0, g.selectedRow);
		Emu.press('8');
		Emu.press('8');
		Emu.press('8');
		assertEquals("three pages, wrapping", 0, g.selectedRow);
		Emu.press(RIGHT_SOFT);
		assertEquals(-1, g.menuScreen.subState);
	}

	@Test
	public void e_exitDestroysTheMidlet() throws Exception {
		// Ending the MIDlet leaves no canvas, so no test can run after this one.
		choose(5);
		assertTrue(Emu.waitFor(3000, () -> !(Emu.current() instanceof GameCanvas)));
	}
}
