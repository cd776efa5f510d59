/*
 * Keeps a xiangqi position and plays as the computer. makeMove and takeBack change board[] and
 * keep everything else in step: two hashes of the position (key and lock), each side's positional
 * material sum, and a record of every move, so moves can be undone and search() can spot
 * repetitions. computeMove is the computer's turn. It rebuilds the hashes from board[] with
 * refresh, then tries a weighted opening-book move; failing that, searchMain runs iterative
 * deepening over searchFull, an alpha-beta search with a transposition table shared by all
 * instances. Results go out through MainMIDlet's lastMove and gameOver and through
 * ChessCanvas.startFlash, and ChessCanvas's hash tables must be filled before any position is
 * loaded.
 */
import java.util.Random;

/**
 * The rules and the computer player. Squares are row * 16 + column on a 16 x 16 grid, with the
 * points on rows 3..12 and columns 3..11 (ChessCanvas.inBoard). A move is from + to * 256. Piece
 * codes are those of ChessCanvas.startupBoard: 8..14 red, 16..22 black, (code & 7) the type 0..6
 * king, advisor, bishop, knight, rook, cannon, pawn. Red, side 0, is the player at the bottom.
 */
public final class Board
{
    /**
     * Mate scores are MATE less the distance from the root in plies, so a nearer mate scores
     * higher; searchFull returns distance - MATE for a side with no legal move.
     */
    static final int MATE = 10000;
    // A perpetual check scores BAN less the distance; anything past WIN ends the game.
    static final int BAN = MATE - 100;
    static final int WIN = MATE - 200;
    /**
     * Deepest ply searchFull goes to before it falls back on evaluate; moveLists and scoreLists
     * hold one row for each ply up to it.
     */
    private static final int DEPTH_LIMIT = 64;
    /**
     * Capacity of the move records, shared by the game's moves and the moves the search tries,
     * since both are pushed onto the same arrays.
     */
    private static final int RECORDS = 4096;
    /**
     * The transposition table has 65536 entries; key & TABLE_MASK picks one, and tableLock must
     * also equal lock before the entry's move and value are used.
     */
    private static final int TABLE_MASK = (1 << 16) - 1;
    /**
     * Flag kept in the low bit of tableValue: EXACT for a value below beta, LOWER when the search
     * failed high and the value is only a lower bound.
     */
    private static final int EXACT = 0;
    private static final int LOWER = 1;
    // Capture order: the most valuable victim first, then the cheapest attacker, by type.
    private static final int[] pieceOrder = {5, 1, 1, 3, 4, 3, 2};

    // Milliseconds the computer searches past its first depth.
    static int thinkTime = 1000;

    /**
     * Opening book in parallel arrays of bookSize entries: bookMove looks up key >>> 1 in bookKeys
     * and walks neighbouring equal keys, so a position's entries sit together, and bookScores
     * weigh the random choice among them.
     */
    static int bookSize;
    static int[] bookKeys = new int[16384];
    static short[] bookMoves = new short[16384];
    static short[] bookScores = new short[16384];

    /**
     * Transposition table, static and so shared by every Board; clearSearchCache empties it. Each
     * entry holds the lock, the best move, the depth searched, and the value shifted left one bit
     * with the flag in bit 0.
     */
    private static int[] tableLock = new int[TABLE_MASK + 1];
    private static int[] tableMove = new int[TABLE_MASK + 1];
    private static int[] tableValue = new int[TABLE_MASK + 1];
    private static int[] tableDepth = new int[TABLE_MASK + 1];

    /**
     * Piece codes by square, 0 for empty; the canvas may write it directly, which is why played
     * moves and computeMove call refresh first.
     */
    int[] board = new int[256];
    int[] boardSnapshot = new int[256];
    int side;
    int computerThinking;
    /**
     * Plies recorded since start; computeMove ends the game once this passes 100, and
     * cancelPendingMove, called after a capture, sets it to 0.
     */
    int moveCount;

