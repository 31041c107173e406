package MILE;

import static MILE.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rating: level thresholds and their messages; achievements, their points and news. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RatingTest {
    @BeforeClass
    public static void newHospital() {
        toMainMenu(false);
        newGame(false);
    }

    /** Runs the code on the game thread and tells whether it logged an event of this type and payload last. */
    static boolean logs(Runnable code, int type, int payload) {
        boolean[] logged = new boolean[1];
        onGame(() -> {
            code.run();
            logged[0] = Battle.eventBuffer[Battle.eventBufferLength - 2] == type
                    && Battle.eventBuffer[Battle.eventBufferLength - 1] == payload;
        });
        return logged[0];
    }

    @Test
    public void a_levelThresholds() {
        onGame(() -> Battle.addScore(4999, 0));
        assertEquals(0, Battle.levelIndex);
        assertTrue(logs(() -> Battle.addScore(1, 0), 8192, 174));
        assertEquals(1, Battle.levelIndex);
        // Level 3 brings better equipment, with its own message.
        assertTrue(logs(() -> Battle.addScore(15000, 0), 8192, 185));
        assertEquals(3, Battle.levelIndex);
        // A fall of the rating keeps the level of the best score.
        onGame(() -> Battle.addScore(-10000, 0));
        assertEquals(3, Battle.levelIndex);
    }

    @Test
    public void b_achievements() {
        int rating = Battle.hospitalRating;
        assertTrue(logs(() -> Battle.earnMoney(500000 - Battle.budget), 524288, 5));
        assertEquals(rating + 5000, Battle.hospitalRating);
        onGame(() -> Battle.earnMoney(1));
        assertEquals("once only", rating + 5000, Battle.hospitalRating);
        onGame(() -> Battle.addScore(110000, 0));
        assertTrue("best score 110000", Battle.achieved[9]);
        assertTrue("all ten", logs(() -> {
            for (int n = 0; n < 10; n++) {
                Battle.unlockAchievement(n);
            }
        }, 8192, 62));
    }
}
