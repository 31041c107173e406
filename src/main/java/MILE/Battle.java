/*
 * Holds a hospital game's whole state in static fields and drives it. initGame builds the menu
 * tables and loads data. update runs one frame of the current screen, and for board screens the
 * private update(boolean) advances staff, patients and the clock. dispatchCommand switches screens
 * through a history stack, and goBack replays that stack. loadState and writeState stream the
 * fields in one fixed order. Staff are rows of units, patients rows of patientRecords, and rooms
 * are cellData headers with 12-int slots in cellSlots. Removals move the last row into the gap and
 * rewrite every stored index, because these arrays refer to one another by index.
 */
package MILE;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class Battle {
  /**
   * Ascending team-experience thresholds. updateTeamLevel clamps a linked pair's field 59 to the
   * last or second-to-last entry. It sets field 54 to 4, shifted once more for each threshold
   * reached.
   */
  static int[] growthLimits = null;
  static int[] courseDurations = null;
  static int[] courseExperience = null;
  static int[] alertFlags = null;
  static final int[] TEAM_MOOD_BONUS = {-200, -160, 0, 100, 200};
  /**
   * applyTeamBonus picks one of these per team level. adjustSatisfaction adds the whole value to
   * the patient's field 39 and half of it to the station owner's field 42, so 3 gives 3 and 1.
   */
  private static int[] teamCareBonus = {-2, 0, 2, 3, 4};
  /**
   * Holds currentFont while drawSoftKeyBar draws its labels in style 1, so the caller has its font
   * back afterwards.
   */
  private static TextStyle savedFont = null;
  /**
   * Style used by every DrawUtil.drawText call in this class. setFont(n) sets it to textStyles[n -
   * 1], so each drawing step sets the style it needs first.
   */
  static TextStyle currentFont = null;
  /**
   * Six styles made in initGame. Callers reach them through setFont with 1 to 6, while baseHeight
   * and updateScreen read entries 0 and 5 directly.
   */
  private static TextStyle[] textStyles = null;
  /**
   * Mode for the next loadState or writeState. 0 moves every field. 2, the startup probe in
   * initGame, only sets saveExists. writeState writes nothing in any mode but 0.
   */
  private static int storageMode = 0;
  /**
   * Whether a stored game is known to exist. It decides whether leaving screen 162 for the main
   * menu saves, and setSaveExists reflects it in the main menu.
   */
  private static boolean saveExists;
  /**
   * Text table indexed [id][line]. Menu rows, titles and soft keys name entries by id, and some
   * ids hold one string per value: labels[85] per disease, labels[193] per level, labels[57] for
   * name parts.
   */
  static String[][] labels = null;
  /**
   * Second text table indexed [id][line], used for panel captions and paragraphs. Examples are
   * hints[96] for an empty list and hints[46] for the achievement names.
   */
  static String[][] hints = null;
  /**
   * Character put before every money amount drawn here; initGame sets it.
   */
  static char currencyChar;
  static int loadedGroups = 0;
  /**
   * Five sets of images, each filled once through cacheEntry. Set 4 holds the frame pieces that
   * drawLayout and centerOffset measure, set 1 the splash, and set 0 the button pieces and, at
   * index 12, the panel background.
   */
  static SpriteImage[][] imageCache = {null, null, null, null, null};
  /**
   * Room counts per type, for one floor (countRoomTypes) or all floors (updateRoomNames). Menus
   * 101 and 138 read them right after a recount.
   */
  static int[] roomTypeCounts = new int[10];
  /**
   * Room type whose rooms are listed, set from rowRoomTypes in case 106. drawOptions and room-list
   * screens 50 and 54 read roomsByType under it.
   */
  static int listedRoomType;
  /**
   * Room type that each cell index returns to when resetRoom empties it.
   */
  static int[] defaultRoomTypes = null;
  /**
   * Room headers indexed [floor][cell][8]. Field 0 is the room type and 1 the slot count. Field 2
   * is the station hold (-1 when free). Field 3 counts litter entries, 4 is dwell time and 5 the
   * once-per-frame dwell flag. Field 6 is the repair state and 7 the celebrity state.
   */
  static int[][][] cellData = null;
  static int[] stripIcons = new int[32];
  /**
   * Number of floors in use. Simulation loops, saving and loading cover floors 0 to groupCount - 1
   * only.
   */
  static int groupCount;
  /**
   * Display name per [floor][cell]. initGame sizes it after loading and updateRoomNames fills it.
   * drawOptions shows it for rows whose label is -1.
   */
  static String[][] roomNames = null;
  /**
   * Label id per room type that updateRoomNames starts each room name with.
   */
  static int[] roomNameLabels = null;
  /**
   * Label id per staff type, shown on the first staff page.
   */
  static int[] staffTypeLabels = null;
  /**
   * Door tile as left by GameUtil.locateDoor. Each caller in this class reads exitTileX and
   * exitTileY right after that call.
   */
  static int exitTileX = 0;
  static int exitTileY = 0;
  /**
   * Per room type columns. Columns 2 and 3 are the lowest column and row findFreeSpot uses. Column
   * 6 minus column 4 bounds the right side. Column 1 is a row stored in celebrity records, and
   * column 8 is the litter tile kind.
   */
  static int[][] mapCells = null;
  /**
   * Object kinds offered per room type. Menus 105 and 107 walk a room type's row, and
   * candidateItems stores positions within it.
   */
  static int[][] categoryItems = null;
  static int[][] lastHits = null;
  /**
   * flagsA, diagnosisKinds and treatmentKinds hold one bit per object kind and are tested through
   * hasFlag. They choose tile variants, placement limits, and where a unit stands when it leaves
   * an object.
   */
  static int flagsA = 1073740882;
  static int diagnosisKinds = 6307842;
  static int treatmentKinds = 1067433557;
  /**
   * Placement per slot, stored at [floor][cell][slot * 3 + field]: field 0 object kind, 1 column,
   * 2 row. moveSlot and the save stream keep it in step with cellSlots.
   */
  static int[][][] slotPlacements = null;
  /**
   * Slots placed on the board being shown. addEquipment uses it as the next slot index and copies
   * it into cellData field 1. sellEquipmentAt resets it to 0 before placing the remaining slots
   * again.
   */
  static int shownSlotCount = 0;
  /**
   * Twelve ints per slot, stored at [floor][cell][slot * 12 + word]. Beyond the words addEquipment
   * lists, word 1 is condition (100 when new or repaired), 3 an animation frame, 4 accumulated
   * work and 5 the station state, where 2 means running.
   */
  static int[][][] cellSlots = null;
  /**
   * Object kind whose cost row drawOptions prints beside each row of screen 104.
   */
  static int chosenObjectKind = 0;
  /**
   * Grade picked in menu 135 (row + 1), stored by case 105. Rows of a type 1 room then start with
   * labels[193][chosenLevel - 1].
   */
  static int chosenLevel = 0;
  static int flagL = 0;
  /**
   * FIELD_Y to FIELD_ANCHOR are offsets within one litter entry, whose column sits at offset 0.
   * FIELD_W and FIELD_H give the entry's span in tiles.
   */
  static int FIELD_Y = 1;
  static int FIELD_W = 2;
  static int FIELD_H = 3;
  private static int FIELD_KIND = 4;
  private static int FIELD_ANCHOR = 5;
  /**
   * Each cell slot in litterTable spans 6 ints, and the occupant index sits at offset
   * FIELD_ANCHOR.
   */
  static int FIELD_STRIDE = 6;
  /**
   * Litter entries per [floor][cell], FIELD_STRIDE ints each, with the count in cellData field 3.
   * updateDwell appends entries, a finished cleaning job removes one by moving the last into its
   * place, and redrawBoard paints them.
   */
  static int[][][] litterTable = null;
  static int[] pendingK = null;
  static int[] pendingL = null;
  static int[][] staffWorkKinds = null;
  /**
   * Per staff type {base, step} used by dailySalary.
   */
  static int[][] salaryRates = null;
  /**
   * Per staff type. Column 2 is the base level dailySalary subtracts, and column 3 the highest
   * level training can reach.
   */
  static int[][] staffTypeRanges = null;
  /**
   * Staff rows of 71 ints, the first unitCount in use. Fields 0-24 mean the same as in
   * patientRecords, so movement and setUnitAction serve both. Those fields are 0 floor, 1 cell, 3
   * and 4 tile, 5 action, 7 station slot, 11 and 12 walk goal, 13 action on arrival, 23 and 24
   * destination. Staff rows also hold 21 type, 35 level, 38 mood, 43 problem, 60 partner and 67
   * course time.
   */
  static int[][] units = null;
  /**
   * Hire offers indexed [staff type][offer], with name indices at 1 and 2 as isNameTaken reads
   * them.
   */
  static int[][][] hireCandidates = null;
  static int[][] candidateSprites = null;
  static final int[] skillPoolSteps = {0, 100, 50000};
  static int bufferA = 0;
  static int actionCounter = 0;
  static int candidateSlot = 0;
  /**
   * Rows of units in use; removeUnit keeps rows 0 to unitCount - 1 packed.
   */
  static int unitCount = 0;
  /**
   * Rows match the save layout: loadState reads up to 3 rows of 7 ints, so a stored leavingCount
   * above 3 throws ArrayIndexOutOfBoundsException.
   *
   * Three rows of seven ints; leavingCount picks how many rows writeState saves, so it must stay
   * within 0..3.
   */
  static int[][] leavingPatients = new int[3][7];
  static int leavingCount;
  /**
   * Frame of the one-time effect that moveLeavingPatients starts. It is -1 until a leaving patient
   * first reaches column 13, and effectTick restarts with it.
   */
  static int effectFrame = -1;
  static int effectTick = 0;
  /**
   * Patient rows of 46 ints, the first patientCount in use; fields 0-24 match units. Patient
   * fields include 21 disease, 29 own index, 30 group size, 31 group leader (-1 for a leader) and
   * 32 time left at a station. They also include 34 stage, 37 diagnosed, 38 cured, 39
   * satisfaction, and 40 and 41 celebrity flags.
   */
  static int[][] patientRecords = null;
  static int emergencyGroup = 0;
  static int emergencyLine = 0;
  static int emergencySuffix = 0;
  /**
   * Set to 3600 when a celebrity who reached a type 4 room is removed.
   */
  static int emergencyTimer = 0;
  /**
   * How many scoreSteps bestScore has reached, 0 to 11, set by countReachedSteps. It indexes
   * levelQuota, tierTable and debtLimits.
   */
  static int levelIndex = 0;
  /**
   * Diseases in play per level. New patients draw a disease index below levelQuota[levelIndex],
   * and canPlace scans that many treatment rules.
   */
  static final int[] levelQuota = {1, 4, 5, 9, 12, 15, 18, 21, 24, 27, 29, 32};
  static int scoreSteps2 = 0;
  /**
   * Rating thresholds. Each one reached raises levelIndex, and passing one with a new best makes
   * checkScore post a level event.
   */
  private static int[] scoreSteps = {5000, 10000, 20000, 40000, 50000, 60000, 70000, 80000, 90000, 100000, 110000};
  /**
   * Highest open row of grade menu 135 per level. Rows above tierTable[levelIndex] are disabled,
   * so level 0 leaves only grade 1.
   */
  private static int[] tierTable = {0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 3, 3};
  /**
   * Budget floor per level. Settlement ends the game once budget is at or below it, and case 105
   * lets purchases go down to it.
   */
  static final int[] debtLimits = {-10000, -10000, -10000, -10000, -10000, -20000, -20000, -20000, -20000, -30000, -30000, -40000, -40000};
  /**
   * Diseases first seen since the day began. resetState clears it, and spawning admits at most 8
   * such diseases per day.
   */
  private static int newDiseasesToday = 0;
  /**
   * Sprite id per disease for the disease page, -1 for none.
   */
  static int[] patientSpriteBases = null;
  /**
   * Per disease {room kind, level}. Kind 0 or 1 picks the sprite base and icon set, and level 2 or
   * above uses the shared sprite 67.
   */
  static int[][] patientSpriteKinds = null;
  /**
   * Per disease rows of {level needed, object kinds...}; matchesRules checks a room against a row.
   * diagnosisRules column 1 of -1 means no diagnosis room is needed.
   */
  static int[][] diagnosisRules = null;
  static int[][] treatmentRules = null;
  /**
   * Time a patient spends at a diagnosis or treatment station, per disease. setUnitAction 8 and 9
   * load it into field 32.
   */
  static int[] diagnosisTimes = null;
  static int[] treatmentTimes = null;
  /**
   * Price paid per cure of each disease. It is added to cureIncome and shown on the income pages.
   */
  static int[] patientValue = null;
  /**
   * Rows of patientRecords in use; removePatient keeps them packed by swapping with the last row.
   */
  static int patientCount = 0;
  /**
   * Patients who walked out of the entrance room. The counters that follow are day and game
   * tallies kept in the save.
   */
  static int patientsLeft = 0;
  static int diagnosesDone = 0;
  static int curesTotal = 0;
  static int patientsCured = 0;
  static int achievementCures = 0;
  /**
   * Patients sent away because no room could take them, counted in patient cases 8 and 11.
   */
  static int patientsTurnedAway = 0;
  private static int dayStartInDiagnosis = 0;
  private static int dayStartInTreatment = 0;
  /**
   * Admissions into diagnosis or treatment rooms. A failed entry in patient case 11 takes one back
   * off.
   */
  static int diagnosisAdmissions = 0;
  static int treatmentAdmissions = 0;
  /**
   * Patients currently in diagnosis or treatment; resetState zeroes both each morning.
   */
  static int patientsInDiagnosis = 0;
  static int patientsInTreatment = 0;
  /**
   * Spawns today, compared with dailyPatientLimit. Each new patient stores its number in field 42.
   */
  static int arrivalsToday = 0;
  static int totalArrivals = 0;
  static int shots = 0;
  static int hits = 0;
  static int roundCount = 0;
  static int celebrityVisitsServed = 0;
  /**
   * Set by checkScore to 1 plus one per ratingGradeSteps entry exceeded, at most 3.
   */
  private static int ratingGrade = 0;
  /**
   * Points between the current rating and the next scoreSteps entry above bestScore, or -1 once
   * all are passed; checkScore computes it.
   */
  private static int nextScoreGap = -1;
  /**
   * Running score. addScore changes it, endDay and checkScore keep it from going negative, and
   * nextDay samples it into ratingHistory at each month end.
   */
  static int hospitalRating = 0;
  /**
   * Highest hospitalRating so far. Level, daily patient limit and course limit all derive from it.
   */
  static int bestScore = 0;
  private static int[] ratingGradeSteps = {10000, 25000};
  /**
   * Daily patient caps, chosen by resetState through patientLimitSteps.
   */
  static final int[] dailyPatientLimits = {10, 20, 40, 60};
  /**
   * resetState takes the cap of the last threshold bestScore reaches. For example, 35000 passes 0,
   * 15000 and 30000, which gives dailyPatientLimits[2], 40.
   */
  private static int[] patientLimitSteps = {0, 15000, 30000, 50000};
  static int dailyPatientLimit = 0;
  /**
   * Counters per disease [32][8]. Column 0 is left home, 1 sent to diagnosis, 2 admitted to
   * treatment and 3 diagnosed. Columns 4 and 5 count cures, 6 appearances, and 7 is an untreated
   * flag that a cure clears.
   */
  static int[][] diseaseStats = null;
  /**
   * One bit per disease cured at least once. When all 32 bits are set the value is -1, event 39 is
   * posted, and later cures leave it alone.
   */
  static int curedDiseaseMask = 0;
  /**
   * Screen shown: -1 before initGame, 9999 and 9 loading, and the front end below 30. Then come
   * 30-79 for the board, 80-99 for panels, and 100-159 for board popup menus, with 140-149 as the
   * pause menus. 160-169 are full menus and 170 and up text dialogs.
   */
  static int currentScreen = -1;
  /**
   * pulseTick moves pulsePhase by pulseStep and flips pulseStep at 0 and 100, so the bar on screen
   * 9 sweeps back and forth.
   */
  static int pulsePhase = 0;
  static int pulseStep = 0;
  private static int loadStep = 0;
  private static long lastKeyA = -1L;
  private static long lastKeyB = -1L;
  /**
   * Loading screen colours: [0] bar outline, [1] bar fill, [2] background, which also sits behind
   * the splash.
   */
  private static int[] loadingColors = {-1, -1, -16777216};
  /**
   * Asks for the menu or dialog to redraw on the next frame; resetFlags and every selection change
   * set it.
   */
  static boolean needsRedraw = false;
  private static boolean flagP3 = false;
  /**
   * Set when a command pushes a screen. updateScreen redraws the layout of dialogs while it is
   * set, and menu screens clear it.
   */
  static boolean stateChanged = false;
  /**
   * Page of the paged panels (reports, staff pages). The news screen borrows it while drawing, and
   * resetState returns it to 0.
   */
  static int shownPage = 0;
  /**
   * Selected entry of the current menu, whose row is activeSlot + 1. -1 asks the menu code to
   * start at the first visible entry.
   */
  static int activeSlot = 0;
  /**
   * Set by goBack for menus 160-169 so that the next frame restores the entry saved in
   * savedSelections.
   */
  private static boolean restoreSelection = false;
  /**
   * True while goBack re-dispatches a screen from history. History then pops instead of pushing,
   * list rebuilds that depend on the row just chosen are skipped, and the history search is not
   * run.
   */
  private static boolean replaying = false;
  /**
   * Soft key labels for the message box, set by setSoftKeys and drawn by drawSoftKeyBar.
   */
  private static int leftButtonLabel = -1;
  private static int rightButtonLabel = -1;
  private static boolean buttonLabelsPending = false;
  /**
   * Index into menuStages of the menu shown; findStage sets it when a menu screen opens.
   */
  private static int currentStage = -1;
  /**
   * First and last entries the current menu shows, taken from header columns 2 and 3.
   */
  private static int firstVisible = 0;
  private static int lastVisible = 0;
  /**
   * Stack of screens to return to, up to 20 deep. historyDepth is the top index, -1 when empty,
   * and the main menu clears it.
   */
  private static int[] history = new int[20];
  private static int historyDepth = -1;
  /**
   * Row height of the board popup menus, taken from text style 0.
   */
  private static int baseHeight = 0;
  /**
   * Widest label found by drawOptions's measuring pass; it drives menuWidth and the length of the
   * strike-out line.
   */
  private static int maxWidth = 0;
  /**
   * Popup box width: maxWidth plus the frame width and 8, widened when the title needs more.
   */
  private static int menuWidth = 0;
  private static int textWidth = 0;
  private static int menuX = 0;
  /**
   * Left edge of a board popup. It is 1 normally and next to the cursor tile on screens 150 and
   * up.
   */
  private static int menuBaseX = 0;
  /**
   * Top of the soft key bar. drawSoftKeyBar resets it each time it draws, and board popups and
   * findFreeSpot keep above it.
   */
  static int buttonBarTop = 0;
  /**
   * Menu definitions indexed [stage][row][column]. Row 0 is the header described at updateMenu,
   * and dispatchCommand rewrites headers, labels and commands as menus open.
   */
  static int[][][] menuStages = null;
  /**
   * Entry last chosen per stage, put back through restoreSelection after goBack.
   */
  private static int[] savedSelections = null;
  /**
   * Cursor targets on the shown board as {kind, id}: kind 0 is a slot, kind 1 a staff member.
   * roomTargetCount entries are in use.
   */
  static int[][] roomTargets = null;
  static int roomTargetCount = 0;
  /**
   * Entry of roomTargets the cursor is on; moveCursor wraps it at both ends.
   */
  static int roomTargetIndex = 0;
  /**
   * Room type of each row of menu 101, so that case 106 can tell which type activeSlot chose.
   */
  private static int[] rowRoomTypes = new int[10];
  /**
   * Cell index per room type in menu row order. Case 134 fills it, and it is read when a listed
   * room is picked.
   */
  static int[][] roomsByType = null;
  /**
   * For menu 105, candidateItems holds each row's position in categoryItems and candidateLevels
   * its 0-based level, so drawOptions can price the row.
   */
  static final int[] candidateItems = new int[24];
  private static int[] candidateLevels = new int[24];
  /**
   * Unit index per row of the staff list, sorted in case 137, and entry 0 for the unit menu 151.
   */
  static final int[] listedUnits = new int[68];
  /**
   * Which dialogTitles and textPages entry a dialog screen shows, or -1.
   */
  static int shownTextPage = -1;
  /**
   * {title label, dialog screen} for each text dialog.
   */
  private static int[][] dialogTitles = {{17, 171}, {13, 170}, {182, 172}};
  /**
   * Wrapped text blocks for the dialogs and the news page.
   */
  static String[][] textPages = null;
  /**
   * Top-left tile of the board view. Tile (c, r) appears at origin + (c - anchor) * 24 pixels.
   */
  static int anchorX = 0;
  static int anchorY = 0;
  /**
   * Scroll column that scrollIntoView sets and passes to Helper.setMapScroll.
   */
  static int scrollColumn = 0;
  static int cursorColumnInView = 0;
  static int scrollRow = 0;
  /**
   * Tiles of the board that fit on screen, tested by scrollIntoView.
   */
  static int visibleColumns = 0;
  static int visibleRows = 0;
  /**
   * Pixel position of the anchor tile on screen.
   */
  static int originX = 0;
  static int originY = 0;
  /**
   * Ints per row of drawBuffer. A tile's index is 2 + rowStride * row + column.
   */
  static int rowStride = 0;
  static int mapRows = 0;
  static int extentX = 0;
  static int extentY = 0;
  /**
   * Cursor tile on the board; updateRoomCursor and moveCursor set it to the selected object or
   * staff member.
   */
  static int camX = 0;
  static int camY = 0;
  /**
   * Column range the cursor may scroll to in a type 0 room, used by scrollIntoView's clamp.
   */
  static int minPointer = 0;
  static int maxPointer = 0;
  static int minPointerY = 0;
  static int maxPointerY = 0;
  /**
   * Extra pixel offset of the cursor arrow, taken from a followed unit's field 17.
   */
  static int scrollDx = 0;
  static int scrollDy = 0;
  /**
   * Tile buffer of the shown board. fillCellBuffer, redrawBoard and fillReceptionQueue write tile
   * numbers into it, with a variant in bits 8 and up.
   */
  static int[] drawBuffer = null;
  /**
   * In-game clock. clockSeconds gathers frameDelta per frame and carries into clockMinute and
   * clockHour.
   */
  private static int clockSeconds = 0;
  static int clockMinute = 0;
  static int clockHour = 0;
  static int calendarDay = 0;
  static int calendarMonth = 0;
  static int calendarYear = 0;
  /**
   * Frames in which the clock advanced.
   */
  static int clockTicks = 0;
  /**
   * Days played, tutorial included. Each queued event stores it as its first int.
   */
  static int dayNumber = 1;
  /**
   * Days of free play. nextDay raises it only when it is positive, and updateDwell allows no
   * litter up to day 5.
   */
  static int freePlayDay = 1;
  /**
   * Game seconds added per frame, set by speed command 15. Timers, work and the clock all scale
   * with it.
   */
  static int frameDelta = 0;
  /**
   * Pixels per frame a walker moves, also set by command 15.
   */
  static int walkSpeed = 0;
  /**
   * 0, 1 or 2. Command 15 cycles it, and the options row labelled 151 shows
   * labels[151][speedSetting + 1].
   */
  static int speedSetting = 1;
  /**
   * True only in the frame in which the hour rolled over.
   */
  static boolean hourChanged = false;
  /**
   * Money. spendMoney and earnMoney change it and keep todayExpenses and todayIncome in step.
   */
  static int budget = 0;
  static int todayIncome = 0;
  static int todayExpenses = 0;
  /**
   * Cure payments gathered during the day and paid into budget at settlement.
   */
  static int cureIncome = 0;
  /**
   * Sum of dailySalary over all staff. updateTotals rebuilds it and settlement pays it.
   */
  private static int salaryTotal = 0;
  /**
   * Rating change per month over the last 12 months, which drawPanel plots.
   */
  static int[] ratingChanges = new int[12];
  /**
   * Rating at each of the last 12 month ends; nextDay shifts it at a new month.
   */
  static int[] ratingHistory = new int[12];
  /**
   * Plot range of the rating graph; values outside it are clamped.
   */
  static int graphMin = 0;
  static int graphMax = 0;
  /**
   * One cure count per disease index, and 32 indices fit the curedDiseaseMask bitmask.
   */
  static final int[] cureCounts = new int[32];
  static final int[] yesterdayCures = new int[32];
  /**
   * Today's money by column: 0 sale refunds, 2 equipment bought, 4 salaries. The expense page
   * draws columns 1 to 5 with labels from expenseLabels.
   */
  static final int[] todayMoney = new int[6];
  private static int[] yesterdayMoney = new int[6];
  /**
   * Label per todayMoney column for the money pages.
   */
  private static int[] expenseLabels = {160, 161, 160, 138, 162, 100};
  /**
   * Set whenever queueEvent stores an event.
   */
  static boolean newsUnread = false;
  /**
   * Set when a tutorial step, achievement or message is queued. updateTutorial clears it after the
   * first hint.
   */
  static boolean eventAdded = false;
  static int spareR = 0;
  static int spareS = 0;
  /**
   * Events held, at most 10.
   */
  static int eventCount = 0;
  /**
   * Ints used in eventBuffer. Each event takes day, type, then the caller's own payload.
   */
  static int eventBufferLength = 0;
  /**
   * Flat event store. Events vary in length, so it is read in sequence from the start.
   */
  static int[] eventBuffer = null;
  /**
   * Read flag per event. The news page sets it when it shows the event, and queueEvent clears it
   * for a new event.
   */
  static boolean[] dismissed = new boolean[10];
  /**
   * Each threshold bestScore reaches raises the daily course limit, which resetState starts at 3.
   */
  private static int[] courseLimitSteps = {38980, 50000};
  /**
   * Team courses allowed per day; coursesStarted counts those begun.
   */
  static int courseLimit;
  static int coursesStarted;
  /**
   * Pause flag kept in the save.
   */
  static boolean paused = false;
  /**
   * Copy of update's paused argument for the current frame.
   */
  static boolean pausedFlag = false;
  /**
   * hudDirty asks for the HUD to redraw and forceRedraw for the board; resetFlags sets both.
   */
  static boolean hudDirty = false;
  static boolean forceRedraw = false;
  /**
   * Room the tutorial highlights, -1 for none.
   */
  static int markedRoom = -1;
  /**
   * Floor and cell of the board shown; focusOn reloads the board when a request names another
   * room.
   */
  static int currentFloor = 0;
  /**
   * Floor whose rooms the room menus list, set in case 101.
   */
  static int listFloor = 0;
  static int currentRoom = 0;
  /**
   * Slot or unit index chosen on the board, set by activateEntry and read by menus 150, 151 and
   * 155.
   */
  static int selectedTarget = 0;
  /**
   * Staff type that the hiring code cycles; hasHireableType restores it after probing.
   */
  static int hireStaffType = 0;
  static int waitAux = 0;
  /**
   * Staff member whose pages, course or board view is being handled.
   */
  static int selectedUnit = 0;
  static int spareBf = 0;
  static int spareBg = 0;
  private static int pendingCost = 0;
  private static int moveCount = 0;
  /**
   * Set to 50 in case 101. Room rows then lead to screens 50 or 76 instead of 54 or 53.
   */
  private static int unitClass = 0;
  /**
   * Screen shown when the pause menu opened. updateMenu goes back to the day report if it was 87.
   */
  private static int screenBeforePause = 0;
  /**
   * Screen active when the day ended; the report returns there.
   */
  private static int lastScreen = 0;
  /**
   * Two reusable buffers; [1] holds the right-hand value that drawNamedRow draws.
   */
  static StringBuffer[] lineBuffers = new StringBuffer[2];
  /**
   * Tutorial switch, kept in the save; most tutorial checks test it first.
   */
  static boolean tutorialOn = true;
  /**
   * Tutorial parts 1 and 2 in progress, recomputed by updateTutorial. Part 1 holds the clock,
   * limits the events that may queue, and makes usable menu entries blink.
   */
  static final boolean[] tutorialPartActive = new boolean[2];
  /**
   * Rows are {minimum dayNumber, hour, minute, column not read by update}.
   */
  static final int[][] timedMessages = {{1, 9, 0, 159}, {1, 20, 30, 44}};
  /**
   * One sent flag per row of timedMessages.
   */
  static final boolean[] timedMessageSent = new boolean[2];
  /**
   * Message per tutorial step, indexed by step. -1 marks a step that completes without queuing an
   * event.
   */
  static final int[] stepMessages = {
    171, 164, 165, 160, 161, 163, 166, 86, 88, 162, 90, 92, 94, 55, 57, 59, -1, 63, 65, 67, 69, 71, 49, 6, 175, 176, 177, 180, 73, 70, 40, 75
  };
  /**
   * Per-step tutorial flags, 32 entries. These and stepHintShown must be allocated before a
   * tutorial game is saved or loaded.
   */
  static boolean[] stepDone = null;
  static boolean[] stepHintShown = null;
  static int step26Timer = 0;
  static int receptionistTimer = 0;
  static int examinationDeskTimer = 0;
  /**
   * Limit for examinationDeskTimer, half that of the other tutorial timers.
   */
  private static int examinationDeskTimerLimit = 600;
  static int doctorTimer = 0;
  static int bandagingTableTimer = 0;
  static int specialistTimer = 0;
  static int nurseTimer = 0;
  static int pharmacyCounterTimer = 0;
  static int porterTimer = 0;
  static int maintenanceTimer = 0;
  /**
   * Paid placements counted while the tutorial runs, up to 100. Case 105 and markStep(7) test it.
   */
  static int tutorialStage = 0;
  static int cellBs = 0;
  static int step20Timer = 0;
  static int cellBu = 0;
  static int cellBv = 0;
  /**
   * Unlocked achievements. unlockAchievement sets them, and the achievement panel shows points for
   * those set.
   */
  static boolean[] achieved = new boolean[10];
  static final int[] achievementPoints = {100, 200, 3000, 3000, 5000, 5000, 3000, 5000, 3000, 10000};
  /**
   * Staff page ids in the order drawStaffPages turns through them.
   */
  static final int[] panelIds = {126, 125, 143, 107};
  /**
   * Top-left of the panel background, set by drawBackground. Panel text is drawn at offsets from
   * it.
   */
  static int panelX = 0;
  static int panelY = 0;
  /**
   * Pages of the day report; pageTitles gives each page's id.
   */
  static int reportPageCount = 0;
  static int[] pageTitles = null;
  /**
   * Rows of diseases no room could take, one array per 152 page, each ended by -1.
   */
  static int[][] untreatedRows = null;
  static int untreatedPageCount = 0;
  static int firstUntreatedPage = 0;
  static int[][] listRows = null;
  /**
   * Per disease, whether a diagnosis has revealed its treatment. The disease page shows the
   * treatment only then.
   */
  static boolean[] treatmentKnown = new boolean[32];
  static int diseasePageCount = 0;
  /**
   * Page index in pageTitles where the disease pages start.
   */
  static int listOffset = 0;
  static int spareBD = 0;
  static final int[] emptyIds = {-1, -1};
  private static int[] sentinelIds = {-1};
  static final int[] statusPages = {128, 131, -1, -1, -1, -1, -1, -1};
  static int statusPageCount = 0;
  /**
   * Cure rows per income page, each ended by -1.
   */
  static int[][] cureRows = null;
  static int curePageCount = 0;
  /**
   * Page index where cure pages start; drawStats shows the sales line on pages before it.
   */
  static int firstCurePage = 0;
  /**
   * Halfway between fourthRowY and bottomY (2000 of 4000), so 100 and 300 give 200. LayoutMetrics must
   * be initialised before this class.
   *
   * This is the midpoint of the plot area. With fourthRowY 100 and bottomY 200 it gives 150.
   */
  private static int graphZeroY = LayoutMetrics.fourthRowY + 2000 * (LayoutMetrics.bottomY - LayoutMetrics.fourthRowY) / 4000; // scale axis
  /**
   * Starts at -1 and is saved as is, so a reader must accept -1.
   *
   * -1 means not armed. It is counted down once per spawn.
   */
  private static int celebrityCountdown = -1;
  /**
   * Celebrities present; spawning makes a new one only while this is 0.
   */
  private static int celebrityVisits = 0;
  static int celebrityVisitRecordCount = 0;
  /**
   * Up to 10 celebrity records of 10 ints. Columns 0 and 1 are a tile, 2 the motion offset, and 4
   * the state: 0 waiting, 1 escorted, 2 served, 3 done. Column 5 is the patient index, 6 the
   * animation frame, 7 a timer, and 8 and 9 the floor and cell.
   */
  static int[][] celebrityVisitRecords = null;
  /**
   * Frame counter that updateMenu raises up to 30; command 1 resets it.
   */
  private static int frameLimit = 60;
  /**
   * Frames spent on the splash.
   */
  private static int tickCount;
  static boolean hiringLocked = false;
  /**
   * First relation row drawn by drawRelations.
   */
  static int relationScroll = 0;
  static int relationCount = 0;
  /**
   * Units and style indices for drawRelations, filled by GameLogic.collectRelations.
   */
  static int[] relationUnits = null;
  static int[] relationFonts = null;
  static int remaining = 0;
  static int shownEvent = -1;
  static int shownEventType = 0;
  static int[] cellTypeNames = null;
  static int[] roomTextIds = null;
  static int[] unitValues = null;
  static int[] unitMarks = null;
  static int[] eventBackup = null;
  static int fallingOutAllowance = 0;
  static int freeUses = 0;
  private static int hospitalMenuStage = -1;
  private static int hospitalMenuMask = -1;
  /**
   * True until initGame finishes loading.
   */
  static boolean initialLoading = true;
  /**
   * update case 20 waits for this to become false, then sets it back to true and goes back.
   */
  static boolean awaitingAnswer = true;
  /**
   * Cached top of the dialog title, computed once by initListY; -1 until then.
   */
  private static int listY = -1;
  private static int patientSpawnTimer = -1;
  static boolean finalRound = false;
  private static boolean pendingT = false;
  /**
   * Sound for the latest event: 3 for type 128, 5 otherwise.
   */
  private static int soundId = 0;
  /**
   * Rating gained today per addScore category; resetState clears it.
   */
  private static int[] ratingGains = new int[8];

  /**
   * Shared by drawLayout, updateMenu, updateScreen and initListY, so that the framed menu and the
   * middle image agree on one top edge. imageCache[4] pieces 1, 2 and 4 must be loaded before any
   * of them runs.
   */
  static int centerOffset() {
    // Top of the middle piece when pieces 4, 1 and 2 of imageCache[4] are stacked and centred
    // in 320 pixels. Heights 20, 200 and 20 give 20 + 80 / 2 = 60.
    return imageCache[4][4].height + (320 - imageCache[4][2].height - imageCache[4][4].height - imageCache[4][1].height >> 1);
  }

  /**
   * Searches header rows by screen id (header column 1) and returns the stage index or -1. Callers
   * index menuStages with the result directly, so each id passed must belong to a defined stage.
   */
  private static int findStage(int menuScreen) {
    for (int i = 0; i < menuStages.length; i++) if (menuStages[i][0][1] == menuScreen) return i;
    return -1;
  }

  /**
   * Loads everything before the splash in six steps. Each step bumps loadingStepsDone and
   * repaints, so the bar on screen 9999 advances one sixth, and the sequence ends on the splash.
   * The menus are built before the save probe, because setSaveExists edits the main menu.
   */
  static void initGame() {
    // Command 9999 only sets the screen, with no flag reset or history entry, so the loading bar
    // shows from the first repaint.
    dispatchCommand(9999);
    GameCanvas2.instance.repaint();
    GameCanvas2.instance.serviceRepaints();

    try {
      Thread.sleep(20L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    // This cellData holds two entries until loading; roomNames is later sized from whatever
    // cellData holds then.
    cellData = new int[][][]{new int[32][8], {{9, 0, 0, 0, 0, 0, 0}}};
    Helper.initGameData();
    System.gc();
    ++GameCanvas2.instance.loadingStepsDone;
    GameCanvas2.instance.repaint();
    GameCanvas2.instance.serviceRepaints();

    try {
      Thread.sleep(20L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    // Sound stays off through loading. After the splash, the sound question (screen 5, reached
    // through menu 160) sets it.
    GameCanvas2.soundEnabled = false;
    Helper.loadMusic();

    for (int i = 0; i < lineBuffers.length; ++i) lineBuffers[i] = new StringBuffer();

    int i;
    ++GameCanvas2.instance.loadingStepsDone;
    GameCanvas2.instance.repaint();
    GameCanvas2.instance.serviceRepaints();

    try {
      Thread.sleep(20L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    // These sizes are fixed limits: 500 wrapped rows, 23 rooms per type, 68 relation rows, 12 cure
    // rows and 10 celebrity records.
    Helper.wrappedRows = new int[500][3];
    roomsByType = new int[10][23];
    listRows = new int[32][1];
    untreatedRows = new int[5][7];
    pageTitles = new int[64];
    relationUnits = new int[68];
    relationFonts = new int[68];
    cureRows = new int[12][3];
    celebrityVisitRecords = new int[10][10];
    Helper.messageQueue = new int[10];
    Helper.textLines = new StringBuffer[20];

    for (i = 0; i < Helper.textLines.length; ++i) Helper.textLines[i] = new StringBuffer();

    // slots 0..5 are filled by allocateMenu below
    menuStages = new int[][][]{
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
    // One saved slot per stage. Each header row is {title label, id found by findStage, first
    // slot, last slot or -1, ...}, followed by one row per option whose second value is its
    // command.
    savedSelections = new int[menuStages.length];

    // The six allocateMenu calls fill slots 0 to 5. dispatchCommand writes rows of slots 1, 3, 4
    // and 5 by number in cases 106, 105, 134 and 137, so these slots must keep their roles.
    GameLogic.allocateMenu(0, 25, 101, 21, 2, 1);
    // Must follow allocateMenu(0, ...), which creates slot 0 and its header.
    menuStages[0][0][4] = 0;
    GameLogic.allocateMenu(3, 31, 105, 30, 2, 1);
    GameLogic.allocateMenu(5, 176, 137, 68, 3, 1);
    GameLogic.allocateMenu(4, 36, 134, 23, 2, 1);
    GameLogic.allocateMenu(1, 36, 106, 30, 2, 1);
    GameLogic.allocateMenu(2, -1, 131, 22, 2, 1);

    // This runs after all six allocateMenu calls because the search walks every slot. It must find
    // 100, or the next line indexes with -1. Shift binds looser than minus, so a stage with 8 rows
    // gives (1 << 7) - 1 = 127.
    hospitalMenuStage = findStage(100);
    // one bit per entry of that menu
    hospitalMenuMask = (1 << menuStages[hospitalMenuStage].length - 1) - 1;
    ++GameCanvas2.instance.loadingStepsDone;
    GameCanvas2.instance.repaint();
    GameCanvas2.instance.serviceRepaints();

    try {
      Thread.sleep(20L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    // A bar top for use before any bar is drawn; drawSoftKeyBar replaces it with one derived from
    // the font.
    buttonBarTop = 320 - Tables.uiRects[1][3];
    // At 15 frames a second, the splash's two seconds are 30 frames.
    GameCanvas2.frameRate = 15;
    textStyles = new TextStyle[6];
    textStyles[0] = GameCanvas2.createTextStyle(0);
    textStyles[1] = GameCanvas2.createTextStyle(1);
    textStyles[2] = GameCanvas2.createTextStyle(2);
    textStyles[3] = GameCanvas2.createTextStyle(3);
    textStyles[4] = GameCanvas2.createTextStyle(4);
    textStyles[5] = GameCanvas2.createTextStyle(5);
    currencyChar = 36;
    GameUtil.initTables();
    ++GameCanvas2.instance.loadingStepsDone;
    GameCanvas2.instance.repaint();
    GameCanvas2.instance.serviceRepaints();

    try {
      Thread.sleep(20L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    // Must follow the creation of textStyles.
    baseHeight = textStyles[0].height;
    saveExists = false;
    // Mode 2 makes loadState only set saveExists. This call therefore tests for a readable save
    // without restoring anything, and setSaveExists then adjusts the main menu.
    loadGame(2, "8bithospv14");
    setSaveExists(saveExists);

    // With -1 stored, a restored selection makes updateMenu start at the first visible entry.
    for (i = 0; i < savedSelections.length; ++i) savedSelections[i] = -1;

    activeSlot = 0;
    ++GameCanvas2.instance.loadingStepsDone;
    GameCanvas2.instance.repaint();
    GameCanvas2.instance.serviceRepaints();

    try {
      Thread.sleep(20L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    GameUtil.instance.loadResources(63, true);
    // Names are sized per floor now that loading has filled cellData; updateRoomNames writes them
    // later.
    roomNames = new String[cellData.length][0];

    for (int floor = 0; floor < cellData.length; ++floor) {
      roomNames[floor] = new String[cellData[floor].length];
    }

    initialLoading = false;
    System.gc();
    ++GameCanvas2.instance.loadingStepsDone;
    GameCanvas2.instance.repaint();
    GameCanvas2.instance.serviceRepaints();

    try {
      Thread.sleep(20L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    // Loading ends on the splash screen.
    dispatchCommand(1);
  }

  /**
   * Screens 2 and 3 start a game and move to the board with command 30. Screen 12 goes back, and
   * the other listed screens do nothing here.
   */
  static void updateState() {
    switch(currentScreen) {
      case 2 -> {
        GameLogic.instance.startGame(2);
        dispatchCommand(30);
      }
      case 3 -> {
        // Only slot 0 leaves this tutorialOn.
        tutorialOn = activeSlot == 0;
        GameLogic.instance.startGame(1);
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
   * Shows room (floor, cell). keepQueue keeps the cursor queue the caller has just set up;
   * otherwise the room's own objects and staff make the queue.
   */
  static void focusOn(int floor, int cell, boolean keepQueue) {
    // Helper.loadBoard is skipped when the requested room is already the one shown.
    if (currentFloor != floor || currentRoom != cell) {
      Helper.loadBoard(floor, cell);
    }
    if (!keepQueue) {
      GameLogic.buildRoomQueue(-1, -1);
    }
    forceRedraw = true;
  }

  /**
   * The tutorial's first staff member of type 7 knows skill slot 3, which unit 0 is then set to
   * learn.
   */
  static void prepareTrainee(int unit) {
    units[unit][45] = 3;
  }

  /**
   * One frame, called from GameCanvas2.paint: the loading bar, the splash, the exit and promo
   * panels and the answers of the front-end questions here, the screens from 30 on below.
   */
  static void update() {
    switch (currentScreen) {
      case 9999:
      case 9: {
        // The counter counts the six loading steps; the pulse bounces 0..100 while images load.
        int done = currentScreen == 9 ? pulsePhase : GameCanvas2.instance.loadingStepsDone * 100 / 6;
        GameCanvas2.resetView(0, 0, 240, 320, 0, 0);
        DrawUtil.fillRect(0, 0, 240, 320, loadingColors[2]);
        DrawUtil.drawRect(19, 153, 202, 14, loadingColors[0]);
        // The fill is 198 pixels at 100. For example, 3 of 6 loading steps give 50 and a 99-pixel
        // fill.
        DrawUtil.fillRect(21, 155, 198 * done / 100, 10, loadingColors[1]);
        break;
      }
      case 1:
        // The splash stays for two seconds, or until a key is pressed, then the sound question.
        DrawUtil.fillRect(0, 0, 240, 320, loadingColors[2]);
        // Centres the splash. The shift binds looser than the minus, so (240 - width) is what gets
        // halved.
        DrawUtil.drawImage(imageCache[1][0], 240 - imageCache[1][0].width >> 1, 320 - imageCache[1][0].height >> 1);
        // Command 1 zeroes tickCount, so the count starts when the splash opens.
        if (++tickCount > 2 * GameCanvas2.frameRate || GameCanvas2.newKeys != 0) {
          dispatchCommand(160);
        }
        break;
      case 4: Helper.drawPortalPanel(true); break;
      case 20:
        Helper.drawPortalPanel(false);
        // Either answer closes the panel; yes has also set the address to open at exit.
        if (!awaitingAnswer) {
          awaitingAnswer = true;
          goBack();
        }
        break;
      case 5:
        // Row 0 of the sound question is no, row 1 yes.
        setSound(activeSlot == 1);
        dispatchCommand(161);
        break;
      case 6:
        // Toggles sound from the options menu, then returns to it.
        setSound(!GameCanvas2.soundEnabled);
        goBack();
        break;
      case 7:
        // An interruption outside the game left its screen here; a key after the return goes back.
        if (GameCanvas2.newKeys != 0) {
          goBack();
        }
        break;
      case 83:
        // The help tabs of the pause menu, over the /be background.
        drawBackground();
        DrawUtil.drawImage(imageCache[0][12], panelX, panelY);
        Helper.drawHelpTabs();
        break;
      case 34:
        // Game over: the lost hospital's save goes, and the main menu follows.
        deleteSaveData();
        dispatchCommand(161);
        break;
      case 50:
      case 54:
        // The room lists keep the rooms of their rows in roomsByType[listedRoomType].
        focusOn(listFloor, roomsByType[listedRoomType][activeSlot], false);
        dispatchCommand(30);
        break;
      case 76:
        focusOn(listFloor, 0, false);
        dispatchCommand(30);
        break;
      case 51:
        dispatchCommand(30);
        break;
      case 59:
      case 61: {
        // A room is built by equipping an empty cell of its type (countRoomTypes counts types 1 and 2
        // only once they hold an object), so the first empty one is shown and the equipment
        // grades follow.
        int type = currentScreen == 61 ? 1 : 2;
        int cell = 0;
        while (cellData[currentFloor][cell][0] != type || cellData[currentFloor][cell][1] > 0) cell++;
        // The board is entered before focusOn and grade menu 135 after it, so 135 is pushed above
        // the board and back returns there.
        dispatchCommand(30);
        focusOn(currentFloor, cell, false);
        dispatchCommand(135);
        break;
      }
      case 88:
        // The board is drawn frozen behind the panel.
        update(true);
        Helper.drawEquipmentInfo();
        break;
      case 81: drawStaffPages(); break;
      case 82: Helper.updateHireScreen(); break;
      case 89: drawRelations(); break;
      case 94: Helper.drawTeamCourseMenu(); break;
      case 153: dispatchCommand(30); break;
      case 80: Helper.drawStatusScreen(); break;
      case 84:
        // The news: the event showUnreadNews built (the first unread) is shown in pages and counts
        // as read; left and right show the others, fire removes the one shown and shows the next,
        // back leaves.
        if (eventCount == 0) {
          goBack();
          break;
        }
        // The event shown now counts as read.
        dismissed[shownEvent] = true;
        GameCanvas2.textBuffer.setLength(0);
        GameCanvas2.textBuffer.append(labels[113][0]);
        // The page is drawn from shownPage, which the screen below (staff pages 81) keeps as its own.
        int page = shownPage;
        shownPage = shownEvent;
        Helper.drawPagePanel(null, eventCount);
        shownPage = page;
        Helper.drawTextBox(textPages[3], 0, 1, panelX + 37, panelY + LayoutMetrics.firstRowY, 175, LayoutMetrics.bottomY - LayoutMetrics.firstRowY, 0);
        drawSoftKeyBar(4, 6);
        if (isKeyPressed(32772)) {
          Helper.showOrRemoveEvent(shownEvent - 1, 0);
        } else if (isKeyPressed(131080)) {
          Helper.showOrRemoveEvent(shownEvent + 1, 0);
        } else if (isKeyPressed(65584)) {
          Helper.showOrRemoveEvent(shownEvent, 1);
          GameLogic.showUnreadNews();
        } else if (isKeyPressed(64)) {
          goBack();
        }
        break;
      case 91:
        // The achievements (menu 100, label 190): each one's name, with its points once unlocked.
        GameCanvas2.textBuffer.setLength(0);
        GameCanvas2.textBuffer.append(labels[190][0]);
        Helper.drawPagePanel(null, 1);
        for (int i = 0; i < achieved.length; i++) {
          lineBuffers[1].setLength(0);
          if (achieved[i]) {
            lineBuffers[1].append(achievementPoints[i]);
          }
          // lineBuffers[1] holds the points, or nothing for a locked achievement, and drawNamedRow
          // right-aligns it.
          drawNamedRow(hints[46][i], panelX + 37, panelY + LayoutMetrics.firstRowY + i * LayoutMetrics.fontHeight);
        }
        drawSoftKeyBar(-1, 6);
        if (isKeyPressed(64)) {
          goBack();
        }
        break;
      case 87:
      case 90: {
        // The day report and the disease list page through pageTitles (buildDayReport,
        // openDiseaseList): a 164 page shows one disease, a 152 page the diseases no room could
        // take, 48 the rating, the others their drawPanel figures. Back leaves the report for the
        // next day.
        int pages = currentScreen == 87 ? reportPageCount : diseasePageCount;
        int x = panelX + 37;
        int y = panelY + LayoutMetrics.secondRowY;
        GameCanvas2.textBuffer.setLength(0);
        GameCanvas2.textBuffer.append(labels[currentScreen == 87 ? 84 : 164][0]);
        if (currentScreen == 87) {
          GameCanvas2.textBuffer.append(' ');
          GameCanvas2.textBuffer.append(dayNumber);
        }
        Helper.drawPagePanel(pageTitles, pages);
        if (pageTitles[shownPage] == 164) {
          drawDiseasePage();
        } else if (pageTitles[shownPage] == 48) {
          drawLabel(48, hospitalRating, x, y);
        } else if (pageTitles[shownPage] == 152) {
          // Rows stop at the first -1 or at the row array's end. The row set used is shownPage
          // minus firstUntreatedPage.
          for (int i = 0; i < untreatedRows[0].length && untreatedRows[shownPage - firstUntreatedPage][i] != -1; i++) {
            GameCanvas2.textBuffer.setLength(0);
            GameCanvas2.textBuffer.append(labels[85][untreatedRows[shownPage - firstUntreatedPage][i]]);
            DrawUtil.drawText(currentFont, x, y + i * LayoutMetrics.fontHeight);
          }
        } else {
          drawPanel(x, y, pageTitles);
        }
        // Left and right page within 0 to pages - 1, one page per frame.
        if (isKeyPressed(32772) && shownPage > 0) {
          shownPage--;
        } else if (isKeyPressed(131080) && shownPage < pages - 1) {
          shownPage++;
        }
        drawSoftKeyBar(-1, 6);
        if (isKeyPressed(64)) {
          if (currentScreen == 87) {
            // The next morning starts before the screen from before the report comes back.
            nextDay();
            dispatchCommand(lastScreen);
            // The report was entered without a push, so the entry pushed for it goes again.
            historyDepth--;
          } else {
            goBack();
          }
        }
        break;
      }
      default:
        // Every other screen from 30 on goes to updateScreen. Front-end screens not listed draw
        // nothing here.
        if (currentScreen >= 30) {
          updateScreen();
        }
    }
    // The page number overlay is drawn last, over any screen.
    if (Helper.showPageNumber) {
      Helper.drawPageNumber();
    }
  }

  /**
   * Handles screens 30 and up. These are text dialogs (170 and up), full menus (160-169), pause
   * menus (140-149), board popup menus (100 and up) and the board itself with its message box.
   * update ignores the boolean result.
   */
  private static boolean updateScreen() {
    // The layout is redrawn only when asked, so dialogs are not repainted every frame.
    if ((needsRedraw || stateChanged) && currentScreen >= 170) {
      drawLayout(30);
    }
    if (currentScreen >= 170) {
      if (needsRedraw) {
        // shownTextPage picks both this title id and the text block from textPages, so it must be
        // 0..2 on these screens.
        drawDialogTitle(dialogTitles[shownTextPage][0]);
        drawButtons(-1, 6, -1);
      }
      setFont(1);
      String[] lines = textPages[shownTextPage];
      initListY();
      // The text box starts below the dialog title: centerOffset plus 6, one title line in style
      // 5, and the frame border height.
      int top = centerOffset() + 6 + textStyles[5].height + Tables.uiRects[0][3];
      // It fills the middle frame image minus the title, both borders and 12 pixels of margin.
      int boxHeight = imageCache[4][1].height - textStyles[5].height - (Tables.uiRects[0][3] << 1) - 12;
      int boxWidth = imageCache[4][1].width - 20;
      Helper.drawTextBox(lines, 0, lines.length, 120, top, boxWidth, boxHeight, 1);
      if (isKeyPressed(64)) {
        goBack();
      }
      return true;
    }
    if (currentScreen >= 160) {
      try {
        updateMenu();
      } catch (Exception e) {
        // errors in the sub screen are ignored
      }
      return true;
    }
    if (currentScreen >= 30) {
      // Pause menus use the full-menu code over the framed layout.
      if (currentScreen >= 140 && currentScreen < 150) {
        if (needsRedraw) {
          drawLayout(30);
        }
        updateMenu();
        return true;
      }
      if (currentScreen >= 100) {
        if (needsRedraw) {
          // A redraw repaints the board, paused, under the popup.
          forceRedraw = true;
          update(true);
        }
        TextStyle.alignment = 0;
        // -1 means this menu has no back key.
        int selected = getRightKeyLabel();
        firstVisible = menuStages[currentStage][0][2];
        if ((lastVisible = menuStages[currentStage][0][3]) == -1) {
          lastVisible = menuStages[currentStage].length - 2;
        }
        if (activeSlot < firstVisible) {
          if (activeSlot == -1) {
            needsRedraw = true;
          }
          activeSlot = firstVisible;
        }
        // the menu shows pages of eight entries
        int pageFirst = firstVisible + ((activeSlot - firstVisible) / 8 << 3);
        int pageLast = pageFirst + 8 - 1;
        if (pageLast > lastVisible) {
          pageLast = lastVisible;
        }
        int pageSize = pageLast - pageFirst + 1;
        if (restoreSelection) {
          activeSlot = savedSelections[currentStage];
          restoreSelection = false;
          needsRedraw = true;
        }
        // Every eight frames the menu redraws. This lets the tutorial blinking in drawOptions,
        // which tests bits of frameCount, show on screen.
        int phase = GameCanvas2.frameCount & 0xf;
        if (phase == 0 || phase == 8) {
          needsRedraw = true;
        }
        if (needsRedraw) {
          if (currentStage != -1) {
            int rowHeight = baseHeight;
            // The menu sits directly above the board's top edge; buttonBarTop 280 with 8 rows of 16
            // gives menuY 152.
            int menuY = buttonBarTop - rowHeight * pageSize;
            // This first pass only measures labels into maxWidth, which the width code below needs
            // before the second pass draws.
            drawOptions(false, menuY, rowHeight, 0, pageFirst, pageLast);
            menuY -= 3;
            setFont(3);
            int titleId = menuStages[currentStage][0][0];
            GameCanvas2.textBuffer.setLength(0);
            GameCanvas2.textBuffer.append(labels[titleId][0]);
            // The object purchase menus add the current budget to their title.
            if (currentScreen == 105 || currentScreen == 104) {
              GameCanvas2.textBuffer.append(" (");
              GameCanvas2.textBuffer.append(labels[37][0]);
              GameCanvas2.textBuffer.append(": ");
              GameCanvas2.textBuffer.append(currencyChar);
              GameCanvas2.textBuffer.append(budget);
              GameCanvas2.textBuffer.append(')');
            }
            // Only the title's width is measured here.
            textWidth = GameCanvas2.measureText(currentFont) + 10;
            // menuWidth is derived from maxWidth. If it is narrower than the title plus 5, both
            // grow by the shortfall: maxWidth 80 and uiRects 10 give 98, a textWidth of 110 needs
            // 115, so maxWidth becomes 97 and menuWidth 115.
            if ((menuWidth = maxWidth + Tables.uiRects[7][2] + 8) < textWidth + 5) {
              maxWidth += textWidth + 5 - menuWidth;
              menuWidth = textWidth + 5;
            }
            menuBaseX = 1;
            if (currentScreen >= 150) {
              // place the menu beside the selected map cell
              if ((menuBaseX = originX + (camX - anchorX) * 24) > textWidth) {
                // The menu goes left of the tile when the title fits there, else right of it when
                // it fits, else it is centred on the tile (12 is half a 24-pixel tile).
                menuBaseX -= menuWidth;
              } else if (menuBaseX + 24 + textWidth < 240) {
                menuBaseX += 24;
              } else {
                menuBaseX += 12 - (textWidth >> 1);
              }
              if (menuBaseX < 0) {
                menuBaseX = 0;
              }
              // Align with the cell's row only if the whole page still ends above buttonBarTop.
              int cellY = originY + (camY - anchorY) * 24;
              if (cellY + rowHeight * pageSize < buttonBarTop) {
                menuY = cellY;
              }
            }
            // A paged menu moves up one row to make room for the page arrows that drawOptions
            // adds.
            if (pageFirst != firstVisible || pageLast != lastVisible) {
              menuY -= rowHeight;
            }
            drawOptions(true, menuY, rowHeight, 0, pageFirst, pageLast);
          }
          if (currentScreen != 140) {
            drawSoftKeyBar(4, selected);
          }
          needsRedraw = false;
        }
        boolean skipDisabled = false;
        // When the page's first entry is disabled, the down-step below runs at once to move on to
        // a usable entry.
        if (activeSlot == pageFirst) {
          skipDisabled = !isSelectable(currentStage, activeSlot);
        }
        if (isKeyPressed(64)) {
          // The consumed key bits are cleared so that no later test in this frame sees the same
          // press.
          GameCanvas2.newKeys &= ~0x40;
          // goBack runs only when getRightKeyLabel gave something other than -1.
          if (selected != -1) {
            goBack();
          }
        } else if (isKeyPressed(32772)) {
          // Left and right turn whole pages of eight.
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
            GameCanvas2.newKeys &= ~0x2001;
            // Moves up, wrapping within the page, and stops at the first selectable entry, or back
            // at the start if there is none.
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
            GameCanvas2.newKeys &= ~0x80002;
            do {
              if (++activeSlot > pageLast) {
                activeSlot = pageFirst;
              }
              needsRedraw = true;
            } while (!isSelectable(currentStage, activeSlot) && activeSlot != start);
            return false;
          }
          if (isKeyPressed(65584)) {
            GameCanvas2.newKeys &= ~0x10030;
            if (isSelectable(currentStage, activeSlot)) {
              // The choice is stored so a later goBack can restore it, then the row's command
              // (column 1) runs.
              savedSelections[currentStage] = activeSlot;
              dispatchCommand(menuStages[currentStage][activeSlot + 1][1]);
            }
          }
        }
      } else if (currentScreen < 80) {
        // When the message box is empty, the next queued message is loaded and the queue shifts up
        // by one.
        if (Helper.messageLineCount <= 0 && Helper.queuedMessageCount > 0) {
          Helper.copyTextLines(Helper.messageQueue[0]);
          if (--Helper.queuedMessageCount > 0) {
            System.arraycopy(Helper.messageQueue, 1, Helper.messageQueue, 0, Helper.queuedMessageCount);
          }
        }
        if (Helper.messageLineCount > 0) {
          // While a message shows, the board is drawn frozen with the box and its soft keys over
          // it.
          update(true);
          setSoftKeys(5, -1);
          Helper.drawMessageBox();
          drawSoftKeyBar(leftButtonLabel, rightButtonLabel);
          if (Helper.messageLineCount > 0) {
            return true;
          }
          return false;
        }
        // Screens 30 to 49 run the simulation; screens 50 to 79 show the board paused.
        update(currentScreen >= 50);
      }
    }
    return false;
  }


    // Command 1 switches screens (unless on screen 140 or 4, or labels are not loaded); command 2 requests a redraw.
    static void handleCommand(int command)
    {
        switch (command)
        {
            case 1:
                if (Battle.currentScreen != 140 && Battle.currentScreen != 4 && Battle.labels != null)
                {
                    // Inside a game (screens 30-159) the pause menu opens. Elsewhere, screen 7
                    // waits for a key and then goes back.
                    int screenTarget = 7;
                    if (Battle.currentScreen < 160 && Battle.currentScreen >= 30)
                    {
                        screenTarget = 140;
                    }
                    dispatchCommand(screenTarget);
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
     * to the bottom corners; needs imageCache[4] loaded.
     */
    private static void drawLayout(final int layout)
    {
        GameCanvas2.resetView(0, 0, 240, 320, 0, 0);
        DrawUtil.fillRect(0, 0, 240, 320, -13318460);
        DrawUtil.drawImage(Battle.imageCache[4][4], 240 - Battle.imageCache[4][4].width >> 1, 0);
        final int middleY = centerOffset();
        DrawUtil.drawImage(Battle.imageCache[4][1], 240 - Battle.imageCache[4][1].width >> 1, middleY);
        DrawUtil.drawImage(Battle.imageCache[4][2], 0, 320 - Battle.imageCache[4][2].height);
        DrawUtil.drawImage(Battle.imageCache[4][3], 240 - Battle.imageCache[4][3].width, 320 - Battle.imageCache[4][3].height);
    }

    /**
     * Resets storageMode to 0 so that a later loadState in this mode restores every field.
     */
    static void saveGame(final int n, final String storeName)
    {
        Battle.storageMode = 0;
        GameCanvas2.saveState(storeName);
    }

    /**
     * The mode is stored in storageMode before GameCanvas2.loadState runs, and loadState below branches on it.
     */
    static void loadGame(final int mode, final String storeName)
    {
        Battle.storageMode = mode;
        GameCanvas2.loadState(storeName);
    }

    // Reads the saved game state back from the stream; only storageMode 0 restores the values.
    static void loadState(final DataInputStream dataInputStream) throws IOException
    {
        // Mode 2 sets saveExists but restores nothing; any mode other than 0 reads no bytes.
        if (2 == Battle.storageMode)
        {
            Battle.saveExists = true;
        }
        if (Battle.storageMode == 0)
        {
            // Each read mirrors one write in writeState, in the same order. Moving or adding a
            // field means changing both, or every later value loads shifted.
            for (int i = 0; i < 8; ++i)
            {
                Battle.ratingGains[i] = dataInputStream.readInt();
            }
            for (int i = 0; i < 32; ++i)
            {
                Battle.stripIcons[i] = dataInputStream.readInt();
            }
            for (int i = 0; i < 10; ++i)
            {
                Battle.dismissed[i] = dataInputStream.readInt() == 1;
            }
            Battle.pharmacyCounterTimer = dataInputStream.readInt();
            Battle.roundCount = dataInputStream.readInt();
            Battle.celebrityVisitsServed = dataInputStream.readInt();
            Battle.courseLimit = dataInputStream.readInt();
            Battle.coursesStarted = dataInputStream.readInt();
            Battle.achievementCures = dataInputStream.readInt();
            for (int i = 0; i < 10; ++i)
            {
                Battle.achieved[i] = dataInputStream.readInt() == 1;
            }
            Battle.curedDiseaseMask = dataInputStream.readInt();
            Battle.paused = (dataInputStream.readInt() == 1);
            Battle.emergencyTimer = dataInputStream.readInt();
            Battle.celebrityCountdown = dataInputStream.readInt();
            Battle.tutorialOn = (dataInputStream.readInt() == 1);
            // The tutorial block is in the stream only when the flag just read is 1.
            if (Battle.tutorialOn)
            {
                Battle.cellBs = dataInputStream.readInt();
                Battle.tutorialStage = dataInputStream.readInt();
                Battle.maintenanceTimer = dataInputStream.readInt();
                Battle.porterTimer = dataInputStream.readInt();
                Battle.receptionistTimer = dataInputStream.readInt();
                Battle.cellBv = dataInputStream.readInt();
                Battle.step20Timer = dataInputStream.readInt();
                Battle.examinationDeskTimer = dataInputStream.readInt();
                Battle.doctorTimer = dataInputStream.readInt();
                Battle.bandagingTableTimer = dataInputStream.readInt();
                Battle.step26Timer = dataInputStream.readInt();
                Battle.specialistTimer = dataInputStream.readInt();
                Battle.nurseTimer = dataInputStream.readInt();
                Battle.cellBu = dataInputStream.readInt();
                for (int i = 0; i < 2; ++i)
                {
                    Battle.timedMessageSent[i] = (dataInputStream.readInt() == 1);
                }
                // stepDone and stepHintShown alternate per index (64 ints) and must already be allocated.
                for (int i = 0; i < 32; ++i)
                {
                    Battle.stepDone[i] = (dataInputStream.readInt() == 1);
                    Battle.stepHintShown[i] = (dataInputStream.readInt() == 1);
                }
                for (int i = 0; i < 2; ++i)
                {
                    Battle.tutorialPartActive[i] = (dataInputStream.readInt() == 1);
                }
            }
            // A count, then that many records of 10 ints. The count may be at most 10, the array
            // size.
            Battle.celebrityVisitRecordCount = dataInputStream.readInt();
            for (int i = 0; i < Battle.celebrityVisitRecordCount; ++i)
            {
                for (int j = 0; j < 10; ++j)
                {
                    Battle.celebrityVisitRecords[i][j] = dataInputStream.readInt();
                }
            }
            Battle.bufferA = dataInputStream.readInt();
            Battle.actionCounter = dataInputStream.readInt();
            Battle.levelIndex = dataInputStream.readInt();
            Battle.speedSetting = dataInputStream.readInt();
            Battle.walkSpeed = dataInputStream.readInt();
            Battle.emergencyGroup = dataInputStream.readInt();
            Battle.emergencyLine = dataInputStream.readInt();
            Battle.emergencySuffix = dataInputStream.readInt();
            for (int i = 0; i < 32; ++i)
            {
                for (int j = 0; j < 8; ++j)
                {
                    // Each stat is followed by its row's treatmentKnown flag, so the flag is read
                    // eight times per disease and the last read stands.
                    Battle.diseaseStats[i][j] = dataInputStream.readInt();
                    Battle.treatmentKnown[i] = (dataInputStream.readInt() == 1);
                }
            }
            Battle.eventCount = dataInputStream.readInt();
            Battle.eventBufferLength = dataInputStream.readInt();
            // eventBuffer must be allocated and large enough for the stored length.
            for (int i = 0; i < Battle.eventBufferLength; ++i)
            {
                Battle.eventBuffer[i] = dataInputStream.readInt();
            }
            // Staff and patient rows keep their full widths, 71 and 46 ints.
            Battle.unitCount = dataInputStream.readInt();
            for (int i = 0; i < Battle.unitCount; ++i)
            {
                for (int j = 0; j < 71; ++j)
                {
                    Battle.units[i][j] = dataInputStream.readInt();
                }
            }
            Battle.patientCount = dataInputStream.readInt();
            for (int i = 0; i < Battle.patientCount; ++i)
            {
                for (int j = 0; j < 46; ++j)
                {
                    Battle.patientRecords[i][j] = dataInputStream.readInt();
                }
            }
            // leavingCount also serves as the row count for leavingPatients.
            Battle.leavingCount = dataInputStream.readInt();
            for (int i = 0; i < Battle.leavingCount; ++i)
            {
                for (int j = 0; j < 7; ++j)
                {
                    Battle.leavingPatients[i][j] = dataInputStream.readInt();
                }
            }
            Battle.dailyPatientLimit = dataInputStream.readInt();
            Battle.arrivalsToday = dataInputStream.readInt();
            Battle.patientsInDiagnosis = dataInputStream.readInt();
            Battle.patientsInTreatment = dataInputStream.readInt();
            Battle.diagnosisAdmissions = dataInputStream.readInt();
            Battle.treatmentAdmissions = dataInputStream.readInt();
            Battle.dayStartInDiagnosis = dataInputStream.readInt();
            Battle.dayStartInTreatment = dataInputStream.readInt();
            Battle.patientsLeft = dataInputStream.readInt();
            Battle.diagnosesDone = dataInputStream.readInt();
            Battle.curesTotal = dataInputStream.readInt();
            Battle.patientsCured = dataInputStream.readInt();
            Battle.patientsTurnedAway = dataInputStream.readInt();
            Battle.totalArrivals = dataInputStream.readInt();
            Battle.shots = dataInputStream.readInt();
            Battle.hits = dataInputStream.readInt();
            Battle.hospitalRating = dataInputStream.readInt();
            Battle.bestScore = dataInputStream.readInt();
            // checkScore recomputes ratingGrade and nextScoreGap from the rating and best score
            // just read, and may post a level event.
            Battle.groupCount = dataInputStream.readInt();
            checkScore();
            for (int i = 0; i < Battle.groupCount; ++i)
            {
                // Each floor's cell count comes from the cellData already loaded, not from the
                // stream, so the same map must be in place.
                for (int j = 0; j < Battle.cellData[i].length; ++j)
                {
                    for (int k = 0; k < 8; ++k)
                    {
                        Battle.cellData[i][j][k] = dataInputStream.readInt();
                    }
                    // Header field 1 sets the slot count: 12 ints per slot here, then 3 ints per
                    // slot through setPlacementAt. Header field 3 times FIELD_STRIDE sets the detail
                    // ints. With field 1 = 2 and field 3 = 3, a cell spans 8 + 24 + 6 + 18 = 56
                    // ints.
                    for (int slotInts = 12 * Battle.cellData[i][j][1], k = 0; k < slotInts; ++k)
                    {
                        Battle.cellSlots[i][j][k] = dataInputStream.readInt();
                    }
                    for (int slotCount = Battle.cellData[i][j][1], slot = 0; slot < slotCount; ++slot)
                    {
                        setPlacementAt(slot, 0, dataInputStream.readInt(), i, j);
                        setPlacementAt(slot, 1, dataInputStream.readInt(), i, j);
                        setPlacementAt(slot, 2, dataInputStream.readInt(), i, j);
                    }
                    for (int detailInts = Battle.cellData[i][j][3] * Battle.FIELD_STRIDE, k = 0; k < detailInts; ++k)
                    {
                        Battle.litterTable[i][j][k] = dataInputStream.readInt();
                    }
                }
            }
            Battle.clockSeconds = dataInputStream.readInt();
            Battle.clockMinute = dataInputStream.readInt();
            Battle.clockHour = dataInputStream.readInt();
            Battle.calendarDay = dataInputStream.readInt();
            Battle.calendarMonth = dataInputStream.readInt();
            Battle.calendarYear = dataInputStream.readInt();
            Battle.clockTicks = dataInputStream.readInt();
            Battle.dayNumber = dataInputStream.readInt();
            Battle.freePlayDay = dataInputStream.readInt();
            Battle.frameDelta = dataInputStream.readInt();
            for (int i = 0; i < 32; ++i)
            {
                Battle.cureCounts[i] = dataInputStream.readInt();
                Battle.yesterdayCures[i] = dataInputStream.readInt();
            }
            for (int i = 0; i < 6; ++i)
            {
                Battle.todayMoney[i] = dataInputStream.readInt();
                Battle.yesterdayMoney[i] = dataInputStream.readInt();
            }
            Battle.cureIncome = dataInputStream.readInt();
            Battle.budget = dataInputStream.readInt();
            Battle.todayIncome = dataInputStream.readInt();
            Battle.todayExpenses = dataInputStream.readInt();
            Battle.graphMin = dataInputStream.readInt();
            Battle.graphMax = dataInputStream.readInt();
            for (int i = 0; i < Battle.ratingChanges.length; ++i)
            {
                Battle.ratingChanges[i] = dataInputStream.readInt();
            }
            for (int i = 0; i < Battle.ratingHistory.length; ++i)
            {
                Battle.ratingHistory[i] = dataInputStream.readInt();
            }
            // updateTotals rebuilds salaryTotal and todayMoney[4] from the loaded staff.
            updateTotals();
            // The last two ints are the floor and cell shown at save time, and the board opens
            // there.
            Helper.loadBoard(dataInputStream.readInt(), dataInputStream.readInt());
        }
    }
  
  // Writes the game state to the stream; nothing is written while saving is locked.
  static void writeState(final DataOutputStream dataOutputStream)
  throws IOException {
    // saveGame sets mode 0 before GameCanvas2.saveState calls this.
    if (storageMode == 0) {
      for (int i = 0; i < 8; i++) {
        dataOutputStream.writeInt(ratingGains[i]);
      }
      for (int i = 0; i < 32; i++) {
        dataOutputStream.writeInt(stripIcons[i]);
      }
      for (int i = 0; i < 10; i++) {
        dataOutputStream.writeInt(dismissed[i] ? 1 : 0);
      }
      dataOutputStream.writeInt(pharmacyCounterTimer);
      dataOutputStream.writeInt(roundCount);
      dataOutputStream.writeInt(celebrityVisitsServed);
      dataOutputStream.writeInt(courseLimit);
      dataOutputStream.writeInt(coursesStarted);
      dataOutputStream.writeInt(achievementCures);
      for (int i = 0; i < 10; i++) {
        dataOutputStream.writeInt(achieved[i] ? 1 : 0);
      }
      dataOutputStream.writeInt(curedDiseaseMask);
      dataOutputStream.writeInt(paused ? 1 : 0);
      dataOutputStream.writeInt(emergencyTimer);
      dataOutputStream.writeInt(celebrityCountdown);
      dataOutputStream.writeInt(tutorialOn ? 1 : 0);
      if (tutorialOn) {
        dataOutputStream.writeInt(cellBs);
        dataOutputStream.writeInt(tutorialStage);
        dataOutputStream.writeInt(maintenanceTimer);
        dataOutputStream.writeInt(porterTimer);
        dataOutputStream.writeInt(receptionistTimer);
        dataOutputStream.writeInt(cellBv);
        dataOutputStream.writeInt(step20Timer);
        dataOutputStream.writeInt(examinationDeskTimer);
        dataOutputStream.writeInt(doctorTimer);
        dataOutputStream.writeInt(bandagingTableTimer);
        dataOutputStream.writeInt(step26Timer);
        dataOutputStream.writeInt(specialistTimer);
        dataOutputStream.writeInt(nurseTimer);
        dataOutputStream.writeInt(cellBu);
        for (int i = 0; i < 2; i++) {
          dataOutputStream.writeInt(timedMessageSent[i] ? 1 : 0);
        }
        for (int i = 0; i < 32; i++) {
          // Each pair is interleaved per index, so 32 pairs make 64 ints; both arrays must hold at
          // least 32 entries when tutorialOn is true.
          dataOutputStream.writeInt(stepDone[i] ? 1 : 0);
          dataOutputStream.writeInt(stepHintShown[i] ? 1 : 0);
        }
        for (int i = 0; i < 2; i++) {
          dataOutputStream.writeInt(tutorialPartActive[i] ? 1 : 0);
        }
      }
      // Only the records in use are written.
      dataOutputStream.writeInt(celebrityVisitRecordCount);
      for (int i = 0; i < celebrityVisitRecordCount; i++) {
        for (int j = 0; j < 10; j++) {
          dataOutputStream.writeInt(celebrityVisitRecords[i][j]);
        }
      }
      dataOutputStream.writeInt(bufferA);
      dataOutputStream.writeInt(actionCounter);
      dataOutputStream.writeInt(levelIndex);
      dataOutputStream.writeInt(speedSetting);
      dataOutputStream.writeInt(walkSpeed);
      dataOutputStream.writeInt(emergencyGroup);
      dataOutputStream.writeInt(emergencyLine);
      dataOutputStream.writeInt(emergencySuffix);
      for (int i = 0; i < 32; i++) {
        for (int j = 0; j < 8; j++) {
          dataOutputStream.writeInt(diseaseStats[i][j]);
          // treatmentKnown[i] is written again with each of the eight stats in its row, so this section is
          // always 32 * 8 * 2 = 512 ints.
          dataOutputStream.writeInt(treatmentKnown[i] ? 1 : 0);
        }
      }
      dataOutputStream.writeInt(eventCount);
      dataOutputStream.writeInt(eventBufferLength);
      for (int i = 0; i < eventBufferLength; i++) {
        dataOutputStream.writeInt(eventBuffer[i]);
      }
      dataOutputStream.writeInt(unitCount);
      for (int i = 0; i < unitCount; i++) {
        for (int j = 0; j < 70 + 1; j++) {
          dataOutputStream.writeInt(units[i][j]);
        }
      }
      dataOutputStream.writeInt(patientCount);
      for (int i = 0; i < patientCount; i++) {
        for (int j = 0; j < 45 + 1; j++) {
          dataOutputStream.writeInt(patientRecords[i][j]);
        }
      }
      dataOutputStream.writeInt(leavingCount);
      for (int i = 0; i < leavingCount; i++) {
        for (int j = 0; j < 7; j++) {
          dataOutputStream.writeInt(leavingPatients[i][j]);
        }
      }
      dataOutputStream.writeInt(dailyPatientLimit);
      dataOutputStream.writeInt(arrivalsToday);
      dataOutputStream.writeInt(patientsInDiagnosis);
      dataOutputStream.writeInt(patientsInTreatment);
      dataOutputStream.writeInt(diagnosisAdmissions);
      dataOutputStream.writeInt(treatmentAdmissions);
      dataOutputStream.writeInt(dayStartInDiagnosis);
      dataOutputStream.writeInt(dayStartInTreatment);
      dataOutputStream.writeInt(patientsLeft);
      dataOutputStream.writeInt(diagnosesDone);
      dataOutputStream.writeInt(curesTotal);
      dataOutputStream.writeInt(patientsCured);
      dataOutputStream.writeInt(patientsTurnedAway);
      dataOutputStream.writeInt(totalArrivals);
      dataOutputStream.writeInt(shots);
      dataOutputStream.writeInt(hits);
      dataOutputStream.writeInt(hospitalRating);
      dataOutputStream.writeInt(bestScore);
      // Each cell writes 8 header ints, then 12 slot ints per item (n = cellData[i][j][1]), then 3
      // getPlacementAt values per item, then FIELD_STRIDE detail ints per cellData[i][j][3]. For
      // example, n = 2 and [3] = 3 with FIELD_STRIDE 6 give 8 + 24 + 6 + 18 = 56 ints.
      dataOutputStream.writeInt(groupCount);
      for (int i = 0; i < groupCount; i++) {
        for (int j = 0; j < cellData[i].length; j++) {
          for (int k = 0; k < 8; k++) {
            dataOutputStream.writeInt(cellData[i][j][k]);
          }
          int slotInts = 12 * cellData[i][j][1];
          for (int k = 0; k < slotInts; k++) {
            dataOutputStream.writeInt(cellSlots[i][j][k]);
          }
          int slotCount = cellData[i][j][1];
          for (int slot = 0; slot < slotCount; slot++) {
            dataOutputStream.writeInt(getPlacementAt(slot, 0, i, j));
            dataOutputStream.writeInt(getPlacementAt(slot, 1, i, j));
            dataOutputStream.writeInt(getPlacementAt(slot, 2, i, j));
          }
          int detailInts = cellData[i][j][3] * FIELD_STRIDE;
          for (int k = 0; k < detailInts; k++) {
            dataOutputStream.writeInt(litterTable[i][j][k]);
          }
        }
      }
      dataOutputStream.writeInt(clockSeconds);
      dataOutputStream.writeInt(clockMinute);
      dataOutputStream.writeInt(clockHour);
      dataOutputStream.writeInt(calendarDay);
      dataOutputStream.writeInt(calendarMonth);
      dataOutputStream.writeInt(calendarYear);
      dataOutputStream.writeInt(clockTicks);
      dataOutputStream.writeInt(dayNumber);
      dataOutputStream.writeInt(freePlayDay);
      dataOutputStream.writeInt(frameDelta);
      for (int i = 0; i < 32; i++) {
        dataOutputStream.writeInt(cureCounts[i]);
        dataOutputStream.writeInt(yesterdayCures[i]);
      }
      for (int i = 0; i < 6; i++) {
        dataOutputStream.writeInt(todayMoney[i]);
        dataOutputStream.writeInt(yesterdayMoney[i]);
      }
      dataOutputStream.writeInt(cureIncome);
      dataOutputStream.writeInt(budget);
      dataOutputStream.writeInt(todayIncome);
      dataOutputStream.writeInt(todayExpenses);
      dataOutputStream.writeInt(graphMin);
      dataOutputStream.writeInt(graphMax);
      for (int i = 0; i < ratingChanges.length; i++) {
        dataOutputStream.writeInt(ratingChanges[i]);
      }
      for (int i = 0; i < ratingHistory.length; i++) {
        dataOutputStream.writeInt(ratingHistory[i]);
      }
      // The shown floor and cell end the stream.
      dataOutputStream.writeInt(currentFloor);
      dataOutputStream.writeInt(currentRoom);
      // After the first save the main menu starts at Continue and New game asks first (165).
      if (!saveExists) {
        setSaveExists(true);
        saveExists = true;
      }
    }
  }
  
  /**
   * Re-enters the board, then runs command 51 and grade menu 135, each pushing the screen before
   * it.
   */
  private static void initTables() {
    dispatchCommand(30);
    dispatchCommand(51);
    dispatchCommand(135);
  }
  
  /**
   * Runs at the start of every command except 9999. It requests redraws of menus, HUD and board,
   * clears the tutorial's marked room, and drops pending key presses so the new screen does not
   * act on the press that opened it.
   */
  static void resetFlags() {
    needsRedraw = true;
    hudDirty = true;
    forceRedraw = true;
    markedRoom = -1;
    GameCanvas2.newKeys = 0;
  }
  
  /**
   * Loads each image only once; a slot that is already set is kept, even if imageName names a
   * different image.
   */
  static void cacheEntry(final int set, final int index, final String imageName) {
    if (Battle.imageCache[set][index] == null) {
      Battle.imageCache[set][index] = GameCanvas2.loadImage(imageName);
    }
  }
    static int actionsLeft = 0;

    /**
     * Switches screens. It first runs the command's own side effect, and some commands return
     * there without changing screen. It then goes back to the command if history already holds it,
     * or pushes the current screen and makes the command current. Last, it sets up the menu being
     * opened, mostly by writing header column 4, the disabled-entry mask. While replaying, history
     * pops instead of pushing.
     */
    static void dispatchCommand(int command) {
        if (command == 9999) {
            currentScreen = command;
            return;
        }
        resetFlags();
        int prev = currentScreen;
        // Music 0 starts on entering the 160+ menus from a game screen, except from 140 or 12 into
        // 162. It also starts on going from 162 to 161 outside a replay. Leaving those menus stops
        // it when sound is on.
        if (command >= 160) {
            if (prev == 162 && command == 161 && !replaying) {
                Helper.playMusic(0);
            }
            if (prev < 160 && !(prev == 140 && command == 162) && !(prev == 12 && command == 162)) {
                Helper.playMusic(0);
            }
        } else if (prev >= 160 && command != 0) {
            if (GameCanvas2.soundEnabled) {
                Helper.stopMusic(0);
            }
        }

        // Commands that act without becoming a screen return from this switch; the rest go on to
        // the history step.
        switch (command) {
            case 0: goBack();      return;
            // Shows a staff member on the board. roomTargets is set after command 30 so that
            // activateEntry reads this single target, and focusOn keeps that queue.
            case 55:
                dispatchCommand(30);
                roomTargets[0][0] = 1;
                roomTargets[0][1] = selectedUnit;
                roomTargetCount = 1;
                activateEntry(0);
                focusOn(units[selectedUnit][0], units[selectedUnit][1], true);
                return;
            case 56: {
                if (tutorialOn) markStep(27, false);
                // selectedUnit must be settled before start is computed. From screen 155 it is
                // taken from selectedTarget and the board is reset through command 30. Otherwise,
                // command 81 runs first.
                if (currentScreen == 155) {
                    selectedUnit = selectedTarget;
                    dispatchCommand(30);
                } else {
                    dispatchCommand(81);
                }
                // 43200 is 720 minutes of 60 seconds, the 9:00 to 21:00 day. Field 67 gets
                // (activeSlot + 1) days away, and field 64 gains start days of training. At level
                // 1 with row 0, start is 1, which means one day away and one level gained on
                // return.
                int start = activeSlot + 2 - units[selectedUnit][35];
                int index = selectedUnit;
                int x = units[index][0];
                int y = units[index][1];
                units[index][67] = (start + units[index][35] - 1) * 720 * 60;
                units[index][64] += start * 720 * 60;
                int slot;
                // The staff member leaves any station, and a cleaner drops its litter target. It
                // then waits at floor 1, cell 0 with action 5 until field 67 runs out.
                if ((slot = units[index][7]) >= 0) {
                    releaseUnitAt(x, y, slot);
                }
                if (units[index][21] == 2) units[index][6] = -1;
                units[index][0] = 1;
                units[index][1] = 0;
                setUnitAction(units[index], 5);
                dispatchCommand(30);
                return;
            }
            case 58:  Helper.startTeamCourse(); return;
            // Disables grade rows from tierTable[levelIndex] + 1 to the last. Level 0 leaves grade
            // 1 only, and level 3 leaves grades 1 and 2.
            case 135: setRangeMask(135, tierTable[levelIndex] + 1, -1); break;
            case 14:  setSound(!GameCanvas2.soundEnabled); return;
            case 30:  GameLogic.instance.refreshRoomQueue(); break;
            case 20: {
                try {
                    if (Helper.backgroundImage == null) Helper.backgroundImage = Image.createImage("/last.png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                Helper.beginPaging();
                break;
            }
            case 151: {
                int pending = selectedTarget;
                if (tutorialOn) {
                    if (!stepDone[18]) { showSelectable(151, -1, -1, -1); break; }
                    if (pending >= 2 && !stepDone[31]) { showSelectable(151, -1, -1, -1); break; }
                    if (actionsLeft <= 0) { showSelectable(151, -1, 27, 89); break; }
                    if (stepDone[26] && !stepDone[31]) { showSelectable(151, -1, -1, 94); break; }
                }
                // Outside those tutorial cases, a row with command 94 is disabled when the unit is
                // not linked. A row with command 89 is disabled when it has a partner in field 60.
                // In the tutorial, rows 155 and 153 stay disabled until steps 24 and 2.
                int panel = findStage(151);
                menuStages[panel][0][4] = 0;
                boolean linked = isLinked(pending);
                int row = 1;
                int bit = 1;
                while (row < menuStages[panel].length) {
                    if (menuStages[panel][row][1] == 94 && !linked) {
                        menuStages[panel][0][4] = menuStages[panel][0][4] + bit;
                    }
                    if (menuStages[panel][row][1] == 89 && units[pending][60] != -1) {
                        menuStages[panel][0][4] = menuStages[panel][0][4] + bit;
                    }
                    if (tutorialOn && (menuStages[panel][row][1] == 155 || menuStages[panel][row][1] == 153)
                            && (!stepDone[24] || !stepDone[2])) {
                        menuStages[panel][0][4] = menuStages[panel][0][4] + bit;
                    }
                    row++;
                    bit <<= 1;
                }
                break;
            }
            // Remembers the screen under the pause menu.
            case 140: screenBeforePause = currentScreen; GameCanvas2.frameDone = true; break;
            case 81:
                if (currentScreen == 151) listedUnits[activeSlot] = selectedTarget;
                break;
            case 91: GameLogic.resetCursor(); break;
            // Course rows are all open at level 1 or below. Otherwise rows 0 to min(level - 2, 2)
            // are disabled, so level 3 loses rows 0 and 1.
            case 155: {
                int pending = selectedTarget;
                if (units[pending][35] <= 1) {
                    enableAllEntries(155);
                } else {
                    setRangeMask(155, 0, Math.min(units[pending][35] - 2, 2));
                }
                break;
            }
            // Cycles speed 0 to 1 to 2 to 0, with frameDelta 30, 60, 120 and walkSpeed 6, 12, 24.
            // It returns without changing screen.
            case 15:
                if (speedSetting == 0) { speedSetting = 1; frameDelta = 10*6; walkSpeed = 12; return; }
                if (speedSetting == 1) { speedSetting = 2; frameDelta = 10*12; walkSpeed = 24; return; }
                if (speedSetting == 2) {
                    speedSetting = 0;
                    frameDelta = 30 * 1;
                    walkSpeed = 1 * 6;
                    if (frameDelta <= 0) frameDelta = 1;
                    if (walkSpeed <= 0) walkSpeed = 1;
                }
                return;
            case 94: activeSlot = units[selectedTarget][69]; break;
            case 7: GameCanvas2.frameDone = true; break;
            case 83: Helper.openHelp(); GameCanvas2.frameDone = true; break;
            // The slot menu starts at entry 1 unless the room is of type 1 or 2. In the tutorial,
            // the row with command 60 stays disabled until the maintenance timer starts, and the
            // row with 52 stays disabled during part 1.
            case 150: {
                int kind = cellData[currentFloor][currentRoom][0];
                int panel = findStage(150);
                menuStages[panel][0][2] = 0;
                menuStages[panel][0][4] = 0;
                menuStages[panel][0][3] = -1;
                if (kind != 1 && kind != 2) menuStages[panel][0][2] = 1;
                if (tutorialOn) {
                    int bit = 1;
                    int row = 1;
                    while (row < menuStages[panel].length) {
                        if (menuStages[panel][row][1] == 60 && maintenanceTimer <= 0) menuStages[panel][0][4] = menuStages[panel][0][4] + bit;
                        if (tutorialPartActive[0] && menuStages[panel][row][1] == 52) menuStages[panel][0][4] = menuStages[panel][0][4] + bit;
                        row++;
                        bit <<= 1;
                    }
                }
                break;
            }
        }

        // A command already in history counts as going back. The stack is cut to it and goBack
        // re-enters it, so opening a screen lower in the stack returns there without a loop.
        if (!replaying) {
            for (int idx = 0; idx <= historyDepth; idx++) {
                if (history[idx] == command) { historyDepth = idx; goBack(); return; }
            }
        }

        stateChanged = true;
        switch (command) {
            case 3:
            case 2:
            case 161:
                GameCanvas2.frameDone = true; break;
            // Entering the splash resets its counters.
            case 1:
                stateChanged = false; loadStep = 0; lastKeyA = -1L; tickCount = 0; frameLimit = 0; break;
        }

        // Screen 7 is never pushed, so leaving the next screen goes past it.
        if (replaying) historyDepth--;
        else if (currentScreen != 7) { historyDepth++; history[historyDepth] = currentScreen; }
        // Going from screen 162 to the main menu saves first, but only when a save already exists.
        if (currentScreen == 162 && command == 161 && saveExists) saveGame(0, "8bithospv14");
        currentScreen = command;

        // Commands 170 and above look up their variant by the second column of dialogTitles.
        // So 171 gives 0, 170 gives 1 and 172 gives 2, and any other value gives -1.
        if (command >= 170) {
            stateChanged = false;
            Helper.beginPaging();
            int idx = 0, found = -1;
            while (idx < dialogTitles.length) {
                if (dialogTitles[idx][1] == currentScreen) { found = idx; break; }
                idx++;
            }
            shownTextPage = found;
            return;
        }

        // Full menus look up their stage and start with no selection. The main menu, as the root,
        // empties the history.
        if (currentScreen >= 160) {
            stateChanged = false;
            activeSlot = 0;
            if (currentScreen == 161) historyDepth = -1;
            currentStage = findStage(currentScreen);
            activeSlot = -1;
            return;
        }

        if (currentScreen >= 30) {
            screens: switch (currentScreen) {
                // Entries 0 and 1 of menu 102 are disabled by bits 1 and 2. Entry 1 is also
                // disabled when there is no staff.
                case 102: {
                    int panel = findStage(102);
                    int enableA = 0, enableB = 0;
                    if (tutorialOn) {
                        if (tutorialPartActive[0]) { enableA = 0; enableB = 1; }
                        if (tutorialPartActive[1]) { enableA = 1; enableB = 0; }
                        if (stepDone[26] && !stepDone[31]) { enableA = 1; enableB = 0; }
                    }
                    if (unitCount <= 0) enableB = 1;
                    menuStages[panel][0][4] = 0;
                    if (enableA != 0) menuStages[panel][0][4] = menuStages[panel][0][4] | 1;
                    if (enableB != 0) menuStages[panel][0][4] = menuStages[panel][0][4] | 2;
                    break;
                }
                case 137: {
                    int flagA = 0, flagB = 0;
                    if (tutorialOn) {
                        if (stepDone[17] && !stepDone[19]) flagA = 1;
                        if (stepDone[26] && !stepDone[31]) flagB = 1;
                    }
                    menuStages[5][0][2] = 0;
                    menuStages[5][0][4] = 0;
                    menuStages[5][0][3] = unitCount - 1;
                    // order is the same array as listedUnits, so sorting order reorders listedUnits in
                    // place. The rows built below read back the sorted ids.
                    int[] order = listedUnits; int count = unitCount;
                    int p = 0, q = 0;
                    while (p < count) { order[p] = q; p++; q++; }
                    // insertion sort of the unit order by their two label keys
                    for (int pos = 1; pos < count; pos++) {
                        int j = pos;
                        int keyA = 77 + units[order[pos]][32];
                        int keyB = units[order[pos]][31];
                        for (; j > 0; j--) {
                            int ka = 77 + units[order[j-1]][32];
                            int kb = units[order[j-1]][31];
                            int compareTo;
                            // A unit stops right after the first earlier unit whose key is
                            // smaller. The list therefore ends ascending by labels[57][77 + field
                            // 32], then by labels[57][field 31].
                            if ((compareTo = labels[57][ka].compareTo(labels[57][keyA])) < 0
                                || compareTo == 0 && labels[57][kb].compareTo(labels[57][keyB]) < 0) {
                                break;
                            }
                        }
                        if (j < pos) {
                            int tmp = order[pos];
                            System.arraycopy(order, j, order, j+1, pos-j);
                            order[j] = tmp;
                        }
                    }
                    int index = 0, row = 1;
                    while (index < unitCount) {
                        int id = listedUnits[index];
                        menuStages[5][row][0] = 57;
                        menuStages[5][row][1] = 81;
                        menuStages[5][row][2] = 0;
                        // Row flag bit 1 (a problem) picks the font in drawOptions. Bit 2 disables
                        // the row, here for tutorial limits and for staff away on a course.
                        if (hasProblem(id)) menuStages[5][row][2] |= 1;
                        if (flagA != 0 && menuStages[5][row][2] == 0) menuStages[5][row][2] |= 2;
                        if (flagB != 0 && id >= 2) menuStages[5][row][2] |= 2;
                        if (units[id][67] > 0) menuStages[5][row][2] |= 2;
                        index++; row++;
                    }
                    break;
                }
                case 32:
                    // Buying runs only when the row is chosen, not on replay, and returns without
                    // changing screen.
                    if (!replaying) { GameLogic.buyEquipment(); return; }
                    break;
                // After the sale, resetRoom returns the whole room to its default type and moves
                // out its patients and staff. Command 51 then leads back to the board.
                case 52: sellEquipment(selectedTarget); resetRoom(currentFloor, currentRoom); dispatchCommand(51); break;
                case 60: {
                    int pending = selectedTarget;
                    int message = 67;
                    dispatchCommand(30);
                    // A slot at full condition (100) gives message 67. Otherwise repair state 0
                    // with a free type 1 unit (not on a course) becomes state 1 and leaves the
                    // switch with no message. The other cases give messages 66, 63, 64 or 65.
                    if (cellSlots[currentFloor][currentRoom][1 + pending * 12] != 100) {
                        int mode;
                        if ((mode = cellData[currentFloor][currentRoom][6]) == 0) {
                            message = 66;
                            for (int idx = 0; idx < unitCount; idx++) {
                                if (units[idx][67] <= 0 && units[idx][21] == 1) {
                                    cellData[currentFloor][currentRoom][6] = 1;
                                    break screens;
                                }
                            }
                        }
                        if (mode == 1) message = 63;
                        if (mode == 3) message = 64;
                        if (mode == 2) message = 65;
                    }
                    Helper.queueMessage(message);
                    break;
                }
                case 84: GameLogic.showUnreadNews(); break;
                case 89: GameLogic.collectRelations(); break;
                case 108:
                    if (!replaying) {
                        GameLogic.instance.prepareHiring();
                        dispatchCommand(82);
                    }
                    return;
                case 90: GameLogic.instance.openDiseaseList(); break;
                case 80: Helper.openStatusScreen(); break;
                case 81:
                    if (!replaying) GameLogic.openStaffPages();
                    break;
                case 104:
                    if (!replaying) GameLogic.chooseEquipment();
                    break;
                case 101: {
                    unitClass = 50; listFloor = currentFloor; countRoomTypes(currentFloor);
                    int panel = findStage(101);
                    menuStages[panel][0][2] = 0;
                    pendingCost = 0;
                    int row = 1, count = 0;
                    // Types 3, 4 and 5 are counted in the row of type 2, and types 1 and 2 always
                    // get a row. Type 9 gets no row, nor does type 8 when unitClass is 50. Header
                    // column 3 ends as the last entry index.
                    for (int k = 0; k < 10; k++) {
                        int amount = roomTypeCounts[k];
                        if (k == 3 || k == 4 || k == 5) continue;
                        if (k == 2) amount = roomTypeCounts[3] + roomTypeCounts[4] + roomTypeCounts[5] + roomTypeCounts[2];
                        if (k == 9) continue;
                        if (unitClass == 50 && k == 8) continue;
                        if (amount > 0 || k == 1 || k == 2) {
                            menuStages[panel][row][0] = cellTypeNames[k];
                            menuStages[panel][row][1] = 106;
                            if (k == 0) {
                                menuStages[panel][row][1] = 53;
                                if (unitClass == 50) menuStages[panel][row][1] = 76;
                            }
                            // rowRoomTypes maps each shown row, starting at 0, back to its item type.
                            // Case 106 reads it through activeSlot.
                            rowRoomTypes[count] = k; row++; count++;
                        }
                    }
                    menuStages[panel][0][3] = row - 2;
                    break;
                }
                case 109: {
                    // Each of three menus starts with its four entries disabled (mask 15). It then
                    // enables those whose staff type, or field 22 value, someone on staff has. The
                    // screen then becomes 130 directly.
                    int panel1 = findStage(136);
                    menuStages[panel1][0][4] = 15;
                    for (int k = 0; k < unitCount; k++) {
                        if (units[k][21] == 7) menuStages[panel1][0][4] &= ~1;
                        if (units[k][21] == 4) menuStages[panel1][0][4] &= ~2;
                        if (units[k][21] == 9) menuStages[panel1][0][4] &= ~4;
                        if (units[k][21] == 8) menuStages[panel1][0][4] &= ~8;
                    }
                    int panel2 = findStage(110);
                    menuStages[panel2][0][4] = 15;
                    for (int k = 0; k < unitCount; k++) {
                        if (units[k][21] == 0) menuStages[panel2][0][4] &= ~1;
                        if (units[k][21] == 1) menuStages[panel2][0][4] &= ~2;
                        if (units[k][21] == 2) menuStages[panel2][0][4] &= ~4;
                        if (units[k][21] == 3) menuStages[panel2][0][4] &= ~8;
                    }
                    int panel3 = findStage(130);
                    menuStages[panel3][0][4] = 15;
                    for (int k = 0; k < unitCount; k++) {
                        if (units[k][22] == 2) menuStages[panel3][0][4] &= ~2;
                        if (units[k][22] == 0) menuStages[panel3][0][4] &= ~1;
                        if (units[k][22] == 1) menuStages[panel3][0][4] &= ~1;
                    }
                    currentScreen = 130;
                    break;
                }
                case 138: {
                    countRoomTypes(currentFloor);
                    int panel = findStage(138);
                    menuStages[panel][0][4] = 0;
                    // Building a type 1 room is disabled at 8 such rooms, and a type 2-5 room at
                    // 23. The tutorial also disables each until its step is done and its stage
                    // reached.
                    int ok1 = roomTypeCounts[1] < 8 ? 1 : 0;
                    if (tutorialOn && (!stepDone[3] || tutorialStage != 0 && tutorialStage < 2)) ok1 = 0;
                    if (ok1 == 0) menuStages[panel][0][4]++;
                    int ok2 = roomTypeCounts[2] + roomTypeCounts[3] + roomTypeCounts[4] + roomTypeCounts[5] < 23 ? 1 : 0;
                    if (tutorialOn && (!stepDone[4] || tutorialStage != 1 && tutorialStage < 2)) ok2 = 0;
                    if (ok2 == 0) menuStages[panel][0][4] += 2;
                    break;
                }
                case 100:
                    // Menu 100 replaces the top of history with the board, so back from it returns
                    // to 30. updateTutorial then sets its mask.
                    if (!replaying) history[historyDepth] = 30;
                    updateTutorial();
                    break;
                case 105: {
                    // The row picked in grade menu 135 gives the level. Each object of the room's
                    // type becomes a row when canPlace allows it at its buy level; for type 2 only
                    // objects of that tier qualify.
                    int level = activeSlot + 1;
                    int category = cellData[currentFloor][currentRoom][0];
                    chosenLevel = level;
                    menuStages[3][0][2] = 0;
                    int row = 1, lastIndex = -1;
                    menuStages[3][0][4] = 0;
                    for (int k = 0; k < categoryItems[category].length; k++) {
                        int unit = categoryItems[category][k];
                        menuStages[3][row][0] = Tables.objectNames[unit];
                        menuStages[3][row][1] = 104;
                        if (category != 2 || Tables.tiers[unit] + 1 == level) {
                            boolean autoSel = hasFlag(unit, diagnosisKinds);
                            int slotLevel = findBuyLevel(unit, currentFloor, currentRoom, false, false);
                            if (autoSel) slotLevel = level;
                            if (canPlace(unit, slotLevel)) {
                                // candidateItems and candidateLevels hold 24 entries, so at most 24
                                // placeable candidates fit. The disabled bit uses the candidate
                                // index, not the row.
                                lastIndex++;
                                candidateItems[lastIndex] = k;
                                candidateLevels[lastIndex] = slotLevel - 1;
                                int flag = 0;
                                if (autoSel) candidateLevels[lastIndex] = level - 1;
                                if (slotLevel > 0) {
                                    // debtLimits is negative, so subtracting it raises the
                                    // allowance. For example, a budget of 5000 at levelIndex 5
                                    // allows costs up to 25000. levelIndex must stay within 0..11
                                    // to be valid for both tierTable and debtLimits.
                                    flag = Tables.costs[unit][slotLevel - 1] <= budget - debtLimits[levelIndex] ? 1 : 0;
                                }
                                if (tutorialOn) {
                                    if (tutorialStage == 0 && (unit != 1 || !stepDone[3])) flag = 0;
                                    if (tutorialStage == 1 && (unit != 24 || !stepDone[4])) flag = 0;
                                }
                                if (flag == 0) menuStages[3][0][4] += 1 << lastIndex;
                                row++;
                            }
                        }
                    }
                    // At least one row is kept, so header column 3 never goes below 0.
                    if (row < 2) row = 2;
                    menuStages[3][0][3] = row - 2;
                    break;
                }
                case 134:
                    if (!replaying) {
                        // Lists the floor's equipped rooms of the chosen type, counting types 3-5
                        // as type 2, whose grade matches the row picked in menu 106. Their cells
                        // go into roomsByType.
                        int tierValue = listedRoomType; int level = activeSlot + 1;
                        menuStages[4][0][2] = 0;
                        int row = 1; moveCount = 0;
                        for (int k = 0; k < cellData[currentFloor].length; k++) {
                            int unitType;
                            boolean match = (unitType = cellData[currentFloor][k][0]) == tierValue;
                            if (tierValue == 2) match = (match || unitType == 3 || unitType == 5 || unitType == 4);
                            if (match && cellData[currentFloor][k][1] > 0) {
                                int rank = cellSlots[currentFloor][k][2];
                                if (tierValue == 2) {
                                    rank = Tables.tiers[cellSlots[currentFloor][k][0]] + 1;
                                }
                                if (rank == level) {
                                    roomsByType[tierValue][row-1] = k;
                                    menuStages[4][row][0] = -1;
                                    menuStages[4][row][1] = 54;
                                    if (unitClass == 50) menuStages[4][row][1] = 50;
                                    row++;
                                }
                            }
                        }
                        menuStages[4][0][3] = Math.max(row-2, menuStages[4][0][2]);
                    }
                    break;
                case 106:
                    if (!replaying) {
                        // Types 1 and 2 get four grade rows, each disabled when no room of that
                        // grade exists. Other types get one row per room.
                        int type; listedRoomType = type = rowRoomTypes[activeSlot];
                        menuStages[1][0][4] = 0; menuStages[1][0][2] = 0;
                        int col = 1, count = 0; moveCount = 0;
                        if (type == 2 || type == 1) {
                            rowRoomTypes[0] = type;
                            for (int j = 0; j < 4; j++) {
                                menuStages[1][col][0] = 166;
                                if (type == 1) menuStages[1][col][0] = 170;
                                menuStages[1][col][0] += j;
                                menuStages[1][col][1] = 134;
                                int tier = j + 1; int k = 0, found = 0;
                                while (k < cellData[currentFloor].length) {
                                    int unitType;
                                    boolean match = (unitType = cellData[currentFloor][k][0]) == type;
                                    if (type == 2) match = (match || unitType == 3 || unitType == 5 || unitType == 4);
                                    if (match && cellData[currentFloor][k][1] > 0) {
                                        int rank = cellSlots[currentFloor][k][2];
                                        if (type == 2) {
                                            rank = Tables.tiers[cellSlots[currentFloor][k][0]] + 1;
                                        }
                                        if (rank == tier) { found = 1; break; }
                                    }
                                    k++;
                                }
                                if (found == 0) menuStages[1][0][4] |= (1 << (col - 1));
                                col++;
                            }
                            menuStages[1][0][3] = Math.max(col - 2, menuStages[1][0][2]);
                        } else {
                            for (int j = 0; j < roomTypeCounts[type]; j++) {
                                menuStages[1][col][0] = -1;
                                menuStages[1][col][1] = 54;
                                if (unitClass == 50) menuStages[1][col][1] = 50;
                                col++;
                            }
                            menuStages[1][0][3] = Math.max(col - 2, menuStages[1][0][2]);
                        }
                    }
                    break;
                case 107: {
                    int disable = 0;
                    int cat = cellData[currentFloor][currentRoom][0];
                    // Placement rows stay open only while the room holds no object (addEquipment takes
                    // one paid object per room) and one of its kinds can be placed. Otherwise every
                    // row whose target is 135 gets its bit set.
                    if (shownSlotCount < 1) {
                        for (int k = 0; k < categoryItems[cat].length; k++) {
                            int unit;
                            if (hasFlag(unit = categoryItems[cat][k], diagnosisKinds)) { disable = 1; break; }
                            if (canPlace(unit, findBuyLevel(unit, currentFloor, currentRoom, false, false))) { disable = 1; break; }
                        }
                    }
                    // hospitalMenuStage must already hold a valid panel index here; its initial -1 does
                    // not.
                    int hospitalPanel = hospitalMenuStage;
                    for (int k = 1; k < menuStages[hospitalPanel].length; k++) {
                        if (menuStages[hospitalPanel][k][1] == 135) {
                            int bit = 1 << (k - 1);
                            menuStages[hospitalPanel][0][4] &= ~bit;
                            if (disable == 0) menuStages[hospitalPanel][0][4] |= bit;
                        }
                    }
                    int panel = findStage(107);
                    for (int k = 1; k < menuStages[panel].length; k++) {
                        if (menuStages[panel][k][1] == 135) {
                            int bit = 1 << (k - 1);
                            menuStages[panel][0][4] &= ~bit;
                            if (disable == 0) menuStages[panel][0][4] |= bit;
                        }
                    }
                    break;
                }
                // Dismisses the staff member chosen on the board.
                case 153: removeUnit(selectedTarget); break;
            }
            // Every menu screen from 100 on, including those set up above, gets its stage and
            // starts with no selection.
            if (currentScreen >= 100) {
                stateChanged = false;
                activeSlot = 0;
                if (currentScreen == 161) historyDepth = -1;
                currentStage = findStage(currentScreen);
                activeSlot = -1;
            }
        }
    }

	/**
	 * Returns to the screen on top of history by re-dispatching it with replaying set, which pops
	 * it. The main menu (161) goes to screen 163 instead. Screen 131 drops one extra level, and
	 * menus 160-169 restore their saved selection. On any screen but 161, history must not be
	 * empty.
	 */
	static void goBack()
	{
		if(currentScreen == 161)
		{
			try
			{
				if(Helper.backgroundImage == null)
					Helper.backgroundImage = Image.createImage("/last.png");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			dispatchCommand(163);
			return;
		}
		if(currentScreen == 131)
			historyDepth--;
		replaying = true;
		dispatchCommand(history[historyDepth]);
		replaying = false;
		if(currentScreen >= 160 && currentScreen < 170)
			restoreSelection = true;
	}

	/**
	 * Inclusive on both ends: (900, 1200) gives one of 301 values, and (5, 5) always gives 5. max
	 * must not be below min.
	 */
	static int randomRange(int min, int max)
	{
		return min + GameCanvas2.abs(GameCanvas2.nextRandom()) % ((1 + max) - min);
	}

	static int getPlacement(int slot, int field)
	{
		// Cells are flattened with three per slot column, e.g. slot 2, field 1 is index 7. The board used is
		// the one chosen by currentFloor and currentRoom.
		return slotPlacements[currentFloor][currentRoom][field + slot * 3];
	}

	/**
	 * Same as getPlacement, for any room.
	 */
	static int getPlacementAt(int slot, int field, int floor, int cell)
	{
		return slotPlacements[floor][cell][field + slot * 3];
	}

	private static void setPlacement(int slot, int field, int value)
	{
		slotPlacements[currentFloor][currentRoom][field + slot * 3] = value;
	}

	private static void setPlacementAt(int slot, int field, int value, int floor, int cell)
	{
		slotPlacements[floor][cell][field + slot * 3] = value;
	}

	/**
	 * True when any bit of flag is among this frame's new keys.
	 */
	static boolean isKeyPressed(int flag)
	{
		if((GameCanvas2.newKeys & flag) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Indices are 1-based: setFont(1) selects textStyles[0].
	 */
	static void setFont(int index)
	{
		currentFont = textStyles[index - 1];
	}

	private static void drawLabel(int idx, int x, int y)
	{
		GameUtil.instance.formatEntry(idx);
		DrawUtil.drawText(currentFont, x, y);
	}

	/**
	 * Draws every line of labels[menuId] centred at x 120, one font height apart from y down, and
	 * leaves centre alignment set.
	 */
	static void drawItems(int menuId, int x, int y)
	{
		TextStyle.alignment = 1;
		for(int i = 0; i < labels[menuId].length; i++)
		{
			GameUtil.formatText(menuId, i);
			DrawUtil.drawText(currentFont, 120, y);
			y += currentFont.height;
		}
	}

	/**
	 * Computed once, the first time a dialog title is drawn.
	 */
	private static void initListY()
	{
		if(listY == -1)
		{
			listY = centerOffset() + 6;
		}
	}

	private static void drawDialogTitle(int menuId)
	{
		initListY();

		drawTitleAt(menuId, listY);
	}

	private static void drawTitleAt(int menuId, int y)
	{
		setFont(6);
		drawItems(menuId, 120, y);
	}

	/**
	 * Sets the sound flag and relabels the sound entries. The first row with command 6 in menu
	 * 164, and every row with command 14 in pause menu 140, get label 15 when on and 16 when off.
	 */
	private static void setSound(boolean on)
	{
		int label = on ? 15 : 16;
		GameCanvas2.soundEnabled = on;
		int idx = findStage(164);
		for(int j = 1; j < menuStages[idx].length; j++)
			if(menuStages[idx][j][1] == 6)
			{
				menuStages[idx][j][0] = label;
				break;
			}

		idx = findStage(140);
		for(int j = 1; j < menuStages[idx].length; j++)
			if(menuStages[idx][j][1] == 14)
				menuStages[idx][j][0] = label;
		// Stop playback when music is toggled off
		if(!on)
			Helper.stopMusic(0);
	}

	/**
	 * Draws labels on the bottom line, left-aligned at x 10 and right-aligned at x 230. The style
	 * is the one given, or 1 for -1, and a label of -1 skips that side.
	 */
	static void drawButtons(int leftId, int rightId, int fontIndex)
	{
		if(fontIndex != -1)
			setFont(fontIndex);
		else
			setFont(1);
		if(leftId != -1)
		{
			TextStyle.alignment = 0;
			drawLabel(leftId, 10, 319 - currentFont.height);
		}
		if(rightId != -1)
		{
			TextStyle.alignment = 2;
			drawLabel(rightId, 230, 319 - currentFont.height);
		}
	}

	/**
	 * Stores the message box's soft key labels for drawSoftKeyBar.
	 */
	static void setSoftKeys(int leftLabel, int rightLabel)
	{
		leftButtonLabel = leftLabel;
		rightButtonLabel = rightLabel;
		buttonLabelsPending = true;
	}

	/**
	 * Draws the bar as five bands from buttonBarTop down. Each label then goes in a nine-slice
	 * frame at least Tables.frames[0][2] wide, centred, at the left or right edge.
	 */
	static void drawSoftKeyBar(int leftId, int rightId)
	{
		buttonLabelsPending = false;
		// buttonBarTop records the bar's top edge. The bands below are drawn in order down to the
		// screen bottom at 320.
		int y = buttonBarTop = 320 - currentFont.height - 2;
		DrawUtil.fillRect(0, y, 240, 1, -16777216);
		y++;
		DrawUtil.fillRect(0, y, 240, 1, -6502946);
		y++;
		DrawUtil.fillRect(0, y, 240, 6, -8147763);
		y += 6;
		DrawUtil.fillRect(0, y, 240, 4, -8674107);
		y += 4;
		DrawUtil.fillRect(0, y, 240, 320 - y, -9794644);
		savedFont = currentFont;
		setFont(1);
		TextStyle.alignment = 1;
		if(leftId != -1)
		{
			GameCanvas2.textBuffer.setLength(0);
			GameCanvas2.textBuffer.append(labels[leftId][0]);
			int width = GameCanvas2.measureText(currentFont);
			// A label 40 pixels wide with a 60-pixel minimum gets a 60-pixel frame and is centred
			// at 30.
			width = Math.max(width + 8, Tables.frames[0][2]);
			int half = width >> 1;
			Helper.drawNineSlice(imageCache[0][0], 14, 22, 0, buttonBarTop, width, currentFont.height + 1);
			DrawUtil.drawText(currentFont, half, buttonBarTop + 1);
		}
		if(rightId != -1)
		{
			GameCanvas2.textBuffer.setLength(0);
			GameCanvas2.textBuffer.append(labels[rightId][0]);
			int width = GameCanvas2.measureText(currentFont);
			width = Math.max(width + 8, Tables.frames[0][2]);
			int half = width >> 1;
			Helper.drawNineSlice(imageCache[0][0], 14, 22, 240 - (width), buttonBarTop, width, currentFont.height + 1);
			DrawUtil.drawText(currentFont, 240 - half, buttonBarTop + 1);
		}
		currentFont = savedFont;
	}

	/**
	 * Header type 0 gives the back label of the main menu (7), the pause menu (80) or any other
	 * menu (14). Type 1 gives 6. Any other type gives -1, meaning no back key.
	 */
	private static int getRightKeyLabel()
	{
		if(menuStages[currentStage][0][5] == 0)
		{
			if(menuStages[currentStage][0][1] == 161)
				return 7;
			if(menuStages[currentStage][0][1] == 140)
				return 80;
			else
				return 14;
		}
		if(menuStages[currentStage][0][5] == 1)
			return 6;
		else
			return -1;
	}

	/**
	 * Row 0 of each menuStages stage is a header: title label, screen id, first and last selectable
	 * entry, disabled-entry bitmask and type. Entries follow from row 1, so entry i lives in row i
	 * + 1 as label, command and optional flags.
	 */
	private static void updateMenu()
	{
		int rightId = 0;
		int listHeight = 0;
		if(frameLimit < 30)
			frameLimit++;
		rightId = getRightKeyLabel();
		if(restoreSelection)
		{
			activeSlot = savedSelections[currentStage];
			restoreSelection = false;
			needsRedraw = true;
		}
		if(activeSlot == -1)
		{
			activeSlot = menuStages[currentStage][0][2];
			needsRedraw = true;
		}
		firstVisible = menuStages[currentStage][0][2];
		lastVisible = menuStages[currentStage][0][3];
		if(lastVisible == -1)
			lastVisible = menuStages[currentStage].length - 2;
		// Entries shown, e.g. 0 to 3 gives 4.
		listHeight = 1 + lastVisible - firstVisible;
		int textHeight = 0;
		setFont(6);
		int titleY = centerOffset();
		int drawHeight = imageCache[4][1].height;
		int listTop = titleY;
		if(menuStages[currentStage][0][1] != 161)
		{
			// Every menu but the main one leaves room for its title lines plus 6 pixels.
			textHeight = labels[menuStages[currentStage][0][0]].length * currentFont.height;
			titleY += 6;
			listTop = titleY;
			setFont(6);
			listTop += textHeight;
			drawHeight -= textHeight + 6;
		}
		setFont(6);
		int marginPixels = 0;
		int rowPitch = 0;
		// The main menu spaces six rows whatever the count: 200 pixels give rows of 32 with 4
		// pixels above. Other menus use at least font height + 1 per row and centre the list, so
		// 160 pixels, font 14 and four rows give 24-pixel rows starting 32 pixels down.
		if(menuStages[currentStage][0][1] == 161)
		{
			rowPitch = (drawHeight - 6) / 6;
			marginPixels = drawHeight - rowPitch * 6 >> 1;
		}
		else
		{
			rowPitch = Math.max((drawHeight - 12) / 6, currentFont.height + 1);
			marginPixels = drawHeight - listHeight * rowPitch >> 1;
		}
		if(currentStage != -1)
		{
			drawLayout(frameLimit);
			if(menuStages[currentStage][0][1] != 161)
			{
				setFont(6);
				drawTitleAt(menuStages[currentStage][0][0], titleY);
			}
			int index = 0;
			for(int i = firstVisible; i <= lastVisible; i++)
			{
				TextStyle.alignment = 0;
				if(i == activeSlot)
				{
					// Arrows on both sides of the selected row, centred on its text.
					Helper.drawArrow(1, 0, 15, listTop + marginPixels + index * rowPitch + (currentFont.height - 2 >> 1));
					Helper.drawArrow(0, 1, 225, listTop + marginPixels + index * rowPitch + (currentFont.height - 2 >> 1));
				}
				TextStyle.alignment = 1;
				int labelId = menuStages[currentStage][1 + i][0];
				GameCanvas2.textBuffer.setLength(0);
				GameCanvas2.textBuffer.append(labels[labelId][0]);
				// The speed entry appends the current speed name.
				if(labelId == 151)
				{
					GameCanvas2.textBuffer.append(": ");
					GameCanvas2.textBuffer.append(labels[labelId][speedSetting + 1]);
				}
				if(labelId == 191)
					setFont(5);
				else
					setFont(6);
				DrawUtil.drawText(currentFont, 120, listTop + marginPixels + index * rowPitch);
				index++;
			}
		}
		setFont(1);
		drawButtons(4, rightId, -1);
		// Up and down stop at the ends of the list; they do not wrap as the popup menus do.
		if(isKeyPressed(8193))
		{
			if(activeSlot > firstVisible)
			{
				activeSlot--;
				needsRedraw = true;
				return;
			}
		}
		else
		if(isKeyPressed(524290))
		{
			if(activeSlot < lastVisible)
			{
				activeSlot++;
				needsRedraw = true;
				return;
			}
		}
		else
		if(isKeyPressed(65584))
		{
			savedSelections[currentStage] = activeSlot;
			dispatchCommand(menuStages[currentStage][activeSlot + 1][1]);
			return;
		}
		else
		if(isKeyPressed(64) && rightId != -1)
		{
			// Back from the pause menu over the day report reopens the report, which was entered
			// without a history push.
			if(currentScreen == 140 && screenBeforePause == 87)
			{
				dispatchCommand(87);
				return;
			}
			goBack();
		}
	}

	/**
	 * Two passes over entries from..to. With render false it measures each label into maxWidth;
	 * with render true it draws box, arrows, marker and labels. Label -1 shows a room name and 57
	 * a staff name. Other labels are shown from labels, with costs or durations on some screens.
	 */
	private static void drawOptions(boolean render, int top, int height, int align, int from, int to)
	{
		int offX = 0;
		int rowsHeight = 0;
		menuX = 0;
		setFont(1);
		TextStyle.alignment = 0;

		if(render)
		{
			if(currentScreen < 150)
			{
				if(align == 0)
					menuX = 1;
				if(align == 1)
					menuX = 240 - menuWidth >> 1;
			}
			else
				menuX = menuBaseX;
		}
		else
			maxWidth = 0;
		if(render)
		{
			int boxWidth = menuWidth;
			// The box is one row per entry; a page arrow adds one row, and the left arrow also
			// adds 15 pixels of width.
			int boxHeight = rowsHeight = height * (to + 1 - from);
			// One extra row for the scroll arrows, whether one or both are shown
			if(from > firstVisible)
			{
				offX += 15;
				boxWidth += 15;
				boxHeight = rowsHeight + height;
			}
			if(to < lastVisible)
			{
				boxWidth += 15;
				boxHeight = rowsHeight + height;
			}
			Helper.drawShadowBox(menuX, top, boxWidth, boxHeight, 3);
			if(from > firstVisible)
				Helper.drawArrow(0, 7, menuX, top + boxHeight);
			if(to < lastVisible)
				Helper.drawArrow(1, 6, menuX + boxWidth, top + boxHeight);
		}
		for(int j = from; j <= to; j++)
		{
			int labelId = menuStages[currentStage][1 + j][0];
			GameCanvas2.textBuffer.setLength(0);
			// Row j shows the room at position j of the chosen type.
			if(labelId == -1)
				GameCanvas2.textBuffer.append(roomNames[listFloor][roomsByType[listedRoomType][j]]);
			else
			if(labelId == 57)
			{
				if(currentScreen == 137)
				{
					int fontIndex = 1;
					if((menuStages[currentStage][1 + j][2] & 1) != 0)
						fontIndex = 3;
					if(hasProblem(listedUnits[j]))
						fontIndex = 5;
					setFont(fontIndex);
					GameUtil.appendLastFirstName(listedUnits[j]);
				}
				else
				{
					int fontIndex = 1;
					if(hasProblem(listedUnits[j]))
						fontIndex = 5;
					setFont(fontIndex);
					GameUtil.appendFullName(listedUnits[j]);
				}
			}
			else
			{
				if(currentScreen == 105 && cellData[currentFloor][currentRoom][0] == 1)
					GameCanvas2.textBuffer.append(labels[193][chosenLevel - 1]);
				GameCanvas2.textBuffer.append(labels[labelId][0]);
				if(currentScreen == 104)
				{
					GameCanvas2.textBuffer.append(' ');
					GameCanvas2.textBuffer.append(currencyChar);
					// Costs show in thousands with K, e.g. 12500 as 12K. Screen 104 takes the cost
					// by row position within the page.
					GameCanvas2.textBuffer.append(Tables.costs[chosenObjectKind][j - from] / 1000);
					GameCanvas2.textBuffer.append('K');
				}
				if(currentScreen == 105)
				{
					int unit = categoryItems[cellData[currentFloor][currentRoom][0]][candidateItems[j]];
					GameCanvas2.textBuffer.append(' ');
					GameCanvas2.textBuffer.append(currencyChar);
					GameCanvas2.textBuffer.append(Tables.costs[unit][candidateLevels[j]] / 1000);
					GameCanvas2.textBuffer.append('K');
				}
				if(currentScreen == 155)
				{
					GameCanvas2.textBuffer.append(" (");
					// Course rows show 24 times the row number, e.g. 48 on the second row,
					// followed by label 148.
					GameCanvas2.textBuffer.append(24 * ((1 + j) - from));
					GameCanvas2.textBuffer.append(' ');
					GameCanvas2.textBuffer.append(labels[148][0]);
					GameCanvas2.textBuffer.append(")");
				}
			}
			if(render)
			{
				boolean usable = true;
				// An entry is disabled by its bit in header column 4 or by bit 2 of its row flags.
				// Disabled rows get a red line through them and no marker.
				if((1 << j & menuStages[currentStage][0][4]) != 0)
					usable = false;
				if(menuStages[currentStage][1 + j].length > 2 && (menuStages[currentStage][1 + j][2] & 2) != 0)
					usable = false;
				if(j == activeSlot && usable)
					Helper.drawSelectionMarker(imageCache[0][0], 7, -2 + menuX + offX + 5 + maxWidth + 4, top + 2, 0);
				boolean hasCase = true;
				// In the tutorial, usable rows blink while a part is active. The staff row
				// (command 81) of unit menu 151 stays steady until step 19.
				if(usable && tutorialOn)
				{
					// Blink while a banner is shown
					for(int i = 0; i < tutorialPartActive.length; i++)
					{
						if(tutorialPartActive[i] && (GameCanvas2.frameCount & 15) > 7)
						{
							hasCase = false;
							break;
						}
					}
					if(menuStages[currentStage][0][1] == 151 && menuStages[currentStage][1 + j][1] == 81 && !stepDone[19])
						hasCase = true;
				}
				if(hasCase)
					DrawUtil.drawText(currentFont, menuX + offX + 5, top);
				if(!usable)
					DrawUtil.fillRect(menuX + offX + 5, top + (currentFont.height >> 1), maxWidth, 1, -65536);
				top += height;
			}
			else
			{
				int w = GameCanvas2.measureText(currentFont);
				if(w > maxWidth)
					maxWidth = w;
			}
		}
		maxWidth += 4;
	}

	/**
	 * The same two tests drawOptions uses to strike an entry out.
	 */
	private static boolean isSelectable(int stage, int slot)
	{
		boolean ok = true;
		if(menuStages[stage][1 + slot].length > 2 && (menuStages[stage][1 + slot][2] & 2) != 0)
			ok = false;
		if(hasFlag(slot, menuStages[stage][0][4]))
			ok = false;
		return ok;
	}

	/**
	 * Without a save, the main menu starts at entry 1. With one, it starts at 0 and entries
	 * labelled 11 lead to 165 instead.
	 */
	private static void setSaveExists(boolean value)
	{
		int idx = findStage(161);
		menuStages[idx][0][2] = 1;
		if(value)
		{
			menuStages[idx][0][2] = 0;
			for(int i = 1; i < menuStages[idx].length; i++)
				if(menuStages[idx][i][0] == 11)
					menuStages[idx][i][1] = 165;
		}
	}

	/**
	 * Whether any slot in the room holds object kind id.
	 */
	static boolean hasRoomObject(int id, int floor, int cell)
	{
		for(int i = 0, off = 0; i < cellData[floor][cell][1]; i++, off += 12)
			if(cellSlots[floor][cell][off] == id)
				return true;
		return false;
	}

	/**
	 * Returns the highest level of kind id, which is its cost row length. It is one less when the
	 * room's first slot of that kind already has that level, and -1 when the result is 0 or less.
	 * With 3 levels and an existing level 3 it returns 2.
	 */
	private static int findBuyLevel(int id, int floor, int cell, boolean caseOpp, boolean caseType)
	{
		int end = Tables.costs[id].length;
		for(int i = 0, off = 0; i < cellData[floor][cell][1]; i++, off += 12)
		{
			int type = cellSlots[floor][cell][off + 2];
			int target = cellSlots[floor][cell][off];
			if(target != id)
				continue;
			if(type == end)
				end--;
			break;
		}
		if(end <= 0)
			end = -1;
		return end;
	}

	/**
	 * Clears the disabled mask, making every entry usable.
	 */
	static void enableAllEntries(int idx)
	{
		idx = findStage(idx);
		menuStages[idx][0][4] = 0;
	}

	/**
	 * Used by the tutorial to leave one entry usable, plus any entry leading to 30, 100 or 161.
	 */
	static void showSelectable(int menuScreen, int paramF, int optionLabel, int optionCommand)
	{
		menuScreen = findStage(menuScreen);
		// Starts with every entry's bit set, e.g. five rows (header plus four) gives 0b1111. It
		// then clears the bits of entries labelled optionLabel, with command optionCommand, or with
		// command 30, 100 or 161.
		menuStages[menuScreen][0][4] = (1 << menuStages[menuScreen].length - 1) - 1;
		for(int i = 1, mask = 1; i < menuStages[menuScreen].length; i++, mask <<= 1)
		{
			int cmd = menuStages[menuScreen][i][1];
			int cat = menuStages[menuScreen][i][0];
			if(i == 0 || cat == optionLabel || cmd == optionCommand || cmd == 30 || cmd == 100 || cmd == 161)
				menuStages[menuScreen][0][4] &= (~mask);
		}
	}

	/**
	 * Disables entries min to max, where max -1 means the last entry. min 1 and max 3 give mask
	 * 0b1110. An empty or out-of-range span clears the mask instead.
	 */
	static void setRangeMask(int idx, int min, int max)
	{
		idx = findStage(idx);
		if(max == -1)
			max = menuStages[idx].length - 2;
		menuStages[idx][0][4] = (1 << (1 + max) - min) - 1 << min;
		if(max < min || max >= menuStages[idx].length - 1)
			menuStages[idx][0][4] = 0;
	}

	/**
	 * Drives the loading bar while images load. It moves pulsePhase, reverses at 0 or 100, and
	 * repaints once as screen 9 before restoring the screen.
	 */
	static void pulseTick()
	{
		int savedScreen = currentScreen;
		pulsePhase += pulseStep;
		if(pulsePhase <= 0 || pulsePhase >= 100)
			pulseStep = -pulseStep;
		currentScreen = 9;
		GameCanvas2.refresh();
		currentScreen = savedScreen;
	}

	/**
	 * Shows a room and, with saveAfter set, saves at once.
	 */
	static void loadRoom(int floor, int cell, boolean saveAfter)
	{
		forceRedraw = true;
		Helper.loadBoard(floor, cell);
		if(saveAfter)
			saveGame(0, "8bithospv14");
	}

	/**
	 * Scrolls a room wider than the screen so that the cursor cell stays in view.
	 */
	private static void scrollIntoView()
	{
		if(cellData[currentFloor][currentRoom][0] == 0)
		{
			// Pointer inside the slider bar: nothing to do
			if(camX >= anchorX && camX < anchorX + visibleColumns
					&& camY >= anchorY && camY < anchorY + visibleRows)
				return;
			// Scroll to the clamped pointer position
			int rx = camX;
			// The pointer column is clamped to the scroll range before scrolling.
			if(rx < minPointer)
				rx = minPointer;
			if(rx > maxPointer)
				rx = maxPointer;
			scrollColumn = rx - scrollRow;
			Helper.setMapScroll(scrollColumn, -1, false);
		}
	}

	/**
	 * The condition defaults to 100 and is floored at 0 for types 1 and 2. For type 0 the health of
	 * the next two slot records is averaged over those present. Below a condition of 12 the value
	 * becomes 0, and below 25 it is halved. The result 0..100 maps linearly to -200..200, e.g. 50
	 * gives 0.
	 */
	static int getRoomConditionIndex(int floor, int cell)
	{
		int condition = 100;
		int total = 0;
		int count = 0;
		int roomType = cellData[floor][cell][0];
		if(cellData[floor][cell][1] > 0)
		{
			if(roomType == 1 || roomType == 2)
			{
				condition = cellSlots[floor][cell][1];
				if(condition < 0)
					condition = 0;
			}
			if(roomType != 0)
			{
				int unit = cellSlots[floor][cell][7];
				if(unit != -1)
					total = workRatePercent(unit, floor, cell);
			}
		}
		if(roomType == 0)
		{
			for(int i = 0, off = 12; i < 2; i++, off += 12)
			{
				int unit = cellSlots[floor][cell][off + 7];
				if(unit != -1)
				{
					count++;
					total += workRatePercent(unit, floor, cell);
				}
			}
			if(count > 0)
				total /= count;
		}
		if(condition < 12)
			total = 0;
		else
		if(condition < 25)
			total >>= 1;
		// bucketOf then gives 0 (best) to 4. 100 maps to 200 and index 0; 25 maps to -100 and
		// index 4.
		return bucketOf(-200 + total * (200 * 2) / 100);
	}

    /**
     * One board frame. Unless the day is being settled or the frame is paused, it advances
     * tutorial timers, staff actions, patient spawns, patient actions, leaving patients and
     * celebrity visits. It then draws the scene and, still only when running, advances the clock.
     * The tutorial's first part forces paused until step 23.
     */
    private static void update(boolean paused) {
        Helper.beginFrame();
        int phaseChanged;
        if (tutorialOn && stepDone[9] && !stepDone[23]) {
            paused = true;
            // The tutorial holds the board, the marker on the room, until fire selects it: step 23.
            if (currentScreen == 30) {
                markedRoom = currentRoom;
                if (isKeyPressed(65552)) {
                    markStep(23, false);
                }
            }
        }
        // Day settlement runs once clockHour (the hour) reaches 21. It is skipped on screens 87 and
        // 34. Moving to screen 87 below therefore stops it firing again on the next frame.
        if (currentScreen == 87 || currentScreen == 34 || clockHour < 21) {
            phaseChanged = 0;
        } else {
            // At settlement, salaries are recomputed before being paid, and cure income is paid
            // before them.
            updateTotals();
            earnMoney(cureIncome);
            spendMoney(salaryTotal);
            // cureIncome gathers patientValue from each cure (case 9 below). It is paid out once here
            // and then cleared, so the next day starts from zero.
            cureIncome = 0;
            lastScreen = currentScreen;
            // At or below the level's debt limit the game ends (screen 34); otherwise the day
            // report opens.
            if (budget <= debtLimits[levelIndex]) {
                dispatchCommand(34);
            } else {
                Helper.playMusic(2);
                currentScreen = 87;
                GameLogic.instance.buildDayReport();
            }
            phaseChanged = 1;
        }
        pausedFlag = paused;
        if (!paused && phaseChanged == 0) {
            for (int i = 0; i < groupCount; i++) {
                for (int j = 0; j < cellData[i].length; j++) {
                    // Arms each room's dwell flag so that updateDwell adds frameDelta once per
                    // room per frame, however many people are there.
                    cellData[i][j][5] = 1;
                }
            }
            if (Helper.messageLineCount == 0 && tutorialOn) {
                // Each milestone fires at most once per timedMessageSent. It needs dayNumber of at least
                // column 0, and a time at or past hour column 1, minute column 2. For example, row
                // 1 fires from 20:30 on. If queueEvent fails, the flag stays false and the
                // milestone is tried again next frame.
                for (int i = 0; i < 2; i++) {
                    if (!timedMessageSent[i]
                            && dayNumber >= timedMessages[i][0]
                            && (clockHour > timedMessages[i][1]
                            || clockHour == timedMessages[i][1] && clockMinute >= timedMessages[i][2])
                            && queueEvent(2048)) {
                        eventBuffer[eventBufferLength++] = i;
                        eventAdded = true;
                        timedMessageSent[i] = true;
                    }
                }
                if (tutorialOn) {
                    // Every timer below follows the same rule. 0 means not started, and the limit
                    // means done. A running timer gains frameDelta per frame. On reaching the
                    // limit it steps back and calls markStep. Only success pins it at the limit,
                    // so a failed unlock retries every frame. Example: 1190 + 15 = 1205, back to
                    // 1190, markStep(3); success sets 1200.
                    if (receptionistTimer > 0 && receptionistTimer < 1200) {
                        receptionistTimer += frameDelta;
                        if (receptionistTimer >= 1200) {
                            receptionistTimer -= frameDelta;
                            if (markStep(3, false)) {
                                receptionistTimer = 1200;
                            }
                        }
                    }
                    if (porterTimer > 0 && porterTimer < 1200) {
                        porterTimer += frameDelta;
                        if (porterTimer >= 1200) {
                            porterTimer -= frameDelta;
                            if (markStep(1, false)) {
                                porterTimer = 1200;
                                // Completing this step also arms the celebrity countdown at 1.
                                celebrityCountdown = 1;
                            }
                        }
                    }
                    if (maintenanceTimer > 0 && maintenanceTimer < 1200) {
                        maintenanceTimer += frameDelta;
                        if (maintenanceTimer >= 1200) {
                            maintenanceTimer -= frameDelta;
                            if (markStep(15, false)) {
                                maintenanceTimer = 1200;
                            }
                        }
                    }
                    if (examinationDeskTimer > 0 && examinationDeskTimer < examinationDeskTimerLimit) {
                        examinationDeskTimer += frameDelta;
                        if (examinationDeskTimer >= examinationDeskTimerLimit) {
                            examinationDeskTimer -= frameDelta;
                            if (markStep(7, false)) {
                                examinationDeskTimer = examinationDeskTimerLimit;
                            }
                        }
                    }
                    if (doctorTimer > 0 && doctorTimer < 1200) {
                        doctorTimer += frameDelta;
                        if (doctorTimer >= 1200) {
                            doctorTimer -= frameDelta;
                            if (markStep(4, false)) {
                                doctorTimer = 1200;
                            }
                        }
                    }
                    if (bandagingTableTimer > 0 && bandagingTableTimer < 1200) {
                        bandagingTableTimer += frameDelta;
                        if (bandagingTableTimer >= 1200) {
                            bandagingTableTimer -= frameDelta;
                            if (markStep(8, false)) {
                                bandagingTableTimer = 1200;
                            }
                        }
                    }
                    if (specialistTimer > 0 && specialistTimer < 1200) {
                        specialistTimer += frameDelta;
                        if (specialistTimer >= 1200) {
                            specialistTimer -= frameDelta;
                            if (markStep(10, false)) {
                                specialistTimer = 1200;
                            }
                        }
                    }
                    if (nurseTimer > 0 && nurseTimer < 1200) {
                        nurseTimer += frameDelta;
                        if (nurseTimer >= 1200) {
                            nurseTimer -= frameDelta;
                            if (markStep(9, false)) {
                                nurseTimer = 1200;
                                // Finishing this timer resets speed to 1 and the reward tier to
                                // dailyPatientLimits[0], which is 10.
                                freePlayDay = 1;
                                dailyPatientLimit = dailyPatientLimits[0];
                            }
                        }
                    }
                    if (step26Timer > 0 && step26Timer < 600) {
                        step26Timer += frameDelta;
                        if (step26Timer >= 600) {
                            step26Timer -= frameDelta;
                            if (markStep(26, false)) {
                                step26Timer = 600;
                                updateTutorial();
                            }
                        }
                    }
                    if (pharmacyCounterTimer > 0 && pharmacyCounterTimer < 1200) {
                        pharmacyCounterTimer += frameDelta;
                        if (pharmacyCounterTimer >= 1200) {
                            pharmacyCounterTimer -= frameDelta;
                            if (markStep(12, false)) {
                                pharmacyCounterTimer = 1200;
                            }
                        }
                    }
                    if (step20Timer > 0 && step20Timer < 1200) {
                        step20Timer += frameDelta;
                        if (step20Timer >= 1200) {
                            step20Timer -= frameDelta;
                            if (markStep(20, false)) {
                                step20Timer = 1200;
                            }
                        }
                    }
                }
            }
            if (Helper.messageLineCount == 0) {
                // Walks staff from the end, so when removeUnit moves the last row into slot k,
                // that row has already been handled.
                for (int k = unitCount - 1; k >= 0; k--) {
                    int row = units[k][0];
                    int col = units[k][1];
                    int kind = units[k][21];
                    // Staff on a course count down field 67. On return they reappear at the
                    // entrance, idle, with flag bit 4 set for the return message.
                    if (units[k][67] > 0) {
                        units[k][67] -= frameDelta;
                        if (units[k][67] <= 0) {
                            units[k][67] = 0;
                            units[k][5] = 1;
                            units[k][65] |= 1 << 4;
                            units[k][0] = 0;
                            units[k][1] = 0;
                            placeAtEntrance(units[k], 0, 0, 1);
                        }
                    } else {
                        int flags;
                        if (Helper.messageLineCount == 0 && (flags = units[k][65]) > 0) {
                            GameCanvas2.textBuffer.setLength(0);
                            GameUtil.appendFullName(k);
                            Helper.textLines[2].setLength(0);
                            Helper.textLines[2].append(GameCanvas2.textBuffer);
                            if ((flags & 1 << 4) != 0) {
                                for (int i = 0; i < 2; i++) {
                                    Helper.textLines[i].setLength(0);
                                    Helper.textLines[i].append(labels[137][i]);
                                }
                                units[k][65] &= ~(1 << 4);
                            }
                            Helper.textLines[1].append(':');
                            Helper.setLineCount(3);
                        }
                        // Every 43200 of field 64 converts into one level in field 35, at most one
                        // per frame, capped at staffTypeRanges[kind][3]. Example: 90000 becomes 46800
                        // with one level gained.
                        if (units[k][67] <= 0 && units[k][64] >= 43200) {
                            units[k][64] -= 43200;
                            units[k][35]++;
                            if (units[k][35] >= staffTypeRanges[kind][3]) {
                                units[k][35] = staffTypeRanges[kind][3];
                            }
                        }
                        // Field 68 counts down while positive.
                        if (units[k][68] > 0) {
                            units[k][68] -= frameDelta;
                        }
                        // In a type 8 room, a staff member with waiting time left (field 63) looks
                        // there for a partner.
                        if (row < groupCount && cellData[row][col][0] == 8 && units[k][63] > 0) {
                            // Pair this unit with the best-scoring partner waiting in the same cell
                            int selRow = units[k][0];
                            int selCol = units[k][1];
                            if (!isLinked(k)) {
                                int bestScore = -1;
                                int bestIdx = -1;
                                for (int other = 0; other < unitCount; other++) {
                                    int forward;
                                    int backward;
                                    if (other == k || units[other][0] != selRow || units[other][1] != selCol) {
                                        continue;
                                    }
                                    // Both directions must allow the pair.
                                    if ((forward = pairScore(other, k)) == -1
                                            || (backward = pairScore(k, other)) == -1) {
                                        continue;
                                    }
                                    if (isLinked(other) && forward < 6) {
                                        continue;
                                    }
                                    // The first candidate is taken, then any later one with a
                                    // higher backward score.
                                    if (bestIdx == -1 || backward > bestScore) {
                                        bestScore = backward;
                                        bestIdx = other;
                                    }
                                }
                                if (bestIdx != -1) {
                                    linkUnits(k, bestIdx);
                                    units[k][63] = 0;
                                    units[bestIdx][63] = 0;
                                }
                            }
                            // Unpaired, it waits out field 63 (3600 on arrival) one tick per
                            // frame, then goes idle.
                            if (units[k][63] > 0) {
                                units[k][63]--;
                                continue;
                            }
                            setUnitAction(units[k], 1);
                            continue;
                        }
                        // Cleaners make no litter.
                        if (units[k][21] != 2) {
                            updateDwell(row, col, units[k], false);
                        }
                        unitAction:
                        switch (units[k][5]) {
                            // Walks step by step in the shown room, or when heading for an arrival
                            // action other than 1. Otherwise it appears at its room's entrance at
                            // once and goes idle.
                            case 0:
                                if (row == currentFloor && col == currentRoom || units[k][13] != 1) {
                                    Helper.moveUnit(units[k], walkSpeed, 1);
                                } else {
                                    placeAtEntrance(units[k], row, col, 1);
                                    setUnitAction(units[k], 1);
                                }
                                break;
                            // Idle staff pick work by type. Type 3 takes a celebrity at a ready
                            // room, type 1 repairs, type 2 cleans, type 4 joins doctors, and the
                            // rest use Helper.assignTarget.
                            case 1:
                                if (kind == 3) {
                                    int entry;
                                    if ((entry = units[k][6]) >= 0) {
                                        int eRow = celebrityVisitRecords[entry][8];
                                        int eCol = celebrityVisitRecords[entry][9];
                                        if (cellData[eRow][eCol][7] == 1) {
                                            units[k][13] = 19;
                                            // celebrityVisitRecords[][0] was stored as the record's field 3
                                            // minus 1 (see the celebrity entry below). Adding 1
                                            // gives back that column.
                                            units[k][11] = celebrityVisitRecords[entry][0] + 1;
                                            units[k][12] = celebrityVisitRecords[entry][1];
                                            setUnitAction(units[k], 0);
                                        }
                                    }
                                } else if (units[k][21] == 1) {
                                    if (Helper.assignRepairJob(k)) {
                                        break;
                                    }
                                } else if (units[k][21] == 2) {
                                    if (Helper.moveToNearestLitter(k)) {
                                        break;
                                    }
                                } else if (units[k][21] == 4) {
                                    tryAssignTarget(k);
                                } else {
                                    Helper.assignTarget(k);
                                }
                                // Still idle after that, a type 3 unit walks to the last ready
                                // celebrity room, or to (0,0) if there is none, unless it is
                                // already there. A type 4 unit goes to a room with doctors and no
                                // type 4 worker. Others in a room not of type 0 return to (0,0).
                                if (units[k][5] == 1) {
                                    if (units[k][21] == 3) {
                                        int nr = 0;
                                        int nc = 0;
                                        int sRow = units[k][0];
                                        int sCol = units[k][1];
                                        if (units[k][6] >= 0) {
                                            break;
                                        }
                                        for (int ent = 0; ent < celebrityVisitRecordCount; ent++) {
                                            if (celebrityVisitRecords[ent][4] == 0) {
                                                int tr = celebrityVisitRecords[ent][8];
                                                int tc = celebrityVisitRecords[ent][9];
                                                if ((tr != 0 || tc != 0) && cellData[tr][tc][7] == 1) {
                                                    nr = celebrityVisitRecords[ent][8];
                                                    nc = celebrityVisitRecords[ent][9];
                                                    if (tr == sRow && tc == sCol) {
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (nr == sRow && nc == sCol) {
                                            break;
                                        }
                                        setUnitTarget(k, nr, nc);
                                        break;
                                    } else {
                                        int pRow = units[k][0];
                                        int pCol = units[k][1];
                                        if (units[k][21] == 4) {
                                            int wRow = units[k][0];
                                            int wCol = units[k][1];
                                            int cellType;
                                            if ((cellType = cellData[wRow][wCol][0]) != 0 && cellData[wRow][wCol][1] > 0) {
                                                int matchCount = countDoctorsAt(wRow, wCol);
                                                if (countNursesAt(wRow, wCol, k, 2) == 0 && matchCount > 0) {
                                                    tryAssignTarget(k);
                                                    break;
                                                }
                                            }
                                            for (int r = 0; r < groupCount; r++) {
                                                for (int c = 0; c < cellData[r].length; c++) {
                                                    if (cellData[r][c][0] == 0 || cellData[r][c][1] <= 0
                                                            || r == wRow && c == wCol) {
                                                        continue;
                                                    }
                                                    if (countDoctorsAt(r, c) <= 0) {
                                                        continue;
                                                    }
                                                    if (countNursesAt(r, c, k, 2) == 0) {
                                                        setUnitTarget(k, r, c);
                                                        break unitAction;
                                                    }
                                                }
                                            }
                                            if (cellType != 0) {
                                                setUnitTarget(k, 0, 0);
                                            }
                                        } else if (cellData[pRow][pCol][0] != 0) {
                                            setUnitTarget(k, 0, 0);
                                        }
                                    }
                                }
                                break;
                            case 2:
                                if (units[k][21] == 1) {
                                    if (units[k][7] != -1) {
                                        cellData[row][col][6] = 3;
                                    }
                                    // Progress grows by scaleByWorkRate times the level in field 35.
                                    // The slot's field 1 shows it as a percentage of 21600.
                                    // Example: 10800 shows 50. Each slot spans 12 ints starting at
                                    // field 7 times 12.
                                    units[k][2] += scaleByWorkRate(frameDelta, k, -1, row, col) * units[k][35];
                                    int base = units[k][7] * 12;
                                    int prev = cellSlots[row][col][base + 1];
                                    cellSlots[row][col][base + 1] = 100 * units[k][2] / 21600;
                                    // hudDirty is raised only when the shown percentage changes.
                                    if (prev != cellSlots[row][col][base + 1]) {
                                        hudDirty = true;
                                    }
                                    if (cellSlots[row][col][base + 1] < 0) {
                                        cellSlots[row][col][base + 1] = 0;
                                    }
                                    if (cellSlots[row][col][base + 1] > 21600) {
                                        cellSlots[row][col][base + 1] = 21600;
                                    }
                                    // At 21600 the job is done: condition back to 100, repair
                                    // state 0, and the unit released. The first completion unlocks
                                    // achievement 2.
                                    if (units[k][2] >= 21600) {
                                        unlockAchievement(2);
                                        cellData[row][col][6] = 0;
                                        cellSlots[row][col][base + 1] = 100;
                                        stepOffEquipment(units[k], 1);
                                        releaseUnitAt(row, col, units[k][7]);
                                    }
                                } else if (units[k][21] == 2) {
                                    units[k][2] += scaleByWorkRate(frameDelta, k, -1, row, col) * units[k][35];
                                    // At 7200, the litter entry in field 6 is removed. A unit
                                    // anchored to it returns to action 6, and the last entry fills
                                    // the gap.
                                    if (units[k][2] >= 7200) {
                                        setUnitAction(units[k], 1);
                                        int rIdx = units[k][0];
                                        int cIdx = units[k][1];
                                        int idx = units[k][6];
                                        if (idx < cellData[rIdx][cIdx][3]) {
                                            cellData[rIdx][cIdx][3]--;
                                            int left = cellData[rIdx][cIdx][3];
                                            int offset = FIELD_STRIDE * idx;
                                            int bmIdx = offset + FIELD_ANCHOR;
                                            int occupant;
                                            if ((occupant = litterTable[rIdx][cIdx][bmIdx]) != -1) {
                                                units[occupant][6] = -1;
                                                setUnitAction(units[occupant], 6);
                                            }
                                            // Move the last slot into the freed one
                                            if (left != idx) {
                                                System.arraycopy(litterTable[rIdx][cIdx], left * FIELD_STRIDE,
                                                    litterTable[rIdx][cIdx], idx * FIELD_STRIDE, FIELD_STRIDE);
                                                int moved;
                                                if ((moved = litterTable[rIdx][cIdx][bmIdx]) != -1) {
                                                    units[moved][6] = idx;
                                                }
                                            }
                                            // If this cell is the one being viewed, currentFloor stays
                                            // -1 afterwards, so the room is no longer selected.
                                            if (rIdx == currentFloor && cIdx == currentRoom) {
                                                int oldFloor = currentFloor;
                                                currentFloor = -1;
                                                Helper.loadBoard(oldFloor, currentRoom);
                                                redrawBoard();
                                            }
                                        }
                                        units[k][6] = -1;
                                    }
                                } else if (units[k][21] == 4) {
                                    int selRow = units[k][0];
                                    int selCol = units[k][1];
                                    int type;
                                    // Stays while the cell still has matching work and no counted
                                    // occupier. Otherwise it walks to the cell given by field 3
                                    // and exitTileY, which is read after the locateDoor call.
                                    if (hasFlag(type = cellData[selRow][selCol][0], 46)) {
                                        int matchCount = countDoctorsAt(selRow, selCol);
                                        int occupiers = countNursesAt(selRow, selCol, k, 2);
                                        if (matchCount != 0 && occupiers <= 0) {
                                            break;
                                        }
                                        units[k][13] = 1;
                                        GameUtil.locateDoor(type, true);
                                        units[k][11] = units[k][3];
                                        units[k][12] = exitTileY;
                                        setUnitAction(units[k], 0);
                                    }
                                } else {
                                    workAtStation(k);
                                }
                                break;
                            case 3:
                                workAtStation(k);
                                break;
                            // Action 17 lasts until field 61 reaches 10800, then the unit goes
                            // idle.
                            case 17:
                                units[k][61] += frameDelta;
                                if (units[k][61] >= 10800) {
                                    if (units[k][21] == 1) {
                                        units[k][61] = 5;
                                    }
                                    if (units[k][21] == 2) {
                                        units[k][61] = 5;
                                    }
                                    setUnitAction(units[k], 1);
                                }
                                break;
                            case 19:
                                int entry;
                                // When the escorted celebrity is served (state 3), the room's
                                // celebrity state clears. The unit then goes idle or, 40 times in
                                // 100, takes action 20.
                                if ((entry = units[k][6]) != -1 && celebrityVisitRecords[entry][4] == 3) {
                                    int nextAction = 1;
                                    cellData[row][col][7] = 0;
                                    if (randomRange(1, 100) <= 40) {
                                        nextAction = 20;
                                    }
                                    units[k][6] = -1;
                                    setUnitAction(units[k], nextAction);
                                }
                                break;
                            case 20:
                                // Action 20 lasts 3600 for a type 3 unit, which then leaves for
                                // good.
                                if (kind == 3) {
                                    units[k][61] += frameDelta;
                                    if (units[k][61] >= 3600) {
                                        // After 3600, three values (fields 31, 32 and a roll from
                                        // 0 to 2) are queued if queueEvent allows it. The unit
                                        // is removed whether or not they were queued.
                                        if (queueEvent(2097152)) {
                                            eventBuffer[eventBufferLength++] = units[k][31];
                                            eventBuffer[eventBufferLength++] = units[k][32];
                                            eventBuffer[eventBufferLength++] = randomRange(0, 2);
                                            eventAdded = true;
                                        }
                                        removeUnit(k);
                                    }
                                }
                                break;
                        }
                    }
                }
                if (currentScreen == 30) {
                    // patientSpawnTimer of -1 means not armed. The first frame on screen 30 arms it with
                    // 900 to 1200. When less than one frameDelta is left, a spawn is tried and the
                    // timer returns to -1.
                    if (patientSpawnTimer < 0) {
                        patientSpawnTimer = randomRange(900, 1200);
                    } else if (patientSpawnTimer < frameDelta) {
                        // Spawns need arrivalsToday (spawns so far) below dailyPatientLimit, fewer than 30
                        // records, and at most 4 in field 3 of cell (0,0).
                        if ((!tutorialOn || !tutorialPartActive[0]) && dailyPatientLimit > arrivalsToday
                                && patientCount < 30 && cellData[0][0][3] <= 4) {
                            patientRecords[patientCount][0] = 0;
                            patientRecords[patientCount][1] = 0;
                            setUnitAction(patientRecords[patientCount], 6);
                            patientRecords[patientCount][31] = -1;
                            patientRecords[patientCount][30] = 1;
                            patientRecords[patientCount][7] = -1;
                            patientRecords[patientCount][22] = 3;
                            // levelIndex is refreshed from bestScore before the disease range is
                            // read.
                            countReachedSteps();
                            // The disease index ranges from 0 to levelQuota[levelIndex] - 1. For
                            // example, level 2 allows 0 to 4. The loop ends only when it draws an
                            // index already seen, or while newDiseasesToday, which counts new ones and
                            // is never reset here, is under 8.
                            int limit = levelQuota[levelIndex] - 1;
                            // Pick a disease already seen, or a new one while fewer than 8 were introduced
                            while (true) {
                                patientRecords[patientCount][21] = randomRange(0, limit);
                                if (diseaseStats[patientRecords[patientCount][21]][6] != 0) {
                                    break;
                                }
                                if (newDiseasesToday < 8) {
                                    newDiseasesToday++;
                                    break;
                                }
                            }
                            // Field 6 counts appearances, which also marks the disease as seen.
                            diseaseStats[patientRecords[patientCount][21]][6]++;
                            int anyActive = 0;
                            for (int idx = 0; idx < unitCount; idx++) {
                                if (units[idx][21] == 0 && units[idx][7] != -1) {
                                    anyActive = 1;
                                }
                            }
                            // With no type 0 staff member at a station, the disease is flagged
                            // untreated (field 7).
                            if (anyActive == 0) {
                                diseaseStats[patientRecords[patientCount][21]][7] = 1;
                            }
                            // Kind 0 uses base 384 and kind 1 base 640 plus 2; level 2 and up uses
                            // 67. Kind 1 at level 1 gives 1 + 2 + 640 + 1 = 644.
                            int roomKind = patientSpriteKinds[patientRecords[patientCount][21]][0];
                            patientRecords[patientCount][44] = roomKind;
                            if (roomKind == 0) {
                                int roomLevel = patientSpriteKinds[patientRecords[patientCount][21]][1];
                                int slot = roomLevel;
                                if (roomLevel >= 2) {
                                    slot = 67;
                                }
                                patientRecords[patientCount][25] = slot + 384 + 1;
                            } else {
                                int roomLevel = patientSpriteKinds[patientRecords[patientCount][21]][1];
                                int slot = roomLevel + 2;
                                if (roomLevel >= 2) {
                                    slot = 67;
                                }
                                patientRecords[patientCount][25] = slot + 640 + 1;
                            }
                            // Field 35 picks one of six looks, which fillReceptionQueue draws.
                            patientRecords[patientCount][35] = randomRange(0, 5);
                            patientRecords[patientCount][2] = 0;
                            patientRecords[patientCount][36] = 0;
                            patientRecords[patientCount][29] = patientCount;
                            patientRecords[patientCount][45] = 0;
                            patientRecords[patientCount][37] = 0;
                            patientRecords[patientCount][38] = 0;
                            patientRecords[patientCount][43] = 0;
                            patientRecords[patientCount][39] = 0;
                            patientRecords[patientCount][40] = 0;
                            patientRecords[patientCount][41] = 0;
                            System.out.print(new StringBuffer().append("celebrityPatientCountdown: ")
                                    .append(celebrityCountdown).append(",").toString());
                            int placed;
                            // A countdown of spawns: -1 arms it at 5, and at 0 the patient may
                            // become a celebrity. A failed try sets it to 1, so the next spawn
                            // takes it to 0 and the one after tries again.
                            if (celebrityCountdown == -1) {
                                celebrityCountdown = randomRange(5, 5);
                            } else {
                                if (celebrityCountdown == 0) {
                                    celebrityCountdown = 1;
                                    int celebIdx = patientCount;
                                    // Requires pharmacyCounterTimer to have started, an hour before
                                    // 17, no earlier celebrity visit, and a disease whose
                                    // treatmentRules column 1 is 0.
                                    if (pharmacyCounterTimer > 0 && clockHour < 17 && celebrityVisits < 1
                                            && (!tutorialOn || stepDone[1])
                                            && treatmentRules[patientRecords[celebIdx][21]][1] == 0) {
                                        int ok;
                                        if (celebIdx >= 0 && celebrityVisitRecordCount < 10) {
                                            celebrityVisitRecords[celebrityVisitRecordCount][8] = patientRecords[celebIdx][0];
                                            celebrityVisitRecords[celebrityVisitRecordCount][9] = patientRecords[celebIdx][1];
                                            celebrityVisitRecords[celebrityVisitRecordCount][0] = patientRecords[celebIdx][3] - 1;
                                            celebrityVisitRecords[celebrityVisitRecordCount][1] = patientRecords[celebIdx][4];
                                            celebrityVisitRecords[celebrityVisitRecordCount][2] = 0;
                                            celebrityVisitRecords[celebrityVisitRecordCount][3] = 0;
                                            celebrityVisitRecords[celebrityVisitRecordCount][4] = 0;
                                            celebrityVisitRecords[celebrityVisitRecordCount][5] = celebIdx;
                                            celebrityVisitRecords[celebrityVisitRecordCount][6] = 0;
                                            celebrityVisitRecords[celebrityVisitRecordCount][7] = 0;
                                            celebrityVisitRecordCount++;
                                            ok = 1;
                                        } else {
                                            ok = 0;
                                        }
                                        if (ok != 0) {
                                            patientRecords[celebIdx][40] = 1;
                                            int code = 3;
                                            if (patientRecords[celebIdx][44] == 1) {
                                                code = 5;
                                            }
                                            // Sprite code 3 or 5 shifted left by 7, plus 68.
                                            patientRecords[celebIdx][25] = (code << 7) + 67 + 1;
                                            celebrityVisits++;
                                            placed = 1;
                                        } else {
                                            placed = 0;
                                        }
                                    } else {
                                        placed = 0;
                                    }
                                    if (placed != 0) {
                                        celebrityCountdown = -1;
                                    }
                                } else {
                                    celebrityCountdown--;
                                }
                            }
                            // A new patient appears at a free tile near (1, 5) in the entrance
                            // room.
                            findFreeSpot(patientRecords[patientCount], 0, 0, 1, 5, 1);
                            patientRecords[patientCount][42] = arrivalsToday;
                            // arrivalsToday counts spawns and is what dailyPatientLimit is compared against.
                            // Field 42 keeps this spawn's number.
                            patientCount++;
                            totalArrivals++;
                            arrivalsToday++;
                        }
                        patientSpawnTimer = -1;
                    } else {
                        patientSpawnTimer -= frameDelta;
                    }
                }
                for (int recIdx = 0; recIdx < patientCount; recIdx++) {
                    int floor = patientRecords[recIdx][0];
                    int cell = patientRecords[recIdx][1];
                    // A celebrity's first arrival in a type 4 room sets Helper's pending flag (1
                    // or 2 by room kind), the room's celebrity state 2, and the selected position.
                    if (patientRecords[recIdx][41] != 1 && patientRecords[recIdx][40] == 1
                            && cellData[floor][cell][0] == 4) {
                        patientRecords[recIdx][41] = 1;
                        if (patientRecords[recIdx][44] == 0) {
                            Helper.pendingFlags |= 1;
                        } else {
                            Helper.pendingFlags |= 2;
                        }
                        cellData[floor][cell][7] = 2;
                        Helper.selectedPos[0] = floor;
                        Helper.selectedPos[1] = cell;
                    }
                    // Patients outside the entrance add to their room's dwell time and may drop
                    // litter.
                    if (floor != 0 || cell != 0) {
                        updateDwell(floor, cell, patientRecords[recIdx], true);
                    }
                    // Only group leaders (field 31 of -1) act; followers move with them.
                    if (patientRecords[recIdx][31] == -1) {
                        switch (patientRecords[recIdx][5]) {
                            case 0: {
                                // A patient walking to a station (arrival 8 or 9) claims the
                                // room's hold in cellData field 2. It waits (36 = 1) while another
                                // holds it, and with a slot it also waits until the station runs
                                // (state 2).
                                if (patientRecords[recIdx][13] == 8 || patientRecords[recIdx][13] == 9) {
                                    int selRow = patientRecords[recIdx][0];
                                    int selCol = patientRecords[recIdx][1];
                                    int slot = patientRecords[recIdx][7];
                                    int base = 0;
                                    if (slot >= 0) {
                                        base = slot * 12;
                                        if (cellSlots[selRow][selCol][base] == 0) {
                                            cellData[selRow][selCol][2] = -1;
                                        }
                                    }
                                    if (cellData[selRow][selCol][2] == -1) {
                                        patientRecords[recIdx][36] = 0;
                                    } else if (cellData[selRow][selCol][2] != recIdx) {
                                        patientRecords[recIdx][36] = 1;
                                        break;
                                    }
                                    cellData[selRow][selCol][2] = recIdx;
                                    if (slot >= 0 && cellSlots[selRow][selCol][base + 5] != 2) {
                                        break;
                                    }
                                }
                                Helper.moveUnit(patientRecords[recIdx], walkSpeed, 2);
                                break;
                            }
                            case 6:
                                // At the entrance, a patient tries the check-in station (type 8,
                                // level 1, action 7). Elsewhere, a patient on a taken tile moves
                                // to a free one, and one off the shown board is put at its room's
                                // entrance.
                                if (patientRecords[recIdx][0] == 0 && patientRecords[recIdx][1] == 0
                                        ? enterFacility(8, 1, recIdx, 7, 0, 0)
                                        : false) {
                                    // When entry succeeds at the entrance, the patient jumps
                                    // straight to its walk goal.
                                    if (patientRecords[recIdx][0] == 0 && patientRecords[recIdx][1] == 0) {
                                        patientRecords[recIdx][3] = patientRecords[recIdx][11];
                                        patientRecords[recIdx][4] = patientRecords[recIdx][12];
                                    }
                                } else if (currentFloor != 0 || currentRoom != 0) {
                                    if (!isOccupied(patientRecords[recIdx])) {
                                        if (floor != currentFloor || cell != currentRoom) {
                                            placeAtEntrance(patientRecords[recIdx], floor, cell, 1);
                                        }
                                    } else {
                                        findFreeSpot(
                                            patientRecords[recIdx],
                                            floor,
                                            cell,
                                            patientRecords[recIdx][3],
                                            patientRecords[recIdx][4],
                                            1
                                        );
                                    }
                                }
                                break;
                            case 7:
                                // When check-in time runs out, the patient goes on to diagnosis
                                // or, if already diagnosed, to treatment, and the queue tiles are
                                // redrawn. Until then, moveToStaffedCheckIn may move it to a
                                // staffed desk.
                                if (patientRecords[recIdx][32] <= 0) {
                                    patientRecords[recIdx][32] = 0;
                                    applyTeamBonus(recIdx);
                                    if (patientRecords[recIdx][37] == 0) {
                                        sendToDiagnosis(recIdx);
                                    } else {
                                        sendToTreatment(recIdx);
                                    }
                                    fillReceptionQueue();
                                } else {
                                    moveToStaffedCheckIn(recIdx);
                                }
                                break;
                            case 8:
                                if (patientRecords[recIdx][32] <= 0) {
                                    if (currentFloor == floor && currentRoom == cell) {
                                        Helper.playMusic(1);
                                    }
                                    patientRecords[recIdx][32] = 0;
                                    patientRecords[recIdx][36] = 0;
                                    cellData[floor][cell][2] = -1;
                                    // Field 37 marks the record as diagnosed, which sends case 7
                                    // to sendToTreatment instead of sendToDiagnosis.
                                    patientRecords[recIdx][37] = 1;
                                    treatmentKnown[patientRecords[recIdx][21]] = true;
                                    int kindIdx = patientRecords[recIdx][21];
                                    if (diagnosisRules[kindIdx][0] >= 2) {
                                        unlockAchievement(4);
                                    }
                                    int tileBonus = applyTeamBonus(recIdx);
                                    diagnosesDone++;
                                    diseaseStats[patientRecords[recIdx][21]][3]++;
                                    patientsInDiagnosis--;
                                    // When no further placement is found, the patient leaves with
                                    // a satisfaction change of -9, and patientsTurnedAway counts it.
                                    if (!sendToTreatment(recIdx)) {
                                        diseaseStats[patientRecords[recIdx][21]][7] = 1;
                                        adjustSatisfaction(recIdx, tileBonus, -9, false, true);
                                        sendPatientHome(patientRecords[recIdx]);
                                        patientsTurnedAway++;
                                    }
                                }
                                break;
                            case 9:
                                if (patientRecords[recIdx][32] <= 0) {
                                    if (currentFloor == floor && currentRoom == cell) {
                                        Helper.playMusic(1);
                                    }
                                    patientRecords[recIdx][32] = 0;
                                    cellData[floor][cell][2] = -1;
                                    cureIncome += patientValue[patientRecords[recIdx][21]];
                                    cureCounts[patientRecords[recIdx][21]]++;
                                    patientRecords[recIdx][36] = 0;
                                    patientRecords[recIdx][38] = 1;
                                    diseaseStats[patientRecords[recIdx][21]][7] = 0;
                                    int tileBonus = applyTeamBonus(recIdx);
                                    System.err.println(new StringBuffer().append("17258: ").append(curedDiseaseMask).append(",")
                                            .append(-1).toString());
                                    if (curedDiseaseMask != -1) {
                                        System.err.println(new StringBuffer().append("17261: ")
                                                .append(patientRecords[recIdx][21]).toString());
                                        curedDiseaseMask |= 1 << patientRecords[recIdx][21];
                                        System.err.println(new StringBuffer().append("17263: ").append(curedDiseaseMask).append(",")
                                                .append(-1).toString());
                                        if (curedDiseaseMask == -1) {
                                            postEvent(39, true, false);
                                        }
                                    }
                                    diseaseStats[patientRecords[recIdx][21]][4]++;
                                    diseaseStats[patientRecords[recIdx][21]][5]++;
                                    patientsCured++;
                                    curesTotal++;
                                    // achievementCures stops counting at 20000. Score event 0 fires only on
                                    // the 5th cure.
                                    if (achievementCures < 20000) {
                                        if (++achievementCures == 5) {
                                            unlockAchievement(0);
                                        }
                                    }
                                    adjustSatisfaction(recIdx, tileBonus, 8, false, true);
                                    patientsInTreatment--;
                                    patientRecords[recIdx][43] = 0;
                                    sendPatientHome(patientRecords[recIdx]);
                                }
                                break;
                            case 11: {
                                int sRow = patientRecords[recIdx][0];
                                int sCol = patientRecords[recIdx][1];
                                int kindIdx = patientRecords[recIdx][21];
                                patientRecords[recIdx][36] = 0;
                                int need;
                                int want;
                                int code;
                                // Stage 0 uses the diagnosisRules columns with code 8. Stage 1 uses
                                // the treatmentRules columns with code 9. Any other stage does
                                // nothing here.
                                if (patientRecords[recIdx][34] == 0) {
                                    need = diagnosisRules[kindIdx][1];
                                    want = diagnosisRules[kindIdx][0];
                                    code = 8;
                                    patientRecords[recIdx][36] = 1;
                                } else {
                                    if (patientRecords[recIdx][34] != 1) {
                                        break;
                                    }
                                    need = treatmentRules[kindIdx][1];
                                    want = treatmentRules[kindIdx][0];
                                    code = 9;
                                    if (need != 0) {
                                        patientRecords[recIdx][36] = 1;
                                    }
                                }
                                // A record at (0,0) does not try. A failed try undoes the stage's
                                // count, sends the record to (0,0) and counts it in patientsTurnedAway.
                                if (patientRecords[recIdx][0] == 0 && patientRecords[recIdx][1] == 0
                                        || enterFacility(need, want, recIdx, code, sRow, sCol)) {
                                    break;
                                }
                                if (patientRecords[recIdx][34] == 0) {
                                    diagnosisAdmissions--;
                                }
                                if (patientRecords[recIdx][34] == 1) {
                                    treatmentAdmissions--;
                                }
                                movePatientTo(recIdx, 0, 0);
                                patientsTurnedAway++;
                                break;
                            }
                            case 14:
                                patientRecords[recIdx][32] -= frameDelta;
                                if (patientRecords[recIdx][32] <= 0) {
                                    patientRecords[recIdx][32] = 0;
                                    if (floor == currentFloor && cell == currentRoom) {
                                        stepOffEquipment(patientRecords[recIdx], 2);
                                    }
                                    int slot;
                                    if ((slot = patientRecords[recIdx][7]) >= 0) {
                                        dropEntry(floor, cell, slot);
                                    }
                                    setUnitAction(patientRecords[recIdx], 6);
                                }
                                break;
                        }
                    }
                }
                moveLeavingPatients();
                updateCelebrityVisits();
                Helper.updateEffects();
            }
        }
        scrollIntoView();
        Helper.updateCursor();
        GameCanvas2.resetView(0, 0, 240, 320, 0, 0);
        Helper.drawScene();
        Helper.drawOverlay(paused);
        if (paused) {
            return;
        }
        if (phaseChanged != 0) {
            return;
        }
        hourChanged = false;
        // Advance the in-game clock unless the tutorial holds it
        clock: {
            if (tutorialOn) {
                if (tutorialPartActive[0]) {
                    break clock;
                }
                // On dayNumber 1, once 5 minutes have passed before 14:00, the clock jumps
                // straight to 14:00 and does not tick this frame.
                if (dayNumber == 1 && clockHour < 14 && clockMinute > 5) {
                    clockSeconds = 0;
                    clockMinute = 0;
                    clockHour = 14;
                    break clock;
                }
                // On dayNumber 2 the clock holds until stepDone[19] is set. stepDone[20] moves it up
                // to at least 17:00.
                if (dayNumber == 2) {
                    if (!stepDone[19]) {
                        break clock;
                    }
                    if (stepDone[20] && clockHour < 17) {
                        clockHour = 17;
                    }
                }
                if (stepDone[26] && !stepDone[31]) {
                    break clock;
                }
            }
            clockTicks++;
            // clockSeconds gathers frame time. Every 60 becomes a minute in clockMinute, and every 60
            // minutes an hour in clockHour. Example: 50 + 25 = 75 adds 1 minute and leaves 15.
            if ((clockSeconds += frameDelta) >= 60) {
                clockMinute += clockSeconds / 60;
                clockSeconds %= 60;
                // hourChanged is only raised on the frame the hour changes. An hour reaching 21
                // triggers settlement on the next frame.
                if (clockMinute >= 60) {
                    clockHour += clockMinute / 60;
                    clockMinute %= 60;
                    hourChanged = true;
                }
            }
        }
        if (hourChanged && (stepDone[31] || !tutorialOn)) {
            int allIdle = 1;
            for (int idx = 0; idx < unitCount; idx++) {
                if (units[idx][21] == 0) {
                    allIdle = 0;
                }
            }
            if (allIdle != 0) {
                postEvent(183, true, false);
            }
        }
    }
  static int problemsSolved = 0;

  static void updateRoomCursor(boolean render) {
    scrollDx = 0;
    scrollDy = 0;
    int target = -1;
    int kind = 0;
    if (roomTargetCount > 0) {
      target = roomTargets[roomTargetIndex][1];
      kind = roomTargets[roomTargetIndex][0];
    }
    if (isKeyPressed(163852) && target >= 0) {
      GameLogic.buildRoomQueue(target, kind);
    }
    if (roomTargetCount > 0) {
      if (isKeyPressed(32772)) {
        moveCursor(-1);
        forceRedraw = true;
      } else if (isKeyPressed(131080)) {
        moveCursor(1);
        forceRedraw = true;
      } else if (isKeyPressed(65552)) {
        activateEntry(0);
      } else if (roomTargets[roomTargetIndex][0] == 1) {
        int entry = roomTargets[roomTargetIndex][1];
        // the selected unit left the current board: reset the menu and redo the frame
        if (units[entry][0] != currentFloor || units[entry][1] != currentRoom) {
          GameLogic.buildRoomQueue(-1, -1);
          updateRoomCursor(render);
          return;
        }
        camX = units[entry][3];
        camY = units[entry][4];
        scrollIntoView();
        scrollDx = units[entry][17];
      }
    } else {
      camX = rowStride >> 1;
      camY = mapRows >> 1;
      if (cellData[currentFloor][currentRoom][0] == 0) {
        camX = 12;
        camY = 4;
      }
      scrollIntoView();
    }
    if (render) {
      Helper.resetMapView();
      int x = originX + scrollDx + (camX - anchorX) * 24;
      int y = originY + (camY - anchorY) * 24;
      if (x != 192 && y != 67) {
        Helper.drawArrow(2, 2, x + 12, y + 24);
      }
      GameCanvas2.resetView(0, 0, 240, 320, 0, 0);
    }
  }

  static void moveCursor(int step) {
    if (roomTargetCount == 0) {
      return;
    }
    int next;
    // A step past either end wraps to the other end, so one step back from 0 lands on roomTargetCount -
    // 1.
    if ((next = roomTargetIndex + step) >= roomTargetCount) {
      next = 0;
    }
    if (next < 0) {
      next = roomTargetCount - 1;
    }
    roomTargetIndex = next;
    int entry = roomTargets[next][1];
    if (roomTargets[next][0] == 1) {
      camX = units[entry][3];
      camY = units[entry][4];
    } else {
      if (roomTargets[next][0] != 0) {
        return;
      }
      int equipmentKind = getPlacement(entry, 0);
      int cellX = getPlacement(entry, 1);
      int cellY = getPlacement(entry, 2);
      int tileWidth = Tables.layouts[equipmentKind][3];
      int tileHeight = Tables.layouts[equipmentKind][4];
      camX = cellX + (tileWidth >> 1);
      camY = cellY + (tileHeight >> 1);
      if (equipmentKind == 9) {
        camX = rowStride >> 1;
      }
    }
    scrollIntoView();
  }

  private static void activateEntry(int unused) {
    // Adding roomTargetCount first keeps an index down to -roomTargetCount non-negative; roomTargetCount must be
    // positive here, and updateRoomCursor calls this only then.
    roomTargetIndex = (roomTargetIndex + roomTargetCount) % roomTargetCount;
    if (roomTargets[roomTargetIndex][0] == 0) {
      selectedTarget = roomTargets[roomTargetIndex][1];
      dispatchCommand(150);
      return;
    }
    if (roomTargets[roomTargetIndex][0] == 1) {
      selectedTarget = roomTargets[roomTargetIndex][1];
      dispatchCommand(151);
      activeSlot = 0;
      listedUnits[activeSlot] = selectedTarget;
    }
  }

  // Removes a unit by moving the last unit into its place and fixing all references.
  private static void removeUnit(int unit) {
    int linkedSlot = units[unit][7];
    int floor = units[unit][0];
    int cell = units[unit][1];
    if (linkedSlot != -1) {
      releaseUnitAt(floor, cell, linkedSlot);
    }
    for (int other = 0; other < unitCount; other++) {
      if (other != unit) {
        int touched = 0;
        int k = 0;
        int linkOffset = 0;
        while (k < 2) {
          if (units[other][linkOffset + 53] == unit) {
            touched = 1;
            units[other][linkOffset + 53] = -1;
            units[other][linkOffset + 54] = 0;
          }
          k++;
          linkOffset += 2;
        }
        if (units[other][60] == unit) {
          touched = 1;
          units[other][60] = -1;
        }
        if (touched != 0) {
          Helper.refreshMood(other);
        }
      }
    }
    int last = unitCount - 1;
    System.arraycopy(units[last], 0, units[unit], 0, 71);
    int movedSlot = units[unit][7];
    int movedFloor = units[unit][0];
    int movedCell = units[unit][1];
    if (movedSlot != -1) {
      cellSlots[movedFloor][movedCell][movedSlot * 12 + 7] = unit;
    }
    for (int other = 0; other < last; other++) {
      if (other != unit) {
        int k = 0;
        int linkOffset = 0;
        while (k < 2) {
          if (units[other][linkOffset + 53] == last) {
            units[other][linkOffset + 53] = unit;
          }
          k++;
          linkOffset += 2;
        }
        if (units[other][60] == last) {
          units[other][60] = unit;
        }
      }
    }
    units[unit][29] = unit;
    unitCount--;
    dispatchCommand(30);
  }

  static void setUnitAction(int[] unit, int action) {
    switch (action) {
      case 7:
        boardFacility(unit, 60);
        break;
      case 8:
        if (unit[21] < 0) {
          boardFacility(unit, 6000);
          break;
        }
        boardFacility(unit, diagnosisTimes[unit[21]]);
        break;
      case 9:
        if (unit[21] < 0) {
          boardFacility(unit, 6000);
          break;
        }
        boardFacility(unit, treatmentTimes[unit[21]]);
        break;
      case 12:
        {
          int floor = unit[23];
          int cell = unit[24];
          unit[0] = floor;
          unit[1] = cell;
          GameUtil.locateDoor(cellData[floor][cell][0], false);
          unit[3] = exitTileX;
          unit[4] = exitTileY;
          unit[36] = 1;
          setUnitAction(unit, 11);
          return;
        }
      case 13:
        if (unit[0] == 0 && unit[1] == 0) {
          patientsLeft++;
          diseaseStats[unit[21]][0]++;
          removePatient(unit);
          return;
        }
        unit[0] = 0;
        unit[1] = 0;
        GameUtil.locateDoor(0, false);
        unit[3] = exitTileX;
        unit[4] = exitTileY;
        sendPatientHome(unit);
        return;
      case 15:
        {
          int floor = unit[23];
          int cell = unit[24];
          unit[0] = floor;
          unit[1] = cell;
          int roomType = cellData[floor][cell][0];
          placeAtEntrance(unit, floor, cell, 1);
          setUnitAction(unit, 1);
          if (roomType == 8) {
            unit[63] = 3600;
          }
          return;
        }
      case 19:
        {
          int entry;
          if ((entry = unit[6]) != -1) {
            celebrityVisitRecords[entry][4] = 2;
          }
          break;
        }
      case 20:
        unit[61] = 1;
        break;
      default:
        break;
    }
    unit[5] = action;
    unit[9] = 0;
    unit[10] = 0;
    switch (action) {
      case 0:
        if (unit[17] == 0 && unit[18] == 0) {
          break;
        }
        unit[8] = 0;
        return;
      case 1:
        unit[8] = 4;
        return;
      case 7:
        unit[8] = 8;
        return;
      default:
        break;
    }
    unit[8] = 7;
  }

  private static void updateCelebrityVisits() {
    for (int entry = 0; entry < celebrityVisitRecordCount; entry++) {
      if (celebrityVisitRecords[entry][4] == 0) {
        int objIndex = celebrityVisitRecords[entry][5];
        int floor = patientRecords[objIndex][0];
        int cell = patientRecords[objIndex][1];
        int roomType = cellData[floor][cell][0];
        celebrityVisitRecords[entry][8] = floor;
        celebrityVisitRecords[entry][9] = cell;
        celebrityVisitRecords[entry][0] = patientRecords[objIndex][3] - 1;
        celebrityVisitRecords[entry][1] = mapCells[roomType][1] + 1;
        celebrityVisitRecords[entry][2] = patientRecords[objIndex][17];
        if (celebrityVisitRecords[entry][2] == 0 && celebrityVisitRecords[entry][3] == 0) {
          celebrityVisitRecords[entry][7] += frameDelta;
          if (celebrityVisitRecords[entry][6] == 3) {
            if (celebrityVisitRecords[entry][7] >= 180) {
              celebrityVisitRecords[entry][6] = 0;
              celebrityVisitRecords[entry][7] = 0;
            }
          } else if (celebrityVisitRecords[entry][7] >= 480) {
            celebrityVisitRecords[entry][6] = 3;
            celebrityVisitRecords[entry][7] = 0;
          }
          if (cellData[floor][cell][0] == 4 && cellData[floor][cell][7] == 1) {
            // Only the first free porter in unit order takes the entry; with none found, the entry
            // stays in state 0 and is tried again on the next call.
            int foundUnit = -1;
            for (int u = 0; u < unitCount; u++) {
              if (isFreePorter(u)) {
                foundUnit = u;
                break;
              }
            }
            if (foundUnit != -1) {
              units[foundUnit][6] = entry;
              units[foundUnit][5] = 1;
              celebrityVisitRecords[entry][4] = 1;
              celebrityVisitRecords[entry][7] = 0;
              celebrityVisitRecords[entry][6] = 0;
            }
          }
        } else if ((celebrityVisitRecords[entry][7] += frameDelta) >= 180) {
          celebrityVisitRecords[entry][7] = 0;
          celebrityVisitRecords[entry][6]++;
          if (celebrityVisitRecords[entry][6] >= 3) {
            celebrityVisitRecords[entry][6] = 0;
          }
        }
      } else if (celebrityVisitRecords[entry][4] == 1) {
        celebrityVisitRecords[entry][6] = 0;
      } else if (celebrityVisitRecords[entry][4] == 2) {
        celebrityVisitRecords[entry][7] += frameDelta;
        // State 2 runs three 180-tick frames, then becomes 3 and counts one more in celebrityVisitsServed;
        // once 25 are counted it unlocks achievement 6 instead.
        if (celebrityVisitRecords[entry][7] >= 180) {
          celebrityVisitRecords[entry][7] = 0;
          celebrityVisitRecords[entry][6]++;
          if (celebrityVisitRecords[entry][6] >= 3) {
            celebrityVisitRecords[entry][6] = 0;
            celebrityVisitRecords[entry][4] = 3;
            if (celebrityVisitsServed < 25) {
              celebrityVisitsServed++;
            } else {
              unlockAchievement(6);
            }
          }
        }
      }
    }
  }

  static boolean isLinked(int unit) {
    if ((units[unit][54] & 0x7c) != 0 && getLinkedUnit(unit) != -1) {
      return true;
    }
    return false;
  }

  static int getLinkedUnit(int unit) {
    return units[unit][53];
  }

  // -1 when the two units cannot be paired, otherwise a match score
  static int pairScore(int unitA, int unitB) {
    int crossScore = 0;
    int sameScore = 0;
    if (unitA != -1 && unitB != -1) {
      if (units[unitA][60] != -1) {
        return -1;
      }
      if (units[unitB][60] != -1) {
        return -1;
      }
      if (isLinked(unitA) && getLinkedUnit(unitA) == unitB) {
        return -1;
      }
      for (int other = 0; other < unitCount; other++) {
        if (units[other][60] == unitB) {
          return -1;
        }
      }
      int kindA = units[unitA][45];
      int kindB = units[unitB][45];
      if (kindA == kindB) {
        sameScore++;
      }
      int preferredOfB;
      if ((preferredOfB = getProblem(unitB)) != -1 && kindA == preferredOfB) {
        crossScore++;
      }
      int preferredOfA;
      if ((preferredOfA = getProblem(unitA)) != -1 && kindB == preferredOfA) {
        crossScore++;
      }
      if (crossScore != 0) {
        crossScore *= 20;
      }
      if (crossScore <= 0 && sameScore <= 0) {
        return 0;
      }
      return sameScore + crossScore * 20;
    }
    return -1;
  }

  private static void linkUnits(int unitA, int unitB) {
    units[unitA][60] = unitB;
    units[unitB][60] = unitA;
    if (queueEvent(2)) {
      eventBuffer[eventBufferLength++] = units[unitA][31];
      eventBuffer[eventBufferLength++] = units[unitA][32];
      eventBuffer[eventBufferLength++] = units[unitB][31];
      eventBuffer[eventBufferLength++] = units[unitB][32];
    }
  }

  static boolean canBeHelpedBy(int unit, int target) {
    if (hasProblem(unit) && target != -1) {
      for (int k = 0; k < 2; k++) {
        int kind = units[unit][43];
        int mapped;
        if ((mapped = Helper.skillGroupOf(units[target][k + 45])) != -1 && mapped == kind) {
          return true;
        }
      }
    }
    return false;
  }

  static void solveProblem(int unit) {
    if (hasProblem(unit)) {
      // The first ten solved problems raise problemsSolved; later ones unlock achievement 7 instead.
      if (problemsSolved < 10) {
        problemsSolved++;
      } else {
        unlockAchievement(7);
      }
    }
    clearProblem(unit);
  }

  static void updateMood(int unit) {
    // 38 is 39 plus 40, clamped to -200..200, the range workRatePercent maps; a unit with 70 below 1
    // gets 100 instead.
    units[unit][38] = units[unit][39] + units[unit][40];
    if (units[unit][38] < -200) {
      units[unit][38] = -200;
    }
    if (units[unit][38] > 200) {
      units[unit][38] = 200;
    }
    if (units[unit][70] < 1) {
      units[unit][38] = 100;
    }
  }

  private static boolean isOccupied(int[] unit) {
    int floor = unit[0];
    int cell = unit[1];
    int kind = unit[22];
    int self = unit[29];
    for (int other = 0; other < unitCount; other++) {
      // A row is skipped only when it has both the self index and the same 22, so patientRecords
      // rows at that index are still checked unless their 22 matches.
      if ((other != self || units[other][22] != kind) && units[other][5] != 0 && units[other][0] == floor && units[other][1] == cell
          && units[other][3] == unit[3] && units[other][4] == unit[4]) {
        return true;
      }
    }
    for (int other = 0; other < patientCount; other++) {
      if ((other != self || patientRecords[other][22] != kind) && patientRecords[other][5] != 0 && patientRecords[other][0] == floor && patientRecords[other][1] == cell
          && patientRecords[other][3] == unit[3] && patientRecords[other][4] == unit[4]) {
        return true;
      }
    }
    return false;
  }

  private static int countNursesAt(int floor, int cell, int exclude, int wantedAction) {
    int count = 0;
    for (int other = 0; other < unitCount; other++) {
      // Only units with 21 equal to 4 count; wantedAction -1 matches any action, and exclude -1 excludes
      // nobody.
      if (other != exclude && units[other][0] == floor && units[other][1] == cell && (units[other][5] == wantedAction || wantedAction == -1) && units[other][21] == 4) {
        count++;
      }
    }
    return count;
  }

  private static int countDoctorsAt(int floor, int cell) {
    int count = 0;
    for (int other = 0; other < unitCount; other++) {
      if (units[other][0] == floor && units[other][1] == cell && hasFlag(units[other][21], 640)) {
        count++;
      }
    }
    return count;
  }

  private static void tryAssignTarget(int unit) {
    int floor = units[unit][0];
    int cell = units[unit][1];
    int roomType;
    if (hasFlag(roomType = cellData[floor][cell][0], 46)) {
      int matching = countDoctorsAt(floor, cell);
      int occupants = countNursesAt(floor, cell, unit, 2);
      if (matching > 0 && occupants == 0) {
        units[unit][13] = 2;
        units[unit][11] = mapCells[roomType][2];
        units[unit][12] = mapCells[roomType][3];
        setUnitAction(units[unit], 0);
      }
    }
  }

  private static void workAtStation(int unit) {
    int slot;
    if ((slot = units[unit][7]) < 0) {
      return;
    }
    int floor = units[unit][0];
    int cell = units[unit][1];
    int base = slot * 12;
    if (cellSlots[floor][cell][base + 7] != unit) {
      if (cellSlots[floor][cell][base + 7] == -1 && cellSlots[floor][cell][base + 1] > 0) {
        cellSlots[floor][cell][base + 7] = unit;
      } else {
        setUnitAction(units[unit], 1);
        return;
      }
    }
    if (cellSlots[floor][cell][base] == 7) {
      base += 24;
    }
    int targetSlot;
    int targetUnit;
    if ((targetSlot = cellSlots[floor][cell][base + 11]) >= 0 && (targetUnit = cellSlots[floor][cell][base + targetSlot]) >= 0) {
      int rate;
      if ((rate = workRatePercent(unit, floor, cell)) <= 0) {
        return;
      }
      int amount = frameDelta * rate / 100;
      int kind = cellSlots[floor][cell][base];
      if (Tables.frames[kind] != null) {
        cellSlots[floor][cell][base + 4] += amount;
      }
      if (cellSlots[floor][cell][base + 5] == 2) {
        patientRecords[targetUnit][32] -= amount;
      } else {
        // A station on the shown room starts at 0 (boardFacility); the staff member's work
        // starts it.
        cellSlots[floor][cell][base + 5] = 2;
      }
    }
    if (cellData[floor][cell][6] != 0) {
      for (int k = 8; k < 11; k++) {
        if (cellSlots[floor][cell][base + k] != -1) {
          return;
        }
      }
      releaseUnitAt(floor, cell, slot);
    }
  }

  private static int scaleByWorkRate(int baseAmount, int unit, int unused, int floor, int cell) {
    return baseAmount * workRatePercent(unit, floor, cell) / 100;
  }

  // maps the unit's value in [-200, 200] to 0..100, halved when no supporting unit stands on its cell
  private static int workRatePercent(int unit, int unusedX, int unusedY) {
    if (unit != -1) {
      int floor = units[unit][0];
      int cell = units[unit][1];
      Helper.refreshMood(unit);
      int percent = (units[unit][38] - -200) * 100 / 400;
      if (hasFlag(units[unit][21], 640) && countNursesAt(floor, cell, -1, -1) <= 0) {
        percent >>= 1;
      }
      return percent;
    }
    return 0;
  }

  static boolean isLitterClaimed(int floor, int cell, int litterEntry) {
    for (int other = 0; other < unitCount; other++) {
      if (units[other][21] == 2 && units[other][0] == floor && units[other][1] == cell && units[other][6] == litterEntry) {
        return true;
      }
    }
    return false;
  }

  static void tryPlaceUnit(int floor, int cell, int slot, int unit, int action) {
    if (Helper.sendToSlot(floor, cell, slot, units[unit], action, unit, 1)) {
      cellData[floor][cell][6] = 0;
    }
  }

  static int releaseUnitAt(int floor, int cell, int slot) {
    if (slot == -1) {
      return -1;
    }
    int unit;
    if ((unit = cellSlots[floor][cell][7 + slot * 12]) == -1) {
      return -1;
    }
    stepOffEquipment(units[unit], 1);
    cellSlots[floor][cell][7 + slot * 12] = -1;
    units[unit][7] = -1;
    setUnitAction(units[unit], 1);
    if (units[unit][21] == 1 && cellData[floor][cell][6] == 3) {
      cellData[floor][cell][6] = 0;
    }
    return unit;
  }

  private static void setUnitTarget(int unit, int floor, int cell) {
    stepOffEquipment(units[unit], 1);
    int slot;
    if ((slot = units[unit][7]) >= 0) {
      releaseUnitAt(units[unit][0], units[unit][1], slot);
    }
    units[unit][13] = 15;
    GameUtil.locateDoor(cellData[units[unit][0]][units[unit][1]][0], true);
    units[unit][11] = exitTileX;
    units[unit][12] = exitTileY;
    units[unit][23] = floor;
    units[unit][24] = cell;
    setUnitAction(units[unit], 0);
  }

  static boolean placeAtEntrance(int[] unit, int floor, int cell, int unusedMode) {
    int roomType;
    GameUtil.locateDoor(roomType = cellData[floor][cell][0], false);
    int exitX = exitTileX;
    int exitY = exitTileY;
    if (roomType != 0) {
      unit[3] = exitX;
      unit[4] = exitY;
      return true;
    }
    return findFreeSpot(unit, floor, cell, exitX, exitY, 1);
  }

  static boolean placeUnitNear(int unit, int floor, int cell, int toX, int toY) {
    return findFreeSpot(units[unit], floor, cell, toX, toY, 1);
  }

  // Writes the tiles of one slot's layout into the draw buffer, each value tagged with a variant in bits 8+.
  private static void fillCellBuffer(int slot, int cellX, int cellY) {
    int base = slot * 12;
    int tileIndex = cellSlots[currentFloor][currentRoom][base];
    int tileWidth = Tables.layouts[tileIndex][3];
    int tileHeight = Tables.layouts[tileIndex][4];
    int pos = 2 + rowStride * cellY;
    boolean isDiagnosisKind = hasFlag(tileIndex, diagnosisKinds);
    boolean isTreatmentKind = hasFlag(tileIndex, treatmentKinds);
    boolean hasFlagA = hasFlag(tileIndex, flagsA);
    int cursor = 5;
    for (int rowIndex = 0; rowIndex < tileHeight; rowIndex++) {
      int drawPos = pos + cellX;
      for (int col = 0; col < tileWidth; col++) {
        if (Tables.layouts[tileIndex][cursor] >= 0) {
          int cellValue = Tables.layouts[tileIndex][cursor];
          int variant = 1;
          if (isDiagnosisKind) {
            variant = 0;
          }
          if (isTreatmentKind && hasFlagA) {
            variant = 2;
          }
          if (Tables.frames[tileIndex] != null) {
            if (cellSlots[currentFloor][currentRoom][base + 5] == 2) {
              if (isTreatmentKind) {
                if (col == 3 && rowIndex == 1) {
                  int frameIndex = cellSlots[currentFloor][currentRoom][base + 3];
                  if (Tables.frames[tileIndex].length <= 2) {
                    frameIndex = 0;
                  }
                  int frameValue;
                  if ((frameValue = Tables.frames[tileIndex][frameIndex + 1]) >= 0) {
                    cellValue = frameValue;
                    variant = 3;
                    if (tileIndex >= 13) {
                      cellValue += 9;
                    }
                    if (tileIndex >= 19) {
                      cellValue += 9;
                    }
                    if (tileIndex >= 26) {
                      cellValue += 9;
                    }
                  }
                }
                if (col == 4 && rowIndex == 1) {
                  int frameIndex = cellSlots[currentFloor][currentRoom][base + 3];
                  cellValue = Tables.variants[frameIndex % Tables.variants.length];
                }
              }
            } else {
              if (isDiagnosisKind && col == 1) {
                int frameIndex = rowIndex - 1;
                int frameKind = cellSlots[currentFloor][currentRoom][base + 3];
                if (frameIndex >= 0 && frameIndex < Tables.columns[frameKind].length) {
                  cellValue = Tables.columns[frameKind][frameIndex];
                }
              }
              if (isTreatmentKind && col == 1) {
                int frameIndex = rowIndex - 1;
                int frameKind = cellSlots[currentFloor][currentRoom][base + 3];
                if (frameIndex >= 0 && frameIndex < Tables.rows[frameKind].length) {
                  cellValue = Tables.rows[frameKind][frameIndex];
                }
              }
            }
          }
          drawBuffer[drawPos] = cellValue + (variant + 1 << 8);
        }
        cursor++;
        drawPos++;
      }
      pos += rowStride;
    }
  }

  static void fillReceptionQueue() {
    if (currentFloor == 0 && currentRoom == 0) {
      int slotBase = 36;
      int pos = 7 + rowStride * 3;
      int pass = 0;
      while (pass < 2) {
        for (int k = 8; k < 11; k++) {
          int value = 33;
          int objIndex = cellSlots[currentFloor][currentRoom][slotBase + k];
          // the first pass is drawn in reverse order
          if (pass == 0) {
            objIndex = cellSlots[currentFloor][currentRoom][slotBase + 8 + 11 - 1 - k];
          }
          if (objIndex != -1) {
            value = patientRecords[objIndex][35] + 1280;
          }
          drawBuffer[pos++] = value;
        }
        pass++;
        slotBase += 12;
      }
    }
  }

  static boolean addBasicEquipment(int equipmentKind, int equipmentColumn, int equipmentRow, boolean unusedFlag, boolean payCost) {
    return addEquipment(equipmentKind, 1, equipmentColumn, equipmentRow, payCost);
  }

	static boolean addEquipment(int equipmentKind, int equipmentLevel, int cellX, int cellY, boolean deductMoney) {
		if (deductMoney
		    && cellData[currentFloor][currentRoom][0] != 0
		    && shownSlotCount >= 1) {
			return false;
		} else {
			setPlacement(shownSlotCount, 0, equipmentKind);
			setPlacement(shownSlotCount, 1, cellX);
			setPlacement(shownSlotCount, 2, cellY);

			// Each slot is 12 ints. Word 0 is the type, 2 is equipmentLevel, 6 is the parent slot, 7 is the
			// assigned unit, 8 to 10 are objects and 11 is the stacked entry. -1 marks an empty
			// link.
			int baseOffset = 12 * shownSlotCount;
			cellSlots[currentFloor][currentRoom][baseOffset] = equipmentKind;
			cellSlots[currentFloor][currentRoom][2 + baseOffset] = equipmentLevel;

			if (deductMoney) {
				clearSlot(currentFloor, currentRoom, shownSlotCount);

				cellSlots[currentFloor][currentRoom][baseOffset + 1] = 100;
				cellSlots[currentFloor][currentRoom][baseOffset + 3] = 0;
				cellSlots[currentFloor][currentRoom][baseOffset + 4] = 0;
				cellSlots[currentFloor][currentRoom][baseOffset + 5] = 2;
			}

			fillCellBuffer(shownSlotCount, cellX, cellY);
			int placedSlot = shownSlotCount;
			shownSlotCount++;
			cellData[currentFloor][currentRoom][1] = shownSlotCount;
			if (deductMoney) {
				// equipmentLevel is 1-based here, so equipmentLevel 1 reads column 0 of the cost row.
				int baseCost = Tables.costs[equipmentKind][equipmentLevel - 1];
				spendMoney(baseCost);
				todayMoney[2] += baseCost;
				if (equipmentKind == 5) {
					clearSlot(currentFloor, currentRoom, shownSlotCount);
					addBasicEquipment(7, cellX + 4, cellY, false, false);
					clearSlot(currentFloor, currentRoom, shownSlotCount);
					addBasicEquipment(7, 5 + cellX, cellY, false, false);
					clearSlot(currentFloor, currentRoom, shownSlotCount);
					addBasicEquipment(8, 2 + cellX, cellY, false, false);
					clearSlot(currentFloor, currentRoom, shownSlotCount);
					addBasicEquipment(8, 3 + cellX, cellY, false, false);

					// the four added slots point back to the slot of this unit
					for (int offset = 0; offset < 4; offset++) {
						cellSlots[currentFloor][currentRoom][baseOffset + 1 + (offset + 1) * 12] = 100;
						cellSlots[currentFloor][currentRoom][6 + baseOffset + (offset + 1) * 12] = placedSlot;
					}
				} else {
					// tutorialStage counts the placements: object 1 first, then object 24.
					if (tutorialOn && tutorialStage < 100) {
						tutorialStage++;
						if (equipmentKind == 1 && examinationDeskTimer == 0) {
							examinationDeskTimer = 1;
							cellSlots[currentFloor][currentRoom][baseOffset + 1] = 50;
							updateTutorial();
						}

						if (equipmentKind == 24 && bandagingTableTimer == 0) {
							bandagingTableTimer = 1;
							markStep(21, false);
							updateTutorial();
						}
					}

					// Object 0 makes a treatment room of type 4; from then on the tutorial lets its staff
					// types 8 and 3 be hired (Helper.cycleHireType), and VIP guests may come.
					if (equipmentKind == 0 && pharmacyCounterTimer == 0) {
						pharmacyCounterTimer = 1;
					}
				}
			}
		}
		return true;
	}

	private static void sellEquipment(int slot) {
		sellEquipmentAt(slot, currentFloor, currentRoom);
	}

	private static void sellEquipmentAt(int slot, int floor, int cell) {
		int totalSlots = cellData[floor][cell][1];
		if (slot >= 0 && slot < totalSlots) {
			int baseOffset = slot * 12;
			int unitType = cellSlots[floor][cell][baseOffset];
			int level = cellSlots[floor][cell][2 + baseOffset];
			if (unitType == 5) {
				for (int offset = 4; offset > 0; offset--) {
					sellEquipmentAt(offset + slot, floor, cell);
				}
				totalSlots = cellData[floor][cell][1];
			}

			int refund = halfValue(unitType, level - 1);
			earnMoney(refund);
			todayMoney[0] += refund;
			int assignedUnit = cellSlots[floor][cell][7 + baseOffset];
			if (assignedUnit >= 0) {
				releaseUnitAt(floor, cell, slot);
			}

			while (cellSlots[floor][cell][11 + baseOffset] != -1) {
				dropEntry(floor, cell, slot);
			}

			for (int offset = 8; offset < 11; offset++) {
				int unitIndex = cellSlots[floor][cell][baseOffset + offset];
				if (unitIndex != -1) {
					patientRecords[unitIndex][7] = -1;
					movePatientTo(unitIndex, 0, 0);
					cellSlots[floor][cell][baseOffset + offset] = -1;
				}
			}

			clearSlot(floor, cell, slot);
			cellData[floor][cell][2] = -1;
			if (totalSlots > 1) {
				int lastSlot = -1 + totalSlots;
				if (cellSlots[floor][cell][lastSlot * 12] == 8) {
					for (int offset = slot; offset < -1 + totalSlots; offset++) {
						moveSlot(floor, cell, offset + 1, offset);
					}
				} else {
					moveSlot(floor, cell, -1 + totalSlots, slot);
				}
			}

			cellData[floor][cell][1]--;
			if (unitType != 7 && unitType != 8) {
				if (floor == currentFloor && cell == currentRoom) {
					int roomType;
					if ((roomType = cellData[floor][cell][0]) == 4
					    || roomType == 5
					    || roomType == 3) {
						cellData[floor][cell][0] = 2;
					}

					// The slot count has already been decremented, so this is the number of
					// surviving slots. shownSlotCount is reset to 0 so the replay below fills slots again
					// from 0.
					int slotCount = cellData[currentFloor][currentRoom][1];
					shownSlotCount = 0;
					cellData[currentFloor][currentRoom][1] = 0;
					int oldCamX = camX;
					int oldCamY = camY;
					Helper.loadBoard(currentFloor, currentRoom);
					camX = oldCamX;
					camY = oldCamY;

					// place the remaining units again on the reloaded board
					for (int offset = 0; offset < slotCount; offset++) {
						addBasicEquipment(getPlacement(offset, 0), getPlacement(offset, 1), getPlacement(offset, 2), false, false);
					}

					redrawBoard();
				}

				cellData[floor][cell][2] = -1;
			}
		}
	}

	private static void moveSlot(int floor, int cell, int fromSlot, int toSlot) {
		int toSlotOffset = toSlot * 12;
		System.arraycopy(slotPlacements[floor][cell], fromSlot * 3, slotPlacements[floor][cell], toSlot * 3, 3);
		System.arraycopy(cellSlots[floor][cell], fromSlot * 12, cellSlots[floor][cell], toSlotOffset, 12);
		int assignedUnit;
		if ((assignedUnit = cellSlots[floor][cell][7 + toSlotOffset]) >= 0) {
			units[assignedUnit][7] = toSlot;
		}

		for (int offset = 8; offset < 11; offset++) {
			int objectIndex;
			if ((objectIndex = cellSlots[floor][cell][offset + toSlotOffset]) >= 0) {
				patientRecords[objectIndex][7] = toSlot;
			}
		}
	}

	private static void clearSlot(int floor, int cell, int slot) {
		int baseOffset = slot * 12;
		cellSlots[currentFloor][currentRoom][7 + baseOffset] = -1;

		for (int offset = 8; offset < 11; offset++) {
			cellSlots[currentFloor][currentRoom][offset + baseOffset] = -1;
		}

		cellSlots[currentFloor][currentRoom][11 + baseOffset] = -1;
		cellData[floor][cell][2] = -1;
	}

	private static boolean canPlace(int unitType, int requestedLevel) {
		if (requestedLevel < 1) {
			return false;
		} else {
			int diseaseCount = levelQuota[levelIndex];
			// Types flagged in treatmentKinds also need one of the first levelQuota[levelIndex] diseases
			// to be treated with this type.
			if (hasFlag(unitType, treatmentKinds)) {
				boolean usedByDisease = false;
				for (int disease = 0; disease < diseaseCount; disease++) {
					if (treatmentRules[disease][1] == unitType) {
						usedByDisease = true;
					}
				}

				if (!usedByDisease) {
					return false;
				}
			}

			// A negative limit means no limit. Otherwise existing slots are counted against it:
			// the same type only at equal requestedLevel and when not flagged in diagnosisKinds; other diagnosisKinds types
			// when this type is flagged in diagnosisKinds; and other treatmentKinds types when this type is
			// flagged in treatmentKinds.
			int maxPlacements;
			if ((maxPlacements = Tables.placementLimits[unitType]) >= 0) {
				boolean allowDuplicateType = hasFlag(unitType, diagnosisKinds);
				boolean isTreatmentKind = hasFlag(unitType, treatmentKinds);
				int currentPlacements = 0;
				int baseOffset = 0;

				for (int slot = 0; slot < cellData[currentFloor][currentRoom][1]; slot++) {
					int existingLevel = cellSlots[currentFloor][currentRoom][2 + baseOffset];
					int existingType;
					if ((existingType = cellSlots[currentFloor][currentRoom][baseOffset]) == unitType) {
						if (!allowDuplicateType && existingLevel == requestedLevel) {
							currentPlacements++;
						}
					} else {
						if (allowDuplicateType && hasFlag(existingType, diagnosisKinds)) {
							currentPlacements++;
						}

						if (isTreatmentKind && hasFlag(existingType, treatmentKinds)) {
							currentPlacements++;
						}
					}

					baseOffset += 12;
				}

				if (currentPlacements >= maxPlacements) {
					return false;
				}
			}

			return true;
		}
	}

	static boolean hasHireableType() {
		int savedHireType = hireStaffType;
		int attempt = 0;

		// The first call passes 0 and retries pass 1. This gives up only if a retry leaves
		// hireStaffType unchanged, and restores hireStaffType on success.
		while (!Helper.cycleHireType(attempt)) {
			if (hireStaffType == savedHireType && attempt != 0) {
				return false;
			}

			attempt = 1;
		}

		hireStaffType = savedHireType;
		return true;
	}

	static boolean isNameTaken(int firstNameIndex, int lastNameIndex) {
		for (int unitIndex = 0; unitIndex < unitCount; unitIndex++) {
			if (units[unitIndex][31] == firstNameIndex && units[unitIndex][32] == lastNameIndex) {
				return true;
			}
		}

		for (int type = 0; type < 10; type++) {
			for (int slot = 0; slot < 3; slot++) {
				if (hireCandidates[type][slot][1] == firstNameIndex && hireCandidates[type][slot][2] == lastNameIndex) {
					return true;
				}
			}
		}

		return false;
	}

	private static int drawStats(int[] pageIds, int[] groupValues, int[] altValues, int x, int y,
	                             boolean realtimeMode) {
		if (pageIds[shownPage] == 102 || pageIds[shownPage] == 172) {
			if (shownPage < firstCurePage) {
				if (groupValues[0] > 0) {
					drawCharText(labels[160][0], currencyChar, groupValues[0], x, y);
					y += LayoutMetrics.fontHeight;
				}
			} else {
				if (shownPage == firstCurePage && cureRows[0][0] == -1) {
					GameCanvas2.textBuffer.setLength(0);
					GameCanvas2.textBuffer.append(hints[96][0]);
					DrawUtil.drawText(currentFont, x, y);
					y += LayoutMetrics.fontHeight;
				}

				int[] rows = cureRows[shownPage - firstCurePage];

				for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
					int disease = rows[rowIndex];
					if (disease == -1) {
						break;
					}

					GameCanvas2.textBuffer.setLength(0);
					GameCanvas2.textBuffer.append(labels[85][disease]);
					DrawUtil.drawText(currentFont, x, y);
					y += LayoutMetrics.fontHeight;
					GameCanvas2.textBuffer.setLength(0);
					GameCanvas2.textBuffer.append('(');
					GameCanvas2.textBuffer.append(currencyChar);
					GameCanvas2.textBuffer.append(patientValue[disease]);
					GameCanvas2.textBuffer.append(" X ");
					GameCanvas2.textBuffer.append(altValues[disease]);
					GameCanvas2.textBuffer.append(')');
					DrawUtil.drawText(currentFont, x, y);
					TextStyle.alignment = 2;
					GameCanvas2.textBuffer.setLength(0);
					GameCanvas2.textBuffer.append(currencyChar);
					GameCanvas2.textBuffer.append(altValues[disease] * patientValue[disease]);
					DrawUtil.drawText(currentFont, panelX + 212, y);
					TextStyle.alignment = 0;
					y += LayoutMetrics.fontHeight;
				}
			}
		}

		if (pageIds[shownPage] == 103 || pageIds[shownPage] == 173) {
			if (realtimeMode) {
				updateTotals();
			}

			int itemsDrawn = 0;

			for (int valueIndex = 1; valueIndex <= 5; valueIndex++) {
				if (groupValues[valueIndex] > 0) {
					drawCharText(labels[expenseLabels[valueIndex]][0], currencyChar, groupValues[valueIndex], x, y);
					y += LayoutMetrics.fontHeight;
					itemsDrawn++;
				}
			}

			if (itemsDrawn == 0) {
				GameCanvas2.textBuffer.setLength(0);
				GameCanvas2.textBuffer.append(hints[96][0]);
				DrawUtil.drawText(currentFont, x, y);
				y += LayoutMetrics.fontHeight;
			}
		}

		return y;
	}

	static void drawPanel(int x, int y, int[] reportPages) {
		if (reportPages[shownPage] == 131) {
			DrawUtil.fillRect(32 + panelX, LayoutMetrics.fourthRowY + panelY, 1, LayoutMetrics.bottomY - LayoutMetrics.fourthRowY,
			                  0xFF000000);
			DrawUtil.fillRect(32 + panelX, graphZeroY + panelY, 168, 1, 0xFF000000);
			int lastX = 32 + panelX;
			int lastY = graphZeroY + panelY;

			for (int monthIndex = 0; monthIndex < 12; monthIndex++) {
				int currentX = lastX + 14;
				DrawUtil.fillRect(currentX, panelY + graphZeroY - 5, 1, 5, 0xFF000000);
				int value;
				if ((value = ratingChanges[monthIndex]) < graphMin) {
					value = graphMin;
				}

				if (value > graphMax) {
					value = graphMax;
				}

				// The value is clamped to [graphMin, graphMax] and mapped linearly, graphMin to
				// bottomY and graphMax to fourthRowY. graphMax must exceed graphMin or the division
				// throws.
				int deviation = value - graphMin;
				int currentY = panelY + LayoutMetrics.bottomY
				               - deviation * (LayoutMetrics.bottomY - LayoutMetrics.fourthRowY) / (graphMax - graphMin);
				DrawUtil.drawLine(lastX, lastY, currentX, currentY, 0xFF0000);
				lastX = currentX;
				lastY = currentY;
			}
		}

		if (currentScreen == 80) {
			drawStats(reportPages, yesterdayMoney, yesterdayCures, x, y, false);
		} else {
			drawStats(reportPages, todayMoney, cureCounts, x, y, true);
		}
	}

	static int getMoodIndex(int[] staffRecord) {
		Helper.refreshMood(staffRecord[29]);
		return bucketOf(staffRecord[38]);
	}

	private static int bucketOf(int value) {
		if (value <= -50) {
			return value <= -100 ? 4 : 3;
		} else if (value >= 50) {
			return value >= 100 ? 0 : 1;
		} else {
			return 2;
		}
	}

	static void drawLabel(int labelIndex, int value, int x, int y) {
		drawCharText(hints[labelIndex][0], ' ', value, x, y);
	}

	private static void drawCharLabel(int labelIndex, char prefix, int value, int x, int y) {
		drawCharText(hints[labelIndex][0], prefix, value, x, y);
	}

	private static void drawCharText(String title, char prefix, int value, int x, int y) {
		lineBuffers[1].setLength(0);
		lineBuffers[1].append(prefix);
		lineBuffers[1].append(value);
		drawNamedRow(title, x, y);
	}

	private static void drawTitledText(String title, int value, int x, int y) {
		GameCanvas2.textBuffer.setLength(0);
		GameCanvas2.textBuffer.append(title);
		GameCanvas2.textBuffer.append(':');
		DrawUtil.drawText(currentFont, x, y);
		Helper.drawIconAt(0, 1, value, panelX + 212, y + (currentFont.height >> 1));
	}

	/**
	 * Screen 81: the pages openStaffPages put in panelIds for selectedUnit. Left and right turn
	 * the page, accept goes to the staff member (command 55), back returns.
	 */
	static void drawStaffPages() {
		int[] unit = units[selectedUnit];
		GameCanvas2.textBuffer.setLength(0);
		GameUtil.appendFullName(selectedUnit);
		Helper.drawPagePanel(panelIds, 4);
		int x = panelX + 37;
		int y = panelY + LayoutMetrics.secondRowY;
		GameCanvas2.textBuffer.setLength(0);
		switch (panelIds[shownPage]) {
			case 107:
				GameCanvas2.textBuffer.append(labels[staffTypeLabels[unit[21]]][0]);
				DrawUtil.drawText(currentFont, x, y);
				GameCanvas2.textBuffer.setLength(0);
				GameCanvas2.textBuffer.append(labels[139][0]);
				GameCanvas2.textBuffer.append(unit[35]);
				DrawUtil.drawText(currentFont, x, y += LayoutMetrics.fontHeight);
				y = Helper.drawTextRows(hints[124], x, y + LayoutMetrics.fontHeight, LayoutMetrics.fontHeight);
				GameCanvas2.textBuffer.setLength(0);
				GameUtil.appendYearlySalary(selectedUnit);
				DrawUtil.drawText(currentFont, x, y += LayoutMetrics.fontHeight);
				GameCanvas2.textBuffer.setLength(0);
				GameCanvas2.textBuffer.append(hints[42][0]);
				GameCanvas2.textBuffer.append(' ');
				GameCanvas2.textBuffer.append(hints[43][unit[36]]);
				DrawUtil.drawText(currentFont, x, y += LayoutMetrics.fontHeight);
				drawTitledText(hints[110][0], getMoodIndex(unit), x, y + LayoutMetrics.fontHeight);
				break;
			case 178:
				GameCanvas2.textBuffer.append(hasProblem(selectedUnit) ? hints[1][unit[43]] : hints[96][0]);
				DrawUtil.drawText(currentFont, x, y);
				break;
			case 126:
				for (int k = 45; k < 47; k++) {
					if (unit[k] >= 0) {
						y = Helper.drawParagraph(hints[0], unit[k], x, y, 160);
					}
				}
				if (unit[45] < 0 && unit[46] < 0) {
					Helper.drawTextRows(hints[115], x, y, 0);
				}
				break;
			case 125:
				if (isLinked(selectedUnit)) {
					GameUtil.appendFullName(getLinkedUnit(selectedUnit));
				} else {
					GameCanvas2.textBuffer.append(hints[96][0]);
				}
				DrawUtil.drawText(currentFont, x, y);
				break;
		}
		drawSoftKeyBar(4, 6);
		if (isKeyPressed(32772) && shownPage > 0) {
			shownPage--;
		} else if (isKeyPressed(131080) && shownPage < 3) {
			shownPage++;
		} else if (isKeyPressed(65584)) {
			dispatchCommand(55);
		} else if (isKeyPressed(64)) {
			// Leaving the pages the tutorial showed (step 18) gives its next hint and lets the
			// clock of day 2 run.
			if (stepDone[18]) {
				markStep(19, false);
			}
			goBack();
		}
	}

	/**
	 * Screen 89: the staff that collectRelations found for selectedTarget, each name in the font its
	 * flag gives, from the first shown; up and down scroll, back returns.
	 */
	static void drawRelations() {
		GameCanvas2.textBuffer.setLength(0);
		GameCanvas2.textBuffer.append(labels[163][0]);
		Helper.drawPagePanel(null, 1);
		int y = panelY + LayoutMetrics.firstRowY;
		if (relationCount == 0) {
			Helper.drawTextRows(hints[96], panelX + 37, y, 0);
		}
		for (int i = relationScroll; i < relationCount && y < panelY + LayoutMetrics.bottomY; i++) {
			setFont(relationFonts[i]);
			GameCanvas2.textBuffer.setLength(0);
			GameUtil.appendFullName(relationUnits[i]);
			DrawUtil.drawText(currentFont, panelX + 37, y);
			y += LayoutMetrics.fontHeight;
		}
		drawSoftKeyBar(-1, 6);
		if (isKeyPressed(8193) && relationScroll > 0) {
			relationScroll--;
		} else if (isKeyPressed(524290) && relationScroll < relationCount - 1) {
			relationScroll++;
		} else if (isKeyPressed(64)) {
			goBack();
		}
	}

	private static void drawNamedRow(String label, int x, int y) {
		if (label != null) {
			TextStyle.alignment = 0;
			GameCanvas2.textBuffer.setLength(0);
			GameCanvas2.textBuffer.append(label);
			GameCanvas2.textBuffer.append(':');
			DrawUtil.drawText(currentFont, x, y);
		}

		TextStyle.alignment = 2;
		GameCanvas2.textBuffer.setLength(0);
		GameCanvas2.textBuffer.append(lineBuffers[1]);
		DrawUtil.drawText(currentFont, panelX + 212, y);
		TextStyle.alignment = 0;
	}

	/**
	 * The next morning after the day report: day number and date move on, today's cures and costs
	 * become the previous day's (status pages 172/173), a new month shifts the 12-month rating graph,
	 * staff tasks come one day nearer, and resetState starts the day. freePlayDay counts the days of
	 * the game proper (it stays -1 in the tutorial until the tutorial sets it to 1).
	 */
	static void nextDay() {
		dayNumber++;
		if (freePlayDay > 0)
			freePlayDay++;
		System.arraycopy(cureCounts, 0, yesterdayCures, 0, 32);
		System.arraycopy(todayMoney, 0, yesterdayMoney, 0, 6);
		for (int i = 0; i < unitCount; i++) {
			if (units[i][43] != -1 && units[i][44] > 0 && --units[i][44] == 0) {
				problemsDue++;
				// The tutorial's second part starts with the first task that falls due.
				markStep(16, false);
			}
		}
		// April, June, September and November have 30 days, February 28 or 29.
		int days = calendarMonth == 2 ? (calendarYear % 4 == 0 ? 29 : 28) : calendarMonth == 4 || calendarMonth == 6 || calendarMonth == 9 || calendarMonth == 11 ? 30 : 31;
		if (++calendarDay > days) {
			calendarDay = 1;
			if (++calendarMonth > 12) {
				calendarMonth = 1;
				calendarYear++;
			}
			// Each month's point is the change of the rating over the month.
			System.arraycopy(ratingChanges, 1, ratingChanges, 0, 11);
			System.arraycopy(ratingHistory, 1, ratingHistory, 0, 11);
			ratingChanges[11] = hospitalRating - ratingHistory[10];
			ratingHistory[11] = hospitalRating;
		}
		resetState();
	}

	static void resetState() {
		clockSeconds = 0;
		clockMinute = 0;
		clockHour = 9;
		dailyPatientLimit = 0;

		for (int tierIndex = 0; tierIndex < patientLimitSteps.length; tierIndex++) {
			if (bestScore >= patientLimitSteps[tierIndex]) {
				dailyPatientLimit = dailyPatientLimits[tierIndex];
			}
		}

		arrivalsToday = 0;
		newDiseasesToday = 0;
		patientsInDiagnosis = 0;
		patientsInTreatment = 0;
		dayStartInDiagnosis = patientsInDiagnosis;
		dayStartInTreatment = patientsInTreatment;
		todayIncome = 0;
		todayExpenses = 0;

		for (int fieldIndex = 0; fieldIndex < 6; fieldIndex++) {
			todayMoney[fieldIndex] = 0;
		}

		for (int fieldIndex = 0; fieldIndex < 32; fieldIndex++) {
			cureCounts[fieldIndex] = 0;
		}

		for (int windowIndex = 0; windowIndex < 8; windowIndex++) {
			ratingGains[windowIndex] = 0;
		}

		if (freePlayDay == 1) {
			countReachedSteps();
			postEvent(174, true, false);
		}

		candidateSlot = 0;
		coursesStarted = 0;
		courseLimit = 3;

		for (int periodIndex = 0; periodIndex < courseLimitSteps.length; periodIndex++) {
			if (bestScore >= courseLimitSteps[periodIndex]) {
				courseLimit++;
			}
		}

		shownPage = 0;
	}

	static void countReachedSteps() {
		levelIndex = 0;

		for (int stepIndex = 0; stepIndex < scoreSteps.length; stepIndex++) {
			if (bestScore >= scoreSteps[stepIndex]) {
				levelIndex++;
			}
		}
	}

	static void drawBackground() {
		int bgWidth = imageCache[0][12].width;
		panelX = 120 * 2 - bgWidth >> 1;
		panelY = 0;

		int bandColor = 10526880;
		for (int bandY = 0; bandY < 320; bandY += 13) {
			DrawUtil.fillRect(0, bandY, 240, 13, bandColor += 263172);
		}
	}

	private static void deleteSaveData() {
		// Any failure is ignored, and then saveExists and the lock are left unchanged.
		try {
			RecordStore.deleteRecordStore("8bithospv14");
			saveExists = false;
			setSaveExists(false);
			return;
		} catch (Exception ignored) {
			return;
		}
	}

	private static void drawDiseasePage() {
		int x = panelX + 37;
		int y = panelY + LayoutMetrics.firstRowY;

		for (int row = 0; row < listRows[shownPage - listOffset].length; row++) {
			int disease = listRows[shownPage - listOffset][row];
			if (disease == -1) {
				y = Helper.drawTextRows(hints[97], x, panelY + LayoutMetrics.thirdRowY, LayoutMetrics.fontHeight);
			} else {
				int diagnosisKind = diagnosisRules[disease][1];
				int diagnosisLevel = diagnosisRules[disease][0];
				int treatmentKind = treatmentRules[disease][1];
				int treatmentLevel = 1 + Tables.tiers[treatmentKind];
				int iconId;
				if ((iconId = patientSpriteBases[disease]) != -1) {
					int iconSet = 3;
					if (patientSpriteKinds[disease][0] == 1) {
						iconSet = 5;
					}

					Helper.drawUnitSprite(iconSet, iconId, 180, y, -1, 0, true, true);
				}

				// snap y to the next text row
				int misalign;
				// After an icon row, y is rounded up to the next multiple of fontHeight from
				// firstRowY.
				if ((misalign = (y - (panelY + LayoutMetrics.firstRowY)) % LayoutMetrics.fontHeight) != 0) {
					y += LayoutMetrics.fontHeight - misalign;
				}

				if (misalign > LayoutMetrics.fontHeight) {
					y += LayoutMetrics.fontHeight;
				}

				GameCanvas2.textBuffer.setLength(0);
				GameCanvas2.textBuffer.append(labels[85][disease]);
				DrawUtil.drawText(currentFont, x, y);
				y += LayoutMetrics.fontHeight;
				GameCanvas2.textBuffer.setLength(0);
				GameCanvas2.textBuffer.append(hints[157][0]);
				GameCanvas2.textBuffer.append(':');
				DrawUtil.drawText(currentFont, x, y);
				y += LayoutMetrics.fontHeight;
				GameCanvas2.textBuffer.setLength(0);
				// diagnosisLevel is 1-based.
				GameCanvas2.textBuffer.append(labels[193][diagnosisLevel - 1]);
				GameCanvas2.textBuffer.append(labels[Tables.objectNames[diagnosisKind]][0]);
				DrawUtil.drawText(currentFont, x, y);
				y += LayoutMetrics.fontHeight;
				GameCanvas2.textBuffer.setLength(0);
				GameCanvas2.textBuffer.append(hints[158][0]);
				GameCanvas2.textBuffer.append(':');
				DrawUtil.drawText(currentFont, x, y);
				y += LayoutMetrics.fontHeight;
				if (treatmentKnown[disease]) {
					GameCanvas2.textBuffer.setLength(0);
					GameCanvas2.textBuffer.append(labels[Tables.objectNames[treatmentKind]][0]);
					GameCanvas2.textBuffer.append('(');
					GameCanvas2.textBuffer.append(labels[139][0]);
					GameCanvas2.textBuffer.append(treatmentLevel);
					GameCanvas2.textBuffer.append(')');
					DrawUtil.drawText(currentFont, x, y);
				} else {
					for (int line = 0; line < hints[51].length; line++) {
						GameCanvas2.textBuffer.setLength(0);
						GameCanvas2.textBuffer.append(hints[51][line]);
						DrawUtil.drawText(currentFont, x, y);
						y += LayoutMetrics.fontHeight;
					}
				}
			}

			y += LayoutMetrics.fontHeight;
		}
	}

	static int dailySalary(int unitIndex) {
		int unitType = units[unitIndex][21];
		// The value is linear in the unit's fields 62 and 35 minus the type's base from
		// staffTypeRanges.
		return salaryRates[unitType][0] + salaryRates[unitType][1] * (units[unitIndex][62] + units[unitIndex][35] - staffTypeRanges[unitType][2]);
	}

	static void spendMoney(int value) {
		budget -= value;
		todayExpenses += value;
		if (budget < 0 && budget + value >= 0) {
			markStep(30, false);
		}
	}

	static void earnMoney(int value) {
		budget += value;
		todayIncome += value;
		if (budget >= 500000) {
			unlockAchievement(5);
		}
	}

	/**
	 * todayMoney[4] is rebuilt from scratch over all units, and salaryTotal ends equal to it.
	 */
	private static void updateTotals() {
		salaryTotal = 0;

		todayMoney[4] = 0;

		for (int unitIndex = 0; unitIndex < unitCount; unitIndex++) {
			todayMoney[4] += dailySalary(unitIndex);
		}

		salaryTotal += todayMoney[4];
	}
	static int waiting = 0;

	// Searches in growing square rings around (x, y) for a cell not covered by objects or units.
	private static boolean findFreeSpot(int[] unit, int floor, int cell, int x, int y, int span) {
		int ring = 0;
		int bestCount = -1;
		int bestX = -1;
		int bestY = -1;
		int roomType = cellData[floor][cell][0];
		int minY = mapCells[roomType][3];
		int minX = mapCells[roomType][2];
		int maxX = mapCells[roomType][6] - 1 - mapCells[roomType][4] - (span - 1);
		// Rows available above the board top, e.g. buttonBarTop=320 gives (320-62)/24-1 = 9.
		int maxY = (buttonBarTop - 14 - 48) / 24 - 1;
		while (true) {
			int x0 = x - ring;
			int y0 = y - ring;
			int x1 = x + ring;
			int y1 = y + ring;
			boolean done = true;
			if (x0 >= minX)
				done = false;
			if (x1 <= maxX)
				done = false;
			if (y0 >= minY)
				done = false;
			if (y1 <= maxY)
				done = false;
			if (!done) {
				if (x0 < minX)
					x0 = minX;
				if (x1 > maxX)
					x1 = maxX;
				if (y0 < minY)
					y0 = minY;
				if (y1 > maxY)
					y1 = maxY;
				for (int row = y0; row <= y1; row++) {
					for (int col = x0; col <= x1; col++) {
						int hits = 0;
						if (GameCanvas2.abs(col - x) == ring || GameCanvas2.abs(row - y) == ring) {
							for (int k = 0; k < cellData[floor][cell][1]; k++) {
								int type = getPlacementAt(k, 0, floor, cell);
								int cx = getPlacementAt(k, 1, floor, cell);
								int cy = getPlacementAt(k, 2, floor, cell);
								int w = Tables.layouts[type][3];
								int h = Tables.layouts[type][4];
								if (cy <= row && cy + h > row && cx <= col && cx + w > col)
									hits++;
							}
							for (int k = 0; k < unitCount; k++) {
								if (units[k] != unit && units[k][0] == floor && units[k][1] == cell && units[k][3] == col && units[k][4] == row)
									hits++;
							}
							for (int k = 0; k < patientCount; k++) {
								if (patientRecords[k] != unit && patientRecords[k][0] == floor && patientRecords[k][1] == cell && patientRecords[k][3] == col && patientRecords[k][4] == row)
									hits++;
							}
							if (hits == 0) {
								unit[3] = col;
								unit[4] = row;
								unit[17] = 0;
								unit[18] = 0;
								return true;
							}
							if (bestCount == -1 || hits < bestCount) {
								bestCount = hits;
								bestX = col;
								bestY = row;
							}
						}
					}
				}
				ring++;
			} else {
				if (bestCount >= 0) {
					unit[3] = bestX;
					unit[4] = bestY;
					unit[17] = 0;
					unit[18] = 0;
					return true;
				}
				unit[3] = x;
				unit[4] = y;
				unit[17] = 0;
				unit[18] = 0;
				return false;
			}
		}
	}

	private static void moveLeavingPatients() {
		for (int index = leavingCount - 1; index >= 0; index--) {
			leavingPatients[index][2] += walkSpeed;
			if (leavingPatients[index][2] >= 24) {
				leavingPatients[index][0] += 1;
				leavingPatients[index][2] = 0;
				if (leavingPatients[index][0] >= mapCells[0][6] - mapCells[0][4]) {
					// Removes this clock by copying the last active row over it and shrinking
					// leavingCount.
					System.arraycopy(leavingPatients[leavingCount - 1], 0, leavingPatients[index], 0, 7);
					leavingCount--;
					continue;
				}
				// The hint is shown once: effectFrame stays 0 after the first time a clock reaches
				// 13.
				if (leavingPatients[index][0] == 13 && effectFrame == -1) {
					effectFrame = 0;
					effectTick = 0;
					if (cellData[currentFloor][currentRoom][0] == 0)
						Helper.playMusic(1);
				}
			}
			leavingPatients[index][6]++;
			if (leavingPatients[index][6] >= 3) {
				leavingPatients[index][6] = 0;
				leavingPatients[index][5]++;
			}
			if (leavingPatients[index][5] > 2)
				leavingPatients[index][5] = 1;
			if (leavingPatients[index][5] < 1)
				leavingPatients[index][5] = 1;
		}
	}

	static void drawLeavingPatient(int[] unit) {
		int x = originX + (unit[0] - anchorX) * 24;
		int y = originY + (unit[1] - anchorY) * 24;
		int px = x + (unit[2] + 12 - 16);
		int py = y + (unit[3] + 24 - 64);
		if (px < -32 || px >= 240)
			return;
		if (py < -64 || py >= 320)
			return;
		Helper.drawPerson(px, py, 32, 64, unit[4], 0, unit[5], 0);
		Helper.drawIconAt(1, 3, 0, px + 16, py);
	}

	private static boolean isFreePorter(int index) {
		if (units[index][21] == 3) {
			if (units[index][5] == 1)
				return true;
			if (units[index][5] == 0 && units[index][13] == 15) {
				int floor = units[index][23];
				int cell = units[index][24];
				if (cellData[floor][cell][0] == 0)
					return true;
			}
		}
		return false;
	}

	private static boolean moveToStaffedCheckIn(int index) {
		int floor = patientRecords[index][0];
		int cell = patientRecords[index][1];
		int slot;
		if ((slot = patientRecords[index][7]) >= 0) {
			int ownerSlot = slot - 2;
			if (cellSlots[floor][cell][7 + ownerSlot * 12] >= 0)
				return false;
			if (cellSlots[floor][cell][ownerSlot * 12 + 7] == -1) {
				int off = 0;
				int other = 0;
				while (other < cellData[floor][cell][1]) {
					if (other != ownerSlot && cellSlots[floor][cell][off] == 7 && cellSlots[floor][cell][off + 7] != -1) {
						int base = off + 24;
						int nextLink;
						if ((nextLink = cellSlots[floor][cell][base + 11]) == -1) {
							dropEntry(floor, cell, slot);
							enterFacility(8, 1, index, 7, floor, cell);
							return true;
						}
						int linked = cellSlots[floor][cell][nextLink + base];
						if (patientRecords[linked][30] < 3) {
							dropEntry(floor, cell, slot);
							enterFacility(8, 1, index, 7, floor, cell);
							return true;
						}
					}
					other++;
					off += 12;
				}
				return true;
			}
		}
		return false;
	}

	private static void updateDwell(int floor, int cell, int[] unit, boolean dirty) {
		if (cellData[floor][cell][5] == 1) {
			cellData[floor][cell][5] = 0;
			if (!hasRoomObject(32, floor, cell))
				cellData[floor][cell][4] += frameDelta;
		}
		if (dirty && cellData[floor][cell][4] >= 43200
				&& (unit[5] == 0 || unit[5] == 6 || unit[5] == 1 || unit[5] == 7)) {
			int x = unit[3];
			int y = unit[4];
			int placed;
			// No placement with 3 or more detail entries, or at freePlayDay 5 or lower.
			if (cellData[floor][cell][3] >= 3) {
				placed = 0;
			} else if (freePlayDay <= 5) {
				placed = 0;
			} else {
				int roomType;
				GameUtil.locateDoor(roomType = cellData[floor][cell][0], false);
				if (y == exitTileY && x > mapCells[roomType][2] + 1 && x < mapCells[roomType][6] - 1 - mapCells[roomType][4] - 1) {
					int kind = mapCells[roomType][8];
					int length = Tables.detailTiles[kind].length;
					int count = cellData[floor][cell][3];
					int off = 0;
					int fits = 1;
					for (int n = 0; n < count; n++) {
						int entryX = litterTable[floor][cell][off];
						int entryY = litterTable[floor][cell][off + FIELD_Y];
						int entryW = litterTable[floor][cell][off + FIELD_W];
						int entryH = litterTable[floor][cell][off + FIELD_H];
						if (x < entryX + entryW && x + length > entryX
								&& y < entryY + entryH && y + 1 > entryY)
							fits = 0;
						off += FIELD_STRIDE;
					}
					if (fits == 0) {
						placed = 0;
					} else {
						int base = FIELD_STRIDE * count;
						litterTable[floor][cell][base] = x;
						litterTable[floor][cell][base + FIELD_Y] = y;
						litterTable[floor][cell][base + FIELD_W] = length;
						litterTable[floor][cell][base + FIELD_H] = 1;
						litterTable[floor][cell][base + FIELD_KIND] = kind;
						litterTable[floor][cell][base + FIELD_ANCHOR] = -1;
						cellData[floor][cell][3]++;
						if (floor == currentFloor && cell == currentRoom)
							redrawBoard();
						placed = 1;
					}
				} else {
					placed = 0;
				}
			}
			if (placed != 0) {
				cellData[floor][cell][4] = 0;
				for (int k = 0; k < unitCount; k++)
					Helper.refreshMood(k);
			}
		}
	}

	// Copies the current board's detail tiles into the draw buffer, then refills cells and header.
	static void redrawBoard() {
		for (int i = 0; i < cellData[currentFloor][currentRoom][3]; i++) {
			int floor = currentFloor;
			int cell = currentRoom;
			int base = i * FIELD_STRIDE;
			int w = litterTable[floor][cell][base + FIELD_W];
			int h = litterTable[floor][cell][base + FIELD_H];
			int x = litterTable[floor][cell][base];
			int y = litterTable[floor][cell][base + FIELD_Y];
			int kind = litterTable[floor][cell][base + FIELD_KIND];
			int dst = 2 + rowStride * y;
			int src = 0;
			for (int r = 0; r < h; r++) {
				int d = dst + x;
				for (int c = 0; c < w; c++)
					drawBuffer[d++] = Tables.detailTiles[kind][src++] + 1536;
				dst += rowStride;
			}
		}
		for (int i = 0; i < cellData[currentFloor][currentRoom][1]; i++) {
			fillCellBuffer(i, getPlacement(i, 1), getPlacement(i, 2));
		}
		fillReceptionQueue();
	}

	private static int applyTeamBonus(int index) {
		int slot = patientRecords[index][7];
		int floor = patientRecords[index][0];
		int cell = patientRecords[index][1];
		if (slot >= 0) {
			int off = slot * 12;
			if (cellSlots[floor][cell][off] == 8)
				off -= 24;
			int owner;
			if (isLinked(owner = cellSlots[floor][cell][off + 7])) {
				int kind = units[owner][54];
				for (int k = 0; k < 5; k++) {
					// Kinds 4, 8, 16, 32 and 64 select teamCareBonus entries 0 to 4; any other kind
					// gives no satisfaction change.
					if (kind == 4 << k)
						adjustSatisfaction(index, owner, teamCareBonus[k], false, false);
				}
			}
			return owner;
		}
		return -1;
	}

	private static void adjustSatisfaction(int index, int unitIndex, int delta, boolean silent, boolean notify) {
		if (unitIndex >= 0) {
			units[unitIndex][42] = Math.max(Math.min(units[unitIndex][42] + (delta >> 1), 20), -10);
		}
		if (index >= 0) {
			patientRecords[index][39] += delta;
			if (patientRecords[index][39] < -10)
				patientRecords[index][39] = -10;
			if (patientRecords[index][39] > 20)
				patientRecords[index][39] = 20;
			if (notify) {
				if (patientRecords[index][39] <= -2)
					addScore(10, 0);
				if (patientRecords[index][39] >= 10)
					addScore(60, 1);
			}
		}
	}

	static void endDay(boolean quiet) {
		for (int i = 0; i < patientCount; i++) {
			if (patientRecords[i][37] == 0)
				adjustSatisfaction(i, -1, -15, false, true);
			else
				adjustSatisfaction(i, -1, -9, false, true);
		}
		for (int i = 0; i < patientCount; i++) {
			if (patientRecords[i][7] >= 0) {
				int off = patientRecords[i][7] * 12;
				int floor = patientRecords[i][0];
				int cell = patientRecords[i][1];
				cellSlots[floor][cell][off + 11] = -1;
				cellSlots[floor][cell][off + 5] = 2;
				for (int k = 0; k < 3; k++)
					cellSlots[floor][cell][k + 8 + off] = -1;
				cellData[floor][cell][2] = -1;
				patientRecords[i][7] = -1;
			}
		}
		while (patientCount > 0) {
			removePatient(patientRecords[0]);
		}
		for (int floor = 0; floor < groupCount; floor++) {
			for (int cell = 0; cell < cellData[floor].length; cell++) {
				if (cellData[floor][cell][1] <= 0)
					continue;
				if (cellData[floor][cell][3] <= 1)
					addScore(20, 2);
				if (cellData[floor][cell][3] <= 5)
					addScore(0, 3);
			}
		}
		if (hospitalRating < 0)
			hospitalRating = 0;
		checkScore();
	}

	static void checkScore() {
		ratingGrade = 1;
		if (currentScreen != 87 && hospitalRating < 0)
			hospitalRating = 0;
		if (hospitalRating - ratingHistory[ratingHistory.length - 1] <= -500)
			markStep(29, false);
		if (hospitalRating > bestScore) {
			int reached = 0;
			for (int i = 0; i < scoreSteps.length; i++) {
				if (hospitalRating >= scoreSteps[i] && bestScore < scoreSteps[i])
					reached = 1;
			}
			bestScore = hospitalRating;
			if (reached != 0) {
				int screen = 174;
				countReachedSteps();
				if (levelIndex == 3 || levelIndex == 8 || levelIndex == 10)
					screen = 185;
				postEvent(screen, true, false);
			}
		}
		// ratingGrade starts at 1 and gains one per bonus threshold exceeded, capped at 3.
		for (int i = 0; i < ratingGradeSteps.length; i++) {
			if (hospitalRating > ratingGradeSteps[i])
				ratingGrade++;
		}
		if (ratingGrade > 3)
			ratingGrade = 3;
		nextScoreGap = -1;
		for (int i = 0; i < scoreSteps.length; i++) {
			if (bestScore < scoreSteps[i]) {
				nextScoreGap = scoreSteps[i] - bestScore;
				break;
			}
		}
		// The gap is measured from the current hospitalRating, not the best score, e.g. best 12000, hospitalRating
		// 11000, next step 20000 gives 9000; -1 once every step is passed.
		if (nextScoreGap != -1)
			nextScoreGap += bestScore - hospitalRating;
		if (bestScore >= scoreSteps[scoreSteps.length - 1] && !achieved[9])
			unlockAchievement(9);
	}

	private static void sendPatientHome(int[] unit) {
		unit[43] = 0;
		int floor = unit[0];
		int cell = unit[1];
		stepOffEquipment(unit, 2);
		dropEntry(floor, cell, unit[7]);
		unit[23] = 0;
		unit[24] = 0;
		if (floor == 0 && cell == 0) {
			setUnitAction(unit, 13);
			return;
		}
		GameUtil.locateDoor(cellData[floor][cell][0], true);
		unit[11] = exitTileX;
		unit[12] = exitTileY;
		unit[13] = 13;
		setUnitAction(unit, 0);
	}

	private static void removePatient(int[] unit) {
		int index = unit[29];
		if (unit[38] == 1) {
			int disease = unit[21];
			int roomLevel;
			if (leavingCount < 3 && (roomLevel = patientSpriteKinds[disease][1]) == 0) {
				int kind = patientSpriteKinds[disease][0];
				leavingPatients[leavingCount][4] = roomLevel + 2 + 640 + 1;
				if (kind == 0)
					leavingPatients[leavingCount][4] = roomLevel + 384 + 1;
				leavingPatients[leavingCount][0] = 0;
				leavingPatients[leavingCount][1] = 6;
				leavingPatients[leavingCount][2] = 0;
				leavingPatients[leavingCount][3] = 0;
				leavingPatients[leavingCount][5] = 1;
				leavingPatients[leavingCount][6] = 0;
				leavingCount++;
			}
		}
		if (unit[40] == 1 && unit[41] == 1) {
			emergencyTimer = 3600;
			waiting = 1;
			for (int k = 0; k < celebrityVisitRecordCount; k++) {
				if (celebrityVisitRecords[k][4] == 0 && celebrityVisitRecords[k][5] == index) {
					emergencyTimer = 3600;
					waiting = 0;
				}
			}
			celebrityVisits--;
		}
		if (patientCount > 1) {
			int last = patientCount - 1;
			int lastFloor = patientRecords[last][0];
			int lastCell = patientRecords[last][1];
			for (int k = 0; k < patientCount; k++) {
				int other;
				if ((other = patientRecords[k][31]) == last)
					patientRecords[k][31] = index;
				if (other == index)
					patientRecords[k][31] = last;
			}
			int slotRef;
			if ((slotRef = patientRecords[last][7]) >= 0) {
				int base = slotRef * 12;
				for (int q = 8; q < 11; q++) {
					int v;
					if ((v = cellSlots[lastFloor][lastCell][base + q]) == last)
						cellSlots[lastFloor][lastCell][base + q] = index;
					if (v == index)
						cellSlots[lastFloor][lastCell][base + q] = last;
				}
			}
			for (int k = 0; k < cellData[lastFloor][lastCell][1]; k++) {
				int v;
				if ((v = cellData[lastFloor][lastCell][2]) == last)
					cellData[lastFloor][lastCell][2] = index;
				if (v == index)
					cellData[lastFloor][lastCell][2] = last;
				break;
			}
			for (int k = 0; k < celebrityVisitRecordCount; k++) {
				int v;
				if ((v = celebrityVisitRecords[k][5]) == last)
					celebrityVisitRecords[k][5] = index;
				if (v == index)
					celebrityVisitRecords[k][5] = last;
			}
			// Swap-with-last removal: every stored reference to the last index or this index is
			// exchanged before the 46 fields are swapped, so links stay valid once patientCount
			// drops and the last row is discarded.
			for (int k = 0; k < 46; k++) {
				int tmp = patientRecords[index][k];
				patientRecords[index][k] = patientRecords[last][k];
				patientRecords[last][k] = tmp;
			}
			patientRecords[index][29] = index;
			patientRecords[last][29] = last;
		}
		patientCount--;
	}

	private static boolean matchesRules(int floor, int cell, int ruleIndex, int[][] rules) {
		if (cellData[floor][cell][6] != 0)
			return false;
		for (int r = 1; r < rules[ruleIndex].length; r++) {
			int matched = 0;
			int off = 0;
			for (int n = 0; n < cellData[floor][cell][1]; n++) {
				if (cellSlots[floor][cell][off] != rules[ruleIndex][r]) {
					off += 12;
					continue;
				}
				matched = 1;
				if (r == 1) {
					if (cellSlots[floor][cell][off + 2] < rules[ruleIndex][0])
						return false;
					matched = 0;
					if (cellSlots[floor][cell][off + 7] >= 0) {
						for (int k = 8; k < 11; k++) {
							if (cellSlots[floor][cell][off + k] == -1)
								matched = 1;
						}
					}
				}
				break;
			}
			if (matched == 0)
				return false;
		}
		return true;
	}

	private static void sendToDiagnosis(int index) {
		int rule = patientRecords[index][21];
		if (diagnosisRules[rule][1] == -1) {
			diseaseStats[patientRecords[index][21]][3]++;
			diseaseStats[patientRecords[index][21]][1]++;
			patientRecords[index][37] = 1;
			if (sendToTreatment(index))
				return;
		} else {
			for (int floor = 0; floor < groupCount; floor++) {
				for (int cell = 0; cell < cellData[floor].length; cell++) {
					if (matchesRules(floor, cell, rule, diagnosisRules)) {
						patientRecords[index][34] = 0;
						if (movePatientTo(index, floor, cell)) {
							diseaseStats[patientRecords[index][21]][1]++;
							diagnosisAdmissions++;
							patientsInDiagnosis++;
							patientRecords[index][43] = 1;
							patientRecords[index][45] = 1;
							return;
						}
					}
				}
			}
		}
		diseaseStats[patientRecords[index][21]][7] = 1;
		dropEntry(patientRecords[index][0], patientRecords[index][1], patientRecords[index][7]);
		setUnitAction(patientRecords[index], 6);
	}

	private static boolean sendToTreatment(int index) {
		int rule = patientRecords[index][21];
		for (int floor = 0; floor < groupCount; floor++) {
			for (int cell = 0; cell < cellData[floor].length; cell++) {
				if (matchesRules(floor, cell, rule, treatmentRules)) {
					patientRecords[index][34] = 1;
					if (movePatientTo(index, floor, cell)) {
						diseaseStats[patientRecords[index][21]][2]++;
						treatmentAdmissions++;
						patientsInTreatment++;
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean movePatientTo(int index, int floor, int cell) {
		if (index >= 0) {
			if (cellData[floor][cell][3] > 4)
				return false;
			int slot = patientRecords[index][7];
			if (patientRecords[index][0] == currentFloor && patientRecords[index][1] == currentRoom
					&& (currentFloor != 0 || currentRoom != 0)) {
				stepOffEquipment(patientRecords[index], 2);
				dropEntry(patientRecords[index][0], patientRecords[index][1], slot);
				GameUtil.locateDoor(cellData[currentFloor][currentRoom][0], true);
				patientRecords[index][11] = exitTileX;
				patientRecords[index][12] = exitTileY;
				patientRecords[index][23] = floor;
				patientRecords[index][24] = cell;
				patientRecords[index][13] = 12;
				setUnitAction(patientRecords[index], 0);
			} else {
				dropEntry(patientRecords[index][0], patientRecords[index][1], slot);
				patientRecords[index][0] = floor;
				patientRecords[index][1] = cell;
				placeAtEntrance(patientRecords[index], floor, cell, 1);
				patientRecords[index][23] = floor;
				patientRecords[index][24] = cell;
				setUnitAction(patientRecords[index], 12);
			}
			return true;
		}
		return false;
	}
    static int[][] subtypeCounters=null;
    static int problemsDue=0;

    static void stepOffEquipment(int[] unit, int mode)
    {
        try { // to prevent crash
            int slot=unit[7];
            int floor=unit[0];
            int cell=unit[1];
            unit[17]=0;
            unit[18]=0;
            if (slot<0) return;
            int kind=getPlacementAt(slot,0,floor,cell);
            int x=getPlacementAt(slot,1,floor,cell);
            int y=getPlacementAt(slot,2,floor,cell);
            int width=Tables.layouts[kind][3];
            int height=Tables.layouts[kind][4];
            int unitX=unit[3];
            int unitY=unit[4];
            if (kind==0)
            {
                if (mode==2)
                {
                    unit[3]=x-1;
                    // When the unit stands on one of the three chairOffsets points, it moves to the
                    // matching arrivalOffsets point. Otherwise x is x-1 and y stays unchanged.
                    for(int seat=0;seat<3;seat++) 
                    {
                        int seatX=x+Tables.chairOffsets[seat<<1];
                        int seatY=y+Tables.chairOffsets[(seat<<1)+1];
                        if (seatX==unitX && seatY==unitY) // found unit loc
                        {
                            unit[3]=x+Tables.arrivalOffsets[seat<<1];
                            unit[4]=y+Tables.arrivalOffsets[(seat<<1)+1];
                            break;
                        }
                    }
                }
                else
                {
                    unit[3]=x+4;
                    unit[4]=y+2;
                }
            }
            else
            if (hasFlag(kind,diagnosisKinds) && mode==2)
            {
                unit[3]=x+1;
                unit[4]=y+4;
            }
            else
            if (hasFlag(kind,treatmentKinds) && mode==2)
            {
                unit[3]=x+1;
                unit[4]=y+4;
            }
            else
            {
                int shape=Tables.layouts[kind][2];
                
                if ((shape&8)!=0)
                {
                    //drop to the foot
                    unit[4]=y+height;
                }
                else
                if ((shape&4)!=0)
                {
                    //move to the top
                    unit[4]=y-1;
                }
                else
                if ((shape&(1|2))!=0)
                {
                    //drop to the foot, step aside to the nearer side
                    unit[4]=y+height;
                    if (unit[3]<x+(width>>1))
                        unit[3]=x-1;
                    else
                        unit[3]=x+width;
                }
                else
                {
                    //fixate x, drop to the foot
                    unit[3]=x;
                    unit[4]=y+height;
                }
            }
        }
        catch (Exception e) {}
    }
    
    private static boolean dropEntry(int floor, int cell, int stationSlot)
    {
        if (stationSlot<0) return false;
        int base=stationSlot*12;
        int leaderPlace;
        int leader=-1;
        if ((leaderPlace=cellSlots[floor][cell][base+11])>=0)
            leader=cellSlots[floor][cell][base+leaderPlace];
        // nothing on board
        if (leader==-1)
            return false;
        if (patientRecords[leader][31]!=-1)
            leader=patientRecords[leader][31];
        patientRecords[leader][7]=-1;
        setUnitAction(patientRecords[leader],6);
        int newLeader=-1;
        int droppedPlace=-1;
        int lastPlace=-1;
        
        // clear occupation
        cellSlots[floor][cell][base+11]=-1;
        for (int place=8;place<11;place++)
        {
            int occupant;
            if ((occupant=cellSlots[floor][cell][base+place])!=-1) {
                lastPlace=place;
                if (occupant==leader){
                    droppedPlace=place;
                }
                else
                if (patientRecords[occupant][31]==leader && patientRecords[occupant][5]!=0) {
                    // the first remaining passenger takes the lead, the others attach to it
                    if (newLeader==-1) {
                        newLeader=occupant;
                        patientRecords[occupant][31]=-1;
                        patientRecords[occupant][30]=patientRecords[leader][30]-1;
                        cellSlots[floor][cell][base+11]=place;
                    }
                    else
                        patientRecords[occupant][31]=newLeader;
                }
            }
        }
        patientRecords[leader][30]=1; // reset the counter
        if (droppedPlace>=0 && lastPlace>=0)
            cellSlots[floor][cell][base+droppedPlace]=-1;
        cellSlots[floor][cell][base+3]=0;
        cellSlots[floor][cell][base+4]=0;
        cellSlots[floor][cell][base+5]=2;
        redrawBoard();
        cellData[floor][cell][2]=cellSlots[floor][cell][base+11]; // update what we have now at display
        if (cellSlots[floor][cell][base]==0) {
            cellData[floor][cell][2]=-1;
        }
        return true;
    }

    private static boolean enterFacility(int type, int minLevel, int objIdx, int mode, int floor, int cell)
    {
        int freeEntry=-1;
        for (int slot=0;slot<cellData[floor][cell][1];slot++)
        {
            int base=slot*12;
            int eType=cellSlots[floor][cell][base];
            int eLevel=cellSlots[floor][cell][base+2];
            if (eType==type && eLevel>=minLevel && cellSlots[floor][cell][base+1]>0)
            {
                for (int k=0;k<3;k++)
                {
                    if (cellSlots[floor][cell][base+8+k]==-1)
                    {
                        int state;
                        if (type==8)
                            state=cellSlots[floor][cell][base-24+7];
                        else
                            state=cellSlots[floor][cell][base+7];
                        if (state>=0)
                        {
                            Helper.sendToSlot(floor,cell,slot,patientRecords[objIdx],mode,objIdx,2);
                            return true;
                        }
                        freeEntry=slot;
                        break;
                    }
                }
            }
        }
        if (freeEntry!=-1)
        {
            Helper.sendToSlot(floor,cell,freeEntry,patientRecords[objIdx],mode,objIdx,2);
            return true;
        }
        return false;
    }

    private static void boardFacility(int[] unit, int duration)
    {
        int floor=unit[0];
        int cell=unit[1];
        int base=unit[7]*12;
        unit[32]=duration;
        int leaderPlace;
        if ((leaderPlace=cellSlots[floor][cell][base+11])>=0)
        {
            // attach to the current leader
            int leader=cellSlots[floor][cell][base+leaderPlace];
            unit[31]=leader;
            patientRecords[leader][30]++;
            return;
        }
        for (int place=8;place<11;place++)
        {
            if (cellSlots[floor][cell][base+place]==unit[29])
            {
                cellSlots[floor][cell][base+11]=place;
                cellSlots[floor][cell][base+3]=0;
                cellSlots[floor][cell][base+4]=0;
                cellSlots[floor][cell][base+5]=2;
                if (floor==currentFloor && cell==currentRoom && hasFlag(cellSlots[floor][cell][base],flagsA))
                    cellSlots[floor][cell][base+5]=0;
                redrawBoard();
                return;
            }
        }
    }

    static boolean postEvent(int code, boolean flag, boolean wide)
    {
        int type=8192;
        if (wide)
            type=1048576;
        if (queueEvent(type))
        {
            eventBuffer[eventBufferLength++]=code;
            eventAdded=true;
            return true;
        }
        return false;
    }

    static boolean queueEvent(int type)
    {
        if (tutorialOn && tutorialPartActive[0])
        {
            // during the first tutorial part only some event types are queued
            if ((type&0x101800)==0)
                return false;
            if (type==1048576)
                type=8192;
        }
        // The buffer holds at most ten events. At ten this always returns false, whatever
        // showOrRemoveEvent answers.
        if (eventCount==10 && !Helper.showOrRemoveEvent(0,1))
            return false;
        if (eventCount<10)
        {
            newsUnread=true;
            // Each event takes the player, then the type. The caller then appends its own payload
            // right after, at eventBufferLength.
            eventBuffer[eventBufferLength++]=dayNumber;
            eventBuffer[eventBufferLength++]=type;
            dismissed[eventCount]=false;
            eventCount++;
            pendingT=true;
            soundId=5;
            if (type==128)
                soundId=3;
            return true;
        }
        return false;
    }

    static void updateTutorial()
    {
        enableAllEntries(100);
        if (!tutorialOn)
            return;
        tutorialPartActive[0]=!stepDone[23];
        tutorialPartActive[1]=stepDone[17] && !stepDone[19] || stepDone[24] && !stepDone[31];
        if (tutorialPartActive[0])
        {
            if (!stepDone[0])
            {
                if (markStep(0,false))
                {
                    showSelectable(100,-1,-1,84);
                    // markStep set eventAdded; it is cleared again here after the hint.
                    eventAdded=false;
                    return;
                }
            }
            else
            {
                if (!stepHintShown[0]) { showSelectable(100,-1,-1,84); return; }
                if (receptionistTimer<=0) { showSelectable(100,-1,-1,102); return; }
                if (!stepDone[3]) { showSelectable(100,-1,-1,-1); return; }
                if (examinationDeskTimer<=0) { showSelectable(100,-1,-1,138); return; }
                if (!stepDone[7]) { showSelectable(100,-1,-1,-1); return; }
                if (!stepDone[14]) { showSelectable(100,-1,-1,102); return; }
                if (!stepDone[4]) { showSelectable(100,-1,-1,-1); return; }
                if (bandagingTableTimer<=0) { showSelectable(100,-1,-1,138); return; }
                if (!stepDone[8]) { showSelectable(100,-1,-1,-1); return; }
                if (nurseTimer<=0) { showSelectable(100,-1,-1,102); return; }
                if (tutorialPartActive[0])
                {
                    showSelectable(100,-1,-1,-1);
                    if (stepDone[9] && !stepDone[23])
                    {
                        markedRoom=currentRoom;
                        forceRedraw=true;
                        return;
                    }
                }
            }
        }
        else
        {
            if (stepDone[16] && !stepDone[17])
            {
                if (markStep(17,false))
                {
                    eventBuffer[eventBufferLength++]=units[0][31];
                    eventBuffer[eventBufferLength++]=units[0][32];
                    tutorialPartActive[1]=true;
                }
            }
            if (stepDone[19] && !stepDone[26])
            {
                enableAllEntries(100);
                return;
            }
            if (tutorialPartActive[1])
                showSelectable(100,-1,-1,102);
        }
    }

    private static void countRoomTypes(int area)
    {
        for (int type=0;type<10;type++)
        {
            roomTypeCounts[type]=0;
            for (int cell=0;cell<cellData[area].length;cell++)
            {
                if (cellData[area][cell][0]==type && (type!=2 && type!=1 || cellData[area][cell][1]>0))
                    roomTypeCounts[type]++;
            }
        }
    }

    static void updateRoomNames()
    {
        for (int type=0;type<10;type++)
            roomTypeCounts[type]=0;
        for (int k=0;k<subtypeCounters.length;k++)
            subtypeCounters[k][1]=0;
        for (int area=0;area<groupCount;area++)
        {
            for (int cell=0;cell<cellData[area].length;cell++)
            {
                int type;
                if ((type=cellData[area][cell][0])!=2 && type!=1 || cellData[area][cell][1]>0)
                {
                    roomTypeCounts[type]++;
                    GameCanvas2.textBuffer.setLength(0);
                    GameCanvas2.textBuffer.append(labels[roomNameLabels[type]][0]);
                    if (type!=0)
                    {
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(roomTypeCounts[type]);
                    }
                    if (type==1 || type==2)
                    {
                        int base=0;
                        int slot=0;
                        while (slot<cellData[area][cell][1])
                        {
                            int eType=cellSlots[area][cell][base];
                            for (int k=0;k<subtypeCounters.length;k++)
                            {
                                if (eType==subtypeCounters[k][0])
                                {
                                    GameCanvas2.textBuffer.setLength(0);
                                    GameCanvas2.textBuffer.append(labels[subtypeCounters[k][2]][0]);
                                    GameCanvas2.textBuffer.append(' ');
                                    GameCanvas2.textBuffer.append(++subtypeCounters[k][1]);
                                }
                            }
                            slot++;
                            base+=12;
                        }
                    }
                    roomNames[area][cell]=GameCanvas2.textBuffer.toString();
                }
            }
        }
        System.gc();
    }

    static void addExperience(int unit, int amount)
    {
        units[unit][59]+=amount;
        updateTeamLevel(unit);
    }

    static void updateTeamLevel(int unit)
    {
        int partner;
        if ((partner=getLinkedUnit(unit))<0)
            return;
        if (units[unit][59]<=0)
            units[unit][59]=0;
        if (units[unit][59]>=growthLimits[growthLimits.length-1])
            units[unit][59]=growthLimits[growthLimits.length-1];
        else if (units[unit][59]>=growthLimits[growthLimits.length-2])
            units[unit][59]=growthLimits[growthLimits.length-2];
        units[unit][54]=4;
        for (int k=0;k<growthLimits.length;k++)
        {
            if (units[unit][59]>=growthLimits[k])
                units[unit][54]=4<<(k+1);
        }
        units[partner][54]=units[unit][54];
        units[partner][59]=units[unit][59];
    }

    static int halfValue(int kind, int levelIndex)
    {
        return Tables.costs[kind][levelIndex]>>1;
    }

    static boolean hasFlag(int bit, int mask)
    {
        if (bit>=31)
            return false;
        if ((1<<bit&mask)!=0)
            return true;
        return false;
    }

    static boolean completeStep(int step)
    {
        return markStep(step,false);
    }

    private static boolean markStep(int step, boolean force)
    {
        if (!tutorialOn)
            return false;
        if (step==7 && tutorialStage!=1)
            return false;
        if (!stepDone[step] || force)
        {
            boolean done=false;
            if (stepMessages[step]==-1)
            {
                done=true;
                eventAdded=true;
            }
            else if (queueEvent(4096))
            {
                eventBuffer[eventBufferLength++]=step;
                done=true;
                eventAdded=true;
            }
            if (done)
            {
                stepDone[step]=true;
                if (step==23)
                    updateTutorial();
                return true;
            }
        }
        return false;
    }

    static void resetRoom(int area, int cell)
    {
        cellData[area][cell][1]=0;
        cellData[area][cell][2]=-1;
        cellData[area][cell][3]=0;
        cellData[area][cell][4]=0;
        cellData[area][cell][5]=0;
        cellData[area][cell][6]=0;
        cellData[area][cell][7]=0;
        cellData[area][cell][0]=defaultRoomTypes[cell];
        if (area!=0 || cell!=0)
        {
            for (int k=patientCount-1;k>=0;k--)
            {
                if (patientRecords[k][0]==area && patientRecords[k][1]==cell)
                {
                    setUnitAction(patientRecords[k],6);
                    movePatientTo(k,0,0);
                }
            }
            for (int k=unitCount-1;k>=0;k--)
            {
                if (units[k][0]==area && units[k][1]==cell)
                {
                    if (units[k][21]==2)
                        units[k][6]=-1;
                    units[k][7]=-1;
                    setUnitAction(units[k],1);
                    units[k][0]=0;
                    units[k][1]=0;
                    placeAtEntrance(units[k],0,0,1);
                }
            }
        }
    }

    static void unlockAchievement(int achievement)
    {
        if (achievement<10 && !achieved[achievement])
        {
            achieved[achievement]=true;
            addScore(achievementPoints[achievement],4);
            if (queueEvent(524288))
            {
                eventBuffer[eventBufferLength++]=achievement;
                eventAdded=true;
            }
            for (int k=0;k<achieved.length;k++)
            {
                if (!achieved[k])
                    return;
            }
            // all of them unlocked
            postEvent(62,true,false);
        }
    }

    static void addScore(int points, int category)
    {
        ratingGains[category]+=points;
        hospitalRating+=points;
        checkScore();
    }

    static boolean hasProblem(int unit)
    {
        if (getProblem(unit)!=-1)
            return true;
        return false;
    }

    private static int getProblem(int unit)
    {
        if (units[unit][43]!=-1 && units[unit][44]<=0)
            return units[unit][43];
        return -1;
    }

    static void clearProblem(int unit)
    {
        // problemsDue drops only for a staff member with a problem and never goes below zero.
        if (hasProblem(unit) && --problemsDue<0)
            problemsDue=0;
        units[unit][43]=-1;
        units[unit][40]=0;
    }
}
