/*
 * Integration tests that play the real game through the Phone harness. Each test gets a fresh NEW
 * GAME run that Battle brings to the first stage's map. The test then bends unit and screen fields
 * by reflection to stage a case, such as forced hits, moved enemies or low HP or AP. It presses
 * keys and waits on the battle screen's mode between steps, so the asserts check game state rather
 * than pixels. The paint() calls along the way also run the drawing code of each page reached.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The first stage's battle, from NEW GAME. Warriors 0 to 4 stand at (0,2) to (0,6); the enemies
 * are soldiers 0 at (7,3) and 1 at (9,4), soldiers 2 and 3 and the Demon 4 behind the blocks of
 * column 13.
 */
public class BattleIT
{
    /**
     * Character codes of the digit keys '0', '1' and '3'. Here 0 backs out of menus, while 1 and 3
     * step the cursor up and down.
     */
    private static final int KEY_0 = 48, KEY_1 = 49, KEY_3 = 51;

    private Battle b;

    @Before
    public void start()
    {
        // Battle wipes stored data first, so every test starts from no save on the same first
        // stage.
        b = new Battle();
        b.phone.paint();
        b.toMap();
    }

    @After
    public void stop()
    {
        b.phone.stop();
    }

    private void hitsAlways(Object... units)
    {
        // accuracy is the Spd stat that the hit chance adds for the attacker and subtracts for the
        // target, as the last test traces; at 100 the shots of these units land in these setups.
        for (int i = 0; i < units.length; i++)
            Phone.set(units[i], "accuracy", (byte) 100);
    }

    /** Leaves only the listed enemies on the map. */
    private void keepEnemies(int... keep)
    {
        // The canvas is the lock the game loop holds while updating, painting and taking keys, so
        // a tick never sees the enemies half removed.
        synchronized (b.phone.canvas)
        {
            // The first stage has five enemies, 0 to 4.
            for (int i = 0; i < 5; i++)
            {
                boolean kept = false;
                for (int k = 0; k < keep.length; k++)
                    kept |= keep[k] == i;
                if (!kept)
                {
                    Object e = b.enemy(i);
                    ((short[]) b.get("tileCodes"))[Battle.stat(e, "tileY") * b.num("mapWidth") + Battle.stat(e, "tileX")] = -1;
                    Phone.set(e, "dead", true);
                }
            }
        }
    }

    /** Leaves warrior 0 alone on the field, with the Demon and the sure-shot soldier e two cells from it. */
    private void aloneBesideSoldier(Object e)
    {
        keepEnemies(0, 4);
        // Clearing slots 1 to 4 takes those warriors out of play, leaving warrior 0 alone.
        boolean[] army = (boolean[]) b.get("armySlots");
        for (int i = 1; i < 5; i++)
            army[i] = false;
        // (2,2) is two cells right of warrior 0, who stands at (0,2).
        b.place(e, 2, 2);
        hitsAlways(e);
    }

    /**
     * Confirms every enemy attack on a warrior until the player's turn comes back.
     *
     * @return the number of attacks
     */
    private int sitOutEnemyTurn()
    {
        b.phone.waitFor("enemy turn", () -> b.side() == 1);
        int attacks = 0;
        // Mode 26 shows the words at the end of the battle, so leaving on it lets the loss test
        // carry on from there. The bound of 400 stops a turn that never ends from hanging the
        // test.
        for (int i = 0; i < 400 && b.side() == 1 && b.mode() != 26; i++)
        {
            if (b.mode() == 19)
            {
                attacks++;
                // On the versus page, cursorX 1 is confirm, so a cursor on 0 is moved right first.
                if (b.num("cursorX") == 0)
                    b.phone.key(Phone.RIGHT);
                b.phone.key(Phone.FIRE);
                b.phone.waitFor("attack", () -> b.mode() != 19);
            }
            else
                Phone.sleep(100);
        }
        return attacks;
    }

    private void endTurn()
    {
        // (3,5) is an empty cell, and firing on an empty cell opens the pause tabs.
        b.fireAt(3, 5);
        b.waitMode("pause tabs", 8);
        // The first tab's text starts with "There are"; UP then FIRE picks the entry that ends the
        // turn.
        assertTrue(((String[]) b.get("menuItems"))[0].startsWith("There are"));
        b.phone.keys(Phone.UP, Phone.FIRE);
    }

