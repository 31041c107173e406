/*
 * Static helpers for the game's board and menu screens. They draw the room map, sprites, the room
 * strip, framed panels and paged text, build event text from Battle.eventBuffer, and run the staff
 * rules for pairing, courses, tasks, hiring and walking to equipment slots. Almost everything
 * reads and writes Battle's shared tables and GameCanvas2.textBuffer, which the drawText and
 * measureText calls here take their text from, so each caller fills that buffer just before
 * drawing or measuring. Paged text starts with beginPaging: the next drawTextBlock call wraps the
 * whole text into wrappedRows through wrapNextLine and draws nothing, and later calls draw one
 * page at a time. The event writers resolveTeamPairs, breakTeam, startTeamCourse, updateEvents and
 * drawMessageBox append payload cells in the exact order showOrRemoveEvent reads them back, and a
 * message list opened through setLineCount stays up, drawn and answered by drawMessageBox, while
 * messageLineCount is above zero.
 */
package MILE;

import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the paging, list and music state below persists across frames and
 * screens and is shared by every caller.
 */
final class Helper
{
    /**
     * -1 until playMusic starts its first track; after that, the System.currentTimeMillis value of
     * the last start, which playMusic compares against its 500 ms gap.
     */
    private static long lastMusicTime = -1L;
    /**
     * Seven cells filled by loadMusic, of which cell 6 stays null. playMusic and stopMusic index
     * it directly, so loadMusic has to run before either of them.
     */
    private static MidiPlayer[] musicTracks = null;
    /**
     * How many cells of messageQueue are in use. queueMessage raises it up to ten, and openHelp
     * sets it back to 0 when the help opens.
     */
    static int queuedMessageCount = 0;
    /**
     * Message groups in the order queueMessage first received them, without repeats; only the
     * first queuedMessageCount cells are meaningful.
     */
    static int[] messageQueue = null;
    /**
     * Line buffers of the message list. copyTextLines, sendToSlot and updateEvents refill them,
     * setLineCount measures the first count of them and drawMessageBox draws them, so the array
     * needs as many buffers as the longest list any of those writes.
     */
    static StringBuffer[] textLines = null;
    /**
     * Index of the first list line drawn. setLineCount resets it to 0, and drawMessageBox moves it
     * by five for each page up or down.
     */
    private static int pageStart = 0;
    /**
     * Lines in the open list, where 0 means no list is open. drawMessageBox sets it to 0 when the
     * list closes, and updateCursor, drawScene, sendToSlot and updateEvents test it before acting.
     */
    static int messageLineCount = 0;
    /**
     * Top-left corner of the list box. setLineCount computes it so the box is centred, and raises
     * listY further when an event question will be drawn under the list.
     */
    private static int listX = 0;
    private static int listY = 0;
    /**
     * Width of the widest list line plus 10 px of padding; setLineCount computes it and
     * drawMessageBox uses it as the box width.
     */
    private static int listTextWidth = 0;
    /**
     * Box height for at most five lines: 50 px plus one line height and 2 px per shown line.
     * drawMessageBox adds room for a question or prompt on top of this.
     */
    private static int listHeight = 0;
    /**
     * Bits 1 or 2 put the event question under the list, and bit 4 puts the prompt opened by
     * sendToSlot there. drawMessageBox resets it to 0 once either is answered.
     */
    static int menuFlags = 0;
    /**
     * Event questions waiting to open. updateEvents opens one per call, bit 2 before bit 1, and
     * clears the bit it used.
     */
    static int pendingFlags = 0;
    /**
     * Floor and cell saved by sendToSlot when its prompt opens; drawMessageBox reads them back
     * when the prompt or the question is accepted.
     */
    static int[] selectedPos = new int[2];
    /**
     * True from beginPaging until wrapNextLine reports that every line is wrapped. While it is
     * set, drawTextBlock wraps instead of drawing, and the help hides its tab arrows.
     */
    static boolean needsWrap = false;
    private static boolean pagingDone = false;
    /**
     * Number of rows in wrappedRows once wrapping has finished. drawTextBlock pages through rows 0
     * to wrappedRowCount - 1, and drawParagraph uses it to find the y below its text.
     */
    static int wrappedRowCount = 0;
    /**
     * While wrapping, the next free row of wrappedRows, which wrapNextLine also reads to know
     * where to resume; after wrapping, the first row of the page on screen.
     */
    static int currentRow = 0;
    /**
     * Each row holds the index of its source line, its first character and its end character
     * (exclusive). A start of -1 marks an empty row, which still takes a line's height but draws
     * nothing. The array is allocated elsewhere and must have at least as many rows as any text
     * wraps to.
     */
    static int[][] wrappedRows = null;
    /**
     * Text page for each help tab. selectTab stores tabIds[slot] in Battle.shownTextPage, and
     * drawHelpTabs offers a right arrow only while a later entry exists.
     */
    private static int[] tabIds = {4, 5, 6, 7, 8, 9, 10, 11, 12};
    static String homeUrl = "http://wap.portal.example/?from=game";
    /**
     * Optional image drawn centred behind the portal panel; backing out of the panel clears it.
     */
    public static Image backgroundImage;
    /**
     * Set when the portal panel is accepted, both when quitting and when not.
     */
    public static boolean openPortalOnExit;
    /**
     * Set by drawPagePanel when a panel has more than one page; drawPagePanel only ever sets it to
     * true.
     */
    static boolean showPageNumber;
    static int scrollPos = 0;
    static int selectPos = 0;
    /**
     * Page index and page count saved by drawPagePanel for drawPageNumber. They change only when a
     * panel with more than one page is drawn.
     */
    private static int currentPage;
    private static int totalPages;
    /**
     * Skill groups available at each score level. pickProblem and createCandidate index it by the
     * last skillPoolSteps threshold that bestScore reaches. markSkillGroup, skillGroupOf and
     * createCandidate read the second-to-last entry, 16, as the number of three-tier groups.
     */
    private static int[] skillGroupCounts = {12, 16, 20};
    /**
     * Map resource for each room type; loadBoard appends ".map" to it. Entries 6 to 8 are null,
     * and loadBoard takes type 8's size from mapCells without reading a file.
     */
    private static String[] mapFiles = {"/ax", "/ay", "/az", "/bb", "/ba", "/bc", null, null, null};
    /**
     * [set, index] into imageCache for each tile layer.
     */
    private static int[][] layerCoords = {{0, 1}, {0, 6}, {0, 7}, {0, 8}, {0, 9}, {0, 10}, {0, 11}};
    /**
     * Scratch list for drawSprites. Column 0 is the sprite source (1 a unit, 2 a patientRecords
     * row, 3 a leavingPatients row), column 1 its index and column 2 its depth key. With 101 rows,
     * at most 101 sprites can be collected in one frame.
     */
    private static int[][] drawOrder = new int[101][3];
    /**
     * Frame of the room strip cell for each room type, counted in cells across the uiRects[20]
     * source; drawHud draws it for every strip cell.
     */
    private static int[] roomTypeFrames = {3, 1, 2, 0, 4, 5, 3, 3, 3};

    // Insertion sort of the first count rows by their third column.
    static void sortByThirdColumn(int[][] rows, int count, int ignored)
    {
        // Stable insertion sort: a row only moves past rows whose key is strictly greater, so rows
        // with equal keys keep the order they were collected in.
        for (int i = 1; i < count; i++)
        {
            int key = rows[i][2];
            int k;

            // The empty body only moves k back to the insertion point.
            for (k = i; k > 0 && rows[k - 1][2] > key; k--)
            {
            }

            if (k < i)
            {
                int[] row = rows[i];

                // Shifts the row references k to i - 1 up one place and puts the saved row at k.
                // Example: keys 5, 7, 3 with i = 2 give k = 0, and the rows end up ordered 3, 5,
                // 7.
                System.arraycopy(rows, k, rows, k + 1, i - k);

                rows[k] = row;
            }
        }
    }

    /**
     * Full-screen confirm panel. Bit 0x40 of newKeys backs out, and bits 0x10010 or 0x20 accept.
     * When quitting, accepting also stops the canvas and returns at once.
     */
    static void drawPortalPanel(boolean quitting)
    {
        // Clears the whole 240 by 320 screen before drawing; drawClippedRect keeps the height
        // inside the screen.
        drawClippedRect(0, 0, 240, 320, 0);

        if (backgroundImage != null)
        {
            // Anchor 3 is the MIDP HCENTER and VCENTER pair, so the image is centred on the
            // screen.
            GameCanvas2.graphics.drawImage(backgroundImage, 120, 160, 3);
        }

        Battle.setFont(6);

        // Quitting and not quitting differ only in the item text (195 or 196) and in the middle
        // soft key.
        if (quitting)
        {
            Battle.drawItems(195, 120, 100);
        }
        else
        {
            Battle.drawItems(196, 120, 100);
        }

        if (quitting)
        {
            Battle.drawButtons(3, 6, 6);
        }
        else
        {
            Battle.drawButtons(3, 2, 6);
        }

        // Bit 0x40 is tested before the accept bits, so a frame that holds both backs out first
        // and then also accepts.
        if ((GameCanvas2.newKeys & 0x40) != 0)
        {
            backgroundImage = null;

            if (quitting)
            {
                // When quitting, backing out leaves the panel through goBack; otherwise it only
                // ends the question that awaitingAnswer marks.
                Battle.goBack();
            }
            else
            {
                Battle.awaitingAnswer = false;
            }
        }

        if ((GameCanvas2.newKeys & 0x10010) != 0 || (GameCanvas2.newKeys & 0x20) != 0)
        {
            if (quitting)
            {
                // Accepting while quitting sets stopped and frameDone on the canvas and returns,
                // so nothing else in this method runs in that frame.
                openPortalOnExit = true;
                Battle.awaitingAnswer = false;
                GameCanvas2.stopped = true;
                GameCanvas2.frameDone = true;
                return;
            }

            // Without quitting, accepting only records openPortalOnExit and ends the question, and
            // the canvas keeps running.
            openPortalOnExit = true;
            Battle.awaitingAnswer = false;
        }
    }

    /**
     * Appends every line to textBuffer with separator between them, except right after a '[', so
     * page marks are not followed by an extra separator.
     */
    private static void appendLines(String[] lines, char separator)
    {
        for (int i = 0; i < lines.length; i++)
        {
            try
            {
                // For i above 0 the buffer normally holds text. If it is empty, charAt(-1) throws
                // and the catch leaves the separator out.
                if (i > 0 && GameCanvas2.textBuffer.charAt(GameCanvas2.textBuffer.length() - 1) != '[')
                {
                    GameCanvas2.textBuffer.append(separator);
                }
            }
            catch (Exception ex)
            {
            }

            GameCanvas2.textBuffer.append(lines[i]);
        }
    }

    /**
     * Appends 'first last <hints[110][0]> : +value'. Both name arguments are full labels[57]
     * indices, so lastName must already include the 77 base.
     */
    private static void appendMoodGain(int firstName, int lastName, int value)
    {
        GameCanvas2.textBuffer.append(Battle.labels[57][firstName]);
        GameCanvas2.textBuffer.append(' ');
        GameCanvas2.textBuffer.append(Battle.labels[57][lastName]);
        GameCanvas2.textBuffer.append(' ');
        GameCanvas2.textBuffer.append(Battle.hints[110][0]);
        GameCanvas2.textBuffer.append(" : +");
        GameCanvas2.textBuffer.append(value);
    }

    // Mode 0 builds the text of the event at index, mode 1 removes it from the event buffer.
    static boolean showOrRemoveEvent(int index, int mode)
    {
        // pos walks the packed records of eventBuffer. Each record is a number cell, a type cell
        // and a payload whose length depends on the type. So every branch below skips its exact
        // payload even for records other than index, and one wrong length would shift every later
        // record.
        int pos = 0;
        boolean show = mode == 0;
        boolean remove = mode == 1;
        // eventBuffer and dismissed are used through local aliases; the remove branch shifts both
        // in place.
        int[] buffer = Battle.eventBuffer;
        boolean[] flags = Battle.dismissed;

        // An index outside 0 to eventCount - 1 returns false without touching textBuffer or the
        // buffers.
        if (index >= 0 && index < Battle.eventCount)
        {
            for (int n = 0; n < Battle.eventCount; n++)
            {
                // start keeps the record's first cell, so the remove branch can cut out the record
                // as the range from start to pos.
                int start = pos;

                // The header, labels[84][0] followed by the record's number cell, is written
                // before the type is known, in both modes; textBuffer is cleared only here, for
                // the chosen record.
                if (n == index)
                {
                    GameCanvas2.textBuffer.setLength(0);
                    GameCanvas2.textBuffer.append(Battle.labels[84][0]);
                    GameCanvas2.textBuffer.append(' ');
                    GameCanvas2.textBuffer.append(buffer[pos]);
                    GameCanvas2.textBuffer.append('\n');
                }

                // The type sits after the number cell, and pos then moves to the first payload
                // cell.
                int type = buffer[pos + 1];

                pos += 2;

                // Type 262144 comes from updateEvents: the label group, the line within it, the
                // labels[146] suffix and the outcome, four cells in all.
                if (type == 262144)
                {
                    if (n == index && show)
                    {
                        int group = buffer[pos];
                        int item = buffer[pos + 1];
                        int suffix = buffer[pos + 2];

                        GameCanvas2.textBuffer.append(Battle.hints[99][0]);
                        GameCanvas2.textBuffer.append(":\n");
                        GameCanvas2.textBuffer.append(Battle.labels[group][item]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[146][suffix]);
                        GameCanvas2.textBuffer.append('\n');

                        int message = 100;

                        // An outcome of 1 shows hints[54] below the event line; any other outcome
                        // shows hints[100].
                        if (buffer[pos + 3] == 1)
                        {
                            message = 54;
                        }

                        appendLines(Battle.hints[message], '\n');
                    }

                    // Four payload cells are skipped whether or not this record was shown.
                    pos += 4;
                }

                // breakTeam writes these: the linked unit's two name indices, then the other
                // unit's.
                if (type == 32)
                {
                    // Shown as the first name pair, labels[130][2], the second name pair, then
                    // hints[10][0].
                    if (n == index && show)
                    {
                        GameCanvas2.textBuffer.append(Battle.labels[57][buffer[pos]]);
                        GameCanvas2.textBuffer.append(' ');
                        // Last-name cells are stored without the 77 base. labels[57] holds first
                        // names from index 0 and last names from 77 on, the same split that
                        // updateHireScreen uses.
                        GameCanvas2.textBuffer.append(Battle.labels[57][77 + buffer[pos + 1]]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[130][2]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[57][buffer[pos + 2]]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[57][77 + buffer[pos + 3]]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.hints[10][0]);
                    }

                    // Type 32 always carries four name cells.
                    pos += 4;
                }

                // Type 2 reads the same four name cells as type 32, but ends with the lines of
                // hints[118] and a '!'.
                if (type == 2)
                {
                    if (n == index && show)
                    {
                        GameCanvas2.textBuffer.append(Battle.labels[57][buffer[pos]]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[57][77 + buffer[pos + 1]]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[130][2]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[57][buffer[pos + 2]]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[57][77 + buffer[pos + 3]]);
                        GameCanvas2.textBuffer.append(' ');
                        appendLines(Battle.hints[118], '\n');

                        GameCanvas2.textBuffer.append('!');
                    }

                    pos += 4;
                }

                // resolveTeamPairs writes these seven cells: the flag bits, the two deltas of column
                // 38, then the name indices of both units.
                if (type == 16)
                {
                    if (n == index && show)
                    {
                        // Cell order: the flag bits, the two gains, then the name pairs of unit A
                        // and unit B; the last names get the 77 base here.
                        int bonus = buffer[pos];
                        int valueA = buffer[pos + 1];
                        int valueB = buffer[pos + 2];
                        int firstA = buffer[pos + 3];
                        int lastA = 77 + buffer[pos + 4];
                        int firstB = buffer[pos + 5];
                        int lastB = 77 + buffer[pos + 6];

                        if (valueB <= 0)
                        {
                            valueB = 20;
                        }

                        if (valueA <= 0)
                        {
                            valueA = 20;
                        }

                        // First line: both names joined by labels[130][2], then labels[130][4],
                        // hints[119][0] and '!'.
                        GameCanvas2.textBuffer.append(Battle.labels[57][firstA]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[57][lastA]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[130][2]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[57][firstB]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[57][lastB]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[130][4]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.hints[119][0]);
                        GameCanvas2.textBuffer.append('!');
                        GameCanvas2.textBuffer.append('\n');

                        // Each unit's gain gets its own line through appendMoodGain.
                        appendMoodGain(firstA, lastA, valueA);
                        GameCanvas2.textBuffer.append('\n');

                        appendMoodGain(firstB, lastB, valueB);

                        // Bits 1 and 2 belong to the first unit, 4 and 8 to the second.
                        // resolveTeamPairs sets 2 or 8 while the unit is still active and changes it
                        // to 1 or 4 when it is not. The '[' acts as a page mark for the wrapping
                        // in wrapNextLine.
                        if (bonus != 0)
                        {
                            GameCanvas2.textBuffer.append('[');

                            // bonus & 3 tests unit A's bits. Bit 1 picks hints[58][0] as the
                            // opening; failing that, bit 2 picks hints[60][0].
                            if ((bonus & 3) != 0)
                            {
                                if ((bonus & 1) != 0)
                                {
                                    GameCanvas2.textBuffer.append(Battle.hints[58][0]);
                                }
                                else if ((bonus & 2) != 0)
                                {
                                    GameCanvas2.textBuffer.append(Battle.hints[60][0]);
                                }

                                GameCanvas2.textBuffer.append(' ');
                                GameCanvas2.textBuffer.append(Battle.labels[57][firstA]);
                                GameCanvas2.textBuffer.append(' ');
                                GameCanvas2.textBuffer.append(Battle.labels[57][lastA]);

                                // Bit 2 adds hints[60][1] on a line of its own under unit A's
                                // name.
                                if ((bonus & 2) != 0)
                                {
                                    GameCanvas2.textBuffer.append('\n');
                                    GameCanvas2.textBuffer.append(Battle.hints[60][1]);
                                }

                                // Unit A's part always ends with a newline when either of its bits
                                // is set; unit B's part has no closing newline.
                                GameCanvas2.textBuffer.append('\n');
                            }

                            // bonus & 0xc tests unit B's bits, in the same way as unit A's.
                            if ((bonus & 0xc) != 0)
                            {
                                if ((bonus & 4) != 0)
                                {
                                    GameCanvas2.textBuffer.append(Battle.hints[58][0]);
                                }
                                else if ((bonus & 8) != 0)
                                {
                                    GameCanvas2.textBuffer.append(Battle.hints[60][0]);
                                }

                                GameCanvas2.textBuffer.append(' ');
                                GameCanvas2.textBuffer.append(Battle.labels[57][firstB]);
                                GameCanvas2.textBuffer.append(' ');
                                GameCanvas2.textBuffer.append(Battle.labels[57][lastB]);

                                if ((bonus & 8) != 0)
                                {
                                    GameCanvas2.textBuffer.append('\n');
                                    GameCanvas2.textBuffer.append(Battle.hints[60][1]);
                                }
                            }
                        }
                    }

                    // Seven payload cells, the count resolveTeamPairs writes for this type.
                    pos += 7;
                }

                // resolveTeamPairs writes this event when the roll came in below the chance: the flag
                // bits, then both units' names. Only bits 2 and 8 are shown here.
                if (type == 4)
                {
                    if (n == index && show)
                    {
                        // Cell order: the flag bits, then unit A's and unit B's name pairs, five
                        // cells in all.
                        int bonus = buffer[pos];
                        int firstA = buffer[pos + 1];
                        int lastA = 77 + buffer[pos + 2];
                        int firstB = buffer[pos + 3];
                        int lastB = 77 + buffer[pos + 4];

                        GameCanvas2.textBuffer.append(Battle.labels[57][firstA]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[57][lastA]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[130][2]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[57][firstB]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[57][lastB]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[130][4]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.hints[120][0]);
                        GameCanvas2.textBuffer.append('!');

                        // Any non-zero bits start a new page with '['. The parts shown for bits 2
                        // and 8 follow each other with no separator, and a newline closes them.
                        if (bonus != 0)
                        {
                            GameCanvas2.textBuffer.append('[');

                            if ((bonus & 2) != 0)
                            {
                                GameCanvas2.textBuffer.append(Battle.hints[60][0]);
                                GameCanvas2.textBuffer.append(' ');
                                GameCanvas2.textBuffer.append(Battle.labels[57][firstA]);
                                GameCanvas2.textBuffer.append(' ');
                                GameCanvas2.textBuffer.append(Battle.labels[57][lastA]);
                            }

                            if ((bonus & 8) != 0)
                            {
                                GameCanvas2.textBuffer.append(Battle.hints[60][0]);
                                GameCanvas2.textBuffer.append(' ');
                                GameCanvas2.textBuffer.append(Battle.labels[57][firstB]);
                                GameCanvas2.textBuffer.append(' ');
                                GameCanvas2.textBuffer.append(Battle.labels[57][lastB]);
                            }

                            GameCanvas2.textBuffer.append('\n');
                        }
                    }

                    // Five payload cells are skipped in every case.
                    pos += 5;
                }

                // startTeamCourse writes these cells: the partner's name indices, the trainee's name
                // indices, then a result of 3 or 7. Result 7 also names the second unit.
                if (type == 16384)
                {
                    if (n == index && show)
                    {
                        // The result cell follows the four name cells. startTeamCourse writes 7
                        // when the trainee's finished-course count is below the chosen course, and
                        // 3 otherwise.
                        int result = buffer[pos + 4];

                        // The partner's name pair comes first in the record and is shown first.
                        GameCanvas2.textBuffer.append(Battle.labels[57][buffer[pos]]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[57][77 + buffer[pos + 1]]);
                        GameCanvas2.textBuffer.append(' ');

                        if (result == 7)
                        {
                            // Result 7 names the trainee between hints[4][0] and hints[5][0] and
                            // ends with hints[7][0]; result 3 shows only hints[3][0] and
                            // hints[5][0].
                            GameCanvas2.textBuffer.append(Battle.hints[4][0]);
                            GameCanvas2.textBuffer.append(' ');
                            GameCanvas2.textBuffer.append(Battle.labels[57][buffer[pos + 2]]);
                            GameCanvas2.textBuffer.append(' ');
                            GameCanvas2.textBuffer.append(Battle.labels[57][77 + buffer[pos + 3]]);
                            GameCanvas2.textBuffer.append(' ');
                            GameCanvas2.textBuffer.append(Battle.hints[5][0]);
                            GameCanvas2.textBuffer.append(' ');
                            GameCanvas2.textBuffer.append(Battle.hints[7][0]);
                        }
                        else
                        {
                            GameCanvas2.textBuffer.append(Battle.hints[3][0]);
                            GameCanvas2.textBuffer.append(' ');
                            GameCanvas2.textBuffer.append(Battle.hints[5][0]);
                        }
                    }

                    // Five payload cells: two name pairs and the result.
                    pos += 5;
                }

                // Type 32768 has one name pair and shows it with hints[8][0].
                if (type == 32768)
                {
                    if (n == index && show)
                    {
                        GameCanvas2.textBuffer.append(Battle.labels[57][buffer[pos]]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[57][77 + buffer[pos + 1]]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.hints[8][0]);
                    }

                    // Two payload cells.
                    pos += 2;
                }

                // startTeamCourse writes the partner's names, then the trainee's names, then the
                // partner's gain and the trainee's gain. The same layout is used for type 131072.
                if (type == 65536)
                {
                    if (n == index && show)
                    {
                        // Same six-cell layout as type 131072: partner names, trainee names,
                        // partner gain, trainee gain.
                        int firstA = buffer[pos];
                        int lastA = 77 + buffer[pos + 1];
                        int firstB = buffer[pos + 2];
                        int lastB = 77 + buffer[pos + 3];
                        int valueA = buffer[pos + 4];
                        int valueB = buffer[pos + 5];

                        // A gain of 0 or less is replaced by 20 before it is shown, here and in
                        // types 16 and 131072.
                        if (valueA <= 0)
                        {
                            valueA = 20;
                        }

                        if (valueB <= 0)
                        {
                            valueB = 20;
                        }

                        // The partner is named with hints[9][0], then both gains follow, separated
                        // by a blank line.
                        GameCanvas2.textBuffer.append(Battle.labels[57][firstA]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[57][lastA]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.hints[9][0]);
                        GameCanvas2.textBuffer.append('\n');

                        appendMoodGain(firstA, lastA, valueA);
                        GameCanvas2.textBuffer.append('\n');
                        GameCanvas2.textBuffer.append('\n');

                        appendMoodGain(firstB, lastB, valueB);
                    }

                    // Six payload cells.
                    pos += 6;
                }

                // Type 131072 is logged by startTeamCourse when the fourth course finishes.
                if (type == 131072)
                {
                    if (n == index && show)
                    {
                        int firstA = buffer[pos];
                        int lastA = 77 + buffer[pos + 1];
                        int firstB = buffer[pos + 2];
                        int lastB = 77 + buffer[pos + 3];
                        int valueA = buffer[pos + 4];
                        int valueB = buffer[pos + 5];

                        if (valueA <= 0)
                        {
                            valueA = 20;
                        }

                        if (valueB <= 0)
                        {
                            valueB = 20;
                        }

                        // Both units are named, joined by labels[130][2], followed by
                        // hints[11][0]; the '[' then puts the two gains on a new page.
                        GameCanvas2.textBuffer.append(Battle.labels[57][firstA]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[57][lastA]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[130][2]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[57][firstB]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[57][lastB]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.hints[11][0]);
                        GameCanvas2.textBuffer.append('[');

                        appendMoodGain(firstA, lastA, valueA);
                        GameCanvas2.textBuffer.append('\n');

                        appendMoodGain(firstB, lastB, valueB);
                    }

                    // Six payload cells, as for type 65536.
                    pos += 6;
                }

                // Types 256 and 128 share the shape 'text (first last). text', taken from
                // hints[139] and hints[140] respectively.
                if (type == 256)
                {
                    if (n == index && show)
                    {
                        GameCanvas2.textBuffer.append(Battle.hints[139][0]);
                        GameCanvas2.textBuffer.append(" (");
                        GameCanvas2.textBuffer.append(Battle.labels[57][buffer[pos]]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[57][77 + buffer[pos + 1]]);
                        GameCanvas2.textBuffer.append("). ");
                        GameCanvas2.textBuffer.append(Battle.hints[139][1]);
                    }

                    // Two payload cells, a name pair.
                    pos += 2;
                }

                if (type == 128)
                {
                    if (n == index && show)
                    {
                        GameCanvas2.textBuffer.append(Battle.hints[140][0]);
                        GameCanvas2.textBuffer.append(" (");
                        GameCanvas2.textBuffer.append(Battle.labels[57][buffer[pos]]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[57][77 + buffer[pos + 1]]);
                        GameCanvas2.textBuffer.append("). ");
                        GameCanvas2.textBuffer.append(Battle.hints[140][1]);
                    }

                    // Two payload cells, a name pair.
                    pos += 2;
                }

                if (type == 512)
                {
                    // Type 512 shows all lines of hints[74], then the name pair in parentheses.
                    if (n == index && show)
                    {
                        appendLines(Battle.hints[74], '\n');
                        GameCanvas2.textBuffer.append(" (");
                        GameCanvas2.textBuffer.append(Battle.labels[57][buffer[pos]]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[57][77 + buffer[pos + 1]]);
                        GameCanvas2.textBuffer.append("). ");
                    }

                    // Two payload cells, a name pair.
                    pos += 2;
                }

                // The one payload cell indexes both hints[46] and achievementPoints.
                if (type == 524288)
                {
                    if (n == index && show)
                    {
                        // Shown as the heading hints[45][0], the achievement's hints[46] line,
                        // then hints[47][0] with its points.
                        int achievement = buffer[pos];

                        GameCanvas2.textBuffer.append(Battle.hints[45][0]);
                        GameCanvas2.textBuffer.append('\n');
                        GameCanvas2.textBuffer.append(Battle.hints[46][achievement]);
                        GameCanvas2.textBuffer.append('\n');
                        GameCanvas2.textBuffer.append(Battle.hints[47][0]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.achievementPoints[achievement]);
                        GameCanvas2.textBuffer.append('!');
                    }

                    // One payload cell.
                    pos++;
                }

                if (type == 2097152)
                {
                    if (n == index && show)
                    {
                        // Cells: a name pair, then an offset added to 184 to choose a labels
                        // group.
                        int firstName = buffer[pos];
                        int lastName = 77 + buffer[pos + 1];
                        int group = 184 + buffer[pos + 2];

                        GameCanvas2.textBuffer.append(Battle.labels[183][0]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[57][firstName]);
                        GameCanvas2.textBuffer.append(' ');
                        GameCanvas2.textBuffer.append(Battle.labels[57][lastName]);
                        GameCanvas2.textBuffer.append(' ');

                        // The lines of that group are joined with spaces rather than newlines.
                        appendLines(Battle.labels[group], ' ');
                    }

                    // Three payload cells.
                    pos += 3;
                }

                if (type == 2048)
                {
                    if (n == index && show)
                    {
                        // The cell is a row of timedMessages, whose column 3 holds the hints row
                        // whose lines are shown.
                        int item = buffer[pos];
                        int message = Battle.timedMessages[item][3];

                        appendLines(Battle.hints[message], '\n');
                    }

                    // One payload cell.
                    pos++;
                }

                if (type == 4096)
                {
                    // The hint number is read outside the show test because it decides how many
                    // payload cells the record has: 3 for hint 17, 4 for hint 2, 2 for hints 25
                    // and 28, and 1 for all others. stepMessages maps it to the hints row that is
                    // shown.
                    int hint = buffer[pos];
                    int message = Battle.stepMessages[hint];

                    if (hint == 17)
                    {
                        if (n == index && show)
                        {
                            // Hint 17 shows two consecutive hints rows, message and message + 1,
                            // with the name pair between them.
                            appendLines(Battle.hints[message], '\n');

                            GameCanvas2.textBuffer.append(Battle.labels[57][buffer[pos + 1]]);
                            GameCanvas2.textBuffer.append(' ');
                            GameCanvas2.textBuffer.append(Battle.labels[57][77 + buffer[pos + 2]]);
                            GameCanvas2.textBuffer.append(". ");

                            message++;
                            appendLines(Battle.hints[message], '\n');
                            // stepHintShown is set only when the hint's text is actually built in
                            // show mode, in this and every other step branch.
                            Battle.stepHintShown[hint] = true;
                        }

                        // Three payload cells: the hint and a name pair.
                        pos += 3;
                    }
                    else if (hint == 2)
                    {
                        if (n == index && show)
                        {
                            // For hint 2, drawMessageBox appends a 1 and the third unit's two name
                            // indices when completeStep(2) returns true.
                            boolean named = buffer[pos + 1] == 1;

                            // Hint 2's text is shown in every case; the unit's name is added only
                            // when the flag cell is 1.
                            appendLines(Battle.hints[message], '\n');

                            if (named)
                            {
                                int firstName = buffer[pos + 2];
                                int lastName = 77 + buffer[pos + 3];

                                GameCanvas2.textBuffer.append('\n');
                                GameCanvas2.textBuffer.append(Battle.hints[186][0]);
                                GameCanvas2.textBuffer.append(' ');
                                GameCanvas2.textBuffer.append(Battle.labels[57][firstName]);
                                GameCanvas2.textBuffer.append(' ');
                                GameCanvas2.textBuffer.append(Battle.labels[57][lastName]);
                            }

                            Battle.stepHintShown[hint] = true;
                        }

                        // Four payload cells are skipped even when the flag cell is not 1, so the
                        // record always holds them.
                        pos += 4;
                    }
                    else if (hint == 26)
                    {
                        if (n == index && show)
                        {
                            // Hint 26 carries no names. It reads the name columns of units 0 and 1
                            // as they are when the event is shown.
                            int firstA = Battle.units[0][31];
                            int lastA = 77 + Battle.units[0][32];
                            int firstB = Battle.units[1][31];
                            int lastB = 77 + Battle.units[1][32];

                            appendLines(Battle.hints[177], '\n');

                            GameCanvas2.textBuffer.append('\n');
                            GameCanvas2.textBuffer.append(Battle.hints[72][0]);
                            GameCanvas2.textBuffer.append(' ');
                            GameCanvas2.textBuffer.append(Battle.labels[57][firstA]);
                            GameCanvas2.textBuffer.append(' ');
                            GameCanvas2.textBuffer.append(Battle.labels[57][lastA]);
                            GameCanvas2.textBuffer.append(' ');
                            GameCanvas2.textBuffer.append(Battle.labels[130][2]);
                            GameCanvas2.textBuffer.append(' ');
                            GameCanvas2.textBuffer.append(Battle.labels[57][firstB]);
                            GameCanvas2.textBuffer.append(' ');
                            GameCanvas2.textBuffer.append(Battle.labels[57][lastB]);
                            GameCanvas2.textBuffer.append(' ');
                            GameCanvas2.textBuffer.append(Battle.hints[72][1]);
                            GameCanvas2.textBuffer.append('\n');
                            GameCanvas2.textBuffer.append(Battle.hints[72][2]);

                            Battle.stepHintShown[hint] = true;
                        }

                        // One payload cell.
                        pos++;
                    }
                    else if (hint == 25)
                    {
                        if (n == index && show)
                        {
                            // Hint 25 shows hints[message][0], the line of hints[1] that the
                            // payload picks, and after a page break hints[message][1].
                            GameCanvas2.textBuffer.append(Battle.hints[message][0]);
                            GameCanvas2.textBuffer.append('\n');
                            GameCanvas2.textBuffer.append(Battle.hints[1][buffer[pos + 1]]);
                            GameCanvas2.textBuffer.append('[');
                            GameCanvas2.textBuffer.append(Battle.hints[message][1]);

                            Battle.stepHintShown[hint] = true;
                        }

                        pos += 2;
                    }
                    else if (hint == 28)
                    {
                        if (n == index && show)
                        {
                            // Hint 28 puts a page break after its first line and another before
                            // its last; the payload again picks a line of hints[1].
                            GameCanvas2.textBuffer.append(Battle.hints[message][0]);
                            GameCanvas2.textBuffer.append('[');
                            GameCanvas2.textBuffer.append(Battle.hints[message][1]);
                            GameCanvas2.textBuffer.append('\n');
                            GameCanvas2.textBuffer.append(Battle.hints[1][buffer[pos + 1]]);
                            GameCanvas2.textBuffer.append('[');
                            GameCanvas2.textBuffer.append(Battle.hints[message][2]);

                            Battle.stepHintShown[hint] = true;
                        }

                        pos += 2;
                    }
                    else
                    {
                        if (n == index && show)
                        {
                            // All other hints show every line of their stepMessages row.
                            appendLines(Battle.hints[message], '\n');
                            Battle.stepHintShown[hint] = true;
                        }

                        pos++;
                    }
                }

                if (type == 8192)
                {
                    if (n == index && show)
                    {
                        // Type 8192 stores the hints row itself in its one payload cell.
                        int message = buffer[pos];

                        appendLines(Battle.hints[message], '\n');
                    }

                    pos++;
                }

                if (n == index)
                {
                    if (show)
                    {
                        // Storing the text in pages[3] and setting shownTextPage to 3 hands it
                        // to the paged viewer. beginPaging makes the next drawTextBlock call wrap
                        // it from the start.
                        Battle.textPages[3][0] = null;
                        // The shown text is copied out of textBuffer, which later drawing reuses.
                        Battle.textPages[3][0] = GameCanvas2.textBuffer.toString();

                        System.gc();

                        // shownEvent and shownEventType record which event is on screen and its
                        // type.
                        Battle.stateChanged = false;

                        beginPaging();

                        Battle.shownTextPage = 3;
                        Battle.shownEvent = index;
                        Battle.shownEventType = type;
                        return true;
                    }

                    if (remove)
                    {
                        // Cuts the record from start to pos out of eventBuffer by moving every
                        // later cell down. Example: if the chosen record is the first and has type
                        // 32, start is 0 and pos is 6, so the cells from 6 on move to 0 and
                        // eventBufferLength drops by 6.
                        System.arraycopy(buffer, pos, buffer, start, Battle.eventBufferLength - pos);

                        // dismissed holds one flag per event, so the later flags move down one
                        // slot; removing the last event needs no move.
                        if (n < Battle.eventCount - 1)
                        {
                            System.arraycopy(flags, n + 1, flags, n, Battle.eventCount - n - 1);
                        }

                        // start - pos is minus the record's length.
                        Battle.eventBufferLength += start - pos;
                        Battle.eventCount--;
                        return true;
                    }
                }
            }
        }

        // Reached for an index out of range, and for a mode other than 0 or 1 after the whole
        // buffer has been walked.
        return false;
    }

