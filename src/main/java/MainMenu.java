/*
 * Runs the title screen and the main menu as one Callback: key presses move between a title
 * prompt, a six-item list and a page for each item, and onPaint draws whichever of these the
 * fields select. inMenu separates the title from the menu, subState separates the list (-1) from
 * an open page (0 to 9), and selected picks the item, so onKeyPressed and onPaint have to agree on
 * all three. While game.choice is set and pending is -1, keys go to a yes/no dialog instead.
 * Confirming a new game there starts an animation, and onPaint ends it by calling game.startGame.
 * Work inside the pages is handed to GameCanvas key handlers and draw methods, and this class only
 * switches between them and draws the frame around them.
 */
import javax.microedition.lcdui.Image;

/** 主菜单覆盖层 — 新建游戏 / 读档 / 帮助 / 设置 / 关于 / 退出 */
public class MainMenu implements Callback {

    // ── 状态 ──
    GameCanvas game;
    DataTable tables;
    Image[][] sprites;
    /**
     * False while the title prompt shows. The first key press on the title sets it true, and no
     * shown code sets it back.
     */
    boolean inMenu = false;
    boolean ready = false;
    /**
     * Index into menuItems. While a page is open it also picks which key handler and which draw
     * code run.
     */
    int selected = 0;
    /**
     * Subtracted from each item index when rows are placed, so a value of 1 would draw item 1
     * where item 0 sits. Only enter sets it, and always to 0.
     */
    int scrollOffset = 0;
    /**
     * -1 shows the item list, and 0 to 9 shows the page of the selected item and routes keys to
     * its handler. Values of 10 or more get neither keys nor page content here.
     */
    int subState = -1;
    /**
     * -1 means nothing is pending. Only then can game.choice send keys into the dialog branch of
     * onKeyPressed.
     */
    int pending;
    int[] stats;

    /**
     * The order matches the selected-index switches in onKeyPressed and onPaint: new game, load, help,
     * settings, about, exit.
     */
    String[] menuItems = {"新的历练", "重出江湖", "游戏帮助", "环境设定", "关    于", "退出江湖"};
    /**
     * Bounds both the wrap of selected and the draw loop, so it has to equal the length of
     * menuItems.
     */
    int itemCount = 6;

    // ── 数据表 ──
    byte[][] byteTable;
    int[][] intTable;
    byte[][] binaryData;
    int[][] intData;
    Image[][] images;
    Image[] portraits;

    int tick = 0;
    int lastKey = 0;
    int touchIndex = 0;
    int lastSelection = -1;

    // ── 构造 ──
    MainMenu(GameCanvas game) {
        this.game = game;
        this.tables = game.tables;
        // Only the outer arrays are allocated. Their rows stay null until something loads into
        // them.
        sprites = new Image[3][];
        images = new Image[2][];
        byteTable = new byte[1][];
        intTable = new int[1][];
        binaryData = new byte[1][];
        intData = new int[1][];
        game.highRes = false;
        // pending starts at -1, so a dialog raised through game.choice can take keys right away.
        resetPending();
    }

    public void resetPending() {
        pending = -1;
    }

    /**
     * After this, sprites is null, so it has to be set again before onPaint, or the new-game or
     * settings entry, runs.
     */
    public void releaseResources() {
        sprites = null;
        images = null;
        portraits = null;
        game.releaseIconImages();
        game.releaseFsImages();
    }

