/*
 * Drives one new game through hiring, the staff list, relations, a paired course, training and
 * firing, by pressing keys through GameDriver and waiting on the static fields of Battle. The
 * tests run in name order and each relies on the state the earlier ones leave behind, so renaming
 * or reordering them changes what they find.
 */
package MILE;

import static MILE.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The staff jobs in one game, in the order a player would meet them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StaffTest {
    @BeforeClass
    public static void newHospital() {
        toMainMenu(false);
        newGame(false);
    }

    @Test
    public void a_hire() {
        hire();
        // The first hired unit starts with slots 0 and 1 both at 0.
        assertArrayEquals(new int[] {0, 0}, new int[] {Battle.units[0][0], Battle.units[0][1]});
        hire();
    }

    @Test
    public void b_staffListPagesAndGoTo() {
        gameMenu();
        open(0, 102);
        open(1, 137);
        choose(1);
        pressUntil(FIRE, () -> Battle.currentScreen == 81);
        // Choosing row 1 and pressing FIRE opens screen 81 for the unit listed on that row.
        assertEquals(Battle.listedUnits[1], Battle.selectedUnit);
        // Each loop waits for the next page, so the unit page needs at least four pages.
        pressUntil(RIGHT, () -> Battle.shownPage == 1);
        pressUntil(RIGHT, () -> Battle.shownPage == 2);
        pressUntil(RIGHT, () -> Battle.shownPage == 3);
        pressUntil(FIRE, () -> Battle.currentScreen == 151);
        assertEquals(Battle.selectedUnit, Battle.selectedTarget);
    }

    @Test
    public void c_relations() {
        staffMenu(0, 1);
        assertEquals(89, Battle.currentScreen);
        // With two staff hired, unit 0 has exactly one relation, with unit 1.
        assertEquals(1, Battle.relationCount);
        assertEquals(1, Battle.relationUnits[0]);
    }

    @Test
    public void d_pairCourse() {
        pair(0, 1);
        staffMenu(0, 2);
        assertEquals(94, Battle.currentScreen);
        pressUntil(FIRE, () -> Battle.currentScreen == 84);
        // A paired course sets slot 69 of both partners to 1.
        assertEquals(1, Battle.units[0][69]);
        assertEquals(1, Battle.units[1][69]);
    }

    @Test
    public void e_trainingTakesTimeAndGivesLevels() {
        staffMenu(1, 3);
        choose(1);
        pressUntil(FIRE, () -> Battle.units[1][0] == 1);
        // Starting training sets a countdown in slot 67 just under 86400.
        assertTrue(Battle.units[1][67] > 86400 - 1000);
        // Setting the countdown to 1 ends the training within the wait, which shows a message.
        onGame(() -> Battle.units[1][67] = 1);
        assertTrue(waitFor(5, () -> Helper.messageLineCount > 0));
        pressUntil(FIRE, () -> Battle.units[1][0] == 0 && Battle.units[1][35] == 3);
        staffMenu(1, 3);
        // From level 3 only the 72-hour course is left.
        assertTrue(waitFor(5, () -> Battle.currentScreen == 155 && mask(155) == 3));
    }

    @Test
    public void f_fire() {
        staffMenu(1, 4);
        // Firing leaves one unit and returns to the board, and unit 0 is no longer linked to
        // anyone.
        assertTrue(waitFor(5, () -> Battle.unitCount == 1 && Battle.currentScreen == 30));
        assertEquals(-1, Battle.getLinkedUnit(0));
    }
}
