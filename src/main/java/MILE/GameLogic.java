/*
 * Handles menu actions by reading and writing the shared static state in Battle: rebuilding the
 * list of slots and units in the current room, buying and choosing equipment, preparing hiring
 * candidates, building the paged day report and starting or resuming a game. Methods read the
 * current floor, room and active slot from Battle, write their results into Battle's arrays and
 * counters, and then call Battle or Helper to move the cursor, dispatch commands or save. The page
 * builders share pageTitles and an index that each step advances or returns, so the order of
 * appends in buildDayReport sets the page order. startGame either loads save slot 0 (mode 2) or
 * resets counters and builds a fresh board, and then runs setup common to both paths.
 */
package MILE;

public final class GameLogic {
	static GameLogic instance = new GameLogic();

	final void refreshRoomQueue() {
		if (Battle.currentScreen == 140) {
			GameCanvas2.frameDone = true;
		}
		// With both values at -1, buildRoomQueue keeps no earlier choice and resets the cursor. On
		// screen 151 the selected unit (kind 1) is picked again if it is still in the room.
		int keepKind = -1;
		int keepIndex = -1;
		if (Battle.currentScreen == 151) {
			keepKind = 1;
			keepIndex = Battle.selectedTarget;
		}
		buildRoomQueue(keepIndex, keepKind);
		Battle.markedRoom = -1;
	}
	/**
	 * The command-30 dispatch runs whether or not addEquipment succeeds; a failed add shows the popup
	 * at 0,0 instead of at the board position.
	 */
	static void buyEquipment() {
		// The object is placed at the default coordinates that Tables.layouts holds for its kind
		// in columns 0 and 1.
		if (Battle.addEquipment(Battle.chosenObjectKind, Battle.chosenLevel,
				Tables.layouts[Battle.chosenObjectKind][0],
				Tables.layouts[Battle.chosenObjectKind][1], true)) {
			if (Battle.chosenLevel == 3) {
				Battle.unlockAchievement(8);
			}
			// For kinds 9, 0 and 2 the current room is reloaded after the add, before the names
			// are updated and command 30 is dispatched.
			if (Battle.chosenObjectKind == 9 || Battle.chosenObjectKind == 0
					|| Battle.chosenObjectKind == 2) {
				Battle.loadRoom(Battle.currentFloor, Battle.currentRoom, false);
			}
			Battle.updateRoomNames();
			Battle.dispatchCommand(30);
			// A successful purchase is saved to slot 0 at once.
			Battle.saveGame(0, "8bithospv14");
		} else {
			Battle.loadRoom(0, 0, false);
			Battle.dispatchCommand(30);
		}
	}
	static void openStaffPages() {
		Battle.selectedUnit = Battle.listedUnits[Battle.activeSlot];
		Battle.panelIds[0] = 107;
		Battle.panelIds[1] = 178;
		Battle.panelIds[2] = 126;
		Battle.panelIds[3] = 125;
		// When hasProblem is true, the first two panels swap, so panel 178 comes before 107.
		if (Battle.hasProblem(Battle.selectedUnit)) {
			Battle.panelIds[0] = 178;
			Battle.panelIds[1] = 107;
			Battle.panelIds[2] = 126;
			Battle.panelIds[3] = 125;
		}
		Helper.refreshMood(Battle.selectedUnit);
		Battle.shownPage = 0;
		// Short-circuit order matters here: completeStep(18) runs only in the tutorial, for unit
		// 0, and after step 17 is done.
		if (Battle.tutorialOn && Battle.selectedUnit == 0 && Battle.stepDone[17]
				&& Battle.completeStep(18)) {
			Battle.dispatchCommand(84);
			return;
		}
	}
	/**
	 * chosenLevel is only ever raised to 1 here and never cleared, so a value from an earlier tile
	 * stays when the flag is absent.
	 */
	static void chooseEquipment() {
		// Column 0 of the cell is the room type, which picks the item category row.
		int type = Battle.cellData[Battle.currentFloor][Battle.currentRoom][0];
		// candidateItems maps the active list slot to a position within that category's items.
		Battle.chosenObjectKind = Battle.categoryItems[type][Battle.candidateItems[Battle.activeSlot]];
		if (Battle.hasFlag(Battle.chosenObjectKind, Battle.treatmentKinds)) {
			Battle.chosenLevel = 1;
		}
		Battle.dispatchCommand(32);
	}
	/**
	 * Row 0 is dropped and collected before its 6-int header is allocated, so the full rowWidth-wide row
	 * and the header are never held at once.
	 */
	static void allocateMenu(int menuSlot, int titleLabel, int menuScreen, int rowCount, int rowWidth, int h) {
		// Row 0 is the header and rows 1 to rowCount hold the entries.
		Battle.menuStages[menuSlot] = new int[rowCount + 1][rowWidth];
		Battle.menuStages[menuSlot][0] = null;
		System.gc();
		Battle.menuStages[menuSlot][0] = new int[]{titleLabel, menuScreen, 0, -1, 0, 1 };
		System.gc();
	}
	/**
	 * Builds queue rows as {kind, index, sortKey}: kind 0 for each shownSlotCount entry (only off 0,0) and
	 * kind 1 for units on the board cell. roomTargets must hold shownSlotCount + unitCount rows.
	 */
	static void buildRoomQueue(int keepIndex, int keepKind) {
		int foundIdx = -1;
		boolean reset = true;
		Battle.roomTargetCount = 0;
		if (Battle.currentFloor != 0 || Battle.currentRoom != 0) {
			for (int i = 0; i < Battle.shownSlotCount; i++) {
				Battle.roomTargets[Battle.roomTargetCount][0] = 0;
				Battle.roomTargets[Battle.roomTargetCount][1] = i;
				// Slot rows take their sort key from getPlacement(i, 1), and unit rows take theirs
				// from unit column 3.
				Battle.roomTargets[Battle.roomTargetCount][2] = Battle.getPlacement(i, 1);
				Battle.roomTargetCount++;
			}
		}
		for (int i = 0; i < Battle.unitCount; i++) {
			if (Battle.currentFloor == Battle.units[i][0]
					&& Battle.currentRoom == Battle.units[i][1]) {
				Battle.roomTargets[Battle.roomTargetCount][0] = 1;
				Battle.roomTargets[Battle.roomTargetCount][1] = i;
				Battle.roomTargets[Battle.roomTargetCount][2] = Battle.units[i][3];
				Battle.roomTargetCount++;
			}
		}
		// After sorting, every index below refers to the sorted order, not to slot or unit
		// numbers.
		Helper.sortByThirdColumn(Battle.roomTargets, Battle.roomTargetCount, 2);
		if (Battle.roomTargetCount > 0) {
			foundIdx = 0;
		}
		Battle.roomTargetIndex = 0;
		// The last row that matches both the kept index and the kept kind wins, and any match
		// suppresses the cursor reset. For example, with keepKind 1 and keepIndex 4 found at
		// sorted row 2, roomTargetIndex becomes 2 and updateRoomCursor is skipped.
		if (keepIndex != -1) {
			for (int i = 0; i < Battle.roomTargetCount; i++) {
				if (Battle.roomTargets[i][1] == keepIndex
						&& Battle.roomTargets[i][0] == keepKind) {
					reset = false;
					foundIdx = i;
				}
			}
		}
		// With an empty queue and no match, moveCursor is not called, but roomTargetIndex is still
		// 0 and the cursor is reset.
		if (foundIdx != -1) {
			Battle.roomTargetIndex = foundIdx;
			Battle.moveCursor(0);
		}
		if (reset) {
			Battle.updateRoomCursor(false);
		}
	}
	/**
	 * hireStaffType stays 0 unless the cell type sets it; the slotCount>0 branches only apply when
	 * slot 7 of the cell is filled.
	 */
	final void prepareHiring() {
		int roomType = Battle.cellData[Battle.currentFloor][Battle.currentRoom][0];
		int slotCount = Battle.cellData[Battle.currentFloor][Battle.currentRoom][1];
		Battle.hireStaffType = 0;
		if (roomType == 0) {
			int type0Count = 0;
			int type1Count = 0;
			int type2Count = 0;
			// Units are counted by the value in column 21; values other than 0, 1 and 2 are not
			// counted.
			for (int i = 0; i < Battle.unitCount; i++) {
				if (Battle.units[i][21] == 0) {
					type0Count++;
				}
				if (Battle.units[i][21] == 1) {
					type1Count++;
				}
				if (Battle.units[i][21] == 2) {
					type2Count++;
				}
			}
			// For example, with 3 units of type 0, 2 of type 1 and 1 of type 2, hireStaffType is 2.
			if (type0Count >= 2) {
				Battle.hireStaffType = 1;
				if (type1Count > type2Count) {
					Battle.hireStaffType = 2;
				}
			}
		}
		if (roomType == 1) {
			Battle.hireStaffType = 7;
			// Column 1 of the cell must be positive and slot 7 must hold something other than -1
			// for the alternative type to apply.
			if (slotCount > 0 && Battle.cellSlots[Battle.currentFloor][Battle.currentRoom][7] != -1) {
				Battle.hireStaffType = 4;
			}
		}
		if (roomType == 4) {
			Battle.hireStaffType = 8;
			if (slotCount > 0 && Battle.cellSlots[Battle.currentFloor][Battle.currentRoom][7] != -1) {
				Battle.hireStaffType = 3;
			}
		}
		if (roomType == 2 || roomType == 5 || roomType == 3) {
			Battle.hireStaffType = 9;
			if (slotCount > 0 && Battle.cellSlots[Battle.currentFloor][Battle.currentRoom][7] != -1) {
				Battle.hireStaffType = 4;
			}
		}
		// The eight candidate lists are topped up in this fixed order.
		fillCandidates(1);
		fillCandidates(0);
		fillCandidates(8);
		fillCandidates(7);
		fillCandidates(2);
		fillCandidates(3);
		fillCandidates(9);
		fillCandidates(4);
		// When no type can be hired, hiringLocked is set and the cycling below is skipped.
		Battle.hiringLocked = !Battle.hasHireableType();
		if (!Battle.hiringLocked) {
			// poll until the helper reports the step as done
			for (int step = 0;; step = 1) {
				if (Helper.cycleHireType(step)) {
					break;
				}
			}
		}
	}
	/**
	 * Each call also clears candidateSlot and shownPage, so the last call in a sequence decides
	 * their final values.
	 */
	private static void fillCandidates(int index) {
		for (int i = 0; i < 3; i++) {
			// A value of -1 in column 1 marks an empty candidate; only empty places among the
			// three in each list are created.
			if (Battle.hireCandidates[index][i][1] == -1) {
				Helper.createCandidate(index, i);
			}
		}
		Battle.candidateSlot = 0;
		Battle.shownPage = 0;
	}
	/**
	 * pageTitles layout: 48, one 152 per disease row, one 164 per item row, then -1 and -2, then
	 * the anim codes on screen 87.
	 */
	final void buildDayReport() {
		// Patients not yet in diagnosis, in treatment or cured, e.g. 20 - 5 - 3 - 7 = 5.
		Battle.remaining = Battle.arrivalsToday - Battle.patientsInDiagnosis
				- Battle.patientsInTreatment - Battle.patientsCured;
		for (int i = 0; i < Battle.pageTitles.length; i++) {
			Battle.pageTitles[i] = -1;
		}
		Battle.shownPage = 0;
		Battle.reportPageCount = 0;
		// The report's first page is always title 48.
		Battle.pageTitles[Battle.reportPageCount++] = 48;
		Battle.untreatedPageCount = 0;
		Battle.diseasePageCount = 0;
		Battle.firstUntreatedPage = Battle.reportPageCount;
		for (int t = 0; t < Battle.untreatedRows.length; t++) {
			for (int i = 0; i < Battle.untreatedRows[t].length; i++) {
				Battle.untreatedRows[t][i] = -1;
			}
		}
		int t = 0;
		// Diseases whose column 7 is 1 fill untreatedRows row by row, and each newly started row
		// adds one 152 page. For example, a row width of 4 with 6 such diseases fills rows 0 and 1
		// and adds two pages.
		for (int j = 0; j < 32; j++) {
			if (Battle.diseaseStats[j][7] == 1) {
				int row = t / Battle.untreatedRows[0].length;
				int col = t % Battle.untreatedRows[0].length;
				Battle.untreatedRows[row][col] = j;
				if (col == 0) {
					Battle.pageTitles[Battle.reportPageCount] = 152;
					Battle.untreatedPageCount++;
					Battle.reportPageCount++;
				}
				t++;
			}
		}
		// The disease list pages follow, filtered to diseases whose column 7 is nonzero.
		Battle.reportPageCount = appendDiseasePages(true, Battle.reportPageCount);
		Battle.pageTitles[Battle.reportPageCount++] = -1;
		Battle.pageTitles[Battle.reportPageCount++] = -2;
		// Money pages are added only on screen 87, where dayReport true selects markers 102 and
		// 103.
		if (Battle.currentScreen == 87) {
			Battle.reportPageCount = appendMoneyPages(Battle.reportPageCount, Battle.pageTitles,
					Battle.cureCounts, true);
		}
		Battle.shownPage = 0;
		Battle.endDay(true);
	}
	/**
	 * Packs disease indexes below levelQuota[levelIndex] into listRows row by row, writes one 164
	 * title at idx for each row started, and returns the index after the last title. For example,
	 * with a quota of 10, no filter and a row width of 4, it writes 3 titles.
	 */
	private static int appendDiseasePages(boolean filterSelected, int startIdx) {
		Battle.diseasePageCount = 0;
		for (int r = 0; r < Battle.listRows.length; r++) {
			for (int c = 0; c < Battle.listRows[r].length; c++) {
				Battle.listRows[r][c] = -1;
			}
		}
		// listOffset records where the disease pages start in pageTitles.
		Battle.listOffset = startIdx;
		int idx = startIdx;
		int t = 0;
		for (int i = 0; i < Battle.levelQuota[Battle.levelIndex]; i++) {
			if (!filterSelected || Battle.diseaseStats[i][7] != 0) {
				int row = t / Battle.listRows[0].length;
				int col = t % Battle.listRows[0].length;
				Battle.listRows[row][col] = i;
				if (col == 0) {
					Battle.pageTitles[idx] = 164;
					idx++;
					Battle.diseasePageCount++;
				}
				t++;
			}
		}
		return idx;
	}
	/**
	 * eventCount is cleared only when no entry is pending and the last entry is not ready.
	 */
	static void showUnreadNews() {
		Battle.newsUnread = false;
		Battle.finalRound = false;
		if (GameUtil.instance.showFirstUnread()) {
			return;
		}
		if (!GameUtil.showEvent(Battle.eventCount - 1)) {
			Battle.eventCount = 0;
		}
	}
	final void openDiseaseList() {
		// Unfiltered, starting at page 0; the titles overwrite pageTitles from entry 0, and the
		// returned index is not kept.
		appendDiseasePages(false, 0);
		Battle.activeSlot = 0;
		Battle.shownPage = 0;
	}
	/**
	 * selectedTarget itself and units whose pairScore is -1 are left out.
	 */
	static void collectRelations() {
		Battle.shownPage = 0;
		Battle.relationScroll = 0;
		Battle.relationCount = 0;
		for (int i = 0; i < Battle.unitCount; i++) {
			if (i == Battle.selectedTarget) {
				continue;
			}
			if (Battle.pairScore(i, Battle.selectedTarget) == -1) {
				continue;
			}
			// relationUnits and relationFonts are parallel arrays, and every entry gets font 1.
			Battle.relationUnits[Battle.relationCount] = i;
			Battle.relationFonts[Battle.relationCount] = 1;
			Battle.relationCount++;
		}
	}
	/**
	 * dayReport selects the 102/103 markers; otherwise 172/173 are used, and nothing is appended at
	 * dayNumber 1 or below.
	 */
	static int appendMoneyPages(int startIdx, int[] pageList, int[] curesByDisease, boolean dayReport) {
		int incomeTitle = 172;
		int expensesTitle = 173;
		if (dayReport) {
			incomeTitle = 102;
			expensesTitle = 103;
		} else {
			if (Battle.dayNumber <= 1) {
				return startIdx;
			}
		}
		// A leading income title is added only when todayMoney[0] is positive.
		if (Battle.todayMoney[0] > 0) {
			pageList[startIdx++] = incomeTitle;
		}
		// firstCurePage points past that optional title.
		Battle.firstCurePage = startIdx;
		Battle.curePageCount = 0;
		for (int r = 0; r < Battle.cureRows.length; r++) {
			for (int c = 0; c < Battle.cureRows[r].length; c++) {
				Battle.cureRows[r][c] = -1;
			}
		}
		int t = 0;
		// Diseases with at least one cure are packed the same way as the disease pages, with one
		// income title per row started.
		for (int i = 0; i < 32; i++) {
			if (curesByDisease[i] > 0) {
				int row = t / Battle.cureRows[0].length;
				int col = t % Battle.cureRows[0].length;
				Battle.cureRows[row][col] = i;
				if (col == 0) {
					pageList[startIdx++] = incomeTitle;
					Battle.curePageCount++;
				}
				t++;
			}
		}
		// With no cures one income page is still added. For example, todayMoney[0] of 50 with no
		// cures writes income, income, expenses and advances startIdx by 3.
		if (Battle.curePageCount == 0) {
			pageList[startIdx++] = incomeTitle;
			Battle.curePageCount = 1;
		}
		pageList[startIdx++] = expensesTitle;
		return startIdx;
	}
	static void resetCursor() {
		Battle.activeSlot = 0;
	}
	final void startGame(int mode) {
		// Mask 18 requests groups 2 and 0x10; loadResources skips any group that is already
		// loaded.
		GameUtil.instance.loadResources(18, false);
		Helper.scrollPos = 0;
		// drawBuffer is allocated once and reused by later games.
		if (Battle.drawBuffer == null) {
			Battle.drawBuffer = new int[542];
		}
		Battle.currentFloor = -1;
		Battle.shownSlotCount = 0;
		Battle.hourChanged = false;
		Helper.selectPos = 0;
		Battle.effectTick = 0;
		if (mode == 2) {
			Battle.loadGame(0, "8bithospv14");
			Battle.newsUnread = false;
			Battle.eventAdded = false;
			// Pending events mark the news unread. In the tutorial, eventAdded follows
			// tutorialPartActive[1] after updateTutorial runs.
			if (Battle.eventCount > 0) {
				Battle.newsUnread = true;
				if (Battle.tutorialOn) {
					Battle.updateTutorial();
					if (Battle.tutorialPartActive[1]) {
						Battle.eventAdded = true;
					}
				}
			}
		} else {
			for (int i = 0; i < 32; i++) {
				Battle.stripIcons[i] = -1;
			}
			Battle.roundCount = 0;
			Battle.celebrityVisitsServed = 0;
			Battle.courseLimit = 3;
			Battle.coursesStarted = 0;
			Battle.paused = false;
			Battle.curedDiseaseMask = 0;
			Battle.emergencyTimer = 0;
			Battle.cellBv = 0;
			Battle.receptionistTimer = 0;
			Battle.step20Timer = 0;
			Battle.tutorialStage = 0;
			Battle.maintenanceTimer = 0;
			Battle.porterTimer = 0;
			Battle.examinationDeskTimer = 0;
			Battle.doctorTimer = 0;
			Battle.bandagingTableTimer = 0;
			Battle.step26Timer = 0;
			Battle.specialistTimer = 0;
			Battle.nurseTimer = 0;
			Battle.pharmacyCounterTimer = 0;
			Battle.cellBu = 0;
			Battle.cellBs = 0;
			Battle.actionCounter = 0;
			Battle.bufferA = 0;
			Battle.levelIndex = 0;
			Battle.speedSetting = 1;
			Battle.frameDelta = 60;
			Battle.walkSpeed = 12;
			Battle.eventCount = 0;
			Battle.eventBufferLength = 0;
			Helper.queuedMessageCount = 0;
			for (int i = 0; i < 2; i++) {
				Battle.timedMessageSent[i] = false;
			}
			for (int i = 0; i < 32; i++) {
				Battle.stepDone[i] = false;
				Battle.stepHintShown[i] = false;
			}
			for (int i = 0; i < 2; i++) {
				Battle.tutorialPartActive[i] = false;
			}
			Battle.achievementCures = 0;
			for (int i = 0; i < 10; i++) {
				Battle.achieved[i] = false;
			}
			for (int i = 0; i < Battle.ratingChanges.length; i++) {
				Battle.ratingChanges[i] = 0;
			}
			for (int i = 0; i < Battle.ratingHistory.length; i++) {
				Battle.ratingHistory[i] = 0;
			}
			Battle.totalArrivals = 0;
			Battle.shots = 0;
			Battle.hospitalRating = 0;
			Battle.bestScore = 0;
			Battle.hits = 0;
			Battle.dailyPatientLimit = Battle.dailyPatientLimits[0];
			Battle.unitCount = 0;
			Battle.patientCount = 0;
			// groupCount is set to 1 first, so only group 0's cells are reset, after their types
			// are filled in from defaultRoomTypes.
			Battle.groupCount = 1;
			for (int i = 0; i < 32; i++) {
				Battle.cellData[0][i][0] = Battle.defaultRoomTypes[i];
			}
			for (int k = 0; k < Battle.groupCount; k++) {
				for (int j = 0; j < Battle.cellData[k].length; j++) {
					Battle.resetRoom(k, j);
				}
			}
			// endDay(false) runs before the board is loaded, the basic equipment is added and the
			// reception queue is filled.
			Battle.endDay(false);
			Helper.loadBoard(0, 0);
			Battle.addBasicEquipment(5, 5, 5, false, true);
			Battle.fillReceptionQueue();
			Battle.patientsLeft = 0;
			Battle.diagnosisAdmissions = 0;
			Battle.treatmentAdmissions = 0;
			Battle.diagnosesDone = 0;
			Battle.curesTotal = 0;
			Battle.patientsCured = 0;
			Battle.patientsTurnedAway = 0;
			Battle.patientsInDiagnosis = 0;
			Battle.patientsInTreatment = 0;
			Battle.budget = 20000;
			Battle.todayIncome = 0;
			Battle.todayExpenses = 0;
			Battle.cureIncome = 0;
			Battle.clockTicks = 0;
			Battle.hourChanged = false;
			Battle.dayNumber = 1;
			// freePlayDay is -1 in the tutorial and 1 otherwise.
			Battle.freePlayDay = Battle.tutorialOn ? -1 : 1;
			Battle.resetState();
			Battle.calendarDay = 1;
			Battle.calendarMonth = 1;
			Battle.calendarYear = 2007;
			for (int i = 0; i < 32; i++) {
				Battle.treatmentKnown[i] = false;
			}
			if (Battle.tutorialOn) {
				Battle.tutorialPartActive[0] = true;
			}
			Battle.graphMin = -2000;
			Battle.graphMax = 2000;
			// A new game is saved to slot 0 before the shared setup below.
			Battle.saveGame(0, "8bithospv14");
		}
		// Both paths then clear header field 4 of menu 0 and call enableAllEntries for six ids.
		Battle.menuStages[0][0][4] = 0;
		Battle.enableAllEntries(100);
		Battle.enableAllEntries(102);
		Battle.enableAllEntries(130);
		Battle.enableAllEntries(110);
		Battle.enableAllEntries(112);
		Battle.enableAllEntries(111);
		Battle.effectFrame = -1;
		Battle.updateRoomNames();
		Battle.countReachedSteps();
		Battle.hudDirty = true;
		Battle.forceRedraw = true;
	}
}
