/*
 * Drives the main menu down five entries from the first, opens the exit confirmation with fire and
 * accepts it with the left soft key, then waits until the MIDlet has cleared its static instance.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void confirmedExitDestroysTheMidlet()
    {
        Phone.startToMainMenu(false);
        for (int i = 0; i < 5; i++)
        {
            Phone.press(Phone.action(Canvas.DOWN));
        }
        Phone.press(Phone.action(Canvas.FIRE));
        assertTrue(Phone.flag("exitConfirmActive"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> MainMIDlet.instance == null);
    }
}
