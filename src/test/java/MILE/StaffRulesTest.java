package MILE;

import static MILE.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules under hiring and the team courses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StaffRulesTest {
    @BeforeClass
    public static void twoStaff() {
        toMainMenu(false);
        newGame(false);
        hire();
        hire();
    }

    @Test
    public void a_noHireAtTheLimitOrWhileTheTutorialLocksEveryType() {
        hireScreen();
        int queued = Helper.queuedMessageCount;
        onGame(() -> Battle.unitCount = 68);
        pressUntil(FIRE, () -> Helper.queuedMessageCount > queued);
        assertEquals(114, Helper.messageQueue[queued]);
        assertEquals(68, Battle.unitCount);
        onGame(() -> Battle.unitCount = 2);
        pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 102);
        // A tutorial before its first step opens no staff type.
        onGame(() -> Battle.tutorialOn = true);
        open(0, 82);
        assertTrue(Battle.hiringLocked);
        press(FIRE);
        onGame(() -> Battle.tutorialOn = false);
        assertEquals(2, Battle.unitCount);
        assertEquals(82, Battle.currentScreen);
    }

    @Test
    public void b_courseConditions() {
        pair(0, 1);
        // No course once the day's allowance is used.
        onGame(() -> Battle.coursesStarted = Battle.courseLimit);
        staffMenu(0, 2);
        press(FIRE);
        assertEquals(94, Battle.currentScreen);
        onGame(() -> Battle.coursesStarted = 0);
        // The next course waits for the last one to settle.
        staffMenu(0, 2);
        pressUntil(FIRE, () -> Battle.units[0][69] == 1);
        staffMenu(0, 2);
        pressUntil(FIRE, () -> Battle.currentScreen == 84);
        assertTrue(Battle.units[0][69] < 2);
        // The last course needs money, and pays a bonus.
        pair(0, 1);
        onGame(() -> {
            Battle.coursesStarted = 0;
            Battle.units[0][69] = Battle.units[1][69] = 3;
            Battle.budget = -1;
        });
        staffMenu(0, 2);
        pressUntil(FIRE, () -> Battle.currentScreen == 84);
        assertEquals(3, Battle.units[0][69]);
        onGame(() -> Battle.budget = 1000);
        staffMenu(0, 2);
        pressUntil(FIRE, () -> Battle.units[0][69] == 4 && Battle.budget == 6000);
    }
}
