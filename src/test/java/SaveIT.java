/*
 * Tests the two save paths, each checked after a full MIDlet restart without wiping the record
 * stores. One save is made from the pause tabs mid-battle and restored by CONTINUE; the other is
 * made by winning stage 1 and restored by LOAD GAME. Before saving, each test changes fields to
 * unusual values so the restored screen shows that they were stored and read back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The record stores "s" (saved from the pause tabs in battle, read by CONTINUE) and "i" (saved
 * when a stage is won, read by LOAD GAME), each read back after a restart of the MIDlet.
 */
public class SaveIT
{
    private Phone phone;

    @After
    public void stop()
    {
        phone.stop();
    }

    /** Restarts the MIDlet, takes the title menu's entry and waits for the battle screen's phase. */
    private Object restartAndChoose(String entry, int phase)
    {
        // Stops the running MIDlet before starting a new one. The wait covers both the phase and
        // at least 79 loaded images, so the checks run on a fully loaded screen.
        phone.stop();
        phone = Phone.start();
        phone.toTitle();
        phone.choose(entry);
        phone.waitState(11);
        final Object screen = phone.screen();
        phone.waitFor("phase " + phase, () -> Phone.num(screen, "phase") == phase && Phone.num(screen, "imagesLoaded") >= 79);
        return screen;
    }

    @Test
    public void continueAndLoadGameDoNothingWithoutASave()
    {
        // After a wipe there are no stores, so CONTINUE and LOAD GAME leave the title in state 3
        // even after 500 ms.
        Phone.wipe();
        phone = Phone.start();
        phone.toTitle();
        phone.choose("CONTINUE");
        Phone.sleep(500);
        assertEquals(3, phone.state());
        phone.key(Phone.LEFT);
        phone.choose("LOAD GAME");
        Phone.sleep(500);
        assertEquals(3, phone.state());
    }

    @Test
    public void battleSavedFromThePauseTabsComesBackOnContinue()
    {
        Battle b = new Battle();
        phone = b.phone;
        b.toMap();
        Object w = b.player(0), eugene = b.player(1), e = b.enemy(0);
        // Moves warrior 0 from (0,2) to (2,2) and ends its action back on the map, so the save
        // must keep its new cell, its action state and its ap.
        b.fireAt(0, 2);
        b.waitMode("reach", 3);
        b.fireAt(2, 2);
        b.waitMode("action menu", 1);
        b.menuKey(Phone.FIRE);
        b.waitMode("map", 0);
        Phone.set(e, "hp", (short) 123);
        Object naomi = b.player(4);
        synchronized (b.phone.canvas)
        {
            Phone.set(naomi, "hp", (short) 0);
            Phone.set(naomi, "dead", true);
            ((short[]) b.get("tileCodes"))[6 * 16] = -1;
        }
        Phone.set(b.screen, "baseDelay", 77);
        ((byte[]) Phone.get(eugene, "itemSlots"))[1] = 5;
        b.fireAt(3, 5);
        b.waitMode("pause tabs", 8);
        // In the pause tabs, RIGHT, UP and FIRE save the game. cursorX2 reaching 4 is the message
        // shown after saving.
        b.phone.keys(Phone.RIGHT, Phone.UP, Phone.FIRE);
        assertEquals("The game is saved.", 4, b.num("cursorX2"));

        Object s = restartAndChoose("CONTINUE", 0);
        assertEquals(0, ((Number) Phone.get(s.getClass(), "currentStage")).intValue());
        assertEquals(77, Phone.num(s, "baseDelay"));
        assertEquals(1, Phone.num(s, "turnNumber"));
        assertEquals("the name", "a", ((String[]) Phone.get(phone.type("data.GameStrings"), "pilotNames"))[0]);
        assertArrayEquals(new boolean[] { true, true, true, true, true, false, false, false, false }, (boolean[]) Phone.get(s, "armySlots"));
        Object[] players = (Object[]) Phone.get(s, "playerUnits"), enemies = (Object[]) Phone.get(s, "enemyUnits");
        assertEquals(2, Phone.num(players[0], "tileX"));
        assertEquals(2, Phone.num(players[0], "actionState"));
        assertEquals(Phone.num(w, "ap"), Phone.num(players[0], "ap"));
        assertEquals(5, ((byte[]) Phone.get(players[1], "itemSlots"))[1]);
        assertEquals(123, Phone.num(enemies[0], "hp"));
        assertEquals("a defeated warrior stays defeated", 1, Phone.num(players[4], "dead"));
        short[] codes = (short[]) Phone.get(s, "tileCodes");
        // Map indices are row × 16 + column: the cell at (2,2) now holds warrior 0's code, and its
        // old cell at (0,2) is empty (-1).
        assertEquals("warrior 0 on the map where it was", 31, codes[2 * 16 + 2]);
        assertEquals(-1, codes[2 * 16 + 0]);
    }

    @Test
    public void stageClearSaveComesBackOnLoadGame()
    {
        Battle b = new Battle();
        phone = b.phone;
        b.toMap();
        Object w = b.player(0), eugene = b.player(1), demon = b.enemy(4);
        // Power level and attack are raised before the stage is won, so the stage-clear save must
        // carry them.
        Phone.set(w, "powerLevel", (byte) 2);
        Phone.set(w, "attack", (byte) 29);
        // The enemy at index 4 is placed at (2,3) with 1 hp, and the unit at index 1 gets accuracy
        // 100. The machine-gun attack then ends stage 1 with the results (mode 23).
        b.place(demon, 2, 3);
        Phone.set(demon, "hp", (short) 1);
        Phone.set(eugene, "accuracy", (byte) 100);
        b.machineGunAt(0, 3, 2, 3);
        b.waitMode("results", 23);
        b.phone.key(Phone.FIRE);
        b.waitMode("Regina's words", 26);
        // The SP balance at mode 26, after the results, is what the stage-clear save must bring
        // back.
        int sp = b.num("baseDelay");

        Object s = restartAndChoose("LOAD GAME", 2);
        // LOAD GAME opens the stage map (mode 14) with cursorX 1, the second stage, already
        // chosen.
        phone.waitFor("stage map", () -> Phone.num(s, "mode") == 14);
        assertEquals("stage 2 chosen", 1, Phone.num(s, "cursorX"));
        assertEquals(1, Phone.num(s, "clearedCount"));
        assertTrue(((boolean[]) Phone.get(s, "cleared"))[0]);
        assertEquals(sp, Phone.num(s, "baseDelay"));
        assertTrue("Regina joined", ((boolean[]) Phone.get(s, "canAttackSlots"))[7]);
        Object loaded = ((Object[]) Phone.get(s, "playerUnits"))[0];
        assertEquals(2, Phone.num(loaded, "powerLevel"));
        assertEquals(29, Phone.num(loaded, "attack"));
    }
}
