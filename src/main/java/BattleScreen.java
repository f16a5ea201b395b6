import data.AssetLoader;

public final class BattleScreen implements ScreenHandler {

    public GameCanvas audioPlayer;
    public static final TextWrapper textWrapper = new TextWrapper((short) 23, GameCanvas.titleBytes, (byte) 8, GameCanvas.titleChars);
    public static final TextWrapper smallFont = new TextWrapper((short) 24, GameCanvas.menuBytes, (byte) 8, GameCanvas.titleChars);
    public static final TextWrapper largeFont = new TextWrapper((short) 25, GameCanvas.helpBytes, (byte) 10, GameCanvas.helpChars);

    private TextWrapper fontLabel;
    public String[] menuItems;

    public static final byte[] terrainDefense = new byte[]{0, 0, 0, 0, 0};

    public static final int[] gridTable = new int[]{50, 50, 80, 80, 140, 200, 300, 0};


    public static final byte[] attackCosts = new byte[]{
        5, 5, 5, 5, 7, 7, 9, 9
    };

    public static final byte[] levelLimit = new byte[]{
        10, 8, 8, 9, 11, 10, 10, 12
    };


    private boolean[] canAttackSlots;
    private boolean[] armySlots;
    public Unit[] playerUnits = new Unit[9];
    private byte[] shuffleOrder;

    public Unit[] enemyUnits = new Unit[40];

    public int enemyCount;

    public String message = "";
    
    public static byte[] reachGrid;
    public int cursorX;

    public int cursorY;

    public int baseHp;
    public int cursorIndex;
    private int[][] moveGrid = new int[8][8];
  
    public int weaponLevel;
    
    public int mapWidth;
   
    public int mapHeight;
    
    public int mapPixelWidth;

    private boolean[] revealed;
    
    
    private boolean[] highlighted;
   
    private byte[] terrainBuf;

    private short[] tileCodes;
    
    public int[] pathX = new int[24];
    public int[] pathY = new int[24];
    public int cursorX2;

    public static int currentStage;
     
    public int phaseTimer;
     
    public int[] counters = new int[2];
     
    public int cumulativeWave;
    
    public int cumulativeBonus;
    
    public int killCount;
    private int baseDelay;
    public int[] confirmedCell = new int[2];
    public byte[] continuesLeft = new byte[8];
    public int battleTurn;
    private static byte phase2;
    public int coins;
    public int goldCount;
    public int rankScore;
    public int bonusScore;
    private byte actionSlot;
    private Unit selectedUnit;
    private byte actionItem;
   
    public byte actionKind;
    public Unit targetUnit;
   
    private int pendingAction = 0;
    public int moveCost;
    public int targetIndex;
    private byte turnSide;
    public int actionDelay;
    public int actionStartTime = 0;
    private byte activeAction;
    private int[] damageDealt = new int[12];
    private boolean cycleDownPending;
    public boolean autoPlay;
    public boolean paused = false;
    public Unit[] battleLog = new Unit[12];
    public static boolean debugMode = false;
    public static boolean musicOn = false;
    private int cursorMode = 1;
    public byte deadCount;
    public byte lastOutcome;
   
    public boolean needsRedraw = true;
    public byte phase;
    public byte mode;
    private boolean cycleUpPending;
    private boolean hasMoved;
    public int loadProgress;

    
    public int menuCursor;
    private int scrollOffset2;

    
    public int clearedCount;
 
    public boolean[] cleared = new boolean[8];

    private boolean downKey;

    private boolean fireKey;

    private boolean attackMode;

    private boolean actionKey;

    private boolean endTurnPending;

    private boolean hasHeld;

  
    private boolean hasShown;

  

    private boolean hasWaited;
  

    public boolean dirty;


    public int scrollOffset = 2;
    public int[] dustPosX = new int[10];
    public int[] dustPosY = new int[10];

    public byte direction;

    public byte actionKind2;
    public short armor;
    public int animFrame;
    public int animStep;
    
    private String nameBuffer = "      ";
    

    public byte[] actionQueue = new byte[20];
    
    public byte[] itemIds = new byte[12];

    public byte[] itemCounts = new byte[12];

    public int cursorStep;
    public int bonusPoints;

    public int extraTurns;
    public static boolean introShown = false;
    public byte frameSet;
    
    public byte bestType;