    /** 菜单按键处理 */
    public void onKeyPressed(int key) {
        // The whole handler is skipped while the start animation runs, so no key reaches the menu
        // until onPaint clears animating and starts the game.
        if (!game.animating ) {
            boolean dialogActive = false;
            // noEnemies blocks all input here, the dialog included.
            if (game.noEnemies) {
                return;
            } else if (pending < 0 && game.choice > -1) {
                dialogActive = true;
            }

            // With a nonzero choice the dialog is a yes/no prompt: one key pair calls toggleYesNo,
            // another calls swapYesNo, the confirm keys act on the current choice and -6 closes
            // it. With choice 0 it only waits for a confirm key or -6 to close. Every dialog key
            // returns before the menu code.
            if (dialogActive) {
                if (game.choice != 0) {
                    if (key != -3 && key != 52) {
                        if (key != -4 && key != 54) {
                            if (key != -5 && key != 53 && key != -7) {
                                if (key == -6) {
                                    game.choice = -1;
                                }
                            } else if (inMenu) {
                                // Choice 1 acts on the selected item: for new game it steps from
                                // the stats panel to the save list or starts the game, and for
                                // load it loads the slot. delay is reset to -1 in both cases.
                                if (game.choice == 1) {
                                    switch (selected) {
                                        case 0:
                                            // A negative selectedRow means the stats panel is
                                            // showing. The first confirm moves to the list at 0,
                                            // and the second clears the save and starts the
                                            // animation.
                                            if (game.selectedRow < 0) {
                                                game.selectedRow = 0;
                                            } else {
                                                game.clearSave();
                                                game.animationTick = 0;
                                                game.animating = true;
                                            }
                                            break;
                                        case 1:
                                            game.loadSlot();
                                    }

                                    // choice is read again after the calls above. If it is 0 at
                                    // this point, the dialog stays open as a message.
                                    if (game.choice != 0) {
                                        game.choice = -1;
                                    }

                                    game.delay = -1;
                                } else if (game.choice == 2) {
                                    // Choice 2 loads only for the load item, but it closes the
                                    // dialog for every item.
                                    if (selected != 0 && selected == 1) {
                                        game.loadSlot();
                                    }

                                    game.choice = -1;
                                    game.delay = -1;
                                }
                            }
                        } else {
                            game.swapYesNo();
                        }
                    } else {
                        game.toggleYesNo();
                    }
                } else if (key == -6 || key == -5 || key == 53 || key == -7) {
                    if (inMenu) {
                        game.choice = -1;
                    } else if (game.dialogLines[0] == "保存空間が") {
                        game.choice = -1;
                    }
                }
                return;
            }

            // Outside a dialog, the list takes confirm and move keys, and an open page passes
            // every key to the handler of the selected item.
            if (inMenu) {
                if (subState < 0) {
                    switch (key) {
                        case -7:
                        case -5:
                        case 53:
                            // Each page resets subState to 0 and sets selectedRow to the value its
                            // draw code reads.
                            switch (selected) {
                                case 0:
                                    game.charIndex = 0;
                                    subState = 0;
                                    game.selectedRow = -1;
                                    sprites[2] = null;
                                    game.loadImages(11, "u/i_2.ida", 2, 0);
                                    game.loadImages(22, "u/tfs.ida", 0, 0);
                                    // heroStats must exist before initStats and rollStats write its
                                    // eight entries.
                                    game.heroStats = new int[8];
                                    initStats();
                                    rollStats(0);
                                    game.restoreSaves();
                                    game.loadFsImages();
                                    break;
                                case 1:
                                    subState = 0;
                                    game.selectedRow = 0;
                                    game.savedIndex = 0;
                                    game.restoreSaves();
                                    break;
                                case 2:
                                    subState = 0;
                                    game.loadData(22, subState, 0, 0);
                                    game.selectedRow = 0;
                                    game.cursor = 0;
                                    break;
                                case 3:
                                    sprites[1] = null;
                                    game.loadImages(11, "u/i_3.ida", 1, 0);
                                    subState = 0;
                                    game.selectedRow = 0;
                                    game.cursor = 0;
                                    break;
                                case 4:
                                    subState = 0;
                                    game.selectedRow = 0;
                                    break;
                                case 5:
                                    // The exit item hands control to the application's exit
                                    // without changing any menu state.
                                    game.app.exitApp();
                            }
                            break;
                        // Moving past either end wraps. With itemCount 6, selected 5 plus one
                        // becomes 0, and 0 minus one becomes 5.
                        case -2:
                        case 56:
                            ++selected;
                            if (selected > itemCount - 1) {
                                selected = 0;
                            }
                            break;
                        case -1:
                        case 50:
                            --selected;
                            if (selected < 0) {
                                selected = itemCount - 1;
                            }
                    }
                } else if (subState < 10) {
                    switch (selected) {
                        case 0:
                            game.handleSaveListKey(0, key);
                            break;
                        case 1:
                            game.handleSaveListKey(1, key);
                            break;
                        case 2:
                            game.handleHelpKey(key);
                            break;
                        case 3:
                            game.handleSettingsKey(key);
                            break;
                        case 4:
                            game.handleCreditsKey(key);
                    }

                    // -6 leaves the page only after its handler has already received the key.
                    if (key == -6) {
                        subState = -1;
                    }
                }
            } else {
                // The first key on the title picks the starting item from whether a save exists,
                // then opens the menu. The key itself has no other effect.
                if (game.hasAnySave()) {
                    selected = 1;   // 有存档→选"重出江湖"
                } else {
                    selected = 0;   // 无存档→选"新的历练"
                }
                enter();
                inMenu = true;
            }
        }
    }

