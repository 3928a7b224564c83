import javax.microedition.lcdui.Canvas;

public class Player2
extends Canvas
implements Callback, Runnable {
    static final byte MAX_BARS = 3;
    boolean debugOn;
    GameCanvas game;
    int viewLeft;
    int viewTop;
    int viewRight;
    int viewBottom;
    int frame;
    static final int TILE_SIZE = 16;
    static final byte BORDER = 2;
    DataTable unitTable;
    int unitCount;
    Config[] npcs;
    byte[][] tileMap2;
    int actionTimer;
    int current;
    boolean[] blockedFlags;
    ScriptRunner menu;
    TimedNode player;
    byte attackCooldown;
    int[] cooldowns2;
    byte[] flags;
    byte direction;
    byte columnCount;
    byte comboState;
    byte comboBonus;
    int comboKind;
    boolean bonusActive;
    boolean charging;
    int comboCount;
    int cooldown4;
    boolean alertActive;
    int lastPieceType;

    public void updateMonsters() {
        int n = 0;
        int n2 = 0;
        Object object = null;
        GameCanvas game = this.game;
        // Monster directions update only on every fourth tick of GameCanvas.stateTimer; on the
        // other ticks each unit keeps its current moveDir.
        if (GameCanvas.stateTimer % 4 != 0) return;
        int n4 = 0;
        while (n4 < unitCount) {
            byte b = this.unitTable.aRows[this.npcs[n4].kind][9];
            if (this.npcs[n4].paused2) {
                this.npcs[n4].moveDir = (byte)this.game.randomRange(1, 20);
                if (this.npcs[n4].moveDir > 4) {
                    this.npcs[n4].moveDir = 0;
                }
            } else if (this.npcs[n4].skipTurn) {
                // skipTurn consumes exactly one AI update.
                this.npcs[n4].skipTurn = false;
            } else if (this.npcs[n4].x >= this.viewLeft && this.npcs[n4].x <= this.viewRight && this.npcs[n4].y >= this.viewTop && this.npcs[n4].y <= this.viewBottom && this.npcs[n4].visible && this.npcs[n4].mode == 0 && this.npcs[n4].cooldown >= this.npcs[n4].delay) {
                TimedNode target;
                if (this.npcs[n4].target == null) {
                    target = this.player;
                    this.npcs[n4].target = target;
                } else {
                    // A dead target is dropped, which leaves target null, so this tick sets no
                    // direction.
                    if (!this.npcs[n4].target.alive) {
                        this.npcs[n4].target = null;
                    }
                    target = this.npcs[n4].target;
                }
                if (target != null) {
                    // horizontal direction towards the target: 4 = left, 2 = right, 0 = none
                    int n7 = target.x - this.npcs[n4].x;
                    int n6;
                    if (n7 < 0) {
                        n6 = 4;
                        n7 *= -1;
                    } else if (n7 == 0) {
                        n6 = 0;
                    } else {
                        n6 = 2;
                    }
                    // vertical direction towards the target: 1 = up, 3 = down, 0 = none
                    int n3 = target.y - this.npcs[n4].y;
                    int n8;
                    if (n3 < 0) {
                        n8 = 1;
                        n3 *= -1;
                    } else if (n3 == 0) {
                        n8 = 0;
                    } else {
                        n8 = 3;
                    }
                    int n5 = 0;
                    int n9 = this.npcs[n4].maxLevel - this.npcs[n4].x;
                    if (n9 < 0) {
                        n9 *= -1;
                    }
                    int n10 = this.npcs[n4].score - this.npcs[n4].y;
                    if (n10 < 0) {
                        n10 *= -1;
                    }
                    if (n9 < 7 && n10 < 7) {
                        n5 = 1;
                    } else if (n7 < 3 && n3 < 3) {
                        n5 = 1;
                    }
                    // A unit chases only when it is near the point (maxLevel, score) or within 3
                    // of the target on both axes, and its Manhattan distance is below
                    // attackCooldown.
                    if (n5 != 0 && n7 + n3 < this.attackCooldown) {
                        // A coin flip chooses whether the horizontal or the vertical step comes
                        // first. The other axis is used when the unit is already aligned on the
                        // first.
                        if (this.game.randomRange(0, 100) < 50) {
                            if (n6 != 0) {
                                this.npcs[n4].moveDir = (byte)n6;
                            } else if (n8 != 0) {
                                this.npcs[n4].moveDir = (byte)n8;
                            }
                        } else if (n8 != 0) {
                            this.npcs[n4].moveDir = (byte)n8;
                        } else if (n6 != 0) {
                            this.npcs[n4].moveDir = (byte)n6;
                        }
                    } else {
                        // Otherwise the unit wanders, and any roll above 4 means no move.
                        this.npcs[n4].moveDir = (byte)this.game.randomRange(1, 10);
                        if (this.npcs[n4].moveDir > 4) {
                            this.npcs[n4].moveDir = 0;
                        }
                    }
                }
            }
            ++n4;
        }
        return;
    }

    // Applies damage to an NPC and handles its defeat and rewards
    private void damageUnit(int n, int n2) {
        this.refreshState();
        // Mode-4 units take no damage unless bonusActive is set, and nothing is damaged while
        // charging.
        if (this.npcs[n].mode == 4 && !this.bonusActive) return;
        if (this.charging) return;
        int n10 = 0;
        if (this.debugOn) {
            n2 += 1000;
        }
        if (this.cooldowns2[0] > 0) {
            // Integer scaling by 1.5, so 7 damage becomes 10. The event on the next lines shows
            // the scaled amount.
            n2 = n2 * 3 / 2;
        }
        
        this.npcs[n].hp -= n2;
        this.addEvent(this.npcs[n].x, this.npcs[n].y, 0, n2);
        // Under bonusActive, hp still drops but the defeat and reward path is skipped.
        if (this.npcs[n].hp <= 0 && !this.bonusActive) {
            byte b3 = this.unitTable.aRows[this.npcs[n].kind][0];
            byte b2 = this.unitTable.aRows[this.npcs[n].kind][5];
            byte b4 = this.unitTable.aRows[this.npcs[n].kind][9];
            this.spawnEvent(47, this.npcs[n].x, this.npcs[n].y, 0, 0, (byte)-1, 0);
            if (b4 >= 14 && b4 <= 17) {
                this.lastPieceType = b4;
                this.alertActive = true;
                this.game.setMessage(67, 0);
            }
            if (this.cooldown4 > 0) {
                --this.cooldown4;
                if (this.cooldown4 < 0) {
                    this.cooldown4 = 0;
                }
            }
            // Drops depend on bgFrame, charIndex and bgTileX. Each selectItem call fires only when
            // the defeated kind equals its second argument.
            if (this.game.bgFrame == 0) {
                if (this.game.charIndex == 0) {
                    if (this.game.bgTileX == 107) {
                        this.selectItem(b3, 5, 5);
                    }
                    else if (this.game.bgTileX == 111) {

                        this.selectItem(b3, 5, 7);
                    }
                    else if (this.game.bgTileX == 112) {
                        this.selectItem(b3, 32, 8);
                    } 
                    else if (this.game.bgTileX == 117) {
                        this.selectItem(b3, 5, 16);
                    } 
                    else if (b3 == 31) {
                        this.selectItem(b3, 31, 24);
                    }
                } else if (b3 == 26) {
                    this.selectItem(b3, 26, 32);
                } else if (this.game.bgTileX == 137) {
                    this.selectItem(b3, 5, 35);
                } else if (this.game.bgTileX == 111) {
                    this.selectItem(b3, 5, 36);
                } else if (this.game.bgTileX == 138) {
                    this.selectItem(b3, 30, 37);
                } else if (this.game.bgTileX == 141) {
                    this.selectItem(b3, 5, 42);
                } else if (this.game.bgTileX == 143 && b3 == 5) {
                    this.selectItem(b3, 5, 46);
                } else if (this.game.bgTileX == 148 && b3 == 5) {
                    this.selectItem(b3, 5, 50);
                }
            }
            if (this.game.bgTileX == 63 && this.flags[16] > 0) {
                this.selectItem(b3, 21, 59);
            } else if (this.game.bgTileX == 67 && this.flags[18] > 0) {
                if (!this.bonusActive) {
                    this.selectItem(b3, 22, 61);
                }
            } else if (this.game.bgTileX == 71 && this.flags[19] > 0) {
                this.selectItem(b3, 24, 63);
            } else if (this.game.bgTileX == 75 && this.flags[17] > 0) {
                this.selectItem(b3, 23, 65);
            }
            if (b3 == 25) {
                this.queueAttack(159, 1);
            }
            this.applyEffects(b3, b2, b4, this.unitTable.aRows[this.npcs[n].kind][4]);
            // Kinds whose column 9 is 5 to 9 switch to mode 4 on their first defeat and return
            // here, so they are neither released nor rewarded yet.
            if (this.npcs[n].mode != 4 && b4 >= 5 && b4 < 10) {
                this.npcs[n].subState = 0;
                this.npcs[n].mode = 4;
                return;
            }
            this.releaseNpc(this.npcs[n], true);
            this.npcs[n].resetTurn();
            this.actionTimer = 0;
            this.npcs[n].target = null;
            this.npcs[n].level = 300;
            this.updateMonsterAi(this.npcs[n]);
            // The combo bonus is capped at 10 here, and comboCount restarts at 10 on every
            // matching kill.
            if (this.comboState == 2 && b4 < 10 && b3 == this.comboKind) {
                if (this.comboBonus < 10) {
                    ++this.comboBonus;
                }
                ++this.current;
                this.comboCount = 10;
            }
            int n12 = 0;
            int n7;
            if (b4 >= 10 && b4 < 50) {
                // For column 9 values 10 to 49 the reward is (9p + 5(p-1)) * 10. With power 3 that
                // is (27 + 10) * 10 = 370.
                n7 = (9 * this.npcs[n].power + (this.npcs[n].power - 1) * 5) * 10;
            } else {
                // The base reward is 11p + (p-1) when column 5 is 0, else 11p + 3(p-1). With power
                // 3 that gives 35 or 39. A column 9 value of 1 doubles it, 2 multiplies it by 1.5,
                // and a positive column 6 multiplies the result by 1.5 again.
                int n6 = this.unitTable.aRows[this.npcs[n].kind][5] == 0 ? 11 * this.npcs[n].power + (this.npcs[n].power - 1) : 11 * this.npcs[n].power + (this.npcs[n].power - 1) * 3;
                if (b4 == 1) {
                    n6 *= 2;
                } else if (b4 == 2) {
                    n6 = n6 * 3 / 2;
                }
                n7 = n6;
                if (this.unitTable.aRows[this.npcs[n].kind][6] > 0) {
                    n7 = n6 * 3 / 2;
                }
            }
            int n13 = 0;
            // The reward depends on the gap between the unit's power and player.startDelay. A gap
            // below -5 pays the base amount, otherwise it is doubled. For example, power 2 against
            // startDelay 10 gives -8, so only the base is paid.
            int n14 = this.npcs[n].power - this.player.startDelay;
            if (n14 < -5) {
                this.applyGain(n7, true);
            } else if (n14 < -11) {
                this.applyGain(n7 * 2 - n7 * 2 * 8 / 20, true);
            } else {
                this.applyGain(n7 * 2, true);
            }
            if (b4 >= 10 && b4 < 50) {
                if (this.comboState == 2 && this.comboKind == b4) {
                    ++this.comboBonus;
                    ++this.current;
                }
                this.triggerAction(b4, false);
            }
        }
    }

    public void selectItem(int n, int n2, int n3) {
        // The call does nothing unless the two kinds match. Otherwise it stores n3 and loads data
        // set 19 for it before prepare() reads it, then enters state 3.
        if (n != n2) return;
        this.player.phase = 0;
        this.player.steps = 0;
        this.menu.lastKey = n3;
        this.game.loadData(19, n3, 0, 0);
        this.menu.prepare();
        this.setState((byte)3);
    }
}
