package MILE;

import javax.microedition.lcdui.Font;

final class LayoutMetrics {
	static final String textA = null;
	static final String textB = null;
	/**
	 * Small plain system font height plus 1 pixel of spacing. rowY1 and rowY2 are equal; bottomY
	 * sits two rows above 271.
	 */
	static final int fontHeight = Font.getFont(0, 0, 8).getHeight() + 1;
	static final int rowY1 = 61 + (fontHeight);
	static final int rowY2 = 61+(fontHeight);
	static final int rowY3 = 61 + 3*(fontHeight);
	static final int rowY4 = 61 + 2*(fontHeight);
	static final int rowY5 = 61 + 3*(fontHeight);
	static final int rowY6 = (61+4*(fontHeight));
	static final int bottomY = (271+-(2*(fontHeight)));
}
