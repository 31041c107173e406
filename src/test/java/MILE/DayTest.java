package MILE;

import static MILE.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The end of the day: salaries, the report and its pages, the next morning; then the roll-over rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DayTest {
    @BeforeClass
    public static void hospitalWithAReceptionist() {
        toMainMenu(false);
        newGame(false);
        hire();
    }

    @Test
    public void a_dayEndsWithTheReportAndTheNextDayBegins() {
        int budget = Battle.budget;
        onGame(() -> {
            Battle.cureCounts[0] = 3;
            Battle.accumC = 20;
            Battle.accumB = 59;
        });
        assertTrue(waitFor(10, () -> Battle.currentScreen == 87));
        assertTrue("salaries paid", Battle.groupTable[4] > 0);
        assertEquals(budget - Battle.groupTable[4], Battle.budget);
        int pages = Battle.spareBy;
        assertEquals(48, Battle.selectedRows[0]);
        assertEquals(103, Battle.selectedRows[pages - 1]);
        for (int page = 1; page < pages; page++) {
            int next = page;
            pressUntil(RIGHT, () -> Battle.shownPage == next);
        }
        pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 30);
        assertEquals(2, Battle.difficulty);
        assertEquals(2, Battle.accumD);
        assertEquals(9, Battle.accumC);
        assertEquals("yesterday's cures", 3, Battle.altTable[0]);
        assertEquals(0, Battle.cureCounts[0]);
    }

    @Test
    public void b_rollOverOfMonthYearGraphAndTasks() {
        onGame(() -> {
            Battle.accumD = 31;
            Battle.accumE = 12;
            Battle.histY[11] = 200;
            Battle.graphValues[11] = 7;
            Battle.hospitalRating = 700;
            Battle.units[0][43] = 4;
            Battle.units[0][44] = 1;
            Battle.nextDay();
        });
        assertArrayEquals(new int[] {1, 1, 2008}, new int[] {Battle.accumD, Battle.accumE, Battle.accumF});
        assertEquals("the month's rating change", 500, Battle.graphValues[11]);
        assertEquals(7, Battle.graphValues[10]);
        assertEquals(700, Battle.histY[11]);
        assertTrue("the task is due", Battle.hasPendingTarget(0));
        onGame(() -> {
            Battle.accumD = 28;
            Battle.accumE = 2;
            Battle.nextDay();
        });
        assertEquals("2008 is a leap year", 29, Battle.accumD);
    }

    @Test
    public void c_manyEveningsLeaveTheGameMenuWorking() {
        for (int day = 0; day < 21; day++) {
            onGame(() -> Battle.accumC = 21);
            assertTrue(waitFor(10, () -> Battle.currentScreen == 87));
            pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 30);
        }
        pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 100);
        pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 30);
    }
}
