/*
 * Walks the front end of one running game begun with sound on, from the sound question through the
 * main menu's rows to leaving the MIDlet. The tests run in name order, which puts ba between b and
 * c, and each starts where the last ended.
 */
package MILE;

import static MILE.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The front end from the sound question to the exit, in one running game without a save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    @Test
    public void a_soundYesStartsTheMusic() {
        // With sound wanted, toMainMenu moves the marker down before confirming the sound
        // question.
        toMainMenu(true);
        assertTrue(GameCanvas2.soundEnabled);
        assertTrue(music(true));
    }

    @Test
    public void b_mainMenuWithoutSaveHasNoContinue() {
        choose(1);
        // With no save, row 1 is the top row, so UP leaves the marker there.
        press(UP);
        assertEquals("no Continue row above New game", 1, Battle.activeSlot);
    }

    @Test
    public void ba_interruptionOnAMenuStopsTheMusicUntilAKey() throws Exception {
        // MicroEmulator's pauseApp acts as an interruption: screen 7 comes up and the music stops,
        // and after startApp a key brings back the main menu with music.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(waitFor(3, () -> Battle.currentScreen == 7));
        assertTrue(music(false));
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        press(DOWN);
        assertTrue(waitFor(3, () -> Battle.currentScreen == 161));
        assertTrue(music(true));
    }

    @Test
    public void c_optionsFlipSoundLabelAndMusic() {
        open(3, 164);
        press(FIRE);
        // Each press flips the sound flag, and the label entry in row 1 of menu 164 swaps between
        // 16 and 15 to match.
        assertTrue(waitFor(2, () -> !GameCanvas2.soundEnabled && menu(164)[1][0] == 16));
        assertTrue(music(false));
        press(FIRE);
        assertTrue(waitFor(2, () -> GameCanvas2.soundEnabled && menu(164)[1][0] == 15));
        assertTrue(music(true));
        back(161);
    }

    @Test
    public void d_helpPagesAndAbout() {
        open(4, 170);
        assertEquals(0, Helper.currentRow);
        press(DOWN);
        assertTrue("next page", Helper.currentRow > 0);
        back(161);
        open(5, 171);
        assertEquals(0, Battle.shownTextPage);
        back(161);
    }

    @Test
    public void e_promoPanelNoThenYes() {
        open(2, 20);
        assertNotNull(Helper.backgroundImage);
        back(161);
        assertFalse(Helper.openPortalOnExit);
        open(2, 20);
        press(FIRE);
        assertTrue(waitFor(3, () -> Battle.currentScreen == 161));
        assertTrue(Helper.openPortalOnExit);
    }

    @Test
    public void f_exitNoThenYesEndsTheMidlet() {
        back(163);
        open(0, 161);
        back(163);
        open(1, 4);
        // Calls keyPressed directly, since press would release the key on GameCanvas2.instance
        // after the exit has set it to null.
        GameCanvas2.instance.keyPressed(FIRE);
        assertTrue(waitFor(5, () -> GameCanvas2.instance == null));
        assertTrue(GameCanvas2.stopped);
    }
}
