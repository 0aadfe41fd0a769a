/*
 * Builds a ScriptReader request when constructed, reads five string arrays from it in state 6, and
 * lays out one of those arrays as a scrolling list. openList points messages at the chosen array,
 * parses item counts from fixed indices, and uses widestItem to size the text columns, which it
 * places leftward from the content's right edge. tryScrollUp and tryScrollDown keep scrollPosition
 * inside a window of visibleCount rows over itemLimit items. paintRow draws a strip from
 * buttonStyle parts and leaves its width in endX.
 */
import javax.microedition.lcdui.Graphics;

public final class ChoiceScreen {
    public int rowWidth;
    public int labelWidth;
    public int valueWidth;
    public int rowX;
    public int rowY;
    public int contentRight;
    public int gap;
    public int rowHeight;
    public int step;
    public int scrollOffset;
    public int rowIndex;
    private int helpIconId;
    public int scrollPosition;
    public int itemSize;
    public int screenHeight;
    public ScriptReader reader;
    public int pageIndex;
    private String[] titles;
    private String[] labels;
    private String[] options;
    private String[][] rows;
    /**
     * Not null from the start; openList makes it refer to one of the loaded arrays itself, not to
     * a copy.
     */
    public String[] messages = {""};
    public int pageMode;
    public Skin tabStyle;
    public Skin valueStyle;
    public Skin captionStyle;
    public Skin buttonStyle;
    public Font table;
    public boolean loaded;
    public boolean hasMore;
    public int drawMode;
    public int extraWidth;
    public int endX;
    public int columns;
    public int visibleRows;
    public int visibleCount;
    private int itemLimit;
    public int cursor;
    private int minLabelWidth;
    private int minRowWidth;
    public AppMain canvas;
    public int[] leftIcons;
    public int[] rightIcons;
    public int mode;
    public String title;
    public int pad;
    public int margin;
    public int fieldX;
    public int fieldY;
    public int innerPad;
    public int leftX;
    public int topY;
    public int contentWidth;
    public int spacing;
    private int pageItem;
    public ChoiceScreen(AppMain canvas)
    {
        this.hasMore = false;
        this.step = 1;
        this.minLabelWidth = 0;
        this.minRowWidth = 0;
        this.leftIcons = new int[] { 1, 11, 7, 9 };
        this.rightIcons = new int[] { 0, 10, 6, 8 };
        this.title = "";
        this.canvas = canvas;
        canvas.setup();
        canvas.paused = false;
        canvas.resetPage();
        AppMain.state = 0;
        canvas.showScreen(-1);
        canvas.showScreen(467);
        canvas.loadAssets();
        canvas.initLayout();
        this.tabStyle = new Skin(791);
        this.valueStyle = new Skin(830);
        this.captionStyle = new Skin(821);
        this.buttonStyle = new Skin(837);
        this.helpIconId = canvas.loadImage(280, -1, 1, false);
        this.table = new Font(980, 981);
        this.canvas.openPack(33);
        canvas.showScreen(467);
        canvas.initInput();
        this.canvas.openPack(34);
        canvas.clearFrame();
        canvas.buildContent();
        canvas.noteRow = canvas.wrapRow(canvas.text(322) + "\n\n" + canvas.text(249), canvas.textFont);
        AppMain.setMode(-1, -1);
        this.screenHeight = 144;
        // The constructor ends in state 5, so reader exists before state 6 calls reader.open.
        this.enterState(5);
    }

    public final void enterState(int n)
    {
        this.pageMode = n;
        switch (n) {
        case 0:
            // There is no break, so state 0 also opens list 0 the way states 1 to 3 open theirs,
            // always with tab 0 and direction 1.
            AppMain.setMode(-1, 1);
        case 1:
        case 2:
        case 3:
            this.openList(n, 0, 1);
            break;
        case 5:
            // Builds the request whose answer is read in state 6
            this.reader = new ScriptReader(this.canvas);
            this.reader.setFont(this.canvas.labelFont);
            this.reader.addEntry(36, 56);
            this.reader.setFont(this.canvas.labelFont);
            this.reader.addEntry(33, 53);
            this.reader.setFont(this.canvas.labelFont);
            this.reader.addEntry(32, 52);
            this.reader.addText(Integer.toString(0));
            this.reader.setFont(this.canvas.labelFont);
            this.reader.addEntry(34, 54);
            this.reader.addText(Integer.toString(1));
            this.reader.setFont(this.canvas.labelFont);
            this.reader.addEntry(34, 54);
            this.reader.finish();
            this.pageIndex = 0;
            return;
        case 6:
            // Indices 0 to 4 fill titles, labels, options and the two rows tabs, which openList
            // reads. After a failed open they keep their earlier values, null before any success.
            // noteRow is replaced either way.
            this.loaded = this.reader.open(3);
            if (this.loaded) {
                AppMain.setMode(0, -1);
                this.titles = this.reader.readStrings(0);
                this.labels = this.reader.readStrings(1);
                this.options = this.reader.readStrings(2);
                this.rows = new String[2][];
                this.rows[0] = this.reader.readStrings(3);
                this.rows[1] = this.reader.readStrings(4);
            }
            else {
                AppMain.setMode(-1, 1);
            }
            this.canvas.noteRow = this.canvas.wrapRow(this.reader.readText(), this.canvas.textFont);
            return;
        default:
            break;
        }
    }

