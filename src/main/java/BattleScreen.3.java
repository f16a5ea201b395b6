public final class BattleScreen implements Font
{
    public static final byte[][] BIT_TABLE;
    public static final byte[] attackCosts;
    public static byte[] cellFlags;
    public static boolean debugMode;
    public static final TextWrapper smallFont;
    public static final TextWrapper largeFont;
    public int foundationW;
    public int foundationH;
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
    public int cursorStep;
    public boolean active = true;
    public int cursorX;
    public int cursorY;
    public int cursorX2;
    public int coins;
    public int mapHeight;
    public int mapWidth;
    public int phase;
    public boolean[] toggles = new boolean[8];
    public static int currentStage;
    public byte subMode;
    public byte mode;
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
    public int targetIndex;
    private byte activeAction;
    private int[] damageDealt = new int[12];
    private boolean[] armySlots;
    private byte[] shuffleOrder;
    private static byte phase2;
    private short[] tileCodes;
    private boolean[] revealed;
    public Unit[] playerUnits = new Unit[9];
    public Unit[] enemyUnits = new Unit[40];
    public String message = "";
    public byte animationState;
    public int actionDelay;
    public int actionStartTime;
    public boolean actionBlocked;
    public int clearedCount = 0;
    public byte[] actionQueue = new byte[20];
    public byte[] itemIds = new byte[12];
    public byte[] itemCounts = new byte[12];

    /**
     * Drives one step of the turn: phase2 == 0 handles player input, any other value runs one
     * enemy unit's decision. Each call consumes at most one pending input flag and then returns.
     */
    private void updateTurn()
    {
        if (phase2 == 0) {
            if (!fireKey && !attackMode && !hasMoved && !hasHeld && !downKey && !hasShown && !cycleUpPending && !cycleDownPending) {
                // animStep counts idle calls with no pending input. It stops at 10, so the range
                // fill runs once per idle spell, and any input resets it to 0.
                if (animStep < 10) {
                    animStep++;
                    // after a short idle, show the range of the enemy under the cursor
                    if (animStep == 10) {
                        // The type and slot are both decoded from the same tile code. Type 3 marks
                        // a player unit, type 4 an enemy unit, and the slot indexes playerUnits or
                        // enemyUnits.
                        byte unitType = toTerrainType(tileCodes[indexOf(cursorX, cursorY)]);
                        byte unitSlot = toTerrainOffset(tileCodes[indexOf(cursorX, cursorY)]);
                        // cellFlags must be reset to -1 before fillDistance, because fillDistance
                        // only writes reachable cells and -1 means unreachable.
                        for (int y = 0; y < mapHeight; y++) {
                            for (int x = 0; x < mapWidth; x++) {
                                cellFlags[indexOf(x, y)] = -1;
                            }
                        }
                        if (unitType == 4) {
                            fillDistance(enemyUnits[unitSlot].kind, enemyUnits[unitSlot].moveRange(), enemyUnits[unitSlot].availableAp(), cursorX, cursorY, 4);
                        }
                    }
                }
            } else {
                animStep = 0;
            }
            if (fireKey) {
                byte unitType = toTerrainType(tileCodes[indexOf(cursorX, cursorY)]);
                byte unitSlot = toTerrainOffset(tileCodes[indexOf(cursorX, cursorY)]);
                // Only a player unit in state 0 (not yet acted) gets the move menu with its reach
                // filled. A player unit in state 2 or any enemy only opens the info view (action
                // 2).
                if (unitType == 3 && playerUnits[unitSlot].state == 0) {
                    turnSide = unitType;
                    actionSlot = unitSlot;
                    selectedUnit = playerUnits[actionSlot];
                    for (int y = 0; y < mapHeight; y++) {
                        for (int x = 0; x < mapWidth; x++) {
                            cellFlags[indexOf(x, y)] = -1;
                        }
                    }
                    applyAction((byte) 3);
                    fillDistance(playerUnits[unitSlot].kind, playerUnits[unitSlot].moveRange(), playerUnits[unitSlot].ap, cursorX, cursorY, 3);
                } else if (unitType == 4 && enemyUnits[unitSlot].kind != 5) {
                    turnSide = unitType;
                    actionSlot = unitSlot;
                    selectedUnit = enemyUnits[actionSlot];
                    applyAction((byte) 2);
                } else if (unitType == 3 && playerUnits[unitSlot].state == 2) {
                    turnSide = unitType;
                    actionSlot = unitSlot;
                    selectedUnit = playerUnits[actionSlot];
                    applyAction((byte) 2);
                } else {
                    applyAction((byte) 8);
                }
                fireKey = false;
                return;
            }
            // hasHeld and hasShown jump the cursor to the next player unit in opposite directions,
            // starting from the unit under the cursor or from slot 0.
            if (hasHeld || hasShown) {
                byte startUnit = 0;
                if (toTerrainType(tileCodes[indexOf(cursorX, cursorY)]) == 3) {
                    startUnit = toTerrainOffset(tileCodes[indexOf(cursorX, cursorY)]);
                }
                int nextUnit = startUnit;
                if (hasHeld) {
                    nextUnit = nextSlot(startUnit, true, false);
                    hasHeld = false;
                }
                if (hasShown) {
                    nextUnit = nextSlot(startUnit, true, true);
                    hasShown = false;
                }
                cursorX = playerUnits[nextUnit].posX;
                cursorY = playerUnits[nextUnit].posY;
                // Tiles are 21 pixels wide, so x*21+10 is a tile's centre. Subtracting 64 puts
                // that centre 64 pixels from the left edge, e.g. x=5 gives 51.
                setScrollOffset(cursorX * 21 + 10 - 64);
                return;
            }
            if (!attackMode) {
                if (endTurnPending) {
                    onIdle();
                    endTurnPending = false;
                    return;
                }
                if (actionKey) {
                    showMenu();
                    actionKey = false;
                    return;
                }
                updateCursor();
                return;
            }
            // This point is only reached in attack mode: picking any unit other than a kind-5
            // enemy opens its info view and leaves attack mode.
            short code = tileCodes[indexOf(cursorX, cursorY)];
            if (toTerrainType(code) == 4 || toTerrainType(code) == 3) {
                if (toTerrainType(code) == 4 && enemyUnits[toTerrainOffset(code)].kind == 5) {
                    return;
                }
                selectedUnit = toTerrainType(code) == 4 ? enemyUnits[toTerrainOffset(code)] : playerUnits[toTerrainOffset(code)];
                turnSide = toTerrainType(code);
                applyAction((byte) 2);
                attackMode = false;
                return;
            }
        } else {
            // enemy turn: pick the next enemy that has not acted yet
            boolean searching = true;
            // Units are taken in slot order, so the first living enemy still in state 0 acts. When
            // none is left, action 12 ends the enemy phase.
            for (int i = 0; searching && i < 40; i++) {
                if (enemyUnits[i] != null && !enemyUnits[i].dead && enemyUnits[i].state == 0) {
                    searching = false;
                    turnSide = 4;
                    actionSlot = (byte) i;
                    selectedUnit = enemyUnits[i];
                }
            }
            if (!searching) {
                // An ungrouped unit (groupState 0) always heads towards player unit 0.
                if (selectedUnit.groupState == 0) {
                    selectedUnit.homeX = playerUnits[0].posX;
                    selectedUnit.homeY = playerUnits[0].posY;
                }
                for (int y = 0; y < mapHeight; y++) {
                    for (int x = 0; x < mapWidth; x++) {
                        cellFlags[indexOf(x, y)] = -1;
                    }
                }
                fillDistance(selectedUnit.kind, selectedUnit.moveRange(), selectedUnit.ap, selectedUnit.posX, selectedUnit.posY, 4);
                // counters holds the chosen destination cell as (x, y). -1 means nothing has been
                // chosen, and each later search only runs while it is still -1.
                counters[1] = -1;
                counters[0] = -1;
                // A roll below 5 (about half the time) visits player slots in shuffleOrder.
                // Otherwise it starts at a random occupied slot and wraps around, e.g. start 7
                // visits 7, 8, 0, 1, ... .
                int strategyRoll = RandomUtil.nextRandom(10);
                int firstTarget;
                // This loop never ends unless at least one armySlots entry is true.
                do {
                    firstTarget = RandomUtil.nextRandom(9);
                } while (!armySlots[firstTarget]);
                for (int i = 0; i < 9; i++) {
                    int target = strategyRoll < 5 ? (int) shuffleOrder[i] : (firstTarget + i) % 9;
                    // Item slots are scanned from 3 down to 0. A stock of -1 counts as unlimited,
                    // and the first item that yields a cell wins, because counters[0] is no longer
                    // -1 after that.
                    for (int slot = 3; slot >= 0; slot--) {
                        if ((selectedUnit.itemStock[slot] > 0 || selectedUnit.itemStock[slot] == -1) && counters[0] == -1) {
                            actionItem = selectedUnit.itemTypes[slot];
                            // The Manhattan distance to the target must be strictly below
                            // attackRange before any cell is searched.
                            if (armySlots[target] && !playerUnits[target].dead && Math.abs(playerUnits[target].posX - selectedUnit.posX) + Math.abs(playerUnits[target].posY - selectedUnit.posY) < selectedUnit.attackRange) {
                                if (selectedUnit.groupState != 2) {
                                    for (int y = 0; y < mapHeight; y++) {
                                        for (int x = 0; x < mapWidth; x++) {
                                            // A cell qualifies when it is reachable, the item can
                                            // hit the target from it, the AP left there covers the
                                            // item's levelTable cost, and it is empty or the
                                            // unit's own cell. Among these, the cell with the most
                                            // AP left wins.
                                            if (cellFlags[indexOf(x, y)] != -1 && isTargetInRange(x, y, playerUnits[target].posX, playerUnits[target].posY, actionItem, false)
                                                    && MapData.levelTable[actionItem] <= cellFlags[indexOf(x, y)]
                                                    && (tileCodes[indexOf(x, y)] == -1 || x == selectedUnit.posX && y == selectedUnit.posY)
                                                    && (counters[0] == -1 || cellFlags[indexOf(x, y)] > cellFlags[indexOf(counters[0], counters[1])])) {
                                                counters[0] = x;
                                                counters[1] = y;
                                                actionKind = 3;
                                                targetIndex = (byte) target;
                                                targetUnit = playerUnits[targetIndex];
                                                // A target with at least 1 AP answers with action
                                                // 27, which halves the hits it takes and costs it 1
                                                // AP. With no AP it gets no response (-1).
                                                activeAction = targetUnit.ap >= 1 ? (byte) 27 : (byte) -1;
                                                // a grouped unit that engages wakes the whole group
                                                if (selectedUnit.groupState == 1 && selectedUnit.groupId != -1) {
                                                    selectedUnit.groupState = 0;
                                                    for (int other = 0; other < 40; other++) {
                                                        if (enemyUnits[other] != null && enemyUnits[other].groupState == 1 && enemyUnits[other].groupId == selectedUnit.groupId) {
                                                            enemyUnits[other].groupState = 0;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (isTargetInRange(playerUnits[target].posX, playerUnits[target].posY, selectedUnit.posX, selectedUnit.posY, actionItem, false)) {
                                    counters[0] = selectedUnit.posX;
                                    counters[1] = selectedUnit.posY;
                                    actionKind = 3;
                                    targetIndex = (byte) target;
                                    targetUnit = playerUnits[targetIndex];
                                    activeAction = targetUnit.ap >= 1 ? (byte) 27 : (byte) -1;
                                }
                            }
                        }
                    }
                }
                // Only ungrouped units approach. Dormant group members (groupState 1 or 2) stay
                // put with no action.
                if (counters[0] == -1 && selectedUnit.groupState == 0) {
                    // no target in reach: walk towards the goal cell
                    fillDistance(selectedUnit.kind, selectedUnit.moveRange() * 2, selectedUnit.ap * 2, selectedUnit.posX, selectedUnit.posY, 4);
                    for (int y = 0; y < mapHeight; y++) {
                        for (int x = 0; x < mapWidth; x++) {
                            if (cellFlags[indexOf(x, y)] != -1 && (tileCodes[indexOf(x, y)] == -1 || x == selectedUnit.posX && y == selectedUnit.posY) && (counters[0] == -1
                                    || Math.abs(x - selectedUnit.homeX) + Math.abs(y - selectedUnit.homeY)
                                    < Math.abs(counters[0] - selectedUnit.homeX) + Math.abs(counters[1] - selectedUnit.homeY) || Math.abs(x - selectedUnit.homeX)
                                    + Math.abs(y - selectedUnit.homeY) == Math.abs(counters[0] - selectedUnit.homeX) + Math.abs(counters[1] - selectedUnit.homeY) && x != counters[1])) {
                                counters[0] = x;
                                counters[1] = y;
                                actionItem = -1;
                            }
                        }
                    }
                    computePath(selectedUnit.kind, selectedUnit.posX, selectedUnit.posY, counters[0], counters[1]);
                    // The path is walked back from index moveRange, so moveRange must stay below
                    // 24, the length of pathX. The first empty cell whose AP left is at least the
                    // unit's current ap becomes the stop.
                    for (int step = selectedUnit.moveRange(); step >= 0; step--) {
                        if (cellFlags[indexOf(pathX[step], pathY[step])] - selectedUnit.ap >= 0 && tileCodes[indexOf(pathX[step], pathY[step])] == -1) {
                            counters[0] = pathX[step];
                            counters[1] = pathY[step];
                            break;
                        }
                    }
                    // The normal reach is filled again so that later steps see this turn's real AP
                    // values.
                    for (int y = 0; y < mapHeight; y++) {
                        for (int x = 0; x < mapWidth; x++) {
                            cellFlags[indexOf(x, y)] = -1;
                        }
                    }
                    fillDistance(selectedUnit.kind, selectedUnit.moveRange(), selectedUnit.ap, selectedUnit.posX, selectedUnit.posY, 4);
                } else if (counters[0] == -1 && (selectedUnit.groupState == 1 || selectedUnit.groupState == 2)) {
                    counters[0] = selectedUnit.posX;
                    counters[1] = selectedUnit.posY;
                    actionItem = -1;
                }
                setScrollOffset(selectedUnit.posX * 21 + 10 - 64);
                applyAction((byte) 3);
            } else {
                applyAction((byte) 12);
            }
        }
    }

    /**
     * Handles the action menu. cursorX picks the column (0–2) and cursorY the row, while coins is
     * the scroll offset of the item list. Column 2 row 1 with fire confirms the move.
     */
    private void handleInput2()
    {
        Unit target;

        if (turnSide == 3) {
            // In the counter menu (turnSide other than 3) the menu lists the defending player
            // unit's items.
            target = playerUnits[actionSlot];
        } else {
            target = playerUnits[targetIndex];
        }
        // The first three calls are ignored, so input carried over from the previous screen is not
        // taken as a menu choice.
        if (animStep < 3) {
            animStep++;
            return;
        }
        if ((attackMode || endTurnPending) && mode != 4 || cursorX == 2 && cursorY == 1 && fireKey) {
            // The unit's tile code moves from the start cell in counters to the confirmed cell.
            // The start is cleared only if the two cells differ, so staying put keeps the code.
            tileCodes[indexOf(confirmedCell[0], confirmedCell[1])] = tileCodes[indexOf(counters[0], counters[1])];
            if (counters[0] != confirmedCell[0] || counters[1] != confirmedCell[1]) {
                tileCodes[indexOf(counters[0], counters[1])] = -1;
            }
            selectedUnit.posX = confirmedCell[0];
            selectedUnit.posY = confirmedCell[1];
            // The AP left is the value fillDistance stored for the destination cell.
            selectedUnit.ap = cellFlags[indexOf(confirmedCell[0], confirmedCell[1])];
            applyAction(mode == 1 ? (byte) 3 : (byte) 14);
            setScrollOffset(selectedUnit.posX * 21 + 10 - 64);
            resetFlags();
        } else if (hasMoved && mode == 1) {
            cursorX--;
            cursorY = 0;
            hasMoved = false;
            if (cursorX < 0)
                cursorX = 2;
        } else if (downKey && mode == 1) {
            cursorX++;
            cursorY = 0;
            downKey = false;
            if (cursorX > 2)
                cursorX = 0;
        }
        // the item list shows four entries at a time and scrolls by coins
        if (cycleUpPending) {
            switch (cursorX) {
                case 1:
                    if (cursorY == 0) {
                        // The list shows four rows. Moving up from the top row scrolls first, then
                        // wraps to the last item, e.g. with 6 items it lands on row 3 with offset
                        // 2.
                        if (coins != 0)
                            coins--;
                        else if (clearedCount > 4) {
                            cursorY = 3;
                            coins = (byte) (clearedCount - 4);
                        } else
                            cursorY = (byte) (clearedCount - 1);
                    } else
                        cursorY--;
                    break;
                case 2:
                    cursorY = (cursorY + 1) % 2;
                    break;
            }
            cycleUpPending = false;
        } else if (cycleDownPending) {
            switch (cursorX) {
                case 1:
                    // Row 3, or the last row of a short list, scrolls down. Once the last item is
                    // visible it wraps to the top with offset 0.
                    if (cursorY == 3 || cursorY == clearedCount - 1) {
                        if (coins + 4 < clearedCount)
                            coins++;
                        else {
                            cursorY = 0;
                            coins = 0;
                        }
                    } else
                        cursorY++;
                    break;
                case 2:
                    cursorY = (cursorY + 1) % 2;
                    break;
            }
            cycleDownPending = false;
        }
        int selectedSlot = -1;
        frame = (frame + 1) % 1000;
        if (cursorX == 1) {
            int count = 0;
            // This maps the visible row plus coins to the item slot, counting only items whose
            // enemyTable class is 0–2. It must match how actionQueue was filled, or the stock
            // check reads the wrong slot.
            for (int i = 0; i < 4; i++) {
                if (target.itemTypes[i] != -1) {
                    if (MapData.enemyTable[target.itemTypes[i]] == 0 ||
                            MapData.enemyTable[target.itemTypes[i]] == 1 ||
                            MapData.enemyTable[target.itemTypes[i]] == 2) {
                        if (count == cursorY + coins) {
                            selectedSlot = i;
                            break;
                        }
                        count++;
                    }
                }
            }
        }
        if (fireKey || actionKey) {
            switch (cursorX) {
                case 1:
                    // Code 29 needs AP on both player unit 0 and the selected unit, at the cost
                    // costTable gives for the selected unit's class.
                    if (actionQueue[cursorY + coins] == 29) {
                        if (playerUnits[0].ap < Unit.costTable[selectedUnit.unitClass] || selectedUnit.ap < Unit.costTable[selectedUnit.unitClass]) {
                            message = "Not enough AP.";
                            break;
                        }
                    } else {
                        // In counter mode (4), code 28 declines the counter and code 27 guards.
                        // Both go straight to action 19 without the checks below.
                        if (actionQueue[cursorY + coins] == 28 && mode == 4) {
                            activeAction = -1;
                            applyAction((byte) 19);
                            cursorX = 1;
                            break;
                        }
                        if (actionQueue[cursorY + coins] == 27 && mode == 4) {
                            if (target.ap == 0) {
                                message = "Not enough AP.";
                                break;
                            }
                            activeAction = 27;
                            applyAction((byte) 19);
                            cursorX = 1;
                            break;
                        }
                        // selectedSlot is -1 when no counted item matches the row. In that case
                        // the array access throws.
                        if (target.itemStock[selectedSlot] == 0) {
                            message = "No stock.";
                            break;
                        }
                        if (target.ap < MapData.levelTable[actionQueue[cursorY + coins]]) {
                            message = "Not enough AP.";
                            break;
                        }
                        if (mode == 4 && !isTargetInRange(selectedUnit.posX, selectedUnit.posY, targetUnit.posX, targetUnit.posY, actionQueue[cursorY + coins], true)) {
                            message = "Not in attack range.";
                            break;
                        }
                        if (mode == 4) {
                            activeAction = actionQueue[cursorY + coins];
                            applyAction((byte) 19);
                            cursorX = 1;
                            break;
                        }
                    }
                    // The menu item is remembered, the cursor goes back to the unit's cell, and
                    // target selection starts (action 5).
                    actionItem = actionQueue[cursorY + coins];
                    cursorX = counters[0];
                    cursorY = counters[1];
                    applyAction((byte) 5);
                    break;
                case 2:
                    if (cursorY == 0) {
                        cursorX = counters[0];
                        cursorY = counters[1];
                        decideAction();
                    }
                    break;
                default:
                    break;
            }
            actionKey = false;
            fireKey = false;
        }
    }

    /**
     * Runs one animation step of an exchange. Mode 7 is the main attack and mode 20 the counter,
     * and the roles swap between them.
     */
    private void resolveAttack()
    {
        Unit attacker;
        Unit defender;
        byte defenderSide;
        byte item;
        // decides whether the selected unit strikes or the target strikes back
        boolean selectedAttacks = targetUnit != null && targetUnit.unitClass == 5 && activeAction != -1
                && (MapData.enemyTable[activeAction] == 0 || MapData.enemyTable[activeAction] == 1) ? mode == 20 : mode == 7;
        if (selectedAttacks) {
            attacker = selectedUnit;
            defender = targetUnit;
            defenderSide = actionKind;
            item = actionItem;
        } else {
            attacker = targetUnit;
            defender = selectedUnit;
            defenderSide = turnSide;
            item = activeAction;
        }
        frame++;
        boolean playEffect = false;
        // Items 17 and 18 play no hit sound. Every other item plays effect 15 (items 0, 11, 13) or
        // effect 16 once the delay has passed.
        if (item != 18 && item != 17) {
            if (actionKind != 2 && actionKind != 0) {
                if (frame > actionDelay) {
                    playEffect = true;
                }
            } else if (frame > actionDelay && (!actionBlocked || item == 6)) {
                playEffect = true;
            }
            if (playEffect) {
                if (item != 0 && item != 11 && item != 13) {
                    MapData.applyEffect(16, false);
                } else {
                    MapData.applyEffect(15, false);
                }
            }
        }
        // actionBlocked is set once per exchange. Until then canPerform is asked on each step, and
        // for item 6 this is also where the travel delay is set.
        if (!actionBlocked && !attacker.canPerform(item, false)) {
            actionBlocked = true;
            if (item == 6) {
                int tx;
                int ty;
                // For terrain targets (side not 3 or 4), targetIndex is a flat cell index, e.g. 23
                // on a map 10 wide gives (3, 2).
                if (defenderSide != 4 && defenderSide != 3) {
                    tx = targetIndex % mapWidth;
                    ty = targetIndex / mapWidth;
                } else {
                    tx = defender.posX;
                    ty = defender.posY;
                }
                // The delay uses Chebyshev distance at 2 frames per tile, e.g. dx 3 and dy 5 give
                // 10 frames.
                int distance = Math.abs(attacker.posX - tx);
                if (Math.abs(attacker.posY - ty) > distance) {
                    distance = Math.abs(attacker.posY - ty);
                }
                actionStartTime = frame;
                actionDelay = frame + distance * 2;
            }
        }
        if (actionBlocked)
            attacker.flash = 31;
        if (actionKind == 0) {
            if (actionBlocked && frame > actionDelay) {
                applyAction((byte) 13);
                return;
            }
        } else if (actionKind == 2) {
            if (actionBlocked && frame > actionDelay) {
                // A terrain target is removed from the map. If applyEffect(18) returns false, the
                // cell is marked revealed and the AP is charged at once.
                tileCodes[targetIndex] = -1;
                animationState = 18;
                setScrollOffset(targetIndex % mapWidth * 21 - 64);
                if (!MapData.applyEffect(18, false)) {
                    revealed[targetIndex] = true;
                    attacker.ap -= MapData.levelTable[item];
                    decideAction();
                    setScrollOffset(cursorX * 21 + 10 - 64);
                    animationState = -1;
                    return;
                }
            }
        } else if (frame > actionDelay) {
            // one hit is resolved every other step
            if (animStep < MapData.paletteTable[item] * 2 && animStep % 2 == 0) {
                if (item == 18) {
                    for (int i = 0; i < 4; i++) {
                        byte itemType;
                        if ((itemType = defender.itemTypes[i]) != -1 && (MapData.enemyTable[itemType] == 0 || MapData.enemyTable[itemType] == 1) && defender.itemStock[i] != -1) {
                            defender.itemStock[i] = MapData.spriteTable[itemType];
                        }
                    }
                    activeAction = -1;
                } else if (item == 17) {
                    // Heals this percent of maxHp, plus 20 if the healer is class 3. The recorded
                    // amount is cut back so it matches what fit below maxHp, e.g. 30 max, 25 hp,
                    // 40% heals 12, recorded as 5.
                    int healPercent = MapData.indexTable[item];
                    if (attacker.unitClass == 3)
                        healPercent += 20;
                    damageDealt[0] = defender.maxHp * healPercent / 100;
                    itemIds[0] = 10;
                    itemCounts[0] = 0;
                    defender.hp += damageDealt[0];
                    if (defender.hp > defender.maxHp) {
                        damageDealt[0] = damageDealt[0] + defender.maxHp - defender.hp;
                        defender.hp = defender.maxHp;
                    }
                    activeAction = -1;
                } else {
                    byte hitChance = computeHitChance(item, attacker, defender, mode != 7);
                    if (item != 0 && item != 11 && item != 13) {
                        // Multi-hit items other than 0, 11 and 13 resolve all hits that are still
                        // -1 on the first even step. A miss is stored as -2, which keeps that slot
                        // from being rolled again.
                        for (int i = 0; i < MapData.paletteTable[item]; i++) {
                            if (damageDealt[i] == -1) {
                                if (MapData.paletteTable[item] == 1) {
                                    itemIds[0] = 10;
                                    itemCounts[0] = 0;
                                } else {
                                    itemIds[i] = (byte) RandomUtil.nextRandom(21);
                                    itemCounts[i] = (byte) (RandomUtil.nextRandom(12) - 9);
                                }
                                // A hit lands when hitChance is at least a roll of 1–100, so
                                // hitChance is a percentage.
                                if (hitChance >= RandomUtil.nextRandom(100) + 1) {
                                    damageDealt[i] = applyDamageBonus(baseDamage(item, attacker.rank));
                                    if (activeAction == 27) {
                                        damageDealt[i] /= 2;
                                    }
                                    defender.hp -= damageDealt[i];
                                } else {
                                    damageDealt[i] = -2;
                                }
                                // hp is clamped at 0, because the hp == 0 check below decides
                                // whether the unit falls.
                                if (defender.hp < 0) {
                                    defender.hp = 0;
                                }
                            }
                        }
                    } else {
                        if (MapData.paletteTable[item] == 1) {
                            itemIds[0] = 10;
                            itemCounts[0] = 0;
                        } else {
                            // Items 0, 11 and 13 resolve one hit per even step, indexed
                            // animStep/2.
                            itemIds[animStep / 2] = (byte) (10 + RandomUtil.nextRandom(5));
                            itemCounts[animStep / 2] = (byte) RandomUtil.nextRandom(12);
                        }
                        if (hitChance >= RandomUtil.nextRandom(100) + 1) {
                            damageDealt[animStep / 2] = applyDamageBonus(baseDamage(item, attacker.rank));
                            if (activeAction == 27) {
                                damageDealt[animStep / 2] /= 2;
                            }
                            defender.hp -= damageDealt[animStep / 2];
                        } else {
                            damageDealt[animStep / 2] = -2;
                        }
                        if (defender.hp < 0) {
                            defender.hp = 0;
                        }
                    }
                }
            }
            if (animStep < MapData.paletteTable[item] * 2 + 3) {
                animStep++;
                return;
            }
            if (actionBlocked) {
                if (item == 17) {
                    attacker.kills++;
                    if (attacker.kills > 100) {
                        attacker.kills = 100;
                    }
                }
                boolean defeated = false;
                if (defender.hp == 0) {
                    defeated = true;
                    defeatUnit(attacker, defender, defenderSide);
                    setScrollOffset(defender.posX * 21 + 10 - 64);
                }
                // AP is charged only after all hits are done. A guarding target also loses 1 AP
                // here.
                attacker.ap -= MapData.levelTable[item];
                if (activeAction == 27) {
                    targetUnit.ap--;
                }
                // the target gets a counterattack unless it fell or only guarded
                if (mode == 7 && activeAction != -1 && defender.hp != 0 && activeAction != 27) {
                    applyAction((byte) 20);
                    return;
                }
                decideAction();
                if (defeated) {
                    cursorX = defender.posX;
                    cursorY = defender.posY;
                }
                setScrollOffset(cursorX * 21 + 10 - 64);
            }
        }
    }
}