    public boolean[] actionMask = new boolean[40];


    public byte[] dirOffsets = new byte[]{7, 6, 5, 8, -1, -1, -1, -1};
    public boolean helpShown = false;
    public static final byte[][] BIT_TABLE = new byte[][]{
        {0}, {6}, {7}, {6}, {5}, {8}, {0}, {6}, {1}, {0}
    };
    public static int bonusValue = 0;

    public BattleScreen(GameCanvas g) {
        this.audioPlayer = g;

        this.fontLabel = new TextWrapper((short) 79, GameCanvas.titleBytes, (byte) 8, GameCanvas.titleChars);
        largeFont.setSpacing(1);

        this.canAttackSlots = new boolean[]{
            true, true, true, true, true, false, false, false, false
        };
        this.armySlots = new boolean[]{
            false, false, false, false, false, false, false, false, false
        };
        this.killCount = 0;
        this.clearedCount = 0;
        this.cumulativeWave = 0;
        this.cumulativeBonus = 0;
        this.baseDelay = 50;
        this.currentStage = 0;
        this.goldCount = 0;
        this.battleTurn = 0;
        this.cursorStep = 0;
        this.bestType = 1;
        this.phase = 3;
        this.cleared = new boolean[]{
            false, false, false, false, false, false, false, false
        };
        AssetLoader.pilotNames[0] = nameBuffer;

        for (byte i = 0; i < 9; i++) {
            this.playerUnits[i] = new Unit();
        }
        // Each player unit's kind equals its index 0 to 8, and the code elsewhere relies on that,
        // for example by treating playerUnits[1] as the unit with kind 1.
        this.playerUnits[0].kind = 0;
        this.playerUnits[1].kind = 1;
        this.playerUnits[2].kind = 2;
        this.playerUnits[3].kind = 3;
        this.playerUnits[4].kind = 4;
        this.playerUnits[5].kind = 5;
        this.playerUnits[6].kind = 6;
        this.playerUnits[7].kind = 7;
        this.playerUnits[8].kind = 8;

        this.playerUnits[3].rank = 3;
        this.playerUnits[4].rank = 1;
        this.playerUnits[5].rank = 1;
        this.playerUnits[6].rank = 1;
        this.playerUnits[8].rank = 2;
        this.playerUnits[1].rank = 0;
        this.playerUnits[0].rank = 1;
        this.playerUnits[2].rank = 0;
        this.playerUnits[7].rank = 2;

        for (int iter = 0; iter < 9; iter++) {
            Unit newUnit = this.playerUnits[iter];

            // The rank picks the base template. Rank 0 gives 400 hp and is strong but inaccurate,
            // and rank 2 gives 200 hp and is accurate. Rank 3 has its own item in slot 1.
            switch (newUnit.rank) {
                case 0:
                    newUnit.maxHp = 400;
                    newUnit.itemTypes[0] = 0;
                    newUnit.itemTypes[1] = 2;
                    newUnit.attack = 30;
                    newUnit.accuracy = 10;
                    // Of the rank 0 units, only kind 1 gets weapon 7.
                    newUnit.weapon = (newUnit.kind == 1 ? (byte) 7 : (byte) 1);
                    break;
                case 1:
                    newUnit.maxHp = 300;
                    newUnit.itemTypes[0] = 0;
                    newUnit.itemTypes[1] = 1;
                    newUnit.attack = 20;
                    newUnit.accuracy = 25;

                    if (newUnit.kind == 6) {
                        newUnit.itemTypes[1] = 3;
                    }

                    // Rank 1 kinds not listed here keep the weapon a new Unit starts with.
                    switch (newUnit.kind) {
                        case 0:
                            newUnit.weapon = 3;
                            break;
                        case 4:
                        case 5:
                            newUnit.weapon = 4;
                            break;
                        case 6:
                            newUnit.weapon = 5;
                    }
                    break;
                case 2:
                    newUnit.maxHp = 200;
                    newUnit.itemTypes[0] = 0;
                    newUnit.itemTypes[1] = 1;
                    newUnit.attack = 10;
                    newUnit.accuracy = 50;
                    newUnit.weapon = 6;
                    break;
                case 3:
                    newUnit.maxHp = 240;
                    newUnit.itemTypes[0] = 0;
                    newUnit.itemTypes[1] = 17;
                    newUnit.attack = 5;
                    newUnit.accuracy = 15;
                    newUnit.weapon = 1;
            }

            newUnit.hp = newUnit.maxHp;
            newUnit.kills = 0;
            newUnit.spent = 0;
            newUnit.hitCount = 0;
            newUnit.poison = 0;
            newUnit.stun = 0;
            // Slots 2 and 3 start empty (-1) for every player unit, whatever its rank.
            newUnit.itemTypes[2] = -1;
            newUnit.itemTypes[3] = -1;

            for (int slotIter = 0; slotIter < 4; slotIter++) {
                // itemSlots mirrors itemTypes through spriteTable, and an empty type (-1) gives an
                // empty slot (-1).
                newUnit.itemSlots[slotIter] = (byte) (newUnit.itemTypes[slotIter] != -1 ? MapData.spriteTable[newUnit.itemTypes[slotIter]] : -1);
            }

            newUnit.power = newUnit.calcPower();
            newUnit.initiative = 31;
        }

        this.armor = -1;
        this.cursorY = 0;
        this.cursorX = 0;
        this.selectedUnit = this.playerUnits[0];

        // mapWidth and mapHeight are still 0 at this point, so these arrays are empty until
        // loadLevel replaces them.
        this.revealed = new boolean[this.mapWidth * this.mapHeight];

        for (int x = 0; x < this.mapHeight; x++) {
            for (int xInternal = 0; xInternal < this.mapWidth; xInternal++) {
                this.revealed[this.indexOf(xInternal, x)] = false;
            }
        }

        this.highlighted = new boolean[this.mapWidth * this.mapHeight];

        this.shuffleOrder = new byte[9];

        for (byte bIter = 0; bIter < this.shuffleOrder.length; bIter++) {
            this.shuffleOrder[bIter] = bIter;
        }

    }

