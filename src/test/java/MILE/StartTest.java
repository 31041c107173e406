/*
 * Starts the game and checks that screen 160 appears within a wait of 20.
 */
package MILE;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheSoundQuestion() {
        GameDriver.start();
        assertTrue("the game reaches its first menu", GameDriver.waitFor(20, () -> Battle.currentScreen == 160));
    }
}
