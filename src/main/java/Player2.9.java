import javax.microedition.lcdui.Canvas;

/**
 * Canvas that also runs the turn logic for every unit in npcs[0..unitCount). The fields
 * frameTimer/frameTicks (target cell), attackMode, busy2, bonusActive, charging, chargeCounter and
 * cooldown4 belong to the canvas, not to a unit. A later unit's choice in the same pass replaces
 * what an earlier unit stored.
 */
public class Player2 extends Canvas implements Callback, Runnable {

    int frame;
    GameCanvas game;
    byte mapWidth;
    byte mapHeight;
    short[] tiles;
    /**
     * BORDER is 2, and maybeApply uses it as the plain number 2: stage 2, action 2, facing 2,
     * npcs[2] and damage multiplier 2. Changing it would change all of these at once, not just a
     * border width.
     */
    static final byte BORDER = 2;
    DataTable unitTable;
    int unitCount;
    Config[] npcs;
    int frameTimer;
    int frameTicks;
    boolean effectActive;
    /**
     * Indexed by the same ids passed to ensureTileLoaded and spawnEvent; a set entry makes
     * maybeApply skip ensureTileLoaded for that id.
     */
    boolean[] blockedFlags;
    TimedNode player;
    byte direction;
    byte columnCount;
    int attackMode;
    int chargeCounter;
    boolean busy2;
    boolean bonusActive;
    boolean charging;
    int savedHealth;
    int cooldown4;
    int energyGain;
    int score;
    int lastTrigger;

    boolean fastMode;

