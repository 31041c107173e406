package MILE;

import javax.microedition.lcdui.Font;

/**
 * Font, color and line height for one kind of text.
 * Created by GameCanvas2.createTextStyle().
 */
final class TextStyle {

	/** Font for text rendering. */
	Font font;

	/** Text color (RGB). */
	int color;

	/** Line height for multi-line layout. */
	int height;

	/** Horizontal alignment: 0 left, 1 centered, 2 right. */
	static int alignment = 0;
}
