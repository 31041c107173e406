package MILE;

import java.io.DataInputStream;
import java.io.IOException;

final class Battle
{
    private static int mode = 0;
    private static boolean debugMode;
    static final int[] OFFSETS = {-200, -160, 0, 100, 200};

    static String[][] labels = null;
    static SpriteImage[][] cachedEntries = {null, null, null, null, null};

    static int groupCount;
    static int[][][] cellData = null;
    static int[] indices = new int[32];

    static int[][][] cellSlots = null;
    static int FIELD_STRIDE = 6;
    static int[][][] detailTable = null;

    static int[][] units = null;
    static int bufferA = 0;

    static int actionCounter = 0;
    static int unitCount = 0;

    /**
     * Rows match the save layout: loadState reads up to 3 rows of 7 ints, so a stored activeSide
     * above 3 throws ArrayIndexOutOfBoundsException.
     */
    static int[][] clocks = new int[3][7];
    static int activeSide;
    static int cursorPos = 0;

    static int[][] objectRecords = null;
    static int dayCounter = 0;
    static int posY = 0;
    static int statusC = 0;
    static int statusD = 0;
    static int levelIndex = 0;
    static int celebrityCount = 0;
    static int counterD = 0;
    static int counterE = 0;
    static int ammo = 0;
    static int counterG = 0;
    static int bonus = 0;
    static int counterI = 0;
    private static int flagP = 0;
    private static int flagQ = 0;
    static int cursorX = 0;
    static int cursorY = 0;
    static int activeStaff = 0;
    static int activePatients = 0;
    static int bonusC = 0;

    static int rank = 0;
    static int shots = 0;
    static int hits = 0;
    static int valueR = 0;
    static int keys = 0;
    static int items = 0;
    static int bestScore = 0;
 
    static int rewardTier = 0;
    static int[][] diseaseStats = null;
    static int countW = 0;


    static int currentScreen = -1;
    static boolean needsRedraw = false;

    private static int cursorCg = 0;

    static int accumB = 0;
    static int accumC = 0;
    static int accumD = 0;
    static int accumE = 0;
    static int accumF = 0;
    static int accumG = 0;

    static int difficulty = 1;
    static int gameSpeed = 1;
    static int frameDelta = 0;
    static int offsetK = 0;
    static int languageColumn = 1;
    static int budget = 0;
    static int budgetSpent = 0;
    static int budgetRefund = 0;
    private static int chSeed = 0;
    static int[] graphValues = new int[12];
    static int[] histY = new int[12];
    static int bankP = 0;
    static int bankQ = 0;

    static final int[] cureCounts = new int[32];

    static final int[] altTable = new int[32];

    static final int[] groupTable = new int[6];
    private static int[] groupAltTable = new int[6];

    static int countT = 0;
    static int cellBufferCount = 0;
    static int[] cellBuffer = null;

    static boolean[] dismissed = new boolean[10];

    static int menuCount;
    static int menuIndex;

    static boolean paused = false;
    static boolean enabled = true;

    static final boolean[] bannerShown = new boolean[2];
    static final boolean[] flagsC = new boolean[2];
    static boolean[] arrayD = null;
    static boolean[] arrayE = null;

    static int cellBh = 0;
    static int cellBi = 0;
    static int cellBj = 0;
    static int cellBk = 0;
    static int cellBl = 0;
    static int cellBm = 0;
    static int cellBn = 0;
    static int cellBo = 0;
    static int cellBp = 0;
    static int cellBq = 0;
    static int cellBr = 0;
    static int cellBs = 0;
    static int cellBt = 0;
    static int cellBu = 0;
    static int cellBv = 0;

    static boolean[] achieved = new boolean[10];
    static boolean[] bits = new boolean[32];

    private static int celebrityCountdown = -1;
    static int entryCount = 0;
    static int[][] entries = null;
    private static int[] counters = new int[8];

