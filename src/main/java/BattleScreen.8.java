import data.GameStrings;

public final class BattleScreen implements Font {

    public static final byte[] terrainDefense = {0, 0, 0, 0, 0};
    public static final byte[][] BIT_TABLE;
    public static final int[] gridTable;
    public static boolean debugMode;
    public static boolean musicOn;
    public static final TextWrapper textWrapper;
    public static final TextWrapper smallFont;
    public static final TextWrapper largeFont;
    private TextWrapper fontLabel;
    public int baseHp;
    public boolean dirty;
    public int frame;
    public int animStep;
    public int counter;
    public boolean needsRedraw = true;
    public int cursorX;
    public int cursorY;
    public int menuCursor;
    public int mapHeight;
    public int mapWidth;
    public static int currentStage;
    public byte phase;
    public byte mode;
    public int[] confirmedCell = new int[2];
    private byte turnSide;
    private Unit selectedUnit;
    private byte actionItem;
    public byte actionKind;
    public Unit targetUnit;
    public int targetIndex;
    private byte activeAction;
    private int[] damageDealt = new int[12];
    private boolean[] armySlots;
    private static byte phase2;
    private int turnCount = 1;
    private int mapOffsetX;
    private byte[] terrainBuf;
    private short[] tileCodes;
    public Unit[] playerUnits = new Unit[9];
    public Unit[] enemyUnits = new Unit[40];
    public String message = "";
    public int defeats;
    public byte[] continuesLeft = new byte[8];
    public int rankScore;
    public int bonusScore;
    public int actionDelay;
    public boolean actionBlocked;
    public boolean autoPlay = false;
    public Unit[] battleLog = new Unit[12];
    public byte deadCount;
    public int[] dustPosX = new int[10];
    public int[] dustPosY = new int[10];
    public byte[] itemIds = new byte[12];
    public byte[] itemCounts = new byte[12];
    public int bonusPoints;
    public byte frameSet;
    public boolean helpShown = false;

    /**
     * Returns the displayed hit percentage, clamped to 0..100, so the cast to byte is lossless.
     * Pass reward=false for the selected unit attacking the target, and reward=true for the
     * target's counter-attack. Example: table value 0, skill 12 against 7, terrain 0, distance 2
     * gives 100 + 5 - 6 = 99.
     */
    private byte computeHitChance(byte i, Unit att, Unit def, boolean reward) {
        int sv;
        // The -1 values mean "no such unit on the field" and switch off the matching bonus further
        // down.
        int by = -1;
        int bx = -1;
        int my = -1;
        int mx = -1;
        // position of the first player unit, if it is still on the field
        if (!playerUnits[0].dead) {
            bx = playerUnits[0].col;
            by = playerUnits[0].row;
        }
        // The distance penalty uses the selected unit and the target, not att and def. Because
        // Manhattan distance is symmetric, both directions of an exchange get the same 3 points
        // per cell.
        sv = 100 + MapData.soundTable[i] + att.skill - def.skill - terrainDefense[terrainBuf[indexOf(def.col, def.row)]]
                - (Math.abs(selectedUnit.col - targetUnit.col) + Math.abs(selectedUnit.row - targetUnit.row)) * 3;
        if (def.type == 4) {
            sv = sv - 15;
        }
        // first deployed unit of class 1 that is still on the field
        for (int j = 0; j < 9; j++) {
            if (armySlots[j] && playerUnits[j].type == 1 && !playerUnits[j].dead) {
                mx = playerUnits[j].col;
                my = playerUnits[j].row;
                break;
            }
        }
        // Only applies when neither side is class 1 itself. The acting side gains +10 near that
        // unit, while a defender near it costs the attacker 10.
        if (mx != -1 && att.type != 1 && def.type != 1) {
            // This test picks out the player side's action: turnSide 3 on the forward attack, or
            // turnSide 4 on a counter.
            if ((!reward && turnSide == 3) ||
                    (reward && turnSide == 4)) {
                if (Math.abs(att.col - mx) + Math.abs(att.row - my) <= 3) {
                    sv = sv + 10;
                }
            } else {
                if (Math.abs(def.col - mx) + Math.abs(def.row - my) <= 3) {
                    sv = sv - 10;
                }
            }
        }
        // support from the first player unit, scaled by the affinity of the unit next to it
        if ((!reward && turnSide == 3) ||
                (reward && turnSide == 4)) {
            short tp = att.affinity;
            if (bx != -1 &&
                    att.type != 0 &&
                    Math.abs(bx - att.col) + Math.abs(by - att.row) <= 3 && tp > 25) {
                if (tp <= 50) {
                    sv = sv + 10;
                } else if (tp <= 75) {
                    sv = sv + 20;
                } else {
                    sv = sv + 30;
                }
            }
        } else {
            short tp = def.affinity;
            if (bx != -1 &&
                    def.type != 0 &&
                    Math.abs(bx - def.col) + Math.abs(by - def.row) <= 3 && tp > 25) {
                if (tp <= 50) {
                    sv = sv - 5;
                } else if (tp <= 75) {
                    sv = sv - 10;
                } else {
                    sv = sv - 15;
                }
            }
        }
        // Clamp after every modifier so the later adjustments can push the value past either
        // bound.
        if (sv > 100) {
            sv = 100;
        }
        if (sv < 0) {
            sv = 0;
        }
        return (byte) sv;
    }

