import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class Player2
   extends Canvas
   implements Callback, Runnable {
   boolean enabled;
   int tick;
   int actionFrame;
   int actionFrameCount;
   int actionState;
   byte state;
   GameCanvas game;
   Image[][] effectImages2;
   byte[][] cachedFrames;
   byte[][] frameParts;
   Image[] sprites;
   byte mapWidth;
   byte mapHeight;
   short[] tiles;
   int mapId;
   static final int TILE_SIZE = 16;
   static final byte BORDER = 2;
   static final byte STATE_PLAY = 6;
   static final short TILE_LIMIT = 256;
   DataTable unitTable;
   Config[] npcs;
   int npcCount;
   int speakerCount;
   Config[] speakers;
   byte[][] animData;
   byte[][] bodyData;
   int actionTimer;
   int keyCode;
   boolean paused;
   Layout[] enemies;
   Layout[] heldSlots;
   byte[] imageIds;
   int frameBudget;
   int slotCount;
   int cgCount;
   boolean[] blockedFlags;
   static final short MAX_Y = 350;
   TimedNode player;
   TimedNode focusTarget;
   int actionTimer2;
   int scrollY;
   int[] playerStats;
   int[] equipment;
   int[] heldDurations;
   int[] mainQuest;
   int lastKey;
   byte[] questIds;
   byte[] questKinds;
   byte[] questCounters;
   byte[] questStatus;
   byte[] mainQuestRequirement;
   byte[] questMarks;
   byte mainQuestState;
   byte stage;
   byte questTotal;
   byte questCount;
   byte menuIndex;
   byte[][] questRequirements;
   int[][] questData;
   boolean loaded;
   boolean questsLocked;
   byte mainQuestProgress;
   int focusOffsetX;
   int focusOffsetY;
   boolean freeFocus;
   int[] noticeTimers;
   int noticeQuest;
   boolean ready;
   boolean alternateSound;
   int elapsed;

   public void loadAnimations() {
      int scratch = 0;

      for(int index = 0; index < 5; ++index) {
         if (animData[index] == null) {
            this.loadResource(-2, "h/" + game.charIndex + "_" + index + ".ani", index, 0);
         }
      }

      if (animData[19] == null) {
         this.loadResource(-2, "h/" + game.charIndex + "_19.ani", 19, 0);
      }

      for(int index = 5; index < 13; index += 2) {
         // Only the pair for the current arrangement is kept: 1 gives 5 and 6, 2 gives 7 and 8, up
         // to 4 giving 11 and 12. Arrangement 0 or below drops all four pairs.
         if (game.arrangement > 0) {
            if (5 + (game.arrangement - 1) * 2 == index) {
               if (animData[index] == null) {
                  this.loadResource(-2, "h/" + game.charIndex + "_" + index + ".ani", index, 0);
               }

               if (animData[index + 1] == null) {
                  this.loadResource(-2, "h/" + game.charIndex + "_" + (index + 1) + ".ani", index + 1, 0);
               }
            } else {
               animData[index] = null;
               bodyData[index] = null;
               animData[index + 1] = null;
               bodyData[index + 1] = null;
            }
         } else {
            animData[index] = null;
            bodyData[index] = null;
            animData[index + 1] = null;
            bodyData[index + 1] = null;
         }
      }

      // An equipment value of -1 means empty. Values 0..5 map to animation slots 13..18.
      for(int index = 0; index < 3; ++index) {
         if (equipment[index] > -1 && animData[13 + equipment[index]] == null) {
            this.loadResource(-2, "h/" + game.charIndex + "_" + (13 + equipment[index]) + ".ani", 13 + equipment[index], 0);
         }
      }

      // Runs after the loads above, so slots that are no longer used are dropped.
      for(int index = 13; index < 19; ++index) {
         if (!this.containsSlot(index - 13)) {
            animData[index] = null;
            bodyData[index] = null;
         }
      }
   }

   public void loadGraphics(boolean refresh) {
      int scratch = 0;
      if (refresh) {
         this.updateNeeded();
      }

      for(int index = 0; index < cgCount; ++index) {
         if (this.blockedFlags[index] && effectImages2[imageIds[index]] == null) {
            game.loadImages(1, "e/" + imageIds[index] + ".ida", imageIds[index], 0);
         }
      }

      // This must run after updateNeeded and the image loads, since it loads frame data for
      // flagged indices and drops the rest by the same flags.
      if (refresh) {
         this.unloadUnused();
      }
   }

   public void clearCache() {
      for(int index = 0; index < cgCount; ++index) {
         cachedFrames[index] = null;
         frameParts[index] = null;
      }
   }

   public void unloadUnused() {
      int scratch = 0;

      for(int index = 0; index < cgCount; ++index) {
         if (this.blockedFlags[index]) {
            if (cachedFrames[index] == null) {
               this.loadFrameData(-1, index);
            }
         } else {
            // Several indices can share one image id, so the image is kept while any flagged index
            // still uses it.
            if (!this.isImageLoaded(imageIds[index])) {
               effectImages2[imageIds[index]] = null;
            }

            cachedFrames[index] = null;
            frameParts[index] = null;
         }
      }

      // Deactivate effects whose graphics are no longer needed
      for(int index = 0; index < slotCount; ++index) {
         // Effect kinds 0..42 set paused when spawned, so dropping one clears it.
         if (enemies[index].active && !this.blockedFlags[enemies[index].kind]) {
            enemies[index].active = false;
            if (enemies[index].kind >= 0 && enemies[index].kind <= 42) {
               paused = false;
            }
         }
      }

      // Ask for the released images and frame data to be reclaimed now.
      System.gc();
   }

   public boolean isImageLoaded(int imageId) {
      int scratch = 0;

      for(int index = 0; index < cgCount; ++index) {
         if (this.blockedFlags[index] && imageIds[index] == imageId) {
            return true;
         }
      }

      return false;
   }

   public void updateNeeded() {
      for(int index = 0; index < cgCount; ++index) {
         if (this.isAlwaysNeeded(index)) {
            this.blockedFlags[index] = true;
         } else if (this.isRangeActive(index)) {
            this.blockedFlags[index] = true;
         } else if (this.blockedFlags[index]) {
            // A flag that is already set stays set, so this pass only ever adds needs. Flags are
            // never cleared here, only by whatever else writes blockedFlags.
            this.blockedFlags[index] = true;
         } else {
            this.blockedFlags[index] = false;
         }
      }
   }

   public boolean isAlwaysNeeded(int index) {
      // Indices 44..52 are needed for both characters. Index 43 is needed only for character 0 and
      // 118 only for character 1.
      if (game.charIndex == 0 && index == 43 || game.charIndex == 1 && index == 118 || index >= 44 && index <= 52) {
         return true;
      }
      return false;
   }

   public boolean isRangeActive(int index) {
      int scratch = 0;

      // Only the first three equipment slots are checked here. Character 0 uses indices 0..21, any
      // other character 22..42. For example, character 1 with value 2 needs 30..33.
      for(int slot = 0; slot < 3; ++slot) {
         if (game.charIndex == 0) {
            switch(equipment[slot]) {
            case 0:
               if (index >= 0 && index <= 3) {
                  return true;
               }
               break;
            case 1:
               if (index >= 4 && index <= 7) {
                  return true;
               }
               break;
            case 2:
               if (index >= 8 && index <= 15) {
                  return true;
               }
               break;
            case 3:
               if (index == 16) {
                  return true;
               }
               break;
            case 4:
               if (index >= 17 && index <= 20) {
                  return true;
               }
               break;
            case 5:
               if (index == 21) {
                  return true;
               }
               break;
            default:
               break;
            }
         } else {
            switch(equipment[slot]) {
            case 0:
               if (index >= 22 && index <= 25) {
                  return true;
               }
               break;
            case 1:
               if (index >= 26 && index <= 29) {
                  return true;
               }
               break;
            case 2:
               if (index >= 30 && index <= 33) {
                  return true;
               }
               break;
            case 3:
               if (index >= 34 && index <= 37) {
                  return true;
               }
               break;
            case 4:
               if (index == 38) {
                  return true;
               }
               break;
            case 5:
               if (index >= 39 && index <= 42) {
                  return true;
               }
               break;
            default:
               break;
            }
         }
      }

      // The fourth equipment slot maps values 0..5 to indices 104..109.
      switch(equipment[3]) {
      case 0:
         if (index == 104) {
            return true;
         }
         break;
      case 1:
         if (index == 105) {
            return true;
         }
         break;
      case 2:
         if (index == 106) {
            return true;
         }
         break;
      case 3:
         if (index == 107) {
            return true;
         }
         break;
      case 4:
         if (index == 108) {
            return true;
         }
         break;
      case 5:
         if (index == 109) {
            return true;
         }
         break;
      default:
         break;
      }

      return false;
   }

   public void setAction(int code, int frameCount) {
      // Codes 0 and 1 are taken only once the player's timer has run out and actionTimer2 is at or
      // below zero. Every other code is always taken.
      if (code != 0 && code != 1 || player.ticks >= player.maxTicks && actionTimer2 <= 0) {
         // The code splits into target*10+digit. For example 8005 gives target 800 and digit 5,
         // which focuses the player and plays 4 frames; 9006 frees the focus.
         int target = code / 10;
         int digit = code % 10;
         // Digits 5..7 move the camera focus; the rest start an action when idle
         if (digit >= 5 && digit <= 7) {
            focusOffsetX = 0;
            focusOffsetY = 0;
            if (target == 900) {
               freeFocus = true;
            } else if (target == 800) {
               freeFocus = false;
               focusTarget = player;
            } else {
               freeFocus = false;
               focusTarget = this.findActorByCode(target);
            }

            if (digit == 5) {
               actionState = digit;
               actionFrame = 0;
               actionFrameCount = 4;
            } else if (digit == 6) {
               actionState = digit;
            }

            // An unknown actor code falls back to following the player.
            if (focusTarget == null) {
               focusTarget = player;
            }
         } else if (actionState == -1) {
            if (digit == 4) {
               actionState = code;
            } else if (digit == 14) {
               actionState = code;
            } else {
               actionState = digit;
            }

            actionFrame = 0;
            actionFrameCount = frameCount;
         }
         return;
      }
   }

   public void resetAction() {
      actionState = -1;
      focusTarget = null;
      freeFocus = false;
      focusOffsetX = 0;
      focusOffsetY = 0;
   }

   public void addEvent(int x, int y, int kind, int value) {
      // Negative values are ignored and no slot is used.
      if (value < 0) {
         return;
      }
      enemies[frameBudget].x = x;
      enemies[frameBudget].y = y;
      enemies[frameBudget].kind = (byte)kind;
      enemies[frameBudget].posY = value;
      enemies[frameBudget].gridSize = 0;
      if (kind < 2) {
         String text = Integer.toString(value);
         // Numeric events size to their digit count plus 3, so a value of 250 gives 6. Other kinds
         // use a fixed 3.
         enemies[frameBudget].size = text.length() + 3;
      } else {
         enemies[frameBudget].size = 3;
      }

      enemies[frameBudget].posX = -100;
      enemies[frameBudget].active = true;
      this.advanceEvent();
   }

   private void triggerIfInside(int left, int top, int right, int bottom, int trigger) {
      if (player.x >= left && player.x <= right && player.y >= top && player.y <= bottom) {
         activateTrigger(trigger, false);
      }

   }

   private void triggerCell(int tileX, int tileY, int damage, byte actionKind, int actionValue) {
      // Tiles 300..329 stand for npcs[tile - 300].
      short tile = this.resolveTile(tileY * mapWidth + tileX);
      if (tile >= 300 && tile < 330) {
         // A unit that is ready is engaged and damaged, and it targets the player if it had no
         // target. A unit that is not ready only shows a kind-2 event.
         if (npcs[tile - 300].ticks >= npcs[tile - 300].maxTicks) {
            player.target = npcs[tile - 300];
            actionTimer = 10;
            if (npcs[tile - 300].target == null) {
               npcs[tile - 300].target = player;
            }

            if (actionValue > 0) {
               dispatchAction(npcs[tile - 300], actionKind, actionValue);
            }

            this.damageUnit(tile - 300, damage);
         } else {
            this.addEvent(npcs[tile - 300].x, npcs[tile - 300].y, 2, 0);
         }
      }

   }

   public boolean checkEffectHit(Layout effect, int tileX, int tileY) {
      if (state == 3) {
         return true;
      }
      int scratch = 0;
      short right = 0;
      short left = 0;
      short tile;
      // A positive tileX checks the given cell. Otherwise the effect's own cell is used, as
      // spawnEffect does with -1.
      if (tileX > 0) {
         tile = this.resolveTile(tileY * mapWidth + tileX);
         if (effect.kind == 81 || effect.kind == 82) {
            // spawnEffect keeps tileX within 1..mapWidth-2, so both neighbours stay in the same
            // row.
            right = this.resolveTile(tileY * mapWidth + tileX + 1);
            left = this.resolveTile(tileY * mapWidth + tileX - 1);
         }
      } else {
         tile = this.resolveTile(effect.y * mapWidth + effect.x);
         if (effect.kind == 81 || effect.kind == 82) {
            right = this.resolveTile(effect.y * mapWidth + effect.x + 1);
            left = this.resolveTile(effect.y * mapWidth + effect.x - 1);
         }
      }

      // Kinds 81 and 82 also hit the cells on both sides
      if (effect.kind != 81 && effect.kind != 82) {
         if (tile >= 300) {
            if (effect.posY > 0 && tile < 330) {
               this.damageUnit(tile - 300, effect.posY);
            }

            if (effect.posY < 0 && tile == 490) {
               activateTrigger(effect.posY, false);
            }
         }
      } else if (tile >= 300 || right >= 300 || left >= 300) {
         if (tile == 490) {
            activateTrigger(effect.posY, false);
         }

         if (right == 490) {
            activateTrigger(effect.posY, false);
         }

         if (left == 490) {
            activateTrigger(effect.posY, false);
         }
      }

      // Every path returns true.
      return true;
   }

   public void spawnEffect(int type, int tileX, int tileY, int pixelX, int pixelY, byte variant, int value) {
      // Effects are never placed on the outer ring of cells.
      if (tileX > 0 && tileX < mapWidth - 1 && tileY > 0 && tileY < mapHeight - 1) {
         int offsetX = 0;
         int offsetY = 0;
         switch(type) {
         case 0:
            offsetY = 16;
            break;
         case 1:
            offsetX = -16;
            break;
         case 2:
            offsetY = -20;
            break;
         case 3:
            offsetX = 16;
            break;
         case 4:
            offsetY = 10;
            break;
         case 5:
            offsetX = -12;
            break;
         case 6:
            offsetX = 8;
            break;
         case 7:
            offsetX = 12;
            break;
         case 8:
            offsetY = 16;
            break;
         case 9:
            offsetX = -16;
            break;
         case 10:
            offsetY = -20;
            break;
         case 11:
            offsetX = 16;
            break;
         case 12:
            offsetY = -36;
            break;
         case 13:
            offsetX = 24;
            offsetY = -12;
            break;
         case 15:
            offsetX = -12;
            offsetY = -6;
            break;
         case 17:
            offsetY = 16;
            break;
         case 18:
            offsetX = -16;
            break;
         case 19:
            offsetY = -20;
            break;
         case 20:
            offsetX = 16;
            break;
         case 21:
            offsetY = -24;
            break;
         case 22:
            offsetY = 16;
            break;
         case 23:
            offsetX = -16;
            break;
         case 24:
            offsetY = -16;
            break;
         case 25:
            offsetX = 16;
            break;
         case 26:
            offsetY = 16;
            break;
         case 27:
            offsetX = -16;
            break;
         case 28:
            offsetY = -16;
            break;
         case 29:
            offsetX = 16;
            break;
         case 30:
            offsetY = 16;
            break;
         case 31:
            offsetX = -16;
            break;
         case 32:
            offsetY = -16;
            break;
         case 33:
            offsetX = 16;
            break;
         case 34:
            offsetY = 16;
            break;
         case 35:
            offsetX = -16;
            break;
         case 36:
            offsetY = -16;
            break;
         case 37:
            offsetX = 16;
            break;
         case 39:
            offsetY = 16;
            break;
         case 40:
            offsetX = -16;
            break;
         case 41:
            offsetY = -16;
            break;
         case 42:
            offsetX = 16;
            break;
         default:
            break;
         }

         enemies[frameBudget].x = tileX;
         enemies[frameBudget].y = tileY;
         enemies[frameBudget].drawX = pixelX + offsetX;
         enemies[frameBudget].drawY = pixelY + offsetY;
         enemies[frameBudget].posY = value;
         // The slot is saved before advanceEvent moves frameBudget on, so the writes below go to
         // this effect and not to the next slot.
         int slot = frameBudget;
         this.advanceEvent();
         if (value != 0 && !this.checkEffectHit(enemies[slot], -1, -1)) {
            return;
         }

         // Types 48..52 are held effects with their own durations
         if (variant > -1) {
            enemies[slot].size = 15;
         } else if (type == 48) {
            enemies[slot].size = heldDurations[0];
            heldSlots[0] = enemies[slot];
         } else if (type == 49) {
            enemies[slot].size = heldDurations[1];
            heldSlots[1] = enemies[slot];
         } else if (type == 50) {
            enemies[slot].size = heldDurations[2];
            heldSlots[2] = enemies[slot];
         } else if (type == 51) {
            enemies[slot].size = heldDurations[3];
            heldSlots[3] = enemies[slot];
         } else if (type == 52) {
            enemies[slot].size = heldDurations[4];
            heldSlots[4] = enemies[slot];
         } else {
            // For other types the lifetime comes from the cached frame data, so cachedFrames[type]
            // must already be loaded (unloadUnused does this for flagged indices).
            enemies[slot].size = cachedFrames[type][2];
         }

         enemies[slot].active = true;
         enemies[slot].gridSize = 0;
         enemies[slot].kind = (byte)type;
         enemies[slot].variant = variant;
         // posX 0 marks a spawned effect, which advanceEvent may skip while it is held. Events
         // from addEvent use -100 and are always reusable.
         enemies[slot].posX = 0;
         if (type >= 0 && type <= 42) {
            paused = true;
         }

         switch(type) {
         case 44:
            if (alternateSound) {
               game.sound.play(14);
               break;
            }
            game.sound.play(0);
            break;
         case 104:
         case 105:
         case 106:
         case 107:
         case 108:
         case 109:
            game.sound.play(4);
            break;
         default:
            break;
         }
      }
   }

   private void advanceEvent() {
      ++frameBudget;
      if (frameBudget >= slotCount) {
         frameBudget = 0;
      }

      // Skip slots still taken by active held effects
      if (enemies[frameBudget].active && enemies[frameBudget].posX > -1
            && (enemies[frameBudget].kind == 48 || enemies[frameBudget].kind == 49 || enemies[frameBudget].kind == 50
            || enemies[frameBudget].kind == 51 || enemies[frameBudget].kind == 52)) {
         this.advanceEvent();
      }
   }

   public void refreshQuests() {
      // The main quest is handed to a speaker only below stage 30. Status 0 uses the offer code
      // and status 1 the turn-in code, and side quests follow the same rule.
      if (stage < 30) {
         if (mainQuestState == 0) {
            this.assignQuest(mainQuest[0], stage, (byte)0);
         } else if (mainQuestState == 1) {
            this.assignQuest(mainQuest[1], stage, (byte)0);
         }
      }

      for(int index = 0; index < questCount; ++index) {
         if (questStatus[index] == 0) {
            this.assignQuest(questData[index][0], (byte)index, (byte)1);
         } else if (questStatus[index] == 1) {
            this.assignQuest(questData[index][1], (byte)index, (byte)1);
         }
      }
   }

   private boolean tryTalk() {
      if (player.moveState != 0) {
         return false;
      }
      TimedNode node = player;
      Object scratchObject = null;
      int scratch = 0;
      int scratch2 = 0;
      int ahead = this.findFacingTile(node, node.facing, 1);
      short tile;
      // An off-map cell (-1) reads as 255, which is outside every range tested below.
      if (ahead > -1) {
         tile = tiles[ahead];
      } else {
         tile = 255;
      }

      // Tiles 330..349 stand for speakers[tile - 330]. Speaker type 0 is the main quest, 1 a side
      // quest, and any other value plain interaction.
      if (tile >= 330 && tile < 350) {
         node.target = speakers[tile - 330];
         byte speakerType = unitTable.speakerTypes[speakers[tile - 330].id];
         if (speakerType == 0) {
            if (mainQuestState == 0) {
               // A code in the form 1xxx runs script xxx (1042 runs script 42); any other code
               // shows that message.
               if (mainQuest[2] / 1000 == 1) {
                  this.startScript(mainQuest[2] % 1000);
               } else {
                  game.showMessage(1, mainQuest[2]);
               }
            } else if (mainQuestState == 1) {
               this.checkQuest(mainQuestRequirement[0], mainQuest[6], mainQuestRequirement[1], mainQuest[4], mainQuest[5], mainQuestProgress, false);
            }
         } else if (speakerType == 1) {
            this.talkToSpeaker(speakers[tile - 330].id);
         } else {
            this.interactSpeaker(speakers[tile - 330].id);
         }

         node.interaction = 1;
      } else {
         // Tile 252 lets the player talk across it to the next cell
         if (tile != 252) {
            return false;
         }

         int farAhead = this.findFacingTile(node, node.facing, 2);
         short farTile;
         if (farAhead > -1) {
            farTile = tiles[farAhead];
         } else {
            farTile = 255;
         }

         if (farTile >= 330 && farTile < 350) {
            this.interactSpeaker(speakers[farTile - 330].id);
            node.interaction = 1;
         }
      }

      // Tile 252 counts as handled even when no speaker stands beyond it.
      return true;
   }

   public boolean canFinishStage(int character, int level, byte stageValue, int unused) {
      int bonus = 0;
      if (game.bonusLevel > 0) {
         bonus = game.bonusAmount;
      }

      // Only character 0 at stage 4 can finish, at level 25 plus the bonus. The bonus counts only
      // when bonusLevel is above 0, so a bonus of 5 needs level 30.
      if (character == 0 && stageValue == 4 && level >= 25 + bonus) {
         return true;
      }
      return false;
   }

   private boolean checkQuest(int kind, int target, byte required, int successMessage, int failMessage, byte progress, boolean checkOnly) {
      boolean done = false;
      switch(kind) {
      case 0:
         // Outside stage 4, a kind-0 quest counts as done only when actually talked to, never for
         // a check alone.
         if (stage == 4) {
            done = this.canFinishStage(game.charIndex, player.level, stage, 0);
            break;
         }
         if (checkOnly) {
            done = false;
            break;
         }
         done = true;
         break;
      case 1:
         if (target > -1) {
            // Items whose flag has a ten-thousands digit of 1 need just one copy, checked with the
            // other hasItem mode.
            if (unitTable.itemFlags[target] / 100000 == 1) {
               if (game.hasItem(target, (byte)1, true)) {
                  done = true;
               }
               break;
            }

            if (questStatus[15] == 1 && target == 23) {
               if (game.hasItem(target, required, true)) {
                  done = true;
                  noticeTimers[1] = 10;
                  noticeQuest = 1;
               }
               break;
            }

            if (game.hasItem(target, required, false)) {
               done = true;
            }
         }
         break;
      case 2:
         // getQuestCounter returns -1 for an untracked quest, which fails this test for any
         // required amount of 0 or more.
         if (progress >= required) {
            done = true;
         }
         break;
      default:
         break;
      }

      // checkOnly suppresses all messages and scripts.
      if (!checkOnly) {
         if (done) {
            if (successMessage / 1000 == 1) {
               this.startScript(successMessage % 1000);
            } else {
               game.showMessage(2, successMessage);
            }
         } else {
            game.showMessage(3, failMessage);
         }
      }

      return done;
   }

   public void talkToSpeaker(byte speaker) {
      int scratch = 0;
      byte quest = unitTable.speakerQuests[speaker];
      if (questStatus[quest] == 0) {
         // When quests are locked, an offer shows event 71 in place of the quest text.
         if (questsLocked) {
            game.showEvent(71, 0);
         } else {
            game.showMessage(1, questData[quest][2]);
         }
      } else if (questStatus[quest] == 1) {
         this.checkQuest(questRequirements[quest][0], questData[quest][6], questRequirements[quest][1], questData[quest][4], questData[quest][5], this.getQuestCounter(quest, 1), false);
      }
   }

   public boolean isQuestComplete(int kind, byte quest) {
      if (kind == 1) {
         return this.checkQuest(questRequirements[quest][0], questData[quest][6], questRequirements[quest][1], questData[quest][4], questData[quest][5], this.getQuestCounter(quest, 1), true);
      }
      return this.checkQuest(mainQuestRequirement[0], mainQuest[6], mainQuestRequirement[1], mainQuest[4], mainQuest[5], mainQuestProgress, true);
   }

   public void assignQuest(int code, byte quest, byte speakerType) {
      int scratch = 0;
      // Code -1 means no speaker takes the quest; the table then records the current stage with
      // step 0. Only the first speaker with a matching code is updated, and an unmatched code
      // changes nothing.
      if (code != -1) {
         for(int index = 0; index < speakerCount; ++index) {
            if (unitTable.speakerCodes[speakers[index].id] == code) {
               unitTable.speakerQuests[speakers[index].id] = quest;
               unitTable.speakerTypes[speakers[index].id] = speakerType;
               return;
            }
         }
         return;
      }

      unitTable.activeStage = stage;
      unitTable.activeStep = 0;
   }

   private void addQuest(byte quest, byte kind) {
      // questTotal must stay below the length of the tracking arrays; no bound is checked.
      questIds[questTotal] = quest;
      questKinds[questTotal] = kind;
      questCounters[questTotal] = 0;
      questMarks[questTotal] = 0;
      ++questTotal;
   }

   private byte getQuestCounter(byte quest, int kind) {
      for(int index = 0; index < questTotal; ++index) {
         if (questKinds[index] == kind && questIds[index] == quest) {
            return questCounters[index];
         }
      }

      return -1;
   }

   private void advanceQuestCounters(int target, int group, int item, int area) {
      int scratch = -1;
      byte limit = -1;

      for(int index = 0; index < questTotal; ++index) {
         int goal = -1;
         // Only tracked side quests whose requirement kind is 2 (counted progress) have a goal;
         // others leave goal at -1 and are skipped.
         if (questKinds[index] == 1 && questRequirements[questIds[index]][0] == 2) {
            goal = questData[questIds[index]][6];
            limit = questRequirements[questIds[index]][1];
         }

         if (goal > -1) {
            // The ten-thousands digit of the goal selects how it is matched
            switch(goal / 10000) {
            case 0:
               if (target == goal % 100) {
                  if (questCounters[index] < limit) {
                     ++questCounters[index];
                  }
                  return;
               }
               break;
            case 1:
               if (item == goal % 100) {
                  if (questCounters[index] < limit) {
                     ++questCounters[index];
                  }
                  return;
               }
               break;
            case 2:
               if (target == goal % 100 && area == goal % 10000 / 100) {
                  noticeQuest = index;
                  if (questCounters[index] < limit) {
                     ++questCounters[index];
                  }
                  noticeTimers[0] = 10;
                  return;
               }
               break;
            case 3:
               if (target == goal % 100 && group == goal % 10000 / 100) {
                  if (questCounters[index] < limit) {
                     ++questCounters[index];
                  }
                  return;
               }
               break;
            default:
               break;
            }
         }
      }
   }

   public void resetQuest(byte quest, byte kind) {
      // Only side quests go back to the offer state and are handed to their speaker again.
      if (kind == 1) {
         questStatus[quest] = 0;
         this.assignQuest(questData[quest][0], quest, kind);
      }

      this.updateQuest(quest, kind);
   }

   public void applyPenalty(byte quest, byte kind, int column, byte slot) {
      // Column 7 chooses the currency (0 for playerStats[3], 1 for money) and costs half of column
      // 8, rounded down: 75 costs 37. Any other column costs half the price of the required item,
      // and both balances stop at 0.
      if (column == 7) {
         if (questData[quest][column] == 0) {
            playerStats[3] -= questData[quest][8] / 2;
            if (playerStats[3] < 0) {
               playerStats[3] = 0;
            }
         } else if (questData[quest][column] == 1) {
            game.money -= questData[quest][8] / 2;
            if (game.money < 0) {
               game.money = 0;
            }
         }
      } else if (questData[quest][column] == 0) {
         playerStats[3] -= Prices.costOf(questRequirements[quest][slot]) / 2;
         if (playerStats[3] < 0) {
            playerStats[3] = 0;
         }
      } else if (questData[quest][column] == 1) {
         game.money -= Prices.costOf(questRequirements[quest][slot]) / 2;
         if (game.money < 0) {
            game.money = 0;
         }
      }
   }
}
