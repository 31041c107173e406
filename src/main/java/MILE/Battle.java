package MILE;

final class Battle {
  static int[] growthLimits = null;
  static int[] staffOrder = null;
  static int[] tileRowsC = null;
  static int[] alertFlags = null;
  static final int[] OFFSETS = {-200, -160, 0, 100, 200};
  private static int[] deltaTable = {-2, 0, 2, 3, 4};
  private static TextStyle savedFont = null;
  static TextStyle currentFont = null;
  private static TextStyle[] effects = null;
  private static int mode = 0;
  private static boolean debugMode;
  static String[][] labels = null;
  static String[][] hints = null;
  static char separatorChar;
  static int frameCount = 0;
  static SpriteImage[][] cachedEntries = {null, null, null, null, null};
  static int[] itemCounts = new int[10];
  static int pageIndex;
  static int[] typeIds = null;
  static int[][][] cellData = null;
  static int[] indices = new int[32];
  static int groupCount;
  static String[][] helpTexts = null;
  static int[] labelIndex = null;
  static int[] bonusList = null;
  static int currentTileA = 0;
  static int currentTileB = 0;
  static int[][] mapCells = null;
  static int[][] categoryItems = null;
  static int[][] lastHits = null;
  static int flagsA = 1073740882;
  static int flagsB = 6307842;
  static int cashSeed = 1067433557;
  static int[][][] cellStates = null;
  static int threat = 0;
  static int[][][] cellSlots = null;
  static int setIndex = 0;
  static int bonusIndex = 0;
  static int flagL = 0;
  static int FIELD_Y = 1;
  static int FIELD_W = 2;
  static int FIELD_H = 3;
  private static int FIELD_KIND = 4;
  private static int FIELD_ANCHOR = 5;
  static int FIELD_STRIDE = 6;
  static int[][][] detailTable = null;
  static int[] pendingK = null;
  static int[] pendingL = null;
  static int[][] occupancy = null;
  static int[][] extra = null;
  static int[][] blockRecords = null;
  static int[][] units = null;
  static int[][][] layouts = null;
  static int[][] stateH4 = null;
  static final int[] moneyTiers = {0, 100, 50000};
  static int bufferA = 0;
  static int actionCounter = 0;
  private static int pendingCount = 0;
  static int unitCount = 0;
  static int[][] clocks = new int[3][7];
  static int activeSide;
  static int lastIndex2 = -1;
  static int cursorPos = 0;
  static int[][] objectRecords = null;
  static int dayCounter = 0;
  static int posY = 0;
  static int statusC = 0;
  static int statusD = 0;
  static int levelIndex = 0;
  static final int[] levelQuota = {1, 4, 5, 9, 12, 15, 18, 21, 24, 27, 29, 32};
  static int scoreSteps2 = 0;
  private static int[] scoreSteps = {5000, 10000, 20000, 40000, 50000, 60000, 70000, 80000, 90000, 100000, 110000};
  private static int[] tierTable = {0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 3, 3};
  static final int[] levelPenalty = {-10000, -10000, -10000, -10000, -10000, -20000, -20000, -20000, -20000, -30000, -30000, -40000, -40000};
  private static int pendingAlert = 0;
  static int[] pendingFlags = null;
  static int[][] roomTypes = null;
  static int[][] requiredRules = null;
  static int[][] doctorStates = null;
  static int[] attackDelays = null;
  static int[] moveDelays = null;
  static int[] patientValue = null;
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
  static int roundCount = 0;
  static int keys = 0;
  private static int difficulty2 = 0;
  private static int nextScoreGap = -1;
  static int items = 0;
  static int bestScore = 0;
  private static int[] bonusScores = {10000, 25000};
  static final int[] rewardRates = {10, 20, 40, 60};
  private static int[] rewardSteps = {0, 15000, 30000, 50000};
  static int rewardTier = 0;
  static int[][] diseaseStats = null;
  static int cooldown = 0;
  static int currentScreen = -1;
  static int pulsePhase = 0;
  static int pulseStep = 0;
  private static int loadStep = 0;
  private static long lastKeyA = -1L;
  private static long lastKeyB = -1L;
  private static int[] loadingColors = {-1, -1, -16777216};
  static boolean needsRedraw = false;
  private static boolean flagP3 = false;
  static boolean stateChanged = false;
  static int currentIndex = 0;
  static int activeSlot = 0;
  private static boolean restoreSelection = false;
  private static boolean replaying = false;
  private static int touchX = -1;
  private static int touchY = -1;
  private static boolean touchPending = false;
  private static int currentStage = -1;
  private static int firstVisible = 0;
  private static int lastVisible = 0;
  private static int[] history = new int[20];
  private static int historyDepth = -1;
  private static int baseHeight = 0;
  private static int maxWidth = 0;
  private static int menuHeight = 0;
  private static int textWidth = 0;
  private static int menuX = 0;
  private static int menuBaseX = 0;
  static int boardTop = 0;
  static int[][][] cellTable = null;
  private static int[] savedSelections = null;
  static int[][] queueData = null;
  static int queueSize = 0;
  static int sequenceIndex = 0;
  private static int[] slotOrder = new int[10];
  static int[][] candidateIndices = null;
  static final int[] candidateRanks = new int[24];
  private static int[] candidateCosts = new int[24];
  static final int[] itemIds = new int[68];
  static int selectedVariant = -1;
  private static int[][] screenTransitions = {{17, 171}, {13, 170}, {182, 172}};
  static String[][] texts = null;
  static int anchorX = 0;
  static int anchorY = 0;
  static int sliderPos = 0;
  static int sliderSpeed = 0;
  static int sliderOrigin = 0;
  static int hitWidth = 0;
  static int hitHeight = 0;
  static int originX = 0;
  static int originY = 0;
  static int rowStride = 0;
  static int viewHeight = 0;
  static int extentX = 0;
  static int extentY = 0;
  static int camX = 0;
  static int camY = 0;
  static int minPointer = 0;
  static int maxPointer = 0;
  static int padX = 0;
  static int padY = 0;
  static int scrollDx = 0;
  static int scrollDy = 0;
  static int[] drawBuffer = null;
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
  static boolean autoSelect = false;
  static int budget = 0;
  static int budgetSpent = 0;
  static int budgetRefund = 0;
  private static int chSeed = 0;
  private static int pendingFund = 0;
  static int[] graphValues = new int[12];
  static int[] histY = new int[12];
  static int moveRate = 0;
  static int moveRateB = 0;
  static final int[] cureCounts = new int[32];
  static final int[] altTable = new int[32];
  static final int[] groupTable = new int[6];
  private static int[] groupAltTable = new int[6];
  private static int[] statBonusIds = {160, 161, 160, 138, 162, 100};
  static boolean dirty = false;
  static boolean changed = false;
  static int spareR = 0;
  static int spareS = 0;
  static int countT = 0;
  static int cellBufferCount = 0;
  static int[] cellBuffer = null;
  static boolean[] dismissed = new boolean[10];
  private static int[] scoreSteps2Table = {38980, 50000};
  static int menuCount;
  static int menuIndex;
  static boolean paused = false;
  static boolean pausedFlag = false;
  static boolean readyH = false;
  static boolean forceRedraw = false;
  static int lastIndex = -1;
  static int boardX = 0;
  static int currentSet = 0;
  static int boardY = 0;
  static int pendingSprite = 0;
  static int waitCounter = 0;
  static int waitAux = 0;
  static int selectedUnit = 0;
  static int spareBf = 0;
  static int spareBg = 0;
  private static int pendingCost = 0;
  private static int moveCount = 0;
  private static int unitClass = 0;
  private static int lastCommand = 0;
  private static int lastScreen = 0;
  static StringBuffer[] lineBuffers = new StringBuffer[2];
  static boolean enabled = true;
  static final boolean[] bannerShown = new boolean[2];
  static final int[][] regions = {{1, 9, 0, 159}, {1, 20, 30, 44}};
  static final boolean[] flagsC = new boolean[2];
  static final int[] buttonCodes = {
    171, 164, 165, 160, 161, 163, 166, 86, 88, 162, 90, 92, 94, 55, 57, 59, -1, 63, 65, 67, 69, 71, 49, 6, 175, 176, 177, 180, 73, 70, 40, 75
  };
  static boolean[] arrayD = null;
  static boolean[] arrayE = null;
  static int cellBh = 0;
  static int cellBi = 0;
  static int cellBj = 0;
  private static int spawnLimit = 600;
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
  static final int[] scores = {100, 200, 3000, 3000, 5000, 5000, 3000, 5000, 3000, 10000};
  static final int[] panelIds = {126, 125, 143, 107};
  static int panelX = 0;
  static int panelY = 0;
  static int spareBy = 0;
  static int[] selectedRows = null;
  static int[][] graphRows = null;
  static int spareBz = 0;
  static int spareBA = 0;
  static int[][] listRows = null;
  static boolean[] bits = new boolean[32];
  static int spareBB = 0;
  static int listOffset = 0;
  static int spareBD = 0;
  static final int[] emptyIds = {-1, -1};
  private static int[] sentinelIds = {-1};
  static final int[] defaultIds = {128, 131, -1, -1, -1, -1, -1, -1};
  static int spareBE = 0;
  static int[][] menuRows = null;
  static int spareBF = 0;
  static int menuOffset = 0;
  /**
   * Halfway between rowY6 and bottomY (2000 of 4000), so 100 and 300 give 200. LayoutMetrics must
   * be initialised before this class.
   */
  private static int graphHeight = LayoutMetrics.rowY6 + 2000 * (LayoutMetrics.bottomY - LayoutMetrics.rowY6) / 4000;
  private static int celebrityCountdown = -1;
  private static int celebrityVisits = 0;
  static int entryCount = 0;
  static int[][] entries = null;
  private static int frameLimit = 60;
  private static int tickCount;
  static boolean spareK5 = false;
  static int spareBI = 0;
  static int spareBJ = 0;
  static int[] hintRows = null;
  static int[] hintCols = null;
  private static int menuIndex2 = -1;
  private static int cellMask = -1;
  static boolean enabledFlag = true;
  static boolean allowInput = true;
  private static int listY = -1;
  private static int waitTimer = -1;
  static boolean finalRound = false;
  private static boolean pendingT = false;
  private static int soundId = 0;
  private static int[] counters = new int[8];

