import data.GameStrings;

public final class BattleScreen implements Font
{

	public static final byte[][] dialogueSpeakers;
	public static final int[] valueTable;
	public static final byte[] stageFlags;
	public AudioPlayer audioPlayer;
	public static byte[] cellFlags;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static final TextWrapper textWrapper;
	public static final TextWrapper smallTextWrapper;
	public static final TextWrapper largeTextWrapper;
	public int cursorIndex;
	public int baseHp;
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
	private boolean hasWaited;
	public boolean dirty;
	public short armor;
	public int frame;
	public int animStep;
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
	public byte mode;
	public int[] pathX = new int[24];
	public int[] pathY = new int[24];
	public int[] counters = new int[2];
	public int[] confirmedCell = new int[2];
	private Unit selectedUnit;
	private byte actionItem;
	public byte actionKind;
	public Unit targetUnit;
	public int moveCost;
	public int targetIndex;
	private byte activeAction;
	private int[] damageDealt = new int[12];
	private boolean[] canAttackSlots;
	private boolean[] armySlots;
	private static byte phase2;
	private int scrollOffset2;
	private short[] tileCodes;
	private boolean[] revealed;
	private boolean[] highlighted;
	public Unit[] playerUnits = new Unit[9];
	public Unit[] enemyUnits = new Unit[40];
	public String message = "";
	public int mapPixelWidth;
	public int killCount;
	public byte[] continuesLeft = new byte[8];
	public int battleTurn;
	public byte animationState;
	public boolean autoPlay = false;
	public Unit[] battleLog = new Unit[12];
	public byte deadCount;
	public byte lastOutcome;
	public int actionCount = 0;
	public byte[] itemIds = new byte[12];
	public byte[] itemCounts = new byte[12];
	public String[] menuItems;
	public int lineCount;
	public int scrollOffset;
	public byte frameSet;
	public boolean[] actionMask = new boolean[40];
	public byte[] dirOffsets = new byte[]
	{ 7, 6, 5, 8, -1, -1, -1, -1 };
	public boolean helpShown = false;

