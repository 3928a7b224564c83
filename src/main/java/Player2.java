import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas holding map, sprite and table state for play. It owns the image arrays and caches that
 * releaseImages, releaseLevelData and clearCaches drop between levels.
 */
public class Player2 extends Canvas implements Callback, Runnable {
    boolean dirty;
    private static final int cameraY = 149;
    private static final int viewCenter = 149;
    int pressedKey;
    int saveData;
    int frameCount;
    int stepCount;
    /**
     * Equals the number of distinct values in overlaySheetIndex (0 to 8) and the 9 hudImages slots
     * cleared in releaseLevelData.
     */
    private static final byte SHEET_COUNT = 9;
    /**
     * Equals the length of tileOffsetX and tileOffsetY and the 13 buttonImages slots cleared in
     * releaseLevelData.
     */
    private static final byte itemCounts = 13;
    byte[] overlaySheetIndex;
    byte[] overlaySrcX;
    byte[] overlaySrcY;
    byte[] tileOffsetX;
    byte[] tileOffsetY;
    int mapIndex;
    boolean debugOn;
    boolean aborted;
    int animStep;
    int animLength;
    int animMode;
    int cursorX;
    int cursorY;
    static int globalCounter;
    static final byte SCENE_0 = 0;
    static final byte SCENE_1 = 1;
    static final byte SCENE_2 = 2;
    static final byte levelStep = 3;
    static final byte SCENE_4 = 4;
    static final byte SCENE_5 = 5;
    static final byte frameCounter = 13;
    static final byte scrollOffset = 12;
    byte state;
    GameCanvas game;
    Image[][] spriteImages;
    Image[] tileImages;
    Image[] hudImages;
    Image[] buttonImages;
    Image[] numberFonts;
    Image[] effectImages;
    Image[] hudImages2;
    Image[] extraImages;
    Image[] bonusImages;
    Image[][] effectImages2;
    byte[][] frameData;
    byte[][] bodyData;
    Image mapImage;
    Image[] sprites;
    boolean busy;
    int panelX;
    byte[] mapHeader;
    byte lastMenu;
    byte mapHeight;
    byte tileCount;
    byte[] tileMap;
    short[] tiles;
    byte[] tileData;
    int[] pointValues;
    int[] pointOffsets;
    int[] pointIds;
    int camX;
    int camY;
    int viewLeft;
    int viewTop;
    int inBattle;
    int messageLines;
    int mapLayers;
    int layerIndex;
    byte[] menuIcons;
    byte[] screenWidth;
    byte[] tileMetaC;
    byte[] tileMetaD;
    int pointCount;
    String mapName;
    int logoImage;
    static final int TILE_SIZE = 16;
    static final byte NONE = -1;
    int offsetY;
    int offsetX;
    int focusIndex;
    Image[] backBuffers;
    Graphics[] backGraphics;
    byte KEY_CLEAR;
    static final byte PHASE_0 = 0;
    static final byte itemFlags = 1;
    static final byte PHASE_2 = 2;
    static final byte PHASE_3 = 3;
    static final byte KIND_0 = 0;
    static final byte itemTable = 1;
    static final byte KIND_2 = 2;
    static final byte paletteIndex = 3;
    static final byte KIND_4 = 4;
    static final byte STATE_GAME = 5;
    static final byte KIND_6 = 6;
    static final byte currentMenu = 7;
    static final byte KIND_8 = 8;
    static final short centerX = 255;
    static final short CODE_254 = 254;
    static final short CODE_256 = 256;
    static final short CODE_252 = 252;
    static final short CODE_251 = 251;
    static final short gameThread = 250;
    static final short resetMode = 249;
    static final short KEY_UP = 229;
    DataTable tables;
    int nodeCount;
    Config[] npcs;
    int listStart;
    int listSize;
    int listPos;
    Config[] listScroll;
    /**
     * Same value as the fixed upper bound 40 used when clearing scriptCache and eventCache. Both
     * caches need at least that many entries.
     */
    static final byte CACHE_SIZE = 40;
    byte[][] scriptCache;
    byte[][] eventCache;
    static final byte SLOT_0 = 0;
    static final byte SLOT_1 = 1;
    static final byte soundLabels = 2;
    static final byte SLOT_3 = 3;
    static final byte LAYER_COUNT = 4;
    static final byte tileFlags = 5;
    int areaIndex;
    int subScreen;
    int shopScreen;
    boolean layoutDirty;
    boolean layoutReady;
    Layout[] isDirty;
    Layout[] prevSubScene;
    byte[] layoutTypes;
    int slotStart;
    int slotCount;
    int slotUsed;
    boolean[] blockedFlags;
    int targetX;
    int targetY;
    ScriptRunner menu;
    InventoryScreen inventory;
    static final short POS_490 = 490;
    static final short POS_470 = 470;
    static final short POS_370 = 370;
    static final short POS_350 = 350;
    static final short POS_330 = 330;
    static final short POS_320 = 320;
    static final short POS_300 = 300;
    static final byte SIZE_28 = 28;
    static final byte SIZE_36 = 36;
    static final byte SIDE_0 = 0;
    static final byte SIDE_1 = 1;
    TimedNode currentAction;
    TimedNode queuedAction;
    TimedNode pendingAction;
    int difficulty;
    int cooldown;
    int lastTickTime;
    int tickIndex;
    int menuBottomY;
    int luck;
    Layout[] effects;
    int[] messageIds;
    String[] labels;
    int[] messageKinds;
    byte messageLimit;
    int messageIndex;
    int playerName;
    int messageY;
    byte messageState;
    static final byte MSG_0 = 0;
    static final byte dialogTexts = 1;
    static final byte MSG_2 = 2;
    static final byte MSG_3 = 3;
    static final byte MSG_4 = 4;
    static final byte MSG_5 = 5;
    static final byte lastKey = 6;
    static final byte MSG_7 = 7;
    static final byte MSG_8 = 8;
    static final byte MSG_9 = 9;
    static final byte MSG_10 = 10;
    static final byte MSG_11 = 11;
    static final byte TEXT_COUNT = 12;
    static final byte MSG_13 = 13;
    static final byte skillSlotIds = 14;
    static final byte PAGE_0 = 0;
    static final byte PAGE_1 = 1;
    static final byte PAGE_2 = 2;
    static final byte itemSlotCount = 3;
    static final byte STAT_0 = 0;
    static final byte cursorMin = 1;
    static final byte cameraX = 2;
    static final byte enemyDefeated = 3;
    static final byte frameDelay = 4;
    static final byte STAT_5 = 5;
    static final byte settings = 6;
    static final byte evaMode = 7;
    static final byte STAT_8 = 8;
    static final byte sleepMillis = 9;
    static final byte STAT_10 = 10;
    int[] stats;
    int[] achievements;
    int[] cooldowns3;
    int[] delays;
    int[] equipment;
    int[] cooldowns2;
    int[] buffs;
    int[] ROW_COUNT;
    int[] itemIds;
    int levelIndex;
    int levelOffset;
    int soundOn;
    int lastTurn;
    int delayExtra;
    int saveSlot;
    int selectedMode;
    byte[] effectType;
    byte[] effectValue;
    byte[] counts;
    byte[] flags;
    byte[] effectFlags;
    byte[] flagBytes;
    byte[] graphics;
    byte[] cooldownBytes;
    byte selection;
    byte lastIndex;
    byte currentLevel;
    byte lastSkill;
    byte gameWidth;
    byte direction;
    byte columnCount;
    byte spawnState;
    byte modeFlag;
    byte[][] centerY;
    int[][] grid;
    boolean selectedIndex;
    boolean disabled;
    boolean lastItem;
    boolean font;
    int countdown;
    byte dataTable;
    byte lastSoundId;
    byte lastPage;
    byte mpValue;
    short battleIndex;
    int mapTiles;
    int messageType;
    int comboKind;
    int comboValue;
    int comboTimer;
    boolean skillLevels;
    int minGap;
    int[] introLines;
    int limit;
    int sceneId;
    int backX;
    boolean blocked;
    int lastAction;
    boolean KEY_SOFT_LEFT;
    boolean bossMode;
    int questDone;
    boolean triggerPending;
    boolean redrawNeeded;
    int holdTime;
    boolean holding;
    boolean bonusActive;
    boolean waiting;
    int savedHealth;
    int cooldown4;
    boolean alertActive;
    byte choice;
    int dialogOpen;
    String[][] sceneChanged;
    byte inputLocked;
    boolean musicOn;
    int energyGain;
    int hoverX;
    boolean cancelled;
    boolean KEY_DOWN;
    int comboCount;
    int score;
    int lastTrigger;
    boolean hasSave;
    boolean playerTitle;
    int[] tmpData;
    int[] cursorMax;
    int[] battleTurn;
    boolean isPaused;
    boolean selectedSlot;
    int wasInterrupted;
    boolean STATE_TITLE;
    int lastPieceType;
    private static String[] encStrings;
    private static byte[] data;
    private int decodeIndex = 0;
    private int blockSize;
    private long totalTime;
    private static long elapsed;
    private static MIDlet midlet;
    private Image logo;
    private byte magic = 2;
    private final byte[] sbox = new byte[256];
    private int sboxI;
    private int sboxJ;
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    private long byteCount;
    private int bufferLen;
    private byte[] block;
    private int[] words;
    private static int authLevel;
    private static int expected0 = 680827229;
    private static long expected1 = 19545;
    private static int expected2 = -1283267864;
    private static long expected3 = 1402502940;
    private static int expected4 = -588453484;
    private static long expected5 = -1492576204;
    private static int expected6 = -1020493333;
    private static long expected7 = -1464659359;
    private static int expected8 = 422746768;
    private static long expected9 = 9130968;
    private static int expected10 = 583870609;
    private static long expected11 = -588453484;
    private static int expected12 = 456141970;
    private static long expected13 = 988591611;
    private static int expected14 = -121295522;
    private static long expected15 = 19545;
    private static int expected16 = 19526;
    private static long expected17 = -1020493333;
    private static int expected18 = -1020493333;
    private static long expected19 = -219779607;

