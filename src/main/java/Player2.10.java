import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Map canvas. tiles holds one short per cell, row-major, so cell (x, y) is at y * mapWidth + x.
 * 250 marks a free cell, 255 stands for "none" or off-map, and 300..329 mark an NPC whose Config
 * is npcs[tile - 300].
 */
public class Player2 extends Canvas implements Callback, Runnable {
    boolean dirty;
    int frame2;
    static int cooldown3;
    byte state2;
    GameCanvas game;
    Image[][] effectImages2;
    byte[][] cachedFrames;
    byte mapWidth;
    byte mapHeight;
    short[] tiles;
    byte[] tileData;
    int[] pointFlags;
    int[] pointOffsets;
    int[] pointIds;
    int pointCount;
    int tileSize;
    int lastMusic;
    static final byte BORDER = 2;
    DataTable unitTable;
    Config[] npcs;
    byte[][] tileMap2;
    int current;
    byte[] imageIds;
    boolean[] blockedFlags;
    ScriptRunner menu;
    TimedNode player;
    Layout[] effects;
    int[] counters;
    byte effectCount;
    int[] stats;
    int[] cooldowns2;
    byte[] flags;
    byte[] equipped;
    byte[] cooldownBytes;
    byte lastIndex;
    byte cursor;
    byte cooldownFrame;
    int[][] tileLookup;
    boolean isPaused;
    short effectId;
    boolean hasTarget;
    int lastTrigger2;
    boolean alertActive;

    /**
     * Loads on demand the effect image set for imageIds[index] (from "e/<id>.ida") and that
     * index's frame data, only where they are still null.
     */
    public void ensureTileLoaded(int index) {
        this.blockedFlags[index] = true;
        if (!this.blockedFlags[index]) {
            return;
        }
        if (this.effectImages2[this.imageIds[index]] == null) {
            this.game.loadImages(1, "e/" + ((int) this.imageIds[index]) + ".ida", this.imageIds[index], 0);
        }
        if (this.cachedFrames[index] == null) {
            loadFrameData(-1, index);
        }
    }

    /**
     * Directions 0..3 are opposite when they differ by 2: 0 with 2, 1 with 3.
     */
    public boolean isOppositeToPlayer(byte dir) {
        boolean opposite = false;
        if (dir == 0 && this.player.turn == 2 || dir == 1 && this.player.turn == 3
                || dir == 2 && this.player.turn == 0 || dir == 3 && this.player.turn == 1) {
            opposite = true;
        }
        return opposite;
    }

    /**
     * Bounds are strict. A range of 1 matches only the player's own cell, and a range of 3 allows
     * offsets -2..2.
     */
    public boolean isNearPlayer(int x, int y, int rangeX, int rangeY) {
        if (this.player.tileX - x < rangeX && this.player.tileX - x > -rangeX
                && this.player.tileY - y < rangeY && this.player.tileY - y > -rangeY) {
            return true;
        }
        return false;
    }

    public void tryStepPlayer(byte dir, int dx, int dy, int distance) {
        int index = neighborIndex(this.player, dir, distance);
        short tile;
        // A negative neighbour index is treated as 255, so a step off the map is never taken.
        if (index > -1) {
            tile = this.tiles[index];
        } else {
            tile = 255;
        }
        // the player only steps onto tiles marked 250
        if (tile == 250) {
            movePlayerTo(this.player.tileX + dx, this.player.tileY + dy);
        }
    }

    public void movePlayerTo(int x, int y) {
        // The old cell must be computed before tileX/tileY are overwritten below. Reordering would
        // move the actor from the new cell to itself.
        moveActor(this.player, this.player.tileY * this.mapWidth + this.player.tileX, y * this.mapWidth + x);
        this.player.tileX = x;
        this.player.tileY = y;
        this.player.lastStep = this.player.stepSize;
        refreshActor(this.player);
        this.lastMusic = -1;
        onPlayerMoved(this.player.tileX, this.player.tileY);
    }

