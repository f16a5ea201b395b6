public final class BattleScreen implements Font {

	public static final byte[][] BIT_TABLE;
	public static final byte[] levelLimit;
	public static final int[] gridTable;
	public static byte[] cellFlags;
	public static boolean debugMode;
	public static final TextWrapper smallFont;
	public static final TextWrapper largeFont;
	public int baseHp;
	private boolean hasMoved;
	private boolean cycleUpPending;
	private boolean cycleDownPending;
	private boolean downKey;
	public short armor;
	public int cursorStep;
	public int cursorX;
	public int cursorY;
	public int cursorX2;
	public int coins;
	public int mapHeight;
	public int mapWidth;
	public int clearedCount;
	public boolean[] cleared = new boolean[8];
	public static int currentStage;
	public byte phase;
	public int[] pathX = new int[24];
	public int[] pathY = new int[24];
	public int[] counters = new int[2];
	private byte turnSide;
	private Unit selectedUnit;
	public byte actionKind;
	public int moveCost;
	private boolean[] canAttackSlots;
	private boolean[] armySlots;
	private byte[] shuffleOrder;
	private int baseDelay;
	private static byte phase2;
	private int cursorMode = 1;
	private int scrollOffset2;
	private byte[] terrainBuf;
	private short[] tileCodes;
	public Unit[] playerUnits = new Unit[9];
	public Unit[] enemyUnits = new Unit[40];
	public int mapPixelWidth;
	public int battleBonus;
	public int cumulativeWave;
	public int cumulativeBonus;
	public byte[] continuesLeft = new byte[8];
	public int battleTurn;
	public int goldCount;
	public int rankScore;
	public int bonusScore;
	public boolean autoPlay = false;
	public static int bonusValue;
	public byte frameSet;
	public byte bestType;

	private void decideAction() {
		boolean usedAction;
		int j = 0;
		// Cells are 21 pixels wide, so adding 10 reaches the middle of the unit's cell.
		// Subtracting 64, half of the 128-pixel view, centres the unit on screen.
		setScrollOffset(selectedUnit.col * 21 + 10 + j - 64);
		if(autoPlay) {
			applyAction((byte)25);
		} else {
			selectedUnit.actionStep++;
			usedAction = true;
			// The action step normally moves forward twice and skips step 1. A unit with skill 21,
			// still alive and with movement points left, moves forward only once outside phase 1.
			// That lands it on step 1, so it gets another move.
			if(phase != 1) {
				for(int i = 0; i < 4; i++) {
					if(selectedUnit.skills[i] == 21 && !selectedUnit.dead && selectedUnit.movePoints > 0) {
						usedAction = false;
					}
				}
			}
			if(usedAction) {
				selectedUnit.actionStep++;
			}
			if(selectedUnit.actionStep == 1) {
				// Every cell is reset to not reached (-1) before the flood fill. Otherwise values
				// from an earlier unit would block cells through the better-arrival check.
				for(int k = 0; k < mapHeight; k++) {
					for(int i1 = 0; i1 < mapWidth; i1++) {
						cellFlags[indexOf(i1, k)] = -1;
					}

				}

				// The step budget is the unit's move range reduced by baseHp.
				fillDistance(selectedUnit.moveType, selectedUnit.getMoveRange() - baseHp, selectedUnit.movePoints, selectedUnit.col, selectedUnit.row, turnSide);
				applyAction((byte)14);
			} else {
				// The first branch runs the scripted stage events on the player's side. The second
				// branch runs only the stage 7 events, then the end-of-phase check for enemies.
				if(phase2 == 0) {
				    boolean acted = false;
				    // stage-specific scripted events
				    switch (currentStage) {
                        case 0:
                            if (battleTurn == 0 && actionKind == 2 && moveCost == 13) {
                                battleTurn = 1;
                                for (int i2 = 0; i2 < 40; i2++) {
                                    if (enemyUnits[i2] != null && enemyUnits[i2].charId != 10 && (enemyUnits[i2].aiMode == 1 || enemyUnits[i2].aiMode == 2)) {
                                        enemyUnits[i2].aiMode = 0;
                                    }
                                }

                            }
                            boolean canSecond = true;
                            Unit unit = null;
                            for (int j2 = 0; j2 < 40; j2++) {
                                Unit unit2;
                                if ((unit2 = enemyUnits[j2]) != null) {
                                    if (unit2.charId == 10) {
                                        unit = unit2;
                                    } else if (!unit2.dead) {
                                        canSecond = false;
                                    }
                                }
                            }
                            if (canSecond) {
                                unit.aiMode = 0;
                            }
                            break;
                        case 1:
                            if (battleTurn == 0) {
                                if (selectedUnit.charId == 0) {
                                    int medeaX = -1;
                                    int medeaY = -1;
                                    cursorX = selectedUnit.col;
                                    cursorY = selectedUnit.row;
                                    for (int i2 = 0; i2 < 40; i2++) {
                                        if (enemyUnits[i2] != null && enemyUnits[i2].charId == 6) {
                                            medeaX = enemyUnits[i2].col;
                                            medeaY = enemyUnits[i2].row;
                                        }
                                    }
                                    if (medeaX != -1 &&
                                        Math.abs(selectedUnit.col - medeaX) + Math.abs(selectedUnit.row - medeaY) == 1) {
                                        acted = true;
                                        frameSet = 1;
                                        battleTurn = 1;
                                        applyAction((byte) 26);
                                    }
                                }
                            }
                            break;
                        case 2:
                            boolean canSecond2 = true;
                            for (int j2 = 0; j2 < 40; j2++) {
                                Unit unit2;
                                if ((unit2 = enemyUnits[j2]) != null && unit2.aiMode == 0 && !unit2.dead) {
                                    canSecond2 = false;
                                }
                            }
                            if (canSecond2) {
                                for (int j2 = 0; j2 < 40; j2++) {
                                    Unit unit2;
                                    if ((unit2 = enemyUnits[j2]) != null && unit2.aiMode == 1 && !unit2.dead) {
                                        unit2.aiMode = 0;
                                    }
                                }
                            }
                            break;
                        case 3:
                            if (battleTurn == 0) {
                                if ((selectedUnit.col >= 20 || tileCodes[indexOf(19, 2)] == -1 || tileCodes[indexOf(19, 3)] == -1)) {
                                    battleTurn = 1;
                                    for (int i2 = 0; i2 < 40; i2++) {
                                        Unit unit2;
                                        if ((unit2 = enemyUnits[i2]) != null && !unit2.dead && unit2.aiMode == 2) {
                                            unit2.aiMode = 0;
                                        }
                                    }
                                }
                            }
                            break;
                        case 4:
                            if (battleTurn == 0) {
                                if (selectedUnit.col >= 16) {
                                    battleTurn = 1;
                                    applyAction((byte) 17);
                                    acted = true;
                                    cursorX = selectedUnit.col;
                                    cursorY = selectedUnit.row;
                                }
                            }
                            break;
                        case 5:
                            if (battleTurn == 0) {
                                if (selectedUnit.col >= 10 && selectedUnit.charId != 1) {
                                    battleTurn = 1;
                                    for (int j2 = 1; j2 < mapHeight; j2++) {
                                        tileCodes[indexOf(19, j2)] = -1;
                                    }
                                    applyAction((byte) 17);
                                    acted = true;
                                    cursorX = selectedUnit.col;
                                    cursorY = selectedUnit.row;
                                }
                            }
                            break;
                        case 6:
                            if (battleTurn == 0) {
                                if (selectedUnit.col >= 23) {
                                    battleTurn = 1;
                                    applyAction((byte) 17);
                                    acted = true;
                                    cursorX = selectedUnit.col;
                                    cursorY = selectedUnit.row;
                                }
                            }
                            break;
                        case 7:
                            switch (battleTurn) {
                                case 0:
                                    boolean phase2Ready = true;
                                    for (int j2 = 0; j2 < 40; j2++) {
                                        if (enemyUnits[j2] != null && !enemyUnits[j2].dead && enemyUnits[j2].col < 13) {
                                            phase2Ready = false;
                                        }
                                    }
                                    if (phase2Ready) {
                                        battleTurn = 1;
                                        for (int j2 = 1; j2 < mapHeight; j2++) {
                                            tileCodes[indexOf(13, j2)] = -1;
                                        }
                                        for (int j2 = 0; j2 < 40; j2++) {
                                            if (enemyUnits[j2] != null && !enemyUnits[j2].dead && enemyUnits[j2].col > 13 && enemyUnits[j2].col < 24 && enemyUnits[j2].aiMode == 2) {
                                                enemyUnits[j2].aiMode = 0;
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    boolean canSecond3 = true;
                                    for (int j2 = 0; j2 < 40; j2++) {
                                        if (enemyUnits[j2] != null && !enemyUnits[j2].dead && enemyUnits[j2].col < 24) {
                                            canSecond3 = false;
                                        }
                                    }
                                    if (canSecond3) {
                                        // This records the turn count at which the final area
                                        // opened. evaluateOutcome counts the stage 7 loss deadline
                                        // from this value, and -1 means not set.
                                        bonusValue = cursorMode;
                                        battleTurn = 2;
                                        for (int j2 = 1; j2 < mapHeight; j2++) {
                                            tileCodes[indexOf(24, j2)] = -1;
                                        }
                                        applyAction((byte) 17);
                                        acted = true;
                                        cursorX = selectedUnit.col;
                                        cursorY = selectedUnit.row;
                                    }
                                    break;
                                case 2:
                                    boolean ensJudged = true;
                                    for (int j2 = 0; j2 < 40; j2++) {
                                        if (enemyUnits[j2] != null && enemyUnits[j2].status == 2 && enemyUnits[j2].dead) {
                                            ensJudged = false;
                                        }
                                    }
                                    if (!ensJudged) {
                                        applyAction((byte) 17);
                                        acted = true;
                                    }
                                    break;
                            }

                            break;
                    }
				    // When no scripted event took over, the phase ends (12) once every available
				    // player unit has acted. Otherwise the cursor goes back to the position saved
				    // in counters.
				    if (!acted) {
                        boolean donePhase1 = true;
                        for (int j1 = 0; j1 < 9; j1++) {
                            if (canAttackSlots[j1] && !playerUnits[j1].dead && playerUnits[j1].actionStep == 0) {
                                donePhase1 = false;
                            }
                        }
                        if (donePhase1)
                            applyAction((byte) 12);
                        else {
                            cursorX = counters[0];
                            cursorY = counters[1];
                            applyAction((byte) 0);
                        }
                    }
                } else {
                    boolean acted = false;
                    switch (currentStage) {
                        case 7:
                            switch (battleTurn) {
                                case 0:
                                    boolean phase2Ready = true;
                                    for (int j2 = 0; j2 < 40; j2++) {
                                        if (enemyUnits[j2] != null && !enemyUnits[j2].dead && enemyUnits[j2].col < 13) {
                                            phase2Ready = false;
                                        }
                                    }
                                    if (phase2Ready) {
                                        battleTurn = 1;
                                        for (int j2 = 1; j2 < mapHeight; j2++) {
                                            tileCodes[indexOf(13, j2)] = -1;
                                        }
                                        for (int j2 = 0; j2 < 40; j2++) {
                                            if (enemyUnits[j2] != null && !enemyUnits[j2].dead && enemyUnits[j2].col > 13 && enemyUnits[j2].col < 24 && enemyUnits[j2].aiMode == 2) {
                                                enemyUnits[j2].aiMode = 0;
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    boolean canSecond3 = true;
                                    for (int j2 = 0; j2 < 40; j2++) {
                                        if (enemyUnits[j2] != null && !enemyUnits[j2].dead && enemyUnits[j2].col < 24) {
                                            canSecond3 = false;
                                        }
                                    }
                                    if (canSecond3) {
                                        battleTurn = 2;
                                        for (int j2 = 1; j2 < mapHeight; j2++) {
                                            tileCodes[indexOf(24, j2)] = -1;
                                        }
                                        applyAction((byte) 17);
                                        acted = true;
                                        cursorX = selectedUnit.col;
                                        cursorY = selectedUnit.row;
                                    }
                                    break;
                                case 2:
                                    boolean ensJudged = true;
                                    for (int j2 = 0; j2 < 40; j2++) {
                                        if (enemyUnits[j2] != null && enemyUnits[j2].status == 2 && enemyUnits[j2].dead) {
                                            ensJudged = false;
                                        }
                                    }
                                    if (!ensJudged) {
                                        applyAction((byte) 17);
                                        acted = true;
                                    }
                                    break;
                            }

                            break;
                    }
                    if (!acted) {
                        // Units are reordered by priority before the check, so the next unit to
                        // act follows that order.
                        sortUnitOrder();
                        boolean donePhase = true;
                        for (int j2 = 0; j2 < 40; j2++) {
                            if (enemyUnits[j2] != null && !enemyUnits[j2].dead && enemyUnits[j2].actionStep == 0) {
                                donePhase = false;
                            }
                        }
                        if (donePhase)
                            applyAction((byte) 12);
                        else {
                            cursorX = counters[0];
                            cursorY = counters[1];
                            applyAction((byte) 0);
                        }
                    }
                }
				// Each call that returns 0 also adds the stage result to the running totals.
				// Calling it again on a won stage adds them again.
				if(evaluateOutcome() == 0) {
					applyAction((byte)23);
				} else if(evaluateOutcome() == 1) {
					// Stages 1, 5 and 7 choose a different ending sequence when unit 0 is still
					// alive.
					frameSet = 6;
					if(currentStage == 1 && !playerUnits[0].dead) {
						frameSet = 7;
					}
					if(currentStage == 5 && !playerUnits[0].dead) {
						frameSet = 8;
					}
					if(currentStage == 7 && !playerUnits[0].dead) {
						frameSet = 9;
					}
					applyAction((byte)26);
				}
			}
		}
        selectLeader();
	}

	/**
	 * The current leader is found by bestType, and then the unit with the highest morale is
	 * chosen. A tie keeps the earlier leader, because only strictly higher morale replaces it.
	 */
	private void selectLeader() {
        boolean success = true;
        int i = 0;
        while(success) {
            if (playerUnits[i].charId == bestType) {
                success = false;
            } else
                i++;
        }
        for(int j = 1; j < 9; j++) {
			if(playerUnits[j].morale > playerUnits[i].morale) {
				i = j;
				bestType = playerUnits[j].charId;
			}
		}
	}

	/**
	 * The offset is clamped to the range 0 to mapPixelWidth - 128. The upper bound is checked
	 * second, so it wins when the map is narrower than the view.
	 */
	private void setScrollOffset(int i) {
		scrollOffset2 = i;
		if(scrollOffset2 < 0)
			scrollOffset2 = 0;
		if(scrollOffset2 > mapPixelWidth - 128)
			scrollOffset2 = mapPixelWidth - 128;
	}

	/**
	 * armor works as a repeat timer for a held direction. For the first ticks the cursor moves on
	 * 0, 3 and 6, and after that on every tick. Only the first pending direction is applied on
	 * each tick.
	 */
	private void updateCursor() {
		boolean flag = false;
		if(armor >= 0) {
			if (armor <= 6) {
				if (armor % 3 == 0)
					flag = true;
			} else {
				if (armor % 1 == 0)
					flag = true;
			}
		}
		// Resetting to 20 keeps the counter in the fast-repeat range and stops the short from
		// growing without limit.
		if(armor >= 100)
			armor = 20;
		if(flag) {
			if(hasMoved) {
				if(cursorX > 0)
					cursorX--;
			} else if(downKey) {
				if(cursorX + 1 < mapWidth)
					cursorX++;
			} else if(cycleUpPending) {
				if(cursorY > 0)
					cursorY--;
			} else if(cycleDownPending) {
				if(cursorY + 1 < mapHeight)
					cursorY++;
			}
		}
		armor++;
	}

	/**
	 * This is a bubble sort in descending order of getPriority, using shuffleOrder as indexes into
	 * playerUnits. Once a pass makes no swap, the remaining passes do nothing.
	 */
	private void sortUnitOrder() {
		boolean switched = true;
		int i = 0;
		while(i < shuffleOrder.length - 1) {
			if(switched) {
				switched = false;
				int k = 0;
				while(k < shuffleOrder.length - 1 - i) {
					if(playerUnits[shuffleOrder[k]].getPriority(currentStage) < playerUnits[shuffleOrder[k + 1]].getPriority(currentStage)) {
						byte byte0 = shuffleOrder[k];
						shuffleOrder[k] = shuffleOrder[k + 1];
						shuffleOrder[k + 1] = byte0;
						switched = true;
					}
					k++;
				}
			}
			i++;
		}
	}

	// Returns 0 when the stage is won, 1 when it is lost and 2 while it goes on
	private byte evaluateOutcome() {
		// A dead unit 0 always means a loss, and the checks for a win cannot undo that loss.
		int result = 2;
		if(playerUnits[0].dead)
			result = 1;
		switch (currentStage) {
            case 1:
                if (battleTurn == 0) {
                    for (int i = 0; i < 40; i++)
                        if (enemyUnits[i] != null && enemyUnits[i].charId == 6 && enemyUnits[i].dead)
                            result = 1;
                }
                break;
            case 5:
                if (playerUnits[1].dead)
                    result = 1;
                break;
            case 7:
                short HP = 0;
                for (int i = 0; i < 40; i++)
                    if (enemyUnits[i] != null && enemyUnits[i].moveType == 5)
                        HP = enemyUnits[i].hp;
                // In stage 7 the stage is lost if the unit with move type 5 still has hp more than
                // 6 turns after the final area opened.
                if (bonusValue != -1 && cursorMode > bonusValue + 6 && HP != 0)
                    result = 1;
                break;
        }
		if(result != 1) {
			switch (currentStage) {
                // Stage 4 is won once no available player unit is still in column 29 or lower.
                case 4:
                    result = 0;
                    for (int k = 0; k < 9; k++)
                        if (armySlots[k] && !playerUnits[k].dead && playerUnits[k].col <= 29)
                            result = 2;
                    break;

                case 5:
                    result = 0;
                    for (int k = 0; k < 40; k++)
                        if (enemyUnits[k] != null && !enemyUnits[k].dead)
                            result = 2;
                    break;
                case 7:
                    result = 0;
                    for (int k = 0; k < 40; k++) {
                        Unit unit;
                        if ((unit = enemyUnits[k]) != null && (unit.moveType == 5 || unit.charId == 14) && !unit.dead)
                            result = 2;
                    }
                    break;
                default:
                    result = 0;
                    for (int k = 0; k < 40; k++)
                        if (enemyUnits[k] != null && !enemyUnits[k].dead)
                            result = 2;
                    break;
            }

			// In some stages, killing a certain unit wins even while other enemies remain. In
			// stage 1 this needs unit 6 to be dead as well, and in stage 5 it happens after more
			// than 12 turns.
			if(result == 2) {
				switch (currentStage) {
                    case 0:
                        for (int k = 0; k < 40; k++) {
                            if (enemyUnits[k] != null && enemyUnits[k].charId == 10 && enemyUnits[k].dead)
                                result = 0;
                        }
                        break;
                    case 1:
                        for (int k = 0; k < 40; k++) {
                            if (enemyUnits[k] != null && enemyUnits[k].charId == 11 && enemyUnits[k].dead)
                                result = 0;
                        }
                        for (int k = 0; k < 40; k++) {
                            if (enemyUnits[k] != null && enemyUnits[k].charId == 6 && !enemyUnits[k].dead)
                                result = 2;
                        }
                        break;
                    case 2:
                        for (int k = 0; k < 40; k++) {
                            if (enemyUnits[k] != null && enemyUnits[k].charId == 12 && enemyUnits[k].dead)
                                result = 0;
                        }
                        break;
                    case 3:
                        for (int k = 0; k < 40; k++) {
                            if (enemyUnits[k] != null && enemyUnits[k].charId == 13 && enemyUnits[k].dead)
                                result = 0;
                        }
                        break;
                    case 5:
                        if (cursorMode > 12)
                            result = 0;
                        break;
                    case 6:
                        for (int k = 0; k < 40; k++) {
                            if (enemyUnits[k] != null && enemyUnits[k].charId == 14 && enemyUnits[k].dead)
                                result = 0;
                        }
                        break;
                }
			}
		}
		if(result == 0) {
			// The score starts at 99 and loses 20 for each turn over the stage limit and 5 for
			// each enemy still alive. For example, 2 turns over and 3 survivors gives 99 - 40 - 15
			// = 44.
			rankScore = 99;
			if(cursorMode > levelLimit[currentStage])
				rankScore -= 20 * (cursorMode - levelLimit[currentStage]);
			for(int i = 0; i < 40; i++) {
				if(enemyUnits[i] != null && !enemyUnits[i].dead)
					rankScore -= 5;
			}
			int j = 0;
			int i1 = 0;
			for(int k = 0; k < 9; k++) {
				if(armySlots[k]) {
					i1 += playerUnits[k].maxHp;
					j += playerUnits[k].hp;
					if(playerUnits[k].dead)
						rankScore -= 10;
				}
			}

			// The penalty for lost hp is the lost share of maxHp scaled to 15. For example, 40 hp
			// left out of 100 gives 60 * 15 / 100 = 9. This divides by zero if no army slot is
			// set.
			rankScore -= (i1 - j) * 15 / i1;
			rankScore -= continuesLeft[currentStage] * 20;
			if(rankScore < 0)
				rankScore = 0;
			boolean flag = false;
			switch (currentStage) {
                case 0:
                case 4:
                case 5:
                    int j1 = 0;
                    if (currentStage == 0)
                        j1 = 999;
                    else if (currentStage == 4)
                        j1 = 16;
                    else if (currentStage == 5)
                        j1 = 12;
                    boolean flag2 = true;
                    for (int j2 = 0; j2 < 40; j2++) {
                        if (enemyUnits[j2] != null && !enemyUnits[j2].dead)
                            flag2 = false;
                    }
                    // The stage 0 limit of 999 means that killing every enemy is enough to meet
                    // the extra goal.
                    if (flag2 && j1 >= cursorMode)
                        flag = true;
                    break;
                case 1:
                    for (int k1 = 0; k1 < 40; k1++) {
                        if (enemyUnits[k1] != null && enemyUnits[k1].charId == 6 && enemyUnits[k1].hp == enemyUnits[k1].maxHp)
                            flag = true;
                    }
                    break;
                case 2:
                    if (cursorMode <= 12)
                        flag = true;
                    break;
                case 3:
                    flag = true;
                    for (int l1 = 0; l1 < mapWidth; l1++) {
                        for (int j2 = 0; j2 < mapHeight; j2++) {
                            if (toTerrainType(tileCodes[indexOf(l1, j2)]) == 2 || toTerrainType(tileCodes[indexOf(l1, j2)]) == 0)
                                flag = false;
                        }
                    }
                    break;
                case 6:
                    flag = true;
                    for (int i2 = 0; i2 < 9; i2++)
                        if (armySlots[i2] && playerUnits[i2].dead)
                            flag = false;
                    break;
            }
			// Meeting the stage's extra goal raises the morale of every deployed unit except unit
			// 0 by 10, up to 100. Missing the goal costs 20 points of the score.
			if(flag) {
				for(int j2 = 0; j2 < 9; j2++) {
					if(armySlots[j2] && playerUnits[j2].charId != 0) {
						playerUnits[j2].morale += 10;
						if(playerUnits[j2].morale > 100)
							playerUnits[j2].morale = 100;
					}
				}
			} else {
				rankScore -= 20;
			}
			if(rankScore < 0)
				rankScore = 0;
			// The bonus grows by one step for every 20 points of score. For example, a score of 45
			// gives gridTable[clearedCount] * 3 / 5.
			bonusScore = gridTable[clearedCount] * (1 + rankScore / 20) / 5;
			goldCount += rankScore;
			baseDelay += bonusScore;
			cumulativeWave += cursorMode;
			cumulativeBonus += battleBonus;
		}
		return (byte)result;
	}

	// Flood-fills the movement points left on each reachable cell
	private void fillDistance(byte kind, int budget, int cost, int curX, int curY, int chunk) {
		// Skip a cell that was already reached with at least as many movement points left. Only a
		// strictly better arrival is stored and spread further, so each cell keeps the best value
		// and the recursion ends.
		if(cellFlags[curY * mapWidth + curX] != -1 && cost <= cellFlags[curY * mapWidth + curX])
			return;
		// The stored value is the points left on arrival, and -1 still means not reached.
		// computePath later follows these values back to the start.
		cellFlags[curY * mapWidth + curX] = (byte)cost;
		// budget limits the number of steps, separately from the point cost. With a budget of 0
		// only the starting cell is marked.
		if(--budget < 0)
			return;
		for (int dir = 0; dir <= 3; dir++) {
			int nextX = curX;
			int nextY = curY;
			if (dir == 0)
				nextX++;
			else if (dir == 1)
				nextX--;
			else if (dir == 2)
				nextY++;
			else if (dir == 3)
				nextY--;
			// A terrainBuf value of -1 marks a cell that can never be entered, whatever the
			// movement kind.
			if(nextX >= 0 && nextX < mapWidth && nextY >= 0 && nextY < mapHeight && terrainBuf[indexOf(nextX, nextY)] != -1) {
				int nextCost = cost - Unit.terrainCost[kind][terrainBuf[indexOf(nextX, nextY)]];
				short tileType = (short)toTerrainType(tileCodes[indexOf(nextX, nextY)]);
				// A step is allowed only if the points do not go negative and the tile has no type
				// (-1) or has the type given in chunk. Movement kind 2 may also enter tiles of
				// type 2 and type 0.
				if(nextCost >= 0 && (tileType == -1 || tileType == chunk || kind == 2 && (tileType == 2 || tileType == 0)))
					fillDistance(kind, budget, nextCost, nextX, nextY, chunk);
			}
		}

	}

	// Walks the distance map back to the target, storing the path in pathX/pathY
	private int computePath(byte kind, int targetX, int targetY, int x, int y) {
		int ret = 0;
		if(x == targetX && y == targetY) {
			pathX[0] = x;
			pathY[0] = y;
			ret = 0;
		} else {
			// The cell this one was entered from holds this cell's points plus the cost of
			// entering this cell. For example, with 3 points left here and an entry cost of 2, the
			// previous cell holds 5.
			byte cost = (byte)(cellFlags[mapWidth * y + x] + Unit.terrainCost[kind][terrainBuf[indexOf(x, y)]]);
			// Neighbours are tried in the order down, up, right, left, and the first match is
			// taken. When several routes are equally good, this order decides the path.
			if(y + 1 < mapHeight && cellFlags[mapWidth * (y + 1) + x] == cost) {
				ret = computePath(kind, targetX, targetY, x, y + 1) + 1;
			} else if(y - 1 >= 0 && cellFlags[mapWidth * (y - 1) + x] == cost) {
				ret = computePath(kind, targetX, targetY, x, y - 1) + 1;
			} else if(x + 1 < mapWidth && cellFlags[mapWidth * y + x + 1] == cost) {
				ret = computePath(kind, targetX, targetY, x + 1, y) + 1;
			} else if(x - 1 >= 0 && cellFlags[mapWidth * y + x - 1] == cost) {
				ret = computePath(kind, targetX, targetY, x - 1, y) + 1;
			}
			// ret is the number of steps from the target. The target is stored at index 0 and the
			// current cell at the far end. pathX and pathY hold 24 entries, so a path can have at
			// most 23 steps.
			pathX[ret] = x;
			pathY[ret] = y;
		}
		return ret;
	}

	private int indexOf(int x, int y) {
		return mapWidth * y + x;
	}

	/**
	 * Code ranges map to types as follows: 0-1 to type 0, 2-15 to type 1, 16-30 to type 2, 31-39
	 * to type 3 and 40 and above to type 4. -1 means there is no tile.
	 */
	private static byte toTerrainType(short code) {
		if(code == -1)
			return -1;
		if(code < 2)
			return 0;
		if(code < 16)
			return 1;
		if(code < 31)
			return 2;
		if(code < 40)
			return 3;
		else
			return 4;
	}

	/**
	 * This gives the position of the code inside its type range, using the same bounds as
	 * toTerrainType. For example, 20 is offset 4 in type 2.
	 */
	private static byte toTerrainOffset(short code) {
		if(code < 2)
			return (byte)code;
		if(code < 16)
			return (byte)(code - 2);
		if(code < 31)
			return (byte)(code - 2 - 14);
		if(code < 40)
			return (byte)(code - 2 - 14 - 15);
		else
			return (byte)(code - 2 - 14 - 15 - 9);
	}

	/**
	 * This is the inverse of toTerrainOffset: adjustTerrainIndex(2, 4) returns 20. Any type other
	 * than 0 to 3 is treated as type 4.
	 */
	private static short adjustTerrainIndex(byte type, short offset) {
		short value = 0;
		if(type == 0)
			value = offset;
		else if(type == 1)
			value = (short)(offset + 2);
		else if(type == 2)
			value = (short)(offset + 2 + 14);
		else if(type == 3)
			value = (short)(offset + 2 + 14 + 15);
		else
			value = (short)(offset + 2 + 14 + 15 + 9);
		return value;
	}

	/**
	 * Each level adds 2 percent, and the division truncates. For example, a table value of 57 at
	 * level 10 gives 57 * 120 / 100 = 68.
	 */
	private static int scaleByLevel(int base, byte level) {
		return MapData.indexTable[base] * (100 + level * 2) / 100;
	}

}
