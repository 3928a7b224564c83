import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;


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
     * Equals the number of distinct values in overlaySheetIndex (0 to 8) and the 9 lowObjectImages
     * slots cleared in releaseLevelData.
     */
    private static final byte SHEET_COUNT = 9;
    /**
     * Equals the length of tileOffsetX and tileOffsetY and the 13 highObjectImages slots cleared in
     * releaseLevelData.
     */
    private static final byte HIGH_OBJECT_COUNT = 13;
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
    static final byte SCENE_3 = 3;
    static final byte SCENE_4 = 4;
    static final byte SCENE_5 = 5;
    static final byte frameCounter = 13;
    static final byte scrollOffset = 12;
    byte state;
    GameCanvas game;
    Image[][] spriteImages;
    Image[] tileImages;
    Image[] lowObjectImages;
    Image[] highObjectImages;
    Image[] numberFonts;
    Image[] effectImages;
    Image[] panelImages;
    Image[] extraImages;
    Image[] bonusImages;
    Image[][] effectSheets;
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
    static final byte PHASE_1 = 1;
    static final byte PHASE_2 = 2;
    static final byte PHASE_3 = 3;
    static final byte KIND_0 = 0;
    static final byte KIND_1 = 1;
    static final byte KIND_2 = 2;
    static final byte KIND_3 = 3;
    static final byte KIND_4 = 4;
    static final byte KIND_5 = 5;
    static final byte KIND_6 = 6;
    static final byte KIND_7 = 7;
    static final byte KIND_8 = 8;
    static final short CODE_255 = 255;
    static final short CODE_254 = 254;
    static final short CODE_256 = 256;
    static final short CODE_252 = 252;
    static final short CODE_251 = 251;
    static final short CODE_250 = 250;
    static final short CODE_249 = 249;
    static final short CODE_229 = 229;
    int nodeCount;
    Config[] npcs;
    int listStart;
    int listSize;
    int listPos;
    /**
     * Same value as the fixed upper bound 40 used when clearing scriptCache and eventCache. Both
     * caches need at least that many entries.
     */
    static final byte CACHE_SIZE = 40;
    static final byte SLOT_0 = 0;
    static final byte SLOT_1 = 1;
    static final byte SLOT_2 = 2;
    static final byte SLOT_3 = 3;
    static final byte SLOT_4 = 4;
    static final byte SLOT_5 = 5;
    int areaIndex;
    int subScreen;
    int shopScreen;
    boolean layoutDirty;
    boolean layoutReady;
    Layout[] layouts;
    Layout[] prevSubScene;
    byte[] layoutTypes;
    int slotStart;
    int slotCount;
    int slotUsed;
    boolean[] blockedFlags;
    int targetX;
    int targetY;
    ScriptRunner script;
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
    int attackStep;
    int cooldown;
    int lastTickTime;
    int tickIndex;
    int menuBottomY;
    int luck;
    Layout[] effects;
    int[] messageIds;
    String[] labels;
    int[] messageKinds;
    byte messageState;
    static final byte MSG_0 = 0;
    static final byte MSG_1 = 1;
    static final byte MSG_2 = 2;
    static final byte MSG_3 = 3;
    static final byte MSG_4 = 4;
    static final byte MSG_5 = 5;
    static final byte MSG_6 = 6;
    static final byte MSG_7 = 7;
    static final byte MSG_8 = 8;
    static final byte MSG_9 = 9;
    static final byte MSG_10 = 10;
    static final byte MSG_11 = 11;
    static final byte MSG_12 = 12;
    static final byte MSG_13 = 13;
    static final byte MSG_14 = 14;
    static final byte PAGE_0 = 0;
    static final byte PAGE_1 = 1;
    static final byte PAGE_2 = 2;
    static final byte PAGE_3 = 3;
    static final byte STAT_0 = 0;
    static final byte STAT_1 = 1;
    static final byte STAT_2 = 2;
    static final byte STAT_3 = 3;
    static final byte STAT_4 = 4;
    static final byte STAT_5 = 5;
    static final byte STAT_6 = 6;
    static final byte STAT_7 = 7;
    static final byte STAT_8 = 8;
    static final byte STAT_9 = 9;
    static final byte STAT_10 = 10;
    int[] stats;
    int[] masteryLevels;
    int[] skillCooldowns;
    int[] practice;
    int[] equipment;
    int[] statusTimers;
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
    byte[] cooldownBytes;
    byte selection;
    byte lastIndex;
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
    int summonCooldown;
    boolean alertActive;
    byte choice;
    int dialogOpen;
    String[][] mapNames;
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
     * game must not be null; it is dereferenced here for tables and highRes. this.game is assigned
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
        // 13 entries, the same count as HIGH_OBJECT_COUNT and the 13 highObjectImages slots
        // cleared in releaseLevelData. Entry i pairs with tileOffsetY[i].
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
        attackStep = 0;
        cooldown = 0;
        lastTickTime = 20;
        tickIndex = 0;
        menuBottomY = -1;
        effectCount = 15;
        count = 0;
        maxMana = 0;
        questCount = 21;
        maxSlots = 5;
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
        summonCooldown = 0;
        alertActive = false;
        choice = -1;
        dialogOpen = 0;
        // Nineteen rows of eight names each. Some names repeat across rows, and the last row is
        // padded with two empty strings to keep eight columns.
        mapNames = new String[][]{{"\u8840\u6559\u5165\u53e3", "\u8840\u9b54\u5ce1\u8c37",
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
        // tables is the same object as game.tables, not a copy. Nulling its rows in clearCaches
        // also empties them for the game canvas.
        tables = this.game.tables;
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
        summonCooldown = 0;
        triggerPending = false;
    }

    /**
     * Drops the image tables so the VM can reclaim them. Unlike clearCaches, this does not request
     * collection. Any draw that reads these arrays before they are reloaded throws
     * NullPointerException.
     */
    public void releaseImages() {
        spriteImages = null;
        tileImages = null;
        lowObjectImages = null;
        highObjectImages = null;
        numberFonts = null;
        effectImages = null;
        panelImages = null;
        extraImages = null;
        effectSheets = null;
        sprites = null;
        bonusImages = null;
    }

    /**
     * Only the elements of lowObjectImages and highObjectImages are cleared; the arrays themselves
     * stay. Both must be non-null with at least 9 and 13 slots. Calling this after releaseImages,
     * which nulls both arrays, throws NullPointerException, so level data has to be released first.
     */
    public void releaseLevelData() {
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
        speakers = null;
        tileImages = null;
        for (int slot = 0; slot < 9; slot++) {
            lowObjectImages[slot] = null;
        }
        for (int slot = 0; slot < 13; slot++) {
            highObjectImages[slot] = null;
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
            tables.clipX0[index] = null;
            tables.clipY0[index] = null;
            tables.clipW0[index] = null;
            tables.clipH0[index] = null;
            tables.clipX1[index] = null;
            tables.clipY1[index] = null;
            tables.clipW1[index] = null;
            tables.clipH1[index] = null;
            tables.clipX2[index] = null;
            tables.clipY2[index] = null;
            tables.clipW2[index] = null;
            tables.clipH2[index] = null;
        }
        // The lower bound comes from tables.frameStarts[2], so cache entries below it survive a
        // level change. If it is 40 or more, nothing is cleared; a negative value throws
        // ArrayIndexOutOfBoundsException.
        for (int index = tables.frameStarts[2]; index < 40; index++) {
            animHeaders[index] = null;
            animData[index] = null;
        }
        // A request only; the VM may defer or skip the collection.
        System.gc();
    }

	int keyState;
	int updateTick;
	byte[][] cachedFrames;
	byte mapWidth;
	int[] pointFlags;
	int drawOffsetX;
	int drawOffsetY;
	byte[] tileColumns;
	byte[] tileBoundaries;
	int tileSize;
	int lastMusic;
	static final byte BORDER = 2;
	DataTable tables;
	int unitCount;
	Config[] speakers;
	byte[][] animHeaders;
	byte[][] animData;
	int actionTimer;
	int current;
	boolean paused;
	boolean effectActive;
	Layout[] events;
	Layout[] heldSlots;
	int nextEvent;
	int cgCount;
	InventoryScreen inventory;
	static final byte MODE_STORY = 1;
	TimedNode player;
	TimedNode hoverAction;
	TimedNode focusTarget;
	int[] counters;
	byte effectCount;
	static final byte STATE_IDLE = 0;
	int[] buffTurns;
	int phase;
	int baseDelay;
	int level;
	byte[] codes;
	byte[] equipped;
	byte cursor;
	byte maxSlots;
	boolean attackQueued;
	byte hintMode;
	short effectId;
	int moveX;
	int delayTimer;
	int[] cooldowns;
	boolean running;
	boolean endTurn;
	int[] effectCols;
	int[] effectRows;
	int[] effectLives;

	public void loadPlayImages() {
		try {
			backBuffers = new Image[2];
			backGraphics = new Graphics[2];
			for (int i = 0; i < 2; i++) {
				// Each buffer is 16 pixels per view cell, e.g. 11 x 13 cells gives 176 x 208.
				backBuffers[i] = Image.createImage(16 * game.tileCols, 16 * game.tileRows);
				backGraphics[i] = backBuffers[i].getGraphics();
			}
			// Entries 5 and 7 stay null here; 7 is filled per map by resetLevel. Any failed load
			// skips every later entry.
			sprites = new Image[12];
			sprites[0] = Image.createImage("/img/dt.png");
			sprites[1] = Image.createImage("/img/mn.png");
			sprites[2] = Image.createImage("/img/u/s" + game.charIndex + ".png");
			sprites[3] = Image.createImage("/img/u/p" + game.charIndex + ".png");
			sprites[4] = Image.createImage("/img/u/s.png");
			sprites[6] = Image.createImage("/img/is.png");
			sprites[8] = Image.createImage("/img/u/sd0.png");
			sprites[9] = Image.createImage("/img/u/sd1.png");
			sprites[10] = Image.createImage("/img/u/sd2.png");
			sprites[11] = Image.createImage("/img/u/sd3.png");
			lowObjectImages = new Image[9];
			highObjectImages = new Image[13];
		} catch (Exception e) {
		}
	}

	public void resetLevel(int i) {
		effectId = -1;
		animMode = -1;
		cursorY = 0;
		cursorX = 0;
		isPaused = false;
		disabled = false;
		attackQueued = false;
		paused = false;
		effectActive = false;
		hintMode = 0;
		actionTimer = 0;
		delayTimer = 0;
		moveX = 0;
		for (int k = 0; k < 3; k++) {
			cooldowns[k] = 0;
		}
		for (int k = 0; k < 4; k++) {
			counters[k] = 0;
			messageKinds[k] = -1;
		}
		for (int k = 0; k < effectCount; k++) {
			effects[k].inUse = false;
		}
		for (int k = 0; k < slotCount; k++) {
			// Units of kinds 18 to 22 stay active across a level change; all others are cleared.
			if (events[k].inUse && events[k].kind != 18
					&& events[k].kind != 19 && events[k].kind != 20
					&& events[k].kind != 21 && events[k].kind != 22) {
				events[k].inUse = false;
			}
		}
		lastMusic = -1;
		// Old level data is released before the next map is read so both are never held at once.
		releaseLevelData();
		loadMapData(i);
		// Centre the map when it is smaller than the screen
		drawOffsetX = game.areaWidth - mapWidth * 16;
		if (drawOffsetX > 0) {
			drawOffsetX /= 2;
		} else {
			drawOffsetX = 0;
		}
		drawOffsetY = game.areaHeight - mapHeight * 16;
		if (drawOffsetY > 0) {
			drawOffsetY /= 2;
		} else {
			drawOffsetY = 0;
		}
		// The track depends on mapHeader, so it must be picked after loadMapData.
		int t = pickMusicTrack();
		if (t > -1) {
			game.sound.loadSound("/snd/B" + t + ".mid", -1);
		}
		if (game.mapId == 127) {
			effectCols = new int[4];
			effectRows = new int[4];
			effectLives = new int[4];
			effectLives[0] = 1;
			effectCols[0] = 21;
			effectRows[0] = 9;
			effectLives[1] = 1;
			effectCols[1] = 23;
			effectRows[1] = 17;
			effectLives[2] = 1;
			effectCols[2] = 14;
			effectRows[2] = 16;
			effectLives[3] = 1;
			effectCols[3] = 18;
			effectRows[3] = 19;
			try {
				// The old image is dropped before the new one loads so both do not use memory
				// together.
				sprites[7] = null;
				sprites[7] = Image.createImage("/img/e/Gu.png");
			} catch (IOException e) {
			}
		} else if (game.mapId == 63) {
			try {
				sprites[7] = null;
				sprites[7] = Image.createImage("/img/e/In.png");
			} catch (IOException e2) {
			}
		} else if (effectCols != null) {
			effectCols = null;
			effectRows = null;
			effectLives = null;
		}
	}

	int pickMusicTrack() {
		byte track = -1;
		// mapHeader[0] from 1 to 3 names the track directly, with 1 played as 12; any other value
		// picks by mapHeader[1].
		if (mapHeader[0] <= 0 || mapHeader[0] >= 4) {
			if (mapHeader[1] == 1) {
				track = 6;
			} else if (mapHeader[1] == 3) {
				track = 6;
			} else if (mapHeader[1] == 2) {
				track = 6;
			} else if (mapHeader[1] == 0) {
				track = 6;
			} else if (mapHeader[1] == 6) {
				track = 9;
			} else if (mapHeader[1] == 7) {
				track = 9;
			} else if (mapHeader[1] == 5) {
				track = 6;
			} else if (mapHeader[1] == 4) {
				track = 6;
			}
			// Maps 130 and 145 override the choice, even when mapHeader[1] matched nothing.
			if (game.mapId == 130 || game.mapId == 145) {
				track = 12;
			}
		} else {
			track = mapHeader[0];
			if (mapHeader[0] == 1) {
				track = 12;
			}
		}
		// -1 means no music starts for this map.
		return track;
	}

	private void triggerAction(int action, boolean confirmed) {
		// Cleared first so an action outside 18 to 21, or a confirmed case that sets no key,
		// returns before loading.
		script.scriptId = -1;
		switch (action) {
		case 18:
			if (game.charIndex == 0) {
				if (confirmed) {
					break;
				} else {
					script.scriptId = 1;
					break;
				}
			} else {
				script.scriptId = 31;
				break;
			}
		case 19:
			script.scriptId = 10;
			break;
		case 20:
			script.scriptId = 47;
			break;
		case 21:
			if (game.charIndex == 0) {
				if (confirmed) {
					break;
				} else {
					script.scriptId = 26;
					break;
				}
			} else if (confirmed) {
				break;
			} else {
				script.scriptId = 52;
				break;
			}
		}
		if (script.scriptId < 0) {
			return;
		}
		// The unconfirmed variant uses the next entry, so action 19 loads 10 when confirmed and 11
		// otherwise.
		if (!confirmed) {
			script.scriptId++;
		}
		game.loadData(19, script.scriptId, 0, 1);
		// The hint is only set when loadData left entries in the runner: 1 for confirmed, 2 for
		// unconfirmed.
		if (script.count > 0) {
			if (confirmed) {
				hintMode = 1;
			} else {
				hintMode = 2;
			}
		}
	}

	public void loadMapData(int i) {
		InputStream r = null;
		try {
			try {
				byte[] buffer = new byte[4];
				// Eight maps share one file: map 19 is read from m2.tmb and takes its name from
				// mapNames[2][3].
				String resName = "/dat/m/m" + (i / 8) + ".tmb";
				Class cls = getClass();
				r = openResource(cls, resName);
				r.read(buffer, 0, 4);
				int mapCount = RecordStoreUtil.readInt(buffer, 0);
				r.read(buffer, 0, 4);
				int headerSize = RecordStoreUtil.readInt(buffer, 0);
				byte[] headers = new byte[headerSize * 4];
				r.read(headers, 0, headerSize * 4);
				// Maps in a file follow the header table; a map past the first mapCount + 1 is
				// reached by skipping the offset stored at (i - mapCount - 1) * 4, the others
				// start here.
				int idx = i - mapCount - 1;
				if (idx > -1) {
					r.skip(RecordStoreUtil.readInt(headers, idx * 4));
				}
				r.read(buffer, 0, 1);
				// The stored name is read only to step past it; the shown name comes from mapNames.
				byte[] theNameBuffer = new byte[buffer[0]];
				r.read(theNameBuffer, 0, buffer[0]);
				mapName = mapNames[i / 8][i % 8];
				r.read(mapHeader, 0, 3);
				// Four bytes: width, height, tile kind count and point count; all are signed, so
				// each must stay below 128.
				r.read(buffer, 0, 4);
				mapWidth = buffer[0];
				mapHeight = buffer[1];
				tileCount = buffer[2];
				tileColumns = new byte[tileCount];
				tileBoundaries = new byte[tileCount];
				tileMetaC = new byte[tileCount];
				tileMetaD = new byte[tileCount];
				r.read(tileColumns, 0, tileColumns.length);
				r.read(tileBoundaries, 0, tileBoundaries.length);
				r.read(tileMetaC, 0, tileMetaC.length);
				r.read(tileMetaD, 0, tileMetaD.length);
				// tileMap and tiles are allocated by initGame with 1600 entries, so width * height
				// may not exceed 1600 (a 40 x 40 map at most), and initGame must have run first.
				r.read(tileMap, 0, mapWidth * mapHeight);
				byte[] shortBuf = new byte[(mapWidth * mapHeight) * 2];
				// Each tile takes two bytes, so a 20 x 10 map reads 400 bytes here.
				r.read(shortBuf, 0, (mapWidth * mapHeight) * 2);
				for (int k = 0; k < mapWidth * mapHeight; k++) {
					tiles[k] = RecordStoreUtil.readShort(shortBuf, k * 2);
				}
				pointCount = buffer[3];
				// Each point has 3 bytes here, followed by three int tables of pointCount entries
				// each, read in the order ids, offsets, flags.
				tileData = new byte[pointCount * 3];
				r.read(tileData, 0, tileData.length);
				byte[] intBuf = new byte[pointCount * 4];
				r.read(intBuf, 0, intBuf.length);
				pointIds = new int[pointCount];
				for (int k = 0; k < pointCount; k++) {
					pointIds[k] = RecordStoreUtil.readInt(intBuf, k * 4);
				}
				r.read(intBuf, 0, intBuf.length);
				pointOffsets = new int[pointCount];
				for (int k = 0; k < pointCount; k++) {
					pointOffsets[k] = RecordStoreUtil.readInt(intBuf, k * 4);
				}
				r.read(intBuf, 0, intBuf.length);
				pointFlags = new int[pointCount];
				for (int k = 0; k < pointCount; k++) {
					pointFlags[k] = RecordStoreUtil.readInt(intBuf, k * 4);
				}
				// Two counts: the number of low and then of high object ids that follow.
				r.read(buffer, 0, 2);
				byte[] lowBuf = null;
				// Collecting before each allocation leaves the most heap for the object images
				// loaded from these lists.
				System.gc();
				lowBuf = new byte[buffer[0]];
				r.read(lowBuf, 0, lowBuf.length);
				for (int k = 0; k < buffer[0]; k++) {
					game.loadImages(14, "olow.ida", lowBuf[k], lowBuf[k]);
				}
				lowBuf = null;
				System.gc();
				lowBuf = new byte[buffer[1]];
				r.read(lowBuf, 0, lowBuf.length);
				for (int k = 0; k < buffer[1]; k++) {
					game.loadImages(15, "ohigh.ida", lowBuf[k], lowBuf[k]);
				}
				r.close();
				r = null;
				buffer = null;
				System.gc();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (Exception e2) {
				}
			}
		}
	}

	/**
	 * Expects a unit tile of 330 or more; the unit's row, column 3, picks the icon column, and -1
	 * means the plain marker instead of an icon.
	 */
	public int getTileKind(short tile) {
		TimedNode node = null;
		if (tile >= 330) {
			node = speakers[tile - 330];
		}
		switch (tables.objectRows[node.index][3]) {
		case 1:
			return 1;
		case 2:
			return 3;
		case 3:
			return -1;
		case 4:
			return 4;
		case 5:
			return 10;
		case 10:
			return 0;
		default:
			return -1;
		}
	}

	public void renderMap() {
		try {
			mapImage = null;
			mapImage = Image.createImage(game.mapCellSize * mapWidth,
					game.mapCellSize * mapHeight);
		} catch (Exception e) {
		}
		game.fillRectOn(0, 0, mapWidth * game.mapCellSize, mapHeight
				* game.mapCellSize, 3223601, mapImage.getGraphics());
		for (int row = 0; row < mapHeight; row++) {
			for (int col = 0; col < mapWidth; col++) {
				short tile = tiles[(row * mapWidth) + col];
				// Tile 255 and tiles 350 to 469 keep only the background fill.
				if (tile != 255 && (tile < 350 || tile >= 470)) {
					if (tile <= 249 && tile >= 229) {
						game.drawImageRegionOn(sprites[1], col * game.mapCellSize,
								row * game.mapCellSize, 0 * game.mapCellSize, 0,
								game.mapCellSize, game.mapCellSize, mapImage
										.getGraphics());
					} else {
						game.drawImageRegionOn(sprites[1], col * game.mapCellSize,
								row * game.mapCellSize, 5 * game.mapCellSize, 0,
								game.mapCellSize, game.mapCellSize, mapImage
										.getGraphics());
					}
				}
			}
		}
		// Unit tiles (330-349) of kind 3 become tile 250 unless mapId equals roundTimer
		for (int row = 0; row < mapHeight; row++) {
			for (int col = 0; col < mapWidth; col++) {
				short tile = tiles[(row * mapWidth) + col];
				if (tile >= 330 && tile < 350) {
					TimedNode node = speakers[tile - 330];
					if (tables.objectRows[node.index][3] == 3
							&& game.mapId != game.roll) {
						tile = 250;
						tiles[(row * mapWidth) + col] = tile;
					}
				}
			}
		}
		for (int row = 0; row < mapHeight; row++) {
			for (int col = 0; col < mapWidth; col++) {
				short tile = tiles[(row * mapWidth) + col];
				// After the previous pass, kind 3 units are already tile 250 and fall outside this
				// range.
				if (tile >= 330 && tile < 350) {
					TimedNode node = speakers[tile - 330];
					if (tables.objectRows[node.index][3] == 3
							&& game.mapId != game.roll) {
						tile = 250;
						tiles[(row * mapWidth) + col] = tile;
					}
					int tileKind = getTileKind(tile);
					if (tileKind < 0) {
						game.drawImageRegionOn(sprites[1], col * game.mapCellSize,
								row * game.mapCellSize, 2 * game.mapCellSize, 0,
								game.mapCellSize, game.mapCellSize, mapImage
										.getGraphics());
					} else {
						if (tileKind != 4) {
							// Icons are 11 pixels wide in one strip, so kind 3 starts at x 33;
							// they sit one cell up and left, one pixel lower.
							game.drawImageRegionOn(effectImages[9], (col - 1)
									* game.mapCellSize, (row - 1)
									* game.mapCellSize + 1, 11 * tileKind, 0, 11,
									11, mapImage.getGraphics());
						}
						// Kind 4 uses its own image instead of the strip; kind 10 draws both the
						// strip column at x 110 and its extra image.
						if (tileKind == 4) {
							game.drawImageOn(effectImages[12], (col - 1)
									* game.mapCellSize, (row - 1)
									* game.mapCellSize + 1, mapImage.getGraphics());
						}
						if (tileKind == 10) {
							game.drawImageOn(effectImages[13], (col - 1)
									* game.mapCellSize, (row - 1)
									* game.mapCellSize + 1, mapImage.getGraphics());
						}
					}
				}
			}
		}
	}

	/**
	 * Checks all five equipment entries; -1 marks an empty one in a new game.
	 */
	public boolean containsSlot(int n) {
		for (int idx = 0; idx < 5; idx++) {
			if (equipment[idx] == n) {
				return true;
			}
		}
		return false;
	}

	public void initGame() {
		player = new TimedNode();
		player.id = 490;
		player.direction = 2;
		player.maxHp = 100;
		player.hp = 100;
		player.index = 0;
		spriteImages[0] = new Image[4];
		script = new ScriptRunner(this);
		inventory = new InventoryScreen(game, this);
		inventory.loadImages();
		focusTarget = null;
		hoverAction = null;
		counters = new int[4];
		labels = new String[4];
		messageKinds = new int[4];
		cooldowns = new int[3];
		stats = new int[15];
		game.allocateStats();
		equipment = new int[5];
		buffs = new int[2];
		buffTurns = new int[2];
		skillCooldowns = new int[28];
		practice = new int[28];
		masteryLevels = new int[28];
		effectValue = new byte[maxSlots];
		effectType = new byte[maxSlots];
		counts = new byte[maxSlots];
		cooldownBytes = new byte[maxSlots];
		codes = new byte[4];
		itemIds = new int[26];
		equipped = new byte[5];
		game.ids = new byte[4];
		game.values = new int[4];
		game.extras = new int[4];
		game.loadData(17, 0, 0, 0);
		events = new Layout[slotCount];
		for (int idx = 0; idx < slotCount; idx++) {
			events[idx] = new Layout();
			events[idx].inUse = false;
			events[idx].step = 0;
		}
		heldSlots = new Layout[5];
		for (int idx = 0; idx < 5; idx++) {
			heldSlots[idx] = null;
		}
		statusTimers = new int[12];
		for (int idx = 0; idx < 12; idx++) {
			statusTimers[idx] = -1;
		}
		game.loadData(3, 0, 0, 0);
		// These three arrays are sized by cgCount as it stands after loadData(3).
		blockedFlags = new boolean[cgCount];
		cachedFrames = new byte[cgCount][];
		bodyData = new byte[cgCount][];
		// A save is loaded when music is off or a save slot is chosen; otherwise a new game starts
		// from defaults.
		if (!game.musicOn || game.mpValue != 0) {
			game.loadPlayerData();
			game.loadBattleState(0);
			if (game.charIndex == 0) {
				endTurn = true;
			}
			if (lastIndex < 30) {
				game.loadData(16, lastIndex, 0, 0);
			}
		} else {
			game.resetArrays();
			for (int idx = 0; idx < 5; idx++) {
				game.equipIds[idx] = -1;
				game.equipQuantities[idx] = 0;
				game.equipLevels[idx] = 0;
				// -1 marks an empty slot; slots 0, 3 and 4 are set to 0 further down.
				equipment[idx] = -1;
			}
			for (int idx = 0; idx < 2; idx++) {
				buffs[idx] = -1;
				buffTurns[idx] = 0;
			}
			for (int idx = 0; idx < 4; idx++) {
				game.ids[idx] = 1;
				game.values[idx] = 0;
				game.extras[idx] = 0;
			}
			for (int idx = 0; idx < 28; idx++) {
				practice[idx] = 0;
				skillCooldowns[idx] = 0;
				masteryLevels[idx] = 0;
			}
			resetCounter(0);
			resetCounter(6);
			resetCounter(7);
			resetCounter(16);
			resetCounter(22);
			for (int idx = 0; idx < game.bagSize; idx++) {
				game.itemIds[idx] = -1;
				game.itemQuantities[idx] = 0;
				game.itemLevels[idx] = 0;
			}
			for (int idx = 0; idx < game.altBagSize; idx++) {
				game.altItemIds[idx] = -1;
				game.altItemQuantities[idx] = 0;
			}
			// Only five entries are set, so maxSlots must be at least 5.
			for (int idx = 0; idx < 5; idx++) {
				effectValue[idx] = -1;
				effectType[idx] = -1;
			}
			for (int idx = 0; idx < 5; idx++) {
				equipped[idx] = 0;
			}
			levelIndex = 0;
			phase = 0;
			cursor = 0;
			lastIndex = -1;
			selection = 0;
			selectedMode = -1;
			level = -1;
			modeFlag = 0;
			spawnState = 0;
			columnCount = 0;
			direction = 0;
			loadStats(true);
			game.gold = 10000;
			// The new game starts with effect 2 for 10 turns and effect 10 for 5 turns.
			buffs[0] = 2;
			buffTurns[0] = 10;
			buffs[1] = 10;
			buffTurns[1] = 5;
			equipment[0] = 0;
			equipment[3] = 0;
			equipment[4] = 0;
			if (game.charIndex == 0) {
				endTurn = true;
			}
			if (game.fastMode) {
				game.gold = 10030000;
				// Fills 21 item and 5 alternate entries, so itemCapacity must be at least 21 and
				// altItemCapacity at least 5.
				int slot = 0;
				game.itemIds[slot] = 149;
				game.itemQuantities[slot] = 99;
				slot++;
				game.itemIds[slot] = 150;
				game.itemQuantities[slot] = 99;
				slot++;
				game.itemIds[slot] = 157;
				game.itemQuantities[slot] = 99;
				slot++;
				game.itemIds[slot] = 158;
				game.itemQuantities[slot] = 99;
				slot++;
				game.itemIds[slot] = 3;
				game.itemQuantities[slot] = 30;
				slot++;
				game.itemIds[slot] = 11;
				game.itemQuantities[slot] = 30;
				slot++;
				game.itemIds[slot] = 30;
				game.itemQuantities[slot] = 30;
				slot++;
				// Ids depend on the hero: hero 1 gets 54 here and 56 below.
				game.itemIds[slot] = 36 + (game.charIndex * 18);
				game.itemQuantities[slot] = 30;
				slot++;
				game.itemIds[slot] = 38 + (game.charIndex * 18);
				game.itemQuantities[slot] = 15;
				slot++;
				game.itemIds[slot] = 72;
				game.itemQuantities[slot] = 1;
				slot++;
				game.itemIds[slot] = 92;
				game.itemQuantities[slot] = 1;
				slot++;
				game.itemIds[slot] = 112;
				game.itemQuantities[slot] = 1;
				slot++;
				game.itemIds[slot] = 149;
				game.itemQuantities[slot] = 10;
				slot++;
				game.itemIds[slot] = 150;
				game.itemQuantities[slot] = 10;
				slot++;
				game.itemIds[slot] = 155;
				game.itemQuantities[slot] = 10;
				slot++;
				game.itemIds[slot] = 159;
				game.itemQuantities[slot] = 50;
				slot++;
				game.itemIds[slot] = 180;
				game.itemQuantities[slot] = 10;
				slot++;
				game.itemIds[slot] = 181;
				game.itemQuantities[slot] = 10;
				slot++;
				game.itemIds[slot] = 182;
				game.itemQuantities[slot] = 1;
				slot++;
				game.itemIds[slot] = 183;
				game.itemQuantities[slot] = 99;
				slot++;
				game.itemIds[slot] = 184;
				game.itemQuantities[slot] = 1;
				slot++;
				game.itemIds[slot] = 185;
				game.itemQuantities[slot] = 1;
				slot = 0;
				game.altItemIds[slot] = 133;
				game.altItemQuantities[slot] = 20;
				slot++;
				game.altItemIds[slot] = 137;
				game.altItemQuantities[slot] = 20;
				slot++;
				game.altItemIds[slot] = 138;
				game.altItemQuantities[slot] = 20;
				slot++;
				game.altItemIds[slot] = 139;
				game.altItemQuantities[slot] = 20;
				slot++;
				game.altItemIds[slot] = 143;
				game.altItemQuantities[slot] = 20;
			} else if (game.discounted) {
			}
			advanceRound();
		}
		for (int idx = 0; idx < 4; idx++) {
			loadSprite(idx, 0, true, 0);
		}
		game.shownSlot0Id = 0;
		game.shownWeaponId = 0;
		if (game.discounted || !game.musicOn) {
			onSelectAction();
			onSelectTurn();
		}
		animHeaders = new byte[40][];
		animData = new byte[40][];
		tables.frameStarts[0] = 0;
		tables.frameStarts[1] = 20;
		for (int idx = 0; idx < 5; idx++) {
			loadResource(-2, "h/" + game.charIndex + "_" + idx + ".ani", idx, 0);
		}
		loadResource(-2, "h/" + game.charIndex + "_19.ani", 19, 0);
		delayExtra = 7;
		baseDelay = 0;
		lastTurn = 0;
		player.steps = 2;
		// With a step of 2 this is 8.
		tileSize = 16 / player.steps;
		flagBytes = new byte[2];
		flagBytes[0] = 0;
		flagBytes[1] = 0;
		effects = new Layout[effectCount];
		for (int idx = 0; idx < effectCount; idx++) {
			effects[idx] = new Layout();
			effects[idx].inUse = false;
		}
		refreshBuffs();
		loadAnimations();
		tables.frameStarts[2] = tables.frameStarts[1];
		// With frameStarts[1] still 20 this gives 22.
		tables.frameStarts[2] += 2;
		stopCountdown(true);
		// Allocated last, so loadMapData can only run after initGame.
		tileMap = new byte[1600];
		tiles = new short[1600];
	}

   boolean enabled;
   int tick;
   int mapId;
   static final byte STATE_PLAY = 6;
   static final short TILE_LIMIT = 256;
   int npcCount;
   int speakerCount;
   int keyCode;
   byte[] imageIds;
   static final short MAX_Y = 350;
   int actionTimer2;
   int scrollY;
   byte questCount;
   byte menuIndex;
   int[][] questData;
   boolean loaded;
   boolean questsLocked;
   byte mainQuestProgress;
   int focusOffsetX;
   int focusOffsetY;
   boolean freeFocus;
   boolean ready;
   boolean alternateSound;

   public void loadAnimations() {

      for(int index = 0; index < 5; ++index) {
         if (animData[index] == null) {
            this.loadResource(-2, "h/" + game.charIndex + "_" + index + ".ani", index, 0);
         }
      }

      if (animData[19] == null) {
         this.loadResource(-2, "h/" + game.charIndex + "_19.ani", 19, 0);
      }

      for(int index = 5; index < 13; index += 2) {
         // Only the pair for the current arrangement is kept: 1 gives 5 and 6, 2 gives 7 and 8, up
         // to 4 giving 11 and 12. Arrangement 0 or below drops all four pairs.
         if (game.arrangement > 0) {
            if (5 + (game.arrangement - 1) * 2 == index) {
               if (animData[index] == null) {
                  this.loadResource(-2, "h/" + game.charIndex + "_" + index + ".ani", index, 0);
               }

               if (animData[index + 1] == null) {
                  this.loadResource(-2, "h/" + game.charIndex + "_" + (index + 1) + ".ani", index + 1, 0);
               }
            } else {
               animData[index] = null;
               animHeaders[index] = null;
               animData[index + 1] = null;
               animHeaders[index + 1] = null;
            }
         } else {
            animData[index] = null;
            animHeaders[index] = null;
            animData[index + 1] = null;
            animHeaders[index + 1] = null;
         }
      }

      // An equipment value of -1 means empty. Values 0..5 map to animation slots 13..18.
      for(int index = 0; index < 3; ++index) {
         if (equipment[index] > -1 && animData[13 + equipment[index]] == null) {
            this.loadResource(-2, "h/" + game.charIndex + "_" + (13 + equipment[index]) + ".ani", 13 + equipment[index], 0);
         }
      }

      // Runs after the loads above, so slots that are no longer used are dropped.
      for(int index = 13; index < 19; ++index) {
         if (!this.containsSlot(index - 13)) {
            animData[index] = null;
            animHeaders[index] = null;
         }
      }
   }

   public void loadGraphics(boolean refresh) {
      if (refresh) {
         this.updateNeeded();
      }

      for(int index = 0; index < cgCount; ++index) {
         if (this.blockedFlags[index] && effectSheets[imageIds[index]] == null) {
            game.loadImages(1, "e/" + imageIds[index] + ".ida", imageIds[index], 0);
         }
      }

      // This must run after updateNeeded and the image loads, since it loads frame data for
      // flagged indices and drops the rest by the same flags.
      if (refresh) {
         this.unloadUnused();
      }
   }

   public void clearCache() {
      for(int index = 0; index < cgCount; ++index) {
         cachedFrames[index] = null;
         bodyData[index] = null;
      }
   }

   public void unloadUnused() {

      for(int index = 0; index < cgCount; ++index) {
         if (this.blockedFlags[index]) {
            if (cachedFrames[index] == null) {
               this.loadFrameData(-1, index);
            }
         } else {
            // Several indices can share one image id, so the image is kept while any flagged index
            // still uses it.
            if (!this.isImageLoaded(imageIds[index])) {
               effectSheets[imageIds[index]] = null;
            }

            cachedFrames[index] = null;
            bodyData[index] = null;
         }
      }

      // Deactivate effects whose graphics are no longer needed
      for(int index = 0; index < slotCount; ++index) {
         // Effect kinds 0..42 set paused when spawned, so dropping one clears it.
         if (events[index].inUse && !this.blockedFlags[events[index].kind]) {
            events[index].inUse = false;
            if (events[index].kind >= 0 && events[index].kind <= 42) {
               paused = false;
            }
         }
      }

      // Ask for the released images and frame data to be reclaimed now.
      System.gc();
   }

   public boolean isImageLoaded(int imageId) {

      for(int index = 0; index < cgCount; ++index) {
         if (this.blockedFlags[index] && imageIds[index] == imageId) {
            return true;
         }
      }

      return false;
   }

   public void updateNeeded() {
      for(int index = 0; index < cgCount; ++index) {
         if (this.isAlwaysNeeded(index)) {
            this.blockedFlags[index] = true;
         } else if (this.isRangeActive(index)) {
            this.blockedFlags[index] = true;
         } else if (this.blockedFlags[index]) {
            // A flag that is already set stays set, so this pass only ever adds needs. Flags are
            // never cleared here, only by whatever else writes blockedFlags.
            this.blockedFlags[index] = true;
         } else {
            this.blockedFlags[index] = false;
         }
      }
   }

   public boolean isAlwaysNeeded(int index) {
      // Indices 44..52 are needed for both characters. Index 43 is needed only for character 0 and
      // 118 only for character 1.
      if (game.charIndex == 0 && index == 43 || game.charIndex == 1 && index == 118 || index >= 44 && index <= 52) {
         return true;
      }
      return false;
   }

   public boolean isRangeActive(int index) {

      // Only the first three equipment slots are checked here. Character 0 uses indices 0..21, any
      // other character 22..42. For example, character 1 with value 2 needs 30..33.
      for(int slot = 0; slot < 3; ++slot) {
         if (game.charIndex == 0) {
            switch(equipment[slot]) {
            case 0:
               if (index >= 0 && index <= 3) {
                  return true;
               }
               break;
            case 1:
               if (index >= 4 && index <= 7) {
                  return true;
               }
               break;
            case 2:
               if (index >= 8 && index <= 15) {
                  return true;
               }
               break;
            case 3:
               if (index == 16) {
                  return true;
               }
               break;
            case 4:
               if (index >= 17 && index <= 20) {
                  return true;
               }
               break;
            case 5:
               if (index == 21) {
                  return true;
               }
               break;
            default:
               break;
            }
         } else {
            switch(equipment[slot]) {
            case 0:
               if (index >= 22 && index <= 25) {
                  return true;
               }
               break;
            case 1:
               if (index >= 26 && index <= 29) {
                  return true;
               }
               break;
            case 2:
               if (index >= 30 && index <= 33) {
                  return true;
               }
               break;
            case 3:
               if (index >= 34 && index <= 37) {
                  return true;
               }
               break;
            case 4:
               if (index == 38) {
                  return true;
               }
               break;
            case 5:
               if (index >= 39 && index <= 42) {
                  return true;
               }
               break;
            default:
               break;
            }
         }
      }

      // The fourth equipment slot maps values 0..5 to indices 104..109.
      switch(equipment[3]) {
      case 0:
         if (index == 104) {
            return true;
         }
         break;
      case 1:
         if (index == 105) {
            return true;
         }
         break;
      case 2:
         if (index == 106) {
            return true;
         }
         break;
      case 3:
         if (index == 107) {
            return true;
         }
         break;
      case 4:
         if (index == 108) {
            return true;
         }
         break;
      case 5:
         if (index == 109) {
            return true;
         }
         break;
      default:
         break;
      }

      return false;
   }

   public void setAction(int code, int frameCount) {
      // Codes 0 and 1 are taken only once the player's timer has run out and actionTimer2 is at or
      // below zero. Every other code is always taken.
      if (code != 0 && code != 1 || player.cooldown >= player.delay && actionTimer2 <= 0) {
         // The code splits into target*10+digit. For example 8005 gives target 800 and digit 5,
         // which focuses the player and plays 4 frames; 9006 frees the focus.
         int target = code / 10;
         int digit = code % 10;
         // Digits 5..7 move the camera focus; the rest start an action when idle
         if (digit >= 5 && digit <= 7) {
            focusOffsetX = 0;
            focusOffsetY = 0;
            if (target == 900) {
               freeFocus = true;
            } else if (target == 800) {
               freeFocus = false;
               focusTarget = player;
            } else {
               freeFocus = false;
               focusTarget = this.findActorByCode(target);
            }

            if (digit == 5) {
               animMode = digit;
               animStep = 0;
               animLength = 4;
            } else if (digit == 6) {
               animMode = digit;
            }

            // An unknown actor code falls back to following the player.
            if (focusTarget == null) {
               focusTarget = player;
            }
         } else if (animMode == -1) {
            if (digit == 4) {
               animMode = code;
            } else if (digit == 14) {
               animMode = code;
            } else {
               animMode = digit;
            }

            animStep = 0;
            animLength = frameCount;
         }
         return;
      }
   }

   public void resetAction() {
      animMode = -1;
      focusTarget = null;
      freeFocus = false;
      focusOffsetX = 0;
      focusOffsetY = 0;
   }

   public void addEvent(int x, int y, int kind, int value) {
      // Negative values are ignored and no slot is used.
      if (value < 0) {
         return;
      }
      events[nextEvent].col = x;
      events[nextEvent].row = y;
      events[nextEvent].kind = (byte)kind;
      events[nextEvent].value = value;
      events[nextEvent].step = 0;
      if (kind < 2) {
         String text = Integer.toString(value);
         // Numeric events size to their digit count plus 3, so a value of 250 gives 6. Other kinds
         // use a fixed 3.
         events[nextEvent].steps = text.length() + 3;
      } else {
         events[nextEvent].steps = 3;
      }

      events[nextEvent].tick = -100;
      events[nextEvent].inUse = true;
      this.advanceEvent();
   }

   private void triggerIfInside(int left, int top, int right, int bottom, int trigger) {
      if (player.col >= left && player.col <= right && player.row >= top && player.row <= bottom) {
         triggerAction(trigger, false);
      }

   }

   private void triggerCell(int tileX, int tileY, int damage, byte actionKind, int actionValue) {
      // Tiles 300..329 stand for npcs[tile - 300].
      short tile = this.resolveTile(tileY * mapWidth + tileX);
      if (tile >= 300 && tile < 330) {
         // A unit that is ready is engaged and damaged, and it targets the player if it had no
         // target. A unit that is not ready only shows a kind-2 event.
         if (npcs[tile - 300].cooldown >= npcs[tile - 300].delay) {
            player.target = npcs[tile - 300];
            actionTimer = 10;
            if (npcs[tile - 300].target == null) {
               npcs[tile - 300].target = player;
            }

            if (actionValue > 0) {
               dispatchAction(npcs[tile - 300], actionKind, actionValue);
            }

            this.damageUnit(tile - 300, damage);
         } else {
            this.addEvent(npcs[tile - 300].col, npcs[tile - 300].row, 2, 0);
         }
      }

   }

   public boolean checkEffectHit(Layout effect, int tileX, int tileY) {
      if (state == 3) {
         return true;
      }
      short right = 0;
      short left = 0;
      short tile;
      // A positive tileX checks the given cell. Otherwise the effect's own cell is used, as
      // spawnEffect does with -1.
      if (tileX > 0) {
         tile = this.resolveTile(tileY * mapWidth + tileX);
         if (effect.kind == 81 || effect.kind == 82) {
            // spawnEffect keeps tileX within 1..mapWidth-2, so both neighbours stay in the same
            // row.
            right = this.resolveTile(tileY * mapWidth + tileX + 1);
            left = this.resolveTile(tileY * mapWidth + tileX - 1);
         }
      } else {
         tile = this.resolveTile(effect.row * mapWidth + effect.col);
         if (effect.kind == 81 || effect.kind == 82) {
            right = this.resolveTile(effect.row * mapWidth + effect.col + 1);
            left = this.resolveTile(effect.row * mapWidth + effect.col - 1);
         }
      }

      // Kinds 81 and 82 also hit the cells on both sides
      if (effect.kind != 81 && effect.kind != 82) {
         if (tile >= 300) {
            if (effect.value > 0 && tile < 330) {
               this.damageUnit(tile - 300, effect.value);
            }

            if (effect.value < 0 && tile == 490) {
               triggerAction(effect.value, false);
            }
         }
      } else if (tile >= 300 || right >= 300 || left >= 300) {
         if (tile == 490) {
            triggerAction(effect.value, false);
         }

         if (right == 490) {
            triggerAction(effect.value, false);
         }

         if (left == 490) {
            triggerAction(effect.value, false);
         }
      }

      // Every path returns true.
      return true;
   }

   public void spawnEffect(int type, int tileX, int tileY, int pixelX, int pixelY, byte variant, int value) {
      // Effects are never placed on the outer ring of cells.
      if (tileX > 0 && tileX < mapWidth - 1 && tileY > 0 && tileY < mapHeight - 1) {
         int offsetX = 0;
         int offsetY = 0;
         switch(type) {
         case 0:
            offsetY = 16;
            break;
         case 1:
            offsetX = -16;
            break;
         case 2:
            offsetY = -20;
            break;
         case 3:
            offsetX = 16;
            break;
         case 4:
            offsetY = 10;
            break;
         case 5:
            offsetX = -12;
            break;
         case 6:
            offsetX = 8;
            break;
         case 7:
            offsetX = 12;
            break;
         case 8:
            offsetY = 16;
            break;
         case 9:
            offsetX = -16;
            break;
         case 10:
            offsetY = -20;
            break;
         case 11:
            offsetX = 16;
            break;
         case 12:
            offsetY = -36;
            break;
         case 13:
            offsetX = 24;
            offsetY = -12;
            break;
         case 15:
            offsetX = -12;
            offsetY = -6;
            break;
         case 17:
            offsetY = 16;
            break;
         case 18:
            offsetX = -16;
            break;
         case 19:
            offsetY = -20;
            break;
         case 20:
            offsetX = 16;
            break;
         case 21:
            offsetY = -24;
            break;
         case 22:
            offsetY = 16;
            break;
         case 23:
            offsetX = -16;
            break;
         case 24:
            offsetY = -16;
            break;
         case 25:
            offsetX = 16;
            break;
         case 26:
            offsetY = 16;
            break;
         case 27:
            offsetX = -16;
            break;
         case 28:
            offsetY = -16;
            break;
         case 29:
            offsetX = 16;
            break;
         case 30:
            offsetY = 16;
            break;
         case 31:
            offsetX = -16;
            break;
         case 32:
            offsetY = -16;
            break;
         case 33:
            offsetX = 16;
            break;
         case 34:
            offsetY = 16;
            break;
         case 35:
            offsetX = -16;
            break;
         case 36:
            offsetY = -16;
            break;
         case 37:
            offsetX = 16;
            break;
         case 39:
            offsetY = 16;
            break;
         case 40:
            offsetX = -16;
            break;
         case 41:
            offsetY = -16;
            break;
         case 42:
            offsetX = 16;
            break;
         default:
            break;
         }

         events[nextEvent].col = tileX;
         events[nextEvent].row = tileY;
         events[nextEvent].drawX = pixelX + offsetX;
         events[nextEvent].drawY = pixelY + offsetY;
         events[nextEvent].value = value;
         events[nextEvent].kind = (byte)type;
         // The slot is saved before advanceEvent moves nextEvent on, so the writes below go to
         // this effect and not to the next slot.
         int slot = nextEvent;
         this.advanceEvent();
         if (value != 0 && !this.checkEffectHit(events[slot], -1, -1)) {
            return;
         }

         // Types 48..52 are held effects with their own durations
         if (variant > -1) {
            events[slot].steps = 15;
         } else if (type == 48) {
            events[slot].steps = statusTimers[0];
            heldSlots[0] = events[slot];
         } else if (type == 49) {
            events[slot].steps = statusTimers[1];
            heldSlots[1] = events[slot];
         } else if (type == 50) {
            events[slot].steps = statusTimers[2];
            heldSlots[2] = events[slot];
         } else if (type == 51) {
            events[slot].steps = statusTimers[3];
            heldSlots[3] = events[slot];
         } else if (type == 52) {
            events[slot].steps = statusTimers[4];
            heldSlots[4] = events[slot];
         } else {
            // For other types the lifetime comes from the cached frame data, so cachedFrames[type]
            // must already be loaded (unloadUnused does this for flagged indices).
            events[slot].steps = cachedFrames[type][2];
         }

         events[slot].inUse = true;
         events[slot].step = 0;
         events[slot].direction = variant;
         // tick 0 marks a spawned effect, which advanceEvent may skip while it is held. Events
         // from addEvent use -100 and are always reusable.
         events[slot].tick = 0;
         if (type >= 0 && type <= 42) {
            paused = true;
         }

         switch(type) {
         case 44:
            if (alternateSound) {
               game.sound.playEffect(14);
               break;
            }
            game.sound.playEffect(0);
            break;
         case 104:
         case 105:
         case 106:
         case 107:
         case 108:
         case 109:
            game.sound.playEffect(4);
            break;
         default:
            break;
         }
      }
   }

   private void advanceEvent() {
      ++nextEvent;
      if (nextEvent >= slotCount) {
         nextEvent = 0;
      }

      // Skip slots still taken by active held effects
      if (events[nextEvent].inUse && events[nextEvent].tick > -1
            && (events[nextEvent].kind == 48 || events[nextEvent].kind == 49 || events[nextEvent].kind == 50
            || events[nextEvent].kind == 51 || events[nextEvent].kind == 52)) {
         this.advanceEvent();
      }
   }

   public void refreshQuests() {
      // The main quest is handed to a speaker only below stage 30. Status 0 uses the offer code
      // and status 1 the turn-in code, and side quests follow the same rule.
      if (lastIndex < 30) {
         if (selection == 0) {
            this.assignQuest(itemIds[0], lastIndex, (byte)0);
         } else if (selection == 1) {
            this.assignQuest(itemIds[1], lastIndex, (byte)0);
         }
      }

      for(int index = 0; index < questCount; ++index) {
         if (flags[index] == 0) {
            this.assignQuest(questData[index][0], (byte)index, (byte)1);
         } else if (flags[index] == 1) {
            this.assignQuest(questData[index][1], (byte)index, (byte)1);
         }
      }
   }

   private boolean tryTalk() {
      if (player.attack != 0) {
         return false;
      }
      TimedNode node = player;
      int ahead = this.neighborOfActor(node, node.direction, 1);
      short tile;
      // An off-map cell (-1) reads as 255, which is outside every range tested below.
      if (ahead > -1) {
         tile = tiles[ahead];
      } else {
         tile = 255;
      }

      // Tiles 330..349 stand for speakers[tile - 330]. Speaker type 0 is the main quest, 1 a side
      // quest, and any other value plain interaction.
      if (tile >= 330 && tile < 350) {
         node.next = speakers[tile - 330];
         byte speakerType = tables.speakerTypes[speakers[tile - 330].index];
         if (speakerType == 0) {
            if (selection == 0) {
               // A code in the form 1xxx runs script xxx (1042 runs script 42); any other code
               // shows that message.
               if (itemIds[2] / 1000 == 1) {
                  this.startEvent(itemIds[2] % 1000);
               } else {
                  game.loadResource(1, itemIds[2]);
               }
            } else if (selection == 1) {
               this.checkQuest(codes[0], itemIds[6], codes[1], itemIds[4], itemIds[5], mainQuestProgress, false);
            }
         } else if (speakerType == 1) {
            this.talkToSpeaker(speakers[tile - 330].index);
         } else {
            this.applyTileEffect(speakers[tile - 330].index);
         }

         node.interaction = 1;
      } else {
         // Tile 252 lets the player talk across it to the next cell
         if (tile != 252) {
            return false;
         }

         int farAhead = this.neighborOfActor(node, node.direction, 2);
         short farTile;
         if (farAhead > -1) {
            farTile = tiles[farAhead];
         } else {
            farTile = 255;
         }

         if (farTile >= 330 && farTile < 350) {
            this.applyTileEffect(speakers[farTile - 330].index);
            node.interaction = 1;
         }
      }

      // Tile 252 counts as handled even when no speaker stands beyond it.
      return true;
   }

   public boolean canFinishStage(int character, int level, byte stageValue, int unused) {
      int bonus = 0;
      if (game.newGamePlus > 0) {
         bonus = game.replayLevelBonus;
      }

      // Only character 0 at stage 4 can finish, at level 25 plus the bonus. The bonus counts only
      // when newGamePlus is above 0, so a bonus of 5 needs level 30.
      if (character == 0 && stageValue == 4 && level >= 25 + bonus) {
         return true;
      }
      return false;
   }

   private boolean checkQuest(int kind, int target, byte required, int successMessage, int failMessage, byte progress, boolean checkOnly) {
      boolean done = false;
      switch(kind) {
      case 0:
         // Outside stage 4, a kind-0 quest counts as done only when actually talked to, never for
         // a check alone.
         if (lastIndex == 4) {
            done = this.canFinishStage(game.charIndex, player.level, lastIndex, 0);
            break;
         }
         if (checkOnly) {
            done = false;
            break;
         }
         done = true;
         break;
      case 1:
         if (target > -1) {
            // Items whose flag has a hundred-thousands digit of 1 need just one copy, checked with
            // the other hasItem mode.
            if (tables.codes[target] / 100000 == 1) {
               if (game.hasQuantity(target, (byte)1, true)) {
                  done = true;
               }
               break;
            }

            if (flags[15] == 1 && target == 23) {
               if (game.hasQuantity(target, required, true)) {
                  done = true;
                  cooldowns[1] = 10;
                  this.limit = 1;
               }
               break;
            }

            if (game.hasQuantity(target, required, false)) {
               done = true;
            }
         }
         break;
      case 2:
         // getQuestCounter returns -1 for an untracked quest, which fails this test for any
         // required amount of 0 or more.
         if (progress >= required) {
            done = true;
         }
         break;
      default:
         break;
      }

      // checkOnly suppresses all messages and scripts.
      if (!checkOnly) {
         if (done) {
            if (successMessage / 1000 == 1) {
               this.startEvent(successMessage % 1000);
            } else {
               game.loadResource(2, successMessage);
            }
         } else {
            game.loadResource(3, failMessage);
         }
      }

      return done;
   }

   public void talkToSpeaker(byte speaker) {
      byte quest = tables.speakerQuests[speaker];
      if (flags[quest] == 0) {
         // When quests are locked, an offer shows event 71 in place of the quest text.
         if (questsLocked) {
            game.loadResource(0, 71);
         } else {
            game.loadResource(1, questData[quest][2]);
         }
      } else if (flags[quest] == 1) {
         this.checkQuest(itemParams[quest][0], questData[quest][6], itemParams[quest][1], questData[quest][4], questData[quest][5], this.getQuestCounter(quest, 1), false);
      }
   }

   public boolean isQuestComplete(int kind, byte quest) {
      if (kind == 1) {
         return this.checkQuest(itemParams[quest][0], questData[quest][6], itemParams[quest][1], questData[quest][4], questData[quest][5], this.getQuestCounter(quest, 1), true);
      }
      return this.checkQuest(codes[0], itemIds[6], codes[1], itemIds[4], itemIds[5], mainQuestProgress, true);
   }

   public void assignQuest(int code, byte quest, byte speakerType) {
      // Code -1 means no speaker takes the quest; the table then records the current stage with
      // step 0. Only the first speaker with a matching code is updated, and an unmatched code
      // changes nothing.
      if (code != -1) {
         for(int index = 0; index < speakerCount; ++index) {
            if (tables.speakerCodes[speakers[index].index] == code) {
               tables.speakerQuests[speakers[index].index] = quest;
               tables.speakerTypes[speakers[index].index] = speakerType;
               return;
            }
         }
         return;
      }

      tables.pendingQuest = lastIndex;
      tables.pendingType = 0;
   }

   private void addQuest(byte quest, byte kind) {
      // questTotal must stay below the length of the tracking arrays; no bound is checked.
      effectType[cursor] = quest;
      effectValue[cursor] = kind;
      counts[cursor] = 0;
      cooldownBytes[cursor] = 0;
      ++cursor;
   }

   private byte getQuestCounter(byte quest, int kind) {
      for(int index = 0; index < cursor; ++index) {
         if (effectValue[index] == kind && effectType[index] == quest) {
            return counts[index];
         }
      }

      return -1;
   }

   private void advanceQuestCounters(int target, int group, int item, int area) {
      byte limit = -1;

      for(int index = 0; index < cursor; ++index) {
         int goal = -1;
         // Only tracked side quests whose requirement kind is 2 (counted progress) have a goal;
         // others leave goal at -1 and are skipped.
         if (effectValue[index] == 1 && itemParams[effectType[index]][0] == 2) {
            goal = questData[effectType[index]][6];
            limit = itemParams[effectType[index]][1];
         }

         if (goal > -1) {
            // The ten-thousands digit of the goal selects how it is matched
            switch(goal / 10000) {
            case 0:
               if (target == goal % 100) {
                  if (counts[index] < limit) {
                     ++counts[index];
                  }
                  return;
               }
               break;
            case 1:
               if (item == goal % 100) {
                  if (counts[index] < limit) {
                     ++counts[index];
                  }
                  return;
               }
               break;
            case 2:
               if (target == goal % 100 && area == goal % 10000 / 100) {
                  this.limit = index;
                  if (counts[index] < limit) {
                     ++counts[index];
                  }
                  cooldowns[0] = 10;
                  return;
               }
               break;
            case 3:
               if (target == goal % 100 && group == goal % 10000 / 100) {
                  if (counts[index] < limit) {
                     ++counts[index];
                  }
                  return;
               }
               break;
            default:
               break;
            }
         }
      }
   }

   public void resetQuest(byte quest, byte kind) {
      // Only side quests go back to the offer state and are handed to their speaker again.
      if (kind == 1) {
         flags[quest] = 0;
         this.assignQuest(questData[quest][0], quest, kind);
      }

      this.removeEntry(quest, kind);
   }

   public void applyPenalty(byte quest, byte kind, int column, byte slot) {
      // Column 7 chooses the currency (0 for playerStats[3], 1 for money) and costs half of column
      // 8, rounded down: 75 costs 37. Any other column costs half the price of the required item,
      // and both balances stop at 0.
      if (column == 7) {
         if (questData[quest][column] == 0) {
            stats[3] -= questData[quest][8] / 2;
            if (stats[3] < 0) {
               stats[3] = 0;
            }
         } else if (questData[quest][column] == 1) {
            game.gold -= questData[quest][8] / 2;
            if (game.gold < 0) {
               game.gold = 0;
            }
         }
      } else if (questData[quest][column] == 0) {
         stats[3] -= this.tables.prices[itemParams[quest][slot]] / 2;
         if (stats[3] < 0) {
            stats[3] = 0;
         }
      } else if (questData[quest][column] == 1) {
         game.gold -= this.tables.prices[itemParams[quest][slot]] / 2;
         if (game.gold < 0) {
            game.gold = 0;
         }
      }
   }

    int frame;
    int auxValue;
    int frameTicks;
    int enemyCount;
    int turnLimit;
    TimedNode selected;
    int hitCount;
    int count;
    int maxMana;
    int maxEnergy;
    static final byte MAX_BARS = 3;
    byte[][] itemParams;
    boolean countdownActive;
    byte comboState;
    byte mode2;
    boolean hasTarget;
    boolean toggleSkillActive;
    boolean busy2;
    byte graceTimer;
    byte mode;
    boolean confirmed;
    boolean fastMode;

    /**
     * Removes only the first entry matching type b1 and value b2 among the cursor used slots,
     * applying its three damage lines first. A match before the end shifts later entries down one
     * so used slots stay contiguous from index 0.
     */
    public void removeEntry(byte b1, byte b2) {
        int i = 0;
        int i2 = 0;
        while (true) {
            if (i2 >= this.cursor) {
                break;
            }
            if (this.effectValue[i2] == b2 && this.effectType[i2] == b1) {
                applyPenalty(b1, b2, 7, (byte) 8);
                applyPenalty(b1, b2, 9, (byte) 2);
                applyPenalty(b1, b2, 10, (byte) 3);
                if (i2 == this.cursor - 1) {
                    this.effectValue[i2] = -1;
                    this.effectType[i2] = -1;
                    this.counts[i2] = 0;
                    this.cooldownBytes[i2] = 0;
                    this.cursor--;
                } else {
                    i = i2 + 1;
                }
                break;
            } else {
                i2++;
            }
        }
        // i is the match index plus one, so a match at index 0 still gives 1.
        if (i > 0) {
            for (int index2 = i; index2 < this.cursor; index2++) {
                this.effectValue[index2 - 1] = this.effectValue[index2];
                this.effectType[index2 - 1] = this.effectType[index2];
                this.counts[index2 - 1] = this.counts[index2];
                this.cooldownBytes[index2 - 1] = this.cooldownBytes[index2];
            }
            this.cursor--;
            this.effectType[this.cursor] = -1;
            this.effectValue[this.cursor] = -1;
            this.counts[this.cursor] = 0;
            this.cooldownBytes[this.cursor] = 0;
        }
    }

    public void processCommand() {
        byte b = 0;
        byte b2 = 0;
        // Without a linked target the pending pair comes from tables, otherwise from the
        // per-index arrays of the selected node.
        if (this.player.next == null || this.selected == null) {
            b = tables.pendingType;
            b2 = tables.pendingQuest;
        } else {
            if (lastIndex == 9) {
                this.selected.index = 1;
            }
            // Index 21 and 22 always act as kind 0, and 21 also forces slot 21.
            if (lastIndex == 21 || lastIndex == 22) {
                b = 0;
            } else {
                b = tables.speakerTypes[this.selected.index];
            }
            if (lastIndex == 21) {
                b2 = 21;
            } else {
                b2 = tables.speakerQuests[this.selected.index];
            }
            if (b == -1) {
                b = 0;
            }
        }
        if (b == 0) {
            if (game.loadPhase == 1) {
                int result;
                if (itemIds[3] > -1) {
                    int i8;
                    // Codes in the 100000 range are used with quantity 0, others with quantity 1.
                    if (itemIds[3] / 100000 != 1) {
                        i8 = 1;
                    } else {
                        i8 = 0;
                    }
                    result = game.giveItem(itemIds[3], i8, 1, false, 0);
                    if (result == 1) {
                        showMessage(itemIds[3], i8);
                    } else if (result == 0) {
                        showMessage(-1, 0);
                    }
                } else {
                    result = 1;
                }
                // Only a result of exactly 1 proceeds; other non-zero results change nothing
                // further.
                if (result == 1) {
                    if (this.player.next == null || this.selected == null) {
                        tables.pendingType = -1;
                        tables.pendingQuest = -1;
                    } else {
                        tables.speakerTypes[this.selected.index] = -1;
                        tables.speakerQuests[this.selected.index] = -1;
                    }
                    assignQuest(itemIds[1], lastIndex, (byte) 0);
                    if (codes[0] > 1) {
                        comboState = codes[0];
                        turnLimit = codes[1];
                        level = 0;
                    }
                    if (codes[0] == 2) {
                        mainQuestProgress = 0;
                        // Last two digits of the code: 1234 gives kind 34.
                        comboKind = itemIds[6] % 100;
                    } else if (codes[0] == 3) {
                        int i9 = 0;
                        if (game.fastMode) {
                            i9 = 1;
                        } else {
                            i9 = 5;
                        }
                        // A countdown of 1 in fast mode, else 5.
                        startCountdown(i9);
                    }
                    selection = 1;
                    game.setMessage(7, 0);
                } else if (result == 0) {
                    if (this.state == 3) {
                        this.script.step();
                    }
                    game.setMessage(6, 0);
                }
            } else if (game.loadPhase == 2) {
                // Costs are checked before the effect is applied; the second checkCost call, with
                // false, charges them only after the effect ran.
                if (!checkCost((byte) 0, lastIndex, itemIds, codes, true)) {
                    this.mode2 = 0;
                    game.setMessage(55, 0);
                    return;
                }
                switch (codes[0]) {
                    case 1:
                        game.removeQuantity(itemIds[6], codes[1], false);
                        break;
                    case 2:
                        comboState = 0;
                        turnLimit = 0;
                        level = 0;
                        comboKind = -1;
                        break;
                }
                checkCost((byte) 0, lastIndex, itemIds, codes, false);
                this.player.next = this.selected;
                selection = 2;
                this.mode2 = 1;
            }
            this.selected = null;
        } else if (b == 1) {
            if (game.loadPhase == 1) {
                // A new effect needs a free slot; cursor counts the used entries.
                if (this.cursor < this.maxSlots) {
                    game.delay = 5;
                    this.mode = b2;
                    game.setMessage(34, 2);
                } else {
                    this.selected = null;
                    game.setMessage(70, 0);
                }
            } else if (game.loadPhase == 2) {
                if (!checkCost((byte) 1, b2, questData[b2], itemParams[b2], true)) {
                    game.setMessage(55, 0);
                    return;
                }
                switch (itemParams[b2][0]) {
                    case 1:
                        if (questData[b2][6] > -1) {
                            if (tables.codes[questData[b2][6]] / 100000 == 1) {
                                game.removeItem(questData[b2][6]);
                            } else if (flags[15] == 1) {
                                game.removeQuantity(questData[b2][6], itemParams[b2][1], true);
                            } else {
                                game.removeQuantity(questData[b2][6], itemParams[b2][1], false);
                            }
                        }
                        break;
                }
                checkCost((byte) 1, b2, questData[b2], itemParams[b2], false);
                this.flags[b2] = 2;
                this.selected = null;
            }
        }
    }

    /**
     * Pays one item cost, then applies the entry; selection and mode are cleared whether or not it
     * succeeded.
     */
    private void applyEntry(byte b, byte b2, int[] iArr, byte[] bArr) {
        int result;
        if (iArr[3] > -1) {
            int i5;
            if (iArr[3] / 100000 != 1) {
                i5 = 1;
            } else {
                i5 = 0;
            }
            result = game.giveItem(iArr[3], i5, 1, false, 0);
            if (result >= 1) {
                showMessage(iArr[3], i5);
            } else if (result == 0) {
                showMessage(-1, 0);
            }
        } else {
            result = 1;
        }
        // A result of 2 or more shows the message, but only exactly 1 applies the entry.
        if (result == 1) {
            addQuest(b2, b);
            tables.speakerTypes[this.selected.index] = -1;
            tables.speakerQuests[this.selected.index] = -1;
            tables.pendingType = -1;
            tables.pendingQuest = -1;
            assignQuest(iArr[1], b2, b);
            if (b == 1) {
                this.flags[b2] = 1;
            }
            game.setMessage(7, 0);
        } else if (result == 0) {
            game.setMessage(6, 0);
        }
        this.selected = null;
        this.mode = -1;
    }

    /**
     * With z true this is a dry run: giveItem gets z, nothing is shown, and the first cost
     * returning 0 makes it return false. With z false the same three costs are charged and
     * messages shown, and for kind b other than 0 the pending entry is cleared and its effect slot
     * removed. Run the true pass first so nothing is charged when one cost cannot be met.
     */
    private boolean checkCost(byte b, byte b2, int[] iArr, byte[] bArr, boolean z) {
        // Starting at -1 means a cost line whose code is -1 neither fails the check nor shows a
        // message.
        int i2 = -1;
        int i3 = -1;
        int i5;
        if (iArr[7] != 1) {
            i5 = 1;
        } else {
            i5 = 100;
        }
        // Code 1 is counted in hundreds: iArr[8] of 3 charges 300.
        int result = game.giveItem(iArr[7], iArr[8] * i5, 1, z, 0);
        if (!z) {
            if (result >= 1) {
                showMessage(iArr[7], iArr[8] * i5);
            } else if (result == 0) {
                showMessage(-1, 0);
            }
        } else if (result == 0) {
            return false;
        }
        // The byte is read unsigned, so 0xC8 gives 200, and 20000 when iArr[9] is 1.
        int i6 = RecordStoreUtil.toUnsigned(bArr[2]);
        int i7 = 0;
        if (iArr[9] == 1) {
            i7 = 100;
        } else {
            i7 = 1;
        }
        if (iArr[9] > -1) {
            // Codes in the 100000 range are charged with quantity 0.
            if (tables.codes[iArr[9]] / 100000 == 1) {
                i6 = 0;
            }
            i2 = game.giveItem(iArr[9], i6 * i7, 1, z, 0);
        }
        if (!z) {
            if (i2 >= 1) {
                showMessage(iArr[9], i6 * i7);
            } else if (i2 == 0) {
                showMessage(-1, 0);
            }
        } else if (i2 == 0) {
            return false;
        }
        int i8 = RecordStoreUtil.toUnsigned(bArr[3]);
        int i9 = 0;
        if (iArr[10] == 1) {
            i9 = 100;
        } else {
            i9 = 1;
        }
        if (iArr[10] > -1) {
            if (tables.codes[iArr[10]] / 100000 == 1) {
                i8 = 0;
            }
            i3 = game.giveItem(iArr[10], i8 * i9, 1, z, 0);
        }
        if (!z) {
            if (i3 >= 1) {
                showMessage(iArr[10], i8 * i9);
            } else if (i3 == 0) {
                showMessage(-1, 0);
            }
        } else if (i3 == 0) {
            return false;
        }
        if (!z) {
            if (b != 0) {
                tables.speakerTypes[this.selected.index] = -1;
                tables.speakerQuests[this.selected.index] = -1;
                removeEntry(b2, b);
            }
            game.setMessage(8, 0);
        }
        return true;
    }

    public void advanceTurn() {
        // One-time breaks; returning before the increment means this lastIndex is handled again on
        // the next call with confirmed set.
        if (game.charIndex == 0 && lastIndex == 14 && !this.confirmed) {
            this.script.scriptId = 28;
            game.loadData(19, 28, 0, 0);
            this.script.prepare();
            this.confirmed = true;
            setState((byte) 3);
            return;
        }
        this.mode2 = 0;
        selection = 0;
        if (lastIndex == 29 && !this.confirmed) {
            this.script.scriptId = 54;
            game.loadData(19, 54, 0, 0);
            this.confirmed = true;
            this.script.prepare();
            setState((byte) 3);
            return;
        }
        lastIndex++;
        if (lastIndex < 30) {
            for (int index = 0; index < 5; index++) {
                this.equipped[index] = 0;
            }
            game.loadData(16, lastIndex, 0, 0);
            // A 1 in the thousands place marks an event: 1042 starts event 42. Anything else is a
            // resource id followed by the step.
            if (itemIds[2] / 1000 == 1) {
                startEvent(itemIds[2] % 1000);
            } else {
                game.loadResource(1, itemIds[2]);
                assignQuest(itemIds[0], lastIndex, (byte) 0);
            }
        }
        // Index 10 always sets selection 1; index 22 only if nothing set it yet.
        if (lastIndex == 10) {
            selection = 1;
        } else if (lastIndex == 22 && selection == 0) {
            selection = 1;
        }
    }

    public void startEvent(int i) {
        this.selected = this.player.next;
        this.script.scriptId = i;
        game.loadData(19, this.script.scriptId, 0, 0);
        setState((byte) 3);
    }

    /**
     * i3 is capped at 3. With charIndex 0, i of 5 and i2 of 3 the sheet is h/5_13.idb; i2 of -1
     * uses h/5_0.idb.
     */
    public void loadSprite(int i, int i2, boolean z, int i3) {
        if (i3 > 3) {
            i3 = 3;
        }
        this.spriteImages[0][i] = null;
        if (z) {
            game.loadPackedBytes(0, new StringBuffer().append("h/").append(i).append("_").append(game.charIndex + 1).append(i2).append(".idc").toString(), i);
        }
        if (i2 == -1) {
            game.loadImageSheet(0, new StringBuffer().append("h/").append(i).append("_0.idb").toString(), i, i3);
        } else {
            game.loadImageSheet(0, new StringBuffer().append("h/").append(i).append("_").append(game.charIndex + 1).append(i2).append(".idb").toString(), i, i3);
        }
    }

    /**
     * First index of each group per character; mapIndexGroup holds the same boundaries, so both
     * must change together. Any other charIndex gives -1.
     */
    private int mapBaseCode(int i) {
        if (game.charIndex == 0) {
            switch (i) {
                case 0:
                    return 0;
                case 1:
                    return 4;
                case 2:
                    return 46;
                case 3:
                    return 55;
                case 4:
                    return 81;
                default:
                    return -1;
            }
        } else if (game.charIndex == 1) {
            switch (i) {
                case 0:
                    return 0;
                case 1:
                    return 4;
                case 2:
                    return 44;
                case 3:
                    return 53;
                case 4:
                    return 67;
                default:
                    return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Inverse of mapBaseCode: for charIndex 0, index 50 is in group 2. Indices past the last
     * boundary, and any other charIndex, give group 4.
     */
    private int mapIndexGroup(int i) {
        if (game.charIndex == 0) {
            if (i < 4) {
                return 0;
            }
            if (i < 46) {
                return 1;
            }
            if (i < 55) {
                return 2;
            }
            if (i < 81) {
                return 3;
            }
        } else if (game.charIndex == 1) {
            if (i < 4) {
                return 0;
            }
            if (i < 44) {
                return 1;
            }
            if (i < 53) {
                return 2;
            }
            if (i < 67) {
                return 3;
            }
        }
        return 4;
    }

    public void resetCounter(int i) {
        this.masteryLevels[i] = 1;
        this.skillCooldowns[i] = 0;
        this.practice[i] = 0;
    }

    /**
     * Only the exact levels 6, 12, 18 and 24 unlock their pair of counters.
     */
    private void unlockLevelSkills() {
        if (this.player.level == 6) {
            resetCounter(8);
            resetCounter(9);
        } else if (this.player.level == 12) {
            resetCounter(10);
            resetCounter(11);
        } else if (this.player.level == 18) {
            resetCounter(12);
            resetCounter(13);
        } else if (this.player.level == 24) {
            resetCounter(14);
            resetCounter(15);
        }
    }

    public void increaseCounter(int i) {
        // Level 100 is the cap; nothing accrues past it.
        if (this.masteryLevels[i] == 100) {
            return;
        }
        this.practice[i]++;
        // With equipIds[2] set, every fifth step multiplies progress by 100, which passes low
        // thresholds at once: 5 becomes 500 against 15 at level 1.
        if (game.equipIds[2] > -1 && this.practice[i] % 5 == 0) {
            this.practice[i] *= 100;
        }
        // Threshold is 15 times level squared; level 2 needs more than 60.
        if (this.practice[i] > ((this.masteryLevels[i] * 30) * this.masteryLevels[i]) / 2) {
            this.masteryLevels[i] = this.masteryLevels[i] + 1;
            this.practice[i] = 0;
        }
    }

    /**
     * Any counter from 6 to 15 at level 100 stops progress for all of them.
     */
    public void increaseCounters() {
        for (int index = 6; index <= 15; index++) {
            if (this.masteryLevels[index] == 100) {
                return;
            }
        }
        if (this.attackStep == 1) {
            this.practice[6]++;
            if (game.equipIds[2] > -1 && this.practice[6] % 5 == 0) {
                this.practice[6] *= 100;
            }
        } else if (this.attackStep == 2) {
            this.practice[7]++;
            if (game.equipIds[2] > -1 && this.practice[7] % 5 == 0) {
                this.practice[7] *= 100;
            }
        } else if (game.arrangement > 0) {
            if (this.attackStep == 3) {
                // arrangement 3 feeds counter 12 here and 13 below; arrangement must stay 1 to 4
                // to land inside 6..15.
                this.practice[6 + (game.arrangement * 2)]++;
                if (game.equipIds[2] > -1 && this.practice[6 + (game.arrangement * 2)] % 5 == 0) {
                    this.practice[6 + (game.arrangement * 2)] *= 100;
                }
            } else if (this.attackStep == 4) {
                this.practice[7 + (game.arrangement * 2)]++;
                if (game.equipIds[2] > -1 && this.practice[7 + (game.arrangement * 2)] % 5 == 0) {
                    this.practice[7 + (game.arrangement * 2)] *= 100;
                }
            }
        }
        for (int index4 = 6; index4 <= 15; index4++) {
            // Threshold is 40 times level squared: level 1 needs over 40, level 3 over 360.
            if (this.practice[index4] > ((this.masteryLevels[index4] * 60) * this.masteryLevels[index4] * 2) / 3) {
                this.masteryLevels[index4] = this.masteryLevels[index4] + 1;
                this.practice[index4] = 0;
            }
        }
    }

    public void addCounter(int i, int i2) {
        if (this.masteryLevels[i + 22] == 100) {
            return;
        }
        this.practice[i + 22] += i2;
        if (game.equipIds[2] > -1 && this.practice[i + 22] % 5 == 0) {
            this.practice[i + 22] *= 100;
        }
        // Threshold is 100 times level, and i2 may add several steps at once.
        if (this.practice[i + 22] > this.masteryLevels[i + 22] * 100) {
            this.masteryLevels[i + 22] = this.masteryLevels[i + 22] + 1;
            this.practice[i + 22] = 0;
        }
    }

    public void tickCounter(int i) {
        if (this.masteryLevels[i + 16] == 100) {
            return;
        }
        // Progress only moves on ticks that are multiples of 200.
        if (game.animationTick % 200 == 0) {
            this.practice[i + 16]++;
        }
        // While toggleSkillActive is set, a counter already past its threshold is pushed back one
        // step, so it cannot level up.
        if (this.toggleSkillActive && this.practice[i + 16] > ((this.masteryLevels[i + 16] * 60) * this.masteryLevels[i + 16] * 2) / 3) {
            this.practice[i + 16]--;
            return;
        }
        if (game.equipIds[2] > -1 && this.practice[i + 16] % 5 == 0) {
            this.practice[i + 16] *= 100;
        }
        if (this.practice[i + 16] > ((this.masteryLevels[i + 16] * 60) * this.masteryLevels[i + 16] * 2) / 3) {
            this.masteryLevels[i + 16] = this.masteryLevels[i + 16] + 1;
            this.practice[i + 16] = 0;
        }
    }

    public void recalcStats() {
        calcAttack();
        calcBonusStat();
        calcBaseRate();
        calcEvasion();
        calcDefense();
    }

    public void calcEvasion() {
        int i4 = 0;
        if (this.equipment[4] > -1) {
            // equipment[4] of 1 at level 3 gives 3 + 4 = 7, adding 1 after the division by 5.
            i4 = this.masteryLevels[22 + this.equipment[4]] + (2 * (1 + this.equipment[4]));
        }
        int bonus = mainSlotBonus(5) + otherSlotBonus(5);
        int base = this.stats[10] + otherSlotBonus(9);
        this.stats[8] = (base + (i4 / 5)) + bonus;
        if (this.stats[8] > 60) {
            this.stats[8] = 60;
        }
    }

    public void calcBaseRate() {
        int i4 = 30 + mainSlotBonus(3);
        if (game.charIndex == 0) {
            if (game.arrangement == 1 || game.arrangement == 3) {
                // Integer percentages round down: 40 raised by 3% gives 41.
                i4 += (i4 * 3) / 100;
            } else if (game.arrangement == 4) {
                i4 += (i4 * 5) / 100;
            }
        } else if (game.arrangement == 1) {
            i4 += (i4 * 8) / 100;
        } else if (game.arrangement == 2 || game.arrangement == 3) {
            i4 += (i4 * 5) / 100;
        }
        this.stats[6] = i4;
    }

    public void calcBonusStat() {
        int bonus = mainSlotBonus(4) + otherSlotBonus(4);
        this.stats[7] = 1 + bonus;
    }

    public int hitChance(int i) {
        int i2 = 0;
        // No upper bound; the floor is 0, so i of -30 gives 0.
        int i4 = 85 + i2 + (i * 3);
        if (i4 < 0) {
            i4 = 0;
        }
        return i4;
    }

    /**
     * equipLevels pack kind times 100 plus amount: 412 is kind 4, amount 12. Only slot 2 is read
     * here.
     */
    public int mainSlotBonus(int i) {
        int i2 = 0;
        if (game.equipIds[2] > -1 && game.equipLevels[2] / 100 == i) {
            i2 = game.equipLevels[2] % 100;
        }
        return i2;
    }

    /**
     * Slots other than 2; when several match, the last one's amount is used, not the sum.
     */
    public int otherSlotBonus(int i) {
        int i2 = 0;
        for (int index = 0; index < 5; index++) {
            if (index != 2 && game.equipIds[index] > -1 && game.equipLevels[index] / 100 == i) {
                i2 = game.equipLevels[index] % 100;
            }
        }
        return i2;
    }

    public void calcAttack() {
        int i3 = 0;
        int bonus = mainSlotBonus(1) + otherSlotBonus(1);
        int base = this.stats[9] + otherSlotBonus(8);
        if (game.equipIds[3] > -1) {
            int unsigned = RecordStoreUtil.toUnsigned(this.tables.baseValues[game.equipIds[3]]);
            i3 = i3 + unsigned + this.tables.attackBonus(this.tables.pData[game.equipIds[3]], game.equipQuantities[3]);
            // luck holds the unsigned byte of the slot 3 item, or 0 when slot 3 is empty.
            this.luck = unsigned;
        } else {
            this.luck = 0;
        }
        // i3 of 80 contributes 82 before the other terms.
        this.stats[4] = ((i3 + (i3 / 40)) + (base / 2)) + (this.player.level / 2) + bonus;
    }

    public void applyHealthBonus() {
        int bonus = mainSlotBonus(6) * 10;
        // Raises both current and maximum; each call adds again.
        this.player.hp += bonus;
        this.player.maxHp += bonus;
    }

    public void applyEnergyBonus() {
        int bonus = mainSlotBonus(7) * 10;
        this.maxEnergy += bonus;
        this.stats[2] += bonus;
    }

    public void calcDefense() {
        int i3 = 0;
        int bonus = mainSlotBonus(2) + otherSlotBonus(2);
        int i5 = 0;
        if (this.equipment[3] > -1) {
            i5 = 3 * (1 + this.equipment[3]);
        }
        if (game.equipIds[0] > -1) {
            i3 = i3 + RecordStoreUtil.toUnsigned(this.tables.baseValues[game.equipIds[0]]) + this.tables.defenceBonus(this.tables.pData[game.equipIds[0]], game.equipQuantities[0]);
        }
        if (game.equipIds[1] > -1) {
            i3 = i3 + RecordStoreUtil.toUnsigned(this.tables.baseValues[game.equipIds[1]]) + this.tables.defenceBonus(this.tables.pData[game.equipIds[1]], game.equipQuantities[1]);
        }
        if (game.equipIds[4] > -1) {
            i3 = i3 + RecordStoreUtil.toUnsigned(this.tables.baseValues[game.equipIds[4]]) + this.tables.defenceBonus(this.tables.pData[game.equipIds[4]], game.equipQuantities[4]);
        }
        // Sums slots 0, 1 and 4; equipment[3] adds 3 per step, so 1 gives 6.
        this.stats[5] = ((1 + i3) + i5) + bonus;
    }

    private void resetActionState() {
        this.player.tick = 0;
        this.player.phase = 0;
        this.player.hp = this.player.maxHp;
        this.stats[2] = this.maxEnergy;
    }

    /**
     * count accumulates and is not reset here, so maxMana grows by the running total each round.
     * Worked: level reaching 2, not exiting, adds (70 + 1*4*3)*2/3 = 54.
     */
    public void advanceRound() {
        this.player.level++;
        int i2 = 2;
        // While exiting, this amount is added on top of the one below and stat growth is skipped.
        if (game.exiting) {
            this.count += ((70 + (((this.player.level - 1) * (7 + (this.player.level / 10))) * (1 + (7 + (this.player.level / 50))))) * i2) / 3;
        } else {
            this.player.maxHp += 9 + 0;
            int i3 = 0;
            if (this.equipment[3] > -1) {
                i3 = this.equipment[3] + 1;
            }
            this.player.maxHp += i3 + game.randomRange(1, 5) + (this.stats[11] * 3);
            this.maxEnergy += i3 + game.randomRange(1, 5) + (this.stats[12] * 2);
        }
        this.count += ((70 + (((this.player.level - 1) * (4 + (this.player.level / 10))) * (1 + (2 + (this.player.level / 50))))) * i2) / 3;
        boolean z = false;
        int i4 = 0;
        // Progress above the old maximum carries over; otherwise the stored value is kept.
        if (this.stats[3] - this.maxMana > 0) {
            z = true;
            i4 = this.stats[3] - this.maxMana;
        } else {
            z = false;
            i4 = this.stats[3];
        }
        this.player.hp = this.player.maxHp;
        this.stats[2] = this.maxEnergy;
        this.maxMana += this.count;
        this.stats[3] = i4;
        // A carry large enough for another round recurses through adjustHealth; this call then
        // returns, leaving the event, skill unlock and recalc to the nested call.
        if (z && adjustHealth(i4, false)) {
            return;
        }
        if (!game.exiting) {
            spawnEffect(46, this.player.col, this.player.row, 3, -8, (byte) -1, 0);
            unlockLevelSkills();
        }
        recalcStats();
    }

    /**
     * Returns true when a round was advanced or the cap was hit. Past level 999 progress is
     * zeroed and no further round runs.
     */
    public boolean adjustHealth(int i, boolean z) {
        if (this.player.level > 999) {
            this.stats[3] = 0;
            return true;
        }
        if (z) {
            this.stats[3] += i;
        }
        if (this.stats[3] >= this.maxMana) {
            advanceRound();
            return true;
        }
        return false;
    }

    /**
     * Phase 4 ignores hits. z true skips the defense add and the 5 in 100 double-damage roll.
     */
    private void applyTurnDamage(int i, boolean z) {
        if (this.player.phase == 4) {
            return;
        }
        int i2 = i;
        if (this.graceTimer > -1) {
            i2 = 0;
        }
        // stats[8] is capped at 60, so a hit is zeroed at most 60 times in 100.
        if (game.randomRange(0, 100) < this.stats[8]) {
            i2 = 0;
        }
        if (this.debugOn) {
            i2 = 0;
        }
        if (this.toggleSkillActive) {
            useSkillSlot(4);
            this.toggleSkillActive = false;
        }
        if (this.statusTimers[4] > 0) {
            i2 *= 3;
        }
        if (!z) {
            i2 += this.stats[5];
            if (this.player.attack <= 0 && game.randomRange(0, 100) < 5) {
                this.hitCount = 0;
                this.player.tick = 0;
                this.player.phase = 5;
                i2 *= 2;
                spawnEffect(44, this.player.col, this.player.row, 0, 0, (byte) -1, 0);
            }
            spawnEffect(45, this.player.col, this.player.row, 0, 0, (byte) -1, 0);
        }
        // A non-negative amount is replaced by a negated roll for each unit in turn, so only the
        // last unit's threshold decides the result. With unitCount 0 the positive amount is kept
        // and raises hp.
        if (i2 >= 0) {
            if (!this.debugOn) {
                for (int index = 0; index < this.unitCount; index++) {
                    if (this.statusTimers[3] < this.npcs[index].accuracy) {
                        i2 = game.randomRange(0, this.npcs[index].accuracy + 1) * -1;
                    } else {
                        i2 = 0;
                    }
                }
            } else {
                i2 = 0;
            }
        } else {
            if (this.player.phase == 3) {
                this.player.phase = 0;
                this.hitCount = 0;
            }
            i2 -= game.randomRange(0, 4);
        }
        this.player.hp += i2;
        if (this.effectActive) {
            this.energyGain = 0;
            if (i2 < 0) {
                i2 *= -1;
            }
            this.energyGain = i2;
        } else if (this.fastMode) {
            this.busy2 = true;
            movePlayerTo(this.score, this.lastTrigger + 1);
        }
        // The shown number is the negated change, so a loss of 7 appears as 7.
        addEvent(this.player.col, this.player.row, 1, -1 * i2);
        this.player.hurt = true;
        // hp is clamped at zero; only state 1 moves to state 5 on reaching it.
        if (this.player.hp <= 0) {
            this.player.hp = 0;
            if (this.state == 1) {
                setState((byte) 5);
            }
        }
    }

    /**
     * Rebuilt from scratch each call. A slot code of 12345 adds (5 - 2) * 3 = 9, plus twice its
     * skill flag.
     */
    public void updateMaxMp() {
        game.maxMp = (lastIndex * 7) + (this.player.level * 5);
        for (int index = 0; index < 5; index++) {
            if (game.equipIds[index] > -1) {
                game.maxMp += (5 - ((this.tables.codes[game.equipIds[index]] % 10000) / 1000)) * 3;
                game.maxMp += game.equipQuantities[index] * 2;
            }
        }
    }

    static final byte MAX_EFFECTS = 5;
    int pendingMode;
    int viewRight;
    int viewBottom;
    String message;
    byte graphicsIndex;
    static final byte SCROLL_STEP = 2;
    int blockedFlagCount;
    byte attackCooldown;
    static final byte ACTION_LIMIT = 9;
    int[][] cellTable;
    boolean suspended;
    short tickCounter;
    int frameIndex;
    private int loadState;


/***METHOD***/
    /**
     * Loads the unit data of a map, flags the tile pieces its unit types need
     * and loads the frame data of every unit and object into consecutive slots.
     */
    public void markBlockedTiles (int mapId) {
        // Each unit row i records its first frame slot in frameStarts[i+2], and object row i
        // records it in frameStarts[2+unitTypeCount+i]. The slot is stored as a Java byte, so it
        // reads back correctly only while it stays below 128.
        int frameSlot = tables.frameStarts[0x2];
        // This must run first because it fills unitTypeCount, unitRows, objectTypeCount and
        // objectRows, which both loops below read.
        loadMapUnits(mapId);
        // All flags are cleared so that pieces flagged for the previous map do not carry over.
        for (int i = 0; i < cgCount; i++){
            blockedFlags[i] = false;
        }
        for (int i = 0; i < tables.unitTypeCount; i++) {
            int unitClass = (tables.unitRows[i])[0x5];
            int unitType = (tables.unitRows[i])[0x9];
            bonusImages = null;
            if (unitType == 10) {
                blockedFlags[78] = true;
                loadImages();
            } else if (unitType == 11) {
                blockedFlags[81] = true;
                blockedFlags[82] = true;
            } else if (unitType == 12) {
                blockedFlags[79] = true;
                blockedFlags[80] = true;
            } else if (unitType == 13) {
                // type 13 needs no extra tile pieces
            } else if (unitType == 14) {
                blockedFlags[72] = true;
                blockedFlags[67] = true;
                blockedFlags[68] = true;
                blockedFlags[69] = true;
                blockedFlags[70] = true;
            } else if (unitType == 15) {
                blockedFlags[65] = true;
                blockedFlags[73] = true;
            } else if (unitType == 16) {
                blockedFlags[74] = true;
                blockedFlags[114] = true;
                blockedFlags[115] = true;
                blockedFlags[116] = true;
                blockedFlags[117] = true;
            } else if (unitType == 17) {
                blockedFlags[66] = true;
                blockedFlags[71] = true;
            } else if (unitType == 18 || unitType == 25) {
                blockedFlags[53] = true;
                blockedFlags[54] = true;
                blockedFlags[55] = true;
                blockedFlags[56] = true;
                blockedFlags[57] = true;
            } else if (unitType == 19) {
                blockedFlags[58] = true;
                blockedFlags[59] = true;
                blockedFlags[60] = true;
            } else if (unitType == 20) {
                blockedFlags[61] = true;
                blockedFlags[62] = true;
                blockedFlags[63] = true;
                blockedFlags[64] = true;
            } else if (unitType == 21) {
                blockedFlags[76] = true;
                blockedFlags[77] = true;
            } else if (unitType == 22) {
                blockedFlags[83] = true;
                blockedFlags[84] = true;
                blockedFlags[85] = true;
                blockedFlags[86] = true;
                blockedFlags[87] = true;
            } else if (unitType == 23) {
                blockedFlags[88] = true;
                blockedFlags[89] = true;
                blockedFlags[90] = true;
                blockedFlags[91] = true;
                blockedFlags[92] = true;
                blockedFlags[93] = true;
                blockedFlags[94] = true;
                blockedFlags[95] = true;
                blockedFlags[110] = true;
                blockedFlags[111] = true;
                blockedFlags[112] = true;
                blockedFlags[113] = true;
            } else if (unitType == 24) {
                blockedFlags[96] = true;
                blockedFlags[97] = true;
                blockedFlags[98] = true;
                blockedFlags[99] = true;
                blockedFlags[100] = true;
                blockedFlags[101] = true;
                blockedFlags[102] = true;
                blockedFlags[103] = true;
            }
            tables.frameStarts[i+2] = (byte)frameSlot;
            // loadFrameData returns the frame count of the file, so the next row starts right
            // after this one. For example, starting at slot 2 with a 4-frame file fills slots 2 to
            // 5, and the next row starts at 6.
            frameSlot += loadFrameData((tables.unitRows[i])[0x0], frameSlot);
        }
        for (int i = 0; i < tables.objectTypeCount; i++) {
            tables.frameStarts[i+2+tables.unitTypeCount] = (byte)frameSlot;
            int itemKind = (tables.objectRows[i])[0];
            int itemType = (tables.objectRows[i])[4];
            // Object types 40 to 43 load fixed resource ids instead of the id held in the row.
            if (itemType == 40) {
                frameSlot += loadFrameData(60, frameSlot);
            } else if (itemType == 41) {
                frameSlot += loadFrameData(70, frameSlot);
            } else if (itemType == 42) {
                frameSlot += loadFrameData(90, frameSlot);
            } else if (itemType == 43) {
                frameSlot += loadFrameData(100, frameSlot);
            } else {
                frameSlot += loadFrameData((tables.objectRows[i])[0x0], frameSlot);
            }
        }
    }

    /**
     * Reads the units, npcs, objects and enemies of a map from its .tmn file.
     * The file starts with the first map id and an offset table of the maps it holds.
     */
    public void loadMapUnits (int id) {
        InputStream stream = null;
        try {
            tables.clearPartial();
            byte[] buf = new byte[0x4];
            // The file is chosen by id/1000 and charIndex. For example, id 2005 with charIndex 1
            // opens "/dat/m/m2_1.tmn".
            stream = openResource(this.getClass(), new StringBuffer().append("/dat/m/m").append(id/1000).append("_").append(game.charIndex).append(".tmn").toString());
            stream.read(buf, 0, 4);
            int firstId = RecordStoreUtil.readInt(buf, 0);
            stream.read(buf, 0, 4);
            int entryCount = RecordStoreUtil.readInt(buf, 0);
            byte[] offsets = new byte[entryCount*4];
            stream.read(offsets, 0, entryCount*4);
            // Offsets in the table are counted from the end of the table, where the stream now
            // stands. With firstId 2000 and id 2003 the index is 2, so the skip amount comes from
            // bytes 8 to 11. When id is at or below firstId+0, nothing is skipped and the data
            // right after the table is read.
            int index = id - firstId - 1;
            if (index > -1) {
                stream.skip(RecordStoreUtil.readInt(offsets, index*4));
            }
            stream.read(buf, 0, 1);
            // Counts are single signed bytes, so a count byte above 127 reads as negative and its
            // loop runs zero times.
            tables.unitTypeCount = buf[0x0];
            if (tables.unitTypeCount > 0) {
                game.sound.paused = true;
                byte[] ids = new byte[(buf[0x0])*2];
                stream.read(ids, 0, (buf[0x0])*2);
                tables.unitNames = new String[buf[0x0]];
                tables.unitRows = new byte[buf[0x0]][10];
                tables.firstDrops = new int[buf[0x0]];
                tables.secondDrops = new int[buf[0x0]];
                tables.thirdDrops = new int[buf[0x0]];
                for (int i = 0; i < buf[0x0]; i++) {
                    game.loadData(0, (RecordStoreUtil.readUnsignedShort(ids, i*2)), i, 0);
                }
            } else {
                game.sound.paused = false;
            }
            stream.read(buf, 0, 1);
            unitCount = buf[0x0];
            // When the count is 0, the previous array stays in place, but the loop below does not
            // touch it.
            if (unitCount > 0) {
                this.npcs = new Config[unitCount];
            }
            for (int i = 0; i < unitCount; i++) {
                this.npcs[i] = new Config();
                stream.read(buf, 0, 3);
                // Npcs get ids 300+i and enemies get 330+i. initSprite treats 300 to 329 as unit
                // rows in unitRows and everything else as object rows in objectRows. That limits npcs to
                // 30, and the file order (units, npcs, objects, enemies) ensures each table exists
                // before its sprites are built.
                initSprite(this.npcs[i], (short)(i+300), buf[0], buf[1], buf[2]);
            }
            stream.read(buf, 0, 1);
            tables.objectTypeCount = buf[0x0];
            if (tables.objectTypeCount > 0) {
                byte[] ids = new byte[(buf[0x0])*2];
                stream.read(ids, 0, (buf[0x0])*2);
                tables.objectRows = new byte[buf[0]][6];
                tables.talkIds = new int[buf[0]];
                tables.speakerCodes = new int[buf[0]];
                tables.speakerTypes = new byte[buf[0]];
                tables.speakerQuests = new byte[buf[0]];
                tables.pendingType = -1;
                tables.pendingQuest = -1;
                for (int i = 0; i < buf[0]; i++) {
                    tables.speakerTypes[i] = (byte) -1;
                    tables.speakerQuests[i] = (byte) -1;
                    tables.speakerCodes[i] = RecordStoreUtil.readUnsignedShort(ids, i*2);
                    game.loadData(1, tables.speakerCodes[i], i, 0);
                }
            }
            stream.read(buf, 0, 1);
            speakerCount = buf[0x0];
            if (speakerCount > 0) {
                speakers = new Config[speakerCount];
            }
            for (int i = 0; i < speakerCount; i++) {
                speakers[i] = new Config();
                stream.read(buf, 0, 3);
                initSprite(speakers[i], (short)(i+330), buf[0], buf[1], buf[2]);
            }
            stream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (null != stream) {
                try {
                    stream.close();
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Loads the frames of an .ada file into consecutive slots starting at baseSlot;
     * for the effect file (-1) only the frame baseSlot is loaded.
     * Returns the number of frames in the file.
     */
    public int loadFrameData (int resourceId, int baseSlot) {
        int skipBytes = 0;
        int count = 0;
        InputStream stream = null;
        try {
            if (resourceId == -1) {
                stream = openResource( this.getClass(), "/dat/c/ef.ada");
            }
            else {
                stream = openResource( this.getClass(), new StringBuffer().append("/dat/c/").append(resourceId).append(".ada").toString());
            }
            byte[] buf = new byte[4];
            stream.read(buf, 0, 4);
            // The file layout is a 4-byte frame count, then one 4-byte size per frame, then each
            // frame as 3 header bytes followed by size-3 body bytes.
            count = RecordStoreUtil.readInt(buf, 0);
            int[] sizes = new int[count];
            for (int i = 0; i < count; i++) {
                stream.read(buf, 0, 4);
                sizes[i] = RecordStoreUtil.readInt(buf, 0);
            }
            if (resourceId == -1) {
                // For the effect file, baseSlot is both the frame index in the file and the target
                // slot. With sizes 10, 20, 30 and baseSlot 2, this skips 30 bytes.
                for (int i = 0; i < baseSlot; i++) {
                    skipBytes += sizes[i];
                }
                stream.skip(skipBytes);
                this.cachedFrames[baseSlot] = new byte[3];
                this.bodyData[baseSlot] = new byte[sizes[baseSlot]-3];
                stream.read(this.cachedFrames[baseSlot], 0, 3);
                stream.read(this.bodyData[baseSlot], 0, sizes[baseSlot]-3);
            }
            else {
                // Frame i goes into slot baseSlot+i of animHeaders and animData, so both arrays
                // must reach baseSlot+count.
                for (int i = 0; i < count; i++) {
                    this.animHeaders[i+baseSlot] = null;
                    this.animData[i+baseSlot] = null;
                    this.animHeaders[i+baseSlot] = new byte[3];
                    this.animData[i+baseSlot] = new byte[sizes[i]-3];
                    stream.read(this.animHeaders[i+baseSlot], 0, 3);
                    stream.read(this.animData[i+baseSlot], 0, sizes[i]-3);
                }
            }
            stream.close();
            stream = null;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (null != stream) {
                try {
                    stream.close();
                } catch (Exception e) { }
            }
        }
        // Collection runs after every load so the replaced frame arrays can be freed before the
        // next file is read.
        System.gc();
        // If the file fails before its count is read, this returns 0 and the caller's slot does
        // not advance.
        return count;
    }

    public void loadResource (int kind, String name, int slot, int flags) {
        InputStream stream = null;
        try {
            if (kind == -2) {
                stream = openResource(this.getClass(), new StringBuffer().append("/dat/").append(name).toString());
                // The old arrays are dropped and collected before the new ones are allocated, so
                // both copies are never held together.
                this.animHeaders[slot] = null;
                this.animData[slot] = null;
                System.gc();
                this.animHeaders[slot] = new byte[3];
                // The body length is taken from available() as the remaining length after the 3
                // header bytes still to be read. Kinds other than -2 and -1 load nothing.
                this.animData[slot] = new byte[(stream.available())-3];
                stream.read(this.animHeaders[slot], 0, 3);
                stream.read(this.animData[slot], 0, stream.available());
                stream.close();
                stream = null;
            }
            else if (kind == -1) {
                stream = openResource(this.getClass(), new StringBuffer().append("/dat/").append(name).toString());
                this.cachedFrames[slot] = new byte[3];
                this.bodyData[slot] = new byte[(stream.available())-3];
                stream.read(this.cachedFrames[slot], 0, 3);
                stream.read(this.bodyData[slot], 0, stream.available());
                stream.close();
                stream = null;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (null != stream) {
                try {
                    stream.close();
                }
                catch (Exception e) {
                }
            }
        }
        System.gc();
    }


    public void initSprite (Config sprite, short id, byte row, byte x, byte y) {
        int consume = 0;
        sprite.index = row;
        sprite.col = x;
        sprite.homeCol = x;
        sprite.row = y;
        sprite.homeRow = y;
        sprite.id = id;
        if (id >= 300 && id < 330) {
            sprite.maxHp = (tables.unitRows[sprite.index])[7];
            sprite.hp = (tables.unitRows[sprite.index])[7];
            // The level is read as unsigned and is at least 1. It then adds replayLevelBonus when
            // newGamePlus is positive, and 10 times one extras entry for the listed mapId pairs.
            sprite.level = RecordStoreUtil.toUnsigned((tables.unitRows[sprite.index])[3]);
            if (sprite.level <= 0) {
                sprite.level = 1;
            }
            if (game.newGamePlus > 0) {
                sprite.level += game.replayLevelBonus;
            }
            if (game.mapId == 98 || game.mapId == 77) {
                sprite.level += game.extras[0]*10;
            }
            else if (game.mapId == 97 || game.mapId == 76) {
                sprite.level += game.extras[1]*10;
            }
            else if (game.mapId == 100 || game.mapId == 79) {
                sprite.level += game.extras[2]*10;
            }
            else if (game.mapId == 95 || game.mapId == 80) {
                sprite.level += game.extras[3]*10;
            }
            if ((sprite.level/4) > 10) {
            }
            byte unitType = (tables.unitRows[sprite.index])[9];
            if (unitType >= 10 && unitType < 50) {
                // At level 2, damage is 3*(5+50) = 165. The random span (5+2*level)/10 is 0 below
                // level 3 because of integer division.
                sprite.power = 3*(5+(sprite.level*25));
                sprite.accuracy = 5+(sprite.level*5)+game.randomRange(0, (5+(sprite.level*2))/10);
                // attackCooldown is a single field, so the last sprite initialised decides its
                // value.
                this.attackCooldown = 14;
                sprite.respawns = false;
                if (this.mapHeader[0] == 1) {
                    this.triggerAction(unitType, true);
                }
            }
            else {
                // At level 2, damage is 80. Class 1 cuts that to 60, type 1 then adds 3/2 of it
                // (80 becomes 200), and type 2 keeps nine tenths.
                sprite.power = 20+(sprite.level*30);
                sprite.accuracy = 5+(sprite.level*3)+game.randomRange(0, 5+(sprite.level*2));
                if ((tables.unitRows[sprite.index])[5] == 1) {
                    sprite.power = 3*sprite.power/4;
                    sprite.accuracy = (4*sprite.accuracy)/3+game.randomRange(0, 5+(sprite.level*2));
                }
                if (unitType == 1) {
                    sprite.power += 3*sprite.power/2;
                }
                else if (unitType == 2) {
                    sprite.power = (9*sprite.power)/10;
                    sprite.accuracy = (3*sprite.accuracy)/2+game.randomRange(0, 5+(sprite.level*2));
                }
                else if (unitType == 4) {
                    sprite.passive = true;
                }
                this.attackCooldown = 8;
            }
            // Damage is kept at least 1.
            if (sprite.power <= 0) {
                sprite.power = 1;
            }
            // When mapHeader[2] is 1, no unit claims its tile. Otherwise a unit claims it unless
            // respawns is set.
            if (this.mapHeader[2] == 1) {
                sprite.active = false;
                sprite.respawns = false;
            }
            else {
                consume = 1;
                if (sprite.respawns) {
                    sprite.respawnDelay = id-300;
                    sprite.active = false;
                    consume = 0;
                }
                if (consume != 0) {
                    placeActor(sprite);
                }
            }
        }
        else {
            byte itemType = (tables.objectRows[sprite.index])[3];
            byte itemKind = (tables.objectRows[sprite.index])[0];
            if (itemKind >= 50 && itemKind <= 53) {
                sprite.maxHp /= 2;
                sprite.hp /= 2;
            }
            // Object type 9 claims no tile while mapHeader[2] is below 3.
            if (itemType == 9 && mapHeader[2] < 3) {
                sprite.active = false;
                sprite.respawns = false;
            }
            else {
                placeActor(sprite);
            }
        }
        sprite.direction = 2;
    }

    /**
     * Places the player on the given start point, or near it on the first free
     * cell (value <= 250) found by random tries, and marks that cell as taken.
     */
    public void findFreeCell (int point) {
        // The first call only sets game.finished and keeps the player's current position. Later
        // calls take x and y from the 3-byte entry of the point in tileData, unless there are no
        // points.
        if (game.finished) {
            if (this.pointCount > 0) {
                this.player.col = this.tileData[point*3];
                this.player.row = this.tileData[point*3+1];
            }
        }
        else {
            game.finished = true;
        }
        this.player.hp = this.player.maxHp;
        this.player.phase = 0;
        this.player.attack = 0;
        this.player.tick = 0;
        this.player.step = this.player.steps;
        this.actionTimer2 = 0;
        this.player.facing = -1;
        int startX = this.player.col;
        int startY = this.player.row;
        while (true) {
            // Cell values above 250 count as taken. Random tries stay within a few tiles of the
            // start and are clamped to 1..size-2, so a border cell is never chosen. There is no
            // limit on tries.
            if ((this.tiles[this.player.row*mapWidth+this.player.col]) > 250) {
                this.player.col = startX+(game.randomRange(1, 6))-3;
                this.player.row = startY+(game.randomRange(1, 6))-3;
                if (this.player.col < 1) {
                    this.player.col = 1;
                }
                else if (this.player.col > mapWidth-2) {
                    this.player.col = mapWidth-2;
                }
                if (this.player.row < 1) {
                    this.player.row = 1;
                    continue;
                }
                if (this.player.row > mapHeight-2) {
                    this.player.row = mapHeight-2;
                    continue;
                }
                continue;
            }
            break;
        }
        // The cell's previous value is kept in player.coveredTile so swapOccupancy can restore it.
        // The value 490 marks the player's cell.
        this.player.coveredTile = tiles[this.player.row * mapWidth + this.player.col];
        tiles[this.player.row * mapWidth + this.player.col] = 490;
        this.player.active = true;
        setPixelPosition(player);
    }

    public void setPixelPosition (TimedNode la) {
        // Tiles are 16 pixels and the point is the cell centre, pushed 4 pixels down. For example,
        // tile (3,2) gives (56,44).
        la.pixelX = la.col * 16 + 0x8;
        la.pixelY = la.row * 16 + 0x8 + 4;
    }

    public void centerViewOn (int x, int y) {
        this.targetX = x;
        this.targetY = y;
        // offsetY holds the horizontal pixel scroll and offsetX the vertical one, which is how
        // updateViewport reads them. With target x 20 and areaWidth 176, this gives (20-5)*16 =
        // 240 before clamping.
        this.offsetY = (this.targetX-(game.areaWidth/16/2))*16;
        this.offsetX = (this.targetY-(game.areaHeight/16/2))*16;
        if (this.offsetY > mapWidth*16-game.areaWidth) {
            this.offsetY = mapWidth*16-game.areaWidth;
        }
        if (this.offsetX > mapHeight*16-game.areaHeight) {
            this.offsetX = mapHeight*16-game.areaHeight;
        }
        // The lower clamp runs last, so a map smaller than the area scrolls to 0.
        if (this.offsetY < 0) {
            this.offsetY = 0;
        }
        if (this.offsetX < 0) {
            this.offsetX = 0;
        }
        updateViewport();
    }

    public void setPendingMode (int v) {
        this.busy = true;
        this.pendingMode = v;
        game.animationTick = 0;
    }

    public void swapOccupancy (TimedNode la, int from, int to) {
        // from must be the unit's current cell. Its saved value goes back there, the destination's
        // value is saved, and the unit id is written in its place.
        this.tiles[from] = la.coveredTile;
        la.coveredTile = this.tiles[to];
        this.tiles[to] = la.id;
    }

    public void updateViewport () {
        int oldLeft = viewLeft;
        int oldTop = viewTop;
        // camX and camY are the sub-tile pixel remainders of the scroll.
        camX = (offsetY) % 16;
        camY = offsetX % 16;
        viewLeft = offsetY / 16;
        viewTop = offsetX / 16;
        if (viewLeft < 0) {
            viewLeft = 0;
        }
        if (viewTop < 0) {
            viewTop = 0;
        }
        viewRight = viewLeft+(game.areaWidth/16)+game.viewExtraCols;
        viewBottom = viewTop+(game.areaHeight/16)+game.viewExtraRows;
        byte width = mapWidth;
        byte height = mapHeight;
        if (viewRight >= width) {
            viewRight = width-1;
        }
        if (viewBottom >= height) {
            viewBottom = height-1;
        }
        // lastMusic records the tile-level scroll direction: 1 after a reset to -1, 2 down, 3 up,
        // 4 right, 5 left. A vertical change is checked first, so a diagonal move reports only the
        // vertical one. The value stays unchanged when no tile boundary is crossed.
        if (this.lastMusic == -1) {
            this.lastMusic = 1;
        }
        else if (oldTop != viewTop) {
            if (oldTop < viewTop) {
                this.lastMusic = 2;
            }
            else if (oldTop == viewTop) {
                this.lastMusic = 0;
            }
            else {
                this.lastMusic = 3;
            }
        }
        else if (oldLeft != viewLeft) {
            if (oldLeft < viewLeft) {
                this.lastMusic = 4;
            }
            else if (oldLeft == viewLeft) {
                this.lastMusic = 0;
            }
            else {
                this.lastMusic = 5;
            }
        }
    }

    public void drawTileLayer (int fromCol, int fromRow, int toCol, int toRow, int dx, int dy) {
        int base = 0;
        int cellSize = 0;
        int sheet = 0;
        int srcX = 0;
        int srcY = 0;
        int sheetIndex = 0;
        for (int i = fromRow; i <= toRow; i++)
        {
            for (int i2 = fromCol; i2 <= toCol; i2++) {
                short tile = (short)(tileMap[i*mapWidth+i2]);
                // A negative tileMap byte has no tile. A fill image is drawn instead, chosen by
                // mapId.
                if (tile > -1) {
                    base = 0;
                    // find the tile sheet that holds this tile
                    int k = 0;
                    // tileBoundaries holds the cumulative end index of each sheet. With boundaries
                    // {40,100} and columns {8,10}, tile 53 is local 13 on sheet 1, giving source
                    // (48,16).
                    while (true) {
                        if (k >= tileCount) {
                            break;
                        } else if (tile < tileBoundaries[k]) {
                            sheet = k;
                            srcX = (tile-base)%tileColumns[k]*16;
                            srcY = (tile-base)/tileColumns[k]*16;
                            break;
                        }
                        base = tileBoundaries[k];
                        k++;
                    }
                    cellSize = 16;
                    sheetIndex = sheet;
                    game.drawImageRegionOn(tileImages[sheetIndex], ((i2-fromCol)*16)+dx+drawOffsetX, (i-fromRow)*16+dy+drawOffsetY, srcX, srcY, cellSize, cellSize, backGraphics[graphicsIndex]);
                } else if (game.mapId != 9 && game.mapId != 12 && game.mapId != 35 && game.mapId != 36 && game.mapId != 38 && game.mapId != 39 && game.mapId != 42 && game.mapId != 43 && game.mapId != 44 && game.mapId != 55 && game.mapId != 56 && game.mapId != 102 && game.mapId != 103 && game.mapId != 104 && game.mapId != 106 && game.mapId != 107 && game.mapId != 108 && game.mapId != 118 && game.mapId != 119) {
                    game.drawImageOn(effectImages[3], ((i2-fromCol)*16)+dx+drawOffsetX, ((i-fromRow)*16)+dy+drawOffsetY, backGraphics[graphicsIndex]);
                } else {
                    game.drawImageOn(sprites[0], ((i2-fromCol)*16)+dx+drawOffsetX, ((i-fromRow)*16)+dy+drawOffsetY, backGraphics[graphicsIndex]);
                }
                short overlay = tiles[i*mapWidth+i2];
                // Occupancy values 370 to 469 index the overlay tables at value-370.
                if (overlay >= 370 && overlay < 470) {
                    game.drawImageRegionOn(lowObjectImages[overlaySheetIndex[overlay-370]], ((i2-fromCol)*16)+dx+drawOffsetX, ((i-fromRow)*16)+dy+drawOffsetY, 16*overlaySrcX[overlay-370], 16*overlaySrcY[overlay-370], 16, 16, backGraphics[graphicsIndex]);
                }
            }
        }
    }

    /**
     * Shifts the back buffer by one tile in the given direction and redraws
     * the row or column of tiles that came into view.
     */
    public void redrawEdge (int bufferIndex, int graphicsSlot, int edge) {
        int destX = 0;
        int destY = 0;
        int srcX = 0;
        int srcY = 0;
        int width = 0;
        int height = 0;
        int fromRow = 0;
        int toRow = 0;
        int shiftCols = 0;
        int shiftRows = 0;
        int fromCol = 0;
        int toCol = 0;
        // For edge 0 the view moved down: the buffer shifts up 16 and the new bottom row is drawn
        // at the last buffer row. Edge 1 shifts down and draws the top row. Edge 2 shifts left and
        // draws the right column. Edge 3 shifts right and draws the left column.
        switch (edge) {
            case 0:
                srcX = 0;
                srcY = 16;
                width = 0;
                height = 0;
                fromCol = viewLeft;
                toCol = viewRight;
                fromRow = viewBottom;
                toRow = viewBottom;
                shiftCols = 0;
                shiftRows = game.tileRows-1;
                width = 16*game.tileCols;
                height = 16*game.tileRows-16*1;
                break;
            case 1:
                srcX = 0;
                srcY = 0;
                width = 0;
                height = 0;
                fromCol = viewLeft;
                toCol = viewRight;
                fromRow = viewTop;
                toRow = viewTop;
                shiftCols = 0;
                shiftRows = 0;
                width = 16*game.tileCols;
                height = 16*game.tileRows-16;
                destY = 16;
                break;
            case 2:
                srcX = 16;
                srcY = 0;
                width = 0;
                height = 0;
                fromCol = viewRight;
                toCol = viewRight;
                fromRow = viewTop;
                toRow = viewBottom;
                shiftCols = game.tileCols-1;
                shiftRows = 0;
                width = 16*game.tileCols-16;
                height = 16*game.tileRows;
                break;
            case 3:
                srcX = 0;
                srcY = 0;
                width = 0;
                height = 0;
                fromCol = viewLeft;
                toCol = viewLeft;
                fromRow = viewTop;
                toRow = viewBottom;
                shiftCols = 0;
                shiftRows = 0;
                width = 16*game.tileCols-16;
                height = 16*game.tileRows;
                destX = 16;
                break;
        }
        game.drawImageRegionOn(backBuffers[bufferIndex], destX, destY, srcX, srcY, width, height, backGraphics[graphicsSlot]);
        // drawTileLayer draws into backGraphics[graphicsIndex], so this must be set before the
        // edge is redrawn onto the same target as the shifted copy.
        graphicsIndex = (byte)graphicsSlot;
        drawTileLayer(fromCol , fromRow, toCol, toRow, shiftCols*16, shiftRows*16);
    }

    int counter;
    static int heldKey;
    /**
     * Number of statusTimers entries reset when state 5 is confirmed.
     */
    static final byte CLEARED_STATUS_COUNT = 5;
    static final short HIDDEN_TILE = 252;
    /**
     * Movement treats tiles above this value as blocked, so HIDDEN_TILE is never entered.
     */
    static final short ROW_BASE = 250;
    int remaining;
    int value;
    int bonusValue;
    int units;
    static final byte MAX_DIRS = 8;
    static final byte COL_COUNT = 9;
    int lineCount;
    byte flag;
    byte subState;
    int moveY;
    int cutsceneDelay;
    boolean confirm;
    int tileEffect;
    String[][] texts;

    private void applyTileEffect(byte b) {
        if (this.game.page < 0) {
            byte[] bArr = this.tables.objectRows[b];
            byte b2 = bArr[3];
            // Column 3 of the row selects the effect. Effects 0 and 5 load a resource, effect 9
            // does nothing, and any other value is stored in tileEffect.
            if (b2 != 0 && b2 != 5) {
                if (b2 != 9) {
                    this.tileEffect = b2;
                    // Only these effects open the confirmation state. Other stored effects leave
                    // the state unchanged.
                    if (b2 == 1 || b2 == 2 || b2 == 10 || b2 == 3 || b2 == 4) {
                        this.confirm = true;
                        setState((byte) 13);
                    }
                }
            } else {
                // This is true only when tileId is 0, b is not 2 and the effect is 5. In that case
                // the resource for row 2 is loaded instead of row b.
                if (!(this.game.mapId != 0 || b == 2 || b2 != 5)) {
                    b = (byte) 2;
                }
                this.game.loadResource(0, this.tables.talkIds[b]);
            }
        }
    }

    public boolean isOnStairs() {
        if (this.game.charIndex == 0) {
            // Character 0 accepts tiles 115 and 122, while the others accept only 115.
            if (this.game.mapId == 115 || this.game.mapId == 122) {
                return true;
            }
        } else if (this.game.mapId == 115) {
            return true;
        }
        return false;
    }

    public void onKeyPressed(int keyCode) {
        if (this.aborted) {
            return;
        }
        if (this.state == 0) {
            if (this.game.animationTick < 5) {
                return;
            }
            switch (keyCode) {
                case '#':
                    this.state = 1;
                    this.game.startState(10);
                    break;
                default:
                    break;
            }
            return;
        }
        if (this.fastMode && this.busy2) {
            return;
        }
        if (this.cutsceneDelay > 0) {
            return;
        }
        if (this.game.noEnemies) {
            return;
        }
        // Input is accepted only while no skill is running (attack is 0 or less), no action timer
        // or animation is pending, and the player is not in phase 2. A busy state blocks input
        // only when pendingMode is a multiple of 10.
        if (this.player.attack <= 0 && (!this.busy || this.pendingMode % 10 != 0) && this.actionTimer2 <= 0 && this.animMode <= -1 && this.player.phase != 2) {
            // While choice is 0, any key returns here. Only the confirm keys resolve the outcome,
            // checked in priority order: alert, confirmed, mode2 of 1, then state 5.
            if (this.state != 2 && this.game.choice == 0) {
                if (keyCode == -5 || keyCode == -6 || keyCode == 53 || keyCode == -7) {
                    this.game.choice = -1;
                    if (this.alertActive) {
                        onButtonPressed(this.lastPieceType);
                    } else if (this.confirmed) {
                        this.game.drawLoading(0);
                        resetGame();
                    } else if (this.mode2 == 1) {
                        advanceTurn();
                    } else if (this.state == 5) {
                        this.game.sound.stopMidi();
                        this.game.changeState(5);
                    }
                }
                return;
            }
            switch (this.state) {
                case 1:
                    if (this.confirm) {
                        return;
                    }
                    // while the menu panel is shown only the key that closes it is handled
                    if (this.game.sound.loading && keyCode != -6) {
                        return;
                    }
                    if (this.game.choice > 0) {
                        if (keyCode == -5 || keyCode == 53 || keyCode == -7) {
                            if (this.game.choice == 1) {
                                if (this.alertActive) {
                                    int point;
                                    if (this.game.mapId == 92) {
                                        point = 0;
                                    } else {
                                        point = 1;
                                    }
                                    // tileData holds three bytes per point, and the third byte is
                                    // passed as the screen argument. tileId 92 selects point 0 and
                                    // every other tile selects point 1.
                                    openScreen(this.pointIds[point], this.tileData[(point * 3) + 2]);
                                    this.alertActive = false;
                                } else {
                                    switch (this.game.delay) {
                                        case 1:
                                            this.game.writeGameState();
                                            updateMaxMp();
                                            this.game.writeSlot(0);
                                            break;
                                        case 5:
                                            if (this.mode > -1) {
                                                applyEntry((byte) 1, this.mode, this.questData[this.mode], this.itemParams[this.mode]);
                                            }
                                            break;
                                        case 20:
                                            this.game.setMessage(49, 0);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                this.alertActive = false;
                                if (this.game.delay == 10) {
                                    setState((byte) 2);
                                }
                            }
                            // With delay 5, choice is left unchanged so that tryMove's result is
                            // not overwritten. delay itself is always reset.
                            if (this.game.delay != 5) {
                                this.game.choice = -1;
                            }
                            this.game.delay = 0;
                        } else if (keyCode == -3 || keyCode == 52) {
                            this.game.toggleYesNo();
                        } else if (keyCode == -4 || keyCode == 54) {
                            this.game.swapYesNo();
                        } else if (keyCode == -6) {
                            if (this.game.delay == 10) {
                                setState((byte) 2);
                            }
                            this.game.delay = 0;
                            this.game.choice = -1;
                        }
                        // Any key handled by the dialog clears the alert, including left and
                        // right.
                        if (this.alertActive) {
                            this.alertActive = false;
                        }
                        return;
                    }
                    // Key 3 is left out so that case '3' can switch toggleSkillActive off again.
                    // Key -7 is left out too, and its case checks toggleSkillActive itself.
                    if (this.toggleSkillActive && (keyCode == -1 || keyCode == -4 || keyCode == -2 || keyCode == -3 || keyCode == -5 || keyCode == 54 || keyCode == 50
                            || keyCode == 56 || keyCode == 52 || keyCode == 53 || keyCode == 57 || keyCode == '#')) {
                        return;
                    }
                    // Keys 3, 9, 0 and # stay usable while this effect is active. Movement, fire
                    // and the skill keys 1, 7 and * are ignored.
                    if (this.statusTimers[2] > -1 && (keyCode == -1 || keyCode == -4 || keyCode == -2 || keyCode == -3 || keyCode == -5 || keyCode == 54
                            || keyCode == 50 || keyCode == 56 || keyCode == 52 || keyCode == 53 || keyCode == 55 || keyCode == 49 || keyCode == '*')) {
                        return;
                    }
                    // while this effect is active the directions are mirrored
                    if (this.statusTimers[3] > -1) {
                        // The remap runs before heldKey is recorded, so the stored key is the
                        // mirrored one. Pairs swap up/down, left/right, 1/7, 2/8, 3/9 and 4/6, and
                        // 5 is unchanged.
                        if (keyCode == -1) {
                            keyCode = -2;
                        } else if (keyCode == -2) {
                            keyCode = -1;
                        } else if (keyCode == -3) {
                            keyCode = -4;
                        } else if (keyCode == -4) {
                            keyCode = -3;
                        } else if (keyCode == 49) {
                            keyCode = 55;
                        } else if (keyCode == 50) {
                            keyCode = 56;
                        } else if (keyCode == 51) {
                            keyCode = 57;
                        } else if (keyCode == 52) {
                            keyCode = 54;
                        } else if (keyCode == 54) {
                            keyCode = 52;
                        } else if (keyCode == 55) {
                            keyCode = 49;
                        } else if (keyCode == 56) {
                            keyCode = 50;
                        } else if (keyCode == 57) {
                            keyCode = 51;
                        }
                    }
                    // The key is still processed after this. The flag stays set until onKeyReleased
                    // clears it, and it is set even when the disabled check below drops the key.
                    if (this.equipment[4] > -1 && (keyCode == -1 || keyCode == -4 || keyCode == -2 || keyCode == -3 || keyCode == 54 || keyCode == 50
                            || keyCode == 56 || keyCode == 52)) {
                        this.cancelled = true;
                    }
                    if (this.disabled && (keyCode == -1 || keyCode == -4 || keyCode == -2 || keyCode == -3 || keyCode == 50 || keyCode == 56 || keyCode == 52
                            || keyCode == 54)) {
                        return;
                    }
                    if (this.player.phase == 5 && (keyCode == 53 || keyCode == -5)) {
                        return;
                    }
                    // The last key accepted in state 1 is kept in this static field. onKeyReleased
                    // resets it to 0.
                    heldKey = keyCode;
                    switch (keyCode) {
                        case -23:
                            if (this.game.fastMode) {
                                setState((byte) 12);
                            }
                            break;
                        case -7:
                            if (this.player.phase != 2 && this.player.step == this.player.steps && !this.toggleSkillActive) {
                                setState((byte) 2);
                                this.game.sound.locked = true;
                            }
                            break;
                        case -6:
                            if (!this.game.sound.loading) {
                                this.game.sound.loading = true;
                                this.game.sound.stopMidi();
                                break;
                            }
                            this.game.sound.loading = false;
                            break;
                        case '#':
                            if (this.buffs[1] > -1) {
                                useItem(1, true);
                            }
                            break;
                        case '*':
                            // Skill keys '*', '1' and '7' use equipment slots 2, 0 and 1. A cast
                            // costs half of getCost, rounded down, taken from stats[2]. Example:
                            // charIndex 0, skill 3 at level 2 costs (30 + 40) / 2 = 35.
                            if (this.player.phase != 2 && this.player.step == this.player.steps && this.equipment[2] > -1 && this.skillCooldowns[this.equipment[2]] <= 0) {
                                int cost = getCost(this.equipment[2]) / 2;
                                if (this.stats[2] >= cost) {
                                    this.game.sound.stopMidi();
                                    this.stats[2] -= cost;
                                    this.player.tick = 0;
                                    // Storing skill+1 keeps attack above zero while the skill
                                    // runs, which blocks input at the top of onKeyPressed.
                                    // computeDamage reads the skill back as attack - 1.
                                    this.player.attack = (byte) (this.equipment[2] + 1);
                                    updateCooldown(2);
                                    this.hitCount = 0;
                                    this.player.phase = 2;
                                    increaseCounter(this.equipment[2]);
                                }
                            }
                            break;
                        case '0':
                            if (this.player.phase != 2 && this.player.step == this.player.steps) {
                                this.inventory.cursorImages = new Image[1];
                                try {
                                    // If loading fails, the array keeps a null element and state 4
                                    // is still entered.
                                    this.inventory.cursorImages[0] = Image.createImage("/img/u/m" + this.game.charIndex + ".png");
                                } catch (Exception ignored) {
                                }
                                setState((byte) 4);
                            }
                            break;
                        case '1':
                            if (this.player.phase != 2 && this.player.step == this.player.steps && this.equipment[0] > -1 && this.skillCooldowns[this.equipment[0]] <= 0) {
                                int cost = getCost(this.equipment[0]) / 2;
                                if (this.stats[2] >= cost) {
                                    this.game.sound.stopMidi();
                                    this.stats[2] -= cost;
                                    this.player.tick = 0;
                                    this.player.attack = (byte) (this.equipment[0] + 1);
                                    updateCooldown(0);
                                    this.hitCount = 0;
                                    this.player.phase = 2;
                                    increaseCounter(this.equipment[0]);
                                }
                            }
                            break;
                        case '3':
                            if (this.player.phase != 2 && this.player.step == this.player.steps && this.equipment[3] > -1) {
                                if (!this.toggleSkillActive) {
                                    // Action cooldowns live at offset 16 in skillCooldowns, after
                                    // the skill cooldowns. A second press only clears the flag and
                                    // charges no cooldown.
                                    if (this.skillCooldowns[this.equipment[3] + 16] <= 0) {
                                        this.player.direction = 2;
                                        this.player.tick = 0;
                                        this.player.phase = 6;
                                        this.practice[this.equipment[3] + 16]++;
                                        tickCounter(this.equipment[3]);
                                        this.toggleSkillActive = true;
                                        this.skillCooldowns[this.equipment[3] + 16] = getBaseChance();
                                    }
                                } else {
                                    this.toggleSkillActive = false;
                                }
                            }
                            break;
                        case '7':
                            if (this.player.phase != 2 && this.player.step == this.player.steps && this.equipment[1] > -1 && this.skillCooldowns[this.equipment[1]] <= 0) {
                                int cost = getCost(this.equipment[1]) / 2;
                                if (this.stats[2] >= cost) {
                                    this.game.sound.stopMidi();
                                    this.stats[2] -= cost;
                                    this.player.tick = 0;
                                    this.player.attack = (byte) (this.equipment[1] + 1);
                                    updateCooldown(1);
                                    this.hitCount = 0;
                                    this.player.phase = 2;
                                    increaseCounter(this.equipment[1]);
                                }
                            }
                            break;
                        case '9':
                            if (this.buffs[0] > -1) {
                                useItem(0, true);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                case 13:
                    this.inventory.keyPressed(keyCode);
                    break;
                case 3:
                    this.script.handleKey(keyCode);
                    break;
                case 4:
                    // The image is dropped on leaving, and the key only works once animationTick
                    // passes 4.
                    if (this.game.animationTick > 4 && (keyCode == 48 || keyCode == -6)) {
                        this.inventory.cursorImages = null;
                        setState((byte) 1);
                    }
                    break;
                case 5:
                    if (this.game.choice > -1) {
                        if (keyCode == -5 || keyCode == 53 || keyCode == -7) {
                            this.game.sound.stopMidi();
                            if (this.game.choice == 1) {
                                resetActionState();
                                this.game.equipIds[2] = -1;
                                // Only running effects, meaning positive values, are zeroed.
                                // Entries at -1 stay inactive.
                                for (int layer = 0; layer < CLEARED_STATUS_COUNT; layer++) {
                                    if (this.statusTimers[layer] > 0) {
                                        this.statusTimers[layer] = 0;
                                    }
                                }
                                this.graceTimer = 10;
                                setState((byte) 1);
                            } else {
                                this.game.sound.stopMidi();
                                this.game.changeState(5);
                            }
                            this.game.choice = -1;
                        } else if (keyCode == -3 || keyCode == 52) {
                            // Left and right toggle the choice only when slot 2 holds 183.
                            if (this.game.equipIds[2] > -1 && this.game.equipIds[2] == 183) {
                                this.game.toggleYesNo();
                            }
                        } else if ((keyCode == -4 || keyCode == 54) && this.game.equipIds[2] > -1 && this.game.equipIds[2] == 183) {
                            this.game.swapYesNo();
                        }
                    }
                    break;
                case 12:
                    if (this.game.fastMode) {
                        handleDebugKey(keyCode);
                        // the cursor walks a grid of 150 entries and wraps at both ends
                        switch (keyCode) {
                            case -23:
                            case -6:
                                setState((byte) 1);
                                break;
                            case -7:
                            case -5:
                                if (clampIndex(this.selectedMap) > -1) {
                                    // The state is assigned directly rather than through setState
                                    // before the screen opens.
                                    this.state = 1;
                                    openScreen(clampIndex(this.selectedMap), 0);
                                }
                                break;
                            case -4:
                                // Stepping past either end jumps to the opposite end instead of
                                // wrapping by the step. Example: 147 + 5 gives 0, and 2 - 5 gives
                                // 149.
                                this.selectedMap += 5;
                                if (this.selectedMap > 149) {
                                    this.selectedMap = 0;
                                }
                                break;
                            case -3:
                                this.selectedMap -= 5;
                                if (this.selectedMap < 0) {
                                    this.selectedMap = 149;
                                }
                                break;
                            case -2:
                                this.selectedMap++;
                                if (this.selectedMap > 149) {
                                    this.selectedMap = 0;
                                }
                                break;
                            case -1:
                                this.selectedMap--;
                                if (this.selectedMap < 0) {
                                    this.selectedMap = 149;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns 0 for i of 2 or less and for tier 0. Otherwise the result is 1 + masteryLevels[i + 3
     * + 2*tier] / 2. Example: i 4, tier 1, masteryLevels[9] = 3 gives 1 + 1 = 2.
     */
    public int getUnitBonus(int i) {
        int bonus = 0;
        if (i <= 2) {
            bonus = 0;
        } else if (this.game.arrangement > 0) {
            bonus = 1 + this.masteryLevels[(i - 2) + 5 + (this.game.arrangement * 2)] / 2;
        }
        return bonus;
    }

    /**
     * The cost is a base plus a per-level step, and both differ by character. An unknown index
     * costs 0. Example: charIndex 1, index 3, level 1 gives 25 + 20 = 45.
     */
    public int getCost(int i) {
        int i2 = 0;
        if (this.game.charIndex == 0) {
            switch (i) {
                case 0:
                    i2 = 10 + (this.masteryLevels[0] * 10);
                    break;
                case 1:
                    i2 = 40 + (this.masteryLevels[1] * 20);
                    break;
                case 2:
                    i2 = 30 + (this.masteryLevels[2] * 20);
                    break;
                case 3:
                    i2 = 30 + (this.masteryLevels[3] * 20);
                    break;
                case 4:
                    i2 = 40 + (this.masteryLevels[4] * 15);
                    break;
                case 5:
                    i2 = 45 + (this.masteryLevels[5] * 20);
                    break;
                default:
                    break;
            }
        } else {
            switch (i) {
                case 0:
                    i2 = 8 + (this.masteryLevels[0] * 10);
                    break;
                case 1:
                    i2 = 43 + (this.masteryLevels[1] * 20);
                    break;
                case 2:
                    i2 = 32 + (this.masteryLevels[2] * 20);
                    break;
                case 3:
                    i2 = 25 + (this.masteryLevels[3] * 20);
                    break;
                case 4:
                    i2 = 45 + (this.masteryLevels[4] * 15);
                    break;
                case 5:
                    i2 = 30 + (this.masteryLevels[5] * 20);
                    break;
                default:
                    break;
            }
        }
        return i2;
    }

    /**
     * Valid only while a skill runs, since the skill index comes from attack. The value doubles
     * when randomRange returns below 10.
     */
    private int computeDamage() {
        int skill = this.player.attack - 1;
        int computeColumnX = this.game.computeColumnX(this.game.charIndex, skill, this.stats[4], this.masteryLevels, this.stats[9], this.stats[10], this.stats[12]);
        if (this.game.randomRange(0, 100) < 10) {
            computeColumnX *= 2;
        }
        return computeColumnX;
    }

    /**
     * Returns 0 for an unlearned skill. Example: level 2 with stats[12] of 5 gives 20 + 450 = 470.
     * Large stats[12] values can make the result negative.
     */
    private int getPriority(int i) {
        int i2 = 0;
        if (this.masteryLevels[i] > 0) {
            i2 = (this.masteryLevels[i] * 10) + (500 - (this.stats[12] * 10));
        }
        return i2;
    }

    private int getBaseChance() {
        return 50;
    }

    /**
     * A negative slot value means the slot is empty, and nothing changes. A negative priority is
     * clamped to 0 below.
     */
    private void updateCooldown(int i) {
        int skill = this.equipment[i];
        if (skill < 0) {
            return;
        }
        this.skillCooldowns[skill] = getPriority(skill);
        for (int index = 0; index < 24; index++) {
            if (this.skillCooldowns[index] > 0) {
            }
        }
        if (this.skillCooldowns[skill] < 0) {
            this.skillCooldowns[skill] = 0;
        }
    }

    public void onKeyReleased(int i) {
        switch (this.state) {
            case 0:
                if (this.game.dirty) {
                    this.game.dirty = false;
                }
                break;
            case 1:
                heldKey = 0;
                this.game.pendingKey = 0;
                break;
            default:
                break;
        }
        // Cleared on every release, whatever the state.
        this.cancelled = false;
    }

    public void onKeyRepeat(int i) {
    }

    public void scrollLeft() {
        this.player.pixelY -= this.tileSize;
        clampScrollX(this.player.row);
    }

    /**
     * Nothing moves while drawOffsetY is positive. hasTarget shifts moveX with the camera so the
     * target stays aligned on screen.
     */
    public void clampScrollX(int i) {
        if (this.drawOffsetY > 0) {
            return;
        }
        if (i < this.mapHeight - this.game.scrollRowsFromEnd) {
            if (this.hasTarget) {
                this.moveX -= this.tileSize;
            }
            this.offsetX -= this.tileSize;
            if (this.offsetX < 0) {
                this.offsetX = 0;
            }
            updateViewport();
        }
    }

    public void scrollRight() {
        this.player.pixelY += this.tileSize;
        clampScrollRight(this.player.row);
    }

    public void clampScrollRight(int i) {
        if (this.drawOffsetY > 0) {
            return;
        }
        if (i > this.game.scrollRowStart) {
            if (this.hasTarget) {
                this.moveX += this.tileSize;
            }
            this.offsetX += this.tileSize;
            // The limit uses 16 pixels per tile. Example: mapHeight 20, areaHeight 208 and hudRows
            // 2 give 320 - 176 = 144.
            if (this.offsetX > (this.mapHeight * 16) - (this.game.areaHeight - (this.game.hudRows * 16))) {
                this.offsetX = (this.mapHeight * 16) - (this.game.areaHeight - (this.game.hudRows * 16));
            }
            updateViewport();
        }
    }

    public void scrollUp() {
        this.player.pixelX -= this.tileSize;
        clampScrollUp(this.player.col);
    }

    public void clampScrollUp(int i) {
        if (this.drawOffsetX > 0) {
            return;
        }
        if (i < this.mapWidth - this.game.scrollColsFromEnd) {
            if (this.hasTarget) {
                this.moveY -= this.tileSize;
            }
            this.offsetY -= this.tileSize;
            if (this.offsetY < 0) {
                this.offsetY = 0;
            }
            updateViewport();
        }
    }

    public void scrollDown() {
        this.player.pixelX += this.tileSize;
        clampScrollDown(this.player.col);
    }

    public void clampScrollDown(int i) {
        if (this.drawOffsetX > 0) {
            return;
        }
        if (i > this.game.scrollColStart) {
            if (this.hasTarget) {
                this.moveY += this.tileSize;
            }
            this.offsetY += this.tileSize;
            // Example: mapWidth 25 and areaWidth 176 give a limit of 400 - 176 = 224.
            if (this.offsetY > (this.mapWidth * 16) - this.game.areaWidth) {
                this.offsetY = (this.mapWidth * 16) - this.game.areaWidth;
            }
            updateViewport();
        }
    }

    /**
     * Moves one step with only an edge check. Cells are indexed row * mapWidth + col, and
     * direction values 0 to 3 mean up, right, down and left.
     */
    public void moveUp(TimedNode unit) {
        if (unit.row > 0) {
            unit.row--;
            swapOccupancy(unit, ((unit.row + 1) * this.mapWidth) + unit.col, (unit.row * this.mapWidth) + unit.col);
            unit.phase = 1;
            unit.step = 0;
            unit.direction = 0;
        }
    }

    // jumps to the farthest passable tile within the given number of steps
    public void moveUpBy(TimedNode unit, int steps) {
        int oldIndex = (unit.row * this.mapWidth) + unit.col;
        for (int step = steps; step > 0; step--) {
            int target = unit.row - step;
            if (target < 0) {
                target = 0;
            }
            if (this.tiles[(target * this.mapWidth) + unit.col] <= 250) {
                unit.row = target;
                // Unlike a single step, this snaps the pixel position and starts no walk
                // animation.
                setPixelPosition(unit);
                swapOccupancy(unit, oldIndex, (unit.row * this.mapWidth) + unit.col);
                break;
            }
        }
    }

    public void moveRight(TimedNode unit) {
        if (unit.col < this.mapWidth - 1) {
            unit.col++;
            swapOccupancy(unit, (unit.row * this.mapWidth) + unit.col - 1, (unit.row * this.mapWidth) + unit.col);
            unit.phase = 1;
            unit.step = 0;
            unit.direction = 1;
        }
    }

    public void moveRightBy(TimedNode unit, int steps) {
        int oldIndex = (unit.row * this.mapWidth) + unit.col;
        for (int step = steps; step > 0; step--) {
            int target = unit.col + step;
            if (target > this.mapWidth - 1) {
                target = this.mapWidth - 1;
            }
            if (this.tiles[(unit.row * this.mapWidth) + target] <= 250) {
                unit.col = target;
                setPixelPosition(unit);
                swapOccupancy(unit, oldIndex, (unit.row * this.mapWidth) + unit.col);
                break;
            }
        }
    }

    public void moveDown(TimedNode unit) {
        if (unit.row < this.mapHeight - 1) {
            unit.row++;
            swapOccupancy(unit, ((unit.row - 1) * this.mapWidth) + unit.col, (unit.row * this.mapWidth) + unit.col);
            unit.phase = 1;
            unit.step = 0;
            unit.direction = 2;
        }
    }

    public void moveDownBy(TimedNode unit, int steps) {
        int oldIndex = (unit.row * this.mapWidth) + unit.col;
        for (int step = steps; step > 0; step--) {
            int target = unit.row + step;
            if (target > this.mapHeight - 1) {
                target = this.mapHeight - 1;
            }
            if (this.tiles[(target * this.mapWidth) + unit.col] <= 250) {
                unit.row = target;
                setPixelPosition(unit);
                swapOccupancy(unit, oldIndex, (unit.row * this.mapWidth) + unit.col);
                break;
            }
        }
    }

    public void moveLeft(TimedNode unit) {
        if (unit.col > 0) {
            unit.col--;
            swapOccupancy(unit, (unit.row * this.mapWidth) + unit.col + 1, (unit.row * this.mapWidth) + unit.col);
            unit.phase = 1;
            unit.step = 0;
            unit.direction = 3;
        }
    }

    public void moveLeftBy(TimedNode unit, int steps) {
        int oldIndex = (unit.row * this.mapWidth) + unit.col;
        for (int step = steps; step > 0; step--) {
            int target = unit.col - step;
            if (target < 0) {
                target = 0;
            }
            if (this.tiles[(unit.row * this.mapWidth) + target] <= 250) {
                unit.col = target;
                setPixelPosition(unit);
                swapOccupancy(unit, oldIndex, (unit.row * this.mapWidth) + unit.col);
                break;
            }
        }
    }

    /**
     * When z is set, the camera and the player pixels also return to the origin. Resources are
     * always released.
     */
    private void resetLevel(boolean z) {
        if (z) {
            this.offsetY = 0;
            this.offsetX = 0;
            this.player.pixelX = this.game.originX;
            this.player.pixelY = this.game.originY;
        }
        this.player.tick = 0;
        this.game.animationTick = 0;
        this.player.attack = 0;
        this.game.page = -1;
        this.game.choice = -1;
        this.game.loadPhase = -1;
        this.game.releaseResources();
    }

    public void onSelectTurn() {
        int offset = 0;
        // -1 marks an empty slot. endTurn is set only for charIndex 0 in the empty and value-9
        // cases, and is left unchanged for charIndex 1 there.
        this.game.shownWeaponId = this.game.equipIds[3];
        if (this.game.equipIds[3] == -1) {
            loadSprite(2, 0, true, 0);
            if (this.game.charIndex == 0) {
                this.endTurn = true;
            }
        } else {
            if (this.game.charIndex == 1) {
                // Character 1's codes are shifted by 42 so both characters share the ranges below.
                offset = 42;
            }
            this.tables.splitCode(this.game.equipIds[3]);
            if (this.tables.parts[1] - offset == 9) {
                loadSprite(2, 0, false, 0);
                if (this.game.charIndex == 0) {
                    this.endTurn = true;
                }
            } else if (this.tables.parts[1] - offset == 8 || this.tables.parts[1] - offset == 7) {
                loadSprite(2, 1, false, 0);
                this.endTurn = false;
            } else if (this.tables.parts[1] - offset == 6 || this.tables.parts[1] - offset == 5) {
                loadSprite(2, 2, false, 0);
                this.endTurn = false;
            } else if (this.tables.parts[1] - offset == 4 || this.tables.parts[1] - offset == 3 || this.tables.parts[1] - offset == 2) {
                loadSprite(2, 3, false, 0);
                this.endTurn = false;
            } else {
                if (this.tables.parts[3] == 0 || this.tables.parts[3] == 1) {
                    loadSprite(2, 4, false, 0);
                } else {
                    // Example: parts[3] of 2 selects sprite 5.
                    loadSprite(2, this.tables.parts[3] + 3, false, 0);
                }
                this.endTurn = false;
            }
        }
    }

    public void onSelectAction() {
        this.game.shownSlot0Id = this.game.equipIds[0];
        if (this.game.equipIds[0] == -1) {
            loadSprite(0, 0, true, 0);
        } else {
            this.tables.splitCode(this.game.equipIds[0]);
            if (this.tables.parts[1] == 9) {
                if (this.tables.parts[3] == 0) {
                    loadSprite(0, 1, false, 0);
                } else {
                    loadSprite(0, 2, false, 0);
                }
            } else if (this.tables.parts[1] == 8) {
                loadSprite(0, 2, false, 0);
            } else if (this.tables.parts[1] == 7 || this.tables.parts[1] == 6) {
                loadSprite(0, 3, false, 0);
            } else if (this.tables.parts[1] < 6 && this.tables.parts[1] > 2) {
                loadSprite(0, 4, false, 0);
            } else if (this.tables.parts[1] == 2) {
                loadSprite(0, 5, false, 0);
            } else if (this.tables.parts[3] == 0 || this.tables.parts[3] == 1) {
                loadSprite(0, 6, false, 0);
            } else if (this.tables.parts[3] == 2 || this.tables.parts[3] == 3) {
                loadSprite(0, 7, false, 0);
            } else if (this.tables.parts[3] == 4) {
                loadSprite(0, 8, false, 0);
            } else if (this.tables.parts[3] == 5) {
                loadSprite(0, 9, false, 0);
            } else if (this.tables.parts[3] == 6) {
                loadSprite(0, 10, false, 0);
            }
        }
    }

    int animY;
    int animX;
    static final byte STATE_DEAD = 5;
    static final short ITEM_HIDDEN = 252;
    static final short ITEM_EMPTY = 250;
    byte[][] chunks;
    int idleTicks;
    int scrollTicks;
    int messageTimer;
    int energy;
    boolean charging;
    byte bonusKind;
    boolean ending;

    public void setState(byte newState) {
        heldKey = 0;
        // A request made fewer than 4 ticks after the last accepted change is dropped, unless the
        // target is 3 or 5 or the current state is 3. Every accepted change restarts animationTick
        // at 0.
        if (game.animationTick < 4 && newState != 3 && newState != 5 && this.state != 3) {
            return;
        }
        game.animationTick = 0;
        // Switches on the old state, so images held by states 2 and 13 are released before the new
        // state opens its own.
        switch (this.state) {
            case 2:
            case 13:
                game.releaseIconImages();
                inventory.close();
                break;
        }
        System.gc();
        switch (newState) {
            case 1:
                hitCount = 0;
                player.phase = 0;
                int id = -1;
                id = pickMusicTrack();
                // A negative id from pickMusicTrack leaves the current music playing.
                if (id > -1) {
                    game.sound.loadSound("/snd/B" + id + ".mid", -1);
                    break;
                }
                break;
            case 2:
                inventory.open(1, false);
                player.direction = 2;
                player.tick = 0;
                player.phase = 3;
                break;
            case 3:
                script.prepare();
                break;
            case 5:
                game.sound.vibrate(500);
                game.sound.stopMidi();
                game.sound.paused = false;
                game.sound.loadSound("/snd/B13.mid", -1);
                game.sound.playLoop(-1);
                player.phase = 4;
                player.direction = 2;
                resetLevel(false);
                break;
            case 13:
                player.phase = 0;
                inventory.open(10, true);
                break;
        }
        // The state is stored only after the switch, so anything called from the cases still sees
        // the previous state.
        this.state = newState;
        System.gc();
    }

    public void onTick() {
        // While aborted is set, every tick is skipped. The flag clears once animationTick passes
        // 2, and that tick is skipped too.
        if (this.aborted) {
            if (game.animationTick > 2) {
                this.aborted = false;
            }
            return;
        }
        if (game.noEnemies) {
            return;
        }
        switch (this.state) {
            case 0:
                if (game.active) {
                    game.tickCount++;
                }
                break;
            case 1:
                updateGem();
                break;
            case 2:
                inventory.paintBackground();
                break;
            case 3:
                script.update();
                break;
            case 5:
                player.attack = 0;
                this.busy = false;
                this.scrollTicks = 0;
                animMode = -1;
                game.choice = -1;
                // dialogId was just set to -1, so only the tick count matters here. From tick 31
                // on, showMessage is called on every tick in state 5: message 80 when
                // equipIds[2] is 183, otherwise 85.
                if (game.choice < 0 && game.animationTick > 30) {
                    if (game.equipIds[2] > -1 && game.equipIds[2] == 183) {
                        game.setMessage(80, 1);
                        break;
                    }
                    game.setMessage(85, 0);
                }
                break;
        }
    }

    public void updateGem() {
        // Any other animMode, or a shake that has run its full length, falls through to the normal
        // tick below.
        switch (animMode) {
            case 0:
                // shake the view horizontally
                if (animStep < animLength) {
                    // Offsets alternate between -4 and +4. An even animLength returns cameraX to
                    // its start (4 steps: -4+4-4+4 = 0); an odd length leaves it 4 lower.
                    if (animStep % 2 == 0) {
                        animX = -4;
                        cursorX += animX;
                    } else {
                        animX = 4;
                        cursorX += animX;
                    }
                    animStep++;
                    if (animStep == animLength) {
                        animX = 0;
                        resetAction();
                    }
                    // While a shake runs, only updateLogic runs. Cooldowns, monsters, units and
                    // the countdown wait until the shake ends.
                    updateLogic();
                    return;
                }
                break;
            case 1:
                // shake the view vertically
                if (animStep < animLength) {
                    if (animStep % 2 == 0) {
                        animY = -4;
                        cursorY += animY;
                    } else {
                        animY = 4;
                        cursorY += animY;
                    }
                    animStep++;
                    if (animStep == animLength) {
                        animY = 0;
                        resetAction();
                    }
                    updateLogic();
                    return;
                }
                break;
        }
        // skillCooldowns needs at least 22 entries. Slots 16 to 21 count down only while
        // toggleSkillActive is false; every other slot counts down each tick until it reaches 0.
        for (int i3 = 0; i3 <= 21; i3++) {
            if (this.skillCooldowns[i3] > 0) {
                if (i3 < 16 || i3 > 21) {
                    this.skillCooldowns[i3]--;
                } else if (!this.toggleSkillActive) {
                    this.skillCooldowns[i3]--;
                }
            }
        }
        updateLogic();
        // updateLogic has already run above, so while paused the player still takes input and
        // moves, but monsters, units and the countdown are held.
        if (this.paused) {
            return;
        }
        // Monsters and units update unless busy is set and pendingMode is a multiple of 10 (0
        // counts as one).
        if (!this.busy || this.pendingMode % 10 != 0) {
            // Either hint mode is cleared before the switch to state 3, so it fires once. The
            // return also skips tickCountdown for this tick.
            if (this.hintMode == 1) {
                this.hintMode = 0;
                setState((byte) 3);
                return;
            } else if (this.hintMode == 2) {
                this.hintMode = 0;
                setState((byte) 3);
                return;
            } else {
                updateMonsters();
                maybeApply();
                if (this.player.facing > -1) {
                    stepAnimation(this.player);
                }
            }
        }
        // Runs even while busy, but not during a shake, while paused, or on a hint switch.
        tickCountdown();
    }

    /**
     * Adds i2 turns to whichever of the two buff slots holds buff i, capped at 99, and returns the
     * turns that did not fit. It returns 0 if all fit, i2 if the slot was already at 99, and -1 if
     * neither slot holds i. Example: 95 turns plus 10 sets the slot to 99 and returns 6.
     */
    public int addToSlot(int i, int i2) {
        int i3 = 0;
        while (i3 < 2) {
            if (this.buffs[i3] == i && this.buffTurns[i3] < 99) {
                if (this.buffTurns[i3] + i2 < 100) {
                    this.buffTurns[i3] += i2;
                    return 0;
                }
                int i4 = 99 - this.buffTurns[i3];
                this.buffTurns[i3] = 99;
                return i2 - i4;
            } else if (this.buffs[i3] != i || this.buffTurns[i3] != 99) {
                i3++;
            } else {
                return i2;
            }
        }
        return -1;
    }

    public void updateLogic() {
        if (this.player.hurt) {
            this.player.hurt = false;
        }
        // While scrollTicks is positive, the tick only scrolls. Input, cooldown, hitCount,
        // regeneration and the main.values timers all wait until it reaches 0.
        if (this.scrollTicks > 0) {
            switch (this.player.direction) {
                case 0:
                    scrollLeft();
                    break;
                case 1:
                    scrollDown();
                    break;
                case 2:
                    scrollRight();
                    break;
                case 3:
                    scrollUp();
                    break;
            }
            this.scrollTicks--;
            return;
        }
        // Input is read only when the current move has finished and no attack (player.attack) is running.
        if (this.player.step == this.player.steps && this.player.attack == 0) {
            // attackQueued forces the -5 branch on every idle tick until that branch runs with a
            // phase other than 2.
            if (this.attackQueued) {
                heldKey = -5;
            }
            // soft keys and the number keys 2, 4, 5, 6, 8
            switch (heldKey) {
                // Each number key shares its branch with one negative code: 53 with -5, 54 with
                // -4, 52 with -3, 56 with -2, 50 with -1.
                case -5:
                case 53:
                    this.hitCount = 0;
                    if (!checkQuests()) {
                        if (this.player.phase != 2) {
                            this.attackStep++;
                            if (this.game.arrangement > 0) {
                                if (this.attackStep > 4) {
                                    this.attackStep = 1;
                                }
                            } else if (this.attackStep > 2) {
                                this.attackStep = 1;
                            }
                            // When arrangement is 0 or less, attackStep cycles 1, 2, 1. Step 1
                            // needs idleTicks of at least minGap; otherwise attackStep drops to 0
                            // and no action starts.
                            if (this.attackStep != 1 || this.idleTicks >= this.minGap) {
                                this.player.state = 5;
                                this.player.tick = 0;
                                updateActor(this.player);
                                this.cooldown = 0;
                                this.lastTurn = this.baseDelay;
                            } else {
                                this.attackStep = 0;
                            }
                            this.attackQueued = false;
                            // The cost is checked after updateActor has already run. If stats[2]
                            // is short, attackStep drops to 0 and message type 4 shows for 10
                            // ticks, but the actor update is not undone.
                            if (this.attackStep > 0) {
                                int unitBonus = getUnitBonus(this.attackStep);
                                if (this.stats[2] < unitBonus) {
                                    this.attackStep = 0;
                                    this.messageTimer = 10;
                                    this.messageType = 4;
                                } else {
                                    this.stats[2] -= unitBonus;
                                }
                            }
                        } else {
                            // In phase 2 the press is kept as attackQueued and retried on the next
                            // idle tick.
                            this.attackQueued = true;
                        }
                    }
                    // Only this branch clears heldKey. The movement codes stay set and trigger
                    // again each time the previous move completes, until heldKey changes
                    // elsewhere.
                    heldKey = 0;
                    break;
                case -4:
                case 54:
                    this.player.state = 2;
                    updateActor(this.player);
                    break;
                case -3:
                case 52:
                    this.player.state = 4;
                    updateActor(this.player);
                    break;
                case -2:
                case 56:
                    this.player.state = 3;
                    updateActor(this.player);
                    break;
                case -1:
                case 50:
                    this.player.state = 1;
                    updateActor(this.player);
                    break;
            }
        }
        // The window is checked before the increment. With baseDelay 10 and delayExtra 5,
        // attackStep resets 15 calls after the call that set cooldown to 0.
        if (this.cooldown >= this.delayExtra + this.baseDelay) {
            this.attackStep = 0;
        }
        this.cooldown++;
        // Advances the move by one frame per tick. player.step advances here too, and
        // performAttack acts only on exact step values, so a skipped or repeated step skips or
        // repeats that attack event.
        if (this.player.step < this.player.steps) {
            switch (this.player.direction) {
                case 0:
                    scrollLeft();
                    break;
                case 1:
                    scrollDown();
                    break;
                case 2:
                    scrollRight();
                    break;
                case 3:
                    scrollUp();
                    break;
            }
            this.player.step++;
            this.player.tick++;
            // On the last frame the idle counter restarts, and an effectId from 0 to 229 is
            // consumed. An effectId of -1 or above 229 consumes nothing.
            if (this.player.step == this.player.steps) {
                this.hitCount = 0;
                if (this.effectId > -1 && this.effectId <= 229) {
                    consumeItem(this.effectId);
                }
            }
        } else if (heldKey == 0 && this.player.phase == 1) {
            this.player.phase = 0;
        }
        // hitCount counts idle ticks up to 60. At 60 the player enters phase 3 and the counter
        // stops, unless the bonus is active, in which case the counter restarts from 0.
        if (this.hitCount < 60) {
            this.hitCount++;
            if (this.hitCount > 59) {
                if (!this.toggleSkillActive) {
                    this.player.phase = 3;
                } else {
                    this.hitCount = 0;
                }
            }
        }
        int i5 = 0;
        int i6 = 0;
        if (this.toggleSkillActive) {
            if (this.equipment[3] > -1) {
                // The interval shrinks by 10 ticks per achievement level of the equipped item,
                // down to a floor of 10: level 2 gives 40, level 5 or higher gives 10. The floor
                // also keeps the modulo below from dividing by zero.
                int i8 = 60 - (this.masteryLevels[16 + this.equipment[3]] * 10);
                if (i8 < 10) {
                    i8 = 10;
                }
                // equipment[3] from 0 to 5 picks the extra hp (i5) and extra energy (i6)
                // added per interval; any other value adds nothing extra. Example: item 3 with
                // stats[12] of 2 adds 22 energy per interval.
                if (this.equipment[3] == 0) {
                    i5 = 2;
                    i6 = 5;
                } else if (this.equipment[3] == 1) {
                    i5 = 5;
                    i6 = 5;
                } else if (this.equipment[3] == 2) {
                    i5 = 10;
                    i6 = 10;
                } else if (this.equipment[3] == 3) {
                    i5 = 15;
                    i6 = 20;
                } else if (this.equipment[3] == 4) {
                    i5 = 20;
                    i6 = 15;
                } else if (this.equipment[3] == 5) {
                    i5 = 30;
                    i6 = 30;
                }
                // Both gains are clamped to their maximum, which lets the equality checks in
                // resetBonus become true.
                if (this.state == 1 && this.game.animationTick % i8 == 0) {
                    if (this.stats[2] < this.maxEnergy) {
                        this.stats[2] += this.stats[12] + i6;
                        if (this.stats[2] > this.maxEnergy) {
                            this.stats[2] = this.maxEnergy;
                        }
                    }
                    if (this.player.hp < this.player.maxHp) {
                        this.player.hp += this.stats[11] + i5;
                        if (this.player.hp > this.player.maxHp) {
                            this.player.hp = this.player.maxHp;
                        }
                    }
                }
            }
        }
        if (this.player.attack > 0) {
            performAttack();
        }
        // Once no attack is running, resetBonus may end the bonus.
        if (this.player.attack < 1 && this.toggleSkillActive && this.equipment[3] > -1) {
            resetBonus();
        }
        // Each of the four main.values counts down by one per tick. On the tick after a slot
        // reaches 0, its entry in ids is set to 1.
        for (int i9 = 0; i9 < 4; i9++) {
            if (this.game.values[i9] > 0) {
                this.game.values[i9]--;
            } else if (this.game.values[i9] <= 0) {
                this.game.ids[i9] = 1;
                this.game.values[i9] = 0;
            }
        }
    }

    /**
     * Plays the current attack (player.attack from 1 to 6) at the frame given by player.step. Step
     * 0 spawns the event; later steps hit cells through triggerCell with one damage value computed
     * per call. A faceImageIndex of 0 selects the first move set; any other value selects the
     * second.
     */
    private void performAttack() {
        int computeDamage = computeDamage();
        // offset to the facing cell and to the cells beside it
        int offsetY = 0;
        int offsetX = 0;
        int sideY = 0;
        int sideX = 0;
        // Direction 0 faces y-1, 1 faces x+1, 2 faces y+1, and 3 faces x-1. sideX and sideY give
        // the unit step across the facing, used to widen hits beside the target.
        switch (this.player.direction) {
            case 0:
                offsetY = -1;
                sideX = 1;
                break;
            case 1:
                offsetX = 1;
                sideY = 1;
                break;
            case 2:
                offsetY = 1;
                sideX = 1;
                break;
            case 3:
                offsetX = -1;
                sideY = 1;
                break;
        }
        if (this.game.charIndex == 0) {
            switch (this.player.attack) {
                case 1:
                    if (this.player.tick == 0) {
                        // A directional event id is a base plus the direction, so each directional
                        // base reserves four ids (0-3, 4-7, 8-11, 12-15, 17-20 and so on). Ids 16,
                        // 21 and 38 are single.
                        spawnEffect(0 + this.player.direction, this.player.col + offsetX, this.player.row + offsetY, 0, 0, (byte) -1, 0);
                        break;
                    } else if (this.player.tick == 5) {
                        this.game.sound.vibrate(500);
                        triggerCell(this.player.col + offsetX, this.player.row + offsetY, computeDamage, (byte) -1, 0);
                        this.game.sound.playEffect(9);
                        break;
                    }
                    break;
                case 2:
                    if (this.player.tick == 0) {
                        spawnEffect(4 + this.player.direction, this.player.col + offsetX, this.player.row + offsetY, 0, 0, (byte) -1, 0);
                        triggerCell(this.player.col + 1, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + 1, this.player.row, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + 1, this.player.row + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col, this.player.row + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row + 1, computeDamage, (byte) -1, 0);
                        break;
                    } else if (this.player.tick == 3) {
                        this.game.sound.playEffect(2);
                        break;
                    }
                    break;
                case 3:
                    if (this.player.tick == 0) {
                        spawnEffect(8 + this.player.direction, this.player.col + offsetX, this.player.row + offsetY, 0, 0, (byte) -1, 0);
                        this.game.sound.playEffect(5);
                        break;
                    } else if (this.player.tick == 14) {
                        // The projectile event receives the direction and the damage, so this move
                        // makes no triggerCell hits of its own.
                        spawnEffect(12 + this.player.direction, this.player.col + offsetX, this.player.row + offsetY, 0, 0, this.player.direction, computeDamage);
                        this.game.sound.playEffect(10);
                        break;
                    }
                    break;
                case 4:
                    if (this.player.tick == 0) {
                        spawnEffect(16, this.player.col, this.player.row, 0, 0, (byte) -1, 0);
                        break;
                    } else if (this.player.tick == 10 || this.player.tick == 14) {
                        if (this.player.tick == 10) {
                            this.game.sound.vibrate(500);
                            this.game.sound.playEffect(11);
                        }
                        triggerCell(this.player.col, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col, this.player.row - 2, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col, this.player.row + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col, this.player.row + 2, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 2, this.player.row, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + 1, this.player.row, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + 2, this.player.row, computeDamage, (byte) -1, 0);
                        break;
                    }
                    break;
                case 5:
                    if (this.player.tick == 0) {
                        spawnEffect(17 + this.player.direction, this.player.col + offsetX, this.player.row + offsetY, 0, 0, (byte) -1, 0);
                        break;
                    } else if (this.player.tick == 5 || this.player.tick == 9) {
                        triggerCell(this.player.col + offsetX, this.player.row + offsetY, computeDamage, (byte) -1, 0);
                        break;
                    } else if (this.player.tick == 6) {
                        // Step 6 does nothing, so only steps 5, 9 and 21 hit.
                        break;
                    } else if (this.player.tick == 21) {
                        this.game.sound.vibrate(500);
                        triggerCell(this.player.col + offsetX, this.player.row + offsetY, computeDamage, (byte) -1, 0);
                        this.game.sound.playEffect(1);
                        break;
                    }
                    break;
                case 6:
                    if (this.player.tick == 0) {
                        spawnEffect(21, this.player.col, this.player.row, 0, 0, (byte) -1, 0);
                        break;
                    } else if (this.player.tick == 6) {
                        this.game.sound.playEffect(3);
                        break;
                    } else if (this.player.tick == 14) {
                        // The eight surrounding cells are hit five times: at steps 14, 17, 20, 23
                        // and 26.
                        this.game.sound.vibrate(500);
                        triggerCell(this.player.col + 1, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + 1, this.player.row, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + 1, this.player.row + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col, this.player.row + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row + 1, computeDamage, (byte) -1, 0);
                        this.game.sound.playEffect(13);
                        break;
                    } else if (this.player.tick == 17) {
                        triggerCell(this.player.col + 1, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + 1, this.player.row, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + 1, this.player.row + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col, this.player.row + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row + 1, computeDamage, (byte) -1, 0);
                        break;
                    } else if (this.player.tick == 20) {
                        this.game.sound.vibrate(500);
                        triggerCell(this.player.col + 1, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + 1, this.player.row, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + 1, this.player.row + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col, this.player.row + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row + 1, computeDamage, (byte) -1, 0);
                        break;
                    } else if (this.player.tick == 23) {
                        triggerCell(this.player.col + 1, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + 1, this.player.row, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + 1, this.player.row + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col, this.player.row + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row + 1, computeDamage, (byte) -1, 0);
                        break;
                    } else if (this.player.tick == 26) {
                        triggerCell(this.player.col + 1, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + 1, this.player.row, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + 1, this.player.row + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col, this.player.row + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row + 1, computeDamage, (byte) -1, 0);
                        break;
                    }
                    break;
            }
        } else {
            switch (this.player.attack) {
                case 1:
                    if (this.player.tick == 0) {
                        spawnEffect(22 + this.player.direction, this.player.col + offsetX, this.player.row + offsetY, 0, 0, (byte) -1, 0);
                        break;
                    } else if (this.player.tick == 5 || this.player.tick == 8 || this.player.tick == 11) {
                        triggerCell(this.player.col + offsetX, this.player.row + offsetY, computeDamage, (byte) -1, 0);
                        break;
                    } else if (this.player.tick == 6) {
                        this.game.sound.playEffect(9);
                        break;
                    }
                    break;
                case 2:
                    if (this.player.tick == 0) {
                        spawnEffect(26 + this.player.direction, this.player.col + offsetX, this.player.row + offsetY, 0, 0, (byte) -1, 0);
                        break;
                    } else if (this.player.tick == 5) {
                        // direction % 2 is 0 for directions 0 and 2 and 1 for 1 and 3. Facing 0
                        // from (x, y), this hits (x-1..x+1, y-1) plus (x-1, y) and (x+1, y).
                        setAction(this.player.direction % 2, 4);
                        triggerCell(this.player.col + offsetX, this.player.row + offsetY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + offsetX + sideX, this.player.row + offsetY + sideY, computeDamage, (byte) -1, 0);
                        triggerCell((this.player.col + offsetX) - sideX, (this.player.row + offsetY) - sideY, computeDamage, (byte) -1, 0);
                        if (this.player.direction == 0 || this.player.direction == 2) {
                            triggerCell((this.player.col + offsetX) + sideX, this.player.row, computeDamage, (byte) -1, 0);
                            triggerCell((this.player.col + offsetX) - sideX, this.player.row, computeDamage, (byte) -1, 0);
                            break;
                        } else if (this.player.direction == 1 || this.player.direction == 3) {
                            triggerCell(this.player.col, (this.player.row + offsetY) + sideY, computeDamage, (byte) -1, 0);
                            triggerCell(this.player.col, (this.player.row + offsetY) - sideY, computeDamage, (byte) -1, 0);
                            break;
                        }
                    } else if (this.player.tick == 7) {
                        this.game.sound.vibrate(500);
                        break;
                    }
                    break;
                case 3:
                    if (this.player.tick == 0) {
                        spawnEffect(30 + this.player.direction, this.player.col + offsetX, this.player.row + offsetY, 0, 0, (byte) -1, 0);
                        break;
                    } else if (this.player.tick == 6) {
                        this.game.sound.vibrate(500);
                        triggerCell(this.player.col + offsetX, this.player.row + offsetY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + offsetX + sideX, this.player.row + offsetY + sideY, computeDamage, (byte) -1, 0);
                        triggerCell((this.player.col + offsetX) - sideX, (this.player.row + offsetY) - sideY, computeDamage, (byte) -1, 0);
                        // The second row lies two cells out, with its side cells spread to
                        // distance 2. Facing 0 from (x, y), it hits (x-2, y-2), (x, y-2) and (x+2,
                        // y-2).
                        triggerCell(this.player.col + offsetX * 2, this.player.row + offsetY * 2, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + (offsetX + sideX) * 2, this.player.row + (offsetY + sideY) * 2, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + (offsetX - sideX) * 2, this.player.row + (offsetY - sideY) * 2, computeDamage, (byte) -1, 0);
                        this.game.sound.playEffect(10);
                        break;
                    }
                    break;
                case 4:
                    if (this.player.tick == 0) {
                        spawnEffect(34 + this.player.direction, this.player.col + offsetX, this.player.row + offsetY, 0, 0, (byte) -1, 0);
                        break;
                    } else if (this.player.tick == 8) {
                        // Hits the facing cell and the cell beyond it.
                        triggerCell(this.player.col + offsetX, this.player.row + offsetY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + (offsetX * 2), this.player.row + (offsetY * 2), computeDamage, (byte) -1, 0);
                        this.game.sound.playEffect(11);
                        break;
                    }
                    break;
                case 5:
                    if (this.player.tick == 0) {
                        // This event receives the damage value, and the ring of eight cells is
                        // also hit directly at steps 5 and 10.
                        spawnEffect(38, this.player.col, this.player.row, 0, 0, (byte) -1, computeDamage);
                        break;
                    } else if (this.player.tick == 5) {
                        setAction(this.player.direction % 2, 4);
                        triggerCell(this.player.col + 1, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + 1, this.player.row, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + 1, this.player.row + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col, this.player.row + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row + 1, computeDamage, (byte) -1, 0);
                        break;
                    } else if (this.player.tick == 10) {
                        this.game.sound.vibrate(500);
                        triggerCell(this.player.col + 1, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + 1, this.player.row, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col + 1, this.player.row + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col, this.player.row + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.col - 1, this.player.row + 1, computeDamage, (byte) -1, 0);
                        break;
                    } else if (this.player.tick == 11) {
                        this.game.sound.playEffect(2);
                        break;
                    }
                    break;
                case 6:
                    if (this.player.tick == 0) {
                        spawnEffect(39 + this.player.direction, this.player.col + offsetX, this.player.row + offsetY, 0, 0, (byte) -1, 0);
                        break;
                    } else if (this.player.tick == 3) {
                        this.game.sound.playEffect(3);
                        break;
                    } else if (this.player.tick == 8) {
                        // The facing cell is hit at steps 8, 13 and 17.
                        triggerCell(this.player.col + offsetX, this.player.row + offsetY, computeDamage, (byte) -1, 0);
                        this.game.sound.playEffect(13);
                        break;
                    } else if (this.player.tick == 13) {
                        triggerCell(this.player.col + offsetX, this.player.row + offsetY, computeDamage, (byte) -1, 0);
                        break;
                    } else if (this.player.tick == 17) {
                        setAction(this.player.direction % 2, 4);
                        triggerCell(this.player.col + offsetX, this.player.row + offsetY, computeDamage, (byte) -1, 0);
                        break;
                    }
                    break;
            }
        }
    }

    /**
     * At step 0, spawns event 104 plus the equipped item, so items 0 to 5 use ids 104 to 109. The
     * bonus ends only when stats[2] equals maxEnergy and hp equals maxHp exactly.
     */
    public void resetBonus() {
        if (this.player.tick == 0 && this.equipment[3] > -1) {
            spawnEffect(104 + this.equipment[3], this.player.col, this.player.row, 0, 0, (byte) -1, 0);
        }
        if (this.stats[2] == this.maxEnergy && this.player.hp == this.player.maxHp) {
            this.toggleSkillActive = false;
        }
    }


    public void updateMonsters() {
        // Monster directions update only on every fourth tick of GameCanvas.stateTimer; on the
        // other ticks each unit keeps its current moveDir.
        if (GameCanvas.stateTimer % 4 != 0) return;
        int n4 = 0;
        while (n4 < unitCount) {
            byte b = this.tables.unitRows[this.npcs[n4].index][9];
            if (this.npcs[n4].passive) {
                this.npcs[n4].state = (byte)this.game.randomRange(1, 20);
                if (this.npcs[n4].state > 4) {
                    this.npcs[n4].state = 0;
                }
            } else if (this.npcs[n4].skipTurn) {
                // skipTurn consumes exactly one AI update.
                this.npcs[n4].skipTurn = false;
            } else if (this.npcs[n4].col >= this.viewLeft && this.npcs[n4].col <= this.viewRight && this.npcs[n4].row >= this.viewTop && this.npcs[n4].row <= this.viewBottom && this.npcs[n4].active && this.npcs[n4].mode == 0 && this.npcs[n4].cooldown >= this.npcs[n4].delay) {
                TimedNode target;
                if (this.npcs[n4].target == null) {
                    target = this.player;
                    this.npcs[n4].target = target;
                } else {
                    // A dead target is dropped, which leaves target null, so this tick sets no
                    // direction.
                    if (!this.npcs[n4].target.active) {
                        this.npcs[n4].target = null;
                    }
                    target = this.npcs[n4].target;
                }
                if (target != null) {
                    // horizontal direction towards the target: 4 = left, 2 = right, 0 = none
                    int n7 = target.col - this.npcs[n4].col;
                    int n6;
                    if (n7 < 0) {
                        n6 = 4;
                        n7 *= -1;
                    } else if (n7 == 0) {
                        n6 = 0;
                    } else {
                        n6 = 2;
                    }
                    // vertical direction towards the target: 1 = up, 3 = down, 0 = none
                    int n3 = target.row - this.npcs[n4].row;
                    int n8;
                    if (n3 < 0) {
                        n8 = 1;
                        n3 *= -1;
                    } else if (n3 == 0) {
                        n8 = 0;
                    } else {
                        n8 = 3;
                    }
                    int n5 = 0;
                    int n9 = this.npcs[n4].homeCol - this.npcs[n4].col;
                    if (n9 < 0) {
                        n9 *= -1;
                    }
                    int n10 = this.npcs[n4].homeRow - this.npcs[n4].row;
                    if (n10 < 0) {
                        n10 *= -1;
                    }
                    if (n9 < 7 && n10 < 7) {
                        n5 = 1;
                    } else if (n7 < 3 && n3 < 3) {
                        n5 = 1;
                    }
                    // A unit chases only when it is near the point (homeCol, homeRow) or within 3
                    // of the target on both axes, and its Manhattan distance is below
                    // attackCooldown.
                    if (n5 != 0 && n7 + n3 < this.attackCooldown) {
                        // A coin flip chooses whether the horizontal or the vertical step comes
                        // first. The other axis is used when the unit is already aligned on the
                        // first.
                        if (this.game.randomRange(0, 100) < 50) {
                            if (n6 != 0) {
                                this.npcs[n4].state = (byte)n6;
                            } else if (n8 != 0) {
                                this.npcs[n4].state = (byte)n8;
                            }
                        } else if (n8 != 0) {
                            this.npcs[n4].state = (byte)n8;
                        } else if (n6 != 0) {
                            this.npcs[n4].state = (byte)n6;
                        }
                    } else {
                        // Otherwise the unit wanders, and any roll above 4 means no move.
                        this.npcs[n4].state = (byte)this.game.randomRange(1, 10);
                        if (this.npcs[n4].state > 4) {
                            this.npcs[n4].state = 0;
                        }
                    }
                }
            }
            ++n4;
        }
        return;
    }

    // Applies damage to an NPC and handles its defeat and rewards
    private void damageUnit(int n, int n2) {
        this.increaseCounters();
        // Mode-4 units take no damage unless bonusActive is set, and nothing is damaged while
        // charging.
        if (this.npcs[n].mode == 4 && !this.bonusActive) return;
        if (this.charging) return;
        if (this.debugOn) {
            n2 += 1000;
        }
        if (this.statusTimers[0] > 0) {
            // Integer scaling by 1.5, so 7 damage becomes 10. The event on the next lines shows
            // the scaled amount.
            n2 = n2 * 3 / 2;
        }
        
        this.npcs[n].hp -= n2;
        this.addEvent(this.npcs[n].col, this.npcs[n].row, 0, n2);
        // Under bonusActive, hp still drops but the defeat and reward path is skipped, except for
        // mode-4 units, which are hit only then.
        if (this.npcs[n].hp <= 0 && (!this.bonusActive || this.npcs[n].mode == 4)) {
            byte b3 = this.tables.unitRows[this.npcs[n].index][0];
            byte b2 = this.tables.unitRows[this.npcs[n].index][5];
            byte b4 = this.tables.unitRows[this.npcs[n].index][9];
            this.spawnEffect(47, this.npcs[n].col, this.npcs[n].row, 0, 0, (byte)-1, 0);
            if (b4 >= 14 && b4 <= 17) {
                this.lastPieceType = b4;
                this.alertActive = true;
                this.game.setMessage(67, 0);
            }
            if (this.summonCooldown > 0) {
                --this.summonCooldown;
                if (this.summonCooldown < 0) {
                    this.summonCooldown = 0;
                }
            }
            // Drops depend on newGamePlus, charIndex and mapId. Each selectItem call fires only when
            // the defeated kind equals its second argument.
            if (this.game.newGamePlus == 0) {
                if (this.game.charIndex == 0) {
                    if (this.game.mapId == 107) {
                        this.selectItem(b3, 5, 5);
                    }
                    else if (this.game.mapId == 111) {

                        this.selectItem(b3, 5, 7);
                    }
                    else if (this.game.mapId == 112) {
                        this.selectItem(b3, 32, 8);
                    } 
                    else if (this.game.mapId == 117) {
                        this.selectItem(b3, 5, 16);
                    } 
                    else if (b3 == 31) {
                        this.selectItem(b3, 31, 24);
                    }
                } else if (b3 == 26) {
                    this.selectItem(b3, 26, 32);
                } else if (this.game.mapId == 137) {
                    this.selectItem(b3, 5, 35);
                } else if (this.game.mapId == 111) {
                    this.selectItem(b3, 5, 36);
                } else if (this.game.mapId == 138) {
                    this.selectItem(b3, 30, 37);
                } else if (this.game.mapId == 141) {
                    this.selectItem(b3, 5, 42);
                } else if (this.game.mapId == 143 && b3 == 5) {
                    this.selectItem(b3, 5, 46);
                } else if (this.game.mapId == 148 && b3 == 5) {
                    this.selectItem(b3, 5, 50);
                }
            }
            if (this.game.mapId == 63 && this.flags[16] > 0) {
                this.selectItem(b3, 21, 59);
            } else if (this.game.mapId == 67 && this.flags[18] > 0) {
                if (!this.bonusActive) {
                    this.selectItem(b3, 22, 61);
                }
            } else if (this.game.mapId == 71 && this.flags[19] > 0) {
                this.selectItem(b3, 24, 63);
            } else if (this.game.mapId == 75 && this.flags[17] > 0) {
                this.selectItem(b3, 23, 65);
            }
            if (b3 == 25) {
                this.queueAttack(159, 1);
            }
            this.advanceQuestCounters(b3, b2, b4, this.tables.unitRows[this.npcs[n].index][4]);
            // Kinds whose column 9 is 5 to 9 switch to mode 4 on their first defeat and return
            // here, so they are neither released nor rewarded yet.
            if (this.npcs[n].mode != 4 && b4 >= 5 && b4 < 10) {
                this.npcs[n].subState = 0;
                this.npcs[n].mode = 4;
                return;
            }
            this.removeActor(this.npcs[n], true);
            this.npcs[n].reset();
            this.actionTimer = 0;
            this.npcs[n].target = null;
            this.npcs[n].respawnDelay = 300;
            this.dropLoot(this.npcs[n]);
            // The main quest's hunt count is capped at 10 here, and comboCount restarts at 10 on
            // every matching kill.
            if (this.comboState == 2 && b4 < 10 && b3 == this.comboKind) {
                if (this.mainQuestProgress < 10) {
                    ++this.mainQuestProgress;
                }
                ++this.current;
                this.comboCount = 10;
            }
            int n7;
            if (b4 >= 10 && b4 < 50) {
                // For column 9 values 10 to 49 the reward is (9p + 5(p-1)) * 10. With power 3 that
                // is (27 + 10) * 10 = 370.
                n7 = (9 * this.npcs[n].level + (this.npcs[n].level - 1) * 5) * 10;
            } else {
                // The base reward is 11p + (p-1) when column 5 is 0, else 11p + 3(p-1). With power
                // 3 that gives 35 or 39. A column 9 value of 1 doubles it, 2 multiplies it by 1.5,
                // and a positive column 6 multiplies the result by 1.5 again.
                int n6 = this.tables.unitRows[this.npcs[n].index][5] == 0 ? 11 * this.npcs[n].level + (this.npcs[n].level - 1) : 11 * this.npcs[n].level + (this.npcs[n].level - 1) * 3;
                if (b4 == 1) {
                    n6 *= 2;
                } else if (b4 == 2) {
                    n6 = n6 * 3 / 2;
                }
                n7 = n6;
                if (this.tables.unitRows[this.npcs[n].index][6] > 0) {
                    n7 = n6 * 3 / 2;
                }
            }
            // The reward depends on the gap between the unit's power and player.level. A gap
            // below -11 pays the base amount, -11 to -6 three fifths of the double, otherwise the
            // double. For example, power 2 against level 10 gives -8, so 1.2 times the base.
            int n14 = this.npcs[n].level - this.player.level;
            if (n14 < -11) {
                this.adjustHealth(n7, true);
            } else if (n14 < -5) {
                this.adjustHealth(n7 * 2 - n7 * 2 * 8 / 20, true);
            } else {
                this.adjustHealth(n7 * 2, true);
            }
            if (b4 >= 10 && b4 < 50) {
                if (this.comboState == 2 && this.comboKind == b4) {
                    ++this.mainQuestProgress;
                    ++this.current;
                }
                this.triggerAction(b4, false);
            }
        }
    }

    public void selectItem(int n, int n2, int n3) {
        // The call does nothing unless the two kinds match. Otherwise it stores n3 and loads data
        // set 19 for it before prepare() reads it, then enters state 3.
        if (n != n2) return;
        this.player.phase = 0;
        this.player.tick = 0;
        this.script.scriptId = n3;
        this.game.loadData(19, n3, 0, 0);
        this.script.prepare();
        this.setState((byte)3);
    }

    int frameTimer;
    int attackMode;
    int chargeCounter;

    /**
     * One pass over npcs[0..unitCount). Dead units are counted down or respawned and then skipped.
     * A living unit decides when its moveTick reaches moveLimit and it has no heading: with tier
     * 10 or more it either picks an attack or plays the hit frames of the running one, otherwise
     * it only moves. Every unit that gets this far is then animated.
     */
    public void maybeApply() {
        for (int index = 0; index < unitCount; index++) {
            Config unit = npcs[index];
            // At game step 145 a dead unit is skipped only while summonCooldown exceeds 2.
            // Otherwise it falls through and is processed like a living unit. npcs must hold at
            // least three entries for the calls below.
            if (game.step == 145) {
                if (summonCooldown > 2 && !unit.active) {
                    wanderNpc(npcs[1]);
                    wanderNpc(npcs[2]);
                    // Setting summonCooldown to 2 stops the test above from passing again for the
                    // other dead units in this pass. It passes again only after summonCooldown is
                    // raised above 2, as kind 28's action 2 does at tick 10.
                    summonCooldown = 2;
                    continue;
                }
            } else if (!unit.active) {
                // Dead units with respawns count respawnDelay down once per pass and call wanderNpc
                // once it reaches 0 or less; a delay of 3 does this on the third pass. Dead units
                // never reach the animation step below.
                if (unit.respawns) {
                    unit.respawnDelay -= 1;
                    if (unit.respawnDelay <= 0) {
                        wanderNpc(unit);
                    }
                }
                continue;
            }

            // Per-type row of tables: column 0 holds the kind and column 9 the tier (25 splits
            // into tiers 14..17).
            byte tier = tables.unitRows[unit.index][9];

            // A unit decides only when moveTick equals moveLimit. skipNext uses up one such turn
            // and clears itself, so exactly one turn is skipped.
            if (unit.cooldown == unit.delay) {
                if (unit.skipTurn) {
                    unit.skipTurn = false;
                } else if (unit.facing < 0) {
                    // Units whose tier is below 10 get no scripted attacks and only call
                    // updateActor.
                    if (tier >= 10) {
                        // forward (dRow/dCol) and sideways (sideRow/sideCol) step for the unit's facing
                        int dRow = 0;
                        int dCol = 0;
                        int sideRow = 0;
                        int sideCol = 0;
                        switch (unit.direction) {
                            case 0:
                                dRow = -1;
                                sideCol = 1;
                                break;
                            case 1:
                                dCol = 1;
                                sideRow = 1;
                                break;
                            case 2:
                                dRow = 1;
                                sideCol = 1;
                                break;
                            case 3:
                                dCol = -1;
                                sideRow = 1;
                                break;
                            default:
                                break;
                        }
                        byte kind = tables.unitRows[unit.index][0];

                        // Stage 2 means an attack is playing; its hit frames are keyed to
                        // unit.tick below. Any other stage picks a new attack, and every stage-2
                        // start also sets tick to 0 so the frame numbers line up.
                        if (unit.phase != 2) {
                            // choose the next attack for this kind of unit
                            int roll = game.randomRange(0, 50);
                            switch (kind) {
                                case 21: {
                                    if (roll < 10) {
                                        unit.phase = 2;
                                        unit.tick = 0;
                                        boolean near = false;
                                        // near means the unit's row is within one of the player's
                                        // row (difference -1, 0 or 1).
                                        if ((unit.row - this.player.row) < 2) {
                                            if ((unit.row - this.player.row) > -2) {
                                                near = true;
                                            }
                                        }
                                        if (near) {
                                            if (roll < 8) {
                                                // d = player.col - unit.col picks the melee strip
                                                // played at tick 4/5. d of 2 or 3 gives mode 0 (cols
                                                // +2..+3). d of -1..1 gives mode 1 (cols -1..+1). d
                                                // of -3 or -2 gives mode 2 (cols -3..-2). With d of
                                                // 4 or more, or -4 or less, attackMode keeps its
                                                // previous value.
                                                if ((this.player.col - unit.col) >= 2 || (this.player.col - unit.col) <= -2) {
                                                    if ((this.player.col - unit.col) <= 1 || (this.player.col - unit.col) >= 4) {
                                                        if ((this.player.col - unit.col) < -1 && (this.player.col - unit.col) > -4) {
                                                            attackMode = 2;
                                                        }
                                                    } else {
                                                        attackMode = 0;
                                                    }
                                                } else {
                                                    attackMode = 1;
                                                }
                                            } else {
                                                // The target cell is taken now, so the hit at tick 7
                                                // lands where the player stood when the attack was
                                                // chosen, not where they are at impact.
                                                this.frameTimer = this.player.col;
                                                this.frameTicks = this.player.row;
                                                unit.action = 1;
                                            }
                                        } else if (isNearPlayer(unit.col, unit.row, 1, 15)) {
                                            if (roll < 8) {
                                                this.frameTimer = this.player.col;
                                                this.frameTicks = this.player.row;
                                                unit.action = 1;
                                            } else {
                                                unit.action = 2;
                                                this.frameTimer = this.player.col;
                                                this.frameTicks = this.player.row;
                                                // score and lastTrigger hold the unit's own cell at
                                                // the moment action 2 is chosen.
                                                this.score = unit.col;
                                                this.lastTrigger = unit.row;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 22: {
                                    // busy2 is shared: kind 21 clears it at tick 13 of its action
                                    // 2. While it is set, kind 22 turns to facing timer - 1 (timer
                                    // 3 gives facing 2), or to facing 2 when timer is 0 or less,
                                    // instead of choosing an attack.
                                    if (busy2) {
                                        if (roll < 10) {
                                            unit.phase = 2;
                                            unit.tick = 0;
                                            if (unit.timer > 0) {
                                                unit.direction = (byte) (unit.timer - 1);
                                            } else {
                                                unit.direction = 2;
                                            }
                                        }
                                        // End of the phase: hp returns to savedHealth and maxHp is
                                        // multiplied back (50 becomes 500). The unit is then moved
                                        // to col 12, row 3, so the map must be at least 13 columns
                                        // wide and 4 rows high.
                                        if (unit.hp <= 0) {
                                            bonusActive = false;
                                            busy2 = false;
                                            unit.hp = savedHealth;
                                            unit.maxHp *= 10;
                                            // The cell the unit leaves is written before col and
                                            // row change. Swapping these steps would overwrite the
                                            // new cell and leave the old one untouched. tiles is
                                            // row-major: index = row * mapWidth + col.
                                            tiles[(unit.row * mapWidth) + unit.col] = 250;
                                            unit.col = 12;
                                            unit.row = 3;
                                            tiles[(unit.row * mapWidth) + unit.col] = unit.coveredTile;
                                            // Called after col and row have their new values.
                                            setPixelPosition(unit);
                                        }
                                        break;
                                    }
                                    if (roll < 10) {
                                        unit.phase = 2;
                                        unit.tick = 0;
                                        // Near this unit, only roll 8 can start the low-health
                                        // phase; away from it, rolls 5 and 6 do, and fall back to
                                        // action 1 when health is above a fifth.
                                        if (isNearPlayer(unit.col, unit.row, 2, 1)) {
                                            if (roll < 5) {
                                                if ((unit.col - this.player.col) >= -2) {
                                                    if ((unit.col - this.player.col) <= 2) {
                                                        unit.action = 1;
                                                    }
                                                }
                                            } else if (roll == 8) {
                                                // Low-health phase: when hp is at most a fifth of
                                                // maxHp, the real hp is kept in savedHealth and the
                                                // unit fights on with a tenth of its maxHp at full
                                                // health. Example: maxHp 500, hp 90 gives
                                                // savedHealth 90, maxHp 50, hp 50.
                                                if (unit.hp <= unit.maxHp / 5) {
                                                    busy2 = true;
                                                    bonusActive = true;
                                                    savedHealth = unit.hp;
                                                    unit.maxHp = unit.maxHp / 10;
                                                    unit.hp = unit.maxHp;
                                                }
                                            }
                                        } else if (roll < 5) {
                                            if ((unit.col - this.player.col) >= -2) {
                                                if ((unit.col - this.player.col) <= 2) {
                                                    unit.action = 1;
                                                }
                                            }
                                        } else if (roll <= 6) {
                                            if (unit.hp <= unit.maxHp / 5) {
                                                busy2 = true;
                                                bonusActive = true;
                                                savedHealth = unit.hp;
                                                unit.maxHp = unit.maxHp / 10;
                                                unit.hp = unit.maxHp;
                                            } else {
                                                unit.action = 1;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 23: {
                                    // Stages 7 and 8 are not 2, so this chooser runs on every
                                    // decision turn and polls the charge. The unit stays in stage
                                    // 7 until chargeCounter exceeds 5.
                                    if (unit.phase == 7) {
                                        charging = true;
                                        if (chargeCounter > 5) {
                                            unit.tick = 0;
                                            unit.phase = 8;
                                        }
                                        break;
                                    }
                                    if (unit.phase == 8) {
                                        charging = false;
                                        chargeCounter = 0;
                                        unit.phase = 2;
                                        unit.tick = 0;
                                        // One charge heals a tenth of maxHp, e.g. +30 for maxHp
                                        // 300, and then returns the unit to stage 2.
                                        unit.hp += unit.maxHp / 10;
                                        break;
                                    }
                                    if (roll < 10) {
                                        unit.phase = 2;
                                        unit.tick = 0;
                                        if (isNearPlayer(unit.col, unit.row, 1, 1)) {
                                            // Near: rolls 0..1 start action 1 with attackMode
                                            // equal to the roll, and rolls 2..3 start action 2.
                                            // Away: rolls 0..2 start action 1 and rolls 3..5 start
                                            // action 2.
                                            if (roll < 2) {
                                                unit.action = 1;
                                                this.frameTimer = this.player.col;
                                                this.frameTicks = this.player.row;
                                                attackMode = roll;
                                            } else if (roll < 4) {
                                                unit.action = 2;
                                                this.frameTimer = this.player.col;
                                                this.frameTicks = this.player.row;
                                            }
                                        } else if (roll < 3) {
                                            unit.action = 1;
                                            this.frameTimer = this.player.col;
                                            this.frameTicks = this.player.row;
                                            attackMode = roll;
                                        } else if (roll < 6) {
                                            unit.action = 2;
                                            this.frameTimer = this.player.col;
                                            this.frameTicks = this.player.row;
                                        } else if (unit.hp < unit.maxHp / 10) {
                                            // This replaces the stage 2 set above. A charge starts
                                            // only away from the player, on rolls 6..9, with hp
                                            // below a tenth of maxHp.
                                            unit.phase = 7;
                                            unit.tick = 0;
                                        }
                                    }
                                    break;
                                }
                                case 24: {
                                    if (roll < 10) {
                                        // Near: stage 2 with action 1 (rolls 0..1), action 3
                                        // (rolls 2..3) or action 2 (rolls 4..5). Away: rolls 0..1
                                        // start action 3; the rest put the unit back to stage 0.
                                        if (isNearPlayer(unit.col, unit.row, 2, 2)) {
                                            unit.phase = 2;
                                            unit.tick = 0;
                                            if (roll < 2) {
                                                unit.action = 1;
                                            } else if (roll < 4) {
                                                unit.action = 3;
                                            } else if (roll < 6) {
                                                unit.action = 2;
                                            }
                                        } else {
                                            unit.tick = 0;
                                            if (roll < 2) {
                                                unit.phase = 2;
                                                unit.tick = 0;
                                                unit.action = 3;
                                            } else {
                                                unit.phase = 0;
                                                unit.tick = 0;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 25: {
                                    if (roll < 10) {
                                        unit.phase = 2;
                                        unit.tick = 0;
                                        if (isNearPlayer(unit.col, unit.row, 2, 2)) {
                                            if (roll < 4) {
                                                unit.action = 1;
                                                this.frameTimer = this.player.col;
                                                this.frameTicks = this.player.row;
                                            } else if (roll < 6) {
                                                unit.action = 2;
                                                this.frameTimer = this.player.col;
                                                this.frameTicks = this.player.row;
                                            }
                                        } else if (roll < 6) {
                                            unit.action = 2;
                                            this.frameTimer = this.player.col;
                                            this.frameTicks = this.player.row;
                                        }
                                    }
                                    break;
                                }
                                case 26: {
                                    if (roll < 10) {
                                        unit.phase = 2;
                                        unit.tick = 0;
                                        if (isNearPlayer(unit.col, unit.row, 2, 2)) {
                                            if (roll < 4) {
                                            } else if (roll < 8) {
                                                unit.action = 1;
                                            } else {
                                                // Near, rolls 8 and 9 give attackMode 5 or 6. Away,
                                                // rolls 0..5 give -3..2. Only away roll 5 reaches
                                                // attackMode 2, which the tick-4 forward hit of
                                                // action 2 needs.
                                                attackMode = roll - 3;
                                                unit.action = 2;
                                            }
                                        } else if (roll < 6) {
                                            attackMode = roll - 3;
                                            unit.action = 2;
                                        }
                                    }
                                    break;
                                }
                                case 27: {
                                    if (roll < 10) {
                                        unit.phase = 2;
                                        unit.tick = 0;
                                        if (isNearPlayer(unit.col, unit.row, 2, 2)) {
                                            if (roll < 4) {
                                            } else if (roll < 8) {
                                                unit.action = 1;
                                            } else {
                                                this.frameTimer = this.player.col;
                                                this.frameTicks = this.player.row;
                                                unit.action = 2;
                                                attackMode = roll;
                                            }
                                        } else if (roll < 6) {
                                            this.frameTimer = this.player.col;
                                            this.frameTicks = this.player.row;
                                            unit.action = 2;
                                        }
                                    }
                                    break;
                                }
                                case 28: {
                                    if (roll < 10) {
                                        unit.phase = 2;
                                        unit.tick = 0;
                                        if (roll < 1) {
                                            // Roll 0 starts action 2 only when summonCooldown is 0.
                                            // Rolls 1..4 start action 1 with attackMode 1..4,
                                            // which sets the heal divisor below.
                                            if (summonCooldown == 0) {
                                                unit.action = 2;
                                            }
                                        } else if (roll < 5) {
                                            unit.action = 1;
                                            attackMode = roll;
                                        }
                                    }
                                    break;
                                }
                                case 29: {
                                    if (roll < 10) {
                                        unit.phase = 2;
                                        unit.tick = 0;
                                        if (isNearPlayer(unit.col, unit.row, 2, 2)) {
                                            if (roll < 4) {
                                                unit.action = 1;
                                                // Event 76 is spawned at tick 1 of this action, so
                                                // it is loaded here when blockedFlags[76] is not
                                                // set.
                                                if (!blockedFlags[76]) {
                                                    ensureTileLoaded(76);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 30:
                                case 31:
                                case 32:
                                    if (roll < 10) {
                                        unit.phase = 2;
                                        unit.tick = 0;
                                        if (isNearPlayer(unit.col, unit.row, 2, 2)) {
                                            if (roll < 4) {
                                                // Rolls 0..3 give attackMode 0, 1, 0, 1, which
                                                // chooses the melee shape played at tick 1.
                                                attackMode = roll % 2;
                                            } else if (roll < 6) {
                                                this.frameTimer = this.player.col;
                                                this.frameTicks = this.player.row;
                                                unit.action = 2;
                                                // Every event id this unit can spawn during playback
                                                // is loaded here first, for all four facings. Kind
                                                // 30 action 2 spawns 84+facing (84..87), kind 31
                                                // spawns 88+facing and 110+facing, and kind 32
                                                // spawns 100+facing. A new id added to playback
                                                // needs a matching ensureTileLoaded call here.
                                                if (kind == 30) {
                                                    if (!blockedFlags[84]) {
                                                        ensureTileLoaded(84);
                                                    }
                                                    if (!blockedFlags[85]) {
                                                        ensureTileLoaded(85);
                                                    }
                                                    if (!blockedFlags[86]) {
                                                        ensureTileLoaded(86);
                                                    }
                                                    if (!blockedFlags[87]) {
                                                        ensureTileLoaded(87);
                                                    }
                                                } else if (kind == 31) {
                                                    if (!blockedFlags[88]) {
                                                        ensureTileLoaded(88);
                                                    }
                                                    if (!blockedFlags[89]) {
                                                        ensureTileLoaded(89);
                                                    }
                                                    if (!blockedFlags[90]) {
                                                        ensureTileLoaded(90);
                                                    }
                                                    if (!blockedFlags[91]) {
                                                        ensureTileLoaded(91);
                                                    }
                                                    if (!blockedFlags[110]) {
                                                        ensureTileLoaded(110);
                                                    }
                                                    if (!blockedFlags[111]) {
                                                        ensureTileLoaded(111);
                                                    }
                                                    if (!blockedFlags[112]) {
                                                        ensureTileLoaded(112);
                                                    }
                                                    if (!blockedFlags[113]) {
                                                        ensureTileLoaded(113);
                                                    }
                                                } else if (kind == 32) {
                                                    if (!blockedFlags[100]) {
                                                        ensureTileLoaded(100);
                                                    }
                                                    if (!blockedFlags[101]) {
                                                        ensureTileLoaded(101);
                                                    }
                                                    if (!blockedFlags[102]) {
                                                        ensureTileLoaded(102);
                                                    }
                                                    if (!blockedFlags[103]) {
                                                        ensureTileLoaded(103);
                                                    }
                                                }
                                            } else {
                                                unit.action = 1;
                                                // Same rule for action 1: kind 30 spawns 83, kind 31
                                                // spawns 92+facing (92..95) and kind 32 spawns
                                                // 96+facing (96..99) at tick 1.
                                                if (kind == 30) {
                                                    if (!blockedFlags[83]) {
                                                        ensureTileLoaded(83);
                                                    }
                                                } else if (kind == 31) {
                                                    if (!blockedFlags[92]) {
                                                        ensureTileLoaded(92);
                                                    }
                                                    if (!blockedFlags[93]) {
                                                        ensureTileLoaded(93);
                                                    }
                                                    if (!blockedFlags[94]) {
                                                        ensureTileLoaded(94);
                                                    }
                                                    if (!blockedFlags[95]) {
                                                        ensureTileLoaded(95);
                                                    }
                                                } else if (kind == 32) {
                                                    if (!blockedFlags[96]) {
                                                        ensureTileLoaded(96);
                                                    }
                                                    if (!blockedFlags[97]) {
                                                        ensureTileLoaded(97);
                                                    }
                                                    if (!blockedFlags[98]) {
                                                        ensureTileLoaded(98);
                                                    }
                                                    if (!blockedFlags[99]) {
                                                        ensureTileLoaded(99);
                                                    }
                                                }
                                            }
                                        } else if (kind == 31) {
                                            if (roll < 6) {
                                                this.frameTimer = this.player.col;
                                                this.frameTicks = this.player.row;
                                                unit.action = 2;
                                                if (!blockedFlags[88]) {
                                                    ensureTileLoaded(88);
                                                }
                                                if (!blockedFlags[89]) {
                                                    ensureTileLoaded(89);
                                                }
                                                if (!blockedFlags[90]) {
                                                    ensureTileLoaded(90);
                                                }
                                                if (!blockedFlags[91]) {
                                                    ensureTileLoaded(91);
                                                }
                                                if (!blockedFlags[110]) {
                                                    ensureTileLoaded(110);
                                                }
                                                if (!blockedFlags[111]) {
                                                    ensureTileLoaded(111);
                                                }
                                                if (!blockedFlags[112]) {
                                                    ensureTileLoaded(112);
                                                }
                                                if (!blockedFlags[113]) {
                                                    ensureTileLoaded(113);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // bonusActive is global, so while a kind 22 unit is in its low-health
                            // phase no other kind gets its idle updateActor call here. Outside the
                            // phase, kinds 22 and 23 never reach updateActor here, and kind 21
                            // uses updateIdleActor. All of this runs only when no hit frames are
                            // playing (stage not 2).
                            if (bonusActive) {
                                if (unit.action == 0) {
                                    if (kind == 22) {
                                        updateActor(unit);
                                    }
                                }
                            } else {
                                if (unit.action == 0) {
                                    if (kind == 21) {
                                        updateIdleActor(unit);
                                    } else if (kind != 22 && kind != 23) {
                                        updateActor(unit);
                                    }
                                }
                            }
                        } else {
                            // play the hit frames of the running attack
                            switch (tables.unitRows[unit.index][0]) {
                                case 21: {
                                    if (unit.action == 0) {
                                        if (unit.phase == 2) {
                                            if (attackMode == 0) {
                                                if (unit.tick == 4) {
                                                    triggerIfInside(unit.col + 2, unit.row + 1, unit.col + 3, unit.row + 1, -unit.power);
                                                }
                                            } else if (attackMode == 1) {
                                                if (unit.tick == 5) {
                                                    triggerIfInside(unit.col - 1, unit.row + 1, unit.col + 1, unit.row + 1, -unit.power);
                                                }
                                            } else if (attackMode == 2) {
                                                if (unit.tick == 4) {
                                                    triggerIfInside(unit.col - 3, unit.row + 1, unit.col - 2, unit.row + 1, -unit.power);
                                                }
                                            }
                                        }
                                    } else if (unit.action == 1) {
                                        if (unit.tick == 7) {
                                            // Ranged hit on the target cell stored at choice time,
                                            // for three times power.
                                            spawnEffect(78, this.frameTimer, this.frameTicks, 0, 0, (byte) -1, -unit.power * 3);
                                        }
                                    } else if (unit.action == 2) {
                                        if (unit.tick == 4) {
                                            // fastMode is held from tick 4 to tick 13 of this
                                            // action. busy2 is cleared at tick 13 whichever unit
                                            // set it.
                                            fastMode = true;
                                            triggerIfInside(unit.col, unit.row, unit.col, mapHeight - unit.row, -unit.power);
                                        } else if (unit.tick == 11) {
                                            if (busy2) {
                                                applyTurnDamage(-unit.power, false);
                                            }
                                        } else if (unit.tick == 13) {
                                            fastMode = false;
                                            busy2 = false;
                                        }
                                    }
                                    break;
                                }

                                case 22: {
                                    if (unit.action == 0) {
                                        if (unit.phase == 2 && unit.tick == 4) {
                                            // Three columns wide (col-1..col+1) and two rows deep,
                                            // starting one row ahead.
                                            triggerIfInside(unit.col - 1, unit.row + dRow, unit.col + 1, unit.row + dRow + 1, -unit.power);
                                        }
                                    } else if (unit.action == 1) {
                                        if (unit.tick == 6) {
                                            spawnEffect(81, unit.col + dCol, unit.row + dRow, 0, 0, (byte) -1, -unit.power * 2);
                                        } else if (unit.tick == 7) {
                                            spawnEffect(82, unit.col + dCol, unit.row + dRow, 0, 0, (byte) 2, -unit.power * 2);
                                        }
                                    }
                                    break;
                                }
                                case 23: {
                                    if (unit.action == 0) {
                                        if (unit.phase == 2) {
                                            if (unit.tick == 4) {
                                                triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow + 1, -unit.power);
                                            }
                                        }
                                    } else if (unit.action == 1) {
                                        if (unit.tick == 5) {
                                            spawnEffect(80, this.frameTimer, this.frameTicks, 0, 0, (byte) -1, 0);
                                            // Three row strips around the stored target make a 3x3
                                            // block, each cell at three times power.
                                            triggerIfInside(this.frameTimer - 1, this.frameTicks - 1, this.frameTimer + 1, this.frameTicks - 1, -unit.power * 3);
                                            triggerIfInside(this.frameTimer - 1, this.frameTicks, this.frameTimer + 1, this.frameTicks, -unit.power * 3);
                                            triggerIfInside(this.frameTimer - 1, this.frameTicks + 1, this.frameTimer + 1, this.frameTicks + 1, -unit.power * 3);
                                        }
                                    } else if (unit.action == 2) {
                                        if (unit.tick >= 5) {
                                            // From tick 5 on, every odd tick (5, 7, 9, ...) drops
                                            // five events in an X. For target (10,10) they land at
                                            // (11,11), (9,9), (10,10), (11,9) and (9,11), each
                                            // carrying twice power.
                                            if (unit.tick % 2 == 1) {
                                                spawnEffect(79, this.frameTimer + 1, this.frameTicks + 1, 0, 0, (byte) -1, -unit.power * 2);
                                                spawnEffect(79, this.frameTimer - 1, this.frameTicks - 1, 0, 0, (byte) -1, -unit.power * 2);
                                                spawnEffect(79, this.frameTimer, this.frameTicks, 0, 0, (byte) -1, -unit.power * 2);
                                                spawnEffect(79, this.frameTimer + 1, this.frameTicks - 1, 0, 0, (byte) -1, -unit.power * 2);
                                                spawnEffect(79, this.frameTimer - 1, this.frameTicks + 1, 0, 0, (byte) -1, -unit.power * 2);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 24: {
                                    if (unit.action == 0) {
                                        if (unit.phase == 2) {
                                            if (unit.tick == 3) {
                                                triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power);
                                            }
                                        }
                                    } else if (unit.action == 1) {
                                        // Three pulses at ticks 6, 8 and 10 hit the 3x3 around the
                                        // unit at twice power. setAction runs only on the first
                                        // pulse, with facing % 2: 0 for facings 0 and 2, 1 for
                                        // facings 1 and 3.
                                        if (unit.tick == 6 || unit.tick == 8 || unit.tick == 10) {
                                            if (unit.tick == 6) {
                                                setAction(unit.direction % 2, 4);
                                            }
                                            triggerIfInside(unit.col - 1, unit.row - 1, unit.col + 1, unit.row - 1, -unit.power * 2);
                                            triggerIfInside(unit.col - 1, unit.row, unit.col + 1, unit.row, -unit.power * 2);
                                            triggerIfInside(unit.col - 1, unit.row + 1, unit.col + 1, unit.row + 1, -unit.power * 2);
                                        }
                                    } else if (unit.action == 2) {
                                        if (unit.tick == 8) {
                                            setAction(unit.direction % 2, 4);
                                            // Six-cell cone ahead of the unit, each cell hit by
                                            // one triggerIfInside call with equal corners. For
                                            // facing 1 at col 5, row 5 the cells are (6,5), (6,6),
                                            // (6,4), (7,5), (7,7) and (7,3): three at distance 1
                                            // and three at distance 2, spread to two cells on each
                                            // side.
                                            triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power * 3);
                                            triggerIfInside(unit.col + dCol + sideCol, unit.row + dRow + sideRow, unit.col + dCol + sideCol, unit.row + dRow + sideRow, -unit.power * 3);
                                            triggerIfInside(unit.col + dCol - sideCol, unit.row + dRow - sideRow, unit.col + dCol - sideCol, unit.row + dRow - sideRow, -unit.power * 3);
                                            triggerIfInside(unit.col + dCol * 2, unit.row + dRow * 2, unit.col + dCol * 2, unit.row + dRow * 2, -unit.power * 3);
                                            triggerIfInside(unit.col + (dCol + sideCol) * 2, unit.row + (dRow + sideRow) * 2, unit.col + (dCol + sideCol) * 2, unit.row + (dRow + sideRow) * 2, -unit.power * 3);
                                            triggerIfInside(unit.col + (dCol - sideCol) * 2, unit.row + (dRow - sideRow) * 2, unit.col + (dCol - sideCol) * 2, unit.row + (dRow - sideRow) * 2, -unit.power * 3);
                                        }
                                    } else if (unit.action == 3) {
                                    }
                                    break;
                                }
                                case 25: {
                                    if (unit.action == 0) {
                                        if (unit.phase == 2) {
                                            if (unit.tick == 3) {
                                                triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power);
                                            }
                                        }
                                    } else if (unit.action == 1) {
                                        // Tier picks the shape. Tiers 14 and 15 hit a plus around
                                        // the target: the target column from row -1 to +1 and the
                                        // target row from col -1 to +1. Tiers 16 and 17 hit a 3x2
                                        // block: the target row and the row below.
                                        if (tier == 14) {
                                            if (unit.tick == 12) {
                                                spawnEffect(72, this.frameTimer, this.frameTicks, 0, 0, (byte) -1, 0);
                                                triggerIfInside(this.frameTimer, this.frameTicks - 1, this.frameTimer, this.frameTicks + 1, -unit.power * 2);
                                                triggerIfInside(this.frameTimer - 1, this.frameTicks, this.frameTimer + 1, this.frameTicks, -unit.power * 2);
                                            }
                                        } else if (tier == 15) {
                                            if (unit.tick == 12) {
                                                spawnEffect(65, this.frameTimer, this.frameTicks, 0, 0, (byte) -1, 0);
                                                triggerIfInside(this.frameTimer, this.frameTicks - 1, this.frameTimer, this.frameTicks + 1, -unit.power * 2);
                                                triggerIfInside(this.frameTimer - 1, this.frameTicks, this.frameTimer + 1, this.frameTicks, -unit.power * 2);
                                            }
                                        } else if (tier == 16) {
                                            if (unit.tick == 12) {
                                                spawnEffect(74, this.frameTimer, this.frameTicks, 0, 0, (byte) -1, 0);
                                                triggerIfInside(this.frameTimer - 1, this.frameTicks + 1, this.frameTimer + 1, this.frameTicks + 1, -unit.power * 2);
                                                triggerIfInside(this.frameTimer - 1, this.frameTicks, this.frameTimer + 1, this.frameTicks, -unit.power * 2);
                                            }
                                        } else if (tier == 17) {
                                            if (unit.tick == 12) {
                                                spawnEffect(71, this.frameTimer, this.frameTicks, 0, 0, (byte) -1, 0);
                                                triggerIfInside(this.frameTimer - 1, this.frameTicks + 1, this.frameTimer + 1, this.frameTicks + 1, -unit.power * 2);
                                                triggerIfInside(this.frameTimer - 1, this.frameTicks, this.frameTimer + 1, this.frameTicks, -unit.power * 2);
                                            }
                                        }
                                    } else if (unit.action == 2) {
                                        if (tier == 14) {
                                            if (unit.tick == 10) {
                                                spawnEffect(67 + unit.direction, unit.col, unit.row, 0, 0, (byte) -1, 0);
                                                triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power * 3);
                                                triggerIfInside(unit.col + dCol + sideCol, unit.row + dRow + sideRow, unit.col + dCol + sideCol, unit.row + dRow + sideRow, -unit.power * 3);
                                                triggerIfInside(unit.col + dCol - sideCol, unit.row + dRow - sideRow, unit.col + dCol - sideCol, unit.row + dRow - sideRow, -unit.power * 3);
                                                triggerIfInside(unit.col + dCol * 2, unit.row + dRow * 2, unit.col + dCol * 2, unit.row + dRow * 2, -unit.power * 3);
                                                triggerIfInside(unit.col + (dCol + sideCol) * 2, unit.row + (dRow + sideRow) * 2, unit.col + (dCol + sideCol) * 2, unit.row + (dRow + sideRow) * 2, -unit.power * 3);
                                                triggerIfInside(unit.col + (dCol - sideCol) * 2, unit.row + (dRow - sideRow) * 2, unit.col + (dCol - sideCol) * 2, unit.row + (dRow - sideRow) * 2, -unit.power * 3);
                                            }
                                        } else if (tier == 15) {
                                            // This event carries the damage itself (three times
                                            // power); no triggerIfInside call is made.
                                            if (unit.tick == 10) {
                                                spawnEffect(73, unit.col + dCol, unit.row + dRow, 0, 0, (byte) -1, -unit.power * 3);
                                            }
                                        } else if (tier == 16) {
                                            if (unit.tick == 10) {
                                                spawnEffect(114 + unit.direction, unit.col + dCol, unit.row + dRow, 0, 0, (byte) -1, 0);
                                                triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power * 4);
                                                triggerIfInside(unit.col + dCol + sideCol, unit.row + dRow + sideRow, unit.col + dCol + sideCol, unit.row + dRow + sideRow, -unit.power * 4);
                                                triggerIfInside(unit.col + dCol - sideCol, unit.row + dRow - sideRow, unit.col + dCol - sideCol, unit.row + dRow - sideRow, -unit.power * 4);
                                                triggerIfInside(unit.col + dCol * 2, unit.row + dRow * 2, unit.col + dCol * 2, unit.row + dRow * 2, -unit.power * 4);
                                                triggerIfInside(unit.col + (dCol + sideCol) * 2, unit.row + (dRow + sideRow) * 2, unit.col + (dCol + sideCol) * 2, unit.row + (dRow + sideRow) * 2, -unit.power * 4);
                                                triggerIfInside(unit.col + (dCol - sideCol) * 2, unit.row + (dRow - sideRow) * 2, unit.col + (dCol - sideCol) * 2, unit.row + (dRow - sideRow) * 2, -unit.power * 4);
                                            }
                                        } else if (tier == 17) {
                                            if (unit.tick == 10) {
                                                spawnEffect(66, unit.col, unit.row, 0, 0, (byte) -1, 0);
                                                // One rectangle from (col-1,row-1) to (col+1,row+1)
                                                // covers the 3x3 around the unit in a single call,
                                                // at four times power.
                                                triggerIfInside(unit.col - 1, unit.row - 1, unit.col + 1, unit.row + 1, -unit.power * 4);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 26: {
                                    if (unit.action == 0) {
                                        if (unit.phase == 2) {
                                            if (unit.tick == 3) {
                                                triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power);
                                            }
                                        }
                                    } else if (unit.action == 1) {
                                        // Ticks 0 and 3 only spawn events, the second one per axis
                                        // via facing % 2; the damage comes at tick 11.
                                        if (unit.tick == 0) {
                                            spawnEffect(55, unit.col, unit.row, 0, 0, (byte) -1, 0);
                                        } else if (unit.tick == 3) {
                                            spawnEffect(56 + (unit.direction % 2), unit.col + dCol, unit.row + dRow, 0, 0, (byte) -1, 0);
                                        } else if (unit.tick == 11) {
                                            triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power * 3);
                                        }
                                    } else if (unit.action == 2) {
                                        if (unit.tick == 4) {
                                            spawnEffect(53, unit.col, unit.row, 0, 0, (byte) -1, 0);
                                            // The forward hit needs attackMode 2, and the
                                            // directional event at tick 6 needs attackMode below
                                            // 2, so the two never happen in the same attack.
                                            if (attackMode == 2) {
                                                triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power * 2);
                                            }
                                        } else if (unit.tick == 6) {
                                            if (attackMode < 2) {
                                                spawnEffect(54, unit.col, unit.row, 0, 0, unit.direction, -unit.power);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 27: {
                                    if (unit.action == 0) {
                                        if (unit.phase == 2) {
                                            if (unit.tick == 3) {
                                                triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power);
                                            }
                                        }
                                    } else if (unit.action == 1) {
                                        if (unit.tick == 2) {
                                            spawnEffect(58, unit.col, unit.row, 0, 0, (byte) -1, 0);
                                        } else if (unit.tick == 4) {
                                            triggerIfInside(unit.col - 1, unit.row - 1, unit.col + 1, unit.row - 1, -unit.power);
                                            triggerIfInside(unit.col - 1, unit.row, unit.col + 1, unit.row, -unit.power);
                                            triggerIfInside(unit.col - 1, unit.row + 1, unit.col + 1, unit.row + 1, -unit.power);
                                        }
                                    } else if (unit.action == 2) {
                                        if (unit.tick == 4) {
                                            if (attackMode < 2) {
                                                spawnEffect(59 + (unit.direction % 2), this.frameTimer, this.frameTicks, 0, 0, (byte) -1, 0);
                                                // The strip runs across the facing: facings 0 and 2
                                                // move along rows, so they hit the target row from
                                                // col -2 to +2; facings 1 and 3 hit the target
                                                // column from row -2 to +2.
                                                if ((unit.direction % 2) == 0) {
                                                    triggerIfInside(this.frameTimer - 2, this.frameTicks, this.frameTimer + 2, this.frameTicks, -unit.power * 3);
                                                } else {
                                                    triggerIfInside(this.frameTimer, this.frameTicks - 2, this.frameTimer, this.frameTicks + 2, -unit.power * 3);
                                                }
                                            } else {
                                                // With attackMode 2 or more both events are spawned
                                                // and both strips are hit, a cross five cells each
                                                // way, at twice power instead of three times.
                                                spawnEffect(59, this.frameTimer, this.frameTicks, 0, 0, (byte) -1, 0);
                                                spawnEffect(60, this.frameTimer, this.frameTicks, 0, 0, (byte) -1, 0);
                                                triggerIfInside(this.frameTimer - 2, this.frameTicks, this.frameTimer + 2, this.frameTicks, -unit.power * 2);
                                                triggerIfInside(this.frameTimer, this.frameTicks - 2, this.frameTimer, this.frameTicks + 2, -unit.power * 2);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 28: {
                                    if (unit.action == 0) {
                                        if (unit.phase == 2) {
                                            if (unit.tick == 3) {
                                                triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power * 2);
                                            }
                                        }
                                    } else if (unit.action == 1) {
                                        if (unit.tick == 7) {
                                            spawnEffect(61 + unit.direction, unit.col + dCol, unit.row + dRow, 0, 0, (byte) -1, 0);
                                            // effectActive is true only while the six hits of this
                                            // strike run and is cleared right after them.
                                            effectActive = true;
                                            triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power);
                                            triggerIfInside(unit.col + dCol + sideCol, unit.row + dRow + sideRow, unit.col + dCol + sideCol, unit.row + dRow + sideRow, -unit.power);
                                            triggerIfInside(unit.col + dCol - sideCol, unit.row + dRow - sideRow, unit.col + dCol - sideCol, unit.row + dRow - sideRow, -unit.power);
                                            triggerIfInside(unit.col + dCol * 2, unit.row + dRow * 2, unit.col + dCol * 2, unit.row + dRow * 2, -unit.power);
                                            triggerIfInside(unit.col + (dCol + sideCol) * 2, unit.row + (dRow + sideRow) * 2, unit.col + (dCol + sideCol) * 2, unit.row + (dRow + sideRow) * 2, -unit.power);
                                            triggerIfInside(unit.col + (dCol - sideCol) * 2, unit.row + (dRow - sideRow) * 2, unit.col + (dCol - sideCol) * 2, unit.row + (dRow - sideRow) * 2, -unit.power);
                                            // Heal after the strike: energyGain / (attackMode % 2
                                            // + 3) * 2, with the division done first. With
                                            // energyGain 30: odd attackMode gives 30/4 = 7, times
                                            // 2 is 14; even gives 30/3 = 10, times 2 is 20. The
                                            // result is then capped at maxHp.
                                            unit.hp += this.energyGain / ((attackMode % 2) + 3) * 2;
                                            if (unit.hp >= unit.maxHp) {
                                                unit.hp = unit.maxHp;
                                            }
                                            effectActive = false;
                                        }
                                    } else if (unit.action == 2) {
                                        if (unit.tick == 10) {
                                            // A value of 4 re-arms the step-145 respawn of npcs[1]
                                            // and npcs[2], which needs more than 2. It also blocks
                                            // kind 28 from choosing action 2 again, because that
                                            // choice needs summonCooldown to be 0.
                                            summonCooldown = 4;
                                        }
                                    }
                                    break;
                                }
                                case 29: {
                                    if (unit.action == 0) {
                                        if (unit.phase == 2) {
                                            if (unit.tick == 3) {
                                                triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power);
                                            }
                                        }
                                    } else if (unit.action == 1) {
                                        if (unit.tick == 1) {
                                            spawnEffect(76, unit.col + dCol, unit.row + dRow, 0, 0, (byte) -1, -unit.power);
                                        }
                                    }
                                    break;
                                }
                                case 30: {
                                    if (unit.action == 0) {
                                        if (unit.phase == 2) {
                                            if (unit.tick == 1) {
                                                if (attackMode == 0) {
                                                    triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power);
                                                } else {
                                                    // Any attackMode other than 0 hits three cells
                                                    // across the facing, centred on the cell ahead.
                                                    switch (unit.direction) {
                                                        case 0:
                                                        case 2:
                                                            triggerIfInside(unit.col + dCol - 1, unit.row + dRow, unit.col + dCol + 1, unit.row + dRow, -unit.power);
                                                            break;
                                                        case 1:
                                                        case 3:
                                                            triggerIfInside(unit.col + dCol, unit.row + dRow - 1, unit.col + dCol, unit.row + dRow + 1, -unit.power);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                    } else if (unit.action == 1) {
                                        // Tick 1 only shows event 83. The 3x3 around the unit is
                                        // hit at tick 10 as three column strips at twice power.
                                        if (unit.tick == 1) {
                                            spawnEffect(83, unit.col, unit.row, 0, 0, (byte) -1, 0);
                                        } else if (unit.tick == 10) {
                                            triggerIfInside(unit.col - 1, unit.row - 1, unit.col - 1, unit.row + 1, -unit.power * 2);
                                            triggerIfInside(unit.col, unit.row - 1, unit.col, unit.row + 1, -unit.power * 2);
                                            triggerIfInside(unit.col + 1, unit.row - 1, unit.col + 1, unit.row + 1, -unit.power * 2);
                                        }
                                    } else if (unit.action == 2) {
                                        if (unit.tick == 1) {
                                            spawnEffect(84 + unit.direction, unit.col + dCol, unit.row + dRow, 0, 0, (byte) -1, 0);
                                        } else if (unit.tick == 21) {
                                            triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power * 3);
                                        }
                                    }
                                    break;
                                }
                                case 31: {
                                    if (unit.action == 0) {
                                        if (unit.phase == 2) {
                                            if (unit.tick == 1) {
                                                if (attackMode == 0) {
                                                    triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power);
                                                    // attackMode 0 hits the cell ahead and the one
                                                    // beyond it, two deep; e.g. facing 0 at row 8 hits
                                                    // rows 7 and 6.
                                                    switch (unit.direction) {
                                                        case 0:
                                                            triggerIfInside(unit.col + dCol, unit.row + dRow - 1, unit.col + dCol, unit.row + dRow - 1, -unit.power);
                                                            break;
                                                        case 1:
                                                            triggerIfInside(unit.col + dCol + 1, unit.row + dRow, unit.col + dCol + 1, unit.row + dRow, -unit.power);
                                                            break;
                                                        case 2:
                                                            triggerIfInside(unit.col + dCol, unit.row + dRow + 1, unit.col + dCol, unit.row + dRow + 1, -unit.power);
                                                            break;
                                                        case 3:
                                                            triggerIfInside(unit.col + dCol - 1, unit.row + dRow, unit.col + dCol - 1, unit.row + dRow, -unit.power);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                } else {
                                                    switch (unit.direction) {
                                                        case 0:
                                                        case 2:
                                                            triggerIfInside(unit.col + dCol - 1, unit.row + dRow, unit.col + dCol + 1, unit.row + dRow, -unit.power);
                                                            break;
                                                        case 1:
                                                        case 3:
                                                            triggerIfInside(unit.col + dCol, unit.row + dRow - 1, unit.col + dCol, unit.row + dRow + 1, -unit.power);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                    } else if (unit.action == 1) {
                                        if (unit.tick == 1) {
                                            spawnEffect(92 + unit.direction, unit.col + dCol, unit.row + dRow, 0, 0, (byte) -1, 0);
                                        } else if (unit.tick == 14) {
                                            triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power * 3);
                                            triggerIfInside(unit.col + dCol + sideCol, unit.row + dRow + sideRow, unit.col + dCol + sideCol, unit.row + dRow + sideRow, -unit.power * 3);
                                            triggerIfInside(unit.col + dCol - sideCol, unit.row + dRow - sideRow, unit.col + dCol - sideCol, unit.row + dRow - sideRow, -unit.power * 3);
                                            triggerIfInside(unit.col + dCol * 2, unit.row + dRow * 2, unit.col + dCol * 2, unit.row + dRow * 2, -unit.power * 3);
                                            triggerIfInside(unit.col + (dCol + sideCol) * 2, unit.row + (dRow + sideRow) * 2, unit.col + (dCol + sideCol) * 2, unit.row + (dRow + sideRow) * 2, -unit.power * 3);
                                            triggerIfInside(unit.col + (dCol - sideCol) * 2, unit.row + (dRow - sideRow) * 2, unit.col + (dCol - sideCol) * 2, unit.row + (dRow - sideRow) * 2, -unit.power * 3);
                                        }
                                    } else if (unit.action == 2) {
                                        if (unit.tick == 1) {
                                            spawnEffect(88 + unit.direction, unit.col + dCol, unit.row + dRow, 0, 0, (byte) -1, 0);
                                        } else if (unit.tick == 10) {
                                            // This event carries the facing and four times power;
                                            // the event at tick 1 only shows 88+facing.
                                            spawnEffect(110 + unit.direction, unit.col + dCol, unit.row + dRow, 0, 0, unit.direction, -unit.power * 4);
                                        }
                                    }
                                    break;
                                }
                                case 32: {
                                    if (unit.action == 0) {
                                        if (unit.phase == 2) {
                                            if (unit.tick == 1) {
                                                triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power);
                                                // After the cell ahead, attackMode chooses which of
                                                // the two side cells is also hit; e.g. facing 0 hits
                                                // col-1 for attackMode 0 and col+1 otherwise.
                                                switch (unit.direction) {
                                                    case 0:
                                                        if (attackMode == 0) {
                                                            triggerIfInside(unit.col + dCol - 1, unit.row + dRow, unit.col + dCol - 1, unit.row + dRow, -unit.power);
                                                        } else {
                                                            triggerIfInside(unit.col + dCol + 1, unit.row + dRow, unit.col + dCol + 1, unit.row + dRow, -unit.power);
                                                        }
                                                        break;
                                                    case 1:
                                                        if (attackMode == 0) {
                                                            triggerIfInside(unit.col + dCol, unit.row + dRow - 1, unit.col + dCol, unit.row + dRow - 1, -unit.power);
                                                        } else {
                                                            triggerIfInside(unit.col + dCol, unit.row + dRow + 1, unit.col + dCol, unit.row + dRow + 1, -unit.power);
                                                        }
                                                        break;
                                                    case 2:
                                                        if (attackMode == 0) {
                                                            triggerIfInside(unit.col + dCol + 1, unit.row + dRow, unit.col + dCol + 1, unit.row + dRow, -unit.power);
                                                        } else {
                                                            triggerIfInside(unit.col + dCol - 1, unit.row + dRow, unit.col + dCol - 1, unit.row + dRow, -unit.power);
                                                        }
                                                        break;
                                                    case 3:
                                                        if (attackMode == 0) {
                                                            triggerIfInside(unit.col + dCol, unit.row + dRow - 1, unit.col + dCol, unit.row + dRow - 1, -unit.power);
                                                        } else {
                                                            triggerIfInside(unit.col + dCol, unit.row + dRow + 1, unit.col + dCol, unit.row + dRow + 1, -unit.power);
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    } else if (unit.action == 1) {
                                        if (unit.tick == 1) {
                                            spawnEffect(96 + unit.direction, unit.col + dCol, unit.row + dRow, 0, 0, (byte) -1, 0);
                                        } else if (unit.tick == 6) {
                                            // Same six-cell cone as above, at twice power.
                                            triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power * 2);
                                            triggerIfInside(unit.col + dCol + sideCol, unit.row + dRow + sideRow, unit.col + dCol + sideCol, unit.row + dRow + sideRow, -unit.power * 2);
                                            triggerIfInside(unit.col + dCol - sideCol, unit.row + dRow - sideRow, unit.col + dCol - sideCol, unit.row + dRow - sideRow, -unit.power * 2);
                                            triggerIfInside(unit.col + dCol * 2, unit.row + dRow * 2, unit.col + dCol * 2, unit.row + dRow * 2, -unit.power * 2);
                                            triggerIfInside(unit.col + (dCol + sideCol) * 2, unit.row + (dRow + sideRow) * 2, unit.col + (dCol + sideCol) * 2, unit.row + (dRow + sideRow) * 2, -unit.power * 2);
                                            triggerIfInside(unit.col + (dCol - sideCol) * 2, unit.row + (dRow - sideRow) * 2, unit.col + (dCol - sideCol) * 2, unit.row + (dRow - sideRow) * 2, -unit.power * 2);
                                        }
                                    } else if (unit.action == 2) {
                                        if (unit.tick == 1) {
                                            spawnEffect(100 + unit.direction, unit.col + dCol, unit.row + dRow, 0, 0, (byte) -1, -unit.power * 3);
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    } else {
                        updateActor(unit);
                    }
                }
            }

            // Runs for every unit that reaches this point, whether or not it decided this turn:
            // units with a heading step their animation, the others run animateMove.
            if (unit.facing > -1) {
                stepAnimation(unit);
            } else {
                animateMove(unit);
            }
        }
    }

    int frame2;
    byte cooldownFrame;
    int removalEffect;

    /**
     * Loads on demand the effect image set for imageIds[index] (from "e/<id>.ida") and that
     * index's frame data, only where they are still null.
     */
    public void ensureTileLoaded(int index) {
        this.blockedFlags[index] = true;
        if (!this.blockedFlags[index]) {
            return;
        }
        if (this.effectSheets[this.imageIds[index]] == null) {
            this.game.loadImages(1, "e/" + this.imageIds[index] + ".ida", this.imageIds[index], 0);
        }
        if (this.cachedFrames[index] == null) {
            loadFrameData(-1, index);
        }
    }

    /**
     * Directions 0..3 are opposite when they differ by 2: 0 with 2, 1 with 3.
     */
    public boolean isOppositeToPlayer(byte dir) {
        boolean opposite = false;
        if (dir == 0 && this.player.direction == 2 || dir == 1 && this.player.direction == 3
                || dir == 2 && this.player.direction == 0 || dir == 3 && this.player.direction == 1) {
            opposite = true;
        }
        return opposite;
    }

    /**
     * Bounds are strict. A range of 1 matches only the player's own cell, and a range of 3 allows
     * offsets -2..2.
     */
    public boolean isNearPlayer(int x, int y, int rangeX, int rangeY) {
        if (this.player.col - x < rangeX && this.player.col - x > -rangeX
                && this.player.row - y < rangeY && this.player.row - y > -rangeY) {
            return true;
        }
        return false;
    }

    public void tryStepPlayer(byte dir, int dx, int dy, int distance) {
        int index = neighborOfActor(this.player, dir, distance);
        short tile;
        // A negative neighbour index is treated as 255, so a step off the map is never taken.
        if (index > -1) {
            tile = this.tiles[index];
        } else {
            tile = 255;
        }
        // the player only steps onto tiles marked 250
        if (tile == 250) {
            movePlayerTo(this.player.col + dx, this.player.row + dy);
        }
    }

    public void movePlayerTo(int x, int y) {
        // The old cell must be computed before tileX/tileY are overwritten below. Reordering would
        // move the actor from the new cell to itself.
        swapOccupancy(this.player, this.player.row * this.mapWidth + this.player.col, y * this.mapWidth + x);
        this.player.col = x;
        this.player.row = y;
        this.player.step = this.player.steps;
        setPixelPosition(this.player);
        this.lastMusic = -1;
        centerViewOn(this.player.col, this.player.row);
    }

    private void wanderNpc(Config npc) {
        // pick a random cell within 5 tiles of the home position, clamped to the map
        int x = npc.homeCol + this.game.randomRange(1, 10) - 5;
        int y = npc.homeRow + this.game.randomRange(1, 10) - 5;
        if (x < 0) {
            x = 0;
        } else if (x > this.mapWidth - 1) {
            x = this.mapWidth - 1;
        }
        if (y < 0) {
            y = 0;
        } else if (y > this.mapHeight - 1) {
            y = this.mapHeight - 1;
        }
        byte kind = this.tables.unitRows[npc.index][9];
        // Computed after clamping, so the index is always inside the map.
        int index = y * this.mapWidth + x;
        // If the chosen cell is not free, nothing changes: the NPC keeps its place and state.
        if (this.tiles[index] == 250) {
            npc.col = x;
            npc.row = y;
            if (kind == 4) {
                npc.passive = true;
            }
            placeActor(npc);
            npc.state = 0;
        }
    }

    private void spawnEffect(int x, int y, int itemId, int amount) {
        int slot = 0;
        // Uses the first inactive slot below effectCount. If every slot is active, the effect is
        // silently dropped.
        while (slot < this.effectCount) {
            if (this.effects[slot].inUse) {
                slot++;
                continue;
            }
            this.effects[slot].inUse = true;
            this.effects[slot].step = 0;
            if (itemId == 1) {
                this.effects[slot].kind = 0;
                if (this.game.equipIds[2] > -1) {
                    // Multiplies by 10 overall. For example, 15 becomes 150 while game.slots[2] >
                    // -1.
                    amount = amount * 20 / 2;
                }
            } else if (this.tables.codes[itemId] / 100000 == 0) {
                this.effects[slot].kind = 1;
            } else {
                this.effects[slot].kind = 2;
            }
            this.effects[slot].itemId = itemId;
            this.effects[slot].amount = amount;
            this.effects[slot].col = x;
            this.effects[slot].row = y;
            break;
        }
    }

    /**
     * sum counts drops so far. The g, f and rare drops are skipped once two drops have been made.
     * Units with kind >= 10 put drops straight into the inventory through queueAttack instead of
     * spawning them on the map.
     */
    public void dropLoot(TimedNode actor) {
        int bonus = 0;
        int sum = 0;
        int roll = this.game.randomRange(0, 100);
        byte useItem = this.tables.unitRows[actor.index][5];
        byte kind = this.tables.unitRows[actor.index][9];
        int delayCount;
        if (roll < 50) {
            short below = this.tiles[(actor.row + 1) * this.mapWidth + actor.col];
            int targetRow;
            // The drop goes one row down unless that cell is 255 or in 350..469. In those cases it
            // stays on the actor's row.
            if (below != 255 && (below < 350 || below >= 470)) {
                targetRow = actor.row + 1;
            } else {
                targetRow = actor.row;
            }
            // Only rolls 20..49 drop item 1.
            if (roll >= 20) {
                if (kind >= 10) {
                    queueAttack(1, actor.level * 13);
                } else if (useItem == 0) {
                    spawnEffect(actor.col, targetRow, 1, actor.level * 10);
                } else if (useItem == 1) {
                    spawnEffect(actor.col, targetRow, 1, actor.level * 11);
                } else {
                    // Integer maths gives level * 18. For example, level 5 gives 900 *
                    // 15 / 10 = 180 / 2, that is 90.
                    spawnEffect(actor.col, targetRow, 1, actor.level * 12 * 15 / 10);
                }
                sum++;
            }
        }
        int attackTargetId = -1;
        int randomRange = this.game.randomRange(0, 100);
        int firstDrop;
        // locked drops are replaced by item 5 until their flag is set
        if (this.flags[8] != 1 && this.tables.firstDrops[actor.index] == 139
                || this.flags[9] != 1 && this.tables.firstDrops[actor.index] == 143
                || this.flags[10] != 1 && this.tables.firstDrops[actor.index] == 144
                || this.flags[11] != 1 && this.tables.firstDrops[actor.index] == 140
                || this.flags[12] != 1 && this.tables.firstDrops[actor.index] == 146
                || this.flags[13] != 1 && this.tables.firstDrops[actor.index] == 147
                || this.flags[14] != 1 && this.tables.firstDrops[actor.index] == 145) {
            firstDrop = 5;
        } else {
            firstDrop = this.tables.firstDrops[actor.index];
        }
        if (randomRange < 40 + bonus && this.tables.firstDrops[actor.index] > -1) {
            attackTargetId = firstDrop;
            // The amount is 0 when codes / 100000 is 1, otherwise 1.
            delayCount = this.tables.codes[attackTargetId] / 100000 != 1 ? 1 : 0;
            // Character 1 uses the shifted item ids from mapItemId.
            if (this.game.charIndex == 1) {
                attackTargetId = mapItemId(attackTargetId);
            }
            if (kind >= 10) {
                queueAttack(attackTargetId, delayCount);
            } else {
                short tile = this.tiles[actor.row * this.mapWidth + actor.col - 1];
                int targetColumn;
                if (tile != 255 && (tile < 350 || tile >= 470)) {
                    targetColumn = actor.col - 1;
                } else {
                    targetColumn = actor.col;
                }
                spawnEffect(targetColumn, actor.row, attackTargetId, delayCount);
            }
            sum++;
        }
        // Reuses the same roll as the h drop.
        if (randomRange < 15 + bonus && this.tables.secondDrops[actor.index] > -1 && sum < 2) {
            attackTargetId = this.tables.secondDrops[actor.index];
            delayCount = this.tables.codes[attackTargetId] / 100000 != 1 ? 1 : 0;
            if (this.game.charIndex == 1) {
                attackTargetId = mapItemId(attackTargetId);
            }
            if (kind >= 10) {
                queueAttack(attackTargetId, delayCount);
            } else {
                spawnEffect(actor.col, actor.row, attackTargetId, delayCount);
            }
            sum++;
        }
        // Fresh roll, shared by the f drop's chance and its pData gate below.
        randomRange = this.game.randomRange(0, 100);
        if (randomRange < 5 + bonus && this.tables.thirdDrops[actor.index] > -1 && sum < 2) {
            attackTargetId = this.tables.thirdDrops[actor.index];
            delayCount = this.tables.codes[attackTargetId] / 100000 != 1 ? 1 : 0;
            if (this.game.charIndex == 1) {
                attackTargetId = mapItemId(attackTargetId);
            }
            int allowed = 1;
            // Items with pData > 0 pass only on rolls 0 or 1.
            if (this.tables.pData[attackTargetId] > 0 && randomRange > 1) {
                allowed = 0;
            }
            if (allowed != 0) {
                if (kind >= 10) {
                    if (this.tables.thirdDrops[actor.index] == 159) {
                        // Item 159 gives a random amount starting at 1 instead of the 0/1 rule.
                        delayCount = this.game.randomRange(0, 5) + 1;
                    }
                    queueAttack(attackTargetId, delayCount);
                } else {
                    short tile = this.tiles[actor.row * this.mapWidth + actor.col + 1];
                    int targetColumn;
                    if (tile != 255 && (tile < 350 || tile >= 470)) {
                        targetColumn = actor.col + 1;
                    } else {
                        targetColumn = actor.col;
                    }
                    spawnEffect(targetColumn, actor.row, attackTargetId, delayCount);
                }
            }
        }
        // Needs two separate rolls below 1 in a row.
        if (this.game.randomRange(0, 100) < 1 && sum < 2 && this.game.randomRange(0, 100) < 1) {
            // Rare items come from a small block of ids starting at 180.
            int rareItem = 180 + this.game.randomRange(0, 6);
            if (this.tables.codes[rareItem] / 100000 == 1) {
                delayCount = 0;
            } else {
                delayCount = 1;
            }
            short tile = this.tiles[actor.row * this.mapWidth + actor.col + 1];
            int targetColumn;
            if (tile != 255 && (tile < 350 || tile >= 470)) {
                targetColumn = actor.col + 1;
            } else {
                targetColumn = actor.col;
            }
            spawnEffect(targetColumn, actor.row, rareItem, delayCount);
        }
    }

    public int mapItemId(int id) {
        int mapped;
        // Ids 36..53 shift up by 18, to 54..71. For example, 40 becomes 58. Other ids pass through
        // unchanged.
        if (id >= 36 && id <= 53) {
            mapped = id + 18;
        } else {
            mapped = id;
        }
        return mapped;
    }

    public void queueAttack(int itemId, int amount) {
        // The result of addItem selects the notice. 1 or more shows the item, 0 shows the -1
        // notice, and a negative result shows nothing.
        int added = this.game.addItem(itemId, amount, 0, false, 0);
        if (added >= 1) {
            showMessage(itemId, amount);
        } else if (added == 0) {
            showMessage(-1, 0);
        }
    }

    public void placeActor(TimedNode actor) {
        short tile = this.tiles[actor.row * this.mapWidth + actor.col];
        // an NPC already standing here is removed first
        if (tile >= 300 && tile < 330) {
            removeActor(this.npcs[tile - 300], false);
            tile = this.tiles[actor.row * this.mapWidth + actor.col];
        }
        actor.coveredTile = tile;
        // The cell now holds the actor's own marker. removeActor puts savedTile back.
        this.tiles[actor.row * this.mapWidth + actor.col] = actor.id;
        actor.active = true;
        actor.cooldown = actor.delay;
        setPixelPosition(actor);
    }

    public void removeActor(TimedNode actor, boolean withEvent) {
        this.tiles[actor.row * this.mapWidth + actor.col] = actor.coveredTile;
        actor.active = false;
        // Only in state 3, and only when removalEffect is set, does removal raise an event at the
        // vacated cell.
        if (this.state == 3) {
            if (this.removalEffect == -1) {
                withEvent = false;
            }
            if (withEvent) {
                spawnEffect(this.removalEffect, actor.col, actor.row, 0, 0, (byte) -1, 0);
            }
        }
    }

    /**
     * code / 100000000 selects the test. 0 looks the code up in tables, 1 and 2 compare
     * lastIndex with code % 100, and 3 compares player.level with a 4-digit threshold per
     * character.
     */
    public boolean checkCondition(int code) {
        switch (code / 100000000) {
            case 0:
                int index = this.tables.indexOfCode(code);
                if (index > -1) {
                    return this.game.hasQuantity(index, (byte) 1, false);
                }
                return false;
            case 1:
                if (this.lastIndex >= code % 100) {
                    return true;
                }
                return false;
            case 2:
                if (this.lastIndex < code % 100) {
                    return true;
                }
                return false;
            case 3:
                if (this.game.charIndex == 0) {
                    // For example, code 300500012 gives 50 for character 0 and 12 for character 1.
                    int i3 = (code / 10000) % 10000;
                    if (this.player.level >= i3) {
                        return true;
                    }
                    return false;
                } else if (this.game.charIndex != 1) {
                    return false;
                } else {
                    int i3 = code % 10000;
                    if (this.player.level >= i3) {
                        return true;
                    }
                    return false;
                }
            default:
                return false;
        }
    }

    public void handleTrigger(int index) {
        // trigger tiles are numbered downwards from 249
        int index2 = 249 - index;
        if (index2 >= 0 && index2 < this.pointCount) {
            // When a condition fails, type-3 codes (300000000 and up) show a resource chosen by
            // character. Other codes show pointFlags if it is set. No transition happens.
            if (this.pointOffsets[index2] > -1 && !checkCondition(this.pointOffsets[index2])) {
                if (this.pointOffsets[index2] >= 300000000) {
                    if (this.game.charIndex == 0) {
                        this.game.loadResource(0, 383);
                    } else if (this.game.charIndex == 1) {
                        this.game.loadResource(0, 384);
                    }
                } else if (this.pointFlags[index2] > -1) {
                    this.game.loadResource(0, this.pointFlags[index2]);
                }
                heldKey = 0;
                return;
            }
            // tileData has three bytes per point, and byte 2 is the destination. A negative
            // destination only shows the point's message, and not while a dialog is open.
            if (this.tileData[(index2 * 3) + 2] < 0 && !this.game.inDialog) {
                if (this.pointFlags[index2] > -1) {
                    this.game.loadResource(0, this.pointFlags[index2]);
                }
                heldKey = 0;
                return;
            }
            // Already at this destination, so nothing is reopened.
            if (this.game.mapId == this.pointIds[index2] && this.game.entryPoint == this.tileData[(index2 * 3) + 2]) {
                return;
            }
            // 1000 marks a point that never transitions.
            if (this.pointFlags[index2] == 1000) {
                return;
            }
            // On these screens one particular point is gated by game.ids. With 0 there, message 15
            // is shown. Otherwise the alert is raised.
            if (this.game.mapId == 89) {
                if (index2 == 1) {
                    if (this.game.ids[1] == 0) {
                        this.game.setMessage(15, 0);
                    } else {
                        this.alertActive = true;
                        this.game.setMessage(40, 2);
                    }
                    return;
                }
            } else if (this.game.mapId == 90) {
                if (index2 == 1) {
                    if (this.game.ids[2] == 0) {
                        this.game.setMessage(15, 0);
                    } else {
                        this.alertActive = true;
                        this.game.setMessage(40, 2);
                    }
                    return;
                }
            } else if (this.game.mapId == 92) {
                if (index2 == 0) {
                    if (this.game.ids[0] == 0) {
                        this.game.setMessage(15, 0);
                    } else {
                        this.alertActive = true;
                        this.game.setMessage(40, 2);
                    }
                    return;
                }
            } else if (this.game.mapId == 94 && index2 == 1) {
                if (this.game.ids[3] == 0) {
                    this.game.setMessage(15, 0);
                } else {
                    this.alertActive = true;
                    this.game.setMessage(40, 2);
                }
                return;
            }
            openScreen(this.pointIds[index2], this.tileData[(index2 * 3) + 2]);
        }
    }

    private void maybeUseSkill(short id, TimedNode actor) {
        // Phase 2 means a skill is already under way for this actor.
        if (actor.phase == 2) {
            return;
        }
        int chance = this.game.randomRange(0, 100);
        byte aggression = this.tables.unitRows[actor.index][5];
        // Aggression 0 acts on about 30 percent of rolls, others on about 10 percent.
        if (aggression == 0) {
            if (chance > 30) {
                return;
            }
        } else if (chance > 10) {
            return;
        }
        actor.phase = 2;
        actor.tick = 0;
        int probability = this.game.randomRange(0, 100);
        if (probability < 70) {
            TimedNode target = null;
            if (id == 490) {
                target = this.player;
                byte useItem = this.tables.unitRows[actor.index][6];
                // The skill slot comes from column 6 and is used only on rolls below 15. Kind 17
                // uses slots 0 and 3 only while attack is 1.
                if (useItem >= 1 && probability < 15) {
                    switch (useItem) {
                        case 1:
                            if (this.tables.unitRows[actor.index][9] == 17) {
                                if (actor.attack == 1) {
                                    useSkillSlot(0);
                                }
                                break;
                            } else {
                                useSkillSlot(0);
                                break;
                            }
                        case 2:
                            useSkillSlot(1);
                            break;
                        case 3:
                            useSkillSlot(2);
                            applyTurnDamage(-((Config) actor).power, false);
                            break;
                        case 4:
                            if (this.tables.unitRows[actor.index][9] == 17) {
                                if (actor.attack == 1) {
                                    useSkillSlot(3);
                                }
                                break;
                            } else {
                                useSkillSlot(3);
                                break;
                            }
                        case 5:
                            useSkillSlot(4);
                            break;
                    }
                }
            }
            if (target != null && target.facing < 0) {
                target.facing = actor.direction;
                target.state = 0;
            }
        }
    }

    private void useSkillSlot(int i) {
        switch (i) {
            case 0:
                // A negative cooldown means ready. New cooldowns subtract stats[7] and never drop
                // below 10. For example, 150 - 145 is clamped to 10.
                if (this.statusTimers[0] < 0) {
                    this.statusTimers[0] = 150 - this.stats[7];
                    if (this.statusTimers[0] < 10) {
                        this.statusTimers[0] = 10;
                    }
                    spawnEffect(48, this.player.col, this.player.row, 0, -32, (byte) -1, 0);
                    return;
                }
                return;
            case 1:
                // Runs only between steps, when lastStep equals stepSize. It sets stepSize to 4,
                // so tileSize becomes 16 / 4 = 4.
                if (this.statusTimers[1] < 0 && this.player.step == this.player.steps) {
                    this.statusTimers[1] = 50 - this.stats[7];
                    if (this.statusTimers[1] < 10) {
                        this.statusTimers[1] = 10;
                    }
                    spawnEffect(49, this.player.col, this.player.row, 0, 0, (byte) -1, 0);
                    this.player.steps = 4;
                    this.tileSize = 16 / this.player.steps;
                    this.player.step = this.player.steps;
                    return;
                }
                return;
            case 2:
                if (this.statusTimers[2] < 0) {
                    this.statusTimers[2] = 10;
                    heldKey = 0;
                    spawnEffect(50, this.player.col, this.player.row, 0, -32, (byte) -1, 0);
                    return;
                }
                return;
            case 3:
                if (this.statusTimers[3] < 0) {
                    this.statusTimers[3] = 300 - this.stats[7];
                    if (this.statusTimers[3] < 10) {
                        this.statusTimers[3] = 10;
                    }
                    heldKey = 0;
                    spawnEffect(51, this.player.col, this.player.row, 0, 0, (byte) -1, 0);
                    return;
                }
                return;
            case 4:
                if (this.statusTimers[4] < 0) {
                    this.statusTimers[4] = 1800 - this.stats[7];
                    if (this.statusTimers[4] < 10) {
                        this.statusTimers[4] = 10;
                    }
                    spawnEffect(52, this.player.col, this.player.row, 0, 0, (byte) -1, 0);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private int findTargetTile(TimedNode actor, byte dir) {
        int tmpId = actor.id;
        // Scans 1..itemRowHeight-1 cells in the given direction and returns the first match.
        // Actors marked 490 or more look for NPC markers 300..329, and others look for markers 490
        // or more. Returns -1 when nothing is found.
        for (int i = 1; i < this.game.itemRowHeight; i++) {
            int offset = stepIndex(actor.col, actor.row, dir, i);
            if (offset >= 0) {
                if (tmpId >= 490) {
                    if (this.tiles[offset] >= 300 && this.tiles[offset] < 330) {
                        return offset;
                    }
                } else if (this.tiles[offset] >= 490) {
                    return offset;
                }
            }
        }
        return -1;
    }

    public void removeItem(byte id) {
        // Equipped slots are checked first, and only the first match there is cleared. If none
        // matches, every match in cooldownBytes below cursor is cleared. Bytes are compared as
        // 0..255.
        for (int i = 0; i < 5; i++) {
            if (RecordStoreUtil.toUnsigned(this.equipped[i]) == id) {
                this.equipped[i] = (byte) 0;
                return;
            }
        }
        for (int i2 = 0; i2 < this.cursor; i2++) {
            if (RecordStoreUtil.toUnsigned(this.cooldownBytes[i2]) == id) {
                this.cooldownBytes[i2] = (byte) 0;
            }
        }
    }

    private void consumeItem(short id) {
        boolean contain = false;
        for (int i = 0; i < 5; i++) {
            if (RecordStoreUtil.toUnsigned(this.equipped[i]) == id) {
                contain = true;
                break;
            }
        }
        if (!contain) {
            for (int i2 = 0; i2 < this.cursor; i2++) {
                if (RecordStoreUtil.toUnsigned(this.cooldownBytes[i2]) == id) {
                    contain = true;
                    break;
                }
            }
        }
        if (!contain) {
            // Items not held load entry 229 - id. For example, id 200 loads 29.
            this.game.loadData(19, 229 - id, 0, 100);
            if (this.script.count > 0) {
                this.script.scriptId = 229 - id;
                setState((byte) 3);
            }
        }
        // Cleared whether or not the item was held.
        this.effectId = (short) -1;
    }

    private boolean applyStatus(short id, TimedNode actor, byte turn) {
        if (actor.id > 490 && actor.facing < 0) {
            if (id < 330) {
                actor.direction = turn;
                actor.state = (byte) 5;
                actor.tick = 0;
                updateActor(actor);
            } else if (id == 490) {
                actor.next = null;
            } else {
                // turn + 2 maps 0..2 to 2..4. Turn 3 would give 5, so it is replaced with 1.
                actor.state = (byte) (turn + 2);
                if (actor.state == (byte) 5) {
                    actor.state = (byte) 1;
                }
                actor.paused = true;
            }
            return true;
        } else if (actor.id >= 330) {
            return false;
        } else {
            actor.state = (byte) (turn + 2);
            if (actor.state == (byte) 5) {
                actor.state = (byte) 1;
            }
            actor.paused = true;
            return true;
        }
    }

    private short tileAt(int index) {
        // Out-of-range indexes return 255, the same value the other lookups use for off-map.
        if (index < 0 || index > (this.mapWidth * this.mapHeight) - 1) {
            return 255;
        }
        return this.tiles[index];
    }

    private short resolveTile(int index) {
        if (index < 0 || index > (this.mapWidth * this.mapHeight) - 1) {
            return 255;
        }
        // tiles 320..329 stand for a neighbouring tile chosen by the value modulo 4
        if (this.tiles[index] >= 320 && this.tiles[index] < 330) {
            switch (this.tiles[index] % 4) {
                case 0:
                    return this.tiles[index - this.mapWidth];
                case 1:
                    return this.tiles[index + 1];
                case 2:
                    return this.tiles[index + this.mapWidth];
                case 3:
                    return this.tiles[index - 1];
            }
        }
        return this.tiles[index];
    }

   int selectedMap;
   boolean halted;
   static final byte DEFAULT_VALUE = 2;
   int allyCount;
   int[] values;
   int offset;
   byte subMode;
   short steppedTile;
   boolean toggled;
   int saveStep;

   // Tile values: up to 250 walkable, 251..255 and 350..469 blocking, others are units or events.
   private boolean moveActor(TimedNode actor, byte direction) {
      int index = -1;
      int target;
      // Only types under 330 with a positive column 5 in their unitRows row get a chosen target. A
      // negative result falls back to the plain neighbour.
      if (actor.id < 330) {
         if (this.tables.unitRows[actor.index][5] > 0) {
            target = this.findTargetTile(actor, direction);
            if (target < 0) {
               target = this.neighborOfActor(actor, direction, 1);
            }
         } else {
            target = this.neighborOfActor(actor, direction, 1);
         }
      } else {
         target = this.neighborOfActor(actor, direction, 1);
      }

      short tile;
      if (target > -1) {
         tile = this.tiles[target];
      } else {
         // Off the map counts as 255, so it takes the blocking branch and only turns the actor.
         tile = 255;
      }

      if (tile <= 250) {
         int canMove = 1;
         // Only the player (490) reacts to the tile value: up to 229 is stored as steppedTile,
         // 230..249 fires a trigger and cancels the move, and exactly 250 just moves.
         if (actor.id == 490) {
            if (tile <= 229) {
               this.effectId = tile;
            } else if (tile <= 249) {
               canMove = 0;
               this.handleTrigger(tile);
            }
         }

         if (canMove != 0) {
            switch(direction) {
            case 0:
               this.moveUp(actor);
               break;
            case 1:
               this.moveRight(actor);
               break;
            case 2:
               this.moveDown(actor);
               break;
            case 3:
               this.moveLeft(actor);
               break;
            default:
               break;
            }
         }
      } else if (tile <= 255 && tile > 249 || tile >= 350 && tile < 470) {
         if (target < 0) {
            actor.direction = direction;
         } else if (actor.id == 490) {
            // The player slides around a blocking tile when the side next to it is free.
            switch(direction) {
            // Moving up, target is the tile above, target±1 are its diagonals and
            // target±1+mapWidth are the tiles beside the actor. With mapWidth 10 and the actor at
            // 25: target 15, diagonals 14 and 16, sides 24 and 26. When both diagonals are 255 a
            // free side is enough; otherwise the side and its diagonal must both be 250. The right
            // side is tried first.
            case 0:
               if (this.tileAt(target - 1) == 255 && this.tileAt(target + 1) == 255) {
                  if (this.tileAt(target + 1 + this.mapWidth) == 250) {
                     this.moveRight(actor);
                     break;
                  }
                  if (this.tileAt(target - 1 + this.mapWidth) == 250) {
                     this.moveLeft(actor);
                  }
                  break;
               }
               if (this.tileAt(target + 1 + this.mapWidth) == 250) {
                  if (this.tileAt(target + 1) == 250) {
                     this.moveRight(actor);
                     break;
                  }
                  if (this.tileAt(target - 1 + this.mapWidth) == 250 && this.tileAt(target - 1) == 250) {
                     this.moveLeft(actor);
                  }
                  break;
               }
               if (this.tileAt(target - 1 + this.mapWidth) == 250) {
                  if (this.tileAt(target - 1) == 250) {
                     this.moveLeft(actor);
                     break;
                  }
                  if (this.tileAt(target + 1 + this.mapWidth) == 250 && this.tileAt(target + 1) == 250) {
                     this.moveRight(actor);
                  }
               }
               break;
            case 1:
               // The same checks turned for moving right: target±mapWidth are the diagonals,
               // target±mapWidth-1 the tiles above and below the actor. Below is tried first.
               if (this.tileAt(target - this.mapWidth) == 255 && this.tileAt(target + this.mapWidth) == 255) {
                  if (this.tileAt(target + this.mapWidth - 1) == 250) {
                     this.moveDown(actor);
                     break;
                  }
                  if (this.tileAt(target - this.mapWidth - 1) == 250) {
                     this.moveUp(actor);
                  }
                  break;
               }
               if (this.tileAt(target + this.mapWidth - 1) == 250) {
                  if (this.tileAt(target + this.mapWidth) == 250) {
                     this.moveDown(actor);
                     break;
                  }
                  if (this.tileAt(target - this.mapWidth - 1) == 250 && this.tileAt(target - this.mapWidth) == 250) {
                     this.moveUp(actor);
                  }
                  break;
               }
               if (this.tileAt(target - this.mapWidth - 1) == 250) {
                  if (this.tileAt(target - this.mapWidth) == 250) {
                     this.moveUp(actor);
                     break;
                  }
                  if (this.tileAt(target + this.mapWidth - 1) == 250 && this.tileAt(target + this.mapWidth) == 250) {
                     this.moveDown(actor);
                  }
               }
               break;
            case 2:
               // The same checks for moving down, left side first.
               if (this.tileAt(target - 1) == 255 && this.tileAt(target + 1) == 255) {
                  if (this.tileAt(target - 1 - this.mapWidth) == 250) {
                     this.moveLeft(actor);
                     break;
                  }
                  if (this.tileAt(target + 1 - this.mapWidth) == 250) {
                     this.moveRight(actor);
                  }
                  break;
               }
               if (this.tileAt(target - 1 - this.mapWidth) == 250) {
                  if (this.tileAt(target - 1) == 250) {
                     this.moveLeft(actor);
                     break;
                  }
                  if (this.tileAt(target + 1 - this.mapWidth) == 250 && this.tileAt(target + 1) == 250) {
                     this.moveRight(actor);
                  }
                  break;
               }
               if (this.tileAt(target + 1 - this.mapWidth) == 250) {
                  if (this.tileAt(target + 1) == 250) {
                     this.moveRight(actor);
                     break;
                  }
                  if (this.tileAt(target - 1 - this.mapWidth) == 250 && this.tileAt(target - 1) == 250) {
                     this.moveLeft(actor);
                  }
               }
               break;
            case 3:
               // The same checks for moving left, the tile above first.
               if (this.tileAt(target - this.mapWidth) == 255 && this.tileAt(target + this.mapWidth) == 255) {
                  if (this.tileAt(target - this.mapWidth + 1) == 250) {
                     this.moveUp(actor);
                     break;
                  }
                  if (this.tileAt(target + this.mapWidth + 1) == 250) {
                     this.moveDown(actor);
                  }
                  break;
               }
               if (this.tileAt(target - this.mapWidth + 1) == 250) {
                  if (this.tileAt(target - this.mapWidth) == 250) {
                     this.moveUp(actor);
                     break;
                  }
                  if (this.tileAt(target + this.mapWidth + 1) == 250 && this.tileAt(target + this.mapWidth) == 250) {
                     this.moveDown(actor);
                  }
                  break;
               }
               if (this.tileAt(target + this.mapWidth + 1) == 250) {
                  if (this.tileAt(target + this.mapWidth) == 250) {
                     this.moveDown(actor);
                     break;
                  }
                  if (this.tileAt(target - this.mapWidth + 1) == 250 && this.tileAt(target - this.mapWidth) == 250) {
                     this.moveUp(actor);
                  }
               }
               break;
            default:
               break;
            }
         } else {
            actor.direction = direction;
         }
      } else {
         // A unit or event tile. An actor under 330 whose bump has finished (facing below 0) uses
         // a skill on a tile of 490 or more. Otherwise, if applyStatus returns true, the method
         // ends here with true, and callers then keep the command.
         if (actor.id < 330 && tile >= 490 && actor.facing < 0) {
            this.maybeUseSkill(tile, actor);
         } else if (this.applyStatus(tile, actor, direction)) {
            return true;
         }

         actor.direction = direction;
      }

      // False lets the caller clear the command.
      return false;
   }

   public void updateIdleActor(TimedNode actor) {
      // Only commands 2 and 4 move here, going right and left. Commands 1 and 3 fall to the
      // default case, unlike in updateActor.
      switch(actor.state) {
      case 2:
         if (this.moveActor(actor, (byte)1)) {
            return;
         }
         break;
      case 3:
      default:
         break;
      case 4:
         if (this.moveActor(actor, (byte)3)) {
            return;
         }
         break;
      case 5:
         if (actor.phase != 2) {
            actor.phase = 2;
         }

         if (this.state == 1) {
         }
      }

      actor.state = 0;
   }

   public void updateActor(TimedNode actor) {
      // Commands 1..4 map to directions 0..3: up, right, down, left.
      switch(actor.state) {
      case 1:
         if (this.moveActor(actor, (byte)0)) {
            // Returning skips the reset below, so the command stays set for the next call.
            return;
         }
         break;
      case 2:
         if (this.moveActor(actor, (byte)1)) {
            return;
         }
         break;
      case 3:
         if (this.moveActor(actor, (byte)2)) {
            return;
         }
         break;
      case 4:
         if (this.moveActor(actor, (byte)3)) {
            return;
         }
         break;
      case 5:
         if (actor.phase != 2 && !this.game.fastMode) {
            actor.phase = 2;
         }

         if (this.state == 1) {
            this.tryTalk();
         }
      }

      actor.state = 0;
   }

   public void linkEnemy(TimedNode actor, byte direction) {
      short tile = this.tileAt(this.neighborOfActor(actor, direction, 1));
      // Tiles 330..349 hold the speaker slot plus 330; for example 332 gives speakers[2].
      if (tile >= 330 && tile < 350) {
         actor.next = this.speakers[tile - 330];
      }

   }

   public void linkUnitChain(TimedNode actor) {
      int linked = 0;
      // Scans up, right, down, left and chains at most four units. Each unit after the first is
      // written into the previous unit's next, which overwrites that unit's own link.
      for (int direction = 0; direction < 4; direction++) {
         Config unit = null;
         short tile = this.tileAt(this.neighborOfActor(actor, (byte)direction, 1));
         if (tile >= 300 && tile < 330) {
            // Ally tile values minus 300 give the ally slot.
            unit = this.npcs[tile - 300];
         } else if (tile >= 330 && tile < 350) {
            unit = this.speakers[tile - 330];
         }

         if (unit != null) {
            if (linked == 0) {
               actor.next = unit;
            } else if (linked == 1) {
               actor.next.next = unit;
            } else if (linked == 2) {
               actor.next.next.next = unit;
            } else if (linked == 3) {
               actor.next.next.next.next = unit;
            }

            ++linked;
         }
      }
   }

   // The first unit of the same type found is skipped; the next four are chained.
   public void linkSameType(TimedNode actor) {
      int found = 0;
      // The type is column 0 of unitRows for actors under 330, and of objectRows for all others.
      if (actor.id < 330) {
         byte type = this.tables.unitRows[actor.index][0];
         for (int unitIndex = 0; unitIndex < this.allyCount; unitIndex++) {
            Config unit = null;
            if (this.tables.unitRows[this.npcs[unitIndex].index][0] == type) {
               unit = this.npcs[unitIndex];
            }

            if (unit != null) {
               if (found == 1) {
                  actor.next = unit;
               } else if (found == 2) {
                  actor.next.next = unit;
               } else if (found == 3) {
                  actor.next.next.next = unit;
               } else if (found == 4) {
                  actor.next.next.next.next = unit;
               }

               // Matches after the fifth are still counted but not linked.
               ++found;
            }
         }
      } else {
         byte type = this.tables.objectRows[actor.index][0];
         for (int unitIndex = 0; unitIndex < this.enemyCount; unitIndex++) {
            Config unit = null;
            if (this.tables.objectRows[this.speakers[unitIndex].index][0] == type) {
               unit = this.speakers[unitIndex];
            }

            if (unit != null) {
               if (found == 1) {
                  actor.next = unit;
               } else if (found == 2) {
                  actor.next.next = unit;
               } else if (found == 3) {
                  actor.next.next.next = unit;
               } else if (found == 4) {
                  actor.next.next.next.next = unit;
               }

               ++found;
            }
         }
      }
   }

   /**
    * Returns row * mapWidth + col, or -1 off the map or for a direction outside 0..3. With
    * mapWidth 10, col 3, row 2, direction 1, distance 1: 24.
    */
   public int neighborIndex(int col, int row, int direction, int distance) {
      int index = -1;
      int coord = 0;
      switch(direction) {
      case 0:
         if ((coord = row - distance) < 0) {
            return -1;
         }

         index = coord * this.mapWidth + col;
         break;
      case 1:
         if ((coord = col + distance) > this.mapWidth - 1) {
            return -1;
         }

         index = row * this.mapWidth + coord;
         break;
      case 2:
         if ((coord = row + distance) > this.mapHeight - 1) {
            return -1;
         }

         index = coord * this.mapWidth + col;
         break;
      case 3:
         if ((coord = col - distance) < 0) {
            return -1;
         }

         index = row * this.mapWidth + coord;
      }

      return index;
   }

   /**
    * The same as neighborIndex, using the actor's own col and row.
    */
   public int neighborOfActor(TimedNode actor, byte direction, int distance) {
      int index = -1;
      int coord = 0;
      switch(direction) {
      case 0:
         if ((coord = actor.row - distance) < 0) {
            return -1;
         }

         index = coord * this.mapWidth + actor.col;
         break;
      case 1:
         if ((coord = actor.col + distance) > this.mapWidth - 1) {
            return -1;
         }

         index = actor.row * this.mapWidth + coord;
         break;
      case 2:
         if ((coord = actor.row + distance) > this.mapHeight - 1) {
            return -1;
         }

         index = coord * this.mapWidth + actor.col;
         break;
      case 3:
         if ((coord = actor.col - distance) < 0) {
            return -1;
         }

         index = actor.row * this.mapWidth + coord;
      }

      return index;
   }

   // Tiles 320..329 redirect one more step in the direction given by their value modulo 4.
   public int stepIndex(int col, int row, byte direction, int distance) {
      int index = -1;
      int coord = 0;
      switch(direction) {
      case 0:
         if ((coord = row - distance) < 0) {
            return -1;
         }

         index = coord * this.mapWidth + col;
         // The redirect starts from the redirect tile itself and is followed only once. It may
         // return -1 at an edge. With mapWidth 10, tile 322 at index 24 gives 322 % 4 = 2, which
         // is down, so the result is 34.
         if (this.tiles[index] >= 320 && this.tiles[index] < 330) {
            index = this.neighborIndex(col, coord, this.tiles[index] % 4, 1);
         }
         break;
      case 1:
         if ((coord = col + distance) > this.mapWidth - 1) {
            return -1;
         }

         index = row * this.mapWidth + coord;
         if (this.tiles[index] >= 320 && this.tiles[index] < 330) {
            index = this.neighborIndex(coord, row, this.tiles[index] % 4, 1);
         }
         break;
      case 2:
         if ((coord = row + distance) > this.mapHeight - 1) {
            return -1;
         }

         index = coord * this.mapWidth + col;
         if (this.tiles[index] >= 320 && this.tiles[index] < 330) {
            index = this.neighborIndex(col, coord, this.tiles[index] % 4, 1);
         }
         break;
      case 3:
         if ((coord = col - distance) < 0) {
            return -1;
         }

         index = row * this.mapWidth + coord;
         if (this.tiles[index] >= 320 && this.tiles[index] < 330) {
            index = this.neighborIndex(coord, row, this.tiles[index] % 4, 1);
         }
      }

      return index;
   }

   /**
    * A bump of two calls. Facings 0..3 move 4 px out and become 4..7; those move 4 px back and end
    * at -1, for a net offset of 0.
    */
   public void stepAnimation(TimedNode actor) {
      switch(actor.facing) {
      case 0:
         actor.pixelY -= 4;
         break;
      case 1:
         actor.pixelX += 4;
         break;
      case 2:
         actor.pixelY += 4;
         break;
      case 3:
         actor.pixelX -= 4;
         break;
      case 4:
         actor.pixelY += 4;
         break;
      case 5:
         actor.pixelX -= 4;
         break;
      case 6:
         actor.pixelY -= 4;
         break;
      case 7:
         actor.pixelX += 4;
      }

      // -1 is also below 4, so a call made while idle sets facing to 3.
      if (actor.facing < 4) {
         actor.facing += 4;
      } else {
         actor.facing = -1;
      }

   }

   public void animateMove(TimedNode actor) {
      // One tile is 16 px split over stepTotal calls by integer division. stepTotal 4 gives 4 px
      // per call; stepTotal 3 gives 5 px per call, 15 in all. A stepTotal of 0 never reaches the
      // division while stepsDone is 0 or more.
      if (actor.step < actor.steps) {
         switch(actor.direction) {
         case 0:
            actor.pixelY -= 16 / actor.steps;
            break;
         case 1:
            actor.pixelX += 16 / actor.steps;
            break;
         case 2:
            actor.pixelY += 16 / actor.steps;
            break;
         case 3:
            actor.pixelX -= 16 / actor.steps;
         }

         ++actor.step;
      }

   }

   public void onPaint() {
      this.game.reloadListImages();
      // When halted, only status 6 is drawn, and both saving and mode drawing are skipped.
      if (this.halted) {
         this.game.drawStatusText(6);
      } else {
         // Saving spans three calls. Step 1 only shows text 7 and advances, so that text is up at
         // least once before step 2 writes. Step 3 clears the message and returns to 0. No mode is
         // drawn while saving.
         if (this.saveStep > 0) {
            this.game.drawStatusText(7);
            if (this.saveStep == 1) {
               ++this.saveStep;
            } else if (this.saveStep == 2) {
               this.game.writeGameState();
               this.updateMaxMp();
               this.game.writeSlot(0);
               ++this.saveStep;
            } else if (this.saveStep == 3) {
               this.saveStep = 0;
               this.game.setMessage(0, 0);
            }

         } else {
            if (this.game.needsReload) {
               this.game.needsReload = false;
               this.paintFrame();
            }

            switch(this.state) {
            case 0:
               if (this.game.charIndex == 0) {
                  this.game.scrollIntro(0);
               } else {
                  this.game.onStatus("Fast", "clear");
                  this.game.scrollIntro(88);
               }
               break;
            case 1:
               if (this.game.inDialog) {
                  this.game.onStatus("確認", "");
               } else {
                  this.game.onStatus("", "menu");
               }

               this.paintFrame();
               break;
            case 2:
               this.game.onStatus("確認", "取消");
               this.inventory.drawScreen();
               break;
            case 3:
               if (this.script.skipping) {
                  this.game.onStatus("", "");
                  this.drawPanel(4);
               } else {
                  if (this.game.inDialog) {
                     this.game.onStatus("確認", "");
                  } else {
                     this.game.onStatus("", "");
                  }

                  this.paintFrame();
               }
               break;
            case 4:
               this.game.onStatus("", "取消");
               this.inventory.paint(true);
               break;
            case 5:
               this.game.onStatus("確認", "");
               this.game.fillScreen(0);
               // 490 places the highlight on page 98, which holds entries 490..494.
               this.showMapChange((short)490, false);
               break;
            case 12:
               this.paintFrame();
               this.showMapChange(this.selectedMap, false);
               break;
            case 13:
               this.game.onStatus("確認", "取消");
               this.inventory.drawScreen();
            }

         }
      }
   }

   private void showMapChange(int selected, boolean flag) {
      String title = "Map Change";
      // Centred in a 112-px width. Vertical centring uses 142 while the box is 140 high.
      int left = (this.game.areaWidth - 112) / 2;
      int top = (this.game.areaHeight - 142) / 2;
      int origin = 0;
      this.game.fillRoundRectAt(origin + left, origin + top, 112, 140, 4, 4, 1577984);
      this.game.fillRoundRectAt(origin + left, 20 + top, 110, 117, 4, 4, 2706762);
      this.game.drawRoundRectAt(origin + left, 20 + top, 110, 117, 4, 4, 13548172);
      this.game.drawTextCentered(title, origin, 4 + top, 16301087);
      String label = "Map ";
      // Five entries per page. If selected is 7, the page is 1, entries 5..9 are drawn, and entry
      // 7 sits 40 px below the first row.
      int page = selected / 5;

      for(int entry = page * 5; entry < page * 5 + 5; ++entry) {
         int color;
         if (entry == selected) {
            color = 13586718;
         } else {
            color = 2718530;
         }

         this.game.drawRectAt(6 + left, 30 + top + (entry - page * 5) * 20, 98, 17, 2367754);
         this.game.fillRectAt(8 + left, 32 + top + (entry - page * 5) * 20, 95, 14, 2718530);
         // This second fill covers the first with either the highlight or the same base colour.
         this.game.fillRectAt(8 + left, 32 + top + (entry - page * 5) * 20, 95, 14, color);
         this.game.drawTextCentered(label + this.clampIndex(entry), origin, 33 + top + (entry - page * 5) * 20, 16777215);
      }

   }

    
    /**
     * Draws one frame in a fixed order: back buffer, effects, units and decorations row by row,
     * post-pass slots, HUD via updateTick, spotlight, then the countdown. Any early return skips
     * the later steps and leaves game.needsPaint set.
     */
    public void paintFrame() {
    
        // Skip the gameplay paint while the menu panel is open, unless a repaint was requested.
	if ((this.game.sound.loading) && (!this.game.needsPaint))
	{
	    return;
	}

	// Clear the screen to black.
	this.game.fillScreen(0);

	// Map view bounds
	int tx1 = this.viewLeft;
	int ty1 = this.viewTop;
	int tx2 = this.viewRight;
	int ty2 = this.viewBottom;

	// Pending redraw of the back buffer.
	if (this.lastMusic > 0)
	{
	    // Values 2 to 5 pass lastMusic - 2 (0 to 3) as the third argument. The first two arguments
	    // depend on graphicsIndex: (0, 1) for buffer 0, (1, 0) for buffer 1.
	    switch (this.lastMusic)
	    {
	    case 1:  // redraw the whole buffer and tile layer
		this.game.fillRectOn(0, 0,
		    TILE_SIZE * this.game.tileCols, TILE_SIZE * this.game.tileRows, 0,
		    this.backGraphics[this.graphicsIndex]);
		drawTileLayer(tx1, ty1, tx2, ty2, 0, 0);
		break;
	    case 2:
		if (this.graphicsIndex == 0)
		    redrawEdge(0, 1, 0);
		else
		    redrawEdge(1, 0, 0);
		break;
	    case 3:
		if (this.graphicsIndex == 0)
		    redrawEdge(0, 1, 1);
		else
		    redrawEdge(1, 0, 1);
		break;
	    case 4:
		if (this.graphicsIndex == 0)
		    redrawEdge(0, 1, 2);
		else
		    redrawEdge(1, 0, 2);
		break;
	    case 5:
		if (this.graphicsIndex == 0)
		    redrawEdge(0, 1, 3);
		else
		    redrawEdge(1, 0, 3);
		break;
	    }
	    
            // Prevent a repeated redraw.
	    this.lastMusic = 0;
	}

	// Full back buffer redraw.
	if (this.game.needsRepaint)
	{
	    this.game.fillRectOn(0, 0,
	        TILE_SIZE * this.game.tileCols, TILE_SIZE * this.game.tileRows, 0,
	        this.backGraphics[this.graphicsIndex]);
	    drawTileLayer(tx1, ty1, tx2, ty2, 0, 0);
	    this.game.needsRepaint = false;
	}

	// Timed screen effects.
	switch (animMode)
	{
	case 2:
	    // Once animStep reaches animLength the mode is reset and this frame falls through to a
	    // normal map paint.
	    if (this.animStep >= this.animLength)
	    {
		resetAction();
		break;
	    }
	    // Steps 0, 3, 6, ... end the frame on a white screen after the HUD tick. Other steps paint
	    // the map as usual.
	    if (this.animStep % 3 == 0)
	    {
		// Flash white every third step.
		this.game.fillScreen(0xFFFFFF);
		updateTick();
		this.animStep++;
		return;
	    }
	    this.animStep++;
	    break;

	case 3:
	    if (this.animStep >= this.animLength)
	    {
		resetAction();
		break;
	    }
	    // Only the HUD tick runs over the black screen until the step count runs out.
	    updateTick();
	    this.animStep++;
	    return;

	case 4:  // days later
	case 14: // months later
	    if (this.animStep >= this.animLength)
	    {
		resetAction();
		break;
	    }
	    if (this.animMode == 14)
		this.game.drawTextCentered("\u51e0\u4e2a\u6708\u540e\u2026", 0, this.game.originY - 5, 0xFFFFFF);
	    else
		this.game.drawTextCentered("\u51e0\u5929\u540e\u2026", 0, this.game.originY - 5, 0xFFFFFF);
	    this.animStep++;
	    return;
	}

	// Blit back buffer.
	this.game.drawImageAt(this.backBuffers[this.graphicsIndex], -this.camX + this.cursorX, -this.camY + this.cursorY);

	// Black out the side margins when the map is narrower than the screen.
	if (this.drawOffsetX > 0)
	{
	    this.game.fillRectAt(0, 0, this.drawOffsetX, this.game.areaHeight, 0);
	    this.game.fillRectAt(this.game.areaWidth - this.drawOffsetX, 0, this.drawOffsetX, this.game.areaHeight, 0);
	}

	// Markers below the units on map 127.
	if (this.game.mapId == 127 && this.sprites[7] != null)
	    drawCursor(0);

	// Draw simple timed area effects from effects[].
	for (int i = 0; i < this.effectCount; i++)
	{
	    if (!this.effects[i].inUse)
		continue;

	    // Effects sit 2 px right of and 1 px above their tile. The shadow is drawn at dx - 1, dy +
	    // 14.
	    int dx = this.effects[i].col * TILE_SIZE - this.offsetY + 2 + this.drawOffsetX;
	    int dy = this.effects[i].row * TILE_SIZE - 1 - this.offsetX + this.drawOffsetY;
	    
            // Draw shadow.
	    this.game.drawImageAt(this.sprites[6], dx - 1, dy + 14);
	    
            // Draw effect; it blinks once it is older than 180 frames.
	    if (this.effects[i].step > 180)
	    {
		// Past age 180 the effect shows only on every third frame and 1 px lower. It is hidden
		// after 216, so the blinking lasts 36 frames, or 12 flashes.
		if (this.effects[i].step % 3 == 0)
		    this.game.drawImageClipped(this.effectImages[1], dx, dy + 1,
		        this.effects[i].kind * TILE_SIZE, 0, TILE_SIZE, TILE_SIZE);
	    }
	    else
	    {
		this.game.drawImageClipped(this.effectImages[1], dx, dy,
		    this.effects[i].kind * TILE_SIZE, 0, TILE_SIZE, TILE_SIZE);
	    }

            // Effects do not age while the state is 3.
	    if (this.state != 3)
	    {
		// While state is 3, effects neither age nor expire.
		this.effects[i].step++;
		// Remove the effect after 216 frames.
		if (this.effects[i].step > 216)
		    this.effects[i].inUse = false;
	    }
	}

	// Set to 0 once the screen has been cleared for the unit pass.
	int preDrawActive = 1;
	
	// While busy, black out the screen outside a band, then handle the turn end.
	if ((this.busy) && (this.alertPanel % 10 == 0))
	{
	    // Only a band around originY stays visible. It is 40 px narrower per animationTick: with
	    // originY 160 and tick 2, rows 120 to 199 remain.
	    this.game.fillRectAt(0, 0, this.game.areaWidth, this.game.originY - this.game.animationTick * 20, 0);
	    this.game.fillRectAt(0, this.game.originY + this.game.animationTick * 20, this.game.areaWidth, this.game.originY - this.game.animationTick * 20, 0);
	    
            // Proceed to turn end.
	    checkTurnEnd();
	    // Returning here skips updateTick, so checkTurnEnd still runs once per frame.
	    return;
	}

	// Pre-pass - clear the screen before a moving hero or trap slot is drawn.
	boolean active = isHeroMoving();
	// The clear happens at most once per frame and wipes the blitted map. When it happens, the
	// decoration pass below is skipped.
	if ((active) && (preDrawActive != 0))
	{
	    this.game.fillScreen(0);
	    preDrawActive = 0;
	}
	for (int i = 0; i < this.slotCount; i++)
	{
	    // Slots of kind -100 are number displays. They are drawn only in the post pass.
	    if ((!this.events[i].inUse) || (this.events[i].tick == -100))
		continue;
	    if ((active) && (preDrawActive != 0))
	    {
		this.game.fillScreen(0);
		preDrawActive = 0;
	    }
	    // Trap slots (type 42) animate here, under the units. The post pass skips them, so each
	    // advances once per frame.
	    if (isTrapTile(this.events[i].kind))
	    {
	   	if (preDrawActive != 0)
		{
		    this.game.fillScreen(0);
		    preDrawActive = 0;
		}
		stepAnimation(this.events[i]);
	    }
	}

	// Expand the tile range.
	ty1--;
	// The range grows one tile left, up and right and two rows down, clamped to the map. For
	// example, view 0-9 x 0-7 on a 20 x 15 map gives columns 0-10 and rows 0-9.
	if (--tx1 < 0) tx1 = 0;
	if (ty1 < 0) ty1 = 0;
	// Any exception abandons the remaining rows silently. The passes after the catch still run.
	try
	{
	    tx2++;
	    if (tx2 >= this.mapWidth) tx2 = this.mapWidth - 1;
	    ty2 += 2;
	    if (ty2 >= this.mapHeight) ty2 = this.mapHeight - 1;

	    // Unit and decoration layer, row by row.
	    for (int r = ty1; r <= ty2; r++)
	    {
		for (int c = tx1; c <= tx2; c++)
		{
		    // Tiles are row-major: index = r * mapWidth + c. With byte dimensions a map is at most
		    // 127 x 127.
		    short tid = this.tiles[r * this.mapWidth + c];
		    
		    int wx = c * TILE_SIZE - this.offsetY + this.drawOffsetX;
		    int wy = r * TILE_SIZE - this.offsetX + this.drawOffsetY;

		    // Tile ids in [300, 320) and [330, 350) are units. They are drawn with false only
		    // while paused and the hero moves.
		    if (((tid >= 330) && (tid < 350)) || ((tid >= 300) && (tid < 320)))
		    {
			if (this.paused == true && active)
			    drawUnit(tid, false);
			else
			    drawUnit(tid, true);
		    }
		}

	        // Player on this row.
	        if (!this.isPaused && this.player.row == r)
	        {
	            if (this.paused == true && active)
	                drawUnit((short)490, false);
	            else
	                drawUnit((short)490, true);
	        }

		// Decoration tiles [350-370).
		if (preDrawActive != 0)
		{
		    // Decorations are drawn only if no pre-pass clear happened this frame.
		    for (int c = tx1; c <= tx2; c++)
		    {
		        short tid = this.tiles[r * this.mapWidth + c];
		        if ((tid < 350) || (tid >= 370))
		            continue;

		        byte oxx, oyy;
		        // Decoration 7 gets an extra 24 px on both axes on top of its table offset.
		        if (tid - 350 == 7)
		        {
		            oxx = (byte)(this.tileOffsetX[tid - 350] + 24);
		            oyy = (byte)(this.tileOffsetY[tid - 350] + 24);
		        }
		        else
		        {
		            oxx = this.tileOffsetX[tid - 350];
		            oyy = this.tileOffsetY[tid - 350];
		        }
		        // Decorations shift by twice cursorX/cursorY, while the back buffer shifts by the
		        // plain value.
		        int wx = c * TILE_SIZE - this.offsetY + oxx + this.drawOffsetX + (this.cursorX * 2);
		        int wy = r * TILE_SIZE - this.offsetX + oyy + this.drawOffsetY + (this.cursorY * 2);
		        this.game.drawImageAt(this.highObjectImages[tid - 350], wx, wy);
		    }
		}
	    }
	}
	catch (Exception ex)
	{
	}

	// Player marker on map 63.
	if (this.game.mapId == 63 && this.sprites[7] != null)
	    drawCursor(1);

	// Post pass - loop all active slots.
	for (int i = 0; i < this.slotCount; i++)
	{
	    if (!this.events[i].inUse)
		continue;
	    
	    if (this.events[i].tick == -100)
	    {
		drawNumber(this.events[i]);
	    }
	    else
	    {
		if (isTrapTile(this.events[i].kind))
		    continue;
		stepAnimation(this.events[i]);
	    }
	}

	// The HUD is drawn after all units, so it sits on top. The spotlight below can still black it
	// out.
	updateTick();

	// Spotlight on the focus target while animMode is 5 (opening) or 6 (closing).
	if ((this.focusTarget != null) && ((this.animMode == 5) || (this.animMode == 6)) && (this.animStep < this.animLength))
	{
	    int cx = this.focusTarget.pixelX - this.offsetY + this.drawOffsetX + this.focusOffsetX;
	    int cy = this.focusTarget.pixelY - this.offsetX + this.drawOffsetY - TILE_SIZE + this.focusOffsetY;
	    // Step 0 is fully black. Steps 1, 2 and 3 open a 160 px wide band of 10, 32 and 96 px
	    // around the target. Later steps draw nothing.
	    switch (this.animStep)
	    {
	    case 0:
	        this.game.fillScreen(0x000000);
	        break;
	    case 1:
	        // Black out everything outside the band around the target.
	        this.game.fillRectAt(0, 0, this.game.areaWidth, cy - 5, 0x000000);
			this.game.fillRectAt(0, cy + 5, this.game.areaWidth, this.game.areaHeight - (cy + 5), 0x000000);
			this.game.fillRectAt(0, cy - 5, cx - 80, 10, 0x000000);
			this.game.fillRectAt(cx + 80, cy - 5, this.game.areaWidth - (cx + 80), 10, 0x000000);
	        // Outline the band.
	        this.game.drawRectAt(cx - TILE_SIZE * 5, cy - 5, TILE_SIZE * 10, 10, 0xCEBA8C);
	        break;
	    case 2:
	        // Black out everything outside the band around the target.
	        this.game.fillRectAt(0, 0, this.game.areaWidth, cy - TILE_SIZE, 0x000000);
			this.game.fillRectAt(0, cy + TILE_SIZE, this.game.areaWidth, this.game.areaHeight - (cy + TILE_SIZE), 0x000000);
			this.game.fillRectAt(0, cy - TILE_SIZE, cx - 80, TILE_SIZE * 2, 0x000000);
			this.game.fillRectAt(cx + 80, cy - TILE_SIZE, this.game.areaWidth - (cx + 80), TILE_SIZE * 2, 0x000000);
	        // Outline the band.
	        this.game.drawRectAt(cx - TILE_SIZE * 5, cy - TILE_SIZE, TILE_SIZE * 10, TILE_SIZE * 2, 0xCEBA8C);
	        break;
	    case 3:
	        // Black out everything outside the band around the target.
	        this.game.fillRectAt(0, 0, this.game.areaWidth, cy - TILE_SIZE * 3, 0x000000);
			this.game.fillRectAt(0, cy + TILE_SIZE * 3, this.game.areaWidth, this.game.areaHeight - (cy + TILE_SIZE * 3), 0x000000);
			this.game.fillRectAt(0, cy - TILE_SIZE * 3, cx - 80, TILE_SIZE * 6, 0x000000);
			this.game.fillRectAt(cx + 80, cy - TILE_SIZE * 3, this.game.areaWidth - (cx + 80), TILE_SIZE * 6, 0x000000);
	        // Outline the band.
	        this.game.drawRectAt(cx - TILE_SIZE * 5, cy - TILE_SIZE * 3, TILE_SIZE * 10, TILE_SIZE * 6, 0xCEBA8C);
	        break;
	    }

	    // Mode 5 stops at animLength - 1 and holds there. Mode 6 counts down and resets once the
	    // step goes below 0.
	    if (this.animMode == 5)
	    {
	        this.animStep++;
	     if (this.animStep == this.animLength)
	         this.animStep--;
	    }
	    else if (this.animMode == 6)
	    {
	     this.animStep--;
	     if (this.animStep < 0)
	         resetAction();
	    }
	}

	drawCountdown();

	// Reset the repaint request at the end of the gameplay paint.
	if (this.game.needsPaint)
	    this.game.needsPaint = false;
    }
    
    public void drawCursor(int type)
    {
	int wx = 0;
	int wy = 0;

	// Type 0 keeps four random markers near the player. Type 1 shows a marker on the player.
	if (type == 0)
	{
	    for (int i = 0; i < 4; i++)
	    {
		if (this.effectLives[i] > 0)
		{
		    wx = this.effectCols[i] * TILE_SIZE - this.offsetY + this.drawOffsetX - 6;
		    wy = this.effectRows[i] * TILE_SIZE - this.offsetX + this.drawOffsetY - 6;
		    // The player occupies tile id 490, so stepping onto an armed marker fires event 77 and
		    // clears that slot to -1.
		    if (this.tiles[this.effectRows[i] * this.mapWidth + this.effectCols[i]] == 490)
		    {
			spawnEffect(77, this.effectCols[i], this.effectRows[i], 0, 0, (byte)-1, 0);
			triggerIfInside(this.effectCols[i], this.effectRows[i], this.effectCols[i], this.effectRows[i], -1000);
			this.effectLives[i] = 0;
			this.effectCols[i] = -1;
			this.effectRows[i] = -1;
		    }
		    else
		    {
			this.game.drawImageAt(this.sprites[7], wx, wy);
		    }
		}
		else
		{
		    // Pick a random tile up to 3 steps ahead of the player.
		    int ranrech = this.game.randomRange(0, 4);
		    int hitx = 0;
		    int hity = 0;
		    // dir 0 steps +row, 1 steps -col, 2 steps -row and 3 steps +col.
		    switch (this.player.direction)
		    {
		    case 0:
		        hity = 1;
		        break;
		    case 1:
		        hitx = -1;
		        break;
		    case 2:
		        hity = -1;
		        break;
		    case 3:
		        hitx = 1;
		        break;
		    }
		    this.effectCols[i] = this.player.col + ranrech*hitx;
		    this.effectRows[i] = this.player.row + ranrech*hity;
		    if (this.effectCols[i] <= 0) this.effectCols[i] = 0;
		    if (this.effectRows[i] <= 0) this.effectRows[i] = 0;
		    if (this.effectCols[i] >= this.mapWidth) this.effectCols[i] = this.mapWidth - 1;
		    if (this.effectRows[i] >= this.mapHeight) this.effectRows[i] = this.mapHeight - 1;
		    // A slot is armed only on tile 250. Otherwise it is re-rolled on the next call.
		    if (this.tiles[this.effectRows[i] * this.mapWidth + this.effectCols[i]] == 250)
		    {
			this.effectLives[i] = 1;
		    }
		}
	    }
	}
	else if (type == 1)
	{
	    if (this.showPlayerMarker)
	    {
		// The player's direction is forced to 0 on every frame the marker is shown.
		this.player.direction = 0;
		wx = this.player.col * TILE_SIZE - this.offsetY + this.drawOffsetX;
		wy = this.player.row * TILE_SIZE - this.offsetX + this.drawOffsetY;
		this.game.drawImageAt(this.sprites[7], wx, wy);
	    }
	}
    }

    /**
     * Whether the player is currently moving.
     */
    private boolean isHeroMoving() {
	if (this.player.attack > 0)
	    return true;
	return false;
    }

    /**
     * Whether the slot type is the trap type 42.
     */
    private boolean isTrapTile(byte trapIndex)
    {
	if ((trapIndex >= 0) && (trapIndex == 42))
	    return true;
	return false;
    }

    /**
     * Draws the equipment icons with their cooldown bars and the buff icons.
     */
    public void drawStatusIcons() {
    	// Every y below subtracts 33, so this translate nets to zero. It must be undone at the
    	// end, or all later drawing shifts.
    	this.game.graphics.translate(0, 33);

	int i = 0;
	int dui = 0;
	for (; i < 3; i++)
	{
	    if (this.equipment[i] > -1)
	    {
		this.game.drawImageClipped(this.sprites[2], 5,
		    this.game.areaHeight - 47 + i * 13 + 6 - 33, this.equipment[i] * TILE_SIZE * 3 / 4, 0, TILE_SIZE * 3 / 4, TILE_SIZE * 3 / 4);
		if (this.skillCooldowns[this.equipment[i]] > 0)
		{
		    // The bar height is the cooldown scaled to the 12 px icon. For example, cooldown 5
		    // with priority 10 gives 6 px.
		    dui = this.skillCooldowns[this.equipment[i]] * TILE_SIZE * 3 / 4 / getPriority(this.equipment[i]);
		    this.game.fillRectAt(5, this.game.areaHeight - 47 + i * 13 + 6 - 33, TILE_SIZE * 3 / 4, dui, 0);
		}
	    }
	    // Only rows 0 and 1 carry buff icons.
	    if (i != 2)
	    {
		if (this.buffs[i] > -1)
		{
		    this.game.drawTileIcon(this.game.areaWidth - 17,
		    this.game.areaHeight - 47 + i * 13 + 6 - 33, this.buffs[i]);
		    this.game.drawDigits(this.game.images[1], this.game.areaWidth - 9,
		    this.game.areaHeight - 47 + i * 13 + 6 + 6 - 33, 5, 7, this.buffTurns[i], -1, -1);
		}
	    }
	}
	if (this.equipment[3] > -1)
	{
	    this.game.drawImageClipped(this.sprites[4],
	        this.game.originX - 9 + 3, this.game.areaHeight - 28 + 3 - 33, TILE_SIZE * 3 / 4 * this.equipment[3], 0, TILE_SIZE * 3 / 4, TILE_SIZE * 3 / 4);
	    // Equipment slot 3 keeps its cooldown at index + 16.
	    if ((this.skillCooldowns[this.equipment[3] + 16] > 0) && (!this.toggleSkillActive))
	    {
		dui = this.skillCooldowns[this.equipment[3] + 16] * TILE_SIZE * 3 / 4 / getBaseChance();
		this.game.fillRectAt(this.game.originX - 9 + 3,
		    this.game.areaHeight - 28 + 3 - 33, TILE_SIZE * 3 / 4, dui, 0);
	    }
	}
    	
    	this.game.graphics.translate(0, -33);
    }

    /**
     * Respawns the effects of the active buffs.
     */
    public void refreshBuffs() {
	if (this.statusTimers[0] > 0)
	    spawnEffect(48,
	        this.player.col, this.player.row, 0,
	        -TILE_SIZE * 2, (byte)-1, 0);

	if (this.statusTimers[1] > 0)
	{
	    spawnEffect(49, this.player.col, this.player.row, 0, 0, (byte)-1, 0);
	    this.player.steps = 4;
	    // posZoom = 16 / 4 = 4. Expiry restores zoom 2, which gives 8.
	    this.posZoom = TILE_SIZE / this.player.steps;
	    this.player.step = this.player.steps;
	}
	if (this.statusTimers[2] > 0)
	    spawnEffect(50,
	        this.player.col, this.player.row, 0,
	        -TILE_SIZE * 2, (byte)-1, 0);

	if (this.statusTimers[3] > 0)
	    spawnEffect(51,
	        this.player.col, this.player.row, 0,
	        0, (byte)-1, 0);

	if (this.statusTimers[4] > 0)
	    spawnEffect(52,
	        this.player.col, this.player.row, 0,
	        0, (byte)-1, 0);

	this.redrawNeeded = false;
    }

    /**
     * Per-frame update of buffs, timers, panels and messages.
     */
    public void updateTick() {
	int k = 0;
	int child = -1;
	int s = 0;
	int v = 0;
	if (this.toggleSkillActive)
	{
	    this.tickCounter(this.equipment[3] % 6);
	}
	
	// Standing in front of tile 250 for 10 frames triggers the equipped item.
	if (this.hasTarget)
	{
	    child = -1;
	    // Off the map (-1) is treated as 255, which never matches 250.
	    s = stepIndex(this.player.col, this.player.row, this.player.direction, 1);
	    if (s > -1)
	    {
		v = this.tiles[s];
	    }
	    else
	    {
		v =255;
	    }
	    if (v == 250)
	    {
		this.hoverX++;
		// Every 10th frame spent facing tile 250 fires equipment 4.
		if (this.hoverX == 10)
		{
		    addCounter(this.equipment[4], 1);
		    this.hoverX = 0;
		}
	    }
	}
	
	// Count down the short timer.
	if (this.graceTimer > -1)
	{
	    this.graceTimer--;
	    if (this.graceTimer == -1)
	    {
		this.graceTimer = -1;
	    }
	}
	int dn = 0;
	for (int i = 0; i < 12; i++)
	{
	    // Buff timers freeze while the player moves (attack > 0).
	    if ((this.statusTimers[i] > 0) && (this.player.attack == 0))
	    {
		// Buff 0 drains 3% every 10 ticks, but never below 1.
		if ((i == 0) && ((this.game.animationTick % (10 + k) == 0) && (this.game.choice <0)))
		{
		    // The drain is 3% of maxHp with a minimum of 1, capped so hp stays at least 1.
		    // For example, maxHp 200 gives 6, but with hp 4 only 3 is taken.
		    if (this.game.discounted)
		        k = this.player.maxHp * 3 / 100;
		    else
		        k = this.player.maxHp * 3 / 100;
		    if (k < 1)
		        k = 1;
		    if (this.player.hp - k < 1)
		        k = this.player.hp - 1;
		    if (this.state ==3)
		    {
		    }
		    else
		        applyTurnDamage(-k, true);
		}

        // Buff 4 drains 2% and reduces stats[2] by 5% every 20 ticks.
        if ((i == 4) && ((this.game.animationTick % 20 == 0) && (this.game.choice < 0)))
        {
            applyTurnDamage(-((this.player.maxHp * 2) / 100), true);
            // Integer percent: 40 drops to 38, and values below 20 lose nothing.
            this.stats[2] -= ((this.stats[2] * 5)/100);
            if (this.stats[2] < 0)
                this.stats[2] = 0;
        }
		
		dn++;
		if (this.state != 3)
		{
		    if ((this.cutsceneDelay == 0) && (this.game.choice < 0))
		    {
		        // Counting also pauses during cutscenes and while a choice is open.
		        this.statusTimers[i]--;
		    }
		    // A buff whose effect slot exists but was hidden gets its effect respawned.
		    if ((heldSlots[0] != null) && ((this.statusTimers[0] > 0) && (!heldSlots[0].inUse)))
		    {
		        spawnEffect(48,
		            this.player.col, this.player.row, 0,
		            -TILE_SIZE * 2, (byte)-1, 0);
		    }
		    if ((heldSlots[1] != null) && ((this.statusTimers[1] > 0) && (!heldSlots[1].inUse)))
		    {
		        spawnEffect(49,
		        this.player.col, this.player.row, 0, 0, (byte)-1, 0);
		    }
		    if ((heldSlots[2] != null) && ((this.statusTimers[2] > 0) && (!heldSlots[2].inUse)))
		    {
		        spawnEffect(50,
		        this.player.col, this.player.row, 0,
		        -TILE_SIZE * 2, (byte)-1, 0);
		    }
		    if ((heldSlots[3] != null) && ((this.statusTimers[3] > 0) && (!heldSlots[3].inUse)))
		    {
		        spawnEffect(51,
		        this.player.col, this.player.row, 0,TILE_SIZE/2, (byte)-1, 0);
		    }
		    if ((heldSlots[4] != null) && ((this.statusTimers[4] > 0) && (!heldSlots[4].inUse)))
		    {
		        spawnEffect(52,
		        this.player.col, this.player.row, 0, 0, (byte)-1, 0);
		    }
		}
	    }
	    else if (this.statusTimers[i] == 0)
	    {
		// 0 marks an expired timer awaiting cleanup, and -1 marks it inactive.
		if ((i == 0) || (i == 2) || (i == 3) || (i == 4))
		{
		    this.statusTimers[i] = -1;
		    if (heldSlots[i] != null)
		    {
		        heldSlots[i].inUse = false;
		        heldSlots[i] = null;
		    }
		    heldSlots[i] = null;
		}
		else if (i == 1)
		{
		    // Buff 1 expired: back to the normal speed.
		    if ((this.player.steps == 4) && (this.player.steps == this.player.step))
		    {
		        this.player.steps = 2;
		        this.player.step = 2;
		        this.posZoom = TILE_SIZE / this.player.steps;
		        this.statusTimers[i] = -1;
		        if (heldSlots[i] != null)
		        {
		            heldSlots[i].inUse = false;
		            heldSlots[i] = null;
		        }
		    }
		}
		else
		{
		    this.statusTimers[i] = -1;
		}
	    }
	}
	if (!this.game.active)
	{
	    drawHud();
	}

	// Only one of panels 2, 3 and 5 shows at a time, in that priority. Showing one zeroes the
	// others and cancels the combo panel.
	if (this.cooldowns[0] > 0)
	{
	    if (this.cooldowns[1] > 0)
	        this.cooldowns[1] = 0;
	    if (this.cooldowns[2] > 0)
	        this.cooldowns[2] = 0;
	    this.comboCount = -1;
	
	    drawPanel(2);
		this.cooldowns[0]--;
	}
	else if (this.cooldowns[1] > 0)
	{
	    if (this.cooldowns[0] > 0)
	        this.cooldowns[0] = 0;
	    if (this.cooldowns[2] > 0)
	        this.cooldowns[2] = 0;
	    this.comboCount = -1;
	    
	    drawPanel(3);
		this.cooldowns[1]--;
	}
	else if (this.cooldowns[2] > 0)
	{
	    if (this.cooldowns[0] > 0)
	        this.cooldowns[0] = 0;
	    if (this.cooldowns[1] > 0)
	        this.cooldowns[1] = 0;
	    this.comboCount = -1;
	    
	    drawPanel(5);
		this.cooldowns[2]--;
	}
	else if (this.comboCount > 0)
	{
	    this.cooldowns[0] = 0;
	    this.cooldowns[1] = 0;
	    this.cooldowns[2] = 0;
	    drawPanel(6);
		this.comboCount--;
	}

	if (this.delayTimer > 0)
	{
	    drawPanel(1);
		this.delayTimer--;
		if (this.delayTimer == 0)
		{
		}
	}

	// Timed message boxes at the right edge.
	int c = 0;
	int buttonTopPadding = 0;
	int boxX = 0;
	// There are four message slots, 26 px apart, from y = 36. Slot 2 sits at y = 88.
	for (c = 0; c < 4; c++)
	{
	    if (this.counters[c] > 0)
	    {
		boxX = this.game.areaWidth - 110;
		buttonTopPadding = 4;
		this.game.drawBeveledFrame(boxX, buttonTopPadding + 28 + 4 + c * 26, 110, 26, 3089956, 14126865, 8286734);
		if (this.messageKinds[c] > -1)
		{
		    this.game.drawBeveledFrame(boxX, buttonTopPadding + 28 + 4 + c * 26, 110, 26, 3089956, 14126865, 8286734);
		    if (this.game.getLevelValue(this.messageKinds[c]) < 20)
		        this.game.drawTextCentered(this.labels[c], boxX / 2, buttonTopPadding + 28 + 4 + 5 + c * 26 + 1, 0xFFFFFF);
		    else
		        this.game.drawTextCentered(this.labels[c], boxX / 2, buttonTopPadding + 28 + 4 + 5 + c * 26 + 1, this.game.getLevelColor(this.messageKinds[c]));
		}
		else if ((this.messageKinds[c] == -1) || (this.messageKinds[c] == -2))
		{
		    if (this.messageKinds[c] == -1)
		    {
		        // Kind -1 uses a wider 150 px box, extended 40 px to the left.
		        this.game.drawBeveledFrame(boxX - 40, buttonTopPadding + 28 + 4 + c * 26, 150, 26, 3089956, 14126865, 8286734);
		        this.game.drawTextCentered(this.labels[c],
		            boxX / 2 - 20, buttonTopPadding + 28 + 4 + 5 + c * 26 + 1, 0xFFFFFF);
		    }
		    else
		    {
		        this.game.drawBeveledFrame(boxX, buttonTopPadding + 28 + 4 + c * 26, 110, 26, 3089956, 14126865, 8286734);
		        this.game.drawTextCentered(this.labels[c], boxX / 2, buttonTopPadding + 28 + 4 + 5 + c * 26 + 1, 0xFFFFFF);
		    }
		}
		this.counters[c]--;
	    }
	}
	if (this.busy)
	{
	    drawPanel(this.alertPanel);

	    // Proceed to turn end.
	    checkTurnEnd();
	}

	// Debug output: map id, player position and speed.
	if (this.game.debugMode)
	{
	    this.game.drawDigits(this.game.images[1], 0, 1, 5, 7, this.game.mapId, 1, 0);
	    this.game.drawDigits(this.game.images[1], this.game.originX, 1, 5, 7, this.player.col, 0, -1);
	    this.game.drawDigits(this.game.images[1], this.game.originX + 10, 1, 5, 7, this.player.row, 0, -1);
	    this.game.drawDigits(this.game.images[1], this.game.originX + 22, 1, 5, 7, this.player.steps, 0, -1);
	}
    }

    static final byte DRAW_LAYERS = 3;

    int alertPanel;

    // Frames per tile step.
    int posZoom;

    static final byte MAX_DIR = 8;
    boolean showPlayerMarker;

    boolean forceRedraw;
    boolean flashing;


    public void drawHud() {
        int barWidth = 67;
        int energyWidth = 67;
        int digitShift = 20;
        int topShift = 10;
        // The mana track runs from x 22 to areaWidth - 23, so this width makes a full bar fill it
        // exactly; it is 195 pixels when areaWidth is 240.
        int manaWidth = this.game.areaWidth - 45;
        // The bars scale by integer division, so maxHp, maxEnergy and maxMana must be nonzero.
        // Example: hp 30 of maxHp 60 on the 67-pixel bar fills 33 pixels.
        int healthFill = this.player.hp * barWidth / this.player.maxHp;
        int energyFill = this.stats[2] * energyWidth / this.maxEnergy;
        int manaFill = this.stats[3] * manaWidth / this.maxMana;
        this.game.fillRectAt(5, 14 - topShift, 70, 26, 13661197);
        this.game.fillRectAt(6, 15 - topShift, 68, 10, 14927770);
        this.game.drawLineAt(6, 28 - topShift, 73, 28 - topShift, 5463148);
        this.game.drawLineAt(6, 29 - topShift, 73, 29 - topShift, 5463148);
        this.game.drawLineAt(6, 30 - topShift, 73, 30 - topShift, 5463148);
        this.game.drawLineAt(6, 31 - topShift, 73, 31 - topShift, 5463148);
        this.game.drawLineAt(6, 32 - topShift, 73, 32 - topShift, 5463148);
        // The grey track is drawn first so the coloured fill covers it from the left. No fill is
        // drawn when it rounds to zero.
        if (healthFill != 0) {
            this.game.drawLineAt(6, 28 - topShift, 6 + healthFill, 28 - topShift, 16646657);
            this.game.drawLineAt(6, 29 - topShift, 6 + healthFill, 29 - topShift, 16756081);
            this.game.drawLineAt(6, 30 - topShift, 6 + healthFill, 30 - topShift, 16515840);
            this.game.drawLineAt(6, 31 - topShift, 6 + healthFill, 31 - topShift, 13107200);
            this.game.drawLineAt(6, 32 - topShift, 6 + healthFill, 32 - topShift, 10813441);
        }

        this.game.drawLineAt(6, 35 - topShift, 73, 35 - topShift, 5463148);
        this.game.drawLineAt(6, 36 - topShift, 73, 36 - topShift, 5463148);
        this.game.drawLineAt(6, 37 - topShift, 73, 37 - topShift, 5463148);
        this.game.drawLineAt(6, 38 - topShift, 73, 38 - topShift, 5463148);
        if (energyFill != 0) {
            this.game.drawLineAt(6, 35 - topShift, 6 + energyFill, 35 - topShift, 968111);
            this.game.drawLineAt(6, 36 - topShift, 6 + energyFill, 36 - topShift, 196576);
            this.game.drawLineAt(6, 37 - topShift, 6 + energyFill, 37 - topShift, 902318);
            this.game.drawLineAt(6, 38 - topShift, 6 + energyFill, 38 - topShift, 37248);
        }

        // Always two digits: a tens digit of 0 is drawn when level is under 10, so 7 shows as
        // 0 and 7.
        if (this.player.level / 10 > 0) {
            this.game.drawDigits(this.numberFonts[2], 47 - digitShift, 15 - topShift, 6, 10, this.player.level / 10, 0, 1);
        } else {
            this.game.drawDigits(this.numberFonts[2], 47 - digitShift, 15 - topShift, 6, 10, 0, 0, 1);
        }

        this.game.drawDigits(this.numberFonts[2], 76 - digitShift, 15 - topShift, 6, 10, this.player.level % 10, 0, 1);
        this.game.drawImageAt(this.panelImages[14], 81 - digitShift, 14 - topShift);
        this.game.drawImageAt(this.panelImages[13], 55 - digitShift, 14 - topShift);
        // Everything up to the matching translate is shifted down 33 pixels. Each y subtracts 33
        // again, so the net screen position is the written y without the 33.
        this.game.graphics.translate(0, 33);
        this.game.drawRectAt(1, this.game.areaHeight - 40 - this.panelImages[3].getHeight() - 1 + 3 - 33, 20, 47, 0);
        this.game.drawRectAt(2, this.game.areaHeight - 40 - this.panelImages[3].getHeight() - 1 + 2 - 33, 18, 47, 15178264);
        this.game.fillRectAt(3, this.game.areaHeight - 40 - this.panelImages[3].getHeight() - 1 + 7 - 33, 16, 41, 0);
        this.game.drawImageAt(this.panelImages[3], 1, this.game.areaHeight - 39 - this.panelImages[3].getHeight() * 2 - 1 + 6 - 33);
        this.game.fillFramedRect(4, this.game.areaHeight - 37 - this.panelImages[3].getHeight() - 1 + 4 - 33, 14, 40, 0, 11575440);
        this.game.drawImageAt(this.panelImages[6], this.panelImages[3].getWidth() - 4, this.game.areaHeight - 39 - this.panelImages[3].getHeight() * 2 - 3 - 1 + 7 - 33);
        this.game.drawLineAt(5, this.game.areaHeight - 34 - 1 + 6 - 33, 17, this.game.areaHeight - 34 - 1 + 6 - 33, 11379088);
        this.game.drawLineAt(5, this.game.areaHeight - 34 + 18 - 33, 17, this.game.areaHeight - 34 + 18 - 33, 11379088);
        this.game.drawRectAt(this.game.areaWidth - 1 - this.panelImages[3].getWidth(), this.game.areaHeight - 40 - this.panelImages[3].getHeight() - 1 + 3 - 33, 20, 47, 0);
        this.game.drawRectAt(this.game.areaWidth - 1 - this.panelImages[3].getWidth() + 1, this.game.areaHeight - 40 - this.panelImages[3].getHeight() - 1 + 2 - 33, 18, 34, 15178264);
        this.game.fillRectAt(this.game.areaWidth - 1 - this.panelImages[3].getWidth() + 2, this.game.areaHeight - 40 - this.panelImages[3].getHeight() - 1 + 7 - 33, 16, 28, 0);
        this.game.drawImageAt(this.panelImages[3], this.game.areaWidth - 1 - this.panelImages[3].getWidth(), this.game.areaHeight - 39 - this.panelImages[3].getHeight() * 2 - 1 + 6 - 33);
        this.game.drawImageAt(this.panelImages[7], this.game.areaWidth + 3 - this.panelImages[3].getWidth() - this.panelImages[7].getWidth() + 1, this.game.areaHeight - 39 - this.panelImages[3].getHeight() * 2 - 3 - 1 + 7 - 33);
        this.game.drawRectAt(this.game.areaWidth - 1 - this.panelImages[3].getWidth() + 1, this.game.areaHeight - 9 - 33, 18, 9, 14056753);
        this.game.fillFramedRect(this.game.areaWidth - 1 - this.panelImages[3].getWidth() + 2 + 1, this.game.areaHeight - 37 - this.panelImages[3].getHeight() - 1 + 4 - 33, 14, 27, 0, 11575440);
        this.game.fillFramedRect(this.game.areaWidth - 1 - this.panelImages[3].getWidth() + 2, this.game.areaHeight - 8 - 33, 16, 7, 13026237, 1575944);
        this.game.drawImageAt(this.panelImages[3], this.game.areaWidth - 1 - this.panelImages[3].getWidth(), this.game.areaHeight - 9 - this.panelImages[3].getHeight() + 2 - 33);
        this.game.drawLineAt(this.game.areaWidth - 18, this.game.areaHeight - 34 + 5 - 33, this.game.areaWidth - 18 + 12, this.game.areaHeight - 34 + 5 - 33, 11379088);
        this.game.fillRectAt(this.game.originX - 9 + 3, this.game.areaHeight - 28 + 3 - 33, 12, 12, 0);
        this.game.drawRectAt(this.game.originX - 9, this.game.areaHeight - 28 - 33, 18, 18, 4930847);
        this.game.drawRectAt(this.game.originX - 9 + 1, this.game.areaHeight - 28 + 1 - 33, 16, 16, 13663540);
        this.game.drawRectAt(this.game.originX - 9 + 2, this.game.areaHeight - 28 + 2 - 33, 14, 14, 12829119);
        this.game.drawImageAt(this.panelImages[7], this.game.originX - 19, this.game.areaHeight - 28 - 33);
        this.game.drawImageAt(this.panelImages[6], this.game.originX + 8, this.game.areaHeight - 28 - 33);
        this.game.drawLineAt(21, this.game.areaHeight - 3 - 33, this.game.areaWidth - 22, this.game.areaHeight - 3 - 33, 13663283);
        this.game.drawLineAt(21, this.game.areaHeight - 2 - 33, this.game.areaWidth - 22, this.game.areaHeight - 2 - 33, 4867124);
        this.game.drawLineAt(21, this.game.areaHeight - 9 - 33, this.game.originX - this.panelImages[5].getWidth() / 2, this.game.areaHeight - 9 - 33, 4930850);
        this.game.drawLineAt(this.game.originX + this.panelImages[5].getWidth() / 2, this.game.areaHeight - 9 - 33, this.game.areaWidth - 22, this.game.areaHeight - 9 - 33, 4930850);
        this.game.drawLineAt(21, this.game.areaHeight - 8 - 33, this.game.originX - this.panelImages[5].getWidth() / 2, this.game.areaHeight - 8 - 33, 13663284);
        this.game.drawLineAt(this.game.originX + this.panelImages[5].getWidth() / 2, this.game.areaHeight - 8 - 33, this.game.areaWidth - 22, this.game.areaHeight - 8 - 33, 13663284);
        this.game.drawLineAt(21, this.game.areaHeight - 7 - 33, this.game.areaWidth - 22, this.game.areaHeight - 7 - 33, 8081410);
        this.game.drawLineAt(21, this.game.areaHeight - 9 + 2 - 33, 21, this.game.areaHeight - 9 + 5 - 33, 14056753);
        this.game.drawLineAt(this.game.areaWidth - 22, this.game.areaHeight - 9 + 2 - 33, this.game.areaWidth - 22, this.game.areaHeight - 9 + 5 - 33, 14056753);
        this.game.drawLineAt(22, this.game.areaHeight - 6 - 33, this.game.areaWidth - 23, this.game.areaHeight - 6 - 33, 12829119);
        this.game.drawLineAt(22, this.game.areaHeight - 5 - 33, this.game.areaWidth - 23, this.game.areaHeight - 5 - 33, 12829119);
        this.game.drawLineAt(22, this.game.areaHeight - 4 - 33, this.game.areaWidth - 23, this.game.areaHeight - 4 - 33, 12829119);
        if (manaFill != 0) {
            this.game.drawLineAt(22, this.game.areaHeight - 6 - 33, 22 + manaFill, this.game.areaHeight - 6 - 33, 7466600);
            this.game.drawLineAt(22, this.game.areaHeight - 5 - 33, 22 + manaFill, this.game.areaHeight - 5 - 33, 7466600);
            this.game.drawLineAt(22, this.game.areaHeight - 4 - 33, 22 + manaFill, this.game.areaHeight - 4 - 33, 7466600);
        }

        // Mana as a whole percentage; 30 of 120 gives 25.
        this.game.drawDigits(this.game.images[15], this.game.areaWidth - 11, this.game.areaHeight - 8 - 33, 5, 7, this.stats[3] * 100 / this.maxMana, 0, 0);
        this.game.drawImageAt(this.panelImages[5], this.game.originX - this.panelImages[5].getWidth() / 2, this.game.areaHeight - 4 - this.panelImages[5].getHeight() - 33);
        this.game.fillFramedRect(17, this.game.areaHeight - 37 - this.panelImages[3].getHeight() - 1 + 4 - 33, 9, 9, 13026237, 11903636);
        this.game.fillFramedRect(17, this.game.areaHeight - 37 - this.panelImages[3].getHeight() - 1 + 4 + 13 - 33, 9, 9, 13026237, 11903636);
        this.game.fillFramedRect(17, this.game.areaHeight - 37 - this.panelImages[3].getHeight() - 1 + 4 + 26 - 33, 9, 9, 13026237, 11903636);
        this.game.fillFramedRect(this.game.originX - 4, this.game.areaHeight - 13 - 1 - 33, 9, 9, 13026237, 11903636);
        this.game.drawDigits(this.game.images[15], this.game.originX, this.game.areaHeight - 13 - 33, 5, 7, 3, 0, 0);
        this.game.fillFramedRect(this.game.areaWidth - 1 - this.panelImages[3].getWidth() + 2 + 1 - 8, this.game.areaHeight - 37 - this.panelImages[3].getHeight() - 1 + 4 - 33, 9, 9, 13026237, 11903636);
        this.game.fillFramedRect(this.game.areaWidth - 1 - this.panelImages[3].getWidth() + 2 + 1 - 8, this.game.areaHeight - 37 - this.panelImages[3].getHeight() - 1 + 4 + 13 - 33, 9, 9, 13026237, 11903636);
        // These digits are fixed values, not read from any state.
        this.game.drawDigits(this.game.images[15], 21, this.game.areaHeight - 37 - this.panelImages[3].getHeight() - 1 + 4 + 1 - 33, 5, 7, 1, 0, 0);
        this.game.drawDigits(this.game.images[15], 21, this.game.areaHeight - 37 - this.panelImages[3].getHeight() - 1 + 4 + 1 + 13 - 33, 5, 7, 7, 0, 0);
        this.game.drawImageClipped(this.panelImages[18], 18, this.game.areaHeight - 37 - this.panelImages[3].getHeight() - 1 + 4 + 1 + 26 - 33, 0, 0, 7, 7);
        this.game.drawDigits(this.game.images[15], this.game.areaWidth - 1 - this.panelImages[3].getWidth() + 2 + 1 - 8 + 4, this.game.areaHeight - 37 - this.panelImages[3].getHeight() - 1 + 4 + 1 - 33, 5, 7, 9, 0, 0);
        this.game.drawImageClipped(this.panelImages[18], this.game.areaWidth - 1 - this.panelImages[3].getWidth() + 2 + 1 - 8 + 1, this.game.areaHeight - 37 - this.panelImages[3].getHeight() - 1 + 4 + 1 + 13 - 33, 7, 0, 7, 7);
        // The shift must be undone before drawStatusIcons, or it and every later draw land 33
        // pixels low.
        this.game.graphics.translate(0, -33);
        this.drawStatusIcons();
    }

    private void checkTurnEnd() {
        // Nothing happens until the animation tick passes 5. After that, busy is cleared in every
        // mode.
        if (this.game.animationTick > 5) {
            this.busy = false;
            // In mode 3, reaching the turn limit resets the combo and both counters.
            if (this.pendingMode == 3 && current >= turnLimit) {
                this.comboState = 0;
                this.turnLimit = 0;
                this.current = 0;
            }
                else if (this.pendingMode == 0 && this.game.mapId == 53 && !this.dirty) {
                    this.dirty = true;
                    this.game.loadResource(-1, 310);
                }
        }

    }

    private void drawNumber(Layout poiyo) {
        int Y = 0;
        int X = 0;
        // step is the age in ticks and steps the lifetime. Kinds 2 and up are aged but never
        // drawn.
        if (poiyo.step < poiyo.steps) {
            if (poiyo.kind < 2) {
                char[] Number = Integer.toString(poiyo.value).toCharArray();
                // Horizontally the cell centre; vertically 32 pixels above the cell top.
                X = poiyo.col * 16 + 8 - this.offsetY + this.drawOffsetX;
                Y = poiyo.row * 16 - this.offsetX - 32 + this.drawOffsetY;
                // For the first steps - 3 ticks the digits appear one per tick, with earlier digits
                // 5 pixels higher and the newest on the base line. Reading Number[step] relies
                // on steps - 3 not exceeding the digit count.
                if (poiyo.step < poiyo.steps - 3) {
                    // Half the text width, used to centre the number; 3 digits give 13.
                    int tX = Number.length * 9 / 2;

                    for(int tY = 0; tY < poiyo.step; ++tY) {
                        // Subtracting 48 turns the digit character into its glyph index. Each
                        // glyph is 8 by 9 pixels, so '7' starts at column 56.
                        this.game.drawImageClipped(this.numberFonts[poiyo.kind], X - tX + tY * 8, Y - 5, (Number[tY] - 48) * 8, 0, 8, 9);
                    }

                    this.game.drawImageClipped(this.numberFonts[poiyo.kind], X - tX + poiyo.step * 8, Y, (Number[poiyo.step] - 48) * 8, 0, 8, 9);
                } else {
                    // The last 3 ticks of the lifetime show the whole value at once.
                    this.game.drawDigits(this.numberFonts[poiyo.kind], X, Y - 3, 8, 9, poiyo.value, 0, 0);
                }
            }

            ++poiyo.step;
        } else {
            poiyo.inUse = false;
            poiyo.tick = 0;
        }

    }

    private void stepAnimation(Layout poiyo) {
        int cY = poiyo.tick;
        int X = 0;
        int Y = 0;
        byte tY = poiyo.kind;
        byte tId = this.cachedFrames[tY][1];
        int i;
        // Kinds 46 and 48 to 52 follow the player. Other kinds are anchored to a cell centre, 4
        // pixels up for kinds 43 and 44 and 4 pixels down otherwise.
        if (tY != 48 && tY != 49 && tY != 50 && tY != 51 && tY != 52) {
            if (tY == 46) {
                X = this.player.pixelX;
                Y = this.player.pixelY;
            } else if (tY != 43 && tY != 44) {
                X = poiyo.col * 16 + 8;
                Y = poiyo.row * 16 + 8 + 4;
            } else {
                X = poiyo.col * 16 + 8;
                Y = poiyo.row * 16 + 8 - 4;
            }
        } else {
            X = this.player.pixelX;
            Y = this.player.pixelY;
        }

        // offsetY is subtracted from x and offsetX from y, the same pairing every screen
        // conversion in this class uses.
        X += poiyo.drawX - this.offsetY + this.drawOffsetX;
        Y += poiyo.drawY - this.offsetX + this.drawOffsetY;
        i = 0;
        int tY2 = 1;

        for(int j = 0; j < tId; ++j) {
            // bodyData for a kind holds one record of 3 × frame-count bytes per part (x offsets, y
            // offsets, image ids, each indexed by frame). A frame table follows with part-count
            // entries per frame, and this reads slot j of frame cY. Example: 4 frames, 3 parts,
            // frame 2, slot 1 gives 4*3*3 + 2*3 + 1 = 43.
            byte k = this.bodyData[tY][this.cachedFrames[tY][2] * 3 * this.cachedFrames[tY][1] + cY * tId + j];
            // A negative slot means this frame uses fewer parts than the kind allows.
            if (k > -1) {
                // Start of part k's record. With 4 frames and k = 2 it is 24, so x sits at 24 +
                // cY, y at 28 + cY and the image id at 32 + cY.
                int l = this.cachedFrames[tY][2] * 3 * k;
                byte m = this.bodyData[tY][l + this.cachedFrames[tY][2] * 2 + cY];
                if (m > -1) {
                    // beam parts are repeated upwards across the screen
                    if (tY >= 34 && tY <= 37 && (m == 7 || m == 8)) {
                        // Beam parts repeat their image every 10 pixels upward. areaHeight / 10 +
                        // 8 copies (40 for a 320-pixel area) cover the screen above the part.
                        i = 10;
                        tY2 = this.game.areaHeight / i + 8;
                        int opoiyoX = X - this.bodyData[tY][l + this.cachedFrames[tY][2] * 0 + cY];
                        if (m == 7) {
                            // The colour strips run from the screen top to 10 pixels below the
                            // part's drawn y.
                            this.game.fillRectAt(opoiyoX, 0, 7, Y - this.bodyData[tY][l + this.cachedFrames[tY][2] * 1 + cY] + i, 546173);
                            this.game.fillRectAt(opoiyoX + 1, 0, 5, Y - this.bodyData[tY][l + this.cachedFrames[tY][2] * 1 + cY] + i, 12839679);
                            this.game.fillRectAt(opoiyoX + 2, 0, 3, Y - this.bodyData[tY][l + this.cachedFrames[tY][2] * 1 + cY] + i, 2066108);
                            this.game.fillRectAt(opoiyoX + 3, 0, 1, Y - this.bodyData[tY][l + this.cachedFrames[tY][2] * 1 + cY] + i, 16777215);
                        } else if (m == 8) {
                            this.game.fillRectAt(opoiyoX, 0, 3, Y - this.bodyData[tY][l + this.cachedFrames[tY][2] * 1 + cY] + i, 546173);
                            this.game.fillRectAt(opoiyoX + 1, 0, 1, Y - this.bodyData[tY][l + this.cachedFrames[tY][2] * 1 + cY] + i, 2066108);
                        }
                    } else if (tY >= 39 && tY <= 42 && (m == 10 || m == 11)) {
                        i = 10;
                        tY2 = this.game.areaHeight / i + 8;
                        int opoiyoX = X - this.bodyData[tY][l + this.cachedFrames[tY][2] * 0 + cY];
                        if (m == 10) {
                            this.game.fillRectAt(opoiyoX, 0, 7, Y - this.bodyData[tY][l + this.cachedFrames[tY][2] * 1 + cY] + i, 546173);
                            this.game.fillRectAt(opoiyoX + 1, 0, 5, Y - this.bodyData[tY][l + this.cachedFrames[tY][2] * 1 + cY] + i, 12839679);
                            this.game.fillRectAt(opoiyoX + 2, 0, 3, Y - this.bodyData[tY][l + this.cachedFrames[tY][2] * 1 + cY] + i, 2066108);
                            this.game.fillRectAt(opoiyoX + 3, 0, 1, Y - this.bodyData[tY][l + this.cachedFrames[tY][2] * 1 + cY] + i, 16777215);
                        } else if (m == 11) {
                            this.game.fillRectAt(opoiyoX, 0, 3, Y - this.bodyData[tY][l + this.cachedFrames[tY][2] * 1 + cY] + i, 546173);
                            this.game.fillRectAt(opoiyoX + 1, 0, 1, Y - this.bodyData[tY][l + this.cachedFrames[tY][2] * 1 + cY] + i, 2066108);
                        }
                    } else {
                        // Only n = 0 runs here, so an i of 10 left over from an earlier beam part
                        // adds no offset.
                        tY2 = 1;
                    }

                    for(int n = 0; n < tY2; ++n) {
                        byte imageSet = this.imageIds[tY];
                        this.game.drawImageAt(this.effectSheets[imageSet][m], X - this.bodyData[tY][l + this.cachedFrames[tY][2] * 0 + cY], Y - this.bodyData[tY][l + this.cachedFrames[tY][2] * 1 + cY] - n * i);
                    }
                }
            }
        }

        // step counts ticks, and the effect ends once it reaches steps.
        ++poiyo.step;
        if (poiyo.step >= poiyo.steps) {
            poiyo.inUse = false;
            // Kinds 0 to 42 clear paused when they finish; higher kinds leave it alone.
            if (tY >= 0 && tY <= 42) {
                this.paused = false;
            }
        } else if (poiyo.direction > -1) {
            // The event check uses the current cell before the step, and runs only when value is
            // nonzero.
            if (poiyo.value != 0) {
                this.checkEffectHit(poiyo, poiyo.col, poiyo.row);
            }

            // 0 moves up, 1 right, 2 down, 3 left, one cell per tick; other values stay put.
            switch (poiyo.direction) {
                case 0:
                    --poiyo.row;
                    break;
                case 1:
                    ++poiyo.col;
                    break;
                case 2:
                    ++poiyo.row;
                    break;
                case 3:
                    --poiyo.col;
            }
        }

        // tick is the frame index and wraps at the frame count in cachedFrames[kind][2].
        ++poiyo.tick;
        if (poiyo.tick >= this.cachedFrames[tY][2]) {
            poiyo.tick = 0;
        }

    }

    private void drawCursor(int opoiyoX, int opoiyoY, int posOffset) {
        // Out-of-range offsets fall back to 0, which keeps the index within sprites 8 to 11.
        if (posOffset < 0 || posOffset > 3) {
            posOffset = 0;
        }

        // Centred on the point, then shifted one more pixel up and left.
        this.game.drawImageAt(this.sprites[posOffset + 8], opoiyoX - this.sprites[posOffset + 8].getWidth() / 2 - 1, opoiyoY - this.sprites[posOffset + 8].getHeight() / 2 - 1);
    }

    private void drawUnit(short id, boolean effect) {
        int oX = 0;
        int oY = 0;
        int opoiyoY = 0;
        int opoiyoX = 0;
        TimedNode node = null;
        // 490 is the player, 330 and up the enemies, 300 and up the npcs
        if (id == 490) {
            node = this.player;
        } else if (id >= 330) {
            node = this.speakers[id - 330];
        } else if (id >= 300) {
            node = this.npcs[id - 300];
        }

        // Ids below 300 leave node null, so callers must pass 300 or more. Enemy id 330 maps to
        // index 0.
        if (!node.active) {
            return;
        }

        opoiyoX = node.pixelX - this.offsetY + this.drawOffsetX;
        opoiyoY = node.pixelY - this.offsetX + this.drawOffsetY;
        if (effect) {
            if (id >= 300 && id < 330) {
                // An NPC shows a health bar instead of the cursor while hp is positive and
                // column 9 is 5 to 8. Example: hp 5 of maxHp 20 on a 16-pixel bar fills 4
                // pixels; maxHp must be nonzero.
                if (node.hp <= 0 || this.tables.unitRows[node.index][9] < 5 || this.tables.unitRows[node.index][9] >= 9) {
                    this.drawCursor(opoiyoX, opoiyoY, this.tables.unitRows[node.index][1]);
                    if (this.tables.unitRows[node.index][9] == 10) {
                        // Column 9 of 10 also draws the two bonus images at fixed world points,
                        // converted like any unit position.
                        this.game.drawImageAt(this.bonusImages[0], 288 - this.offsetY + this.drawOffsetX, 0 - this.offsetX + this.drawOffsetY);
                        this.game.drawImageAt(this.bonusImages[1], 80 - this.offsetY + this.drawOffsetX, 0 - this.offsetX + this.drawOffsetY);
                    }
                } else {
                    // Column 9 of 6 gives a 48-pixel bar, any other value 16. Column 2 lifts the
                    // bar above the unit.
                    oX = this.tables.unitRows[node.index][9] == 6 ? 48 : 16;
                    byte size = this.tables.unitRows[node.index][2];
                    this.game.drawLineAt(opoiyoX - oX / 2, opoiyoY - size - 5, opoiyoX - oX / 2 + oX, opoiyoY - size - 5, 0);
                    this.game.drawLineAt(opoiyoX - oX / 2, opoiyoY - size - 5 + 1, opoiyoX - oX / 2 + oX, opoiyoY - size - 5 + 1, 0);
                    this.game.drawLineAt(opoiyoX - oX / 2, opoiyoY - size - 5, opoiyoX - oX / 2 + node.hp * oX / node.maxHp, opoiyoY - size - 5, 16711680);
                    this.game.drawLineAt(opoiyoX - oX / 2, opoiyoY - size - 5 + 1, opoiyoX - oX / 2 + node.hp * oX / node.maxHp, opoiyoY - size - 5 + 1, 16711680);
                }
            } else if (id < 350) {
                this.drawCursor(opoiyoX, opoiyoY, this.tables.objectRows[node.index][1]);
            } else if (id >= 490) {
                this.drawCursor(opoiyoX, opoiyoY, 0);
                oX = 0;
            }
        }

        // Enemy markers are drawn only while game.active is false.
        if (id >= 330 && id < 350 && !this.game.active) {
            oX = -1;
            if (this.tables.speakerTypes[node.index] == 0) {
                byte selected = this.selection;
                // Blinks: shown on ticks 0 to 3 of every 8.
                if (this.game.animationTick % 8 < 4) {
                    if (selected == 0) {
                        this.game.drawImageAt(this.effectImages[5 + selected], opoiyoX - this.effectImages[5 + selected].getWidth() / 2, opoiyoY - this.tables.objectRows[node.index][2] - this.effectImages[5 + selected].getHeight() - 1 - 4 - 3);
                    } else if (selected == 1) {
                        if (this.isQuestComplete(0, this.lastIndex)) {
                            this.game.drawImageAt(this.effectImages[10], opoiyoX - this.effectImages[10].getWidth() / 2, opoiyoY - this.tables.objectRows[node.index][2] - this.effectImages[10].getHeight() - 1 - 4 - 3);
                        } else {
                            this.game.drawImageAt(this.effectImages[5 + selected], opoiyoX - this.effectImages[5 + selected].getWidth() / 2, opoiyoY - this.tables.objectRows[node.index][2] - this.effectImages[5 + selected].getHeight() - 1 - 4 - 3);
                        }
                    }
                }
            } else if (this.tables.speakerTypes[node.index] == 1) {
                byte cId = this.flags[this.tables.speakerQuests[node.index]];
                if (this.game.animationTick % 8 < 4) {
                    if (cId == 0) {
                        this.game.drawImageAt(this.effectImages[7 + cId], opoiyoX - this.effectImages[7 + cId].getWidth() / 2, opoiyoY - this.tables.objectRows[node.index][2] - this.effectImages[7 + cId].getHeight() - 1 - 4 - 3);
                    } else if (cId == 1) {
                        if (this.isQuestComplete(this.tables.speakerTypes[node.index], this.tables.speakerQuests[node.index])) {
                            this.game.drawImageAt(this.effectImages[11], opoiyoX - this.effectImages[11].getWidth() / 2, opoiyoY - this.tables.objectRows[node.index][2] - this.effectImages[11].getHeight() - 1 - 4 - 3);
                        } else {
                            this.game.drawImageAt(this.effectImages[7 + cId], opoiyoX - this.effectImages[7 + cId].getWidth() / 2, opoiyoY - this.tables.objectRows[node.index][2] - this.effectImages[7 + cId].getHeight() - 1 - 4 - 3);
                        }
                    }
                }
            }

            // Column 3 picks the icon: 1, 2 and 10 select strip cells 1, 3 and 0, and 4 uses a
            // separate image. A value of 3, or any value not listed, hides it.
            switch (this.tables.objectRows[node.index][3]) {
                case 1:
                    oX = 1;
                    break;
                case 2:
                    oX = 3;
                    break;
                case 3:
                    oX = -1;
                    break;
                case 4:
                    oX = 4;
                    break;
                case 10:
                    oX = 0;
            }

            oY = 0;
            if (oX > -1) {
                byte size = this.tables.objectRows[node.index][2];
                // The icon drops one pixel on ticks 5 to 7 of every 8.
                if (this.game.animationTick % 8 > 4) {
                    oY = 1;
                }

                this.game.drawImageAt(this.effectImages[4], opoiyoX - this.effectImages[4].getWidth() - 5, opoiyoY - size - this.effectImages[4].getHeight() - 1);
                if (oX != 4) {
                    // Icons in the strip are 11 pixels wide, so cell oX starts at 11 × oX.
                    this.game.drawImageClipped(this.effectImages[9], opoiyoX - this.effectImages[4].getWidth() - 1, opoiyoY - size - this.effectImages[4].getHeight() + 3 + oY, 11 * oX, 0, 11, 11);
                } else {
                    this.game.drawImageAt(this.effectImages[12], opoiyoX - this.effectImages[4].getWidth() - 1, opoiyoY - size - this.effectImages[4].getHeight() + 3 + oY);
                }
            }
        }

        // Drawn last, so the unit sprite covers any part of the cursor or markers it overlaps.
        this.drawEntity(node, opoiyoX, opoiyoY);
    }

    int                        attr;

    /**
     * Draws one node at (px, py) and advances its animation state. It picks the animation from the
     * node type, phase and modes, steps frameIndex, draws every layer of the current frame, then
     * applies frame-timed effects and phase changes.
     */
    public void drawEntity(TimedNode nd, int px, int py)
    {
        byte ra = 0;
        byte tidx = 0;
        int ridx = 0;
        int dnum = 0;
        byte ntyc = -1;
        int road;
        // id selects the table. Below 330 the node is a unit. From 330 to 349 it is an NPC,
        // whose sprite sets follow the unit sets. From 350 the node index is the set itself. Set 0
        // uses the hero sheet tables and its own frame handling throughout.
        if (nd.id < 330) {
            road = nd.index + 2;
            tidx = tables.unitRows[road - 2][4];
            ntyc = tables.unitRows[nd.index][9];
            ra = tables.unitRows[nd.index][0];
        } else if (nd.id < 350) {
            road = nd.index + 2 + tables.unitTypeCount;
            tidx = tables.objectRows[nd.index][4];
            ntyc = tables.objectRows[nd.index][5];
            ra = tables.objectRows[nd.index][0];
        } else {
            road = nd.index;
        }
        // first animation of this sprite set
        int index = tables.frameStarts[road];
        // ra 1 to 32 step to the next animation in every phase but 0. The second test can
        // therefore only match ra 50 to 54, and only in phase 1.
        if (ra > 0 && ra < 33 && nd.phase != 0) {
            index++;
        } else if ((ra > 20 && ra < 33 || ra == 50 || ra == 51 || ra == 52 || ra == 53 || ra == 54) && nd.phase == 1) {
            index++;
        }
        if (bossMode && ra == 50) {
            index += 3;
        }
        if (nd.phase == 2) {
            dnum = nd.tick;
            if (road == 0) {
                if (nd.attack > 0) {
                    index += 12 + nd.attack;
                } else if (attackStep == 1) {
                    index += 3;
                } else if (attackStep == 2) {
                    index += 4;
                } else {
                    if (game.arrangement > 0) {
                        // Example: attackStep 3 with arrangement 1 adds 5, and with arrangement 2
                        // adds 7. Difficulty 4 adds one more.
                        index += 3 + (attackStep - 3) + game.arrangement * 2;
                        // Animations in this range are loaded on first use from
                        // "h/<charIndex>_<index>.ani". The test uses the absolute index value.
                        if ((index == 5 + 2 * (game.arrangement - 1) || index == 6 + 2 * (game.arrangement - 1)) && animHeaders[index] == null) {
                            loadResource(-2, new StringBuffer().append("h/").append(game.charIndex).append("_").append(index).append(".ani").toString(), index, 0);
                        }
                    }
                    // animation not available: fall back to the first mode
                    if (animHeaders[index] == null) {
                        // This writes the attackStep field itself, so the fallback sticks. Later
                        // draws and castSpell also treat the hero as mode 1.
                        attackStep = 1;
                        index = tables.frameStarts[road];
                        index += 3;
                    }
                }
            } else {
                if (ra == 30 || ra == 31 || ra == 32) {
                    if (nd.attack == 2) {
                        index += 4;
                    } else if (nd.attack == 1) {
                        index += 3;
                    } else {
                        // A negative attr is reset to 0 in the field itself before it offsets the
                        // animation.
                        if (attr < 0) {
                            attr = 0;
                        }
                        index += 1 + attr;
                    }
                } else {
                    if (ra == 21) {
                        if (nd.attack == 2) {
                            index += 5;
                        } else if (nd.attack == 1) {
                            index += 4;
                        } else {
                            index += 1 + attr;
                        }
                    } else if (ra == 22) {
                        if (bonusActive) {
                            index += 6;
                        } else if (nd.attack == 1) {
                            index += 2;
                        } else {
                            index++;
                        }
                    } else if (ra == 23) {
                        if (nd.attack == 2) {
                            index += 2;
                        } else if (nd.attack == 1) {
                            index += 2;
                        } else {
                            index++;
                        }
                    } else {
                        if (nd.attack == 3) {
                            index += 4;
                        } else if (nd.attack == 2) {
                            index += 3;
                        } else if (nd.attack == 1) {
                            index += 2;
                        } else {
                            index++;
                        }
                    }
                }
            }
        } else {
            if (road == 0) {
                // idleTicks counts up to a cap of 5 while the hero is drawn outside phase 2.
                // Finishing an attack resets it to 0.
                idleTicks++;
                if (idleTicks > 5) {
                    idleTicks = 5;
                }
                if (nd.phase == 0) {
                    nd.tick++;
                    if (nd.tick >= animHeaders[index][2]) {
                        nd.tick = 0;
                    }
                    dnum = nd.tick;
                } else if (nd.phase == 3) {
                    dnum = nd.tick / 2;
                    nd.tick++;
                    if (nd.tick >= animHeaders[index][2] * 2) {
                        nd.tick = 0;
                    }
                } else if (nd.phase == 6) {
                    dnum = nd.tick;
                    nd.tick++;
                    if (nd.tick >= animHeaders[index][2]) {
                        nd.tick = 0;
                    }
                } else if (nd.phase == 4) {
                    index += 2;
                    dnum = nd.tick;
                } else if (nd.phase == 5) {
                    // Phase 5 plays animation +19 once, then hands over to phase 3 starting at
                    // frame 0.
                    index += 19;
                    nd.tick++;
                    if (nd.tick >= animHeaders[index][2]) {
                        nd.tick = 0;
                        nd.phase = 3;
                    }
                    dnum = nd.tick;
                } else {
                    // frameIndex is not advanced here. An index past the end is pulled back to
                    // frame 2.
                    index++;
                    if (nd.tick >= animHeaders[index][2]) {
                        nd.tick = 2;
                    }
                    dnum = nd.tick;
                }
            } else {
                if (nd.phase == 0) {
                    if (bossMode) {
                        // The boss animation plays once and then holds its last frame. Other sets
                        // in boss mode keep dnum at 0.
                        if (ra == 50) {
                            dnum = nd.tick;
                            nd.tick++;
                            if (nd.tick >= animHeaders[index][2]) {
                                nd.tick = animHeaders[index][2] - 1;
                            }
                        }
                    } else {
                        if (ra == 22 && bonusActive) {
                            index += 6;
                        }

                        dnum = nd.tick / 2;
                        nd.tick++;
                        if (nd.tick >= animHeaders[index][2] * 2) {
                            nd.tick = 0;
                        }
                    }

                    // frameIndex may still hold a position from another animation, so a dnum past
                    // the end restarts at frame 0.
                    if (dnum >= animHeaders[index][2]) {
                        dnum = 0;
                    }
                } else if (nd.phase == 4) {
                    if (ntyc >= 5 && ntyc < 10) {
                        index += 2;
                        dnum = nd.tick;
                    } else if (ntyc == 11 && bonusActive) {
                        index += 2;
                    }
                } else if (nd.phase == 7) {
                    nd.tick++;
                    if (ra == 23) {
                        index += 3;
                        // Each time the charge animation ends it counts one charge and loops back
                        // to frame 7, so only frames 7 onwards repeat.
                        if (nd.tick >= animHeaders[index][2]) {
                            chargeCounter++;
                            nd.tick = 7;
                        }
                    }
                    dnum = nd.tick;
                } else if (nd.phase == 8) {
                    nd.tick++;
                    if (ra == 23) {
                        index += 4;
                        if (nd.tick >= animHeaders[index][2]) {
                            nd.tick = 0;
                        }
                    }
                    dnum = nd.tick;
                } else {
                    nd.tick++;
                    if (bonusActive && ra == 22) {
                        index += 5;
                    }
                    // Sets 50 to 53 loop from frame 2, so frames 0 and 1 play only on entry. Every
                    // set returns to phase 0 once frameCount reaches frameLimit.
                    if (ra == 50 || ra == 51 || ra == 52 || ra == 53) {
                        if (nd.tick >= animHeaders[index][2]) {
                            nd.tick = 2;
                        }
                    } else {
                        if (nd.tick >= animHeaders[index][2]) {
                            nd.tick = 0;
                        }
                    }
                    dnum = nd.tick;
                    if (nd.cooldown >= nd.delay) {
                        nd.phase = 0;
                    }
                }
            }
        }
        // Drawing Preparation
        int dletter;
        // Mode 2 shares one strip between two directions, so direction 3 uses strip 1. Mode 1 has
        // a single strip for all directions, and any other value has one strip per direction.
        if (animHeaders[index][0] == 2) {
            dletter = nd.direction / 2;
        } else if (animHeaders[index][0] == 1) {
            dletter = 0;
        } else {
            dletter = nd.direction;
        }

        byte dj = animHeaders[index][1];
        // Each direction owns one block of aniFrames: frames*3*layers entries of per-layer x, y
        // and texture rows, then frames*layers entries listing which layer each frame slot draws.
        // With 4 frames and 2 layers a block is 24 + 8 = 32 entries, so direction strip 1 starts
        // at 32.
        int d2 = (animHeaders[index][2] * 3 * animHeaders[index][1] + animHeaders[index][2] * dj) * dletter;
        for (int j = 0; j < dj; j++) {
            // Layer id for slot j of frame dnum, read from the list that follows the coordinate
            // rows. -1 means the slot is empty.
            byte count = animData[index][d2 + animHeaders[index][2] * 3 * animHeaders[index][1] + dnum * dj + j];
            if (count > -1) {
                // A layer's rows are each frames long and stored as x, y, texture in turn, so
                // layer c starts at frames*3*c. With 4 frames, layer 1's x row starts at 12, its y
                // row at 16 and its texture row at 20.
                int ten = animHeaders[index][2] * 3 * count;
                int dt = animData[index][d2 + ten + animHeaders[index][2] * 2 + dnum]; // Texture ID
                if (dt > -1) {
                    if (road == 0) {
                        ridx = mapIndexGroup(dt);
                        // Hero texture ids are global. imageTexture picks the image, and
                        // firstIndexOf gives its first id, which turns dt into an index inside
                        // that image.
                        dt -= mapBaseCode(ridx);
                        game.drawImageClipped(spriteImages[road][ridx], px - animData[index][d2 + ten + animHeaders[index][2] * 0 + dnum], py - animData[index][d2 + ten + animHeaders[index][2] * 1 + dnum], tables.heroClipX[ridx][dt], tables.heroClipY[ridx][dt], tables.heroClipW[ridx][dt], tables.heroClipH[ridx][dt]);
                    } else {
                        if (nd.id < 330) {
                            ridx = 0;
                            if (tidx == 0) {
                                // For these unit types with tidx 0 the textures are split over two
                                // images. Ids at or above the split point belong to image 1 and
                                // are rebased. Example for ra 30: texture 60 becomes image 1,
                                // texture 5.
                                if (ra == 24) {
                                    if (dt < 32) {
                                        ridx = 0;
                                    } else {
                                        ridx = 1;
                                        dt -= 32;
                                    }
                                } else if (ra == 26) {
                                    if (dt < 29) {
                                        ridx = 0;
                                    } else {
                                        ridx = 1;
                                        dt -= 29;
                                    }
                                } else if (ra == 27) {
                                    if (dt < 35) {
                                        ridx = 0;
                                    } else {
                                        ridx = 1;
                                        dt -= 35;
                                    }
                                } else if (ra == 30) {
                                    if (dt < 55) {
                                        ridx = 0;
                                    } else {
                                        ridx = 1;
                                        dt -= 55;
                                    }
                                } else if (ra == 31) {
                                    if (dt < 65) {
                                        ridx = 0;
                                    } else {
                                        ridx = 1;
                                        dt -= 65;
                                    }
                                } else if (ra == 32) {
                                    if (dt < 53) {
                                        ridx = 0;
                                    } else {
                                        ridx = 1;
                                        dt -= 53;
                                    }
                                } else {
                                    ridx = 0;
                                }
                            }
                        } else if (nd.id < 350) {
                            ridx = 0;
                        }

                        if (road != 0) {
                            switch (ridx) {
                                case 0:
                                    game.drawImageClipped(spriteImages[road][ridx], px - animData[index][d2 + ten + animHeaders[index][2] * 0 + dnum], py - animData[index][d2 + ten + animHeaders[index][2] * 1 + dnum], tables.clipX0[road][dt], tables.clipY0[road][dt], tables.clipW0[road][dt], tables.clipH0[road][dt]);
                                    break;
                                case 1:
                                    game.drawImageClipped(spriteImages[road][ridx], px - animData[index][d2 + ten + animHeaders[index][2] * 0 + dnum], py - animData[index][d2 + ten + animHeaders[index][2] * 1 + dnum], tables.clipX1[road][dt], tables.clipY1[road][dt], tables.clipW1[road][dt], tables.clipH1[road][dt]);
                                    break;
                                case 2:
                                    game.drawImageClipped(spriteImages[road][ridx], px - animData[index][d2 + ten + animHeaders[index][2] * 0 + dnum], py - animData[index][d2 + ten + animHeaders[index][2] * 1 + dnum], tables.clipX2[road][dt], tables.clipY2[road][dt], tables.clipW2[road][dt], tables.clipH2[road][dt]);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        if (nd.phase == 2) {
            if (road == 0) {
                // While lastTurn is positive the hero's frame 1 is held. The step back here
                // cancels the advance below, once per remaining turn.
                if (lastTurn > 0 && nd.tick == 1) {
                    nd.tick--;
                    lastTurn--;
                }
                // The spell resolves three frames before the end of a plain attack (attack below
                // 1), and only in state 1.
                if (state == 1 && nd.attack < 1 && nd.tick == animHeaders[index][2] - 3) {
                    castSpell();
                }
            } else if (nd.id < 330) {
                byte d3 = tables.unitRows[nd.index][5];
                // Melee types push back on frame 3, and types with unitInfo[5] above 0 push back
                // on frame 4. pushBack is given the negated power.
                if (d3 == 0 && tables.unitRows[nd.index][9] < 10 && nd.tick == 3) {
                    applyTurnDamage(-((Config) nd).power, false);
                } else if (d3 == 0 && tables.unitRows[nd.index][9] >= 26 && tables.unitRows[nd.index][9] <= 32 && nd.tick == 3) {
                    applyTurnDamage(-((Config) nd).power, false);
                } else if (d3 > 0 && nd.tick == 4) {
                    applyTurnDamage(-((Config) nd).power, false);
                }
            }
            // The advance happens after drawing, so the frame drawn this tick is the one selected
            // above. The end of the attack clears attack and returns the node to phase 0.
            nd.tick++;
            if (nd.tick >= animHeaders[index][2]) {
                nd.tick = 0;
                nd.attack = 0;
                if (road == 0) {
                    hitCount = 0;
                    idleTicks = 0;
                    nd.phase = 0;
                } else if (nd.id < 330) {
                    nd.phase = 0;
                } else {
                    nd.phase = 0;
                }
            }
        } else if (nd.phase == 4) {
            nd.tick++;
            if (nd.tick >= animHeaders[index][2]) {
                // The hero's death animation holds its last frame. Other nodes release their tile
                // and reset once it ends.
                if (road == 0) {
                    nd.tick = animHeaders[index][2] - 1;
                } else {
                    // Type 6 also writes 250 into the tiles to its left and right before its own
                    // tile is released.
                    if (ntyc == 6) {
                        tiles[nd.row * mapWidth + nd.col + 1] = 250;
                        tiles[nd.row * mapWidth + nd.col - 1] = 250;
                    }
                    removeActor(nd, true);
                    nd.reset();
                    actionTimer = 0;
                }
            }
        }
    }

    /**
     * Maps direction 0 to 3 to a move by s2: 0 up, 1 right, 2 down, 3 left. Other values do
     * nothing.
     */
    private void dispatchAction(TimedNode nd, byte s1, int s2)
    {
        switch (s1) {
            case 0:
                moveUpBy(nd, s2);
                break;
            case 1:
                moveRightBy(nd, s2);
                break;
            case 2:
                moveDownBy(nd, s2);
                break;
            case 3:
                moveLeftBy(nd, s2);
                break;
            default:
                break;
        }
    }

    /**
     * Sums processTile over a pattern of tiles chosen by charIndex, attackStep, arrangement and
     * facing. It may then activate one adjacent NPC, and finally triggers a menu or stops the
     * music.
     */
    private void castSpell()
    {
        int dgold = 0;
        // charIndex 0 at attackStep 1 or 2 hits only its own tile. At attackStep 3 or above
        // without an arrangement nothing is processed and dgold stays 0.
        if (game.charIndex == 0) {
            if (attackStep != 1 && attackStep != 2) {
                if (game.arrangement > 0) {
                    if (attackStep == 3) {
                        if (game.arrangement == 1) {
                            dgold = dgold + processTile(player.col, player.row);
                            switch (player.direction) {
                                case 0:
                                    dgold = dgold + processTile(player.col, player.row - 1);
                                    break;
                                case 1:
                                    dgold = dgold + processTile(player.col + 1, player.row);
                                    break;
                                case 2:
                                    dgold = dgold + processTile(player.col, player.row + 1);
                                    break;
                                case 3:
                                    dgold = dgold + processTile(player.col - 1, player.row);
                                    break;
                                default:
                                    break;
                            }
                        } else if (game.arrangement != 2 && game.arrangement != 4) {
                            if (game.arrangement == 3) {
                                dgold = dgold + processTile(player.col, player.row);
                            }
                        } else {
                            switch (player.direction) {
                                case 0:
                                case 2:
                                    // Arrangements 2 and 4 here hit a line of three across the
                                    // facing: the own tile and its two side neighbours.
                                    dgold = dgold + processTile(player.col, player.row) + processTile(player.col - 1, player.row) + processTile(player.col + 1, player.row);
                                    break;
                                case 1:
                                case 3:
                                    dgold = dgold + processTile(player.col, player.row) + processTile(player.col, player.row - 1) + processTile(player.col, player.row + 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (game.arrangement == 1) {
                        int dsum = dgold + processTile(player.col, player.row);
                        switch (player.direction) {
                            case 0:
                                // Arrangement 1 here reaches two tiles ahead in the facing
                                // direction, before the 3% bonus.
                                dsum = dsum + processTile(player.col, player.row - 1) + processTile(player.col, player.row - 2);
                                break;
                            case 1:
                                dsum = dsum + processTile(player.col + 1, player.row) + processTile(player.col + 2, player.row);
                                break;
                            case 2:
                                dsum = dsum + processTile(player.col, player.row + 1) + processTile(player.col, player.row + 2);
                                break;
                            case 3:
                                dsum = dsum + processTile(player.col - 1, player.row) + processTile(player.col - 2, player.row);
                                break;
                            default:
                                break;
                        }
                        // Integer percent bonus: a sum of 57 gains 57*3/100 = 1, giving 58. Sums
                        // under 34 gain nothing.
                        dgold = dsum + dsum * 3 / 100;
                    } else if (game.arrangement != 2 && game.arrangement != 4) {
                        if (game.arrangement == 3) {
                            dgold = dgold + processTile(player.col, player.row);
                            switch (player.direction) {
                                case 0:
                                    dgold = dgold + processTile(player.col, player.row - 1);
                                    break;
                                case 1:
                                    dgold = dgold + processTile(player.col + 1, player.row);
                                    break;
                                case 2:
                                    dgold = dgold + processTile(player.col, player.row + 1);
                                    break;
                                case 3:
                                    dgold = dgold + processTile(player.col - 1, player.row);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        int dsum = dgold + processTile(player.col, player.row);
                        if (game.arrangement == 2) {
                            dgold = dsum + dsum * 5 / 100;
                        } else {
                            dgold = dsum + dsum * 8 / 100;
                        }
                    }
                }
            } else {
                dgold = dgold + processTile(player.col, player.row);
            }
        } else if (attackStep == 1) {
            dgold = dgold + processTile(player.col, player.row);
            // Difficulty 1 adds the tile a quarter turn from the facing: facing 0 takes column-1,
            // facing 1 takes row-1. Difficulty 2 below takes the opposite side.
            switch (player.direction) {
                case 0:
                    dgold = dgold + processTile(player.col - 1, player.row);
                    break;
                case 1:
                    dgold = dgold + processTile(player.col, player.row - 1);
                    break;
                case 2:
                    dgold = dgold + processTile(player.col + 1, player.row);
                    break;
                case 3:
                    dgold = dgold + processTile(player.col, player.row + 1);
                    break;
                default:
                    break;
            }
        } else if (attackStep == 2) {
            dgold = dgold + processTile(player.col, player.row);
            switch (player.direction) {
                case 0:
                    dgold = dgold + processTile(player.col + 1, player.row);
                    break;
                case 1:
                    dgold = dgold + processTile(player.col, player.row + 1);
                    break;
                case 2:
                    dgold = dgold + processTile(player.col - 1, player.row);
                    break;
                case 3:
                    dgold = dgold + processTile(player.col, player.row - 1);
                    break;
                default:
                    break;
            }
        } else if (game.arrangement > 0) {
            if (attackStep == 3) {
                if (game.arrangement == 1) {
                    dgold = dgold + processTile(player.col, player.row);
                    switch (player.direction) {
                        case 0:
                            dgold = dgold + processTile(player.col, player.row - 1);
                            break;
                        case 1:
                            dgold = dgold + processTile(player.col + 1, player.row);
                            break;
                        case 2:
                            dgold = dgold + processTile(player.col, player.row + 1);
                            break;
                        case 3:
                            dgold = dgold + processTile(player.col - 1, player.row);
                            break;
                        default:
                            break;
                    }
                } else if (game.arrangement != 2 && game.arrangement != 3) {
                    if (game.arrangement == 4) {
                        switch (player.direction) {
                            case 0:
                            case 2:
                                dgold = dgold + processTile(player.col, player.row) + processTile(player.col - 1, player.row) + processTile(player.col + 1, player.row);
                                break;
                            case 1:
                            case 3:
                                dgold = dgold + processTile(player.col, player.row) + processTile(player.col, player.row - 1) + processTile(player.col, player.row + 1);
                                break;
                            default:
                                break;
                        }
                        dgold = dgold + dgold * 8 / 100;
                    }
                } else {
                    int dsum = dgold + processTile(player.col, player.row);
                    dgold = dsum + dsum * 3 / 100;
                }
            } else {
                if (game.arrangement == 1) {
                    switch (player.direction) {
                        case 0:
                            // Four tiles: the own tile, the one ahead, and both tiles beside the
                            // own tile.
                            dgold = dgold + processTile(player.col, player.row - 1) + processTile(player.col, player.row) + processTile(player.col - 1, player.row) + processTile(player.col + 1, player.row);
                            break;
                        case 1:
                            dgold = dgold + processTile(player.col + 1, player.row) + processTile(player.col, player.row) + processTile(player.col, player.row - 1) + processTile(player.col, player.row + 1);
                            break;
                        case 2:
                            dgold = dgold + processTile(player.col, player.row + 1) + processTile(player.col, player.row) + processTile(player.col - 1, player.row) + processTile(player.col + 1, player.row);
                            break;
                        case 3:
                            dgold = dgold + processTile(player.col - 1, player.row) + processTile(player.col, player.row) + processTile(player.col, player.row - 1) + processTile(player.col, player.row + 1);
                            break;
                        default:
                            break;
                    }
                } else if (game.arrangement != 2 && game.arrangement != 3) {
                    if (game.arrangement == 4) {
                        switch (player.direction) {
                            case 0:
                                // Eight tiles: a 3x3 block without its centre tile. Directions 0
                                // and 3 cover columns c to c+2, and directions 1 and 2 cover
                                // columns c-2 to c.
                                dgold = dgold + processTile(player.col, player.row) + processTile(player.col, player.row + 1) + processTile(player.col, player.row - 1) + processTile(player.col + 1, player.row + 1) + processTile(player.col + 1, player.row - 1) + processTile(player.col + 2, player.row) + processTile(player.col + 2, player.row + 1) + processTile(player.col + 2, player.row - 1);
                                break;
                            case 1:
                                dgold = dgold + processTile(player.col, player.row - 1) + processTile(player.col - 1, player.row - 1) + processTile(player.col - 2, player.row - 1) + processTile(player.col, player.row) + processTile(player.col - 2, player.row) + processTile(player.col, player.row + 1) + processTile(player.col - 1, player.row + 1) + processTile(player.col - 2, player.row + 1);
                                break;
                            case 2:
                                dgold = dgold + processTile(player.col, player.row) + processTile(player.col, player.row + 1) + processTile(player.col, player.row - 1) + processTile(player.col - 1, player.row + 1) + processTile(player.col - 1, player.row - 1) + processTile(player.col - 2, player.row) + processTile(player.col - 2, player.row + 1) + processTile(player.col - 2, player.row - 1);
                                break;
                            case 3:
                                dgold = dgold + processTile(player.col, player.row - 1) + processTile(player.col + 1, player.row - 1) + processTile(player.col + 2, player.row - 1) + processTile(player.col, player.row) + processTile(player.col + 2, player.row) + processTile(player.col, player.row + 1) + processTile(player.col + 1, player.row + 1) + processTile(player.col + 2, player.row + 1);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    dgold = dgold + processTile(player.col, player.row);
                    if (game.arrangement == 3) {
                        dgold = dgold + dgold * 5 / 100;
                    }
                }
            }
        }
        TimedNode nd = player;
        // The NPC check runs only when dgold % 10 is below 1, for example a total of 0 or 30. A
        // successful roll adds 10, so the menu branch below then fires.
        if (dgold % 10 < 1) {
            // look for an NPC on one of the other three sides
            for (int i = 0; i < 4; i++) {
                if (nd.direction != i) {
                    int d6 = neighborOfActor(nd, (byte) i, 1);
                    // Indices below -1 read as 255, which lies outside the NPC range 300 to 319.
                    int d1 = (d6 >= -1 ? (int) tiles[d6] : 255);
                    Config nl;
                    // Only the first NPC tile found is considered. The loop stops there even if
                    // that NPC's cooldown has not run out.
                    if (d1 >= 300 && d1 < 320) {
                        nl = npcs[d1 - 300];
                        if (nl.cooldown >= nl.delay) {
                            // The player's next link is kept only when id is 490, and is
                            // cleared otherwise.
                            if (nd.id == 490) {
                                player.next = nl;
                            } else {
                                player.next = null;
                            }
                            actionTimer = 10;
                            nd.direction = (byte) i;
                            if (nl.target == null) {
                                nl.target = nd;
                            }

                            // On success the NPC becomes active in state 0. It keeps an existing
                            // slot or takes the facing direction.
                            if (game.randomRange(1, 100) < 50) {
                                nl.active = true;
                                dgold = dgold + 10;
                                nl.state = 0;
                                if (nl.facing < 0) {
                                    nl.facing = nd.direction;
                                }
                                // The bonus comes from masteryLevels entry 5+attackStep below
                                // attackStep 3, and otherwise from 5+attackStep+arrangement*2.
                                // Difficulty 3 with arrangement 2 reads entry 12. With no
                                // arrangement the bonus stays 0.
                                int aCh = 0;
                                if (attackStep < 3) {
                                    aCh = masteryLevels[5 + attackStep];
                                } else if (game.arrangement > 0) {
                                    aCh = masteryLevels[5 + attackStep + game.arrangement * 2];
                                }
                                int ct = stats[4] + game.randomRange(0, 5) + game.randomRange(0, luck) + aCh;
                                damageUnit(nl.id - 300, ct);
                            }
                        }
                        break;
                    }
                }
            }
        }
        // A total of at least 10 opens a menu. It uses 14 for charIndex 0 at end of turn and 6
        // otherwise, or 7 at attackStep 4 outside battle. During battle only attack steps 1 and 3
        // react at all.
        if (dgold / 10 > 0) {
            if (game.inBattle) {
                if (attackStep == 1 || attackStep == 3) {
                    if (game.charIndex == 0) {
                        if (endTurn) {
                            game.sound.playEffect(14);
                        } else {
                            game.sound.playEffect(6);
                        }
                    } else {
                        game.sound.playEffect(6);
                    }
                }
            } else if (attackStep == 1 || attackStep == 2 || attackStep == 3) {
                if (game.charIndex == 0) {
                    if (endTurn) {
                        game.sound.playEffect(14);
                    } else {
                        game.sound.playEffect(6);
                    }
                } else {
                    game.sound.playEffect(6);
                }
            } else if (attackStep == 4) {
                if (game.charIndex == 0) {
                    if (endTurn) {
                        game.sound.playEffect(14);
                    } else {
                        game.sound.playEffect(7);
                    }
                } else {
                    game.sound.playEffect(7);
                }
            }
        } else {
            // Below 10 the music stops. In battle this happens only for attack steps 1 and 3.
            if (game.inBattle) {
                if (attackStep == 1 || attackStep == 3) {
                    stopMusic();
                }
            } else
                stopMusic();
        }
    }

    boolean activate;
    boolean started;

    /**
     * Returns 0 when the tile holds no reachable unit, 1 when the unit was ready but the roll
     * missed, and 11 on a hit.
     */
    private int processTile(int x, int y) {
        TimedNode p = player;
        Config u;
        int ret = 0;
        short past = 255;
        int dval = 0;
        int i = 0;

        // neighborIndex gives -1 when there is no neighbour. Then past is 255, which falls through
        // to the early return, so the -1 index is never used.
        past = ((i = this.neighborIndex(x, y, p.direction, 1)) > -1) ? this.tiles[i] : 255;

        // tiles 300..319 refer to the units in npcs
        if (past < 300 || past >= 320) {
            // these tiles are cleared and trigger a random event
            if (past == 351 || past == 358 || past == 362) {
                this.tiles[i] = 255;
                int effectId = 0;
                // Characters other than 0 and 1 get effect id 0.
                if (game.charIndex == 0) {
                    effectId = 43;
                } else if (game.charIndex == 1) {
                    effectId = 118;
                }

                // The effect lands one tile toward the facing: direction 0 is y-1, 1 is x+1, 2 is
                // y+1 and 3 is x-1. Other values spawn nothing but still roll the random event.
                if (p.direction == 0) {
                    spawnEffect(effectId, x, y - 1, 0, 0, (byte) -1, 0);
                } else if (p.direction == 1) {
                    spawnEffect(effectId, x + 1, y, 0, 0, (byte) -1, 0);
                } else if (p.direction == 2) {
                    spawnEffect(effectId, x, y + 1, 0, 0, (byte) -1, 0);
                } else if (p.direction == 3) {
                    spawnEffect(effectId, x - 1, y, 0, 0, (byte) -1, 0);
                }
                spawnRandomEvent(x, y);
            }
            return ret;
        }
        // Tiles 300..319 map to npcs[0..19], and u.id carries the same tile code, so damageUnit
        // later subtracts 300 again.
        i = past - 300;
        // Units in state 4 cannot be struck.
        if ((u = npcs[i]).phase == 4) {
            return ret;
        }
        byte state = this.tables.unitRows[u.index][9];
        // A unit can be struck only once its progress has reached its limit. Before that, nothing
        // changes and 0 is returned.
        if (u.cooldown >= u.delay) {
            ret++;
            p.target = u;
            u.passive = false;
            actionTimer = 10;
            // An existing target of the unit is kept, and only a unit with none turns on the
            // player.
            if (u.target == null) {
                u.target = p;
            }

            dval = game.randomRange(1, 100);
            int successRate = this.hitChance(p.level - this.tables.unitRows[u.index][3]);

            if (dval < successRate) {
                u.active = true;
                u.timer = 0;

                // Rows whose column 9 is 5 or 6 reset the unit to state 2. Any other unit only
                // takes the player's facing, and only when it has none yet.
                if (state == 5 || state == 6) {
                    u.phase = 2;
                    u.tick = 0;
                } else if (u.facing < 0) {
                    u.facing = p.direction;
                }

                ret += 10;
                // Damage is base damage plus a random bonus up to luck.
                i = stats[4] + game.randomRange(0, luck);

                // Difficulty bonuses use integer division on the rolled damage. With i = 57: level
                // 2 gives 57 + 5 = 62, level 3 gives 57 + 11 = 68, and level 4 gives 57 + 114/5 =
                // 79.
                if (this.attackStep == 2) {

                    i += i / 10;
                    game.sound.vibrate(500);

                } else if (this.attackStep == 3) {

                    i += i / 5;

                } else if (this.attackStep == 4) {

                    i += 2 * i / 5;
                    game.sound.vibrate(500);
                    // On level 4 the unit also gets an action in the player's facing.
                    dispatchAction(u, p.direction, 1);
                }

                // The critical test reuses the hit roll, so a critical needs a roll that is both
                // under the success chance and at most stats[6]. It then doubles the damage after
                // the attackStep bonus.
                if (stats[6] >= dval && dval != 0) {
                    i *= 2;
                    spawnEffect(44, u.col, u.row, 0, 0, (byte) -1, 0);
                    int effectId = 0;
                    if (game.charIndex == 0) {
                        effectId = 43;
                    } else if (game.charIndex == 1) {
                        effectId = 118;
                    }
                    spawnEffect(effectId, u.col, u.row, 0, 0, (byte) -1, 0);
                } else {
                    int effectId = 0;
                    if (game.charIndex == 0) {
                        effectId = 43;
                    } else if (game.charIndex == 1) {
                        effectId = 118;
                    }
                    spawnEffect(effectId, u.col, u.row, 0, 0, (byte) -1, 0);
                }
                // Without a hit, nothing is spawned and no damage is dealt.
                damageUnit(u.id - 300, i);
            }
        }
        return ret;
    }

    private void spawnRandomEvent(int x, int y) {
        int eventID = 0;
        int i = game.randomRange(0, 100);

        // The first roll splits into a weak attack below 30, a stronger one from 30 to 59, and an
        // item drop otherwise.
        if (i < 60) {
            if (i < 30) {
                queueAttack(0, 1);
            } else {
                queueAttack(1, 10);
            }
        } else {
            int n = 0;
            i = game.randomRange(0, 100);
            eventID = -1;

            if (i < 60) {
                // i is 0..59 here, so the id is 2..35. For example, i = 40 gives 40 % 34 + 2 = 8.
                eventID = i % 34 + 2;
                spawnEffect(x, y, eventID, 1);
                n = 1;
            } else if (i < 90) {
                eventID = this.pickEventKind(false);

                if (game.charIndex == 1) {
                    eventID = mapItemId(eventID);
                }

                spawnEffect(x, y, eventID, 0);
                n = 1;
            }
            // The rare pick only happens when no effect was spawned above, with a 1-in-100 style
            // roll.
            if (n != 1 && game.randomRange(0, 100) < 1) {
                eventID = this.pickEventKind(true);

                if (game.charIndex == 1) {
                    eventID = mapItemId(eventID);
                }

                spawnEffect(x, y, eventID, 0);
            }
        }
    }

    /**
     * Ids climb with player.level. Variants n > 0 are spaced 20 apart; for example,
     * level 60 with n = 2 gives 87 + 20 = 107.
     */
    private int pickEventKind(boolean rare) {
        int result = 0;
        int n = game.randomRange(0, 4);
        if (n == 0) {
            if (rare) {
                // The rare slot-0 pick switches at 115.
                if (player.level < 105 + 10) {
                    result = 52;
                } else {
                    result = 53;
                }
            } else if (player.level < 45) {
                result = 48;
            } else if (player.level < 55 + 10) {
                result = 49;
            } else if (player.level < 70 + 10) {
                result = 50;
            } else {
                result = 51;
            }
        } else if (rare) {
            result = 91 + (n - 1) * 20;
        } else if (player.level < 45) {
            result = 86 + (n - 1) * 20;
        } else if (player.level < 55 + 10) {
            result = 87 + (n - 1) * 20;
        } else if (player.level < 70 + 10) {
            result = 88 + (n - 1) * 20;
        } else if (player.level < 90 + 10) {
            result = 89 + (n - 1) * 20;
        } else {
            result = 90 + (n - 1) * 20;
        }
        return result;
    }

    private void stopMusic() {
        game.sound.playEffect(8);
    }

    /**
     * n values outside 1..4 fall back to the last colour.
     */
    public int colorOf(int n) {
        int result;
        if (n == 1) {
            result = 65280;
        } else if (n == 2) {
            result = 16711680;
        } else if (n == 3) {
            result = 16776960;
        } else if (n == 4) {
            result = 8519870;
        } else {
            result = 16777215;
        }
        return result;
    }

    public void drawPanel(int n) {
        TimedNode target = null;
        int h = 0;
        int hx = 0;
        String s = "";
        int x = 0;
        int y = 0;
        int count = 0;
        switch (n) {
            case 1: {
                game.graphics.setClip(0, 0, game.areaWidth, game.areaHeight);
                if (player.target != null) {
                    target = player.target;
                }
                if (target != null) {
                    byte type = this.tables.unitRows[target.index][6];
                    x = game.areaWidth - 120;
                    y = 4;
                    h = 51;
                    game.drawBeveledFrame(x, y, 120, 12 + 20 + 6, 3089956, 14126865, 7216689);
                    // Fill width scales hp onto the 51-pixel bar; for example, 30 of 60 gives
                    // 25. Nothing is filled at zero.
                    hx = target.hp * h / target.maxHp;
                    game.drawLineAt(x + 11 + 16 + 10, y + 19 + 1 + 10, x + 11 + 16 + 10 + h, y + 19 + 1 + 10, 1446937);
                    game.drawLineAt(x + 11 + 16 + 10, y + 19 + 2 + 10, x + 11 + 16 + 10 + h, y + 19 + 2 + 10, 1446937);
                    if (hx > 0) {
                        game.drawLineAt(x + 11 + 16 + 10, y + 19 + 1 + 10, x + 11 + 16 + 10 + hx, y + 19 + 1 + 10, 16581120);
                        game.drawLineAt(x + 11 + 16 + 10, y + 19 + 2 + 10, x + 11 + 16 + 10 + hx, y + 19 + 2 + 10, 13762560);
                    }
                    game.drawRectAt(x + 10 + 12 + 10, y + 19 + 10, 4, 4, 0);
                    game.fillRectAt(x + 11 + 12 + 10, y + 20 + 10, 2, 2, this.colorOf(type));
                    game.drawRectAt(x + 10 + 70 + 10, y + 19 + 10, 4, 4, 0);
                    game.fillRectAt(x + 11 + 70 + 10, y + 20 + 10, 2, 2, this.colorOf(type));
                    game.drawTextCentered(this.tables.unitNames[target.index], x - 62 + 4, y + 5 + 2, game.getTimeColor(target.level));
                    game.drawImageAt(this.panelImages[17], x + 6 + 8, y + 7 + 6 + 8);
                    game.drawDigits(game.images[1], x + 6, y + 15 + 8, 5, 7, target.level, 1, -1);
                }
                break;
            }
            case 2:
            case 3:
            case 5:
            case 6: {
                game.graphics.setClip(0, 0, game.areaWidth, game.areaHeight);
                x = game.areaWidth - 110;
                y = 4;
                h = 26;
                // Panel 6 shows the main quest's hunt count against a fixed goal of 10.
                if (n == 6) {
                    game.drawBeveledFrame(x, y, 110, h, 3089956, 14126865, 0);
                    s = "狩猎：" + this.mainQuestProgress + "/" + 10;

                    game.drawTextCentered(s, x - game.originX + 42 + 12 + 2, y + 4 + 2, 16777215);
                    break;
                }
                if (n == 2) {
                    game.drawBeveledFrame(x, y, 110, h, 3089956, 14126865, 0);
                    byte goal = this.itemParams[this.effectType[this.limit]][1];
                    // The hunt panel is drawn empty, with no text, until at least one kill is
                    // counted.
                    if (this.counts[this.limit] > 0) {
                        s = "狩猎：" + this.counts[this.limit] + "/" + goal;

                        game.drawTextCentered(s, x - game.originX + 42 + 12 + 2, y + 4 + 2, 16777215);
                    }
                } else if (n == 3) {
                    // limit must be a valid quest index whose quest is active and of collect type
                    // before anything is drawn.
                    if (this.limit > -1 && this.effectValue[this.limit] == 1 && this.itemParams[this.effectType[this.limit]][0] == 1) {
                        count = game.getItemQuantity(this.questData[this.effectType[this.limit]][6], this.effectType[this.limit] == 15);

                        // The shown count is capped at the quest limit. For example, holding 7
                        // with a cap of 5 shows 5/5.
                        if (count > this.inventory.getQuantityLimit(this.limit + 2)) {
                            count = this.inventory.getQuantityLimit(this.limit + 2);
                        } else {
                            count = game.getItemQuantity(this.questData[this.effectType[this.limit]][6], this.effectType[this.limit] == 15);
                        }
                        if (count > 0) {
                            game.drawBeveledFrame(x, y, 110, h, 3089956, 14126865, 0);

                            game.drawTextCentered("收集：" + count + "/" + this.inventory.getQuantityLimit(this.limit + 2), x - game.originX + 42 + 12 + 2, y + 4 + 2, 16777215);
                        }
                    }
                } else if (n == 5 && this.codes[0] > 0) {
                    count = game.getItemQuantity(this.itemIds[6], false);
                    if (count > this.inventory.getQuantityLimit(-1)) {
                        count = this.inventory.getQuantityLimit(-1);
                    } else {
                        count = game.getItemQuantity(this.itemIds[6], false);
                    }
                    if (count > 0) {
                        game.drawBeveledFrame(x, y, 110, h, 3089956, 14126865, 0);

                        game.drawTextCentered("收集：" + count + "/" + this.inventory.getQuantityLimit(-1), x - game.originX + 42 + 12 + 2, y + 4 + 2, 16777215);
                    }
                }
                break;
            }
            case 4: {
                game.drawStatusText(1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * npcs are searched before enemies, each by its own table, and the first match wins. Returns
     * null when neither holds the kind.
     */
    public TimedNode findActorByKind(int kind) {
        TimedNode r = null;
        int n = 0;
        while (n < this.unitCount) {
            if (this.tables.unitRows[this.npcs[n].index][0] == kind) {
                r = this.npcs[n];
                break;
            }
            ++n;
        }
        if (r == null) {
            n = 0;
            while (n < this.enemyCount) {
                if (this.tables.objectRows[this.speakers[n].index][0] == kind) {
                    r = this.speakers[n];
                    break;
                }
                ++n;
            }
        }
        return r;
    }

    public TimedNode findActorByCode(int code) {
        TimedNode r = null;
        int n = 0;
        while (n < this.enemyCount) {
            if (this.tables.speakerCodes[this.speakers[n].index] == code) {
                r = this.speakers[n];
                break;
            }
            ++n;
        }
        return r;
    }

    public void showMessage(int n, int n2) {
        byte n3 = -1;
        int n4 = 0;
        while (n4 < 4) {
            // There are four message slots. The first expired one is reused, and when all four are
            // busy slot 0 is overwritten.
            if (this.counters[n4] < 1) {
                n3 = (byte) n4;
                break;
            }
            ++n4;
        }
        if (n3 < 0) {
            n3 = 0;
        }
        this.counters[n3] = 15 + 5;
        this.messageKinds[n3] = n;
        if (n == -2) {
            // Negative kinds are inventory warnings, 0 is experience, and 1 is money.
            this.labels[n3] = "数量过多！";
        } else if (n == -1) {
            this.labels[n3] = "物品栏不足！";
        } else if (n == 0) {
            this.labels[n3] = "" + n2 + " 经验";
        } else if (n == 1) {
            // Kind 1 shows twice the amount; for example, n2 = 15 is shown as 30.
            this.labels[n3] = "" + 2 * n2 + " 两";
        } else {
            // Any other n is an item code. splitCode and loadData must run before title is read.
            this.tables.splitCode(n);
            game.loadData(23 + 4, n, 0, 0);
            this.labels[n3] = this.tables.title;
        }
    }

    public boolean checkQuests() {
        int n = 0;
        int i = 0;
        int inc = 0;
        started = true;
        int n3 = 0;
        n = 0;
        while (n < this.effectCount) {
            if (this.effects[n].col == this.player.col && this.effects[n].row == this.player.row) {
                ++n3;
            }
            ++n;
        }
        n = 0;
        while (n < this.effectCount) {
            if (this.effects[n].inUse && (this.effects[n].col == this.player.col && this.effects[n].row == this.player.row)) {
                i = game.giveItem(this.effects[n].itemId, this.effects[n].amount, 0, false, 0);
                // giveItem result 1 means taken, 0 means the inventory is full, and 2 means too
                // many. Any failure stops the scan, leaving later effects on the tile pending.
                if (i == 1) {
                    this.effects[n].inUse = false;
                    this.showMessage(this.effects[n].itemId, this.effects[n].amount);
                    // Item id 1 never sets the cooldown, even when it equals itemIds[6].
                    if (this.effects[n].itemId != 1 && this.itemIds[6] == this.effects[n].itemId) {
                        this.cooldowns[2] = 10;
                    }
                    inc = 0;
                    // Only the first active quest below cursor that collects this item becomes the
                    // shown one, via limit.
                    while (inc < this.cursor) {
                        if (this.effectValue[inc] == 1 && this.itemParams[this.effectType[inc]][0] == 1 && this.questData[this.effectType[inc]][6] == this.effects[n].itemId) {
                            this.cooldowns[1] = 10;
                            this.limit = inc;
                            break;
                        }
                        ++inc;
                    }
                    // n3 counts every effect on the tile, including ones already taken. So true is
                    // returned only when this pass uses the whole count up.
                    if (--n3 <= 0) return true;
                } else if (i == 0) {
                    this.showMessage(-1, 0);
                    return false;
                } else {
                    if (i == 2) {
                        this.showMessage(-2, 0);
                    }
                    return false;
                }
            }
            ++n;
        }
        return false;
    }

    public boolean hasSlot(int n, int idx, boolean equip) {
        if (equip) {
            int n4;
            // For equipment, idx 0 checks slots 0..2 and any other idx checks only its own slot.
            // The non-equip branch ignores n and idx and reports whether either buff slot is
            // filled.
            if (idx == 0) {
                n4 = 3;
            } else {
                n4 = idx + 1;
            }
            int n5 = idx;
            while (n5 < n4) {
                if (this.equipment[n5] == n) {
                    return true;
                }
                ++n5;
            }
        } else {
            int n4 = 0;
            while (n4 < 2) {
                if (this.buffs[n4] > -1) {
                    return true;
                }
                ++n4;
            }
        }
        return false;
    }


    public void loadStats(boolean fromGame) {
        if (fromGame) {
            if (game.charIndex == 0) {
                this.stats[9] = game.heroStats[0];
                this.stats[10] = game.heroStats[1];
                this.stats[11] = game.heroStats[2];
                this.stats[12] = game.heroStats[3];
                // Duration and max energy grow by 5 per point above a base. For example, character
                // 0 with stats[11] = 14 gets 50 + 5 * 4 = 70.
                this.player.maxHp = 50 + 5 * (this.stats[11] - 10);
                this.maxEnergy = 30 + 5 * (this.stats[12] - 8);
            } else {
                this.stats[9] = game.heroStats[4];
                this.stats[10] = game.heroStats[5];
                this.stats[11] = game.heroStats[6];
                this.stats[12] = game.heroStats[7];
                this.player.maxHp = 40 + 5 * (this.stats[11] - 8);
                this.maxEnergy = 40 + 5 * (this.stats[12] - 10);
            }

            // frames is consumed here, so another call with fromGame true needs it set again
            // first.
            game.heroStats = null;
        }
    }

    public void heal(int n) {
        this.stats[2] += n;
        // Only the upper bound is enforced, so a negative n can take energy below zero.
        if (this.stats[2] > maxEnergy) {
            this.stats[2] = maxEnergy;
        }
    }

    public void useItem(int n, boolean buffSlot) {
        int n3 = 0;
        int n5;
        if (buffSlot) {
            n5 = this.buffs[n];
        } else {
            n5 = game.itemIds[n];
        }

        // Codes below 2 are not usable, which includes the empty-slot marker -1.
        if (n5 < 2) {
            return;
        }
        // the item's kind and variant are packed into its code
        int n6 = this.tables.codes[n5] % 100000 / 1000;
        int n7 = this.tables.codes[n5] % 100;
        // Both bytes are read unsigned, so each factor is 0..255. For example, a stored base of
        // -56 reads as 200, and 200 * 3 gives 600.
        int n8 = ByteUtil.toUnsigned(this.tables.baseValues[n5]) * ByteUtil.toUnsigned(this.tables.tData[n5]);
        if (n6 == 9) {
            this.player.addHp(n8);
        } else if (n6 == 8) {
            if (n7 == 0) {
                this.player.addHp(this.player.maxHp / 2);
            } else if (n7 == 1) {
                this.player.hp = this.player.maxHp;
            }
        } else if (n6 == 7) {
            this.heal(n8);
        } else if (n6 == 6) {
            if (n7 == 0) {
                this.heal(this.maxEnergy / 2);
            } else if (n7 == 1) {
                this.stats[2] = this.maxEnergy;
            }
        } else if (n6 == 5) {
            if (n7 == 0) {
                this.player.addHp(this.player.maxHp / 2);
                this.heal(this.maxEnergy / 2);
            } else if (n7 == 1) {
                this.player.hp = this.player.maxHp;
                this.stats[2] = this.maxEnergy;
            }
        }
        // Kind 2 items are split by character. Character 0 accepts variants 0..4 and character 1
        // accepts 5..9, and any other variant gives message 5.
        switch (n6) {
            case 2:
                if (game.charIndex == 0) {
                    if (n7 < 5) {
                        switch (n7) {
                            case 0: {
                                if (this.masteryLevels[9] >= 5) {
                                    n3 = 1;
                                    this.masteryLevels[1] = 1;
                                    game.setMessage(38, 0);
                                    break;
                                }
                                game.setMessage(36, 0);
                                break;
                            }
                            case 1: {
                                if (this.masteryLevels[9 + 2] >= 5) {
                                    n3 = 1;
                                    this.masteryLevels[2] = 1;
                                    game.setMessage(38, 0);
                                    break;
                                }
                                game.setMessage(36, 0);
                                break;
                            }
                            case 2: {
                                if (this.masteryLevels[9 + 4] >= 5) {
                                    n3 = 1;
                                    this.masteryLevels[3] = 1;
                                    game.setMessage(38, 0);
                                    break;
                                }
                                game.setMessage(36, 0);
                                break;
                            }
                            case 3: {
                                if (this.masteryLevels[9 + 6] >= 5) {
                                    n3 = 1;
                                    this.masteryLevels[4] = 1;
                                    game.setMessage(38, 0);
                                    break;
                                }
                                game.setMessage(36, 0);
                                break;
                            }
                            case 4: {
                                int n10 = 0;
                                // Accepted only when masteryLevels[0..4] are all at least 5.
                                for (n10 = 0; n10 < 5; ++n10) {
                                    if (this.masteryLevels[n10] >= 5) {
                                        n3 = 1;
                                        continue;
                                    }
                                    n3 = 0;
                                    break;
                                }
                                if (n3 != 0) {
                                    n3 = 1;
                                    this.masteryLevels[5] = 1;
                                    game.setMessage(38, 0);
                                    break;
                                }
                                game.setMessage(36, 0);
                                break;
                            }
                        }
                    } else {
                        game.setMessage(5, 0);
                    }
                } else if (game.charIndex == 1) {
                    if (n7 > 4) {
                        switch (n7) {
                            case 5: {
                                if (this.masteryLevels[9] >= 5) {
                                    n3 = 1;
                                    this.masteryLevels[1] = 1;
                                    game.setMessage(38, 0);
                                    break;
                                }
                                game.setMessage(36, 0);
                                break;
                            }
                            case 6: {
                                if (this.masteryLevels[9 + 2] >= 5) {
                                    n3 = 1;
                                    this.masteryLevels[2] = 1;
                                    game.setMessage(38, 0);
                                    break;
                                }
                                game.setMessage(36, 0);
                                break;
                            }
                            case 7: {
                                if (this.masteryLevels[9 + 4] >= 5) {
                                    n3 = 1;
                                    this.masteryLevels[3] = 1;
                                    game.setMessage(38, 0);
                                    break;
                                }
                                game.setMessage(36, 0);
                                break;
                            }
                            case 8: {
                                if (this.masteryLevels[9 + 6] >= 5) {
                                    n3 = 1;
                                    this.masteryLevels[4] = 1;
                                    game.setMessage(38, 0);
                                    break;
                                }
                                game.setMessage(36, 0);
                                break;
                            }
                            case 9: {
                                int n10 = 0;
                                for (n10 = 0; n10 < 5; ++n10) {
                                    if (this.masteryLevels[n10] >= 5) {
                                        n3 = 1;
                                        continue;
                                    }
                                    n3 = 0;
                                    break;
                                }
                                if (n3 != 0) {
                                    n3 = 1;
                                    this.masteryLevels[5] = 1;
                                    game.setMessage(38, 0);
                                    break;
                                }
                                game.setMessage(36, 0);
                                break;
                            }
                        }
                    } else {
                        game.setMessage(5, 0);
                    }
                }
                break;
            // Each kind 1 variant needs the previous entry to reach 3. Variants 5..9 check 17 + n7
            // and set 18 + n7, so n7 = 5 checks 22 and sets 23.
            case 1:
                switch (n7) {
                    case 0:
                        if (this.masteryLevels[16] >= 3) {
                            n3 = 1;
                            this.masteryLevels[17] = 1;
                            game.setMessage(38, 0);
                            break;
                        }
                        game.setMessage(36, 0);
                        break;
                    case 1:
                        if (this.masteryLevels[17] >= 3) {
                            n3 = 1;
                            this.masteryLevels[18] = 1;
                            game.setMessage(38, 0);
                            break;
                        }
                        game.setMessage(36, 0);
                        break;
                    case 2:
                        if (this.masteryLevels[18] >= 3) {
                            n3 = 1;
                            this.masteryLevels[19] = 1;
                            game.setMessage(38, 0);
                            break;
                        }
                        game.setMessage(36, 0);
                        break;
                    case 3:
                        if (this.masteryLevels[19] >= 3) {
                            n3 = 1;
                            this.masteryLevels[20] = 1;
                            game.setMessage(38, 0);
                            break;
                        }
                        game.setMessage(36, 0);
                        break;
                    case 4:
                        if (this.masteryLevels[20] >= 3) {
                            n3 = 1;
                            this.masteryLevels[21] = 1;
                            game.setMessage(38, 0);
                            break;
                        }
                        game.setMessage(36, 0);
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        if (this.masteryLevels[17 + n7] >= 3) {
                            n3 = 1;
                            this.masteryLevels[18 + n7] = 1;
                            game.setMessage(38, 0);
                            break;
                        }
                        game.setMessage(36, 0);
                        break;
                }
                break;
            case 3:
                switch (n7) {
                    case 0:
                        if (this.statusTimers[0] > 0) {
                            this.statusTimers[0] = 0;
                        }
                        break;
                    case 1:
                        if (this.statusTimers[1] > 0) {
                            this.statusTimers[1] = 0;
                        }
                        break;
                    case 2:
                        if (this.statusTimers[2] > 0) {
                            this.statusTimers[2] = 0;
                        }
                        break;
                    // Variant 3 clears statusTimers[4] and variant 4 clears statusTimers[3].
                    case 3:
                        if (this.statusTimers[4] > 0) {
                            this.statusTimers[4] = 0;
                        }
                        break;
                    case 4:
                        if (this.statusTimers[3] > 0) {
                            this.statusTimers[3] = 0;
                        }
                        break;
                    case 5:
                        n3 = 0;
                        while (n3 < 5) {
                            if (this.statusTimers[n3] > 0) {
                                this.statusTimers[n3] = 0;
                            }
                            ++n3;
                        }
                        break;
                }
                break;
            case 4:
                switch (n7) {
                    case 0: {
                        // These raise both the maximum and the current value by the same amount,
                        // so the current value keeps its distance below the cap.
                        this.maxEnergy += 80 + 20;
                        this.stats[2] += 80 + 20;
                        break;
                    }
                    case 1: {
                        this.player.maxHp += 80 + 20;
                        this.player.hp += 80 + 20;
                        break;
                    }
                    case 2: {
                        this.maxEnergy += 80 + 20;
                        this.stats[2] += 80 + 20;
                        this.player.maxHp += 80 + 20;
                        this.player.hp += 80 + 20;
                        break;
                    }
                    case 3: {
                        this.maxEnergy += 80 + 80 + 40;
                        this.stats[2] += 80 + 80 + 40;
                        this.player.maxHp += 80 + 80 + 40;
                        this.player.hp += 80 + 80 + 40;
                        break;
                    }
                    case 4: {
                        this.stats[9] += 5 + 5;
                        break;
                    }
                    case 5: {
                        this.stats[12] += 5 + 5;
                        break;
                    }
                    case 6: {
                        this.stats[10] += 5 + 5;
                        break;
                    }
                    case 7: {
                        this.stats[11] += 5 + 5;
                        break;
                    }
                    case 8: {
                        this.clearDebuffs();
                        break;
                    }
                    case 9: {
                        if (this.equipment[4] > -1) {
                            this.addCounter(this.equipment[4], 10 + 10);
                            break;
                        }
                        break;
                    }

                }

                // Every kind 4 variant recomputes stats, including unknown variants.
                this.recalcStats();

                break;
            default:
                break;
        }

        // Buff slots count down turns and free the slot with -1 at zero.
        if (buffSlot) {
            this.buffTurns[n]--;

            if (this.buffTurns[n] == 0) {
                this.buffs[n] = -1;
            }
        } else {
            // Kinds above 2 always use up one unit of the stack. Kinds 1 and 2 use one only when
            // n3 marks the item as accepted. The slot is emptied with -1 when the count reaches 0.
            if (n6 > 2) {
                this.game.itemQuantities[n]--;

                if (this.game.itemQuantities[n] == 0) {

                    this.game.itemIds[n] = -1;
                }
            } else if (n3 != 0) {
                this.game.itemQuantities[n]--;

                if (this.game.itemQuantities[n] == 0) {

                    this.game.itemIds[n] = -1;
                }
            }
        }
    }

	static final short fullValue = 255;
	int KEY_FIRE;
	byte auxByte;

	public void openScreen(int tileX, int tileY) {
		game.sound.stopMidi();
		game.mapId = tileX;
		game.entryPoint = tileY;
		game.startState(40);
	}

	public void openScreenWithState(int tileX, int slot, int sub) {
		game.sound.stopMidi();
		game.mapId = tileX;
		player.col = slot;
		player.row = sub;
		game.finished = false;
		game.startState(40);
	}

	public void openScreenWithMode(int tileX, int slot, int sub, byte mode) {
		player.direction = mode;
		this.openScreenWithState(tileX, slot, sub);
	}

	private void handleDebugKey(int key) {
		int index = 0;
		switch (key) {
			// Key codes are MIDP's '#' (35), '*' (42) and '0'..'9' (48..57).
			case 35:
				this.useSkillSlot(4);
				break;
			case 42:
				this.resetGame();
				break;
			case 48:
				// Raises an existing item 159 to type 99, or otherwise puts it in the first empty
				// (-1) slot.
				for (int i = 0; i < game.bagSize; ++i) {
					if (game.itemIds[i] == 159) {
						if (game.itemQuantities[i] >= 99) continue;
						game.itemQuantities[i] = 99;
						break;
					}
					if (game.itemIds[i] != -1) continue;
					game.itemIds[i] = 159;
					game.itemQuantities[i] = 99;
					break;
				}
				break;
			case 49:
				this.advanceRound();
				break;
			case 50:
				this.debugOn = !this.debugOn;
				break;
			case 51:
				for (index = 0; index < 5; ++index) {
					if (this.statusTimers[index] <= 0) continue;
					this.statusTimers[index] = 0;
				}
				break;
			case 52:
				game.numberEntryOpen = true;
				break;
			case 53:
				game.active2 = !game.active2;
				break;
			case 54:
				game.showBottomBar = !game.showBottomBar;
				break;
			case 55:
				for (index = 0; index < 28; ++index) {
					this.skillCooldowns[index] = 0;
				}
				break;
			case 56:
				for (index = 0; index < 28; ++index) {
					this.resetCounter(index);
				}
				break;
			case 57:
				for (index = 0; index < 28; ++index) {
					// Only positive counters are bumped, and their practice is cleared.
					if (this.masteryLevels[index] <= 0) continue;
					this.masteryLevels[index]++;
					this.practice[index] = 0;
				}
		}
	}

	/**
	 * Indexes above 149 map to -1; negative values pass through unchanged.
	 */
	private int clampIndex(int index) {
		if (index > 149) {
			return -1;
		}
		return index;
	}

	public void resetGame() {
		game.newGamePlus = 1;
		game.replayLevelBonus = player.level;
		// A charIndex other than 0 or 1 keeps the previous position and slots.
		if (game.charIndex == 0) {
			game.mapId = 90;
			player.col = 30;
			player.row = 2;
		} else if (game.charIndex == 1) {
			game.mapId = 91;
			player.col = 2;
			player.row = 31;
		}
		player.direction = 0;
		this.cursor = 0;
		this.lastIndex = -1;
		this.selection = 0;
		for (int i = 0; i < this.questCount; ++i) {
			this.flags[i] = 0;
		}
		for (int i = 0; i < 5; ++i) {
			this.effectValue[i] = -1;
			this.effectType[i] = -1;
			this.counts[i] = 0;
			this.cooldownBytes[i] = -1;
		}
		for (int i = 0; i < 5; ++i) {
			this.equipped[i] = 0;
		}
		for (int i = 0; i < 5; ++i) {
			this.equipment[i] = -1;
		}
		for (int i = 0; i < 5; ++i) {
			this.statusTimers[i] = -1;
		}
		for (int i = 0; i < 4; ++i) {
			game.ids[i] = 1;
			game.values[i] = 0;
		}
		game.writeGameState();
		this.updateMaxMp();
		game.writeSlot(0);
		game.changeState(5);
	}

	private void stopCountdown(boolean stop) {
		this.countdownActive = false;
		this.countdown = 0;
	}

	public void startCountdown(int seconds) {
		this.countdownActive = true;
		// Ticks, not seconds: startCountdown(1) gives 600 ticks, and drawCountdown shows countdown
		// / 10, starting at 60.
		this.countdown = seconds * 600;
	}

	private void tickCountdown() {
		if (this.countdownActive) {
			--this.countdown;
			// countdownActive is cleared before advanceStage, which only advances when no
			// countdown is running.
			if (this.countdown == 0) {
				this.countdown = 0;
				this.countdownActive = false;
				this.advanceStage(2);
			}
		}
	}

	private void drawCountdown() {
		if (this.countdownActive) {
			game.drawBeveledFrame(game.originX - 40, 10, 80, 20, 3089956, 14126865, 0);
			game.drawTextCentered(new StringBuffer().append("").append(this.countdown / 10).append(" \u79d2").toString(), 0, 14, 16777215);
		}
	}

	/**
	 * Only stage 2 does anything: key 12 goes to 13 and 20 to 21 for charIndex 0, and 38 goes to
	 * 39 for other characters, each then reloading and entering state 3.
	 */
	public void advanceStage(int stage) {
		int advanced = 0;
		if (stage == 2) {
			if (game.charIndex == 0) {
				if (this.script.scriptId == 12 && !this.countdownActive) {
					this.script.scriptId = 13;
					game.loadData(19, 13, 0, 0);
					advanced = 1;
				} else if (this.script.scriptId == 20 && !this.countdownActive) {
					this.script.scriptId = 21;
					game.loadData(19, 21, 0, 0);
					advanced = 1;
				}
			} else if (this.script.scriptId == 38 && !this.countdownActive) {
				this.script.scriptId = 39;
				game.loadData(19, 39, 0, 0);
				advanced = 1;
			}
			if (advanced != 0) {
				this.script.prepare();
				this.setState((byte) 3);
			}
		}
	}

	public void loadImages() {
		for (int index = 0; index < 2; ++index) {
			// Loads nothing once bonusImages is set; otherwise requests indices 0 and 1.
			if (this.bonusImages != null) continue;
			game.loadImages(21, "c/Etc.ida", index, 0);
		}
	}

	public void onButtonPressed(int button) {
		// Buttons below 14 only dismiss the alert; 14 to 17 map to slots 0 to 3 of extras, values
		// and ids.
		if (button - 14 < 0) {
			this.alertActive = false;
			return;
		}
		game.extras[button - 14]++;
		game.values[button - 14] = 0x8ca0;
		this.player.direction = 2;
		if (button == 14) {
			this.openScreen(92, 0);
		} else if (button == 15) {
			this.openScreen(89, 1);
		} else if (button == 16) {
			this.openScreen(90, 1);
		} else if (button == 17) {
			this.openScreen(94, 1);
		}
		game.ids[button - 14] = 0;
		this.alertActive = false;
		this.lastPieceType = 0;
	}

	private void initRc4(byte[] key) {
		for (int k = 0; k < 256; ++k) {
			this.sbox[k] = (byte)k;
		}
		int j = 0;
		for (int i = 0; i < 256; ++i) {
			// Signed sbox bytes are fine here because the sum is masked to 0..255; key must not be
			// empty or the modulo throws.
			j = j + this.sbox[i] + key[i % key.length] & 0xFF;
			byte tmp = this.sbox[i];
			this.sbox[i] = this.sbox[j];
			this.sbox[j] = tmp;
		}
		this.sboxI = 0;
		this.sboxJ = 0;
	}

	private static final int hashString(String s) {
		byte[] bytes = s.getBytes();
		int hash = 147;
		try {
			int length = bytes.length;
			// Bytes are folded from last to first and are signed; an empty string hashes to 147.
			while (length > 0) {
				hash = hash * 147 ^ bytes[--length];
			}
		}
		catch (Exception e) {
			// empty catch block
		}
		return hash;
	}

	/**
	 * The game's integrity gate: true, and the guarded work skipped, until the start-up check has
	 * passed and the splash has raised authLevel.
	 */
	public static boolean isBlocked() {
		return authLevel < 1;
	}

	public static long currentTime() {
		if (authLevel >= 1) {
			return System.currentTimeMillis();
		}
		return 0;
	}

	public static InputStream openResource(Class cls, String name) {
		if (authLevel >= 1) {
			if (cls != null) {
				return cls.getResourceAsStream(name);
			}
			// Without a class, the name is made absolute, because a relative name would resolve
			// against the String class's package.
			if (!name.startsWith("/")) {
				name = new StringBuffer().append("/").append(name).toString();
			}
			return "".getClass().getResourceAsStream(name);
		}
		return null;
	}

	private String decodeString(String s) {
		char[] chars = new char[s.length()];
		s.getChars(0, s.length(), chars, 0);
		int pos = (char)0;
		for (int i = 0; i < chars.length; ++i) {
			// Each char becomes (c - 1) XOR its index; 'A' (65) at index 0 gives '@' (64).
			chars[i] = (char)((char)(chars[i] - 1) ^ pos++);
		}
		return new String(chars);
	}

	private void rc4Crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		int x = this.sboxI;
		int y = this.sboxJ;
		for (int n = 0; n < len; ++n) {
			x = x + 1 & 0xFF;
			y = y + this.sbox[x] & 0xFF;
			byte tmp = this.sbox[x];
			this.sbox[x] = this.sbox[y];
			this.sbox[y] = tmp;
			// sboxI and sboxJ are saved after the loop, so consecutive calls continue one
			// keystream rather than restarting it.
			dst[dstOff + n] = (byte)(src[srcOff + n] ^ this.sbox[this.sbox[x] + this.sbox[y] & 0xFF]);
		}
		this.sboxI = x;
		this.sboxJ = y;
	}

	private final void initSha1() {
		this.hashA = 1732584193;
		this.hashB = -271733879;
		this.hashC = -1732584194;
		this.hashD = 271733878;
		this.hashE = 0;
		this.byteCount = 0L;
		this.bufferLen = 0;
		// Only this second assignment matters; hashE ends at the standard SHA-1 initial E value.
		this.hashE = -1009589776;
		this.block = new byte[64];
		this.words = new int[80];
	}

	private static void writeInt(byte[] buf, int off, int value) {
		buf[off] = (byte)(value >>> 24);
		buf[off + 1] = (byte)(value >>> 16);
		buf[off + 2] = (byte)(value >>> 8);
		buf[off + 3] = (byte)(value >>> 0);
	}

	private void processBlock(byte[] src, int off) {
		int[] w = this.words;
		int t = 0;
		while (t < 16) {
			w[t] = (src[off] << 24) | ((src[off + 1] & 0xFF) << 16) | ((src[off + 2] & 0xFF) << 8) | (src[off + 3] & 0xFF);
			++t;
			off += 4;
		}
		for (int i = 16; i < 80; ++i) {
			int x = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
			w[i] = x << 1 | x >>> 31;
		}
		int va = this.hashA;
		int vb = this.hashB;
		int vc = this.hashC;
		int vd = this.hashD;
		int ve = this.hashE;
		int r = 0;
		while (r < 20) {
			int tmp = (va << 5 | va >>> 27) + (vb & vc | ~vb & vd) + ve + w[r] + 1518500249;
			ve = vd;
			vd = vc;
			vc = vb << 30 | vb >>> 2;
			vb = va;
			va = tmp;
			++r;
		}
		while (r < 40) {
			int tmp = (va << 5 | va >>> 27) + (vb ^ vc ^ vd) + ve + w[r] + 1859775393;
			ve = vd;
			vd = vc;
			vc = vb << 30 | vb >>> 2;
			vb = va;
			va = tmp;
			++r;
		}
		while (r < 60) {
			int tmp = (va << 5 | va >>> 27) + (vb & vc | vb & vd | vc & vd) + ve + w[r] + -1894007588;
			ve = vd;
			vd = vc;
			vc = vb << 30 | vb >>> 2;
			vb = va;
			va = tmp;
			++r;
		}
		while (r < 80) {
			int tmp = (va << 5 | va >>> 27) + (vb ^ vc ^ vd) + ve + w[r] + -899497514;
			ve = vd;
			vd = vc;
			vc = vb << 30 | vb >>> 2;
			vb = va;
			va = tmp;
			++r;
		}
		this.hashA += va;
		this.hashB += vb;
		this.hashC += vc;
		this.hashD += vd;
		this.hashE += ve;
		// byteCount holds bits, not bytes: 512 per 64-byte block, and finishDigest adds the
		// buffered bytes times 8.
		this.byteCount += 512;
	}

	private final void finishDigest(byte[] out, int off) {
		byte[] pad = this.block;
		if (pad != null) {
			int pos = this.bufferLen;
			long bits = this.byteCount + (long)(pos << 3);
			pad[pos++] = -128;
			// After the 0x80 byte, more than 56 used bytes leaves no room for the 8-byte length,
			// so one extra padded block is hashed first. With 60 buffered bytes, pos becomes 61
			// and two blocks result.
			if (pos > 56) {
				while (pos < 64) {
					pad[pos++] = 0;
				}
				this.processBlock(pad, 0);
				pos = 0;
			}
			while (pos < 56) {
				pad[pos++] = 0;
			}
			Player2.writeInt(pad, 56, (int)(bits >> 32));
			Player2.writeInt(pad, 60, (int)bits);
			this.processBlock(pad, 0);
			// Clearing the buffers makes a repeated call skip padding and only re-emit the state;
			// initSha1 must run again before any further update.
			this.block = null;
			this.words = null;
		}
		Player2.writeInt(out, off, this.hashA);
		Player2.writeInt(out, off + 4, this.hashB);
		Player2.writeInt(out, off + 8, this.hashC);
		Player2.writeInt(out, off + 12, this.hashD);
		Player2.writeInt(out, off + 16, this.hashE);
	}

	private final byte[] digest() {
		byte[] out = new byte[20];
		this.finishDigest(out, 0);
		return out;
	}

	private final void updateDigest(byte[] input, int offset, int length) {
		int fill;
		// Tops up a partly filled block first. With bufferLen 50 and length 20, 14 bytes complete
		// the block and 6 stay buffered.
		if (this.bufferLen > 0 && length >= (fill = 64 - this.bufferLen)) {
			System.arraycopy(input, offset, this.block, this.bufferLen, fill);
			this.processBlock(this.block, 0);
			this.bufferLen = 0;
			offset += fill;
			length -= fill;
		}
		while (length >= 64) {
			this.processBlock(input, offset);
			offset += 64;
			length -= 64;
		}
		System.arraycopy(input, offset, this.block, this.bufferLen, length);
		this.bufferLen += length;
	}

	public static Displayable currentDisplayable() {
		// Returns null until authLevel reaches 1, even when a screen is current.
		return Display.getDisplay(midlet).getCurrent() == null ? null : (authLevel < 1 ? null : Display.getDisplay(midlet).getCurrent());
	}

	private void raiseAuthLevel() {
		++authLevel;
	}

	private static int readInt(byte[] buf, int off) {
		return ((buf[off] & 0xFF) << 24) | ((buf[off + 1] & 0xFF) << 16) | ((buf[off + 2] & 0xFF) << 8) | (buf[off + 3] & 0xFF);
	}

	// Decrypts the payload with RC4 keyed by SHA-1 of its header and the key, then checks its SHA-1 trailer.
	private byte[] decryptPayload(byte[] key, byte[] payload) {
		int length = payload.length;
		// Payloads shorter than 36 bytes are rejected: 8 header bytes, 8 bytes of size and flag,
		// and a 20-byte SHA-1 trailer.
		if (length >= 36 && payload[0] == this.magic) {
			this.initSha1();
			// The RC4 key is the SHA-1 of header bytes 1..7 followed by the caller's key, so a
			// different header or key yields a different keystream.
			this.updateDigest(payload, 1, 7);
			this.updateDigest(key, 0, key.length);
			this.initRc4(this.digest());
			byte[] plain = new byte[length - 8];
			this.rc4Crypt(payload, 8, plain, 0, length - 8);
			this.initSha1();
			this.updateDigest(payload, 0, 8);
			// The check digest covers all 8 header bytes plus the plaintext up to, but not
			// including, its last 20 bytes, which hold the expected digest.
			this.updateDigest(plain, 0, length - 28);
			byte[] check = this.digest();
			for (int i = 0; i < 20; ++i) {
				if (check[i] != plain[length - 28 + i]) {
					throw new IllegalArgumentException();
				}
			}
			int size = Player2.readInt(plain, 0);
			int flag = Player2.readInt(plain, 4);
			byte[] result = new byte[size];
			if (flag == -1) {
				// Only length-36 body bytes are copied, so size must be at least that or arraycopy
				// throws; any extra bytes in result stay zero.
				System.arraycopy(plain, 8, result, 0, length - 36);
				return result;
			}
			throw new IllegalArgumentException();
		}
		throw new IllegalArgumentException();
	}

	private byte[] loadPayload() {
		try {
			byte[] key = new byte[16];
			System.arraycopy(this.decodeString("948cc>e2").getBytes(), 0, key, 0, 8);
			System.arraycopy(this.decodeString("47<2bdcf").getBytes(), 0, key, 8, 8);
			return this.decryptPayload(key, data);
		}
		catch (Exception e) {
			return null;
		}
	}

	private void initResources() {
		try {
			data = this.loadPayload();
			int offset = 0;
			for (int index = 0; index < encStrings.length; ++index) {
				// Each entry becomes the decimal text of a big-endian int; 20 entries use bytes
				// 0..79, which is where the image begins.
				encStrings[index] = new StringBuffer().append("").append(((Player2.data[offset] & 0xFF) << 24) | ((Player2.data[offset + 1] & 0xFF) << 16) | ((Player2.data[offset + 2] & 0xFF) << 8) | (Player2.data[offset + 3] & 0xFF)).toString();
				offset += 4;
			}
			this.logo = Image.createImage(data, 80, data.length - 80);
			data = null;
			// If loadPayload fails, data is null, the loop throws, and the catch below ends the
			// MIDlet.
			if (this.logo == null) {
				midlet.notifyDestroyed();
			}
		}
		catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
		graphics.setColor(0);
		// Drawing at four one-pixel offsets in black gives an outline under the white text; 20
		// anchors at top-left.
		graphics.drawString(text, x, y - 1, 20);
		graphics.drawString(text, x - 1, y, 20);
		graphics.drawString(text, x + 1, y, 20);
		graphics.drawString(text, x, y + 1, 20);
		graphics.setColor(16777215);
		graphics.drawString(text, x, y, 20);
	}

	public void runStartup() throws Exception {
		((MoApp)midlet).showMainUi();
		((MoApp)midlet).resumeSession();
	}

	private void updateFrame() {
	}

	public Player2(MIDlet dlet, int unused) {
		this.blockSize = 64;
		this.totalTime = 2048L;
		elapsed = 0L;
		midlet = dlet;
		this.initResources();
		this.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	@Override
	public void run() {
		while (elapsed < totalTime) {
			// While the canvas is hidden this spins without sleeping and elapsed stays put, so the
			// splash lasts until it is shown.
			if (!this.isShown()) continue;
			long startMillis = System.currentTimeMillis();
			this.updateFrame();
			this.repaint();
			this.serviceRepaints();
			int frameTime = (int)(System.currentTimeMillis() - startMillis);
			if (frameTime < this.blockSize) {
				try {
					Thread.sleep(this.blockSize - frameTime);
				}
				catch (Exception exception) {
					// empty catch block
				}
				// elapsed grows by blockSize per frame whatever the real time; 2048 / 64 = 32
				// frames, so it finishes at exactly 2048.
				Player2.elapsed += (long)this.blockSize;
				continue;
			}
			Player2.elapsed += (long)this.blockSize;
		}
		// Raising authLevel unlocks currentTime, openResource and currentDisplayable and ends the
		// splash branch of paint.
		this.raiseAuthLevel();
		try {
			this.runStartup();
		}
		catch (Exception exception) {
			// empty catch block
		}
	}

	public void startThread() {
		new Thread(this).start();
	}

	@Override
	public void paint(Graphics graphics) {
		if (authLevel < 1) {
			if (this.decodeIndex < 20) {
				// Decodes at most one of the first 20 entries per repaint while authLevel is below
				// 1.
				encStrings[this.decodeIndex] = this.decodeString(encStrings[this.decodeIndex]);
				++this.decodeIndex;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
			graphics.setColor(0xFFFFFF);
			if (this.logo != null) {
				graphics.drawImage(this.logo, this.getWidth() / 2, this.getHeight() / 2, 3);
			}
			return;
		}
	}

	public static boolean verifyKey4() {
		// Returns true when the values differ; elapsed is 2048 once the splash loop has finished.
		return expected4 != Player2.hashString(encStrings[4]) - Player2.elapsed;
	}

	public static boolean verifyKey12() {
		return expected12 != Player2.hashString(encStrings[12]) - Player2.elapsed;
	}

	public static boolean verifyKey1() {
		return expected1 != Player2.hashString(encStrings[1]) - Player2.elapsed;
	}

    // Save-record tail (ssky0.s): two values that GameCanvas.writeGameState stores as single bytes
    // and loadPlayerData reads back; nothing else reads them.
    int mapRow;
    int mapColumn;

    // One-shot flag: set by the black-market purchase (InventoryScreen.handleGridKey) just before
    // GameCanvas.addItem, which then rolls the bought item's level and clears it.
    boolean pendingBonus;
    // One-shot flag: set by the carriage shop's second option before its talk (357) starts; when
    // the talk ends GameCanvas.releaseResources calls refresh() and clears it.
    boolean refreshPending;

    /**
     * Ends every status effect that is still running (its timer in statusTimers).
     */
    public void clearDebuffs() {
        for (int i = 0; i < this.statusTimers.length; i++) {
            if (this.statusTimers[i] > 0) {
                this.statusTimers[i] = 0;
            }
        }
    }

    /**
     * Records the map that the level load is setting up.
     */
    public void setScreen(int id) {
        mapIndex = id;
    }
}