    /**
     * key indexes the table and the book; lock is a second hash that must also match before a
     * table entry is used.
     */
    private int key;
    private int lock;
    /**
     * Sums of positionValues over each side's pieces, kept in step by setPiece; evaluate scores
     * their difference.
     */
    private int redValue;
    private int blackValue;
    /**
     * Plies from the search root: computeMove sets it to 0, and searchFull raises and lowers it
     * around each tried move; repetition and mate scores depend on it.
     */
    private int distance;
    // Records of the moves made, played or tried: move, captured piece, key before the move,
    // whether it gave check, and where the repetition check started before it.
    private int count;
    /**
     * Index of the first record that search() and moveCount look back over. cancelPendingMove
     * raises it past a capture; each record keeps the start that held before it, and takeBack puts
     * that back.
     */
    private int start;
    private int[] moves = new int[RECORDS];
    private int[] captures = new int[RECORDS];
    private int[] keys = new int[RECORDS];
    private boolean[] checks = new boolean[RECORDS];
    private int[] starts = new int[RECORDS];

    /**
     * Per-ply move and ordering-score buffers indexed by distance, so nested searchFull calls
     * never overwrite a list still being walked.
     */
    private int[][] moveLists = new int[DEPTH_LIMIT + 1][128];
    private int[][] scoreLists = new int[DEPTH_LIMIT + 1][128];
    /**
     * Cut-off history indexed by move code (from + to * 256 fits in 65536). searchFull adds depth
     * squared for each best move, orderMoves ranks quiet moves by it, and searchMain clears it.
     */
    private int[] historyTable = new int[65536];
    private int iteration;
    private int nodes;
    /**
     * Wall-clock limit for the current search; once it passes, timeUp sets stopped and every
     * searchFull level returns at once.
     */
    private long deadline;
    private boolean stopped;
    /**
     * Best root move of the depth in progress; searchMain keeps it only when that depth finishes
     * without being stopped.
     */
    private int rootBest;
    private Random random = new Random();

    static int squareAt(int column, int row)
    {
        return row * 16 + column;
    }

    static int columnOf(int square)
    {
        return square & 15;
    }

    static int rowOf(int square)
    {
        return square >> 4;
    }

    static int moveCode(int from, int to)
    {
        // Example: from 199 (column 7, row 12) to 183 gives 199 + 183 * 256 = 47047; moveFrom
        // takes the low byte back and moveTo the rest.
        return from + to * 256;
    }

    static int moveFrom(int move)
    {
        return move & 255;
    }

    static int moveTo(int move)
    {
        return move >> 8;
    }

    static int sideMask(int side)
    {
        // 8 for red, 16 for black: a piece belongs to the side when its code has this bit, and the
        // king, type 0, has exactly this code.
        return 8 << side;
    }

    /**
     * Empties the static transposition table, so no entry left from earlier positions or games is
     * probed.
     */
    static void clearSearchCache()
    {
        for (int i = 0; i <= TABLE_MASK; i++)
        {
            tableLock[i] = 0;
            tableMove[i] = 0;
            tableValue[i] = 0;
            tableDepth[i] = 0;
        }
    }

    /**
     * Red's half is rows 8..12, the squares with bit 0x80 set.
     */
    private static boolean ownHalf(int square, int side)
    {
        // Example: square 199 (row 12) has bit 0x80 set, so it lies in red's half and ownHalf(199,
        // 0) is true; square 51 (row 3) gives true only for side 1.
        return ((square & 0x80) != 0) == (side == 0);
    }

    void startNewGame()
    {
        // Copies the start position with red to move; clearHistory then rebuilds the hashes and
        // scores from it.
        System.arraycopy(ChessCanvas.startupBoard, 0, this.board, 0, 256);
        this.side = 0;
        clearHistory();
    }

    /**
     * Loads ChessCanvas.puzzleData[puzzleSet][puzzleIndex]: ranks from row 3 to row 12 split by
     * '/', KABNRCP for red and lower case for black, digits for empty points, then w or b.
     * Clears the history, the selection, the last move and the game's end for a fresh start.
     */
    void resetPuzzle()
    {
        String fen = ChessCanvas.puzzleData[ChessCanvas.puzzleSet][ChessCanvas.puzzleIndex];
        int row = 3;
        int column = 3;
        for (int i = 0; i < 256; i++)
        {
            this.board[i] = 0;
        }
        for (int i = 0; i < fen.length(); i++)
        {
            char c = fen.charAt(i);
            // Each '/' starts the next row down, back at column 3.
            if (c == '/')
            {
                row++;
                column = 3;
            }
            else if (c >= '1' && c <= '9')
            {
                // A digit skips that many empty points along the row.
                column += c - '0';
            }
            else if (c == ' ')
            {
                // The side letter must follow the space; anything but b gives red.
                this.side = fen.charAt(i + 1) == 'b' ? 1 : 0;
                break;
            }
            else
            {
                // The type is the letter's place in KABNRCP, 0..6; a lower-case letter makes a
                // black piece (16 + type), upper case a red one (8 + type). Example: 'r' gives 4 +
                // 16 = 20.
                this.board[squareAt(column++, row)] = "KABNRCP".indexOf(Character.toUpperCase(c)) + (c >= 'a' ? 16 : 8);
            }
        }
        clearHistory();
        MainMIDlet.selectedSquare = 0;
        MainMIDlet.lastMove = 0;
        MainMIDlet.gameOver = false;
    }

