package MILE;

import javax.microedition.lcdui.Font;

final class LayoutMetrics {
	static final String textA = null;
	static final String textB = null;
	/**
	 * Small plain system font height plus 1 pixel of spacing. The text rows under a screen title
	 * lie one such height apart; bottomY sits two rows above 271.
	 */
	static final int fontHeight = Font.getFont(0, 0, 8).getHeight() + 1;
	static final int firstRowY = 61 + fontHeight;
	static final int thirdRowY = 61 + 3 * fontHeight;
	static final int secondRowY = 61 + 2 * fontHeight;
	static final int fourthRowY = 61 + 4 * fontHeight;
	static final int bottomY = 271 - 2 * fontHeight;
}