    private void wanderNpc(Config npc) {
        // pick a random cell within 5 tiles of the home position, clamped to the map
        int x = npc.homeX + this.game.randomRange(1, 10) - 5;
        int y = npc.homeY + this.game.randomRange(1, 10) - 5;
        if (x < 0) {
            x = 0;
        } else if (x > this.mapWidth - 1) {
            x = this.mapWidth - 1;
        }
        if (y < 0) {
            y = 0;
        } else if (y > this.mapHeight - 1) {
            y = this.mapHeight - 1;
        }
        byte kind = this.unitTable.aRows[npc.unitId][9];
        // Computed after clamping, so the index is always inside the map.
        int index = y * this.mapWidth + x;
        // If the chosen cell is not free, nothing changes: the NPC keeps its place and state.
        if (this.tiles[index] == 250) {
            npc.tileX = x;
            npc.tileY = y;
            if (kind == 4) {
                npc.relocated = true;
            }
            placeActor(npc);
            npc.state = 0;
        }
    }

    private void spawnEffect(int x, int y, int itemId, int amount) {
        int slot = 0;
        // Uses the first inactive slot below effectCount. If every slot is active, the effect is
        // silently dropped.
        while (slot < this.effectCount) {
            if (this.effects[slot].active) {
                slot++;
                continue;
            }
            this.effects[slot].active = true;
            this.effects[slot].lastStep = 0;
            if (itemId == 1) {
                this.effects[slot].unitId = 0;
                if (this.game.slots[2] > -1) {
                    // Multiplies by 10 overall. For example, 15 becomes 150 while game.slots[2] >
                    // -1.
                    amount = amount * 20 / 2;
                }
            } else if (this.unitTable.codes[itemId] / 100000 == 0) {
                this.effects[slot].unitId = 1;
            } else {
                this.effects[slot].unitId = 2;
            }
            this.effects[slot].itemId = itemId;
            this.effects[slot].amount = amount;
            this.effects[slot].tileX = x;
            this.effects[slot].tileY = y;
            break;
        }
    }

