/*
 * Tests the title menu's SETTINGS, INSTRUCTIONS, ABOUT and exit entries. Before each test, the
 * record stores are wiped, the MIDlet is started and the sound prompt is answered with RIGHT_SOFT,
 * which leads to the title (state 3). Menu contents and selection are read by reflection from the
 * current state's screen, and sound and vibration from static methods of SoundManager.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The title menu's jobs, each from a fresh start answered "no sound".
 */
public class MenuIT
{
    private Phone phone;

    @Before
    public void start()
    {
        Phone.wipe();
        phone = Phone.start();
        phone.toTitle();
    }

    @After
    public void stop()
    {
        phone.stop();
    }

    private Object menu()
    {
        return phone.screen();
    }

    private String[] items()
    {
        return (String[]) Phone.get(menu(), "items");
    }

    private boolean sound()
    {
        // SoundManager is loaded through the MIDlet's class loader, and Phone.call with a Class
        // invokes the static method.
        return (Boolean) Phone.call(phone.type("SoundManager"), "isSoundEnabled");
    }

    private boolean vibration()
    {
        return (Boolean) Phone.call(phone.type("SoundManager"), "isVibrationEnabled");
    }

    @Test
    public void settingsApplyOnLeavingAndOutliveARestart()
    {
        phone.choose("SETTINGS");
        phone.waitState(4);
        phone.paint();
        // After the no-sound answer, the settings list starts with sound off and vibration on.
        assertArrayEquals(new String[] { "Sound Off", "Vibration" }, items());
        phone.key(Phone.RIGHT_SOFT);
        phone.waitState(3);
        assertEquals("leaving unchanged keeps sound off", false, sound());
        phone.choose("SETTINGS");
        phone.waitState(4);
        // FIRE toggles sound, then DOWN and FIRE toggle vibration. The labels change at once, but
        // the sound setting only takes effect on leaving with RIGHT_SOFT.
        phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertArrayEquals(new String[] { "Sound On", "Vibration Off" }, items());
        assertEquals("applied only on leaving", false, sound());
        phone.key(Phone.RIGHT_SOFT);
        phone.waitState(3);
        assertEquals(true, sound());
        assertEquals(false, vibration());

        // After a restart without a wipe, both settings are read back from the record stores kept
        // in files.
        phone.stop();
        phone = Phone.start();
        assertEquals(true, sound());
        assertEquals("read back from GameEffect", false, vibration());
        // This time the prompt is answered with LEFT_SOFT, which passes through state 2 before
        // FIRE reaches the title.
        phone.key(Phone.LEFT_SOFT);
        phone.waitState(2);
        phone.key(Phone.FIRE);
        phone.waitState(3);
        phone.choose("SETTINGS");
        phone.waitState(4);
        assertArrayEquals(new String[] { "Sound", "Vibration Off" }, items());
    }

    @Test
    public void instructionsTurnSevenPagesAndScroll()
    {
        phone.choose("INSTRUCTIONS");
        phone.waitState(8);
        int rows = Phone.num(menu(), "visibleRows");
        for (int page = 0; page < 7; page++)
        {
            assertEquals(page, Phone.num(menu(), "page"));
            phone.paint();
            int lines = items().length;
            // This is how far the selection can go: two DOWN presses, capped by the lines hidden
            // below the visible rows. For example, 10 lines in 8 rows gives 2, and 5 lines in 8
            // rows gives 0.
            int down = Math.min(2, Math.max(0, lines - rows));
            phone.keys(Phone.DOWN, Phone.DOWN);
            assertEquals(down, Phone.num(menu(), "selected"));
            phone.key(Phone.UP);
            assertEquals(Math.max(0, down - 1), Phone.num(menu(), "selected"));
            phone.key(Phone.RIGHT);
        }
        // RIGHT on the last page does nothing, while LEFT turns back a page and resets the
        // selection to 0.
        assertEquals("no page after the seventh", 6, Phone.num(menu(), "page"));
        phone.key(Phone.LEFT);
        assertEquals(5, Phone.num(menu(), "page"));
        assertEquals(0, Phone.num(menu(), "selected"));
        phone.key(Phone.RIGHT_SOFT);
        phone.waitState(3);
    }

    @Test
    public void aboutShowsStudioAndManifestVersion()
    {
        phone.choose("ABOUT");
        phone.waitState(9);
        phone.paint();
        assertEquals(Arrays.asList("Example Studio", "Heart of Mechanics", "1.0.0"), Arrays.asList(items()).subList(0, 3));
        phone.key(Phone.RIGHT_SOFT);
        phone.waitState(3);
    }

    @Test
    public void exitEndsTheMidlet()
    {
        phone.key(Phone.RIGHT_SOFT);
        // Polls for up to 50 × 100 ms for the MIDlet to end.
        for (int i = 0; i < 50 && !phone.ended(); i++)
            Phone.sleep(100);
        assertTrue(phone.ended());
    }
}
