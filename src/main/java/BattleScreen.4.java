import data.GameStrings;

public final class BattleScreen implements Font {
   public static final byte[][] BIT_TABLE;
   public static final int[] gridTable;
   public static final byte[] attackCosts;
   public GameCanvas audioPlayer;
   public static boolean debugMode;
   public static boolean musicOn;
   public static final TextWrapper textWrapper;
   public static final TextWrapper smallFont;
   public static final TextWrapper largeFont;
   public int playerProgress;
   public int stageProgress;
   private boolean hasMoved;
   private boolean cycleUpPending;
   private boolean cycleDownPending;
   private boolean downKey;
   private boolean fireKey;
   private boolean attackMode;
   private boolean actionKey;
   private boolean endTurnPending;
   private boolean hasHeld;
   private boolean hasShown;
   public boolean dirty;
   public short armor;
   public int frame;
   public int animStep;
   public boolean needsRedraw = true;
   public int cursorX;
   public int cursorY;
   public int cursorX2;
   public int coins;
   public int clearedCount;
   public boolean[] cleared = new boolean[8];
   public static int currentStage;
   public byte phase;
   public byte mode;
   public int[] pathX = new int[24];
   public int[] pathY = new int[24];
   public int[] confirmedCell = new int[2];
   private Unit selectedUnit;
   private byte actionItem;
   private boolean[] canAttackSlots;
   private boolean[] armySlots;
   private int baseDelay;
   private String nameBuffer = "      ";
   public Unit[] playerUnits = new Unit[9];
   public int rankScore;
   public boolean autoPlay = false;
   public Unit[] battleLog = new Unit[12];
   public byte deadCount;
   public byte lastOutcome;
   public String[] menuItems;
   public int lineCount;
   public byte direction;
   public int scrollOffset;
   public int bonusPoints;
   public int extraTurns;

