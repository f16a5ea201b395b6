import data.GameStrings;

/**
 * Battle map screen: draws the terrain grid, units, HP bars and AP labels, the status bar with
 * minimap and unit counts, menu lists and dialog boxes. Drawing assumes a 128x128 pixel screen,
 * map cells 21 pixels wide and 18 tall, and a 7-row view.
 */
public final class BattleScreen implements Font {
    public static final byte[][] BIT_TABLE;
    public static final int[] gridTable;
    public static byte[] cellFlags;
    public static boolean debugMode;
    public static boolean settingEnabled;
    public static final TextWrapper textWrapper;
    public static final TextWrapper smallFont;
    public static final TextWrapper largeFont;
    public int cursorIndex;
    public int moveCost;
    public boolean othersExhausted;
    public short armor;
    public int frame;
    public int animStep;
    public int scrollOffset;
    public int cursorX;
    public int cursorY;
    public int mapHeight;
    public int mapWidth;
    public int clearedCount;
    public boolean[] cleared = new boolean[8];
    public static int currentStage;
    public byte mode;
    /**
     * Path cells for a moving unit; the move animation reads index cursorIndex + 1, so the path
     * holds at most 23 steps.
     */
    public int[] pathX = new int[24];
    public int[] pathY = new int[24];
    public int[] counters = new int[2];
    public int[] confirmedCell = new int[2];
    private byte turnSide;
    private byte actionSlot;
    private Unit selectedUnit;
    private byte actionItem;
    public byte actionKind;
    public Unit targetUnit;
    public int baseHp;
    public int targetIndex;
    private byte activeAction;
    private boolean[] armySlots;
    private static byte phase2;
    private int cursorMode = 1;
    private int scrollOffset2;
    private byte[] terrainBuf;
    private short[] tileCodes;
    private boolean[] revealed;
    private boolean[] highlighted;
    /**
     * Player units are indexed 0..8 and enemy units 0..39; the draw loops use these sizes as fixed
     * bounds.
     */
    public Unit[] playerUnits = new Unit[9];
    public Unit[] enemyUnits = new Unit[40];
    public String message = "";
    public int secondaryUnit;
    public byte animationState;
    public int actionDelay;
    public int actionStartTime;
    public String[] menuItems;
    public int lineCount;
    public byte direction;
    public int viewX;

    /**
     * Draws a scrolling item list, showing lineCount rows from viewX with a row spacing of
     * direction. When z2 is false, every y position is shifted down by 128 minus the portrait
     * height minus 2, so the list sits against the bottom of the screen.
     */
    private void drawItemList(Graphics graphics, boolean z, boolean z2, byte b) {
        int i = 1;
        int i2 = 3;
        int i3 = 4;
        int i4 = 25;
        if (!z2) {
            int i5 = 128 - Sprites.heights[Sprites.portraitSprites[b]] - 2;
            i = 1 + i5;
            i2 = 3 + i5;
            i3 = 4 + i5;
            i4 = 25 + i5;
        }
        int i6 = z ? 33 : 9;
        int i7 = z ? 121 : 2;
        graphics.reset();
        graphics.setColor(2370871);
        graphics.fillRect(0, 0, 128, 33);
        if (z) {
            Sprites.drawPortrait(graphics, b, 1, i, 11849164);
            largeFont.drawAligned(graphics, 16, i + 27, GameStrings.pilotNames[b], (byte) 1);
        }
        // Stops at whichever comes first, the end of menuItems or the last visible row, so a short
        // list never indexes past its length.
        for (int i8 = viewX; i8 < menuItems.length && i8 < lineCount + viewX; i8++) {
            smallFont.drawString(graphics, i6, i2 + direction * (i8 - viewX), menuItems[i8]);
        }
        // The up and down arrows bob by frame % 3 (0..2 pixels). The up arrow shows only after
        // scrolling, and the down arrow only while items remain below the view.
        if (viewX != 0) {
            Sprites.drawSprite(graphics, 23, i7, i3 - frame % 3);
        }
        if (viewX + lineCount < menuItems.length) {
            Sprites.drawSprite(graphics, 24, i7, i4 + frame % 3);
        }
    }