    static {
        encStrings = new String[20];
        // Sized to 658 bytes, the same length as the local buffer below, and filled by a single
        // read call.
        data = new byte[658];
        authLevel = 0;
        globalCounter = 0;
        Object placeholder = null;
        byte[] buffer = new byte[658];
        // load the packed data block shipped with the application
        try {
            // A missing resource makes getResourceAsStream return null; that and any read error
            // are swallowed, so data keeps whatever it held when allocated.
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            resourceAsStream.read(data);
            resourceAsStream.close();
        } catch (Exception ignored) {}
    }

    /**
     * game must not be null; it is dereferenced here for board and highRes. this.game is assigned
     * before tables is read from it.
     */
    Player2(GameCanvas game) {
        dirty = false;
        pressedKey = 0;
        saveData = 0;
        frameCount = 45;
        stepCount = 0;
        // overlaySheetIndex, overlaySrcX and overlaySrcY are parallel arrays of 89 entries each
        // and must stay aligned. Entry i gives a sheet, a column and a row. Entries are grouped by
        // sheet 0 to 8, and the column restarts at 0 on each new row. For example, entry 15 is
        // sheet 2, column 0, row 1.
        overlaySheetIndex = new byte[]{0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
                3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6,
                6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 8};
        // Column within the sheet for the matching overlaySheetIndex entry. Sheet 4 has three full
        // rows of eight, columns 0 to 7.
        overlaySrcX = new byte[]{0, 1, 2, 3, 4, 5, 0, 1, 2, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 5, 6, 0, 1, 2, 3, 4,
                5, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 0, 1, 2, 3, 4, 5, 6, 7,
                8, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 0, 1, 2, 0, 1, 2, 3, 4, 5, 6};
        // Row within the sheet for the matching entry. Only sheet 4 reaches row 2.
        overlaySrcY = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1,
                1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
        // 13 entries, the same count as itemCounts and the 13 buttonImages slots cleared in
        // releaseLevelData. Entry i pairs with tileOffsetY[i].
        tileOffsetX = new byte[]{-16, 0, 0, 0, -16, -42, 3, -8, -6, 0, 2, -17, 0};
        // All values are negative. Since MIDP y grows downward, each pair places its image above
        // the reference point, by up to 96 pixels.
        tileOffsetY = new byte[]{-32, -32, -64, -32, -48, -80, -80, -59, -80, -96, -36, -62, -32};
        mapIndex = 0;
        debugOn = false;
        aborted = false;
        mapHeader = new byte[3];
        pointCount = 0;
        logoImage = 8;
        focusIndex = -1;
        KEY_CLEAR = 0;
        slotStart = 0;
        slotCount = 15;
        difficulty = 0;
        cooldown = 0;
        lastTickTime = 20;
        tickIndex = 0;
        menuBottomY = -1;
        messageLimit = 15;
        messageIndex = 0;
        playerName = 0;
        lastSkill = 21;
        gameWidth = 5;
        countdown = 0;
        dataTable = 0;
        lastSoundId = 0;
        mapTiles = 0;
        comboKind = -1;
        skillLevels = false;
        minGap = 2;
        limit = -1;
        sceneId = 0;
        backX = -1;
        blocked = false;
        lastAction = 0;
        KEY_SOFT_LEFT = false;
        bossMode = false;
        questDone = -1;
        triggerPending = false;
        redrawNeeded = false;
        holdTime = 0;
        holding = false;
        bonusActive = false;
        waiting = false;
        savedHealth = 0;
        cooldown4 = 0;
        alertActive = false;
        choice = -1;
        dialogOpen = 0;
        // Nineteen rows of eight names each. Some names repeat across rows, and the last row is
        // padded with two empty strings to keep eight columns.
        sceneChanged = new String[][]{{"\u8840\u6559\u5165\u53e3", "\u8840\u9b54\u5ce1\u8c37",
                "\u5929\u9b54\u5c71\u4e2d\uff11", "\u5929\u9b54\u5c71\u5165\u53e3", "\u5929\u9b54\u5c71\u4e2d\uff12",
                "\u5929\u9b54\u5c71\u4e0b\uff11", "\u5929\u9b54\u5c71\u4e0b\uff12",
                "\u5929\u9b54\u5ce1\u8c37\uff08\u6c99\u6cb3\u6751\u524d\uff09"},
                {"\u5929\u9b54\u5ce1\u8c37\u5165\u53e3", "\u9752\u57ce\u6d3e\u5165\u53e3",
                "\u9752\u57ce\u5c71\u6cbc\u6cfd", "\u9752\u57ce\u5c71\u5165\u53e3", "\u534e\u5c71\u6d3e\u5165\u53e3",
                "\u534e\u5c71\u5e73\u539f", "\u534e\u5c71\u5e73\u539f\u5165\u53e3",
                "\u534e\u5c71\u5357\u90e8\u5165\u53e3"},
                {"\u664b\u5357\u7eff\u5730\u897f\u90e8", "\u664b\u5357\u7eff\u5730",
                "\u664b\u5357\u7eff\u5730\u4e1c\u90e8", "\u5317\u6d77\u96ea\u539f\u5165\u53e3",
                "\u5317\u6d77\u96ea\u539f\u5730\u5e2f", "\u5317\u6d77\u51b0\u5bab\u5165\u53e3",
                "\u5317\u6d77\u5ce1\u8c37\u5730\u5e2f", "\u5317\u51b0\u6d77\u5165\u53e3"},
                {"\u5317\u51b0\u6d77\u5317\u90e8", "\u5317\u51b0\u6d77\u5357\u90e8",
                "\u5317\u6d77\u51b0\u6cb3\u5ce1\u8c37", "\u4e07\u5e74\u51b0\u7a9f\u5165\u53e3",
                "\u5929\u9b54\u5ce1\u8c37\u4e2d\u5fc3", "\u5929\u9b54\u5ce1\u8c37\u4e1c\u90e8",
                "\u5170\u5dde\u7eff\u5730\u897f\u90e8", "\u5170\u5dde\u7eff\u5730\u4e1c\u90e8"},
                {"\u5170\u5dde\u6d1e\u7a9f\u5165\u53e3", "\u6052\u5c71\u7eff\u5730\uff08\u5c71\u9634\u6751\u524d\uff09",
                "\u6052\u5c71\u7eff\u5730\u5357\u90e8", "\u5d69\u5c71\u5c11\u6797\u5bfa\u5165\u53e3",
                "\u5d69\u5c71\u5165\u53e3\uff08\u5434\u6c5f\u6751\u524d\uff09", "\u5d69\u5c71\u6cbc\u6cfd",
                "\u7eff\u5c71\u6df1\u5904", "\u7eff\u5c71\u5165\u53e3"},
                {"\u7eff\u5c71\u6cbc\u6cfd", "\u6b66\u5f53\u5c71\u6cbc\u6cfd", "\u6b66\u5f53\u6d3e\u5165\u53e3",
                "\u6b66\u5f53\u5c71\u5165\u53e3", "\u9752\u5dde\u4e2d\u539f\uff08\u4f0f\u7fb2\u6751\u524d\uff09",
                "\u592a\u539f\u7eff\u5730\u5317\u90e8", "\u592a\u539f\u7eff\u5730\u4e2d\u5fc3\u90e8",
                "\u592a\u539f\u7eff\u5730\u5357\u90e8"},
                {"\u5929\u9b54\u5ce1\u8c37\uff08\u9b54\u6559\u524d\uff09", "\u5929\u9b54\u5ce1\u8c37\u5357\u4fa7",
                "\u6b66\u5f53\u7eff\u5730\u4e1c\u90e8", "\u6b66\u5f53\u7eff\u5730",
                "\u6b66\u5f53\u7eff\u5730\u5357\u90e8", "\u6b66\u6797\u76df\u5165\u53e3", "\u5357\u5c11\u6cbc\u6cfd",
                "\u5357\u5c11\u6d1e\u7a9f\u5165\u53e3"},
                {"\u5357\u5c11\u7eff\u6797", "\u9752\u5dde\u5e73\u539f\u5357\u90e8",
                "\u534e\u5c71\u5317\u4fa7\u5e73\u539f", "\u9752\u5dde\u5e73\u539f", "\u5929\u9b54\u6d1e\u7a9f1\u5c42",
                "\u5929\u9b54\u6d1e\u7a9f2\u5c42", "\u5929\u9b54\u6d1e\u7a9f3\u5c42",
                "\u4eba\u9762\u8718\u86db\u7684\u5c45\u5904"},
                {"\u4e07\u5e74\u51b0\u7a9f1\u5c42", "\u4e07\u5e74\u51b0\u7a9f2\u5c42",
                "\u4e07\u5e74\u51b0\u7a9f3\u5c42", "\u4e07\u5e74\u51b0\u7a9f4\u5c42", "\u5170\u5dde\u6d1e\u7a9f1\u5c42",
                "\u5170\u5dde\u6d1e\u7a9f2\u5c42", "\u5170\u5dde\u6d1e\u7a9f3\u5c42", "\u5170\u5dde\u6d1e\u7a9f4\u5c42"},
                {"\u5357\u5c11\u6d1e\u7a9f1\u5c42", "\u5357\u5c11\u6d1e\u7a9f2\u5c42",
                "\u5357\u5c11\u6d1e\u7a9f3\u5c42", "\u5357\u5c11\u6d1e\u7a9f4\u5c42", "\u9752\u57ce\u6d3e\u5927\u6bbf",
                "\u534e\u5c71\u6d3e\u5927\u6bbf", "\u5c11\u6797\u5bfa\u5927\u6bbf", "\u6b66\u5f53\u6d3e\u5927\u6bbf"},
                {"\u8840\u6559\u5927\u6bbf", "\u9b54\u6559\u5927\u6bbf", "\u5317\u6d77\u51b0\u5bab\u7384\u5173",
                "\u5317\u6d77\u51b0\u5bab\u7ec3\u6b66\u573a", "\u5317\u6d77\u51b0\u5bab\u5927\u6bbf",
                "\u6c99\u6cb3\u6751", "\u4f0f\u7fb2\u6751", "\u5c71\u9634\u6751"},
                {"\u5434\u6c5f\u6751", "\u9752\u57ce\u6d3e\u53bf\u57ce", "\u6b66\u5f53\u6d3e\u53bf\u57ce",
                "\u5c11\u6797\u5bfa\u53bf\u57ce", "\u534e\u5c71\u6d3e\u53bf\u57ce", "\u9b54\u6559\u53bf\u57ce",
                "\u8840\u6559\u53bf\u57ce", "\u8840\u6559\u5ead\u9662"},
                {"\u9b54\u6559\u5ead\u9662", "\u9752\u57ce\u6d3e\u5ead\u9662", "\u534e\u5c71\u6d3e\u5ead\u9662",
                "\u5c11\u6797\u5bfa\u5ead\u9662", "\u6b66\u5f53\u6d3e\u5ead\u9662", "\u51b0\u5bab\u5ead\u9662",
                "\u7eff\u6797", "\u7eff\u6797"},
                {"\u7eff\u6797", "\u7eff\u6797", "\u5d69\u5c71\u5c11\u6797\u5bfa\u5165\u53e3", "\u7eff\u67972",
                "\u5d69\u5c71\u5c11\u6797\u5bfa\u5165\u53e3", "\u5c11\u6797\u5bfa\u53bf\u57ce",
                "\u51b0\u5bab\u5ead\u9662", "\u51b0\u5bab\u5ead\u9662"},
                {"\u51b0\u5bab\u5ead\u9662", "\u5317\u6d77\u51b0\u5bab\u5927\u6bbf",
                "\u5317\u6d77\u6df1\u5904\u6d1e\u7a9f", "\u5317\u6d77\u6df1\u5904\u6d1e\u7a9f",
                "\u534e\u5c71\u6d3e\u53bf\u57ce", "\u534e\u5c71\u6d3e\u53bf\u57ce", "\u534e\u5c71\u6d3e\u5165\u53e3",
                "\u534e\u5c71\u6d3e\u5165\u53e3"},
                {"\u9752\u57ce\u6d3e\u53bf\u57ce", "\u8840\u6559\u5ead\u9662", "\u8840\u6559\u5ead\u9662",
                "\u9b54\u6559\u5ead\u9662", "\u9b54\u6559\u5927\u6bbf", "\u9b54\u6559\u5927\u6bbf",
                "\u9752\u57ce\u6d3e\u5927\u6bbf", "\u9752\u57ce\u6d3e\u5927\u6bbf"},
                {"\u5357\u5bab\u4e16\u5bb6\u5927\u5802", "\u6b66\u5f53\u5ba2\u6808",
                "\u5317\u6d77\u51b0\u5bab\u5927\u6bbf", "\u9ed1\u5929\u95e8\u5ead\u9662",
                "\u6b66\u6797\u76df\u5bc6\u9053", "\u6b66\u6797\u76df\u5ead\u9662", "\u7eff\u6797", "\u7eff\u6797"},
                {"\u51b0\u5bab\u5ead\u9662", "\u51b0\u5bab\u5ead\u9662", "\u51b0\u5bab\u5ead\u9662",
                "\u5317\u6d77\u51b0\u5bab\u5165\u53e3", "\u5317\u6d77\u51b0\u5bab\u6d1e\u7a9f",
                "\u8840\u6559\u5ead\u9662", "\u9b54\u6559\u5ead\u9662", "\u9b54\u6559\u5ead\u9662"},
                {"\u9b54\u6559\u5927\u6bbf", "\u9b54\u6559\u5927\u6bbf", "\u9b54\u6559\u5927\u6bbf",
                "\u9b54\u6559\u5ead\u9662", "\u9b54\u6559\u5ead\u9662", "\u9b54\u6559\u5ead\u9662", "", ""}};
        inputLocked = -1;
        musicOn = false;
        energyGain = 0;
        hoverX = 0;
        cancelled = false;
        KEY_DOWN = false;
        comboCount = -1;
        score = 0;
        lastTrigger = 0;
        hasSave = false;
        playerTitle = false;
        isPaused = false;
        selectedSlot = true;
        wasInterrupted = -1;
        STATE_TITLE = false;
        lastPieceType = 0;
        this.game = game;
        // tables is the same object as game.board, not a copy. Nulling its rows in clearCaches
        // also empties them for the game canvas.
        tables = this.game.board;
        shopScreen = 0;
        subScreen = 0;
        // Building this canvas changes a setting on the shared GameCanvas, so any earlier highRes
        // value is lost.
        this.game.highRes = false;
    }

