import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A sect taken at its gate (map 94, hall 95). */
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
}