    @Test
    public void cursorSelectsWarriorsShowsReachAndMovesAlongAPath()
    {
        assertEquals("top view after the objectives", 1, b.num("helpShown"));
        b.cursorTo(8, 2);
        assertTrue("the view scrolls with the cursor", b.num("scrollOffset2") > 0);
        b.cursorTo(0, 2);
        // Digit 3 moves the cursor down one row and digit 1 moves it up one.
        b.phone.key(KEY_3);
        assertEquals(3, b.num("cursorY"));
        b.phone.key(KEY_1);
        assertEquals(2, b.num("cursorY"));

        b.fireAt(0, 2);
        b.waitMode("reach", 3);
        b.phone.paint();
        // The reach flags hold the AP left on arrival from warrior 0's 12. Three plain steps give
        // 12 - 3 = 9, the rough cell after them costs 2 for 7, and a fifth step is out of reach,
        // giving -1. Passing through warrior 1's cell costs 1, giving 11.
        assertEquals(12, b.cell(0, 2));
        assertEquals(9, b.cell(3, 2));
        assertEquals("rough ground costs 2 AP", 7, b.cell(4, 2));
        assertEquals("four steps at most", -1, b.cell(5, 2));
        assertEquals("through a warrior's cell", 11, b.cell(0, 3));

        b.fireAt(4, 2);
        b.waitMode("walk", 6);
        b.phone.paint();
        b.waitMode("action menu", 1);
        Object w = b.player(0);
        assertEquals(4, Battle.stat(w, "tileX"));
        // 7 is the AP the reach flags showed for (4,2).
        assertEquals(7, Battle.stat(w, "ap"));
        // The unit's map code travels with it, leaving -1 behind.
        assertEquals(-1, b.code(0, 2));
        assertEquals(31, b.code(4, 2));
        b.menuKey(KEY_0);
        b.waitMode("back to the destination", 3);
        // Backing out of the action menu with 0 restores both the cell and the AP.
        assertEquals("a cancelled action menu undoes the move", 0, Battle.stat(w, "tileX"));
        assertEquals(12, Battle.stat(w, "ap"));
    }

    @Test
    public void attackTakesAPCounterAttackAndRemovesTheDefeated()
    {
        Object w = b.player(0), e = b.enemy(0);
        // This puts enemy 0 within machine gun range of warrior 0.
        b.place(e, 2, 2);
        hitsAlways(w, e, b.player(1));
        b.moveAndUse(0, 2, 0, 2, 0);
        b.waitMode("targets", 5);
        b.fireAt(2, 2);
        b.waitMode("versus", 19);
        b.phone.paint();
        assertEquals("confirm is preselected", 1, b.num("cursorX"));
        // activeAction is the item id the defender answers with, and 2 is the cannon.
        assertEquals("the soldier answers with its cannon", 2, b.num("activeAction"));
        b.phone.key(Phone.FIRE);
        b.waitMode("counter-attack", 20);
        // The cannon's shot comes some ticks into the counter, so setting Spd 0 now still takes
        // effect before it lands.
        Phone.set(w, "accuracy", (byte) 0); // no dodging the cannon, whose shot comes some ticks later
        b.phone.paint();
        b.waitMode("next warrior", 0);
        assertTrue(Battle.stat(e, "hp") < 350);
        assertTrue(Battle.stat(w, "hp") < 300);
        // 12 - 2 = 10.
        assertEquals("machine gun costs 2 AP", 10, Battle.stat(w, "ap"));
        // The soldier's 10 AP less 4 leaves 6.
        assertEquals("cannon costs 4 AP", 6, Battle.stat(e, "ap"));
        // actionState 2 means warrior 0 is done for this turn.
        assertEquals(2, Battle.stat(w, "actionState"));

        // With 1 HP, the next hit defeats the soldier.
        Phone.set(e, "hp", (short) 1);
        // baseDelay holds the SP that bounties are paid into.
        int sp = b.num("baseDelay");
        b.machineGunAt(0, 3, 2, 2);
        b.waitMode("defeated", 25);
        b.phone.paint();
        b.waitMode("next warrior", 0);
        assertEquals(1, Phone.num(e, "dead"));
        assertEquals(-1, b.code(2, 2));
        // This soldier's bounty is 6 SP.
        assertEquals("bounty", sp + 6, b.num("baseDelay"));
        assertEquals(1, b.num("defeats"));
    }