    // Command 1 switches screens (unless on screen 140 or 4, or labels are not loaded); command 2 requests a redraw.
    static void handleCommand(int command)
    {
        switch (command)
        {
            case 1:
                if (Battle.currentScreen != 140 && Battle.currentScreen != 4 && Battle.labels != null)
                {
                    int screenTarget = 7;
                    if (Battle.currentScreen < 160 && Battle.currentScreen >= 30)
                    {
                        screenTarget = 140;
                    }
                    switchScreen(screenTarget);
                    return;
                }
                break;

            case 2:
                Battle.needsRedraw = true;
                break;

            default:
                break;
        }
    }

    /**
     * Centres the banner at the top, the middle image in the space left over, and pins two images
     * to the bottom corners; needs cachedEntries[4] loaded.
     */
    private static void drawLayout(final int layout)
    {
        GameCanvas2.resetView(0, 0, 240, 320, 0, 0);
        DrawUtil.fillRect(0, 0, 240, 320, -13318460);
        // Shift binds looser than minus, so this is (240 - width) / 2, centring the image
        // horizontally.
        DrawUtil.drawImage(Battle.cachedEntries[4][4], 240 - Battle.cachedEntries[4][4].width >> 1, 0);
        // Banner height plus half the free space. For heights 40 (banner), 60 ([4][2]) and 80
        // ([4][1]): 40 + ((320 - 40 - 60 - 80) >> 1) = 40 + 70 = 110.
        final int middleY = Battle.cachedEntries[4][4].height + (320 - Battle.cachedEntries[4][4].height - Battle.cachedEntries[4][2].height - Battle.cachedEntries[4][1].height >> 1);
        DrawUtil.drawImage(Battle.cachedEntries[4][1], 240 - Battle.cachedEntries[4][1].width >> 1, middleY);
        DrawUtil.drawImage(Battle.cachedEntries[4][2], 0, 320 - Battle.cachedEntries[4][2].height);
        DrawUtil.drawImage(Battle.cachedEntries[4][3], 240 - Battle.cachedEntries[4][3].width, 320 - Battle.cachedEntries[4][3].height);
    }

    /**
     * Resets mode to 0 so that a later loadState in this mode restores every field.
     */
    static void begin(final int n, final String s)
    {
        Battle.mode = 0;
        GameCanvas2.saveState(s);
    }

    /**
     * The mode is stored before GameCanvas2.loadState runs, and loadState below branches on it.
     */
    static void startWithMode(final int mode, final String s)
    {
        Battle.mode = mode;
        GameCanvas2.loadState(s);
    }

