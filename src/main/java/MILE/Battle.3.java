package MILE;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Holds the game state in static fields and writes it to a save stream; the order of writes in
 * writeState is the stream format.
 */
final class Battle {
  
  static final int[] OFFSETS = { -200, -160, 0, 100, 200 };
  
  /**
   * While nonzero, writeState writes nothing at all, not even the counts, so the stream stays
   * empty.
   */
  private static int saveLock = 0;
  
  private static boolean debugMode;
  /**
   * The five rows start null; a row must be set to an array before cacheEntry touches it, or
   * indexing it throws NullPointerException.
   */
  static SpriteImage[][] cachedEntries = { null, null, null, null, null };
  static int[][][] cellData = null;
  static int[] indices = new int[32];
  static int groupCount;
  static int[][][] cellSlots = null;
  static int FIELD_W = 2;
  static int FIELD_STRIDE = 6;
  static int[][][] detailTable = null;
  static int[][] units = null;
  static int bufferA = 0;
  static int actionCounter = 0;
  static int unitCount = 0;
  /**
   * Three rows of seven ints; activeSide picks how many rows writeState saves, so it must stay
   * within 0..3.
   */
  static int[][] clocks = new int[3][7];
  static int activeSide;
  static int[][] objectRecords = null;
  static int dayCounter = 0;
  static int posY = 0;
  static int statusC = 0;
  static int statusD = 0;
  static int statusB = 0;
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
  static int reserve = 0;
  static int keys = 0;
  static int items = 0;
  static int bestScore = 0;
  static int rewardTier = 0;
  static int[][] diseaseStats = null;
  static int cooldown = 0;
  static boolean needsRedraw = false;
  static int[][][] cellTable = null;
  private static int cursorCg = 0;
  static int accumB = 0;
  static int accumC = 0;
  static int accumD = 0;
  static int accumE = 0;
  static int accumF = 0;
  static int accumG = 0;
  static int accumH = 1;
  static int accumI = 1;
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
  static boolean readyH = false;
  static boolean forceRedraw = false;
  static int lastIndex = -1;
  static int boardX = 0;
  static int boardY = 0;
  static boolean enabled = true;
  static final boolean[] bannerShown = new boolean[2];
  static final boolean[] sideFlags = new boolean[2];
  static boolean[] primaryMarks = null;
  static boolean[] secondaryMarks = null;
  static int cellCount = 0;
  static int cellLimit = 0;
  static int cellTotal = 0;
  static int cellIndex = 0;
  static int cellOffset = 0;
  static int cellStep = 0;
  static int cellLevel = 0;
  static int cellScore = 0;
  static int cellTimer = 0;
  static int cellValue = 0;
  static int cellMode = 0;
  static int cellPhase = 0;
  static int cellRound = 0;
  static int cellState = 0;
  static int cellStage = 0;
  static boolean[] achieved = new boolean[10];
  static boolean[] bits = new boolean[32];
  /**
   * Starts at -1 and is saved as is, so a reader must accept -1.
   */
  private static int celebrityCountdown = -1;
  static int entryCount = 0;
  static int[][] entries = null;
  private static int[] counters = new int[8];
  