    /**
     * Scales a raw damage value by class/weapon match and by defensive support, then adds a random
     * spread. The result can be up to a few points above the input even with no bonus.
     */
    private int applyDamageBonus(int i) {
        short tp;
        if (actionItem != 29) {
            // A doorTable value of 1 rewards class 6 and a value above 1 rewards class 7, each
            // with +20%. Example: 40 becomes 48. Item 29 is excluded before it reaches the table.
            if (MapData.doorTable[actionItem] == 1 && selectedUnit.type == 6
                    || MapData.doorTable[actionItem] > 1 && selectedUnit.type == 7) {
                i = i * 120 / 100;
            }
        }
        // Only during turnSide 4. A target within 3 cells of the first player unit with affinity
        // above 25 takes 95%, 90% or 80% damage. Integer division truncates, so 7 * 95 / 100 = 6.
        if (turnSide == 4 && !playerUnits[0].dead && targetUnit.type != 0 && Math.abs(playerUnits[0].col - targetUnit.col)
                + Math.abs(playerUnits[0].row - targetUnit.row) <= 3
                && (tp = targetUnit.affinity) > 25) {
            if (tp <= 50) {
                i = i * 95 / 100;
            } else if (tp <= 75) {
                i = i * 90 / 100;
            } else {
                i = i * 80 / 100;
            }
        }
        // random spread around the computed value
        if (i / 10 <= 2) {
            i += RandomUtil.nextInt((i / 5) * 2 + 1) - i / 10;
        } else {
            i += RandomUtil.nextInt((i / 10) * 2 + 1) - i / 10;
        }

        return i;
    }

