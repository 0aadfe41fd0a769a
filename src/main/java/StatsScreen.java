/*
 * Draws and drives a five-tab statistics screen on the AppMain canvas: a summary, a cumulative
 * three-series line chart paged by weeks, a month calendar with per-day status images, a per-day
 * bar list and a list of present records. The constructor loads skins and images, works out the
 * panel layout and then runs loadData before initMode(60). After that, handleKey changes tabs
 * through setState, which re-runs initMode to rebuild that tab's arrays from the canvas. paint
 * draws the shared frame and then the content chosen by state. Scroll positions (chartOffset,
 * dateMillis, scrollOffset, firstRow) live in fields that persist between key presses and paints.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatsScreen {

    /**
     * The AppMain passed to the constructor; every label lookup casts it to ResourceStrings and
     * calls text(id), so it must also be a ResourceStrings.
     */
    private AppMain canvas;

    /**
     * Working calendar that syncCalendar points at the first of the shown month. isLeapYear and
     * the calendar cell loop read its month and year, so it must be synced before tab 62 paints.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Time of the shown calendar page. loadData seeds it from canvas.baseMillis, handleKey moves
     * it by a month's worth of days, and syncCalendar pulls it back to the 1st.
     */
    private long dateMillis;

    private int month;

    private int year;

    /**
     * Whole days from the day of canvas.epochMillis to the first of the shown month. A cell's day
     * number minus one, added to this, gives the index passed to statusOf and compared with
     * selectedIndex.
     */
    private int dayOffset;

    /**
     * Running totals for the chart. Element 0 holds the start value and element j+1 holds the
     * total after day dayIndex[j+1]-1. The four arrays always share one length, n+1.
     */
    private int[] redSeries;
    private int[] greenSeries;
    private int[] blueSeries;
    private int[] dayIndex;

    /**
     * Lowest value on the chart's vertical axis, set by computeScale as a non-negative multiple of
     * 10. The axis then spans chartBase to chartBase+50.
     */
    private int chartBase;

    /**
     * Index of the first point on the shown seven-day chart page. Every assignment keeps it a
     * multiple of 7: 0, (length-2)/7*7, or a step of 7.
     */
    private int chartOffset;

    private Skin tabIcons;
    private Image barImage;

    private Image statusImage0;

    private Image statusImage1;

    private Image statusImage2;

    private Image statusImage3;

    private int titleW;

    /**
     * Horizontal spacing of the five tab icons: centers start at 12+21=33 and end at
     * 12+4*43+21=205.
     */
    private int columnWidth;

    private int titleY;

    /**
     * Current tab, 60 to 64. paint and handleKey both switch on it, and after construction it
     * changes only through setState.
     */
    private int state = 0;

    /**
     * state minus 60. It picks the highlighted tab icon and the tab passed to BarRenderer.
     */
    private int modeIndex = 0;

    private String title = "";

    private int tabBarY;

    private int bodyH;

    private int tabBarH;

    private int panelW;

    private int panelH;

    private int panelX;

    private int panelY;

    private int contentX;

    private int contentY;

    private int contentW;

    private int contentH;

    /**
     * Blink clock for the calendar tab. Entering tab 62 resets it to frameDelta, and each paint of
     * that tab adds frameDelta.
     */
    private int tick = 0;

    private int rowHeight = 0;

    private Skin digitFont;

    /**
     * Parallel with dayNumbers: the nonzero cellData values in index order, with dayNumbers
     * holding each value's 1-based position in cellData.
     */
    private int[] amounts;

    private int[] dayNumbers;

    private int listH;

    private int rowSpacing;

    /**
     * Index into amounts/dayNumbers of the first bar row shown in tab 63.
     */
    private int scrollOffset;

    /**
     * countRecords() taken at loadData. The summary prints this snapshot only while a fresh
     * countRecords() is still above zero.
     */
    private int total;

    /**
     * Number of record ids 400..414 present at loadData. It sizes entryRows and bounds scrolling
     * in tab 64.
     */
    private int activeCount;

    private int visibleRows = 0;

    /**
     * Position, among present records, of the top row shown in tab 64. initMode never resets it,
     * so returning to the tab keeps the scroll.
     */
    private int firstRow = 0;

    /**
     * One slot per present record, in id order. A slot is non-null only for names too wide for a
     * single line.
     */
    private EntryRow[] entryRows;

    private byte[] nonZeroBytes;

    /**
     * Month lengths indexed like Calendar.MONTH (0 is January). February is 28, and isLeapYear
     * supplies the extra day.
     */
    private int[] daysInMonth = { 31, 28, 31, 30, 31, 30,
            31, 31, 30, 31,
            30, 31 };

    /**
     * Setup runs in a fixed sequence: set screenId, load resources from pack 33, show screen 467,
     * load pack 34, set up sound and input, compute the layout, and only then load data and build
     * the first tab.
     */
    public StatsScreen(AppMain app) {
        canvas = app;
        app.screenId = 6;
        app.openPack(33);
        tabIcons = new Skin(791);
        barImage = app.loadImage(792);
        statusImage3 = app.loadImage(793);
        statusImage0 = app.loadImage(794);
        statusImage1 = app.loadImage(795);
        statusImage2 = app.loadImage(796);
        app.loadResources();
        app.progress = new ProgressIndicator(app, 15);
        app.showScreen(467);
        app.openPack(34);
        digitFont = new Skin(435);
        app.showScreen(467);
        app.initSound();
        app.initInput();
        // Copies the nonzero bytes of cellData to the front of a same-sized array in order; the
        // trailing slots stay 0.
        nonZeroBytes = new byte[app.cellData.length];
        int counter = 0;
        for (int i = 0; i < app.cellData.length; i++) {
            if (app.cellData[i] != 0) {
                nonZeroBytes[counter] = app.cellData[i];
                counter++;
            }
        }
        state = 60;
        columnWidth = 43;
        titleY = 6;
        // Tab bar height is the tab icon skin's dimension 9 plus twice the label skin's dimension
        // 7.
        tabBarH = tabIcons.dimension(9) + canvas.labelSkin.dimension(7);
        tabBarH += canvas.labelSkin.dimension(7);
        // Vertical layout: tabBarY is the top of the tab bar, the body bar follows it, and the
        // panel starts 6 px lower. Widths assume a 240 px wide screen.
        tabBarY = titleY + 2 * canvas.cellSkin.dimension(0);
        // The body bar fills from the bottom of the tab bar down to the screen height less half of
        // screenPad.
        bodyH = AppMain.screenHeight - (AppMain.screenPad >> 1)
                - tabBarY - tabBarH;
        panelX = 18;
        panelY = tabBarY + tabBarH + 6;
        // An 18 px inset on each side of a 240 px width gives panelW 204, then contentX 24 and
        // contentW 192 after a further 6 px inset on each side.
        panelW = 240 - 2 * panelX;
        panelH = bodyH - 18;
        contentX = panelX + 6;
        contentY = panelY + 6;
        contentW = panelW - 12;
        contentH = panelH - 12;
        titleW = 144;
        // loadData must come first: initMode(64) sizes entryRows from activeCount, so a stale
        // count would misfit the array.
        loadData();
        initMode(state);
    }

    /**
     * handleKey calls this for every tab change. Re-running initMode rebuilds the tab's arrays
     * from current canvas data, but loadData is not re-run, so activeCount and total keep their
     * constructor values.
     */
    public final void setState(int value) {
        state = value;
        initMode(state);
    }

    /**
     * Snapshot of the canvas. month and year come from baseCal fields 2 and 1 (Calendar.MONTH and
     * YEAR), and activeCount counts which of the 15 ids 400..414 hold a record.
     */
    public final void loadData() {
        dateMillis = canvas.baseMillis;
        month = canvas.baseCal.get(2);
        year = canvas.baseCal.get(1);
        activeCount = 0;
        for (int i = 0; i < 15; i++) {
            if (canvas.hasRecord(400 + i)) {
                activeCount++;
            }
        }
        total = canvas.countRecords();
    }

    // Tabs 60..64: summary, chart, calendar, bars, entry list
    private void initMode(int mode) {
        // modeIndex follows the tab so paint highlights the right icon.
        modeIndex = mode - 60;
        switch (mode) {
            case 60: {
                title = ((ResourceStrings) canvas).text(57);
                AppMain.setFont(AppMain.smallFont);
                Font f = AppMain.currentFont;
                String text = ((ResourceStrings) canvas)
                        .text(253);
                f.measure(text, 0);
                break;
            }
            case 61: {
                title = ((ResourceStrings) canvas).text(58);
                // n ends as the smaller of dayValues.length and selectedIndex+1, or 0 when
                // selectedIndex is negative. For example, selectedIndex 9 with 30 day values gives
                // n=10 and arrays of length 11.
                int n = 0;
                int j = 0;
                if (canvas.selectedIndex < 7) {
                    chartOffset = 0;
                }
                for (int k = 0; k < canvas.dayValues.length; k++) {
                    if (k < canvas.selectedIndex + 1) {
                        n++;
                    }
                }
                redSeries = new int[n + 1];
                blueSeries = new int[n + 1];
                greenSeries = new int[n + 1];
                dayIndex = new int[n + 1];
                // Element 0 is each series' starting total, so the chart begins before the first
                // day's change.
                redSeries[0] = canvas.startRed;
                blueSeries[0] = canvas.startBlue;
                greenSeries[0] = canvas.startGreen;
                for (int k = 0; k < canvas.dayValues.length; k++) {
                    if (k < canvas.selectedIndex + 1) {
                        // Each point adds that day's deltaOf (code 6 for red, 8 for blue, 7 for
                        // green) to the previous total and clamps at 0. A total of 3 followed by a
                        // delta of -5 becomes 0, and the next day builds from 0.
                        redSeries[j + 1] = redSeries[j]
                                + canvas.deltaOf(6, k);
                        if (redSeries[j + 1] < 0) {
                            redSeries[j + 1] = 0;
                        }
                        blueSeries[j + 1] = blueSeries[j]
                                + canvas.deltaOf(8, k);
                        if (blueSeries[j + 1] < 0) {
                            blueSeries[j + 1] = 0;
                        }
                        greenSeries[j + 1] = greenSeries[j]
                                + canvas.deltaOf(7, k);
                        if (greenSeries[j + 1] < 0) {
                            greenSeries[j + 1] = 0;
                        }
                        dayIndex[j + 1] = k + 1;
                        j++;
                    }
                }
                // With seven or more points the chart opens on its last page and scales from that
                // page's first point. Length 11 gives (11-2)/7*7 = 7, so points 7..10 are shown.
                // Shorter runs open at 0 and scale from the final point instead.
                if (canvas.selectedIndex >= 7) {
                    chartOffset = (redSeries.length - 2)
                            / 7 * 7;
                    computeScale(redSeries[chartOffset],
                            blueSeries[chartOffset],
                            greenSeries[chartOffset]);
                    break;
                }
                chartOffset = 0;
                computeScale(redSeries[redSeries.length - 1],
                        blueSeries[redSeries.length - 1],
                        greenSeries[redSeries.length - 1]);
                break;
            }
            case 62: {
                title = ((ResourceStrings) canvas).text(59);
                tick = AppMain.frameDelta;
                syncCalendar();
                break;
            }
            case 63: {
                title = ((ResourceStrings) canvas).text(23);
                AppMain.setFont(canvas.textFont);
                // Bar rows sit one and a half text lines apart; a lineHeight of 12 gives 18.
                rowSpacing = 3 * AppMain.currentFont.lineHeight >> 1;
                int m = 0;
                int k = 0;
                // The first pass counts nonzero cells and the second fills them, so amounts and
                // dayNumbers are sized exactly and never hold zero entries.
                for (int i = 0; i < canvas.cellData.length; i++) {
                    if (canvas.cellData[i] != 0) {
                        m++;
                    }
                }
                amounts = new int[m];
                dayNumbers = new int[m];
                for (int i = 0; i < canvas.cellData.length; i++) {
                    if (canvas.cellData[i] != 0) {
                        amounts[k] = canvas.cellData[i];
                        dayNumbers[k] = i + 1;
                        k++;
                    }
                }
                // listH is the room left after an arrow icon's height above and below and one
                // header row.
                listH = contentH
                        - (AppMain.arrowIcons.dimension(0) << 1)
                        - rowSpacing;
                // The list opens scrolled to its end. With 20 entries and 6 rows per page,
                // scrollOffset is 14. When all entries fit, the negative result is clamped to 0.
                scrollOffset = dayNumbers.length
                        - listH / rowSpacing;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    break;
                }
                break;
            }
            case 64: {
                title = ((ResourceStrings) canvas).text(60);
                int m = digitFont.dimension(1);
                int frameW = digitFont.partWidth(9);
                // Row pitch adds a sixteenth of the digit skin's height as a gap, so m=32 gives
                // 34.
                rowHeight = m + (m >> 4);
                // Rows that fit between the up and down arrow icons. Integer division drops any
                // partial row.
                visibleRows = (contentH
                        - AppMain.arrowIcons.dimension(0)
                        - AppMain.arrowIcons.dimension(1))
                        / rowHeight;
                // n advances once per present record, in the same id order paint walks, so
                // entryRows[n] lines up with paint's visIdx. The array relies on activeCount
                // matching the records present now.
                entryRows = new EntryRow[activeCount];
                int n = 0;
                for (int i = 0; i < 15; i++) {
                    if (canvas.hasRecord(i + 400)) {
                        entryRows[n] = null;
                        Font f = AppMain.smallFont;
                        String text = ((ResourceStrings) canvas)
                                .text(i + 35);
                        // names too wide for the row get a wrapping row
                        if (f.measure(text, 0) > contentW - frameW) {
                            // Wrapped rows get the small font, a width that leaves frameW free at
                            // the right for the digit-skin frames paint draws there, and two
                            // small-font lines of height.
                            entryRows[n] = new EntryRow(
                                    AppMain.smallFont,
                                    ((ResourceStrings) canvas)
                                            .text(i + 35),
                                    contentX,
                                    AppMain.smallFont.lineHeight,
                                    contentW - frameW,
                                    AppMain.smallFont.lineHeight << 1, 6);
                        }
                        n++;
                    }
                }
            }
        }
    }

    public final void paint(Graphics g) {
        // Every tab shares the same layout: title, the tab strip and body bars from BarRenderer, a
        // white panel with a grey border, and five tab icons. The state-specific content is drawn
        // on top of these.
        canvas.drawText(g, titleY, 320, title, titleW, false, false);
        BarRenderer.draw(g, canvas.labelSkin,
                5,
                modeIndex,
                tabBarY,
                tabBarH,
                6, 0);
        BarRenderer.draw(g, canvas.labelSkin,
                5,
                modeIndex,
                tabBarY + tabBarH,
                bodyH,
                6, 1);
        // 12369084 is the RGB grey 0xBCBCBC used for borders and axes; 16777215 is white.
        g.setColor(12369084);
        g.drawRect(panelX, panelY, panelW, panelH);
        g.setColor(16777215);
        g.fillRect(panelX + 1, panelY + 1, panelW - 1, panelH - 1);
        int n = modeIndex;
        int i = tabBarY;
        int m = tabBarH;
        int j = 6;
        int tabY = i;
        int l = n;
        Graphics g1 = g;
        StatsScreen s = this;
        // Tab i uses icon frame 2*i when it is the current tab and 2*i+1 otherwise. It is centered
        // at x = 12 + i*43 + 21, so tab 2 lands at 119, and vertically in the middle of the tab
        // bar.
        for (int i1 = 0; i1 < 5; i1++) {
            s.tabIcons.draw(g1, 0 + (i1 << 1)
                    + (l == i1 ? 0 : 1),
                    12 + i1 * s.columnWidth + (s.columnWidth >> 1),
                    tabY + m / 2, 3);
        }
        switch (state) {
            case 60: {
                AppMain.setFont(AppMain.smallFont);
                // When countAt(1) is positive, one is added to the third summary figure.
                int extra = 0;
                if (canvas.countAt(1) > 0) {
                    extra = 1;
                }
                Font f = AppMain.currentFont;
                String text = ((ResourceStrings) canvas)
                        .text(253);
                f.measure(text, 0);
                // The progress icon plus a 3 px margin occupies the top-left corner. The day name
                // and the two lines below it are centered in the width to its right.
                int progW = canvas.progress.iconWidth + 3;
                int progHH = canvas.progress.iconHeight + 3;
                int textX = contentX + progW + 6 + 3;
                int textW = contentW - progW - 3;
                AppMain.setFont(AppMain.bigFont);
                AppMain.currentFont
                        .drawString(g,
                                canvas.dayNames[canvas.todayIndex],
                                textX + (textW >> 1),
                                contentY
                                        + (AppMain.currentFont.lineHeight >> 2),
                                17);
                AppMain.setFont(canvas.textFont);
                AppMain.currentFont.drawString(
                        g,
                        ((ResourceStrings) canvas).text(95),
                        contentX
                                + progW
                                + (contentW - progW >> 1),
                        contentY
                                + (AppMain.currentFont.lineHeight >> 2)
                                + AppMain.currentFont.lineHeight,
                        17);
                int iconIdx;
                // A negative currentIcon() means no icon is drawn under the two text lines.
                if ((iconIdx = canvas.currentIcon()) >= 0) {
                    digitFont.draw(
                            g,
                            iconIdx,
                            contentX
                                    + progW
                                    + (contentW - progW >> 1),
                            contentY
                                    + (AppMain.currentFont.lineHeight >> 1)
                                    + 2
                                    * AppMain.currentFont.lineHeight, 17);
                }
                canvas.progress.drawAt(g, contentX,
                        contentY);
                AppMain.setFont(canvas.textFont);
                // freeH is the height below the progress icon. The three label/value rows sit at a
                // quarter, a half and three quarters of it, with labels left-aligned and values
                // right-aligned 6 px inside the content edge.
                int freeH = contentH - progHH;
                AppMain.currentFont.drawString(
                        g,
                        ((ResourceStrings) canvas).text(23),
                        contentX + 3, contentY + progHH
                                + (freeH >> 2), 6);
                AppMain.setFont(canvas.numberFont);
                // The record total is hidden while the canvas currently holds no records.
                if (canvas.countRecords() > 0) {
                    AppMain.currentFont.drawString(
                            g,
                            new StringBuffer()
                                    .append("")
                                    .append(total)
                                    .toString(),
                            contentX + contentW - 6,
                            contentY + progHH
                                    + (freeH >> 2), 10);
                }
                AppMain.setFont(canvas.textFont);
                AppMain.currentFont.drawString(
                        g,
                        ((ResourceStrings) canvas)
                                .text(253),
                        contentX + 3,
                        contentY + progHH
                                + (freeH >> 1), 6);
                AppMain.setFont(canvas.numberFont);
                AppMain.currentFont.drawString(
                        g,
                        new StringBuffer()
                                .append("")
                                .append(canvas.totalSum)
                                .toString(),
                        contentX + contentW - 6,
                        contentY + progHH
                                + (freeH >> 1), 10);
                AppMain.setFont(canvas.textFont);
                AppMain.currentFont.drawString(
                        g,
                        ((ResourceStrings) canvas)
                                .text(120),
                        contentX + 3, contentY + progHH
                                + (freeH * 3 >> 2), 6);
                AppMain.setFont(canvas.numberFont);
                // The third value is selectedIndex plus today's dayCounts entry plus the
                // countAt(1) flag from above.
                AppMain.currentFont
                        .drawString(
                                g,
                                new StringBuffer()
                                        .append("")
                                        .append(canvas.selectedIndex
                                                + canvas.dayCounts[canvas.todayIndex]
                                                + extra)
                                        .toString(),
                                contentX + contentW - 6,
                                contentY + progHH
                                        + (freeH * 3 >> 2),
                                10);
                break;
            }
            case 61: {
                AppMain.setFont(canvas.textFont);
                // Width of one day column: contentW minus 16 and a quarter of the text(94) label
                // width, split into 8. With contentW 192 and a 40 px label this gives
                // (192-16-10)/8 = 20.
                int rangeW = (contentW
                        - 16 - (AppMain.currentFont
                        .measure(((ResourceStrings) canvas)
                                .text(94)) >> 2))
                        / 8;
                // Centers the seven columns. Continuing the example, (192-140+2)>>1 = 27, so
                // chartX = contentX + 27.
                int chartX = contentX + (contentW
                        - rangeW * 7 + 2 >> 1);
                int chartY = contentY + AppMain.currentFont.lineHeight;
                int chartH = contentH - 3
                        * AppMain.currentFont.lineHeight;
                int labelGap = AppMain.currentFont.measure("W") >> 2;
                // If the first column edge, less the width of "1", would fall inside the text(94)
                // label, chartX is pushed right so that edge sits just past the label.
                if (chartX + rangeW
                        - AppMain.currentFont.measure("1") < contentX
                        + AppMain.currentFont
                        .measure(((ResourceStrings) canvas)
                                .text(94))) {
                    chartX = contentX
                            + AppMain.currentFont
                            .measure(((ResourceStrings) canvas)
                                    .text(94)) - rangeW
                            + AppMain.currentFont.measure("1");
                }
                g.setColor(12369084);
                // Draws a 2 px vertical axis at chartX and a 2 px horizontal axis at
                // chartY+chartH, spanning seven columns.
                g.fillRect(chartX - 1, chartY, 2, chartH);
                g.fillRect(chartX - 1, chartY + chartH, rangeW
                        * 7 + 2, 2);
                AppMain.currentFont.drawString(g,
                        ((ResourceStrings) canvas)
                                .text(117),
                        contentX,
                        chartY
                                - AppMain.currentFont.lineHeight, 20);
                // Five labels run from chartBase+50 at the top down to chartBase+10, one per fifth
                // of chartH, right-aligned labelGap left of the axis. With chartBase 40 they read
                // 90, 80, 70, 60, 50.
                for (int k = 0; k < 5; k++) {
                    AppMain.currentFont.drawString(
                            g,
                            new StringBuffer()
                                    .append("")
                                    .append(50 - k
                                            * 10 + chartBase)
                                    .toString(),
                            chartX - labelGap, chartY + k
                                    * chartH / 5, 24);
                }
                // bottomY equals chartY + chartH, the horizontal axis, so plotted values rise from
                // that line.
                int bottomY = contentY + contentH
                        - 2 * AppMain.currentFont.lineHeight;
                AppMain.currentFont.drawString(
                        g,
                        ((ResourceStrings) canvas)
                                .text(94),
                        contentX + 3, bottomY + 3, 20);
                // Grey vertical grid lines mark the seven column boundaries to the right of the
                // axis.
                for (int k = 1; k < 8; k++) {
                    g.drawLine(chartX + k * rangeW, chartY,
                            chartX + k * rangeW, bottomY);
                }
                // Segment k joins point k-1+chartOffset to point k+chartOffset and is drawn only
                // while the later point exists. With 11 points, page 0 draws all seven segments
                // (points 0..7), while page 7 draws k=1..3 (points 7..10).
                for (int k = 1; k < 8; k++) {
                    if (k + chartOffset < redSeries.length) {
                        g.setColor(16711680);
                        g.drawLine(
                                chartX + (k - 1) * rangeW,
                                bottomY
                                        - scaleValue(
                                        chartH,
                                        redSeries[k - 1
                                                + chartOffset]),
                                chartX + rangeW * k,
                                bottomY
                                        - scaleValue(
                                        chartH,
                                        redSeries[k
                                                + chartOffset]));
                        g.setColor(65280);
                        g.drawLine(
                                chartX + (k - 1) * rangeW,
                                bottomY
                                        - scaleValue(
                                        chartH,
                                        greenSeries[k
                                                - 1
                                                + chartOffset]),
                                chartX + rangeW * k,
                                bottomY
                                        - scaleValue(
                                        chartH,
                                        greenSeries[k
                                                + chartOffset]));
                        g.setColor(255);
                        g.drawLine(
                                chartX + (k - 1) * rangeW,
                                bottomY
                                        - scaleValue(
                                        chartH,
                                        blueSeries[k
                                                - 1
                                                + chartOffset]),
                                chartX + rangeW * k,
                                bottomY
                                        - scaleValue(
                                        chartH,
                                        blueSeries[k
                                                + chartOffset]));
                    }
                }
                // Legend swatches are a quarter of a line high and wide. keyW assumes all three
                // names are as wide as text(247).
                int swatchH = AppMain.currentFont.lineHeight >> 2;
                int swatchW = AppMain.currentFont.lineHeight >> 2;
                int gap = AppMain.currentFont.measure("W") >> 1;
                int keyW = swatchW
                        * 3
                        + gap
                        * 5
                        + AppMain.currentFont
                        .measure(((ResourceStrings) canvas)
                                .text(247)) * 3;
                // The legend is centered near three quarters of the content width, shifted right
                // by half an arrow icon.
                int keyX = contentX + (3 * contentW >> 2)
                        + (AppMain.arrowIcons.partWidth(0) >> 1)
                        - (keyW >> 1);
                // Resets the clip to the full 240x320 screen before drawing the legend.
                g.setClip(0, 0, 240, 320);
                int y = contentY;
                g.setColor(16711680);
                g.fillRect(keyX, y
                        + (AppMain.currentFont.lineHeight >> 1)
                        - (swatchH >> 1), swatchW, swatchH);
                keyX += swatchW + gap;
                AppMain.currentFont.drawString(g,
                        ((ResourceStrings) canvas)
                                .text(248),
                        keyX, y, 17);
                keyX += AppMain.currentFont
                        .measure(((ResourceStrings) canvas)
                                .text(248)) + gap;
                g.setColor(65280);
                g.fillRect(keyX, y
                        + (AppMain.currentFont.lineHeight >> 1)
                        - (swatchH >> 1), swatchW, swatchH);
                keyX += swatchW + gap;
                AppMain.currentFont.drawString(g,
                        ((ResourceStrings) canvas)
                                .text(247),
                        keyX, y, 17);
                keyX += AppMain.currentFont
                        .measure(((ResourceStrings) canvas)
                                .text(247)) + gap;
                g.setColor(255);
                g.fillRect(keyX, y
                        + (AppMain.currentFont.lineHeight >> 1)
                        - (swatchH >> 1), swatchW, swatchH);
                keyX += swatchW + gap;
                AppMain.currentFont.drawString(g,
                        ((ResourceStrings) canvas)
                                .text(246),
                        keyX, y, 17);
                AppMain.currentFont
                        .measure(((ResourceStrings) canvas)
                                .text(246));
                // Page label: text(134), a space, and chartOffset/7+1, anchored at the
                // bottom-right corner of the content area.
                AppMain.currentFont
                        .drawString(
                                g,
                                new StringBuffer()
                                        .append(((ResourceStrings) canvas)
                                                .text(134))
                                        .append(" ")
                                        .append(chartOffset
                                                / 7 + 1)
                                        .toString(),
                                contentX + contentW - 3,
                                contentY + contentH, 40);
                // The up arrow shows while an earlier page exists. The down arrow uses the same
                // last-page bound, (length-2)/7*7, that handleKey uses to stop paging.
                if (chartOffset > 0) {
                    AppMain.arrowIcons.draw(g, 0, contentX
                            + (contentW >> 1), contentY, 17);
                }
                if (chartOffset < (dayIndex.length - 2)
                        / 7 * 7) {
                    AppMain.arrowIcons.draw(g, 1, contentX
                                    + (contentW >> 1),
                            contentY + contentH, 33);
                }
                break;
            }
            case 62: {
                // Month-change arrows sit in the top-left and top-right corners of the content
                // area.
                AppMain.arrowIcons.draw(g, 0, contentX,
                        contentY, 20);
                AppMain.arrowIcons.draw(g, 1, contentX
                        + contentW, contentY, 24);
                AppMain.setFont(canvas.textFont);
                // pad centers ten text lines (title plus nine) vertically. contentH 200 with
                // lineHeight 15 gives (200-15-135)>>1 = 25, and the result is clamped to 0 when
                // space is short.
                int pad = contentH - AppMain.currentFont.lineHeight;
                if ((pad = pad - AppMain.currentFont.lineHeight
                        * 9 >> 1) < 0) {
                    pad = 0;
                }
                int calStart = contentY + pad;
                // Month title text(104+month) and the year, where month and year come from the
                // last syncCalendar.
                AppMain.currentFont
                        .drawString(
                                g,
                                new StringBuffer()
                                        .append(((ResourceStrings) canvas)
                                                .text(104
                                                        + month))
                                        .append(" ")
                                        .append(year)
                                        .toString(),
                                contentX + (contentW >> 1),
                                calStart, 17);
                int calTop = contentY
                        + AppMain.currentFont.lineHeight + pad;
                AppMain.setFont(AppMain.smallFont);
                int colW;
                // colW is 10/75 of the content width and colOff a quarter of that. contentW 192
                // gives colW 25 and colOff 6, so the seven columns take 175 px.
                int colOff = (colW = 10 * contentW
                        / 75) >> 2;
                // Weekday headings text(97) to text(103), each centered where that column's
                // numbers are.
                for (int k = 0; k < 7; k++) {
                    AppMain.currentFont
                            .drawString(
                                    g,
                                    ((ResourceStrings) canvas)
                                            .text(97 + k),
                                    contentX + colW
                                            * (k + 1)
                                            - colOff, calTop, 17);
                }
                int rowH;
                AppMain.setFont(canvas.textFont);
                // The height below the weekday row is split into six rows, so a month spread over
                // six weeks still fits.
                rowH = (contentH + contentY
                        - (calTop + AppMain.currentFont.lineHeight)) / 6;
                calTop += 3;
                tick += AppMain.frameDelta;
                // Loops over the blank cells plus the month's days. The days-in-month count is
                // read from the calendar's month, with February 29 in a leap year.
                for (int k = 0; k < daysInMonth[calendar
                        .get(2)] + isLeapYear() + canvas.leadingBlanks; k++) {
                    // Each multiple of 7 steps calTop down one row, so the first week already sits
                    // one rowH below the headings.
                    if (k % 7 == 0) {
                        calTop += rowH;
                    }
                    int cellH = rowH;
                    g.setColor(16777215);
                    // Every cell, blank or not, gets a white box with a grey border, centered
                    // vertically on its text line.
                    g.fillRect(
                            contentX + colW
                                    * (k % 7)
                                    + colOff,
                            calTop
                                    - (cellH >> 1)
                                    + (AppMain.currentFont.lineHeight >> 1),
                            colW, cellH);
                    g.setColor(12369084);
                    g.drawRect(contentX + colW
                                    * (k % 7)
                                    + colOff, calTop
                                    - (cellH >> 1)
                                    + (AppMain.currentFont.lineHeight >> 1),
                            colW, cellH);
                    // Cells with k below leadingBlanks stay empty before day 1. The day index is
                    // dayOffset + (k - leadingBlanks). Only indices 0..89 show a
                    // status image. The selected day is drawn only while tick % 400 is 200 or
                    // more, so it is visible for half of each 400-unit cycle.
                    if (k >= canvas.leadingBlanks) {
                        // days in range show their status; the selected day blinks
                        if (dayOffset + k - canvas.leadingBlanks >= 0
                                && dayOffset + k - canvas.leadingBlanks
                                < AppMain.DAYS
                                && (canvas.selectedIndex != dayOffset + k
                                - canvas.leadingBlanks
                                || tick % 400 >= 200)) {
                            // The day number is k - leadingBlanks + 1, centered at colW*(column+1)
                            // - colOff. With colW 25 and colOff 6 that is 19 px into the column.
                            AppMain.currentFont.drawString(
                                    g,
                                    new StringBuffer()
                                            .append("")
                                            .append(k - canvas.leadingBlanks + 1)
                                            .toString(),
                                    contentX + colW
                                            * (k % 7 + 1) - colOff,
                                    calTop, 17);
                            // statusOf values 0 to 3 each draw their own image centered on the
                            // number's point. Any other value leaves the number alone.
                            switch (canvas.statusOf(dayOffset + k
                                    - canvas.leadingBlanks)) {
                                case 0:
                                    g.drawImage(
                                            statusImage0,
                                            contentX
                                                    + colW
                                                    * (k % 7 + 1)
                                                    - (statusImage0.getWidth() >> 1)
                                                    - colOff,
                                            calTop
                                                    + (AppMain.currentFont.lineHeight >> 1)
                                                    - (statusImage0.getHeight() >> 1),
                                            0);
                                    break;
                                case 1:
                                    g.drawImage(
                                            statusImage1,
                                            contentX
                                                    + colW
                                                    * (k % 7 + 1)
                                                    - (statusImage1.getWidth() >> 1)
                                                    - colOff,
                                            calTop
                                                    + (AppMain.currentFont.lineHeight >> 1)
                                                    - (statusImage1.getHeight() >> 1),
                                            0);
                                    break;
                                case 2:
                                    g.drawImage(
                                            statusImage2,
                                            contentX
                                                    + colW
                                                    * (k % 7 + 1)
                                                    - (statusImage2.getWidth() >> 1)
                                                    - colOff,
                                            calTop
                                                    + (AppMain.currentFont.lineHeight >> 1)
                                                    - (statusImage2.getHeight() >> 1),
                                            0);
                                    break;
                                case 3:
                                    g.drawImage(
                                            statusImage3,
                                            contentX
                                                    + colW
                                                    * (k % 7 + 1)
                                                    - (statusImage3.getWidth() >> 1)
                                                    - colOff,
                                            calTop
                                                    + (AppMain.currentFont.lineHeight >> 1)
                                                    - (statusImage3.getHeight() >> 1),
                                            0);
                                    break;
                            }
                        } else {
                            // This branch draws only the number. It covers days outside 0..DAYS-1
                            // and the selected day during the off half of the cycle, so the
                            // selected day's status image blinks while its number stays.
                            AppMain.currentFont
                                    .drawString(
                                            g,
                                            new StringBuffer()
                                                    .append("")
                                                    .append(k - canvas.leadingBlanks + 1)
                                                    .toString(),
                                            contentX
                                                    + colW
                                                    * (k % 7 + 1) - colOff,
                                            calTop, 17);
                        }
                    }
                }
                break;
            }
            case 63: {
                AppMain.setFont(canvas.textFont);
                int plotH;
                int topY = contentY;
                // plotH leaves an arrow icon's height at the top and bottom. maxRows-1 bar rows
                // follow the header line.
                plotH = contentH
                        - (AppMain.arrowIcons.dimension(0) << 1);
                int plotLeft = contentX
                        + AppMain.currentFont
                        .measure(((ResourceStrings) canvas)
                                .text(94));
                int maxRows = plotH / rowSpacing;
                if (scrollOffset > 0) {
                    AppMain.arrowIcons.draw(g, 0, contentX
                            + (contentW >> 1), contentY, 17);
                }
                // The bound length - (plotH - rowSpacing)/rowSpacing equals pageRows in handleKey
                // and the start value from initMode, so the down arrow shows exactly while another
                // scroll step is allowed.
                if (scrollOffset < dayNumbers.length
                        - (plotH - rowSpacing)
                        / rowSpacing) {
                    AppMain.arrowIcons.draw(g, 1, contentX
                                    + (contentW >> 1),
                            contentY + contentH, 33);
                }
                AppMain.currentFont
                        .drawString(
                                g,
                                new StringBuffer()
                                        .append("")
                                        .append(((ResourceStrings) canvas)
                                                .text(94))
                                        .toString(), contentX,
                                topY, 20);
                int curY = topY + rowSpacing;
                int bw = barImage.getWidth();
                // The bar image is split into 7 units. The first unit stands for an amount of 20,
                // and each further unit adds 10.
                int unit = bw / 7;
                for (int k = 0; k < maxRows - 1; k++) {
                    if (k + scrollOffset < dayNumbers.length) {
                        AppMain.currentFont
                                .drawString(
                                        g,
                                        new StringBuffer()
                                                .append("")
                                                .append(dayNumbers[k + scrollOffset])
                                                .toString(),
                                        contentX
                                                + (AppMain.currentFont
                                                .measure(((ResourceStrings) canvas)
                                                        .text(94)) >> 1),
                                        curY, 17);
                        // clip the bar image to the amount's length
                        g.setClip(
                                plotLeft,
                                curY,
                                unit
                                        * (amounts[k + scrollOffset]
                                        - 20) / 10 + unit,
                                barImage.getHeight());
                        g.drawImage(barImage, plotLeft, curY, 0);
                        // Restores the full-screen clip so later drawing is not cut to the last
                        // bar.
                        g.setClip(0, 0, 240, 320);
                    }
                    curY += rowSpacing;
                }
                curY += 2;
                // When a unit is no wider than "00", only 20, 40, 60 and 80 are labelled, one
                // every two units, so labels don't overlap. Otherwise every step from 20 to 80
                // gets a label.
                if (unit <= AppMain.currentFont.measure("00")) {
                    int u2 = unit << 1;
                    for (int k = 0; k < 4; k++) {
                        AppMain.smallFont
                                .drawString(
                                        g,
                                        new StringBuffer()
                                                .append("")
                                                .append(k * 20 + 20)
                                                .toString(),
                                        plotLeft
                                                + 5
                                                + (u2 >> 1)
                                                + k * u2
                                                - (AppMain.currentFont
                                                .measure(new StringBuffer()
                                                        .append("")
                                                        .append(k
                                                                * 20 + 20)
                                                        .toString()) >> 1)
                                                + 5, curY, 17);
                    }
                } else {
                    for (int k = 0; k < 7; k++) {
                        AppMain.smallFont
                                .drawString(
                                        g,
                                        new StringBuffer()
                                                .append("")
                                                .append(k * 10 + 20)
                                                .toString(),
                                        plotLeft
                                                + 5
                                                + unit
                                                + k * unit
                                                - (AppMain.currentFont
                                                .measure(new StringBuffer()
                                                        .append("")
                                                        .append(k
                                                                * 10 + 20)
                                                        .toString()) >> 1)
                                                + 5, curY, 17);
                    }
                }
                break;
            }
            case 64: {
                // rowSz is the bare frame height; rowHeight adds the gap between rows.
                int rowSz = digitFont.dimension(1);
                if (firstRow > 0) {
                    AppMain.arrowIcons.draw(g, 0, contentX
                            + (contentW >> 1), contentY, 17);
                }
                // The down arrow shows while present records remain below the last visible row.
                if (firstRow + visibleRows < activeCount) {
                    AppMain.arrowIcons.draw(g, 1, contentX
                                    + (contentW >> 1),
                            contentY + contentH, 33);
                }
                AppMain.setFont(AppMain.smallFont);
                int visIdx = 0;
                // topMargin centers the block of visible rows and gaps. contentH 200, 5 rows of 32
                // and gaps of 2 give (200-160-8)>>1 = 16.
                int topMargin = contentH - visibleRows
                        * rowSz
                        - (visibleRows - 1)
                        * (rowSz >> 4) >> 1;
                // visIdx counts present records in id order. Those from firstRow up to
                // firstRow+visibleRows-1 are drawn, and later ones are skipped.
                for (int k = 0; k < 15; k++) {
                    if (canvas.hasRecord(k + 400)
                            && visIdx < visibleRows
                            + firstRow) {
                        if (visIdx >= firstRow) {
                            byte level;
                            // A levelOf result of -1 is drawn as frame 0. Frame `level` goes
                            // right-aligned at the row's center, and for positive levels frame
                            // 13+iconOf(k) is drawn below it, bottom-right anchored.
                            if ((level = canvas.levelOf(k)) == -1) {
                                level = 0;
                            }
                            digitFont.draw(
                                    g,
                                    level,
                                    contentX + contentW,
                                    contentY
                                            + topMargin
                                            + (visIdx - firstRow)
                                            * rowHeight
                                            + (rowSz >> 1),
                                    10);
                            if (level > 0) {
                                digitFont.draw(
                                        g,
                                        13 + canvas
                                                .iconOf(k),
                                        contentX + contentW,
                                        contentY
                                                + topMargin
                                                + (visIdx - firstRow)
                                                * rowHeight
                                                + rowSz, 40);
                            }
                            // Wrapped names are re-positioned every paint to one small-font line
                            // above the row center, so their two lines straddle it. Other names
                            // draw on one line, vertically centered.
                            if (entryRows[visIdx] != null) {
                                entryRows[visIdx]
                                        .setOffset(contentY
                                                + topMargin
                                                + (visIdx - firstRow)
                                                * rowHeight
                                                + (rowSz >> 1)
                                                - AppMain.smallFont.lineHeight);
                                entryRows[visIdx].draw(g);
                            } else {
                                AppMain.currentFont
                                        .drawString(
                                                g,
                                                ((ResourceStrings) canvas)
                                                        .text(35 + k),
                                                contentX,
                                                contentY
                                                        + topMargin
                                                        + (visIdx - firstRow)
                                                        * rowHeight
                                                        + (rowSz >> 1),
                                                6);
                            }
                        }
                        visIdx++;
                    }
                }
                break;
            }
        }
    }

    // Moves dateMillis to the first of its month and updates the derived values
    private void syncCalendar() {
        calendar.setTime(new Date(dateMillis));
        month = calendar.get(2);
        year = calendar.get(1);
        // Steps back day-of-month minus one whole days, so the 15th moves back 14 days to the 1st.
        dateMillis -= (calendar.get(5) - 1) * 86400000L;
        calendar.setTime(new Date(dateMillis));
        // Both times become whole days by integer division before subtracting, so dayOffset counts
        // calendar days, not fractions.
        dayOffset = (int) (dateMillis / 86400000L
                - canvas.epochMillis / 86400000L);
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so the month's first day gets 0 to 6 blank
        // cells before it.
        canvas.leadingBlanks = calendar.get(7) - 1;
    }

    public final void handleKey(int keys) {
        // Any of the bits in 0x1000a0, while activeSlot is 15, releases the progress indicator,
        // saves and switches to screen 9. The tab switch below still runs on the same key bits.
        if ((keys & 0x1000a0) != 0
                && AppMain.activeSlot == 15) {
            canvas.progress.release(15);
            canvas.progress = null;
            canvas.saveState();
            canvas.go((byte) 9);
        }
        // In every tab, bits in 0x1004 go to the previous tab and bits in 0x4008 to the next,
        // wrapping between 60 and 64. Bits in 0x401 step back or up and 0x10002 forward or down.
        switch (state) {
            case 60: {
                if ((keys & 0x1004) != 0) {
                    setState(64);
                } else if ((keys & 0x4008) != 0) {
                    setState(61);
                }
                break;
            }
            case 61: {
                if ((keys & 0x1004) != 0) {
                    setState(60);
                } else if ((keys & 0x4008) != 0) {
                    setState(62);
                } else if ((keys & 0x401) != 0) {
                    if (chartOffset > 0) {
                        chartOffset -= 7;
                    }
                } else if ((keys & 0x10002) != 0
                        && chartOffset < (dayIndex.length - 2)
                        / 7 * 7) {
                    chartOffset += 7;
                }
                // Each page rescales from its first point.
                computeScale(redSeries[chartOffset],
                        blueSeries[chartOffset],
                        greenSeries[chartOffset]);
                break;
            }
            case 62: {
                if ((keys & 0x1004) != 0) {
                    setState(61);
                } else if ((keys & 0x4008) != 0) {
                    setState(63);
                } else if ((keys & 0x401) != 0
                        && calendar.get(1) > 2002) {
                    // Subtracts the previous month's length, using December when month is 0. From
                    // the 1st of March this takes off 28 days; in a leap year that lands on the
                    // 2nd of February, and syncCalendar then pulls it to the 1st. It is allowed
                    // only while the calendar's year exceeds 2002.
                    dateMillis -= daysInMonth[month > 0 ? month - 1
                            : 11] * 86400000L;
                } else if ((keys & 0x10002) != 0) {
                    // Adds the shown month's length, including a leap day, so the 1st of one month
                    // moves to the 1st of the next.
                    dateMillis += (daysInMonth[month]
                            + isLeapYear()) * 86400000L;
                }
                // Syncing after every key keeps month, year, dayOffset and leadingBlanks
                // consistent with dateMillis.
                syncCalendar();
                break;
            }
            case 63: {
                AppMain.setFont(canvas.textFont);
                // pageRows equals listH/rowSpacing from initMode, so scrolling down stops where
                // the list first opened.
                int pageRows = (contentH
                        - (AppMain.arrowIcons.dimension(0) << 1)
                        - rowSpacing) / rowSpacing;
                if ((keys & 0x1004) != 0) {
                    setState(62);
                } else if ((keys & 0x4008) != 0) {
                    setState(64);
                } else if ((keys & 0x401) != 0) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                } else if ((keys & 0x10002) != 0
                        && scrollOffset < dayNumbers.length
                        - pageRows) {
                    scrollOffset++;
                }
                break;
            }
            case 64: {
                if ((keys & 0x1004) != 0) {
                    setState(63);
                } else if ((keys & 0x4008) != 0) {
                    setState(60);
                } else if ((keys & 0x10002) != 0) {
                    // firstRow stays between 0 and activeCount - visibleRows.
                    if (firstRow + visibleRows < activeCount) {
                        firstRow++;
                    }
                } else if ((keys & 0x401) != 0
                        && firstRow > 0) {
                    firstRow--;
                }
                break;
            }
        }
    }

    // 1 when the calendar shows February of a leap year, else 0
    private int isLeapYear() {
        // Returns 1 only in February (month 1) of a year that is divisible by 4 and not by 100.
        // Because the 400 test sits inside the same OR as the 4 test, it never changes the result.
        if (calendar.get(2) == 1
                && calendar.get(1) % 100 != 0
                && (calendar.get(1) % 400 == 0 || calendar
                .get(1) % 4 == 0)) {
            return 1;
        }
        return 0;
    }

    private int scaleValue(int h, int value) {
        // Maps a value to pixels above the baseline: chartBase maps to 0 and chartBase+50 to h.
        // With h 100, chartBase 40 and value 65, it gives 100*25/50 = 50.
        return h * (value - chartBase) / 50;
    }

    private void computeScale(int a, int b, int c) {
        int hi = a;
        if (a < b) {
            hi = b;
        }
        if (hi < c) {
            hi = c;
        }
        // Takes the largest of the three values, subtracts 25 and rounds toward zero to a multiple
        // of 10, so the largest value sits near mid-height. hi 73 gives 40, putting 73 at 33/50 of
        // the height. hi 10 gives -10, which the clamp raises to 0.
        chartBase = (hi - 25) / 10 * 10;
        if (chartBase < 0) {
            chartBase = 0;
        }
    }
}
