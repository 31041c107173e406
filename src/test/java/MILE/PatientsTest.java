package MILE;

import static MILE.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Patients wait without a receptionist; with the staff and both rooms they are cured and pay, day
 * after day; a sold desk sends its waiting patients back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PatientsTest {
    /** The last event logged is message (type 8192) number message. */
    static boolean lastMessage(int message) {
        return Battle.eventBufferLength > 1 && Battle.eventBuffer[Battle.eventBufferLength - 2] == 8192
                && Battle.eventBuffer[Battle.eventBufferLength - 1] == message;
    }

    /** Receptionist, diagnosis room with desk and doctor, treatment room with table and specialist. */
    static void hospital() {
        hire();
        build(0, 0, 0);
        hire();
        build(1, 0, 0);
        hire();
    }

    @Test
    public void a_patientsAreCuredAndPayOnCure() {
        toMainMenu(false);
        newGame(false);
        onGame(() -> Battle.clockMinute = 59);
        assertTrue("no receptionist at the hour", waitFor(5, () -> lastMessage(183)));
        hospital();
        assertEquals(0, Battle.units[0][21]);
        assertEquals(7, Battle.units[1][21]);
        assertEquals(9, Battle.units[2][21]);
        // The fifth cure unlocks achievement 0; this one is the fifth.
        onGame(() -> Battle.achievementCures = 4);
        int budget = Battle.budget;
        onGame(() -> Battle.frameDelta = 240);
        assertTrue("a patient is cured", waitFor(60, () -> Battle.patientsCured > 0));
        assertTrue(Battle.achieved[0]);
        // At the end of the day the cures are paid in and the salaries paid out.
        assertTrue(waitFor(60, () -> Battle.currentScreen == 87));
        assertEquals(budget + Battle.patientValue[0] * Battle.cureCounts[0] - Battle.todayMoney[4], Battle.budget);
    }

    @Test
    public void b_aRoomCuresAgainAfterAnEveningThatEndsWithAPatientAtItsEquipment() {
        pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 30);
        onGame(() -> Battle.frameDelta = 600);
        // The treatment room (0, 9) is on screen, so a patient at its table sets the table's state to 0.
        assertTrue(waitFor(60, () -> Battle.cellData[0][9][2] >= 0 && Battle.cellSlots[0][9][5] == 0));
        onGame(() -> Battle.clockHour = 21);
        assertTrue(waitFor(10, () -> Battle.currentScreen == 87));
        pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 30);
        int cured = Battle.patientsCured;
        onGame(() -> Battle.frameDelta = 600);
        assertTrue("a patient is cured the next day", waitFor(60, () -> Battle.patientsCured > cured));
    }

    @Test
    public void c_sellingADeskSendsThePatientsWaitingThereBackWithoutAPlace() {
        onGame(() -> Battle.frameDelta = 16);
        diagnosisRoom();
        assertEquals("the diagnosis room is shown", 1, Battle.currentRoom);
        int[] places = Battle.cellSlots[0][1];
        assertTrue(waitFor(60, () -> places[8] >= 0 || places[9] >= 0 || places[10] >= 0));
        int[] waiting = {places[8], places[9], places[10]};
        pressUntil(FIRE, () -> Battle.currentScreen == 150);
        open(2, 30);
        assertEquals("the desk is sold", 0, Battle.cellData[0][1][1]);
        for (int patient : waiting) {
            assertTrue(patient < 0 || Battle.patientRecords[patient][7] == -1);
        }
    }
}
