/*
 * Takes one new game through a diagnosis room's equipment, from purchase to sale, mostly with key
 * presses. The tests run in name order on the shared game, each starting on the screen the one
 * before left: a builds and checks the save, b walks the menus, c follows the worn-equipment
 * prompt, and d reads the info, is refused a repair and sells.
 */
package MILE;

import static MILE.GameDriver.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Build a diagnosis room, find it, the worn-equipment prompt, then repair, info and sell. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EquipmentTest {
    @BeforeClass
    public static void newGame() {
        toMainMenu(false);
        GameDriver.newGame(false);
        // Waits three frames so the hospital view has been drawn before the first key press.
        frames(3);
    }

    /**
     * A record store's version grows with each change to its records, so a larger value after an
     * action shows a save was written; opening with false throws if no save exists.
     */
    static int saveVersion() throws Exception {
        RecordStore store = RecordStore.openRecordStore("8bithospv14", false);
        int version = store.getVersion();
        store.closeRecordStore();
        return version;
    }

    @Test
    public void a_buildADiagnosisRoomAndEquipIt() throws Exception {
        int saved = saveVersion();
        // From the 20000 of a new game, the first item of the first room type costs 2000, leaving
        // 18000.
        build(0, 0, 0);
        assertEquals("the examination desk is paid", 18000, Battle.budget);
        assertEquals("the first diagnosis cell is shown", 1, Battle.currentRoom);
        assertEquals(1, Battle.cellData[0][1][1]);
        assertEquals("examination desk", 1, Battle.cellSlots[0][1][0]);
        assertTrue("the game is saved", saveVersion() > saved);
    }

    @Test
    public void b_findARoom() {
        press(RIGHT_SOFT);
        choose(2);
        press(FIRE);
        choose(0);
        press(FIRE);
        assertTrue("reception shown", waitFor(2, () -> Battle.currentScreen == 30 && Battle.currentRoom == 0));
        press(RIGHT_SOFT);
        choose(2);
        press(FIRE);
        choose(1);
        press(FIRE);
        choose(0);
        press(FIRE);
        choose(0);
        press(FIRE);
        assertTrue("diagnosis room shown", waitFor(2, () -> Battle.currentScreen == 30 && Battle.currentRoom == 1));
    }

    @Test
    public void c_wornEquipmentPromptLeadsToTheRoom() {
        press(DOWN);
        press(LEFT);
        press(FIRE);
        assertEquals(0, Battle.currentRoom);
        onGame(() -> {
            Battle.cellSlots[0][1][1] = 11;
            Helper.sendToSlot(0, 1, 0, new int[71], 0, -1, 2);
        });
        // Checked without waiting, since onGame returns only after the code has run between two
        // frames.
        assertEquals("worn-equipment prompt", 4, Helper.menuFlags);
        press(FIRE);
        assertTrue(waitFor(2, () -> Battle.currentScreen == 30 && Battle.currentRoom == 1 && Helper.messageLineCount == 0));
    }

    @Test
    public void d_repairInfoAndSell() {
        press(FIRE);
        assertEquals("equipment menu", 150, Battle.currentScreen);
        choose(1);
        press(FIRE);
        assertEquals("equipment info", 88, Battle.currentScreen);
        press(FIRE);
        assertTrue(waitFor(2, () -> Battle.currentScreen == 150));
        choose(0);
        press(FIRE);
        // No staff has been hired in this game, so cellData[0][1][6] stays 0 while a message is
        // shown.
        assertTrue("no handyman: the repair is refused with a message",
                waitFor(2, () -> Helper.messageLineCount > 0 && Battle.cellData[0][1][6] == 0));
        press(FIRE);
        press(FIRE);
        choose(2);
        press(FIRE);
        assertTrue(waitFor(2, () -> Battle.currentScreen == 30));
        // Half of the 2000 desk comes back: 18000 + 1000 = 19000.
        assertEquals("half the price back", 19000, Battle.budget);
        assertEquals("the room is empty", 0, Battle.cellData[0][1][1]);
    }
}
