/**
 * A phone taken from the title menu through NEW GAME to the parade and on into the first stage's
 * battle, with the battle screen's state read and set by reflection.
 */
final class Battle
{
    final Phone phone;
    final Object screen;

    Battle()
    {
        this(true);
    }

    /** Stops at the parade's first tab unless launch is set. */
    Battle(boolean launch)
    {
        Phone.wipe();
        phone = Phone.start();
        phone.toTitle();
        phone.key(Phone.FIRE);
        phone.waitState(11);
        screen = phone.screen();
        waitMode("story", 11);
        phone.key(Phone.RIGHT_SOFT);
        phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        waitMode("stage map", 14);
        phone.key(Phone.FIRE);
        // The parade shows as phase 2 in mode 0.
        phone.waitFor("parade", () -> num("phase") == 2 && mode() == 0);
        if (!launch)
            return;
        phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        phone.waitFor("objectives", () -> num("phase") == 0 && mode() == 9);
    }

    int num(String field)
    {
        return Phone.num(screen, field);
    }

    Object get(String field)
    {
        return Phone.get(screen, field);
    }

    int mode()
    {
        return num("mode");
    }

    void waitMode(String what, int mode)
    {
        phone.waitFor(what + " (mode " + mode + ")", () -> mode() == mode);
    }

    /** 0 on the player's turn, 1 on the enemy's */
    int side()
    {
        // sidePhase is static, so it is read from the class.
        return ((Number) Phone.get(screen.getClass(), "sidePhase")).intValue();
    }

    Object player(int i)
    {
        return ((Object[]) get("playerUnits"))[i];
    }

    Object enemy(int i)
    {
        return ((Object[]) get("enemyUnits"))[i];
    }

    static int stat(Object unit, String field)
    {
        return Phone.num(unit, field);
    }

    int cell(int x, int y)
    {
        // Row-major: on a map 16 wide, (3, 2) is index 35. cellFlags is static.
        return ((byte[]) Phone.get(screen.getClass(), "cellFlags"))[y * num("mapWidth") + x];
    }

    short code(int x, int y)
    {
        return ((short[]) get("tileCodes"))[y * num("mapWidth") + x];
    }

    /** Moves a unit to an empty cell the way a move does: its map code goes along. */
    void place(Object unit, int x, int y)
    {
        // Taken under the canvas lock, as the game's tick and paint are, so no tick sees a unit
        // whose code and cell disagree.
        synchronized (phone.canvas)
        {
            short[] codes = (short[]) get("tileCodes");
            int w = num("mapWidth");
            int from = stat(unit, "tileY") * w + stat(unit, "tileX");
            codes[y * w + x] = codes[from];
            // -1 marks an empty cell.
            codes[from] = -1;
            Phone.set(unit, "tileX", x);
            Phone.set(unit, "tileY", y);
        }
    }

    void cursorTo(int x, int y)
    {
        // At most 60 presses, so a cursor that cannot reach the cell gives up; x is matched before
        // y.
        for (int i = 0; i < 60 && (num("cursorX") != x || num("cursorY") != y); i++)
            phone.key(num("cursorX") < x ? Phone.RIGHT : num("cursorX") > x ? Phone.LEFT : num("cursorY") < y ? Phone.DOWN : Phone.UP);
        Phone.sleep(300);
    }

    /** Puts the cursor on (x, y) and fires until the mode changes. */
    void fireAt(int x, int y)
    {
        cursorTo(x, y);
        int before = mode();
        // At most three presses; it stops as soon as the mode changes.
        for (int i = 0; i < 3 && mode() == before; i++)
            phone.key(Phone.FIRE);
    }

    /** Leaves the objectives page for the map. */
    void toMap()
    {
        phone.key(Phone.FIRE);
        waitMode("map", 0);
    }

    /** The warrior at (x, y) fires its machine gun from there at (toX, toY) and confirms the exchange. */
    void machineGunAt(int x, int y, int toX, int toY)
    {
        // Moving onto its own cell keeps the warrior where it is.
        moveAndUse(x, y, x, y, 0);
        fireAt(toX, toY);
        waitMode("versus", 19);
        phone.key(Phone.FIRE);
    }

    /** Selects the warrior at (x, y), moves it to (toX, toY) and picks item in the action menu. */
    void moveAndUse(int x, int y, int toX, int toY, int item)
    {
        fireAt(x, y);
        waitMode("reach", 3);
        fireAt(toX, toY);
        chooseItem(item);
    }

    /** Presses a key in a menu once it takes input, three ticks after it opened. */
    void menuKey(int key)
    {
        phone.waitFor("menu ready", () -> num("animStep") >= 3);
        phone.key(key);
    }

    /** In the counter menu of the enemy's turn, picks the row that holds item. */
    void chooseItemInCounterMenu(int item)
    {
        phone.waitFor("menu ready", () -> num("animStep") >= 3);
        byte[] queue = (byte[]) get("actionQueue");
        // The row under the cursor is entry cursorY + coins of actionQueue.
        while (queue[num("cursorY") + num("coins")] != item)
            phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
    }

    /** In the action menu, picks the weapon list row that holds item. */
    void chooseItem(int item)
    {
        waitMode("action menu", 1);
        phone.waitFor("menu ready", () -> num("animStep") >= 3);
        // Column 1 holds the weapon list.
        while (num("cursorX") != 1)
            phone.key(Phone.LEFT);
        byte[] queue = (byte[]) get("actionQueue");
        while (queue[num("cursorY") + num("coins")] != item)
            phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
    }
}