    /** 进入主菜单 */
    public void enter() {
        // Puts the list back at its top and loads the icon images the menu uses. releaseResources
        // frees these again.
        inMenu = true;
        scrollOffset = 0;
        touchIndex = 0;
        game.loadIconImages();
    }

    public void showEffect(int type, int x, int y) {
        // Negative types are ignored. Otherwise the type and the position go to loadData with 11
        // as its first argument.
        if (type > -1) {
            game.loadData(11, type, x, y);
        }
    }

    /**
     * Callback hooks with nothing to do here. All menu input arrives through onKeyPressed.
     */
    public void onTick() {
    }

    public void onKeyRepeat(int key) {
    }

    public void onKeyReleased(int key) {
    }

    /** 渲染入口 */
    public void onPaint() {
        int centerX = 0;
        int centerY = 0;
        // Everything is redrawn on each call, starting with the full-screen background from
        // sprites[0][13], so sprites[0] has to be loaded before the first paint.
        game.reloadListImages();
        game.drawImageAt(sprites[0][13], 0, 0);
        centerX = 0;
        centerY = 0;
        // Centres the 140 by 144 menu box in the play area. For a 240 by 320 area, menuX is 50 and
        // menuY is 88.
        int menuX = (game.areaWidth - 140) / 2;
        int menuY = (game.areaHeight - 144) / 2;
        if (!inMenu) {
            // 标题界面：操作提示
            game.onStatus("", "終了");
            // Blinks the prompt. Of every six values of stateTimer, only 4 and 5 draw it, so it
            // shows for two steps and hides for four.
            if (GameCanvas.stateTimer % 6 > 3) {
                game.drawImageAt(sprites[0][16],
                    game.originX - sprites[0][16].getWidth() / 2,
                    game.areaHeight - 50);
            }
        } else {
            // 主菜单
            int titleOffX = 0;
            drawBorder(menuX + titleOffX, menuY + centerY, 0);

            if (subState < 0) {
                // 菜单选项列表
                game.onStatus("確認", "取消");
                // The list panel starts 25 pixels left of menuX and 12 above menuY. It spans 124
                // by 148, with the four corner images at its edges.
                game.fillRectAt(menuX + titleOffX + 33 - 10 - 15, menuY + centerY + 18 - 30, 124, 148, 3218440);
                game.drawRectAt(menuX + titleOffX + 32 - 10 - 15, menuY + centerY + 17 - 30, 126, 150, 11440739);
                game.drawImageAt(sprites[0][21], menuX + titleOffX + 33 - 10 - 15, menuY + centerY + 17 - 30);
                game.drawImageAt(sprites[0][22], menuX + titleOffX + 33 + 71 + 10 + 15, menuY + centerY + 17 - 30);
                game.drawImageAt(sprites[0][23], menuX + titleOffX + 33 + 71 + 10 + 15, menuY + centerY + 17 + 94 + 22);
                game.drawImageAt(sprites[0][24], menuX + titleOffX + 33 - 10 - 15, menuY + centerY + 17 + 94 + 22);

                // Rows are 21 pixels apart. With menuY 88 and scrollOffset 0, item 0 sits at y 91
                // and item 5 at y 196. The selected item differs only in its color.
                for (int i = 0; i < itemCount; i++) {
                    if (i == selected) {
                        game.drawTextCentered(menuItems[i], 1, menuY + 33 + centerY + (i - scrollOffset) * 21 - 30, 2621421);
                    } else {
                        game.drawTextCentered(menuItems[i], 1, menuY + 33 + centerY + (i - scrollOffset) * 21 - 30, 15914866);
                    }
                }

                game.drawIconCentered(menuX - 5, menuY + 25, 0, 0, 0);
            }

            // For an open page this draws the header bar and the item title, and the GameCanvas
            // call for the selected item fills the body.
            if (subState > -1) {
                // 子菜单内容
                drawFrame(menuX + titleOffX, menuY + centerY);
                if (subState < 10) {
                    game.drawTextCentered(menuItems[selected], 1 + titleOffX, menuY + 17 + centerY - 28, 16770935);
                    game.drawImageAt(game.images[13], menuX + 108, menuY + 145);

                    switch (selected) {
                        case 0:
                            // A negative selectedRow marks the stats-roll step set by the new-game
                            // entry.
                            if (game.selectedRow < 0) {
                                game.drawStatsPanel(menuX + titleOffX, menuY + centerY);
                            } else {
                                game.drawSaveList(game.selectedRow, menuX + titleOffX, menuY + centerY);
                                if (game.animating) {
                                    game.drawStatusText(11);
                                    // The game starts from the draw pass once animationTick passes
                                    // 20. onKeyPressed resets it to 0 when the start is confirmed.
                                    if (game.animationTick > 20) {
                                        game.animating = false;
                                        game.startGame();
                                    }
                                }
                            }
                            break;
                        case 1:
                            game.onStatus("確認", "取消");
                            game.drawSaveList(game.selectedRow, menuX + titleOffX, menuY + centerY);
                            break;
                        case 2:
                            game.onStatus("", "取消");
                            game.drawTextCentered(tables.title, centerX + 2, menuY + 36 + centerY - 20, 16777215);
                            game.drawSlotImage(8, menuX + 25, menuY + 38 - 18 + centerY);
                            game.drawSlotImage(9, menuX + 113, menuY + 38 - 18 + centerY);
                            game.drawTextList(menuX - 10, menuY - 5, 50, 4, -1, -1, 0, true);
                            break;
                        case 3:
                            game.onStatus("", "取消");
                            game.drawSettingsList(sprites[1], menuX + 10, menuY - 9, game.selectedRow);
                            break;
                        case 4:
                            game.drawCredits();
                    }
                }
            }
        }
    }

