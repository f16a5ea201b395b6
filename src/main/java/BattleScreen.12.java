import data.GameStrings;

public final class BattleScreen implements InputHandler
{
	public static final byte byteTable[][];
	public static boolean musicOn;
	public static boolean debugMode;
	public static final TextWrapper textWrapper;
	public static final TextWrapper smallFont;
	public static final TextWrapper largeFont;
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
	public int cursorX;
	public int cursorY;
	public int cursorX2;
	public int coins;
	public int counter;
	public byte mode;
	private byte turnSide;
	private byte actionSlot;
	private Unit selectedUnit;
	public int targetIndex;
	public Unit playerUnits[] = new Unit[9];
	public String message = "";
	public int actionCount = 0;
	public byte actionQueue[] = new byte[20];
	public String menuItems[];
	public int lineCount;
	public int scrollOffset;

	/**
	 * Draws the status overlay. Modes 8 and 9 pick the page by cursorX2, every other mode by
	 * cursorX; the header icons after that depend on mode alone.
	 */
	private void drawMenu(Renderer g)
	{
		MapData.drawFrame(g);
		if(mode != 8 && mode != 9)
		{
			if(cursorX == 0)
			{
				textWrapper.drawString(g, 14, 43, "Warrior: ");
				textWrapper.drawString(g, 14, 54, GameStrings.mechNames[selectedUnit.mechType]);
				// An hp of 1000 or more is shown as unknown instead of the real numbers.
				if(selectedUnit.hp >= 1000)
					textWrapper.drawString(g, 14, 66, "HP: ???/???");
				else
					textWrapper.drawString(g, 14, 66, "HP: " + selectedUnit.hp + "/" + selectedUnit.maxHp);
				textWrapper.drawString(g, 14, 78, "Atk: " + selectedUnit.attack);
				textWrapper.drawString(g, 14, 90, "Spd: " + selectedUnit.speed);
				textWrapper.drawString(g, 14, 102, "Pilot: " + GameStrings.pilotNames[selectedUnit.pilot]);
				if(turnSide == 3 && selectedUnit.pilot != 0)
					drawHealthBar(g, 83, 105, selectedUnit.pilotGauge);
				// draw the unit facing by side, then restore its own facing
				byte byte0 = selectedUnit.facing;
				// The sprite is drawn facing by side (0 when turnSide is 3, otherwise 1), so the
				// unit's own facing must be put back afterwards or the map would keep the forced
				// direction.
				selectedUnit.facing = turnSide == 3 ? (byte)0 : (byte)1;
				if(selectedUnit.pilot < 9)
				{
					textWrapper.drawString(g, 132, 43, "Pilot");
					MapData.drawPortrait(g, selectedUnit.pilot, 83, 73, 0xb4cdcc);
					selectedUnit.draw(g, 31, 96, 70);
				} else
				{
					selectedUnit.draw(g, 31, 96, 80);
				}
				selectedUnit.facing = byte0;
				largeFont.drawAligned(g, 64, 33, "STATUS", (byte)1);
			} else
			if(cursorX == 1)
			{
				MapData.drawImage(g, 4, 0, 128 - MapData.spriteHeights[16]);
				g.resetClip();
				g.setColor(0x535a60);
				g.fillRect(11, 90, 106, 23);
				drawPanel(g, 12, 47 + cursorY * 8, 106);
				// Mode 2 lists the selected unit's weapons. Any other mode uses
				// playerUnits[actionSlot] when turnSide is 3, otherwise playerUnits[targetIndex].
				Unit unit = mode != 2 ? turnSide != 3 ? playerUnits[targetIndex] : playerUnits[actionSlot] : selectedUnit;
				int i2 = 0;
				// At most four rows are shown, starting at scroll offset coins and stopping at
				// actionCount. Entries of -1 are skipped without using up a row.
				for(int j1 = coins; j1 < coins + 4 && j1 < actionCount; j1++)
				{
					if(actionQueue[j1] == -1)
						continue;
					if(MapData.weaponTypes[actionQueue[j1]] == 0 || MapData.weaponTypes[actionQueue[j1]] == 1 || MapData.weaponTypes[actionQueue[j1]] == 2)
					{
						int l1 = MapData.maxRanges[actionQueue[j1]];
						// A pilot of 2 adds one to the maximum range, but only for weapons whose
						// range is above 1.
						if(unit.pilot == 2 && l1 > 1)
							l1++;
						// Shows a single number when the minimum equals the adjusted maximum,
						// otherwise a span such as "2-4".
						String s = MapData.minRanges[actionQueue[j1]] != l1 ? MapData.minRanges[actionQueue[j1]] + "-" + l1 : MapData.minRanges[actionQueue[j1]] + "";
						textWrapper.drawString(g, 77, 49 + i2 * 8, s);
					}
					// Entry 29 takes its AP cost from the pilot's special cost, not from
					// levelTable.
					if(actionQueue[j1] == 29)
						textWrapper.drawString(g, 106, 49 + i2 * 8, Unit.specialApCosts[unit.pilot] + "");
					else
					{
						if(MapData.specialFlags[actionQueue[j1]] == 1)
							textWrapper.drawString(g, 14, 49 + i2 * 8, "*");
						textWrapper.drawString(g, 106, 49 + i2 * 8, MapData.levelTable[actionQueue[j1]] + "");
					}
					textWrapper.drawString(g, 20, 49 + i2 * 8, GameStrings.itemNames[actionQueue[j1]]);
					i2++;
				}

				// The arrows bob by frame % 3, which gives a 0-2 pixel offset, and the pair opens
				// and closes around the highlighted row.
				MapData.drawSprite(g, 23, 64, 47 + cursorY * 8 - 1 - frame % 3);
				MapData.drawSprite(g, 24, 64, 47 + cursorY * 8 + 9 + frame % 3);
				textWrapper.drawString(g, 14, 41, "WEAPON");
				textWrapper.drawString(g, 77, 41, "Dis");
				textWrapper.drawString(g, 106, 41, "AP");
				// The detail panel reads the entry under the cursor. It does not skip -1 the way
				// the list does, so cursorY + coins has to land on a real weapon id.
				byte byte1 = actionQueue[cursorY + coins];
				if(MapData.weaponTypes[byte1] == 0 || MapData.weaponTypes[byte1] == 1)
				{
					smallFont.drawString(g, 17, 90, "Atk: " + MapData.attackPower[byte1] + "x" + MapData.hitCounts[byte1]);
					String s4 = "";
					if(MapData.accuracy[byte1] > 0)
						s4 = "Acc: +";
					else
					if(MapData.accuracy[byte1] == 0)
						s4 = "Acc: ;";
					else
						s4 = "Acc: ";
					s4 = s4 + MapData.accuracy[byte1];
					smallFont.drawString(g, 17, 98, s4);
				}
				if(MapData.weaponTypes[byte1] == 0 || MapData.weaponTypes[byte1] == 1 || MapData.weaponTypes[byte1] == 2)
				{
					int k1 = 0;
					// Looks for the weapon among the unit's three slots. If none matches, k1 ends
					// at 3.
					for(; k1 < 3 && byte1 != unit.weaponIds[k1]; k1++);
					// An ammo value of -1 is shown as "/".
					String s1 = unit.ammo[k1] != -1 ? unit.ammo[k1] + "" : "/";
					smallFont.drawString(g, 17, 106, "Ammo: " + s1);
				}
				if(mode == 2)
					largeFont.drawAligned(g, 64, 33, "WEAPON", (byte)1);
				else
					largeFont.drawAligned(g, 64, 33, "ATTACK", (byte)1);
				largeFont.drawAligned(g, 116, 81, "Remaining AP: " + unit.actionPoints, (byte)2);
			} else
			if(cursorX == 2)
			{
				drawPanel(g, 42, 92 + cursorY * 8, 43);
				textWrapper.drawAligned(g, 64, 95, "YES", (byte)1);
				textWrapper.drawAligned(g, 64, 103, "NO", (byte)1);
				MapData.drawSprite(g, 23, 62, 91 + cursorY * 8 - frame % 3);
				MapData.drawSprite(g, 24, 62, 102 + cursorY * 8 + frame % 3);
				String as[] = textWrapper.wrap("Stay still and wait until this turn completes. Are you sure?".toCharArray(), 100);
				for(int l = 0; l < as.length; l++)
					textWrapper.drawString(g, 14, 43 + 10 * l, as[l]);

				largeFont.drawAligned(g, 64, 33, "WAIT", (byte)1);
			}
		} else
		{
			switch(cursorX2)
			{
				default:
					break;

				case 0: // '\0'
				case 1: // '\001'
				case 3: // '\003'
					drawPanel(g, 42, 92 + coins * 8, 43);
					textWrapper.drawAligned(g, 64, 95, "YES", (byte)1);
					textWrapper.drawAligned(g, 64, 103, "NO", (byte)1);
					MapData.drawSprite(g, 23, 62, 91 + coins * 8 - frame % 3);
					MapData.drawSprite(g, 24, 62, 102 + coins * 8 + frame % 3);
					for(int j = 0; j < menuItems.length; j++)
						textWrapper.drawString(g, 14, 43 + 10 * j, menuItems[j]);

					switch(cursorX2)
					{
						case 0: // '\0'
							largeFont.drawAligned(g, 64, 33, "END TURN", (byte)1);
							break;

						case 1: // '\001'
							largeFont.drawAligned(g, 64, 33, "SAVE", (byte)1);
							break;

						case 3: // '\003'
							largeFont.drawAligned(g, 64, 33, "RETREAT", (byte)1);
							break;

					}
					break;

				case 2: // '\002'
					// Draws lineCount lines starting at scrollOffset, so scrollOffset + lineCount
					// must not exceed menuItems.length.
					for(int i1 = 0; i1 < lineCount; i1++)
						textWrapper.drawString(g, 14, 43 + 10 * i1, menuItems[scrollOffset + i1]);

					// The up arrow shows only when scrolled down, and the down arrow only while
					// more lines lie below the window.
					if(scrollOffset != 0)
						MapData.drawSprite(g, 23, 114, 43 - frame % 3);
					if(scrollOffset + lineCount < menuItems.length)
						MapData.drawSprite(g, 24, 114, 95 + frame % 3);
					textWrapper.drawAligned(g, 64, 106, "Press 5 to Continue", (byte)1);
					largeFont.drawAligned(g, 64, 33, "OBJECTIVES", (byte)1);
					break;

				case 4: // '\004'
					largeFont.drawAligned(g, 64, 33, "SAVE", (byte)1);
					textWrapper.drawAligned(g, 64, 72, "The game is saved.", (byte)1);
					break;
			}
		}
		switch(mode)
		{
			case 8: // '\b'
				MapData.drawSprite(g, 57, 41, 18);
				MapData.drawSprite(g, 60, 53, 18);
				MapData.drawSprite(g, 58, 65, 18);
				MapData.drawSprite(g, 59, 77, 18);
				switch(cursorX2)
				{
					case 0: // '\0'
						MapData.drawSprite(g, 46, 41, 18);
						break;

					case 1: // '\001'
					case 4: // '\004'
						MapData.drawSprite(g, 49, 53, 18);
						break;

					case 2: // '\002'
						MapData.drawSprite(g, 47, 65, 18);
						break;

					case 3: // '\003'
						MapData.drawSprite(g, 48, 77, 18);
						break;
				}
				// Page 4 is the saved confirmation and shares the SAVE tab with page 1, so the
				// arrows are placed as for index 1: 41 + (4 - 3) * 12 = 53.
				if(cursorX2 == 4)
				{
					// The left arrow sits one sprite width before the tab's left edge.
					MapData.drawSprite(g, 17, 41 + (cursorX2 - 3) * 12 - MapData.spriteWidths[17] - frame % 3, 20);
					MapData.drawSprite(g, 18, 41 + (cursorX2 + 1 - 3) * 12 + frame % 3, 20);
					break;
				}
				MapData.drawSprite(g, 17, 41 + cursorX2 * 12 - MapData.spriteWidths[17] - frame % 3, 20);
				MapData.drawSprite(g, 18, 41 + (cursorX2 + 1) * 12 + frame % 3, 20);
				break;

			case 1: // '\001'
				if(cursorX != 0)
					MapData.drawSprite(g, 56, 47, 18);
				else
					MapData.drawSprite(g, 45, 47, 18);
				if(cursorX != 1)
					MapData.drawSprite(g, 55, 59, 18);
				else
					MapData.drawSprite(g, 44, 59, 18);
				if(cursorX != 2)
					MapData.drawSprite(g, 57, 71, 18);
				else
					MapData.drawSprite(g, 46, 71, 18);
				MapData.drawSprite(g, 17, 47 + cursorX * 12 - MapData.spriteWidths[17] - frame % 3, 20);
				MapData.drawSprite(g, 18, 47 + (cursorX + 1) * 12 + frame % 3, 20);
				break;

			case 2: // '\002'
				if(cursorX == 1)
				{
					MapData.drawSprite(g, 56, 53, 18);
					MapData.drawSpriteEffect(g, 21, 44, 65, 18);
				} else
				{
					MapData.drawSpriteEffect(g, 21, 45, 53, 18);
					MapData.drawSprite(g, 55, 65, 18);
				}
				MapData.drawSprite(g, 17, 53 + cursorX * 12 - MapData.spriteWidths[17] - frame % 3, 20);
				MapData.drawSprite(g, 18, 53 + (cursorX + 1) * 12 + frame % 3, 20);
				break;
		}
	}

