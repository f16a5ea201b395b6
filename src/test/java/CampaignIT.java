/*
 * Tests the campaign layer around the battles: spending SP in the parade shop, the rule each of
 * the eight stages uses to decide a win or a loss, and the final stage's ending, credits and
 * return to the title. Each test builds a Battle and changes game fields through Phone's
 * reflection helpers, mostly while holding the canvas monitor that Phone.waitFor and paint also
 * take. It then checks modes, field values or the code returned by evaluateOutcome, which the
 * assertions read as 2 going on, 0 won and 1 lost. The After hook ends the MIDlet after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The campaign around the battles: the parade's shop, each mission's rule and the endings. */
public class CampaignIT
{
    private Battle b;

    @After
    public void stop()
    {
        b.phone.stop();
    }

    /**
     * Runs the screen's evaluateOutcome while holding the canvas monitor, so it never overlaps a
     * waitFor check or a paint, and narrows the returned Number to an int.
     */
    private int outcome()
    {
        synchronized (b.phone.canvas)
        {
            return ((Number) Phone.call(b.screen, "evaluateOutcome")).intValue();
        }
    }

    /** Loads the stage the way the launch from the parade does. */
    private void load(int stage)
    {
        synchronized (b.phone.canvas)
        {
            // currentStage is static, so it is set on the screen's class. setState gets a byte
            // because Phone.call matches a method only by its name and argument count, and the
            // boxed value must still fit the parameter.
            Phone.set(b.screen.getClass(), "currentStage", stage);
            Phone.call(b.screen, "setState", (byte) 0);
        }
    }

    /** Marks every enemy of that kind (or rank 5, the Ultimate Dynamiter, for -5) defeated. */
    private void defeat(int kind)
    {
        // Only the dead flag is set and hp is left alone. With -5 the match is on rank instead of
        // kind, and null slots in the array are skipped.
        Object[] enemies = (Object[]) b.get("enemyUnits");
        for (int i = 0; i < enemies.length; i++)
            if (enemies[i] != null && (kind == -5 ? Battle.stat(enemies[i], "rank") == 5 : Battle.stat(enemies[i], "kind") == kind))
                Phone.set(enemies[i], "dead", true);
    }

    private void selectShopItem(int item)
    {
        // At most 12 RIGHT presses are made, so an item that cannot be reached fails the assert
        // below instead of looping forever.
        for (int i = 0; i < 12 && b.num("actionItem") != item; i++)
            b.phone.key(Phone.RIGHT);
        assertEquals(item, b.num("actionItem"));
    }