    /**
     * One pass over npcs[0..unitCount). Dead units are counted down or respawned and then skipped.
     * A living unit decides when its moveTick reaches moveLimit and it has no heading: with tier
     * 10 or more it either picks an attack or plays the hit frames of the running one, otherwise
     * it only moves. Every unit that gets this far is then animated.
     */
    public void maybeApply() {
        for (int index = 0; index < unitCount; index++) {
            Config unit = npcs[index];
            // At game step 145 a dead unit is skipped only while cooldown4 exceeds 2. Otherwise it
            // falls through and is processed like a living unit. npcs must hold at least three
            // entries for the calls below.
            if (game.step == 145) {
                if (cooldown4 > 2 && !unit.alive) {
                    wanderNpc(npcs[1]);
                    wanderNpc(npcs[BORDER]);
                    // Setting cooldown4 to 2 stops the test above from passing again for the other
                    // dead units in this pass. It passes again only after cooldown4 is raised
                    // above 2, as kind 28's action 2 does at tick 10.
                    cooldown4 = BORDER;
                    continue;
                }
            } else if (!unit.alive) {
                // Dead units with active3 count level down once per pass and call wanderNpc once
                // it reaches 0 or less; level 3 does this on the third pass. Dead units never
                // reach the animation step below.
                if (unit.active3) {
                    unit.level -= 1;
                    if (unit.level <= 0) {
                        wanderNpc(unit);
                    }
                }
                continue;
            }

            // Per-type row of unitTable: column 0 holds the kind and column 9 the tier (25 splits
            // into tiers 14..17).
            byte tier = unitTable.aRows[unit.typeIndex][9];

            // A unit decides only when moveTick equals moveLimit. skipNext uses up one such turn
            // and clears itself, so exactly one turn is skipped.
            if (unit.moveTick == unit.moveLimit) {
                if (unit.skipNext) {
                    unit.skipNext = false;
                } else if (unit.heading < 0) {
                    // Units whose tier is below 10 get no scripted attacks and only call
                    // updateActor.
                    if (tier >= 10) {
                        // forward (dRow/dCol) and sideways (sideRow/sideCol) step for the unit's facing
                        int dRow = 0;
                        int dCol = 0;
                        int sideRow = 0;
                        int sideCol = 0;
                        switch (unit.facing) {
                            case 0:
                                dRow = -1;
                                sideCol = 1;
                                break;
                            case 1:
                                dCol = 1;
                                sideRow = 1;
                                break;
                            case BORDER:
                                dRow = 1;
                                sideCol = 1;
                                break;
                            case 3:
                                dCol = -1;
                                sideRow = 1;
                                break;
                            default:
                                break;
                        }
                        byte kind = unitTable.aRows[unit.typeIndex][0];

                        // Stage 2 means an attack is playing; its hit frames are keyed to
                        // unit.tick below. Any other stage picks a new attack, and every stage-2
                        // start also sets tick to 0 so the frame numbers line up.
                        if (unit.stage != BORDER) {
                            // choose the next attack for this kind of unit
                            int roll = game.randomRange(0, 50);
                            switch (kind) {
                                case 21: {
                                    if (roll < 10) {
                                        unit.stage = BORDER;
                                        unit.tick = 0;
                                        boolean near = false;
                                        // near means the unit's row is within one of the player's
                                        // row (difference -1, 0 or 1).
                                        if ((unit.row - this.player.row) < BORDER) {
                                            if ((unit.row - this.player.row) > -2) {
                                                near = true;
                                            }
                                        }
                                        if (near) {
                                            if (roll < 8) {
                                                // d = player.col - unit.col picks the melee strip
                                                // played at tick 4/5. d of 2 or 3 gives mode 0 (cols
                                                // +2..+3). d of -1..1 gives mode 1 (cols -1..+1). d
                                                // of -3 or -2 gives mode 2 (cols -3..-2). With d of
                                                // 4 or more, or -4 or less, attackMode keeps its
                                                // previous value.
                                                if ((this.player.col - unit.col) >= BORDER || (this.player.col - unit.col) <= -2) {
                                                    if ((this.player.col - unit.col) <= 1 || (this.player.col - unit.col) >= 4) {
                                                        if ((this.player.col - unit.col) < -1 && (this.player.col - unit.col) > -4) {
                                                            attackMode = BORDER;
                                                        }
                                                    } else {
                                                        attackMode = 0;
                                                    }
                                                } else {
                                                    attackMode = 1;
                                                }
                                            } else {
                                                // The target cell is taken now, so the hit at tick 7
                                                // lands where the player stood when the attack was
                                                // chosen, not where they are at impact.
                                                this.frameTimer = this.player.col;
                                                this.frameTicks = this.player.row;
                                                unit.action = 1;
                                            }
                                        } else if (isNear(unit.col, unit.row, 1, 15)) {
                                            if (roll < 8) {
                                                this.frameTimer = this.player.col;
                                                this.frameTicks = this.player.row;
                                                unit.action = 1;
                                            } else {
                                                unit.action = BORDER;
                                                this.frameTimer = this.player.col;
                                                this.frameTicks = this.player.row;
                                                // score and lastTrigger hold the unit's own cell at
                                                // the moment action 2 is chosen.
                                                this.score = unit.col;
                                                this.lastTrigger = unit.row;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 22: {
                                    // busy2 is shared: kind 21 clears it at tick 13 of its action
                                    // 2. While it is set, kind 22 turns to facing timer - 1 (timer
                                    // 3 gives facing 2), or to facing 2 when timer is 0 or less,
                                    // instead of choosing an attack.
                                    if (busy2) {
                                        if (roll < 10) {
                                            unit.stage = BORDER;
                                            unit.tick = 0;
                                            if (unit.timer > 0) {
                                                unit.facing = (byte) (unit.timer - 1);
                                            } else {
                                                unit.facing = BORDER;
                                            }
                                        }
                                        // End of the phase: hp returns to savedHealth and maxHp is
                                        // multiplied back (50 becomes 500). The unit is then moved
                                        // to col 12, row 3, so the map must be at least 13 columns
                                        // wide and 4 rows high.
                                        if (unit.hp <= 0) {
                                            bonusActive = false;
                                            busy2 = false;
                                            unit.hp = savedHealth;
                                            unit.maxHp *= 10;
                                            // The cell the unit leaves is written before col and
                                            // row change. Swapping these steps would overwrite the
                                            // new cell and leave the old one untouched. tiles is
                                            // row-major: index = row * mapWidth + col.
                                            tiles[(unit.row * mapWidth) + unit.col] = 250;
                                            unit.col = 12;
                                            unit.row = 3;
                                            tiles[(unit.row * mapWidth) + unit.col] = unit.originalTile;
                                            // Called after col and row have their new values.
                                            setPixelPosition(unit);
                                        }
                                        break;
                                    }
                                    if (roll < 10) {
                                        unit.stage = BORDER;
                                        unit.tick = 0;
                                        // Near this unit, only roll 8 can start the low-health
                                        // phase; away from it, rolls 5 and 6 do, and fall back to
                                        // action 1 when health is above a fifth.
                                        if (isNear(unit.col, unit.row, BORDER, 1)) {
                                            if (roll < 5) {
                                                if ((unit.col - this.player.col) >= -2) {
                                                    if ((unit.col - this.player.col) <= BORDER) {
                                                        unit.action = 1;
                                                    }
                                                }
                                            } else if (roll == 8) {
                                                // Low-health phase: when hp is at most a fifth of
                                                // maxHp, the real hp is kept in savedHealth and the
                                                // unit fights on with a tenth of its maxHp at full
                                                // health. Example: maxHp 500, hp 90 gives
                                                // savedHealth 90, maxHp 50, hp 50.
                                                if (unit.hp <= unit.maxHp / 5) {
                                                    busy2 = true;
                                                    bonusActive = true;
                                                    savedHealth = unit.hp;
                                                    unit.maxHp = unit.maxHp / 10;
                                                    unit.hp = unit.maxHp;
                                                }
                                            }
                                        } else if (roll < 5) {
                                            if ((unit.col - this.player.col) >= -2) {
                                                if ((unit.col - this.player.col) <= BORDER) {
                                                    unit.action = 1;
                                                }
                                            }
                                        } else if (roll <= 6) {
                                            if (unit.hp <= unit.maxHp / 5) {
                                                busy2 = true;
                                                bonusActive = true;
                                                savedHealth = unit.hp;
                                                unit.maxHp = unit.maxHp / 10;
                                                unit.hp = unit.maxHp;
                                            } else {
                                                unit.action = 1;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 23: {
                                    // Stages 7 and 8 are not 2, so this chooser runs on every
                                    // decision turn and polls the charge. The unit stays in stage
                                    // 7 until chargeCounter exceeds 5.
                                    if (unit.stage == 7) {
                                        charging = true;
                                        if (chargeCounter > 5) {
                                            unit.tick = 0;
                                            unit.stage = 8;
                                        }
                                        break;
                                    }
                                    if (unit.stage == 8) {
                                        charging = false;
                                        chargeCounter = 0;
                                        unit.stage = BORDER;
                                        unit.tick = 0;
                                        // One charge heals a tenth of maxHp, e.g. +30 for maxHp
                                        // 300, and then returns the unit to stage 2.
                                        unit.hp += unit.maxHp / 10;
                                        break;
                                    }
                                    if (roll < 10) {
                                        unit.stage = BORDER;
                                        unit.tick = 0;
                                        if (isNear(unit.col, unit.row, 1, 1)) {
                                            // Near: rolls 0..1 start action 1 with attackMode
                                            // equal to the roll, and rolls 2..3 start action 2.
                                            // Away: rolls 0..2 start action 1 and rolls 3..5 start
                                            // action 2.
                                            if (roll < BORDER) {
                                                unit.action = 1;
                                                this.frameTimer = this.player.col;
                                                this.frameTicks = this.player.row;
                                                attackMode = roll;
                                            } else if (roll < 4) {
                                                unit.action = BORDER;
                                                this.frameTimer = this.player.col;
                                                this.frameTicks = this.player.row;
                                            }
                                        } else if (roll < 3) {
                                            unit.action = 1;
                                            this.frameTimer = this.player.col;
                                            this.frameTicks = this.player.row;
                                            attackMode = roll;
                                        } else if (roll < 6) {
                                            unit.action = BORDER;
                                            this.frameTimer = this.player.col;
                                            this.frameTicks = this.player.row;
                                        } else if (unit.hp < unit.maxHp / 10) {
                                            // This replaces the stage 2 set above. A charge starts
                                            // only away from the player, on rolls 6..9, with hp
                                            // below a tenth of maxHp.
                                            unit.stage = 7;
                                            unit.tick = 0;
                                        }
                                    }
                                    break;
                                }
                                case 24: {
                                    if (roll < 10) {
                                        // Near: stage 2 with action 1 (rolls 0..1), action 3
                                        // (rolls 2..3) or action 2 (rolls 4..5). Away: rolls 0..1
                                        // start action 3; the rest put the unit back to stage 0.
                                        if (isNear(unit.col, unit.row, BORDER, BORDER)) {
                                            unit.stage = BORDER;
                                            unit.tick = 0;
                                            if (roll < BORDER) {
                                                unit.action = 1;
                                            } else if (roll < 4) {
                                                unit.action = 3;
                                            } else if (roll < 6) {
                                                unit.action = BORDER;
                                            }
                                        } else {
                                            unit.tick = 0;
                                            if (roll < BORDER) {
                                                unit.stage = BORDER;
                                                unit.tick = 0;
                                                unit.action = 3;
                                            } else {
                                                unit.stage = 0;
                                                unit.tick = 0;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 25: {
                                    if (roll < 10) {
                                        unit.stage = BORDER;
                                        unit.tick = 0;
                                        if (isNear(unit.col, unit.row, BORDER, BORDER)) {
                                            if (roll < 4) {
                                                unit.action = 1;
                                                this.frameTimer = this.player.col;
                                                this.frameTicks = this.player.row;
                                            }
                                            if (roll < 6) {
                                                unit.action = BORDER;
                                                this.frameTimer = this.player.col;
                                                this.frameTicks = this.player.row;
                                            }
                                        } else if (roll < 6) {
                                            unit.action = BORDER;
                                            this.frameTimer = this.player.col;
                                            this.frameTicks = this.player.row;
                                        }
                                    }
                                    break;
                                }
                                case 26: {
                                    if (roll < 10) {
                                        unit.stage = BORDER;
                                        unit.tick = 0;
                                        if (isNear(unit.col, unit.row, BORDER, BORDER)) {
                                            if (roll < 4) {
                                            } else if (roll < 8) {
                                                unit.action = 1;
                                            } else {
                                                // Near, rolls 8 and 9 give attackMode 5 or 6. Away,
                                                // rolls 0..5 give -3..2. Only away roll 5 reaches
                                                // attackMode 2, which the tick-4 forward hit of
                                                // action 2 needs.
                                                attackMode = roll - 3;
                                                unit.action = BORDER;
                                            }
                                        } else if (roll < 6) {
                                            attackMode = roll - 3;
                                            unit.action = BORDER;
                                        }
                                    }
                                    break;
                                }
                                case 27: {
                                    if (roll < 10) {
                                        unit.stage = BORDER;
                                        unit.tick = 0;
                                        if (isNear(unit.col, unit.row, BORDER, BORDER)) {
                                            if (roll < 4) {
                                            } else if (roll < 8) {
                                                unit.action = 1;
                                            } else {
                                                this.frameTimer = this.player.col;
                                                this.frameTicks = this.player.row;
                                                unit.action = BORDER;
                                                attackMode = roll;
                                            }
                                        } else if (roll < 6) {
                                            this.frameTimer = this.player.col;
                                            this.frameTicks = this.player.row;
                                            unit.action = BORDER;
                                        }
                                    }
                                    break;
                                }
                                case 28: {
                                    if (roll < 10) {
                                        unit.stage = BORDER;
                                        unit.tick = 0;
                                        if (roll < 1) {
                                            // Roll 0 starts action 2 only when cooldown4 is 0.
                                            // Rolls 1..4 start action 1 with attackMode 1..4,
                                            // which sets the heal divisor below.
                                            if (cooldown4 == 0) {
                                                unit.action = BORDER;
                                            }
                                        } else if (roll < 5) {
                                            unit.action = 1;
                                            attackMode = roll;
                                        }
                                    }
                                    break;
                                }
                                case 29: {
                                    if (roll < 10) {
                                        unit.stage = BORDER;
                                        unit.tick = 0;
                                        if (isNear(unit.col, unit.row, BORDER, BORDER)) {
                                            if (roll < 4) {
                                                unit.action = 1;
                                                // Event 76 is spawned at tick 1 of this action, so
                                                // it is loaded here when blockedFlags[76] is not
                                                // set.
                                                if (!blockedFlags[76]) {
                                                    ensureTileLoaded(76);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 30:
                                case 31:
                                case 32:
                                    if (roll < 10) {
                                        unit.stage = BORDER;
                                        unit.tick = 0;
                                        if (isNear(unit.col, unit.row, BORDER, BORDER)) {
                                            if (roll < 4) {
                                                // Rolls 0..3 give attackMode 0, 1, 0, 1, which
                                                // chooses the melee shape played at tick 1.
                                                attackMode = roll % BORDER;
                                            } else if (roll < 6) {
                                                this.frameTimer = this.player.col;
                                                this.frameTicks = this.player.row;
                                                unit.action = BORDER;
                                                // Every event id this unit can spawn during playback
                                                // is loaded here first, for all four facings. Kind
                                                // 30 action 2 spawns 84+facing (84..87), kind 31
                                                // spawns 88+facing and 110+facing, and kind 32
                                                // spawns 100+facing. A new id added to playback
                                                // needs a matching ensureTileLoaded call here.
                                                if (kind == 30) {
                                                    if (!blockedFlags[84]) {
                                                        ensureTileLoaded(84);
                                                    }
                                                    if (!blockedFlags[85]) {
                                                        ensureTileLoaded(85);
                                                    }
                                                    if (!blockedFlags[86]) {
                                                        ensureTileLoaded(86);
                                                    }
                                                    if (!blockedFlags[87]) {
                                                        ensureTileLoaded(87);
                                                    }
                                                } else if (kind == 31) {
                                                    if (!blockedFlags[88]) {
                                                        ensureTileLoaded(88);
                                                    }
                                                    if (!blockedFlags[89]) {
                                                        ensureTileLoaded(89);
                                                    }
                                                    if (!blockedFlags[90]) {
                                                        ensureTileLoaded(90);
                                                    }
                                                    if (!blockedFlags[91]) {
                                                        ensureTileLoaded(91);
                                                    }
                                                    if (!blockedFlags[110]) {
                                                        ensureTileLoaded(110);
                                                    }
                                                    if (!blockedFlags[111]) {
                                                        ensureTileLoaded(111);
                                                    }
                                                    if (!blockedFlags[112]) {
                                                        ensureTileLoaded(112);
                                                    }
                                                    if (!blockedFlags[113]) {
                                                        ensureTileLoaded(113);
                                                    }
                                                } else if (kind == 32) {
                                                    if (!blockedFlags[100]) {
                                                        ensureTileLoaded(100);
                                                    }
                                                    if (!blockedFlags[101]) {
                                                        ensureTileLoaded(101);
                                                    }
                                                    if (!blockedFlags[102]) {
                                                        ensureTileLoaded(102);
                                                    }
                                                    if (!blockedFlags[103]) {
                                                        ensureTileLoaded(103);
                                                    }
                                                }
                                            } else {
                                                unit.action = 1;
                                                // Same rule for action 1: kind 30 spawns 83, kind 31
                                                // spawns 92+facing (92..95) and kind 32 spawns
                                                // 96+facing (96..99) at tick 1.
                                                if (kind == 30) {
                                                    if (!blockedFlags[83]) {
                                                        ensureTileLoaded(83);
                                                    }
                                                } else if (kind == 31) {
                                                    if (!blockedFlags[92]) {
                                                        ensureTileLoaded(92);
                                                    }
                                                    if (!blockedFlags[93]) {
                                                        ensureTileLoaded(93);
                                                    }
                                                    if (!blockedFlags[94]) {
                                                        ensureTileLoaded(94);
                                                    }
                                                    if (!blockedFlags[95]) {
                                                        ensureTileLoaded(95);
                                                    }
                                                } else if (kind == 32) {
                                                    if (!blockedFlags[96]) {
                                                        ensureTileLoaded(96);
                                                    }
                                                    if (!blockedFlags[97]) {
                                                        ensureTileLoaded(97);
                                                    }
                                                    if (!blockedFlags[98]) {
                                                        ensureTileLoaded(98);
                                                    }
                                                    if (!blockedFlags[99]) {
                                                        ensureTileLoaded(99);
                                                    }
                                                }
                                            }
                                        } else if (kind == 31) {
                                            if (roll < 6) {
                                                this.frameTimer = this.player.col;
                                                this.frameTicks = this.player.row;
                                                unit.action = BORDER;
                                                if (!blockedFlags[88]) {
                                                    ensureTileLoaded(88);
                                                }
                                                if (!blockedFlags[89]) {
                                                    ensureTileLoaded(89);
                                                }
                                                if (!blockedFlags[90]) {
                                                    ensureTileLoaded(90);
                                                }
                                                if (!blockedFlags[91]) {
                                                    ensureTileLoaded(91);
                                                }
                                                if (!blockedFlags[110]) {
                                                    ensureTileLoaded(110);
                                                }
                                                if (!blockedFlags[111]) {
                                                    ensureTileLoaded(111);
                                                }
                                                if (!blockedFlags[112]) {
                                                    ensureTileLoaded(112);
                                                }
                                                if (!blockedFlags[113]) {
                                                    ensureTileLoaded(113);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // bonusActive is global, so while a kind 22 unit is in its low-health
                            // phase no other kind gets its idle updateActor call here. Outside the
                            // phase, kinds 22 and 23 never reach updateActor here, and kind 21
                            // uses updateIdleActor. All of this runs only when no hit frames are
                            // playing (stage not 2).
                            if (bonusActive) {
                                if (unit.action == 0) {
                                    if (kind == 22) {
                                        updateActor(unit);
                                    }
                                }
                            } else {
                                if (unit.action == 0) {
                                    if (kind == 21) {
                                        updateIdleActor(unit);
                                    } else if (kind != 22 && kind != 23) {
                                        updateActor(unit);
                                    }
                                }
                            }
                        } else {
                            // play the hit frames of the running attack
                            switch (unitTable.aRows[unit.typeIndex][0]) {
                                case 21: {
                                    if (unit.action == 0) {
                                        if (unit.stage == BORDER) {
                                            if (attackMode == 0) {
                                                if (unit.tick == 4) {
                                                    triggerIfInside(unit.col + BORDER, unit.row + 1, unit.col + 3, unit.row + 1, -unit.power);
                                                }
                                            } else if (attackMode == 1) {
                                                if (unit.tick == 5) {
                                                    triggerIfInside(unit.col - 1, unit.row + 1, unit.col + 1, unit.row + 1, -unit.power);
                                                }
                                            } else if (attackMode == BORDER) {
                                                if (unit.tick == 4) {
                                                    triggerIfInside(unit.col - 3, unit.row + 1, unit.col - BORDER, unit.row + 1, -unit.power);
                                                }
                                            }
                                        }
                                    } else if (unit.action == 1) {
                                        if (unit.tick == 7) {
                                            // Ranged hit on the target cell stored at choice time,
                                            // for three times power.
                                            spawnEvent(78, this.frameTimer, this.frameTicks, 0, 0, (byte) -1, -unit.power * 3);
                                        }
                                    } else if (unit.action == BORDER) {
                                        if (unit.tick == 4) {
                                            // fastMode is held from tick 4 to tick 13 of this
                                            // action. busy2 is cleared at tick 13 whichever unit
                                            // set it.
                                            fastMode = true;
                                            triggerIfInside(unit.col, unit.row, unit.col, mapHeight - unit.row, -unit.power);
                                        } else if (unit.tick == 11) {
                                            if (busy2) {
                                                sweepDamage(-unit.power, false);
                                            }
                                        } else if (unit.tick == 13) {
                                            fastMode = false;
                                            busy2 = false;
                                        }
                                    }
                                    break;
                                }

                                case 22: {
                                    if (unit.action == 0) {
                                        if (unit.stage == BORDER && unit.tick == 4) {
                                            // Three columns wide (col-1..col+1) and two rows deep,
                                            // starting one row ahead.
                                            triggerIfInside(unit.col - 1, unit.row + dRow, unit.col + 1, unit.row + dRow + 1, -unit.power);
                                        }
                                    } else if (unit.action == 1) {
                                        if (unit.tick == 6) {
                                            spawnEvent(81, unit.col + dCol, unit.row + dRow, 0, 0, (byte) -1, -unit.power * BORDER);
                                        } else if (unit.tick == 7) {
                                            spawnEvent(82, unit.col + dCol, unit.row + dRow, 0, 0, (byte) BORDER, -unit.power * BORDER);
                                        }
                                    }
                                    break;
                                }
                                case 23: {
                                    if (unit.action == 0) {
                                        if (unit.stage == BORDER) {
                                            if (unit.tick == 4) {
                                                triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow + 1, -unit.power);
                                            }
                                        }
                                    } else if (unit.action == 1) {
                                        if (unit.tick == 5) {
                                            spawnEvent(80, this.frameTimer, this.frameTicks, 0, 0, (byte) -1, 0);
                                            // Three row strips around the stored target make a 3x3
                                            // block, each cell at three times power.
                                            triggerIfInside(this.frameTimer - 1, this.frameTicks - 1, this.frameTimer + 1, this.frameTicks - 1, -unit.power * 3);
                                            triggerIfInside(this.frameTimer - 1, this.frameTicks, this.frameTimer + 1, this.frameTicks, -unit.power * 3);
                                            triggerIfInside(this.frameTimer - 1, this.frameTicks + 1, this.frameTimer + 1, this.frameTicks + 1, -unit.power * 3);
                                        }
                                    } else if (unit.action == BORDER) {
                                        if (unit.tick >= 5) {
                                            // From tick 5 on, every odd tick (5, 7, 9, ...) drops
                                            // five events in an X. For target (10,10) they land at
                                            // (11,11), (9,9), (10,10), (11,9) and (9,11), each
                                            // carrying twice power.
                                            if (unit.tick % BORDER == 1) {
                                                spawnEvent(79, this.frameTimer + 1, this.frameTicks + 1, 0, 0, (byte) -1, -unit.power * BORDER);
                                                spawnEvent(79, this.frameTimer - 1, this.frameTicks - 1, 0, 0, (byte) -1, -unit.power * BORDER);
                                                spawnEvent(79, this.frameTimer, this.frameTicks, 0, 0, (byte) -1, -unit.power * BORDER);
                                                spawnEvent(79, this.frameTimer + 1, this.frameTicks - 1, 0, 0, (byte) -1, -unit.power * BORDER);
                                                spawnEvent(79, this.frameTimer - 1, this.frameTicks + 1, 0, 0, (byte) -1, -unit.power * BORDER);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 24: {
                                    if (unit.action == 0) {
                                        if (unit.stage == BORDER) {
                                            if (unit.tick == 3) {
                                                triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power);
                                            }
                                        }
                                    } else if (unit.action == 1) {
                                        // Three pulses at ticks 6, 8 and 10 hit the 3x3 around the
                                        // unit at twice power. setAction runs only on the first
                                        // pulse, with facing % 2: 0 for facings 0 and 2, 1 for
                                        // facings 1 and 3.
                                        if (unit.tick == 6 || unit.tick == 8 || unit.tick == 10) {
                                            if (unit.tick == 6) {
                                                setAction(unit.facing % BORDER, 4);
                                            }
                                            triggerIfInside(unit.col - 1, unit.row - 1, unit.col + 1, unit.row - 1, -unit.power * BORDER);
                                            triggerIfInside(unit.col - 1, unit.row, unit.col + 1, unit.row, -unit.power * BORDER);
                                            triggerIfInside(unit.col - 1, unit.row + 1, unit.col + 1, unit.row + 1, -unit.power * BORDER);
                                        }
                                    } else if (unit.action == BORDER) {
                                        if (unit.tick == 8) {
                                            setAction(unit.facing % BORDER, 4);
                                            // Six-cell cone ahead of the unit, each cell hit by
                                            // one triggerIfInside call with equal corners. For
                                            // facing 1 at col 5, row 5 the cells are (6,5), (6,6),
                                            // (6,4), (7,5), (7,7) and (7,3): three at distance 1
                                            // and three at distance 2, spread to two cells on each
                                            // side.
                                            triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power * 3);
                                            triggerIfInside(unit.col + dCol + sideCol, unit.row + dRow + sideRow, unit.col + dCol + sideCol, unit.row + dRow + sideRow, -unit.power * 3);
                                            triggerIfInside(unit.col + dCol - sideCol, unit.row + dRow - sideRow, unit.col + dCol - sideCol, unit.row + dRow - sideRow, -unit.power * 3);
                                            triggerIfInside(unit.col + dCol * BORDER, unit.row + dRow * BORDER, unit.col + dCol * BORDER, unit.row + dRow * BORDER, -unit.power * 3);
                                            triggerIfInside(unit.col + (dCol + sideCol) * BORDER, unit.row + (dRow + sideRow) * BORDER, unit.col + (dCol + sideCol) * BORDER, unit.row + (dRow + sideRow) * BORDER, -unit.power * 3);
                                            triggerIfInside(unit.col + (dCol - sideCol) * BORDER, unit.row + (dRow - sideRow) * BORDER, unit.col + (dCol - sideCol) * BORDER, unit.row + (dRow - sideRow) * BORDER, -unit.power * 3);
                                        }
                                    } else if (unit.action == 3) {
                                    }
                                    break;
                                }
                                case 25: {
                                    if (unit.action == 0) {
                                        if (unit.stage == BORDER) {
                                            if (unit.tick == 3) {
                                                triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power);
                                            }
                                        }
                                    } else if (unit.action == 1) {
                                        // Tier picks the shape. Tiers 14 and 15 hit a plus around
                                        // the target: the target column from row -1 to +1 and the
                                        // target row from col -1 to +1. Tiers 16 and 17 hit a 3x2
                                        // block: the target row and the row below.
                                        if (tier == 14) {
                                            if (unit.tick == 12) {
                                                spawnEvent(72, this.frameTimer, this.frameTicks, 0, 0, (byte) -1, 0);
                                                triggerIfInside(this.frameTimer, this.frameTicks - 1, this.frameTimer, this.frameTicks + 1, -unit.power * BORDER);
                                                triggerIfInside(this.frameTimer - 1, this.frameTicks, this.frameTimer + 1, this.frameTicks, -unit.power * BORDER);
                                            }
                                        } else if (tier == 15) {
                                            if (unit.tick == 12) {
                                                spawnEvent(65, this.frameTimer, this.frameTicks, 0, 0, (byte) -1, 0);
                                                triggerIfInside(this.frameTimer, this.frameTicks - 1, this.frameTimer, this.frameTicks + 1, -unit.power * BORDER);
                                                triggerIfInside(this.frameTimer - 1, this.frameTicks, this.frameTimer + 1, this.frameTicks, -unit.power * BORDER);
                                            }
                                        } else if (tier == 16) {
                                            if (unit.tick == 12) {
                                                spawnEvent(74, this.frameTimer, this.frameTicks, 0, 0, (byte) -1, 0);
                                                triggerIfInside(this.frameTimer - 1, this.frameTicks + 1, this.frameTimer + 1, this.frameTicks + 1, -unit.power * BORDER);
                                                triggerIfInside(this.frameTimer - 1, this.frameTicks, this.frameTimer + 1, this.frameTicks, -unit.power * BORDER);
                                            }
                                        } else if (tier == 17) {
                                            if (unit.tick == 12) {
                                                spawnEvent(71, this.frameTimer, this.frameTicks, 0, 0, (byte) -1, 0);
                                                triggerIfInside(this.frameTimer - 1, this.frameTicks + 1, this.frameTimer + 1, this.frameTicks + 1, -unit.power * BORDER);
                                                triggerIfInside(this.frameTimer - 1, this.frameTicks, this.frameTimer + 1, this.frameTicks, -unit.power * BORDER);
                                            }
                                        }
                                    } else if (unit.action == BORDER) {
                                        if (tier == 14) {
                                            if (unit.tick == 10) {
                                                spawnEvent(67 + unit.facing, unit.col, unit.row, 0, 0, (byte) -1, 0);
                                                triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power * 3);
                                                triggerIfInside(unit.col + dCol + sideCol, unit.row + dRow + sideRow, unit.col + dCol + sideCol, unit.row + dRow + sideRow, -unit.power * 3);
                                                triggerIfInside(unit.col + dCol - sideCol, unit.row + dRow - sideRow, unit.col + dCol - sideCol, unit.row + dRow - sideRow, -unit.power * 3);
                                                triggerIfInside(unit.col + dCol * BORDER, unit.row + dRow * BORDER, unit.col + dCol * BORDER, unit.row + dRow * BORDER, -unit.power * 3);
                                                triggerIfInside(unit.col + (dCol + sideCol) * BORDER, unit.row + (dRow + sideRow) * BORDER, unit.col + (dCol + sideCol) * BORDER, unit.row + (dRow + sideRow) * BORDER, -unit.power * 3);
                                                triggerIfInside(unit.col + (dCol - sideCol) * BORDER, unit.row + (dRow - sideRow) * BORDER, unit.col + (dCol - sideCol) * BORDER, unit.row + (dRow - sideRow) * BORDER, -unit.power * 3);
                                            }
                                        } else if (tier == 15) {
                                            // This event carries the damage itself (three times
                                            // power); no triggerIfInside call is made.
                                            if (unit.tick == 10) {
                                                spawnEvent(73, unit.col + dCol, unit.row + dRow, 0, 0, (byte) -1, -unit.power * 3);
                                            }
                                        } else if (tier == 16) {
                                            if (unit.tick == 10) {
                                                spawnEvent(114 + unit.facing, unit.col + dCol, unit.row + dRow, 0, 0, (byte) -1, 0);
                                                triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power * 4);
                                                triggerIfInside(unit.col + dCol + sideCol, unit.row + dRow + sideRow, unit.col + dCol + sideCol, unit.row + dRow + sideRow, -unit.power * 4);
                                                triggerIfInside(unit.col + dCol - sideCol, unit.row + dRow - sideRow, unit.col + dCol - sideCol, unit.row + dRow - sideRow, -unit.power * 4);
                                                triggerIfInside(unit.col + dCol * BORDER, unit.row + dRow * BORDER, unit.col + dCol * BORDER, unit.row + dRow * BORDER, -unit.power * 4);
                                                triggerIfInside(unit.col + (dCol + sideCol) * BORDER, unit.row + (dRow + sideRow) * BORDER, unit.col + (dCol + sideCol) * BORDER, unit.row + (dRow + sideRow) * BORDER, -unit.power * 4);
                                                triggerIfInside(unit.col + (dCol - sideCol) * BORDER, unit.row + (dRow - sideRow) * BORDER, unit.col + (dCol - sideCol) * BORDER, unit.row + (dRow - sideRow) * BORDER, -unit.power * 4);
                                            }
                                        } else if (tier == 17) {
                                            if (unit.tick == 10) {
                                                spawnEvent(66, unit.col, unit.row, 0, 0, (byte) -1, 0);
                                                // One rectangle from (col-1,row-1) to (col+1,row+1)
                                                // covers the 3x3 around the unit in a single call,
                                                // at four times power.
                                                triggerIfInside(unit.col - 1, unit.row - 1, unit.col + 1, unit.row + 1, -unit.power * 4);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 26: {
                                    if (unit.action == 0) {
                                        if (unit.stage == BORDER) {
                                            if (unit.tick == 3) {
                                                triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power);
                                            }
                                        }
                                    } else if (unit.action == 1) {
                                        // Ticks 0 and 3 only spawn events, the second one per axis
                                        // via facing % 2; the damage comes at tick 11.
                                        if (unit.tick == 0) {
                                            spawnEvent(55, unit.col, unit.row, 0, 0, (byte) -1, 0);
                                        } else if (unit.tick == 3) {
                                            spawnEvent(56 + (unit.facing % BORDER), unit.col + dCol, unit.row + dRow, 0, 0, (byte) -1, 0);
                                        } else if (unit.tick == 11) {
                                            triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power * 3);
                                        }
                                    } else if (unit.action == BORDER) {
                                        if (unit.tick == 4) {
                                            spawnEvent(53, unit.col, unit.row, 0, 0, (byte) -1, 0);
                                            // The forward hit needs attackMode 2, and the
                                            // directional event at tick 6 needs attackMode below
                                            // 2, so the two never happen in the same attack.
                                            if (attackMode == BORDER) {
                                                triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power * BORDER);
                                            }
                                        } else if (unit.tick == 6) {
                                            if (attackMode < BORDER) {
                                                spawnEvent(54, unit.col, unit.row, 0, 0, unit.facing, -unit.power);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 27: {
                                    if (unit.action == 0) {
                                        if (unit.stage == BORDER) {
                                            if (unit.tick == 3) {
                                                triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power);
                                            }
                                        }
                                    } else if (unit.action == 1) {
                                        if (unit.tick == BORDER) {
                                            spawnEvent(58, unit.col, unit.row, 0, 0, (byte) -1, 0);
                                        } else if (unit.tick == 4) {
                                            triggerIfInside(unit.col - 1, unit.row - 1, unit.col + 1, unit.row - 1, -unit.power);
                                            triggerIfInside(unit.col - 1, unit.row, unit.col + 1, unit.row, -unit.power);
                                            triggerIfInside(unit.col - 1, unit.row + 1, unit.col + 1, unit.row + 1, -unit.power);
                                        }
                                    } else if (unit.action == BORDER) {
                                        if (unit.tick == 4) {
                                            if (attackMode < BORDER) {
                                                spawnEvent(59 + (unit.facing % BORDER), this.frameTimer, this.frameTicks, 0, 0, (byte) -1, 0);
                                                // The strip runs across the facing: facings 0 and 2
                                                // move along rows, so they hit the target row from
                                                // col -2 to +2; facings 1 and 3 hit the target
                                                // column from row -2 to +2.
                                                if ((unit.facing % BORDER) == 0) {
                                                    triggerIfInside(this.frameTimer - BORDER, this.frameTicks, this.frameTimer + BORDER, this.frameTicks, -unit.power * 3);
                                                } else {
                                                    triggerIfInside(this.frameTimer, this.frameTicks - BORDER, this.frameTimer, this.frameTicks + BORDER, -unit.power * 3);
                                                }
                                            } else {
                                                // With attackMode 2 or more both events are spawned
                                                // and both strips are hit, a cross five cells each
                                                // way, at twice power instead of three times.
                                                spawnEvent(59, this.frameTimer, this.frameTicks, 0, 0, (byte) -1, 0);
                                                spawnEvent(60, this.frameTimer, this.frameTicks, 0, 0, (byte) -1, 0);
                                                triggerIfInside(this.frameTimer - BORDER, this.frameTicks, this.frameTimer + BORDER, this.frameTicks, -unit.power * 2);
                                                triggerIfInside(this.frameTimer, this.frameTicks - BORDER, this.frameTimer, this.frameTicks + BORDER, -unit.power * 2);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 28: {
                                    if (unit.action == 0) {
                                        if (unit.stage == BORDER) {
                                            if (unit.tick == 3) {
                                                triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power * BORDER);
                                            }
                                        }
                                    } else if (unit.action == 1) {
                                        if (unit.tick == 7) {
                                            spawnEvent(61 + unit.facing, unit.col + dCol, unit.row + dRow, 0, 0, (byte) -1, 0);
                                            // effectActive is true only while the six hits of this
                                            // strike run and is cleared right after them.
                                            effectActive = true;
                                            triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power);
                                            triggerIfInside(unit.col + dCol + sideCol, unit.row + dRow + sideRow, unit.col + dCol + sideCol, unit.row + dRow + sideRow, -unit.power);
                                            triggerIfInside(unit.col + dCol - sideCol, unit.row + dRow - sideRow, unit.col + dCol - sideCol, unit.row + dRow - sideRow, -unit.power);
                                            triggerIfInside(unit.col + dCol * BORDER, unit.row + dRow * BORDER, unit.col + dCol * BORDER, unit.row + dRow * BORDER, -unit.power);
                                            triggerIfInside(unit.col + (dCol + sideCol) * BORDER, unit.row + (dRow + sideRow) * BORDER, unit.col + (dCol + sideCol) * BORDER, unit.row + (dRow + sideRow) * BORDER, -unit.power);
                                            triggerIfInside(unit.col + (dCol - sideCol) * BORDER, unit.row + (dRow - sideRow) * BORDER, unit.col + (dCol - sideCol) * BORDER, unit.row + (dRow - sideRow) * BORDER, -unit.power);
                                            // Heal after the strike: energyGain / (attackMode % 2
                                            // + 3) * 2, with the division done first. With
                                            // energyGain 30: odd attackMode gives 30/4 = 7, times
                                            // 2 is 14; even gives 30/3 = 10, times 2 is 20. The
                                            // result is then capped at maxHp.
                                            unit.hp += this.energyGain / ((attackMode % BORDER) + 3) * BORDER;
                                            if (unit.hp >= unit.maxHp) {
                                                unit.hp = unit.maxHp;
                                            }
                                            effectActive = false;
                                        }
                                    } else if (unit.action == BORDER) {
                                        if (unit.tick == 10) {
                                            // A value of 4 re-arms the step-145 respawn of npcs[1]
                                            // and npcs[2], which needs more than 2. It also blocks
                                            // kind 28 from choosing action 2 again, because that
                                            // choice needs cooldown4 to be 0.
                                            cooldown4 = 4;
                                        }
                                    }
                                    break;
                                }
                                case 29: {
                                    if (unit.action == 0) {
                                        if (unit.stage == BORDER) {
                                            if (unit.tick == 3) {
                                                triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power);
                                            }
                                        }
                                    } else if (unit.action == 1) {
                                        if (unit.tick == 1) {
                                            spawnEvent(76, unit.col + dCol, unit.row + dRow, 0, 0, (byte) -1, -unit.power);
                                        }
                                    }
                                    break;
                                }
                                case 30: {
                                    if (unit.action == 0) {
                                        if (unit.stage == BORDER) {
                                            if (unit.tick == 1) {
                                                if (attackMode == 0) {
                                                    triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power);
                                                } else {
                                                    // Any attackMode other than 0 hits three cells
                                                    // across the facing, centred on the cell ahead.
                                                    switch (unit.facing) {
                                                        case 0:
                                                        case BORDER:
                                                            triggerIfInside(unit.col + dCol - 1, unit.row + dRow, unit.col + dCol + 1, unit.row + dRow, -unit.power);
                                                            break;
                                                        case 1:
                                                        case 3:
                                                            triggerIfInside(unit.col + dCol, unit.row + dRow - 1, unit.col + dCol, unit.row + dRow + 1, -unit.power);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                    } else if (unit.action == 1) {
                                        // Tick 1 only shows event 83. The 3x3 around the unit is
                                        // hit at tick 10 as three column strips at twice power.
                                        if (unit.tick == 1) {
                                            spawnEvent(83, unit.col, unit.row, 0, 0, (byte) -1, -unit.power * BORDER);
                                        } else if (unit.tick == 10) {
                                            triggerIfInside(unit.col - 1, unit.row - 1, unit.col - 1, unit.row + 1, -unit.power * BORDER);
                                            triggerIfInside(unit.col, unit.row - 1, unit.col, unit.row + 1, -unit.power * BORDER);
                                            triggerIfInside(unit.col + 1, unit.row - 1, unit.col + 1, unit.row + 1, -unit.power * BORDER);
                                        }
                                    } else if (unit.action == BORDER) {
                                        if (unit.tick == 1) {
                                            spawnEvent(84 + unit.facing, unit.col + dCol, unit.row + dRow, 0, 0, (byte) -1, 0);
                                        } else if (unit.tick == 21) {
                                            triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power * 3);
                                        }
                                    }
                                    break;
                                }
                                case 31: {
                                    if (unit.action == 0) {
                                        if (unit.stage == BORDER) {
                                            if (unit.tick == 1) {
                                                if (attackMode == 0) {
                                                    triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power);
                                                    // attackMode 0 hits the cell ahead and the one
                                                    // beyond it, two deep; e.g. facing 0 at row 8 hits
                                                    // rows 7 and 6.
                                                    switch (unit.facing) {
                                                        case 0:
                                                            triggerIfInside(unit.col + dCol, unit.row + dRow - 1, unit.col + dCol, unit.row + dRow - 1, -unit.power);
                                                            break;
                                                        case 1:
                                                            triggerIfInside(unit.col + dCol + 1, unit.row + dRow, unit.col + dCol + 1, unit.row + dRow, -unit.power);
                                                            break;
                                                        case BORDER:
                                                            triggerIfInside(unit.col + dCol, unit.row + dRow + 1, unit.col + dCol, unit.row + dRow + 1, -unit.power);
                                                            break;
                                                        case 3:
                                                            triggerIfInside(unit.col + dCol - 1, unit.row + dRow, unit.col + dCol - 1, unit.row + dRow, -unit.power);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                } else {
                                                    switch (unit.facing) {
                                                        case 0:
                                                        case BORDER:
                                                            triggerIfInside(unit.col + dCol - 1, unit.row + dRow, unit.col + dCol + 1, unit.row + dRow, -unit.power);
                                                            break;
                                                        case 1:
                                                        case 3:
                                                            triggerIfInside(unit.col + dCol, unit.row + dRow - 1, unit.col + dCol, unit.row + dRow + 1, -unit.power);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                    } else if (unit.action == 1) {
                                        if (unit.tick == 1) {
                                            spawnEvent(92 + unit.facing, unit.col + dCol, unit.row + dRow, 0, 0, (byte) -1, 0);
                                        } else if (unit.tick == 14) {
                                            triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power * 3);
                                            triggerIfInside(unit.col + dCol + sideCol, unit.row + dRow + sideRow, unit.col + dCol + sideCol, unit.row + dRow + sideRow, -unit.power * 3);
                                            triggerIfInside(unit.col + dCol - sideCol, unit.row + dRow - sideRow, unit.col + dCol - sideCol, unit.row + dRow - sideRow, -unit.power * 3);
                                            triggerIfInside(unit.col + dCol * BORDER, unit.row + dRow * BORDER, unit.col + dCol * BORDER, unit.row + dRow * BORDER, -unit.power * 3);
                                            triggerIfInside(unit.col + (dCol + sideCol) * BORDER, unit.row + (dRow + sideRow) * BORDER, unit.col + (dCol + sideCol) * BORDER, unit.row + (dRow + sideRow) * BORDER, -unit.power * 3);
                                            triggerIfInside(unit.col + (dCol - sideCol) * BORDER, unit.row + (dRow - sideRow) * BORDER, unit.col + (dCol - sideCol) * BORDER, unit.row + (dRow - sideRow) * BORDER, -unit.power * 3);
                                        }
                                    } else if (unit.action == BORDER) {
                                        if (unit.tick == 1) {
                                            spawnEvent(88 + unit.facing, unit.col + dCol, unit.row + dRow, 0, 0, (byte) -1, 0);
                                        } else if (unit.tick == 10) {
                                            // This event carries the facing and four times power;
                                            // the event at tick 1 only shows 88+facing.
                                            spawnEvent(110 + unit.facing, unit.col + dCol, unit.row + dRow, 0, 0, unit.facing, -unit.power * 4);
                                        }
                                    }
                                    break;
                                }
                                case 32: {
                                    if (unit.action == 0) {
                                        if (unit.stage == BORDER) {
                                            if (unit.tick == 1) {
                                                triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power);
                                                // After the cell ahead, attackMode chooses which of
                                                // the two side cells is also hit; e.g. facing 0 hits
                                                // col-1 for attackMode 0 and col+1 otherwise.
                                                switch (unit.facing) {
                                                    case 0:
                                                        if (attackMode == 0) {
                                                            triggerIfInside(unit.col + dCol - 1, unit.row + dRow, unit.col + dCol - 1, unit.row + dRow, -unit.power);
                                                        } else {
                                                            triggerIfInside(unit.col + dCol + 1, unit.row + dRow, unit.col + dCol + 1, unit.row + dRow, -unit.power);
                                                        }
                                                        break;
                                                    case 1:
                                                        if (attackMode == 0) {
                                                            triggerIfInside(unit.col + dCol, unit.row + dRow - 1, unit.col + dCol, unit.row + dRow - 1, -unit.power);
                                                        } else {
                                                            triggerIfInside(unit.col + dCol, unit.row + dRow + 1, unit.col + dCol, unit.row + dRow + 1, -unit.power);
                                                        }
                                                        break;
                                                    case BORDER:
                                                        if (attackMode == 0) {
                                                            triggerIfInside(unit.col + dCol + 1, unit.row + dRow, unit.col + dCol + 1, unit.row + dRow, -unit.power);
                                                        } else {
                                                            triggerIfInside(unit.col + dCol - 1, unit.row + dRow, unit.col + dCol - 1, unit.row + dRow, -unit.power);
                                                        }
                                                        break;
                                                    case 3:
                                                        if (attackMode == 0) {
                                                            triggerIfInside(unit.col + dCol, unit.row + dRow - 1, unit.col + dCol, unit.row + dRow - 1, -unit.power);
                                                        } else {
                                                            triggerIfInside(unit.col + dCol, unit.row + dRow + 1, unit.col + dCol, unit.row + dRow + 1, -unit.power);
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    } else if (unit.action == 1) {
                                        if (unit.tick == 1) {
                                            spawnEvent(96 + unit.facing, unit.col + dCol, unit.row + dRow, 0, 0, (byte) -1, 0);
                                        } else if (unit.tick == 6) {
                                            // Same six-cell cone as above, at twice power.
                                            triggerIfInside(unit.col + dCol, unit.row + dRow, unit.col + dCol, unit.row + dRow, -unit.power * BORDER);
                                            triggerIfInside(unit.col + dCol + sideCol, unit.row + dRow + sideRow, unit.col + dCol + sideCol, unit.row + dRow + sideRow, -unit.power * BORDER);
                                            triggerIfInside(unit.col + dCol - sideCol, unit.row + dRow - sideRow, unit.col + dCol - sideCol, unit.row + dRow - sideRow, -unit.power * BORDER);
                                            triggerIfInside(unit.col + dCol * BORDER, unit.row + dRow * BORDER, unit.col + dCol * BORDER, unit.row + dRow * BORDER, -unit.power * BORDER);
                                            triggerIfInside(unit.col + (dCol + sideCol) * BORDER, unit.row + (dRow + sideRow) * BORDER, unit.col + (dCol + sideCol) * BORDER, unit.row + (dRow + sideRow) * BORDER, -unit.power * BORDER);
                                            triggerIfInside(unit.col + (dCol - sideCol) * BORDER, unit.row + (dRow - sideRow) * BORDER, unit.col + (dCol - sideCol) * BORDER, unit.row + (dRow - sideRow) * BORDER, -unit.power * BORDER);
                                        }
                                    } else if (unit.action == BORDER) {
                                        if (unit.tick == 1) {
                                            spawnEvent(100 + unit.facing, unit.col + dCol, unit.row + dRow, 0, 0, (byte) -1, -unit.power * 3);
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    } else {
                        updateActor(unit);
                    }
                }
            }

            // Runs for every unit that reaches this point, whether or not it decided this turn:
            // units with a heading step their animation, the others run animateMove.
            if (unit.heading > -1) {
                stepAnimation(unit);
            } else {
                animateMove(unit);
            }
        }
    }
}
