/*
 * Wins the first story game with a digit-key sequence and checks that its map spot's icon turns -1
 * and the map cursor moves to another spot. It then writes a lost position into the next game's
 * board, plays the losing move, and checks that this spot's icon does not become -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StoryProgressTest
{
    private static int spotIcon(int spot)
    {
        return ((int[][]) Phone.get("mapSpots"))[spot][2];
    }

    @Test
    public void wonGameClearsItsSpotAndLostOneLeavesItOpen()
    {
        Phone.startToMainMenu(false);
        Phone.newStoryGame();
        int spot = ((Integer) Phone.get("mapCursor")).intValue();
        // This digit sequence ends the game as a win and returns to the map.
        Phone.press('9', '3', '9', '9', '3');
        Phone.waitForState(6);
        assertEquals(-1, spotIcon(spot));

        int next = ((Integer) Phone.get("mapCursor")).intValue();
        assertNotEquals(spot, next);
        Phone.press(Phone.action(Canvas.FIRE));
        Phone.throughDialog();
        Phone.waitForPlayer();
        // A position the canvas writes in as loadGame does: red's pawn moves, black mates.
        int[] board = Phone.game().board;
        for (int i = 0; i < 256; i++)
        {
            board[i] = 0;
        }
        board[BoardTest.square("e0")] = 8;
        board[BoardTest.square("a6")] = 14;
        board[BoardTest.square("d9")] = 16;
        board[BoardTest.square("i9")] = 20;
        board[BoardTest.square("a1")] = 20;
        // the cursor starts on h2; a6 is seven files left and four ranks up
        for (int i = 0; i < 7; i++)
        {
            Phone.press(Phone.action(Canvas.LEFT));
        }
        // Each 2 moves the cursor up one rank, four of them reaching a6; fire, 2 and fire then
        // move the pawn up one square.
        Phone.press('2', '2', '2', '2');
        Phone.press(Phone.action(Canvas.FIRE), '2', Phone.action(Canvas.FIRE));
        Phone.waitForState(6);
        // The piece on i9 replies by moving to i0, and the lost game returns to the map without
        // marking its spot.
        assertEquals(BoardTest.move("i9i0"), MainMIDlet.lastMove);
        assertNotEquals(-1, spotIcon(next));
    }
}
