/**
 * A warrior on the battle map: its pilot, mech, stats, items and turn state. Player units are
 * indexed by pilot kind 0 to 8; enemies have kinds 9 to 15.
 */
public final class Unit
{
    /** Stat gain per upgrade level, by rank then level: HP, Atk and Spd. */
    public static final byte[][] hpUpgradeGains = {
            { 30, 30, 40, 40, 50 }, { 20, 20, 25, 25, 30 }, { 15, 15, 20, 20, 25 }, { 20, 20, 25, 25, 30 }
    };
    public static final byte[][] powerUpgradeGains = {
            { 5, 5, 6, 6, 8 }, { 4, 4, 5, 5, 6 }, { 3, 3, 4, 4, 5 }, { 2, 2, 3, 3, 4 }
    };
    public static final byte[][] defenseUpgradeGains = {
            { 2, 2, 3, 3, 4 }, { 4, 4, 5, 5, 6 }, { 6, 6, 7, 7, 8 }, { 3, 3, 4, 4, 5 }
    };
    /** SP price of the next upgrade level; a stat is at its top level when its level reaches the length. */
    public static final byte[] hpUpgradeCosts = { 30, 45, 60, 80, 100 };
    public static final byte[] powerUpgradeCosts = { 40, 60, 80, 100, 120 };
    public static final byte[] defenseUpgradeCosts = { 30, 45, 60, 80, 100 };
    /** Combine Attack by pilot kind: AP taken from the pilot and from warrior 0, and its damage. */
    public static final byte[] specialApCosts = { 0, 8, 6, 6, 5, 6, 7, 6, 5 };
    public static final byte[] specialDamage = { 0, 60, 50, 45, 55, 60, 65, 55, 50 };
    /** AP to enter a cell, by rank then terrain class 0 to 4; rank 2 flies. */
    public static final byte[][] terrainCost = {
            { 1, 2, 2, 3, 3 }, { 1, 2, 1, 2, 3 }, { 1, 1, 1, 1, 1 }, { 1, 2, 2, 2, 3 }
    };
    public static final byte[] pilotAges = { 24, 27, 22, 25, 21, 23, 20, 26, 22 };
    /** centimetres past one metre */
    public static final byte[] pilotHeights = { 78, 65, 70, 62, 68, 60, 66, 72, 64 };

    /** cell and the cell an enemy heads for */
    public int tileX, tileY, homeX, homeY;
    /** animation playing: 31 idle, 32 and 33 moving, or the id of the item in use */
    public int animState;
    /** pilot kind, the index of GameStrings.pilotNames */
    public byte kind;
    /** class: the row of the gain and terrain tables; 5 is the Dynamiter */
    public byte rank;
    /** mech type, the row of MapData.groupParts */
    public byte weapon;
    /** 0 faces right, 1 faces left */
    public byte facing;
    /** 0 has not acted this turn, 1 has a second move left, 2 is done */
    public byte actionState;
    /** enemy AI: 0 approaches, 1 waits with its group, 2 stays */
    public byte aiMode;
    public byte groupId;
    /** battleTurn at which a held back enemy arrives, 0 if present from the start */
    public byte arrivalTurn;
    public byte attack, accuracy, ap;
    public byte hpLevel, powerLevel, defenseLevel;
    /** distance within which an enemy engages */
    public byte attackRange;
    /** SP paid for defeating this enemy */
    public byte bounty;
    public short hp, maxHp, morale;
    /** defeated, or not on the map */
    public boolean dead;
    /** Combine Attack done this battle */
    public boolean usedSpecial;
    /** item ids of the four slots, -1 for none, and their ammo, -1 for unlimited */
    public byte[] itemTypes = new byte[4];
    public byte[] itemSlots = new byte[4];

    /**
     * @return the full AP, 10 plus a tenth of Spd
     */
    public final byte getAp()
    {
        // Spd 25 gives 12; the byte cast holds since Spd is at most 127.
        return (byte) (10 + accuracy / 10);
    }

    /**
     * @return the AP the unit will have when its next turn starts: 8 more, 2 more per Bio Sensor,
     *         up to the full AP
     */
    public final byte availableAp()
    {
        // Starts from the AP left, not from zero: 7 left and one Bio Sensor give 17, capped at 12
        // for Spd 25.
        int next = ap + 8;
        // Only slots 2 and 3 count for item 23.
        for (int i = 2; i < 4; i++)
            if (itemTypes[i] == 23)
                next += 2;
        return (byte) Math.min(next, getAp());
    }