    /** Restarts sprite loading; in canvas mode 2 resumes the music and puts the canvas back in mode 0. */
    public final void handleInput() {
        this.loadProgress = 0;
        this.needsRedraw = true;
        // Mode 0 just stops sound. Mode 2 restarts music, using track 7 in menu mode 14 and the
        // battle theme otherwise, then drops the canvas back to mode 0.
        switch (this.audioPlayer.getMode()) {
            case 0:
                SoundManager.stopAll();
                break;
            case 2:
                if (this.mode == 14) {
                    SoundManager.playTrack(7, false);
                } else {
                    BattleScreen.playBattleMusic();
                }
                this.audioPlayer.setMode((byte) 0);
                return;
            default:
                break;
        }
    }

    /** Stops all sounds and, when the battle phase is idle, switches the canvas to state 6. */
    public final void onIdle() {
        SoundManager.stopAll();
        // The state change happens only from mode 0 or a phase2 of 1, and only while phase is 0.
        if (this.mode == 0 || phase2 == 1) {
            if (this.phase == 0) {
                this.audioPlayer.setMode((byte) 1);
                this.audioPlayer.setState((byte) 6);
            }
        }
    }

    /** Invalidates the cached display state so the next paint redraws the battle screen. */
    public final void requestRedraw() {
        this.needsRedraw = true;
    }

    private void showMenu() {
        this.audioPlayer.setMode((byte) 1);
        this.audioPlayer.setState((byte) 3);
    }


