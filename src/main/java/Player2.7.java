import javax.microedition.lcdui.Canvas;

/**
 * Game screen logic driven by a byte state (1 is play, 5 is death). setState switches the state,
 * onReset runs one tick, updateGem and updateLogic run the play state.
 */
public class Player2 extends Canvas implements Callback, Runnable {
    int score;
    boolean aborted;
    int animStep;
    int animLength;
    int animMode;
    int animY;
    int animX;
    /**
     * Holds the pending key code that updateLogic reads. It is static, so all instances share it,
     * and every setState call clears it.
     */
    static int cooldown3;
    static final byte STATE_DEAD = 5;
    byte state;
    GameCanvas main;
    boolean busy;
    int pendingMode;
    int cameraY;
    int cameraX;
    static final byte BORDER = 2;
    static final short ITEM_HIDDEN = 252;
    static final short ITEM_EMPTY = 250;
    int level;
    byte[][] chunks;
    boolean paused;
    ScriptRunner story2;
    StoryScreen2 storyScreen2;
    static final short MAX_Y = 350;
    static final byte STATE_GAME = 1;
    TimedNode player;
    int difficulty;
    int cooldown;
    int hitCount;
    int idleTicks;
    int scrollTicks;
    int maxEnergy;
    int[] stats;
    int[] achievements;
    int[] cooldowns3;
    int[] equipment;
    int[] buffs;
    int[] buffTurns;
    int comboValue;
    int baseDelay;
    int lastTurn;
    int delayExtra;
    byte mode;
    boolean isPlaying;
    byte hintMode;
    short effectId;
    int messageTimer;
    int messageType;
    int energy;
    int minGap;
    boolean bonusActive2;
    boolean charging;
    byte bonusKind;
    int comboTimer;
    boolean ending;

    public void setState(byte newState) {
        cooldown3 = 0;
        // A request made fewer than 4 ticks after the last accepted change is dropped, unless the
        // target is 3 or 5 or the current state is 3. Every accepted change restarts animationTick
        // at 0.
        if (main.animationTick < 4 && newState != 3 && newState != 5 && this.state != 3) {
            return;
        }
        main.animationTick = 0;
        // Switches on the old state, so images held by states 2 and 13 are released before the new
        // state opens its own.
        switch (this.state) {
            case 2:
            case 13:
                main.releaseIconImages();
                storyScreen2.releaseBackground();
                break;
        }
        System.gc();
        switch (newState) {
            case 1:
                hitCount = 0;
                player.phase = 0;
                int id = -1;
                id = pickMusicTrack();
                // A negative id from pickMusicTrack leaves the current music playing.
                if (id > -1) {
                    main.menuPanel.play("/snd/B" + id + ".mid", -1);
                    break;
                }
                break;
            case 2:
                storyScreen2.openMenu(1, false);
                player.direction = 2;
                player.step = 0;
                player.phase = 3;
                break;
            case 3:
                story2.prepare();
                break;
            case 5:
                main.menuPanel.setDelay(500);
                main.menuPanel.stop();
                main.menuPanel.looping = false;
                main.menuPanel.play("/snd/B13.mid", -1);
                main.menuPanel.setRepeat(-1);
                player.phase = 4;
                player.direction = 2;
                resetLevel(false);
                break;
            case 13:
                storyScreen2.openMenu(10, true);
                break;
        }
        // The state is stored only after the switch, so anything called from the cases still sees
        // the previous state.
        this.state = newState;
        System.gc();
    }

    public void onReset() {
        // While aborted is set, every tick is skipped. The flag clears once animationTick passes
        // 2, and that tick is skipped too.
        if (this.aborted) {
            if (main.animationTick > 2) {
                this.aborted = false;
            }
            return;
        }
        if (main.noEnemies) {
            return;
        }
        switch (this.state) {
            case 0:
                if (main.tickEnabled) {
                    main.tickCount++;
                }
                break;
            case 1:
                updateGem();
                break;
            case 2:
                storyScreen2.update();
                break;
            case 3:
                story2.update();
                break;
            case 5:
                player.speed2 = 0;
                this.busy = false;
                this.scrollTicks = 0;
                animMode = -1;
                main.dialogId = -1;
                // dialogId was just set to -1, so only the tick count matters here. From tick 31
                // on, showMessage is called on every tick in state 5: message 80 when
                // cachedSlots[2] is 183, otherwise 85.
                if (main.dialogId < 0 && main.animationTick > 30) {
                    if (main.cachedSlots[2] > -1 && main.cachedSlots[2] == 183) {
                        main.showMessage(80, 1);
                        break;
                    }
                    main.showMessage(85, 0);
                }
                break;
        }
    }

