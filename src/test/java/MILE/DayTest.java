/*
 * Runs a live game through the end of the day using the GameDriver helpers and Battle's static
 * fields. The class setup starts a new game without sound or tutorial and hires staff once, and
 * the tests run in name order, so each one starts from the state the one before left. Changes to
 * Battle go through onGame, and results are read after waiting or pressing keys.
 */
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
        // With no cures paid for, the salaries in todayMoney[4] should be the only change to this
        // budget.
        int budget = Battle.budget;
        onGame(() -> {
            Battle.cureCounts[0] = 3;
            // At 20:59 the clock reaches 21:00 within the wait, which opens the report screen 87.
            Battle.clockHour = 20;
            Battle.clockMinute = 59;
        });
        assertTrue(waitFor(10, () -> Battle.currentScreen == 87));
        assertTrue("salaries paid", Battle.todayMoney[4] > 0);
        assertEquals(budget - Battle.todayMoney[4], Battle.budget);
        int pages = Battle.reportPageCount;
        assertEquals(48, Battle.pageTitles[0]);
        assertEquals(103, Battle.pageTitles[pages - 1]);
        // Each RIGHT press shows the next page, so the loop walks pages 1 to pages-1 before the
        // right soft key leaves for screen 30.
        for (int page = 1; page < pages; page++) {
            int next = page;
            pressUntil(RIGHT, () -> Battle.shownPage == next);
        }
        pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 30);
        assertEquals(2, Battle.dayNumber);
        assertEquals(2, Battle.calendarDay);
        assertEquals(9, Battle.clockHour);
        assertEquals("yesterday's cures", 3, Battle.yesterdayCures[0]);
        assertEquals(0, Battle.cureCounts[0]);
    }

    @Test
    public void b_rollOverOfMonthYearGraphAndTasks() {
        onGame(() -> {
            Battle.calendarDay = 31;
            Battle.calendarMonth = 12;
            // Rating 700 against the stored 200 makes this month's change 500, and the old 7 must
            // move down to index 10.
            Battle.ratingHistory[11] = 200;
            Battle.ratingChanges[11] = 7;
            Battle.hospitalRating = 700;
            Battle.units[0][43] = 4;
            Battle.units[0][44] = 1;
            Battle.nextDay();
        });
        assertArrayEquals(new int[] {1, 1, 2008}, new int[] {Battle.calendarDay, Battle.calendarMonth, Battle.calendarYear});
        assertEquals("the month's rating change", 500, Battle.ratingChanges[11]);
        assertEquals(7, Battle.ratingChanges[10]);
        assertEquals(700, Battle.ratingHistory[11]);
        assertTrue("the task is due", Battle.hasProblem(0));
        onGame(() -> {
            // The year is now 2008 after the roll-over above, so 28 February moves to the 29th.
            Battle.calendarDay = 28;
            Battle.calendarMonth = 2;
            Battle.nextDay();
        });
        assertEquals("2008 is a leap year", 29, Battle.calendarDay);
    }

    @Test
    public void c_manyEveningsLeaveTheGameMenuWorking() {
        for (int day = 0; day < 21; day++) {
            onGame(() -> Battle.clockHour = 21);
            assertTrue(waitFor(10, () -> Battle.currentScreen == 87));
            pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 30);
        }
        // After 21 evenings in a row, screen 100 must still open and close.
        pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 100);
        pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 30);
    }
}