    // Reads the saved game state back from the stream; only mode 0 restores the values.
    static void loadState(final DataInputStream dataInputStream) throws IOException
    {
        // Mode 2 sets debugMode but restores nothing; any mode other than 0 reads no bytes.
        final int mode = Battle.mode;
        if (2 == mode)
        {
            Battle.debugMode = true;
        }
        if (mode == 0)
        {
            for (int i = 0; i < 8; ++i)
            {
                Battle.counters[i] = dataInputStream.readInt();
            }
            for (int j = 0; j < 32; ++j)
            {
                Battle.indices[j] = dataInputStream.readInt();
            }
            for (int k = 0; k < 10; ++k)
            {
                Battle.dismissed[k] = dataInputStream.readInt() == 1;
            }
            Battle.cellBo = dataInputStream.readInt();
            Battle.valueR = dataInputStream.readInt();
            Battle.keys = dataInputStream.readInt();
            Battle.menuCount = dataInputStream.readInt();
            Battle.menuIndex = dataInputStream.readInt();
            Battle.bonus = dataInputStream.readInt();
            for (int l = 0; l < 10; ++l)
            {
                Battle.achieved[l] = dataInputStream.readInt() == 1;
            }
            Battle.countW = dataInputStream.readInt();
            Battle.paused = (dataInputStream.readInt() == 1);
            Battle.statusD = dataInputStream.readInt();
            Battle.celebrityCountdown = dataInputStream.readInt();
            Battle.enabled = (dataInputStream.readInt() == 1);
            // This block is present only when the flag just read is 1; the writer must leave it
            // out otherwise, or every later field shifts.
            if (Battle.enabled)
            {
                Battle.cellBs = dataInputStream.readInt();
                Battle.cellBr = dataInputStream.readInt();
                Battle.cellBq = dataInputStream.readInt();
                Battle.cellBp = dataInputStream.readInt();
                Battle.cellBi = dataInputStream.readInt();
                Battle.cellBv = dataInputStream.readInt();
                Battle.cellBt = dataInputStream.readInt();
                Battle.cellBj = dataInputStream.readInt();
                Battle.cellBk = dataInputStream.readInt();
                Battle.cellBl = dataInputStream.readInt();
                Battle.cellBh = dataInputStream.readInt();
                Battle.cellBm = dataInputStream.readInt();
                Battle.cellBn = dataInputStream.readInt();
                Battle.cellBu = dataInputStream.readInt();
                for (int n = 0; n < 2; ++n)
                {
                    Battle.flagsC[n] = (dataInputStream.readInt() == 1);
                }
                // arrayD and arrayE alternate per index (64 ints) and must already be allocated.
                for (int n2 = 0; n2 < 32; ++n2)
                {
                    Battle.arrayD[n2] = (dataInputStream.readInt() == 1);
                    Battle.arrayE[n2] = (dataInputStream.readInt() == 1);
                }
                for (int n3 = 0; n3 < 2; ++n3)
                {
                    Battle.bannerShown[n3] = (dataInputStream.readInt() == 1);
                }
            }
            // Each count read from the stream sets how many records follow; a count of 0 reads
            // nothing. The target arrays must already be allocated at least that large.
            Battle.entryCount = dataInputStream.readInt();
            for (int n4 = 0; n4 < Battle.entryCount; ++n4)
            {
                for (int n5 = 0; n5 < 10; ++n5)
                {
                    Battle.entries[n4][n5] = dataInputStream.readInt();
                }
            }
            Battle.bufferA = dataInputStream.readInt();
            Battle.actionCounter = dataInputStream.readInt();
            Battle.levelIndex = dataInputStream.readInt();
            Battle.languageColumn = dataInputStream.readInt();
            Battle.offsetK = dataInputStream.readInt();
            Battle.dayCounter = dataInputStream.readInt();
            Battle.posY = dataInputStream.readInt();
            Battle.statusC = dataInputStream.readInt();
            // The stream holds 8 (stat, flag) pairs for each of the 32 rows, 512 ints in all.
            for (int n6 = 0; n6 < 32; ++n6)
            {
                for (int n7 = 0; n7 < 8; ++n7)
                {
                    Battle.diseaseStats[n6][n7] = dataInputStream.readInt();
                    Battle.bits[n6] = (dataInputStream.readInt() == 1);
                }
            }
            Battle.countT = dataInputStream.readInt();
            Battle.cellBufferCount = dataInputStream.readInt();
            for (int n8 = 0; n8 < Battle.cellBufferCount; ++n8)
            {
                Battle.cellBuffer[n8] = dataInputStream.readInt();
            }
            Battle.unitCount = dataInputStream.readInt();
            for (int n9 = 0; n9 < Battle.unitCount; ++n9)
            {
                for (int n10 = 0; n10 < 71; ++n10)
                {
                    Battle.units[n9][n10] = dataInputStream.readInt();
                }
            }
            Battle.celebrityCount = dataInputStream.readInt();
            for (int n11 = 0; n11 < Battle.celebrityCount; ++n11)
            {
                for (int n12 = 0; n12 < 46; ++n12)
                {
                    Battle.objectRecords[n11][n12] = dataInputStream.readInt();
                }
            }
            // activeSide also serves as the row count for clocks.
            Battle.activeSide = dataInputStream.readInt();
            for (int n13 = 0; n13 < Battle.activeSide; ++n13)
            {
                for (int n14 = 0; n14 < 7; ++n14)
                {
                    Battle.clocks[n13][n14] = dataInputStream.readInt();
                }
            }
            Battle.rewardTier = dataInputStream.readInt();
            Battle.bonusC = dataInputStream.readInt();
            Battle.activeStaff = dataInputStream.readInt();
            Battle.activePatients = dataInputStream.readInt();
            Battle.cursorX = dataInputStream.readInt();
            Battle.cursorY = dataInputStream.readInt();
            Battle.flagP = dataInputStream.readInt();
            Battle.flagQ = dataInputStream.readInt();
            Battle.counterD = dataInputStream.readInt();
            Battle.counterE = dataInputStream.readInt();
            Battle.ammo = dataInputStream.readInt();
            Battle.counterG = dataInputStream.readInt();
            Battle.counterI = dataInputStream.readInt();
            Battle.rank = dataInputStream.readInt();
            Battle.shots = dataInputStream.readInt();
            Battle.hits = dataInputStream.readInt();
            Battle.items = dataInputStream.readInt();
            Battle.bestScore = dataInputStream.readInt();
            Battle.groupCount = dataInputStream.readInt();
            checkScore();
            // The cell count per group comes from the allocated cellData length, not from the
            // stream, so the arrays must be sized as they were when saving.
            for (int n15 = 0; n15 < Battle.groupCount; ++n15)
            {
                for (int n16 = 0; n16 < Battle.cellData[n15].length; ++n16)
                {
                    for (int n17 = 0; n17 < 8; ++n17)
                    {
                        Battle.cellData[n15][n16][n17] = dataInputStream.readInt();
                    }
                    // Header field 1 sets the slot count: 12 ints per slot here, then 3 ints per
                    // slot through setCellAt. Header field 3 times FIELD_STRIDE sets the detail
                    // ints. With field 1 = 2 and field 3 = 3, a cell spans 8 + 24 + 6 + 18 = 56
                    // ints.
                    for (int n18 = 12 * Battle.cellData[n15][n16][1], n19 = 0; n19 < n18; ++n19)
                    {
                        Battle.cellSlots[n15][n16][n19] = dataInputStream.readInt();
                    }
                    for (int n20 = Battle.cellData[n15][n16][1], n21 = 0; n21 < n20; ++n21)
                    {
                        setCellAt(n21, 0, dataInputStream.readInt(), n15, n16);
                        setCellAt(n21, 1, dataInputStream.readInt(), n15, n16);
                        setCellAt(n21, 2, dataInputStream.readInt(), n15, n16);
                    }
                    // FIELD_STRIDE is not final; changing it changes how many ints are read and
                    // breaks older saves.
                    for (int n22 = Battle.cellData[n15][n16][3] * Battle.FIELD_STRIDE, n23 = 0; n23 < n22; ++n23)
                    {
                        Battle.detailTable[n15][n16][n23] = dataInputStream.readInt();
                    }
                }
            }
            Battle.cursorCg = dataInputStream.readInt();
            Battle.accumB = dataInputStream.readInt();
            Battle.accumC = dataInputStream.readInt();
            Battle.accumD = dataInputStream.readInt();
            Battle.accumE = dataInputStream.readInt();
            Battle.accumF = dataInputStream.readInt();
            Battle.accumG = dataInputStream.readInt();
            Battle.difficulty = dataInputStream.readInt();
            Battle.gameSpeed = dataInputStream.readInt();
            Battle.frameDelta = dataInputStream.readInt();
            for (int n24 = 0; n24 < 32; ++n24)
            {
                Battle.cureCounts[n24] = dataInputStream.readInt();
                Battle.altTable[n24] = dataInputStream.readInt();
            }
            for (int n25 = 0; n25 < 6; ++n25)
            {
                Battle.groupTable[n25] = dataInputStream.readInt();
                Battle.groupAltTable[n25] = dataInputStream.readInt();
            }
            Battle.chSeed = dataInputStream.readInt();
            Battle.budget = dataInputStream.readInt();
            Battle.budgetSpent = dataInputStream.readInt();
            Battle.budgetRefund = dataInputStream.readInt();
            Battle.bankP = dataInputStream.readInt();
            Battle.bankQ = dataInputStream.readInt();
            // Both arrays have fixed length 12, so 24 ints are read here.
            for (int n26 = 0; n26 < Battle.graphValues.length; ++n26)
            {
                Battle.graphValues[n26] = dataInputStream.readInt();
            }
            for (int n27 = 0; n27 < Battle.histY.length; ++n27)
            {
                Battle.histY[n27] = dataInputStream.readInt();
            }
            // Runs only after every stored field is in place.
            updateTotals();
            // Java evaluates arguments left to right, so the first of the two ints goes to the
            // first parameter.
            Helper.restoreState(dataInputStream.readInt(), dataInputStream.readInt());
        }
    }

}