    public void updateGem() {
        // Any other animMode, or a shake that has run its full length, falls through to the normal
        // tick below.
        switch (animMode) {
            case 0:
                // shake the view horizontally
                if (animStep < animLength) {
                    // Offsets alternate between -4 and +4. An even animLength returns cameraX to
                    // its start (4 steps: -4+4-4+4 = 0); an odd length leaves it 4 lower.
                    if (animStep % 2 == 0) {
                        animX = -4;
                        cameraX += animX;
                    } else {
                        animX = 4;
                        cameraX += animX;
                    }
                    animStep++;
                    if (animStep == animLength) {
                        animX = 0;
                        resetAction();
                    }
                    // While a shake runs, only updateLogic runs. Cooldowns, monsters, units and
                    // the countdown wait until the shake ends.
                    updateLogic();
                    return;
                }
                break;
            case 1:
                // shake the view vertically
                if (animStep < animLength) {
                    if (animStep % 2 == 0) {
                        animY = -4;
                        cameraY += animY;
                    } else {
                        animY = 4;
                        cameraY += animY;
                    }
                    animStep++;
                    if (animStep == animLength) {
                        animY = 0;
                        resetAction();
                    }
                    updateLogic();
                    return;
                }
                break;
        }
        // cooldowns3 needs at least 22 entries. Slots 16 to 21 count down only while bonusActive2
        // is false; every other slot counts down each tick until it reaches 0.
        for (int i3 = 0; i3 <= 21; i3++) {
            if (this.cooldowns3[i3] > 0) {
                if (i3 < 16 || i3 > 21) {
                    int[] iArr = this.cooldowns3;
                    iArr[i3] = iArr[i3] - 1;
                } else if (!this.bonusActive2) {
                    int[] iArr2 = this.cooldowns3;
                    iArr2[i3] = iArr2[i3] - 1;
                }
            }
        }
        updateLogic();
        // updateLogic has already run above, so while paused the player still takes input and
        // moves, but monsters, units and the countdown are held.
        if (this.paused) {
            return;
        }
        // Monsters and units update unless busy is set and pendingMode is a multiple of 10 (0
        // counts as one).
        if (!this.busy || this.pendingMode % 10 != 0) {
            // Either hint mode is cleared before the switch to state 3, so it fires once. The
            // return also skips tickCountdown for this tick.
            if (this.hintMode == 1) {
                this.hintMode = 0;
                setState((byte) 3);
                return;
            } else if (this.hintMode == 2) {
                this.hintMode = 0;
                setState((byte) 3);
                return;
            } else {
                updateMonsters();
                updateUnits();
                if (this.player.facing > -1) {
                    stepAnimation(this.player);
                }
            }
        }
        // Runs even while busy, but not during a shake, while paused, or on a hint switch.
        tickCountdown();
    }

    /**
     * Adds i2 turns to whichever of the two buff slots holds buff i, capped at 99, and returns the
     * turns that did not fit. It returns 0 if all fit, i2 if the slot was already at 99, and -1 if
     * neither slot holds i. Example: 95 turns plus 10 sets the slot to 99 and returns 6.
     */
    public int addToSlot(int i, int i2) {
        int i3 = 0;
        while (i3 < 2) {
            if (this.buffs[i3] == i && this.buffTurns[i3] < 99) {
                if (this.buffTurns[i3] + i2 < 100) {
                    int[] iArr = this.buffTurns;
                    iArr[i3] = iArr[i3] + i2;
                    return 0;
                }
                int i4 = 99 - this.buffTurns[i3];
                this.buffTurns[i3] = 99;
                return i2 - i4;
            } else if (this.buffs[i3] != i || this.buffTurns[i3] != 99) {
                i3++;
            } else {
                return i2;
            }
        }
        return -1;
    }

