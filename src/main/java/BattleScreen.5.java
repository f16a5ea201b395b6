import data.GameStrings;

/**
 * Screen state for a battle, plus the code that saves and restores it as byte records under the
 * stores "s" (mid-stage) and "i" (between stages).
 */
public final class BattleScreen implements Font {
    public static final byte[][] BIT_TABLE;
    public static boolean debugMode;
    public static boolean musicOn;
    public static final TextWrapper textWrapper;
    public static final TextWrapper smallFont;
    public int timer;
    public boolean dirty;
    public short armor;
    public int frame;
    public int animStep;
    public int cursorStep;
    public boolean needsRedraw = true;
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
    public int[] counters = new int[2];
    private Unit selectedUnit;
    private boolean[] canAttackSlots;
    private boolean[] armySlots;
    private int baseDelay;
    private static byte phase2;
    private int cursorMode = 1;
    private String nameBuffer = "      ";
    private short[] tileCodes;
    private boolean[] revealed;
    public Unit[] playerUnits = new Unit[9];
    public Unit[] enemyUnits = new Unit[40];
    public String message = "";
    public int stageScore;
    public int cumulativeWave;
    public int cumulativeBonus;
    public int killCount;
    public byte[] continuesLeft = new byte[8];
    public int battleTurn;
    public int goldCount;
    public int menuCursor = 2;
    public String[] menuItems;
    public int lineCount;
    public byte direction;
    public int scrollOffset;
    public static boolean introShown;
    public static int bonusValue;
    public byte bestType;


