package MILE;

final class Battle {
    static int[] bonusList = null;
    static int[] slotIndices = null;
    static final int[] ratingSteps = {-200, -160, 0, 100, 200};
    private static TextStyle savedFont = null;
    private static TextStyle[] effects = null;
    private static boolean debugMode;
    static String[][] labels = null;
    static String[][] descriptions = null;
    static char separatorChar;
    static int[][][] cellData = null;
    static int groupCount;
    static String[][] menuTexts = null;
    static int[] queueOrder = null;
    static int currentTileA = 0;
    static int currentTileB = 0;
    static int[][] categoryItems = null;
    static int[][] occupancy = null;
    static int tintPrimary = 1073740882;
    static int tintSecondary = 6307842;
    static int tintAccent = 1067433557;
    static int[][][] cellSlots = null;
    static int FIELD_H = 1;
    static int FIELD_W = 2;
    private static int FIELD_ANCHOR = 5;
    /**
     * Each cell slot in detailTable spans 6 ints, and the occupant index sits at offset
     * FIELD_ANCHOR.
     */
    static int FIELD_STRIDE = 6;
    static int[][][] detailTable = null;
    static int[][] lastHits = null;
    static int[][] blockRecords = null;
    static int[][] units = null;
    static int actionCounter = 0;
    static int dayCounter = 0;
    static int unitCount = 0;
    static int viewMode;
    static int scrollOffset = 0;
    static int[][] objectRecords = null;
    static int tickCount = 0;
    /**
     * Indexed by levelIndex. The number of diseases that can spawn at that level is the value.
     * Example: 5 at index 2.
     */
    static final int[] levelQuota = {1, 4, 5, 9, 12, 15, 18, 21, 24, 27, 29, 32};
    static int levelIndex = 0;
    /**
     * Indexed by levelIndex. The day ends with command 34 when budget is at or below this value.
     */
    static final int[] levelPenalty = {-10000, -10000, -10000, -10000, -10000, -20000, -20000, -20000,
            -20000, -30000, -30000, -40000, -40000};
    private static int pendingAlert = 0;
    static int[][] roomTypes = null;
    static int[][] requiredRules = null;
    static int[][] doctorStates = null;
    static int[] patientValue = null;
    static int celebrityCount = 0;
    static int counterE = 0;
    static int counterG = 0;
    static int ammo = 0;
    static int bonus = 0;
    static int counterI = 0;
    static int cursorX = 0;
    static int cursorY = 0;
    static int activeStaff = 0;
    static int activePatients = 0;
    static int bonusC = 0;
    static int rank = 0;
    static final int[] rewardRates = {10, 20, 40, 60};
    static int rewardTier = 0;
    static int[][] diseaseStats = null;
    static int cooldown = 0;
    static int currentScreen = -1;
    private static long lastKeyA = -1L;
    private static int cursorCg = 0;
    static int accumB = 0;
    static int accumC = 0;
    static int accumG = 0;
    static int difficulty = 1;
    static int gameSpeed = 1;
    static int frameDelta = 0;
    static int offsetK = 0;
    static boolean autoSelect = false;
    static int budget = 0;
    private static int chSeed = 0;
    private static int pendingFund = 0;
    /**
     * One cure count per disease index, and 32 indices fit the cooldown bitmask.
     */
    static final int[] cureCounts = new int[32];
    static boolean changed = false;
    static int cellBufferCount = 0;
    static int[] cellBuffer = null;
    static boolean pausedFlag = false;
    static boolean readyH = false;
    static int boardX = 0;
    static int boardY = 0;
    private static int lastScreen = 0;
    static boolean enabled = true;
    static final boolean[] bannerShown = new boolean[2];
    /**
     * Rows are {minimum difficulty, hour, minute, column not read by update}.
     */
    static final int[][] milestoneTable = {
        {1, 9, 0, 159},
        {1, 20, 30, 44}
    };
    static final boolean[] flagsC = new boolean[2];
    static boolean[] arrayD = null;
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
    static int cellBt = 0;
    static boolean[] bits = new boolean[32];
    /**
     * -1 means not armed. It is counted down once per spawn.
     */
    private static int celebrityCountdown = -1;
    private static int celebrityVisits = 0;
    static int entryCount = 0;
    static int[][] entries = null;
    /**
     * -1 means not armed. Otherwise it holds the frames left until the next spawn try.
     */
    private static int waitTimer = -1;