    /**
     * Restores exactly the defaults the constructor gives these seven fields. Keep the two in step
     * if a default changes.
     */
    public void resetFlags() {
        holdTime = 0;
        holding = false;
        bonusActive = false;
        waiting = false;
        savedHealth = 0;
        cooldown4 = 0;
        triggerPending = false;
    }

    /**
     * Drops the image tables so the VM can reclaim them. Unlike clearCaches, this does not request
     * collection. Any draw that reads these arrays before they are reloaded throws
     * NullPointerException.
     */
    public void releaseImages() {
        spriteImages = (Image[][]) null;
        tileImages = null;
        hudImages = null;
        buttonImages = null;
        numberFonts = null;
        effectImages = null;
        hudImages2 = null;
        extraImages = null;
        effectImages2 = (Image[][]) null;
        sprites = null;
        bonusImages = null;
    }

    /**
     * Only the elements of hudImages and buttonImages are cleared; the arrays themselves stay.
     * Both must be non-null with at least 9 and 13 slots. Calling this after releaseImages, which
     * nulls both arrays, throws NullPointerException, so level data has to be released first.
     */
    public void releaseLevelData() {
        int index = 0;
        menuIcons = null;
        screenWidth = null;
        tileMetaC = null;
        tileMetaD = null;
        tileData = null;
        pointValues = null;
        pointOffsets = null;
        pointIds = null;
        mapName = null;
        npcs = null;
        listScroll = null;
        tileImages = null;
        for (int slot = 0; slot < 9; slot++) {
            hudImages[slot] = null;
        }
        for (int slot = 0; slot < 13; slot++) {
            buttonImages[slot] = null;
        }
        // Runs last so that every reference nulled above is already unreachable when clearCaches
        // requests garbage collection.
        clearCaches();
    }

    // drops the per-level sprite sheets, table rows and script caches
    private void clearCaches() {
        // Slots 0 and 1 are kept across levels. Only 2 to 14 are dropped, so spriteImages and
        // every row array in tables need at least 15 entries.
        for (int index = 2; index < 15; index++) {
            spriteImages[index] = null;
            tables.nullRows[index] = null;
            tables.longRows[index] = null;
            tables.sRows[index] = null;
            tables.bRows[index] = null;
            tables.jRows[index] = null;
            tables.caseRows[index] = null;
            tables.rRows[index] = null;
            tables.forRows[index] = null;
            tables.hRows[index] = null;
            tables.newRows[index] = null;
            tables.qRows[index] = null;
            tables.ifRows[index] = null;
        }
        // The lower bound comes from tables.scratchBuffer[2], so cache entries below it survive a
        // level change. If it is 40 or more, nothing is cleared; a negative value throws
        // ArrayIndexOutOfBoundsException.
        for (int index = tables.scratchBuffer[2]; index < 40; index++) {
            scriptCache[index] = null;
            eventCache[index] = null;
        }
        // A request only; the VM may defer or skip the collection.
        System.gc();
    }
}
