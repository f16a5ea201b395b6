import data.GameStrings;

public final class BattleScreen implements Font {
	public static final byte[][] BIT_TABLE;
	public static final byte[] attackCosts;
	public static boolean debugMode = false;
	public static final TextWrapper textWrapper;
	public static final TextWrapper smallFont;
	public static final TextWrapper largeFont;
	public int cursorIndex;
	public short armor;
	public int frame;
	public int animStep;
	public boolean needsRedraw = true;
	public int cursorX;
	public int cursorY;
	public int cursorX2;
	public int coins;
	public int mapHeight;
	public int mapWidth;
	public int clearedCount;
	public boolean[] cleared = new boolean[8];
	public static int currentStage = 0;
	public byte phase;
	public byte mode;
	public int[] valuePair = new int[2];
	private byte turnSide;
	private byte actionSlot;
	private Unit selectedUnit;
	private byte actionItem;
	public byte actionKind;
	public Unit targetUnit;
	public int targetIndex;
	private byte activeAction;
	private int[] damageDealt = new int[12];
	private boolean[] canAttackSlots;
	private boolean[] deployedSlots;
	private static byte phase2 = 0;
	private int cursorMode = 1;
	private short[] tileCodes;
	private boolean[] highlighted;
	public Unit[] playerUnits = new Unit[9];
	public Unit[] enemyUnits = new Unit[40];
	public String message = "";
	public byte animationState;
	public int actionDelay;
	public int actionStartTime;
	public boolean actionBlocked;
	public Unit[] battleLog = new Unit[12];
	public byte deadCount;
	public int actionCount = 0;
	public byte[] actionQueue = new byte[20];
	public String[] menuItems;
	public int lineCount;
	public byte direction;
	public int scrollOffset;
	public int bonusPoints;
	public byte frameSet;
	public boolean[] actionMask = new boolean[40];

	/**
	 * Prepends lineCount - 1 newlines so the wrapped text begins that many lines down. For
	 * example, lineCount 3 adds two blank lines ahead of the text. The scroll offset is reset
	 * because the line array is replaced.
	 */
	private String[] wrapLines(String text, int width, TextWrapper wrapper) {
		this.scrollOffset = 0;

		for (int line = 0; line < this.lineCount - 1; ++line) {
			text = new StringBuffer().append("\n").append(text).toString();
		}

		return wrapper.wrap(text.toCharArray(), width);
	}

