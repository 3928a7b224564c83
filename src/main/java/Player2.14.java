import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class Player2 extends Canvas implements Callback, Runnable
{
    int                        limit;
    byte                       state;
    Game                       game;
    Image[][]                  spriteImages;
    byte                       mapWidth;
    short[]                    tiles;
    int[]                      counters;
    static final byte          BORDER       = 2;
    SpriteData                 sprites;
    Config[]                   npcs;
    byte[][]                   aniData;
    byte[][]                   aniFrames;
    static final byte          LAYER_COUNT  = 4;
    int                        actionTimer;
    TimedNode                  player;
    int                        difficulty;
    int                        hitCount;
    int                        idleTicks;
    int                        luck;
    int[]                      stats;
    int[]                      achievements;
    int                        lastTurn;
    int[][]                    grid;
    boolean                    isPaused;
    boolean                    hasTarget;
    int                        tick;
    int                        attr;
    boolean                    bossMode;
    int                        chargeCounter;
    boolean                    bonusActive;
    boolean                    endTurn;

    /**
     * Draws one node at (px, py) and advances its animation state. It picks the animation from the
     * node type, phase and modes, steps frameIndex, draws every layer of the current frame, then
     * applies frame-timed effects and phase changes.
     */
    public void drawEntity(TimedNode nd, int px, int py)
    {
        int fidx = 0;
        byte ra = 0;
        byte tidx = 0;
        int ridx = 0;
        int dnum = 0;
        int dx = 0;
        int da = 0;
        int dc = 0;
        int dd = 0;
        int dl = 0;
        int drive = 0;
        int dk = 0;
        byte ntyc = -1;
        int road;
        // offsetX selects the table. Below 330 the node is a unit. From 330 to 349 it is an NPC,
        // whose sprite sets follow the unit sets. From 350 the node index is the set itself. Set 0
        // uses the hero sheet tables and its own frame handling throughout.
        if (nd.offsetX < 330) {
            road = nd.index + 2;
            tidx = sprites.unitInfo[road - 2][4];
            ntyc = sprites.unitInfo[nd.index][9];
            ra = sprites.unitInfo[nd.index][0];
        } else if (nd.offsetX < 350) {
            road = nd.index + 2 + sprites.unitCount;
            tidx = sprites.npcInfo[nd.index][4];
            ntyc = sprites.npcInfo[nd.index][5];
            ra = sprites.npcInfo[nd.index][0];
        } else {
            road = nd.index;
        }
        // first animation of this sprite set
        int index = sprites.animBase[road];
        // ra 1 to 32 step to the next animation in every phase but 0. The second test can
        // therefore only match ra 50 to 54, and only in phase 1.
        if (ra > 0 && ra < 33 && nd.phase != 0) {
            index++;
        } else if ((ra > 20 && ra < 33 || ra == 50 || ra == 51 || ra == 52 || ra == 53 || ra == 54) && nd.phase == 1) {
            index++;
        }
        if (bossMode && ra == 50) {
            index += 3;
        }
        if (nd.phase == 2) {
            dnum = nd.frameIndex;
            if (road == 0) {
                if (nd.speed2 > 0) {
                    index += 12 + nd.speed2;
                } else if (difficulty == 1) {
                    index += 3;
                } else if (difficulty == 2) {
                    index += 4;
                } else {
                    if (game.arrangement > 0) {
                        // Example: difficulty 3 with arrangement 1 adds 5, and with arrangement 2
                        // adds 7. Difficulty 4 adds one more.
                        index += 3 + (difficulty - 3) + game.arrangement * 2;
                        // Animations in this range are loaded on first use from
                        // "h/<charIndex>_<index>.ani". The test uses the absolute index value.
                        if ((index == 5 + 2 * (game.arrangement - 1) || index == 6 + 2 * (game.arrangement - 1)) && aniData[index] == null) {
                            loadResource(-2, new StringBuffer().append("h/").append(game.charIndex).append("_").append(index).append(".ani").toString(), index, 0);
                        }
                    }
                    // animation not available: fall back to the first mode
                    if (aniData[index] == null) {
                        // This writes the difficulty field itself, so the fallback sticks. Later
                        // draws and castSpell also treat the hero as mode 1.
                        difficulty = 1;
                        index = sprites.animBase[road];
                        index += 3;
                    }
                }
            } else {
                if (ra == 30 || ra == 31 || ra == 32) {
                    if (nd.speed2 == 2) {
                        index += 4;
                    } else if (nd.speed2 == 1) {
                        index += 3;
                    } else {
                        // A negative attr is reset to 0 in the field itself before it offsets the
                        // animation.
                        if (attr < 0) {
                            attr = 0;
                        }
                        index += 1 + attr;
                    }
                } else {
                    if (ra == 21) {
                        if (nd.speed2 == 2) {
                            index += 5;
                        } else if (nd.speed2 == 1) {
                            index += 4;
                        } else {
                            index += 1 + attr;
                        }
                    } else if (ra == 22) {
                        if (bonusActive) {
                            index += 6;
                        } else if (nd.speed2 == 1) {
                            index += 2;
                        } else {
                            index++;
                        }
                    } else if (ra == 23) {
                        if (nd.speed2 == 2) {
                            index += 2;
                        } else if (nd.speed2 == 1) {
                            index += 2;
                        } else {
                            index++;
                        }
                    } else {
                        if (nd.speed2 == 3) {
                            index += 4;
                        } else if (nd.speed2 == 2) {
                            index += 3;
                        } else if (nd.speed2 == 1) {
                            index += 2;
                        } else {
                            index++;
                        }
                    }
                }
            }
        } else {
            if (road == 0) {
                // idleTicks counts up to a cap of 5 while the hero is drawn outside phase 2.
                // Finishing an attack resets it to 0.
                idleTicks++;
                if (idleTicks > 5) {
                    idleTicks = 5;
                }
                if (nd.phase == 0) {
                    nd.frameIndex++;
                    if (nd.frameIndex >= aniData[index][2]) {
                        nd.frameIndex = 0;
                    }
                    dnum = nd.frameIndex;
                } else if (nd.phase == 3) {
                    dnum = nd.frameIndex / 2;
                    nd.frameIndex++;
                    if (nd.frameIndex >= aniData[index][2] * 2) {
                        nd.frameIndex = 0;
                    }
                } else if (nd.phase == 6) {
                    dnum = nd.frameIndex;
                    nd.frameIndex++;
                    if (nd.frameIndex >= aniData[index][2]) {
                        nd.frameIndex = 0;
                    }
                } else if (nd.phase == 4) {
                    index += 2;
                    dnum = nd.frameIndex;
                } else if (nd.phase == 5) {
                    // Phase 5 plays animation +19 once, then hands over to phase 3 starting at
                    // frame 0.
                    index += 19;
                    nd.frameIndex++;
                    if (nd.frameIndex >= aniData[index][2]) {
                        nd.frameIndex = 0;
                        nd.phase = 3;
                    }
                    dnum = nd.frameIndex;
                } else {
                    // frameIndex is not advanced here. An index past the end is pulled back to
                    // frame 2.
                    index++;
                    if (nd.frameIndex >= aniData[index][2]) {
                        nd.frameIndex = 2;
                    }
                    dnum = nd.frameIndex;
                }
            } else {
                if (nd.phase == 0) {
                    if (bossMode) {
                        // The boss animation plays once and then holds its last frame. Other sets
                        // in boss mode keep dnum at 0.
                        if (ra == 50) {
                            dnum = nd.frameIndex;
                            nd.frameIndex++;
                            if (nd.frameIndex >= aniData[index][2]) {
                                nd.frameIndex = aniData[index][2] - 1;
                            }
                        }
                    } else {
                        if (ra == 22 && bonusActive) {
                            index += 6;
                        }

                        dnum = nd.frameIndex / 2;
                        nd.frameIndex++;
                        if (nd.frameIndex >= aniData[index][2] * 2) {
                            nd.frameIndex = 0;
                        }
                    }

                    // frameIndex may still hold a position from another animation, so a dnum past
                    // the end restarts at frame 0.
                    if (dnum >= aniData[index][2]) {
                        dnum = 0;
                    }
                } else if (nd.phase == 4) {
                    if (ntyc >= 5 && ntyc < 10) {
                        index += 2;
                        dnum = nd.frameIndex;
                    } else if (ntyc == 11 && bonusActive) {
                        index += 2;
                    }
                } else if (nd.phase == 7) {
                    nd.frameIndex++;
                    if (ra == 23) {
                        index += 3;
                        // Each time the charge animation ends it counts one charge and loops back
                        // to frame 7, so only frames 7 onwards repeat.
                        if (nd.frameIndex >= aniData[index][2]) {
                            chargeCounter++;
                            nd.frameIndex = 7;
                        }
                    }
                    dnum = nd.frameIndex;
                } else if (nd.phase == 8) {
                    nd.frameIndex++;
                    if (ra == 23) {
                        index += 4;
                        if (nd.frameIndex >= aniData[index][2]) {
                            nd.frameIndex = 0;
                        }
                    }
                    dnum = nd.frameIndex;
                } else {
                    nd.frameIndex++;
                    if (bonusActive && ra == 22) {
                        index += 5;
                    }
                    // Sets 50 to 53 loop from frame 2, so frames 0 and 1 play only on entry. Every
                    // set returns to phase 0 once frameCount reaches frameLimit.
                    if (ra == 50 || ra == 51 || ra == 52 || ra == 53) {
                        if (nd.frameIndex >= aniData[index][2]) {
                            nd.frameIndex = 2;
                        }
                    } else {
                        if (nd.frameIndex >= aniData[index][2]) {
                            nd.frameIndex = 0;
                        }
                    }
                    dnum = nd.frameIndex;
                    if (nd.frameCount >= nd.frameLimit) {
                        nd.phase = 0;
                    }
                }
            }
        }
        // Drawing Preparation
        int dq = 0;
        int dletter;
        // Mode 2 shares one strip between two directions, so direction 3 uses strip 1. Mode 1 has
        // a single strip for all directions, and any other value has one strip per direction.
        if (aniData[index][0] == 2) {
            dletter = nd.direction / 2;
        } else if (aniData[index][0] == 1) {
            dletter = 0;
        } else {
            dletter = nd.direction;
        }

        byte dj = aniData[index][1];
        // Each direction owns one block of aniFrames: frames*3*layers entries of per-layer x, y
        // and texture rows, then frames*layers entries listing which layer each frame slot draws.
        // With 4 frames and 2 layers a block is 24 + 8 = 32 entries, so direction strip 1 starts
        // at 32.
        int d2 = (aniData[index][2] * 3 * aniData[index][1] + aniData[index][2] * dj) * dletter;
        for (int j = 0; j < dj; j++) {
            // Layer id for slot j of frame dnum, read from the list that follows the coordinate
            // rows. -1 means the slot is empty.
            byte count = aniFrames[index][d2 + aniData[index][2] * 3 * aniData[index][1] + dnum * dj + j];
            if (count > -1) {
                // A layer's rows are each frames long and stored as x, y, texture in turn, so
                // layer c starts at frames*3*c. With 4 frames, layer 1's x row starts at 12, its y
                // row at 16 and its texture row at 20.
                int ten = aniData[index][2] * 3 * count;
                int dt = aniFrames[index][d2 + ten + aniData[index][2] * 2 + dnum]; // Texture ID
                if (dt > -1) {
                    if (road == 0) {
                        ridx = imageTexture(dt);
                        // Hero texture ids are global. imageTexture picks the image, and
                        // firstIndexOf gives its first id, which turns dt into an index inside
                        // that image.
                        dt -= firstIndexOf(ridx);
                        game.drawImageClipped(spriteImages[road][ridx], px - aniFrames[index][d2 + ten + aniData[index][2] * 0 + dnum], py - aniFrames[index][d2 + ten + aniData[index][2] * 1 + dnum], sprites.heroSrcX[ridx][dt], sprites.heroSrcY[ridx][dt], sprites.heroWidth[ridx][dt], sprites.heroHeight[ridx][dt]);
                    } else {
                        if (nd.offsetX < 330) {
                            ridx = 0;
                            if (tidx == 0) {
                                // For these unit types with tidx 0 the textures are split over two
                                // images. Ids at or above the split point belong to image 1 and
                                // are rebased. Example for ra 30: texture 60 becomes image 1,
                                // texture 5.
                                if (ra == 24) {
                                    if (dt < 32) {
                                        ridx = 0;
                                    } else {
                                        ridx = 1;
                                        dt -= 32;
                                    }
                                } else if (ra == 26) {
                                    if (dt < 29) {
                                        ridx = 0;
                                    } else {
                                        ridx = 1;
                                        dt -= 29;
                                    }
                                } else if (ra == 27) {
                                    if (dt < 35) {
                                        ridx = 0;
                                    } else {
                                        ridx = 1;
                                        dt -= 35;
                                    }
                                } else if (ra == 30) {
                                    if (dt < 55) {
                                        ridx = 0;
                                    } else {
                                        ridx = 1;
                                        dt -= 55;
                                    }
                                } else if (ra == 31) {
                                    if (dt < 65) {
                                        ridx = 0;
                                    } else {
                                        ridx = 1;
                                        dt -= 65;
                                    }
                                } else if (ra == 32) {
                                    if (dt < 53) {
                                        ridx = 0;
                                    } else {
                                        ridx = 1;
                                        dt -= 53;
                                    }
                                } else {
                                    ridx = 0;
                                }
                            }
                        } else if (nd.offsetX < 350) {
                            ridx = 0;
                        }

                        if (road != 0) {
                            switch (ridx) {
                                case 0:
                                    game.drawImageClipped(spriteImages[road][ridx], px - aniFrames[index][d2 + ten + aniData[index][2] * 0 + dnum], py - aniFrames[index][d2 + ten + aniData[index][2] * 1 + dnum], sprites.sheet0SrcX[road][dt], sprites.sheet0SrcY[road][dt], sprites.sheet0Width[road][dt], sprites.sheet0Height[road][dt]);
                                    break;
                                case 1:
                                    game.drawImageClipped(spriteImages[road][ridx], px - aniFrames[index][d2 + ten + aniData[index][2] * 0 + dnum], py - aniFrames[index][d2 + ten + aniData[index][2] * 1 + dnum], sprites.sheet1SrcX[road][dt], sprites.sheet1SrcY[road][dt], sprites.sheet1Width[road][dt], sprites.sheet1Height[road][dt]);
                                    break;
                                case 2:
                                    game.drawImageClipped(spriteImages[road][ridx], px - aniFrames[index][d2 + ten + aniData[index][2] * 0 + dnum], py - aniFrames[index][d2 + ten + aniData[index][2] * 1 + dnum], sprites.sheet2SrcX[road][dt], sprites.sheet2SrcY[road][dt], sprites.sheet2Width[road][dt], sprites.sheet2Height[road][dt]);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        if (nd.phase == 2) {
            if (road == 0) {
                // While lastTurn is positive the hero's frame 1 is held. The step back here
                // cancels the advance below, once per remaining turn.
                if (lastTurn > 0 && nd.frameIndex == 1) {
                    nd.frameIndex--;
                    lastTurn--;
                }
                // The spell resolves three frames before the end of a plain attack (speed2 below
                // 1), and only in state 1.
                if (state == 1 && nd.speed2 < 1 && nd.frameIndex == aniData[index][2] - 3) {
                    castSpell();
                }
            } else if (nd.offsetX < 330) {
                byte d3 = sprites.unitInfo[nd.index][5];
                // Melee types push back on frame 3, and types with unitInfo[5] above 0 push back
                // on frame 4. pushBack is given the negated counter.
                if (d3 == 0 && sprites.unitInfo[nd.index][9] < 10 && nd.frameIndex == 3) {
                    pushBack(-nd.counter, false);
                } else if (d3 == 0 && sprites.unitInfo[nd.index][9] >= 26 && sprites.unitInfo[nd.index][9] <= 32 && nd.frameIndex == 3) {
                    pushBack(-nd.counter, false);
                } else if (d3 > 0 && nd.frameIndex == 4) {
                    int d6 = -1;
                    pushBack(-nd.counter, false);
                }
            }
            // The advance happens after drawing, so the frame drawn this tick is the one selected
            // above. The end of the attack clears speed2 and returns the node to phase 0.
            nd.frameIndex++;
            if (nd.frameIndex >= aniData[index][2]) {
                nd.frameIndex = 0;
                nd.speed2 = 0;
                if (road == 0) {
                    hitCount = 0;
                    idleTicks = 0;
                    nd.phase = 0;
                } else if (nd.offsetX < 330) {
                    nd.phase = 0;
                } else {
                    nd.phase = 0;
                }
            }
        } else if (nd.phase == 4) {
            nd.frameIndex++;
            if (nd.frameIndex >= aniData[index][2]) {
                // The hero's death animation holds its last frame. Other nodes release their tile
                // and reset once it ends.
                if (road == 0) {
                    nd.frameIndex = aniData[index][2] - 1;
                } else {
                    // Type 6 also writes 250 into the tiles to its left and right before its own
                    // tile is released.
                    if (ntyc == 6) {
                        tiles[nd.row * mapWidth + nd.column + 1] = 250;
                        tiles[nd.row * mapWidth + nd.column - 1] = 250;
                    }
                    releaseTile(nd, true);
                    nd.reset();
                    actionTimer = 0;
                }
            }
        }
    }

    /**
     * Maps direction 0 to 3 to a move by s2: 0 up, 1 right, 2 down, 3 left. Other values do
     * nothing.
     */
    private void dispatchAction(TimedNode nd, byte s1, int s2)
    {
        switch (s1) {
            case 0:
                moveUpBy(nd, s2);
                break;
            case 1:
                moveRightBy(nd, s2);
                break;
            case 2:
                moveDownBy(nd, s2);
                break;
            case 3:
                moveLeftBy(nd, s2);
                break;
            default:
                break;
        }
    }

    /**
     * Sums processTile over a pattern of tiles chosen by charIndex, difficulty, arrangement and
     * facing. It may then activate one adjacent NPC, and finally triggers a menu or stops the
     * music.
     */
    private void castSpell()
    {
        int dgold = 0;
        // charIndex 0 at difficulty 1 or 2 hits only its own tile. At difficulty 3 or above
        // without an arrangement nothing is processed and dgold stays 0.
        if (game.charIndex == 0) {
            if (difficulty != 1 && difficulty != 2) {
                if (game.arrangement > 0) {
                    if (difficulty == 3) {
                        if (game.arrangement == 1) {
                            dgold = dgold + processTile(player.column, player.row);
                            switch (player.direction) {
                                case 0:
                                    dgold = dgold + processTile(player.column, player.row - 1);
                                    break;
                                case 1:
                                    dgold = dgold + processTile(player.column + 1, player.row);
                                    break;
                                case 2:
                                    dgold = dgold + processTile(player.column, player.row + 1);
                                    break;
                                case 3:
                                    dgold = dgold + processTile(player.column - 1, player.row);
                                    break;
                                default:
                                    break;
                            }
                        } else if (game.arrangement != 2 && game.arrangement != 4) {
                            if (game.arrangement == 3) {
                                dgold = dgold + processTile(player.column, player.row);
                            }
                        } else {
                            switch (player.direction) {
                                case 0:
                                case 2:
                                    // Arrangements 2 and 4 here hit a line of three across the
                                    // facing: the own tile and its two side neighbours.
                                    dgold = dgold + processTile(player.column, player.row) + processTile(player.column - 1, player.row) + processTile(player.column + 1, player.row);
                                    break;
                                case 1:
                                case 3:
                                    dgold = dgold + processTile(player.column, player.row) + processTile(player.column, player.row - 1) + processTile(player.column, player.row + 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (game.arrangement == 1) {
                        int dsum = dgold + processTile(player.column, player.row);
                        switch (player.direction) {
                            case 0:
                                // Arrangement 1 here reaches two tiles ahead in the facing
                                // direction, before the 3% bonus.
                                dsum = dsum + processTile(player.column, player.row - 1) + processTile(player.column, player.row - 2);
                                break;
                            case 1:
                                dsum = dsum + processTile(player.column + 1, player.row) + processTile(player.column + 2, player.row);
                                break;
                            case 2:
                                dsum = dsum + processTile(player.column, player.row + 1) + processTile(player.column, player.row + 2);
                                break;
                            case 3:
                                dsum = dsum + processTile(player.column - 1, player.row) + processTile(player.column - 2, player.row);
                                break;
                            default:
                                break;
                        }
                        // Integer percent bonus: a sum of 57 gains 57*3/100 = 1, giving 58. Sums
                        // under 34 gain nothing.
                        dgold = dsum + dsum * 3 / 100;
                    } else if (game.arrangement != 2 && game.arrangement != 4) {
                        if (game.arrangement == 3) {
                            dgold = dgold + processTile(player.column, player.row);
                            switch (player.direction) {
                                case 0:
                                    dgold = dgold + processTile(player.column, player.row - 1);
                                    break;
                                case 1:
                                    dgold = dgold + processTile(player.column + 1, player.row);
                                    break;
                                case 2:
                                    dgold = dgold + processTile(player.column, player.row + 1);
                                    break;
                                case 3:
                                    dgold = dgold + processTile(player.column - 1, player.row);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        int dsum = dgold + processTile(player.column, player.row);
                        if (game.arrangement == 2) {
                            dgold = dsum + dsum * 5 / 100;
                        } else {
                            dgold = dsum + dsum * 8 / 100;
                        }
                    }
                }
            } else {
                dgold = dgold + processTile(player.column, player.row);
            }
        } else if (difficulty == 1) {
            dgold = dgold + processTile(player.column, player.row);
            // Difficulty 1 adds the tile a quarter turn from the facing: facing 0 takes column-1,
            // facing 1 takes row-1. Difficulty 2 below takes the opposite side.
            switch (player.direction) {
                case 0:
                    dgold = dgold + processTile(player.column - 1, player.row);
                    break;
                case 1:
                    dgold = dgold + processTile(player.column, player.row - 1);
                    break;
                case 2:
                    dgold = dgold + processTile(player.column + 1, player.row);
                    break;
                case 3:
                    dgold = dgold + processTile(player.column, player.row + 1);
                    break;
                default:
                    break;
            }
        } else if (difficulty == 2) {
            dgold = dgold + processTile(player.column, player.row);
            switch (player.direction) {
                case 0:
                    dgold = dgold + processTile(player.column + 1, player.row);
                    break;
                case 1:
                    dgold = dgold + processTile(player.column, player.row + 1);
                    break;
                case 2:
                    dgold = dgold + processTile(player.column - 1, player.row);
                    break;
                case 3:
                    dgold = dgold + processTile(player.column, player.row - 1);
                    break;
                default:
                    break;
            }
        } else if (game.arrangement > 0) {
            if (difficulty == 3) {
                if (game.arrangement == 1) {
                    dgold = dgold + processTile(player.column, player.row);
                    switch (player.direction) {
                        case 0:
                            dgold = dgold + processTile(player.column, player.row - 1);
                            break;
                        case 1:
                            dgold = dgold + processTile(player.column + 1, player.row);
                            break;
                        case 2:
                            dgold = dgold + processTile(player.column, player.row + 1);
                            break;
                        case 3:
                            dgold = dgold + processTile(player.column - 1, player.row);
                            break;
                        default:
                            break;
                    }
                } else if (game.arrangement != 2 && game.arrangement != 3) {
                    if (game.arrangement == 4) {
                        switch (player.direction) {
                            case 0:
                            case 2:
                                dgold = dgold + processTile(player.column, player.row) + processTile(player.column - 1, player.row) + processTile(player.column + 1, player.row);
                                break;
                            case 1:
                            case 3:
                                dgold = dgold + processTile(player.column, player.row) + processTile(player.column, player.row - 1) + processTile(player.column, player.row + 1);
                                break;
                            default:
                                break;
                        }
                        dgold = dgold + dgold * 8 / 100;
                    }
                } else {
                    int dsum = dgold + processTile(player.column, player.row);
                    dgold = dsum + dsum * 3 / 100;
                }
            } else {
                if (game.arrangement == 1) {
                    switch (player.direction) {
                        case 0:
                            // Four tiles: the own tile, the one ahead, and both tiles beside the
                            // own tile.
                            dgold = dgold + processTile(player.column, player.row - 1) + processTile(player.column, player.row) + processTile(player.column - 1, player.row) + processTile(player.column + 1, player.row);
                            break;
                        case 1:
                            dgold = dgold + processTile(player.column + 1, player.row) + processTile(player.column, player.row) + processTile(player.column, player.row - 1) + processTile(player.column, player.row + 1);
                            break;
                        case 2:
                            dgold = dgold + processTile(player.column, player.row + 1) + processTile(player.column, player.row) + processTile(player.column - 1, player.row) + processTile(player.column + 1, player.row);
                            break;
                        case 3:
                            dgold = dgold + processTile(player.column - 1, player.row) + processTile(player.column, player.row) + processTile(player.column, player.row - 1) + processTile(player.column, player.row + 1);
                            break;
                        default:
                            break;
                    }
                } else if (game.arrangement != 2 && game.arrangement != 3) {
                    if (game.arrangement == 4) {
                        switch (player.direction) {
                            case 0:
                                // Eight tiles: a 3x3 block without its centre tile. Directions 0
                                // and 3 cover columns c to c+2, and directions 1 and 2 cover
                                // columns c-2 to c.
                                dgold = dgold + processTile(player.column, player.row) + processTile(player.column, player.row + 1) + processTile(player.column, player.row - 1) + processTile(player.column + 1, player.row + 1) + processTile(player.column + 1, player.row - 1) + processTile(player.column + 2, player.row) + processTile(player.column + 2, player.row + 1) + processTile(player.column + 2, player.row - 1);
                                break;
                            case 1:
                                dgold = dgold + processTile(player.column, player.row - 1) + processTile(player.column - 1, player.row - 1) + processTile(player.column - 2, player.row - 1) + processTile(player.column, player.row) + processTile(player.column - 2, player.row) + processTile(player.column, player.row + 1) + processTile(player.column - 1, player.row + 1) + processTile(player.column - 2, player.row + 1);
                                break;
                            case 2:
                                dgold = dgold + processTile(player.column, player.row) + processTile(player.column, player.row + 1) + processTile(player.column, player.row - 1) + processTile(player.column - 1, player.row + 1) + processTile(player.column - 1, player.row - 1) + processTile(player.column - 2, player.row) + processTile(player.column - 2, player.row + 1) + processTile(player.column - 2, player.row - 1);
                                break;
                            case 3:
                                dgold = dgold + processTile(player.column, player.row - 1) + processTile(player.column + 1, player.row - 1) + processTile(player.column + 2, player.row - 1) + processTile(player.column, player.row) + processTile(player.column + 2, player.row) + processTile(player.column, player.row + 1) + processTile(player.column + 1, player.row + 1) + processTile(player.column + 2, player.row + 1);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    dgold = dgold + processTile(player.column, player.row);
                    if (game.arrangement == 3) {
                        dgold = dgold + dgold * 5 / 100;
                    }
                }
            }
        }
        TimedNode nd = player;
        Object nb = null;
        // The NPC check runs only when dgold % 10 is below 1, for example a total of 0 or 30. A
        // successful roll adds 10, so the menu branch below then fires.
        if (dgold % 10 < 1) {
            // look for an NPC on one of the other three sides
            for (int i = 0; i < 4; i++) {
                if (nd.direction != i) {
                    int d6 = neighborOfActor(nd, (byte) i, 1);
                    // Indices below -1 read as 255, which lies outside the NPC range 300 to 319.
                    int d1 = (d6 >= -1 ? (int) tiles[d6] : 255);
                    Config nl;
                    // Only the first NPC tile found is considered. The loop stops there even if
                    // that NPC's cooldown has not run out.
                    if (d1 >= 300 && d1 < 320) {
                        nl = npcs[d1 - 300];
                        if (nl.cooldown >= nl.cooldownMax) {
                            // The player's next link is kept only when offsetX is 490, and is
                            // cleared otherwise.
                            if (nd.offsetX == 490) {
                                player.next = nl;
                            } else {
                                player.next = null;
                            }
                            actionTimer = 10;
                            nd.direction = (byte) i;
                            if (nl.owner == null) {
                                nl.owner = nd;
                            }

                            // On success the NPC becomes active in state 0. It keeps an existing
                            // slot or takes the facing direction.
                            if (game.randomRange(1, 100) < 50) {
                                nl.active = true;
                                dgold = dgold + 10;
                                nl.state = 0;
                                if (nl.slot < 0) {
                                    nl.slot = nd.direction;
                                }
                                // The bonus comes from achievements entry 5+difficulty below
                                // difficulty 3, and otherwise from 5+difficulty+arrangement*2.
                                // Difficulty 3 with arrangement 2 reads entry 12. With no
                                // arrangement the bonus stays 0.
                                int aCh = 0;
                                if (difficulty < 3) {
                                    aCh = achievements[5 + difficulty];
                                } else if (game.arrangement > 0) {
                                    aCh = achievements[5 + difficulty + game.arrangement * 2];
                                }
                                int ct = stats[4] + game.randomRange(0, 5) + game.randomRange(0, luck) + aCh;
                                setUnitState(nl.kind - 300, ct);
                            }
                        }
                        break;
                    }
                }
            }
        }
        // A total of at least 10 opens a menu. It uses 14 for charIndex 0 at end of turn and 6
        // otherwise, or 7 at difficulty 4 outside battle. During battle only difficulties 1 and 3
        // react at all.
        if (dgold / 10 > 0) {
            if (game.battleActive) {
                if (difficulty == 1 || difficulty == 3) {
                    if (game.charIndex == 0) {
                        if (endTurn) {
                            game.menuPanel.trigger(14);
                        } else {
                            game.menuPanel.trigger(6);
                        }
                    } else {
                        game.menuPanel.trigger(6);
                    }
                }
            } else if (difficulty == 1 || difficulty == 2 || difficulty == 3) {
                if (game.charIndex == 0) {
                    if (endTurn) {
                        game.menuPanel.trigger(14);
                    } else {
                        game.menuPanel.trigger(6);
                    }
                } else {
                    game.menuPanel.trigger(6);
                }
            } else if (difficulty == 4) {
                if (game.charIndex == 0) {
                    if (endTurn) {
                        game.menuPanel.trigger(14);
                    } else {
                        game.menuPanel.trigger(7);
                    }
                } else {
                    game.menuPanel.trigger(7);
                }
            }
        } else {
            // Below 10 the music stops. In battle this happens only for difficulties 1 and 3.
            if (game.battleActive) {
                if (difficulty == 1 || difficulty == 3) {
                    stopMusic();
                }
            } else
                stopMusic();
        }
    }
}