    /** 绘制子菜单框架边框和填充 */
    public void drawFrame(int x, int y) {
        // Three nested layers, outlines of 144 by 24 and 142 by 22 around a 140 by 20 fill, start
        // 16 pixels above y. The page title is drawn across this bar.
        game.drawRectAt(x + 13 - 15, y + 14 - 30, 144, 24, 13355979);
        game.drawRectAt(x + 14 - 15, y + 15 - 30, 142, 22, 13860608);
        game.fillRectAt(x + 15 - 15, y + 16 - 30, 140, 20, 10365957);
    }

    /** 绘制主菜单边框和角落装饰 */
    public void drawBorder(int x, int y, int color) {
        // 上下各5条边框线
        game.drawLineAt(x + 9 - 15, y + 6 - 30, x + 9 + 123 + 15, y + 6 - 30, 4272651);
        // Each offset carries an extra -15 or +15 horizontally and -30 or +30 vertically, so the
        // frame reaches 15 pixels further to each side and 30 further up and down than the 140 by
        // 144 box. The top lines land at y - 24 to y - 20.
        game.drawLineAt(x + 9 - 15, y + 7 - 30, x + 9 + 123 + 15, y + 7 - 30, 10900301);
        game.drawLineAt(x + 9 - 15, y + 8 - 30, x + 9 + 123 + 15, y + 8 - 30, 9387577);
        game.drawLineAt(x + 9 - 15, y + 9 - 30, x + 9 + 123 + 15, y + 9 - 30, 7616795);
        game.drawLineAt(x + 9 - 15, y + 10 - 30, x + 9 + 123 + 15, y + 10 - 30, 4272651);
        // The bottom lines land at y + 162 to y + 166 and share the span x - 6 to x + 147 with the
        // top ones.
        game.drawLineAt(x + 9 - 15, y + 132 + 30, x + 9 + 123 + 15, y + 132 + 30, 4272651);
        game.drawLineAt(x + 9 - 15, y + 133 + 30, x + 9 + 123 + 15, y + 133 + 30, 10900301);
        game.drawLineAt(x + 9 - 15, y + 134 + 30, x + 9 + 123 + 15, y + 134 + 30, 9387577);
        game.drawLineAt(x + 9 - 15, y + 135 + 30, x + 9 + 123 + 15, y + 135 + 30, 7616795);
        game.drawLineAt(x + 9 - 15, y + 136 + 30, x + 9 + 123 + 15, y + 136 + 30, 4272651);
        // 多层内框
        game.drawRectAt(x + 10 - 15, y + 11 - 30, 150, 182, 0);
        // The nested rectangles step inward one pixel per layer from x - 5, y - 19.
        game.drawRectAt(x + 11 - 15, y + 12 - 30, 148, 180, 14145495);
        game.drawRectAt(x + 12 - 15, y + 13 - 30, 146, 178, 5197647);
        // Only this fill takes the color argument, and onPaint passes 0.
        game.fillRectAt(x + 13 - 15, y + 14 - 30, 144, 176, color);
        // 四角装饰
        game.drawImageAt(sprites[0][0], x - 15, y - 30);
        // The right and bottom corners subtract the image size, so each image ends flush at x +
        // 155 or y + 174 whatever its size.
        game.drawImageAt(sprites[0][1], x + 140 - sprites[0][1].getWidth() + 15, y - 30);
        game.drawImageAt(sprites[0][2], x - 15, y + 144 - sprites[0][2].getHeight() + 30);
        game.drawImageAt(sprites[0][3], x + 140 - sprites[0][3].getWidth() + 15, y + 144 - sprites[0][3].getHeight() + 30);
        // 左右竖线
        game.drawLineAt(x + 6 - 15, y + 20 - 30, x + 6 - 15, y + 20 + 103 + 30, 3680026);
        // The side lines run from y - 10 to y + 153, three pixels wide at x - 9 and at x + 146.
        game.drawLineAt(x + 7 - 15, y + 20 - 30, x + 7 - 15, y + 20 + 103 + 30, 15844864);
        game.drawLineAt(x + 8 - 15, y + 20 - 30, x + 8 - 15, y + 20 + 103 + 30, 3680026);
        game.drawLineAt(x + 131 + 15, y + 20 - 30, x + 131 + 15, y + 20 + 103 + 30, 3680026);
        game.drawLineAt(x + 132 + 15, y + 20 - 30, x + 132 + 15, y + 20 + 103 + 30, 15844864);
        game.drawLineAt(x + 133 + 15, y + 20 - 30, x + 133 + 15, y + 20 + 103 + 30, 3680026);
        // 底部矩形框
        game.drawRectAt(x + 13 - 15, y + 110 + 30, 144, 20, 11440739);
    }