	/**
	 * Writes three records to "s". Record 1 is a single byte 1 that marks a save as present.
	 * Record 2 is the header. Record 3 holds the units. The byte layout here must match loadStage
	 * exactly, field for field.
	 */
	private void saveStage() {
		int offset = 0;
		int revealedCount = 0;
		int activePlayers = 0;
		int enemyCount = 0;

		for(int slot = 0; slot < 9; ++slot)
			if (this.canAttackSlots[slot])
				++activePlayers;

		for(int slot = 0; slot < 40; ++slot)
			if (this.enemyUnits[slot] != null)
				++enemyCount;

		for(int row = 0; row < this.mapHeight; ++row)
			for(int col = 0; col < this.mapWidth; ++col)
				if (this.revealed[this.indexOf(col, row)])
					++revealedCount;

		// The fixed header is 61 field bytes plus one trailing enemy-count byte, 62 in all. Each
		// revealed tile adds a (col, row) pair. For example, 10 revealed tiles give 62 + 20 = 82
		// bytes, or 83 on stage 7.
		int headerSize;
		int tailSize;
		if (currentStage != 7) {
			headerSize = 62;
			tailSize = revealedCount * 2;
		} else {
			headerSize = 62 + revealedCount * 2;
			tailSize = 1;
		}

		// header record: progress, pilot name, slot flags, counters and revealed tiles
		byte[] record = new byte[headerSize + tailSize];
		System.arraycopy(ByteUtil.intToBytes(this.baseDelay), 0, record, 0, 4);
		offset += 4;
		record[offset++] = (byte)currentStage;

		// Bit n is set when stage n is cleared. Stage 7 sets the sign bit, so the byte goes
		// negative. The loader masks each shifted bit with 1, so this still reads back correctly.
		byte clearedBits = 0;
		for(int stage = 0; stage < 8; ++stage)
			if (this.cleared[stage])
				clearedBits |= 1 << stage;

		record[offset++] = clearedBits;
		// The name takes exactly 6 bytes. Shorter names are padded with -1, which the loader
		// skips.
		int nameLength = this.nameBuffer.length();

		for(int i = 0; i < nameLength; ++i)
			record[offset++] = (byte)this.nameBuffer.charAt(i);

		for(int i = nameLength; i < 6; ++i)
			record[offset++] = -1;

		for(int slot = 0; slot < 9; ++slot)
			if (this.canAttackSlots[slot])
				record[offset + slot] = 1;
			else
				record[offset + slot] = 0;

		offset += 9;

		for(int slot = 0; slot < 9; ++slot)
			if (this.armySlots[slot])
				record[offset + slot] = 1;
			else
				record[offset + slot] = 0;

		offset += 9;
		record[offset++] = (byte)this.battleTurn;
		System.arraycopy(ByteUtil.intToBytes(this.cumulativeWave), 0, record, offset, 4);
		offset += 4;
		System.arraycopy(ByteUtil.intToBytes(this.cursorMode), 0, record, offset, 4);
		offset += 4;
		record[offset++] = phase2;
		System.arraycopy(ByteUtil.intToBytes(this.cumulativeBonus), 0, record, offset, 4);
		offset += 4;
		System.arraycopy(ByteUtil.intToBytes(this.stageScore), 0, record, offset, 4);
		offset += 4;

		for(int i = 0; i < 8; ++i)
			record[offset++] = this.continuesLeft[i];

		System.arraycopy(ByteUtil.intToBytes(this.goldCount), 0, record, offset, 4);
		offset += 4;
		// The count is stored in one byte, so the loader relies on the number of revealed tiles
		// fitting in a byte.
		record[offset++] = (byte)revealedCount;

		// Tiles are written row by row as (col, row) byte pairs. The loader reads them back in the
		// same order.
		for(byte row = 0; row < this.mapHeight; ++row) {
			for(byte col = 0; col < this.mapWidth; ++col)
				if (this.revealed[this.indexOf(col, row)]) {
					record[offset] = col;
					record[offset + 1] = row;
					offset += 2;
				}

		}

		record[offset] = (byte)enemyCount;
		ByteUtil.writeRecord("s", 1, new byte[]{1});
		ByteUtil.writeRecord("s", 2, record);

		// unit record: player units first, then enemy units
		int pos = 0;
		// Each player entry is 28 bytes: slot, rating, attack, defense, mobility, maxHp(4), level,
		// experience, weapons 2 and 3, four ammo bytes, state, inactive, x, y, hp(4), energy,
		// acted. Each enemy entry is 15 bytes: slot, four ammo bytes, state, inactive, x, y,
		// hp(4), energy, aiMode.
		byte[] unitData = new byte[28 * activePlayers + 15 * enemyCount];

		// Only slots flagged in canAttackSlots are written. The loader recounts those flags to
		// know how many player entries to read, so the flags and this loop must agree.
		for(byte slot = 0; slot < 9; ++slot) {
			if (this.canAttackSlots[slot]) {
				Unit unit = this.playerUnits[slot];
				unitData[pos++] = slot;
				unitData[pos++] = (byte)unit.rating;
				unitData[pos++] = unit.attack;
				unitData[pos++] = unit.defense;
				unitData[pos++] = unit.mobility;
				System.arraycopy(ByteUtil.intToBytes(unit.maxHp), 0, unitData, pos, 4);
				pos += 4;
				unitData[pos++] = unit.level;
				unitData[pos++] = unit.experience;
				unitData[pos++] = unit.weaponIds[2];
				unitData[pos++] = unit.weaponIds[3];

				for(int i = 0; i < 4; ++i)
					unitData[pos++] = unit.weaponAmmo[i];

				unitData[pos++] = unit.actionState;
				if (unit.inactive)
					unitData[pos++] = 1;
				else
					unitData[pos++] = 0;

				unitData[pos++] = (byte)unit.tileX;
				unitData[pos++] = (byte)unit.tileY;
				System.arraycopy(ByteUtil.intToBytes(unit.hp), 0, unitData, pos, 4);
				pos += 4;
				unitData[pos++] = unit.energy;
				if (unit.acted)
					unitData[pos++] = 1;
				else
					unitData[pos++] = 0;
			}
		}

		for(byte slot = 0; slot < 40; ++slot) {
			if (this.enemyUnits[slot] != null) {
				Unit unit = this.enemyUnits[slot];
				unitData[pos++] = slot;

				for(int i = 0; i < 4; ++i)
					unitData[pos++] = unit.weaponAmmo[i];

				unitData[pos++] = unit.actionState;
				if (unit.inactive)
					unitData[pos++] = 1;
				else
					unitData[pos++] = 0;

				unitData[pos++] = (byte)unit.tileX;
				unitData[pos++] = (byte)unit.tileY;
				System.arraycopy(ByteUtil.intToBytes(unit.hp), 0, unitData, pos, 4);
				pos += 4;
				unitData[pos++] = unit.energy;
				unitData[pos++] = unit.aiMode;
			}
		}

		if (currentStage == 7)
			unitData[pos] = (byte)bonusValue;

		ByteUtil.writeRecord("s", 3, unitData);
	}

