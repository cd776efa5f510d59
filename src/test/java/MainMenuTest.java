/*
 * Checks three main-menu behaviours on one MIDlet, started once with sound on. The sound settings
 * turn music off with left and back on with right. The help text has known content, scrolls and
 * closes. A pause overlay is raised by hideNotify. The tests share the running canvas, so each one
 * moves the cursor back up as many times as it moved down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each test starts and ends on the main menu's first entry.
 */
public class MainMenuTest
{
    @BeforeClass
    public static void startWithSound()
    {
        Phone.startToMainMenu(true);
    }

    /**
     * Presses one key the given number of times; a count of zero or less presses nothing.
     */
    private static void moveMenu(int key, int times)
    {
        for (int i = 0; i < times; i++)
        {
            Phone.press(key);
        }
    }

    @Test
    public void soundPromptAndSettingsTurnMusicOnAndOff()
    {
        assertTrue(Phone.flag("soundOn"));
        // The fourth entry opens the sound settings.
        moveMenu(Phone.action(Canvas.DOWN), 3);
        Phone.press(Phone.action(Canvas.FIRE));
        assertTrue(Phone.flag("soundMenuActive"));
        Phone.press(Phone.action(Canvas.LEFT));
        assertFalse(Phone.flag("soundOn"));
        Phone.press(Phone.action(Canvas.RIGHT));
        assertTrue(Phone.flag("soundOn"));
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Phone.flag("soundMenuActive"));
        moveMenu(Phone.action(Canvas.UP), 3);
    }

    @Test
    public void helpShowsTheHelpTextScrollsAndCloses()
    {
        moveMenu(Phone.action(Canvas.DOWN), 4);
        Phone.press(Phone.action(Canvas.FIRE));
        assertTrue(Phone.flag("textScreenActive"));
        // textLines holds the help screen's lines, and the first line is its title; the lines are
        // joined so a phrase can be found wherever a line break falls.
        String[] lines = (String[]) Phone.get("textLines");
        assertEquals("按键说明", lines[0]);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++)
        {
            text.append(lines[i]);
        }
        assertTrue(text.toString().contains("右软键：返回"));
        assertTrue(text.toString().contains("游戏说明"));
        // One down scrolls off the top. Three ups after it leave the scroll at 0, so scrolling
        // does not go past the top.
        Phone.press(Phone.action(Canvas.DOWN));
        assertTrue(((Integer) Phone.get("textScroll")).intValue() > 0);
        moveMenu(Phone.action(Canvas.UP), 3);
        assertEquals(0, ((Integer) Phone.get("textScroll")).intValue());
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Phone.flag("textScreenActive"));
        moveMenu(Phone.action(Canvas.UP), 4);
    }

    @Test
    public void pauseScreenLiftsOnZero()
    {
        // hideNotify raises the overlay. Neither showNotify nor fire lifts it, and the screen
        // stays in state 4, the main menu; the 0 key lifts it.
        Phone.canvas.hideNotify();
        assertTrue(Phone.flag("pauseOverlay"));
        Phone.canvas.showNotify();
        Phone.press(Phone.action(Canvas.FIRE));
        assertTrue(Phone.flag("pauseOverlay"));
        assertEquals(4, Phone.state());
        Phone.press('0');
        assertFalse(Phone.flag("pauseOverlay"));
    }
}
