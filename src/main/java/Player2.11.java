import javax.microedition.lcdui.Canvas;

/**
 * Canvas that keeps a row-major tile grid (mapWidth by mapHeight) and moves, links and animates
 * the actors standing on it.
 */
public class Player2 extends Canvas implements Callback, Runnable {
   boolean enabled;
   int frameCounter;
   int selectedMap;
   boolean halted;
   byte mode;
   GameCanvas game;
   byte mapWidth;
   byte mapHeight;
   short[] tiles;
   static final byte DEFAULT_VALUE = 2;
   DataTable table;
   int allyCount;
   Config[] allies;
   int enemyCount;
   Config[] enemies;
   ScriptRunner script;
   InventoryScreen inventory;
   TimedNode player;
   int[] values;
   int offset;
   byte subMode;
   int[][] grid;
   boolean dirty;
   short steppedTile;
   boolean toggled;
   int saveStep;

   // Tile values: up to 250 walkable, 251..255 and 350..469 blocking, others are units or events.
   private boolean moveActor(TimedNode actor, byte direction) {
      int x = 0;
      int y = 0;
      int index = -1;
      int dx = 0;
      int dy = 0;
      int target;
      // Only types under 330 with a positive column 5 in their aRows row get a chosen target. A
      // negative result falls back to the plain neighbour.
      if (actor.typeId < 330) {
         if (this.table.aRows[actor.dataIndex][5] > 0) {
            target = this.findTargetTile(actor, direction);
            if (target < 0) {
               target = this.neighborOfActor(actor, direction, 1);
            }
         } else {
            target = this.neighborOfActor(actor, direction, 1);
         }
      } else {
         target = this.neighborOfActor(actor, direction, 1);
      }

      short tile;
      if (target > -1) {
         tile = this.tiles[target];
      } else {
         // Off the map counts as 255, so it takes the blocking branch and only turns the actor.
         tile = 255;
      }

      if (tile <= 250) {
         int canMove = 1;
         // Only the player (490) reacts to the tile value: up to 229 is stored as steppedTile,
         // 230..249 fires a trigger and cancels the move, and exactly 250 just moves.
         if (actor.typeId == 490) {
            if (tile <= 229) {
               this.steppedTile = tile;
            } else if (tile <= 249) {
               canMove = 0;
               this.handleTrigger(tile);
            }
         }

         if (canMove != 0) {
            switch(direction) {
            case 0:
               this.moveUp(actor);
               break;
            case 1:
               this.moveRight(actor);
               break;
            case 2:
               this.moveDown(actor);
               break;
            case 3:
               this.moveLeft(actor);
               break;
            default:
               break;
            }
         }
      } else if (tile <= 255 && tile > 249 || tile >= 350 && tile < 470) {
         if (target < 0) {
            actor.phase = direction;
         } else if (actor.typeId == 490) {
            // The player slides around a blocking tile when the side next to it is free.
            switch(direction) {
            // Moving up, target is the tile above, target±1 are its diagonals and
            // target±1+mapWidth are the tiles beside the actor. With mapWidth 10 and the actor at
            // 25: target 15, diagonals 14 and 16, sides 24 and 26. When both diagonals are 255 a
            // free side is enough; otherwise the side and its diagonal must both be 250. The right
            // side is tried first.
            case 0:
               if (this.tileAt(target - 1) == 255 && this.tileAt(target + 1) == 255) {
                  if (this.tileAt(target + 1 + this.mapWidth) == 250) {
                     this.moveRight(actor);
                     break;
                  }
                  if (this.tileAt(target - 1 + this.mapWidth) == 250) {
                     this.moveLeft(actor);
                  }
                  break;
               }
               if (this.tileAt(target + 1 + this.mapWidth) == 250) {
                  if (this.tileAt(target + 1) == 250) {
                     this.moveRight(actor);
                     break;
                  }
                  if (this.tileAt(target - 1 + this.mapWidth) == 250 && this.tileAt(target - 1) == 250) {
                     this.moveLeft(actor);
                  }
                  break;
               }
               if (this.tileAt(target - 1 + this.mapWidth) == 250) {
                  if (this.tileAt(target - 1) == 250) {
                     this.moveLeft(actor);
                     break;
                  }
                  if (this.tileAt(target + 1 + this.mapWidth) == 250 && this.tileAt(target + 1) == 250) {
                     this.moveRight(actor);
                  }
               }
               break;
            case 1:
               // The same checks turned for moving right: target±mapWidth are the diagonals,
               // target±mapWidth-1 the tiles above and below the actor. Below is tried first.
               if (this.tileAt(target - this.mapWidth) == 255 && this.tileAt(target + this.mapWidth) == 255) {
                  if (this.tileAt(target + this.mapWidth - 1) == 250) {
                     this.moveDown(actor);
                     break;
                  }
                  if (this.tileAt(target - this.mapWidth - 1) == 250) {
                     this.moveUp(actor);
                  }
                  break;
               }
               if (this.tileAt(target + this.mapWidth - 1) == 250) {
                  if (this.tileAt(target + this.mapWidth) == 250) {
                     this.moveDown(actor);
                     break;
                  }
                  if (this.tileAt(target - this.mapWidth - 1) == 250 && this.tileAt(target - this.mapWidth) == 250) {
                     this.moveUp(actor);
                  }
                  break;
               }
               if (this.tileAt(target - this.mapWidth - 1) == 250) {
                  if (this.tileAt(target - this.mapWidth) == 250) {
                     this.moveUp(actor);
                     break;
                  }
                  if (this.tileAt(target + this.mapWidth - 1) == 250 && this.tileAt(target + this.mapWidth) == 250) {
                     this.moveDown(actor);
                  }
               }
               break;
            case 2:
               // The same checks for moving down, left side first.
               if (this.tileAt(target - 1) == 255 && this.tileAt(target + 1) == 255) {
                  if (this.tileAt(target - 1 - this.mapWidth) == 250) {
                     this.moveLeft(actor);
                     break;
                  }
                  if (this.tileAt(target + 1 - this.mapWidth) == 250) {
                     this.moveRight(actor);
                  }
                  break;
               }
               if (this.tileAt(target - 1 - this.mapWidth) == 250) {
                  if (this.tileAt(target - 1) == 250) {
                     this.moveLeft(actor);
                     break;
                  }
                  if (this.tileAt(target + 1 - this.mapWidth) == 250 && this.tileAt(target + 1) == 250) {
                     this.moveRight(actor);
                  }
                  break;
               }
               if (this.tileAt(target + 1 - this.mapWidth) == 250) {
                  if (this.tileAt(target + 1) == 250) {
                     this.moveRight(actor);
                     break;
                  }
                  if (this.tileAt(target - 1 - this.mapWidth) == 250 && this.tileAt(target - 1) == 250) {
                     this.moveLeft(actor);
                  }
               }
               break;
            case 3:
               // The same checks for moving left, the tile above first.
               if (this.tileAt(target - this.mapWidth) == 255 && this.tileAt(target + this.mapWidth) == 255) {
                  if (this.tileAt(target - this.mapWidth + 1) == 250) {
                     this.moveUp(actor);
                     break;
                  }
                  if (this.tileAt(target + this.mapWidth + 1) == 250) {
                     this.moveDown(actor);
                  }
                  break;
               }
               if (this.tileAt(target - this.mapWidth + 1) == 250) {
                  if (this.tileAt(target - this.mapWidth) == 250) {
                     this.moveUp(actor);
                     break;
                  }
                  if (this.tileAt(target + this.mapWidth + 1) == 250 && this.tileAt(target + this.mapWidth) == 250) {
                     this.moveDown(actor);
                  }
                  break;
               }
               if (this.tileAt(target + this.mapWidth + 1) == 250) {
                  if (this.tileAt(target + this.mapWidth) == 250) {
                     this.moveDown(actor);
                     break;
                  }
                  if (this.tileAt(target - this.mapWidth + 1) == 250 && this.tileAt(target - this.mapWidth) == 250) {
                     this.moveUp(actor);
                  }
               }
               break;
            default:
               break;
            }
         } else {
            actor.phase = direction;
         }
      } else {
         // A unit or event tile. An actor under 330 whose bump has finished (facing below 0) uses
         // a skill on a tile of 490 or more. Otherwise, if applyStatus returns true, the method
         // ends here with true, and callers then keep the command.
         if (actor.typeId < 330 && tile >= 490 && actor.facing < 0) {
            this.maybeUseSkill(tile, actor);
         } else if (this.applyStatus(tile, actor, direction)) {
            return true;
         }

         actor.phase = direction;
      }

      // False lets the caller clear the command.
      return false;
   }

