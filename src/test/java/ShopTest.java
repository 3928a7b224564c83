/*
 * Drives the shops on one game that start() has already moved to room 129. open() walks to the
 * cell below a counter and talks until the shop screen (state 13) opens, answer() checks and
 * closes each message, and leave() backs out to play. The tests run in name order, so each uses
 * the gold and bag the earlier ones left. A save is detected by the version of the ssky1.s store
 * rising.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Shops of room 129 (store (2,8), smith (4,8), amulet maker (7,8)) and station 85 (black market (7,3), carriage (3,3)). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7; // the right soft key is the game's back (-6)
	static GameCanvas g;
	static Player2 p;

	@BeforeClass
	public static void start() throws Exception {
		g = Emu.toPlay();
		p = g.logic;
		Emu.enter(129);
	}

	/** Walks down the free column col+1 to row, then left, faces the object above (col,row-1) and presses fire. */
	static InventoryScreen open(int col, int row) throws Exception {
		// Gives up after 24 steps without failing; the wait for state 13 below then fails if the
		// hero never arrived.
		for (int i = 0; i < 24 && (p.player.col != col || p.player.row != row); i++) {
			int c = p.player.row != row ? col + 1 : col;
			Emu.hold(p.player.col < c ? RIGHT : p.player.col > c ? LEFT : p.player.row < row ? DOWN : UP, 90);
		}
		Emu.hold(UP, 90);
		Emu.press(FIRE);
		assertTrue(Emu.waitFor(2000, () -> p.state == 13));
		Thread.sleep(300);
		return p.inventory;
	}

	/** Answers the message shown and checks its first line. */
	static void answer(String line) throws Exception {
		assertTrue(Emu.waitFor(1000, () -> g.choice >= 0));
		assertEquals(line, g.dialogLines[0]);
		Emu.press(FIRE);
	}

	static void leave() throws Exception {
		// One back press per nested screen, up to 6, until play resumes.
		for (int i = 0; i < 6 && p.state != 1; i++)
			Emu.press(BACK);
		assertEquals(1, p.state);
	}

	/**
	 * Index of the first slot holding item, or -1; slotOf(-1) finds the first empty slot, as empty
	 * slots hold -1.
	 */
	static int slotOf(int item) {
		for (int i = 0; i < g.bagSize; i++)
			if (g.itemIds[i] == item)
				return i;
		return -1;
	}

	@Test
	public void a_theStoreBuysAndSellsForMoney() throws Exception {
		InventoryScreen s = open(2, 9);
		assertEquals(1, s.menuType);
		int gold = g.gold;
		Emu.press(FIRE);
		// Two rights reach item 4 at 400 gold; the next right is item 5, which the remaining gold
		// cannot pay for.
		Emu.press(RIGHT);
		Emu.press(RIGHT);
		Emu.press(FIRE);
		Emu.shot("store-buy");
		Emu.press(FIRE);
		answer("已经购买！");
		assertEquals(gold - 400, g.gold);
		assertEquals(1, g.itemQuantities[slotOf(4)]);
		Emu.press(RIGHT);
		Emu.press(FIRE);
		Emu.press(FIRE);
		answer("金钱不足！");
		assertEquals(gold - 400, g.gold);
		assertEquals(-1, slotOf(5));
		// Back then down switches to selling; rights move to item 4's bag slot, which sells for
		// 25.
		Emu.press(BACK);
		Emu.press(DOWN);
		Emu.press(FIRE);
		for (int i = slotOf(4); i > 0; i--)
			Emu.press(RIGHT);
		Emu.press(FIRE);
		Emu.press(FIRE);
		answer("已经卖出！");
		assertEquals(gold - 400 + 25, g.gold);
		assertEquals(-1, slotOf(4));
		leave();
	}

	/** In a crafting list: picks the item under the cursor, the one below it, then 制造, and confirms the fee. */
	static void pickTwoAndMake() throws Exception {
		Emu.press(FIRE);
		Emu.press(FIRE);
		Emu.press(DOWN);
		Emu.press(FIRE);
		Emu.press(FIRE);
		Emu.press(DOWN);
		Emu.press(FIRE);
		answer("选择时消耗");
	}

	/**
	 * getVersion rises with each change to the store, so a higher value after making something
	 * means the game saved; create true avoids an exception when the slot was never saved.
	 */
	static int saves() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("ssky1.s", true);
		int v = rs.getVersion();
		rs.closeRecordStore();
		return v;
	}

	@Test
	public void b_theSmithRefinesWithMaterialsAndSaves() throws Exception {
		InventoryScreen s = open(4, 9);
		assertEquals(2, s.menuType);
		Emu.press(DOWN);
		Emu.press(DOWN);
		Emu.press(FIRE);
		Emu.press(DOWN);
		Emu.press(DOWN);
		Emu.press(FIRE);
		answer("材料不足。");
		// After the refusal, two of item 149 and one item 36 are added; one more down then picks
		// the entry that uses them.
		g.addItem(149, 2, 0, false, 0);
		g.addItem(36, 0, 0, false, 0);
		// Gold and store version are taken before making, so the 1000 fee and the save can be
		// checked.
		int gold = g.gold, version = saves();
		Emu.press(DOWN);
		pickTwoAndMake();
		Emu.shot("refine");
		answer("制造成功！");
		assertEquals(gold - 1000, g.gold);
		assertEquals("refined once", 1, g.itemQuantities[slotOf(36)]);
		assertEquals(1, g.itemQuantities[slotOf(149)]);
		assertTrue("saved", Emu.waitFor(2000, () -> saves() > version));
		Emu.press(FIRE);
		// The next message is a question (choice above 0); right then fire declines it, and no fee
		// is charged.
		assertTrue(Emu.waitFor(1000, () -> g.choice > 0));
		Emu.press(RIGHT);
		Emu.press(FIRE);
		assertEquals("declined: no fee", gold - 1000, g.gold);
		// With item 36 at 99 the next refine fails, and both item 36 and the last item 149 are
		// lost.
		g.itemQuantities[slotOf(36)] = 99;
		Emu.press(FIRE);
		answer("选择时消耗");
		answer("制造失败！");
		assertEquals("the item is lost", -1, slotOf(36));
		assertEquals(-1, slotOf(149));
		leave();
	}

	@Test
	public void c_theAmuletIsMadeFromPaperAndPaint() throws Exception {
		g.addItem(150, 1, 0, false, 0);
		g.addItem(151, 1, 0, false, 0);
		InventoryScreen s = open(7, 9);
		assertEquals(10, s.menuType);
		int gold = g.gold, version = saves();
		pickTwoAndMake();
		assertTrue(Emu.waitFor(1000, () -> g.choice == 0));
		assertEquals("<name> 制造成功！", "制造成功！", g.dialogLines[1]);
		Emu.shot("amulet");
		Emu.press(FIRE);
		assertEquals(gold - 1000, g.gold);
		assertTrue(slotOf(132) > -1);
		assertEquals(-1, slotOf(150));
		assertEquals(-1, slotOf(151));
		assertTrue("saved", Emu.waitFor(2000, () -> saves() > version));
		leave();
	}

	@Test
	public void d_theBlackMarketTakesMoneyAndTokens() throws Exception {
		g.roll = 85;
		Emu.enter(85);
		InventoryScreen s = open(7, 4);
		assertEquals(3, s.menuType);
		int gold = g.gold;
		Emu.press(FIRE);
		Emu.press(FIRE);
		Emu.press(FIRE);
		// With no tokens and then a single stack of 10 the purchase is refused, each time with its
		// own text; a second stack of 15 makes 25, all spent across both stacks.
		answer("门派令牌不足");
		g.addItem(159, 10, 0, false, 0);
		Emu.press(FIRE);
		Emu.press(FIRE);
		answer("门派令牌不足。");
		int k = slotOf(-1); // 15 more tokens in a second stack
		g.itemIds[k] = 159;
		g.itemQuantities[k] = 15;
		Emu.press(FIRE);
		Emu.shot("black-market");
		Emu.press(FIRE);
		answer("已经购买！");
		assertEquals(gold - 100, g.gold);
		assertTrue(slotOf(20) > -1);
		assertEquals("25 tokens spent", -1, slotOf(159));
		leave();
		Emu.enter(129);
		open(2, 9);
		// Down switches the store to selling, where item 20 from the black market is refused.
		Emu.press(DOWN);
		Emu.press(FIRE);
		for (int i = slotOf(20); i > 0; i--)
			Emu.press(RIGHT);
		Emu.press(FIRE);
		Emu.press(FIRE);
		answer("无法卖出！");
		assertTrue("the store does not take item 20 back", slotOf(20) > -1);
		leave();
	}

	@Test
	public void e_theCarriageNeedsTheLightnessSkillAndWarps() throws Exception {
		Emu.enter(85);
		InventoryScreen s = open(3, 4);
		assertEquals(4, s.menuType);
		int gold = g.gold;
		Emu.press(FIRE);
		for (int i = 0; i < 3; i++)
			Emu.press(DOWN);
		// No lightness skill on equipment slot 4 gives the first refusal, skill 0 below level 5
		// the second, and masteryLevels[22] at 5 lets the carriage run.
		p.equipment[4] = -1;
		Emu.press(FIRE);
		answer("不选择轻功的话");
		p.equipment[4] = 0;
		Emu.press(FIRE);
		answer("需要5级");
		p.masteryLevels[22] = 5;
		Emu.press(FIRE);
		Emu.shot("carriage");
		answer("要使用马车吗？");
		// The fourth entry takes the hero to map 44 for 1000 gold.
		assertTrue(Emu.waitFor(10000, () -> g.mapId == 44 && g.loadStep == -1 && p.state == 1));
		assertEquals(gold - 1000, g.gold);
	}
}
