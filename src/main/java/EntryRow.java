import javax.microedition.lcdui.Graphics;

/**
 * A block of text wrapped to a box and drawn with a Font. The anchor places the block in the box
 * (Graphics anchors; VCENTER centres it vertically). With option set, lines below the box are not
 * drawn.
 */
public final class EntryRow
{
	public Font font;
	public String text;
	public int x;
	public int y;
	public int width;
	public int height;
	public int anchor;
	public boolean option;
	public String[] lines;
	public int firstLine;

	public EntryRow(Font font, String text, int x, int y, int width, int height, int anchor)
	{
		this(font, text, x, y, width, height, anchor, false);
	}

	public EntryRow(Font font, String text, int x, int y, int width, int height, int anchor, boolean option)
	{
		this.setText(font, text, x, y, width, height, anchor, true, option, false);
	}

	/**
	 * wrap false keeps the text's own lines; keepScroll keeps the first shown line.
	 */
	public final void setText(Font font, String text, int x, int y, int width, int height, int anchor, boolean wrap, boolean option, boolean keepScroll)
	{
		this.font = font;
		this.text = text;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.anchor = anchor;
		this.option = option;
		this.lines = BarRenderer.wrapText(font, wrap ? width : Integer.MAX_VALUE, text, true);
		if (!keepScroll) {
			this.firstLine = 0;
		}
	}

	/** Height of the wrapped text. */
	public final int measure()
	{
		return this.lines.length * this.font.lineHeight;
	}

	/** Moves the box's top edge. */
	public final void setOffset(int top)
	{
		this.y = top;
	}

	public final void draw(Graphics g)
	{
		int lineY = this.y;
		int shown = this.lines.length - this.firstLine;
		if (this.option && shown * this.font.lineHeight > this.height) {
			shown = this.height / this.font.lineHeight;
		}
		if ((this.anchor & Graphics.VCENTER) != 0) {
			lineY += this.height - shown * this.font.lineHeight >> 1;
		}
		else if ((this.anchor & Graphics.BOTTOM) != 0) {
			lineY += this.height - shown * this.font.lineHeight;
		}
		int lineX = this.x;
		int h = Graphics.LEFT;
		if ((this.anchor & Graphics.HCENTER) != 0) {
			lineX += this.width >> 1;
			h = Graphics.HCENTER;
		}
		else if ((this.anchor & Graphics.RIGHT) != 0) {
			lineX += this.width;
			h = Graphics.RIGHT;
		}
		for (int i = this.firstLine; i < this.firstLine + shown; i++) {
			this.font.drawString(g, this.lines[i], lineX, lineY, h | Graphics.TOP);
			lineY += this.font.lineHeight;
		}
	}
}
