/*
 * Reads and removes news through the game menu, then builds a mixed event log directly on the game
 * thread to check removal and the log's size limit.
 */
package MILE;

import static MILE.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The news (menu 100, row 4): paging, reading and removing events; the event log rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewsTest {
    @BeforeClass
    public static void newHospital() {
        toMainMenu(false);
        newGame(false);
    }

    @Test
    public void a_newsPagesAndRemovesEvents() {
        // The new game logs its level; an hour without a receptionist logs a message.
        onGame(() -> Battle.clockMinute = 59);
        assertTrue(waitFor(5, () -> Battle.eventCount == 2));
        int count = Battle.eventCount;
        gameMenu();
        open(4, 84);
        assertEquals("the first unread", 0, Battle.shownEvent);
        assertTrue(Battle.textPages[3][0].startsWith(Battle.labels[84][0] + " 1"));
        // Moving to the next event marks the one left as dismissed.
        pressUntil(RIGHT, () -> Battle.shownEvent == 1);
        assertTrue(Battle.dismissed[0]);
        pressUntil(FIRE, () -> Battle.eventCount == count - 1);
        // Each FIRE removes the shown event; when none is left the news closes to the game menu.
        while (Battle.eventCount > 0) {
            int left = Battle.eventCount;
            pressUntil(FIRE, () -> Battle.eventCount == left - 1);
        }
        assertTrue(waitFor(3, () -> Battle.currentScreen == 100));
    }

    @Test
    public void b_removalKeepsTheLogReadableAndAFullLogDropsTheOldest() {
        // An array, so the lambda run on the game thread can hand the rendered pages back to the
        // test thread.
        String[] text = new String[2];
        onGame(() -> {
            // A patient event (three payload cells), a message (one), an achievement (one).
            Battle.eventCount = 0;
            Battle.eventBufferLength = 0;
            // queueEvent writes the type cell; the payload cells are appended by hand after it.
            Battle.queueEvent(2097152);
            Battle.eventBuffer[Battle.eventBufferLength++] = 1;
            Battle.eventBuffer[Battle.eventBufferLength++] = 2;
            Battle.eventBuffer[Battle.eventBufferLength++] = 0;
            Battle.postEvent(62, true, false);
            Battle.queueEvent(524288);
            Battle.eventBuffer[Battle.eventBufferLength++] = 3;
            // Entries of three and one payload cells lie side by side, so a removal shifting the
            // buffer by the wrong count would garble the page captured next.
            Helper.showOrRemoveEvent(0, 1);
            Helper.showOrRemoveEvent(1, 0);
            text[0] = Battle.textPages[3][0];
            // Nine more messages overfill the log, which must then hold ten entries with its
            // oldest dropped.
            for (int i = 0; i < 9; i++) {
                Battle.postEvent(62, true, false);
            }
            Helper.showOrRemoveEvent(0, 0);
            text[1] = Battle.textPages[3][0];
        });
        assertTrue(text[0], text[0].contains(Battle.hints[46][3]));
        assertEquals(10, Battle.eventCount);
        assertTrue("the oldest event was dropped", text[1].contains(Battle.hints[46][3]));
    }
}