   private void updateMenu() {
      BattleScreen screen;
      int value;
      if (this.mode == 11) {
         if (this.advanceScroll() || this.endTurnPending) {
            this.needsRedraw = true;
            this.mode = 12;
            this.cursorY = 0;
            this.cursorX = 0;
            this.endTurnPending = false;
         }
      } else if (this.mode == 12) {
         // name entry: letters cycle through a-z, A-Z and space
         if (this.cursorY == 0) {
            char c = this.nameBuffer.charAt(this.cursorX);
            this.frame = (this.frame + 1) % 1000;
            int valid;
            if (this.hasMoved) {
               --this.cursorX;
               if (this.cursorX < 0) {
                  this.cursorX = 0;
               }

               this.hasMoved = false;
            } else if (this.downKey) {
               valid = 1;
               char previous = this.nameBuffer.charAt(this.cursorX);
               ++this.cursorX;
               if (this.cursorX > 5) {
                  this.cursorX = 5;
               }

               // Only the slot at cursorX is tested on every pass, not slot i, so the result
               // depends on that one slot alone.
               for(int i = this.cursorX; i < 5; ++i) {
                  if (this.nameBuffer.charAt(this.cursorX) != ' ') {
                     valid = 0;
                  }
               }

               // stepping into blank space carries the previous letter along
               if (valid != 0) {
                  c = previous;
               } else {
                  c = this.nameBuffer.charAt(this.cursorX);
               }
            } else if (this.cycleDownPending) {
               // armor counts cycle presses and stops at 4. The first press changes the letter,
               // presses two to four do not, and from the fifth on every press changes it again.
               // This gives a short hold-off before fast cycling.
               if (this.armor == 0 || this.armor >= 4) {
                  if (c != ' ') {
                     // Forward order is a..z, then A..Z, then space, then back to a. Example: 'z'
                     // gives 'A', 'Z' gives ' ', and ' ' gives 'a'.
                     c = (char)(c == 'z' ? 'A' : (c == 'Z' ? 32 : c + 1));
                  } else {
                     c = 97;
                  }
               }

               if (this.armor < 4) {
                  ++this.armor;
               }
            } else if (this.cycleUpPending) {
               if (this.armor == 0 || this.armor >= 4) {
                  if (c != ' ') {
                     // Backward order is the reverse of the forward one. Example: 'A' gives 'z',
                     // 'a' gives ' ', and ' ' gives 'Z'.
                     c = (char)(c == 'A' ? 'z' : (c == 'a' ? 32 : c - 1));
                  } else {
                     c = 'Z';
                  }
               }

               if (this.armor < 4) {
                  ++this.armor;
               }
            } else if (this.fireKey || this.actionKey) {
               // The name is accepted only if it has at least one non-space character. An
               // all-blank name leaves the cursor on the letters.
               valid = 0;

               for(int j = 0; j < this.nameBuffer.length(); ++j) {
                  if (this.nameBuffer.charAt(j) != ' ') {
                     valid = 1;
                  }
               }

               if (valid != 0) {
                  this.actionKey = false;
                  this.fireKey = false;
                  this.cursorY = 1;
               }
            } else if (this.endTurnPending) {
               this.nameBuffer = "      ";
               this.cursorX = 0;
            }

            // The buffer is rebuilt even when c did not change, so every letter key also clears
            // downKey in the same pass.
            if (this.cycleDownPending || this.cycleUpPending || this.downKey) {
               this.downKey = false;
               // At cursorX 5 there is nothing after the slot. substring(6) on a six-character
               // string would return "", so this branch only makes the last-slot case explicit.
               if (this.cursorX != 5) {
                  this.nameBuffer = new StringBuffer().append(this.nameBuffer.substring(0, this.cursorX)).append(c).append(this.nameBuffer.substring(this.cursorX + 1)).toString();
               } else {
                  this.nameBuffer = new StringBuffer().append(this.nameBuffer.substring(0, this.cursorX)).append(c).toString();
               }
            }
         } else if (this.cursorY == 1) {
            if (this.fireKey || this.actionKey) {
               this.needsRedraw = true;
               this.actionKey = false;
               this.fireKey = false;
               SoundManager.playTrack(7, false);
               this.scrollOffset = 0;
               this.lineCount = 3;
               this.mode = 14;
               this.cursorX = 0;
               this.menuItems = textWrapper.wrap(GameStrings.missionHints[this.cursorX].toCharArray(), 100);

               // trim trailing spaces
               for(int i = 5; i >= 0 && this.nameBuffer.charAt(i) == ' '; --i) {
                  this.nameBuffer = this.nameBuffer.substring(0, i);
               }

               // Slot 0 of pilotNames holds the player's entered name, with no trailing spaces.
               GameStrings.pilotNames[0] = this.nameBuffer;
            } else {
               if (!this.attackMode && !this.endTurnPending) {
                  return;
               }

               this.endTurnPending = false;
               this.attackMode = false;
               screen = this;
               value = 0;
               screen.cursorY = value;
            }
         }
      } else if (this.mode == 7) {
         if (this.advanceScroll()) {
            this.mode = 9;
            this.needsRedraw = true;
         }
      } else if (this.mode == 8) {
         if (this.advanceScroll()) {
            this.mode = 10;
            this.lineCount = 5;
            this.direction = 14;
            this.menuItems = this.wrapText("Publisher & Developer: Examplesoft \n\nGame Development:\nAlan Park, Ben Ross, Carl Dale, Dana Hale\n\nGraphic Design: \nEric Moss, Gina Lowe, Hugo Reed\n\nMusic: \nIvan and Joel\n\nScript:\nKara Bell\n\n\n\n\n\n\n\nThank You for Playing.\n\nExamplesoft ( c ) 2007.", 100, textWrapper);
            this.needsRedraw = true;
         }
      } else if (this.mode == 9) {
         if (this.fireKey) {
            // frame is kept in 0..999 so the blink and scroll counters that read it never
            // overflow.
            this.frame = (this.frame + 1) % 1000;
            this.fireKey = false;
            this.mode = 10;
            this.lineCount = 5;
            this.direction = 14;
            this.menuItems = this.wrapText("Publisher & Developer: Examplesoft \n\nGame Development:\nAlan Park, Ben Ross, Carl Dale, Dana Hale\n\nGraphic Design: \nEric Moss, Gina Lowe, Hugo Reed\n\nMusic: \nIvan and Joel\n\nScript:\nKara Bell\n\n\n\n\n\n\n\nThank You for Playing.\n\nExamplesoft ( c ) 2007.", 100, textWrapper);
            this.needsRedraw = true;
         }
      } else if (this.mode == 10) {
         if (this.advanceScroll()) {
            this.audioPlayer.setMode((byte)0);
            this.audioPlayer.setState((byte)3);
            this.needsRedraw = true;
         }
      } else if (this.mode == 14) {
         this.frame = (this.frame + 1) % 1000;
         this.handleScrollKeys();
         int previous = this.cursorX;
         int wCount;
         if (this.hasMoved) {
            // The skip loop runs only while four or fewer stages are cleared. If all of stages
            // 0..3 were cleared, the loop would never find a free stage and would spin forever.
            // The clearedCount guard is what keeps this from happening.
            if (this.clearedCount <= 3) {
               // step back to the nearest stage not cleared yet
               wCount = 1;
               // The search wraps inside stages 0..3. Example: from stage 0 with stage 3 cleared,
               // it goes to 3, skips it, and stops on 2 if 2 is not cleared.
               while (wCount != 0) {
                  --this.cursorX;
                  if (this.cursorX < 0) {
                     this.cursorX = 3;
                  }

                  if (!this.cleared[this.cursorX]) {
                     wCount = 0;
                  }
               }
            }

            if (this.cursorX != previous) {
               this.menuItems = textWrapper.wrap(GameStrings.missionHints[this.cursorX].toCharArray(), 100);
               this.lineCount = 3;
               this.scrollOffset = 0;
            }

            this.hasMoved = false;
         } else if (this.downKey) {
            if (this.clearedCount <= 3) {
               // step forward to the nearest stage not cleared yet
               wCount = 1;
               while (wCount != 0) {
                  // Wraps 3 back to 0, with the same skip-cleared rule as moving left.
                  this.cursorX = (this.cursorX + 1) % 4;
                  if (!this.cleared[this.cursorX]) {
                     wCount = 0;
                  }
               }
            }

            if (this.cursorX != previous) {
               this.menuItems = textWrapper.wrap(GameStrings.missionHints[this.cursorX].toCharArray(), 100);
               this.lineCount = 3;
               this.scrollOffset = 0;
            }

            this.downKey = false;
         } else if (this.fireKey || this.actionKey) {
            // -1 means nothing can be launched. A cleared stage is never chosen again. After stage
            // 3 only the stage whose index equals clearedCount can be picked, so the later stages
            // unlock one at a time.
            value = -1;
            if (!this.cleared[this.cursorX]) {
               if (this.clearedCount <= 3) {
                  if (this.cursorX <= 3) {
                     value = this.cursorX;
                  }
               } else if (this.cursorX == this.clearedCount) {
                  value = this.cursorX;
               }
            }

            if (value != -1) {
               currentStage = value;
               SoundManager.playTrack(5, false);
               this.scrollOffset = 0;
               this.mode = 0;
               this.needsRedraw = true;
               this.cursorY = 0;
               this.cursorX = 0;
            }

            this.actionKey = false;
            this.fireKey = false;
         } else if (this.endTurnPending) {
            this.showMenu();
            this.endTurnPending = false;
         }
      } else {
         // Back from any of the five top tabs (modes 0..4) with the cursor on the tab row returns
         // to stage select, with the current stage preselected.
         if (this.endTurnPending && this.cursorY == 0 && (this.mode == 2 || this.mode == 0 || this.mode == 3 || this.mode == 4 || this.mode == 1)) {
            SoundManager.playTrack(7, false);
            this.mode = 14;
            this.cursorX = currentStage;
            this.menuItems = textWrapper.wrap(GameStrings.missionHints[this.cursorX].toCharArray(), 100);
            this.endTurnPending = false;
            this.needsRedraw = true;
            return;
         }

         this.frame = (this.frame + 1) % 1000;
         boolean flag = false;
         // A left press on the tab row, or a held left inside tabs 0, 1 or 4, moves to the
         // previous tab. Tabs 2 and 3 respond to the held key only at row 1, so rows 2 and up can
         // use it for unit paging.
         if (this.cursorY == 0 && (this.hasMoved || this.hasHeld)) {
            flag = true;
         } else if ((this.mode == 4 || this.mode == 0 || this.mode == 1) && this.hasHeld || (this.mode == 2 || this.mode == 3) && this.cursorY == 1 && this.hasHeld) {
            flag = true;
         }

         if (flag) {
            this.cursorY = 0;
            this.cursorX = 0;
            // Tabs wrap: going left from 0 gives 4, and going right uses modulo 5.
            --this.mode;
            if (this.mode < 0) {
               this.mode = 4;
            }

            // Unit 0 is always reselected on a tab change, so selectedUnit and actionItem are
            // never left pointing at a unit from the previous tab's list.
            this.selectedUnit = this.playerUnits[0];
            this.actionItem = this.selectedUnit.getShopItems()[0];
            this.hasMoved = false;
            this.hasHeld = false;
         }

         flag = false;
         if (this.cursorY == 0 && (this.downKey || this.hasShown)) {
            flag = true;
         } else if ((this.mode == 4 || this.mode == 0 || this.mode == 1) && this.hasShown || (this.mode == 2 || this.mode == 3) && this.cursorY == 1 && this.hasShown) {
            flag = true;
         }

         if (flag) {
            this.cursorY = 0;
            this.cursorX = 0;
            this.mode = (byte)((this.mode + 1) % 5);
            this.selectedUnit = this.playerUnits[0];
            this.actionItem = this.selectedUnit.getShopItems()[0];
            this.downKey = false;
            this.hasShown = false;
         }

         if (this.cursorY == 0 && (this.fireKey || this.actionKey) && this.mode != 0) {
            this.cursorY = 1;
            this.cursorX = 0;
            this.actionKey = false;
            this.fireKey = false;
         }

         int scanIndex;
         int screenIndex;
         switch(this.mode) {
         case 0:
            break;
         case 1:
            if (this.cycleDownPending && this.cursorY < 1) {
               ++this.cursorY;
               this.scrollOffset = 0;
               this.cycleDownPending = false;
            } else if (this.cycleUpPending && this.cursorY > 0 && this.scrollOffset == 0) {
               --this.cursorY;
               this.cycleUpPending = false;
            } else if (!this.attackMode && !this.endTurnPending) {
               if (this.cursorY == 1) {
                  if (this.cycleUpPending) {
                     if (this.scrollOffset > 0) {
                        --this.scrollOffset;
                     }

                     this.cycleUpPending = false;
                  } else if (this.cycleDownPending) {
                     // The detail view has two pages (offset 0 and 1), so scrolling stops at 1.
                     if (this.scrollOffset < 1) {
                        ++this.scrollOffset;
                     }

                     this.cycleDownPending = false;
                  } else if (this.hasMoved) {
                     this.cursorX = this.nextSlot(this.cursorX, false, false);
                     this.selectedUnit = this.playerUnits[this.cursorX];
                     this.hasMoved = false;
                  } else if (this.downKey) {
                     this.cursorX = this.nextSlot(this.cursorX, false, true);
                     this.selectedUnit = this.playerUnits[this.cursorX];
                     this.downKey = false;
                  }
               }
            } else {
               this.scrollOffset = 0;
               this.cursorY = 0;
               this.endTurnPending = false;
               this.attackMode = false;
            }
            break;
         case 2:
            if (this.cycleDownPending && this.cursorY < 5) {
               ++this.cursorY;
               this.cycleDownPending = false;
            } else if (this.cycleUpPending && this.cursorY > 0) {
               --this.cursorY;
               this.cycleUpPending = false;
            } else if (this.attackMode || this.endTurnPending) {
               if (this.cursorY == 1) {
                  this.cursorY = 0;
               } else if (this.cursorY > 1) {
                  this.cursorY = 1;
               }

               this.endTurnPending = false;
               this.attackMode = false;
            } else if ((this.fireKey || this.actionKey) && this.cursorY == 1) {
               this.actionKey = false;
               this.fireKey = false;
               this.cursorY = 2;
            } else if (this.cursorY == 1 && this.hasMoved || this.cursorY >= 2 && this.hasHeld) {
               this.cursorX = this.nextSlot(this.cursorX, false, false);
               this.selectedUnit = this.playerUnits[this.cursorX];
               this.hasMoved = false;
               this.hasHeld = false;
            } else if (this.cursorY == 1 && this.downKey || this.cursorY >= 2 && this.hasShown) {
               this.cursorX = this.nextSlot(this.cursorX, false, true);
               this.selectedUnit = this.playerUnits[this.cursorX];
               this.downKey = false;
               this.hasShown = false;
            }

            if (this.cursorY >= 2) {
               // Rows 2..5 map to equipment slots 0..3. Example: row 4 shows equipment[2].
               this.actionItem = this.selectedUnit.equipment[this.cursorY - 2];
            }

            // Rows 4 and 5 do not fit on the first page, so the view scrolls by one line.
            if (this.cursorY < 4) {
               this.scrollOffset = 0;
            } else {
               this.scrollOffset = 1;
            }
            break;
         case 3:
            if (this.cycleDownPending && this.cursorY < 2) {
               ++this.cursorY;
               this.cycleDownPending = false;
            } else if (this.cycleUpPending && this.cursorY > 0) {
               --this.cursorY;
               this.cycleUpPending = false;
            } else if (this.attackMode || this.endTurnPending) {
               if (this.cursorY == 1) {
                  this.cursorY = 0;
               } else if (this.cursorY > 1) {
                  this.cursorY = 1;
               }

               this.endTurnPending = false;
               this.attackMode = false;
            } else if ((this.fireKey || this.actionKey) && this.cursorY == 1) {
               this.actionKey = false;
               this.fireKey = false;
               this.cursorY = 2;
            } else if (this.cursorY == 1 && this.hasMoved || this.cursorY >= 2 && this.hasHeld) {
               this.cursorX = this.nextSlot(this.cursorX, false, false);
               this.selectedUnit = this.playerUnits[this.cursorX];
               this.actionItem = this.selectedUnit.getShopItems()[0];
               this.hasMoved = false;
               this.hasHeld = false;
            } else if (this.cursorY == 1 && this.downKey || this.cursorY >= 2 && this.hasShown) {
               this.cursorX = this.nextSlot(this.cursorX, false, true);
               this.selectedUnit = this.playerUnits[this.cursorX];
               this.actionItem = this.selectedUnit.getShopItems()[0];
               this.downKey = false;
               this.hasShown = false;
            } else if (this.cursorY == 2 && (this.hasMoved || this.downKey)) {
               // The current item's position is found by value. If it is not in the list, the scan
               // keeps index 0 and stepping starts from the first entry.
               byte[] array = this.selectedUnit.getShopItems();
               screenIndex = 0;
               int length = array.length;

               for(scanIndex = 0; scanIndex < length; ++scanIndex) {
                  if (array[scanIndex] == this.actionItem) {
                     screenIndex = scanIndex;
                     break;
                  }
               }

               if (this.hasMoved) {
                  --screenIndex;
                  if (screenIndex < 0) {
                     // Wraps to the last entry. Example: with 5 items, stepping left from 0 gives
                     // 4.
                     screenIndex = length - 1;
                  }

                  this.hasMoved = false;
               }

               if (this.downKey) {
                  screenIndex = (screenIndex + 1) % length;
                  this.downKey = false;
               }

               this.actionItem = array[screenIndex];
               this.hasMoved = false;
               this.downKey = false;
            } else if (this.cursorY == 2 && (this.fireKey || this.actionKey)) {
               int costLength = this.selectedUnit.getShopItems().length;
               // items 24, 25 and 26 are stat upgrades bought directly; others go to a slot choice
               if (this.actionItem == 24) {
                  // Each upgrade level indexes its own cost, and the gain also depends on the unit
                  // class. The level rises only when the purchase succeeds.
                  if (this.baseDelay >= Unit.hpUpgradeCosts[this.selectedUnit.hpLevel]) {
                     this.selectedUnit.hp += Unit.hpUpgradeGains[this.selectedUnit.classIndex][this.selectedUnit.hpLevel];
                     this.selectedUnit.maxHp += Unit.hpUpgradeGains[this.selectedUnit.classIndex][this.selectedUnit.hpLevel];
                     this.baseDelay -= Unit.hpUpgradeCosts[this.selectedUnit.hpLevel];
                     ++this.selectedUnit.hpLevel;
                  }
               } else if (this.actionItem == 25) {
                  if (this.baseDelay >= Unit.powerUpgradeCosts[this.selectedUnit.powerLevel]) {
                     this.selectedUnit.power += Unit.powerUpgradeGains[this.selectedUnit.classIndex][this.selectedUnit.powerLevel];
                     this.baseDelay -= Unit.powerUpgradeCosts[this.selectedUnit.powerLevel];
                     ++this.selectedUnit.powerLevel;
                  }
               } else if (this.actionItem == 26) {
                  if (this.baseDelay >= Unit.defenseUpgradeCosts[this.selectedUnit.defenseLevel]) {
                     this.selectedUnit.defense += Unit.defenseUpgradeGains[this.selectedUnit.classIndex][this.selectedUnit.defenseLevel];
                     this.baseDelay -= Unit.defenseUpgradeCosts[this.selectedUnit.defenseLevel];
                     ++this.selectedUnit.defenseLevel;
                  }
               } else if (this.baseDelay >= MapData.itemPrices[this.actionItem]) {
                  this.cursorY = 1;
                  this.extraTurns = 2;
                  this.mode = 6;
               }

               // A purchase can change the unit's shop list. If the list length changed, the
               // selection resets to its first entry so actionItem stays in the list.
               if (costLength != this.selectedUnit.getShopItems().length) {
                  this.actionItem = this.selectedUnit.getShopItems()[0];
               }

               this.actionKey = false;
               this.fireKey = false;
            }
            break;
         case 4:
            // Stages 6 and 7, and a game with no cleared stage, force every available unit into
            // the army, so the grid only inspects units and the cursor does not toggle them.
            if (currentStage == 6 || currentStage == 7 || this.clearedCount == 0) {
               // every available unit takes part
               for(screenIndex = 0; screenIndex < 9; ++screenIndex) {
                  if (this.canAttackSlots[screenIndex]) {
                     this.armySlots[screenIndex] = true;
                  }
               }

               scanIndex = 0;
               if (this.cycleDownPending && this.cursorY < 3) {
                  ++this.cursorY;
                  scanIndex = 1;
                  this.cycleDownPending = false;
               } else if (this.cycleUpPending && this.cursorY > 0) {
                  --this.cursorY;
                  scanIndex = 1;
                  this.cycleUpPending = false;
               } else if (this.hasMoved && this.cursorX > 0) {
                  --this.cursorX;
                  scanIndex = 1;
                  this.hasMoved = false;
               } else if (this.downKey && this.cursorX < 2) {
                  ++this.cursorX;
                  scanIndex = 1;
                  this.downKey = false;
               } else if (this.attackMode || this.endTurnPending) {
                  this.cursorY = 0;
                  this.endTurnPending = false;
                  this.attackMode = false;
               }

               if (scanIndex == 1 || this.cursorY >= 1 && (this.fireKey || this.actionKey)) {
                  if (this.cursorY != 0) {
                     // The grid has 3 columns. Rows 1..3 map to unit index (row-1)*3+col. Example:
                     // row 2, column 1 gives unit 4.
                     value = (this.cursorY - 1) * 3 + this.cursorX;
                     this.selectedUnit = this.playerUnits[value];
                  }

                  if (this.fireKey || this.actionKey) {
                     this.cursorY = 1;
                     this.mode = 5;
                     this.actionKey = false;
                     this.fireKey = false;
                  }
               }
               break;
            }

            flag = false;
            if (this.cycleDownPending && this.cursorY < 3) {
               ++this.cursorY;
               flag = true;
               this.cycleDownPending = false;
            } else if (this.cycleUpPending && this.cursorY > 0) {
               --this.cursorY;
               flag = true;
               this.cycleUpPending = false;
            } else if (this.hasMoved && this.cursorX > 0) {
               --this.cursorX;
               flag = true;
               this.hasMoved = false;
            } else if (this.downKey && this.cursorX < 2) {
               ++this.cursorX;
               flag = true;
               this.downKey = false;
            } else if (this.attackMode || this.endTurnPending) {
               this.cursorY = 0;
               this.endTurnPending = false;
               this.attackMode = false;
            }

            // With no cursor move and no confirm on a grid row, nothing changes this frame.
            if (flag != true && (this.cursorY < 1 || !this.fireKey && !this.actionKey)) {
               return;
            }

            screenIndex = -1;
            int slotCounter = 0;

            // Grid cells count only available units. Cell n is the n-th slot with canAttackSlots
            // set, so gaps in the unit list are skipped.
            for(scanIndex = 0; scanIndex < 9; ++scanIndex) {
               if (this.canAttackSlots[scanIndex]) {
                  if (slotCounter == (this.cursorY - 1) * 3 + this.cursorX) {
                     screenIndex = scanIndex;
                     break;
                  }

                  ++slotCounter;
               }
            }

            if (screenIndex != -1) {
               this.selectedUnit = this.playerUnits[screenIndex];
               // Unit 0 can never be removed, and neither can unit 1 on stage 5.
               if ((this.fireKey || this.actionKey) && screenIndex != 0 && (screenIndex != 1 || currentStage != 5)) {
                  this.armySlots[screenIndex] = !this.armySlots[screenIndex];
                  int selectedCount = 0;
                  int maxAttackable = 0;

                  for(int i = 0; i < 9; ++i) {
                     if (this.canAttackSlots[i] && this.armySlots[i]) {
                        ++selectedCount;
                     }

                     // Once the picked count reaches the stage's attackCosts value, the screen
                     // moves to the launch prompt (mode 5).
                     if (selectedCount == attackCosts[currentStage]) {
                        this.cursorY = 1;
                        this.mode = 5;
                     }
                  }

                  if (this.mode != 5 && this.armySlots[screenIndex]) {
                     int searchIndex = screenIndex;

                     for(int i = 0; i < 9; ++i) {
                        if (this.canAttackSlots[i]) {
                           ++maxAttackable;
                        }
                     }

                     // move the cursor on to the next available unit not chosen yet
                     boolean search = true;

                     // Walks forward around the 9 slots, keeping slotCounter in step with the
                     // visible cells, until it finds an available unit not yet picked. This ends
                     // only while some available unit is still unpicked, and mode 5 is entered
                     // before that runs out.
                     while(search) {
                        searchIndex = (searchIndex + 1) % 9;
                        if (this.canAttackSlots[searchIndex]) {
                           slotCounter = (slotCounter + 1) % maxAttackable;
                           if (!this.armySlots[searchIndex]) {
                              search = false;
                              this.selectedUnit = this.playerUnits[searchIndex];
                           }
                        }
                     }

                     // Turns the cell number back into grid position. Example: cell 4 gives row 2,
                     // column 1.
                     this.cursorY = slotCounter / 3 + 1;
                     this.cursorX = slotCounter % 3;
                  }

                  this.fireKey = false;
                  this.actionKey = false;
               }
            }
            break;
         case 5:
            // The Yes/No choice (rows 1 and 2, wrapping) is live only while unit 0 is in the army.
            if (this.armySlots[0]) {
               if (this.cycleDownPending) {
                  ++this.cursorY;
                  if (this.cursorY == 3) {
                     this.cursorY = 1;
                  }

                  this.cycleDownPending = false;
               } else if (this.cycleUpPending) {
                  --this.cursorY;
                  if (this.cursorY == 0) {
                     this.cursorY = 2;
                  }

                  this.cycleUpPending = false;
               } else if (this.fireKey || this.actionKey) {
                  if (this.cursorY == 1) {
                     this.setState((byte)0);
                     this.actionKey = false;
                     this.fireKey = false;
                  }
               }
            }

            if ((this.fireKey || this.actionKey) && (this.cursorY == 2 || !this.armySlots[0])) {
               this.cursorY = 1;
               this.cursorX = 0;
               this.selectedUnit = this.playerUnits[0];
               this.mode = 4;
               // Going back to the grid clears every pick except the fixed ones (unit 0, and
               // kind-1 units on stage 5), unless the army is forced.
               if (currentStage != 6 && currentStage != 7 && this.clearedCount != 0) {
                  for(int i = 0; i < 9; ++i) {
                     if (i != 0 && (this.playerUnits[i].kind != 1 || currentStage != 5)) {
                        this.armySlots[i] = false;
                     }
                  }
               }

               this.actionKey = false;
               this.fireKey = false;
               this.endTurnPending = false;
               this.attackMode = false;
            } else if (this.attackMode || this.endTurnPending) {
               this.cursorY = 1;
               this.cursorX = 0;
               this.selectedUnit = this.playerUnits[0];
               this.mode = 4;
               if (currentStage != 6 && currentStage != 7 && this.clearedCount != 0) {
                  for(int i = 0; i < 9; ++i) {
                     if (i != 0 && (this.playerUnits[i].kind != 1 || currentStage != 5)) {
                        this.armySlots[i] = false;
                     }
                  }
               }

               this.actionKey = false;
               this.fireKey = false;
               this.endTurnPending = false;
               this.attackMode = false;
            }
            break;
         case 6:
            if (this.cycleDownPending && this.cursorY == 1) {
               ++this.cursorY;
               // Rows 1 and 2 pick an equipment slot. extraTurns becomes the slot index row+1, so
               // the choice is 2 or 3.
               this.extraTurns = this.cursorY + 1;
               this.cycleDownPending = false;
            } else if (this.cycleUpPending && this.cursorY == 2) {
               --this.cursorY;
               this.extraTurns = this.cursorY + 1;
               this.cycleUpPending = false;
            } else if (this.attackMode || this.endTurnPending) {
               this.mode = 3;
               this.cursorY = 2;
               this.endTurnPending = false;
               this.attackMode = false;
            } else if (this.fireKey || this.actionKey) {
               this.actionKey = false;
               this.fireKey = false;
               this.extraTurns = this.cursorY + 1;
               this.cursorY = 1;
               this.mode = 13;
            }
            break;
         case 13:
            if (this.cycleDownPending) {
               ++this.cursorY;
               if (this.cursorY == 3) {
                  this.cursorY = 1;
               }

               this.cycleDownPending = false;
            } else if (this.cycleUpPending) {
               --this.cursorY;
               if (this.cursorY == 0) {
                  this.cursorY = 2;
               }

               this.cycleUpPending = false;
            } else if ((this.fireKey || this.actionKey) && this.cursorY == 1) {
               // The price is charged here, at the final confirm. The item goes into the chosen
               // slot together with its sprite.
               this.baseDelay -= MapData.itemPrices[this.actionItem];
               this.selectedUnit.equipment[this.extraTurns] = this.actionItem;
               this.selectedUnit.equipmentSprites[this.extraTurns] = MapData.spriteTable[this.actionItem];
               this.actionItem = this.selectedUnit.getShopItems()[0];
               this.actionKey = false;
               this.fireKey = false;
               this.mode = 3;
               this.cursorY = 2;
               this.actionKey = false;
               this.fireKey = false;
            } else {
               if (!this.attackMode && !this.endTurnPending && ((!this.fireKey && !this.actionKey) || this.cursorY != 2)) {
                  return;
               }

               this.actionKey = false;
               this.fireKey = false;
               this.endTurnPending = false;
               this.attackMode = false;
               this.mode = 6;
               screen = this;
               // Going back restores the slot row from extraTurns. Example: slot 3 gives row 2.
               value = this.extraTurns - 1;
               screen.cursorY = value;
            }
         }
      }

   }

