package MILE;

import java.io.IOException;
import javax.microedition.lcdui.Image;

final class Battle {
    static final int[] rankOffsets = {-200, -160, 0, 100, 200};
    private static Item[] items = null;
    static String[][] labels = null;
    static int frameCount = 0;
    static int[] itemCounts = new int[10];
    static int pageIndex;
    static int[][][] cellData = null;
    static int groupCount;
    static int[] labelIndex = null;
    static int[] bonusList = null;
    static int[][] mapCells = null;
    static int[][] categoryItems = null;
    static int flagsA = 1073740882;
    static int flagsB = 6307842;
    static int threat = 0;
    static int[][][] cellSlots = null;
    static int chosenLevel = 0;
    static int FIELD_W = 2;
    static int[][] units = null;
    static int reserveCount = 0;
    static int unitCount = 0;
    static int lastIndex2 = -1;
    static int levelIndex = 0;
    private static int[] tierTable = {0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 3, 3};
    static final int[] levelPenalty = {-10000, -10000, -10000, -10000, -10000, -20000, -20000, -20000, -20000, -30000,
            -30000, -40000, -40000};
    static int currentScreen = -1;
    private static int loadStep = 0;
    private static long lastKeyA = -1L;
    static boolean stateChanged = false;
    static int activeSlot = 0;
    private static boolean replaying = false;
    private static int currentStage = -1;
    private static int[] history = new int[20];
    private static int historyDepth = -1;
    static int[][][] cellTable = null;
    static int[][] queueData = null;
    static int queueSize = 0;
    private static int[] slotOrder = new int[10];
    static int[][] candidateIndices = null;
    static final int[] candidateRanks = new int[24];
    private static int[] candidateCosts = new int[24];
    static final int[] itemIds = new int[68];
    static int selectedVariant = -1;
    private static int[][] screenTransitions = {{17, 171}, {13, 170}, {182, 172}};
    static int frameDelta = 0;
    static int offsetK = 0;
    static int speedMode = 1;
    static boolean autoSelect = false;
    static int budget = 0;
    static boolean mapDirty = false;
    static boolean showEffects = false;
    static int boardX = 0;
    static int currentSet = 0;
    static int boardY = 0;
    static int pendingSprite = 0;
    static int selectedUnit = 0;
    private static int pendingCost = 0;
    private static int listCursor = 0;
    private static int unitClass = 0;
    private static int lastCommand = 0;
    static boolean enabled = true;
    static final boolean[] bannerShown = new boolean[2];
    static boolean[] progressFlags = null;
    static int specialCount = 0;
    static int unlockStage = 0;
    static int actionsLeft = 0;
    private static boolean debugMode = false;

    private static int tickCount;
    private static int frameLimit = 60;

    private static int menuIndex2 = -1;

