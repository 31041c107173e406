/*
 * Runs the game on a Canvas: its thread calls Battle.initGame once and then loops until stopped is
 * set, finishing with MILEENTRY.exitApp. Each outer pass calls Battle.updateState, then paints
 * frames at most every 1000/frameRate ms until frameDone becomes true. paint stores its Graphics
 * in the static graphics field and calls Battle.update, so DrawUtil, which reads graphics, the
 * clip bounds and the offsets, draws only while a paint runs. Key and pointer callbacks set or
 * clear bits in keys, and each frame the loop copies keys into currentKeys and newKeys. It also
 * loads images, resources and MIDI, builds text styles, and saves or loads Battle state as one RMS
 * record.
 */
package MILE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main game canvas. Owns the render thread, input handling,
 * and RMS save/load. Delegates game logic and drawing to Battle.
 *
 * Portrait 240x320. All touch coordinates are in this space.
 */
final class GameCanvas2
extends Canvas
implements Runnable {

    // Singleton
    static GameCanvas2 instance = new GameCanvas2();

    /**
     * Created once by startThread and run by whoever starts it.
     */
    private volatile Thread thread = null;
    static boolean stopped = false;
    /**
     * Reset to false before each batch of frames; the frame loop in run repeats until it turns
     * true.
     */
    static boolean frameDone = false;
    /**
     * Frames are at least 1000 / 15 = 66 ms apart.
     */
    static int frameRate = 15;
    /**
     * Shared text that measureText and DrawUtil.drawText read.
     */
    static StringBuffer textBuffer = new StringBuffer(128);
    /**
     * Increases by one for each painted frame.
     */
    static int frameCount = 0;
    private Display display;
    public int loadingStepsDone = 0;
    /**
     * State of nextRandom's generator.
     */
    private static int seed = 564356;

    /**
     * Valid only during paint, where it is assigned from the paint argument.
     */
    static Graphics graphics;
    /**
     * Running estimate of loaded image memory at two bytes per pixel.
     */
    private static int imageMemory = 0;

    // Clip region and drawing offset
    static int clipLeft   = 0;
    /**
     * Clip bounds are half-open: a pixel at x = clipRight lies outside.
     */
    static int clipTop    = 0;
    static int clipRight  = 240;
    static int clipBottom = 320;
    /**
     * Camera offset added to the coordinates given to DrawUtil's sprite, image, line and rectangle
     * methods.
     */
    static int offsetX    = 0;
    static int offsetY    = 0;

    // Input state
    private static int keys = 0;
    /**
     * Snapshot of currentKeys from the previous frame.
     */
    private static int previousKeys = 0;
    static int currentKeys = 0;
    /**
     * Bits down this frame but not the last: previous 0b0001 and current 0b0011 give 0b0010.
     */
    static int newKeys = 0;

    // Key bitmasks
    private static int KEY_POUND   = 8388608;
    private static int KEY_STAR    = 4194304;
    private static int KEY_NUM0    = 2097152;
    private static int KEY_SOFT_LEFT = 32;

    // RMS
    private static int recordId = 1;
    /**
     * When false, playMidi returns without playing.
     */
    static boolean soundEnabled = true;

    /** True on devices where key code -6 reports game action DOWN. */
    private boolean leftSoftAsDown;

    public GameCanvas2() {
        this.setFullScreenMode(true);

        // Some devices report game action DOWN for key code -6; remember it
        // so translateKey() maps -6 the same way
        try {
            // getGameAction throws IllegalArgumentException for a code the device does not know.
            // The catch then leaves leftSoftAsDown false and construction continues.
            if (super.getGameAction(-6) ==
                    Canvas.DOWN) {
                // translateKey then turns code -6 into DOWN instead of the left soft key.
                leftSoftAsDown = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.setFullScreenMode(true);
    }

    // -----------------------------------------------------------------------
    // Thread management
    // -----------------------------------------------------------------------

    public final Thread startThread(Display display) {
        // A repeat call reuses the same thread; the caller still has to call start().
        if (thread == null) {
            thread = new Thread(this);
        }

        // run reads this display, so startThread must precede starting the thread.
        this.display = display;
        return thread;
    }

    protected final void showNotify() {
        // The command codes 2 here and 1 in hideNotify are values Battle.handleCommand
        // distinguishes.
        Battle.handleCommand(2);
    }

    protected final void hideNotify() {
        Battle.handleCommand(1);
        // Release events may not arrive while hidden, so all key state is cleared to keep a held
        // key from staying down.
        keys = 0;
        previousKeys = 0;
        newKeys = 0;
        currentKeys = 0;
    }

    /**
     * Render loop at frameRate fps.
     * Input polling runs at frame rate.
     */
    public final void run() {
        // Makes this canvas the visible screen before the first frame.
        display.setCurrent(instance);
        long lastFrameTime = 0L;

        Battle.initGame();

        while (!stopped) {
            Battle.updateState();

            frameDone = false;
            // Zeroing the timestamp makes the first frame of each batch paint at once.
            lastFrameTime = 0L;

            while (!frameDone) {
                long now = System.currentTimeMillis();

                // Example: with frameRate 15, a frame paints only when more than 66 ms have passed
                // since the last one.
                if (now - lastFrameTime > 1000 / frameRate) {
                    // Input is sampled once per painted frame, so currentKeys and newKeys stay
                    // fixed throughout that paint.
                    previousKeys = currentKeys;
                    currentKeys = keys;
                    newKeys = currentKeys & ~previousKeys;
                    lastFrameTime = now;

                    this.repaint();
                    // Blocks until paint has finished, so the frame is complete before the sleep.
                    this.serviceRepaints();

                    try {
                        // Together with the 50 ms waits below, this can space frames more than 66
                        // ms apart.
                        Thread.sleep(20);
                    } catch (Exception e) {
                        // ignore
                    }

                    Thread.yield();
                    frameCount++;
                } else {
                    try {
                        // Not yet time for a frame; waits before checking the clock again.
                        Thread.sleep(50);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }

        MILEENTRY.exitApp();
    }

    /** Delegates to Battle.update() — all rendering handled there. */
    protected final void paint(Graphics g) {
        // Publishes the Graphics for DrawUtil before any drawing happens.
        graphics = g;
        // Cleared each frame before Battle.update draws.
        Helper.showPageNumber = false;
        Battle.update();
    }

    // -----------------------------------------------------------------------
    // Utility
    // -----------------------------------------------------------------------

    // Linear congruential generator
    static int nextRandom() {
        // int overflow wraps in Java, which keeps the generator cycling.
        seed = seed * 1103515245 + 12345;
        // seed can be negative after wrapping, and division truncates toward zero, so results
        // range from -32767 to 32767.
        return seed / 65536 % 32768;
    }

    /** Paints a frame now, from the game thread. */
    static void refresh() {
        // Same synchronous repaint as the run loop, for drawing from the game thread between
        // frames.
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * For Integer.MIN_VALUE the negation overflows and the value returned is still negative.
     */
    static int abs(int a) {
        if (a < 0) return -a;
        return a;
    }

    // -----------------------------------------------------------------------
    // Resources
    // -----------------------------------------------------------------------

    static SpriteImage loadImage(String name) {
        SpriteImage entry = new SpriteImage();
        try {
            // ".png" is appended, so name is given without an extension.
            entry.image = Image.createImage(new StringBuffer().append(
                    name).append(".png").toString());
            entry.width = entry.image.getWidth();
            entry.height = entry.image.getHeight();
            // Multiplies first, then shifts: a 32x16 image adds 512 << 1 = 1024.
            imageMemory += entry.width * entry.height << 1;
            return entry;
        }
        catch (Exception e) {
            System.out.println(new StringBuffer().append(
                    "Failed to load image: ").append(name).append(".png").toString());
            // Callers receive null; DrawUtil's image methods return early on a null image.
            return null;
        }
    }

    // -----------------------------------------------------------------------
    // View
    // -----------------------------------------------------------------------

    static void resetView(int clipLeftX, int clipTopY, int clipRightX, int clipBottomY, int clipX, int clipY) {
        // The clip always spans the full 240-pixel width and runs vertically from clipTopY to clipBottomY.
        // Drawing offsets return to zero.
        clipLeft   = 0;
        // DrawUtil clamps every shape against these bounds on later draws.
        clipTop    = clipTopY;
        clipRight  = 240;
        clipBottom = clipBottomY;
        offsetX    = 0;
        offsetY    = 0;
    }

    // -----------------------------------------------------------------------
    // Input (pointer/touch)
    // -----------------------------------------------------------------------

    /** Touches in the bottom-left and bottom-right corners press the soft key bits. */
    protected final void pointerPressed(int x, int y) {
        // Bounds are strict, so y must be 298 to 319 and x 1 to 79; a touch at x 80 to 160 sets
        // nothing.
        if (x > 0 && x < 80 && y > 297 && y < 320)
            keys |= KEY_SOFT_LEFT;
        // Bit 64 is the same bit the right soft key sets in keyPressed.
        if (x > 160 && x < 240 && y > 297 && y < 320)
            keys |= 64;
    }

    /** Release the soft key bits. */
    protected final void pointerReleased(int x, int y) {
        if (x > 0 && x < 80 && y > 297 && y < 320)
            keys &= ~KEY_SOFT_LEFT;
        if (x > 160 && x < 240 && y > 297 && y < 320)
            keys &= ~64;
    }

    // -----------------------------------------------------------------------
    // Input (key)
    // -----------------------------------------------------------------------

    protected final void keyPressed(int keyCode) {
        // Game actions give the direction and fire bits 1 to 16; digit, star and pound codes give
        // bits 12 to 23. A code that matches no case, including the clear key's -8, changes
        // nothing.
        switch (translateKey(keyCode)) {
            case Canvas.UP:
                keys |= 1;
                break;
            case Canvas.LEFT:
                keys |= 4;
                break;
            case Canvas.RIGHT:
                keys |= 8;
                break;
            case Canvas.DOWN:
                keys |= 2;
                break;
            case Canvas.FIRE:
                keys |= 16;
                break;
            // Covers raw codes -6, -21 and 21 after translateKey, unless -6 was remapped to DOWN.
            case -6:
                keys |= KEY_SOFT_LEFT;
                break;
            case -7:
                keys |= 64;
                break;
            case Canvas.KEY_NUM0:
                keys |= KEY_NUM0;
                break;
            case Canvas.KEY_NUM1:
                keys |= 4096;
                break;
            case Canvas.KEY_NUM2:
                keys |= 8192;
                break;
            case Canvas.KEY_NUM3:
                keys |= 16384;
                break;
            case Canvas.KEY_NUM4:
                keys |= 32768;
                break;
            case Canvas.KEY_NUM5:
                keys |= 65536;
                break;
            case Canvas.KEY_NUM6:
                keys |= 131072;
                break;
            case Canvas.KEY_NUM7:
                keys |= 262144;
                break;
            case Canvas.KEY_NUM8:
                keys |= 524288;
                break;
            case Canvas.KEY_NUM9:
                keys |= 1048576;
                break;
            case Canvas.KEY_POUND:
                keys |= KEY_POUND;
                break;
            case Canvas.KEY_STAR:
                keys |= KEY_STAR;
        }
    }

    protected final void keyReleased(int keyCode) {
        // Clears exactly the bit keyPressed sets for the same translated code.
        switch (translateKey(keyCode)) {
            case Canvas.UP:
                keys &= ~1;
                break;
            case Canvas.LEFT:
                keys &= ~4;
                break;
            case Canvas.RIGHT:
                keys &= ~8;
                break;
            case Canvas.DOWN:
                keys &= ~2;
                break;
            case Canvas.FIRE:
                keys &= ~16;
                break;
            case -6:
                keys &= ~KEY_SOFT_LEFT;
                break;
            case -7:
                keys &= ~64;
                break;
            case Canvas.KEY_NUM0:
                keys &= ~KEY_NUM0;
                break;
            case Canvas.KEY_NUM1:
                keys &= ~4096;
                break;
            case Canvas.KEY_NUM2:
                keys &= ~8192;
                break;
            case Canvas.KEY_NUM3:
                keys &= ~16384;
                break;
            case Canvas.KEY_NUM4:
                keys &= ~32768;
                break;
            case Canvas.KEY_NUM5:
                keys &= ~65536;
                break;
            case Canvas.KEY_NUM6:
                keys &= ~131072;
                break;
            case Canvas.KEY_NUM7:
                keys &= ~262144;
                break;
            case Canvas.KEY_NUM8:
                keys &= ~524288;
                break;
            case Canvas.KEY_NUM9:
                keys &= ~1048576;
                break;
            case Canvas.KEY_POUND:
                keys &= ~KEY_POUND;
                break;
            case Canvas.KEY_STAR:
                keys &= ~KEY_STAR;
        }
    }

    // -----------------------------------------------------------------------
    // Resource I/O
    // -----------------------------------------------------------------------

    static int readResource(String name, byte[] dest) {
        int bytesRead = 0;
        int total = 0;
        try {
            // A missing resource gives a null stream; the first read then throws, and the catch
            // returns 0.
            DataInputStream istream = new DataInputStream(openResource(name));
            do {
                // read may return fewer bytes than asked, so the loop continues until end of
                // stream or until dest is full.
                bytesRead = istream.read(dest, total, dest.length - total);
                if (bytesRead != -1) {
                    total += bytesRead;
                }
            } while (bytesRead != -1 && total < dest.length);
            istream.close();
        } catch (Exception ex) {
            // read failed — return what we have
        }
        // Byte count copied into dest; with an empty dest the loop runs once and returns 0.
        return total;
    }

    static InputStream openResource(String name) {
        // Resource names resolve against this class.
        return instance.getClass().getResourceAsStream(name);
    }

    // -----------------------------------------------------------------------
    // Save / Load (RMS)
    // -----------------------------------------------------------------------

    static boolean loadState(String name) {
        RecordStore store = null;
        try {
            // Passing false means a missing store throws and the catch skips loading.
            store = RecordStore.openRecordStore(name, false);
            store.getNumRecords();
            store.getSizeAvailable();

            byte[] recordData;
            if ((recordData = store.getRecord(recordId)) != null) {
                try {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordData));
                    // Battle.loadState reads fields in the order Battle.writeState wrote them.
                    Battle.loadState(dis);
                    dis.close();
                } catch (IOException ex) {
                    // ignore unreadable record
                }
            }
        } catch (Exception ex) {
            // ignore
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException ex) {
                // ignore
            }
        }

        // Returns true on every path, whether or not anything was loaded.
        return true;
    }

    static boolean saveState(String name) {
        RecordStore store = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        // With recordId -1 the old store is deleted first, so the write below begins from an empty
        // store.
        if (recordId == -1) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreException ex) {
                // ignore
            }
        }

        try {
            byte[] data;
            try {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                // State is serialized to a byte array before the store is opened; a write error
                // becomes a RecordStoreException and saves nothing.
                Battle.writeState(dos);
                data = baos.toByteArray();
                dos.close();
            } catch (IOException ex) {
                throw new RecordStoreException();
            }

            try {
                // Passing true creates the store when it does not exist yet.
                store = RecordStore.openRecordStore(name, true);
            } catch (RecordStoreException ex) {
                // Without a store there is nothing to write to; the outer catch skips the write.
                throw ex;
            }

            int saveSlot;
            // A recordId of -1 falls back to slot 1.
            if ((saveSlot = recordId) == -1) {
                saveSlot = 1;
            }

            try {
                store.setRecord(saveSlot, data, 0, data.length);
            } catch (RecordStoreException ex) {
                // setRecord fails on a new store that has no record 1 yet; addRecord then creates
                // it, and the first record in a store gets ID 1.
                store.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException ex) {
            // ignore
        }

        // Closed after the catch, so a failed addRecord does not leave the store open.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException ex) {
                // ignore
            }
        }
        // Returns true on every path, even when nothing was written.
        return true;
    }

    // -----------------------------------------------------------------------
    // MIDI
    // -----------------------------------------------------------------------

    static MidiPlayer loadMidi(String name) {
        MidiPlayer music = new MidiPlayer();
        music.resourceName = name;
        // The object is returned even when loading fails, in which case player stays null.
        music.load();
        return music;
    }

    static boolean playMidi(MidiPlayer music, int loopCount) {
        if (!soundEnabled)
            return false;
        if (music == null)
            return false;
        // The result is false on every path and does not report whether playback began.
        music.play(loopCount);
        return false;
    }

    static boolean stopMidi(MidiPlayer music) {
        if (music == null)
            return false;
        if (music.player == null)
            return false;
        // Returns true whenever a player exists, whatever state it was in.
        music.stop();
        return true;
    }

    // -----------------------------------------------------------------------
    // Text
    // -----------------------------------------------------------------------

    static TextStyle createTextStyle(int type) {
        TextStyle style = new TextStyle();
        switch (type) {
            case 0:
                style.color = 0;
                // Face 0 is FACE_SYSTEM, style 0 is STYLE_PLAIN and size 8 is SIZE_SMALL.
                style.font = Font.getFont(0, 0, 8);
                break;
            case 4:
                // 255 << 16 is 0xFF0000, pure red.
                style.color = 255 << 16;
                style.font = Font.getFont(0, 0, 8);
                break;
            case 1:
                style.color = 51;
                style.font = Font.getFont(0, 0, 8);
                break;
            case 2:
                style.color = 0;
                style.font = Font.getFont(0, 0, 8);
                break;
            case 3:
                style.color = 0;
                style.font = Font.getFont(0, 0, 8);
                break;
            case 5:
                style.color = 14527044;
                // Style 1 is STYLE_BOLD.
                style.font = Font.getFont(0, 1, 8);
            default:
                break;
        }
        // Any type outside 0 to 5 leaves font null, so this line throws NullPointerException.
        style.height = style.font.getHeight();
        return style;
    }

    static int measureText(TextStyle style) {
        // Measures the shared textBuffer, not a string argument.
        return style.font.stringWidth(textBuffer.toString());
    }

    static int countSpaces(StringBuffer str) {
        int count = 0;
        // Counts ' ' characters only: "a b c" gives 2.
        for (int i = str.length() - 1; i >= 0; i--) {
            if (str.charAt(i) == ' ')
                count++;
        }
        return count;
    }

    // -----------------------------------------------------------------------
    // Private helpers
    // -----------------------------------------------------------------------

    private int translateKey(int keyCode) {
        switch (keyCode) {
            case -6:
                // Only when the constructor saw -6 reported as DOWN.
                if (leftSoftAsDown) return Canvas.DOWN;
                return -6;

            case -21:
            case 21:
                // Alternate codes for the left soft key all become -6, which keyPressed maps to
                // KEY_SOFT_LEFT.
                return -6; // Left soft key

            case -7:
            case -22:
            case 22:
                return -7; // Right soft key

            case -8:
            case -11:
                // The clear key is normalized to -8, which keyPressed and keyReleased do not
                // handle.
                return -8; // Clear key

            // Keypad digits, star and pound pass through unchanged
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 42:
            case 35:
                // These codes equal Canvas.KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND, so they
                // are kept instead of being turned into game actions.
                return keyCode;

            default:
                // Keys with no game action give 0, which matches no case in keyPressed.
                return super.getGameAction(keyCode);
        }
    }
}