    public void updateLogic() {
        int i = 0;
        int i2 = 0;
        if (this.player.active) {
            this.player.active = false;
        }
        // While scrollTicks is positive, the tick only scrolls. Input, cooldown, hitCount,
        // regeneration and the main.values timers all wait until it reaches 0.
        if (this.scrollTicks > 0) {
            switch (this.player.direction) {
                case 0:
                    scrollLeft();
                    break;
                case 1:
                    scrollDown();
                    break;
                case 2:
                    scrollRight();
                    break;
                case 3:
                    scrollUp();
                    break;
            }
            this.scrollTicks--;
            return;
        }
        // Input is read only when the current move has finished and no attack (speed2) is running.
        if (this.player.currentFrame == this.player.totalFrames && this.player.speed2 == 0) {
            // isPlaying forces the -5 branch on every idle tick until that branch runs with a
            // phase other than 2.
            if (this.isPlaying) {
                cooldown3 = -5;
            }
            // soft keys and the number keys 2, 4, 5, 6, 8
            switch (cooldown3) {
                // Each number key shares its branch with one negative code: 53 with -5, 54 with
                // -4, 52 with -3, 56 with -2, 50 with -1.
                case -5:
                case 53:
                    this.hitCount = 0;
                    if (!checkQuests()) {
                        if (this.player.phase != 2) {
                            this.difficulty++;
                            if (this.main.arrangement > 0) {
                                if (5 + ((this.main.arrangement - 1) * 2) == i && this.difficulty > 4) {
                                    this.difficulty = 1;
                                }
                            } else if (this.difficulty > 2) {
                                this.difficulty = 1;
                            }
                            // When arrangement is 0 or less, difficulty cycles 1, 2, 1. Step 1
                            // needs idleTicks of at least minGap; otherwise difficulty drops to 0
                            // and no action starts.
                            if (this.difficulty != 1 || this.idleTicks >= this.minGap) {
                                this.player.state = 5;
                                this.player.step = 0;
                                updateActor(this.player);
                                this.cooldown = 0;
                                this.lastTurn = this.baseDelay;
                            } else {
                                this.difficulty = 0;
                            }
                            this.isPlaying = false;
                            // The cost is checked after updateActor has already run. If stats[2]
                            // is short, difficulty drops to 0 and message type 4 shows for 10
                            // ticks, but the actor update is not undone.
                            if (this.difficulty > 0) {
                                int i3 = 0;
                                int unitBonus = getUnitBonus(this.difficulty);
                                if (this.stats[2] < unitBonus) {
                                    this.difficulty = 0;
                                    this.messageTimer = 10;
                                    this.messageType = 4;
                                } else {
                                    int[] iArr = this.stats;
                                    iArr[2] = iArr[2] - unitBonus;
                                }
                            }
                        } else {
                            // In phase 2 the press is kept as isPlaying and retried on the next
                            // idle tick.
                            this.isPlaying = true;
                        }
                    }
                    // Only this branch clears cooldown3. The movement codes stay set and trigger
                    // again each time the previous move completes, until cooldown3 changes
                    // elsewhere.
                    cooldown3 = 0;
                    break;
                case -4:
                case 54:
                    this.player.state = 2;
                    updateActor(this.player);
                    break;
                case -3:
                case 52:
                    this.player.state = 4;
                    updateActor(this.player);
                    break;
                case -2:
                case 56:
                    this.player.state = 3;
                    updateActor(this.player);
                    break;
                case -1:
                case 50:
                    this.player.state = 1;
                    updateActor(this.player);
                    break;
            }
        }
        // The window is checked before the increment. With baseDelay 10 and delayExtra 5,
        // difficulty resets 15 calls after the call that set cooldown to 0.
        if (this.cooldown >= this.delayExtra + this.baseDelay) {
            this.difficulty = 0;
        }
        this.cooldown++;
        // Advances the move by one frame per tick. player.step advances here too, and
        // performAttack acts only on exact step values, so a skipped or repeated step skips or
        // repeats that attack event.
        if (this.player.currentFrame < this.player.totalFrames) {
            switch (this.player.direction) {
                case 0:
                    scrollLeft();
                    break;
                case 1:
                    scrollDown();
                    break;
                case 2:
                    scrollRight();
                    break;
                case 3:
                    scrollUp();
                    break;
            }
            this.player.currentFrame++;
            TimedNode timedNode = this.player;
            timedNode.step++;
            // On the last frame the idle counter restarts, and an effectId from 0 to 229 is
            // consumed. An effectId of -1 or above 229 consumes nothing.
            if (this.player.currentFrame == this.player.totalFrames) {
                this.hitCount = 0;
                if (this.effectId > -1 && this.effectId <= 229) {
                    consumeItem(this.effectId);
                }
            }
        } else if (cooldown3 == 0 && this.player.phase == 1) {
            this.player.phase = 0;
        }
        // hitCount counts idle ticks up to 60. At 60 the player enters phase 3 and the counter
        // stops, unless the bonus is active, in which case the counter restarts from 0.
        if (this.hitCount < 60) {
            this.hitCount++;
            if (this.hitCount > 59) {
                if (!this.bonusActive2) {
                    this.player.phase = 3;
                } else {
                    this.hitCount = 0;
                }
            }
        }
        int i5 = 0;
        int i6 = 0;
        if (this.bonusActive2) {
            int i7 = 0;
            if (this.equipment[3] > -1) {
                // The interval shrinks by 10 ticks per achievement level of the equipped item,
                // down to a floor of 10: level 2 gives 40, level 5 or higher gives 10. The floor
                // also keeps the modulo below from dividing by zero.
                int i8 = 60 - (this.achievements[16 + this.equipment[3]] * 10);
                if (i8 < 10) {
                    i8 = 10;
                }
                // equipment[3] from 0 to 5 picks the extra elapsed (i5) and extra energy (i6)
                // added per interval; any other value adds nothing extra. Example: item 3 with
                // stats[12] of 2 adds 22 energy per interval.
                if (this.equipment[3] == 0) {
                    i5 = 2;
                    i6 = 5;
                } else if (this.equipment[3] == 1) {
                    i5 = 5;
                    i6 = 5;
                } else if (this.equipment[3] == 2) {
                    i5 = 10;
                    i6 = 10;
                } else if (this.equipment[3] == 3) {
                    i5 = 15;
                    i6 = 20;
                } else if (this.equipment[3] == 4) {
                    i5 = 20;
                    i6 = 15;
                } else if (this.equipment[3] == 5) {
                    i5 = 30;
                    i6 = 30;
                }
                // Both gains are clamped to their maximum, which lets the equality checks in
                // resetBonus become true.
                if (this.state == 1 && this.main.animationTick % i8 == 0) {
                    if (this.stats[2] < this.maxEnergy) {
                        int[] iArr2 = this.stats;
                        iArr2[2] = iArr2[2] + this.stats[12] + i6;
                        if (this.stats[2] > this.maxEnergy) {
                            this.stats[2] = this.maxEnergy;
                        }
                    }
                    if (this.player.elapsed < this.player.duration) {
                        TimedNode timedNode2 = this.player;
                        timedNode2.elapsed += this.stats[11] + i5;
                        if (this.player.elapsed > this.player.duration) {
                            this.player.elapsed = this.player.duration;
                        }
                    }
                }
            }
        }
        if (this.player.speed2 > 0) {
            performAttack();
        }
        // Once no attack is running, resetBonus may end the bonus.
        if (this.player.speed2 < 1 && this.bonusActive2 && this.equipment[3] > -1) {
            resetBonus();
        }
        // Each of the four main.values counts down by one per tick. On the tick after a slot
        // reaches 0, its entry in ids is set to 1.
        for (int i9 = 0; i9 < 4; i9++) {
            if (this.main.values[i9] > 0) {
                int[] iArr3 = this.main.values;
                iArr3[i9] = iArr3[i9] - 1;
            } else if (this.main.values[i9] <= 0) {
                this.main.ids[i9] = 1;
                this.main.values[i9] = 0;
            }
        }
    }

