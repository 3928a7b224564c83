import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Hero 0's main quests: each chapter is taken and turned in at person 22 (7,1) of room 128 (chapter 1 after a hunt, chapter 4 from level 25), up to the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChainTest {
	static final int UP = -1, FIRE = -5;
	static GameCanvas g;
	static Player2 p;

	@BeforeClass
	public static void start() throws Exception {
		g = Emu.toPlay();
		p = g.logic;
	}

	static boolean atEnd() {
		return g.choice >= 0 && "退出到主菜单。".equals(g.dialogLines[1]);
	}

	/** Walks to (7,2), faces the person above, talks, then answers every talk and message by fire. */
	static void talk() throws Exception {
		Emu.walkTo(7, 2);
		Emu.hold(UP, 90);
		Emu.press(FIRE);
		assertTrue(Emu.waitFor(1000, () -> g.inDialog));
		for (int i = 0; i < 20 && !(p.state == 1 && !g.inDialog && g.choice < 0) && !atEnd(); i++) {
			if (g.inDialog || g.choice >= 0)
				Emu.press(FIRE);
			else
				Thread.sleep(200);
		}
	}

	/** Chapter 1 hunts one enemy of room 130; the kill counts on the HUD. */
	static void hunt() throws Exception {
		Emu.enter(130);
		assertTrue(Emu.waitFor(10000, () -> p.npcs[0].active));
		Emu.fixRolls();
		Emu.beat(p, p.npcs[0]);
		g.random = new Random();
		assertEquals(1, p.mainQuestProgress);
		Emu.shot("chain-hunt");
		Emu.enter(128);
	}

	@Test
	public void a_aChapterIsTakenAndTurnedInAtItsPerson() throws Exception {
		talk();
		assertEquals("taken", 1, p.selection);
		Emu.shot("chain-taken");
		talk();
		assertEquals("the next chapter", 1, p.lastIndex);
		assertEquals("taken at once", 1, p.selection);
	}

	@Test
	public void b_theChainLeadsToTheLastChapterAndTheEnding() throws Exception {
		for (int i = 0; i < 20 && p.lastIndex < 14; i++) {
			if (p.lastIndex == 1)
				hunt();
			if (p.lastIndex == 3)
				assertEquals("chapter 3's item, handed over on taking it", 1, g.getItemQuantity(133, false));
			if (p.lastIndex == 4 && p.player.level < 25) {
				talk();
				assertEquals("refused below level 25", 4, p.lastIndex);
				p.player.level = 25; // as a hero grown to level 25
			}
			talk();
		}
		assertEquals(14, p.lastIndex);
		talk();
		assertTrue(atEnd());
		assertEquals("完成任务！", g.dialogLines[0]);
		Thread.sleep(300);
		Emu.shot("chain-end");
		Emu.press(FIRE);
		assertTrue(Emu.waitFor(10000, () -> g.menuScreen != null && g.menuScreen.inMenu));
		RecordStore rs = RecordStore.openRecordStore("ssky1.s", false);
		assertEquals("cleared", 1, rs.getRecord(1)[8]);
		rs.closeRecordStore();
	}

	/** 重出江湖 on the cleared slot loads the 34x34 room 90: drawn whole, scrolled, and 128 again by its warp. */
	@Test
	public void c_theClearedSlotLoadsABigRoomDrawnWhole() throws Exception {
		Emu.press(FIRE);
		Emu.press(FIRE);
		assertTrue(Emu.waitFor(15000, () -> g.gameState == 9 && g.loadStep == -1 && g.logic.state == 1));
		assertEquals(90, g.mapId);
		p = g.logic;
		Thread.sleep(300);
		Emu.shot("room-90");
		assertTrue("drawn after the load", Emu.drawnAt(120, 160));
		Emu.walkTo(p.player.col, p.player.row - 8);
		Thread.sleep(300);
		assertTrue("drawn as it scrolls", Emu.drawnAt(120, 60));
		Emu.walkTo(5, 32);
		assertTrue(Emu.waitFor(10000, () -> g.mapId == 128 && g.loadStep == -1 && p.state == 1));
		Thread.sleep(300);
		Emu.shot("room-128-again");
		assertTrue("128 drawn whole after the warp", Emu.drawnAt(120, 200));
	}
}