	/**
	 * Returns without changing anything unless record 1 of "s" holds the marker byte 1.
	 */
	private void loadStage() {
		if (ByteUtil.readRecord("s", 1)[0] != 1)
			return;

		byte[] record = ByteUtil.readRecord("s", 2);
		this.baseDelay = ByteUtil.bytesToInt(record[0], record[1], record[2], record[3]);
		currentStage = record[4];

		for(int stage = 0; stage < 8; ++stage)
			if ((1 & record[5] >> stage) == 1)
				this.cleared[stage] = true;
			else
				this.cleared[stage] = false;

		this.clearedCount = 0;
		for(int stage = 0; stage < 8; ++stage)
			if (this.cleared[stage])
				++this.clearedCount;

		int offset = 6;
		// Rebuilds the name from up to 6 bytes, dropping the -1 padding. Pilot name 0 is updated
		// to match.
		this.nameBuffer = "";

		for(int i = 0; i < 6; ++i) {
			byte ch;
			if ((ch = record[offset++]) != -1) {
				this.nameBuffer = this.nameBuffer.concat((new StringBuffer()).append((char)ch).append("").toString());
				GameStrings.pilotNames[0] = this.nameBuffer;
			}
		}

		for(int slot = 0; slot < 9; ++slot) {
			if (record[offset + slot] == 1)
				this.canAttackSlots[slot] = true;
			else
				this.canAttackSlots[slot] = false;
		}

		offset += 9;

		for(int slot = 0; slot < 9; ++slot) {
			if (record[offset + slot] == 1)
				this.armySlots[slot] = true;
			else
				this.armySlots[slot] = false;
		}

		offset += 9;
		this.battleTurn = record[offset];
		// The map is loaded here, before the revealed tiles and unit positions below are written
		// into tileCodes and revealed. Those writes go over the level this call loads.
		this.loadLevel(currentStage, true, false);
		++offset;
		this.cumulativeWave = ByteUtil.bytesToInt(record[offset], record[offset + 1], record[offset + 2], record[offset + 3]);
		offset += 4;
		this.cursorMode = ByteUtil.bytesToInt(record[offset], record[offset + 1], record[offset + 2], record[offset + 3]);
		offset += 4;
		phase2 = record[offset];
		++offset;
		this.cumulativeBonus = ByteUtil.bytesToInt(record[offset], record[offset + 1], record[offset + 2], record[offset + 3]);
		offset += 4;
		this.stageScore = ByteUtil.bytesToInt(record[offset], record[offset + 1], record[offset + 2], record[offset + 3]);
		offset += 4;

		// killCount is not stored. It is rebuilt as the sum of the eight per-stage continuesLeft
		// bytes.
		this.killCount = 0;
		for(int i = 0; i < 8; ++i) {
			this.continuesLeft[i] = record[offset++];
			this.killCount += this.continuesLeft[i];
		}

		this.goldCount = ByteUtil.bytesToInt(record[offset], record[offset + 1], record[offset + 2], record[offset + 3]);
		offset += 4;
		byte revealedCount = record[offset];
		++offset;

		// Every tile is reset to hidden first, so only the tiles listed in the record end up
		// revealed.
		for(int row = 0; row < this.mapHeight; ++row)
			for(int col = 0; col < this.mapWidth; ++col)
				this.revealed[this.indexOf(col, row)] = false;

		for(int i = 0; i < revealedCount; ++i) {
			int index = this.indexOf(record[offset], record[offset + 1]);
			this.revealed[index] = true;
			// Revealed tiles keep their code only when their terrain type is 3 or 4. Every other
			// revealed tile is set to -1.
			if (this.toTerrainType(this.tileCodes[index]) != 3 && this.toTerrainType(this.tileCodes[index]) != 4)
				this.tileCodes[index] = -1;

			offset += 2;
		}

		byte enemyCount = record[offset];
		int activePlayers = 0;

		for(int slot = 0; slot < 9; ++slot)
			if (this.canAttackSlots[slot])
				++activePlayers;

		byte[] unitData = ByteUtil.readRecord("s", 3);
		int pos = 0;

		for(int i = 0; i < activePlayers; ++i) {
			short slot = (short)unitData[pos++];
			Unit unit = this.playerUnits[slot];
			unit.rating = (short)unitData[pos++];
			unit.attack = unitData[pos++];
			unit.defense = unitData[pos++];
			unit.mobility = unitData[pos++];
			unit.maxHp = (short)ByteUtil.bytesToInt(unitData[pos], unitData[pos + 1], unitData[pos + 2], unitData[pos + 3]);
			pos += 4;
			unit.level = unitData[pos++];
			unit.experience = unitData[pos++];
			unit.weaponIds[2] = unitData[pos++];
			unit.weaponIds[3] = unitData[pos++];

			for(int weapon = 0; weapon < 4; ++weapon)
				unit.weaponAmmo[weapon] = unitData[pos++];

			unit.actionState = unitData[pos++];
			if (unitData[pos++] == 1)
				unit.inactive = true;
			else
				unit.inactive = false;

			unit.tileX = unitData[pos++];
			unit.tileY = unitData[pos++];
			// Only deployed, active player units are stamped onto the map, using terrain type 3
			// and their slot. Enemy units use type 4.
			if (this.armySlots[slot] && !unit.inactive)
				this.tileCodes[this.indexOf(unit.tileX, unit.tileY)] = this.adjustTerrainIndex(
						(byte)3, slot);

			unit.hp = (short)ByteUtil.bytesToInt(unitData[pos], unitData[pos + 1], unitData[pos + 2], unitData[pos + 3]);
			pos += 4;
			unit.energy = unitData[pos++];
			if (unitData[pos++] == 1)
				unit.acted = true;
			else
				unit.acted = false;
		}

		for(int i = 0; i < enemyCount; ++i) {
			short slot = (short)unitData[pos++];
			Unit unit = this.enemyUnits[slot];

			for(int weapon = 0; weapon < 4; ++weapon)
				unit.weaponAmmo[weapon] = unitData[pos++];

			unit.actionState = unitData[pos++];
			if (unitData[pos++] == 1)
				unit.inactive = true;
			else
				unit.inactive = false;

			unit.tileX = unitData[pos++];
			unit.tileY = unitData[pos++];
			if (!unit.inactive)
				this.tileCodes[this.indexOf(unit.tileX, unit.tileY)] = this.adjustTerrainIndex(
						(byte)4, slot);

			unit.hp = (short)ByteUtil.bytesToInt(unitData[pos], unitData[pos + 1], unitData[pos + 2], unitData[pos + 3]);
			pos += 4;
			unit.energy = unitData[pos++];
			unit.aiMode = unitData[pos++];
		}

		if (currentStage == 7)
			bonusValue = unitData[pos];

		playBattleMusic();
	}