    /**
     * sum counts drops so far. The g, f and rare drops are skipped once two drops have been made.
     * Units with kind >= 10 put drops straight into the inventory through queueAttack instead of
     * spawning them on the map.
     */
    public void dropLoot(TimedNode actor) {
        int bonus = 0;
        int sum = 0;
        int roll = this.game.randomRange(0, 100);
        byte useItem = this.unitTable.aRows[actor.unitId][5];
        byte kind = this.unitTable.aRows[actor.unitId][9];
        int delayCount;
        if (roll < 50) {
            short below = this.tiles[(actor.tileY + 1) * this.mapWidth + actor.tileX];
            int targetRow;
            // The drop goes one row down unless that cell is 255 or in 350..469. In those cases it
            // stays on the actor's row.
            if (below != 255 && (below < 350 || below >= 470)) {
                targetRow = actor.tileY + 1;
            } else {
                targetRow = actor.tileY;
            }
            // Only rolls 20..49 drop item 1.
            if (roll >= 20) {
                if (kind >= 10) {
                    queueAttack(1, actor.startDelay * 13);
                } else if (useItem == 0) {
                    spawnEffect(actor.tileX, targetRow, 1, actor.startDelay * 10);
                } else if (useItem == 1) {
                    spawnEffect(actor.tileX, targetRow, 1, actor.startDelay * 11);
                } else {
                    // Integer maths gives startDelay * 18. For example, startDelay 5 gives 900 *
                    // 15 / 10 = 180 / 2, that is 90.
                    spawnEffect(actor.tileX, targetRow, 1, actor.startDelay * 12 * 15 / 10);
                }
                sum++;
            }
        }
        int attackTargetId = -1;
        int randomRange = this.game.randomRange(0, 100);
        int firstDrop;
        // locked drops are replaced by item 5 until their flag is set
        if (this.flags[8] != 1 && this.unitTable.hVals[actor.unitId] == 139
                || this.flags[9] != 1 && this.unitTable.hVals[actor.unitId] == 143
                || this.flags[10] != 1 && this.unitTable.hVals[actor.unitId] == 144
                || this.flags[11] != 1 && this.unitTable.hVals[actor.unitId] == 140
                || this.flags[12] != 1 && this.unitTable.hVals[actor.unitId] == 146
                || this.flags[13] != 1 && this.unitTable.hVals[actor.unitId] == 147
                || this.flags[14] != 1 && this.unitTable.hVals[actor.unitId] == 145) {
            firstDrop = 5;
        } else {
            firstDrop = this.unitTable.hVals[actor.unitId];
        }
        if (randomRange < 40 + bonus && this.unitTable.hVals[actor.unitId] > -1) {
            attackTargetId = firstDrop;
            // The amount is 0 when codes / 100000 is 1, otherwise 1.
            delayCount = this.unitTable.codes[attackTargetId] / 100000 != 1 ? 1 : 0;
            // Character 1 uses the shifted item ids from mapItemId.
            if (this.game.charIndex == 1) {
                attackTargetId = mapItemId(attackTargetId);
            }
            if (kind >= 10) {
                queueAttack(attackTargetId, delayCount);
            } else {
                short tile = this.tiles[actor.tileY * this.mapWidth + actor.tileX - 1];
                int targetColumn;
                if (tile != 255 && (tile < 350 || tile >= 470)) {
                    targetColumn = actor.tileX - 1;
                } else {
                    targetColumn = actor.tileX;
                }
                spawnEffect(targetColumn, actor.tileY, attackTargetId, delayCount);
            }
            sum++;
        }
        // Reuses the same roll as the h drop. Its threshold grows with firstDrop, which is an item
        // id.
        if (randomRange < 15 + bonus + firstDrop && this.unitTable.gVals[actor.unitId] > -1 && sum < 2) {
            attackTargetId = this.unitTable.gVals[actor.unitId];
            delayCount = this.unitTable.codes[attackTargetId] / 100000 != 1 ? 1 : 0;
            if (this.game.charIndex == 1) {
                attackTargetId = mapItemId(attackTargetId);
            }
            if (kind >= 10) {
                queueAttack(attackTargetId, delayCount);
            } else {
                spawnEffect(actor.tileX, actor.tileY, attackTargetId, delayCount);
            }
            sum++;
        }
        // Fresh roll, shared by the f drop's chance and its pData gate below.
        randomRange = this.game.randomRange(0, 100);
        if (randomRange < 5 + bonus && this.unitTable.fVals[actor.unitId] > -1 && sum < 2) {
            attackTargetId = this.unitTable.fVals[actor.unitId];
            delayCount = this.unitTable.codes[attackTargetId] / 100000 != 1 ? 1 : 0;
            if (this.game.charIndex == 1) {
                attackTargetId = mapItemId(attackTargetId);
            }
            int allowed = 1;
            // Items with pData > 0 pass only on rolls 0 or 1.
            if (this.unitTable.pData[attackTargetId] > 0 && randomRange > 1) {
                allowed = 0;
            }
            if (allowed != 0) {
                if (kind >= 10) {
                    if (this.unitTable.fVals[actor.unitId] == 159) {
                        // Item 159 gives a random amount starting at 1 instead of the 0/1 rule.
                        delayCount = this.game.randomRange(0, 5) + 1;
                    }
                    queueAttack(attackTargetId, delayCount);
                } else {
                    short tile2 = this.tiles[actor.tileY * this.mapWidth + actor.tileX + 1];
                    int targetColumn;
                    if (tile2 != 255 && (tile2 < 350 || tile2 >= 470)) {
                        targetColumn = actor.tileX + 1;
                    } else {
                        targetColumn = actor.tileX;
                    }
                    spawnEffect(targetColumn, actor.tileY, attackTargetId, delayCount);
                }
            }
        }
        // Needs two separate rolls below 1 in a row.
        if (this.game.randomRange(0, 100) < 1 && sum < 2 && this.game.randomRange(0, 100) < 1) {
            // Rare items come from a small block of ids starting at 180.
            int rareItem = 180 + this.game.randomRange(0, 6);
            if (this.unitTable.codes[rareItem] / 100000 == 1) {
                delayCount = 0;
            } else {
                delayCount = 1;
            }
            short tile3 = this.tiles[actor.tileY * this.mapWidth + actor.tileX + 1];
            int targetColumn;
            if (tile3 != 255 && (tile3 < 350 || tile3 >= 470)) {
                targetColumn = actor.tileX + 1;
            } else {
                targetColumn = actor.tileX;
            }
            spawnEffect(targetColumn, actor.tileY, rareItem, delayCount);
        }
    }

