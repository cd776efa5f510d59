/*
 * Boots MainMIDlet in MicroEmulator's headless host with an in-memory record store and keeps the
 * current ChessCanvas in a static field. press feeds key codes into that canvas, and get reads the
 * canvas's private fields by reflection so tests can assert on states, flags and the board. The
 * wait helpers poll every 20 ms and give up after 30 seconds. The composite steps startToMainMenu,
 * newStoryGame and playCentralCannon each expect the screen the previous one leaves, so they must
 * run in that order.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts MainMIDlet the way the phone does, in MicroEmulator's headless host, and presses its
 * keys as the phone delivers them.
 */
final class Phone
{
    /**
     * The soft keys are passed to keyPressed as these raw codes, while arrows and fire go through
     * action.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * Set by start and used by every helper; each start replaces it.
     */
    static ChessCanvas canvas;

    private Phone()
    {
    }

    static void start()
    {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "MainMIDlet"});
        // Waits for both the instance and a ChessCanvas as the current screen, so the cast below
        // always sees a ChessCanvas.
        waitUntil(() -> MainMIDlet.instance != null && Display.getDisplay(MainMIDlet.instance).getCurrent() instanceof ChessCanvas);
        canvas = (ChessCanvas) Display.getDisplay(MainMIDlet.instance).getCurrent();
    }

    /**
     * From a fresh start through the logos, the splash and the sound prompt to the main menu.
     */
    static void startToMainMenu(boolean sound)
    {
        start();
        // State 3 is left with fire, state 11 is the sound prompt (left soft turns sound on, right
        // soft leaves it off), and state 4 is the main menu.
        waitForState(3);
        press(action(Canvas.FIRE));
        waitForState(11);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitForState(4);
    }

    /**
     * Fire until the map's dialog closes.
     */
    static void throughDialog()
    {
        // Presses fire once per pass while the dialog flag is set; with no dialog open it presses
        // nothing, and it has no time limit of its own.
        while (flag("dialogActive"))
        {
            press(action(Canvas.FIRE));
        }
    }

    /**
     * From the main menu: a new story, past its text and the first dialog, into the game at the
     * map's first spot.
     */
    static void newStoryGame()
    {
        press(action(Canvas.FIRE));
        waitForState(5);
        press(RIGHT_SOFT);
        waitForState(6);
        throughDialog();
        press(action(Canvas.FIRE));
        throughDialog();
        waitForPlayer();
    }

    /**
     * From the start position: the cannon under the cursor to the middle file, and the
     * computer's reply.
     */
    static void playCentralCannon()
    {
        // Fire picks up the piece under the starting cursor, three lefts bring it to the middle
        // file, and fire drops it there, moving h2 to e2.
        press(action(Canvas.FIRE), action(Canvas.LEFT), action(Canvas.LEFT), action(Canvas.LEFT), action(Canvas.FIRE));
        // lastMove first becomes the player's h2e2, so a different, non-zero value is the
        // computer's reply.
        waitUntil(() -> MainMIDlet.lastMove != 0 && MainMIDlet.lastMove != BoardTest.move("h2e2"));
        waitForPlayer();
    }

    static int action(int gameAction)
    {
        // Maps a Canvas game action to the key code this canvas uses for it.
        return canvas.getKeyCode(gameAction);
    }

    /**
     * Holds the key for three ticks of the game loop, as a finger would.
     */
    static void press(int keyCode)
    {
        canvas.keyPressed(keyCode);
        sleep(210);
        // The release comes after the hold so the canvas sees a full press and release, and the
        // pause after it keeps one press apart from the next.
        canvas.keyReleased(keyCode);
        sleep(80);
    }

    static void press(int... keyCodes)
    {
        for (int i = 0; i < keyCodes.length; i++)
        {
            press(keyCodes[i]);
        }
    }

    /**
     * Moves the cursor onto the square with the arrows and presses fire there.
     */
    static void tap(int square)
    {
        // The cursor counts columns and rows 3 lower than Board does.
        int column = Board.columnOf(square) - 3;
        int row = Board.rowOf(square) - 3;
        // Steps one column at a time toward the target, reading the cursor again after each press;
        // there is no time limit if the target cannot be reached.
        while (((Integer) get("cursorCol")).intValue() != column)
        {
            press(action(((Integer) get("cursorCol")).intValue() < column ? Canvas.RIGHT : Canvas.LEFT));
        }
        while (((Integer) get("cursorRow")).intValue() != row)
        {
            press(action(((Integer) get("cursorRow")).intValue() < row ? Canvas.DOWN : Canvas.UP));
        }
        press(action(Canvas.FIRE));
    }

    static int state()
    {
        return ((Integer) get("screenState")).intValue();
    }

    /**
     * Waits for the screen, and a tick more, for setState to finish loading it.
     */
    static void waitForState(int state)
    {
        // Inside the lambda, state() calls the method, while the bare state is the awaited
        // parameter.
        waitUntil(() -> state() == state);
        sleep(100);
    }

    static Board game()
    {
        return (Board) get("game");
    }

    /**
     * Waits for the player's turn on the game screen: no title, flash or computer turn.
     */
    static void waitForPlayer()
    {
        waitUntil(() -> state() == 9 && !flag("introShown") && !flag("skipFirstTick") && game().computerThinking == 0);
    }

    static boolean flag(String name)
    {
        return ((Boolean) get(name)).booleanValue();
    }

    static Object get(String name)
    {
        return get(canvas, name);
    }

    static Object get(ChessCanvas screen, String name)
    {
        try
        {
            // Only fields declared on ChessCanvas itself are found; a missing name fails the test
            // through the AssertionError.
            Field field = ChessCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    static void waitUntil(BooleanSupplier condition)
    {
        // The condition is checked before the deadline, so a condition that already holds returns
        // at once; otherwise the test fails with "timed out" after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // An interrupted sleep fails the test instead of letting it go on with a shorter wait.
            throw new AssertionError(e);
        }
    }
}