    @Test
    public void repairHealsAndRefillingRestoresAmmo()
    {
        Object hilda = b.player(2), kyle = b.player(3), naomi = b.player(4);
        Phone.set(hilda, "hp", (short) 100);
        // Kyle at (0,5) stays put and uses item 17 on Hilda at (0,4).
        b.moveAndUse(0, 5, 0, 5, 17);
        b.waitMode("targets", 5);
        b.fireAt(0, 4);
        b.waitMode("next warrior", 0);
        // 100 + (30% + 20%) × 400 = 300.
        assertEquals("30% and Kyle's 20% of 400", 300, Battle.stat(hilda, "hp"));
        // Kyle's full 11 AP less the repair's 2.
        assertEquals(11 - 2, Battle.stat(kyle, "ap"));
        assertEquals("one repair left", 1, ((byte[]) Phone.get(kyle, "itemSlots"))[1]);

        ((byte[]) Phone.get(hilda, "itemSlots"))[1] = 3;
        ((byte[]) Phone.get(naomi, "itemTypes"))[2] = 18;
        ((byte[]) Phone.get(naomi, "itemSlots"))[2] = 1;
        // Naomi moves to (1,4), beside Hilda, and uses item 18 from slot 2.
        b.moveAndUse(0, 6, 1, 4, 18);
        b.waitMode("targets", 5);
        b.fireAt(0, 4);
        b.waitMode("next warrior", 0);
        assertEquals("cannon ammo refilled", 12, ((byte[]) Phone.get(hilda, "itemSlots"))[1]);
        // The refill used up Naomi's only charge.
        assertEquals(0, ((byte[]) Phone.get(naomi, "itemSlots"))[2]);
    }

    @Test
    public void shortAPIsRefusedAndCombineAttackNeedsAffectionBesideWarriorZero()
    {
        Object w = b.player(0), eugene = b.player(1);
        // 1 AP is below the machine gun's cost of 2.
        Phone.set(w, "ap", (byte) 1);
        b.moveAndUse(0, 2, 0, 2, 0);
        assertEquals("Not enough AP.", b.get("message"));
        // The refused pick leaves the action menu open.
        assertEquals(1, b.mode());
        // The first 0 returns to the reach page and the second returns to the map.
        b.menuKey(KEY_0);
        b.waitMode("move undone", 3);
        b.phone.key(KEY_0);
        b.waitMode("map", 0);

        Phone.set(w, "ap", (byte) 12);
        b.fireAt(0, 3);
        b.waitMode("reach", 3);
        b.fireAt(0, 3);
        b.waitMode("action menu", 1);
        // Item 29 is the Combine Attack; Eugene's morale is still too low to offer it.
        assertFalse("no affection yet", contains((byte[]) b.get("actionQueue"), b.num("actionCount"), 29));
        b.menuKey(KEY_0);
        b.waitMode("move undone", 3);
        b.phone.key(KEY_0);
        b.waitMode("map", 0);

        Object e = b.enemy(0);
        b.place(e, 2, 3);
        Phone.set(eugene, "morale", (short) 30);
        b.fireAt(0, 3);
        b.waitMode("reach", 3);
        b.fireAt(0, 3);
        b.waitMode("action menu", 1);
        assertTrue(contains((byte[]) b.get("actionQueue"), b.num("actionCount"), 29));
        b.chooseItem(29);
        b.waitMode("targets", 5);
        b.fireAt(2, 3);
        b.waitMode("combine attack", 22);
        b.phone.paint();
        b.waitMode("next warrior", 0);
        assertTrue(Battle.stat(e, "hp") < 350);
        // specialApCosts[1] is 8, so 11 - 8 = 3.
        assertEquals("Eugene's full 11 AP less 8", 3, Battle.stat(eugene, "ap"));
        // Warrior 0 pays the same 8.
        assertEquals(12 - 8, Battle.stat(w, "ap"));
        assertEquals(1, Phone.num(eugene, "usedSpecial"));
    }

