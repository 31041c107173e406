package MILE;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts MILEENTRY once per test JVM in MicroEmulator's headless host and drives it with key
 * presses on the game canvas, as a player would.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static boolean started;

    static synchronized void start() {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320",
                    "--appclassloader", "system", "MILE.MILEENTRY"});
        }
    }

    /** Starts the game and answers the sound question, which leads to the main menu. */
    static void toMainMenu(boolean sound) {
        start();
        waitFor(30, () -> Battle.currentScreen == 160 || Battle.currentScreen == 161);
        if (Battle.currentScreen == 160) {
            if (sound) {
                press(DOWN);
            }
            press(FIRE);
        }
        waitFor(10, () -> Battle.currentScreen == 161);
    }

    /** From the main menu: a new game, with or without the tutorial, up to the hospital view. */
    static void newGame(boolean tutorial) {
        choose(1);
        press(FIRE);
        if (Battle.currentScreen == 165) {
            press(FIRE);
        }
        waitFor(5, () -> Battle.currentScreen == 166);
        if (!tutorial) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(30, () -> Battle.currentScreen == 30);
    }

    /** Moves the marker of the shown menu to the given row. */
    static void choose(int row) {
        waitFor(5, () -> Battle.activeSlot >= 0);
        for (int i = 0; i < 20 && Battle.activeSlot > row; i++) {
            press(UP);
        }
        for (int i = 0; i < 20 && Battle.activeSlot < row; i++) {
            press(DOWN);
        }
    }

    /** Waits up to the given seconds for the condition and tells whether it came true. */
    static boolean waitFor(double seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Presses and releases a key, each held until the game has drawn two frames, so it is sampled once. */
    static void press(int keyCode) {
        GameCanvas2.instance.keyPressed(keyCode);
        frames(2);
        GameCanvas2.instance.keyReleased(keyCode);
        frames(2);
    }

    /** Waits (at most ten seconds) until the game has drawn the given number of frames. */
    static void frames(int count) {
        int end = GameCanvas2.frameCount + count;
        waitFor(10, () -> GameCanvas2.frameCount >= end);
    }

    /** Runs code on the thread that paints the frames, between two frames. */
    static void onGame(Runnable code) {
        CountDownLatch done = new CountDownLatch(1);
        try {
            java.lang.reflect.Field midlet = MILEENTRY.class.getDeclaredField("instance");
            midlet.setAccessible(true);
            Display.getDisplay((MIDlet) midlet.get(null)).callSerially(() -> {
                code.run();
                done.countDown();
            });
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Game menu, Build, a room type, a grade, then an item of the list. */
    static void build(int typeRow, int grade, int item) {
        press(RIGHT_SOFT);
        choose(1);
        press(FIRE);
        choose(typeRow);
        press(FIRE);
        assertTrue(waitFor(2, () -> Battle.currentScreen == 135));
        choose(grade);
        press(FIRE);
        choose(item);
        press(FIRE);
        assertTrue(waitFor(2, () -> Battle.currentScreen == 30));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