    /** Loads the stage map (when init is set) and places units and blocking tiles from its object layer. */
    private void loadLevel(int stage, boolean init, boolean fullInit) {
        // Map buffers are only rebuilt when init is set; a call without it reuses the previous
        // stage's arrays, so the first call for any map size must pass init.
        if (init) {
            MapData.loadMap(stage, true);
            this.mapWidth = MapData.mapWidths[stage];
            this.mapHeight = MapData.mapHeights[stage];
            this.mapPixelWidth = this.mapWidth * 21;
            this.terrainBuf = new byte[this.mapWidth * this.mapHeight];

            for (int iter = 0; iter < this.mapHeight; iter++) {
                for (int iter2 = 0; iter2 < this.mapWidth; iter2++) {
                    this.terrainBuf[this.indexOf(iter2, iter)] = MapData.tileAt(stage, iter2, iter);
                }
            }

            reachGrid = new byte[this.mapHeight * this.mapWidth];
            this.tileCodes = new short[this.mapWidth * this.mapHeight];
        }

        // Written through the instance but the field is static, so this reset is shared by every
        // BattleScreen.
        this.bonusValue = -1;

        for (int iterIter = 0; iterIter < 40; iterIter++) {
            this.enemyUnits[iterIter] = null;
        }

        this.enemyCount = 0;
        this.dirty = false;
        this.hasWaited = false;
        this.hasShown = false;
        this.hasHeld = false;
        this.endTurnPending = false;
        this.actionKey = false;
        this.attackMode = false;
        this.downKey = false;
        this.fireKey = false;
        this.cycleDownPending = false;
        this.cycleUpPending = false;

        if (fullInit) {
            this.battleTurn = 0;
        }

        this.cursorMode = 1;
        this.mode = 0;
        // phase2 is static, so this resets it for all instances.
        this.phase2 = 0;
        this.scrollOffset2 = 0;

        for (int ii = 0; ii < this.mapHeight; ii++) {
            for (int init2 = 0; init2 < this.mapWidth; init2++) {
                // Every cell of reachGrid is set to -1 before any reach is computed; -1 is the
                // no-reach value.
                reachGrid[(this.mapWidth * ii) + init2] = -1;
            }
        }

        for (int f = 0; f < 12; f++) {
            // All twelve damage entries start at -1, meaning none recorded.
            this.damageDealt[f] = -1;
        }

        this.armor = -1;
        this.cursorY = 0;
        this.cursorX = 0;
        this.selectedUnit = this.playerUnits[0];

        for (int row = 0; row < this.mapHeight; row++) {
            for (int col = 0; col < this.mapWidth; col++) {
                // Every cell starts as -1 (free) before the object layer writes unit and blocker
                // codes.
                this.tileCodes[this.indexOf(col, row)] = -1;
            }
        }

        int enemySpawnOrder = 0;
        int enemyArmyIndex = 0;
        // Sized by attackCosts[stage]; the slot loop below writes one entry per set armySlots
        // flag, so a stage allowing fewer entries than the flags that are set would throw
        // ArrayIndexOutOfBoundsException.
        short[] enemyUnitids = new short[attackCosts[stage]];
        short enemyUnidsLen = 0;

        for (short iter = 0; iter < 9; iter++) {
            // On stage 5 the unit whose kind is 1 is left out of the deployment list, because that
            // stage places it through its own tile code 11 instead.
            if (this.armySlots[iter] && (stage != 5 || this.playerUnits[iter].kind != 1)) {
                enemyUnitids[enemyUnidsLen] = iter;
                enemyUnidsLen++;
                enemySpawnOrder++;
            }
        }

        int layerIterator = 0;

        for (int x = 0; x < this.mapWidth; x++) {
            for (int y = 0; y < this.mapHeight; y++) {
                // The object layer is read through levelFrame[stage], so several stages can share
                // one frame's tile map.
                byte tileX = MapData.frameTileMaps[MapData.levelFrame[stage]][this.indexOf(x, y)];

                if (tileX != -1) {
                    byte tileKind = MapData.frameTileKinds[MapData.levelFrame[stage]][tileX];
                    short spriteId = MapData.frameTileSprites[MapData.levelFrame[stage]][tileX];

                    if (tileKind == 9) {
                        short spradID = MapData.tileStarts[spriteId];

                        // A tile counts as a unit marker only when its data run in tileStarts is
                        // non-empty and the first tileDataA entry is 0; the check is repeated by
                        // the inner test.
                        if (MapData.tileStarts[spriteId] - MapData.tileStarts[spriteId + 1] != 0 && MapData.tileDataA[spradID] == 0) {
                            if (MapData.tileDataA[MapData.tileStarts[spriteId]] == 0) {
                                if (MapData.tileDataB[spradID] == 9) {
                                    // Deployment markers beyond the number of listed units are
                                    // still counted but place nothing; units are only repositioned
                                    // and restored on a full init.
                                    if (enemyArmyIndex < enemySpawnOrder && fullInit) {
                                        this.tileCodes[this.indexOf(x, y)] = adjustTerrainIndex((byte) 3, enemyUnitids[enemyArmyIndex]);
                                        Unit conditionalUnit = this.playerUnits[enemyUnitids[enemyArmyIndex]];

                                        for (int powConds = 0; powConds < 4; powConds++) {
                                            // Only items whose enemyTable class is 0, 1 or 2 get
                                            // their slot refilled from spriteTable; other slots
                                            // keep whatever the last battle left in them.
                                            if (conditionalUnit.itemTypes[powConds] != -1 && (MapData.enemyTable[conditionalUnit.itemTypes[powConds]] == 0 || MapData.enemyTable[conditionalUnit.itemTypes[powConds]] == 1 || MapData.enemyTable[conditionalUnit.itemTypes[powConds]] == 2)) {
                                                conditionalUnit.itemSlots[powConds] = MapData.spriteTable[conditionalUnit.itemTypes[powConds]];
                                            }
                                        }

                                        conditionalUnit.dead = false;
                                        conditionalUnit.flying = false;
                                        conditionalUnit.poison = 0;
                                        conditionalUnit.hp = conditionalUnit.maxHp;
                                        conditionalUnit.power = conditionalUnit.calcPower();
                                        conditionalUnit.moveUsed = 0;
                                        // col and row are written through playerUnits rather than
                                        // conditionalUnit, but both name the same object, so
                                        // either would do.
                                        this.playerUnits[enemyUnitids[enemyArmyIndex]].col = x;
                                        this.playerUnits[enemyUnitids[enemyArmyIndex]].row = y;
                                    }

                                    enemyArmyIndex++;
                                } else if (MapData.tileDataB[spradID] == 11) {
                                    if (fullInit) {
                                        this.tileCodes[this.indexOf(x, y)] = adjustTerrainIndex((byte) 3, (short) 1);
                                        Unit cUnit = this.playerUnits[1];

                                        for (int slotIter = 0; slotIter < 4; slotIter++) {
                                            if (cUnit.itemTypes[slotIter] != -1 && (MapData.enemyTable[cUnit.itemTypes[slotIter]] == 0 || MapData.enemyTable[cUnit.itemTypes[slotIter]] == 1)) {
                                                cUnit.itemSlots[slotIter] = MapData.spriteTable[cUnit.itemTypes[slotIter]];
                                            }
                                        }

                                        cUnit.dead = false;
                                        cUnit.flying = false;
                                        cUnit.poison = 0;
                                        cUnit.hp = cUnit.maxHp;
                                        cUnit.power = cUnit.calcPower();
                                        cUnit.moveUsed = 0;
                                        this.playerUnits[1].col = x;
                                        this.playerUnits[1].row = y;
                                    }
                                } else {
                                    // This placeholder is only kept when tileDataB matches no case
                                    // below; it is then never stored in enemyUnits, but the slot
                                    // counter still advances for it.
                                    Unit cUnit = new Unit();

                                    // Code 12 gives a single fixed unit with 4999 hp and no items;
                                    // it skips the level scaling applied to the other enemies.
                                    if (MapData.tileDataB[spradID] == 12) {
                                        this.enemyUnits[layerIterator] = new Unit();
                                        cUnit = this.enemyUnits[layerIterator];
                                        cUnit.kind = 15;
                                        cUnit.maxHp = 4999;
                                        cUnit.hp = 4999;
                                        cUnit.itemTypes[0] = -1;
                                        cUnit.itemTypes[1] = -1;
                                        cUnit.itemTypes[2] = -1;
                                        cUnit.itemTypes[3] = -1;
                                        cUnit.variant = 2;
                                        cUnit.weapon = 10;
                                        cUnit.rank = 5;
                                        cUnit.col = x;
                                        cUnit.row = y;
                                    } else {
                                        switch (MapData.tileDataB[spradID]) {
                                            case 0:
                                                this.enemyUnits[layerIterator] = new Unit();
                                                cUnit = this.enemyUnits[layerIterator];
                                                cUnit.rank = 0;
                                                cUnit.maxHp = 350;
                                                cUnit.kind = 9;
                                                cUnit.itemTypes[0] = 0;
                                                cUnit.itemTypes[1] = 2;
                                                cUnit.itemTypes[2] = -1;
                                                cUnit.itemTypes[3] = -1;
                                                cUnit.itemSlots[0] = -1;
                                                cUnit.itemSlots[1] = 12;
                                                cUnit.moveRange = 10;
                                                cUnit.homeX = 0;
                                                cUnit.homeY = y;
                                                cUnit.attack = 10;
                                                cUnit.accuracy = 0;
                                                cUnit.moveUsed = 1;
                                                cUnit.reload = 6;
                                                cUnit.weapon = 1;
                                                break;
                                            case 1:
                                            case 2:
                                                this.enemyUnits[layerIterator] = new Unit();
                                                cUnit = this.enemyUnits[layerIterator];
                                                cUnit.rank = 1;
                                                cUnit.maxHp = 300;
                                                cUnit.kind = 9;
                                                cUnit.itemTypes[0] = 0;
                                                cUnit.itemTypes[1] = 1;
                                                cUnit.itemTypes[2] = -1;
                                                cUnit.itemTypes[3] = -1;
                                                cUnit.itemSlots[0] = -1;
                                                cUnit.itemSlots[1] = 12;
                                                cUnit.moveRange = 10;
                                                cUnit.homeX = 0;
                                                cUnit.homeY = y;
                                                cUnit.attack = 0;
                                                cUnit.accuracy = 10;
                                                cUnit.moveUsed = 1;
                                                cUnit.reload = 6;
                                                cUnit.weapon = 0;

                                                if (MapData.tileDataB[spradID] == 2) {
                                                    cUnit.weapon = 2;
                                                    // Code 2 is the code 1 unit plus 100 hp and an extra
                                                    // item in slot 3 whose slot value is 2 from stage 6
                                                    // on and 1 before.
                                                    cUnit.maxHp = (short) (cUnit.maxHp + 100);
                                                    cUnit.itemTypes[3] = 6;

                                                    if (stage >= 6) {
                                                        cUnit.itemSlots[3] = 2;
                                                    } else {
                                                        cUnit.itemSlots[3] = 1;
                                                    }
                                                }
                                                break;
                                            case 4:
                                            case 5:
                                            case 6:
                                            case 7:
                                            case 8:
                                            case 10:
                                                this.enemyUnits[layerIterator] = new Unit();
                                                cUnit = this.enemyUnits[layerIterator];
                                                cUnit.rank = 1;
                                                cUnit.maxHp = 500;
                                                cUnit.itemTypes[0] = 0;
                                                cUnit.itemTypes[1] = 1;
                                                cUnit.itemTypes[2] = -1;
                                                cUnit.itemTypes[3] = -1;

                                                switch (MapData.tileDataB[spradID]) {
                                                    case 4:
                                                        cUnit.kind = 10;
                                                        cUnit.weapon = 9;
                                                        cUnit.itemTypes[2] = 11;
                                                        cUnit.itemTypes[3] = 6;
                                                        break;
                                                    case 5:
                                                        cUnit.kind = 11;
                                                        cUnit.weapon = 4;
                                                        cUnit.itemTypes[2] = 8;
                                                        cUnit.itemTypes[3] = 5;
                                                        break;
                                                    case 6:
                                                        cUnit.kind = 12;
                                                        cUnit.weapon = 7;
                                                        cUnit.itemTypes[1] = 2;
                                                        cUnit.itemTypes[2] = 6;
                                                        cUnit.itemTypes[3] = 7;
                                                        break;
                                                    case 7:
                                                        cUnit.kind = 13;
                                                        cUnit.weapon = 5;
                                                        cUnit.itemTypes[2] = 8;
                                                        cUnit.itemTypes[3] = 9;
                                                        break;
                                                    case 8:
                                                        cUnit.kind = 14;
                                                        cUnit.weapon = 8;
                                                        cUnit.itemTypes[1] = 3;
                                                        cUnit.itemTypes[2] = 6;

                                                        // Only on stage 7 does this kind get its fourth
                                                        // item; elsewhere slot 3 stays empty.
                                                        if (stage == 7) {
                                                            cUnit.itemTypes[3] = 14;
                                                        } else {
                                                            cUnit.itemTypes[3] = -1;
                                                        }
                                                        break;
                                                    case 10:
                                                        cUnit.kind = 6;
                                                        cUnit.weapon = 5;
                                                        cUnit.itemTypes[1] = 3;
                                                        cUnit.itemTypes[2] = -1;
                                                        cUnit.itemTypes[3] = -1;
                                                }

                                                cUnit.moveRange = 10;
                                                cUnit.homeX = 0;
                                                cUnit.homeY = y;
                                                cUnit.attack = 30;
                                                cUnit.accuracy = 25;
                                                cUnit.moveUsed = 1;
                                                cUnit.reload = 20;

                                                for (int iDensity = 0; iDensity < 4; iDensity++) {
                                                    if (cUnit.itemTypes[iDensity] != -1) {
                                                        // Item type 6 on kind 14 uses slot value 6 instead
                                                        // of the spriteTable entry, and empty item types
                                                        // leave their slot untouched.
                                                        cUnit.itemSlots[iDensity] = (byte) (cUnit.itemTypes[iDensity] == 6 && cUnit.kind == 14 ? 6 : MapData.spriteTable[cUnit.itemTypes[iDensity]]);
                                                    }
                                                }
                                        }

                                        // Enemies gain one level per two cleared stages, rounding
                                        // down, so 5 cleared stages gives 2 levels; kinds 10 to 13
                                        // add one more and kind 14 adds two. The level count
                                        // indexes the Unit gain tables, so it must stay below
                                        // their row length.
                                        int pcsTurns = this.clearedCount / 2;

                                        switch (cUnit.kind) {
                                            case 10:
                                            case 11:
                                            case 12:
                                            case 13:
                                                pcsTurns++;
                                                break;
                                            case 14:
                                                pcsTurns += 2;
                                                break;
                                        }

                                        for (int o = 0; o < pcsTurns; o++) {
                                            cUnit.attack += Unit.rangeGain[cUnit.rank][o];
                                            cUnit.spent++;
                                            // The hp gain per level is scaled by kind: kind 9
                                            // takes it as listed, kind 14 takes 15 times it, and
                                            // all others take 5 times it.
                                            cUnit.maxHp = (short) (cUnit.maxHp + (cUnit.kind == 9 ? Unit.damageGain[cUnit.rank][o] : (cUnit.kind == 14 ? Unit.damageGain[cUnit.rank][o] * 15 : Unit.damageGain[cUnit.rank][o] * 5)));
                                            cUnit.kills++;
                                            cUnit.accuracy += Unit.accuracyGain[cUnit.rank][o];
                                            cUnit.hitCount++;
                                        }

                                        // The "* 3 / 3" cancels out, so reload grows by its own
                                        // value per two cleared stages: a reload of 6 with 4
                                        // cleared stages becomes 6 + 6*2 = 18.
                                        cUnit.reload += cUnit.reload * (this.clearedCount / 2) * 3 / 3;
                                        cUnit.poison = 0;
                                        cUnit.power = cUnit.calcPower();
                                        cUnit.col = x;
                                        cUnit.row = y;
                                        cUnit.hp = cUnit.maxHp;
                                        // The three tileDataB entries after the type code give the
                                        // variant, the sight, and, only when the variant is 1, an
                                        // extra value; otherwise extra is -1.
                                        cUnit.variant = MapData.tileDataB[spradID + 1];
                                        cUnit.sight = MapData.tileDataB[spradID + 2];
                                        cUnit.extra = (byte) (cUnit.variant == 1 ? MapData.tileDataB[spradID + 3] : -1);
                                    }

                                    cUnit.initiative = 31;

                                    if (fullInit) {
                                        // Units with sight 0 are entered in tileCodes and stand on
                                        // the ground; all others are flagged flying and left off
                                        // the tile grid.
                                        if (cUnit.sight == 0) {
                                            this.tileCodes[this.indexOf(x, y)] = adjustTerrainIndex((byte) 4, (short) layerIterator);
                                            cUnit.flying = false;
                                        } else {
                                            cUnit.flying = true;
                                        }
                                    }

                                    // Counts every non-deployment unit marker, placeholders
                                    // included, so it is both the enemyUnits index and the id
                                    // stored in tileCodes; more than 40 such markers would
                                    // overflow enemyUnits.
                                    layerIterator++;
                                }
                            }
                        } else {
                            byte type = 1;

                            // A tileDataA value of 2 marks a blocker that is dropped once
                            // battleTurn reaches the turn stored in tileDataB.
                            if (MapData.tileDataA[spradID] == 2 && this.battleTurn >= MapData.tileDataB[spradID]) {
                                type = 0;
                            }

                            if (type != 0) {
                                byte type2;

                                // When the tile has no data run, it blocks with type 1; otherwise
                                // tileDataA 3 gives type 2, 4 gives type 0, and any other value
                                // gives type 1.
                                if (MapData.tileStarts[spriteId] - MapData.tileStarts[spriteId + 1] != 0) {
                                    if (MapData.tileDataA[spradID] == 3) {
                                        type2 = 2;
                                    } else {
                                        if (MapData.tileDataA[spradID] == 4) {
                                            type2 = 0;
                                        } else {
                                            type2 = 1;
                                        }
                                    }
                                } else {
                                    type2 = 1;
                                }

                                byte typeIter = type2;

                                for (int qq = 0; qq < MapData.tileIdTable[spriteId]; qq++) {
                                    for (int e = 0; e < MapData.tileWidths[spriteId]; e++) {
                                        // The blocker spans tileWidths columns and tileIdTable
                                        // rows starting at its anchor cell, and is clipped at the
                                        // map edge.
                                        if (x + e < this.mapWidth && y + qq < this.mapHeight) {
                                            this.tileCodes[this.indexOf(x + e, y + qq)] = adjustTerrainIndex(typeIter, (short) 0);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        this.tileCodes[this.indexOf(x, y)] = adjustTerrainIndex((byte) 1, (short) 0);
                    }
                }
            }
        }

        // The top row is always blocked with type 1, after the object layer so that nothing placed
        // there survives.
        for (int colit = 0; colit < this.mapWidth; colit++) {
            this.tileCodes[this.indexOf(colit, 0)] = adjustTerrainIndex((byte) 1, (short) 0);
        }

        // Both arrays are reallocated here because the map size may have changed since the
        // constructor built them from a zero-sized map.
        this.revealed = new boolean[this.mapWidth * this.mapHeight];
        this.highlighted = new boolean[this.mapWidth * this.mapHeight];

        for (int rit = 0; rit < this.mapHeight; rit++) {
            for (int xit = 0; xit < this.mapWidth; xit++) {
                this.highlighted[this.indexOf(xit, rit)] = (this.revealed[this.indexOf(xit, rit)] = false);
            }
        }
    }

    /** Logic tick: handles pending stage or menu loads, then dispatches by the current phase. */
    public final void update() {
        // The two flags are one-shot requests. Each is cleared before it is handled, and it
        // returns before the phase dispatch so that the load and the state change happen alone in
        // that tick.
        if (debugMode) {
            debugMode = false;
            this.loadStage();
            this.setState((byte) 1);
            return;
        } else if (musicOn) {
            musicOn = false;
            this.loadMenu();
            this.setState((byte) 3);
            return;
        }

        // Phases 1 and 3 both run the loader; animate chooses the next state from the phase.
        switch (this.phase) {
            case 1:
                this.animate();
                break;
            case 0:
                this.updateState();
                break;
            case 2:
                this.updateMenu();
                break;
            case 3:
                this.animate();
        }

        // resetFlags runs after the phase handler, so a handler that sets dirty takes effect at
        // the end of the same tick.
        if (this.dirty) {
            this.resetFlags();
            this.dirty = false;
        }
    }

    /**
     * Advances the animation one frame and pre-caches sprites for up to 100 ms; once all 79 are
     * cached, moves on to the next phase.
     */
    private void animate() {
        this.animFrame++;
        // The animation cycles through frames 0 to 3.
        this.animFrame %= 4;
        SpriteCache graphicsV = this.audioPlayer.getVersion();
        long wakeTime = System.currentTimeMillis() + 100L;
        int loadCache = this.loadProgress;
        boolean updatingSprites = true;

        while (updatingSprites) {
            // loadProgress holds its value across calls, so the loading resumes where the last
            // tick stopped. handleInput resets it to 0 to force a reload.
            if (graphicsV.cache[this.loadProgress] == null) {
                graphicsV.cacheSprite(this.loadProgress);
            }

            this.loadProgress++;

            if (this.loadProgress >= 79) {
                updatingSprites = false;
            }

            // The clock is checked only once every third sprite, so the 100 ms limit can be passed
            // by up to two sprites' worth of loading.
            if ((loadCache - this.loadProgress) % 3 == 0 && System.currentTimeMillis() > wakeTime) {
                updatingSprites = false;
            }
        }

        // The backdrop fill and the state change run only once, on the tick in which all 79
        // sprites become cached.
        if (this.loadProgress >= 79) {
            graphicsV.fillBackdrop(23, 79, new int[]{1060921}, new int[]{10094351});

            if (this.phase == 3) {
                this.setState((byte) 2);
            } else if (this.phase == 1) {
                this.setState((byte) 0);
            }
        }
    }

}
