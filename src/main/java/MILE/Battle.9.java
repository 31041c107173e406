package MILE;

final class Battle {
	static final int[] OFFSETS = {-200, -160, 0, 100, 200};
	private static int[] deltaTable = {-2, 0, 2, 3, 4};

	static char separatorChar;

	static int[][][] cellData = null;
	static int groupCount;
	static String[][] helpTexts = null;
	static int[] bonusList = null;

	static int currentTileA = 0;
	static int currentTileB = 0;
	static int[][] mapCells = null;
	static int[][] categoryItems = null;
	static int flagsB = 6307842;
	static int cashSeed = 1067433557;

	static int[][][] cellSlots = null;
	static int FIELD_Y = 1;
	static int FIELD_W = 2;
	static int FIELD_H = 3;
	private static int FIELD_KIND = 4;
	private static int FIELD_ANCHOR = 5;
	static int FIELD_STRIDE = 6;

	static int[][][] detailTable = null;

	static int[][] occupancy = null;

	static int[][] blockRecords = null;
	static int[][] units = null;

	static int[][][] layouts = null;

	static int unitCount = 0;
	static int[][] clocks = new int[3][7];
	static int activeSide;
	static int lastIndex2 = -1;

	static int cursorPos = 0;

	static int[][] objectRecords = null;

	static int dayCounter = 0;
	static int statusD = 0;
	static int waiting = 0;

	static int levelIndex = 0;
	private static int[] scoreSteps = {5000, 10000, 20000, 40000, 50000, 60000, 70000, 80000, 90000, 100000, 110000};

	static int[][] roomTypes = null;
	static int[][] requiredRules = null;
	static int[][] doctorStates = null;

	static int celebrityCount = 0;
	static int cursorX = 0;
	static int cursorY = 0;
	static int activeStaff = 0;
	static int activePatients = 0;

	private static int difficulty2 = 0;
	private static int nextScoreGap = -1;

	static int items = 0;
	static int bestScore = 0;

	private static int[] bonusScores = {10000, 25000};

	static int[][] patientStats = null;

	static int currentScreen = -1;

	static int boardTop = 0;

	static int anchorX = 0;
	static int anchorY = 0;

	static int originX = 0;
	static int originY = 0;
	static int rowStride = 0;

	static int[] drawBuffer = null;

	static int gameSpeed = 1;
	static int frameDelta = 0;

	static int offsetK = 0;

	static int[] histY = new int[12];

	static int boardX = 0;
	static int boardY = 0;

	static boolean[] achieved = new boolean[10];

	private static int celebrityVisits = 0;
	static int entryCount = 0;
	static int[][] entries = null;

