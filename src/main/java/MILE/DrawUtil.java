/*
 * Draws sprite regions, whole images, lines, rectangles and text onto GameCanvas2.graphics, which
 * GameCanvas2.paint stores just before it calls Battle.update. The sprite, image and rectangle
 * methods add the camera offset GameCanvas2.offsetX/offsetY to their coordinates. They then narrow
 * the device clip to the part of the shape inside the half-open area clipLeft..clipRight by
 * clipTop..clipBottom, so no pixels land outside it. drawLine clips to that whole area, while
 * drawText ignores the offset and clips to the full 240x320 screen.
 */
package MILE;

public final class DrawUtil {

	// Singleton
	static DrawUtil instance = new DrawUtil();

	/** Draw a rectangular region of an image — used for sprite sheets. */
	static void drawSpriteRegion(SpriteImage image, int screenX, int screenY, int regionWidth, int regionHeight, int sheetX, int sheetY, int flags) {
		// A zero or negative size draws nothing.
		if (regionWidth <= 0)
			return;
		if (regionHeight <= 0)
			return;

		// Holds a Sprite TRANS_ constant passed to drawRegion.
		int transform = 0;
		// Starts true and is cleared by any overlap test below.
		boolean offScreen = true;
		int drawX = screenX + GameCanvas2.offsetX;
		int drawY = screenY + GameCanvas2.offsetY;

		if (image == null)
			return;
		if (image.image == null)
			return;
		// Bit 0 selects TRANS_MIRROR (2), a horizontal flip.
		if ((flags & 0x1) == 1) {
			transform = 2;
		}
		// Bit 1 alone gives TRANS_MIRROR_ROT180 (1), a vertical flip; with bit 0 it gives
		// TRANS_ROT180 (3), flipping both ways.
		if ((flags & 0x2) == 2) {
			transform |= 1;
		}
		// Skip drawing when no corner of the region lies inside the clip area
		if (drawX >= GameCanvas2.clipLeft && drawX < GameCanvas2.clipRight
				&& drawY >= GameCanvas2.clipTop && drawY < GameCanvas2.clipBottom)
			offScreen = false;
		// Corners use x + width and y + height, one past the last pixel.
		if (drawX + regionWidth >= GameCanvas2.clipLeft
				&& drawX + regionWidth < GameCanvas2.clipRight
				&& drawY + regionHeight >= GameCanvas2.clipTop
				&& drawY + regionHeight < GameCanvas2.clipBottom)
			offScreen = false;
		// Lower-left corner test.
		if (drawX >= GameCanvas2.clipLeft && drawX < GameCanvas2.clipRight
				&& drawY + regionHeight >= GameCanvas2.clipTop & drawY + regionHeight < GameCanvas2.clipBottom)
			offScreen = false;
		// Upper-right corner test.
		if (drawX + regionWidth >= GameCanvas2.clipLeft &&
				drawX + regionWidth < GameCanvas2.clipRight
				&& drawY >= GameCanvas2.clipTop && drawY < GameCanvas2.clipBottom)
			offScreen = false;
		// A region with every corner outside still spans the clip: drawX -10 with width 260
		// against 0..240.
		if (drawX < GameCanvas2.clipRight && drawX + regionWidth > GameCanvas2.clipLeft
				&& drawY < GameCanvas2.clipBottom && drawY + regionHeight > GameCanvas2.clipTop)
			offScreen = false;

		if (offScreen) {
			return;
		}

		int clipX = drawX;
		int clipY = drawY;
		int clipWidth = regionWidth;
		int clipHeight = regionHeight;

		// Example: drawX -10, width 50 and clipLeft 0 leave clipWidth 40 starting at clipX 0.
		if (clipX < GameCanvas2.clipLeft) {
			clipWidth -= GameCanvas2.abs(clipX - GameCanvas2.clipLeft);
			clipX = GameCanvas2.clipLeft;
		}

		if (clipY < GameCanvas2.clipTop) {
			clipHeight -= GameCanvas2.abs(clipY - GameCanvas2.clipTop);
			clipY = GameCanvas2.clipTop;
		}

		// Example: clipX 200 and width 60 against clipRight 240 shrink clipWidth to 40.
		if (clipX + clipWidth >= GameCanvas2.clipRight) {
			clipWidth = GameCanvas2.clipRight - clipX;
		}

		// A region starting right of clipRight gives a negative width here, so it is floored to an
		// empty clip.
		if (clipWidth < 0) {
			clipWidth = 0;
		}

		if (clipY + clipHeight >= GameCanvas2.clipBottom) {
			clipHeight = GameCanvas2.clipBottom - clipY;
		}

		if (clipHeight < 0) {
			clipHeight = 0;
		}

		// clipRect intersects with the clip just set, so both calls leave exactly this rectangle.
		GameCanvas2.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		GameCanvas2.graphics.clipRect(clipX, clipY, clipWidth, clipHeight);

		try {
			// The whole region is drawn at the unclipped position with anchor 20 (TOP | LEFT); the
			// device clip trims what falls outside.
			GameCanvas2.graphics.drawRegion(image.image, sheetX, sheetY, regionWidth, regionHeight, transform, drawX, drawY, 20);
		}
		catch (Exception e) {
			// drawRegion throws IllegalArgumentException when the source rectangle reaches past
			// the image, so such a call draws nothing.
			return;
		}
	}

