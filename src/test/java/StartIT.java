/*
 * Walks a freshly started phone from state 0 through states 1, 2 and 3 with soft-key and fire
 * presses. After each step it checks the reported state, or paints and checks that enough white
 * appears where prompt, menu and soft-key text should be.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

public class StartIT
{
    private Phone phone;

    @After
    public void stop()
    {
        // Runs after each test, even a failing one, so the phone is stopped.
        phone.stop();
    }

    @Test
    public void soundPromptLeadsThroughLogoToReadableTitleMenu()
    {
        Phone.wipe();
        phone = Phone.start();
        assertEquals(0, phone.state());
        assertTrue("prompt text", phone.count(phone.paint(), 0xffffff, 20, 50, 88, 12) > 20);
        phone.key(Phone.LEFT_SOFT);
        assertEquals(1, phone.state());
        phone.paint();
        // No key press precedes state 2, so the test waits for it.
        phone.waitState(2);
        phone.paint();
        phone.key(Phone.FIRE);
        phone.waitState(3);
        Image title = phone.paint();
        // Reads the current screen's items array through Phone.get.
        assertEquals("NEW GAME", ((String[]) Phone.get(phone.screen(), "items"))[0]);
        assertTrue("menu entry text", phone.count(title, 0xffffff, 30, 100, 68, 10) > 20);
        assertTrue("soft key labels", phone.count(title, 0xffffff, 0, 117, 128, 11) > 20);
    }
}