	/**
	 * Between-stage save under "i". Record 2 is a fixed 41 bytes: baseDelay(4), cleared bits,
	 * name(6), slot flags(9), wave(4), bonus(4), continues(8), gold(4), enemy count. There is no
	 * stage number, armySlots or map data.
	 */
	private void saveProgress() {
		int offset = 0;
		int activePlayers = 0;
		int enemyCount = 0;

		for(int slot = 0; slot < 9; ++slot)
			if (this.canAttackSlots[slot])
				++activePlayers;

		for(int slot = 0; slot < 40; ++slot)
			if (this.enemyUnits[slot] != null)
				++enemyCount;

		byte[] record = new byte[41];
		System.arraycopy(ByteUtil.intToBytes(this.baseDelay), 0, record, 0, 4);
		offset += 4;

		byte clearedBits = 0;
		for(int stage = 0; stage < 8; ++stage)
			if (this.cleared[stage])
				clearedBits |= 1 << stage;

		record[offset++] = clearedBits;
		int nameLength = this.nameBuffer.length();

		for(int i = 0; i < nameLength; ++i)
			record[offset++] = (byte)this.nameBuffer.charAt(i);

		for(int i = nameLength; i < 6; ++i)
			record[offset++] = -1;

		for(int slot = 0; slot < 9; ++slot)
			if (this.canAttackSlots[slot])
				record[offset + slot] = 1;
			else
				record[offset + slot] = 0;

		offset += 9;
		System.arraycopy(ByteUtil.intToBytes(this.cumulativeWave), 0, record, offset, 4);
		offset += 4;
		System.arraycopy(ByteUtil.intToBytes(this.cumulativeBonus), 0, record, offset, 4);
		offset += 4;

		for(int i = 0; i < 8; ++i)
			record[offset++] = this.continuesLeft[i];

		System.arraycopy(ByteUtil.intToBytes(this.goldCount), 0, record, offset, 4);
		offset += 4;
		record[offset] = (byte)enemyCount;
		ByteUtil.writeRecord("i", 1, new byte[]{1});
		ByteUtil.writeRecord("i", 2, record);

		int pos = 0;
		// Only the 13 permanent stat bytes are kept per active player unit: slot, rating, attack,
		// defense, mobility, maxHp(4), level, experience, weapons 2 and 3.
		byte[] unitData = new byte[13 * activePlayers];

		for(byte slot = 0; slot < 9; ++slot) {
			if (this.canAttackSlots[slot]) {
				Unit unit = this.playerUnits[slot];
				unitData[pos++] = slot;
				unitData[pos++] = (byte)unit.rating;
				unitData[pos++] = unit.attack;
				unitData[pos++] = unit.defense;
				unitData[pos++] = unit.mobility;
				System.arraycopy(ByteUtil.intToBytes(unit.maxHp), 0, unitData, pos, 4);
				pos += 4;
				unitData[pos++] = unit.level;
				unitData[pos++] = unit.experience;
				unitData[pos++] = unit.weaponIds[2];
				unitData[pos++] = unit.weaponIds[3];
			}
		}

		ByteUtil.writeRecord("i", 3, unitData);
	}