    /**
     * Speech box with portrait and pilot name. Text is wrapped to 70 pixels, and the box grows 10
     * pixels per wrapped line plus 4 of padding, so 3 lines give a height of 34. z puts the
     * portrait at x 11 and the box at x 44; otherwise the portrait is at x 90 and the box at x 11.
     */
    private static void drawTitle(Graphics graphics, boolean z, int i, byte b, String text) {
        String[] wrappedLines = textWrapper.wrap(text.toCharArray(), 70);
        int i3;
        int i4;
        if (z) {
            i3 = 11;
            i4 = 44;
        } else {
            i3 = 90;
            i4 = 11;
        }
        int i5 = i4;
        graphics.setColor(16777215);
        graphics.fillRect(i5, i, 75, (wrappedLines.length * 10) + 4);
        Sprites.drawPortrait(graphics, b, i3, i + 2, 11849164);
        largeFont.drawAligned(graphics, i3 + 14, i + 2 + 27, GameStrings.pilotNames[b], (byte) 1);
        for (int i6 = 0; i6 < wrappedLines.length; i6++) {
            textWrapper.drawString(graphics, i5 + 3, i + 3 + (i6 * 10), wrappedLines[i6]);
        }
    }

    /**
     * Draws credit-style scrolling lines, one row spacing below y i2. direction must be nonzero,
     * because it is used as a modulus.
     */
    private void drawLines(Graphics graphics, int i, int i2) {
        // The offset runs from 0 toward -(direction - 1), one pixel every two frames, then wraps.
        // With direction 10, frame 25 gives -(12 % 10) = -2.
        int i4 = -(frame / 2) % direction;
        for (int i3 = viewX; i3 < viewX + lineCount && i3 < menuItems.length; i3++) {
            textWrapper.drawString(graphics, i + 4, i2 + i4 + ((i3 - viewX + 1) * direction), menuItems[i3]);
        }
        // These bars cover the top and bottom edges with the current colour, hiding text as it
        // scrolls in or out.
        graphics.fillRect(i + 4, i2, 100, (direction / 2) + 4);
        graphics.fillRect(i + 4, i2 + (direction * lineCount), 100, (direction / 2) + 4);
    }

    /**
     * Gauge for a percentage i3. The empty part is cut from the right end of the 15-pixel bar; at
     * 60 percent, (40 * 15) / 100 = 6 pixels starting at x i + 18.
     */
    private static void drawGauge(Graphics graphics, int i, int i2, int i3) {
        Sprites.drawSprite(graphics, 68, i, i2);
        graphics.reset();
        graphics.setColor(5990258);
        graphics.fillRect(i + 8, i2 + 1, 17, 5);
        graphics.setColor(16763904);
        graphics.fillRect(i + 9, i2 + 2, 15, 3);
        graphics.setColor(2438209);
        // Values above 100 give a negative width, and values below 0 give a width greater than 15.
        graphics.fillRect((i + 24) - ((((100 - i3) * 15) / 100)), i2 + 2, ((100 - i3) * 15) / 100, 3);
    }

