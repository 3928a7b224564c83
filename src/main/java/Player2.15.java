import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Holds the player, the npcs and enemies, the tile grid and the stat arrays. It resolves strikes
 * on neighbouring tiles, pickups, item use and the HUD panels.
 */
public class Player2 extends Canvas implements Callback, Runnable {
    boolean activate;
    TimedNode player;
    Config[] npcs;
    Config[] enemies2;
    int frame;
    int animLength;
    int score;
    GameCanvas game;
    Image[] hudImages2;
    byte comboBonus;
    byte elapsed;
    /**
     * Index 2 is current energy capped by maxEnergy, 4 is base damage and 6 is the critical
     * threshold; 9..12 are loaded by loadStats.
     */
    int[] stats;
    int[] equipment;
    int[] cooldowns2;
    int[] buffs;
    int[] buffTurns;
    /**
     * Values 300..319 stand for npcs, 255 is an empty tile, and 351, 358 and 362 break into a
     * random event.
     */
    short[] tiles;
    boolean hasTarget;
    static final byte BORDER = 2;
    DataTable unitTable;
    Layout[] enemies;
    Layout[] effects;
    int[] cooldowns;
    int[] itemIds;
    int[] achievements;
    byte[] effectType;
    byte[] effectValue;
    byte[] counts;
    byte[] codes;
    byte cursor;
    byte effectCount;
    byte[][] itemParams;
    int[][] tileLookup;
    int difficulty;
    int unitCount;
    int enemyCount;
    int actionTimer;
    int maxEnergy;
    int luck;
    int limit;
    static final short HIDDEN_TILE = 252;
    InventoryScreen menuScreen;
    int[] counters;
    String[] labels;
    int[] messageKinds;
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
                    spawnEvent(effectId, x, y - 1, 0, 0, (byte) -1, 0);
                } else if (p.direction == 1) {
                    spawnEvent(effectId, x + 1, y, 0, 0, (byte) -1, 0);
                } else if (p.direction == 2) {
                    spawnEvent(effectId, x, y + 1, 0, 0, (byte) -1, 0);
                } else if (p.direction == 3) {
                    spawnEvent(effectId, x - 1, y, 0, 0, (byte) -1, 0);
                }
                spawnRandomEvent(x, y);
            }
            return ret;
        }
        // Tiles 300..319 map to npcs[0..19], and u.id carries the same tile code, so damageUnit
        // later subtracts 300 again.
        i = past - 300;
        // Units in state 4 cannot be struck.
        if ((u = npcs[i]).state == 4) {
            return ret;
        }
        byte state = this.unitTable.unitRows[u.typeIndex][9];
        // A unit can be struck only once its progress has reached its limit. Before that, nothing
        // changes and 0 is returned.
        if (u.progress >= u.limit) {
            ret++;
            p.target = u;
            u.paused2 = false;
            actionTimer = 10;
            // An existing target of the unit is kept, and only a unit with none turns on the
            // player.
            if (u.target == null) {
                u.target = p;
            }

            dval = game.randomRange(1, 100);
            int successRate = this.successChance(p.startDelay - this.unitTable.unitRows[u.typeIndex][3]);

            if (dval < successRate) {
                u.active = true;
                u.timer = 0;

                // Rows whose column 9 is 5 or 6 reset the unit to state 2. Any other unit only
                // takes the player's facing, and only when it has none yet.
                if (state == 5 || state == 6) {
                    u.state = 2;
                    u.step = 0;
                } else if (u.facing < 0) {
                    u.facing = p.direction;
                }

                ret += 10;
                // Damage is base damage plus a random bonus up to luck.
                i = stats[4] + game.randomRange(0, luck);

                // Difficulty bonuses use integer division on the rolled damage. With i = 57: level
                // 2 gives 57 + 5 = 62, level 3 gives 57 + 11 = 68, and level 4 gives 57 + 114/5 =
                // 79.
                if (this.difficulty == 2) {

                    i += i / 10;
                    game.menuPanel.delay(500);

                } else if (this.difficulty == 3) {

                    i += i / 5;

                } else if (this.difficulty == 4) {

                    i += 2 * i / 5;
                    game.menuPanel.delay(500);
                    // On level 4 the unit also gets an action in the player's facing.
                    dispatchAction(u, p.direction, 1);
                }

                // The critical test reuses the hit roll, so a critical needs a roll that is both
                // under the success chance and at most stats[6]. It then doubles the damage after
                // the difficulty bonus.
                if (stats[6] >= dval && dval != 0) {
                    i *= 2;
                    spawnEvent(44, u.tileX, u.tileY, 0, 0, (byte) -1, 0);
                    int effectId = 0;
                    if (game.charIndex == 0) {
                        effectId = 43;
                    } else if (game.charIndex == 1) {
                        effectId = 118;
                    }
                    spawnEvent(effectId, u.tileX, u.tileY, 0, 0, (byte) -1, 0);
                } else {
                    int effectId = 0;
                    if (game.charIndex == 0) {
                        effectId = 43;
                    } else if (game.charIndex == 1) {
                        effectId = 118;
                    }
                    spawnEvent(effectId, u.tileX, u.tileY, 0, 0, (byte) -1, 0);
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
     * Ids climb with player.startDelay. Variants n > 0 are spaced 20 apart; for example,
     * startDelay 60 with n = 2 gives 87 + 20 = 107.
     */
    private int pickEventKind(boolean rare) {
        int result = 0;
        int n = game.randomRange(0, 4);
        if (n == 0) {
            if (rare) {
                // The rare slot-0 pick switches at 115.
                if (player.startDelay < 105 + 10) {
                    result = 52;
                } else {
                    result = 53;
                }
            } else if (player.startDelay < 45) {
                result = 48;
            } else if (player.startDelay < 55 + 10) {
                result = 49;
            } else if (player.startDelay < 70 + 10) {
                result = 50;
            } else {
                result = 51;
            }
        } else if (rare) {
            result = 91 + (n - 1) * 20;
        } else if (player.startDelay < 45) {
            result = 86 + (n - 1) * 20;
        } else if (player.startDelay < 55 + 10) {
            result = 87 + (n - 1) * 20;
        } else if (player.startDelay < 70 + 10) {
            result = 88 + (n - 1) * 20;
        } else if (player.startDelay < 90 + 10) {
            result = 89 + (n - 1) * 20;
        } else {
            result = 90 + (n - 1) * 20;
        }
        return result;
    }

    private void stopMusic() {
        game.menuPanel.stopSound(8);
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
                    byte type = this.unitTable.unitRows[target.typeIndex][6];
                    x = game.areaWidth - 120;
                    y = 4;
                    h = 51;
                    game.drawFrame2(x, y, 120, 12 + 20 + 6, 3089956, 14126865, 7216689);
                    // Fill width scales elapsed onto the 51-pixel bar; for example, 30 of 60 gives
                    // 25. Nothing is filled at zero.
                    hx = target.elapsed * h / target.duration;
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
                    game.drawTextCentered(this.unitTable.rowNames[target.typeIndex], x - 62 + 4, y + 5 + 2, game.getTimeColor(target.startDelay));
                    game.drawImageAt(this.hudImages2[17], x + 6 + 8, y + 7 + 6 + 8);
                    game.drawDigits(game.images[1], x + 6, y + 15 + 8, 5, 7, target.startDelay, 1, -1);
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
                // Panel 6 shows comboBonus against a fixed goal of 10.
                if (n == 6) {
                    game.drawFrame2(x, y, 110, h, 3089956, 14126865, 0);
                    s = "狩猎：" + this.comboBonus + "/" + 10;

                    game.drawTextCentered(s, x - game.originX + 42 + 12 + 2, y + 4 + 2, 16777215);
                    break;
                }
                if (n == 2) {
                    game.drawFrame2(x, y, 110, h, 3089956, 14126865, 0);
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
                        count = game.countItem(this.tileLookup[this.effectType[this.limit]][6], this.effectType[this.limit] == 15);

                        // The shown count is capped at the quest limit. For example, holding 7
                        // with a cap of 5 shows 5/5.
                        if (count > this.menuScreen.getQuantityLimit(this.limit + 2)) {
                            count = this.menuScreen.getQuantityLimit(this.limit + 2);
                        } else {
                            count = game.countItem(this.tileLookup[this.effectType[this.limit]][6], this.effectType[this.limit] == 15);
                        }
                        if (count > 0) {
                            game.drawFrame2(x, y, 110, h, 3089956, 14126865, 0);

                            game.drawTextCentered("收集：" + count + "/" + this.menuScreen.getQuantityLimit(this.limit + 2), x - game.originX + 42 + 12 + 2, y + 4 + 2, 16777215);
                        }
                    }
                } else if (n == 5 && this.codes[0] > 0) {
                    count = game.countItem(this.itemIds[6], false);
                    if (count > this.menuScreen.getQuantityLimit(-1)) {
                        count = this.menuScreen.getQuantityLimit(-1);
                    } else {
                        count = game.countItem(this.itemIds[6], false);
                    }
                    if (count > 0) {
                        game.drawFrame2(x, y, 110, h, 3089956, 14126865, 0);

                        game.drawTextCentered("收集：" + count + "/" + this.menuScreen.getQuantityLimit(-1), x - game.originX + 42 + 12 + 2, y + 4 + 2, 16777215);
                    }
                }
                break;
            }
            case 4: {
                game.drawOverlay(1);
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
            if (this.unitTable.unitRows[this.npcs[n].typeIndex][0] == kind) {
                r = this.npcs[n];
                break;
            }
            ++n;
        }
        if (r == null) {
            n = 0;
            while (n < this.enemyCount) {
                if (this.unitTable.enemyRows[this.enemies2[n].typeIndex][0] == kind) {
                    r = this.enemies2[n];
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
            if (this.unitTable.enemyCodes[this.enemies2[n].typeIndex] == code) {
                r = this.enemies2[n];
                break;
            }
            ++n;
        }
        return r;
    }

    public void showMessage(int n, int n2) {
        byte n3 = -1;
        String s = "";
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
            this.unitTable.splitCode(n);
            game.loadData(23 + 4, n, 0, 0);
            this.labels[n3] = this.unitTable.title;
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
            if (this.effects[n].tileX == this.player.tileX && this.effects[n].tileY == this.player.tileY) {
                ++n3;
            }
            ++n;
        }
        n = 0;
        while (n < this.effectCount) {
            if (this.effects[n].pending && (this.effects[n].tileX == this.player.tileX && this.effects[n].tileY == this.player.tileY)) {
                i = game.useItem(this.effects[n].itemId, this.effects[n].amount, 0, false, 0);
                // useItem result 1 means taken, 0 means the inventory is full, and 2 means too
                // many. Any failure stops the scan, leaving later effects on the tile pending.
                if (i == 1) {
                    this.effects[n].pending = false;
                    this.showMessage(this.effects[n].itemId, this.effects[n].amount);
                    // Item id 1 never sets the cooldown, even when it equals itemIds[6].
                    if (this.effects[n].itemId != 1 && this.itemIds[6] == this.effects[n].itemId) {
                        this.cooldowns[2] = 10;
                    }
                    inc = 0;
                    // Only the first active quest below cursor that collects this item becomes the
                    // shown one, via limit.
                    while (inc < this.cursor) {
                        if (this.effectValue[inc] == 1 && this.itemParams[this.effectType[inc]][0] == 1 && this.tileLookup[this.effectType[inc]][6] == this.effects[n].itemId) {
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
                this.stats[9] = game.frames[0];
                this.stats[10] = game.frames[1];
                this.stats[11] = game.frames[2];
                this.stats[12] = game.frames[3];
                // Duration and max energy grow by 5 per point above a base. For example, character
                // 0 with stats[11] = 14 gets 50 + 5 * 4 = 70.
                this.player.duration = 50 + 5 * (this.stats[11] - 10);
                this.maxEnergy = 30 + 5 * (this.stats[12] - 8);
            } else {
                this.stats[9] = game.frames[4];
                this.stats[10] = game.frames[5];
                this.stats[11] = game.frames[6];
                this.stats[12] = game.frames[7];
                this.player.duration = 40 + 5 * (this.stats[11] - 8);
                this.maxEnergy = 40 + 5 * (this.stats[12] - 10);
            }

            // frames is consumed here, so another call with fromGame true needs it set again
            // first.
            game.frames = null;
        }
    }

    public void heal(int n) {
        int[] array = this.stats;
        int n2 = 2;
        array[n2] += n;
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
        int n6 = this.unitTable.codes[n5] % 100000 / 1000;
        int n7 = this.unitTable.codes[n5] % 100;
        // Both bytes are read unsigned, so each factor is 0..255. For example, a stored base of
        // -56 reads as 200, and 200 * 3 gives 600.
        int n8 = ByteUtil.toUnsigned(this.unitTable.itemBase[n5]) * ByteUtil.toUnsigned(this.unitTable.itemFactor[n5]);
        if (n6 == 9) {
            this.player.advance(n8);
        } else if (n6 == 8) {
            if (n7 == 0) {
                this.player.advance(this.player.duration / 2);
            } else if (n7 == 1) {
                this.player.elapsed = this.player.duration;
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
                this.player.advance(this.player.duration / 2);
                this.heal(this.maxEnergy / 2);
            } else if (n7 == 1) {
                this.player.elapsed = this.player.duration;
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
                                if (this.achievements[9] >= 5) {
                                    n3 = 1;
                                    this.achievements[1] = 1;
                                    game.setMessage(38, 0);
                                    break;
                                }
                                game.setMessage(36, 0);
                                break;
                            }
                            case 1: {
                                if (this.achievements[9 + 2] >= 5) {
                                    n3 = 1;
                                    this.achievements[2] = 1;
                                    game.setMessage(38, 0);
                                    break;
                                }
                                game.setMessage(36, 0);
                                break;
                            }
                            case 2: {
                                if (this.achievements[9 + 4] >= 5) {
                                    n3 = 1;
                                    this.achievements[3] = 1;
                                    game.setMessage(38, 0);
                                    break;
                                }
                                game.setMessage(36, 0);
                                break;
                            }
                            case 3: {
                                if (this.achievements[9 + 6] >= 5) {
                                    n3 = 1;
                                    this.achievements[4] = 1;
                                    game.setMessage(38, 0);
                                    break;
                                }
                                game.setMessage(36, 0);
                                break;
                            }
                            case 4: {
                                int n10 = 0;
                                // Accepted only when achievements[0..4] are all at least 5.
                                for (n10 = 0; n10 < 5; ++n10) {
                                    if (this.achievements[n10] >= 5) {
                                        n3 = 1;
                                        continue;
                                    }
                                    n3 = 0;
                                    break;
                                }
                                if (n3 != 0) {
                                    n3 = 1;
                                    this.achievements[5] = 1;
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
                                if (this.achievements[9] >= 5) {
                                    n3 = 1;
                                    this.achievements[1] = 1;
                                    game.setMessage(38, 0);
                                    break;
                                }
                                game.setMessage(36, 0);
                                break;
                            }
                            case 6: {
                                if (this.achievements[9 + 2] >= 5) {
                                    n3 = 1;
                                    this.achievements[2] = 1;
                                    game.setMessage(38, 0);
                                    break;
                                }
                                game.setMessage(36, 0);
                                break;
                            }
                            case 7: {
                                if (this.achievements[9 + 4] >= 5) {
                                    n3 = 1;
                                    this.achievements[3] = 1;
                                    game.setMessage(38, 0);
                                    break;
                                }
                                game.setMessage(36, 0);
                                break;
                            }
                            case 8: {
                                if (this.achievements[9 + 6] >= 5) {
                                    n3 = 1;
                                    this.achievements[4] = 1;
                                    game.setMessage(38, 0);
                                    break;
                                }
                                game.setMessage(36, 0);
                                break;
                            }
                            case 9: {
                                int n10 = 0;
                                for (n10 = 0; n10 < 5; ++n10) {
                                    if (this.achievements[n10] >= 5) {
                                        n3 = 1;
                                        continue;
                                    }
                                    n3 = 0;
                                    break;
                                }
                                if (n3 != 0) {
                                    n3 = 1;
                                    this.achievements[5] = 1;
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
                        if (this.achievements[16] >= 3) {
                            n3 = 1;
                            this.achievements[17] = 1;
                            game.setMessage(38, 0);
                            break;
                        }
                        game.setMessage(36, 0);
                        break;
                    case 1:
                        n3 = 1;
                        this.achievements[18] = 1;
                        game.setMessage(38, 0);
                        break;
                    case 2:
                        if (this.achievements[18] >= 3) {
                            n3 = 1;
                            this.achievements[19] = 1;
                            game.setMessage(38, 0);
                            break;
                        }
                        game.setMessage(36, 0);
                        break;
                    case 3:
                        if (this.achievements[19] >= 3) {
                            n3 = 1;
                            this.achievements[20] = 1;
                            game.setMessage(38, 0);
                            break;
                        }
                        game.setMessage(36, 0);
                        break;
                    case 4:
                        if (this.achievements[20] >= 3) {
                            n3 = 1;
                            this.achievements[21] = 1;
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
                        if (this.achievements[17 + n7] >= 3) {
                            n3 = 1;
                            this.achievements[18 + n7] = 1;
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
                        if (this.cooldowns2[0] > 0) {
                            this.cooldowns2[0] = 0;
                        }
                        break;
                    case 1:
                        if (this.cooldowns2[1] > 0) {
                            this.cooldowns2[1] = 0;
                        }
                        break;
                    case 2:
                        if (this.cooldowns2[2] > 0) {
                            this.cooldowns2[2] = 0;
                        }
                        break;
                    // Variant 3 clears cooldowns2[4] and variant 4 clears cooldowns2[3].
                    case 3:
                        if (this.cooldowns2[4] > 0) {
                            this.cooldowns2[4] = 0;
                        }
                        break;
                    case 4:
                        if (this.cooldowns2[3] > 0) {
                            this.cooldowns2[3] = 0;
                        }
                        break;
                    case 5:
                        n3 = 0;
                        while (n3 < 5) {
                            if (this.cooldowns2[n3] > 0) {
                                this.cooldowns2[n3] = 0;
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
                        int[] array = this.stats;
                        int n11 = 2;
                        array[n11] += 80 + 20;
                        break;
                    }
                    case 1: {
                        final TimedNode player = this.player;
                        player.duration += 80 + 20;
                        final TimedNode player2 = this.player;
                        player2.elapsed += 80 + 20;
                        break;
                    }
                    case 2: {
                        this.maxEnergy += 80 + 20;
                        int[] array2 = this.stats;
                        int n12 = 2;
                        array2[n12] += 80 + 20;
                        final TimedNode player3 = this.player;
                        player3.duration += 80 + 20;
                        final TimedNode player4 = this.player;
                        player4.elapsed += 80 + 20;
                        break;
                    }
                    case 3: {
                        this.maxEnergy += 80 + 80 + 40;
                        int[] array3 = this.stats;
                        int n13 = 2;
                        array3[n13] += 80 + 80 + 40;
                        final TimedNode player5 = this.player;
                        player5.duration += 80 + 80 + 40;
                        final TimedNode player6 = this.player;
                        player6.elapsed += 80 + 80 + 40;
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
                            this.applyBonus(this.equipment[4], 10 + 10);
                            break;
                        }
                        break;
                    }

                }

                // Every kind 4 variant recomputes stats, including unknown variants.
                this.refreshStats();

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
                this.game.enemyTypes[n]--;

                if (this.game.enemyTypes[n] == 0) {

                    this.game.itemIds[n] = -1;
                }
            } else if (n3 != 0) {
                this.game.enemyTypes[n]--;

                if (this.game.enemyTypes[n] == 0) {

                    this.game.itemIds[n] = -1;
                }
            }
        }
    }
}