	/**
	 * Every mode change runs nextSlot first, forces a redraw and clears the message, animation
	 * step and flag 18. Bonus points carry over only into mode 25.
	 */
	private void setMode(byte newMode) {
		this.nextSlot();
		this.needsRedraw = true;
		this.mode = newMode;
		this.message = "";
		this.animStep = 0;
		this.animationState = -1;
		MapData.setFlag(18, false);
		if (newMode != 25) {
			this.bonusPoints = 0;
		}

		// Modes 1, 2, 4 and 16 rebuild actionQueue from the acting unit's weapons. Mode 2 takes
		// selectedUnit; the other modes take playerUnits indexed by actionSlot when turnSide is 3,
		// otherwise by targetIndex.
		if (newMode == 1 || newMode == 16 || newMode == 4 || newMode == 2) {
			this.coins = 0;
			Unit unit = (newMode == 2 ? this.selectedUnit : this.playerUnits[this.turnSide == 3 ? this.actionSlot : this.targetIndex]);
			this.actionCount = 0;

			for (int slot = 0; slot < 4; ++slot) {
				// A slot counts when it holds a weapon whose enemyTable class is 0 or 1. Class 2
				// also counts, except in mode 4.
				if (unit.weapons[slot] != -1 && (MapData.enemyTable[unit.weapons[slot]] == 0 || MapData.enemyTable[unit.weapons[slot]] == 1 || MapData.enemyTable[unit.weapons[slot]] == 2 && newMode != 4)) {
					++this.actionCount;
				}
			}

			if (newMode == 1) {
				// Action 29 is offered only to a non-kind-0 unit with energy above 25 and no
				// guard, while unit 0 is alive and within Manhattan distance 3. Unit 0 at (2,2)
				// and the unit at (4,3) are at distance 3, so it qualifies.
				if (unit.kind != 0 && !this.playerUnits[0].dead && unit.energy > 25 && Math.abs(this.playerUnits[0].tileX - unit.tileX) + Math.abs(this.playerUnits[0].tileY - unit.tileY) <= 3 && !unit.guarded) {
					++this.actionCount;
					// Action 29 is written at the last counted index before the weapon loop
					// refills the queue from index 0. With two usable weapons it lands at index 2,
					// after both weapons.
					this.actionQueue[this.actionCount - 1] = 29;
				}
			} else if (newMode == 4) {
				// Reserves two trailing entries that are set to 27 and 28 once the weapons are
				// queued.
				this.actionCount += 2;
			}

			int queued = 0;

			for (byte slot = 0; slot < 4; ++slot) {
				if (unit.weapons[slot] != -1 && (MapData.enemyTable[unit.weapons[slot]] == 0 || MapData.enemyTable[unit.weapons[slot]] == 1 || MapData.enemyTable[unit.weapons[slot]] == 2 && newMode != 4)) {
					this.actionQueue[queued] = unit.weapons[slot];
					++queued;
				}
			}

			if (newMode == 4) {
				this.actionQueue[this.actionCount - 2] = 27;
				this.actionQueue[this.actionCount - 1] = 28;
			}
		}

		switch(newMode) {
		case 0:
			this.activeAction = -1;
			break;
		case 1: {
			// The cursor starts on entry 1 only when some usable weapon has a live enemy in range.
			// Otherwise it starts on 2. A weapon is usable if it is class 0 or 1, has ammo other
			// than 0, and the unit's hp reaches the weapon's levelTable value.
			boolean noTargets = true;

			for (int slot = 0; slot < 4; ++slot) {
				if (this.selectedUnit.weapons[slot] != -1 && (MapData.enemyTable[this.selectedUnit.weapons[slot]] == 0 || MapData.enemyTable[this.selectedUnit.weapons[slot]] == 1) && this.selectedUnit.ammo[slot] != 0 && this.selectedUnit.hp >= MapData.levelTable[this.selectedUnit.weapons[slot]]) {
					for (int enemy = 0; enemy < 40; ++enemy) {
						if (this.enemyUnits[enemy] != null && !this.enemyUnits[enemy].dead && isInRange(this.selectedUnit.tileX, this.selectedUnit.tileY, this.enemyUnits[enemy].tileX, this.enemyUnits[enemy].tileY, this.selectedUnit.weapons[slot], false)) {
							noTargets = false;
							break;
						}
					}
				}

				if (!noTargets) {
					break;
				}
			}

			if (noTargets) {
				this.cursorX = 2;
			} else {
				this.cursorX = 1;
			}

			this.frame = 0;
			this.cursorY = 0;
			break;
		}
		case 2:
			this.cursorX = 0;
			this.cursorY = 0;
			break;
		case 3:
		case 14:
			this.cursorY = this.selectedUnit.tileY;
			this.cursorX = this.selectedUnit.tileX;
			break;
		case 4:
			this.cursorX = 1;
			this.frame = 0;
			this.cursorY = 0;
			break;
		case 5: {
			// Centres the view on the unit. Tiles are 21 wide with a half tile of 10, and 64 is
			// half a 128-wide view. Tile 5 gives 5*21+10-64 = 51.
			this.setScrollOffset(this.selectedUnit.tileX * 21 + 10 - 64);
			// Items 17 and 18 aim at the 9 player slots, and every other item aims at the 40 enemy
			// slots. The mask is resized to match the array it indexes.
			this.actionMask = new boolean[this.actionItem != 17 && this.actionItem != 18 ? 40 : 9];

			for (int i = 0; i < this.actionMask.length; ++i) {
				this.actionMask[i] = false;
			}

			if (this.actionItem != 17 && this.actionItem != 18) {
				for (byte enemy = 0; enemy < 40; ++enemy) {
					if (this.enemyUnits[enemy] != null && !this.enemyUnits[enemy].dead && isInRange(this.selectedUnit.tileX, this.selectedUnit.tileY, this.enemyUnits[enemy].tileX, this.enemyUnits[enemy].tileY, this.actionItem, false)) {
						this.actionMask[enemy] = true;
					}
				}
			} else {
				for (byte player = 0; player < 9; ++player) {
					if (this.deployedSlots[player] && !this.playerUnits[player].dead && isInRange(this.selectedUnit.tileX, this.selectedUnit.tileY, this.playerUnits[player].tileX, this.playerUnits[player].tileY, this.actionItem, false)) {
						this.actionMask[player] = true;
					}
				}
			}
			break;
		}
		case 6:
		case 7:
		case 15:
		case 20: {
			this.deadCount = 0;
			if ((newMode == 7 || newMode == 20) && (this.actionKind == 2 || this.actionKind == 0)) {
				// Centres on the midpoint between the unit and the cursor column. Tile 2 and
				// column 6 give 8*21/2+10-64 = 30.
				this.setScrollOffset((this.selectedUnit.tileX + this.cursorX) * 21 / 2 + 10 - 64);
			}

			if (newMode == 7) {
				this.selectedUnit.useItem(this.actionItem, false);
			} else if (newMode == 20) {
				this.targetUnit.useItem(this.activeAction, false);
			}

			this.frame = 0;
			MapData.setFlag(15, false);
			MapData.setFlag(16, false);
			if (newMode != 7 && newMode != 20) {
				this.cursorIndex = 0;
				this.selectedUnit.selectedItem = this.selectedUnit.hasAbility(32) ? 32 : 33;
				this.selectedUnit.useItem(this.selectedUnit.selectedItem, false);
			} else {
				// Decides whether the selected unit or the target spends its item
				boolean attackerActs = this.targetUnit != null && this.targetUnit.kind == 5 && this.activeAction != -1 && (MapData.enemyTable[this.activeAction] == 0 || MapData.enemyTable[this.activeAction] == 1)
						? newMode == 20
						: newMode == 7 || newMode == 22;

				byte item;
				int weaponSlot;
				if (attackerActs) {
					item = this.actionItem;
					this.selectedUnit.selectedItem = item;

					for (weaponSlot = 0; weaponSlot < 4; ++weaponSlot) {
						if (this.selectedUnit.weapons[weaponSlot] == item) {
							break;
						}
					}

					// Ammo of -1 is never decremented. If no slot matches the item, weaponSlot
					// ends at 4 and the ammo lookup goes out of bounds.
					if (this.selectedUnit.ammo[weaponSlot] != -1) {
						this.selectedUnit.ammo[weaponSlot]--;
					}
				} else {
					item = this.activeAction;
					this.targetUnit.selectedItem = item;

					for (weaponSlot = 0; weaponSlot < 4 && this.targetUnit.weapons[weaponSlot] != item; ++weaponSlot) {
						;
					}

					if (this.targetUnit.ammo[weaponSlot] != -1) {
						this.targetUnit.ammo[weaponSlot]--;
					}
				}

				if (item == 6) {
					// Item 6 gets a 10000 delay and a start time of -1. Item 14 waits 14 and every
					// other item waits 4.
					this.actionDelay = 10000;
					this.actionStartTime = -1;
				} else {
					this.actionDelay = item == 14 ? 14 : 4;
				}

				this.actionBlocked = false;

				for (int i = 0; i < 12; ++i) {
					this.damageDealt[i] = -1;
				}

				// For action kinds other than 0 and 2, the two units face each other. For kinds 0
				// and 2, only the selected unit turns, toward the cursor column. Units on the same
				// column keep their facing.
				if (this.actionKind != 2 && this.actionKind != 0) {
					if (this.selectedUnit.tileX < this.targetUnit.tileX) {
						this.selectedUnit.facing = 0;
						this.targetUnit.facing = 1;
					} else if (this.selectedUnit.tileX > this.targetUnit.tileX) {
						this.selectedUnit.facing = 1;
						this.targetUnit.facing = 0;
					}
				} else if (this.selectedUnit.tileX < this.cursorX) {
					this.selectedUnit.facing = 0;
				} else if (this.selectedUnit.tileX > this.cursorX) {
					this.selectedUnit.facing = 1;
				}

				for (int row = 0; row < this.mapHeight; ++row) {
					for (int col = 0; col < this.mapWidth; ++col) {
						this.highlighted[this.indexOf(col, row)] = false;
					}
				}
			}
			break;
		}
		case 8:
			this.cursorX2 = 0;
			this.menuItems = textWrapper.wrap(this.buildIdleWarning().toCharArray(), 100);
			this.coins = 1;
			break;
		case 9:
		case 10:
		case 11:
		case 17:
			Game.setState(0, false);
			break;
		case 18:
		default:
			break;
		case 12:
			// Outcome 0 leads to mode 23 and outcome 1 to the ending quote in mode 26. Any other
			// outcome passes the turn. evaluateOutcome is called twice, so it must give the same
			// result both times.
			if (this.evaluateOutcome() == 0) {
				this.setMode((byte) 23);
			} else if (this.evaluateOutcome() == 1) {
				this.frameSet = 6;
				// Later checks win. Stages 1, 5 and 7 pick quote sets 7, 8 and 9, but only while
				// unit 0 is alive.
				if (currentStage == 1 && !this.playerUnits[0].dead) {
					this.frameSet = 7;
				}

				if (currentStage == 5 && !this.playerUnits[0].dead) {
					this.frameSet = 8;
				}

				if (currentStage == 7 && !this.playerUnits[0].dead) {
					this.frameSet = 9;
				}

				this.setMode((byte) 26);
			} else if (phase2 == 0) {
				// phase2 is static, so the turn side is shared by every BattleScreen instance.
				// When the enemy turn starts, fallen players still at status 0 are set to status
				// 2.
				phase2 = 1;
				this.playBattleMusic();
				this.sortUnitOrder();

				for (int player = 0; player < 9; ++player) {
					if (this.canAttackSlots[player] && this.playerUnits[player].dead && this.playerUnits[player].status == 0) {
						this.playerUnits[player].status = 2;
					}
				}

				for (int enemy = 0; enemy < 40; ++enemy) {
					if (this.enemyUnits[enemy] != null && !this.enemyUnits[enemy].dead) {
						// Living units heal 8, plus 2 for each copy of weapon 23 in slots 2 and 3,
						// capped at maxHp. For example, hp 95 with one copy and max 100 ends at
						// 100.
						this.enemyUnits[enemy].hp += 8;

						for (int slot = 2; slot < 4; ++slot) {
							if (this.enemyUnits[enemy].weapons[slot] == 23) {
								this.enemyUnits[enemy].hp += 2;
							}
						}

						if (this.enemyUnits[enemy].hp > this.enemyUnits[enemy].maxHp()) {
							this.enemyUnits[enemy].hp = this.enemyUnits[enemy].maxHp();
						}

						this.enemyUnits[enemy].status = 0;
					}
				}
			} else {
				// The cursor ends on the last living enemy in array order.
				for (int enemy = 0; enemy < 40; ++enemy) {
					if (this.enemyUnits[enemy] != null && !this.enemyUnits[enemy].dead) {
						this.cursorX = this.enemyUnits[enemy].tileX;
						this.cursorY = this.enemyUnits[enemy].tileY;
					}
				}

				++this.cursorMode;
				phase2 = 0;
				this.playBattleMusic();

				for (int enemy = 0; enemy < 40; ++enemy) {
					if (this.enemyUnits[enemy] != null && this.enemyUnits[enemy].dead && this.enemyUnits[enemy].status == 0) {
						this.enemyUnits[enemy].status = 2;
					}
				}

				for (int player = 0; player < 9; ++player) {
					if (this.deployedSlots[player] && !this.playerUnits[player].dead) {
						this.playerUnits[player].hp += 8;

						for (int slot = 2; slot < 4; ++slot) {
							if (this.playerUnits[player].weapons[slot] == 23) {
								this.playerUnits[player].hp += 2;
							}
						}

						if (this.playerUnits[player].hp > this.playerUnits[player].maxHp()) {
							this.playerUnits[player].hp = this.playerUnits[player].maxHp();
						}

						this.playerUnits[player].status = 0;
					}
				}
			}
			break;
		case 13:
			for (int row = 0; row < this.mapHeight; ++row) {
				for (int col = 0; col < this.mapWidth; ++col) {
					this.highlighted[this.indexOf(col, row)] = false;
				}
			}

			// targetIndex is a flat map index, split into column and row by mapWidth. Tiles
			// reached by the fill with terrain type 0 or 2 are cleared to -1.
			this.markReachable(this.targetIndex % this.mapWidth, this.targetIndex / this.mapWidth);

			for (int row = 0; row < this.mapHeight; ++row) {
				for (int col = 0; col < this.mapWidth; ++col) {
					if (this.highlighted[this.indexOf(col, row)] && (toTerrainType(this.tileCodes[this.indexOf(col, row)]) == 2 || toTerrainType(this.tileCodes[this.indexOf(col, row)]) == 0)) {
						this.tileCodes[this.indexOf(col, row)] = -1;
					}
				}
			}
			break;
		case 16:
			this.cursorX = 2;
			this.frame = 0;
			this.cursorY = 0;
			break;
		case 19:
			this.cursorX = 0;
			break;
		case 21:
			this.setScrollOffset((this.selectedUnit.tileX + this.targetUnit.tileX) * 21 / 2 + 10 - 64);
			break;
		case 22:
			this.deadCount = 0;

			for (int row = 0; row < this.mapHeight; ++row) {
				for (int col = 0; col < this.mapWidth; ++col) {
					if (isInRange(col, row, this.selectedUnit.tileX, this.selectedUnit.tileY, 29, false)) {
						// In-range tiles of other terrain keep their previous highlight
						if (toTerrainType(this.tileCodes[this.indexOf(col, row)]) == 4 || toTerrainType(this.tileCodes[this.indexOf(col, row)]) == -1) {
							this.highlighted[this.indexOf(col, row)] = true;
						}
					} else {
						this.highlighted[this.indexOf(col, row)] = false;
					}
				}
			}

			for (int i = 0; i < 12; ++i) {
				this.damageDealt[i] = -1;
			}

			if (this.cursorX > this.selectedUnit.tileX) {
				this.selectedUnit.facing = 0;
				this.playerUnits[0].facing = 0;
			} else {
				this.selectedUnit.facing = 1;
				this.playerUnits[0].facing = 1;
			}

			this.targetUnit = null;
			this.frame = 0;
			this.animStep = 7;
			this.cursorY = 0;
			this.cursorX = 0;
			this.setScrollOffset((this.selectedUnit.tileX + this.playerUnits[0].tileX) * 21 / 2 + 10 - 64);
			break;
		case 23:
			++this.clearedCount;
			break;
		case 24:
			this.coins = 0;
			break;
		case 25:
			// Marks the first deadCount log entries as dead and clears their tiles to -1.
			// deadCount must not exceed 12.
			for (int i = 0; i < this.deadCount; ++i) {
				this.battleLog[i].dead = true;
				this.tileCodes[this.indexOf(this.battleLog[i].tileX, this.battleLog[i].tileY)] = -1;
			}
			break;
		case 26: {
			// The text width is the 128-pixel screen minus the frame-9 height and a 15-pixel
			// margin.
			int textWidth = 128 - MapData.frameHeights[9] - 15;
			this.coins = 0;
			this.menuItems = textWrapper.wrap(GameStrings.pilotQuotes[this.frameSet][this.coins].toCharArray(), textWidth);
			this.scrollOffset = 0;
			this.direction = 10;
			this.lineCount = 3;
			break;
		}
		}
	}