    @Test
    public void upgradeAndPurchaseCostSPAndReachTheBattle()
    {
        b = new Battle(false);
        Object w = b.player(0);
        int maxHp = Battle.stat(w, "maxHp");
        // Three RIGHT and two FIRE presses open mode 3. From here on, baseDelay is checked as the
        // SP balance, which starts at 50.
        b.phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        assertEquals("UPGRADE tab", 3, b.mode());
        assertEquals(50, b.num("baseDelay"));

        // Buying item 24 for 30 SP leaves 50 - 30 = 20, sets hpLevel to 1 and raises maxHp.
        selectShopItem(24);
        b.phone.key(Phone.FIRE);
        assertEquals("HP level 1 costs 30", 20, b.num("baseDelay"));
        assertEquals(1, Battle.stat(w, "hpLevel"));
        int upgraded = Battle.stat(w, "maxHp");
        assertTrue(upgraded > maxHp);

        // Item 20 costs 80 SP, so with 20 SP the purchase is refused: the mode stays 3 and the
        // balance stays 20.
        selectShopItem(20);
        b.phone.key(Phone.FIRE);
        assertEquals("80 SP refused", 3, b.mode());
        assertEquals(20, b.num("baseDelay"));

        // With SP raised to 200, the same FIRE goes on through slot choice (6) and confirm (13).
        // Paying leaves 200 - 80 = 120, and type 20 lands in itemTypes[3].
        Phone.set(b.screen, "baseDelay", 200);
        b.phone.key(Phone.FIRE);
        assertEquals("slot choice", 6, b.mode());
        b.phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals("confirm", 13, b.mode());
        b.phone.key(Phone.FIRE);
        assertEquals(120, b.num("baseDelay"));
        assertEquals(20, ((byte[]) Phone.get(w, "itemTypes"))[3]);

        b.phone.keys(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        // Once phase 0 and mode 9 are reached, hp equals the upgraded maxHp and the bought item is
        // still in its slot.
        b.phone.waitFor("objectives", () -> b.num("phase") == 0 && b.mode() == 9);
        assertEquals("repaired to the upgraded HP", upgraded, Battle.stat(w, "hp"));
        assertEquals(20, ((byte[]) Phone.get(w, "itemTypes"))[3]);
    }

    @Test
    public void eachMissionIsWonAndLostByItsRule()
    {
        b = new Battle();
        // Holds the kind to defeat for each stage. Entries 4 and 5 are 0 because those stages are
        // won another way: every army unit reaching column 30, or the turn reaching 13.
        int[] summits = { 10, 11, 12, 13, 0, 0, 14, 14 };
        for (int stage = 0; stage < 8; stage++)
        {
            load(stage);
            // Every freshly loaded stage must start out as going on.
            assertEquals("stage " + stage + " goes on", 2, outcome());
            if (stage == 4)
            {
                boolean[] army = (boolean[]) b.get("armySlots");
                for (int i = 0; i < 9; i++)
                    if (army[i])
                        Phone.set(b.player(i), "tileX", 30);
            }
            else if (stage == 5)
                Phone.set(b.screen, "turnNumber", 13);
            else
                defeat(summits[stage]);
            // On stage 1, defeating kind 11 alone is not enough. The win also needs battleTurn at
            // 1 before kind 6 is marked defeated.
            if (stage == 1)
            {
                assertEquals("Teresa not saved yet", 2, outcome());
                Phone.set(b.screen, "battleTurn", 1);
                defeat(6);
            }
            if (stage == 7)
            {
                assertEquals("the Ultimate Dynamiter stands", 2, outcome());
                defeat(-5);
            }
            assertEquals("stage " + stage + " won", 0, outcome());

            // Reloading resets the stage, and a dead warrior 0 turns every stage into a loss.
            load(stage);
            Phone.set(b.player(0), "dead", true);
            assertEquals("stage " + stage + " lost with warrior 0", 1, outcome());
        }

        // The order matters here: with battleTurn still 0, a defeated kind 6 is a loss. Once
        // battleTurn is 1, the same dead flag only keeps the stage going.
        load(1);
        defeat(6);
        assertEquals("Teresa defeated before she is saved", 1, outcome());
        Phone.set(b.screen, "battleTurn", 1);
        assertEquals("Teresa saved", 2, outcome());

        load(5);
        Phone.set(b.player(1), "dead", true);
        assertEquals("Eugene defeated", 1, outcome());

        load(7);
        // With the gates opened on turn 3, turn 9 (6 after) still goes on, and turn 10 (7 after)
        // is lost.
        Phone.set(b.screen.getClass(), "gatesOpenedTurn", 3);
        Phone.set(b.screen, "turnNumber", 9);
        assertEquals("6 turns after the gateways", 2, outcome());
        Phone.set(b.screen, "turnNumber", 10);
        assertEquals("the Ultimate Dynamiter explodes", 1, outcome());

        // Every enemy is pushed to at least column 24, then decideAction runs for the first enemy
        // on the enemy side (sidePhase 1). That must open the gates, which the next assert reads
        // as battleTurn 2.
        load(7);
        Object[] enemies = (Object[]) b.get("enemyUnits");
        for (int i = 0; i < enemies.length; i++)
            if (enemies[i] != null && Battle.stat(enemies[i], "tileX") < 24)
                Phone.set(enemies[i], "tileX", 24);
        synchronized (b.phone.canvas)
        {
            Phone.set(b.screen.getClass(), "sidePhase", (byte) 1);
            Phone.set(b.screen, "battleTurn", 1);
            Phone.set(b.screen, "selectedUnit", enemies[0]);
            Phone.call(b.screen, "decideAction");
        }
        assertEquals("the last enemy past column 24 opens the gateways", 2, b.num("battleTurn"));
        Phone.set(b.screen, "turnNumber", 8);
        // With the gates now opened by play and not by the static field, turn 8 is already a loss.
        assertEquals("the Ultimate Dynamiter explodes 7 turns later", 1, outcome());
    }

    @Test
    public void theLastWinEndsByTheLeadersMoraleThenCreditsAndTitle()
    {
        b = new Battle();
        synchronized (b.phone.canvas)
        {
            // Sets up stage 7 with seven stages cleared, then action 23 brings up the results
            // (mode 23). The leader's morale of 76 decides which ending follows.
            Phone.set(b.screen.getClass(), "currentStage", 7);
            Phone.set(b.screen, "clearedCount", 7);
            Phone.call(b.screen, "applyAction", (byte) 23);
            Phone.set(b.player(7), "morale", (short) 76);
        }
        b.waitMode("results", 23);
        b.phone.key(Phone.FIRE);
        b.phone.waitFor("ending", () -> b.num("phase") == 2 && b.mode() == 7);
        // Confirming the results counts the eighth clear and moves to phase 2, mode 7.
        assertEquals(8, b.num("clearedCount"));
        b.phone.paint();
        // With morale at 75, entering state 2 again shows mode 8 in place of 7.
        Phone.set(b.player(7), "morale", (short) 75);
        synchronized (b.phone.canvas)
        {
            Phone.call(b.screen, "setState", (byte) 2);
        }
        assertEquals("the other ending", 8, b.mode());
        b.phone.paint();
        // Forcing scrollOffset to the length of menuItems ends each scrolling page: the first time
        // leads to the credits (mode 10), the second back to the title (state 3).
        Phone.set(b.screen, "scrollOffset", ((String[]) b.get("menuItems")).length);
        b.waitMode("credits", 10);
        Phone.set(b.screen, "scrollOffset", ((String[]) b.get("menuItems")).length);
        b.phone.waitState(3);
    }
}