    /**
     * Checks whether cell (x2,y2) can hit (x1,y1) with item i. With b set, the target unit's class
     * is used, for counter-attacks.
     */
    private boolean isTargetInRange(int x1, int y1, int x2, int y2, int i, boolean b) {
        Unit attacker = selectedUnit;
        if (b) {
            attacker = targetUnit;
        }

        // Item 29 uses fixed per-class patterns instead of the item tables. Offsets are measured
        // in the facing direction given by dir, so a pattern only reaches forward.
        if (i == 29) {
            // Facing is +1 when the cursor is at or right of x2, otherwise -1. It therefore
            // depends on the cursor, not on the unit.
            int dir = cursorX >= x2 ? 1 : -1;

            switch (attacker.type) {
                case 1:
                case 3:
                    if ((x1 - x2) * dir > 2 || (x1 - x2) * dir < 1) {
                        return false;
                    }
                    break;
                case 2:
                    // Classes 2 and 5 reach straight ahead along the row, or one cell forward on a
                    // diagonal next to it.
                    if ((x1 - x2) * dir < 1
                            || (x1 - x2) * dir > 4
                            || y2 != y1) {
                        if ((x1 - x2) * dir != 1
                                || Math.abs(y2 - y1) > 1) {
                            return false;
                        }
                    }
                    break;

                case 4:
                    if ((x1 - x2) * dir > 3
                            || (x1 - x2) * dir < 1
                            || Math.abs(y1 - y2) > 1) {
                        return false;
                    }
                    break;
                case 5:
                    if ((x1 - x2) * dir < 1
                            || (x1 - x2) * dir > 2
                            || y2 != y1) {
                        if ((x1 - x2) * dir != 1
                                || Math.abs(y2 - y1) > 1) {
                            return false;
                        }
                    }
                    break;
                case 6:
                    // Class 6 reaches all 8 neighbours in either direction, and also its own cell.
                    if (Math.abs(x1 - x2) > 1
                            || Math.abs(y1 - y2) > 1) {
                        return false;
                    }
                    break;
                case 7:
                    // Class 7 has a minimum distance of 3, so adjacent cells are never in range.
                    if ((x1 - x2) * dir > 5
                            || (x1 - x2) * dir < 3
                            || Math.abs(y1 - y2) > 1) {
                        return false;
                    }
                    break;
                case 8:
                    if ((x1 - x2) * dir > 6
                            || (x1 - x2) * dir < 2
                            || y2 != y1) {
                        return false;
                    }
                    break;
                default:
                    return false;
            }
        } else {
            // doorTable gives the maximum range and roomTable the minimum, both in cells.
            int rg = MapData.doorTable[i];

            // unit class 2 reaches one cell further with weapons of range above 1
            if (attacker.type == 2
                    && rg > 1) {
                rg++;
            }

            if (MapData.itemTable[i] == 1) {
                // straight line along a column or a row
                if ((x1 != x2
                        || Math.abs(y2 - y1) < MapData.roomTable[i]
                        || Math.abs(y2 - y1) > rg)
                        && (y1 != y2
                        || Math.abs(x2 - x1) < MapData.roomTable[i]
                        || Math.abs(x2 - x1) > rg)) {
                    return false;
                }
            } else if (MapData.itemTable[i] != 0
                    || (Math.abs(y2 - y1) + Math.abs(x2 - x1)) < MapData.roomTable[i]
                    || (Math.abs(y2 - y1) + Math.abs(x2 - x1)) > rg) {
                return false;
            }
        }
        return true;
    }

    /**
     * Track 4 plays while phase2 is 0. Otherwise track 1 plays for stages up to 6 and track 2
     * after that.
     */
    public static void playBattleMusic() {
        SoundManager.playTrack((phase2 == 0) ? 4
                : (currentStage <= 6) ? 1 : 2, false);
    }

    /**
     * Phases 1 and 3 share the loading screen. Other values draw nothing.
     */
    public final void drawScreen(Graphics g) {
        switch (this.phase) {
            case 0:
                drawTurnView(g);
                return;
            case 1:
            case 3:
                drawLoading(g);
                break;
            case 2:
                drawScreen2(g);
                return;
            default:
                break;
        }
    }

