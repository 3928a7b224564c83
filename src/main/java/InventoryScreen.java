/*
 * Runs the character menu (tabs for status, equipment, items, skills, quests and system) and the
 * shop-style screens that the map opens through logic.tileEffect. open picks the mode from its
 * shop flag and loads the images. keyPressed then sends each key to one handler, chosen by the
 * mode, the tab, the cursor fields and any open prompt. drawScreen paints the view those same
 * fields describe. The key and draw paths share tabIndex, slotIndex, selectedIndex, subTab and the
 * other cursor fields, as well as the bag, equipment and menu arrays held by game and logic. open
 * has to run before any drawing, and close releases what it loaded. Purchases by prompt, upgrades,
 * crafting and the carriage ride all take effect only after a yes answer to a prompt raised with
 * setMessage.
 */
import javax.microedition.lcdui.Image;

public class InventoryScreen {
    /**
     * Holds the bag, second bag and equipment arrays, gold, the prompt state in choice, tickCount
     * and every drawing call, so most of what this screen changes lives here.
     */
    GameCanvas game;
    /**
     * Holds the player, skills (masteryLevels, equipment), buffs, quest effect slots and the state
     * machine that setState switches back to 1 when the menu closes.
     */
    Player2 logic;
    DataTable tables;

    /**
     * Filled per set by loadImages. The draw methods index fixed cells in rows 0 to 4; for
     * example, imageSets[0][2] and imageSets[0][3] are the window corners in drawWindow.
     */
    Image[][] imageSets;

    /**
     * Icon strip for the right-hand combat skills and the equipment[4] slot. Each icon is 12
     * pixels wide, clipped at offset index * 12.
     */
    Image skillIcons;
    Image[] cursorImages;

    /**
     * The five system-tab rows. handleMenuKey numbers them slotIndex 1 to 5, and drawScreen reuses
     * entry 3 as the heading of the settings page.
     */
    String[] mainMenuLabels = new String[] { "继  续", "保  存", "游戏帮助", "环境设定", "主菜单" };
    /**
     * drawShopFrame shows entry tabIndex - 1 between the arrows of the shop type 2 goods list, so
     * the five categories that type cycles through use the first five names.
     */
    String[] categoryNames = new String[] { "宝剑", "爪套", "头盔", "铠甲", "靴子", "消耗类", "购买", "贩卖", "制造", "护身符", "合成", "黑市商人", "马车" };
    /**
     * drawActionMenu shows the last mode entries of this array. Mode 2 shows entries 2 and 3, mode
     * 3 shows entries 1 to 3, and mode 4 shows all four.
     */
    String[] actionNames = new String[] { "快 捷 键", "使   用", "丢   弃", "查看物品" };
    /**
     * The two rows of the skills-tab action menu. actionIndex 1 highlights and runs the first row,
     * 2 the second (see handleTradeKey).
     */
    String[] tabNames = new String[] { "选择技能", "查看技能" };
    /**
     * drawStyles shows five names per character starting at charIndex * 5, so charIndex 1 shows
     * entries 5 to 9.
     */
    String[] sectNames = new String[] { "南宫", "华山", "武当", "青城", "少林", "黑天", "天血", "狂魔", "崆峒", "丐帮" };

    /**
     * Each row is one location. Column 0 is matched against game.mapId by findStation. Columns 1
     * to 10 are the carriage fares in thousands to stationNames[0..9]; drawCarriageList shows them times
     * 1000 and the ride charges the same. Columns 11 and 12 are the map and arrival point passed to
     * logic.openScreen (the carriage's warp). Row i has 0 in column i + 1, and a fare of 0 gets
     * message 65 instead of the ride prompt.
     */
    int[][] fareTable = new int[][] { { 94, 0, 2, 1, 3, 5, 4, 2, 3, 5, 4, 0, 1 }, { 93, 2, 0, 1, 2, 4, 3, 2, 3, 4, 3, 48, 1 }, { 85, 1, 1, 0, 1, 3, 2, 1, 2, 3, 2, 7, 1 }, { 86, 2, 2, 1, 0, 2, 1, 2, 2, 2, 1, 44, 0 }, { 87, 4, 4, 3, 2, 0, 2, 3, 2, 1, 3, 33, 0 }, { 88, 3, 3, 2, 1, 2, 0, 3, 3, 1, 1, 36, 0 }, { 89, 2, 2, 1, 2, 3, 3, 0, 1, 4, 3, 9, 2 }, { 92, 3, 3, 2, 2, 2, 3, 1, 0, 4, 3, 12, 0 }, { 91, 4, 4, 3, 2, 1, 1, 4, 3, 0, 2, 35, 1 }, { 90, 3, 3, 2, 1, 3, 1, 3, 3, 2, 0, 42, 2 } };
    /**
     * Destination names, in the same order as fareTable rows 0 to 9 and fare columns 1 to 10.
     * drawCarriageList shows them five to a page.
     */
    String[] stationNames = { "血教", "魔教", "沙河村", "伏羲村", "山阴村", "吴江村", "青城派", "华山派", "少林寺", "武当派" };

    /**
     * Quest row texts. Entry 0 is the main quest and entry k + 1 belongs to logic effect slot k.
     * loadQuestLines sets to null the entries past logic.cursor, and a null row is drawn as the
     * placeholder heading.
     */
    String[] taskLines;
    /**
     * In inventory mode this is the tab, 1 to 6. In the shop it is the goods category: 0 in shop
     * type 1, 1 to 5 in shop type 2, and 1 for the upgrade and crafting screens.
     */
    int tabIndex;
    /**
     * 0 means the focus is on the top row, which is the tab bar or the shop's top menu. Values
     * above 0 name the equipment slot, skill group, bag side or quest row chosen inside the
     * current tab.
     */
    int slotIndex;
    /**
     * -1 means nothing inside the current panel is highlighted. Otherwise it indexes whichever
     * grid, list or material row the active handler moves through, so its range depends on
     * tabIndex and slotIndex.
     */
    int selectedIndex;
    /**
     * Units for the next buy or sell in handleGridKey. Every trade attempt resets it to 1, and
     * every key handled by handleSlotKey sets it to 0.
     */
    int quantity;
    /**
     * Set by open. true routes keys and drawing to the shop screens; false routes them to the six
     * inventory tabs.
     */
    boolean shopMode;
    /**
     * True while the cursor chooses a target slot. On the items tab the target is one of two buff
     * slots; on the skills tab it is one of three inner-skill slots.
     */
    boolean selectingSlot = false;
    /**
     * Buff slot 0 or 1 targeted by handlePickKey while selectingSlot is set. -1 after a refused
     * pick.
     */
    int subIndex = -1;
    /**
     * True while the quest detail or a material detail is shown. Keys then go to handleConfirmKey
     * until it is cleared.
     */
    boolean detailOpen = false;
    /**
     * True while the action menu for the highlighted item or skill is open.
     */
    boolean targeting = false;
    /**
     * 1-based row of the open action menu. It wraps between 1 and subAction on the items tab, and
     * between 1 and 2 on the skills tab.
     */
    int actionIndex = 1;
    /**
     * True while the full description popup is shown. Every handler that checks it sends keys to
     * handlePopupKey first, and only -6 closes it.
     */
    boolean popupOpen = false;
    /**
     * Overwritten by drawQuests for each row it paints with logic.isQuestComplete, and cleared
     * whenever the detail view closes.
     */
    boolean questDone = false;
    /**
     * Quest page shown by drawQuests: 0 for rows 1 to 3, 1 for rows 4 to 6. handleItemKey keeps it
     * in step with slotIndex.
     */
    int pageIndex = 0;
    /**
     * Left edge of a 176 by 160 panel centred in the game area. Nearly every drawing offset in
     * this class is relative to originX and originY.
     */
    int originX;
    int originY;
    /**
     * Entries 0 and 1 hold the bag indices of the two chosen materials, or -1 when empty. Entry 2
     * holds the level rolled by craftItem until keyPressed places the crafted item.
     */
    int[] selectedSlots;
    /**
     * True while the discard amount panel is open. amount is the number of units to remove and
     * starts at 1.
     */
    boolean amountMode = false;
    int amount = 1;
    /**
     * Two rows of bag indices built by buildFilteredSlots, one per material slot. Row
     * selectedIndex - 1 feeds the material picker and drawDetailPanel.
     */
    int[][] slotMap;
    /**
     * Shop top-menu choice. Shop types 1 and 4 cycle 0 and 1, type 2 cycles 0 to 2, type 3 stays 0
     * and type 10 stays 2. Inside lists, 0 means the shop's goods, 1 the player's bag and 2 the
     * upgrade slots.
     */
    int subTab = 0;
    /**
     * Shop type copied from logic.tileEffect in open. Types 1, 2, 3, 4 and 10 have their own
     * branches; any other value falls into the generic branches.
     */
    int menuType = 0;
    /**
     * Row count of the item action menu: 2, 3 or 4. It is also passed to drawActionMenu as its
     * mode, so the handler and the drawing agree on the rows.
     */
    int subAction = 0;
    /**
     * Inner-skill slot, 0 to 2, being assigned by handleAssignKey. -1 hides the cursor in
     * drawInnerSkills.
     */
    int slotCursor = -1;
    /**
     * Cursor in the material picker. -1 while the picker is closed, and buildFilteredSlots opens
     * the picker at 0.
     */
    int detailCursor = -1;
    /**
     * Frame counter for the save that drawScreen runs after craftItem or doUpgrade. 0 means idle.
     */
    int refreshStep = 0;
    /**
     * fareTable row of the current map, set by findStation. It is reset to -1 whenever the shop
     * closes.
     */
    int stationIndex = -1;

    /**
     * Reads game.tables, so game must already hold its tables when this is constructed.
     */
    InventoryScreen(GameCanvas game, Player2 logic) {
        this.game = game;
        this.logic = logic;
        this.tables = this.game.tables;
        // An area 240 pixels wide gives originX = (240 - 176) / 2 = 32, and an area 200 high gives
        // originY = (200 - 160) / 2 = 20.
        this.originX = (this.game.areaWidth - 176) / 2;
        this.originY = (this.game.areaHeight - 160) / 2;
    }

    /**
     * Allocates five empty rows, then requests each set u/i_0.ida to u/i_4.ida through
     * game.loadImages, using the set number as the target index. Drawing reads imageSets[0] to
     * imageSets[4] afterwards.
     */
    public void loadImages() {
        this.imageSets = new Image[5][];
        for (int set = 0; set < 5; set++) {
            this.game.loadImages(6, new StringBuffer().append("u/i_").append(set).append(".ida").toString(), set, 0);
        }
    }

    /**
     * If the image cannot be loaded, skillIcons stays as it was. drawCombatSkills draws skill slot
     * 4 icons from it.
     */
    public void loadSkillIcons() {
        try {
            this.skillIcons = Image.createImage("/img/u/r.png");
        } catch (Exception e) {
        }
    }

    /**
     * Dropping the reference leaves drawCombatSkills with nothing to clip from until
     * loadSkillIcons runs again.
     */
    public void releaseSkillIcons() {
        this.skillIcons = null;
    }

    /**
     * Resets every cursor and prompt field before choosing a mode, so each opening starts on the
     * top row. While Player2.isBlocked() is true it returns at once and changes nothing, not even
     * game.menuOpen.
     */
    public void open(int menu, boolean shop) {
        if (Player2.isBlocked()) {
            return;
        }
        this.shopMode = shop;
        this.game.menuOpen = true;
        this.slotIndex = 0;
        this.selectedIndex = -1;
        this.quantity = 1;
        this.selectingSlot = false;
        this.subIndex = -1;
        this.detailOpen = false;
        this.targeting = false;
        this.actionIndex = 1;
        this.popupOpen = false;
        // The shop type comes from logic.tileEffect. Type 10 skips the top menu and starts on the
        // crafting screen with the first material slot highlighted (slotIndex 1, selectedIndex 1,
        // subTab 2).
        if (this.shopMode) {
            this.menuType = this.logic.tileEffect;
            this.tabIndex = this.menuType;
            if (this.menuType == 10) {
                this.subTab = 2;
                this.slotIndex = 1;
                this.tabIndex = 1;
                this.selectedIndex = 1;
            } else {
                this.subTab = 0;
            }
            // Every shop except the carriage needs fresh material maps sized to the bag. The
            // carriage (type 4) needs instead the current station row that its fare lookups index.
            if (this.menuType != 4) {
                this.slotMap = null;
                this.slotMap = new int[2][this.game.bagSize];
                resetCraftSlots();
            } else if (this.menuType == 4) {
                findStation();
            }
        } else {
            this.game.loadFsImages();
            this.tabIndex = 1;
            this.game.indexMap = null;
            this.game.indexMap = new int[this.game.bagSize];
            this.taskLines = new String[11];
        }
        // Images load last, in both modes, after the cursor fields are set.
        loadImages();
        this.game.loadIconImages();
        loadSkillIcons();
    }

    /**
     * Clears the index map and all three selectedSlots entries. For shop type 3 it also rebuilds
     * the goods list with game.buildMenu(7, ...); that shop reads the list through indexMap,
     * menuState and menuFlags with menuSize cells.
     */
    public void resetCraftSlots() {
        this.game.indexMap = null;
        this.game.indexMap = new int[this.game.bagSize];
        this.selectedSlots = new int[3];
        for (int k = 0; k < 3; k++) {
            this.selectedSlots[k] = -1;
        }
        if (this.menuType == 3) {
            this.game.buildMenu(7, false, false);
        }
    }

    /**
     * Frees what open loaded. fsImages is only loaded in inventory mode, so its release is skipped
     * when it is null.
     */
    public void close() {
        this.imageSets = null;
        this.skillIcons = null;
        this.game.releaseIconImages();
        if (this.game.fsImages != null) {
            this.game.releaseFsImages();
        }
    }

    public void keyPressed(int key) {
        // A screen opened with shop set to true sends keys to the shop handlers. Otherwise keys
        // go to the inventory tabs.
        if (this.shopMode) {
            // A choice above -1 means a message is up. 0 is a notice that -5, 53 or -7 closes.
            // Higher values are yes/no prompts: keys 52 or -3 and 54 or -4 move the answer, -6
            // cancels, and -5, 53 or -7 answers.
            if (this.game.choice > -1) {
                if (this.game.choice == 0) {
                    if (key == -5 || key == 53 || key == -7) {
                        this.game.choice = -1;
                    }
                } else if (key != -5 && key != 53 && key != -7) {
                    if (key != -3 && key != 52) {
                        if (key != -4 && key != 54) {
                            if (key == -6) {
                                this.game.choice = -1;
                            }
                        } else {
                            this.game.toggleYesNo();
                        }
                    } else {
                        this.game.swapYesNo();
                    }
                } else if (this.game.choice == 1) {
                    if (this.menuType == 4) {
                        // The warp's map and arrival point come from the destination's row
                        // (selectedIndex), columns 11 and 12. The fare below comes from this
                        // location's row (stationIndex), column selectedIndex + 1, times 1000.
                        this.logic.openScreen(this.fareTable[this.selectedIndex][11], this.fareTable[this.selectedIndex][12]);
                        // The fare is stored in thousands. A table value of 3 costs 3000.
                        this.game.gold -= this.fareTable[this.stationIndex][this.selectedIndex + 1] * 1000;
                        // Closing after a ride uses the same steps as leaving the shop with -6,
                        // except that the bag is not compacted.
                        this.game.menuOpen = false;
                        this.logic.confirm = false;
                        this.logic.tileEffect = -1;
                        this.stationIndex = -1;
                        this.game.choice = -1;
                        this.logic.setState((byte) 1);
                        System.gc();
                    } else if (this.menuType == 2) {
                        this.game.gold -= 1000;
                        if (doUpgrade(false) == 0) {
                            this.game.setMessage(18, 0);
                        } else {
                            this.game.setMessage(17, 0);
                        }
                    } else if (this.menuType == 10) {
                        if (craftItem() != 0) {
                            this.game.gold -= 1000;
                            for (int slot = 0; slot < this.game.bagSize; slot++) {
                                if (this.game.itemIds[slot] == -1) {
                                    this.game.itemIds[slot] = 132;
                                    this.game.itemQuantities[slot] = 0;
                                    this.game.itemLevels[slot] = this.selectedSlots[2];
                                    this.game.loadData(20, this.game.itemIds[slot], this.game.itemQuantities[slot], this.game.itemLevels[slot]);
                                    this.selectedSlots[2] = -1;
                                    this.game.choice = -1;
                                    this.game.setMessage(21, 0);
                                    return;
                                }
                            }
                            return;
                        }
                        // craftItem returned 0 because every bag cell holds an item. The prompt
                        // closes and nothing is charged or consumed.
                        this.game.choice = -1;
                    }
                } else if (this.game.choice == 2) {
                    // A choice-2 prompt is only closed by the answer.
                    this.game.choice = -1;
                }
            } else {
                // Without a prompt up, shop keys go to the handler for the current shop level.
                handleShopKey(key);
            }
        } else {
            handleInventoryKey(key);
        }
    }

