import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartIT
{
    @Test
    public void soundPromptLeadsThroughLogoToTitleMenu()
    {
        Phone.wipe();
        Phone phone = Phone.start();
        assertEquals(0, phone.state());
        phone.paint();
        phone.key(Phone.LEFT_SOFT);
        assertEquals(1, phone.state());
        phone.paint();
        phone.waitState(2);
        phone.paint();
        phone.key(Phone.FIRE);
        phone.waitState(3);
        phone.paint();
        assertEquals("NEW GAME", ((String[]) Phone.get(phone.screen(), "items"))[0]);
    }
}