   private boolean advanceScroll() {
      BattleScreen screen;
      int val;
      // A held confirm or down key speeds scrolling up four times.
      if (!this.fireKey && !this.actionKey && !this.cycleDownPending) {
         screen = this;
         val = this.frame + 1;
      } else {
         screen = this;
         val = this.frame + 4;
      }

      screen.frame = val;
      // Advances one line every direction*2 frames, carrying the remainder. Example: direction 14
      // means one line every 28 frames, or 7 while the key is held.
      if (this.frame >= this.direction * 2) {
         ++this.scrollOffset;
         this.frame -= this.direction * 2;
      }

      // The scroll is done once the offset passes the last line. Pending confirms are cleared so
      // they do not fire on the next screen.
      if (this.scrollOffset >= this.menuItems.length) {
         this.actionKey = false;
         this.fireKey = false;
         return true;
      } else {
         return false;
      }
   }

   private void handleScrollKeys() {
      if (this.cycleUpPending) {
         if (this.scrollOffset > 0) {
            --this.scrollOffset;
         }

         this.cycleUpPending = false;
      }

      if (this.cycleDownPending) {
         // Stops when the last lineCount lines are visible. If the list is shorter than the
         // window, down does nothing.
         if (this.scrollOffset < this.menuItems.length - this.lineCount) {
            ++this.scrollOffset;
         }

         this.cycleDownPending = false;
      }

   }

