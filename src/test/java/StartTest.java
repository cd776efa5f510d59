/*
 * Follows a fresh start through states 0 to 3, checking the logo and background images are loaded.
 * Fire and a right-soft answer to the sound prompt then reach the main menu, state 4, with its
 * first entry selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest
{
    @Test
    public void logosSplashSoundPromptThenMainMenu()
    {
        Phone.start();
        Phone.waitForState(0);
        assertNotNull(Phone.get("logoImage"));
        Phone.waitForState(1);
        Phone.waitForState(2);
        Phone.waitForState(3);
        assertNotNull(Phone.get("backgroundImage"));
        Phone.press(Phone.action(Canvas.FIRE));
        Phone.waitForState(11);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(4);
        assertNotNull(Phone.get("menuItemImage"));
        assertEquals(0, ((Integer) Phone.get("mainMenuIndex")).intValue());
    }
}