    static void dispatchCommand(int command) {
        // 9999 only records the screen. It skips flag reset, music, history and screen setup.
        if (command == 9999) {
            currentScreen = command;
            return;
        }
        resetFlags();
        int cur = currentScreen;
        int next = command;
        int prev = cur;
        // Music starts when moving from a screen below 160 to one at 160 or above, except for 140
        // to 162 and 12 to 162. It also starts for 162 to 161 outside replay. Leaving the 160+
        // range for any command but 0 stops it, but only when sound is on.
        if (next >= 160) {
            if (prev == 162 && next == 161 && !replaying) {
                Helper.playMusic(0);
            }
            if (prev < 160 && !(prev == 140 && next == 162) && !(prev == 12 && next == 162)) {
                Helper.playMusic(0);
            }
        } else if (prev >= 160 && next != 0) {
            if (GameCanvas2.soundEnabled) {
                Helper.stopMusic(0);
            }
        }

        switch (command) {
            case 0: goBack();      return;
            case 55:
                dispatchCommand(30);
                queueData[0][0] = 1;
                queueData[0][1] = selectedUnit;
                queueSize = 1;
                activateEntry(0);
                focusOn(units[selectedUnit][0], units[selectedUnit][1], true);
                return;
            case 56: {
                if (enabled) tryUnlock(27, false);
                // selectedUnit must be settled before shift is computed. From screen 155 it is
                // taken from pendingSprite and the board is reset through command 30. Otherwise,
                // command 81 runs first.
                if (currentScreen == 155) {
                    selectedUnit = pendingSprite;
                    dispatchCommand(30);
                } else {
                    dispatchCommand(81);
                }
                int shift = activeSlot + 2 - units[selectedUnit][35];
                int unitIndex = selectedUnit;
                int start = shift;
                int index = unitIndex;
                int x = units[index][0];
                int y = units[index][1];
                // Both timers move in steps of 720 * 60 = 43200. For example, with activeSlot 0
                // and units[index][35] = 3, start is -1. Slot 67 then becomes (-1 + 3 - 1) * 43200
                // = 43200, and slot 64 drops by 43200.
                units[index][67] = (start + units[index][35] - 1) * 720 * 60;
                units[index][64] += start * 720 * 60;
                int slot;
                if ((slot = units[index][7]) >= 0) {
                    removeUnitAt(x, y, slot);
                }
                if (units[index][21] == 2) units[index][6] = -1;
                units[index][0] = 1;
                units[index][1] = 0;
                setUnitAction(units[index], 5);
                dispatchCommand(30);
                return;
            }
            case 58:  Helper.showSummary(); return;
            case 135: setRangeMask(135, tierTable[levelIndex] + 1, -1); break;
            case 14:  toggleMusic(!GameCanvas2.soundEnabled); return;
            case 30:  GameCanvas.instance.handleInput(); break;
            case 20: {
                try {
                    // The image is loaded once and kept. A load failure is only printed, and the
                    // screen is refreshed either way.
                    if (Helper.lastImage == null) Helper.lastImage = Image.createImage("/last.png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                Helper.refreshScreen();
                break;
            }
            case 151: {
                int pending = pendingSprite;
                if (enabled) {
                    if (!progressFlags[18]) { showSelectable(151, -1, -1, -1); break; }
                    if (pending >= 2 && !progressFlags[31]) { showSelectable(151, -1, -1, -1); break; }
                    if (actionsLeft <= 0) { showSelectable(151, -1, 27, 89); break; }
                    if (progressFlags[26] && !progressFlags[31]) { showSelectable(151, -1, -1, 94); break; }
                }
                int panel = findTrackIndex(151);
                cellTable[panel][0][4] = 0;
                boolean linked = isLinked(pending);
                // Row r of a panel maps to bit 1 << (r - 1) in the header's [0][4] mask, and row 0
                // is the header itself. Each matching condition adds that row's bit. A panel
                // therefore holds at most 31 maskable rows before the shift reaches the sign bit.
                int row = 1;
                int bit = 1;
                while (row < cellTable[panel].length) {
                    if (cellTable[panel][row][1] == 94 && !linked) {
                        cellTable[panel][0][4] = cellTable[panel][0][4] + bit;
                    }
                    if (cellTable[panel][row][1] == 89 && units[pending][60] != -1) {
                        cellTable[panel][0][4] = cellTable[panel][0][4] + bit;
                    }
                    if (enabled && (cellTable[panel][row][1] == 155 || cellTable[panel][row][1] == 153)
                            && (!progressFlags[24] || !progressFlags[2])) {
                        cellTable[panel][0][4] = cellTable[panel][0][4] + bit;
                    }
                    row++;
                    bit <<= 1;
                }
                break;
            }
            case 140: lastCommand = currentScreen; GameCanvas2.frameDone = true; break;
            case 81:
                // On this first pass, the pending sprite is stored into the active slot only when
                // leaving screen 151.
                if (currentScreen == 151) itemIds[activeSlot] = pendingSprite;
                break;
            case 91: GameCanvas.resetCursor(); break;
            case 155: {
                int pending = pendingSprite;
                if (units[pending][35] <= 1) {
                    hideItems(155);
                } else {
                    // The range end is capped at 2. For example, units[pending][35] = 3 gives 1,
                    // and 5 or more gives 2.
                    setRangeMask(155, 0, Math.min(units[pending][35] - 2, 2));
                }
                break;
            }
            case 15:
                // The speed cycles through mode 0, then 1, then 2, then back to 0. The frame
                // deltas are 30, 60 and 120, and the offsets are 6, 12 and 24.
                if (speedMode == 0) { speedMode = 1; frameDelta = 10*6; offsetK = 12; return; }
                if (speedMode == 1) { speedMode = 2; frameDelta = 10*12; offsetK = 24; return; }
                if (speedMode == 2) {
                    speedMode = 0;
                    frameDelta = 30 * 1;
                    offsetK = 1 * 6;
                    if (frameDelta <= 0) frameDelta = 1;
                    if (offsetK <= 0) offsetK = 1;
                }
                return;
            case 94: activeSlot = units[pendingSprite][69]; break;
            case 7: GameCanvas2.frameDone = true; break;
            case 83: Helper.clearKeys(); GameCanvas2.frameDone = true; break;
            case 150: {
                int kind = cellData[boardX][boardY][0];
                int panel = findTrackIndex(150);
                cellTable[panel][0][2] = 0;
                cellTable[panel][0][4] = 0;
                cellTable[panel][0][3] = -1;
                if (kind != 1 && kind != 2) cellTable[panel][0][2] = 1;
                if (enabled) {
                    int bit = 1;
                    int row = 1;
                    while (row < cellTable[panel].length) {
                        if (cellTable[panel][row][1] == 60 && specialCount <= 0) cellTable[panel][0][4] = cellTable[panel][0][4] + bit;
                        if (bannerShown[0] && cellTable[panel][row][1] == 52) cellTable[panel][0][4] = cellTable[panel][0][4] + bit;
                        row++;
                        bit <<= 1;
                    }
                }
                break;
            }
        }

        // Revisiting a screen already on the history stack does not push it again: the stack is
        // cut back to that entry and goBack takes over. The first switch has already run its side
        // effects by this point, and commands that returned there (0, 14, 15, 55, 56, 58) never
        // touch the history.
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
            // Command 1 resets the loading counters and leaves stateChanged false.
            case 1:
                stateChanged = false; loadStep = 0; lastKeyA = -1L; tickCount = 0; frameLimit = 0; break;
        }

        // While replaying, each step pops one entry instead of pushing. Screen 7 is never pushed.
        // The push assumes fewer than 20 entries, which is the length of history.
        if (replaying) historyDepth--;
        else if (currentScreen != 7) { historyDepth++; history[historyDepth] = currentScreen; }
        if (currentScreen == 162 && command == 161 && debugMode) begin(0, "8bithospv14");
        currentScreen = command;

        // Commands 170 and above look up their variant by the second column of screenTransitions.
        // So 171 gives 0, 170 gives 1 and 172 gives 2, and any other value gives -1.
        if (command >= 170) {
            stateChanged = false;
            Helper.refreshScreen();
            int target = currentScreen;
            int idx = 0, found = -1;
            while (idx < screenTransitions.length) {
                if (screenTransitions[idx][1] == target) { found = idx; break; }
                idx++;
            }
            selectedVariant = found;
            return;
        }

        if (currentScreen >= 160) {
            stateChanged = false;
            activeSlot = 0;
            // Screen 161 clears the whole history stack. activeSlot ends at -1 after the panel
            // lookup.
            if (currentScreen == 161) historyDepth = -1;
            currentStage = findTrackIndex(currentScreen);
            activeSlot = -1;
            return;
        }

        if (currentScreen >= 30) {
            screens: switch (currentScreen) {
                case 102: {
                    int panel = findTrackIndex(102);
                    int enableA = 0, enableB = 0;
                    if (enabled) {
                        if (bannerShown[0]) { enableA = 0; enableB = 1; }
                        if (bannerShown[1]) { enableA = 1; enableB = 0; }
                        if (progressFlags[26] && !progressFlags[31]) { enableA = 1; enableB = 0; }
                    }
                    if (unitCount <= 0) enableB = 1;
                    cellTable[panel][0][4] = 0;
                    if (enableA != 0) cellTable[panel][0][4] = cellTable[panel][0][4] | 1;
                    if (enableB != 0) cellTable[panel][0][4] = cellTable[panel][0][4] | 2;
                    break;
                }
                case 137: {
                    int flagA = 0, flagB = 0;
                    if (enabled) {
                        if (progressFlags[17] && !progressFlags[19]) flagA = 1;
                        if (progressFlags[26] && !progressFlags[31]) flagB = 1;
                    }
                    cellTable[5][0][2] = 0;
                    cellTable[5][0][4] = 0;
                    // With no units this is -1.
                    cellTable[5][0][3] = unitCount - 1;
                    // order is the same array as itemIds, so sorting order reorders itemIds in
                    // place. The rows built below read back the sorted ids.
                    int[] ids = itemIds; int count = unitCount;
                    int start = 0; int[] order = ids;
                    int p = 0, q = start;
                    while (p < count) { order[p] = q; p++; q++; }
                    // insertion sort of the unit order by their two label keys
                    for (int pos = 1; pos < count; pos++) {
                        int j = pos;
                        int keyA = 77 + units[order[pos]][32];
                        int keyB = units[order[pos]][31];
                        // An entry moves left past every neighbour that is not strictly smaller on
                        // both label keys. Equal keys therefore end up in reverse index order.
                        for (; j > 0; j--) {
                            int ka = 77 + units[order[j-1]][32];
                            int kb = units[order[j-1]][31];
                            int compareTo;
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
                        int id = itemIds[index];
                        cellTable[5][row][0] = 57;
                        cellTable[5][row][1] = 81;
                        cellTable[5][row][2] = 0;
                        if (isActive(id)) cellTable[5][row][2] |= 1;
                        if (flagA != 0 && cellTable[5][row][2] == 0) cellTable[5][row][2] |= 2;
                        if (flagB != 0 && id >= 2) cellTable[5][row][2] |= 2;
                        if (units[id][67] > 0) cellTable[5][row][2] |= 2;
                        index++; row++;
                    }
                    break;
                }
                case 32:
                    if (!replaying) { GameCanvas.loadLevel(); return; }
                    break;
                case 52: executeAt(pendingSprite); resetSlot(boardX, boardY); dispatchCommand(51); break;
                case 60: {
                    int pending = pendingSprite;
                    int message = 67;
                    dispatchCommand(30);
                    // The message defaults to 67 when the slot holds 100. Mode 0 with no
                    // qualifying unit gives 66, and modes 1, 3 and 2 give 63, 64 and 65.
                    if (cellSlots[boardX][boardY][1 + pending * 12] != 100) {
                        int mode;
                        if ((mode = cellData[boardX][boardY][6]) == 0) {
                            message = 66;
                            for (int idx = 0; idx < unitCount; idx++) {
                                if (units[idx][67] <= 0 && units[idx][21] == 1) {
                                    cellData[boardX][boardY][6] = 1;
                                    // The labeled break leaves the whole screen switch, so no
                                    // message is shown when a qualifying unit is found. The cell's
                                    // mode is set to 1 instead.
                                    break screens;
                                }
                            }
                        }
                        if (mode == 1) message = 63;
                        if (mode == 3) message = 64;
                        if (mode == 2) message = 65;
                    }
                    Helper.showMessage(message);
                    break;
                }
                case 84: GameCanvas.checkProgress(); break;
                case 89: GameCanvas.openDetails(); break;
                case 108:
                    if (!replaying) {
                        GameCanvas.instance.updateMode();
                        dispatchCommand(82);
                    }
                    return;
                case 90: GameCanvas.instance.resetSelection(); break;
                case 80: Helper.showStatus(); break;
                case 81:
                    if (!replaying) GameCanvas.updateCharacter();
                    break;
                case 104:
                    if (!replaying) GameCanvas.moveToTile();
                    break;
                case 101: {
                    int savedX = boardX;
                    int classValue = 50; int screenId = 101;
                    unitClass = 50; currentSet = savedX; countTypes(savedX);
                    int panel = findTrackIndex(101);
                    cellTable[panel][0][2] = 0;
                    pendingCost = 0;
                    int row = 1, count = 0;
                    for (int k = 0; k < 10; k++) {
                        int amount = itemCounts[k];
                        if (k == 3 || k == 4 || k == 5) continue;
                        // Types 3, 4 and 5 are folded into entry 2, and 9 is never listed. Type 8
                        // is skipped because unitClass was just set to 50. Entries 1 and 2 appear
                        // even when their count is zero.
                        if (k == 2) amount = itemCounts[3] + itemCounts[4] + itemCounts[5] + itemCounts[2];
                        if (k == 9) continue;
                        if (unitClass == 50 && k == 8) continue;
                        if (amount > 0 || k == 1 || k == 2) {
                            cellTable[panel][row][0] = bonusList[k];
                            cellTable[panel][row][1] = 106;
                            if (k == 0) {
                                cellTable[panel][row][1] = 53;
                                if (unitClass == 50) cellTable[panel][row][1] = 76;
                            }
                            // slotOrder maps each shown row, starting at 0, back to its item type.
                            // Case 106 reads it through activeSlot.
                            slotOrder[count] = k; row++; count++;
                        }
                    }
                    // This header field holds the last row index counted from 0. For example,
                    // three listed entries leave row at 4, which gives 2.
                    cellTable[panel][0][3] = row - 2;
                    break;
                }
                case 109: {
                    int flag = 1;
                    int panel1 = findTrackIndex(136);
                    cellTable[panel1][0][4] = 0;
                    cellTable[panel1][0][4] = 15;
                    for (int k = 0; k < unitCount; k++) {
                        if (units[k][21] == 7) cellTable[panel1][0][4] &= ~1;
                        if (units[k][21] == 4) cellTable[panel1][0][4] &= ~2;
                        if (units[k][21] == 9) cellTable[panel1][0][4] &= ~4;
                        if (units[k][21] == 8) cellTable[panel1][0][4] &= ~8;
                    }
                    int panel2 = findTrackIndex(110);
                    cellTable[panel2][0][4] = 0;
                    cellTable[panel2][0][4] = 15;
                    for (int k = 0; k < unitCount; k++) {
                        if (units[k][21] == 0) cellTable[panel2][0][4] &= ~1;
                        if (units[k][21] == 1) cellTable[panel2][0][4] &= ~2;
                        if (units[k][21] == 2) cellTable[panel2][0][4] &= ~4;
                        if (units[k][21] == 3) cellTable[panel2][0][4] &= ~8;
                    }
                    int panel3 = findTrackIndex(130);
                    cellTable[panel3][0][4] = 15;
                    for (int k = 0; k < unitCount; k++) {
                        if (units[k][22] == 2) cellTable[panel3][0][4] &= ~2;
                        if (units[k][22] == 0) cellTable[panel3][0][4] &= ~1;
                        if (units[k][22] == 1) cellTable[panel3][0][4] &= ~1;
                    }
                    if (cellTable[panel3][0][4] != 15) {}
                    // The screen is switched to 130 after the three masks are built, so the
                    // trailing panel lookup at the end uses 130 rather than 109. Each mask starts
                    // at 15, and a bit is cleared for every unit kind present.
                    currentScreen = 130;
                    break;
                }
                case 138: {
                    countTypes(boardX);
                    int panel = findTrackIndex(138);
                    cellTable[panel][0][4] = 0;
                    // Bit 1 is set when type 1 has reached 8 or is locked. Bit 2 is set when types
                    // 2 to 5 together reach 23 or are locked.
                    int ok1 = itemCounts[1] < 8 ? 1 : 0;
                    if (enabled && (!progressFlags[3] || unlockStage != 0 && unlockStage < 2)) ok1 = 0;
                    if (ok1 == 0) cellTable[panel][0][4]++;
                    int ok2 = itemCounts[2] + itemCounts[3] + itemCounts[4] + itemCounts[5] < 23 ? 1 : 0;
                    if (enabled && (!progressFlags[4] || unlockStage != 1 && unlockStage < 2)) ok2 = 0;
                    if (ok2 == 0) cellTable[panel][0][4] += 2;
                    break;
                }
                case 100:
                    // The top history entry is rewritten to 30, so going back from here lands on
                    // screen 30. This relies on historyDepth being at least 0.
                    if (!replaying) history[historyDepth] = 30;
                    updateButtons();
                    break;
                case 105: {
                    int level = activeSlot + 1;
                    int category = cellData[boardX][boardY][0];
                    chosenLevel = level;
                    cellTable[3][0][2] = 0;
                    int row = 1, lastIndex = -1;
                    cellTable[3][0][4] = 0;
                    for (int k = 0; k < categoryItems[category].length; k++) {
                        int unit = categoryItems[category][k];
                        cellTable[3][row][0] = Tables.iconIds[unit];
                        cellTable[3][row][1] = 104;
                        // For category 2, only units whose tier plus one equals the chosen level
                        // are offered.
                        if (category != 2 || Tables.tiers[unit] + 1 == level) {
                            boolean autoSel = hasFlag(unit, flagsB);
                            int extra = 0;
                            int slotLevel = findSlot(unit, boardX, boardY, false, false);
                            if (autoSel) slotLevel = level;
                            if (canPlace(unit, slotLevel)) {
                                // candidateRanks and candidateCosts hold 24 entries, so at most 24
                                // placeable candidates fit. The disabled bit uses the candidate
                                // index, not the row.
                                lastIndex++;
                                candidateRanks[lastIndex] = k;
                                candidateCosts[lastIndex] = slotLevel - 1;
                                int flag = 0;
                                if (autoSel) candidateCosts[lastIndex] = level - 1;
                                if (slotLevel > 0) {
                                    // levelPenalty is negative, so subtracting it raises the
                                    // allowance. For example, a budget of 5000 at levelIndex 5
                                    // allows costs up to 25000. levelIndex must stay within 0..11
                                    // to be valid for both tierTable and levelPenalty.
                                    flag = Tables.costs[unit][slotLevel - 1] <= budget - levelPenalty[levelIndex] ? 1 : 0;
                                }
                                if (enabled) {
                                    if (unlockStage == 0 && (unit != 1 || !progressFlags[3])) flag = 0;
                                    if (unlockStage == 1 && (unit != 24 || !progressFlags[4])) flag = 0;
                                }
                                if (flag == 0) cellTable[3][0][4] += 1 << lastIndex;
                                row++;
                            }
                        }
                    }
                    // The clamp keeps the header count at 0 rather than -1 when nothing is
                    // placeable.
                    if (row < 2) row = 2;
                    cellTable[3][0][3] = row - 2;
                    break;
                }
                case 134:
                    if (!replaying) {
                        int tier = pageIndex; int level = activeSlot + 1; int tierValue = tier;
                        pageIndex = tier; cellTable[4][0][2] = 0;
                        int row = 1; listCursor = 0;
                        for (int k = 0; k < cellData[boardX].length; k++) {
                            int unitType;
                            boolean match = (unitType = cellData[boardX][k][0]) == tierValue;
                            // For tierValue 2, cell types 3, 4 and 5 count as type 2, matching the
                            // merge in case 101. Their rank comes from the unit's tier instead of
                            // the slot.
                            if (tierValue == 2) match = (match || unitType == 3 || unitType == 5 || unitType == 4);
                            if (match && cellData[boardX][k][1] > 0) {
                                int rank = cellSlots[boardX][k][2];
                                if (tierValue == 2) {
                                    int unitIdx = cellSlots[boardX][k][0];
                                    rank = Tables.tiers[unitIdx] + 1;
                                }
                                if (rank == level) {
                                    candidateIndices[tierValue][row-1] = k;
                                    cellTable[4][row][0] = -1;
                                    cellTable[4][row][1] = 54;
                                    if (unitClass == 50) cellTable[4][row][1] = 50;
                                    row++;
                                }
                            }
                        }
                        cellTable[4][0][3] = Math.max(row-2, cellTable[4][0][2]);
                    }
                    break;
                case 106:
                    if (!replaying) {
                        int type; pageIndex = type = slotOrder[activeSlot];
                        cellTable[1][0][4] = 0; cellTable[1][0][2] = 0;
                        int col = 1, count = 0; listCursor = 0;
                        if (type == 2 || type == 1) {
                            slotOrder[0] = type;
                            for (int j = 0; j < 4; j++) {
                                cellTable[1][col][0] = 166;
                                if (type == 1) cellTable[1][col][0] = 170;
                                cellTable[1][col][0] += j;
                                cellTable[1][col][1] = 134;
                                int tier = j + 1; int type2 = type; int k = 0, found = 0;
                                while (k < cellData[boardX].length) {
                                    int unitType;
                                    boolean match = (unitType = cellData[boardX][k][0]) == type2;
                                    if (type2 == 2) match = (match || unitType == 3 || unitType == 5 || unitType == 4);
                                    if (match && cellData[boardX][k][1] > 0) {
                                        int rank = cellSlots[boardX][k][2];
                                        if (type2 == 2) {
                                            int unitIdx = cellSlots[boardX][k][0];
                                            rank = Tables.tiers[unitIdx] + 1;
                                        }
                                        if (rank == tier) { found = 1; break; }
                                    }
                                    k++;
                                }
                                // Each of the four tier rows is flagged when no occupied cell of
                                // this type has that rank.
                                if (found == 0) cellTable[1][0][4] |= (1 << (col - 1));
                                col++;
                            }
                            cellTable[1][0][3] = Math.max(col - 2, cellTable[1][0][2]);
                        } else {
                            for (int j = 0; j < itemCounts[type]; j++) {
                                cellTable[1][col][0] = -1;
                                cellTable[1][col][1] = 54;
                                if (unitClass == 50) cellTable[1][col][1] = 50;
                                col++;
                            }
                            cellTable[1][0][3] = Math.max(col - 2, cellTable[1][0][2]);
                        }
                    }
                    break;
                case 107: {
                    int disable = 0;
                    int cat = cellData[boardX][boardY][0];
                    // Placement rows can only be disabled when threat is below -3. Otherwise every
                    // row whose target is 135 gets its bit set.
                    if (threat < -3) {
                        for (int k = 0; k < categoryItems[cat].length; k++) {
                            int unit;
                            if (hasFlag(unit = categoryItems[cat][k], flagsB)) { disable = 1; break; }
                            int place2 = findSlot(unit, boardX, boardY, false, false);
                            if (canPlace(unit, place2)) { disable = 1; break; }
                        }
                    }
                    // menuIndex2 must already hold a valid panel index here; its initial -1 does
                    // not.
                    int prevPanel = menuIndex2;
                    for (int k = 1; k < cellTable[prevPanel].length; k++) {
                        if (cellTable[prevPanel][k][1] == 135) {
                            int bit = 1 << (k - 1);
                            cellTable[prevPanel][0][4] &= ~bit;
                            if (disable == 0) cellTable[prevPanel][0][4] |= bit;
                        }
                    }
                    int panel = findTrackIndex(107);
                    for (int k = 1; k < cellTable[panel].length; k++) {
                        if (cellTable[panel][k][1] == 135) {
                            int bit = 1 << (k - 1);
                            cellTable[panel][0][4] &= ~bit;
                            if (disable == 0) cellTable[panel][0][4] |= bit;
                        }
                    }
                    break;
                }
                case 153: removeUnit(pendingSprite); break;
            }
            // Screens from 100 upward get the same panel lookup and slot reset as the 160+
            // screens.
            if (currentScreen >= 100) {
                stateChanged = false;
                activeSlot = 0;
                if (currentScreen == 161) historyDepth = -1;
                currentStage = findTrackIndex(currentScreen);
                activeSlot = -1;
            }
        }
    }
}
