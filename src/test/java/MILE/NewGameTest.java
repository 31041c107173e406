/*
 * Starts a new game without a save and checks its opening state, then presses the hospital view
 * and game menu keys in that same game.
 */
package MILE;

import static MILE.GameDriver.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game, then the keys of the hospital view and the game menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    @Test
    public void a_newGameOpensTheReceptionAndSavesAtOnce() throws Exception {
        toMainMenu(false);
        try {
            // With any earlier save deleted, the check below can show that the new game writes
            // one; the exception when none exists is ignored.
            RecordStore.deleteRecordStore("8bithospv14");
        } catch (RecordStoreException e) {
            // no save yet
        }
        // Set before the new game, so a 0 afterwards shows newGame resets cureIncome.
        onGame(() -> Battle.cureIncome = 500);
        newGame(false);
        assertEquals("no cure money of an earlier game", 0, Battle.cureIncome);
        assertEquals(20000, Battle.budget);
        assertArrayEquals("01/01/2007", new int[] {1, 1, 2007}, new int[] {Battle.calendarDay, Battle.calendarMonth, Battle.calendarYear});
        assertEquals("reception shown", 0, Battle.currentRoom);
        assertEquals("reception desk and its four parts", 5, Battle.cellData[0][0][1]);
        assertEquals(5, Battle.cellSlots[0][0][0]);
        // Opening with false throws if no store exists, so this passes only if the new game saved
        // at once.
        RecordStore.openRecordStore("8bithospv14", false).closeRecordStore();
        // With a save present, New game leads to 165, the screen newGame confirms with FIRE.
        assertEquals("New game now asks first", 165, menu(161)[2][1]);
    }

    @Test
    public void b_hospitalViewAndGameMenuKeys() {
        press(DOWN);
        press(RIGHT);
        assertEquals("marker on the room strip", 1, Battle.markedRoom);
        press(FIRE);
        assertEquals("the marked room is shown", 1, Battle.currentRoom);
        press(LEFT_SOFT);
        assertEquals("room menu", 107, Battle.currentScreen);
        // The first press leaves the room menu, the second opens the game menu.
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        assertEquals("game menu", 100, Battle.currentScreen);
        int[] targets = {102, 138, 101};
        for (int row = 0; row < targets.length; row++) {
            choose(row);
            press(FIRE);
            assertEquals(targets[row], Battle.currentScreen);
            press(RIGHT_SOFT);
            assertEquals(100, Battle.currentScreen);
        }
        press(RIGHT_SOFT);
        assertEquals("back to the board", 30, Battle.currentScreen);
    }
}