   public void updateIdleActor(TimedNode actor) {
      int x = 0;
      int y = 0;
      int index = -1;
      int dx = 0;
      int dy = 0;
      // Only commands 2 and 4 move here, going right and left. Commands 1 and 3 fall to the
      // default case, unlike in updateActor.
      switch(actor.command) {
      case 2:
         if (this.moveActor(actor, (byte)1)) {
            return;
         }
         break;
      case 3:
      default:
         break;
      case 4:
         if (this.moveActor(actor, (byte)3)) {
            return;
         }
         break;
      case 5:
         if (actor.animState != 2) {
            actor.animState = 2;
         }

         if (this.mode == 1) {
            int x2 = 0;
            int y2 = 0;
            int dx2 = 0;
            int dy2 = 0;
            Object selected = null;
         }
      }

      actor.command = 0;
   }

   public void updateActor(TimedNode actor) {
      int x = 0;
      int y = 0;
      int index = -1;
      int dx = 0;
      int dy = 0;
      // Commands 1..4 map to directions 0..3: up, right, down, left.
      switch(actor.command) {
      case 1:
         if (this.moveActor(actor, (byte)0)) {
            // Returning skips the reset below, so the command stays set for the next call.
            return;
         }
         break;
      case 2:
         if (this.moveActor(actor, (byte)1)) {
            return;
         }
         break;
      case 3:
         if (this.moveActor(actor, (byte)2)) {
            return;
         }
         break;
      case 4:
         if (this.moveActor(actor, (byte)3)) {
            return;
         }
         break;
      case 5:
         if (actor.animState != 2 && !this.game.fastMode) {
            actor.animState = 2;
         }

         if (this.mode == 1) {
            int x2 = 0;
            int y2 = 0;
            int dx2 = 0;
            int dy2 = 0;
            Object selected = null;
            this.handleSelection();
         }
      }

      actor.command = 0;
   }

