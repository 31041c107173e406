package MILE;
import java.io.IOException;
import javax.microedition.lcdui.Image;

final class Battle
{
	static final int OFFSETS[] = { -200, -160, 0, 100, 200 };
	private static TextStyle savedFont = null;
	static TextStyle currentFont = null;
	private static TextStyle[] fonts = null;
	static String[][] labels = null;
	static String[][] hints = null;
	static char separatorChar;
	static int frameCount = 0;
	static SpriteImage cachedEntries[][] = {
	null, null, null, null, null };
	static int pageIndex;
	static int cellData[][][] = null;
	static int menuMode;
	static String[][] helpTexts = null;
	static int categoryItems[][] = null;
	static int cellStates[][][] = null;
	static int cellSlots[][][] = null;
	static int setIndex = 0;
	static int bonusIndex = 0;
	static int speed = 1;
	static int pageSize = 6;
	static int gridData[][][] = null;
	static int offsetX = 0;
	static int offsetY = 0;
	static int currentScreen = -1;
	static int pulsePhase = 0;
	static int pulseStep = 0;
	static boolean needsRedraw = false;
	static int activeSlot = 0;
	private static boolean restoreSelection = false;
	private static boolean replaying = false;
	private static int touchX = -1;
	private static int touchY = -1;
	private static boolean touchPending = false;
	private static int currentStage = -1;
	private static int firstVisible = 0;
	private static int lastVisible = 0;
	private static int[] history = new int[20];
	private static int historyDepth = -1;
	private static int maxWidth = 0;
	private static int menuHeight = 0;
	private static int menuX = 0;
	private static int menuBaseX = 0;
	static int boardTop = 0;
	static int cellTable[][][] = null;
	private static int[] savedSelections = null;
	static int candidateIndices[][] = null;
	static final int candidateRanks[] = new int[24];
	private static int[] candidateCosts = new int[24];
	static final int itemIds[] = new int[68];
	static int anchorX = 0;
	static int anchorY = 0;
	static int sliderPos = 0;
	static int sliderOrigin = 0;
	static int hitWidth = 0;
	static int hitHeight = 0;
	static int camX = 0;
	static int camY = 0;
	static int minPointer = 0;
	static int maxPointer = 0;
	static int languageColumn = 1;
	static boolean autoSelect = false;
	static boolean changed = false;
	static boolean forceRedraw = false;
	static int boardX = 0;
	static int currentSet = 0;
	static int boardY = 0;
	private static int lastCommand = 0;
	static boolean enabled = true;
	static final boolean bannerShown[] = new boolean[2];
	static boolean arrayD[] = null;
	private static int frameLimit = 60;
	private static int listY = -1;

