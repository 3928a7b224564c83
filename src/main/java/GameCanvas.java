import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
   int[] slotValues;
   String menuItems[];
   String labels[];
   String itemDescs[];
   int dataSize;
   int cursor;
   int choice;
   int page;
   byte lastSaveState;
   byte delay;
   String[] messageLines;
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
   SoundManager soundManager;
   MoApp app;
   Callback menu;
   MainMenu menuScreen;
   Player2 gameData;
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
      fastMode = true;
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
      soundManager = new SoundManager();
      board = new DataTable();
      resetState(5, 0, 0, 0);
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
         setGameState(4);
      }
      else
      {
         gameState = 0;
      }
      int count = 0;
      // Every line starts as an empty string, so no entry is ever null.
      messageLines = new String[6];
      for (int i = 0; i < 6; i++)
      {
         messageLines[i] = "";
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
      loadData(101, "e/101.idc", 0);
      tickCount = 0L;
      tickInterval = 1L;
      gameThread = new Thread(this);
      gameThread.start();
      font = Font.getFont(0, 0, 8);
      setFullScreenMode(true);
      setSoftKeys(" ", " ");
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
   public int addItem(int itemId, int cnt, int type, boolean test, int type2)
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
}
