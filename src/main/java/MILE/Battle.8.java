package MILE;
import javax.microedition.rms.RecordStore;

final class Battle {
	static final int[] OFFSETS = new int[] { -200, -160, 0, 100, 200 };

	static TextStyle currentFont = null;
	private static boolean debugMode;
	static String[][] labels = null;
	static String[][] hints = null;
	static char separatorChar;
	static SpriteImage[][] cachedEntries = { null, null, null, null, null };
	static int[][][] cellData = null;
	static String[][] helpTexts = null;
	static int[] labelIndex = null;
	static int[] bonusList = null;
	static int flagsB = 6307842;
	static int cashSeed = 1067433557;
	static int[][][] cellStates = null;
	static int threat = 0;
	static int[][][] cellSlots = null;
	static int[][][] detailTable = null;
	static int[][] gridTable = null;
	static int[][] extra = null;
	static int[][] blockRecords = null;
	static int[][] units = null;
	static int[][][] layouts = null;
	static int actionCounter = 0;
	private static int pendingCount = 0;
	static int unitCount = 0;
	static int activeSide;
	static int lastIndex2 = -1;
	static int cursorPos = 0;
	static int[][] objectRecords = null;
	static final int[] levelQuota = {
		1,
		4,
		5,
		9,
		12,
		15,
		18,
		21,
		24,
		27,
		29,
		32
	};
	static int levelIndex = 0;
	private static int[] scoreSteps = {
		5000,
		10000,
		20000,
		40000,
		50000,
		60000,
		70000,
		80000,
		90000,
		100000,
		110000
	};
	private static int pendingAlert = 0;
	static int[] pendingFlags = null;
	static int[][] roomTypes = null;
	static int[][] requiredRules = null;
	static int[][] doctorStates = null;
	static int[] patientValue = null;

	private static int savedStaff = 0;
	private static int savedPatients = 0;

	static int activeStaff = 0;
	static int activePatients = 0;
	static int bonusC = 0;

	static int bestScore = 0;
	static final int[] rewardRates = {
		10,
		20,
		40,
		60
	};
	private static int[] rewardSteps = {
		0,
		15000,
		30000,
		50000
	};
	static int rewardTier = 0;
	static int currentScreen = -1;
	private static long lastKeyA = -1;
	static boolean stateChanged = false;

	static int currentIndex = 0;
	static int camX = 0;
	static int camY = 0;
	private static int cursorTick = 0;
	static int accumB = 0;
	static int accumC = 0;
	static int gameSpeed = 1;
	static boolean autoSelect = false;
	static int budget = 0;
	static int budgetSpent = 0;
	static int budgetRefund = 0;
	private static int pendingFund = 0;
	static int[] graphValues = new int[12];
	static int graphMin = 0;
	static int graphMax = 0;
	static final int[] counters = new int[32];
	static final int[] altTable = new int[32];

	static final int[] groupTable = new int[6];
	private static int[] groupAltTable = new int[6];

	private static int[] statBonusIds = { 160, 161, 160, 138, 162, 100 };
	static boolean[] dismissed = new boolean[10];

	private static int[] bonusThresholds = { 38980, 50000 };
	static int menuCount;
	static int menuIndex;
	static int boardX = 0;
	static int boardY = 0;
	static int waitCounter = 0;
	static StringBuffer[] lineBuffers = new StringBuffer[2];
	static boolean enabled = true;

	static final boolean[] bannerShown = new boolean[2];

	static int placedType1 = 0;
	static int placedType24 = 0;
	static int placedType0 = 0;
	static int placementCount = 0;
	static int panelX = 0;
	static int panelY = 0;
	static int[][] listRows = null;

	static boolean[] bits = new boolean[32];

	static int listOffset = 0;
	static int[][] menuRows = null;

	static int menuOffset = 0;
	/**
	 * This is the midpoint of the plot area. With rowY6 100 and bottomY 200 it gives 150.
	 */
	private static int graphHeight = LayoutMetrics.rowY6
	                                  + 2000 * (LayoutMetrics.bottomY - LayoutMetrics.rowY6) / 4000; // scale axis
	private static int[] tallies = new int[8];