    private void clearHistory()
    {
        this.count = 0;
        this.start = 0;
        this.moveCount = 0;
        this.distance = 0;
        // Rebuilds key, lock and the material sums, since board[] and side have just been
        // replaced.
        refresh();
    }

    /**
     * Derives the hash and the material scores from board[], which the canvas may have written.
     */
    private void refresh()
    {
        this.key = 0;
        this.lock = 0;
        this.redValue = 0;
        this.blackValue = 0;
        for (int square = 0; square < 256; square++)
        {
            if (this.board[square] != 0)
            {
                setPiece(square, this.board[square], true);
            }
        }
        // The side key is XORed in only when black is to move, so the same placement hashes
        // differently by turn.
        if (this.side == 1)
        {
            this.key ^= ChessCanvas.sideKey;
            this.lock ^= ChessCanvas.sideLock;
        }
    }

    /**
     * Adds or removes one piece, updating board[], its side's material sum and both hashes; adding
     * and then removing the same piece on the same square leaves the hashes as they were, since
     * XOR undoes itself.
     */
    private void setPiece(int square, int piece, boolean add)
    {
        int type = piece & 7;
        int sign = add ? 1 : -1;
        this.board[square] = add ? piece : 0;
        if (piece < 16)
        {
            this.redValue += sign * ChessCanvas.positionValues[type][square];
        }
        else
        {
            // Black reads the same tables mirrored: 254 - square flips both row and column, so
            // black's square 51 (row 3, column 3) uses entry 203 (row 12, column 11).
            this.blackValue += sign * ChessCanvas.positionValues[type][254 - square];
            // Black pieces use hash tables 7..13 and red pieces 0..6, fourteen kinds in all.
            type += 7;
        }
        this.key ^= ChessCanvas.pieceKeys[type][square];
        this.lock ^= ChessCanvas.pieceLocks[type][square];
    }

    private void changeSide()
    {
        this.side ^= 1;
        this.key ^= ChessCanvas.sideKey;
        this.lock ^= ChessCanvas.sideLock;
    }

    /**
     * The move follows the moving piece's rules for the side to move; whether it leaves the
     * mover's king attacked is left to makeMove.
     */
    boolean isLegal(int move)
    {
        int from = moveFrom(move);
        int to = moveTo(move);
        int self = sideMask(this.side);
        int piece = this.board[from];
        if ((piece & self) == 0 || (this.board[to] & self) != 0 || ChessCanvas.inBoard[to] == 0)
        {
            return false;
        }
        // Offsets run from -255 to 255; adding 256 makes them a non-negative index into the span
        // tables.
        int span = to - from + 256;
        switch (piece & 7)
        {
            case 0:
                // King and advisor must land in the palace, and the span tables decide the shape
                // of the step.
                return ChessCanvas.inPalace[to] != 0 && ChessCanvas.legalSpan[span] == 1;
            case 1:
                return ChessCanvas.inPalace[to] != 0 && ChessCanvas.legalSpan[span] == 2;
            case 2:
                // (from + to) >> 1 is the point midway, which must be empty; ownHalf keeps the
                // bishop from crossing the river.
                return ChessCanvas.legalSpan[span] == 3 && ownHalf(to, this.side) && this.board[(from + to) >> 1] == 0;
            case 3:
                // For a knight's jump, knightPin gives the offset of the point the knight passes,
                // which must be empty; a zero means the span is not a knight move.
                return ChessCanvas.knightPin[span] != 0 && this.board[from + ChessCanvas.knightPin[span]] == 0;
            case 4:
            case 5:
                int step;
                // Rook and cannon move along one row or one column; any other move is rejected.
                if (rowOf(from) == rowOf(to))
                {
                    step = to < from ? -1 : 1;
                }
                else if (columnOf(from) == columnOf(to))
                {
                    step = to < from ? -16 : 16;
                }
                else
                {
                    return false;
                }
                int between = 0;
                for (int square = from + step; square != to; square += step)
                {
                    if (this.board[square] != 0)
                    {
                        between++;
                    }
                }
                // A rook needs no piece between; a cannon needs none for a quiet move and exactly
                // one, the screen, to capture. Example: a cannon at h2 taking h9 with only h7
                // between counts one, so the capture is legal.
                return between == ((piece & 7) == 5 && this.board[to] != 0 ? 1 : 0);
            default:
                // Pawn: one row toward the enemy (-16 for red, which moves up the rows), or one
                // point sideways once it stands past the river.
                return to - from == (this.side == 0 ? -16 : 16) || !ownHalf(from, this.side) && (to - from == 1 || to - from == -1);
        }
    }

