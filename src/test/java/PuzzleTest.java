/*
 * Tests the puzzle mode and its data. The first test opens set 1, puzzle 2 through the menus and
 * plays a move. It then restarts and solves the puzzle with the move Board.searchMain finds.
 * Finally it checks the solved and progress tables, the saved record's length, and that a new
 * ChessCanvas holds the same progress. The second test loads all eight sets through the private
 * static loadPuzzleSet. It sets up each of the 40 positions in a set one at a time and checks it
 * is legal with red to move.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class PuzzleTest
{
    @BeforeClass
    public static void startToMainMenu()
    {
        Phone.startToMainMenu(false);
    }

    /**
     * Reads one of the canvas's progress tables by field name; the first index is the puzzle set.
     */
    private static int[][] progress(ChessCanvas canvas, String name)
    {
        return (int[][]) Phone.get(canvas, name);
    }

    @Test
    public void solvedPuzzleIsMarkedCountedAndKept() throws Exception
    {
        // Second main-menu entry, then one right on state 7 and two rights on state 8; the asserts
        // below confirm set 1, puzzle 2.
        Phone.press(Phone.action(Canvas.DOWN), Phone.action(Canvas.FIRE));
        Phone.waitForState(7);
        Phone.press(Phone.action(Canvas.RIGHT), Phone.action(Canvas.FIRE));
        Phone.waitForState(8);
        Phone.press(Phone.action(Canvas.RIGHT), Phone.action(Canvas.RIGHT), Phone.action(Canvas.FIRE));
        Phone.waitForPlayer();
        assertEquals(1, ChessCanvas.puzzleSet);
        assertEquals(2, ChessCanvas.puzzleIndex);
        // resetPuzzle reads the static puzzleSet and puzzleIndex, so a fresh Board gives the
        // position the game should be showing.
        Board expected = new Board();
        expected.resetPuzzle();
        assertArrayEquals(expected.board, Phone.game().board);

        // A move and the computer's reply, then the game menu's restart.
        Phone.tap(BoardTest.square("e1"));
        Phone.tap(BoardTest.square("e0"));
        // e1e0 is the player's move, so a different, non-zero lastMove is the computer's reply.
        Phone.waitUntil(() -> MainMIDlet.lastMove != 0 && MainMIDlet.lastMove != BoardTest.move("e1e0"));
        Phone.waitForPlayer();
        // The game menu's third entry restarts the puzzle. The board returns to its start with red
        // (side 0) to move, and the last move, selection and game-over flag are cleared.
        Phone.press(Phone.LEFT_SOFT, Phone.action(Canvas.DOWN), Phone.action(Canvas.DOWN), Phone.action(Canvas.FIRE));
        assertArrayEquals(expected.board, Phone.game().board);
        assertEquals(0, Phone.game().side);
        assertEquals(0, MainMIDlet.lastMove);
        assertEquals(0, MainMIDlet.selectedSquare);
        assertFalse(MainMIDlet.gameOver);

        // Set 1 holds mates in one: the project's own search finds the move.
        int move = expected.searchMain();
        Phone.tap(Board.moveFrom(move));
        Phone.tap(Board.moveTo(move));
        // Solving leads back to state 7.
        Phone.waitForState(7);
        assertEquals(1, progress(Phone.canvas, "puzzleSolved")[1][2]);
        assertEquals(1, progress(Phone.canvas, "puzzleProgress")[1][1]);
        RecordStore store = RecordStore.openRecordStore("canju", false);
        // The progress record in the canju store has a fixed length of 1280 bytes.
        assertEquals(1280, store.getRecord(1).length);
        store.closeRecordStore();

        // A second canvas in the same run must show the restored progress: set 1 matches the first
        // canvas and counts one solve, while set 0 stays at zero.
        ChessCanvas restarted = new ChessCanvas();
        assertArrayEquals(progress(Phone.canvas, "puzzleSolved")[1], progress(restarted, "puzzleSolved")[1]);
        assertEquals(1, progress(restarted, "puzzleProgress")[1][1]);
        assertEquals(0, progress(restarted, "puzzleProgress")[0][1]);
    }

    @Test
    public void everyPuzzleIsALegalPositionWithRedToMove() throws Exception
    {
        Method loadPuzzleSet = ChessCanvas.class.getDeclaredMethod("loadPuzzleSet", int.class);
        loadPuzzleSet.setAccessible(true);
        String[][] data = new String[8][];
        for (int set = 0; set < 8; set++)
        {
            // The method is static, so invoke takes null. Each call fills ChessCanvas.puzzleData
            // for its set, and the data is copied out because the loop below overwrites those
            // entries.
            loadPuzzleSet.invoke(null, set);
            data[set] = ChessCanvas.puzzleData[set];
            assertEquals(40, data[set].length);
        }
        for (int set = 0; set < 8; set++)
        {
            for (int i = 0; i < 40; i++)
            {
                // Each set is cut down to two entries: the position, and the same text with " w"
                // turned into " b". Index 0 therefore sets the position up with red to move, and
                // index 1 with black to move.
                ChessCanvas.puzzleData[set] = new String[]{data[set][i], data[set][i].replace(" w", " b")};
                ChessCanvas.puzzleSet = set;
                ChessCanvas.puzzleIndex = 0;
                Board board = new Board();
                board.resetPuzzle();
                assertEquals(data[set][i], 0, board.side);
                assertFalse(data[set][i], board.isGameOver());
                assertFalse(data[set][i], board.inCheck());
                // Every piece must stand on a board square. Pieces of types 0 and 1 must be inside
                // a palace, and type 2 must stay on its own half, which for red is squares 128 and
                // up.
                for (int square = 0; square < 256; square++)
                {
                    int piece = board.board[square];
                    boolean red = piece < 16;
                    boolean ownHalf = (square >= 128) == red;
                    int type = piece & 7;
                    assertTrue(data[set][i], piece == 0 || ChessCanvas.inBoard[square] != 0);
                    assertTrue(data[set][i], type > 1 || piece == 0 || ChessCanvas.inPalace[square] != 0);
                    assertTrue(data[set][i], type != 2 || ownHalf);
                }
                // black, not to move, is not in check either: the kings do not face each other
                ChessCanvas.puzzleIndex = 1;
                board.resetPuzzle();
                assertFalse(data[set][i], board.inCheck());
            }
        }
    }
}
