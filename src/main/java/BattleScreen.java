/*
 * Runs the battle and menu screens of a turn-based tactics game drawn on a 128x128 canvas, with a
 * roster of 9 player units and up to 40 enemies on a grid whose cells hold packed occupant codes.
 * keyPressed raises input flags; update consumes them each tick by dispatching on phase and mode
 * to updateState, updateTurn, handleInput2, resolveAttack or updateMenu, and paint draws the
 * matching view. applyAction and setState are the transitions between modes and phases, and
 * decideAction closes a unit's action by running the stage scripts, picking who acts next and
 * checking the stage result. Mid-battle and campaign progress are written to byte records through
 * ByteUtil and read back by the load methods.
 */
import data.GameStrings;

/**
 * The public methods update, paint, keyPressed, clearKey, setupScreen, stopMusic and markDirty are
 * the entry points; the private methods run from update or paint, steered by the phase and mode
 * bytes.
 */
public final class BattleScreen implements Screen {

    public GameCanvas canvas;
    /**
     * Shared fonts built from the canvas glyph tables: textWrapper draws body text, smallFont
     * headings and hints, and largeFont names and titles. The constructor sets largeFont's spacing
     * to 1.
     */
    public static final TextWrapper textWrapper = new TextWrapper((short) 23, GameCanvas.titleBytes, (byte) 8, GameCanvas.titleChars);
    public static final TextWrapper smallFont = new TextWrapper((short) 24, GameCanvas.menuBytes, (byte) 8, GameCanvas.titleChars);
    public static final TextWrapper largeFont = new TextWrapper((short) 25, GameCanvas.helpBytes, (byte) 10, GameCanvas.helpChars);

    /**
     * Instance font used for the VS, HP, Act and Acc labels of the battle preview (mode 19).
     */
    private TextWrapper redFont;
    /**
     * Wrapped lines of the text block on show. scrollOffset is the first visible index and
     * lineCount the number of rows drawn, so handleScrollKeys keeps scrollOffset within 0 to
     * length - lineCount.
     */
    public String[] menuItems;

    /**
     * Subtracted from the hit chance in computeHitChance, indexed by the terrainBuf value of the
     * defender's cell, so terrain values must stay within 0–4.
     */
    public static final byte[] terrainDefense = new byte[]{0, 0, 0, 0, 0};

    /**
     * Stage bonus base indexed by clearedCount in evaluateOutcome: bonusScore =
     * gridTable[clearedCount] * (1 + rankScore / 20) / 5. Example: clearedCount 2 gives 80, and a
     * rankScore of 99 yields 80 * 5 / 5 = 80 SP.
     */
    public static final int[] gridTable = new int[]{50, 50, 80, 80, 140, 200, 300, 0};


    /**
     * Per stage, the number of units the ready page expects: reaching this many deployed units
     * opens the launch confirmation, and loadLevel sizes its list of deployed slots by it. The
     * ready page shows it as the denominator of the chosen count.
     */
    public static final byte[] attackCosts = new byte[]{
        5, 5, 5, 5, 7, 7, 9, 9
    };

    /**
     * Turn par per stage: in evaluateOutcome each turn beyond it takes 20 points off rankScore.
     * Example: par 10 and a win on turn 12 cost 40 points.
     */
    public static final byte[] levelLimit = new byte[]{
        10, 8, 8, 9, 11, 10, 10, 12
    };


    /**
     * Roster slots that have been recruited. The constructor opens slots 0–4 and clearing a stage
     * opens dirOffsets[stage]. Save records and the ready page iterate only the recruited slots.
     */
    private boolean[] canAttackSlots;
    /**
     * Recruited slots deployed in the current battle. setState forces slot 0 to true on every
     * call, and slot 1 too while clearedCount is 5, so those units cannot be left out.
     */
    private boolean[] armySlots;
    /**
     * Fixed roster; the constructor gives slot i the kind i, so slot and kind coincide for player
     * units.
     */
    public Unit[] playerUnits = new Unit[9];
    /**
     * Permutation of the slots 0–8, reordered by sortUnitOrder by descending getPriority; the
     * enemy AI walks it to pick a target when its strategy roll is below 5.
     */
    private byte[] shuffleOrder;

    /**
     * Enemy slots, null when unused. loadLevel fills them in object-layer scan order, and the slot
     * number is what tileCodes stores for an enemy.
     */
    public Unit[] enemyUnits = new Unit[40];

    /**
     * Enemies defeated in this battle, counted by defeatUnit for outcome 4 and added to
     * cumulativeBonus when the stage is won.
     */
    public int defeats;

    /**
     * One-line notice drawn at the bottom of the battle view; keyPressed and applyAction clear it.
     */
    public String message = "";
    
    /**
     * Per-cell AP left after moving there, -1 for unreachable. fillDistance writes it, computePath
     * walks it backwards, and the reach overlay and the enemy AI read it. Being static it is
     * shared, and loadLevel reallocates it per map.
     */
    public static byte[] cellFlags;
    /**
     * Map cursor column during the battle; the menus reuse it as a tab or item index, for example
     * 0–2 for the status, weapon and wait tabs of the action menu, or the stage on the stage map.
     */
    public int cursorX;

    /**
     * Map cursor row; in menus it is the selected row, with 0 usually being the tab bar and 1 and
     * up the page content.
     */
    public int cursorY;

    /**
     * Step count of the last path from computePath. The walk animation ends when cursorIndex + 1
     * reaches it, and decideAction subtracts it from moveRange when granting an extra move.
     */
    public int baseHp;
    /**
     * Index into pathX/pathY of the step the walking unit is on.
     */
    public int cursorIndex;
    /**
     * Square sizes (0–3) of the 8x8 phase-change wipe; drawRange updates it frame by frame, so its
     * values carry over between frames.
     */
    private int[][] moveGrid = new int[8][8];
  
    
    public int mapWidth;
   
    public int mapHeight;
    
    /**
     * Map width in pixels at 21 px per column; scrolling is clamped to 0..mapPixelWidth - 128.
     */
    public int mapPixelWidth;

    /**
     * Cells whose occupant was blasted or defeated. drawTerrain overlays image 31 on those whose
     * terrain is 0 or 1, and saveStage stores them so loadStage can clear destroyed objects again.
     */
    private boolean[] revealed;
    
    
    /**
     * Cells hit by an area effect: the blast flood of markReachable (mode 13) or the special
     * attack range (mode 22). drawUnits plays shape 18 on them while animationState is 18.
     */
    private boolean[] highlighted;
   
    /**
     * Terrain type per cell from MapData.tileTypeAt. fillDistance treats -1 as impassable and uses
     * the value to index Unit.terrainCost; computeHitChance indexes terrainDefense with it.
     */
    private byte[] terrainBuf;

    /**
     * Occupant code per cell, -1 for empty. adjustTerrainIndex packs (type, offset) into one
     * short: 0–1 type 0, 2–15 type 1, 16–30 type 2, 31–39 type 3 (player slot), 40 and up type 4
     * (enemy slot). Moving a unit moves its code; a destroyed object's cell is set to -1.
     */
    private short[] tileCodes;
    
    /**
     * Path cells from computePath: index 0 is the unit's start cell and index baseHp the
     * destination. The 24 entries bound the path length.
     */
    public int[] pathX = new int[24];
    public int[] pathY = new int[24];
    /**
     * Selected tab of the end-turn menu (mode 8): 0 end turn, 1 save, 2 objectives, 3 retreat, 4
     * the saved notice. The briefing (mode 9) is drawn with it set to 2.
     */
    public int cursorX2;

    /**
     * Stage being played or chosen on the map, 0–7; static, so playBattleMusic and the other
     * screens can read it.
     */
    public static int currentStage;
     
     
    /**
     * Cell (x, y) the selected unit moves to. The enemy AI sets both to -1 before searching and
     * treats -1 as nothing found yet.
     */
    public int[] counters = new int[2];
     
    /**
     * Turns played, summed over won stages by evaluateOutcome; the status page shows it as Turns.
     */
    public int cumulativeWave;
    
    /**
     * Defeats summed over won stages; the status page shows it as Defeats.
     */
    public int cumulativeBonus;
    
    /**
     * Sum of continuesLeft over stages, shown as Scrap on the status page; retreating adds 1 and
     * the load methods recompute it from the continue counts.
     */
    public int killCount;
    /**
     * Spendable points (shown as SP): raised by bounties in defeatUnit (capped at 999) and by the
     * stage bonus, spent on upgrades and items on the upgrade page. It is the first four bytes of
     * both save records.
     */
    private int baseDelay;
    /**
     * Cell the selected unit stood on before its move; cancelling the action menu moves the unit
     * and its tile code back here.
     */
    public int[] confirmedCell = new int[2];
    /**
     * Per stage, retreats and failed attempts, capped at 100; evaluateOutcome takes 20 rank points
     * off for each one on the stage.
     */
    public byte[] continuesLeft = new byte[8];
    /**
     * Script step of the current battle, raised from 0 to 1 or 2 by the stage triggers in
     * decideAction. Reinforcements arrive when their arrivalTurn equals it, and loadLevel leaves
     * out gate tiles whose opening step it has reached.
     */
    public int battleTurn;
    /**
     * Side whose turn it is: PHASE_PLAYER (0) or 1 for the enemy.
     */
    private static byte sidePhase;
    /**
     * General counter reused by several modes: the first visible row of the weapon list, the
     * YES/NO choice (0 or 1) of confirmation dialogs, and the line index of a dialogue in mode 26.
     */
    public int coins;
    /**
     * Sum of rankScore over won stages; the status page grades it as goldCount / (clearedCount *
     * 20), 0 to 4 mapping to D to S.
     */
    public int goldCount;
    /**
     * Score of the last won stage, 0–99; the result screen picks a rank sprite by rankScore / 20.
     */
    public int rankScore;
    /**
     * SP granted for the last won stage, shown on the result screen.
     */
    public int bonusScore;
    /**
     * Slot of the unit being acted with or inspected, within the side given by turnSide.
     */
    private byte actionSlot;
    /**
     * Unit acting or inspected in battle; on the menu pages, the unit whose page is shown.
     */
    private Unit selectedUnit;
    /**
     * Item the selected unit uses: chosen in the action menu, or by the enemy AI, where -1 means a
     * move without attack. On the upgrade page it is the shop item on show.
     */
    private byte actionItem;
   
    /**
     * Occupant type of the target: 4 enemy, 3 player, 2 or 0 a destructible object. resolveAttack
     * and the drawing code branch on it.
     */
    public byte actionKind;
    /**
     * Unit the action is aimed at; null during the special attack until its first hit is rolled.
     */
    public Unit targetUnit;
   
    /**
     * Holds the mirrored wipe step computed by drawRange in the second half of the phase change.
     */
    private int pendingAction = 0;
    /**
     * Column of the object aimed at when attacking a type 0 or 2 object; the stage 0 script checks
     * it for column 13.
     */
    public int moveCost;
    /**
     * Slot of a target unit, or a cell index y * mapWidth + x when the target is an object.
     */
    public int targetIndex;
    /**
     * Occupant type of the selected unit's side: 3 for player, 4 for enemy. computeHitChance and
     * applyDamageBonus use it to tell which side strikes.
     */
    private byte turnSide;
    /**
     * Frame after which effects and hits begin in resolveAttack: 4, 14 for item 14, or for item 6
     * the frame when its projectile lands.
     */
    public int actionDelay;
    /**
     * Frame when the item 6 projectile was launched, -1 before, so drawUnits can interpolate its
     * flight.
     */
    public int actionStartTime;
    /**
     * The target's response: an item to counter with, -1 for none, or 27 to guard, which halves
     * the damage taken and costs the guard 1 AP.
     */
    private byte activeAction;
    /**
     * Damage figure per hit for display: -1 not rolled yet, -2 a miss, otherwise the damage or
     * healing.
     */
    private int[] damageDealt = new int[12];
    private boolean downKey;
    /**
     * Set by defeatUnit; while it is true, decideAction routes through mode 25 so the defeat
     * animation plays first.
     */
    public boolean autoPlay = false;
    /**
     * Units defeated by the current action, deadCount entries; applyAction(25) marks them dead and
     * clears their cells.
     */
    public Unit[] battleLog = new Unit[12];
    /**
     * When set, the next update restores the mid-battle save and goes through the loading phase 1.
     */
    public static boolean continueRequested;
    /**
     * When set, the next update restores the between-stage save and opens the menus.
     */
    public static boolean loadRequested;
    /**
     * Full turns of the battle, starting at 1 and raised when the enemy phase ends; the rank, the
     * stage limits and the stage 7 timer read it.
     */
    private int turnNumber = 1;
    /**
     * Number of entries in battleLog.
     */
    public byte deadCount;
    /**
     * Side code of the last defeat: 4 enemy, 3 player. After the defeat animation a player loss
     * goes straight to decideAction, while an enemy loss first shows the SP notice until fire is
     * pressed or 10 ticks pass.
     */
    public byte lastOutcome;
   
    /**
     * Forces a full repaint; the draw methods clear it once they repaint.
     */
    public boolean needsRedraw = true;
    /**
     * Top-level state: 0 battle, 1 loading before a restored battle, 2 menus, 3 first loading.
     * update and paint dispatch on it.
     */
    public byte phase;
    /**
     * Sub-state within the phase: in battle it selects the handler in updateState and applyAction
     * sets it; in the menus it selects the page in updateMenu.
     */
    public byte mode;
    private boolean upKey;
    private boolean leftKey;
    /**
     * Sprites cached so far, 0–79; drives the loading bar and lets caching resume across ticks.
     */
    public int imagesLoaded;

    
    /**
     * Phase before the last setState call; phase 0 skips loadLevel when it came from phase 1,
     * because loadStage has built the level already.
     */
    public int menuCursor;
    /**
     * Horizontal map scroll in pixels, kept in 0..mapPixelWidth - 128 by setScrollOffset and
     * updateState.
     */
    private int scrollOffset2;

    
    /**
     * Number of cleared stages; it decides which stages are open, enemy strength in loadLevel and
     * the stage bonus.
     */
    public int clearedCount;
 
    /**
     * Per-stage cleared flags, saved as one bit each.
     */
    public boolean[] cleared = new boolean[8];

    private boolean rightKey;

    private boolean fireKey;

    private boolean zeroKey;

    private boolean leftSoftKey;

    private boolean rightSoftKey;

    private boolean oneKey;

  
    private boolean threeKey;

  

    private boolean starKey;
  

    /**
     * Set by clearKey; update clears the input flags at the end of that tick.
     */
    public boolean dirty;


    /**
     * First visible line of menuItems; the pilot and warriors pages reuse it as a page number 0 or
     * 1.
     */
    public int scrollOffset;
    /**
     * Ten random positions picked at frame 29 of the special-attack cut-in.
     */
    public int[] dustPosX = new int[10];
    public int[] dustPosY = new int[10];

    /**
     * Line height in pixels of scrolling text; advanceScroll moves one line every direction * 2
     * frame units.
     */
    public byte direction;

    /**
     * Key-repeat timer: keyPressed sets it to 0, resetFlags to -1, and updateCursor and the name
     * entry count it up.
     */
    public short holdTicks;
    /**
     * Tick counter for animations and blinking; modes reset or wrap it as they need.
     */
    public int frame;
    /**
     * Step counter of the mode on show: idle ticks, wipe and pan progress, or the hit sequence of
     * an attack.
     */
    public int animStep;
    
    /**
     * Pilot name; during entry it is six characters padded with spaces, and on confirm trailing
     * spaces are cut.
     */
    private String nameBuffer = "      ";
    

    /**
     * Item ids listed in the weapon menu, actionCount of them, built by applyAction for modes 1,
     * 2, 4 and 16.
     */
    public byte[] actionQueue = new byte[20];
    
    /**
     * Horizontal pixel offset of each damage figure.
     */
    public byte[] itemIds = new byte[12];

    /**
     * Vertical pixel offset of each damage figure.
     */
    public byte[] itemCounts = new byte[12];

    /**
     * Cycles 0–10 once per battle tick.
     */
    public int cursorStep;
    /**
     * SP from the last defeat, shown in the SP notice; applyAction clears it unless entering mode
     * 25.
     */
    public int bonusPoints;

    /**
     * Item slot (2 or 3) chosen for a purchase on the upgrade page.
     */
    public int extraTurns;
    /**
     * When true, the next switch to phase 2 plays the story crawl once and clears it.
     */
    public static boolean introShown = false;
    /**
     * Dialogue set: selects the row of pilotQuotes and BIT_TABLE and, when the dialogue ends, what
     * follows (see mode 26).
     */
    public byte frameSet;
    
    /**
     * Kind of the roster unit with the highest morale, kept by selectLeader; the stage map and the
     * endings show this pilot.
     */
    public byte bestType;

    /**
     * Targets selectable in mode 5, sized 40 for enemies or 9 for allies by applyAction(5).
     */
    public boolean[] actionMask = new boolean[40];


    /**
     * Per stage, the roster slot that joins when the stage is cleared, or -1; the stage map also
     * shows that pilot's portrait.
     */
    public byte[] dirOffsets = new byte[]{7, 6, 5, 8, -1, -1, -1, -1};
    /**
     * Whether the status overlay (drawStatus) is shown in the battle view.
     */
    public boolean helpShown = false;
    /**
     * Row per frameSet: entry n is the portrait shown with line n of the dialogue, and the row
     * length is the number of lines.
     */
    public static final byte[][] BIT_TABLE = new byte[][]{
        {0}, {6}, {7}, {6}, {5}, {8}, {0}, {6}, {1}, {0}
    };
    /**
     * turnNumber when the stage 7 gates opened, -1 before; the boss must fall within 6 turns after
     * that. Static, and saved as the last byte of the stage 7 unit record.
     */
    public static int gatesOpenedTurn;

    /**
     * 18 while the blast animation is on screen, -1 otherwise; drawUnits checks it.
     */
    public byte animationState;
    /**
     * Entries in actionQueue.
     */
    public int actionCount = 0;
    /**
     * Rows of menuItems shown at once.
     */
    public int lineCount;
    /**
     * Becomes true when the acting unit's attack animation finishes; resolveAttack holds hits and
     * object effects until then.
     */
    public boolean actionBlocked;
    /**
     * sidePhase value for the player's turn; 1 is the enemy's.
     */
    private static final int PHASE_PLAYER = 0;