  // Writes the game state to the stream; nothing is written while saving is locked.
  static void writeState(final DataOutputStream dataOutputStream)
  throws IOException {
    if (saveLock == 0) {
      for (int i = 0; i < 8; i++) {
        dataOutputStream.writeInt(counters[i]);
      }
      for (int i = 0; i < 32; i++) {
        dataOutputStream.writeInt(indices[i]);
      }
      for (int i = 0; i < 10; i++) {
        dataOutputStream.writeInt(dismissed[i] ? 1 : 0);
      }
      dataOutputStream.writeInt(cellScore);
      dataOutputStream.writeInt(reserve);
      dataOutputStream.writeInt(keys);
      dataOutputStream.writeInt(menuCount);
      dataOutputStream.writeInt(menuIndex);
      dataOutputStream.writeInt(bonus);
      for (int i = 0; i < 10; i++) {
        dataOutputStream.writeInt(achieved[i] ? 1 : 0);
      }
      dataOutputStream.writeInt(cooldown);
      dataOutputStream.writeInt(paused ? 1 : 0);
      dataOutputStream.writeInt(statusD);
      dataOutputStream.writeInt(celebrityCountdown);
      // The flag goes first so a reader knows whether the cell block follows; when it is false,
      // those fields are left out.
      dataOutputStream.writeInt(enabled ? 1 : 0);
      if (enabled) {
        dataOutputStream.writeInt(cellPhase);
        dataOutputStream.writeInt(cellMode);
        dataOutputStream.writeInt(cellValue);
        dataOutputStream.writeInt(cellTimer);
        dataOutputStream.writeInt(cellLimit);
        dataOutputStream.writeInt(cellStage);
        dataOutputStream.writeInt(cellRound);
        dataOutputStream.writeInt(cellTotal);
        dataOutputStream.writeInt(cellIndex);
        dataOutputStream.writeInt(cellOffset);
        dataOutputStream.writeInt(cellCount);
        dataOutputStream.writeInt(cellStep);
        dataOutputStream.writeInt(cellLevel);
        dataOutputStream.writeInt(cellState);
        for (int i = 0; i < 2; i++) {
          dataOutputStream.writeInt(sideFlags[i] ? 1 : 0);
        }
        for (int i = 0; i < 32; i++) {
          // Each pair is interleaved per index, so 32 pairs make 64 ints; both arrays must hold at
          // least 32 entries when enabled is true.
          dataOutputStream.writeInt(primaryMarks[i] ? 1 : 0);
          dataOutputStream.writeInt(secondaryMarks[i] ? 1 : 0);
        }
        for (int i = 0; i < 2; i++) {
          dataOutputStream.writeInt(bannerShown[i] ? 1 : 0);
        }
      }
      // Each sized section writes its count first and then count fixed-width rows: 10 ints per
      // entry, 71 per unit, 46 per object record, 7 per clock row.
      dataOutputStream.writeInt(entryCount);
      for (int i = 0; i < entryCount; i++) {
        for (int j = 0; j < 10; j++) {
          dataOutputStream.writeInt(entries[i][j]);
        }
      }
      dataOutputStream.writeInt(bufferA);
      dataOutputStream.writeInt(actionCounter);
      dataOutputStream.writeInt(statusB);
      dataOutputStream.writeInt(languageColumn);
      dataOutputStream.writeInt(offsetK);
      dataOutputStream.writeInt(dayCounter);
      dataOutputStream.writeInt(posY);
      dataOutputStream.writeInt(statusC);
      for (int i = 0; i < 32; i++) {
        for (int j = 0; j < 8; j++) {
          dataOutputStream.writeInt(diseaseStats[i][j]);
          // bits[i] is written again with each of the eight stats in its row, so this section is
          // always 32 * 8 * 2 = 512 ints.
          dataOutputStream.writeInt(bits[i] ? 1 : 0);
        }
      }
      dataOutputStream.writeInt(countT);
      dataOutputStream.writeInt(cellBufferCount);
      for (int i = 0; i < cellBufferCount; i++) {
        dataOutputStream.writeInt(cellBuffer[i]);
      }
      dataOutputStream.writeInt(unitCount);
      for (int i = 0; i < unitCount; i++) {
        for (int j = 0; j < 70 + 1; j++) {
          dataOutputStream.writeInt(units[i][j]);
        }
      }
      dataOutputStream.writeInt(celebrityCount);
      for (int i = 0; i < celebrityCount; i++) {
        for (int j = 0; j < 45 + 1; j++) {
          dataOutputStream.writeInt(objectRecords[i][j]);
        }
      }
      dataOutputStream.writeInt(activeSide);
      for (int i = 0; i < activeSide; i++) {
        for (int j = 0; j < 7; j++) {
          dataOutputStream.writeInt(clocks[i][j]);
        }
      }
      dataOutputStream.writeInt(rewardTier);
      dataOutputStream.writeInt(bonusC);
      dataOutputStream.writeInt(activeStaff);
      dataOutputStream.writeInt(activePatients);
      dataOutputStream.writeInt(cursorX);
      dataOutputStream.writeInt(cursorY);
      dataOutputStream.writeInt(flagP);
      dataOutputStream.writeInt(flagQ);
      dataOutputStream.writeInt(counterD);
      dataOutputStream.writeInt(counterE);
      dataOutputStream.writeInt(ammo);
      dataOutputStream.writeInt(counterG);
      dataOutputStream.writeInt(counterI);
      dataOutputStream.writeInt(rank);
      dataOutputStream.writeInt(shots);
      dataOutputStream.writeInt(hits);
      dataOutputStream.writeInt(items);
      dataOutputStream.writeInt(bestScore);
      // Each cell writes 8 header ints, then 12 slot ints per item (n = cellData[i][j][1]), then 3
      // getCellAt values per item, then FIELD_STRIDE detail ints per cellData[i][j][3]. For
      // example, n = 2 and [3] = 3 with FIELD_STRIDE 6 give 8 + 24 + 6 + 18 = 56 ints.
      dataOutputStream.writeInt(groupCount);
      for (int i = 0; i < groupCount; i++) {
        for (int j = 0; j < cellData[i].length; j++) {
          for (int k = 0; k < 8; k++) {
            dataOutputStream.writeInt(cellData[i][j][k]);
          }
          int l = 12 * cellData[i][j][1];
          for (int l2 = 0; l2 < l; l2++) {
            dataOutputStream.writeInt(cellSlots[i][j][l2]);
          }
          int l3 = cellData[i][j][1];
          for (int l4 = 0; l4 < l3; l4++) {
            dataOutputStream.writeInt(getCellAt(l4, 0, i, j));
            dataOutputStream.writeInt(getCellAt(l4, 1, i, j));
            dataOutputStream.writeInt(getCellAt(l4, 2, i, j));
          }
          int l5 = cellData[i][j][3] * FIELD_STRIDE;
          for (int l6 = 0; l6 < l5; l6++) {
            dataOutputStream.writeInt(detailTable[i][j][l6]);
          }
        }
      }
      dataOutputStream.writeInt(cursorCg);
      dataOutputStream.writeInt(accumB);
      dataOutputStream.writeInt(accumC);
      dataOutputStream.writeInt(accumD);
      dataOutputStream.writeInt(accumE);
      dataOutputStream.writeInt(accumF);
      dataOutputStream.writeInt(accumG);
      dataOutputStream.writeInt(accumH);
      dataOutputStream.writeInt(accumI);
      dataOutputStream.writeInt(frameDelta);
      for (int i = 0; i < 32; i++) {
        // Written as interleaved pairs, not as one whole table after the other.
        dataOutputStream.writeInt(cureCounts[i]);
        dataOutputStream.writeInt(altTable[i]);
      }
      for (int i = 0; i < 6; i++) {
        dataOutputStream.writeInt(groupTable[i]);
        dataOutputStream.writeInt(groupAltTable[i]);
      }
      dataOutputStream.writeInt(chSeed);
      dataOutputStream.writeInt(budget);
      dataOutputStream.writeInt(budgetSpent);
      dataOutputStream.writeInt(budgetRefund);
      dataOutputStream.writeInt(bankP);
      dataOutputStream.writeInt(bankQ);
      // These loops follow the array lengths, so resizing either array changes the format.
      for (int i = 0; i < graphValues.length; i++) {
        dataOutputStream.writeInt(graphValues[i]);
      }
      for (int i = 0; i < histY.length; i++) {
        dataOutputStream.writeInt(histY[i]);
      }
      dataOutputStream.writeInt(boardX);
      dataOutputStream.writeInt(boardY);
      // One-time reset of a table entry after the first save.
      if (!debugMode) {
        cellTable[traverseElements(161)][0][2] = 0;
        debugMode = true;
      }
    }
  }
  
  private static void initTables() {
    dispatchCommand(30);
    dispatchCommand(51);
    dispatchCommand(135);
  }
  
  private static void resetFlags() {
    needsRedraw = true;
    readyH = true;
    forceRedraw = true;
    // -1 is the same "no index" value the field starts with.
    lastIndex = -1;
    GameCanvas2.keys = 0;
  }
  
  /**
   * Loads each image only once; a slot that is already set is kept, even if s names a different
   * image.
   */
  static void cacheEntry(final int n, final int n2, final String s) {
    if (Battle.cachedEntries[n][n2] == null) {
      Battle.cachedEntries[n][n2] = GameCanvas2.loadImage(s);
    }
  }
}
