package MILE;

import static MILE.EquipmentTest.*;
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
        key(DOWN);
        key(RIGHT);
        key(FIRE);
        key(LEFT_SOFT);
        assertEquals("an empty room offers equipment", 0, Battle.cellTable[22][0][4] & 1);
        // The debt limit adds 10000 to what may be spent: 3000 here.
        onGame(() -> Battle.budget = 3000 + Battle.levelPenalty[0]);
        pick(0);
        key(FIRE);
        pick(0);
        key(FIRE);
        assertEquals("X-ray machine and body scanner cost too much", 6, Battle.cellTable[3][0][4]);
        pick(0);
        key(FIRE);
        assertEquals(1000 + Battle.levelPenalty[0], Battle.budget);
        key(LEFT_SOFT);
        assertEquals("a room holds one object", 1, Battle.cellTable[22][0][4] & 1);
        key(RIGHT_SOFT);
    }

    @Test
    public void b_anOperatingTableMakesATheatreUntilSold() {
        onGame(() -> {
            Battle.levelIndex = 6;
            Battle.budget = 20000;
        });
        key(RIGHT_SOFT);
        pick(1);
        key(FIRE);
        pick(1);
        key(FIRE);
        assertTrue(waitFor(2, () -> Battle.currentScreen == 135));
        pick(1);
        key(FIRE);
        assertTrue(waitFor(2, () -> Battle.currentScreen == 105));
        int row = 0;
        while (Battle.cellTable[3][row + 1][0] != 199) {
            row++;
        }
        if (row >= 8) {
            key(RIGHT);
        }
        pick(row);
        key(FIRE);
        assertTrue(waitFor(2, () -> Battle.currentScreen == 30));
        assertEquals("operating theatre", 3, Battle.cellData[0][9][0]);
        assertEquals(10000, Battle.budget);
        key(FIRE);
        pick(2);
        key(FIRE);
        assertTrue(waitFor(2, () -> Battle.currentScreen == 30));
        assertEquals("treatment room again", 2, Battle.cellData[0][9][0]);
        assertEquals("half the price back", 15000, Battle.budget);
    }
}