    /**
     * Sets up the campaign start: roster stats from each unit's rank, slots 0–4 recruited, phase 3
     * so the first update caches sprites. Map arrays are sized from mapWidth and mapHeight, which
     * are still 0 here; loadLevel reallocates them per stage.
     */
    public BattleScreen(GameCanvas g) {
        this.canvas = g;

        this.redFont = new TextWrapper((short) 79, GameCanvas.titleBytes, (byte) 8, GameCanvas.titleChars);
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
        // Phase 3 makes the first update run animate, which calls setState(2) once the sprites are
        // cached.
        this.phase = 3;
        this.cleared = new boolean[]{
            false, false, false, false, false, false, false, false
        };
        // Slot 0 of the pilot names shows the player's name; the array entry is reassigned
        // whenever the name changes, since strings are immutable.
        GameStrings.pilotNames[0] = nameBuffer;

        for (byte i = 0; i < 9; i++) {
            this.playerUnits[i] = new Unit();
        }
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

        // Base stats by rank: rank 0 has 400 HP, attack 30 and accuracy 10; rank 1 has 300, 20 and
        // 25; rank 2 has 200, 10 and 50; rank 3 has 240, 5 and 15. Slots 0 and 1 hold the basic
        // items and slots 2 and 3 start empty.
        for (int iter = 0; iter < 9; iter++) {
            Unit newUnit = this.playerUnits[iter];

            switch (newUnit.rank) {
                case 0:
                    newUnit.maxHp = 400;
                    newUnit.itemTypes[0] = 0;
                    newUnit.itemTypes[1] = 2;
                    newUnit.attack = 30;
                    newUnit.accuracy = 10;
                    // weapon indexes GameStrings.mechNames and MapData.groupParts for the unit's
                    // mech; kind 1 gets mech 7 instead of 1.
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

                    // Rank 1 kinds without a case here keep the weapon value a new Unit starts
                    // with.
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

            // Start at full HP with no upgrade levels and no action taken this turn.
            newUnit.hp = newUnit.maxHp;
            newUnit.hpLevel = 0;
            newUnit.powerLevel = 0;
            newUnit.defenseLevel = 0;
            newUnit.actionState = 0;
            newUnit.morale = 0;
            newUnit.itemTypes[2] = -1;
            newUnit.itemTypes[3] = -1;

            for (int slotIter = 0; slotIter < 4; slotIter++) {
                // itemSlots mirrors itemTypes through itemAmmo, and an empty type (-1) gives an
                // empty slot (-1).
                newUnit.itemSlots[slotIter] = (byte) (newUnit.itemTypes[slotIter] != -1 ? MapData.itemAmmo[newUnit.itemTypes[slotIter]] : -1);
            }

            // AP starts at the unit's maximum.
            newUnit.ap = newUnit.getAp();
            // State 31 is the idle pose drawn in place on the map; 32 and 33 are the walking
            // states.
            newUnit.animState = 31;
        }

        // -1 means no key is held, so updateCursor does not move the cursor.
        this.holdTicks = -1;
        this.cursorY = 0;
        this.cursorX = 0;
        this.selectedUnit = this.playerUnits[0];

        // mapWidth and mapHeight are 0 here, so these arrays are empty until loadLevel sizes them.
        this.revealed = new boolean[this.mapWidth * this.mapHeight];

        for (int x = 0; x < this.mapHeight; x++) {
            for (int xInternal = 0; xInternal < this.mapWidth; xInternal++) {
                this.revealed[this.indexOf(xInternal, x)] = false;
            }
        }

        this.highlighted = new boolean[this.mapWidth * this.mapHeight];

        // Identity order until sortUnitOrder first runs.
        this.shuffleOrder = new byte[9];

        for (byte bIter = 0; bIter < this.shuffleOrder.length; bIter++) {
            this.shuffleOrder[bIter] = bIter;
        }

    }

    /** Restarts sprite loading; in canvas mode 2 resumes the music and puts the canvas back in mode 0. */
    public final void setupScreen() {
        this.imagesLoaded = 0;
        this.needsRedraw = true;
        switch (this.canvas.getMode()) {
            case 0:
                SoundManager.stopAll();
                break;
            case 2:
                if (this.mode == 14) {
                    SoundManager.playTrack(7, false);
                } else {
                    BattleScreen.playBattleMusic();
                }
                this.canvas.setMode((byte) 0);
                return;
            default:
                break;
        }
    }

    /** Stops all sounds and, when the battle phase is idle, switches the canvas to state 6. */
    public final void stopMusic() {
        SoundManager.stopAll();
        // The state change happens only from mode 0 or a sidePhase of 1, and only while phase is 0.
        if (this.mode == 0 || sidePhase == 1) {
            if (this.phase == 0) {
                this.canvas.setMode((byte) 1);
                this.canvas.setState((byte) 6);
            }
        }
    }

    /** Invalidates the cached display state so the next paint redraws the battle screen. */
    public final void markDirty() {
        this.needsRedraw = true;
    }

    /**
     * Hands control to the canvas menu (mode 1, state 3); the left soft key opens it from the
     * battle and the right soft key from the stage map.
     */
    private void showMenu() {
        this.canvas.setMode((byte) 1);
        this.canvas.setState((byte) 3);
    }


    /** Loads the stage map (when init is set) and places units and blocking tiles from its object layer. */
    private void loadLevel(int stage, boolean init, boolean fullInit) {
        // Map size, terrain and the per-cell arrays are rebuilt when init is set; a fresh battle
        // and a restored save both pass true.
        if (init) {
            MapData.loadMap(stage, true);
            this.mapWidth = MapData.mapWidths[stage];
            this.mapHeight = MapData.mapHeights[stage];
            // 21 px per column; setScrollOffset and updateState clamp against this width.
            this.mapPixelWidth = this.mapWidth * 21;
            this.terrainBuf = new byte[this.mapWidth * this.mapHeight];

            // terrainBuf is filled row by row from the stage's terrain layer.
            for (int iter = 0; iter < this.mapHeight; iter++) {
                for (int iter2 = 0; iter2 < this.mapWidth; iter2++) {
                    this.terrainBuf[this.indexOf(iter2, iter)] = MapData.tileTypeAt(stage, iter2, iter);
                }
            }

            cellFlags = new byte[this.mapHeight * this.mapWidth];
            this.tileCodes = new short[this.mapWidth * this.mapHeight];
        }

        // Gates of stage 7 start closed; loadStage restores the saved turn afterwards.
        this.gatesOpenedTurn = -1;

        // Enemy slots are emptied and rebuilt from the object layer below.
        for (int iterIter = 0; iterIter < 40; iterIter++) {
            this.enemyUnits[iterIter] = null;
        }

        // Pending input is dropped so a key pressed on the menus does not act on the map.
        this.defeats = 0;
        this.dirty = false;
        this.starKey = false;
        this.threeKey = false;
        this.oneKey = false;
        this.rightSoftKey = false;
        this.leftSoftKey = false;
        this.zeroKey = false;
        this.rightKey = false;
        this.fireKey = false;
        this.downKey = false;
        this.upKey = false;

        // A restored save keeps the battleTurn it read before this call, so gates already opened
        // stay open.
        if (fullInit) {
            this.battleTurn = 0;
        }

        // turnNumber, mode and sidePhase go to their start values; loadStage reads the saved
        // values after this call.
        this.turnNumber = 1;
        this.mode = 0;
        // sidePhase is static, so this resets it for all instances.
        this.sidePhase = PHASE_PLAYER;
        this.scrollOffset2 = 0;

        for (int ii = 0; ii < this.mapHeight; ii++) {
            for (int init2 = 0; init2 < this.mapWidth; init2++) {
                // Every cell of cellFlags is set to -1 before any reach is computed; -1 is the
                // no-reach value.
                cellFlags[(this.mapWidth * ii) + init2] = -1;
            }
        }

        // -1 marks a hit that has not been rolled.
        for (int f = 0; f < 12; f++) {
            this.damageDealt[f] = -1;
        }

        this.holdTicks = -1;
        this.cursorY = 0;
        this.cursorX = 0;
        this.selectedUnit = this.playerUnits[0];

        // All cells start empty before the object layer places units and obstacles.
        for (int row = 0; row < this.mapHeight; row++) {
            for (int col = 0; col < this.mapWidth; col++) {
                this.tileCodes[this.indexOf(col, row)] = -1;
            }
        }

        // enemySpawnOrder and enemyUnidsLen count the deployed player slots and enemyUnitids lists
        // them in slot order; the array holds attackCosts[stage] entries, the team size of the
        // stage. On stage 5 the kind 1 unit is left out, since its own marker (tileDataB 11)
        // places it.
        int enemySpawnOrder = 0;
        int enemyArmyIndex = 0;
        short[] enemyUnitids = new short[attackCosts[stage]];
        short enemyUnidsLen = 0;

        for (short iter = 0; iter < 9; iter++) {
            if (this.armySlots[iter] && (stage != 5 || this.playerUnits[iter].kind != 1)) {
                enemyUnitids[enemyUnidsLen] = iter;
                enemyUnidsLen++;
                enemySpawnOrder++;
            }
        }

        // Next free enemy slot; enemies get slots in scan order.
        int layerIterator = 0;

        // Columns outer and rows inner, so markers are met left to right and top to bottom within
        // a column; player spawn markers take the deployed slots in that order.
        for (int x = 0; x < this.mapWidth; x++) {
            for (int y = 0; y < this.mapHeight; y++) {
                // Object layer of the stage, picked through evenIndices; -1 is no object.
                byte tileX = MapData.frameTileMaps[MapData.evenIndices[stage]][this.indexOf(x, y)];

                if (tileX != -1) {
                    byte tileKind = MapData.frameTileKinds[MapData.evenIndices[stage]][tileX];
                    short spriteId = MapData.frameTileSprites[MapData.evenIndices[stage]][tileX];

                    // Kind 9 objects carry data records from tileSubStart[spriteId] up to
                    // tileSubStart[spriteId + 1]. A non-empty range whose first tileDataA is 0 is
                    // a unit marker with tileDataB as its type; other kind 9 objects are obstacles
                    // handled in the else branch below.
                    if (tileKind == 9) {
                        short spradID = MapData.tileSubStart[spriteId];

                        if (MapData.tileSubStart[spriteId] - MapData.tileSubStart[spriteId + 1] != 0 && MapData.tileDataA[spradID] == 0) {
                            if (MapData.tileDataA[MapData.tileSubStart[spriteId]] == 0) {
                                // Type 9 is a player spawn point.
                                if (MapData.tileDataB[spradID] == 9) {
                                    // Spawn points beyond the number deployed stay empty, yet
                                    // still advance enemyArmyIndex. Positions and fresh stats are
                                    // set on a full init; a restored save gets them from its
                                    // record.
                                    if (enemyArmyIndex < enemySpawnOrder && fullInit) {
                                        this.tileCodes[this.indexOf(x, y)] = adjustTerrainIndex((byte) 3, enemyUnitids[enemyArmyIndex]);
                                        Unit conditionalUnit = this.playerUnits[enemyUnitids[enemyArmyIndex]];

                                        for (int powConds = 0; powConds < 4; powConds++) {
                                            // Only items whose itemKinds class is 0, 1 or 2 get
                                            // their slot refilled from itemAmmo; other slots
                                            // keep whatever the last battle left in them.
                                            if (conditionalUnit.itemTypes[powConds] != -1 && (MapData.itemKinds[conditionalUnit.itemTypes[powConds]] == 0 || MapData.itemKinds[conditionalUnit.itemTypes[powConds]] == 1 || MapData.itemKinds[conditionalUnit.itemTypes[powConds]] == 2)) {
                                                conditionalUnit.itemSlots[powConds] = MapData.itemAmmo[conditionalUnit.itemTypes[powConds]];
                                            }
                                        }

                                        conditionalUnit.usedSpecial = false;
                                        conditionalUnit.dead = false;
                                        conditionalUnit.actionState = 0;
                                        conditionalUnit.hp = conditionalUnit.maxHp;
                                        conditionalUnit.ap = conditionalUnit.getAp();
                                        conditionalUnit.facing = 0;
                                        this.playerUnits[enemyUnitids[enemyArmyIndex]].tileX = x;
                                        this.playerUnits[enemyUnitids[enemyArmyIndex]].tileY = y;
                                    }

                                    enemyArmyIndex++;
                                } else if (MapData.tileDataB[spradID] == 11) {
                                    if (fullInit) {
                                        this.tileCodes[this.indexOf(x, y)] = adjustTerrainIndex((byte) 3, (short) 1);
                                        Unit cUnit = this.playerUnits[1];

                                        for (int slotIter = 0; slotIter < 4; slotIter++) {
                                            // Unlike regular spawns, item class 2 is not refilled
                                            // for this unit.
                                            if (cUnit.itemTypes[slotIter] != -1 && (MapData.itemKinds[cUnit.itemTypes[slotIter]] == 0 || MapData.itemKinds[cUnit.itemTypes[slotIter]] == 1)) {
                                                cUnit.itemSlots[slotIter] = MapData.itemAmmo[cUnit.itemTypes[slotIter]];
                                            }
                                        }

                                        cUnit.usedSpecial = false;
                                        cUnit.dead = false;
                                        cUnit.actionState = 0;
                                        cUnit.hp = cUnit.maxHp;
                                        cUnit.ap = cUnit.getAp();
                                        cUnit.facing = 0;
                                        this.playerUnits[1].tileX = x;
                                        this.playerUnits[1].tileY = y;
                                    }
                                } else {
                                    Unit cUnit = new Unit();

                                    // Type 12 is the boss: kind 15, rank 5, 4999 HP and no items.
                                    // Rank 5 hides its AP, makes its HP read ??? while it is 1000
                                    // or more, and keeps it from being inspected; aiMode 2 makes
                                    // it attack from where it stands without moving.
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
                                        cUnit.aiMode = 2;
                                        cUnit.weapon = 10;
                                        cUnit.rank = 5;
                                        cUnit.tileX = x;
                                        cUnit.tileY = y;
                                    } else {
                                        // Regular enemy templates; tileDataB picks rank, kind,
                                        // weapon and items.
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
                                                // attackRange 10: the AI considers targets closer
                                                // than 10 cells (Manhattan distance).
                                                cUnit.attackRange = 10;
                                                // homeX/homeY is the goal an idle chaser walks
                                                // toward; for aiMode 0 updateTurn replaces it with
                                                // the leader's cell each time the unit acts.
                                                cUnit.homeX = 0;
                                                cUnit.homeY = y;
                                                cUnit.attack = 10;
                                                cUnit.accuracy = 0;
                                                cUnit.facing = 1;
                                                // bounty is the SP paid to the player in defeatUnit.
                                                cUnit.bounty = 6;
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
                                                cUnit.attackRange = 10;
                                                cUnit.homeX = 0;
                                                cUnit.homeY = y;
                                                cUnit.attack = 0;
                                                cUnit.accuracy = 10;
                                                cUnit.facing = 1;
                                                cUnit.bounty = 6;
                                                cUnit.weapon = 0;

                                                // Type 2 is type 1 with another weapon, 100 more HP
                                                // and item 6 in slot 3, carrying one charge before
                                                // stage 6 and two from then on.
                                                if (MapData.tileDataB[spradID] == 2) {
                                                    cUnit.weapon = 2;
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

                                                // Heavier types 4–8 and 10 set kind, weapon and
                                                // custom items; kind 14 gets item 14 in slot 3 on
                                                // stage 7 and nothing there elsewhere.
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

                                                cUnit.attackRange = 10;
                                                cUnit.homeX = 0;
                                                cUnit.homeY = y;
                                                cUnit.attack = 30;
                                                cUnit.accuracy = 25;
                                                cUnit.facing = 1;
                                                cUnit.bounty = 20;

                                                for (int iDensity = 0; iDensity < 4; iDensity++) {
                                                    if (cUnit.itemTypes[iDensity] != -1) {
                                                        // Item type 6 on kind 14 uses slot value 6 instead
                                                        // of the itemAmmo entry, and empty item types
                                                        // leave their slot untouched.
                                                        cUnit.itemSlots[iDensity] = (byte) (cUnit.itemTypes[iDensity] == 6 && cUnit.kind == 14 ? 6 : MapData.itemAmmo[cUnit.itemTypes[iDensity]]);
                                                    }
                                                }
                                        }

                                        // Scaling by progress: clearedCount / 2 upgrade levels,
                                        // one more for kinds 10–13 and two more for kind 14.
                                        // Example: clearedCount 4 on a kind 14 gives 2 + 2 = 4
                                        // levels.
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

                                        // Level o adds row o of the rank's gain tables in Unit;
                                        // kind 9 takes the HP gain as is, kind 14 fifteen times it
                                        // and other kinds five times. The boss branch above skips
                                        // this scaling.
                                        for (int o = 0; o < pcsTurns; o++) {
                                            cUnit.attack += Unit.powerUpgradeGains[cUnit.rank][o];
                                            cUnit.powerLevel++;
                                            cUnit.maxHp = (short) (cUnit.maxHp + (cUnit.kind == 9 ? Unit.hpUpgradeGains[cUnit.rank][o] : (cUnit.kind == 14 ? Unit.hpUpgradeGains[cUnit.rank][o] * 15 : Unit.hpUpgradeGains[cUnit.rank][o] * 5)));
                                            cUnit.hpLevel++;
                                            cUnit.accuracy += Unit.defenseUpgradeGains[cUnit.rank][o];
                                            cUnit.defenseLevel++;
                                        }

                                        // Bounty grows with clearedCount / 2: at clearedCount 4 a
                                        // bounty of 20 gains 20 * 2 = 40, giving 60.
                                        cUnit.bounty += cUnit.bounty * (this.clearedCount / 2) * 3 / 3;
                                        cUnit.actionState = 0;
                                        cUnit.ap = cUnit.getAp();
                                        cUnit.tileX = x;
                                        cUnit.tileY = y;
                                        cUnit.hp = cUnit.maxHp;
                                        cUnit.aiMode = MapData.tileDataB[spradID + 1];
                                        cUnit.arrivalTurn = MapData.tileDataB[spradID + 2];
                                        cUnit.groupId = (byte) (cUnit.aiMode == 1 ? MapData.tileDataB[spradID + 3] : -1);
                                    }

                                    cUnit.animState = 31;

                                    if (fullInit) {
                                        if (cUnit.arrivalTurn == 0) {
                                            this.tileCodes[this.indexOf(x, y)] = adjustTerrainIndex((byte) 4, (short) layerIterator);
                                            cUnit.dead = false;
                                        } else {
                                            cUnit.dead = true;
                                        }
                                    }

                                    layerIterator++;
                                }
                            }
                        } else {
                            byte type = 1;

                            if (MapData.tileDataA[spradID] == 2 && this.battleTurn >= MapData.tileDataB[spradID]) {
                                type = 0;
                            }

                            if (type != 0) {
                                byte type2;

                                if (MapData.tileSubStart[spriteId] - MapData.tileSubStart[spriteId + 1] != 0) {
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

                                for (int qq = 0; qq < MapData.tileCodeB[spriteId]; qq++) {
                                    for (int e = 0; e < MapData.tileCodeA[spriteId]; e++) {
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

        for (int colit = 0; colit < this.mapWidth; colit++) {
            this.tileCodes[this.indexOf(colit, 0)] = adjustTerrainIndex((byte) 1, (short) 0);
        }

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
        if (continueRequested) {
            continueRequested = false;
            this.loadStage();
            this.setState((byte) 1);
            return;
        } else if (loadRequested) {
            loadRequested = false;
            this.loadProgress();
            this.setState((byte) 3);
            return;
        }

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
        this.frame++;
        this.frame %= 4;
        Graphics graphicsV = this.canvas.getGraphics();
        long wakeTime = System.currentTimeMillis() + 100L;
        int loadCache = this.imagesLoaded;
        boolean updatingSprites = true;

        while (updatingSprites) {
            // imagesLoaded holds its value across calls, so the loading resumes where the last
            // tick stopped. setupScreen resets it to 0 to force a reload.
            if (graphicsV.cache[this.imagesLoaded] == null) {
                graphicsV.cacheSprite(this.imagesLoaded);
            }

            this.imagesLoaded++;

            if (this.imagesLoaded >= 79) {
                updatingSprites = false;
            }

            if ((loadCache - this.imagesLoaded) % 3 == 0 && System.currentTimeMillis() > wakeTime) {
                updatingSprites = false;
            }
        }

        if (this.imagesLoaded >= 79) {
            graphicsV.recolorImage(23, 79, new int[]{1060921}, new int[]{10094351});

            if (this.phase == 3) {
                this.setState((byte) 2);
            } else if (this.phase == 1) {
                this.setState((byte) 0);
            }
        }
    }

	private void updateState()
	{
		boolean updateParent = false;
		// While sidePhase is 1, end-turn takes priority over the action key, and each is consumed by
		// its own branch.
		if (sidePhase == 1)
		{
			if (rightSoftKey)
			{
				stopMusic();
				rightSoftKey = false;
			}
			else if (leftSoftKey)
			{
				showMenu();
				leftSoftKey = false;
			}
		}
		// Help is turned on only in the cursor modes 0, 3 and 14, and only after starKey was
		// raised.
		if (helpShown == false && (mode == 0 || mode == 3 || mode == 14) && starKey)
		{
			helpShown = true;
			starKey = false;
		}
		// Any pending input, including starKey itself, hides the help again.
		if (helpShown == true
				&& (leftKey || upKey || downKey || rightKey
						|| fireKey || zeroKey || leftSoftKey || rightSoftKey
						|| oneKey || threeKey || starKey))
		{
			helpShown = false;
			starKey = false;
		}
		if (currentStage == 5 || currentStage == 7)
		{
			MapData.advanceAnimation(0, false);
		}
		cursorStep = ((cursorStep + 1) % 11);
		// keep the cursor inside the visible part of the map by scrolling
		if (mode == 0 || mode == 3 || mode == 5 || mode == 14)
		{
			if ((cursorX * 21 - scrollOffset2) < 32)
			{
				scrollOffset2 -= 10;
				if ((cursorX * 21 - scrollOffset2) < 32)
				{
					updateParent = true;
				}
			}
			if (scrollOffset2 < 0)
			{
				scrollOffset2 = 0;
				updateParent = false;
			}
			if ((cursorX * 21 - scrollOffset2) > 85)
			{
				scrollOffset2 += 10;
				if ((cursorX * 21 - scrollOffset2) > 85)
				{
					updateParent = true;
				}
			}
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
				frame = ((frame + 1) % 1000);
				if (((((false == fireKey) && (false == zeroKey)) && (false == leftSoftKey)) && (false == rightSoftKey)))
				{
					if (((false == leftKey) && (false == rightKey)))
					{
						if ((1 == cursorX))
						{
							if ((true == upKey))
							{
								if ((0 == cursorY))
								{
									if ((0 != coins))
									{
										coins--;
									}
									else
									{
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
								upKey = false;
							}
							else if ((true == downKey))
							{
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
								downKey = false;
							}
						}
					}
					else
					{
						cursorX = ((1 == cursorX) ? 0 : 1);
						rightKey = false;
						leftKey = false;
					}
				}
				else
				{
					applyAction((byte) 0);
					rightSoftKey = false;
					leftSoftKey = false;
					zeroKey = false;
					fireKey = false;
					cursorX = selectedUnit.tileX;
					cursorY = selectedUnit.tileY;
				}
				break;
			}
			case 3:
			case 14:
			{
				frame = ((frame + 1) % 100);
				if (sidePhase == PHASE_PLAYER)
				{
					if ((false == fireKey) && (false == zeroKey) && (false == leftKey) && (false == oneKey)
							&& (false == rightKey) && (false == threeKey) && (false == upKey)
							&& (false == downKey))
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
					if ((zeroKey || rightSoftKey) && mode == 3)
					{
						cursorX = selectedUnit.tileX;
						cursorY = selectedUnit.tileY;
						applyAction((byte) 0);
						setScrollOffset(cursorX * 21 + 10 - 64);
						rightSoftKey = false;
						zeroKey = false;
						break;
					}
					if (!fireKey && !leftSoftKey)
					{
						updateCursor();
						break;
					}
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
						baseHp = computePath(selectedUnit.rank,
								selectedUnit.tileX, selectedUnit.tileY,
								counters[0], counters[1]);
						applyAction((byte) ((mode == 3) ? 6 : 15));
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
						selectedUnit.ap = cellFlags[indexOf(counters[0], counters[1])];
					}
					leftSoftKey = false;
					fireKey = false;
					break;
				}
				// With sidePhase not 0, the computer side moves: wait 5 ticks, then move toward the
				// preset counters cell.
				if (animStep < 5)
				{
					animStep++;
					break;
				}
				if ((selectedUnit.tileX == counters[0]) && (selectedUnit.tileY == counters[1]))
				{
					if (actionItem != -1)
					{
						baseHp = 0;
						applyAction((byte) 21);
					}
					else
					{
						decideAction();
					}
					break;
				}
				animStep = 0;
				confirmedCell[0] = selectedUnit.tileX;
				confirmedCell[1] = selectedUnit.tileY;
				baseHp = computePath(selectedUnit.rank,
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
				selectedUnit.ap = cellFlags[indexOf(counters[0], counters[1])];
				applyAction((byte) ((mode == 3) ? 6 : 15));
				break;
			}
			case 5:
			{
				frame = ((frame + 1) % 100);
				if ((false == fireKey) && (false == zeroKey) && (false == leftKey) && (false == oneKey)
						&& (false == rightKey) && (false == threeKey) && (false == upKey)
						&& (false == downKey))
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
				if ((fireKey || leftSoftKey)
						&& isTargetInRange(cursorX, cursorY, counters[0], counters[1], actionItem, false))
				{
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
							if (targetUnit.itemTypes[i] != -1 && targetUnit.ap >= MapData.apCosts[targetUnit.itemTypes[i]]
									&& isTargetInRange(selectedUnit.tileX, selectedUnit.tileY, targetUnit.tileX,
											targetUnit.tileY, targetUnit.itemTypes[i], true))
							{
								activeAction = targetUnit.itemTypes[i];
								break;
							}
						}
						applyAction((byte) 21);
					}
					else if (toTerrainType(tileCodes[indexOf(cursorX, cursorY)]) == 2)
					{
						targetIndex = indexOf(cursorX, cursorY);
						actionKind = 2;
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
					leftSoftKey = false;
					fireKey = false;
					break;
				}
				if (zeroKey || rightSoftKey)
				{
					applyAction((byte) 1);
					setScrollOffset(counters[0] * 21 + 10 - 64);
					rightSoftKey = false;
					zeroKey = false;
					break;
				}
				if (false == oneKey && false == threeKey)
				{
					updateCursor();
					break;
				}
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
				if (oneKey)
				{
					step = -1;
				}
				// jump to the next selectable unit, wrapping around in both directions
				boolean first = true;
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
					if (i == index)
					{
						first = false;
					}
					i = (i + step) % actionMask.length;
				}
				threeKey = false;
				oneKey = false;
				break;
			}
			case 6:
			case 15:
			{
				boolean finished = false;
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
					int dir = pathX[cursorIndex] < pathX[cursorIndex + 1] ? 1
							: pathX[cursorIndex] > pathX[cursorIndex + 1] ? -1 : 0;
					setScrollOffset(pathX[cursorIndex] * 21 + 10 + frame * dir * 21 / 2 - 64);
					frame++;
					if (frame == 2)
					{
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
					if (sidePhase == PHASE_PLAYER)
					{
						boolean showMenuAfterMove = true;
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
							decideAction();
							break;
						}
						applyAction((byte) ((mode == 6) ? 1 : 16));
						break;
					}
					if (sidePhase == 1)
					{
						if (actionItem != -1)
						{
							applyAction((byte) 21);
						}
						else
						{
							decideAction();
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
				if (cursorX2 != 4)
				{
					if (leftKey)
					{
						scrollOffset = 0;
						cursorX2--;
						if (cursorX2 < 0)
						{
							cursorX2 = 3;
						}
						updateCmd = true;
						leftKey = false;
					}
					else if (rightKey)
					{
						scrollOffset = 0;
						cursorX2 = ((cursorX2 + 1) % 4);
						updateCmd = true;
						rightKey = false;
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
						StringBuffer strTmp = new StringBuffer().append(GameStrings.missionObjectives[currentStage])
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
					if (true == upKey)
					{
						coins--;
						if (coins < 0)
						{
							coins = 1;
						}
						upKey = false;
					}
					else if (true == downKey)
					{
						coins = ((coins + 1) % 2);
						downKey = false;
					}
					else if (((true == fireKey) || (true == leftSoftKey)))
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
						leftSoftKey = false;
						fireKey = false;
					}
				}
					break;
				case 2:
				{
					if (true == fireKey || true == leftSoftKey)
					{
						leftSoftKey = false;
						fireKey = false;
						applyAction((byte) 0);
					}
					frame = ((frame + 1) % 100);
					handleScrollKeys();
				}
					break;
				case 4:
				{
					if (true == fireKey || true == zeroKey || true == leftSoftKey || true == rightSoftKey)
					{
						resetFlags();
						applyAction((byte) 0);
					}
				}
					break;
				default:
					break;
				}
				if (true == zeroKey || true == rightSoftKey)
				{
					applyAction((byte) 0);
					rightSoftKey = false;
					zeroKey = false;
				}
			}
				break;
			case 9:
			{
				if (true == fireKey || true == zeroKey || true == leftSoftKey)
				{
					leftSoftKey = false;
					zeroKey = false;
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
				if (animStep <= 46)
				{
					animStep++;
					if (animStep == 20)
					{
						if (sidePhase == 1)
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
				if (MapData.advanceAnimation(18, false) == false)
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
									// A unit left at 0 hp or less is defeated.
									if ((playerUnits[toTerrainOffset(tileCodes[indexOf(i, j)])].hp <= 0))
									{
										defeatUnit(selectedUnit, playerUnits[toTerrainOffset(tileCodes[indexOf(i, j)])], (byte) 3);
									}
									break;
								case 4:
									enemyUnits[toTerrainOffset(tileCodes[indexOf(i, j)])].hp -= enemyUnits[toTerrainOffset(tileCodes[indexOf(i, j)])].maxHp / 3;
									if ((enemyUnits[toTerrainOffset(tileCodes[indexOf(i, j)])].hp <= 0))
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
					decideAction();
					animationState = -1;
				}
				animStep++;
				break;
			}
			case 17:
			case 18:
			{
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
						if (sidePhase == PHASE_PLAYER)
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
				if (((fireKey != false) || (leftSoftKey != false)))
				{
					if ((cursorX == 0))
					{
						if ((sidePhase == PHASE_PLAYER))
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
					leftSoftKey = false;
					fireKey = false;
				}
				else if (((zeroKey != false) || (rightSoftKey != false)))
				{
					if ((sidePhase == PHASE_PLAYER))
					{
						applyAction((byte) 1);
						cursorX = 1;
						rightSoftKey = false;
						zeroKey = false;
					}
				}
				else if (((leftKey != false) || (rightKey != false)))
				{
					cursorX = ((cursorX + 1) % 2);
					rightKey = false;
					leftKey = false;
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
					if ((sidePhase == PHASE_PLAYER))
					{
						cursorX = 1;
					}
					fireKey = false;
				}
				break;
			}
			case 22:
			{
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
						if (first)
						{
							selectedUnit.ap -= Unit.specialApCosts[selectedUnit.kind];
							playerUnits[0].ap -= Unit.specialApCosts[selectedUnit.kind];
							decideAction();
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
					if ((dirOffsets[currentStage] != -1))
					{
						canAttackSlots[dirOffsets[currentStage]] = true;
						Unit joined;
						(joined = playerUnits[dirOffsets[currentStage]]).morale = 10;
						if (clearedCount >= 3)
						{
							joined.itemTypes[2] = joined.getShopItems()[0];
							joined.itemSlots[2] = MapData.itemAmmo[joined.itemTypes[2]];
							joined.powerLevel = 1;
							joined.hpLevel = 1;
							joined.defenseLevel = 1;
							joined.attack += Unit.powerUpgradeGains[joined.rank][0];
							joined.maxHp += Unit.hpUpgradeGains[joined.rank][0];
							joined.accuracy += Unit.defenseUpgradeGains[joined.rank][0];
						}
					}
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
				if ((true == downKey) || (true == upKey))
				{
					coins = ((coins + 1) % 2);
					upKey = false;
					downKey = false;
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
						canvas.setState((byte) 3);
					}
					fireKey = false;
				}
				break;
			}
			case 25:
			{
				if ((autoPlay != false))
				{
					if (!MapData.advanceAnimation(17, false))
					{
						autoPlay = false;
						for (int i = 0; i < deadCount; i++)
						{
							revealed[indexOf(battleLog[i].tileX, battleLog[i].tileY)] = true;
						}
						if ((lastOutcome != 4))
						{
							decideAction();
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
						decideAction();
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
					// as BIT_TABLE[frameSet] has, then frameSet picks what follows.
					if (coins < BIT_TABLE[frameSet].length)
					{
						scrollOffset = 0;
						menuItems = textWrapper.wrap(
								GameStrings.pilotQuotes[frameSet][coins].toCharArray(), 128 - MapData.frameWidths[9] - 15);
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

    /**
     * Drives one step of the turn: the player's side phase handles player input, the enemy's runs
     * one enemy unit's decision. Each call consumes at most one pending input flag and then returns.
     */
    private void updateTurn()
    {
        if (sidePhase == PHASE_PLAYER) {
            if (!fireKey && !zeroKey && !leftKey && !oneKey && !rightKey && !threeKey && !upKey && !downKey) {
                if (animStep < 10) {
                    animStep++;
                    // after a short idle, show the range of the enemy under the cursor
                    if (animStep == 10) {
                        byte unitType = toTerrainType(tileCodes[indexOf(cursorX, cursorY)]);
                        byte unitSlot = toTerrainOffset(tileCodes[indexOf(cursorX, cursorY)]);
                        for (int y = 0; y < mapHeight; y++) {
                            for (int x = 0; x < mapWidth; x++) {
                                cellFlags[indexOf(x, y)] = -1;
                            }
                        }
                        if (unitType == 4) {
                            fillDistance(enemyUnits[unitSlot].rank, enemyUnits[unitSlot].moveRange(), enemyUnits[unitSlot].availableAp(), cursorX, cursorY, 4);
                        }
                    }
                }
            } else {
                animStep = 0;
            }
            if (fireKey) {
                byte unitType = toTerrainType(tileCodes[indexOf(cursorX, cursorY)]);
                byte unitSlot = toTerrainOffset(tileCodes[indexOf(cursorX, cursorY)]);
                if (unitType == 3 && playerUnits[unitSlot].actionState == 0) {
                    turnSide = unitType;
                    actionSlot = unitSlot;
                    selectedUnit = playerUnits[actionSlot];
                    for (int y = 0; y < mapHeight; y++) {
                        for (int x = 0; x < mapWidth; x++) {
                            cellFlags[indexOf(x, y)] = -1;
                        }
                    }
                    applyAction((byte) 3);
                    fillDistance(playerUnits[unitSlot].rank, playerUnits[unitSlot].moveRange(), playerUnits[unitSlot].ap, cursorX, cursorY, 3);
                } else if (unitType == 4 && enemyUnits[unitSlot].rank != 5) {
                    turnSide = unitType;
                    actionSlot = unitSlot;
                    selectedUnit = enemyUnits[actionSlot];
                    applyAction((byte) 2);
                } else if (unitType == 3 && playerUnits[unitSlot].actionState == 2) {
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
            // oneKey and threeKey jump the cursor to the next player unit in opposite directions,
            // starting from the unit under the cursor or from slot 0.
            if (oneKey || threeKey) {
                byte startUnit = 0;
                if (toTerrainType(tileCodes[indexOf(cursorX, cursorY)]) == 3) {
                    startUnit = toTerrainOffset(tileCodes[indexOf(cursorX, cursorY)]);
                }
                int nextUnit = startUnit;
                if (oneKey) {
                    nextUnit = nextSlot(startUnit, true, false);
                    oneKey = false;
                }
                if (threeKey) {
                    nextUnit = nextSlot(startUnit, true, true);
                    threeKey = false;
                }
                cursorX = playerUnits[nextUnit].tileX;
                cursorY = playerUnits[nextUnit].tileY;
                setScrollOffset(cursorX * 21 + 10 - 64);
                return;
            }
            if (!zeroKey) {
                if (rightSoftKey) {
                    stopMusic();
                    rightSoftKey = false;
                    return;
                }
                if (leftSoftKey) {
                    showMenu();
                    leftSoftKey = false;
                    return;
                }
                updateCursor();
                return;
            }
            short code = tileCodes[indexOf(cursorX, cursorY)];
            if (toTerrainType(code) == 4 || toTerrainType(code) == 3) {
                if (toTerrainType(code) == 4 && enemyUnits[toTerrainOffset(code)].rank == 5) {
                    return;
                }
                selectedUnit = toTerrainType(code) == 4 ? enemyUnits[toTerrainOffset(code)] : playerUnits[toTerrainOffset(code)];
                turnSide = toTerrainType(code);
                applyAction((byte) 2);
                zeroKey = false;
                return;
            }
        } else {
            // enemy turn: pick the next enemy that has not acted yet
            boolean searching = true;
            for (int i = 0; searching && i < 40; i++) {
                if (enemyUnits[i] != null && !enemyUnits[i].dead && enemyUnits[i].actionState == 0) {
                    searching = false;
                    turnSide = 4;
                    actionSlot = (byte) i;
                    selectedUnit = enemyUnits[i];
                }
            }
            if (!searching) {
                if (selectedUnit.aiMode == 0) {
                    selectedUnit.homeX = playerUnits[0].tileX;
                    selectedUnit.homeY = playerUnits[0].tileY;
                }
                for (int y = 0; y < mapHeight; y++) {
                    for (int x = 0; x < mapWidth; x++) {
                        cellFlags[indexOf(x, y)] = -1;
                    }
                }
                fillDistance(selectedUnit.rank, selectedUnit.moveRange(), selectedUnit.ap, selectedUnit.tileX, selectedUnit.tileY, 4);
                counters[1] = -1;
                counters[0] = -1;
                int strategyRoll = GameCanvas.random(10);
                int firstTarget;
                do {
                    firstTarget = GameCanvas.random(9);
                } while (!armySlots[firstTarget]);
                for (int i = 0; i < 9; i++) {
                    int target = strategyRoll < 5 ? (int) shuffleOrder[i] : (firstTarget + i) % 9;
                    for (int slot = 3; slot >= 0; slot--) {
                        if ((selectedUnit.itemSlots[slot] > 0 || selectedUnit.itemSlots[slot] == -1) && counters[0] == -1) {
                            actionItem = selectedUnit.itemTypes[slot];
                            if (armySlots[target] && !playerUnits[target].dead && Math.abs(playerUnits[target].tileX - selectedUnit.tileX) + Math.abs(playerUnits[target].tileY - selectedUnit.tileY) < selectedUnit.attackRange) {
                                if (selectedUnit.aiMode != 2) {
                                    for (int y = 0; y < mapHeight; y++) {
                                        for (int x = 0; x < mapWidth; x++) {
                                            // A cell qualifies when it is reachable, the item can
                                            // hit the target from it, the AP left there covers the
                                            // item's AP cost, and it is empty or the
                                            // unit's own cell. Among these, the cell with the most
                                            // AP left wins.
                                            if (cellFlags[indexOf(x, y)] != -1 && isTargetInRange(x, y, playerUnits[target].tileX, playerUnits[target].tileY, actionItem, false)
                                                    && MapData.apCosts[actionItem] <= cellFlags[indexOf(x, y)]
                                                    && (tileCodes[indexOf(x, y)] == -1 || x == selectedUnit.tileX && y == selectedUnit.tileY)
                                                    && (counters[0] == -1 || cellFlags[indexOf(x, y)] > cellFlags[indexOf(counters[0], counters[1])])) {
                                                counters[0] = x;
                                                counters[1] = y;
                                                actionKind = 3;
                                                targetIndex = (byte) target;
                                                targetUnit = playerUnits[targetIndex];
                                                activeAction = targetUnit.ap >= 1 ? (byte) 27 : (byte) -1;
                                                // a grouped unit that engages wakes the whole group
                                                if (selectedUnit.aiMode == 1 && selectedUnit.groupId != -1) {
                                                    selectedUnit.aiMode = 0;
                                                    for (int other = 0; other < 40; other++) {
                                                        if (enemyUnits[other] != null && enemyUnits[other].aiMode == 1 && enemyUnits[other].groupId == selectedUnit.groupId) {
                                                            enemyUnits[other].aiMode = 0;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (isTargetInRange(playerUnits[target].tileX, playerUnits[target].tileY, selectedUnit.tileX, selectedUnit.tileY, actionItem, false)) {
                                    counters[0] = selectedUnit.tileX;
                                    counters[1] = selectedUnit.tileY;
                                    actionKind = 3;
                                    targetIndex = (byte) target;
                                    targetUnit = playerUnits[targetIndex];
                                    activeAction = targetUnit.ap >= 1 ? (byte) 27 : (byte) -1;
                                }
                            }
                        }
                    }
                }
                if (counters[0] == -1 && selectedUnit.aiMode == 0) {
                    // no target in reach: walk towards the goal cell
                    fillDistance(selectedUnit.rank, selectedUnit.moveRange() * 2, selectedUnit.ap * 2, selectedUnit.tileX, selectedUnit.tileY, 4);
                    for (int y = 0; y < mapHeight; y++) {
                        for (int x = 0; x < mapWidth; x++) {
                            if (cellFlags[indexOf(x, y)] != -1 && (tileCodes[indexOf(x, y)] == -1 || x == selectedUnit.tileX && y == selectedUnit.tileY) && (counters[0] == -1
                                    || Math.abs(x - selectedUnit.homeX) + Math.abs(y - selectedUnit.homeY)
                                    < Math.abs(counters[0] - selectedUnit.homeX) + Math.abs(counters[1] - selectedUnit.homeY) || Math.abs(x - selectedUnit.homeX)
                                    + Math.abs(y - selectedUnit.homeY) == Math.abs(counters[0] - selectedUnit.homeX) + Math.abs(counters[1] - selectedUnit.homeY) && x != counters[1])) {
                                counters[0] = x;
                                counters[1] = y;
                                actionItem = -1;
                            }
                        }
                    }
                    computePath(selectedUnit.rank, selectedUnit.tileX, selectedUnit.tileY, counters[0], counters[1]);
                    for (int step = selectedUnit.moveRange(); step >= 0; step--) {
                        if (cellFlags[indexOf(pathX[step], pathY[step])] - selectedUnit.ap >= 0 && tileCodes[indexOf(pathX[step], pathY[step])] == -1) {
                            counters[0] = pathX[step];
                            counters[1] = pathY[step];
                            break;
                        }
                    }
                    for (int y = 0; y < mapHeight; y++) {
                        for (int x = 0; x < mapWidth; x++) {
                            cellFlags[indexOf(x, y)] = -1;
                        }
                    }
                    fillDistance(selectedUnit.rank, selectedUnit.moveRange(), selectedUnit.ap, selectedUnit.tileX, selectedUnit.tileY, 4);
                } else if (counters[0] == -1 && (selectedUnit.aiMode == 1 || selectedUnit.aiMode == 2)) {
                    counters[0] = selectedUnit.tileX;
                    counters[1] = selectedUnit.tileY;
                    actionItem = -1;
                }
                setScrollOffset(selectedUnit.tileX * 21 + 10 - 64);
                applyAction((byte) 3);
            } else {
                applyAction((byte) 12);
            }
        }
    }

    private void handleInput2()
    {
        Unit target;

        if (turnSide == 3) {
            target = playerUnits[actionSlot];
        } else {
            target = playerUnits[targetIndex];
        }
        if (animStep < 3) {
            animStep++;
            return;
        }
        if ((zeroKey || rightSoftKey) && mode != 4 || cursorX == 2 && cursorY == 1 && fireKey) {
            tileCodes[indexOf(confirmedCell[0], confirmedCell[1])] = tileCodes[indexOf(counters[0], counters[1])];
            if (counters[0] != confirmedCell[0] || counters[1] != confirmedCell[1]) {
                tileCodes[indexOf(counters[0], counters[1])] = -1;
            }
            selectedUnit.tileX = confirmedCell[0];
            selectedUnit.tileY = confirmedCell[1];
            selectedUnit.ap = cellFlags[indexOf(confirmedCell[0], confirmedCell[1])];
            applyAction(mode == 1 ? (byte) 3 : (byte) 14);
            setScrollOffset(selectedUnit.tileX * 21 + 10 - 64);
            resetFlags();
        } else if (leftKey && mode == 1) {
            cursorX--;
            cursorY = 0;
            leftKey = false;
            if (cursorX < 0)
                cursorX = 2;
        } else if (rightKey && mode == 1) {
            cursorX++;
            cursorY = 0;
            rightKey = false;
            if (cursorX > 2)
                cursorX = 0;
        }
        // the item list shows four entries at a time and scrolls by coins
        if (upKey) {
            switch (cursorX) {
                case 1:
                    if (cursorY == 0) {
                        if (coins != 0)
                            coins--;
                        else if (actionCount > 4) {
                            cursorY = 3;
                            coins = (byte) (actionCount - 4);
                        } else
                            cursorY = (byte) (actionCount - 1);
                    } else
                        cursorY--;
                    break;
                case 2:
                    cursorY = (cursorY + 1) % 2;
                    break;
            }
            upKey = false;
        } else if (downKey) {
            switch (cursorX) {
                case 1:
                    if (cursorY == 3 || cursorY == actionCount - 1) {
                        if (coins + 4 < actionCount)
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
            downKey = false;
        }
        int selectedSlot = -1;
        frame = (frame + 1) % 1000;
        if (cursorX == 1) {
            int count = 0;
            // This maps the visible row plus coins to the item slot, counting only items whose
            // itemKinds class is 0–2. It must match how actionQueue was filled, or the stock
            // check reads the wrong slot.
            for (int i = 0; i < 4; i++) {
                if (target.itemTypes[i] != -1) {
                    if (MapData.itemKinds[target.itemTypes[i]] == 0 ||
                            MapData.itemKinds[target.itemTypes[i]] == 1 ||
                            MapData.itemKinds[target.itemTypes[i]] == 2) {
                        if (count == cursorY + coins) {
                            selectedSlot = i;
                            break;
                        }
                        count++;
                    }
                }
            }
        }
        if (fireKey || leftSoftKey) {
            switch (cursorX) {
                case 1:
                    if (actionQueue[cursorY + coins] == 29) {
                        if (playerUnits[0].ap < Unit.specialApCosts[selectedUnit.kind] || selectedUnit.ap < Unit.specialApCosts[selectedUnit.kind]) {
                            message = "Not enough AP.";
                            break;
                        }
                    } else {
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
                        if (target.itemSlots[selectedSlot] == 0) {
                            message = "No stock.";
                            break;
                        }
                        if (target.ap < MapData.apCosts[actionQueue[cursorY + coins]]) {
                            message = "Not enough AP.";
                            break;
                        }
                        if (mode == 4 && !isTargetInRange(selectedUnit.tileX, selectedUnit.tileY, targetUnit.tileX, targetUnit.tileY, actionQueue[cursorY + coins], true)) {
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
            leftSoftKey = false;
            fireKey = false;
        }
    }

    private void resolveAttack()
    {
        Unit attacker;
        Unit defender;
        byte defenderSide;
        byte item;
        // decides whether the selected unit strikes or the target strikes back
        boolean selectedAttacks = targetUnit != null && targetUnit.kind == 5 && activeAction != -1
                && (MapData.itemKinds[activeAction] == 0 || MapData.itemKinds[activeAction] == 1) ? mode == 20 : mode == 7;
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
                    MapData.advanceAnimation(16, false);
                } else {
                    MapData.advanceAnimation(15, false);
                }
            }
        }
        if (!actionBlocked && !attacker.updateAnim(item, false)) {
            actionBlocked = true;
            if (item == 6) {
                int tx;
                int ty;
                if (defenderSide != 4 && defenderSide != 3) {
                    tx = targetIndex % mapWidth;
                    ty = targetIndex / mapWidth;
                } else {
                    tx = defender.tileX;
                    ty = defender.tileY;
                }
                int distance = Math.abs(attacker.tileX - tx);
                if (Math.abs(attacker.tileY - ty) > distance) {
                    distance = Math.abs(attacker.tileY - ty);
                }
                actionStartTime = frame;
                actionDelay = frame + distance * 2;
            }
        }
        if (actionBlocked)
            attacker.animState = 31;
        if (actionKind == 0) {
            if (actionBlocked && frame > actionDelay) {
                applyAction((byte) 13);
                return;
            }
        } else if (actionKind == 2) {
            if (actionBlocked && frame > actionDelay) {
                tileCodes[targetIndex] = -1;
                animationState = 18;
                setScrollOffset(targetIndex % mapWidth * 21 - 64);
                if (!MapData.advanceAnimation(18, false)) {
                    revealed[targetIndex] = true;
                    attacker.ap -= MapData.apCosts[item];
                    decideAction();
                    setScrollOffset(cursorX * 21 + 10 - 64);
                    animationState = -1;
                    return;
                }
            }
        } else if (frame > actionDelay) {
            // one hit is resolved every other step
            if (animStep < MapData.hitCounts[item] * 2 && animStep % 2 == 0) {
                if (item == 18) {
                    for (int i = 0; i < 4; i++) {
                        byte itemType;
                        if ((itemType = defender.itemTypes[i]) != -1 && (MapData.itemKinds[itemType] == 0 || MapData.itemKinds[itemType] == 1) && defender.itemSlots[i] != -1) {
                            defender.itemSlots[i] = MapData.itemAmmo[itemType];
                        }
                    }
                    activeAction = -1;
                } else if (item == 17) {
                    int healPercent = MapData.damagePerHit[item];
                    if (attacker.kind == 3)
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
                        for (int i = 0; i < MapData.hitCounts[item]; i++) {
                            if (damageDealt[i] == -1) {
                                if (MapData.hitCounts[item] == 1) {
                                    itemIds[0] = 10;
                                    itemCounts[0] = 0;
                                } else {
                                    itemIds[i] = (byte) GameCanvas.random(21);
                                    itemCounts[i] = (byte) (GameCanvas.random(12) - 9);
                                }
                                if (hitChance >= GameCanvas.random(100) + 1) {
                                    damageDealt[i] = applyDamageBonus(scaleByLevel(item, attacker.attack));
                                    if (activeAction == 27) {
                                        damageDealt[i] /= 2;
                                    }
                                    defender.hp -= damageDealt[i];
                                } else {
                                    damageDealt[i] = -2;
                                }
                                if (defender.hp < 0) {
                                    defender.hp = 0;
                                }
                            }
                        }
                    } else {
                        if (MapData.hitCounts[item] == 1) {
                            itemIds[0] = 10;
                            itemCounts[0] = 0;
                        } else {
                            itemIds[animStep / 2] = (byte) (10 + GameCanvas.random(5));
                            itemCounts[animStep / 2] = (byte) GameCanvas.random(12);
                        }
                        if (hitChance >= GameCanvas.random(100) + 1) {
                            damageDealt[animStep / 2] = applyDamageBonus(scaleByLevel(item, attacker.attack));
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
            if (animStep < MapData.hitCounts[item] * 2 + 3) {
                animStep++;
                return;
            }
            if (actionBlocked) {
                if (item == 17) {
                    attacker.morale++;
                    if (attacker.morale > 100) {
                        attacker.morale = 100;
                    }
                }
                boolean defeated = false;
                if (defender.hp == 0) {
                    defeated = true;
                    defeatUnit(attacker, defender, defenderSide);
                    setScrollOffset(defender.tileX * 21 + 10 - 64);
                }
                attacker.ap -= MapData.apCosts[item];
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
                    cursorX = defender.tileX;
                    cursorY = defender.tileY;
                }
                setScrollOffset(cursorX * 21 + 10 - 64);
            }
        }
    }

   private void updateMenu() {
      BattleScreen screen;
      int value;
      if (this.mode == 11) {
         if (this.advanceScroll() || this.rightSoftKey) {
            this.needsRedraw = true;
            this.mode = 12;
            this.cursorY = 0;
            this.cursorX = 0;
            this.rightSoftKey = false;
         }
      } else if (this.mode == 12) {
         // name entry: letters cycle through a-z, A-Z and space
         if (this.cursorY == 0) {
            char c = this.nameBuffer.charAt(this.cursorX);
            this.frame = (this.frame + 1) % 1000;
            int valid;
            if (this.leftKey) {
               --this.cursorX;
               if (this.cursorX < 0) {
                  this.cursorX = 0;
               }

               this.leftKey = false;
            } else if (this.rightKey) {
               valid = 1;
               char previous = this.nameBuffer.charAt(this.cursorX);
               ++this.cursorX;
               if (this.cursorX > 5) {
                  this.cursorX = 5;
               }

               for(int i = this.cursorX; i < 5; ++i) {
                  if (this.nameBuffer.charAt(i) != ' ') {
                     valid = 0;
                  }
               }

               // stepping into blank space with no letter after it carries the previous letter along
               if (valid != 0) {
                  c = previous;
               } else {
                  c = this.nameBuffer.charAt(this.cursorX);
               }
            } else if (this.downKey) {
               // holdTicks counts cycle presses and stops at 4. The first press changes the letter,
               // presses two to four do not, and from the fifth on every press changes it again.
               // This gives a short hold-off before fast cycling.
               if (this.holdTicks == 0 || this.holdTicks >= 4) {
                  if (c != ' ') {
                     c = (char)(c == 'z' ? 'A' : (c == 'Z' ? 32 : c + 1));
                  } else {
                     c = 97;
                  }
               }

               if (this.holdTicks < 4) {
                  ++this.holdTicks;
               }
            } else if (this.upKey) {
               if (this.holdTicks == 0 || this.holdTicks >= 4) {
                  if (c != ' ') {
                     c = (char)(c == 'A' ? 'z' : (c == 'a' ? 32 : c - 1));
                  } else {
                     c = 'Z';
                  }
               }

               if (this.holdTicks < 4) {
                  ++this.holdTicks;
               }
            } else if (this.fireKey || this.leftSoftKey) {
               valid = 0;

               for(int j = 0; j < this.nameBuffer.length(); ++j) {
                  if (this.nameBuffer.charAt(j) != ' ') {
                     valid = 1;
                  }
               }

               if (valid != 0) {
                  this.leftSoftKey = false;
                  this.fireKey = false;
                  this.cursorY = 1;
               }
            } else if (this.rightSoftKey) {
               this.nameBuffer = "      ";
               this.cursorX = 0;
            }

            // The buffer is rebuilt even when c did not change, so every letter key also clears
            // rightKey in the same pass.
            if (this.downKey || this.upKey || this.rightKey) {
               this.rightKey = false;
               if (this.cursorX != 5) {
                  this.nameBuffer = this.nameBuffer.substring(0, this.cursorX) + c + this.nameBuffer.substring(this.cursorX + 1);
               } else {
                  this.nameBuffer = this.nameBuffer.substring(0, this.cursorX) + c;
               }
            }
         } else if (this.cursorY == 1) {
            if (this.fireKey || this.leftSoftKey) {
               this.needsRedraw = true;
               this.leftSoftKey = false;
               this.fireKey = false;
               SoundManager.playTrack(7, false);
               this.scrollOffset = 0;
               this.lineCount = 3;
               this.mode = 14;
               this.cursorX = 0;
               this.menuItems = textWrapper.wrap(GameStrings.missionHints[this.cursorX].toCharArray(), 100);

               // trim trailing spaces
               for(int i = 5; i >= 0 && this.nameBuffer.charAt(i) == ' '; --i) {
                  this.nameBuffer = this.nameBuffer.substring(0, i);
               }

               GameStrings.pilotNames[0] = this.nameBuffer;
            } else {
               if (!this.zeroKey && !this.rightSoftKey) {
                  return;
               }

               this.rightSoftKey = false;
               this.zeroKey = false;
               screen = this;
               value = 0;
               screen.cursorY = value;
            }
         }
      } else if (this.mode == 7) {
         if (this.advanceScroll()) {
            this.mode = 9;
            this.needsRedraw = true;
         }
      } else if (this.mode == 8) {
         if (this.advanceScroll()) {
            this.mode = 10;
            this.lineCount = 5;
            this.direction = 14;
            this.menuItems = this.wrapLines("Publisher & Developer: Examplesoft \n\nGame Development:\nAlan Park, Ben Ross, Carl Dale, Dana Hale\n\nGraphic Design: \nEric Moss, Gina Lowe, Hugo Reed\n\nMusic: \nIvan and Joel\n\nScript:\nKara Bell\n\n\n\n\n\n\n\nThank You for Playing.\n\nExamplesoft ( c ) 2007.", 100, textWrapper);
            this.needsRedraw = true;
         }
      } else if (this.mode == 9) {
         if (this.fireKey) {
            this.frame = (this.frame + 1) % 1000;
            this.fireKey = false;
            this.mode = 10;
            this.lineCount = 5;
            this.direction = 14;
            this.menuItems = this.wrapLines("Publisher & Developer: Examplesoft \n\nGame Development:\nAlan Park, Ben Ross, Carl Dale, Dana Hale\n\nGraphic Design: \nEric Moss, Gina Lowe, Hugo Reed\n\nMusic: \nIvan and Joel\n\nScript:\nKara Bell\n\n\n\n\n\n\n\nThank You for Playing.\n\nExamplesoft ( c ) 2007.", 100, textWrapper);
            this.needsRedraw = true;
         }
      } else if (this.mode == 10) {
         if (this.advanceScroll()) {
            this.canvas.setMode((byte)0);
            this.canvas.setState((byte)3);
            this.needsRedraw = true;
         }
      } else if (this.mode == 14) {
         this.frame = (this.frame + 1) % 1000;
         this.handleScrollKeys();
         int previous = this.cursorX;
         int wCount;
         if (this.leftKey) {
            if (this.clearedCount <= 3) {
               // step back to the nearest stage not cleared yet
               wCount = 1;
               while (wCount != 0) {
                  --this.cursorX;
                  if (this.cursorX < 0) {
                     this.cursorX = 3;
                  }

                  if (!this.cleared[this.cursorX]) {
                     wCount = 0;
                  }
               }
            }

            if (this.cursorX != previous) {
               this.menuItems = textWrapper.wrap(GameStrings.missionHints[this.cursorX].toCharArray(), 100);
               this.lineCount = 3;
               this.scrollOffset = 0;
            }

            this.leftKey = false;
         } else if (this.rightKey) {
            if (this.clearedCount <= 3) {
               // step forward to the nearest stage not cleared yet
               wCount = 1;
               while (wCount != 0) {
                  this.cursorX = (this.cursorX + 1) % 4;
                  if (!this.cleared[this.cursorX]) {
                     wCount = 0;
                  }
               }
            }

            if (this.cursorX != previous) {
               this.menuItems = textWrapper.wrap(GameStrings.missionHints[this.cursorX].toCharArray(), 100);
               this.lineCount = 3;
               this.scrollOffset = 0;
            }

            this.rightKey = false;
         } else if (this.fireKey || this.leftSoftKey) {
            value = -1;
            if (!this.cleared[this.cursorX]) {
               if (this.clearedCount <= 3) {
                  if (this.cursorX <= 3) {
                     value = this.cursorX;
                  }
               } else if (this.cursorX == this.clearedCount) {
                  value = this.cursorX;
               }
            }

            if (value != -1) {
               currentStage = value;
               SoundManager.playTrack(5, false);
               this.scrollOffset = 0;
               this.mode = 0;
               this.needsRedraw = true;
               this.cursorY = 0;
               this.cursorX = 0;
            }

            this.leftSoftKey = false;
            this.fireKey = false;
         } else if (this.rightSoftKey) {
            this.showMenu();
            this.rightSoftKey = false;
         }
      } else {
         if (this.rightSoftKey && this.cursorY == 0 && (this.mode == 2 || this.mode == 0 || this.mode == 3 || this.mode == 4 || this.mode == 1)) {
            SoundManager.playTrack(7, false);
            this.mode = 14;
            this.cursorX = currentStage;
            this.menuItems = textWrapper.wrap(GameStrings.missionHints[this.cursorX].toCharArray(), 100);
            this.rightSoftKey = false;
            this.needsRedraw = true;
            return;
         }

         this.frame = (this.frame + 1) % 1000;
         boolean flag = false;
         if (this.cursorY == 0 && (this.leftKey || this.oneKey)) {
            flag = true;
         } else if ((this.mode == 4 || this.mode == 0 || this.mode == 1) && this.oneKey || (this.mode == 2 || this.mode == 3) && this.cursorY == 1 && this.oneKey) {
            flag = true;
         }

         if (flag) {
            this.cursorY = 0;
            this.cursorX = 0;
            --this.mode;
            if (this.mode < 0) {
               this.mode = 4;
            }

            this.selectedUnit = this.playerUnits[0];
            this.actionItem = this.selectedUnit.getShopItems()[0];
            this.leftKey = false;
            this.oneKey = false;
         }

         flag = false;
         if (this.cursorY == 0 && (this.rightKey || this.threeKey)) {
            flag = true;
         } else if ((this.mode == 4 || this.mode == 0 || this.mode == 1) && this.threeKey || (this.mode == 2 || this.mode == 3) && this.cursorY == 1 && this.threeKey) {
            flag = true;
         }

         if (flag) {
            this.cursorY = 0;
            this.cursorX = 0;
            this.mode = (byte)((this.mode + 1) % 5);
            this.selectedUnit = this.playerUnits[0];
            this.actionItem = this.selectedUnit.getShopItems()[0];
            this.rightKey = false;
            this.threeKey = false;
         }

         if (this.cursorY == 0 && (this.fireKey || this.leftSoftKey) && this.mode != 0) {
            this.cursorY = 1;
            this.cursorX = 0;
            this.leftSoftKey = false;
            this.fireKey = false;
         }

         int scanIndex;
         int screenIndex;
         switch(this.mode) {
         case 0:
            break;
         case 1:
            if (this.downKey && this.cursorY < 1) {
               ++this.cursorY;
               this.scrollOffset = 0;
               this.downKey = false;
            } else if (this.upKey && this.cursorY > 0 && this.scrollOffset == 0) {
               --this.cursorY;
               this.upKey = false;
            } else if (!this.zeroKey && !this.rightSoftKey) {
               if (this.cursorY == 1) {
                  if (this.upKey) {
                     if (this.scrollOffset > 0) {
                        --this.scrollOffset;
                     }

                     this.upKey = false;
                  } else if (this.downKey) {
                     if (this.scrollOffset < 1) {
                        ++this.scrollOffset;
                     }

                     this.downKey = false;
                  } else if (this.leftKey) {
                     this.cursorX = this.nextSlot(this.cursorX, false, false);
                     this.selectedUnit = this.playerUnits[this.cursorX];
                     this.leftKey = false;
                  } else if (this.rightKey) {
                     this.cursorX = this.nextSlot(this.cursorX, false, true);
                     this.selectedUnit = this.playerUnits[this.cursorX];
                     this.rightKey = false;
                  }
               }
            } else {
               this.scrollOffset = 0;
               this.cursorY = 0;
               this.rightSoftKey = false;
               this.zeroKey = false;
            }
            break;
         case 2:
            if (this.downKey && this.cursorY < 5) {
               ++this.cursorY;
               this.downKey = false;
            } else if (this.upKey && this.cursorY > 0) {
               --this.cursorY;
               this.upKey = false;
            } else if (this.zeroKey || this.rightSoftKey) {
               if (this.cursorY == 1) {
                  this.cursorY = 0;
               } else if (this.cursorY > 1) {
                  this.cursorY = 1;
               }

               this.rightSoftKey = false;
               this.zeroKey = false;
            } else if ((this.fireKey || this.leftSoftKey) && this.cursorY == 1) {
               this.leftSoftKey = false;
               this.fireKey = false;
               this.cursorY = 2;
            } else if (this.cursorY == 1 && this.leftKey || this.cursorY >= 2 && this.oneKey) {
               this.cursorX = this.nextSlot(this.cursorX, false, false);
               this.selectedUnit = this.playerUnits[this.cursorX];
               this.leftKey = false;
               this.oneKey = false;
            } else if (this.cursorY == 1 && this.rightKey || this.cursorY >= 2 && this.threeKey) {
               this.cursorX = this.nextSlot(this.cursorX, false, true);
               this.selectedUnit = this.playerUnits[this.cursorX];
               this.rightKey = false;
               this.threeKey = false;
            }

            if (this.cursorY >= 2) {
               this.actionItem = this.selectedUnit.itemTypes[this.cursorY - 2];
            }

            if (this.cursorY < 4) {
               this.scrollOffset = 0;
            } else {
               this.scrollOffset = 1;
            }
            break;
         case 3:
            if (this.downKey && this.cursorY < 2) {
               ++this.cursorY;
               this.downKey = false;
            } else if (this.upKey && this.cursorY > 0) {
               --this.cursorY;
               this.upKey = false;
            } else if (this.zeroKey || this.rightSoftKey) {
               if (this.cursorY == 1) {
                  this.cursorY = 0;
               } else if (this.cursorY > 1) {
                  this.cursorY = 1;
               }

               this.rightSoftKey = false;
               this.zeroKey = false;
            } else if ((this.fireKey || this.leftSoftKey) && this.cursorY == 1) {
               this.leftSoftKey = false;
               this.fireKey = false;
               this.cursorY = 2;
            } else if (this.cursorY == 1 && this.leftKey || this.cursorY >= 2 && this.oneKey) {
               this.cursorX = this.nextSlot(this.cursorX, false, false);
               this.selectedUnit = this.playerUnits[this.cursorX];
               this.actionItem = this.selectedUnit.getShopItems()[0];
               this.leftKey = false;
               this.oneKey = false;
            } else if (this.cursorY == 1 && this.rightKey || this.cursorY >= 2 && this.threeKey) {
               this.cursorX = this.nextSlot(this.cursorX, false, true);
               this.selectedUnit = this.playerUnits[this.cursorX];
               this.actionItem = this.selectedUnit.getShopItems()[0];
               this.rightKey = false;
               this.threeKey = false;
            } else if (this.cursorY == 2 && (this.leftKey || this.rightKey)) {
               byte[] array = this.selectedUnit.getShopItems();
               screenIndex = 0;
               int length = array.length;

               for(scanIndex = 0; scanIndex < length; ++scanIndex) {
                  if (array[scanIndex] == this.actionItem) {
                     screenIndex = scanIndex;
                     break;
                  }
               }

               if (this.leftKey) {
                  --screenIndex;
                  if (screenIndex < 0) {
                     screenIndex = length - 1;
                  }

                  this.leftKey = false;
               }

               if (this.rightKey) {
                  screenIndex = (screenIndex + 1) % length;
                  this.rightKey = false;
               }

               this.actionItem = array[screenIndex];
               this.leftKey = false;
               this.rightKey = false;
            } else if (this.cursorY == 2 && (this.fireKey || this.leftSoftKey)) {
               int costLength = this.selectedUnit.getShopItems().length;
               // items 24, 25 and 26 are stat upgrades bought directly; others go to a slot choice
               if (this.actionItem == 24) {
                  if (this.baseDelay >= Unit.hpUpgradeCosts[this.selectedUnit.hpLevel]) {
                     this.selectedUnit.hp += Unit.hpUpgradeGains[this.selectedUnit.rank][this.selectedUnit.hpLevel];
                     this.selectedUnit.maxHp += Unit.hpUpgradeGains[this.selectedUnit.rank][this.selectedUnit.hpLevel];
                     this.baseDelay -= Unit.hpUpgradeCosts[this.selectedUnit.hpLevel];
                     ++this.selectedUnit.hpLevel;
                  }
               } else if (this.actionItem == 25) {
                  if (this.baseDelay >= Unit.powerUpgradeCosts[this.selectedUnit.powerLevel]) {
                     this.selectedUnit.attack += Unit.powerUpgradeGains[this.selectedUnit.rank][this.selectedUnit.powerLevel];
                     this.baseDelay -= Unit.powerUpgradeCosts[this.selectedUnit.powerLevel];
                     ++this.selectedUnit.powerLevel;
                  }
               } else if (this.actionItem == 26) {
                  if (this.baseDelay >= Unit.defenseUpgradeCosts[this.selectedUnit.defenseLevel]) {
                     this.selectedUnit.accuracy += Unit.defenseUpgradeGains[this.selectedUnit.rank][this.selectedUnit.defenseLevel];
                     this.baseDelay -= Unit.defenseUpgradeCosts[this.selectedUnit.defenseLevel];
                     ++this.selectedUnit.defenseLevel;
                  }
               } else if (this.baseDelay >= MapData.itemPrices[this.actionItem]) {
                  this.cursorY = 1;
                  this.extraTurns = 2;
                  this.mode = 6;
               }

               if (costLength != this.selectedUnit.getShopItems().length) {
                  this.actionItem = this.selectedUnit.getShopItems()[0];
               }

               this.leftSoftKey = false;
               this.fireKey = false;
            }
            break;
         case 4:
            if (currentStage == 6 || currentStage == 7 || this.clearedCount == 0) {
               // every available unit takes part
               for(screenIndex = 0; screenIndex < 9; ++screenIndex) {
                  if (this.canAttackSlots[screenIndex]) {
                     this.armySlots[screenIndex] = true;
                  }
               }

               scanIndex = 0;
               if (this.downKey && this.cursorY < 3) {
                  ++this.cursorY;
                  scanIndex = 1;
                  this.downKey = false;
               } else if (this.upKey && this.cursorY > 0) {
                  --this.cursorY;
                  scanIndex = 1;
                  this.upKey = false;
               } else if (this.leftKey && this.cursorX > 0) {
                  --this.cursorX;
                  scanIndex = 1;
                  this.leftKey = false;
               } else if (this.rightKey && this.cursorX < 2) {
                  ++this.cursorX;
                  scanIndex = 1;
                  this.rightKey = false;
               } else if (this.zeroKey || this.rightSoftKey) {
                  this.cursorY = 0;
                  this.rightSoftKey = false;
                  this.zeroKey = false;
               }

               if (scanIndex == 1 || this.cursorY >= 1 && (this.fireKey || this.leftSoftKey)) {
                  if (this.cursorY != 0) {
                     value = (this.cursorY - 1) * 3 + this.cursorX;
                     this.selectedUnit = this.playerUnits[value];
                  }

                  if (this.fireKey || this.leftSoftKey) {
                     this.cursorY = 1;
                     this.mode = 5;
                     this.leftSoftKey = false;
                     this.fireKey = false;
                  }
               }
               break;
            }

            flag = false;
            if (this.downKey && this.cursorY < 3) {
               ++this.cursorY;
               flag = true;
               this.downKey = false;
            } else if (this.upKey && this.cursorY > 0) {
               --this.cursorY;
               flag = true;
               this.upKey = false;
            } else if (this.leftKey && this.cursorX > 0) {
               --this.cursorX;
               flag = true;
               this.leftKey = false;
            } else if (this.rightKey && this.cursorX < 2) {
               ++this.cursorX;
               flag = true;
               this.rightKey = false;
            } else if (this.zeroKey || this.rightSoftKey) {
               this.cursorY = 0;
               this.rightSoftKey = false;
               this.zeroKey = false;
            }

            if (flag != true && (this.cursorY < 1 || !this.fireKey && !this.leftSoftKey)) {
               return;
            }

            screenIndex = -1;
            int slotCounter = 0;

            for(scanIndex = 0; scanIndex < 9; ++scanIndex) {
               if (this.canAttackSlots[scanIndex]) {
                  if (slotCounter == (this.cursorY - 1) * 3 + this.cursorX) {
                     screenIndex = scanIndex;
                     break;
                  }

                  ++slotCounter;
               }
            }

            if (screenIndex != -1) {
               this.selectedUnit = this.playerUnits[screenIndex];
               if ((this.fireKey || this.leftSoftKey) && screenIndex != 0 && (screenIndex != 1 || currentStage != 5)) {
                  this.armySlots[screenIndex] = !this.armySlots[screenIndex];
                  int selectedCount = 0;
                  int maxAttackable = 0;

                  for(int i = 0; i < 9; ++i) {
                     if (this.canAttackSlots[i] && this.armySlots[i]) {
                        ++selectedCount;
                     }

                     if (selectedCount == attackCosts[currentStage]) {
                        this.cursorY = 1;
                        this.mode = 5;
                     }
                  }

                  if (this.mode != 5 && this.armySlots[screenIndex]) {
                     int searchIndex = screenIndex;

                     for(int i = 0; i < 9; ++i) {
                        if (this.canAttackSlots[i]) {
                           ++maxAttackable;
                        }
                     }

                     // move the cursor on to the next available unit not chosen yet
                     boolean search = true;

                     while(search) {
                        searchIndex = (searchIndex + 1) % 9;
                        if (this.canAttackSlots[searchIndex]) {
                           slotCounter = (slotCounter + 1) % maxAttackable;
                           if (!this.armySlots[searchIndex]) {
                              search = false;
                              this.selectedUnit = this.playerUnits[searchIndex];
                           }
                        }
                     }

                     this.cursorY = slotCounter / 3 + 1;
                     this.cursorX = slotCounter % 3;
                  }

                  this.fireKey = false;
                  this.leftSoftKey = false;
               }
            }
            break;
         case 5:
            if (this.armySlots[0]) {
               if (this.downKey) {
                  ++this.cursorY;
                  if (this.cursorY == 3) {
                     this.cursorY = 1;
                  }

                  this.downKey = false;
               } else if (this.upKey) {
                  --this.cursorY;
                  if (this.cursorY == 0) {
                     this.cursorY = 2;
                  }

                  this.upKey = false;
               } else if (this.fireKey || this.leftSoftKey) {
                  if (this.cursorY == 1) {
                     this.setState((byte)0);
                     this.leftSoftKey = false;
                     this.fireKey = false;
                  }
               }
            }

            if ((this.fireKey || this.leftSoftKey) && (this.cursorY == 2 || !this.armySlots[0])) {
               this.cursorY = 1;
               this.cursorX = 0;
               this.selectedUnit = this.playerUnits[0];
               this.mode = 4;
               if (currentStage != 6 && currentStage != 7 && this.clearedCount != 0) {
                  for(int i = 0; i < 9; ++i) {
                     if (i != 0 && (this.playerUnits[i].kind != 1 || currentStage != 5)) {
                        this.armySlots[i] = false;
                     }
                  }
               }

               this.leftSoftKey = false;
               this.fireKey = false;
               this.rightSoftKey = false;
               this.zeroKey = false;
            } else if (this.zeroKey || this.rightSoftKey) {
               this.cursorY = 1;
               this.cursorX = 0;
               this.selectedUnit = this.playerUnits[0];
               this.mode = 4;
               if (currentStage != 6 && currentStage != 7 && this.clearedCount != 0) {
                  for(int i = 0; i < 9; ++i) {
                     if (i != 0 && (this.playerUnits[i].kind != 1 || currentStage != 5)) {
                        this.armySlots[i] = false;
                     }
                  }
               }

               this.leftSoftKey = false;
               this.fireKey = false;
               this.rightSoftKey = false;
               this.zeroKey = false;
            }
            break;
         case 6:
            if (this.downKey && this.cursorY == 1) {
               ++this.cursorY;
               this.extraTurns = this.cursorY + 1;
               this.downKey = false;
            } else if (this.upKey && this.cursorY == 2) {
               --this.cursorY;
               this.extraTurns = this.cursorY + 1;
               this.upKey = false;
            } else if (this.zeroKey || this.rightSoftKey) {
               this.mode = 3;
               this.cursorY = 2;
               this.rightSoftKey = false;
               this.zeroKey = false;
            } else if (this.fireKey || this.leftSoftKey) {
               this.leftSoftKey = false;
               this.fireKey = false;
               this.extraTurns = this.cursorY + 1;
               this.cursorY = 1;
               this.mode = 13;
            }
            break;
         case 13:
            if (this.downKey) {
               ++this.cursorY;
               if (this.cursorY == 3) {
                  this.cursorY = 1;
               }

               this.downKey = false;
            } else if (this.upKey) {
               --this.cursorY;
               if (this.cursorY == 0) {
                  this.cursorY = 2;
               }

               this.upKey = false;
            } else if ((this.fireKey || this.leftSoftKey) && this.cursorY == 1) {
               this.baseDelay -= MapData.itemPrices[this.actionItem];
               this.selectedUnit.itemTypes[this.extraTurns] = this.actionItem;
               this.selectedUnit.itemSlots[this.extraTurns] = MapData.itemAmmo[this.actionItem];
               this.actionItem = this.selectedUnit.getShopItems()[0];
               this.leftSoftKey = false;
               this.fireKey = false;
               this.mode = 3;
               this.cursorY = 2;
               this.leftSoftKey = false;
               this.fireKey = false;
            } else {
               if (!this.zeroKey && !this.rightSoftKey && ((!this.fireKey && !this.leftSoftKey) || this.cursorY != 2)) {
                  return;
               }

               this.leftSoftKey = false;
               this.fireKey = false;
               this.rightSoftKey = false;
               this.zeroKey = false;
               this.mode = 6;
               screen = this;
               value = this.extraTurns - 1;
               screen.cursorY = value;
            }
         }
      }

   }

   private boolean advanceScroll() {
      BattleScreen screen;
      int val;
      if (!this.fireKey && !this.leftSoftKey && !this.downKey) {
         screen = this;
         val = this.frame + 1;
      } else {
         screen = this;
         val = this.frame + 4;
      }

      screen.frame = val;
      if (this.frame >= this.direction * 2) {
         ++this.scrollOffset;
         this.frame -= this.direction * 2;
      }

      if (this.scrollOffset >= this.menuItems.length) {
         this.leftSoftKey = false;
         this.fireKey = false;
         return true;
      } else {
         return false;
      }
   }

   private void handleScrollKeys() {
      if (this.upKey) {
         if (this.scrollOffset > 0) {
            --this.scrollOffset;
         }

         this.upKey = false;
      }

      if (this.downKey) {
         if (this.scrollOffset < this.menuItems.length - this.lineCount) {
            ++this.scrollOffset;
         }

         this.downKey = false;
      }

   }

   private void defeatUnit(Unit attacker, Unit target, byte outcome) {
      this.autoPlay = true;
      this.battleLog[this.deadCount] = target;
      ++this.deadCount;
      this.lastOutcome = outcome;
      MapData.resetAnimation(17, false);
      if (outcome == 4) {
         ++this.defeats;
         attacker.morale += 5;
         if (attacker.morale > 100) {
            attacker.morale = 100;
         }

         BattleScreen screen;
         int val;
         int delta;
         // kind 8 earns 30% more
         if (attacker.kind == 8) {
            this.baseDelay += target.bounty * 13 / 10;
            screen = this;
            val = this.bonusPoints;
            delta = target.bounty * 13 / 10;
         } else {
            this.baseDelay += target.bounty;
            screen = this;
            val = this.bonusPoints;
            delta = target.bounty;
         }

         screen.bonusPoints = val + delta;
         if (this.baseDelay > 999) {
            this.baseDelay = 999;
         }
      } else {
         target.morale -= 10;
         if (target.morale < 0) {
            target.morale = 0;
         }
      }

      SoundManager.vibrate();
   }

   private String buildIdleWarning() {
      int count = 0;

      for(int i = 0; i < 9; ++i) {
         if (this.armySlots[i] && !this.playerUnits[i].dead && this.playerUnits[i].actionState == 0) {
            ++count;
         }
      }

      return "There are " + count + " mech-warriors left idle. \nAre you sure to end all activities in this turn?";
   }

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

		for(int slot = 0; slot < 9; ++slot)
			if (this.armySlots[slot])
				record[offset + slot] = 1;
			else
				record[offset + slot] = 0;

		offset += 9;
		record[offset++] = (byte)this.battleTurn;
		System.arraycopy(ByteUtil.intToBytes(this.cumulativeWave), 0, record, offset, 4);
		offset += 4;
		System.arraycopy(ByteUtil.intToBytes(this.turnNumber), 0, record, offset, 4);
		offset += 4;
		record[offset++] = sidePhase;
		System.arraycopy(ByteUtil.intToBytes(this.cumulativeBonus), 0, record, offset, 4);
		offset += 4;
		System.arraycopy(ByteUtil.intToBytes(this.defeats), 0, record, offset, 4);
		offset += 4;

		for(int i = 0; i < 8; ++i)
			record[offset++] = this.continuesLeft[i];

		System.arraycopy(ByteUtil.intToBytes(this.goldCount), 0, record, offset, 4);
		offset += 4;
		record[offset++] = (byte)revealedCount;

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
		byte[] unitData = new byte[28 * activePlayers + 15 * enemyCount];

		for(byte slot = 0; slot < 9; ++slot) {
			if (this.canAttackSlots[slot]) {
				Unit unit = this.playerUnits[slot];
				unitData[pos++] = slot;
				unitData[pos++] = (byte)unit.morale;
				unitData[pos++] = unit.attack;
				unitData[pos++] = unit.accuracy;
				unitData[pos++] = unit.hpLevel;
				System.arraycopy(ByteUtil.intToBytes(unit.maxHp), 0, unitData, pos, 4);
				pos += 4;
				unitData[pos++] = unit.powerLevel;
				unitData[pos++] = unit.defenseLevel;
				unitData[pos++] = unit.itemTypes[2];
				unitData[pos++] = unit.itemTypes[3];

				for(int i = 0; i < 4; ++i)
					unitData[pos++] = unit.itemSlots[i];

				unitData[pos++] = unit.actionState;
				if (unit.dead)
					unitData[pos++] = 1;
				else
					unitData[pos++] = 0;

				unitData[pos++] = (byte)unit.tileX;
				unitData[pos++] = (byte)unit.tileY;
				System.arraycopy(ByteUtil.intToBytes(unit.hp), 0, unitData, pos, 4);
				pos += 4;
				unitData[pos++] = unit.ap;
				if (unit.usedSpecial)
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
					unitData[pos++] = unit.itemSlots[i];

				unitData[pos++] = unit.actionState;
				if (unit.dead)
					unitData[pos++] = 1;
				else
					unitData[pos++] = 0;

				unitData[pos++] = (byte)unit.tileX;
				unitData[pos++] = (byte)unit.tileY;
				System.arraycopy(ByteUtil.intToBytes(unit.hp), 0, unitData, pos, 4);
				pos += 4;
				unitData[pos++] = unit.ap;
				unitData[pos++] = unit.aiMode;
			}
		}

		if (currentStage == 7)
			unitData[pos] = (byte)gatesOpenedTurn;

		ByteUtil.writeRecord("s", 3, unitData);
	}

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
		this.nameBuffer = "";

		for(int i = 0; i < 6; ++i) {
			byte ch;
			if ((ch = record[offset++]) != -1) {
				this.nameBuffer = this.nameBuffer + (char) ch;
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
		this.loadLevel(currentStage, true, false);
		++offset;
		this.cumulativeWave = ByteUtil.bytesToInt(record[offset], record[offset + 1], record[offset + 2], record[offset + 3]);
		offset += 4;
		this.turnNumber = ByteUtil.bytesToInt(record[offset], record[offset + 1], record[offset + 2], record[offset + 3]);
		offset += 4;
		sidePhase = record[offset];
		++offset;
		this.cumulativeBonus = ByteUtil.bytesToInt(record[offset], record[offset + 1], record[offset + 2], record[offset + 3]);
		offset += 4;
		this.defeats = ByteUtil.bytesToInt(record[offset], record[offset + 1], record[offset + 2], record[offset + 3]);
		offset += 4;

		this.killCount = 0;
		for(int i = 0; i < 8; ++i) {
			this.continuesLeft[i] = record[offset++];
			this.killCount += this.continuesLeft[i];
		}

		this.goldCount = ByteUtil.bytesToInt(record[offset], record[offset + 1], record[offset + 2], record[offset + 3]);
		offset += 4;
		byte revealedCount = record[offset];
		++offset;

		for(int row = 0; row < this.mapHeight; ++row)
			for(int col = 0; col < this.mapWidth; ++col)
				this.revealed[this.indexOf(col, row)] = false;

		for(int i = 0; i < revealedCount; ++i) {
			int index = this.indexOf(record[offset], record[offset + 1]);
			this.revealed[index] = true;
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
			unit.morale = (short)unitData[pos++];
			unit.attack = unitData[pos++];
			unit.accuracy = unitData[pos++];
			unit.hpLevel = unitData[pos++];
			unit.maxHp = (short)ByteUtil.bytesToInt(unitData[pos], unitData[pos + 1], unitData[pos + 2], unitData[pos + 3]);
			pos += 4;
			unit.powerLevel = unitData[pos++];
			unit.defenseLevel = unitData[pos++];
			unit.itemTypes[2] = unitData[pos++];
			unit.itemTypes[3] = unitData[pos++];

			for(int weapon = 0; weapon < 4; ++weapon)
				unit.itemSlots[weapon] = unitData[pos++];

			unit.actionState = unitData[pos++];
			if (unitData[pos++] == 1)
				unit.dead = true;
			else
				unit.dead = false;

			unit.tileX = unitData[pos++];
			unit.tileY = unitData[pos++];
			if (this.armySlots[slot] && !unit.dead)
				this.tileCodes[this.indexOf(unit.tileX, unit.tileY)] = this.adjustTerrainIndex(
						(byte)3, slot);

			unit.hp = (short)ByteUtil.bytesToInt(unitData[pos], unitData[pos + 1], unitData[pos + 2], unitData[pos + 3]);
			pos += 4;
			unit.ap = unitData[pos++];
			if (unitData[pos++] == 1)
				unit.usedSpecial = true;
			else
				unit.usedSpecial = false;
		}

		for(int i = 0; i < enemyCount; ++i) {
			short slot = (short)unitData[pos++];
			Unit unit = this.enemyUnits[slot];

			for(int weapon = 0; weapon < 4; ++weapon)
				unit.itemSlots[weapon] = unitData[pos++];

			unit.actionState = unitData[pos++];
			if (unitData[pos++] == 1)
				unit.dead = true;
			else
				unit.dead = false;

			unit.tileX = unitData[pos++];
			unit.tileY = unitData[pos++];
			if (!unit.dead)
				this.tileCodes[this.indexOf(unit.tileX, unit.tileY)] = this.adjustTerrainIndex(
						(byte)4, slot);

			unit.hp = (short)ByteUtil.bytesToInt(unitData[pos], unitData[pos + 1], unitData[pos + 2], unitData[pos + 3]);
			pos += 4;
			unit.ap = unitData[pos++];
			unit.aiMode = unitData[pos++];
		}

		if (currentStage == 7)
			gatesOpenedTurn = unitData[pos];

		playBattleMusic();
	}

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
		byte[] unitData = new byte[13 * activePlayers];

		for(byte slot = 0; slot < 9; ++slot) {
			if (this.canAttackSlots[slot]) {
				Unit unit = this.playerUnits[slot];
				unitData[pos++] = slot;
				unitData[pos++] = (byte)unit.morale;
				unitData[pos++] = unit.attack;
				unitData[pos++] = unit.accuracy;
				unitData[pos++] = unit.hpLevel;
				System.arraycopy(ByteUtil.intToBytes(unit.maxHp), 0, unitData, pos, 4);
				pos += 4;
				unitData[pos++] = unit.powerLevel;
				unitData[pos++] = unit.defenseLevel;
				unitData[pos++] = unit.itemTypes[2];
				unitData[pos++] = unit.itemTypes[3];
			}
		}

		ByteUtil.writeRecord("i", 3, unitData);
	}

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

		++offset;
		this.nameBuffer = "";

		for(int i = 0; i < 6; ++i) {
			byte ch;
			if ((ch = record[offset++]) != -1) {
				this.nameBuffer = this.nameBuffer + (char) ch;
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
			unit.morale = (short)unitData[pos++];
			unit.attack = unitData[pos++];
			unit.accuracy = unitData[pos++];
			unit.hpLevel = unitData[pos++];
			unit.maxHp = (short)ByteUtil.bytesToInt(unitData[pos], unitData[pos + 1], unitData[pos + 2], unitData[pos + 3]);
			pos += 4;
			unit.powerLevel = unitData[pos++];
			unit.defenseLevel = unitData[pos++];
			unit.itemTypes[2] = unitData[pos++];
			unit.itemTypes[3] = unitData[pos++];
		}
	}

	private void setState(byte newPhase) {
		this.selectLeader();
		this.menuCursor = this.phase;
		this.phase = newPhase;
		this.needsRedraw = true;
		switch(newPhase) {
			case 0:
				if (this.menuCursor != 1)
					this.loadLevel(currentStage, true, true);

				this.message = "";
				this.mode = 9;
				String briefing = GameStrings.missionObjectives[currentStage] + "\n\n";
				if (currentStage == 5)
					briefing += "Loss: Your mech-warrior dies or Eugene 's mech-warrior dies.\n\n";
				else if (currentStage == 7)
					briefing += "Loss: Your mech-warrior is defeated or Ultimate Dynamiter explodes.\n\n";
				else
					briefing += "Loss: Your mech-warrior is defeated.\n\n";

				briefing += GameStrings.missionBonuses[currentStage];
				this.lineCount = 6;
				this.menuItems = textWrapper.wrap(briefing.toCharArray(), 100);
				this.cursorX2 = 2;
				this.cursorX = this.playerUnits[0].tileX;
				this.cursorY = this.playerUnits[0].tileY;
				this.setScrollOffset(this.cursorX * 21 - 64);
				// Active player units become inactive unless they are in the deployed army. Coming
				// from phase 1 the loaded save already holds who is on the field.
				if (this.menuCursor != 1)
					for(int slot = 0; slot < 9; ++slot)
						if (this.canAttackSlots[slot]) {
							if (this.armySlots[slot])
								this.playerUnits[slot].dead = false;
							else
								this.playerUnits[slot].dead = true;
						}
				playBattleMusic();
				break;
			case 1:
			case 3:
				this.frame = 0;
				break;
			case 2:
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
					if (this.playerUnits[this.bestType].morale > 75) {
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
						unit.ap = this.playerUnits[slot].getAp();
						unit.actionState = 0;

						for(int part = 0; part < 4; ++part) {
							// Weapons with id -1 or ammo -1 are left alone. Others are refilled
							// from MapData.itemAmmo by weapon id.
							if (unit.itemTypes[part] != -1 && unit.itemSlots[part] != -1)
								unit.itemSlots[part] = MapData.itemAmmo[unit.itemTypes[part]];
						}
					}

					SoundManager.playTrack(7, false);
				}
				break;
			default:
				break;
		}
		this.armySlots[0] = true;
		if (this.clearedCount == 5)
			this.armySlots[1] = true;
	}

	private String[] wrapLines(String text, int width, TextWrapper wrapper) {
		this.scrollOffset = 0;

		for (int line = 0; line < this.lineCount - 1; ++line) {
			text = "\n" + text;
		}

		return wrapper.wrap(text.toCharArray(), width);
	}

	private void applyAction(byte newMode) {
		this.selectLeader();
		this.needsRedraw = true;
		this.mode = newMode;
		this.message = "";
		this.animStep = 0;
		this.animationState = -1;
		MapData.resetAnimation(18, false);
		if (newMode != 25) {
			this.bonusPoints = 0;
		}

		if (newMode == 1 || newMode == 16 || newMode == 4 || newMode == 2) {
			this.coins = 0;
			Unit unit = (newMode == 2 ? this.selectedUnit : this.playerUnits[this.turnSide == 3 ? this.actionSlot : this.targetIndex]);
			this.actionCount = 0;

			for (int slot = 0; slot < 4; ++slot) {
				// A slot counts when it holds a weapon whose itemKinds class is 0 or 1. Class 2
				// also counts, except in mode 4.
				if (unit.itemTypes[slot] != -1 && (MapData.itemKinds[unit.itemTypes[slot]] == 0 || MapData.itemKinds[unit.itemTypes[slot]] == 1 || MapData.itemKinds[unit.itemTypes[slot]] == 2 && newMode != 4)) {
					++this.actionCount;
				}
			}

			if (newMode == 1) {
				if (unit.kind != 0 && !this.playerUnits[0].dead && unit.morale > 25 && Math.abs(this.playerUnits[0].tileX - unit.tileX) + Math.abs(this.playerUnits[0].tileY - unit.tileY) <= 3 && !unit.usedSpecial) {
					++this.actionCount;
					this.actionQueue[this.actionCount - 1] = 29;
				}
			} else if (newMode == 4) {
				this.actionCount += 2;
			}

			int queued = 0;

			for (byte slot = 0; slot < 4; ++slot) {
				if (unit.itemTypes[slot] != -1 && (MapData.itemKinds[unit.itemTypes[slot]] == 0 || MapData.itemKinds[unit.itemTypes[slot]] == 1 || MapData.itemKinds[unit.itemTypes[slot]] == 2 && newMode != 4)) {
					this.actionQueue[queued] = unit.itemTypes[slot];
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
			// than 0, and the unit's AP reaches the weapon's AP cost.
			boolean noTargets = true;

			for (int slot = 0; slot < 4; ++slot) {
				if (this.selectedUnit.itemTypes[slot] != -1 && (MapData.itemKinds[this.selectedUnit.itemTypes[slot]] == 0 || MapData.itemKinds[this.selectedUnit.itemTypes[slot]] == 1) && this.selectedUnit.itemSlots[slot] != 0 && this.selectedUnit.ap >= MapData.apCosts[this.selectedUnit.itemTypes[slot]]) {
					for (int enemy = 0; enemy < 40; ++enemy) {
						if (this.enemyUnits[enemy] != null && !this.enemyUnits[enemy].dead && isTargetInRange(this.selectedUnit.tileX, this.selectedUnit.tileY, this.enemyUnits[enemy].tileX, this.enemyUnits[enemy].tileY, this.selectedUnit.itemTypes[slot], false)) {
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
			this.setScrollOffset(this.selectedUnit.tileX * 21 + 10 - 64);
			this.actionMask = new boolean[this.actionItem != 17 && this.actionItem != 18 ? 40 : 9];

			for (int i = 0; i < this.actionMask.length; ++i) {
				this.actionMask[i] = false;
			}

			if (this.actionItem != 17 && this.actionItem != 18) {
				for (byte enemy = 0; enemy < 40; ++enemy) {
					if (this.enemyUnits[enemy] != null && !this.enemyUnits[enemy].dead && isTargetInRange(this.selectedUnit.tileX, this.selectedUnit.tileY, this.enemyUnits[enemy].tileX, this.enemyUnits[enemy].tileY, this.actionItem, false)) {
						this.actionMask[enemy] = true;
					}
				}
			} else {
				for (byte player = 0; player < 9; ++player) {
					if (this.armySlots[player] && !this.playerUnits[player].dead && isTargetInRange(this.selectedUnit.tileX, this.selectedUnit.tileY, this.playerUnits[player].tileX, this.playerUnits[player].tileY, this.actionItem, false)) {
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
				this.setScrollOffset((this.selectedUnit.tileX + this.cursorX) * 21 / 2 + 10 - 64);
			}

			if (newMode == 7) {
				this.selectedUnit.startAnim(this.actionItem, false);
			} else if (newMode == 20) {
				this.targetUnit.startAnim(this.activeAction, false);
			}

			this.frame = 0;
			MapData.resetAnimation(15, false);
			MapData.resetAnimation(16, false);
			if (newMode != 7 && newMode != 20) {
				this.cursorIndex = 0;
				this.selectedUnit.animState = this.selectedUnit.hasAnim(32) ? 32 : 33;
				this.selectedUnit.startAnim(this.selectedUnit.animState, false);
			} else {
				// Decides whether the selected unit or the target spends its item
				boolean attackerActs = this.targetUnit != null && this.targetUnit.kind == 5 && this.activeAction != -1 && (MapData.itemKinds[this.activeAction] == 0 || MapData.itemKinds[this.activeAction] == 1)
						? newMode == 20
						: newMode == 7 || newMode == 22;

				byte item;
				int weaponSlot;
				if (attackerActs) {
					item = this.actionItem;
					this.selectedUnit.animState = item;

					for (weaponSlot = 0; weaponSlot < 4; ++weaponSlot) {
						if (this.selectedUnit.itemTypes[weaponSlot] == item) {
							break;
						}
					}

					if (this.selectedUnit.itemSlots[weaponSlot] != -1) {
						this.selectedUnit.itemSlots[weaponSlot]--;
					}
				} else {
					item = this.activeAction;
					this.targetUnit.animState = item;

					for (weaponSlot = 0; weaponSlot < 4 && this.targetUnit.itemTypes[weaponSlot] != item; ++weaponSlot) {
						;
					}

					if (this.targetUnit.itemSlots[weaponSlot] != -1) {
						this.targetUnit.itemSlots[weaponSlot]--;
					}
				}

				if (item == 6) {
					this.actionDelay = 10000;
					this.actionStartTime = -1;
				} else {
					this.actionDelay = item == 14 ? 14 : 4;
				}

				this.actionBlocked = false;

				for (int i = 0; i < 12; ++i) {
					this.damageDealt[i] = -1;
				}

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
			SoundManager.playTrack(0, false);
			break;
		case 18:
		default:
			break;
		case 12:
			if (this.evaluateOutcome() == 0) {
				this.applyAction((byte) 23);
			} else if (this.evaluateOutcome() == 1) {
				this.frameSet = 6;
				if (currentStage == 1 && !this.playerUnits[0].dead) {
					this.frameSet = 7;
				}

				if (currentStage == 5 && !this.playerUnits[0].dead) {
					this.frameSet = 8;
				}

				if (currentStage == 7 && !this.playerUnits[0].dead) {
					this.frameSet = 9;
				}

				this.applyAction((byte) 26);
			} else if (sidePhase == PHASE_PLAYER) {
				// sidePhase is static, so the turn side is shared by every BattleScreen instance.
				// When the enemy turn starts, fallen players still at status 0 are set to status
				// 2.
				sidePhase = 1;
				this.playBattleMusic();
				this.sortUnitOrder();

				for (int player = 0; player < 9; ++player) {
					if (this.canAttackSlots[player] && this.playerUnits[player].dead && this.playerUnits[player].actionState == 0) {
						this.playerUnits[player].actionState = 2;
					}
				}

				for (int enemy = 0; enemy < 40; ++enemy) {
					if (this.enemyUnits[enemy] != null && !this.enemyUnits[enemy].dead) {
						this.enemyUnits[enemy].ap += 8;

						for (int slot = 2; slot < 4; ++slot) {
							if (this.enemyUnits[enemy].itemTypes[slot] == 23) {
								this.enemyUnits[enemy].ap += 2;
							}
						}

						if (this.enemyUnits[enemy].ap > this.enemyUnits[enemy].getAp()) {
							this.enemyUnits[enemy].ap = this.enemyUnits[enemy].getAp();
						}

						this.enemyUnits[enemy].actionState = 0;
					}
				}
			} else {
				for (int enemy = 0; enemy < 40; ++enemy) {
					if (this.enemyUnits[enemy] != null && !this.enemyUnits[enemy].dead) {
						this.cursorX = this.enemyUnits[enemy].tileX;
						this.cursorY = this.enemyUnits[enemy].tileY;
					}
				}

				++this.turnNumber;
				sidePhase = PHASE_PLAYER;
				this.playBattleMusic();

				for (int enemy = 0; enemy < 40; ++enemy) {
					if (this.enemyUnits[enemy] != null && this.enemyUnits[enemy].dead && this.enemyUnits[enemy].actionState == 0) {
						this.enemyUnits[enemy].actionState = 2;
					}
				}

				for (int player = 0; player < 9; ++player) {
					if (this.armySlots[player] && !this.playerUnits[player].dead) {
						this.playerUnits[player].ap += 8;

						for (int slot = 2; slot < 4; ++slot) {
							if (this.playerUnits[player].itemTypes[slot] == 23) {
								this.playerUnits[player].ap += 2;
							}
						}

						if (this.playerUnits[player].ap > this.playerUnits[player].getAp()) {
							this.playerUnits[player].ap = this.playerUnits[player].getAp();
						}

						this.playerUnits[player].actionState = 0;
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
					if (isTargetInRange(col, row, this.selectedUnit.tileX, this.selectedUnit.tileY, 29, false)) {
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
			for (int i = 0; i < this.deadCount; ++i) {
				this.battleLog[i].dead = true;
				this.tileCodes[this.indexOf(this.battleLog[i].tileX, this.battleLog[i].tileY)] = -1;
			}
			break;
		case 26: {
			int textWidth = 128 - MapData.frameWidths[9] - 15;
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
	private int nextSlot(int start, boolean readyOnly, boolean forward) {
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

			if (this.canAttackSlots[current] && (!readyOnly || (readyOnly && this.playerUnits[current].actionState == 0 && !this.playerUnits[current].dead))) {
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

	private void decideAction() {
		boolean usedAction;
		int j = 0;
		setScrollOffset(selectedUnit.tileX * 21 + 10 + j - 64);
		if(autoPlay) {
			applyAction((byte)25);
		} else {
			selectedUnit.actionState++;
			usedAction = true;
			if(phase != 1) {
				for(int i = 0; i < 4; i++) {
					if(selectedUnit.itemTypes[i] == 21 && !selectedUnit.dead && selectedUnit.ap > 0) {
						usedAction = false;
					}
				}
			}
			if(usedAction) {
				selectedUnit.actionState++;
			}
			if(selectedUnit.actionState == 1) {
				for(int k = 0; k < mapHeight; k++) {
					for(int i1 = 0; i1 < mapWidth; i1++) {
						cellFlags[indexOf(i1, k)] = -1;
					}

				}

				fillDistance(selectedUnit.rank, selectedUnit.moveRange() - baseHp, selectedUnit.ap, selectedUnit.tileX, selectedUnit.tileY, turnSide);
				applyAction((byte)14);
			} else {
				if(sidePhase == PHASE_PLAYER) {
				    boolean acted = false;
				    // stage-specific scripted events
				    switch (currentStage) {
                        case 0:
                            if (battleTurn == 0 && actionKind == 2 && moveCost == 13) {
                                battleTurn = 1;
                                for (int i2 = 0; i2 < 40; i2++) {
                                    if (enemyUnits[i2] != null && enemyUnits[i2].kind != 10 && (enemyUnits[i2].aiMode == 1 || enemyUnits[i2].aiMode == 2)) {
                                        enemyUnits[i2].aiMode = 0;
                                    }
                                }

                            }
                            boolean canSecond = true;
                            Unit unit = null;
                            for (int j2 = 0; j2 < 40; j2++) {
                                Unit unit2;
                                if ((unit2 = enemyUnits[j2]) != null) {
                                    if (unit2.kind == 10) {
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
                                if (selectedUnit.kind == 0) {
                                    int medeaX = -1;
                                    int medeaY = -1;
                                    cursorX = selectedUnit.tileX;
                                    cursorY = selectedUnit.tileY;
                                    for (int i2 = 0; i2 < 40; i2++) {
                                        if (enemyUnits[i2] != null && enemyUnits[i2].kind == 6) {
                                            medeaX = enemyUnits[i2].tileX;
                                            medeaY = enemyUnits[i2].tileY;
                                        }
                                    }
                                    if (medeaX != -1 &&
                                        Math.abs(selectedUnit.tileX - medeaX) + Math.abs(selectedUnit.tileY - medeaY) == 1) {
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
                                if ((selectedUnit.tileX >= 20 || tileCodes[indexOf(19, 2)] == -1 || tileCodes[indexOf(19, 3)] == -1)) {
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
                                if (selectedUnit.tileX >= 16) {
                                    battleTurn = 1;
                                    applyAction((byte) 17);
                                    acted = true;
                                    cursorX = selectedUnit.tileX;
                                    cursorY = selectedUnit.tileY;
                                }
                            }
                            break;
                        case 5:
                            if (battleTurn == 0) {
                                if (selectedUnit.tileX >= 10 && selectedUnit.kind != 1) {
                                    battleTurn = 1;
                                    for (int j2 = 1; j2 < mapHeight; j2++) {
                                        tileCodes[indexOf(19, j2)] = -1;
                                    }
                                    applyAction((byte) 17);
                                    acted = true;
                                    cursorX = selectedUnit.tileX;
                                    cursorY = selectedUnit.tileY;
                                }
                            }
                            break;
                        case 6:
                            if (battleTurn == 0) {
                                if (selectedUnit.tileX >= 23) {
                                    battleTurn = 1;
                                    applyAction((byte) 17);
                                    acted = true;
                                    cursorX = selectedUnit.tileX;
                                    cursorY = selectedUnit.tileY;
                                }
                            }
                            break;
                        case 7:
                            switch (battleTurn) {
                                case 0:
                                    boolean phase2Ready = true;
                                    for (int j2 = 0; j2 < 40; j2++) {
                                        if (enemyUnits[j2] != null && !enemyUnits[j2].dead && enemyUnits[j2].tileX < 13) {
                                            phase2Ready = false;
                                        }
                                    }
                                    if (phase2Ready) {
                                        battleTurn = 1;
                                        for (int j2 = 1; j2 < mapHeight; j2++) {
                                            tileCodes[indexOf(13, j2)] = -1;
                                        }
                                        for (int j2 = 0; j2 < 40; j2++) {
                                            if (enemyUnits[j2] != null && !enemyUnits[j2].dead && enemyUnits[j2].tileX > 13 && enemyUnits[j2].tileX < 24 && enemyUnits[j2].aiMode == 2) {
                                                enemyUnits[j2].aiMode = 0;
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    boolean canSecond3 = true;
                                    for (int j2 = 0; j2 < 40; j2++) {
                                        if (enemyUnits[j2] != null && !enemyUnits[j2].dead && enemyUnits[j2].tileX < 24) {
                                            canSecond3 = false;
                                        }
                                    }
                                    if (canSecond3) {
                                        gatesOpenedTurn = turnNumber;
                                        battleTurn = 2;
                                        for (int j2 = 1; j2 < mapHeight; j2++) {
                                            tileCodes[indexOf(24, j2)] = -1;
                                        }
                                        applyAction((byte) 17);
                                        acted = true;
                                        cursorX = selectedUnit.tileX;
                                        cursorY = selectedUnit.tileY;
                                    }
                                    break;
                                case 2:
                                    boolean ensJudged = true;
                                    for (int j2 = 0; j2 < 40; j2++) {
                                        if (enemyUnits[j2] != null && enemyUnits[j2].arrivalTurn == 2 && enemyUnits[j2].dead) {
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
                        boolean donePhase1 = true;
                        for (int j1 = 0; j1 < 9; j1++) {
                            if (canAttackSlots[j1] && !playerUnits[j1].dead && playerUnits[j1].actionState == 0) {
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
                                        if (enemyUnits[j2] != null && !enemyUnits[j2].dead && enemyUnits[j2].tileX < 13) {
                                            phase2Ready = false;
                                        }
                                    }
                                    if (phase2Ready) {
                                        battleTurn = 1;
                                        for (int j2 = 1; j2 < mapHeight; j2++) {
                                            tileCodes[indexOf(13, j2)] = -1;
                                        }
                                        for (int j2 = 0; j2 < 40; j2++) {
                                            if (enemyUnits[j2] != null && !enemyUnits[j2].dead && enemyUnits[j2].tileX > 13 && enemyUnits[j2].tileX < 24 && enemyUnits[j2].aiMode == 2) {
                                                enemyUnits[j2].aiMode = 0;
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    boolean canSecond3 = true;
                                    for (int j2 = 0; j2 < 40; j2++) {
                                        if (enemyUnits[j2] != null && !enemyUnits[j2].dead && enemyUnits[j2].tileX < 24) {
                                            canSecond3 = false;
                                        }
                                    }
                                    if (canSecond3) {
                                        gatesOpenedTurn = turnNumber;
                                        battleTurn = 2;
                                        for (int j2 = 1; j2 < mapHeight; j2++) {
                                            tileCodes[indexOf(24, j2)] = -1;
                                        }
                                        applyAction((byte) 17);
                                        acted = true;
                                        cursorX = selectedUnit.tileX;
                                        cursorY = selectedUnit.tileY;
                                    }
                                    break;
                                case 2:
                                    boolean ensJudged = true;
                                    for (int j2 = 0; j2 < 40; j2++) {
                                        if (enemyUnits[j2] != null && enemyUnits[j2].arrivalTurn == 2 && enemyUnits[j2].dead) {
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
                        sortUnitOrder();
                        boolean donePhase = true;
                        for (int j2 = 0; j2 < 40; j2++) {
                            if (enemyUnits[j2] != null && !enemyUnits[j2].dead && enemyUnits[j2].actionState == 0) {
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
				// Each call that returns 0 also adds the stage result to the running totals, so
				// it is not called again when ending the phase above has already won (mode 23).
				if(mode != 23 && evaluateOutcome() == 0) {
					applyAction((byte)23);
				} else if(mode != 23 && evaluateOutcome() == 1) {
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

	private void selectLeader() {
        boolean success = true;
        int i = 0;
        while(success) {
            if (playerUnits[i].kind == bestType) {
                success = false;
            } else
                i++;
        }
        for(int j = 1; j < 9; j++) {
			if(playerUnits[j].morale > playerUnits[i].morale) {
				i = j;
				bestType = playerUnits[j].kind;
			}
		}
	}

	private void setScrollOffset(int i) {
		scrollOffset2 = i;
		if(scrollOffset2 < 0)
			scrollOffset2 = 0;
		if(scrollOffset2 > mapPixelWidth - 128)
			scrollOffset2 = mapPixelWidth - 128;
	}

	/**
	 * holdTicks works as a repeat timer for a held direction. For the first ticks the cursor moves on
	 * 0, 3 and 6, and after that on every tick. Only the first pending direction is applied on
	 * each tick.
	 */
	private void updateCursor() {
		boolean flag = false;
		if(holdTicks >= 0) {
			if (holdTicks <= 6) {
				if (holdTicks % 3 == 0)
					flag = true;
			} else {
				if (holdTicks % 1 == 0)
					flag = true;
			}
		}
		if(holdTicks >= 100)
			holdTicks = 20;
		if(flag) {
			if(leftKey) {
				if(cursorX > 0)
					cursorX--;
			} else if(rightKey) {
				if(cursorX + 1 < mapWidth)
					cursorX++;
			} else if(upKey) {
				if(cursorY > 0)
					cursorY--;
			} else if(downKey) {
				if(cursorY + 1 < mapHeight)
					cursorY++;
			}
		}
		holdTicks++;
	}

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
		int result = 2;
		if(playerUnits[0].dead)
			result = 1;
		switch (currentStage) {
            case 1:
                if (battleTurn == 0) {
                    for (int i = 0; i < 40; i++)
                        if (enemyUnits[i] != null && enemyUnits[i].kind == 6 && enemyUnits[i].dead)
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
                    if (enemyUnits[i] != null && enemyUnits[i].rank == 5)
                        HP = enemyUnits[i].hp;
                if (gatesOpenedTurn != -1 && turnNumber > gatesOpenedTurn + 6 && HP != 0)
                    result = 1;
                break;
        }
		if(result != 1) {
			switch (currentStage) {
                case 4:
                    result = 0;
                    for (int k = 0; k < 9; k++)
                        if (armySlots[k] && !playerUnits[k].dead && playerUnits[k].tileX <= 29)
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
                        if ((unit = enemyUnits[k]) != null && (unit.rank == 5 || unit.kind == 14) && !unit.dead)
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

			if(result == 2) {
				switch (currentStage) {
                    case 0:
                        for (int k = 0; k < 40; k++) {
                            if (enemyUnits[k] != null && enemyUnits[k].kind == 10 && enemyUnits[k].dead)
                                result = 0;
                        }
                        break;
                    case 1:
                        for (int k = 0; k < 40; k++) {
                            if (enemyUnits[k] != null && enemyUnits[k].kind == 11 && enemyUnits[k].dead)
                                result = 0;
                        }
                        for (int k = 0; k < 40; k++) {
                            if (enemyUnits[k] != null && enemyUnits[k].kind == 6 && !enemyUnits[k].dead)
                                result = 2;
                        }
                        break;
                    case 2:
                        for (int k = 0; k < 40; k++) {
                            if (enemyUnits[k] != null && enemyUnits[k].kind == 12 && enemyUnits[k].dead)
                                result = 0;
                        }
                        break;
                    case 3:
                        for (int k = 0; k < 40; k++) {
                            if (enemyUnits[k] != null && enemyUnits[k].kind == 13 && enemyUnits[k].dead)
                                result = 0;
                        }
                        break;
                    case 5:
                        if (turnNumber > 12)
                            result = 0;
                        break;
                    case 6:
                        for (int k = 0; k < 40; k++) {
                            if (enemyUnits[k] != null && enemyUnits[k].kind == 14 && enemyUnits[k].dead)
                                result = 0;
                        }
                        break;
                }
			}
		}
		if(result == 0) {
			rankScore = 99;
			if(turnNumber > levelLimit[currentStage])
				rankScore -= 20 * (turnNumber - levelLimit[currentStage]);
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
                    if (flag2 && j1 >= turnNumber)
                        flag = true;
                    break;
                case 1:
                    for (int k1 = 0; k1 < 40; k1++) {
                        if (enemyUnits[k1] != null && enemyUnits[k1].kind == 6 && enemyUnits[k1].hp == enemyUnits[k1].maxHp)
                            flag = true;
                    }
                    break;
                case 2:
                    if (turnNumber <= 12)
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
			if(flag) {
				for(int j2 = 0; j2 < 9; j2++) {
					if(armySlots[j2] && playerUnits[j2].kind != 0) {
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
			bonusScore = gridTable[clearedCount] * (1 + rankScore / 20) / 5;
			goldCount += rankScore;
			baseDelay += bonusScore;
			cumulativeWave += turnNumber;
			cumulativeBonus += defeats;
		}
		return (byte)result;
	}

	// Flood-fills the movement points left on each reachable cell
	private void fillDistance(byte kind, int budget, int cost, int curX, int curY, int chunk) {
		if(cellFlags[curY * mapWidth + curX] != -1 && cost <= cellFlags[curY * mapWidth + curX])
			return;
		cellFlags[curY * mapWidth + curX] = (byte)cost;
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
			if(nextX >= 0 && nextX < mapWidth && nextY >= 0 && nextY < mapHeight && terrainBuf[indexOf(nextX, nextY)] != -1) {
				int nextCost = cost - Unit.terrainCost[kind][terrainBuf[indexOf(nextX, nextY)]];
				short tileType = (short)toTerrainType(tileCodes[indexOf(nextX, nextY)]);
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
			byte cost = (byte)(cellFlags[mapWidth * y + x] + Unit.terrainCost[kind][terrainBuf[indexOf(x, y)]]);
			if(y + 1 < mapHeight && cellFlags[mapWidth * (y + 1) + x] == cost) {
				ret = computePath(kind, targetX, targetY, x, y + 1) + 1;
			} else if(y - 1 >= 0 && cellFlags[mapWidth * (y - 1) + x] == cost) {
				ret = computePath(kind, targetX, targetY, x, y - 1) + 1;
			} else if(x + 1 < mapWidth && cellFlags[mapWidth * y + x + 1] == cost) {
				ret = computePath(kind, targetX, targetY, x + 1, y) + 1;
			} else if(x - 1 >= 0 && cellFlags[mapWidth * y + x - 1] == cost) {
				ret = computePath(kind, targetX, targetY, x - 1, y) + 1;
			}
			pathX[ret] = x;
			pathY[ret] = y;
		}
		return ret;
	}

	private int indexOf(int x, int y) {
		return mapWidth * y + x;
	}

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

	private static int scaleByLevel(int base, byte level) {
		return MapData.damagePerHit[base] * (100 + level * 2) / 100;
	}

    private byte computeHitChance(byte i, Unit att, Unit def, boolean reward) {
        int sv;
        int by = -1;
        int bx = -1;
        int my = -1;
        int mx = -1;
        // position of the first player unit, if it is still on the field
        if (!playerUnits[0].dead) {
            bx = playerUnits[0].tileX;
            by = playerUnits[0].tileY;
        }
        sv = 100 + MapData.accuracyBonus[i] + att.accuracy - def.accuracy - terrainDefense[terrainBuf[indexOf(def.tileX, def.tileY)]]
                - (Math.abs(selectedUnit.tileX - targetUnit.tileX) + Math.abs(selectedUnit.tileY - targetUnit.tileY)) * 3;
        if (def.kind == 4) {
            sv = sv - 15;
        }
        // first deployed unit of class 1 that is still on the field
        for (int j = 0; j < 9; j++) {
            if (armySlots[j] && playerUnits[j].kind == 1 && !playerUnits[j].dead) {
                mx = playerUnits[j].tileX;
                my = playerUnits[j].tileY;
                break;
            }
        }
        if (mx != -1 && att.kind != 1 && def.kind != 1) {
            if ((!reward && turnSide == 3) ||
                    (reward && turnSide == 4)) {
                if (Math.abs(att.tileX - mx) + Math.abs(att.tileY - my) <= 3) {
                    sv = sv + 10;
                }
            } else {
                if (Math.abs(def.tileX - mx) + Math.abs(def.tileY - my) <= 3) {
                    sv = sv - 10;
                }
            }
        }
        // support from the first player unit, scaled by the affinity of the unit next to it
        if ((!reward && turnSide == 3) ||
                (reward && turnSide == 4)) {
            short tp = att.morale;
            if (bx != -1 &&
                    att.kind != 0 &&
                    Math.abs(bx - att.tileX) + Math.abs(by - att.tileY) <= 3 && tp > 25) {
                if (tp <= 50) {
                    sv = sv + 10;
                } else if (tp <= 75) {
                    sv = sv + 20;
                } else {
                    sv = sv + 30;
                }
            }
        } else {
            short tp = def.morale;
            if (bx != -1 &&
                    def.kind != 0 &&
                    Math.abs(bx - def.tileX) + Math.abs(by - def.tileY) <= 3 && tp > 25) {
                if (tp <= 50) {
                    sv = sv - 5;
                } else if (tp <= 75) {
                    sv = sv - 10;
                } else {
                    sv = sv - 15;
                }
            }
        }
        if (sv > 100) {
            sv = 100;
        }
        if (sv < 0) {
            sv = 0;
        }
        return (byte) sv;
    }

    private int applyDamageBonus(int i) {
        short tp;
        if (actionItem != 29) {
            // A maxRanges value of 1 rewards class 6 and a value above 1 rewards class 7, each
            // with +20%. Example: 40 becomes 48. Item 29 is excluded before it reaches the table.
            if (MapData.maxRanges[actionItem] == 1 && selectedUnit.kind == 6
                    || MapData.maxRanges[actionItem] > 1 && selectedUnit.kind == 7) {
                i = i * 120 / 100;
            }
        }
        if (turnSide == 4 && !playerUnits[0].dead && targetUnit.kind != 0 && Math.abs(playerUnits[0].tileX - targetUnit.tileX)
                + Math.abs(playerUnits[0].tileY - targetUnit.tileY) <= 3
                && (tp = targetUnit.morale) > 25) {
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
            i += GameCanvas.random((i / 5) * 2 + 1) - i / 10;
        } else {
            i += GameCanvas.random((i / 10) * 2 + 1) - i / 10;
        }

        return i;
    }

    private boolean isTargetInRange(int x1, int y1, int x2, int y2, int i, boolean b) {
        Unit attacker = selectedUnit;
        if (b) {
            attacker = targetUnit;
        }

        if (i == 29) {
            int dir = cursorX >= x2 ? 1 : -1;

            switch (attacker.kind) {
                case 1:
                case 3:
                    if ((x1 - x2) * dir > 2 || (x1 - x2) * dir < 1) {
                        return false;
                    }
                    break;
                case 2:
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
                    if (Math.abs(x1 - x2) > 1
                            || Math.abs(y1 - y2) > 1) {
                        return false;
                    }
                    break;
                case 7:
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
            // maxRanges gives the maximum range and minRanges the minimum, both in cells.
            int rg = MapData.maxRanges[i];

            // unit class 2 reaches one cell further with weapons of range above 1
            if (attacker.kind == 2
                    && rg > 1) {
                rg++;
            }

            if (MapData.rangeShapes[i] == 1) {
                // straight line along a column or a row
                if ((x1 != x2
                        || Math.abs(y2 - y1) < MapData.minRanges[i]
                        || Math.abs(y2 - y1) > rg)
                        && (y1 != y2
                        || Math.abs(x2 - x1) < MapData.minRanges[i]
                        || Math.abs(x2 - x1) > rg)) {
                    return false;
                }
            } else if (MapData.rangeShapes[i] != 0
                    || (Math.abs(y2 - y1) + Math.abs(x2 - x1)) < MapData.minRanges[i]
                    || (Math.abs(y2 - y1) + Math.abs(x2 - x1)) > rg) {
                return false;
            }
        }
        return true;
    }

    /**
     * Track 4 plays while sidePhase is 0. Otherwise track 1 plays for stages up to 6 and track 2
     * after that.
     */
    public static void playBattleMusic() {
        SoundManager.playTrack((sidePhase == PHASE_PLAYER) ? 4
                : (currentStage <= 6) ? 1 : 2, false);
    }

    public final void paint(Graphics g) {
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

        if (redraw != 0 || this.needsRedraw) {
            this.needsRedraw = false;

            g.reset();
            if (currentStage != 2) {
                color = 6382687;
            } else {
                color = 15190891;
            }
            g.setColor(color);
            // Clears the whole 128x128 screen before the map is drawn. Map cells are 21 px wide
            // and 18 px tall, shifted left by scrollOffset2.
            g.fillRect(0, 0, 128, 128);

            drawTerrain(g);
            drawUnits(g);
            if (this.autoPlay && this.mode == 25) {
                for (i = 0; i < this.deadCount; i++) {
                    MapData.drawAnimatedShape(g, 17,
                            this.battleLog[i].tileX * 21 - this.scrollOffset2 + 10,
                            0 + (this.battleLog[i].tileY + 1) * 18, 0);
                }
            }
            if ((this.mode == 0
                    || this.mode == 5
                    || this.mode == 3
                    || this.mode == 14)
                    && this.animStep == 10) {
                // info window for the unit under the cursor
                byte kind = toTerrainType(this.tileCodes[indexOf(this.cursorX, this.cursorY)]);
                byte idx = toTerrainOffset(this.tileCodes[indexOf(this.cursorX, this.cursorY)]);

                if (kind == 3 || kind == 4) {
                    g.reset();
                    int x = (this.cursorX + 1) * 21 - this.scrollOffset2 - 21;
                    int k = x + 29;
                    int c = 0 + (this.cursorY - 2) * 18 - 20;
                    if (c < 0) {
                        c += 90;
                        if (x > 64) {
                            x = this.cursorX * 21
                                    - this.scrollOffset2 - 58;
                            k = x + 29;
                        }
                        MapData.drawInfoBox(g, x, c);
                    } else {
                        if (x > 64) {
                            x = this.cursorX * 21
                                    - this.scrollOffset2 - 58;
                            k = x + 29;
                        }
                        MapData.drawInfoBox(g, x, c);
                    }
                    String str1;
                    String name;

                    if (kind == 3) {
                        str1 = "Hp " + this.playerUnits[idx].hp + "/" + this.playerUnits[idx].maxHp;
                        name = GameStrings.pilotNames[this.playerUnits[idx].kind];
                    } else {
                        if (this.enemyUnits[idx].maxHp < 1000
                                || this.enemyUnits[idx].hp < 1000) {
                            str1 = "Hp " + this.enemyUnits[idx].hp + "/"
                                    + this.enemyUnits[idx].maxHp;
                        } else {
                            str1 = "Hp ???/???";
                        }
                        name = GameStrings.pilotNames[this.enemyUnits[idx].kind];
                    }
                    largeFont.drawAligned(g, k, c, name, (byte) 1);
                    textWrapper.drawAligned(g, k, c + 15, str1,
                            (byte) 1);
                }
            } else if (this.mode == 25
                    && !this.autoPlay) {
                int x = (this.cursorX + 1) * 21
                        - this.scrollOffset2 - 21;
                int k = x + 29;
                int c = 0 + (this.cursorY - 2) * 18 - 20;
                if (c < 0) {
                    c += 90;
                    if (x > 64) {
                        x = this.cursorX * 21
                                - this.scrollOffset2 - 58;
                        k = x + 29;
                    }
                    MapData.drawInfoBox(g, x, c);
                } else {
                    if (x > 64) {
                        x = this.cursorX * 21
                                - this.scrollOffset2 - 58;
                        k = x + 29;
                    }
                    MapData.drawInfoBox(g, x, c);
                }
                largeFont.drawAligned(g, k, c,
                        "DEFEATED!!", (byte) 1);
                textWrapper.drawAligned(g, k, c + 15,
                        "SP +" + this.bonusPoints, (byte) 1);
            } else if (this.mode == 7
                    || this.mode == 20
                    || this.mode == 22 && this.frame > 61) {
                if (this.actionKind == 2
                        || this.actionKind == 0) {
                    if (this.frame > this.actionDelay
                            && !this.actionBlocked) {
                        int k = this.targetIndex % this.mapWidth;
                        int l = this.targetIndex / this.mapWidth;
                        int x = k * 21
                                - this.scrollOffset2 + 10;
                        int c = 0 + (l + 1)
                                * 18;
                        if (MapData.itemKinds[this.actionItem] == 0
                                || MapData.itemKinds[this.actionItem] == 1) {
                            if (this.actionItem == 0
                                    || this.actionItem == 11
                                    || this.actionItem == 13) {
                                MapData.drawAnimatedShape(g, 15, x, c,
                                        0);
                            } else if (this.actionItem == 1) {
                                MapData.drawAnimatedShape(g, 16, x, c, 0);
                            } else {
                                MapData.drawAnimatedSprite(g, 9, 16, x, c,
                                        0);
                            }
                        }
                    }
                } else if (this.frame > this.actionDelay) {

                    boolean b0;
                    // decides which unit's weapon effect and damage figures are shown
                    if (this.targetUnit.kind == 5
                            && this.activeAction != -1
                            && (MapData.itemKinds[this.activeAction] == 0
                            || MapData.itemKinds[this.activeAction] == 1)) {
                        b0 = (this.mode == 20);
                    } else {
                        b0 = (this.mode == 7 || this.mode == 22);
                    }
                    int k;
                    int l;
                    Unit unit;
                    byte weapon;
                    if (!b0) {
                        k = this.selectedUnit.tileX;
                        l = this.selectedUnit.tileY;
                        unit = this.selectedUnit;
                        weapon = this.activeAction;
                    } else {
                        k = this.targetUnit.tileX;
                        l = this.targetUnit.tileY;
                        unit = this.targetUnit;
                        weapon = this.actionItem;
                    }
                    int x = k * 21
                            - this.scrollOffset2 + 10;
                    int c = 0 + (l + 1) * 18;
                    if (MapData.itemKinds[weapon] == 0
                            || MapData.itemKinds[weapon] == 1) {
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
                            - this.scrollOffset2;
                    l = 0 + (l + 1) * 18;
                    int b = l
                            - 12
                            - MapData.shapeAnchorY[25];
                    if (this.mode == 22) {
                        largeFont.drawAligned(g, k + this.itemIds[0],
                                b + this.itemCounts[0]
                                        - this.animStep * 2,
                                "" + this.damageDealt[0], (byte) 1);
                    } else {

                        for (int j = 0; j < 12; j++) {
                            c = this.animStep - j * 2;
                            if (c > 3) {
                                continue;
                            }
                            if (this.damageDealt[j] == -2) {
                                largeFont.drawAligned(g, k + this.itemIds[j], b
                                                + this.itemCounts[j] - c
                                                * 2,
                                        "miss", (byte) 1);
                            } else if (this.damageDealt[j] != -1) {
                                largeFont.drawAligned(g, k + this.itemIds[j], b
                                                + this.itemCounts[j] - c
                                                * 2,
                                        "" + this.damageDealt[j], (byte) 1);
                            }
                        }
                    }
                }
            } else if (this.mode == 12) {
                drawRange(g);
            } else if (this.mode == 21) {
                g.reset();
                MapData.drawSprite(g, 34, this.selectedUnit.tileX
                                        * 21 + this.animStep * (this.targetUnit.tileX
                                        - this.selectedUnit.tileX) * 21 / 7
                                        - this.scrollOffset2, this.selectedUnit.tileY * 18
                                        + this.animStep * (this.targetUnit.tileY
                                        - this.selectedUnit.tileY) * 18 / 7);
            } else if (this.mode == 22) {
                int x = 0;
                if (Math.abs(this.playerUnits[0].tileY - 3) > x) {
                    x = Math.abs(this.playerUnits[0].tileY - 3);
                }
                if (Math.abs(this.selectedUnit.tileY - 3) > x) {
                    x = Math.abs(this.selectedUnit.tileY - 3);
                }
                int k = 3 - x;

                x = this.frame <= 6 ? 18 * k
                        * this.frame / 6 : 18 * k;
                x -= 9;

                if (this.frame < 29) {
                    if (this.frame > 6) {
                        g.drawImage(14, 0, (128 - MapData.imageHeights[14]) / 2);
                    }
                    int leftX = this.frame > 18 ? 3 : 3 + (18
                                    - this.frame) * 125 / 8;
                    int rightX = this.frame > 25 ? 35 : 35 + (25
                                    - this.frame) * 81 / 7;
                    if (this.frame > 18) {
                        g.reset();
                    }
                    MapData.drawPortrait(g, this.selectedUnit.kind, rightX, 50,
                            11849164);
                    if (this.frame > 10) {
                        g.reset();
                    }
                    MapData.drawPortrait(g, 0, leftX, 50, 11849164);
                }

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

                g.reset();
                if (k != 0) {
                    drawFrame(g, x);
                }
            }
            if (this.helpShown) {
                drawStatus(g);
            }
        }

        if (this.mode == 23
                || this.mode == 24) {
            MapData.drawBackdrop(g);
            g.drawImage(19, 14, 53);
            g.drawImageTransformed(19, 14 + MapData.imageWidths[19], 53, 1);
            textWrapper.drawString(g,
                    22,
                    59,
                    "Total turns:");
            textWrapper.drawString(g,
                    86,
                    59,
                    "" + this.turnNumber);
            smallFont.drawAligned(g,
                    64, 20, "STAGE " + (currentStage + 1), (byte) 1);

            if (this.mode == 23) {
                textWrapper.drawAligned(
                        g, 64, 36, "MISSION", (byte) 1);
                textWrapper.drawAligned(
                        g, 64, 44, "COMPLETED!!", (byte) 1);
                textWrapper.drawString(
                        g, 22, 69, "Defeats:");
                textWrapper.drawString(
                        g, 86, 69, "" + this.defeats);
                textWrapper.drawString(
                        g, 22, 79, "Continue:");
                textWrapper.drawString(
                        g, 86, 79, "" + this.continuesLeft[currentStage]);
                textWrapper.drawString(
                        g, 22, 89, "RANK:");
                switch (this.rankScore / 20) {
                    case 0:
                        MapData.drawSprite(g, 65, 86, 89);
                        break;
                    case 1:
                        MapData.drawSprite(g, 64, 86, 89);
                        break;
                    case 2:
                        MapData.drawSprite(g, 63, 86, 89);
                        break;
                    case 3:
                        MapData.drawSprite(g, 62, 86, 89);
                        break;
                    case 4:
                        MapData.drawSprite(g, 61, 86, 89);
                        break;
                    default:
                        break;
                }
                textWrapper.drawString(
                        g, 22, 99, "Bonus:");
                textWrapper.drawString(
                        g, 86, 99, "" + this.bonusScore);
            } else {
                textWrapper.drawAligned(
                        g, 64, 44, "MISSION FAILED!!", (byte) 1);

                textWrapper.drawString(
                        g, 39, 76, "Retry");
                textWrapper.drawString(
                        g, 39, 86, "Back to Title");
                // The cursor moves 10 px per entry. coins 0 is Retry and 1 is Back to Title.
                MapData.drawSprite(g, 18, 31,
                        76 + this.coins * 10);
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
            MapData.drawPanel(g, 0, 20, 128, 70);
            if (this.cursorX == 0) {
                drawPanel(g, 3, 75, 78);

                MapData.drawSprite(g, 21, 6 - this.frame % 3, 79);
                MapData.drawSprite(g, 22, (71 + 3) + this.frame % 3, 79);
            } else if (this.cursorX == 1) {
                drawPanel(g, 76, 75, 50);

                MapData.drawSprite(g, 21, 79 - this.frame % 3, 79);
                MapData.drawSprite(g, 22, (116 + 3) + this.frame % 3, 79);
            }

            textWrapper.drawAligned(g, 30, 23,
                    GameStrings.pilotNames[this.selectedUnit.kind], (byte) 1);

            textWrapper.drawAligned(g, 98, 23, GameStrings.pilotNames[this.targetUnit.kind], (byte) 1);

            redFont.drawAligned(g, 64, 23, "VS", (byte) 1);
            redFont.drawString(
                    g, 2, 38, "HP");
            redFont.drawString(
                    g, 2, 48, "Act");
            redFont.drawString(
                    g, 2, 58, "Acc");

            if (this.selectedUnit.hp >= 1000) {
                textWrapper.drawAligned(g, 45, 38,
                        "???/???", (byte) 1);
            } else {
                textWrapper.drawAligned(g, 45, 38,
                        this.selectedUnit.hp + "/" + this.selectedUnit.maxHp, (byte) 1);
            }

            if (this.targetUnit.hp >= 1000) {
                textWrapper.drawAligned(g, 101,
                        38, "???/???", (byte) 1);
            } else {
                textWrapper.drawAligned(g, 101,
                        38, this.targetUnit.hp + "/" + this.targetUnit.maxHp, (byte) 1);
            }

            if (this.actionItem != -1) {
                textWrapper.drawAligned(g, 45, 48,
                        GameStrings.itemNames[this.actionItem], (byte) 1);
            }
            if (this.activeAction != -1) {
                textWrapper.drawAligned(g, 101, 48,
                        GameStrings.itemNames[this.activeAction], (byte) 1);
            } else {
                textWrapper.drawAligned(g, 101, 48,
                        GameStrings.itemNames[28], (byte) 1);
            }

            textWrapper.drawAligned(g, 45, 58,
                    computeHitChance(this.actionItem, this.selectedUnit, this.targetUnit, false) + "%", (byte) 1);

            if (this.activeAction != -1
                    && this.activeAction != 27) {
                textWrapper.drawAligned(g, 101,
                        58, computeHitChance(this.activeAction, this.targetUnit, this.selectedUnit, true) + "%", (byte) 1);
            }
            textWrapper.drawAligned(g, 42, 78,
                    "Select Weapon", (byte) 1);
            textWrapper.drawAligned(g, 101, 78,
                    "Confirm", (byte) 1);
        } else if (this.mode == 26) {
            drawItemList(g, this.coins % 2 == 0,
                    this.coins % 2 == 0, BIT_TABLE[this.frameSet][this.coins]);
        }

        smallFont.drawAligned(g, 64, 128 - smallFont.getHeight(), this.message, (byte) 1);

    }

	private void drawLoading(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 128, 128);
		
		// Scales imagesLoaded from 0..79 to 0..100, so at 79 the fill is 100 px wide and fits
		// inside the 103 px outline, starting at x 14.
		int progress = imagesLoaded * 100 / 79;
		g.reset();
		g.setColor(0xFFFFFF);
		g.drawRect(12, 68, 103, 9);
	   
	    int x = 14;
	    int y = 70;
	    int w = progress;
	    int h = 6;

	    g.fillRect(x, y, w, h);

		String loadingText = "Now Loading ";
		for (int i = 0; i < frame; i++) loadingText += ".";
		smallFont.drawString(g, 64 - smallFont.stringWidth("Now Loading".toCharArray()) / 2, 64 - smallFont.getHeight(), loadingText);
	}
	
	private void drawRange(Graphics g) {
	    g.reset();
	    g.setColor(0, 0, 0); 
	    if (animStep <= 18) {
	        int unit = animStep;
	        g.setColor(0x000000);
	        for (int x = 0; x < 8; x++) {
				for (int y = 0; y < 8; y++) {
					int s = Math.abs(x - y) + Math.max(x, y);
					if (s >= unit - 3 && s <= unit) moveGrid[x][y] = (byte) (unit - s);
					if (moveGrid[x][y] > 0) {
						int z = 128*moveGrid[x][y]/3/8+1;
						g.fillRect(128*x/8+8-z/2, 128*y/8+8-z/2, z, z);
					}
				}
			}
		} else {
			// Second half of the transition, mirrored from the far corner, then the phase banner
			pendingAction = (18 - (animStep - 18 - 10));
			g.setColor(0x000000);
			for (int x = 0; x < 8; x++) {
				for (int y = 0; y < 8; y++) {
					int s = Math.abs(x - y) + Math.max(x, y);
					if (s >= pendingAction - 3 && s <= pendingAction) moveGrid[8-x-1][8-y-1] = (byte) (pendingAction - s);
					if (moveGrid[x][y] > 0) {
						int w2 = 128 * moveGrid[x][y]/3/8;
						g.fillRect(128*x/8+8-w2/2, 128*y/8+8-w2/2, w2, w2);
					}
				}
			}
			if (sidePhase == PHASE_PLAYER) {
				g.setColor(0x00c6ff);
				g.fillRect(0, 50, 128, 28);
				smallFont.drawAligned(g, 64, 64-smallFont.getHeight()/2, "PLAYER PHASE", (byte)1);
			} else {
				g.setColor(0xcf70a2);
				g.fillRect(0, 50, 128, 28);
				smallFont.drawAligned(g, 64, 64-smallFont.getHeight()/2, "ENEMY PHASE", (byte)1);
			}
		}
	}

	public static void drawBanner(Graphics g, String msg, String msg2) {
		byte barHeight = MapData.frameHeights[16];
		TextWrapper f = new TextWrapper((short)24, GameCanvas.menuBytes, (byte) 8, GameCanvas.menuChars);
		MapData.drawLayers(g, 4, 0, 128-barHeight);
		f.drawString(g, 5, 128-f.getHeight(), msg);
		f.drawAligned(g, 123, 128-f.getHeight(), msg2, (byte)2);
	}

    // Draws the menu screens: story, name entry, stage map, the status, pilot,
    // warrior, upgrade and ready pages, the endings and the bottom banner.
    private void drawScreen2(Graphics g) {
        g.reset();
        if (needsRedraw) {
            MapData.drawLayers(g, 5, 0, 0);
            needsRedraw = false;
        }
        MapData.drawLayers(g, 3, 0, 0);
        MapData.drawLayers(g, 4, 0, 128 - MapData.frameHeights[16]);
        if (mode != 7 && mode != 8 && mode != 9 && mode != 10) {
            MapData.drawBackdrop(g);
        } else {
            MapData.drawIconPanel(g);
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
                MapData.drawSprite(g, 23, 63 + cursorX * progressStep, 87 - frame % 3);
                MapData.drawSprite(g, 24, 63 + cursorX * progressStep, 97 + frame % 3);
                str = "CONFIRM";
                menuHeading = "RESET";
            } else if (cursorY == 1) {
                drawPanel(g, 50, 100, 60);
                str = "SELECT";
                menuHeading = "CANCEL";
            }

            for (int i = 0; i < 6; i++) {
                textWrapper.drawString(g, 63 + progressStep * i, 90, nameBuffer.substring(i, i + 1));
            }

            textWrapper.drawAligned(g, 80, 78, "Your Name", (byte) 1);
            textWrapper.drawAligned(g, 80, 102, "Start Game", (byte) 1);
        } else if (mode == 7 || mode == 8) {
            smallFont.drawAligned(g, 64, 4, "ENDING", (byte) 1);
            drawLines(g, 10, 60);
            if (mode == 7) {
                MapData.drawLayers(g, 1, 10, 23);
            } else {
                MapData.drawLayers(g, 2, 10, 23);
            }
        } else if (mode == 9) {
            smallFont.drawAligned(g, 64, 4, "ENDING", (byte) 1);
            drawTitle(g, false, 26, bestType, GameStrings.victoryMessages[bestType - 1]);
        } else if (mode == 10) {
            smallFont.drawAligned(g, 64, 4, "ENDING", (byte) 1);
            drawLines(g, 7, 25);
        } else if (mode == 14) {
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

            if (!cleared[cursorX] && (clearedCount <= 3 && cursorX <= 3 || clearedCount == cursorX)) {
                if (clearedCount <= 3 && cursorX <= 3) {
                    g.reset();
                    g.setColor(0);
                    g.drawLine(MapData.partX[cursorX] + 40, MapData.partY[cursorX] + 33 + 1, 102, MapData.partY[cursorX] + 33 + 1);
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
                MapData.drawSprite(g, 23, 110, 78 - frame % 3);
            }

            if (scrollOffset + lineCount < menuItems.length) {
                MapData.drawSprite(g, 24, 110, 100 + frame % 3);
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
                    MapData.drawPortrait(g, selectedUnit.kind, 10, 34, 3242867);
                    g.reset();
                    MapData.drawUnitFrame(g, 10, 74);
                    g.reset();
                    selectedUnit.draw(g, 31, 24, 102);
                    textWrapper.drawAligned(g, 24, 106, "AP " + selectedUnit.getAp(), (byte) 1);
                    if (cursorY == 1) {
                        drawPanel(g, 47, 31, 50);
                        MapData.drawSprite(g, 21, 50 - frame % 3, 34);
                        MapData.drawSprite(g, 22, 90 + frame % 3, 34);
                    }

                    largeFont.drawAligned(g, 72, 32, GameStrings.pilotNames[selectedUnit.kind], (byte) 1);
                    textWrapper.drawString(g, 46, 44, "Age: " + Unit.pilotAges[selectedUnit.kind]);
                    textWrapper.drawString(g, 46, 53, "Height: 1." + Unit.pilotHeights[selectedUnit.kind] + "m");

                    g.setColor(12439254);
                    for (int i = 0; i < 2; i++) {
                        g.drawLine(43, 51 + i * 9, 119, 51 + i * 9);
                    }
                    if (selectedUnit.kind != 0) {
                        drawHealthBar(g, 46, 64, selectedUnit.morale);
                    }
                    if (scrollOffset == 0) {
                        if (cursorY == 1) {
                            MapData.drawSprite(g, 24, 64, 110 + frame % 3);
                        }

                        largeFont.drawString(g, 46, 74, GameStrings.mechNames[selectedUnit.weapon]);
                        drawUnitStats(g, 46, 84, selectedUnit, false);
                    } else if (scrollOffset == 1) {
                        textWrapper.drawString(g, 46, 79, "Attribute: ");
                        String[] wrappedPerk = textWrapper.wrap(GameStrings.perkNames[selectedUnit.kind].toCharArray(), 70);
                        if (selectedUnit.kind != 0) {
                            for (int i = 0; i < wrappedPerk.length; i++) {
                                textWrapper.drawString(g, 46, 88 + i * 9, wrappedPerk[i]);
                            }
                        } else {
                            textWrapper.drawString(g, 46, 88, "--");
                        }
                        if (cursorY == 1) {
                            MapData.drawSprite(g, 23, 64, 74 - frame % 3);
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
                        MapData.drawSprite(g, 21, 50 - frame % 3, 34);
                        MapData.drawSprite(g, 22, 104 + frame % 3, 34);
                    } else if (cursorY >= 2) {
                        byte weaponOrPasscode = selectedUnit.itemTypes[cursorY - 2];
                        drawPanel(g, 10, 87 + cursorY % 2 * 12, 70);
                        if (cursorY < 5) {
                            MapData.drawSprite(g, 24, 42, 96 + cursorY % 2 * 12 + frame % 3);
                        }
                        MapData.drawSprite(g, 23, 42, 87 + cursorY % 2 * 12 - frame % 3);

                        if (weaponOrPasscode != -1 && (MapData.itemKinds[weaponOrPasscode] == 0 || MapData.itemKinds[weaponOrPasscode] == 1)) {
                            int displayedRange = MapData.maxRanges[weaponOrPasscode];
                            if (selectedUnit.kind == 2 && displayedRange > 1) {
                                displayedRange++;
                            }

                            if (MapData.minRanges[weaponOrPasscode] == MapData.maxRanges[weaponOrPasscode]) {
                                smallFont.drawAligned(g, 88, 128 - smallFont.getHeight(), "Dis: " + MapData.minRanges[weaponOrPasscode], (byte) 1);
                            } else {
                                smallFont.drawAligned(g, 88, 128 - smallFont.getHeight(), "Dis: " + MapData.minRanges[weaponOrPasscode] + "-" + displayedRange, (byte) 1);
                            }

                            smallFont.drawAligned(g, 39, 128 - smallFont.getHeight(), "Atk: " + MapData.damagePerHit[weaponOrPasscode] + "x" + MapData.hitCounts[weaponOrPasscode], (byte) 1);
                        }
                    }

                    largeFont.drawAligned(g, 79, 32, GameStrings.mechNames[selectedUnit.weapon], (byte) 1);
                    if (scrollOffset == 0) {
                        largeFont.drawAligned(g, 64, 78, "BASIC WEAPON", (byte) 1);
                        for (int i = 0; i < 2; i++) {
                            String weaponName = selectedUnit.itemTypes[i] == -1 ? "None" : GameStrings.itemNames[selectedUnit.itemTypes[i]];
                            textWrapper.drawString(g, 15, 90 + i * 12, weaponName);
                        }
                    } else if (scrollOffset == 1) {
                        largeFont.drawAligned(g, 64, 78, "CUSTOM WEAPON", (byte) 1);
                        for (int i = 2; i < 4; i++) {
                            String weaponName = selectedUnit.itemTypes[i] == -1 ? "None" : GameStrings.itemNames[selectedUnit.itemTypes[i]];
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
                            MapData.drawSprite(g, 21, 50 - frame % 3, 34);
                            MapData.drawSprite(g, 22, 104 + frame % 3, 34);
                        } else if (cursorY == 2) {
                            MapData.drawSprite(g, 17, 7 - frame % 3, 98);
                            MapData.drawSprite(g, 18, 115 + frame % 3, 98);
                            smallFont.drawAligned(g, 64, 128 - smallFont.getHeight(), "Press 5 to Buy", (byte) 1);
                        }
                    } else {
                        drawPanel(g, 10, 70 + (extraTurns - 2) * 10, 70);
                        if (mode == 6) {
                            if (cursorY == 2) {
                                MapData.drawSprite(g, 23, 44, 80 - frame % 3);
                            } else {
                                MapData.drawSprite(g, 24, 44, 79 + frame % 3);
                            }
                        }
                    }
                    for (int i = 2; i < 4; i++) {
                        String weaponName = selectedUnit.itemTypes[i] == -1 ? "None" : GameStrings.itemNames[selectedUnit.itemTypes[i]];
                        textWrapper.drawString(g, 15, 73 + (i - 2) * 10, weaponName);
                    }

                    byte requiredBits = 0;
                    byte skillAddend = 0;

                    // The item kind in itemKinds decides the cost source: kind 4 is a stat
                    // upgrade priced by the unit's current level of that upgrade, kinds 1 to 3 use
                    // itemPrices.
                    if (MapData.itemKinds[actionItem] == 4) {
                        switch (actionItem) {
                            case 24:
                                requiredBits = Unit.hpUpgradeCosts[selectedUnit.hpLevel];
                                skillAddend = Unit.hpUpgradeGains[selectedUnit.rank][selectedUnit.hpLevel];
                                break;
                            case 25:
                                requiredBits = Unit.powerUpgradeCosts[selectedUnit.powerLevel];
                                skillAddend = Unit.powerUpgradeGains[selectedUnit.rank][selectedUnit.powerLevel];
                                break;
                            case 26:
                                requiredBits = Unit.defenseUpgradeCosts[selectedUnit.defenseLevel];
                                skillAddend = Unit.defenseUpgradeGains[selectedUnit.rank][selectedUnit.defenseLevel];
                                break;
                        }

                        textWrapper.drawString(g, 14, 104, "+  " + skillAddend);
                    } else if (MapData.itemKinds[actionItem] == 1) {
                        requiredBits = MapData.itemPrices[actionItem];
                        int displayedRange = MapData.maxRanges[actionItem];
                        if (selectedUnit.kind == 2 && displayedRange > 1) {
                            displayedRange++;
                        }

                        if (MapData.minRanges[actionItem] == MapData.maxRanges[actionItem]) {
                            textWrapper.drawString(g, 75, 104, "Dis: " + MapData.minRanges[actionItem]);
                        } else {
                            textWrapper.drawString(g, 75, 104, "Dis: " + MapData.minRanges[actionItem] + "-" + displayedRange);
                        }

                        textWrapper.drawString(g, 14, 104, "Atk: " + MapData.damagePerHit[actionItem] + "x" + MapData.hitCounts[actionItem]);
                    } else if (MapData.itemKinds[actionItem] == 2) {
                        requiredBits = MapData.itemPrices[actionItem];
                    } else if (MapData.itemKinds[actionItem] == 3) {
                        requiredBits = MapData.itemPrices[actionItem];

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
                            // The window start is frame / 3 modulo the text length, so the text
                            // advances one character every three ticks; when start + 21 passes the
                            // end, the tail is joined to the head so the window wraps. Example:
                            // length 40, frame 60 gives start 20, and 20 + 21 = 41 > 40, so
                            // characters 20 to 39 are followed by character 0.
                            if (frame / 3 % eventText.length() + 21 > eventText.length()) {
                                String str2 = eventText.substring(frame / 3 % eventText.length(), eventText.length());
                                String str3 = eventText.substring(0, frame / 3 % eventText.length() + 21 - eventText.length());
                                textWrapper.drawString(g, 14, 104, str2 + str3);
                            } else {
                                textWrapper.drawString(g, 14, 104, eventText.substring(frame / 3 % eventText.length(), frame / 3 % eventText.length() + 21));
                            }
                        } else if (actionItem == 20) {
                            textWrapper.drawString(g, 14, 104, eventText);
                        }
                    }

                    textWrapper.drawString(g, 74, 95, "Cost: " + requiredBits);
                    largeFont.drawString(g, 14, 94, GameStrings.itemNames[actionItem]);
                    largeFont.drawAligned(g, 79, 32, GameStrings.mechNames[selectedUnit.weapon], (byte) 1);
                    menuItemIndex = 3;
                    if (mode == 13) {
                        MapData.drawPanel(g, 14, 50, 100, 60);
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
                        int rx = cursorX % 3 == 2 ? 83 : 11 + cursorX * 36;
                        if (mode != 5) {
                            drawPanel(g, rx, 31 + (cursorY - 1) * 13, 39);
                        }
                        if (mode == 4) {
                            smallFont.drawAligned(g, 64, 128 - smallFont.getHeight(), "Press 5 to Select", (byte) 1);
                        }
                    }

                    int selected = 0;
                    for (int z = 0; z < 9; z++) {
                        if (canAttackSlots[z]) {
                            int x = readyLine % 3 == 2 ? 86 : 14 + readyLine % 3 * 36;
                            if (armySlots[z]) {
                                largeFont.drawString(g, x, 32 + readyLine / 3 * 13, GameStrings.pilotNames[playerUnits[z].kind]);
                                selected++;
                            } else {
                                textWrapper.drawString(g, x, 33 + readyLine / 3 * 13, GameStrings.pilotNames[playerUnits[z].kind]);
                            }
                            readyLine++;
                        }
                    }

                    textWrapper.drawAligned(g, 100, 70, selected + " / " + attackCosts[currentStage], (byte) 1);
                    menuItemIndex = 4;
                    if (mode == 5) {
                        String[] wrappedConfirm = textWrapper.wrap("Are you sure to launch?".toCharArray(), 90);
                        MapData.drawPanel(g, 14, 50, 100, 60);
                        drawPanel(g, 44, 80 + (cursorY - 1) * 11, 43);
                        textWrapper.drawString(g, 58, 82, "YES");
                        textWrapper.drawString(g, 58, 93, "NO");
                        for (int z = 0; z < wrappedConfirm.length; z++) {
                            textWrapper.drawAligned(g, 64, 62 + z * 8, wrappedConfirm[z], (byte) 1);
                        }
                    }
            }

            if (cursorY == 0) {
                MapData.drawSprite(g, 17, 35 + menuItemIndex * 12 - MapData.frameWidths[17] - frame % 3, 20);
                MapData.drawSprite(g, 18, 35 + (menuItemIndex + 1) * 12 + frame % 3, 20);
            }
        }

        if (mode == 11 || mode == 12 || mode == 14) {
            drawBanner(g, str, menuHeading);
        }
    }

    /**
     * Draws a scrolling item list, showing lineCount rows from scrollOffset with a row spacing of
     * direction. When z2 is false, every y position is shifted down by 128 minus the portrait
     * height minus 2, so the list sits against the bottom of the screen.
     */
    private void drawItemList(Graphics graphics, boolean z, boolean z2, byte b) {
        int i = 1;
        int i2 = 3;
        int i3 = 4;
        int i4 = 25;
        if (!z2) {
            int i5 = 128 - MapData.frameHeights[MapData.iconIds[b]] - 2;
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
            MapData.drawPortrait(graphics, b, 1, i, 11849164);
            largeFont.drawAligned(graphics, 16, i + 27, GameStrings.pilotNames[b], (byte) 1);
        }
        for (int i8 = scrollOffset; i8 < menuItems.length && i8 < lineCount + scrollOffset; i8++) {
            smallFont.drawString(graphics, i6, i2 + direction * (i8 - scrollOffset), menuItems[i8]);
        }
        if (scrollOffset != 0) {
            MapData.drawSprite(graphics, 23, i7, i3 - frame % 3);
        }
        if (scrollOffset + lineCount < menuItems.length) {
            MapData.drawSprite(graphics, 24, i7, i4 + frame % 3);
        }
    }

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
        MapData.drawPortrait(graphics, b, i3, i + 2, 11849164);
        largeFont.drawAligned(graphics, i3 + 14, i + 2 + 27, GameStrings.pilotNames[b], (byte) 1);
        for (int i6 = 0; i6 < wrappedLines.length; i6++) {
            textWrapper.drawString(graphics, i5 + 3, i + 3 + (i6 * 10), wrappedLines[i6]);
        }
    }

    private void drawLines(Graphics graphics, int i, int i2) {
        int i4 = -(frame / 2) % direction;
        for (int i3 = scrollOffset; i3 < scrollOffset + lineCount && i3 < menuItems.length; i3++) {
            textWrapper.drawString(graphics, i + 4, i2 + i4 + ((i3 - scrollOffset + 1) * direction), menuItems[i3]);
        }
        graphics.fillRect(i + 4, i2, 100, (direction / 2) + 4);
        graphics.fillRect(i + 4, i2 + (direction * lineCount), 100, (direction / 2) + 4);
    }

    private static void drawHealthBar(Graphics graphics, int i, int i2, int i3) {
        MapData.drawSprite(graphics, 68, i, i2);
        graphics.reset();
        graphics.setColor(5990258);
        graphics.fillRect(i + 8, i2 + 1, 17, 5);
        graphics.setColor(16763904);
        graphics.fillRect(i + 9, i2 + 2, 15, 3);
        graphics.setColor(2438209);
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
        String turnText = "" + (1000 + turnNumber);
        smallFont.drawString(graphics, 3, 118, turnText.substring(1));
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
                if (mode == 3 || mode == 14 || (mode == 0 && animStep == 10)) {
                    graphics.setColor(16711169);
                    if (((i4 == selectedUnit.tileX && i3 == selectedUnit.tileY)
                            || tileCodes[indexOf(i4, i3)] == -1)
                            && cellFlags[indexOf(i4, i3)] != -1) {
                        graphics.fillRect(31 + (i4 * 3), 109 + ((i3 - 1) * 3), 2, 2);
                    }
                }
            }
        }

        int playersLeft = 0;
        for (int i6 = 0; i6 < 9; ++i6) {
            if (armySlots[i6] && !playerUnits[i6].dead) {
                ++playersLeft;
            }
        }
        String playersText = "" + (100 + playersLeft);
        smallFont.drawString(graphics, 11, 2, "PLAYER: " + playersText.substring(1));
        int enemiesLeft = 0;
        for (int i12 = 0; i12 < 40; ++i12) {
            if (enemyUnits[i12] != null && !enemyUnits[i12].dead) {
                ++enemiesLeft;
            }
        }
        String enemiesText = "" + (100 + enemiesLeft);
        smallFont.drawString(graphics, 77, 2, "ENEMY: " + enemiesText.substring(1));
    }

    private void drawTerrain(Graphics graphics) {
        int i2;
        if ((i2 = scrollOffset2 / 21) < 0) {
            i2 = 0;
        }
        for (int i3 = 0; i3 < 7; i3++) {
            for (int i4 = i2; i4 < i2 + 8; i4++) {
                if (i4 < mapWidth) {
                    if ((21 * i4) - scrollOffset2 < 128) {
                        MapData.drawTile(graphics, currentStage, MapData.oddIndices, scrollOffset2, i4, i3);
                    }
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
        if ((i2 = (scrollOffset2 / 21) - 3) < 0) {
            i2 = 0;
        }
        graphics.reset();
        for (int i5 = 0; i5 < 7; i5++) {
            for (int i6 = i2; i6 < i2 + 8 + 3; i6++) {
                if ((mode == 3 || mode == 14 || (mode == 0 && animStep == 10))
                        && i6 < mapWidth && ((i6 == selectedUnit.tileX && i5 == selectedUnit.tileY)
                                || tileCodes[indexOf(i6, i5)] == -1)
                        && (21 * i6) - scrollOffset2 < 128 && !(cellFlags[indexOf(i6, i5)] == -1)) {
                    MapData.drawSprite(graphics, 32, (21 * i6) - scrollOffset2, 0 + (i5 * 18));
                }
                if (mode == 5 && i6 < mapWidth && (i6 * 21) - scrollOffset2 < 128 && isTargetInRange(i6, i5, counters[0], counters[1], actionItem, false)) {
                    MapData.drawSprite(graphics, 33, i6 * 21 - scrollOffset2, 0 + i5 * 18);
                }
            }
        }
        for (int i7 = 0; i7 < 7; i7++) {
            for (int i8 = i2; i8 < i2 + 8 + 3; i8++) {
                if (i8 < mapWidth && (i8 * 21) - scrollOffset2 < 128) {
                    byte b = toTerrainType(tileCodes[indexOf(i8, i7)]);
                    if (b == 2 || b == 1 || b == 0) {
                        MapData.drawTile(graphics, currentStage, MapData.evenIndices, scrollOffset2, i8, i7);
                        if (b == 2) {
                            MapData.drawSprite(graphics, 67, ((21 * (i8 + 1)) - scrollOffset2 + 0) - 7, 0 + (i7 * 18) + 4);
                        } else if (b == 0) {
                            MapData.drawSprite(graphics, 66, ((21 * (i8 + 1)) - scrollOffset2 + 0) - 7, 0 + (i7 * 18) + 4);
                        }
                    }
                    if (mode == 0 || mode == 5 || mode == 3 || mode == 14) {
                        if (i8 == cursorX && i7 == cursorY && sidePhase == PHASE_PLAYER) {
                            graphics.reset();
                            MapData.drawSprite(graphics, 30, (cursorX * 21) - scrollOffset2, 0 + (cursorY * 18));
                        }
                    }
                    if (b == 3 || b == 4) {
                        byte toTerrainOffset = toTerrainOffset(tileCodes[indexOf(i8, i7)]);
                        Unit unit = (toTerrainType(tileCodes[indexOf(i8, i7)]) == 3 ? playerUnits : enemyUnits)[toTerrainOffset];
                        boolean drawUnIt = true;
                        if (turnSide == b && actionSlot == toTerrainOffset && (mode == 6 || mode == 15)) {
                            drawUnIt = false;
                        }
                        if ((mode == 5 || mode == 3 || mode == 14) && turnSide == b && actionSlot == toTerrainOffset && frame % 8 == 0) {
                            drawUnIt = false;
                        }
                        if (drawUnIt) {
                            int cx = ((21 * i8) - scrollOffset2) + 10;
                            int cy = 0 + ((i7 + 1) * 18);
                            int i13 = MapData.groupParts[unit.weapon][0];
                            if (unit.animState == 31) {
                                unit.draw(graphics, unit.animState, cx, cy);
                            }
                            graphics.reset();
                            graphics.setColor(0);
                            graphics.fillRect((cx - 11), (cy - 6) - MapData.shapeAnchorY[i13], 22, 3);
                            if (b == 3) {
                                graphics.setColor(65535);
                            } else {
                                graphics.setColor(16711680);
                            }
                            if (unit.hp != 0) {
                                graphics.fillRect((cx - 11) + 1, (cy - 5) - MapData.shapeAnchorY[i13], 1, 1);
                            }
                            graphics.fillRect((cx - 11) + 1, (cy - 5) - MapData.shapeAnchorY[i13], (20 * unit.hp) / unit.maxHp, 1);
                            boolean showAP = false;
                            if ((mode == 0 && animStep == 10 && i8 == cursorX && i7 == cursorY) ||
                                    (((mode == 3 || mode == 5 || mode == 1 || mode == 14) && toTerrainOffset == actionSlot && turnSide == b)
                                            || mode == 21 && ((turnSide == b && actionSlot == toTerrainOffset) || ((actionKind == b) && targetIndex == toTerrainOffset)))) {
                                showAP = true;
                            }
                            if (unit.rank == 5) {
                                showAP = false;
                            }
                            if (showAP && (cx + largeFont.stringWidth("AP " + unit.ap) > 0 && cx < 128)) {
                                largeFont.drawAligned(graphics, cx, ((cy - 4) - MapData.shapeAnchorY[i13]) - largeFont.getHeight(), "AP " + unit.ap, (byte) 1);
                            }
                        }
                    }
                    if (b == 4) {
                        byte toTerrainOffset = toTerrainOffset(tileCodes[indexOf(i8, i7)]);
                        Unit unit = enemyUnits[toTerrainOffset];
                        if (unit.rank == 5) {
                            if (i8 == cursorX && i7 == cursorY) {
                                graphics.reset();
                                MapData.drawFrameWithFlip(graphics, 30, (cursorX * 21) - scrollOffset2, 0 + (cursorY * 18), 0);
                            }
                        }
                    }
                }
                if (mode == 6 || mode == 15) {
                    if (pathX[cursorIndex] == i8 && pathY[cursorIndex] == i7) {
                        int i14;
                        int i15;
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
                        int i19 = pathX[cursorIndex] * 21 - scrollOffset2 + 10 + frame * i14 * 21 / 2;
                        int i20 = 0 + (pathY[cursorIndex] + 1) * 18 + frame * (i9 * 18) / 2;
                        int i13 = MapData.groupParts[selectedUnit.weapon][1];
                        selectedUnit.draw(graphics, selectedUnit.animState, i19, i20);
                        graphics.reset();
                        graphics.setColor(0);
                        graphics.fillRect(i19 - 11, i20 - 6 - MapData.shapeAnchorY[i13], 22, 3);
                        if (turnSide == 3) {
                            graphics.setColor(65535);
                        } else {
                            graphics.setColor(16711680);
                        }
                        if (selectedUnit.hp != 0) {
                            graphics.fillRect(i19 - 11 + 1, i20 - 5 - MapData.shapeAnchorY[i13], 1, 1);
                        }
                        graphics.fillRect(i19 - 11 + 1, i20 - 5 - MapData.shapeAnchorY[i13], (20 * selectedUnit.hp) / selectedUnit.maxHp, 1);
                    }
                }

            }

            if (animationState == 18) {
                MapData.drawAnimatedShape(graphics, 18, targetIndex % mapWidth * 21 - scrollOffset2 + 10, 0 + (targetIndex / mapWidth + 1) * 18, 0);
                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapWidth; col++) {
                        if (highlighted[indexOf(col, row)]) {
                            MapData.drawAnimatedShape(graphics, 18, ((col * 21) - scrollOffset2) + 10, 0 + ((row + 1) * 18), 0);
                        }
                    }
                }
            }
            for (int i16 = i2; i16 < i2 + 8 + 3; i16++) {
                if (i16 < mapWidth) {
                    int i17 = (21 * i16) - scrollOffset2 + 10;
                    int i18 = 0 + ((i7 + 1) * 18);
                    byte b2 = toTerrainType(tileCodes[indexOf(i16, i7)]);
                    if (b2 == 4 || b2 == 3) {
                        Unit unit2 = (b2 == 4 ? enemyUnits : playerUnits)[toTerrainOffset(tileCodes[indexOf(i16, i7)])];
                        if (unit2.animState != 31 && unit2.animState != 33 && unit2.animState != 32) {
                            unit2.draw(graphics, unit2.animState, i17, i18);
                        }
                    }
                }
            }
            if (mode == 20 || mode == 7) {
                // decides which of the two units fires the projectile
                boolean swapped = targetUnit != null && targetUnit.kind == 5 && activeAction != -1
                        && (MapData.itemKinds[activeAction] == 0 || MapData.itemKinds[activeAction] == 1)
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
                if (actionStartTime != -1 && frame < actionDelay && action == 6) {
                    boolean z = true;
                    int targetX;
                    int targetY;
                    if (actionKind != 4 && actionKind != 3) {
                        targetX = targetIndex % mapWidth;
                        targetY = targetIndex / mapWidth;
                    } else {
                        targetX = target.tileX;
                        targetY = target.tileY;
                    }
                    if (Math.abs(shooter.tileY - targetY) > Math.abs(targetX - shooter.tileX)) {
                        z = false;
                    }
                    int i24 = shooter.tileX <= targetX ? 0 : 1;
                    int i25;
                    int i26;
                    if (z) {
                        int i27 = 1;
                        if (shooter.tileX > targetX) {
                            i27 = -1;
                        }
                        i25 = i27 * (frame - actionStartTime) * 21 / 2 + shooter.tileX * 21 + 10 - scrollOffset2;
                        i26 = (targetY - shooter.tileY) * (frame - actionStartTime) * 18 / (actionDelay - actionStartTime) + shooter.tileY * 18 + 0 - 5;
                    } else {
                        int i28 = 1;
                        if (shooter.tileY > targetY) {
                            i28 = -1;
                        }
                        i26 = i28 * (frame - actionStartTime) * 18 / 2 + shooter.tileY * 18 + 9 + 0 - 5;
                        i25 = (targetX - shooter.tileX) * (frame - actionStartTime) * 21 / (actionDelay - actionStartTime) + shooter.tileX * 21 - scrollOffset2;
                    }
                    MapData.drawFrameWithFlip(graphics, 72, i25, i26, i24);
                }
            }
        }
        graphics.reset();
        // The status marker above units (sprite 69) is shown only for the side given by sidePhase: 0
        // for the player, 1 for the enemy.
        if (sidePhase == PHASE_PLAYER) {
            for (int i = 0; i < 9; ++i) {
                if (!(!armySlots[i] || playerUnits[i].dead)) {
                    if (playerUnits[i].actionState == 2) {
                        int px = (21 * playerUnits[i].tileX) - scrollOffset2 + 10 + 6;
                        int py = 0 + ((playerUnits[i].tileY + 1) * 18) - 15;
                        if (!MapData.isOffscreen(px, py, MapData.frameWidths[69], MapData.frameHeights[69])) {
                            MapData.drawSprite(graphics, 69, px, py);
                        }
                    }
                }
            }
        } else if (sidePhase == 1) {
            for (int i = 0; i < 40; ++i) {
                if (!(enemyUnits[i] == null || enemyUnits[i].dead)) {
                    if (enemyUnits[i].actionState == 2) {
                        int px = (21 * enemyUnits[i].tileX) - scrollOffset2 + 10 + 6;
                        int py = 0 + ((enemyUnits[i].tileY + 1) * 18) - 15;
                        if (!MapData.isOffscreen(px, py, MapData.frameWidths[69], MapData.frameHeights[69])) {
                            MapData.drawSprite(graphics, 69, px, py);
                        }
                    }
                }
            }
        }
    }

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

    private static void drawUnitStats(Graphics g, int x, int y, Unit u, boolean showOpts) {
        textWrapper.drawString(g, x, y, "HP");
        textWrapper.drawAligned(g, x + 47, y, "" + u.hp, (byte) 2);
        textWrapper.drawString(g, x, y + 9, "Atk");
        textWrapper.drawAligned(g, x + 47, y + 9, "" + u.attack, (byte) 2);
        textWrapper.drawString(g, x, y + 18, "Spd");
        textWrapper.drawAligned(g, x + 47, y + 18, "" + u.accuracy, (byte) 2);
        g.setColor(12439254);
        for (int i = 0; i < 3; ++i) {
            g.drawLine(x - 3, y + 7 + (i * 9), x + 73, y + 7 + (i * 9));
        }
        if (showOpts) {
            for (int i = 0; i < 3; ++i) {
                textWrapper.drawString(g, x + 50, y + (i * 9), "[");
                textWrapper.drawString(g, x + 70, y + (i * 9), "]");
            }
            textWrapper.drawString(g, x + 53, y, "+ " + u.hpLevel);
            textWrapper.drawString(g, x + 53, y + 9, "+ " + u.powerLevel);
            textWrapper.drawString(g, x + 53, y + 18, "+ " + u.defenseLevel);
        }
    }

    public static void drawPanel(Graphics g, int selectedUnit, int mods, int partsTotal) {
        MapData.drawFrameWithFlip(g, 25, selectedUnit, mods, 1);
        MapData.drawSprite(g, 25, (selectedUnit + partsTotal) - MapData.frameWidths[25], mods);
        g.reset();
        g.setColor(46847);
        g.fillRect(selectedUnit + MapData.frameWidths[25], mods + 1, partsTotal - (MapData.frameWidths[25] * 2), 10);
        g.setColor(7196662);
        g.fillRect(selectedUnit + MapData.frameWidths[25], mods + 2, partsTotal - (MapData.frameWidths[25] * 2), 8);
    }

	private void drawMenu(Graphics g)
	{
		MapData.drawBackdrop(g);
		if(mode != 8 && mode != 9)
		{
			if(cursorX == 0)
			{
				textWrapper.drawString(g, 14, 43, "Warrior: ");
				textWrapper.drawString(g, 14, 54, GameStrings.mechNames[selectedUnit.weapon]);
				if(selectedUnit.hp >= 1000)
					textWrapper.drawString(g, 14, 66, "HP: ???/???");
				else
					textWrapper.drawString(g, 14, 66, "HP: " + selectedUnit.hp + "/" + selectedUnit.maxHp);
				textWrapper.drawString(g, 14, 78, "Atk: " + selectedUnit.attack);
				textWrapper.drawString(g, 14, 90, "Spd: " + selectedUnit.accuracy);
				textWrapper.drawString(g, 14, 102, "Pilot: " + GameStrings.pilotNames[selectedUnit.kind]);
				if(turnSide == 3 && selectedUnit.kind != 0)
					drawHealthBar(g, 83, 105, selectedUnit.morale);
				// draw the unit facing by side, then restore its own facing
				byte ownFacing = selectedUnit.facing;
				selectedUnit.facing = turnSide == 3 ? (byte)0 : (byte)1;
				if(selectedUnit.kind < 9)
				{
					textWrapper.drawString(g, 132, 43, "Pilot");
					MapData.drawPortrait(g, selectedUnit.kind, 83, 73, 0xb4cdcc);
					selectedUnit.draw(g, 31, 96, 70);
				} else
				{
					selectedUnit.draw(g, 31, 96, 80);
				}
				selectedUnit.facing = ownFacing;
				largeFont.drawAligned(g, 64, 33, "STATUS", (byte)1);
			} else
			if(cursorX == 1)
			{
				MapData.drawLayers(g, 4, 0, 128 - MapData.frameHeights[16]);
				g.reset();
				g.setColor(0x535a60);
				g.fillRect(11, 90, 106, 23);
				drawPanel(g, 12, 47 + cursorY * 8, 106);
				Unit unit = mode != 2 ? turnSide != 3 ? playerUnits[targetIndex] : playerUnits[actionSlot] : selectedUnit;
				int row = 0;
				for(int j1 = coins; j1 < coins + 4 && j1 < actionCount; j1++)
				{
					if(actionQueue[j1] == -1)
						continue;
					if(MapData.itemKinds[actionQueue[j1]] == 0 || MapData.itemKinds[actionQueue[j1]] == 1 || MapData.itemKinds[actionQueue[j1]] == 2)
					{
						int maxRange = MapData.maxRanges[actionQueue[j1]];
						if(unit.kind == 2 && maxRange > 1)
							maxRange++;
						String s = MapData.minRanges[actionQueue[j1]] != maxRange ? MapData.minRanges[actionQueue[j1]] + "-" + maxRange : MapData.minRanges[actionQueue[j1]] + "";
						textWrapper.drawString(g, 77, 49 + row * 8, s);
					}
					// Entry 29 takes its AP cost from the pilot's special cost, not from
					// apCosts.
					if(actionQueue[j1] == 29)
						textWrapper.drawString(g, 106, 49 + row * 8, Unit.specialApCosts[unit.kind] + "");
					else
					{
						if(MapData.rangeShapes[actionQueue[j1]] == 1)
							textWrapper.drawString(g, 14, 49 + row * 8, "*");
						textWrapper.drawString(g, 106, 49 + row * 8, MapData.apCosts[actionQueue[j1]] + "");
					}
					textWrapper.drawString(g, 20, 49 + row * 8, GameStrings.itemNames[actionQueue[j1]]);
					row++;
				}

				MapData.drawSprite(g, 23, 64, 47 + cursorY * 8 - 1 - frame % 3);
				MapData.drawSprite(g, 24, 64, 47 + cursorY * 8 + 9 + frame % 3);
				textWrapper.drawString(g, 14, 41, "WEAPON");
				textWrapper.drawString(g, 77, 41, "Dis");
				textWrapper.drawString(g, 106, 41, "AP");
				byte weapon = actionQueue[cursorY + coins];
				if(MapData.itemKinds[weapon] == 0 || MapData.itemKinds[weapon] == 1)
				{
					smallFont.drawString(g, 17, 90, "Atk: " + MapData.damagePerHit[weapon] + "x" + MapData.hitCounts[weapon]);
					String accuracyText = "";
					if(MapData.accuracyBonus[weapon] > 0)
						accuracyText = "Acc: +";
					else
					if(MapData.accuracyBonus[weapon] == 0)
						accuracyText = "Acc: ;";
					else
						accuracyText = "Acc: ";
					accuracyText = accuracyText + MapData.accuracyBonus[weapon];
					smallFont.drawString(g, 17, 98, accuracyText);
				}
				if(MapData.itemKinds[weapon] == 0 || MapData.itemKinds[weapon] == 1 || MapData.itemKinds[weapon] == 2)
				{
					int slot = 0;
					// Looks for the weapon among the unit's three slots. If none matches, slot ends
					// at 3.
					for(; slot < 3 && weapon != unit.itemTypes[slot]; slot++);
					String ammoText = unit.itemSlots[slot] != -1 ? unit.itemSlots[slot] + "" : "/";
					smallFont.drawString(g, 17, 106, "Ammo: " + ammoText);
				}
				if(mode == 2)
					largeFont.drawAligned(g, 64, 33, "WEAPON", (byte)1);
				else
					largeFont.drawAligned(g, 64, 33, "ATTACK", (byte)1);
				largeFont.drawAligned(g, 116, 81, "Remaining AP: " + unit.ap, (byte)2);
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
					for(int i1 = 0; i1 < lineCount; i1++)
						textWrapper.drawString(g, 14, 43 + 10 * i1, menuItems[scrollOffset + i1]);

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
				if(cursorX2 == 4)
				{
					MapData.drawSprite(g, 17, 41 + (cursorX2 - 3) * 12 - MapData.frameWidths[17] - frame % 3, 20);
					MapData.drawSprite(g, 18, 41 + (cursorX2 + 1 - 3) * 12 + frame % 3, 20);
					break;
				}
				MapData.drawSprite(g, 17, 41 + cursorX2 * 12 - MapData.frameWidths[17] - frame % 3, 20);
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
				MapData.drawSprite(g, 17, 47 + cursorX * 12 - MapData.frameWidths[17] - frame % 3, 20);
				MapData.drawSprite(g, 18, 47 + (cursorX + 1) * 12 + frame % 3, 20);
				break;

			case 2: // '\002'
				if(cursorX == 1)
				{
					MapData.drawSprite(g, 56, 53, 18);
					MapData.drawSpriteFrame(g, 21, 44, 65, 18);
				} else
				{
					MapData.drawSpriteFrame(g, 21, 45, 53, 18);
					MapData.drawSprite(g, 55, 65, 18);
				}
				MapData.drawSprite(g, 17, 53 + cursorX * 12 - MapData.frameWidths[17] - frame % 3, 20);
				MapData.drawSprite(g, 18, 53 + (cursorX + 1) * 12 + frame % 3, 20);
				break;
		}
	}

	public final void keyPressed(int k)
	{
		// Each key press first clears holdTicks. resetFlags later sets it back to -1.
		holdTicks = 0;
		if(message != "")
			message = "";
		switch(k)
		{
			case 53: // '5'
			case -5:
				fireKey = true;
				break;

			case 54: // '6'
			case -4:
				rightKey = true;
				break;

			case 52: // '4'
			case -3:
				leftKey = true;
				break;

			default:
				break;

			case 56: // '8'
			case -2:
				downKey = true;
				break;

			case 50: // '2'
			case -1:
				upKey = true;
				break;

			case 42: // '*'
				starKey = true;
				break;

			case 48: // '0'
				zeroKey = true;
				break;

			case 49: // '1'
				oneKey = true;
				break;

			case 51: // '3'
				threeKey = true;
				break;

			case -6:
				leftSoftKey = true;
				break;

			case -7:
				rightSoftKey = true;
				break;
		}
	}

	public final void clearKey()
	{
		dirty = true;
	}

	/**
	 * Clears every pending input flag so that one press is acted on only once, and marks holdTicks as
	 * -1.
	 */
	private void resetFlags()
	{
		starKey = false; zeroKey  = false; fireKey = false; threeKey = false;
		oneKey   = false; rightSoftKey  = false;  leftSoftKey  = false; leftKey = false;
		rightKey   = false; downKey = false;  upKey = false;
		holdTicks = -1;
	}
}