	public final void handleKey(int k)
	{
		// Each key press first clears armor. resetFlags later sets it back to -1.
		armor = 0;
		// Any key dismisses the current message.
		if(message != "")
			message = "";
		// Each action is bound both to a numeric keypad code and to a negative soft or direction
		// key code. The handler only raises a flag, and the input is consumed elsewhere.
		switch(k)
		{
			case 53: // '5'
			case -5:
				fireKey = true;
				break;

			case 54: // '6'
			case -4:
				downKey = true;
				break;

			case 52: // '4'
			case -3:
				hasMoved = true;
				break;

			default:
				break;

			case 56: // '8'
			case -2:
				cycleDownPending = true;
				break;

			case 50: // '2'
			case -1:
				cycleUpPending = true;
				break;

			case 42: // '*'
				hasWaited = true;
				break;

			case 48: // '0'
				attackMode = true;
				break;

			case 49: // '1'
				hasHeld = true;
				break;

			case 51: // '3'
				hasShown = true;
				break;

			case -6:
				actionKey = true;
				break;

			case -7:
				endTurnPending = true;
				break;
		}
	}

	public final void requestRedraw2()
	{
		dirty = true;
	}

	/**
	 * Clears every pending input flag so that one press is acted on only once, and marks armor as
	 * -1.
	 */
	private void resetFlags()
	{
		hasWaited = false; attackMode  = false; fireKey = false; hasShown = false;
		hasHeld   = false; endTurnPending  = false;  actionKey  = false; hasMoved = false;
		downKey   = false; cycleDownPending = false;  cycleUpPending = false;
		armor = -1;
	}
}
