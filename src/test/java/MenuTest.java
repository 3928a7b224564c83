import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu (left soft in play): status, equipment, items and skills tabs, keyed as a player does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4;
	static GameCanvas g;
	static Player2 p;

	@BeforeClass
	public static void start() throws Exception {
		g = Emu.toPlay();
		p = g.logic;
	}

	static InventoryScreen menu() {
		return p.inventory;
	}

	/** Presses key until cond holds, as a player presses again when a busy frame missed it. */
	static void pressUntil(int key, Emu.Cond cond) throws Exception {
		for (int i = 0; i < 10 && !cond.ok(); i++)
			Emu.press(key);
		assertTrue(cond.ok());
	}

	/** From play: the menu on the given tab, its list entered with fire. */
	static void openTab(int tab) throws Exception {
		pressUntil(LEFT_SOFT, () -> p.state == 2);
		for (int t = 1; t < tab; t++)
			Emu.press(RIGHT);
		assertEquals(tab, menu().tabIndex);
		pressUntil(FIRE, () -> menu().slotIndex == 1);
	}

	/** Empties the bag, puts the items in it and opens the equipment tab on the weapon slot. */
	static void toWeaponSlotWith(int... items) throws Exception {
		for (int i = 0; i < g.bagSize; i++)
			g.itemIds[i] = -1;
		for (int item : items)
			g.giveItem(item, 0, 0, false, 0);
		openTab(2);
		for (int s = 1; s < 4; s++)
			Emu.press(RIGHT);
		assertEquals(4, menu().slotIndex);
	}

	static void close() throws Exception {
		pressUntil(RIGHT_SOFT, () -> p.state == 1);
	}

	@Test
	public void a_leftSoftOpensTheStatusTabAndRightSoftReturnsToPlay() throws Exception {
		pressUntil(LEFT_SOFT, () -> p.state == 2);
		assertEquals(1, menu().tabIndex);
		Thread.sleep(300);
		Emu.shot("menu-status");
		close();
	}

	@Test
	public void b_theOtherHerosWeaponIsRefusedAndKeysStillWork() throws Exception {
		toWeaponSlotWith(54);
		pressUntil(FIRE, () -> "无法装备。".equals(g.dialogLines[0]));
		assertEquals("the weapon slot is empty", -1, g.equipIds[3]);
		Emu.press(FIRE);
		close();
	}

	@Test
	public void c_equippingASwordRaisesAttackAndAHighLevelOneIsRefused() throws Exception {
		int attack = p.stats[4];
		toWeaponSlotWith(36, 37);
		pressUntil(FIRE, () -> menu().selectedIndex == 0);
		Emu.press(FIRE);
		assertEquals(36, g.equipIds[3]);
		assertEquals(attack + 20, p.stats[4]);
		pressUntil(FIRE, () -> menu().selectedIndex == 0);
		Emu.shot("menu-equip");
		Emu.press(FIRE);
		assertEquals("等级不足。", g.dialogLines[0]);
		assertEquals(36, g.equipIds[3]);
		Emu.press(FIRE);
		close();
	}

	@Test
	public void d_aPotionIsUsedSetOnKey9AndAnItemDropped() throws Exception {
		for (int i = 0; i < g.bagSize; i++)
			g.itemIds[i] = -1;
		p.buffs[0] = p.buffs[1] = -1;
		g.giveItem(2, 3, 0, false, 0);
		g.giveItem(10, 4, 0, false, 0);
		openTab(3);
		p.player.hp = 10; // hurt, with the menu open
		pressUntil(FIRE, () -> menu().selectedIndex == 0); // the bag, on the HP potion
		Emu.press(FIRE); // its actions: quick key, use, drop, view
		Emu.press(DOWN);
		Emu.press(FIRE); // use
		assertEquals(60, p.player.hp);
		assertEquals(2, g.itemQuantities[0]);
		Emu.press(FIRE);
		Emu.press(FIRE); // quick key
		Emu.press(FIRE); // key 9, the first free one
		assertEquals(2, p.buffs[0]);
		assertEquals(2, p.buffTurns[0]);
		assertEquals("the MP potion moves up", 10, g.itemIds[0]);
		Emu.press(FIRE); // the MP potion's actions
		Emu.press(DOWN);
		Emu.press(DOWN);
		Emu.press(FIRE); // drop: the amount dialog
		Emu.press(UP);
		assertEquals("the amount dialog, up adds 10 up to the 4 held", 4, menu().amount);
		Thread.sleep(200);
		Emu.shot("menu-drop");
		Emu.press(FIRE);
		assertEquals("all 4 dropped", -1, g.itemIds[0]);
		Emu.press(FIRE); // the empty bag
		assertEquals("没有物品！", g.dialogLines[0]);
		Emu.press(FIRE);
		close();
	}

	@Test
	public void e_aSkillSetOnKey1IsTheOneKey1Fires() throws Exception {
		p.masteryLevels[1] = 1; // inner skill 1 learned
		openTab(4);
		Emu.press(DOWN);
		Emu.press(DOWN); // inner skills
		Emu.press(FIRE);
		Emu.press(RIGHT); // skill 1
		Emu.press(FIRE);
		Emu.press(FIRE); // 选择技能
		Emu.press(FIRE); // onto key 1
		assertEquals(1, p.equipment[0]);
		Emu.shot("menu-skills");
		close();
		int used0 = p.practice[0], used1 = p.practice[1];
		pressUntil('1', () -> p.practice[1] > used1);
		assertEquals("skill 1 is practised, not skill 0", used0, p.practice[0]);
	}
}