  private static int centerOffset() {
    // Top of the middle piece when pieces 4, 1 and 2 of cachedEntries[4] are stacked and centred
    // in 320 pixels. Heights 20, 200 and 20 give 20 + 80 / 2 = 60.
    return cachedEntries[4][4].height + (320 - cachedEntries[4][2].height - cachedEntries[4][4].height - cachedEntries[4][1].height >> 1);
  }

  /**
   * Linear search on header field 1, where the first match wins and -1 means none. Every slot must
   * be non-null by then.
   */
  private static int findTrackIndex(int trackId) {
    for (int i = 0; i < cellTable.length; i++) if (cellTable[i][0][1] == trackId) return i;
    return -1;
  }

  static void initGame() {
    dispatchCommand(9999);
    GameCanvas2.instance.repaint();
    GameCanvas2.instance.serviceRepaints();

    try {
      Thread.sleep(20L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    // This cellData holds two entries until loading; helpTexts is later sized from whatever
    // cellData holds then.
    cellData = new int[][][]{new int[32][8], {{9, 0, 0, 0, 0, 0, 0}}};
    DataManager.reset();
    System.gc();
    // Each loading step bumps the counter, forces a paint and waits 20 ms so progress shows before
    // the next heavy step. An interrupt is only printed.
    ++GameCanvas2.instance.counter;
    GameCanvas2.instance.repaint();
    GameCanvas2.instance.serviceRepaints();

    try {
      Thread.sleep(20L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    GameCanvas2.soundEnabled = false;
    DataManager.load();

    for (int i0 = 0; i0 < lineBuffers.length; ++i0) lineBuffers[i0] = new StringBuffer();

    int i1;
    ++GameCanvas2.instance.counter;
    GameCanvas2.instance.repaint();
    GameCanvas2.instance.serviceRepaints();

    try {
      Thread.sleep(20L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    DataManager.records = new int[500][3];
    candidateIndices = new int[10][23];
    listRows = new int[32][1];
    graphRows = new int[5][7];
    menuRows = new int[12][3];
    entries = new int[10][10];
    DataManager.queue = new int[10];
    DataManager.messages = new StringBuffer[20];

    for (i1 = 0; i1 < DataManager.messages.length; ++i1) DataManager.messages[i1] = new StringBuffer();

    // slots 0..5 are filled by buildMenu below
    cellTable = new int[][][]{
      null,
      null,
      null,
      null,
      null,
      null,
      {{0, 160, 0, -1, 0, 2}, {2, 5}, {3, 5}},
      {{1, 163, 0, -1, 0, 2}, {2, 0}, {3, 4}},
      {{106, 166, 0, -1, 0, 2}, {3, 3}, {2, 3}},
      {{1, 162, 0, -1, 0, 2}, {2, 0}, {3, 161}},
      {
        {8, 161, 0, -1, 0, 0}, {10, 2}, {11, 166}, {191, 20}, {12, 164}, {13, 170}, {17, 171}
      },
      {{78, 165, 0, -1, 0, 2}, {3, 166}, {2, 0}},
      {{12, 164, 0, -1, 0, 1}, {15, 6}},
      {
        {35, 100, 0, -1, 0, 0}, {46, 102}, {165, 138}, {25, 101}, {178, 80}, {113, 84}, {164, 90}, {190, 91}
      },
      {{46, 102, 0, -1, 0, 1}, {47, 108}, {176, 137}},
      {{165, 138, 0, -1, 0, 1}, {40, 61}, {41, 59}},
      {{46, 130, 0, -1, 0, 1}, {174, 136}, {48, 110}},
      {
        {174, 136, 0, -1, 0, 1}, {56, 121}, {53, 118}, {104, 123}, {76, 122}
      },
      {
        {48, 110, 0, -1, 0, 1}, {19, 114}, {42, 115}, {52, 116}, {132, 117}
      },
      {{49, 111, 0, -1, 0, 1}, {53, 118}, {54, 119}, {55, 120}},
      {{50, 112, 0, -1, 0, 1}, {56, 121}, {76, 122}, {104, 123}},
      {{51, 113, 0, -1, 0, 1}},
      {{12, 107, 0, -1, 0, 0}, {31, 135}, {46, 102}, {8, 100}},
      {{31, 135, 0, -1, 0, 1}, {140, 105}, {141, 105}, {142, 105}, {143, 105}},
      {{139, 104, 0, -1, 0, 1}, {140, 32}, {141, 32}, {142, 32}, {143, 32}},
      {{12, 150, 0, -1, 0, 0}, {70, 60}, {38, 88}, {39, 52}},
      {{12, 151, 0, -1, 0, 0}, {27, 81}, {163, 89}, {150, 94}, {138, 155}, {159, 153}},
      {{138, 155, 0, -1, 0, 1}, {141, 56}, {142, 56}, {143, 56}},
      {{9, 140, 0, -1, 0, 0}, {13, 83}, {15, 14}, {151, 15}, {81, 162}}
    };
    // One saved slot per stage. Each header row is {title label, id found by findTrackIndex, first
    // slot, last slot or -1, ...}, followed by one row per option whose second value is its
    // command.
    savedSelections = new int[cellTable.length];

    GameCanvas.buildMenu(0, 25, 101, 21, 2, 1);
    // Must follow buildMenu(0, ...), which creates slot 0 and its header.
    cellTable[0][0][4] = 0;
    GameCanvas.buildMenu(3, 31, 105, 30, 2, 1);
    GameCanvas.buildMenu(5, 176, 137, 68, 3, 1);
    GameCanvas.buildMenu(4, 36, 134, 23, 2, 1);
    GameCanvas.buildMenu(1, 36, 106, 30, 2, 1);
    GameCanvas.buildMenu(2, -1, 131, 22, 2, 1);

    // This runs after all six buildMenu calls because the search walks every slot. It must find
    // 100, or the next line indexes with -1. Shift binds looser than minus, so a stage with 8 rows
    // gives (1 << 7) - 1 = 127.
    menuIndex2 = findTrackIndex(100);
    // one bit per entry of that menu
    cellMask = (1 << cellTable[menuIndex2].length - 1) - 1;
    ++GameCanvas2.instance.counter;
    GameCanvas2.instance.repaint();
    GameCanvas2.instance.serviceRepaints();

    try {
      Thread.sleep(20L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    // Top edge of the board on a 320-pixel-high screen.
    boardTop = 320 - Grid.coords[1][3];
    GameCanvas2.frameRate = 15;
    effects = new TextStyle[6];
    effects[0] = GameCanvas2.createTextStyle(0);
    effects[1] = GameCanvas2.createTextStyle(1);
    effects[2] = GameCanvas2.createTextStyle(2);
    effects[3] = GameCanvas2.createTextStyle(3);
    effects[4] = GameCanvas2.createTextStyle(4);
    effects[5] = GameCanvas2.createTextStyle(5);
    // Char 36 is '$', which precedes the budget in menu titles.
    separatorChar = 36;
    StringManager.initTables();
    ++GameCanvas2.instance.counter;
    GameCanvas2.instance.repaint();
    GameCanvas2.instance.serviceRepaints();

    try {
      Thread.sleep(20L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    // Must follow the creation of effects.
    baseHeight = effects[0].height;
    debugMode = false;
    startWithMode(2, "8bithospv14");
    setLocked(debugMode);

    // -1 marks no saved choice. Restoring it drops activeSlot below firstVisible, which forces a
    // redraw.
    for (i1 = 0; i1 < savedSelections.length; ++i1) savedSelections[i1] = -1;

    activeSlot = 0;
    ++GameCanvas2.instance.counter;
    GameCanvas2.instance.repaint();
    GameCanvas2.instance.serviceRepaints();

    try {
      Thread.sleep(20L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    StringManager.instance.loadResources(63, true);
    helpTexts = new String[cellData.length][0];

    for (int i = 0; i < cellData.length; ++i) {
      helpTexts[i] = new String[cellData[i].length];
    }

    enabledFlag = false;
    System.gc();
    ++GameCanvas2.instance.counter;
    GameCanvas2.instance.repaint();
    GameCanvas2.instance.serviceRepaints();

    try {
      Thread.sleep(20L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    dispatchCommand(1);
  }

  static void updateState() {
    switch(currentScreen) {
      case 2 -> {
        GameCanvas.instance.startGame(2);
        dispatchCommand(30);
      }
      case 3 -> {
        // Only slot 0 leaves this enabled.
        enabled = activeSlot == 0;
        GameCanvas.instance.startGame(1);
        dispatchCommand(30);
      }
      case 7, 30, 83 -> {
      }
      case 12 -> goBack();
      case 140, 161, 162 -> {
      }
    }
  }

  /**
   * Tested from the highest screen range down: 170 and up is a dialog, 160..169 and 140..149 a sub
   * screen, the other screens from 100 up a menu, and below 80 the board. Screens 80..99 do
   * nothing. Returns true for dialogs, sub screens and while a message is still showing.
   */
  private static boolean updateScreen() {
    if ((needsRedraw || stateChanged) && currentScreen >= 170) {
      drawBackdrop(30);
    }
    if (currentScreen >= 170) {
      if (needsRedraw) {
        // selectedVariant picks both this title id and the text block from texts, so it must be
        // 0..2 on these screens.
        showTitle(screenTransitions[selectedVariant][0]);
        layoutPanel(-1, 6, -1);
      }
      selectFont(1);
      String[] lines = texts[selectedVariant];
      drawDialogFrame();
      // Text starts below the dialog top, 6 pixels, the title line and the border. The box loses
      // the title, two borders and 12 pixels; 120 is the middle of the 240-pixel width used below.
      int top = centerOffset() + 6 + effects[5].height + Grid.sizes[0][3];
      int boxHeight = cachedEntries[4][1].height - effects[5].height - (Grid.sizes[0][3] << 1) - 12;
      int boxWidth = cachedEntries[4][1].width - 20;
      DataManager.drawTextBlock(lines, 0, lines.length, 120, top, boxWidth, boxHeight, 1);
      if (isKeyPressed(64)) {
        goBack();
      }
      return true;
    }
    if (currentScreen >= 160) {
      try {
        // Screens 160..169 swallow any exception here, while 140..149 below let it through.
        updateSubScreen();
      } catch (Exception e) {
        // errors in the sub screen are ignored
      }
      return true;
    }
    if (currentScreen >= 30) {
      if (currentScreen >= 140 && currentScreen < 150) {
        if (needsRedraw) {
          drawBackdrop(30);
        }
        updateSubScreen();
        return true;
      }
      if (currentScreen >= 100) {
        if (needsRedraw) {
          forceRedraw = true;
          drawBoard(true);
        }
        TextStyle.offset = 0;
        int selected = currentOptionId();
        // Header field 2 is the first slot and field 3 the last, with -1 meaning up to the end.
        // Row 0 is the header, so options sit in rows 1..length-1 and the last slot is length-2; a
        // stage with 4 rows has slots 0..2.
        firstVisible = cellTable[currentStage][0][2];
        if ((lastVisible = cellTable[currentStage][0][3]) == -1) {
          lastVisible = cellTable[currentStage].length - 2;
        }
        if (activeSlot < firstVisible) {
          if (activeSlot == -1) {
            needsRedraw = true;
          }
          activeSlot = firstVisible;
        }
        // the menu shows pages of eight entries
        int pageFirst = firstVisible + ((activeSlot - firstVisible) / 8 << 3);
        // With firstVisible 2 and activeSlot 13, pageFirst is 2 + (11 / 8) * 8 = 10 and pageLast
        // 17, cut back to lastVisible when the list is shorter.
        int pageLast = pageFirst + 8 - 1;
        if (pageLast > lastVisible) {
          pageLast = lastVisible;
        }
        int pageSize = pageLast - pageFirst + 1;
        // The page bounds above were computed from the old activeSlot; the restored slot is paged
        // from on the next call.
        if (restoreSelection) {
          activeSlot = savedSelections[currentStage];
          restoreSelection = false;
          needsRedraw = true;
        }
        // Forces a redraw every 8 ticks, at phases 0 and 8 of each 16.
        int phase = GameCanvas2.tick & 0xf;
        if (phase == 0 || phase == 8) {
          needsRedraw = true;
        }
        if (needsRedraw) {
          if (currentStage != -1) {
            int rowHeight = baseHeight;
            // The menu sits directly above the board's top edge; boardTop 280 with 8 rows of 16
            // gives menuY 152.
            int menuY = boardTop - rowHeight * pageSize;
            drawMenu(false, menuY, rowHeight, 0, pageFirst, pageLast);
            menuY -= 3;
            selectFont(3);
            int titleId = cellTable[currentStage][0][0];
            GameCanvas2.textBuffer.setLength(0);
            GameCanvas2.textBuffer.append(labels[titleId][0]);
            if (currentScreen == 105 || currentScreen == 104) {
              GameCanvas2.textBuffer.append(" (");
              GameCanvas2.textBuffer.append(labels[37][0]);
              GameCanvas2.textBuffer.append(": ");
              GameCanvas2.textBuffer.append(separatorChar);
              GameCanvas2.textBuffer.append(budget);
              GameCanvas2.textBuffer.append(')');
            }
            textWidth = GameCanvas2.measureText(currentFont) + 10;
            // menuHeight is derived from maxWidth. If it is narrower than the title plus 5, both
            // grow by the shortfall: maxWidth 80 and coords 10 give 98, a textWidth of 110 needs
            // 115, so maxWidth becomes 97 and menuHeight 115.
            if ((menuHeight = maxWidth + Grid.coords[7][2] + 8) < textWidth + 5) {
              maxWidth += textWidth + 5 - menuHeight;
              menuHeight = textWidth + 5;
            }
            menuBaseX = 1;
            if (currentScreen >= 150) {
              // place the menu beside the selected map cell
              if ((menuBaseX = originX + (camX - anchorX) * 24) > textWidth) {
                menuBaseX -= menuHeight;
              } else if (menuBaseX + 24 + textWidth < 240) {
                menuBaseX += 24;
              } else {
                menuBaseX += 12 - (textWidth >> 1);
              }
              if (menuBaseX < 0) {
                menuBaseX = 0;
              }
              // Align with the cell's row only if the whole page still ends above boardTop.
              int cellY = originY + (camY - anchorY) * 24;
              if (cellY + rowHeight * pageSize < boardTop) {
                menuY = cellY;
              }
            }
            // One extra row goes above when the stage spans more than one page.
            if (pageFirst != firstVisible || pageLast != lastVisible) {
              menuY -= rowHeight;
            }
            drawMenu(true, menuY, rowHeight, 0, pageFirst, pageLast);
          }
          if (currentScreen != 140) {
            drawPointer(4, selected);
          }
          needsRedraw = false;
        }
        // When the cursor rests on the first row of a page and that row cannot be chosen, it moves
        // down as if the down key were pressed.
        boolean skipDisabled = false;
        if (activeSlot == pageFirst) {
          skipDisabled = !isSelectable(currentStage, activeSlot);
        }
        if (isKeyPressed(64)) {
          GameCanvas2.keyState &= ~0x40;
          // goBack runs only when currentOptionId gave something other than -1.
          if (selected != -1) {
            goBack();
          }
        } else if (isKeyPressed(32772)) {
          // Page keys move eight slots and leave the page bounds to be recomputed on the next
          // call.
          if (pageFirst > firstVisible) {
            activeSlot = pageFirst - 8;
            needsRedraw = true;
          }
        } else if (isKeyPressed(131080)) {
          if (pageLast < lastVisible) {
            activeSlot = pageFirst + 8;
            needsRedraw = true;
          }
        } else {
          if (isKeyPressed(8193)) {
            int start = activeSlot;
            // The handled key bits are cleared so the same press is not acted on again next frame.
            GameCanvas2.keyState &= ~0x2001;
            // Up wraps from the page's first row to its last and skips rows that cannot be chosen.
            // The loop stops once it is back at the start, so a page with nothing selectable
            // cannot spin forever.
            do {
              if (--activeSlot < pageFirst) {
                activeSlot = pageLast;
              }
            } while (!isSelectable(currentStage, activeSlot) && activeSlot != start);
            needsRedraw = true;
            return false;
          }
          if (isKeyPressed(524290) || skipDisabled) {
            int start = activeSlot;
            GameCanvas2.keyState &= ~0x80002;
            // Same as the up key, in the other direction.
            do {
              if (++activeSlot > pageLast) {
                activeSlot = pageFirst;
              }
              needsRedraw = true;
            } while (!isSelectable(currentStage, activeSlot) && activeSlot != start);
            return false;
          }
          if (isKeyPressed(65584)) {
            GameCanvas2.keyState &= ~0x10030;
            if (isSelectable(currentStage, activeSlot)) {
              // Remember the chosen slot for this stage so a later restoreSelection lands back on
              // it.
              savedSelections[currentStage] = activeSlot;
              // Plus one skips the header row; field 1 of an option row is the command id that
              // gets dispatched.
              dispatchCommand(cellTable[currentStage][activeSlot + 1][1]);
            }
          }
        }
      } else if (currentScreen < 80) {
        // One queued event is handled per frame, and only while no message is on screen. The rest
        // shift down one slot; arraycopy copes with the overlapping range.
        if (DataManager.messageTimer <= 0 && DataManager.queueLength > 0) {
          DataManager.processEvent(DataManager.queue[0]);
          if (--DataManager.queueLength > 0) {
            System.arraycopy(DataManager.queue, 1, DataManager.queue, 0, DataManager.queueLength);
          }
        }
        if (DataManager.messageTimer > 0) {
          drawBoard(true);
          setTouchPoint(5, -1);
          DataManager.drawMessages();
          drawPointer(touchX, touchY);
          // Checked again after drawing, so the frame on which the message runs out returns false.
          if (DataManager.messageTimer > 0) {
            return true;
          }
          return false;
        }
        // The argument is true only for screens 50..79.
        drawBoard(currentScreen >= 50);
      }
    }
    return false;
  }
}
