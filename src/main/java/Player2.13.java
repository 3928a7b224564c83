import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class Player2 extends Canvas implements Callback, Runnable {

    boolean dirty = false;
    int frame;
    GameCanvas game;
    Image[] numberFonts;
    Image[] effectImages;
    Image[] hudImages2;
    Image[] bonusImages;
    Image[][] effectImages2;
    byte[][] cachedFrames;
    byte[][] bodyData;
    Image[] sprites;
    boolean busy;
    int pendingMode;
    int camY;
    int drawOffsetX;
    int drawOffsetY;
    int offsetY;
    int offsetX;
    static final byte BORDER = 2;
    DataTable unitTable;
    Config[] npcs;
    Config[] enemies2;
    int current;
    int turnLimit;
    boolean paused;
    byte[] imageIds;
    boolean[] blockedFlags;
    TimedNode player;
    int maxMana;
    int maxEnergy;
    static final byte MAX_DIRS = 8;
    int[] stats;
    byte[] flags;
    byte selection;
    byte lastIndex;
    byte direction;
    byte columnCount;
    byte comboState;

    public void drawHud() {
        int left = 0;
        int top = 0;
        int row = 0;
        int barWidth = 67;
        int energyWidth = 67;
        int digitShift = 20;
        int topShift = 10;
        // The mana track runs from x 22 to areaWidth - 23, so this width makes a full bar fill it
        // exactly; it is 195 pixels when areaWidth is 240.
        int manaWidth = this.game.areaWidth - 45;
        // The bars scale by integer division, so duration, maxEnergy and maxMana must be nonzero.
        // Example: elapsed 30 of duration 60 on the 67-pixel bar fills 33 pixels.
        int healthFill = this.player.elapsed * barWidth / this.player.duration;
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

        // Always two digits: a tens digit of 0 is drawn when startDelay is under 10, so 7 shows as
        // 0 and 7.
        if (this.player.startDelay / 10 > 0) {
            this.game.drawDigits(this.numberFonts[2], 47 - digitShift, 15 - topShift, 6, 10, this.player.startDelay / 10, 0, 1);
        } else {
            this.game.drawDigits(this.numberFonts[2], 47 - digitShift, 15 - topShift, 6, 10, 0, 0, 1);
        }

        this.game.drawDigits(this.numberFonts[2], 76 - digitShift, 15 - topShift, 6, 10, this.player.startDelay % 10, 0, 1);
        this.game.drawImageAt(this.hudImages2[14], 81 - digitShift, 14 - topShift);
        this.game.drawImageAt(this.hudImages2[13], 55 - digitShift, 14 - topShift);
        // Everything up to the matching translate is shifted down 33 pixels. Each y subtracts 33
        // again, so the net screen position is the written y without the 33.
        this.game.graphics.translate(0, 33);
        this.game.drawRectAt(1, this.game.areaHeight - 40 - this.hudImages2[3].getHeight() - 1 + 3 - 33, 20, 47, 0);
        this.game.drawRectAt(2, this.game.areaHeight - 40 - this.hudImages2[3].getHeight() - 1 + 2 - 33, 18, 47, 15178264);
        this.game.fillRectAt(3, this.game.areaHeight - 40 - this.hudImages2[3].getHeight() - 1 + 7 - 33, 16, 41, 0);
        this.game.drawImageAt(this.hudImages2[3], 1, this.game.areaHeight - 39 - this.hudImages2[3].getHeight() * 2 - 1 + 6 - 33);
        this.game.fillFramedRect(4, this.game.areaHeight - 37 - this.hudImages2[3].getHeight() - 1 + 4 - 33, 14, 40, 0, 11575440);
        this.game.drawImageAt(this.hudImages2[6], this.hudImages2[3].getWidth() - 4, this.game.areaHeight - 39 - this.hudImages2[3].getHeight() * 2 - 3 - 1 + 7 - 33);
        this.game.drawLineAt(5, this.game.areaHeight - 34 - 1 + 6 - 33, 17, this.game.areaHeight - 34 - 1 + 6 - 33, 11379088);
        this.game.drawLineAt(5, this.game.areaHeight - 34 + 18 - 33, 17, this.game.areaHeight - 34 + 18 - 33, 11379088);
        this.game.drawRectAt(this.game.areaWidth - 1 - this.hudImages2[3].getWidth(), this.game.areaHeight - 40 - this.hudImages2[3].getHeight() - 1 + 3 - 33, 20, 47, 0);
        this.game.drawRectAt(this.game.areaWidth - 1 - this.hudImages2[3].getWidth() + 1, this.game.areaHeight - 40 - this.hudImages2[3].getHeight() - 1 + 2 - 33, 18, 34, 15178264);
        this.game.fillRectAt(this.game.areaWidth - 1 - this.hudImages2[3].getWidth() + 2, this.game.areaHeight - 40 - this.hudImages2[3].getHeight() - 1 + 7 - 33, 16, 28, 0);
        this.game.drawImageAt(this.hudImages2[3], this.game.areaWidth - 1 - this.hudImages2[3].getWidth(), this.game.areaHeight - 39 - this.hudImages2[3].getHeight() * 2 - 1 + 6 - 33);
        this.game.drawImageAt(this.hudImages2[7], this.game.areaWidth + 3 - this.hudImages2[3].getWidth() - this.hudImages2[7].getWidth() + 1, this.game.areaHeight - 39 - this.hudImages2[3].getHeight() * 2 - 3 - 1 + 7 - 33);
        this.game.drawRectAt(this.game.areaWidth - 1 - this.hudImages2[3].getWidth() + 1, this.game.areaHeight - 9 - 33, 18, 9, 14056753);
        this.game.fillFramedRect(this.game.areaWidth - 1 - this.hudImages2[3].getWidth() + 2 + 1, this.game.areaHeight - 37 - this.hudImages2[3].getHeight() - 1 + 4 - 33, 14, 27, 0, 11575440);
        this.game.fillFramedRect(this.game.areaWidth - 1 - this.hudImages2[3].getWidth() + 2, this.game.areaHeight - 8 - 33, 16, 7, 13026237, 1575944);
        this.game.drawImageAt(this.hudImages2[3], this.game.areaWidth - 1 - this.hudImages2[3].getWidth(), this.game.areaHeight - 9 - this.hudImages2[3].getHeight() + 2 - 33);
        this.game.drawLineAt(this.game.areaWidth - 18, this.game.areaHeight - 34 + 5 - 33, this.game.areaWidth - 18 + 12, this.game.areaHeight - 34 + 5 - 33, 11379088);
        this.game.fillRectAt(this.game.originX - 9 + 3, this.game.areaHeight - 28 + 3 - 33, 12, 12, 0);
        this.game.drawRectAt(this.game.originX - 9, this.game.areaHeight - 28 - 33, 18, 18, 4930847);
        this.game.drawRectAt(this.game.originX - 9 + 1, this.game.areaHeight - 28 + 1 - 33, 16, 16, 13663540);
        this.game.drawRectAt(this.game.originX - 9 + 2, this.game.areaHeight - 28 + 2 - 33, 14, 14, 12829119);
        this.game.drawImageAt(this.hudImages2[7], this.game.originX - 19, this.game.areaHeight - 28 - 33);
        this.game.drawImageAt(this.hudImages2[6], this.game.originX + 8, this.game.areaHeight - 28 - 33);
        this.game.drawLineAt(21, this.game.areaHeight - 3 - 33, this.game.areaWidth - 22, this.game.areaHeight - 3 - 33, 13663283);
        this.game.drawLineAt(21, this.game.areaHeight - 2 - 33, this.game.areaWidth - 22, this.game.areaHeight - 2 - 33, 4867124);
        this.game.drawLineAt(21, this.game.areaHeight - 9 - 33, this.game.originX - this.hudImages2[5].getWidth() / 2, this.game.areaHeight - 9 - 33, 4930850);
        this.game.drawLineAt(this.game.originX + this.hudImages2[5].getWidth() / 2, this.game.areaHeight - 9 - 33, this.game.areaWidth - 22, this.game.areaHeight - 9 - 33, 4930850);
        this.game.drawLineAt(21, this.game.areaHeight - 8 - 33, this.game.originX - this.hudImages2[5].getWidth() / 2, this.game.areaHeight - 8 - 33, 13663284);
        this.game.drawLineAt(this.game.originX + this.hudImages2[5].getWidth() / 2, this.game.areaHeight - 8 - 33, this.game.areaWidth - 22, this.game.areaHeight - 8 - 33, 13663284);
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
        this.game.drawImageAt(this.hudImages2[5], this.game.originX - this.hudImages2[5].getWidth() / 2, this.game.areaHeight - 4 - this.hudImages2[5].getHeight() - 33);
        this.game.fillFramedRect(17, this.game.areaHeight - 37 - this.hudImages2[3].getHeight() - 1 + 4 - 33, 9, 9, 13026237, 11903636);
        this.game.fillFramedRect(17, this.game.areaHeight - 37 - this.hudImages2[3].getHeight() - 1 + 4 + 13 - 33, 9, 9, 13026237, 11903636);
        this.game.fillFramedRect(17, this.game.areaHeight - 37 - this.hudImages2[3].getHeight() - 1 + 4 + 26 - 33, 9, 9, 13026237, 11903636);
        this.game.fillFramedRect(this.game.originX - 4, this.game.areaHeight - 13 - 1 - 33, 9, 9, 13026237, 11903636);
        this.game.drawDigits(this.game.images[15], this.game.originX, this.game.areaHeight - 13 - 33, 5, 7, 3, 0, 0);
        this.game.fillFramedRect(this.game.areaWidth - 1 - this.hudImages2[3].getWidth() + 2 + 1 - 8, this.game.areaHeight - 37 - this.hudImages2[3].getHeight() - 1 + 4 - 33, 9, 9, 13026237, 11903636);
        this.game.fillFramedRect(this.game.areaWidth - 1 - this.hudImages2[3].getWidth() + 2 + 1 - 8, this.game.areaHeight - 37 - this.hudImages2[3].getHeight() - 1 + 4 + 13 - 33, 9, 9, 13026237, 11903636);
        // These digits are fixed values, not read from any state.
        this.game.drawDigits(this.game.images[15], 21, this.game.areaHeight - 37 - this.hudImages2[3].getHeight() - 1 + 4 + 1 - 33, 5, 7, 1, 0, 0);
        this.game.drawDigits(this.game.images[15], 21, this.game.areaHeight - 37 - this.hudImages2[3].getHeight() - 1 + 4 + 1 + 13 - 33, 5, 7, 7, 0, 0);
        this.game.drawImageClipped(this.hudImages2[18], 18, this.game.areaHeight - 37 - this.hudImages2[3].getHeight() - 1 + 4 + 1 + 26 - 33, 0, 0, 7, 7);
        this.game.drawDigits(this.game.images[15], this.game.areaWidth - 1 - this.hudImages2[3].getWidth() + 2 + 1 - 8 + 4, this.game.areaHeight - 37 - this.hudImages2[3].getHeight() - 1 + 4 + 1 - 33, 5, 7, 9, 0, 0);
        this.game.drawImageClipped(this.hudImages2[18], this.game.areaWidth - 1 - this.hudImages2[3].getWidth() + 2 + 1 - 8 + 1, this.game.areaHeight - 37 - this.hudImages2[3].getHeight() - 1 + 4 + 1 + 13 - 33, 7, 0, 7, 7);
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
                else if (this.pendingMode == 0 && this.game.bgTileX == 53 && !this.dirty) {
                    this.dirty = true;
                    this.game.loadResource(-1, 310);
                }
        }

    }

    private void drawNumber(Layout poiyo) {
        int cY = 0;
        int cX = 0;
        int Y = 0;
        int X = 0;
        // gridSize is the age in ticks and size the lifetime. Kinds 2 and up are aged but never
        // drawn.
        if (poiyo.gridSize < poiyo.size) {
            if (poiyo.kind < 2) {
                char[] Number = Integer.toString(poiyo.posY).toCharArray();
                // Horizontally the cell centre; vertically 32 pixels above the cell top.
                X = poiyo.cellCol * 16 + 8 - this.offsetY + this.drawOffsetX;
                Y = poiyo.cellRow * 16 - this.offsetX - 32 + this.drawOffsetY;
                // For the first size - 3 ticks the digits appear one per tick, with earlier digits
                // 5 pixels higher and the newest on the base line. Reading Number[gridSize] relies
                // on size - 3 not exceeding the digit count.
                if (poiyo.gridSize < poiyo.size - 3) {
                    // Half the text width, used to centre the number; 3 digits give 13.
                    int tX = Number.length * 9 / 2;

                    for(int tY = 0; tY < poiyo.gridSize; ++tY) {
                        // Subtracting 48 turns the digit character into its glyph index. Each
                        // glyph is 8 by 9 pixels, so '7' starts at column 56.
                        this.game.drawImageClipped(this.numberFonts[poiyo.kind], X - tX + tY * 8, Y - 5, (Number[tY] - 48) * 8, 0, 8, 9);
                    }

                    this.game.drawImageClipped(this.numberFonts[poiyo.kind], X - tX + poiyo.gridSize * 8, Y, (Number[poiyo.gridSize] - 48) * 8, 0, 8, 9);
                } else {
                    // The last 3 ticks of the lifetime show the whole value at once.
                    this.game.drawDigits(this.numberFonts[poiyo.kind], X, Y - 3, 8, 9, poiyo.posY, 0, 0);
                }
            }

            ++poiyo.gridSize;
        } else {
            poiyo.alive = false;
            poiyo.posX = 0;
        }

    }

    private void stepAnimation(Layout poiyo) {
        int cX = 0;
        int cY = poiyo.posX;
        int X = 0;
        int Y = 0;
        byte tY = poiyo.kind;
        byte tId = this.cachedFrames[tY][1];
        int i;
        // Kinds 46 and 48 to 52 follow the player. Other kinds are anchored to a cell centre, 4
        // pixels up for kinds 43 and 44 and 4 pixels down otherwise.
        if (tY != 48 && tY != 49 && tY != 50 && tY != 51 && tY != 52) {
            if (tY == 46) {
                X = this.player.x;
                Y = this.player.y;
            } else if (tY != 43 && tY != 44) {
                X = poiyo.cellCol * 16 + 8;
                Y = poiyo.cellRow * 16 + 8 + 4;
            } else {
                X = poiyo.cellCol * 16 + 8;
                Y = poiyo.cellRow * 16 + 8 - 4;
            }
        } else {
            X = this.player.x;
            Y = this.player.y;
        }

        // offsetY is subtracted from x and offsetX from y, the same pairing every screen
        // conversion in this class uses.
        X += poiyo.worldX - this.offsetY + this.drawOffsetX;
        Y += poiyo.worldY - this.offsetX + this.drawOffsetY;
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
                        if (m == 7) {
                            this.game.fillRectAt(opoiyoX, 0, 7, Y - this.bodyData[tY][l + this.cachedFrames[tY][2] * 1 + cY] + i, 546173);
                            this.game.fillRectAt(opoiyoX + 1, 0, 5, Y - this.bodyData[tY][l + this.cachedFrames[tY][2] * 1 + cY] + i, 12839679);
                            this.game.fillRectAt(opoiyoX + 2, 0, 3, Y - this.bodyData[tY][l + this.cachedFrames[tY][2] * 1 + cY] + i, 2066108);
                            this.game.fillRectAt(opoiyoX + 3, 0, 1, Y - this.bodyData[tY][l + this.cachedFrames[tY][2] * 1 + cY] + i, 16777215);
                        } else if (m == 8) {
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
                        this.game.drawImageAt(this.effectImages2[imageSet][m], X - this.bodyData[tY][l + this.cachedFrames[tY][2] * 0 + cY], Y - this.bodyData[tY][l + this.cachedFrames[tY][2] * 1 + cY] - n * i);
                    }
                }
            }
        }

        // gridSize counts ticks, and the effect ends once it reaches size.
        ++poiyo.gridSize;
        if (poiyo.gridSize >= poiyo.size) {
            poiyo.alive = false;
            // Kinds 0 to 42 clear paused when they finish; higher kinds leave it alone.
            if (tY >= 0 && tY <= 42) {
                this.paused = false;
            }
        } else if (poiyo.mode2 > -1) {
            // The event check uses the current cell before the step, and runs only when posY is
            // nonzero.
            if (poiyo.posY != 0) {
                this.checkEvent(poiyo, poiyo.cellCol, poiyo.cellRow);
            }

            // 0 moves up, 1 right, 2 down, 3 left, one cell per tick; other values stay put.
            switch (poiyo.mode2) {
                case 0:
                    --poiyo.cellRow;
                    break;
                case 1:
                    ++poiyo.cellCol;
                    break;
                case 2:
                    ++poiyo.cellRow;
                    break;
                case 3:
                    --poiyo.cellCol;
            }
        }

        // posX is the frame index and wraps at the frame count in cachedFrames[kind][2].
        ++poiyo.posX;
        if (poiyo.posX >= this.cachedFrames[tY][2]) {
            poiyo.posX = 0;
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
            node = this.enemies2[id - 330];
        } else if (id >= 300) {
            node = this.npcs[id - 300];
        }

        // Ids below 300 leave node null, so callers must pass 300 or more. Enemy id 330 maps to
        // index 0.
        if (!node.active) {
            return;
        }

        opoiyoX = node.x - this.offsetY + this.drawOffsetX;
        opoiyoY = node.y - this.offsetX + this.drawOffsetY;
        if (effect) {
            if (id >= 300 && id < 330) {
                // An NPC shows a health bar instead of the cursor while elapsed is positive and
                // column 9 is 5 to 8. Example: elapsed 5 of duration 20 on a 16-pixel bar fills 4
                // pixels; duration must be nonzero.
                if (node.elapsed <= 0 || this.unitTable.npcRows[node.unitIndex][9] < 5 || this.unitTable.npcRows[node.unitIndex][9] >= 9) {
                    this.drawCursor(opoiyoX, opoiyoY, this.unitTable.npcRows[node.unitIndex][1]);
                    if (this.unitTable.npcRows[node.unitIndex][9] == 10) {
                        // Column 9 of 10 also draws the two bonus images at fixed world points,
                        // converted like any unit position.
                        this.game.drawImageAt(this.bonusImages[0], 288 - this.offsetY + this.drawOffsetX, 0 - this.offsetX + this.drawOffsetY);
                        this.game.drawImageAt(this.bonusImages[1], 80 - this.offsetY + this.drawOffsetX, 0 - this.offsetX + this.drawOffsetY);
                    }
                } else {
                    // Column 9 of 6 gives a 48-pixel bar, any other value 16. Column 2 lifts the
                    // bar above the unit.
                    oX = this.unitTable.npcRows[node.unitIndex][9] == 6 ? 48 : 16;
                    byte size = this.unitTable.npcRows[node.unitIndex][2];
                    this.game.drawLineAt(opoiyoX - oX / 2, opoiyoY - size - 5, opoiyoX - oX / 2 + oX, opoiyoY - size - 5, 0);
                    this.game.drawLineAt(opoiyoX - oX / 2, opoiyoY - size - 5 + 1, opoiyoX - oX / 2 + oX, opoiyoY - size - 5 + 1, 0);
                    this.game.drawLineAt(opoiyoX - oX / 2, opoiyoY - size - 5, opoiyoX - oX / 2 + node.elapsed * oX / node.duration, opoiyoY - size - 5, 16711680);
                    this.game.drawLineAt(opoiyoX - oX / 2, opoiyoY - size - 5 + 1, opoiyoX - oX / 2 + node.elapsed * oX / node.duration, opoiyoY - size - 5 + 1, 16711680);
                }
            } else if (id < 350) {
                this.drawCursor(opoiyoX, opoiyoY, this.unitTable.enemyRows[node.unitIndex][1]);
            } else if (id >= 490) {
                this.drawCursor(opoiyoX, opoiyoY, 0);
                oX = 0;
            }
        }

        // Enemy markers are drawn only while game.active is false.
        if (id >= 330 && id < 350 && !this.game.active) {
            oX = -1;
            if (this.unitTable.enemyKinds[node.unitIndex] == 0) {
                byte selected = this.selection;
                // Blinks: shown on ticks 0 to 3 of every 8.
                if (this.game.animationTick % 8 < 4) {
                    if (selected == 0) {
                        this.game.drawImageAt(this.effectImages[5 + selected], opoiyoX - this.effectImages[5 + selected].getWidth() / 2, opoiyoY - this.unitTable.enemyRows[node.unitIndex][2] - this.effectImages[5 + selected].getHeight() - 1 - 4 - 3);
                    } else if (selected == 1) {
                        if (this.canUseItem(0, this.lastIndex)) {
                            this.game.drawImageAt(this.effectImages[10], opoiyoX - this.effectImages[10].getWidth() / 2, opoiyoY - this.unitTable.enemyRows[node.unitIndex][2] - this.effectImages[10].getHeight() - 1 - 4 - 3);
                        } else {
                            this.game.drawImageAt(this.effectImages[5 + selected], opoiyoX - this.effectImages[5 + selected].getWidth() / 2, opoiyoY - this.unitTable.enemyRows[node.unitIndex][2] - this.effectImages[5 + selected].getHeight() - 1 - 4 - 3);
                        }
                    }
                }
            } else if (this.unitTable.enemyKinds[node.unitIndex] == 1) {
                byte cId = this.flags[this.unitTable.enemyFlagIds[node.unitIndex]];
                if (this.game.animationTick % 8 < 4) {
                    if (cId == 0) {
                        this.game.drawImageAt(this.effectImages[7 + cId], opoiyoX - this.effectImages[7 + cId].getWidth() / 2, opoiyoY - this.unitTable.enemyRows[node.unitIndex][2] - this.effectImages[7 + cId].getHeight() - 1 - 4 - 3);
                    } else if (cId == 1) {
                        if (this.canUseItem(this.unitTable.enemyKinds[node.unitIndex], this.unitTable.enemyFlagIds[node.unitIndex])) {
                            this.game.drawImageAt(this.effectImages[11], opoiyoX - this.effectImages[11].getWidth() / 2, opoiyoY - this.unitTable.enemyRows[node.unitIndex][2] - this.effectImages[11].getHeight() - 1 - 4 - 3);
                        } else {
                            this.game.drawImageAt(this.effectImages[7 + cId], opoiyoX - this.effectImages[7 + cId].getWidth() / 2, opoiyoY - this.unitTable.enemyRows[node.unitIndex][2] - this.effectImages[7 + cId].getHeight() - 1 - 4 - 3);
                        }
                    }
                }
            }

            // Column 3 picks the icon: 1, 2 and 10 select strip cells 1, 3 and 0, and 4 uses a
            // separate image. A value of 3, or any value not listed, hides it.
            switch (this.unitTable.enemyRows[node.unitIndex][3]) {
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
                byte size = this.unitTable.enemyRows[node.unitIndex][2];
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

}
