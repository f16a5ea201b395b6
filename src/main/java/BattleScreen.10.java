import data.GameStrings;

public final class BattleScreen implements Font {

    public static final byte[][] BIT_TABLE;
    public static final byte[] attackCosts;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static final TextWrapper textWrapper;
    public static final TextWrapper smallFont;
    public static final TextWrapper largeFont;
    public int tick;
    public boolean needsRedraw = true;
    public int cursorX;
    public int cursorY;
    public int clearedCount;
    public boolean[] cleared = new boolean[8];
    public static int currentStage;
    public byte mode;
    private Unit selectedUnit;
    private byte actionItem;
    private boolean[] canAttackSlots;
    private boolean[] armySlots;
    private int baseDelay;
    private String nameBuffer = "      ";
    public Unit[] playerUnits = new Unit[9];
    public int cumulativeWave;
    public int cumulativeBonus;
    public int killCount;
    public int goldCount;
    public String[] menuItems;
    public int lineCount;
    public int scrollOffset;
    public byte bestType;
    public int extraTurns;
    public byte[] dirOffsets = new byte[]{7, 6, 5, 8, -1, -1, -1, -1};

    // Draws the menu screens: story, name entry, stage map, the status, pilot,
    // warrior, upgrade and ready pages, the endings and the bottom banner.
    private void drawScreen(Graphics g) {
        g.reset();
        // The full background image is drawn only once after a redraw request; later frames reuse
        // it.
        if (needsRedraw) {
            MapData.drawImage(g, 5, 0, 0);
            needsRedraw = false;
        }
        MapData.drawImage(g, 3, 0, 0);
        MapData.drawImage(g, 4, 0, 128 - MapData.frameExtras[16]);
        // Modes 7 to 10 are the endings and use their own background.
        if (mode != 7 && mode != 8 && mode != 9 && mode != 10) {
            MapData.drawBackground(g);
        } else {
            MapData.drawEndingBackground(g);
        }
        g.reset();

        String menuHeading = "";
        String str = "";
        if (mode == 11) {
            g.setColor(13885420);
            g.fillRect(52, 19, 50, 9);
            textWrapper.drawAligned(g, 76, 20, "STORY", (byte) 1);
            smallFont.drawAligned(g, 64, 4, "NEW GAME", (byte) 1);
            drawLines(g, 7, 30);
            menuHeading = "SKIP";
        } else if (mode == 12) {
            // The largest value in titleBytes is used as the horizontal step between name
            // characters, for both the cursor arrows and the six letters below.
            byte progressStep = 0;
            for (byte proucgress : GameCanvas.titleBytes) {
                if (proucgress > progressStep) {
                    progressStep = proucgress;
                }
            }

            g.setColor(16777215);
            g.fillRect(11, 33, 75, 35);
            MapData.drawPortrait(g, 1, 90, 35, 11849164);
            smallFont.drawAligned(g, 64, 4, "NEW GAME", (byte) 1);
            largeFont.drawAligned(g, 104, 62, GameStrings.pilotNames[1], (byte) 1);

            String[] wrapped = textWrapper.wrap("Please Input Your Name.".toCharArray(), 70);
            for (int i = 0; i < wrapped.length; i++) {
                textWrapper.drawString(g, 14, 36 + i * 10, wrapped[i]);
            }

            MapData.drawPortrait(g, 0, 11, 78, 11849164);
            g.reset();
            g.setColor(16777215);
            g.fillRect(43, 76, 75, 35);

            if (cursorY == 0) {
                drawPanel(g, 50, 88, 60);
                MapData.drawSprite(g, 23, 63 + cursorX * progressStep, 87 - tick % 3);
                MapData.drawSprite(g, 24, 63 + cursorX * progressStep, 97 + tick % 3);
                str = "CONFIRM";
                menuHeading = "RESET";
            } else if (cursorY == 1) {
                drawPanel(g, 50, 100, 60);
                str = "SELECT";
                menuHeading = "CANCEL";
            }

            for (int i = 0; i < 6; i++) {
                // nameBuffer must hold at least six characters or substring throws; it starts as
                // six spaces.
                textWrapper.drawString(g, 63 + progressStep * i, 90, nameBuffer.substring(i, i + 1));
            }

            textWrapper.drawAligned(g, 80, 78, "Your Name", (byte) 1);
            textWrapper.drawAligned(g, 80, 102, "Start Game", (byte) 1);
        } else if (mode == 7 || mode == 8) {
            smallFont.drawAligned(g, 64, 4, "ENDING", (byte) 1);
            drawLines(g, 10, 60);
            if (mode == 7) {
                MapData.drawImage(g, 1, 10, 23);
            } else {
                MapData.drawImage(g, 2, 10, 23);
            }
        } else if (mode == 9) {
            smallFont.drawAligned(g, 64, 4, "ENDING", (byte) 1);
            drawTitle(g, false, 26, bestType, GameStrings.victoryMessages[bestType - 1]);
        } else if (mode == 10) {
            smallFont.drawAligned(g, 64, 4, "ENDING", (byte) 1);
            drawLines(g, 7, 25);
        } else if (mode == 14) {
            // Stage 6 (cursorX 5) shows portrait 0 instead of the best pilot type.
            byte blockFrameIndex = bestType;
            if (cursorX == 5) {
                blockFrameIndex = 0;
            }

            g.setColor(13885420);
            g.fillRect(52, 19, 50, 9);
            g.drawImage(12, 40, 33);
            g.reset();
            textWrapper.drawAligned(g, 76, 20, "STAGE " + (cursorX + 1), (byte) 1);
            smallFont.drawAligned(g, 64, 4, "MAP", (byte) 1);

            for (int idx = 0; idx < 8; idx++) {
                MapData.drawSprite(g, 27, MapData.partX[idx] + 40, MapData.partY[idx] + 33);

                if (cleared[idx]) {
                    MapData.drawSprite(g, 27, MapData.partX[idx] + 40, MapData.partY[idx] + 33);
                } else if (clearedCount <= 3 ? idx <= 3 : idx == clearedCount) {
                    MapData.drawSprite(g, 28, MapData.partX[idx] + 40, MapData.partY[idx] + 33);
                }
            }

            // The marker and pilot preview appear only when the cursor is on an open, uncleared
            // stage, using the same rule as the loop above.
            if (!cleared[cursorX] && (clearedCount <= 3 && cursorX <= 3 || clearedCount == cursorX)) {
                if (clearedCount <= 3 && cursorX <= 3) {
                    g.reset();
                    g.setColor(0);
                    g.drawLine(MapData.partX[cursorX] + 40, MapData.partY[cursorX] + 33 + 1, 102, MapData.partY[cursorX] + 33 + 1);
                    // dirOffsets maps each of the first four stages to the pilot shown for it;
                    // later entries are -1, so this branch must stay limited to cursorX <= 3.
                    MapData.drawPortrait(g, dirOffsets[cursorX], 87, 35, 11849164);
                    largeFont.drawAligned(g, 101, 30, GameStrings.pilotNames[dirOffsets[cursorX]], (byte) 1);
                }

                MapData.drawSprite(g, 26, MapData.partX[cursorX] + 40, MapData.partY[cursorX] + 33);
            }

            g.reset();
            MapData.drawPortrait(g, blockFrameIndex, 11, 35, 11849164);
            largeFont.drawAligned(g, 25, 30, GameStrings.pilotNames[blockFrameIndex], (byte) 1);
            g.setColor(16777215);
            g.fillPolygon(new int[]{32, 32, 35}, new int[]{67, 73, 73});
            g.fillRect(11, 73, 106, 35);

            for (int i = 0; i < lineCount; i++) {
                textWrapper.drawString(g, 16, 77 + i * 9, menuItems[scrollOffset + i]);
            }

            if (scrollOffset != 0) {
                MapData.drawSprite(g, 23, 110, 78 - tick % 3);
            }

            if (scrollOffset + lineCount < menuItems.length) {
                MapData.drawSprite(g, 24, 110, 100 + tick % 3);
            }

            str = "SELECT";
            menuHeading = "MENU";
        } else {
            int menuItemIndex = 0;
            MapData.drawSprite(g, 50, 35, 18);
            MapData.drawSprite(g, 51, 47, 18);
            MapData.drawSprite(g, 52, 59, 18);
            MapData.drawSprite(g, 53, 71, 18);
            MapData.drawSprite(g, 54, 83, 18);

            switch (mode) {
                case 0:
                    smallFont.drawAligned(g, 64, 4, "STATUS", (byte) 1);

                    String rank = "";
                    MapData.drawSpriteFrame(g, 21, 39, 35, 18);

                    if (clearedCount != 0) {
                        // Rank comes from gold earned per cleared stage in steps of 20. Example: 3
                        // stages cleared and 130 gold gives 130 / 60 = 2, rank B. Ratios of 5 or
                        // more match no case and leave the rank empty; the clearedCount check
                        // keeps the division away from zero.
                        int ratio = goldCount / (clearedCount * 20);
                        switch (ratio) {
                            case 0:
                                rank = "D";
                                break;
                            case 1:
                                rank = "C";
                                break;
                            case 2:
                                rank = "B";
                                break;
                            case 3:
                                rank = "A";
                                break;
                            case 4:
                                rank = "S";
                                break;
                        }

                        largeFont.drawString(g, 25, 92, "RANK:");
                        largeFont.drawAligned(g, 100, 92, rank, (byte) 2);
                    }

                    textWrapper.drawString(g, 25, 52, "Turns");
                    textWrapper.drawAligned(g, 100, 52, cumulativeWave + "", (byte) 2);
                    textWrapper.drawString(g, 25, 62, "Defeats");
                    textWrapper.drawAligned(g, 100, 62, cumulativeBonus + "", (byte) 2);
                    textWrapper.drawString(g, 25, 72, "Warriors");
                    int pilotsFielded = 0;
                    // Fielded warriors are counted from canAttackSlots across all nine player
                    // slots.
                    for (int i = 0; i < 9; i++) {
                        if (canAttackSlots[i]) {
                            pilotsFielded++;
                        }
                    }
                    textWrapper.drawAligned(g, 100, 72, pilotsFielded + "", (byte) 2);
                    textWrapper.drawString(g, 25, 82, "Scrap");
                    textWrapper.drawAligned(g, 100, 82, killCount + "", (byte) 2);
                    largeFont.drawString(g, 25, 40, "Statistics");
                    break;
                case 1:
                    smallFont.drawAligned(g, 64, 4, "PILOT", (byte) 1);
                    MapData.drawSpriteFrame(g, 21, 40, 47, 18);
                    g.reset();
                    MapData.drawPortrait(g, selectedUnit.pilotId, 10, 34, 3242867);
                    g.reset();
                    MapData.drawUnitFrame(g, 10, 74);
                    g.reset();
                    selectedUnit.draw(g, 31, 24, 102);
                    textWrapper.drawAligned(g, 24, 106, "AP " + selectedUnit.getAp(), (byte) 1);
                    if (cursorY == 1) {
                        drawPanel(g, 47, 31, 50);
                        MapData.drawSprite(g, 21, 50 - tick % 3, 34);
                        MapData.drawSprite(g, 22, 90 + tick % 3, 34);
                    }

                    largeFont.drawAligned(g, 72, 32, GameStrings.pilotNames[selectedUnit.pilotId], (byte) 1);
                    textWrapper.drawString(g, 46, 44, "Age: " + Unit.pilotAges[selectedUnit.pilotId]);
                    textWrapper.drawString(g, 46, 53, "Height: 1." + Unit.pilotHeights[selectedUnit.pilotId] + "m");

                    g.setColor(12439254);
                    for (int i = 0; i < 2; i++) {
                        g.drawLine(43, 51 + i * 9, 119, 51 + i * 9);
                    }
                    // Pilot 0 has no health bar and, on the second page, no attribute text.
                    if (selectedUnit.pilotId != 0) {
                        drawHealthBar(g, 46, 64, selectedUnit.health);
                    }
                    if (scrollOffset == 0) {
                        if (cursorY == 1) {
                            MapData.drawSprite(g, 24, 64, 110 + tick % 3);
                        }

                        largeFont.drawString(g, 46, 74, GameStrings.mechNames[selectedUnit.mechId]);
                        drawUnitStats(g, 46, 84, selectedUnit, false);
                    } else if (scrollOffset == 1) {
                        textWrapper.drawString(g, 46, 79, "Attribute: ");
                        String[] wrappedPerk = textWrapper.wrap(GameStrings.perkNames[selectedUnit.pilotId].toCharArray(), 70);
                        if (selectedUnit.pilotId != 0) {
                            for (int i = 0; i < wrappedPerk.length; i++) {
                                textWrapper.drawString(g, 46, 88 + i * 9, wrappedPerk[i]);
                            }
                        } else {
                            textWrapper.drawString(g, 46, 88, "--");
                        }
                        if (cursorY == 1) {
                            MapData.drawSprite(g, 23, 64, 74 - tick % 3);
                        }
                    }
                    menuItemIndex = 1;
                    break;
                case 2:
                    smallFont.drawAligned(g, 64, 4, "WARRIORS", (byte) 1);
                    MapData.drawSpriteFrame(g, 21, 41, 59, 18);
                    g.reset();
                    MapData.drawUnitFrame(g, 10, 32);
                    g.reset();
                    selectedUnit.draw(g, 31, 24, 60);
                    drawUnitStats(g, 46, 44, selectedUnit, true);
                    textWrapper.drawAligned(g, 24, 64, "AP " + selectedUnit.getAp(), (byte) 1);
                    for (int i = 0; i < 2; i++) {
                        g.drawLine(12, 97 + i * 12, 113, 97 + i * 12);
                    }
                    if (cursorY == 1) {
                        drawPanel(g, 47, 31, 64);
                        MapData.drawSprite(g, 21, 50 - tick % 3, 34);
                        MapData.drawSprite(g, 22, 104 + tick % 3, 34);
                    } else if (cursorY >= 2) {
                        // cursorY 2 to 5 selects weapon slots 0 to 3, so cursorY must stay at or
                        // below 5; a slot of -1 means empty and skips the stat line.
                        byte weaponOrPasscode = selectedUnit.weapons[cursorY - 2];
                        // cursorY % 2 puts even rows on the first line and odd rows on the second,
                        // matching the two weapons shown per page.
                        drawPanel(g, 10, 87 + cursorY % 2 * 12, 70);
                        if (cursorY < 5) {
                            MapData.drawSprite(g, 24, 42, 96 + cursorY % 2 * 12 + tick % 3);
                        }
                        MapData.drawSprite(g, 23, 42, 87 + cursorY % 2 * 12 - tick % 3);

                        if (weaponOrPasscode != -1 && (MapData.enemyTable[weaponOrPasscode] == 0 || MapData.enemyTable[weaponOrPasscode] == 1)) {
                            int displayedRange = MapData.doorTable[weaponOrPasscode];
                            // Pilot 2 adds one to the upper distance of weapons that reach farther
                            // than 1; the lower distance is left as is, and equal bounds print as
                            // a single number.
                            if (selectedUnit.pilotId == 2 && displayedRange > 1) {
                                displayedRange++;
                            }

                            // The comparison uses the unadjusted upper bound, so for pilot 2 an
                            // equal pair still prints one number even though the adjusted range
                            // would differ.
                            if (MapData.roomTable[weaponOrPasscode] == MapData.doorTable[weaponOrPasscode]) {
                                smallFont.drawAligned(g, 88, 128 - smallFont.getHeight(), "Dis: " + MapData.roomTable[weaponOrPasscode], (byte) 1);
                            } else {
                                smallFont.drawAligned(g, 88, 128 - smallFont.getHeight(), "Dis: " + MapData.roomTable[weaponOrPasscode] + "-" + displayedRange, (byte) 1);
                            }

                            smallFont.drawAligned(g, 39, 128 - smallFont.getHeight(), "Atk: " + MapData.indexTable[weaponOrPasscode] + "x" + MapData.paletteTable[weaponOrPasscode], (byte) 1);
                        }
                    }

                    largeFont.drawAligned(g, 79, 32, GameStrings.mechNames[selectedUnit.mechId], (byte) 1);
                    if (scrollOffset == 0) {
                        largeFont.drawAligned(g, 64, 78, "BASIC WEAPON", (byte) 1);
                        for (int i = 0; i < 2; i++) {
                            String weaponName = selectedUnit.weapons[i] == -1 ? "None" : GameStrings.itemNames[selectedUnit.weapons[i]];
                            textWrapper.drawString(g, 15, 90 + i * 12, weaponName);
                        }
                    } else if (scrollOffset == 1) {
                        largeFont.drawAligned(g, 64, 78, "CUSTOM WEAPON", (byte) 1);
                        for (int i = 2; i < 4; i++) {
                            String weaponName = selectedUnit.weapons[i] == -1 ? "None" : GameStrings.itemNames[selectedUnit.weapons[i]];
                            textWrapper.drawString(g, 15, 90 + (i - 2) * 12, weaponName);
                        }
                    }
                    menuItemIndex = 2;
                    break;
                case 3:
                case 6:
                case 13:
                    smallFont.drawAligned(g, 64, 4, "UPGRADE", (byte) 1);
                    MapData.drawSpriteFrame(g, 21, 42, 71, 18);
                    g.reset();
                    MapData.drawUnitFrame(g, 10, 32);
                    g.reset();
                    selectedUnit.draw(g, 31, 24, 60);
                    g.reset();
                    g.setColor(8886700);
                    g.fillRect(9, 92, 110, 20);
                    g.setColor(11849164);
                    g.fillRect(10, 93, 108, 18);
                    drawUnitStats(g, 46, 44, selectedUnit, true);
                    textWrapper.drawAligned(g, 24, 64, "AP " + selectedUnit.getAp(), (byte) 1);
                    g.reset();
                    largeFont.drawString(g, 83, 82, "SP");
                    largeFont.drawAligned(g, 118, 82, baseDelay + "", (byte) 2);
                    g.drawLine(12, 80, 113, 80);
                    g.drawLine(12, 90, 80, 90);
                    if (mode == 3) {
                        if (cursorY == 1) {
                            drawPanel(g, 47, 31, 64);
                            MapData.drawSprite(g, 21, 50 - tick % 3, 34);
                            MapData.drawSprite(g, 22, 104 + tick % 3, 34);
                        } else if (cursorY == 2) {
                            MapData.drawSprite(g, 17, 7 - tick % 3, 98);
                            MapData.drawSprite(g, 18, 115 + tick % 3, 98);
                            smallFont.drawAligned(g, 64, 128 - smallFont.getHeight(), "Press 5 to Buy", (byte) 1);
                        }
                    } else {
                        // In modes 6 and 13 the highlight row follows extraTurns, which places row
                        // 2 at y 70; values below 2 move it above the list.
                        drawPanel(g, 10, 70 + (extraTurns - 2) * 10, 70);
                        if (mode == 6) {
                            if (cursorY == 2) {
                                MapData.drawSprite(g, 23, 44, 80 - tick % 3);
                            } else {
                                MapData.drawSprite(g, 24, 44, 79 + tick % 3);
                            }
                        }
                    }
                    for (int i = 2; i < 4; i++) {
                        String weaponName = selectedUnit.weapons[i] == -1 ? "None" : GameStrings.itemNames[selectedUnit.weapons[i]];
                        textWrapper.drawString(g, 15, 73 + (i - 2) * 10, weaponName);
                    }

                    byte requiredBits = 0;
                    byte skillAddend = 0;

                    // The item kind in enemyTable decides the cost source: kind 4 is a stat
                    // upgrade priced by the unit's current level of that upgrade, kinds 1 to 3 use
                    // bitTable.
                    if (MapData.enemyTable[actionItem] == 4) {
                        switch (actionItem) {
                            case 24:
                                // The level indexes the cost and bonus tables, so a level must
                                // stay below those tables' lengths.
                                requiredBits = Unit.firstUpgradeCosts[selectedUnit.firstUpgradeLevel];
                                skillAddend = Unit.firstUpgradeBonuses[selectedUnit.growthType][selectedUnit.firstUpgradeLevel];
                                break;
                            case 25:
                                requiredBits = Unit.secondUpgradeCosts[selectedUnit.secondUpgradeLevel];
                                skillAddend = Unit.secondUpgradeBonuses[selectedUnit.growthType][selectedUnit.secondUpgradeLevel];
                                break;
                            case 26:
                                requiredBits = Unit.thirdUpgradeCosts[selectedUnit.thirdUpgradeLevel];
                                skillAddend = Unit.thirdUpgradeBonuses[selectedUnit.growthType][selectedUnit.thirdUpgradeLevel];
                                break;
                        }

                        // requiredBits stays 0 when kind 4 is none of items 24 to 26, so the cost
                        // line then shows 0.
                        textWrapper.drawString(g, 14, 104, "+  " + skillAddend);
                    } else if (MapData.enemyTable[actionItem] == 1) {
                        requiredBits = MapData.bitTable[actionItem];
                        int displayedRange = MapData.doorTable[actionItem];
                        if (selectedUnit.pilotId == 2 && displayedRange > 1) {
                            displayedRange++;
                        }

                        if (MapData.roomTable[actionItem] == MapData.doorTable[actionItem]) {
                            textWrapper.drawString(g, 75, 104, "Dis: " + MapData.roomTable[actionItem]);
                        } else {
                            textWrapper.drawString(g, 75, 104, "Dis: " + MapData.roomTable[actionItem] + "-" + displayedRange);
                        }

                        textWrapper.drawString(g, 14, 104, "Atk: " + MapData.indexTable[actionItem] + "x" + MapData.paletteTable[actionItem]);
                    } else if (MapData.enemyTable[actionItem] == 2) {
                        requiredBits = MapData.bitTable[actionItem];
                    } else if (MapData.enemyTable[actionItem] == 3) {
                        requiredBits = MapData.bitTable[actionItem];

                        String eventText = "";
                        if (actionItem == 20) {
                            eventText = "MOB + 1";
                        } else if (actionItem == 23) {
                            eventText = "AP + 2 upon completion of a turn        ";
                        } else if (actionItem == 21) {
                            eventText = "Granted an extra move after attack        ";
                        }

                        // Longer descriptions scroll through a 21-character window.
                        if (actionItem == 23 || actionItem == 21) {
                            // The window start is tick / 3 modulo the text length, so the text
                            // advances one character every three ticks; when start + 21 passes the
                            // end, the tail is joined to the head so the window wraps. Example:
                            // length 40, tick 60 gives start 20, and 20 + 21 = 41 > 40, so
                            // characters 20 to 39 are followed by character 0.
                            if (tick / 3 % eventText.length() + 21 > eventText.length()) {
                                String str2 = eventText.substring(tick / 3 % eventText.length(), eventText.length());
                                // The head part is start + 21 - length characters long, which
                                // keeps the joined string exactly 21 characters; the trailing
                                // spaces in the descriptions act as a gap between repeats.
                                String str3 = eventText.substring(0, tick / 3 % eventText.length() + 21 - eventText.length());
                                textWrapper.drawString(g, 14, 104, str2 + str3);
                            } else {
                                textWrapper.drawString(g, 14, 104, eventText.substring(tick / 3 % eventText.length(), tick / 3 % eventText.length() + 21));
                            }
                        } else if (actionItem == 20) {
                            textWrapper.drawString(g, 14, 104, eventText);
                        }
                    }

                    textWrapper.drawString(g, 74, 95, "Cost: " + requiredBits);
                    largeFont.drawString(g, 14, 94, GameStrings.itemNames[actionItem]);
                    largeFont.drawAligned(g, 79, 32, GameStrings.mechNames[selectedUnit.mechId], (byte) 1);
                    menuItemIndex = 3;
                    if (mode == 13) {
                        MapData.drawDialog(g, 14, 50, 100, 60);
                        drawPanel(g, 44, 80 + (cursorY - 1) * 11, 43);
                        textWrapper.drawString(g, 58, 82, "YES");
                        textWrapper.drawString(g, 58, 93, "NO");
                        textWrapper.drawAligned(g, 64, 68, "Confirm to buy?", (byte) 1);
                    }
                    break;
                case 4:
                case 5:
                    smallFont.drawAligned(g, 64, 4, "READY", (byte) 1);
                    MapData.drawSpriteFrame(g, 21, 43, 83, 18);
                    g.reset();
                    g.setColor(12439254);
                    g.fillRect(9, 32, 110, 36);
                    g.fillRect(81, 69, 38, 8);
                    g.reset();
                    MapData.drawUnitFrame(g, 10, 72);
                    g.reset();
                    selectedUnit.draw(g, 31, 24, 100);
                    drawUnitStats(g, 46, 85, selectedUnit, true);
                    textWrapper.drawAligned(g, 24, 104, "AP " + selectedUnit.getAp(), (byte) 1);

                    int readyLine = 0;
                    if (cursorY >= 1) {
                        // The third column is drawn at a fixed x; the first two are 36 pixels
                        // apart. This uses cursorX directly, so cursorX is expected in 0 to 2.
                        int rx = cursorX % 3 == 2 ? 83 : 11 + cursorX * 36;
                        if (mode != 5) {
                            drawPanel(g, rx, 31 + (cursorY - 1) * 13, 39);
                        }
                        if (mode == 4) {
                            smallFont.drawAligned(g, 64, 128 - smallFont.getHeight(), "Press 5 to Select", (byte) 1);
                        }
                    }

                    // Only units that can attack are listed, three per row in fielding order;
                    // those already in the army are drawn in the large font and counted toward the
                    // stage limit from attackCosts.
                    int selected = 0;
                    for (int z = 0; z < 9; z++) {
                        if (canAttackSlots[z]) {
                            // readyLine counts listed units, not slot indices, so gaps in
                            // canAttackSlots don't leave holes in the grid.
                            int x = readyLine % 3 == 2 ? 86 : 14 + readyLine % 3 * 36;
                            if (armySlots[z]) {
                                largeFont.drawString(g, x, 32 + readyLine / 3 * 13, GameStrings.pilotNames[playerUnits[z].pilotId]);
                                selected++;
                            } else {
                                textWrapper.drawString(g, x, 33 + readyLine / 3 * 13, GameStrings.pilotNames[playerUnits[z].pilotId]);
                            }
                            readyLine++;
                        }
                    }

                    // attackCosts is indexed by currentStage, so currentStage must stay within its
                    // length.
                    textWrapper.drawAligned(g, 100, 70, selected + " / " + attackCosts[currentStage], (byte) 1);
                    menuItemIndex = 4;
                    if (mode == 5) {
                        String[] wrappedConfirm = textWrapper.wrap("Are you sure to launch?".toCharArray(), 90);
                        MapData.drawDialog(g, 14, 50, 100, 60);
                        drawPanel(g, 44, 80 + (cursorY - 1) * 11, 43);
                        textWrapper.drawString(g, 58, 82, "YES");
                        textWrapper.drawString(g, 58, 93, "NO");
                        for (int z = 0; z < wrappedConfirm.length; z++) {
                            textWrapper.drawAligned(g, 64, 62 + z * 8, wrappedConfirm[z], (byte) 1);
                        }
                    }
            }

            if (cursorY == 0) {
                // The arrow pair brackets the active tab icon; the tabs are 12 pixels apart
                // starting at x 35, and the left arrow is moved back by its own sprite height.
                MapData.drawSprite(g, 17, 35 + menuItemIndex * 12 - MapData.frameHeights[17] - tick % 3, 20);
                MapData.drawSprite(g, 18, 35 + (menuItemIndex + 1) * 12 + tick % 3, 20);
            }
        }

        // Only story, name entry and stage map draw the bottom banner with the two soft-key
        // labels.
        if (mode == 11 || mode == 12 || mode == 14) {
            drawBanner(g, str, menuHeading);
        }
    }

}