	/** Draw a full image at position with clipping and camera offset. */
	static void drawImage(SpriteImage image, int screenX, int screenY) {
		if (image == null)
			return;
		if (image.image == null)
			return;

		int drawX = screenX + GameCanvas2.offsetX;
		int drawY = screenY + GameCanvas2.offsetY;

		int clipX = drawX;
		int clipY = drawY;
		// There is no off-screen test here: an image wholly outside ends with a zero-size clip,
		// e.g. drawX 300 gives clipWidth 240 - 300 = -60, floored to 0.
		int clipWidth = image.width;
		int clipHeight = image.height;

		if (clipX < GameCanvas2.clipLeft) {
			clipWidth -= GameCanvas2.abs(clipX - GameCanvas2.clipLeft);
			clipX = GameCanvas2.clipLeft;
		}

		if (clipY < GameCanvas2.clipTop) {
			clipHeight -= GameCanvas2.abs(clipY - GameCanvas2.clipTop);
			clipY = GameCanvas2.clipTop;
		}

		if (clipX + clipWidth >= GameCanvas2.clipRight) {
			clipWidth = GameCanvas2.clipRight - clipX;
		}

		if (clipWidth < 0) {
			clipWidth = 0;
		}

		if (clipY + clipHeight >= GameCanvas2.clipBottom) {
			clipHeight = GameCanvas2.clipBottom - clipY;
		}

		if (clipHeight < 0) {
			clipHeight = 0;
		}

		GameCanvas2.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		GameCanvas2.graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
		// Anchor 0 is taken by MIDP as TOP | LEFT.
		GameCanvas2.graphics.drawImage(image.image, drawX, drawY, 0);
	}

	/** Draw a line between two points. */
	static void drawLine(int x1, int y1, int x2, int y2, int color) {
		int startX = x1 + GameCanvas2.offsetX;
		int startY = y1 + GameCanvas2.offsetY;
		int endX = x2 + GameCanvas2.offsetX;
		int endY = y2 + GameCanvas2.offsetY;

		// The endpoints are not clamped; the clip set to the whole area trims the line.
		GameCanvas2.graphics.setClip(GameCanvas2.clipLeft, GameCanvas2.clipTop, GameCanvas2.clipRight - GameCanvas2.clipLeft, GameCanvas2.clipBottom - GameCanvas2.clipTop);
		GameCanvas2.graphics.clipRect(GameCanvas2.clipLeft, GameCanvas2.clipTop, GameCanvas2.clipRight - GameCanvas2.clipLeft, GameCanvas2.clipBottom - GameCanvas2.clipTop);
		GameCanvas2.graphics.setColor(color);
		GameCanvas2.graphics.drawLine(startX, startY, endX, endY);
	}