	/**
	 * Advances the battle screen by one tick: consumes pending key flags, keeps the map scroll
	 * following the cursor, then runs the handler for the current mode. Key flags are cleared by
	 * the branch that acts on them, so a flag left set is seen again next tick.
	 */
	private void updateState()
	{
		// Set when the scroll had to move but a single 10-pixel step was not enough; the mode
		// handler is then skipped for this tick so the view can catch up first.
		boolean updateParent = false;
		// While phase2 is 1, end-turn takes priority over the action key, and each is consumed by
		// its own branch.
		if (phase2 == 1)
		{
			if (endTurnPending)
			{
				onIdle();
				endTurnPending = false;
			}
			else if (actionKey)
			{
				showMenu();
				actionKey = false;
			}
		}
		// Help is turned on only in the cursor modes 0, 3 and 14, and only after hasWaited was
		// raised.
		if (helpShown == false && (mode == 0 || mode == 3 || mode == 14) && hasWaited)
		{
			helpShown = true;
			hasWaited = false;
		}
		// Any pending input, including hasWaited itself, hides the help again.
		if (helpShown == true
				&& (hasMoved || cycleUpPending || cycleDownPending || downKey
						|| fireKey || attackMode || actionKey || endTurnPending
						|| hasHeld || hasShown || hasWaited))
		{
			helpShown = false;
			hasWaited = false;
		}
		if (currentStage == 5 || currentStage == 7)
		{
			MapData.updateEffect(0, false);
		}
		// cursorStep cycles over 0..10.
		cursorStep = ((cursorStep + 1) % 11);
		// keep the cursor inside the visible part of the map by scrolling
		if (mode == 0 || mode == 3 || mode == 5 || mode == 14)
		{
			// Tiles are 21 pixels wide. If the cursor's left edge falls within 32 pixels of the
			// view's left edge, scroll 10 pixels left. Example: cursorX 3, scrollOffset2 40 gives
			// 63-40=23 < 32, so the offset becomes 30.
			if ((cursorX * 21 - scrollOffset2) < 32)
			{
				scrollOffset2 -= 10;
				if ((cursorX * 21 - scrollOffset2) < 32)
				{
					updateParent = true;
				}
			}
			// Clamping to 0 clears updateParent, since the view cannot scroll further left and the
			// handler must still run.
			if (scrollOffset2 < 0)
			{
				scrollOffset2 = 0;
				updateParent = false;
			}
			// The right margin is 85 pixels from the view's left edge.
			if ((cursorX * 21 - scrollOffset2) > 85)
			{
				scrollOffset2 += 10;
				if ((cursorX * 21 - scrollOffset2) > 85)
				{
					updateParent = true;
				}
			}
			// The view is 128 pixels wide, so the offset may not pass mapPixelWidth-128. If the
			// map is narrower than 128, this sets a negative offset after the left clamp has
			// already run.
			if (scrollOffset2 > (mapPixelWidth - 128))
			{
				scrollOffset2 = (mapPixelWidth - 128);
				updateParent = false;
			}
		}
		if (updateParent == false)
		{
			switch (mode)
			{
			case 0:
			{
				updateTurn();
				break;
			}
			case 1:
			case 4:
			case 16:
			{
				handleInput2();
				break;
			}
			case 2:
			{
				// In the 2x4 menu, cursorX picks the column, cursorY the visible row (0..3) and
				// coins the scroll of the list. Example: with actionCount 6, coins is 0..2 and the
				// item shown is coins+cursorY.
				frame = ((frame + 1) % 1000);
				if (((((false == fireKey) && (false == attackMode)) && (false == actionKey)) && (false == endTurnPending)))
				{
					if (((false == hasMoved) && (false == downKey)))
					{
						if ((1 == cursorX))
						{
							if ((true == cycleUpPending))
							{
								if ((0 == cursorY))
								{
									if ((0 != coins))
									{
										coins--;
									}
									else
									{
										// Moving up from the top of the list wraps to the last
										// item. When there are more than 4 items, the cursor goes
										// to row 3 and the list scrolls to the end.
										if ((actionCount > 4))
										{
											cursorY = 3;
											coins = ((byte) (actionCount - 4));
										}
										else
										{
											cursorY = ((byte) (actionCount - 1));
										}
									}
								}
								else
								{
									cursorY--;
								}
								cycleUpPending = false;
							}
							else if ((true == cycleDownPending))
							{
								// At the bottom visible row, or at the last item, scroll the list
								// down, or wrap to the top once no items remain below.
								if (((cursorY == 3) || (cursorY == (actionCount - 1))))
								{
									if (((coins + 4) < actionCount))
									{
										coins++;
									}
									else
									{
										cursorY = 0;
										coins = 0;
									}
								}
								else
								{
									cursorY++;
								}
								cycleDownPending = false;
							}
						}
					}
					else
					{
						// Left or right toggles between the two columns.
						cursorX = ((1 == cursorX) ? 0 : 1);
						downKey = false;
						hasMoved = false;
					}
				}
				else
				{
					// Any confirm or cancel key closes the menu and puts the cursor back on the
					// selected unit.
					applyAction((byte) 0);
					endTurnPending = false;
					actionKey = false;
					attackMode = false;
					fireKey = false;
					cursorX = selectedUnit.tileX;
					cursorY = selectedUnit.tileY;
				}
				break;
			}
			case 3:
			case 14:
			{
				// Modes 3 and 14 share the movement logic. The mode decides whether applyAction
				// moves to 1 or 16, and to 6 or 15, afterwards.
				frame = ((frame + 1) % 100);
				if (phase2 == 0)
				{
					if ((false == fireKey) && (false == attackMode) && (false == hasMoved) && (false == hasHeld)
							&& (false == downKey) && (false == hasShown) && (false == cycleUpPending)
							&& (false == cycleDownPending))
					{
						// animStep counts idle ticks up to 10. Any cursor input resets it to 0.
						if (animStep < 10)
						{
							animStep++;
						}
					}
					else
					{
						animStep = 0;
					}
					// Cancelling is only allowed in mode 3. In mode 14, cancel falls through to
					// the other handling.
					if ((attackMode || endTurnPending) && mode == 3)
					{
						cursorX = selectedUnit.tileX;
						cursorY = selectedUnit.tileY;
						applyAction((byte) 0);
						setScrollOffset(cursorX * 21 + 10 - 64);
						endTurnPending = false;
						attackMode = false;
						break;
					}
					if (!fireKey && !actionKey)
					{
						updateCursor();
						break;
					}
					// Confirming the unit's own tile means no move. baseHp is the path length and
					// is 0 here.
					if ((cursorX == selectedUnit.tileX) && (cursorY == selectedUnit.tileY))
					{
						counters[0] = confirmedCell[0] = cursorX;
						counters[1] = confirmedCell[1] = cursorY;
						baseHp = cursorX = cursorY = 0;
						applyAction((byte) ((mode == 3) ? 1 : 16));
						animStep = 3;
					}
					else if ((cellFlags[indexOf(cursorX, cursorY)] != -1)
							&& (tileCodes[indexOf(cursorX, cursorY)] == -1))
					{
						counters[0] = cursorX;
						counters[1] = cursorY;
						confirmedCell[0] = selectedUnit.tileX;
						confirmedCell[1] = selectedUnit.tileY;
						// computePath fills pathX/pathY and returns the step count. The animation
						// in modes 6/15 walks pathX up to that count.
						baseHp = computePath(selectedUnit.unitClass,
								selectedUnit.tileX, selectedUnit.tileY,
								counters[0], counters[1]);
						applyAction((byte) ((mode == 3) ? 6 : 15));
						// Copy the occupant code to the destination before clearing the source.
						// Swapping these two lines would erase the unit from the map.
						tileCodes[indexOf(counters[0], counters[1])] = tileCodes[indexOf(confirmedCell[0],
								confirmedCell[1])];
						tileCodes[indexOf(confirmedCell[0], confirmedCell[1])] = -1;
						selectedUnit.tileX = counters[0];
						selectedUnit.tileY = counters[1];
						// Facing follows the first horizontal step. A purely vertical first step
						// keeps the old facing.
						if (pathX[0] < pathX[1])
						{
							selectedUnit.facing = 0;
						}
						else if (pathX[1] < pathX[0])
						{
							selectedUnit.facing = 1;
						}
						// The reachability value of the destination cell becomes the unit's
						// remaining energy.
						selectedUnit.energy = cellFlags[indexOf(counters[0], counters[1])];
					}
					actionKey = false;
					fireKey = false;
					break;
				}
				// With phase2 not 0, the computer side moves: wait 5 ticks, then move toward the
				// preset counters cell.
				if (animStep < 5)
				{
					animStep++;
					break;
				}
				// Already on the target cell: attack if an action was chosen, otherwise end this
				// unit's turn.
				if ((selectedUnit.tileX == counters[0]) && (selectedUnit.tileY == counters[1]))
				{
					if (actionItem != -1)
					{
						baseHp = 0;
						applyAction((byte) 21);
					}
					else
					{
						selectLeader();
					}
					break;
				}
				animStep = 0;
				confirmedCell[0] = selectedUnit.tileX;
				confirmedCell[1] = selectedUnit.tileY;
				baseHp = computePath(selectedUnit.unitClass,
						selectedUnit.tileX, selectedUnit.tileY,
						counters[0], counters[1]);
				tileCodes[indexOf(counters[0], counters[1])] = tileCodes[indexOf(confirmedCell[0],
						confirmedCell[1])];
				tileCodes[indexOf(confirmedCell[0], confirmedCell[1])] = -1;
				selectedUnit.tileX = counters[0];
				selectedUnit.tileY = counters[1];
				if (pathX[0] < pathX[1])
				{
					selectedUnit.facing = 0;
				}
				else if (pathX[1] < pathX[0])
				{
					selectedUnit.facing = 1;
				}
				selectedUnit.energy = cellFlags[indexOf(counters[0], counters[1])];
				applyAction((byte) ((mode == 3) ? 6 : 15));
				break;
			}
			case 5:
			{
				frame = ((frame + 1) % 100);
				if ((false == fireKey) && (false == attackMode) && (false == hasMoved) && (false == hasHeld)
						&& (false == downKey) && (false == hasShown) && (false == cycleUpPending)
						&& (false == cycleDownPending))
				{
					if (animStep < 10)
					{
						animStep++;
					}
				}
				else
				{
					animStep = 0;
				}
				// In the targeting mode, confirming only counts when the cursor is within range of
				// actionItem from counters.
				if ((fireKey || actionKey)
						&& isTargetInRange(cursorX, cursorY, counters[0], counters[1], actionItem, false))
				{
					// Item 29 needs at least one living enemy in range of the attacker. Otherwise
					// a message is shown and the mode stays the same.
					if (actionItem == 29)
					{
						boolean targetFound = false;
						for (int i = 0; i < 40; i++)
						{
							if (enemyUnits[i] != null && !enemyUnits[i].dead
									&& isTargetInRange(enemyUnits[i].tileX, enemyUnits[i].tileY,
											selectedUnit.tileX, selectedUnit.tileY, 29, false))
							{
								targetFound = true;
								break;
							}
						}
						if (!targetFound)
						{
							message = "No enemy in attack range!";
						}
						else
						{
							applyAction((byte) 22);
						}
					}
					else if (actionItem == 17 || actionItem == 18)
					{
						if (toTerrainType(tileCodes[indexOf(cursorX, cursorY)]) == 3)
						{
							targetIndex = toTerrainOffset(tileCodes[indexOf(cursorX, cursorY)]);
							actionKind = 3;
							targetUnit = playerUnits[targetIndex];
							applyAction((byte) 7);
						}
					}
					else if (toTerrainType(tileCodes[indexOf(cursorX, cursorY)]) == 4)
					{
						targetIndex = toTerrainOffset(tileCodes[indexOf(cursorX, cursorY)]);
						actionKind = 4;
						targetUnit = enemyUnits[targetIndex];
						activeAction = -1;
						// pick the first weapon the target can answer back with
						for (int i = 3; i >= 0; i--)
						{
							if (targetUnit.weapons[i] != -1 && targetUnit.energy >= MapData.levelTable[targetUnit.weapons[i]]
									&& isTargetInRange(selectedUnit.tileX, selectedUnit.tileY, targetUnit.tileX,
											targetUnit.tileY, targetUnit.weapons[i], true))
							{
								activeAction = targetUnit.weapons[i];
								break;
							}
						}
						applyAction((byte) 21);
					}
					else if (toTerrainType(tileCodes[indexOf(cursorX, cursorY)]) == 2)
					{
						targetIndex = indexOf(cursorX, cursorY);
						actionKind = 2;
						// For cell targets, moveCost is set to the cursor column and targetIndex
						// to the flat cell index.
						moveCost = cursorX;
						applyAction((byte) 7);
					}
					else if (toTerrainType(tileCodes[indexOf(cursorX, cursorY)]) == 0)
					{
						targetIndex = indexOf(cursorX, cursorY);
						actionKind = 0;
						moveCost = cursorX;
						applyAction((byte) 7);
					}
					actionKey = false;
					fireKey = false;
					break;
				}
				if (attackMode || endTurnPending)
				{
					applyAction((byte) 1);
					setScrollOffset(counters[0] * 21 + 10 - 64);
					endTurnPending = false;
					attackMode = false;
					break;
				}
				if (false == hasHeld && false == hasShown)
				{
					updateCursor();
					break;
				}
				// Cycle keys jump between units marked in actionMask, friendly ones for 17/18 and
				// enemies otherwise. index is 0 unless the cursor sits on such a unit.
				int type = 4;
				int index = 0;
				int step = 1;
				if (actionItem == 18 || actionItem == 17)
				{
					type = 3;
				}
				if (toTerrainType(tileCodes[indexOf(cursorX, cursorY)]) == type)
				{
					index = toTerrainOffset(tileCodes[indexOf(cursorX, cursorY)]);
				}
				if (hasHeld)
				{
					step = -1;
				}
				// jump to the next selectable unit, wrapping around in both directions
				boolean first = true;
				// Java % keeps the sign, so stepping back from 0 gives -1, and that case is
				// wrapped to the last slot by hand.
				int i = (index + step) % actionMask.length;
				while (first)
				{
					if (i < 0)
					{
						i = actionMask.length - 1;
					}
					if (actionMask[i])
					{
						if (type == 3)
						{
							cursorX = playerUnits[i].tileX;
							cursorY = playerUnits[i].tileY;
						}
						else
						{
							cursorX = enemyUnits[i].tileX;
							cursorY = enemyUnits[i].tileY;
						}
						setScrollOffset(cursorX * 21 + 10 - 64);
						first = false;
					}
					// The loop stops once it comes back to the starting index, even if no slot in
					// actionMask is set.
					if (i == index)
					{
						first = false;
					}
					i = (i + step) % actionMask.length;
				}
				hasShown = false;
				hasHeld = false;
				break;
			}
			case 6:
			case 15:
			{
				boolean finished = false;
				// animState 32 is the arrival animation: its first run uses updateAnim(...,
				// false), which then switches to 33, and a second run marks the move finished.
				if (selectedUnit.animState == 32)
				{
					if (frame == 0)
					{
						setScrollOffset(pathX[cursorIndex] * 21 + 10 - 64);
						if (!selectedUnit.updateAnim(selectedUnit.animState, false))
						{
							selectedUnit.animState = 33;
						}
					}
					else if (!selectedUnit.updateAnim(selectedUnit.animState, true))
					{
						selectedUnit.animState = 31;
						finished = true;
					}
				}
				else
				{
					selectedUnit.updateAnim(33, false);
					// Walking: each path step takes 2 frames, and the scroll moves half a tile (10
					// pixels by integer division) per frame in the step's direction.
					int dir = pathX[cursorIndex] < pathX[cursorIndex + 1] ? 1
							: pathX[cursorIndex] > pathX[cursorIndex + 1] ? -1 : 0;
					setScrollOffset(pathX[cursorIndex] * 21 + 10 + frame * dir * 21 / 2 - 64);
					frame++;
					if (frame == 2)
					{
						// cursorIndex+1 is read as the next path point, so pathX needs baseHp+1
						// filled entries.
						if (cursorIndex + 1 < baseHp)
						{
							frame = 0;
							cursorIndex++;
							if (pathX[cursorIndex] < pathX[cursorIndex + 1])
							{
								selectedUnit.facing = 0;
							}
							else if (pathX[cursorIndex] > pathX[cursorIndex + 1])
							{
								selectedUnit.facing = 1;
							}
						}
						else if (!selectedUnit.hasAnim(32))
						{
							finished = true;
						}
						else
						{
							selectedUnit.animState = 32;
							selectedUnit.startAnim(32, true);
						}
					}
				}
				if (finished)
				{
					selectedUnit.animState = 31;
					if (phase2 == 0)
					{
						boolean showMenuAfterMove = true;
						// On stage 1, turn 0, the leader (kind 0) ending next to the kind 6 enemy
						// skips the post-move menu.
						if (battleTurn == 0 && currentStage == 1 && selectedUnit.kind == 0)
						{
							int row = -1;
							int col = -1;
							cursorX = selectedUnit.tileX;
							cursorY = selectedUnit.tileY;
							for (int i = 0; i < 40; i++)
							{
								if (enemyUnits[i] != null && enemyUnits[i].kind == 6)
								{
									col = enemyUnits[i].tileX;
									row = enemyUnits[i].tileY;
								}
							}
							if (col != -1 && Math.abs(selectedUnit.tileX - col) + Math.abs(selectedUnit.tileY - row) == 1)
							{
								showMenuAfterMove = false;
							}
						}
						if (!showMenuAfterMove)
						{
							selectLeader();
							break;
						}
						applyAction((byte) ((mode == 6) ? 1 : 16));
						break;
					}
					if (phase2 == 1)
					{
						if (actionItem != -1)
						{
							applyAction((byte) 21);
						}
						else
						{
							selectLeader();
						}
					}
				}
				break;
			}
			case 7:
			case 20:
			{
				resolveAttack();
				break;
			}
			case 8:
			{
				frame = ((frame + 1) % 1000);
				boolean updateCmd = false;
				// cursorX2 picks one of the 4 pause tabs. The value 4 is the post-save
				// confirmation, and there the tabs do not cycle.
				if (cursorX2 != 4)
				{
					if (hasMoved)
					{
						scrollOffset = 0;
						cursorX2--;
						if (cursorX2 < 0)
						{
							cursorX2 = 3;
						}
						updateCmd = true;
						hasMoved = false;
					}
					else if (downKey)
					{
						scrollOffset = 0;
						// Example: tab 3 moving down wraps to 0, and tab 0 moving up wraps to 3.
						cursorX2 = ((cursorX2 + 1) % 4);
						updateCmd = true;
						downKey = false;
					}
				}
				if (true == updateCmd)
				{
					switch (cursorX2)
					{
					case 0:
						menuItems = textWrapper.wrap(buildIdleWarning().toCharArray(), 100);
						break;
					case 1:
						menuItems = textWrapper.wrap(((ByteUtil.readRecord("s", 1)[0] != 1) ? "Do you want to save the game?"
								: "This will overwrite the saved game. Are you sure?").toCharArray(), 100);
						break;
					case 2:
					{
						StringBuffer strTmp = new StringBuffer().append("").append(GameStrings.missionObjectives[currentStage])
								.append("\n\n");
						strTmp = (currentStage == 5) ? strTmp.append("Loss: Your mech-warrior dies or Eugene 's mech-warrior dies.\n\n")
								: ((currentStage == 7) ? strTmp
										.append("Loss: Your mech-warrior is defeated or Ultimate Dynamiter explodes.\n\n")
										: strTmp.append("Loss: Your mech-warrior is defeated.\n\n"));
						lineCount = 6;
						strTmp = strTmp.append(GameStrings.missionBonuses[currentStage]);
						menuItems = textWrapper.wrap(strTmp.toString().toCharArray(), 100);
					}
						break;
					case 3:
						menuItems = textWrapper.wrap("Are you sure to retreat?\nIt will upset grades of your warriors. SP will be retained.".toCharArray(),
								100);
						break;
					default:
						break;
					}
				}
				switch (cursorX2)
				{
				case 0:
				case 1:
				case 3:
				{
					// On the yes/no tabs, coins is the choice: 0 means yes and 1 means no.
					if (true == cycleUpPending)
					{
						coins--;
						if (coins < 0)
						{
							coins = 1;
						}
						cycleUpPending = false;
					}
					else if (true == cycleDownPending)
					{
						coins = ((coins + 1) % 2);
						cycleDownPending = false;
					}
					else if (((true == fireKey) || (true == actionKey)))
					{
						if ((cursorX2 == 0))
						{
							applyAction((byte) ((coins == 0) ? 12 : 0));
						}
						else if ((cursorX2 == 3))
						{
							if ((coins == 0))
							{
								// retreating lowers the morale of every deployed warrior
								for (int i = 0; i < 9; i++)
								{
									// Only deployed, living, non-leader units lose morale, 10
									// each, never dropping below 0.
									if (armySlots[i] && !playerUnits[i].dead && playerUnits[i].kind != 0)
									{
										playerUnits[i].morale -= 10;
										if (playerUnits[i].morale < 0)
										{
											playerUnits[i].morale = 0;
										}
									}
								}
								setState((byte) 2);
								// This per-stage counter caps at 100. It is stored in a byte, so
								// the cap keeps it below 127.
								continuesLeft[currentStage]++;
								killCount++;
								if ((continuesLeft[currentStage] > 100))
								{
									continuesLeft[currentStage] = 100;
								}
							}
							else
							{
								applyAction((byte) 0);
							}
						}
						else if ((cursorX2 == 1))
						{
							if (coins == 0)
							{
								saveStage();
								cursorX2 = 4;
							}
							else
							{
								applyAction((byte) 0);
							}
						}
						actionKey = false;
						fireKey = false;
					}
				}
					break;
				case 2:
				{
					if (true == fireKey || true == actionKey)
					{
						actionKey = false;
						fireKey = false;
						applyAction((byte) 0);
					}
					frame = ((frame + 1) % 100);
					handleScrollKeys();
				}
					break;
				case 4:
				{
					if (true == fireKey || true == attackMode || true == actionKey || true == endTurnPending)
					{
						resetFlags();
						applyAction((byte) 0);
					}
				}
					break;
				default:
					break;
				}
				if (true == attackMode || true == endTurnPending)
				{
					applyAction((byte) 0);
					endTurnPending = false;
					attackMode = false;
				}
			}
				break;
			case 9:
			{
				if (true == fireKey || true == attackMode || true == actionKey)
				{
					actionKey = false;
					attackMode = false;
					fireKey = false;
					applyAction((byte) 0);
					helpShown = true;
				}
				frame = ((frame + 1) % 100);
				handleScrollKeys();
				break;
			}
			case 12:
			{
				// The turn banner runs for 47 ticks. At tick 20, the view centres on the first
				// living unit of the side whose turn begins.
				if (animStep <= 46)
				{
					animStep++;
					if (animStep == 20)
					{
						if (phase2 == 1)
						{
							for (int i = 0; i < 40; i++)
							{
								if (enemyUnits[i] != null)
								{
									if ((false == enemyUnits[i].dead))
									{
										setScrollOffset(enemyUnits[i].tileX * 21 + 10 - 64 + 0);
										cursorX = enemyUnits[i].tileX;
										cursorY = enemyUnits[i].tileY;
										break;
									}
								}
							}
						}
						else
						{
							for (int i = 0; i < 9; i++)
							{
								if ((playerUnits[i] != null))
								{
									if ((false == playerUnits[i].dead))
									{
										cursorX = playerUnits[i].tileX;
										cursorY = playerUnits[i].tileY;
										setScrollOffset(cursorX * 21 + 10 - 64 + 0);
										break;
									}
								}
							}
						}
					}
					break;
				}
				else
				{
					applyAction((byte) 0);
				}
				break;
			}
			case 13:
			{
				animationState = 18;
				// When effect 18 ends, every highlighted cell is resolved: cell types 0 and 2 are
				// cleared, and units lose a third of maxHp, rounded down.
				if (MapData.updateEffect(18, false) == false)
				{
					for (int j = 0; j < mapHeight; j++)
					{
						for (int i = 0; i < mapWidth; i++)
						{
							if ((highlighted[indexOf(i, j)]))
							{
								switch (toTerrainType(tileCodes[indexOf(i, j)]))
								{
								case 0:
								case 2:
									tileCodes[indexOf(i, j)] = -1;
									break;
								case 3:
									playerUnits[toTerrainOffset(tileCodes[indexOf(i, j)])].hp -= playerUnits[toTerrainOffset(tileCodes[indexOf(i, j)])].maxHp / 3;
									// The defeat check tests hp < 0, so a unit left at exactly 0
									// hp is not defeated here.
									if ((playerUnits[toTerrainOffset(tileCodes[indexOf(i, j)])].hp < 0))
									{
										defeatUnit(selectedUnit, playerUnits[toTerrainOffset(tileCodes[indexOf(i, j)])], (byte) 3);
									}
									break;
								case 4:
									enemyUnits[toTerrainOffset(tileCodes[indexOf(i, j)])].hp -= enemyUnits[toTerrainOffset(tileCodes[indexOf(i, j)])].maxHp / 3;
									if ((enemyUnits[toTerrainOffset(tileCodes[indexOf(i, j)])].hp < 0))
									{
										defeatUnit(selectedUnit, enemyUnits[toTerrainOffset(tileCodes[indexOf(i, j)])], (byte) 4);
									}
									break;
								default:
									break;
								}
								if (toTerrainType(tileCodes[indexOf(i, j)]) != 1)
								{
									revealed[indexOf(i, j)] = true;
								}
							}
						}
					}
					selectLeader();
					animationState = -1;
				}
				animStep++;
				break;
			}
			case 17:
			case 18:
			{
				// Runs once every 10 ticks. Each run brings in one reinforcement whose arrivalTurn
				// is this turn and whose spawn tile is empty.
				if ((animStep % 10) == 0)
				{
					Unit supplyUnit = new Unit();
					boolean supplyReady = false;
					int i;
					// bring in the next reinforcement due this turn
					for (i = 0; i < 40; i++)
					{
						if (enemyUnits[i] != null && (supplyUnit = enemyUnits[i]).arrivalTurn == battleTurn
								&& tileCodes[indexOf(supplyUnit.tileX, supplyUnit.tileY)] == -1 && supplyUnit.dead)
						{
							supplyReady = true;
							break;
						}
					}
					// Only when no reinforcement is left does the phase move on: back to the
					// cursor if some unit can still act, otherwise to end-turn mode 12.
					if (supplyReady == true)
					{
						supplyUnit.dead = false;
						supplyUnit.actionState = 2;
						supplyUnit.hp = supplyUnit.maxHp;
						tileCodes[indexOf(supplyUnit.tileX, supplyUnit.tileY)] = adjustTerrainIndex((byte) 4, (short) i);
						setScrollOffset(supplyUnit.tileX * 21 + 10 - 64 + 0);
						if (currentStage == 4)
						{
							supplyUnit.facing = 0;
						}
					}
					else
					{
						setScrollOffset(cursorX * 21 + 10 - 64 + 0);
						boolean hasActive = false;
						if (phase2 == 0)
						{
							for (int k = 0; k < 9; k++)
							{
								if (playerUnits[k] != null && !playerUnits[k].dead && playerUnits[k].actionState == 0)
								{
									hasActive = true;
								}
							}
						}
						else
						{
							for (int k = 0; k < 40; k++)
							{
								if (enemyUnits[k] != null && !enemyUnits[k].dead && enemyUnits[k].actionState == 0)
								{
									hasActive = true;
								}
							}
						}
						if (hasActive == true)
						{
							applyAction((byte) 0);
							playBattleMusic();
						}
						else
						{
							applyAction((byte) 12);
						}
					}
				}
				animStep = ((animStep + 1) % 1000);
				break;
			}
			case 19:
			{
				frame = ((frame + 1) % 1000);
				if (((fireKey != false) || (actionKey != false)))
				{
					if ((cursorX == 0))
					{
						if ((phase2 == 0))
						{
							applyAction((byte) 1);
							cursorX = 1;
						}
						else
						{
							applyAction((byte) 4);
						}
					}
					else
					{
						applyAction((byte) 7);
					}
					actionKey = false;
					fireKey = false;
				}
				else if (((attackMode != false) || (endTurnPending != false)))
				{
					if ((phase2 == 0))
					{
						applyAction((byte) 1);
						cursorX = 1;
						endTurnPending = false;
						attackMode = false;
					}
				}
				else if (((hasMoved != false) || (downKey != false)))
				{
					cursorX = ((cursorX + 1) % 2);
					downKey = false;
					hasMoved = false;
				}
				break;
			}
			case 21:
			{
				if (animStep < 8)
				{
					animStep++;
				}
				if (((fireKey != false) || (animStep == 8)))
				{
					applyAction((byte) 19);
					if ((phase2 == 0))
					{
						cursorX = 1;
					}
					fireKey = false;
				}
				break;
			}
			case 22:
			{
				// Special attack timeline: frame 25 starts both animations, frames 26 to 60 loop
				// them, and frame 62 resets them to 31.
				if (frame <= 61)
				{
					frame++;
				}
				if ((frame == 25))
				{
					selectedUnit.animState = 0;
					playerUnits[0].animState = 1;
					selectedUnit.startAnim(0, false);
					playerUnits[0].startAnim(1, false);
				}
				else if (((frame > 25) && (frame < 61)))
				{
					if ((false == selectedUnit.updateAnim(selectedUnit.animState, false)))
					{
						selectedUnit.startAnim(selectedUnit.animState, false);
					}
					if ((false == playerUnits[0].updateAnim(playerUnits[0].animState, false)))
					{
						playerUnits[0].startAnim(playerUnits[0].animState, false);
					}
				}
				else if ((frame == 62))
				{
					selectedUnit.animState = playerUnits[0].animState = 31;
				}
				if ((frame > 61))
				{
					if ((animStep < 6))
					{
						animStep++;
						break;
					}
					else
					{
						if (targetUnit != null && (targetUnit.hp == 0))
						{
							defeatUnit(selectedUnit, targetUnit, actionKind);
						}
						animStep = 0;
						// hit the next highlighted enemy after the cursor, one per step
						boolean first = true;
						// Hits are taken in row-major order after the cursor cell, one per 6-tick
						// step. The cursor marks the last target hit.
						for (int j = cursorY; j < mapHeight; j++)
						{
							for (int i = 0; i < mapWidth; i++)
							{
								short type;
								if (((j != cursorY) || (i > cursorX)) && first && highlighted[indexOf(i, j)]
										&& toTerrainType(type = tileCodes[indexOf(i, j)]) == 4)
								{
									actionKind = 4;
									targetIndex = toTerrainOffset(type);
									targetUnit = enemyUnits[targetIndex];
									cursorY = j;
									cursorX = i;
									setScrollOffset(cursorX * 21 + 10 - 64);
									damageDealt[0] = applyDamageBonus(Unit.specialDamage[selectedUnit.kind]);
									// Morale above 75 gives x1.4 damage and above 50 gives x1.2,
									// both with integer division. Example: 25 becomes 35 or 30.
									if ((selectedUnit.morale > 75))
									{
										damageDealt[0] = (damageDealt[0] * 14 / 10);
									}
									else if ((selectedUnit.morale > 50))
									{
										damageDealt[0] = (damageDealt[0] * 12 / 10);
									}
									itemIds[0] = 10;
									itemCounts[0] = 0;
									targetUnit.hp -= damageDealt[0];
									if ((targetUnit.hp < 0))
									{
										targetUnit.hp = 0;
									}
									first = false;
								}
							}
						}
						// No targets are left: both this unit and the leader pay the special cost.
						if (first)
						{
							selectedUnit.energy -= Unit.specialCost[selectedUnit.kind];
							playerUnits[0].energy -= Unit.specialCost[selectedUnit.kind];
							selectLeader();
							selectedUnit.usedSpecial = true;
							setScrollOffset(selectedUnit.tileX * 21 + 10 - 64 + 0);
						}
					}
				}
				break;
			}
			case 23:
			{
				if (true == fireKey)
				{
					cleared[currentStage] = true;
					fireKey = false;
					// dirOffsets gives the slot of the warrior who joins after the stage, or -1 if
					// none does.
					if ((dirOffsets[currentStage] != -1))
					{
						canAttackSlots[dirOffsets[currentStage]] = true;
						Unit joined;
						(joined = playerUnits[dirOffsets[currentStage]]).morale = 10;
						if (clearedCount >= 3)
						{
							joined.weapons[2] = joined.getNewWeapons()[0];
							joined.weaponSprites[2] = MapData.spriteTable[joined.weapons[2]];
							joined.rank = 1;
							joined.promotion = 1;
							joined.tier = 1;
							joined.attack += Unit.attackGrowth[joined.unitClass][0];
							joined.maxHp += Unit.hpGrowth[joined.unitClass][0];
							joined.defense += Unit.defenseGrowth[joined.unitClass][0];
						}
					}
					// Progress is saved after each stage clear, except when clearedCount is 8.
					if (clearedCount != 8)
					{
						saveProgress();
					}
					switch (currentStage)
					{
					case 0:
					{
						frameSet = 2;
						applyAction((byte) 26);
					}
						break;
					case 1:
					{
						frameSet = 3;
						applyAction((byte) 26);
					}
						break;
					case 2:
					{
						frameSet = 4;
						applyAction((byte) 26);
					}
						break;
					case 3:
					{
						frameSet = 5;
						applyAction((byte) 26);
					}
						break;
					default:
					{
						setState((byte) 2);
					}
						break;
					}
				}
				break;
			}
			case 24:
			{
				if ((true == cycleDownPending) || (true == cycleUpPending))
				{
					coins = ((coins + 1) % 2);
					cycleUpPending = false;
					cycleDownPending = false;
					break;
				}
				if ((true == fireKey))
				{
					if ((coins == 0))
					{
						setState((byte) 2);
						continuesLeft[currentStage]++;
						if ((continuesLeft[currentStage] > 100))
						{
							continuesLeft[currentStage] = 100;
						}
					}
					else
					{
						audioPlayer.setState((byte) 3);
					}
					fireKey = false;
				}
				break;
			}
			case 25:
			{
				if ((autoPlay != false))
				{
					if (!MapData.updateEffect(17, false))
					{
						autoPlay = false;
						for (int i = 0; i < deadCount; i++)
						{
							revealed[indexOf(battleLog[i].tileX, battleLog[i].tileY)] = true;
						}
						if ((lastOutcome != 4))
						{
							selectLeader();
						}
					}
					break;
				}
				else
				{
					animStep++;
					if ((true == fireKey) || (animStep == 10))
					{
						fireKey = false;
						selectLeader();
					}
				}
			}
			break;
			case 26:
			{
				frame = ((frame + 1) % 100);
				handleScrollKeys();
				if ((true == fireKey))
				{
					fireKey = false;
					boolean hasActive = false;
					coins++;
					// coins indexes the dialogue lines here. The dialogue runs for as many lines
					// as dialogueSpeakers[frameSet] has, then frameSet picks what follows.
					if (coins < dialogueSpeakers[frameSet].length)
					{
						scrollOffset = 0;
						menuItems = textWrapper.wrap(
								GameStrings.rotationData[frameSet][coins].toCharArray(), 128 - MapData.frameHeights[9] - 15);
						break;
					}
					switch (frameSet)
					{
					case 1:
					{
						for (int i = 0; i < 40; i++)
						{
							if (enemyUnits[i] != null && enemyUnits[i].kind == 6)
							{
								enemyUnits[i].dead = true;
								tileCodes[indexOf(enemyUnits[i].tileX, enemyUnits[i].tileY)] = -1;
							}
						}
						for (int j = 0; j < 9; j++)
						{
							if (playerUnits[j] != null && !playerUnits[j].dead && playerUnits[j].actionState == 0)
							{
								hasActive = true;
							}
						}
						if (hasActive)
						{
							applyAction((byte) 0);
						}
						else
						{
							applyAction((byte) 12);
						}
						selectLeader();
					}
						break;
					case 2:
					case 3:
					case 4:
					case 5:
						setState((byte) 2);
						break;
					case 6:
					case 7:
					case 8:
					case 9:
						applyAction((byte) 24);
						break;
					default:
						for (int j = 0; j < 9; j++)
						{
							if (playerUnits[j] != null && !playerUnits[j].dead && playerUnits[j].actionState == 0)
							{
								hasActive = true;
							}
						}
						if (hasActive)
						{
							applyAction((byte) 0);
						}
						else
						{
							applyAction((byte) 12);
						}
						break;
					}
				}
				break;
			}
			default:
				break;
			}
		}
	}

}
