package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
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
            Field midlet = MILEENTRY.class.getDeclaredField("instance");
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

    /** Presses the key until the condition holds: under load a short press can fall between frames. */
    static void pressUntil(int key, BooleanSupplier done) {
        for (int i = 0; i < 3 && !done.getAsBoolean(); i++) {
            press(key);
            waitFor(3, done);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens a row of the shown menu and waits for the screen it leads to. */
    static void open(int row, int screen) {
        int from = Battle.currentScreen;
        choose(row);
        pressUntil(FIRE, () -> Battle.currentScreen != from);
        assertTrue(waitFor(10, () -> Battle.currentScreen == screen));
    }

    /** Goes back with the right soft key and waits for the given screen. */
    static void back(int screen) {
        press(RIGHT_SOFT);
        assertTrue(waitFor(10, () -> Battle.currentScreen == screen));
    }

    /** Closes what covers the board, a message or a screen, until the board is shown alone. */
    static void toBoard() {
        for (int i = 0; i < 5 && (Battle.currentScreen != 30 || Helper.messageLineCount > 0); i++) {
            press(Battle.currentScreen == 30 ? FIRE : RIGHT_SOFT);
            waitFor(3, () -> Battle.currentScreen == 30 && Helper.messageLineCount == 0);
        }
    }

    /** From the board: the game menu. */
    static void gameMenu() {
        toBoard();
        pressUntil(RIGHT_SOFT, () -> Battle.currentScreen == 100);
    }

    /** From the board: the game menu, Staff, then the hire screen. */
    static void hireScreen() {
        gameMenu();
        open(0, 102);
        open(0, 82);
    }

    /** From the board: the game menu, Rooms, then the first diagnosis room. */
    static void diagnosisRoom() {
        gameMenu();
        open(2, 101);
        open(1, 106);
        open(0, 134);
        open(0, 30);
    }

    /** Hires the first candidate shown. */
    static void hire() {
        int count = Battle.unitCount;
        hireScreen();
        pressUntil(FIRE, () -> Battle.unitCount == count + 1 && Battle.currentScreen == 30);
    }

    /** Picks the staff member on the board and a row of the staff menu. */
    static void staffMenu(int unit, int row) {
        toBoard();
        for (int i = 0; i < Battle.roomTargetCount && Battle.roomTargets[Battle.roomTargetIndex][1] != unit; i++) {
            press(RIGHT);
        }
        pressUntil(FIRE, () -> Battle.currentScreen == 151);
        assertEquals(unit, Battle.selectedTarget);
        choose(row);
        pressUntil(FIRE, () -> Battle.currentScreen != 151);
    }

    /** Marks two staff members as a pair, as the board does, with one personality so they link. */
    static void pair(int a, int b) {
        onGame(() -> {
            Battle.units[a][36] = Battle.units[b][36];
            Battle.units[a][60] = b;
            Battle.units[b][60] = a;
        });
        toBoard();
        assertTrue(waitFor(5, () -> Battle.isLinked(a) && Battle.getLinkedUnit(a) == b));
    }

    /** The table of the menu shown on the given screen, or null. */
    static int[][] menu(int screen) {
        for (int[][] m : Battle.menuStages) if (m[0][1] == screen) return m;
        return null;
    }

    /** The struck-rows mask of a menu screen. */
    static int mask(int screen) {
        return menu(screen)[0][4];
    }

    /** Whether the first music track is playing. */
    static boolean musicPlaying() throws Exception {
        Field f = Helper.class.getDeclaredField("musicTracks");
        f.setAccessible(true);
        Player p = ((MidiPlayer[]) f.get(null))[0].player;
        return p != null && p.getState() == Player.STARTED;
    }

    /** Waits up to two seconds for the music to play (on) or not, and tells whether it came so. */
    static boolean music(boolean on) {
        return waitFor(2, () -> { try { return musicPlaying() == on; } catch (Exception e) { return false; } });
    }

    /** The game state as the save writes it. */
    static byte[] write() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Battle.writeState(new DataOutputStream(out));
        return out.toByteArray();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
