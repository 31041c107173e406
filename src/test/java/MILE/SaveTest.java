/*
 * Plays one game with sound off through an interruption, the pause menu, quitting and Continue,
 * then compares the state written before and after a load. The tests run in name order on that
 * game, and savedBudget carries the budget from c to d.
 */
package MILE;

import static MILE.GameDriver.*;
import static org.junit.Assert.*;

import java.io.*;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Pause on interruption, the pause menu, quit to the main menu and Continue, with sound off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static int savedBudget;

    /**
     * pauseApp must bring the pause menu (140) before startApp resumes the MIDlet.
     */
    static void interrupt() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(waitFor(3, () -> Battle.currentScreen == 140));
        MIDletBridge.getMIDletAccess().startApp();
    }

    @Test
    public void a_interruptionPausesTheGame() throws Exception {
        start();
        assertTrue(waitFor(30, () -> Battle.currentScreen == 160));
        // Row 0 of the sound question leaves sound off, since toMainMenu presses DOWN to turn it
        // on.
        open(0, 161);
        open(1, 166);
        open(1, 30);
        interrupt();
        // Gives the resume time to act, so the check shows the pause menu stays up.
        sleep(300);
        assertEquals("resumed on the pause menu", 140, Battle.currentScreen);
    }

    @Test
    public void b_pauseMenuRows() {
        open(0, 83);
        assertEquals(4, Battle.shownTextPage);
        press(RIGHT);
        assertEquals("next help tab", 5, Battle.shownTextPage);
        back(140);
        choose(1);
        // Sound is off from the start, so the first press turns it on and the second off again.
        press(FIRE);
        assertTrue(GameCanvas2.soundEnabled);
        press(FIRE);
        assertFalse(GameCanvas2.soundEnabled);
        choose(2);
        press(FIRE);
        assertEquals("speed fast", 2, Battle.speedSetting);
        back(30);
    }

    @Test
    public void c_quitToMainMenuShowsContinue() throws Exception {
        interrupt();
        open(3, 162);
        savedBudget = Battle.budget;
        open(1, 161);
        choose(1);
        press(UP);
        // After quitting a save exists, so UP from New game reaches a Continue row at 0.
        assertEquals("Continue row", 0, Battle.activeSlot);
        assertTrue("sound off: no music", music(false));
    }

    @Test
    public void d_continueRestoresTheQuitGame() {
        onGame(() -> {
            // Wrong values first, so only the load by Continue can bring back the speed and budget
            // checked below.
            Battle.speedSetting = 0;
            Battle.budget = -1;
        });
        open(0, 30);
        assertEquals(2, Battle.speedSetting);
        assertEquals(savedBudget, Battle.budget);
    }

    @Test
    public void e_saveThenLoadGivesTheSameState() throws Exception {
        interrupt();
        byte[] saved = write();
        // Fields are spoiled before loading so a load skipping them cannot pass; writing again
        // must give the same bytes.
        onGame(() -> {
            Battle.budget = -1;
            Battle.unitCount = 0;
            try {
                Battle.loadState(new DataInputStream(new ByteArrayInputStream(saved)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        assertArrayEquals(saved, write());
    }
}