	static boolean addUnit(int unitType, int hp, int cellX, int cellY, boolean deductMoney) {
		// With money involved, a cell whose state word is non-zero accepts only its first slot.
		if (deductMoney
		    && cellData[boardX][boardY][0] != 0
		    && threat >= 1) {
			return false;
		} else {
			setCell(threat, 0, unitType);
			setCell(threat, 1, cellX);
			setCell(threat, 2, cellY);

			// Each slot is 12 ints. Word 0 is the type, 2 is hp, 6 is the parent slot, 7 is the
			// assigned unit, 8 to 10 are objects and 11 is the stacked entry. -1 marks an empty
			// link.
			int baseOffset = 12 * threat;
			cellSlots[boardX][boardY][baseOffset] = unitType;
			cellSlots[boardX][boardY][2 + baseOffset] = hp;

			if (deductMoney) {
				clearSlot(boardX, boardY, threat);

				cellSlots[boardX][boardY][baseOffset + 1] = 100;
				cellSlots[boardX][boardY][baseOffset + 3] = 0;
				cellSlots[boardX][boardY][baseOffset + 4] = 0;
				cellSlots[boardX][boardY][baseOffset + 5] = 2;
			}

			fillCellBuffer(threat, cellX, cellY);
			int placedSlot = threat;
			threat++;
			cellData[boardX][boardY][1] = threat;
			if (deductMoney) {
				// hp is 1-based here, so hp 1 reads column 0 of the cost row.
				int baseCost = Tables.unitCosts[unitType][hp - 1];
				spendMoney(baseCost);
				groupTable[2] += baseCost;
				if (unitType == 5) {
					// clearSlot runs on the next free slot before each placement, so that slot
					// starts with empty links.
					clearSlot(boardX, boardY, threat);
					canPlaceAt(7, cellX + 4, cellY, false, false);
					clearSlot(boardX, boardY, threat);
					canPlaceAt(7, 5 + cellX, cellY, false, false);
					clearSlot(boardX, boardY, threat);
					canPlaceAt(8, 2 + cellX, cellY, false, false);
					clearSlot(boardX, boardY, threat);
					canPlaceAt(8, 3 + cellX, cellY, false, false);

					// the four added slots point back to the slot of this unit
					for (int offset = 0; offset < 4; offset++) {
						cellSlots[boardX][boardY][baseOffset + 1 + (offset + 1) * 12] = 100;
						cellSlots[boardX][boardY][6 + baseOffset + (offset + 1) * 12] = placedSlot;
					}
				} else {
					if (enabled && placementCount < 100) {
						placementCount++;
						if (unitType == 1 && placedType1 == 0) {
							placedType1 = 1;
							cellSlots[boardX][boardY][baseOffset + 1] = 50;
							updateButtons();
						}

						if (unitType == 24 && placedType24 == 0) {
							placedType24 = 1;
							int conditionId = 21;
							tryUnlock(21, false);
							updateButtons();
						}
					}

					if (unitType == 0 && placedType0 == 0) {
						placedType0 = 1;
					}
				}
			}
		}
		return true;
	}

	private static void executeAt(int slot) {
		executeSequence(slot, boardX, boardY);
	}

