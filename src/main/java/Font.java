/*
 * Loads a bitmap font from resources: the glyph strip image, then a widths record whose bytes give
 * the first character, the glyph count, the line height and each glyph's width. Glyphs sit side by
 * side in the strip, so drawing copies one region per character at an offset precomputed from the
 * widths. Measuring and drawing both advance by width plus the signed spacing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font: a strip of glyphs and a widths record (first char, count, line height, widths).
 * The optional third record holds the letter spacing.
 */
public final class Font
{
	public int lineHeight;
	private Image strip;
	private int first;
	private int[] offsets;
	private byte[] widths;
	private int spacing;

	public Font(int image, int widths)
	{
		this(image, widths, -1);
	}

	public Font(int image, int widths, int third)
	{
		byte[] data = BarRenderer.arrayData.readEntry(image);
		this.strip = Image.createImage(data, 0, data.length);
		data = BarRenderer.arrayData.readEntry(widths);
		this.first = data[0] & 0xFF;
		this.lineHeight = data[2] & 0xFF;
		this.widths = new byte[data[1] & 0xFF];
		this.offsets = new int[this.widths.length];
		System.arraycopy(data, 3, this.widths, 0, this.widths.length);
		// offsets[0] stays 0 and each later offset sums the earlier widths, so widths 5, 7, 4 give
		// offsets 0, 5, 12.
		for (int i = 1; i < this.widths.length; i++) {
			this.offsets[i] = this.offsets[i - 1] + (this.widths[i - 1] & 0xFF);
		}
		if (third != -1) {
			// The byte is signed, so the spacing can be negative.
			this.spacing = BarRenderer.arrayData.readEntry(third)[0];
		}
	}

	private int index(char c)
	{
		int i = c - this.first;
		// A character outside the font's range is measured and drawn as the '?' glyph.
		return i < 0 || i >= this.widths.length ? '?' - this.first : i;
	}

	public final int charWidth(char c)
	{
		return (this.widths[this.index(c)] & 0xFF) + this.spacing;
	}

	public final int measure(String s)
	{
		return this.measure(s, 0);
	}

	/** Width of s from index from on. */
	public final int measure(String s, int from)
	{
		int w = 0;
		for (int i = from; i < s.length(); i++) {
			w += this.charWidth(s.charAt(i));
		}
		return w;
	}

	public final void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		this.drawString(g, s, x, y, anchor, false);
	}

	/** bold draws each glyph twice, one pixel apart. */
	public final void drawString(Graphics g, String s, int x, int y, int anchor, boolean bold)
	{
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= this.measure(s) >> 1;
		}
		else if ((anchor & Graphics.RIGHT) != 0) {
			x -= this.measure(s);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= this.lineHeight >> 1;
		}
		else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y -= this.lineHeight;
		}
		for (int i = 0; i < s.length(); i++) {
			int c = this.index(s.charAt(i));
			int w = this.widths[c] & 0xFF;
			// A zero-width glyph draws nothing but still advances x by the spacing.
			if (w > 0) {
				g.drawRegion(this.strip, this.offsets[c], 0, w, this.lineHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
				if (bold) {
					g.drawRegion(this.strip, this.offsets[c], 0, w, this.lineHeight, 0, x + 1, y, Graphics.TOP | Graphics.LEFT);
				}
			}
			x += w + this.spacing;
		}
	}
}