   private void resolveAttack(Unit attacker, Unit target, byte outcome) {
      this.autoPlay = true;
      // Every call adds to battleLog at deadCount without a bound. More than 12 logged results
      // would overflow the array.
      this.battleLog[this.deadCount] = target;
      ++this.deadCount;
      this.lastOutcome = outcome;
      MapData.playSound(17, false);
      // Outcome 4 rewards the attacker: rank, +5 morale capped at 100, and the target's bounty.
      // Any other outcome costs the target 10 morale, floored at 0.
      if (outcome == 4) {
         ++this.rankScore;
         attacker.morale += 5;
         if (attacker.morale > 100) {
            attacker.morale = 100;
         }

         BattleScreen screen;
         int val;
         int delta;
         // kind 8 earns 30% more
         if (attacker.kind == 8) {
            // Integer math gives a 30% bonus, rounded down. Example: bounty 25 gives 32.
            this.baseDelay += target.bounty * 13 / 10;
            screen = this;
            val = this.bonusPoints;
            delta = target.bounty * 13 / 10;
         } else {
            this.baseDelay += target.bounty;
            screen = this;
            val = this.bonusPoints;
            delta = target.bounty;
         }

         screen.bonusPoints = val + delta;
         // Money is capped at 999. bonusPoints keeps the full uncapped sum.
         if (this.baseDelay > 999) {
            this.baseDelay = 999;
         }
      } else {
         target.morale -= 10;
         if (target.morale < 0) {
            target.morale = 0;
         }
      }

      SoundManager.vibrate();
   }

   private String buildIdleWarning() {
      int count = 0;

      // Counts picked units that have not finished and have actionState 0, which means they have
      // not acted this turn.
      for(int i = 0; i < 9; ++i) {
         if (this.armySlots[i] && !this.playerUnits[i].finished && this.playerUnits[i].actionState == 0) {
            ++count;
         }
      }

      String msg = new StringBuffer().append("There are ").append(count).append(" mech-warriors left idle. \nAre you sure to end all activities in this turn?").toString();
      return msg;
   }
}
