/*
 * Sets the budget to the first debt limit and the clock to 21 in a new game, then expects the main
 * menu, Continue hidden and no save.
 */
package MILE;

import static MILE.GameDriver.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.junit.Test;

public class GameOverTest {
    @Test
    public void debtAtTheLimitAtDayEndEndsTheGame() throws Exception {
        toMainMenu(false);
        GameDriver.newGame(false);
        onGame(() -> {
            Battle.budget = Battle.debtLimits[0];
            Battle.clockHour = 21;
        });
        assertTrue("main menu", waitFor(5, () -> Battle.currentScreen == 161));
        assertEquals("Continue is hidden", 1, Battle.menuStages[10][0][2]);
        try {
            // Opening with false throws when no store exists, so reaching fail means the save
            // survived.
            RecordStore.openRecordStore("8bithospv14", false);
            fail("the save of the lost hospital is deleted");
        } catch (RecordStoreNotFoundException e) {
            // expected
        }
    }
}