    private void drawTurnView(Graphics g) {
        int i;
        int redraw;
        int color;
        // the map is not repainted behind menus and the weapon selection screens
        if (this.mode == 1 && this.animStep >= 3
                || this.mode == 2
                || this.mode == 16
                || this.mode == 8
                || this.mode == 4
                || this.mode == 9) {
            redraw = 0;
        } else if (this.mode == 19
                || this.mode == 26) {
            redraw = 0;
        } else {
            redraw = 1;
        }

        // needsRedraw forces one full repaint even in menu modes, for example when a menu first
        // opens.
        if (redraw != 0 || this.needsRedraw) {
            this.needsRedraw = false;

            g.resetClip();
            if (currentStage != 2) {
                color = 6382687;
            } else {
                color = 15190891;
            }
            g.setColor(color);
            // Clears the whole 128x128 screen before the map is drawn. Map cells are 21 px wide
            // and 18 px tall, shifted left by mapOffsetX.
            g.fillRect(0, 0, 128, 128);

            drawTerrain(g);
            drawUnits(g);
            if (this.autoPlay && this.mode == 25) {
                for (i = 0; i < this.deadCount; i++) {
                    MapData.drawSprite(g, 17,
                            this.battleLog[i].col * 21 - this.mapOffsetX + 10,
                            0 + (this.battleLog[i].row + 1) * 18, 0);
                }
            }
            // animStep 10 marks the cursor as having settled, so the info window only appears
            // after movement ends.
            if ((this.mode == 0
                    || this.mode == 5
                    || this.mode == 3
                    || this.mode == 14)
                    && this.animStep == 10) {
                // info window for the unit under the cursor
                byte kind = tileOccupant(this.tileCodes[indexOf(this.cursorX, this.cursorY)]);
                byte idx = toTerrainOffset(this.tileCodes[indexOf(this.cursorX, this.cursorY)]);

                // Occupant kinds 3 and 4 select playerUnits and enemyUnits respectively, with idx
                // indexing that array.
                if (kind == 3 || kind == 4) {
                    g.resetClip();
                    int x = (this.cursorX + 1) * 21 - this.mapOffsetX - 21;
                    int k = x + 29;
                    int c = 0 + (this.cursorY - 2) * 18 - 20;
                    // A box that would start above the screen is moved 90 px down below the
                    // cursor.
                    if (c < 0) {
                        c += 90;
                        // On the right half the box is moved left of the cursor so it stays on the
                        // 128 px screen. k is the text centre, 29 px into the box.
                        if (x > 64) {
                            x = this.cursorX * 21
                                    - this.mapOffsetX - 58;
                            k = x + 29;
                        }
                        MapData.drawInfoBox(g, x, c);
                    } else {
                        if (x > 64) {
                            x = this.cursorX * 21
                                    - this.mapOffsetX - 58;
                            k = x + 29;
                        }
                        MapData.drawInfoBox(g, x, c);
                    }
                    String str1;
                    String name;

                    if (kind == 3) {
                        str1 = new StringBuffer().append("Hp ").append(this.playerUnits[idx].hp).append("/").append(this.playerUnits[idx].maxHp).toString();
                        name = GameStrings.pilotNames[this.playerUnits[idx].type];
                    } else {
                        // Hit points are hidden only when both values are 1000 or more.
                        if (this.enemyUnits[idx].maxHp < 1000
                                || this.enemyUnits[idx].hp < 1000) {
                            str1 = new StringBuffer().append("Hp ").append(this.enemyUnits[idx].hp).append("/")
                                    .append(this.enemyUnits[idx].maxHp).toString();
                        } else {
                            str1 = new StringBuffer().append("Hp ").append("???/???").toString();
                        }
                        name = GameStrings.pilotNames[this.enemyUnits[idx].type];
                    }
                    largeFont.drawAligned(g, k, c, name, (byte) 1);
                    textWrapper.drawAligned(g, k, c + 15, str1,
                            (byte) 1);
                }
            } else if (this.mode == 25
                    && !this.autoPlay) {
                int x = (this.cursorX + 1) * 21
                        - this.mapOffsetX - 21;
                int k = x + 29;
                int c = 0 + (this.cursorY - 2) * 18 - 20;
                if (c < 0) {
                    c += 90;
                    if (x > 64) {
                        x = this.cursorX * 21
                                - this.mapOffsetX - 58;
                        k = x + 29;
                    }
                    MapData.drawInfoBox(g, x, c);
                } else {
                    if (x > 64) {
                        x = this.cursorX * 21
                                - this.mapOffsetX - 58;
                        k = x + 29;
                    }
                    MapData.drawInfoBox(g, x, c);
                }
                largeFont.drawAligned(g, k, c,
                        new StringBuffer().append("DEFEATED!!").toString(), (byte) 1);
                textWrapper.drawAligned(g, k, c + 15,
                        new StringBuffer().append("SP +").append(this.bonusPoints).toString(), (byte) 1);
            } else if (this.mode == 7
                    || this.mode == 20
                    || this.mode == 22 && this.frame > 61) {
                if (this.actionKind == 2
                        || this.actionKind == 0) {
                    if (this.frame > this.actionDelay
                            && !this.actionBlocked) {
                        // targetIndex is a linear cell index, row * mapWidth + col. Example: with
                        // width 10, index 23 is column 3, row 2.
                        int k = this.targetIndex % this.mapWidth;
                        int l = this.targetIndex / this.mapWidth;
                        int x = k * 21
                                - this.mapOffsetX + 10;
                        int c = 0 + (l + 1)
                                * 18;
                        if (MapData.enemyTable[this.actionItem] == 0
                                || MapData.enemyTable[this.actionItem] == 1) {
                            if (this.actionItem == 0
                                    || this.actionItem == 11
                                    || this.actionItem == 13) {
                                MapData.drawSprite(g, 15, x, c,
                                        0);
                            } else if (this.actionItem == 1) {
                                MapData.drawSprite(g, 16, x, c, 0);
                            } else {
                                MapData.drawSpriteFrame(g, 9, 16, x, c,
                                        0);
                            }
                        }
                    }
                } else if (this.frame > this.actionDelay) {

                    boolean b0;
                    // decides which unit's weapon effect and damage figures are shown
                    if (this.targetUnit.type == 5
                            && this.activeAction != -1
                            && (MapData.enemyTable[this.activeAction] == 0
                            || MapData.enemyTable[this.activeAction] == 1)) {
                        b0 = (this.mode == 20);
                    } else {
                        b0 = (this.mode == 7 || this.mode == 22);
                    }
                    int k;
                    int l;
                    Unit unit;
                    byte weapon;
                    if (!b0) {
                        k = this.selectedUnit.col;
                        l = this.selectedUnit.row;
                        unit = this.selectedUnit;
                        weapon = this.activeAction;
                    } else {
                        k = this.targetUnit.col;
                        l = this.targetUnit.row;
                        unit = this.targetUnit;
                        weapon = this.actionItem;
                    }
                    int x = k * 21
                            - this.mapOffsetX + 10;
                    int c = 0 + (l + 1) * 18;
                    if (MapData.enemyTable[weapon] == 0
                            || MapData.enemyTable[weapon] == 1) {
                        if (weapon == 0
                                || weapon == 11
                                || weapon == 13) {
                            unit.drawEffect(g, 35, x,
                                    c);
                        } else if (weapon == 1) {
                            unit.drawEffect(g, 36, x,
                                    c);
                        } else {
                            unit.drawEffect(g, 37, x,
                                    c);
                        }
                    }
                    k = k * 21
                            - this.mapOffsetX;
                    l = 0 + (l + 1) * 18;
                    int b = l
                            - 12
                            - MapData.shapeAnchorY[25];
                    if (this.mode == 22) {
                        largeFont.drawAligned(g, k + this.itemIds[0],
                                b + this.itemCounts[0]
                                        - this.animStep * 2,
                                new StringBuffer().append(this.damageDealt[0]).append("").toString(), (byte) 1);
                    } else {

                        for (int j = 0; j < 12; j++) {
                            // Entry j starts 2 steps after entry j-1 and rises 2 px per step. It
                            // is drawn only once its value c is 3 or less.
                            c = this.animStep - j * 2;
                            if (c > 3) {
                                continue;
                            }
                            // -2 in damageDealt means a miss and -1 means the slot is unused.
                            if (this.damageDealt[j] == -2) {
                                largeFont.drawAligned(g, k + this.itemIds[j], b
                                                + this.itemCounts[j] - c
                                                * 2,
                                        new StringBuffer().append("miss").toString(), (byte) 1);
                            } else if (this.damageDealt[j] != -1) {
                                largeFont.drawAligned(g, k + this.itemIds[j], b
                                                + this.itemCounts[j] - c
                                                * 2,
                                        new StringBuffer().append(this.damageDealt[j]).append("").toString(), (byte) 1);
                            }
                        }
                    }
                }
            } else if (this.mode == 12) {
                drawRange(g);
            } else if (this.mode == 21) {
                g.resetClip();
                // Projectile interpolated from the selected unit to the target over 7 animation
                // steps. Step 7 lands on the target cell.
                MapData.drawIcon(g, 34, this.selectedUnit.col
                                        * 21 + this.animStep * (this.targetUnit.col
                                        - this.selectedUnit.col) * 21 / 7
                                        - this.mapOffsetX, this.selectedUnit.row * 18
                                        + this.animStep * (this.targetUnit.row
                                        - this.selectedUnit.row) * 18 / 7);
            } else if (this.mode == 22) {
                int x = 0;
                if (Math.abs(this.playerUnits[0].row - 3) > x) {
                    x = Math.abs(this.playerUnits[0].row - 3);
                }
                if (Math.abs((this.selectedUnit.row + 1) - 3) > x) {
                    x = Math.abs(this.selectedUnit.row - 3);
                }
                int k = 3 - x;

                // The frame slides in over frames 1..6 to a height of 18 px for each row of
                // clearance from row 3, then holds.
                x = this.frame <= 6 ? 18 * k
                        * this.frame / 6 : 18 * k;
                x -= 9;

                // Portrait cut-in runs until frame 28. The left portrait stops at frame 18 and the
                // right one at frame 25.
                if (this.frame < 29) {
                    if (this.frame > 6) {
                        g.drawImage(14, 0, (128 - MapData.imageHeights[14]) / 2);
                    }
                    int leftX = this.frame > 18 ? 3 : 3 + (18
                                    - this.frame) * 125 / 8;
                    int rightX = this.frame > 25 ? 35 : 35 + (25
                                    - this.frame) * 81 / 7;
                    if (this.frame > 18) {
                        g.resetClip();
                    }
                    MapData.drawPortrait(g, this.selectedUnit.type, rightX, 50,
                            11849164);
                    if (this.frame > 10) {
                        g.resetClip();
                    }
                    MapData.drawPortrait(g, 0, leftX, 50, 11849164);
                }

                // Dust is seeded once at frame 29. Each point lies 12..75 px right of the previous
                // one, wrapping at 128, in a band 12..43 px from the top.
                if (this.frame == 29) {
                    this.dustPosX[0] = GameCanvas.random(128);
                    this.dustPosY[0] = 12
                            + GameCanvas.random(32);
                    for (i = 1; i < 10; i++) {
                        this.dustPosX[i] = (this.dustPosX[i - 1]
                                + 12 + GameCanvas.random(64)) % 128;
                        this.dustPosY[i] = 12
                                + GameCanvas.random(32);
                    }
                }

                g.resetClip();
                if (k != 0) {
                    drawFrame(g, x);
                }
            }
            if (this.helpShown) {
                drawHelp(g);
            }
        }

        // The results screen is drawn over whatever the map pass left, whether or not the map was
        // repainted.
        if (this.mode == 23
                || this.mode == 24) {
            MapData.drawResultsBackground(g);
            g.drawImage(19, 14, 53);
            g.drawImageTransformed(19, 14 + MapData.imageWidths[19], 53, 1);
            textWrapper.drawText(g,
                    22,
                    59,
                    "Total turns:");
            textWrapper.drawText(g,
                    86,
                    59,
                    new StringBuffer().append(this.turnCount).append("").toString());
            smallFont.drawAligned(g,
                    64, 20, new StringBuffer().append("STAGE ").append(currentStage + 1).toString(), (byte) 1);

            if (this.mode == 23) {
                textWrapper.drawAligned(
                        g, 64, 36, "MISSION", (byte) 1);
                textWrapper.drawAligned(
                        g, 64, 44, "COMPLETED!!", (byte) 1);
                textWrapper.drawText(
                        g, 22, 69, "Defeats:");
                textWrapper.drawText(
                        g, 86, 69, new StringBuffer().append(this.defeats).append("").toString());
                textWrapper.drawText(
                        g, 22, 79, "Continue:");
                textWrapper.drawText(
                        g, 86, 79, new StringBuffer().append(this.continuesLeft[currentStage]).append("").toString());
                textWrapper.drawText(
                        g, 22, 89, "RANK:");
                // Each 20 points of rankScore is one rank, from icon 65 for 0..19 up to icon 61
                // for 80..99. From 100, or below 0, no icon is drawn.
                switch (this.rankScore / 20) {
                    case 0:
                        MapData.drawIcon(g, 65, 86, 89);
                        break;
                    case 1:
                        MapData.drawIcon(g, 64, 86, 89);
                        break;
                    case 2:
                        MapData.drawIcon(g, 63, 86, 89);
                        break;
                    case 3:
                        MapData.drawIcon(g, 62, 86, 89);
                        break;
                    case 4:
                        MapData.drawIcon(g, 61, 86, 89);
                        break;
                    default:
                        break;
                }
                textWrapper.drawText(
                        g, 22, 99, "Bonus:");
                textWrapper.drawText(
                        g, 86, 99, new StringBuffer().append(this.bonusScore).append("").toString());
            } else {
                textWrapper.drawAligned(
                        g, 64, 44, "MISSION FAILED!!", (byte) 1);

                textWrapper.drawText(
                        g, 39, 76, "Retry");
                textWrapper.drawText(
                        g, 39, 86, "Back to Title");
                // The cursor moves 10 px per entry. menuCursor 0 is Retry and 1 is Back to Title.
                MapData.drawIcon(g, 18, 31,
                        76 + this.menuCursor * 10);
            }
        }

        if ((this.mode == 1 && this.animStep >= 3
                || this.mode == 2
                || this.mode == 16
                || this.mode == 8
                || this.mode == 4
                || this.mode == 9)) {
            drawMenu(g);
        } else if (this.mode == 19) {
            MapData.drawWindow(g, 0, 20, 128, 70);
            // cursorX here selects the confirm-screen button rather than a map column: 0 is Select
            // Weapon and 1 is Confirm. Arrows bob on a 3-frame cycle.
            if (this.cursorX == 0) {
                drawPanel(g, 3, 75, 78);

                MapData.drawIcon(g, 21, 6 - this.frame % 3, 79);
                MapData.drawIcon(g, 22, (71 + 3) + this.frame % 3, 79);
            } else if (this.cursorX == 1) {
                drawPanel(g, 76, 75, 50);

                MapData.drawIcon(g, 21, 79 - this.frame % 3, 79);
                MapData.drawIcon(g, 22, (116 + 3) + this.frame % 3, 79);
            }

            textWrapper.drawAligned(g, 30, 23,
                    GameStrings.pilotNames[this.selectedUnit.type], (byte) 1);

            textWrapper.drawAligned(g, 98, 23, GameStrings.pilotNames[this.targetUnit.type], (byte) 1);

            fontLabel.drawAligned(g, 64, 23, "VS", (byte) 1);
            fontLabel.drawText(
                    g, 2, 38, "HP");
            fontLabel.drawText(
                    g, 2, 48, "Act");
            fontLabel.drawText(
                    g, 2, 58, "Acc");

            if (this.selectedUnit.hp >= 1000) {
                textWrapper.drawAligned(g, 45, 38,
                        "???/???", (byte) 1);
            } else {
                textWrapper.drawAligned(g, 45, 38,
                        new StringBuffer().append(this.selectedUnit.hp).append("/").append(this.selectedUnit.maxHp).toString(), (byte) 1);
            }

            if (this.targetUnit.hp >= 1000) {
                textWrapper.drawAligned(g, 101,
                        38, "???/???", (byte) 1);
            } else {
                textWrapper.drawAligned(g, 101,
                        38, new StringBuffer().append(this.targetUnit.hp).append("/").append(this.targetUnit.maxHp).toString(), (byte) 1);
            }

            if (this.actionItem != -1) {
                textWrapper.drawAligned(g, 45, 48,
                        GameStrings.itemNames[this.actionItem], (byte) 1);
            }
            if (this.activeAction != -1) {
                textWrapper.drawAligned(g, 101, 48,
                        GameStrings.itemNames[this.activeAction], (byte) 1);
            } else {
                // With no counter weapon (-1), item name 28 is shown instead, and no counter hit
                // chance is drawn.
                textWrapper.drawAligned(g, 101, 48,
                        GameStrings.itemNames[28], (byte) 1);
            }

            textWrapper.drawAligned(g, 45, 58,
                    new StringBuffer().append(
                            computeHitChance(this.actionItem, this.selectedUnit, this.targetUnit, false)).append("%")
                            .toString(), (byte) 1);

            // Item 27 gets no counter hit chance either.
            if (this.activeAction != -1
                    && this.activeAction != 27) {
                textWrapper.drawAligned(g, 101,
                        58, new StringBuffer().append(
                                computeHitChance(this.activeAction, this.targetUnit, this.selectedUnit, true)).append("%")
                        .toString(), (byte) 1);
            }
            textWrapper.drawAligned(g, 42, 78,
                    "Select Weapon", (byte) 1);
            textWrapper.drawAligned(g, 101, 78,
                    "Confirm", (byte) 1);
        } else if (this.mode == 26) {
            // Even cursor positions mark the entry as both flags for drawItemList. BIT_TABLE is
            // indexed by frame set and cursor.
            drawItemList(g, this.menuCursor % 2 == 0,
                    this.menuCursor % 2 == 0, BIT_TABLE[this.frameSet][this.menuCursor]);
        }

        // The message line is drawn last in every mode, along the bottom edge, so it is never
        // covered.
        smallFont.drawAligned(g, 64, 128 - smallFont.height(), this.message, (byte) 1);

    }

}
