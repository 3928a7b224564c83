import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas that drives the menus and asset loading. Across the key handlers, dataSize holds the
 * highlighted row or slot, and -1 means none.
 */
public class GameCanvas extends Canvas implements Runnable {
    private static String appTag = "ssky";
    boolean running;
    int itemCount;
    boolean dirty2;
    boolean redraw;
    int frameCount;
    int charIndex;
    int savedIndex;
    int[] itemIds;
    int[] cachedBoard;
    int[] altItemIds;
    int[] indexMap;
    int[] cachedSlots;
    int[] values;
    int[] extraValues;
    int gold2;
    int dataSize;
    int cursor;
    byte delay;
    Image[] hudImages;
    Image[] numberImages;
    Image[] bgImages;
    Image[] fsImages;
    int pageIndex;
    static boolean started = false;
    byte[] saveBuf;
    SoundManager menuPanel;
    MenuScreen menuScreen;
    Player2 shopScreen;
    ObjDB itemTable;
    int timer;
    Image[] images;
    Image[] heroImages;
    int counter;
    boolean musicOn;
    boolean sfxOn;
    int bgTileX;
    int mpValue;
    byte bgFrame;
    boolean hasError;
    int baseY;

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
                this.shopScreen.sheetImages[index] = new Image[count];
                target = this.shopScreen.sheetImages[index];
                break;
            case 1:
                this.shopScreen.imageGroups[index] = new Image[count];
                target = this.shopScreen.imageGroups[index];
                break;
            case 2:
                target = this.shopScreen.sheetImages[index];
                break;
            case 3:
                target = this.shopScreen.sharedImages;
                break;
            case 6:
                this.shopScreen.loadingDone.spriteSheets[index] = new Image[count];
                target = this.shopScreen.loadingDone.spriteSheets[index];
                break;
            case 7:
                this.shopScreen.extraImages = new Image[count];
                target = this.shopScreen.extraImages;
                break;
            case 8:
                this.shopScreen.tileSheet = new Image[count];
                target = this.shopScreen.tileSheet;
                break;
            case 10:
                numberImages = new Image[count];
                target = numberImages;
                break;
            case 11:
                this.menuScreen.sprites[index] = new Image[count];
                target = this.menuScreen.sprites[index];
                break;
            case 12:
                target = this.shopScreen.overlayImages;
                break;
            case 13:
                target = this.images;
                break;
            case 14:
                target = this.shopScreen.headImages;
                break;
            case 15:
                target = this.shopScreen.footImages;
                break;
            case 16:
                this.menuScreen.images[index] = new Image[count];
                target = this.menuScreen.images[index];
                break;
            case 17:
                target = heroImages;
                break;
            case 18:
                this.shopScreen.sheetImages[index] = new Image[1];
                target = this.shopScreen.sheetImages[index];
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
                this.shopScreen.frameImages = new Image[count];
                target = this.shopScreen.frameImages;
                break;
            case 22:
                this.menuScreen.bgAtlas = new Image[count];
                target = this.menuScreen.bgAtlas;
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
                this.shopScreen.loadingDone.hasError = -1;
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
            // Leaving the settings calls clearSession, then accessSettings(2). On cursor 0 it also
            // drops menuScreen.sprites[1].
            this.clearSession();
            this.accessSettings(2);
            if (this.cursor == 0) {
                this.menuScreen.subState = -1;
                this.menuScreen.sprites[1] = null;
            } else if (this.cursor == 1) {
                this.shopScreen.loadingDone.hasError = -1;
            }
            this.cursor = -1;
            break;
        }
    }

    public void scrollUp(int n) {
        this.itemTable.startLine -= n;
        if (this.itemTable.startLine < 0) {
            // Wrapping from the top lands on the start of the last page: maxLine 13 with n 4 gives
            // (12 / 4) * 4 = 12. maxLine 0 gives 0.
            this.itemTable.startLine = (this.itemTable.maxLine - 1) / n;
            this.itemTable.startLine *= n;
        }
    }

    public void scrollDown(int n) {
        this.itemTable.startLine += n;
        System.out.println("m_pObjDB.m_nStrInfoSLine : " + this.itemTable.startLine);
        System.out.println("m_pObjDB.m_nStrInfoMaxLine : " + this.itemTable.maxLine);
        // Past the last line, the list wraps back to the first.
        if (this.itemTable.startLine >= this.itemTable.maxLine) {
            this.itemTable.startLine = 0;
        }
    }

    public void scrollBy(int n) {
        this.itemTable.startLine += n;
        int countPerPage = 0;
        int total = this.itemTable.maxLine;
        // The wrap happens only once startLine goes beyond maxLine, so startLine may equal
        // maxLine.
        if (this.itemTable.startLine > total) {
            this.itemTable.startLine = 0;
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
        if (Player2.isBusy()) {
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
                && !this.shopScreen.loadingDone.currentLevel || type == 8) {
            total = this.itemTable.maxLine + 1;
            visEnd = this.itemTable.startLine + visible;
            if (visEnd > total) {
                visEnd = total;
            }
        } else {
            total = this.itemTable.maxLine;
            visEnd = this.itemTable.startLine + visible;
            if (visEnd > total) {
                visEnd = total;
            }
        }

        for (int idx = this.itemTable.startLine; idx < visEnd; idx++) {
            if (type == 0) {
                this.drawTextLeft(this.itemTable.lines[idx],
                        x + 16 + 1 + 5, y + row * 20 + lineH + 6, 16252878);
            } else if (type == 1) {
                this.drawTextLeft(this.itemTable.lines[idx], x, y + row * 20 + lineH, 7216689);
            } else if (type == 2) {
                if (this.shopScreen.loadingDone.slotMode == 1) {
                    // slotMode 1 chooses between itemIds and altItemIds, and hasError is used as
                    // the index into the chosen array.
                    this.drawImageAt(this.itemTable.title, 0,
                            y - 40 + lineH + 5 + 4 + 3,
                            this.getLevelColor(this.itemIds[this.shopScreen.loadingDone.hasError]));
                } else {
                    this.drawImageAt(this.itemTable.title, 0,
                            y - 40 + lineH + 5 + 4 + 3,
                            this.getLevelColor(this.altItemIds[this.shopScreen.loadingDone.hasError]));
                }
                this.drawTextLeft(this.itemTable.lines[idx],
                        x - 2, y + row * 20 + lineH + 5 + 4 - 1, 7216689);
            } else if (type == 3) {
                if (selected) {
                    this.drawTextLeft(this.itemTable.lines[idx],
                            x - 2, y + row * 20 + lineH + 5, 16045535);
                } else {
                    this.drawTextLeft(this.itemTable.lines[idx],
                            x - 2, y + row * 20 + lineH + 5, 7216689);
                }
            } else if (type == 4 || type == 9) {
                this.drawTextLeft(this.itemTable.lines[idx],
                        x - 2, y + row * 20 + lineH + 5, 7216689);
            } else if (type == 5) {
                this.drawTextLeft(this.itemTable.lines[idx],
                        x + 10 + 5, y + row * 20 + lineH - 10 + 3, 13024908);
            } else if (type == 6) {
                int ay = 0;
                if (this.shopScreen.loadingDone.currentLevel) {
                    int ad = 12;
                    if (this.shopScreen.loadingDone.hasError < 0) {
                        this.drawImageAt(this.itemTable.title, 0,
                                y - 0 + lineH + 5 + 4,
                                this.getLevelColor(this.cachedSlots[this.shopScreen.loadingDone.slotMode - 1]));
                    } else {
                        this.drawImageAt(this.itemTable.title, 0,
                                y - 0 + lineH + 5 + 4,
                                this.getLevelColor(this.itemIds[this.indexMap[this.shopScreen.loadingDone.hasError]]));
                    }
                    this.drawTextLeft(this.itemTable.lines[idx],
                            x - 2, y + row * 20 + lineH + 5 + 24 + ad, 7216689);
                } else if (idx == 0) {
                    if (this.shopScreen.loadingDone.hasError < 0) {
                        this.drawImageAt(this.itemTable.title, 0,
                                y - 0 + lineH + 5 + 4,
                                this.getLevelColor(this.cachedSlots[this.shopScreen.loadingDone.slotMode - 1]));
                    } else {
                        this.drawImageAt(this.itemTable.title, 0,
                                y - 0 + lineH + 5 + 4,
                                this.getLevelColor(this.itemIds[this.indexMap[this.shopScreen.loadingDone.hasError]]));
                    }
                    this.drawTextLeft(this.itemTable.lines[0],
                            x - 2, y + 20 + lineH + 5 + 4 + ay, 7216689);
                } else {
                    this.drawTextLeft(this.itemTable.lines[idx - 1],
                            x - 2, y + row * 20 + lineH + 5 + 4 + ay, 7216689);
                }
            } else if (type == 7) {
                this.drawTextLeft(this.itemTable.lines[idx],
                        x - 2, y + row * 20 + lineH + 5, 16242654);
            } else if (type == 8) {
                if (idx == 0) {
                    if (this.shopScreen.loadingDone.slotMode == 1) {
                        this.drawImageAt(this.itemTable.title, 0,
                                y - 0 + lineH + 5 + 4,
                                this.getLevelColor(this.itemIds[this.shopScreen.loadingDone.hasError]));
                    } else {
                        this.drawImageAt(this.itemTable.title, 0,
                                y - 0 + lineH + 5 + 4,
                                this.getLevelColor(this.altItemIds[this.shopScreen.loadingDone.hasError]));
                    }
                    this.drawTextLeft(this.itemTable.lines[0],
                            x - 2, y + 20 + lineH + 5 + 4, 7216689);
                } else {
                    this.drawTextLeft(this.itemTable.lines[idx - 1],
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
            pageCur = (this.itemTable.startLine + 1) / visible;
            if ((this.itemTable.startLine + 1) % visible > 0) {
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
                            1154265, 11440739, 0, pages, this.itemTable.startLine / 4);
                }
            } else if (type == 3) {
                if (pages > 1) {
                    this.drawProgressBar(x + 135 + 30, y + lineH - 11, 5, 43, 0,
                            16230979, 0, 0, pages, this.itemTable.startLine / 2);
                }
            } else if (type == 4) {
                if (pages > 1) {
                    if (this.shopScreen.loadingDone.wideMode) {
                        this.drawProgressBar(x + 106 + 33 + 24, y + lineH - 2 + 4, 5, 85, 0,
                                16230979, 0, 0, pages, this.itemTable.startLine / 5);
                    } else {
                        this.drawProgressBar(x + 106 + 15, y + lineH - 2 + 8, 5, 85, 0,
                                16230979, 0, 0, pages, this.itemTable.startLine / 5);
                    }
                }
            } else if (type == 5) {
                // current page / total pages
                this.drawDigits(this.numberImages[1],
                        91 + x - 3 + 15, -10 + lineH + y + row + 10,
                        5, 7, pageCur, -1, -1);
                // Draws the 5x7 cell at x 50 of the digit strip between the two numbers.
                this.drawImageClipped(this.numberImages[1],
                        96 + x - 3 + 15, -10 + lineH + y + row + 10,
                        50, 0, 5, 7);
                this.drawDigits(this.numberImages[1],
                        102 + x - 3 + 15, -10 + lineH + y + row + 10,
                        5, 7, pages, 1, -1);
                if (pages > 1) {
                    this.drawProgressBar(x + 74 + 48, y + lineH + 32 - 38, 4, 32, 0,
                            16230979, 4144959, 0, pages, this.itemTable.startLine / 2);
                }
            } else if (type == 7) {
                if (pages > 1) {
                    this.drawProgressBar(x + 135 + 35, y + lineH - 11, 5, 43, 0,
                            16230979, 0, 0, pages, this.itemTable.startLine / 2);
                }
            } else if (type != 8 && type != 6) {
                if (type == 9 && pages > 1) {
                    this.drawProgressBar(x + 138 + 4 + 28, y + lineH - 13 + 3, 5, 38, 0,
                            16230979, 0, 0, pages, this.itemTable.startLine / 2);
                }
            } else if (pages > 1) {
                if (type == 8) {
                    this.drawProgressBar(x + 74 + 15 + 52 + 30, y + lineH + 32 - 23 + 10, 4, 32, 0,
                            16749056, 6763520, 513, pages, this.itemTable.startLine / 3);
                } else if (type == 6) {
                    this.drawProgressBar(x + 74 + 15 + 52 + 25, y + lineH + 32 - 23, 4, 52, 0,
                            16749056, 6763520, 513, pages, this.itemTable.startLine / 3);
                }
            }
        } else if (this.shopScreen.loadingDone.currentLevel && pages > 1) {
            // current page / total pages
            if (type == 6) {
                this.drawDigits(this.numberImages[1],
                        91 + x - 3 + 15 + 28 - 5, -15 + lineH + y + 47, 5, 7, pageCur, -1, -1);
                this.drawImageClipped(this.numberImages[1],
                        96 + x - 3 + 15 + 28 - 5, -15 + lineH + y + 47, 50, 0, 5, 7);
                this.drawDigits(this.numberImages[1],
                        102 + x - 3 + 15 + 28 - 5, -15 + lineH + y + 47, 5, 7, pages, 1, -1);
            } else {
                this.drawDigits(this.numberImages[1],
                        91 + x - 3 + 15 + 28 - 5, -15 + lineH + y + 10, 5, 7, pageCur, -1, -1);
                this.drawImageClipped(this.numberImages[1],
                        96 + x - 3 + 15 + 28 - 5, -15 + lineH + y + 10, 50, 0, 5, 7);
                this.drawDigits(this.numberImages[1],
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
}