	private static void executeSequence(int slot, int gridX, int gridY) {
		int totalSlots = cellData[gridX][gridY][1];
		if (slot >= 0 && slot < totalSlots) {
			int baseOffset = slot * 12;
			int unitType = cellSlots[gridX][gridY][0 + baseOffset];
			int hp = cellSlots[gridX][gridY][2 + baseOffset];
			if (unitType == 5) {
				// The four linked slots are removed from the top down, because each removal fills
				// its hole from a higher slot and would otherwise shift the indices still to be
				// removed.
				for (int offset = 4; offset > 0; offset--) {
					executeSequence(offset + slot, gridX, gridY);
				}
			}

			int refund = scaledCell(unitType, hp - 1);
			earnMoney(refund);
			groupTable[0] += refund;
			int assignedUnit = cellSlots[gridX][gridY][7 + baseOffset];
			if (assignedUnit >= 0) {
				removeUnitAt(gridX, gridY, slot);
			}

			int topStackedUnit;
			// This loops until dropEntry leaves slot word 11 at -1, so each call must remove the
			// top entry.
			while ((topStackedUnit = cellSlots[gridX][gridY][11 + baseOffset]) != -1) {
				dropEntry(gridX, gridY, slot);
			}

			for (int offset = 8; offset < 11; offset++) {
				int unitIndex = cellSlots[gridX][gridY][baseOffset + offset];
				if (unitIndex != -1) {
					objectRecords[offset][7] = -1;
					moveUnitTo(unitIndex, 0, 0);
					cellSlots[gridX][gridY][baseOffset + offset] = -1;
				}
			}

			clearSlot(gridX, gridY, slot);
			cellData[gridX][gridY][2] = -1;
			if (totalSlots > 1) {
				int lastSlot = -1 + totalSlots;
				// When the last slot holds type 8, every later slot is shifted down one place so
				// the order is kept and linked slots stay directly after their parent. Otherwise
				// the last slot simply fills the hole.
				if (cellSlots[gridX][gridY][lastSlot * 12] == 8) {
					for (int offset = slot; offset < -1 + totalSlots; offset++) {
						moveSlot(gridX, gridY, offset + 1, offset);
					}
				} else {
					moveSlot(gridX, gridY, -1 + totalSlots, slot);
				}
			}

			cellData[gridX][gridY][1]--;
			if (unitType != 7 && unitType != 8) {
				if (gridX == boardX && gridY == boardY) {
					int roomState;
					if ((roomState = cellData[gridX][gridY][0]) == 4
					    || roomState == 5
					    || roomState == 3) {
						cellData[gridX][gridY][0] = 2;
					}

					// The slot count has already been decremented, so this is the number of
					// surviving slots. threat is reset to 0 so the replay below fills slots again
					// from 0.
					int oldThreat = cellData[boardX][boardY][1];
					threat = 0;
					cellData[boardX][boardY][1] = 0;
					// The camera position is saved and put back around loadBoard, so the reload
					// does not move the view.
					int oldCamX = camX;
					int oldCamY = camY;
					Helper.loadBoard(boardX, boardY);
					camX = oldCamX;
					camY = oldCamY;

					// place the remaining units again on the reloaded board
					for (int offset = 0; offset < oldThreat; offset++) {
						canPlaceAt(getCell(offset, 0), getCell(offset, 1), getCell(offset, 2), false, false);
					}

					redrawBoard();
				}

				cellData[gridX][gridY][2] = -1;
			}
		}
	}

	/**
	 * This copies the 3 state ints and the 12 slot ints, then points the assigned unit and objects
	 * back to toSlot. The source slot is left as it was.
	 */
	private static void moveSlot(int boardX, int boardY, int fromSlot, int toSlot) {
		int toSlotOffset = toSlot * 12;
		System.arraycopy(cellStates[boardX][boardY], fromSlot * 3, cellStates[boardX][boardY], toSlot * 3, 3);
		System.arraycopy(cellSlots[boardX][boardY], fromSlot * 12, cellSlots[boardX][boardY], toSlotOffset, 12);
		int assignedUnit;
		if ((assignedUnit = cellSlots[boardX][boardY][7 + toSlotOffset]) >= 0) {
			units[assignedUnit][7] = toSlot;
		}

		for (int offset = 8; offset < 11; offset++) {
			int objectIndex;
			if ((objectIndex = cellSlots[boardX][boardY][offset + toSlotOffset]) >= 0) {
				objectRecords[objectIndex][7] = toSlot;
			}
		}
	}

