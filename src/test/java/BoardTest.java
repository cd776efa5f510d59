/*
 * Drives Board through whole games and through positions given as FEN-like strings. A class-level
 * set-up fills ChessCanvas's hash tables from a DataReader, and each test then starts from a fresh
 * Board with an empty transposition table and reset MainMIDlet state. Helpers turn names such as
 * h2e2 into squares and moves. The tests cover the pieces' rules, kings facing or left in check,
 * mate and stalemate, perpetual check against plain repetition, undo across a capture, position
 * loading, and a mate in one found by computeMove.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BoardTest
{
    private Board board;

    /**
     * The hash tables, read from DataReader in the order that ChessCanvas.initGame reads them.
     */
    @BeforeClass
    public static void readHashTables()
    {
        DataReader reader = new DataReader(null, new byte[1]);
        ChessCanvas.sideKey = reader.readValue();
        // Each square's values are read as key, one skipped value, then lock, so the stream stays
        // in step with initGame's order.
        reader.readValue();
        ChessCanvas.sideLock = reader.readValue();
        for (int type = 0; type < 14; type++)
        {
            for (int i = 0; i < 256; i++)
            {
                ChessCanvas.pieceKeys[type][i] = reader.readValue();
                reader.readValue();
                ChessCanvas.pieceLocks[type][i] = reader.readValue();
            }
        }
    }

    @Before
    public void newBoard()
    {
        this.board = new Board();
        // The table, thinkTime and MainMIDlet's fields are static and would otherwise carry over
        // from test to test.
        Board.clearSearchCache();
        // With no think time the search stops soon after its first depth, which always completes.
        Board.thinkTime = 0;
        MainMIDlet.gameOver = false;
        MainMIDlet.lastMove = 0;
    }

    /**
     * A square in the usual notation: files a..i from red's left, ranks 0..9 from red's side.
     */
    static int square(String name)
    {
        // Example: e0 gives column 4 + 3 = 7 and row 12, square 199; a9 gives column 3 and row 3,
        // square 51.
        return Board.squareAt(name.charAt(0) - 'a' + 3, 12 - (name.charAt(1) - '0'));
    }

    static int move(String name)
    {
        return Board.moveCode(square(name.substring(0, 2)), square(name.substring(2)));
    }

    private void load(String fen)
    {
        // Replaces the first puzzle set with this one position, since resetPuzzle reads only from
        // puzzleData.
        ChessCanvas.puzzleData[0] = new String[]{fen};
        ChessCanvas.puzzleSet = 0;
        ChessCanvas.puzzleIndex = 0;
        this.board.resetPuzzle();
    }

    private void play(String moves)
    {
        String[] list = moves.split(" ");
        for (int i = 0; i < list.length; i++)
        {
            // Each move must pass isLegal and then makeMove; the assertion message names the move
            // that failed.
            assertTrue(list[i], this.board.isLegal(move(list[i])) && this.board.makeMove(move(list[i]), true));
        }
    }

    private void assertLegal(String moves, boolean legal)
    {
        String[] list = moves.split(" ");
        for (int i = 0; i < list.length; i++)
        {
            assertEquals(list[i], legal, this.board.isLegal(move(list[i])));
        }
    }

    @Test
    public void playerMovesAndComputerReplies()
    {
        Board.thinkTime = 100;
        this.board.startNewGame();
        int move = move("h2e2");
        assertTrue(this.board.isLegal(move));
        assertTrue(this.board.makeMove(move, true));
        assertEquals(0, this.board.search(3));
        assertFalse(this.board.isGameOver());
        this.board.computerThinking = 1;
        if (this.board.hasPendingMove())
        {
            this.board.cancelPendingMove();
        }
        this.board.computeMove();
        int reply = MainMIDlet.lastMove;
        // computeMove has made black's move, so red is to move again; the reply left its from
        // point empty and put a black piece (16 or more) on its to point.
        assertEquals(0, this.board.side);
        assertNotEquals(move, reply);
        assertEquals(0, this.board.board[Board.moveFrom(reply)]);
        assertTrue(this.board.board[Board.moveTo(reply)] >= 16);
        assertFalse(MainMIDlet.gameOver);
    }

    @Test
    public void piecesMoveByTheirRules()
    {
        this.board.startNewGame();
        assertLegal("e0e1 d0e1 c0e2 c0a2 b0c2 h0g2 a0a2 h2e2 h2h9 e3e4", true);
        // two steps, a straight advisor, onto an own piece, knight's leg, rook and cannon blocked,
        // a cannon capturing without a screen, a pawn sideways or back on its own side
        assertLegal("e0e2 d0d1 a0a3 b0d1 i0i4 h2h8 h2h7 e3f3 e3e2 a9a8", false);
        // Red bishops on c4 and e2, a red pawn past the river on e5, and a black knight on f3
        // blocking the e2 bishop's way to g4.
        load("3k5/9/9/9/4P4/2B6/5n3/4B4/9/5K3 w");
        assertLegal("e2c0 e2g0 c4a2 e5d5 e5e6 f0f1 f0e0", true);
        // a bishop's eye blocked, a bishop across the river, a pawn back, a king out of the palace
        assertLegal("e2g4 c4e6 e5e4 f0g0 f0e1", false);
    }

    @Test
    public void kingsMayNotFaceOrBeLeftInCheck()
    {
        // Moving the rook off the e file would leave the kings facing, so makeMove refuses and the
        // rook, code 12, stays on e1; along the file it still stands between them.
        load("4k4/9/9/9/9/9/9/9/4R4/4K4 w");
        assertTrue(this.board.isLegal(move("e1a1")));
        assertFalse(this.board.makeMove(move("e1a1"), true));
        assertEquals(0, this.board.side);
        assertEquals(12, this.board.board[square("e1")]);
        assertTrue(this.board.makeMove(move("e1e5"), true));

        // Black's rook on f0 checks along rank 0; d0e0 stays on that rank, while d0d1 leaves it.
        load("5k3/9/9/9/9/9/9/9/9/3K1r3 w");
        assertTrue(this.board.inCheck());
        assertFalse(this.board.makeMove(move("d0e0"), true));
        assertTrue(this.board.makeMove(move("d0d1"), true));
        assertFalse(this.board.inCheck());
    }

    @Test
    public void mateAndStalemateEndTheGame()
    {
        // Rooks on a9 and a8: the king is in check and every escape is covered.
        load("R3k4/R8/9/9/9/9/9/9/9/3K5 b");
        assertTrue(this.board.inCheck());
        assertTrue(this.board.isGameOver());
        // No check, but e8 is covered by the a8 rook, f9 by the f1 rook, and d9 would face red's
        // king on the d file, so having no legal move still ends the game.
        load("4k4/R8/9/9/9/9/9/9/5R3/3K5 b");
        assertFalse(this.board.inCheck());
        assertTrue(this.board.isGameOver());
        // Without the f1 rook, f9 is free.
        load("4k4/R8/9/9/9/9/9/9/9/3K5 b");
        assertFalse(this.board.isGameOver());
    }

    @Test
    public void perpetualCheckLosesAndPlainRepetitionDraws()
    {
        // Red's rook gives check on every move while black's king only steps away. After a8a9 the
        // position has come round three times before, and red, not to move, did all the checking,
        // so black scores BAN, past WIN.
        load("R3k4/9/9/9/9/9/9/9/9/3K5 b");
        play("e9e8 a9a8 e8e9 a8a9 e9e8 a9a8 e8e9 a8a9 e9e8 a9a8 e8e9");
        play("a8a9");
        int code = this.board.search(3);
        assertTrue(code > 0);
        assertTrue(this.board.scoreAfter(code) > 9800);

        // Neither side checks: two earlier occurrences give 0, and the third makes a repetition
        // scored as a draw.
        load("4k4/9/9/9/9/9/9/9/R8/3K5 w");
        play("a1b1 e9e8 b1a1 e8e9 a1b1 e9e8 b1a1 e8e9 a1b1 e9e8 b1a1");
        assertEquals(0, this.board.search(3));
        play("e8e9");
        code = this.board.search(3);
        assertTrue(code > 0);
        assertTrue(Math.abs(this.board.scoreAfter(code)) < 9800);
    }

    @Test
    public void undoTakesBackAcrossACapture()
    {
        this.board.startNewGame();
        // h2h9 captures, so the history restarts. Black's recapture i9h9 is then undone together
        // with h2h9, since takeBack restores start, and the startup board returns.
        play("h2h9");
        assertTrue(this.board.hasPendingMove());
        this.board.cancelPendingMove();
        assertEquals(0, this.board.moveCount);
        play("i9h9");
        this.board.undoMove();
        assertArrayEquals(ChessCanvas.startupBoard, this.board.board);
        assertEquals(0, this.board.side);
        assertEquals(0, MainMIDlet.lastMove);
        // A second undo finds fewer than two records and changes nothing.
        this.board.undoMove();
        assertArrayEquals(ChessCanvas.startupBoard, this.board.board);
    }

    @Test
    public void fenPositionLoads()
    {
        load("3k4r/9/9/9/9/9/9/9/r8/4K4 b");
        assertEquals(1, this.board.side);
        assertEquals(16, this.board.board[square("d9")]);
        assertEquals(20, this.board.board[square("i9")]);
        assertEquals(20, this.board.board[square("a1")]);
        assertEquals(8, this.board.board[square("e0")]);
        assertEquals(0, this.board.board[square("e9")]);
    }

    @Test
    public void searchTakesAMateInOne()
    {
        // Black to move: the a1 rook holds rank 1, so i9i0 mates the king on e0, and computeMove
        // must find it and end the game.
        load("3k4r/9/9/9/9/9/9/9/r8/4K4 b");
        this.board.computeMove();
        assertEquals(move("i9i0"), MainMIDlet.lastMove);
        assertTrue(this.board.isGameOver());
        assertTrue(MainMIDlet.gameOver);
    }
}