    public int mapItemId(int id) {
        int mapped;
        // Ids 36..53 shift up by 18, to 54..71. For example, 40 becomes 58. Other ids pass through
        // unchanged.
        if (id >= 36 && id <= 53) {
            mapped = id + 18;
        } else {
            mapped = id;
        }
        return mapped;
    }

    public void queueAttack(int itemId, int amount) {
        // The result of addItem selects the notice. 1 or more shows the item, 0 shows the -1
        // notice, and a negative result shows nothing.
        int added = this.game.addItem(itemId, amount, 0, false, 0);
        if (added >= 1) {
            notifyItem(itemId, amount);
        } else if (added == 0) {
            notifyItem(-1, 0);
        }
    }

    public void placeActor(TimedNode actor) {
        short tile = this.tiles[actor.tileY * this.mapWidth + actor.tileX];
        // an NPC already standing here is removed first
        if (tile >= 300 && tile < 330) {
            removeActor(this.npcs[tile - 300], false);
            tile = this.tiles[actor.tileY * this.mapWidth + actor.tileX];
        }
        actor.savedTile = tile;
        // The cell now holds the actor's own marker. removeActor puts savedTile back.
        this.tiles[actor.tileY * this.mapWidth + actor.tileX] = actor.offsetX;
        actor.active = true;
        actor.delay = actor.delayReset;
        refreshActor(actor);
    }

    public void removeActor(TimedNode actor, boolean withEvent) {
        this.tiles[actor.tileY * this.mapWidth + actor.tileX] = actor.savedTile;
        actor.active = false;
        // Only in state 3, and only when lastTrigger2 is set, does removal raise an event at the
        // vacated cell.
        if (this.state2 == 3) {
            if (this.lastTrigger2 == -1) {
                withEvent = false;
            }
            if (withEvent) {
                spawnEvent(this.lastTrigger2, actor.tileX, actor.tileY, 0, 0, (byte) -1, 0);
            }
        }
    }

    /**
     * code / 100000000 selects the test. 0 looks the code up in unitTable, 1 and 2 compare
     * lastIndex with code % 100, and 3 compares player.startDelay with a 4-digit threshold per
     * character.
     */
    public boolean checkCondition(int code) {
        int tmpIndex = -1;
        switch (code / 100000000) {
            case 0:
                int index = this.unitTable.indexOfCode(code);
                if (index > -1) {
                    return this.game.testFlag(index, (byte) 1, false);
                }
                return false;
            case 1:
                if (this.lastIndex >= code % 100) {
                    return true;
                }
                return false;
            case 2:
                if (this.lastIndex < code % 100) {
                    return true;
                }
                return false;
            case 3:
                if (this.game.charIndex == 0) {
                    // For example, code 300500012 gives 50 for character 0 and 12 for character 1.
                    int i3 = (code / 10000) % 10000;
                    if (this.player.startDelay >= i3) {
                        return true;
                    }
                    return false;
                } else if (this.game.charIndex != 1) {
                    return false;
                } else {
                    int i3 = code % 10000;
                    if (this.player.startDelay >= i3) {
                        return true;
                    }
                    return false;
                }
            default:
                return false;
        }
    }

