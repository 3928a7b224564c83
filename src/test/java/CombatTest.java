/*
 * Drives combat on map 130 through the emulator: each test enters the map with enter(), which
 * waits for the first enemy and can pin every roll to 0, then presses keys and checks the hero's
 * stats, bag and the drops lying in p.effects. All tests share the one game opened in start() and
 * run in name order, so each begins from what the last one left; f_ dies with no charm only
 * because e_ used it up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fighting on map 130: hits, experience, levels, drops, skills, quick items and death. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
	/**
	 * Shared by every test; p is the game's play logic, read once after start-up.
	 */
	static GameCanvas g;
	static Player2 p;

	@BeforeClass
	public static void start() throws Exception {
		g = Emu.toPlay();
		p = g.logic;
	}

	/** Enters map 130, whose enemy walks up to the hero; every roll then comes out 0. */
	static Config enter() throws Exception {
		return enter(true);
	}

	/**
	 * With fixedRolls false the game's own random is kept, so a_ can check that arriving costs no
	 * HP before the rolls are pinned.
	 */
	static Config enter(boolean fixedRolls) throws Exception {
		Emu.enter(130);
		// The map's first enemy slot turning active means it has spawned; the wait allows up to 10
		// s.
		assertTrue("the enemy comes out", Emu.waitFor(10000, () -> p.npcs[0].active));
		if (fixedRolls)
			Emu.fixRolls();
		return p.npcs[0];
	}

	/** Enters map 130 again, steps beside its enemy with 1 HP and no evasion, and lets it strike. */
	static void dieBesideTheEnemy() throws Exception {
		Config enemy = enter();
		Emu.walkTo(enemy.col - 1, enemy.row);
		// HP is set to 1 only once the hero stands beside the enemy, so its next strike ends the
		// fight.
		p.stats[8] = 0;
		p.player.hp = 1;
		// State 5 with an open choice is the death prompt, whose first line e_ and f_ then check;
		// 20 s covers the enemy's approach and strike.
		assertTrue("struck down", Emu.waitFor(20000, () -> p.state == 5 && g.choice >= 0));
	}

	/**
	 * Adds the quantities of every bag slot holding item, so split stacks count together.
	 */
	static int bagCount(int item) {
		int n = 0;
		for (int i = 0; i < g.bagSize; i++)
			if (g.itemIds[i] == item)
				n += g.itemQuantities[i];
		return n;
	}

	/**
	 * A drop on the ground is an in-use effect carrying its item id; only the first effectCount
	 * effects are looked at.
	 */
	static boolean dropLies(int item) {
		for (int i = 0; i < p.effectCount; i++)
			if (p.effects[i].inUse && p.effects[i].itemId == item)
				return true;
		return false;
	}

	@Test
	public void a_strikesBeatTheEnemyForExperienceAndItsDropIsPickedUp() throws Exception {
		int hp = p.player.hp;
		Config enemy = enter(false);
		Thread.sleep(600);
		assertEquals("arriving costs nothing", hp, p.player.hp);
		Emu.fixRolls();
		assertEquals(10, enemy.hp);
		Emu.beat(p, enemy);
		assertTrue("experience", Emu.waitFor(2000, () -> p.stats[3] > 0));
		assertTrue("item 4 dropped", dropLies(4));
		Emu.shot("enemy-beaten");
		// Walks onto item 4's cell (the last one found, if several lie), then presses fire up to
		// 10 times until it is picked up.
		for (int i = 0; i < p.effectCount; i++)
			if (p.effects[i].inUse && p.effects[i].itemId == 4)
				Emu.walkTo(p.effects[i].col, p.effects[i].row);
		for (int i = 0; i < 10 && dropLies(4); i++)
			Emu.press(-5);
		assertFalse(dropLies(4));
		assertEquals(1, bagCount(4));
	}

	@Test
	public void b_aFullBagLeavesTheDropAndTheThresholdRaisesTheLevel() throws Exception {
		Config enemy = enter();
		// Experience one short of the threshold held in maxMana, so this one kill lifts the hero
		// to level 2.
		p.stats[3] = p.maxMana - 1;
		int maxHp = p.player.maxHp;
		// Every bag slot holds 99 of item 5, leaving no room for the drop.
		for (int i = 0; i < g.bagSize; i++) {
			g.itemIds[i] = 5;
			g.itemQuantities[i] = 99;
		}
		Emu.beat(p, enemy);
		assertTrue(Emu.waitFor(2000, () -> p.player.level == 2));
		assertTrue(p.player.maxHp > maxHp);
		for (int i = 0; i < p.effectCount; i++)
			if (p.effects[i].inUse && p.effects[i].itemId == 4)
				Emu.walkTo(p.effects[i].col, p.effects[i].row);
		Emu.press(-5);
		assertTrue(Emu.waitFor(1000, () -> java.util.Arrays.asList(p.labels).contains("物品栏不足！")));
		assertTrue("the drop stays", dropLies(4));
		assertEquals(0, bagCount(4));
		// The bag is emptied again so later tests find free slots.
		for (int i = 0; i < g.bagSize; i++)
			g.itemIds[i] = -1;
	}

	@Test
	public void c_skillCostsMpAndDoesNotFireWithout() throws Exception {
		enter();
		// 9 MP is below the skill's cost, so key 1 must neither start the cooldown nor spend MP.
		p.stats[2] = 9;
		Emu.press('1');
		assertEquals(0, p.skillCooldowns[0]);
		assertEquals(9, p.stats[2]);
		Thread.sleep(300);
		p.stats[2] = p.maxEnergy;
		Emu.press('1');
		assertTrue(Emu.waitFor(1000, () -> p.skillCooldowns[0] > 0));
		assertTrue(p.stats[2] < p.maxEnergy);
	}

	@Test
	public void cc_withAStyleTheFifthStrikeStartsTheComboAgainAtNoCost() throws Exception {
		// Style 1 is set, then the wait lets any strike left from earlier end (phase not 2, attack
		// 0) before steps are counted.
		g.arrangement = 1;
		assertTrue(Emu.waitFor(5000, () -> p.player.phase != 2 && p.player.attack == 0));
		Thread.sleep(500);
		StringBuffer steps = new StringBuffer();
		for (int i = 0; i < 5; i++) {
			int step = p.attackStep;
			// MP is refilled before every strike, so the last check reads only the fifth strike's
			// cost.
			p.stats[2] = p.maxEnergy;
			Emu.press(-5);
			// The wait's result is not checked; a strike that leaves attackStep unchanged appends
			// the same digit, which the substring check then catches.
			Emu.waitFor(1000, () -> p.attackStep != step);
			steps.append(p.attackStep);
		}
		g.arrangement = 0;
		assertEquals("1234", steps.substring(0, 4));
		assertEquals("the fifth strike costs no MP", p.maxEnergy, p.stats[2]);
	}

	@Test
	public void d_quickItemRaisesHpAndItsCountFalls() throws Exception {
		Thread.sleep(1500);
		// buffTurns[0] holds the count left on quick key 9, so one use lowers it by one.
		int count = p.buffTurns[0];
		p.player.hp = 10;
		Emu.press('9');
		assertTrue(Emu.waitFor(1000, () -> p.player.hp > 10));
		assertEquals(count - 1, p.buffTurns[0]);
	}

	@Test
	public void e_deathWithItem183Revives() throws Exception {
		Emu.beat(p, enter());
		assertTrue("the revive charm dropped", dropLies(183));
		for (int i = 0; i < p.effectCount; i++)
			if (p.effects[i].inUse && p.effects[i].itemId == 183)
				Emu.walkTo(p.effects[i].col, p.effects[i].row);
		for (int i = 0; i < 10 && dropLies(183); i++)
			Emu.press(-5);
		assertEquals(1, bagCount(183));
		// Opens the menu, moves to the equipment tab and enters its slot row at slot 1.
		MenuTest.pressUntil(MenuTest.LEFT_SOFT, () -> p.state == 2);
		Emu.press(MenuTest.RIGHT); // the equipment tab
		MenuTest.pressUntil(MenuTest.FIRE, () -> p.inventory.slotIndex == 1);
		Emu.press(MenuTest.RIGHT);
		Emu.press(MenuTest.RIGHT); // slot 3
		MenuTest.pressUntil(MenuTest.FIRE, () -> p.inventory.selectedIndex == 0); // its list: the charm
		Emu.press(MenuTest.FIRE);
		// Slot 3 is equipIds[2].
		assertEquals(183, g.equipIds[2]);
		MenuTest.pressUntil(MenuTest.RIGHT_SOFT, () -> p.state == 1);
		dieBesideTheEnemy();
		assertEquals("是否复活？", g.dialogLines[0]);
		Emu.shot("revive-question");
		Emu.press(-5);
		// Yes revives at full HP and uses up the charm, leaving slot 3 empty for f_.
		assertTrue(Emu.waitFor(3000, () -> p.state == 1 && p.player.hp == p.player.maxHp));
		assertEquals(-1, g.equipIds[2]);
	}

	@Test
	public void f_deathWithoutItem183ReturnsToTheMainMenu() throws Exception {
		dieBesideTheEnemy();
		assertEquals("返回主菜单。", g.dialogLines[0]);
		Emu.press(-5);
		assertTrue(Emu.waitFor(5000, () -> g.menuScreen != null && g.menuScreen.inMenu));
	}
}