   public void linkEnemy(TimedNode actor, byte direction) {
      int x = 0;
      int y = 0;
      int target = this.neighborOfActor(actor, direction, 1);
      // Tiles 330..349 hold the enemy slot plus 330; for example 332 gives enemies[2].
      if (this.tiles[target] >= 330 && this.tiles[target] < 350) {
         actor.next = this.enemies[this.tiles[target] - 330];
      }

   }

   public void linkUnitChain(TimedNode actor) {
      int x = 0;
      int y = 0;
      int linked = 0;
      // Scans up, right, down, left and chains at most four units. Each unit after the first is
      // written into the previous unit's next, which overwrites that unit's own link.
      for (int direction = 0; direction < 4; direction++) {
         Config unit = null;
         int target = this.neighborOfActor(actor, (byte)direction, 1);
         if (target >= 300 && this.tiles[target] < 330 && this.tiles[target] > 255) {
            // Ally tile values minus 300 give the ally slot.
            unit = this.allies[this.tiles[target] - 300];
         } else if (this.tiles[target] >= 330 && this.tiles[target] < 350) {
            unit = this.enemies[this.tiles[target] - 330];
         }

         if (unit != null) {
            if (linked == 0) {
               actor.next = unit;
            } else if (linked == 1) {
               actor.next.next = unit;
            } else if (linked == 2) {
               actor.next.next.next = unit;
            } else if (linked == 3) {
               actor.next.next.next.next = unit;
            }

            ++linked;
         }
      }
   }

   // The first unit of the same type found is skipped; the next four are chained.
   public void linkSameType(TimedNode actor) {
      int x = 0;
      int found = 0;
      // The type is column 0 of aRows for actors under 330, and of oRows for all others.
      if (actor.typeId < 330) {
         byte type = this.table.aRows[actor.dataIndex][0];
         for (int unitIndex = 0; unitIndex < this.allyCount; unitIndex++) {
            Config unit = null;
            if (this.table.aRows[this.allies[unitIndex].dataIndex][0] == type) {
               unit = this.allies[unitIndex];
            }

            if (unit != null) {
               if (found == 1) {
                  actor.next = unit;
               } else if (found == 2) {
                  actor.next.next = unit;
               } else if (found == 3) {
                  actor.next.next.next = unit;
               } else if (found == 4) {
                  actor.next.next.next.next = unit;
               }

               // Matches after the fifth are still counted but not linked.
               ++found;
            }
         }
      } else {
         byte type = this.table.oRows[actor.dataIndex][0];
         for (int unitIndex = 0; unitIndex < this.enemyCount; unitIndex++) {
            Config unit = null;
            if (this.table.oRows[this.enemies[unitIndex].dataIndex][0] == type) {
               unit = this.enemies[unitIndex];
            }

            if (unit != null) {
               if (found == 1) {
                  actor.next = unit;
               } else if (found == 2) {
                  actor.next.next = unit;
               } else if (found == 3) {
                  actor.next.next.next = unit;
               } else if (found == 4) {
                  actor.next.next.next.next = unit;
               }

               ++found;
            }
         }
      }
   }