    public final void openList(int mode, int tabIndex, int direction)
    {
        this.mode = mode;
        // Index 3 holds the first item count of lists 1 to 3. List 0 moves the cursor to 4 and
        // reads its count at index 5.
        this.cursor = 3;
        this.scrollPosition = 0;
        this.drawMode = tabIndex;
        this.step = direction;
        switch (mode) {
            case 0:
                this.title = this.canvas.text(305);
                this.messages = this.titles;
                ++this.cursor;
                this.itemLimit = Integer.parseInt(this.messages[this.cursor + 1]);
                int n = 0;
            // Direction 0 skips a first block whose size comes from that count. For count 3, n = 5
            // * 3 + 2 = 17, the second count and pageItem come from indices 21 and 22, and the
            // stride becomes 6.
            if (direction == 0) {
                n = (this.cursor + 1) * this.itemLimit;
                this.itemSize = this.itemLimit;
                n += 2;
                this.itemLimit = Integer.parseInt(this.messages[this.cursor + n]);
                this.pageItem = Integer.parseInt(this.messages[this.cursor + n + 1]);
                ++this.cursor;
            }
            // Each width is the widest entry of its column, with a valueStyle part width as the
            // minimum; the value column also adds a space and text 303. With direction 1 and
            // stride 5, count 3 reads rows at 7, 12 and 17, labels at 8, 13 and 18, and values
            // from 9 and from 10.
            this.valueWidth = maxOf(maxOf(this.widestItem(9 + n, this.itemLimit, 1 + this.cursor), this.widestItem(10 + n, this.itemLimit, 1 + this.cursor)) + AppMain.smallFont.measure(" " + this.canvas.text(303)), this.valueStyle.partWidth(0));
            this.labelWidth = maxOf(this.widestItem(8 + n, this.itemLimit, 1 + this.cursor), this.valueStyle.partWidth(3));
            this.rowWidth = maxOf(this.widestItem(7 + n, this.itemLimit, 1 + this.cursor), this.valueStyle.partWidth(2));
 // Columns are placed leftward from the edge. contentRight 200, valueWidth 50, labelWidth 40 and
 // gap 4 give rowY 146 and rowX 102.
 this.contentRight = this.leftX + this.contentWidth - 6;
 this.rowY = this.contentRight - this.valueWidth - this.gap;
 this.rowX = this.rowY - this.labelWidth - this.gap;
            break;
        case 1:
            this.title = this.canvas.text(306);
            this.messages = this.labels;
 this.minRowWidth = this.valueStyle.partWidth(2);
minLabelWidth = valueStyle.partWidth(1);
            break;
        case 2:
            this.title = this.canvas.text(307);
            this.messages = this.options;
 this.minRowWidth = this.valueStyle.partWidth(3);
 this.minLabelWidth = this.valueStyle.partWidth(1);
            break;
    case 3:
            this.title = this.canvas.text(308);
            this.messages = this.rows[tabIndex];
 this.minRowWidth = this.valueStyle.partWidth(0);
this.minLabelWidth = this.valueStyle.partWidth(1);
            break;
        default:
            break;
        }
        if (mode != 0) {
            int n2 = 0;
            // Lists 1 to 3 use stride 3. Count 4 with direction 1 reads rows at 5, 8, 11 and 14
            // and labels at 6, 9, 12 and 15.
            this.itemLimit = Integer.parseInt(this.messages[this.cursor]);
            int n3 = 0;
            // Direction 0 skips the first block. Count 4 gives n2 = 12, takes the second count and
            // pageItem from indices 16 and 17, and uses stride 4 with columns starting at 19 and
            // 20. messages[3 + n3] is then that second count, so both paths measure itemLimit
            // entries.
            if (direction == 0) {
                n2 = this.cursor * this.itemLimit;
                this.itemSize = this.itemLimit;
                this.itemLimit = Integer.parseInt(this.messages[this.cursor + n2 + 1]);
                this.pageItem = Integer.parseInt(this.messages[this.cursor + n2 + 2]);
                ++this.cursor;
                n3 = n2 + 1;
                n2 += 2;
            }
            this.labelWidth = maxOf(this.widestItem(6 + n2, Integer.parseInt(this.messages[3 + n3]), this.cursor), this.minLabelWidth);
            this.rowWidth = maxOf(this.widestItem(5 + n2, Integer.parseInt(this.messages[3 + n3]), this.cursor), this.minRowWidth);
 this.rowY = this.leftX + this.contentWidth - 6;
this.rowX = this.rowY - this.labelWidth - this.gap;
        }
        // With visibleRows 6, itemLimit 3 gives visibleCount 4. itemLimit 8 gives 5 for list 3,
        // which keeps one row back, and 6 for the other lists.
        if (this.visibleRows - 1 > this.itemLimit) {
            this.visibleCount = this.itemLimit + 1;
        }
        else if (mode == 3) {
            this.visibleCount = this.visibleRows - 1;
        }
        else {
            this.visibleCount = this.visibleRows;
        }
        // Scrolling starts at messages[0] - pageItem and is then pulled back so the window ends at
        // itemLimit. With messages[0] 20, itemLimit 10 and visibleCount 6, pageItem 15 gives 5.
        // pageItem 12 gives 8, and since 12 + 10 < 20 + 5 it becomes 10 - 5 = 5.
        if (direction == 0) {
            this.scrollPosition = Integer.parseInt(this.messages[0]) - this.pageItem;
            if (this.pageItem + this.itemLimit < Integer.parseInt(this.messages[0]) + (this.visibleCount - 1)) {
                this.scrollPosition = this.itemLimit - (this.visibleCount - 1);
            }
        }
        this.hasMore = (Integer.parseInt(this.messages[0]) >= 0 && Integer.parseInt(this.messages[0]) > this.itemLimit);
        // setMode gets 3 for direction 1, 4 for direction 0 or 2, and -1 when hasMore is false.
        AppMain.setMode(this.hasMore ? (3 + Math.abs(1 - direction)) : -1, 1);
    }