    private static boolean contains(byte[] queue, int count, int item)
    {
        // Only the first count entries are rows of the current menu.
        for (int i = 0; i < count; i++)
            if (queue[i] == item)
                return true;
        return false;
    }

    @Test
    public void endOfTurnRunsTheEnemyAndRestoresAP()
    {
        // With every warrior at 0 AP, each gets exactly the 8 that a new turn adds.
        for (int i = 0; i < 5; i++)
            Phone.set(b.player(i), "ap", (byte) 0);
        endTurn();
        b.phone.waitFor("enemy phase banner", () -> b.mode() == 12);
        b.phone.paint();
        assertTrue("the enemy attacked", sitOutEnemyTurn() > 0);
        b.waitMode("player turn", 0);
        assertEquals("turn 2", 2, b.num("turnNumber"));
        // Enemy 0 started at x 7.
        assertTrue("the soldier came closer", Battle.stat(b.enemy(0), "tileX") < 7);
        for (int i = 0; i < 5; i++)
            if (Phone.num(b.player(i), "dead") == 0)
                assertEquals("8 AP back", 8, Battle.stat(b.player(i), "ap"));
    }

    @Test
    public void counterMenuOffersDefenseAndIdle()
    {
        Object w = b.player(0), e = b.enemy(0);
        aloneBesideSoldier(e);
        endTurn();
        b.phone.waitFor("enemy attack", () -> b.mode() == 19);
        // 27 is Defense.
        assertEquals("Defense by default", 27, b.num("activeAction"));
        b.phone.key(Phone.FIRE);
        b.waitMode("counter menu", 4);
        assertTrue(contains((byte[]) b.get("actionQueue"), b.num("actionCount"), 27));
        // 28 is Idle, and -1 means no counter.
        b.chooseItemInCounterMenu(28);
        b.waitMode("versus", 19);
        assertEquals("Idle: no counter", -1, b.num("activeAction"));
        int ap = Battle.stat(w, "ap");
        b.phone.key(Phone.FIRE);
        sitOutEnemyTurn();
        b.waitMode("player turn", 0);
        // 12 is warrior 0's full AP, which caps the 8 a new turn adds.
        assertEquals(Math.min(12, ap + 8), Battle.stat(w, "ap"));
    }

    @Test
    public void topViewUnitInfoAndPauseTabs()
    {
        // STAR toggles the top view off and on.
        b.phone.key(Phone.STAR);
        assertEquals(0, b.num("helpShown"));
        b.phone.key(Phone.STAR);
        assertEquals(1, b.num("helpShown"));
        b.phone.paint();
        // Enemy 0 stands at (7,3), so firing on it opens its info.
        b.fireAt(7, 3);
        b.waitMode("unit info", 2);
        b.phone.paint();
        b.phone.key(Phone.RIGHT);
        assertEquals("WEAPON page", 1, b.num("cursorX"));
        b.phone.paint();
        b.phone.key(Phone.FIRE);
        b.waitMode("map", 0);
        b.fireAt(3, 5);
        b.waitMode("pause tabs", 8);
        for (int tab = 1; tab < 4; tab++)
        {
            b.phone.key(Phone.RIGHT);
            assertEquals(tab, b.num("cursorX2"));
            b.phone.paint();
        }
        // The last tab's first line asks for confirmation, and RIGHT_SOFT returns to the map.
        assertEquals("Are you sure to", ((String[]) b.get("menuItems"))[0]);
        b.phone.key(Phone.RIGHT_SOFT);
        b.waitMode("map", 0);
    }

    @Test
    public void defeatingTheDemonWinsAndRecruitsRegina()
    {
        Object eugene = b.player(1), demon = b.enemy(4);
        // This puts the Demon within the machine gun range of warrior 1 at (0,3).
        b.place(demon, 2, 3);
        Phone.set(demon, "hp", (short) 1);
        hitsAlways(eugene);
        b.machineGunAt(0, 3, 2, 3);
        b.waitMode("results", 23);
        b.phone.paint();
        assertEquals(1, b.num("clearedCount"));
        assertTrue(b.num("rankScore") > 0);
        b.phone.key(Phone.FIRE);
        b.waitMode("Regina's words", 26);
        b.phone.paint();
        // Slot 7 is set once Regina joins.
        assertTrue(((boolean[]) b.get("canAttackSlots"))[7]);
        b.phone.key(Phone.FIRE);
        b.phone.waitFor("stage map", () -> b.num("phase") == 2 && b.mode() == 14);
        // After a clear, the stage map cursor moves on to the next stage.
        assertEquals("stage 2 chosen", 1, b.num("cursorX"));
        assertArrayEquals(new boolean[] { true, false, false, false, false, false, false, false }, (boolean[]) b.get("cleared"));
    }