	/**
	 * Mirror of saveProgress. Field offsets here must match it byte for byte. Returns early unless
	 * record 1 of "i" is 1.
	 */
	private void loadProgress() {
		if (ByteUtil.readRecord("i", 1)[0] != 1)
			return;

		int offset = 0;
		byte[] record = ByteUtil.readRecord("i", 2);
		this.baseDelay = ByteUtil.bytesToInt(record[0], record[1], record[2], record[3]);
		offset += 4;

		for(int stage = 0; stage < 8; ++stage)
			if ((1 & record[4] >> stage) == 1)
				this.cleared[stage] = true;
			else
				this.cleared[stage] = false;

		this.clearedCount = 0;
		for(int stage = 0; stage < 8; ++stage)
			if (this.cleared[stage])
				++this.clearedCount;

		// Skips the cleared-bits byte at offset 4, which was already read directly above.
		++offset;
		this.nameBuffer = "";

		for(int i = 0; i < 6; ++i) {
			byte ch;
			if ((ch = record[offset++]) != -1) {
				this.nameBuffer = this.nameBuffer.concat((new StringBuffer()).append((char)ch).append("").toString());
				GameStrings.pilotNames[0] = this.nameBuffer;
			}
		}

		for(int slot = 0; slot < 9; ++slot) {
			if (record[offset + slot] == 1)
				this.canAttackSlots[slot] = true;
			else
				this.canAttackSlots[slot] = false;
		}

		offset += 9;
		this.cumulativeWave = ByteUtil.bytesToInt(record[offset], record[offset + 1], record[offset + 2], record[offset + 3]);
		offset += 4;
		this.cumulativeBonus = ByteUtil.bytesToInt(record[offset], record[offset + 1], record[offset + 2], record[offset + 3]);
		offset += 4;

		this.killCount = 0;
		for(int i = 0; i < 8; ++i) {
			this.continuesLeft[i] = record[offset++];
			this.killCount += this.continuesLeft[i];
		}

		this.goldCount = ByteUtil.bytesToInt(record[offset], record[offset + 1], record[offset + 2], record[offset + 3]);
		int activePlayers = 0;

		for(int slot = 0; slot < 9; ++slot)
			if (this.canAttackSlots[slot])
				++activePlayers;

		byte[] unitData = ByteUtil.readRecord("i", 3);
		int pos = 0;

		for(int i = 0; i < activePlayers; ++i) {
			short slot = (short)unitData[pos++];
			Unit unit = this.playerUnits[slot];
			unit.rating = (short)unitData[pos++];
			unit.attack = unitData[pos++];
			unit.defense = unitData[pos++];
			unit.mobility = unitData[pos++];
			unit.maxHp = (short)ByteUtil.bytesToInt(unitData[pos], unitData[pos + 1], unitData[pos + 2], unitData[pos + 3]);
			pos += 4;
			unit.level = unitData[pos++];
			unit.experience = unitData[pos++];
			unit.weaponIds[2] = unitData[pos++];
			unit.weaponIds[3] = unitData[pos++];
		}
	}