    private void drawStatus(Graphics graphics) {
        graphics.reset();
        graphics.setColor(2370871);
        graphics.fillRect(0, 0, 128, 12);
        graphics.fillRect(0, 106, 128, 22);
        graphics.setColor(5923699);
        graphics.fillRect(30, 108, 97, 19);
        graphics.setColor(1120288);
        graphics.fillRect(31, 109, 95, 17);
        graphics.setColor(130814);
        graphics.fillRect(4, 3, 5, 5);
        graphics.setColor(16646654);
        graphics.fillRect(70, 3, 5, 5);
        smallFont.drawString(graphics, 3, 110, "TURN");
        // Adding 1000 and dropping the first digit zero-pads the turn number to three digits, so
        // turn 7 shows as "007". Turns of 1000 or more show only their last three digits.
        String i2 = "" + (1000 + cursorMode);
        smallFont.drawString(graphics, 3, 118, "" + i2.substring(1));
        // Minimap of 3 pixels per cell. Row 0 is skipped, so map row 1 is drawn at the top of the
        // minimap.
        for (int i3 = 1; i3 < mapHeight; i3++) {
            for (int i4 = 0; i4 < mapWidth; i4++) {
                if (toTerrainType(tileCodes[indexOf(i4, i3)]) == 3) {
                    graphics.setColor(130814);
                    graphics.fillRect(31 + (i4 * 3), 109 + ((i3 - 1) * 3), 2, 2);
                }
                if (toTerrainType(tileCodes[indexOf(i4, i3)]) == 4) {
                    graphics.setColor(16646654);
                    graphics.fillRect(31 + (i4 * 3), 109 + ((i3 - 1) * 3), 2, 2);
                }
                // While a move range is shown, it marks reachable cells (tile code -1) and the
                // selected unit's own cell. selectedUnit must not be null in these modes.
                if (mode == 3 || mode == 14 || (mode == 0 && animStep == 10)) {
                    graphics.setColor(16711169);
                    if (((i4 == selectedUnit.gridX && i3 == selectedUnit.gridY)
                            || tileCodes[indexOf(i4, i3)] == -1)
                            && cellFlags[indexOf(i4, i3)] != -1) {
                        graphics.fillRect(31 + (i4 * 3), 109 + ((i3 - 1) * 3), 2, 2);
                    }
                }
            }
        }

        int under = 0;
        // Only occupied army slots with a living unit are counted; an unused slot's unit is never
        // read.
        for (int i6 = 0; i6 < 9; ++i6) {
            if (armySlots[i6] && !playerUnits[i6].dead) {
                ++under;
            }
        }
        // Same zero-padding as the turn count, here to two digits.
        String i8 = "" + (100 + under);
        smallFont.drawString(graphics, 11, 2, "PLAYER: " + i8.substring(1));
        int under2 = 0;
        for (int i12 = 0; i12 < 40; ++i12) {
            if (enemyUnits[i12] != null && !enemyUnits[i12].dead) {
                ++under2;
            }
        }
        String i10 = "" + (100 + under2);
        smallFont.drawString(graphics, 77, 2, "ENEMY: " + i10.substring(1));
    }

    private void drawTerrain(Graphics graphics) {
        int i2;
        // The first visible column is the scroll offset divided by the 21-pixel cell width,
        // clamped at 0 for a negative scroll.
        if ((i2 = scrollOffset2 / 21) < 0) {
            i2 = 0;
        }
        for (int i3 = 0; i3 < 7; i3++) {
            for (int i4 = i2; i4 < i2 + 8; i4++) {
                if (i4 < mapWidth) {
                    if ((21 * i4) - scrollOffset2 < 128) {
                        Sprites.drawTile(graphics, currentStage, Sprites.groundLayer, scrollOffset2, i4, i3);
                    }
                    // An overlay image is drawn only on revealed cells whose terrain value is 0 or
                    // 1.
                    if (revealed[indexOf(i4, i3)]) {
                        if (terrainBuf[indexOf(i4, i3)] == 0 || terrainBuf[indexOf(i4, i3)] == 1) {
                            graphics.reset();
                            graphics.drawImage(31, (21 * i4) - scrollOffset2, 0 + (i3 * 18));
                        }
                    }
                }
            }
        }
    }