    public void handleTrigger(int index) {
        // trigger tiles are numbered downwards from 249
        int index2 = 249 - index;
        if (index2 >= 0 && index2 < this.pointCount) {
            // When a condition fails, type-3 codes (300000000 and up) show a resource chosen by
            // character. Other codes show pointFlags if it is set. No transition happens.
            if (this.pointOffsets[index2] > -1 && !checkCondition(this.pointOffsets[index2])) {
                if (this.pointOffsets[index2] >= 300000000) {
                    if (this.game.charIndex == 0) {
                        this.game.loadResource(0, 383);
                    } else if (this.game.charIndex == 1) {
                        this.game.loadResource(0, 384);
                    }
                } else if (this.pointFlags[index2] > -1) {
                    this.game.loadResource(0, this.pointFlags[index2]);
                }
                cooldown3 = 0;
                return;
            }
            // tileData has three bytes per point, and byte 2 is the destination. A negative
            // destination only shows the point's message, and not while a dialog is open.
            if (this.tileData[(index2 * 3) + 2] < 0 && !this.game.inDialog) {
                if (this.pointFlags[index2] > -1) {
                    this.game.loadResource(0, this.pointFlags[index2]);
                }
                cooldown3 = 0;
                return;
            }
            // Already at this destination, so nothing is reopened.
            if (this.game.bgTileX == this.pointIds[index2] && this.game.bgTileY == this.tileData[(index2 * 3) + 2]) {
                return;
            }
            // 1000 marks a point that never transitions.
            if (this.pointFlags[index2] == 1000) {
                return;
            }
            // On these screens one particular point is gated by game.ids. With 0 there, message 15
            // is shown. Otherwise the alert is raised.
            if (this.game.bgTileX == 89) {
                if (index2 == 1) {
                    if (this.game.ids[1] == 0) {
                        this.game.setMessage(15, 0);
                    } else {
                        this.alertActive = true;
                        this.game.setMessage(40, 2);
                    }
                    return;
                }
            } else if (this.game.bgTileX == 90) {
                if (index2 == 1) {
                    if (this.game.ids[2] == 0) {
                        this.game.setMessage(15, 0);
                    } else {
                        this.alertActive = true;
                        this.game.setMessage(40, 2);
                    }
                    return;
                }
            } else if (this.game.bgTileX == 92) {
                if (index2 == 0) {
                    if (this.game.ids[0] == 0) {
                        this.game.setMessage(15, 0);
                    } else {
                        this.alertActive = true;
                        this.game.setMessage(40, 2);
                    }
                    return;
                }
            } else if (this.game.bgTileX == 94 && index2 == 1) {
                if (this.game.ids[3] == 0) {
                    this.game.setMessage(15, 0);
                } else {
                    this.alertActive = true;
                    this.game.setMessage(40, 2);
                }
                return;
            }
            openScreen(this.pointIds[index2], this.tileData[(index2 * 3) + 2]);
        }
    }

