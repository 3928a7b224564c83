/*
 * Takes the sect on map 94: its gate cell (10,5) asks whether to attack, yes warps to hall 95, and
 * striking the master with rolls fixed at 0 brings the taken message and a warp back. After that
 * extras[3] is 1 and the gate refuses entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		p = g.logic;
	}

	@Test
	public void a_theSectIsTakenWhenItsMasterFallsAndThenRefusesEntry() throws Exception {
		Emu.enter(94);
		Emu.walkTo(10, 5);
		assertEquals("是否攻击门派？", g.dialogLines[0]);
		Emu.shot("sect-gate");
		Emu.press(-5);
		assertTrue(Emu.waitFor(10000, () -> g.mapId == 95 && g.loadStep == -1 && p.state == 1));
		Emu.fixRolls();
		Config master = p.npcs[0];
		Emu.walkTo(master.col - 1, 5);
		// Up to 60 strikes, stopping once a message opens.
		for (int i = 0; i < 60 && g.choice < 0; i++)
			Emu.press(-5);
		assertEquals("成功占领！", g.dialogLines[0]);
		Emu.press(-5);
		assertTrue(Emu.waitFor(10000, () -> g.mapId == 94 && g.loadStep == -1 && p.state == 1));
		assertEquals(1, g.extras[3]);
		Thread.sleep(500);
		Emu.walkTo(10, 5);
		assertEquals("闭关修炼中", g.dialogLines[0]);
		Emu.press(-5);
	}
}
