/*
 * Formats unit names, yearly salaries and the date and clock into the shared
 * GameCanvas2.textBuffer, finds a room's exit tile, shows pending events, loads image groups on
 * demand and points Battle's text tables at GameStrings. The append methods add to the buffer
 * without clearing it; formatText is the exception, clearing the buffer and returning
 * measureText's result for the current font. loadResources records groups in Battle.loadedGroups,
 * so each requested group's block runs once.
 */
package MILE;

public final class GameUtil {
	static GameUtil instance = new GameUtil();
	/**
	 * When true, loading group 2 is wrapped in System.gc calls; no shown code changes it.
	 */
	private static boolean gcOnLoad = true;
	/**
	 * Prints "first, second" in the format (77 + column 32), (column 31); appendFullName
	 * prints the reverse order with a space.
	 */
	static void appendLastFirstName(int idx) {
		GameCanvas2.textBuffer.append(Battle.labels[57][77+Battle.units[idx][32]]);
		GameCanvas2.textBuffer.append(", ");
		GameCanvas2.textBuffer.append(Battle.labels[57][Battle.units[idx][31]]);
	}
	/**
	 * Inserts a thousands separator and zero-pads the remainder, e.g. dailySalary 3 gives 1095,
	 * printed as "1,095".
	 */
	static void appendYearlySalary(int idx) {
		int salary = 365*Battle.dailySalary(idx);
		GameCanvas2.textBuffer.append(Battle.currencyChar);
		if (salary >= 1000) {
			GameCanvas2.textBuffer.append(salary/1000);
			GameCanvas2.textBuffer.append(',');
			salary %= 1000;
			if (salary<100) {
				GameCanvas2.textBuffer.append('0');
			}
			if (salary<10) {
				GameCanvas2.textBuffer.append('0');
			}
		}
		GameCanvas2.textBuffer.append(salary);
	}
	/**
	 * Prints DD/MM HH:MM with each field padded to two digits, e.g. day 5, month 3 at 9:07 gives
	 * 05/03 09:07; the year is not printed.
	 */
	static void appendDate() {
		if (Battle.calendarDay<10) {
			GameCanvas2.textBuffer.append('0');
		}
		GameCanvas2.textBuffer.append(Battle.calendarDay);
		GameCanvas2.textBuffer.append('/');
		if (Battle.calendarMonth<10) {
			GameCanvas2.textBuffer.append('0');
		}
		GameCanvas2.textBuffer.append(Battle.calendarMonth);
		GameCanvas2.textBuffer.append(' ');
		if (Battle.clockHour<10) {
			GameCanvas2.textBuffer.append(0);
		}
		GameCanvas2.textBuffer.append(Battle.clockHour);
		GameCanvas2.textBuffer.append(':');
		if (Battle.clockMinute<10) {
			GameCanvas2.textBuffer.append(0);
		}
		GameCanvas2.textBuffer.append(Battle.clockMinute);
	}
	/**
	 * exitTileY is column 1 plus one. For a flipped record, column 2 is replaced by the mirror
	 * of column 4, e.g. 10 - 1 - 3 = 6.
	 */
	static void locateDoor(int roomType, boolean rightSide) {
		Battle.exitTileX = Battle.mapCells[roomType][0];
		Battle.exitTileY = Battle.mapCells[roomType][1];
		Battle.exitTileY++;
		// Room type 0 keeps column 0 as the X tile.
		if (roomType != 0) {
			Battle.exitTileX = Battle.mapCells[roomType][2];
			if (rightSide) {
				Battle.exitTileX = Battle.mapCells[roomType][6] - 1 - Battle.mapCells[roomType][4];
			}
		}
	}
	/**
	 * Skips dismissed events and returns true at the first event that showOrRemoveEvent accepts,
	 * or false if none does.
	 */
	final boolean showFirstUnread() {
		for (int i = 0; i < Battle.eventCount; i++) {
			if(Battle.dismissed[i]) {
				continue;
			}
			if (Helper.showOrRemoveEvent(i, 0)) {
				return true;
			}
		}
		return false;
	}
	static boolean showEvent(int idx) {
		return Helper.showOrRemoveEvent(idx, 0);
	}
	/**
	 * loadedGroups is the mask of loaded groups. Each branch sets its bit, so repeated calls load
	 * nothing twice.
	 */
	final void loadResources(int resTypes, boolean restartPulse) {
		// only groups whose bit is not yet set in the loaded mask are loaded
		int toLoad = resTypes & ~Battle.loadedGroups;
		// The loading pulse is reset to phase 0 and step 10 before any group is loaded.
		if (restartPulse) {
			Battle.pulsePhase = 0;
			Battle.pulseStep = 10;
		}
		if ((toLoad & 2) != 0) {
			if (gcOnLoad) {
				System.gc();
			}
			if (Battle.imageCache[0] == null) {
				Battle.imageCache[0] = new SpriteImage[22];
			}
			// Group 2 fills all 22 slots of image cache 0.
			Battle.cacheEntry(0, 6, "/ar");
			Battle.cacheEntry(0, 7, "/as");
			Battle.cacheEntry(0, 8, "/at");
			Battle.cacheEntry(0, 9, "/au");
			Battle.cacheEntry(0, 10, "/av");
			Battle.cacheEntry(0, 11, "/aw");
			Battle.cacheEntry(0, 1, "/aq");
			Battle.cacheEntry(0, 2, "/bi");
			Battle.cacheEntry(0, 3, "/bg");
			Battle.cacheEntry(0, 4, "/bh");
			Battle.cacheEntry(0, 12, "/be");
			Battle.cacheEntry(0, 0, "/bd");
			Battle.cacheEntry(0, 5, "/bn");
			Battle.cacheEntry(0, 13, "/bf");
			Battle.cacheEntry(0, 14, "/bj");
			Battle.cacheEntry(0, 15, "/bk");
			Battle.cacheEntry(0, 20, "/bq");
			Battle.cacheEntry(0, 16, "/bl");
			Battle.cacheEntry(0, 17, "/bm");
			Battle.cacheEntry(0, 18, "/bo");
			Battle.cacheEntry(0, 19, "/bp");
			Battle.cacheEntry(0, 21, "/br");
			if (gcOnLoad) {
				System.gc();
			}
			Battle.loadedGroups |= 2;
		}
		if ((toLoad & 0x20) != 0) {
			// Cache 4 is built only when it is null, so its images load once.
			if (Battle.imageCache[4] == null) {
				Battle.imageCache[4] = new SpriteImage[5];
				Battle.cacheEntry(4, 1, "/bt");
				Battle.cacheEntry(4, 2, "/bu");
				Battle.cacheEntry(4, 3, "/bv");
				Battle.cacheEntry(4, 4, "/bw");
				if(Battle.initialLoading) {
					Battle.pulseTick();
				}
			}
			Battle.loadedGroups |= 0x20;
		}
		if ((toLoad & 4) != 0) {
			// Group 4 creates an empty cache 2, and loads slot 0 of cache 0 only when that cache
			// is missing.
			if (Battle.imageCache[2] == null) {
				Battle.imageCache[2] = new SpriteImage[0];
				Battle.pulseTick();
			}
			if (Battle.imageCache[0] == null) {
				Battle.imageCache[0] = new SpriteImage[22];
				Battle.cacheEntry(0, 0, "/bd");
			}
			Battle.loadedGroups |= 4;
		}
		if ((toLoad & 1) != 0) {
			if (Battle.imageCache[1] == null) {
				Battle.imageCache[1] = new SpriteImage[1];
				Battle.cacheEntry(1, 0, new StringBuffer().append("/spl")
						.append(3)
						.append(".d5").toString());
				Battle.pulseTick();
			}
			Battle.loadedGroups |= 1;
		}
		if ((toLoad & 0x10) != 0) {
			if (Battle.imageCache[3] == null) {
				Battle.imageCache[3] = new SpriteImage[2];
				Battle.pulseTick();
			}
			Battle.loadedGroups |= 0x10;
		}
		// Group 8 only sets its bit and loads nothing.
		if ((toLoad & 8) != 0) {
			Battle.loadedGroups |= 8;
		}
	}
	static void appendFullName(int idx) {
		GameCanvas2.textBuffer.append(Battle.labels[57][Battle.units[idx][31]]);
		GameCanvas2.textBuffer.append(" ");
		GameCanvas2.textBuffer.append(Battle.labels[57][77+Battle.units[idx][32]]);
	}
	static void prepareEntry(int idx) {
		Battle.spareR = 0;
		Battle.spareS = -1;
		// spareR is -1 when the unit's column 0 is at or beyond groupCount, otherwise 0; spareS is
		// 56 when column 67 is 0, otherwise -1.
		if (Battle.units[idx][0] >= Battle.groupCount) {
			Battle.spareR = -1;
		}
		if (Battle.units[idx][67] == 0) {
			Battle.spareS = 56;
		}
	}
	final int formatEntry(int idx) {
		// idx is used as the label group, with item 0.
		return formatText(idx,0);
	}
	/**
	 * A negative labelGroup leaves the buffer empty and measures empty text.
	 */
	static int formatText(int labelGroup, int labelItem) {
		GameCanvas2.textBuffer.setLength(0);
		if (labelGroup >= 0) {
			GameCanvas2.textBuffer.append(Battle.labels[labelGroup][labelItem]);
		}
		return GameCanvas2.measureText(Battle.currentFont);
	}
	static void initTables() {
		Battle.hints = GameStrings.hintTexts;
		Battle.labels = GameStrings.menuLabels;
		Battle.textPages = GameStrings.helpTexts;
		// textPages shares GameStrings.helpTexts, so this replacement also changes entry 3 of that
		// array.
		Battle.textPages[3] = new String[100];
	}
}