	private static void clearSlot(int gridX, int gridY, int slot) {
		int baseOffset = slot * 12;
		cellSlots[boardX][boardY][7 + baseOffset] = -1;

		for (int offset = 8; offset < 11; offset++) {
			cellSlots[boardX][boardY][offset + baseOffset] = -1;
		}

		cellSlots[boardX][boardY][11 + baseOffset] = -1;
		cellData[gridX][gridY][2] = -1;
	}

	private static boolean canPlace(int unitType, int hp) {
		if (hp < 1) {
			return false;
		} else {
			int unlockedDoctorCount = levelQuota[levelIndex];
			// Types flagged in cashSeed also need one of the first levelQuota[levelIndex] doctors
			// to have this type.
			if (hasFlag(unitType, cashSeed)) {
				boolean hasValidDoctor = false;
				for (int offset = 0; offset < unlockedDoctorCount; offset++) {
					if (doctorStates[offset][1] == unitType) {
						hasValidDoctor = true;
					}
				}

				if (!hasValidDoctor) {
					return false;
				}
			}

			// A negative limit means no limit. Otherwise existing slots are counted against it:
			// the same type only at equal hp and when not flagged in flagsB; other flagsB types
			// when this type is flagged in flagsB; and other cashSeed types when this type is
			// flagged in cashSeed.
			int maxPlacements;
			if ((maxPlacements = Tables.placementLimits[unitType]) >= 0) {
				boolean allowDuplicateType = hasFlag(unitType, flagsB);
				boolean limitHighHpUnit = hasFlag(unitType, cashSeed);
				int currentPlacements = 0;
				int baseOffset = 0;

				for (int cellX = 0; cellX < cellData[boardX][boardY][1]; cellX++) {
					int existingHp = cellSlots[boardX][boardY][2 + baseOffset];
					int existingType;
					if ((existingType = cellSlots[boardX][boardY][0 + baseOffset]) == unitType) {
						if (!allowDuplicateType && existingHp == hp) {
							currentPlacements++;
						}
					} else {
						if (allowDuplicateType && hasFlag(existingType, flagsB)) {
							currentPlacements++;
						}

						if (limitHighHpUnit && hasFlag(existingType, cashSeed)) {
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

	static boolean waitForInput() {
		int origWaitCounter = waitCounter;
		int attempt = 0;

		// The first call passes 0 and retries pass 1. This gives up only if a retry leaves
		// waitCounter unchanged, and restores waitCounter on success.
		while (!Helper.processFrame(attempt)) {
			if (waitCounter == origWaitCounter && attempt != 0) {
				return false;
			}

			attempt = 1;
		}

		waitCounter = origWaitCounter;
		return true;
	}

	static boolean hasUnitAt(int cellX, int cellY) {
		for (int unitIndex = 0; unitIndex < unitCount; unitIndex++) {
			if (units[unitIndex][31] == cellX && units[unitIndex][32] == cellY) {
				return true;
			}
		}

		for (int rivalId = 0; rivalId < 10; rivalId++) {
			for (int offset = 0; offset < 3; offset++) {
				if (layouts[rivalId][offset][1] == cellX && layouts[rivalId][offset][2] == cellY) {
					return true;
				}
			}
		}

		return false;
	}

	private static int drawStats(int[] conditions, int[] groupValues, int[] altValues, int x, int y,
	                             boolean realtimeMode) {
		if (conditions[currentIndex] == 102 || conditions[currentIndex] == 172) {
			if (currentIndex < menuOffset) {
				if (groupValues[0] > 0) {
					drawCharText(labels[160][0], separatorChar, groupValues[0], x, y);
					y += LayoutMetrics.fontHeight;
				}
			} else {
				if (currentIndex == menuOffset && menuRows[0][0] == -1) {
					GameCanvas2.textBuffer.setLength(0);
					GameCanvas2.textBuffer.append(hints[96][0]);
					DrawUtil.drawText(currentFont, x, y);
					y += LayoutMetrics.fontHeight;
				}

				int[] rows = menuRows[currentIndex - menuOffset];

				for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
					int roomIndex = rows[rowIndex];
					if (roomIndex == -1) {
						break;
					}

					GameCanvas2.textBuffer.setLength(0);
					GameCanvas2.textBuffer.append(labels[85][roomIndex]);
					DrawUtil.drawText(currentFont, x, y);
					y += LayoutMetrics.fontHeight;
					GameCanvas2.textBuffer.setLength(0);
					GameCanvas2.textBuffer.append('(');
					GameCanvas2.textBuffer.append(separatorChar);
					GameCanvas2.textBuffer.append(patientValue[roomIndex]);
					GameCanvas2.textBuffer.append(" X ");
					GameCanvas2.textBuffer.append(altValues[roomIndex]);
					GameCanvas2.textBuffer.append(')');
					DrawUtil.drawText(currentFont, x, y);
					TextStyle.alignment = 2;
					GameCanvas2.textBuffer.setLength(0);
					GameCanvas2.textBuffer.append(separatorChar);
					GameCanvas2.textBuffer.append(altValues[roomIndex] * patientValue[roomIndex]);
					DrawUtil.drawText(currentFont, panelX + 212, y);
					TextStyle.alignment = 0;
					y += LayoutMetrics.fontHeight;
				}
			}
		}

		if (conditions[currentIndex] == 103 || conditions[currentIndex] == 173) {
			if (realtimeMode) {
				updateTotals();
			}

			int itemsDrawn = 0;

			for (int valueIndex = 1; valueIndex <= 5; valueIndex++) {
				if (groupValues[valueIndex] > 0) {
					drawCharText(labels[statBonusIds[valueIndex]][0], separatorChar, groupValues[valueIndex], x, y);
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

	static void drawPanel(int x, int y, int[] conditions) {
		if (conditions[currentIndex] == 131) {
			DrawUtil.fillRect(32 + panelX, LayoutMetrics.rowY6 + panelY, 1, LayoutMetrics.bottomY - LayoutMetrics.rowY6,
			                  0xFF000000);
			DrawUtil.fillRect(32 + panelX, graphHeight + panelY, 168, 1, 0xFF000000);
			int lastX = 32 + panelX;
			int lastY = graphHeight + panelY;

			// There are 12 points 14 px apart from panelX+32, so the last lands at +200, the end
			// of the 168 px axis.
			for (int monthIndex = 0; monthIndex < 12; monthIndex++) {
				int currentX = lastX + 14;
				DrawUtil.fillRect(currentX, panelY + graphHeight - 5, 1, 5, 0xFF000000);
				int value;
				if ((value = graphValues[monthIndex]) < graphMin) {
					value = graphMin;
				}

				if (value > graphMax) {
					value = graphMax;
				}

				// The value is clamped to [graphMin, graphMax] and mapped linearly, graphMin to
				// bottomY and graphMax to rowY6. graphMax must exceed graphMin or the division
				// throws.
				int deviation = value - graphMin;
				int currentY = panelY + LayoutMetrics.bottomY
				               - deviation * (LayoutMetrics.bottomY - LayoutMetrics.rowY6) / (graphMax - graphMin);
				DrawUtil.drawLine(lastX, lastY, currentX, currentY, 0xFF0000);
				lastX = currentX;
				lastY = currentY;
			}
		}

		// Screen 80 shows the alternate tables without recomputing totals.
		if (currentScreen == 80) {
			drawStats(conditions, groupAltTable, altTable, x, y, false);
		} else {
			drawStats(conditions, groupTable, counters, x, y, true);
		}
	}

	static int getMoodIndex(int[] conditions) {
		Helper.updateStatus(conditions[29]);
		return bucketOf(conditions[38]);
	}

	/**
	 * The limits are: at most -100 gives 4, -99 to -50 gives 3, -49 to 49 gives 2, 50 to 99 gives
	 * 1, and at least 100 gives 0.
	 */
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

	/**
	 * lineBuffers[1] must already be allocated, since the array starts with null entries.
	 */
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
		Helper.drawNumber(0, 1, value, panelX + 212, y + (currentFont.height >> 1));
	}

	private static void drawNamedRow(String label, int x, int y) {
		if (label != null) {
			TextStyle.alignment = 0;
			GameCanvas2.textBuffer.setLength(0);
			GameCanvas2.textBuffer.append(label);
			GameCanvas2.textBuffer.append(':');
			DrawUtil.drawText(currentFont, x, y);
		}

		// The value is right-aligned at panelX+212, then alignment goes back to left for later
		// text.
		TextStyle.alignment = 2;
		GameCanvas2.textBuffer.setLength(0);
		GameCanvas2.textBuffer.append((Object) lineBuffers[1]);
		DrawUtil.drawText(currentFont, panelX + 212, y);
		TextStyle.alignment = 0;
	}

	static void resetState() {
		cursorTick = 0;
		accumB = 0;
		accumC = 9;
		rewardTier = 0;

		// The steps ascend, so the last one reached wins. bestScore 30000 gives rate 40.
		for (int tierIndex = 0; tierIndex < rewardSteps.length; tierIndex++) {
			if (bestScore >= rewardSteps[tierIndex]) {
				rewardTier = rewardRates[tierIndex];
			}
		}

		bonusC = 0;
		pendingAlert = 0;
		activeStaff = 0;
		activePatients = 0;
		savedStaff = activeStaff;
		savedPatients = activePatients;
		budgetSpent = 0;
		budgetRefund = 0;

		for (int fieldIndex = 0; fieldIndex < 6; fieldIndex++) {
			groupTable[fieldIndex] = 0;
		}

		for (int fieldIndex = 0; fieldIndex < 32; fieldIndex++) {
			counters[fieldIndex] = 0;
		}

		for (int windowIndex = 0; windowIndex < 8; windowIndex++) {
			tallies[windowIndex] = 0;
		}

		// levelIndex is only recounted at speed 1. Otherwise it keeps its earlier value.
		boolean slowGameSpeed;
		if ((slowGameSpeed = gameSpeed == 1)) {
			countReachedSteps();
			queueAction(174, true, false);
		}

		pendingCount = 0;
		menuIndex = 0;
		menuCount = 3;

		// There are 3 entries plus one per threshold reached. bestScore 40000 gives 4.
		for (int periodIndex = 0; periodIndex < bonusThresholds.length; periodIndex++) {
			if (bestScore >= bonusThresholds[periodIndex]) {
				menuCount++;
			}
		}

		currentIndex = 0;
	}

	/**
	 * levelIndex ends between 0 and 11, matching the 12 entries of levelQuota. bestScore 45000
	 * gives 4, so levelQuota is 12.
	 */
	static void countReachedSteps() {
		levelIndex = 0;

		for (int stepIndex = 0; stepIndex < scoreSteps.length; stepIndex++) {
			if (bestScore >= scoreSteps[stepIndex]) {
				levelIndex++;
			}
		}
	}

	static void drawBackground() {
		int bgWidth = cachedEntries[0][12].width;
		// The subtraction binds before the shift, so this is (240 - bgWidth) / 2 and the
		// background is centred.
		panelX = 120 * 2 - bgWidth >> 1;
		panelY = 0;

		int cb = 10526880;
		// cb is increased before each call, so even the first band is one step above the start
		// value.
		for (int background_y = 0; background_y < 320; background_y += 13) {
			DrawUtil.fillRect(0, background_y, 240, 13, cb += 263172);
		}
	}

	private static void deleteSaveData() {
		// Any failure is ignored, and then debugMode and the lock are left unchanged.
		try {
			RecordStore.deleteRecordStore("8bithospv14");
			debugMode = false;
			setLocked(false);
			return;
		} catch (Exception ignored) {
			return;
		}
	}

	private static void drawUnitList() {
		int x = panelX + 37;
		int y = panelY + LayoutMetrics.rowY2;

		for (int row = 0; row < listRows[currentIndex - listOffset].length; row++) {
			int cursor = listRows[currentIndex - listOffset][row];
			if (cursor == -1) {
				y = Helper.drawLines(hints[97], x, panelY + LayoutMetrics.rowY3, LayoutMetrics.fontHeight);
			} else {
				int roomId = requiredRules[cursor][1];
				int roomLevel = requiredRules[cursor][0];
				int doctorType = doctorStates[cursor][1];
				int doctorLevel = 1 + Tables.levels[doctorType];
				int iconId;
				if ((iconId = pendingFlags[cursor]) != -1) {
					int iconSet = 3;
					if (roomTypes[cursor][0] == 1) {
						iconSet = 5;
					}

					Helper.drawIcon(iconSet, iconId, 180, y, -1, 0, true, true);
				}

				// snap y to the next text row
				int misalign;
				// After an icon row, y is rounded up to the next multiple of fontHeight from
				// rowY2.
				if ((misalign = (y - (panelY + LayoutMetrics.rowY2)) % LayoutMetrics.fontHeight) != 0) {
					y += LayoutMetrics.fontHeight - misalign;
				}

				if (misalign > LayoutMetrics.fontHeight) {
					y += LayoutMetrics.fontHeight;
				}

				GameCanvas2.textBuffer.setLength(0);
				GameCanvas2.textBuffer.append(labels[85][cursor]);
				DrawUtil.drawText(currentFont, x, y);
				y += LayoutMetrics.fontHeight;
				GameCanvas2.textBuffer.setLength(0);
				GameCanvas2.textBuffer.append(hints[157][0]);
				GameCanvas2.textBuffer.append(':');
				DrawUtil.drawText(currentFont, x, y);
				y += LayoutMetrics.fontHeight;
				GameCanvas2.textBuffer.setLength(0);
				// roomLevel is 1-based.
				GameCanvas2.textBuffer.append(labels[193][roomLevel - 1]);
				GameCanvas2.textBuffer.append(labels[Tables.nameIds[roomId]][0]);
				DrawUtil.drawText(currentFont, x, y);
				y += LayoutMetrics.fontHeight;
				GameCanvas2.textBuffer.setLength(0);
				GameCanvas2.textBuffer.append(hints[158][0]);
				GameCanvas2.textBuffer.append(':');
				DrawUtil.drawText(currentFont, x, y);
				y += LayoutMetrics.fontHeight;
				if (bits[cursor]) {
					GameCanvas2.textBuffer.setLength(0);
					GameCanvas2.textBuffer.append(labels[Tables.nameIds[doctorType]][0]);
					GameCanvas2.textBuffer.append('(');
					GameCanvas2.textBuffer.append(labels[139][0]);
					GameCanvas2.textBuffer.append(doctorLevel);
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

	static int unitValue(int unitIndex) {
		int unitType = units[unitIndex][21];
		// The value is linear in the unit's fields 62 and 35 minus the type's base from
		// blockRecords.
		return extra[unitType][0] + extra[unitType][1] * (units[unitIndex][62] + units[unitIndex][35] - blockRecords[unitType][2]);
	}

	static void spendMoney(int value) {
		budget -= value;
		budgetRefund += value;
		// The unlock fires only on the call that takes budget from zero or more to below zero.
		// Budget 100 minus 150 fires it, and a further spend from -50 does not.
		if (budget < 0 && budget + value >= 0) {
			int conditionId = 30;
			tryUnlock(30, false);
		}
	}

	private static void earnMoney(int value) {
		budget += value;
		budgetSpent += value;
		// This awards on every call while budget stays at or above 500000, not only on crossing
		// it.
		if (budget >= 500000) {
			awardScore(5);
		}
	}

	/**
	 * groupTable[4] is rebuilt from scratch over all units, and pendingFund ends equal to it.
	 */
	private static void updateTotals() {
		pendingFund = 0;

		groupTable[4] = 0;

		for (int unitIndex = 0; unitIndex < unitCount; unitIndex++) {
			groupTable[4] += unitValue(unitIndex);
		}

		pendingFund += groupTable[4];
	}
}
