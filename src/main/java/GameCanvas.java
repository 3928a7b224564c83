import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.InputStream;
import java.io.UTFDataFormatException;


public class GameCanvas extends Canvas 
implements Runnable
{

   int resourceIndex;
   long tickInterval;
   long tickCount;
   static private String appTag = "ssky";
   Font font;
   boolean active2;
   boolean showBottomBar;
   boolean fastMode;
   boolean dialogOpen;
   boolean evaMode;
   boolean resetMode;
   int lastResult;
   int frameCount2;
   int menuSpacing;
   int byteCount;
   int cursorMin;
   int cursorMax;
   int scrollOffset;
   int scrollLimit;
   int itemRowHeight;
   int itemColumns;
   int layoutOffset;
   boolean needsReload;
   byte dataFlag;
   boolean waitingInput;
   boolean overlayShown;
   boolean menuOpen;
   int itemCount;
   int selectedSlot;
   int enemyCount;
   int entryCount;
   int tabIndex;
   int savedIndex;
   int scrollIndex;
   int slotCount;
   int itemIds[];
   int enemyTypes[];
   int enemyLevels[];
   int[] cachedSlots;
   int[] altItemIds;
   int[] entryFlags;
   int[] menuFlags;
   int[] skillFlags;
   int[] cellValues;
   int[] cachedBoard;
   int[] indexMap;
   int[] menuState;
   int cursorIndex;
   boolean listLoaded;
   boolean autoMode;
   int menuCursor;
   int soundPending;
   int selectionCount;
   boolean confirmShown;
   byte arrangement;
   byte[] ids;
   int[] values;
   int frames[];
   int listOffset;
   int listTop;
   String menuItems[];
   String labels[];
   String itemDescs[];
   int dataSize;
   int cursor;
   int choice;
   int page;
   byte lastSaveState;
   byte delay;
   Image[] hudImages;
   Image[] images;
   Image[] backgroundImages;
   Image[] fsImages;
   static final byte MAX_BYTE = 8;
   static final int FRAME_LIMIT = 30;
   static final int PAGE_SIZE = 15;
   static final int ROW_COUNT = 11;
   static final int TEXT_COUNT = 107;
      
   public static final int KEY_LEFT = -3;
   public static final int KEY_BACK = -4;
   public static final int KEY_UP = -1;
   public static final int KEY_DOWN = -2;
   public static final int KEY_FIRE = -5;
   public static final int KEY_SOFT_LEFT = -6;
   public static final int KEY_RIGHT_SOFT = -7;
   public static final int KEY_CLEAR = -23;
   public static final int KEY_STAR = -10;
   
   int canvasWidth;
   int canvasHeight;
   int frameCounter;
   int lastCount;
   int counter;
   int originX;
   int originY;
   int areaWidth;
   int areaHeight;
   int panelX;
   int panelY;
   int gameState;
   static final int STATE_TITLE = 0;
   static final int MODE_LOAD = 1;
   static final int STATE_GAME = 2;
   static final int MODE_SAVE = 3;
   static final int MODE_TITLE = 4;
   static final int STATE_HELP = 5;
   static final int MODE_GAME = 9;
   int frameDelayMs;
   static boolean debugMode = false;
   static final int RES_COUNT = 111;
   byte[] saveBuf;
   Graphics graphics;
   private Thread gameThread;
   Random random;
   MoApp app;
   Callback menu;
   MainMenu menuScreen;
   DataTable board;
   byte[] charIds;
   byte[] faceImageIndex;
   int[] mapIds;
   int currentLine;
   int lineCount;
   int lineIndex;
   int loadPhase;
   TimedNode[] mapLayers;
   boolean mapLoaded;
   Image[] bgImages;
   Image[] heroImages;
   String[] faceTexts;
   String[] nameTexts;
   static int lastSoundId;
   int pageIndex;
   int levelStep;
   boolean musicOn;
   boolean sfxOn;
   int bgTileX;
   int mpValue;
   byte[] pageBytesA;
   byte[] extraData;
   byte[] pageBytesC;
   byte[] colors;
   byte bgFrame;
   int sceneId;
   int selectedScene;
   String playerName;
   String playerTitle;
   char[][][] dialogText;
   int[] tileFlags;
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
   boolean isBusy;
   boolean hasError;
   int errorCode;
   boolean wasInterrupted;
   String[] introLines;
   String[] endingLines;
   private boolean started;
   private int LSHJAVA_W;
   private int LSHJAVA_H;

   /**
    * Order matters here: the screen size is read first because initLayout copies LSHJAVA_W and
    * LSHJAVA_H into the layout fields, and the game thread is started only near the end.
    */
   GameCanvas(MoApp app)
   {
      setFullScreenMode(true);
      LSHJAVA_W = getWidth();
      LSHJAVA_H = getHeight();
      // screens between 200 and 229 pixels high use a 208 pixel layout
      if (LSHJAVA_H >= 200 && LSHJAVA_H < 230)
      {
         LSHJAVA_H = 208;
      }
      resourceIndex = 0;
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
      itemCount = 0;
      selectedSlot = 0;
      enemyCount = 36;
      entryCount = 12;
      tabIndex = 0;
      savedIndex = 0;
      scrollIndex = 0;
      cachedBoard = null;
      confirmShown = false;
      arrangement = 0;
      listOffset = 0;
      listTop = 0;
      menuItems = new String[]{"\u58f0\u97f3", "\u632f\u52a8", "\u901f\u5ea6"};
      labels = new String[]{"\u5357\u5bab\u98ce", "\u94f6\u897f\u82b1", "\u6b63\u9053\u6b66\u6797",
            "\u9b54\u9053\u6b66\u6797"};
      itemDescs = new String[]{"\u5b58\u6863 1", "\u5b58\u6863 2", "\u5b58\u6863 3"};
      dataSize = -1;
      cursor = -1;
      choice = -1;
      page = -1;
      lastSaveState = 0;
      delay = 0;
      gameState = -1;
      frameDelayMs = 70;
      saveBuf = new byte[14];
      mapLoaded = false;
      pageIndex = -1;
      levelStep = 0;
      musicOn = true;
      sfxOn = true;
      bgFrame = 0;
      sceneId = 0;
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
      isBusy = false;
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
      endingLines = new String[]{"        \u90aa\u6d3e\u4e2d\uff0c\u6709\u4e00\u4e2a\u53eb\u9ed1\u5929",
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
      cachedSlots = null;
      enemyTypes = null;
      itemIds = null;
      enemyLevels = null;
      listLoaded = false;
      menuCursor = 0;
      initLayout();
      random = new Random();
      menuPanel = new SoundManager();
      board = new DataTable();
      loadData(5, 0, 0, 0);
      accessSettings(1);
      // This reads saveBuf[2], so it must run after anything that fills saveBuf; on the
      // still-zeroed buffer it gives 90 ms.
      setFrameDelay();
      // evaMode and resetMode are set false above, so only the calls before this point can select
      // state 100 or state 4.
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
      int count = 0;
      // Every line starts as an empty string, so no entry is ever null.
      dialogLines = new String[6];
      for (int i = 0; i < 6; i++)
      {
         dialogLines[i] = "";
      }
      // An IOException stops loading at the failing image, and that entry and every later one stay
      // null. In the normal branch skipImage and resetImage then stay null as well, and the
      // constructor still carries on.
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
      bgImages = new Image[11];
      // faceTexts and faceImageIndex have TEXT_COUNT (107) entries, and bgImages has ROW_COUNT
      // (11).
      faceTexts = new String[107];
      faceImageIndex = new byte[107];
      heroImages = new Image[16];
      loadPackedBytes(101, "e/101.idc", 0);
      tickCount = 0L;
      tickInterval = 1L;
      gameThread = new Thread(this);
      gameThread.start();
      font = Font.getFont(0, 0, 8);
      setFullScreenMode(true);
      onStatus(" ", " ");
   }
   
   private void initLayout()
   {
      canvasWidth = LSHJAVA_W;
      canvasHeight = LSHJAVA_H;
      areaWidth = LSHJAVA_W;
      areaHeight = LSHJAVA_H;
      lastResult = 16;
      // layoutOffset is still 0 when the constructor calls this, so frameCount2 is 21, byteCount
      // is 9 and scrollLimit is 0.
      frameCount2 = 21 - layoutOffset;
      menuSpacing = 9;
      byteCount = 9 - layoutOffset;
      cursorMin = 8;
      cursorMax = 7;
      scrollOffset = 0;
      scrollLimit = -layoutOffset;
      itemRowHeight = 9;
      itemColumns = 3;
      // areaWidth and areaHeight equal the canvas size here, so both margins come out 0. The
      // clamps below only matter if the area is ever larger than the canvas.
      frameCounter = (canvasWidth - areaWidth) / 2;
      lastCount = (canvasHeight - areaHeight) / 2;
      if (canvasWidth - areaWidth < 0)
      {
         frameCounter = 0;
      }
      if (canvasHeight - areaHeight < 0)
      {
         lastCount = 0;
      }
      // On odd heights counter is one pixel more than the margin; a height of 321 gives 1, and the
      // 208 set in the constructor gives 0.
      if (canvasHeight % 2 == 1)
      {
         counter = lastCount + 1;
      }
      else
      {
         counter = lastCount;
      }
      originX = areaWidth / 2;
      originY = areaHeight / 2;
      // A 116x138 panel is centred on screens up to 220 wide, otherwise a 166x200 panel. For
      // example, 176x208 gives panelX 30 and panelY 35, and 240x320 gives 37 and 60. A screen
      // smaller than the panel gives a negative offset.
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
    * leaves frameDelayMs unchanged, which is 70 at construction. offset is always 0.
    */
   public void setFrameDelay()
   {
      int offset = 0;
        
      switch (saveBuf[2])
      {
      case 0: 
         frameDelayMs = 90 + offset;
         break;
      case 1: 
         frameDelayMs = 60 + offset;
         break;
      case 2: 
         frameDelayMs = 30 + offset;
         break;
      default:
         break;
      }
   }
      
   /**
    * Returns the count of the first slot holding index, or 0 if none; duplicate stacks are not
    * totalled. With true it searches itemIds/enemyTypes over enemyCount (36) slots, and with false
    * it searches altItemIds/entryFlags over entryCount (12) slots. Both array pairs must be loaded
    * and at least that long.
    */
   public int getItemQuantity(int index, boolean useUsedItems)
   {
      int i;
      if (!useUsedItems)
      {
         for (i = 0; i < entryCount; i++)
         {
            if (altItemIds[i] == index)
            {
               return entryFlags[i];
            }
         }
      }
      else
      {
         for (i = 0; i < enemyCount; i++)
         {
            if (itemIds[i] == index)
            {
               return enemyTypes[i];
            }
         }
      }
      return 0;
   }
   
   /**
    * A negative id marks an empty slot in itemIds.
    */
   public boolean hasEmptySlot()
   {
      for (int i = 0; i < enemyCount; i++)
      {
         if (itemIds[i] < 0)
         {
            return true;
         }
      }
      return false;
   }
   
   /**
    * Counts are summed over every matching slot, and the method returns as soon as the total
    * reaches quantity. With quantity 0 or less the first match is enough, but with no match the
    * result is still false.
    */
   public boolean hasQuantity(int id, byte quantity, boolean existsReq)
   {
      int k = 0;
      if (existsReq)
      {
         for (int i = 0; i < enemyCount; i++)
         {
            if (itemIds[i] == id)
            {
               k += enemyTypes[i];
               if (k >= quantity) {
                  return true;
               }
            }
         }
      }
      else
      {
         for (int i = 0; i < entryCount; i++)
         {
            if (altItemIds[i] == id)
            {
               k += entryFlags[i];
               if (k >= quantity) {
                  return true;
               }
            }
         }
      }
      return false;
   }
   
   /**
    * Only the first slot holding id is cleared; other stacks of the same id remain.
    */
   public boolean removeItem(int id)
   {
      for (int i = 0; i < enemyCount; i++)
      {
         if (itemIds[i] == id)
         {
            itemIds[i] = -1;
            enemyTypes[i] = 0;
            enemyLevels[i] = 0;
            return true;
         }
      }
      return false;
   }
   
   /**
    * cnt is taken from matching stacks in slot order. A stack driven below zero is emptied and the
    * shortfall carries to the next match, so stacks of 3 and 5 with cnt 4 end as 0 and 4. A stack
    * reaching exactly 0 is also emptied. If all matches together hold too little, they are all
    * emptied and false is returned; nothing is restored.
    */
   public boolean removeQuantity(int index, int cnt, boolean useUsedItems)
   {
      if (useUsedItems)
      {
         for (int i = 0; i < enemyCount; i++)
         {
            if (itemIds[i] == index)
            {
               enemyTypes[i] -= cnt;
               if (enemyTypes[i] < 0)
               {
                  itemIds[i] = -1;
                  cnt = -1 * enemyTypes[i];
                  enemyTypes[i] = 0;
               }
               else
               {
                  if (enemyTypes[i] == 0)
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
         for (int i = 0; i < entryCount; i++)
         {
            if (altItemIds[i] == index)
            {
               entryFlags[i] -= cnt;
               if (entryFlags[i] < 0)
               {
                  altItemIds[i] = -1;
                  cnt = -1 * entryFlags[i];
                  entryFlags[i] = 0;
               }
               else
               {
                  if (entryFlags[i] == 0)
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
      int code = 0;
      int k = 0;
      // The class is the code divided by 100000, so codes 100000 to 199999 are refused with 0.
      if (board.codes[itemId] / 100000 != 1)
      {
         for (int i = 0; i < entryCount; i++)
         {
            if (altItemIds[i] == itemId)
            {
               // Only the first stack with this id is considered; when it is full the call returns
               // 2 without trying an empty slot.
               if (entryFlags[i] >= 99) {
                  return 2;
               }
               // With test set the call only reports whether the item would fit and changes
               // nothing. Otherwise a stack of 95 plus 10 is capped at 99 and the extra 6 are
               // dropped.
               if (!test)
               {
                  entryFlags[i] += cnt;
                  if (entryFlags[i] > 99)
                  {
                     entryFlags[i] = 99;
                  }
               }
               return 1;
            }
         }
         for (int i = 0; i < entryCount; i++)
         {
            if (altItemIds[i] < 0) 
            {
               // A new stack takes cnt as given, without the 99 cap that existing stacks get. With
               // no free slot the method falls through to 0.
               if (!test)
               {
                  altItemIds[i] = itemId;
                  entryFlags[i] = cnt;
               }
               return 1;
            }
         }
      }
      return 0;
   }


    long busyTime;
    boolean discounted;
    boolean dirty2;
    int numberEntryCursor;
    int gold;
    int charIndex;
    boolean noEnemies;
    static boolean running = false;
    SoundManager menuPanel;
    boolean inDialog;
    static int stateTimer;
    int animationTick;
    int bgTileY;
    Image backImage;
    boolean skipNextSlotSound;
    boolean listImagesLoaded;
    boolean hasPendingKey;
    int baseY;
    boolean infoShown;
    private boolean inputEnabled;

    /**
     * Places amount of itemId in the item list (itemIds/enemyTypes/enemyLevels, enemyCount slots).
     * Returns 1 when the item is stacked or placed, or when dryRun finds room. Returns 0 when no
     * slot fits. The category is codes / 100000, so 123456 gives 1. Category 1 items never stack,
     * and each one takes its own empty slot.
     */
    public int addItem(int itemId,int amount,int reserved,boolean dryRun,int extraValue)
    {
        int code = board.codes[itemId];
        int category = code / 100000;
        if (category != 1)
        {
            if (shopScreen != null && !shopScreen.disabled)
            {
                int adjusted = shopScreen.addToSlot(itemId,amount);
                if(adjusted> -1)
                {
                    amount = adjusted;
                }
                // An amount adjusted down to 0 still counts as success, but nothing is stored.
                if(amount== 0)
                {
                    return 1;
                }
            }
            // Stack onto an existing slot holding the same item
            for (int slot = 0; slot < enemyCount; slot++)
            {
                // Only a slot below 99 takes more. The sum is capped at 99 and the surplus is
                // dropped, so 97 + 5 leaves 99. Stacking resets the level to 0.
                if (itemIds[slot] == itemId && enemyTypes[slot] < 99)
                {
                    if(enemyTypes[slot]>=99)
                    {
                    }
                    if (!dryRun)
                    {
                        enemyTypes[slot] += amount;
                        enemyLevels[slot] = 0;
                        if (enemyTypes[slot] > 99)
                        {
                            enemyTypes[slot] = 99;
                        }
                    }
                    return 1;
                }
            }
            for (int slot = 0; slot < enemyCount; slot++)
            {
                if (itemIds[slot] < 0)
                {
                    if (!dryRun)
                    {
                        itemIds[slot] = itemId;
                        enemyTypes[slot] = amount;
                        enemyLevels[slot] = 0;
                    }
                    return 1;
                }
            }
        }
        else if (category == 1)
        {
            int kind = RecordStoreUtil.toUnsigned(board.mData[itemId]);
            for (int slot = 0; slot < enemyCount; slot++)
            {
                if (itemIds[slot] < 0)
                {
                    if (!dryRun)
                    {
                        itemIds[slot] = itemId;
                        enemyTypes[slot] = amount;
                        enemyLevels[slot] = extraValue;
                        // The bonus applies only once per pendingBonus and only for kind 0..254.
                        // Kinds 0-4 set base levels 800, 900, 100, 500 and 400. Other kinds keep
                        // extraValue and still get the roll.
                        if (!skipNextSlotSound && shopScreen.pendingBonus&&kind!=255&&kind>-1)
                        {
                            if (kind == 0)
                            {
                                enemyLevels[slot]=800;
                            }
                            else if (kind == 1)
                            {
                                enemyLevels[slot]=900;
                            }
                            else if (kind == 2)
                            {
                                enemyLevels[slot]=100;
                            }
                            else if (kind == 3)
                            {
                                enemyLevels[slot]=500;
                            }
                            else if (kind == 4)
                            {
                                enemyLevels[slot]=400;
                            }
                            // The roll is added to the base, so kind 1 with roll 3 gives 903. A
                            // roll of 0 wipes the level to 0 instead.
                            int roll=randomRange(0,4);
                            enemyLevels[slot] +=roll;
                            if(roll==0)
                            {
                                enemyLevels[slot]=0;
                            }
                            shopScreen.pendingBonus= false;
                        }
                    }
                    // Cleared whenever a free slot is found, dry run included. The flag stays set
                    // when the list is full.
                    skipNextSlotSound = false;
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Returns -1 for a negative id. board.codes is read even for ids 0 and 1, so it must have at
     * least two entries. Id 0 adds points, id 1 adds twice the amount to gold, category 2 goes to
     * addStackable, and everything else goes to addItem.
     */
    public int useItem(int itemId,int amount,int reserved,boolean dryRun,int extraValue)
    {
        if (itemId <0)
        {
            return -1;
        }
        int code = board.codes[itemId];
        if (itemId == 0)
        {
            if (!dryRun)
            {
                shopScreen.adjustHealth(amount, true);
            }
            return 1;
        }
        if (itemId == 1)
        {
            if (!dryRun)
            {
                gold += 2* amount;
            }
            return 1;
        }
        if (code / 100000 == 2)
        {
            return addStackable(itemId,amount,reserved,dryRun,extraValue);
        }
        return addItem(itemId,amount,reserved,dryRun,extraValue);
    }

    /**
     * Packs occupied slots (id above -1) to the front and keeps their order. Freed slots get id -1
     * and zeros. For example, ids [-1,7,-1,3] become [7,3,-1,-1]. which 0 packs both lists, 1 only
     * the item list, 2 only the altItemIds/entryFlags list.
     */
    public void compactSlots(int which)
    {
        int count;
        int index;
        if (which == 0 || which == 1)
        {
            int[]ids = new int[enemyCount];
            int[]types=new int[enemyCount];
            int []levels= new int[enemyCount];
            for (index = 0; index < enemyCount; index++)
            {
                ids[index]=-1;
                types[index]=0;
                levels[index]= 0;
            }
            count = 0;
            for (index = 0; index < enemyCount; index++)
            {
                if (itemIds[index] > -1)
                {
                    ids[count]= itemIds[index];
                    types[count]= enemyTypes[index];
                    levels[count]= enemyLevels[index];
                    count++;
                }
            }
            // Each temporary array is enemyCount long, and each copy uses the destination's full
            // length. So itemIds, enemyTypes and enemyLevels must be no longer than enemyCount.
            System.arraycopy(ids, 0, itemIds, 0, itemIds.length);
            System.arraycopy(types, 0, enemyTypes, 0, enemyTypes.length);
            System.arraycopy(levels, 0, enemyLevels,0,enemyLevels.length);
        }
        if (which == 0 || which == 2)
        {
            int []ids = new int[entryCount];
            int []flags = new int[entryCount];
            for (index = 0; index < entryCount; index++)
            {
                ids[index]= -1;
                flags[index]= 0;
            }
            count = 0;
            for (index = 0; index < entryCount; index++)
            {
                if (altItemIds[index] > -1)
                {
                    ids[count]= altItemIds[index];
                    flags[count]= entryFlags[index];
                    count++;
                }
            }
            System.arraycopy(ids, 0, altItemIds, 0, altItemIds.length);
            System.arraycopy(flags, 0, entryFlags, 0, entryFlags.length);
        }

        System.gc();
        return;
    }

    public void setPaused(boolean paused)
    {
        // This static flag is shared by all instances and holds true while paused.
        running = paused;
        if (running)
        {
            needsPaint = true;
            menuPanel.stopMidi();
        }
        else
        {
            // On resume, the pause overlay is raised only in mode 1 and only when no loading, map,
            // message box, dialog page or number entry is open.
            if (this.shopScreen != null&&this.shopScreen.state==1&&
                    !menuPanel.loading&&!inDialog&&choice==-1&&page<=-1&&pageIndex==-1)
            {
                menuPanel.loading = true;
            }
            if (this.shopScreen == null || this.shopScreen.state != 0)
            {
                if (menuScreen == null)
                {
                    needsReload = true;
                }
            }
            if (this.shopScreen != null&&this.shopScreen.state!=3)
            {
                shopScreen.idleTicks=0;
            }
        }
    }

    @Override
    protected void showNotify()
    {
    }

    private void resumeGame()
    {
        // uiReady is set by hideNotify, so each hide allows exactly one resume.
        if (app.uiReady)
        {
            app.uiReady = false;
            setPaused(false);
        }
    }

    @Override
    protected void hideNotify()
    {
        // While inputEnabled is set, paint shows only the warning text and keyPressed accepts only
        // key code 53 (Canvas.KEY_NUM5).
        app.uiReady = true;
        setPaused(true);
        inputEnabled = true;
    }

    public void run()
    {
        while (true)
        {
            try
            {
                ++tickCount;
                long frameStart = Player2.currentTime();
                if (hasPendingKey)
                {
                    hasPendingKey = false;
                    handleKeyCommand(baseY);
                }
                repaint(0, 0, canvasWidth, canvasHeight);
                // repaint only queues a paint, so busyTime covers key handling and the request,
                // not the drawing itself.
                this.busyTime += Player2.currentTime() - frameStart;
                Thread.yield();
                // Busy-wait until the frame delay has elapsed
                while (true)
                {
                    if (Player2.currentTime() - frameStart >= frameDelayMs)
                    {
                        break;
                    }
                }
                Thread.yield();
            }
            catch (Exception e)
            {
                // Any exception ends the loop, and with it the game thread, for good.
                return;
            }
        }
    }

    public void tick()
    {
        // Wraps to 1 after overflow, so the timer never goes negative.
        ++stateTimer;
        if (stateTimer < 0)
        {
            stateTimer = 1;
        }

        if (pageIndex > -1)
        {
            loadResources();
        }
        else
        {
            if (shopScreen != null)
            {
                // Music restarts only when it has stopped. In game this also needs a mode other
                // than 0 and scene.silenceCount below 1.
                if (shopScreen.state != 0 && menuPanel.isStopped() && shopScreen.delayTimer < 1)
                {
                    menuPanel.playLoop(-1);
                }
            }
            else if (menuScreen != null && menuPanel.isStopped() && !noEnemies)
            {
                menuPanel.playLoop(-1);
            }

            // Splash sequence: each of states 0, 1 and 2 lasts 21 ticks (stateTimer above 20).
            // State 111 then waits for a key.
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
                if (stateTimer > 20)
                {
                    gameState = 111;
                }
            }
            else if (gameState != 111)
            {
                if (!inDialog && choice <= -1 && page <= -1)
                {
                    menu.onReset();
                }
            }
        }
    }

    public void refresh()
    {
        repaint(0, 0, canvasWidth, canvasHeight);
        serviceRepaints();
    }

    public void repaintRegion(int x, int y, int width, int height )
    {
        repaint(x, y, width, height);
        serviceRepaints();
    }

    public void drawOutlinedText(String text, int x, int y, int outlineColor, int textColor)
    {
        graphics.setColor(outlineColor);
        // Anchor 17 is TOP|HCENTER. Four copies offset by one pixel draw the outline, and the text
        // is drawn last on top. Every copy is shifted by frameCounter+originX-1 and lastCount-1.
        graphics.drawString(text, x + frameCounter + originX - 1 - 1, y + lastCount - 1, 17);
        graphics.drawString(text, x + frameCounter + originX - 1 + 1, y + lastCount - 1, 17);
        graphics.drawString(text, x + frameCounter + originX - 1, y + lastCount - 1 - 1, 17);
        graphics.drawString(text, x + frameCounter + originX - 1, y + lastCount - 1 + 1, 17);
        graphics.setColor(textColor);
        graphics.drawString(text, x + frameCounter + originX - 1, y + lastCount - 1, 17);
    }

    public void reloadListImages()
    {
        // Reloads only when the flag is set, then clears it.
        if (listImagesLoaded)
        {
            images = null;
            loadImages(10, "u/li.ida", 0, 0);
            listImagesLoaded = false;
        }
    }

    private void drawFrame()
    {
        tick();
        animationTick++;
        // Wraps before 200,000,000 so the debounce checks on animationTick keep working.
        if (animationTick > 199999999)
        {
            animationTick = 0;
        }
        if (pageIndex > -1)
        {
            if (!dirty2)
            {
                drawLoading(pageIndex);
            }

            // Loading finishes once pageIndex passes 99.
            if (pageIndex > 99)
            {
                pageIndex = -1;
            }
        }
        else
        {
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
                menu.onStart();
                if (inDialog)
                {
                    paintMap();
                }

                if (choice > -1)
                {
                    drawMessageBox();
                }

                if (page > -1)
                {
                    paintDialog();
                }

                if (isBusy)
                {
                    // Shows itemCount as four digits, thousands to units. The underline x is
                    // originX-10-cursor*10, so cursor 0 marks units and cursor 3 marks thousands.
                    fillRectAt(originX - 50, originY, 100, 40, 0);
                    drawTextLeft(itemCount / 1000 + "", originX - 40, originY + 10, 0xffffff);
                    drawTextLeft(itemCount % 1000 / 100 + "", originX - 30, originY + 10, 0xffffff);
                    drawTextLeft(itemCount % 100 / 10 + "", originX - 20, originY + 10, 0xffffff);
                    drawTextLeft(itemCount % 10 + "", originX - 10, originY + 10, 0xffffff);
                    fillRectAt(originX - 10 - numberEntryCursor * 10, originY + 30, 10, 2, 250141);
                }
            }

            drawGridLines(0);
        }

        if (showBottomBar)
        {
            drawMemoryInfo();
        }

        if (menuPanel.loading)
        {
            drawPauseOverlay();
        }
    }

    public void drawPauseOverlay()
    {
        // Box centered on originX/originY, 50x30.
        drawFrame(originX - 25, originY - 15, 50, 30, 1840384, 11706488, 0);
        this.graphics.setColor(0xffffff);
        this.graphics.drawString("\u6682\u505c", areaWidth / 2, areaHeight / 2 - 9, 17);
    }

    public synchronized void paint(Graphics g)
    {
        this.graphics = g;
        this.graphics.setFont(this.font);
        // paint is synchronized. While inputEnabled is set, only the warning text is drawn and the
        // frame, tick included, does not advance.
        if (inputEnabled)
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
        // Maps device codes to the ones used below, for example -20 to -5 and -6 to -2. Unlisted
        // codes pass unchanged. keyReleased and keyRepeated use the same table.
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
        if (inputEnabled)
        {
            if (keyCode == 53)
            {
                resumeGame();
                inputEnabled = false;
            }
        }
        else
        {
            // Only one key is buffered: a second press before the game thread runs overwrites
            // baseY. The soft-key swap comes after remapping, so a remapped -21 ends up as -7.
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
            this.baseY = keyCode;
        }
    }

    public void handleKeyCommand(int keyCode)
    {
        // Keys are ignored while loading runs (pageIndex above -1), the same as in keyReleased and
        // keyRepeated.
        if (pageIndex > -1)
        {
            return;
        }

        handleKeyAction(keyCode);
    }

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
        if (inputEnabled)
        {
            return;
        }
        if (pageIndex > -1)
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
        if (inputEnabled)
        {
            return;
        }
        if (pageIndex > -1)
        {
            return;
        }
        // Repeats reach the menu in states 2-99 when discounted, otherwise in any state above 2,
        // including 111, which handleKeyRelease skips.
        if (discounted)
        {
            if (gameState > 1 && gameState < 100)
            {
                menu.onPress(keyCode);
            }
        }
        else if (gameState > 2)
        {
            menu.onPress(keyCode);
        }
    }


    private void handleKeyAction(int keyCode)
    {
        if (isBusy)
        {
            switch (keyCode)
            {
                // Up raises the digit under the cursor and down lowers it. The value stays in
                // 0..4949, so 4900 + 100 gives 4949.
                case -1:
                    switch (numberEntryCursor)
                    {
                        case 0:
                            itemCount += 1;
                            break;
                        case 1:
                            itemCount += 10;
                            break;
                        case 2:
                            itemCount += 100;
                            break;
                        case 3:
                            itemCount += 1000;
                            break;
                    }
                    if (itemCount > 4949)
                    {
                        itemCount = 4949;
                    }
                    break;
                case -2:
                    switch (numberEntryCursor)
                    {
                        case 0:
                            itemCount -= 1;
                            break;
                        case 1:
                            itemCount -= 10;
                            break;
                        case 2:
                            itemCount -= 100;
                            break;
                        case 3:
                            itemCount -= 1000;
                            break;
                    }
                    if (itemCount < 0)
                    {
                        itemCount = 0;
                    }
                    break;
                // -3 moves the cursor one digit higher and -4 one lower, wrapping within 0..3.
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
                case -6:
                    isBusy = false;
                    break;
                case -7:
                case -5:
                    // The four digits split into two pairs: 1234 calls jumpTo(12, 34).
                    shopScreen.openScreen(itemCount / 100, itemCount % 100);
                    isBusy = false;
                    break;
                case 35:
                    // The '#' key (35) adds one item whose id is the entered number.
                    useItem(itemCount, 1, 0, false, 0);
                    break;
            }
        }
        else if (inDialog)
        {
            if (keyCode == -5 || keyCode == 53 || keyCode == -7)
            {
                // Presses are ignored until at least 5 frames have passed since the last one.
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
                    if (shopScreen != null)
                    {
                        if (shopScreen.state == 3)
                        {
                            shopScreen.script.pending= true;
                        }

                    }
                    releaseResources();
                }
            }
        }
        else if (gameState == 0)
        {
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
            // State 2 is left only after at least one tick has run in it.
            if (stateTimer > 0)
            {
                gameState = 111;
            }
        }
        else if (gameState == 111)
        {
            // These codes have already been swapped by keyPressed, so a raw -6 arrives here as -7.
            // saveBuf[0] is set before accessSettings(2) is called.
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
        else if (pageIndex <= -1)
        {
            menu.onSelect(keyCode);
        }
    }

    private void handleKeyRelease(int keyCode)
    {
        if (discounted)
        {
            if (gameState > 1 && gameState < 100)
            {
                menu.onRelease(keyCode);
            }
        }
        else if (gameState > 2)
        {
            if (gameState != 111)
            {
                menu.onRelease(keyCode);
            }
        }
    }

    public void setMenu(Callback newMenu)
    {
        // Ignored while Player2.isBlocked(). changeState follows the same rule.
        if (Player2.isBlocked())
        {
            return;
        }
        this.menu = newMenu;
    }

    public void loadFsImages()
    {
        // Loads only when not already loaded. releaseFsImages sets the array to null so it can
        // load again.
        if (fsImages == null)
        {
            loadImages(20, "u/fs.ida", 0, 0);
        }
    }

    public void releaseFsImages()
    {
        fsImages = null;
    }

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
        // When discounted, leaving any state at 100 or above also drops backgroundImages.
        if (discounted)
        {
            if (this.gameState >= 100)
            {
                backgroundImages = null;
                System.gc();
            }
        }
        menuPanel.stopMidi();
        // Free what the state being left holds
        switch (this.gameState)
        {
            case 1:
            case 2:
                backgroundImages = null;
                break;
            case 4:
            case 5:
                cachedBoard = null;
                // board2 must be non-null when leaving state 4 or 5.
                menuScreen.releaseResources();
                menuScreen = null;
                if (charIndex == 0)
                {
                    bgTileX = 128;
                }
                else
                {
                    bgTileX = 131;
                }

                bgTileY = 0;
                break;
            case 9:
                shopScreen.releaseImages();
                shopScreen = null;
                board.clearRows();
                break;
        }

        // The cleanup above reads the old gameState, so it must run before this assignment.
        this.gameState = newState;
        System.gc();
        // pageIndex 0 starts loading. tick calls loadResources until drawFrame resets pageIndex to
        // -1.
        startState(0);
        return;
    }

    public void startState(int newPageIndex)
    {
        // Starts at 1 so the new state's timer counts from one.
        stateTimer = 1;
        onStatus("", "");
        this.pageIndex = newPageIndex;
        repaint(0, 0, canvasWidth, canvasHeight);
    }

	static private  String storeName = "ssky";
	int tileCols;
	int tileRows;
	byte screenMode;
	boolean inGame;
	boolean busy;
	int selection;
	int[] extraValues;
	int[] positions;
	int total;
	int[] params;
	int roll;
	int timer;
	String[] texts;
	int keyCode;
	int ticks;
	static boolean paused = false;
	private Thread thread;
	boolean visible;
	Image[] icons;
	byte[] frameX;
	byte[] frameY;
	byte[] frameW;
	byte[] frameH;
	boolean loaded;
	int elapsed;
	boolean battleReady;
	boolean dirty;

	// Runs one loading step per call; loadStep advances until it reaches 100.
	public void loadResources() {
		// One tile more than fits, or two when the width is not a multiple of 16, so a partly
		// shown tile at each edge is still covered; 176 px gives 12 columns, 180 px gives 13.
		tileCols = areaWidth % 16 == 0 ? areaWidth / 16 + 1 : areaWidth / 16 + 2;
		tileRows = areaHeight % 16 == 0 ? areaHeight / 16 + 1 : areaHeight / 16 + 2;
		// Mode 5 shares the title load sequence and differs only at step 80.
		switch (gameState) {
			case MODE_TITLE :
			case 5 :
				switch (pageIndex) {
					case 0 :
						listImagesLoaded = true;
						menuScreen = new MainMenu(this);
						setMenu(menuScreen);
						cachedBoard = new int[15];
						pageIndex = 20;
						break;
					case 20 :
						menuPanel.playMidi(0, 1);
						pageIndex = 40;
						break;
					case 40 :
						loadImages(11, "title.ida", 0, 0);
						pageIndex = 60;
						break;
					// Step 60 does no work and only moves the sequence on.
					case 60 :
						pageIndex = 80;
						break;
					case 80 :
						menuPanel.playLoop(-1);
						// In mode 5 the menu opens directly, with entry 1 preselected when any
						// save exists.
						if (gameState == 5) {
							menuScreen.inMenu = true;
							if(hasAnySave())
								menuScreen.selected = 1;
						}
						loadPhase = 0;
						pageIndex = 100;
						loaded = true;
						break;
				}
				break;
			case MODE_GAME :
				switch (pageIndex) {
					case 0 :
						shopScreen = new Player2(this);
						setMenu(shopScreen);
						// Every per-slot table here holds 15 rows, so a slot index (index + 2 +
						// flagCount in steps 80 and 85) must stay below 15. The w, v, i and m
						// tables hold 8 rows and are indexed by the off argument of
						// loadPackedBytes.
						shopScreen.spriteImages = new Image[15][];
						board.nullRows = new byte[15][];
						board.longRows = new byte[15][];
						board.sRows = new byte[15][];
						board.bRows = new byte[15][];
						board.jRows = new byte[15][];
						board.caseRows = new byte[15][];
						board.rRows = new byte[15][];
						board.forRows = new byte[15][];
						board.hRows = new byte[15][];
						board.newRows = new byte[15][];
						board.qRows = new byte[15][];
						board.ifRows = new byte[15][];
						board.wRows = new byte[8][];
						board.vRows = new byte[8][];
						board.iRows = new byte[8][];
						board.mRows = new byte[8][];
						// A new game loads only the base images and stage 0, then jumps straight
						// to step 100 and skips steps 10 to 95.
						if (musicOn) {
							images = null;
							loadImages(10, "u/li.ida", 0, 0);
							loadIndex2 = 0;
							loadPhase = 5;
							try {
								backgroundImages = new Image[1];
								backgroundImages[0] = Image.createImage("/img/bg.png");
							} catch (Exception e) {
							}
							shopScreen.setState((byte) 0);
							pageIndex = 100;
							break;
						}
						pageIndex = 10;
						loadIndex2 = 0;
						break;
					case 10 :
						// Each step asks the VM to collect garbage before it allocates, so memory
						// freed by the previous step can be reused.
						System.gc();
						if (backgroundImages != null) {
							backgroundImages = null;
						}
						shopScreen.initGame();
						menuPanel.loadBaseSounds();
						pageIndex = 25;
						break;
					case 25 :
						System.gc();
						shopScreen.loadPlayImages();
						pageIndex = 30;
						break;
					case 30 :
						System.gc();
						shopScreen.numberFonts = new Image[3];
						// Slots 0 and 1 come from ce_0 as the base frame and frame 1; slot 2 is
						// the base frame of ce_1.
						for (int index = 0; index < 2; index++) {
							loadImageSheet(99, "e/ce_0.idb", index, index);
						}
						loadImageSheet(99, "e/ce_1.idb", 2, 0);
						pageIndex = 35;
						break;
					case 35 :
						System.gc();
						loadImages(7, "u/mi.ida", 0, 0);
						loadImages(8, "u/pi.ida", 0, 0);
						pageIndex = 40;
						break;
					case 40 :
						System.gc();
						listImagesLoaded = true;
						shopScreen.resetLevel(bgTileX);

						pageIndex = 45;
						break;
					case 45 :
						System.gc();
						shopScreen.markBlockedTiles(bgTileX);
						pageIndex = 50;
						break;
					case 50 :
						System.gc();
						shopScreen.tileImages = new Image[shopScreen.tileCount];
						for (int index = 0; index < shopScreen.tileCount; index++) {
							// A positive flag selects frame flag - 1 of the item's own sheet;
							// otherwise the item comes from tile.ida.
							if (shopScreen.tileMetaD[index] > 0) {
								loadImageSheet(101, (new StringBuffer())
										.append(shopScreen.tileMetaC[index]).append(".idb")
										.toString(), index,
										shopScreen.tileMetaD[index] - 1);
							} else {
								loadImages(3, "tile.ida", index,
										shopScreen.tileMetaC[index]);
							}
						}
						pageIndex = 55;
						break;
					case 55 :
						System.gc();
						shopScreen.setScreen(bgTileX);
						pageIndex = 60;
						break;
					case 60 :
						System.gc();
						shopScreen.renderMap();
						roll = 85 + randomRange(0, 4);
						pageIndex = 65;
						break;
					// Step 65 only collects garbage: the view is set at step 90, once the hero
					// stands on the new map, so the first paint redraws it whole.
					case 65 :
						System.gc();
						pageIndex = 67;
						break;
					case 67 :
						System.gc();
						shopScreen.loadGraphics(false);
						pageIndex = 69;
						break;
					case 69 :
						System.gc();
						shopScreen.resetFlags();
						pageIndex = 70;
						break;
					case 70 :
						System.gc();
						menuPanel.playMidi(gold2, shopScreen.pickMusicTrack());
						shopScreen.findFreeCell(bgTileY);
						pageIndex = 75;
						break;
					case 75 :
						System.gc();
						shopScreen.loadGraphics(true);
						pageIndex = 80;
						break;
					case 80 :
						System.gc();
						// Sprite slots start at 2; step 85 continues after the last slot used
						// here.
						for (int i = 0; i < board.flagCount; i++) {
							loadSpriteFrames(i + 2, board.aRows[i][0], board.aRows[i][4]);
						}
						pageIndex = 85;
						break;
					case 85 :
						System.gc();
						for (int index = 0; index < board.slotCount; index++) {
							byte spriteId = board.oRows[index][0];
							byte spriteType = board.oRows[index][4];
							// Types 40 to 43 use shared sheets, and the sprite id minus the
							// sheet's base is the index inside it; for example id 63 of type 40 is
							// entry 3 of c/60.
							if (spriteType == 40) {
								loadPackedBytes(index + 2 + board.flagCount,
										"c/60.idc", 0);
								loadImages(18, "c/60.ida",
										index + 2 + board.flagCount, spriteId - 60);
							} else if (spriteType == 41) {
								loadPackedBytes(index + 2 + board.flagCount,
										"c/70.idc", 0);
								loadImages(18, "c/70.ida",
										index + 2 + board.flagCount, spriteId - 70);
							} else if (spriteType == 42) {
								loadPackedBytes(index + 2 + board.flagCount,
										"c/90.idc", 0);
								loadImages(18, "c/90.ida",
										index + 2 + board.flagCount, spriteId - 90);
							} else if (spriteType == 43) {
								loadPackedBytes(index + 2 + board.flagCount,
										"c/100.idc", 0);
								loadImages(18, "c/100.ida",
										index + 2 + board.flagCount, spriteId - 100);
							} else {
								loadSpriteFrames(index + 2 + board.flagCount, spriteId, spriteType);
							}
						}
						pageIndex = 90;
						break;
					case 90 :
						System.gc();
						shopScreen.keyState = bgTileX;
						if (!musicOn) {
							shopScreen.centerViewOn(shopScreen.player.col, shopScreen.player.row);
							shopScreen.refreshQuests();
							if (shopScreen.state != 3) {
								loadPhase = 5;
								if (gold2 == 1 && shopScreen.lastIndex == 29
										&& bgTileX == 126) {
									shopScreen.questsLocked = true;
								}
								boolean warned = false;
								// The warning is raised at most once, when any unit is 10 or more
								// levels above the map level.
								for (int index = 0; index < shopScreen.unitCount; index++) {
									if (!warned
											&& shopScreen.npcs[index].level
													- shopScreen.player.startDelay >= 10) {
										if (shopScreen.flags[0] != 1 && bgTileX != 130
												&& bgTileX != 145) {
											loadResource(0, 358 + gold2);
											warned = true;
										}
									}
								}
								shopScreen.setState((byte) 1);
							} else {
								shopScreen.script.prepare();
							}
							if (shopScreen.redrawNeeded) {
								shopScreen.refreshBuffs();
							}
						} else {
							shopScreen.centerViewOn(shopScreen.player.col, shopScreen.player.row);
							musicOn = false;
							screenMode = (byte) 1;
							inGame = true;
							// Route 0 starts on page 0 with value 0; any other route starts on
							// page 15 with value 29.
							if (gold2 == 0) {
								shopScreen.lastIndex = 0;
								loadData(16, shopScreen.lastIndex, 0, 0);
								loadData(19, 0, 0, 0);
								shopScreen.script.lastKey = 0;
								shopScreen.refreshQuests();
							} else {
								shopScreen.lastIndex = 15;
								loadData(16, shopScreen.lastIndex, 0, 0);
								loadData(19, 29, 0, 0);
								shopScreen.script.lastKey = 29;
								shopScreen.refreshQuests();
							}
							menuPanel.playLoop(-1);
							loadPhase = 5;
							shopScreen.setState((byte) 3);
						}
						System.gc();
						pageIndex = 95;
						break;
					case 95 :
						System.gc();
						battleReady = true;
						loadPhase = 0;
						pageIndex = 100;
						loaded = true;
						break;
				}
				break;
		}
	}

	/**
	 * width is the target slot, height the sprite id and data the sprite type. Returns without
	 * loading when Player2.isExpired() is true. Types 40 and above load nothing.
	 */
	public void loadSpriteFrames(int width, int height, int data) {
		if (Player2.isBlocked()) {
			return;
		} else if (data > -1) {
			// These ids, when data is 0, are split across two sheets _0 and _1, and both are
			// loaded at frame 0.
			if (data == 0 && (height == 24 || height == 26 || height == 27
					|| height == 30 || height == 31 || height == 32)) {
				shopScreen.spriteImages[width] = new Image[2];
				this.loadPackedBytes(width, "c/"
						+ (new StringBuffer()).append(height).append("_0.idc")
								.toString(), 0);
				this.loadImageSheet(width, "c/"
						+ (new StringBuffer()).append(height).append("_0.idb")
								.toString(), 0, 0);

				this.loadPackedBytes(width, "c/"
						+ (new StringBuffer()).append(height).append("_1.idc")
								.toString(), 1);
				this.loadImageSheet(width, "c/"
						+ (new StringBuffer()).append(height).append("_1.idb")
								.toString(), 1, 0);
			} else if (data < 30) {
				// Types 0 to 29 use one sheet, and the type itself is the frame, where 0 means the
				// unpatched base image.
				shopScreen.spriteImages[width] = new Image[1];
				this.loadPackedBytes(width, "c/"
						+ (new StringBuffer()).append(height).append(".idc")
								.toString(), 0);
				this.loadImageSheet(width, "c/"
						+ (new StringBuffer()).append(height).append(".idb")
								.toString(), 0, data);
			} else if (data < 40) {
				// Types 30 to 39 use two sheets; the frame is data - 30 + (width - 50), so data 32
				// in slot 52 gives frame 4.
				shopScreen.spriteImages[width] = new Image[2];
				this.loadPackedBytes(width, "c/"
						+ (new StringBuffer()).append(height).append("_0.idc")
								.toString(), 0);
				this.loadImageSheet(width, "c/"
						+ (new StringBuffer()).append(height).append("_0.idb")
								.toString(), 0, data - 30 + (width - 50));

				this.loadPackedBytes(width, "c/"
						+ (new StringBuffer()).append(height).append("_1.idc")
								.toString(), 1);
				this.loadImageSheet(width, "c/"
						+ (new StringBuffer()).append(height).append("_1.idb")
								.toString(), 1, data - 30 + (width - 50));
			}
		} else {
			// A negative type loads the whole .ida file into the slot.
			this.loadImages(0, "c/"
					+ (new StringBuffer()).append(height).append(".ida")
							.toString(), width, 0);
		}
	}

	/**
	 * Reads four equal-length byte arrays from /img/<filePath>. data 0 fills the w/v/i/m rows at
	 * off. data 1 to 99 fills the group of four rows picked by off (0, 1 or 2) at row data. 100
	 * fills the f/e/else/d rows, and 101 fills frameX..frameH.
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
			// A single signed byte gives the count for all four arrays, so it must be 0 to 127; a
			// larger value reads as negative and the allocation throws.
			stream.read(header, 0, 1);

			// Slot 0 clears its old data before its rows are replaced.
			if (data == 0) {
				board.clearSlot(off);
				board.wRows[off] = new byte[header[0]];
				stream.read(board.wRows[off], 0, header[0]);
				board.vRows[off] = new byte[header[0]];
				stream.read(board.vRows[off], 0, header[0]);
				board.iRows[off] = new byte[header[0]];
				stream.read(board.iRows[off], 0, header[0]);
				board.mRows[off] = new byte[header[0]];
				stream.read(board.mRows[off], 0, header[0]);
			} else if (data < 100) {
				switch (off) {
					case 0 :
						board.nullRows[data] = new byte[header[0]];
						stream.read(board.nullRows[data], 0, header[0]);
						board.longRows[data] = new byte[header[0]];
						stream.read(board.longRows[data], 0, header[0]);
						board.sRows[data] = new byte[header[0]];
						stream.read(board.sRows[data], 0, header[0]);
						board.bRows[data] = new byte[header[0]];
						stream.read(board.bRows[data], 0, header[0]);
						break;
					case 1 :
						board.jRows[data] = new byte[header[0]];
						stream.read(board.jRows[data], 0, header[0]);
						board.caseRows[data] = new byte[header[0]];
						stream.read(board.caseRows[data], 0, header[0]);
						board.rRows[data] = new byte[header[0]];
						stream.read(board.rRows[data], 0, header[0]);
						board.forRows[data] = new byte[header[0]];
						stream.read(board.forRows[data], 0, header[0]);
						break;
					case 2 :
						board.hRows[data] = new byte[header[0]];
						stream.read(board.hRows[data], 0, header[0]);
						board.newRows[data] = new byte[header[0]];
						stream.read(board.newRows[data], 0, header[0]);
						board.qRows[data] = new byte[header[0]];
						stream.read(board.qRows[data], 0, header[0]);
						board.ifRows[data] = new byte[header[0]];
						stream.read(board.ifRows[data], 0, header[0]);
						break;
				}
			} else {
				switch (data) {
					case 100 :
						board.fRows[off] = new byte[header[0]];
						stream.read(board.fRows[off], 0, header[0]);
						board.eRows[off] = new byte[header[0]];
						stream.read(board.eRows[off], 0, header[0]);
						board.elseRows[off] = new byte[header[0]];
						stream.read(board.elseRows[off], 0, header[0]);
						board.dRows[off] = new byte[header[0]];
						stream.read(board.dRows[off], 0, header[0]);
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
	 * spriteFrames[data], which must already be allocated. 99 selects extraImages, 100 a new
	 * one-element portrait array, and 101 itemImages. Frame 0 decodes the base image unchanged.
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
			// The file layout is a 4-byte length, then the base image bytes, then optionally a
			// chunk offset, a chunk size and the fixed-size frame chunks.
			stream.read(header, 0, 4);
			int length = ByteUtil.readInt(header, 0);
			byte[] imageData = new byte[length];
			stream.read(imageData, 0, length);

			if (data < 99) {
				images = shopScreen.spriteImages[data];
			} else {
				switch (data) {
					case 99 :
						images = shopScreen.numberFonts;
						break;
					case 100 :
						shopScreen.spriteImages[off0] = new Image[1];
						images = shopScreen.spriteImages[off0];
						break;
					case 101 :
						images = shopScreen.tileImages;
						break;
				}
			}
			// A frame above zero patches that frame's bytes into the base image data before decoding.
			if (frame > 0) {
				stream.read(header, 0, 4);
				int chunkOffset = ByteUtil.readInt(header, 0);
				stream.read(header, 0, 4);
				int chunkSize = ByteUtil.readInt(header, 0);
				// Frame chunks are stored back to back, so frame 3 with a 200-byte chunk skips 400
				// bytes.
				stream.skip(chunkSize * (frame - 1));
				chunk = new byte[chunkSize];
				stream.read(chunk, 0, chunkSize);
				System.arraycopy(chunk, 0, imageData, chunkOffset, chunk.length);
			}
			if (data < 100) {
				images[off0] = Image.createImage(imageData, 0, imageData.length);
			} else if (data == 100) {
				// A portrait always goes into element 0 of its own array, which is stored at
				// portraits[off0].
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

	int gold2;
	int status;
	Player2 shopScreen;
	int phase;
	/**
	 * Loads one record, chosen by situation, into board or shopScreen. IOException is only
	 * printed, so a failed read leaves whatever fields were already filled.
	 */
	public void loadData(int situation, int id, int number, int state) {
		int i = 0;
		int i2 = 0;
		InputStream inputstream3 = null;
		int index = 0;
		System.out.println("nKind ========= " + situation);
		System.out.println("nId -------------- " + id);
		System.out.println("nOption ********** " + state);
		try {
			byte[] buffer = new byte[4];
			switch (situation)
			{
			case 0:
				inputstream3 = Player2.openResource(getClass(), "/dat/cha.gcr");
				inputstream3.skip(id * 4);
				inputstream3.read(buffer, 0, 4);
				// The stored offset counts from the end of entry id in the index table, because
				// skip works from the current position. For id = 2, the code skips 8 bytes and
				// reads bytes 8 to 11, then skips the offset from byte 12.
				inputstream3.skip(ByteUtil.readInt(buffer, 0));
				inputstream3.read(buffer, 0, 1);
				// The length prefix is one byte read as signed, so a name can hold at most 127
				// bytes.
				final byte[] chaSrc = new byte[buffer[0]];
				inputstream3.read(chaSrc, 0, buffer[0]);
				board.rowLabels[number] = decodeUtf8(chaSrc, buffer[0]);
				inputstream3.read(board.aRows[number], 0, 10);
				final byte[] values = new byte[3 * 4];
				inputstream3.read(values, 0, 3 * 4);
				board.hVals[number] = ByteUtil.readInt(values, 0);
				board.gVals[number] = ByteUtil.readInt(values, 4);
				board.fVals[number] = ByteUtil.readInt(values, 8);
				break;

			case 1:
				index = id * 10;
				inputstream3 = Player2.openResource(getClass(), "/dat/cha.gnr");
				inputstream3.skip(index);
				// Fixed 10-byte records: 6 bytes of character data followed by one 4-byte int. For
				// id = 3, the read starts at byte 30.
				inputstream3.read(board.oRows[number], 0, 6);
				inputstream3.read(buffer, 0, 4);
				board.dVals[number] = ByteUtil.readInt(buffer, 0);
				break;

			case 3:
				inputstream3 = Player2.openResource(getClass(), "/dat/anief.gaf");
				// Two header bytes: byte 0 is the effect count and byte 1 is the outer size of the
				// image table. The inner image arrays are left null here.
				inputstream3.read(buffer, 0, 2);
				shopScreen.effectSheets = new Image[buffer[1]][];
				shopScreen.cgCount = buffer[0];
				shopScreen.imageIds = new byte[buffer[0]];
				inputstream3.read(shopScreen.imageIds, 0, buffer[0]);
				break;

			case 5:
				inputstream3 = Player2.openResource(getClass(), "/dat/item.git");
				inputstream3.read(buffer, 0, 4);
				final int itemCount = ByteUtil.readInt(buffer, 0);
				board.itemCount = itemCount;
				board.codes = new int[itemCount];
				board.limits = new int[itemCount];
				board.oData = new byte[itemCount];
				board.mData = new byte[itemCount];
				board.tData = new byte[itemCount];
				board.pData = new byte[itemCount];
				board.shorts = new short[itemCount];
				// The layout is column by column: all value ints, then all limit ints, then four
				// byte columns, then one short per item. This buffer is reused for the second int
				// column because both are the same size.
				final byte[] itemInts = new byte[itemCount * 4];
				inputstream3.read(itemInts, 0, itemCount * 4);
				int pos = 0;
				for (i = 0; i < itemCount; i++) {
					board.codes[i] = ByteUtil.readInt(itemInts, pos);
					pos += 4;
				}
				inputstream3.read(itemInts, 0, itemCount * 4);
				pos = 0;
				for (i = 0; i < itemCount; i++) {
					board.limits[i] = ByteUtil.readInt(itemInts, pos);
					pos += 4;
					// negative prices are clamped to 1
					if (board.limits[i] < 0) {
						board.limits[i] = 1;
					}
				}
				inputstream3.read(board.oData, 0, itemCount);
				inputstream3.read(board.mData, 0, itemCount);
				inputstream3.read(board.tData, 0, itemCount);
				inputstream3.read(board.pData, 0, itemCount);
				final byte[] itemShorts = new byte[itemCount * 2];
				inputstream3.read(itemShorts, 0, itemCount * 2);
				for (i = 0; i < itemCount; i++) {
					board.shorts[i] = ByteUtil.readShort(itemShorts, i * 2);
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
				if ((situation == 10) || (situation == 11) || (situation == 20) || (situation == 21) || (situation == 27)) {
					if (menuScreen != null) {
						inputstream3 = Player2.openResource(getClass(), "/dat/item0.giu");
					}
					else {
						inputstream3 = Player2.openResource(getClass(), "/dat/item.giu");
					}
				}
				else if (situation == 12) {
					inputstream3 = Player2.openResource(getClass(), "/dat/cskill.giu");
				}
				else if (situation == 15) {
					inputstream3 = Player2.openResource(getClass(), "/dat/point.giu");
				}
				else if (situation == 24) {
					inputstream3 = Player2.openResource(getClass(), "/dat/hskill.giu");
				}
				else if (situation == 22) {
					inputstream3 = Player2.openResource(getClass(), "/dat/help.giu");
				}
				else {
					inputstream3 = Player2.openResource(getClass(), "/dat/quest" + number + ".giu");
				}
				// Same index layout as the character file: a 4-byte offset per id, counted from
				// just past that id's own entry.
				inputstream3.skip(id * 4);
				inputstream3.read(buffer, 0, 4);
				inputstream3.skip(ByteUtil.readInt(buffer, 0));
				inputstream3.read(buffer, 0, 1);
				final byte[] chaGq = new byte[buffer[0]];
				inputstream3.read(chaGq, 0, buffer[0]);
				final byte nameLen = buffer[0];
				// Situations 14 and 27 need only the name string and stop before the line count is
				// read.
				if (situation == 14) {
					shopScreen.inventory.taskLines[state] = null;
					shopScreen.inventory.taskLines[state] = decodeUtf8(chaGq, nameLen);
					break;
				}
				if (situation == 27) {
					board.title = null;
					board.title = decodeUtf8(chaGq, nameLen);
					break;
				}
				board.names = null;
				inputstream3.read(buffer, 0, 1);
				// After the name comes a one-byte count of text lines. Slots below first are
				// filled here as header lines, and file lines go into first up to offset.
				index = buffer[0];
				int first;
				if ((situation == 11) || (situation == 20) || (situation == 21) || (situation == 10)) {
					// This must run before board.parts is read below, since the branches depend on
					// it.
					board.splitCode(id);
					int l;
					// Situations 20 and 21 reserve slot 0 for the price line set further down, so
					// every header line shifts by one.
					if (situation >= 20) {
						l = 1;
					}
					else {
						l = 0;
					}
					if (board.parts[0] == 1) {
						if (board.parts[2] == 8)
						{
							first = 3 + l;
							board.offset = index + first;
							board.names = new String[board.offset];
							board.names[0 + l] = "护身符";
							board.names[1 + l] = "设定 :";
							if (state > 0) {
								// state packs the stat kind in its hundreds and the value passed
								// to scaleValue in the rest. For example, 305 selects case 3 with
								// value 5. Cases 6 and 7 multiply the result by 10.
								switch (state / 100) {
								case 1:
									board.names[1 + l] = board.names[1 + l] + "攻击 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								case 3:
									board.names[1 + l] = board.names[1 + l] + "暴击 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								case 4:
									board.names[1 + l] = board.names[1 + l] + "抵抗 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								case 2:
									board.names[1 + l] = board.names[1 + l] + "防御 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								case 9:
									board.names[1 + l] = board.names[1 + l] + "敏捷 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								case 5:
									board.names[1 + l] = board.names[1 + l] + "回避 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								case 7:
									board.names[1 + l] = board.names[1 + l] + "内力 +" + board.scaleValue(board.pData[id], state % 100) * 10;
									break;

								case 6:
									board.names[1 + l] = board.names[1 + l] + "体力 +" + board.scaleValue(board.pData[id], state % 100) * 10;
									break;

								case 8:
									board.names[1 + l] = board.names[1 + l] + "力量 +" + board.scaleValue(board.pData[id], state % 100);
									break;
								}

							}
							else {
								board.names[1 + l] += "0";
							}
							board.names[2 + l] = "";
							board.names[2 + l] += "普通";
						}
						else {
							first = 4 + l;
							board.offset = index + first;
							board.names = new String[board.offset];
							if (board.parts[2] == 6) // 攻击类
							{
								// A value of 23 gives "2 段 3 级". Values under 10 show only the "级"
								// part, so 7 gives "7 级".
								if (board.shorts[id] / 10 > 0) {
									board.names[0 + l] = "" + board.shorts[id] / 10 + " 段 " + board.shorts[id] % 10 + " 级";
								}
								else {
									board.names[0 + l] = "" + board.shorts[id] % 10 + " 级";
								}
								board.names[1 + l] = "攻: ";
								board.names[1 + l] = board.names[1 + l] + "" + ByteUtil.toUnsigned(board.oData[id]);
								board.names[1 + l] = board.names[1 + l] + " +" + board.computeLength4(board.pData[id], number);
							}
							else {
								if (board.shorts[id] / 10 > 0) {
									board.names[0 + l] = "" + board.shorts[id] / 10 + " 段 " + board.shorts[id] % 10 + " 级";
								}
								else {
									board.names[0 + l] = "" + board.shorts[id] % 10 + " 级";
								}

								board.names[1 + l] = "防: ";
								board.names[1 + l] = board.names[1 + l] + "" + ByteUtil.toUnsigned(board.oData[id]);
								board.names[1 + l] = board.names[1 + l] + " +" + board.computeLength2(board.pData[id], number);
							}
							board.names[2 + l] = "" + "强化: " + number;
							board.names[3 + l] = "";
							switch (board.pData[id])
							{
							case 1: // 珍贵
								board.names[3 + l] += "珍贵 ";
								break;

							case 2: // 现金
								board.names[3 + l] += "现金 ";
								break;

							case 0: // 普通
								board.names[3 + l] += "普通 ";
								break;

							case 3: // 传言
								board.names[3 + l] += "传言 ";
								break;

							case 4: // 四
								board.names[3 + l] += "4 ";
								break;
							}
							if (state > 0) {
								switch (state / 100)
								{
								case 1: // 攻击
									board.names[3 + l] = board.names[3 + l] + " 攻击 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								// 暴击
								case 3:
									board.names[3 + l] = board.names[3 + l] + " 暴击 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								// 抵抗
								case 4:
									board.names[3 + l] = board.names[3 + l] + " 抵抗 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								// 防御
								case 2:
									board.names[3 + l] = board.names[3 + l] + " 防御 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								// 敏捷
								case 9:
									board.names[3 + l] = board.names[3 + l] + " 敏捷 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								// 回避
								case 5:
									board.names[3 + l] = board.names[3 + l] + " 回避 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								// 内力
								case 7:
									board.names[3 + l] = board.names[3 + l] + " 内力 +" + board.scaleValue(board.pData[id], state % 100) * 10;
									break;

								// 体力
								case 6:
									board.names[3 + l] = board.names[3 + l] + " 体力 +" + board.scaleValue(board.pData[id], state % 100) * 10;
									break;

								// 力量
								case 8:
									board.names[3 + l] = board.names[3 + l] + " 力量 +" + board.scaleValue(board.pData[id], state % 100);
									break;
								}

							}
							else {
								board.names[3 + l] += " 0";
							}

						}
					}
					else if (board.parts[0] == 2) {
						board.offset = index + l + 1;
						first = l + 1;
						board.names = new String[board.offset];
						board.names[l] = "" + (board.parts[1] + 1) + " 等级";
					}
					else {
						board.offset = index + l;
						first = l;
						board.names = new String[board.offset];
					}
					if (situation == 20) {
						int i3 = 1;
						// A discount halves the base before the ratio is applied, with integer
						// division at each step. A limit of 100 shows 80 or 25, and with the
						// discount 40 or 12.
						if (discounted) {
							i3 = 2;
						}
						if (board.parts[0] == 1) {
							board.names[0] = "价格: " + (board.limits[id] / i3) * 4 / 5;
						}
						else {
							board.names[0] = "价格: " + (board.limits[id] / i3) / 4;
						}
					}
					else if (situation == 21) {
						int i4 = 1;
						if (discounted) {
							i4 = 2;
						}
						if (shopScreen != null && shopScreen.inventory != null && shopScreen.inventory.menuType == 3) {
							// The buy price is four times the base, so 100 shows 400, or 200 with
							// the discount. The token amount is added only when oRows is 3.
							board.names[0] = "价格:" + (board.limits[id] / i4) * 4 + " 令牌:" + getBonusValue(id);
						}
						else {
							board.names[0] = "价格:" + (board.limits[id] / i4) * 4;
						}
					}
				}
				else {
					board.offset = index;
					first = 0;
					if (situation == 13) {
						board.offset = index + 1;
						first = 1;
					}
					board.names = new String[board.offset];
				}
				board.cursor = 0;
				board.title = null;
				board.title = decodeUtf8(chaGq, nameLen);
				for (i2 = first; i2 < board.offset; i2++) {
					inputstream3.read(buffer, 0, 1);
					final byte[] line = new byte[buffer[0]];
					inputstream3.read(line, 0, buffer[0]);
					board.names[i2] = decodeUtf8(line, buffer[0]);
				}
				// Slot 0 was skipped by the loop because first is 1, so it is set to an empty line
				// here.
				if (situation == 13) {
					board.names[0] = "";
				}
				break;
			case 16:
				inputstream3 = Player2.openResource(getClass(), "/dat/quest0.gqt");
				// Fixed 48-byte records: a 4-byte header followed by 11 ints. For id = 2, the read
				// starts at byte 96.
				inputstream3.skip(id * 48);
				inputstream3.read(shopScreen.codes, 0, 4);
				final byte[] questSrc = new byte[44];
				inputstream3.read(questSrc, 0, 44);
				int chapter = 0;
				for (i = 0x0; i < 11; ++i) {
					shopScreen.itemIds[i] = ByteUtil.readInt(questSrc, chapter);
					chapter += 4;
				}
				break;
			case 17:
				if (gold2 == 0) {
					inputstream3 = Player2.openResource(getClass(), "/dat/quest1.gqt");
				}
				else if (gold2 == 1) {
					inputstream3 = Player2.openResource(getClass(), "/dat/quest2.gqt");
				}
				// A one-byte count, then every 4-byte header, then every 44-byte block of 11 ints.
				// The two groups are stored one after the other, not interleaved.
				inputstream3.read(buffer, 0, 1);
				shopScreen.questCount = buffer[0];
				shopScreen.flags = new byte[buffer[0]];
				shopScreen.itemParams = new byte[buffer[0]][4];
				shopScreen.questData = new int[buffer[0]][11];
				for (i = 0; i < shopScreen.questCount; i++) {
					shopScreen.flags[i] = 0;
					inputstream3.read(shopScreen.itemParams[i], 0, 4);
				}
				for (i = 0; i < shopScreen.questCount; i++) {
					final byte[] statSrc = new byte[0x2c];
					inputstream3.read(statSrc, 0, 0x2c);
					int chapter_2 = 0;
					for (i2 = 0x0; i2 < 11; ++i2) {
						shopScreen.questData[i][i2] = ByteUtil.readInt(statSrc, chapter_2);
						chapter_2 += 4;
					}
				}
				break;
			case 19:
				inputstream3 = Player2.openResource(getClass(), "/dat/scenario.gsn");
				inputstream3.skip(id * 4);
				inputstream3.read(buffer, 0, 4);
				inputstream3.skip(ByteUtil.readInt(buffer, 0));
				// Three header bytes: a kind, an id or chapter, and the number of 8-byte entries
				// that follow.
				inputstream3.read(buffer, 0, 3);
				// A negative id byte ends the load with no entries, except for scenario 0.
				if ((buffer[1] < 0) && (id != 0)) {
					shopScreen.script.count = 0;
					break;
				}
				if (buffer[0] == 0) {
					// For kind 0, a non-negative id byte must match the current chapter.
					if ((buffer[1] > -1) && (shopScreen.lastIndex != buffer[1])) {
						shopScreen.script.count = 0;
						break;
					}
					for (i = 0; i < 5; i++) {
						if ((shopScreen.equipped[i] == 0) && state != 1) {
							// The first empty slot gets 229 - id, cast to a byte. For id = 5, that
							// gives 224, which is stored as -32. A state of 1 leaves the slots
							// unchanged.
							shopScreen.equipped[i] = (byte)(229 - id);
							break;
						}
					}
				}
				else {
					boolean flag = false;
					for (i = 0; i < shopScreen.cursor; i++) {
						if ((shopScreen.effectValue[i] != buffer[0]) || (buffer[1] <= -1) || (shopScreen.effectType[i] != buffer[1])) {
							continue;
						}
						flag = true;
						shopScreen.cooldownBytes[i] = (byte)(229 - id);
						break;
					}
					// If no listed kind and id pair matches, the scenario loads with no entries.
					if (!flag) {
						shopScreen.script.count = 0;
						break;
					}
				}
				shopScreen.script.count = buffer[2];
				shopScreen.script.opcodes = new byte[buffer[2]];
				shopScreen.script.args = new int[buffer[2]];
				shopScreen.script.paramA = new byte[buffer[2]];
				shopScreen.script.paramB = new byte[buffer[2]];
				shopScreen.script.paramC = new byte[buffer[2]];
				for (i = 0; i < shopScreen.script.count; i++) {
					final byte[] entry = new byte[8];
					inputstream3.read(entry, 0, 8);
					// Entry layout: a kind byte, a 4-byte int at offset 1, then three flag bytes.
					shopScreen.script.opcodes[i] = entry[0];
					shopScreen.script.args[i] = ByteUtil.readInt(entry, 1);
					shopScreen.script.paramA[i] = entry[5];
					shopScreen.script.paramB[i] = entry[6];
					shopScreen.script.paramC[i] = entry[7];
				}
				break;
			}
			inputstream3.close();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		finally {
			// The finally block also closes the stream when a read throws before the close above
			// is reached.
			try {
				if (inputstream3 != null) {
					inputstream3.close();
				}
			}
			catch (Exception ex2) { }
		}
		System.gc();
	}

    boolean redraw;

    /**
     * Reads an image pack from "/img/": a 4-byte count, then one 4-byte length per image, then the
     * image bytes in that order. Only IOException is caught here; other failures reach the caller.
     */
    public void loadImages(int type, String name, int index, int offset) {
        InputStream is = null;
        try {
            is = Player2.openResource(this.getClass(), "/img/" + name);
            byte[] tmp = new byte[4];
            is.read(tmp, 0, 4);
            int count = RecordStoreUtil.readInt(tmp, 0);

            // Types 2, 3, 12, 13, 14, 15 and 17 write into arrays that already exist, so those
            // arrays must be allocated before this call. Types not listed leave target null.
            Image[] target = null;
            switch (type) {
            case 0:
                this.shopScreen.spriteImages[index] = new Image[count];
                target = this.shopScreen.spriteImages[index];
                break;
            case 1:
                this.shopScreen.effectSheets[index] = new Image[count];
                target = this.shopScreen.effectSheets[index];
                break;
            case 2:
                target = this.shopScreen.spriteImages[index];
                break;
            case 3:
                target = this.shopScreen.tileImages;
                break;
            case 6:
                this.shopScreen.inventory.imageSets[index] = new Image[count];
                target = this.shopScreen.inventory.imageSets[index];
                break;
            case 7:
                this.shopScreen.effectImages = new Image[count];
                target = this.shopScreen.effectImages;
                break;
            case 8:
                this.shopScreen.panelImages = new Image[count];
                target = this.shopScreen.panelImages;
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
                target = this.shopScreen.extraImages;
                break;
            case 13:
                target = this.bgImages;
                break;
            case 14:
                target = this.shopScreen.lowObjectImages;
                break;
            case 15:
                target = this.shopScreen.highObjectImages;
                break;
            case 16:
                this.menuScreen.images[index] = new Image[count];
                target = this.menuScreen.images[index];
                break;
            case 17:
                target = heroImages;
                break;
            case 18:
                this.shopScreen.spriteImages[index] = new Image[1];
                target = this.shopScreen.spriteImages[index];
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
                this.shopScreen.bonusImages = new Image[count];
                target = this.shopScreen.bonusImages;
                break;
            case 22:
                this.menuScreen.imageRow = new Image[count];
                target = this.menuScreen.imageRow;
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

            // Skips the first offset images and decodes only entry offset. The result goes into
            // slot index, except type 18, which always uses slot 0 of its one-slot array.
            if (singleRead) {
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
                    // Types that allocate exactly count slots need offset 0, or the last images
                    // land past the end of the array.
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

    public void handleKeyCode(int keyCode) {
        switch (keyCode) {
        case -3:
        case Canvas.KEY_NUM4:
            // Rows wrap within 0 to 8, and every move reloads through loadData(22, ...).
            this.dataSize--;
            if (this.dataSize < 0) {
                this.dataSize = 8;
            }
            this.loadData(22, this.dataSize, 0, 0);
            break;
        case -4:
        case Canvas.KEY_NUM6:
            this.dataSize++;
            if (this.dataSize > 8) {
                this.dataSize = 0;
            }
            this.loadData(22, this.dataSize, 0, 0);
            break;
        case -2:
        case Canvas.KEY_NUM8:
            if (this.menuScreen != null) {
                // The scroll step is 4 while menuScreen is set and 5 otherwise.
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
            // Leaving clears the highlight. cursor picks which screen gets its state reset, and
            // then it is cleared too.
            this.dataSize = -1;
            if (this.cursor == 0) {
                this.menuScreen.subState = -1;
            } else if (this.cursor == 1) {
                this.shopScreen.inventory.selectedIndex = -1;
            }
            this.cursor = -1;
            break;
        }
    }

    public void handleKeyNavigation(int keyCode) {
        switch (keyCode) {
        case -1:
        case Canvas.KEY_NUM2:
            // Three rows, wrapping within 0 to 2.
            this.dataSize--;
            if (this.dataSize < 0) {
                this.dataSize = 2;
            }
            break;
        case -2:
        case Canvas.KEY_NUM8:
            this.dataSize++;
            if (this.dataSize > 2) {
                this.dataSize = 0;
            }
            break;
        case -6:
            this.dataSize = -1;
            break;
        }
    }

    public void handleMenuKey(int keyCode) {
        switch (keyCode) {
        case -1:
        case Canvas.KEY_NUM2:
            this.dataSize--;
            if (this.dataSize < 0) {
                this.dataSize = 2;
            }
            break;
        case -2:
        case Canvas.KEY_NUM8:
            this.dataSize++;
            if (this.dataSize > 2) {
                this.dataSize = 0;
            }
            break;
        case -3:
        case Canvas.KEY_NUM4:
            // saveBuf holds one setting per row. Rows 0 and 1 toggle between 0 and 1, and row 2
            // cycles through 0 to 2.
            this.saveBuf[this.dataSize]--;
            if (this.dataSize == 0) {
                // Stepping down from 0 wraps to 1 and turns music on. Reaching 0 stops the MIDI
                // and turns music off.
                if (this.saveBuf[this.dataSize] < 0) {
                    this.saveBuf[this.dataSize] = 1;
                    this.menuPanel.musicOn = true;
                } else {
                    this.menuPanel.stopMidi();
                    this.menuPanel.musicOn = false;
                }
            } else if (this.dataSize == 1) {
                if (this.saveBuf[this.dataSize] < 0) {
                    this.saveBuf[this.dataSize] = 1;
                }
                if (this.saveBuf[this.dataSize] == 0) {
                    this.menuPanel.vibrationOn = false;
                } else {
                    this.menuPanel.vibrationOn = true;
                    // A 500 ms vibration confirms that vibration is on.
                    this.menuPanel.vibrate(500);
                }
            } else if (this.dataSize == 2) {
                if (this.saveBuf[this.dataSize] < 0) {
                    this.saveBuf[this.dataSize] = 2;
                }
            }
            break;
        case -4:
        case Canvas.KEY_NUM6:
            this.saveBuf[this.dataSize]++;
            if (this.dataSize == 0) {
                // Stepping up past 1 wraps to 0, so music stops.
                if (this.saveBuf[this.dataSize] > 1) {
                    this.saveBuf[this.dataSize] = 0;
                    this.menuPanel.stopMidi();
                    this.menuPanel.musicOn = false;
                } else {
                    this.menuPanel.musicOn = true;
                }
            } else if (this.dataSize == 1) {
                if (this.saveBuf[this.dataSize] > 1) {
                    this.saveBuf[this.dataSize] = 0;
                }
                if (this.saveBuf[this.dataSize] == 0) {
                    this.menuPanel.vibrationOn = false;
                } else {
                    this.menuPanel.vibrationOn = true;
                    this.menuPanel.vibrate(500);
                }
            } else if (this.dataSize == 2) {
                if (this.saveBuf[this.dataSize] > 2) {
                    this.saveBuf[this.dataSize] = 0;
                }
            }
            break;
        case -6:
            this.dataSize = -1;
            // Leaving the settings applies the speed, then accessSettings(2). On cursor 0 it also
            // drops menuScreen.sprites[1].
            this.setFrameDelay();
            this.accessSettings(2);
            if (this.cursor == 0) {
                this.menuScreen.subState = -1;
                this.menuScreen.sprites[1] = null;
            } else if (this.cursor == 1) {
                this.shopScreen.inventory.selectedIndex = -1;
            }
            this.cursor = -1;
            break;
        }
    }

    public void scrollUp(int n) {
        this.board.cursor -= n;
        if (this.board.cursor < 0) {
            // Wrapping from the top lands on the start of the last page: maxLine 13 with n 4 gives
            // (12 / 4) * 4 = 12. maxLine 0 gives 0.
            this.board.cursor = (this.board.offset - 1) / n;
            this.board.cursor *= n;
        }
    }

    public void scrollDown(int n) {
        this.board.cursor += n;
        System.out.println("m_pObjDB.m_nStrInfoSLine : " + this.board.cursor);
        System.out.println("m_pObjDB.m_nStrInfoMaxLine : " + this.board.offset);
        // Past the last line, the list wraps back to the first.
        if (this.board.cursor >= this.board.offset) {
            this.board.cursor = 0;
        }
    }

    public void scrollBy(int n) {
        this.board.cursor += n;
        int countPerPage = 0;
        int total = this.board.offset;
        // The wrap happens only once startLine goes beyond maxLine, so startLine may equal
        // maxLine.
        if (this.board.cursor > total) {
            this.board.cursor = 0;
        }
    }

    public void startGame() {
        // savedIndex must be read before dataSize is cleared to -1.
        this.savedIndex = this.dataSize;
        this.dataSize = -1;
        this.menuScreen.subState = -1;
        this.dirty2 = true;
        this.gold2 = this.charIndex;
        this.menuScreen.releaseTables();
        this.menuScreen.ready = false;
        this.menuScreen.lastSelection = -1;
        this.menuScreen.byteTable = new byte[1][];
        this.menuScreen.intTable = new int[1][];
        this.menuScreen.tick = 0;
        this.menuScreen.lastKey = 0;
        this.musicOn = true;
        this.sfxOn = true;
        this.bgFrame = 0;
        // The state changes last, after the menu tables and flags are reset.
        changeState(9);
    }

    public void handleKeyAction(int type, int keyCode) {
        // Keys are ignored while Player2 reports busy.
        if (Player2.isBlocked()) {
            return;
        }
        switch (keyCode) {
        case -7:
        case -5:
        case Canvas.KEY_NUM5:
            // select / confirm
            if (type == 0) {
                // In type 0, a negative dataSize means no slot is chosen yet, so confirming only
                // shows a message.
                if (this.dataSize < 0) {
                    this.setMessage(0x62, 2);
                    break;
                }
                this.savedIndex = this.dataSize;
                // An occupied slot is not overwritten. It only shows a message.
                if (this.hasSave(this.dataSize)) {
                    this.setMessage(0x78, 2);
                    break;
                }
                this.startGame();
            } else if (type == 1) {
                if (this.hasSave(this.dataSize)) {
                    this.savedIndex = this.dataSize;
                    this.loadSlot();
                } else {
                    this.setMessage(0x2b, 0);
                }
            } else {
                if (this.hasSave(this.dataSize)) {
                    this.setMessage(0x2a, 1);
                } else {
                    // delay is set before the message is raised.
                    this.delay = 100;
                    this.setMessage(0x59, 1);
                }
            }
            break;

        case -4:
        case Canvas.KEY_NUM6:
            if (type == 0) {
                if (this.dataSize < 0) {
                    // Left and right change the character only while no slot is highlighted, but
                    // stats are rerolled either way.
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
                if (this.dataSize < 0) {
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
            // Up and down move in types 1 and 2, and in type 0 only once a slot is chosen. The
            // type 0 character row stays put.
            if (type != 1 && (type != 0 || this.dataSize <= -1) && type != 2) {
                break;
            }
            this.dataSize++;
            if (this.dataSize > 2) {
                this.dataSize = 0;
            }
            break;

        case -1:
        case Canvas.KEY_NUM2:
            if (type != 1 && (type != 0 || this.dataSize <= -1) && type != 2) {
                break;
            }
            this.dataSize--;
            if (this.dataSize < 0) {
                this.dataSize = 2;
            }
            break;

        // 42 is Canvas.KEY_STAR. It rerolls the stats of the current character.
        case 42:
            if (type == 0) {
                this.menuScreen.rollStats(this.charIndex);
            }
            break;
        }
    }

    public void loadSlot() {
        // cachedBoard keeps five ints per slot: slot 2 uses entries 10 to 14. Entry 1 sets gold2
        // to 0 or 1. When entry 4 is -1, bgFrame comes from entry 3 and mpValue is reset.
        if (this.cachedBoard[1 + (this.savedIndex * 5)] == 0) {
            this.gold2 = 0;
        } else {
            this.gold2 = 1;
        }
        if (this.cachedBoard[4 + (this.savedIndex * 5)] == -1) {
            this.bgFrame = (byte) this.cachedBoard[3 + (this.savedIndex * 5)];
            this.mpValue = 0;
        }
        this.menuScreen.lastSelection = -1;
        this.menuScreen.tick = 0;
        this.menuScreen.lastKey = 0;
        // A loaded game starts with musicOn and sfxOn false, while startGame sets both true.
        this.musicOn = false;
        this.sfxOn = false;
        changeState(9);
    }

    public void drawTextList(int x, int y, int lineH, int visible, int shiftX, int shiftY,
            int type, boolean selected) {
        int row = 0;
        int total;
        int visEnd;
        // Types 6 (outside currentLevel) and 8 spend row 0 on the title and show lines[idx - 1]
        // after it, so they count one row more than maxLine.
        if (type == 6 && this.shopScreen != null
                && !this.shopScreen.inventory.popupOpen || type == 8) {
            total = this.board.offset + 1;
            visEnd = this.board.cursor + visible;
            if (visEnd > total) {
                visEnd = total;
            }
        } else {
            total = this.board.offset;
            visEnd = this.board.cursor + visible;
            if (visEnd > total) {
                visEnd = total;
            }
        }

        for (int idx = this.board.cursor; idx < visEnd; idx++) {
            if (type == 0) {
                this.drawTextLeft(this.board.names[idx],
                        x + 16 + 1 + 5, y + row * 20 + lineH + 6, 16252878);
            } else if (type == 1) {
                this.drawTextLeft(this.board.names[idx], x, y + row * 20 + lineH, 7216689);
            } else if (type == 2) {
                if (this.shopScreen.inventory.slotIndex == 1) {
                    // slotMode 1 chooses between itemIds and altItemIds, and hasError is used as
                    // the index into the chosen array.
                    this.drawTextCentered(this.board.title, 0,
                            y - 40 + lineH + 5 + 4 + 3,
                            this.getLevelColor(this.itemIds[this.shopScreen.inventory.selectedIndex]));
                } else {
                    this.drawTextCentered(this.board.title, 0,
                            y - 40 + lineH + 5 + 4 + 3,
                            this.getLevelColor(this.altItemIds[this.shopScreen.inventory.selectedIndex]));
                }
                this.drawTextLeft(this.board.names[idx],
                        x - 2, y + row * 20 + lineH + 5 + 4 - 1, 7216689);
            } else if (type == 3) {
                if (selected) {
                    this.drawTextLeft(this.board.names[idx],
                            x - 2, y + row * 20 + lineH + 5, 16045535);
                } else {
                    this.drawTextLeft(this.board.names[idx],
                            x - 2, y + row * 20 + lineH + 5, 7216689);
                }
            } else if (type == 4 || type == 9) {
                this.drawTextLeft(this.board.names[idx],
                        x - 2, y + row * 20 + lineH + 5, 7216689);
            } else if (type == 5) {
                this.drawTextLeft(this.board.names[idx],
                        x + 10 + 5, y + row * 20 + lineH - 10 + 3, 13024908);
            } else if (type == 6) {
                int ay = 0;
                if (this.shopScreen.inventory.popupOpen) {
                    int ad = 12;
                    if (this.shopScreen.inventory.selectedIndex < 0) {
                        this.drawTextCentered(this.board.title, 0,
                                y - 0 + lineH + 5 + 4,
                                this.getLevelColor(this.cachedSlots[this.shopScreen.inventory.slotIndex - 1]));
                    } else {
                        this.drawTextCentered(this.board.title, 0,
                                y - 0 + lineH + 5 + 4,
                                this.getLevelColor(this.itemIds[this.indexMap[this.shopScreen.inventory.selectedIndex]]));
                    }
                    this.drawTextLeft(this.board.names[idx],
                            x - 2, y + row * 20 + lineH + 5 + 24 + ad, 7216689);
                } else if (idx == 0) {
                    if (this.shopScreen.inventory.selectedIndex < 0) {
                        this.drawTextCentered(this.board.title, 0,
                                y - 0 + lineH + 5 + 4,
                                this.getLevelColor(this.cachedSlots[this.shopScreen.inventory.slotIndex - 1]));
                    } else {
                        this.drawTextCentered(this.board.title, 0,
                                y - 0 + lineH + 5 + 4,
                                this.getLevelColor(this.itemIds[this.indexMap[this.shopScreen.inventory.selectedIndex]]));
                    }
                    this.drawTextLeft(this.board.names[0],
                            x - 2, y + 20 + lineH + 5 + 4 + ay, 7216689);
                } else {
                    this.drawTextLeft(this.board.names[idx - 1],
                            x - 2, y + row * 20 + lineH + 5 + 4 + ay, 7216689);
                }
            } else if (type == 7) {
                this.drawTextLeft(this.board.names[idx],
                        x - 2, y + row * 20 + lineH + 5, 16242654);
            } else if (type == 8) {
                if (idx == 0) {
                    if (this.shopScreen.inventory.slotIndex == 1) {
                        this.drawTextCentered(this.board.title, 0,
                                y - 0 + lineH + 5 + 4,
                                this.getLevelColor(this.itemIds[this.shopScreen.inventory.selectedIndex]));
                    } else {
                        this.drawTextCentered(this.board.title, 0,
                                y - 0 + lineH + 5 + 4,
                                this.getLevelColor(this.altItemIds[this.shopScreen.inventory.selectedIndex]));
                    }
                    this.drawTextLeft(this.board.names[0],
                            x - 2, y + 20 + lineH + 5 + 4, 7216689);
                } else {
                    this.drawTextLeft(this.board.names[idx - 1],
                            x - 2, y + row * 20 + lineH + 5 + 4, 7216689);
                }
            }
            row++;
        }

        // Rounds up, so 7 rows with 3 visible give 3 pages. visible must not be zero.
        int pages = total / visible;
        if (total % visible > 0) {
            pages++;
        }

        int pageCur = 0;
        if (type == 5 || type == 0 || type == 4 || type == 6 || type == 2) {
            // One-based page of the first visible row, rounded up: startLine 3 with visible 3
            // gives 4 / 3 = 1, plus 1 for the remainder, so page 2.
            pageCur = (this.board.cursor + 1) / visible;
            if ((this.board.cursor + 1) % visible > 0) {
                pageCur++;
            }
            // row is no longer needed as a counter here. It becomes a vertical offset that lifts
            // the type 5 page counter by 14 pixels in two-row lists.
            if (visible == 2) {
                row = -14;
            }
        }

        if (selected) {
            if (type == 0) {
                if (pages > 1) {
                    // The bar divisors (4, 2, 5, 3) turn startLine into a page index. This only
                    // holds when the list scrolls by that many lines.
                    this.drawRectAt(x + 14 - 5, y + lineH - 5, 142, 98, 11440739);
                    this.drawProgressBar(x + 104 + 13 + 23, y + lineH, 6, 88, 1,
                            1154265, 11440739, 0, pages, this.board.cursor / 4);
                }
            } else if (type == 3) {
                if (pages > 1) {
                    this.drawProgressBar(x + 135 + 30, y + lineH - 11, 5, 43, 0,
                            16230979, 0, 0, pages, this.board.cursor / 2);
                }
            } else if (type == 4) {
                if (pages > 1) {
                    if (this.shopScreen.inventory.detailOpen) {
                        this.drawProgressBar(x + 106 + 33 + 24, y + lineH - 2 + 4, 5, 85, 0,
                                16230979, 0, 0, pages, this.board.cursor / 5);
                    } else {
                        this.drawProgressBar(x + 106 + 15, y + lineH - 2 + 8, 5, 85, 0,
                                16230979, 0, 0, pages, this.board.cursor / 5);
                    }
                }
            } else if (type == 5) {
                // current page / total pages
                this.drawDigits(this.images[1],
                        91 + x - 3 + 15, -10 + lineH + y + row + 10,
                        5, 7, pageCur, -1, -1);
                // Draws the 5x7 cell at x 50 of the digit strip between the two numbers.
                this.drawImageClipped(this.images[1],
                        96 + x - 3 + 15, -10 + lineH + y + row + 10,
                        50, 0, 5, 7);
                this.drawDigits(this.images[1],
                        102 + x - 3 + 15, -10 + lineH + y + row + 10,
                        5, 7, pages, 1, -1);
                if (pages > 1) {
                    this.drawProgressBar(x + 74 + 48, y + lineH + 32 - 38, 4, 32, 0,
                            16230979, 4144959, 0, pages, this.board.cursor / 2);
                }
            } else if (type == 7) {
                if (pages > 1) {
                    this.drawProgressBar(x + 135 + 35, y + lineH - 11, 5, 43, 0,
                            16230979, 0, 0, pages, this.board.cursor / 2);
                }
            } else if (type != 8 && type != 6) {
                if (type == 9 && pages > 1) {
                    this.drawProgressBar(x + 138 + 4 + 28, y + lineH - 13 + 3, 5, 38, 0,
                            16230979, 0, 0, pages, this.board.cursor / 2);
                }
            } else if (pages > 1) {
                if (type == 8) {
                    this.drawProgressBar(x + 74 + 15 + 52 + 30, y + lineH + 32 - 23 + 10, 4, 32, 0,
                            16749056, 6763520, 513, pages, this.board.cursor / 3);
                } else if (type == 6) {
                    this.drawProgressBar(x + 74 + 15 + 52 + 25, y + lineH + 32 - 23, 4, 52, 0,
                            16749056, 6763520, 513, pages, this.board.cursor / 3);
                }
            }
        } else if (this.shopScreen.inventory.popupOpen && pages > 1) {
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

        // Only types 0, 1, 2 and 5 get the two markers, placed 8 pixels apart. Type 5 shifts them
        // 10 pixels right.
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

    int maxMp;
    int[] extras;
    byte subState;
    static final int IMAGE_SLOTS = 11;
    TimedNode[] portraits;
    boolean exiting;
    boolean finished;
    byte[] flagData;
    String titleText;
    int[] lineCounts;
    int saveVersion;
    int checksum;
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

        if (shop.state == 21 && loadPhase == loadPhase0) {
            // Fast mode starts phase 1 instead of 5.
            shopScreen.startCountdown(fastMode ? steps - 4 : steps);
            shopScreen.columnCount = 1;
            setMessage(7, 0);
        } else if (loadPhase > 0 && loadPhase < 3) {
            // Phase 1 reaches this branch only outside scene type 21.
            shopScreen.processCommand();
        } else if (loadPhase == loadPhase1) {
            // Phase -2 is leaving: both flags are set before the switch to state 9.
            exiting = true;
            finished = true;
            changeState(9);
        }

        if (shopScreen.refreshPending) {
            shopScreen.refreshQuests();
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
                    shopScreen.selected = shopScreen.player.next;
                }

                // 此状态下不加载对话，直接返回
                if (shopScreen != null && shopScreen.state == loadPhase3 && shopScreen.script.pending) {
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
                        portraits[i] = shopScreen.findActorByKind(charId % 10000 / 10);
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
            RecordStoreUtil.writeInt(data, idx, shopScreen.player.startDelay);
            idx += 4;
            data[idx++] = bgFrame;
            data[idx++] = shopScreen.state;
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
                        + shopScreen.questCount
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

        RecordStoreUtil.writeInt(data, idx, shopScreen.player.elapsed);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, shopScreen.stats[2]);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, shopScreen.stats[3]);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, shopScreen.player.duration);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, shopScreen.count);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, shopScreen.maxMana);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, shopScreen.maxEnergy);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, shopScreen.levelIndex);
        idx += 4;

        data[idx++] = arrangement;

        for (int i = 0; i < 5; i++) {
            RecordStoreUtil.writeInt(data, idx, shopScreen.statusTimers[i]);
            idx += 4;
        }

        for (int i = 0; i < 2; i++) {
            RecordStoreUtil.writeInt(data, idx, shopScreen.buffs[i]);
            idx += 4;

            data[idx++] = (byte) shopScreen.buffTurns[i];
        }

        for (int i = 0; i < entryCount; i++) {
            RecordStoreUtil.writeInt(data, idx, altItemIds[i]);
            idx += 4;

            data[idx++] = (byte) entryFlags[i];
        }

        for (int i = 0; i < 15; i++) {
            RecordStoreUtil.writeInt(data, idx, shopScreen.stats[i]);
            idx += 4;
        }

        for (int i = 0; i < 28; i++) {
            RecordStoreUtil.writeInt(data, idx, shopScreen.masteryLevels[i]);
            idx += 4;
            RecordStoreUtil.writeInt(data, idx, shopScreen.skillCooldowns[i]);
            idx += 4;
            RecordStoreUtil.writeInt(data, idx, shopScreen.practice[i]);
            idx += 4;
        }

        RecordStoreUtil.writeInt(data, idx, shopScreen.equipment[step]);
        idx += 4;

        data[idx++] = (byte) shopScreen.equipment[1];
        data[idx++] = (byte) shopScreen.equipment[2];

        RecordStoreUtil.writeInt(data, idx, shopScreen.equipment[3]);
        idx += 4;

        RecordStoreUtil.writeInt(data, idx, shopScreen.equipment[4]);
        idx += 4;

        for (int i = 0; i < 4; i++) {
            data[idx++] = ids[i];
            RecordStoreUtil.writeInt(data, idx, values[i]);
            idx += 4;
            RecordStoreUtil.writeInt(data, idx, extras[i]);
            idx += 4;
        }

        for (int i = 0; i < 5; i++) {
            data[idx] = shopScreen.effectType[i];
            data[idx + 1] = shopScreen.effectValue[i];
            data[idx + 2] = shopScreen.counts[i];
            data[idx + 3] = shopScreen.cooldownBytes[i];
            idx += 4;
        }

        System.arraycopy(shopScreen.flags, 0, data, idx, shopScreen.questCount);
        idx += shopScreen.questCount;

        for (int i = 0; i < 5; i++) {
            data[idx++] = shopScreen.equipped[i];
        }

        RecordStoreUtil.writeInt(data, idx, shopScreen.phase);
        idx += 4;

        data[idx++] = shopScreen.modeFlag;
        data[idx++] = shopScreen.spawnState;
        RecordStoreUtil.writeInt(data, idx, shopScreen.selectedMode);
        idx += 4;

        data[idx++] = shopScreen.lastIndex;
        data[idx++] = shopScreen.selection;
        data[idx++] = shopScreen.columnCount;
        data[idx++] = shopScreen.direction;
        data[idx++] = shopScreen.mainQuestProgress;

        data[idx++] = (byte) shopScreen.mapRow;
        data[idx++] = (byte) shopScreen.mapColumn;

        RecordStoreUtil.writeInt(data, idx, shopScreen.level);
        idx += 4;

        data[idx++] = dataFlag;

        // 保存至 RecordStore
        RecordStoreUtil.saveRecord(fileName, savedIndex, saveType, data, 0, data.length);
    }


    public boolean hasAnySave() {
        if (Player2.isBlocked()) return false;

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
        if (Player2.isBlocked())
            return;

        // 清除该存档槽的类型标记
        saveBuf[8 + savedIndex * 2] = 0;
        saveBuf[9 + savedIndex * 2] = 0;

        // 写入设置
        accessSettings(2);

        cachedBoard[0 + savedIndex * 5] = 0;
    }

    boolean highRes;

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
        if (saveBuf[9 + savedIndex * 2] == 1) {
            length2 = 3;
        } else {
            length2 = 4;
        }
        byte[] data = RecordStoreUtil.loadRecord(path, savedIndex, length2);
        if (mode == 0) {
            charIndex = RecordStoreUtil.readInt(data, pos);
            pos += 4;
            shopScreen.player.startDelay = RecordStoreUtil.readInt(data, pos);
            pos += 4;
            bgFrame = data[pos++];
            shopScreen.state = data[pos++];
        } else {
            cachedBoard[1 + savedIndex * 5] = RecordStoreUtil.readInt(data, pos);
            pos += 4;
            cachedBoard[2 + savedIndex * 5] = RecordStoreUtil.readInt(data, pos);
            pos += 4;
            cachedBoard[3 + savedIndex * 5] = data[pos++];
            cachedBoard[4 + savedIndex * 5] = data[pos++];
            // Marks this page's five-int summary as filled. drawItemList shows the stored values
            // only when this is 1.
            cachedBoard[0 + savedIndex * 5] = 1;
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
        if (saveBuf[8 + savedIndex * 2] == 1) {
            checksum2 = 1;
        } else {
            checksum2 = 2;
        }
        byte[] data = RecordStoreUtil.loadRecord(path, savedIndex, checksum2);
        saveVersion = RecordStoreUtil.readInt(data, length);
        length += 4;
        checksum = RecordStoreUtil.readInt(data, length);
        length += 4;
        bgTileX = RecordStoreUtil.readInt(data, length);
        length += 4;
        shopScreen.player.elapsed = RecordStoreUtil.readInt(data, length);
        length += 4;
        shopScreen.stats[2] = RecordStoreUtil.readInt(data, length);
        length += 4;
        shopScreen.stats[3] = RecordStoreUtil.readInt(data, length);
        length += 4;
        shopScreen.player.duration = RecordStoreUtil.readInt(data, length);
        length += 4;
        shopScreen.count = RecordStoreUtil.readInt(data, length);
        length += 4;
        shopScreen.maxMana = RecordStoreUtil.readInt(data, length);
        length += 4;
        shopScreen.maxEnergy = RecordStoreUtil.readInt(data, length);
        length += 4;
        shopScreen.levelIndex = RecordStoreUtil.readInt(data, length);
        length += 4;
        arrangement = data[length++];
        for (int i = 0; i < 5; i++) {
            shopScreen.statusTimers[i] = RecordStoreUtil.readInt(data, length);
            length += 4;
        }
        for (int i = 0; i < 2; i++) {
            shopScreen.buffs[i] = RecordStoreUtil.readInt(data, length);
            length += 4;
            shopScreen.buffTurns[i] = data[length++];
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
            shopScreen.stats[i] = RecordStoreUtil.readInt(data, length);
            length += 4;
        }
        for (int i = 0; i < 28; i++) {
            shopScreen.masteryLevels[i] = RecordStoreUtil.readInt(data, length);
            length += 4;
            shopScreen.skillCooldowns[i] = RecordStoreUtil.readInt(data, length);
            length += 4;
            shopScreen.practice[i] = RecordStoreUtil.readInt(data, length);
            length += 4;
        }
        shopScreen.equipment[0] = RecordStoreUtil.readInt(data, length);
        length += 4;
        shopScreen.equipment[1] = data[length++];
        shopScreen.equipment[2] = data[length++];
        shopScreen.equipment[3] = RecordStoreUtil.readInt(data, length);
        length += 4;
        shopScreen.equipment[4] = RecordStoreUtil.readInt(data, length);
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
        if (shopScreen.equipment[0] > -1 || shopScreen.equipment[1] > -1 || shopScreen.equipment[2] > -1 || shopScreen.equipment[3] > -1 || shopScreen.equipment[4] > -1) {
            shopScreen.dirty = true;
        }
        // Reset before counting so that filled equals the number of flagB entries above -1 in this
        // record, from 0 to 5.
        shopScreen.cursor = 0;
        for (int i = 0; i < 5; i++) {
            shopScreen.effectType[i] = data[length];
            shopScreen.effectValue[i] = data[length + 1];
            if (shopScreen.effectValue[i] > -1) {
                shopScreen.cursor++;
            }
            shopScreen.counts[i] = data[length + 2];
            shopScreen.cooldownBytes[i] = data[length + 3];
            length += 4;
        }
        // With entryCount E, the buffer starts at byte 541 + 5E. That is 75 fixed bytes, 5E of
        // entries, 60 for spells, 336 for the stat triples, 14 for equipSlots, 36 for the
        // id/value/extra rows and 20 for the flag quads. For E = 0 it starts at byte 541.
        System.arraycopy(data, length, shopScreen.flags, 0, shopScreen.questCount);
        int length3 = length + shopScreen.questCount;
        for (int i2 = 0; i2 < 5; i2++) {
            shopScreen.equipped[i2] = data[length3++];
        }
        shopScreen.phase = RecordStoreUtil.readInt(data, length3);
        int length4 = length3 + 4;
        shopScreen.modeFlag = data[length4++];
        shopScreen.spawnState = data[length4++];
        shopScreen.selectedMode = RecordStoreUtil.readInt(data, length4);
        int length5 = length4 + 4;
        shopScreen.lastIndex = data[length5++];
        shopScreen.selection = data[length5++];
        shopScreen.columnCount = data[length5++];
        shopScreen.direction = data[length5++];
        shopScreen.mainQuestProgress = data[length5++];
        shopScreen.mapRow = data[length5++];
        shopScreen.mapColumn = data[length5++];
        shopScreen.level = RecordStoreUtil.readInt(data, length5);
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
        if (Player2.isBlocked()) {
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
            loadData(10, indexMap[type], 0, 0);
        }
    }

    // Fills the menu entry table for the given category; entries whose kind is not allowed
    // by p1 (kinds 1 and 3) or p2 (kind 2) are marked -1.
    public void buildMenu(int type, boolean p1, boolean p2) {
        Object tab = null;
        // Returning here keeps the previous indexMap and menuState, because they are nulled only
        // after this check.
        if (Player2.isBlocked()) {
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
                        byte pp = board.pData[indexMap[counter3]];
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
                        byte pp2 = board.pData[indexMap[i3]];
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
                        byte pp3 = board.pData[indexMap[i4]];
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
                        byte pp4 = board.pData[indexMap[i5]];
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
        if (shopScreen != null && shopScreen.mapImage != null && !infoShown) {
            drawImageAt(shopScreen.mapImage, 0, originY - 7 - 25);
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
        drawImageClipped(img, baseX, baseY, frameX[index], frameY[index], frameW[index], frameH[index]);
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
        drawImageAt(resetImage, ((x + 25) + 8 + 35) - 12 - 5, (y + 106) + 17);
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
            shopScreen.inventory.drawWindow(x, y + 5, w, h, borderColor, innerBorder, fillColor, true);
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
             // dialog button selection; -1 hides the button row
    String[] dialogLines;
    int[] numbers;
    byte flag;

    /**
     * Draws the shadow fill first so the three staggered outlines and the corner images land on
     * top of it. The corner images are drawn last so they cover the square rect corners.
     */
    public void drawFrame2(int x, int y, int w, int h, int outerColor, int innerColor, int shadowColor) {
        fillRectAt(x + 1, y + 1,     w - 2, h - 2,     shadowColor); // solid fill
        // This rect is inset 2 px horizontally and the one at line 36 is inset 2 px vertically.
        // Together they leave the corners open for the corner images.
        drawRectAt(x + 2, y,     w - 4, h,         outerColor);  // outer 1px frame
        drawRectAt(x + 1, y + 1, w - 2, h - 2, innerColor);  // middle 1px frame (different color)
        drawRectAt(x, y + 2,     w,     h - 4, outerColor);
        drawImageAt(images[16], x, y); // TL
        drawImageAt(images[17], x + w - images[17].getHeight(), y); // TR
        // The bottom corners are placed a fixed 9 px above the bottom edge.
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
            panelHalf = 30;
        } else if (dialogLines[3].length() == 0) {
            panelHalf = 60;
        } else if (dialogLines[4].length() == 0) {
            panelHalf = 80;
        } else {
            panelHalf = 60;
        }

        btnYOff = 0;
        if (this.highRes) {
            colorSel = 0x6d696c;
        } else {
            btnYOff = 3;
            colorSel = 0x321d0f;
        }

        drawPanelFrame(panelHalf);

        // The high-res strip sits around the button row. The low-res box instead spans the whole
        // text area, with a height of 24 + panelHalf.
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

        // Lines after the first empty one are never drawn, even if they hold text.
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

        // Example: high-res with panelHalf 30 gives btnY = originY + 13 and textY = originY + 18.
        // Low-res adds 3 to both.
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
            // noX - yesX = 51, which the low-res highlight offset at line 135 relies on.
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
            // choice 1 puts the outline on yesX, and choice 2 puts it on yesX + 51, which equals
            // noX.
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
        if (this.choice == 1) {
            this.choice = 2;
        } else if (this.choice == 2) {
            this.choice = 1;
        }
    }

    // Helper: swap Yes/No selection (1 <-> 2).
    public void swapYesNo() {
        if (this.choice == 1) {
            this.choice = 2;
        } else if (this.choice == 2) {
            this.choice = 1;
        }
    }

    /**
     * Sets choice and the dialog text for message id. Pass choice -1 for no buttons, 0 for 确认, or
     * 1 or 2 for 是/否.
     */
    public void setMessage(int id, int choice) {
        // Only ids 120 and 90 open with 否 selected; for all other ids a requested 2 becomes 1.
        if (id == 120 || id == 90) {
            choice = 2; // these prompts start on 否
        } else if (choice == 2) {
            choice = 1;
        }
        this.choice = choice;
        // Only lines 1 to 5 are cleared. An id without a case, such as 90, keeps whatever line 0
        // already held.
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
            // The vibration fires when the message is set, not when it is drawn.
            menuPanel.vibrate(500);
            break;
        case 7:
            dialogLines[0] = "任务进行中！";
            menuPanel.vibrate(500);
            break;
        case 8:
            dialogLines[0] = "完成任务！";
            menuPanel.vibrate(500);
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
            menuPanel.vibrate(500);
            break;
        case 19:
            dialogLines[0] = "物品快捷键。";
            break;
        case 20:
            dialogLines[0] = "材料不足。";
            break;
        case 21:
            dialogLines[0] = board.names[2];
            dialogLines[1] = "制造成功！";
            break;
        case 22:
            dialogLines[0] = "制造失败！";
            menuPanel.vibrate(500);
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
            // The price comes from menuScreen.stats at index menuScreen.pending, so pending must
            // be set before this id is shown.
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
            menuPanel.vibrate(500);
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
            // The stored value is multiplied by 5. For example, a stored 3 shows "需要15级".
            dialogLines[0] = "需要" + shopScreen.inventory.recipeTable[shopScreen.inventory.recipeIndex][shopScreen.inventory.selectedIndex + 1] * 5 + "级";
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
        // Shifts every element of the panel 3 px upward.
        int panelY = -3;

        drawPanelFrame(0);
        drawImageClipped(this.images[1], originX - 59 + 47, originY - 33 + 22 + panelY, 86, 0, 7, 7);
        drawImageAt(shopScreen.inventory.imageSets[1][27], originX - 59 + 80, originY - 33 + 15 + panelY);
        drawImageAt(shopScreen.inventory.imageSets[1][28], originX - 59 + 80, originY - 33 + 34 + panelY);
        drawImageAt(shopScreen.inventory.imageSets[0][15], originX - 59 + 66, originY - 33 + 24 + panelY);
        drawImageAt(shopScreen.inventory.imageSets[0][16], originX - 59 + 97, originY - 33 + 24 + panelY);
        // A 16x16 black backdrop placed 2 px up and left of the icon. It is drawn before the icon
        // so the icon stays on top.
        fillRectAt(originX - 59 + 19 - 2, originY - 33 + 20 - 2 + panelY, 16, 16, 0);
        // Draws shopScreen.menuScreen.amount as digits from images[1], using 5x7 cells.
        drawDigits(this.images[1], originX - 59 + 82, originY - 33 + 23 + panelY, 5, 7, shopScreen.inventory.amount, 0, 0);

        fillBorderedRect(originX - 30, originY - 33 + 11 + 3 + 15 + 17 - 3 + panelY, 60, 26, 0x991900, 0xdfd97b);
        drawTextCentered("丢弃", 1, originY - 33 + 11 + 3 + 15 + 18 + panelY + 2, 0xffffff);

        // shopScreen.menuScreen.selectedIndex must be a valid index into whichever id array is chosen.
        if (!tailAddFigure) {
            int iconId = itemIds[shopScreen.inventory.selectedIndex];
            drawTileIcon(originX - 59 + 19, originY - 33 + 20 + panelY, iconId);
        } else {
            int iconId = altItemIds[shopScreen.inventory.selectedIndex];
            drawTileIcon(originX - 59 + 19, originY - 33 + 20 + panelY, iconId);
        }
    }

	int count;
	int state;
	String[] messages;
	int step;

	public void paintDialog() {
		int cruX, cruY;
		if (shopScreen != null) {
			drawPanelFrame(8);
		} else {
			drawPanelFrame(8);
		}
		// An empty first dialogLines line selects the confirm dialog with price and gold. Otherwise the
		// dialogLines lines are listed and the line at page is drawn red.
		if (dialogLines[0].length() == 0) {// 确定对话框
			int value = 0;
			if (page < 2 && shopScreen.inventory == null) {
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
			// Divisor for every price below; evaMode halves them before any multiplying.
			int gasDoll=1;
			if(evaMode)
				gasDoll=2;
			// Only modes 1 to 3 set value, and only with select 0 or 1. Every other case shows 0.
			switch (shopScreen.inventory == null ? 0 : shopScreen.inventory.menuType) {
			case 1:
			case 2:
			case 3:
				if (shopScreen.inventory.subTab == 0) {
					int code = indexMap[shopScreen.inventory.selectedIndex];
					drawTileIcon(originX - 59 + 19, originY - 33 + 20, code);
					// Price per unit is the limit divided by gasDoll, then times 4 and times tier.
					// The division truncates first, so a limit of 101 in evaMode gives 50, then
					// 200 per tier.
					value = board.limits[code] / gasDoll;
					value *= 4;
					value *= shopScreen.inventory.quantity;

				} else if (shopScreen.inventory.subTab == 1) {
					int code = itemIds[shopScreen.inventory.selectedIndex];// 背包中的索引
					drawTileIcon(originX - 59 + 19, originY - 33 + 20, code);
					// For codes whose ten-thousands-and-up part is exactly 1, the price is four
					// fifths, otherwise a quarter. With a base of 50 and tier 1 that is 40 or 12,
					// both truncated.
					if (board.codes[code] / 100000 == 1) {// 买卖不一样
						value = board.limits[code] / gasDoll;
						value = 4 * value / 5;
						value *= shopScreen.inventory.quantity;
					} else {
						value = board.limits[code] / gasDoll;
						value /= 4;
						value *= shopScreen.inventory.quantity;
					}
				}

				break;
			}
			if (page < 2 || page == 3) {
				drawImageClipped(images[1], originX - 59 + 47, originY - 33 + 22, 86, 0, 7, 7);
				// The four arrow sprites are hidden in mode 2 with select 0, and with no menu.
				if (shopScreen != null && shopScreen.inventory != null && (shopScreen.inventory.menuType != 2
						|| shopScreen.inventory.subTab != 0)) {
					drawImageAt(shopScreen.inventory.imageSets[1][27], originX - 59 + 80, originY - 33 + 15);
					drawImageAt(shopScreen.inventory.imageSets[1][28], originX - 59 + 80, originY - 33 + 34);
					drawImageAt(shopScreen.inventory.imageSets[0][15], originX - 59 + 66, originY - 33 + 24);
					drawImageAt(shopScreen.inventory.imageSets[0][16], originX - 59 + 97, originY - 33 + 24);
				}

			}
			if (page < 2) {
				drawDigits(images[1], originX + (-59) + 82, originY - 33 + 23,
						5, 7, shopScreen.inventory == null ? 0 : shopScreen.inventory.quantity, 0, -1);
				drawDigits(images[1], originX - 59 + 17, originY - 33 + 36, 5, 7, value, 1, -1);
			}
			fillBorderedRect(originX - 15 - 10, originY - 33 + 11 + 3 + 15 + 17 - 2, 50, 26, 0x00991900,
					0x00DFD97B);
			drawTextCentered("确认", 1, originY - 33 + 11 + 3 + 16 + 20, 0xffffff);

		} else if (shopScreen != null) {
			switch (page) {
			case 0:
				drawTextCentered(dialogLines[0], 0, originY - 33 + 11 + 10 + 7 - 4, 0xff0000);
				// The marker's y tracks the red line: rows are 20 apart, so the offsets 11, 31 and
				// 51 select lines 0, 1 and 2.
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

			// Without a player there are three lines, and all rows move up 14 pixels (12 + 2) to
			// fit them.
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

		// Returning here leaves dt.parts as the previous code set them.
		if (Player2.isBlocked()) {
			return;
		}
	
		board.splitCode(code);
		// splitCode fills dt.parts, and parts[0] picks the icon family. Each icon is a 12x12 cell
		// of images[2]: column c, row r is clipped at (12*c, 12*r).
		switch (board.parts[0]) {
			case 0:
				if (board.parts[1] == 9)
				{
					if (board.parts[3] == 0) {
						drawImageClipped(images[2], dx, dy, 0, 0, 12, 12);
					} else if (board.parts[3] == 1) {
						drawImageClipped(images[2], dx, dy, 12 * 2, 0, 12, 12);
					} else if (board.parts[3] == 5) {
						drawImageClipped(images[2], dx, dy, 12 * 3, 0, 12, 12);
					} else {
						drawImageClipped(images[2], dx, dy, 12 * 4, 0, 12, 12);
					}
				} else if (board.parts[1] == 8 || board.parts[1] == 6 || board.parts[1] == 5) {
					drawImageClipped(images[2], dx, dy, 12 * 3, 0, 12, 12);
				} else if (board.parts[1] == 7) {
					if (board.parts[3] <= 2) {
						drawImageClipped(images[2], dx, dy, 12 * 2, 0, 12, 12);
					} else {
						drawImageClipped(images[2], dx, dy, 12 * 3, 0, 12, 12);
					}
				} else if (board.parts[1] == 4) {
					if (board.parts[3] == 0 || board.parts[3] == 9) {
						drawImageClipped(images[2], dx, dy, 0, 12, 12, 12);
					} else if (board.parts[3] == 1) {
						drawImageClipped(images[2], dx, dy, 12 * 3, 0, 12, 12);
					} else if (board.parts[3] == 2) {
						drawImageClipped(images[2], dx, dy, 12, 12 * 2, 12, 12);
					} else if (board.parts[3] == 3 || board.parts[3] == 4 || board.parts[3] == 6) {
						drawImageClipped(images[2], dx, dy, 12 * 3, 12, 12, 12);
					} else if (board.parts[3] == 5) {
						drawImageClipped(images[2], dx, dy, 12, 12, 12, 12);
					} else if (board.parts[3] == 7 || board.parts[3] == 8) {
						drawImageClipped(images[2], dx, dy, 12, 0, 12, 12);
					}

				} else if (board.parts[1] == 3)
				{
					if (board.parts[3] == 0 || board.parts[3] == 4) {
						drawImageClipped(images[2], dx, dy, 0, 0, 12, 12);
					} else if (board.parts[3] == 1 || board.parts[3] == 2 || board.parts[3] == 5) {
						drawImageClipped(images[2], dx, dy, 12 * 2, 0, 12, 12);
					} else {
						drawImageClipped(images[2], dx, dy, 12 * 3, 0, 12, 12);
					}
				} else if (board.parts[1] == 2 || board.parts[1] == 1) {
					drawImageClipped(images[2], dx, dy, 12 * 4, 12, 12, 12);
				}

				else {
					if (board.parts[3] == 0) {
						drawImageClipped(images[2], dx, dy, 12 * 3, 0, 12, 12);
					} else {
						drawImageClipped(images[2], dx, dy, 12 * 4, 12, 12, 12);
					}
				}
				break;
			case 1:
				// drawSlotIcon reads dt.parts, so it must run right after splitCode for the same
				// code.
				drawSlotIcon(dx, dy);
				break;
			case 2:
				// This family is matched on the raw code, not on its split parts.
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
				if (board.parts[1] == 9) {
					if (board.parts[3] == 0 || board.parts[3] == 2) {
						drawImageClipped(images[2], dx, dy, 12, 12 * 3, 12, 12);
					} else if (board.parts[3] == 1 || board.parts[3] == 3) {
						drawImageClipped(images[2], dx, dy, 12 * 2, 3 * 12, 12, 12);
					}
				} else {
					drawImageClipped(images[2], dx, dy, 0, 12 * 3, 12, 12);

				}
				break;
			case 4:
				if (board.parts[1] == 9) {
					drawImageClipped(images[2], dx, dy, 12 * 4, 3 * 12, 12, 12);
				}
				break;
		}


	}

	public void drawSlotIcon(int dx, int dy) {

		// Precondition: dt.parts already holds the split of the code being drawn.
		switch (board.parts[2]) {
			case 1:
				if (board.parts[1] == 9) {
					if (board.parts[3] == 0) {
						drawImageClipped(hudImages[2], dx, dy, 0, 0, 12, 12);
					} else {
						drawImageClipped(hudImages[2], dx, dy, 12, 0, 12, 12);
					}

				}  else if (board.parts[1] == 8) {
					drawImageClipped(hudImages[2], dx, dy, 12, 0, 12, 12);
				} else if (board.parts[1] == 7 || board.parts[1] == 6) {
					drawImageClipped(hudImages[2], dx, dy, 12 * 2, 0, 12, 12);
				} else if (board.parts[1] < 6 && board.parts[1] > 2) {
					// The column moves with charIndex. charIndex 0 gives x 48, charIndex 1 gives x
					// 36.
					drawImageClipped(hudImages[2], dx, dy, 12 * (4 - charIndex), 0, 12,
							12);
				}
				else if (board.parts[1] == 2) {
					drawImageClipped(hudImages[2], dx, dy, 12 * (4 + 1), 0, 12, 12);
				} else {
					if (board.parts[3] == 0 || board.parts[3] == 1) {
						drawImageClipped(hudImages[2], dx, dy, 12 * 6, 0, 12, 12);
					} else if (board.parts[3] == 2 || board.parts[3] == 3) {
						drawImageClipped(hudImages[2], dx, dy, 12 * 7, 0, 12, 12);
					} else if (board.parts[3] == 4) {
						drawImageClipped(hudImages[2], dx, dy, 12 * 8, 0, 12, 12);
					} else if (board.parts[3] == 5) {
						drawImageClipped(hudImages[2], dx, dy, 12 * 9, 0, 12, 12);
					} else if (board.parts[3] == 6) {
						drawImageClipped(hudImages[2], dx, dy, 12 * 10, 0, 12, 12);
					}
				}
				break;
			case 2:
				if (board.parts[1] == 1) {
					drawImageClipped(hudImages[3], dx, dy, 12 * board.parts[3], 12, 12, 12);
				} else {
					// The column is 9 - parts[1]. parts[1] = 9 gives column 0, and parts[1] = 2
					// gives column 7, at x 84.
					drawImageClipped(hudImages[3], dx, dy, 12 * (9 - board.parts[1]), 0, 12,
							12);
				}
				break;
			case 5:
				if (board.parts[1] == 1) {
					drawImageClipped(hudImages[4], dx, dy, 12 * board.parts[3], 12, 12, 12);
				} else {
					// This is the same column rule as the sheet above, 9 - parts[1].
					drawImageClipped(hudImages[4], dx, dy, 12 * (8 - board.parts[1] + 1), 0,
							12, 12);
				}
				break;
			case 6: {
				int kind;
				int sheet;
				// 编号从42起的使用第二张图
				if (board.parts[1] < 10) {
					// Kinds 42 and up map to 0 and up on the second sheet. A value from 10 to 41
					// gives a negative kind and falls to the last branch.
					kind = board.parts[1];
					sheet = 0;
				} else {
					kind = board.parts[1] - 42;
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
					if (board.parts[3] == 0 || board.parts[3] == 1) {
						drawImageClipped(hudImages[sheet], dx, dy, 12 * 4, 0, 12, 12);
					} else {
						// parts[3] = 2 gives column 5 (x 60). Values 0 and 1 share column 4.
						drawImageClipped(hudImages[sheet], dx, dy, 12 * (board.parts[3] + 3), 0, 12,
								12);
					}
				}
				break;
			}
			case 8:
				drawImageAt(hudImages[5], dx, dy);
				break;
		}

	}

	public void drawFrameBorder() {
		int frameY = areaHeight - 62;
		int frameH = 62;
		int frameX = 0;
		int frameW = 233 + 7;
		// Fill first, inset by one pixel, so the border rectangles drawn after it stay visible.
		// The bottom panel is 62 pixels high and 240 wide.
		fillRectAt(frameX + 1, frameY + 1, frameW - 2, frameH - 2, 0);

		// 中间1
		drawRectAt(frameX + 2, frameY, frameW - 4, frameH, 0x001c1500);
		// 最外框2
		drawRectAt(frameX + 1, frameY + 1, frameW - 2, frameH - 2, 0x00ffcf21);
		drawRectAt(frameX, frameY, frameW, frameH, 0x001c1500);
	}

	public void drawBadge(byte face, int x, int y) {

		// 展示当前人物的头像
		if (face < 4) {
			// Faces 0 to 3 also get a hero overlay picked by the story row y, not by face. Other
			// faces are placed relative to x.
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

	public void paintMap() {
		int z = 0;
		int defaultY_pos = 0;
		int y = -1;
		byte face = -1;
		// 画出底部的框
		drawFrameBorder();
		if (lineCount > -1) {
			y = mapIds[currentLine];
			// This override runs before the face lookup, so the face comes from the replaced row.
			if (resourceIndex == 215 && y == 2) {
				y = 54;
			}
			if (y > -1) {
				face = faceImageIndex[y];
			}
			if (face > -1) {

				// Right-aligns the portrait. A 40-pixel-wide portrait on a 240-wide area gives z =
				// 200.
				z = areaWidth - bgImages[faceImageIndex[y]].getWidth();

				drawBadge(face, z, y);
			}
		}
		if (lineCount > -1) {
			// 对话框
			if (y > 15) {
				z = areaWidth - 84;
				drawFrame2(z - 30, areaHeight - 40 - 18 + defaultY_pos - 33 + 4, 114, 26, 0x001c1500, 0xffcf21, 0x000000);
			} else {
				drawFrame2(0, areaHeight - 40 - 18 + defaultY_pos - 33 + 4, 84, 26, 0x001c1500, 0xffcf21, 0x000000);
			}
		}

		// print the string
		drawChars(dialogText[currentLine][lineIndex], 5, areaHeight - 35 + defaultY_pos - 20, 0xffffff);
		// if the text do not finish, it will be printed.
		if (lineIndex + 1 < lineCounts[currentLine]) {
			drawChars(dialogText[currentLine][lineIndex + 1], 5, areaHeight - 15 + defaultY_pos - 20, 0xffffff);
		}
		if (lineCount > -1) {
			if (y > -1) {
				if (face == 0) {
					// For areaWidth 240 this offset is -78.
					drawTextCentered("南宫风", (-areaWidth + 84) / 2, areaHeight - 40 - 14 + defaultY_pos - 33 + 6, 0x00ffff);
				} else if (face == 1) {
					drawTextCentered("柳月英", (-areaWidth + 84) / 2, areaHeight - 40 - 14 + defaultY_pos - 33 + 6, 0xffff00);
				} else if (face == 2) {
					drawTextCentered("黑龙", (-areaWidth + 84) / 2, areaHeight - 40 - 14 + defaultY_pos - 33 + 6, 0x00c8c8c8);
				} else if (face == 3) {
					drawTextCentered("西花", (-areaWidth + 84) / 2, areaHeight - 40 - 14 + defaultY_pos - 33 + 6, 0x00ff80ff);
				} else {
					drawTextCentered(faceTexts[y], z + (-areaWidth + 84 - 30) / 2, areaHeight - 40 - 14 + defaultY_pos - 33 + 6, 0xa042ff);
				}
			} else {
				// With no story row, a generic label is shown.
				drawTextCentered("村民", z + (-areaWidth + 84 - 30) / 2, areaHeight - 40 - 14 + defaultY_pos - 33 + 6, 0xa042ff);
			}
		}
		drawSlotImage(3, areaWidth - 38, areaHeight - 6 - 8);

		fillRectAt(areaWidth - 30, areaHeight - 15, 27, 10, 0x000000);
		drawImageAt(skipImage, areaWidth - 29, areaHeight - 15);
	}

	
    public void drawMemoryInfo() {
    	if(Player2.isBlocked())
    		return;
    	// Narrowed to int, then shown in KB.
    	int free = (int) Runtime.getRuntime().freeMemory();
    	int total = (int) Runtime.getRuntime().totalMemory();

    	int used = total - free;
    	
    	String pri="F";
    	String freeStr=pri+(int)(free / 1024);
    	
    	String usedStr=",U"+(int)(used / 1024);
    	String totaltr=",T"+(int)(total / 1024);
    	String menStr=":"+menuCursor;
    	fillRectAt(areaWidth - 120, 0, 120, 15, 0x00000000);
    	drawTextLeft(freeStr+usedStr+totaltr+menStr, areaWidth - 120, 0, 0x00ffffff);

    }

	public int getTimeColor(int times) {
		// Here d = startDelay - times. d > 6 is red, d from 4 to 6 is yellow, and d from -3 to 3
		// is green. Below -3 there are two further colors. For example, startDelay 10 and times 2
		// give d = 8, which is red.
		if ((shopScreen.player.startDelay - times) > 6) {
			return 0xff0000;
		} else if ((shopScreen.player.startDelay - times) > 3) {
			return 0xffff00;
		} else if ((shopScreen.player.startDelay - times) < -6) {
			return 6902940;
		} else if ((shopScreen.player.startDelay - times) < -3) {
			return 6999807;
		} else {
			return 0x00ff00;
		}

	}

	// 判断等级显示颜色
	public int getLevelColor(int code) {
		int level = getLevelValue(code);
		int color = 0;
		// Only exactly 20, 40 and 60 get a color. Any other level, including a fallback from
		// getItemSlot, is white.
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

	public int getLevelValue(int code) {
		int level = 0;
		// A pData entry below 1 falls back to getItemSlot. Otherwise 1, 2 and 3 give 20, 40 and
		// 60.
		if (board.pData[code] < 1)
			level = getItemSlot(code);
		else
			level = (board.pData[code] * 20);

		return level;
	}

	public boolean isSoftKeyCode(int keyCode) {
		if(Player2.isBlocked())
    		return false;
		// Only 180 and 181 count, and skipKeyCheck forces false before any test.
		if (keyCode == 180 || keyCode == 181) {
			return true;
		} else {
			return false;
		}

	}

    int baseY2;
    int loadIndex2;
    
    public int getItemSlot(int itemId) {
    Object unused = null;
    if (Player2.isBlocked()) {
      return 0;
    }
    // The ranges do not overlap, so their order does not matter. Slots 3, 6 and 8 are never
    // returned, and unlisted ids give -1. When Player2.isDisabled() is true, every id maps to 0.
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
   * An unlisted status leaves the text empty but still draws the 118x30 box centred on originX,
   * originY.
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

    
    this.drawFrame2(this.originX - 59, this.originY - 15, 118, 30, 1840384, 16764705, 0);
    this.drawTextCentered(text, 1, this.originY - 30 + 24, 14989912);
  }
  
  public void fillScreen(int color) {
    this.graphics.setColor(color);
    this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
  }
  
  /**
   * Fills the strips left, right and above the area. The strip below is drawn as counter one-pixel
   * lines starting at lastCount + areaHeight.
   */
  public void drawGridLines(int color) {
    this.graphics.setColor(color);
    this.graphics.fillRect(0, 0, this.frameCounter, this.canvasHeight);
    this.graphics.fillRect(this.frameCounter + this.areaWidth, 0, this.canvasWidth - this.frameCounter - this.areaWidth, this.canvasHeight);
    this.graphics.fillRect(0, 0, this.canvasWidth, this.lastCount);
    
    for(int line = 0; line < this.counter; ++line) {
      this.graphics.drawLine(0, this.lastCount + this.areaHeight + line, this.canvasWidth, this.lastCount + this.areaHeight + line);
    }
    
  }
  
  /**
   * Text is placed one pixel up and left of the offset position.
   */
  public void drawTextLeft(String text, int x, int y, int color) {
    this.graphics.setColor(color);
    this.graphics.drawString(text, x + this.frameCounter - 1, y + this.lastCount - 1, 20);
  }
  
  public void drawTextCentered(String text, int x, int y, int color) {
    this.graphics.setColor(color);
    this.graphics.drawString(text, x + this.frameCounter + this.originX - 1, y + this.lastCount - 1, 16 | 1);
  }
  
  public void drawChars(char[] chars, int x, int y, int color) {
    this.graphics.setColor(color);
    this.graphics.drawChars(chars, 0, chars.length, x + this.frameCounter - 1, y + this.lastCount - 1, 20);
  }
  
  public void fillRectAt(int x, int y, int width, int height, int color) {
    this.graphics.setColor(color);
    this.graphics.fillRect(x + this.frameCounter, y + this.lastCount, width, height);
  }
  
  /**
   * The On variants use raw target coordinates without the frameCounter and lastCount offsets.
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
    this.graphics.fillRoundRect(x + this.frameCounter, y + this.lastCount, width, height, arcWidth, arcHeight);
  }
  
  /**
   * Subtracting 1 makes the outline cover exactly width by height pixels, since drawRect spans one
   * pixel more than its size.
   */
  public void drawRectAt(int x, int y, int width, int height, int color) {
    this.graphics.setColor(color);
    this.graphics.drawRect(x + this.frameCounter, y + this.lastCount, width - 1, height - 1);
  }
  
  public void drawRoundRectAt(int x, int y, int width, int height, int arcWidth, int arcHeight, int color) {
    this.graphics.setColor(color);
    this.graphics.drawRoundRect(x + this.frameCounter, y + this.lastCount, width - 1, height - 1, arcWidth, arcHeight);
  }
  
  public void drawLineAt(int x1, int y1, int x2, int y2, int color) {
    Object unused = null;
    if (Player2.isBlocked()) {
      return;
    }
    
    this.graphics.setColor(color);
    this.graphics.drawLine(x1 + this.frameCounter, y1 + this.lastCount, x2 + this.frameCounter, y2 + this.lastCount);
  }
  
  /**
   * Every image helper resets the clip to the full canvas afterwards, and callers rely on that.
   */
  public void drawImageAt(Image image, int x, int y) {
    this.graphics.setClip(x + this.frameCounter, y + this.lastCount, image.getWidth(), image.getHeight());
    this.graphics.drawImage(image, x + this.frameCounter, y + this.lastCount, 20);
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
   * shrinks the size. With frameCounter 0, x = -5, width 20 and srcX 0, drawing starts at 0 with
   * width 15 and srcX 5. Right and bottom overhang is left to the clip.
   */
  public void drawImageClipped(Image image, int x, int y, int srcX, int srcY, int width, int height) {
    int drawX = x + this.frameCounter;
    if (drawX < 0) {
      width += drawX;
      srcX -= drawX;
      if (width <= 0) {
        return;
      }

      drawX = 0;
    }

    int drawY = y + this.lastCount;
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
  
  public void fillBorderedRect(int x, int y, int width, int height, int fillColor, int borderColor) {
    this.graphics.setColor(fillColor);
    this.graphics.fillRect(x + this.frameCounter, y + this.lastCount, width, height);
    this.graphics.setColor(borderColor);
    // The border sits one pixel inside the fill, from x+1 to x+width-2.
    this.graphics.drawRect(x + 1 + this.frameCounter, y + 1 + this.lastCount, width - 3, height - 3);
  }
  
  public void fillFramedRect(int x, int y, int width, int height, int fillColor, int borderColor) {
    this.graphics.setColor(fillColor);
    this.graphics.fillRect(x + this.frameCounter, y + this.lastCount, width, height);
    this.graphics.setColor(borderColor);
    this.graphics.drawRect(x + this.frameCounter, y + this.lastCount, width - 1, height - 1);
  }
  
  public void drawDigits(Image digitsImage, int x, int y, int digitWidth, int digitHeight, int value, int direction, int gap) {
    char[] digits = Integer.toString(value).toCharArray();
    int count = digits.length;
    // direction 0 centers the number on x
    if (direction == 0) {
      x -= count * (digitWidth + gap) / 2;
      direction = 1;
    }

    for(int index = 0; index < count; ++index) {
      this.graphics.setClip(x + this.frameCounter, y + this.lastCount, digitWidth, digitHeight);
      int digitIndex;
      if (direction < 0) {
        digitIndex = count - index - 1;
      } else {
        digitIndex = index;
      }

      // the digit strip holds 0-9 side by side
      this.graphics.drawImage(digitsImage, x + this.frameCounter - (digits[digitIndex] - 48) * digitWidth, y + this.lastCount, 20);
      x += (digitWidth + gap) * direction;
    }

    this.graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
  }
  
  /**
   * Only the right and bottom edges are drawn, one pixel outside the fill. drawLineAt skips them
   * when Player2.isInactive() is true.
   */
  public void drawFramedBox(int x, int y, int width, int height, int fillColor, int lineColor, boolean filled) {
    if (filled) {
      this.fillRectAt(x, y, width, height, fillColor);
    }

    this.drawLineAt(x + width, y, x + width, y + height, lineColor);
    this.drawLineAt(x, y + height, x + width, y + height, lineColor);
  }
  
  public void drawProgressBar(int x, int y, int width, int height, int inset, int barColor, int borderColor, int backColor, int steps, int position) {
    int spareX = 0;
    int spareY = 0;
    int spareZ = 0;
    // Returning here keeps the division by steps from ever seeing zero.
    if (steps < 1) {
      return;
    }
    
    // A negative color skips that layer.
    if (borderColor > -1) {
      this.drawRectAt(x, y, width, height, borderColor);
    }

    if (backColor > -1) {
      this.fillRectAt(x + 1, y + 1, width - 2, height - 2, backColor);
    }

    // Rows left over by the integer division go to the first segments. With height 24 and steps 6,
    // step is 3 and remainder is 2. Positions 0-2 start at y+2, y+6 and y+10, and position 3
    // starts at y+13.
    int step = (height - 4) / steps;
    int remainder = (height - 4) % steps;
    // overflow is positive only when the segment would pass the row height-2. The segment height
    // is then cut back.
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
    // The constants add up to x + 66 and y + 120. images[5] must be loaded.
    this.drawImageAt(this.images[5], x + 32 + 4 + shift + offset * 1 - width / 2 + 30, y + 114 + 4 + 2);
  }
  
  public void updateCredits(int mode) {
    this.fillScreen(0);
    this.dirty2 = false;
    if (this.animationTick * 1 % 20 == 0) {
      ++this.loadIndex2;
    }

    int extraLines = 0;
    if (mode == 0) {
      extraLines = 6;
    }

    // loadIndex2 rises once every 20 ticks, and each step scrolls the lines up 20 pixels. The tick
    // remainder gives the in-between pixels. Mode 0 ends after 32 steps, and every other mode ends
    // after 26.
    if (this.loadIndex2 > extraLines + 26) {
      this.shopScreen.state = 1;
      this.startState(10);
    } else {
      int index;
      if (mode == 0) {
        for(index = 0; index < 26; ++index) {
          this.drawTextLeft(this.introLines[index], 15, this.originY + 45 - 8 - (this.loadIndex2 - index - 1) * 20 - this.animationTick * 1 % 20 + 100, 16777215);
        }
      } else if (mode == 88) {
        // Mode 88 draws 20 help lines. Any mode other than 0 and 88 draws no text but still counts
        // down to the end.
        for(index = 0; index < 20; ++index) {
          this.drawTextLeft(this.endingLines[index], 15, this.originY + 45 - 8 - (this.loadIndex2 - index - 1) * 20 - this.animationTick * 1 % 20 + 100, 16777215);
        }
      }

      // These are drawn after the lines so they sit on top of the scrolling text.
      this.drawImageAt(this.backgroundImages[0], 0, 0);
      this.fillRectAt(0, this.areaHeight - 14, this.areaWidth, 14, 0);
      this.drawSlotImage(3, this.areaWidth - 38, this.areaHeight - 6 - 6);
      this.fillRectAt(this.areaWidth - 30, this.areaHeight - 13, 27, 10, 0);
      this.drawImageAt(this.skipImage, this.areaWidth - 29, this.areaHeight - 13);
    }
  }
  
  public int computeColumnX(int side, int column, int spacing, int[] counts, int widthA, int widthB, int widthC) {
    int result;
    // Counts below 1 count as 0. counts[0] is always read, so counts needs at least column + 1
    // entries and never fewer than one.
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
          // Precedence makes this counts[5] + random + widthA / 2. The random term means repeated
          // calls can return different values.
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
    // splitCode fills board.parts, and only parts 0, 1 and 3 are read. Any combination not matched
    // below returns 0.
    this.board.splitCode(code);
    if (this.board.parts[0] == 0) {
      if (this.board.parts[1] == 5) {
        bonus = 0;
      } else if (this.board.parts[1] == 4) {
        if (this.board.parts[3] != 0 && this.board.parts[3] != 1) {
          if (this.board.parts[3] != 2 && this.board.parts[3] != 8) {
            if (this.board.parts[3] >= 3 && this.board.parts[3] <= 7) {
              bonus = 99;
            } else if (this.board.parts[3] == 9) {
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
      } else if (this.board.parts[1] == 2) {
        if (this.board.parts[3] != 4 && this.board.parts[3] != 9) {
          bonus = 2;
        } else {
          bonus = 8;
        }
      } else if (this.board.parts[1] == 1) {
        if (this.board.parts[3] != 4 && this.board.parts[3] != 9) {
          bonus = 0;
        } else {
          bonus = 8;
        }
      }
    } else if (this.board.parts[0] == 1) {
      if (this.board.parts[1] == 6) {
        if (this.board.parts[3] == 1) {
          bonus = 10;
        } else if (this.board.parts[3] == 2) {
          bonus = 14;
        } else if (this.board.parts[3] == 3) {
          bonus = 17;
        } else if (this.board.parts[3] == 4) {
          bonus = 20;
        } else if (this.board.parts[3] == 5) {
          bonus = 30;
        } else if (this.board.parts[3] == 6) {
          bonus = 35;
        }
      } else {
        // The extra bonus is added only outside the parts[1] == 6 table. For example, parts 1, 2
        // and 3 give 11 + 4 = 15.
        if (this.board.parts[1] == 1) {
          extra = 2;
        } else if (this.board.parts[1] == 2) {
          extra = 4;
        }

        if (this.board.parts[3] == 1) {
          bonus = 4 + extra;
        } else if (this.board.parts[3] == 2) {
          bonus = 6 + extra;
        } else if (this.board.parts[3] == 3) {
          bonus = 11 + extra;
        } else if (this.board.parts[3] == 4) {
          bonus = 14 + extra;
        } else if (this.board.parts[3] == 5) {
          bonus = 21 + extra;
        } else if (this.board.parts[3] == 6) {
          bonus = 26 + extra;
        }
      }
    }

    return bonus;
  }
  
  /**
   * Only the low 8 bits of length are used, so at most 255 bytes are decoded; 300 becomes 44. data
   * must hold at least that many bytes. The char buffer can be this size because every char uses
   * at least one byte.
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
      // The top four bits of the lead byte pick the sequence length. Leads 0x80-0xBF and 0xF0 and
      // above are rejected, so four-byte sequences always throw.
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

          // For example, 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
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
              // For example, 0xE4 0xB8 0xAD gives 0x4000 | 0xE00 | 0x2D = 0x4E2D.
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
  
  synchronized void onStatus(String first, String second) {
  }
  
  private void drawWarningText() {
    String[] lines = new String[]{"\u63095\u952e\u7ee7\u7eed\u6e38\u620f\uff0c\u5982\u679c",
        "\u7ee7\u7eed\u6e38\u620f\uff0c\u901a\u8bdd\u5c06\u53d7\u6e38",
        "\u620f\u97f3\u6548\u7684\u5f71\u54cd\u964d\u4f4e\u901a\u8bdd", "\u8d28\u91cf\u3002"};
    // Uses raw coordinates and leaves the clip at the area size. The four lines sit 24 pixels
    // apart, from 48 above centre down to 24 below it.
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
    // Main-menu start animation: set by MainMenu.onPress when a new game is confirmed, cleared by MainMenu's
    // draw pass once animationTick passes 20 (then startGame()). Keys are ignored while it is true.
    boolean animating;
    // Stat taken back after an equipment swap: kind * 10000 + amount (kind 1 = HP, 2 = MP); -1 = none.
    // Written and read only by InventoryScreen, which tests for -1 before recording a new value.
    int pendingStatAdjust = -1;
}
