package MILE;

import javax.microedition.lcdui.Image;

/**
 * Image asset container — wraps a MIDP Image with its pixel dimensions.
 * Created by GameCanvas2.loadImage().
 */
public final class SpriteImage {
	/** Pixel dimensions for clipping calculations. */
	int width;
	/**
	 * Copied from the Image in loadImage.
	 */
	int height;

	/** The actual drawable image data. */
	Image image;
}
