/*
 * Plays a story from the main menu through its text (state 5) and the map (state 6) into a game,
 * and checks the opening position. After the player's cannon move it checks the computer's reply.
 * It then rebuilds the position's hash to confirm that reply is stored in the opening book for
 * that position.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StoryGameTest
{
    @Test
    public void storyLeadsThroughTheMapIntoAGame()
    {
        Phone.startToMainMenu(false);
        Phone.press(Phone.action(Canvas.FIRE));
        Phone.waitForState(5);
        assertTrue(((String[]) Phone.get("textLines")).length > 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(6);
        Phone.waitUntil(() -> Phone.flag("dialogActive"));
        assertEquals(0, ((Integer) Phone.get("storyIndex")).intValue());
        Phone.throughDialog();
        int spot = ((Integer) Phone.get("mapCursor")).intValue();
        Phone.press(Phone.action(Canvas.FIRE));
        assertTrue(Phone.flag("dialogActive"));
        // The spot's fourth value is the story entry its dialog shows.
        assertEquals(((int[][]) Phone.get("mapSpots"))[spot][3], ((Integer) Phone.get("storyIndex")).intValue());
        Phone.throughDialog();
        Phone.waitForPlayer();
        assertArrayEquals(ChessCanvas.startupBoard, Phone.game().board);

        Phone.playCentralCannon();
        Board game = Phone.game();
        // 13 is the red piece that playCentralCannon moved from h2 to e2.
        assertEquals(13, game.board[BoardTest.square("e2")]);
        assertEquals(0, game.side);
        int reply = MainMIDlet.lastMove;
        // The reply moved a black piece, code 16 or above, and left its source square empty.
        assertTrue(game.board[Board.moveTo(reply)] >= 16);
        assertEquals(0, game.board[Board.moveFrom(reply)]);
        assertFalse(MainMIDlet.gameOver);

        // The reply came from the opening book, which holds the position after h2e2.
        int key = ChessCanvas.sideKey;
        // Hashes the position after h2e2 by XORing sideKey with one key per piece. Each piece's
        // row is its type (piece & 7), plus 7 for black pieces, so red uses rows 0 to 6 and black
        // rows 7 to 13.
        for (int square = 0; square < 256; square++)
        {
            int piece = square == BoardTest.square("e2") ? 13 : square == BoardTest.square("h2") ? 0 : ChessCanvas.startupBoard[square];
            if (piece != 0)
            {
                key ^= ChessCanvas.pieceKeys[(piece & 7) + (piece < 16 ? 0 : 7)][square];
            }
        }
        // The book stores each hash shifted right by one bit, unsigned, so the lookup uses key >>>
        // 1.
        int index = ChessCanvas.binarySearch(key >>> 1, Board.bookKeys, 0, Board.bookSize);
        assertTrue(index >= 0);
        boolean fromBook = false;
        // Several book entries can share one key, so all of them are scanned for one whose low 16
        // bits equal the reply.
        for (int i = 0; i < Board.bookSize; i++)
        {
            fromBook |= Board.bookKeys[i] == key >>> 1 && (Board.bookMoves[i] & 0xffff) == reply;
        }
        assertTrue(fromBook);
    }
}