	// Steps through the player slots from start, forwards or backwards, until a usable unit
	// is selected or the search wraps back to start.
	private int selectNextUnit(int start, boolean readyOnly, boolean forward) {
		boolean searching = true;
		int current = start;

		do {
			if (forward) {
				current = (current + 1) % 9;
			} else {
				--current;
				if (current < 0) {
					current = 8;
				}
			}

			if (current == start) {
				searching = false;
			}

			if (this.canAttackSlots[current] && (!readyOnly || (readyOnly && this.playerUnits[current].status == 0 && !this.playerUnits[current].dead))) {
				this.cursorX = current;
				this.selectedUnit = this.playerUnits[current];
				searching = false;
			}
		} while(searching);

		return current;
	}

	// Flood-fills the highlight from (x, y), spreading only across terrain type 0.
	private void markReachable(int x, int y) {
		if (!this.highlighted[this.indexOf(x, y)]) {
			if (toTerrainType(this.tileCodes[this.indexOf(x, y)]) != 1) {
				this.highlighted[this.indexOf(x, y)] = true;
			}

			if (toTerrainType(this.tileCodes[this.indexOf(x, y)]) == 0) {
				if (x - 1 >= 0) {
					this.markReachable(x - 1, y);
				}

				if (x + 1 < this.mapWidth) {
					this.markReachable(x + 1, y);
				}

				if (y - 1 >= 0) {
					this.markReachable(x, y - 1);
				}

				if (y + 1 < this.mapHeight) {
					this.markReachable(x, y + 1);
				}
			}

		}
	}
}
