/*
 * Buys and sells room contents through the menus, with budget and level set directly on the game
 * thread, checking struck rows, prices and refunds in one shared game.
 */
package MILE;

import static MILE.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Placement limits and masks, payment and refund, a treatment room changing type. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomRulesTest {
    @BeforeClass
    public static void newGame() {
        toMainMenu(false);
        GameDriver.newGame(false);
    }

    @Test
    public void a_oneObjectPerRoomAndOnlyAffordableItems() {
        press(DOWN);
        press(RIGHT);
        press(FIRE);
        press(LEFT_SOFT);
        // Bit 0 of the struck-rows mask of menu stage 22 covers its first row; clear means it can
        // be chosen.
        assertEquals("an empty room offers equipment", 0, Battle.menuStages[22][0][4] & 1);
        // The debt limit adds 10000 to what may be spent: 3000 here.
        onGame(() -> Battle.budget = 3000 + Battle.debtLimits[0]);
        choose(0);
        press(FIRE);
        choose(0);
        press(FIRE);
        // 6 is bits 1 and 2, so rows 1 and 2 are struck while row 0 stays open.
        assertEquals("X-ray machine and body scanner cost too much", 6, Battle.menuStages[3][0][4]);
        choose(0);
        press(FIRE);
        // Row 0 costs 2000, taking the 3000 above the limit down to 1000.
        assertEquals(1000 + Battle.debtLimits[0], Battle.budget);
        press(LEFT_SOFT);
        assertEquals("a room holds one object", 1, Battle.menuStages[22][0][4] & 1);
        press(RIGHT_SOFT);
    }

    @Test
    public void b_anOperatingTableMakesATheatreUntilSold() {
        onGame(() -> {
            Battle.levelIndex = 6;
            Battle.budget = 20000;
        });
        press(RIGHT_SOFT);
        choose(1);
        press(FIRE);
        choose(1);
        press(FIRE);
        assertTrue(waitFor(2, () -> Battle.currentScreen == 135));
        choose(1);
        press(FIRE);
        assertTrue(waitFor(2, () -> Battle.currentScreen == 105));
        int row = 0;
        // Table row 0 holds the menu's header, so menu row r is table row r + 1; the scan stops
        // before the row whose first cell is 199.
        while (Battle.menuStages[3][row + 1][0] != 199) {
            row++;
        }
        // Rows from 8 on are reached by pressing RIGHT first.
        if (row >= 8) {
            press(RIGHT);
        }
        choose(row);
        press(FIRE);
        assertTrue(waitFor(2, () -> Battle.currentScreen == 30));
        assertEquals("operating theatre", 3, Battle.cellData[0][9][0]);
        assertEquals(10000, Battle.budget);
        press(FIRE);
        choose(2);
        press(FIRE);
        assertTrue(waitFor(2, () -> Battle.currentScreen == 30));
        assertEquals("treatment room again", 2, Battle.cellData[0][9][0]);
        // Half of the 10000 paid comes back: 10000 + 5000 = 15000.
        assertEquals("half the price back", 15000, Battle.budget);
    }
}
