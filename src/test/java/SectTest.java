import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The end of the chain: a sect taken at its gate (map 94, hall 95), and the last chapter. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SectTest {
	static GameCanvas g;
	static Player2 p;

	@BeforeClass
	public static void start() throws Exception {
		g = Emu.toPlay();
		p = g.shopScreen;
	}

	static void enter(int map) throws Exception {
		Thread.sleep(500);
		p.openScreen(map, 0);
		assertTrue(Emu.waitFor(10000, () -> g.bgTileX == map && g.pageIndex == -1 && p.state == 1));
	}

	/** Held arrows, across then up or down, until the hero stands there or a message shows. */
	static void walkTo(int col, int row) throws Exception {
		for (int i = 0; i < 20 && (p.player.col != col || p.player.row != row) && g.choice < 0; i++)
			Emu.hold(p.player.col < col ? -4 : p.player.col > col ? -3 : p.player.row < row ? -2 : -1, 90);
	}

	@Test
	public void a_theSectIsTakenWhenItsMasterFallsAndThenRefusesEntry() throws Exception {
		enter(94);
		walkTo(10, 5);
		assertEquals("是否攻击门派？", g.dialogLines[0]);
		Emu.shot("sect-gate");
		Emu.press(-5);
		assertTrue(Emu.waitFor(10000, () -> g.bgTileX == 95 && g.pageIndex == -1 && p.state == 1));
		g.random = new Random() {
			public int nextInt() {
				return 0;
			}
		};
		Config master = p.npcs[0];
		walkTo(master.col - 1, 5);
		for (int i = 0; i < 60 && g.choice < 0; i++)
			Emu.press(-5);
		assertEquals("成功占领！", g.dialogLines[0]);
		Emu.press(-5);
		assertTrue(Emu.waitFor(10000, () -> g.bgTileX == 94 && g.pageIndex == -1 && p.state == 1));
		assertEquals(1, g.extras[3]);
		Thread.sleep(500);
		walkTo(10, 5);
		assertEquals("闭关修炼中", g.dialogLines[0]);
		Emu.press(-5);
	}

	@Test
	public void b_theLastChapterSavesTheClearedGameAndShowsTheMainMenu() throws Exception {
		g.random = new Random();
		enter(128);
		p.lastIndex = 14;
		walkTo(9, 9);
		// the turn-in talk, then 完成任务！, then the last scene
		for (int i = 0; i < 10 && !("完成任务！".equals(g.dialogLines[0]) && g.choice >= 0); i++)
			Emu.press(-5);
		assertEquals("完成任务！", g.dialogLines[0]);
		for (int i = 0; i < 10 && !"退出到主菜单。".equals(g.dialogLines[1]); i++)
			Emu.press(-5);
		assertTrue(g.choice >= 0);
		Emu.shot("ending");
		Emu.press(-5);
		assertTrue(Emu.waitFor(10000, () -> g.menuScreen != null && g.menuScreen.inMenu));
		RecordStore rs = RecordStore.openRecordStore("ssky1.s", false);
		assertEquals("cleared", 1, rs.getRecord(1)[8]);
		rs.closeRecordStore();
	}
}
