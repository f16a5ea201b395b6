/*
 * Tests the pause menu of stage 1, reached by RIGHT_SOFT and by the canvas's hideNotify. Each test
 * reaches the map through Battle.toMap and checks that every way out of the pause returns to the
 * same battle screen object (state 11) without resetting it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Pausing the first stage's battle, by the right soft key and by the phone hiding the game.
 */
public class PauseIT
{
    private Battle b;

    @Before
    public void start()
    {
        b = new Battle();
        b.toMap();
    }

    @After
    public void stop()
    {
        b.phone.stop();
    }

    private String[] items()
    {
        return (String[]) Phone.get(b.phone.screen(), "items");
    }

    @Test
    public void pauseSettingsAndTitleAllLeadBackToTheSameBattle()
    {
        // RIGHT_SOFT on the map opens the pause menu (state 6), whose items are filled in by
        // painting.
        b.phone.key(Phone.RIGHT_SOFT);
        b.phone.waitState(6);
        b.phone.paint();
        assertArrayEquals(new String[] { "Resume Game", "Settings", "Back to Title" }, items());
        b.phone.key(Phone.FIRE);
        b.phone.waitState(11);
        // assertSame shows that resuming reuses the paused screen instead of building a new
        // battle.
        assertSame(b.screen, b.phone.screen());
        assertEquals(0, b.mode());

        b.phone.key(Phone.RIGHT_SOFT);
        b.phone.waitState(6);
        // The Settings entry leads to state 5, and its first FIRE turns sound on. Leaving must
        // restart track 4.
        b.phone.keys(Phone.DOWN, Phone.FIRE);
        b.phone.waitState(5);
        b.phone.paint();
        b.phone.key(Phone.FIRE);
        assertEquals("Sound On", items()[0]);
        b.phone.key(Phone.RIGHT_SOFT);
        b.phone.waitState(6);
        assertEquals("the battle music plays again", 4, Phone.num(b.phone.type("SoundManager"), "currentTrack"));

        // Back to Title offers RESUME GAME, which again returns to the same screen with its phase
        // and warrior 0's column unchanged.
        b.phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        b.phone.waitState(3);
        assertEquals("RESUME GAME", items()[0]);
        b.phone.key(Phone.FIRE);
        b.phone.waitState(11);
        assertSame(b.screen, b.phone.screen());
        assertEquals(0, b.num("phase"));
        assertEquals(0, Phone.num(b.player(0), "tileX"));
    }

    @Test
    public void phoneHidingTheGamePausesIt()
    {
        synchronized (b.phone.canvas)
        {
            // hideNotify is called directly under the canvas monitor, just as when the phone hides
            // the game, and it must open the pause menu.
            Phone.call(b.phone.canvas, "hideNotify");
        }
        b.phone.waitState(6);
        b.phone.key(Phone.FIRE);
        b.phone.waitState(11);
        assertSame(b.screen, b.phone.screen());
    }
}
