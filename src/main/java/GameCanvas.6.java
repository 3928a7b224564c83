import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    int resourceIndex;
    private static String appTag = "ssky";
    boolean active2;
    boolean fastMode;
    boolean discounted;
    int lastResult;
    byte dataFlag;
    int itemCount;
    int enemyCount;
    int entryCount;
    int gold;
    int maxMp;
    int charIndex;
    int savedIndex;
    int[] itemIds;
    int[] enemyTypes;
    int[] enemyLevels;
    int[] cachedBoard;
    int[] altItemIds;
    int[] entryFlags;
    int[] cachedSlots;
    int[] skillFlags;
    int[] cellValues;
    int menuCursor;
    byte arrangement;
    byte[] ids;
    int[] values;
    int[] extras;
    int gold2;
    byte subState;
    static final int IMAGE_SLOTS = 11;
    int lastCount;
    int originX;
    int originY;
    static final int MODE_LOAD = 1;
    byte[] saveBuf;
    Graphics graphics;
    Random random;
    SoundManager menuPanel;
    MoApp app;
    MenuScreen menuScreen;
    byte[] charIds;
    byte[] faceImageIndex;
    int[] mapIds;
    int lineIndex;
    int currentLine;
    int lineCount;
    int loadPhase;
    TimedNode[] portraits;
    boolean inDialog;
    Image[] bgImages;
    Image[] heroImages;
    String[] faceTexts;
    boolean exiting;
    boolean finished;
    int bgTileX;
    int frameCount;
    byte[] flagData;
    byte bgFrame;
    int sceneId;
    String titleText;
    char[][][] dialogText;
    int[] lineCounts;
    int scrollOffset;
    int saveVersion;
    int checksum;

    int dataSize;
    int cursor;
    String[] menuItems;
    String[] labels;

    Player2 shopScreen;
    public static final int KEY_FIRE = -5;
    public static final int KEY_RIGHT_SOFT = -7;
    public void drawSaveSlots(Image[] images, int x, int y, int selected) {
        int textX = 16;
        int spacing = 24;
        int dateX = 66;
        int timeX = 101;
        int iconY = 48;
        int iconX = 77;
        int offsetY = 7;
        int textColor;
        for (int i = 0; i < 3; i++) {
            if (i == selected) {
                // The selected row's colour depends on whether menuScreen is set.
                textColor = (menuScreen != null) ? 0xFFC756 : 0x6B1C31;
            } else {
                textColor = 15990732;
            }
            drawTextLeft(menuItems[i], textX + x, 39 + y + i * spacing + 4 + offsetY, textColor);
            drawSlotImage(8, dateX + x, 41 + y + i * spacing + 6 + offsetY);
            drawSlotImage(9, timeX + x, 41 + y + i * spacing + 6 + offsetY);
        }
        // Bytes 0 and 1 hold 0 or 1 and choose image 2 or 3. Byte 2 picks images 4..6 for values
        // 0..2, and any other value leaves the third row without an icon.
        drawImageAt(images[saveBuf[0] + 2], iconX + x + 3, 41 + y + 0 + 4 + offsetY);
        drawImageAt(images[saveBuf[1] + 2], iconX + x + 3, 41 + y + 24 + 4 + offsetY);
        if (saveBuf[2] == 0) {
            drawImageAt(images[4], 74 + x, 41 + y + iconY + 4 + offsetY);
        } else if (saveBuf[2] == 1) {
            drawImageAt(images[5], 74 + x, 41 + y + iconY + 4 + offsetY);
        } else if (saveBuf[2] == 2) {
            drawImageAt(images[6], 74 + x, 41 + y + iconY + 4 + offsetY);
        }
    }

    public void drawCredits() {
        int innerStart = 5;
        int pageLimit = 3;
        String[] texts = {"发行商：", "星海互动(某地)科", "技发展有限公司", "开发商：", "远山数码网络科", "技咨询有限公司",
                "[青石软件", "有限公司]", "网址：", "www.studio.example", "客服邮箱：", "support@studio.example", "客服电话：",
                "000-00000000", ""};
        graphics.setColor(16252878);
        // dataSize is the page number counted from 0, with five entries per page. Page 1 shows
        // entries 5..9, and the 15 entries fill three pages.
        for (int i = dataSize * innerStart; i < dataSize * innerStart + innerStart; i++) {
            graphics.drawString(texts[i], 55, 119 + 20 * (i % innerStart) - 16, 0);
        }
        graphics.drawString("(" + (dataSize + 1) + "/" + pageLimit + ")", originX,
                originY + 45,
                Graphics.TOP | Graphics.HCENTER);
    }


    /**
     * Shows two text rows per step. On passing the end of an entry it moves to the next, recursing
     * past entries with no rows, and after the last entry it releases the talk. With 3 rows,
     * lineIndex goes 0, 2, then 4 moves on.
     */
    public void advancePlayback() {
        int step = 2;
        int[] all = lineCounts;
        lineIndex += step;
        if (lineIndex >= all[currentLine]) {
            lineIndex = 0;
            currentLine += 1;

            // 进入下一段 / 下一组
            if (currentLine >= lineCount) {
                releaseResources();
            } else {
                if (lineIndex >= all[currentLine]) {
                    advancePlayback();
                }
            }
        }
    }


    /**
     * Ends the talk according to loadPhase, then drops all talk and face data. It sets loadPhase
     * to -1 so the next talk starts clean.
     */
    public void releaseResources() {
        Player2 shop = shopScreen;
        int steps = 5;
        int loadPhase0 = 1;
        int loadPhase1 = -2;

        if (shop.sceneType == 21 && loadPhase == loadPhase0) {
            // Fast mode starts phase 1 instead of 5.
            shopScreen.startPhase(fastMode ? steps - 4 : steps);
            shopScreen.phaseFlag = 1;
            setMessage(7, 0);
        } else if (loadPhase > 0 && loadPhase < 3) {
            // Phase 1 reaches this branch only outside scene type 21.
            shopScreen.finishTalk();
        } else if (loadPhase == loadPhase1) {
            // Phase -2 is leaving: both flags are set before the switch to state 9.
            exiting = true;
            finished = true;
            changeState(9);
        }

        if (shopScreen.refreshPending) {
            shopScreen.refresh();
            shopScreen.refreshPending = false;
        }

        lineCounts = null;
        dialogText = null;
        loadPhase = -1;
        inDialog = false;

        mapIds = null;
        charIds = null;
        portraits = null;

        // 释放图层：11 个
        for (int i = 0; i < 11; i++) {
            // These loops clear fixed counts, so bgImages must hold at least 11, faceTexts 107 and
            // heroImages 16 entries.
            bgImages[i] = null;
        }

        // 释放文本：107 条
        for (int i = 0; i < 107; i++) {
            faceTexts[i] = null;
        }

        // 释放武将：16 个
        for (int i = 0; i < 16; i++) {
            heroImages[i] = null;
        }

        System.gc();
    }


    public void loadResource(int type, int count) {
        // 参数过滤
        if (count < 0) {
            return;
        }

        System.gc();
        InputStream in = null;

        try {
            byte[] lenBuf = new byte[4];

            // ==========================================================
            // 加载对话 TALK 资源（type < 100）
            // ==========================================================
            if (type < 100) {
                loadPhase = type;

                int loadPhase0 = 0;
                int loadPhase1 = 1;
                int loadPhase2 = 2;
                int loadPhase3 = 3;
                int offset4Bytes = 4;
                int emptyCount = 1;

                if (loadPhase == loadPhase1 || loadPhase == loadPhase2) {
                    shopScreen.savedLocation = shopScreen.player.location;
                }

                // 此状态下不加载对话，直接返回
                if (shopScreen != null && shopScreen.gameState == loadPhase3 && shopScreen.battle.autoPlay) {
                    // No talk is loaded here, but loadPhase already holds the new type, and
                    // releaseResources acts on it.
                    return;
                }

                // The file opens with a table of 4-byte offsets, each counted from the byte after
                // its own entry. Index 3 skips 12 bytes, reads bytes 12..15, then skips that
                // offset from byte 16.
                resourceIndex = count;

                in = Player2.openResource(getClass(), "/dat/talk.gtr");

                // 跳到 index 偏移
                in.skip(count * offset4Bytes);

                // 读取第 index 条字符串在全局 string 区域的起点
                in.read(lenBuf, loadPhase0, offset4Bytes);

                // 跳到对应 index 的偏移处
                in.skip(RecordStoreUtil.readInt(lenBuf, loadPhase0));

                // 每条字符串的第一项：行数
                in.read(lenBuf, loadPhase0, emptyCount);
                // Line counts and text lengths are signed bytes and must stay within 0..127. A
                // larger value turns negative and the array allocation throws an exception the
                // IOException handler does not catch.
                lineCount = lenBuf[loadPhase0];

                // 初始化三层结构
                dialogText = new char[lineCount][][];
                mapIds = new int[lineCount];
                charIds = new byte[lineCount];
                portraits = new TimedNode[lineCount];
                lineCounts = new int[lineCount];

                // ---- 逐行加载 ----
                for (int i = loadPhase0; i < lineCount; i++) {

                    // 脸图 index
                    in.read(lenBuf, loadPhase0, emptyCount);
                    // 255 marks a line without a face. 0..254 index faceTexts.
                    mapIds[i] = RecordStoreUtil.toUnsigned(lenBuf[loadPhase0]);
                    if (mapIds[i] > 254) {
                        mapIds[i] = -1;
                    }

                    // 角色编号（2 byte）
                    in.read(lenBuf, loadPhase0, 2);
                    // Values above 60000 mean no speaker. Otherwise the last digit goes to charIds
                    // and the next three digits pick the portrait: 12345 gives 5 and portrait 234.
                    int charId = RecordStoreUtil.readUnsignedShort(lenBuf, loadPhase0);

                    if (charId > 60000) {
                        charIds[i] = -1;
                    } else {
                        charIds[i] = (byte) (charId % 10);
                    }

                    // 加载头像
                    if (loadPhase > -1) {
                        portraits[i] = shopScreen.getPortrait(charId % 10000 / 10);
                    }

                    // 文本行数
                    in.read(lenBuf, loadPhase0, emptyCount);
                    byte tCount = lenBuf[loadPhase0];

                    dialogText[i] = new char[tCount][];
                    lineCounts[i] = tCount;

                    // ---- TALK 文本读取 ----
                    for (int j = loadPhase0; j < tCount; j++) {

                        in.read(lenBuf, loadPhase0, emptyCount);

                        byte textLen = lenBuf[loadPhase0];
                        byte[] tmp = new byte[textLen];

                        in.read(tmp, loadPhase0, tmp.length);

                        String s = decodeUtf8(tmp, textLen);
                        s = s.trim();

                        dialogText[i][j] = new char[s.length()];
                        s.getChars(loadPhase0, s.length(), dialogText[i][j], loadPhase0);
                    }
                }

                in.close();

                // 预加载所有需要的头像
                if (loadPhase > -1) {
                    for (int i = loadPhase0; i < lineCount; i++) {
                        // Each face not yet named is loaded once through the type-100 branch. This
                        // runs after the talk file is closed.
                        if (mapIds[i] > -1 && faceTexts[mapIds[i]] == null) {
                            loadResource(100, mapIds[i]);
                        }
                    }
                }

                // The talk counts as open only when no exit is pending.
                inDialog = !exiting;
                lineIndex = loadPhase0;
                currentLine = loadPhase0;
            } else {
                // ==========================================================
                // 加载立绘 FACE（type >= 100）
                // ==========================================================

                in = Player2.openResource(getClass(), "/dat/face.gfr");

                // face.gfr uses the same offset table. The index is also the faceTexts and
                // faceImageIndex slot.
                int index = count;

                in.skip(index * 4);
                in.read(lenBuf, 0, 4);

                in.skip(RecordStoreUtil.readInt(lenBuf, 0));

                // 读取立绘文件名长度
                in.read(lenBuf, 0, 1);

                // 读文件名
                byte[] nameBytes = new byte[lenBuf[0]];
                in.read(nameBytes, 0, lenBuf[0]);

                faceTexts[count] = decodeUtf8(nameBytes, lenBuf[0]);

                // 立绘对应的 image index
                in.read(lenBuf, 0, 1);
                // A negative byte means the face has no image, and neither image load below runs.
                faceImageIndex[index] = lenBuf[0];

                in.close();

                // 背景一张（每个 image index 一张）
                if (faceImageIndex[index] > -1) {

                    if (bgImages[faceImageIndex[index]] == null) {
                        loadImages(13, "c/face.ida",
                                faceImageIndex[index],
                                faceImageIndex[index]);
                    }

                    // 武将立绘（16 张）
                    if (index < 16 && heroImages[index] == null) {
                        // Hero art exists only for indices 0..15. It is requested with the first
                        // index of its group of four, so index 6 passes 4.
                        loadImages(17, "c/hero.ida",
                                index,
                                (index / 4) * 4);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }

        System.gc();
    }


    public int randomRange(int min, int max) {
        // Equal bounds return 0 rather than min.
        if (min == max)
            return 0;

        // The unsigned shift clears the sign bit, so raw is never negative.
        int raw = random.nextInt() >>> 1;
        int range = min - max;

        return raw % range + min;
    }


    /**
     * Mode 1 loads the settings record or writes defaults, and mode 2 saves saveBuf. Every mode
     * then passes saveBuf to the menu panel.
     */
    public final void accessSettings(int mode) {

        switch (mode) {

            case 1: {
                // 从 RecordStore 读取设置
                byte[] settings = RecordStoreUtil.loadRecord(
                        appTag + ".mcf",
                        -1, -1
                );

                // A stored record must hold at least 14 bytes. Bytes 8..13 are the per-slot flags
                // read by the save methods.
                if (settings != null) {
                    // 长度固定为 14，直接拷贝
                    System.arraycopy(settings, 0, saveBuf, 0, 14);
                } else {
                    // ---- 默认设置 ----
                    saveBuf[0] = 1;
                    saveBuf[1] = 1;
                    saveBuf[2] = 1;
                    saveBuf[3] = 1;
                    saveBuf[4] = 1;

                    // Byte 5 starts from the discounted state.
                    saveBuf[5] = discounted ? (byte) 1 : (byte) 0;

                    saveBuf[6] = 0;
                    saveBuf[7] = 0;

                    // 三个存档槽的类型标记
                    saveBuf[8] = 0;
                    saveBuf[9] = 0;
                    saveBuf[10] = 0;
                    saveBuf[11] = 0;
                    saveBuf[12] = 0;
                    saveBuf[13] = 0;

                    // 保存到 RecordStore
                    accessSettings(2);
                }
                break;
            }

            case 2: {
                // 保存当前设置到 RecordStore
                RecordStoreUtil.saveRecord(
                        appTag + ".mcf",
                        -1, -1,
                        saveBuf,
                        0,
                        saveBuf.length
                );
                break;
            }
        }

        // 应用设置到菜单面板
        menuPanel.applySettings(saveBuf);
    }

    /**
     * Each save slot keeps two records of each kind plus a flag byte in saveBuf that says which
     * record to read. A write goes to the other record, and the flag is flipped only after
     * saveRecord returns. Slot i uses saveBuf[8 + 2i] for game state and saveBuf[9 + 2i] for this
     * block, so slot 2 uses bytes 12 and 13, the last of the 14 settings bytes.
     */
    public void writeSlot(int mode) {
        int idx = 0;

        final String fileName = appTag + "1.s";
        final int TYPE_3 = 3;
        final int TYPE_4 = 4;

        // 获取存档类型
        int inType = (saveBuf[9 + savedIndex * 2] == 2) ? TYPE_3 : TYPE_4;

        // 58 bytes are fixed: the 10-byte header, three ints (12), five 7-byte records (35) and
        // the count byte. Each enemy adds 7, so 3 enemies give 79.
        byte[] data = new byte[58 + 7 * enemyCount];

        // Mode 0 builds the header from live state. Other modes reuse the slot's cached header,
        // five ints per slot in cachedBoard: slot 1 uses cachedBoard[5..9], with [5] as its
        // presence mark.
        if (mode == 0) {
            RecordStoreUtil.writeInt(data, idx, charIndex);
            idx += 4;
            RecordStoreUtil.writeInt(data, idx, shopScreen.player.facing);
            idx += 4;
            data[idx++] = bgFrame;
            data[idx++] = shopScreen.sceneType;
        } else {
            // 使用缓存的存档头
            RecordStoreUtil.writeInt(data, idx,
                    cachedBoard[1 + savedIndex * 5]);
            idx += 4;
            RecordStoreUtil.writeInt(data, idx,
                    cachedBoard[2 + savedIndex * 5]);
            idx += 4;
            data[idx++] = (byte) cachedBoard[3 + savedIndex * 5];
            data[idx++] = (byte) cachedBoard[4 + savedIndex * 5];

            cachedBoard[0 + savedIndex * 5] = 1;

            // Mode 2 only marks the cached header present. Nothing is written and no flag changes.
            if (mode == 2) {
                return;
            }
        }

        RecordStoreUtil.writeInt(data, idx, sceneId);
        idx += 4;
        RecordStoreUtil.writeInt(data, idx, gold);
        idx += 4;
        RecordStoreUtil.writeInt(data, idx, maxMp);
        idx += 4;

        // 5 组固定记录
        for (int c = 0; c < 5; c++) {
            RecordStoreUtil.writeInt(data, idx, cachedSlots[c]);
            idx += 4;

            data[idx++] = (byte) skillFlags[c];

            RecordStoreUtil.writeShort(data, idx, cellValues[c]);
            idx += 2;
        }

        // 设置敌武将的数量
        data[idx++] = (byte) enemyCount;

        // 分别写入每个敌武将的记录
        for (int e = 0; e < enemyCount; e++) {
            // The count byte above keeps only the low 8 bits of enemyCount, while this loop still
            // writes every entry.
            RecordStoreUtil.writeInt(data, idx, itemIds[e]);
            idx += 4;

            data[idx++] = (byte) enemyTypes[e];

            RecordStoreUtil.writeShort(data, idx, enemyLevels[e]);
            idx += 2;
        }

        // 存档
        RecordStoreUtil.saveRecord(fileName, savedIndex, inType, data, 0, data.length);

        // 存档类型更新（1/2）
        if (mode == 0) {
            // writeGameState picks its record from saveBuf[8 + 2i] but never flips it; this flip
            // does. The game state must therefore be written before writeSlot(0), or readSaveBlock
            // keeps reading the older record.
            saveBuf[8 + savedIndex * 2] = (saveBuf[8 + savedIndex * 2] == 2) ? (byte) 1 : (byte) 2;
        }

        saveBuf[9 + savedIndex * 2] = (saveBuf[9 + savedIndex * 2] == 2) ? (byte) 1 : (byte) 2;

        // 保存设置
        accessSettings(2);
    }


    public void writeGameState() {
        int idx = 0;
        int step = 0;

        final String fileName = appTag + "0.s";
        final int type1 = 1;
        final int type2 = 2;

        // Flag 2 writes type 1, and flag 1 or 0 writes type 2. That is always the record the flag
        // does not point at.
        int saveType = (saveBuf[8 + savedIndex * 2] == 2) ? type1 : type2;

        // The sum is larger than the bytes written below, which come to 75 + 5 per entry + 493 +
        // logLength. The tail stays zero but is still saved, so the stored length follows this
        // sum.
        byte[] data = new byte[
                75
                        + (entryCount * 5)
                        + 60
                        + 480
                        + 4
                        + 1 + 1
                        + 4 + 4
                        + 20
                        + 36
                        + shopScreen.logLength
                        + 5
                        + 12
                        + 9
                        + 1
                ];

        RecordStoreUtil.writeInt(data, idx, saveVersion);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, checksum);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, bgTileX);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, shopScreen.player.posX);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, shopScreen.player.posY);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, shopScreen.player.level);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, shopScreen.player.experience);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, shopScreen.money);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, shopScreen.food);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, shopScreen.troops);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, shopScreen.turn);
        idx += 4;

        data[idx++] = arrangement;

        for (int i = 0; i < 5; i++) {
            RecordStoreUtil.writeInt(data, idx, shopScreen.inventory[i]);
            idx += 4;
        }

        for (int i = 0; i < 2; i++) {
            RecordStoreUtil.writeInt(data, idx, shopScreen.buffValues[i]);
            idx += 4;

            data[idx++] = (byte) shopScreen.buffTypes[i];
        }

        for (int i = 0; i < entryCount; i++) {
            RecordStoreUtil.writeInt(data, idx, altItemIds[i]);
            idx += 4;

            data[idx++] = (byte) entryFlags[i];
        }

        for (int i = 0; i < 15; i++) {
            RecordStoreUtil.writeInt(data, idx, shopScreen.eventFlags[i]);
            idx += 4;
        }

        for (int i = 0; i < 28; i++) {
            RecordStoreUtil.writeInt(data, idx, shopScreen.heroIds[i]);
            idx += 4;
            RecordStoreUtil.writeInt(data, idx, shopScreen.heroLevels[i]);
            idx += 4;
            RecordStoreUtil.writeInt(data, idx, shopScreen.heroStates[i]);
            idx += 4;
        }

        RecordStoreUtil.writeInt(data, idx, shopScreen.skillData[step]);
        idx += 4;

        data[idx++] = (byte) shopScreen.skillData[1];
        data[idx++] = (byte) shopScreen.skillData[2];

        RecordStoreUtil.writeInt(data, idx, shopScreen.skillData[3]);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, shopScreen.skillData[4]);
        idx += 4;

        for (int i = 0; i < 4; i++) {
            data[idx++] = ids[i];
            RecordStoreUtil.writeInt(data, idx, values[i]);
            idx += 4;
            RecordStoreUtil.writeInt(data, idx, extras[i]);
            idx += 4;
        }

        for (int i = 0; i < 5; i++) {
            data[idx] = shopScreen.taskIds[i];
            data[idx + 1] = shopScreen.taskStates[i];
            data[idx + 2] = shopScreen.taskSteps[i];
            data[idx + 3] = shopScreen.taskFlags[i];
            idx += 4;
        }

        System.arraycopy(shopScreen.logBuffer, 0, data, idx, shopScreen.logLength);
        idx += shopScreen.logLength;

        for (int i = 0; i < 5; i++) {
            data[idx++] = shopScreen.partySlots[i];
        }

        RecordStoreUtil.writeInt(data, idx, shopScreen.elapsedTime);
        idx += 4;

        data[idx++] = shopScreen.areaId;
        data[idx++] = shopScreen.zoneId;
        RecordStoreUtil.writeInt(data, idx, shopScreen.stepCounter);
        idx += 4;

        data[idx++] = shopScreen.chapter;
        data[idx++] = shopScreen.section;
        data[idx++] = shopScreen.phaseFlag;
        data[idx++] = shopScreen.difficulty;
        data[idx++] = shopScreen.tutorialFlag;

        data[idx++] = (byte) shopScreen.mapRow;
        data[idx++] = (byte) shopScreen.mapColumn;

        RecordStoreUtil.writeInt(data, idx, shopScreen.playSeconds);
        idx += 4;

        data[idx++] = dataFlag;

        // 保存至 RecordStore
        RecordStoreUtil.saveRecord(fileName, savedIndex, saveType, data, 0, data.length);
    }


    public boolean hasAnySave() {
        if (Player2.isSaveDisabled()) return false;

        for (int i = 0; i < 3; i++) {
            // Only the game-state flags at bytes 8, 10 and 12 are checked.
            if (saveBuf[8 + i * 2] <= 0) continue;
            return true;
        }

        return false;
    }


    public boolean hasSave(int index) {
        int saveType = saveBuf[8 + index * 2];
        return saveType > 0;
    }


    public void restoreSaves() {
        for (int i = 0; i < 3; i++) {
            if (hasSave(i)) {
                // loadBattleState reads savedIndex, so it is set per slot and reset to 0
                // afterwards.
                savedIndex = i;
                loadBattleState(2);
            }
        }
        savedIndex = 0;
    }


    public byte[] readSaveBlock(int index) {
        byte[] out = null;
        final int TYPE_3 = 3;
        final int TYPE_4 = 4;

        int readType = 0;

        // 顶层字符串名
        String rootName = appTag + ".s";

        // 计算读取类型
        if (index < 3) {
            // Indices below 3 read game state and the rest read the battle block. Flag 1 selects
            // type 1 or 3, and any other value type 2 or 4.
            readType = (saveBuf[8 + savedIndex * 2] == 1) ? 1 : 2;
        } else {
            readType = (saveBuf[9 + savedIndex * 2] == 1) ? TYPE_3 : TYPE_4;
        }

        // 从 RecordStore 读取
        out = RecordStoreUtil.loadRecord(rootName, savedIndex, readType);
        return out;
    }

    public void writeSaveBlock(int index, byte[] data) {
        final int TYPE_3 = 3;
        final int TYPE_4 = 4;

        int writeType;
        int isBattleState = 0;
        String rootName = appTag + ".s";

        if (index < 3) {
            // Writes the record the flag does not point at, so readSaveBlock finds it once the
            // flag flips.
            writeType = (saveBuf[8 + savedIndex * 2] == 2) ? 1 : 2;
        } else {
            isBattleState = 1;
            writeType = (saveBuf[9 + savedIndex * 2] == 2) ? TYPE_3 : TYPE_4;
        }

        // 写入到 RecordStore
        RecordStoreUtil.saveRecord(rootName, savedIndex, writeType, data, 0, data.length);

        // Only the battle-block path flips flags. It flips both of the slot's flags, as
        // writeSlot(0) does.
        if (isBattleState != 0) {

            // saveBuf[8] 切换存档类型：2 -> 1，其它 -> 2
            saveBuf[8 + savedIndex * 2] =
                    (saveBuf[8 + savedIndex * 2] == 2) ? (byte) 1 : (byte) 2;

            // saveBuf[9] 切换存档类型：2 -> 1，其它 -> 2
            saveBuf[9 + savedIndex * 2] =
                    (saveBuf[9 + savedIndex * 2] == 2) ? (byte) 1 : (byte) 2;

            // 写设置
            accessSettings(2);
        }
    }


    /**
     * Only the flags and the cached presence mark are cleared. The records stay in the store, but
     * hasSave reports the slot empty.
     */
    public void clearSave() {
        if (Player2.isDeleteDisabled())
            return;

        // 清除该存档槽的类型标记
        saveBuf[8 + savedIndex * 2] = 0;
        saveBuf[9 + savedIndex * 2] = 0;

        // 写入设置
        accessSettings(2);

        cachedBoard[0 + savedIndex * 5] = 0;
    }
}