    private void maybeUseSkill(short id, TimedNode actor) {
        // Phase 2 means a skill is already under way for this actor.
        if (actor.phase == 2) {
            return;
        }
        int chance = this.game.randomRange(0, 100);
        byte aggression = this.unitTable.aRows[actor.unitId][5];
        // Aggression 0 acts on about 30 percent of rolls, others on about 10 percent.
        if (aggression == 0) {
            if (chance > 30) {
                return;
            }
        } else if (chance > 10) {
            return;
        }
        actor.phase = 2;
        actor.attempts = 0;
        int probability = this.game.randomRange(0, 100);
        if (probability < 70) {
            TimedNode target = null;
            if (id == 490) {
                target = this.player;
                byte useItem = this.unitTable.aRows[actor.unitId][6];
                // The skill slot comes from column 6 and is used only on rolls below 15. Kind 17
                // uses slots 0 and 3 only while speed2 is 1.
                if (useItem >= 1 && probability < 15) {
                    switch (useItem) {
                        case 1:
                            if (this.unitTable.aRows[actor.unitId][9] == 17) {
                                if (actor.speed2 == 1) {
                                    useSkillSlot(0);
                                }
                                break;
                            } else {
                                useSkillSlot(0);
                                break;
                            }
                        case 2:
                            useSkillSlot(1);
                            break;
                        case 3:
                            useSkillSlot(2);
                            adjustCounter(-actor.counter, false);
                            break;
                        case 4:
                            if (this.unitTable.aRows[actor.unitId][9] == 17) {
                                if (actor.speed2 == 1) {
                                    useSkillSlot(3);
                                }
                                break;
                            } else {
                                useSkillSlot(3);
                                break;
                            }
                        case 5:
                            useSkillSlot(4);
                            break;
                    }
                }
            }
            if (target.facing < 0) {
                target.facing = actor.turn;
                target.state = 0;
            }
        }
    }

