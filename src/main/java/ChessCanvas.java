/*
 * Runs a Chinese chess game on a full-screen MIDP canvas. The integer screenState chooses what is
 * shown: logo and splash screens, a sound prompt, a main menu, scrolling story text, a chapter map
 * with dialogue, a puzzle picker with a number grid, and the board. The constructor starts one
 * background thread whose run loop ticks about every 70 ms: it reads the action keyPressed stored
 * in the static keyAction, updates the active overlay or screen, then repaints and waits for paint
 * to finish. Every screen change goes through setState, which frees what the old screen loaded,
 * loads what the new one needs, and resets frame, keyAction and the state timer. Moves go through
 * handleSquareTap on a Board that initGame rebuilds on each entry to the board, and the computer's
 * reply is searched on the loop thread itself. Puzzle results persist in the record store "canju"
 * and a story game in "chess", each as a single record written and read field by field in a fixed
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ChessCanvas
 extends Canvas
   implements XiangqiData, Runnable
{
    /**
     * Seven tables of 256 ints indexed by square number, filled in the static block below; every
     * entry not set there stays 0.
     */
    static final int[][] positionValues;
    /**
     * One flag per square: 1 on 90 squares, nine consecutive indices in each of ten runs spaced 16
     * apart (51 to 59, 67 to 75, up to 195 to 203), and 0 elsewhere, so the 256-square numbering
     * leaves a margin around the 9 by 10 playing area.
     */
    static final char[] inBoard;
    /**
     * Marks two 3 by 3 blocks of squares with 1: 54 to 56, 70 to 72 and 86 to 88 near the top
     * runs, and 166 to 168, 182 to 184 and 198 to 200 near the bottom.
     */
    static final char[] inPalace;
    /**
     * 512 entries laid out symmetrically around index 256: offsets ±1 and ±16 hold 1, ±15 and ±17
     * hold 2, ±30 and ±34 hold 3, and every other entry is 0.
     */
    static final char[] legalSpan;
    /**
     * At 256 + d for each of the eight knightDelta offsets d this holds one kingDelta step: -33
     * and -31 give -16, -18 and +14 give -1, -14 and +18 give +1, +31 and +33 give +16, matching
     * row by row the pairs in knightDelta and the order of kingDelta.
     */
    static final int[] knightPin;
    /**
     * The four orthogonal one-square steps in the 16-wide numbering, in the same order as the
     * knightPin values that the rows of knightDelta map to.
     */
    static final int[] kingDelta;
    /**
     * The four diagonal one-square steps; row i of knightCheckDelta is advisorDelta[i] plus one
     * orthogonal step, e.g. -17 - 16 = -33 and -17 - 1 = -18.
     */
    static final int[] advisorDelta;
    /**
     * Knight offsets in four pairs; both offsets in row i have knightPin value kingDelta[i], e.g.
     * row 1 holds -18 and +14, whose pin entries are both -1.
     */
    static final int[][] knightDelta;
    /**
     * Knight offsets paired by shared diagonal: each row's two entries are advisorDelta[i] plus
     * one kingDelta step, e.g. row 3 gives 17 + 16 = 33 and 17 + 1 = 18.
     */
    static final int[][] knightCheckDelta;
    /**
     * The run-loop thread, created and started at the end of the constructor.
     */
    private Thread thread;
    private boolean threadRunning;
    /**
     * The engine for the current game, replaced by initGame on every entry to screen 9; it is null
     * until the board screen is first entered, so code that reads it must run only on that screen.
     */
    private Board game;
    /**
     * Starting layout of 32 pieces: codes 16 to 22 fill squares 51 to 59, 84, 90 and 99 to 107,
     * and codes 8 to 14 fill 147 to 155, 164, 170 and 195 to 203; the codes are the indices
     * piecePaths and pieceNames use.
     */
    static final int[] startupBoard;
    /**
     * Image resource for each piece code; slots 8 to 14 and 16 to 22 are filled, the others stay
     * null, and initGame leaves the matching pieceImages slots null.
     */
    private final String[] piecePaths;
    /**
     * Display character for each piece code, with the same index layout as piecePaths.
     */
    public static final String[] pieceNames;
    /**
     * Eighteen labels: the ASCII digits 1 to 9, then nine further strings at indices 9 to 17.
     */
    public static final String[] numeralNames;
    private Font[] fonts;
    private int[] fontHeights;
    private int fontIndex;
    /**
     * Canvas size in pixels, static and read by the whole class; the constructor sets both after
     * entering full-screen mode, so they hold 0 before that point.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Side of one board cell in pixels, set to 25 by initGame; piece drawing, markers, pointer
     * hits and the board rectangle all scale from it.
     */
    private int cellSize;
    /**
     * Board rectangle on screen, set by initGame; pointerPressed and the run loop accept presses
     * only inside it, edges included.
     */
    private int boardLeft;
    private int boardRight;
    private int boardTop;
    private int boardBottom;
    /**
     * Cursor image drawn over the cursor square on the player's turn.
     */
    private Image handImage;
    /**
     * Strip of 22 by 20 soft-key tips indexed by drawArrow; loaded once in the constructor and
     * kept for every screen.
     */
    private Image tipImage;
    /**
     * Corner-marker sheet used by drawMarker, one 8-pixel-wide column per style.
     */
    private Image frameImage;
    /**
     * Frame pieces for the bottom dialog band; XiangqiData.frameRegions gives each piece's source
     * rectangle in it.
     */
    private Image dialogFrame;
    /**
     * Board backgrounds: [1] is drawn centred vertically, and [0] is cropped and turned to fill
     * the strips above and below it.
     */
    private Image[] boardImages;
    /**
     * Board cursor, column 0 to 8 and row 0 to 9; moveCursor wraps both, and
     * Board.squareAt(cursorCol + 3, cursorRow + 3) turns it into a square number.
     */
    private int cursorCol;
    private int cursorRow;
    /**
     * Piece images indexed by piece code, filled by initGame and freed on leaving the board.
     */
    private Image[] pieceImages;
    /**
     * Animation frames drawn in turn over the board while computerThinking is 1.
     */
    private Image[] thinkImages;
    private boolean resetPending;
    /**
     * Current screen: 0 to 2 logos, 3 splash, 4 main menu, 5 scrolling story text, 6 chapter map,
     * 7 puzzle set picker, 8 puzzle number grid, 9 board, 11 sound prompt; it starts at -1 and
     * changes only in setState.
     */
    private int screenState;
    /**
     * Screen active before the last setState, used there to choose which images to release.
     */
    private int previousState;
    /**
     * Help text overlay; while set, the run loop routes every key to it and paint draws it over
     * the current screen.
     */
    private boolean textScreenActive;
    /**
     * Sound on/off overlay, handled ahead of any screen logic in the run loop.
     */
    private boolean soundMenuActive;
    /**
     * Exit confirmation; it is handled ahead of the screen switch and clears keyAction, so the
     * screen beneath sees no key on the same tick.
     */
    private boolean exitConfirmActive;
    /**
     * Save confirmation on the board, shown until frame, reset to 0 when it opens, passes 10.
     */
    private boolean saveSuccessActive;
    /**
     * Prompt opened by the last game-menu item; the left soft key leaves for the main menu and the
     * right soft key reopens the game menu.
     */
    private boolean quitConfirmActive;
    /**
     * Shown on the main menu when a new story is chosen while a saved game exists.
     */
    private boolean overwriteConfirmActive;
    private int dialogPage;
    /**
     * Set by hideNotify and cleared by showNotify; while set, each pass of the run loop only
     * sleeps 50 ms, so frame, keys and state stay frozen.
     */
    private boolean suspended;
    /**
     * Soft-key tip indices per screenState: [0] for the left corner, [1] for the right, -1 for
     * none; paint rewrites row 9 on the board screen from the menu and quit flags.
     */
    private int[][] softKeyIcons;
    /**
     * Height of the bottom dialog band, set when screens 6, 7 and 8 are entered.
     */
    private int dialogHeight;
    /**
     * Chooses the puzzle path over the story path when the board is entered, when a game ends and
     * when the game menu's items are picked.
     */
    public static boolean puzzleMode;
    /**
     * Images owned by particular screens: setState loads them on entry and nulls most of them on
     * exit, so drawing code can use them only on the screens that load them.
     */
    private Image logoImage;
    private Image backgroundImage;
    private Image boxLeft;
    private Image boxUp;
    private Image boxRight;
    private Image boxDown;
    private Image scrollImage;
    private Image ropeImage;
    private Image menuItemImage;
    private Image mapImage;
    private Image arrowImage;
    private Image arrow2Image;
    /**
     * Offset that centres the arrow over an icon, from the width difference of icons[0] and
     * arrowImage, and lifts it 2 pixels.
     */
    private int arrowOffsetX;
    private int arrowOffsetY;
    /**
     * Ten icon images from XiangqiData.iconPaths: [0] is drawn at the board's top left, [1] to [8]
     * stand for the eight puzzle sets, and the chapter layouts pick map icons from the same array.
     */
    private Image[] icons;
    /**
     * Per puzzle set, [0] is the number of puzzles (40) and [1] the number solved; [1] is counted
     * from the record at startup and raised on each first solve.
     */
    private int[][] puzzleProgress;
    /**
     * Solved flags, 8 sets by 40 puzzles, each 0 or 1; the whole array is the single record of the
     * "canju" store.
     */
    private int[][] puzzleSolved;
    /**
     * Number grid layout for screen 8: spacing in pixels, top edge, columns per row and left edge,
     * plus offsets that centre the 20-pixel cursor box on a number.
     */
    private int gridSpacing;
    private int gridTop;
    private int gridColumns;
    private int gridLeft;
    private int gridCursorOffsetX;
    private int gridCursorOffsetY;
    /**
     * Puzzle strings per set, read by loadPuzzleSet on entering screen 8 and dropped again on
     * leaving the board in puzzle mode.
     */
    public static String[][] puzzleData;
    /**
     * Chosen puzzle set 0 to 7, laid out as two rows of four on screen 7.
     */
    public static int puzzleSet;
    /**
     * Chosen puzzle within the set; setState sets it to -1 on screen 7 and to 0 on screen 8.
     */
    public static int puzzleIndex;
    /**
     * Top-left corner of the puzzle-set icon grid on screen 7.
     */
    private int iconLeft;
    private int iconTop;
    /**
     * Highlighted main-menu item, 0 to 5, clamped without wrapping.
     */
    private int mainMenuIndex;
    /**
     * Main-menu sprite cells of 99 by 27: rows 2i and 2i + 1 of menuItemImage hold item i plain
     * and highlighted, and items are drawn 30 pixels apart from y = 75.
     */
    private int menuItemHeight;
    private int menuItemWidth;
    private int menuTop;
    private int menuSpacing;
    /**
     * Wrapped text shared by the story scroll, the map dialog and the help overlay; whichever sets
     * it last owns it, and setState nulls it on leaving screen 5.
     */
    private String[] textLines;
    /**
     * Index into icons of the speaker for the current dialog line, taken from that line's first
     * character.
     */
    private int speakerIcon;
    /**
     * Which story scripts have been played through; slot 0 is the opening played on the first map
     * visit, and the array is part of the saved game.
     */
    private boolean[] storySeen;
    /**
     * Row of XiangqiData.storyScripts being shown, with storyLine as the line within it.
     */
    private int storyIndex;
    private int storyLine;
    /**
     * Set just before setState(9) so that this entry restores the saved story game; setState
     * clears it.
     */
    private boolean loadSaved;
    /**
     * Message shown on the main menu when continuing finds no save; hidden once frame passes 10.
     */
    private boolean noRecordActive;
    /**
     * Six map spots, each {x, y, icon index, story index}; loadLayout fills the last two from
     * chapterLayouts, and an icon of -1 marks a spot that is empty or already won.
     */
    private int[][] mapSpots;
    /**
     * Game menu over the board; its items come from gameMenuItems in story mode and
     * puzzleMenuItems in puzzle mode.
     */
    private boolean gameMenuOpen;
    private String[] gameMenuItems;
    private String[] puzzleMenuItems;
    /**
     * Highlighted game-menu item, wrapping over the seven entries.
     */
    private int menuCursor;
    /**
     * One row per chapter: entries 0 to 5 are the icon for each map spot and entries 6 to 11 its
     * story index, -1 for none.
     */
    private int[][] chapterLayouts;
    /**
     * Selected map spot, or -1 when loadLayout finds no spot with an icon.
     */
    private int mapCursor;
    /**
     * Current chapter 0 to 5; a value above 5, reached after the last chapter, makes screen 5 show
     * the closing text and then return to the main menu.
     */
    public static int chapter;
    public static int side;
    private boolean dialogActive;
    /**
     * Entries of five ints written and read back by saveGame and loadGame.
     */
    private Stack moveHistory;
    /**
     * Result banners over the board, set by startFlash; each stays for about 50 ticks, counted in
     * flashTimer, while board input waits.
     */
    private static boolean checkFlash;
    private static boolean winFlash;
    private static boolean loseFlash;
    private Image titleWord;
    private Image checkImage;
    private Image winImage;
    private Image loseImage;
    private boolean introShown;
    private static int flashTimer;
    /**
     * Music players; slot 0 holds the menu MIDI loop created by the constructor.
     */
    private MusicPlayer[] players;
    /**
     * Tick counter raised once per unsuspended loop pass; setState and some overlays reset it to
     * 0, and animations and timed overlays read it.
     */
    public int frame;
    /**
     * The Graphics of the paint call in progress; drawPiece, drawMarker and the dialog corners
     * draw through it, so they work only inside paint.
     */
    private Graphics graphics;
    /**
     * Help overlay layout: lines per page, first visible line, and the top-left of the text inside
     * the box.
     */
    private int textLinesPerPage;
    private int textScroll;
    private int textX;
    private int textY;
    /**
     * Last mapped key action from keyPressed, or -1; static and shared between the event thread
     * and the run loop, and most screens set it back to -1 after acting on it.
     */
    private static int keyAction;
    /**
     * Pointer press on the board and its position, kept until pointerReleased; the board screen
     * turns it into a tap on each tick.
     */
    private boolean pointerHeld;
    private int pressX;
    private int pressY;
    /**
     * Set by setState so that the first board tick after entering does no search or input and the
     * board paints first.
     */
    private boolean skipFirstTick;
    /**
     * Time of the last setState, used to time the three-second logo screens.
     */
    private long stateStartTime;
    /**
     * Digits typed on the story board, checked by the run loop.
     */
    private String cheatCode;
    /**
     * Values read by initGame from a DataReader for the Board's use: sideKey and sideLock once,
     * and pieceKeys and pieceLocks for 14 types by 256 squares.
     */
    public static int sideKey;
    public static int sideLock;
    public static int[][] pieceKeys;
    public static int[][] bonusTable;
    public static int[][] pieceLocks;
    /**
     * Whether music plays; set by the sound prompt and the sound overlay.
     */
    private boolean soundOn;
    /**
     * Scratch list for wrapText, created at the start of a call and dropped at its end.
     */
    private Vector lineBuffer;
    /**
     * Pause screen raised by hideNotify; only the 0 key clears it.
     */
    private boolean pauseOverlay;

    /**
     * Builds the initial state, enters full-screen mode, shows the first logo, loads the puzzle
     * record, prepares the menu music and starts the run loop; the thread is started last, so the
     * loop finds every field already set.
     */
    public ChessCanvas()
    {
        this.thread = null;
        this.threadRunning = false;
        this.game = null;
        // Image paths indexed by piece code; codes 8 to 14 and 16 to 22 get an image and the other
        // slots stay null.
        String[] paths = new String[24];
        paths[8] = "/images/my/redkink.png";
        paths[9] = "/images/my/redadvisor.png";
        paths[10] = "/images/my/redbishop.png";
        paths[11] = "/images/my/redknight.png";
        paths[12] = "/images/my/redrook.png";
        paths[13] = "/images/my/redcaanon.png";
        paths[14] = "/images/my/redpawn.png";
        paths[16] = "/images/my/blackkink.png";
        paths[17] = "/images/my/blackadvisor.png";
        paths[18] = "/images/my/blackbishop.png";
        paths[19] = "/images/my/blackknight.png";
        paths[20] = "/images/my/blackrook.png";
        paths[21] = "/images/my/blackcaanon.png";
        paths[22] = "/images/my/blackpawn.png";
        this.piecePaths = paths;
        // The screens draw with fonts[0], the small one.
        this.fonts = new Font[]{Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE)};
        this.fontHeights = new int[]{this.fonts[0].getHeight(), this.fonts[1].getHeight(), this.fonts[2].getHeight()};
        this.fontIndex = 0;
        this.cellSize = 0;
        this.boardImages = new Image[2];
        this.pieceImages = new Image[24];
        this.thinkImages = new Image[4];
        this.resetPending = false;
        this.screenState = -1;
        this.previousState = -1;
        this.textScreenActive = false;
        this.soundMenuActive = false;
        this.exitConfirmActive = false;
        this.saveSuccessActive = false;
        this.quitConfirmActive = false;
        this.overwriteConfirmActive = false;
        this.dialogPage = 0;
        this.suspended = false;
        // Tip indices per screenState as {left, right}: for example screen 4 shows tip 2 at the
        // left and none at the right, and screen 9 starts with tip 0 at the left and none at the
        // right.
        int[][] keyIcons = new int[12][];
        keyIcons[0] = new int[]{-1, -1};
        keyIcons[1] = new int[]{-1, -1};
        keyIcons[2] = new int[]{-1, -1};
        keyIcons[3] = new int[]{-1, -1};
        keyIcons[4] = new int[]{2, -1};
        keyIcons[5] = new int[]{-1, 4};
        keyIcons[6] = new int[]{2, 1};
        keyIcons[7] = new int[]{2, 1};
        keyIcons[8] = new int[]{2, 1};
        keyIcons[9] = new int[]{0, -1};
        keyIcons[10] = new int[]{-1, -1};
        keyIcons[11] = new int[]{2, 3};
        this.softKeyIcons = keyIcons;
        this.dialogHeight = 0;
        this.logoImage = null;
        this.backgroundImage = null;
        this.boxLeft = null;
        this.boxUp = null;
        this.boxRight = null;
        this.boxDown = null;
        this.scrollImage = null;
        this.ropeImage = null;
        this.menuItemImage = null;
        this.mapImage = null;
        this.arrowOffsetX = 0;
        this.arrowOffsetY = 0;
        this.icons = new Image[10];
        // Each set starts as {40 puzzles, 0 solved}; loadPuzzleRecord then adds the solved count.
        int[][] progress = new int[8][];
        for (int i = 0; i < 8; i++)
        {
            int[] entry = new int[2];
            entry[0] = 40;
            progress[i] = entry;
        }
        this.puzzleProgress = progress;
        this.puzzleSolved = new int[8][40];
        this.gridSpacing = 30;
        this.gridTop = 80;
        // Provisional grid layout from the screen width; setState(8) recomputes it before the grid
        // is drawn.
        this.gridColumns = (screenWidth - 30 - this.gridSpacing) / this.gridSpacing;
        this.gridLeft = screenWidth - this.gridColumns * this.gridSpacing >> 1;
        this.gridCursorOffsetX = 0;
        this.gridCursorOffsetY = 0;
        this.iconLeft = 30;
        this.iconTop = 60;
        this.mainMenuIndex = 0;
        this.menuItemHeight = 27;
        this.menuItemWidth = 99;
        this.menuTop = 75;
        this.menuSpacing = 30;
        this.speakerIcon = -1;
        this.storySeen = new boolean[20];
        this.storyIndex = -1;
        this.storyLine = 0;
        this.loadSaved = false;
        this.noRecordActive = false;
        // Pixel positions of the six map spots, with placeholder icon and story values that
        // loadLayout replaces.
        this.mapSpots = new int[][]{{201, 66, 1, -1}, {38, 88, 1, -1}, {110, 46, 1, -1}, {88, 152, 1, -1}, {160, 120, 1, -1}, {163, 197, 1, -1}};
        this.gameMenuOpen = false;
        // Seven game-menu labels; the run loop calls undoMove for index 1, saves (story) or calls
        // resetPuzzle (puzzle) for 2, opens help for 3 and sound for 4, returns to the map or
        // picker for 5 and asks to quit for 6, while 0 just closes the menu.
        this.gameMenuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u6094\u4e00\u624b\u68cb", "\u4fdd\u5b58\u6e38\u620f", "\u5e2e\u52a9", "\u8bbe\u7f6e", "\u8fd4\u56de\u5927\u5730\u56fe", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
        this.puzzleMenuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u6094\u4e00\u624b\u68cb", "\u91cd\u65b0\u5f00\u59cb", "\u5e2e\u52a9", "\u8bbe\u7f6e", "\u8fd4\u56de\u5927\u5730\u56fe", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
        this.menuCursor = 0;
        // Six chapter rows, see chapterLayouts; for example row 0 puts icons 6, 9 and 2 on spots
        // 0, 2 and 5 with stories 1, 2 and 3.
        this.chapterLayouts = new int[][]{{6, -1, 9, -1, -1, 2, 1, -1, 2, -1, -1, 3}, {-1, 2, -1, 5, 6, -1, -1, 4, -1, 5, 6, -1}, {-1, 1, -1, 4, 2, 8, -1, 7, -1, 8, 9, 10}, {2, -1, -1, 5, 1, 4, 11, -1, -1, 12, 13, 14}, {-1, -1, -1, 7, 3, -1, -1, -1, -1, 15, 16, -1}, {-1, -1, -1, 4, -1, -1, -1, -1, -1, 17, -1, -1}};
        this.mapCursor = -1;
        this.dialogActive = false;
        this.moveHistory = new Stack();
        this.introShown = false;
        this.players = new MusicPlayer[3];
        this.frame = 0;
        this.textLinesPerPage = 0;
        this.textScroll = 0;
        this.textX = 0;
        this.textY = 0;
        this.pointerHeld = false;
        this.pressX = 0;
        this.pressY = 0;
        this.skipFirstTick = true;
        this.stateStartTime = 0L;
        this.cheatCode = "";
        this.soundOn = false;
        this.lineBuffer = null;
        this.pauseOverlay = false;
        // Full-screen mode comes before getWidth and getHeight below, so that they report the
        // whole display.
        this.setFullScreenMode(true);
        this.tipImage = loadImage("/images/my/tip.png");
        // Shows logo 1 and stamps stateStartTime for its three seconds.
        setState(0);
        loadPuzzleRecord();
        this.players[0] = new MusicPlayer("/menu.mid", "audio/midi");
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Reads the strings of one puzzle set into puzzleData[set] from a bundled resource: a
     * big-endian short count, then entries of one length byte followed by that many bytes, ending
     * at a length byte of 0xFF (read as -1).
     */
    private static void loadPuzzleSet(int set)
    {
        // Resource number per set; the file name is that number plus one, so set 0 reads "/5.txt"
        // and set 7 reads "/18.txt".
        int[] fileNumbers = {4, 5, 9, 10, 12, 13, 16, 17};
        InputStream in = MainMIDlet.instance.getClass().getResourceAsStream("/" + (fileNumbers[set] + 1) + ".txt");
        DataInputStream data = new DataInputStream(in);
        try
        {
            // The array is sized from the stored count, so the entries after it must not outnumber
            // it.
            puzzleData[set] = new String[data.readShort()];
            int index = 0;
            byte length;
            while ((length = data.readByte()) != -1)
            {
                byte[] bytes = new byte[length];
                data.readFully(bytes);
                // Bytes are decoded with the platform's default character encoding.
                puzzleData[set][index++] = new String(bytes);
            }
            data.close();
            in.close();
        }
        catch (IOException e)
        {
            // On a read error, including end of data before the -1 marker, the entries read so far
            // stay in the array and the rest are null.
            try
            {
                data.close();
                in.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    /**
     * Raises one banner flag: 0 for check, 1 for win, 2 for loss; any other code only restarts
     * flashTimer. The board screen clears the flag after 50 ticks, and paint draws check first,
     * then loss, then win when several are set.
     */
    public static void startFlash(int resultCode)
    {
        if (resultCode == 0)
        {
            checkFlash = true;
        }
        else if (resultCode == 1)
        {
            winFlash = true;
        }
        else if (resultCode == 2)
        {
            loseFlash = true;
        }
        flashTimer = 0;
    }

    /**
     * Makes layout the current chapter and copies its row into the map: spot i takes icon
     * chapterLayouts[layout][i] and story chapterLayouts[layout][i + 6], and the cursor lands on
     * the first spot with an icon. For layout 4, {-1, -1, -1, 7, 3, -1, ...}, spots 3 and 4 get
     * icons 7 and 3, and the cursor goes to 3.
     */
    private void loadLayout(int layout)
    {
        chapter = layout;
        this.mapCursor = -1;
        for (int i = 0; i < this.chapterLayouts.length; i++)
        {
            this.mapSpots[i][2] = this.chapterLayouts[layout][i];
            this.mapSpots[i][3] = this.chapterLayouts[layout][i + 6];
            if (this.mapCursor == -1 && this.mapSpots[i][2] != -1)
            {
                this.mapCursor = i;
            }
        }
    }

    /**
     * Sets up a fresh board screen: a new Board, the key and lock tables from DataReader, the
     * opening book, the start or puzzle position, and the images and geometry the board needs.
     * setState(9) calls it on every entry.
     */
    private void initGame()
    {
        this.game = new Board();
        // The reads must stay in this order: sideKey, one discarded value, sideLock, then for each
        // of 14 types and 256 squares a key, a discarded value and a lock, 10,755 reads in all.
        DataReader reader = new DataReader(this, new byte[1]);
        sideKey = reader.readValue();
        reader.readValue();
        sideLock = reader.readValue();
        for (int type = 0; type < 14; type++)
        {
            for (int i = 0; i < 256; i++)
            {
                pieceKeys[type][i] = reader.readValue();
                reader.readValue();
                pieceLocks[type][i] = reader.readValue();
            }
        }

        // initGame runs on every entry to the game screen, so the book is read from the start.
        Board.bookSize = 0;
        // Each book record is 8 bytes: a little-endian 32-bit key shifted right by one without
        // sign, then a little-endian move and a score as shorts. Key bytes 01 00 00 80 give
        // 0x80000001 >>> 1 = 0x40000000, so keys stay non-negative.
        InputStream book = reader.getClass().getResourceAsStream("/book");
        if (book != null)
        {
            try
            {
                // At most 16384 records are read; the loop ends by exception at the first
                // incomplete record, and a record whose key was stored but whose move or score was
                // cut short is not counted, because bookSize is raised last.
                while (Board.bookSize < 16384)
                {
                    int b1 = book.read();
                    int b2 = book.read();
                    int b3 = book.read();
                    int b4 = book.read();
                    if (b1 == -1 || b2 == -1 || b3 == -1 || b4 == -1)
                    {
                        throw new IOException();
                    }
                    Board.bookKeys[Board.bookSize] = (b1 | b2 << 8 | b3 << 16 | b4 << 24) >>> 1;
                    Board.bookMoves[Board.bookSize] = (short) readShortLE(book);
                    Board.bookScores[Board.bookSize] = (short) readShortLE(book);
                    Board.bookSize++;
                }
            }
            catch (Exception ignored)
            {
            }

            try
            {
                book.close();
            }
            catch (Exception ignored)
            {
            }
        }

        // Resets the shared move state held in MainMIDlet, so nothing from the last game is drawn
        // or acted on while the position is set up.
        MainMIDlet.selectedSquare = 0;
        MainMIDlet.lastMove = 0;
        MainMIDlet.gameOver = false;
        this.menuCursor = 0;
        // The cursor starts at column 7, row 7.
        this.cursorCol = 7;
        this.cursorRow = 7;
        // Puzzle mode sets up the chosen puzzle through resetPuzzle; story mode starts a new game
        // and raises the title banner, which the run loop drops after 40 ticks.
        if (puzzleMode)
        {
            this.game.resetPuzzle();
        }
        else
        {
            this.introShown = true;
            this.game.startNewGame();
        }
        MainMIDlet.selectedSquare = 0;
        MainMIDlet.lastMove = 0;
        MainMIDlet.debug = false;
        // 0 gives the first move to the player.
        this.game.computerThinking = 0;
        this.resetPending = false;
        this.cellSize = Math.min(screenWidth / 9, screenHeight / 10);
        this.cellSize = 25;
        // Nine cells across and ten down: with 25-pixel cells the board is 225 by 250.
        int boardWidth = this.cellSize * 9;
        int boardHeight = this.cellSize * 10;
        try
        {
            this.boardImages[0] = loadImage("/images/my/board1.png");
            this.boardImages[1] = loadImage("/images/my/board2.png");
            this.frameImage = loadImage("/images/my/frame.png");
            // Slots whose piecePaths entry is null get no image.
            for (int i = 0; i < 24; i++)
            {
                if (this.piecePaths[i] == null)
                {
                    this.pieceImages[i] = null;
                }
                else
                {
                    this.pieceImages[i] = loadImage(this.piecePaths[i]);
                }
            }
            for (int i = 0; i < this.thinkImages.length; i++)
            {
                this.thinkImages[i] = loadImage("/images/my/think" + (i + 1) + ".png");
            }
        }
        catch (Exception ignored)
        {
        }
        // Centres the board; on a 240 by 320 screen this gives left 7, top 35, right 232 and
        // bottom 285.
        this.boardLeft = (screenWidth - boardWidth) / 2;
        this.boardTop = (screenHeight - boardHeight) / 2;
        this.boardRight = this.boardLeft + boardWidth;
        this.boardBottom = this.boardTop + boardHeight;
        this.checkImage = loadImage("/images/my/jiangjun.png");
        this.winImage = loadImage("/images/my/dasheng.png");
        this.loseImage = loadImage("/images/my/shibai.png");
        this.titleWord = loadImage("/images/my/word2.png");
    }

    /**
     * Paints the current screen, then the one overlay that applies (help, sound, exit prompt, or
     * the soft-key tips), then the pause screen over everything.
     */
    protected final void paint(Graphics g)
    {
        // Kept so that drawPiece, drawMarker and drawDialogFrame draw into this same call.
        this.graphics = g;
        this.graphics.setFont(this.fonts[0]);
        // Opens the clip to the whole screen and clears it to white, because screen 5 narrows the
        // clip later in a call.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);

        switch (this.screenState)
        {
            case 0:
            case 1:
            case 2:
                // Logo screens 0 to 2 share one slot, logoImage, which setState reloads for each
                // of them.
                if (this.logoImage != null)
                {
                    g.drawImage(this.logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 3:
                if (this.backgroundImage != null)
                {
                    g.drawImage(this.backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                g.setColor(0xFF0000);
                g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", screenWidth >> 1, screenHeight - 30, Graphics.HCENTER | Graphics.TOP);
                break;
            case 4:
                if (this.backgroundImage != null)
                {
                    g.drawImage(this.backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                // Main menu stack: rope at the top left, a scroll end below it, the box for the
                // items, then a second scroll end under the box, each placed by the heights of the
                // pieces above it.
                g.drawImage(this.ropeImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.scrollImage, screenWidth / 2, this.ropeImage.getHeight(), Graphics.HCENTER | Graphics.TOP);
                drawBox(g, (screenWidth - this.boxUp.getWidth()) / 2, this.ropeImage.getHeight() + this.scrollImage.getHeight(),
                        this.boxUp.getWidth(), this.boxUp.getHeight() + this.boxDown.getHeight() + this.boxLeft.getHeight());
                g.drawImage(this.scrollImage, screenWidth / 2,
                        this.ropeImage.getHeight() + this.scrollImage.getHeight() + this.boxUp.getHeight() + this.boxLeft.getHeight() + this.boxDown.getHeight(), Graphics.HCENTER | Graphics.TOP);
                if (this.menuItemImage != null)
                {
                    // With item 2 highlighted its source y is ((2 << 1) + 1) × 27 = 135, otherwise
                    // 108; items sit at y = 75, 105 and so on up to 225.
                    for (int i = 0; i < 6; i++)
                    {
                        g.drawRegion(this.menuItemImage, 0, ((i << 1) + (i == this.mainMenuIndex ? 1 : 0)) * this.menuItemHeight, this.menuItemWidth, this.menuItemHeight, Sprite.TRANS_NONE,
                                screenWidth >> 1, this.menuTop + i * this.menuSpacing, Graphics.HCENTER | Graphics.TOP);
                    }
                }

                // A white rectangle 1 pixel larger on each side than a black one frames the
                // centred message; both are sized from the string's width and the small font's
                // height.
                if (this.noRecordActive)
                {
                    g.setColor(0xFFFFFF);
                    g.fillRect((screenWidth >> 1) - (this.fonts[0].stringWidth("\u6ca1\u6709\u8bb0\u5f55") >> 1) - 4,
                            (screenHeight >> 1) - 4, this.fonts[0].stringWidth("\u6ca1\u6709\u8bb0\u5f55") + 8,
                            this.fontHeights[0] + 8);
                    g.setColor(0);
                    g.fillRect((screenWidth >> 1) - (this.fonts[0].stringWidth("\u6ca1\u6709\u8bb0\u5f55") >> 1) - 3,
                            (screenHeight >> 1) - 3, this.fonts[0].stringWidth("\u6ca1\u6709\u8bb0\u5f55") + 6,
                            this.fontHeights[0] + 6);
                    g.setColor(0xFFFFFF);
                    g.drawString("\u6ca1\u6709\u8bb0\u5f55", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                }

                // The overwrite prompt blanks the whole menu and shows tip 2 at the left and tip 1
                // at the right.
                if (this.overwriteConfirmActive)
                {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.drawString("\u5df2\u6709\u5b58\u6863", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("\u662f\u5426\u91cd\u65b0\u5f00\u59cb?", screenWidth >> 1, (screenHeight >> 1) + 25, Graphics.HCENTER | Graphics.TOP);
                    drawArrow(g, 0, screenHeight, 2, Graphics.BOTTOM | Graphics.LEFT);
                    drawArrow(g, screenWidth, screenHeight, 1, Graphics.BOTTOM | Graphics.RIGHT);
                }
                break;
            case 5:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                // drawBox fills in the current colour, black here, before adding the frame.
                drawBox(g, 0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                g.drawString("\u8df3\u8fc7", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                // Text is clipped from the bottom of the top frame, over a height of screenHeight
                // - 40.
                g.setClip(0, this.boxUp.getHeight(), screenWidth, screenHeight - 40);
                for (int i = 0; i < this.textLines.length; i++)
                {
                    int y = screenHeight - 40 + i * g.getFont().getHeight() - this.frame;
                    // text fades as it scrolls up
                    g.setColor((248 << 16) + (61 + y / 5 * 5) + ((131 + y / 5 * 5) << 8));
                    g.drawString(this.textLines[i], 30, y, 0);
                }
                break;
            case 6:
                if (this.mapImage != null)
                {
                    g.drawImage(this.mapImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                // Icons follow the chapter's layout row rather than mapSpots[i][2], so a spot
                // already won keeps its icon on the map.
                for (int i = 0; i < this.mapSpots.length; i++)
                {
                    if (this.chapterLayouts[chapter][i] != -1)
                    {
                        g.drawImage(this.icons[this.chapterLayouts[chapter][i]], this.mapSpots[i][0], this.mapSpots[i][1], 0);
                    }
                }
                // Dialog band along the bottom: background, frame, the speaker icon sitting on top
                // of the band, then the current page of text.
                if (this.dialogActive)
                {
                    g.setColor(0xF7F7F7);
                    g.fillRect(0, screenHeight - this.dialogHeight, screenWidth, this.dialogHeight);
                    drawDialogFrame(g, 0, screenHeight - this.dialogHeight, screenWidth, this.dialogHeight);
                    g.setColor(0);
                    if (this.speakerIcon != -1)
                    {
                        g.drawImage(this.icons[this.speakerIcon], 0, screenHeight - this.dialogHeight, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    int n = this.textLines.length;
                    for (int i = 0; i < n && this.textLines != null && i < this.textLines.length; i++)
                    {
                        if (i >= this.dialogPage << 1 && i < (this.dialogPage + 1) << 1)
                        {
                            g.drawString(this.textLines[i], XiangqiData.frameRegions[1][2],
                                    screenHeight - this.dialogHeight + XiangqiData.frameRegions[3][3] + i % 2 * this.fontHeights[0], 0);
                        }
                    }
                    // A bobbing tip 4 shows while lines remain beyond this page; frame / 4 % 2
                    // moves it one pixel every four ticks.
                    if (this.textLines.length > 2 && (this.dialogPage + 1) << 1 < this.textLines.length)
                    {
                        drawArrow(g, screenWidth, screenHeight - this.frame / 4 % 2, 4, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
                else
                {
                    // Without a dialog, the arrow marks mapCursor's spot, bouncing 2 pixels every
                    // four ticks.
                    g.drawImage(this.arrowImage, this.mapSpots[this.mapCursor][0] + this.arrowOffsetX,
                            this.mapSpots[this.mapCursor][1] + this.arrowOffsetY + (this.frame / 4 % 2 << 1), Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            case 7:
                if (this.backgroundImage != null)
                {
                    g.drawImage(this.backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                // Eight set icons in two rows of four: icon i + 1 goes to column i % 4 and row i /
                // 4, each step adding 15 pixels across or 40 down to the icon size, so set 5 sits
                // in column 1 of row 1.
                for (int i = 0; i < 8; i++)
                {
                    g.drawImage(this.icons[i + 1], this.iconLeft + i % 4 * (15 + this.icons[i + 1].getWidth()),
                            this.iconTop + i / 4 * (40 + this.icons[i + 1].getHeight()), 0);
                }
                // The arrow over the chosen set bobs every two ticks and is placed using
                // icons[0]'s size.
                g.drawImage(this.arrowImage, this.iconLeft + puzzleSet % 4 * (15 + this.icons[0].getWidth()) + this.arrowOffsetX,
                        this.iconTop + puzzleSet / 4 * (40 + this.icons[0].getHeight()) + this.arrowOffsetY + (this.frame / 2 % 2 << 1), Graphics.BOTTOM | Graphics.LEFT);
                // Bottom band: the set's name and level on the first line, solved/total on the
                // second.
                g.setColor(0xF7F7F7);
                g.fillRect(0, screenHeight - this.dialogHeight, screenWidth, this.dialogHeight);
                drawDialogFrame(g, 0, screenHeight - this.dialogHeight, screenWidth, this.dialogHeight);
                g.setColor(0);
                g.drawString(XiangqiData.characterNames[puzzleSet + 1] + "\u6b8b\u5c40", 30,
                        screenHeight - this.dialogHeight + XiangqiData.frameRegions[3][3], 0);
                g.drawString(XiangqiData.levelNames[puzzleSet], (screenWidth << 1) / 3,
                        screenHeight - this.dialogHeight + XiangqiData.frameRegions[3][3], 0);
                g.drawString("\u5df2\u7ecf\u5b8c\u6210", 30, screenHeight - this.dialogHeight + XiangqiData.frameRegions[3][3] + this.fontHeights[0], 0);
                g.drawString(this.puzzleProgress[puzzleSet][1] + "/" + this.puzzleProgress[puzzleSet][0],
                        (screenWidth << 1) / 3, screenHeight - this.dialogHeight + XiangqiData.frameRegions[3][3] + this.fontHeights[0], 0);
                break;
            // Puzzle numbers 0 to count - 1 on the grid, red once solved; with 6 columns, number
            // 13 sits in column 1 of row 2, 30 pixels right of gridLeft and at gridTop + 60.
            case 8:
                drawBox(g, 0, 0, screenWidth, screenHeight);
                g.drawImage(this.icons[puzzleSet + 1], screenWidth >> 1, 20, Graphics.HCENTER | Graphics.TOP);
                g.setColor(0);
                for (int i = 0; i < this.puzzleProgress[puzzleSet][0]; i++)
                {
                    if (this.puzzleSolved[puzzleSet][i] == 0)
                    {
                        g.setColor(0);
                    }
                    else if (this.puzzleSolved[puzzleSet][i] == 1)
                    {
                        g.setColor(255, 0, 0);
                    }
                    g.drawString(String.valueOf(i), this.gridLeft + i % this.gridColumns * this.gridSpacing,
                            this.gridTop + i / this.gridColumns * this.gridSpacing, 0);
                }
                g.setColor(0);
                // The 20 by 20 cursor box sits on puzzleIndex's cell, nudged by the offsets that
                // centre it on a two-digit number.
                g.drawRect(this.gridLeft + puzzleIndex % this.gridColumns * this.gridSpacing + this.gridCursorOffsetX,
                        this.gridTop + puzzleIndex / this.gridColumns * this.gridSpacing + this.gridCursorOffsetY, 20, 20);
                break;
            case 9:
                try
                {
                    // boardImages[0] fills the strips above and below the centred boardImages[1].
                    // Four transforms turn one image into all four corners.
                    g.drawRegion(this.boardImages[0], 0, 0, this.boardImages[0].getWidth(), screenHeight / 2 - this.boardImages[1].getHeight() / 2, Sprite.TRANS_MIRROR_ROT180, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(this.boardImages[0], 0, 0, this.boardImages[0].getWidth(), screenHeight / 2 - this.boardImages[1].getHeight() / 2, Sprite.TRANS_ROT180, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
                    g.drawImage(this.boardImages[1], 0, screenHeight / 2 - this.boardImages[1].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(this.boardImages[0], 0, 0, this.boardImages[0].getWidth(), screenHeight / 2 - this.boardImages[1].getHeight() / 2, Sprite.TRANS_NONE, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawRegion(this.boardImages[0], 0, 0, this.boardImages[0].getWidth(), screenHeight / 2 - this.boardImages[1].getHeight() / 2, Sprite.TRANS_MIRROR, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                }
                catch (Exception ignored)
                {
                }
                // Fixed icon at the top left; the top right shows the puzzle set's icon, or in
                // story mode the icon of the chosen map spot.
                g.drawImage(this.icons[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                if (puzzleMode)
                {
                    g.drawImage(this.icons[puzzleSet + 1], screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
                }
                else
                {
                    g.drawImage(this.icons[this.mapSpots[this.mapCursor][2]], screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
                }
                // Pieces are drawn from boardSnapshot while the computer is thinking and from
                // board otherwise; a code of 0 or less draws nothing.
                for (int i = 0; i < 256; i++)
                {
                    int piece;
                    if ((piece = this.game.computerThinking == 1 ? this.game.boardSnapshot[i] : this.game.board[i]) > 0)
                    {
                        drawPiece(this.pieceImages[piece], i);
                    }
                }

                // Last move: corner marks in style 0 on the source square, and on the target
                // square in style 2 while the computer thinks, style 1 otherwise.
                if (MainMIDlet.lastMove != 0)
                {
                    drawMarker(this.frameImage, Board.moveFrom(MainMIDlet.lastMove), 0);
                    drawMarker(this.frameImage, Board.moveTo(MainMIDlet.lastMove), this.game.computerThinking == 1 ? 2 : 1);
                }
                // Hand cursor only on the player's turn, blinking 8 ticks on and 8 off.
                if (this.game.computerThinking == 0 && this.frame / 8 % 2 == 0)
                {
                    drawPiece(this.handImage, Board.squareAt(this.cursorCol + 3, this.cursorRow + 3));
                }
                if (MainMIDlet.selectedSquare != 0)
                {
                    // Selected-square marker: style 2 when the piece code has bit 8 set (codes 8
                    // to 14), style 1 otherwise (codes 16 to 22).
                    drawMarker(this.frameImage, MainMIDlet.selectedSquare, (this.game.board[MainMIDlet.selectedSquare] & 8) != 0 ? 2 : 1);
                }
                if (this.game.computerThinking == 1)
                {
                    // Picks think image frame % 4.
                    g.drawImage(this.thinkImages[this.frame % this.thinkImages.length], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                // Menu box centred on screen, items stacked from top = (screenHeight - 7 × font
                // height) / 2, with the highlighted item in red.
                if (this.gameMenuOpen)
                {
                    drawBox(g, (screenWidth - this.boxUp.getWidth()) / 2, (screenHeight - this.boxUp.getHeight() - this.boxDown.getHeight() - this.boxLeft.getHeight()) / 2,
                            this.boxUp.getWidth(), this.boxUp.getHeight() + this.boxDown.getHeight() + this.boxLeft.getHeight());
                    if (puzzleMode)
                    {
                        int top = (screenHeight - this.puzzleMenuItems.length * this.fontHeights[0]) / 2;
                        for (int i = 0; i < this.puzzleMenuItems.length; i++)
                        {
                            if (this.menuCursor == i)
                            {
                                g.setColor(255, 0, 0);
                            }
                            else
                            {
                                g.setColor(0);
                            }
                            g.drawString(this.puzzleMenuItems[i], screenWidth >> 1, top + i * this.fontHeights[0], Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    else
                    {
                        int top = (screenHeight - this.gameMenuItems.length * this.fontHeights[0]) / 2;
                        for (int i = 0; i < this.gameMenuItems.length; i++)
                        {
                            if (this.menuCursor == i)
                            {
                                g.setColor(255, 0, 0);
                            }
                            else
                            {
                                g.setColor(0);
                            }
                            g.drawString(this.gameMenuItems[i], screenWidth >> 1, top + i * this.fontHeights[0], Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                }
                if (this.quitConfirmActive)
                {
                    drawBox(g, (screenWidth - this.boxUp.getWidth()) / 2, (screenHeight - this.boxUp.getHeight() - this.boxDown.getHeight() - this.boxLeft.getHeight()) / 2,
                            this.boxUp.getWidth(), this.boxUp.getHeight() + this.boxDown.getHeight() + this.boxLeft.getHeight());
                    g.setColor(0);
                    g.drawString("\u60a8\u786e\u8ba4\u9000\u51fa", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("\u5417\uff1f", screenWidth >> 1, (screenHeight >> 1) + 20, Graphics.HCENTER | Graphics.TOP);
                }
                if (this.saveSuccessActive)
                {
                    g.setColor(0xFFFFFF);
                    g.fillRect((screenWidth >> 1) - (this.fonts[0].stringWidth("\u4fdd\u5b58\u6e38\u620f") >> 1) - 4, (screenHeight >> 1) - 4,
                            this.fonts[0].stringWidth("\u4fdd\u5b58\u6e38\u620f") + 8, this.fontHeights[0] + 8);
                    g.setColor(0);
                    g.fillRect((screenWidth >> 1) - (this.fonts[0].stringWidth("\u4fdd\u5b58\u6e38\u620f") >> 1) - 3, (screenHeight >> 1) - 3,
                            this.fonts[0].stringWidth("\u4fdd\u5b58\u6e38\u620f") + 6, this.fontHeights[0] + 6);
                    g.setColor(0xFFFFFF);
                    g.drawString("\u4fdd\u5b58\u6210\u529f", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                }
                // Title banner: titleWord holds two halves stacked; the upper half shows for
                // frames 0 to 19 and the lower one from 20 on.
                if (this.introShown)
                {
                    g.drawRegion(this.titleWord, 0, this.frame < 20 ? 0 : this.titleWord.getHeight() >> 1, this.titleWord.getWidth(), this.titleWord.getHeight() >> 1, Sprite.TRANS_NONE,
                            screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                // At most one banner is drawn: check comes first, then loss, then win.
                if (checkFlash)
                {
                    g.drawImage(this.checkImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                if (loseFlash)
                {
                    g.drawImage(this.loseImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                if (winFlash)
                {
                    g.drawImage(this.winImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 11:
                g.setColor(0);
                g.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                break;
            default:
                break;
        }

        // Overlays are exclusive: help, then sound, then the exit prompt; with none of them and no
        // map dialog, the screen's own soft-key tips are drawn.
        if (this.textScreenActive)
        {
            drawTextLines(g, 0);
            drawArrow(g, 0, screenHeight, -1, Graphics.BOTTOM | Graphics.LEFT);
            drawArrow(g, screenWidth, screenHeight, 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else if (this.soundMenuActive)
        {
            g.setColor(0xFFFFFF);
            drawBox(g, (screenWidth - this.boxUp.getWidth()) / 2,
                    (screenHeight - this.boxUp.getHeight() - this.boxDown.getHeight() - this.boxLeft.getHeight()) / 2, this.boxUp.getWidth(),
                    this.boxUp.getHeight() + this.boxDown.getHeight() + this.boxLeft.getHeight());
            g.setColor(0);
            g.drawString("\u58f0\u97f3   " + (this.soundOn ? "\u5f00" : "\u5173"),
                    screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            drawArrow(g, 0, screenHeight, -1, Graphics.BOTTOM | Graphics.LEFT);
            drawArrow(g, screenWidth, screenHeight, 1, Graphics.BOTTOM | Graphics.RIGHT);
            // Halves of arrow2Image, 10 by 10 each, 40 pixels either side of centre; the shift
            // binds after the addition, so y is (screenHeight + font height) / 2, the middle of
            // the text line drawn at screenHeight / 2 (320 and 14 give 167).
            g.drawRegion(this.arrow2Image, 0, 0, 10, 10, Sprite.TRANS_NONE, (screenWidth >> 1) - 40,
                    screenHeight + g.getFont().getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
            g.drawRegion(this.arrow2Image, 10, 0, 10, 10, Sprite.TRANS_NONE, (screenWidth >> 1) + 40,
                    screenHeight + g.getFont().getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        else if (this.exitConfirmActive)
        {
            g.setColor(0xFFFFFF);
            drawBox(g, (screenWidth - this.boxUp.getWidth()) / 2,
                    (screenHeight - this.boxUp.getHeight() - this.boxDown.getHeight() - this.boxLeft.getHeight()) / 2, this.boxUp.getWidth(),
                    this.boxUp.getHeight() + this.boxDown.getHeight() + this.boxLeft.getHeight());
            g.setColor(0);
            g.drawString("\u60a8\u786e\u8ba4\u9000\u51fa", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            g.drawString("\u5417\uff1f", screenWidth >> 1, (screenHeight >> 1) + 20, Graphics.HCENTER | Graphics.TOP);
            drawArrow(g, 0, screenHeight, 2, Graphics.BOTTOM | Graphics.LEFT);
            drawArrow(g, screenWidth, screenHeight, 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else if (!this.dialogActive)
        {
            // Row 9's tips depend on the menu: tips 2 and 1 while the game menu or quit prompt is
            // up, tip 0 and none otherwise.
            if (this.screenState == 9 && this.gameMenuOpen || this.screenState == 9 && this.quitConfirmActive)
            {
                this.softKeyIcons[this.screenState][0] = 2;
                this.softKeyIcons[this.screenState][1] = 1;
            }
            else if (this.screenState == 9 && !this.gameMenuOpen || this.screenState == 9 && !this.quitConfirmActive)
            {
                this.softKeyIcons[this.screenState][0] = 0;
                this.softKeyIcons[this.screenState][1] = -1;
            }
            drawArrow(g, 0, screenHeight, this.softKeyIcons[this.screenState][0], Graphics.BOTTOM | Graphics.LEFT);
            drawArrow(g, screenWidth, screenHeight, this.softKeyIcons[this.screenState][1], Graphics.BOTTOM | Graphics.RIGHT);
        }

        // Pause screen drawn last, over everything, overlays included.
        if (this.pauseOverlay)
        {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
            g.drawString("\u6682\u505c", screenWidth >> 1, screenHeight - (this.fontHeights[0] << 1) - 7, Graphics.HCENTER | Graphics.TOP);
            g.drawString("\u8bf7\u63090", screenWidth >> 1, screenHeight - this.fontHeights[0] - 5, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws cell index of the tip strip, 22 by 20 pixels starting at source x = index × 22,
     * anchored at (x, y); index 2 takes source x 44, and any index outside 0 to 4, such as -1,
     * draws nothing.
     */
    private void drawArrow(Graphics g, int x, int y, int index, int anchor)
    {
        if (index >= 0 && index < 5)
        {
            g.drawRegion(this.tipImage, index * 22, 0, 22, 20, Sprite.TRANS_NONE, x, y, anchor);
        }
    }

    private void setTextScreen(boolean active)
    {
        if (active)
        {
            this.textX = (screenWidth - this.boxUp.getWidth()) / 2 + this.boxLeft.getWidth();
            this.textY = (screenHeight - this.boxUp.getHeight() - this.boxDown.getHeight() - this.boxLeft.getHeight()) / 2 + this.boxUp.getHeight();
            this.textLinesPerPage = this.boxLeft.getHeight() / this.fontHeights[0];
            this.textLines = wrapText(MainMIDlet.instance.getString(65536) + MainMIDlet.instance.getString(65537),
                    this.fonts[0], '|', this.boxUp.getWidth() - (this.boxLeft.getWidth() << 1));
        }
        this.textScroll = 0;
        this.textScreenActive = active;
    }

    /**
     * Draws the help box and its visible window of textLines, lines textScroll to textScroll +
     * textLinesPerPage - 1, stepping down by the height of font heightIndex.
     */
    private void drawTextLines(Graphics g, int heightIndex)
    {
        g.setColor(0xFFFFFF);
        drawBox(g, (screenWidth - this.boxUp.getWidth()) / 2,
                (screenHeight - this.boxUp.getHeight() - this.boxDown.getHeight() - this.boxLeft.getHeight()) / 2,
                this.boxUp.getWidth(), this.boxUp.getHeight() + this.boxDown.getHeight() + this.boxLeft.getHeight());
        g.setColor(0);
        for (int i = this.textScroll; i < this.textLinesPerPage + this.textScroll && i < this.textLines.length; i++)
        {
            g.drawString(this.textLines[i], this.textX, this.textY + (i - this.textScroll) * this.fontHeights[heightIndex], 0);
        }
    }

    /**
     * Frames a band from dialogFrame pieces; rows of frameRegions give {x, y, width, height} in
     * the image, [3] for the top edge, [2] for a side and [0] for a corner. Edges are tiled
     * between the corners and mirrored or rotated for the opposite sides, then the corners go on
     * last so they cover the tile ends. The corners draw through this.graphics, which paint sets
     * to the same object passed as g.
     */
    private void drawDialogFrame(Graphics g, int oX, int oY, int width, int height)
    {
        for (int x = XiangqiData.frameRegions[0][2]; x < width - XiangqiData.frameRegions[0][2]; x += XiangqiData.frameRegions[3][2])
        {
            g.drawRegion(this.dialogFrame, XiangqiData.frameRegions[3][0], XiangqiData.frameRegions[3][1], XiangqiData.frameRegions[3][2], XiangqiData.frameRegions[3][3], Sprite.TRANS_NONE, x, oY, 0);
            g.drawRegion(this.dialogFrame, XiangqiData.frameRegions[3][0], XiangqiData.frameRegions[3][1], XiangqiData.frameRegions[3][2], XiangqiData.frameRegions[3][3], Sprite.TRANS_MIRROR_ROT180, x, oY + height, Graphics.BOTTOM | Graphics.LEFT);
        }
        for (int y = oY + XiangqiData.frameRegions[0][3]; y < oY + height - XiangqiData.frameRegions[0][3]; y += XiangqiData.frameRegions[2][3])
        {
            g.drawRegion(this.dialogFrame, XiangqiData.frameRegions[2][0], XiangqiData.frameRegions[2][1], XiangqiData.frameRegions[2][2], XiangqiData.frameRegions[2][3], Sprite.TRANS_NONE, 0, y, 0);
            g.drawRegion(this.dialogFrame, XiangqiData.frameRegions[2][0], XiangqiData.frameRegions[2][1], XiangqiData.frameRegions[2][2], XiangqiData.frameRegions[2][3], Sprite.TRANS_MIRROR, width, y, Graphics.TOP | Graphics.RIGHT);
        }
        this.graphics.drawRegion(this.dialogFrame, XiangqiData.frameRegions[0][0], XiangqiData.frameRegions[0][1], XiangqiData.frameRegions[0][2], XiangqiData.frameRegions[0][3], Sprite.TRANS_NONE, 0, oY, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawRegion(this.dialogFrame, XiangqiData.frameRegions[0][0], XiangqiData.frameRegions[0][1], XiangqiData.frameRegions[0][2], XiangqiData.frameRegions[0][3], Sprite.TRANS_MIRROR, width, oY, Graphics.TOP | Graphics.RIGHT);
        this.graphics.drawRegion(this.dialogFrame, XiangqiData.frameRegions[0][0], XiangqiData.frameRegions[0][1], XiangqiData.frameRegions[0][2], XiangqiData.frameRegions[0][3], Sprite.TRANS_MIRROR_ROT180, 0, oY + height, Graphics.BOTTOM | Graphics.LEFT);
        this.graphics.drawRegion(this.dialogFrame, XiangqiData.frameRegions[0][0], XiangqiData.frameRegions[0][1], XiangqiData.frameRegions[0][2], XiangqiData.frameRegions[0][3], Sprite.TRANS_ROT180, width, oY + height, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws four 8 x 8 corner brackets around the cell, taken from the style's column of image
     * (style 2 starts at x = 16). The same corner is rotated into place.
     */
    private void drawMarker(Image image, int square, int style)
    {
        // Cell top-left from the square: column and row are offset by 3, matching the +3 that
        // turns cursorCol and cursorRow into a square.
        int x = this.boardLeft + (Board.columnOf(square) - 3) * this.cellSize;
        int y = this.boardTop + (Board.rowOf(square) - 3) * this.cellSize;
        this.graphics.drawRegion(image, style << 3, 0, 8, 8, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawRegion(image, style << 3, 0, 8, 8, Sprite.TRANS_ROT90, x + this.cellSize, y, Graphics.TOP | Graphics.RIGHT);
        this.graphics.drawRegion(image, style << 3, 0, 8, 8, Sprite.TRANS_ROT270, x, y + this.cellSize, Graphics.BOTTOM | Graphics.LEFT);
        this.graphics.drawRegion(image, style << 3, 0, 8, 8, Sprite.TRANS_ROT180, x + this.cellSize, y + this.cellSize, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws a box filled in the current colour and framed with images: end pieces of boxUp and
     * boxDown at the corners with middle sections tiled between them, and boxLeft and boxRight
     * tiled down the sides.
     */
    private void drawBox(Graphics g, int x, int y, int width, int height)
    {
        g.fillRect(x, y, width, height);
        // Each top end piece covers all but 20 pixels of boxUp's width W, and middle tiles of W -
        // 40 pixels fill any gap; with W = 100 and width 240 the ends cover 0 to 80 and 160 to
        // 240, and tiles go at 80 and 140.
        for (int u = this.boxUp.getWidth() - 20; u < width - (this.boxUp.getWidth() - 20); u += this.boxUp.getWidth() - 40)
        {
            g.drawRegion(this.boxUp, 20, 0, this.boxUp.getWidth() - 40, this.boxUp.getHeight(), Sprite.TRANS_NONE, x + u, y, 0);
        }
        g.drawRegion(this.boxUp, 0, 0, this.boxUp.getWidth() - 20, this.boxUp.getHeight(), Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(this.boxUp, 20, 0, this.boxUp.getWidth() - 20, this.boxUp.getHeight(), Sprite.TRANS_NONE, x + width, y, Graphics.TOP | Graphics.RIGHT);

        // Side pieces are tiled from one piece height down to one piece short of the bottom, then
        // one piece is pinned below the top border and one to the bottom edge.
        for (int v = this.boxLeft.getHeight(); v < height - this.boxLeft.getHeight(); v += this.boxLeft.getHeight())
        {
            g.drawRegion(this.boxLeft, 0, 0, this.boxLeft.getWidth(), this.boxLeft.getHeight(), Sprite.TRANS_NONE, x, y + v, 0);
        }
        g.drawRegion(this.boxLeft, 0, 0, this.boxLeft.getWidth(), this.boxLeft.getHeight(), Sprite.TRANS_NONE, x, y + this.boxUp.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawRegion(this.boxLeft, 0, 0, this.boxLeft.getWidth(), this.boxLeft.getHeight(), Sprite.TRANS_NONE, x, y + height, Graphics.BOTTOM | Graphics.LEFT);

        for (int v = this.boxRight.getHeight(); v < height - this.boxRight.getHeight(); v += this.boxRight.getHeight())
        {
            g.drawRegion(this.boxRight, 0, 0, this.boxRight.getWidth(), this.boxRight.getHeight(), Sprite.TRANS_NONE, x + width, y + v, Graphics.TOP | Graphics.RIGHT);
        }
        g.drawRegion(this.boxRight, 0, 0, this.boxRight.getWidth(), this.boxRight.getHeight(), Sprite.TRANS_NONE, x + width, y + this.boxUp.getHeight(), Graphics.TOP | Graphics.RIGHT);
        g.drawRegion(this.boxRight, 0, 0, this.boxRight.getWidth(), this.boxRight.getHeight(), Sprite.TRANS_NONE, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);

        for (int u = this.boxDown.getWidth() - 20; u < width - (this.boxDown.getWidth() - 20); u += this.boxDown.getWidth() - 40)
        {
            g.drawRegion(this.boxDown, 20, 0, this.boxDown.getWidth() - 40, this.boxDown.getHeight(), Sprite.TRANS_NONE, x + u, y + height, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.drawRegion(this.boxDown, 0, 0, this.boxDown.getWidth() - 20, this.boxDown.getHeight(), Sprite.TRANS_NONE, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
        g.drawRegion(this.boxDown, 20, 0, this.boxDown.getWidth() - 20, this.boxDown.getHeight(), Sprite.TRANS_NONE, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws image with its top-left at the cell of square, using the same 3-cell offset as
     * drawMarker.
     */
    private void drawPiece(Image image, int square)
    {
        int x = this.boardLeft + (Board.columnOf(square) - 3) * this.cellSize;
        int y = this.boardTop + (Board.rowOf(square) - 3) * this.cellSize;
        this.graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Limits value to the range 0 to max, turning negative values into 0; callers pass 0 as min.
     */
    private static int clamp(int min, int value, int max)
    {
        if (value < 0)
        {
            return 0;
        }
        if (value > max)
        {
            return max;
        }
        return value;
    }

    /**
     * Stores the mapped action for the run loop to read on its next tick, replacing any action not
     * yet read.
     */
    public final void keyPressed(int keyCode)
    {
        keyAction = mapKey(keyCode);
    }

    /**
     * Turns a key code into the action numbers the run loop tests: 0 left, 1 right, 2 up, 3 down,
     * 4 fire, 5 left soft key, 6 right soft key, 7 '#', 8 '*', 9..18 digits '0'..'9' (KEY_NUM5
     * gives 14). Returns -1 for anything else.
     */
    private int mapKey(int keyCode)
    {
        // Number and symbol keys are matched on the raw key code first, so a digit key gives its
        // digit action even where the handset also maps it to a game action.
        int action;
        switch (keyCode)
        {
            case KEY_POUND:
                action = 7;
                break;
            case KEY_STAR:
                action = 8;
                break;
            case KEY_NUM0:
                action = 9;
                break;
            case KEY_NUM1:
                action = 10;
                break;
            case KEY_NUM2:
                action = 11;
                break;
            case KEY_NUM3:
                action = 12;
                break;
            case KEY_NUM4:
                action = 13;
                break;
            case KEY_NUM5:
                action = 14;
                break;
            case KEY_NUM6:
                action = 15;
                break;
            case KEY_NUM7:
                action = 16;
                break;
            case KEY_NUM8:
                action = 17;
                break;
            case KEY_NUM9:
                action = 18;
                break;
            default:
                action = -1;
                break;
        }

        if (action != -1)
        {
            return action;
        }

        int gameAction = -1;
        // getGameAction throws IllegalArgumentException for a code that is not a valid key; the
        // catch leaves gameAction at -1.
        try
        {
            gameAction = getGameAction(keyCode);
        }
        catch (Exception ignored)
        {
        }

        if (action == -1)
        {
            switch (gameAction)
            {
                case UP:
                    action = 2;
                    break;
                case LEFT:
                    action = 0;
                    break;
                case RIGHT:
                    action = 1;
                    break;
                case DOWN:
                    action = 3;
                    break;
                case FIRE:
                    action = 4;
                    break;
                default:
                    break;
            }
        }

        if (action != -1)
        {
            return action;
        }
        // Soft keys come last, from raw codes: -6 or ±21 give 5 (left), -7 or ±22 give 6 (right),
        // and anything else gives -1.
        if (keyCode != -6 && Math.abs(keyCode) != 21)
        {
            if (keyCode != -7 && Math.abs(keyCode) != 22)
            {
                return action;
            }
            return 6;
        }
        return 5;
    }

    /**
     * Releasing any key sets the stored action back to -1; a held key keeps its action, which lets
     * help text scroll once per tick while up or down is held.
     */
    public final void keyReleased(int keyCode)
    {
        keyAction = -1;
    }

    /**
     * Records a press only on the board screen, on the player's turn and inside the board
     * rectangle; the run loop turns it into a square on its next tick.
     */
    protected final void pointerPressed(int x, int y)
    {
        if (this.screenState == 9 && this.game.computerThinking == 0 && x >= this.boardLeft
                && x <= this.boardRight && y >= this.boardTop && y <= this.boardBottom)
        {
            this.pressX = x;
            this.pressY = y;
            this.pointerHeld = true;
        }
    }

    protected final void pointerReleased(int x, int y)
    {
        this.pointerHeld = false;
    }

    /**
     * Acts on one square as a tap. A piece of the side to move becomes the selection; otherwise,
     * with a selection and the game not over, a move from the selected square is tried and, when
     * made, tested for the end of the game before the computer gets its turn. The console messages
     * report each outcome.
     */
    private void handleSquareTap(int square)
    {
        // Read before the move, so it still holds the captured piece for the message at the end.
        int target = this.game.board[square];

        // sideMask picks the bits of the side to move; tapping another own piece moves the
        // selection to it.
        if ((target & Board.sideMask(this.game.side)) != 0)
        {
            System.out.println(" \u9009\u4e2d\u68cb");
            MainMIDlet.selectedSquare = square;
            keyAction = -1;
        }
        else if (MainMIDlet.selectedSquare != 0 && !MainMIDlet.gameOver)
        {
            int move = Board.moveCode(MainMIDlet.selectedSquare, square);
            // An illegal move leaves the selection in place and changes nothing.
            if (this.game.isLegal(move))
            {
                if (this.game.makeMove(move, true))
                {
                    MainMIDlet.lastMove = move;
                    // search(3) runs before the outcome tests; a positive result goes to
                    // scoreAfter, where a score above 9800 starts the loss banner, one below -9800
                    // the win banner, and anything between starts neither, the game ending in all
                    // three cases.
                    int repetition = this.game.search(3);
                    MainMIDlet.selectedSquare = 0;
                    // Game over right after the player's move starts the win banner.
                    if (this.game.isGameOver())
                    {
                        startFlash(1);
                        System.out.println("\u795d\u8d3a\u4f60\u53d6\u5f97\u80dc\u5229\uff01");
                        MainMIDlet.gameOver = true;
                    }
                    else if (repetition > 0)
                    {
                        int score;
                        if ((score = this.game.scoreAfter(repetition)) > 9800)
                        {
                            startFlash(2);
                        }
                        else if (score < -9800)
                        {
                            startFlash(1);
                        }
                        System.out.println(score > 9800
                                ? "\u957f\u6253\u4f5c\u8d1f\uff0c\u8bf7\u4e0d\u8981\u6c14\u9981\uff01"
                                : score < -9800
                                ? "\u7535\u8111\u957f\u6253\u4f5c\u8d1f\uff0c\u795d\u8d3a\u4f60\u53d6\u5f97\u80dc\u5229\uff01"
                                : "\u53cc\u65b9\u4e0d\u53d8\u4f5c\u548c\uff0c\u8f9b\u82e6\u4e86\uff01");
                        MainMIDlet.gameOver = true;
                    }
                    else if (this.game.moveCount > 100)
                    {
                        System.out.println("\u8d85\u8fc7\u81ea\u7136\u9650\u7740\u4f5c\u548c\uff0c\u8f9b\u82e6\u4e86\uff01");
                        MainMIDlet.gameOver = true;
                    }
                    else
                    {
                        // No ending: hand the turn to the computer, which the run loop searches
                        // for on its next tick, and show the check banner when inCheck is true.
                        this.game.computerThinking = 1;
                        if (this.game.inCheck())
                        {
                            startFlash(0);
                        }
                        System.out.println(this.game.inCheck() ? "\u5c06\u519b" : target != 0 ? "\u5403" : "\u8d70\u68cb");
                    }
                }
                else
                {
                    // When makeMove returns false, the check banner shows if inCheck is true, the
                    // selection stays and the turn does not pass.
                    if (this.game.inCheck())
                    {
                        startFlash(0);
                    }
                    System.out.println("\u5c06\u519b");
                }
                // Copies the board after every legal attempt, made or not, so the view drawn while
                // the computer thinks matches the position at handover.
                System.arraycopy(this.game.board, 0, this.game.boardSnapshot, 0, this.game.board.length);
            }
        }

        // Paints at once instead of waiting for the run loop.
        repaint();
        serviceRepaints();
    }

    public final void run()
    {
        try
        {
            // Start of the current tick, for the 70 ms pacing at the bottom of the loop.
            long lastTick = System.currentTimeMillis();
            while (true)
            {
                // While hidden, the loop sleeps in 50 ms steps without ticking, reading keys or
                // painting.
                if (this.suspended)
                {
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (Exception ignored)
                    {
                    }
                }
                else
                {
                    this.frame++;
                    // The pause screen swallows every key; only 0 (action 9) clears it, restarting
                    // the music if sound is on.
                    if (this.pauseOverlay)
                    {
                        if (keyAction == 9)
                        {
                            this.pauseOverlay = false;
                            if (this.soundOn)
                            {
                                this.players[0].play(true);
                            }
                        }
                        keyAction = -1;
                    }
                    else if (this.textScreenActive)
                    {
                        if (keyAction == 3)
                        {
                            if (++this.textScroll >= this.textLines.length - (this.textLinesPerPage - 1))
                            {
                                this.textScroll = this.textLines.length - (this.textLinesPerPage - 1) - 1;
                            }
                        }
                        else if (keyAction == 2)
                        {
                            if (--this.textScroll <= 0)
                            {
                                this.textScroll = 0;
                            }
                        }
                        else if (keyAction == 6)
                        {
                            setTextScreen(false);
                            keyAction = -1;
                        }
                    }
                    else if (this.soundMenuActive)
                    {
                        // Left turns sound off, right turns it on and starts the menu loop if it
                        // was off, and the right soft key closes.
                        if (keyAction == 0)
                        {
                            stopMusic();
                            this.soundOn = false;
                        }
                        else if (keyAction == 1)
                        {
                            if (!this.soundOn)
                            {
                                this.soundOn = true;
                                this.players[0].play(true);
                            }
                        }
                        else if (keyAction == 6)
                        {
                            this.soundMenuActive = false;
                            keyAction = -1;
                        }
                    }
                    else
                    {
                        // Exit prompt: the left soft key stops music and shuts down, the right
                        // soft key cancels; the key is cleared either way, so the screen beneath
                        // does nothing this tick.
                        if (this.exitConfirmActive)
                        {
                            if (keyAction == 5)
                            {
                                stopMusic();
                                MainMIDlet.shutdown();
                            }
                            else if (keyAction == 6)
                            {
                                this.exitConfirmActive = false;
                            }
                            keyAction = -1;
                        }
                        // Story board only: '#' clears the typed code, keys 3 and 9 append to it,
                        // and the sequence 93993 starts the win banner and ends the game.
                        if (this.screenState == 9 && !puzzleMode)
                        {
                            if (keyAction == 7)
                            {
                                this.cheatCode = "";
                            }
                            if (keyAction == 12)
                            {
                                this.cheatCode = this.cheatCode + "3";
                            }
                            if (keyAction == 18)
                            {
                                this.cheatCode = this.cheatCode + "9";
                            }
                            if (this.cheatCode.equals("93993"))
                            {
                                this.cheatCode = "";
                                startFlash(1);
                                System.out.println("\u795d\u8d3a\u4f60\u53d6\u5f97\u80dc\u5229\uff01");
                                MainMIDlet.gameOver = true;
                            }
                        }
                        // Labelled so that game-menu items opening help or sound can leave the
                        // switch before the menu is closed, keeping it open beneath the overlay.
                        stateSwitch:
                        switch (this.screenState)
                        {
                            case 0:
                                // Logo screens 0 to 2 each last three seconds from stateStartTime,
                                // set by setState, then move on; keys are ignored.
                                if (System.currentTimeMillis() - this.stateStartTime >= 3000L)
                                {
                                    setState(1);
                                }
                                break;
                            case 1:
                                if (System.currentTimeMillis() - this.stateStartTime >= 3000L)
                                {
                                    setState(2);
                                }
                                break;
                            case 2:
                                if (System.currentTimeMillis() - this.stateStartTime >= 3000L)
                                {
                                    setState(3);
                                }
                                break;
                            case 3:
                                // Any key leaves the splash for the sound prompt.
                                if (keyAction != -1)
                                {
                                    setState(11);
                                }
                                break;
                            case 4:
                                // Overwrite prompt: the left soft key deletes the save and starts
                                // a new story at chapter 0 with the intro text; the right soft key
                                // continues the saved game instead.
                                if (this.overwriteConfirmActive)
                                {
                                    if (keyAction == 5)
                                    {
                                        this.overwriteConfirmActive = false;
                                        deleteSavedGame();
                                        puzzleMode = false;
                                        chapter = 0;
                                        loadLayout(chapter);
                                        setState(5);
                                    }
                                    else if (keyAction == 6)
                                    {
                                        // Set before setState(9), which reads loadSaved and
                                        // puzzleMode while entering the game screen.
                                        puzzleMode = false;
                                        this.loadSaved = true;
                                        setState(9);
                                        this.overwriteConfirmActive = false;
                                    }
                                    keyAction = -1;
                                    break;
                                }
                                // The no-record message holds the menu until frame, reset to 0
                                // when it opened, passes 10; keys pressed meanwhile stay in
                                // keyAction.
                                if (this.noRecordActive)
                                {
                                    if (this.frame > 10)
                                    {
                                        this.noRecordActive = false;
                                    }
                                    break;
                                }
                                // Up and down move between the six items without wrapping.
                                if (keyAction == 3)
                                {
                                    if (++this.mainMenuIndex >= 6)
                                    {
                                        this.mainMenuIndex = 5;
                                    }
                                }
                                else if (keyAction == 2)
                                {
                                    if (--this.mainMenuIndex <= 0)
                                    {
                                        this.mainMenuIndex = 0;
                                    }
                                }
                                else if (keyAction != 5 && keyAction != 4)
                                {
                                    if (keyAction == 6)
                                    {
                                        this.exitConfirmActive = true;
                                    }
                                }
                                else
                                {
                                    // The left soft key or fire picks the item: 0 new story
                                    // (asking first if a save exists), 1 puzzles, 2 continue a
                                    // saved story, 3 sound, 4 help, 5 exit.
                                    switch (this.mainMenuIndex)
                                    {
                                        case 0:
                                            if (hasSavedGame())
                                            {
                                                this.overwriteConfirmActive = true;
                                                break;
                                            }
                                            puzzleMode = false;
                                            chapter = 0;
                                            loadLayout(chapter);
                                            setState(5);
                                            break;
                                        case 1:
                                            setState(7);
                                            puzzleMode = true;
                                            puzzleSet = 0;
                                            break;
                                        case 2:
                                            puzzleMode = false;
                                            if (hasSavedGame())
                                            {
                                                this.loadSaved = true;
                                                setState(9);
                                                break;
                                            }
                                            this.noRecordActive = true;
                                            this.frame = 0;
                                            break;
                                        case 3:
                                            this.soundMenuActive = true;
                                            break;
                                        case 4:
                                            setTextScreen(true);
                                            break;
                                        case 5:
                                            this.exitConfirmActive = true;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                keyAction = -1;
                                break;
                            case 5:
                                // Story text ends once frame passes the screen height, after the
                                // lines have risen that many pixels, or on the right soft key;
                                // after the last chapter it goes to the main menu, otherwise to
                                // the map.
                                if (this.frame > screenHeight || keyAction == 6)
                                {
                                    if (chapter > 5)
                                    {
                                        setState(4);
                                    }
                                    else
                                    {
                                        setState(6);
                                    }
                                }
                                keyAction = -1;
                                break;
                            case 6:
                                // On a map visit where story 0 has not yet been seen and no dialog
                                // is up, story 0 starts at once.
                                if (!this.dialogActive && !this.storySeen[0])
                                {
                                    this.storyIndex = 0;
                                    this.storyLine = 0;
                                    this.dialogActive = true;
                                    // Each script line begins with one digit, the speaker's icon
                                    // index; the rest is wrapped to the screen width minus 20.
                                    this.speakerIcon = Integer.parseInt(XiangqiData.storyScripts[this.storyIndex][this.storyLine].substring(0, 1));
                                    this.textLines = wrapText(XiangqiData.storyScripts[this.storyIndex][this.storyLine].substring(1), this.fonts[0], '|', screenWidth - 20);
                                }

                                if (this.dialogActive)
                                {
                                    // In a dialog, fire or 5 moves to the next line and down turns
                                    // to the next page of a long line; at the end of the script it
                                    // is marked seen, and any story other than 0 leads into the
                                    // board.
                                    if (keyAction != 4 && keyAction != 14)
                                    {
                                        if (keyAction == 3 && this.textLines.length > 2 && (this.dialogPage + 1) << 1 < this.textLines.length)
                                        {
                                            this.dialogPage++;
                                        }
                                    }
                                    else
                                    {
                                        this.storyLine++;
                                        if (this.storyLine < XiangqiData.storyScripts[this.storyIndex].length)
                                        {
                                            this.speakerIcon = Integer.parseInt(XiangqiData.storyScripts[this.storyIndex][this.storyLine].substring(0, 1));
                                            this.textLines = wrapText(XiangqiData.storyScripts[this.storyIndex][this.storyLine].substring(1), this.fonts[0], '|', screenWidth - 20);
                                            this.dialogPage = 0;
                                        }
                                        else
                                        {
                                            this.storySeen[this.storyIndex] = true;
                                            this.textLines = null;
                                            this.dialogActive = false;
                                            if (this.storyIndex != 0)
                                            {
                                                setState(9);
                                            }
                                        }
                                    }
                                }
                                else if (keyAction == 3)
                                {
                                    // Down finds the next spot with an icon, wrapping past spot 5
                                    // and giving up after six tries; with icons on spots 0, 2 and
                                    // 5 and the cursor on 0, it lands on 2. The 6 equals
                                    // mapSpots.length.
                                    int spot = this.mapCursor + 1;
                                    int end = spot + this.mapSpots.length;
                                    while (this.mapSpots[spot % 6][2] == -1 && ++spot < end)
                                    {
                                    }
                                    this.mapCursor = spot % this.mapSpots.length;
                                }
                                else if (keyAction == 2)
                                {
                                    // Up searches backward the same way, starting six places ahead
                                    // so the modulo stays positive: from spot 2, with icons on 0,
                                    // 2 and 5, it tries 7 % 6 = 1, then 6 % 6 = 0, and stops
                                    // there.
                                    int spot = this.mapSpots.length + this.mapCursor - 1;
                                    int end = this.mapCursor - 1;
                                    while (this.mapSpots[spot % 6][2] == -1 && --spot > end)
                                    {
                                    }
                                    this.mapCursor = spot % this.mapSpots.length;
                                }
                                else if (keyAction != 14 && keyAction != 4 && keyAction != 5)
                                {
                                    // The right soft key goes back to the main menu.
                                    if (keyAction == 6)
                                    {
                                        setState(4);
                                    }
                                }
                                else
                                {
                                    // Fire, 5 or the left soft key plays the story tied to the
                                    // chosen spot, from its first line and page.
                                    int story = this.mapSpots[this.mapCursor][3];
                                    this.storyLine = 0;
                                    this.storyIndex = story;
                                    this.dialogActive = true;
                                    this.dialogPage = 0;
                                    this.speakerIcon = Integer.parseInt(XiangqiData.storyScripts[this.storyIndex][this.storyLine].substring(0, 1));
                                    this.textLines = wrapText(XiangqiData.storyScripts[this.storyIndex][this.storyLine].substring(1), this.fonts[0], '|', screenWidth - 20);
                                }
                                keyAction = -1;
                                break;
                            case 7:
                                if (keyAction == 3)
                                {
                                    // Up and down both jump four sets, which swaps rows in the 2
                                    // by 4 grid: set 1 goes to 5 and back, since (8 + 1 - 4) % 8
                                    // and (1 + 4) % 8 are both 5. Left and right step by one and
                                    // stop at 0 and 7.
                                    puzzleSet = (8 + puzzleSet - 4) % 8;
                                }
                                else if (keyAction == 2)
                                {
                                    puzzleSet = (puzzleSet + 4) % 8;
                                }
                                else if (keyAction == 1)
                                {
                                    if (++puzzleSet >= 8)
                                    {
                                        puzzleSet = 7;
                                    }
                                }
                                else if (keyAction == 0)
                                {
                                    if (--puzzleSet <= 0)
                                    {
                                        puzzleSet = 0;
                                    }
                                }
                                else if (keyAction != 5 && keyAction != 4)
                                {
                                    if (keyAction == 6)
                                    {
                                        setState(4);
                                    }
                                }
                                else
                                {
                                    // The left soft key or fire opens the chosen set's grid; the
                                    // right soft key returns to the main menu.
                                    setState(8);
                                }
                                keyAction = -1;
                                break;
                            case 8:
                                if (keyAction == 3)
                                {
                                    // Down moves one row, wrapping from the last row to the same
                                    // column of the first: with 6 columns and 40 puzzles, 37 + 6 =
                                    // 43 is past the end, so it goes to 37 % 6 = 1, while 10 goes
                                    // to 16.
                                    puzzleIndex = puzzleIndex + this.gridColumns >= this.puzzleProgress[puzzleSet][0]
                                            ? puzzleIndex % this.gridColumns
                                            : (puzzleIndex + this.gridColumns) % this.puzzleProgress[puzzleSet][0];
                                }
                                else if (keyAction == 2)
                                {
                                    // Up from the first row jumps to the lowest row that reaches
                                    // the same column: the last puzzle, 39, is in column 3, so 1
                                    // goes to 36 + 1 = 37 but 4 goes to 30 + 4 = 34. From other
                                    // rows it steps back one row, e.g. (40 + 10 - 6) % 40 = 4.
                                    puzzleIndex = puzzleIndex - this.gridColumns < 0
                                            ? (this.puzzleProgress[puzzleSet][0] - 1) % this.gridColumns < puzzleIndex % this.gridColumns
                                            ? ((this.puzzleProgress[puzzleSet][0] - 1) / this.gridColumns - 1) * this.gridColumns + puzzleIndex
                                            : (this.puzzleProgress[puzzleSet][0] - 1) / this.gridColumns * this.gridColumns + puzzleIndex
                                            : (this.puzzleProgress[puzzleSet][0] + puzzleIndex - this.gridColumns) % this.puzzleProgress[puzzleSet][0];
                                }
                                else if (keyAction == 1)
                                {
                                    // Left and right step by one, stopping at the first and last
                                    // puzzle.
                                    if (++puzzleIndex >= this.puzzleProgress[puzzleSet][0])
                                    {
                                        puzzleIndex = this.puzzleProgress[puzzleSet][0] - 1;
                                    }
                                }
                                else if (keyAction == 0)
                                {
                                    if (--puzzleIndex <= 0)
                                    {
                                        puzzleIndex = 0;
                                    }
                                }
                                else if (keyAction != 5 && keyAction != 4)
                                {
                                    if (keyAction == 6)
                                    {
                                        setState(7);
                                    }
                                }
                                else
                                {
                                    // The left soft key or fire starts the chosen puzzle; the
                                    // right soft key returns to the set picker.
                                    setState(9);
                                }
                                keyAction = -1;
                                break;
                            case 9:
                                // The board checks run in order of precedence, each ending the
                                // screen's work for that tick: title banner, save message, quit
                                // prompt and the three result banners, before the computer's turn,
                                // the menu and board input. The title banner waits 40 ticks
                                // without clearing keys.
                                if (this.introShown)
                                {
                                    if (this.frame > 40)
                                    {
                                        this.introShown = false;
                                    }
                                    break;
                                }
                                if (this.saveSuccessActive)
                                {
                                    if (this.frame > 10)
                                    {
                                        this.saveSuccessActive = false;
                                    }
                                    break;
                                }
                                if (this.quitConfirmActive)
                                {
                                    // Confirming leaves for the main menu and clears the search
                                    // cache; refusing reopens the game menu.
                                    if (keyAction == 5)
                                    {
                                        this.quitConfirmActive = false;
                                        setState(4);
                                        Board.clearSearchCache();
                                    }
                                    else if (keyAction == 6)
                                    {
                                        this.quitConfirmActive = false;
                                        this.gameMenuOpen = true;
                                    }
                                    keyAction = -1;
                                    break;
                                }
                                // Result banners last about 50 ticks and swallow keys meanwhile.
                                if (checkFlash)
                                {
                                    if (++flashTimer > 50)
                                    {
                                        flashTimer = 0;
                                        checkFlash = false;
                                    }
                                    keyAction = -1;
                                    break;
                                }
                                if (winFlash)
                                {
                                    if (++flashTimer > 50)
                                    {
                                        flashTimer = 0;
                                        winFlash = false;
                                        // A story win clears the spot just played; when every
                                        // spot's icon is -1 the next chapter's layout loads, and
                                        // after chapter 5 the closing text is shown at once.
                                        // Otherwise the cursor moves to the next spot with an icon
                                        // and play returns to the map.
                                        if (!puzzleMode)
                                        {
                                            this.mapSpots[this.mapCursor][2] = -1;
                                            int cleared = 0;
                                            for (int i = 0; i < this.mapSpots.length; i++)
                                            {
                                                if (this.mapSpots[i][2] == -1)
                                                {
                                                    cleared++;
                                                }
                                            }
                                            if (cleared >= 6)
                                            {
                                                if (++chapter > 5)
                                                {
                                                    setState(5);
                                                    break;
                                                }
                                                loadLayout(chapter);
                                            }
                                            int spot = this.mapCursor + 1;
                                            int end = spot + this.mapSpots.length;
                                            while (this.mapSpots[spot % 6][2] == -1 && ++spot < end)
                                            {
                                            }
                                            this.mapCursor = spot % this.mapSpots.length;
                                            setState(6);
                                        }
                                        else
                                        {
                                            // A puzzle win marks the puzzle solved once, counts
                                            // it, writes the record and returns to the set picker.
                                            if (this.puzzleSolved[puzzleSet][puzzleIndex] == 0)
                                            {
                                                this.puzzleSolved[puzzleSet][puzzleIndex] = 1;
                                                this.puzzleProgress[puzzleSet][1]++;
                                            }
                                            savePuzzleRecord();
                                            setState(7);
                                        }
                                        Board.clearSearchCache();
                                        MainMIDlet.debug = false;
                                        this.game.computerThinking = 0;
                                        this.resetPending = false;
                                    }
                                    keyAction = -1;
                                    break;
                                }
                                if (loseFlash)
                                {
                                    if (++flashTimer > 50)
                                    {
                                        flashTimer = 0;
                                        loseFlash = false;
                                        // A loss returns to the set picker or the map with no
                                        // record change.
                                        if (puzzleMode)
                                        {
                                            setState(7);
                                        }
                                        else
                                        {
                                            setState(6);
                                            Board.clearSearchCache();
                                        }
                                        MainMIDlet.debug = false;
                                        this.game.computerThinking = 0;
                                        this.resetPending = false;
                                    }
                                    keyAction = -1;
                                    break;
                                }
                                // The first tick after entering the board does nothing, so the
                                // board is painted before any search or input.
                                if (this.skipFirstTick)
                                {
                                    this.skipFirstTick = false;
                                }
                                else if (this.game.computerThinking != 0)
                                {
                                    // Computer's turn: a GameLoop is started while computeMove
                                    // runs on this thread, so nothing else in the loop runs until
                                    // the search returns.
                                    GameLoop animator = new GameLoop(this);
                                    animator.running = true;
                                    animator.start();
                                    if (this.game.hasPendingMove())
                                    {
                                        this.game.cancelPendingMove();
                                    }
                                    // the computer's turn lasts at least one second
                                    long until = System.currentTimeMillis() + 1000;
                                    this.game.computeMove();
                                    // Yields in a busy wait to fill out the second when the search
                                    // finishes early.
                                    while (until > System.currentTimeMillis())
                                    {
                                        Thread.yield();
                                    }
                                    // Stopping the GameLoop and clearing computerThinking hands
                                    // the board back to the player.
                                    animator.running = false;
                                    this.game.computerThinking = 0;
                                }
                                else if (this.gameMenuOpen)
                                {
                                    if (puzzleMode)
                                    {
                                        if (keyAction == 3)
                                        {
                                            // Seven items, wrapping: down from 6 gives 0, and up
                                            // from 0 gives (7 + 0 - 1) % 7 = 6.
                                            this.menuCursor = (this.menuCursor + 1) % this.puzzleMenuItems.length;
                                        }
                                        else if (keyAction == 2)
                                        {
                                            this.menuCursor = (this.puzzleMenuItems.length + this.menuCursor - 1) % this.puzzleMenuItems.length;
                                        }
                                        else if (keyAction != 5 && keyAction != 4)
                                        {
                                            if (keyAction == 6)
                                            {
                                                this.gameMenuOpen = false;
                                            }
                                        }
                                        else
                                        {
                                            // Item 0 falls to the default and just closes the
                                            // menu; item 2 here restarts the puzzle through
                                            // resetPuzzle.
                                            switch (this.menuCursor)
                                            {
                                                case 1:
                                                    this.game.undoMove();
                                                    break;
                                                case 2:
                                                    this.game.resetPuzzle();
                                                    MainMIDlet.debug = false;
                                                    this.game.computerThinking = 0;
                                                    this.resetPending = false;
                                                    break;
                                                case 3:
                                                    setTextScreen(true);
                                                    break stateSwitch;
                                                case 4:
                                                    this.soundMenuActive = true;
                                                    break stateSwitch;
                                                case 5:
                                                    setState(7);
                                                    Board.clearSearchCache();
                                                    break;
                                                case 6:
                                                    this.quitConfirmActive = true;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            this.gameMenuOpen = false;
                                        }
                                    }
                                    else if (keyAction == 3)
                                    {
                                        this.menuCursor = (this.menuCursor + 1) % this.gameMenuItems.length;
                                    }
                                    else if (keyAction == 2)
                                    {
                                        this.menuCursor = (this.gameMenuItems.length + this.menuCursor - 1) % this.gameMenuItems.length;
                                    }
                                    else if (keyAction != 5 && keyAction != 4)
                                    {
                                        if (keyAction == 6)
                                        {
                                            this.gameMenuOpen = false;
                                        }
                                    }
                                    else
                                    {
                                        // Story menu: item 2 saves and shows the confirmation for
                                        // about ten ticks when the write succeeds, and item 5
                                        // returns to the map.
                                        switch (this.menuCursor)
                                        {
                                            case 1:
                                                this.game.undoMove();
                                                break;
                                            case 2:
                                                if (saveGame())
                                                {
                                                    this.saveSuccessActive = true;
                                                    this.frame = 0;
                                                }
                                                break;
                                            case 3:
                                                setTextScreen(true);
                                                break stateSwitch;
                                            case 4:
                                                this.soundMenuActive = true;
                                                break stateSwitch;
                                            case 5:
                                                setState(6);
                                                Board.clearSearchCache();
                                                break;
                                            case 6:
                                                this.quitConfirmActive = true;
                                                break;
                                            default:
                                                break;
                                        }
                                        this.gameMenuOpen = false;
                                    }
                                }
                                else
                                {
                                    // Arrows or the 4, 6, 2 and 8 keys move the cursor one cell,
                                    // 1, 3, 7 and 9 move it diagonally, fire or 5 taps the cursor
                                    // square, and the left soft key opens the menu.
                                    switch (keyAction)
                                    {
                                        case 0:
                                        case 13:
                                            moveCursor(-1, 0);
                                            break;
                                        case 1:
                                        case 15:
                                            moveCursor(1, 0);
                                            break;
                                        case 2:
                                        case 11:
                                            moveCursor(0, -1);
                                            break;
                                        case 3:
                                        case 17:
                                            moveCursor(0, 1);
                                            break;
                                        case 4:
                                        case 14:
                                            handleSquareTap(Board.squareAt(this.cursorCol + 3, this.cursorRow + 3));
                                            break;
                                        case 5:
                                            this.gameMenuOpen = true;
                                            break;
                                        case 10:
                                            moveCursor(-1, -1);
                                            break;
                                        case 12:
                                            moveCursor(1, -1);
                                            break;
                                        case 16:
                                            moveCursor(-1, 1);
                                            break;
                                        case 18:
                                            moveCursor(1, 1);
                                            break;
                                        default:
                                            break;
                                    }
                                    // The condition reduces to a held press inside the board,
                                    // which taps on every tick while the pointer stays down. With
                                    // left 7 and 25-pixel cells, x = 120 gives column 113 / 25 =
                                    // 4, and a press on the bottom edge gives row 10, clamped to
                                    // 9; the cursor then follows the press.
                                    if ((keyAction != -1 || this.pointerHeld) && this.pointerHeld && this.pressX >= this.boardLeft && this.pressX <= this.boardRight
                                            && this.pressY >= this.boardTop && this.pressY <= this.boardBottom)
                                    {
                                        handleSquareTap(Board.squareAt(clamp(0, (this.pressX - this.boardLeft) / this.cellSize, 8) + 3,
                                                clamp(0, (this.pressY - this.boardTop) / this.cellSize, 9) + 3));
                                        this.cursorCol = clamp(0, (this.pressX - this.boardLeft) / this.cellSize, 8);
                                        this.cursorRow = clamp(0, (this.pressY - this.boardTop) / this.cellSize, 9);
                                    }
                                }
                                keyAction = -1;
                                break;
                            case 11:
                                // Sound prompt: the left soft key turns sound on and starts the
                                // menu loop, the right soft key turns it off; both go to the main
                                // menu, whose setState clears the key.
                                if (keyAction == 5)
                                {
                                    if (!this.soundOn)
                                    {
                                        this.soundOn = true;
                                        this.players[0].play(true);
                                    }
                                    setState(4);
                                    break;
                                }
                                if (keyAction == 6)
                                {
                                    this.soundOn = false;
                                    stopMusic();
                                    setState(4);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // serviceRepaints blocks until paint is done, so the tick's timing includes
                    // the drawing.
                    repaint();
                    serviceRepaints();
                }
                long now;
                // Pads each pass to 70 ms: a pass that took 30 ms sleeps 40, and a slower one does
                // not sleep.
                if ((now = System.currentTimeMillis()) - lastTick < 70L)
                {
                    Thread.sleep(70L - (now - lastTick));
                }
                lastTick = System.currentTimeMillis();
            }
        }
        catch (InterruptedException e)
        {
            // An interrupt ends the loop, and the thread with it.
            e.printStackTrace();
        }
    }

    private void setState(int state)
    {
        // Asking for the current state does nothing: no images reload, and frame, keys and timers
        // keep their values.
        if (state != this.screenState)
        {
            this.previousState = this.screenState;
            this.screenState = state;

            // release what the previous screen loaded
            switch (this.previousState)
            {
                case 0:
                    this.logoImage = null;
                    break;
                case 1:
                    this.logoImage = null;
                    break;
                case 2:
                    this.logoImage = null;
                    break;
                case 3:
                    this.backgroundImage = null;
                    break;
                case 4:
                    this.menuItemImage = null;
                    this.backgroundImage = null;
                    this.scrollImage = null;
                    this.ropeImage = null;
                    break;
                case 5:
                    this.textLines = null;
                    this.boxUp = null;
                    this.boxLeft = null;
                    this.boxDown = null;
                    this.boxRight = null;
                    break;
                case 6:
                    this.arrowImage = null;
                    this.dialogFrame = null;
                    this.mapImage = null;
                    break;
                case 7:
                    this.backgroundImage = null;
                    break;
                case 8:
                    this.arrowImage = null;
                    this.dialogFrame = null;
                    break;
                case 9:
                    this.handImage = null;
                    this.boardImages[0] = null;
                    this.boardImages[1] = null;
                    this.frameImage = null;
                    for (int i = 0; i < 24; i++)
                    {
                        this.pieceImages[i] = null;
                    }
                    for (int i = 0; i < this.thinkImages.length; i++)
                    {
                        this.thinkImages[i] = null;
                    }
                    // The set's puzzle strings are dropped with the board, so the next grid entry
                    // reads them again.
                    if (puzzleMode)
                    {
                        puzzleData[puzzleSet] = null;
                    }
                    this.checkImage = null;
                    this.winImage = null;
                    this.loseImage = null;
                    this.titleWord = null;
                    break;
                default:
                    break;
            }

            // Runs the collector between freeing the old screen's images and creating the new
            // ones, so the freed memory can be reclaimed first.
            System.gc();

            switch (this.screenState)
            {
                case 0:
                    this.logoImage = null;
                    this.logoImage = loadImage("/images/my/logo1.png");
                    break;
                case 1:
                    this.logoImage = null;
                    this.logoImage = loadImage("/images/my/logo2.png");
                    break;
                case 2:
                    this.logoImage = null;
                    this.logoImage = loadImage("/images/my/logo3.png");
                    break;
                case 3:
                    this.backgroundImage = null;
                    this.backgroundImage = loadImage("/images/my/splash.png");
                    break;
                case 4:
                    // The main menu drops all ten icons, which the map, picker, grid and board
                    // reload on entry.
                    for (int i = 0; i < this.icons.length; i++)
                    {
                        this.icons[i] = null;
                    }
                    this.arrow2Image = loadImage("/images/my/arrow2.png");
                    this.backgroundImage = loadImage("/images/my/mainmenu.png");
                    // Box images are loaded only when missing, since screens 4, 5, 8 and 9 share
                    // them and only leaving screen 5 frees them.
                    if (this.boxUp == null)
                    {
                        this.boxUp = loadImage("/images/my/boxup.png");
                    }
                    if (this.boxLeft == null)
                    {
                        this.boxLeft = loadImage("/images/my/boxleft.png");
                    }
                    if (this.boxDown == null)
                    {
                        this.boxDown = loadImage("/images/my/boxdown.png");
                    }
                    if (this.boxRight == null)
                    {
                        this.boxRight = loadImage("/images/my/boxright.png");
                    }
                    this.scrollImage = loadImage("/images/my/scrollup.png");
                    this.ropeImage = loadImage("/images/my/rope.png");
                    this.menuItemImage = loadImage("/images/my/menuitem.png");
                    break;
                case 5:
                    this.menuItemImage = null;
                    this.backgroundImage = null;
                    if (this.boxUp == null)
                    {
                        this.boxUp = loadImage("/images/my/boxup.png");
                    }
                    if (this.boxLeft == null)
                    {
                        this.boxLeft = loadImage("/images/my/boxleft.png");
                    }
                    if (this.boxDown == null)
                    {
                        this.boxDown = loadImage("/images/my/boxdown.png");
                    }
                    if (this.boxRight == null)
                    {
                        this.boxRight = loadImage("/images/my/boxright.png");
                    }
                    this.arrowImage = loadImage("/images/my/arrow.png");
                    this.dialogFrame = loadImage("/images/my/dialogframe.png");
                    // After the last chapter the closing text is wrapped instead of the opening
                    // one, each to the screen width minus 60.
                    if (chapter > 5)
                    {
                        this.textLines = wrapText("\u5510\u4f2f\u864e\u7ec8\u4e8e\u6218\u80dc\u4e86\u534e\u592b\u4eba\uff0c\u62b1\u5f97\u79cb\u9999\u5f52\u3002\u5510\u4f2f\u864e\u68cb\u827a\u5b9a\u79cb\u9999\u540d\u6ee1\u5929\u4e0b\uff0c\u98ce\u6d41\u624d\u5b50\u3001\u7f8e\u4e3d\u4f73\u4eba\u4f20\u4e3a\u4f73\u8bdd\uff0c\u4ee3\u4ee3\u76f8\u9882\uff0c\u6d41\u4f20\u81f3\u4eca\u3002|\u5b8c",
                                this.fonts[0], '|', screenWidth - 60);
                        break;
                    }
                    this.textLines = wrapText("\u6c5f\u5357\u56db\u5927\u624d\u5b50\u4e4b\u9996\u4e00\u4ee3\u98ce\u6d41\u5510\u4f2f\u864e\uff0c\u5076\u7136\u5bf9\u8fdb\u5e99\u4e0a\u9999\u7684\u79cb\u9999\u4e00\u89c1\u949f\u60c5\u3002\u4e3a\u4e86\u8fdb\u4e00\u6b65\u63a5\u8fd1\u79cb\u9999\uff0c\u4ed6\u5728\u8239\u592b\u7684\u5e2e\u52a9\u4e0b\uff0c\u65bd\u5c55\u8ba1\u8c0b\u6df7\u8fdb\u4e86\u534e\u5e9c\u3002\u65e5\u5b50\u5c31\u8fd9\u6837\u5f00\u59cb\u4e86\u3002\u3002\u3002",
                            this.fonts[0], '|', screenWidth - 60);
                    break;
                case 6:
                    for (int i = 0; i < this.icons.length; i++)
                    {
                        if (this.icons[i] == null)
                        {
                            this.icons[i] = loadImage(XiangqiData.iconPaths[i]);
                        }
                    }
                    this.arrowImage = loadImage("/images/my/arrow.png");
                    this.dialogFrame = loadImage("/images/my/dialogframe.png");
                    // Centres the arrow over an icon and lifts it 2 pixels.
                    this.arrowOffsetX = (this.icons[0].getWidth() - this.arrowImage.getWidth()) / 2;
                    this.arrowOffsetY = -2;
                    this.mapImage = loadImage("/images/my/bigmap.png");
                    // Two text lines plus the top and bottom frame edges.
                    this.dialogHeight = (this.fontHeights[0] << 1) + (XiangqiData.frameRegions[3][3] << 1);
                    break;
                case 7:
                    this.arrowImage = loadImage("/images/my/arrow.png");
                    this.dialogFrame = loadImage("/images/my/dialogframe.png");
                    for (int i = 0; i < this.icons.length; i++)
                    {
                        if (this.icons[i] == null)
                        {
                            this.icons[i] = loadImage(XiangqiData.iconPaths[i]);
                        }
                    }
                    this.arrowOffsetX = (this.icons[0].getWidth() - this.arrowImage.getWidth()) / 2;
                    this.arrowOffsetY = -2;
                    this.backgroundImage = loadImage("/images/my/mainmenu.png");
                    puzzleIndex = -1;
                    this.dialogHeight = (this.fontHeights[0] << 1) + (XiangqiData.frameRegions[3][3] << 1);
                    break;
                case 8:
                    // Loads the set's puzzle strings here; leaving the board in puzzle mode frees
                    // them.
                    loadPuzzleSet(puzzleSet);
                    for (int i = 0; i < this.icons.length; i++)
                    {
                        if (this.icons[i] == null)
                        {
                            this.icons[i] = loadImage(XiangqiData.iconPaths[i]);
                        }
                    }
                    if (this.boxUp == null)
                    {
                        this.boxUp = loadImage("/images/my/boxup.png");
                    }
                    if (this.boxLeft == null)
                    {
                        this.boxLeft = loadImage("/images/my/boxleft.png");
                    }
                    if (this.boxDown == null)
                    {
                        this.boxDown = loadImage("/images/my/boxdown.png");
                    }
                    if (this.boxRight == null)
                    {
                        this.boxRight = loadImage("/images/my/boxright.png");
                    }
                    this.gridSpacing = 30;
                    this.gridTop = 80;
                    // On a 240-pixel screen: (240 - 30 - 30) / 30 = 6 columns, and gridLeft = (240
                    // - 5 × 30) >> 1 = 45 centres the first and last numbers.
                    this.gridColumns = (screenWidth - 30 - this.gridSpacing) / this.gridSpacing;
                    this.gridLeft = screenWidth - (this.gridColumns - 1) * this.gridSpacing >> 1;
                    // Centres the 20 by 20 cursor box on a two-digit number in the small font.
                    this.gridCursorOffsetX = (this.fonts[0].stringWidth("88") - 20) / 2;
                    this.gridCursorOffsetY = (this.fonts[0].getHeight() - 20) / 2;
                    puzzleIndex = 0;
                    this.dialogHeight = (this.fontHeights[0] << 1) + (XiangqiData.frameRegions[3][3] << 1);
                    break;
                case 9:
                    // initGame runs first so that the board exists before loadGame overwrites its
                    // position with the saved one.
                    initGame();
                    for (int i = 0; i < this.icons.length; i++)
                    {
                        if (this.icons[i] == null)
                        {
                            this.icons[i] = loadImage(XiangqiData.iconPaths[i]);
                        }
                    }
                    if (this.boxUp == null)
                    {
                        this.boxUp = loadImage("/images/my/boxup.png");
                    }
                    if (this.boxLeft == null)
                    {
                        this.boxLeft = loadImage("/images/my/boxleft.png");
                    }
                    if (this.boxDown == null)
                    {
                        this.boxDown = loadImage("/images/my/boxdown.png");
                    }
                    if (this.boxRight == null)
                    {
                        this.boxRight = loadImage("/images/my/boxright.png");
                    }
                    if (this.handImage == null)
                    {
                        this.handImage = loadImage("/images/my/hand.png");
                    }
                    // Only a story game restores a save; loadSaved is cleared either way, so the
                    // next entry starts fresh.
                    if (this.loadSaved && !puzzleMode)
                    {
                        this.introShown = false;
                        loadGame();
                    }
                    this.loadSaved = false;
                    break;
                default:
                    break;
            }

            // Every real switch restarts the state timer, skips the first board tick, zeroes frame
            // and drops the key that caused the switch, so the new screen does not act on it.
            this.stateStartTime = System.currentTimeMillis();
            this.skipFirstTick = true;
            this.frame = 0;
            keyAction = -1;
        }
    }

    /**
     * Stops the menu player in slot 0.
     */
    private void stopMusic()
    {
        for (int i = 0; i < 1; i++)
        {
            this.players[0].stop();
        }
    }

    /**
     * Moves the cursor by (dc, dr), wrapping around the 9 by 10 board: from column 0 and row 0,
     * (-1, -1) gives column 8 and row 9.
     */
    private void moveCursor(int dc, int dr)
    {
        this.cursorCol = (this.cursorCol + dc + 9) % 9;
        this.cursorRow = (this.cursorRow + dr + 10) % 10;
    }

    /**
     * Reads two bytes as a little-endian unsigned 16-bit value, 0x34 then 0x12 giving 0x1234; end
     * of stream on either byte throws IOException.
     */
    private static int readShortLE(InputStream in)
            throws IOException
    {
        int low = in.read();
        int high = in.read();
        if (low != -1 && high != -1)
        {
            return low | high << 8;
        }
        throw new IOException();
    }

    /**
     * Searches values[0] to values[length - 1], which must be sorted ascending, for key and
     * returns the index of an equal entry or -1; with {2, 5, 9} and key 5, the first middle index,
     * 1, is a hit.
     */
    public static int binarySearch(int key, int[] values, int fromIndex, int length)
    {
        int low = 0;
        int high = length - 1;
        while (low <= high)
        {
            int mid = (low + high) / 2;
            if (values[mid] < key)
            {
                low = mid + 1;
                continue;
            }
            if (values[mid] <= key)
            {
                return mid;
            }
            high = mid - 1;
        }
        return -1;
    }

    /**
     * Loads a resource image; on IOException the trace is printed and null returned, so a missing
     * file leaves its field null.
     */
    private static Image loadImage(String path)
    {
        Image image = null;
        try
        {
            image = Image.createImage(path);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Splits text into lines no wider than maxWidth in font, breaking before the character that
     * would overflow and at each '|', which is dropped. With 12-pixel characters and maxWidth 30,
     * two characters fit (24) and the third (36) starts a new line. The text after the last break
     * becomes the final line, which is empty when the text ends in '|'.
     */
    private String[] wrapText(String text, Font font, char separator, int maxWidth)
    {
        int pos = 0;
        int start = 0;
        int lineWidth = 0;
        int length = text.length();
        if (this.lineBuffer == null)
        {
            this.lineBuffer = new Vector();
        }
        this.lineBuffer.removeAllElements();
        while (true)
        {
            if (pos >= length)
            {
                this.lineBuffer.addElement(text.substring(start, pos));
                int size = this.lineBuffer.size();
                String[] lines = new String[size];
                for (int i = 0; i < size; i++)
                {
                    lines[i] = (String) this.lineBuffer.elementAt(i);
                }
                this.lineBuffer.removeAllElements();
                this.lineBuffer = null;
                System.gc();
                return lines;
            }
            char ch = text.charAt(pos);
            // Widths accumulate before the '|' test; a break resets the total, so the '|' width is
            // not carried into the next line.
            lineWidth += font.charWidth(ch);
            if (ch == '|')
            {
                this.lineBuffer.addElement(text.substring(start, pos));
                lineWidth = 0;
                pos++;
                start = pos;
                continue;
            }
            if (lineWidth > maxWidth)
            {
                this.lineBuffer.addElement(text.substring(start, pos));
                // The overflowing character opens the next line with its own width.
                lineWidth = font.charWidth(ch);
                start = pos++;
                continue;
            }
            pos++;
        }
    }

    /**
     * Writes all 320 solved flags of puzzleSolved as ints, 1280 bytes, into record 1 of the
     * "canju" store, replacing it when present and adding it otherwise; returns true on success
     * and false on any exception.
     */
    private boolean savePuzzleRecord()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("canju", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int sets = this.puzzleSolved.length;
            for (int i = 0; i < sets; i++)
            {
                int count = this.puzzleSolved[i].length;
                for (int j = 0; j < count; j++)
                {
                    out.writeInt(this.puzzleSolved[i][j]);
                }
            }
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() > 0)
            {
                store.setRecord(1, data, 0, data.length);
            }
            else
            {
                store.addRecord(data, 0, data.length);
            }
            bytes.close();
            store.closeRecordStore();
            return true;
        }
        catch (Exception e)
        {
            // A failed write leaves the store open: close it so that it can still be deleted.
            try
            {
                store.closeRecordStore();
            }
            catch (Exception ignored)
            {
            }
            return false;
        }
    }

    /**
     * Reads record 1 of "canju" in the order savePuzzleRecord writes it and adds each solved flag
     * to its set's solved count; it runs once, from the constructor, while the counts are still 0.
     * Any exception, such as a shorter record, stops reading with the flags read so far.
     */
    private void loadPuzzleRecord()
    {
        try
        {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("canju", true)).getNumRecords() > 0)
            {
                ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream in = new DataInputStream(bytes);
                int sets = this.puzzleSolved.length;
                for (int i = 0; i < sets; i++)
                {
                    int count = this.puzzleSolved[i].length;
                    for (int j = 0; j < count; j++)
                    {
                        this.puzzleSolved[i][j] = in.readInt();
                        if (this.puzzleSolved[i][j] == 1)
                        {
                            this.puzzleProgress[i][1]++;
                        }
                    }
                }
                bytes.close();
            }
            store.closeRecordStore();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Saves the story game as record 1 of "chess": the 20 storySeen flags, storyIndex, the six map
     * spots as 24 ints, mapCursor, chapter, the moveHistory count and its five-int entries, then
     * every board square. loadGame reads the same fields in the same order, so a change here must
     * be matched there; returns false if anything throws.
     */
    private boolean saveGame()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("chess", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            System.out.println("saveData");
            for (int i = 0; i < this.storySeen.length; i++)
            {
                out.writeBoolean(this.storySeen[i]);
            }
            out.writeInt(this.storyIndex);
            for (int i = 0; i < this.mapSpots.length; i++)
            {
                for (int j = 0; j < this.mapSpots[i].length; j++)
                {
                    out.writeInt(this.mapSpots[i][j]);
                }
            }
            out.writeInt(this.mapCursor);
            out.writeInt(chapter);
            out.writeInt(this.moveHistory.size());
            for (int i = 0; i < this.moveHistory.size(); i++)
            {
                int[] entry = (int[]) this.moveHistory.elementAt(i);
                for (int j = 0; j < 5; j++)
                {
                    out.writeInt(entry[j]);
                }
            }
            for (int i = 0; i < this.game.board.length; i++)
            {
                out.writeInt(this.game.board[i]);
            }
            byte[] data = bytes.toByteArray();
            // Record 1 is replaced when the store already has a record, otherwise created.
            if (store.getNumRecords() > 0)
            {
                store.setRecord(1, data, 0, data.length);
            }
            else
            {
                store.addRecord(data, 0, data.length);
            }
            System.out.println("    saveData");
            bytes.close();
            store.closeRecordStore();
            return true;
        }
        catch (Exception e)
        {
            // A failed write leaves the store open: close it so that it can still be deleted.
            try
            {
                store.closeRecordStore();
            }
            catch (Exception ignored)
            {
            }
            return false;
        }
    }

    /**
     * Tests for the "chess" store by opening it without creating it; a missing store throws
     * RecordStoreNotFoundException, a RecordStoreException, and gives false.
     */
    private static boolean hasSavedGame()
    {
        try
        {
            // closed again so that the store can still be deleted
            RecordStore.openRecordStore("chess", false).closeRecordStore();
            return true;
        }
        catch (RecordStoreException e)
        {
            return false;
        }
    }

    /**
     * Restores a story game saved by saveGame into storySeen, storyIndex, mapSpots, mapCursor,
     * chapter, moveHistory and the board, then copies the board to boardSnapshot so the thinking
     * view matches. The store is opened with create set, so an empty one restores nothing, and a
     * read failure stops part way with the fields read so far.
     */
    private void loadGame()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("chess", true);
            System.out.println(store.getNumRecords());
            if (store.getNumRecords() > 0)
            {
                ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream in = new DataInputStream(bytes);
                System.out.println("loadData");
                for (int i = 0; i < this.storySeen.length; i++)
                {
                    this.storySeen[i] = in.readBoolean();
                }
                this.storyIndex = in.readInt();
                for (int i = 0; i < this.mapSpots.length; i++)
                {
                    for (int j = 0; j < this.mapSpots[i].length; j++)
                    {
                        this.mapSpots[i][j] = in.readInt();
                    }
                }
                this.mapCursor = in.readInt();
                chapter = in.readInt();
                int count = in.readInt();
                for (int i = 0; i < count; i++)
                {
                    int[] entry = new int[5];
                    for (int j = 0; j < 5; j++)
                    {
                        entry[j] = in.readInt();
                    }
                    // Entries are appended to moveHistory as they are read.
                    this.moveHistory.addElement(entry);
                }
                for (int i = 0; i < this.game.board.length; i++)
                {
                    this.game.board[i] = in.readInt();
                }
                System.arraycopy(this.game.board, 0, this.game.boardSnapshot, 0, this.game.board.length);
                in.close();
                bytes.close();
            }
            store.closeRecordStore();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Deletes the whole "chess" store; a failure is only printed.
     */
    private static void deleteSavedGame()
    {
        try
        {
            RecordStore.deleteRecordStore("chess");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called when the canvas leaves the display: freezes the run loop, raises the pause screen and
     * stops the music.
     */
    public final void hideNotify()
    {
        this.suspended = true;
        this.pauseOverlay = true;
        stopMusic();
    }

    /**
     * Resumes ticking; the pause screen stays up until 0 is pressed.
     */
    public final void showNotify()
    {
        this.suspended = false;
    }

    /**
     * Fills the lookup tables, the start position, the piece names and the starting values of the
     * static game state.
     */
    static
    {
        // Table 0 sets three runs of three squares: 166 to 168 to 1, 182 to 184 to 2, and 198 to
        // 200 to 11, 15 and 11.
        int[][] tables = new int[7][];
        int[] table = new int[256];
        table[166] = 1;
        table[167] = 1;
        table[168] = 1;
        table[182] = 2;
        table[183] = 2;
        table[184] = 2;
        table[198] = 11;
        table[199] = 15;
        table[200] = 11;
        tables[0] = table;
        // Table 1 sets five of those nine squares: the four corners to 20 and the middle one, 183,
        // to 23.
        table = new int[256];
        table[166] = 20;
        table[168] = 20;
        table[183] = 23;
        table[198] = 20;
        table[200] = 20;
        tables[1] = table;
        // Table 2 sets seven squares: 133, 137, 197 and 201 to 20, 163 and 171 to 18, and 167 to
        // 23.
        table = new int[256];
        table[133] = 20;
        table[137] = 20;
        table[163] = 18;
        table[167] = 23;
        table[171] = 18;
        table[197] = 20;
        table[201] = 20;
        tables[2] = table;
        // Tables 3, 4 and 5 set every one of the 90 squares marked in inBoard, run by run from 51;
        // table 6 sets squares only in the runs from 51 to 155, skipping every other square in the
        // last two of those runs.
        table = new int[256];
        table[51] = 90;
        table[52] = 90;
        table[53] = 90;
        table[54] = 96;
        table[55] = 90;
        table[56] = 96;
        table[57] = 90;
        table[58] = 90;
        table[59] = 90;
        table[67] = 90;
        table[68] = 96;
        table[69] = 103;
        table[70] = 97;
        table[71] = 94;
        table[72] = 97;
        table[73] = 103;
        table[74] = 96;
        table[75] = 90;
        table[83] = 92;
        table[84] = 98;
        table[85] = 99;
        table[86] = 103;
        table[87] = 99;
        table[88] = 103;
        table[89] = 99;
        table[90] = 98;
        table[91] = 92;
        table[99] = 93;
        table[100] = 108;
        table[101] = 100;
        table[102] = 107;
        table[103] = 100;
        table[104] = 107;
        table[105] = 100;
        table[106] = 108;
        table[107] = 93;
        table[115] = 90;
        table[116] = 100;
        table[117] = 99;
        table[118] = 103;
        table[119] = 104;
        table[120] = 103;
        table[121] = 99;
        table[122] = 100;
        table[123] = 90;
        table[131] = 90;
        table[132] = 98;
        table[133] = 101;
        table[134] = 102;
        table[135] = 103;
        table[136] = 102;
        table[137] = 101;
        table[138] = 98;
        table[139] = 90;
        table[147] = 92;
        table[148] = 94;
        table[149] = 98;
        table[150] = 95;
        table[151] = 98;
        table[152] = 95;
        table[153] = 98;
        table[154] = 94;
        table[155] = 92;
        table[163] = 93;
        table[164] = 92;
        table[165] = 94;
        table[166] = 95;
        table[167] = 92;
        table[168] = 95;
        table[169] = 94;
        table[170] = 92;
        table[171] = 93;
        table[179] = 85;
        table[180] = 90;
        table[181] = 92;
        table[182] = 93;
        table[183] = 78;
        table[184] = 93;
        table[185] = 92;
        table[186] = 90;
        table[187] = 85;
        table[195] = 88;
        table[196] = 85;
        table[197] = 90;
        table[198] = 88;
        table[199] = 90;
        table[200] = 88;
        table[201] = 90;
        table[202] = 85;
        table[203] = 88;
        tables[3] = table;
        table = new int[256];
        table[51] = 206;
        table[52] = 208;
        table[53] = 207;
        table[54] = 213;
        table[55] = 214;
        table[56] = 213;
        table[57] = 207;
        table[58] = 208;
        table[59] = 206;
        table[67] = 206;
        table[68] = 212;
        table[69] = 209;
        table[70] = 216;
        table[71] = 233;
        table[72] = 216;
        table[73] = 209;
        table[74] = 212;
        table[75] = 206;
        table[83] = 206;
        table[84] = 208;
        table[85] = 207;
        table[86] = 214;
        table[87] = 216;
        table[88] = 214;
        table[89] = 207;
        table[90] = 208;
        table[91] = 206;
        table[99] = 206;
        table[100] = 213;
        table[101] = 213;
        table[102] = 216;
        table[103] = 216;
        table[104] = 216;
        table[105] = 213;
        table[106] = 213;
        table[107] = 206;
        table[115] = 208;
        table[116] = 211;
        table[117] = 211;
        table[118] = 214;
        table[119] = 215;
        table[120] = 214;
        table[121] = 211;
        table[122] = 211;
        table[123] = 208;
        table[131] = 208;
        table[132] = 212;
        table[133] = 212;
        table[134] = 214;
        table[135] = 215;
        table[136] = 214;
        table[137] = 212;
        table[138] = 212;
        table[139] = 208;
        table[147] = 204;
        table[148] = 209;
        table[149] = 204;
        table[150] = 212;
        table[151] = 214;
        table[152] = 212;
        table[153] = 204;
        table[154] = 209;
        table[155] = 204;
        table[163] = 198;
        table[164] = 208;
        table[165] = 204;
        table[166] = 212;
        table[167] = 212;
        table[168] = 212;
        table[169] = 204;
        table[170] = 208;
        table[171] = 198;
        table[179] = 200;
        table[180] = 208;
        table[181] = 206;
        table[182] = 212;
        table[183] = 200;
        table[184] = 212;
        table[185] = 206;
        table[186] = 208;
        table[187] = 200;
        table[195] = 194;
        table[196] = 206;
        table[197] = 204;
        table[198] = 212;
        table[199] = 200;
        table[200] = 212;
        table[201] = 204;
        table[202] = 206;
        table[203] = 194;
        tables[4] = table;
        table = new int[256];
        table[51] = 100;
        table[52] = 100;
        table[53] = 96;
        table[54] = 91;
        table[55] = 90;
        table[56] = 91;
        table[57] = 96;
        table[58] = 100;
        table[59] = 100;
        table[67] = 98;
        table[68] = 98;
        table[69] = 96;
        table[70] = 92;
        table[71] = 89;
        table[72] = 92;
        table[73] = 96;
        table[74] = 98;
        table[75] = 98;
        table[83] = 97;
        table[84] = 97;
        table[85] = 96;
        table[86] = 91;
        table[87] = 92;
        table[88] = 91;
        table[89] = 96;
        table[90] = 97;
        table[91] = 97;
        table[99] = 96;
        table[100] = 99;
        table[101] = 99;
        table[102] = 98;
        table[103] = 100;
        table[104] = 98;
        table[105] = 99;
        table[106] = 99;
        table[107] = 96;
        table[115] = 96;
        table[116] = 96;
        table[117] = 96;
        table[118] = 96;
        table[119] = 100;
        table[120] = 96;
        table[121] = 96;
        table[122] = 96;
        table[123] = 96;
        table[131] = 95;
        table[132] = 96;
        table[133] = 99;
        table[134] = 96;
        table[135] = 100;
        table[136] = 96;
        table[137] = 99;
        table[138] = 96;
        table[139] = 95;
        table[147] = 96;
        table[148] = 96;
        table[149] = 96;
        table[150] = 96;
        table[151] = 96;
        table[152] = 96;
        table[153] = 96;
        table[154] = 96;
        table[155] = 96;
        table[163] = 97;
        table[164] = 96;
        table[165] = 100;
        table[166] = 99;
        table[167] = 101;
        table[168] = 99;
        table[169] = 100;
        table[170] = 96;
        table[171] = 97;
        table[179] = 96;
        table[180] = 97;
        table[181] = 98;
        table[182] = 98;
        table[183] = 98;
        table[184] = 98;
        table[185] = 98;
        table[186] = 97;
        table[187] = 96;
        table[195] = 96;
        table[196] = 96;
        table[197] = 97;
        table[198] = 99;
        table[199] = 99;
        table[200] = 99;
        table[201] = 97;
        table[202] = 96;
        table[203] = 96;
        tables[5] = table;
        table = new int[256];
        table[51] = 9;
        table[52] = 9;
        table[53] = 9;
        table[54] = 11;
        table[55] = 13;
        table[56] = 11;
        table[57] = 9;
        table[58] = 9;
        table[59] = 9;
        table[67] = 19;
        table[68] = 24;
        table[69] = 34;
        table[70] = 42;
        table[71] = 44;
        table[72] = 42;
        table[73] = 34;
        table[74] = 24;
        table[75] = 19;
        table[83] = 19;
        table[84] = 24;
        table[85] = 32;
        table[86] = 37;
        table[87] = 37;
        table[88] = 37;
        table[89] = 32;
        table[90] = 24;
        table[91] = 19;
        table[99] = 19;
        table[100] = 23;
        table[101] = 27;
        table[102] = 29;
        table[103] = 30;
        table[104] = 29;
        table[105] = 27;
        table[106] = 23;
        table[107] = 19;
        table[115] = 14;
        table[116] = 18;
        table[117] = 20;
        table[118] = 27;
        table[119] = 29;
        table[120] = 27;
        table[121] = 20;
        table[122] = 18;
        table[123] = 14;
        table[131] = 7;
        table[133] = 13;
        table[135] = 16;
        table[137] = 13;
        table[139] = 7;
        table[147] = 7;
        table[149] = 7;
        table[151] = 15;
        table[153] = 7;
        table[155] = 7;
        tables[6] = table;
        positionValues = tables;

        char[] marks = new char[256];
        marks[51] = 1;
        marks[52] = 1;
        marks[53] = 1;
        marks[54] = 1;
        marks[55] = 1;
        marks[56] = 1;
        marks[57] = 1;
        marks[58] = 1;
        marks[59] = 1;
        marks[67] = 1;
        marks[68] = 1;
        marks[69] = 1;
        marks[70] = 1;
        marks[71] = 1;
        marks[72] = 1;
        marks[73] = 1;
        marks[74] = 1;
        marks[75] = 1;
        marks[83] = 1;
        marks[84] = 1;
        marks[85] = 1;
        marks[86] = 1;
        marks[87] = 1;
        marks[88] = 1;
        marks[89] = 1;
        marks[90] = 1;
        marks[91] = 1;
        marks[99] = 1;
        marks[100] = 1;
        marks[101] = 1;
        marks[102] = 1;
        marks[103] = 1;
        marks[104] = 1;
        marks[105] = 1;
        marks[106] = 1;
        marks[107] = 1;
        marks[115] = 1;
        marks[116] = 1;
        marks[117] = 1;
        marks[118] = 1;
        marks[119] = 1;
        marks[120] = 1;
        marks[121] = 1;
        marks[122] = 1;
        marks[123] = 1;
        marks[131] = 1;
        marks[132] = 1;
        marks[133] = 1;
        marks[134] = 1;
        marks[135] = 1;
        marks[136] = 1;
        marks[137] = 1;
        marks[138] = 1;
        marks[139] = 1;
        marks[147] = 1;
        marks[148] = 1;
        marks[149] = 1;
        marks[150] = 1;
        marks[151] = 1;
        marks[152] = 1;
        marks[153] = 1;
        marks[154] = 1;
        marks[155] = 1;
        marks[163] = 1;
        marks[164] = 1;
        marks[165] = 1;
        marks[166] = 1;
        marks[167] = 1;
        marks[168] = 1;
        marks[169] = 1;
        marks[170] = 1;
        marks[171] = 1;
        marks[179] = 1;
        marks[180] = 1;
        marks[181] = 1;
        marks[182] = 1;
        marks[183] = 1;
        marks[184] = 1;
        marks[185] = 1;
        marks[186] = 1;
        marks[187] = 1;
        marks[195] = 1;
        marks[196] = 1;
        marks[197] = 1;
        marks[198] = 1;
        marks[199] = 1;
        marks[200] = 1;
        marks[201] = 1;
        marks[202] = 1;
        marks[203] = 1;
        inBoard = marks;
        marks = new char[256];
        marks[54] = 1;
        marks[55] = 1;
        marks[56] = 1;
        marks[70] = 1;
        marks[71] = 1;
        marks[72] = 1;
        marks[86] = 1;
        marks[87] = 1;
        marks[88] = 1;
        marks[166] = 1;
        marks[167] = 1;
        marks[168] = 1;
        marks[182] = 1;
        marks[183] = 1;
        marks[184] = 1;
        marks[198] = 1;
        marks[199] = 1;
        marks[200] = 1;
        inPalace = marks;
        marks = new char[512];
        marks[222] = 3;
        marks[226] = 3;
        marks[239] = 2;
        marks[240] = 1;
        marks[241] = 2;
        marks[255] = 1;
        marks[257] = 1;
        marks[271] = 2;
        marks[272] = 1;
        marks[273] = 2;
        marks[286] = 3;
        marks[290] = 3;
        legalSpan = marks;
        int[] pins = new int[512];
        pins[223] = -16;
        pins[225] = -16;
        pins[238] = -1;
        pins[242] = 1;
        pins[270] = -1;
        pins[274] = 1;
        pins[287] = 16;
        pins[289] = 16;
        knightPin = pins;
        kingDelta = new int[]{-16, -1, 1, 16};
        advisorDelta = new int[]{-17, -15, 15, 17};
        knightDelta = new int[][]{{-33, -31}, {-18, 14}, {-14, 18}, {31, 33}};
        knightCheckDelta = new int[][]{{-33, -18}, {-31, -14}, {14, 31}, {18, 33}};
        int[] startup = new int[256];
        // The first run reads 20, 19, 18, 17, 16, 17, 18, 19, 20 and the last 12, 11, 10, 9, 8, 9,
        // 10, 11, 12; each code here is 8 more than the one on its mirror square, 254 minus the
        // square.
        startup[51] = 20;
        startup[52] = 19;
        startup[53] = 18;
        startup[54] = 17;
        startup[55] = 16;
        startup[56] = 17;
        startup[57] = 18;
        startup[58] = 19;
        startup[59] = 20;
        startup[84] = 21;
        startup[90] = 21;
        startup[99] = 22;
        startup[101] = 22;
        startup[103] = 22;
        startup[105] = 22;
        startup[107] = 22;
        startup[147] = 14;
        startup[149] = 14;
        startup[151] = 14;
        startup[153] = 14;
        startup[155] = 14;
        startup[164] = 13;
        startup[170] = 13;
        startup[195] = 12;
        startup[196] = 11;
        startup[197] = 10;
        startup[198] = 9;
        startup[199] = 8;
        startup[200] = 9;
        startup[201] = 10;
        startup[202] = 11;
        startup[203] = 12;
        startupBoard = startup;
        String[] names = new String[24];
        names[8] = "\u5e05";
        names[9] = "\u4ed5";
        names[10] = "\u76f8";
        names[11] = "\u9a6c";
        names[12] = "\u8f66";
        names[13] = "\u70ae";
        names[14] = "\u5175";
        names[16] = "\u5c06";
        names[17] = "\u58eb";
        names[18] = "\u8c61";
        names[19] = "\u9a6c";
        names[20] = "\u8f66";
        names[21] = "\u70ae";
        names[22] = "\u5352";
        pieceNames = names;
        numeralNames = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94",
                "\u516d", "\u4e03", "\u516b", "\u4e5d"};
        // Static game state starts with no puzzle chosen, no chapter (-1), no banner and no key;
        // the key and lock tables are allocated here and filled by initGame.
        puzzleMode = false;
        puzzleData = new String[8][];
        puzzleSet = 0;
        puzzleIndex = -1;
        chapter = -1;
        checkFlash = false;
        winFlash = false;
        loseFlash = false;
        flashTimer = 0;
        keyAction = -1;
        pieceKeys = new int[14][256];
        bonusTable = new int[14][256];
        pieceLocks = new int[14][256];
    }
}
