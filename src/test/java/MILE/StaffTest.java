package MILE;

import static MILE.GameDriver.*;
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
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

    /** Presses the key until the condition holds: under load a short press can fall between frames. */
    static void pressUntil(int key, BooleanSupplier done) {
        for (int i = 0; i < 3 && !done.getAsBoolean(); i++) {
            press(key);
            waitFor(3, done);
        }
        assertTrue(done.getAsBoolean());
    }

    /** From the board: the game menu, then the given rows. */
    static void open(int... rows) {
        toBoard();
        pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 100);
        for (int row : rows) {
            int screen = Battle.currentScreen;
            choose(row);
            pressUntil(FIRE, () -> Battle.currentScreen != screen);
        }
    }

    static void toBoard() {
        for (int i = 0; i < 5 && (Battle.currentScreen != 30 || Helper.itemCount > 0); i++) {
            press(Battle.currentScreen == 30 ? FIRE : RIGHT_SOFT);
            waitFor(3, () -> Battle.currentScreen == 30 && Helper.itemCount == 0);
        }
    }

    /** Hires the first candidate shown. */
    static void hire() {
        int count = Battle.unitCount;
        open(0, 0);
        assertEquals(82, Battle.currentScreen);
        pressUntil(FIRE, () -> Battle.unitCount == count + 1 && Battle.currentScreen == 30);
    }

    /** Picks the staff member on the board and a row of the staff menu. */
    static void staffMenu(int unit, int row) {
        toBoard();
        for (int i = 0; i < Battle.queueSize && Battle.queueData[Battle.sequenceIndex][1] != unit; i++) {
            press(RIGHT);
        }
        pressUntil(FIRE, () -> Battle.currentScreen == 151);
        assertEquals(unit, Battle.pendingSprite);
        choose(row);
        pressUntil(FIRE, () -> Battle.currentScreen != 151);
    }

    /** Marks two staff members as a pair, as the board does, with one personality so they link. */
    static void pair(int a, int b) {
        Battle.units[a][36] = Battle.units[b][36];
        Battle.units[a][60] = b;
        Battle.units[b][60] = a;
        toBoard();
        assertTrue(waitFor(5, () -> Battle.isLinked(a) && Battle.getLinkedUnit(a) == b));
    }

    /** The struck-rows mask of a menu screen. */
    static int mask(int screen) {
        int i = 0;
        while (Battle.cellTable[i][0][1] != screen) {
            i++;
        }
        return Battle.cellTable[i][0][4];
    }

    @Test
    public void a_hire() {
        hire();
        assertArrayEquals(new int[] {0, 0}, new int[] {Battle.units[0][0], Battle.units[0][1]});
        hire();
    }

    @Test
    public void b_staffListPagesAndGoTo() {
        open(0, 1);
        assertEquals(137, Battle.currentScreen);
        choose(1);
        pressUntil(FIRE, () -> Battle.currentScreen == 81);
        assertEquals(Battle.itemIds[1], Battle.selectedUnit);
        pressUntil(RIGHT, () -> Battle.currentIndex == 1);
        pressUntil(RIGHT, () -> Battle.currentIndex == 2);
        pressUntil(RIGHT, () -> Battle.currentIndex == 3);
        pressUntil(FIRE, () -> Battle.currentScreen == 151);
        assertEquals(Battle.selectedUnit, Battle.pendingSprite);
    }

    @Test
    public void c_relations() {
        staffMenu(0, 1);
        assertEquals(89, Battle.currentScreen);
        assertEquals(1, Battle.spareBJ);
        assertEquals(1, Battle.hintRows[0]);
    }

    @Test
    public void d_pairCourse() {
        pair(0, 1);
        staffMenu(0, 2);
        assertEquals(94, Battle.currentScreen);
        pressUntil(FIRE, () -> Battle.currentScreen == 84);
        assertEquals(1, Battle.units[0][69]);
        assertEquals(1, Battle.units[1][69]);
    }

    @Test
    public void e_trainingTakesTimeAndGivesLevels() {
        staffMenu(1, 3);
        choose(1);
        pressUntil(FIRE, () -> Battle.units[1][0] == 1);
        assertTrue(Battle.units[1][67] > 86400 - 1000);
        Battle.units[1][67] = 1;
        assertTrue(waitFor(5, () -> Helper.itemCount > 0));
        pressUntil(FIRE, () -> Battle.units[1][0] == 0 && Battle.units[1][35] == 3);
        staffMenu(1, 3);
        // From level 3 only the 72-hour course is left.
        assertTrue(waitFor(5, () -> Battle.currentScreen == 155 && mask(155) == 3));
    }

    @Test
    public void f_fire() {
        staffMenu(1, 4);
        assertTrue(waitFor(5, () -> Battle.unitCount == 1 && Battle.currentScreen == 30));
        assertEquals(-1, Battle.getLinkedUnit(0));
    }
}