    /**
     * Draws an animated icon from the shared sheet imageCache[0][0]. iconAnims[icon] holds the
     * frame count first, with frame ids from index 3. The first frame's size is used for
     * alignment, so frames of other sizes do not shift the anchor. Alignment: 0 is x left, y
     * middle; 1 x right, y middle; 2 x centre, y top; 3 x centre, y bottom; 5 right top; 6 right
     * bottom; 7 left bottom; any other value left top.
     */
    static void drawArrow(int icon, int align, int x, int y)
    {
        int frames = Tables.iconAnims[icon][0];
        // The animation advances with the canvas frame counter. Example: 3 frames and frameCount 7
        // give frame 1, so iconAnims[icon][4] is drawn.
        int frame = GameCanvas2.frameCount % frames;
        int baseFrame = Tables.iconAnims[icon][3];
        int baseWidth = Tables.iconFrames[baseFrame][2];
        int baseHeight = Tables.iconFrames[baseFrame][3];
        int current = Tables.iconAnims[icon][frame + 3];
        int width = Tables.iconFrames[current][2];
        int height = Tables.iconFrames[current][3];
        int srcX = Tables.iconFrames[current][0];
        int srcY = Tables.iconFrames[current][1];

        if (align == 0)
        {
            y -= baseHeight >> 1;
        }

        if (align == 1)
        {
            x -= baseWidth;
            y -= baseHeight >> 1;
        }

        if (align == 2)
        {
            x -= baseWidth >> 1;
        }

        if (align == 3)
        {
            x -= baseWidth >> 1;
            y -= baseHeight;
        }

        if (align == 5)
        {
            x -= baseWidth;
        }

        if (align == 6)
        {
            x -= baseWidth;
            y -= baseHeight;
        }

        if (align == 7)
        {
            y -= baseHeight;
        }

        // After alignment, each frame is shifted by its own offsets in iconFrames columns 4 and 5.
        int drawX = x - Tables.iconFrames[current][4];
        int drawY = y - Tables.iconFrames[current][5];

        DrawUtil.drawSpriteRegion(Battle.imageCache[0][0], drawX, drawY, width, height, srcX, srcY, 0);
    }

    /**
     * Image 19 (18 for set 1) holds five equal frames side by side, and frame picks one.
     * Alignments 0 and 1 work as in drawArrow, 3 is centre-bottom and 8 is centred on both
     * axes. Any other value is top-left.
     */
    static void drawIconAt(int set, int align, int frame, int x, int y)
    {
        int sprite = 19;

        if (set == 1)
        {
            sprite = 18;
        }

        // Each frame is a fifth of the image width. Example: an image 100 px wide gives 20-px
        // frames, and frame 2 starts at source x 40.
        int width = Battle.imageCache[0][sprite].width / 5;
        int height = Battle.imageCache[0][sprite].height;
        int srcX = width * frame;

        if (align == 0)
        {
            y -= height >> 1;
        }

        if (align == 1)
        {
            x -= width;
            y -= height >> 1;
        }

        if (align == 3)
        {
            x -= width >> 1;
            y -= height;
        }

        if (align == 8)
        {
            x -= width >> 1;
            y -= height >> 1;
        }

        DrawUtil.drawSpriteRegion(Battle.imageCache[0][sprite], x, y, width, height, srcX, 0, 0);
    }

    // The sprite code holds the body kind in the high bits and the animation index in the low 7 bits.
    static void drawPerson(int x, int y, int width, int height, int sprite, int state, int frame, int flags)
    {
        // Example: sprite 1742 gives kind 13 (1742 >> 7) and index 77 (1742 & 0x7f is 78, less 1).
        int kind = sprite >> 7;
        int index = (sprite & 0x7f) - 1;
        // centerX is the middle of the box, since sprites are anchored at their horizontal centre.
        int centerX = x + (width >> 1);
        int top = y;

        // Flag 2 means y is the bottom edge, so the top moves up by height.
        if ((flags & 2) != 0)
        {
            top -= height;
        }

        // Kinds 3, 5 and 13 go to drawUnitSprite and the staff tables; every other kind is drawn
        // here from the body or wide tables.
        if (kind != 3 && kind != 5 && kind != 13)
        {
            int animFrame = frame;
            int drawX = centerX;
            int drawFlip = flags;
            int anim = index;
            int set = 1;

            // State 5 holds the figure on its first frame and adds a bubble, whose own frame still
            // follows frame.
            if (state == 5)
            {
                animFrame = 0;
            }

            // The kind picks the table and a base added to index. bodyAnims is used with index +
            // 10 for kind 1, + 20 for kind 6, + 28 for kind 2 and + 36 for kind 11. wideAnims is
            // used with index + 2 for kind 4, + 1 for kind 9 and + 0 for kind 12. Other kinds use
            // bodyAnims at index.
            if (kind == 12)
            {
                set = 2;
            }

            if (kind == 4)
            {
                anim += 2;
                set = 2;
            }

            if (kind == 9)
            {
                anim++;
                set = 2;
            }

            if (kind == 1)
            {
                anim += 10;
            }

            if (kind == 6)
            {
                anim += 20;
            }

            if (kind == 2)
            {
                anim += 28;
            }

            if (kind == 11)
            {
                // Kind 11 is never mirrored and sits 8 px right of the centre.
                anim += 36;
                drawFlip = 0;
                drawX += 8;
            }

            if (set == 1)
            {
                // Sheets 3 and 4 hold the body and wide frames; the frame's anchor is placed 64 px
                // below the top.
                drawFrameSequence(3, Tables.bodyFrames, Tables.bodyAnims[anim], null, drawX, top + 64, animFrame, drawFlip, false);
            }
            else
            {
                drawFrameSequence(4, Tables.wideFrames, Tables.wideAnims[anim], null, drawX, top + 64, animFrame, drawFlip, false);
            }

            if (state == 5)
            {
                // symbol picks one of four icons across image 17. Kinds without a symbol get no
                // bubble, and nothing is drawn when image 16 is missing.
                int symbol = -1;

                if (kind == 12)
                {
                    symbol = 1;
                }

                if (kind == 2 || kind == 11 || kind == 6)
                {
                    symbol = 0;
                }

                if (kind == 9)
                {
                    symbol = 3;
                }

                if (kind == 4)
                {
                    symbol = 2;
                }

                if (symbol != -1 && Battle.imageCache[0][16] != null)
                {
                    int bubbleWidth = Battle.imageCache[0][16].width;
                    // The bubble image holds three frames stacked vertically, and frame chooses
                    // the row.
                    int bubbleHeight = Battle.imageCache[0][16].height / 3;
                    int srcY = bubbleHeight * frame;
                    int bubbleX;
                    int bubbleY;

                    // Unflipped, the bubble sits 32 px left of the figure and 17 px above the
                    // anchor line; flipped, 32 px right. Kind 11 uses its own spot, 37 or 27 px to
                    // the side and 54 px above the anchor line.
                    if (drawFlip == 0)
                    {
                        bubbleX = drawX - 32;
                        bubbleY = top + 47;

                        if (kind == 11)
                        {
                            bubbleX = drawX - 37;
                            bubbleY = top + 10;
                        }
                    }
                    else
                    {
                        bubbleX = drawX + 32;
                        bubbleY = top + 47;

                        if (kind == 11)
                        {
                            bubbleX = drawX + 27;
                            bubbleY = top + 10;
                        }
                    }

                    DrawUtil.drawSpriteRegion(Battle.imageCache[0][16], bubbleX - (bubbleWidth >> 1), bubbleY - (bubbleHeight >> 1), bubbleWidth, bubbleHeight, 0, srcY, 0);

                    int symbolWidth = Battle.imageCache[0][17].width / 4;
                    int symbolHeight = Battle.imageCache[0][17].height;

                    // The symbol is centred on the bubble's centre.
                    DrawUtil.drawSpriteRegion(Battle.imageCache[0][17], bubbleX - (symbolWidth >> 1), bubbleY - (symbolHeight >> 1), symbolWidth, symbolHeight, symbolWidth * symbol, 0, 0);
                }
            }

            return;
        }

        // Kinds 3, 5 and 13 are drawn through drawUnitSprite without portrait, so the mark for
        // state 6 can be added there.
        drawUnitSprite(kind, index, centerX, top, frame, state, false, false);
    }

    /**
     * Draws kinds 3, 5 and 13 from the staff tables, or the special animation for anim 104, and
     * returns the y that drawFrameSequence returns. Without portrait, y moves 64 down and the
     * whole frame is drawn; with portrait, only the part matching the range table is drawn.
     */
    static int drawUnitSprite(int kind, int anim, int x, int y, int frame, int state, boolean portrait, boolean keepX)
    {
        int[] ranges = null;

        if (kind == 13)
        {
            // Kind 13 sits 8 px right of the given x.
            x += 8;
        }

        if (!portrait)
        {
            y += 64;
        }

        if (anim == 104)
        {
            if (portrait)
            {
                ranges = Tables.specialRanges;
            }

            // The special animation is always drawn with flip 1, and with specialRanges only in
            // portrait mode.
            return drawFrameSequence(14, Tables.specialFrames, Tables.specialAnim, ranges, x, y, frame, 1, keepX);
        }

        int animIndex = anim;

        if (portrait)
        {
            ranges = Tables.staffRanges;
        }

        // For kind 5, animation numbers from 4 up shift one place on, except 63 and 65. Example:
        // anim 10 draws staffAnims[11].
        if (anim >= 4 && anim != 65 && anim != 63 && kind == 5)
        {
            animIndex++;
        }

        int bottom = drawFrameSequence(2, Tables.staffFrames, Tables.staffAnims[animIndex], ranges, x, y, frame, 1, keepX);

        // State 6 adds a mark from image 15, which holds three frames side by side. Frames 3 and
        // above show frame 0, and the mark is centred 10 px right of x and 50 px above the
        // returned y, which without ranges is the anchor line.
        if (!portrait && state == 6)
        {
            int markFrame = frame;

            if (markFrame >= 3)
            {
                markFrame = 0;
            }

            int markWidth = Battle.imageCache[0][15].width / 3;
            int markHeight = Battle.imageCache[0][15].height;

            DrawUtil.drawSpriteRegion(Battle.imageCache[0][15], x + (10 - (markWidth >> 1)), bottom + (-50 - (markHeight >> 1)), markWidth, markHeight, markWidth * markFrame, 0, 0);
        }

        return bottom;
    }

    // Draws the parts of one animation frame; with ranges it draws only the first matching part and returns the y below it.
    private static int drawFrameSequence(int sheet, int[][] frames, int[] anim, int[] ranges, int x, int y, int frame, int flip, boolean keepX)
    {
        // anim[0] is the frame count and anim[1] the parts per frame. The part ids of frame f
        // start at anim[3 + f * parts], and -1 marks an empty part.
        int partHeight = 0;
        int parts = anim[1];
        int count = anim[0];
        boolean found = false;

        // A frame at or past the count wraps to 0. Example: count 4 and frame 5 draw frame 0.
        if (frame >= count)
        {
            frame = 0;
        }

        // With ranges the search starts at frame 0 and moves on one frame per pass, for at most
        // count passes.
        if (ranges != null)
        {
            frame = 0;
        }

        int pass = 0;

        while (pass < count && !found)
        {
            int part = 0;

            while (true)
            {
                if (part < parts)
                {
                    int id;

                    if ((id = anim[part + 3 + frame * parts]) == -1)
                    {
                        part++;
                        continue;
                    }

                    if (ranges != null)
                    {
                        // ranges holds inclusive pairs of part ids, low then high.
                        for (int r = 0; r < ranges.length; r += 2)
                        {
                            if (id >= ranges[r] && id <= ranges[r + 1])
                            {
                                found = true;
                                break;
                            }
                        }

                        if (!found)
                        {
                            part++;
                            continue;
                        }
                    }

                    // Rows of frames hold source x, source y, width, height and the two offsets
                    // from the anchor.
                    int srcX = frames[id][0];
                    int srcY = frames[id][1];
                    int width = frames[id][2];
                    partHeight = frames[id][3];
                    int offsetX = frames[id][4];
                    int offsetY = frames[id][5];
                    int drawX = x - offsetX;
                    int drawY = y - offsetY;

                    // flip 1 mirrors the part, so its offset is measured back from the anchor to
                    // the part's right edge.
                    if (flip == 1)
                    {
                        drawX = x + offsetX - width;
                    }

                    // The matching part is drawn unflipped at y itself and, unless keepX, centred
                    // on the 240-px screen at (240 - width) >> 1.
                    if (ranges != null)
                    {
                        if (!keepX)
                        {
                            drawX = 240 - width >> 1;
                        }

                        drawY = y;
                        flip = 0;
                    }

                    DrawUtil.drawSpriteRegion(Battle.imageCache[0][sheet], drawX, drawY, width, partHeight, srcX, srcY, flip);

                    // Without ranges, every non-empty part of the one frame is drawn in turn.
                    if (ranges == null)
                    {
                        part++;
                        continue;
                    }
                }

                // The part loop has ended. With ranges and no match, the next frame is tried;
                // without ranges, the method returns y unchanged.
                if (ranges != null)
                {
                    if (found)
                    {
                        // Returns the y just below the matched part.
                        y += partHeight;
                        return y;
                    }

                    frame++;
                    pass++;
                    break;
                }

                return y;
            }
        }

        // No frame had a matching part, so y comes back unchanged.
        return y;
    }

    /**
     * Returns the help to its first tab.
     */
    static void resetTab()
    {
        selectTab(0);
    }

    /**
     * Switches the help to tab slot and restarts paging, so the new page is wrapped from its first
     * line on the next drawTextBlock call.
     */
    private static void selectTab(int slot)
    {
        Battle.activeSlot = slot;
        Battle.shownTextPage = tabIds[Battle.activeSlot];

        beginPaging();
    }

    /**
     * Draws the help page for the current tab, with arrows to the neighbouring tabs. Keys 32772
     * and 131080 switch tabs, and key 64 leaves through goBack.
     */
    static void drawHelpTabs()
    {
        Battle.setFont(1);

        int lineHeight = Battle.currentFont.height + 2;

        Battle.centerOffset();

        int top = Battle.panelY;
        // textHeight is 100 px less one line: with a 12-px font it is 100 - 14 = 86.
        int textHeight = 130 - lineHeight - 30;

        top += 190;

        int arrowY = top + textHeight + 17;

        // The page text is 180 px wide at x 30 and 190 px below Battle.panelY; the last two
        // arguments place the page arrows.
        drawTextBlock(Battle.textPages[Battle.shownTextPage], 0, Battle.textPages[Battle.shownTextPage].length, 30, top, 180, textHeight, 0, textHeight + 17, 17);

        if (Battle.activeSlot > 0)
        {
            // Tab arrows are left out while the page is still being wrapped.
            if (!needsWrap)
            {
                drawArrow(0, 1, 108, arrowY);
            }

            if (Battle.isKeyPressed(32772))
            {
                selectTab(Battle.activeSlot - 1);
            }
        }

        if (Battle.activeSlot < tabIds.length - 1)
        {
            if (!needsWrap)
            {
                drawArrow(1, 0, 131, arrowY);
            }

            if (Battle.isKeyPressed(131080))
            {
                // Clears the bits of key 32772 before switching right.
                GameCanvas2.newKeys &= ~0x8004;

                selectTab(Battle.activeSlot + 1);
            }
        }

        Battle.drawSoftKeyBar(-1, 6);

        // Back leaves the help from any tab.
        if (Battle.isKeyPressed(64))
        {
            Battle.goBack();
        }
    }

