/*
 * Tests the saved game. Continuing with no save shows a notice that closes by itself. Saving a
 * story game writes the chess record, and continuing restores that board. After a puzzle game,
 * declining the new game's overwrite question loads the save. quitToMainMenu is used between
 * phases and expects the game screen with its menu closed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveContinueTest
{
    /**
     * Opens the game menu and steps down until menuCursor is 6; fire opens the quit prompt there
     * and left soft confirms it. The loop has no time limit if 6 is never reached.
     */
    private static void quitToMainMenu()
    {
        Phone.press(Phone.LEFT_SOFT);
        while (((Integer) Phone.get("menuCursor")).intValue() != 6)
        {
            Phone.press(Phone.action(Canvas.DOWN));
        }
        Phone.press(Phone.action(Canvas.FIRE), Phone.LEFT_SOFT);
        Phone.waitForState(4);
    }

    @Test
    public void savedGameContinues() throws Exception
    {
        Phone.startToMainMenu(false);
        int down = Phone.action(Canvas.DOWN);
        int up = Phone.action(Canvas.UP);
        int fire = Phone.action(Canvas.FIRE);
        Phone.press(down, down, fire);
        assertTrue(Phone.flag("noRecordActive"));
        Phone.waitUntil(() -> !Phone.flag("noRecordActive"));

        Phone.press(up, up);
        Phone.newStoryGame();
        Phone.playCentralCannon();
        // Cloned because the game goes on changing its own board array.
        int[] saved = (int[]) Phone.game().board.clone();
        Phone.press(Phone.LEFT_SOFT, down, down, fire);
        assertTrue(Phone.flag("saveSuccessActive"));
        RecordStore store = RecordStore.openRecordStore("chess", false);
        // The chess store's save record has a fixed length of 1156 bytes.
        assertEquals(1156, store.getRecord(1).length);
        store.closeRecordStore();
        Phone.waitUntil(() -> !Phone.flag("saveSuccessActive"));
        quitToMainMenu();

        // The third main-menu entry continues the saved game.
        Phone.press(down, down, fire);
        Phone.waitForPlayer();
        assertArrayEquals(saved, Phone.game().board);
        quitToMainMenu();

        // After a puzzle, keeping the save at the new game's question loads it.
        Phone.press(up, fire);
        Phone.waitForState(7);
        Phone.press(fire);
        Phone.waitForState(8);
        Phone.press(fire);
        Phone.waitForPlayer();
        quitToMainMenu();
        Phone.press(up, fire);
        assertTrue(Phone.flag("overwriteConfirmActive"));
        // Right soft declines, and the board then equals the one saved before the puzzle.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPlayer();
        assertArrayEquals(saved, Phone.game().board);
    }
}
