package MILE;

import static MILE.GameDriver.*;
import static org.junit.Assert.*;

import java.io.*;
import java.util.*;
import org.junit.Test;

/** The tutorial from its first hint to the second day, with the menu rows, placements and clock it locks. */
public class TutorialTest {
    static void step(int n) {
        assertTrue("step " + n, waitFor(20, () -> Battle.stepDone[n]));
    }

    /** The game menu shows only the given row (of menu 100) as open. */
    static void onlyOpen(int row) {
        pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 100);
        assertEquals(0x7f & ~(1 << row), mask(100));
    }

    @Test
    public void tutorialSteps() {
        toMainMenu(false);
        newGame(true);
        onlyOpen(4);
        step(0);
        assertFalse("no debt hint with the starting budget", Battle.stepDone[30]);
        pressUntil(FIRE, () -> Battle.currentScreen == 84);
        while (Battle.currentScreen == 84) {
            press(FIRE);
        }
        assertEquals("the clock waits for the tutorial", 9, Battle.clockHour);
        pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 30);
        onlyOpen(0);
        hire();
        step(3);
        onlyOpen(1);
        pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 30);
        build(0, 0, 0);
        assertEquals("the examination desk only", 1, Battle.cellSlots[0][1][0]);
        assertEquals(1, Battle.tutorialStage);
        step(7);
        hire();
        assertEquals("a doctor", 7, Battle.units[1][21]);
        step(4);
        build(1, 0, 0);
        assertEquals("the bandaging table", 24, Battle.cellSlots[0][9][0]);
        step(8);
        hire();
        step(10);
        hire();
        step(9);
        // The board waits with the marker on the room until it is selected.
        assertTrue(waitFor(3, () -> Battle.markedRoom == Battle.currentRoom));
        press(FIRE);
        step(23);
        assertTrue("the day goes on from 14:00", waitFor(10, () -> Battle.clockHour >= 14));
        // Day 2 begins with the receptionist's problem; the clock waits until the tutorial has
        // shown that staff member's pages.
        onGame(() -> Battle.frameDelta = 600);
        assertTrue(waitFor(30, () -> Battle.currentScreen == 87));
        onGame(() -> Battle.frameDelta = 60);
        pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 30);
        step(16);
        gameMenu();
        open(0, 102);
        open(1, 137);
        choose(indexOfUnit0());
        pressUntil(FIRE, () -> Battle.currentScreen == 84);
        step(18);
        assertEquals(9, Battle.clockHour);
        for (int i = 0; i < 10; i++) {
            press(RIGHT);
        }
        pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 81);
        assertEquals("back from the last news page: a staff page", 0, Battle.shownPage);
        pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 137);
        step(19);
        toBoard();
        assertTrue("the clock runs", waitFor(10, () -> Battle.clockHour > 9));
        // Staff types 8 and 3 can be hired once a treatment room holds object 0 (offered from
        // level 1 on).
        assertFalse(hireTypes().contains(3));
        onGame(() -> {
            Battle.budget = 100000;
            Battle.levelIndex = 1;
        });
        build(1, 0, 0);
        assertEquals("object 0", 0, Battle.cellSlots[0][10][0]);
        assertTrue(hireTypes().containsAll(Set.of(3, 8)));
        onGame(() -> Battle.stepDone[2] = true);
        hireType(1);
        hireType(3);
        // What the tutorial opened goes with the save, and a new game starts with it closed.
        int[][] stages = new int[2][];
        onGame(() -> {
            try {
                byte[] saved = write();
                GameLogic.instance.startGame(1);
                stages[0] = new int[] {Battle.tutorialStage, Battle.pharmacyCounterTimer, Battle.porterTimer, Battle.maintenanceTimer};
                Battle.loadState(new DataInputStream(new ByteArrayInputStream(saved)));
                stages[1] = new int[] {Battle.tutorialStage, Battle.pharmacyCounterTimer, Battle.porterTimer, Battle.maintenanceTimer};
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        assertArrayEquals("a new game", new int[4], stages[0]);
        assertEquals("the saved stage", 3, stages[1][0]);
        assertTrue(hireTypes().containsAll(Set.of(3, 8)));
        // The equipment menu shows the Repair row in diagnosis and treatment rooms.
        diagnosisRoom();
        for (int i = 0; i < Battle.roomTargetCount && Battle.roomTargets[Battle.roomTargetIndex][0] != 0; i++) {
            press(RIGHT);
        }
        pressUntil(FIRE, () -> Battle.currentScreen == 150);
        assertEquals("the Repair row is shown", 0, menu(150)[0][2]);
        assertEquals("the Repair row is open", 0, mask(150) & 1);
    }

    /** Hires the first candidate of the given staff type. */
    static void hireType(int type) {
        int count = Battle.unitCount;
        hireScreen();
        for (int i = 0; i < 24 && Battle.hireStaffType != type; i++) {
            press(DOWN);
        }
        pressUntil(FIRE, () -> Battle.unitCount == count + 1);
    }

    /** The staff types the hire screen goes through. */
    static Set<Integer> hireTypes() {
        hireScreen();
        Set<Integer> types = new HashSet<>();
        for (int i = 0; i < 24; i++) {
            types.add(Battle.hireStaffType);
            press(DOWN);
        }
        toBoard();
        return types;
    }

    static int indexOfUnit0() {
        int row = 0;
        while (Battle.listedUnits[row] != 0) {
            row++;
        }
        return row;
    }
}
