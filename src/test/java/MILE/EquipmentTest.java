package MILE;

import static MILE.GameDriver.*;
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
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
        settle();
    }

    /** Lets a few frames pass. */
    static void settle() {
        int frame = GameCanvas2.frameCount;
        waitFor(5, () -> GameCanvas2.frameCount > frame + 2);
    }

    /** Like press, but held and released each for whole frames, so a slow frame loses no key. */
    static void key(int code) {
        GameCanvas2.instance.keyPressed(code);
        settle();
        GameCanvas2.instance.keyReleased(code);
        settle();
    }

    /** Like choose, with key, and giving up after a page of rows. */
    static void pick(int row) {
        waitFor(5, () -> Battle.activeSlot >= 0);
        for (int i = 0; i < 8 && Battle.activeSlot != row; i++) {
            key(Battle.activeSlot > row ? UP : DOWN);
        }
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

    static int saveVersion() throws Exception {
        RecordStore store = RecordStore.openRecordStore("8bithospv14", false);
        int version = store.getVersion();
        store.closeRecordStore();
        return version;
    }

    /** Game menu, Build, a room type, a grade, then an item of the list. */
    static void build(int typeRow, int grade, int item) {
        key(RIGHT_SOFT);
        pick(1);
        key(FIRE);
        pick(typeRow);
        key(FIRE);
        assertTrue(waitFor(2, () -> Battle.currentScreen == 135));
        pick(grade);
        key(FIRE);
        pick(item);
        key(FIRE);
        assertTrue(waitFor(2, () -> Battle.currentScreen == 30));
    }

    @Test
    public void a_buildADiagnosisRoomAndEquipIt() throws Exception {
        int saved = saveVersion();
        build(0, 0, 0);
        assertEquals("the examination desk is paid", 18000, Battle.budget);
        assertEquals("the first diagnosis cell is shown", 1, Battle.boardY);
        assertEquals(1, Battle.cellData[0][1][1]);
        assertEquals("examination desk", 1, Battle.cellSlots[0][1][0]);
        assertTrue("the game is saved", saveVersion() > saved);
    }

    @Test
    public void b_findARoom() {
        key(RIGHT_SOFT);
        pick(2);
        key(FIRE);
        pick(0);
        key(FIRE);
        assertTrue("reception shown", waitFor(2, () -> Battle.currentScreen == 30 && Battle.boardY == 0));
        key(RIGHT_SOFT);
        pick(2);
        key(FIRE);
        pick(1);
        key(FIRE);
        pick(0);
        key(FIRE);
        pick(0);
        key(FIRE);
        assertTrue("diagnosis room shown", waitFor(2, () -> Battle.currentScreen == 30 && Battle.boardY == 1));
    }

    @Test
    public void c_wornEquipmentPromptLeadsToTheRoom() {
        key(DOWN);
        key(LEFT);
        key(FIRE);
        assertEquals(0, Battle.boardY);
        onGame(() -> {
            Battle.cellSlots[0][1][1] = 11;
            Helper.tryAction(0, 1, 0, new int[71], 0, -1, 2);
        });
        assertEquals("worn-equipment prompt", 4, Helper.menuFlags);
        key(FIRE);
        assertTrue(waitFor(2, () -> Battle.currentScreen == 30 && Battle.boardY == 1 && Helper.itemCount == 0));
    }

    @Test
    public void d_repairInfoAndSell() {
        key(FIRE);
        assertEquals("equipment menu", 150, Battle.currentScreen);
        pick(1);
        key(FIRE);
        assertEquals("equipment info", 88, Battle.currentScreen);
        key(FIRE);
        assertTrue(waitFor(2, () -> Battle.currentScreen == 150));
        pick(0);
        key(FIRE);
        assertTrue("no handyman: the repair is refused with a message",
                waitFor(2, () -> Helper.itemCount > 0 && Battle.cellData[0][1][6] == 0));
        key(FIRE);
        key(FIRE);
        pick(2);
        key(FIRE);
        assertTrue(waitFor(2, () -> Battle.currentScreen == 30));
        assertEquals("half the price back", 19000, Battle.budget);
        assertEquals("the room is empty", 0, Battle.cellData[0][1][1]);
    }
}