    /**
     * Plays the move, or takes it back and returns false when it leaves the mover's king
     * attacked. A played move is one of the game's, as against one tried in the search: the turn
     * it starts is worked out from board[] as it stands.
     */
    boolean makeMove(int move, boolean played)
    {
        if (played)
        {
            // The canvas may have changed board[] since the last move, so the hashes and scores
            // are rebuilt before the record takes the key.
            refresh();
        }
        int from = moveFrom(move);
        int to = moveTo(move);
        int piece = this.board[from];
        // The record is written before the board changes, so that takeBack and the repetition
        // check see the captured piece and the key from before the move.
        this.moves[this.count] = move;
        this.captures[this.count] = this.board[to];
        this.keys[this.count] = this.key;
        this.starts[this.count] = this.start;
        // Removing the captured piece first XORs it out of the hashes and takes its value off its
        // side.
        if (this.board[to] != 0)
        {
            setPiece(to, this.board[to], false);
        }
        setPiece(from, piece, false);
        setPiece(to, piece, true);
        // count goes up before the check test so that takeBack, which decrements count and then
        // reads that record, can undo this move.
        this.count++;
        if (attacked(this.side))
        {
            // takeBack expects the turn to have passed, so the side is switched first; afterwards
            // the mover is to move again with the board as it was.
            changeSide();
            takeBack();
            return false;
        }
        changeSide();
        // Taken after the turn passes: whether the side now to move is in check, that is, whether
        // this move gave check, which search() needs to judge perpetual check.
        this.checks[this.count - 1] = attacked(this.side);
        this.moveCount = this.count - this.start;
        return true;
    }

    /**
     * Takes back the last record; side must be the side that did not make it.
     */
    private void takeBack()
    {
        this.count--;
        changeSide();
        int from = moveFrom(this.moves[this.count]);
        int to = moveTo(this.moves[this.count]);
        // The piece goes back onto from before to is cleared, since both calls read board[to]; any
        // captured piece then returns to to.
        setPiece(from, this.board[to], true);
        setPiece(to, this.board[to], false);
        if (this.captures[this.count] != 0)
        {
            setPiece(to, this.captures[this.count], true);
        }
        // Restores the start that held before this record, which also undoes a cancelPendingMove
        // made after it.
        this.start = this.starts[this.count];
        this.moveCount = this.count - this.start;
    }

    boolean inCheck()
    {
        return attacked(this.side);
    }

    /**
     * The king of the given side is attacked, the two kings facing each other included.
     */
    private boolean attacked(int side)
    {
        int enemy = sideMask(side ^ 1);
        // Squares 51..203 span every board point, from row 3 column 3 to row 12 column 11; the
        // side's king is the square whose code equals the side mask.
        for (int square = 51; square <= 203; square++)
        {
            if (this.board[square] != sideMask(side))
            {
                continue;
            }
            // An enemy pawn attacks from the point just beyond the king, toward the enemy, or from
            // either side of it.
            if (this.board[square + (side == 0 ? -16 : 16)] == enemy + 6 || this.board[square - 1] == enemy + 6 || this.board[square + 1] == enemy + 6)
            {
                return true;
            }
            for (int i = 0; i < 4; i++)
            {
                // Knight: looking out from the king, the diagonal neighbour advisorDelta[i] must
                // be empty for a knight on either square in knightCheckDelta[i] to reach the king.
                if (this.board[square + ChessCanvas.advisorDelta[i]] == 0
                        && (this.board[square + ChessCanvas.knightCheckDelta[i][0]] == enemy + 3 || this.board[square + ChessCanvas.knightCheckDelta[i][1]] == enemy + 3))
                {
                    return true;
                }
                int step = ChessCanvas.kingDelta[i];
                // The first piece along each line gives check when it is an enemy rook or the
                // enemy king, which also rules out the kings facing each other; the piece after it
                // gives check when it is a cannon.
                int to = nextPiece(square, step);
                if (to != 0 && (this.board[to] == enemy + 4 || this.board[to] == enemy))
                {
                    return true;
                }
                if (to != 0 && (to = nextPiece(to, step)) != 0 && this.board[to] == enemy + 5)
                {
                    return true;
                }
            }
            // Only one king per side is looked for, so the scan ends at the first one; a side with
            // no king is never attacked.
            return false;
        }
        return false;
    }

