/*
 * Serves as the MIDlet entry point: the first start launches the game thread for the display,
 * waits 100 ms and shows a 240x320 GameCanvas, and later starts and pauses forward to showNotify
 * and hideNotify.
 */
package MILE;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import MILE.GameCanvas;

public class MILEENTRY extends MIDlet {
	private static MILEENTRY instance;
	private boolean firstRun = true;
	public MILEENTRY() {
		Form f = new Form("");
	}
	protected void startApp() {
		if (firstRun) {
			instance = this;
			Thread t = GameCanvas2.instance.startThread(Display.getDisplay(this));
			System.gc();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			GameCanvas c = new GameCanvas(t, 240, 320, false, "/bw.png",3);
			Display.getDisplay(this).setCurrent(c);
			firstRun = false;
		} else {
			GameCanvas2.instance.showNotify();
		}
	}

	protected void destroyApp(boolean conditional) {
		GameCanvas2.instance = null;
		notifyDestroyed();
	}

	protected void pauseApp() {
		GameCanvas2.instance.hideNotify();
	}
	
	/**
	 * When openPortalOnExit is set, Helper.homeUrl is requested first and failures are ignored;
	 * then the app is destroyed.
	 */
	public static void exitApp() {
		if (Helper.openPortalOnExit) {
			try {
				instance.platformRequest(Helper.homeUrl);
			} catch (Exception e) {
			}
		}
		try {
			instance.destroyApp(true);
		} catch (Exception e) {
		}
		instance.notifyDestroyed();
		instance = null;
	}
}