   /**
    * Returns row * mapWidth + col, or -1 off the map or for a direction outside 0..3. With
    * mapWidth 10, col 3, row 2, direction 1, distance 1: 24.
    */
   public int neighborIndex(int col, int row, int direction, int distance) {
      int index = -1;
      int coord = 0;
      switch(direction) {
      case 0:
         if ((coord = row - distance) < 0) {
            return -1;
         }

         index = coord * this.mapWidth + col;
         break;
      case 1:
         if ((coord = col + distance) > this.mapWidth - 1) {
            return -1;
         }

         index = row * this.mapWidth + coord;
         break;
      case 2:
         if ((coord = row + distance) > this.mapHeight - 1) {
            return -1;
         }

         index = coord * this.mapWidth + col;
         break;
      case 3:
         if ((coord = col - distance) < 0) {
            return -1;
         }

         index = row * this.mapWidth + coord;
      }

      return index;
   }

   /**
    * The same as neighborIndex, using the actor's own col and row.
    */
   public int neighborOfActor(TimedNode actor, byte direction, int distance) {
      int index = -1;
      int coord = 0;
      switch(direction) {
      case 0:
         if ((coord = actor.row - distance) < 0) {
            return -1;
         }

         index = coord * this.mapWidth + actor.col;
         break;
      case 1:
         if ((coord = actor.col + distance) > this.mapWidth - 1) {
            return -1;
         }

         index = actor.row * this.mapWidth + coord;
         break;
      case 2:
         if ((coord = actor.row + distance) > this.mapHeight - 1) {
            return -1;
         }

         index = coord * this.mapWidth + actor.col;
         break;
      case 3:
         if ((coord = actor.col - distance) < 0) {
            return -1;
         }

         index = actor.row * this.mapWidth + coord;
      }

      return index;
   }

   // Tiles 320..329 redirect one more step in the direction given by their value modulo 4.
   public int stepIndex(int col, int row, byte direction, int distance) {
      int index = -1;
      int coord = 0;
      switch(direction) {
      case 0:
         if ((coord = row - distance) < 0) {
            return -1;
         }

         index = coord * this.mapWidth + col;
         // The redirect starts from the redirect tile itself and is followed only once. It may
         // return -1 at an edge. With mapWidth 10, tile 322 at index 24 gives 322 % 4 = 2, which
         // is down, so the result is 34.
         if (this.tiles[index] >= 320 && this.tiles[index] < 330) {
            index = this.neighborIndex(col, coord, this.tiles[index] % 4, 1);
         }
         break;
      case 1:
         if ((coord = col + distance) > this.mapWidth - 1) {
            return -1;
         }

         index = row * this.mapWidth + coord;
         if (this.tiles[index] >= 320 && this.tiles[index] < 330) {
            index = this.neighborIndex(coord, row, this.tiles[index] % 4, 1);
         }
         break;
      case 2:
         if ((coord = row + distance) > this.mapHeight - 1) {
            return -1;
         }

         index = coord * this.mapWidth + col;
         if (this.tiles[index] >= 320 && this.tiles[index] < 330) {
            index = this.neighborIndex(col, coord, this.tiles[index] % 4, 1);
         }
         break;
      case 3:
         if ((coord = col - distance) < 0) {
            return -1;
         }

         index = row * this.mapWidth + coord;
         if (this.tiles[index] >= 320 && this.tiles[index] < 330) {
            index = this.neighborIndex(coord, row, this.tiles[index] % 4, 1);
         }
      }

      return index;
   }

   /**
    * A bump of two calls. Facings 0..3 move 4 px out and become 4..7; those move 4 px back and end
    * at -1, for a net offset of 0.
    */
   public void stepAnimation(TimedNode actor) {
      switch(actor.facing) {
      case 0:
         actor.offsetY -= 4;
         break;
      case 1:
         actor.offsetX += 4;
         break;
      case 2:
         actor.offsetY += 4;
         break;
      case 3:
         actor.offsetX -= 4;
         break;
      case 4:
         actor.offsetY += 4;
         break;
      case 5:
         actor.offsetX -= 4;
         break;
      case 6:
         actor.offsetY -= 4;
         break;
      case 7:
         actor.offsetX += 4;
      }

      // -1 is also below 4, so a call made while idle sets facing to 3.
      if (actor.facing < 4) {
         actor.facing += 4;
      } else {
         actor.facing = -1;
      }

   }

