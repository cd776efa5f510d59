/*
 * Walks the in-game menu that the left soft key opens: undo, help, sound settings, and leaving for
 * the map. It then cancels a quit prompt and finally confirms it, returning to the main menu. Each
 * step is checked through canvas flags and screen states that Phone reads by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameMenuTest
{
    @Test
    public void gameMenuUndoesHelpsSetsAndLeaves()
    {
        Phone.startToMainMenu(false);
        Phone.newStoryGame();
        Phone.playCentralCannon();
        int down = Phone.action(Canvas.DOWN);
        int fire = Phone.action(Canvas.FIRE);
        // The second entry takes back both the player's cannon move and the computer's reply, so
        // the board is back at the start and no last move is recorded.
        Phone.press(Phone.LEFT_SOFT, down, fire);
        assertArrayEquals(ChessCanvas.startupBoard, Phone.game().board);
        assertEquals(0, MainMIDlet.lastMove);

        Phone.press(Phone.LEFT_SOFT, down, down, fire);
        assertTrue(Phone.flag("textScreenActive"));
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Phone.flag("textScreenActive"));
        assertTrue(Phone.flag("gameMenuOpen"));
        Phone.press(down, fire);
        assertTrue(Phone.flag("soundMenuActive"));
        // Leaves the sound settings with the right soft key, then the menu's second entry leads to
        // state 6, the map.
        Phone.press(Phone.RIGHT_SOFT, down, fire);
        Phone.waitForState(6);

        Phone.press(fire);
        Phone.throughDialog();
        Phone.waitForPlayer();
        Phone.press(Phone.LEFT_SOFT, Phone.action(Canvas.UP), fire);
        assertTrue(Phone.flag("quitConfirmActive"));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.flag("gameMenuOpen"));
        // Cancelling the quit prompt leaves the menu open over the game screen, state 9.
        assertEquals(9, Phone.state());
        Phone.press(fire, Phone.LEFT_SOFT);
        Phone.waitForState(4);
    }
}