    /**
     * Runs one frame: the simulation step, then drawing, then the clock. Drawing always runs. The
     * simulation and the clock are skipped while paused and on the frame the day is settled.
     */
    private static void update(boolean paused) {
        Helper.beginFrame();
        int phaseChanged;
        if (enabled && arrayD[9] && !arrayD[23]) {
            paused = true;
        }
        // Day settlement runs once accumC (the hour) reaches 21. It is skipped on screens 87 and
        // 34. Moving to screen 87 below therefore stops it firing again on the next frame.
        if (currentScreen == 87 || currentScreen == 34 || accumC < 21) {
            phaseChanged = 0;
        } else {
            updateTotals();
            earnMoney(chSeed);
            spendMoney(pendingFund);
            // chSeed gathers patientValue from each cure (case 9 below). It is paid out once here
            // and then cleared, so the next day starts from zero.
            chSeed = 0;
            lastScreen = currentScreen;
            // Budget floor for the current level. For example, at levelIndex 0 a budget of -10000
            // or less dispatches command 34; anything above goes to screen 87.
            if (budget <= levelPenalty[levelIndex]) {
                dispatchCommand(34);
            } else {
                Helper.notifyEvent(2);
                currentScreen = 87;
                GameCanvas.instance.buildInventory();
            }
            // phaseChanged makes this frame skip both the simulation and the clock advance at the
            // end.
            phaseChanged = 1;
        }
        pausedFlag = paused;
        if (!paused && phaseChanged == 0) {
            for (int i = 0; i < groupCount; i++) {
                for (int j = 0; j < cellData[i].length; j++) {
                    cellData[i][j][5] = 1;
                }
            }
            if (Helper.popupState == 0 && enabled) {
                // Each milestone fires at most once per flagsC. It needs difficulty of at least
                // column 0, and a time at or past hour column 1, minute column 2. For example, row
                // 1 fires from 20:30 on. If reserveQueue fails, the flag stays false and the
                // milestone is tried again next frame.
                for (int i = 0; i < 2; i++) {
                    if (!flagsC[i]
                            && difficulty >= milestoneTable[i][0]
                            && (accumC > milestoneTable[i][1]
                            || accumC == milestoneTable[i][1] && accumB >= milestoneTable[i][2])
                            && reserveQueue(2048)) {
                        cellBuffer[cellBufferCount++] = i;
                        changed = true;
                        flagsC[i] = true;
                    }
                }
                if (enabled) {
                    // Every timer below follows the same rule. 0 means not started, and the limit
                    // means done. A running timer gains frameDelta per frame. On reaching the
                    // limit it steps back and calls tryUnlock. Only success pins it at the limit,
                    // so a failed unlock retries every frame. Example: 1190 + 15 = 1205, back to
                    // 1190, tryUnlock(3); success sets 1200.
                    if (cellBi > 0 && cellBi < 1200) {
                        cellBi += frameDelta;
                        if (cellBi >= 1200) {
                            cellBi -= frameDelta;
                            int id = 3;
                            if (tryUnlock(id, false)) {
                                cellBi = 1200;
                            }
                        }
                    }
                    if (cellBp > 0 && cellBp < 1200) {
                        cellBp += frameDelta;
                        if (cellBp >= 1200) {
                            cellBp -= frameDelta;
                            int id = 1;
                            if (tryUnlock(id, false)) {
                                cellBp = 1200;
                                // This unlock also arms the celebrity countdown, so the next spawn
                                // counts it down to 0.
                                celebrityCountdown = 1;
                            }
                        }
                    }
                    if (cellBq > 0 && cellBq < 1200) {
                        cellBq += frameDelta;
                        if (cellBq >= 1200) {
                            cellBq -= frameDelta;
                            int id = 15;
                            if (tryUnlock(id, false)) {
                                cellBq = 1200;
                            }
                        }
                    }
                    if (cellBj > 0 && cellBj < spawnLimit) {
                        cellBj += frameDelta;
                        if (cellBj >= spawnLimit) {
                            cellBj -= frameDelta;
                            int id = 7;
                            if (tryUnlock(id, false)) {
                                cellBj = spawnLimit;
                            }
                        }
                    }
                    if (cellBk > 0 && cellBk < 1200) {
                        cellBk += frameDelta;
                        if (cellBk >= 1200) {
                            cellBk -= frameDelta;
                            int id = 4;
                            if (tryUnlock(id, false)) {
                                cellBk = 1200;
                            }
                        }
                    }
                    if (cellBl > 0 && cellBl < 1200) {
                        cellBl += frameDelta;
                        if (cellBl >= 1200) {
                            cellBl -= frameDelta;
                            int id = 8;
                            if (tryUnlock(id, false)) {
                                cellBl = 1200;
                            }
                        }
                    }
                    if (cellBm > 0 && cellBm < 1200) {
                        cellBm += frameDelta;
                        if (cellBm >= 1200) {
                            cellBm -= frameDelta;
                            int id = 10;
                            if (tryUnlock(id, false)) {
                                cellBm = 1200;
                            }
                        }
                    }
                    if (cellBn > 0 && cellBn < 1200) {
                        cellBn += frameDelta;
                        if (cellBn >= 1200) {
                            cellBn -= frameDelta;
                            int id = 9;
                            if (tryUnlock(id, false)) {
                                cellBn = 1200;
                                // Finishing this timer resets speed to 1 and the reward tier to
                                // rewardRates[0], which is 10.
                                gameSpeed = 1;
                                rewardTier = rewardRates[0];
                            }
                        }
                    }
                    if (cellBh > 0 && cellBh < 600) {
                        cellBh += frameDelta;
                        if (cellBh >= 600) {
                            cellBh -= frameDelta;
                            int id = 26;
                            if (tryUnlock(id, false)) {
                                cellBh = 600;
                                updateButtons();
                            }
                        }
                    }
                    if (cellBo > 0 && cellBo < 1200) {
                        cellBo += frameDelta;
                        if (cellBo >= 1200) {
                            cellBo -= frameDelta;
                            int id = 12;
                            if (tryUnlock(id, false)) {
                                cellBo = 1200;
                            }
                        }
                    }
                    if (cellBt > 0 && cellBt < 1200) {
                        cellBt += frameDelta;
                        if (cellBt >= 1200) {
                            cellBt -= frameDelta;
                            int id = 20;
                            if (tryUnlock(id, false)) {
                                cellBt = 1200;
                            }
                        }
                    }
                }
            }
            if (Helper.popupState == 0) {
                // Runs from the last unit down, because removeUnit may be called on the current
                // index during the pass.
                for (int j = unitCount - 1; j >= 0; j--) {
                    int k = j;
                    // Row, col and kind are read once here. Later steps use these values even if
                    // the unit's fields change during the frame.
                    int row = units[k][0];
                    int col = units[k][1];
                    int kind = units[k][21];
                    // While field 67 is positive the unit does nothing but count down. On expiry
                    // it is reset to idle at cell (0,0), and bit 4 of field 65 is set to ask for a
                    // message.
                    if (units[k][67] > 0) {
                        units[k][67] -= frameDelta;
                        if (units[k][67] <= 0) {
                            units[k][67] = 0;
                            units[k][5] = 1;
                            units[k][65] |= 1 << 4;
                            units[k][0] = 0;
                            units[k][1] = 0;
                            canMoveTo(units[k], 0, 0, 1);
                        }
                    } else {
                        int flags;
                        // A message is only built when no other message is showing. Bit 4 adds the
                        // two labels[137] lines and is consumed. The unit name goes on line 2.
                        if (Helper.messageState == 0 && (flags = units[k][65]) > 0) {
                            GameCanvas2.textBuffer.setLength(0);
                            GameUtil.appendUnitName(k);
                            Helper.messageLines[2].setLength(0);
                            Helper.messageLines[2].append(GameCanvas2.textBuffer);
                            if ((flags & 1 << 4) != 0) {
                                for (int i = 0; i < 2; i++) {
                                    Helper.messageLines[i].setLength(0);
                                    Helper.messageLines[i].append(labels[137][i]);
                                }
                                units[k][65] &= ~(1 << 4);
                            }
                            Helper.messageLines[1].append(':');
                            Helper.showMessage(3);
                        }
                        // Every 43200 of field 64 converts into one level in field 35, at most one
                        // per frame, capped at blockRecords[kind][3]. Example: 90000 becomes 46800
                        // with one level gained.
                        if (units[k][67] <= 0 && units[k][64] >= 43200) {
                            units[k][64] -= 43200;
                            units[k][35]++;
                            if (units[k][35] >= blockRecords[kind][3]) {
                                units[k][35] = blockRecords[kind][3];
                            }
                        }
                        // Not clamped, so field 67's neighbour 68 can end up to one frameDelta
                        // below zero.
                        if (units[k][68] > 0) {
                            units[k][68] -= frameDelta;
                        }
                        if (row < groupCount && cellData[row][col][0] == 8 && units[k][63] > 0) {
                            // Pair this unit with the best-scoring partner waiting in the same cell
                            int self = k;
                            int selRow = units[self][0];
                            int selCol = units[self][1];
                            // A partner must stand in the same cell and score other than -1 in
                            // both directions. An already linked partner is accepted only if its
                            // forward score is 6 or more. The highest backward score wins, and on
                            // a tie the earlier index is kept.
                            if (!isLinked(self)) {
                                int bestScore = -1;
                                int bestIdx = -1;
                                for (int other = 0; other < unitCount; other++) {
                                    int tally = 0;
                                    int forward;
                                    int backward;
                                    if (other == self || units[other][0] != selRow || units[other][1] != selCol) {
                                        continue;
                                    }
                                    if ((forward = pairScore(other, self)) == -1
                                            || (backward = pairScore(self, other)) == -1) {
                                        continue;
                                    }
                                    if (isLinked(other) && forward < 6) {
                                        continue;
                                    }
                                    int score = backward;
                                    if (bestIdx == -1 || score > bestScore) {
                                        bestScore = score;
                                        bestIdx = other;
                                    }
                                }
                                if (bestIdx != -1) {
                                    linkUnits(self, bestIdx);
                                    units[self][63] = 0;
                                    units[bestIdx][63] = 0;
                                }
                            }
                            // While field 63 lasts, an unpaired unit waits here and skips the
                            // dwell and action steps. Once it is paired or the count runs out, it
                            // goes idle.
                            if (units[k][63] > 0) {
                                units[k][63]--;
                                continue;
                            }
                            setUnitAction(units[k], 1);
                            continue;
                        }
                        // Units of kind 2 never get a dwell update.
                        if (units[k][21] != 2) {
                            updateDwell(row, col, units[k], false);
                        }
                        unitAction:
                        switch (units[k][5]) {
                            case 0:
                                if (row == boardX && boardY == boardY || units[k][13] != 1) {
                                    Helper.walk(units[k], offsetK, 1);
                                } else {
                                    canMoveTo(units[k], row, col, 1);
                                    setUnitAction(units[k], 1);
                                }
                                break;
                            case 1:
                                if (kind == 3) {
                                    int entry;
                                    if ((entry = units[k][6]) >= 0) {
                                        int eRow = entries[entry][8];
                                        int eCol = entries[entry][9];
                                        if (cellData[eRow][eCol][7] == 1) {
                                            units[k][13] = 19;
                                            // entries[][0] was stored as the record's field 3
                                            // minus 1 (see the celebrity entry below). Adding 1
                                            // gives back that column.
                                            units[k][11] = entries[entry][0] + 1;
                                            units[k][12] = entries[entry][1];
                                            setUnitAction(units[k], 0);
                                        }
                                    }
                                } else if (units[k][21] == 1) {
                                    if (Helper.handleDoctorIdle(k)) {
                                        break;
                                    }
                                } else if (units[k][21] == 2) {
                                    if (Helper.handleNurseIdle(k)) {
                                        break;
                                    }
                                } else if (units[k][21] == 4) {
                                    tryAssignTarget(k);
                                } else {
                                    Helper.handleStaffIdle(k);
                                }
                                if (units[k][5] == 1) {
                                    if (units[k][21] == 3) {
                                        int self = k;
                                        int nr = 0;
                                        int nc = 0;
                                        int sRow = units[self][0];
                                        int sCol = units[self][1];
                                        if (units[self][6] >= 0) {
                                            break;
                                        }
                                        // Takes the last free entry in a flagged cell, skipping
                                        // entries at (0,0). The search stops early if the unit
                                        // already stands on one. If none is found, nr and nc stay
                                        // 0, which sends the unit to (0,0) unless it is already
                                        // there.
                                        for (int ent = 0; ent < entryCount; ent++) {
                                            if (entries[ent][4] == 0) {
                                                int tr = entries[ent][8];
                                                int tc = entries[ent][9];
                                                if ((tr != 0 || tc != 0) && cellData[tr][tc][7] == 1) {
                                                    nr = entries[ent][8];
                                                    nc = entries[ent][9];
                                                    if (tr == sRow && tc == sCol) {
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (nr == sRow && nc == sCol) {
                                            break;
                                        }
                                        setUnitTarget(self, nr, nc);
                                        break;
                                    } else {
                                        int pRow = units[k][0];
                                        int pCol = units[k][1];
                                        if (units[k][21] == 4) {
                                            int who = k;
                                            int wRow = units[who][0];
                                            int wCol = units[who][1];
                                            int cellType;
                                            // cellType is set by this condition before anything
                                            // else reads it. The unit first stays on its own cell
                                            // if that cell has matching work and no counted
                                            // occupier.
                                            if ((cellType = cellData[wRow][wCol][0]) != 0 && cellData[wRow][wCol][1] > 0) {
                                                int matchCount = countMatchingAt(wRow, wCol);
                                                int occupiers;
                                                if ((occupiers = countUnitsAt(wRow, wCol, who, 2)) == 0 && matchCount > 0) {
                                                    tryAssignTarget(who);
                                                    break;
                                                }
                                            }
                                            // Picks the first other cell in row order with work
                                            // and no occupier. If none is found, a unit standing
                                            // on a non-empty cell is sent back to (0,0).
                                            for (int r = 0; r < groupCount; r++) {
                                                for (int c = 0; c < cellData[r].length; c++) {
                                                    int matchCount;
                                                    int occupiers;
                                                    if (cellData[r][c][0] == 0 || cellData[r][c][1] <= 0
                                                            || r == wRow && c == wCol) {
                                                        continue;
                                                    }
                                                    if ((matchCount = countMatchingAt(r, c)) <= 0) {
                                                        continue;
                                                    }
                                                    if ((occupiers = countUnitsAt(r, c, who, 2)) == 0) {
                                                        setUnitTarget(who, r, c);
                                                        break unitAction;
                                                    }
                                                }
                                            }
                                            if (cellType != 0) {
                                                setUnitTarget(who, 0, 0);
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
                                    // Progress grows by scaledDamage times the level in field 35.
                                    // The slot's field 1 shows it as a percentage of 21600.
                                    // Example: 10800 shows 50. Each slot spans 12 ints starting at
                                    // field 7 times 12.
                                    units[k][2] += scaledDamage(frameDelta, k, -1, row, col) * units[k][35];
                                    int base = units[k][7] * 12;
                                    int prev = cellSlots[row][col][base + 1];
                                    cellSlots[row][col][base + 1] = 100 * units[k][2] / 21600;
                                    // readyH is raised only when the shown percentage changes.
                                    if (prev != cellSlots[row][col][base + 1]) {
                                        readyH = true;
                                    }
                                    if (cellSlots[row][col][base + 1] < 0) {
                                        cellSlots[row][col][base + 1] = 0;
                                    }
                                    if (cellSlots[row][col][base + 1] > 21600) {
                                        cellSlots[row][col][base + 1] = 21600;
                                    }
                                    // At 21600 the job completes: score event 2, the cell's field
                                    // 6 is cleared, the slot shows 100, and the unit at field 7 is
                                    // removed.
                                    if (units[k][2] >= 21600) {
                                        awardScore(2);
                                        cellData[row][col][6] = 0;
                                        cellSlots[row][col][base + 1] = 100;
                                        computeNextStep(units[k], 1);
                                        removeUnitAt(row, col, units[k][7]);
                                    }
                                } else if (units[k][21] == 2) {
                                    units[k][2] += scaledDamage(frameDelta, k, -1, row, col) * units[k][35];
                                    if (units[k][2] >= 7200) {
                                        setUnitAction(units[k], 1);
                                        int pRow = units[k][0];
                                        int pCol = units[k][1];
                                        int idx = units[k][6];
                                        int cIdx = pCol;
                                        int rIdx = pRow;
                                        // Removes slot idx from the cell's list of field 3 entries
                                        // by moving the last slot into it. Each slot is
                                        // FIELD_STRIDE ints, with the occupant at offset
                                        // FIELD_ANCHOR. Example: count 3, idx 1 gives left 2, ints
                                        // 12..17 are copied to 6..11, and the moved occupant's
                                        // field 6 becomes 1. If idx is not below the count,
                                        // nothing is removed.
                                        if (idx < cellData[rIdx][cIdx][3]) {
                                            cellData[rIdx][cIdx][3]--;
                                            int left = cellData[rIdx][cIdx][3];
                                            int slot = idx;
                                            int offset = FIELD_STRIDE * slot;
                                            int bmIdx = offset + FIELD_ANCHOR;
                                            int occupant;
                                            // The occupant of the removed slot loses its slot and
                                            // goes to action 6 before the copy overwrites it.
                                            if ((occupant = detailTable[rIdx][cIdx][bmIdx]) != -1) {
                                                units[occupant][6] = -1;
                                                setUnitAction(units[occupant], 6);
                                            }
                                            // Move the last slot into the freed one
                                            if (left != slot) {
                                                System.arraycopy(detailTable[rIdx][cIdx], left * FIELD_STRIDE,
                                                    detailTable[rIdx][cIdx], slot * FIELD_STRIDE, FIELD_STRIDE);
                                                int moved;
                                                if ((moved = detailTable[rIdx][cIdx][bmIdx]) != -1) {
                                                    units[moved][6] = slot;
                                                }
                                            }
                                            // If this cell is the one being viewed, boardX stays
                                            // -1 afterwards, so the room is no longer selected.
                                            if (rIdx == boardX && cIdx == boardY) {
                                                int oldBoardX = boardX;
                                                boardX = -1;
                                                Helper.refreshRoom(oldBoardX, boardY);
                                                redrawBoard();
                                            }
                                        }
                                        units[k][6] = -1;
                                    }
                                } else if (units[k][21] == 4) {
                                    int self = k;
                                    int selRow = units[self][0];
                                    int selCol = units[self][1];
                                    int type;
                                    // Stays while the cell still has matching work and no counted
                                    // occupier. Otherwise it walks to the cell given by field 3
                                    // and currentTileB, which is read after the loadRecord call.
                                    if (matchesType(type = cellData[selRow][selCol][0], 46)) {
                                        int matchCount = countMatchingAt(selRow, selCol);
                                        int occupiers = countUnitsAt(selRow, selCol, self, 2);
                                        if (matchCount != 0 && occupiers <= 0) {
                                            break;
                                        }
                                        units[self][13] = 1;
                                        GameUtil.loadRecord(type, true);
                                        units[self][11] = units[self][3];
                                        units[self][12] = currentTileB;
                                        setUnitAction(units[self], 0);
                                    }
                                } else {
                                    updateUnitCooldown(k);
                                }
                                break;
                            case 3:
                                updateUnitCooldown(k);
                                break;
                            case 17:
                                units[k][61] += frameDelta;
                                // On expiry, kinds 1 and 2 restart field 61 at 5. Other kinds keep
                                // the value they reached.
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
                                if ((entry = units[k][6]) != -1 && entries[entry][4] == 3) {
                                    int nextAction = 1;
                                    cellData[row][col][7] = 0;
                                    // A roll of randomRange(1, 100) at or below 40 moves to action
                                    // 20. Any other roll makes the unit idle.
                                    if (randomRange(1, 100) <= 40) {
                                        nextAction = 20;
                                    }
                                    units[k][6] = -1;
                                    setUnitAction(units[k], nextAction);
                                }
                                break;
                            case 20:
                                if (kind == 3) {
                                    units[k][61] += frameDelta;
                                    if (units[k][61] >= 3600) {
                                        // After 3600, three values (fields 31, 32 and a roll from
                                        // 0 to 2) are queued if reserveQueue allows it. The unit
                                        // is removed whether or not they were queued.
                                        if (reserveQueue(2097152)) {
                                            cellBuffer[cellBufferCount++] = units[k][31];
                                            cellBuffer[cellBufferCount++] = units[k][32];
                                            cellBuffer[cellBufferCount++] = randomRange(0, 2);
                                            changed = true;
                                        }
                                        removeUnit(k);
                                    }
                                }
                                break;
                        }
                    }
                }
                if (currentScreen == 30) {
                    // waitTimer of -1 means not armed. The first frame on screen 30 arms it with
                    // 900 to 1200. When less than one frameDelta is left, a spawn is tried and the
                    // timer returns to -1.
                    if (waitTimer < 0) {
                        waitTimer = randomRange(900, 1200);
                    } else if (waitTimer < frameDelta) {
                        // Spawns need bonusC (spawns so far) below rewardTier, fewer than 30
                        // records, and at most 4 in field 3 of cell (0,0).
                        if ((!enabled || !bannerShown[0]) && rewardTier > bonusC
                                && celebrityCount < 30 && cellData[0][0][3] <= 4) {
                            objectRecords[celebrityCount][0] = 0;
                            objectRecords[celebrityCount][1] = 0;
                            setUnitAction(objectRecords[celebrityCount], 6);
                            objectRecords[celebrityCount][31] = -1;
                            objectRecords[celebrityCount][30] = 1;
                            objectRecords[celebrityCount][7] = -1;
                            objectRecords[celebrityCount][22] = 3;
                            countReachedSteps();
                            // The disease index ranges from 0 to levelQuota[levelIndex] - 1. For
                            // example, level 2 allows 0 to 4. The loop ends only when it draws an
                            // index already seen, or while pendingAlert, which counts new ones and
                            // is never reset here, is under 8.
                            int limit = levelQuota[levelIndex] - 1;
                            // Pick a disease already seen, or a new one while fewer than 8 were introduced
                            while (true) {
                                objectRecords[celebrityCount][21] = randomRange(0, limit);
                                if (diseaseStats[objectRecords[celebrityCount][21]][6] != 0) {
                                    break;
                                }
                                if (pendingAlert < 8) {
                                    pendingAlert++;
                                    break;
                                }
                            }
                            diseaseStats[objectRecords[celebrityCount][21]][6]++;
                            int anyActive = 0;
                            for (int idx = 0; idx < unitCount; idx++) {
                                if (units[idx][21] == 0 && units[idx][7] != -1) {
                                    anyActive = 1;
                                }
                            }
                            // If no kind 0 unit holds a slot in field 7, the disease gets field 7
                            // set to 1.
                            if (anyActive == 0) {
                                diseaseStats[objectRecords[celebrityCount][21]][7] = 1;
                            }
                            int roomKind = roomTypes[objectRecords[celebrityCount][21]][0];
                            objectRecords[celebrityCount][44] = roomKind;
                            // Sprite id in field 25 is base + slot + 1. Kind 0 uses base 384 (3 <<
                            // 7) with slot equal to the level. Other kinds use base 640 (5 << 7)
                            // with the level + 2. Any level of 2 or more uses slot 67. Example:
                            // kind 1 at level 0 gives 643.
                            if (roomKind == 0) {
                                int roomLevel = roomTypes[objectRecords[celebrityCount][21]][1];
                                int slot = roomLevel + 0;
                                if (roomLevel >= 2) {
                                    slot = 67;
                                }
                                objectRecords[celebrityCount][25] = slot + 384 + 1;
                            } else {
                                int roomLevel = roomTypes[objectRecords[celebrityCount][21]][1];
                                int slot = roomLevel + 2;
                                if (roomLevel >= 2) {
                                    slot = 67;
                                }
                                objectRecords[celebrityCount][25] = slot + 640 + 1;
                            }
                            objectRecords[celebrityCount][35] = randomRange(0, 5);
                            objectRecords[celebrityCount][2] = 0;
                            objectRecords[celebrityCount][36] = 0;
                            objectRecords[celebrityCount][29] = celebrityCount;
                            objectRecords[celebrityCount][45] = 0;
                            objectRecords[celebrityCount][37] = 0;
                            objectRecords[celebrityCount][38] = 0;
                            objectRecords[celebrityCount][43] = 0;
                            objectRecords[celebrityCount][39] = 0;
                            objectRecords[celebrityCount][40] = 0;
                            objectRecords[celebrityCount][41] = 0;
                            System.out.print(new StringBuffer().append("celebrityPatientCountdown: ")
                                    .append(celebrityCountdown).append(",").toString());
                            int placed;
                            // celebrityCountdown: -1 arms it to 5 on this spawn, and positive
                            // values count down once per spawn. At 0 this spawn is tried as a
                            // celebrity. The countdown is first set to 1, so a failed try is
                            // repeated two spawns later. Success sets it back to -1.
                            if (celebrityCountdown == -1) {
                                celebrityCountdown = randomRange(5, 5);
                            } else {
                                if (celebrityCountdown == 0) {
                                    celebrityCountdown = 1;
                                    int celeb = celebrityCount;
                                    int phase = 1;
                                    int celebIdx = celeb;
                                    // Requires the cellBo timer to have started, an hour before
                                    // 17, no earlier celebrity visit, and a disease whose
                                    // doctorStates column 1 is 0.
                                    if (cellBo > 0 && accumC < 17 && celebrityVisits < 1
                                            && (!enabled || arrayD[1])
                                            && doctorStates[objectRecords[celebIdx][21]][1] == 0) {
                                        int cIdx = celebIdx;
                                        int ok;
                                        // Holds at most 10 entries. Field 5 links the entry back
                                        // to this record's index, and state 0 marks it free for
                                        // kind 3 units.
                                        if (celebIdx >= 0 && entryCount < 10) {
                                            entries[entryCount][8] = objectRecords[cIdx][0];
                                            entries[entryCount][9] = objectRecords[cIdx][1];
                                            entries[entryCount][0] = objectRecords[cIdx][3] - 1;
                                            entries[entryCount][1] = objectRecords[cIdx][4];
                                            entries[entryCount][2] = 0;
                                            entries[entryCount][3] = 0;
                                            entries[entryCount][4] = 0;
                                            entries[entryCount][5] = cIdx;
                                            entries[entryCount][6] = 0;
                                            entries[entryCount][7] = 0;
                                            entryCount++;
                                            ok = 1;
                                        } else {
                                            ok = 0;
                                        }
                                        if (ok != 0) {
                                            objectRecords[celebIdx][40] = 1;
                                            int code = 3;
                                            if (objectRecords[celebIdx][44] == 1) {
                                                code = 5;
                                            }
                                            // Same id scheme as the level 2 and up sprites above.
                                            // Example: (3 << 7) + 68 = 452.
                                            objectRecords[celebIdx][25] = (code << 7) + 67 + 1;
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
                            int celeb = celebrityCount;
                            int mode = 5;
                            int flag = 1;
                            int zeroA = 0;
                            int zeroB = 0;
                            findFreeSpot(objectRecords[celeb], 0, 0, 1, 5, 1);
                            objectRecords[celebrityCount][42] = bonusC;
                            // bonusC counts spawns and is what rewardTier is compared against.
                            // Field 42 keeps this spawn's number.
                            celebrityCount++;
                            rank++;
                            bonusC++;
                        }
                        waitTimer = -1;
                    } else {
                        waitTimer -= frameDelta;
                    }
                }
                for (int rec = 0; rec < celebrityCount; rec++) {
                    int recIdx = rec;
                    int rowJ = objectRecords[recIdx][0];
                    int colJ = objectRecords[recIdx][1];
                    // A celebrity raises its alert only once, on first reaching a cell of type 4.
                    // It uses bit 1 for room kind 0 and bit 2 otherwise, and marks the cell's
                    // field 7 as 2.
                    if (objectRecords[recIdx][41] != 1 && objectRecords[recIdx][40] == 1
                            && cellData[rowJ][colJ][0] == 4) {
                        objectRecords[recIdx][41] = 1;
                        if (objectRecords[recIdx][44] == 0) {
                            Helper.alertFlags |= 1;
                        } else {
                            Helper.alertFlags |= 2;
                        }
                        cellData[rowJ][colJ][7] = 2;
                        Helper.alertCell[0] = rowJ;
                        Helper.alertCell[1] = colJ;
                    }
                    // (0,0) is treated as no position, so no dwell is counted there.
                    if (rowJ != 0 || colJ != 0) {
                        updateDwell(rowJ, colJ, objectRecords[recIdx], true);
                    }
                    // Only records whose field 31 is -1 are simulated. Every spawn sets it that
                    // way.
                    if (objectRecords[recIdx][31] == -1) {
                        switch (objectRecords[recIdx][5]) {
                            case 0: {
                                int self = recIdx;
                                if (objectRecords[self][13] == 8 || objectRecords[self][13] == 9) {
                                    int selRow = objectRecords[self][0];
                                    int selCol = objectRecords[self][1];
                                    int slot = objectRecords[self][7];
                                    int zeroA = 0;
                                    int base = 0;
                                    if (slot >= 0) {
                                        base = slot * 12;
                                        int ownerState;
                                        // Field 2 of a cell holds the index of the record that
                                        // claims it. It is released when the record's slot has
                                        // owner state 0. A record finding another claimant waits
                                        // with field 36 set to 1. After claiming the cell, it does
                                        // not walk until slot field 5 is 2.
                                        if ((ownerState = cellSlots[selRow][selCol][base + 0]) == 0) {
                                            cellData[selRow][selCol][2] = -1;
                                        }
                                    }
                                    if (cellData[selRow][selCol][2] == -1) {
                                        objectRecords[self][36] = 0;
                                    } else if (cellData[selRow][selCol][2] != self) {
                                        objectRecords[self][36] = 1;
                                        break;
                                    }
                                    cellData[selRow][selCol][2] = self;
                                    if (slot >= 0 && cellSlots[selRow][selCol][base + 5] != 2) {
                                        break;
                                    }
                                }
                                Helper.walk(objectRecords[recIdx], offsetK, 2);
                                break;
                            }
                            case 6:
                                // A record still at (0,0) first tries for an assignment.
                                // Otherwise, while a room is selected, it moves into that room if
                                // it is free, or looks for a free spot near it.
                                if (objectRecords[recIdx][0] == 0 && objectRecords[recIdx][1] == 0
                                        ? tryAssign(8, 1, recIdx, 7, 0, 0)
                                        : false) {
                                    if (objectRecords[recIdx][0] == 0 && objectRecords[recIdx][1] == 0) {
                                        objectRecords[recIdx][3] = objectRecords[recIdx][11];
                                        objectRecords[recIdx][4] = objectRecords[recIdx][12];
                                    }
                                } else if (boardX != 0 || boardY != 0) {
                                    boolean occupied;
                                    if (!(occupied = isOccupied(objectRecords[recIdx]))) {
                                        if (rowJ != boardX || colJ != boardY) {
                                            canMoveTo(objectRecords[recIdx], rowJ, colJ, 1);
                                        }
                                    } else {
                                        findFreeSpot(
                                            objectRecords[recIdx],
                                            rowJ,
                                            colJ,
                                            objectRecords[recIdx][3],
                                            objectRecords[recIdx][4],
                                            1
                                        );
                                    }
                                }
                                break;
                            case 7:
                                if (objectRecords[recIdx][32] <= 0) {
                                    objectRecords[recIdx][32] = 0;
                                    applyTerrainBonus(recIdx);
                                    if (objectRecords[recIdx][37] == 0) {
                                        placeUnit(recIdx);
                                    } else {
                                        tryPlaceFallback(recIdx);
                                    }
                                    fillHeaderBuffer();
                                } else {
                                    canRetreat(recIdx);
                                }
                                break;
                            case 8:
                                if (objectRecords[recIdx][32] <= 0) {
                                    if (boardX == rowJ && boardY == colJ) {
                                        Helper.notifyEvent(1);
                                    }
                                    objectRecords[recIdx][32] = 0;
                                    objectRecords[recIdx][36] = 0;
                                    cellData[rowJ][colJ][2] = -1;
                                    // Field 37 marks the record as diagnosed, which sends case 7
                                    // to tryPlaceFallback instead of placeUnit.
                                    objectRecords[recIdx][37] = 1;
                                    bits[objectRecords[recIdx][21]] = true;
                                    int kindIdx = objectRecords[recIdx][21];
                                    if (requiredRules[kindIdx][0] >= 2) {
                                        awardScore(4);
                                    }
                                    int tileBonus = applyTerrainBonus(recIdx);
                                    counterE++;
                                    diseaseStats[objectRecords[recIdx][21]][3]++;
                                    activeStaff--;
                                    // When no further placement is found, the patient leaves with
                                    // a morale change of -9, and counterI counts it.
                                    if (!tryPlaceFallback(recIdx)) {
                                        diseaseStats[objectRecords[recIdx][21]][7] = 1;
                                        adjustMorale(recIdx, tileBonus, -9, false, true);
                                        setupUnit(objectRecords[recIdx]);
                                        counterI++;
                                    }
                                }
                                break;
                            case 9:
                                if (objectRecords[recIdx][32] <= 0) {
                                    if (boardX == rowJ && boardY == colJ) {
                                        Helper.notifyEvent(1);
                                    }
                                    objectRecords[recIdx][32] = 0;
                                    cellData[rowJ][colJ][2] = -1;
                                    chSeed += patientValue[objectRecords[recIdx][21]];
                                    cureCounts[objectRecords[recIdx][21]]++;
                                    objectRecords[recIdx][36] = 0;
                                    objectRecords[recIdx][38] = 1;
                                    diseaseStats[objectRecords[recIdx][21]][7] = 0;
                                    int tileBonus = applyTerrainBonus(recIdx);
                                    System.err.println(new StringBuffer().append("17258: ").append(cooldown).append(",")
                                            .append(-1).toString());
                                    if (cooldown != -1) {
                                        System.err.println(new StringBuffer().append("17261: ")
                                                .append(objectRecords[recIdx][21]).toString());
                                        // Each cured disease sets its own bit, with indices 0 to
                                        // 31. Once all 32 are set the value is -1: action 39 is
                                        // queued that one time, and the value is never changed
                                        // again.
                                        cooldown |= 1 << objectRecords[recIdx][21];
                                        System.err.println(new StringBuffer().append("17263: ").append(cooldown).append(",")
                                                .append(-1).toString());
                                        if (cooldown == -1) {
                                            queueAction(39, true, false);
                                        }
                                    }
                                    diseaseStats[objectRecords[recIdx][21]][4]++;
                                    diseaseStats[objectRecords[recIdx][21]][5]++;
                                    counterG++;
                                    ammo++;
                                    // bonus stops counting at 20000. Score event 0 fires only on
                                    // the 5th cure.
                                    if (bonus < 20000) {
                                        if (++bonus == 5) {
                                            awardScore(0);
                                        }
                                    }
                                    adjustMorale(recIdx, tileBonus, 8, false, true);
                                    activePatients--;
                                    objectRecords[recIdx][43] = 0;
                                    setupUnit(objectRecords[recIdx]);
                                }
                                break;
                            case 11: {
                                int self = recIdx;
                                int sRow = objectRecords[self][0];
                                int sCol = objectRecords[self][1];
                                int zero = 0;
                                int kindIdx = objectRecords[self][21];
                                int zeroB = 0;
                                int zeroC = 0;
                                objectRecords[self][36] = 0;
                                int need;
                                int want;
                                int code;
                                // Stage 0 uses the requiredRules columns with code 8. Stage 1 uses
                                // the doctorStates columns with code 9. Any other stage does
                                // nothing here.
                                if (objectRecords[self][34] == 0) {
                                    need = requiredRules[kindIdx][1];
                                    want = requiredRules[kindIdx][0];
                                    code = 8;
                                    objectRecords[self][36] = 1;
                                } else {
                                    if (objectRecords[self][34] != 1) {
                                        break;
                                    }
                                    need = doctorStates[kindIdx][1];
                                    want = doctorStates[kindIdx][0];
                                    code = 9;
                                    if (need != 0) {
                                        objectRecords[self][36] = 1;
                                    }
                                }
                                // A record at (0,0) does not try. A failed try undoes the stage's
                                // count, sends the record to (0,0) and counts it in counterI.
                                if (objectRecords[self][0] == 0 && objectRecords[self][1] == 0
                                        || tryAssign(need, want, self, code, sRow, sCol)) {
                                    break;
                                }
                                if (objectRecords[self][34] == 0) {
                                    cursorX--;
                                }
                                if (objectRecords[self][34] == 1) {
                                    cursorY--;
                                }
                                moveUnitTo(self, 0, 0);
                                counterI++;
                                break;
                            }
                            case 14:
                                objectRecords[recIdx][32] -= frameDelta;
                                // On expiry, the next step is only computed when this cell is the
                                // one being viewed. The slot is dropped before the record returns
                                // to action 6.
                                if (objectRecords[recIdx][32] <= 0) {
                                    objectRecords[recIdx][32] = 0;
                                    if (rowJ == boardX && colJ == boardY) {
                                        computeNextStep(objectRecords[recIdx], 2);
                                    }
                                    int slot;
                                    if ((slot = objectRecords[recIdx][7]) >= 0) {
                                        dropEntry(rowJ, colJ, slot);
                                    }
                                    setUnitAction(objectRecords[recIdx], 6);
                                }
                                break;
                        }
                    }
                }
                tickClocks();
                updateSoldiers();
                Helper.updateEffects();
            }
        }
        // Drawing runs every frame, even when paused or on a settlement frame.
        Helper.updateCamera();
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
        autoSelect = false;
        // Advance the in-game clock unless the tutorial holds it
        clock: {
            if (enabled) {
                if (bannerShown[0]) {
                    break clock;
                }
                // On difficulty 1, once 5 minutes have passed before 14:00, the clock jumps
                // straight to 14:00 and does not tick this frame.
                if (difficulty == 1 && accumC < 14 && accumB > 5) {
                    cursorCg = 0;
                    accumB = 0;
                    accumC = 14;
                    break clock;
                }
                // On difficulty 2 the clock holds until arrayD[19] is set. arrayD[20] moves it up
                // to at least 17:00.
                if (difficulty == 2) {
                    if (!arrayD[19]) {
                        break clock;
                    }
                    if (arrayD[20] && accumC < 17) {
                        accumC = 17;
                    }
                }
                if (arrayD[26] && !arrayD[31]) {
                    break clock;
                }
            }
            accumG++;
            // cursorCg gathers frame time. Every 60 becomes a minute in accumB, and every 60
            // minutes an hour in accumC. Example: 50 + 25 = 75 adds 1 minute and leaves 15.
            if ((cursorCg += frameDelta) >= 60) {
                accumB += cursorCg / 60;
                cursorCg %= 60;
                // autoSelect is only raised on the frame the hour changes. An hour reaching 21
                // triggers settlement on the next frame.
                if (accumB >= 60) {
                    accumC += accumB / 60;
                    accumB %= 60;
                    autoSelect = true;
                }
            }
        }
        // On an hour change, action 183 is queued if no unit of kind 0 exists.
        if (autoSelect && (arrayD[31] || !enabled)) {
            int allIdle = 1;
            for (int idx = 0; idx < unitCount; idx++) {
                if (units[idx][21] == 0) {
                    allIdle = 0;
                }
            }
            if (allIdle != 0) {
                queueAction(183, true, false);
            }
        }
    }
}
