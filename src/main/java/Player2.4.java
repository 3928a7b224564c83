import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class Player2 extends Canvas implements Callback, Runnable {
    int frame;
    boolean debugOn;
    byte state;
    GameCanvas game;
    Image[][] spriteImages;
    byte[] tileData;
    static final int TILE_SIZE = 16;
    static final byte BORDER = 2;
    static final byte STATE_PLAY = 6;
    DataTable unitTable;
    int unitCount;
    Config[] npcs;
    int auxValue;
    int frameTicks;
    int enemyCount;
    static final byte LAYER_COUNT = 4;
    int level;
    int turnLimit;
    boolean effectActive;
    Layout[] enemies;
    ScriptRunner menu;
    InventoryScreen menuScreen;
    static final byte MODE_STORY = 1;
    TimedNode player;
    TimedNode selected;
    int difficulty;
    int hitCount;
    int actionTimer2;
    int luck;
    int[] counters;
    int count;
    int maxMana;
    int maxEnergy;
    static final byte MAX_BARS = 3;
    int[] stats;
    int[] achievements;
    int[] subCounters;
    int[] delays;
    int[] equipment;
    int[] statusTimers;
    int[] itemIds;
    byte[] effectType;
    byte[] effectValue;
    byte[] counts;
    byte[] flags;
    byte[] codes;
    byte[] equipped;
    byte[] cooldownBytes;
    byte selection;
    byte lastIndex;
    byte cursor;
    byte maxSlots;
    byte[][] itemParams;
    int[][] tileLookup;
    boolean isPaused;
    boolean countdownActive;
    byte comboState;
    byte mode2;
    byte comboBonus;
    short effectId;
    int comboKind;
    boolean hasTarget;
    int limit;
    boolean bonusActive2;
    boolean busy2;
    byte cooldown2;
    String[][] labels2;
    byte mode;
    boolean confirmed;
    int energyGain;
    boolean cancelled;
    int score;
    int lastTrigger;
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
                applyDamage(b1, b2, 7, (byte) 8);
                applyDamage(b1, b2, 9, (byte) 2);
                applyDamage(b1, b2, 10, (byte) 3);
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
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = -1;
        int i5 = 0;
        int i6 = 0;
        byte b = 0;
        byte b2 = 0;
        // Without a linked target the pending pair comes from unitTable, otherwise from the
        // per-index arrays of the selected node.
        if (this.player.next == null || this.selected == null) {
            b = unitTable.pendingType;
            b2 = unitTable.state;
        } else {
            if (lastIndex == 9) {
                this.selected.index = 1;
            }
            // Index 21 and 22 always act as kind 0, and 21 also forces slot 21.
            if (lastIndex == 21 || lastIndex == 22) {
                b = 0;
            } else {
                b = unitTable.eData[this.selected.index];
            }
            if (lastIndex == 21) {
                b2 = 21;
            } else {
                b2 = unitTable.aData[this.selected.index];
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
                    result = game.useItem(itemIds[3], i8, 1, false, 0);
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
                        unitTable.pendingType = -1;
                        unitTable.state = -1;
                    } else {
                        unitTable.eData[this.selected.index] = -1;
                        unitTable.aData[this.selected.index] = -1;
                    }
                    runStep(itemIds[1], lastIndex, (byte) 0);
                    if (codes[0] > 1) {
                        comboState = codes[0];
                        turnLimit = codes[1];
                        level = 0;
                    }
                    if (codes[0] == 2) {
                        comboBonus = 0;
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
                        this.menu.step();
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
                        game.useSkill(itemIds[6], (int) codes[1], false);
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
                    game.lastTrigger = 5;
                    this.mode = b2;
                    game.setMessage(34, 2);
                } else {
                    this.selected = null;
                    game.setMessage(70, 0);
                }
            } else if (game.loadPhase == 2) {
                if (!checkCost((byte) 1, b2, tileLookup[b2], itemParams[b2], true)) {
                    game.setMessage(55, 0);
                    return;
                }
                switch (itemParams[b2][0]) {
                    case 1:
                        if (tileLookup[b2][6] > -1) {
                            if (unitTable.codes[tileLookup[b2][6]] / 100000 == 1) {
                                game.removeItem(tileLookup[b2][6]);
                            } else if (flags[15] == 1) {
                                game.useSkill(tileLookup[b2][6], (int) itemParams[b2][1], true);
                            } else {
                                game.useSkill(tileLookup[b2][6], (int) itemParams[b2][1], false);
                            }
                        }
                        break;
                }
                checkCost((byte) 1, b2, tileLookup[b2], itemParams[b2], false);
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
        int i = -1;
        int i2 = 0;
        int result;
        if (iArr[3] > -1) {
            int i5;
            if (iArr[3] / 100000 != 1) {
                i5 = 1;
            } else {
                i5 = 0;
            }
            result = game.useItem(iArr[3], i5, 1, false, 0);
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
            canUseItem(b2, b);
            unitTable.eData[this.selected.index] = -1;
            unitTable.aData[this.selected.index] = -1;
            unitTable.pendingType = -1;
            unitTable.state = -1;
            runStep(iArr[1], b2, b);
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
     * With z true this is a dry run: useItem gets z, nothing is shown, and the first cost
     * returning 0 makes it return false. With z false the same three costs are charged and
     * messages shown, and for kind b other than 0 the pending entry is cleared and its effect slot
     * removed. Run the true pass first so nothing is charged when one cost cannot be met.
     */
    private boolean checkCost(byte b, byte b2, int[] iArr, byte[] bArr, boolean z) {
        int i = -1;
        int i4 = 1;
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
        int result = game.useItem(iArr[7], iArr[8] * i5, 1, z, 0);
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
            if (unitTable.codes[iArr[9]] / 100000 == 1) {
                i6 = 0;
            }
            i2 = game.useItem(iArr[9], i6 * i7, 1, z, 0);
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
            if (unitTable.codes[iArr[10]] / 100000 == 1) {
                i8 = 0;
            }
            i3 = game.useItem(iArr[10], i8 * i9, 1, z, 0);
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
                unitTable.eData[this.selected.index] = -1;
                unitTable.aData[this.selected.index] = -1;
                removeEntry(b2, b);
            }
            game.setMessage(8, 0);
        }
        return true;
    }

    public void advanceTurn() {
        int i = 0;
        // One-time breaks; returning before the increment means this lastIndex is handled again on
        // the next call with confirmed set.
        if (game.charIndex == 0 && lastIndex == 14 && !this.confirmed) {
            this.menu.lastKey = 28;
            game.loadData(19, 28, 0, 0);
            this.menu.prepare();
            this.confirmed = true;
            setState((byte) 3);
            return;
        }
        this.mode2 = 0;
        selection = 0;
        if (lastIndex == 29 && !this.confirmed) {
            this.menu.lastKey = 54;
            game.loadData(19, 54, 0, 0);
            this.confirmed = true;
            this.menu.prepare();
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
                runStep(itemIds[0], lastIndex, (byte) 0);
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
        this.menu.lastKey = i;
        game.loadData(19, this.menu.lastKey, 0, 0);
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
        this.achievements[i] = 1;
        this.subCounters[i] = 0;
        this.delays[i] = 0;
    }

    /**
     * Only the exact levels 6, 12, 18 and 24 unlock their pair of counters.
     */
    private void unlockLevelSkills() {
        if (this.player.startDelay == 6) {
            resetCounter(8);
            resetCounter(9);
        } else if (this.player.startDelay == 12) {
            resetCounter(10);
            resetCounter(11);
        } else if (this.player.startDelay == 18) {
            resetCounter(12);
            resetCounter(13);
        } else if (this.player.startDelay == 24) {
            resetCounter(14);
            resetCounter(15);
        }
    }

    public void increaseCounter(int i) {
        // Level 100 is the cap; nothing accrues past it.
        if (this.achievements[i] == 100) {
            return;
        }
        int[] iArr = this.delays;
        iArr[i] = iArr[i] + 1;
        // With cachedSlots[2] set, every fifth step multiplies progress by 100, which passes low
        // thresholds at once: 5 becomes 500 against 15 at level 1.
        if (game.cachedSlots[2] > -1 && this.delays[i] % 5 == 0) {
            int[] iArr2 = this.delays;
            iArr2[i] = iArr2[i] * 100;
        }
        // Threshold is 15 times level squared; level 2 needs more than 60.
        if (this.delays[i] > ((this.achievements[i] * 30) * this.achievements[i]) / 2) {
            this.achievements[i] = this.achievements[i] + 1;
            this.delays[i] = 0;
        }
    }

    /**
     * Any counter from 6 to 15 at level 100 stops progress for all of them.
     */
    public void increaseCounters() {
        for (int index = 6; index <= 15; index++) {
            if (this.achievements[index] == 100) {
                return;
            }
        }
        if (this.difficulty == 1) {
            int[] iArr = this.delays;
            iArr[6] = iArr[6] + 1;
            if (game.cachedSlots[2] > -1 && this.delays[6] % 5 == 0) {
                int[] iArr2 = this.delays;
                iArr2[6] = iArr2[6] * 100;
            }
        } else if (this.difficulty == 2) {
            int[] iArr3 = this.delays;
            iArr3[7] = iArr3[7] + 1;
            if (game.cachedSlots[2] > -1 && this.delays[7] % 5 == 0) {
                int[] iArr4 = this.delays;
                iArr4[7] = iArr4[7] * 100;
            }
        } else if (game.arrangement > 0) {
            if (this.difficulty == 3) {
                int[] iArr5 = this.delays;
                int[] iArr6 = this.delays;
                // arrangement 3 feeds counter 12 here and 13 below; arrangement must stay 1 to 4
                // to land inside 6..15.
                int index2 = 6 + (game.arrangement * 2);
                int i = iArr6[index2] + 1;
                iArr6[index2] = i;
                iArr5[6 + (game.arrangement * 2)] = i;
                if (game.cachedSlots[2] > -1 && this.delays[6 + (game.arrangement * 2)] % 5 == 0) {
                    int[] iArr7 = this.delays;
                    int index3 = 6 + (game.arrangement * 2);
                    iArr7[index3] = iArr7[index3] * 100;
                }
            } else if (this.difficulty == 4) {
                int[] iArr8 = this.delays;
                int[] iArr9 = this.delays;
                int i2 = 7 + (game.arrangement * 2);
                int i3 = iArr9[i2] + 1;
                iArr9[i2] = i3;
                iArr8[7 + (game.arrangement * 2)] = i3;
                if (game.cachedSlots[2] > -1 && this.delays[7 + (game.arrangement * 2)] % 5 == 0) {
                    int[] iArr10 = this.delays;
                    int i4 = 7 + (game.arrangement * 2);
                    iArr10[i4] = iArr10[i4] * 100;
                }
            }
        }
        for (int index4 = 6; index4 <= 15; index4++) {
            // Threshold is 40 times level squared: level 1 needs over 40, level 3 over 360.
            if (this.delays[index4] > ((this.achievements[index4] * 60) * this.achievements[index4] * 2) / 3) {
                this.achievements[index4] = this.achievements[index4] + 1;
                this.delays[index4] = 0;
            }
        }
    }

    public void addCounter(int i, int i2) {
        if (this.achievements[i + 22] == 100) {
            return;
        }
        int[] iArr = this.delays;
        int i3 = i + 22;
        iArr[i3] = iArr[i3] + i2;
        if (game.cachedSlots[2] > -1 && this.delays[i + 22] % 5 == 0) {
            int[] iArr2 = this.delays;
            int i4 = i + 22;
            iArr2[i4] = iArr2[i4] * 100;
        }
        // Threshold is 100 times level, and i2 may add several steps at once.
        if (this.delays[i + 22] > this.achievements[i + 22] * 100) {
            this.achievements[i + 22] = this.achievements[i + 22] + 1;
            this.delays[i + 22] = 0;
        }
    }

    public void tickCounter(int i) {
        if (this.achievements[i + 16] == 100) {
            return;
        }
        // Progress only moves on ticks that are multiples of 200.
        if (game.animationTick % 200 == 0) {
            int[] iArr = this.delays;
            int i2 = i + 16;
            iArr[i2] = iArr[i2] + 1;
        }
        // While bonusActive2 is set, a counter already past its threshold is pushed back one step,
        // so it cannot level up.
        if (this.bonusActive2 && this.delays[i + 16] > ((this.achievements[i + 16] * 60) * this.achievements[i + 16] * 2) / 3) {
            int[] iArr2 = this.delays;
            int i3 = i + 16;
            iArr2[i3] = iArr2[i3] - 1;
            return;
        }
        if (game.cachedSlots[2] > -1 && this.delays[i + 16] % 5 == 0) {
            int[] iArr3 = this.delays;
            int i4 = i + 16;
            iArr3[i4] = iArr3[i4] * 100;
        }
        if (this.delays[i + 16] > ((this.achievements[i + 16] * 60) * this.achievements[i + 16] * 2) / 3) {
            this.achievements[i + 16] = this.achievements[i + 16] + 1;
            this.delays[i + 16] = 0;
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
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        if (this.equipment[4] > -1) {
            // equipment[4] of 1 at level 3 gives 3 + 4 = 7, adding 1 after the division by 5.
            i4 = this.achievements[22 + this.equipment[4]] + (2 * (1 + this.equipment[4]));
        }
        int bonus = mainSlotBonus(5) + otherSlotBonus(5);
        int base = this.stats[10] + otherSlotBonus(9);
        this.stats[8] = (base + (i4 / 5)) + bonus;
        if (this.stats[8] > 60) {
            this.stats[8] = 60;
        }
    }

    public void calcBaseRate() {
        int i = 1;
        int i2 = 0;
        int i3 = 0;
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
        int i = 0;
        int i2 = 0;
        int bonus = mainSlotBonus(4) + otherSlotBonus(4);
        this.stats[7] = 1 + bonus;
    }

    public int hitChance(int i) {
        int i2 = 0;
        int i3 = 0;
        // No upper bound; the floor is 0, so i of -30 gives 0.
        int i4 = 85 + i2 + (i * 3);
        if (i4 < 0) {
            i4 = 0;
        }
        return i4;
    }

    /**
     * cellValues pack kind times 100 plus amount: 412 is kind 4, amount 12. Only slot 2 is read
     * here.
     */
    public int mainSlotBonus(int i) {
        int i2 = 0;
        if (game.cachedSlots[2] > -1 && game.cellValues[2] / 100 == i) {
            i2 = game.cellValues[2] % 100;
        }
        return i2;
    }

    /**
     * Slots other than 2; when several match, the last one's amount is used, not the sum.
     */
    public int otherSlotBonus(int i) {
        int i2 = 0;
        for (int index = 0; index < 5; index++) {
            if (index != 2 && game.cachedSlots[index] > -1 && game.cellValues[index] / 100 == i) {
                i2 = game.cellValues[index] % 100;
            }
        }
        return i2;
    }

    public void calcAttack() {
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        int i5 = 0;
        int bonus = mainSlotBonus(1) + otherSlotBonus(1);
        int base = this.stats[9] + otherSlotBonus(8);
        if (game.cachedSlots[3] > -1) {
            int unsigned = RecordStoreUtil.toUnsigned(this.unitTable.oData[game.cachedSlots[3]]);
            i3 = i3 + unsigned + this.unitTable.computeLength4(this.unitTable.pData[game.cachedSlots[3]], game.skillFlags[3]);
            // luck holds the unsigned byte of the slot 3 item, or 0 when slot 3 is empty.
            this.luck = unsigned;
        } else {
            this.luck = 0;
        }
        // i3 of 80 contributes 82 before the other terms.
        this.stats[4] = ((i3 + (i3 / 40)) + (this.stats[9] / 2)) + (this.player.startDelay / 2) + bonus;
    }

    public void applyHealthBonus() {
        int i = 0;
        int bonus = mainSlotBonus(6) * 10;
        // Raises both current and maximum; each call adds again.
        this.player.elapsed += bonus;
        this.player.duration += bonus;
    }

    public void applyEnergyBonus() {
        int i = 0;
        int bonus = mainSlotBonus(7) * 10;
        this.maxEnergy += bonus;
        int[] iArr = this.stats;
        iArr[2] = iArr[2] + bonus;
    }

    public void calcDefense() {
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        int bonus = mainSlotBonus(2) + otherSlotBonus(2);
        int i5 = 0;
        if (this.equipment[3] > -1) {
            i5 = 3 * (1 + this.equipment[3]);
        }
        if (game.cachedSlots[0] > -1) {
            i3 = i3 + RecordStoreUtil.toUnsigned(this.unitTable.oData[game.cachedSlots[0]]) + this.unitTable.computeLength2(this.unitTable.pData[game.cachedSlots[0]], game.skillFlags[0]);
        }
        if (game.cachedSlots[1] > -1) {
            i3 = i3 + RecordStoreUtil.toUnsigned(this.unitTable.oData[game.cachedSlots[1]]) + this.unitTable.computeLength2(this.unitTable.pData[game.cachedSlots[1]], game.skillFlags[1]);
        }
        if (game.cachedSlots[4] > -1) {
            i3 = i3 + RecordStoreUtil.toUnsigned(this.unitTable.oData[game.cachedSlots[4]]) + this.unitTable.computeLength2(this.unitTable.pData[game.cachedSlots[4]], game.skillFlags[4]);
        }
        // Sums slots 0, 1 and 4; equipment[3] adds 3 per step, so 1 gives 6.
        this.stats[5] = ((1 + i3) + i5) + bonus;
    }

    private void resetActionState() {
        this.player.timeout = 0;
        this.player.phase = 0;
        this.player.elapsed = this.player.duration;
        this.stats[2] = this.maxEnergy;
    }

    /**
     * count accumulates and is not reset here, so maxMana grows by the running total each round.
     * Worked: startDelay reaching 2, not exiting, adds (70 + 1*4*3)*2/3 = 54.
     */
    public void advanceRound() {
        this.player.startDelay++;
        int i2 = 2;
        // While exiting, this amount is added on top of the one below and stat growth is skipped.
        if (game.exiting) {
            this.count += ((70 + (((this.player.startDelay - 1) * (7 + (this.player.startDelay / 10))) * (1 + (7 + (this.player.startDelay / 50))))) * i2) / 3;
        } else {
            this.player.duration += 9 + 0;
            int i3 = 0;
            if (this.equipment[3] > -1) {
                i3 = this.equipment[3] + 1;
            }
            this.player.duration += i3 + game.randomRange(1, 5) + (this.stats[11] * 3);
            this.maxEnergy += i3 + game.randomRange(1, 5) + (this.stats[12] * 2);
        }
        this.count += ((70 + (((this.player.startDelay - 1) * (4 + (this.player.startDelay / 10))) * (1 + (2 + (this.player.startDelay / 50))))) * i2) / 3;
        boolean z = false;
        int i5 = 0;
        int i4 = 0;
        // Progress above the old maximum carries over; otherwise the stored value is kept.
        if (this.stats[3] - this.maxMana > 0) {
            z = true;
            i4 = this.stats[3] - this.maxMana;
        } else {
            z = false;
            i4 = this.stats[3];
        }
        this.player.elapsed = this.player.duration;
        this.stats[2] = this.maxEnergy;
        this.maxMana += this.count;
        this.stats[3] = i4;
        // A carry large enough for another round recurses through adjustHealth; this call then
        // returns, leaving the event, skill unlock and recalc to the nested call.
        if (z && adjustHealth(i4, false)) {
            return;
        }
        if (!game.exiting) {
            spawnEvent(46, this.player.selectedSlot, this.player.value, 3, -8, (byte) -1, 0);
            unlockLevelSkills();
        }
        recalcStats();
    }

    /**
     * Returns true when a round was advanced or the cap was hit. Past startDelay 999 progress is
     * zeroed and no further round runs.
     */
    public boolean adjustHealth(int i, boolean z) {
        if (this.player.startDelay > 999) {
            this.stats[3] = 0;
            return true;
        }
        if (z) {
            int[] iArr = this.stats;
            iArr[3] = iArr[3] + i;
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
        if (this.cooldown2 > -1) {
            i2 = 0;
        }
        // stats[8] is capped at 60, so a hit is zeroed at most 60 times in 100.
        if (game.randomRange(0, 100) < this.stats[8]) {
            i2 = 0;
        }
        if (this.debugOn) {
            i2 = 0;
        }
        if (this.bonusActive2) {
            useSkillSlot(4);
            this.bonusActive2 = false;
        }
        if (this.statusTimers[4] > 0) {
            i2 *= 3;
        }
        if (!z) {
            i2 += this.stats[5];
            if (this.player.speed2 <= 0 && game.randomRange(0, 100) < 5) {
                this.hitCount = 0;
                this.player.timeout = 0;
                this.player.phase = 5;
                i2 *= 2;
                spawnEvent(44, this.player.selectedSlot, this.player.value, 0, 0, (byte) -1, 0);
            }
            spawnEvent(45, this.player.selectedSlot, this.player.value, 0, 0, (byte) -1, 0);
        }
        // A non-negative amount is replaced by a negated roll for each unit in turn, so only the
        // last unit's threshold decides the result. With unitCount 0 the positive amount is kept
        // and raises elapsed.
        if (i2 >= 0) {
            if (!this.debugOn) {
                for (int index = 0; index < this.unitCount; index++) {
                    if (this.statusTimers[3] < this.npcs[index].threshold) {
                        i2 = game.randomRange(0, this.npcs[index].threshold + 1) * -1;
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
        this.player.elapsed += i2;
        if (this.effectActive) {
            this.energyGain = 0;
            if (i2 < 0) {
                i2 *= -1;
            }
            this.energyGain = i2;
        } else if (this.fastMode) {
            this.busy2 = true;
            moveTo(this.score, this.lastTrigger + 1);
        }
        // The shown number is the negated change, so a loss of 7 appears as 7.
        addEvent(this.player.selectedSlot, this.player.value, 1, -1 * i2);
        this.player.active = true;
        // elapsed is clamped at zero; only state 1 moves to state 5 on reaching it.
        if (this.player.elapsed <= 0) {
            this.player.elapsed = 0;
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
        int i = 0;
        game.maxMp = (lastIndex * 7) + (this.player.startDelay * 5);
        for (int index = 0; index < 5; index++) {
            if (game.cachedSlots[index] > -1) {
                game.maxMp += (5 - ((this.unitTable.codes[game.cachedSlots[index]] % 10000) / 1000)) * 3;
                game.maxMp += game.skillFlags[index] * 2;
            }
        }
    }
}
