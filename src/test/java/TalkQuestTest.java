/*
 * Drives the emulator through the talk, cutscene and quest flows of start room 128 by pressing
 * keys and reading fields of the GameCanvas. The tests run in name order and share one GameCanvas,
 * which start() brings into play once. Each test relies on what the one before left behind. For
 * example, d abandons and retakes the quest of person 9 that b took, and e turns it in with item
 * 134, which c's cutscene gave. talkTo, text and answer wrap the walk, face and fire steps and the
 * polling of the dialog fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start room 128: a person's talk, the cutscene of cell (5,3), the side quest of person (9,1), the quest tab. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkQuestTest {
	/**
	 * Negative key codes for the arrows and the centre key, unlike the character keys such as '#',
	 * '*' and '6' that are passed to Emu.press as chars.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static GameCanvas g;

	@BeforeClass
	public static void start() throws Exception {
		g = Emu.toPlay();
	}

	static TimedNode hero() {
		return g.logic.player;
	}

	/** Stands below the person at (col,1), faces him and presses fire. */
	static void talkTo(int col) throws Exception {
		Emu.walkTo(col, 2);
		Emu.hold(UP, 90);
		// Direction 0 is what the hero reads after holding UP, so fire speaks to the person above
		// him.
		assertEquals(0, hero().direction);
		Emu.press(FIRE);
		assertTrue(Emu.waitFor(1000, () -> g.inDialog));
	}

	static String text() {
		// The line shown now is the char array at dialogText[currentLine][lineIndex].
		return new String(g.dialogText[g.currentLine][g.lineIndex]);
	}

	static void answer(String message) throws Exception {
		// Waits until the first dialog line equals the question and choice is above -1, so a
		// choice is on screen before FIRE is pressed.
		assertTrue(message, Emu.waitFor(1000, () -> message.equals(g.dialogLines[0]) && g.choice > -1));
		Emu.press(FIRE);
	}

	@Test
	public void a_talkOpensAdvancesAndCloses() throws Exception {
		talkTo(2);
		assertEquals("你好。", text());
		Emu.shot("talk-hero");
		Emu.press(FIRE);
		assertEquals("欢迎来到村子。", text());
		Emu.shot("talk-person");
		Thread.sleep(300);
		Emu.press('#');
		assertFalse(g.inDialog);
		Emu.walkTo(3, 2);
		assertEquals("play resumes", 3, hero().col);
	}

	@Test
	public void b_aQuestIsTaken() throws Exception {
		talkTo(9);
		assertEquals("帮我找一件东西。", text());
		Emu.press(FIRE);
		answer("是否接受任务？");
		assertEquals("任务进行中！", g.dialogLines[0]);
		Emu.press(FIRE);
		assertEquals(-1, g.choice);
		// flags[1] tracks the side quest: 0 after it is abandoned in d, 1 while it is taken, 2
		// once it is turned in in e.
		assertEquals(1, g.logic.flags[1]);
		talkTo(9);
		assertEquals("not yet found", "还没有找到吗？", text());
		Emu.press(FIRE);
		assertFalse(g.inDialog);
	}

	@Test
	public void c_theCutsceneRunsToItsEndAndGivesItsItem() throws Exception {
		assertEquals(0, g.getItemQuantity(134, false));
		Emu.walkTo(5, 4);
		Emu.hold(UP, 90);
		// State 3 holds while the cutscene runs; state 1, awaited below, is play again.
		assertTrue(Emu.waitFor(2000, () -> g.logic.state == 3));
		assertTrue("its talk", Emu.waitFor(3000, () -> g.inDialog));
		Emu.shot("cutscene-talk");
		Emu.press(FIRE);
		Thread.sleep(300);
		Emu.press(FIRE);
		assertTrue(Emu.waitFor(3000, () -> g.logic.state == 1));
		assertEquals("moved one cell up", 2, hero().row);
		assertEquals("item 134 given (second list)", 1, g.getItemQuantity(134, false));
	}

	@Test
	public void d_theMainQuestCannotBeAbandonedTheSideQuestCan() throws Exception {
		// The left soft key is pressed until state 2 appears, at most 8 times; then four presses
		// of '6' move to tab index 5.
		for (int i = 0; i < 8 && g.logic.state != 2; i++)
			Emu.press(MainMenuTest.LEFT_SOFT);
		for (int i = 0; i < 4; i++)
			Emu.press('6');
		assertEquals(5, g.logic.inventory.tabIndex);
		Emu.press(FIRE);
		// '*' on the first entry is refused, and the dialog says so; DOWN then selects the side
		// quest, which can be abandoned.
		Emu.press('*');
		assertEquals("不能取消。", g.dialogLines[0]);
		Emu.shot("quest-tab");
		Emu.press(FIRE);
		Emu.press(DOWN);
		Emu.press('*');
		answer("取消任务后");
		assertEquals("abandoned", 0, g.logic.flags[1]);
		for (int i = 0; i < 6 && g.logic.state != 1; i++)
			Emu.press(-7);
		talkTo(9);
		Emu.press(FIRE);
		answer("是否接受任务？");
		Emu.press(FIRE);
		assertEquals("taken again", 1, g.logic.flags[1]);
	}

	@Test
	public void e_theQuestIsTurnedInWithItsReward() throws Exception {
		// Slot 35 is filled directly so the reward has to go to a free slot before it; the last
		// assert checks that item 4 is still there afterwards.
		g.itemIds[35] = 4; // the last bag slot taken, with free slots before it
		g.itemQuantities[35] = 1;
		Thread.sleep(500);
		talkTo(9);
		assertEquals("谢谢你！", text());
		Emu.press(FIRE);
		assertTrue(Emu.waitFor(1000, () -> "完成任务！".equals(g.dialogLines[0])));
		Emu.shot("quest-done");
		Emu.press(FIRE);
		assertEquals(2, g.logic.flags[1]);
		assertEquals("the goal item is handed over", 0, g.getItemQuantity(134, false));
		assertEquals("reward item 135 in the bag", 1, g.getItemQuantity(135, true));
		assertEquals("the room check keeps the last slot's item", 4, g.itemIds[35]);
	}
}