    /**
     * With b true the method only asks: it returns whether a step up is possible and changes
     * nothing. With b false it steps when scrollPosition is above 0 and always returns false.
     */
    public final boolean tryScrollUp(boolean b)
    {
        if (b && this.scrollPosition > 0) {
            return true;
        }
        if (this.scrollPosition > 0) {
            --this.scrollPosition;
        }
        return false;
    }

    /**
     * Same contract as tryScrollUp. The window's last row may reach itemLimit, so with itemLimit
     * 10 and visibleCount 6, scrollPosition stops at 5.
     */
    public final boolean tryScrollDown(boolean b)
    {
        if (b && this.scrollPosition + this.visibleCount - 1 < this.itemLimit) {
            return true;
        }
        if (this.scrollPosition + this.visibleCount - 1 < this.itemLimit) {
            ++this.scrollPosition;
        }
        return false;
    }

    // Widest string among count entries starting at first, taking every stride-th entry
    private int widestItem(final int first, final int count, final int stride)
    {
        int maxOf = 0;
        // A count of 0 or less, or a stride of 0, yields 0.
        for (int i = first; i < first + count * stride; i += stride) {
            maxOf = maxOf(this.canvas.textFont.measure(this.messages[i], 0), maxOf);
        }
        return maxOf;
    }

    public static int maxOf(final int n, final int n2)
    {
        if (n > n2) {
            return n;
        }
        return n2;
    }

    /**
     * n and n2 give the strip's position. n3 picks variant 0 or 1, which sets the digit drawn in
     * the left part, the label text id (51 or 53), and whether the help icon may follow.
     */
    public final void paintRow(final Graphics graphics, final int n, final int n2, final int n3)
    {
        final int partWidth = this.buttonStyle.partWidth(2);
        final int partWidth2 = this.buttonStyle.partWidth(0);
        int n4 = 0;
        if (this.drawMode == 1) {
            this.canvas.drawImage(graphics, this.canvas.selectedIconId, -1, n, n2, 6);
        }
        int n5;
        if (n3 == 1) {
            n5 = n + this.canvas.measure(this.canvas.selectedIconId, -1, 0, 0);
        }
        else {
            n5 = n;
        }
        this.buttonStyle.draw(graphics, 2, n5, n2, 6);
        this.table.drawString(graphics, (n3 == 0) ? "1" : "3", n5 + (partWidth >> 1), n2, 3);
        // Part 1 is tiled until it covers extraWidth, so n4 rounds up. extraWidth 25 with a
        // 10-wide part tiles at 0, 10 and 20 and leaves n4 at 30. Part 1 must have a positive
        // width while extraWidth is positive.
        while (n4 < this.extraWidth) {
            this.buttonStyle.draw(graphics, 1, n5 + partWidth + n4, n2, 6);
            n4 += this.buttonStyle.partWidth(1);
        }
        final int n6 = (n3 == 0) ? 51 : 53;
        AppMain.smallFont.drawString(graphics, this.canvas.text(n6), n5 + partWidth + (n4 >> 1), n2, 3);

        this.buttonStyle.draw(graphics, 0, n5 + partWidth + n4, n2, 6);
        if (this.drawMode == 0 && n3 == 0) {
            this.canvas.drawImage(graphics, this.helpIconId, -1, n5 + partWidth + n4 + partWidth2, n2, 6);
        }
        // endX is a width measured from n5, not a position. It always counts the help icon,
        // whether drawn or not, and leaves out the selected-icon offset.
        this.endX = partWidth + n4 + partWidth2 + this.canvas.measure(this.helpIconId, -1, 0, 0);
    }
}
