package MILE;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash canvas shown while the game starts. It draws one image and starts the game thread once
 * it has been painted, so that GameCanvas2.run, which makes the game canvas current, comes after it.
 */
final class GameCanvas
extends Canvas {

    private Thread thread;
    private int width;
    private int height;
    private Image image;
    private int anchor;

    public GameCanvas(Thread thread, int width, int height, boolean fullScreen, String name, int anchor) {
        this.thread = thread;
        this.width = width;
        this.height = height;
        this.anchor = anchor;
        this.setFullScreenMode(fullScreen);
        try {
            image = Image.createImage(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (image != null) {
            g.drawImage(image, width >> 1, height >> 1, anchor);
        }
        // The thread is started once, after the splash has been drawn.
        if (thread != null) {
            Thread t = thread;
            thread = null;
            t.start();
        }
    }
}