    private void drawUnits(Graphics graphics) {
        int i2;
        // This starts three columns left of the view, and the loops span 11 columns, so sprites
        // anchored in earlier cells but overlapping the view are still drawn.
        if ((i2 = (scrollOffset2 / 21) - 3) < 0) {
            i2 = 0;
        }
        graphics.reset();
        for (int i5 = 0; i5 < 7; i5++) {
            for (int i6 = i2; i6 < i2 + 8 + 3; i6++) {
                // Move-range highlight, using the same cell test as the minimap.
                if ((mode == 3 || mode == 14 || (mode == 0 && animStep == 10))
                        && i6 < mapWidth && ((i6 == selectedUnit.gridX && i5 == selectedUnit.gridY)
                                || tileCodes[indexOf(i6, i5)] == -1)
                        && (21 * i6) - scrollOffset2 < 128 && !(cellFlags[indexOf(i6, i5)] == -1)) {
                    Sprites.drawSprite(graphics, 32, (21 * i6) - scrollOffset2, 0 + (i5 * 18));
                }
                if (mode == 5 && i6 < mapWidth && (i6 * 21) - scrollOffset2 < 128 && isTargetInRange(i6, i5, counters[0], counters[1], actionItem, false)) {
                    Sprites.drawSprite(graphics, 33, i6 * 21 - scrollOffset2, 0 + i5 * 18);
                }
            }
        }
        for (int i7 = 0; i7 < 7; i7++) {
            for (int i8 = i2; i8 < i2 + 8 + 3; i8++) {
                if (i8 < mapWidth && (i8 * 21) - scrollOffset2 < 128) {
                    byte b = toTerrainType(tileCodes[indexOf(i8, i7)]);
                    if (b == 2 || b == 1 || b == 0) {
                        Sprites.drawTile(graphics, currentStage, Sprites.buildingLayer, scrollOffset2, i8, i7);
                        if (b == 2) {
                            Sprites.drawSprite(graphics, 67, ((21 * (i8 + 1)) - scrollOffset2 + 0) - 7, 0 + (i7 * 18) + 4);
                        } else if (b == 0) {
                            Sprites.drawSprite(graphics, 66, ((21 * (i8 + 1)) - scrollOffset2 + 0) - 7, 0 + (i7 * 18) + 4);
                        }
                    }
                    if (mode == 0 || mode == 5 || mode == 3 || mode == 14) {
                        if (i8 == cursorX && i7 == cursorY && phase2 == 0) {
                            graphics.reset();
                            Sprites.drawSprite(graphics, 30, (cursorX * 21) - scrollOffset2, 0 + (cursorY * 18));
                        }
                    }
                    if (b == 3 || b == 4) {
                        byte toTerrainOffset = toTerrainOffset(tileCodes[indexOf(i8, i7)]);
                        // Terrain type 3 picks playerUnits and type 4 picks enemyUnits; the offset
                        // taken from the tile code indexes that array.
                        Unit unit = (toTerrainType(tileCodes[indexOf(i8, i7)]) == 3 ? playerUnits : enemyUnits)[toTerrainOffset];
                        boolean drawUnIt = true;
                        // The moving unit is hidden on its own cell, because the path loop below
                        // draws it between cells.
                        if (turnSide == b && actionSlot == toTerrainOffset && (mode == 6 || mode == 15)) {
                            drawUnIt = false;
                        }
                        // While that unit is selected, it blinks by hiding one frame in eight.
                        if ((mode == 5 || mode == 3 || mode == 14) && turnSide == b && actionSlot == toTerrainOffset && frame % 8 == 0) {
                            drawUnIt = false;
                        }
                        if (drawUnIt) {
                            int cx = ((21 * i8) - scrollOffset2) + 10;
                            int cy = 0 + ((i7 + 1) * 18);
                            int i13 = Sprites.frameIndex[unit.spriteSet][0];
                            if (unit.pose == 31) {
                                unit.draw(graphics, unit.pose, cx, cy);
                            }
                            graphics.reset();
                            graphics.setColor(0);
                            graphics.fillRect((cx - 11), (cy - 6) - Sprites.frameHeights[i13], 22, 3);
                            if (b == 3) {
                                graphics.setColor(65535);
                            } else {
                                graphics.setColor(16711680);
                            }
                            // A living unit always shows at least one pixel of HP bar, even when
                            // integer division rounds its width to 0.
                            if (unit.hp != 0) {
                                graphics.fillRect((cx - 11) + 1, (cy - 5) - Sprites.frameHeights[i13], 1, 1);
                            }
                            // Bar width is 20 * hp / maxHp; for example, 7 of 10 HP gives 14
                            // pixels. maxHp must not be 0.
                            graphics.fillRect((cx - 11) + 1, (cy - 5) - Sprites.frameHeights[i13], (20 * unit.hp) / unit.maxHp, 1);
                            boolean showAP = false;
                            if ((mode == 0 && animStep == 10 && i8 == cursorX && i7 == cursorY) ||
                                    (((mode == 3 || mode == 5 || mode == 1 || mode == 14) && toTerrainOffset == actionSlot && turnSide == b)
                                            || mode == 21 && ((turnSide == b && actionSlot == toTerrainOffset) || ((actionKind == b) && targetIndex == toTerrainOffset)))) {
                                showAP = true;
                            }
                            // Units in state 5 never show an AP label, whatever the mode.
                            if (unit.state == 5) {
                                showAP = false;
                            }
                            if (showAP && (cx + largeFont.stringWidth("AP " + unit.ap) > 0 && cx < 128)) {
                                largeFont.drawAligned(graphics, cx, ((cy - 4) - Sprites.frameHeights[i13]) - largeFont.getHeight(), "AP " + unit.ap, (byte) 1);
                            }
                        }
                    }
                    if (b == 4) {
                        byte toTerrainOffset = toTerrainOffset(tileCodes[indexOf(i8, i7)]);
                        Unit unit = enemyUnits[toTerrainOffset];
                        if (unit.state == 5) {
                            if (i8 == cursorX && i7 == cursorY) {
                                graphics.reset();
                                Sprites.drawSpriteTransformed(graphics, 30, (cursorX * 21) - scrollOffset2, 0 + (cursorY * 18), 0);
                            }
                        }
                    }
                }
                if (mode == 6 || mode == 15) {
                    if (pathX[cursorIndex] == i8 && pathY[cursorIndex] == i7) {
                        int i14;
                        int i15;
                        // The step direction comes from comparing with the next path cell. Equal
                        // cells fall through to moving up (i15 = -1).
                        if (pathX[cursorIndex] < pathX[cursorIndex + 1]) {
                            i14 = 1;
                            i15 = 0;
                        } else if (pathX[cursorIndex] > pathX[cursorIndex + 1]) {
                            i14 = -1;
                            i15 = 0;
                        } else if (pathY[cursorIndex] < pathY[cursorIndex + 1]) {
                            i14 = 0;
                            i15 = 1;
                        } else {
                            i14 = 0;
                            i15 = -1;
                        }
                        int i9 = i15;
                        // The sprite slides half a cell per frame, so frame should run from 0 to 2
                        // for one step.
                        int i19 = pathX[cursorIndex] * 21 - scrollOffset2 + 10 + frame * i14 * 21 / 2;
                        int i20 = 0 + (pathY[cursorIndex] + 1) * 18 + frame * (i9 * 18) / 2;
                        int i13 = Sprites.frameIndex[selectedUnit.spriteSet][1];
                        selectedUnit.draw(graphics, selectedUnit.pose, i19, i20);
                        graphics.reset();
                        graphics.setColor(0);
                        graphics.fillRect(i19 - 11, i20 - 6 - Sprites.frameHeights[i13], 22, 3);
                        if (turnSide == 3) {
                            graphics.setColor(65535);
                        } else {
                            graphics.setColor(16711680);
                        }
                        if (selectedUnit.hp != 0) {
                            graphics.fillRect(i19 - 11 + 1, i20 - 5 - Sprites.frameHeights[i13], 1, 1);
                        }
                        graphics.fillRect(i19 - 11 + 1, i20 - 5 - Sprites.frameHeights[i13], (20 * selectedUnit.hp) / selectedUnit.maxHp, 1);
                    }
                }

            }

            // Area-effect marker: one is drawn at targetIndex, decoded as column targetIndex %
            // mapWidth and row targetIndex / mapWidth, and one on every highlighted cell.
            if (animationState == 18) {
                Sprites.drawSpriteAnchored(graphics, 18, targetIndex % mapWidth * 21 - scrollOffset2 + 10, 0 + (targetIndex / mapWidth + 1) * 18, 0);
                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapWidth; col++) {
                        if (highlighted[indexOf(col, row)]) {
                            Sprites.drawSpriteAnchored(graphics, 18, ((col * 21) - scrollOffset2) + 10, 0 + ((row + 1) * 18), 0);
                        }
                    }
                }
            }
            // Second pass per row: unit poses other than 31, 32 and 33 are drawn after the row's
            // bars and overlays, so they appear on top.
            for (int i16 = i2; i16 < i2 + 8 + 3; i16++) {
                if (i16 < mapWidth) {
                    int i17 = (21 * i16) - scrollOffset2 + 10;
                    int i18 = 0 + ((i7 + 1) * 18);
                    byte b2 = toTerrainType(tileCodes[indexOf(i16, i7)]);
                    if (b2 == 4 || b2 == 3) {
                        Unit unit2 = (b2 == 4 ? enemyUnits : playerUnits)[toTerrainOffset(tileCodes[indexOf(i16, i7)])];
                        if (unit2.pose != 31 && unit2.pose != 33 && unit2.pose != 32) {
                            unit2.draw(graphics, unit2.pose, i17, i18);
                        }
                    }
                }
            }
            if (mode == 20 || mode == 7) {
                // decides which of the two units fires the projectile
                boolean swapped = targetUnit != null && targetUnit.kind == 5 && activeAction != -1
                        && (Sprites.actionTypes[activeAction] == 0 || Sprites.actionTypes[activeAction] == 1)
                        ? mode == 20 : mode == 7;
                Unit target;
                Unit shooter;
                byte action;
                if (!swapped) {
                    target = selectedUnit;
                    shooter = targetUnit;
                    action = activeAction;
                } else {
                    target = targetUnit;
                    shooter = selectedUnit;
                    action = actionItem;
                }
                // The projectile shows only for action 6, from actionStartTime until actionDelay.
                // actionDelay must differ from actionStartTime, because their difference is a
                // divisor below.
                if (actionStartTime != -1 && frame < actionDelay && action == 6) {
                    boolean z = true;
                    int targetX;
                    int targetY;
                    // Actions that do not target a unit aim at the cell encoded in targetIndex.
                    if (actionKind != 4 && actionKind != 3) {
                        targetX = targetIndex % mapWidth;
                        targetY = targetIndex / mapWidth;
                    } else {
                        targetX = target.gridX;
                        targetY = target.gridY;
                    }
                    // The main axis of travel is the larger distance. On that axis the projectile
                    // moves half a cell per frame, and on the other it is interpolated so it
                    // reaches the target row or column by actionDelay.
                    if (Math.abs(shooter.gridY - targetY) > Math.abs(targetX - shooter.gridX)) {
                        z = false;
                    }
                    // Mirrors the sprite when firing to the left.
                    int i24 = shooter.gridX <= targetX ? 0 : 1;
                    int i25;
                    int i26;
                    if (z) {
                        int i27 = 1;
                        if (shooter.gridX > targetX) {
                            i27 = -1;
                        }
                        i25 = i27 * (frame - actionStartTime) * 21 / 2 + shooter.gridX * 21 + 10 - scrollOffset2;
                        i26 = (targetY - shooter.gridY) * (frame - actionStartTime) * 18 / (actionDelay - actionStartTime) + shooter.gridY * 18 + 0 - 5;
                    } else {
                        int i28 = 1;
                        if (shooter.gridY > targetY) {
                            i28 = -1;
                        }
                        i26 = i28 * (frame - actionStartTime) * 18 / 2 + shooter.gridY * 18 + 9 + 0 - 5;
                        i25 = (targetX - shooter.gridX) * (frame - actionStartTime) * 21 / (actionDelay - actionStartTime) + shooter.gridX * 21 - scrollOffset2;
                    }
                    Sprites.drawSpriteMirrored(graphics, 72, i25, i26, i24);
                }
            }
        }
        graphics.reset();
        // The status marker above units (sprite 69) is shown only for the side given by phase2: 0
        // for the player, 1 for the enemy.
        if (phase2 == 0) {
            for (int i = 0; i < 9; ++i) {
                if (!(!armySlots[i] || playerUnits[i].dead)) {
                    if (playerUnits[i].status == 2) {
                        int px = (21 * playerUnits[i].gridX) - scrollOffset2 + 10 + 6;
                        int py = 0 + ((playerUnits[i].gridY + 1) * 18) - 15;
                        if (!Sprites.isOutOfView(px, py, Sprites.widths[69], Sprites.heights[69])) {
                            Sprites.drawSprite(graphics, 69, px, py);
                        }
                    }
                }
            }
        } else if (phase2 == 1) {
            for (int i = 0; i < 40; ++i) {
                if (!(enemyUnits[i] == null || enemyUnits[i].dead)) {
                    if (enemyUnits[i].status == 2) {
                        int px = (21 * enemyUnits[i].gridX) - scrollOffset2 + 10 + 6;
                        int py = 0 + ((enemyUnits[i].gridY + 1) * 18) - 15;
                        if (!Sprites.isOutOfView(px, py, Sprites.widths[69], Sprites.heights[69])) {
                            Sprites.drawSprite(graphics, 69, px, py);
                        }
                    }
                }
            }
        }
    }

    /**
     * Letterbox bars of the given size are drawn at the top, each ending in thin lines one pixel
     * apart. The bottom bars are drawn only when size is greater than 5; otherwise the first
     * height would be 0 or negative. The colour is left set for the caller.
     */
    private static void drawFrame(Graphics graphics, int size) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, size - 5);
        graphics.fillRect(0, size - 4, 128, 2);
        graphics.fillRect(0, size - 1, 128, 1);
        if (size > 5) {
            graphics.fillRect(0, 128 - size + 5, 128, size - 5);
            graphics.fillRect(0, (128 - size) + 2, 128, 2);
            graphics.fillRect(0, 128 - size, 128, 1);
        }
        graphics.setColor(3552822);
    }

    /**
     * Three stat rows, 9 pixels apart, with values right-aligned at x + 47. When showOpts is true,
     * each row also shows its bonus in brackets to the right.
     */
    private static void drawUnitStats(Graphics g, int x, int y, Unit u, boolean showOpts) {
        textWrapper.drawString(g, x, y, "HP");
        textWrapper.drawAligned(g, x + 47, y, "" + u.hp, (byte) 2);
        textWrapper.drawString(g, x, y + 9, "Atk");
        textWrapper.drawAligned(g, x + 47, y + 9, "" + u.attack, (byte) 2);
        textWrapper.drawString(g, x, y + 18, "Spd");
        textWrapper.drawAligned(g, x + 47, y + 18, "" + u.speed, (byte) 2);
        g.setColor(12439254);
        for (int i = 0; i < 3; ++i) {
            g.drawLine(x - 3, y + 7 + (i * 9), x + 73, y + 7 + (i * 9));
        }
        if (showOpts) {
            for (int i = 0; i < 3; ++i) {
                textWrapper.drawString(g, x + 50, y + (i * 9), "[");
                textWrapper.drawString(g, x + 70, y + (i * 9), "]");
            }
            textWrapper.drawString(g, x + 53, y, "+ " + u.hpBonus);
            textWrapper.drawString(g, x + 53, y + 9, "+ " + u.attackBonus);
            textWrapper.drawString(g, x + 53, y + 18, "+ " + u.speedBonus);
        }
    }

    /**
     * Panel with sprite 25 as its caps: the mirrored cap is on the left and the plain cap on the
     * right. The middle is filled between them, so partsTotal must be at least twice the cap
     * width. Despite the names, selectedUnit is the x position and mods is the y position.
     */
    public static void drawPanel(Graphics g, int selectedUnit, int mods, int partsTotal) {
        Sprites.drawSpriteMirrored(g, 25, selectedUnit, mods, 1);
        Sprites.drawSprite(g, 25, (selectedUnit + partsTotal) - Sprites.widths[25], mods);
        g.reset();
        g.setColor(46847);
        g.fillRect(selectedUnit + Sprites.widths[25], mods + 1, partsTotal - (Sprites.widths[25] * 2), 10);
        g.setColor(7196662);
        g.fillRect(selectedUnit + Sprites.widths[25], mods + 2, partsTotal - (Sprites.widths[25] * 2), 8);
    }

}
