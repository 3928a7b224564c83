/*
 * Runs a full-screen MIDP game. The constructor lays out the screen, reads the item tables and
 * settings, and starts a thread whose run loop handles one buffered key, requests a repaint and
 * then spins until frameDelayMs has passed. Each paint calls drawFrame unless a resume is pending;
 * drawFrame calls tick to advance the splash screens, run one staged loading step while loadStep
 * is above -1, or call the current Callback handler, and then draws that state with any talk,
 * message box, dialog or number-entry overlay on top. changeState frees what the old gameState
 * held and restarts loading at step 0, and loadResources builds MainMenu for states 4 and 5 or
 * Player2 for state 9 one step per frame until loadStep reaches 100. The same object keeps the bag
 * arrays, reads the binary /img and /dat resources into DataTable and Player2, and stores settings
 * and two-record save slots through RecordStoreUtil, with saveBuf bytes choosing which record is
 * current.
 */
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.InputStream;
import java.io.UTFDataFormatException;


/**
 * paint, keyPressed, keyReleased and keyRepeated run on the platform's event thread, while run and
 * handleKeyCommand run on gameThread. Only paint and onStatus are synchronized, and a pressed key
 * crosses between the threads through hasPendingKey and pendingKey.
 */
public class GameCanvas extends Canvas 
implements Runnable
{

   /**
    * Id of the talk record most recently read by loadResource; paintTalk treats face 2 of talk 215
    * as face 54.
    */
   int talkId;
   long tickInterval;
   /**
    * Incremented once per pass of the run loop.
    */
   long tickCount;
   /**
    * Prefix of every record store name used here: settings use appTag + ".mcf", and the save data
    * uses "0.s", "1.s" and ".s" after it.
    */
   static private String appTag = "ssky";
   Font font;
   boolean active2;
   boolean showBottomBar;
   /**
    * When set, releaseResources starts the state 21 countdown at 1 instead of 5.
    */
   boolean fastMode;
   boolean dialogOpen;
   /**
    * Read at construction, where it selects the seven /img/eva images and gameState 100;
    * paintDialog also divides prices by 2 while it is set.
    */
   boolean evaMode;
   /**
    * When set at construction, the splash screens are skipped and menu loading starts at once
    * through changeState(4).
    */
   boolean resetMode;
   int lastResult;
   int frameCount2;
   int scrollRowsFromEnd;
   int scrollRowStart;
   int scrollColsFromEnd;
   int scrollColStart;
   int viewExtraCols;
   int viewExtraRows;
   int itemRowHeight;
   int mapCellSize;
   int layoutOffset;
   /**
    * Set by setPaused on resume when logic is absent or not in state 0 and no menu screen exists.
    */
   boolean needsReload;
   /**
    * Last byte of the player record, written by writeGameState and restored by loadPlayerData.
    */
   byte dataFlag;
   boolean waitingInput;
   boolean overlayShown;
   boolean menuOpen;
   /**
    * Value shown by the number-entry overlay, kept between 0 and 4949 by handleKeyAction.
    */
   int enteredNumber;
   int selectedSlot;
   /**
    * Number of bag slots in itemIds, itemQuantities and itemLevels: 36 until loadBattleState
    * replaces it with the count stored in a save. Every bag loop runs up to this value, so the
    * three arrays must be at least this long.
    */
   int bagSize;
   /**
    * Number of slots in altItemIds and altItemQuantities. loadPlayerData reads exactly this many
    * entries, so it must match the value used when the record was written.
    */
   int altBagSize;
   int tabIndex;
   /**
    * Save slot 0 to 2 in use. It selects the saveBuf bytes 8 + 2 * savedIndex and 9 + 2 *
    * savedIndex and the five-int block of slotSummaries that starts at 5 * savedIndex.
    */
   int savedIndex;
   int scrollIndex;
   int slotCount;
   /**
    * Item id per bag slot, with -1 marking an empty slot. itemQuantities and itemLevels are
    * parallel arrays of the same length.
    */
   int itemIds[];
   int itemQuantities[];
   /**
    * Per-slot value saved as an unsigned short. addItem writes 0 for stacking items, and
    * extraValue or a rolled bonus for category 1 items.
    */
   int itemLevels[];
   /**
    * Five equipped entries, parallel to equipQuantities and equipLevels; allocateStats creates all
    * three and releaseStats drops them.
    */
   int[] equipIds;
   /**
    * Second, smaller list used by addStackable and by the false branch of the quantity helpers; -1
    * marks an empty slot.
    */
   int[] altItemIds;
   int[] altItemQuantities;
   int[] menuFlags;
   int[] equipQuantities;
   int[] equipLevels;
   /**
    * Fifteen ints, five per save slot: [0] is 1 once the slot's header is known, [1] the character
    * index, [2] the level, [3] the newGamePlus byte and [4] the saved logic state. Slot 1 uses
    * entries 5 to 9.
    */
   int[] slotSummaries;
   /**
    * Item id behind each menu row, built by buildMenu; -1 marks a row hidden by the p1/p2 filters
    * or beyond the filled range.
    */
   int[] indexMap;
   int[] menuState;
   /**
    * Row count of indexMap, menuState and menuFlags after the last buildMenu call.
    */
   int menuSize;
   boolean listLoaded;
   boolean autoMode;
   int menuCursor;
   int soundPending;
   int selectionCount;
   boolean confirmShown;
   /**
    * Byte saved and restored with the player record, placed between the eleven header ints and the
    * status timers.
    */
   byte arrangement;
   /**
    * Four rows saved with the player record as one byte from ids, one int from values and one int
    * from extras; all three arrays need four entries before a save or load.
    */
   byte[] ids;
   int[] values;
   /**
    * Four stat values per character, read from charIndex * 4 by drawStatsPanel.
    */
   int heroStats[];
   int listOffset;
   int listTop;
   /**
    * Row captions drawn by drawSettingsList. Row i edits saveBuf[i], which handleSettingsKey
    * treats as music on or off, vibration on or off, and speed 0 to 2.
    */
   String settingNames[];
   /**
    * Captions chosen by slotSummaries[1 + 5 * i] in drawSaveList, where writeSlot stores
    * charIndex.
    */
   String labels[];
   /**
    * Captions drawn for save slots whose summary flag is not 1.
    */
   String slotNames[];
   /**
    * Cursor row shared by the help, credits, settings and save-list screens; -1 means no row is
    * chosen or the screen is closed.
    */
   int selectedRow;
   /**
    * Which screen opened help or settings: 0 the main menu, 1 the in-game inventory. Closing uses
    * it to reset the sub-state of that screen.
    */
   int cursor;
   /**
    * Message box state: -1 hidden, 0 a single confirm button, 1 or 2 the highlighted button of a
    * two-button row. drawFrame shows the box while it is above -1.
    */
   int choice;
   /**
    * Highlighted line of paintDialog; -1 hides the dialog, and tick skips handler.onTick while it
    * is above -1.
    */
   int page;
   byte lastSaveState;
   /**
    * Set to 100 when the save-list confirm shows message 89.
    */
   byte delay;
   /**
    * Icon sheets from u/ic.ida, loaded by loadIconImages; drawSlotIcon reads entries 0 to 5.
    */
   Image[] hudImages;
   /**
    * UI sheets from u/li.ida. Entries 0 and 1 serve drawSlotImage, entry 1 also holds the digit
    * strip and the slash, entry 2 the 12-pixel item icons, and 16 to 19 the frame corners.
    */
   Image[] images;
   /**
    * Splash images for states 0 to 2, or the intro background in state 9. changeState and loading
    * step 10 set it to null.
    */
   Image[] backgroundImages;
   /**
    * Sheets from u/fs.ida, loaded on demand by loadFsImages.
    */
   Image[] fsImages;
   static final byte MAX_BYTE = 8;
   static final int FRAME_LIMIT = 30;
   static final int PAGE_SIZE = 15;
   /**
    * Length of bgImages; releaseResources clears this many entries.
    */
   static final int ROW_COUNT = 11;
   /**
    * Length of faceTexts and faceImageIndex, so face ids must stay below 107.
    */
   static final int TEXT_COUNT = 107;
      
   /**
    * Key codes as seen after keyPressed's remapping and soft-key swap. The handlers compare
    * against the same numbers written as literals, using -3 and -4 as left and right.
    */
   public static final int KEY_LEFT = -3;
   public static final int KEY_BACK = -4;
   public static final int KEY_UP = -1;
   public static final int KEY_DOWN = -2;
   public static final int KEY_FIRE = -5;
   public static final int KEY_SOFT_LEFT = -6;
   public static final int KEY_RIGHT_SOFT = -7;
   public static final int KEY_CLEAR = -23;
   public static final int KEY_STAR = -10;
   
   /**
    * Canvas size, copied from the constructor's width and its possibly clamped height.
    */
   int canvasWidth;
   int canvasHeight;
   /**
    * Offsets added by every margin-aware drawing helper so that a fixed area is centred in a
    * larger canvas.
    */
   int marginX;
   int marginY;
   /**
    * Number of one-pixel lines that drawGridLines paints below the area.
    */
   int marginBottom;
   /**
    * Centre of the area, used as the anchor for centred text and panels; a 240 by 320 area gives
    * 120 and 160.
    */
   int originX;
   int originY;
   int areaWidth;
   int areaHeight;
   /**
    * Top-left corner of a panel centred in the area: 116 by 138 on areas up to 220 wide, 166 by
    * 200 on wider ones.
    */
   int panelX;
   int panelY;
   /**
    * Screen state: 0, 1 and 2 are splash images, 111 the sound prompt, 4 and 5 the main menu, 9
    * the game and 100 the eva start. It is -1 until the constructor picks one.
    */
   int gameState;
   /**
    * Names for some of the states. loadResources switches on MODE_TITLE and MODE_GAME, and the
    * rest of the code uses plain numbers.
    */
   static final int STATE_TITLE = 0;
   static final int MODE_LOAD = 1;
   static final int STATE_GAME = 2;
   static final int MODE_SAVE = 3;
   static final int MODE_TITLE = 4;
   static final int STATE_HELP = 5;
   static final int MODE_GAME = 9;
   /**
    * Frame length in milliseconds that run waits for; setFrameDelay maps the speed setting to 90,
    * 60 or 30.
    */
   int frameDelayMs;
   static boolean debugMode = false;
   static final int RES_COUNT = 111;
   /**
    * Fourteen-byte settings record: [0] music, [1] vibration, [2] speed, [5] the discounted flag,
    * and for slot i bytes 8 + 2i and 9 + 2i choosing the current player and battle record, where 0
    * means the slot is empty.
    */
   byte[] saveBuf;
   /**
    * Graphics of the current paint call. Every helper below draws through it, so they can only be
    * used inside paint.
    */
   Graphics graphics;
   private Thread gameThread;
   Random random;
   /**
    * Owning MIDlet; its uiReady flag links hideNotify to resumeGame.
    */
   MoApp app;
   /**
    * Receives ticks, paint calls and keys once the splash and prompt states are over; setHandler
    * sets it to MainMenu or Player2 during loading.
    */
   Callback handler;
   /**
    * Main menu, present in states 4 and 5 and null after changeState leaves them.
    */
   MainMenu menuScreen;
   /**
    * Item, unit and text tables filled by loadData and the packed-byte loaders.
    */
   DataTable tables;
   /**
    * Per talk line, the units digit of the speaker id, or -1 for ids above 60000.
    */
   byte[] charIds;
   /**
    * Background image slot of each face id, read from face.gfr; a negative value means the face
    * has no image.
    */
   byte[] faceImageIndex;
   /**
    * Face id of each talk line, or -1 when the stored byte is 255.
    */
   int[] lineFaces;
   /**
    * Talk line being shown; paintTalk and advancePlayback index the talk arrays with it.
    */
   int currentLine;
   /**
    * Number of lines in the current talk record.
    */
   int lineCount;
   /**
    * First of the two text rows shown for the current talk line; advancePlayback moves it by 2.
    */
   int lineIndex;
   /**
    * Type passed to loadResource for the current talk, or -1 when none; releaseResources chooses
    * its follow-up action from it. Loading also sets it to 5 or 0.
    */
   int loadPhase;
   TimedNode[] mapLayers;
   boolean mapLoaded;
   /**
    * Face background images, one per image slot of c/face.ida, loaded on demand and cleared by
    * releaseResources.
    */
   Image[] bgImages;
   /**
    * Hero overlay images for face ids 0 to 15; ids with the same id / 4 load the same source
    * image.
    */
   Image[] heroImages;
   /**
    * Speaker names per face id, loaded the first time a talk needs them.
    */
   String[] faceTexts;
   String[] nameTexts;
   static int lastSoundId;
   /**
    * Current loading step, 0 to 100, or -1 when idle. While it is above -1, keys are ignored and
    * tick only runs loadResources; drawFrame resets it to -1 once it passes 99.
    */
   int loadStep;
   int levelStep;
   /**
    * True after startGame and false after loadSlot. State 9 loading uses it to choose the new-game
    * intro path and clears it once that path ends.
    */
   boolean musicOn;
   boolean sfxOn;
   /**
    * Map to enter. changeState sets 128 or 131 from charIndex when leaving the menu, and
    * loadPlayerData restores it from a save.
    */
   int mapId;
   /**
    * Reset to 0 by loadSlot when the slot's saved state byte is -1.
    */
   int mpValue;
   byte[] pageBytesA;
   byte[] extraData;
   byte[] pageBytesC;
   byte[] colors;
   /**
    * Byte stored in the battle record header; loadSlot can take it from the slot summary.
    */
   byte newGamePlus;
   /**
    * First int after the battle record header.
    */
   int replayLevelBonus;
   int selectedScene;
   String playerName;
   String playerTitle;
   /**
    * Talk text as [line][row][chars], filled by loadResource and freed by releaseResources.
    */
   char[][][] dialogText;
   int[] tileFlags;
   /**
    * Skip hint drawn by paintTalk and scrollIntro; resetImage is drawn by drawStatsPanel. Both
    * stay null in eva mode.
    */
   Image skipImage;
   Image resetImage;
   boolean isDirty;
   boolean needsRepaint;
   public boolean needsPaint;
   boolean active;
   boolean hasPopup;
   int battleIndex;
   boolean inBattle;
   int battleTurn;
   int battleRound;
   /**
    * While set, handleKeyAction sends every key to the four-digit entry and drawFrame draws it.
    */
   boolean numberEntryOpen;
   boolean hasError;
   int errorCode;
   boolean wasInterrupted;
   /**
    * Intro text: 26 lines here for scrollIntro mode 0, and 20 in secondIntroLines for mode 88.
    */
   String[] introLines;
   String[] secondIntroLines;
   private boolean started;
   /**
    * Screen width and height read once in the constructor; only the height is ever adjusted.
    */
   private int LSHJAVA_W;
   private int LSHJAVA_H;

   /**
    * The order below matters: the size is read after full-screen mode is set, initLayout needs
    * that size, accessSettings calls sound.applySettings so sound must exist first, setFrameDelay
    * reads the saveBuf that accessSettings fills, and the thread starts only after the arrays that
    * paint touches exist.
    */
   GameCanvas(MoApp app)
   {
      // Full-screen mode is set before the size is read, so getWidth and getHeight report the
      // whole display.
      setFullScreenMode(true);
      LSHJAVA_W = getWidth();
      LSHJAVA_H = getHeight();
      // screens between 200 and 229 pixels high use a 208 pixel layout
      if (LSHJAVA_H >= 200 && LSHJAVA_H < 230)
      {
         LSHJAVA_H = 208;
      }
      talkId = 0;
      active2 = false;
      showBottomBar = false;
      fastMode = false;
      dialogOpen = false;
      evaMode = false;
      resetMode = false;
      needsReload = false;
      dataFlag = 0;
      waitingInput = false;
      overlayShown = false;
      menuOpen = false;
      enteredNumber = 0;
      selectedSlot = 0;
      // Default bag sizes, used until a save supplies its own count.
      bagSize = 36;
      altBagSize = 12;
      tabIndex = 0;
      savedIndex = 0;
      scrollIndex = 0;
      slotSummaries = null;
      confirmShown = false;
      arrangement = 0;
      listOffset = 0;
      listTop = 0;
      settingNames = new String[]{"\u58f0\u97f3", "\u632f\u52a8", "\u901f\u5ea6"};
      labels = new String[]{"\u5357\u5bab\u98ce", "\u94f6\u897f\u82b1", "\u6b63\u9053\u6b66\u6797",
            "\u9b54\u9053\u6b66\u6797"};
      slotNames = new String[]{"\u5b58\u6863 1", "\u5b58\u6863 2", "\u5b58\u6863 3"};
      // -1 marks the four cursors as closed; drawFrame and tick test choice and page against it.
      selectedRow = -1;
      cursor = -1;
      choice = -1;
      page = -1;
      lastSaveState = 0;
      delay = 0;
      gameState = -1;
      frameDelayMs = 70;
      // Holds the settings record; accessSettings(1) fills it before setFrameDelay reads it.
      saveBuf = new byte[14];
      mapLoaded = false;
      loadStep = -1;
      levelStep = 0;
      musicOn = true;
      sfxOn = true;
      newGamePlus = 0;
      replayLevelBonus = 0;
      selectedScene = -1;
      playerName = "";
      playerTitle = "";
      skipImage = null;
      resetImage = null;
      isDirty = false;
      needsRepaint = false;
      needsPaint = false;
      active = false;
      hasPopup = false;
      battleIndex = -1;
      inBattle = false;
      battleTurn = 0;
      battleRound = 0;
      numberEntryOpen = false;
      hasError = false;
      errorCode = 0;
      wasInterrupted = false;
      introLines = new String[]{"        \u5357\u5bab\u4e16\u5bb6\u662f\u6b66\u6797\u4e2d\u5f88\u6709",
            "\u5a01\u671b\u7684\u540d\u95e8\u4e16\u5bb6\u3002\u73b0\u4efb\u5bb6\u4e3b",
            "\u5357\u5bab\u8d24\u7684\u6b66\u529f\u867d\u7136\u4e0d\u9ad8\uff0c\u4f46",
            "\u662f\u6709\u4e00\u8eab\u4fa0\u809d\u4e49\u80c6\u7684\u6c14\u6982\u3002",
            "\u81ea\u4ece\u5357\u5bab\u8d24\u63a5\u4efb\u5bb6\u4e3b\u4ee5\u6765\uff0c",
            "\u4f17\u591a\u6b66\u6797\u540c\u9053\u90fd\u88ab\u4ed6\u4e49\u8584\u4e91",
            "\u5929\u7684\u6c14\u9b44\u548c\u521a\u80a0\u5ac9\u6076\u7684\u54c1\u5fb7",
            "\u6240\u6298\u670d\uff0c\u60f3\u4e0e\u4ed6\u7ed3\u4e3a\u91d1\u83b2\u3002",
            "\u5357\u5bab\u4e16\u5bb6\u51ed\u6b64\u6269\u5927\u4e86\u5728\u6b66\u6797",
            "\u4e2d\u7684\u5f71\u54cd\u529b\u3002",
            "        \u56e0\u6b64\u906d\u5230\u73b0\u4efb\u6b66\u6797\u76df\u4e3b",
            "\u4f0f\u9b54\u5251\u5e1d\u2014\u2014\u5b87\u6587\u67cf\u5929\u7684\u5992",
            "\u5fcc\uff0c\u4ed6\u5728\u80cc\u540e\u5236\u9020\u5357\u5bab\u4e16\u5bb6",
            "\u4e0e\u9b54\u6559\u52fe\u7ed3\u8981\u98a0\u8986\u6b66\u6797\u7684\u8c23",
            "\u8a00\uff0c\u8fd8\u4f2a\u9020\u4e86\u5f88\u591a\u8bc1\u636e\uff0c\u4f7f",
            "\u5357\u5bab\u4e16\u5bb6\u6210\u4e3a\u6b66\u6797\u516c\u654c\u3002",
            "        \u5357\u5bab\u8d24\u4e3a\u4e86\u907f\u514d\u5357\u5bab\u4e16",
            "\u5bb6\u906d\u5230\u4e0d\u6d4b\uff0c\u4ed6\u5fcd\u8fb1\u8d1f\u91cd\uff0c",
            "\u4e00\u8fb9\u62b5\u6297\u7740\u5b87\u6587\u67cf\u5929\u7684\u8fdb\u653b",
            "\uff0c\u4e00\u8fb9\u8bd5\u56fe\u8bf4\u670d\u6b66\u6797\u540c\u9053\u660e",
            "\u8fa8\u662f\u975e\u3002\u7531\u4e8e\u5b87\u6587\u67cf\u5929\u63a9\u76d6",
            "\u771f\u76f8\u6307\u9e7f\u4e3a\u9a6c\uff0c\u5357\u5bab\u8d24\u5931\u53bb",
            "\u4e86\u6b66\u6797\u540c\u9053\u7684\u4fe1\u4efb\u3002\u5357\u5bab\u8d24",
            "\u518d\u4e5f\u62b5\u6321\u4e0d\u4f4f\u6b66\u6797\u540c\u76df\u7684\u653b",
            "\u51fb\uff0c\u6700\u7ec8\u6b66\u6797\u76df\u7684\u4f17\u4eba\u5c42\u5c42",
            "\u5305\u56f4\u4e86\u5357\u5bab\u4e16\u5bb6\u2026"};
      secondIntroLines = new String[]{"        \u90aa\u6d3e\u4e2d\uff0c\u6709\u4e00\u4e2a\u53eb\u9ed1\u5929",
            "\u95e8\u7684\u95e8\u6d3e\u3002\u9ed1\u5929\u95e8\u4f20\u6388\u7684\u6b66",
            "\u529f\u4e0d\u9ad8\uff0c\u8d22\u5bcc\u4e5f\u4e0d\u591a\uff0c\u5c5e\u4e8e",
            "\u6b66\u6797\u4e09\u6d41\u95e8\u6d3e\u3002\u9ed1\u5929\u95e8\u638c\u95e8",
            "\u4eba\u767d\u94c1\u91d1\u5e26\u7740\u5f1f\u5b50\u4eec\u8fc7\u7740\u6e05",
            "\u8d2b\u7684\u751f\u6d3b\u3002",
            "        \u76f4\u5230\u6709\u4e00\u5929\uff0c\u4ed6\u4eec\u610f\u5916",
            "\u5728\u65e7\u8d27\u5e02\u573a\u4e70\u5230\u4e00\u4ef6\u53e4\u7269\uff0c",
            "\u540e\u6765\u53d1\u73b0\u8fd9\u662f\u4e00\u4ef6\u4ef7\u503c\u8fde\u57ce",
            "\u7684\u73cd\u5b9d\u3002\u5982\u679c\u8fd9\u4e2a\u6d88\u606f\u4f20\u51fa",
            "\u53bb\u7684\u8bdd\uff0c\u4f1a\u7ed9\u4ed6\u4eec\u5e26\u6765\u706d\u95e8",
            "\u4e4b\u707e\u3002\u4f46\u662f\u4e0d\u4e45\u540e\u8fd8\u662f\u4f20\u4e86",
            "\u51fa\u53bb\uff0c\u5f53\u7136\u4e5f\u4f20\u5230\u6b66\u6797\u76df\u4e3b",
            "\u5b87\u6587\u67cf\u5929\u90a3\u91cc\u3002",
            "        \u8d2a\u5a6a\u7684\u6b66\u6797\u76df\u4e3b\u5b87\u6587\u67cf",
            "\u5929\u4e3a\u4e86\u5f97\u5230\u8fd9\u4e2a\u7a00\u4e16\u73cd\u5b9d\u51c6",
            "\u5907\u51fa\u5175\u653b\u6253\u9ed1\u5929\u95e8\u3002\u767d\u94c1\u91d1",
            "\u77e5\u9053\u8fd9\u4e2a\u6d88\u606f\u540e\uff0c\u6253\u7b97\u628a\u90a3",
            "\u4ef6\u5b9d\u7269\u732e\u7ed9\u90aa\u6d3e\u7684\u6700\u5f3a\u95e8\u6d3e",
            "\u9b54\u6559\u4ee5\u6c42\u81ea\u4fdd\u2026"};
      started = false;
      this.app = app;
      equipIds = null;
      itemQuantities = null;
      itemIds = null;
      itemLevels = null;
      listLoaded = false;
      menuCursor = 0;
      // Computes margins and origins from the size read above; everything drawn later depends on
      // them.
      initLayout();
      random = new Random();
      sound = new SoundManager();
      // The tables must exist before loadData(5) fills the item columns that giveItem and addItem
      // read.
      tables = new DataTable();
      // Situation 5 loads the code, price and byte columns of every item from /dat/item.git.
      loadData(5, 0, 0, 0);
      // Reads the settings record, or writes defaults when none exists.
      accessSettings(1);
      setFrameDelay();
      // evaMode selects state 100, resetMode goes straight to menu loading, and otherwise the game
      // starts at splash state 0.
      if (evaMode)
      {
         gameState = 100;
      }
      else if (resetMode)
      {
         changeState(4);
      }
      else
      {
         gameState = 0;
      }
      // Six empty strings rather than nulls, because drawMessageBox and paintDialog call length()
      // on them before setMessage has run.
      dialogLines = new String[6];
      for (int i = 0; i < 6; i++)
      {
         dialogLines[i] = "";
      }
      // A missing image is only printed and leaves its entry null.
      try
      {
         if (evaMode)
         {
            backgroundImages = new Image[7];
            for (int i = 0; i < 7; i++)
            {
               backgroundImages[i] = Image.createImage(new StringBuffer().append("/img/eva/").append(i)
                     .append(".png").toString());
            }
         }
         else
         {
            backgroundImages = new Image[3];
            for (int i = 0; i < 3; i++)
            {
               backgroundImages[i] = Image.createImage(new StringBuffer().append("/img/").append(i)
                     .append(".png").toString());
            }
            skipImage = Image.createImage("/img/skip.png");
            resetImage = Image.createImage("/img/reset.png");
         }
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      // These arrays are sized once here; releaseResources only nulls their entries.
      bgImages = new Image[ROW_COUNT];
      faceTexts = new String[TEXT_COUNT];
      faceImageIndex = new byte[TEXT_COUNT];
      heroImages = new Image[16];
      // Fills frameX, frameY, frameW and frameH, the clip rectangles drawSlotImage uses.
      loadPackedBytes(101, "e/101.idc", 0);
      tickCount = 0L;
      tickInterval = 1L;
      // The thread starts after the loaders above, so the first frame can already draw splash
      // image 0.
      gameThread = new Thread(this);
      gameThread.start();
      // paint applies this font at the start of every frame.
      font = Font.getFont(0, 0, 8);
      setFullScreenMode(true);
      onStatus(" ", " ");
   }
   
   /**
    * The area is set equal to the canvas, so marginX and marginY come out 0 and the area fills the
    * screen. The negative checks only take effect if the area is larger than the canvas.
    */
   private void initLayout()
   {
      canvasWidth = LSHJAVA_W;
      canvasHeight = LSHJAVA_H;
      areaWidth = LSHJAVA_W;
      areaHeight = LSHJAVA_H;
      lastResult = 16;
      // layoutOffset is still 0 when the constructor calls this, so frameCount2 is 21,
      // scrollRowStart is 9 and viewExtraRows is 0.
      frameCount2 = 21 - layoutOffset;
      scrollRowsFromEnd = 9;
      scrollRowStart = 9 - layoutOffset;
      scrollColsFromEnd = 8;
      scrollColStart = 7;
      viewExtraCols = 0;
      viewExtraRows = -layoutOffset;
      itemRowHeight = 9;
      mapCellSize = 3;
      // Half of the spare space on each side; a 240-wide canvas with a 176-wide area would give
      // 32.
      marginX = (canvasWidth - areaWidth) / 2;
      marginY = (canvasHeight - areaHeight) / 2;
      if (canvasWidth - areaWidth < 0)
      {
         marginX = 0;
      }
      if (canvasHeight - areaHeight < 0)
      {
         marginY = 0;
      }
      // On odd heights marginBottom is one pixel more than the margin; a height of 321 gives 1, and
      // the 208 set in the constructor gives 0.
      if (canvasHeight % 2 == 1)
      {
         marginBottom = marginY + 1;
      }
      else
      {
         marginBottom = marginY;
      }
      originX = areaWidth / 2;
      originY = areaHeight / 2;
      // The panel size follows the width: a 176 by 208 area places the 116 by 138 panel at 30, 35,
      // and a 240 by 320 area places the 166 by 200 panel at 37, 60.
      if (areaWidth <= 220)
      {
         panelX = (areaWidth - 116) / 2;
         panelY = (areaHeight - 138) / 2;
      }
      else
      {
         panelX = (areaWidth - 166) / 2;
         panelY = (areaHeight - 200) / 2;
      }
   }
   
   /**
    * Speed setting saveBuf[2] values 0, 1 and 2 map to 90, 60 and 30 ms per frame. Any other value
    * leaves frameDelayMs unchanged, which is 70 at construction.
    */
   public void setFrameDelay()
   {
      switch (saveBuf[2])
      {
      case 0: 
         frameDelayMs = 90;
         break;
      case 1: 
         frameDelayMs = 60;
         break;
      case 2: 
         frameDelayMs = 30;
         break;
      default:
         break;
      }
   }
      
   /**
    * Returns the count of the first slot holding index, or 0 if none; duplicate stacks are not
    * totalled. With true it searches itemIds/itemQuantities over bagSize (36) slots, and with
    * false it searches altItemIds/altItemQuantities over altBagSize (12) slots. Both array pairs
    * must be loaded and at least that long.
    */
   public int getItemQuantity(int index, boolean useUsedItems)
   {
      int i;
      if (!useUsedItems)
      {
         for (i = 0; i < altBagSize; i++)
         {
            if (altItemIds[i] == index)
            {
               return altItemQuantities[i];
            }
         }
      }
      else
      {
         for (i = 0; i < bagSize; i++)
         {
            if (itemIds[i] == index)
            {
               return itemQuantities[i];
            }
         }
      }
      return 0;
   }
   
   /**
    * True if any bag slot id is below 0; itemIds must hold at least bagSize entries.
    */
   public boolean hasEmptySlot()
   {
      for (int i = 0; i < bagSize; i++)
      {
         if (itemIds[i] < 0)
         {
            return true;
         }
      }
      return false;
   }
   
   /**
    * Adds the quantities of every matching stack and returns true as soon as the sum reaches
    * quantity, so stacks of 60 and 50 satisfy 99. With no matching stack it returns false, even
    * for a quantity of 0.
    */
   public boolean hasQuantity(int id, byte quantity, boolean existsReq)
   {
      int k = 0;
      if (existsReq)
      {
         for (int i = 0; i < bagSize; i++)
         {
            if (itemIds[i] == id)
            {
               k += itemQuantities[i];
               if (k >= quantity) {
                  return true;
               }
            }
         }
      }
      else
      {
         for (int i = 0; i < altBagSize; i++)
         {
            if (altItemIds[i] == id)
            {
               k += altItemQuantities[i];
               if (k >= quantity) {
                  return true;
               }
            }
         }
      }
      return false;
   }
   
   /**
    * Empties the first bag slot holding id, whatever its quantity, and returns true; later stacks
    * of the same id stay. Returns false when no slot matches.
    */
   public boolean removeItem(int id)
   {
      for (int i = 0; i < bagSize; i++)
      {
         if (itemIds[i] == id)
         {
            itemIds[i] = -1;
            itemQuantities[i] = 0;
            itemLevels[i] = 0;
            return true;
         }
      }
      return false;
   }
   
   /**
    * Takes cnt from matching stacks in slot order. A stack that goes negative is emptied and the
    * shortfall carries on to the next match: stacks of 3 and 5 minus 4 leave the first empty and
    * the second at 4. It returns false when the matches run out, and the stacks already emptied
    * stay empty.
    */
   public boolean removeQuantity(int index, int cnt, boolean useUsedItems)
   {
      if (useUsedItems)
      {
         for (int i = 0; i < bagSize; i++)
         {
            if (itemIds[i] == index)
            {
               itemQuantities[i] -= cnt;
               if (itemQuantities[i] < 0)
               {
                  itemIds[i] = -1;
                  cnt = -1 * itemQuantities[i];
                  itemQuantities[i] = 0;
               }
               else
               {
                  // Exactly used up: the slot is freed and the call still succeeds.
                  if (itemQuantities[i] == 0)
                  {
                     itemIds[i] = -1;
                  }
                  return true;
               }
            }
         }
      }
      else
      {
         for (int i = 0; i < altBagSize; i++)
         {
            if (altItemIds[i] == index)
            {
               altItemQuantities[i] -= cnt;
               if (altItemQuantities[i] < 0)
               {
                  altItemIds[i] = -1;
                  cnt = -1 * altItemQuantities[i];
                  altItemQuantities[i] = 0;
               }
               else
               {
                  if (altItemQuantities[i] == 0)
                  {
                     altItemIds[i] = -1;
                  }
                  return true;
               }
            }
         }
      }
      return false;
   }
 
   // Stacks the item into the entry list (at most 99 per stack); items whose code
   // class is 1 are not added here. Returns 1 on success, 2 if the stack is full,
   // 0 otherwise.
   public int addStackable(int itemId, int cnt, int type, boolean test, int type2)
   {
      // Only the first stack with this id is examined, so a full stack returns 2 even when an
      // empty slot exists. With test true nothing changes, so callers can probe for room first;
      // type and type2 are not read.
      if (tables.codes[itemId] / 100000 != 1)
      {
         for (int i = 0; i < altBagSize; i++)
         {
            if (altItemIds[i] == itemId)
            {
               if (altItemQuantities[i] >= 99) {
                  return 2;
               }
               if (!test)
               {
                  altItemQuantities[i] += cnt;
                  // The clamp applies after adding: 95 plus 10 becomes 99 and the extra 6 are
                  // dropped.
                  if (altItemQuantities[i] > 99)
                  {
                     altItemQuantities[i] = 99;
                  }
               }
               return 1;
            }
         }
         // An empty slot is taken only when no slot already holds this id.
         for (int i = 0; i < altBagSize; i++)
         {
            if (altItemIds[i] < 0) 
            {
               if (!test)
               {
                  altItemIds[i] = itemId;
                  altItemQuantities[i] = cnt;
               }
               return 1;
            }
         }
      }
      return 0;
   }


    /**
     * Milliseconds spent by run between the start of each frame and its repaint request, summed
     * over all frames.
     */
    long busyTime;
    /**
     * Halves buy and sell prices in loadData, drops the images of states from 100 up in
     * changeState, and limits key repeats and releases to states 2 to 99; accessSettings stores it
     * as saveBuf[5].
     */
    boolean discounted;
    /**
     * When set, drawFrame skips the loading screen; startGame sets it and scrollIntro clears it.
     */
    boolean hideLoading;
    /**
     * Digit under edit in number entry, from 0 for units up to 3 for thousands.
     */
    int numberEntryCursor;
    /**
     * Money. giveItem id 1 adds twice the amount, and the battle record saves it.
     */
    int gold;
    /**
     * Chosen character, 0 or 1. It selects the first map, the route of a new game and the stats
     * shown by drawStatsPanel.
     */
    int charIndex;
    /**
     * While set, tick does not restart the loop music in the menu.
     */
    boolean noEnemies;
    /**
     * Static pause flag, set by setPaused from hideNotify and resumeGame.
     */
    static boolean isPaused = false;
    SoundManager sound;
    /**
     * True while a talk is shown; tick then skips handler.onTick, and handleKeyAction routes keys
     * to the talk.
     */
    boolean inDialog;
    /**
     * Frames since the last state change. It is static, so every instance shares it, and
     * startState and the splash transitions reset it.
     */
    static int stateTimer;
    /**
     * Frame counter raised by drawFrame. Talk keys act only when it is above 4 and reset it, and
     * scrollIntro reads it modulo 20.
     */
    int animationTick;
    /**
     * Entry point handed to logic.findFreeCell during loading; leaving the menu resets it to 0.
     */
    int entryPoint;
    Image backImage;
    /**
     * When set, the next addItem placement skips the category 1 bonus roll; any placement that
     * finds a slot clears it.
     */
    boolean skipBonusRoll;
    /**
     * Tells reloadListImages that images has to be reloaded from u/li.ida.
     */
    boolean listImagesLoaded;
    /**
     * Set by keyPressed and consumed by run, which then passes pendingKey to handleKeyCommand.
     */
    boolean hasPendingKey;
    int pendingKey;
    /**
     * When set, drawLoading neither clears the screen nor draws the map image.
     */
    boolean infoShown;
    /**
     * Set by hideNotify and cleared by key 5; paint and every key handler check it first.
     */
    private boolean awaitingResume;

    /**
     * Places amount of itemId in the item list (itemIds/itemQuantities/itemLevels, bagSize slots).
     * Returns 1 when the item is stacked or placed, or when dryRun finds room. Returns 0 when no
     * slot fits. The category is codes / 100000, so 123456 gives 1. Category 1 items never stack,
     * and each one takes its own empty slot.
     */
    public int addItem(int itemId,int amount,int reserved,boolean dryRun,int extraValue)
    {
        int code = tables.codes[itemId];
        int category = code / 100000;
        if (category != 1)
        {
            // logic.addToSlot may take part of the amount. A result of 0 or more replaces amount,
            // and 0 means nothing is left, so the call succeeds without touching the bag. This
            // step is skipped when logic is absent or disabled.
            if (logic != null && !logic.disabled)
            {
                int adjusted = logic.addToSlot(itemId,amount);
                if(adjusted> -1)
                {
                    amount = adjusted;
                }
                if(amount== 0)
                {
                    return 1;
                }
            }
            // Stack onto an existing slot holding the same item
            for (int slot = 0; slot < bagSize; slot++)
            {
                // Stacks are topped up only while below 99, so a full stack is passed over and a
                // later empty slot starts a new stack of the same item.
                if (itemIds[slot] == itemId && itemQuantities[slot] < 99)
                {
                    if(itemQuantities[slot]>=99)
                    {
                    }
                    if (!dryRun)
                    {
                        itemQuantities[slot] += amount;
                        // Stacking resets the slot's level to 0.
                        itemLevels[slot] = 0;
                        // Adding 10 to 95 stores 99, and the other 6 are lost.
                        if (itemQuantities[slot] > 99)
                        {
                            itemQuantities[slot] = 99;
                        }
                    }
                    return 1;
                }
            }
            // With no open stack of this id, the first empty slot takes the whole amount.
            for (int slot = 0; slot < bagSize; slot++)
            {
                if (itemIds[slot] < 0)
                {
                    if (!dryRun)
                    {
                        itemIds[slot] = itemId;
                        itemQuantities[slot] = amount;
                        itemLevels[slot] = 0;
                    }
                    return 1;
                }
            }
        }
        else if (category == 1)
        {
            // Kind is the item's mData byte read unsigned, 0 to 255; 255 never gets the bonus
            // roll.
            int kind = RecordStoreUtil.toUnsigned(tables.mData[itemId]);
            for (int slot = 0; slot < bagSize; slot++)
            {
                if (itemIds[slot] < 0)
                {
                    if (!dryRun)
                    {
                        itemIds[slot] = itemId;
                        itemQuantities[slot] = amount;
                        itemLevels[slot] = extraValue;
                        // logic is read here unless skipBonusRoll is set, so a category 1 item
                        // added outside the game needs that flag. The roll runs once per
                        // logic.pendingBonus, which it clears.
                        if (!skipBonusRoll && logic.pendingBonus&&kind!=255&&kind>-1)
                        {
                            if (kind == 0)
                            {
                                itemLevels[slot]=800;
                            }
                            else if (kind == 1)
                            {
                                itemLevels[slot]=900;
                            }
                            else if (kind == 2)
                            {
                                itemLevels[slot]=100;
                            }
                            else if (kind == 3)
                            {
                                itemLevels[slot]=500;
                            }
                            else if (kind == 4)
                            {
                                itemLevels[slot]=400;
                            }
                            // randomRange(0, 4) gives 0 to 3. Kind 1 with roll 2 stores 902, while
                            // a roll of 0 stores 0 whatever the kind.
                            int roll=randomRange(0,4);
                            itemLevels[slot] +=roll;
                            if(roll==0)
                            {
                                itemLevels[slot]=0;
                            }
                            logic.pendingBonus= false;
                        }
                    }
                    // Cleared on dry runs too, because it sits outside the dryRun check.
                    skipBonusRoll = false;
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Returns -1 for a negative id. tables.codes is read even for ids 0 and 1, so it must have at
     * least two entries. Id 0 adds points, id 1 adds twice the amount to gold, category 2 goes to
     * addStackable, and everything else goes to addItem.
     */
    public int giveItem(int itemId,int amount,int reserved,boolean dryRun,int extraValue)
    {
        if (itemId <0)
        {
            return -1;
        }
        int code = tables.codes[itemId];
        if (itemId == 0)
        {
            if (!dryRun)
            {
                // Needs logic, which exists only in state 9, unless dryRun is set.
                logic.adjustHealth(amount, true);
            }
            return 1;
        }
        if (itemId == 1)
        {
            if (!dryRun)
            {
                // Doubled: an amount of 50 adds 100 gold.
                gold += 2* amount;
            }
            return 1;
        }
        // Category 2 items go to the second list and never reach addItem.
        if (code / 100000 == 2)
        {
            return addStackable(itemId,amount,reserved,dryRun,extraValue);
        }
        return addItem(itemId,amount,reserved,dryRun,extraValue);
    }

    /**
     * Packs occupied slots (id above -1) to the front and keeps their order. Freed slots get id -1
     * and zeros. For example, ids [-1,7,-1,3] become [7,3,-1,-1]. which 0 packs both lists, 1 only
     * the item list, 2 only the altItemIds/altItemQuantities list.
     */
    public void compactSlots(int which)
    {
        int count;
        int index;
        if (which == 0 || which == 1)
        {
            int[]ids = new int[bagSize];
            int[]quantities=new int[bagSize];
            int []levels= new int[bagSize];
            for (index = 0; index < bagSize; index++)
            {
                ids[index]=-1;
                quantities[index]=0;
                levels[index]= 0;
            }
            count = 0;
            for (index = 0; index < bagSize; index++)
            {
                if (itemIds[index] > -1)
                {
                    ids[count]= itemIds[index];
                    quantities[count]= itemQuantities[index];
                    levels[count]= itemLevels[index];
                    count++;
                }
            }
            // Each temporary array is bagSize long, and each copy uses the destination's full
            // length. So itemIds, itemQuantities and itemLevels must be no longer than bagSize.
            System.arraycopy(ids, 0, itemIds, 0, itemIds.length);
            System.arraycopy(quantities, 0, itemQuantities, 0, itemQuantities.length);
            System.arraycopy(levels, 0, itemLevels,0,itemLevels.length);
        }
        if (which == 0 || which == 2)
        {
            int []ids = new int[altBagSize];
            int []quantities = new int[altBagSize];
            for (index = 0; index < altBagSize; index++)
            {
                ids[index]= -1;
                quantities[index]= 0;
            }
            count = 0;
            for (index = 0; index < altBagSize; index++)
            {
                if (altItemIds[index] > -1)
                {
                    ids[count]= altItemIds[index];
                    quantities[count]= altItemQuantities[index];
                    count++;
                }
            }
            System.arraycopy(ids, 0, altItemIds, 0, altItemIds.length);
            System.arraycopy(quantities, 0, altItemQuantities, 0, altItemQuantities.length);
        }

        // Runs after either branch, and also when which is none of 0, 1 or 2.
        System.gc();
        return;
    }

    /**
     * isPaused is static, so every instance sees the same value.
     */
    public void setPaused(boolean paused)
    {
        isPaused = paused;
        if (isPaused)
        {
            needsPaint = true;
            // Music stops on pause; tick restarts it later once sound.isStopped() reports it
            // stopped.
            sound.stopMidi();
        }
        else
        {
            // Resuming during play (logic.state 1) with no talk, message box, dialog or loading
            // sets sound.loading, which makes drawFrame draw the pause box over the scene.
            if (this.logic != null&&this.logic.state==1&&
                    !sound.loading&&!inDialog&&choice==-1&&page<=-1&&loadStep==-1)
            {
                sound.loading = true;
            }
            // Outside logic state 0 and with no menu screen, the resume asks for a reload through
            // needsReload.
            if (this.logic == null || this.logic.state != 0)
            {
                if (menuScreen == null)
                {
                    needsReload = true;
                }
            }
            // idleTicks starts again from 0 on resume, except in state 3.
            if (this.logic != null&&this.logic.state!=3)
            {
                logic.idleTicks=0;
            }
        }
    }

    /**
     * Nothing happens on show; the game resumes only when key 5 is pressed while awaitingResume is
     * set.
     */
    @Override
    protected void showNotify()
    {
    }

    /**
     * app.uiReady works as a one-shot flag: hideNotify sets it and the first resume clears it, so
     * setPaused(false) runs once per hide.
     */
    private void resumeGame()
    {
        if (app.uiReady)
        {
            app.uiReady = false;
            setPaused(false);
        }
    }

    @Override
    protected void hideNotify()
    {
        // While awaitingResume is set, paint shows only the warning text and keyPressed accepts
        // only key code 53 (Canvas.KEY_NUM5).
        app.uiReady = true;
        setPaused(true);
        awaitingResume = true;
    }

    /**
     * Returns only on an exception, which ends the thread for good. paint runs on the event thread
     * after repaint, so a frame's tick and drawing can overlap the key handling of this loop's
     * next pass.
     */
    public void run()
    {
        while (true)
        {
            try
            {
                ++tickCount;
                // Player2.currentTime supplies the clock for both the frame budget and busyTime.
                long frameStart = Player2.currentTime();
                if (hasPendingKey)
                {
                    hasPendingKey = false;
                    // The buffered key is handled on this thread, before the repaint for the same
                    // frame is requested.
                    handleKeyCommand(pendingKey);
                }
                repaint(0, 0, canvasWidth, canvasHeight);
                this.busyTime += Player2.currentTime() - frameStart;
                Thread.yield();
                // Busy-wait until the frame delay has elapsed
                while (true)
                {
                    // The thread spins instead of sleeping: with frameDelayMs 60 and a 15 ms key
                    // handler, it loops for the remaining 45 ms.
                    if (Player2.currentTime() - frameStart >= frameDelayMs)
                    {
                        break;
                    }
                }
                Thread.yield();
            }
            catch (Exception e)
            {
                return;
            }
        }
    }

    /**
     * Called at the start of every paint through drawFrame, so the game advances once per painted
     * frame rather than once per pass of run.
     */
    public void tick()
    {
        ++stateTimer;
        if (stateTimer < 0)
        {
            stateTimer = 1;
        }

        // Loading has priority: one step runs per frame, and nothing else in tick runs meanwhile.
        if (loadStep > -1)
        {
            loadResources();
        }
        else
        {
            if (logic != null)
            {
                // Music restarts only when it has stopped. In game this also needs a mode other
                // than 0 and logic.delayTimer below 1.
                if (logic.state != 0 && sound.isStopped() && logic.delayTimer < 1)
                {
                    sound.playLoop(-1);
                }
            }
            else if (menuScreen != null && sound.isStopped() && !noEnemies)
            {
                sound.playLoop(-1);
            }

            // Each splash image stays until stateTimer passes 20, about 21 frames, unless a key
            // skips it.
            if (gameState == 0)
            {
                if (stateTimer > 20)
                {
                    gameState = 1;
                    stateTimer = 0;
                }
            }
            else if (gameState == 1)
            {
                if (stateTimer > 20)
                {
                    gameState = 2;
                    stateTimer = 0;
                }
            }
            else if (gameState == 2)
            {
                // State 2 moves on to the sound prompt without resetting stateTimer.
                if (stateTimer > 20)
                {
                    gameState = 111;
                }
            }
            else if (gameState != 111)
            {
                // The handler's logic stands still while a talk, message box or dialog is open.
                if (!inDialog && choice <= -1 && page <= -1)
                {
                    handler.onTick();
                }
            }
        }
    }

    /**
     * serviceRepaints waits for the paint to finish, and each paint runs tick, so this also
     * advances the game by one tick.
     */
    public void refresh()
    {
        repaint(0, 0, canvasWidth, canvasHeight);
        serviceRepaints();
    }

    /**
     * Same as refresh for part of the screen; the paint still runs the whole drawFrame, tick
     * included.
     */
    public void repaintRegion(int x, int y, int width, int height )
    {
        repaint(x, y, width, height);
        serviceRepaints();
    }

    public void drawOutlinedText(String text, int x, int y, int outlineColor, int textColor)
    {
        graphics.setColor(outlineColor);
        // Anchor 17 is TOP|HCENTER. Four copies offset by one pixel draw the outline, and the text
        // is drawn last on top. Every copy is shifted by marginX+originX-1 and marginY-1.
        graphics.drawString(text, x + marginX + originX - 1 - 1, y + marginY - 1, 17);
        graphics.drawString(text, x + marginX + originX - 1 + 1, y + marginY - 1, 17);
        graphics.drawString(text, x + marginX + originX - 1, y + marginY - 1 - 1, 17);
        graphics.drawString(text, x + marginX + originX - 1, y + marginY - 1 + 1, 17);
        graphics.setColor(textColor);
        graphics.drawString(text, x + marginX + originX - 1, y + marginY - 1, 17);
    }

    /**
     * A second call does nothing until a loading step sets listImagesLoaded again.
     */
    public void reloadListImages()
    {
        if (listImagesLoaded)
        {
            images = null;
            loadImages(10, "u/li.ida", 0, 0);
            listImagesLoaded = false;
        }
    }

    /**
     * tick runs before drawing, so each frame shows the state after its own update.
     */
    private void drawFrame()
    {
        tick();
        animationTick++;
        // animationTick wraps to 0 well before it could overflow.
        if (animationTick > 199999999)
        {
            animationTick = 0;
        }
        // The loading screen shows loadStep itself as its percentage.
        if (loadStep > -1)
        {
            if (!hideLoading)
            {
                drawLoading(loadStep);
            }

            // Loading finishes once loadStep passes 99.
            if (loadStep > 99)
            {
                loadStep = -1;
            }
        }
        else
        {
            // Splash images are centred on the area, except that state 1 sits 20 pixels left of
            // centre.
            if (gameState == 0)
            {
                fillScreen(0xffffff);
                drawImageAt(backgroundImages[0], originX - backgroundImages[0].getWidth() / 2, originY - backgroundImages[0].getHeight() / 2);
            }
            else if (gameState == 1)
            {
                fillScreen(0xffffff);
                drawImageAt(backgroundImages[1], originX - backgroundImages[1].getWidth() / 2 - 20, originY - backgroundImages[1].getHeight() / 2);
            }
            else if (gameState == 2)
            {
                fillScreen(0);
                drawImageAt(backgroundImages[2], originX - backgroundImages[2].getWidth() / 2, originY - backgroundImages[2].getHeight() / 2);
            }
            else if (gameState == 111)
            {
                // Sound prompt: left soft key answers yes, right soft key answers no
                fillScreen(0);
                drawTextCentered("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 1, areaHeight / 2, 0xffffff);
                this.graphics.setColor(0xffffff);
                this.graphics.drawString("\u662f", 5, areaHeight - 5, 4 | 32);
                this.graphics.drawString("\u5426", areaWidth - 5, areaHeight - 5, 8 | 32);
            }
            else
            {
                // The handler paints the scene, and the overlays follow in a fixed order so each
                // covers the ones before it: talk, message box, dialog, number entry.
                handler.onPaint();
                if (inDialog)
                {
                    paintTalk();
                }

                if (choice > -1)
                {
                    drawMessageBox();
                }

                if (page > -1)
                {
                    paintDialog();
                }

                if (numberEntryOpen)
                {
                    // Shows enteredNumber as four digits, thousands to units. The underline x is
                    // originX-10-cursor*10, so cursor 0 marks units and cursor 3 marks thousands.
                    fillRectAt(originX - 50, originY, 100, 40, 0);
                    drawTextLeft(enteredNumber / 1000 + "", originX - 40, originY + 10, 0xffffff);
                    drawTextLeft(enteredNumber % 1000 / 100 + "", originX - 30, originY + 10, 0xffffff);
                    drawTextLeft(enteredNumber % 100 / 10 + "", originX - 20, originY + 10, 0xffffff);
                    drawTextLeft(enteredNumber % 10 + "", originX - 10, originY + 10, 0xffffff);
                    fillRectAt(originX - 10 - numberEntryCursor * 10, originY + 30, 10, 2, 250141);
                }
            }

            // The margins are painted black after the content, which hides anything drawn past the
            // area's edges.
            drawGridLines(0);
        }

        // The memory line and the pause box are drawn in every state, loading included.
        if (showBottomBar)
        {
            drawMemoryInfo();
        }

        if (sound.loading)
        {
            drawPauseOverlay();
        }
    }

    /**
     * Uses the seven-argument drawFrame overload, not the per-frame drawFrame, to draw a 50 by 30
     * box centred on the origin.
     */
    public void drawPauseOverlay()
    {
        drawFrame(originX - 25, originY - 15, 50, 30, 1840384, 11706488, 0);
        this.graphics.setColor(0xffffff);
        // Drawn with the raw graphics, so no margin offset is added.
        this.graphics.drawString("\u6682\u505c", areaWidth / 2, areaHeight / 2 - 9, 17);
    }

    public synchronized void paint(Graphics g)
    {
        this.graphics = g;
        this.graphics.setFont(this.font);
        // paint is synchronized. While awaitingResume is set, only the warning text is drawn and
        // the frame, tick included, does not advance.
        if (awaitingResume)
        {
            drawWarningText();
        }
        else
        {
            drawFrame();
        }
        return;
    }

    @Override
    public void keyPressed(int keyCode)
    {
        // When remapKeys is set, device codes are translated: -2 to -3, -6 to -2, -5 to -4, -20 to
        // -5, -21 to -6 and -22 to -7. -1 and every unlisted code pass through unchanged.
        if(TrialOnLaunches.remapKeys)
        {
            switch(keyCode)
            {
                case -1:
                    keyCode= -1;
                    break;
                case -2:
                    keyCode= -3;
                    break;
                case -6:
                    keyCode= -2;
                    break;
                case -5:
                    keyCode= -4;
                    break;
                case -20:
                    keyCode= -5;
                    break;
                case -21:
                    keyCode= -6;
                    break;
                case -22:
                    keyCode= -7;
                    break;
            }
        }
        if (awaitingResume)
        {
            // 53 is the 5 key; every other key is dropped while a resume is pending.
            if (keyCode == 53)
            {
                resumeGame();
                awaitingResume = false;
            }
        }
        else
        {
            // Only one key is buffered: a second press before the game thread runs overwrites
            // pendingKey. The soft-key swap comes after remapping, so a remapped -21 ends up as -7.
            // keyReleased and keyRepeated do no swap.
            hasPendingKey = true;
            // Swap the left and right soft keys
            if(keyCode== -6)
            {
                keyCode= -7;
            }
            else if(keyCode== -7)
            {
                keyCode= -6;
            }
            this.pendingKey = keyCode;
        }
    }

    public void handleKeyCommand(int keyCode)
    {
        // Keys are ignored while loading runs (loadStep above -1), the same as in keyReleased and
        // keyRepeated.
        if (loadStep > -1)
        {
            return;
        }

        handleKeyAction(keyCode);
    }

    /**
     * Releases are handled at once on the event thread instead of being buffered, so a release can
     * reach the handler before a press buffered earlier has been processed.
     */
    @Override
    protected void keyReleased(int keyCode)
    {
        if(TrialOnLaunches.remapKeys)
        {
            switch(keyCode)
            {
                case -1:
                    keyCode= -1;
                    break;
                case -2:
                    keyCode= -3;
                    break;
                case -6:
                    keyCode= -2;
                    break;
                case -5:
                    keyCode= -4;
                    break;
                case -20:
                    keyCode= -5;
                    break;
                case -21:
                    keyCode= -6;
                    break;
                case -22:
                    keyCode= -7;
                    break;
            }
        }
        if (awaitingResume)
        {
            return;
        }
        if (loadStep > -1)
        {
            return;
        }
        handleKeyRelease(keyCode);
    }

    @Override
    protected void keyRepeated(int keyCode)
    {
        if(TrialOnLaunches.remapKeys)
        {
            switch(keyCode)
            {
                case -1:
                    keyCode= -1;
                    break;
                case -2:
                    keyCode= -3;
                    break;
                case -6:
                    keyCode= -2;
                    break;
                case -5:
                    keyCode= -4;
                    break;
                case -20:
                    keyCode= -5;
                    break;
                case -21:
                    keyCode= -6;
                    break;
                case -22:
                    keyCode= -7;
                    break;
            }
        }
        if (awaitingResume)
        {
            return;
        }
        if (loadStep > -1)
        {
            return;
        }
        // Repeats reach the handler in states 2-99 when discounted, otherwise in any state above 2,
        // including 111, which handleKeyRelease skips.
        if (discounted)
        {
            if (gameState > 1 && gameState < 100)
            {
                handler.onKeyRepeat(keyCode);
            }
        }
        else if (gameState > 2)
        {
            handler.onKeyRepeat(keyCode);
        }
    }


    /**
     * Routes a key in priority order: number entry, talk, splash states 0 to 2, the sound prompt,
     * and last the current handler.
     */
    private void handleKeyAction(int keyCode)
    {
        if (numberEntryOpen)
        {
            switch (keyCode)
            {
                // Up adds the weight of the selected digit, and the total is capped at 4949: 4900
                // plus 100 gives 4949.
                case -1:
                    switch (numberEntryCursor)
                    {
                        case 0:
                            enteredNumber += 1;
                            break;
                        case 1:
                            enteredNumber += 10;
                            break;
                        case 2:
                            enteredNumber += 100;
                            break;
                        case 3:
                            enteredNumber += 1000;
                            break;
                    }
                    if (enteredNumber > 4949)
                    {
                        enteredNumber = 4949;
                    }
                    break;
                // Down subtracts the weight and stops at 0: 5 minus 10 gives 0.
                case -2:
                    switch (numberEntryCursor)
                    {
                        case 0:
                            enteredNumber -= 1;
                            break;
                        case 1:
                            enteredNumber -= 10;
                            break;
                        case 2:
                            enteredNumber -= 100;
                            break;
                        case 3:
                            enteredNumber -= 1000;
                            break;
                    }
                    if (enteredNumber < 0)
                    {
                        enteredNumber = 0;
                    }
                    break;
                // Left moves to the next higher digit, which drawFrame shows further left; 3 wraps
                // to 0.
                case -3:
                    numberEntryCursor += 1;
                    if (numberEntryCursor > 3)
                    {
                        numberEntryCursor = 0;
                    }
                    break;
                case -4:
                    numberEntryCursor -= 1;
                    if (numberEntryCursor < 0)
                    {
                        numberEntryCursor = 3;
                    }
                    break;
                // Cancel closes the entry without using the number.
                case -6:
                    numberEntryOpen = false;
                    break;
                case -7:
                case -5:
                    // The four digits split into two pairs: 1234 calls openScreen(12, 34).
                    logic.openScreen(enteredNumber / 100, enteredNumber % 100);
                    numberEntryOpen = false;
                    break;
                // 35 is the # key. It gives one unit of the item whose id is enteredNumber and
                // leaves the entry open.
                case 35:
                    giveItem(enteredNumber, 1, 0, false, 0);
                    break;
            }
        }
        else if (inDialog)
        {
            // Fire, 5 and the right soft key advance the talk by two rows.
            if (keyCode == -5 || keyCode == 53 || keyCode == -7)
            {
                // Presses are ignored until at least 5 heroStats have passed since the last one.
                if (animationTick > 4)
                {
                    animationTick = 0;
                    advancePlayback();
                }
            }
            else if (keyCode == 35)
            {
                if (animationTick > 4)
                {
                    animationTick = 0;
                    if (logic != null)
                    {
                        if (logic.state == 3)
                        {
                            logic.script.skipping= true;
                        }

                    }
                    releaseResources();
                }
            }
        }
        else if (gameState == 0)
        {
            // Any key skips splash states 0 and 1; stateTimer restarts so the next state starts
            // its count afresh.
            gameState = 1;
            stateTimer = 0;
        }
        else if (gameState == 1)
        {
            gameState = 2;
            stateTimer = 0;
        }
        else if (gameState == 2)
        {
            // State 2 accepts a key only after at least one tick has passed in it.
            if (stateTimer > 0)
            {
                gameState = 111;
            }
        }
        else if (gameState == 111)
        {
            // After keyPressed's soft-key swap, -6 here comes from a device -7, and -7 from a
            // device -6. Either choice stores 0 or 1 in saveBuf[0], the music setting, saves it
            // and starts menu loading.
            if (keyCode == -6)
            {
                saveBuf[0] = 0;
                accessSettings(2);
                changeState(4);
                stateTimer = 0;
            }
            else if (keyCode == -7)
            {
                saveBuf[0] = 1;
                accessSettings(2);
                changeState(4);
                stateTimer = 0;
            }
        }
        else if (loadStep <= -1)
        {
            // Every other state hands the key to the handler; handleKeyCommand has already
            // excluded loading.
            handler.onKeyPressed(keyCode);
        }
    }

    private void handleKeyRelease(int keyCode)
    {
        if (discounted)
        {
            if (gameState > 1 && gameState < 100)
            {
                handler.onKeyReleased(keyCode);
            }
        }
        else if (gameState > 2)
        {
            if (gameState != 111)
            {
                handler.onKeyReleased(keyCode);
            }
        }
    }

    /**
     * While Player2.isBlocked() is true the old handler stays in place.
     */
    public void setHandler(Callback newHandler)
    {
        if (Player2.isBlocked())
        {
            return;
        }
        this.handler = newHandler;
    }

    /**
     * Loads only once; after releaseFsImages the next call loads again.
     */
    public void loadFsImages()
    {
        if (fsImages == null)
        {
            loadImages(20, "u/fs.ida", 0, 0);
        }
    }

    public void releaseFsImages()
    {
        fsImages = null;
    }

    /**
     * drawSlotIcon reads these sheets, so this must run before category 1 icons are drawn.
     */
    public void loadIconImages()
    {
        if (hudImages == null)
        {
            loadImages(19, "u/ic.ida", 0, 0);
        }
    }

    public void releaseIconImages()
    {
        hudImages = null;
    }

    public void changeState(int newState)
    {
        if (Player2.isBlocked())
        {
            return;
        }
        // In discounted mode, leaving any state from 100 up also drops the splash images.
        if (discounted)
        {
            if (this.gameState >= 100)
            {
                backgroundImages = null;
                System.gc();
            }
        }
        // Music stops before every state change, and the next state starts its own.
        sound.stopMidi();
        // Free what the state being left holds
        switch (this.gameState)
        {
            // Splash images are dropped when leaving state 1 or 2.
            case 1:
            case 2:
                backgroundImages = null;
                break;
            case 4:
            case 5:
                slotSummaries = null;
                // menuScreen must be non-null when leaving state 4 or 5.
                menuScreen.releaseResources();
                menuScreen = null;
                // The next game begins on map 128 for character 0 and on map 131 otherwise, at
                // entry point 0.
                if (charIndex == 0)
                {
                    mapId = 128;
                }
                else
                {
                    mapId = 131;
                }

                entryPoint = 0;
                break;
            // Leaving the game drops logic, so code that runs outside state 9 has to treat logic
            // as possibly null.
            case 9:
                logic.releaseImages();
                logic = null;
                tables.clearRows();
                break;
        }

        this.gameState = newState;
        System.gc();
        // loadStep 0 starts loading. tick calls loadResources until drawFrame resets loadStep to
        // -1.
        startState(0);
        return;
    }

    /**
     * changeState uses step 0; scrollIntro uses step 10 to continue state 9 loading after the
     * intro without creating Player2 again.
     */
    public void startState(int newLoadStep)
    {
        stateTimer = 1;
        onStatus("", "");
        this.loadStep = newLoadStep;
        repaint(0, 0, canvasWidth, canvasHeight);
    }

	static private  String storeName = "ssky";
	/**
	 * Tile columns and rows that cover the area, recomputed on every loadResources call.
	 */
	int tileCols;
	int tileRows;
	/**
	 * Set to 1 when a new game finishes loading.
	 */
	byte screenMode;
	boolean inGame;
	boolean busy;
	int selection;
	int[] extraValues;
	int[] positions;
	int total;
	int[] params;
	/**
	 * Set at loading step 60 to 85 plus 0 to 3.
	 */
	int roll;
	int timer;
	String[] texts;
	int keyCode;
	int ticks;
	static boolean paused = false;
	private Thread thread;
	boolean visible;
	Image[] icons;
	/**
	 * Clip rectangles for drawSlotImage, read from e/101.idc by the constructor; entry i of each
	 * array belongs to slot image i.
	 */
	byte[] frameX;
	byte[] frameY;
	byte[] frameW;
	byte[] frameH;
	/**
	 * Set when either loading sequence reaches step 100.
	 */
	boolean loaded;
	int elapsed;
	/**
	 * Set when state 9 loading completes.
	 */
	boolean battleReady;
	boolean dirty;

	// Runs one loading step per call; loadStep advances until it reaches 100.
	public void loadResources() {
		// One tile more than fits exactly, or two when a tile is cut off: a 240-wide area gives 16
		// columns and a 250-wide one 17.
		tileCols = areaWidth % 16 == 0 ? areaWidth / 16 + 1 : areaWidth / 16 + 2;
		tileRows = areaHeight % 16 == 0 ? areaHeight / 16 + 1 : areaHeight / 16 + 2;
		// Only states 4, 5 and 9 have loading steps here.
		switch (gameState) {
			case MODE_TITLE :
			case 5 :
				switch (loadStep) {
					// Menu loading: create MainMenu and make it the handler, then music, title
					// images and the loop track over steps 20 to 80.
					case 0 :
						listImagesLoaded = true;
						menuScreen = new MainMenu(this);
						setHandler(menuScreen);
						// Three slots of five ints each.
						slotSummaries = new int[15];
						loadStep = 20;
						break;
					case 20 :
						sound.playMidi(0, 1);
						loadStep = 40;
						break;
					case 40 :
						loadImages(11, "title.ida", 0, 0);
						loadStep = 60;
						break;
					case 60 :
						loadStep = 80;
						break;
					case 80 :
						sound.playLoop(-1);
						// State 5 opens inside the menu, on entry 1 when any slot holds a save.
						if (gameState == 5) {
							menuScreen.inMenu = true;
							if(hasAnySave())
								menuScreen.selected = 1;
						}
						loadPhase = 0;
						loadStep = 100;
						loaded = true;
						break;
				}
				break;
			case MODE_GAME :
				switch (loadStep) {
					case 0 :
						logic = new Player2(this);
						setHandler(logic);
						// Every per-slot table here holds 15 rows, so a slot index (index + 2 +
						// unitTypeCount in steps 80 and 85) must stay below 15. The heroClip
						// tables hold 8 rows and are indexed by the off argument of
						// loadPackedBytes.
						logic.spriteImages = new Image[15][];
						tables.clipX0 = new byte[15][];
						tables.clipY0 = new byte[15][];
						tables.clipW0 = new byte[15][];
						tables.clipH0 = new byte[15][];
						tables.clipX1 = new byte[15][];
						tables.clipY1 = new byte[15][];
						tables.clipW1 = new byte[15][];
						tables.clipH1 = new byte[15][];
						tables.clipX2 = new byte[15][];
						tables.clipY2 = new byte[15][];
						tables.clipW2 = new byte[15][];
						tables.clipH2 = new byte[15][];
						tables.heroClipX = new byte[8][];
						tables.heroClipY = new byte[8][];
						tables.heroClipW = new byte[8][];
						tables.heroClipH = new byte[8][];
						// New game: only the list images and the intro background load now, logic
						// goes to state 0 and loading ends at once. scrollIntro later calls
						// startState(10) to run the remaining steps.
						if (musicOn) {
							images = null;
							loadImages(10, "u/li.ida", 0, 0);
							scrolledLines = 0;
							loadPhase = 5;
							try {
								backgroundImages = new Image[1];
								backgroundImages[0] = Image.createImage("/img/bg.png");
							} catch (Exception e) {
							}
							logic.setState((byte) 0);
							loadStep = 100;
							break;
						}
						// A loaded game goes straight on to step 10.
						loadStep = 10;
						scrolledLines = 0;
						break;
					case 10 :
						System.gc();
						if (backgroundImages != null) {
							backgroundImages = null;
						}
						logic.initGame();
						sound.loadBaseSounds();
						loadStep = 25;
						break;
					case 25 :
						System.gc();
						logic.loadPlayImages();
						loadStep = 30;
						break;
					case 30 :
						System.gc();
						logic.numberFonts = new Image[3];
						// The number fonts take frames 0 and 1 of ce_0 into entries 0 and 1, and
						// frame 0 of ce_1 into entry 2.
						for (int index = 0; index < 2; index++) {
							loadImageSheet(99, "e/ce_0.idb", index, index);
						}
						loadImageSheet(99, "e/ce_1.idb", 2, 0);
						loadStep = 35;
						break;
					case 35 :
						System.gc();
						loadImages(7, "u/mi.ida", 0, 0);
						loadImages(8, "u/pi.ida", 0, 0);
						loadStep = 40;
						break;
					case 40 :
						System.gc();
						listImagesLoaded = true;
						logic.resetLevel(mapId);

						loadStep = 45;
						break;
					case 45 :
						System.gc();
						logic.markBlockedTiles(mapId);
						loadStep = 50;
						break;
					case 50 :
						System.gc();
						logic.tileImages = new Image[logic.tileCount];
						// A tile whose tileMetaD is above 0 takes frame D - 1 of the sheet named
						// by tileMetaC; otherwise it takes image tileMetaC of tile.ida.
						for (int index = 0; index < logic.tileCount; index++) {
							if (logic.tileMetaD[index] > 0) {
								loadImageSheet(101, (new StringBuffer())
										.append(logic.tileMetaC[index]).append(".idb")
										.toString(), index,
										logic.tileMetaD[index] - 1);
							} else {
								loadImages(3, "tile.ida", index,
										logic.tileMetaC[index]);
							}
						}
						loadStep = 55;
						break;
					case 55 :
						System.gc();
						logic.setScreen(mapId);
						loadStep = 60;
						break;
					case 60 :
						System.gc();
						logic.renderMap();
						roll = 85 + randomRange(0, 4);
						loadStep = 65;
						break;
					// Step 65 only collects garbage: the view is set at step 90, once the hero
					// stands on the new map, so the first paint redraws it whole.
					case 65 :
						System.gc();
						loadStep = 67;
						break;
					case 67 :
						System.gc();
						logic.loadGraphics(false);
						loadStep = 69;
						break;
					case 69 :
						System.gc();
						logic.resetFlags();
						loadStep = 70;
						break;
					case 70 :
						System.gc();
						sound.playMidi(route, logic.pickMusicTrack());
						logic.findFreeCell(entryPoint);
						loadStep = 75;
						break;
					case 75 :
						System.gc();
						logic.loadGraphics(true);
						loadStep = 80;
						break;
					case 80 :
						System.gc();
						// Unit sprites fill slots from 2 upward, and object sprites follow from
						// slot 2 + unitTypeCount.
						for (int i = 0; i < tables.unitTypeCount; i++) {
							loadSpriteFrames(i + 2, tables.unitRows[i][0], tables.unitRows[i][4]);
						}
						loadStep = 85;
						break;
					case 85 :
						System.gc();
						for (int index = 0; index < tables.objectTypeCount; index++) {
							byte spriteId = tables.objectRows[index][0];
							byte spriteType = tables.objectRows[index][4];
							// Types 40 to 43 share the c/60, c/70, c/90 and c/100 sheets, and the
							// sprite id picks the image: sprite 63 of type 40 loads image 3 of
							// c/60.ida.
							if (spriteType == 40) {
								loadPackedBytes(index + 2 + tables.unitTypeCount,
										"c/60.idc", 0);
								loadImages(18, "c/60.ida",
										index + 2 + tables.unitTypeCount, spriteId - 60);
							} else if (spriteType == 41) {
								loadPackedBytes(index + 2 + tables.unitTypeCount,
										"c/70.idc", 0);
								loadImages(18, "c/70.ida",
										index + 2 + tables.unitTypeCount, spriteId - 70);
							} else if (spriteType == 42) {
								loadPackedBytes(index + 2 + tables.unitTypeCount,
										"c/90.idc", 0);
								loadImages(18, "c/90.ida",
										index + 2 + tables.unitTypeCount, spriteId - 90);
							} else if (spriteType == 43) {
								loadPackedBytes(index + 2 + tables.unitTypeCount,
										"c/100.idc", 0);
								loadImages(18, "c/100.ida",
										index + 2 + tables.unitTypeCount, spriteId - 100);
							} else {
								loadSpriteFrames(index + 2 + tables.unitTypeCount, spriteId, spriteType);
							}
						}
						loadStep = 90;
						break;
					case 90 :
						System.gc();
						logic.keyState = mapId;
						// Loaded game: after centring the view, the first NPC whose respawnDelay
						// exceeds the player's level by 10 or more loads talk 358 + route once,
						// unless flags[0] is 1 or the map is 130 or 145, and play starts in state
						// 1. In script state 3 the script is prepared instead.
						if (!musicOn) {
							logic.centerViewOn(logic.player.col, logic.player.row);
							logic.refreshQuests();
							if (logic.state != 3) {
								loadPhase = 5;
								// Route 1 on quest 29 at map 126 locks the quests.
								if (route == 1 && logic.lastIndex == 29
										&& mapId == 126) {
									logic.questsLocked = true;
								}
								boolean warned = false;
								for (int index = 0; index < logic.unitCount; index++) {
									if (!warned
											&& logic.npcs[index].respawnDelay
													- logic.player.level >= 10) {
										if (logic.flags[0] != 1 && mapId != 130
												&& mapId != 145) {
											loadResource(0, 358 + route);
											warned = true;
										}
									}
								}
								logic.setState((byte) 1);
							} else {
								logic.script.prepare();
							}
							if (logic.redrawNeeded) {
								logic.refreshBuffs();
							}
						} else {
							// New game: the intro script starts in state 3, with quest record 0
							// and script 0 on route 0, or quest record 15 and script 29 otherwise.
							logic.centerViewOn(logic.player.col, logic.player.row);
							musicOn = false;
							screenMode = 1;
							inGame = true;
							if (route == 0) {
								logic.lastIndex = 0;
								loadData(16, logic.lastIndex, 0, 0);
								loadData(19, 0, 0, 0);
								logic.script.scriptId = 0;
								logic.refreshQuests();
							} else {
								logic.lastIndex = 15;
								loadData(16, logic.lastIndex, 0, 0);
								loadData(19, 29, 0, 0);
								logic.script.scriptId = 29;
								logic.refreshQuests();
							}
							sound.playLoop(-1);
							loadPhase = 5;
							logic.setState((byte) 3);
						}
						System.gc();
						loadStep = 95;
						break;
					case 95 :
						System.gc();
						battleReady = true;
						loadPhase = 0;
						loadStep = 100;
						loaded = true;
						break;
				}
				break;
		}
	}

	/**
	 * Loads sprite spriteId of type spriteType into logic.spriteImages[slot]. Returns without
	 * loading when Player2.isBlocked() is true. Types 40 and above load nothing.
	 */
	public void loadSpriteFrames(int slot, int spriteId, int spriteType) {
		if (Player2.isBlocked()) {
			return;
		} else if (spriteType > -1) {
			// These ids, when spriteType is 0, are split across two sheets _0 and _1, and both
			// are loaded at frame 0.
			if (spriteType == 0 && (spriteId == 24 || spriteId == 26 || spriteId == 27
					|| spriteId == 30 || spriteId == 31 || spriteId == 32)) {
				logic.spriteImages[slot] = new Image[2];
				this.loadPackedBytes(slot, "c/"
						+ (new StringBuffer()).append(spriteId).append("_0.idc")
								.toString(), 0);
				this.loadImageSheet(slot, "c/"
						+ (new StringBuffer()).append(spriteId).append("_0.idb")
								.toString(), 0, 0);

				this.loadPackedBytes(slot, "c/"
						+ (new StringBuffer()).append(spriteId).append("_1.idc")
								.toString(), 1);
				this.loadImageSheet(slot, "c/"
						+ (new StringBuffer()).append(spriteId).append("_1.idb")
								.toString(), 1, 0);
			} else if (spriteType < 30) {
				// Ordinary types below 30 use one sheet, with spriteType as the frame.
				logic.spriteImages[slot] = new Image[1];
				this.loadPackedBytes(slot, "c/"
						+ (new StringBuffer()).append(spriteId).append(".idc")
								.toString(), 0);
				this.loadImageSheet(slot, "c/"
						+ (new StringBuffer()).append(spriteId).append(".idb")
								.toString(), 0, spriteType);
			} else if (spriteType < 40) {
				// Types 30 to 39 use two sheets; the frame is spriteType - 30 + (slot - 50), so
				// spriteType 32 in slot 52 gives frame 4.
				logic.spriteImages[slot] = new Image[2];
				this.loadPackedBytes(slot, "c/"
						+ (new StringBuffer()).append(spriteId).append("_0.idc")
								.toString(), 0);
				this.loadImageSheet(slot, "c/"
						+ (new StringBuffer()).append(spriteId).append("_0.idb")
								.toString(), 0, spriteType - 30 + (slot - 50));

				this.loadPackedBytes(slot, "c/"
						+ (new StringBuffer()).append(spriteId).append("_1.idc")
								.toString(), 1);
				this.loadImageSheet(slot, "c/"
						+ (new StringBuffer()).append(spriteId).append("_1.idb")
								.toString(), 1, spriteType - 30 + (slot - 50));
			}
		} else {
			// A negative type loads every image of c/<id>.ida into the slot.
			this.loadImages(0, "c/"
					+ (new StringBuffer()).append(spriteId).append(".ida")
							.toString(), slot, 0);
		}
	}

	/**
	 * Reads four equal-length byte arrays from /img/<filePath>. data 0 fills the heroClip rows at
	 * off. data 1 to 99 fills clipX<off>..clipH<off> (off 0, 1 or 2) at row data. 100
	 * fills the extraClip rows, and 101 fills frameX..frameH.
	 */
	public void loadPackedBytes(int data, String filePath, int off) {
		InputStream stream = null;
		if (Player2.isBlocked()) {
			return;
		}
		try {
			stream = Player2.openResource(this.getClass(),
					"/img/" + (new StringBuffer()).append(filePath).toString());
			byte[] header = new byte[4];
			// The first byte is N, then four runs of N bytes for the X, Y, W and H arrays. N is a
			// signed byte, so each run holds at most 127 entries.
			stream.read(header, 0, 1);

			if (data == 0) {
				// The hero row is cleared through tables.clearSlot before it is refilled.
				tables.clearSlot(off);
				tables.heroClipX[off] = new byte[header[0]];
				stream.read(tables.heroClipX[off], 0, header[0]);
				tables.heroClipY[off] = new byte[header[0]];
				stream.read(tables.heroClipY[off], 0, header[0]);
				tables.heroClipW[off] = new byte[header[0]];
				stream.read(tables.heroClipW[off], 0, header[0]);
				tables.heroClipH[off] = new byte[header[0]];
				stream.read(tables.heroClipH[off], 0, header[0]);
			} else if (data < 100) {
				switch (off) {
					case 0 :
						tables.clipX0[data] = new byte[header[0]];
						stream.read(tables.clipX0[data], 0, header[0]);
						tables.clipY0[data] = new byte[header[0]];
						stream.read(tables.clipY0[data], 0, header[0]);
						tables.clipW0[data] = new byte[header[0]];
						stream.read(tables.clipW0[data], 0, header[0]);
						tables.clipH0[data] = new byte[header[0]];
						stream.read(tables.clipH0[data], 0, header[0]);
						break;
					case 1 :
						tables.clipX1[data] = new byte[header[0]];
						stream.read(tables.clipX1[data], 0, header[0]);
						tables.clipY1[data] = new byte[header[0]];
						stream.read(tables.clipY1[data], 0, header[0]);
						tables.clipW1[data] = new byte[header[0]];
						stream.read(tables.clipW1[data], 0, header[0]);
						tables.clipH1[data] = new byte[header[0]];
						stream.read(tables.clipH1[data], 0, header[0]);
						break;
					case 2 :
						tables.clipX2[data] = new byte[header[0]];
						stream.read(tables.clipX2[data], 0, header[0]);
						tables.clipY2[data] = new byte[header[0]];
						stream.read(tables.clipY2[data], 0, header[0]);
						tables.clipW2[data] = new byte[header[0]];
						stream.read(tables.clipW2[data], 0, header[0]);
						tables.clipH2[data] = new byte[header[0]];
						stream.read(tables.clipH2[data], 0, header[0]);
						break;
				}
			} else {
				switch (data) {
					case 100 :
						tables.extraClipX[off] = new byte[header[0]];
						stream.read(tables.extraClipX[off], 0, header[0]);
						tables.extraClipY[off] = new byte[header[0]];
						stream.read(tables.extraClipY[off], 0, header[0]);
						tables.extraClipW[off] = new byte[header[0]];
						stream.read(tables.extraClipW[off], 0, header[0]);
						tables.extraClipH[off] = new byte[header[0]];
						stream.read(tables.extraClipH[off], 0, header[0]);
						break;
					case 101 :
						frameX = new byte[header[0]];
						stream.read(frameX, 0, header[0]);
						frameY = new byte[header[0]];
						stream.read(frameY, 0, header[0]);
						frameW = new byte[header[0]];
						stream.read(frameW, 0, header[0]);
						frameH = new byte[header[0]];
						stream.read(frameH, 0, header[0]);
						break;
				}
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Decodes one image from /img/<filePath> into the array chosen by data. Below 99 it is
	 * logic.spriteImages[data], which must already be allocated. 99 selects logic.numberFonts,
	 * 100 a new one-element portrait array, and 101 logic.tileImages. Frame 0 decodes the base image unchanged.
	 */
	public void loadImageSheet(int data, String filePath, int off0, int frame) {
		InputStream stream = null;
		Image[] images = null;
		if (Player2.isBlocked()) {
			return;
		}
		try {
			stream = Player2.openResource(this.getClass(),
					"/img/" + (new StringBuffer()).append(filePath).toString());
			byte[] header = new byte[4];
			byte[] chunk = null;
			// Layout: a 4-byte length L and L bytes of base image; for frames above 0, then a
			// 4-byte offset, a 4-byte chunk size S and S bytes per frame. Frame 3 with S of 200
			// skips 400 bytes and patches the third chunk in at the offset.
			stream.read(header, 0, 4);
			int length = ByteUtil.readInt(header, 0);
			byte[] imageData = new byte[length];
			stream.read(imageData, 0, length);

			if (data < 99) {
				images = logic.spriteImages[data];
			} else {
				switch (data) {
					case 99 :
						images = logic.numberFonts;
						break;
					case 100 :
						// Case 100 creates a one-element array in spriteImages[off0], and the
						// image goes to element 0.
						logic.spriteImages[off0] = new Image[1];
						images = logic.spriteImages[off0];
						break;
					case 101 :
						images = logic.tileImages;
						break;
				}
			}
			// A frame above zero patches that frame's bytes into the base image data before decoding.
			if (frame > 0) {
				stream.read(header, 0, 4);
				int chunkOffset = ByteUtil.readInt(header, 0);
				stream.read(header, 0, 4);
				int chunkSize = ByteUtil.readInt(header, 0);
				stream.skip(chunkSize * (frame - 1));
				chunk = new byte[chunkSize];
				stream.read(chunk, 0, chunkSize);
				System.arraycopy(chunk, 0, imageData, chunkOffset, chunk.length);
			}
			if (data < 100) {
				images[off0] = Image.createImage(imageData, 0, imageData.length);
			} else if (data == 100) {
				images[0] = Image.createImage(imageData, 0, imageData.length);
			} else {
				images[off0] = Image.createImage(imageData, 0, imageData.length);
			}
			stream.close();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * 0 or 1, taken from charIndex for a new game or from the slot summary for a loaded one. It
	 * selects quest files, scripts, music and the warning talk.
	 */
	int route;
	int status;
	/**
	 * Game logic, created at state 9 loading step 0 and dropped when leaving state 9.
	 */
	Player2 logic;
	int phase;
	/**
	 * Loads one record, chosen by situation, into tables or logic. IOException is only
	 * printed, so a failed read leaves whatever fields were already filled.
	 */
	public void loadData(int situation, int id, int number, int state) {
		int i = 0;
		int i2 = 0;
		InputStream stream = null;
		int index = 0;
		System.out.println("nKind ========= " + situation);
		System.out.println("nId -------------- " + id);
		System.out.println("nOption ********** " + state);
		try {
			byte[] buffer = new byte[4];
			switch (situation)
			{
			// Indexed file: a 4-byte offset at id * 4, counted from the end of that entry, so id 2
			// with offset 100 starts at byte 112. The record holds a length-prefixed name, 10 row
			// bytes and three drop ints.
			case 0:
				stream = Player2.openResource(getClass(), "/dat/cha.gcr");
				stream.skip(id * 4);
				stream.read(buffer, 0, 4);
				stream.skip(ByteUtil.readInt(buffer, 0));
				stream.read(buffer, 0, 1);
				final byte[] chaSrc = new byte[buffer[0]];
				stream.read(chaSrc, 0, buffer[0]);
				tables.unitNames[number] = decodeUtf8(chaSrc, buffer[0]);
				stream.read(tables.unitRows[number], 0, 10);
				final byte[] values = new byte[3 * 4];
				stream.read(values, 0, 3 * 4);
				tables.firstDrops[number] = ByteUtil.readInt(values, 0);
				tables.secondDrops[number] = ByteUtil.readInt(values, 4);
				tables.thirdDrops[number] = ByteUtil.readInt(values, 8);
				break;

			// Fixed 10-byte records of 6 row bytes and a 4-byte talk id, so id 3 starts at byte
			// 30.
			case 1:
				index = id * 10;
				stream = Player2.openResource(getClass(), "/dat/cha.gnr");
				stream.skip(index);
				stream.read(tables.objectRows[number], 0, 6);
				stream.read(buffer, 0, 4);
				tables.talkIds[number] = ByteUtil.readInt(buffer, 0);
				break;

			// Two header bytes, the CG count and the number of effect sheet arrays, followed by
			// the image id bytes.
			case 3:
				stream = Player2.openResource(getClass(), "/dat/anief.gaf");
				stream.read(buffer, 0, 2);
				logic.effectSheets = new Image[buffer[1]][];
				logic.cgCount = buffer[0];
				logic.imageIds = new byte[buffer[0]];
				stream.read(logic.imageIds, 0, buffer[0]);
				break;

			case 5:
				stream = Player2.openResource(getClass(), "/dat/item.git");
				stream.read(buffer, 0, 4);
				final int itemCount = ByteUtil.readInt(buffer, 0);
				tables.itemCount = itemCount;
				tables.codes = new int[itemCount];
				tables.prices = new int[itemCount];
				tables.baseValues = new byte[itemCount];
				tables.mData = new byte[itemCount];
				tables.tData = new byte[itemCount];
				tables.pData = new byte[itemCount];
				tables.requiredLevels = new short[itemCount];
				// The layout is column by column: all value ints, then all price ints, then four
				// byte columns, then one short per item. This buffer is reused for the second int
				// column because both are the same size.
				final byte[] itemInts = new byte[itemCount * 4];
				stream.read(itemInts, 0, itemCount * 4);
				int pos = 0;
				for (i = 0; i < itemCount; i++) {
					tables.codes[i] = ByteUtil.readInt(itemInts, pos);
					pos += 4;
				}
				stream.read(itemInts, 0, itemCount * 4);
				pos = 0;
				for (i = 0; i < itemCount; i++) {
					tables.prices[i] = ByteUtil.readInt(itemInts, pos);
					pos += 4;
					// negative prices are clamped to 1
					if (tables.prices[i] < 0) {
						tables.prices[i] = 1;
					}
				}
				stream.read(tables.baseValues, 0, itemCount);
				stream.read(tables.mData, 0, itemCount);
				stream.read(tables.tData, 0, itemCount);
				stream.read(tables.pData, 0, itemCount);
				final byte[] itemShorts = new byte[itemCount * 2];
				stream.read(itemShorts, 0, itemCount * 2);
				for (i = 0; i < itemCount; i++) {
					tables.requiredLevels[i] = ByteUtil.readShort(itemShorts, i * 2);
				}
				break;

			case 12:
			case 13:
			case 14:
			case 15:
			case 10:
			case 11:
			case 20:
			case 21:
			case 27:
			case 22:
			case 24:
			case 25:
			case 26:
				// Item text comes from item0.giu while the menu screen exists and from item.giu
				// otherwise. Situations 12, 15, 24 and 22 have their own files, and 13, 14, 25 and
				// 26 read quest<number>.giu.
				if ((situation == 10) || (situation == 11) || (situation == 20) || (situation == 21) || (situation == 27)) {
					if (menuScreen != null) {
						stream = Player2.openResource(getClass(), "/dat/item0.giu");
					}
					else {
						stream = Player2.openResource(getClass(), "/dat/item.giu");
					}
				}
				else if (situation == 12) {
					stream = Player2.openResource(getClass(), "/dat/cskill.giu");
				}
				else if (situation == 15) {
					stream = Player2.openResource(getClass(), "/dat/point.giu");
				}
				else if (situation == 24) {
					stream = Player2.openResource(getClass(), "/dat/hskill.giu");
				}
				else if (situation == 22) {
					stream = Player2.openResource(getClass(), "/dat/help.giu");
				}
				else {
					stream = Player2.openResource(getClass(), "/dat/quest" + number + ".giu");
				}
				// Same indexed layout as situation 0; the record starts with a length-prefixed
				// title.
				stream.skip(id * 4);
				stream.read(buffer, 0, 4);
				stream.skip(ByteUtil.readInt(buffer, 0));
				stream.read(buffer, 0, 1);
				final byte[] chaGq = new byte[buffer[0]];
				stream.read(chaGq, 0, buffer[0]);
				final byte nameLen = buffer[0];
				// Situations 14 and 27 keep only the title line.
				if (situation == 14) {
					logic.inventory.taskLines[state] = null;
					logic.inventory.taskLines[state] = decodeUtf8(chaGq, nameLen);
					break;
				}
				if (situation == 27) {
					tables.title = null;
					tables.title = decodeUtf8(chaGq, nameLen);
					break;
				}
				tables.names = null;
				stream.read(buffer, 0, 1);
				// Count of stored lines that follow the title.
				index = buffer[0];
				int first;
				if ((situation == 11) || (situation == 20) || (situation == 21) || (situation == 10)) {
					// This must run before tables.parts is read below, since the branches depend on
					// it.
					tables.splitCode(id);
					int l;
					// Situations 20 and 21 shift the computed lines down by one so names[0] is
					// free for the price line.
					if (situation >= 20) {
						l = 1;
					}
					else {
						l = 0;
					}
					// Items with parts 1 and 8 get three computed lines before the stored ones. A
					// positive state packs the bonus: state / 100 picks the stat and state % 100
					// feeds scaleValue, so 305 means stat 3 with 5, and stats 6 and 7 are
					// multiplied by 10.
					if (tables.parts[0] == 1) {
						if (tables.parts[2] == 8)
						{
							first = 3 + l;
							tables.offset = index + first;
							tables.names = new String[tables.offset];
							tables.names[0 + l] = "护身符";
							tables.names[1 + l] = "设定 :";
							if (state > 0) {
								switch (state / 100) {
								case 1:
									tables.names[1 + l] = tables.names[1 + l] + "攻击 +" + tables.scaleValue(tables.pData[id], state % 100);
									break;

								case 3:
									tables.names[1 + l] = tables.names[1 + l] + "暴击 +" + tables.scaleValue(tables.pData[id], state % 100);
									break;

								case 4:
									tables.names[1 + l] = tables.names[1 + l] + "抵抗 +" + tables.scaleValue(tables.pData[id], state % 100);
									break;

								case 2:
									tables.names[1 + l] = tables.names[1 + l] + "防御 +" + tables.scaleValue(tables.pData[id], state % 100);
									break;

								case 9:
									tables.names[1 + l] = tables.names[1 + l] + "敏捷 +" + tables.scaleValue(tables.pData[id], state % 100);
									break;

								case 5:
									tables.names[1 + l] = tables.names[1 + l] + "回避 +" + tables.scaleValue(tables.pData[id], state % 100);
									break;

								case 7:
									tables.names[1 + l] = tables.names[1 + l] + "内力 +" + tables.scaleValue(tables.pData[id], state % 100) * 10;
									break;

								case 6:
									tables.names[1 + l] = tables.names[1 + l] + "体力 +" + tables.scaleValue(tables.pData[id], state % 100) * 10;
									break;

								case 8:
									tables.names[1 + l] = tables.names[1 + l] + "力量 +" + tables.scaleValue(tables.pData[id], state % 100);
									break;
								}

							}
							else {
								tables.names[1 + l] += "0";
							}
							tables.names[2 + l] = "";
							tables.names[2 + l] += "普通";
						}
						else {
							// Other category 1 items get four lines: the required level, the base
							// value plus a bonus from number, number itself, and the pData class
							// with any packed bonus. requiredLevels 23 prints 2 and 3, while 7
							// prints only 7.
							first = 4 + l;
							tables.offset = index + first;
							tables.names = new String[tables.offset];
							if (tables.parts[2] == 6) // 攻击类
							{
								if (tables.requiredLevels[id] / 10 > 0) {
									tables.names[0 + l] = "" + tables.requiredLevels[id] / 10 + " 段 " + tables.requiredLevels[id] % 10 + " 级";
								}
								else {
									tables.names[0 + l] = "" + tables.requiredLevels[id] % 10 + " 级";
								}
								tables.names[1 + l] = "攻: ";
								tables.names[1 + l] = tables.names[1 + l] + "" + ByteUtil.toUnsigned(tables.baseValues[id]);
								tables.names[1 + l] = tables.names[1 + l] + " +" + tables.attackBonus(tables.pData[id], number);
							}
							else {
								if (tables.requiredLevels[id] / 10 > 0) {
									tables.names[0 + l] = "" + tables.requiredLevels[id] / 10 + " 段 " + tables.requiredLevels[id] % 10 + " 级";
								}
								else {
									tables.names[0 + l] = "" + tables.requiredLevels[id] % 10 + " 级";
								}

								tables.names[1 + l] = "防: ";
								tables.names[1 + l] = tables.names[1 + l] + "" + ByteUtil.toUnsigned(tables.baseValues[id]);
								tables.names[1 + l] = tables.names[1 + l] + " +" + tables.defenceBonus(tables.pData[id], number);
							}
							tables.names[2 + l] = "" + "强化: " + number;
							tables.names[3 + l] = "";
							switch (tables.pData[id])
							{
							case 1: // 珍贵
								tables.names[3 + l] += "珍贵 ";
								break;

							case 2: // 现金
								tables.names[3 + l] += "现金 ";
								break;

							case 0: // 普通
								tables.names[3 + l] += "普通 ";
								break;

							case 3: // 传言
								tables.names[3 + l] += "传言 ";
								break;

							case 4: // 四
								tables.names[3 + l] += "4 ";
								break;
							}
							if (state > 0) {
								switch (state / 100)
								{
								case 1: // 攻击
									tables.names[3 + l] = tables.names[3 + l] + " 攻击 +" + tables.scaleValue(tables.pData[id], state % 100);
									break;

								// 暴击
								case 3:
									tables.names[3 + l] = tables.names[3 + l] + " 暴击 +" + tables.scaleValue(tables.pData[id], state % 100);
									break;

								// 抵抗
								case 4:
									tables.names[3 + l] = tables.names[3 + l] + " 抵抗 +" + tables.scaleValue(tables.pData[id], state % 100);
									break;

								// 防御
								case 2:
									tables.names[3 + l] = tables.names[3 + l] + " 防御 +" + tables.scaleValue(tables.pData[id], state % 100);
									break;

								// 敏捷
								case 9:
									tables.names[3 + l] = tables.names[3 + l] + " 敏捷 +" + tables.scaleValue(tables.pData[id], state % 100);
									break;

								// 回避
								case 5:
									tables.names[3 + l] = tables.names[3 + l] + " 回避 +" + tables.scaleValue(tables.pData[id], state % 100);
									break;

								// 内力
								case 7:
									tables.names[3 + l] = tables.names[3 + l] + " 内力 +" + tables.scaleValue(tables.pData[id], state % 100) * 10;
									break;

								// 体力
								case 6:
									tables.names[3 + l] = tables.names[3 + l] + " 体力 +" + tables.scaleValue(tables.pData[id], state % 100) * 10;
									break;

								// 力量
								case 8:
									tables.names[3 + l] = tables.names[3 + l] + " 力量 +" + tables.scaleValue(tables.pData[id], state % 100);
									break;
								}

							}
							else {
								tables.names[3 + l] += " 0";
							}

						}
					}
					else if (tables.parts[0] == 2) {
						// Category 2 gets one computed line showing parts[1] + 1.
						tables.offset = index + l + 1;
						first = l + 1;
						tables.names = new String[tables.offset];
						tables.names[l] = "" + (tables.parts[1] + 1) + " 等级";
					}
					else {
						tables.offset = index + l;
						first = l;
						tables.names = new String[tables.offset];
					}
					// Sell price: a price of 100, halved to 50 when discounted, shows 40 for
					// category 1 (times 4 / 5) and 12 otherwise (divided by 4).
					if (situation == 20) {
						int i3 = 1;
						if (discounted) {
							i3 = 2;
						}
						if (tables.parts[0] == 1) {
							tables.names[0] = "价格: " + (tables.prices[id] / i3) * 4 / 5;
						}
						else {
							tables.names[0] = "价格: " + (tables.prices[id] / i3) / 4;
						}
					}
					else if (situation == 21) {
						// The buy price is four times the price, halved first when discounted; the
						// shop with menuType 3 also shows getBonusValue.
						int i4 = 1;
						if (discounted) {
							i4 = 2;
						}
						if (logic != null && logic.inventory != null && logic.inventory.menuType == 3) {
							tables.names[0] = "价格:" + (tables.prices[id] / i4) * 4 + " 令牌:" + getBonusValue(id);
						}
						else {
							tables.names[0] = "价格:" + (tables.prices[id] / i4) * 4;
						}
					}
				}
				else {
					// Other situations have no computed lines, except 13, which keeps names[0] and
					// blanks it.
					tables.offset = index;
					first = 0;
					if (situation == 13) {
						tables.offset = index + 1;
						first = 1;
					}
					tables.names = new String[tables.offset];
				}
				tables.cursor = 0;
				tables.title = null;
				tables.title = decodeUtf8(chaGq, nameLen);
				// Stored lines fill names from first up to tables.offset, each as a length byte
				// followed by UTF-8 bytes.
				for (i2 = first; i2 < tables.offset; i2++) {
					stream.read(buffer, 0, 1);
					final byte[] line = new byte[buffer[0]];
					stream.read(line, 0, buffer[0]);
					tables.names[i2] = decodeUtf8(line, buffer[0]);
				}
				if (situation == 13) {
					tables.names[0] = "";
				}
				break;
			case 16:
				// 48-byte records: 4 bytes into logic.codes and 11 ints into logic.itemIds.
				stream = Player2.openResource(getClass(), "/dat/quest0.gqt");
				stream.skip(id * 48);
				stream.read(logic.codes, 0, 4);
				final byte[] questSrc = new byte[44];
				stream.read(questSrc, 0, 44);
				int questPos = 0;
				for (i = 0; i < 11; ++i) {
					logic.itemIds[i] = ByteUtil.readInt(questSrc, questPos);
					questPos += 4;
				}
				break;
			case 17:
				// Quest list for the route: a count byte, 4 parameter bytes per quest, then 11
				// ints per quest; every flag starts at 0.
				if (route == 0) {
					stream = Player2.openResource(getClass(), "/dat/quest1.gqt");
				}
				else if (route == 1) {
					stream = Player2.openResource(getClass(), "/dat/quest2.gqt");
				}
				stream.read(buffer, 0, 1);
				logic.questCount = buffer[0];
				logic.flags = new byte[buffer[0]];
				logic.itemParams = new byte[buffer[0]][4];
				logic.questData = new int[buffer[0]][11];
				for (i = 0; i < logic.questCount; i++) {
					logic.flags[i] = 0;
					stream.read(logic.itemParams[i], 0, 4);
				}
				for (i = 0; i < logic.questCount; i++) {
					final byte[] statSrc = new byte[44];
					stream.read(statSrc, 0, 44);
					int statPos = 0;
					for (i2 = 0; i2 < 11; ++i2) {
						logic.questData[i][i2] = ByteUtil.readInt(statSrc, statPos);
						statPos += 4;
					}
				}
				break;
			case 19:
				// Script record: three header bytes (kind, index, op count) and 8-byte ops made of
				// an opcode, an int argument and three bytes. A count of 0 means no script runs.
				stream = Player2.openResource(getClass(), "/dat/scenario.gsn");
				stream.skip(id * 4);
				stream.read(buffer, 0, 4);
				stream.skip(ByteUtil.readInt(buffer, 0));
				stream.read(buffer, 0, 3);
				if ((buffer[1] < 0) && (id != 0)) {
					logic.script.count = 0;
					break;
				}
				// Kind 0 applies only when its index is -1 or equals logic.lastIndex; it then
				// writes 229 - id into the first free equipped entry unless state is 1, so id 29
				// writes 200.
				if (buffer[0] == 0) {
					if ((buffer[1] > -1) && (logic.lastIndex != buffer[1])) {
						logic.script.count = 0;
						break;
					}
					for (i = 0; i < 5; i++) {
						if ((logic.equipped[i] == 0) && state != 1) {
							logic.equipped[i] = (byte)(229 - id);
							break;
						}
					}
				}
				else {
					// Other kinds need an active effect with matching value and type among the
					// first logic.cursor entries, which is then marked with 229 - id.
					boolean flag = false;
					for (i = 0; i < logic.cursor; i++) {
						if ((logic.effectValue[i] != buffer[0]) || (buffer[1] <= -1) || (logic.effectType[i] != buffer[1])) {
							continue;
						}
						flag = true;
						logic.cooldownBytes[i] = (byte)(229 - id);
						break;
					}
					if (!flag) {
						logic.script.count = 0;
						break;
					}
				}
				logic.script.count = buffer[2];
				logic.script.opcodes = new byte[buffer[2]];
				logic.script.args = new int[buffer[2]];
				logic.script.paramA = new byte[buffer[2]];
				logic.script.paramB = new byte[buffer[2]];
				logic.script.paramC = new byte[buffer[2]];
				for (i = 0; i < logic.script.count; i++) {
					final byte[] entry = new byte[8];
					stream.read(entry, 0, 8);
					logic.script.opcodes[i] = entry[0];
					logic.script.args[i] = ByteUtil.readInt(entry, 1);
					logic.script.paramA[i] = entry[5];
					logic.script.paramB[i] = entry[6];
					logic.script.paramC[i] = entry[7];
				}
				break;
			}
			stream.close();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (stream != null) {
					stream.close();
				}
			}
			catch (Exception ex2) { }
		}
		System.gc();
	}

    boolean redraw;

    /**
     * File layout: a 4-byte count, count 4-byte lengths, then the images. Types 3, 12 to 15, 17
     * and 18 decode only image offset into target[index] (type 18 into element 0); the others
     * decode all count images into target[offset] onward. Types 2, 3, 12 to 15 and 17 write into
     * arrays that must already exist.
     */
    public void loadImages(int type, String name, int index, int offset) {
        InputStream is = null;
        try {
            is = Player2.openResource(this.getClass(), "/img/" + name);
            byte[] tmp = new byte[4];
            is.read(tmp, 0, 4);
            int count = RecordStoreUtil.readInt(tmp, 0);

            Image[] target = null;
            switch (type) {
            case 0:
                this.logic.spriteImages[index] = new Image[count];
                target = this.logic.spriteImages[index];
                break;
            case 1:
                this.logic.effectSheets[index] = new Image[count];
                target = this.logic.effectSheets[index];
                break;
            case 2:
                target = this.logic.spriteImages[index];
                break;
            case 3:
                target = this.logic.tileImages;
                break;
            case 6:
                this.logic.inventory.imageSets[index] = new Image[count];
                target = this.logic.inventory.imageSets[index];
                break;
            case 7:
                this.logic.effectImages = new Image[count];
                target = this.logic.effectImages;
                break;
            case 8:
                this.logic.panelImages = new Image[count];
                target = this.logic.panelImages;
                break;
            case 10:
                images = new Image[count];
                target = images;
                break;
            case 11:
                this.menuScreen.sprites[index] = new Image[count];
                target = this.menuScreen.sprites[index];
                break;
            case 12:
                target = this.logic.extraImages;
                break;
            case 13:
                target = this.bgImages;
                break;
            case 14:
                target = this.logic.lowObjectImages;
                break;
            case 15:
                target = this.logic.highObjectImages;
                break;
            case 16:
                this.menuScreen.images[index] = new Image[count];
                target = this.menuScreen.images[index];
                break;
            case 17:
                target = heroImages;
                break;
            case 18:
                this.logic.spriteImages[index] = new Image[1];
                target = this.logic.spriteImages[index];
                break;
            case 19:
                hudImages = new Image[count];
                target = hudImages;
                break;
            case 20:
                fsImages = new Image[count];
                target = fsImages;
                break;
            case 21:
                this.logic.bonusImages = new Image[count];
                target = this.logic.bonusImages;
                break;
            case 22:
                this.menuScreen.portraits = new Image[count];
                target = this.menuScreen.portraits;
                break;
            }

            int[] lengths = new int[count];
            for (int i = 0; i < count; i++) {
                is.read(tmp, 0, 4);
                lengths[i] = RecordStoreUtil.readInt(tmp, 0);
            }

            // these types load only the single image at the given offset
            boolean singleRead = type == 3 || type == 4 || type == 12 || type == 13
                    || type == 14 || type == 15 || type == 17 || type == 18;

            if (singleRead) {
                // Type 13 with offset 3 skips the bytes of the first three images before reading
                // the fourth.
                for (int i = 0; i < offset; i++) {
                    is.skip(lengths[i]);
                }
                byte[] buf = new byte[lengths[offset]];
                is.read(buf, 0, buf.length);
                if (type == 18) {
                    target[0] = Image.createImage(buf, 0, buf.length);
                } else {
                    target[index] = Image.createImage(buf, 0, buf.length);
                }
            } else {
                for (int i = 0; i < count; i++) {
                    byte[] buf = new byte[lengths[i]];
                    is.read(buf, 0, buf.length);
                    target[i + offset] = Image.createImage(buf, 0, buf.length);
                }
            }

            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e2) {
                // ignore
            }
        }
    }

    /**
     * Left and right page through help entries 0 to 8 with wraparound and reload the text each
     * time; up and down scroll 4 lines in the menu or 5 in the game; -6 closes and resets the
     * screen chosen by cursor.
     */
    public void handleHelpKey(int keyCode) {
        switch (keyCode) {
        case -3:
        case Canvas.KEY_NUM4:
            this.selectedRow--;
            if (this.selectedRow < 0) {
                this.selectedRow = 8;
            }
            this.loadData(22, this.selectedRow, 0, 0);
            break;
        case -4:
        case Canvas.KEY_NUM6:
            this.selectedRow++;
            if (this.selectedRow > 8) {
                this.selectedRow = 0;
            }
            this.loadData(22, this.selectedRow, 0, 0);
            break;
        case -2:
        case Canvas.KEY_NUM8:
            if (this.menuScreen != null) {
                scrollDown(4);
            } else {
                scrollDown(5);
            }
            break;
        case -1:
        case Canvas.KEY_NUM2:
            if (this.menuScreen != null) {
                scrollUp(4);
            } else {
                scrollUp(5);
            }
            break;
        case -6:
            this.selectedRow = -1;
            if (this.cursor == 0) {
                this.menuScreen.subState = -1;
            } else if (this.cursor == 1) {
                this.logic.inventory.selectedIndex = -1;
            }
            this.cursor = -1;
            break;
        }
    }

    /**
     * Up and down move between the three credit pages with wraparound; -6 closes.
     */
    public void handleCreditsKey(int keyCode) {
        switch (keyCode) {
        case -1:
        case Canvas.KEY_NUM2:
            this.selectedRow--;
            if (this.selectedRow < 0) {
                this.selectedRow = 2;
            }
            break;
        case -2:
        case Canvas.KEY_NUM8:
            this.selectedRow++;
            if (this.selectedRow > 2) {
                this.selectedRow = 0;
            }
            break;
        case -6:
            this.selectedRow = -1;
            break;
        }
    }

    public void handleSettingsKey(int keyCode) {
        switch (keyCode) {
        case -1:
        case Canvas.KEY_NUM2:
            this.selectedRow--;
            if (this.selectedRow < 0) {
                this.selectedRow = 2;
            }
            break;
        case -2:
        case Canvas.KEY_NUM8:
            this.selectedRow++;
            if (this.selectedRow > 2) {
                this.selectedRow = 0;
            }
            break;
        case -3:
        case Canvas.KEY_NUM4:
            // selectedRow indexes saveBuf directly, so it must be 0 to 2 here. Row 0 toggles music
            // (1 to 0 turns it off, 0 wraps to 1), row 1 toggles vibration with a 500 ms buzz when
            // switched on, and row 2 steps the speed down from 0 to 2.
            this.saveBuf[this.selectedRow]--;
            if (this.selectedRow == 0) {
                if (this.saveBuf[this.selectedRow] < 0) {
                    this.saveBuf[this.selectedRow] = 1;
                    this.sound.musicOn = true;
                } else {
                    this.sound.stopMidi();
                    this.sound.musicOn = false;
                }
            } else if (this.selectedRow == 1) {
                if (this.saveBuf[this.selectedRow] < 0) {
                    this.saveBuf[this.selectedRow] = 1;
                }
                if (this.saveBuf[this.selectedRow] == 0) {
                    this.sound.vibrationOn = false;
                } else {
                    this.sound.vibrationOn = true;
                    this.sound.vibrate(500);
                }
            } else if (this.selectedRow == 2) {
                if (this.saveBuf[this.selectedRow] < 0) {
                    this.saveBuf[this.selectedRow] = 2;
                }
            }
            break;
        case -4:
        case Canvas.KEY_NUM6:
            // Right mirrors left: music wraps from 1 to 0 and stops, and speed wraps from 2 to 0.
            this.saveBuf[this.selectedRow]++;
            if (this.selectedRow == 0) {
                if (this.saveBuf[this.selectedRow] > 1) {
                    this.saveBuf[this.selectedRow] = 0;
                    this.sound.stopMidi();
                    this.sound.musicOn = false;
                } else {
                    this.sound.musicOn = true;
                }
            } else if (this.selectedRow == 1) {
                if (this.saveBuf[this.selectedRow] > 1) {
                    this.saveBuf[this.selectedRow] = 0;
                }
                if (this.saveBuf[this.selectedRow] == 0) {
                    this.sound.vibrationOn = false;
                } else {
                    this.sound.vibrationOn = true;
                    this.sound.vibrate(500);
                }
            } else if (this.selectedRow == 2) {
                if (this.saveBuf[this.selectedRow] > 2) {
                    this.saveBuf[this.selectedRow] = 0;
                }
            }
            break;
        case -6:
            this.selectedRow = -1;
            // Leaving the settings applies the speed, then accessSettings(2). On cursor 0 it also
            // drops menuScreen.sprites[1].
            this.setFrameDelay();
            this.accessSettings(2);
            if (this.cursor == 0) {
                this.menuScreen.subState = -1;
                this.menuScreen.sprites[1] = null;
            } else if (this.cursor == 1) {
                this.logic.inventory.selectedIndex = -1;
            }
            this.cursor = -1;
            break;
        }
    }

    public void scrollUp(int n) {
        this.tables.cursor -= n;
        if (this.tables.cursor < 0) {
            // Wrapping from the top lands on the start of the last page: tables.offset 13 with n 4
            // gives (12 / 4) * 4 = 12. tables.offset 0 gives 0.
            this.tables.cursor = (this.tables.offset - 1) / n;
            this.tables.cursor *= n;
        }
    }

    public void scrollDown(int n) {
        // Wraps to the top once the cursor reaches tables.offset: offset 13 with step 4 visits 0,
        // 4, 8, 12 and then 0.
        this.tables.cursor += n;
        System.out.println("m_pObjDB.m_nStrInfoSLine : " + this.tables.cursor);
        System.out.println("m_pObjDB.m_nStrInfoMaxLine : " + this.tables.offset);
        if (this.tables.cursor >= this.tables.offset) {
            this.tables.cursor = 0;
        }
    }

    public void scrollBy(int n) {
        this.tables.cursor += n;
        int total = this.tables.offset;
        // The wrap happens only once tables.cursor goes beyond tables.offset, so tables.cursor may
        // equal tables.offset.
        if (this.tables.cursor > total) {
            this.tables.cursor = 0;
        }
    }

    public void startGame() {
        // savedIndex must be read before selectedRow is cleared to -1.
        this.savedIndex = this.selectedRow;
        this.selectedRow = -1;
        this.menuScreen.subState = -1;
        this.hideLoading = true;
        // The route of a new game is the chosen character.
        this.route = this.charIndex;
        this.menuScreen.releaseTables();
        this.menuScreen.ready = false;
        this.menuScreen.lastSelection = -1;
        this.menuScreen.byteTable = new byte[1][];
        this.menuScreen.intTable = new int[1][];
        this.menuScreen.tick = 0;
        this.menuScreen.lastKey = 0;
        // musicOn true sends state 9 loading down the new-game intro path.
        this.musicOn = true;
        this.sfxOn = true;
        this.newGamePlus = 0;
        changeState(9);
    }

    /**
     * type 0 starts a new game, type 1 loads a slot and type 2 only shows message 42 or 89; while
     * Player2.isBlocked() is true every key is ignored.
     */
    public void handleSaveListKey(int type, int keyCode) {
        if (Player2.isBlocked()) {
            return;
        }
        switch (keyCode) {
        case -7:
        case -5:
        case Canvas.KEY_NUM5:
            // select / confirm
            if (type == 0) {
                // In type 0, a negative selectedRow means no slot is chosen yet, so confirming only
                // shows a message.
                if (this.selectedRow < 0) {
                    this.setMessage(98, 2);
                    break;
                }
                this.savedIndex = this.selectedRow;
                // An occupied slot asks first with message 120, which opens on the second button.
                if (this.hasSave(this.selectedRow)) {
                    this.setMessage(120, 2);
                    break;
                }
                this.startGame();
            } else if (type == 1) {
                if (this.hasSave(this.selectedRow)) {
                    this.savedIndex = this.selectedRow;
                    this.loadSlot();
                } else {
                    this.setMessage(43, 0);
                }
            } else {
                if (this.hasSave(this.selectedRow)) {
                    this.setMessage(42, 1);
                } else {
                    this.delay = 100;
                    this.setMessage(89, 1);
                }
            }
            break;

        case -4:
        case Canvas.KEY_NUM6:
            if (type == 0) {
                if (this.selectedRow < 0) {
                    // Left and right change the character only before a slot is chosen, but reroll
                    // the stats either way.
                    this.charIndex++;
                    if (this.charIndex > 1) {
                        this.charIndex = 0;
                    }
                }
                this.menuScreen.rollStats(this.charIndex);
            }
            break;

        case -3:
        case Canvas.KEY_NUM4:
            if (type == 0) {
                if (this.selectedRow < 0) {
                    this.charIndex--;
                    if (this.charIndex < 0) {
                        this.charIndex = 1;
                    }
                }
                this.menuScreen.rollStats(this.charIndex);
            }
            break;

        case -2:
        case Canvas.KEY_NUM8:
            // Up and down move the slot in types 1 and 2 always, and in type 0 only once a slot is
            // chosen; the three slots wrap.
            if (type != 1 && (type != 0 || this.selectedRow <= -1) && type != 2) {
                break;
            }
            this.selectedRow++;
            if (this.selectedRow > 2) {
                this.selectedRow = 0;
            }
            break;

        case -1:
        case Canvas.KEY_NUM2:
            if (type != 1 && (type != 0 || this.selectedRow <= -1) && type != 2) {
                break;
            }
            this.selectedRow--;
            if (this.selectedRow < 0) {
                this.selectedRow = 2;
            }
            break;

        // 42 is the * key, which rerolls the stats in type 0.
        case 42:
            if (type == 0) {
                this.menuScreen.rollStats(this.charIndex);
            }
            break;
        }
    }

    public void loadSlot() {
        // slotSummaries keeps five ints per slot: slot 2 uses entries 10 to 14. Entry 1 sets route
        // to 0 or 1. When entry 4 is -1, newGamePlus comes from entry 3 and mpValue is reset.
        if (this.slotSummaries[1 + (this.savedIndex * 5)] == 0) {
            this.route = 0;
        } else {
            this.route = 1;
        }
        if (this.slotSummaries[4 + (this.savedIndex * 5)] == -1) {
            this.newGamePlus = (byte) this.slotSummaries[3 + (this.savedIndex * 5)];
            this.mpValue = 0;
        }
        this.menuScreen.lastSelection = -1;
        this.menuScreen.tick = 0;
        this.menuScreen.lastKey = 0;
        // musicOn false sends state 9 loading down the loaded-game path.
        this.musicOn = false;
        this.sfxOn = false;
        changeState(9);
    }

    /**
     * Draws rows from tables.cursor up to cursor + visible, clipped to the total, 20 pixels apart
     * and styled by type, then a page indicator or bar. With offset 7, cursor 4 and visible 4,
     * rows 4 to 6 are drawn and pages is 2.
     */
    public void drawTextList(int x, int y, int lineH, int visible, int shiftX, int shiftY,
            int type, boolean selected) {
        int row = 0;
        int total;
        int visEnd;
        // Types 6 (while no popup is open) and 8 spend row 0 on the title and show
        // tables.names[idx - 1] after it, so they count one row more than tables.offset.
        if (type == 6 && this.logic != null
                && !this.logic.inventory.popupOpen || type == 8) {
            total = this.tables.offset + 1;
            visEnd = this.tables.cursor + visible;
            if (visEnd > total) {
                visEnd = total;
            }
        } else {
            total = this.tables.offset;
            visEnd = this.tables.cursor + visible;
            if (visEnd > total) {
                visEnd = total;
            }
        }

        for (int idx = this.tables.cursor; idx < visEnd; idx++) {
            if (type == 0) {
                this.drawTextLeft(this.tables.names[idx],
                        x + 16 + 1 + 5, y + row * 20 + lineH + 6, 16252878);
            } else if (type == 1) {
                this.drawTextLeft(this.tables.names[idx], x, y + row * 20 + lineH, 7216689);
            } else if (type == 2) {
                if (this.logic.inventory.slotIndex == 1) {
                    // slotIndex 1 chooses between itemIds and altItemIds, and selectedIndex is used
                    // as the index into the chosen array.
                    this.drawTextCentered(this.tables.title, 0,
                            y - 40 + lineH + 5 + 4 + 3,
                            this.getLevelColor(this.itemIds[this.logic.inventory.selectedIndex]));
                } else {
                    this.drawTextCentered(this.tables.title, 0,
                            y - 40 + lineH + 5 + 4 + 3,
                            this.getLevelColor(this.altItemIds[this.logic.inventory.selectedIndex]));
                }
                this.drawTextLeft(this.tables.names[idx],
                        x - 2, y + row * 20 + lineH + 5 + 4 - 1, 7216689);
            } else if (type == 3) {
                if (selected) {
                    this.drawTextLeft(this.tables.names[idx],
                            x - 2, y + row * 20 + lineH + 5, 16045535);
                } else {
                    this.drawTextLeft(this.tables.names[idx],
                            x - 2, y + row * 20 + lineH + 5, 7216689);
                }
            } else if (type == 4 || type == 9) {
                this.drawTextLeft(this.tables.names[idx],
                        x - 2, y + row * 20 + lineH + 5, 7216689);
            } else if (type == 5) {
                this.drawTextLeft(this.tables.names[idx],
                        x + 10 + 5, y + row * 20 + lineH - 10 + 3, 13024908);
            } else if (type == 6) {
                if (this.logic.inventory.popupOpen) {
                    if (this.logic.inventory.selectedIndex < 0) {
                        this.drawTextCentered(this.tables.title, 0,
                                y - 0 + lineH + 5 + 4,
                                this.getLevelColor(this.equipIds[this.logic.inventory.slotIndex - 1]));
                    } else {
                        this.drawTextCentered(this.tables.title, 0,
                                y - 0 + lineH + 5 + 4,
                                this.getLevelColor(this.itemIds[this.indexMap[this.logic.inventory.selectedIndex]]));
                    }
                    this.drawTextLeft(this.tables.names[idx],
                            x - 2, y + row * 20 + lineH + 5 + 24 + 12, 7216689);
                } else if (idx == 0) {
                    if (this.logic.inventory.selectedIndex < 0) {
                        this.drawTextCentered(this.tables.title, 0,
                                y - 0 + lineH + 5 + 4,
                                this.getLevelColor(this.equipIds[this.logic.inventory.slotIndex - 1]));
                    } else {
                        this.drawTextCentered(this.tables.title, 0,
                                y - 0 + lineH + 5 + 4,
                                this.getLevelColor(this.itemIds[this.indexMap[this.logic.inventory.selectedIndex]]));
                    }
                    this.drawTextLeft(this.tables.names[0],
                            x - 2, y + 20 + lineH + 5 + 4, 7216689);
                } else {
                    this.drawTextLeft(this.tables.names[idx - 1],
                            x - 2, y + row * 20 + lineH + 5 + 4, 7216689);
                }
            } else if (type == 7) {
                this.drawTextLeft(this.tables.names[idx],
                        x - 2, y + row * 20 + lineH + 5, 16242654);
            } else if (type == 8) {
                if (idx == 0) {
                    if (this.logic.inventory.slotIndex == 1) {
                        this.drawTextCentered(this.tables.title, 0,
                                y - 0 + lineH + 5 + 4,
                                this.getLevelColor(this.itemIds[this.logic.inventory.selectedIndex]));
                    } else {
                        this.drawTextCentered(this.tables.title, 0,
                                y - 0 + lineH + 5 + 4,
                                this.getLevelColor(this.altItemIds[this.logic.inventory.selectedIndex]));
                    }
                    this.drawTextLeft(this.tables.names[0],
                            x - 2, y + 20 + lineH + 5 + 4, 7216689);
                } else {
                    this.drawTextLeft(this.tables.names[idx - 1],
                            x - 2, y + row * 20 + lineH + 5 + 4, 7216689);
                }
            }
            row++;
        }

        // Pages round up: 7 rows at 4 per page give 2.
        int pages = total / visible;
        if (total % visible > 0) {
            pages++;
        }

        int pageCur = 0;
        if (type == 5 || type == 0 || type == 4 || type == 6 || type == 2) {
            // One-based page of the first visible row, rounded up: tables.cursor 3 with visible 3
            // gives 4 / 3 = 1, plus 1 for the remainder, so page 2.
            pageCur = (this.tables.cursor + 1) / visible;
            if ((this.tables.cursor + 1) % visible > 0) {
                pageCur++;
            }
            // row is reused as a y shift for the page digits: the number of rows drawn, or -14 for
            // two-row lists.
            if (visible == 2) {
                row = -14;
            }
        }

        if (selected) {
            if (type == 0) {
                if (pages > 1) {
                    // The bar divisors (4, 2, 5, 3) turn tables.cursor into a page index. This only
                    // holds when the list scrolls by that many lines.
                    this.drawRectAt(x + 14 - 5, y + lineH - 5, 142, 98, 11440739);
                    this.drawProgressBar(x + 104 + 13 + 23, y + lineH, 6, 88, 1,
                            1154265, 11440739, 0, pages, this.tables.cursor / 4);
                }
            } else if (type == 3) {
                if (pages > 1) {
                    this.drawProgressBar(x + 135 + 30, y + lineH - 11, 5, 43, 0,
                            16230979, 0, 0, pages, this.tables.cursor / 2);
                }
            } else if (type == 4) {
                if (pages > 1) {
                    if (this.logic.inventory.detailOpen) {
                        this.drawProgressBar(x + 106 + 33 + 24, y + lineH - 2 + 4, 5, 85, 0,
                                16230979, 0, 0, pages, this.tables.cursor / 5);
                    } else {
                        this.drawProgressBar(x + 106 + 15, y + lineH - 2 + 8, 5, 85, 0,
                                16230979, 0, 0, pages, this.tables.cursor / 5);
                    }
                }
            } else if (type == 5) {
                // current page / total pages
                this.drawDigits(this.images[1],
                        91 + x - 3 + 15, -10 + lineH + y + row + 10,
                        5, 7, pageCur, -1, -1);
                this.drawImageClipped(this.images[1],
                        96 + x - 3 + 15, -10 + lineH + y + row + 10,
                        50, 0, 5, 7);
                this.drawDigits(this.images[1],
                        102 + x - 3 + 15, -10 + lineH + y + row + 10,
                        5, 7, pages, 1, -1);
                if (pages > 1) {
                    this.drawProgressBar(x + 74 + 48, y + lineH + 32 - 38, 4, 32, 0,
                            16230979, 4144959, 0, pages, this.tables.cursor / 2);
                }
            } else if (type == 7) {
                if (pages > 1) {
                    this.drawProgressBar(x + 135 + 35, y + lineH - 11, 5, 43, 0,
                            16230979, 0, 0, pages, this.tables.cursor / 2);
                }
            } else if (type != 8 && type != 6) {
                if (type == 9 && pages > 1) {
                    this.drawProgressBar(x + 138 + 4 + 28, y + lineH - 13 + 3, 5, 38, 0,
                            16230979, 0, 0, pages, this.tables.cursor / 2);
                }
            } else if (pages > 1) {
                if (type == 8) {
                    this.drawProgressBar(x + 74 + 15 + 52 + 30, y + lineH + 32 - 23 + 10, 4, 32, 0,
                            16749056, 6763520, 513, pages, this.tables.cursor / 3);
                } else if (type == 6) {
                    this.drawProgressBar(x + 74 + 15 + 52 + 25, y + lineH + 32 - 23, 4, 52, 0,
                            16749056, 6763520, 513, pages, this.tables.cursor / 3);
                }
            }
        } else if (this.logic.inventory.popupOpen && pages > 1) {
            // current page / total pages
            if (type == 6) {
                this.drawDigits(this.images[1],
                        91 + x - 3 + 15 + 28 - 5, -15 + lineH + y + 47, 5, 7, pageCur, -1, -1);
                this.drawImageClipped(this.images[1],
                        96 + x - 3 + 15 + 28 - 5, -15 + lineH + y + 47, 50, 0, 5, 7);
                this.drawDigits(this.images[1],
                        102 + x - 3 + 15 + 28 - 5, -15 + lineH + y + 47, 5, 7, pages, 1, -1);
            } else {
                this.drawDigits(this.images[1],
                        91 + x - 3 + 15 + 28 - 5, -15 + lineH + y + 10, 5, 7, pageCur, -1, -1);
                this.drawImageClipped(this.images[1],
                        96 + x - 3 + 15 + 28 - 5, -15 + lineH + y + 10, 50, 0, 5, 7);
                this.drawDigits(this.images[1],
                        102 + x - 3 + 15 + 28 - 5, -15 + lineH + y + 10, 5, 7, pages, 1, -1);
            }
        }

        // Two-row lists of types 0, 1, 2 and 5 show slot images 5 and 10 when there is more than
        // one page; type 5 moves them 10 pixels right.
        if (visible == 2) {
            if (type != 3 && type != 4 && type != 6 && type != 7
                    && type != 8 && type != 9) {
                int totalH = 0;
                if (pages > 1) {
                    if (type == 5) {
                        totalH = 10;
                    }
                    this.drawSlotImage(5,
                            80 + x + shiftX - 2 + totalH,
                            17 + y + lineH + shiftY);
                    this.drawSlotImage(10,
                            88 + x + shiftX - 2 + totalH,
                            17 + y + lineH + shiftY);
                }
            }
        }
    }

    /**
     * Saved and restored as the third int after the battle record header.
     */
    int maxMp;
    int[] extras;
    byte subState;
    static final int IMAGE_SLOTS = 11;
    /**
     * Per talk line, the actor found by logic.findActorByKind; it is filled only when loadPhase is
     * above -1.
     */
    TimedNode[] portraits;
    /**
     * Set when loadPhase -2 ends a talk; while set, loadResource loads talks without opening them.
     */
    boolean exiting;
    boolean finished;
    byte[] flagData;
    String titleText;
    /**
     * Text row count per talk line; advancePlayback moves on once lineIndex reaches it.
     */
    int[] lineCounts;
    /**
     * First two ints of the player record.
     */
    int shownSlot0Id;
    int shownWeaponId;
    /**
     * Three rows 24 pixels apart, each with its caption and slot images 8 and 9. The music and
     * vibration values pick images[2] or [3], and speed 0, 1 or 2 picks images[4], [5] or [6]; any
     * other speed draws nothing. The images parameter hides the field of the same name.
     */
    public void drawSettingsList(Image[] images, int x, int y, int selected) {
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
                // The selected row uses one color in the menu and another in the game.
                textColor = (menuScreen != null) ? 0xFFC756 : 0x6B1C31;
            } else {
                textColor = 15990732;
            }
            drawTextLeft(settingNames[i], textX + x, 39 + y + i * spacing + 4 + offsetY, textColor);
            drawSlotImage(8, dateX + x, 41 + y + i * spacing + 6 + offsetY);
            drawSlotImage(9, timeX + x, 41 + y + i * spacing + 6 + offsetY);
        }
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
        int perPage = 5;
        int pageLimit = 3;
        String[] texts = {"发行商：", "星海互动(某地)科", "技发展有限公司", "开发商：", "远山数码网络科", "技咨询有限公司",
                "[青石软件", "有限公司]", "网址：", "www.studio.example", "客服邮箱：", "support@studio.example", "客服电话：",
                "000-00000000", ""};
        graphics.setColor(16252878);
        // selectedRow is the page number counted from 0, with five entries per page. Page 1 shows
        // entries 5..9, and the 15 entries fill three pages.
        for (int i = selectedRow * perPage; i < selectedRow * perPage + perPage; i++) {
            graphics.drawString(texts[i], 55, 119 + 20 * (i % perPage) - 16, 0);
        }
        graphics.drawString("(" + (selectedRow + 1) + "/" + pageLimit + ")", originX,
                originY + 45,
                Graphics.TOP | Graphics.HCENTER);
    }


    /**
     * Each step shows the next two rows, so a line of 5 rows shows rows 0, 2 and 4. Past the last
     * line the talk ends, and a following line with no rows is skipped by calling itself again.
     */
    public void advancePlayback() {
        lineIndex += 2;
        if (lineIndex >= lineCounts[currentLine]) {
            lineIndex = 0;
            currentLine += 1;

            // 进入下一段 / 下一组
            if (currentLine >= lineCount) {
                releaseResources();
            } else {
                if (lineIndex >= lineCounts[currentLine]) {
                    advancePlayback();
                }
            }
        }
    }


    /**
     * Ends the talk and runs the action for its loadPhase: in logic state 21, phase 1 starts a
     * countdown of 1 or 5 and shows message 7; phases 1 and 2 run logic.processCommand; -2 reloads
     * the game through changeState(9). It reads logic without a null check, so the game must be
     * running.
     */
    public void releaseResources() {
        if (logic.state == 21 && loadPhase == 1) {
            logic.startCountdown(fastMode ? 1 : 5);
            logic.columnCount = 1;
            setMessage(7, 0);
        } else if (loadPhase > 0 && loadPhase < 3) {
            logic.processCommand();
        } else if (loadPhase == -2) {
            exiting = true;
            finished = true;
            changeState(9);
        }

        if (logic.refreshPending) {
            logic.refreshQuests();
            logic.refreshPending = false;
        }

        // All per-talk arrays and face caches are dropped, so the next talk reloads names and
        // images.
        lineCounts = null;
        dialogText = null;
        loadPhase = -1;
        inDialog = false;

        lineFaces = null;
        charIds = null;
        portraits = null;

        // 释放图层：11 个
        for (int i = 0; i < ROW_COUNT; i++) {
            bgImages[i] = null;
        }

        // 释放文本：107 条
        for (int i = 0; i < TEXT_COUNT; i++) {
            faceTexts[i] = null;
        }

        // 释放武将：16 个
        for (int i = 0; i < 16; i++) {
            heroImages[i] = null;
        }

        System.gc();
    }


    /**
     * Types below 100 load a talk record and set loadPhase to the type; types 100 and above load
     * face entry id with its name and images. Negative ids do nothing.
     */
    public void loadResource(int type, int id) {
        // 参数过滤
        if (id < 0) {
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

                if (loadPhase == 1 || loadPhase == 2) {
                    logic.selected = logic.player.next;
                }

                // 此状态下不加载对话，直接返回
                if (logic != null && logic.state == 3 && logic.script.skipping) {
                    return;
                }

                talkId = id;

                in = Player2.openResource(getClass(), "/dat/talk.gtr");

                // 跳到 index 偏移
                in.skip(id * 4);

                // 读取第 index 条字符串在全局 string 区域的起点
                in.read(lenBuf, 0, 4);

                // 跳到对应 index 的偏移处
                in.skip(RecordStoreUtil.readInt(lenBuf, 0));

                // 每条字符串的第一项：行数
                in.read(lenBuf, 0, 1);
                // lineCount is a signed byte. Each line then holds a face byte, a 2-byte speaker
                // id, a row count and length-prefixed UTF-8 rows.
                lineCount = lenBuf[0];

                // 初始化三层结构
                dialogText = new char[lineCount][][];
                lineFaces = new int[lineCount];
                charIds = new byte[lineCount];
                portraits = new TimedNode[lineCount];
                lineCounts = new int[lineCount];

                // ---- 逐行加载 ----
                for (int i = 0; i < lineCount; i++) {

                    // 脸图 index
                    in.read(lenBuf, 0, 1);
                    lineFaces[i] = RecordStoreUtil.toUnsigned(lenBuf[0]);
                    // 255 means the line has no face.
                    if (lineFaces[i] > 254) {
                        lineFaces[i] = -1;
                    }

                    // 角色编号（2 byte）
                    in.read(lenBuf, 0, 2);
                    int charId = RecordStoreUtil.readUnsignedShort(lenBuf, 0);

                    // Speaker 12345 stores 5 here and asks findActorByKind for 12345 % 10000 / 10,
                    // which is 234.
                    if (charId > 60000) {
                        charIds[i] = -1;
                    } else {
                        charIds[i] = (byte) (charId % 10);
                    }

                    // 加载头像
                    if (loadPhase > -1) {
                        portraits[i] = logic.findActorByKind(charId % 10000 / 10);
                    }

                    // 文本行数
                    in.read(lenBuf, 0, 1);
                    byte tCount = lenBuf[0];

                    dialogText[i] = new char[tCount][];
                    lineCounts[i] = tCount;

                    // ---- TALK 文本读取 ----
                    for (int j = 0; j < tCount; j++) {

                        in.read(lenBuf, 0, 1);

                        byte textLen = lenBuf[0];
                        byte[] tmp = new byte[textLen];

                        in.read(tmp, 0, tmp.length);

                        String s = decodeUtf8(tmp, textLen);
                        // Rows are trimmed before they are stored as char arrays.
                        s = s.trim();

                        dialogText[i][j] = new char[s.length()];
                        s.getChars(0, s.length(), dialogText[i][j], 0);
                    }
                }

                in.close();

                // 预加载所有需要的头像
                if (loadPhase > -1) {
                    for (int i = 0; i < lineCount; i++) {
                        // Faces not yet cached load through a nested call with type 100, which
                        // leaves loadPhase unchanged.
                        if (lineFaces[i] > -1 && faceTexts[lineFaces[i]] == null) {
                            loadResource(100, lineFaces[i]);
                        }
                    }
                }

                // While exiting is set the talk is loaded but not shown.
                inDialog = !exiting;
                lineIndex = 0;
                currentLine = 0;
            } else {
                // ==========================================================
                // 加载立绘 FACE（type >= 100）
                // ==========================================================

                in = Player2.openResource(getClass(), "/dat/face.gfr");

                int index = id;

                in.skip(index * 4);
                in.read(lenBuf, 0, 4);

                in.skip(RecordStoreUtil.readInt(lenBuf, 0));

                // 读取立绘文件名长度
                in.read(lenBuf, 0, 1);

                // 读文件名
                byte[] nameBytes = new byte[lenBuf[0]];
                in.read(nameBytes, 0, lenBuf[0]);

                faceTexts[id] = decodeUtf8(nameBytes, lenBuf[0]);

                // 立绘对应的 image index
                in.read(lenBuf, 0, 1);
                // Signed byte; a negative value means no images are loaded for this face.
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
                        // Hero images share one source per group of four: ids 4 to 7 all load
                        // image 4, each into its own entry.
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


    /**
     * Returns min plus a value from 0 up to max - min - 1. raw is never negative after the shift,
     * and the divisor min - max is negative, so Java's remainder stays at or above 0:
     * randomRange(0, 4) gives 0 to 3. Equal bounds return 0, not min.
     */
    public int randomRange(int min, int max) {
        if (min == max)
            return 0;

        int raw = random.nextInt() >>> 1;
        int range = min - max;

        return raw % range + min;
    }


    /**
     * Mode 1 loads the settings record or writes defaults, and mode 2 saves saveBuf. Every mode
     * then passes saveBuf to the sound manager.
     */
    public final void accessSettings(int mode) {

        switch (mode) {

            case 1: {
                // 从 RecordStore 读取设置
                byte[] settings = RecordStoreUtil.loadRecord(
                        appTag + ".mcf",
                        -1, -1
                );

                // A stored record must hold at least 14 bytes for the copy. Without one, the
                // defaults are written back through mode 2, so applySettings runs twice in this
                // call.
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

                    // Byte 5 records the discounted flag.
                    saveBuf[5] = discounted ? (byte) 1 : (byte) 0;

                    saveBuf[6] = 0;
                    saveBuf[7] = 0;

                    // 三个存档槽的类型标记
                    saveBuf[8] = 0;
                    // Bytes 8 to 13 are the per-slot record selectors; 0 marks the slot empty for
                    // hasSave.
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
        sound.applySettings(saveBuf);
    }

    /**
     * Writes the battle record to the record the slot is not using: selector 2 writes record 3,
     * anything else record 4, and the selector then flips (2 to 1, anything else to 2) so
     * loadBattleState reads the new one. Mode 0 also flips byte 8, the player selector, so
     * writeGameState must write its record before writeSlot(0) runs.
     */
    public void writeSlot(int mode) {
        int idx = 0;

        final String fileName = appTag + "1.s";

        // 获取存档类型
        int inType = (saveBuf[9 + savedIndex * 2] == 2) ? 3 : 4;

        // 58 bytes are fixed: the 10-byte header, three ints (12), five 7-byte records (35) and
        // the count byte. Each bag slot adds 7, so 3 slots give 79.
        byte[] data = new byte[58 + 7 * bagSize];

        // Mode 0 builds the header from live state. Other modes reuse the slot's cached header,
        // five ints per slot in slotSummaries: slot 1 uses slotSummaries[5..9], with [5] as its
        // presence mark.
        if (mode == 0) {
            RecordStoreUtil.writeInt(data, idx, charIndex);
            idx += 4;
            RecordStoreUtil.writeInt(data, idx, logic.player.level);
            idx += 4;
            data[idx++] = newGamePlus;
            data[idx++] = logic.state;
        } else {
            // 使用缓存的存档头
            RecordStoreUtil.writeInt(data, idx,
                    slotSummaries[1 + savedIndex * 5]);
            idx += 4;
            RecordStoreUtil.writeInt(data, idx,
                    slotSummaries[2 + savedIndex * 5]);
            idx += 4;
            data[idx++] = (byte) slotSummaries[3 + savedIndex * 5];
            data[idx++] = (byte) slotSummaries[4 + savedIndex * 5];

            // Modes 1 and 2 mark the slot summary as filled; mode 2 stops there and writes
            // nothing.
            slotSummaries[0 + savedIndex * 5] = 1;

            if (mode == 2) {
                return;
            }
        }

        // The field order from here must match loadBattleState.
        RecordStoreUtil.writeInt(data, idx, replayLevelBonus);
        idx += 4;
        RecordStoreUtil.writeInt(data, idx, gold);
        idx += 4;
        RecordStoreUtil.writeInt(data, idx, maxMp);
        idx += 4;

        // 5 组固定记录
        for (int c = 0; c < 5; c++) {
            RecordStoreUtil.writeInt(data, idx, equipIds[c]);
            idx += 4;

            data[idx++] = (byte) equipQuantities[c];

            RecordStoreUtil.writeShort(data, idx, equipLevels[c]);
            idx += 2;
        }

        // 设置背包格数
        data[idx++] = (byte) bagSize;

        // 分别写入每个背包格的记录
        for (int e = 0; e < bagSize; e++) {
            // The count byte above keeps only the low 8 bits of bagSize, while this loop still
            // writes every entry.
            RecordStoreUtil.writeInt(data, idx, itemIds[e]);
            idx += 4;

            data[idx++] = (byte) itemQuantities[e];

            RecordStoreUtil.writeShort(data, idx, itemLevels[e]);
            idx += 2;
        }

        // 存档
        RecordStoreUtil.saveRecord(fileName, savedIndex, inType, data, 0, data.length);

        // 存档类型更新（1/2）
        if (mode == 0) {
            saveBuf[8 + savedIndex * 2] = (saveBuf[8 + savedIndex * 2] == 2) ? (byte) 1 : (byte) 2;
        }

        // The flip makes the record just written the current one.
        saveBuf[9 + savedIndex * 2] = (saveBuf[9 + savedIndex * 2] == 2) ? (byte) 1 : (byte) 2;

        // 保存设置
        accessSettings(2);
    }


    /**
     * Writes the player record in the same field order that loadPlayerData reads.
     */
    public void writeGameState() {
        int idx = 0;

        final String fileName = appTag + "0.s";

        // Targets the record the byte 8 selector does not point at: selector 2 writes record 1,
        // anything else record 2. The selector is not flipped here.
        int saveType = (saveBuf[8 + savedIndex * 2] == 2) ? 1 : 2;

        // The sum is larger than the bytes written below, which come to 75 + 5 per entry + 493 +
        // questCount. The tail stays zero but is still saved, so the stored length follows this
        // sum.
        byte[] data = new byte[
                75
                        + (altBagSize * 5)
                        + 60
                        + 480
                        + 4
                        + 1 + 1
                        + 4 + 4
                        + 20
                        + 36
                        + logic.questCount
                        + 5
                        + 12
                        + 9
                        + 1
                ];

        RecordStoreUtil.writeInt(data, idx, shownSlot0Id);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, shownWeaponId);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, mapId);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, logic.player.hp);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, logic.stats[2]);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, logic.stats[3]);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, logic.player.maxHp);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, logic.count);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, logic.maxMana);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, logic.maxEnergy);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, logic.levelIndex);
        idx += 4;

        data[idx++] = arrangement;

        for (int i = 0; i < 5; i++) {
            RecordStoreUtil.writeInt(data, idx, logic.statusTimers[i]);
            idx += 4;
        }

        for (int i = 0; i < 2; i++) {
            RecordStoreUtil.writeInt(data, idx, logic.buffs[i]);
            idx += 4;

            data[idx++] = (byte) logic.buffTurns[i];
        }

        for (int i = 0; i < altBagSize; i++) {
            RecordStoreUtil.writeInt(data, idx, altItemIds[i]);
            idx += 4;

            data[idx++] = (byte) altItemQuantities[i];
        }

        for (int i = 0; i < 15; i++) {
            RecordStoreUtil.writeInt(data, idx, logic.stats[i]);
            idx += 4;
        }

        for (int i = 0; i < 28; i++) {
            RecordStoreUtil.writeInt(data, idx, logic.masteryLevels[i]);
            idx += 4;
            RecordStoreUtil.writeInt(data, idx, logic.skillCooldowns[i]);
            idx += 4;
            RecordStoreUtil.writeInt(data, idx, logic.practice[i]);
            idx += 4;
        }

        RecordStoreUtil.writeInt(data, idx, logic.equipment[0]);
        idx += 4;

        data[idx++] = (byte) logic.equipment[1];
        data[idx++] = (byte) logic.equipment[2];

        RecordStoreUtil.writeInt(data, idx, logic.equipment[3]);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, logic.equipment[4]);
        idx += 4;

        for (int i = 0; i < 4; i++) {
            data[idx++] = ids[i];
            RecordStoreUtil.writeInt(data, idx, values[i]);
            idx += 4;
            RecordStoreUtil.writeInt(data, idx, extras[i]);
            idx += 4;
        }

        for (int i = 0; i < 5; i++) {
            data[idx] = logic.effectType[i];
            data[idx + 1] = logic.effectValue[i];
            data[idx + 2] = logic.counts[i];
            data[idx + 3] = logic.cooldownBytes[i];
            idx += 4;
        }

        // Quest flags take questCount bytes, so the count must be the same when the record is read
        // back.
        System.arraycopy(logic.flags, 0, data, idx, logic.questCount);
        idx += logic.questCount;

        for (int i = 0; i < 5; i++) {
            data[idx++] = logic.equipped[i];
        }

        RecordStoreUtil.writeInt(data, idx, logic.phase);
        idx += 4;

        data[idx++] = logic.modeFlag;
        data[idx++] = logic.spawnState;
        RecordStoreUtil.writeInt(data, idx, logic.selectedMode);
        idx += 4;

        data[idx++] = logic.lastIndex;
        data[idx++] = logic.selection;
        data[idx++] = logic.columnCount;
        data[idx++] = logic.direction;
        data[idx++] = logic.mainQuestProgress;

        data[idx++] = (byte) logic.mapRow;
        data[idx++] = (byte) logic.mapColumn;

        RecordStoreUtil.writeInt(data, idx, logic.level);
        idx += 4;

        data[idx++] = dataFlag;

        // 保存至 RecordStore
        RecordStoreUtil.saveRecord(fileName, savedIndex, saveType, data, 0, data.length);
    }


    /**
     * True when any of the three slots has a player selector above 0.
     */
    public boolean hasAnySave() {
        if (Player2.isBlocked()) return false;

        for (int i = 0; i < 3; i++) {
            if (saveBuf[8 + i * 2] <= 0) continue;
            return true;
        }

        return false;
    }


    /**
     * A slot counts as saved when its player selector is above 0; index must be 0 to 2.
     */
    public boolean hasSave(int index) {
        int saveType = saveBuf[8 + index * 2];
        return saveType > 0;
    }


    /**
     * Reads the header of every saved slot into slotSummaries through loadBattleState(2), then
     * leaves savedIndex at 0. slotSummaries must already be allocated.
     */
    public void restoreSaves() {
        for (int i = 0; i < 3; i++) {
            if (hasSave(i)) {
                savedIndex = i;
                loadBattleState(2);
            }
        }
        savedIndex = 0;
    }


    /**
     * index only chooses player data (below 3) or battle data; the slot is always savedIndex. A
     * selector of 1 reads record 1 or 3, anything else record 2 or 4.
     */
    public byte[] readSaveBlock(int index) {
        byte[] out = null;

        int readType = 0;

        // 顶层字符串名
        String rootName = appTag + ".s";

        // 计算读取类型
        if (index < 3) {
            readType = (saveBuf[8 + savedIndex * 2] == 1) ? 1 : 2;
        } else {
            readType = (saveBuf[9 + savedIndex * 2] == 1) ? 3 : 4;
        }

        // 从 RecordStore 读取
        out = RecordStoreUtil.loadRecord(rootName, savedIndex, readType);
        return out;
    }

    /**
     * Writes to the record opposite the selector; only battle writes (index 3 and above) flip both
     * selectors and save the settings.
     */
    public void writeSaveBlock(int index, byte[] data) {
        int writeType;
        int isBattleState = 0;
        String rootName = appTag + ".s";

        if (index < 3) {
            writeType = (saveBuf[8 + savedIndex * 2] == 2) ? 1 : 2;
        } else {
            isBattleState = 1;
            writeType = (saveBuf[9 + savedIndex * 2] == 2) ? 3 : 4;
        }

        // 写入到 RecordStore
        RecordStoreUtil.saveRecord(rootName, savedIndex, writeType, data, 0, data.length);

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
     * Zeroes both selectors so hasSave reports the slot empty, and clears its summary flag; the
     * records themselves are not removed here.
     */
    public void clearSave() {
        if (Player2.isBlocked())
            return;

        // 清除该存档槽的类型标记
        saveBuf[8 + savedIndex * 2] = 0;
        saveBuf[9 + savedIndex * 2] = 0;

        // 写入设置
        accessSettings(2);

        slotSummaries[0 + savedIndex * 5] = 0;
    }

    boolean highRes;

    // Reads the battle record of the current slot; mode 0 restores the live character,
    // other modes fill the slot summary, and mode 2 stops after the summary.
    public void loadBattleState(int mode) {
        String path;
        int record = 0;
        int pos = 0;
        path = new StringBuffer().append(appTag).append("1.s").toString();
        // saveBuf holds two bytes per slot. The byte at 9 + 2 * savedIndex picks record 3 or 4 of
        // the battle file, and the byte at 8 + 2 * savedIndex picks record 1 or 2 of the player
        // file.
        if (saveBuf[9 + savedIndex * 2] == 1) {
            record = 3;
        } else {
            record = 4;
        }
        byte[] data = RecordStoreUtil.loadRecord(path, savedIndex, record);
        if (mode == 0) {
            charIndex = RecordStoreUtil.readInt(data, pos);
            pos += 4;
            logic.player.level = RecordStoreUtil.readInt(data, pos);
            pos += 4;
            newGamePlus = data[pos++];
            logic.state = data[pos++];
        } else {
            slotSummaries[1 + savedIndex * 5] = RecordStoreUtil.readInt(data, pos);
            pos += 4;
            slotSummaries[2 + savedIndex * 5] = RecordStoreUtil.readInt(data, pos);
            pos += 4;
            slotSummaries[3 + savedIndex * 5] = data[pos++];
            slotSummaries[4 + savedIndex * 5] = data[pos++];
            // Marks this page's five-int summary as filled. drawSaveList shows the stored values
            // only when this is 1.
            slotSummaries[0 + savedIndex * 5] = 1;
            if (mode == 2) {
                return;
            }
        }
        replayLevelBonus = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        gold = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        maxMp = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        for (int i = 0; i < 5; i++) {
            // equipIds, equipQuantities and equipLevels must have been allocated by allocateStats
            // before a mode 0 or 1 call, or this line throws.
            equipIds[i] = RecordStoreUtil.readInt(data, pos);
            pos += 4;
            equipQuantities[i] = data[pos++];
            equipLevels[i] = RecordStoreUtil.readUnsignedShort(data, pos);
            pos += 2;
        }
        // The count is a signed byte, so a stored value above 127 reads as negative and the array
        // allocation below throws. Bag entries start at byte 58, 7 bytes each: three entries
        // occupy bytes 58 to 78.
        bagSize = data[pos++];
        // The old bag arrays are dropped, and new ones are sized by the stored count.
        clearBagArrays();
        itemIds = new int[bagSize];
        itemQuantities = new int[bagSize];
        itemLevels = new int[bagSize];
        for (int i = 0; i < bagSize; i++) {
            itemIds[i] = RecordStoreUtil.readInt(data, pos);
            pos += 4;
            itemQuantities[i] = data[pos++];
            itemLevels[i] = RecordStoreUtil.readUnsignedShort(data, pos);
            pos += 2;
        }
    }

    /**
     * Reads the player record chosen by byte 8 (1 reads record 1, anything else record 2) in
     * writeGameState's order. ids, values and extras need four entries, and logic's arrays must
     * already exist.
     */
    public void loadPlayerData() {
        int record;
        int pos = 0;
        String path = new StringBuffer().append(appTag).append("0.s").toString();
        if (saveBuf[8 + savedIndex * 2] == 1) {
            record = 1;
        } else {
            record = 2;
        }
        byte[] data = RecordStoreUtil.loadRecord(path, savedIndex, record);
        shownSlot0Id = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        shownWeaponId = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        mapId = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        logic.player.hp = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        logic.stats[2] = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        logic.stats[3] = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        logic.player.maxHp = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        logic.count = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        logic.maxMana = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        logic.maxEnergy = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        logic.levelIndex = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        arrangement = data[pos++];
        for (int i = 0; i < 5; i++) {
            logic.statusTimers[i] = RecordStoreUtil.readInt(data, pos);
            pos += 4;
        }
        for (int i = 0; i < 2; i++) {
            logic.buffs[i] = RecordStoreUtil.readInt(data, pos);
            pos += 4;
            logic.buffTurns[i] = data[pos++];
        }
        clearAltItemArrays();
        altItemIds = new int[altBagSize];
        altItemQuantities = new int[altBagSize];
        // The entry count comes from the altBagSize field, not from the record, so it must already
        // equal the count used when the record was written. Otherwise every later offset shifts by
        // 5 bytes per missing or extra entry.
        for (int i = 0; i < altBagSize; i++) {
            altItemIds[i] = RecordStoreUtil.readInt(data, pos);
            pos += 4;
            altItemQuantities[i] = data[pos++];
        }
        for (int i = 0; i < 15; i++) {
            logic.stats[i] = RecordStoreUtil.readInt(data, pos);
            pos += 4;
        }
        for (int i = 0; i < 28; i++) {
            logic.masteryLevels[i] = RecordStoreUtil.readInt(data, pos);
            pos += 4;
            logic.skillCooldowns[i] = RecordStoreUtil.readInt(data, pos);
            pos += 4;
            logic.practice[i] = RecordStoreUtil.readInt(data, pos);
            pos += 4;
        }
        logic.equipment[0] = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        logic.equipment[1] = data[pos++];
        logic.equipment[2] = data[pos++];
        logic.equipment[3] = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        logic.equipment[4] = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        for (int i = 0; i < 4; i++) {
            ids[i] = data[pos++];
            values[i] = RecordStoreUtil.readInt(data, pos);
            pos += 4;
            extras[i] = RecordStoreUtil.readInt(data, pos);
            pos += 4;
        }
        // Any equipment slot above -1 marks logic dirty.
        if (logic.equipment[0] > -1 || logic.equipment[1] > -1 || logic.equipment[2] > -1 || logic.equipment[3] > -1 || logic.equipment[4] > -1) {
            logic.dirty = true;
        }
        // Reset before counting so that logic.cursor equals the number of effectValue entries above
        // -1 in this record, from 0 to 5.
        logic.cursor = 0;
        for (int i = 0; i < 5; i++) {
            logic.effectType[i] = data[pos];
            logic.effectValue[i] = data[pos + 1];
            if (logic.effectValue[i] > -1) {
                logic.cursor++;
            }
            logic.counts[i] = data[pos + 2];
            logic.cooldownBytes[i] = data[pos + 3];
            pos += 4;
        }
        // With altBagSize E, the buffer starts at byte 541 + 5E. That is 75 fixed bytes, 5E of
        // entries, 60 for spells, 336 for the stat triples, 14 for equipment, 36 for the
        // id/value/extra rows and 20 for the flag quads. For E = 0 it starts at byte 541.
        System.arraycopy(data, pos, logic.flags, 0, logic.questCount);
        pos += logic.questCount;
        for (int i2 = 0; i2 < 5; i2++) {
            logic.equipped[i2] = data[pos++];
        }
        logic.phase = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        logic.modeFlag = data[pos++];
        logic.spawnState = data[pos++];
        logic.selectedMode = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        logic.lastIndex = data[pos++];
        logic.selection = data[pos++];
        logic.columnCount = data[pos++];
        logic.direction = data[pos++];
        logic.mainQuestProgress = data[pos++];
        logic.mapRow = data[pos++];
        logic.mapColumn = data[pos++];
        logic.level = RecordStoreUtil.readInt(data, pos);
        pos += 4;
        dataFlag = data[pos++];
    }

    public void resetArrays() {
        clearBagArrays();
        clearAltItemArrays();
        // Sizes come from the current bagSize and altBagSize, so those must be set before the
        // call.
        itemIds = new int[bagSize];
        itemQuantities = new int[bagSize];
        itemLevels = new int[bagSize];
        altItemIds = new int[altBagSize];
        altItemQuantities = new int[altBagSize];
    }

    public void clearBagArrays() {
        itemIds = null;
        itemQuantities = null;
        itemLevels = null;
    }

    public void clearAltItemArrays() {
        altItemIds = null;
        altItemQuantities = null;
    }

    /**
     * Allocates only while equipIds is null, so existing values survive repeated calls.
     */
    public void allocateStats() {
        if (equipIds == null) {
            equipIds = new int[5];
            equipQuantities = new int[5];
            equipLevels = new int[5];
        }
    }

    /**
     * While Player2.isBlocked() is true the arrays are kept.
     */
    public void releaseStats() {
        Object tab = null;
        if (Player2.isBlocked()) {
            return;
        }
        equipIds = null;
        equipQuantities = null;
        equipLevels = null;
    }

    /**
     * Loads the item text (situation 10) for menu row type; hidden rows load nothing.
     */
    public void showHint(int type) {
        if (indexMap[type] > -1) {
            loadData(10, indexMap[type], 0, 0);
        }
    }

    // Fills the menu entry table for the given category; entries whose kind is not allowed
    // by p1 (kinds 1 and 3) or p2 (kind 2) are marked -1.
    public void buildMenu(int type, boolean p1, boolean p2) {
        Object tab = null;
        if (Player2.isBlocked()) {
            return;
        }
        indexMap = null;
        menuState = null;
        switch (type) {
            case 0:
                menuSize = 24;
                indexMap = new int[menuSize];
                menuState = new int[menuSize];
                menuFlags = new int[menuSize];
                int slot = -1;
                for (int i = 0; i < menuSize; i++) {
                    indexMap[i] = -1;
                    menuState[i] = 0;
                    menuFlags[i] = 0;
                }
                // Type 0 walks 35 candidates, ids 2 to 36, and drops ids 20 to 30 and 36, leaving
                // 23 rows: ids 2 to 19 and 31 to 35. Row 23 stays -1.
                for (int i2 = 0; i2 < menuSize + 11; i2++) {
                    if (i2 >= 18 && (i2 <= 28 || i2 >= 34)) {
                    } else {
                        slot++;
                        indexMap[slot] = 2 + i2;
                        // Rows whose pData is 1 or 3 are hidden without p1, and rows with pData 2
                        // without p2.
                        byte pp = tables.pData[indexMap[slot]];
                        if (!p1 && (pp == 1 || pp == 3)) {
                            indexMap[slot] = -1;
                        }
                        if (!p2 && pp == 2) {
                            indexMap[slot] = -1;
                        }
                    }
                }
                return;
            case 1:
            case 2:
                int maxItems = 0;
                // With p1 and not p2 there are 20 rows, 18 of them filled; otherwise 16 rows with
                // 12 filled. Type 1 starts at id 36 and type 2 at id 54.
                if (p1 && !p2) {
                    menuSize = 20;
                    maxItems = 18;
                } else {
                    menuSize = 16;
                    maxItems = 12;
                }
                indexMap = new int[menuSize];
                menuState = new int[menuSize];
                menuFlags = new int[menuSize];
                for (int i3 = 0; i3 < menuSize; i3++) {
                    if (i3 < maxItems) {
                        if (type == 1) {
                            indexMap[i3] = 36 + i3;
                        } else if (type == 2) {
                            indexMap[i3] = 54 + i3;
                        }
                        byte pp2 = tables.pData[indexMap[i3]];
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
                // With p1 and not p2 there are 20 rows, all filled; otherwise 24 rows with 18
                // filled. Types 3, 4 and 5 start at ids 92, 72 and 112.
                if (p1 && !p2) {
                    menuSize = 20;
                    maxItems2 = 20;
                } else {
                    menuSize = 24;
                    maxItems2 = 18;
                }
                indexMap = new int[menuSize];
                menuState = new int[menuSize];
                menuFlags = new int[menuSize];
                for (int i4 = 0; i4 < menuSize; i4++) {
                    if (i4 < maxItems2) {
                        if (type == 3) {
                            indexMap[i4] = 92 + i4;
                        } else if (type == 4) {
                            indexMap[i4] = 72 + i4;
                        } else if (type == 5) {
                            indexMap[i4] = 112 + i4;
                        }
                        byte pp3 = tables.pData[indexMap[i4]];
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
                // Type 6 lists ids 2 to 21.
                menuSize = 20;
                indexMap = new int[menuSize];
                menuState = new int[menuSize];
                menuFlags = new int[menuSize];
                for (int i5 = 0; i5 < menuSize; i5++) {
                    if (i5 < 20) {
                        indexMap[i5] = 2 + i5;
                        byte pp4 = tables.pData[indexMap[i5]];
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
                // Type 7 is a fixed, unfiltered 64-row table: ids 20 to 29, then six each from 48,
                // 66, 86, 106 and 126, then 160 to 169 and 170 to 179. Rows 60 to 63 stay -1.
                menuSize = 64;
                indexMap = new int[menuSize];
                menuState = new int[menuSize];
                menuFlags = new int[menuSize];
                for (int i6 = 0; i6 < menuSize; i6++) {
                    indexMap[i6] = -1;
                    menuState[i6] = 0;
                    menuFlags[i6] = 0;
                }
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

    /**
     * percent is loadStep; the text sits at the vertical centre of the area.
     */
    public void drawLoading(int percent) {
        if (!infoShown) {
            fillScreen(0);
        }
        if (logic != null && logic.mapImage != null && !infoShown) {
            drawImageAt(logic.mapImage, 0, originY - 7 - 25);
            infoShown = false;
        }
        drawTextCentered(new StringBuffer().append("载入 : ").append(percent).append(" %").toString(), 0, originY, 16050110);
    }

    /**
     * Indices 0 to 2 clip from images[0] and higher ones from images[1], using the rectangles read
     * from e/101.idc.
     */
    public void drawSlotImage(int index, int baseX, int baseY) {
        Image img;
        if (index > 2) {
            img = images[1];
        } else {
            img = images[0];
        }
        drawImageClipped(img, baseX, baseY, frameX[index], frameY[index], frameW[index], frameH[index]);
    }

    /**
     * Draws the portrait when it is loaded, the frame, two arrow sprites, four stat boxes with
     * their values, the reset image and a badge for the character.
     */
    public void drawStatsPanel(int x, int y) {
        if (menuScreen.portraits[charIndex] != null) {
            drawImageAt(menuScreen.portraits[charIndex], x + 53, y + 35 - 15);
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
            drawRectAt(((x + 20) + 26) + 5, (y + 76) + (i * 14) + (10 * i), 11, 11, 11440739);
            fillRectAt(((x + 20) + 26) + 1 + 5, y + 76 + 1 + (i * 14) + (10 * i), 9, 9, 10365957);
            drawRectAt((x + 20 + 26 + 63) - 5 + 15, (y + 76) + (i * 14) + (10 * i), 11, 11, 11440739);
            fillRectAt((x + 20 + 26 + 63) + 1 - 5 + 15, y + 76 + 1 + (i * 14) + (10 * i), 9, 9, 10365957);
        }
        // heroStats holds four values per character starting at charIndex * 4. They are drawn left
        // column top and bottom, then right column top and bottom, in the order of the labels
        // above.
        drawDigits(menuScreen.sprites[2][1], ((x + 20) + 30) + 1 + 5, (y + 76) + 3, 3, 5, heroStats[(charIndex * 4) + 0], 0, 0);
        drawDigits(menuScreen.sprites[2][1], ((x + 20) + 30) + 1 + 5, (y + 90) + 3 + 10, 3, 5, heroStats[(charIndex * 4) + 1], 0, 0);
        drawDigits(menuScreen.sprites[2][1], (((x + 20) + 30) + 63) + 1 - 5 + 15, (y + 76) + 3, 3, 5, heroStats[(charIndex * 4) + 2], 0, 0);
        drawDigits(menuScreen.sprites[2][1], (((x + 20) + 30) + 63) + 1 - 5 + 15, (y + 90) + 3 + 10, 3, 5, heroStats[(charIndex * 4) + 3], 0, 0);
        drawSlotImage(4, 25 + x + 34 - 12 - 5, (y + 106) + 17 + 2);
        drawImageAt(resetImage, ((x + 25) + 8 + 35) - 12 - 5, (y + 106) + 17);
        // Sprite 25 marks character 0, and sprite 26 the other character.
        if (charIndex == 0) {
            drawImageAt(menuScreen.sprites[0][25], x + 85 + 33, (y + 64) - 40);
        } else {
            drawImageAt(menuScreen.sprites[0][26], x + 85 + 33, (y + 64) - 40);
        }
    }

    /**
     * type is the highlighted slot; -1 draws only the outer frame and dividers. Slots sit 43
     * pixels apart, and a filled slot shows its character caption and its level as level / 10 and
     * level % 10, so 23 shows 2 and 3 and 7 shows 0 and 7.
     */
    public void drawSaveList(int type, int offsetX, int offsetY) {
        drawRectAt(offsetX + 13 - 15, offsetY + 31 - 21, 144, 129, 11440739);
        drawLineAt(offsetX + 13 - 15, ((offsetY + 31) + 28) + 1 - 7, (offsetX + 93) + 27 + 6 + 15, ((offsetY + 31) + 28) + 1 - 7, 11440739);
        drawLineAt(offsetX + 13 - 15, ((offsetY + 31) + 56) + 2 + 7, (offsetX + 93) + 27 + 6 + 15, ((offsetY + 31) + 56) + 2 + 7, 11440739);
        String wType = "";
        String wLevel = "";
        if (type > -1) {
            drawRectAt(offsetX + 13 - 15, (offsetY + 32) + (type * 43) - 21, 144, 42, 16763963);
            for (int i = 0; i < 3; i++) {
                if (slotSummaries[0 + (i * 5)] == 1) {
                    if (slotSummaries[2 + (i * 5)] / 10 > 0) {
                        wType = new StringBuffer().append(slotSummaries[2 + (i * 5)] / 10).append("段").toString();
                    } else {
                        wType = "0段";
                    }
                    wLevel = new StringBuffer().append(slotSummaries[2 + (i * 5)] % 10).append("级").toString();
                    drawTextCentered(labels[slotSummaries[1 + (i * 5)]], 1, (offsetY + 32) + (i * 42) + (i * 2) - 16, type == i ? 16777215 : 5263921);
                    drawTextCentered(new StringBuffer().append(wType).append(" ").append(wLevel).toString(), 1, (offsetY + 42) + 10 + (i * 42) + (i * 2) - 16, type == i ? 16777215 : 5263921);
                } else {
                    drawTextCentered(slotNames[i], 1, (offsetY + 34) + 6 + (i * 43) - 16, type == i ? 16777215 : 5263921);
                }
            }
        }
    }

    /**
     * Draws leftVal, a slash and rightVal, with rightVal at least 1. The slash sits at x 50 of
     * images[1], right after the ten 5-pixel digits that drawDigits uses.
     */
    public void drawArrows(int x, int y, int leftVal, int rightVal) {
        if (rightVal < 1) {
            rightVal = 1;
        }
        drawDigits(images[1], x + 74, y + 48, 5, 7, leftVal, -1, -1);
        drawImageClipped(images[1], x + 74 + 5 + 2, y + 48, 50, 0, 5, 7);
        drawDigits(images[1], x + 88, y + 48, 5, 7, rightVal, 1, -1);
    }

    /**
     * A 150-wide panel centred on the origin and 66 + height tall: height 8 gives 74 pixels
     * starting 37 above the centre.
     */
    public void drawPanelFrame(int height) {
        int h = 66 + height;
        int x = originX - 60 - 15;
        int y = originY - 33 - (height / 2);
        if (highRes) {
            drawFrame(x, y, 150, h, 16617984, 8344101, 16774622);
        } else {
            drawFrame(x, y, 150, h, 0, 14586384, 15123336);
        }
    }

    /**
     * highRes hands the drawing to the inventory window; otherwise the box gets a fill, two
     * borders and corner images 16 to 19 from images.
     */
    public void drawFrame(int x, int y, int w, int h, int borderColor, int innerBorder, int fillColor) {
        if (highRes) {
            logic.inventory.drawWindow(x, y + 5, w, h, borderColor, innerBorder, fillColor, true);
            return;
        }
        fillRectAt(x, y, w - 1, h - 1, fillColor);
        drawRectAt(x + 1, y + 1, w - 2, h - 2, innerBorder);
        drawRectAt(x, y, w, h, borderColor);
        drawRectAt(x + 2, y + 2, w - 4, h - 4, borderColor);
        drawImageAt(images[16], x, y);
        drawImageAt(images[17], (x + w) - images[17].getHeight(), y);
        drawImageAt(images[18], x, (y + h) - 9);
        drawImageAt(images[19], (x + w) - images[19].getHeight(), (y + h) - 9);
    }
             // dialog button selection; -1 hides the button row
    String[] dialogLines;
    int[] numbers;
    byte flag;

    public void drawBeveledFrame(int x, int y, int w, int h, int outerColor, int innerColor, int shadowColor) {
        fillRectAt(x + 1, y + 1,     w - 2, h - 2,     shadowColor); // solid fill
        // This rect is inset 2 px horizontally and the last one is inset 2 px vertically.
        // Together they leave the corners open for the corner images.
        drawRectAt(x + 2, y,     w - 4, h,         outerColor);  // outer 1px frame
        drawRectAt(x + 1, y + 1, w - 2, h - 2, innerColor);  // middle 1px frame (different color)
        drawRectAt(x, y + 2,     w,     h - 4, outerColor);
        drawImageAt(images[16], x, y); // TL
        drawImageAt(images[17], x + w - images[17].getHeight(), y); // TR
        drawImageAt(images[18], x, y + h - 9);  // BL
        drawImageAt(images[19], x + w - images[19].getHeight(), y + h - 9);  // BR
    }

    // Draws 消息弹窗 — message/prompt box.
    public void drawMessageBox() {
        int btnYOff;   // y offset for the button row
        int panelHalf;
        int colorSel;  // text color

        // Pick panel height based on how many lines are populated.
        if (dialogLines[2].length() == 0) {
            // One or two lines use 30, three use 60, four use 80, and five or six use 60. The
            // value feeds drawPanelFrame and the position of the button row.
            panelHalf = 30;
        } else if (dialogLines[3].length() == 0) {
            panelHalf = 60;
        } else if (dialogLines[4].length() == 0) {
            panelHalf = 80;
        } else {
            panelHalf = 60;
        }

        btnYOff = 0;
        // Low resolution moves the buttons 3 pixels down and uses a darker text color.
        if (this.highRes) {
            colorSel = 0x6d696c;
        } else {
            btnYOff = 3;
            colorSel = 0x321d0f;
        }

        drawPanelFrame(panelHalf);

        if (this.choice > -1) {
            if (this.highRes) {
                fillRectAt(originX - 56 - 15, originY + 8 + panelHalf / 2 - 2 - 10, 142, 30, 0xffeac4);
                drawLineAt(originX - 56 - 15, originY + 8 + panelHalf / 2 - 3 - 10,
                              originX - 57 + 112 + 15, originY + 8 + panelHalf / 2 - 3 - 10, 0x7f5225);
                drawLineAt(originX - 56 - 15, originY + 8 + panelHalf / 2 - 2 + 20,
                              originX - 57 + 112 + 15, originY + 8 + panelHalf / 2 - 2 + 20, 0x7f5225);
            } else {
                fillRectAt(originX - 57 + 4 - 15, originY - 33 - panelHalf / 2 + 6,
                              136, 24 + panelHalf, 0xeee0ae);
                drawRectAt(originX - 57 + 4 - 15, originY - 33 - panelHalf / 2 + 6,
                              136, 24 + panelHalf, 0x000000);
            }
        }

        // The text layout follows the first empty line, and each case spaces its lines to fit the
        // panel height.
        if (this.dialogLines[1].length() == 0) {
            drawTextCentered(this.dialogLines[0], 1, originY - 33 + 12, colorSel);
        } else if (this.dialogLines[2].length() == 0) {
            drawTextCentered(this.dialogLines[0], 1, originY - 34, colorSel);
            drawTextCentered(this.dialogLines[1], 1, originY - 34 + 24, colorSel);
        } else if (this.dialogLines[3].length() == 0) {
            drawTextCentered(this.dialogLines[0], 1, originY - 31 - 15, colorSel);
            drawTextCentered(this.dialogLines[1], 1, originY - 31 + 24 - 15, colorSel);
            drawTextCentered(this.dialogLines[2], 1, originY - 31 + 48 - 15, colorSel);
        } else if (this.dialogLines[4].length() == 0) {
            drawTextCentered(this.dialogLines[0], 2, originY - 33 + 11 + 3 - 15 - 4, colorSel);
            drawTextCentered(this.dialogLines[1], 2, originY - 33 + 11 + 3 + 15 - 15 - 4, colorSel);
            drawTextCentered(this.dialogLines[2], 2, originY - 33 + 11 + 3 + 30 - 15 - 4, colorSel);
            drawTextCentered(this.dialogLines[3], 2, originY - 33 + 11 + 3 + 45 - 15 - 4, colorSel);
        } else {
            drawTextCentered(this.dialogLines[0], 1, originY - 33 + 11 + 3 - 30 - 4, colorSel);
            drawTextCentered(this.dialogLines[1], 1, originY - 33 + 11 + 3 + 15 - 30 - 4, colorSel);
            drawTextCentered(this.dialogLines[2], 1, originY - 33 + 11 + 3 + 30 - 30 - 4, colorSel);
            drawTextCentered(this.dialogLines[3], 1, originY - 33 + 11 + 3 + 45 - 30 - 4, colorSel);
            drawTextCentered(this.dialogLines[4], 1, originY - 33 + 11 + 3 + 60 - 30 - 4, colorSel);
            drawTextCentered(this.dialogLines[5], 1, originY - 33 + 11 + 3 + 75 - 30 - 4, colorSel);
        }

        // The button row and the label baseline both follow panelHalf, so they move with the panel
        // height.
        int btnY = originY + 8 + panelHalf / 2 + btnYOff - 10;
        int textY = originY - 33 + 11 + 3 + 15 + 18 + panelHalf / 2 - 4 + btnYOff - 7;
        switch (this.choice) {
        case 0: { // single 确认 button
            if (this.highRes) {
                drawFramedBox(originX - 21 - 10, btnY, 60, 26, 0xdcffe7, 0x6a6660, true);
                drawTextCentered("确认", 0, textY, 0x411c05);
                break;
            }
            fillRectAt(originX - 21 - 10, btnY, 60, 26, 0x311c08);
            drawRectAt(originX - 21 - 10, btnY, 60, 26, 0xdf0e00);
            drawTextCentered("确认", 0, textY, 0xffcd42);
            break;
        }
        case 1:
        case 2: { // 是 / 否 pair; 1 or 2 marks the selected button
            // noX - yesX = 51, which the low-res highlight offset below relies on.
            int yesX = originX - 21 - 26;
            int noX = originX - 21 + 25;
            if (this.highRes) {
                drawFramedBox(yesX, btnY, 40, 26, 0xdcffe7, 0x6a6660, this.choice == 1);
                drawFramedBox(noX, btnY, 40, 26, 0xdcffe7, 0x6a6660, this.choice == 2);
                drawTextCentered("是", -26, textY, (this.choice == 1) ? 0x411c05 : 0x5e5544);
                drawTextCentered("否", 25, textY, (this.choice == 2) ? 0x411c05 : 0x5e5544);
                break;
            }
            fillRectAt(yesX, btnY, 40, 26, 0x311c08);
            fillRectAt(noX, btnY, 40, 26, 0x311c08);
            int boxX = yesX + 51 * (this.choice - 1);
            drawRectAt(boxX, btnY, 40, 26, 0xdf0e00);
            drawTextCentered("是", -26, textY, (this.choice == 1) ? 0xffcd42 : 0x8d9049);
            drawTextCentered("否", 25, textY, (this.choice == 2) ? 0xffcd42 : 0x8d9049);
            break;
        }
        default:
            break;
        }
    }

    // Swaps the Yes/No selection (1 <-> 2).
    public void toggleYesNo() {
        // Values other than 1 and 2 pass through unchanged.
        if (this.choice == 1) {
            this.choice = 2;
        } else if (this.choice == 2) {
            this.choice = 1;
        }
    }

    // Helper: swap Yes/No selection (1 <-> 2).
    public void swapYesNo() {
        // Same swap as toggleYesNo; values other than 1 and 2 pass through unchanged.
        if (this.choice == 1) {
            this.choice = 2;
        } else if (this.choice == 2) {
            this.choice = 1;
        }
    }

    public void setMessage(int id, int choice) {
        if (id == 120 || id == 90) {
            choice = 2; // these prompts start on 否
        } else if (choice == 2) {
            choice = 1;
        }
        this.choice = choice;
        for (int i = 1; i < 6; i++) {
            this.dialogLines[i] = "";
        }
        switch (id) {
        case 0:
            dialogLines[0] = "保存完毕。";
            break;
        case 1:
            dialogLines[0] = "要退出到";
            dialogLines[1] = "主菜单？";
            break;
        case 2:
            dialogLines[0] = "没有地方了。";
            break;
        case 3:
            dialogLines[0] = "门派令牌不足";
            dialogLines[1] = "，无法购买。";
            break;
        case 4:
            dialogLines[0] = "门派令牌不足。";
            break;
        case 5:
            dialogLines[0] = "无法使用秘籍。";
            break;
        case 6:
            dialogLines[0] = "空位不足！";
            dialogLines[1] = "任务进行失败！";
            sound.vibrate(500);
            break;
        case 7:
            dialogLines[0] = "任务进行中！";
            sound.vibrate(500);
            break;
        case 8:
            dialogLines[0] = "完成任务！";
            sound.vibrate(500);
            break;
        case 9:
            dialogLines[0] = "金钱不足！";
            break;
        case 10:
            dialogLines[0] = "已经购买！";
            break;
        case 11:
            dialogLines[0] = "无法买入！";
            break;
        case 12:
            dialogLines[0] = "已经卖出！";
            break;
        case 13:
            dialogLines[0] = "无法卖出！";
            break;
        case 14:
            dialogLines[0] = "没有物品！";
            break;
        case 15:
            dialogLines[0] = "闭关修炼中";
            dialogLines[1] = "，无法进入。";
            break;
        case 16:
            dialogLines[0] = "选择时消耗";
            dialogLines[1] = "1000两。";
            dialogLines[2] = "是否制造？";
            break;
        case 17:
            dialogLines[0] = "制造成功！";
            break;
        case 18:
            dialogLines[0] = "制造失败！";
            sound.vibrate(500);
            break;
        case 19:
            dialogLines[0] = "物品快捷键。";
            break;
        case 20:
            dialogLines[0] = "材料不足。";
            break;
        case 21:
            // Uses the third line of the tables text loaded last.
            dialogLines[0] = tables.names[2];
            dialogLines[1] = "制造成功！";
            break;
        case 22:
            dialogLines[0] = "制造失败！";
            sound.vibrate(500);
            break;
        case 23:
            dialogLines[0] = "快速登陆物品。";
            break;
        case 24:
            dialogLines[0] = "无法使用";
            dialogLines[1] = "该物品。";
            break;
        case 25:
            dialogLines[0] = "取消任务后";
            dialogLines[1] = "，会有惩罚。";
            dialogLines[2] = "是否取消？";
            break;
        case 26:
            dialogLines[0] = "不能取消。";
            break;
        case 27:
            dialogLines[0] = "无法装备。";
            break;
        case 28:
            dialogLines[0] = "物品不足。";
            break;
        case 29:
            dialogLines[0] = "是否买入？";
            break;
        case 30:
            dialogLines[0] = "买入情报需要";
            // Reads the price of the pending menu entry, so menuScreen must exist.
            dialogLines[1] = menuScreen.stats[menuScreen.pending] + " 钱。";
            dialogLines[2] = "买入吗？";
            break;
        case 31:
            dialogLines[0] = "消除了。";
            break;
        case 32:
            dialogLines[0] = "没有指定的";
            dialogLines[1] = "地方。";
            break;
        case 33:
            dialogLines[0] = "是否保存？";
            break;
        case 34:
            dialogLines[0] = "是否接受任务？";
            break;
        case 35:
            dialogLines[0] = "无法使用";
            dialogLines[1] = "该武器。";
            break;
        case 36:
            dialogLines[0] = "无法使用武功。";
            break;
        case 37:
            dialogLines[0] = "无法保存。";
            break;
        case 38:
            dialogLines[0] = "习得武功。";
            break;
        case 39:
            dialogLines[0] = "等级不足。";
            break;
        case 40:
            dialogLines[0] = "是否攻击门派？";
            break;
        case 41:
            dialogLines[0] = "无法使用。";
            break;
        case 43:
            dialogLines[0] = "没有保存的";
            dialogLines[1] = "文件。";
            break;
        case 44:
            dialogLines[0] = "无法交易的";
            dialogLines[1] = "物品。";
            break;
        case 47:
            dialogLines[0] = "没有买入的";
            dialogLines[1] = "物品。";
            break;
        case 48:
            dialogLines[0] = "是否取消卖出？";
            break;
        case 53:
            dialogLines[0] = "准备中。";
            break;
        case 54:
            dialogLines[0] = "击败掌门人。";
            dialogLines[1] = "返回村庄。";
            break;
        case 55:
            dialogLines[0] = "空位不足";
            dialogLines[1] = "但因空位不足";
            dialogLines[2] = "任务失败！";
            sound.vibrate(500);
            break;
        case 58:
            dialogLines[0] = "不能在买入了。";
            break;
        case 59:
            dialogLines[0] = "物品已经满了。";
            break;
        case 60:
            dialogLines[0] = "完成任务！";
            dialogLines[1] = "退出到主菜单。";
            break;
        case 64:
            dialogLines[0] = "要使用马车吗？";
            break;
        case 65:
            dialogLines[0] = "无法移动。";
            break;
        case 66:
            // The required level is the fare table entry times 5.
            dialogLines[0] = "需要" + logic.inventory.fareTable[logic.inventory.stationIndex][logic.inventory.selectedIndex + 1] * 5 + "级";
            dialogLines[1] = "以上的轻功。";
            break;
        case 67:
            dialogLines[0] = "成功占领！";
            dialogLines[1] = "门派闭关中…";
            break;
        case 68:
            dialogLines[0] = "任务进行中。";
            dialogLines[1] = "不能丢弃物品。";
            break;
        case 69:
            dialogLines[0] = "不选择轻功的话";
            dialogLines[1] = "不能使用马车。";
            dialogLines[2] = "请选择轻功。";
            break;
        case 70:
            dialogLines[0] = "任务已满！";
            dialogLines[1] = "不能在接";
            dialogLines[2] = "受任务了。";
            break;
        case 80:
            dialogLines[0] = "是否复活？";
            break;
        case 84:
            dialogLines[0] = "要取消保管吗？";
            break;
        case 85:
            dialogLines[0] = "返回主菜单。";
            break;
        case 95:
            dialogLines[0] = "以学会副业。";
            break;
        case 98:
            dialogLines[0] = "是否确认选择？";
            break;
        case 102:
            dialogLines[0] = "是否登陆？";
            break;
        case 103:
            dialogLines[0] = "是否买入？";
            break;
        case 105:
            dialogLines[0] = "是否加入？";
            break;
        case 109:
            dialogLines[0] = "数量设定";
            break;
        case 120:
            dialogLines[0] = "保存的";
            dialogLines[1] = "游戏被消除。";
            dialogLines[2] = "继续吗？";
            break;
        case 200:
            dialogLines[0] = "连接失败！";
            break;
        case 206:
            dialogLines[0] = "没有保存的";
            dialogLines[1] = "信息。";
            break;
        }
    }

    // ----------------------------------------------------------------
    // Item drop panel.
    // ----------------------------------------------------------------

    // Draws the drop panel with its "丢弃" button; the item icon id is
    // taken from itemIds, or from altItemIds when tailAddFigure is set.
    public void drawDiscardPanel(boolean tailAddFigure) {
        int panelY = -3;

        drawPanelFrame(0);
        drawImageClipped(this.images[1], originX - 59 + 47, originY - 33 + 22 + panelY, 86, 0, 7, 7);
        drawImageAt(logic.inventory.imageSets[1][27], originX - 59 + 80, originY - 33 + 15 + panelY);
        drawImageAt(logic.inventory.imageSets[1][28], originX - 59 + 80, originY - 33 + 34 + panelY);
        drawImageAt(logic.inventory.imageSets[0][15], originX - 59 + 66, originY - 33 + 24 + panelY);
        drawImageAt(logic.inventory.imageSets[0][16], originX - 59 + 97, originY - 33 + 24 + panelY);
        // A black 16 by 16 square sits behind the 12 by 12 icon.
        fillRectAt(originX - 59 + 19 - 2, originY - 33 + 20 - 2 + panelY, 16, 16, 0);
        // Draws logic.menuScreen.amount as digits from images[1], using 5x7 cells.
        drawDigits(this.images[1], originX - 59 + 82, originY - 33 + 23 + panelY, 5, 7, logic.inventory.amount, 0, 0);

        fillBorderedRect(originX - 30, originY - 33 + 11 + 3 + 15 + 17 - 3 + panelY, 60, 26, 0x991900, 0xdfd97b);
        drawTextCentered("丢弃", 1, originY - 33 + 11 + 3 + 15 + 18 + panelY + 2, 0xffffff);

        // logic.menuScreen.selectedIndex must be a valid index into whichever id array is chosen.
        if (!tailAddFigure) {
            int iconId = itemIds[logic.inventory.selectedIndex];
            drawTileIcon(originX - 59 + 19, originY - 33 + 20 + panelY, iconId);
        } else {
            int iconId = altItemIds[logic.inventory.selectedIndex];
            drawTileIcon(originX - 59 + 19, originY - 33 + 20 + panelY, iconId);
        }
    }

	int count;
	int state;
	String[] messages;
	int step;

	public void paintDialog() {
		int cruX, cruY;
		if (logic != null) {
			drawPanelFrame(8);
		} else {
			drawPanelFrame(8);
		}
		// An empty first dialogLines line selects the confirm dialog with price and gold. Otherwise the
		// dialogLines lines are listed and the line at page is drawn red.
		if (dialogLines[0].length() == 0) {// 确定对话框
			int value = 0;
			if (page < 2 && logic.inventory == null) {
				drawDigits(images[1], originX + 44 - 9, originY - 33 + 5, 5,
						7, gold, -1, -1);
				drawImageAt(
						images[9],
						(originX + 44 + 7 - 9),
						(originY - 33 + 4));
				
			}
			cruX = originX + (-59) + 32 - 14;
			cruY = originY + (-33) + 38 - 19;
			fillRectAt(cruX, cruY, 14, 14, 0x00000000);
			drawRectAt(cruX - 1, cruY - 1, 16, 16, 0x00FF0000);
			// Prices are halved in eva mode.
			int gasDoll=1;
			if(evaMode)
				gasDoll=2;
			switch (logic.inventory == null ? 0 : logic.inventory.menuType) {
			case 1:
			case 2:
			case 3:
				if (logic.inventory.subTab == 0) {
					// Buying: price / divisor * 4 * quantity, so price 25 and quantity 3 show 300.
					int code = indexMap[logic.inventory.selectedIndex];
					drawTileIcon(originX - 59 + 19, originY - 33 + 20, code);
					value = tables.prices[code] / gasDoll;
					value *= 4;
					value *= logic.inventory.quantity;

				} else if (logic.inventory.subTab == 1) {
					int code = itemIds[logic.inventory.selectedIndex];// 背包中的索引
					drawTileIcon(originX - 59 + 19, originY - 33 + 20, code);
					// Selling a category 1 item pays 4/5 of the price and anything else a quarter:
					// price 100 with quantity 2 gives 160 or 50.
					if (tables.codes[code] / 100000 == 1) {// 买卖不一样
						value = tables.prices[code] / gasDoll;
						value = 4 * value / 5;
						value *= logic.inventory.quantity;
					} else {
						value = tables.prices[code] / gasDoll;
						value /= 4;
						value *= logic.inventory.quantity;
					}
				}

				break;
			}
			// The quantity arrows show on pages 0, 1 and 3.
			if (page < 2 || page == 3) {
				drawImageClipped(images[1], originX - 59 + 47, originY - 33 + 22, 86, 0, 7, 7);
				// The four arrow sprites are hidden in mode 2 with select 0, and with no menu.
				if (logic != null && logic.inventory != null && (logic.inventory.menuType != 2
						|| logic.inventory.subTab != 0)) {
					drawImageAt(logic.inventory.imageSets[1][27], originX - 59 + 80, originY - 33 + 15);
					drawImageAt(logic.inventory.imageSets[1][28], originX - 59 + 80, originY - 33 + 34);
					drawImageAt(logic.inventory.imageSets[0][15], originX - 59 + 66, originY - 33 + 24);
					drawImageAt(logic.inventory.imageSets[0][16], originX - 59 + 97, originY - 33 + 24);
				}

			}
			// The gold, quantity and value digits appear only on pages 0 and 1.
			if (page < 2) {
				drawDigits(images[1], originX + (-59) + 82, originY - 33 + 23,
						5, 7, logic.inventory == null ? 0 : logic.inventory.quantity, 0, -1);
				drawDigits(images[1], originX - 59 + 17, originY - 33 + 36, 5, 7, value, 1, -1);
			}
			fillBorderedRect(originX - 15 - 10, originY - 33 + 11 + 3 + 15 + 17 - 2, 50, 26, 0x00991900,
					0x00DFD97B);
			drawTextCentered("确认", 1, originY - 33 + 11 + 3 + 16 + 20, 0xffffff);

		} else if (logic != null) {
			switch (page) {
			case 0:
				drawTextCentered(dialogLines[0], 0, originY - 33 + 11 + 10 + 7 - 4, 0xff0000);
				drawImageAt(images[21], originX - 45, originY - 33 + 11 + 11 + 7 - 4);
				break;
			case 1:
				drawTextCentered(dialogLines[0], 5, originY - 33 + 11 + 10 - 4, 0xff0000);
				drawTextCentered(dialogLines[1], 5, originY - 33 + 11 + 10 + 20 - 4, 0xffffff);
				drawImageAt(images[21], 5 + originX - 45, originY - 33 + 11 + 11 - 4);
				break;
			case 2:
				drawTextCentered(dialogLines[0], 5, originY - 33 + 11 + 10 - 4, 0xffffff);
				drawTextCentered(dialogLines[1], 5, originY - 33 + 11 + 10 + 20 - 4, 0xff0000);
				drawImageAt(images[21], 5 + originX - 45, originY - 33 + 11 + 31 - 4);
				break;
			default:
				break;
			}
		} else {

			switch (page) {
			case 0:
				drawTextCentered(dialogLines[0], 0, originY - 33 + 11 + 10 + 7 - 12 - 2, 0xff0000);
				drawImageAt(images[21], originX - 45, originY - 33 + 11 + 11 + 7 - 12 - 2);
				break;
			case 1:
				drawTextCentered(dialogLines[0], 5, originY - 33 + 11 + 10 - 12 - 2, 0xff0000);
				drawTextCentered(dialogLines[1], 5, originY - 33 + 11 + 10 + 20 - 12 - 2, 0xffffff);
				drawTextCentered(dialogLines[2], 5, originY - 33 + 11 + 10 + 20 + 20 - 12 - 2, 0xffffff);
				drawImageAt(images[21], 5 + originX - 45, originY - 33 + 11 + 11 - 12 - 2);
				break;
			case 2:
				drawTextCentered(dialogLines[0], 5, originY - 33 + 11 + 10 - 12 - 2, 0xffffff);
				drawTextCentered(dialogLines[1], 5, originY - 33 + 11 + 10 + 20 - 12 - 2, 0xff0000);
				drawTextCentered(dialogLines[2], 5, originY - 33 + 11 + 10 + 20 + 20 - 12 - 2, 0xffffff);
				drawImageAt(images[21], 5 + originX - 45, originY - 33 + 11 + 31 - 12 - 2);
				break;
			case 3:
				drawTextCentered(dialogLines[0], 5, originY - 33 + 11 + 10 - 12 - 2, 0xffffff);
				drawTextCentered(dialogLines[1], 5, originY - 33 + 11 + 10 + 20 - 12 - 2, 0xffffff);
				drawTextCentered(dialogLines[2], 5, originY - 33 + 11 + 10 + 20 + 20 - 12 - 2, 0xff0000);
				drawImageAt(images[21], 5 + originX - 45, originY - 33 + 11 + 51 - 12 - 2);
				break;
			default:
				break;
			}
		}
	}

	public void drawTileIcon(int dx, int dy, int code) {

		// Returning here leaves tables.parts as the previous code set them.
		if (Player2.isBlocked()) {
			return;
		}
	
		tables.splitCode(code);
		// splitCode fills tables.parts, and parts[0] picks the icon family. Each icon is a 12x12 cell
		// of images[2]: column c, row r is clipped at (12*c, 12*r).
		switch (tables.parts[0]) {
			case 0:
				// Category 0 icons come from images[2], chosen by parts[1] and parts[3]; for
				// example, parts[1] 4 with parts[3] 2 uses column 1 of row 2.
				if (tables.parts[1] == 9)
				{
					if (tables.parts[3] == 0) {
						drawImageClipped(images[2], dx, dy, 0, 0, 12, 12);
					} else if (tables.parts[3] == 1) {
						drawImageClipped(images[2], dx, dy, 12 * 2, 0, 12, 12);
					} else if (tables.parts[3] == 5) {
						drawImageClipped(images[2], dx, dy, 12 * 3, 0, 12, 12);
					} else {
						drawImageClipped(images[2], dx, dy, 12 * 4, 0, 12, 12);
					}
				} else if (tables.parts[1] == 8 || tables.parts[1] == 6 || tables.parts[1] == 5) {
					drawImageClipped(images[2], dx, dy, 12 * 3, 0, 12, 12);
				} else if (tables.parts[1] == 7) {
					if (tables.parts[3] <= 2) {
						drawImageClipped(images[2], dx, dy, 12 * 2, 0, 12, 12);
					} else {
						drawImageClipped(images[2], dx, dy, 12 * 3, 0, 12, 12);
					}
				} else if (tables.parts[1] == 4) {
					if (tables.parts[3] == 0 || tables.parts[3] == 9) {
						drawImageClipped(images[2], dx, dy, 0, 12, 12, 12);
					} else if (tables.parts[3] == 1) {
						drawImageClipped(images[2], dx, dy, 12 * 3, 0, 12, 12);
					} else if (tables.parts[3] == 2) {
						drawImageClipped(images[2], dx, dy, 12, 12 * 2, 12, 12);
					} else if (tables.parts[3] == 3 || tables.parts[3] == 4 || tables.parts[3] == 6) {
						drawImageClipped(images[2], dx, dy, 12 * 3, 12, 12, 12);
					} else if (tables.parts[3] == 5) {
						drawImageClipped(images[2], dx, dy, 12, 12, 12, 12);
					} else if (tables.parts[3] == 7 || tables.parts[3] == 8) {
						drawImageClipped(images[2], dx, dy, 12, 0, 12, 12);
					}

				} else if (tables.parts[1] == 3)
				{
					if (tables.parts[3] == 0 || tables.parts[3] == 4) {
						drawImageClipped(images[2], dx, dy, 0, 0, 12, 12);
					} else if (tables.parts[3] == 1 || tables.parts[3] == 2 || tables.parts[3] == 5) {
						drawImageClipped(images[2], dx, dy, 12 * 2, 0, 12, 12);
					} else {
						drawImageClipped(images[2], dx, dy, 12 * 3, 0, 12, 12);
					}
				} else if (tables.parts[1] == 2 || tables.parts[1] == 1) {
					drawImageClipped(images[2], dx, dy, 12 * 4, 12, 12, 12);
				}

				else {
					if (tables.parts[3] == 0) {
						drawImageClipped(images[2], dx, dy, 12 * 3, 0, 12, 12);
					} else {
						drawImageClipped(images[2], dx, dy, 12 * 4, 12, 12, 12);
					}
				}
				break;
			case 1:
				// drawSlotIcon reads tables.parts, so it must run right after splitCode for the same
				// code.
				drawSlotIcon(dx, dy);
				break;
			case 2:
				// Category 2 picks the icon from the code itself: codes 133 to 136 share column 0
				// of row 2.
				if (code >= 133 && code <= 136) {
					drawImageClipped(images[2], dx, dy, 0, 24, 12, 12);
				} else if (code == 137) {
					drawImageClipped(images[2], dx, dy, 12 * 4, 24, 12, 12);
				} else if (code == 138)
				{
					drawImageClipped(images[2], dx, dy, 12 * 3, 24, 12, 12);

				} else if (code >= 139 && code <= 142) {
					drawImageClipped(images[2], dx, dy, 12 * 2, 24, 12, 12);
				} else if (code >= 143 && code <= 145) {
					drawImageClipped(images[2], dx, dy, 0, 12, 12, 12);
				} else if (code == 146 || code == 147) {
					drawImageClipped(images[2], dx, dy, 12 * 3, 12 * 3, 12, 12);
				} else {
					drawImageClipped(images[2], dx, dy, 12, 12 * 2, 12, 12);
				}
				break;
			case 3:
				// Category 3 uses row 3, and category 4 draws only when parts[1] is 9.
				if (tables.parts[1] == 9) {
					if (tables.parts[3] == 0 || tables.parts[3] == 2) {
						drawImageClipped(images[2], dx, dy, 12, 12 * 3, 12, 12);
					} else if (tables.parts[3] == 1 || tables.parts[3] == 3) {
						drawImageClipped(images[2], dx, dy, 12 * 2, 3 * 12, 12, 12);
					}
				} else {
					drawImageClipped(images[2], dx, dy, 0, 12 * 3, 12, 12);

				}
				break;
			case 4:
				if (tables.parts[1] == 9) {
					drawImageClipped(images[2], dx, dy, 12 * 4, 3 * 12, 12, 12);
				}
				break;
		}


	}

	public void drawSlotIcon(int dx, int dy) {

		// Precondition: tables.parts already holds the split of the code being drawn.
		switch (tables.parts[2]) {
			case 1:
				if (tables.parts[1] == 9) {
					if (tables.parts[3] == 0) {
						drawImageClipped(hudImages[2], dx, dy, 0, 0, 12, 12);
					} else {
						drawImageClipped(hudImages[2], dx, dy, 12, 0, 12, 12);
					}

				}  else if (tables.parts[1] == 8) {
					drawImageClipped(hudImages[2], dx, dy, 12, 0, 12, 12);
				} else if (tables.parts[1] == 7 || tables.parts[1] == 6) {
					drawImageClipped(hudImages[2], dx, dy, 12 * 2, 0, 12, 12);
				} else if (tables.parts[1] < 6 && tables.parts[1] > 2) {
					// The column depends on the character: charIndex 1 uses column 3 and charIndex
					// 0 column 4.
					drawImageClipped(hudImages[2], dx, dy, 12 * (4 - charIndex), 0, 12,
							12);
				}
				else if (tables.parts[1] == 2) {
					drawImageClipped(hudImages[2], dx, dy, 12 * (4 + 1), 0, 12, 12);
				} else {
					if (tables.parts[3] == 0 || tables.parts[3] == 1) {
						drawImageClipped(hudImages[2], dx, dy, 12 * 6, 0, 12, 12);
					} else if (tables.parts[3] == 2 || tables.parts[3] == 3) {
						drawImageClipped(hudImages[2], dx, dy, 12 * 7, 0, 12, 12);
					} else if (tables.parts[3] == 4) {
						drawImageClipped(hudImages[2], dx, dy, 12 * 8, 0, 12, 12);
					} else if (tables.parts[3] == 5) {
						drawImageClipped(hudImages[2], dx, dy, 12 * 9, 0, 12, 12);
					} else if (tables.parts[3] == 6) {
						drawImageClipped(hudImages[2], dx, dy, 12 * 10, 0, 12, 12);
					}
				}
				break;
			case 2:
				if (tables.parts[1] == 1) {
					drawImageClipped(hudImages[3], dx, dy, 12 * tables.parts[3], 12, 12, 12);
				} else {
					drawImageClipped(hudImages[3], dx, dy, 12 * (9 - tables.parts[1]), 0, 12,
							12);
				}
				break;
			case 5:
				if (tables.parts[1] == 1) {
					drawImageClipped(hudImages[4], dx, dy, 12 * tables.parts[3], 12, 12, 12);
				} else {
					drawImageClipped(hudImages[4], dx, dy, 12 * (8 - tables.parts[1] + 1), 0,
							12, 12);
				}
				break;
			case 6: {
				int kind;
				int sheet;
				// 编号从42起的使用第二张图
				if (tables.parts[1] < 10) {
					kind = tables.parts[1];
					sheet = 0;
				} else {
					// parts[1] 51 becomes kind 9 on sheet 1.
					kind = tables.parts[1] - 42;
					sheet = 1;
				}
				if (kind == 9)
				{
					drawImageClipped(hudImages[sheet], dx, dy, 0, 0, 12, 12);
				}
				
				else if (kind == 8 || kind == 7)
				{
					drawImageClipped(hudImages[sheet], dx, dy, 12, 0, 12, 12);
				} else if (kind == 6 || kind == 5) {
					drawImageClipped(hudImages[sheet], dx, dy, 12 * 2, 0, 12, 12);
				} else if (kind == 4 || kind == 3 || kind == 2) {
					drawImageClipped(hudImages[sheet], dx, dy, 12 * 3, 0, 12, 12);
				} else {
					if (tables.parts[3] == 0 || tables.parts[3] == 1) {
						drawImageClipped(hudImages[sheet], dx, dy, 12 * 4, 0, 12, 12);
					} else {
						drawImageClipped(hudImages[sheet], dx, dy, 12 * (tables.parts[3] + 3), 0, 12,
								12);
					}
				}
				break;
			}
			case 8:
				// Type 8 draws all of hudImages[5] rather than a clip of it.
				drawImageAt(hudImages[5], dx, dy);
				break;
		}

	}

	/**
	 * A 240 by 62 box across the bottom of the area, with a black fill and three outlines.
	 */
	public void drawFrameBorder() {
		int frameY = areaHeight - 62;
		int frameH = 62;
		int frameX = 0;
		int frameW = 233 + 7;
		fillRectAt(frameX + 1, frameY + 1, frameW - 2, frameH - 2, 0);

		// 中间1
		drawRectAt(frameX + 2, frameY, frameW - 4, frameH, 0x001c1500);
		// 最外框2
		drawRectAt(frameX + 1, frameY + 1, frameW - 2, frameH - 2, 0x00ffcf21);
		drawRectAt(frameX, frameY, frameW, frameH, 0x001c1500);
	}

	/**
	 * Faces 0 to 3 draw their background at a fixed left position, plus the hero overlay
	 * heroImages[y] at a per-face offset; other faces draw only their background at x - 12.
	 */
	public void drawBadge(byte face, int x, int y) {

		// 展示当前人物的头像
		if (face < 4) {
			drawImageAt(bgImages[face], 12, areaHeight - bgImages[face].getHeight() - 58 - 33 + 4);
			if (heroImages != null) {
				if (face == 0) {
					drawImageAt(heroImages[y], 24 + 5 + 7, areaHeight - heroImages[y].getHeight() - 58 - 14 - 2 + 5 - 33 + 4);
				} else if (face == 1) {
					drawImageAt(heroImages[y], 28 + 6 + 6, areaHeight - heroImages[y].getHeight() - 58 - 14 - 5 + 6 - 33 + 4);
				} else if (face == 2) {
					drawImageAt(heroImages[y], 26 + 6 + 8, areaHeight - heroImages[y].getHeight() - 58 - 14 - 4 + 6 - 33 + 4);
				} else if (face == 3) {
					drawImageAt(heroImages[y], 37, areaHeight - heroImages[y].getHeight() - 58 - 14 - 7 + 10 - 33 + 4);
				}

			}
		} else {
			drawImageAt(bgImages[face], x - 17 + 5, areaHeight - bgImages[face].getHeight() - 58 - 33 + 4);
		}

	}

	/**
	 * Looks up the line's face id and then its image slot, draws the badge, a name box, two rows
	 * of text from lineIndex and the skip hint. Talk 215 swaps face 2 for face 54.
	 */
	public void paintTalk() {
		int z = 0;
		int y = -1;
		byte face = -1;
		// 画出底部的框
		drawFrameBorder();
		if (lineCount > -1) {
			y = lineFaces[currentLine];
			if (talkId == 215 && y == 2) {
				y = 54;
			}
			if (y > -1) {
				face = faceImageIndex[y];
			}
			if (face > -1) {

				z = areaWidth - bgImages[faceImageIndex[y]].getWidth();

				drawBadge(face, z, y);
			}
		}
		if (lineCount > -1) {
			// 对话框
			if (y > 15) {
				// Face ids above 15 put the name box at the right edge.
				z = areaWidth - 84;
				drawBeveledFrame(z - 30, areaHeight - 40 - 18 - 33 + 4, 114, 26, 0x001c1500, 0xffcf21, 0x000000);
			} else {
				drawBeveledFrame(0, areaHeight - 40 - 18 - 33 + 4, 84, 26, 0x001c1500, 0xffcf21, 0x000000);
			}
		}

		// print the string
		drawChars(dialogText[currentLine][lineIndex], 5, areaHeight - 35 - 20, 0xffffff);
		// if the text do not finish, it will be printed.
		if (lineIndex + 1 < lineCounts[currentLine]) {
			drawChars(dialogText[currentLine][lineIndex + 1], 5, areaHeight - 15 - 20, 0xffffff);
		}
		if (lineCount > -1) {
			if (y > -1) {
				// Faces 0 to 3 show fixed names in their own colors, other faces show faceTexts,
				// and lines without a face show a fixed label.
				if (face == 0) {
					drawTextCentered("南宫风", (-areaWidth + 84) / 2, areaHeight - 40 - 14 - 33 + 6, 0x00ffff);
				} else if (face == 1) {
					drawTextCentered("柳月英", (-areaWidth + 84) / 2, areaHeight - 40 - 14 - 33 + 6, 0xffff00);
				} else if (face == 2) {
					drawTextCentered("黑龙", (-areaWidth + 84) / 2, areaHeight - 40 - 14 - 33 + 6, 0x00c8c8c8);
				} else if (face == 3) {
					drawTextCentered("西花", (-areaWidth + 84) / 2, areaHeight - 40 - 14 - 33 + 6, 0x00ff80ff);
				} else {
					drawTextCentered(faceTexts[y], z + (-areaWidth + 84 - 30) / 2, areaHeight - 40 - 14 - 33 + 6, 0xa042ff);
				}
			} else {
				drawTextCentered("村民", z + (-areaWidth + 84 - 30) / 2, areaHeight - 40 - 14 - 33 + 6, 0xa042ff);
			}
		}
		// Skip hint in the bottom-right corner: slot image 3 and skipImage over a black patch.
		drawSlotImage(3, areaWidth - 38, areaHeight - 6 - 8);

		fillRectAt(areaWidth - 30, areaHeight - 15, 27, 10, 0x000000);
		drawImageAt(skipImage, areaWidth - 29, areaHeight - 15);
	}

	
    /**
     * Shows free, used and total memory in KB, followed by menuCursor, in a black strip at the top
     * right.
     */
    public void drawMemoryInfo() {
    	if(Player2.isBlocked())
    		return;
    	int free = (int) Runtime.getRuntime().freeMemory();
    	int total = (int) Runtime.getRuntime().totalMemory();

    	int used = total - free;
    	
    	String pri="F";
    	String freeStr=pri+(free / 1024);
    	
    	String usedStr=",U"+(used / 1024);
    	String totaltr=",T"+(total / 1024);
    	String menStr=":"+menuCursor;
    	fillRectAt(areaWidth - 120, 0, 120, 15, 0x00000000);
    	drawTextLeft(freeStr+usedStr+totaltr+menStr, areaWidth - 120, 0, 0x00ffffff);

    }

	public int getTimeColor(int times) {
		// Here d = level - times. d > 6 is red, d from 4 to 6 is yellow, and d from -3 to 3
		// is green. Below -3 there are two further colors. For example, level 10 and times 2
		// give d = 8, which is red.
		if ((logic.player.level - times) > 6) {
			return 0xff0000;
		} else if ((logic.player.level - times) > 3) {
			return 0xffff00;
		} else if ((logic.player.level - times) < -6) {
			return 6902940;
		} else if ((logic.player.level - times) < -3) {
			return 6999807;
		} else {
			return 0x00ff00;
		}

	}

	// 判断等级显示颜色
	public int getLevelColor(int code) {
		// getLevelValue gives pData * 20, so pData 1, 2 and 3 map to 20, 40 and 60 and their three
		// colors; everything else is white.
		int level = getLevelValue(code);
		int color = 0;
		if (level == 20) {
			color = 0x000000ff;
		} else if (level == 40) {
			color = 0x0011cc11;
		} else if (level == 60) {
			color = 0xff0000;// 红色
		} else {
			color = 0xffffff;
		}
		return color;
	}

	/**
	 * Items with pData below 1 use getItemSlot instead, which returns at most 9, so they always
	 * show white.
	 */
	public int getLevelValue(int code) {
		int level = 0;
		if (tables.pData[code] < 1)
			level = getItemSlot(code);
		else
			level = (tables.pData[code] * 20);

		return level;
	}

	public boolean isSoftKeyCode(int keyCode) {
		if(Player2.isBlocked())
    		return false;
		// Only 180 and 181 count, and Player2.isBlocked() forces false before any test.
		if (keyCode == 180 || keyCode == 181) {
			return true;
		} else {
			return false;
		}

	}

    int baseY2;
    int scrolledLines;
    
    public int getItemSlot(int itemId) {
    Object unused = null;
    if (Player2.isBlocked()) {
      return 0;
    }
    // The ranges do not overlap, so their order does not matter. Slots 3, 6 and 8 are never
    // returned, and unlisted ids give -1. When Player2.isBlocked() is true, every id maps to 0.
    if (itemId >= 2 && itemId <= 35) {
      return 0;
    } else if (itemId >= 36 && itemId <= 53) {
      return 1;
    } else if (itemId >= 54 && itemId <= 71) {
      return 2;
    } else if (itemId >= 92 && itemId <= 111) {
      return 4;
    } else if (itemId >= 72 && itemId <= 91) {
      return 5;
    } else if (itemId >= 112 && itemId <= 131) {
      return 7;
    } else {
      return itemId == 132 ? 9 : -1;
    }
  }
  
  /**
   * Statuses 0, 1, 2, 3, 7 and 11 have text; any other status draws the box with no text.
   */
  public void drawStatusText(int status) {
    String text = "";
    switch (status) {
    case 0:
    	text = ("接続中");
    	break;
    case 1:
    	text = ("跳过中");
    	break;
    case 2:
        text = ("强化中");
    	break;
    case 3:
        text = ("付与中");
        break;
    case 7:
        text = ("保存中");
        break;
    case 11:
        text = ("初始化完毕！");
    }

    
    this.drawBeveledFrame(this.originX - 59, this.originY - 15, 118, 30, 1840384, 16764705, 0);
    this.drawTextCentered(text, 1, this.originY - 30 + 24, 14989912);
  }
  
  /**
   * Fills the whole canvas with no margin offset.
   */
  public void fillScreen(int color) {
    this.graphics.setColor(color);
    this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
  }
  
  /**
   * Fills the strips left, right and above the area. The strip below is drawn as marginBottom
   * one-pixel lines starting at marginY + areaHeight.
   */
  public void drawGridLines(int color) {
    this.graphics.setColor(color);
    this.graphics.fillRect(0, 0, this.marginX, this.canvasHeight);
    this.graphics.fillRect(this.marginX + this.areaWidth, 0, this.canvasWidth - this.marginX - this.areaWidth, this.canvasHeight);
    this.graphics.fillRect(0, 0, this.canvasWidth, this.marginY);
    
    for(int line = 0; line < this.marginBottom; ++line) {
      this.graphics.drawLine(0, this.marginY + this.areaHeight + line, this.canvasWidth, this.marginY + this.areaHeight + line);
    }
    
  }
  
  /**
   * Anchor 20 is TOP|LEFT; like every text helper here, it shifts the text one pixel up and left.
   */
  public void drawTextLeft(String text, int x, int y, int color) {
    this.graphics.setColor(color);
    this.graphics.drawString(text, x + this.marginX - 1, y + this.marginY - 1, 20);
  }
  
  /**
   * x is relative to the area centre, so 0 centres the text.
   */
  public void drawTextCentered(String text, int x, int y, int color) {
    this.graphics.setColor(color);
    this.graphics.drawString(text, x + this.marginX + this.originX - 1, y + this.marginY - 1, 16 | 1);
  }
  
  public void drawChars(char[] chars, int x, int y, int color) {
    this.graphics.setColor(color);
    this.graphics.drawChars(chars, 0, chars.length, x + this.marginX - 1, y + this.marginY - 1, 20);
  }
  
  public void fillRectAt(int x, int y, int width, int height, int color) {
    this.graphics.setColor(color);
    this.graphics.fillRect(x + this.marginX, y + this.marginY, width, height);
  }
  
  /**
   * The On variants use raw target coordinates without the marginX and marginY offsets.
   * Their clip reset uses the canvas size whatever the target's size.
   */
  public void fillRectOn(int x, int y, int width, int height, int color, Graphics target) {
    Object unused = null;
    if (Player2.isBlocked()) {
      return;
    }
    
    target.setColor(color);
    target.fillRect(x, y, width, height);
  }
  
  public void fillRoundRectAt(int x, int y, int width, int height, int arcWidth, int arcHeight, int color) {
    this.graphics.setColor(color);
    this.graphics.fillRoundRect(x + this.marginX, y + this.marginY, width, height, arcWidth, arcHeight);
  }
  
  /**
   * The outline covers exactly width by height pixels: width 10 spans x to x + 9.
   */
  public void drawRectAt(int x, int y, int width, int height, int color) {
    this.graphics.setColor(color);
    this.graphics.drawRect(x + this.marginX, y + this.marginY, width - 1, height - 1);
  }
  
  public void drawRoundRectAt(int x, int y, int width, int height, int arcWidth, int arcHeight, int color) {
    this.graphics.setColor(color);
    this.graphics.drawRoundRect(x + this.marginX, y + this.marginY, width - 1, height - 1, arcWidth, arcHeight);
  }
  
  public void drawLineAt(int x1, int y1, int x2, int y2, int color) {
    Object unused = null;
    if (Player2.isBlocked()) {
      return;
    }
    
    this.graphics.setColor(color);
    this.graphics.drawLine(x1 + this.marginX, y1 + this.marginY, x2 + this.marginX, y2 + this.marginY);
  }
  
  /**
   * Clips to the image and then resets the clip to the full canvas, so any clip set by the caller
   * is lost.
   */
  public void drawImageAt(Image image, int x, int y) {
    this.graphics.setClip(x + this.marginX, y + this.marginY, image.getWidth(), image.getHeight());
    this.graphics.drawImage(image, x + this.marginX, y + this.marginY, 20);
    this.graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
  }
  
  public void drawImageOn(Image image, int x, int y, Graphics target) {
    Object unused = null;
    if (Player2.isBlocked()) {
      return;
    }
    
    target.setClip(x, y, image.getWidth(), image.getHeight());
    target.drawImage(image, x, y, 20);
    target.setClip(0, 0, this.canvasWidth, this.canvasHeight);
  }
  
  /**
   * Trims only the top and left edges. A negative screen position moves the source origin and
   * shrinks the size. With marginX 0, x = -5, width 20 and srcX 0, drawing starts at 0 with
   * width 15 and srcX 5. Right and bottom overhang is left to the clip.
   */
  public void drawImageClipped(Image image, int x, int y, int srcX, int srcY, int width, int height) {
    int drawX = x + this.marginX;
    if (drawX < 0) {
      width += drawX;
      srcX -= drawX;
      if (width <= 0) {
        return;
      }

      drawX = 0;
    }

    int drawY = y + this.marginY;
    if (drawY < 0) {
      height += drawY;
      srcY -= drawY;
      if (height <= 0) {
        return;
      }

      drawY = 0;
    }

    this.graphics.setClip(drawX, drawY, width, height);
    this.graphics.drawImage(image, drawX - srcX, drawY - srcY, 20);
    this.graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
  }
  
  public void drawImageRegionOn(Image image, int x, int y, int srcX, int srcY, int width, int height, Graphics target) {
    Object unused = null;
    if (Player2.isBlocked()) {
      return;
    }
    
    target.setClip(x, y, width, height);
    target.drawImage(image, x - srcX, y - srcY, 20);
    target.setClip(0, 0, this.canvasWidth, this.canvasHeight);
  }
  
  /**
   * The border is inset one pixel and stops one pixel short of the far edges.
   */
  public void fillBorderedRect(int x, int y, int width, int height, int fillColor, int borderColor) {
    this.graphics.setColor(fillColor);
    this.graphics.fillRect(x + this.marginX, y + this.marginY, width, height);
    this.graphics.setColor(borderColor);
    this.graphics.drawRect(x + 1 + this.marginX, y + 1 + this.marginY, width - 3, height - 3);
  }
  
  /**
   * Unlike fillBorderedRect, the border runs along the outer edge of the fill.
   */
  public void fillFramedRect(int x, int y, int width, int height, int fillColor, int borderColor) {
    this.graphics.setColor(fillColor);
    this.graphics.fillRect(x + this.marginX, y + this.marginY, width, height);
    this.graphics.setColor(borderColor);
    this.graphics.drawRect(x + this.marginX, y + this.marginY, width - 1, height - 1);
  }
  
  /**
   * Digit d is drawn by shifting the strip d * digitWidth to the left under a digitWidth clip, so
   * value must not be negative. direction -1 draws leftward from x starting with the last digit,
   * and 1 draws rightward from the first; 0 centres first, so 3 digits of width 5 with gap -1
   * start 6 pixels left of x.
   */
  public void drawDigits(Image digitsImage, int x, int y, int digitWidth, int digitHeight, int value, int direction, int gap) {
    char[] digits = Integer.toString(value).toCharArray();
    int count = digits.length;
    // direction 0 centers the number on x
    if (direction == 0) {
      x -= count * (digitWidth + gap) / 2;
      direction = 1;
    }

    for(int index = 0; index < count; ++index) {
      this.graphics.setClip(x + this.marginX, y + this.marginY, digitWidth, digitHeight);
      int digitIndex;
      if (direction < 0) {
        digitIndex = count - index - 1;
      } else {
        digitIndex = index;
      }

      // the digit strip holds 0-9 side by side
      this.graphics.drawImage(digitsImage, x + this.marginX - (digits[digitIndex] - 48) * digitWidth, y + this.marginY, 20);
      x += (digitWidth + gap) * direction;
    }

    this.graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
  }
  
  /**
   * Only the right and bottom edges are drawn, one pixel outside the fill. drawLineAt skips them
   * when Player2.isBlocked() is true.
   */
  public void drawFramedBox(int x, int y, int width, int height, int fillColor, int lineColor, boolean filled) {
    if (filled) {
      this.fillRectAt(x, y, width, height, fillColor);
    }

    this.drawLineAt(x + width, y, x + width, y + height, lineColor);
    this.drawLineAt(x, y + height, x + width, y + height, lineColor);
  }
  
  /**
   * Draws one segment of a scrollbar for position out of steps. height - 4 is split into steps
   * parts, and the remainder widens the gaps before the first segments: height 43 with 4 steps
   * gives parts of 9 and a remainder of 3, and segment 3 starts at y + 32.
   */
  public void drawProgressBar(int x, int y, int width, int height, int inset, int barColor, int borderColor, int backColor, int steps, int position) {
    if (steps < 1) {
      return;
    }
    
    if (borderColor > -1) {
      this.drawRectAt(x, y, width, height, borderColor);
    }

    if (backColor > -1) {
      this.fillRectAt(x + 1, y + 1, width - 2, height - 2, backColor);
    }

    int step = (height - 4) / steps;
    int remainder = (height - 4) % steps;
    int overflow = (position + 1) * step - (height - 2);
    if (position <= remainder && remainder != 0) {
      if (inset == 0) {
        this.fillRectAt(x + 1, y + 2 + position * (step + 1), width - 2, step - (overflow > 0 ? overflow - 1 : 0), barColor);
      } else {
        this.fillRectAt(x + 1 + inset, y + 2 + position * (step + 1), width - 2 - inset * 2, step - (overflow > 0 ? overflow - 1 : 0), barColor);
      }
    } else if (inset == 0) {
      this.fillRectAt(x + 1, y + 2 + position * step + remainder, width - 2, step - (overflow > 0 ? overflow - 1 : 0), barColor);
    } else {
      this.fillRectAt(x + 1 + inset, y + 2 + position * step + remainder, width - 2 - inset * 2, step - (overflow > 0 ? overflow - 1 : 0), barColor);
    }

  }
  
  public void drawIconCentered(int x, int y, int offset, int shift, int width) {
    this.drawImageAt(this.images[5], x + 32 + 4 + shift + offset - width / 2 + 30, y + 114 + 4 + 2);
  }
  
  public void scrollIntro(int mode) {
    this.fillScreen(0);
    this.hideLoading = false;
    // scrolledLines rises on every tick count divisible by 20.
    if (this.animationTick % 20 == 0) {
      ++this.scrolledLines;
    }

    int extraLines = 0;
    if (mode == 0) {
      extraLines = 6;
    }

    // scrolledLines rises once every 20 ticks, and each step scrolls the lines up 20 pixels. The
    // tick remainder gives the in-between pixels. Mode 0 ends after 32 steps, and every other mode
    // ends after 26.
    if (this.scrolledLines > extraLines + 26) {
      this.logic.state = 1;
      this.startState(10);
    } else {
      int index;
      if (mode == 0) {
        for(index = 0; index < 26; ++index) {
          this.drawTextLeft(this.introLines[index], 15, this.originY + 45 - 8 - (this.scrolledLines - index - 1) * 20 - this.animationTick % 20 + 100, 16777215);
        }
      } else if (mode == 88) {
        // Mode 88 draws the 20 lines of the second hero's intro. Any mode other than 0 and 88
        // draws no text but still counts down to the end.
        for(index = 0; index < 20; ++index) {
          this.drawTextLeft(this.secondIntroLines[index], 15, this.originY + 45 - 8 - (this.scrolledLines - index - 1) * 20 - this.animationTick % 20 + 100, 16777215);
        }
      }

      // The background and skip hint are drawn over the text, hiding lines that scroll beneath
      // them.
      this.drawImageAt(this.backgroundImages[0], 0, 0);
      this.fillRectAt(0, this.areaHeight - 14, this.areaWidth, 14, 0);
      this.drawSlotImage(3, this.areaWidth - 38, this.areaHeight - 6 - 6);
      this.fillRectAt(this.areaWidth - 30, this.areaHeight - 13, 27, 10, 0);
      this.drawImageAt(this.skipImage, this.areaWidth - 29, this.areaHeight - 13);
    }
  }
  
  /**
   * Counts below 1 are treated as 0. Most columns give spacing + count * width + spacing / 2 *
   * counts[0]: side 0, column 0, spacing 10, counts[0] 2 and widthC 16 give 52. Column 5 adds
   * randomRange(0, 3), which is 0 to 2, and a full spacing per counts[0]; any other column gives
   * 0.
   */
  public int computeColumnX(int side, int column, int spacing, int[] counts, int widthA, int widthB, int widthC) {
    int result;
    if (side == 0) {
      switch(column) {
        case 0:
          result = spacing + (counts[0] < 1 ? 0 : counts[0]) * widthC + spacing / 2 * (counts[0] < 1 ? 0 : counts[0]);
          break;
        case 1:
          result = spacing + (counts[1] < 1 ? 0 : counts[1]) * widthB + spacing / 2 * (counts[0] < 1 ? 0 : counts[0]);
          break;
        case 2:
          result = spacing + (counts[2] < 1 ? 0 : counts[2]) * widthC + spacing / 2 * (counts[0] < 1 ? 0 : counts[0]);
          break;
        case 3:
          result = spacing + (counts[3] < 1 ? 0 : counts[3]) * widthA / 2 + spacing / 2 * (counts[0] < 1 ? 0 : counts[0]);
          break;
        case 4:
          result = spacing + (counts[4] < 1 ? 0 : counts[4]) * widthB / 2 + spacing / 2 * (counts[0] < 1 ? 0 : counts[0]);
          break;
        case 5:
          result = spacing + ((counts[5] < 1 ? 0 : counts[5]) + this.randomRange(0, 3) + 1 * widthA / 2) + spacing * (counts[0] < 1 ? 0 : counts[0]);
          break;
        default:
          result = 0;
      }
    } else {
      switch(column) {
        case 0:
          result = spacing + (counts[0] < 1 ? 0 : counts[0]) * widthB / 3 + spacing / 2 * (counts[0] < 1 ? 0 : counts[0]);
          break;
        case 1:
          result = spacing + (counts[1] < 1 ? 0 : counts[1]) * widthC + spacing / 2 * (counts[0] < 1 ? 0 : counts[0]);
          break;
        case 2:
          result = spacing + (counts[2] < 1 ? 0 : counts[2]) * widthA + spacing / 2 * (counts[0] < 1 ? 0 : counts[0]);
          break;
        case 3:
          result = spacing + (counts[3] < 1 ? 0 : counts[3]) * widthB + spacing / 2 * (counts[0] < 1 ? 0 : counts[0]);
          break;
        case 4:
          result = spacing + (counts[4] < 1 ? 0 : counts[4]) * widthC / 3 + spacing / 2 * (counts[0] < 1 ? 0 : counts[0]);
          break;
        case 5:
          result = spacing + ((counts[5] < 1 ? 0 : counts[5]) + this.randomRange(0, 3) + 1 * widthB / 2) + spacing * (counts[0] < 1 ? 0 : counts[0]);
          break;
        default:
          result = 0;
      }
    }

    return result;
  }
  
  
  public int getBonusValue(int code) {
    Object unused = null;
    if (Player2.isBlocked()) {
      return 0;
    }
    
    int extra = 0;
    int bonus = 0;
    // splitCode fills tables.parts, and only parts 0, 1 and 3 are read. Any combination not matched
    // below returns 0.
    this.tables.splitCode(code);
    // Only category 0 and 1 codes give a bonus. parts[0] 1 with parts[1] 2 and parts[3] 4 gives 14
    // + 4 = 18, and category 0 with parts[1] 4 and parts[3] 9 gives 25.
    if (this.tables.parts[0] == 0) {
      if (this.tables.parts[1] == 5) {
        bonus = 0;
      } else if (this.tables.parts[1] == 4) {
        if (this.tables.parts[3] != 0 && this.tables.parts[3] != 1) {
          if (this.tables.parts[3] != 2 && this.tables.parts[3] != 8) {
            if (this.tables.parts[3] >= 3 && this.tables.parts[3] <= 7) {
              bonus = 99;
            } else if (this.tables.parts[3] == 9) {
              bonus = 25;
            } else {
              bonus = 0;
            }
          } else {
            bonus = 50;
          }
        } else {
          bonus = 25;
        }
      } else if (this.tables.parts[1] == 2) {
        if (this.tables.parts[3] != 4 && this.tables.parts[3] != 9) {
          bonus = 2;
        } else {
          bonus = 8;
        }
      } else if (this.tables.parts[1] == 1) {
        if (this.tables.parts[3] != 4 && this.tables.parts[3] != 9) {
          bonus = 0;
        } else {
          bonus = 8;
        }
      }
    } else if (this.tables.parts[0] == 1) {
      if (this.tables.parts[1] == 6) {
        if (this.tables.parts[3] == 1) {
          bonus = 10;
        } else if (this.tables.parts[3] == 2) {
          bonus = 14;
        } else if (this.tables.parts[3] == 3) {
          bonus = 17;
        } else if (this.tables.parts[3] == 4) {
          bonus = 20;
        } else if (this.tables.parts[3] == 5) {
          bonus = 30;
        } else if (this.tables.parts[3] == 6) {
          bonus = 35;
        }
      } else {
        if (this.tables.parts[1] == 1) {
          extra = 2;
        } else if (this.tables.parts[1] == 2) {
          extra = 4;
        }

        if (this.tables.parts[3] == 1) {
          bonus = 4 + extra;
        } else if (this.tables.parts[3] == 2) {
          bonus = 6 + extra;
        } else if (this.tables.parts[3] == 3) {
          bonus = 11 + extra;
        } else if (this.tables.parts[3] == 4) {
          bonus = 14 + extra;
        } else if (this.tables.parts[3] == 5) {
          bonus = 21 + extra;
        } else if (this.tables.parts[3] == 6) {
          bonus = 26 + extra;
        }
      }
    }

    return bonus;
  }
  
  /**
   * length is masked to 0 to 255, so a signed length byte of -56 decodes 200 bytes. Only 1- to
   * 3-byte sequences are accepted; a stray continuation byte or a 4-byte lead throws
   * UTFDataFormatException, which callers catch as an IOException. The bytes C3 A9 decode to
   * U+00E9.
   */
  public String decodeUtf8(byte[] data, int length) throws IOException {
    int byteCount = length & 255;
    char[] chars = new char[byteCount];
    byte[] bytes = new byte[byteCount];
    int pos = 0;
    int charCount = 0;
    System.arraycopy(data, 0, bytes, 0, byteCount);

    while(pos < byteCount) {
      int lead = bytes[pos] & 255;
      switch(lead >> 4) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          ++pos;
          chars[charCount++] = (char)lead;
          break;
        case 12:
        case 13:
          pos += 2;
          if (pos > byteCount) {
            throw new UTFDataFormatException();
          }

          byte second = bytes[pos - 1];
          if ((second & 192) != 128) {
            throw new UTFDataFormatException();
          }

          chars[charCount++] = (char)((lead & 31) << 6 | second & 63);
          break;
        case 14:
          pos += 3;
          if (pos > byteCount) {
            throw new UTFDataFormatException();
          } else {
            byte middle = bytes[pos - 2];
            byte last = bytes[pos - 1];
            if ((middle & 192) == 128 && (last & 192) == 128) {
              chars[charCount++] = (char)((lead & 15) << 12 | (middle & 63) << 6 | (last & 63) << 0);
              break;
            } else {
              throw new UTFDataFormatException();
            }
          }
        default:
          throw new UTFDataFormatException();
      }
    }

    return new String(chars, 0, charCount);
  }
  
  /**
   * Empty; the constructor and startState call it.
   */
  synchronized void onStatus(String first, String second) {
  }
  
  private void drawWarningText() {
    String[] lines = new String[]{"\u63095\u952e\u7ee7\u7eed\u6e38\u620f\uff0c\u5982\u679c",
        "\u7ee7\u7eed\u6e38\u620f\uff0c\u901a\u8bdd\u5c06\u53d7\u6e38",
        "\u620f\u97f3\u6548\u7684\u5f71\u54cd\u964d\u4f4e\u901a\u8bdd", "\u8d28\u91cf\u3002"};
    this.graphics.setClip(0, 0, this.areaWidth, this.areaHeight);
    this.graphics.setColor(0, 0, 0);
    this.graphics.fillRect(0, 0, this.areaWidth, this.areaHeight);
    this.graphics.setColor(255, 0, 0);

    for(int line = 0; line < 4; ++line) {
      this.graphics.drawString(lines[line], this.areaWidth / 2, this.areaHeight / 2 - 48 + 24 * line, 16 | 1);
    }

  }

    // HUD rows kept below the play field: Player2.clampScrollRight stops the view at a map height
    // of areaHeight - hudRows * 16 (the HUD is drawn 33 px high).
    int hudRows = 2;
    // Main-menu start animation: set by MainMenu.onKeyPressed when a new game is confirmed, cleared by MainMenu's
    // draw pass once animationTick passes 20 (then startGame()). Keys are ignored while it is true.
    boolean animating;
    // Stat taken back after an equipment swap: kind * 10000 + amount (kind 1 = HP, 2 = MP); -1 = none.
    // Written and read only by InventoryScreen, which tests for -1 before recording a new value.
    int pendingStatAdjust = -1;
}
