import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 新的历练: hero, stats, confirmation and slot, then the intro and the opening script into play. */
public class NewGameTest {
	@Test
	public void newGameRunsIntoPlayOnTheHerosStartMap() throws Exception {
		final GameCanvas g = Emu.start();
		assertTrue(Emu.waitFor(10000, () -> g.gameState == 111));
		Emu.press(MainMenuTest.LEFT_SOFT);
		assertTrue(Emu.waitFor(10000, () -> g.gameState == 4 && g.pageIndex == -1));
		Emu.press(MainMenuTest.FIRE);
		Emu.press(MainMenuTest.FIRE);
		assertTrue(Emu.waitFor(1000, () -> g.menuScreen.subState == 0 && g.frames != null));
		int rolled = g.frames[0] + g.frames[1] + g.frames[2] + g.frames[3];
		Emu.press('*');
		assertEquals("a re-roll keeps the points' sum", rolled, g.frames[0] + g.frames[1] + g.frames[2] + g.frames[3]);
		Emu.press(MainMenuTest.FIRE);
		assertEquals("是否确认选择？", g.dialogLines[0]);
		Emu.press(MainMenuTest.LEFT_SOFT);
		assertEquals("the slot list follows", 0, g.dataSize);
		Emu.press(MainMenuTest.FIRE);
		assertTrue(Emu.waitFor(3000, () -> g.gameState == 9 && g.shopScreen != null && g.shopScreen.state == 0));
		Thread.sleep(1000);
		Emu.press('#');
		assertTrue(Emu.waitFor(15000, () -> g.pageIndex == -1 && g.shopScreen.state == 1));
		assertEquals(128, g.bgTileX);
		assertEquals(1, g.shopScreen.player.startDelay);
		Emu.shot("new-game-play");
	}
}