    /**
     * Plays the current attack (player.speed2 from 1 to 6) at the frame given by player.step. Step
     * 0 spawns the event; later steps hit cells through triggerCell with one damage value computed
     * per call. A faceImageIndex of 0 selects the first move set; any other value selects the
     * second.
     */
    private void performAttack() {
        int computeDamage = computeDamage();
        // offset to the facing cell and to the cells beside it
        int offsetY = 0;
        int offsetX = 0;
        int sideY = 0;
        int sideX = 0;
        // Direction 0 faces y-1, 1 faces x+1, 2 faces y+1, and 3 faces x-1. sideX and sideY give
        // the unit step across the facing, used to widen hits beside the target.
        switch (this.player.direction) {
            case 0:
                offsetY = -1;
                sideX = 1;
                break;
            case 1:
                offsetX = 1;
                sideY = 1;
                break;
            case 2:
                offsetY = 1;
                sideX = 1;
                break;
            case 3:
                offsetX = -1;
                sideY = 1;
                break;
        }
        if (this.main.faceImageIndex == 0) {
            switch (this.player.speed2) {
                case 1:
                    if (this.player.step == 0) {
                        // A directional event id is a base plus the direction, so each directional
                        // base reserves four ids (0-3, 4-7, 8-11, 12-15, 17-20 and so on). Ids 16,
                        // 21 and 38 are single.
                        spawnEvent(0 + this.player.direction, this.player.tileX + offsetX, this.player.tileY + offsetY, 0, 0, (byte) -1, 0);
                        break;
                    } else if (this.player.step == 5) {
                        this.main.menuPanel.setDelay(500);
                        triggerCell(this.player.tileX + offsetX, this.player.tileY + offsetY, computeDamage, (byte) -1, 0);
                        this.main.menuPanel.playEffect(9);
                        break;
                    }
                    break;
                case 2:
                    if (this.player.step == 0) {
                        spawnEvent(4 + this.player.direction, this.player.tileX + offsetX, this.player.tileY + offsetY, 0, 0, (byte) -1, 0);
                        triggerCell(this.player.tileX + 1, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + 1, this.player.tileY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + 1, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        break;
                    } else if (this.player.step == 3) {
                        this.main.menuPanel.playEffect(2);
                        break;
                    }
                    break;
                case 3:
                    if (this.player.step == 0) {
                        spawnEvent(8 + this.player.direction, this.player.tileX + offsetX, this.player.tileY + offsetY, 0, 0, (byte) -1, 0);
                        this.main.menuPanel.playEffect(5);
                        break;
                    } else if (this.player.step == 14) {
                        // The projectile event receives the direction and the damage, so this move
                        // makes no triggerCell hits of its own.
                        spawnEvent(12 + this.player.direction, this.player.tileX + offsetX, this.player.tileY + offsetY, 0, 0, this.player.direction, computeDamage);
                        this.main.menuPanel.playEffect(10);
                        break;
                    }
                    break;
                case 4:
                    if (this.player.step == 0) {
                        spawnEvent(16, this.player.tileX, this.player.tileY, 0, 0, (byte) -1, 0);
                        break;
                    } else if (this.player.step == 10 || this.player.step == 14) {
                        if (this.player.step == 10) {
                            this.main.menuPanel.setDelay(500);
                            this.main.menuPanel.playEffect(11);
                        }
                        triggerCell(this.player.tileX, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX, this.player.tileY - 2, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX, this.player.tileY + 2, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 2, this.player.tileY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + 1, this.player.tileY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + 2, this.player.tileY, computeDamage, (byte) -1, 0);
                        break;
                    }
                    break;
                case 5:
                    if (this.player.step == 0) {
                        spawnEvent(17 + this.player.direction, this.player.tileX + offsetX, this.player.tileY + offsetY, 0, 0, (byte) -1, 0);
                        break;
                    } else if (this.player.step == 5 || this.player.step == 9) {
                        triggerCell(this.player.tileX + offsetX, this.player.tileY + offsetY, computeDamage, (byte) -1, 0);
                        break;
                    } else if (this.player.step == 6) {
                        // Step 6 does nothing, so only steps 5, 9 and 21 hit.
                        break;
                    } else if (this.player.step == 21) {
                        this.main.menuPanel.setDelay(500);
                        triggerCell(this.player.tileX + offsetX, this.player.tileY + offsetY, computeDamage, (byte) -1, 0);
                        this.main.menuPanel.playEffect(1);
                        break;
                    }
                    break;
                case 6:
                    if (this.player.step == 0) {
                        spawnEvent(21, this.player.tileX, this.player.tileY, 0, 0, (byte) -1, 0);
                        break;
                    } else if (this.player.step == 6) {
                        this.main.menuPanel.playEffect(3);
                        break;
                    } else if (this.player.step == 14) {
                        // The eight surrounding cells are hit five times: at steps 14, 17, 20, 23
                        // and 26.
                        this.main.menuPanel.setDelay(500);
                        triggerCell(this.player.tileX + 1, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + 1, this.player.tileY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + 1, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        this.main.menuPanel.playEffect(13);
                        break;
                    } else if (this.player.step == 17) {
                        triggerCell(this.player.tileX + 1, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + 1, this.player.tileY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + 1, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        break;
                    } else if (this.player.step == 20) {
                        this.main.menuPanel.setDelay(500);
                        triggerCell(this.player.tileX + 1, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + 1, this.player.tileY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + 1, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        break;
                    } else if (this.player.step == 23) {
                        triggerCell(this.player.tileX + 1, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + 1, this.player.tileY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + 1, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        break;
                    } else if (this.player.step == 26) {
                        triggerCell(this.player.tileX + 1, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + 1, this.player.tileY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + 1, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        break;
                    }
                    break;
            }
        } else {
            switch (this.player.speed2) {
                case 1:
                    if (this.player.step == 0) {
                        spawnEvent(22 + this.player.direction, this.player.tileX + offsetX, this.player.tileY + offsetY, 0, 0, (byte) -1, 0);
                        break;
                    } else if (this.player.step == 5 || this.player.step == 8 || this.player.step == 11) {
                        triggerCell(this.player.tileX + offsetX, this.player.tileY + offsetY, computeDamage, (byte) -1, 0);
                        break;
                    } else if (this.player.step == 6) {
                        this.main.menuPanel.playEffect(9);
                        break;
                    }
                    break;
                case 2:
                    if (this.player.step == 0) {
                        spawnEvent(26 + this.player.direction, this.player.tileX + offsetX, this.player.tileY + offsetY, 0, 0, (byte) -1, 0);
                        break;
                    } else if (this.player.step == 5) {
                        // direction % 2 is 0 for directions 0 and 2 and 1 for 1 and 3. Facing 0
                        // from (x, y), this hits (x-1..x+1, y-1) plus (x-1, y) and (x+1, y).
                        setAction(this.player.direction % 2, 4);
                        triggerCell(this.player.tileX + offsetX, this.player.tileY + offsetY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + offsetX + sideX, this.player.tileY + offsetY + sideY, computeDamage, (byte) -1, 0);
                        triggerCell((this.player.tileX + offsetX) - sideX, (this.player.tileY + offsetY) - sideY, computeDamage, (byte) -1, 0);
                        if (this.player.direction == 0 || this.player.direction == 2) {
                            triggerCell((this.player.tileX + offsetX) + sideX, this.player.tileY, computeDamage, (byte) -1, 0);
                            triggerCell((this.player.tileX + offsetX) - sideX, this.player.tileY, computeDamage, (byte) -1, 0);
                            break;
                        } else if (this.player.direction == 1 || this.player.direction == 3) {
                            triggerCell(this.player.tileX, (this.player.tileY + offsetY) + sideY, computeDamage, (byte) -1, 0);
                            triggerCell(this.player.tileX, (this.player.tileY + offsetY) - sideY, computeDamage, (byte) -1, 0);
                            break;
                        }
                    } else if (this.player.step == 7) {
                        this.main.menuPanel.setDelay(500);
                        break;
                    }
                    break;
                case 3:
                    if (this.player.step == 0) {
                        spawnEvent(30 + this.player.direction, this.player.tileX + offsetX, this.player.tileY + offsetY, 0, 0, (byte) -1, 0);
                        break;
                    } else if (this.player.step == 6) {
                        this.main.menuPanel.setDelay(500);
                        triggerCell(this.player.tileX + offsetX, this.player.tileY + offsetY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + offsetX + sideX, this.player.tileY + offsetY + sideY, computeDamage, (byte) -1, 0);
                        triggerCell((this.player.tileX + offsetX) - sideX, (this.player.tileY + offsetY) - sideY, computeDamage, (byte) -1, 0);
                        // The second row lies two cells out, with its side cells spread to
                        // distance 2. Facing 0 from (x, y), it hits (x-2, y-2), (x, y-2) and (x+2,
                        // y-2).
                        triggerCell(this.player.tileX + offsetX * 2, this.player.tileY + offsetY * 2, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + (offsetX + sideX) * 2, this.player.tileY + (offsetY + sideY) * 2, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + (offsetX - sideX) * 2, this.player.tileY + (offsetY - sideY) * 2, computeDamage, (byte) -1, 0);
                        this.main.menuPanel.playEffect(10);
                        break;
                    }
                    break;
                case 4:
                    if (this.player.step == 0) {
                        spawnEvent(34 + this.player.direction, this.player.tileX + offsetX, this.player.tileY + offsetY, 0, 0, (byte) -1, 0);
                        break;
                    } else if (this.player.step == 8) {
                        // Hits the facing cell and the cell beyond it.
                        triggerCell(this.player.tileX + offsetX, this.player.tileY + offsetY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + (offsetX * 2), this.player.tileY + (offsetY * 2), computeDamage, (byte) -1, 0);
                        this.main.menuPanel.playEffect(11);
                        break;
                    }
                    break;
                case 5:
                    if (this.player.step == 0) {
                        // This event receives the damage value, and the ring of eight cells is
                        // also hit directly at steps 5 and 10.
                        spawnEvent(38, this.player.tileX, this.player.tileY, 0, 0, (byte) -1, computeDamage);
                        break;
                    } else if (this.player.step == 5) {
                        setAction(this.player.direction % 2, 4);
                        triggerCell(this.player.tileX + 1, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + 1, this.player.tileY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + 1, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        break;
                    } else if (this.player.step == 10) {
                        this.main.menuPanel.setDelay(500);
                        triggerCell(this.player.tileX + 1, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY - 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + 1, this.player.tileY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX + 1, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        triggerCell(this.player.tileX - 1, this.player.tileY + 1, computeDamage, (byte) -1, 0);
                        break;
                    } else if (this.player.step == 11) {
                        this.main.menuPanel.playEffect(2);
                        break;
                    }
                    break;
                case 6:
                    if (this.player.step == 0) {
                        spawnEvent(39 + this.player.direction, this.player.tileX + offsetX, this.player.tileY + offsetY, 0, 0, (byte) -1, 0);
                        break;
                    } else if (this.player.step == 3) {
                        this.main.menuPanel.playEffect(3);
                        break;
                    } else if (this.player.step == 8) {
                        // The facing cell is hit at steps 8, 13 and 17.
                        triggerCell(this.player.tileX + offsetX, this.player.tileY + offsetY, computeDamage, (byte) -1, 0);
                        this.main.menuPanel.playEffect(13);
                        break;
                    } else if (this.player.step == 13) {
                        triggerCell(this.player.tileX + offsetX, this.player.tileY + offsetY, computeDamage, (byte) -1, 0);
                        break;
                    } else if (this.player.step == 17) {
                        setAction(this.player.direction % 2, 4);
                        triggerCell(this.player.tileX + offsetX, this.player.tileY + offsetY, computeDamage, (byte) -1, 0);
                        break;
                    }
                    break;
            }
        }
    }

    /**
     * At step 0, spawns event 104 plus the equipped item, so items 0 to 5 use ids 104 to 109. The
     * bonus ends only when stats[2] equals maxEnergy and elapsed equals duration exactly.
     */
    public void resetBonus() {
        if (this.player.step == 0 && this.equipment[3] > -1) {
            spawnEvent(104 + this.equipment[3], this.player.tileX, this.player.tileY, 0, 0, (byte) -1, 0);
        }
        if (this.stats[2] == this.maxEnergy && this.player.elapsed == this.player.duration) {
            this.bonusActive2 = false;
        }
    }
}