    /**
     * Restarts the paged text: the next drawTextBlock call wraps from the first line and shows the
     * first page. needsWrap triggers the wrapping, and Battle.needsRedraw triggers the
     * drawing.
     */
    static void beginPaging()
    {
        Battle.needsRedraw = true;

        needsWrap = true;
        currentRow = 0;

        pagingDone = false;
    }

    /**
     * Calls drawTextBlock with the default page-arrow spots, 2 px above the box and 2 px below it.
     */
    static void drawTextBox(String[] lines, int first, int count, int x, int y, int width, int height, int anchor)
    {
        drawTextBlock(lines, first, count, x, y, width, height, anchor, -1, -1);
    }

    // Wraps one line per call while needsWrap is set, then draws the current page with scroll arrows.
    static void drawTextBlock(String[] lines, int first, int count, int x, int y, int width, int height, int anchor, int upOffset, int downOffset)
    {
        // rows is how many font lines fit in height. It is the page size for paging and, in
        // wrapNextLine, the period of page tops for '[' marks.
        int rows = height / Battle.currentFont.height;

        if (needsWrap)
        {
            // Each successful wrap recurses through drawTextBox, so the first call after
            // beginPaging wraps the whole text at once, one stack frame per row, and returns
            // without drawing. The next call draws the first page.
            if (!wrapNextLine(lines, first, count, rows, width))
            {
                needsWrap = false;
                // wrappedRowCount becomes the number of wrapped rows, and paging restarts at the first
                // row.
                wrappedRowCount = currentRow;

                // From here on, currentRow means the first row of the shown page.
                currentRow = 0;
            }
            else
            {
                drawTextBox(lines, first, count, x, y, width, height, anchor);
            }

            return;
        }

        int drawY = y;
        int visible = rows;

        // The last page may be short. Example: 23 rows at 5 per page with currentRow 20 shows 3
        // rows.
        if (currentRow + rows > wrappedRowCount)
        {
            visible = wrappedRowCount - currentRow;
        }

        TextStyle.alignment = anchor;

        // Rows are drawn only when needsRedraw is set; the arrows and key checks below run on
        // every call.
        if (Battle.needsRedraw)
        {
            int n = 0;
            int entry = currentRow;

            while (n < visible)
            {
                int line = wrappedRows[entry][0];
                int start = wrappedRows[entry][1];
                int end = wrappedRows[entry][2];

                // A row is cut from its line by loading the line into textBuffer, truncating it at
                // end and deleting the characters before start. Empty rows are skipped but still
                // move y down.
                if (start != -1)
                {
                    GameCanvas2.textBuffer.setLength(0);
                    GameCanvas2.textBuffer.append(lines[line]);
                    GameCanvas2.textBuffer.setLength(end);
                    GameCanvas2.textBuffer.delete(0, start);

                    DrawUtil.drawText(Battle.currentFont, x, drawY);
                }

                drawY += Battle.currentFont.height;

                n++;
                entry++;
            }
        }

        // Both page keys are read before either is handled.
        boolean up = Battle.isKeyPressed(8193);
        boolean down = Battle.isKeyPressed(524290);

        // -1 picks the defaults: the up arrow 2 px above y, the down arrow 2 px below the box.
        if (upOffset == -1)
        {
            upOffset = -2;
        }

        if (downOffset == -1)
        {
            downOffset = 2;
        }

        int upY = upOffset + y;
        int downY = downOffset + (y + height);

        if (currentRow > 0)
        {
            drawArrow(2, 3, 120, upY);

            if (up)
            {
                // Paging up clears the bits of key 524290, so the down check below cannot page
                // straight back in the same call.
                GameCanvas2.newKeys &= ~0x80002;

                // Moves back one full page, clamped at the first row.
                currentRow -= rows;

                if (currentRow < 0)
                {
                    currentRow = 0;
                }

                Battle.needsRedraw = true;
            }
        }

        if (currentRow + rows < wrappedRowCount)
        {
            drawArrow(3, 2, 120, downY);

            if (down)
            {
                // Paging on needs rows left past the current page, so the new first row is an
                // existing row.
                currentRow += rows;

                Battle.needsRedraw = true;
            }
        }
    }

    /**
     * Wraps all of lines[first .. first + count - 1] at once and draws every row lineStep apart.
     * Returns the y after the last row. With rows -1, a '[' always counts as a page top and is
     * simply skipped. This method shares wrappedRows, currentRow and needsWrap with drawTextBlock
     * and leaves needsWrap set, so any paged text that is showing gets re-wrapped.
     */
    static int drawWrappedText(String[] lines, int first, int count, int x, int y, int width, int lineStep)
    {
        beginPaging();

        while (wrapNextLine(lines, first, count, -1, width))
        {
        }

        wrappedRowCount = currentRow;

        int n = 0;
        int entry = 0;

        while (n < wrappedRowCount)
        {
            int line = wrappedRows[entry][0];
            int start = wrappedRows[entry][1];
            int end = wrappedRows[entry][2];

            if (start != -1)
            {
                GameCanvas2.textBuffer.setLength(0);
                GameCanvas2.textBuffer.append(lines[line]);
                GameCanvas2.textBuffer.setLength(end);
                GameCanvas2.textBuffer.delete(0, start);

                DrawUtil.drawText(Battle.currentFont, x, y);
            }

            // Empty rows still move y down by lineStep.
            y += lineStep;

            n++;
            entry++;
        }

        return y;
    }

    /**
     * Wraps and draws one line of lines, one font height per row, and returns the y below it, so
     * callers can chain paragraphs as the hire screen does for skills. Like drawWrappedText, it
     * resets the paging state.
     */
    static int drawParagraph(String[] lines, int first, int x, int y, int width)
    {
        drawWrappedText(lines, first, 1, x, y, width, LayoutMetrics.fontHeight);

        return y + wrappedRowCount * LayoutMetrics.fontHeight;
    }

    // Stores the next wrapped line (text line, start, end) into wrappedRows; returns false when all lines are done.
    private static boolean wrapNextLine(String[] lines, int first, int count, int rows, int width)
    {
        // A fresh wrap, with currentRow 0, starts at line first, position 0.
        int line = first;
        int end = first + count;
        int pos = 0;

        // Otherwise scanning resumes where the last stored row ended, or at the next line when
        // that row reached the end of its line; running out of lines returns false.
        if (currentRow > 0)
        {
            line = wrappedRows[currentRow - 1][0];

            if ((pos = wrappedRows[currentRow - 1][2]) >= lines[line].length())
            {
                line++;
                pos = 0;

                if (line >= end)
                {
                    return false;
                }
            }
        }

        while (true)
        {
            if (pos >= lines[line].length())
            {
                // A line that is empty from its start becomes an empty row (start -1, end 1), so
                // blank lines keep their height.
                if (pos == 0)
                {
                    wrappedRows[currentRow][0] = line;
                    wrappedRows[currentRow][1] = -1;
                    wrappedRows[currentRow][2] = 1;

                    currentRow++;

                    return true;
                }

                // A line used up part way through moves on to the next line without storing a row.
                pos = 0;

                if (++line >= end)
                {
                    return false;
                }

                continue;
            }

            char c = lines[line].charAt(pos);

            // Spaces at the start of a row are skipped.
            if (c == ' ')
            {
                pos++;
                continue;
            }

            // A newline at the start of a row is skipped, except right after a '['. There it is
            // kept, and the scan below stores a row holding just that newline.
            if (pos > 0 && c == '\n' && lines[line].charAt(pos - 1) != '[')
            {
                pos++;
                continue;
            }

            // A '[' marks a page break. At the top of a page, when currentRow is a multiple of
            // rows, it is skipped. Anywhere else the scan below stops on it at once and emits an
            // empty row, and later calls keep doing so until the next page top. With rows -1 every
            // index counts as a page top. rows must not be 0, since it is used as a divisor.
            if (c != '[' || currentRow % rows != 0)
            {
                break;
            }

            pos++;
        }

        // lastEnd is the last character of the last word known to fit, and wordEnd the last
        // character of the word being read. lineBuffers[0] gathers that word while textBuffer
        // holds the row so far.
        int lastEnd = pos;
        int wordEnd = pos;
        int i = pos;

        GameCanvas2.textBuffer.setLength(0);
        Battle.lineBuffers[0].setLength(0);

        while (true)
        {
            if (i < lines[line].length())
            {
                char c = lines[line].charAt(i);

                // A space, newline or '[' ends the word. It is added to the row and measured, and
                // if the row has reached width the word is left for the next row.
                if (" \n[".indexOf(c) != -1)
                {
                    GameCanvas2.textBuffer.append(Battle.lineBuffers[0]);

                    if (GameCanvas2.measureText(Battle.currentFont) >= width)
                    {
                        break;
                    }

                    lastEnd = wordEnd;

                    // A '[' ends the row. When it is the row's first character, lastEnd becomes
                    // pos - 1, so the row's end equals its start and the row holds nothing.
                    if (c == '[')
                    {
                        if (pos == i)
                        {
                            lastEnd = i - 1;
                        }

                        break;
                    }

                    if (c == '\n')
                    {
                        break;
                    }

                    // The word fitted: a new word starts, and the separator stays in the row for
                    // the next measurement.
                    Battle.lineBuffers[0].setLength(0);

                    GameCanvas2.textBuffer.append(c);
                }
                else
                {
                    wordEnd = i;

                    Battle.lineBuffers[0].append(c);

                    // While lastEnd is still at the row start, the first word is measured alone as
                    // it grows. If it alone reaches width, it is cut after the character that made
                    // it reach width, so an over-long word is split across rows.
                    if (lastEnd == pos && i > pos)
                    {
                        GameCanvas2.textBuffer.setLength(0);
                        GameCanvas2.textBuffer.append(Battle.lineBuffers[0]);

                        int textWidth = GameCanvas2.measureText(Battle.currentFont);

                        GameCanvas2.textBuffer.setLength(0);

                        if (textWidth >= width)
                        {
                            lastEnd = i;

                            break;
                        }
                    }
                }

                i++;
                continue;
            }

            // At the end of the line, a final word counts only if the row with it stays under
            // width.
            if (wordEnd == i - 1)
            {
                GameCanvas2.textBuffer.append(Battle.lineBuffers[0]);

                if (GameCanvas2.measureText(Battle.currentFont) < width)
                {
                    lastEnd = wordEnd;
                }
            }

            break;
        }

        // end is stored exclusive, one past lastEnd.
        wrappedRows[currentRow][0] = line;
        wrappedRows[currentRow][1] = pos;
        wrappedRows[currentRow][2] = lastEnd + 1;

        // A row that starts at the end of its line holds nothing and is marked start -1.
        if (pos == lastEnd && lastEnd >= lines[line].length())
        {
            wrappedRows[currentRow][1] = -1;
        }

        currentRow++;

        return true;
    }

    /**
     * Draws the uiRects[7] rect from image at (x, y), clipped to the 240 by 320 screen by
     * shrinking it and moving its source origin. Example: x = -5 removes 5 px from the width and
     * starts the source 5 px further right. A rect with zero width or height draws nothing.
     */
    static void drawSelectionMarker(SpriteImage image, int ignoredA, int x, int y, int ignoredB)
    {
        int width = Tables.uiRects[7][2];
        int height = Tables.uiRects[7][3];
        int srcX = Tables.uiRects[7][0];
        int srcY = Tables.uiRects[7][1];

        if (width != 0 && height != 0)
        {
            if (x < 0)
            {
                width += x;
                srcX -= x;
                x = 0;
            }

            if (x + width > 240)
            {
                width = 240 - x;
            }

            if (y < 0)
            {
                height += y;
                srcY -= y;
                y = 0;
            }

            if (y + height > 320)
            {
                height = 320 - y;
            }

            DrawUtil.drawSpriteRegion(image, x, y, width, height, srcX, srcY, 0);
            return;
        }
    }

    // Draws a stretchable frame from a top-left and a bottom-right corner rectangle.
    static void drawNineSlice(SpriteImage image, int corner, int oppositeCorner, int x, int y, int width, int height)
    {
        // The middle spans are the target size less both corners' sizes. Example: width 100 with
        // corners 8 and 10 px wide leaves 82 px to tile.
        int middleWidth = width - Tables.uiRects[oppositeCorner][2] - Tables.uiRects[corner][2];
        int middleHeight = height - Tables.uiRects[oppositeCorner][3] - Tables.uiRects[corner][3];
        // The source tile is the gap in the sheet between the end of the first corner and the
        // start of the opposite corner.
        int tileWidth = Tables.uiRects[oppositeCorner][0] - Tables.uiRects[corner][2] - Tables.uiRects[corner][0];
        int tileHeight = Tables.uiRects[oppositeCorner][1] - Tables.uiRects[corner][3] - Tables.uiRects[corner][1];
        // right and bottom are where the opposite corner's column and row begin on screen.
        int right = x + Tables.uiRects[corner][2] + middleWidth;
        int bottom = y + Tables.uiRects[corner][3] + middleHeight;

        // The four corners come first; each takes its width from its own column's corner and its
        // height from its own row's corner.
        DrawUtil.drawSpriteRegion(image, x, y, Tables.uiRects[corner][2], Tables.uiRects[corner][3], Tables.uiRects[corner][0], Tables.uiRects[corner][1], 0);
        DrawUtil.drawSpriteRegion(image, x, bottom, Tables.uiRects[corner][2], Tables.uiRects[oppositeCorner][3], Tables.uiRects[corner][0], Tables.uiRects[oppositeCorner][1], 0);
        DrawUtil.drawSpriteRegion(image, right, y, Tables.uiRects[oppositeCorner][2], Tables.uiRects[corner][3], Tables.uiRects[oppositeCorner][0], Tables.uiRects[corner][1], 0);
        DrawUtil.drawSpriteRegion(image, right, bottom, Tables.uiRects[oppositeCorner][2], Tables.uiRects[oppositeCorner][3], Tables.uiRects[oppositeCorner][0], Tables.uiRects[oppositeCorner][1], 0);

        int tileX = x + Tables.uiRects[corner][2];
        int stepX = tileWidth;
        int srcX = Tables.uiRects[corner][0] + Tables.uiRects[corner][2];
        int srcY = Tables.uiRects[corner][1] + Tables.uiRects[corner][3];

        // Column by column: the top edge, the bottom edge, then the centre tiles down the middle.
        // The last column is cut to fit.
        for (; tileX < right; tileX += stepX)
        {
            if (tileX + stepX > right)
            {
                stepX = right - tileX;
            }

            DrawUtil.drawSpriteRegion(image, tileX, y, stepX, Tables.uiRects[corner][3], srcX, Tables.uiRects[corner][1], 0);
            DrawUtil.drawSpriteRegion(image, tileX, bottom, stepX, Tables.uiRects[oppositeCorner][3], srcX, Tables.uiRects[oppositeCorner][1], 0);

            int tileY = y + Tables.uiRects[corner][3];
            int stepY = tileHeight;

            // The centre is tiled down each column, and the last tile is cut to fit.
            for (; tileY < bottom; tileY += stepY)
            {
                if (tileY + stepY > bottom)
                {
                    stepY = bottom - tileY;
                }

                DrawUtil.drawSpriteRegion(image, tileX, tileY, stepX, stepY, srcX, srcY, 0);
            }
        }

        int tileY = y + Tables.uiRects[corner][3];
        int stepY = tileHeight;

        // Finally the left and right edges are tiled down the middle height, using the source row
        // just below the first corner.
        for (; tileY < bottom; tileY += stepY)
        {
            if (tileY + stepY > bottom)
            {
                stepY = bottom - tileY;
            }

            DrawUtil.drawSpriteRegion(image, x, tileY, Tables.uiRects[corner][2], stepY, Tables.uiRects[corner][0], srcY, 0);
            DrawUtil.drawSpriteRegion(image, right, tileY, Tables.uiRects[oppositeCorner][2], stepY, Tables.uiRects[oppositeCorner][0], srcY, 0);
        }
    }

    /**
     * Draws the standard panel. Its heading is whatever the caller left in GameCanvas2.textBuffer.
     * A title of 152 adds "(n/total)" from firstUntreatedPage and untreatedPageCount, and a title of 164 or a
     * negative one shows nothing. Any exception silently ends the drawing, leaving the screen
     * part-drawn.
     */
    static void drawPagePanel(int[] titles, int pageCount)
    {
        int index = Battle.shownPage;

        try
        {
            // Fills the screen with the panel background before drawing the frame image.
            DrawUtil.fillRect(0, 0, 240, 320, -7885617);

            int frameWidth = Battle.imageCache[0][5].width;

            Battle.setFont(4);

            // Frame image 5 is centred on screen, and panelX and panelY stay set for callers to
            // place their rows. Example: a 200 by 280 image gives panelX 20 and panelY 20.
            Battle.panelY = 320 - Battle.imageCache[0][5].height >> 1;
            Battle.panelX = 240 - frameWidth >> 1;

            DrawUtil.drawImage(Battle.imageCache[0][5], Battle.panelX, Battle.panelY);

            TextStyle.alignment = 1;

            // The heading in textBuffer is drawn only when it measures wider than 0, 122 px in
            // from the panel's left and 61 px down.
            if (GameCanvas2.measureText(Battle.currentFont) > 0)
            {
                int titleX = Battle.panelX + 122;

                DrawUtil.drawText(Battle.currentFont, titleX, Battle.panelY + 61);
            }

            // With one page, currentPage, totalPages and showPageNumber keep their earlier values.
            if (pageCount > 1)
            {
                currentPage = index;
                totalPages = pageCount;
                showPageNumber = true;
            }

            TextStyle.alignment = 0;

            // With titles, the line for page index replaces the heading in textBuffer and is drawn
            // at firstRowY.
            if (titles != null)
            {
                int title = titles[index];
                int titleY = Battle.panelY + LayoutMetrics.firstRowY;

                GameCanvas2.textBuffer.setLength(0);

                if (title == 152)
                {
                    GameCanvas2.textBuffer.append(Battle.hints[152][0]);

                    if (Battle.untreatedPageCount > 1)
                    {
                        GameCanvas2.textBuffer.append('(');
                        // Example: index 5 with firstUntreatedPage 3 and untreatedPageCount 4
                        // appends (3/4).
                        GameCanvas2.textBuffer.append(index - Battle.firstUntreatedPage + 1);
                        GameCanvas2.textBuffer.append('/');
                        GameCanvas2.textBuffer.append(Battle.untreatedPageCount);
                        GameCanvas2.textBuffer.append(')');
                    }
                }
                else if (title != 164 && title >= 0)
                {
                    GameCanvas2.textBuffer.append(Battle.hints[title][0]);
                }

                DrawUtil.drawText(Battle.currentFont, Battle.panelX + 32, titleY);
            }

            return;
        }
        catch (Exception ex)
        {
            return;
        }
    }

    /**
     * Draws 'page/total' centred at the bottom, with arrows where a previous or next page exists,
     * using the values drawPagePanel last saved.
     */
    static void drawPageNumber()
    {
        int page = currentPage;
        int total = totalPages;

        GameCanvas2.textBuffer.setLength(0);
        GameCanvas2.textBuffer.append(page + 1);
        GameCanvas2.textBuffer.append('/');
        GameCanvas2.textBuffer.append(total);

        DrawUtil.drawText(Battle.currentFont, 120, 320 - Battle.currentFont.height - 1);

        // The arrows sit 5 px outside the text on each side of the centre. Example: text 20 px
        // wide puts them at x 105 and x 135.
        int arrowY = 320 - Battle.currentFont.height / 2;
        int textWidth = GameCanvas2.measureText(Battle.currentFont);

        if (page > 0)
        {
            drawArrow(0, 1, (240 - textWidth >> 1) - 5, arrowY);
        }

        if (page < total - 1)
        {
            drawArrow(1, 0, (textWidth + 240 >> 1) + 5, arrowY);
        }
    }

    /**
     * Allocates Battle's game tables and fills its fixed data tables; it has to run before any
     * code reads them.
     */
    static void initGameData()
    {
        // Each litterTable cell holds three areas of FIELD_STRIDE columns, which
        // moveToNearestLitter reads stride by stride.
        Battle.litterTable = new int[1][32][3 * Battle.FIELD_STRIDE];
        Battle.candidateSprites = new int[10][3];
        Battle.roomTargets = new int[70][3];
        Battle.eventBuffer = new int[100];
        Battle.eventBackup = new int[100];

        Battle.cellSlots = new int[1][32][12];
        // The slot tables of floor 0, cell 0 get larger rows: 60 ints hold five 12-cell slots, and
        // 15 hold five 3-cell placements.
        Battle.cellSlots[0][0] = null;
        Battle.cellSlots[0][0] = new int[60];

        Battle.slotPlacements = new int[1][32][3];
        Battle.slotPlacements[0][0] = null;
        Battle.slotPlacements[0][0] = new int[15];

        Battle.hireCandidates = new int[10][3][22];
        Battle.unitValues = new int[68];
        Battle.unitMarks = new int[68];
        Battle.diseaseStats = new int[32][8];
        Battle.stepDone = new boolean[32];
        Battle.stepHintShown = new boolean[32];

        // -1 in column 1 marks a candidate slot as empty. createCandidate fills it, and hiring clears
        // it again.
        for (int i = 0; i < 10; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                Battle.hireCandidates[i][j][1] = -1;
            }
        }

        // Unit rows have 71 columns. Hiring copies a candidate's 22 columns into unit columns 30
        // to 51.
        Battle.units = new int[68][71];
        Battle.patientRecords = new int[30][46];

        // The last growthLimits value caps how long assignProblem keeps rerolling a linked unit's
        // task.
        Battle.growthLimits = new int[] { 2, 50, 100, 10000 };
        // courseDurations and courseExperience are indexed by the course slot, 0 to 3, in
        // startTeamCourse.
        Battle.courseDurations = new int[] { 43200, 43200, 43200, 43200 };
        Battle.courseExperience = new int[] { 100, 100, 100, 10000 };
        Battle.alertFlags = new int[] { 5, 5, 5, 0 };

        Battle.categoryItems = new int[][] { new int[0], { 1, 21, 22, 14 }, { 0, 23, 24, 25, 26, 4, 12, 13, 15, 16, 6, 10, 18, 19, 17, 20, 11, 27, 28, 29, 9, 2 }, { 2 }, { 0 }, { 9 }, new int[0], new int[0], new int[0] };

        // mapCells has one row per room type, nine in all; sendToSlot and loadBoard read its
        // bounds and sizes by room type.
        Battle.mapCells = new int[][] { { 1, 4, 0, 5, 0, 0, 18, 9, 1 }, { 0, 5, 0, 5, 0, 0, 10, 9, 0 }, { 0, 5, 0, 5, 0, 0, 10, 9, 2 }, { 0, 6, 0, 5, 0, 0, 10, 9, 2 }, { 0, 5, 0, 5, 0, 0, 10, 9, 1 }, { 0, 5, 0, 5, 0, 0, 10, 9, 1 }, { 0, 0, 0, 5, 0, 0, 10, 9, 1 }, { 0, 0, 0, 5, 0, 0, 10, 9, 1 }, { 0, 0, 0, 5, 0, 0, 10, 9, 1 } };

        Battle.patientSpriteBases = new int[] { 6, 17, 53, 61, 65, 63, 19, 10, 13, 33, 59, 43, 104, 35, 25, 41, 39, 29, 55, 57, 23, 51, 47, 27, 4, 45, 15, 37, 8, 21, 49, 31 };

        Battle.patientSpriteKinds = new int[][] { { 0, 0 }, { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 0 }, { 1, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 1 }, { 0, 0 }, { 1, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 1, 0 }, { 1, 0 }, { 1, 1 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 1, 1 }, { 0, 0 }, { 1, 0 } };

        Battle.diagnosisRules = new int[][] { { 1, 1 }, { 1, 14 }, { 1, 14 }, { 1, 21 }, { 1, 14 }, { 2, 14 }, { 2, 22 }, { 2, 14 }, { 2, 21 }, { 2, 14 }, { 2, 14 }, { 2, 14 }, { 2, 21 }, { 2, 14 }, { 2, 14 }, { 2, 22 }, { 2, 22 }, { 2, 14 }, { 2, 14 }, { 2, 14 }, { 2, 21 }, { 3, 14 }, { 3, 1 }, { 3, 21 }, { 3, 1 }, { 3, 1 }, { 3, 22 }, { 4, 1 }, { 4, 21 }, { 4, 22 }, { 4, 14 }, { 4, 1 } };

        Battle.treatmentRules = new int[][] { { 1, 24 }, { 1, 0 }, { 1, 0 }, { 1, 19 }, { 1, 26 }, { 1, 26 }, { 1, 4 }, { 1, 12 }, { 1, 13 }, { 1, 15 }, { 1, 0 }, { 1, 16 }, { 1, 6 }, { 1, 0 }, { 1, 11 }, { 1, 10 }, { 1, 2 }, { 1, 0 }, { 1, 0 }, { 1, 18 }, { 1, 25 }, { 1, 20 }, { 1, 9 }, { 1, 17 }, { 1, 2 }, { 1, 9 }, { 1, 27 }, { 1, 9 }, { 1, 28 }, { 1, 29 }, { 1, 2 }, { 1, 23 } };

        Battle.diagnosisTimes = new int[] { 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700 };

        Battle.treatmentTimes = new int[] { 2700, 8100, 8100, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 8100, 2700, 2700, 8100, 2700, 2700, 2700, 8100, 8100, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700 };