    private void useSkillSlot(int i) {
        switch (i) {
            case 0:
                // A negative cooldown means ready. New cooldowns subtract stats[7] and never drop
                // below 10. For example, 150 - 145 is clamped to 10.
                if (this.cooldowns2[0] < 0) {
                    this.cooldowns2[0] = 150 - this.stats[7];
                    if (this.cooldowns2[0] < 10) {
                        this.cooldowns2[0] = 10;
                    }
                    spawnEvent(48, this.player.tileX, this.player.tileY, 0, -32, (byte) -1, 0);
                    return;
                }
                return;
            case 1:
                // Runs only between steps, when lastStep equals stepSize. It sets stepSize to 4,
                // so tileSize becomes 16 / 4 = 4.
                if (this.cooldowns2[1] < 0 && this.player.lastStep == this.player.stepSize) {
                    this.cooldowns2[1] = 50 - this.stats[7];
                    if (this.cooldowns2[1] < 10) {
                        this.cooldowns2[1] = 10;
                    }
                    spawnEvent(49, this.player.tileX, this.player.tileY, 0, 0, (byte) -1, 0);
                    this.player.stepSize = 4;
                    this.tileSize = 16 / this.player.stepSize;
                    this.player.lastStep = this.player.stepSize;
                    return;
                }
                return;
            case 2:
                if (this.cooldowns2[2] < 0) {
                    this.cooldowns2[2] = 10;
                    cooldown3 = 0;
                    spawnEvent(50, this.player.tileX, this.player.tileY, 0, -32, (byte) -1, 0);
                    return;
                }
                return;
            case 3:
                if (this.cooldowns2[3] < 0) {
                    this.cooldowns2[3] = 300 - this.stats[7];
                    if (this.cooldowns2[3] < 10) {
                        this.cooldowns2[3] = 10;
                    }
                    cooldown3 = 0;
                    spawnEvent(51, this.player.tileX, this.player.tileY, 0, 0, (byte) -1, 0);
                    return;
                }
                return;
            case 4:
                if (this.cooldowns2[4] < 0) {
                    this.cooldowns2[4] = 1800 - this.stats[7];
                    if (this.cooldowns2[4] < 10) {
                        this.cooldowns2[4] = 10;
                    }
                    spawnEvent(52, this.player.tileX, this.player.tileY, 0, 0, (byte) -1, 0);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private int findTargetTile(TimedNode actor, byte dir) {
        int index = -1;
        int tmpId = actor.offsetX;
        // Scans 1..itemRowHeight-1 cells in the given direction and returns the first match.
        // Actors marked 490 or more look for NPC markers 300..329, and others look for markers 490
        // or more. Returns -1 when nothing is found.
        for (int i = 1; i < this.game.itemRowHeight; i++) {
            int offset = stepIndex(actor.tileX, actor.tileY, dir, i);
            if (offset >= 0) {
                if (tmpId >= 490) {
                    if (this.tiles[offset] >= 300 && this.tiles[offset] < 330) {
                        return offset;
                    }
                } else if (this.tiles[offset] >= 490) {
                    return offset;
                }
            }
        }
        return -1;
    }

    public void removeItem(byte id) {
        // Equipped slots are checked first, and only the first match there is cleared. If none
        // matches, every match in cooldownBytes below cursor is cleared. Bytes are compared as
        // 0..255.
        for (int i = 0; i < 5; i++) {
            if (RecordStoreUtil.toUnsigned(this.equipped[i]) == id) {
                this.equipped[i] = (byte) 0;
                return;
            }
        }
        for (int i2 = 0; i2 < this.cursor; i2++) {
            if (RecordStoreUtil.toUnsigned(this.cooldownBytes[i2]) == id) {
                this.cooldownBytes[i2] = (byte) 0;
            }
        }
    }

    private void consumeItem(short id) {
        boolean contain = false;
        for (int i = 0; i < 5; i++) {
            if (RecordStoreUtil.toUnsigned(this.equipped[i]) == id) {
                contain = true;
                break;
            }
        }
        if (!contain) {
            for (int i2 = 0; i2 < this.cursor; i2++) {
                if (RecordStoreUtil.toUnsigned(this.cooldownBytes[i2]) == id) {
                    contain = true;
                    break;
                }
            }
        }
        if (!contain) {
            // Items not held load entry 229 - id. For example, id 200 loads 29.
            this.game.loadData(19, 229 - id, 0, 100);
            if (this.menu.count > 0) {
                this.menu.lastKey = 229 - id;
                setState((byte) 3);
            }
        }
        // Cleared whether or not the item was held.
        this.effectId = (short) -1;
    }

    private boolean applyStatus(short id, TimedNode actor, byte turn) {
        if (actor.offsetX > 490 && actor.facing < 0) {
            if (id < 330) {
                actor.turn = turn;
                actor.state = (byte) 5;
                actor.attempts = 0;
                updateActor(actor);
            } else if (id == 490) {
                actor.next = null;
            } else {
                // turn + 2 maps 0..2 to 2..4. Turn 3 would give 5, so it is replaced with 1.
                actor.state = (byte) (turn + 2);
                if (actor.state == (byte) 5) {
                    actor.state = (byte) 1;
                }
                actor.paused = true;
            }
            return true;
        } else if (actor.offsetX >= 330) {
            return false;
        } else {
            actor.state = (byte) (turn + 2);
            if (actor.state == (byte) 5) {
                actor.state = (byte) 1;
            }
            actor.paused = true;
            return true;
        }
    }

    private short tileAt(int index) {
        // Out-of-range indexes return 255, the same value the other lookups use for off-map.
        if (index < 0 || index > (this.mapWidth * this.mapHeight) - 1) {
            return (short) 255;
        }
        return this.tiles[index];
    }

    private short resolveTile(int index) {
        if (index < 0 || index > (this.mapWidth * this.mapHeight) - 1) {
            return (short) 255;
        }
        // tiles 320..329 stand for a neighbouring tile chosen by the value modulo 4
        if (this.tiles[index] >= 320 && this.tiles[index] < 330) {
            switch (this.tiles[index] % 4) {
                case 0:
                    return this.tiles[index - this.mapWidth];
                case 1:
                    return this.tiles[index + 1];
                case 2:
                    return this.tiles[index - this.mapWidth];
                case 3:
                    return this.tiles[index - 1];
            }
        }
        return this.tiles[index];
    }
}