    /**
     * @return the most cells a move may take: none for the Dynamiter, otherwise 4 and one per
     *         Booster
     */
    public final int moveRange()
    {
        if (rank == 5)
            return 0;
        int range = 4;
        // All four slots count for item 20.
        for (int i = 0; i < 4; i++)
            if (itemTypes[i] == 20)
                range++;
        return range;
    }

    /**
     * @return how strongly the enemy AI goes for this unit on that stage: the trapped Eugene on
     *         stage 5 before all others, then the weakest
     */
    public final int getPriority(int stage)
    {
        // hp 300 gives -300 and hp 100 gives -100, so the weaker unit ranks higher; Eugene on
        // stage 5 with hp 300 gets 700.
        return (stage == 5 && kind == 1 ? 1000 : 0) - hp;
    }

    /**
     * @return the items the UPGRADE page offers: the shop weapons and tools the mech can use, the
     *         passive items, and each stat upgrade below its top level
     */
    public final byte[] getShopItems()
    {
        // Room for 16: the fixed items add up to six, so at most ten may come from the mech's
        // list.
        byte[] items = new byte[16];
        int n = 0;
        for (int i = 0; i < MapData.groupPartsAlt[weapon].length; i++)
        {
            int item = MapData.groupPartsAlt[weapon][i];
            // Ids of 30 and up are skipped before itemKinds is indexed.
            if (item < 30 && (MapData.itemKinds[item] == 1 || MapData.itemKinds[item] == 2))
                items[n++] = (byte) item;
        }
        // The three passive items are always offered.
        items[n++] = 20;
        items[n++] = 21;
        items[n++] = 23;
        if (hpLevel < hpUpgradeCosts.length)
            items[n++] = 24;
        if (powerLevel < powerUpgradeCosts.length)
            items[n++] = 25;
        if (defenseLevel < defenseUpgradeCosts.length)
            items[n++] = 26;
        byte[] out = new byte[n];
        System.arraycopy(items, 0, out, 0, n);
        return out;
    }

    /**
     * @return the shape of this mech that plays animation anim, or -1 if it has none
     */
    private int shape(int anim)
    {
        // groupPartsAlt and groupParts rows are parallel: entry i names the animation in one and
        // the shape in the other; the first match wins.
        for (int i = 0; i < MapData.groupPartsAlt[weapon].length; i++)
            if (MapData.groupPartsAlt[weapon][i] == anim)
                return MapData.groupParts[weapon][i];
        return -1;
    }

    public final boolean hasAnim(int anim)
    {
        return shape(anim) != -1;
    }

    /**
     * Starts animation anim from its first frame, or from its last when backward.
     */
    public final void startAnim(int anim, boolean backward)
    {
        // A mech without the animation is left as it is.
        if (hasAnim(anim))
            MapData.resetAnimation(shape(anim), backward);
    }

    /**
     * Advances animation anim one tick.
     *
     * @return false once it has played out
     */
    public final boolean updateAnim(int anim, boolean backward)
    {
        // Without the animation this is false at once, so a wait on it ends.
        return hasAnim(anim) && MapData.advanceAnimation(shape(anim), backward);
    }

    /**
     * Draws the mech playing animation anim, or standing if it has none, with its bottom centre at
     * (x, y) and turned by facing.
     */
    public final void draw(Graphics g, int anim, int x, int y)
    {
        // Falls back to the idle animation 31.
        MapData.drawAnimatedShape(g, hasAnim(anim) ? shape(anim) : shape(31), x, y, facing);
    }

    /**
     * Draws the hit effect on this unit: 35 for rapid fire, 36 for a shot gun blast and 37 for
     * other weapons, drawn in image 9.
     */
    public final void drawEffect(Graphics g, int effect, int x, int y)
    {
        // Only effect 37 passes image 9; 35 picks 15, the others 16.
        MapData.drawAnimatedSprite(g, effect == 37 ? 9 : -1, effect == 35 ? 15 : 16, x, y, facing);
    }
}
