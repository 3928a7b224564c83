import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static final int KEY_FIRE = -5;
    public static final int KEY_RIGHT_SOFT = -7;
    private static String appTag = "ssky";
    boolean active2;
    int lastResult;
    boolean dirty2;
    byte dataFlag;
    int itemCount;
    int enemyCount;
    int entryCount;
    int gold;
    int maxMp;
    int charIndex;
    int pageIndex;
    int[] itemIds;
    int[] enemyTypes;
    int[] enemyLevels;
    int[] cachedBoard;
    int[] altItemIds;
    int[] entryFlags;
    int[] indexMap;
    int[] menuState;
    int[] menuFlags;
    int[] cachedSlots;
    int[] skillFlags;
    int[] cellValues;
    int cursorIndex;
    int menuCursor;
    boolean highRes;
    byte arrangement;
    byte[] ids;
    int[] values;
    int[] extras;
    int gold2;
    int[] frames;
    String[] labels;
    String[] itemDescs;
    int dataSize;
    byte lastSaveState;
    Image[] images;
    static final int IMAGE_SLOTS = 11;
    int lastCount;
    int counter;
    int originX;
    int originY;
    static final int MODE_GAME = 9;
    byte[] saveBuf;
    Graphics graphics;
    SoundManager menuPanel;
    MoApp app;
    MainMenu menuScreen;
    Player2 shopScreen;
    DataTable itemTable;
    int savedIndex;
    int bgTileX;
    int mpValue;
    byte[] saveData;
    byte[] loadData;
    byte[] tmpData;
    byte[] keyBuffer;
    byte bgFrame;
    int sceneId;
    String playerName;
    Image logoImage;
    boolean listImagesLoaded;
    int baseY;
    int saveVersion;
    int checksum;
    boolean infoShown;

    // Reads the battle record of the current slot; mode 0 restores the live character,
    // other modes fill the slot summary, and mode 2 stops after the summary.
    public void loadBattleState(int mode) {
        String path;
        int length2 = 0;
        int offset = 0;
        int pos = 0;
        int length = 0;
        path = new StringBuffer().append(appTag).append("1.s").toString();
        // saveBuf holds two bytes per page. The byte at 9 + 2 * pageIndex picks record 3 or 4 of
        // the battle file, and the byte at 8 + 2 * pageIndex picks record 1 or 2 of the player
        // file.
        if (saveBuf[9 + pageIndex * 2] == 1) {
            length2 = 3;
        } else {
            length2 = 4;
        }
        byte[] data = RecordStoreUtil.loadRecord(path, pageIndex, length2);
        if (mode == 0) {
            charIndex = RecordStoreUtil.readInt(data, pos);
            pos += 4;
            shopScreen.stats.bagLen = RecordStoreUtil.readInt(data, pos);
            pos += 4;
            bgFrame = data[pos++];
            shopScreen.state = data[pos++];
        } else {
            cachedBoard[1 + pageIndex * 5] = RecordStoreUtil.readInt(data, pos);
            pos += 4;
            cachedBoard[2 + pageIndex * 5] = RecordStoreUtil.readInt(data, pos);
            pos += 4;
            cachedBoard[3 + pageIndex * 5] = data[pos++];
            cachedBoard[4 + pageIndex * 5] = data[pos++];
            // Marks this page's five-int summary as filled. drawItemList shows the stored values
            // only when this is 1.
            cachedBoard[0 + pageIndex * 5] = 1;
            if (mode == 2) {
                Object tab = null;
                return;
            }
        }
        sceneId = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        gold = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        maxMp = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        // Both branches above consume exactly 10 bytes, so this block starts at byte 22 in every
        // mode. The five slot entries take 7 bytes each, ending at byte 57.
        for (int i = 0; i < 5; i++) {
            // cachedSlots, skillFlags and cellValues must have been allocated by allocateStats
            // before a mode 0 or 1 call, or this line throws.
            cachedSlots[i] = RecordStoreUtil.readInt(data, pos);
            pos += 4;
            skillFlags[i] = data[pos++];
            cellValues[i] = RecordStoreUtil.readUnsignedShort(data, pos);
            pos += 2;
        }
        // The count is a signed byte, so a stored value above 127 reads as negative and the array
        // allocation below throws. Enemy entries start at byte 58, 7 bytes each: three enemies
        // occupy bytes 58 to 78.
        enemyCount = data[pos++];
        clearEnemyArrays();
        itemIds = new int[enemyCount];
        enemyTypes = new int[enemyCount];
        enemyLevels = new int[enemyCount];
        for (int i = 0; i < enemyCount; i++) {
            itemIds[i] = RecordStoreUtil.readInt(data, pos);
            pos += 4;
            enemyTypes[i] = data[pos++];
            enemyLevels[i] = RecordStoreUtil.readUnsignedShort(data, pos);
            pos += 2;
        }
        Object tab = null;
    }

    public void loadPlayerData() {
        int checksum2;
        int color3 = 0;
        int color2 = 0;
        int length = 0;
        int offset = 0;
        String path = new StringBuffer().append(appTag).append("0.s").toString();
        if (saveBuf[8 + pageIndex * 2] == 1) {
            checksum2 = 1;
        } else {
            checksum2 = 2;
        }
        byte[] data = RecordStoreUtil.loadRecord(path, pageIndex, checksum2);
        saveVersion = RecordStoreUtil.readInt(data, length);
        length += 4;
        checksum = RecordStoreUtil.readInt(data, length);
        length += 4;
        bgTileX = RecordStoreUtil.readInt(data, length);
        length += 4;
        shopScreen.stats.hp = RecordStoreUtil.readInt(data, length);
        length += 4;
        shopScreen.stats.mp = RecordStoreUtil.readInt(data, length);
        length += 4;
        shopScreen.stats.exp = RecordStoreUtil.readInt(data, length);
        length += 4;
        shopScreen.stats.maxHp = RecordStoreUtil.readInt(data, length);
        length += 4;
        shopScreen.rank = RecordStoreUtil.readInt(data, length);
        length += 4;
        shopScreen.playerName = RecordStoreUtil.readInt(data, length);
        length += 4;
        shopScreen.bonus = RecordStoreUtil.readInt(data, length);
        length += 4;
        shopScreen.score = RecordStoreUtil.readInt(data, length);
        length += 4;
        arrangement = data[length++];
        for (int i = 0; i < 5; i++) {
            shopScreen.equipIds[i] = RecordStoreUtil.readInt(data, length);
            length += 4;
        }
        for (int i = 0; i < 2; i++) {
            shopScreen.skillIds[i] = RecordStoreUtil.readInt(data, length);
            length += 4;
            shopScreen.skillLevels[i] = data[length++];
        }
        clearItemArrays();
        altItemIds = new int[entryCount];
        entryFlags = new int[entryCount];
        // The entry count comes from the entryCount field, not from the record, so it must already
        // equal the count used when the record was written. Otherwise every later offset shifts by
        // 5 bytes per missing or extra entry.
        for (int i = 0; i < entryCount; i++) {
            altItemIds[i] = RecordStoreUtil.readInt(data, length);
            length += 4;
            entryFlags[i] = data[length++];
        }
        for (int i = 0; i < 15; i++) {
            shopScreen.spells[i] = RecordStoreUtil.readInt(data, length);
            length += 4;
        }
        for (int i = 0; i < 28; i++) {
            shopScreen.statA[i] = RecordStoreUtil.readInt(data, length);
            length += 4;
            shopScreen.statB[i] = RecordStoreUtil.readInt(data, length);
            length += 4;
            shopScreen.statC[i] = RecordStoreUtil.readInt(data, length);
            length += 4;
        }
        shopScreen.equipSlots[0] = RecordStoreUtil.readInt(data, length);
        length += 4;
        shopScreen.equipSlots[1] = data[length++];
        shopScreen.equipSlots[2] = data[length++];
        shopScreen.equipSlots[3] = RecordStoreUtil.readInt(data, length);
        length += 4;
        shopScreen.equipSlots[4] = RecordStoreUtil.readInt(data, length);
        length += 4;
        for (int i = 0; i < 4; i++) {
            ids[i] = data[length++];
            values[i] = RecordStoreUtil.readInt(data, length);
            length += 4;
            extras[i] = RecordStoreUtil.readInt(data, length);
            length += 4;
        }
        // An equip slot of -1 counts as empty. The flag is only ever set here, never cleared, so
        // an all-empty record keeps the earlier value.
        if (shopScreen.equipSlots[0] > -1 || shopScreen.equipSlots[1] > -1 || shopScreen.equipSlots[2] > -1 || shopScreen.equipSlots[3] > -1 || shopScreen.equipSlots[4] > -1) {
            shopScreen.dirty = true;
        }
        // Reset before counting so that filled equals the number of flagB entries above -1 in this
        // record, from 0 to 5.
        shopScreen.filled = 0;
        for (int i = 0; i < 5; i++) {
            shopScreen.flagA[i] = data[length];
            shopScreen.flagB[i] = data[length + 1];
            if (shopScreen.flagB[i] > -1) {
                shopScreen.filled++;
            }
            shopScreen.flagC[i] = data[length + 2];
            shopScreen.flagD[i] = data[length + 3];
            length += 4;
        }
        // With entryCount E, the buffer starts at byte 541 + 5E. That is 75 fixed bytes, 5E of
        // entries, 60 for spells, 336 for the stat triples, 14 for equipSlots, 36 for the
        // id/value/extra rows and 20 for the flag quads. For E = 0 it starts at byte 541.
        System.arraycopy(data, length, shopScreen.buffer, 0, shopScreen.bufSize);
        int length3 = length + shopScreen.bufSize;
        for (int i2 = 0; i2 < 5; i2++) {
            shopScreen.attrs[i2] = data[length3++];
        }
        shopScreen.timer = RecordStoreUtil.readInt(data, length3);
        int length4 = length3 + 4;
        shopScreen.tierA = data[length4++];
        shopScreen.tierB = data[length4++];
        shopScreen.stamp = RecordStoreUtil.readInt(data, length4);
        int length5 = length4 + 4;
        shopScreen.flagE = data[length5++];
        shopScreen.flagF = data[length5++];
        shopScreen.flagG = data[length5++];
        shopScreen.flagH = data[length5++];
        shopScreen.flagI = data[length5++];
        shopScreen.flagJ = data[length5++];
        shopScreen.flagK = data[length5++];
        shopScreen.finalScore = RecordStoreUtil.readInt(data, length5);
        length3 = length5 + 4;
        dataFlag = data[length3++];
        Object tab = null;
    }

    public void resetArrays() {
        clearEnemyArrays();
        clearItemArrays();
        // Sizes come from the current enemyCount and entryCount, so those must be set before the
        // call.
        itemIds = new int[enemyCount];
        enemyTypes = new int[enemyCount];
        enemyLevels = new int[enemyCount];
        altItemIds = new int[entryCount];
        entryFlags = new int[entryCount];
    }

    public void clearEnemyArrays() {
        itemIds = null;
        enemyTypes = null;
        enemyLevels = null;
    }

    public void clearItemArrays() {
        altItemIds = null;
        entryFlags = null;
    }

    public void allocateStats() {
        // Allocates only once, so repeated calls keep the existing values.
        if (cachedSlots == null) {
            cachedSlots = new int[5];
            skillFlags = new int[5];
            cellValues = new int[5];
        }
    }

    public void releaseStats() {
        Object tab = null;
        // Skipped while Player2 reports busy, so the slot arrays are never dropped in that state.
        if (Player2.isBusy()) {
            return;
        }
        cachedSlots = null;
        skillFlags = null;
        cellValues = null;
    }

    public void showHint(int type) {
        // A -1 entry means the slot was filtered out or never mapped, so no dialog opens. indexMap
        // must already have been built by buildMenu.
        if (indexMap[type] > -1) {
            openDialog(10, indexMap[type], 0, 0);
        }
    }

    // Fills the menu entry table for the given category; entries whose kind is not allowed
    // by p1 (kinds 1 and 3) or p2 (kind 2) are marked -1.
    public void buildMenu(int type, boolean p1, boolean p2) {
        Object tab = null;
        // Returning here keeps the previous indexMap and menuState, because they are nulled only
        // after this check.
        if (Player2.isBusy()) {
            return;
        }
        int first = 0;
        int second = 0;
        indexMap = null;
        menuState = null;
        // An unknown type leaves indexMap and menuState null while menuFlags keeps its previous
        // array. showHint would then throw.
        switch (type) {
            case 0:
                cursorIndex = 24;
                indexMap = new int[cursorIndex];
                menuState = new int[cursorIndex];
                menuFlags = new int[cursorIndex];
                int counter3 = -1;
                for (int i = 0; i < cursorIndex; i++) {
                    indexMap[i] = -1;
                    menuState[i] = 0;
                    menuFlags[i] = 0;
                }
                // Runs i2 over 0 to 34 and keeps only 0 to 17 and 29 to 33. That gives 23 entries
                // mapping to table ids 2 to 19 and 31 to 35, so the last of the 24 slots stays -1.
                for (int i2 = 0; i2 < cursorIndex + 11; i2++) {
                    if (i2 >= 18 && (i2 <= 28 || i2 >= 34)) {
                    } else {
                        int counter2 = counter3 + 1;
                        counter3 = counter2;
                        indexMap[counter2] = 2 + i2;
                        if (i2 > 28 && i2 < 34) {
                            indexMap[counter3] = 2 + i2;
                        }
                        byte pp = itemTable.kinds[indexMap[counter3]];
                        // A filtered entry stays in its slot as -1 rather than being removed.
                        // Positions in indexMap therefore always match the category's layout.
                        if (!p1 && (pp == 1 || pp == 3)) {
                            indexMap[counter3] = -1;
                        }
                        if (!p2 && pp == 2) {
                            indexMap[counter3] = -1;
                        }
                    }
                }
                return;
            case 1:
            case 2:
                int maxItems = 0;
                // The wide layout applies only when p1 is set and p2 is not. For type 1 it maps
                // table ids 36 to 53 (12 entries, 36 to 47, otherwise), and for type 2 it maps
                // from 54.
                if (p1 && !p2) {
                    cursorIndex = 20;
                    maxItems = 18;
                } else {
                    cursorIndex = 16;
                    maxItems = 12;
                }
                indexMap = new int[cursorIndex];
                menuState = new int[cursorIndex];
                menuFlags = new int[cursorIndex];
                for (int i3 = 0; i3 < cursorIndex; i3++) {
                    if (i3 < maxItems) {
                        if (type == 1) {
                            indexMap[i3] = 36 + i3;
                        } else if (type == 2) {
                            indexMap[i3] = 54 + i3;
                        }
                        byte pp2 = itemTable.kinds[indexMap[i3]];
                        if (!p1 && (pp2 == 1 || pp2 == 3)) {
                            indexMap[i3] = -1;
                        }
                        if (!p2 && pp2 == 2) {
                            indexMap[i3] = -1;
                        }
                    } else {
                        indexMap[i3] = -1;
                    }
                    menuState[i3] = 0;
                    menuFlags[i3] = 0;
                }
                return;
            case 3:
            case 4:
            case 5:
                int maxItems2 = 0;
                // Type 4 maps from table id 72, type 3 from 92 and type 5 from 112. In the wide
                // layout all 20 slots are filled, so type 4 covers ids 72 to 91.
                if (p1 && !p2) {
                    cursorIndex = 20;
                    maxItems2 = 20;
                } else {
                    cursorIndex = 24;
                    maxItems2 = 18;
                }
                indexMap = new int[cursorIndex];
                menuState = new int[cursorIndex];
                menuFlags = new int[cursorIndex];
                for (int i4 = 0; i4 < cursorIndex; i4++) {
                    if (i4 < maxItems2) {
                        if (type == 3) {
                            indexMap[i4] = 92 + i4;
                        } else if (type == 4) {
                            indexMap[i4] = 72 + i4;
                        } else if (type == 5) {
                            indexMap[i4] = 112 + i4;
                        }
                        byte pp3 = itemTable.kinds[indexMap[i4]];
                        if (!p1 && (pp3 == 1 || pp3 == 3)) {
                            indexMap[i4] = -1;
                        }
                        if (!p2 && pp3 == 2) {
                            indexMap[i4] = -1;
                        }
                    } else {
                        indexMap[i4] = -1;
                    }
                    menuState[i4] = 0;
                    menuFlags[i4] = 0;
                }
                return;
            case 6:
                cursorIndex = 20;
                indexMap = new int[cursorIndex];
                menuState = new int[cursorIndex];
                menuFlags = new int[cursorIndex];
                for (int i5 = 0; i5 < cursorIndex; i5++) {
                    if (i5 < 20) {
                        indexMap[i5] = 2 + i5;
                        byte pp4 = itemTable.kinds[indexMap[i5]];
                        if (!p1 && (pp4 == 1 || pp4 == 3)) {
                            indexMap[i5] = -1;
                        }
                        if (!p2 && pp4 == 2) {
                            indexMap[i5] = -1;
                        }
                    } else {
                        indexMap[i5] = -1;
                    }
                    menuState[i5] = 0;
                    menuFlags[i5] = 0;
                }
                return;
            case 7:
                cursorIndex = 64;
                indexMap = new int[cursorIndex];
                menuState = new int[cursorIndex];
                menuFlags = new int[cursorIndex];
                for (int i6 = 0; i6 < cursorIndex; i6++) {
                    indexMap[i6] = -1;
                    menuState[i6] = 0;
                    menuFlags[i6] = 0;
                }
                // The fixed layout fills slots 0 to 59 from eight id ranges. Slots 60 to 63 stay
                // -1, and no kind filtering is applied in this category.
                for (int i7 = 0; i7 < 10; i7++) {
                    indexMap[i7] = 20 + i7;
                    indexMap[i7 + 40] = 160 + i7;
                    indexMap[i7 + 50] = 170 + i7;
                }
                for (int i8 = 0; i8 < 6; i8++) {
                    indexMap[i8 + 10] = 48 + i8;
                    indexMap[i8 + 16] = 66 + i8;
                    indexMap[i8 + 22] = 86 + i8;
                    indexMap[i8 + 28] = 106 + i8;
                    indexMap[i8 + 34] = 126 + i8;
                }
                return;
            default:
                return;
        }
    }

    public void drawLoading(int percent) {
        if (!infoShown) {
            fillScreen(0);
        }
        if (shopScreen != null && shopScreen.portrait != null && !infoShown) {
            drawImageTinted(shopScreen.portrait, 0, originY - 7 - 25, 16777215);
            infoShown = false;
        }
        drawTextCentered(new StringBuffer().append("载入 : ").append(percent).append(" %").toString(), 0, originY, 16050110);
    }

    public void drawSlotImage(int index, int baseX, int baseY) {
        Image img;
        int _tmp = 0;
        // Indices 0 to 2 cut from images[0] and higher indices from images[1]. The source
        // rectangle for each index comes from the four parallel byte arrays.
        if (index > 2) {
            img = images[1];
        } else {
            img = images[0];
        }
        drawImageClipped(img, baseX, baseY, saveData[index], loadData[index], tmpData[index], keyBuffer[index]);
    }

    public void drawStatsPanel(int x, int y) {
        if (menuScreen.imageRow[charIndex] != null) {
            drawImageAt(menuScreen.imageRow[charIndex], x + 53, y + 35 - 15);
        }
        drawRectAt(x + 13 - 15, y + 31 - 20, 144, 127, 11440739);
        drawLineAt(x + 13 - 15, y + 31 + 30, (x + 13 - 15) + 114 + 28, y + 31 + 30, 11440739);
        drawImageAt(menuScreen.sprites[0][18], x + 14 + 10 + 8 + 5, y + 61 - 13 - 15);
        drawImageAt(menuScreen.sprites[0][19], x + 124 - 10 - 8 - 5, y + 61 - 13 - 15);
        drawTextLeft("力量", x + 20 + 5 - 15, (y + 76) - 2, 16252878);
        drawTextLeft("敏捷", x + 20 + 5 - 15, (y + 100) - 2, 16252878);
        drawTextLeft("体力", ((x + 20) + 63) - 5, (y + 76) - 2, 16252878);
        drawTextLeft("内力", ((x + 20) + 63) - 5, (y + 100) - 2, 16252878);
        for (int i = 0; i < 2; i++) {
            // Rows are 24 px apart (14 + 10), matching the 76 and 100 label offsets.
            drawRectAt(((x + 20) + 26) + 5, (y + 76) + (i * 14) + (10 * i), 11, 11, 11440739);
            fillRectAt(((x + 20) + 26) + 1 + 5, y + 76 + 1 + (i * 14) + (10 * i), 9, 9, 10365957);
            drawRectAt((x + 20 + 26 + 63) - 5 + 15, (y + 76) + (i * 14) + (10 * i), 11, 11, 11440739);
            fillRectAt((x + 20 + 26 + 63) + 1 - 5 + 15, y + 76 + 1 + (i * 14) + (10 * i), 9, 9, 10365957);
        }
        // frames holds four values per character starting at charIndex * 4. They are drawn left
        // column top and bottom, then right column top and bottom, in the order of the labels
        // above.
        drawDigits(menuScreen.sprites[2][1], ((x + 20) + 30) + 1 + 5, (y + 76) + 3, 3, 5, frames[(charIndex * 4) + 0], 0, 0);
        drawDigits(menuScreen.sprites[2][1], ((x + 20) + 30) + 1 + 5, (y + 90) + 3 + 10, 3, 5, frames[(charIndex * 4) + 1], 0, 0);
        drawDigits(menuScreen.sprites[2][1], (((x + 20) + 30) + 63) + 1 - 5 + 15, (y + 76) + 3, 3, 5, frames[(charIndex * 4) + 2], 0, 0);
        drawDigits(menuScreen.sprites[2][1], (((x + 20) + 30) + 63) + 1 - 5 + 15, (y + 90) + 3 + 10, 3, 5, frames[(charIndex * 4) + 3], 0, 0);
        drawSlotImage(4, 25 + x + 34 - 12 - 5, (y + 106) + 17 + 2);
        drawImageAt(logoImage, ((x + 25) + 8 + 35) - 12 - 5, (y + 106) + 17);
        if (charIndex == 0) {
            drawImageAt(menuScreen.sprites[0][25], x + 85 + 33, (y + 64) - 40);
        } else {
            drawImageAt(menuScreen.sprites[0][26], x + 85 + 33, (y + 64) - 40);
        }
    }

    public void drawItemList(int type, int offsetX, int offsetY) {
        int _tmp = 0;
        drawRectAt(offsetX + 13 - 15, offsetY + 31 - 21, 144, 129, 11440739);
        drawLineAt(offsetX + 13 - 15, ((offsetY + 31) + 28) + 1 - 7, (offsetX + 93) + 27 + 6 + 15, ((offsetY + 31) + 28) + 1 - 7, 11440739);
        drawLineAt(offsetX + 13 - 15, ((offsetY + 31) + 56) + 2 + 7, (offsetX + 93) + 27 + 6 + 15, ((offsetY + 31) + 56) + 2 + 7, 11440739);
        String wType = "";
        String wLevel = "";
        if (type > -1) {
            // A negative type draws only the frame and dividers, with no highlight and no rows.
            drawRectAt(offsetX + 13 - 15, (offsetY + 32) + (type * 43) - 21, 144, 42, 16763963);
            for (int i = 0; i < 3; i++) {
                if (cachedBoard[0 + (i * 5)] == 1) {
                    // The stored value packs two digits: 27 is shown as "2段 7级", and anything
                    // below 10 shows the first part as "0段".
                    if (cachedBoard[2 + (i * 5)] / 10 > 0) {
                        wType = new StringBuffer().append(cachedBoard[2 + (i * 5)] / 10).append("段").toString();
                    } else {
                        wType = "0段";
                    }
                    wLevel = new StringBuffer().append(cachedBoard[2 + (i * 5)] % 10).append("级").toString();
                    // Each filled page stores a label index at offset 1 of its five-int group, and
                    // it must be a valid index into labels.
                    drawTextCentered(labels[cachedBoard[1 + (i * 5)]], 1, (offsetY + 32) + (i * 42) + (i * 2) - 16, type == i ? 16777215 : 5263921);
                    drawTextCentered(new StringBuffer().append(wType).append(" ").append(wLevel).toString(), 1, (offsetY + 42) + 10 + (i * 42) + (i * 2) - 16, type == i ? 16777215 : 5263921);
                } else {
                    drawTextCentered(itemDescs[i], 1, (offsetY + 34) + 6 + (i * 43) - 16, type == i ? 16777215 : 5263921);
                }
            }
        }
    }

    public void drawArrows(int x, int y, int leftVal, int rightVal) {
        // The right-hand number is never shown below 1.
        if (rightVal < 1) {
            rightVal = 1;
        }
        drawDigits(images[1], x + 74, y + 48, 5, 7, leftVal, -1, -1);
        drawImageClipped(images[1], x + 74 + 5 + 2, y + 48, 50, 0, 5, 7);
        drawDigits(images[1], x + 88, y + 48, 5, 7, rightVal, 1, -1);
    }

    public void drawPanelFrame(int height) {
        int h = 66 + height;
        int x = originX - 60 - 15;
        // Centres the frame on the origin. The width 150 gives x = originX - 75, and y is lifted
        // by half of h: a height of 40 gives h = 106 and y = originY - 53.
        int y = originY - 33 - (height / 2);
        if (highRes) {
            drawFrame(x, y, 150, h, 16617984, 8344101, 16774622);
        } else {
            drawFrame(x, y, 150, h, 0, 14586384, 15123336);
        }
    }

    public void drawFrame(int x, int y, int w, int h, int borderColor, int innerBorder, int fillColor) {
        if (highRes) {
            // In high-resolution mode the window is drawn 5 px lower and the corner images are not
            // used.
            shopScreen.window.drawWindow(x, y + 5, w, h, borderColor, innerBorder, fillColor, true);
            return;
        }
        fillRectAt(x, y, w - 1, h - 1, fillColor);
        drawRectAt(x + 1, y + 1, w - 2, h - 2, innerBorder);
        drawRectAt(x, y, w, h, borderColor);
        drawRectAt(x + 2, y + 2, w - 4, h - 4, borderColor);
        // The corner pieces come from images 16 to 19, so images must hold at least 20 entries on
        // this path. Bottom corners assume a 9 px tall piece.
        drawImageAt(images[16], x, y);
        drawImageAt(images[17], (x + w) - images[17].getHeight(), y);
        drawImageAt(images[18], x, (y + h) - 9);
        drawImageAt(images[19], (x + w) - images[19].getHeight(), (y + h) - 9);
    }
}