	// Searches in growing square rings around (x, y) for a cell not covered by objects or units.
	private static boolean findFreeSpot(int[] unit, int side, int slot, int x, int y, int span) {
		int ring = 0;
		int bestCount = -1;
		int bestX = -1;
		int bestY = -1;
		int mapId = cellData[side][slot][0];
		int minY = mapCells[mapId][3];
		int minX = mapCells[mapId][2];
		int spare = 0;
		// Leaves room for a unit span cells wide, e.g. [6]=20, [4]=2, span=3 gives maxX=15.
		int maxX = mapCells[mapId][6] - 1 - mapCells[mapId][4] - (span - 1);
		// Rows available above the board top, e.g. boardTop=320 gives (320-62)/24-1 = 9.
		int maxY = (boardTop - 14 - 48) / 24 - 1;
		while (true) {
			int x0 = x - ring;
			int y0 = y - ring;
			int x1 = x + ring;
			int y1 = y + ring;
			// The search ends only when the ring passes all four bounds; until then each ring is
			// clipped to the allowed area.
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
						// Only cells on the current ring's border are tested for overlaps; cells
						// inside it were covered by earlier rings.
						if (Screen.distance(col - x) == ring || Screen.distance(row - y) == ring) {
							for (int k = 0; k < cellData[side][slot][1]; k++) {
								int type = getCellOf(k, 0, side, slot);
								int cx = getCellOf(k, 1, side, slot);
								int cy = getCellOf(k, 2, side, slot);
								int w = SpriteData.sizes[type][3];
								int h = SpriteData.sizes[type][4];
								if (cy <= row && cy + h > row && cx <= col && cx + w > col)
									hits++;
							}
							for (int k = 0; k < unitCount; k++) {
								if (units[k] != unit && units[k][0] == side && units[k][1] == slot && units[k][3] == col && units[k][4] == row)
									hits++;
							}
							for (int k = 0; k < celebrityCount; k++) {
								if (objectRecords[k] != unit && objectRecords[k][0] == side && objectRecords[k][1] == slot && objectRecords[k][3] == col && objectRecords[k][4] == row)
									hits++;
							}
							if (hits == 0) {
								unit[3] = col;
								unit[4] = row;
								unit[17] = 0;
								unit[18] = 0;
								return true;
							}
						}
						if (bestCount == -1 || hits < bestCount) {
							bestCount = hits;
							bestX = col;
							bestY = row;
						}
					}
				}
				ring++;
			} else {
				// No free cell within bounds: falls back to the fewest-hits cell seen, and returns
				// false only when no cell was visited at all.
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

	private static void tickClocks() {
		// Runs from the highest active clock down, because a finished clock is overwritten by the
		// last active one; that moved clock has already ticked in this pass.
		for (int clock = activeSide - 1; clock >= 0; clock--) {
			int index = clock;
			clocks[index][2] += offsetK;
			if (clocks[index][2] >= 24) {
				clocks[index][0] += 1;
				clocks[index][2] = 0;
				if (clocks[index][0] >= mapCells[0][6] - mapCells[0][4]) {
					// Removes this clock by copying the last active row over it and shrinking
					// activeSide.
					System.arraycopy(clocks[activeSide - 1], 0, clocks[index], 0, 7);
					activeSide--;
					continue;
				}
				// The hint is shown once: lastIndex2 stays 0 after the first time a clock reaches
				// 13.
				if (clocks[index][0] == 13 && lastIndex2 == -1) {
					lastIndex2 = 0;
					cursorPos = 0;
					if (cellData[boardX][boardY][0] == 0)
						Canvas2.showHint(1);
				}
			}
			clocks[index][6]++;
			if (clocks[index][6] >= 3) {
				clocks[index][6] = 0;
				clocks[index][5]++;
			}
			// Keeps the animation frame within 1..2.
			if (clocks[index][5] > 2)
				clocks[index][5] = 1;
			if (clocks[index][5] < 1)
				clocks[index][5] = 1;
		}
	}

	static void drawUnit(int[] unit) {
		int x = originX + (unit[0] - anchorX) * 24;
		int y = originY + (unit[1] - anchorY) * 24;
		// Centers the 32-wide frame on the 24-pixel cell (12-16) and aligns the 64-high frame's
		// bottom with the cell bottom (24-64).
		int px = x + (unit[2] + 12 - 16);
		int py = y + (unit[3] + 24 - 64);
		// Skips frames wholly outside the 240x320 area.
		if (px < -32 || px >= 240)
			return;
		if (py < -64 || py >= 320)
			return;
		Canvas2.drawFrame(px, py, 32, 64, unit[4], 0, unit[5], 0);
		Canvas2.drawSprite(1, 3, 0, px + 16, py);
	}

	private static boolean isIdleEnemy(int index) {
		if (units[index][21] == 3) {
			if (units[index][5] == 1)
				return true;
			if (units[index][5] == 0 && units[index][13] == 15) {
				int side = units[index][23];
				int slot = units[index][24];
				if (cellData[side][slot][0] == 0)
					return true;
			}
		}
		return false;
	}

	private static boolean canRetreat(int index) {
		int side = objectRecords[index][0];
		int slot = objectRecords[index][1];
		int cellIndex;
		if ((cellIndex = objectRecords[index][7]) >= 0) {
			int slotNo = cellIndex - 2;
			if (cellSlots[side][slot][7 + slotNo * 12] >= 0)
				return false;
			int owner;
			if ((owner = cellSlots[side][slot][slotNo * 12 + 7]) == -1) {
				int off = 0;
				int other = 0;
				while (other < cellData[side][slot][1]) {
					if (other != slotNo && cellSlots[side][slot][off + 0] == 7 && cellSlots[side][slot][off + 7] != -1) {
						int base = off + 24;
						int nextLink;
						if ((nextLink = cellSlots[side][slot][base + 11]) == -1) {
							dropEntry(side, slot, cellIndex);
							tryAssign(8, 1, index, 7, side, slot);
							return true;
						}
						int linked = cellSlots[side][slot][nextLink + base];
						if (objectRecords[linked][30] < 3) {
							dropEntry(side, slot, cellIndex);
							tryAssign(8, 1, index, 7, side, slot);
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

	private static void updateDwell(int side, int slot, int[] unit, boolean dirty) {
		// Field 5 is a one-shot flag: each set adds one frameDelta to the dwell counter unless
		// effect 32 applies.
		if (cellData[side][slot][5] == 1) {
			cellData[side][slot][5] = 0;
			if (!hasEffect(32, side, slot))
				cellData[side][slot][4] += frameDelta;
		}
		// Placement is attempted only after 43200 accumulated and only in unit states 0, 1, 6 or
		// 7.
		if (dirty && cellData[side][slot][4] >= 43200
				&& (unit[5] == 0 || unit[5] == 6 || unit[5] == 1 || unit[5] == 7)) {
			int x = unit[3];
			int y = unit[4];
			int startX = x;
			int curSlot = slot;
			int curSide = side;
			int placed;
			// No placement with 3 or more detail entries, or at gameSpeed 5 or lower.
			if (cellData[curSide][curSlot][3] >= 3) {
				placed = 0;
			} else if (gameSpeed <= 5) {
				placed = 0;
			} else {
				int layoutId;
				Layout.load(layoutId = cellData[curSide][curSlot][0], false);
				// Only on the exit row, and strictly inside the map's side margins.
				if (y == currentTileB && startX > mapCells[layoutId][2] + 1 && startX < mapCells[layoutId][6] - 1 - mapCells[layoutId][4] - 1) {
					int kind = mapCells[layoutId][8];
					int length = SpriteData.pixels[kind].length;
					int count = cellData[curSide][curSlot][3];
					int cx = startX;
					int cy = y;
					int off = 0;
					int fits = 1;
					for (int n = 0; n < count; n++) {
						int entryX = detailTable[curSide][curSlot][off];
						int entryY = detailTable[curSide][curSlot][off + FIELD_Y];
						int entryW = detailTable[curSide][curSlot][off + FIELD_W];
						int entryH = detailTable[curSide][curSlot][off + FIELD_H];
						// Rectangle overlap test of the new 1-row strip, length wide, against each
						// existing entry.
						if (cx < entryX + entryW && cx + length > entryX
								&& cy < entryY + entryH && cy + 1 > entryY)
							fits = 0;
						off += FIELD_STRIDE;
					}
					if (fits == 0) {
						placed = 0;
					} else {
						// New entries are appended, e.g. count 2 writes from index 12.
						int base = FIELD_STRIDE * count;
						detailTable[curSide][curSlot][base] = cx;
						detailTable[curSide][curSlot][base + FIELD_Y] = cy;
						detailTable[curSide][curSlot][base + FIELD_W] = length;
						detailTable[curSide][curSlot][base + FIELD_H] = 1;
						detailTable[curSide][curSlot][base + FIELD_KIND] = kind;
						detailTable[curSide][curSlot][base + FIELD_ANCHOR] = -1;
						cellData[curSide][curSlot][3]++;
						if (curSide == boardX && curSlot == boardY)
							redrawBoard();
						placed = 1;
					}
				} else {
					placed = 0;
				}
			}
			// The dwell counter is reset only after a successful placement.
			if (placed != 0) {
				cellData[side][slot][4] = 0;
				for (int k = 0; k < unitCount; k++)
					Canvas2.refreshUnit(k);
			}
		}
	}

	// Copies the current board's detail tiles into the draw buffer, then refills cells and header.
	static void redrawBoard() {
		for (int i = 0; i < cellData[boardX][boardY][3]; i++) {
			int side = boardX;
			int slot = boardY;
			int entry = i;
			int base = entry * FIELD_STRIDE;
			int w = detailTable[side][slot][base + FIELD_W];
			int h = detailTable[side][slot][base + FIELD_H];
			int x = detailTable[side][slot][base];
			int y = detailTable[side][slot][base + FIELD_Y];
			int kind = detailTable[side][slot][base + FIELD_KIND];
			// The buffer row starts 2 entries in; tile values are offset by 1536 and copied row by
			// row from the sprite data.
			int dst = 2 + rowStride * y;
			int src = 0;
			for (int r = 0; r < h; r++) {
				int d = dst + x;
				for (int c = 0; c < w; c++)
					drawBuffer[d++] = SpriteData.pixels[kind][src++] + 1536;
				dst += rowStride;
			}
		}
		for (int i = 0; i < cellData[boardX][boardY][1]; i++) {
			int idx = i;
			int cx = getCell(idx, 1);
			int cy = getCell(idx, 2);
			fillCellBuffer(i, cx, cy);
		}
		fillHeaderBuffer();
	}

	private static int applyTerrainBonus(int index) {
		int slotIndex = objectRecords[index][7];
		int side = objectRecords[index][0];
		int slot = objectRecords[index][1];
		if (slotIndex > 0) {
			int off = slotIndex * 12;
			// A kind-8 record takes its owner from the record two places back (24 ints, at 12 ints
			// per record).
			if (cellSlots[side][slot][off] == 8)
				off -= 24;
			int owner;
			if (isLinked(owner = cellSlots[side][slot][off + 7])) {
				int kind = units[owner][54];
				for (int k = 0; k < 5; k++) {
					// Kinds 4, 8, 16, 32 and 64 select deltaTable entries 0 to 4; any other kind
					// gives no morale change.
					if (kind == 4 << k)
						adjustMorale(index, owner, deltaTable[k], false, false);
				}
			}
			return owner;
		}
		return -1;
	}

	private static void adjustMorale(int index, int unitIndex, int delta, boolean silent, boolean notify) {
		if (unitIndex >= 0) {
			// The unit gets half the delta, clamped to -10..20; the shift rounds toward negative
			// infinity, so -15 becomes -8.
			units[unitIndex][42] = Math.max(Math.min(units[unitIndex][42] + (delta >> 1), 20), -10);
		}
		if (index >= 0) {
			objectRecords[index][39] += delta;
			if (objectRecords[index][39] < -10)
				objectRecords[index][39] = -10;
			if (objectRecords[index][39] > 20)
				objectRecords[index][39] = 20;
			if (notify) {
				if (objectRecords[index][39] <= -2)
					addStat(10, 0);
				if (objectRecords[index][39] >= 10)
					addStat(60, 1);
			}
		}
	}

	static void endTurn(boolean quiet) {
		for (int i = 0; i < celebrityCount; i++) {
			if (objectRecords[i][37] == 0)
				adjustMorale(i, -1, -15, false, true);
			else if (objectRecords[i][37] == 0)
				adjustMorale(i, -1, -9, false, true);
		}
		for (int i = 0; i < celebrityCount; i++) {
			if (objectRecords[i][7] >= 0) {
				int off = objectRecords[i][7] * 12;
				int side = objectRecords[i][0];
				int slot = objectRecords[i][1];
				cellSlots[side][slot][off + 11] = -1;
				for (int k = 0; k < 3; k++)
					cellSlots[side][slot][k + 8 + off] = -1;
				objectRecords[i][7] = -1;
			}
		}
		int n = 0;
		while (n < celebrityCount) {
			removeUnit(objectRecords[0]);
		}
		for (int s = 0; s < groupCount; s++) {
			for (int t = 0; t < cellData[s].length; t++) {
				if (cellData[s][t][1] <= 0)
					continue;
				if (cellData[s][t][3] <= 1)
					addStat(20, 2);
				if (cellData[s][t][3] <= 5)
					addStat(0, 3);
			}
		}
		if (items < 0)
			items = 0;
		checkScore();
	}

	static void checkScore() {
		difficulty2 = 1;
		if (currentScreen != 87 && items < 0)
			items = 0;
		if (items - histY[histY.length - 1] <= -500)
			tryUnlock(29, false);
		if (items > bestScore) {
			int reached = 0;
			for (int i = 0; i < scoreSteps.length; i++) {
				// Triggers only when this rise crosses a step that bestScore had not reached
				// before.
				if (items >= scoreSteps[i] && bestScore < scoreSteps[i])
					reached = 1;
			}
			bestScore = items;
			if (reached != 0) {
				int screen = 174;
				countReachedSteps();
				if (levelIndex == 3 || levelIndex == 8 || levelIndex == 10)
					screen = 185;
				queueAction(screen, true, false);
			}
		}
		// difficulty2 starts at 1 and gains one per bonus threshold exceeded, capped at 3.
		for (int i = 0; i < bonusScores.length; i++) {
			if (items > bonusScores[i])
				difficulty2++;
		}
		if (difficulty2 > 3)
			difficulty2 = 3;
		nextScoreGap = -1;
		for (int i = 0; i < scoreSteps.length; i++) {
			if (bestScore < scoreSteps[i]) {
				nextScoreGap = scoreSteps[i] - bestScore;
				break;
			}
		}
		// The gap is measured from the current items, not the best score, e.g. best 12000, items
		// 11000, next step 20000 gives 9000; -1 once every step is passed.
		if (nextScoreGap != -1)
			nextScoreGap += bestScore - items;
		if (bestScore >= scoreSteps[scoreSteps.length - 1] && !achieved[9])
			awardScore(9);
	}

	private static void setupUnit(int[] unit) {
		unit[43] = 0;
		int side = unit[0];
		int slot = unit[1];
		computeNextStep(unit, 2);
		dropEntry(side, slot, unit[7]);
		unit[23] = 0;
		unit[24] = 0;
		// On board 0,0 the unit switches to action 13 at once, without loading a layout.
		if (side == 0 && slot == 0) {
			setUnitAction(unit, 13);
			return;
		}
		int layoutId;
		Layout.load(layoutId = cellData[side][slot][0], true);
		unit[11] = currentTileA;
		unit[12] = currentTileB;
		unit[13] = 13;
		setUnitAction(unit, 0);
	}

	private static void removeUnit(int[] unit) {
		int index = unit[29];
		if (unit[38] == 1) {
			int roomType = unit[21];
			int cap;
			// Only 3 clock rows exist, so a new clock starts only while fewer than 3 are active.
			if (activeSide < 3 && (cap = roomTypes[roomType][1]) == 0) {
				int kind = roomTypes[roomType][0];
				clocks[activeSide][4] = cap + 2 + 640 + 1;
				if (kind == 0)
					clocks[activeSide][4] = cap + 0 + 384 + 1;
				clocks[activeSide][0] = 0;
				clocks[activeSide][1] = 6;
				clocks[activeSide][2] = 0;
				clocks[activeSide][3] = 0;
				clocks[activeSide][5] = 1;
				clocks[activeSide][6] = 0;
				activeSide++;
			}
		}
		if (unit[40] == 1 && unit[41] == 1) {
			statusD = 3600;
			waiting = 1;
			for (int k = 0; k < entryCount; k++) {
				if (entries[k][4] == 0 && entries[k][5] == index) {
					statusD = 3600;
					waiting = 0;
				}
			}
			celebrityVisits--;
		}
		if (celebrityCount > 1) {
			int last = celebrityCount - 1;
			int cur = index;
			int ls = objectRecords[last][0];
			int lt = objectRecords[last][1];
			for (int k = 0; k < celebrityCount; k++) {
				int other;
				if ((other = objectRecords[k][31]) == last)
					objectRecords[k][31] = cur;
				if (other == cur)
					objectRecords[k][31] = last;
			}
			int slotRef;
			if ((slotRef = objectRecords[last][7]) >= 0) {
				int base = slotRef * 12;
				for (int q = 8; q < 11; q++) {
					int v;
					if ((v = cellSlots[ls][lt][base + q]) == last)
						cellSlots[ls][lt][base + q] = cur;
					if (v == cur)
						cellSlots[ls][lt][base + q] = last;
				}
			}
			for (int k = 0; k < cellData[ls][lt][1]; k++) {
				int v;
				if ((v = cellData[ls][lt][2]) == last)
					cellData[ls][lt][2] = cur;
				if (v == cur)
					cellData[ls][lt][2] = last;
			}
			for (int k = 0; k < entryCount; k++) {
				int v;
				if ((v = entries[k][5]) == last)
					entries[k][5] = cur;
				if (v == cur)
					entries[k][5] = last;
			}
			// Swap-with-last removal: every stored reference to the last index or this index is
			// exchanged before the 46 fields are swapped, so links stay valid once celebrityCount
			// drops and the last row is discarded.
			for (int k = 0; k < 46; k++) {
				int tmp = objectRecords[cur][k];
				objectRecords[cur][k] = objectRecords[last][k];
				objectRecords[last][k] = tmp;
			}
			// Field 29 holds a record's own index, so it is rewritten after the swap rather than
			// swapped with the data.
			objectRecords[cur][29] = cur;
			objectRecords[last][29] = last;
		}
		celebrityCount--;
	}

	private static boolean matchesRules(int side, int slot, int ruleIndex, int[][] rules) {
		int flag;
		// Any cell with field 6 set never matches.
		if ((flag = cellData[side][slot][6]) != 0)
			return false;
		// rules[ruleIndex][0] is the minimum level for the first listed kind; every later entry
		// must match a slot record in the cell.
		for (int r = 1; r < rules[ruleIndex].length; r++) {
			int matched = 0;
			int off = 0;
			for (int n = 0; n < cellData[side][slot][1]; n++) {
				if (cellSlots[side][slot][off] != rules[ruleIndex][r]) {
					off += 12;
					continue;
				}
				matched = 1;
				// The first required kind also needs an owner in field 7 and at least one free
				// place (-1) in fields 8 to 10.
				if (r == 1) {
					if (cellSlots[side][slot][off + 2] < rules[ruleIndex][0])
						return false;
					matched = 0;
					if (cellSlots[side][slot][off + 7] >= 0) {
						for (int k = 8; k < 11; k++) {
							if (cellSlots[side][slot][off + k] == -1)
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

	private static void placeUnit(int index) {
		int rule = objectRecords[index][21];
		// When the second rule entry is -1, only the fallback table is tried; otherwise the first
		// matching cell in scan order is used.
		if (requiredRules[rule][1] == -1) {
			patientStats[objectRecords[index][21]][3]++;
			patientStats[objectRecords[index][21]][1]++;
			objectRecords[index][37] = 1;
			if (tryPlaceFallback(index))
				return;
		} else {
			for (int side = 0; side < groupCount; side++) {
				for (int slot = 0; slot < cellData[side].length; slot++) {
					int ruleId = rule;
					int slotCopy = slot;
					int sideCopy = side;
					if (matchesRules(sideCopy, slotCopy, ruleId, requiredRules)) {
						objectRecords[index][34] = 0;
						if (moveUnitTo(index, sideCopy, slotCopy)) {
							patientStats[objectRecords[index][21]][1]++;
							cursorX++;
							activeStaff++;
							objectRecords[index][43] = 1;
							objectRecords[index][45] = 1;
							return;
						}
					}
				}
			}
		}
		// Reached when no cell accepted the object.
		patientStats[objectRecords[index][21]][7] = 1;
		dropEntry(objectRecords[index][0], objectRecords[index][1], objectRecords[index][7]);
		setUnitAction(objectRecords[index], 6);
	}

	private static boolean tryPlaceFallback(int index) {
		boolean failed = false;
		int rule = objectRecords[index][21];
		for (int side = 0; side < groupCount; side++) {
			for (int slot = 0; slot < cellData[side].length; slot++) {
				int ruleId = rule;
				int slotCopy = slot;
				int sideCopy = side;
				if (matchesRules(sideCopy, slotCopy, ruleId, doctorStates)) {
					objectRecords[index][34] = 1;
					if (moveUnitTo(index, sideCopy, slotCopy)) {
						patientStats[objectRecords[index][21]][2]++;
						cursorY++;
						activePatients++;
						return true;
					}
				}
			}
		}
		return failed;
	}

	private static boolean moveUnitTo(int index, int side, int slot) {
		if (index >= 0) {
			// A cell already holding more than 4 detail entries refuses the move.
			if (cellData[side][slot][3] > 4)
				return false;
			int cellIndex = objectRecords[index][7];
			// On the displayed board (other than 0,0) the object walks out through the current
			// exit tile; elsewhere it is moved directly.
			if (objectRecords[index][0] == boardX && objectRecords[index][1] == boardY
					&& (boardX != 0 || boardY != 0)) {
				computeNextStep(objectRecords[index], 2);
				dropEntry(objectRecords[index][0], objectRecords[index][1], cellIndex);
				int layoutId;
				Layout.load(layoutId = cellData[boardX][boardY][0], true);
				objectRecords[index][11] = currentTileA;
				objectRecords[index][12] = currentTileB;
				objectRecords[index][23] = side;
				objectRecords[index][24] = slot;
				objectRecords[index][13] = 12;
				setUnitAction(objectRecords[index], 0);
			} else {
				dropEntry(objectRecords[index][0], objectRecords[index][1], cellIndex);
				objectRecords[index][0] = side;
				objectRecords[index][1] = slot;
				canMoveTo(objectRecords[index], side, slot, 1);
				objectRecords[index][23] = side;
				objectRecords[index][24] = slot;
				setUnitAction(objectRecords[index], 12);
			}
			return true;
		}
		return false;
	}
}