   public void animateMove(TimedNode actor) {
      // One tile is 16 px split over stepTotal calls by integer division. stepTotal 4 gives 4 px
      // per call; stepTotal 3 gives 5 px per call, 15 in all. A stepTotal of 0 never reaches the
      // division while stepsDone is 0 or more.
      if (actor.stepsDone < actor.stepTotal) {
         switch(actor.phase) {
         case 0:
            actor.offsetY -= 16 / actor.stepTotal;
            break;
         case 1:
            actor.offsetX += 16 / actor.stepTotal;
            break;
         case 2:
            actor.offsetY += 16 / actor.stepTotal;
            break;
         case 3:
            actor.offsetX -= 16 / actor.stepTotal;
         }

         ++actor.stepsDone;
      }

   }

   public void onStart() {
      this.game.reloadListImages();
      // When halted, only status 6 is drawn, and both saving and mode drawing are skipped.
      if (this.halted) {
         this.game.drawStatusText(6);
      } else {
         // Saving spans three calls. Step 1 only shows text 7 and advances, so that text is up at
         // least once before step 2 writes. Step 3 clears the message and returns to 0. No mode is
         // drawn while saving.
         if (this.saveStep > 0) {
            this.game.drawStatusText(7);
            if (this.saveStep == 1) {
               ++this.saveStep;
            } else if (this.saveStep == 2) {
               this.game.writeGameState();
               this.resetPlayer();
               this.game.writeSlot(0);
               ++this.saveStep;
            } else if (this.saveStep == 3) {
               this.saveStep = 0;
               this.game.setMessage(0, 0);
            }

         } else {
            if (this.game.needsReload) {
               this.game.needsReload = false;
               this.paintFrame();
            }

            switch(this.mode) {
            case 0:
               if (this.game.charIndex == 0) {
                  this.game.updateCredits(0);
               } else {
                  this.game.onStatus("Fast", "clear");
                  this.game.updateCredits(88);
               }
               break;
            case 1:
               if (this.game.inDialog) {
                  this.game.onStatus("確認", "");
               } else {
                  this.game.onStatus("", "menu");
               }

               this.paintFrame();
               break;
            case 2:
               this.game.onStatus("確認", "取消");
               this.inventory.render();
               break;
            case 3:
               if (this.script.pending) {
                  this.game.onStatus("", "");
                  this.drawPanel(4);
               } else {
                  if (this.game.inDialog) {
                     this.game.onStatus("確認", "");
                  } else {
                     this.game.onStatus("", "");
                  }

                  this.paintFrame();
               }
               break;
            case 4:
               this.game.onStatus("", "取消");
               this.inventory.paint(true);
               break;
            case 5:
               this.game.onStatus("確認", "");
               this.game.fillScreen(0);
               // 490 places the highlight on page 98, which holds entries 490..494.
               this.showMapChange((short)490, false);
               break;
            case 12:
               this.paintFrame();
               this.showMapChange(this.selectedMap, false);
               break;
            case 13:
               this.game.onStatus("確認", "取消");
               this.inventory.render();
            }

         }
      }
   }

   private void showMapChange(int selected, boolean flag) {
      String title = "Map Change";
      // Centred in a 112-px width. Vertical centring uses 142 while the box is 140 high.
      int left = (this.game.screenWidth - 112) / 2;
      int top = (this.game.screenHeight - 142) / 2;
      int origin = 0;
      this.game.fillRoundRectAt(origin + left, origin + top, 112, 140, 4, 4, 1577984);
      this.game.fillRoundRectAt(origin + left, 20 + top, 110, 117, 4, 4, 2706762);
      this.game.drawRoundRectAt(origin + left, 20 + top, 110, 117, 4, 4, 13548172);
      this.game.drawTextCentered(title, origin, 4 + top, 16301087);
      String label = "Map ";
      // Five entries per page. If selected is 7, the page is 1, entries 5..9 are drawn, and entry
      // 7 sits 40 px below the first row.
      int page = selected / 5;

      for(int entry = page * 5; entry < page * 5 + 5; ++entry) {
         int color;
         if (entry == selected) {
            color = 13586718;
         } else {
            color = 2718530;
         }

         this.game.drawRectAt(6 + left, 30 + top + (entry - page * 5) * 20, 98, 17, 2367754);
         this.game.fillRectAt(8 + left, 32 + top + (entry - page * 5) * 20, 95, 14, 2718530);
         // This second fill covers the first with either the highlight or the same base colour.
         this.game.fillRectAt(8 + left, 32 + top + (entry - page * 5) * 20, 95, 14, color);
         this.game.drawTextCentered(label + this.clampIndex(entry), origin, 33 + top + (entry - page * 5) * 20, 16777215);
      }

   }
}