    /**
     * slotIndex 0 is the shop's top menu, or the carriage destination list once selectedIndex is
     * set there. Deeper levels go to the category tabs, the material-slot screen or a goods/bag
     * grid, chosen by menuType and subTab.
     */
    private void handleShopKey(int key) {
        if (this.slotIndex == 0) {
            // Carriage destination list. selectedIndex 0 to 9 names fareTable column selectedIndex
            // + 1 and wraps at both ends.
            if (this.menuType == 4 && this.selectedIndex > -1) {
                switch (key) {
                    case -7:
                    case -5:
                    case 53:
                        if (this.subTab == 0) {
                            // A ride needs three things: enough money, a lightness skill in
                            // equipment[4], and a level of that skill (masteryLevels[22 + slot]) of
                            // at least five times the fare. A fare of 3 needs 3000 money and level 15.
                            if (this.game.gold - this.fareTable[this.stationIndex][this.selectedIndex + 1] * 1000 >= 0 && this.logic.equipment[4] > -1
                                    && this.logic.masteryLevels[22 + this.logic.equipment[4]] >= this.fareTable[this.stationIndex][this.selectedIndex + 1] * 5) {
                                // A fare of 0 marks this location itself, and it gets message 65
                                // instead of the ride prompt.
                                if (this.fareTable[this.stationIndex][this.selectedIndex + 1] == 0) {
                                    this.game.setMessage(65, 0);
                                } else {
                                    this.game.setMessage(64, 2);
                                }
                            } else if (this.logic.equipment[4] < 0) {
                                this.game.setMessage(69, 0);
                            } else if (this.logic.masteryLevels[22 + this.logic.equipment[4]] < this.fareTable[this.stationIndex][this.selectedIndex + 1] * 5) {
                                this.game.setMessage(66, 0);
                            } else {
                                this.game.setMessage(65, 0);
                            }
                        }
                        break;
                    case -6:
                        // -6 returns from the destination list to the carriage top menu; the
                        // station row is kept.
                        this.selectedIndex = -1;
                        break;
                    case -2:
                    case 56:
                        this.selectedIndex++;
                        if (this.selectedIndex > 9) {
                            this.selectedIndex = 0;
                        }
                        break;
                    case -1:
                    case 50:
                        this.selectedIndex--;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = 9;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // -5, 53 or -7 on the top menu enters the part of the shop that subTab points at.
                switch (key) {
                    case -7:
                    case -5:
                    case 53:
                        this.selectedIndex = -1;
                        // Type 1 enters its goods list at category 0, whatever subTab holds;
                        // subTab still decides whether the grid shows goods or the bag.
                        if (this.menuType == 1) {
                            this.slotIndex = 1;
                            this.selectedIndex = 0;
                            this.quantity = 1;
                            this.tabIndex = 0;
                            this.game.buildMenu(0, false, false);
                            refreshSelection();
                        } else if (this.menuType == 2) {
                            this.slotIndex = 1;
                            this.tabIndex = 1;
                            if (this.subTab < 2) {
                                this.game.buildMenu(this.tabIndex, false, false);
                                if (this.subTab == 1) {
                                    this.selectedIndex = 0;
                                    this.quantity = 1;
                                    refreshSelection();
                                }
                            } else {
                                this.selectedIndex = 1;
                            }
                        } else if (this.menuType == 3) {
                            this.slotIndex = 1;
                            this.selectedIndex = 0;
                            this.game.buildMenu(7, false, false);
                            this.game.loadData(21, this.game.indexMap[this.selectedIndex], this.game.menuState[this.selectedIndex], this.game.menuFlags[this.selectedIndex]);
                        } else if (this.menuType == 4) {
                            if (this.subTab == 0) {
                                this.selectedIndex = 0;
                            } else {
                                this.logic.refreshPending = true;
                                this.game.loadResource(-1, 357);
                            }
                        } else {
                            this.slotIndex = 1;
                            this.tabIndex = 1;
                            this.selectedIndex = 1;
                        }
                        break;
                    case -6:
                        // Closing waits until game.tickCount is at least 4. The close then
                        // compacts the bag, clears menuOpen, logic.confirm and logic.tileEffect,
                        // drops the station row and puts logic back in state 1.
                        if (this.game.tickCount < 4) {
                            break;
                        }
                        this.game.compactSlots(0);
                        this.game.menuOpen = false;
                        this.logic.confirm = false;
                        this.logic.tileEffect = -1;
                        this.stationIndex = -1;
                        this.logic.setState((byte) 1);
                        System.gc();
                        break;
                    // Down and up cycle subTab only through the entries each shop type shows. Type
                    // 3 pins subTab to 0, and unlisted types pin it to 2.
                    case -2:
                    case 56:
                        if (this.menuType == 1) {
                            this.subTab++;
                            if (this.subTab > 1) {
                                this.subTab = 0;
                            }
                        } else if (this.menuType == 2) {
                            this.subTab++;
                            if (this.subTab > 2) {
                                this.subTab = 0;
                            }
                        } else if (this.menuType == 3) {
                            this.subTab = 0;
                        } else if (this.menuType == 4) {
                            this.subTab++;
                            if (this.subTab > 1) {
                                this.subTab = 0;
                            }
                        } else {
                            this.subTab = 2;
                        }
                        break;
                    case -1:
                    case 50:
                        if (this.menuType == 1) {
                            this.subTab--;
                            if (this.subTab < 0) {
                                this.subTab = 1;
                            }
                        } else if (this.menuType == 2) {
                            this.subTab--;
                            if (this.subTab < 0) {
                                this.subTab = 2;
                            }
                        } else if (this.menuType == 3) {
                            this.subTab = 0;
                        } else if (this.menuType == 4) {
                            this.subTab--;
                            if (this.subTab < 0) {
                                this.subTab = 1;
                            }
                        } else {
                            this.subTab = 2;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (this.selectedIndex < 0) {
            handleTabKey(key);
        } else if (this.menuType == 10) {
            if (this.selectedIndex >= 0) {
                handleSlotKey(key);
            }
        } else if (this.menuType == 3) {
            // Type 3 and subTab 0 browse goods from indexMap, menuState and menuFlags across
            // menuSize cells. subTab 1 browses the bag arrays across bagSize cells.
            handleGridKey(key, this.game.indexMap, this.game.menuState, this.game.menuFlags, this.game.menuSize);
        } else if (this.subTab == 1) {
            handleGridKey(key, this.game.itemIds, this.game.itemQuantities, this.game.itemLevels, this.game.bagSize);
        } else if (this.subTab == 0) {
            handleGridKey(key, this.game.indexMap, this.game.menuState, this.game.menuFlags, this.game.menuSize);
        } else if (this.subTab == 2 && this.selectedIndex >= 0) {
            handleSlotKey(key);
        }
    }

    /**
     * slotIndex 0 means the tab bar has focus. Otherwise the current tab gets the key, and each
     * tab checks its popup, prompt and sub-modes in a fixed order before plain navigation.
     */
    private void handleInventoryKey(int key) {
        if (this.slotIndex == 0) {
            switch (key) {
                case -7:
                case -5:
                case 53:
                    // Entering a tab resets tickCount. Tab 1 has nothing to enter. Tab 2 starts on
                    // the first equipment slot and loads that item's text when the slot is filled.
                    this.game.tickCount = 0;
                    if (this.tabIndex != 1) {
                        this.slotIndex = 1;
                        if (this.tabIndex == 2 && this.game.equipIds[this.slotIndex - 1] > -1) {
                            this.game.loadData(11, this.game.equipIds[this.slotIndex - 1], this.game.equipQuantities[this.slotIndex - 1], this.game.equipLevels[this.slotIndex - 1]);
                        }
                    }
                    break;
                case -6:
                    // sound.locked is cleared even when the close is ignored because tickCount is
                    // still below 4.
                    this.game.sound.locked = false;
                    if (this.game.tickCount < 4) {
                        break;
                    }
                    // Leaving the menu reloads animations, compacts the bag, recalculates stats,
                    // graphics and scene sounds for the current equipment, and then returns logic
                    // to state 1.
                    this.logic.loadAnimations();
                    this.game.compactSlots(0);
                    this.logic.recalcStats();
                    this.game.menuOpen = false;
                    this.logic.loadGraphics(true);
                    this.game.sound.loadSceneSounds(this.game.charIndex, this.logic.equipment);
                    this.logic.setState((byte) 1);
                    break;
                case -4:
                case 54:
                    // Tabs wrap from 6 to 1. Arriving on tab 5 rebuilds the quest rows, and first
                    // loads data 14 for logic.lastIndex when newGamePlus is 0.
                    this.tabIndex++;
                    this.game.tickCount = 0;
                    if (this.tabIndex > 6) {
                        this.tabIndex = 1;
                    }
                    if (this.tabIndex == 5) {
                        if (this.game.newGamePlus == 0) {
                            this.game.loadData(14, this.logic.lastIndex, 0, 0);
                        }
                        loadQuestLines();
                        break;
                    }
                    // Arriving on tab 2 with a slot already chosen reloads that equipped item's
                    // text.
                    if (this.tabIndex == 2 && this.slotIndex > 0 && this.game.equipIds[this.slotIndex - 1] > -1) {
                        this.game.loadData(11, this.game.equipIds[this.slotIndex - 1], this.game.equipQuantities[this.slotIndex - 1], this.game.equipLevels[this.slotIndex - 1]);
                    }
                    break;
                case -3:
                case 52:
                    // Left is the mirror of right, wrapping from 1 to 6, with the same tab-5 and
                    // tab-2 loading.
                    this.tabIndex--;
                    this.game.tickCount = 0;
                    if (this.tabIndex < 1) {
                        this.tabIndex = 6;
                    }
                    if (this.tabIndex == 5) {
                        if (this.game.newGamePlus == 0) {
                            this.game.loadData(14, this.logic.lastIndex, 0, 0);
                        }
                        loadQuestLines();
                        break;
                    }
                    if (this.tabIndex == 2 && this.slotIndex > 0 && this.game.equipIds[this.slotIndex - 1] > -1) {
                        this.game.loadData(11, this.game.equipIds[this.slotIndex - 1], this.game.equipQuantities[this.slotIndex - 1], this.game.equipLevels[this.slotIndex - 1]);
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (this.tabIndex) {
                // Equipment tab. selectedIndex below 0 means the cursor is on the five equipment
                // slots; otherwise it is in the bag grid of matching items.
                case 2:
                    if (this.popupOpen) {
                        handlePopupKey(key);
                        break;
                    }
                    if (this.selectedIndex < 0) {
                        handleBagKey(key);
                        break;
                    }
                    // A notice closes on -7, -6, -5 or 53, and also drops the grid cursor back to
                    // the equipment slots with their item text reloaded.
                    if (this.game.choice > -1) {
                        if (this.game.choice == 0) {
                            switch (key) {
                                case -7:
                                case -6:
                                case -5:
                                case 53:
                                    this.game.choice = -1;
                                    this.selectedIndex = -1;
                                    if (this.game.equipIds[this.slotIndex - 1] > -1) {
                                        this.game.loadData(11, this.game.equipIds[this.slotIndex - 1], this.game.equipQuantities[this.slotIndex - 1], this.game.equipLevels[this.slotIndex - 1]);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    handleEquipKey(key);
                    break;
                // Items tab. The order is: popup, notice, then the side chooser when nothing is
                // selected, then the action menu, the discard amount, the buff slot picker, and
                // finally the bag grid (slotIndex 1) or the second bag grid (slotIndex 2).
                case 3:
                    if (this.popupOpen) {
                        handlePopupKey(key);
                        break;
                    }
                    if (this.game.choice > -1) {
                        if (this.game.choice == 0) {
                            switch (key) {
                                case -7:
                                case -6:
                                case -5:
                                case 53:
                                    this.game.choice = -1;
                                    this.targeting = false;
                                    this.actionIndex = 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    if (this.selectedIndex < 0) {
                        handleActionKey(key);
                        break;
                    }
                    if (this.targeting) {
                        handleTaskKey(key);
                        break;
                    }
                    if (this.amountMode) {
                        handleAmountKey(key);
                        break;
                    }
                    if (this.selectingSlot) {
                        handlePickKey(key);
                        break;
                    }
                    if (this.slotIndex == 1) {
                        handleItemListKey(key);
                        break;
                    }
                    if (this.slotIndex == 2) {
                        handleSkillKey(key);
                    }
                    break;
                // Skills tab. With selectedIndex below 0 one of three groups is being chosen.
                // slotIndex 1 is the combat skills and slotIndex 2 or 3 are the styles and inner
                // skills, which share handleSlotAction.
                case 4:
                    if (this.popupOpen) {
                        handlePopupKey(key);
                        break;
                    }
                    if (this.selectedIndex < 0) {
                        handleFilterKey(key);
                        break;
                    }
                    if (this.slotIndex == 1) {
                        if (this.targeting) {
                            handleTradeKey(key);
                            break;
                        }
                        handleEquipSlotKey(key);
                        break;
                    }
                    // Only groups 1 to 3 exist, so any other slotIndex ignores the key.
                    if (this.slotIndex != 2 && this.slotIndex != 3) {
                        break;
                    }
                    if (this.selectingSlot) {
                        handleAssignKey(key);
                        break;
                    }
                    if (this.targeting) {
                        handleTradeKey(key);
                        break;
                    }
                    if (!this.selectingSlot && !this.targeting) {
                        handleSlotAction(key);
                    }
                    break;
                case 5:
                    // The quest tab and the system tab each handle their own modal states.
                    handleItemKey(key);
                    break;
                case 6:
                    handleMenuKey(key);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Drives the two-material screen used by shop type 10 and the type 2 upgrade. selectedIndex 1
     * and 2 are the material slots and 3 is the action button. detailCursor above -1 means the
     * material picker is open. quantity is set to 0 on every key.
     */
    private void handleSlotKey(int key) {
        this.quantity = 0;
        // Prompt handling here mirrors keyPressed. A yes on choice 1 is left open, because
        // keyPressed acts on it.
        if (this.game.choice > -1) {
            if (this.game.choice == 0) {
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                    case 53:
                        this.game.choice = -1;
                        break;
                    default:
                        break;
                }
            } else {
                switch (key) {
                    case -7:
                    case -5:
                    case 53:
                        if (this.game.choice == 1 || this.game.choice != 2) {
                            break;
                        }
                        this.game.choice = -1;
                        break;
                    case -6:
                        this.game.choice = -1;
                        break;
                    case -4:
                    case 54:
                        this.game.toggleYesNo();
                        break;
                    case -3:
                    case 52:
                        this.game.swapYesNo();
                        break;
                    default:
                        break;
                }
            }
        } else if (this.selectedIndex >= 0 && this.detailCursor < 0) {
            switch (key) {
                case -7:
                case -5:
                case 53:
                    // For the upgrade (type 2), slot 1 lists bag items with id 149 or 180 and slot
                    // 2 lists ids 36 to 131. After the list is built, the first match's text is
                    // loaded when the cell holds an id above 0.
                    if (this.menuType == 2) {
                        if (this.selectedIndex == 1) {
                            this.game.menuSize = 0;
                            buildFilteredSlots(149, -1, 180, 0);
                            if (this.slotMap[this.selectedIndex - 1][0] > -1 && this.game.itemIds[this.slotMap[this.selectedIndex - 1][0]] > 0) {
                                this.game.loadData(20, this.game.itemIds[this.slotMap[this.selectedIndex - 1][0]], this.game.itemQuantities[this.slotMap[this.selectedIndex - 1][0]], this.game.itemLevels[this.slotMap[this.selectedIndex - 1][0]]);
                            }
                        } else if (this.selectedIndex == 2) {
                            this.game.menuSize = 0;
                            buildFilteredSlots(36, 131, -1, 1);
                            if (this.slotMap[this.selectedIndex - 1][0] > -1 && this.game.itemIds[this.slotMap[this.selectedIndex - 1][0]] > 0) {
                                this.game.loadData(20, this.game.itemIds[this.slotMap[this.selectedIndex - 1][0]], this.game.itemQuantities[this.slotMap[this.selectedIndex - 1][0]], this.game.itemLevels[this.slotMap[this.selectedIndex - 1][0]]);
                            }
                        } else if (this.selectedIndex == 3) {
                            // The prompt opens only with 1000 in hand and both material slots
                            // filled. The fee is taken in keyPressed once the player answers yes.
                            if (this.game.gold < 1000) {
                                this.game.setMessage(9, 0);
                            } else if (this.selectedSlots[0] > -1 && this.selectedSlots[1] > -1) {
                                this.game.setMessage(16, 2);
                            } else {
                                this.game.setMessage(20, 0);
                            }
                        }
                        break;
                    }
                    // For crafting and other types, slot 1 lists ids 150 or 181 and slot 2 lists
                    // ids 151 to 158.
                    if (this.selectedIndex == 1) {
                        this.game.menuSize = 0;
                        buildFilteredSlots(150, -1, 181, 0);
                        if (this.slotMap[this.selectedIndex - 1][0] > -1 && this.game.itemIds[this.slotMap[this.selectedIndex - 1][0]] > 0) {
                            this.game.loadData(20, this.game.itemIds[this.slotMap[this.selectedIndex - 1][0]], this.game.itemQuantities[this.slotMap[this.selectedIndex - 1][0]], this.game.itemLevels[this.slotMap[this.selectedIndex - 1][0]]);
                        }
                    } else if (this.selectedIndex == 2) {
                        this.game.menuSize = 0;
                        buildFilteredSlots(151, 158, -1, 1);
                        if (this.slotMap[this.selectedIndex - 1][0] > -1 && this.game.itemIds[this.slotMap[this.selectedIndex - 1][0]] > 0) {
                            this.game.loadData(20, this.game.itemIds[this.slotMap[this.selectedIndex - 1][0]], this.game.itemQuantities[this.slotMap[this.selectedIndex - 1][0]], this.game.itemLevels[this.slotMap[this.selectedIndex - 1][0]]);
                        }
                    } else if (this.selectedIndex == 3) {
                        if (this.game.gold < 1000) {
                            this.game.setMessage(9, 0);
                        } else if (this.selectedSlots[0] > -1 && this.selectedSlots[1] > -1) {
                            this.game.setMessage(16, 2);
                        } else {
                            this.game.setMessage(20, 0);
                        }
                    }
                    break;
                // -6 leaves the whole shop once tickCount reaches 4. It drops both material
                // choices and returns to state 1 like the other shop exits.
                case -6:
                    if (this.game.tickCount < 4) {
                        break;
                    }
                    this.selectedSlots[0] = -1;
                    this.selectedSlots[1] = -1;
                    this.selectedIndex = -1;
                    this.slotIndex = 0;
                    this.tabIndex = 0;
                    this.game.compactSlots(0);
                    this.game.menuOpen = false;
                    this.logic.confirm = false;
                    this.logic.tileEffect = -1;
                    this.stationIndex = -1;
                    this.logic.setState((byte) 1);
                    System.gc();
                    break;
                case -2:
                // Down and up cycle through rows 1, 2 and 3; row 0 is never reached from here.
                case 56:
                    this.selectedIndex++;
                    if (this.selectedIndex > 3) {
                        this.selectedIndex = 1;
                    }
                    break;
                case -1:
                case 50:
                    this.selectedIndex--;
                    if (this.selectedIndex < 1) {
                        this.selectedIndex = 3;
                    }
                    break;
                default:
                    break;
            }
        } else if (this.selectedIndex >= 0 && this.detailCursor > -1) {
            if (this.detailOpen) {
                handleConfirmKey(key);
            } else {
                switch (key) {
                    case -7:
                    case -5:
                    case 53:
                        // Confirming an empty cell keeps the previous choice. In both cases the
                        // picker closes.
                        if (this.slotMap[this.selectedIndex - 1][this.detailCursor] > -1) {
                            this.selectedSlots[this.selectedIndex - 1] = this.slotMap[this.selectedIndex - 1][this.detailCursor];
                        }
                        this.detailCursor = -1;
                        break;
                    case -6:
                        this.detailCursor = -1;
                        break;
                    case -4:
                    case 54:
                        // Moving one cell wraps by menuSize, and each move loads the new cell's
                        // item text when the cell is filled.
                        this.detailCursor++;
                        if (this.detailCursor > this.game.menuSize - 1) {
                            this.detailCursor = 0;
                        }
                        if (this.slotMap[this.selectedIndex - 1][this.detailCursor] > -1) {
                            this.game.loadData(20, this.game.itemIds[this.slotMap[this.selectedIndex - 1][this.detailCursor]], this.game.itemQuantities[this.slotMap[this.selectedIndex - 1][this.detailCursor]], this.game.itemLevels[this.slotMap[this.selectedIndex - 1][this.detailCursor]]);
                        }
                        break;
                    case -3:
                    case 52:
                        this.detailCursor--;
                        if (this.detailCursor < 0) {
                            this.detailCursor = this.game.menuSize - 1;
                        }
                        if (this.slotMap[this.selectedIndex - 1][this.detailCursor] > -1) {
                            this.game.loadData(20, this.game.itemIds[this.slotMap[this.selectedIndex - 1][this.detailCursor]], this.game.itemQuantities[this.slotMap[this.selectedIndex - 1][this.detailCursor]], this.game.itemLevels[this.slotMap[this.selectedIndex - 1][this.detailCursor]]);
                        }
                        break;
                    case -2:
                    case 56:
                        // Moving a row adds 3 and wraps by menuSize, which buildFilteredSlots
                        // keeps a multiple of 9. With menuSize 18, cell 16 goes to 19 - 18 = 1.
                        this.detailCursor += 3;
                        if (this.detailCursor > this.game.menuSize - 1) {
                            this.detailCursor -= this.game.menuSize;
                        }
                        if (this.slotMap[this.selectedIndex - 1][this.detailCursor] > -1) {
                            this.game.loadData(20, this.game.itemIds[this.slotMap[this.selectedIndex - 1][this.detailCursor]], this.game.itemQuantities[this.slotMap[this.selectedIndex - 1][this.detailCursor]], this.game.itemLevels[this.slotMap[this.selectedIndex - 1][this.detailCursor]]);
                        }
                        break;
                    case -1:
                    case 50:
                        // Moving up a row subtracts 3 and wraps the same way. With menuSize 18,
                        // cell 1 goes to -2 + 18 = 16.
                        this.detailCursor -= 3;
                        if (this.detailCursor < 0) {
                            this.detailCursor += this.game.menuSize;
                        }
                        if (this.slotMap[this.selectedIndex - 1][this.detailCursor] > -1) {
                            this.game.loadData(20, this.game.itemIds[this.slotMap[this.selectedIndex - 1][this.detailCursor]], this.game.itemQuantities[this.slotMap[this.selectedIndex - 1][this.detailCursor]], this.game.itemLevels[this.slotMap[this.selectedIndex - 1][this.detailCursor]]);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Scrolls the popup text 5 at a time on up and down keys. -6 closes it and resets tickCount;
     * every other key is ignored.
     */
    private void handlePopupKey(int key) {
        if (key == -6) {
            this.game.tickCount = 0;
            this.popupOpen = false;
        } else if (key != 56 && key != -2) {
            if (key == 50 || key == -1) {
                this.game.scrollUp(5);
            }
        } else {
            this.game.scrollDown(5);
        }
    }

    /**
     * Bag grid on the equipment tab. indexMap lists the bag cells whose item type matches the
     * highlighted slot; buildSlotList builds it during each draw. selectedIndex walks it four
     * cells to a row.
     */
    private void handleEquipKey(int key) {
        switch (key) {
            case -7:
            case -5:
            case 53: {
                int equipSlot = 0;
                // slotIndex 1 to 5 maps to equipment index 0 to 4. Any other value falls back to
                // index 0.
                switch (this.slotIndex) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        equipSlot = this.slotIndex - 1;
                        break;
                    default:
                        break;
                }
                int filled = 0;
                int bagSlot = this.game.indexMap[this.selectedIndex];
                // A filled cell swaps with the equipped item when the player's level meets
                // tables.requiredLevels for that item; otherwise message 39 is shown. An empty
                // cell unequips the slot into the first free bag cell, or shows message 59 when
                // every bag cell is filled.
                if (bagSlot > -1) {
                    short requiredLevel = this.tables.requiredLevels[this.game.itemIds[bagSlot]];
                    if (this.logic.player.level >= requiredLevel) {
                        // swap the bag item with the equipped one
                        int tmpId = this.game.itemIds[bagSlot];
                        this.game.itemIds[bagSlot] = this.game.equipIds[equipSlot];
                        this.game.equipIds[equipSlot] = tmpId;
                        int tmpCount = this.game.itemQuantities[bagSlot];
                        this.game.itemQuantities[bagSlot] = this.game.equipQuantities[equipSlot];
                        this.game.equipQuantities[equipSlot] = tmpCount;
                        int tmpAttr = this.game.itemLevels[bagSlot];
                        this.game.itemLevels[bagSlot] = this.game.equipLevels[equipSlot];
                        this.game.equipLevels[equipSlot] = tmpAttr;
                        // idleTicks -5 is set both here and after the recalculation below.
                        this.logic.idleTicks = -5;
                        this.selectedIndex = -1;
                    } else {
                        this.game.setMessage(39, 0);
                    }
                } else if (this.game.equipIds[equipSlot] > -1) {
                    for (int i = 0; i < this.game.bagSize; i++) {
                        if (this.game.itemIds[i] > -1) {
                            filled++;
                        }
                    }
                    if (filled == this.game.bagSize) {
                        this.game.setMessage(59, 0);
                    } else {
                        this.game.indexMap[this.selectedIndex] = findEmptySlot();
                        if (this.game.indexMap[this.selectedIndex] > -1) {
                            this.game.itemIds[this.game.indexMap[this.selectedIndex]] = this.game.equipIds[equipSlot];
                            this.game.equipIds[equipSlot] = -1;
                            this.game.itemQuantities[this.game.indexMap[this.selectedIndex]] = this.game.equipQuantities[equipSlot];
                            this.game.equipQuantities[equipSlot] = 0;
                            this.game.itemLevels[this.game.indexMap[this.selectedIndex]] = this.game.equipLevels[equipSlot];
                            this.game.equipLevels[equipSlot] = 0;
                            this.selectedIndex = -1;
                        }
                    }
                }
                // Stats are recomputed after every confirm, whether or not anything moved, and the
                // player's attack timers are reset.
                this.logic.updateMaxMp();
                this.logic.calcBonusStat();
                this.logic.player.tick = 0;
                this.logic.actionTimer2 = 0;
                this.logic.attackQueued = false;
                this.logic.idleTicks = -5;
                this.logic.recalcStats();
                // Main-slot bonuses are applied again. Then the adjustment that handleBagKey
                // recorded on entering the grid is removed.
                if (this.logic.mainSlotBonus(6) > 0) {
                    this.logic.applyHealthBonus();
                }
                if (this.logic.mainSlotBonus(7) > 0) {
                    this.logic.applyEnergyBonus();
                }
                // pendingStatAdjust packs a kind in its ten-thousands and an amount below them.
                // 10040 takes 40 from hp and maxHp, keeping hp at 1 or more. 20030 takes 30 from
                // maxEnergy and stats[2], keeping stats[2] at 0 or more. The field is then cleared
                // to -1, so the next entry can record again.
                if (this.game.pendingStatAdjust > -1) {
                    if (this.game.pendingStatAdjust / 10000 == 1) {
                        this.logic.player.hp -= this.game.pendingStatAdjust % 10000;
                        this.logic.player.maxHp -= this.game.pendingStatAdjust % 10000;
                        if (this.logic.player.hp <= 0) {
                            this.logic.player.hp = 1;
                        }
                    } else if (this.game.pendingStatAdjust / 10000 == 2) {
                        this.logic.maxEnergy -= this.game.pendingStatAdjust % 20000;
                        this.logic.stats[2] -= this.game.pendingStatAdjust % 20000;
                        if (this.logic.stats[2] <= 0) {
                            this.logic.stats[2] = 0;
                        }
                    }
                    this.game.pendingStatAdjust = -1;
                }
                this.game.tickCount = 0;
                this.pageIndex = 0;
                break;
            }
            case -6:
                // -6 returns to the equipment slots and reloads the equipped item's text.
                this.pageIndex = 0;
                this.selectedIndex = -1;
                if (this.game.equipIds[this.slotIndex - 1] > -1) {
                    this.game.loadData(11, this.game.equipIds[this.slotIndex - 1], this.game.equipQuantities[this.slotIndex - 1], this.game.equipLevels[this.slotIndex - 1]);
                }
                break;
            case -4:
            case 54:
                this.game.tickCount = 0;
                // One cell right wraps by menuSize, which buildSlotList keeps a multiple of 16.
                this.selectedIndex++;
                if (this.selectedIndex > this.game.menuSize - 1) {
                    this.selectedIndex = 0;
                }
                if (this.game.indexMap[this.selectedIndex] > -1) {
                    this.game.loadData(11, this.game.itemIds[this.game.indexMap[this.selectedIndex]], this.game.itemQuantities[this.game.indexMap[this.selectedIndex]], this.game.itemLevels[this.game.indexMap[this.selectedIndex]]);
                }
                break;
            case -3:
            case 52:
                this.game.tickCount = 0;
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.game.menuSize - 1;
                }
                if (this.game.indexMap[this.selectedIndex] > -1) {
                    this.game.loadData(11, this.game.itemIds[this.game.indexMap[this.selectedIndex]], this.game.itemQuantities[this.game.indexMap[this.selectedIndex]], this.game.itemLevels[this.game.indexMap[this.selectedIndex]]);
                }
                break;
            case -2:
            case 56:
                this.game.tickCount = 0;
                // A row is four cells. Adding 4 wraps by menuSize: with menuSize 16, cell 14 goes
                // to 18 - 16 = 2.
                this.selectedIndex += 4;
                if (this.selectedIndex > this.game.menuSize - 1) {
                    this.selectedIndex -= this.game.menuSize;
                }
                if (this.game.indexMap[this.selectedIndex] > -1) {
                    this.game.loadData(11, this.game.itemIds[this.game.indexMap[this.selectedIndex]], this.game.itemQuantities[this.game.indexMap[this.selectedIndex]], this.game.itemLevels[this.game.indexMap[this.selectedIndex]]);
                }
                break;
            case -1:
            case 50:
                this.game.tickCount = 0;
                this.selectedIndex -= 4;
                if (this.selectedIndex < 0) {
                    this.selectedIndex += this.game.menuSize;
                }
                if (this.game.indexMap[this.selectedIndex] > -1) {
                    this.game.loadData(11, this.game.itemIds[this.game.indexMap[this.selectedIndex]], this.game.itemQuantities[this.game.indexMap[this.selectedIndex]], this.game.itemLevels[this.game.indexMap[this.selectedIndex]]);
                }
                break;
            case 35:
                // Key 35 opens the description popup for a filled cell and rewinds tables.cursor
                // to 0.
                if (this.game.indexMap[this.selectedIndex] > -1) {
                    this.popupOpen = true;
                    this.tables.cursor = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Equipment slots on the equipment tab. slotIndex 1 to 5 picks a slot, and -5, 53 or -7 enters
     * the bag grid of matching items at its first cell.
     */
    private void handleBagKey(int key) {
        // Prompt handling: a notice closes on -6, -5, 53 or -7 and reloads the slot's item text. A
        // yes/no prompt moves or closes without acting.
        if (this.game.choice > -1) {
            if (this.game.choice == 0) {
                if (key == -6 || key == -5 || key == 53 || key == -7) {
                    if (this.slotIndex > 0 && this.game.equipIds[this.slotIndex - 1] > -1) {
                        this.game.loadData(11, this.game.equipIds[this.slotIndex - 1], this.game.equipQuantities[this.slotIndex - 1], this.game.equipLevels[this.slotIndex - 1]);
                    }
                    this.game.choice = -1;
                }
            } else if (key == -6) {
                this.game.choice = -1;
            } else if (key == -3 || key == 52) {
                this.game.swapYesNo();
            } else if (key == -4 || key == 54) {
                this.game.toggleYesNo();
            } else if (key == -5 || key == 53 || key == -7) {
                this.game.choice = -1;
            }
        } else {
            switch (key) {
                case -7:
                case -5:
                case 53:
                    // Entering waits until tickCount is above 5. When the first listed cell holds
                    // an item of the other character's range, message 27 refuses entry: ids 54 to
                    // 71 for charIndex 0, ids 36 to 53 for the others.
                    if (this.game.tickCount > 5) {
                        if (this.game.charIndex == 0) {
                            if (this.game.indexMap[0] > -1) {
                                if (this.game.itemIds[this.game.indexMap[0]] >= 54 && this.game.itemIds[this.game.indexMap[0]] <= 71) {
                                    this.game.setMessage(27, 0);
                                } else {
                                    this.selectedIndex = 0;
                                    this.pageIndex = 0;
                                    if (this.game.indexMap[0] > -1) {
                                        this.game.loadData(11, this.game.itemIds[this.game.indexMap[0]], this.game.itemQuantities[this.game.indexMap[0]], this.game.itemLevels[this.game.indexMap[0]]);
                                    }
                                    // On entering, the current main-slot bonus is recorded once:
                                    // 10000 + mainSlotBonus(6) * 10, or else 20000 +
                                    // mainSlotBonus(7) * 10. A mainSlotBonus(6) of 4 records
                                    // 10040, which handleEquipKey later subtracts. Nothing is
                                    // recorded while a value is already pending.
                                    if (this.game.pendingStatAdjust == -1) {
                                        if (this.logic.mainSlotBonus(6) > 0) {
                                            this.game.pendingStatAdjust = 10000 + this.logic.mainSlotBonus(6) * 10;
                                        } else if (this.logic.mainSlotBonus(7) > 0) {
                                            this.game.pendingStatAdjust = 20000 + this.logic.mainSlotBonus(7) * 10;
                                        }
                                    }
                                }
                            } else {
                                // An empty grid is still entered, so the player can pick the empty
                                // first cell to unequip the slot.
                                this.selectedIndex = 0;
                                this.pageIndex = 0;
                                if (this.game.pendingStatAdjust == -1) {
                                    if (this.logic.mainSlotBonus(6) > 0) {
                                        this.game.pendingStatAdjust = 10000 + this.logic.mainSlotBonus(6) * 10;
                                    } else if (this.logic.mainSlotBonus(7) > 0) {
                                        this.game.pendingStatAdjust = 20000 + this.logic.mainSlotBonus(7) * 10;
                                    }
                                }
                            }
                        } else if (this.game.indexMap[0] > -1) {
                            if (this.game.itemIds[this.game.indexMap[0]] >= 36 && this.game.itemIds[this.game.indexMap[0]] <= 53) {
                                this.game.setMessage(27, 0);
                            } else {
                                this.selectedIndex = 0;
                                this.pageIndex = 0;
                                if (this.game.indexMap[0] > -1) {
                                    this.game.loadData(11, this.game.itemIds[this.game.indexMap[0]], this.game.itemQuantities[this.game.indexMap[0]], this.game.itemLevels[this.game.indexMap[0]]);
                                }
                                if (this.game.pendingStatAdjust == -1) {
                                    if (this.logic.mainSlotBonus(6) > 0) {
                                        this.game.pendingStatAdjust = 10000 + this.logic.mainSlotBonus(6) * 10;
                                    } else if (this.logic.mainSlotBonus(7) > 0) {
                                        this.game.pendingStatAdjust = 20000 + this.logic.mainSlotBonus(7) * 10;
                                    }
                                }
                            }
                        } else {
                            this.selectedIndex = 0;
                            this.pageIndex = 0;
                            if (this.game.pendingStatAdjust == -1) {
                                if (this.logic.mainSlotBonus(6) > 0) {
                                    this.game.pendingStatAdjust = 10000 + this.logic.mainSlotBonus(6) * 10;
                                } else if (this.logic.mainSlotBonus(7) > 0) {
                                    this.game.pendingStatAdjust = 20000 + this.logic.mainSlotBonus(7) * 10;
                                }
                            }
                        }
                    }
                    break;
                case -6:
                    // -6 compacts the second bag, with compactSlots(1), and returns to the tab
                    // bar.
                    this.game.compactSlots(1);
                    this.slotIndex = 0;
                    this.selectedIndex = -1;
                    break;
                case -4:
                case 54:
                    this.game.tickCount = 0;
                    // Right and left cycle through slots 1 to 5 and load the text of a filled
                    // slot.
                    this.slotIndex++;
                    if (this.slotIndex > 5) {
                        this.slotIndex = 1;
                    }
                    if (this.slotIndex > 0 && this.selectedIndex < 0 && this.game.equipIds[this.slotIndex - 1] > -1) {
                        this.game.loadData(11, this.game.equipIds[this.slotIndex - 1], this.game.equipQuantities[this.slotIndex - 1], this.game.equipLevels[this.slotIndex - 1]);
                    }
                    break;
                case -3:
                case 52:
                    this.game.tickCount = 0;
                    this.slotIndex--;
                    if (this.slotIndex < 1) {
                        this.slotIndex = 5;
                    }
                    if (this.slotIndex > 0 && this.selectedIndex < 0 && this.game.equipIds[this.slotIndex - 1] > -1) {
                        this.game.loadData(11, this.game.equipIds[this.slotIndex - 1], this.game.equipQuantities[this.slotIndex - 1], this.game.equipLevels[this.slotIndex - 1]);
                    }
                    break;
                case -2:
                case 56:
                    this.game.tickCount = 0;
                    // Vertical moves follow the slot layout in drawEquipment, where slots 1 and 4
                    // share the left column and 2, 3 and 5 the right. Down swaps 1 and 4 and
                    // cycles 2 to 3 to 5 to 2.
                    if (this.slotIndex == 1) {
                        this.slotIndex = 4;
                    } else if (this.slotIndex == 2) {
                        this.slotIndex = 3;
                    } else if (this.slotIndex == 3) {
                        this.slotIndex = 5;
                    } else if (this.slotIndex == 4) {
                        this.slotIndex = 1;
                    } else if (this.slotIndex == 5) {
                        this.slotIndex = 2;
                    }
                    if (this.slotIndex > 0 && this.selectedIndex < 0 && this.game.equipIds[this.slotIndex - 1] > -1) {
                        this.game.loadData(11, this.game.equipIds[this.slotIndex - 1], this.game.equipQuantities[this.slotIndex - 1], this.game.equipLevels[this.slotIndex - 1]);
                    }
                    break;
                case -1:
                case 50:
                    this.game.tickCount = 0;
                    // Up swaps 1 and 4 and cycles the right column in reverse: 2 to 5 to 3 to 2.
                    if (this.slotIndex == 1) {
                        this.slotIndex = 4;
                    } else if (this.slotIndex == 2) {
                        this.slotIndex = 5;
                    } else if (this.slotIndex == 3) {
                        this.slotIndex = 2;
                    } else if (this.slotIndex == 4) {
                        this.slotIndex = 1;
                    } else if (this.slotIndex == 5) {
                        this.slotIndex = 3;
                    }
                    if (this.slotIndex > 0 && this.selectedIndex < 0 && this.game.equipIds[this.slotIndex - 1] > -1) {
                        this.game.loadData(11, this.game.equipIds[this.slotIndex - 1], this.game.equipQuantities[this.slotIndex - 1], this.game.equipLevels[this.slotIndex - 1]);
                    }
                    break;
                case 35:
                    // Key 35 opens the popup only when the highlighted equipment slot is filled.
                    if (this.game.equipIds[this.slotIndex - 1] > -1) {
                        this.popupOpen = true;
                        this.tables.cursor = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Closes the quest or material detail view on -5, 53, -7 or -6, clearing questDone, and
     * scrolls its text by 5 on up and down. On the quest tab key 35 scrolls instead of closing.
     */
    private void handleConfirmKey(int key) {
        int mode;
        if (this.tabIndex == 5) {
            mode = 5;
        } else {
            mode = 5;
        }
        switch (key) {
            case -7:
            case -5:
            case 53:
                this.detailOpen = false;
                this.questDone = false;
                break;
            case -6:
                this.detailOpen = false;
                this.questDone = false;
                break;
            case -2:
            case 56:
                this.game.scrollDown(mode);
                break;
            case -1:
            case 50:
                this.game.scrollUp(mode);
                break;
            case 35:
                if (this.tabIndex == 5) {
                    this.game.scrollDown(mode);
                    break;
                }
                this.detailOpen = false;
                this.questDone = false;
                break;
            default:
                break;
        }
    }

    /**
     * Returns the quantity in the last bag cell holding itemId, or -1 when no cell does. A stack
     * of 0 returns 0, which shop type 3 treats as present.
     */
    private int countItem(int itemId) {
        int result = -1;
        for (int i = 0; i < this.game.bagSize; i++) {
            if (this.game.itemIds[i] == itemId) {
                result = this.game.itemQuantities[i];
            }
        }
        return result;
    }

    /**
     * First bag cell whose id is negative, or -1 when every cell holds an item.
     */
    private int findEmptySlot() {
        for (int i = 0; i < this.game.bagSize; i++) {
            if (this.game.itemIds[i] < 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the first bag cell whose id equals the goods entry indexMap[index]. Returns -1 when
     * there is none or when that cell already holds 99; the quantity limits then allow up to 99.
     */
    private int findSlotOf(int index) {
        for (int i = 0; i < this.game.bagSize; i++) {
            if (this.game.itemIds[i] == this.game.indexMap[index]) {
                if (this.game.itemQuantities[i] >= 99) {
                    return -1;
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * Shared goods and bag grid for the shops. game.page below 0 means the cursor moves over
     * cells; page 0 or 1 means the quantity dialog for the highlighted cell is open. The
     * highlighted entry's code is split into tables.parts first; parts[0] == 1 marks items that
     * trade one at a time.
     */
    private void handleGridKey(int key, int[] slots, int[] counts, int[] flags, int total) {
        this.tables.splitCode(slots[this.selectedIndex]);
        // Only a notice is answered here, closing on -7, -6, -5 or 53. Yes/no prompts were already
        // handled in keyPressed.
        if (this.game.choice > -1) {
            if (this.game.choice == 0) {
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                    case 53:
                        this.game.choice = -1;
                        break;
                    default:
                        break;
                }
            }
        } else {
            switch (key) {
                case -7:
                case -5:
                case 53: {
                    // The first press opens the dialog for a cell with an id above 0. Types 3 and
                    // lower open page 0. Other types open page 1, unless a stackable bag cell is
                    // empty, which gives message 14.
                    if (this.game.page < 0) {
                        if (this.selectedIndex > -1 && slots[this.selectedIndex] > 0) {
                            if (this.menuType <= 3) {
                                this.game.page = 0;
                                this.game.dialogLines[0] = "";
                            } else if (this.tables.parts[0] != 1) {
                                if (this.game.itemQuantities[this.selectedIndex] == 0) {
                                    this.game.setMessage(14, 0);
                                } else {
                                    this.game.page = 1;
                                    this.game.dialogLines[0] = "";
                                }
                            } else {
                                this.game.page = 1;
                                this.game.dialogLines[0] = "";
                            }
                        }
                        break;
                    }
                    // The second press trades. Buying costs prices[id] / divisor * 4 * quantity,
                    // with divisor 2 in evaMode. Price 100 with quantity 3 costs 1200, or 600 in
                    // evaMode.
                    if (this.subTab == 0) {
                        int divisor = 1;
                        if (this.game.evaMode) {
                            divisor = 2;
                        }
                        int cost = this.tables.prices[slots[this.selectedIndex]] / divisor * 4 * this.quantity;
                        // Type 3 goods can also need item 159. A positive getBonusValue with no
                        // 159 in the bag gives message 3, and too few gives message 4. A
                        // successful add removes that many 159 along with the gold.
                        if (this.menuType == 3) {
                            if (this.game.gold < cost) {
                                this.game.setMessage(9, 0);
                            } else if (this.game.getBonusValue(slots[this.selectedIndex]) > 0 && countItem(159) == -1) {
                                this.game.setMessage(3, 0);
                            } else if (this.game.getBonusValue(slots[this.selectedIndex]) != 0 && !this.game.hasQuantity(159, (byte) this.game.getBonusValue(slots[this.selectedIndex]), true)) {
                                this.game.setMessage(4, 0);
                            } else {
                                // Single-trade goods are added with quantity 0. pendingBonus is
                                // set on logic before the add.
                                if (this.tables.parts[0] == 1) {
                                    this.quantity = 0;
                                }
                                this.logic.pendingBonus = true;
                                int result = this.game.addItem(slots[this.selectedIndex], this.quantity, 0, false, 0);
                                // addItem returns 1 on success, and only then is gold taken and
                                // message 10 shown. Results 0 or 2 leave gold untouched.
                                if (result == 1) {
                                    this.game.gold -= cost;
                                    this.game.removeQuantity(159, this.game.getBonusValue(slots[this.selectedIndex]), true);
                                    this.game.setMessage(10, 0);
                                } else if (result == 0 || result == 2) {
                                    if (this.menuType == 1) {
                                        this.game.setMessage(58, 0);
                                    } else {
                                        this.game.setMessage(2, 0);
                                    }
                                }
                            }
                        } else if (this.game.gold >= cost) {
                            int result;
                            if (this.menuType == 1) {
                                result = this.game.addItem(slots[this.selectedIndex], this.quantity, 0, false, 0);
                            } else {
                                result = this.game.addItem(slots[this.selectedIndex], 0, 0, false, 0);
                            }
                            if (result == 1) {
                                this.game.gold -= cost;
                                this.game.setMessage(10, 0);
                            } else if (result == 0 || result == 2) {
                                if (this.menuType == 1) {
                                    this.game.setMessage(58, 0);
                                } else {
                                    this.game.setMessage(2, 0);
                                }
                            }
                        } else {
                            this.game.setMessage(9, 0);
                        }
                    } else if (this.subTab == 1) {
                        // Selling: a pData value of 2 refuses with message 13. A single-trade item
                        // pays prices / divisor * 4 / 5 and empties the cell, so price 100 pays
                        // 80.
                        if (this.tables.pData[this.game.itemIds[this.selectedIndex]] == 2) {
                            this.game.setMessage(13, 0);
                        } else {
                            int divisor = 1;
                            if (this.game.evaMode) {
                                divisor = 2;
                            }
                            if (this.tables.parts[0] == 1) {
                                this.game.gold += this.tables.prices[slots[this.selectedIndex]] / divisor * 4 / 5;
                                slots[this.selectedIndex] = -1;
                                this.game.itemQuantities[this.selectedIndex] = 0;
                                this.game.itemLevels[this.selectedIndex] = 0;
                                this.game.setMessage(12, 0);
                            } else if (this.game.itemQuantities[this.selectedIndex] < this.quantity) {
                                this.game.setMessage(14, 0);
                            } else {
                                // A stack pays prices / divisor / 4 per unit, so 2 units at price
                                // 100 pay 50. A stack sold down to 0 or below empties its id.
                                this.game.gold += this.tables.prices[slots[this.selectedIndex]] / divisor / 4 * this.quantity;
                                this.game.itemQuantities[this.selectedIndex] -= this.quantity;
                                if (this.game.itemQuantities[this.selectedIndex] <= 0) {
                                    slots[this.selectedIndex] = -1;
                                }
                                this.game.setMessage(12, 0);
                            }
                        }
                    }
                    // Every trade attempt closes the dialog and resets quantity to 1, including
                    // refused ones.
                    this.game.page = -1;
                    this.quantity = 1;
                    break;
                }
                case -6:
                    // In the grid, -6 compacts the second bag and leaves the grid. Type 1, type 10
                    // and the type 2 bag list return to the top menu; the others fall back to the
                    // category tabs. In the dialog, -6 only closes the dialog.
                    if (this.game.page < 0) {
                        this.game.compactSlots(1);
                        this.selectedIndex = -1;
                        if (this.menuType == 1 || this.menuType == 10 || (this.menuType == 2 && this.subTab == 1)) {
                            this.slotIndex = 0;
                        }
                        break;
                    }
                    this.game.page = -1;
                    this.quantity = 1;
                    break;
                case -4:
                case 54:
                    // Right moves one cell and wraps by total; an empty landing cell keeps the
                    // previous text. In the dialog it adds one unit.
                    if (this.game.page < 0 && this.selectedIndex > -1) {
                        this.selectedIndex++;
                        if (this.selectedIndex > total - 1) {
                            this.selectedIndex = 0;
                        }
                        if (slots[this.selectedIndex] > -1) {
                            refreshSelection();
                        }
                    } else if (this.game.page > -1 && this.selectedIndex > -1) {
                        // Buying is capped so the stack stays at 99. With 90 already in the bag
                        // the cap is 9, and a tenth press wraps back to 1. Single-trade goods stay
                        // at 1.
                        if (this.subTab == 0) {
                            int slot = findSlotOf(this.selectedIndex);
                            if (this.tables.parts[0] != 1) {
                                this.quantity++;
                                if (slot != -1) {
                                    if (this.quantity > 99 - this.game.itemQuantities[slot]) {
                                        this.quantity = 1;
                                    }
                                } else if (this.quantity > 99) {
                                    this.quantity = 1;
                                }
                            } else {
                                this.quantity = 1;
                            }
                        } else if (this.subTab == 1) {
                            // Selling is capped at the stack size in the highlighted bag cell.
                            if (this.tables.parts[0] != 1) {
                                this.quantity++;
                                if (this.quantity > this.game.itemQuantities[this.selectedIndex]) {
                                    this.quantity = 1;
                                }
                            } else {
                                this.quantity = 1;
                            }
                        }
                    }
                    break;
                case -3:
                case 52:
                    if (this.game.page < 0 && this.selectedIndex > -1) {
                        this.selectedIndex--;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = total - 1;
                        }
                        if (slots[this.selectedIndex] > -1) {
                            refreshSelection();
                        }
                    } else if (this.game.page > -1 && this.selectedIndex > -1) {
                        // Left subtracts one. Below 1 it wraps to the highest allowed amount: 99
                        // minus the stack, at least 1, or 99 when no stack exists.
                        if (this.subTab == 0) {
                            this.quantity--;
                            if (this.quantity < 1) {
                                int slot = findSlotOf(this.selectedIndex);
                                if (this.tables.parts[0] != 1) {
                                    if (slot != -1) {
                                        this.quantity = 99 - this.game.itemQuantities[slot];
                                        if (this.quantity < 1) {
                                            this.quantity = 1;
                                        }
                                    } else {
                                        this.quantity = 99;
                                    }
                                } else {
                                    this.quantity = 1;
                                }
                            }
                        } else if (this.subTab == 1) {
                            if (this.tables.parts[0] != 1) {
                                this.quantity--;
                                if (this.quantity < 1) {
                                    this.quantity = this.game.itemQuantities[this.selectedIndex];
                                }
                            } else {
                                this.quantity = 1;
                            }
                        }
                    }
                    break;
                case -2:
                case 56:
                    if (this.game.page < 0 && this.selectedIndex > -1) {
                        // Down moves 8 cells, one row of drawItemList: index 12 of 16 cells goes
                        // to 20 - 16 = 4. In the dialog, down takes 10 off and stops at 1.
                        this.selectedIndex += 8;
                        if (this.selectedIndex > total - 1) {
                            this.selectedIndex -= total;
                        }
                        if (slots[this.selectedIndex] > -1) {
                            refreshSelection();
                        }
                    } else if (this.game.page > -1 && this.selectedIndex > -1) {
                        findSlotOf(this.selectedIndex);
                        if (this.tables.parts[0] != 1) {
                            this.quantity -= 10;
                            if (this.quantity < 1) {
                                this.quantity = 1;
                            }
                        } else {
                            this.quantity = 1;
                        }
                    }
                    break;
                case -1:
                case 50:
                    if (this.game.page < 0 && this.selectedIndex > -1) {
                        // Up moves back 8 cells, wrapping by total. In the dialog it adds 10,
                        // clamped to the same caps as single steps.
                        this.selectedIndex -= 8;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex += total;
                        }
                        if (slots[this.selectedIndex] > -1) {
                            refreshSelection();
                        }
                    } else if (this.game.page > -1 && this.selectedIndex > -1) {
                        if (this.subTab == 0) {
                            int slot = findSlotOf(this.selectedIndex);
                            if (this.tables.parts[0] == 1) {
                                this.quantity = 1;
                            } else if (slot != -1) {
                                this.quantity += 10;
                                if (this.quantity > 99 - this.game.itemQuantities[slot]) {
                                    this.quantity = 99 - this.game.itemQuantities[slot];
                                    if (this.quantity < 1) {
                                        this.quantity = 1;
                                    }
                                }
                            } else {
                                this.quantity += 10;
                                if (this.quantity > 99) {
                                    this.quantity = 99;
                                }
                            }
                        } else if (this.subTab == 1) {
                            if (this.tables.parts[0] != 1) {
                                this.quantity += 10;
                                if (this.quantity > this.game.itemQuantities[this.selectedIndex]) {
                                    this.quantity = this.game.itemQuantities[this.selectedIndex];
                                }
                            } else {
                                this.quantity = 1;
                            }
                        }
                    }
                    break;
                case 35:
                    // Key 35 scrolls the description of a highlighted cell by 2.
                    if (this.game.page < 0 && this.selectedIndex > -1) {
                        this.game.scrollDown(2);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Category tabs in the shop before a cell is chosen. Type 2 cycles tabIndex 1 to 5 and
     * rebuilds its goods list with buildMenu(tabIndex). Type 1 always uses category 0. Type 10
     * ignores left and right.
     */
    private void handleTabKey(int key) {
        if (this.game.choice > -1) {
            if (this.game.choice == 0) {
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                    case 53:
                        this.game.choice = -1;
                        break;
                    default:
                        break;
                }
            }
        } else {
            switch (key) {
                case -7:
                case -5:
                case 53:
                    if (this.menuType == 1) {
                        this.selectedIndex = 0;
                        this.quantity = 1;
                        this.tabIndex = 0;
                        this.game.buildMenu(0, false, false);
                        refreshSelection();
                    } else if (this.menuType == 2) {
                        // On type 2's upgrade entry (subTab 2) confirm goes to the first material
                        // slot. For buying (subTab 0), each character is refused one category with
                        // message 35: tab 2 for charIndex 0, tab 1 for the others. The bag list
                        // (subTab 1) has no refusal.
                        if (this.subTab == 2) {
                            this.selectedIndex = 1;
                        } else if (this.game.charIndex == 0) {
                            if (this.subTab == 0) {
                                if (this.tabIndex == 2) {
                                    this.game.setMessage(35, 0);
                                } else {
                                    this.selectedIndex = 0;
                                    this.quantity = 1;
                                    this.game.buildMenu(this.tabIndex, false, false);
                                    refreshSelection();
                                }
                            } else if (this.subTab == 1) {
                                this.selectedIndex = 0;
                                this.quantity = 1;
                                this.game.buildMenu(this.tabIndex, false, false);
                                refreshSelection();
                            }
                        } else if (this.subTab == 0) {
                            if (this.tabIndex == 1) {
                                this.game.setMessage(35, 0);
                            } else {
                                this.selectedIndex = 0;
                                this.quantity = 1;
                                this.game.buildMenu(this.tabIndex, false, false);
                                refreshSelection();
                            }
                        } else if (this.subTab == 1) {
                            this.selectedIndex = 0;
                            this.quantity = 1;
                            this.game.buildMenu(this.tabIndex, false, false);
                            refreshSelection();
                        }
                    } else if (this.menuType == 10) {
                        this.selectedIndex = 1;
                    }
                    break;
                case -6:
                    // Outside the dialog, -6 compacts the second bag and returns to the top menu.
                    // Type 3 also passes -6 on to handleShopKey, which closes the shop once
                    // tickCount allows.
                    if (this.game.page < 0) {
                        this.game.compactSlots(1);
                        this.slotIndex = 0;
                        this.selectedIndex = -1;
                        if (this.menuType == 3) {
                            handleShopKey(-6);
                        }
                        break;
                    }
                    this.game.page = -1;
                    this.quantity = 1;
                    break;
                case -4:
                case 54:
                    if (this.menuType == 2) {
                        if (this.subTab == 0) {
                            this.tabIndex++;
                            if (this.tabIndex > 5) {
                                this.tabIndex = 1;
                            }
                            this.game.buildMenu(this.tabIndex, false, false);
                        }
                    } else if (this.menuType == 1) {
                        this.tabIndex = 0;
                        this.game.buildMenu(0, false, false);
                    } else if (this.menuType == 10) {
                    }
                    break;
                case -3:
                case 52:
                    if (this.menuType == 2) {
                        if (this.subTab == 0) {
                            this.tabIndex--;
                            if (this.tabIndex < 1) {
                                this.tabIndex = 5;
                            }
                            this.game.buildMenu(this.tabIndex, false, false);
                        }
                    } else if (this.menuType == 1) {
                        this.tabIndex = 0;
                        this.game.buildMenu(0, false, false);
                    } else if (this.menuType == 10) {
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the buff slot picker for item ids 2 to 19 or 30 to 35, and shows message 23 for
     * others. Nothing happens when bag cell 0 is empty. The picker starts on the first free buff
     * slot, or on slot 0 when both are taken: buffs {5, -1} start at 1, and {5, 7} at 0.
     */
    private void startQuickSlot() {
        if (this.game.itemIds[0] > -1) {
            if (this.game.itemIds[this.selectedIndex] >= 2 && this.game.itemIds[this.selectedIndex] <= 19 || this.game.itemIds[this.selectedIndex] >= 30 && this.game.itemIds[this.selectedIndex] <= 35) {
                this.selectingSlot = true;
                this.subIndex = 0;
                for (int k = 0; k < 2; k++) {
                    if (this.logic.buffs[this.subIndex] > -1) {
                        this.subIndex++;
                    }
                    if (this.subIndex > 1) {
                        this.subIndex = 0;
                    }
                }
            } else {
                this.game.setMessage(23, 0);
            }
        }
    }

    /**
     * Second bag grid on the items tab: 10 cells in two rows of five. It moves 1 across and 5 down
     * with wraparound, loading each cell's text with the bag's itemLevels entry. Confirm opens the
     * two-row action menu.
     */
    private void handleSkillKey(int key) {
        switch (key) {
            case -7:
            case -5:
            case 53:
                this.subAction = 2;
                this.actionIndex = 1;
                this.targeting = true;
                break;
            case -6:
                this.selectedIndex = -1;
                break;
            case -4:
            case 54:
                this.selectedIndex++;
                if (this.selectedIndex > 9) {
                    this.selectedIndex = 0;
                }
                this.game.loadData(11, this.game.altItemIds[this.selectedIndex], this.game.altItemQuantities[this.selectedIndex], this.game.itemLevels[this.selectedIndex]);
                break;
            case -3:
            case 52:
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 9;
                }
                this.game.loadData(11, this.game.altItemIds[this.selectedIndex], this.game.altItemQuantities[this.selectedIndex], this.game.itemLevels[this.selectedIndex]);
                break;
            case -2:
            case 56:
                this.selectedIndex += 5;
                if (this.selectedIndex > 9) {
                    this.selectedIndex -= 10;
                }
                this.game.loadData(11, this.game.altItemIds[this.selectedIndex], this.game.altItemQuantities[this.selectedIndex], this.game.itemLevels[this.selectedIndex]);
                break;
            case -1:
            case 50:
                this.selectedIndex -= 5;
                if (this.selectedIndex < 0) {
                    this.selectedIndex += 10;
                }
                this.game.loadData(11, this.game.altItemIds[this.selectedIndex], this.game.altItemQuantities[this.selectedIndex], this.game.itemLevels[this.selectedIndex]);
                break;
            default:
                break;
        }
    }

    /**
     * Bag grid on the items tab, five cells to a row over bagSize cells. Confirm opens the action
     * menu, sized by the item. parts[0] == 0 gives three rows when codes % 100000 / 1000 is 4 (a
     * code of 104321 gives 4), and four rows otherwise. Any other parts[0] gives two rows.
     */
    private void handleItemListKey(int key) {
        int itemType = 0;
        if (this.game.itemIds[this.selectedIndex] > -1) {
            this.tables.splitCode(this.game.itemIds[this.selectedIndex]);
            itemType = this.tables.codes[this.game.itemIds[this.selectedIndex]] % 100000 / 1000;
        }
        switch (key) {
            case -7:
            case -5:
            case 53:
                this.actionIndex = 1;
                this.targeting = true;
                if (this.tables.parts[0] == 1) {
                    this.subAction = 2;
                } else if (this.tables.parts[0] == 0) {
                    if (itemType == 4) {
                        this.subAction = 3;
                    } else {
                        this.subAction = 4;
                    }
                } else {
                    this.subAction = 2;
                }
                break;
            case -6:
                this.game.tickCount = 0;
                this.selectedIndex = -1;
                break;
            case -4:
            case 54:
                this.game.tickCount = 0;
                this.selectedIndex++;
                if (this.selectedIndex > this.game.bagSize - 1) {
                    this.selectedIndex = 0;
                }
                if (this.game.itemIds[this.selectedIndex] != -1) {
                    this.game.loadData(11, this.game.itemIds[this.selectedIndex], this.game.itemQuantities[this.selectedIndex], this.game.itemLevels[this.selectedIndex]);
                }
                break;
            case -3:
            case 52:
                this.game.tickCount = 0;
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.game.bagSize - 1;
                }
                if (this.game.itemIds[this.selectedIndex] != -1) {
                    this.game.loadData(11, this.game.itemIds[this.selectedIndex], this.game.itemQuantities[this.selectedIndex], this.game.itemLevels[this.selectedIndex]);
                }
                break;
            case -2:
            case 56:
                this.game.tickCount = 0;
                // Down adds 5 and wraps by bagSize: with 20 cells, cell 17 goes to 22 - 20 = 2.
                this.selectedIndex += 5;
                if (this.selectedIndex > this.game.bagSize - 1) {
                    this.selectedIndex -= this.game.bagSize;
                }
                if (this.game.itemIds[this.selectedIndex] != -1) {
                    this.game.loadData(11, this.game.itemIds[this.selectedIndex], this.game.itemQuantities[this.selectedIndex], this.game.itemLevels[this.selectedIndex]);
                }
                break;
            case -1:
            case 50:
                this.game.tickCount = 0;
                this.selectedIndex -= 5;
                if (this.selectedIndex < 0) {
                    this.selectedIndex += this.game.bagSize;
                }
                if (this.game.itemIds[this.selectedIndex] != -1) {
                    this.game.loadData(11, this.game.itemIds[this.selectedIndex], this.game.itemQuantities[this.selectedIndex], this.game.itemLevels[this.selectedIndex]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the bag (slotIndex 1) or the second bag (slotIndex 2) on the items tab. Confirm
     * selects cell 0 and loads its text; -6 returns to the tab bar; 35 scrolls.
     */
    private void handleActionKey(int key) {
        switch (key) {
            case -7:
            case -5:
            case 53:
                this.selectedIndex = 0;
                this.game.tickCount = 0;
                if (this.slotIndex == 1) {
                    this.game.loadData(11, this.game.itemIds[this.selectedIndex], this.game.itemQuantities[this.selectedIndex], this.game.itemLevels[this.selectedIndex]);
                    break;
                }
                this.game.loadData(11, this.game.altItemIds[this.selectedIndex], this.game.altItemQuantities[this.selectedIndex], this.game.itemLevels[this.selectedIndex]);
                break;
            case -6:
                this.slotIndex = 0;
                this.selectedIndex = -1;
                break;
            case -4:
            case 54:
                this.slotIndex++;
                if (this.slotIndex > 2) {
                    this.slotIndex = 1;
                }
                break;
            case -3:
            case 52:
                this.slotIndex--;
                if (this.slotIndex < 1) {
                    this.slotIndex = 2;
                }
                break;
            case 35:
                this.game.scrollDown(2);
                break;
            default:
                break;
        }
    }

    /**
     * Routes the open action menu. The items tab answers a notice or runs handleActionMenuKey; the
     * skills tab uses handleTradeKey.
     */
    private void handleTaskKey(int key) {
        if (this.tabIndex == 3) {
            if (this.game.choice > -1) {
                if (this.game.choice == 0) {
                    switch (key) {
                        case -7:
                        case -6:
                        case -5:
                        case 53:
                            // A notice also closes the action menu and the picker, but only on the
                            // bag side.
                            if (this.slotIndex == 1) {
                                this.targeting = false;
                                this.selectingSlot = false;
                            }
                            this.game.choice = -1;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                handleActionMenuKey(key);
            }
        } else if (this.tabIndex == 4) {
            handleTradeKey(key);
        }
    }

    /**
     * Places the highlighted inner skill into equipment slot slotCursor (0 to 2) on -5, 53 or -7.
     * This happens only when the skill index is below 6 and logic.hasSlot reports nothing, and
     * animations are then reloaded. A yes/no answer just closes the picker. Does nothing while
     * Player2.isBlocked().
     */
    private void handleAssignKey(int key) {
        if (Player2.isBlocked()) {
            return;
        }
        if (this.game.choice > -1) {
            if (this.game.choice > 0) {
                if (key != -5 && key != 53 && key != -7) {
                    if (key != -3 && key != 52) {
                        if (key != -4 && key != 54) {
                            if (key == -6) {
                                this.game.choice = -1;
                            }
                        } else {
                            this.game.toggleYesNo();
                        }
                    } else {
                        this.game.swapYesNo();
                    }
                } else {
                    this.selectingSlot = false;
                    this.slotCursor = -1;
                    this.game.choice = -1;
                }
            }
        } else {
            switch (key) {
                case -7:
                case -5:
                case 53:
                    if (this.selectedIndex < 6 && !this.logic.hasSlot(this.selectedIndex, 0, true)) {
                        this.logic.equipment[this.slotCursor] = this.selectedIndex;
                        this.logic.loadAnimations();
                    }
                    this.selectingSlot = false;
                    this.slotCursor = -1;
                    break;
                case -6:
                    this.slotCursor = -1;
                    this.selectingSlot = false;
                    break;
                case -4:
                case 54:
                    // slotCursor cycles through the three inner-skill slots.
                    this.slotCursor++;
                    if (this.slotCursor > 2) {
                        this.slotCursor = 0;
                    }
                    break;
                case -3:
                case 52:
                    this.slotCursor--;
                    if (this.slotCursor < 0) {
                        this.slotCursor = 2;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Skill action menu: row 1 equips or selects, row 2 opens the description popup. Combat skills
     * 0 to 5 go to equipment[3], and 6 to 11 go to equipment[4] as index - 6. Each needs a mastery
     * level above 0 at masteryLevels[16 + index], and logic.hasSlot must report nothing.
     */
    private void handleTradeKey(int key) {
        if (this.game.choice > -1) {
            if (this.game.choice > 0) {
                if (key != -5 && key != 53 && key != -7) {
                    if (key != -3 && key != 52) {
                        if (key != -4 && key != 54) {
                            if (key == -6) {
                                this.game.choice = -1;
                            }
                        } else {
                            this.game.toggleYesNo();
                        }
                    } else {
                        this.game.swapYesNo();
                    }
                } else {
                    this.targeting = false;
                    this.game.choice = -1;
                }
            }
        } else {
            switch (key) {
                case -7:
                case -5:
                case 53:
                    switch (this.actionIndex) {
                        case 1:
                            if (this.slotIndex == 1) {
                                if (this.logic.masteryLevels[this.selectedIndex + 16] > 0) {
                                    if (this.selectedIndex < 6) {
                                        if (!this.logic.hasSlot(this.selectedIndex, 3, true)) {
                                            this.logic.equipment[3] = this.selectedIndex;
                                        }
                                    } else if (!this.logic.hasSlot(this.selectedIndex - 6, 4, true)) {
                                        this.logic.equipment[4] = this.selectedIndex - 6;
                                    }
                                    this.targeting = false;
                                    this.slotCursor = 0;
                                    this.logic.loadAnimations();
                                }
                            } else if (this.slotIndex == 2) {
                                // Style k is usable when masteryLevels[k * 2 + 6] is above 0;
                                // style 2 checks entry 10. Choosing it sets game.arrangement.
                                if (this.logic.masteryLevels[this.selectedIndex * 2 + 6] > 0) {
                                    this.game.arrangement = (byte) this.selectedIndex;
                                    this.targeting = false;
                                    this.slotCursor = 0;
                                }
                            } else if (this.slotIndex == 3 && this.logic.masteryLevels[this.selectedIndex] > 0) {
                                this.slotCursor = 0;
                                this.selectingSlot = true;
                                this.targeting = false;
                            }
                            break;
                        case 2:
                            if (this.slotIndex == 1) {
                                if (this.logic.masteryLevels[this.selectedIndex + 16] > 0) {
                                    this.popupOpen = true;
                                }
                            } else if (this.slotIndex == 2) {
                                if (this.logic.masteryLevels[this.selectedIndex * 2 + 6] > 0) {
                                    this.popupOpen = true;
                                }
                            } else if (this.slotIndex == 3 && this.logic.masteryLevels[this.selectedIndex] > 0) {
                                this.popupOpen = true;
                            }
                            // Row 2 always closes the action menu, even when the popup stays shut
                            // because the entry is unlearned.
                            this.targeting = false;
                            break;
                        default:
                            break;
                    }
                    break;
                case -6:
                    this.targeting = false;
                    this.actionIndex = 1;
                    break;
                case -2:
                case 56:
                    this.actionIndex++;
                    if (this.actionIndex > 2) {
                        this.actionIndex = 1;
                    }
                    break;
                case -1:
                case 50:
                    this.actionIndex--;
                    if (this.actionIndex < 1) {
                        this.actionIndex = 2;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Discard amount panel. Confirm removes amount from the selected stack; a single-trade item is
     * removed outright. A stack at 0 or below empties its cell. That bag is then compacted and the
     * text of the cell's new content is loaded.
     */
    private void handleAmountKey(int key) {
        switch (key) {
            case -7:
            case -5:
            case 53:
                if (this.slotIndex == 1) {
                    if (this.tables.parts[0] == 1) {
                        this.game.itemIds[this.selectedIndex] = -1;
                        this.game.itemQuantities[this.selectedIndex] = 0;
                    } else {
                        this.game.itemQuantities[this.selectedIndex] -= this.amount;
                        if (this.game.itemQuantities[this.selectedIndex] <= 0) {
                            this.game.itemIds[this.selectedIndex] = -1;
                            this.game.itemQuantities[this.selectedIndex] = 0;
                        }
                    }
                    this.game.compactSlots(0);
                    if (this.game.itemIds[this.selectedIndex] > -1) {
                        this.game.loadData(11, this.game.itemIds[this.selectedIndex], this.game.itemQuantities[this.selectedIndex], this.game.itemLevels[this.selectedIndex]);
                    }
                    this.game.tickCount = 0;
                } else {
                    // The second bag works the same way on the altItem arrays and compacts with
                    // compactSlots(1).
                    this.game.altItemQuantities[this.selectedIndex] -= this.amount;
                    if (this.game.altItemQuantities[this.selectedIndex] <= 0) {
                        this.game.altItemIds[this.selectedIndex] = -1;
                        this.game.altItemQuantities[this.selectedIndex] = 0;
                    }
                    this.game.compactSlots(1);
                    if (this.game.altItemIds[this.selectedIndex] > -1) {
                        this.game.loadData(11, this.game.altItemIds[this.selectedIndex], this.game.altItemQuantities[this.selectedIndex], this.game.itemLevels[this.selectedIndex]);
                    }
                    this.game.tickCount = 0;
                }
                this.amount = 1;
                this.amountMode = false;
                this.targeting = false;
                break;
            case -6:
                this.amount = 1;
                this.amountMode = false;
                this.targeting = false;
                break;
            case -4:
            // Right adds one and wraps from the stack size back to 1. Single-trade items stay at
            // 1.
            case 54:
                if (this.slotIndex == 1) {
                    if (this.tables.parts[0] == 1) {
                        this.amount = 1;
                        break;
                    }
                    this.amount++;
                    if (this.amount > this.game.itemQuantities[this.selectedIndex]) {
                        this.amount = 1;
                    }
                    break;
                }
                this.amount++;
                if (this.amount > this.game.altItemQuantities[this.selectedIndex]) {
                    this.amount = 1;
                }
                break;
            case -3:
            // Left subtracts one and wraps from 1 to the full stack.
            case 52:
                if (this.slotIndex == 1) {
                    if (this.tables.parts[0] == 1) {
                        this.amount = 1;
                        break;
                    }
                    this.amount--;
                    if (this.amount < 1) {
                        this.amount = this.game.itemQuantities[this.selectedIndex];
                    }
                    break;
                }
                this.amount--;
                if (this.amount < 1) {
                    this.amount = this.game.altItemQuantities[this.selectedIndex];
                }
                break;
            case -2:
            // Down takes 10 off and stops at 1; up adds 10 and stops at the stack size.
            case 56:
                if (this.slotIndex == 1) {
                    if (this.tables.parts[0] == 1) {
                        this.amount = 1;
                        break;
                    }
                    this.amount -= 10;
                    if (this.amount < 1) {
                        this.amount = 1;
                    }
                    break;
                }
                this.amount -= 10;
                if (this.amount < 1) {
                    this.amount = 1;
                }
                break;
            case -1:
            case 50:
                if (this.slotIndex == 1) {
                    if (this.tables.parts[0] == 1) {
                        this.amount = 1;
                        break;
                    }
                    this.amount += 10;
                    if (this.amount > this.game.itemQuantities[this.selectedIndex]) {
                        this.amount = this.game.itemQuantities[this.selectedIndex];
                    }
                    break;
                }
                this.amount += 10;
                if (this.amount > this.game.altItemQuantities[this.selectedIndex]) {
                    this.amount = this.game.altItemQuantities[this.selectedIndex];
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the chosen row of the item action menu. The meaning of each row depends on subAction
     * and matches the rows drawActionMenu shows. With 2 rows, 1 discards and 2 views. With 3, the
     * rows are use, discard and view. With 4, quick slot, use, discard and view.
     */
    private void handleActionMenuKey(int key) {
        switch (key) {
            case -7:
            case -5:
            case 53:
                if (this.slotIndex == 1) {
                    if (this.subAction == 2) {
                        if (this.actionIndex == 1) {
                            this.amountMode = true;
                        } else {
                            this.popupOpen = true;
                            this.tables.cursor = 0;
                        }
                    } else if (this.subAction == 3) {
                        switch (this.actionIndex) {
                            case 1:
                                // Use needs parts[0] of 0; anything else shows message 24.
                                if (this.tables.parts[0] == 0) {
                                    this.logic.useItem(this.selectedIndex, false);
                                    break;
                                }
                                this.game.setMessage(24, 0);
                                break;
                            case 2:
                                if (this.slotIndex == 1) {
                                    this.amountMode = true;
                                }
                                break;
                            case 3:
                                this.popupOpen = true;
                                this.tables.cursor = 0;
                                break;
                            default:
                                break;
                        }
                    } else if (this.subAction == 4) {
                        switch (this.actionIndex) {
                            case 1:
                                // If a buff slot already holds this item with 99 or more turns,
                                // the picker is refused with message 19 and the loop stops.
                                // Otherwise startQuickSlot opens the picker on the first free
                                // slot.
                                for (int i = 0; i < 2; i++) {
                                    if (this.game.itemIds[this.selectedIndex] == this.logic.buffs[i]) {
                                        if (this.logic.buffTurns[i] >= 99) {
                                            this.targeting = false;
                                            this.selectingSlot = false;
                                            this.subIndex = -1;
                                            this.game.setMessage(19, 0);
                                            break;
                                        }
                                        startQuickSlot();
                                    } else {
                                        startQuickSlot();
                                    }
                                }
                                break;
                            case 2:
                                if (this.tables.parts[0] == 0) {
                                    this.logic.useItem(this.selectedIndex, false);
                                    break;
                                }
                                this.game.setMessage(24, 0);
                                break;
                            case 3:
                                if (this.slotIndex == 1) {
                                    this.amountMode = true;
                                }
                                break;
                            case 4:
                                this.popupOpen = true;
                                this.tables.cursor = 0;
                                break;
                            default:
                                break;
                        }
                    }
                } else if (this.slotIndex == 2) {
                    // On the second bag, row 1 discards and row 2 views.
                    if (this.actionIndex == 1) {
                        this.amountMode = true;
                    } else {
                        this.popupOpen = true;
                        this.tables.cursor = 0;
                    }
                }
                // Every confirm closes the action menu, even when it opened another panel.
                this.targeting = false;
                break;
            case -6:
                this.targeting = false;
                this.actionIndex = 1;
                break;
            case -2:
            case 56:
                this.actionIndex++;
                // actionIndex wraps between 1 and subAction, which is the row count.
                if (this.actionIndex > this.subAction) {
                    this.actionIndex = 1;
                }
                break;
            case -1:
            case 50:
                this.actionIndex--;
                if (this.actionIndex < 1) {
                    this.actionIndex = this.subAction;
                }
                break;
            default:
                break;
        }
    }

    /**
     * True when each of the first count bag cells holds an item; a count of 0 gives true.
     */
    private boolean allSlotsFilled(int count) {
        for (int i = 0; i < count; i++) {
            if (this.game.itemIds[i] < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Consumes one of each chosen material and rolls the new item's level into selectedSlots[2].
     * The roll is randomRange(1, 8) * 100, plus randomRange(9 - level, (9 - level) * 2) where
     * level is codes % 100000 / 1000 of the second material, plus 5 when the first material is
     * item 181. With level 3, a hundreds roll of 4 and a second roll of 8, the result is 408, or
     * 413 with item 181.
     */
    private int craftItem() {
        int bonus = 0;
        // A full bag returns 0 before anything is consumed, so keyPressed charges nothing.
        if (allSlotsFilled(this.game.bagSize)) {
            return 0;
        }
        if (this.game.itemIds[this.selectedSlots[0]] == 181) {
            bonus = 5;
        }
        int level = this.tables.codes[this.game.itemIds[this.selectedSlots[1]]] % 100000 / 1000;
        int randomPart = this.game.randomRange(9 - level, (9 - level) * 2);
        int basePart = this.game.randomRange(1, 8) * 100;
        this.selectedSlots[2] = basePart + randomPart + bonus;
        this.game.itemQuantities[this.selectedSlots[0]]--;
        this.game.itemQuantities[this.selectedSlots[1]]--;
        // A material used up clears its id, quantity and level.
        if (this.game.itemQuantities[this.selectedSlots[0]] <= 0) {
            this.game.itemIds[this.selectedSlots[0]] = -1;
            this.game.itemQuantities[this.selectedSlots[0]] = 0;
            this.game.itemLevels[this.selectedSlots[0]] = 0;
        }
        if (this.game.itemQuantities[this.selectedSlots[1]] <= 0) {
            this.game.itemIds[this.selectedSlots[1]] = -1;
            this.game.itemQuantities[this.selectedSlots[1]] = 0;
            this.game.itemLevels[this.selectedSlots[1]] = 0;
        }
        // Both selections are cleared after every craft, so the next craft must choose them again.
        this.selectedSlots[0] = -1;
        this.selectedSlots[1] = -1;
        // Starts the delayed save that drawScreen steps through.
        this.refreshStep = 1;
        return 1;
    }

    /**
     * Raises the quantity of the second material cell, which drawCraftSelect shows beside that
     * slot, and consumes one of the first material. Below 3 a raise always succeeds. From 3 the
     * chance is 1000 / ((q + 1) * (q + 1)) against randomRange(0, 100): q 3 gives 62, q 5 gives 27
     * and q 9 gives 10. From 23 the chance is 1, and at 99 it is -1.
     */
    private int doUpgrade(boolean keepOnFail) {
        int bonusAmt = 0;
        int threshold = 3;
        // Item 180 as the first material keeps the second item after a failed roll. Otherwise a
        // failure clears that cell and its selection.
        if (this.game.itemIds[this.selectedSlots[0]] == 180) {
            keepOnFail = true;
        }
        int success;
        if (this.game.itemQuantities[this.selectedSlots[1]] < threshold) {
            // bonusAmt stays 0, so each success adds exactly 1.
            this.game.itemQuantities[this.selectedSlots[1]] += 1 + bonusAmt;
            success = 1;
        } else {
            int chance;
            if (this.game.itemQuantities[this.selectedSlots[1]] >= 23) {
                chance = 1;
            } else {
                chance = 1000 / ((this.game.itemQuantities[this.selectedSlots[1]] + 1) * (this.game.itemQuantities[this.selectedSlots[1]] + 1));
            }
            if (this.game.itemQuantities[this.selectedSlots[1]] < 99 && this.game.itemQuantities[this.selectedSlots[1]] >= 27) {
                chance = 1;
            } else if (this.game.itemQuantities[this.selectedSlots[1]] >= 99) {
                chance = -1;
            }
            if (this.game.randomRange(0, 100) < chance) {
                this.game.itemQuantities[this.selectedSlots[1]] += 1 + bonusAmt;
                success = 1;
            } else if (!keepOnFail) {
                this.game.itemIds[this.selectedSlots[1]] = -1;
                this.game.itemQuantities[this.selectedSlots[1]] = 0;
                this.game.itemLevels[this.selectedSlots[1]] = 0;
                this.selectedSlots[1] = -1;
                success = 0;
            } else {
                success = 0;
            }
        }
        // One unit of the first material is used on every call, success or failure.
        this.game.itemQuantities[this.selectedSlots[0]]--;
        if (this.game.itemQuantities[this.selectedSlots[0]] <= 0) {
            this.game.itemIds[this.selectedSlots[0]] = -1;
            this.game.itemQuantities[this.selectedSlots[0]] = 0;
            this.game.itemLevels[this.selectedSlots[0]] = 0;
        }
        // Both selections drop only when the first material runs out. After a kept failure the
        // player can retry without choosing again.
        if (this.game.itemQuantities[this.selectedSlots[0]] <= 0) {
            this.selectedSlots[0] = -1;
            this.selectedSlots[1] = -1;
        }
        this.refreshStep = 1;
        return success;
    }

    /**
     * Skill-group list on the skills tab. Up and down cycle slotIndex 1 to 3. Confirm enters the
     * group at index 0 with its text loaded. -6 returns to the tab bar.
     */
    private void handleFilterKey(int key) {
        switch (key) {
            case -7:
            case -5:
            case 53:
                this.selectedIndex = 0;
                if (this.slotIndex == 1) {
                    this.game.loadData(12, this.selectedIndex, 0, 0);
                } else if (this.slotIndex == 2) {
                    // Skill texts give each character 11 entries, inner skills first and styles
                    // from offset 6. Style 2 of charIndex 1 is 2 + 6 + 11 = 19.
                    this.game.loadData(24, this.selectedIndex + 6 + 11 * this.game.charIndex, 0, 0);
                } else if (this.slotIndex == 3) {
                    this.game.loadData(24, this.selectedIndex + 11 * this.game.charIndex, 0, 0);
                }
                break;
            case -6:
                this.slotIndex = 0;
                this.selectedIndex = -1;
                break;
            case -2:
            case 56:
                this.slotIndex++;
                if (this.slotIndex > 3) {
                    this.slotIndex = 1;
                }
                break;
            case -1:
            case 50:
                this.slotIndex--;
                if (this.slotIndex < 1) {
                    this.slotIndex = 3;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Combat skill grid. Indices 0 to 5 form the left 3 by 2 block and 6 to 11 the right block,
     * matching drawCombatSkills.
     */
    private void handleEquipSlotKey(int key) {
        if (this.game.choice > -1) {
            if (this.game.choice > 0) {
                if (key != -5 && key != 53 && key != -7) {
                    if (key != -3 && key != 52) {
                        if (key != -4 && key != 54) {
                            if (key == -6) {
                                this.game.choice = -1;
                            }
                        } else {
                            this.game.toggleYesNo();
                        }
                    } else {
                        this.game.swapYesNo();
                    }
                } else {
                    // A yes equips the highlighted skill the same way row 1 of handleTradeKey
                    // does. Any answer closes the prompt.
                    if (this.game.choice == 1) {
                        if (this.selectedIndex < 6) {
                            if (!this.logic.hasSlot(this.selectedIndex, 3, true)) {
                                this.logic.equipment[3] = this.selectedIndex;
                            }
                        } else if (!this.logic.hasSlot(this.selectedIndex - 6, 4, true)) {
                            this.logic.equipment[4] = this.selectedIndex - 6;
                        }
                    }
                    this.game.choice = -1;
                }
            }
        } else {
            switch (key) {
                case -7:
                case -5:
                case 53:
                    this.game.loadData(12, this.selectedIndex, 0, 0);
                    // The text loads on every confirm; the action menu opens only for a learned
                    // skill.
                    if (this.logic.masteryLevels[16 + this.selectedIndex] > 0) {
                        this.actionIndex = 1;
                        this.targeting = true;
                    }
                    break;
                case -6:
                    this.selectedIndex = -1;
                    break;
                case -4:
                case 54:
                    // Right steps across both blocks row by row: 0, 1, 2, 6, 7, 8, 3, 4, 5, 9, 10,
                    // 11, then back to 0. Left walks the same order backwards.
                    if (this.selectedIndex == 2) {
                        this.selectedIndex = 6;
                    } else if (this.selectedIndex == 5) {
                        this.selectedIndex = 9;
                    } else if (this.selectedIndex == 8) {
                        this.selectedIndex = 3;
                    } else {
                        this.selectedIndex++;
                    }
                    if (this.selectedIndex > 11) {
                        this.selectedIndex = 0;
                    }
                    this.game.loadData(12, this.selectedIndex, 0, 0);
                    break;
                case -3:
                case 52:
                    if (this.selectedIndex == 9) {
                        this.selectedIndex = 5;
                    } else if (this.selectedIndex == 3) {
                        this.selectedIndex = 8;
                    } else if (this.selectedIndex == 6) {
                        this.selectedIndex = 2;
                    } else {
                        this.selectedIndex--;
                    }
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 11;
                    }
                    this.game.loadData(12, this.selectedIndex, 0, 0);
                    break;
                case -2:
                case 56:
                    // Down and up add or subtract 3 within a block, so a block's two rows swap: 1
                    // goes to 4 and 7 goes to 10.
                    if (this.selectedIndex < 6) {
                        this.selectedIndex += 3;
                        if (this.selectedIndex > 5) {
                            this.selectedIndex -= 6;
                        }
                    } else {
                        this.selectedIndex += 3;
                        if (this.selectedIndex > 11) {
                            this.selectedIndex -= 6;
                        }
                    }
                    this.game.loadData(12, this.selectedIndex, 0, 0);
                    break;
                case -1:
                case 50:
                    if (this.selectedIndex < 6) {
                        this.selectedIndex -= 3;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex += 6;
                        }
                    } else {
                        this.selectedIndex -= 3;
                        if (this.selectedIndex < 6) {
                            this.selectedIndex += 6;
                        }
                    }
                    this.game.loadData(12, this.selectedIndex, 0, 0);
                    break;
                case 35:
                    if (this.slotIndex == 1) {
                        this.game.scrollDown(2);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Styles (slotIndex 2, indices 0 to 4) and inner skills (slotIndex 3, indices 0 to 5). Confirm
     * always loads the entry's text but opens the action menu only for a learned entry.
     */
    private void handleSlotAction(int key) {
        switch (key) {
            case -7:
            case -5:
            case 53:
                if (this.slotIndex == 2) {
                    if (this.logic.masteryLevels[this.selectedIndex * 2 + 6] > 0) {
                        this.actionIndex = 1;
                        this.targeting = true;
                    }
                    this.game.loadData(24, this.selectedIndex + 6 + 11 * this.game.charIndex, 0, 0);
                } else if (this.slotIndex == 3) {
                    if (this.logic.masteryLevels[this.selectedIndex] > 0) {
                        this.actionIndex = 1;
                        this.targeting = true;
                    }
                    this.game.loadData(24, this.selectedIndex + 11 * this.game.charIndex, 0, 0);
                }
                break;
            case -6:
                this.selectedIndex = -1;
                break;
            case -4:
            case 54:
                // Styles sit as one top entry above two rows of two. Left and right swap 1 with 2
                // and 3 with 4, and leave 0 alone.
                if (this.slotIndex == 2) {
                    if (this.selectedIndex == 1) {
                        this.selectedIndex = 2;
                    } else if (this.selectedIndex == 3) {
                        this.selectedIndex = 4;
                    } else if (this.selectedIndex == 2) {
                        this.selectedIndex = 1;
                    } else if (this.selectedIndex == 4) {
                        this.selectedIndex = 3;
                    }
                    this.game.loadData(24, this.selectedIndex + 6 + 11 * this.game.charIndex, 0, 0);
                } else if (this.slotIndex == 3) {
                    // Inner skills step one cell and wrap from 5 to 0.
                    this.selectedIndex++;
                    if (this.selectedIndex > 5) {
                        this.selectedIndex = 0;
                    }
                    this.game.loadData(24, this.selectedIndex + 11 * this.game.charIndex, 0, 0);
                }
                break;
            case -3:
            case 52:
                if (this.slotIndex == 2) {
                    if (this.selectedIndex == 1) {
                        this.selectedIndex = 2;
                    } else if (this.selectedIndex == 3) {
                        this.selectedIndex = 4;
                    } else if (this.selectedIndex == 2) {
                        this.selectedIndex = 1;
                    } else if (this.selectedIndex == 4) {
                        this.selectedIndex = 3;
                    }
                    this.game.loadData(24, this.selectedIndex + 6 + 11 * this.game.charIndex, 0, 0);
                } else if (this.slotIndex == 3) {
                    this.selectedIndex--;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 5;
                    }
                    this.game.loadData(24, this.selectedIndex + 11 * this.game.charIndex, 0, 0);
                }
                break;
            case -2:
            case 56:
                // Down goes 0 to 1, 1 to 3, 2 to 4, 3 to 4, and 4 back to 0.
                if (this.slotIndex == 2) {
                    if (this.selectedIndex == 1) {
                        this.selectedIndex = 3;
                    } else if (this.selectedIndex == 2) {
                        this.selectedIndex = 4;
                    } else {
                        this.selectedIndex++;
                    }
                    if (this.selectedIndex > 4) {
                        this.selectedIndex = 0;
                    }
                    this.game.loadData(24, this.selectedIndex + 6 + 11 * this.game.charIndex, 0, 0);
                } else if (this.slotIndex == 3) {
                    // Inner skills move a row by adding 3 and wrapping by 6.
                    this.selectedIndex += 3;
                    if (this.selectedIndex > 5) {
                        this.selectedIndex -= 6;
                    }
                    this.game.loadData(24, this.selectedIndex + 11 * this.game.charIndex, 0, 0);
                }
                break;
            case -1:
            case 50:
                // Up goes 3 to 1, 4 to 2, 2 to 1, 1 to 0, and 0 to 4.
                if (this.slotIndex == 2) {
                    if (this.selectedIndex == 3) {
                        this.selectedIndex = 1;
                    } else if (this.selectedIndex == 4) {
                        this.selectedIndex = 2;
                    } else {
                        this.selectedIndex--;
                    }
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 4;
                    }
                    this.game.loadData(24, this.selectedIndex + 6 + 11 * this.game.charIndex, 0, 0);
                } else if (this.slotIndex == 3) {
                    this.selectedIndex -= 3;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex += 6;
                    }
                    this.game.loadData(24, this.selectedIndex + 11 * this.game.charIndex, 0, 0);
                }
                break;
            case 35:
                if (this.slotIndex == 3) {
                    this.game.scrollDown(2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Quest tab. slotIndex 1 is the main quest, and rows 2 to 6 are effect slots slotIndex - 2.
     * pageIndex follows slotIndex, so rows 4 to 6 are on page 1.
     */
    private void handleItemKey(int key) {
        if (this.detailOpen) {
            handleConfirmKey(key);
        } else if (this.game.choice > -1) {
            if (this.game.choice == 0) {
                if (key == -5 || key == 53 || key == -6 || key == -7) {
                    this.game.choice = -1;
                }
            } else if (key != -5 && key != 53 && key != -7) {
                if (key != -3 && key != 52) {
                    if (key != -4 && key != 54) {
                        if (key == -6) {
                            this.game.choice = -1;
                        }
                    } else {
                        this.game.toggleYesNo();
                    }
                } else {
                    this.game.swapYesNo();
                }
            } else {
                // A yes to prompt 25 calls logic.resetQuest for effect slot slotIndex - 2, then
                // reloads the rows.
                if (this.game.choice == 1) {
                    this.logic.resetQuest(this.logic.effectType[this.slotIndex - 1 - 1], this.logic.effectValue[this.slotIndex - 1 - 1]);
                    loadQuestLines();
                }
                this.game.choice = -1;
            }
        } else {
            switch (key) {
                case -7:
                case -5:
                case 35:
                case 53:
                    // Confirm or 35 on a row with text opens the detail view. Before that it
                    // writes a count line into tables.names[0] when the row has a count to show.
                    if (this.taskLines[this.slotIndex - 1] == null) {
                        break;
                    }
                    if (this.slotIndex == 1) {
                        if (this.game.newGamePlus == 0) {
                            this.game.loadData(14, this.logic.lastIndex, 0, 0);
                        }
                        this.game.loadData(13, this.logic.lastIndex, 0, 0);
                        // For the main quest, codes[0] of 1 shows the bag count of
                        // logic.itemIds[6], capped at getQuantityLimit. codes[0] of 2 shows
                        // mainQuestProgress when it is positive.
                        if (this.logic.codes[0] == 1) {
                            int limit = getQuantityLimit(this.slotIndex);
                            if (this.game.getItemQuantity(this.logic.itemIds[6], false) > limit) {
                                this.tables.names[0] = new StringBuffer().append("数量：").append(limit).toString();
                            } else {
                                this.tables.names[0] = new StringBuffer().append("数量：").append(this.game.getItemQuantity(this.logic.itemIds[6], false)).toString();
                            }
                        } else if (this.logic.codes[0] == 2 && this.logic.mainQuestProgress > 0) {
                            this.tables.names[0] = new StringBuffer().append("数量：").append(this.logic.mainQuestProgress).toString();
                        }
                    } else {
                        this.game.loadData(13, this.logic.effectType[this.slotIndex - 2], this.logic.effectValue[this.slotIndex - 2] + this.game.charIndex, 0);
                        // For the other rows, a positive counts entry wins. Otherwise effectValue
                        // 1 with itemParams[type][0] == 1 shows the capped bag count of
                        // questData[type][6]; the second argument to getItemQuantity is true only
                        // for effect type 15.
                        if (this.logic.counts[this.slotIndex - 2] > 0) {
                            this.tables.names[0] = new StringBuffer().append("数量：").append(this.logic.counts[this.slotIndex - 2]).toString();
                        } else if (this.logic.effectValue[this.slotIndex - 2] == 1 && this.logic.itemParams[this.logic.effectType[this.slotIndex - 2]][0] == 1) {
                            int limit = getQuantityLimit(this.slotIndex);
                            if (this.game.getItemQuantity(this.logic.questData[this.logic.effectType[this.slotIndex - 2]][6], this.logic.effectType[this.slotIndex - 2] == 15) > limit) {
                                this.tables.names[0] = new StringBuffer().append("数量：").append(limit).toString();
                            } else {
                                this.tables.names[0] = new StringBuffer().append("数量：").append(this.game.getItemQuantity(this.logic.questData[this.logic.effectType[this.slotIndex - 2]][6], this.logic.effectType[this.slotIndex - 2] == 15)).toString();
                            }
                        }
                    }
                    this.detailOpen = true;
                    break;
                case -6:
                    // -6 returns to the tab bar and resets the page and detail flag.
                    this.slotIndex = 0;
                    this.selectedIndex = -1;
                    this.pageIndex = 0;
                    this.detailOpen = false;
                    break;
                case -2:
                case 56:
                    // Rows wrap from 6 to 1; rows above 3 are on page 1.
                    this.slotIndex++;
                    if (this.slotIndex > 6) {
                        this.slotIndex = 1;
                    }
                    if (this.slotIndex > 3) {
                        this.pageIndex = 1;
                        break;
                    }
                    this.pageIndex = 0;
                    break;
                case -1:
                case 50:
                    this.slotIndex--;
                    if (this.slotIndex < 1) {
                        this.slotIndex = 6;
                    }
                    if (this.slotIndex > 3) {
                        this.pageIndex = 1;
                        break;
                    }
                    this.pageIndex = 0;
                    break;
                case 42:
                    // Key 42 (star) shows message 26 on the main quest row. On an effect row that
                    // is loaded (slotIndex - 1 <= logic.cursor) it raises prompt 25.
                    if (this.slotIndex == 1) {
                        this.game.setMessage(26, 0);
                        break;
                    }
                    if (this.slotIndex - 1 <= this.logic.cursor) {
                        this.game.setMessage(25, 2);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Cap for the count shown in the quest detail. An effect row uses itemParams[effectType[slot -
     * 2]][1]; the main quest row, or a slot of -1, uses logic.codes[1].
     */
    public int getQuantityLimit(int slot) {
        byte limit;
        if (this.slotIndex != 1 && slot != -1) {
            limit = this.logic.itemParams[this.logic.effectType[slot - 2]][1];
        } else {
            limit = this.logic.codes[1];
        }
        return limit;
    }

    /**
     * Loads text for each active effect slot i into line i + 1. The charIndex offset is added to
     * effectValue for every effect type except 0. Lines past logic.cursor are set to null so
     * drawQuests shows placeholders.
     */
    private void loadQuestLines() {
        for (int i = 0; i < this.logic.cursor; i++) {
            if (this.logic.effectType[i] == 0) {
                this.game.loadData(14, this.logic.effectType[i], this.logic.effectValue[i], i + 1);
            } else {
                this.game.loadData(14, this.logic.effectType[i], this.logic.effectValue[i] + this.game.charIndex, i + 1);
            }
        }
        for (int q = this.logic.cursor; q < 10; q++) {
            this.logic.inventory.taskLines[q + 1] = null;
        }
    }

    /**
     * Buff slot picker on the items tab. Left and right choose slot 0 or 1; confirm, or key 42,
     * moves the selected bag stack into that slot.
     */
    private void handlePickKey(int key) {
        switch (key) {
            case -7:
            case -5:
            case 42:
            case 53: {
                if (this.tabIndex == 3) {
                    int canPick = 1;
                    // When the other slot already holds this item, message 19 refuses the move.
                    if (this.logic.buffs[this.subIndex] > -1) {
                        for (int i = 0; i < 2; i++) {
                            if (i != this.subIndex && this.game.itemIds[this.selectedIndex] == this.logic.buffs[i]) {
                                canPick = 0;
                            }
                        }
                        if (canPick != 0) {
                            // The same item merges turns up to 99. For example, 90 turns plus a
                            // stack of 20 moves 9, leaving 99 turns and 11 in the bag. A stack
                            // that fits moves whole and empties its cell, and a slot already at 99
                            // is left alone.
                            if (this.game.itemIds[this.selectedIndex] == this.logic.buffs[this.subIndex]) {
                                if (this.logic.buffTurns[this.subIndex] != 99) {
                                    if (this.game.itemQuantities[this.selectedIndex] + this.logic.buffTurns[this.subIndex] > 99) {
                                        int move = 99 - this.logic.buffTurns[this.subIndex];
                                        this.logic.buffTurns[this.subIndex] += move;
                                        this.game.itemQuantities[this.selectedIndex] -= move;
                                        // Blanks the 12 by 12 buff icon for this slot near the
                                        // lower right of the game area; the icons sit 13 pixels
                                        // apart.
                                        this.game.fillRectAt(this.game.areaWidth - 17, this.game.areaHeight - 47 + this.subIndex * 13 + 6, 12, 12, 0);
                                    } else {
                                        this.logic.buffTurns[this.subIndex] += this.game.itemQuantities[this.selectedIndex];
                                        this.game.itemLevels[this.selectedIndex] = 0;
                                        this.game.itemQuantities[this.selectedIndex] = 0;
                                        this.game.itemIds[this.selectedIndex] = -1;
                                        this.game.fillRectAt(this.game.areaWidth - 17, this.game.areaHeight - 47 + this.subIndex * 13 + 6, 12, 12, 0);
                                    }
                                }
                            } else {
                                // A different item swaps places with the slot's item, and its
                                // turns swap with the stack size.
                                int swapId = this.logic.buffs[this.subIndex];
                                this.logic.buffs[this.subIndex] = this.game.itemIds[this.selectedIndex];
                                this.game.itemIds[this.selectedIndex] = swapId;
                                int swapCount = this.logic.buffTurns[this.subIndex];
                                this.logic.buffTurns[this.subIndex] = this.game.itemQuantities[this.selectedIndex];
                                this.game.itemQuantities[this.selectedIndex] = swapCount;
                                this.game.itemLevels[this.selectedIndex] = 0;
                                this.game.fillRectAt(this.game.areaWidth - 17, this.game.areaHeight - 47 + this.subIndex * 13 + 6, 12, 12, 0);
                            }
                        } else {
                            this.selectingSlot = false;
                            this.subIndex = 0;
                            this.game.setMessage(19, 0);
                        }
                    } else {
                        // An empty slot takes the whole stack, and the cell is emptied.
                        this.logic.buffs[this.subIndex] = this.game.itemIds[this.selectedIndex];
                        this.logic.buffTurns[this.subIndex] = this.game.itemQuantities[this.selectedIndex];
                        this.game.itemIds[this.selectedIndex] = -1;
                        this.game.itemQuantities[this.selectedIndex] = 0;
                        this.game.itemLevels[this.selectedIndex] = 0;
                    }
                    // Compacts, then loads the text of whatever now sits at selectedIndex.
                    this.game.compactSlots(1);
                    this.game.loadData(11, this.game.itemIds[this.selectedIndex], this.game.itemQuantities[this.selectedIndex], this.game.itemLevels[this.selectedIndex]);
                } else if (this.tabIndex == 4 && !this.logic.hasSlot(this.selectedIndex, 0, true)) {
                    // The skills-tab form assigns inner skill selectedIndex to equipment slot
                    // subIndex unless logic.hasSlot reports a conflict.
                    this.logic.equipment[this.subIndex] = this.selectedIndex;
                }
                this.selectingSlot = false;
                this.subIndex = 0;
                this.logic.loadAnimations();
                break;
            }
            case -6:
                this.selectingSlot = false;
                this.subIndex = 0;
                break;
            case -4:
            case 54:
                this.subIndex++;
                if (this.tabIndex == 3) {
                    if (this.subIndex > 1) {
                        this.subIndex = 0;
                    }
                    break;
                }
                if (this.subIndex > 2) {
                    this.subIndex = 0;
                }
                break;
            case -3:
            case 52:
                this.subIndex--;
                if (this.tabIndex == 3) {
                    if (this.subIndex < 0) {
                        this.subIndex = 1;
                    }
                    break;
                }
                if (this.subIndex < 0) {
                    this.subIndex = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * System tab: rows 1 to 5 follow mainMenuLabels. A yes to prompt 1 on row 5 leaves the menu,
     * resets game.arrangement and moves the game to state 5; any other answer just closes the
     * prompt.
     */
    private void handleMenuKey(int key) {
        if (this.game.choice > -1) {
            if (key != -5 && key != 53 && key != -7) {
                if (key != -3 && key != 52) {
                    if (key != -4 && key != 54) {
                        if (key == -6) {
                            this.game.choice = -1;
                        }
                    } else if (this.game.choice > 0) {
                        this.game.toggleYesNo();
                    }
                } else if (this.game.choice > 0) {
                    this.game.swapYesNo();
                }
            } else {
                if (this.game.choice == 1) {
                    switch (this.slotIndex) {
                        case 5:
                            this.game.menuOpen = false;
                            this.game.arrangement = 0;
                            this.game.changeState(5);
                            break;
                        default:
                            break;
                    }
                }
                this.game.choice = -1;
            }
        } else if (this.selectedIndex > -1) {
            // Once a row is entered, help (row 3) and settings (row 4) take keys directly. Save
            // advances by itself in drawScreen.
            if (this.slotIndex != 1) {
                if (this.slotIndex == 3) {
                    this.game.handleHelpKey(key);
                } else if (this.slotIndex == 4) {
                    this.game.handleSettingsKey(key);
                }
            }
        } else {
            switch (key) {
                case -7:
                case -5:
                case 53:
                    switch (this.slotIndex) {
                        case 1:
                            // Row 1 closes the menu with the same steps as -6 on the tab bar, and
                            // also waits for tickCount 4.
                            if (this.game.tickCount < 4) {
                                break;
                            }
                            this.logic.loadAnimations();
                            this.game.compactSlots(0);
                            this.logic.recalcStats();
                            this.game.menuOpen = false;
                            this.logic.loadGraphics(true);
                            this.game.sound.loadSceneSounds(this.game.charIndex, this.logic.equipment);
                            this.logic.setState((byte) 1);
                            break;
                        case 2:
                            // Saving is refused (message 37) while logic.flags[0] is 1 or the
                            // player is busy.
                            if (this.logic.flags[0] != 1 && !this.logic.isBlocked()) {
                                this.selectedIndex++;
                                break;
                            }
                            this.game.setMessage(37, 0);
                            break;
                        case 3:
                            // Help opens page selectedIndex (1 after the increment) through data
                            // 22, with the row and cursor reset.
                            this.selectedIndex++;
                            this.game.loadData(22, this.selectedIndex, 0, 0);
                            this.game.selectedRow = 0;
                            this.game.cursor = 1;
                            break;
                        case 4:
                            this.selectedIndex++;
                            this.game.selectedRow = 0;
                            this.game.cursor = 1;
                            break;
                        case 5:
                            // Row 5 raises prompt 1, which the choice branch above answers.
                            this.game.setMessage(1, 2);
                            break;
                        default:
                            break;
                    }
                    break;
                case -6:
                    this.slotIndex = 0;
                    this.selectedIndex = -1;
                    break;
                case -2:
                case 56:
                    this.slotIndex++;
                    if (this.slotIndex > 5) {
                        this.slotIndex = 1;
                    }
                    break;
                case -1:
                case 50:
                    this.slotIndex--;
                    if (this.slotIndex < 1) {
                        this.slotIndex = 5;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps equipment slot to the item type digit that buildSlotList matches: 1 to 1, 2 to 2, 3 to
     * 8, 4 to 6, 5 to 5, and anything else to 0.
     */
    private int mapTabToType(int tab) {
        int type = 0;
        switch (tab) {
            case 1:
                type = 1;
                break;
            case 2:
                type = 2;
                break;
            case 3:
                type = 8;
                break;
            case 4:
                type = 6;
                break;
            case 5:
                type = 5;
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Lists the bag cells whose item id is above 0 and whose code hundreds digit (codes % 1000 /
     * 100) equals the slot's type; code 12345 has digit 3. menuSize is then raised past count to a
     * multiple of 16, so 5 becomes 16 and 16 becomes 32, and the extra indexMap entries stay -1.
     */
    private void buildSlotList() {
        int typeFilter = mapTabToType(this.slotIndex);
        for (int i = 0; i < this.game.bagSize; i++) {
            this.game.indexMap[i] = -1;
        }
        int count = 0;
        for (int i = 0; i < this.game.bagSize; i++) {
            if (this.game.itemIds[i] > 0 && this.tables.codes[this.game.itemIds[i]] % 1000 / 100 == typeFilter) {
                this.game.indexMap[count] = i;
                count++;
            }
        }
        this.game.menuSize = count;
        this.game.menuSize += 16 - this.game.menuSize % 16;
    }

    /**
     * Shop grid of 2 rows by 8, showing the 16-cell page that holds selectedIndex. Cells at or
     * past total are drawn greyed. Counts are drawn when tables.parts[0] is not 1, for the bag
     * list or outside shop mode.
     */
    private void drawItemList(int x, int y, int[] slots, int total) {
        drawWindow(this.originX + 8 - 15, this.originY + 57 - 3 - 25, 190, 137, 16617984, 8344101, 14796971, true);
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 8; col++) {
                this.game.drawRectAt(16 + x + col * 16, y + 62 + row * 16 - 3 - 20, 14, 14, 15720877);
                if (col + row * 8 + this.selectedIndex / 16 * 16 >= total) {
                    this.game.fillRectAt(17 + x + col * 16, y + 63 + row * 16 - 3 - 20, 12, 12, 6052693);
                } else {
                    this.game.fillRectAt(17 + x + col * 16, y + 63 + row * 16 - 3 - 20, 12, 12, 0);
                    if (slots[col + row * 8 + this.selectedIndex / 16 * 16] > -1) {
                        this.game.drawTileIcon(17 + x + col * 16, y + 63 + row * 16 - 3 - 20, slots[col + row * 8 + this.selectedIndex / 16 * 16]);
                        if (this.shopMode && this.subTab == 1 && this.tables.parts[0] != 1 || !this.shopMode && this.tables.parts[0] != 1) {
                            this.game.drawDigits(this.game.images[1], 17 + x + col * 16, 63 + row * 16 + y - 3 - 20, 5, 7, this.game.itemQuantities[col + row * 8 + this.selectedIndex / 16 * 16], 1, -1);
                        }
                    }
                }
            }
        }
        // The scroll bar shows (total + 16) / 16 pages, so 16 cells show 2.
        this.game.drawProgressBar(this.originX + 155, this.originY + 62 - 3 - 20, 5, 30, 0, 16230979, 0, 0, (total + 16) / 16, this.selectedIndex / 16);
        this.game.fillRectAt(16 + x - 18, y + 111 - 16 + 2 - 16, 180, 75, 6052693);
        // The red frame marks selectedIndex within its page: column index % 8, row index / 8 % 2.
        if (this.selectedIndex > -1) {
            this.game.drawRectAt(16 + x + this.selectedIndex % 8 * 16, y + 62 + this.selectedIndex / 8 % 2 * 16 - 3 - 20, 14, 14, 16711680);
            if (slots[this.selectedIndex] > -1) {
                // The title colour comes from game.getLevelColor. Type 3 draws its description
                // with list style 7, the rest with style 3.
                this.game.drawTextCentered(this.tables.title, 1, y + 111 - 16 + 2 + 2 - 10, this.game.getLevelColor(slots[this.selectedIndex]));
                if (this.menuType == 3) {
                    this.game.drawTextList(x + 20 - 15 - 3, y - 2 + 16 + 2, 92, 2, -1, -1, 7, true);
                } else {
                    this.game.drawTextList(x + 20 - 15, y - 2 + 16 + 2, 92, 2, -1, -1, 3, true);
                }
            }
        }
        // The player's gold is drawn in the corner of every list.
        this.game.drawImageAt(this.game.images[9], this.originX + 118 - 18, this.originY + 93 - 5 - 18);
        this.game.drawDigits(this.game.images[1], this.originX + 158 - 3, this.originY + 94 - 5 - 18, 5, 7, this.game.gold, -1, -1);
    }

    /**
     * Outer frame of the shop. The heading image depends on menuType: crafting, carriage, or the
     * general one.
     */
    public void drawShopFrame() {
        this.game.drawRectAt(this.originX - 15, this.originY - 30, 206, 220, 10747997);
        this.game.drawRectAt(this.originX + 1 - 15, this.originY + 1 - 30, 204, 218, 10747997);
        this.game.drawRectAt(this.originX + 2 - 15, this.originY + 2 - 30, 202, 216, 16771584);
        this.game.drawRectAt(this.originX + 3 - 15, this.originY + 3 - 30, 200, 214, 10747997);
        this.game.drawRectAt(this.originX + 4 - 15, this.originY + 4 - 30, 198, 212, 10747997);
        this.game.drawRectAt(this.originX + 5 - 15, this.originY + 4 - 30, 196, 212, 10747997);
        this.game.fillRectAt(this.originX + 6 - 15, this.originY + 5 - 30, 194, 210, 16775896);
        this.game.drawImageAt(this.imageSets[0][2], this.originX + 7 - 15, this.originY + 6 - 30);
        this.game.drawImageAt(this.imageSets[0][3], this.originX + 160 + 15, this.originY + 22 - 30);
        this.game.drawRectAt(this.originX + 7 - 15, this.originY + 6 - 30, 192, 25, 16230979);
        this.game.drawLineAt(this.originX + 16 - 15, this.originY + 8 - 30, this.originX + 15 + 152 + 15, this.originY + 8 - 30, 16230979);
        this.game.drawLineAt(this.originX + 7 - 15, this.originY + 28 - 30, this.originX + 7 + 152 + 15, this.originY + 28 - 30, 16230979);
        if (this.menuType == 10) {
            this.game.drawImageAt(this.imageSets[4][5], this.originX + 70 + 3, this.originY + 12 - 30);
        } else if (this.menuType == 4) {
            this.game.drawImageAt(this.imageSets[4][6], this.originX + 70 + 3, this.originY + 12 - 30);
        } else {
            this.game.drawImageAt(this.imageSets[4][0], this.originX + 70 + 3, this.originY + 12 - 30);
        }
        // The top menu shows 2 entries for type 1 and 3 for the other types.
        int tabCount = 3;
        if (this.menuType == 1) {
            tabCount = 2;
        }
        if (this.menuType != 4) {
            if (this.slotIndex < 1 && this.menuType != 3) {
                // The top-menu boxes are drawn 2 pixels to the left, and the shift is undone after
                // the loop.
                this.game.graphics.translate(-2, 0);
                if (this.menuType != 1) {
                    this.game.drawRectAt(this.originX + 45, this.originY + 37, 91, 98, 10747997);
                    this.game.drawRectAt(this.originX + 45 + 1, this.originY + 37 + 1, 89, 96, 10747997);
                    this.game.drawRectAt(this.originX + 45 + 2, this.originY + 37 + 2, 87, 94, 16771584);
                    this.game.drawRectAt(this.originX + 45 + 3, this.originY + 37 + 3, 85, 92, 10747997);
                } else {
                    this.game.drawRectAt(this.originX + 45, this.originY + 37 + 16, 91, 68, 10747997);
                    this.game.drawRectAt(this.originX + 45 + 1, this.originY + 37 + 1 + 16, 89, 66, 10747997);
                    this.game.drawRectAt(this.originX + 45 + 2, this.originY + 37 + 2 + 16, 87, 64, 16771584);
                }
                for (int tab = 0; tab < tabCount; tab++) {
                    // Type 10 draws the first two entries with a fixed fill and only the third
                    // with the highlight fill, since its subTab stays 2.
                    if (this.menuType == 10) {
                        this.game.drawRectAt(this.originX + 45 + 3, this.originY + 37 + 30 * tab + 4, 85, 30, 10747997);
                        if (tab < 2) {
                            drawWindow(this.originX + 51, this.originY + 44 + 30 * tab, 79, 24, 16230979, 8278565, 6579300, true);
                        } else {
                            drawWindow(this.originX + 51, this.originY + 44 + 30 * tab, 79, 24, 16230979, 8278565, this.subTab == tab ? 16694158 : 14796971, true);
                            this.game.drawImageAt(this.imageSets[4][4], this.originX + 51 + 15, this.originY + 44 + 30 * tab + 7);
                        }
                    } else if (this.menuType == 1) {
                        this.game.drawRectAt(this.originX + 45 + 3, this.originY + 37 + 30 * tab + 4 + 16, 85, 30, 10747997);
                        if (tab < 2) {
                            drawWindow(this.originX + 51, this.originY + 44 + 30 * tab + 16, 79, 24, 16230979, 8278565, this.subTab == tab ? 16694158 : 14796971, true);
                            this.game.drawImageAt(this.imageSets[4][1 + tab], this.originX + 51 + 25 - 1, this.originY + 44 + 30 * tab + 7 + 15);
                        }
                    } else if (this.menuType == 2) {
                        this.game.drawRectAt(this.originX + 45 + 3, this.originY + 37 + 30 * tab + 4, 85, 30, 10747997);
                        drawWindow(this.originX + 51, this.originY + 44 + 30 * tab, 79, 24, 16230979, 8278565, this.subTab == tab ? 16694158 : 14796971, true);
                        this.game.drawImageAt(this.imageSets[4][1 + tab], this.originX + 51 + 25 - 1, this.originY + 44 + 30 * tab + 6);
                    }
                }
                this.game.graphics.translate(2, 0);
            } else if (this.slotIndex > 0 || this.menuType == 3) {
                this.game.drawRectAt(this.originX + 5 - 15, this.originY + 32 - 30, 196, 26, 10747997);
                this.game.fillRectAt(this.originX + 6 - 15, this.originY + 33 - 30, 194, 24, 15065547);
                if (this.subTab == 0) {
                    if (this.menuType == 1) {
                        this.game.drawImageAt(this.imageSets[4][1], this.originX + 74 - 1, this.originY + 37 - 28);
                    } else if (this.menuType == 2) {
                        int shift = 0;
                        if (this.selectedIndex < 0) {
                            if (this.game.tickCount % 4 < 2) {
                                shift = 1;
                            }
                        }
                        this.game.drawImageAt(this.imageSets[0][15], this.originX + 53 - shift, this.originY + 40 - 28);
                        this.game.drawImageAt(this.imageSets[0][16], this.originX + 53 + 67 + shift, this.originY + 40 - 28);
                        this.game.drawTextCentered(this.categoryNames[this.tabIndex - 1], 1, this.originY + 37 - 29, 0);
                    }
                } else if (this.subTab == 1) {
                    this.game.drawImageAt(this.imageSets[4][2], this.originX + 74 - 1, this.originY + 37 - 28);
                }
            }
        } else if (this.selectedIndex < 0) {
            this.game.drawRectAt(this.originX + 45, this.originY + 37 + 16, 91, 68, 10747997);
            this.game.drawRectAt(this.originX + 45 + 1, this.originY + 37 + 1 + 16, 89, 66, 10747997);
            this.game.drawRectAt(this.originX + 45 + 2, this.originY + 37 + 2 + 16, 87, 64, 16771584);
            for (int tab = 0; tab < 2; tab++) {
                this.game.drawRectAt(this.originX + 45 + 3, this.originY + 37 + 30 * tab + 4 + 16, 85, 30, 10747997);
                drawWindow(this.originX + 51, this.originY + 44 + 30 * tab + 16, 79, 24, 16230979, 8278565, this.subTab == tab ? 16694158 : 14796971, true);
                this.game.drawImageAt(this.imageSets[4][8 + tab], this.originX + 51 + 12 + 3, this.originY + 44 + 30 * tab + 7 + 16 - 1);
            }
        } else {
            drawCarriageList();
        }
        // Type 2 lists, type 1 grids and type 3 show the longer key hint row; the rest show only
        // the two corner hints.
        if (this.menuType == 2 && this.subTab != 2 && this.slotIndex > 0 || this.menuType == 1 && this.selectedIndex > -1 || this.menuType == 3) {
            this.game.drawImageAt(this.imageSets[0][12], this.originX + 22 + 2 - 7 - 10, this.originY + 149 + 16 + 5);
            this.game.drawImageAt(this.imageSets[0][14], this.originX + 136 + 10, this.originY + 149 + 16 + 5);
            this.game.drawImageAt(this.imageSets[1][29], this.originX + 70 + 2, this.originY + 149 + 19 + 5);
            this.game.drawImageAt(this.imageSets[0][11], this.originX + 77 + 2, this.originY + 150 + 19 + 5);
            this.game.drawImageAt(this.imageSets[1][30], this.originX + 80 + 2, this.originY + 149 + 16 + 5);
        } else {
            this.game.drawImageAt(this.imageSets[0][12], this.originX + 22 + 2 - 7 - 10, this.originY + 149 + 16 + 5);
            this.game.drawImageAt(this.imageSets[0][14], this.originX + 136 + 10, this.originY + 149 + 16 + 5);
        }
    }

    public void drawCarriageList() {
        this.game.drawRectAt(this.originX + 7, this.originY + 33 - 15, 162, 145, 16230979);
        // Destinations are listed five to a page. The highlight row is selectedIndex % 5 and
        // the page starts at selectedIndex / 5 * 5.
        this.game.fillRectAt(this.originX + 14, this.originY + 41 + this.selectedIndex % 5 * 24 - 6, 147, 22, 16723992);
        this.game.drawRectAt(this.originX + 13, this.originY + 40 + this.selectedIndex % 5 * 24 - 6, 149, 24, 4915084);
        for (int i = 0; i < 5; i++) {
            drawWindow(this.originX + 15, this.originY + 42 + i * 24 - 6, 79, 20, 16617984, 8344101, 14796971, true);
            this.game.drawTextCentered(this.stationNames[i + this.selectedIndex / 5 * 5], -33, this.originY + 42 + i * 24 + 4 - 6, 0);
            this.game.drawImageAt(this.imageSets[1][18], this.originX + 108, this.originY + 46 + i * 24 - 6);
            this.game.drawDigits(this.game.images[1], this.originX + 119, this.originY + 47 + i * 24 - 6, 5, 7, this.fareTable[this.stationIndex][i + this.selectedIndex / 5 * 5 + 1] * 1000, 1, -1);
        }
        this.game.drawImageAt(this.imageSets[1][27], this.originX + 87, this.originY + 36 - 8);
        this.game.drawImageAt(this.imageSets[1][28], this.originX + 87, this.originY + 143 + 12);
    }

    /**
     * Picks the fareTable row whose column 0 equals game.mapId. stationIndex is left unchanged
     * when no row matches.
     */
    public void findStation() {
        // Only the ten rows of fareTable are searched.
        for (int i = 0; i < 10; i++) {
            if (this.fareTable[i][0] == this.game.mapId) {
                this.stationIndex = i;
                return;
            }
        }
    }

    /**
     * Fills slotMap[row] with the bag indices of material items and opens the picker at cell 0.
     * typeMax -1 means the exact id typeMin, plus id extra when extra is not -1; otherwise ids
     * typeMin to typeMax inclusive. menuSize becomes count raised past a multiple of 9: 4 gives 9,
     * 9 gives 18.
     */
    public void buildFilteredSlots(int typeMin, int typeMax, int extra, int row) {
        this.detailCursor = 0;
        int count = 0;
        for (int i = 0; i < this.game.bagSize; i++) {
            this.slotMap[row][i] = -1;
        }
        if (typeMax == -1) {
            for (int i = 0; i < this.game.bagSize; i++) {
                if (extra > -1 && this.game.itemIds[i] == extra) {
                    this.slotMap[row][count] = i;
                    count++;
                }
                if (this.game.itemIds[i] == typeMin) {
                    this.slotMap[row][count] = i;
                    count++;
                }
            }
        } else {
            for (int i = 0; i < this.game.bagSize; i++) {
                if (this.game.itemIds[i] >= typeMin && this.game.itemIds[i] <= typeMax) {
                    this.slotMap[row][count] = i;
                    count++;
                }
            }
        }
        this.game.menuSize = count;
        this.game.menuSize += 9 - this.game.menuSize % 9;
    }

    /**
     * Material picker: a 3 by 3 page starting at detailCursor / 9 * 9. For type 10's second slot
     * the title is shown with the level in tables.parts[1], after splitting that item's code.
     */
    public void drawDetailPanel() {
        int offX = 28;
        drawWindow(this.originX + 10 + offX - 15, this.originY + 30, 130, 115, 16617984, 8344101, 14931386, true);
        this.game.drawTextCentered("选择材料", 1, this.originY + 35 + 2, 7216689);
        if (this.slotMap[this.selectedIndex - 1][this.detailCursor] > -1 && this.game.itemIds[this.slotMap[this.selectedIndex - 1][this.detailCursor]] > -1) {
            if (this.menuType == 10 && this.selectedIndex == 2) {
                this.game.fillRectAt(this.originX + 13 + offX - 15, this.originY + 62 - 7 - 2 + 5, 124, 24, 9735522);
                this.game.drawTextCentered(this.tables.title, -19, this.originY + 62 + 1, this.game.getLevelColor(this.game.itemIds[this.slotMap[this.selectedIndex - 1][this.detailCursor]]));
                this.tables.splitCode(this.game.itemIds[this.slotMap[this.selectedIndex - 1][this.detailCursor]]);
                this.game.drawTextLeft(new StringBuffer().append(this.tables.parts[1]).append("等级").toString(), this.originX + 70 + offX, this.originY + 62 + 1, 7216689);
            } else {
                this.game.fillRectAt(this.originX + 38 - 9 + offX - 27, this.originY + 62 - 7 - 2 + 5, 117, 24, 9735522);
                this.game.drawTextCentered(this.tables.title, 1, this.originY + 62 + 1, this.game.getLevelColor(this.game.itemIds[this.slotMap[this.selectedIndex - 1][this.detailCursor]]));
            }
        }
        for (int i = 0; i < 9; i++) {
            drawDoubleBorder(this.originX + 38 + 16 * (i % 3) + offX, this.originY + 62 + 16 * (i / 3) + 8 + 25, 14, 14, 16777215, 11773585, 15127453);
            if (this.slotMap[this.selectedIndex - 1][i + this.detailCursor / 9 * 9] > -1) {
                this.game.drawTileIcon(this.originX + 38 + 16 * (i % 3) + 1 + offX, this.originY + 62 + 16 * (i / 3) + 1 + 8 + 25, this.game.itemIds[this.slotMap[this.selectedIndex - 1][i + this.detailCursor / 9 * 9]]);
                if (this.game.itemQuantities[this.slotMap[this.selectedIndex - 1][i + this.detailCursor / 9 * 9]] > 0) {
                    this.game.drawDigits(this.game.images[1], this.originX + 38 + 16 * (i % 3) + 1 + offX, this.originY + 62 + 16 * (i / 3) + 1 + 8 + 25, 5, 7, this.game.itemQuantities[this.slotMap[this.selectedIndex - 1][i + this.detailCursor / 9 * 9]], 1, -1);
                }
            }
        }
        // The page bar shows menuSize / 9 pages once there are more than 9 cells.
        if (this.game.menuSize > 9) {
            this.game.drawProgressBar(this.originX + 73 + 12 + offX, this.originY + 37 + 34 + 25, 4, 44, 0, 61695, 16617984, 5517582, this.game.menuSize / 9, this.detailCursor / 9);
        }
        // The green frame sits at detailCursor % 3 across and detailCursor % 9 / 3 down.
        if (this.detailCursor > -1) {
            this.game.drawRectAt(this.originX + 38 + 16 * (this.detailCursor % 3) + offX, this.originY + 62 + 16 * (this.detailCursor % 9 / 3) + 8 + 25, 14, 14, 65280);
        }
    }

    /**
     * Two material slots and the action button, with a red frame following selectedIndex 1 to 3.
     * Type 10 uses crafting labels. The upgrade uses its own labels and shows the second item's
     * quantity, which doUpgrade raises. Does nothing while Player2.isBlocked().
     */
    public void drawCraftSelect() {
        if (Player2.isBlocked()) {
            return;
        }
        drawWindow(this.originX + 8, this.originY + 57 - 15, 159, 119, 16617984, 8344101, 14796971, true);
        this.game.fillRectAt(27 + this.originX, this.originY + 67 - 10, 12, 12, 0);
        this.game.drawRectAt(26 + this.originX, this.originY + 66 - 10, 14, 14, 15720877);
        this.game.fillRectAt(27 + this.originX, this.originY + 98, 12, 12, 0);
        this.game.drawRectAt(26 + this.originX, this.originY + 97, 14, 14, 15720877);
        this.game.fillRectAt(64 + this.originX, this.originY + 65 - 10, 85, 24, 6052693);
        this.game.fillRectAt(64 + this.originX, this.originY + 96, 85, 24, 6052693);
        this.game.fillRectAt(68 + this.originX, this.originY + 123 + 4, 48, 24, 6052693);
        this.game.drawImageAt(this.imageSets[4][7], this.originX + 104, this.originY + 83 - 1);
        if (this.selectedIndex > 0) {
            if (this.selectedIndex == 1) {
                this.game.drawRectAt(26 + this.originX, this.originY + 66 - 10, 14, 14, 16711680);
            } else if (this.selectedIndex == 2) {
                this.game.drawRectAt(26 + this.originX, this.originY + 97, 14, 14, 16711680);
            } else if (this.selectedIndex == 3) {
                this.game.drawRectAt(68 + this.originX, this.originY + 123 + 3, 48, 26, 16711680);
            }
        }
        if (this.selectedSlots[0] > -1) {
            this.game.drawTileIcon(this.originX + 27, this.originY + 67 - 10, this.game.itemIds[this.selectedSlots[0]]);
        }
        if (this.selectedSlots[1] > -1) {
            this.game.drawTileIcon(this.originX + 27, this.originY + 98, this.game.itemIds[this.selectedSlots[1]]);
        }
        if (this.menuType == 10) {
            this.game.drawImageAt(this.imageSets[4][4], this.originX + 62 - 1, this.originY + 38 - 29);
            this.game.drawTextCentered("纸", 21, this.originY + 64 + 4 - 8, 16777215);
            this.game.drawTextCentered("颜料", 21, this.originY + 93 + 5 + 3, 16777215);
            this.game.drawTextCentered("制造", 4, this.originY + 127 + 5, 16777215);
        } else {
            this.game.drawImageAt(this.imageSets[4][3], this.originX + 74 - 1, this.originY + 38 - 29);
            this.game.drawTextCentered("制炼石", 21, this.originY + 64 + 4 - 8, 16777215);
            this.game.drawTextCentered("物品", 21, this.originY + 93 + 5 + 3, 16777215);
            this.game.drawTextCentered("制炼", 4, this.originY + 127 + 5, 16777215);
            if (this.selectedSlots[1] > -1) {
                this.game.drawDigits(this.game.images[1], this.originX + 27, this.originY + 98, 5, 7, this.game.itemQuantities[this.selectedSlots[1]], 1, -1);
            }
        }
        // The picker overlays the slots while it is open.
        if (this.detailCursor > -1) {
            drawDetailPanel();
        }
    }

    /**
     * Frame of the inventory screen; skillMode narrows the title strip by 4 pixels. Without
     * skillMode the six tab icons are drawn with the active one raised, and the key hints depend
     * on the tab and the open mode.
     */
    public void drawPanelFrame(boolean skillMode) {
        int offset = 0;
        if (skillMode) {
            offset = 2;
        }
        this.game.drawLineAt(this.originX + 6 - 15, this.originY + 3 - 30, this.originX + 6 + 176 - 13 + 15, this.originY + 3 - 30, 10747997);
        this.game.drawLineAt(this.originX + 6 - 15, this.originY + 4 - 30, this.originX + 6 + 176 - 13 + 15, this.originY + 4 - 30, 10747997);
        this.game.fillRectAt(this.originX + 6 - 15, this.originY + 5 - 30, 194, 211, 16775896);
        this.game.drawLineAt(this.originX + 6 - 15, this.originY + 4 + 160 - 9 + 30, this.originX + 6 + 176 - 13 + 15, this.originY + 4 + 160 - 9 + 30, 10747997);
        this.game.drawLineAt(this.originX + 6 - 15, this.originY + 5 + 160 - 9 + 30, this.originX + 6 + 176 - 13 + 15, this.originY + 5 + 160 - 9 + 30, 10747997);
        // Side border images repeat every 26 pixels down both edges.
        for (int i = 0; i < 8; i++) {
            this.game.drawImageAt(this.imageSets[0][1], this.originX - 15, this.originY + 2 + i * 26 - 30);
            this.game.drawImageAt(this.imageSets[0][1], this.originX + 176 - 6 + 15, this.originY + 2 + i * 26 - 30);
        }
        this.game.drawImageAt(this.imageSets[0][1], this.originX - 15, this.originY + 2 + 208 - 48);
        this.game.drawImageAt(this.imageSets[0][1], this.originX + 176 - 6 + 15, this.originY + 2 + 208 - 48);
        this.game.drawImageAt(this.imageSets[0][2], this.originX + 6 - 15, this.originY + 5 - 30);
        this.game.drawImageAt(this.imageSets[0][3], this.originX + 161 + 15, this.originY + 21 - offset * 2 - 30);
        this.game.drawRectAt(this.originX + 6 - 15, this.originY + 5 - 30, 194, 25 - offset * 2, 16230979);
        this.game.drawLineAt(this.originX + 15 - 15, this.originY + 7 - 30, this.originX + 15 + 154 + 15, this.originY + 7 - 30, 16230979);
        this.game.drawLineAt(this.originX + 6 - 15, this.originY + 27 - offset * 2 - 30, this.originX + 6 + 154 + 15, this.originY + 27 - offset * 2 - 30, 16230979);
        if (!skillMode) {
            if (this.tabIndex > 0) {
                this.game.drawImageAt(this.imageSets[0][4 + this.tabIndex - 1], this.originX + 15, this.originY + 11 - 30);
            }
            this.game.drawImageAt(this.imageSets[0][15], this.originX + 62, this.originY + 15 - 30);
            this.game.drawImageAt(this.imageSets[0][16], this.originX + 163, this.originY + 15 - 30);
            for (int i = 0; i < 6; i++) {
                if (this.tabIndex == i + 1) {
                    this.game.drawImageAt(this.imageSets[0][23 + i], this.originX + 66 + 16 * i, this.originY + 10 - 30);
                } else {
                    this.game.drawImageAt(this.imageSets[0][17 + i], this.originX + 66 + 16 * i + 1, this.originY + 11 - 30);
                }
            }
            if (this.popupOpen) {
                this.game.drawImageAt(this.imageSets[0][14], this.originX + 136 + 10, this.originY + 149 + 16 + 5);
            } else if (this.tabIndex == 2 || (this.tabIndex == 4 && (this.slotIndex == 1 || this.slotIndex == 3) && this.selectedIndex > -1)) {
                this.game.drawImageAt(this.imageSets[0][12], this.originX + 22 + 2 - 7 - 10, this.originY + 149 + 16 + 5);
                this.game.drawImageAt(this.imageSets[0][14], this.originX + 136 + 10, this.originY + 149 + 16 + 5);
                this.game.drawImageAt(this.imageSets[1][29], this.originX + 70 + 2, this.originY + 149 + 19 + 5);
                this.game.drawImageAt(this.imageSets[0][11], this.originX + 77 + 2, this.originY + 150 + 19 + 5);
                this.game.drawImageAt(this.imageSets[1][30], this.originX + 80 + 2, this.originY + 149 + 16 + 5);
            } else if (this.tabIndex == 1 || (this.detailOpen && this.tabIndex == 5) || (this.tabIndex == 6 && (this.slotIndex == 3 || this.slotIndex == 4) && this.selectedIndex > -1) || this.popupOpen) {
                this.game.drawImageAt(this.imageSets[0][14], this.originX + 136 + 10, this.originY + 149 + 16 + 5);
            } else {
                this.game.drawImageAt(this.imageSets[0][12], this.originX + 22 + 2 - 7 - 10, this.originY + 149 + 16 + 5);
                this.game.drawImageAt(this.imageSets[0][14], this.originX + 136 + 10, this.originY + 149 + 16 + 5);
            }
        }
    }

    /**
     * The bars scale to 59 pixels for hp and energy and to 139 for stats[3] against maxMana. hp 50
     * of 100 draws 50 * 59 / 100 = 29 pixels.
     */
    public void drawStatus() {
        int hpWidth = this.logic.player.hp * 59 / this.logic.player.maxHp;
        int mpWidth = this.logic.stats[2] * 59 / this.logic.maxEnergy;
        int expWidth = this.logic.stats[3] * 139 / this.logic.maxMana;
        // The portrait is skipped when its image is not loaded.
        if (this.game.fsImages[this.game.charIndex] != null) {
            this.game.drawImageAt(this.game.fsImages[this.game.charIndex], this.originX + 28, this.originY + 35);
        }
        drawWindow(this.originX + 10, this.originY + 32, 71, 49, 16230979, 8278565, 7216689, false);
        this.game.drawImageAt(this.imageSets[1][0 + this.game.charIndex], this.originX + 96, this.originY + 34);
        this.game.drawImageAt(this.imageSets[1][2], this.originX + 109, this.originY + 48);
        int level = this.logic.player.level;
        // The level shows two digits: 7 draws 0 and 7, 42 draws 4 and 2.
        if (level > 9) {
            this.game.drawDigits(this.imageSets[1][10], this.originX + 109 - 8, this.originY + 48, 6, 10, level / 10, -1, 1);
        } else {
            this.game.drawDigits(this.imageSets[1][10], this.originX + 109 - 8, this.originY + 48, 6, 10, 0, -1, 1);
        }
        this.game.drawDigits(this.imageSets[1][10], this.originX + 132 - 6, this.originY + 48, 6, 10, level % 10, -1, 1);
        this.game.drawImageAt(this.imageSets[1][3], this.originX + 133, this.originY + 48);
        this.game.fillRectAt(this.originX + 96, this.originY + 61, 60, 7, 6513507);
        this.game.fillRectAt(this.originX + 96, this.originY + 70, 60, 7, 6513507);
        this.game.fillRectAt(this.originX + 17, this.originY + 83, 140, 3, 6513507);
        // Each bar is seven one-pixel lines in shaded colours, drawn only when its width is above
        // 0.
        if (hpWidth > 0) {
            this.game.drawLineAt(this.originX + 96, this.originY + 61, this.originX + 96 + hpWidth, this.originY + 61, 13894144);
            this.game.drawLineAt(this.originX + 96, this.originY + 62, this.originX + 96 + hpWidth, this.originY + 62, 15204864);
            this.game.drawLineAt(this.originX + 96, this.originY + 63, this.originX + 96 + hpWidth, this.originY + 63, 16581120);
            this.game.drawLineAt(this.originX + 96, this.originY + 64, this.originX + 96 + hpWidth, this.originY + 64, 15204864);
            this.game.drawLineAt(this.originX + 96, this.originY + 65, this.originX + 96 + hpWidth, this.originY + 65, 15204864);
            this.game.drawLineAt(this.originX + 96, this.originY + 66, this.originX + 96 + hpWidth, this.originY + 66, 13304321);
            this.game.drawLineAt(this.originX + 96, this.originY + 67, this.originX + 96 + hpWidth, this.originY + 67, 10950680);
        }
        if (mpWidth > 0) {
            this.game.drawLineAt(this.originX + 96, this.originY + 70, this.originX + 96 + mpWidth, this.originY + 70, 43178);
            this.game.drawLineAt(this.originX + 96, this.originY + 71, this.originX + 96 + mpWidth, this.originY + 71, 702899);
            this.game.drawLineAt(this.originX + 96, this.originY + 72, this.originX + 96 + mpWidth, this.originY + 72, 837038);
            this.game.drawLineAt(this.originX + 96, this.originY + 73, this.originX + 96 + mpWidth, this.originY + 73, 702899);
            this.game.drawLineAt(this.originX + 96, this.originY + 74, this.originX + 96 + mpWidth, this.originY + 74, 702899);
            this.game.drawLineAt(this.originX + 96, this.originY + 75, this.originX + 96 + mpWidth, this.originY + 75, 43178);
            this.game.drawLineAt(this.originX + 96, this.originY + 76, this.originX + 96 + mpWidth, this.originY + 76, 1543824);
        }
        if (expWidth > 0) {
            this.game.drawLineAt(this.originX + 17, this.originY + 83, this.originX + 17 + expWidth, this.originY + 83, 908545);
            this.game.drawLineAt(this.originX + 17, this.originY + 84, this.originX + 17 + expWidth, this.originY + 84, 114689);
            this.game.drawLineAt(this.originX + 17, this.originY + 85, this.originX + 17 + expWidth, this.originY + 85, 237826);
        }
        // hp and energy are drawn as current, a separator clipped from the digit strip, then the
        // maximum.
        this.game.drawDigits(this.imageSets[2][1], this.originX + 50 + 81, this.originY + 42 + 15 + 5, 3, 5, this.logic.player.hp, -1, 1);
        this.game.drawDigits(this.imageSets[2][1], this.originX + 70 + 81, this.originY + 42 + 15 + 5, 3, 5, this.logic.player.maxHp, -1, 1);
        this.game.drawImageClipped(this.imageSets[2][1], this.originX + 54 + 81, this.originY + 42 + 15 + 5, 30, 0, 3, 5);
        this.game.drawDigits(this.imageSets[2][1], this.originX + 50 + 81, this.originY + 51 + 15 + 5, 3, 5, this.logic.stats[2], -1, 1);
        this.game.drawDigits(this.imageSets[2][1], this.originX + 70 + 81, this.originY + 51 + 15 + 5, 3, 5, this.logic.maxEnergy, -1, 1);
        this.game.drawImageClipped(this.imageSets[2][1], this.originX + 54 + 81, this.originY + 51 + 15 + 5, 30, 0, 3, 5);
        drawWindow(this.originX + 10, this.originY + 88, 155, 60, 16230979, 8278565, 7216689, false);
        for (int i = 0; i < 4; i++) {
            this.game.drawImageAt(this.imageSets[1][4 + i], this.originX + 18, this.originY + 91 + 14 * i);
            drawFrameRect(this.originX + 46, this.originY + 91 + 14 * i, 28, 11, 13601862, 16757087);
            this.game.drawImageAt(this.imageSets[1][34], this.originX + 46, this.originY + 91 + 14 * i + 1);
        }
        this.game.drawImageAt(this.imageSets[1][9], this.originX + 96, this.originY + 91);
        this.game.drawImageAt(this.imageSets[1][8], this.originX + 98, this.originY + 105);
        drawFrameRect(this.originX + 126, this.originY + 91 + 0, 28, 11, 13601862, 16757087);
        drawFrameRect(this.originX + 126, this.originY + 91 + 14, 28, 11, 13601862, 16757087);
        this.game.drawImageAt(this.imageSets[1][34], this.originX + 126, this.originY + 91 + 0 + 1);
        this.game.drawImageAt(this.imageSets[1][34], this.originX + 126, this.originY + 91 + 14 + 1);
        // Stat values: logic.stats entries 9, 11, 10 and 12 on the left, and 4 and 5 on the right.
        this.game.drawDigits(this.imageSets[1][10], this.originX + 66, this.originY + 91 + 0 + 1, 6, 10, this.logic.stats[9], -1, 1);
        this.game.drawDigits(this.imageSets[1][10], this.originX + 66, this.originY + 91 + 14 + 1, 6, 10, this.logic.stats[11], -1, 1);
        this.game.drawDigits(this.imageSets[1][10], this.originX + 66, this.originY + 91 + 28 + 1, 6, 10, this.logic.stats[10], -1, 1);
        this.game.drawDigits(this.imageSets[1][10], this.originX + 66, this.originY + 91 + 42 + 1, 6, 10, this.logic.stats[12], -1, 1);
        this.game.drawDigits(this.imageSets[1][10], this.originX + 146, this.originY + 91 + 0 + 1, 6, 10, this.logic.stats[4], -1, 1);
        this.game.drawDigits(this.imageSets[1][10], this.originX + 146, this.originY + 91 + 14 + 1, 6, 10, this.logic.stats[5], -1, 1);
    }

    /**
     * The whole tab is shifted up 20 pixels, and the translate at the end undoes it. Each
     * equipment index has a fixed cell, showing an empty-slot image when nothing is equipped.
     */
    public void drawEquipment() {
        this.game.graphics.translate(0, -20);
        drawWindow(this.originX + 10, this.originY + 33, 84, 54, 16230979, 8278565, 7216689, false);
        this.game.fillRectAt(this.originX + 95, this.originY + 33, 70, 62, 11575925);
        if (this.selectedIndex > -1) {
            // The page bar shows menuSize / 16 pages while a bag cell is chosen, and a single page
            // otherwise.
            this.game.drawProgressBar(this.originX + 159, this.originY + 34, 4, 59, 0, 16749056, 6763520, 513, this.game.menuSize / 16, this.selectedIndex / 16);
        } else {
            this.game.drawProgressBar(this.originX + 159, this.originY + 34, 4, 59, 0, 16749056, 6763520, 513, 1, 0);
        }
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                this.game.fillRectAt(this.originX + 97 + col * 15, this.originY + 35 + row * 15, 12, 12, 16770996);
            }
        }
        if (this.selectedIndex > -1) {
            this.game.drawRectAt(this.originX + 96 + this.selectedIndex % 16 % 4 * 15, this.originY + 34 + this.selectedIndex % 16 / 4 * 15, 14, 14, 16711680);
        }
        drawFrameRect(this.originX + 16, this.originY + 43, 12, 12, 11773841, 16770996);
        if (this.game.equipIds[0] > -1) {
            this.game.drawTileIcon(this.originX + 16, this.originY + 43, this.game.equipIds[0]);
            if (this.game.equipQuantities[0] > 0) {
                this.game.drawDigits(this.game.images[1], this.originX + 16, this.originY + 43, 5, 7, this.game.equipQuantities[0], 1, -1);
            }
        } else {
            this.game.drawImageAt(this.imageSets[1][11], this.originX + 16, this.originY + 43);
        }
        drawFrameRect(this.originX + 73, this.originY + 38, 12, 12, 11773841, 16770996);
        if (this.game.equipIds[1] > -1) {
            this.game.drawTileIcon(this.originX + 73, this.originY + 38, this.game.equipIds[1]);
            if (this.game.equipQuantities[1] > 0) {
                this.game.drawDigits(this.game.images[1], this.originX + 73, this.originY + 38, 5, 7, this.game.equipQuantities[1], 1, -1);
            }
        } else {
            this.game.drawImageAt(this.imageSets[1][12], this.originX + 73, this.originY + 38);
        }
        drawFrameRect(this.originX + 18, this.originY + 64, 12, 12, 11773841, 16770996);
        if (this.game.equipIds[3] > -1) {
            this.game.drawTileIcon(this.originX + 18, this.originY + 64, this.game.equipIds[3]);
            if (this.game.equipQuantities[3] > 0) {
                this.game.drawDigits(this.game.images[1], this.originX + 18, this.originY + 64, 5, 7, this.game.equipQuantities[3], 1, -1);
            }
        } else {
            this.game.drawImageAt(this.imageSets[1][14], this.originX + 18, this.originY + 64);
        }
        drawFrameRect(this.originX + 70, this.originY + 70, 12, 12, 11773841, 16770996);
        if (this.game.equipIds[4] > -1) {
            this.game.drawTileIcon(this.originX + 70, this.originY + 70, this.game.equipIds[4]);
            if (this.game.equipQuantities[4] > 0) {
                this.game.drawDigits(this.game.images[1], this.originX + 70, this.originY + 70, 5, 7, this.game.equipQuantities[4], 1, -1);
            }
        } else {
            this.game.drawImageAt(this.imageSets[1][15], this.originX + 70, this.originY + 70);
        }
        drawFrameRect(this.originX + 75, this.originY + 54, 12, 12, 11773841, 16770996);
        if (this.game.equipIds[2] > -1) {
            this.game.drawTileIcon(this.originX + 75, this.originY + 54, this.game.equipIds[2]);
            if (this.game.equipQuantities[2] > 0) {
                this.game.drawDigits(this.game.images[1], this.originX + 75, this.originY + 54, 5, 7, this.game.equipQuantities[2], 1, -1);
            }
        } else {
            this.game.drawImageAt(this.imageSets[1][13], this.originX + 75, this.originY + 54);
        }
        drawWindow(this.originX + 10 - 15, this.originY + 96 + 4, 187, 82, 16230979, 8278565, 14796971, true);
        // buildSlotList runs here on every frame while a slot has focus. This keeps indexMap and
        // menuSize current for handleEquipKey.
        if (this.slotIndex > 0) {
            // The slot frame is red while the slots have focus and grey while the bag grid does.
            buildSlotList();
            if (this.slotIndex == 1) {
                this.game.drawRectAt(this.originX + 15, this.originY + 42, 14, 14, this.selectedIndex < 0 ? 16711680 : 9868950);
            } else if (this.slotIndex == 2) {
                this.game.drawRectAt(this.originX + 72, this.originY + 37, 14, 14, this.selectedIndex < 0 ? 16711680 : 9868950);
            } else if (this.slotIndex == 4) {
                this.game.drawRectAt(this.originX + 17, this.originY + 63, 14, 14, this.selectedIndex < 0 ? 16711680 : 9868950);
            } else if (this.slotIndex == 5) {
                this.game.drawRectAt(this.originX + 69, this.originY + 69, 14, 14, this.selectedIndex < 0 ? 16711680 : 9868950);
            } else if (this.slotIndex == 3) {
                this.game.drawRectAt(this.originX + 74, this.originY + 53, 14, 14, this.selectedIndex < 0 ? 16711680 : 9868950);
            }
            // Shows the text of the highlighted bag item, or of the equipped item when the cursor
            // is on the slots. The text auto-scrolls by 3 every 15 ticks, except while the popup
            // is open.
            if (!this.popupOpen) {
                if (this.selectedIndex > -1) {
                    if (this.game.indexMap[this.selectedIndex] > -1) {
                        this.game.drawTextList(this.originX + 15 + 2 - 12, this.originY + 100 - 4 + 10, 0, 3, -11, 6, 6, true);
                        if (this.game.tickCount % 15 == 0) {
                            this.game.scrollBy(3);
                        }
                    }
                } else if (this.game.choice == 0) {
                    if (this.selectedIndex > -1 && this.game.indexMap[this.selectedIndex] > -1) {
                        this.game.drawTextList(this.originX + 15 + 2 - 12, this.originY + 100 - 4 + 10, 0, 3, -11, 6, 6, true);
                        if (this.game.tickCount % 15 == 0) {
                            this.game.scrollBy(3);
                        }
                    }
                } else {
                    for (int i = 0; i < 5; i++) {
                        if (i == this.slotIndex - 1 && this.game.equipIds[i] > -1) {
                            this.game.drawTextList(this.originX + 15 + 2 - 12, this.originY + 100 - 4 + 10, 0, 3, -11, 6, 6, true);
                            if (this.game.tickCount % 15 == 0) {
                                this.game.scrollBy(3);
                            }
                        }
                    }
                }
            }
            drawItemGrid(this.originX + 97, this.originY + 35, this.game.indexMap, this.game.menuSize, this.selectedIndex);
        }
        // Draws the player figure, moved 6 pixels left per charIndex.
        this.logic.drawEntity(this.logic.player, this.originX + 56 - this.game.charIndex * 6, this.originY + 73);
        this.game.graphics.translate(0, 20);
    }

    /**
     * Bag on the left and second bag on the right, each a 2 by 5 page of ten. Only the side with
     * focus pages with selectedIndex. Below them, the two buff slots show their items and turns.
     */
    public void drawItems() {
        int leftStart = 0;
        int rightStart = 0;
        drawFrameRect(this.originX + 93, this.originY + 31 - 20, 72, 10, 11773841, 16770996);
        this.game.drawImageAt(this.imageSets[1][18], this.originX + 94, this.originY + 32 - 20);
        this.game.drawDigits(this.game.images[1], this.originX + 159, this.originY + 33 - 20, 5, 7, this.game.gold, -1, 0);
        if (this.slotIndex == 1) {
            this.game.drawImageAt(this.imageSets[0][16], this.originX + 29 - 16, this.originY + 44 + 3 - 15);
            this.game.drawImageAt(this.imageSets[0][15], this.originX + 62 + 18, this.originY + 44 + 3 - 15);
        } else if (this.slotIndex == 2) {
            this.game.drawImageAt(this.imageSets[0][16], this.originX + 106 - 15, this.originY + 44 + 3 - 15);
            this.game.drawImageAt(this.imageSets[0][15], this.originX + 143 + 17, this.originY + 44 + 3 - 15);
        }
        this.game.drawImageAt(this.imageSets[1][16], this.originX + 36 - 15, this.originY + 44 - 2 - 15);
        this.game.drawImageAt(this.imageSets[1][17], this.originX + 113 - 13, this.originY + 44 - 2 - 15);
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 5; col++) {
                drawFrameRect(this.originX + 10 + col * 14, this.originY + 56 + row * 14 - 15, 12, 12, 11773841, 16770996);
                drawFrameRect(this.originX + 90 + col * 14, this.originY + 56 + row * 14 - 15, 12, 12, 11773841, 16770996);
                if (this.slotIndex == 1) {
                    leftStart = this.selectedIndex;
                }
                if (leftStart < 0) {
                    leftStart = 0;
                }
                if (this.slotIndex == 2) {
                    rightStart = this.selectedIndex;
                }
                if (rightStart < 0) {
                    rightStart = 0;
                }
                // The cell index is col + row * 5 plus the page start; selectedIndex 13 on the
                // left gives page start 10.
                int left = col + row * 5 + leftStart / 10 * 10;
                if (left < this.game.bagSize && this.game.itemIds[left] > -1) {
                    this.game.drawTileIcon(this.originX + 10 + 14 * col + 1, this.originY + 56 + 14 * row - 15, this.game.itemIds[left]);
                    // Ids 36 to 132 and ids from 160 up show a count only when it is above 0;
                    // other ids always show it.
                    if (this.game.itemIds[left] >= 36 && this.game.itemIds[left] <= 132 || this.game.itemIds[left] >= 160) {
                        if (this.game.itemQuantities[left] > 0) {
                            this.game.drawDigits(this.game.images[1], this.originX + 10 + 14 * col + 1, this.originY + 56 + 14 * row + 1 - 15, 5, 7, this.game.itemQuantities[left], 1, -1);
                        }
                    } else {
                        this.game.drawDigits(this.game.images[1], this.originX + 10 + 14 * col + 1, this.originY + 56 + 14 * row + 1 - 15, 5, 7, this.game.itemQuantities[left], 1, -1);
                    }
                }
                int right = col + row * 5 + rightStart / 10 * 10;
                if (right < this.game.altBagSize && this.game.altItemIds[right] > -1) {
                    this.game.drawTileIcon(this.originX + 90 + 14 * col + 1, this.originY + 56 + 14 * row - 15, this.game.altItemIds[right]);
                    if (this.game.altItemIds[right] > -1) {
                        this.game.drawTileIcon(this.originX + 90 + 14 * col + 1, this.originY + 56 + 14 * row + 1 - 15, this.game.altItemIds[right]);
                        this.game.drawDigits(this.game.images[1], this.originX + 90 + 14 * col + 1, this.originY + 56 + 14 * row + 1 - 15, 5, 7, this.game.altItemQuantities[right], 1, -1);
                    }
                }
            }
        }
        if (this.selectedIndex > -1) {
            if (this.slotIndex == 1) {
                this.game.drawRectAt(this.originX + 10 + this.selectedIndex % 5 * 14 - 1, this.originY + this.selectedIndex / 5 % 2 * 14 - 1 + 56 - 15, 14, 14, 16711680);
            } else if (this.slotIndex == 2) {
                this.game.drawRectAt(this.originX + 90 + this.selectedIndex % 5 * 14 - 1, this.originY + this.selectedIndex / 5 % 2 * 14 - 1 + 56 - 15, 14, 14, 16711680);
            }
        }
        // Page bars use (size + 5) / 10 pages, so 20 cells give 2.
        this.game.drawProgressBar(this.originX + 81, this.originY + 56 - 15, 4, 27, 0, 61695, 16617984, 5517582, (this.game.bagSize + 5) / 10, leftStart / 10);
        this.game.drawProgressBar(this.originX + 161, this.originY + 56 - 15, 4, 27, 0, 61695, 16617984, 5517582, (this.game.altBagSize + 5) / 10, rightStart / 10);
        this.game.fillRectAt(this.originX + 60, this.originY + 84 - 15, 49, 14, 11575925);
        this.game.fillRectAt(this.originX + 64, this.originY + 85 - 15, 12, 12, 16770996);
        this.game.fillRectAt(this.originX + 93, this.originY + 85 - 15, 12, 12, 16770996);
        // The picker frame sits on buff slot subIndex, 29 pixels apart.
        if (this.selectingSlot) {
            this.game.drawRectAt(this.originX + 64 + this.subIndex % 2 * 29 - 1, this.originY + 85 - 1 - 15, 14, 14, 16711680);
        }
        for (int i = 0; i < 2; i++) {
            if (this.logic.buffs[i] > -1) {
                this.game.drawTileIcon(this.originX + 64 + 29 * i, this.originY + 85 - 15, this.logic.buffs[i]);
                this.game.drawDigits(this.game.images[1], this.originX + 64 + 29 * i, this.originY + 85 - 15, 5, 7, this.logic.buffTurns[i], 1, -1);
            }
        }
        drawWindow(this.originX + 10 - 15, this.originY + 96 + 3 - 15, 187, 79, 16230979, 8278565, 14796971, true);
    }

    /**
     * Three group boxes; the box for slotIndex - 1 is filled.
     */
    public void drawSkillMenu() {
        this.game.drawRectAt(this.originX + 8, this.originY + 32 - 10, 160, 132, 16617984);
        for (int i = 0; i < 3; i++) {
            drawWindow(this.originX + 43 - 11, this.originY + 43 + 35 * i - 4, 114, 28, 16617984, 8344101, 16759689, this.slotIndex - 1 == i);
        }
        this.game.drawTextCentered("内功", 1, this.originY + 43 + 5 - 2, 0);
        this.game.drawTextCentered("外功", 1, this.originY + 76 + 5, 0);
        this.game.drawTextCentered("绝学武功", 1, this.originY + 109 + 5 + 2, 0);
    }

    /**
     * The left grid holds skills 0 to 5 (mastery 16 to 21, icons from logic.sprites[4]). The right
     * grid holds 6 to 11 (mastery 22 to 27, icons from skillIcons). The equipped pair from
     * equipment[3] and equipment[4] is shown below.
     */
    public void drawCombatSkills() {
        drawWindow(this.originX + 16, this.originY + 32 - 20, 66, 17, 16617984, 8344101, 16759689, false);
        drawWindow(this.originX + 94, this.originY + 32 - 20, 66, 17, 16617984, 8344101, 16759689, false);
        this.game.drawImageAt(this.imageSets[1][19], this.originX + 33 - 4 + 7, this.originY + 34 - 20);
        this.game.drawImageAt(this.imageSets[1][20], this.originX + 108 - 2 + 8, this.originY + 34 - 20);
        for (int i = 0; i < 6; i++) {
            drawFrameRect(this.originX + 24 + i % 3 * 19, this.originY + 52 + i / 3 * 16 - 20, 12, 12, 11773841, 16770996);
            drawFrameRect(this.originX + 100 + i % 3 * 19, this.originY + 52 + i / 3 * 16 - 20, 12, 12, 11773841, 16770996);
            if (this.logic.masteryLevels[16 + i] > 0) {
                this.game.drawImageClipped(this.logic.sprites[4], this.originX + 24 + i % 3 * 19, this.originY + 52 + i / 3 * 16 - 20, i * 12, 0, 12, 12);
                this.game.drawDigits(this.game.images[1], this.originX + 24 + i % 3 * 19 + 1, this.originY + 52 + i / 3 * 16 + 1 - 20, 5, 7, this.logic.masteryLevels[16 + i], 1, -1);
            }
            if (this.logic.masteryLevels[22 + i] > 0) {
                this.game.drawImageClipped(this.skillIcons, this.originX + 100 + i % 3 * 19, this.originY + 52 + i / 3 * 16 - 20, i * 12, 0, 12, 12);
                this.game.drawDigits(this.game.images[1], this.originX + 100 + i % 3 * 19, this.originY + 52 + i / 3 * 16 + 1 - 20, 5, 7, this.logic.masteryLevels[22 + i], 1, -1);
            }
        }
        if (this.selectedIndex > -1) {
            if (this.selectedIndex < 6) {
                this.game.drawRectAt(this.originX + 24 + this.selectedIndex % 3 * 19 - 1, this.originY + this.selectedIndex / 3 * 16 + 52 - 1 - 20, 15, 15, 16711680);
            } else {
                // Right-grid cells use selectedIndex % 6 for the row, so 9 lands on the second row
                // of the right block.
                this.game.drawRectAt(this.originX + 100 + this.selectedIndex % 3 * 19 - 1, this.originY + this.selectedIndex % 6 / 3 * 16 + 52 - 1 - 20, 15, 15, 16711680);
            }
        }
        this.game.fillRectAt(this.originX + 24, this.originY + 84 - 20, 50, 14, 11575925);
        this.game.fillRectAt(this.originX + 100, this.originY + 84 - 20, 50, 14, 11575925);
        this.game.fillRectAt(this.originX + 43, this.originY + 84 + 1 - 20, 12, 12, 16770996);
        this.game.fillRectAt(this.originX + 119, this.originY + 84 + 1 - 20, 12, 12, 16770996);
        drawWindow(this.originX + 10 - 15, this.originY + 96 + 3 - 20, 187, 84, 16230979, 8278565, 14796971, true);
        if (this.logic.equipment[3] > -1) {
            this.game.drawImageClipped(this.logic.sprites[4], this.originX + 43, this.originY + 85 - 20, 12 * this.logic.equipment[3], 0, 12, 12);
        }
        if (this.logic.equipment[4] > -1) {
            this.game.drawImageClipped(this.skillIcons, this.originX + 119, this.originY + 85 - 20, 12 * this.logic.equipment[4], 0, 12, 12);
        }
        // The text shows only for a learned skill.
        if (this.selectedIndex > -1 && this.logic.masteryLevels[this.selectedIndex + 16] > 0) {
            this.game.drawTextCentered(this.tables.title, 0, this.originY + 104 - 15, 7216689);
            this.game.drawTextList(this.originX + 21 - 15, this.originY + 114 - 6, 0, 2, -10, 3, 4, false);
        }
    }

    /**
     * Five styles with two mastery icons each. Style 0 on top uses masteryLevels 6 and 7, and
     * style i (1 to 4) uses 6 + 2i and 7 + 2i.
     */
    public void drawStyles() {
        drawWindow(this.originX + 46, this.originY + 33 - 25, 85, 17, 16617984, 8344101, 16759689, false);
        this.game.drawImageAt(this.imageSets[1][21], this.originX + 63 + 1, this.originY + 35 - 25);
        // The active arrangement is filled: 0 on top, odd values on the left, even values on the
        // right, on row arrangement / 3.
        if (this.game.arrangement == 0) {
            this.game.fillRectAt(this.originX + 48, this.originY + 50 - 20, 80, 20, 4513280);
        } else if (this.game.arrangement % 2 == 0) {
            this.game.fillRectAt(this.originX + 88, this.originY + 67 + this.game.arrangement / 3 * 25 - 12, 80, 20, 4513280);
        } else {
            this.game.fillRectAt(this.originX + 8, this.originY + 67 + this.game.arrangement / 3 * 25 - 12, 80, 20, 4513280);
        }
        if (this.selectedIndex == 0) {
            this.game.drawRectAt(this.originX + 48, this.originY + 51 - 20, 80, 18, 16711935);
        } else if (this.selectedIndex == 1) {
            this.game.drawRectAt(this.originX + 8, this.originY + 68 - 12, 80, 18, 16711935);
        } else if (this.selectedIndex == 2) {
            this.game.drawRectAt(this.originX + 88, this.originY + 68 - 12, 80, 18, 16711935);
        } else if (this.selectedIndex == 3) {
            this.game.drawRectAt(this.originX + 8, this.originY + 83 - 2, 80, 18, 16711935);
        } else if (this.selectedIndex == 4) {
            this.game.drawRectAt(this.originX + 88, this.originY + 83 - 2, 80, 18, 16711935);
        }
        this.game.drawTextLeft(this.sectNames[0 + this.game.charIndex * 5], this.originX + 50, this.originY + 54 - 20, 4718634);
        drawFrameRect(this.originX + 100, this.originY + 52 - 18, 12, 12, 11773841, 16770996);
        drawFrameRect(this.originX + 114, this.originY + 52 - 18, 12, 12, 11773841, 16770996);
        this.game.drawTextLeft(this.sectNames[1 + this.game.charIndex * 5], this.originX + 10 + 0, this.originY + 70 + 0 - 12, 4718634);
        drawFrameRect(this.originX + 60 + 0, this.originY + 69 + 0 - 10, 12, 12, 11773841, 16770996);
        drawFrameRect(this.originX + 74 + 0, this.originY + 69 + 0 - 10, 12, 12, 11773841, 16770996);
        this.game.drawTextLeft(this.sectNames[2 + this.game.charIndex * 5], this.originX + 10 + 80, this.originY + 70 + 0 - 12, 4718634);
        drawFrameRect(this.originX + 60 + 80, this.originY + 69 + 0 - 10, 12, 12, 11773841, 16770996);
        drawFrameRect(this.originX + 74 + 80, this.originY + 69 + 0 - 10, 12, 12, 11773841, 16770996);
        this.game.drawTextLeft(this.sectNames[3 + this.game.charIndex * 5], this.originX + 10 + 0, this.originY + 70 + 15 - 2, 4718634);
        drawFrameRect(this.originX + 60 + 0, this.originY + 69 + 15, 12, 12, 11773841, 16770996);
        drawFrameRect(this.originX + 74 + 0, this.originY + 69 + 15, 12, 12, 11773841, 16770996);
        this.game.drawTextLeft(this.sectNames[4 + this.game.charIndex * 5], this.originX + 10 + 80, this.originY + 70 + 15 - 2, 4718634);
        drawFrameRect(this.originX + 60 + 80, this.originY + 69 + 15, 12, 12, 11773841, 16770996);
        drawFrameRect(this.originX + 74 + 80, this.originY + 69 + 15, 12, 12, 11773841, 16770996);
        drawWindow(this.originX + 10 - 15, this.originY + 96 + 5, 187, 63, 16230979, 8278565, 14796971, true);
        if (this.logic.masteryLevels[6] > 0) {
            this.game.drawImageClipped(this.logic.sprites[3], this.originX + 100, this.originY + 52 - 18, 0, 0, 12, 12);
            this.game.drawDigits(this.game.images[1], this.originX + 100, this.originY + 52 - 18, 5, 7, this.logic.masteryLevels[6], 1, -1);
        }
        if (this.logic.masteryLevels[7] > 0) {
            this.game.drawImageClipped(this.logic.sprites[3], this.originX + 114, this.originY + 52 - 18, 12, 0, 12, 12);
            this.game.drawDigits(this.game.images[1], this.originX + 114, this.originY + 52 - 18, 5, 7, this.logic.masteryLevels[7], 1, -1);
        }
        // Style i's icons come from sprites[3] at offsets 24i and 24i + 12, on the left column for
        // odd i and the right for even i.
        for (int i = 1; i < 5; i++) {
            if (this.logic.masteryLevels[6 + i * 2] > 0) {
                this.game.drawImageClipped(this.logic.sprites[3], this.originX + 60 + (i + 1) % 2 * 80, this.originY + 69 + (i - 1) / 2 * 25 - 10, 12 * (i * 2), 0, 12, 12);
                this.game.drawDigits(this.game.images[1], this.originX + 60 + (i + 1) % 2 * 80, this.originY + 69 + (i - 1) / 2 * 25 - 10, 5, 7, this.logic.masteryLevels[6 + i * 2], 1, -1);
            }
            if (this.logic.masteryLevels[7 + i * 2] > 0) {
                this.game.drawImageClipped(this.logic.sprites[3], this.originX + 74 + (i + 1) % 2 * 80, this.originY + 69 + (i - 1) / 2 * 25 - 10, 12 * (i * 2 + 1), 0, 12, 12);
                this.game.drawDigits(this.game.images[1], this.originX + 74 + (i + 1) % 2 * 80, this.originY + 69 + (i - 1) / 2 * 25 - 10, 5, 7, this.logic.masteryLevels[7 + i * 2], 1, -1);
            }
        }
        if (this.selectedIndex > -1 && this.logic.masteryLevels[this.selectedIndex * 2 + 6] > 0) {
            this.game.drawTextCentered(this.tables.title, 0, this.originY + 104 + 1, 7216689);
            this.game.drawTextList(this.originX + 21 - 15, this.originY + 114 + 4 + 1, 0, 2, -10, 3, 4, false);
        }
    }

    /**
     * Six inner skills in two rows of three, from masteryLevels 0 to 5. Below them are the three
     * equipped slots (equipment 0 to 2), with a cursor on slotCursor while assigning. Does nothing
     * while Player2.isBlocked().
     */
    public void drawInnerSkills() {
        if (Player2.isBlocked()) {
            return;
        }
        drawWindow(this.originX + 46, this.originY + 31 - 15, 85, 17, 16617984, 8344101, 16759689, false);
        this.game.drawImageAt(this.imageSets[1][22], this.originX + 63 + 1, this.originY + 33 - 15);
        this.game.drawRectAt(this.originX + 46, this.originY + 49 - 15, 85, 34, 16617984);
        for (int i = 0; i < 6; i++) {
            drawFrameRect(this.originX + 59 + i % 3 * 24, this.originY + 52 + 15 * (i / 3) - 15, 12, 12, 11773841, 16770996);
            if (this.logic.masteryLevels[i] > 0) {
                this.game.drawImageClipped(this.logic.sprites[2], this.originX + 59 + 24 * (i % 3), this.originY + 52 + 15 * (i / 3) - 15, 12 * i, 0, 12, 12);
                this.game.drawDigits(this.game.images[1], this.originX + 59 + 24 * (i % 3), this.originY + 52 + 15 * (i / 3) - 15, 5, 7, this.logic.masteryLevels[i], 1, -1);
            }
        }
        if (this.selectedIndex > -1) {
            this.game.drawRectAt(this.originX + 59 + 24 * (this.selectedIndex % 3) - 1, this.originY + 52 + 15 * (this.selectedIndex / 3) - 1 - 15, 15, 15, 16711680);
        }
        this.game.fillRectAt(this.originX + 59, this.originY + 84 - 15, 61, 14, 11575925);
        for (int i = 0; i < 3; i++) {
            this.game.fillRectAt(this.originX + 64 + 19 * i, this.originY + 85 - 15, 12, 12, 16770996);
            if (this.logic.equipment[i] > -1) {
                this.game.drawImageClipped(this.logic.sprites[2], this.originX + 64 + 19 * i, this.originY + 85 - 15, 12 * this.logic.equipment[i], 0, 12, 12);
            }
        }
        if (this.slotCursor > -1) {
            this.game.drawRectAt(this.originX + 64 + 19 * this.slotCursor - 1, this.originY + 85 - 1 - 15, 14, 14, 4513280);
        }
        drawWindow(this.originX + 10 - 15, this.originY + 96 + 3 - 15, 187, 79, 16230979, 8278565, 14796971, true);
        if (this.selectedIndex > -1 && this.logic.masteryLevels[this.selectedIndex] > 0) {
            this.game.drawTextCentered(this.tables.title, 1, this.originY + 104 - 10, 7216689);
            this.game.drawTextList(this.originX + 21 - 4 - 15, this.originY + 114, 0, 2, -10, 3, 9, true);
        }
    }

    /**
     * Five menu rows, filling the one at slotIndex - 1. Does nothing while Player2.isBlocked().
     */
    private void drawSystemMenu() {
        if (Player2.isBlocked()) {
            return;
        }
        this.game.drawRectAt(this.originX + 8, this.originY + 32 - 20, 160, 152, 16617984);
        for (int i = 0; i < 5; i++) {
            drawWindow(this.originX + 43 - 15, this.originY + 43 + 28 * i - 23, 124, 26, 16617984, 8344101, 16759689, (this.slotIndex - 1) % 5 == i);
            this.game.drawTextCentered(this.mainMenuLabels[i], 1, this.originY + 43 + i * 28 + 6 - 23, 0);
        }
    }

    /**
     * Three rows per page. The row index is i + pageIndex * 3, and rows after the main quest read
     * effect slot index - 1. Completed rows use one colour and the cursor row another.
     */
    public void drawQuests() {
        int color = 0;
        int rowGap = 3;
        this.game.drawRectAt(this.originX + 8 - 10, this.originY + 32 - 10, 180, 132, 16617984);
        if (this.pageIndex == 0) {
            drawWindow(this.originX + 43 - 20, this.originY + 43, 134, 26, 16617984, 8344101, 16759689, (this.slotIndex - 1) % 3 == 0);
        } else {
            drawRoundWindow(this.originX + 43 - 20, this.originY + 43, 134, 26, 16617984, 8344101, 16759689, (this.slotIndex - 1) % 3 == 0);
        }
        drawRoundWindow(this.originX + 43 - 20, this.originY + 76, 134, 26, 16617984, 8344101, 16759689, (this.slotIndex - 1) % 3 == 1);
        drawRoundWindow(this.originX + 43 - 20, this.originY + 109, 134, 26, 16617984, 8344101, 16759689, (this.slotIndex - 1) % 3 == 2);
        for (int i = 0; i < 3; i++) {
            if (this.pageIndex == 0) {
                if (i == 0) {
                    if (this.taskLines[0] == null) {
                        this.game.drawTextCentered("任务目录", 0, this.originY + 43 + 3 + rowGap, 16711680);
                    } else {
                        // The main quest colour follows completion only when logic.selection is
                        // not 0. Otherwise it keeps its starting value of 0.
                        if (this.logic.selection != 0) {
                            this.questDone = this.logic.isQuestComplete(0, this.logic.lastIndex);
                            if (this.questDone) {
                                color = 255;
                            } else {
                                color = 16711680;
                            }
                        }
                        this.game.drawTextCentered(this.taskLines[0].trim(), 0, this.originY + 43 + 3 + rowGap, color);
                    }
                } else if (this.taskLines[i + this.pageIndex * 3] == null) {
                    this.game.drawTextCentered("任务目录", 0, this.originY + 43 + i * 33 + 3 + rowGap, 9139065);
                } else {
                    this.questDone = this.logic.isQuestComplete(this.logic.effectValue[i + this.pageIndex * 3 - 1], this.logic.effectType[i + this.pageIndex * 3 - 1]);
                    if (this.slotIndex == i + 1 + this.pageIndex * 3) {
                        if (this.questDone) {
                            color = 49121;
                        } else {
                            color = 7216689;
                        }
                        this.game.drawTextCentered(this.taskLines[i + this.pageIndex * 3].trim(), 0, this.originY + 43 + i * 33 + 3 + rowGap, color);
                    } else {
                        if (this.questDone) {
                            color = 49121;
                        } else {
                            color = 9139065;
                        }
                        this.game.drawTextCentered(this.taskLines[i + this.pageIndex * 3].trim(), 0, this.originY + 43 + i * 33 + 3 + rowGap, color);
                    }
                }
            } else if (this.taskLines[i + this.pageIndex * 3] == null) {
                this.game.drawTextCentered("任务目录", 0, this.originY + 43 + i * 33 + rowGap + 3, 9139065);
            } else {
                this.questDone = this.logic.isQuestComplete(this.logic.effectValue[i + this.pageIndex * 3 - 1], this.logic.effectType[i + this.pageIndex * 3 - 1]);
                if (this.slotIndex == i + 1 + this.pageIndex * 3) {
                    if (this.questDone) {
                        color = 49121;
                    } else {
                        color = 7216689;
                    }
                    this.game.drawTextCentered(this.taskLines[i + this.pageIndex * 3].trim(), 0, this.originY + 43 + i * 33 + 3 + rowGap, color);
                } else {
                    if (this.questDone) {
                        color = 49121;
                    } else {
                        color = 9139065;
                    }
                    this.game.drawTextCentered(this.taskLines[i + this.pageIndex * 3].trim(), 0, this.originY + 43 + i * 33 + 3 + rowGap, color);
                }
            }
        }
        // Two pages: slotIndex 1 to 3 shows page 0 and 4 to 6 page 1; slotIndex 0 computes 1 / 3 =
        // 0.
        this.game.drawProgressBar(this.originX + 155 + 10, this.originY + 62 - 3 - 16, 5, 93, 0, 16230979, 0, 0, 2, (this.slotIndex > 0 ? this.slotIndex - 1 : 1) / 3);
        this.game.drawImageAt(this.imageSets[1][27], this.originX + 87, 36 + this.originY);
        this.game.drawImageAt(this.imageSets[1][28], this.originX + 87, 134 + this.originY + 5);
        // Extra hint images appear on rows after the first that have text.
        if (this.slotIndex > 1 && this.taskLines[this.slotIndex - 1] != null) {
            this.game.drawImageAt(this.imageSets[1][31], this.originX + 131 - 20, 136 + this.originY + 8);
            this.game.drawImageAt(this.imageSets[0][11], this.originX + 139 - 20, 137 + this.originY + 8);
            this.game.drawImageAt(this.imageSets[1][32], this.originX + 143 - 20, this.originY + 136 + 5);
        }
    }

    /**
     * 4 by 4 page of indexMap cells, chosen by cursor / 16, or page 0 without a cursor. slots must
     * hold at least a full page past the start, which menuSize rounding provides.
     */
    private void drawItemGrid(int x, int y, int[] slots, int total, int cursor) {
        int start;
        if (cursor > -1) {
            start = cursor;
        } else {
            start = 0;
        }
        int block = start / 16;
        for (int r = 0; r < 4; r++) {
            for (int c = block * 16 + r * 4; c < block * 16 + r * 4 + 4; c++) {
                if (slots[c] > -1) {
                    this.game.drawTileIcon(x + c % 4 * 15, y + r * 15, this.game.itemIds[slots[c]]);
                    if (this.game.itemQuantities[slots[c]] > 0) {
                        this.game.drawDigits(this.game.images[1], x + c % 4 * 15, y + r * 15, 5, 7, this.game.itemQuantities[slots[c]], 1, -1);
                    }
                }
            }
        }
    }

    /**
     * mode is the row count. Rows show actionNames starting at slotBase = 4 - mode on the items
     * tab, and tabNames on the skills tab. A row is highlighted when i + slotBase equals
     * actionIndex + rowShift; for mode 2 (rowShift 1) actionIndex 1 lights row 0.
     */
    public void drawActionMenu(int mode) {
        int rowShift = -1;
        int slotBase = 4 - mode;
        int extraH = 0;
        if (mode == 1) {
            rowShift = 2;
        } else if (mode == 2) {
            rowShift = 1;
        } else if (mode == 3) {
            rowShift = 0;
        } else if (mode == 4) {
            // Mode 4 has no rowShift branch and keeps -1, so actionIndex 1 lights row 0. It also
            // adds 18 pixels of height.
            extraH = 18;
        }
        int boxX = 27;
        int boxY = 0;
        drawWindow(this.originX + 24 + boxX - 20, this.originY + 38 + (1 - mode) * 8 + boxY, 112, 15 + (mode + 2) * 18 + extraH, 16617984, 8344101, 16774622, true);
        if (this.tabIndex == 3) {
            for (int i = 0; i < mode; i++) {
                this.game.drawRectAt(this.originX + 34 + boxX - 15, this.originY + 47 + i * 28 + (2 - mode) * 8 + boxY, 82, 26, i + slotBase == this.actionIndex + rowShift ? 16711680 : 11773585);
                this.game.fillRectAt(this.originX + 35 + boxX - 15, this.originY + 48 + i * 28 + (2 - mode) * 8 + boxY, 80, 24, i + slotBase == this.actionIndex + rowShift ? 13303552 : 15127453);
                this.game.drawTextCentered(this.actionNames[i + slotBase], 1, this.originY + 49 + i * 28 + (2 - mode) * 8 + 4, i + slotBase == this.actionIndex + rowShift ? 7216689 : 9139065);
            }
        } else if (this.tabIndex == 4) {
            for (int i = 0; i < mode; i++) {
                this.game.drawRectAt(this.originX + 34 + boxX - 15, this.originY + 47 + i * 28 + (2 - mode) * 8 + boxY, 82, 26, i + slotBase == this.actionIndex + rowShift ? 16711680 : 11773585);
                this.game.fillRectAt(this.originX + 35 + boxX - 15, this.originY + 48 + i * 28 + (2 - mode) * 8 + boxY, 80, 24, i + slotBase == this.actionIndex + rowShift ? 13303552 : 15127453);
                this.game.drawTextCentered(this.tabNames[i], 1, this.originY + 49 + i * 28 + (2 - mode) * 8 + 4, i + slotBase == this.actionIndex + rowShift ? 7216689 : 9139065);
            }
        }
    }

    /**
     * mode 0 reads the bag and mode 1 the second bag at selectedIndex. The text auto-scrolls every
     * 15 ticks unless the popup is open.
     */
    public void drawItemHint(int x, int y, int mode) {
        if (mode == 0) {
            if (this.game.itemIds[this.selectedIndex] > -1) {
                this.game.drawTextList(this.originX + x + 5, this.originY + y + 22 - 40, 0, 3, -10, 7, 8, true);
            }
        } else if (mode == 1 && this.game.altItemIds[this.selectedIndex] > -1) {
            this.game.drawTextList(this.originX + x + 5, this.originY + y + 22 - 40, 0, 3, -10, 7, 8, true);
        }
        if (!this.popupOpen && this.game.tickCount % 15 == 0) {
            this.game.scrollBy(3);
        }
    }

    /**
     * Modes 0 and 1 draw the popup text for the bag or second bag. Mode 3 shows the quest detail
     * for row slotIndex with its title.
     */
    public void drawItemDetail(int x, int y, int mode) {
        int lineGap = 16;
        if (mode == 0) {
            if (this.game.itemIds[this.selectedIndex] > -1) {
                this.game.drawTextList(this.originX + x + 5, this.originY + y + 22 - 56 - 7, 0, 5, -10, 7, 2, false);
            }
        } else if (mode == 1) {
            if (this.game.altItemIds[this.selectedIndex] > -1) {
                this.game.drawTextList(this.originX + x + 5, this.originY + y + 22 - 56 - 7, 0, 5, -10, 7, 2, false);
            }
        } else if (mode == 3) {
            drawWindow(this.originX + 43 - 20, this.originY + 33 - 20, 134, 26, 16617984, 8344101, 16759689, false);
            this.game.drawRectAt(this.originX + 8 - 10, this.originY + 56 - 15, 180, 124, 16230979);
            this.game.drawTextCentered(this.taskLines[this.slotIndex - 1].trim(), 1, this.originY + y + 30 - 19, 7216689);
            this.game.drawTextList(this.originX + x - 7 - 15, this.originY + y + 22 + lineGap + 10, 0, 5, -1, -1, 4, true);
        }
    }

    /**
     * Loads goods text (data 21) for subTab 0 or bag text (data 20) for subTab 1, skipping empty
     * cells.
     */
    public void refreshSelection() {
        if (this.subTab == 0) {
            if (this.game.indexMap[this.selectedIndex] > -1) {
                this.game.loadData(21, this.game.indexMap[this.selectedIndex], this.game.menuState[this.selectedIndex], this.game.menuFlags[this.selectedIndex]);
            }
        } else if (this.subTab == 1 && this.game.itemIds[this.selectedIndex] > -1) {
            this.game.loadData(20, this.game.itemIds[this.selectedIndex], this.game.itemQuantities[this.selectedIndex], this.game.itemLevels[this.selectedIndex]);
        }
    }

    public void paintBackground() {
        // Only the menu draws the world frame behind itself; shop screens draw their own full
        // frame.
        if (!this.shopMode) {
            this.logic.paintFrame();
        }
    }

    /**
     * Paints the view that the cursor fields describe. Drawing also advances two frame-based
     * sequences: the post-upgrade save through refreshStep, and the system-tab save through
     * selectedIndex 0 to 2.
     */
    public void drawScreen() {
        if (this.shopMode) {
            drawShopFrame();
            if (this.menuType != 4) {
                if (this.menuType == 3) {
                    drawItemList(this.originX, this.originY, this.game.indexMap, this.game.menuSize);
                } else if (this.slotIndex > 0) {
                    if (this.menuType == 10) {
                        drawCraftSelect();
                    } else if (this.menuType == 2) {
                        if (this.subTab == 0) {
                            drawItemList(this.originX, this.originY, this.game.indexMap, this.game.menuSize);
                        } else if (this.subTab == 1) {
                            drawItemList(this.originX, this.originY, this.game.itemIds, this.game.bagSize);
                        } else {
                            drawCraftSelect();
                        }
                    } else if (this.menuType == 1) {
                        if (this.subTab == 0) {
                            drawItemList(this.originX, this.originY, this.game.indexMap, this.game.menuSize);
                        } else if (this.subTab == 1) {
                            drawItemList(this.originX, this.originY, this.game.itemIds, this.game.bagSize);
                        }
                    }
                }
            }
            // save a frame after crafting so the result is shown first
            if (this.refreshStep > 0) {
                // Step 1 lets one frame pass, step 2 writes the game state and slot 0, and step 3
                // ends the sequence.
                if (this.refreshStep == 1) {
                    this.refreshStep++;
                } else if (this.refreshStep == 2) {
                    this.game.writeGameState();
                    this.logic.updateMaxMp();
                    this.game.writeSlot(0);
                    this.refreshStep++;
                } else if (this.refreshStep == 3) {
                    this.refreshStep = 0;
                }
            }
        } else {
            drawPanelFrame(false);
            switch (this.tabIndex) {
                case 1:
                    drawStatus();
                    break;
                case 2:
                    drawEquipment();
                    // The popup reuses the equipment text list: for the bag cell when one is
                    // highlighted, otherwise for the equipped item.
                    if (this.popupOpen) {
                        drawBackdrop();
                        if (this.popupOpen) {
                            if (this.selectedIndex > -1) {
                                if (this.game.indexMap[this.selectedIndex] > -1) {
                                    this.game.drawTextList(this.originX + 15 + 2 - 10, this.originY + 74 + 22 - 56 - 20 - 7, 0, 5, -11, 6, 6, false);
                                }
                                break;
                            }
                            if (this.game.equipIds[this.slotIndex - 1] > -1) {
                                this.game.drawTextList(this.originX + 15 + 2 - 10, this.originY + 74 + 22 - 56 - 20 - 7, 0, 5, -11, 6, 6, false);
                            }
                        }
                    }
                    break;
                case 3:
                    drawItems();
                    if (this.selectedIndex > -1) {
                        drawItemHint(-3, 105, this.slotIndex - 1);
                    }
                    if (this.popupOpen) {
                        drawBackdrop();
                        drawItemDetail(-3, 90, this.slotIndex - 1);
                        break;
                    }
                    // The action menu shows only for a cell whose id is above 0. Otherwise message
                    // 14 is raised from here.
                    if (this.targeting) {
                        if (this.slotIndex == 1 && this.game.itemIds[this.selectedIndex] > 0) {
                            drawActionMenu(this.subAction);
                            break;
                        }
                        if (this.slotIndex == 2 && this.game.altItemIds[this.selectedIndex] > 0) {
                            drawActionMenu(2);
                            break;
                        }
                        this.game.setMessage(14, 0);
                        break;
                    }
                    // The discard panel is drawn by game, with true selecting the second bag.
                    if (this.amountMode) {
                        if (this.slotIndex == 1) {
                            this.game.drawDiscardPanel(false);
                            break;
                        }
                        this.game.drawDiscardPanel(true);
                    }
                    break;
                case 4:
                    if (this.selectedIndex < 0) {
                        drawSkillMenu();
                    } else if (this.slotIndex == 1 && this.selectedIndex > -1) {
                        drawCombatSkills();
                    } else if (this.slotIndex == 2 && this.selectedIndex > -1) {
                        drawStyles();
                    } else if (this.slotIndex == 3 && this.selectedIndex > -1) {
                        drawInnerSkills();
                    }
                    // The popup shows the title and text of a learned entry in the current skill
                    // group.
                    if (this.popupOpen) {
                        drawBackdrop();
                        if (this.slotIndex == 1) {
                            if (this.selectedIndex > -1 && this.logic.masteryLevels[this.selectedIndex + 16] > 0) {
                                this.game.drawTextCentered(this.tables.title, 0, this.originY + 24 + 5 - 7, 7216689);
                                this.game.drawTextList(this.originX + 8 + 8 + 8 - 15, this.originY + 74 + 22 - 56 + 5 + 18 - 7 - 2, 0, 5, -10, 7, 4, false);
                            }
                            break;
                        }
                        if (this.slotIndex == 2) {
                            if (this.selectedIndex > -1 && this.logic.masteryLevels[this.selectedIndex * 2 + 6] > 0) {
                                this.game.drawTextCentered(this.tables.title, 0, this.originY + 24 + 5 - 7, 7216689);
                                this.game.drawTextList(this.originX + 8 + 8 + 8 - 15, this.originY + 74 + 22 - 56 + 5 + 18 - 7 - 12 + 7, 0, 5, -10, 7, 4, false);
                            }
                            break;
                        }
                        if (this.selectedIndex > -1 && this.logic.masteryLevels[this.selectedIndex] > 0) {
                            this.game.drawTextCentered(this.tables.title, 1, this.originY + 24 + 5 - 7, 7216689);
                            this.game.drawTextList(this.originX + 8 + 8 + 8 - 15, this.originY + 74 + 22 - 56 + 5 + 18 - 4 - 7, 0, 5, -10, 7, 4, false);
                        }
                        break;
                    }
                    if (this.targeting) {
                        drawActionMenu(2);
                    }
                    break;
                case 5:
                    if (!this.detailOpen) {
                        drawQuests();
                        break;
                    }
                    drawItemDetail(28, 8, 3);
                    break;
                case 6:
                    // Save: the frame with selectedIndex 0 draws status text 7 and advances. The
                    // next frame writes the state and slot 0. The one after clears the selection
                    // and shows message 0.
                    if (this.selectedIndex > -1) {
                        switch (this.slotIndex) {
                            case 2:
                                drawSystemMenu();
                                this.game.drawStatusText(7);
                                if (this.selectedIndex == 0) {
                                    this.selectedIndex++;
                                    break;
                                }
                                if (this.selectedIndex == 1) {
                                    this.game.writeGameState();
                                    this.logic.updateMaxMp();
                                    this.game.writeSlot(0);
                                    this.selectedIndex++;
                                    break;
                                }
                                if (this.selectedIndex == 2) {
                                    this.selectedIndex = -1;
                                    this.game.setMessage(0, 0);
                                }
                                break;
                            case 3:
                                this.game.drawTextCentered(this.tables.title, 1, this.originY + 34 - 24, 7019569);
                                this.game.drawImageAt(this.imageSets[0][15], this.originX + 47 - 10, this.originY + 31 + 5 - 20);
                                this.game.drawImageAt(this.imageSets[0][16], this.originX + 126 + 10, this.originY + 31 + 5 - 20);
                                drawWindow(this.originX + 12 + 15 - 15, this.originY + 38 + 4 + 9 - 20, 152, 130, 16617984, 8344101, 16773070, true);
                                this.game.drawTextList(this.originX + 21 + 15 + 5 - 10, this.originY - 14 + 4 + 15 - 8, 50, 5, -1, -1, 4, true);
                                break;
                            case 4:
                                this.game.drawTextCentered(this.mainMenuLabels[3], 1, this.originY + 34 - 15, 7019569);
                                drawWindow(this.originX + 8 + 30 - 10, this.originY + 27 + 21 - 10, 124, 113, 16617984, 8344101, 15127453, true);
                                this.game.drawSettingsList(this.imageSets[3], this.originX + 1 + 30, this.originY - 7 + 21, this.game.selectedRow);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    drawSystemMenu();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Practice as a percent of the amount needed at the current level L. Inner skills (0 to 5)
     * need L * 30 * L / 2, so level 4 needs 240 and 120 practice gives 50. Entries 6 to 21 need L
     * * 60 * L * 2 / 3 (level 3 needs 360), and 22 and up need L * 100. Level 0 gives 0.
     */
    private int getSkillPercent(int skillIndex) {
        int percent = 0;
        if (skillIndex < 6) {
            int denom = this.logic.masteryLevels[skillIndex] * 30 * this.logic.masteryLevels[skillIndex] / 2;
            if (denom > 0) {
                percent = this.logic.practice[skillIndex] * 100 / denom;
            }
        } else if (skillIndex < 16) {
            int denom = this.logic.masteryLevels[skillIndex] * 60 * this.logic.masteryLevels[skillIndex] * 2 / 3;
            if (denom > 0) {
                percent = this.logic.practice[skillIndex] * 100 / denom;
            }
        } else if (skillIndex < 22) {
            int denom = this.logic.masteryLevels[skillIndex] * 60 * this.logic.masteryLevels[skillIndex] * 2 / 3;
            if (denom > 0) {
                percent = this.logic.practice[skillIndex] * 100 / denom;
            }
        } else {
            int denom = this.logic.masteryLevels[skillIndex] * 100;
            if (denom > 0) {
                percent = this.logic.practice[skillIndex] * 100 / denom;
            }
        }
        return percent;
    }

    /**
     * Like drawWindow but with four corner images from imageSets[1][23] to imageSets[1][26]. Draws
     * nothing while Player2.isBlocked().
     */
    public void drawRoundWindow(int x, int y, int w, int h, int outer, int inner, int fill, boolean fillFlag) {
        if (Player2.isBlocked()) {
            return;
        }
        if (fillFlag) {
            this.game.fillRectAt(x, y, w, h, fill);
        }
        this.game.drawRectAt(x, y, w, h, outer);
        this.game.drawRectAt(x + 1, y + 1, w - 2, h - 2, inner);
        this.game.drawImageAt(this.imageSets[1][23], x, y);
        this.game.drawImageAt(this.imageSets[1][26], x, y + h - this.imageSets[1][26].getHeight());
        this.game.drawImageAt(this.imageSets[1][24], x + w - this.imageSets[1][24].getWidth(), y);
        this.game.drawImageAt(this.imageSets[1][25], x + w - this.imageSets[1][25].getWidth(), y + h - this.imageSets[1][25].getHeight());
    }

    /**
     * Optional fill, two outlines one pixel apart, and corner images at the top left and bottom
     * right, placed by their own width and height.
     */
    public void drawWindow(int x, int y, int w, int h, int outer, int inner, int fill, boolean fillFlag) {
        if (fillFlag) {
            this.game.fillRectAt(x, y, w, h, fill);
        }
        this.game.drawRectAt(x, y, w, h, outer);
        this.game.drawRectAt(x + 1, y + 1, w - 2, h - 2, inner);
        this.game.drawImageAt(this.imageSets[0][2], x, y);
        this.game.drawImageAt(this.imageSets[0][3], x + w - this.imageSets[0][3].getWidth(), y + h - this.imageSets[0][3].getHeight());
    }

    /**
     * The outline is drawn one pixel larger than the fill, and the fill is painted over it.
     */
    private void drawFrameRect(int x, int y, int w, int h, int outer, int fill) {
        this.game.drawRectAt(x, y, w + 1, h + 1, outer);
        this.game.fillRectAt(x, y, w, h, fill);
    }

    /**
     * Two outlines offset by a pixel, with a fill two pixels smaller inside.
     */
    private void drawDoubleBorder(int x, int y, int w, int h, int outer, int inner, int fill) {
        this.game.drawRectAt(x, y, w - 1, h - 1, outer);
        this.game.drawRectAt(x + 1, y + 1, w - 1, h - 1, inner);
        this.game.fillRectAt(x + 1, y + 1, w - 2, h - 2, fill);
    }

    /**
     * Full-panel frame with a title box, drawn under popups and details. Draws nothing while
     * Player2.isBlocked().
     */
    private void drawBackdrop() {
        if (Player2.isBlocked()) {
            return;
        }
        this.game.drawFrame(this.originX + 4 - 10, this.originY + 4 - 3, 188, 157, 16617984, 8344101, 16774622);
        drawWindow(this.originX + 36 - 6, this.originY + 26 - 7 - 3, 117, 26, 16617984, 8344101, 16759689, true);
    }

    public void paint(boolean flag) {
        drawPanelFrame(flag);
        this.game.drawTextCentered(this.logic.mapName, 1, this.originY + 10 - 3, 0);
        // Centres the map image. 20 cells of 8 pixels in an area 240 wide start at (240 - 160) / 2
        // = 40, and the map sits 7 pixels below vertical centre.
        int startX = (this.game.areaWidth - this.logic.mapWidth * this.game.mapCellSize) / 2;
        int startY = (this.game.areaHeight - this.logic.mapHeight * this.game.mapCellSize) / 2 + 7;
        this.game.drawRectAt(startX - 1, startY - 1, this.logic.mapWidth * this.game.mapCellSize + 2, this.logic.mapHeight * this.game.mapCellSize + 2, 16230979);
        this.game.drawImageAt(this.logic.mapImage, startX, startY);
        // The cursor image is centred on the corner of the player's cell.
        this.game.drawImageAt(this.cursorImages[0], startX + this.logic.player.col * this.game.mapCellSize - this.cursorImages[0].getWidth() / 2, startY + this.logic.player.row * this.game.mapCellSize - this.cursorImages[0].getHeight() / 2);
    }
}