    @Test
    public void losingWarriorZeroFailsTheStage()
    {
        Object w = b.player(0), e = b.enemy(0);
        aloneBesideSoldier(e);
        // With 1 HP, the soldier's first sure hit defeats warrior 0.
        Phone.set(w, "hp", (short) 1);
        endTurn();
        sitOutEnemyTurn();
        b.waitMode("loss words", 26);
        assertEquals(6, b.num("frameSet"));
        b.phone.key(Phone.FIRE);
        b.waitMode("mission failed", 24);
        b.phone.paint();
        b.phone.key(Phone.FIRE);
        b.phone.waitFor("stage map again", () -> b.num("phase") == 2 && b.mode() == 14);
        assertEquals("Retry", 0, b.num("cursorX"));
        assertEquals(1, ((byte[]) b.get("continuesLeft"))[0]);

        synchronized (b.phone.canvas)
        {
            // Setting the phase and calling applyAction under the canvas lock keeps the change
            // between ticks of the game thread.
            Phone.set(b.screen, "phase", (byte) 0);
            Phone.call(b.screen, "applyAction", (byte) 24);
        }
        b.phone.keys(Phone.DOWN, Phone.FIRE);
        b.phone.waitState(3);
    }

    @Test
    public void rangeShapesAndHitAndDamageRules()
    {
        Object s = b.screen;
        Phone.set(s, "selectedUnit", b.player(0));
        // The arguments are the target x and y, the shooter x and y, the item id and a flag; item
        // 0 is the machine gun.
        assertTrue("machine gun 3 cells", (Boolean) Phone.call(s, "isTargetInRange", 3, 2, 0, 2, 0, false));
        assertTrue("diagonal counts", (Boolean) Phone.call(s, "isTargetInRange", 2, 3, 0, 2, 0, false));
        assertFalse("beyond 3", (Boolean) Phone.call(s, "isTargetInRange", 4, 2, 0, 2, 0, false));
        assertFalse("not its own cell", (Boolean) Phone.call(s, "isTargetInRange", 0, 2, 0, 2, 0, false));
        // Item 2 is the cannon, which reaches only along a line, from 2 to 4 cells.
        assertTrue("cannon 2 to 4 in a line", (Boolean) Phone.call(s, "isTargetInRange", 4, 2, 0, 2, 2, false));
        assertFalse("cannon minimum 2", (Boolean) Phone.call(s, "isTargetInRange", 1, 2, 0, 2, 2, false));
        assertFalse("cannon only in a line", (Boolean) Phone.call(s, "isTargetInRange", 2, 3, 0, 2, 2, false));
        Phone.set(s, "selectedUnit", b.player(2));
        // Hilda's machine gun reaches a fourth cell.
        assertTrue("Hilda's attack sphere + 1", (Boolean) Phone.call(s, "isTargetInRange", 4, 2, 0, 2, 0, false));

        assertEquals("16 at Atk 20", 22, Phone.call(s.getClass(), "scaleByLevel", 0, (byte) 20));
        assertEquals("45 at Atk 30", 72, Phone.call(s.getClass(), "scaleByLevel", 2, (byte) 30));

        Object w = b.player(0), e = b.enemy(0);
        b.place(e, 2, 2);
        Phone.set(s, "selectedUnit", w);
        Phone.set(s, "targetUnit", e);
        // turnSide is set before the hit chance calls, since they read it.
        Phone.set(s, "turnSide", (byte) 3);
        // 100 + machine gun 10 + Spd 25 - Spd 0 - distance 2 * 3
        assertEquals((byte) 100, Phone.call(s, "computeHitChance", (byte) 0, w, e, false));
        // 100 - cannon 10 + Spd 0 - Spd 25 - 6, and 10 less near Eugene's Leadership
        assertEquals((byte) 49, Phone.call(s, "computeHitChance", (byte) 2, e, w, true));
    }
}