	/** Draw a rectangle outline. */
	static void drawRect(int screenX, int screenY, int width, int height, int color) {
		int drawX = screenX + GameCanvas2.offsetX;
		int drawY = screenY + GameCanvas2.offsetY;

		int clipX = drawX;
		int clipY = drawY;
		int clipWidth = width;
		int clipHeight = height;

		if (clipX < GameCanvas2.clipLeft) {
			clipWidth -= GameCanvas2.abs(clipX - GameCanvas2.clipLeft);
			clipX = GameCanvas2.clipLeft;
		}

		if (clipY < GameCanvas2.clipTop) {
			clipHeight -= GameCanvas2.abs(clipY - GameCanvas2.clipTop);
			clipY = GameCanvas2.clipTop;
		}

		if (clipX + clipWidth >= GameCanvas2.clipRight) {
			clipWidth = GameCanvas2.clipRight - clipX;
		}

		if (clipWidth < 0) {
			clipWidth = 0;
		}

		if (clipY + clipHeight >= GameCanvas2.clipBottom) {
			clipHeight = GameCanvas2.clipBottom - clipY;
		}

		if (clipHeight < 0) {
			clipHeight = 0;
		}

		GameCanvas2.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		GameCanvas2.graphics.setColor(color);
		// The outline follows the clipped rectangle, so a side cut by the clip area is drawn along
		// the clip edge. MIDP drawRect covers width + 1 pixels, so width 10 is passed as 9 to stay
		// 10 pixels wide.
		GameCanvas2.graphics.drawRect(clipX, clipY, clipWidth - 1, clipHeight - 1);
	}

	/** Draw a filled rectangle. */
	static void fillRect(int screenX, int screenY, int width, int height, int color) {
		int drawX = screenX + GameCanvas2.offsetX;
		int drawY = screenY + GameCanvas2.offsetY;

		int clipX = drawX;
		int clipY = drawY;
		int clipWidth = width;
		int clipHeight = height;

		if (clipX < GameCanvas2.clipLeft) {
			clipWidth -= GameCanvas2.abs(clipX - GameCanvas2.clipLeft);
			clipX = GameCanvas2.clipLeft;
		}

		if (clipY < GameCanvas2.clipTop) {
			clipHeight -= GameCanvas2.abs(clipY - GameCanvas2.clipTop);
			clipY = GameCanvas2.clipTop;
		}

		if (clipX + clipWidth >= GameCanvas2.clipRight) {
			clipWidth = GameCanvas2.clipRight - clipX;
		}

		if (clipWidth < 0) {
			clipWidth = 0;
		}

		if (clipY + clipHeight >= GameCanvas2.clipBottom) {
			clipHeight = GameCanvas2.clipBottom - clipY;
		}

		if (clipHeight < 0) {
			clipHeight = 0;
		}

		GameCanvas2.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		GameCanvas2.graphics.setColor(color);
		// Fills the unclipped rectangle and relies on setClip to trim it.
		GameCanvas2.graphics.fillRect(drawX, drawY, width, height);
	}

	/** Draw the text buffer with the style's font, color and alignment. Returns the text width. */
	static int drawText(TextStyle style, int screenX, int screenY) {
		// A null style draws nothing and reports width 0.
		if (style == null)
			return 0;

		int drawX = screenX;

		// Measures GameCanvas2.textBuffer, so the caller must fill that buffer before calling.
		int textWidth = GameCanvas2.measureText(style);

		// Alignment is a static shared by every style, so it stays in force for later calls until
		// changed.
		if (TextStyle.alignment != 0) {

			if (TextStyle.alignment == 1) {
				// Example: width 100 centered at x 120 starts at x 70.
				drawX -= textWidth >> 1;
			} else if (TextStyle.alignment == 2) {
				drawX -= textWidth;
			}
		}

		// Text ignores the camera offset and the clip area and may draw anywhere on the 240x320
		// screen.
		GameCanvas2.graphics.setClip(0, 0, 240, 320);
		GameCanvas2.graphics.setColor(style.color);
		GameCanvas2.graphics.setFont(style.font);
		// Anchor 0 is taken by MIDP as TOP | LEFT.
		GameCanvas2.graphics.drawString(GameCanvas2.textBuffer.toString(), drawX, screenY, 0);

		// Returns the measured width, which does not depend on alignment.
		return textWidth;
	}

}
