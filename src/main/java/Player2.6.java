import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class Player2 extends Canvas implements Callback, Runnable {
    int counter;
    int cursor;
    boolean aborted;
    int animMode;
    static int cooldown3;
    /**
     * Number of cooldowns2 entries reset when state 5 is confirmed.
     */
    static final byte LAYER_COUNT2 = 5;
    byte state;
    GameCanvas game;
    boolean busy;
    int pendingMode;
    byte mapWidth;
    byte mapHeight;
    short[] tiles;
    byte[] tileData;
    int[] pointIds;
    int drawOffsetX;
    int drawOffsetY;
    int tileSize;
    int offsetY;
    int offsetX;
    static final byte BORDER = 2;
    static final short HIDDEN_TILE = 252;
    /**
     * Movement treats tiles above this value as blocked, so HIDDEN_TILE is never entered.
     */
    static final short ROW_BASE = 250;
    CodeTable codes;
    int elapsed;
    int remaining;
    int value;
    int bonusValue;
    SubScreen subScreen;
    MenuScreen menuScreen;
    Map player;
    int hitCount;
    int actionTimer2;
    int units;
    static final byte MAX_DIRS = 8;
    static final byte COL_COUNT = 9;
    static final byte STATE_IDLE = 0;
    int[] stats;
    int[] achievements;
    int[] cooldowns3;
    int[] delays;
    int[] equipment;
    int[] cooldowns2;
    int[] buffs;
    int lineCount;
    int selection;
    byte flag;
    byte subState;
    byte[][] itemParams;
    int[][] tileLookup;
    boolean disabled;
    byte mode2;
    int moveY;
    int moveX;
    boolean hasTarget;
    int cutsceneDelay;
    boolean confirm;
    int tileEffect;
    boolean bonusActive2;
    boolean busy2;
    boolean alertActive;
    byte cooldown2;
    String[][] texts;
    byte mode;
    boolean confirmed;
    int holdTime;
    boolean cancelled;
    boolean endTurn;
    boolean fastMode;
    int lastPieceType;

    private void applyTileEffect(byte b) {
        if (this.game.page < 0) {
            byte[] bArr = this.codes.oRows[b];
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
                if (!(this.game.tileId != 0 || b == 2 || b2 != 5)) {
                    b = (byte) 2;
                }
                this.game.loadResource(0, this.codes.dVals[b]);
            }
        }
    }

    public boolean isOnStairs() {
        if (this.game.charIndex == 0) {
            // Character 0 accepts tiles 115 and 122, while the others accept only 115.
            if (this.game.tileId == 115 || this.game.tileId == 122) {
                return true;
            }
        } else if (this.game.tileId == 115) {
            return true;
        }
        return false;
    }

    public void onSelect(int keyCode) {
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
        // Input is accepted only while no skill is running (speed2 is 0 or less), no action timer
        // or animation is pending, and the player is not in phase 2. A busy state blocks input
        // only when pendingMode is a multiple of 10.
        if (this.player.speed2 <= 0 && (!this.busy || this.pendingMode % 10 != 0) && this.actionTimer2 <= 0 && this.animMode <= -1 && this.player.phase != 2) {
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
                        retryLevel();
                    } else if (this.state == 5) {
                        this.game.menuPanel.onReset();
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
                    if (this.game.menuPanel.shown && keyCode != -6) {
                        return;
                    }
                    if (this.game.choice > 0) {
                        if (keyCode == -5 || keyCode == 53 || keyCode == -7) {
                            if (this.game.choice == 1) {
                                if (this.alertActive) {
                                    int point;
                                    if (this.game.tileId == 92) {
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
                                            clearSelection();
                                            this.game.writeSlot(0);
                                            break;
                                        case 5:
                                            if (this.mode > -1) {
                                                tryMove((byte) 1, this.mode, this.tileLookup[this.mode], this.itemParams[this.mode]);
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
                    // Key 3 is left out so that case '3' can switch bonusActive2 off again. Key -7
                    // is left out too, and its case checks bonusActive2 itself.
                    if (this.bonusActive2 && (keyCode == -1 || keyCode == -4 || keyCode == -2 || keyCode == -3 || keyCode == -5 || keyCode == 54 || keyCode == 50
                            || keyCode == 56 || keyCode == 52 || keyCode == 53 || keyCode == 57 || keyCode == '#')) {
                        return;
                    }
                    // Keys 3, 9, 0 and # stay usable while this effect is active. Movement, fire
                    // and the skill keys 1, 7 and * are ignored.
                    if (this.cooldowns2[2] > -1 && (keyCode == -1 || keyCode == -4 || keyCode == -2 || keyCode == -3 || keyCode == -5 || keyCode == 54
                            || keyCode == 50 || keyCode == 56 || keyCode == 52 || keyCode == 53 || keyCode == 55 || keyCode == 49 || keyCode == '*')) {
                        return;
                    }
                    // while this effect is active the directions are mirrored
                    if (this.cooldowns2[3] > -1) {
                        // The remap runs before cooldown3 is recorded, so the stored key is the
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
                    // The key is still processed after this. The flag stays set until onRelease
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
                    // The last key accepted in state 1 is kept in this static field. onRelease
                    // resets it to 0.
                    cooldown3 = keyCode;
                    switch (keyCode) {
                        case -23:
                            if (this.game.fastMode) {
                                setState((byte) 12);
                            }
                            break;
                        case -7:
                            if (this.player.phase != 2 && this.player.frame == this.player.lastFrame && !this.bonusActive2) {
                                setState((byte) 2);
                                this.game.menuPanel.requested = true;
                            }
                            break;
                        case -6:
                            if (!this.game.menuPanel.shown) {
                                this.game.menuPanel.shown = true;
                                this.game.menuPanel.onReset();
                                break;
                            }
                            this.game.menuPanel.shown = false;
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
                            if (this.player.phase != 2 && this.player.frame == this.player.lastFrame && this.equipment[2] > -1 && this.cooldowns3[this.equipment[2]] <= 0) {
                                int cost = getCost(this.equipment[2]) / 2;
                                if (this.stats[2] >= cost) {
                                    this.game.menuPanel.onReset();
                                    this.stats[2] -= cost;
                                    this.player.tick = 0;
                                    // Storing skill+1 keeps speed2 above zero while the skill
                                    // runs, which blocks input at the top of onSelect.
                                    // computeDamage reads the skill back as speed2 - 1.
                                    this.player.speed2 = (byte) (this.equipment[2] + 1);
                                    updateCooldown(2);
                                    this.hitCount = 0;
                                    this.player.phase = 2;
                                    beginSkill(this.equipment[2]);
                                }
                            }
                            break;
                        case '0':
                            if (this.player.phase != 2 && this.player.frame == this.player.lastFrame) {
                                this.menuScreen.cursorImages = new Image[1];
                                try {
                                    // If loading fails, the array keeps a null element and state 4
                                    // is still entered.
                                    this.menuScreen.cursorImages[0] = Image.createImage("/img/u/m" + this.game.charIndex + ".png");
                                } catch (Exception ignored) {
                                }
                                setState((byte) 4);
                            }
                            break;
                        case '1':
                            if (this.player.phase != 2 && this.player.frame == this.player.lastFrame && this.equipment[0] > -1 && this.cooldowns3[this.equipment[0]] <= 0) {
                                int cost = getCost(this.equipment[0]) / 2;
                                if (this.stats[2] >= cost) {
                                    this.game.menuPanel.onReset();
                                    this.stats[2] -= cost;
                                    this.player.tick = 0;
                                    this.player.speed2 = (byte) (this.equipment[0] + 1);
                                    updateCooldown(0);
                                    this.hitCount = 0;
                                    this.player.phase = 2;
                                    beginSkill(this.equipment[0]);
                                }
                            }
                            break;
                        case '3':
                            if (this.player.phase != 2 && this.player.frame == this.player.lastFrame && this.equipment[3] > -1) {
                                if (!this.bonusActive2) {
                                    // Action cooldowns live at offset 16 in cooldowns3, after the
                                    // skill cooldowns. A second press only clears the flag and
                                    // charges no cooldown.
                                    if (this.cooldowns3[this.equipment[3] + 16] <= 0) {
                                        this.player.direction = 2;
                                        this.player.tick = 0;
                                        this.player.phase = 6;
                                        this.delays[this.equipment[3] + 16]++;
                                        beginAction(this.equipment[3]);
                                        this.bonusActive2 = true;
                                        this.cooldowns3[this.equipment[3] + 16] = getBaseChance();
                                    }
                                } else {
                                    this.bonusActive2 = false;
                                }
                            }
                            break;
                        case '7':
                            if (this.player.phase != 2 && this.player.frame == this.player.lastFrame && this.equipment[1] > -1 && this.cooldowns3[this.equipment[1]] <= 0) {
                                int cost = getCost(this.equipment[1]) / 2;
                                if (this.stats[2] >= cost) {
                                    this.game.menuPanel.onReset();
                                    this.stats[2] -= cost;
                                    this.player.tick = 0;
                                    this.player.speed2 = (byte) (this.equipment[1] + 1);
                                    updateCooldown(1);
                                    this.hitCount = 0;
                                    this.player.phase = 2;
                                    beginSkill(this.equipment[1]);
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
                    this.menuScreen.onKey(keyCode);
                    break;
                case 3:
                    this.subScreen.onKey(keyCode);
                    break;
                case 4:
                    // The image is dropped on leaving, and the key only works once animationTick
                    // passes 4.
                    if (this.game.animationTick > 4 && (keyCode == 48 || keyCode == -6)) {
                        this.menuScreen.cursorImages = null;
                        setState((byte) 1);
                    }
                    break;
                case 5:
                    if (this.game.choice > -1) {
                        if (keyCode == -5 || keyCode == 53 || keyCode == -7) {
                            this.game.menuPanel.onReset();
                            if (this.game.choice == 1) {
                                clearStates();
                                this.game.cachedSlots[2] = -1;
                                // Only running effects, meaning positive values, are zeroed.
                                // Entries at -1 stay inactive.
                                for (int layer = 0; layer < LAYER_COUNT2; layer++) {
                                    if (this.cooldowns2[layer] > 0) {
                                        this.cooldowns2[layer] = 0;
                                    }
                                }
                                this.cooldown2 = 10;
                                setState((byte) 1);
                            } else {
                                this.game.menuPanel.onReset();
                                this.game.changeState(5);
                            }
                            this.game.choice = -1;
                        } else if (keyCode == -3 || keyCode == 52) {
                            // Left and right toggle the choice only when slot 2 holds 183.
                            if (this.game.cachedSlots[2] > -1 && this.game.cachedSlots[2] == 183) {
                                this.game.toggleYesNo();
                            }
                        } else if ((keyCode == -4 || keyCode == 54) && this.game.cachedSlots[2] > -1 && this.game.cachedSlots[2] == 183) {
                            this.game.swapYesNo();
                        }
                    }
                    break;
                case 12:
                    if (this.game.fastMode) {
                        onGridKey(keyCode);
                        // the cursor walks a grid of 150 entries and wraps at both ends
                        switch (keyCode) {
                            case -23:
                            case -6:
                                setState((byte) 1);
                                break;
                            case -7:
                            case -5:
                                if (entryAt(this.cursor) > -1) {
                                    // The state is assigned directly rather than through setState
                                    // before the screen opens.
                                    this.state = 1;
                                    openScreen(entryAt(this.cursor), 0);
                                }
                                break;
                            case -4:
                                // Stepping past either end jumps to the opposite end instead of
                                // wrapping by the step. Example: 147 + 5 gives 0, and 2 - 5 gives
                                // 149.
                                this.cursor += 5;
                                if (this.cursor > 149) {
                                    this.cursor = 0;
                                }
                                break;
                            case -3:
                                this.cursor -= 5;
                                if (this.cursor < 0) {
                                    this.cursor = 149;
                                }
                                break;
                            case -2:
                                this.cursor++;
                                if (this.cursor > 149) {
                                    this.cursor = 0;
                                }
                                break;
                            case -1:
                                this.cursor--;
                                if (this.cursor < 0) {
                                    this.cursor = 149;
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
     * Returns 0 for i of 2 or less and for tier 0. Otherwise the result is 1 + achievements[i + 3
     * + 2*tier] / 2. Example: i 4, tier 1, achievements[9] = 3 gives 1 + 1 = 2.
     */
    public int getUnitBonus(int i) {
        int bonus = 0;
        if (i <= 2) {
            bonus = 0;
        } else if (this.game.tier > 0) {
            bonus = 1 + this.achievements[(i - 2) + 5 + (this.game.tier * 2)] / 2;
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
                    i2 = 10 + (this.achievements[0] * 10);
                    break;
                case 1:
                    i2 = 40 + (this.achievements[1] * 20);
                    break;
                case 2:
                    i2 = 30 + (this.achievements[2] * 20);
                    break;
                case 3:
                    i2 = 30 + (this.achievements[3] * 20);
                    break;
                case 4:
                    i2 = 40 + (this.achievements[4] * 15);
                    break;
                case 5:
                    i2 = 45 + (this.achievements[5] * 20);
                    break;
                default:
                    break;
            }
        } else {
            switch (i) {
                case 0:
                    i2 = 8 + (this.achievements[0] * 10);
                    break;
                case 1:
                    i2 = 43 + (this.achievements[1] * 20);
                    break;
                case 2:
                    i2 = 32 + (this.achievements[2] * 20);
                    break;
                case 3:
                    i2 = 25 + (this.achievements[3] * 20);
                    break;
                case 4:
                    i2 = 45 + (this.achievements[4] * 15);
                    break;
                case 5:
                    i2 = 30 + (this.achievements[5] * 20);
                    break;
                default:
                    break;
            }
        }
        return i2;
    }

    /**
     * Valid only while a skill runs, since the skill index comes from speed2. The value doubles
     * when randomRange returns below 10.
     */
    private int computeDamage() {
        int skill = this.player.speed2 - 1;
        int computeColumnX = this.game.computeColumnX(this.game.charIndex, skill, this.stats[4], this.achievements, this.stats[9], this.stats[10], this.stats[12]);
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
        if (this.achievements[i] > 0) {
            i2 = (this.achievements[i] * 10) + (500 - (this.stats[12] * 10));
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
        this.cooldowns3[skill] = getPriority(skill);
        for (int index = 0; index < 24; index++) {
            if (this.cooldowns3[index] > 0) {
            }
        }
        if (this.cooldowns3[skill] < 0) {
            this.cooldowns3[skill] = 0;
        }
    }

    public void onRelease(int i) {
        switch (this.state) {
            case 0:
                if (this.game.dirty) {
                    this.game.dirty = false;
                }
                break;
            case 1:
                cooldown3 = 0;
                this.game.baseY = 0;
                break;
            default:
                break;
        }
        // Cleared on every release, whatever the state.
        this.cancelled = false;
    }

    public void onPress(int i) {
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
        if (i < this.mapHeight - this.game.visibleRows) {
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
        if (i > this.game.byteCount) {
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
        if (i < this.mapWidth - this.game.visibleCols) {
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
        if (i > this.game.colMargin) {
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
    public void moveUp(Map unit) {
        if (unit.row > 0) {
            unit.row--;
            swapOccupancy(unit, ((unit.row + 1) * this.mapWidth) + unit.col, (unit.row * this.mapWidth) + unit.col);
            unit.phase = 1;
            unit.frame = 0;
            unit.direction = 0;
        }
    }

    // jumps to the farthest passable tile within the given number of steps
    public void moveUpBy(Map unit, int steps) {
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

    public void moveRight(Map unit) {
        if (unit.col < this.mapWidth - 1) {
            unit.col++;
            swapOccupancy(unit, (unit.row * this.mapWidth) + unit.col - 1, (unit.row * this.mapWidth) + unit.col);
            unit.phase = 1;
            unit.frame = 0;
            unit.direction = 1;
        }
    }

    public void moveRightBy(Map unit, int steps) {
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

    public void moveDown(Map unit) {
        if (unit.row < this.mapHeight - 1) {
            unit.row++;
            swapOccupancy(unit, ((unit.row - 1) * this.mapWidth) + unit.col, (unit.row * this.mapWidth) + unit.col);
            unit.phase = 1;
            unit.frame = 0;
            unit.direction = 2;
        }
    }

    public void moveDownBy(Map unit, int steps) {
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

    public void moveLeft(Map unit) {
        if (unit.col > 0) {
            unit.col--;
            swapOccupancy(unit, (unit.row * this.mapWidth) + unit.col + 1, (unit.row * this.mapWidth) + unit.col);
            unit.phase = 1;
            unit.frame = 0;
            unit.direction = 3;
        }
    }

    public void moveLeftBy(Map unit, int steps) {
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
        this.player.speed2 = 0;
        this.game.page = -1;
        this.game.choice = -1;
        this.game.loadPhase = -1;
        this.game.releaseResources();
    }

    public void onSelectTurn() {
        int offset = 0;
        // -1 marks an empty slot. endTurn is set only for charIndex 0 in the empty and value-9
        // cases, and is left unchanged for charIndex 1 there.
        this.game.checksum = this.game.cachedSlots[3];
        if (this.game.cachedSlots[3] == -1) {
            setLayerSprite(2, 0, true, 0);
            if (this.game.charIndex == 0) {
                this.endTurn = true;
            }
        } else {
            if (this.game.charIndex == 1) {
                // Character 1's codes are shifted by 42 so both characters share the ranges below.
                offset = 42;
            }
            this.codes.splitCode(this.game.cachedSlots[3]);
            if (this.codes.parts[1] - offset == 9) {
                setLayerSprite(2, 0, false, 0);
                if (this.game.charIndex == 0) {
                    this.endTurn = true;
                }
            } else if (this.codes.parts[1] - offset == 8 || this.codes.parts[1] - offset == 7) {
                setLayerSprite(2, 1, false, 0);
                this.endTurn = false;
            } else if (this.codes.parts[1] - offset == 6 || this.codes.parts[1] - offset == 5) {
                setLayerSprite(2, 2, false, 0);
                this.endTurn = false;
            } else if (this.codes.parts[1] - offset == 4 || this.codes.parts[1] - offset == 3 || this.codes.parts[1] - offset == 2) {
                setLayerSprite(2, 3, false, 0);
                this.endTurn = false;
            } else {
                if (this.codes.parts[3] == 0 || this.codes.parts[3] == 1) {
                    setLayerSprite(2, 4, false, 0);
                } else {
                    // Example: parts[3] of 2 selects sprite 5.
                    setLayerSprite(2, this.codes.parts[3] + 3, false, 0);
                }
                this.endTurn = false;
            }
        }
    }

    public void onSelectAction() {
        this.game.saveVersion = this.game.cachedSlots[0];
        if (this.game.cachedSlots[0] == -1) {
            setLayerSprite(0, 0, true, 0);
        } else {
            this.codes.splitCode(this.game.cachedSlots[0]);
            if (this.codes.parts[1] == 9) {
                if (this.codes.parts[3] == 0) {
                    setLayerSprite(0, 1, false, 0);
                } else {
                    setLayerSprite(0, 2, false, 0);
                }
            } else if (this.codes.parts[1] == 8) {
                setLayerSprite(0, 2, false, 0);
            } else if (this.codes.parts[1] == 7 || this.codes.parts[1] == 6) {
                setLayerSprite(0, 3, false, 0);
            } else if (this.codes.parts[1] < 6 && this.codes.parts[1] > 2) {
                setLayerSprite(0, 4, false, 0);
            } else if (this.codes.parts[1] == 2) {
                setLayerSprite(0, 5, false, 0);
            } else if (this.codes.parts[3] == 0 || this.codes.parts[3] == 1) {
                setLayerSprite(0, 6, false, 0);
            } else if (this.codes.parts[3] == 2 || this.codes.parts[3] == 3) {
                setLayerSprite(0, 7, false, 0);
            } else if (this.codes.parts[3] == 4) {
                setLayerSprite(0, 8, false, 0);
            } else if (this.codes.parts[3] == 5) {
                setLayerSprite(0, 9, false, 0);
            } else if (this.codes.parts[3] == 6) {
                setLayerSprite(0, 10, false, 0);
            }
        }
    }
}