        Battle.patientValue = new int[] { 1200, 1200, 1200, 1200, 1200, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 6000, 6000, 6000, 6000, 6000, 6000, 18000, 18000, 18000, 18000, 18000 };

        // staffWorkKinds lists, for each staff type, the slot kinds that type can work at;
        // assignTarget prefers earlier entries, and createCandidate copies the qualifying ones.
        Battle.staffWorkKinds = new int[][] { { 7 }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], { 1, 21, 22, 14 }, { 0 }, { 25, 26, 4, 12, 13, 15, 16, 11, 10, 28, 23, 4, 27, 29, 24, 18, 19, 6, 17, 20, 2, 9 } };

        // Column 0 of salaryRates, times 365, is the figure shown on the hire screen's second
        // page.
        Battle.salaryRates = new int[][] { { 60, 60 }, { 60, 60 }, { 60, 60 }, { 65, 65 }, { 75, 75 }, { 85, 85 }, { 75, 75 }, { 200, 200 }, { 300, 300 }, { 400, 400 } };

        // staffTypeRanges holds, for each staff type, the range for candidate column 3 and the
        // value of column 5.
        Battle.staffTypeRanges = new int[][] { { 20, 40, 1, 4 }, { 20, 40, 1, 4 }, { 20, 40, 1, 4 }, { 45, 55, 1, 4 }, { 21, 40, 1, 4 }, { 30, 40, 1, 4 }, { 23, 40, 1, 4 }, { 25, 50, 1, 4 }, { 30, 60, 1, 4 }, { 25, 40, 1, 4 } };

        Battle.subtypeCounters = new int[][] { { 21, 0, 120 }, { 22, 0, 121 }, { 14, 0, 98 }, { 1, 0, 97 }, { 0, 0, 77 }, { 23, 0, 122 }, { 24, 0, 123 }, { 25, 0, 124 }, { 26, 0, 125 }, { 4, 0, 96 }, { 12, 0, 126 }, { 13, 0, 127 }, { 15, 0, 128 }, { 16, 0, 129 }, { 6, 0, 45 }, { 11, 0, 153 }, { 10, 0, 110 }, { 2, 0, 34 }, { 9, 0, 23 }, { 18, 0, 107 }, { 19, 0, 112 }, { 20, 0, 108 }, { 17, 0, 88 }, { 27, 0, 155 }, { 28, 0, 156 }, { 29, 0, 157 } };

        Battle.staffTypeLabels = new int[] { 19, 42, 52, 132, 53, 54, 55, 56, 76, 104 };

        Battle.roomTextIds = new int[] { 72, 59, 58, 60, 72, 138, 59, 19, 40, 41, 72, 72, 72, 72, 74, 72, 74, 58, 72, 58, 59 };

        Battle.roomNameLabels = new int[] { 19, 20, 21, 22, 77, 23, 24, 93, 62 };

        Battle.cellTypeNames = new int[] { 19, 40, 41, 22, 77, 23, 42, 93, 62 };

        Battle.defaultRoomTypes = new int[] { 0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };

        // Every diagnosis and treatment time is halved once here. Example: 2700 becomes 1350 and
        // 8100 becomes 4050.
        for (int i = 0; i < Battle.diagnosisTimes.length; i++)
        {
            Battle.diagnosisTimes[i] /= 2;
            Battle.treatmentTimes[i] /= 2;
        }

        System.gc();
    }

    // Returns a bit mask of skill groups already used by candidates and units; fills marks with used tiers per group.
    private static int usedSkillGroups(int[] marks)
    {
        int used = 0;

        for (int i = 0; i < Battle.hireCandidates.length; i++)
        {
            for (int j = 0; j < Battle.hireCandidates[i].length; j++)
            {
                // Column 1 of -1 marks an empty candidate, which is skipped. Column 15 is the
                // candidate's skill, which becomes unit column 45 once hired.
                if (Battle.hireCandidates[i][j][1] != -1)
                {
                    used = markSkillGroup(used, marks, Battle.hireCandidates[i][j][15]);
                }
            }
        }

        // Hired units count through their column 45.
        for (int i = 0; i < Battle.unitCount; i++)
        {
            used = markSkillGroup(used, marks, Battle.units[i][45]);
        }

        return used;
    }

    /**
     * Skill slots map to groups. Below 3 × skillGroupCounts[1] (48), three slots share a group: the group
     * is skillIndex / 3 and the tier is skillIndex % 3. From 48 up, each skillIndex is a group of its own (skillIndex -
     * 32) and is marked as having all tiers (7). Example: skillIndex 10 is group 3, tier 1; skillIndex 50 is
     * group 18. Groups run 0..19, so marks needs 20 cells and used needs 20 bits. Negative slots
     * change nothing.
     */
    private static int markSkillGroup(int used, int[] marks, int skillIndex)
    {
        if (skillIndex >= 0)
        {
            // half is skillGroupCounts[1], 16, so three-tier slots run from 0 to 47.
            int half = skillGroupCounts[skillGroupCounts.length - 2];
            int group;

            if (skillIndex >= half * 3)
            {
                group = skillIndex - (half << 1);

                if (marks != null)
                {
                    marks[group] = 7;
                }
            }
            else
            {
                group = skillIndex / 3;

                if (marks != null)
                {
                    marks[group] |= 1 << skillIndex % 3;
                }
            }

            // The group's bit is set even when marks is null.
            used |= 1 << group;
        }

        return used;
    }

    /**
     * Uses the same skillIndex-to-group mapping as markSkillGroup but marks nothing. Returns -1 when there is
     * no skillIndex.
     */
    static int skillGroupOf(int skillIndex)
    {
        if (skillIndex < 0)
        {
            return -1;
        }

        // half is 16 here too, so slots from 48 up map to slot - 32.
        int half = skillGroupCounts[skillGroupCounts.length - 2];
        int group = skillIndex / 3;

        if (skillIndex >= half * 3)
        {
            group = skillIndex - (half << 1);
        }

        return group;
    }

    /**
     * Keeps up to ten distinct message groups. One already present returns true without being added again,
     * and false means the buffer is full. messageQueue must hold ten.
     */
    static boolean queueMessage(int messageGroup)
    {
        // A full queue returns false even when messageGroup is already in it.
        if (queuedMessageCount < 10)
        {
            for (int i = 0; i < queuedMessageCount; i++)
            {
                if (messageQueue[i] == messageGroup)
                {
                    return true;
                }
            }

            messageQueue[queuedMessageCount++] = messageGroup;

            return true;
        }

        return false;
    }

    /**
     * Loads all lines of labels[group] into textLines and opens them as the list; textLines needs
     * at least that many buffers.
     */
    static void copyTextLines(int group)
    {
        for (int i = 0; i < Battle.labels[group].length; i++)
        {
            textLines[i].setLength(0);
            textLines[i].append(Battle.labels[group][i]);
        }

        setLineCount(Battle.labels[group].length);
    }

    /**
     * Opens the list with the first count lines of textLines. It measures them in font 1, sizes
     * and centres the box, resets the page and activeSlot, and plays track 4.
     */
    static void setLineCount(int count)
    {
        messageLineCount = count;
        listTextWidth = 0;

        Battle.setFont(1);

        for (int i = 0; i < count; i++)
        {
            GameCanvas2.textBuffer.setLength(0);
            GameCanvas2.textBuffer.append(textLines[i]);

            int textWidth;

            if ((textWidth = GameCanvas2.measureText(Battle.currentFont)) > listTextWidth)
            {
                listTextWidth = textWidth;
            }
        }

        pageStart = 0;

        // At most five lines show at once.
        int visible = count;

        if (count > 5)
        {
            visible = 5;
        }

        listTextWidth += 10;

        // Example: a 12-px font and 7 lines give 5 shown rows, so listHeight is 50 + 14 × 5 = 120.
        listHeight = 50 + (2 + Battle.currentFont.height) * visible;

        // The box is centred on the screen, then raised by three rows when bits 1 or 2 of
        // menuFlags will put the event question under it.
        listX = 240 - listTextWidth >> 1;
        listY = 320 - listHeight >> 1;

        if ((menuFlags & 3) != 0)
        {
            listY -= (2 + Battle.currentFont.height) * 3;
        }

        // activeSlot is reset to 0 whenever a list opens.
        Battle.activeSlot = 0;

        playMusic(4);
    }

    /**
     * Draws the open list (messageLineCount > 0), five lines per page. Menu flags 1 or 2 add a question
     * with choice buttons below the list, taking three extra rows; flag 4 adds another, taking
     * two.
     */
    static void drawMessageBox()
    {
        // Flags 1 or 2 add three rows for the question, and flag 4 adds two rows for the prompt.
        int height = listHeight;

        if ((menuFlags & 3) != 0)
        {
            height += (2 + Battle.currentFont.height) * 3;
        }

        if ((menuFlags & 4) != 0)
        {
            // Operator precedence makes this (2 + height) << 1, two rows.
            height += 2 + Battle.currentFont.height << 1;
        }

        int visible = messageLineCount;

        // With more than five lines only a page of up to five shows; the last page shows what is
        // left.
        if (messageLineCount > 5)
        {
            visible = 5;

            if (pageStart + 5 > messageLineCount)
            {
                visible = messageLineCount - pageStart;
            }
        }

        // The board's redraw flags stay off while the box is up; closing the list sets all three
        // again.
        Battle.needsRedraw = false;
        Battle.forceRedraw = false;
        Battle.hudDirty = false;

        drawPanelBox(listX, listY, listTextWidth, height);

        // The first line is drawn 26 px below the box's top edge.
        int textY = listY + 10 + 1 + 15;

        Battle.setFont(1);

        TextStyle.alignment = 1;

        for (int i = 0; i < visible; i++)
        {
            GameCanvas2.textBuffer.setLength(0);
            GameCanvas2.textBuffer.append(textLines[pageStart + i]);

            DrawUtil.drawText(Battle.currentFont, 120, textY);

            textY += 2 + Battle.currentFont.height;
        }

        // Arrows show where earlier or later lines exist.
        if (pageStart > 0)
        {
            drawArrow(2, 2, 120, listY + 1);
        }

        if (pageStart < messageLineCount - 5)
        {
            drawArrow(3, 3, 120, listY + height - 1);
        }

        if ((menuFlags & 3) != 0)
        {
            GameCanvas2.textBuffer.setLength(0);
            // labels[187][0] is the question line under the list.
            GameCanvas2.textBuffer.append(Battle.labels[187][0]);

            DrawUtil.drawText(Battle.currentFont, 120, textY);

            textY += 2 + Battle.currentFont.height << 1;

            Battle.drawSoftKeyBar(3, 2);

            // Key 65648 covers both answers, and 65584 within it is the accepting one, so the
            // other answer only closes the list.
            if (Battle.isKeyPressed(65648))
            {
                menuFlags = 0;
                messageLineCount = 0;
                Battle.needsRedraw = true;
                Battle.forceRedraw = true;
                Battle.hudDirty = true;

                if (Battle.isKeyPressed(65584))
                {
                    // Accepting the question lists type-2 rooms for selectedPos' floor and cell,
                    // then dispatches command 50.
                    Battle.listedRoomType = 2;
                    Battle.listFloor = selectedPos[0];
                    Battle.roomsByType[2][0] = selectedPos[1];
                    Battle.activeSlot = 0;

                    Battle.dispatchCommand(50);
                }

                // Clears the handled key bits, so the plain accept check at the end does not act
                // again.
                GameCanvas2.newKeys &= ~0x10070;
            }
        }

        if ((menuFlags & 4) != 0)
        {
            GameCanvas2.textBuffer.setLength(0);
            // labels[116][0] is the prompt line for the list opened by sendToSlot.
            GameCanvas2.textBuffer.append(Battle.labels[116][0]);

            DrawUtil.drawText(Battle.currentFont, 120, textY);

            Battle.drawSoftKeyBar(3, 2);

            if (Battle.isKeyPressed(65648))
            {
                menuFlags = 0;
                messageLineCount = 0;
                Battle.needsRedraw = true;
                Battle.forceRedraw = true;
                Battle.hudDirty = true;

                if (Battle.isKeyPressed(65584))
                {
                    // Accepting the prompt shows the board sendToSlot stored in selectedPos,
                    // switching only if it is not already shown.
                    if (Battle.currentFloor != selectedPos[0] || Battle.currentRoom != selectedPos[1])
                    {
                        Battle.focusOn(selectedPos[0], selectedPos[1], false);
                    }

                    // Command 30 is dispatched whenever the prompt is accepted, after the board
                    // switch.
                    Battle.dispatchCommand(30);

                    // roomTargetIndex ends on the last queue entry whose first cell is 0.
                    for (int i = 0; i < Battle.roomTargetCount; i++)
                    {
                        if (Battle.roomTargets[i][0] == 0)
                        {
                            Battle.roomTargetIndex = i;
                        }
                    }
                }

                // The key bits are cleared and step 2 is tried on both answers, not only on
                // accept.
                GameCanvas2.newKeys &= ~0x10070;

                // The hint-2 event gets a 1 and the third unit's name indices, which showOrRemoveEvent
                // reads as its named payload.
                if (Battle.completeStep(2))
                {
                    Battle.eventBuffer[Battle.eventBufferLength++] = 1;
                    Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[2][31];
                    Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[2][32];

                    // Completing step 2 also moves the clock to hour 17 when it is earlier.
                    if (Battle.clockHour < 17)
                    {
                        Battle.clockHour = 17;
                    }
                }
            }
        }

        // Up and down move five lines at a time, within the list.
        if (Battle.isKeyPressed(8193) && pageStart >= 5)
        {
            pageStart -= 5;
        }

        if (Battle.isKeyPressed(524290) && pageStart < messageLineCount - 5)
        {
            pageStart += 5;
        }

        // Accept closes a plain list. After a question or prompt the bits were already cleared
        // above, so this check does nothing more.
        if (Battle.isKeyPressed(65584))
        {
            messageLineCount = 0;

            GameCanvas2.newKeys &= ~0x10030;

            Battle.needsRedraw = true;
            Battle.forceRedraw = true;
            Battle.hudDirty = true;
        }
    }

    /**
     * Draws a framed, filled box through drawShadowBox.
     */
    private static void drawPanelBox(int x, int y, int width, int height)
    {
        drawShadowBox(x, y, width, height, 3);
    }

    /**
     * Draws the uiRects 5 and 6 frame 3 px outside the box, then fills the inside with colour -1.
     */
    static void drawShadowBox(int x, int y, int width, int height, int ignored)
    {
        drawNineSlice(Battle.imageCache[0][0], 5, 6, x - 3, y - 3, width + 6, height + 6);

        DrawUtil.fillRect(x, y, width, height, -1);
    }

    /**
     * Loads six MIDI tracks into cells 0 to 5; cell 6 stays null.
     */
    static void loadMusic()
    {
        musicTracks = new MidiPlayer[7];
        musicTracks[0] = GameCanvas2.loadMidi("/aa.mid");
        musicTracks[5] = GameCanvas2.loadMidi("/af.mid");
        musicTracks[1] = GameCanvas2.loadMidi("/ab.mid");
        musicTracks[2] = GameCanvas2.loadMidi("/ac.mid");
        musicTracks[3] = GameCanvas2.loadMidi("/ad.mid");
        musicTracks[4] = GameCanvas2.loadMidi("/ae.mid");
    }

    // Track 0 loops; other tracks play once and are throttled to one start per 500 ms.
    static void playMusic(int track)
    {
        long now;

        // Example: a request 300 ms after the last start is ignored for tracks 1 to 5 but not for
        // track 0. The first request always plays, since lastMusicTime starts at -1.
        if ((now = System.currentTimeMillis()) - lastMusicTime >= 500L || lastMusicTime == -1L || track == 0)
        {
            lastMusicTime = now;

            for (int i = 0; i < musicTracks.length; i++)
            {
                // Every other loaded track is stopped first, so one track plays at a time.
                if (i != track && musicTracks[i] != null)
                {
                    GameCanvas2.stopMidi(musicTracks[i]);
                }
            }

            // Track 0 is passed -1 and the other tracks 1.
            GameCanvas2.playMidi(musicTracks[track], track == 0 ? -1 : 1);
        }
    }

    static void stopMusic(int track)
    {
        GameCanvas2.stopMidi(musicTracks[0]);
    }

    /**
     * Handles every pair marked in column 60. A roll below the chance logs a type-4 event.
     * Otherwise both units are linked to each other and a type-16 event is logged. The cells must
     * follow the order showOrRemoveEvent reads: the payload first, then both units' name indices.
     */
    static void resolveTeamPairs()
    {
        for (int i = 0; i < Battle.unitCount; i++)
        {
            int partner;

            // Column 60 holds the partner's index, and -1 means nothing is pending. Both units'
            // columns are reset at the end, so when the loop reaches the partner's row the pair is
            // not handled a second time.
            if ((partner = Battle.units[i][60]) != -1)
            {
                // Column 38 is read before linking, so the gains logged in the type-16 event are
                // the changes that linking caused.
                int valueA = Battle.units[i][38];
                int valueB = Battle.units[partner][38];
                boolean logged = false;
                // Default chance 25: a roll from 1 to 24 ends in the type-4 event instead of a
                // link.
                int chance = 25;

                // -1 is below any roll in 1..100. So equal column 36, either canBeHelpedBy, or a used-up
                // fallingOutAllowance forces the linking branch.
                if (Battle.units[i][36] == Battle.units[partner][36])
                {
                    chance = -1;
                }

                if (Battle.canBeHelpedBy(i, partner))
                {
                    chance = -1;
                }

                if (Battle.canBeHelpedBy(partner, i))
                {
                    chance = -1;
                }

                if (Battle.tutorialOn && Battle.fallingOutAllowance <= 0)
                {
                    chance = -1;
                }

                int flags = 0;

                // Bit 2 marks unit i and bit 8 its partner when hasProblem holds for them before
                // anything changes.
                if (Battle.hasProblem(i))
                {
                    flags = 2;
                }

                if (Battle.hasProblem(partner))
                {
                    flags |= 8;
                }

                if (Battle.randomRange(1, 100) < chance)
                {
                    // When queueEvent refuses the event, nothing is written and logged stays
                    // false.
                    if (Battle.queueEvent(4))
                    {
                        if (!Battle.hasProblem(i) && (flags & 2) != 0)
                        {
                            flags &= ~2;
                        }

                        if (!Battle.hasProblem(partner) && (flags & 8) != 0)
                        {
                            flags &= ~8;
                        }

                        logged = true;

                        Battle.eventAdded = true;

                        Battle.eventBuffer[Battle.eventBufferLength++] = flags;
                    }
                }
                else
                {
                    // Any existing link on either unit is broken first. Each old partner is
                    // cleared, gets a type-32 event when queueEvent accepts it, and gets a new
                    // task.
                    if (Battle.isLinked(i))
                    {
                        breakTeam(i, Battle.getLinkedUnit(i));
                    }

                    if (Battle.isLinked(partner))
                    {
                        breakTeam(partner, Battle.getLinkedUnit(partner));
                    }

                    // Both units' link and course columns are reset before the new link is
                    // written.
                    clearTeam(i);
                    clearTeam(partner);

                    // Columns 53 and 54 point each unit at the other with status 32.
                    // refreshMood turns status 32 into TEAM_MOOD_BONUS[3].
                    Battle.units[i][54] = 32;
                    Battle.units[partner][54] = 32;

                    // Column 59 starts at 100 for the new pair.
                    Battle.units[i][59] = 100;
                    Battle.units[partner][59] = 100;

                    Battle.units[i][53] = partner;
                    Battle.units[partner][53] = i;

                    // Tasks are assigned after columns 53 and 54 are set, and moods are refreshed
                    // after that.
                    assignProblem(i);
                    assignProblem(partner);

                    refreshMood(i);
                    refreshMood(partner);

                    if (Battle.queueEvent(16))
                    {
                        // A unit that was active but no longer is gets bit 1 or 4 instead, and
                        // showOrRemoveEvent shows that with a different message.
                        if (!Battle.hasProblem(i) && (flags & 2) != 0)
                        {
                            flags = (flags & ~2) | 1;
                        }

                        if (!Battle.hasProblem(partner) && (flags & 8) != 0)
                        {
                            flags = (flags & ~8) | 4;
                        }

                        // The type-16 payload is the flags and the two gains; the name pairs are
                        // added below.
                        logged = true;

                        Battle.eventAdded = true;

                        Battle.eventBuffer[Battle.eventBufferLength++] = flags;
                        // These are the changes in column 38 caused by the linking. showOrRemoveEvent shows
                        // a change of zero or less as +20.
                        Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[i][38] - valueA;
                        Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[partner][38] - valueB;
                    }
                }

                if (logged)
                {
                    // Both event types end with unit i's name pair and then the partner's.
                    Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[i][31];
                    Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[i][32];
                    Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[partner][31];
                    Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[partner][32];
                }

                // Cleared whether or not an event was logged.
                Battle.units[i][60] = -1;

                Battle.units[partner][60] = -1;
            }
        }
    }

    /**
     * Clears the old partner linked, refreshes its mood, logs a type-32 event with linked's names
     * first, and gives linked a new task. unit itself is left alone, and a negative linked does
     * nothing.
     */
    private static void breakTeam(int unit, int linked)
    {
        if (linked >= 0)
        {
            clearTeam(linked);

            refreshMood(linked);

            if (Battle.queueEvent(32))
            {
                Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[linked][31];
                Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[linked][32];
                Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[unit][31];
                Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[unit][32];
            }

            assignProblem(linked);
        }
    }

    /**
     * Resets both link pairs, columns 53 and 54 and columns 55 and 56, to no partner and status 0,
     * and sets the course columns 68 and 69 to 0.
     */
    private static void clearTeam(int unit)
    {
        int n = 0;
        int column = 0;

        while (n < 2)
        {
            Battle.units[unit][column + 54] = 0;
            Battle.units[unit][column + 53] = -1;

            n++;
            column += 2;
        }

        Battle.units[unit][68] = 0;
        Battle.units[unit][69] = 0;
    }

    /**
     * Column 39 starts at 100 and adds TEAM_MOOD_BONUS[i] when the link status equals 4 << i (4, 8, 16,
     * 32 or 64); an unlinked unit gets 50. Column 41 is -50 for an active unit and 0 otherwise,
     * and when it is 0, column 40 is zeroed as well.
     */
    static void refreshMood(int unit)
    {
        int status = Battle.units[unit][54];
        int speed = 100;
        int penalty = 0;

        // For linked units, updateTeamLevel runs before the bonus is read.
        if (Battle.isLinked(unit))
        {
            Battle.updateTeamLevel(unit);

            for (int i = 0; i < 5; i++)
            {
                if (status == 4 << i)
                {
                    speed += Battle.TEAM_MOOD_BONUS[i];
                }
            }
        }
        else
        {
            speed -= 50;
        }

        if (Battle.hasProblem(unit))
        {
            penalty -= 50;
        }

        // Example: a linked unit with status 32 and an active task gets 100 + TEAM_MOOD_BONUS[3]
        // in column 39 and -50 in column 41.
        Battle.units[unit][39] = speed;
        Battle.units[unit][41] = penalty;

        if (penalty == 0)
        {
            Battle.units[unit][40] = 0;
        }

        // updateMood runs after columns 39 to 41 are written.
        Battle.updateMood(unit);
    }

    /**
     * Gives a unit without a task (column 43 = -1) a new task and puts its cost in column 44. A
     * linked unit rolls again while canBeHelpedBy holds, but only while column 59 is below the last
     * growth limit. A unit that already has a task and can help its partner is passed to
     * solveProblem.
     */
    private static void assignProblem(int unit)
    {
        if (Battle.units[unit][43] == -1)
        {
            boolean linked = Battle.isLinked(unit);
            int partner = Battle.getLinkedUnit(unit);

            // For a linked unit the loop also stops once column 59 reaches the last growth limit,
            // even with no task; column 44 then becomes 0 through problemDelay.
            while (Battle.units[unit][43] == -1 && (!linked || Battle.units[unit][59] < Battle.growthLimits[Battle.growthLimits.length - 1]))
            {
                Battle.units[unit][43] = pickProblem(Battle.units[unit], 0);
                Battle.units[unit][44] = 0;

                // A task that canBeHelpedBy already covers is dropped and rolled again.
                if (linked && Battle.canBeHelpedBy(unit, partner))
                {
                    Battle.units[unit][43] = -1;
                }
            }

            // Column 44 holds the task's cost from problemDelay, which is 0 without a task.
            Battle.units[unit][44] = problemDelay(Battle.units[unit][43]);
            return;
        }

        if (Battle.isLinked(unit))
        {
            int partner = Battle.getLinkedUnit(unit);

            // When a task is already set, a linked unit whose partner can help has it solved at
            // once.
            if (Battle.canBeHelpedBy(unit, partner))
            {
                Battle.solveProblem(unit);
            }
        }
    }

    /**
     * The cost is 3, or 2 from dayNumber 16 on, and 0 when there is no task.
     */
    static int problemDelay(int problemGroup)
    {
        if (problemGroup == -1)
        {
            return 0;
        }

        int cost = 3;

        // Example: dayNumber 15 costs 3 and dayNumber 16 costs 2.
        if (Battle.dayNumber >= 16)
        {
            cost = 2;
        }

        return cost;
    }

    /**
     * Rolls a skill slot no higher than skillGroupCounts[level] - 1, where level is the last score
     * threshold reached; the limit is 11, 15 or 19. A slot equal to either of the record's two
     * skill columns (45 and 46, minus offset) is rolled again. With offset 0, a slot whose bit is
     * set in the used mask is also rolled again, and after 50 such rolls it gives up and returns
     * -1. Rolls that hit a skill column are not counted toward that limit. Offset 30 is used to
     * read a hireCandidates row, whose columns are the unit columns minus 30.
     */
    private static int pickProblem(int[] record, int offset)
    {
        int slot = -1;
        int level = 0;

        // level is the last index whose threshold bestScore reaches, or 0 when none is reached.
        for (int i = 0; i < Battle.skillPoolSteps.length; i++)
        {
            if (Battle.bestScore >= Battle.skillPoolSteps[i])
            {
                level = i;
            }
        }

        int max = skillGroupCounts[level] - 1;
        // used is computed once, from the current candidates and units, and does not change during
        // the rolls.
        int used = usedSkillGroups(null);
        int tries = 0;

        while (slot == -1)
        {
            // Each roll is between 0 and max, bounds included.
            slot = Battle.randomRange(0, max);

            if (offset == 0 && (used & 1 << slot) != 0)
            {
                if (++tries >= 50)
                {
                    return -1;
                }

                continue;
            }

            // A roll equal to either skill column is sent back for another try.
            for (int i = 0; i < 2; i++)
            {
                if (record[i + 45 - offset] == slot)
                {
                    slot = -1;
                }
            }
        }

        return slot;
    }

    // Steps a unit one tile towards its target, or snaps it to its destination slot once it has left the board.
    static void moveUnit(int[] unit, int speed, int mode)
    {
        // The walk runs only while the unit is on the shown board and its tile (columns 3 and 4)
        // differs from its target (columns 11 and 12).
        if (unit[0] == Battle.currentFloor && unit[1] == Battle.currentRoom && (unit[11] != unit[3] || unit[12] != unit[4]))
        {
            // Columns 17 and 18 are pixel offsets into the current step. At rest, a new step is
            // picked, x before y and one tile at a time, and the call ends.
            if (unit[17] == 0 && unit[18] == 0)
            {
                unit[19] = 0;

                if (unit[3] < unit[11])
                {
                    unit[17] = 1;
                    return;
                }

                if (unit[3] > unit[11])
                {
                    unit[17] = -1;
                    return;
                }

                if (unit[4] < unit[12])
                {
                    unit[18] = 1;
                    return;
                }

                if (unit[4] > unit[12])
                {
                    unit[18] = -1;
                    return;
                }
            }
            else if (unit[17] > 0)
            {
                unit[8] = 0;
                // Each call adds speed; at 24 px, one tile, the tile moves and both offsets reset.
                // Example: speed 6 takes four calls per tile.
                unit[17] += speed;

                if (unit[17] >= 24)
                {
                    unit[3]++;
                    unit[17] = 0;
                    unit[18] = 0;
                    return;
                }
            }
            else if (unit[17] < 0)
            {
                unit[8] = 0;
                unit[17] -= speed;

                if (unit[17] <= -24)
                {
                    unit[3]--;
                    unit[17] = 0;
                    unit[18] = 0;
                    return;
                }
            }
            else if (unit[18] > 0)
            {
                unit[8] = 0;
                unit[18] += speed;

                if (unit[18] >= 24)
                {
                    unit[4]++;
                    unit[17] = 0;
                    unit[18] = 0;
                    return;
                }
            }
            else if (unit[18] < 0)
            {
                // Column 8 is 1 only while stepping to a smaller y, and 0 for every other
                // direction.
                unit[8] = 1;
                unit[18] -= speed;

                if (unit[18] <= -24)
                {
                    unit[4]--;
                    unit[17] = 0;
                    unit[18] = 0;
                }
            }

            return;
        }

        // Off the shown board, or once the target is reached, the unit is snapped into place
        // without walking.
        unit[17] = 0;
        unit[18] = 0;

        // Action 18 means the unit has walked to the exit of its old board. It moves to the board
        // saved in 23/24, at that board's entrance, and resumes the target and action that
        // sendToSlot saved in 14..16.
        if (unit[13] == 18)
        {
            int floor = unit[23];
            int cell = unit[24];

            unit[0] = floor;
            unit[1] = cell;

            GameUtil.locateDoor(Battle.cellData[floor][cell][0], false);

            unit[3] = Battle.exitTileX;
            unit[4] = Battle.exitTileY;

            unit[11] = unit[14];
            unit[12] = unit[15];
            unit[13] = unit[16];

            Battle.setUnitAction(unit, 0);

            return;
        }

        // By default the unit lands on its target tile.
        unit[3] = unit[11];
        unit[4] = unit[12];

        int floor = unit[0];
        int cell = unit[1];
        int slot;

        // With a slot in column 7, the unit is placed on the tile where it uses the object, which
        // is not the approach tile sendToSlot chose. Mode 2 and the other modes use different
        // sides.
        if ((slot = unit[7]) >= 0)
        {
            // Slots are 12 cells wide in cellSlots, with the object kind in cell 0.
            int base = slot * 12;
            int kind;

            if ((kind = Battle.cellSlots[floor][cell][base]) == 9)
            {
                if (mode == 2)
                {
                    // Kind 9: mode 2 places the unit at (2, 3) from the object's corner, other
                    // modes at (4, 2).
                    unit[3] = Battle.getPlacementAt(slot, 1, floor, cell) + 2;
                    unit[4] = Battle.getPlacementAt(slot, 2, floor, cell) + 3;
                }
                else
                {
                    unit[3] = Battle.getPlacementAt(slot, 1, floor, cell) + 4;
                    unit[4] = Battle.getPlacementAt(slot, 2, floor, cell) + 2;
                }
            }
            else if (kind == 0)
            {
                int cellX = Battle.getPlacementAt(slot, 1, floor, cell);
                int cellY = Battle.getPlacementAt(slot, 2, floor, cell);

                // Kind 0 uses (4, 1), unless mode 2 finds the unit's column 29 id in one of seats
                // 8 to 10; then chairOffsets gives that seat's pair.
                unit[3] = cellX + 4;
                unit[4] = cellY + 1;

                if (mode == 2)
                {
                    for (int i = 0; i < 3; i++)
                    {
                        if (Battle.cellSlots[floor][cell][base + 8 + i] == unit[29])
                        {
                            unit[3] = cellX + Tables.chairOffsets[i << 1];
                            unit[4] = cellY + Tables.chairOffsets[(i << 1) + 1];
                            break;
                        }
                    }
                }
            }
            else if (kind == 7)
            {
                // Kind 7 puts the unit on the object's corner tile.
                unit[3] = Battle.getPlacementAt(slot, 1, floor, cell);
                unit[4] = Battle.getPlacementAt(slot, 2, floor, cell);
            }
            else if (Battle.hasFlag(kind, Battle.diagnosisKinds))
            {
                unit[3] = Battle.getPlacementAt(slot, 1, floor, cell);
                unit[4] = Battle.getPlacementAt(slot, 2, floor, cell);

                if (mode == 2)
                {
                    // Diagnosis kinds use (1, 3) in mode 2 and (4, 3) in other modes; flagsA kinds
                    // below use (1, 3) and (5, 3).
                    unit[3]++;
                    unit[4] += 3;
                }
                else
                {
                    unit[3] += 4;
                    unit[4] += 3;
                }
            }
            else if (Battle.hasFlag(kind, Battle.flagsA))
            {
                unit[3] = Battle.getPlacementAt(slot, 1, floor, cell);
                unit[4] = Battle.getPlacementAt(slot, 2, floor, cell);

                if (mode == 2)
                {
                    unit[3]++;
                    unit[4] += 3;
                }
                else
                {
                    unit[3] += 5;
                    unit[4] += 3;
                }
            }
            else if ((Tables.layouts[kind][2] & 3) != 0)
            {
                // Shapes with bit 0 or 1 set: mode 1 places the unit width tiles right of the
                // corner, other modes on the corner column; both use the object's bottom row.
                if (mode == 1)
                {
                    unit[3] = Battle.getPlacementAt(slot, 1, floor, cell) + Tables.layouts[kind][3];
                    unit[4] = Battle.getPlacementAt(slot, 2, floor, cell) + Tables.layouts[kind][4] - 1;
                }
                else
                {
                    unit[3] = Battle.getPlacementAt(slot, 1, floor, cell);
                    unit[4] = Battle.getPlacementAt(slot, 2, floor, cell) + (Tables.layouts[kind][4] - 1);
                }
            }
            else
            {
                // Other kinds use the corner column one row below the object, moved to the
                // object's last column in mode 2; kinds 31 and 14 stay on the bottom row instead.
                unit[3] = Battle.getPlacementAt(slot, 1, floor, cell);
                unit[4] = Battle.getPlacementAt(slot, 2, floor, cell) + Tables.layouts[kind][4];

                if (mode == 2)
                {
                    unit[3] += Tables.layouts[kind][3] - 1;
                }

                if (kind == 31 || kind == 14)
                {
                    unit[4]--;
                }
            }
        }

        // The action saved in column 13 starts now that the unit is in place.
        Battle.setUnitAction(unit, unit[13]);
    }

    /**
     * Reserves slot on (floor, cell) for unitId and sends the unit walking to the slot's approach
     * tile with the given action. Mode 2 takes one of three seats and may use up a point of column
     * 1; other modes take the single occupant cell, column 7. A unit on another board first heads
     * for its own board's exit. Returns false only in mode 2, when column 1 is used up or no seat
     * is free.
     */
    static boolean sendToSlot(int floor, int cell, int slot, int[] unit, int action, int unitId, int mode)
    {
        int base = slot * 12;
        int kind = Battle.cellSlots[floor][cell][base];
        int roomType = Battle.cellData[floor][cell][0];

        if (mode == 2)
        {
            // Mode 2 needs column 1 above 0.
            if (Battle.cellSlots[floor][cell][base + 1] <= 0)
            {
                return false;
            }

            int free = -1;
            int column = base + 8;
            int n = 0;

            // Seats are columns 8 to 10, and the first holding -1 is taken.
            while (n < 3)
            {
                if (Battle.cellSlots[floor][cell][column] == -1)
                {
                    free = column;
                    break;
                }

                n++;
                column++;
            }

            if (free == -1)
            {
                return false;
            }

            Battle.cellSlots[floor][cell][free] = unitId;

            // fillReceptionQueue runs when a kind-8 seat is taken.
            if (kind == 8)
            {
                Battle.fillReceptionQueue();
            }

            // Only rooms of types 1 and 2 count uses here, and kinds 5, 7 and 8 never do.
            if (kind != 5 && kind != 7 && kind != 8 && (roomType == 1 || roomType == 2))
            {
                boolean use = true;

                // Two cases open the labels[117] prompt naming the room: dropping from above 10 to
                // 10 or below, or a free use of kind 1 before tutorial 2. Example: 11 becomes 10
                // and the prompt opens. The use still counts in that case. It is skipped only when
                // another list is already open.
                if (Battle.cellSlots[floor][cell][base + 1] > 10 && Battle.cellSlots[floor][cell][base + 1] - 1 <= 10)
                {
                    use = false;
                }

                if (Battle.freeUses > 0 && kind == 1 && !Battle.stepDone[2])
                {
                    use = false;
                }

                // If another list is already open, use stays false and column 1 keeps its value.
                if (!use && messageLineCount == 0)
                {
                    int lines = 0;

                    use = true;

                    // textLines[0] gets the room name, followed by each line of labels[117].
                    textLines[0].setLength(0);

                    lines++;

                    textLines[0].append(Battle.roomNames[floor][cell]);

                    for (int i = 0; i < Battle.labels[117].length; i++)
                    {
                        textLines[lines].setLength(0);
                        textLines[lines++].append(Battle.labels[117][i]);
                    }

                    // menuFlags 4 marks the list as the prompt, and selectedPos keeps the board
                    // for drawMessageBox.
                    menuFlags = 4;

                    selectedPos[0] = floor;
                    selectedPos[1] = cell;

                    setLineCount(lines);
                }

                if (use)
                {
                    // A use takes one point off column 1 and redraws the top bar when the board is
                    // shown.
                    Battle.cellSlots[floor][cell][base + 1]--;

                    if (floor == Battle.currentFloor && cell == Battle.currentRoom)
                    {
                        Battle.hudDirty = true;
                    }

                    // At freePlayDay 14 or less, use never brings column 1 to 0.
                    if (Battle.freePlayDay <= 14 && Battle.cellSlots[floor][cell][base + 1] == 0)
                    {
                        Battle.cellSlots[floor][cell][base + 1] = 1;
                    }
                }
            }
        }
        else
        {
            // Other modes record the unit as the slot's single occupant.
            Battle.cellSlots[floor][cell][base + 7] = unitId;
        }

        int shape = Tables.layouts[kind][2];
        int targetX;
        int targetY;

        // The approach tile is chosen per kind and mode; moveUnit later places the unit on the
        // object's use tile.
        if (kind == 9)
        {
            targetX = Battle.getPlacementAt(slot, 1, floor, cell);
            targetY = Battle.getPlacementAt(slot, 2, floor, cell);

            if (mode == 2)
            {
                targetX += 2;
                targetY += 2;
            }
            else
            {
                targetX += 4;
                targetY += 2;
            }
        }
        else if (kind == 0)
        {
            targetX = Battle.getPlacementAt(slot, 1, floor, cell) + 4;
            targetY = Battle.getPlacementAt(slot, 2, floor, cell) + 2;

            if (mode == 2)
            {
                for (int i = 0; i < 3; i++)
                {
                    // The seat holding the unit's column 29 id picks its arrivalOffsets pair.
                    if (Battle.cellSlots[floor][cell][base + 8 + i] == unit[29])
                    {
                        targetX = Battle.getPlacementAt(slot, 1, floor, cell) + Tables.arrivalOffsets[i << 1];
                        targetY = Battle.getPlacementAt(slot, 2, floor, cell) + Tables.arrivalOffsets[(i << 1) + 1];
                    }
                }
            }
        }
        else if (Battle.hasFlag(kind, Battle.diagnosisKinds))
        {
            if (mode == 2)
            {
                targetX = Battle.getPlacementAt(slot, 1, floor, cell);
                targetY = Battle.getPlacementAt(slot, 2, floor, cell) + 4;
            }
            else
            {
                targetX = Battle.getPlacementAt(slot, 1, floor, cell) + 3;
                targetY = Battle.getPlacementAt(slot, 2, floor, cell) + 3;
            }
        }
        else if (Battle.hasFlag(kind, Battle.flagsA))
        {
            if (mode == 2)
            {
                targetX = Battle.getPlacementAt(slot, 1, floor, cell);
                targetY = Battle.getPlacementAt(slot, 2, floor, cell) + 4;
            }
            else
            {
                targetX = Battle.getPlacementAt(slot, 1, floor, cell) + 5;
                targetY = Battle.getPlacementAt(slot, 2, floor, cell) + 3;
            }
        }
        else if ((shape & 3) != 0)
        {
            // Shapes with bit 0 or 1 set: mode 1 approaches from width tiles right of the corner,
            // other modes from one tile left of it; both use the row below the object.
            if (mode == 1)
            {
                targetX = Battle.getPlacementAt(slot, 1, floor, cell) + Tables.layouts[kind][3];
            }
            else
            {
                targetX = Battle.getPlacementAt(slot, 1, floor, cell) - 1;
            }

            targetY = Battle.getPlacementAt(slot, 2, floor, cell) + Tables.layouts[kind][4];
        }
        else
        {
            targetX = Battle.getPlacementAt(slot, 1, floor, cell);
            targetY = Battle.getPlacementAt(slot, 2, floor, cell) + Tables.layouts[kind][4];

            if (mode == 2)
            {
                targetX += Tables.layouts[kind][3] - 1;
            }
        }

        int cellX = Battle.getPlacementAt(slot, 1, floor, cell);
        int cellY = Battle.getPlacementAt(slot, 2, floor, cell);
        int objectWidth = Tables.layouts[kind][3];
        int objectHeight = Tables.layouts[kind][4];

        // Kind 7 is approached from its own height higher up.
        if (kind != 8 && kind == 7)
        {
            targetY -= Tables.layouts[7][4];
        }

        // Shapes with bit 2 or 3 set: a target on the object's top row moves up one, and one on
        // its bottom row moves down one, within the room's mapCells y bounds.
        if ((shape & 0xc) != 0)
        {
            int minY = Battle.mapCells[roomType][3];
            int maxY = Battle.mapCells[roomType][7] - 1 - Battle.mapCells[roomType][5];

            if (targetY == cellY && targetY > minY)
            {
                targetY--;
            }

            if (targetY == cellY + objectHeight - 1 && targetY < maxY)
            {
                targetY++;
            }
        }

        // Shapes with bit 0 or 1 set do the same in x: the left column moves left and the right
        // column moves right, within the room's x bounds.
        if ((shape & 3) != 0)
        {
            int limit = Battle.mapCells[roomType][6] - 1 - Battle.mapCells[roomType][4];

            if (targetX == cellX && targetX > Battle.mapCells[roomType][2])
            {
                targetX--;
            }

            if (targetX == cellX + objectWidth - 1 && targetX < limit)
            {
                targetX++;
            }
        }

        unit[11] = targetX;
        unit[12] = targetY;

        // stepOffEquipment runs while column 7 still holds the old slot; the new slot is stored
        // after it.
        Battle.stepOffEquipment(unit, mode);

        unit[7] = slot;
        unit[13] = action;

        // For another board, the real target and action go to columns 14 to 16 and the board to
        // columns 23 and 24. The unit then walks to its own board's exit with action 18, and
        // moveUnit finishes the move on arrival.
        if (unit[0] != floor || unit[1] != cell)
        {
            GameUtil.locateDoor(Battle.cellData[unit[0]][unit[1]][0], true);

            unit[11] = Battle.exitTileX;
            unit[12] = Battle.exitTileY;

            unit[14] = targetX;
            unit[15] = targetY;

            unit[23] = floor;
            unit[24] = cell;

            unit[16] = unit[13];
            unit[13] = 18;
        }

        // setUnitAction with 0 starts the walk in every case.
        Battle.setUnitAction(unit, 0);

        return true;
    }

    /**
     * Info box for slot selectedTarget on the shown board. Column 2 is the level counted from 1;
     * kinds with treatmentKinds show tiers + 1 instead. Status 181 means worn out with no
     * occupant, and 180, which means column 11 is set, overrides both others.
     */
    static void drawEquipmentInfo()
    {
        int base = Battle.selectedTarget * 12;
        int kind = Battle.cellSlots[Battle.currentFloor][Battle.currentRoom][base];
        // level is column 2 less one, and halfValue takes that zero-based level for the price.
        int level = Battle.cellSlots[Battle.currentFloor][Battle.currentRoom][base + 2] - 1;
        int price = Battle.halfValue(kind, level);
        int shownLevel = level + 1;
        int roomType = Battle.cellData[Battle.currentFloor][Battle.currentRoom][0];

        Battle.setFont(1);

        int lineHeight = Battle.currentFont.height + 2;
        // Four lines plus 20 px; rooms of types 1 and 2 add a line for column 1.
        int boxHeight = 20 + (lineHeight << 2);

        if (roomType == 1 || roomType == 2)
        {
            boxHeight += lineHeight;
        }

        if (Battle.hasFlag(kind, Battle.treatmentKinds))
        {
            shownLevel = Tables.tiers[kind] + 1;
        }

        drawPanelBox(15, 40, 210, boxHeight);

        TextStyle.alignment = 1;

        GameCanvas2.textBuffer.setLength(0);
        GameCanvas2.textBuffer.append(Battle.labels[179][0]);
        GameCanvas2.textBuffer.append(" : ");

        if (roomType == 1)
        {
            // Rooms of type 1 put labels[193][level] before the object's name.
            GameCanvas2.textBuffer.append(Battle.labels[193][level]);
        }

        GameCanvas2.textBuffer.append(Battle.labels[Tables.objectNames[kind]][0]);

        DrawUtil.drawText(Battle.currentFont, 120, 50);

        int y = lineHeight + 50;

        if (roomType == 1 || roomType == 2)
        {
            GameCanvas2.textBuffer.setLength(0);
            GameCanvas2.textBuffer.append(Battle.labels[188][0]);
            GameCanvas2.textBuffer.append(" : ");
            GameCanvas2.textBuffer.append(Battle.cellSlots[Battle.currentFloor][Battle.currentRoom][base + 1] * 100 / 100);
            GameCanvas2.textBuffer.append('%');

            DrawUtil.drawText(Battle.currentFont, 120, y);

            y += lineHeight;
        }

        GameCanvas2.textBuffer.setLength(0);
        GameCanvas2.textBuffer.append(Battle.labels[27][0]);
        GameCanvas2.textBuffer.append(" : ");

        int state = 59;

        // With column 1 used up, the status is 181 unless a seat is still taken.
        if ((roomType == 1 || roomType == 2) && Battle.cellSlots[Battle.currentFloor][Battle.currentRoom][base + 1] <= 0)
        {
            state = 181;

            for (int i = 8; i < 11; i++)
            {
                if (Battle.cellSlots[Battle.currentFloor][Battle.currentRoom][i + base] != -1)
                {
                    state = 59;
                }
            }
        }

        if (Battle.cellSlots[Battle.currentFloor][Battle.currentRoom][base + 11] != -1)
        {
            state = 180;
        }

        GameCanvas2.textBuffer.append(Battle.labels[state][0]);

        DrawUtil.drawText(Battle.currentFont, 120, y);

        y += lineHeight;

        GameCanvas2.textBuffer.setLength(0);
        GameCanvas2.textBuffer.append(Battle.labels[139][0]);
        GameCanvas2.textBuffer.append(" : ");
        GameCanvas2.textBuffer.append(shownLevel);

        DrawUtil.drawText(Battle.currentFont, 120, y);

        y += lineHeight;

        GameCanvas2.textBuffer.setLength(0);
        GameCanvas2.textBuffer.append(Battle.labels[152][0]);
        GameCanvas2.textBuffer.append(" : ");
        GameCanvas2.textBuffer.append(Battle.currencyChar);
        GameCanvas2.textBuffer.append(price);

        DrawUtil.drawText(Battle.currentFont, 120, y);

        Battle.drawSoftKeyBar(5, -1);

        if (Battle.isKeyPressed(65584))
        {
            Battle.dispatchCommand(0);
        }
    }

    // Rolls a new hiring candidate of the given staff type into slot.
    static void createCandidate(int type, int slot)
    {
        int[] marks = new int[20];
        int firstName;
        int lastName;

        // firstName and lastName are rolled again until isNameTaken reports the pair unused. Types
        // 0, 4, 5 and 6 take first names 41..76, the rest 0..40. lastName 0..83 is shown later as
        // labels[57][lastName + 77], so labels[57] needs 161 entries.
        do
        {
            // This test holds for types 1, 2, 3, 7, 8 and 9.
            if (type != 0 && (type < 4 || type > 6))
            {
                firstName = Battle.randomRange(0, 40);
            }
            else
            {
                firstName = Battle.randomRange(41, 76);
            }

            // lastName comes from the canvas random stream modulo 84, giving 0 to 83.
            lastName = GameCanvas2.abs(GameCanvas2.nextRandom()) % 84;
        }
        while (Battle.isNameTaken(firstName, lastName));

        Battle.hireCandidates[type][slot][1] = firstName;
        Battle.hireCandidates[type][slot][2] = lastName;

        // Column 4 records which first-name range was used.
        if (firstName >= 41)
        {
            Battle.hireCandidates[type][slot][4] = 1;
        }
        else
        {
            Battle.hireCandidates[type][slot][4] = 0;
        }

        // Example: type 3 draws column 3 from 45 to 55 and sets column 5 to 1.
        Battle.hireCandidates[type][slot][3] = Battle.randomRange(Battle.staffTypeRanges[type][0], Battle.staffTypeRanges[type][1]);

        int grade = Battle.staffTypeRanges[type][2];

        Battle.hireCandidates[type][slot][5] = grade;
        Battle.hireCandidates[type][slot][12] = 0;

        // Sprite codes follow drawPerson's layout, kind << 7 plus index + 1: type 1 gets kind 4,
        // type 2 kind 12, types 7 and 8 kind 2, type 0 kind 7, type 3 kind 9, type 9 kind 6, and
        // all others kind 1.
        Battle.candidateSprites[type][slot] = -1;

        int fixedSprite = -1;

        if (type == 1)
        {
            fixedSprite = Battle.randomRange(0, 0);

            Battle.candidateSprites[type][slot] = fixedSprite + 512 + 1;
        }

        if (type == 2)
        {
            fixedSprite = Battle.randomRange(0, 0);

            Battle.candidateSprites[type][slot] = fixedSprite + 1536 + 1;
        }

        if (fixedSprite == -1)
        {
            boolean again = true;

            while (again)
            {
                if (type >= 7 && type <= 8)
                {
                    Battle.candidateSprites[type][slot] = Battle.randomRange(0, 7) + 256 + 1;
                }
                else if (type == 0)
                {
                    Battle.candidateSprites[type][slot] = Battle.randomRange(0, 9) + 896 + 1;
                }
                else if (type == 3)
                {
                    Battle.candidateSprites[type][slot] = Battle.randomRange(0, 0) + 1152 + 1;
                }
                else if (type == 9)
                {
                    Battle.candidateSprites[type][slot] = Battle.randomRange(0, 7) + 768 + 1;
                }
                else
                {
                    Battle.candidateSprites[type][slot] = Battle.randomRange(0, 9) + 128 + 1;
                }

                again = false;

                // Except for type 3, a sprite already used by another filled slot of the same type
                // is rolled again.
                if (type != 3)
                {
                    for (int other = 0; other < 3; other++)
                    {
                        if (other != slot && Battle.hireCandidates[type][other][1] != -1 && Battle.candidateSprites[type][other] == Battle.candidateSprites[type][slot])
                        {
                            again = true;
                        }
                    }
                }
            }
        }

        // Column 15 starts empty and gets the skill chosen below.
        Battle.hireCandidates[type][slot][15] = -1;

        // With the range 1 to 1, one skill is picked, and column 16 is set to -1 after the loop.
        int skillCount = Battle.randomRange(1, 1);
        int level = 0;

        for (int i = 0; i < Battle.skillPoolSteps.length; i++)
        {
            if (Battle.bestScore >= Battle.skillPoolSteps[i])
            {
                level = i;
            }
        }

        int groupCount = skillGroupCounts[level];

        for (int i = 0; i < 20; i++)
        {
            marks[i] = 0;
        }

        int used = usedSkillGroups(marks);
        int n = 0;

        while (n < skillCount)
        {
            // Example: groupCount 12 compares the low 12 bits of used with 0xfff.
            boolean allGroupsUsed = (used & (1 << groupCount) - 1) == (1 << groupCount) - 1;
            // allTiersUsed holds when every group below groupCount has all three tier bits set.
            boolean allTiersUsed = true;

            for (int i = 0; i < groupCount; i++)
            {
                if (marks[i] != 7)
                {
                    allTiersUsed = false;
                }
            }

            // Order of preference: a group not used yet; once all are used, a tier not used yet;
            // once every tier is used, any slot.
            pick: while (true)
            {
                int skill = -1;

                while (skill == -1)
                {
                    // In the tutorial, before the first maintenance hire, type 1 rolls only the
                    // tiers of group 0, slots 0 to 2, and rolls again for a used tier unless all
                    // three are used.
                    if (Battle.tutorialOn && Battle.maintenanceTimer == 0 && type == 1)
                    {
                        int tier;

                        skill = tier = Battle.randomRange(0, 2);

                        if ((marks[0] & 7) != 7 && (marks[0] & 1 << tier) != 0)
                        {
                            continue pick;
                        }

                        continue;
                    }

                    int half = skillGroupCounts[skillGroupCounts.length - 2];
                    int roll;
                    int candidate;

                    // roll picks a group: below 16, a random tier of it; from 16 up, the single
                    // slot roll + 32. Example: roll 17 gives slot 49, which markSkillGroup maps
                    // back to group 17.
                    if ((roll = Battle.randomRange(0, groupCount - 1)) >= half)
                    {
                        candidate = roll + (half << 1);
                    }
                    else
                    {
                        candidate = Battle.randomRange(0, 2) + roll * 3;
                    }

                    skill = candidate;

                    int tier;

                    if (candidate < 0)
                    {
                        tier = -1;
                    }
                    else
                    {
                        // The tier is slot % 3 for three-tier slots and 0 for single slots.
                        int rest = candidate % 3;

                        if (candidate >= half * 3)
                        {
                            rest = 0;
                        }

                        tier = rest;
                    }

                    int group = skillGroupOf(skill);

                    if (!allGroupsUsed)
                    {
                        if ((used & 1 << group) != 0)
                        {
                            skill = -1;
                        }
                    }
                    else if (!allTiersUsed && (marks[group] & 1 << tier) != 0)
                    {
                        skill = -1;
                    }

                    // Other tutorial types must not end up in group 0.
                    if (Battle.tutorialOn && Battle.maintenanceTimer == 0 && type != 1 && group == 0)
                    {
                        continue pick;
                    }
                }

                Battle.hireCandidates[type][slot][n + 45 - 30] = skill;

                // The chosen slot is marked at once, so the marks stay current for any further
                // pick.
                used = markSkillGroup(used, marks, skill);

                n++;
                break;
            }
        }

        for (int i = skillCount; i < 2; i++)
        {
            Battle.hireCandidates[type][slot][i + 45 - 30] = -1;
        }

        // Offset 30 makes pickProblem read this layout row's skill columns.
        int task = pickProblem(Battle.hireCandidates[type][slot], 30);

        // Column 14 holds the task's cost and column 13 the task.
        Battle.hireCandidates[type][slot][14] = problemDelay(task);
        Battle.hireCandidates[type][slot][13] = task;

        // Columns 17 to 21 start at -1.
        for (int i = 0; i < 5; i++)
        {
            Battle.hireCandidates[type][slot][i + 47 - 30] = -1;
        }

        // From type 4 up, columns 17..21 list up to five of the type's qualified room kinds whose
        // bit passes hasFlag for the seat or upgrade masks.
        if (type >= 4)
        {
            int count = 0;
            int first = -1;

            for (int i = 0; i < Battle.staffWorkKinds[type].length; i++)
            {
                if (Battle.hasFlag(1 << Battle.staffWorkKinds[type][i], Battle.diagnosisKinds | Battle.treatmentKinds))
                {
                    if (first == -1)
                    {
                        first = Battle.staffWorkKinds[type][i];
                    }

                    Battle.hireCandidates[type][slot][count + 47 - 30] = Battle.staffWorkKinds[type][i];

                    count++;
                }
            }

            if (count == 0)
            {
                // count is 0 only when first is still -1, so column 17 stays -1.
                Battle.hireCandidates[type][slot][17] = first;
            }
        }

        // Column 6 indexes hints[43] on the hire screen.
        Battle.hireCandidates[type][slot][6] = Battle.randomRange(0, 4);
    }

    /**
     * Sets the first shown column, and the first shown row when both is set; anchorX and anchorY
     * copy them for placing sprites.
     */
    static void setMapScroll(int x, int y, boolean both)
    {
        Battle.scrollColumn = x;
        Battle.anchorX = x;

        if (both)
        {
            Battle.scrollRow = y;

            Battle.anchorY = y;
        }
    }

    /**
     * One training step for selectedTarget and its linked partner, on course activeSlot (0..3).
     * Column 69 counts finished courses and column 68 is the timer of the running course. A course
     * starts only when the count has reached activeSlot and the timer has run out. From the fourth
     * course on, the budget must be non-negative and must also cover debtLimits; otherwise a
     * warning is shown and its result decides whether the turn ends.
     */
    static void startTeamCourse()
    {
        int partner = Battle.getLinkedUnit(Battle.selectedTarget);

        // coursesStarted counts every call, whether or not a course starts.
        Battle.coursesStarted++;

        if (partner >= 0)
        {
            int value = Battle.units[Battle.selectedTarget][38];
            int partnerValue = Battle.units[partner][38];

            if (Battle.units[Battle.selectedTarget][69] >= Battle.activeSlot && Battle.units[Battle.selectedTarget][68] <= 0)
            {
                if (Battle.units[Battle.selectedTarget][69] >= 3)
                {
                    // A negative budget, or one below debtLimits, posts an event. Its result
                    // decides whether commands 30 and 84 run, and the call ends either way.
                    if (Battle.budget < 0)
                    {
                        if (Battle.postEvent(2, true, false))
                        {
                            Battle.dispatchCommand(30);
                            Battle.dispatchCommand(84);
                        }

                        return;
                    }

                    if (Battle.budget - Battle.debtLimits[Battle.levelIndex] < 0)
                    {
                        if (Battle.postEvent(114, true, false))
                        {
                            Battle.dispatchCommand(30);
                            Battle.dispatchCommand(84);
                        }

                        return;
                    }
                }

                // Track 1 plays when a course starts.
                playMusic(1);

                // The timer starts at the course's duration; the partner copies the timer and the
                // count below.
                Battle.units[Battle.selectedTarget][68] = Battle.courseDurations[Battle.activeSlot];

                Battle.addExperience(Battle.selectedTarget, Battle.courseExperience[Battle.activeSlot]);

                refreshMood(Battle.selectedTarget);
                refreshMood(partner);

                // The gains are column 38 after the experience and both mood refreshes, minus the
                // values read before.
                int gainSelf = Battle.units[Battle.selectedTarget][38] - value;
                int gainPartner = Battle.units[partner][38] - partnerValue;

                if (Battle.activeSlot < 4)
                {
                    Battle.units[Battle.selectedTarget][69]++;
                }

                Battle.units[partner][68] = Battle.units[Battle.selectedTarget][68];
                Battle.units[partner][69] = Battle.units[Battle.selectedTarget][69];

                // Four finished courses end the training. Both units go to solveProblem, a
                // type-131072 event is logged and 5000 is paid.
                if (Battle.units[Battle.selectedTarget][69] >= 4)
                {
                    // Finishing adds the score, solves both units' tasks and plays track 3.
                    Battle.addScore(1000, 5);

                    Battle.solveProblem(Battle.selectedTarget);
                    Battle.solveProblem(partner);

                    playMusic(3);

                    if (Battle.queueEvent(131072))
                    {
                        Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[partner][31];
                        Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[partner][32];
                        Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[Battle.selectedTarget][31];
                        Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[Battle.selectedTarget][32];
                        Battle.eventBuffer[Battle.eventBufferLength++] = gainPartner;
                        Battle.eventBuffer[Battle.eventBufferLength++] = gainSelf;

                        // The 5000 is paid only when the event is queued.
                        Battle.earnMoney(5000);
                        Battle.todayMoney[5] += 5000;

                        Battle.completeStep(31);

                        Battle.eventAdded = true;

                        Battle.dispatchCommand(30);
                        Battle.dispatchCommand(84);

                        return;
                    }
                }
                else if (Battle.queueEvent(65536))
                {
                    Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[partner][31];
                    Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[partner][32];
                    Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[Battle.selectedTarget][31];
                    Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[Battle.selectedTarget][32];
                    Battle.eventBuffer[Battle.eventBufferLength++] = gainPartner;
                    Battle.eventBuffer[Battle.eventBufferLength++] = gainSelf;

                    if (Battle.completeStep(31) && Battle.clockHour < 17)
                    {
                        Battle.clockHour = 17;
                    }

                    Battle.dispatchCommand(30);
                    Battle.dispatchCommand(84);

                    return;
                }
            }
            else if (Battle.queueEvent(16384))
            {
                Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[partner][31];
                Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[partner][32];
                Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[Battle.selectedTarget][31];
                Battle.eventBuffer[Battle.eventBufferLength++] = Battle.units[Battle.selectedTarget][32];

                Battle.eventBuffer[Battle.eventBufferLength] = 3;

                if (Battle.units[Battle.selectedTarget][69] < Battle.activeSlot)
                {
                    Battle.eventBuffer[Battle.eventBufferLength] = 7;
                }

                Battle.eventBufferLength++;

                clearTeam(Battle.selectedTarget);
                clearTeam(partner);

                Battle.eventAdded = true;

                Battle.dispatchCommand(30);
                Battle.dispatchCommand(84);

                return;
            }
        }
    }

    /**
     * The top bar is redrawn only when hudDirty is set. The 32-cell strip is redrawn cell by cell,
     * only where the icon changed, unless forceRedraw redraws all of it. stripIcons caches what was
     * drawn last.
     */
    static void drawHud()
    {
        if (Battle.hudDirty)
        {
            DrawUtil.fillRect(0, 0, 240, 1, -16777216);
            DrawUtil.fillRect(0, 1, 240, 11, -9794644);
            DrawUtil.fillRect(0, 12, 240, 5, -8674107);
            DrawUtil.fillRect(0, 17, 240, 8, -8147763);
            DrawUtil.fillRect(0, 25, 240, 1, -6502946);
            DrawUtil.fillRect(0, 26, 240, 1, -16777216);

            if (Battle.cellData[Battle.currentFloor][Battle.currentRoom][1] > 0)
            {
                Battle.setFont(1);
                TextStyle.alignment = 0;

                GameCanvas2.textBuffer.setLength(0);
                GameCanvas2.textBuffer.append(Battle.roomNames[Battle.currentFloor][Battle.currentRoom]);

                int nameWidth = GameCanvas2.measureText(Battle.currentFont);
                int boxWidth = nameWidth + 6 + 6 + Battle.imageCache[0][19].width / 5 + 6;

                drawPanelBox(23, 3, boxWidth, Tables.uiRects[17][3] - 6);

                DrawUtil.drawText(Battle.currentFont, 29, 5);

                drawIconAt(0, 4, Battle.getRoomConditionIndex(Battle.currentFloor, Battle.currentRoom), 29 + (nameWidth + 6), 3);

                int roomType;

                if ((roomType = Battle.cellData[Battle.currentFloor][Battle.currentRoom][0]) == 2 || roomType == 1)
                {
                    int barY = 3 + Battle.imageCache[0][19].height + 1 + 5;
                    int barWidth = boxWidth - 10;

                    barWidth -= 2;
                    barY++;

                    DrawUtil.fillRect(29, barY, barWidth, 3, -16777216);

                    int health = Battle.cellSlots[Battle.currentFloor][Battle.currentRoom][1];

                    DrawUtil.fillRect(29, barY, health * barWidth / 100, 3, -16711936);
                }
            }
        }

        int top = Battle.buttonBarTop - 14 - 48;
        int background = -16777216;

        if (Battle.markedRoom != -1)
        {
            background = -476876;
        }

        int y = top;

        if (Battle.forceRedraw)
        {
            GameCanvas2.resetView(0, 0, 240, 320, 0, 0);

            drawClippedRect(0, y, 240, 48, -16777216);
            drawClippedRect(0, y + 2, 240, 44, background);
        }

        y += 48;

        int barWidth = 0;
        int barX = 0;

        if (Battle.markedRoom >= 16)
        {
            barWidth = 120;

            if (Battle.markedRoom - 16 >= 8)
            {
                barX = 120;
            }
        }

        if (Battle.forceRedraw)
        {
            barX = 0;
            barWidth = 240;
        }

        if (barWidth > 0)
        {
            drawClippedRect(barX, y, barWidth, 14, -6502946);

            y++;

            drawClippedRect(barX, y, barWidth, 12, -3285258);
            drawClippedRect(barX, y, barWidth, 1, -1638401);
        }

        int cellWidth = Tables.uiRects[20][2];
        int cellHeight = Tables.uiRects[20][3];
        int startX = 240 - cellWidth * 16 >> 1;
        int rowY = top + (48 - cellHeight * 2 >> 1);
        int srcX = Tables.uiRects[20][0];
        int cellIndex = 0;
        int arrowAlign = 3;
        int arrowIcon = 3;
        int arrowY = top;

        for (int row = 0; row < 2; row++)
        {
            int x = startX;

            if (row == 1)
            {
                arrowY = top + 48;
                arrowAlign = 2;
                arrowIcon = 2;
            }

            int srcY = Tables.uiRects[20][1];

            if ((row & 1) == 1)
            {
                srcY += cellHeight;
            }

            for (int col = 0; col < 16; col++)
            {
                if (cellIndex < 32)
                {
                    int cellType = Battle.cellData[Battle.currentFloor][cellIndex][0];
                    int icon = -1;
                    int frame = roomTypeFrames[cellType];
                    boolean redraw = Battle.forceRedraw;

                    if (Battle.cellData[Battle.currentFloor][cellIndex][1] > 0 && (icon = Battle.getRoomConditionIndex(Battle.currentFloor, cellIndex)) != Battle.stripIcons[cellIndex])
                    {
                        Battle.stripIcons[cellIndex] = icon;
                        redraw = true;
                    }

                    if (redraw)
                    {
                        DrawUtil.drawSpriteRegion(Battle.imageCache[0][0], x, rowY, cellWidth, cellHeight, srcX + frame * cellWidth, srcY, 0);

                        if (icon != -1)
                        {
                            drawIconAt(0, 8, icon, x + (cellWidth >> 1), rowY + (cellHeight >> 1));
                        }

                        if (cellIndex == Battle.currentRoom)
                        {
                            DrawUtil.drawSpriteRegion(Battle.imageCache[0][0], x, rowY, cellWidth, cellHeight, srcX + cellWidth * 7, srcY, 0);
                        }
                    }

                    if (cellIndex == Battle.markedRoom && Battle.currentScreen == 30)
                    {
                        drawArrow(arrowIcon, arrowAlign, x + (cellWidth >> 1), arrowY);
                    }
                }

                x += cellWidth;
                cellIndex++;
            }

            rowY += cellHeight;
        }

        if (Battle.forceRedraw)
        {
            Battle.setFont(1);

            int textY = top + 48 + (14 - Battle.currentFont.height >> 1);

            if (Battle.currentScreen == 30 && Battle.markedRoom != -1)
            {
                GameCanvas2.textBuffer.setLength(0);

                if (Battle.cellData[Battle.currentFloor][Battle.markedRoom][1] > 0)
                {
                    GameCanvas2.textBuffer.append(Battle.roomNames[Battle.currentFloor][Battle.markedRoom]);
                }
                else
                {
                    int cellType = Battle.cellData[Battle.currentFloor][Battle.markedRoom][0];

                    GameCanvas2.textBuffer.append(Battle.labels[Battle.cellTypeNames[cellType]][0]);
                }

                TextStyle.alignment = 0;

                int textX = 10;

                if (Battle.markedRoom >= 16 && Battle.markedRoom - 16 < 8)
                {
                    textX = 130;
                }

                DrawUtil.drawText(Battle.currentFont, textX, textY);
            }
        }

        Battle.forceRedraw = false;
        Battle.hudDirty = false;
    }

    static void drawBudget(boolean ignored)
    {
        Battle.setFont(6);
        TextStyle.alignment = 2;

        GameCanvas2.textBuffer.setLength(0);
        GameCanvas2.textBuffer.append(Battle.currencyChar);
        GameCanvas2.textBuffer.append(Battle.budget);

        DrawUtil.drawText(Battle.currentFont, 236, 1);
    }

    /**
     * Start of a board frame: the top bar is drawn again, so the budget drawn over it never
     * overlaps the last frame's figure.
     */
    static void beginFrame()
    {
        Battle.hudDirty = true;
    }

    /**
     * End of a running board frame: pairs marked for linking are settled and the news timer and
     * event question move on.
     */
    static void updateEffects()
    {
        resolveTeamPairs();
        updateEvents();
    }

    /**
     * Board keys on screen 30 while no message list is open. Up or down puts a marker on the room
     * strip (markedRoom); then left and right move it one room, up and down a row, fire shows the
     * marked room and back drops the marker. Without the marker the left soft key opens the room
     * menu and the right soft key the game menu; left, right and fire go to the room's own cursor
     * in Battle.updateRoomCursor.
     */
    static void updateCursor()
    {
        if (Battle.pausedFlag || Battle.currentScreen != 30 || messageLineCount > 0)
        {
            return;
        }

        int cells = Battle.cellData[Battle.currentFloor].length;

        if (Battle.markedRoom == -1)
        {
            if (Battle.isKeyPressed(8193) || Battle.isKeyPressed(524290))
            {
                Battle.markedRoom = Battle.currentRoom;
                Battle.forceRedraw = true;
                GameCanvas2.newKeys = 0;
            }
            else if (Battle.isKeyPressed(32))
            {
                Battle.dispatchCommand(107);
            }
            else if (Battle.isKeyPressed(64))
            {
                Battle.dispatchCommand(100);
            }

            return;
        }

        int step = 0;

        if (Battle.isKeyPressed(32772))
        {
            step = -1;
        }
        else if (Battle.isKeyPressed(131080))
        {
            step = 1;
        }
        else if (Battle.isKeyPressed(8193) || Battle.isKeyPressed(524290))
        {
            step = 16;
        }

        if (step != 0)
        {
            Battle.markedRoom = (Battle.markedRoom + step + cells) % cells;
            Battle.forceRedraw = true;
        }
        else if (Battle.isKeyPressed(65552))
        {
            Battle.focusOn(Battle.currentFloor, Battle.markedRoom, false);
        }
        else if (Battle.isKeyPressed(64))
        {
            Battle.markedRoom = -1;
            Battle.forceRedraw = true;
        }

        GameCanvas2.newKeys = 0;
    }

    /**
     * The room: map tiles, then objects and people, then, on a running board, the room's cursor.
     */
    static void drawScene()
    {
        resetMapView();
        drawMap();
        drawSprites();

        if (!Battle.pausedFlag && Battle.currentScreen == 30 && messageLineCount == 0)
        {
            Battle.updateRoomCursor(true);
        }
    }

    /**
     * The room strip and the budget, and on a running board the soft keys of the two menus.
     */
    static void drawOverlay(boolean paused)
    {
        GameCanvas2.resetView(0, 0, 240, 320, 0, 0);
        drawHud();
        drawBudget(paused);

        if (!paused && Battle.currentScreen == 30)
        {
            Battle.drawSoftKeyBar(12, 35);
        }
    }

    /**
     * Opens the help on its first tab with no message waiting.
     */
    static void openHelp()
    {
        queuedMessageCount = 0;
        selectTab(0);
    }

    static void resetMapView()
    {
        GameCanvas2.resetView(0, Tables.uiRects[17][3], 240, Battle.buttonBarTop - 14 - 48, 0, 0);
    }

    // Map tiles store the layer in the high byte and the tile index in the low byte.
    static void drawMap()
    {
        int originX = Battle.originX;
        int originY = Battle.originY;
        int firstCol;

        if ((firstCol = Battle.scrollColumn) < 0)
        {
            originX -= firstCol * 24;
            firstCol = 0;
        }

        int firstRow;

        if ((firstRow = Battle.scrollRow) < 0)
        {
            originY -= firstRow * 24;
            firstRow = 0;
        }

        int cols = Battle.visibleColumns;
        int rows = Battle.visibleRows;

        // Columns are clamped to the map width plus extentX - 1. A margin of 50 effectively
        // lifts the clamp.
        if (cols + firstCol >= Battle.rowStride + Battle.extentX)
        {
            cols = Battle.rowStride + Battle.extentX - 1 - firstCol;
        }

        if (rows + firstRow >= Battle.mapRows + Battle.extentY)
        {
            rows = Battle.mapRows + Battle.extentY - 1 - firstRow;
        }

        DrawUtil.fillRect(0, 0, 240, 320, -16777216);

        if (Battle.cellData[Battle.currentFloor][Battle.currentRoom][0] != 8)
        {
            int[] map = Battle.drawBuffer;
            int[][] layers = layerCoords;
            int mapWidth = Battle.rowStride;
            int rowIndex = 2 + mapWidth * firstRow;
            int tileWidth = 0;
            int[] tilesPerRow = new int[layers.length];

            for (int i = 0; i < layers.length; i++)
            {
                if (Battle.imageCache[layers[i][0]][layers[i][1]] != null)
                {
                    tilesPerRow[i] = Battle.imageCache[layers[i][0]][layers[i][1]].width / 24;
                }
            }

            int drawY = originY;

            for (int row = 0; row < rows; row++)
            {
                int drawX = originX;
                int index = rowIndex + firstCol;
                int tileHeight = 24;
                int srcYOffset = 0;

                if (drawY < 0 && drawY > -24)
                {
                    tileHeight = drawY + 24;
                    srcYOffset = 0 - drawY;
                    drawY = 0;
                }

                if ((drawY + tileHeight >= 320) & (drawY < 320))
                {
                    tileHeight = 320 - drawY;
                }

                for (int col = 0; col < cols; col++)
                {
                    tileWidth = 24;

                    try
                    {
                        int tile;

                        if ((tile = map[index]) != -1)
                        {
                            int layer = tile / 256;
                            int tileIndex = tile % 256;
                            int srcX = tileIndex % tilesPerRow[layer] * 24;
                            int srcY = srcYOffset + tileIndex / tilesPerRow[layer] * 24;

                            if (drawX < 0 && drawX > -24)
                            {
                                tileWidth = drawX + 24;
                                srcX -= drawX;
                                drawX = 0;
                            }

                            DrawUtil.drawSpriteRegion(Battle.imageCache[layers[layer][0]][layers[layer][1]], drawX, drawY, tileWidth, tileHeight, srcX, srcY, 0);
                        }
                    }
                    catch (Exception ex)
                    {
                    }

                    drawX += tileWidth;
                    index++;
                }

                drawY += tileHeight;
                rowIndex += mapWidth;
            }

            if (Battle.cellData[Battle.currentFloor][Battle.currentRoom][0] == 1 && Battle.cellData[Battle.currentFloor][Battle.currentRoom][1] > 0 && Battle.cellSlots[Battle.currentFloor][Battle.currentRoom][5] == 2)
            {
                int cellX = Battle.getPlacement(0, 1) + 2;
                int cellY = Battle.getPlacement(0, 2) + 1;

                if (cellX >= firstCol && cellY >= firstRow)
                {
                    int phase = Battle.cellSlots[Battle.currentFloor][Battle.currentRoom][3] % Tables.indicatorOffsets.length;
                    int offset;

                    if ((offset = Tables.indicatorOffsets[phase]) != -1)
                    {
                        DrawUtil.fillRect(7 + (originX + (cellX - firstCol) * 24), offset + (originY + (cellY - firstRow) * 24), 17, 1, Tables.indicatorColors[phase]);
                    }
                }
            }
        }

        if (Battle.cellData[Battle.currentFloor][Battle.currentRoom][0] == 0 && Battle.effectFrame >= 0)
        {
            int frame = Tables.effectFrames[Battle.effectFrame];

            if (++Battle.effectTick >= 1)
            {
                Battle.effectFrame++;
                Battle.effectTick = 0;
            }

            if (Battle.effectFrame >= Tables.effectFrames.length)
            {
                Battle.effectFrame = -1;
            }

            int width = Battle.imageCache[0][20].width / 4;
            int height = Battle.imageCache[0][20].height;
            int srcX = width * frame;
            int x = Battle.originX + 12 - (width >> 1) + (12 - Battle.anchorX) * 24;
            int y = Battle.originY + 1 + 24 - height + (3 - Battle.anchorY) * 24;

            DrawUtil.drawSpriteRegion(Battle.imageCache[0][20], x, y, width, height, srcX, 0, 0);
        }
    }

    static void drawSprites()
    {
        int count = 0;
        int roomType = Battle.cellData[Battle.currentFloor][Battle.currentRoom][0];

        for (int u = 0; u < Battle.unitCount; u++)
        {
            if (Battle.units[u][0] == Battle.currentFloor && Battle.units[u][1] == Battle.currentRoom && (roomType != 8 || Battle.currentScreen == 151) && Battle.units[u][3] >= Battle.anchorX
                    && Battle.units[u][3] < Battle.anchorX + Battle.visibleColumns)
            {
                drawOrder[count][0] = 1;
                drawOrder[count][1] = u;
                drawOrder[count][2] = Battle.units[u][18] + Battle.units[u][4] * 24;
                count++;
            }
        }

        if (Battle.currentFloor != 0 || Battle.currentRoom != 0)
        {
            for (int o = 0; o < Battle.patientCount; o++)
            {
                if (Battle.patientRecords[o][0] == Battle.currentFloor && Battle.patientRecords[o][1] == Battle.currentRoom && Battle.patientRecords[o][3] >= Battle.anchorX && Battle.patientRecords[o][3] < Battle.anchorX + Battle.visibleColumns)
                {
                    drawOrder[count][0] = 2;
                    drawOrder[count][1] = o;
                    drawOrder[count][2] = Battle.patientRecords[o][18] + Battle.patientRecords[o][4] * 24;
                    count++;
                }
            }
        }

        if (Battle.cellData[Battle.currentFloor][Battle.currentRoom][0] == 0)
        {
            for (int e = 0; e < Battle.leavingCount; e++)
            {
                if (Battle.leavingPatients[e][0] >= Battle.anchorX && Battle.leavingPatients[e][0] < Battle.anchorX + Battle.visibleColumns)
                {
                    drawOrder[count][0] = 3;
                    drawOrder[count][1] = e;
                    drawOrder[count][2] = Battle.leavingPatients[e][3] + Battle.leavingPatients[e][1] * 24;
                    count++;
                }
            }
        }

        sortByThirdColumn(drawOrder, count, 2);

        for (int n = 0; n < count; n++)
        {
            if (drawOrder[n][0] == 1)
            {
                int u = drawOrder[n][1];
                int state = Battle.units[u][5];
                int icon = Battle.getMoodIndex(Battle.units[u]);
                int savedSprite = Battle.units[u][25];
                int slot;

                if (Battle.units[u][21] == 8 && (state == 2 || state == 3) && (slot = Battle.units[u][7]) != -1
                        && Battle.cellSlots[Battle.currentFloor][Battle.currentRoom][slot * 12] == 0)
                {
                    Battle.units[u][25] = 1408 + (Battle.units[u][25] & 0x7f);
                }

                int bed;

                if (Battle.units[u][21] == 3 && (bed = Battle.units[u][6]) >= 0)
                {
                    int savedFrame = Battle.units[u][9];
                    int savedX = Battle.units[u][3];
                    int savedY = Battle.units[u][4];
                    int savedOffsetX = Battle.units[u][17];
                    int savedOffsetY = Battle.units[u][18];

                    Battle.units[u][25] = 397;
                    Battle.units[u][9] = Battle.celebrityVisitRecords[bed][6];
                    Battle.units[u][3] = Battle.celebrityVisitRecords[bed][0];
                    Battle.units[u][4] = Battle.celebrityVisitRecords[bed][1];
                    Battle.units[u][17] = Battle.celebrityVisitRecords[bed][2];
                    Battle.units[u][18] = Battle.celebrityVisitRecords[bed][3];

                    drawUnitFrame(Battle.units[u], 32, 64, 32, 64, 1, -1, 2, false);

                    Battle.units[u][9] = savedFrame;
                    Battle.units[u][3] = savedX;
                    Battle.units[u][4] = savedY;
                    Battle.units[u][17] = savedOffsetX;
                    Battle.units[u][18] = savedOffsetY;
                    Battle.units[u][25] = savedSprite;
                }

                drawUnitFrame(Battle.units[u], 32, 64, 32, 64, 1, icon, 1, true);

                Battle.units[u][25] = savedSprite;
            }

            if (drawOrder[n][0] == 2)
            {
                int o = drawOrder[n][1];
                int floor = Battle.patientRecords[o][0];
                int cell = Battle.patientRecords[o][1];
                int savedSprite = Battle.patientRecords[o][25];
                int disease = Battle.patientRecords[o][21];

                Battle.patientRecords[o][8] = 0;

                // Object sprite codes are rebuilt every frame from patientSpriteBases and restored at the
                // end, so column 25 keeps its stored value.
                int base = Battle.patientSpriteBases[disease];

                if (Battle.patientRecords[o][40] == 1)
                {
                    base = 67;
                }

                if (base != -1)
                {
                    boolean seated = false;

                    if (Battle.patientRecords[o][38] == 1)
                    {
                        seated = true;
                    }
                    else
                    {
                        int slot;

                        if (Battle.patientRecords[o][5] == 9 && (slot = Battle.patientRecords[o][7]) != -1)
                        {
                            int column = slot * 12;
                            int occupant;

                            if ((occupant = Battle.cellSlots[floor][cell][column + 11]) != -1 && Battle.cellSlots[floor][cell][column + occupant] == o
                                    && Battle.cellSlots[floor][cell][column + 5] == 1)
                            {
                                seated = true;
                            }
                        }
                    }

                    if (!seated)
                    {
                        if (base != 65 && base != 63)
                        {
                            int kind = 3;

                            if (Battle.patientRecords[o][44] == 1)
                            {
                                kind = 5;
                            }

                            // In state 9, several bases switch to kind-13 alternates. Diseases
                            // whose patientSpriteKinds entry starts with 1 use the alternate one further
                            // on. Example: base 17 gives (13 << 7) + 77 + 1 = 1742.
                            if (Battle.patientRecords[o][5] == 9)
                            {
                                if (base == 17)
                                {
                                    kind = 13;
                                    base = 77;
                                }

                                if (base == 53)
                                {
                                    kind = 13;
                                    base = 79;
                                }

                                if (base == 29)
                                {
                                    kind = 13;
                                    base = 69;
                                }

                                if (base == 55)
                                {
                                    kind = 13;
                                    base = 71;
                                }

                                if (base == 59)
                                {
                                    kind = 13;
                                    base = 73;
                                }

                                if (base == 35)
                                {
                                    kind = 13;
                                    base = 75;
                                }

                                if (base == 67)
                                {
                                    kind = 13;
                                    base = 81;
                                }

                                if (kind == 13 && Battle.patientSpriteKinds[disease][0] == 1)
                                {
                                    base++;
                                }
                            }

                            Battle.patientRecords[o][25] = (kind << 7) + base + 1;
                        }
                    }
                    else if (base == 65 || base == 63)
                    {
                        Battle.patientRecords[o][25] = 384;

                        if (Battle.patientRecords[o][44] == 1)
                        {
                            Battle.patientRecords[o][25] = 640;
                        }

                        Battle.patientRecords[o][25] += base + 1;
                    }
                }

                drawBlock:
                {
                    if (Battle.patientRecords[o][36] == 0)
                    {
                        if (Battle.patientRecords[o][40] == 1 && Battle.patientRecords[o][41] == 1)
                        {
                            int bed = -1;

                            for (int i = 0; i < Battle.celebrityVisitRecordCount; i++)
                            {
                                if (Battle.celebrityVisitRecords[i][4] == 0 && Battle.celebrityVisitRecords[i][5] == o)
                                {
                                    bed = i;
                                    break;
                                }
                            }

                            if (bed != -1)
                            {
                                int sprite = Battle.patientRecords[o][25];
                                int savedFrame = Battle.patientRecords[o][9];
                                int savedX = Battle.patientRecords[o][3];
                                int savedY = Battle.patientRecords[o][4];

                                Battle.patientRecords[o][25] = 397;
                                Battle.patientRecords[o][9] = Battle.celebrityVisitRecords[bed][6];
                                Battle.patientRecords[o][3] = Battle.celebrityVisitRecords[bed][0];
                                Battle.patientRecords[o][4] = Battle.celebrityVisitRecords[bed][1];

                                drawUnitFrame(Battle.patientRecords[o], 32, 64, 32, 64, 1, -1, 2, false);

                                Battle.patientRecords[o][25] = sprite;
                                Battle.patientRecords[o][9] = savedFrame;
                                Battle.patientRecords[o][3] = savedX;
                                Battle.patientRecords[o][4] = savedY;
                            }
                        }

                        int showCount = 1;

                        if (Battle.cellData[floor][cell][0] == 0)
                        {
                            showCount = Battle.patientRecords[o][30];

                            if (Battle.patientRecords[o][31] != -1)
                            {
                                break drawBlock;
                            }
                        }

                        int slot;
                        int column = (slot = Battle.patientRecords[o][7]) * 12;

                        // Objects lying in a bed slot (flagsA, slot column 5 = 2) are not drawn
                        // here, unless the object's state is 0.
                        if (slot == -1 || !Battle.hasFlag(Battle.cellSlots[Battle.currentFloor][Battle.currentRoom][column], Battle.flagsA)
                                || Battle.cellSlots[Battle.currentFloor][Battle.currentRoom][column + 5] != 2 || Battle.patientRecords[o][5] == 0)
                        {
                            int savedState = Battle.patientRecords[o][8];

                            if (Battle.patientRecords[o][5] == 9 && Battle.treatmentRules[Battle.patientRecords[o][21]][1] == 0)
                            {
                                Battle.patientRecords[o][8] = 6;
                            }

                            drawUnitFrame(Battle.patientRecords[o], 32, 64, 32, 64, showCount, -1, 2, true);

                            Battle.patientRecords[o][8] = savedState;
                        }
                    }
                }

                Battle.patientRecords[o][25] = savedSprite;
            }

            if (drawOrder[n][0] == 3)
            {
                Battle.drawLeavingPatient(Battle.leavingPatients[drawOrder[n][1]]);
            }
        }
    }

    private static void drawUnitFrame(int[] unit, int spriteWidth, int spriteHeight, int boxWidth, int boxHeight, int showCount, int icon, int animMode, boolean animate)
    {
        int flip = 1;

        if (unit[5] == 2 || unit[5] == 3 || unit[5] == 19)
        {
            if (unit[21] != 4)
            {
                flip = 0;
            }
        }

        int baseX = Battle.originX + 12 + (unit[3] - Battle.anchorX) * 24;
        int baseY = Battle.originY + 24 + (unit[4] - Battle.anchorY) * 24;
        int x = baseX + unit[17];
        int y = baseY + unit[18];

        if (x >= -16 && x <= 256)
        {
            if (y >= 0 && y <= 384)
            {
                drawPerson(x - 16, y - 64, 32, 64, unit[25], unit[8], unit[9], flip);

                if (showCount > 1)
                {
                    Battle.setFont(1);

                    TextStyle.alignment = 1;

                    GameCanvas2.textBuffer.setLength(0);
                    GameCanvas2.textBuffer.append(unit[30]);

                    DrawUtil.drawText(Battle.currentFont, x, y - 64 - Battle.currentFont.height);
                }

                if (icon >= 0)
                {
                    drawIconAt(1, 3, icon, x, y - 64);
                }

                if (animate)
                {
                    if (!Battle.paused)
                    {
                        int staffType = unit[21];

                        switch (unit[5])
                        {
                            case 0:
                            {
                                int minFrame = 1;
                                int maxFrame = 4;

                                if (animMode == 2)
                                {
                                    int base;

                                    if ((base = Battle.patientSpriteBases[unit[21]]) == 104)
                                    {
                                        minFrame = 0;
                                        maxFrame = Tables.specialAnim[0] - 1;
                                    }
                                    else if (base == 47)
                                    {
                                        minFrame = 0;
                                        maxFrame = Tables.staffAnims[base][0] - 1;
                                    }
                                    else
                                    {
                                        minFrame = 1;
                                        maxFrame = Tables.staffAnims[base][0] - 1;
                                    }
                                }
                                else if (unit[21] == 4)
                                {
                                    maxFrame = 3;
                                }

                                unit[8] = 0;
                                unit[10]++;

                                if (unit[10] >= 3)
                                {
                                    unit[10] = 0;
                                    unit[9]++;
                                }

                                if (unit[9] > maxFrame)
                                {
                                    unit[9] = minFrame;
                                }

                                if (unit[9] < minFrame)
                                {
                                    unit[9] = minFrame;
                                    return;
                                }

                                break;
                            }
                            case 2:
                            case 3:
                            case 19:
                                if (staffType != 4 && staffType != 0)
                                {
                                    boolean moving = true;

                                    if (unit[5] != 19)
                                    {
                                        moving = false;

                                        int slot;

                                        if ((slot = unit[7]) != -1)
                                        {
                                            int column = slot * 12;

                                            if (Battle.cellSlots[unit[0]][unit[1]][column + 11] != -1)
                                            {
                                                moving = true;
                                            }
                                        }

                                        if (staffType == 1)
                                        {
                                            moving = true;
                                        }

                                        if (staffType == 2)
                                        {
                                            moving = true;
                                        }
                                    }

                                    if (moving)
                                    {
                                        unit[10]++;
                                        unit[8] = 5;

                                        if (unit[10] >= 3)
                                        {
                                            unit[9]++;
                                            unit[10] = 0;
                                        }

                                        if (unit[9] >= 3)
                                        {
                                            unit[9] = 0;
                                            return;
                                        }

                                        break;
                                    }
                                }

                                unit[9] = 0;
                                unit[8] = 0;
                                return;
                            default:
                                if (unit[5] == 9 && Battle.treatmentRules[unit[21]][1] == 0)
                                {
                                    unit[10]++;

                                    if (unit[10] >= 3)
                                    {
                                        unit[10] = 0;
                                        unit[9]++;
                                    }

                                    if (unit[9] >= 3)
                                    {
                                        unit[9] = 0;
                                        return;
                                    }

                                    break;
                                }

                                unit[10] = 0;
                                unit[8] = 0;
                                unit[9] = 0;
                                break;
                        }
                    }
                }

                return;
            }

            return;
        }
    }

    private static void drawClippedRect(int x, int y, int width, int height, int color)
    {
        if (y + height >= 320)
        {
            height = 320 - y;
        }

        DrawUtil.fillRect(x, y, width, height, color);
    }

    static void openStatusScreen()
    {
        Battle.shownPage = 0;

        Battle.statusPageCount = GameLogic.appendMoneyPages(2, Battle.statusPages, Battle.yesterdayCures, false);

        Battle.handleCommand(2);
    }

    static int drawTextRows(String[] lines, int x, int y, int step)
    {
        for (int i = 0; i < lines.length; i++)
        {
            GameCanvas2.textBuffer.setLength(0);
            GameCanvas2.textBuffer.append(lines[i]);

            DrawUtil.drawText(Battle.currentFont, x, y);

            y += step;
        }

        return y - step;
    }

    /**
     * Page 0 shows the budget, the penalty, the clock and two stats above the menu. The heading
     * comes from labels[178], which is put in the buffer just before drawPagePanel reads it.
     */
    static void drawStatusScreen()
    {
        int count = Battle.statusPageCount;

        GameCanvas2.textBuffer.setLength(0);
        GameCanvas2.textBuffer.append(Battle.labels[178][0]);

        drawPagePanel(Battle.statusPages, count);

        int x = Battle.panelX + 37;
        int y = Battle.panelY + LayoutMetrics.secondRowY;

        TextStyle.alignment = 0;

        if (Battle.shownPage == 0)
        {
            GameCanvas2.textBuffer.setLength(0);
            GameCanvas2.textBuffer.append(Battle.labels[37][0]);
            GameCanvas2.textBuffer.append(": ");
            TextStyle.alignment = 0;

            DrawUtil.drawText(Battle.currentFont, x, y);

            GameCanvas2.textBuffer.setLength(0);
            GameCanvas2.textBuffer.append(Battle.currencyChar);
            GameCanvas2.textBuffer.append(Battle.budget);

            if (Battle.budget <= 0)
            {
                Battle.setFont(5);
            }

            TextStyle.alignment = 2;

            DrawUtil.drawText(Battle.currentFont, Battle.panelX + 212, y);

            TextStyle.alignment = 0;

            if (Battle.budget <= 0)
            {
                Battle.setFont(4);
            }

            int rowY = y + LayoutMetrics.fontHeight;

            TextStyle.alignment = 0;

            int lastY = drawTextRows(Battle.hints[155], x, rowY, LayoutMetrics.fontHeight);

            GameCanvas2.textBuffer.setLength(0);
            GameCanvas2.textBuffer.append(Battle.currencyChar);
            GameCanvas2.textBuffer.append(Battle.debtLimits[Battle.levelIndex] / 1000);
            GameCanvas2.textBuffer.append('K');

            TextStyle.alignment = 2;

            DrawUtil.drawText(Battle.currentFont, Battle.panelX + 212, lastY);

            int clockY = lastY + LayoutMetrics.fontHeight;

            GameCanvas2.textBuffer.setLength(0);
            GameCanvas2.textBuffer.append(Battle.hints[105][0]);
            GameCanvas2.textBuffer.append(": ");

            TextStyle.alignment = 0;

            DrawUtil.drawText(Battle.currentFont, x, clockY);

            GameCanvas2.textBuffer.setLength(0);
            GameUtil.appendDate();

            TextStyle.alignment = 2;

            DrawUtil.drawText(Battle.currentFont, Battle.panelX + 212, clockY);

            int statY = clockY + LayoutMetrics.fontHeight;

            Battle.drawLabel(106, Battle.dayNumber, x, statY);

            y = statY + LayoutMetrics.fontHeight;

            Battle.drawLabel(48, Battle.hospitalRating, x, y);
        }

        Battle.drawPanel(x, y, Battle.statusPages);

        if (Battle.isKeyPressed(32772))
        {
            if (Battle.shownPage > 0)
            {
                Battle.shownPage--;
            }
        }
        else if (Battle.isKeyPressed(131080) && Battle.shownPage < count - 1)
        {
            Battle.shownPage++;
        }

        Battle.drawSoftKeyBar(-1, 6);

        if (Battle.isKeyPressed(64))
        {
            Battle.goBack();
        }
    }

    // Sends the unit to the closest free building area on its board, or to another board that has one.
    static boolean moveToNearestLitter(int unit)
    {
        int floor = Battle.units[unit][0];
        int cell = Battle.units[unit][1];
        int best = -1;
        int bestDistance = -1;
        int unitX = Battle.units[unit][3];
        int unitY = Battle.units[unit][4];
        int targetX = 0;
        int targetY = 0;
        int building = 0;
        int column = 0;

        while (building < Battle.cellData[floor][cell][3])
        {
            if (!Battle.isLitterClaimed(floor, cell, building))
            {
                int rectX = Battle.litterTable[floor][cell][column];
                int rectY = Battle.litterTable[floor][cell][column + Battle.FIELD_Y];
                int rectWidth = Battle.litterTable[floor][cell][column + Battle.FIELD_W];
                int rectHeight = Battle.litterTable[floor][cell][column + Battle.FIELD_H];
                int distance;

                if ((distance = GameCanvas2.abs(rectX - unitX) + GameCanvas2.abs(rectY - unitY)) < bestDistance || bestDistance == -1)
                {
                    for (int row = 0; row < rectHeight; row++)
                    {
                        for (int col = 0; col < rectWidth; col++)
                        {
                            best = building;
                            bestDistance = distance;
                            targetX = rectX + col + 1;
                            targetY = rectY + row;
                            col += rectWidth;
                            row += rectHeight;
                        }
                    }
                }
            }

            building++;
            column += Battle.FIELD_STRIDE;
        }

        if (best != -1)
        {
            Battle.units[unit][6] = best;
            Battle.units[unit][11] = targetX;
            Battle.units[unit][12] = targetY;
            Battle.units[unit][13] = 2;

            Battle.setUnitAction(Battle.units[unit], 0);

            Battle.units[unit][2] = 0;

            return true;
        }

        if (Battle.currentFloor != floor || Battle.currentRoom != cell)
        {
            for (int f = 0; f < Battle.groupCount; f++)
            {
                for (int c = 0; c < Battle.cellData[f].length; c++)
                {
                    if ((f != floor || c != cell) && Battle.cellData[f][c][3] > 0 && !Battle.hasRoomObject(32, f, c))
                    {
                        int k;

                        for (k = 0; k < Battle.unitCount; k++)
                        {
                            if (Battle.units[k][0] == f && Battle.units[k][1] == c && Battle.units[k][21] == 2)
                            {
                                k = -1;
                                break;
                            }
                        }

                        if (k >= 0)
                        {
                            Battle.units[unit][0] = f;
                            Battle.units[unit][1] = c;

                            Battle.placeAtEntrance(Battle.units[unit], f, c, 1);

                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    static boolean assignRepairJob(int unit)
    {
        int bestFloor = -1;
        int bestCell = -1;
        int bestSlot = -1;

        for (int f = 0; f < Battle.groupCount; f++)
        {
            for (int c = 0; c < Battle.cellData[f].length; c++)
            {
                int roomType;

                if ((roomType = Battle.cellData[f][c][0]) == 1 || roomType == 2)
                {
                    int column = 0;
                    int s = 0;

                    while (s < Battle.cellData[f][c][1])
                    {
                        if (Battle.cellData[f][c][6] == 1 && Battle.cellSlots[f][c][column + 7] == -1)
                        {
                            boolean busy = false;

                            for (int i = 8; i < 11; i++)
                            {
                                if (Battle.cellSlots[f][c][column + i] != -1)
                                {
                                    busy = true;
                                }
                            }

                            if (!busy)
                            {
                                bestFloor = f;
                                bestCell = c;
                                bestSlot = s;
                            }
                        }

                        s++;
                        column += 12;
                    }
                }
            }
        }

        if (bestFloor != -1)
        {
            Battle.tryPlaceUnit(bestFloor, bestCell, bestSlot, unit, 2);

            Battle.units[unit][2] = Battle.cellSlots[bestFloor][bestCell][1 + bestSlot * 12] * 21600 / 100;

            if (Battle.units[unit][2] < 0)
            {
                Battle.units[unit][2] = 0;
            }

            if (Battle.units[unit][2] >= 21599)
            {
                Battle.units[unit][2] = 21599;
            }

            Battle.cellData[bestFloor][bestCell][6] = 2;

            return true;
        }

        return false;
    }

    /**
     * Finds a slot for a unit of this type in any room whose column 6 is 0. A slot qualifies when
     * its kind is in staffWorkKinds[type] and the unit's column 35 is at least the slot level. The
     * order of preference is: a free qualified slot whose column 11 is set; then any other free
     * qualified slot; then a qualified slot whose occupant is in state 3, which is taken over.
     */
    static void assignTarget(int unit)
    {
        int type = Battle.units[unit][21];
        int freeCell = -1;
        int freeFloor = -1;
        int freeSlot = -1;
        int busyCell = -1;
        int busyFloor = -1;
        int busySlot = -1;
        int anyFloor = -1;
        int anyCell = -1;
        int anySlot = -1;
        int readyFloor = -1;
        int readyCell = -1;
        int readySlot = -1;

        for (int f = 0; f < Battle.groupCount; f++)
        {
            for (int c = 0; c < Battle.cellData[f].length; c++)
            {
                if (Battle.cellData[f][c][6] == 0)
                {
                    int s = 0;
                    int column = 0;

                    while (s < Battle.cellData[f][c][1])
                    {
                        int occupant = Battle.cellSlots[f][c][column + 7];
                        int kind = Battle.cellSlots[f][c][column];
                        int level = Battle.cellSlots[f][c][column + 2];

                        if (Battle.hasFlag(kind, Battle.treatmentKinds))
                        {
                            level = Tables.tiers[kind] + 1;
                        }

                        if (Battle.cellSlots[f][c][column + 1] > 0)
                        {
                            if (occupant == -1)
                            {
                                if (anySlot == -1)
                                {
                                    for (int i = 0; i < Battle.staffWorkKinds[type].length; i++)
                                    {
                                        if (Battle.staffWorkKinds[type][i] == kind && Battle.units[unit][35] >= level)
                                        {
                                            anySlot = s;
                                            anyFloor = f;
                                            anyCell = c;
                                        }
                                    }
                                }

                                int currentKind;
                                int currentLevel;

                                if (freeSlot >= 0)
                                {
                                    int currentColumn = freeSlot * 12;

                                    currentKind = Battle.cellSlots[freeFloor][freeCell][currentColumn];
                                    currentLevel = Battle.cellSlots[freeFloor][freeCell][currentColumn + 2];
                                }
                                else
                                {
                                    currentKind = -1;
                                    currentLevel = -1;
                                }

                                // Kinds earlier in staffWorkKinds are preferred. The scan stops
                                // once it reaches the current best's kind, so a kind listed later
                                // never replaces it.
                                for (int i = 0; i < Battle.staffWorkKinds[type].length; i++)
                                {
                                    if (Battle.staffWorkKinds[type][i] == kind && Battle.units[unit][35] >= level)
                                    {
                                        if (readySlot == -1 && Battle.cellSlots[f][c][column + 11] != -1)
                                        {
                                            readySlot = s;
                                            readyFloor = f;
                                            readyCell = c;
                                        }
                                        else
                                        {
                                            freeSlot = s;
                                            freeFloor = f;
                                            freeCell = c;
                                        }

                                        break;
                                    }

                                    if (Battle.staffWorkKinds[type][i] == currentKind && Battle.units[unit][35] >= currentLevel)
                                    {
                                        break;
                                    }
                                }

                                if (readySlot != -1)
                                {
                                    break;
                                }
                            }
                            else
                            {
                                int currentKind;
                                int currentLevel;

                                if (busySlot >= 0)
                                {
                                    int currentColumn = busySlot * 12;

                                    currentKind = Battle.cellSlots[busyFloor][busyCell][currentColumn];
                                    currentLevel = Battle.cellSlots[busyFloor][busyCell][currentColumn + 2];
                                }
                                else
                                {
                                    currentKind = -1;
                                    currentLevel = -1;
                                }

                                for (int i = 0; i < Battle.staffWorkKinds[type].length; i++)
                                {
                                    if (Battle.staffWorkKinds[type][i] == kind && Battle.units[unit][35] >= level && Battle.units[occupant][5] == 3)
                                    {
                                        busySlot = s;
                                        busyFloor = f;
                                        busyCell = c;
                                        break;
                                    }

                                    if (Battle.staffWorkKinds[type][i] == currentKind && Battle.units[unit][35] >= currentLevel)
                                    {
                                        break;
                                    }
                                }
                            }
                        }

                        s++;
                        column += 12;
                    }
                }
            }
        }

        int targetFloor;
        int targetCell;
        int targetSlot;
        int mode;

        if (readySlot >= 0)
        {
            targetFloor = readyFloor;
            targetCell = readyCell;
            targetSlot = readySlot;
            mode = 2;
        }
        else if (freeSlot >= 0)
        {
            targetFloor = freeFloor;
            targetCell = freeCell;
            targetSlot = freeSlot;
            mode = 2;
        }
        else
        {
            if (busySlot >= 0)
            {
                int other = Battle.releaseUnitAt(busyFloor, busyCell, busySlot);

                // The displaced occupant is placed again. On the shown board, placeUnitNear runs
                // with column 29 set to -1, and the column is set back to the unit's own index
                // afterwards.
                Battle.tryPlaceUnit(busyFloor, busyCell, busySlot, unit, 2);

                if (other >= 0)
                {
                    if (busyFloor == Battle.currentFloor && busyCell == Battle.currentRoom)
                    {
                        Battle.units[other][29] = -1;

                        Battle.placeUnitNear(other, busyFloor, busyCell, Battle.units[other][3], Battle.units[other][4]);

                        Battle.units[other][29] = other;

                        return;
                    }

                    Battle.placeAtEntrance(Battle.units[other], busyFloor, busyCell, 1);

                    return;
                }

                return;
            }

            if (anySlot < 0)
            {
                return;
            }

            targetFloor = anyFloor;
            targetCell = anyCell;
            targetSlot = anySlot;
            mode = type == 0 ? 2 : 3;
        }

        Battle.tryPlaceUnit(targetFloor, targetCell, targetSlot, unit, mode);
    }

    /**
     * Shows the courses. Finished courses are struck through, and so is everything past the first
     * course until stepDone[31]. The cursor cannot rest on a finished course and cannot move
     * during that tutorial. Accepting starts a course only while fewer than four are done.
     */
    static void drawTeamCourseMenu()
    {
        int remaining = Battle.courseLimit - Battle.coursesStarted;
        int done = Battle.units[Battle.selectedTarget][69];

        GameCanvas2.textBuffer.setLength(0);
        GameCanvas2.textBuffer.append(Battle.labels[150][0]);

        drawPagePanel(null, 1);

        int x = Battle.panelX + 37;
        int y = Battle.panelY + LayoutMetrics.firstRowY;
        int lastY = drawTextRows(Battle.hints[112], x, y, LayoutMetrics.fontHeight);

        GameCanvas2.textBuffer.setLength(0);
        GameCanvas2.textBuffer.append(remaining);

        TextStyle.alignment = 2;

        DrawUtil.drawText(Battle.currentFont, Battle.panelX + 212, lastY);

        TextStyle.alignment = 0;

        int rowY = lastY + LayoutMetrics.fontHeight;

        if (remaining > 0)
        {
            int itemY = rowY + LayoutMetrics.fontHeight;
            int textX = x + Tables.iconFrames[0][2];

            if (Battle.activeSlot < done)
            {
                Battle.activeSlot = done;
            }

            for (int i = 0; i < 4; i++)
            {
                if (i == Battle.activeSlot)
                {
                    drawArrow(1, 0, x, itemY);
                }

                GameCanvas2.textBuffer.setLength(0);
                GameCanvas2.textBuffer.append(Battle.hints[150][i]);

                int textWidth = GameCanvas2.measureText(Battle.currentFont);

                DrawUtil.drawText(Battle.currentFont, textX, itemY - (Battle.currentFont.height >> 1));

                if (i < done)
                {
                    DrawUtil.fillRect(textX, itemY - 1, textWidth, 2, -65536);
                }

                if (Battle.tutorialOn && i > 0 && !Battle.stepDone[31])
                {
                    DrawUtil.fillRect(textX, itemY - 1, textWidth, 2, -65536);
                }

                itemY += LayoutMetrics.fontHeight;
            }

            boolean canTrain = done < 4;

            Battle.drawSoftKeyBar(canTrain ? 4 : -1, 6);

            if (Battle.isKeyPressed(65584))
            {
                if (canTrain)
                {
                    Battle.dispatchCommand(58);
                    return;
                }
            }
            else
            {
                if (Battle.isKeyPressed(64))
                {
                    Battle.goBack();
                    return;
                }

                if (!Battle.tutorialOn || Battle.stepDone[31])
                {
                    if (Battle.isKeyPressed(8193))
                    {
                        if (Battle.activeSlot > done)
                        {
                            Battle.activeSlot--;
                            return;
                        }
                    }
                    else if (Battle.isKeyPressed(524290) && Battle.activeSlot < 3)
                    {
                        Battle.activeSlot++;
                        return;
                    }
                }
            }
        }
        else
        {
            int textY = rowY + LayoutMetrics.fontHeight;

            drawParagraph(Battle.hints[113], 0, x, textY, 160);

            Battle.drawSoftKeyBar(-1, 6);

            if (Battle.isKeyPressed(64))
            {
                Battle.goBack();
            }
        }
    }

    static void loadBoard(int floor, int cell)
    {
        int roomType;

        if ((roomType = Battle.cellData[floor][cell][0]) == 2)
        {
            if (Battle.hasRoomObject(0, floor, cell))
            {
                roomType = 4;
            }

            if (Battle.hasRoomObject(9, floor, cell))
            {
                roomType = 5;
            }

            if (Battle.hasRoomObject(2, floor, cell))
            {
                roomType = 3;
            }

            Battle.cellData[floor][cell][0] = roomType;
        }

        if (Battle.currentFloor != floor || Battle.currentRoom != cell || Battle.currentScreen == 52 || Battle.currentScreen == 32)
        {
            int[] map = Battle.drawBuffer;
            int top = Tables.uiRects[17][3];
            int areaHeight = Battle.buttonBarTop - top - 14 - 48;

            if (roomType == 8)
            {
                Battle.rowStride = Battle.mapCells[roomType][6];
                Battle.mapRows = Battle.mapCells[roomType][7];
            }
            else if (map != null)
            {
                byte[] data = new byte[map.length];

                GameCanvas2.readResource(new StringBuffer().append(mapFiles[roomType]).append(".map").toString(), data);

                for (int i = 0; i < data.length; i++)
                {
                    map[i] = data[i];

                    if (map[i] < 0)
                    {
                        map[i] += 256;
                    }
                }

                Battle.rowStride = map[0];
                Battle.mapRows = map[1];
            }

            Battle.scrollColumn = 0;
            Battle.scrollRow = 0;

            Battle.originX = 240 - Battle.rowStride * 24 >> 1;
            Battle.originY = top + (areaHeight - Battle.mapRows * 24 >> 1);

            Battle.visibleColumns = Battle.rowStride;

            // A map wider than the screen keeps only the part-tile remainder in originX and counts
            // the skipped whole tiles in scrollColumn. Only type 0 keeps that start. Example: width
            // 13 is 312 px, so originX -36 becomes -12 with scrollColumn 1, and visibleColumns is 11.
            if (Battle.originX < 0)
            {
                int oldX = Battle.originX;

                Battle.originX = -(-Battle.originX % 24);
                Battle.scrollColumn += (Battle.originX - oldX) / 24;

                if (roomType != 0)
                {
                    Battle.originX = 0;
                    Battle.scrollColumn = 0;
                }

                Battle.visibleColumns = (240 - Battle.originX) / 24;

                if (Battle.originX + Battle.visibleColumns * 24 < 240)
                {
                    Battle.visibleColumns++;
                }
            }

            Battle.visibleRows = Battle.mapRows;

            if (Battle.originY < 0)
            {
                int oldY = Battle.originY;

                Battle.originY = -(-Battle.originY % 24);
                Battle.scrollRow += (Battle.originY - oldY) / 24;

                Battle.visibleRows = (320 - Battle.originY) / 24;

                if (Battle.originY + Battle.visibleRows * 24 < 320)
                {
                    Battle.visibleRows++;
                }
            }

            Battle.scrollDx = 0;
            Battle.scrollDy = 0;

            Battle.camX = Battle.scrollColumn + (Battle.visibleColumns >> 1);
            Battle.camY = Battle.scrollRow + (Battle.visibleRows >> 1);

            // Maps that fit with a tile to spare cannot scroll: both pointer bounds equal the
            // centre, and extentX becomes 50.
            if (240 < (Battle.rowStride + 2) * 24)
            {
                Battle.minPointer = Battle.camX - Battle.scrollColumn;

                if (240 < (Battle.rowStride - 1) * 24 && (Battle.rowStride & 1) == 1 && Battle.originX < 0)
                {
                    Battle.minPointer--;
                }

                Battle.maxPointer = Battle.rowStride - (Battle.scrollColumn + Battle.visibleColumns) + Battle.camX;

                if (Battle.visibleColumns * 24 > 240)
                {
                    Battle.maxPointer++;
                }

                if (240 < (Battle.rowStride - 1) * 24)
                {
                    Battle.maxPointer++;
                }

                Battle.extentX = 1;
            }
            else
            {
                Battle.minPointer = Battle.camX;
                Battle.maxPointer = Battle.camX;

                Battle.scrollColumn = 0;

                Battle.extentX = 50;
            }

            if (320 < (Battle.mapRows + 2) * 24)
            {
                Battle.minPointerY = Battle.camY - Battle.scrollRow;

                if (320 < (Battle.mapRows - 1) * 24 && (Battle.mapRows & 1) == 1 && Battle.originY < 0)
                {
                    Battle.minPointerY--;
                }

                Battle.maxPointerY = Battle.mapRows - (Battle.scrollRow + Battle.visibleRows) + Battle.camY;

                if (Battle.visibleRows * 24 > 320)
                {
                    Battle.maxPointerY++;
                }

                Battle.minPointerY--;

                if (320 < (Battle.mapRows - 1) * 24)
                {
                    Battle.maxPointerY++;
                }

                Battle.extentY = 1;

                Battle.maxPointerY++;
            }
            else
            {
                Battle.minPointerY = Battle.camY;
                Battle.maxPointerY = Battle.camY;

                Battle.scrollRow = 0;

                Battle.extentY = 50;
            }

            Battle.cursorColumnInView = Battle.camX - Battle.scrollColumn;

            setMapScroll(Battle.scrollColumn, Battle.scrollRow, true);

            // The roomsByType lists are rebuilt only when the floor changes. Rooms of types 1 and
            // 2 without slots are left out.
            if (floor != Battle.currentFloor)
            {
                for (int i = 0; i < 10; i++)
                {
                    Battle.roomTypeCounts[i] = 0;
                }

                for (int c = 0; c < Battle.cellData[floor].length; c++)
                {
                    int cellType;

                    if (((cellType = Battle.cellData[floor][c][0]) != 2 && cellType != 1) || Battle.cellData[floor][c][1] > 0)
                    {
                        Battle.roomsByType[cellType][Battle.roomTypeCounts[cellType]] = c;

                        Battle.roomTypeCounts[cellType]++;
                    }
                }
            }
        }

        // currentFloor/currentRoom must be set before the slots are added again, because getPlacement reads the
        // shown board.
        Battle.currentFloor = floor;
        Battle.currentRoom = cell;

        int slotTotal = Battle.cellData[Battle.currentFloor][Battle.currentRoom][1];
        int[] cellInfo = Battle.cellData[Battle.currentFloor][Battle.currentRoom];

        Battle.shownSlotCount = 0;
        cellInfo[1] = 0;

        int n = 0;
        int column = 0;

        while (n < slotTotal)
        {
            Battle.addEquipment(Battle.getPlacement(n, 0), Battle.cellSlots[floor][cell][column + 2], Battle.getPlacement(n, 1), Battle.getPlacement(n, 2), false);

            n++;
            column += 12;
        }

        Battle.redrawBoard();

        Battle.resetFlags();
    }

    /**
     * Runs only while no list is open. When emergencyTimer runs out, it logs a type-262144 event with
     * the four cells showOrRemoveEvent reads, and moves the rating by 1000, downward for outcome 0. A
     * pending flag 2, or else flag 1, opens the event question, one per call.
     */
    static void updateEvents()
    {
        if (messageLineCount == 0)
        {
            if (Battle.emergencyTimer > 0 && (Battle.emergencyTimer -= Battle.frameDelta) <= 0)
            {
                if (Battle.queueEvent(262144))
                {
                    Battle.eventAdded = true;

                    Battle.eventBuffer[Battle.eventBufferLength++] = Battle.emergencyGroup;
                    Battle.eventBuffer[Battle.eventBufferLength++] = Battle.emergencyLine;
                    Battle.eventBuffer[Battle.eventBufferLength++] = Battle.emergencySuffix;
                    Battle.eventBuffer[Battle.eventBufferLength++] = Battle.waiting;
                }

                if (Battle.waiting == 0)
                {
                    Battle.addScore(-1000, 7);
                }
                else
                {
                    Battle.addScore(1000, 6);
                }

                Battle.emergencyTimer = 0;
            }

            if ((pendingFlags & 3) != 0)
            {
                int length = Battle.labels[147].length;

                Battle.emergencySuffix = Battle.randomRange(0, Battle.labels[146].length - 1);

                if ((pendingFlags & 2) != 0)
                {
                    Battle.emergencyGroup = 145;

                    pendingFlags &= ~2;

                    menuFlags = 2;
                }
                else
                {
                    Battle.emergencyGroup = 144;

                    pendingFlags &= ~1;

                    menuFlags = 1;
                }

                Battle.emergencyLine = Battle.randomRange(0, Battle.labels[Battle.emergencyGroup].length - 1);

                for (int i = 0; i < length; i++)
                {
                    textLines[i].setLength(0);
                    textLines[i].append(Battle.labels[147][i]);
                }

                // textLines needs labels[147].length + 1 buffers: the intro lines, with ':' added
                // to the last, and the event line.
                textLines[length - 1].append(':');

                textLines[length].setLength(0);
                textLines[length].append(Battle.labels[Battle.emergencyGroup][Battle.emergencyLine]);
                textLines[length].append(' ');
                textLines[length++].append(Battle.labels[146][Battle.emergencySuffix]);

                setLineCount(length);
            }
        }
    }

    // Moves the hire screen to the next staff type; returns false when that type is locked by the tutorial.
    static boolean cycleHireType(int step)
    {
        int[] types = {0, 1, 2, 8, 3, 7, 4, 9};
        boolean[] locked = new boolean[types.length];

        for (int i = 0; i < locked.length; i++)
        {
            locked[i] = false;
        }

        if (Battle.tutorialOn)
        {
            if (!Battle.stepDone[0])
            {
                for (int i = 0; i < locked.length; i++)
                {
                    locked[i] = true;
                }
            }
            else if (Battle.receptionistTimer <= 0)
            {
                for (int i = 0; i < locked.length; i++)
                {
                    locked[i] = types[i] != 0;
                }
            }
            else if (!Battle.stepDone[7])
            {
                for (int i = 0; i < locked.length; i++)
                {
                    locked[i] = true;
                }
            }
            else if (Battle.doctorTimer <= 0)
            {
                for (int i = 0; i < locked.length; i++)
                {
                    locked[i] = types[i] != 7;
                }
            }
            else if (!Battle.stepDone[8])
            {
                Battle.setRangeMask(130, 0, 1);
            }
            else if (Battle.specialistTimer <= 0)
            {
                for (int i = 0; i < locked.length; i++)
                {
                    locked[i] = types[i] != 9;
                }
            }
            else if (!Battle.stepDone[10])
            {
                for (int i = 0; i < locked.length; i++)
                {
                    locked[i] = true;
                }
            }
            else if (Battle.nurseTimer <= 0)
            {
                for (int i = 0; i < locked.length; i++)
                {
                    locked[i] = types[i] != 4;
                }
            }

            for (int i = 0; i < locked.length; i++)
            {
                if (types[i] == 1 && !Battle.stepDone[2])
                {
                    locked[i] = true;
                }

                if (types[i] == 2 && !Battle.stepDone[5])
                {
                    locked[i] = true;
                }

                if ((types[i] == 8 || types[i] == 3) && Battle.pharmacyCounterTimer <= 0)
                {
                    locked[i] = true;
                }
            }
        }

        int current = 0;

        for (int i = 0; i < types.length; i++)
        {
            if (types[i] == Battle.hireStaffType)
            {
                current = i;
            }
        }

        int next;

        if ((next = current + step) < 0)
        {
            next = types.length - 1;
        }

        if (next >= types.length)
        {
            next = 0;
        }

        Battle.hireStaffType = types[next];

        if (!locked[next])
        {
            return true;
        }

        return false;
    }

    static void updateHireScreen()
    {
        int firstName = Battle.hireCandidates[Battle.hireStaffType][Battle.candidateSlot][1];
        int lastName = Battle.hireCandidates[Battle.hireStaffType][Battle.candidateSlot][2];
        int confirm = 4;

        GameCanvas2.textBuffer.setLength(0);
        GameCanvas2.textBuffer.append(Battle.labels[57][firstName]);
        GameCanvas2.textBuffer.append(' ');
        GameCanvas2.textBuffer.append(Battle.labels[57][lastName + 77]);

        int tabCount = Battle.emptyIds.length;

        if (Battle.hiringLocked)
        {
            GameCanvas2.newKeys &= 0x40;
            confirm = -1;

            GameCanvas2.textBuffer.setLength(0);
            drawPagePanel(null, 1);

            int x = Battle.panelX + 37;
            int y = Battle.panelY + LayoutMetrics.secondRowY;

            GameCanvas2.textBuffer.setLength(0);
            drawParagraph(Battle.hints[41], 0, x, y, 160);
        }
        else
        {
            drawPagePanel(Battle.emptyIds, tabCount);

            int spriteX = Battle.panelX + 175;
            int spriteY = Battle.panelY + LayoutMetrics.thirdRowY;

            drawPerson(spriteX, spriteY, 32, 64, Battle.candidateSprites[Battle.hireStaffType][Battle.candidateSlot], 4, 0, 0);

            int arrowX = Battle.panelX + 175 + 16;

            drawArrow(2, 3, arrowX, spriteY - 5);
            drawArrow(3, 2, arrowX, spriteY + 64 + 5);

            int x = Battle.panelX + 37;
            int y = Battle.panelY + LayoutMetrics.secondRowY;

            if (Battle.shownPage == 0)
            {
                int shown = 0;

                GameCanvas2.textBuffer.setLength(0);
                GameCanvas2.textBuffer.append(Battle.labels[Battle.staffTypeLabels[Battle.hireStaffType]][0]);

                DrawUtil.drawText(Battle.currentFont, x, y);

                int labelY = y + LayoutMetrics.fontHeight;

                GameCanvas2.textBuffer.setLength(0);
                GameCanvas2.textBuffer.append(Battle.labels[68][0]);

                DrawUtil.drawText(Battle.currentFont, x, labelY);

                y = labelY + LayoutMetrics.fontHeight;

                for (int i = 0; i < 2; i++)
                {
                    int skill;

                    if ((skill = Battle.hireCandidates[Battle.hireStaffType][Battle.candidateSlot][i + 45 - 30]) >= 0)
                    {
                        y = drawParagraph(Battle.hints[0], skill, x, y, 120);

                        shown++;
                    }
                }

                if (shown == 0)
                {
                    GameCanvas2.textBuffer.setLength(0);
                    GameCanvas2.textBuffer.append(Battle.hints[115][0]);

                    DrawUtil.drawText(Battle.currentFont, x, y);
                }
            }

            if (Battle.shownPage == 1)
            {
                int personality = Battle.hireCandidates[Battle.hireStaffType][Battle.candidateSlot][6];
                int salary = Battle.salaryRates[Battle.hireStaffType][0] * 365;
                int lastY = drawTextRows(Battle.hints[124], x, y, LayoutMetrics.fontHeight);
                int salaryY = lastY + LayoutMetrics.fontHeight;

                GameCanvas2.textBuffer.setLength(0);
                GameCanvas2.textBuffer.append(Battle.currencyChar);

                if (salary >= 1000)
                {
                    GameCanvas2.textBuffer.append(salary / 1000);
                    GameCanvas2.textBuffer.append(',');

                    if ((salary %= 1000) < 100)
                    {
                        GameCanvas2.textBuffer.append('0');
                    }

                    if (salary < 10)
                    {
                        GameCanvas2.textBuffer.append('0');
                    }
                }

                GameCanvas2.textBuffer.append(salary);

                DrawUtil.drawText(Battle.currentFont, x, salaryY);

                int labelY = salaryY + LayoutMetrics.fontHeight;

                GameCanvas2.textBuffer.setLength(0);
                GameCanvas2.textBuffer.append(Battle.hints[42][0]);

                DrawUtil.drawText(Battle.currentFont, x, labelY);

                int personalityY = labelY + LayoutMetrics.fontHeight;

                GameCanvas2.textBuffer.setLength(0);
                GameCanvas2.textBuffer.append(Battle.hints[43][personality]);

                DrawUtil.drawText(Battle.currentFont, x, personalityY);
            }
        }

        Battle.drawSoftKeyBar(confirm, 6);

        if (Battle.isKeyPressed(64))
        {
            for (int i = 0; i < 2; i++)
            {
                Battle.goBack();
            }

            return;
        }

        if (Battle.isKeyPressed(8193))
        {
            GameCanvas2.newKeys &= ~0x2001;

            if (--Battle.candidateSlot < 0)
            {
                while (!cycleHireType(-1))
                {
                }

                Battle.candidateSlot = 2;

                return;
            }
        }
        else if (Battle.isKeyPressed(524290))
        {
            GameCanvas2.newKeys &= ~0x80002;

            if (++Battle.candidateSlot >= 3)
            {
                while (!cycleHireType(1))
                {
                }

                Battle.candidateSlot = 0;

                return;
            }
        }
        else if (Battle.isKeyPressed(32772))
        {
            if (Battle.shownPage > 0)
            {
                Battle.shownPage--;

                return;
            }
        }
        else if (Battle.isKeyPressed(131080))
        {
            if (Battle.shownPage < tabCount - 1)
            {
                Battle.shownPage++;

                return;
            }
        }
        else if (Battle.isKeyPressed(65584))
        {
            GameCanvas2.newKeys &= ~0x10030;

            int type = Battle.hireStaffType;
            int slot = Battle.candidateSlot;
            int floor = Battle.currentFloor;
            int cell = Battle.currentRoom;
            boolean hired;

            // 68 is the size of units. A full table or a failed placeAtEntrance adds key 114 or 115 and
            // hires nobody.
            if (Battle.unitCount >= 68)
            {
                queueMessage(114);

                hired = false;
            }
            else
            {
                int id = Battle.unitCount;

                Battle.units[id][21] = type;

                if (type < 4)
                {
                    Battle.units[id][22] = 2;
                }
                else if (type < 7)
                {
                    Battle.units[id][22] = 0;
                }
                else
                {
                    Battle.units[id][22] = 1;
                }

                Battle.units[Battle.unitCount][0] = floor;
                Battle.units[Battle.unitCount][1] = cell;
                Battle.units[Battle.unitCount][29] = Battle.unitCount;

                if (!Battle.placeAtEntrance(Battle.units[Battle.unitCount], floor, cell, 1))
                {
                    queueMessage(115);

                    hired = false;
                }
                else
                {
                    Battle.units[Battle.unitCount][61] = 0;

                    if (type == 1)
                    {
                        Battle.units[Battle.unitCount][61] = 5;
                    }

                    if (type == 2)
                    {
                        Battle.units[Battle.unitCount][61] = 5;
                    }

                    Battle.setUnitAction(Battle.units[Battle.unitCount], 1);

                    Battle.units[Battle.unitCount][7] = -1;

                    clearTeam(Battle.unitCount);

                    Battle.units[Battle.unitCount][60] = -1;

                    System.arraycopy(Battle.hireCandidates[type][slot], 0, Battle.units[Battle.unitCount], 30, 22);

                    if (Battle.candidateSprites[type][slot] >= 0)
                    {
                        Battle.units[Battle.unitCount][25] = Battle.candidateSprites[type][slot];
                    }

                    Battle.units[Battle.unitCount][62] = 0;
                    Battle.units[Battle.unitCount][39] = 0;
                    Battle.units[Battle.unitCount][40] = 0;
                    Battle.units[Battle.unitCount][41] = 0;

                    refreshMood(Battle.unitCount);

                    Battle.units[Battle.unitCount][64] = 0;
                    Battle.units[Battle.unitCount][65] = 0;
                    Battle.units[Battle.unitCount][66] = 0;
                    Battle.units[Battle.unitCount][67] = 0;
                    Battle.units[Battle.unitCount][68] = 0;
                    Battle.units[Battle.unitCount][69] = 0;
                    Battle.units[Battle.unitCount][70] = 0;
                    Battle.units[Battle.unitCount][6] = -1;

                    if (Battle.tutorialOn)
                    {
                        if (type == 0 && Battle.receptionistTimer == 0)
                        {
                            Battle.units[Battle.unitCount][45] = 1;

                            Battle.receptionistTimer = 1;

                            Battle.completeStep(13);
                        }

                        if (type == 3 && Battle.porterTimer == 0)
                        {
                            Battle.porterTimer = 1;

                            Battle.completeStep(13);
                        }

                        if (type == 1 && Battle.maintenanceTimer == 0)
                        {
                            Battle.maintenanceTimer = 1;
                        }

                        if (type == 7 && Battle.doctorTimer == 0)
                        {
                            Battle.prepareTrainee(Battle.unitCount);

                            Battle.doctorTimer = 1;

                            assignTask(0, skillGroupOf(Battle.units[Battle.unitCount][45]), 1);

                            Battle.completeStep(14);
                        }

                        if (type == 9 && Battle.specialistTimer == 0)
                        {
                            Battle.specialistTimer = 1;

                            if (Battle.unitCount == 2)
                            {
                                assignTask(2, 0, 2);
                            }
                        }

                        if (type == 4 && Battle.nurseTimer == 0)
                        {
                            Battle.nurseTimer = 1;

                            Battle.showSelectable(100, -1, -1, -1);

                            Battle.completeStep(22);
                        }
                    }

                    Battle.unitCount++;

                    hired = true;
                }
            }

            if (hired)
            {
                Battle.hireCandidates[Battle.hireStaffType][Battle.candidateSlot][1] = -1;

                Battle.dispatchCommand(30);
            }
        }
    }

    private static void assignTask(int unit, int task, int cost)
    {
        if (!Battle.hasProblem(unit) && task != -1 && cost > 0)
        {
            Battle.units[unit][43] = task;
            Battle.units[unit][44] = cost;
        }
    }
}
