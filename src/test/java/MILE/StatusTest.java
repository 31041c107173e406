/*
 * Walks a new game through the game menu (screen 100) to the status pages, the disease list and
 * the achievements, checking page counts and the screen reached after each key press.
 */
package MILE;

import static MILE.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Hospital status (100 row 3), the diseases of the level (row 5) and the achievements (row 6). */
public class StatusTest {
    @Test
    public void statusDiseasesAndAchievementsPage() {
        toMainMenu(false);
        newGame(false);
        gameMenu();
        open(3, 80);
        // On day 1 the status view has two pages, so one RIGHT reaches the last.
        assertTrue("overview and graph on day 1", waitFor(2, () -> Battle.statusPageCount == 2));
        pressUntil(RIGHT, () -> Battle.shownPage == 1);
        pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 100);
        // Level 1 knows four diseases, one page each.
        onGame(() -> Battle.addScore(5000, 0));
        pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 30);
        gameMenu();
        open(5, 90);
        assertEquals(4, Battle.diseasePageCount);
        for (int page = 1; page < 4; page++) {
            // The lambda needs an effectively final variable, so each page is copied into next.
            int next = page;
            pressUntil(RIGHT, () -> Battle.shownPage == next);
        }
        assertEquals(3, Battle.listRows[3][0]);
        pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 100);
        choose(6);
        // Row 6 of the game menu opens screen 91.
        pressUntil(FIRE, () -> Battle.currentScreen == 91);
        pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 100);
    }
}