	/**
	 * menuCursor takes the previous phase before the new one is set, so the cases below can tell
	 * where the transition came from.
	 */
	private void setState(byte newPhase) {
		this.selectLeader();
		this.menuCursor = this.phase;
		this.phase = newPhase;
		this.needsRedraw = true;
		switch(newPhase) {
			case 0:
				// Coming from phase 1, the level already loaded is kept. Any other entry reloads
				// it.
				if (this.menuCursor != 1)
					this.loadLevel(currentStage, true, true);

				this.message = "";
				this.mode = 9;
				String briefing = (new StringBuffer()).append("").append(GameStrings.missionObjectives[currentStage]).append("\n\n").toString();
				if (currentStage == 5)
					briefing = (new StringBuffer()).append(briefing).append("Loss: Your mech-warrior dies or Eugene 's mech-warrior dies.\n\n").toString();
				else if (currentStage == 7)
					briefing = (new StringBuffer()).append(briefing).append("Loss: Your mech-warrior is defeated or Ultimate Dynamiter explodes.\n\n").toString();
				else
					briefing = (new StringBuffer()).append(briefing).append("Loss: Your mech-warrior is defeated.\n\n").toString();

				briefing = (new StringBuffer()).append(briefing).append(GameStrings.missionBonuses[currentStage]).toString();
				this.lineCount = 6;
				this.menuItems = textWrapper.wrap(briefing.toCharArray(), 100);
				this.cursorX2 = 2;
				this.cursorX = this.playerUnits[0].tileX;
				this.cursorY = this.playerUnits[0].tileY;
				// Centres the view on the lead unit. With tiles 21 pixels wide, tileX 5 gives
				// 5*21-64 = 41.
				this.setScrollOffset(this.cursorX * 21 - 64);
				// Active player units become inactive unless they are in the deployed army.
				for(int slot = 0; slot < 9; ++slot)
					if (this.canAttackSlots[slot]) {
						if (this.armySlots[slot])
							this.playerUnits[slot].inactive = false;
						else
							this.playerUnits[slot].inactive = true;
					}
				playBattleMusic();
				break;
			case 1:
			case 3:
				this.frame = 0;
				break;
			case 2:
				// The intro text is shown only once, because the flag is cleared here.
				if (introShown) {
					this.animStep = 0;
					this.mode = 11;
					this.lineCount = 5;
					this.menuItems = this.wrapLines("\"I don't believe in supersistion or miracles. Will you fight against your mates still?\"\n\nThe Lieutenant of Earth Alliance was astonished to know that recent depredation in the town was made by his Corp of Android! Evil Nest, an evil warfare organ had erased memories of pretty pilots of the Corp and the well-equipped mech-warriors became implements of their ignoble plan!\n\nLiquidate the force of Evil Nest and put down the dispute before mayhem ensues!  Shoot them up with bountiful arsenal of weaponry and manage the corp of mech-warriors strategically!", 100, textWrapper);
					this.direction = 14;
					introShown = false;
				} else if (this.clearedCount == 8) {
					this.frame = 0;
					this.animStep = 0;
					this.lineCount = 5;
					SoundManager.playTrack(3, false);
					String ending;
					if (this.playerUnits[this.bestType].rating > 75) {
						this.mode = 7;
						this.animStep = 0;
						ending = "Congrats! All pilots are sobered and Evil Nest is crumbled. Every pilot admires the honour that you brought to Earth Alliance. You have received their invitations to a party! Do not become a dandy at the Earth Alliance! Enjoy! ";
					} else {
						this.mode = 8;
						this.animStep = 0;
						this.lineCount = 5;
						ending = "You have sobered pilots' memories. However, they are tired of bloodshed life in battlefield. They will find their new inspirations to bring the world peace.\n\nIs it time to recruit new pilots? ";
					}

					this.menuItems = this.wrapLines(ending, 100, textWrapper);
					this.direction = 9;
				} else {
					this.mode = 14;
					this.selectedUnit = this.playerUnits[0];
					if (this.clearedCount < 4) {
						// first stage among the opening four that is not cleared yet
						for(int stage = 0; stage <= 3; ++stage) {
							if (!this.cleared[stage]) {
								this.cursorX = stage;
								break;
							}
						}
					} else
						this.cursorX = this.clearedCount;

					this.scrollOffset = 0;
					this.menuItems = textWrapper.wrap(GameStrings.missionHints[this.cursorX].toCharArray(), 100);
					this.lineCount = 3;

					// restore every unit and refill ammo of its equipped weapons
					for(int slot = 0; slot < 9; ++slot) {
						Unit unit = this.playerUnits[slot];
						this.armySlots[slot] = false;
						unit.hp = this.playerUnits[slot].maxHp;
						unit.energy = this.playerUnits[slot].maxEnergy();
						unit.turnCounter = 0;

						for(int part = 0; part < 4; ++part) {
							// Weapons with id -1 or ammo -1 are left alone. Others are refilled
							// from MapData.spriteTable by weapon id.
							if (unit.weaponIds[part] != -1 && unit.weaponAmmo[part] != -1)
								unit.weaponAmmo[part] = MapData.spriteTable[unit.weaponIds[part]];
						}
					}

					SoundManager.playTrack(7, false);
				}
				break;
			default:
				break;
		}
		// Slot 0 is always deployed, whatever the case above reset. Slot 1 joins automatically
		// once exactly 5 stages are cleared.
		this.armySlots[0] = true;
		if (this.clearedCount == 5)
			this.armySlots[1] = true;
	}
}
