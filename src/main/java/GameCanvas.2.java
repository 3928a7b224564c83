import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    long frameCount;
    long busyTime;
    private static String appTag = "ssky";
    Font font;
    boolean active2;
    boolean showBottomBar;
    boolean discounted;
    int frameCount2;
    int byteCount;
    boolean dirty2;
    boolean needsReload;
    boolean isBusy;
    int numberEntryCursor;
    int itemCount;
    int enemyCount;
    int entryCount;
    int gold;
    int charIndex;
    int[] itemIds;
    int[] enemyTypes;
    int[] enemyLevels;
    int[] cachedBoard;
    int[] altItemIds;
    int[] entryFlags;
    int[] cachedSlots;
    boolean noEnemies;
    byte arrangement;
    int[] values;
    String[] labels;
    int cursor;
    int choice;
    int page;
    Image[] hudImages;
    Image[] images;
    Image[] backgroundImages;
    Image[] fsImages;
    public static final int KEY_BACK = -4;
    public static final int KEY_FIRE = -5;
    int canvasWidth;
    int canvasHeight;
    int frameCounter;
    int lastCount;
    int originX;
    int originY;
    int areaWidth;
    int areaHeight;
    int gameState;
    long frameDelayMs;
    static boolean running = false;
    byte[] saveBuf;
    Graphics graphics;
    private Thread gameThread;
    SoundManager menuPanel;
    MoApp app;
    Callback menu;
    MainMenu board2;
    Player2 gameData;
    DataTable board;
    byte[] charIds;
    int loadPhase;
    boolean inDialog;
    static int stateTimer;
    int pageIndex;
    int animationTick;
    int bgTileX;
    int bgTileY;
    byte bgFrame;
    Image backImage;
    boolean skipNextSlotSound;
    public boolean needsPaint;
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
            if (gameData != null && !gameData.settings.freeMode)
            {
                int adjusted = gameData.adjustAmount(itemId,amount);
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
            // Even in a dry run, slot 35 is emptied when it holds an id above 0, so the search
            // below can use it. An id of 0 there is left alone.
            if(itemIds[35]>0&&dryRun)
            {
                itemIds[35]= -1;
                enemyTypes[35]=0;
                enemyLevels[35]=0;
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
            if(itemIds[35]>0&&dryRun)
            {
                itemIds[35]= -1;
                enemyTypes[35]=0;
                enemyLevels[35]=0;
            }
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
                        if (!skipNextSlotSound && gameData.pendingBonus&&kind!=255&&kind>-1)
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
                            gameData.pendingBonus= false;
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
                gameData.addPoints(amount, true);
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
            if (this.gameData != null&&this.gameData.mode==1&&
                    !menuPanel.loading&&!inDialog&&choice==-1&&page<=-1&&pageIndex==-1)
            {
                menuPanel.loading = true;
            }
            if (this.gameData == null || this.gameData.mode != 0)
            {
                if (board2 == null)
                {
                    needsReload = true;
                }
            }
            if (this.gameData != null&&this.gameData.mode!=3)
            {
                Player2.idleTicks=0;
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
                ++frameCount;
                long frameStart = Player2.now();
                if (hasPendingKey)
                {
                    handleKeyCommand(baseY);
                    hasPendingKey = false;
                }
                repaint(0, 0, canvasWidth, canvasHeight);
                // repaint only queues a paint, so busyTime covers key handling and the request,
                // not the drawing itself.
                this.busyTime += Player2.now() - frameStart;
                Thread.yield();
                // Busy-wait until the frame delay has elapsed
                while (true)
                {
                    if (Player2.now() - frameStart >= frameDelayMs)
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
            if (gameData != null)
            {
                // Music restarts only when it has stopped. In game this also needs a mode other
                // than 0 and scene.silenceCount below 1.
                if (gameData.mode != 0 && menuPanel.isStopped() && gameData.scene.silenceCount < 1)
                {
                    menuPanel.playLoop(-1);
                }
            }
            else if (board2 != null && menuPanel.isStopped() && !noEnemies)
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
        drawBox(originX - 25, originY - 15, 50, 30, 1840384, 11706488, 0);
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
                    gameData.jumpTo(itemCount / 100, itemCount % 100);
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
                    if (gameData != null)
                    {
                        if (gameData.mode == 3)
                        {
                            gameData.dialog.skipped= true;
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
                board2.releaseResources();
                board2 = null;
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
                gameData.dispose();
                gameData = null;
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
}
