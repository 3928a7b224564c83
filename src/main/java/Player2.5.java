import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player2 extends Canvas implements Callback, Runnable
{
/***FIELD***/
    int frameCount;
    byte[] overlaySheetIndex;
    byte[] overlaySrcX;
    byte[] overlaySrcY;
    static final byte MAX_EFFECTS = 5;
    Game game;
    Image[] tileImages;
    Image[] hudImages;
    Image[] effectImages;
    Image[] bonusImages;
    byte[][] cachedFrames;
    byte[][] bodyData;
    Image[] sprites;
    boolean busy;
    int pendingMode;
    byte[] mapHeader;
    byte mapWidth;
    byte mapHeight;
    byte tileCount;
    byte[] tileMap;
    short[] tiles;
    byte[] tileData;
    int camX;
    int camY;
    int viewLeft;
    int viewTop;
    int viewRight;
    int viewBottom;
    int drawOffsetX;
    int drawOffsetY;
    byte[] tileColumns;
    byte[] tileBoundaries;
    int pointCount;
    String message;
    int offsetY;
    int offsetX;
    int lastMusic;
    Image[] backBuffers;
    Graphics[] backGraphics;
    byte graphicsIndex;
    static final byte LAYER_COUNT = 2;
    static final byte SCROLL_STEP = 2;
    UnitTable unitTable;
    int cgCount;
    Config[] npcs;
    int enemyCount;
    Config[] enemies2;
    byte[][] tileMap2;
    byte[][] animData;
    int blockedFlagCount;
    boolean[] blockedFlags;
    int targetX;
    int targetY;
    TimedNode player;
    int actionTimer2;
    byte attackCooldown;
    static final byte ACTION_LIMIT = 9;
    byte direction;
    byte columnCount;
    int[][] cellTable;
    boolean suspended;
    short tickCounter;
    boolean waiting;
    int frameIndex;
    private int loadState;


/***METHOD***/
    /**
     * Loads the unit data of a map, flags the tile pieces its unit types need
     * and loads the frame data of every unit and object into consecutive slots.
     */
    public void markBlockedTiles (int mapId) {
        int pending = 0;
        // Each unit row i records its first frame slot in scratchBuffer[i+2], and object row i
        // records it in scratchBuffer[2+flagCount+i]. The slot is stored as a Java byte, so it
        // reads back correctly only while it stays below 128.
        int frameSlot = unitTable.scratchBuffer[0x2];
        int first = 0;
        int last = 0;
        // This must run first because it fills flagCount, aRows, slotCount and oRows, which both
        // loops below read.
        loadMapData2(mapId);
        // All flags are cleared so that pieces flagged for the previous map do not carry over.
        for (int i = 0; i < blockedFlagCount; i++){
            blockedFlags[i] = false;
        }
        for (int i = 0; i < unitTable.flagCount; i++) {
            int unitClass = (unitTable.aRows[i])[0x5];
            int unitType = (unitTable.aRows[i])[0x9];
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
            unitTable.scratchBuffer[i+2] = (byte)frameSlot;
            // loadFrameData returns the frame count of the file, so the next row starts right
            // after this one. For example, starting at slot 2 with a 4-frame file fills slots 2 to
            // 5, and the next row starts at 6.
            frameSlot += loadFrameData((unitTable.aRows[i])[0x0], frameSlot);
        }
        for (int i = 0; i < unitTable.slotCount; i++) {
            unitTable.scratchBuffer[i+2+unitTable.flagCount] = (byte)frameSlot;
            int itemKind = (unitTable.oRows[i])[0];
            int itemType = (unitTable.oRows[i])[4];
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
                frameSlot += loadFrameData((unitTable.oRows[i])[0x0], frameSlot);
            }
        }
    }

    /**
     * Reads the units, npcs, objects and enemies of a map from its .tmn file.
     * The file starts with the first map id and an offset table of the maps it holds.
     */
    public void loadMapData2 (int id) {
        InputStream stream = null;
        try {
            unitTable.clearPartial();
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
            unitTable.flagCount = buf[0x0];
            if (unitTable.flagCount > 0) {
                game.menuPanel.menuBottomY = true;
                byte[] ids = new byte[(buf[0x0])*2];
                stream.read(ids, 0, (buf[0x0])*2);
                unitTable.labelNames = new String[buf[0x0]];
                unitTable.aRows = new byte[buf[0x0]][10];
                unitTable.hVals = new int[buf[0x0]];
                unitTable.gVals = new int[buf[0x0]];
                unitTable.fVals = new int[buf[0x0]];
                for (int i = 0; i < buf[0x0]; i++) {
                    game.loadData(0, (RecordStoreUtil.readUnsignedShort(ids, i*2)), i, 0);
                }
            } else {
                game.menuPanel.menuBottomY = false;
            }
            stream.read(buf, 0, 1);
            cgCount = buf[0x0];
            // When the count is 0, the previous array stays in place, but the loop below does not
            // touch it.
            if (cgCount > 0) {
                this.npcs = new Config[cgCount];
            }
            for (int i = 0; i < cgCount; i++) {
                this.npcs[i] = new Config();
                stream.read(buf, 0, 3);
                // Npcs get ids 300+i and enemies get 330+i. initSprite treats 300 to 329 as unit
                // rows in aRows and everything else as object rows in oRows. That limits npcs to
                // 30, and the file order (units, npcs, objects, enemies) ensures each table exists
                // before its sprites are built.
                initSprite(this.npcs[i], (short)(i+300), buf[0], buf[1], buf[2]);
            }
            stream.read(buf, 0, 1);
            unitTable.slotCount = buf[0x0];
            if (unitTable.slotCount > 0) {
                byte[] ids = new byte[(buf[0x0])*2];
                stream.read(ids, 0, (buf[0x0])*2);
                unitTable.oRows = new byte[buf[0]][6];
                unitTable.dVals = new int[buf[0]];
                unitTable.jVals = new int[buf[0]];
                unitTable.eData = new byte[buf[0]];
                unitTable.aData = new byte[buf[0]];
                unitTable.x = -1;
                unitTable.state = -1;
                for (int i = 0; i < buf[0]; i++) {
                    unitTable.eData[i] = (byte) -1;
                    unitTable.aData[i] = (byte) -1;
                    unitTable.jVals[i] = RecordStoreUtil.readUnsignedShort(ids, i*2);
                    game.loadData(1, unitTable.jVals[i], i, 0);
                }
            }
            stream.read(buf, 0, 1);
            enemyCount = buf[0x0];
            if (enemyCount > 0) {
                enemies2 = new Config[enemyCount];
            }
            for (int i = 0; i < enemyCount; i++) {
                enemies2[i] = new Config();
                stream.read(buf, 0, 3);
                initSprite(enemies2[i], (short)(i+330), buf[0], buf[1], buf[2]);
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
                // Frame i goes into slot baseSlot+i of tileMap2 and animData, so both arrays must
                // reach baseSlot+count.
                for (int i = 0; i < count; i++) {
                    this.tileMap2[i+baseSlot] = null;
                    this.animData[i+baseSlot] = null;
                    this.tileMap2[i+baseSlot] = new byte[3];
                    this.animData[i+baseSlot] = new byte[sizes[i]-3];
                    stream.read(this.tileMap2[i+baseSlot], 0, 3);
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
                this.tileMap2[slot] = null;
                this.animData[slot] = null;
                System.gc();
                this.tileMap2[slot] = new byte[3];
                // The body length is taken from available() as the remaining length after the 3
                // header bytes still to be read. Kinds other than -2 and -1 load nothing.
                this.animData[slot] = new byte[(stream.available())-3];
                stream.read(this.tileMap2[slot], 0, 3);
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

    public void releaseLevelData () {
        // After this call, loadFrameData and loadResource(-2) throw NullPointerException until the
        // arrays are assigned again.
        this.tileMap2 = null;
        this.animData = null;
    }

    public void initSprite (Config sprite, short id, byte row, byte x, byte y) {
        int spare = 0;
        int consume = 0;
        sprite.rowIndex = row;
        sprite.tileX = x;
        sprite.maxLevel = x;
        sprite.tileY = y;
        sprite.score = y;
        sprite.id = id;
        if (id >= 300 && id < 330) {
            sprite.power = (unitTable.aRows[sprite.rowIndex])[7];
            sprite.maxPower = (unitTable.aRows[sprite.rowIndex])[7];
            // The level is read as unsigned and is at least 1. It then adds sceneId when bgFrame
            // is positive, and 10 times one extras entry for the listed bgTileX pairs.
            sprite.effectiveLevel = RecordStoreUtil.toUnsigned((unitTable.aRows[sprite.rowIndex])[3]);
            if (sprite.effectiveLevel <= 0) {
                sprite.effectiveLevel = 1;
            }
            if (game.bgFrame > 0) {
                sprite.effectiveLevel += game.sceneId;
            }
            if (game.bgTileX == 98 || game.bgTileX == 77) {
                sprite.effectiveLevel += game.extras[0]*10;
            }
            else if (game.bgTileX == 97 || game.bgTileX == 76) {
                sprite.effectiveLevel += game.extras[1]*10;
            }
            else if (game.bgTileX == 100 || game.bgTileX == 79) {
                sprite.effectiveLevel += game.extras[2]*10;
            }
            else if (game.bgTileX == 95 || game.bgTileX == 80) {
                sprite.effectiveLevel += game.extras[3]*10;
            }
            if ((sprite.effectiveLevel/4) > 10) {
                int levelCap = 10;
            }
            byte unitType = (unitTable.aRows[sprite.rowIndex])[9];
            if (unitType >= 10 && unitType < 50) {
                // At level 2, damage is 3*(5+50) = 165. The random span (5+2*level)/10 is 0 below
                // level 3 because of integer division.
                sprite.damage = 3*(5+(sprite.effectiveLevel*25));
                sprite.accuracy = 5+(sprite.effectiveLevel*5)+game.randomRange(0, (5+(sprite.effectiveLevel*2))/10);
                // attackCooldown is a single field, so the last sprite initialised decides its
                // value.
                this.attackCooldown = 14;
                sprite.active3 = false;
                if (this.mapHeader[0] == 1) {
                    this.triggerAction(unitType, true);
                }
            }
            else {
                // At level 2, damage is 80. Class 1 cuts that to 60, type 1 then adds 3/2 of it
                // (80 becomes 200), and type 2 keeps nine tenths.
                sprite.damage = 20+(sprite.effectiveLevel*30);
                sprite.accuracy = 5+(sprite.effectiveLevel*3)+game.randomRange(0, 5+(sprite.effectiveLevel*2));
                if ((unitTable.aRows[sprite.rowIndex])[5] == 1) {
                    sprite.damage = 3*sprite.damage/4;
                    sprite.accuracy = (4*sprite.accuracy)/3+game.randomRange(0, 5+(sprite.effectiveLevel*2));
                }
                if (unitType == 1) {
                    sprite.damage += 3*sprite.damage/2;
                }
                else if (unitType == 2) {
                    sprite.damage = (9*sprite.damage)/10;
                    sprite.accuracy = (3*sprite.accuracy)/2+game.randomRange(0, 5+(sprite.effectiveLevel*2));
                }
                else if (unitType == 4) {
                    sprite.paused2 = true;
                }
                this.attackCooldown = 8;
            }
            // Damage is kept at least 1.
            if (sprite.damage <= 0) {
                sprite.damage = 1;
            }
            // When mapHeader[2] is 1, no unit claims its tile. Otherwise a unit claims it unless
            // active3 is set.
            if (this.mapHeader[2] == 1) {
                sprite.usable = false;
                sprite.active3 = false;
            }
            else {
                consume = 1;
                if (sprite.active3) {
                    sprite.level = id-300;
                    sprite.usable = false;
                    consume = 0;
                }
                if (consume != 0) {
                    consumeTile(sprite);
                }
            }
        }
        else {
            byte itemType = (unitTable.oRows[sprite.rowIndex])[3];
            byte itemKind = (unitTable.oRows[sprite.rowIndex])[0];
            if (itemKind >= 50 && itemKind <= 53) {
                sprite.power /= 2;
                sprite.maxPower /= 2;
            }
            // Object type 9 claims no tile while mapHeader[2] is below 3.
            if (itemType == 9 && mapHeader[2] < 3) {
                sprite.usable = false;
                sprite.active3 = false;
            }
            else {
                consumeTile(sprite);
            }
        }
        sprite.stage = 0x2;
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
                this.player.tileX = this.tileData[point*3];
                this.player.tileY = this.tileData[point*3+1];
            }
        }
        else {
            game.finished = true;
        }
        this.player.maxPower = this.player.power;
        this.player.phase = 0;
        this.player.speed2 = 0;
        this.player.step = 0;
        this.actionTimer2 = 0;
        this.player.facing = -1;
        int attempt = 0;
        int startX = this.player.tileX;
        int startY = this.player.tileY;
        while (true) {
            // Cell values above 250 count as taken. Random tries stay within a few tiles of the
            // start and are clamped to 1..size-2, so a border cell is never chosen. There is no
            // limit on tries.
            if ((this.tiles[this.player.tileY*mapWidth+this.player.tileX]) > 250) {
                this.player.tileX = startX+(game.randomRange(1, 6))-3;
                this.player.tileY = startY+(game.randomRange(1, 6))-3;
                if (this.player.tileX < 1) {
                    this.player.tileX = 1;
                }
                else if (this.player.tileX > mapWidth-2) {
                    this.player.tileX = mapWidth-2;
                }
                if (this.player.tileY < 1) {
                    this.player.tileY = 1;
                    continue;
                }
                if (this.player.tileY > mapHeight-2) {
                    this.player.tileY = mapHeight-2;
                    continue;
                }
                continue;
            }
            break;
        }
        // The cell's previous value is kept in player.offsetY so swapOccupancy can restore it. The
        // value 490 marks the player's cell.
        this.player.offsetY = tiles[this.player.tileY * mapWidth + this.player.tileX];
        tiles[this.player.tileY * mapWidth + this.player.tileX] = 490;
        setPixelPosition(player);
    }

    public void setPixelPosition (TimedNode la) {
        // Tiles are 16 pixels and the point is the cell centre, pushed 4 pixels down. For example,
        // tile (3,2) gives (56,44).
        la.pixelX = la.tileX * 16 + 0x8;
        la.pixelY = la.tileY * 16 + 0x8 + 4;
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
        this.tiles[from] = la.offsetY;
        la.offsetY = this.tiles[to];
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
        viewRight = viewLeft+(game.areaWidth/16)+game.extraCols;
        viewBottom = viewTop+(game.areaHeight/16)+game.scrollLimit;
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
        int spare = 0;
        int sheetIndex = 0;
        for (int i = fromRow; i <= toRow; i++)
        {
            for (int i2 = fromCol; i2 <= toCol; i2++) {
                short tile = (short)(tileMap[i*mapWidth+i2]);
                // A negative tileMap byte has no tile. A fill image is drawn instead, chosen by
                // bgTileX.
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
                } else if (game.bgTileX != 9 && game.bgTileX != 12 && game.bgTileX != 35 && game.bgTileX != 36 && game.bgTileX != 38 && game.bgTileX != 39 && game.bgTileX != 42 && game.bgTileX != 43 && game.bgTileX != 44 && game.bgTileX != 55 && game.bgTileX != 56 && game.bgTileX != 102 && game.bgTileX != 103 && game.bgTileX != 104 && game.bgTileX != 106 && game.bgTileX != 107 && game.bgTileX != 108 && game.bgTileX != 118 && game.bgTileX != 119) {
                    game.drawImageOn(effectImages[3], ((i2-fromCol)*16)+dx+drawOffsetX, ((i-fromRow)*16)+dy+drawOffsetY, backGraphics[graphicsIndex]);
                } else {
                    game.drawImageOn(sprites[0], ((i2-fromCol)*16)+dx+drawOffsetX, ((i-fromRow)*16)+dy+drawOffsetY, backGraphics[graphicsIndex]);
                }
                short overlay = tiles[i*mapWidth+i2];
                // Occupancy values 370 to 469 index the overlay tables at value-370.
                if (overlay >= 370 && overlay < 470) {
                    game.drawImageRegionOn(hudImages[overlaySheetIndex[overlay-370]], ((i2-fromCol)*16)+dx+drawOffsetX, ((i-fromRow)*16)+dy+drawOffsetY, 16*overlaySrcX[overlay-370], 16*overlaySrcY[overlay-370], 16, 16, backGraphics[graphicsIndex]);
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
                shiftRows = game.bufferRows-1;
                width = 16*game.bufferCols;
                height = 16*game.bufferRows-16*1;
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
                width = 16*game.bufferCols;
                height = 16*game.bufferRows-16;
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
                shiftCols = game.bufferCols-1;
                shiftRows = 0;
                width = 16*game.bufferCols-16;
                height = 16*game.bufferRows;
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
                width = 16*game.bufferCols-16;
                height = 16*game.bufferRows;
                destX = 16;
                break;
        }
        game.drawImageRegionOn(backBuffers[bufferIndex], destX, destY, srcX, srcY, width, height, backGraphics[graphicsSlot]);
        // drawTileLayer draws into backGraphics[graphicsIndex], so this must be set before the
        // edge is redrawn onto the same target as the shifted copy.
        graphicsIndex = (byte)graphicsSlot;
        drawTileLayer(fromCol , fromRow, toCol, toRow, shiftCols*16, shiftRows*16);
    }
}