    /** 释放全部数据表 */
    public void releaseTables() {
        // images is cleared here as in releaseResources, so after either call it stays null until
        // reassigned.
        byteTable = null;
        intTable = null;
        binaryData = null;
        intData = null;
        images = null;
    }

    /** 初始化角色属性：8项初始值 */
    public void initStats() {
        // Base values for both four-stat groups. rollStats calls this first, so a new roll
        // replaces the earlier bonus instead of adding to it.
        game.heroStats[0] = 17;
        game.heroStats[1] = 5;
        game.heroStats[2] = 10;
        game.heroStats[3] = 8;
        game.heroStats[4] = 12;
        game.heroStats[5] = 10;
        game.heroStats[6] = 8;
        game.heroStats[7] = 10;
    }

    /** 随机分配属性加点（10点可分配） */
    public void rollStats(int charId) {
        // Points go to four consecutive stats of charId. heroStats holds eight, so charId can only
        // be 0 or 1.
        int totalPoints = 10;
        int str = 0;
        int mag = 0;
        int dex = 0;
        int vit = 0;
        initStats();
        str = rollTier();
        mag = rollTier();
        // str and mag are each 1 to 5, so remaining is 0 to 8.
        int remaining = totalPoints - (str + mag);
        int alloc1;
        // With more than 5 points left, a third tier roll goes to dex, and any excess over 5 is
        // partly moved back into dex. For example, remaining 7 and dex 1 give rest 6; 6/2 - 6%2 =
        // 3, so dex becomes 4, rest becomes 3, and all 10 points are used.
        if (remaining > 5) {
            dex = rollTier();
            int rest = remaining - dex;
            if (rest < 0) {
                rest = 0;
            } else if (rest > 5) {
                dex += rest / 2 - rest % 2;
                rest -= rest / 2 - rest % 2;
            }
            alloc1 = rest;
        } else {
            // With 5 or fewer left, dex takes a random share and the fourth stat gets the
            // remainder. A result above remaining is clamped so the fourth stat gets 0.
            dex = game.randomRange(0, remaining);
            int rest = remaining - dex;
            if (rest < 0) {
                rest = 0;
            }
            alloc1 = rest;
        }
        // 累加到该角色的四项属性
        game.heroStats[charId * 4 + 0] += str;
        game.heroStats[charId * 4 + 1] += mag;
        game.heroStats[charId * 4 + 2] += dex;
        game.heroStats[charId * 4 + 3] += alloc1;
    }

    /** 等级分层随机 */
    public int rollTier() {
        int rank = 0;
        int tier = 0;
        // Rolls below 15, 55, 85 and 97 give tiers 1 to 4, and anything higher gives 5. The bands
        // are 15, 40, 30 and 12 wide, and tier 5 takes what remains of randomRange(0, 100).
        int roll = game.randomRange(0, 100);
        if (roll < 15) {
            tier = 1;
        } else if (roll < 55) {
            tier = 2;
        } else if (roll < 85) {
            tier = 3;
        } else if (roll < 97) {
            tier = 4;
        } else {
            tier = 5;
        }
        return tier;
    }
}