	/**
	 * Screen 161 lazily loads its image once and then jumps to 163 without touching the history.
	 * On every other screen history must hold at least one entry, since historyDepth -1 means
	 * empty.
	 */
	static void goBack()
	{
		int cmd;
		if(currentScreen == 161)
		{
			try
			{
				if(Helper.lastImage == null)
					Helper.lastImage = Image.createImage("/last.png");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			dispatchCommand(163);
			return;
		}
		// Screen 131 discards one extra history level before replaying.
		if(currentScreen == 131)
			historyDepth--;
		// replaying is true only while the recorded command is re-dispatched.
		replaying = true;
		cmd = history[historyDepth];
		dispatchCommand(cmd);
		replaying = false;
		// Screens 160–169 get their saved selection back on the next updateMenu.
		if(currentScreen >= 160 && currentScreen < 170)
			restoreSelection = true;
	}

	/**
	 * Inclusive of both ends, e.g. min 2 and max 5 takes the value mod 4 and yields 2..5.
	 */
	static int randomRange(int min, int max)
	{
		return min + GameCanvas2.abs(GameCanvas2.nextRandom()) % ((1 + max) - min);
	}

	static int getCell(int x, int y)
	{
		// Cells are flattened with three per x column, e.g. x 2, y 1 is index 7. The board used is
		// the one chosen by boardX and boardY.
		return cellStates[boardX][boardY][y + x * 3];
	}

	static int getCellAt(int x, int y, int myId, int enId)
	{
		return cellStates[myId][enId][y + x * 3];
	}

	private static void setCell(int x, int y, int value)
	{
		cellStates[boardX][boardY][y + x * 3] = value;
	}

	private static void setCellAt(int x, int y, int value, int myId, int enId)
	{
		cellStates[myId][enId][y + x * 3] = value;
	}

	static boolean hasFlag(int flag)
	{
		if((GameCanvas2.newKeys & flag) != 0)
			return true;
		else
			return false;
	}

	static void setFont(int index)
	{
		currentFont = fonts[index - 1];
	}

	private static void drawLabel(int idx, int x, int y)
	{
		GameUtil.instance.loadLabel(idx);
		DrawUtil.drawText(currentFont, x, y);
	}

	static void drawItems(int menuId, int x, int y)
	{
		TextStyle.alignment = 1;
		for(int i = 0; i < labels[menuId].length; i++)
		{
			GameUtil.formatText(menuId, i);
			DrawUtil.drawText(currentFont, 120, y);
			y += currentFont.height;
		}
	}

	private static void initListY()
	{
		// listY is computed once and then kept for every later draw.
		if(listY == -1 && listY == -1)
		{
			listY = centerOffset() + 6;
		}
	}

	private static void drawAt(int menuId)
	{
		initListY();

		drawListAt(menuId, listY);
	}

	private static void drawListAt(int menuId, int y)
	{
		setFont(6);
		drawItems(menuId, 120, y);
	}

	private static void toggleMusic(boolean on)
	{
		// 15 and 16 are the on and off labels. Only the first matching row of stage 164 changes,
		// but every matching row of stage 140 does.
		int flag = on ? 15 : 16;
		GameCanvas2.soundEnabled = on;
		int idx = findTrackIndex(164);
		for(int j = 1; j < cellTable[idx].length; j++)
			if(cellTable[idx][j][1] == 6)
			{
				cellTable[idx][j][0] = flag;
				break;
			}

		idx = findTrackIndex(140);
		for(int j = 1; j < cellTable[idx].length; j++)
			if(cellTable[idx][j][1] == 14)
				cellTable[idx][j][0] = flag;
		// Stop playback when music is toggled off
		if(!on)
			Helper.stopSound(0);
	}

	static void drawButtons(int leftId, int rightId, int paramD)
	{
		if(paramD != -1)
			setFont(paramD);
		else
			setFont(1);
		// A label id of -1 skips that button. Buttons sit one font height above the bottom,
		// aligned at x 10 and 230.
		if(leftId != -1)
		{
			TextStyle.alignment = 0;
			drawLabel(leftId, 10, 319 - currentFont.height);
		}
		if(rightId != -1)
		{
			TextStyle.alignment = 2;
			drawLabel(rightId, 230, 319 - currentFont.height);
		}
	}

	static void setTouch(int x, int y)
	{
		touchX = x;
		touchY = y;
		touchPending = true;
	}

	static void drawConfirmBox(int leftId, int rightId)
	{
		touchPending = false;
		// boardTop records the bar's top edge. The bands below are drawn in order down to the
		// screen bottom at 320.
		int y = boardTop = 320 - currentFont.height - 2;
		DrawUtil.fillRect(0, y, 240, 1, -16777216);
		y++;
		DrawUtil.fillRect(0, y, 240, 1, -6502946);
		y++;
		DrawUtil.fillRect(0, y, 240, 6, -8147763);
		y += 6;
		DrawUtil.fillRect(0, y, 240, 4, -8674107);
		y += 4;
		DrawUtil.fillRect(0, y, 240, 320 - y, -9794644);
		savedFont = currentFont;
		setFont(1);
		TextStyle.alignment = 1;
		if(leftId != -1)
		{
			GameCanvas2.textBuffer.setLength(0);
			GameCanvas2.textBuffer.append(labels[leftId][0]);
			int width = GameCanvas2.measureText(currentFont);
			// A button is never narrower than sprite frame 0. The right button is right-aligned
			// with its text centred at 240 minus half the width.
			width = Math.max(width + 8, SpriteData.frames[0][2]);
			int half = width >> 1;
			Helper.drawSprite(cachedEntries[0][0], 14, 22, 0, boardTop, width, currentFont.height + 1);
			DrawUtil.drawText(currentFont, half, boardTop + 1);
		}
		if(rightId != -1)
		{
			GameCanvas2.textBuffer.setLength(0);
			GameCanvas2.textBuffer.append(labels[rightId][0]);
			int width = GameCanvas2.measureText(currentFont);
			width = Math.max(width + 8, SpriteData.frames[0][2]);
			int half = width >> 1;
			int pos = 240 - half;
			Helper.drawSprite(cachedEntries[0][0], 14, 22, 240 - (width), boardTop, width, currentFont.height + 1);
			DrawUtil.drawText(currentFont, pos, boardTop + 1);
		}
		// Restores the caller's font, which setFont(1) replaced for the buttons.
		currentFont = savedFont;
	}

	private static int getCursorSize()
	{
		// The return value is the right button label, or -1 for none.
		if(cellTable[currentStage][0][5] == 0)
		{
			if(cellTable[currentStage][0][1] == 161)
				return 7;
			if(cellTable[currentStage][0][1] == 140)
				return 80;
			else
				return 14;
		}
		if(cellTable[currentStage][0][5] == 1)
			return 6;
		else
			return -1;
	}

	/**
	 * Row 0 of each cellTable stage is a header: title label, screen id, first and last selectable
	 * entry, disabled-entry bitmask and type. Entries follow from row 1, so entry i lives in row i
	 * + 1 as label, command and optional flags.
	 */
	private static void updateMenu()
	{
		int size = 0;
		int listHeight = 0;
		// Counts up by one per call until it reaches 30.
		if(frameLimit < 30)
			frameLimit++;
		size = getCursorSize();
		// A restored selection is applied before the -1 check so it wins over the default first
		// entry.
		if(restoreSelection)
		{
			activeSlot = savedSelections[currentStage];
			restoreSelection = false;
			needsRedraw = true;
		}
		if(activeSlot == -1)
		{
			activeSlot = cellTable[currentStage][0][2];
			needsRedraw = true;
		}
		firstVisible = cellTable[currentStage][0][2];
		lastVisible = cellTable[currentStage][0][3];
		// A last index of -1 means through the final entry; length - 2 discounts the header row
		// and converts to a zero-based index.
		if(lastVisible == -1)
			lastVisible = cellTable[currentStage].length - 2;
		listHeight = 1 + lastVisible - firstVisible;
		int textHeight = 0;
		setFont(6);
		int _y = centerOffset();
		int drawHeight = cachedEntries[4][1].height;
		int _startY = _y;
		if(cellTable[currentStage][0][1] != 161)
		{
			int i = cellTable[currentStage][0][0];
			textHeight = labels[i].length * currentFont.height;
			_y += 6;
			_startY = _y;
			setFont(6);
			_startY += textHeight;
			drawHeight -= textHeight + 6;
		}
		setFont(6);
		int marginPixels = 0;
		int alignment = 0;
		if(cellTable[currentStage][0][1] == 161)
		{
			alignment = (drawHeight - 6) / 6;
			marginPixels = drawHeight - alignment * 6 >> 1;
		}
		else
		{
			// Row pitch is at least one pixel more than the font height. For screen 161 the space
			// is split into six equal rows instead, e.g. drawHeight 126 gives pitch 20 and margin
			// 3.
			alignment = Math.max((drawHeight - 12) / 6, currentFont.height + 1);
			marginPixels = drawHeight - listHeight * alignment >> 1;
		}
		if(currentStage != -1)
		{
			drawLayout(frameLimit);
			if(cellTable[currentStage][0][1] != 161)
			{
				setFont(6);
				drawListAt(cellTable[currentStage][0][0], _y);
			}
			int index = 0;
			for(int i = firstVisible; i <= lastVisible; i++)
			{
				TextStyle.alignment = 0;
				if(i == activeSlot)
				{
					Helper.drawMarker(1, 0, 15, _startY + marginPixels + index * alignment + (currentFont.height - 2 >> 1));
					Helper.drawMarker(0, 1, 225, _startY + marginPixels + index * alignment + (currentFont.height - 2 >> 1));
				}
				TextStyle.alignment = 1;
				int mi = cellTable[currentStage][1 + i][0];
				GameCanvas2.textBuffer.setLength(0);
				GameCanvas2.textBuffer.append(labels[mi][0]);
				if(mi == 151)
				{
					GameCanvas2.textBuffer.append(": ");
					GameCanvas2.textBuffer.append(labels[mi][languageColumn + 1]);
				}
				if(mi == 191)
					setFont(5);
				else
					setFont(6);
				DrawUtil.drawText(currentFont, 120, _startY + marginPixels + index * alignment);
				index++;
			}
		}
		setFont(1);
		drawButtons(4, size, -1);
		if(hasFlag(8193))
		{
			if(activeSlot > firstVisible)
			{
				activeSlot--;
				needsRedraw = true;
				return;
			}
		}
		else
		if(hasFlag(524290))
		{
			if(activeSlot < lastVisible)
			{
				activeSlot++;
				needsRedraw = true;
				return;
			}
		}
		else
		if(hasFlag(65584))
		{
			// The selection is saved before dispatching so that returning to this stage can
			// restore it.
			savedSelections[currentStage] = activeSlot;
			dispatchCommand(cellTable[currentStage][activeSlot + 1][1]);
			return;
		}
		else
		if(hasFlag(64) && size != -1)
		{
			if(currentScreen == 140 && lastCommand == 87)
			{
				dispatchCommand(87);
				return;
			}
			goBack();
		}
	}

	/**
	 * Called with render false to measure the widest label into maxWidth, then with render true to
	 * draw. The cursor position and the strike-through line depend on that measured width.
	 */
	private static void drawOptions(boolean render, int top, int height, int align, int from, int to)
	{
		int offX = 0;
		int labelWidth = 0;
		menuX = 0;
		int textColor = 1;
		setFont(textColor);
		TextStyle.alignment = 0;

		if(render)
		{
			if(currentScreen < 150)
			{
				if(align == 0)
					menuX = 1;
				if(align == 1)
					menuX = 240 - menuHeight >> 1;
			}
			else
				menuX = menuBaseX;
		}
		else
			maxWidth = 0;
		if(render)
		{
			int topH = menuHeight;
			int botH = labelWidth = height * (to + 1 - from);
			// One extra row for the scroll arrows, whether one or both are shown
			if(from > firstVisible)
			{
				offX += 15;
				topH += 15;
				botH = labelWidth + height;
			}
			if(to < lastVisible)
			{
				topH += 15;
				botH = labelWidth + height;
			}
			Helper.drawBox(menuX, top, topH, botH, 3);
			if(from > firstVisible)
				Helper.drawMarker(0, 7, menuX, top + botH);
			if(to < lastVisible)
				Helper.drawMarker(1, 6, menuX + topH, top + botH);
		}
		for(int j = from; j <= to; j++)
		{
			int cmd = cellTable[currentStage][1 + j][0];
			GameCanvas2.textBuffer.setLength(0);
			if(cmd == -1)
				GameCanvas2.textBuffer.append(helpTexts[currentSet][candidateIndices[pageIndex][j]]);
			else
			if(cmd == 57)
			{
				if(currentScreen == 137)
				{
					int scc = 1;
					if((cellTable[currentStage][1 + j][2] & 1) != 0)
						scc = 3;
					if(isActive(itemIds[j]))
						scc = 5;
					setFont(scc);
					GameUtil.appendPairNames(itemIds[j]);
				}
				else
				{
					int scc = 1;
					if(isActive(itemIds[j]))
						scc = 5;
					setFont(scc);
					GameUtil.appendNamesSwapped(itemIds[j]);
				}
			}
			else
			{
				if(currentScreen == 105 && cellData[boardX][boardY][0] == 1)
					GameCanvas2.textBuffer.append(labels[193][bonusIndex - 1]);
				GameCanvas2.textBuffer.append(labels[cmd][0]);
				if(currentScreen == 104)
				{
					GameCanvas2.textBuffer.append(' ');
					GameCanvas2.textBuffer.append(separatorChar);
					// Costs are shown in thousands, e.g. 25000 appears as "25K".
					GameCanvas2.textBuffer.append(Tables.costTable[setIndex][j - from] / 1000);
					GameCanvas2.textBuffer.append('K');
				}
				if(currentScreen == 105)
				{
					int ec = cellData[boardX][boardY][0];
					int enId = categoryItems[ec][candidateRanks[j]];
					GameCanvas2.textBuffer.append(' ');
					GameCanvas2.textBuffer.append(separatorChar);
					GameCanvas2.textBuffer.append(Tables.costTable[enId][candidateCosts[j]] / 1000);
					GameCanvas2.textBuffer.append('K');
				}
				if(currentScreen == 155)
				{
					GameCanvas2.textBuffer.append(" (");
					// The value grows by 24 per row, so the third visible row shows 72.
					GameCanvas2.textBuffer.append(24 * ((1 + j) - from));
					GameCanvas2.textBuffer.append(' ');
					GameCanvas2.textBuffer.append(labels[148][0]);
					GameCanvas2.textBuffer.append(")");
				}
			}
			if(render)
			{
				boolean usable = true;
				// Bit j of the header mask, or flag bit 2 on the entry, marks the entry unusable.
				// isSelectable applies the same test, so the two must change together.
				if((1 << j & cellTable[currentStage][0][4]) != 0)
					usable = false;
				if(cellTable[currentStage][1 + j].length > 2 && (cellTable[currentStage][1 + j][2] & 2) != 0)
					usable = false;
				if(j == activeSlot && usable)
					Helper.drawIcon(cachedEntries[0][0], 7, -2 + menuX + offX + 5 + maxWidth + 4, top + 2, 0);
				boolean hasCase = true;
				if(usable && enabled)
				{
					// Blink while a banner is shown
					for(int i = 0; i < bannerShown.length; i++)
					{
						if(bannerShown[i] && (GameCanvas2.frameCount & 15) > 7)
						{
							hasCase = false;
							break;
						}
					}
					if(cellTable[currentStage][0][1] == 151 && cellTable[currentStage][1 + j][1] == 81 && !arrayD[19])
						hasCase = true;
				}
				if(hasCase)
					DrawUtil.drawText(currentFont, menuX + offX + 5, top);
				if(!usable)
					DrawUtil.fillRect(menuX + offX + 5, top + (currentFont.height >> 1), maxWidth, 1, -65536);
				top += height;
			}
			else
			{
				int w = GameCanvas2.measureText(currentFont);
				if(w > maxWidth)
					maxWidth = w;
			}
		}
		maxWidth += 4;
	}

	private static boolean isSelectable(int g, int i)
	{
		boolean ok = true;
		if(cellTable[g][1 + i].length > 2 && (cellTable[g][1 + i][2] & 2) != 0)
			ok = false;
		if(isBitSet(i, cellTable[g][0][4]))
			ok = false;
		return ok;
	}

	private static void setLocked(boolean value)
	{
		// The first selectable entry defaults to 1. Locking starts it at 0 and redirects every
		// entry labelled 11 to command 165.
		int idx = findTrackIndex(161);
		cellTable[idx][0][2] = 1;
		if(value)
		{
			cellTable[idx][0][2] = 0;
			for(int i = 1; i < cellTable[idx].length; i++)
				if(cellTable[idx][i][0] == 11)
					cellTable[idx][i][1] = 165;
		}
	}

	static boolean hasEffect(int id, int myId, int enId)
	{
		// Slot records are 12 ints long, and cellData[..][1] holds how many are in use. The id
		// sits at offset 0 of each record.
		for(int i = 0, off = 0; i < cellData[myId][enId][1]; i++, off += 12)
			if(cellSlots[myId][enId][off] == id)
				return true;
		return false;
	}

	private static int findSlot(int id, int myId, int enId, boolean caseOpp, boolean caseType)
	{
		int length = Tables.costTable[id].length;
		int oldEnd = length;
		int b = length;
		int end = length;
		for(int i = 0, off = 0; i < cellData[myId][enId][1]; i++, off += 12)
		{
			int type = cellSlots[myId][enId][off + 2];
			int target = cellSlots[myId][enId][off];
			if(target != id)
				continue;
			if(type == end)
				end--;
			break;
		}
		if(end <= 0)
			end = -1;
		return end;
	}

	static void hideItems(int idx)
	{
		idx = findTrackIndex(idx);
		// A zero mask means no entry of this stage is drawn as unusable.
		cellTable[idx][0][4] = 0;
	}

	static void showSelectable(int type, int paramF, int category, int paramH)
	{
		type = findTrackIndex(type);
		// Starts with every entry's bit set, e.g. five rows (header plus four) gives 0b1111. It
		// then clears the bits of entries in the category, with command paramH, or with command
		// 30, 100 or 161.
		cellTable[type][0][4] = (1 << cellTable[type].length - 1) - 1;
		for(int i = 1, mask = 1; i < cellTable[type].length; i++, mask <<= 1)
		{
			int cmd = cellTable[type][i][1];
			int cat = cellTable[type][i][0];
			if(i == 0 || cat == category || cmd == paramH || cmd == 30 || cmd == 100 || cmd == 161)
				cellTable[type][0][4] &= (~mask);
		}
	}

	static void setRangeMask(int idx, int min, int max)
	{
		idx = findTrackIndex(idx);
		if(max == -1)
			max = cellTable[idx].length - 2;
		// Sets bits min..max, e.g. min 1 and max 3 gives 0b1110. A reversed range or one past the
		// last entry leaves the mask at 0.
		cellTable[idx][0][4] = (1 << (1 + max) - min) - 1 << min;
		if(max < min || max >= cellTable[idx].length - 1)
			cellTable[idx][0][4] = 0;
	}

	static void pulseTick()
	{
		int saveSc = currentScreen;
		pulsePhase += pulseStep;
		// The phase bounces, with the step reversing once it reaches 0 or 100.
		if(pulsePhase <= 0 || pulsePhase >= 100)
			pulseStep = -pulseStep;
		// currentScreen is set to 9 only for the refresh, then restored.
		currentScreen = 9;
		GameCanvas2.refresh();
		currentScreen = saveSc;
	}

	static void showPopup(int menuId, int sound, boolean notify)
	{
		forceRedraw = true;
		Helper.selectCell(menuId, sound);
		if(notify)
			begin(0, "8bithospv14");
	}

	private static void handleTouch()
	{
		if(cellData[boardX][boardY][0] == 0)
		{
			// Pointer inside the slider bar: nothing to do
			if(camX >= anchorX && camX < anchorX + hitWidth
					&& camY >= anchorY && camY < anchorY + hitHeight)
				return;
			// Scroll to the clamped pointer position
			int rx = camX;
			if(rx < minPointer)
				rx = minPointer;
			if(rx > maxPointer)
				rx = maxPointer;
			sliderPos = rx - sliderOrigin;
			Helper.scrollTo(sliderPos, -1, false);
		}
	}

	/**
	 * hp defaults to 100 and is floored at 0 for types 1 and 2. For type 0 the health of the next
	 * two slot records is averaged over those present. Below 12 hp the value becomes 0, and below
	 * 25 it is halved. The result 0..100 maps linearly to -200..200, e.g. 50 gives 0.
	 */
	static int computeOffset(int a, int b)
	{
		int hp = 100;
		int total = 0;
		int count = 0;
		int c = cellData[a][b][0];
		if(cellData[a][b][1] > 0)
		{
			if(c == 1 || c == 2)
			{
				hp = cellSlots[a][b][1];
				if(hp < 0)
					hp = 0;
			}
			if(c != 0)
			{
				int unit = cellSlots[a][b][7];
				if(unit != -1)
					total = healthPercent(unit, a, b);
			}
		}
		if(c == 0)
		{
			for(int i = 0, off = 12; i < 2; i++, off += 12)
			{
				int ni = cellSlots[a][b][off + 7];
				if(ni != -1)
				{
					count++;
					total += healthPercent(ni, a, b);
				}
			}
			if(count > 0)
				total /= count;
		}
		if(hp < 12)
			total = 0;
		else
		if(hp < 25)
			total >>= 1;
		return bucketOf(-200 + total * (200 * 2) / 100);
	}
}