    /**
     * The first occupied point from square along step, or 0 when the line runs off the board.
     */
    private int nextPiece(int square, int step)
    {
        // Square 0 is off the board, so it serves as the none value; inBoard stops the walk at the
        // board's edge.
        for (square += step; ChessCanvas.inBoard[square] != 0; square += step)
        {
            if (this.board[square] != 0)
            {
                return square;
            }
        }
        return 0;
    }

    /**
     * The side to move has no legal move; mated or stalemated, it loses.
     */
    boolean isGameOver()
    {
        // Uses the list row of the current distance; the first move that survives makeMove is
        // taken back at once and ends the test.
        int n = generate(this.moveLists[this.distance], false);
        for (int i = 0; i < n; i++)
        {
            if (makeMove(this.moveLists[this.distance][i], false))
            {
                takeBack();
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the moves of the side to move, by the pieces' rules, into list; only the captures when
     * capturesOnly. Returns how many.
     */
    private int generate(int[] list, boolean capturesOnly)
    {
        int n = 0;
        for (int from = 51; from <= 203; from++)
        {
            int piece = this.board[from];
            if ((piece & sideMask(this.side)) == 0)
            {
                continue;
            }
            int type = piece & 7;
            for (int i = 0; i < 4; i++)
            {
                int step = ChessCanvas.kingDelta[i];
                int diagonal = ChessCanvas.advisorDelta[i];
                // Each of the four directions gives the king one orthogonal step and the advisor
                // one diagonal step; the palace check keeps both inside.
                if (type == 0 && ChessCanvas.inPalace[from + step] != 0)
                {
                    n = addMove(list, n, from, from + step, capturesOnly);
                }
                else if (type == 1 && ChessCanvas.inPalace[from + diagonal] != 0)
                {
                    n = addMove(list, n, from, from + diagonal, capturesOnly);
                }
                else if (type == 2 && ChessCanvas.inBoard[from + 2 * diagonal] != 0 && ownHalf(from + 2 * diagonal, this.side) && this.board[from + diagonal] == 0)
                {
                    // Bishop: two diagonal steps onto its own half, with the midpoint empty.
                    n = addMove(list, n, from, from + 2 * diagonal, capturesOnly);
                }
                else if (type == 3 && this.board[from + step] == 0)
                {
                    // Knight: when the orthogonal neighbour is empty, the two jumps past it in
                    // knightDelta[i] are open.
                    for (int j = 0; j < 2; j++)
                    {
                        if (ChessCanvas.inBoard[from + ChessCanvas.knightDelta[i][j]] != 0)
                        {
                            n = addMove(list, n, from, from + ChessCanvas.knightDelta[i][j], capturesOnly);
                        }
                    }
                }
                else if (type == 4 || type == 5)
                {
                    // Slides over empty points adding quiet moves; the loop leaves to on the first
                    // occupied point or on the first point off the board.
                    int to = from + step;
                    for (; ChessCanvas.inBoard[to] != 0 && this.board[to] == 0; to += step)
                    {
                        n = addMove(list, n, from, to, capturesOnly);
                    }
                    // A cannon jumps from the first piece it meets, its screen, to the next piece
                    // beyond, which nextPiece gives, or 0.
                    if (type == 5 && ChessCanvas.inBoard[to] != 0)
                    {
                        to = nextPiece(to, step);
                    }
                    // Adds the capture at the end of the line; addMove drops it when the target is
                    // the mover's own piece.
                    if (to != 0 && ChessCanvas.inBoard[to] != 0)
                    {
                        n = addMove(list, n, from, to, capturesOnly);
                    }
                }
                else if (type == 6 && ChessCanvas.inBoard[from + step] != 0
                        && (step == (this.side == 0 ? -16 : 16) || (step == 1 || step == -1) && !ownHalf(from, this.side)))
                {
                    // Pawn: forward always, sideways only once the pawn stands past the river.
                    n = addMove(list, n, from, from + step, capturesOnly);
                }
            }
        }
        return n;
    }

    private int addMove(int[] list, int n, int from, int to, boolean capturesOnly)
    {
        // Own pieces are never a target; with capturesOnly, empty targets are dropped too. Whether
        // the king is left attacked is checked later, by makeMove.
        if ((this.board[to] & sideMask(this.side)) != 0 || capturesOnly && this.board[to] == 0)
        {
            return n;
        }
        list[n] = moveCode(from, to);
        return n + 1;
    }

    /**
     * The repetition check: 0 when the current position has not occurred recur times before since
     * the last capture, else 1, plus 2 when the side to move gave check on every one of its moves
     * since, plus 4 when the other side did.
     */
    int search(int recur)
    {
        boolean self = false;
        boolean selfChecks = true;
        boolean otherChecks = true;
        // Walks back only while no move captured and not past start, since a position from before
        // a capture cannot come back.
        for (int i = this.count - 1; i >= this.start && this.captures[i] == 0; i--)
        {
            // Records alternate between the sides. The last, count - 1, is the other side's move
            // and the one before it the side to move's. keys[i] of a side to move's record is a
            // position with the same side to move, so only those are compared with key.
            if (self)
            {
                selfChecks &= this.checks[i];
                if (this.keys[i] == this.key && --recur == 0)
                {
                    return 1 + (selfChecks ? 2 : 0) + (otherChecks ? 4 : 0);
                }
            }
            else
            {
                otherChecks &= this.checks[i];
            }
            self = !self;
        }
        return 0;
    }

    /**
     * A repetition's result for the side to move: perpetual check loses, anything else draws.
     */
    int scoreAfter(int code)
    {
        // Example at distance 3: when the side to move did all the checking, the score is 3 - 9900
        // = -9897, past -WIN and so a loss; when only the other side did, +9897; when both did, or
        // neither, 0, a draw.
        return ((code & 2) == 0 ? 0 : this.distance - BAN) + ((code & 4) == 0 ? 0 : BAN - this.distance);
    }

    /**
     * The last move played captured, and the history has not restarted since.
     */
    boolean hasPendingMove()
    {
        return this.count > this.start && this.captures[this.count - 1] != 0;
    }

    /**
     * Starts what the repetition check and moveCount look back over afresh from here.
     */
    void cancelPendingMove()
    {
        this.start = this.count;
        this.moveCount = 0;
    }

    /**
     * Takes back the computer's last reply and the player's move before it.
     */
    void undoMove()
    {
        // With black to move, the player's move has no reply yet and only it is taken back; with
        // red to move, the computer's reply and the player's move are. With fewer records than
        // that, nothing happens.
        int n = this.side == 1 ? 1 : 2;
        if (this.count < n)
        {
            return;
        }
        for (int i = 0; i < n; i++)
        {
            takeBack();
        }
        // The move before those taken back, if any, becomes lastMove.
        MainMIDlet.lastMove = this.count > 0 ? this.moves[this.count - 1] : 0;
        MainMIDlet.selectedSquare = 0;
        MainMIDlet.gameOver = false;
    }

    /**
     * The computer's turn: a book move, or the best that the search finds in thinkTime. Then
     * ends the game as the canvas does after the player's move.
     */
    void computeMove()
    {
        // The canvas may have changed board[]; distance 0 marks the root of the search.
        refresh();
        this.distance = 0;
        int move = bookMove();
        // A book move is checked with isLegal and makeMove, since the book is found by hash key
        // alone. When it fails or there is none, the search chooses, and a 0 from the search means
        // no legal move and leaves the game as it is.
        if (move == 0 || !isLegal(move) || !makeMove(move, true))
        {
            move = searchMain();
            if (move == 0)
            {
                return;
            }
            makeMove(move, true);
        }
        MainMIDlet.lastMove = move;
        // A capture restarts the repetition window and the move counter.
        if (hasPendingMove())
        {
            cancelPendingMove();
        }
        // Nonzero when the current position has occurred three times before since the last
        // capture.
        int repetition = search(3);
        if (isGameOver())
        {
            ChessCanvas.startFlash(2);
            MainMIDlet.gameOver = true;
        }
        else if (repetition > 0)
        {
            // The score is for the player, who moves next: above WIN the computer's perpetual
            // check loses, below -WIN the player's does, and otherwise it is a draw; any
            // repetition ends the game.
            int score = scoreAfter(repetition);
            if (score > WIN)
            {
                ChessCanvas.startFlash(1);
            }
            else if (score < -WIN)
            {
                ChessCanvas.startFlash(2);
            }
            MainMIDlet.gameOver = true;
        }
        else if (this.moveCount > 100)
        {
            // More than 100 plies without a capture end the game with no flash.
            MainMIDlet.gameOver = true;
        }
        else if (inCheck())
        {
            ChessCanvas.startFlash(0);
        }
    }

    /**
     * One of the book's moves for this position, chosen with the weight of its score, or 0.
     */
    private int bookMove()
    {
        // The book stores key >>> 1; a negative index means the position is not in it.
        int index = ChessCanvas.binarySearch(this.key >>> 1, bookKeys, 0, bookSize);
        if (index < 0)
        {
            return 0;
        }
        // The lookup may land anywhere in a run of equal keys, so this steps back to the first.
        while (index > 0 && bookKeys[index - 1] == bookKeys[index])
        {
            index--;
        }
        int total = 0;
        for (int i = index; i < bookSize && bookKeys[i] == bookKeys[index]; i++)
        {
            total += bookScores[i];
        }
        // Weighted pick: with scores 3 and 1 the total is 4, so pick 0..2 takes the first move and
        // pick 3 the second.
        int pick = this.random.nextInt(total);
        for (int i = index; ; i++)
        {
            pick -= bookScores[i];
            if (pick < 0)
            {
                // Masks the sign extension of short, since move codes go up to 65535.
                return bookMoves[i] & 0xffff;
            }
        }
    }

    /**
     * Deepens the search one step at a time until thinkTime runs out; the first depth always
     * finishes. Returns the best move, or 0 when there is none.
     */
    int searchMain()
    {
        // History starts each search at 0; the transposition table is not cleared here and carries
        // over from move to move.
        for (int i = 0; i < this.historyTable.length; i++)
        {
            this.historyTable[i] = 0;
        }
        this.deadline = System.currentTimeMillis() + thinkTime;
        this.stopped = false;
        this.rootBest = 0;
        int best = 0;
        // Up to 32 depths; timeUp never stops depth 1, so best is set whenever a legal move
        // exists.
        for (this.iteration = 1; this.iteration <= 32; this.iteration++)
        {
            int value = searchFull(-MATE, MATE, this.iteration);
            // A stopped depth is incomplete, so its rootBest is dropped and the previous depth's
            // move is kept.
            if (this.stopped)
            {
                break;
            }
            best = this.rootBest;
            // A mate or perpetual-check score needs no deeper search.
            if (value > WIN || value < -WIN || System.currentTimeMillis() > this.deadline)
            {
                break;
            }
        }
        return best;
    }

    private boolean timeUp()
    {
        // Reads the clock only every 1024 nodes, and never during depth 1, so that depth always
        // finishes.
        if (this.iteration > 1 && (++this.nodes & 1023) == 0 && System.currentTimeMillis() > this.deadline)
        {
            this.stopped = true;
        }
        return this.stopped;
    }

    private int evaluate()
    {
        return (this.side == 0 ? this.redValue - this.blackValue : this.blackValue - this.redValue) + 3;
    }

    /**
     * Alpha-beta over the legal moves, with the transposition table; at depth 0 it goes on with
     * the captures, or with every move when in check.
     */
    private int searchFull(int alpha, int beta, int depth)
    {
        if (this.distance > 0)
        {
            // Below the root, a position already seen once along the game or the search line is
            // scored at once, as a draw or as a perpetual-check win or loss.
            int repetition = search(1);
            if (repetition > 0)
            {
                return scoreAfter(repetition);
            }
        }
        boolean inCheck = attacked(this.side);
        // At depth 0 or below, the search follows only captures unless the side to move is in
        // check.
        boolean quiet = depth <= 0;
        // At DEPTH_LIMIT the list rows run out, so the position is just evaluated; when time is up
        // the value does not matter, because searchMain drops a stopped depth.
        if (timeUp() || this.distance >= DEPTH_LIMIT)
        {
            return evaluate();
        }
        int best = -MATE;
        int index = this.key & TABLE_MASK;
        // The lock must match as well as the index; otherwise the entry belongs to another
        // position and its move is not used.
        int hashMove = tableLock[index] == this.lock ? tableMove[index] : 0;
        if (quiet && !inCheck)
        {
            // Stand pat: in the capture search the side to move may decline every capture, so the
            // static score is a floor and can cut off at once.
            best = evaluate();
            if (best >= beta)
            {
                return best;
            }
            alpha = Math.max(alpha, best);
        }
        else if (hashMove != 0 && this.distance > 0 && tableDepth[index] >= depth)
        {
            // Only an entry holding a move is probed, and the root never returns here, so rootBest
            // is always set.
            int value = tableValue[index] >> 1;
            int flag = tableValue[index] & 1;
            // Mate scores are stored relative to their node; subtracting this node's distance
            // turns them back into a distance from the root. Example: stored 9995 read at distance
            // 4 gives 9991, that is MATE - 9.
            value += value > WIN ? -this.distance : value < -WIN ? this.distance : 0;
            if (flag == EXACT || value >= beta)
            {
                return value;
            }
        }
        int[] list = this.moveLists[this.distance];
        // In the capture search out of check, only captures are generated; in check every move is,
        // so a mate is seen.
        int n = orderMoves(list, this.scoreLists[this.distance], quiet && !inCheck, hashMove);
        int bestMove = 0;
        for (int i = 0; i < n; i++)
        {
            if (!makeMove(list[i], false))
            {
                continue;
            }
            this.distance++;
            // Negamax: the child's score, from the opponent's view, is negated, with the window
            // swapped and negated.
            int value = -searchFull(-beta, -alpha, depth - 1);
            this.distance--;
            takeBack();
            if (this.stopped)
            {
                // Once stopped, values mean nothing; 0 is passed up and searchMain ignores the
                // depth.
                return 0;
            }
            if (value > best)
            {
                best = value;
                if (value > alpha)
                {
                    alpha = value;
                    bestMove = list[i];
                    // At the root, each move that raises alpha becomes the move searchMain will
                    // play.
                    if (this.distance == 0)
                    {
                        this.rootBest = bestMove;
                    }
                }
                if (value >= beta)
                {
                    break;
                }
            }
        }
        // No legal move was tried, so the side to move is mated or stalemated, both of which lose,
        // and nearer ends score lower. best starts above -MATE, from evaluate, only in the capture
        // search out of check.
        if (best == -MATE)
        {
            return this.distance - MATE;
        }
        // Only full-width nodes where some move raised alpha feed the history and the table.
        if (!quiet && bestMove != 0)
        {
            // Depth squared weighs cut-offs from deeper searches more: a best move at depth 4 adds
            // 16, at depth 1 adds 1.
            this.historyTable[bestMove] += depth * depth;
            // Scores between WIN and BAN on either side are perpetual-check results, which hang on
            // the moves that led here, so they are not stored; mates and ordinary scores are.
            if (best <= WIN && best >= -WIN || best > BAN || best < -BAN)
            {
                tableLock[index] = this.lock;
                tableMove[index] = bestMove;
                tableDepth[index] = depth;
                // Mate scores are made relative to this node by adding its distance, the reverse
                // of the probe. Example: MATE - 7 at distance 2 is stored as 9995.
                tableValue[index] = (best + (best > WIN ? this.distance : best < -WIN ? -this.distance : 0)) << 1 | (best >= beta ? LOWER : EXACT);
            }
        }
        return best;
    }

    /**
     * Generates the moves into list, the hash move first, then captures by victim and attacker,
     * then the rest by the history of cut-offs.
     */
    private int orderMoves(int[] list, int[] scores, boolean capturesOnly, int hashMove)
    {
        int n = generate(list, capturesOnly);
        for (int i = 0; i < n; i++)
        {
            int move = list[i];
            int victim = this.board[moveTo(move)];
            // The hash move comes first, then captures ranked by victim times 8 less attacker: a
            // pawn taking a rook scores 4 * 8 - 2 = 30 and a rook taking a cannon 3 * 8 - 4 = 20.
            // Quiet moves follow by history.
            int score = move == hashMove ? 1 << 30
                    : victim != 0 ? (1 << 20) + pieceOrder[victim & 7] * 8 - pieceOrder[this.board[moveFrom(move)] & 7]
                    : this.historyTable[move];
            int j = i;
            // Insertion sort into descending order; the strict < keeps moves of equal score in
            // generation order.
            for (; j > 0 && scores[j - 1] < score; j--)
            {
                list[j] = list[j - 1];
                scores[j] = scores[j - 1];
            }
            list[j] = move;
            scores[j] = score;
        }
        return n;
    }
}
