import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Static helpers: tables from resources, random numbers, key digits, text wrapping and the tab
 * bars of the statistics screen.
 */
public final class BarRenderer
{
	/** The resources every table, skin and font is read through. */
	public static CanvasBase arrayData;

	/** A table record: rows and columns as shorts, then the values as ints. */
	public static Object loadArray(CanvasBase data, int id)
	{
		byte[] b = data.readEntry(id);
		int[][] table = new int[CanvasBase.readShort(b, 0)][CanvasBase.readShort(b, 2)];
		int offset = 4;
		for (int r = 0; r < table.length; r++) {
			for (int c = 0; c < table[r].length; c++) {
				table[r][c] = CanvasBase.readInt(b, offset);
				offset += 4;
			}
		}
		return table;
	}

	/** 0 to n - 1 in random order, shuffled passes times. */
	public static Object newArray(int n, int passes, int length)
	{
		int[] a = new int[length];
		for (int i = 0; i < length; i++) {
			a[i] = i % n;
		}
		for (int p = 0; p < passes; p++) {
			for (int i = length - 1; i > 0; i--) {
				int j = randomInt(0, i);
				int t = a[i];
				a[i] = a[j];
				a[j] = t;
			}
		}
		return a;
	}

	/** lo to hi, both included. */
	public static int randomInt(int lo, int hi)
	{
		return lo + (AppMain.random.nextInt() >>> 1) % (hi - lo + 1);
	}

	/** The digit (a char) whose key bit is set, or -1. */
	public static int keyToChar(int keys)
	{
		for (int n = 0; n < 10; n++) {
			if ((keys & 1 << (8 + n)) != 0) {
				return '0' + n;
			}
		}
		return -1;
	}

	/** The keys held now; repeat 1 gives them every frame while held. */
	public static int pollKey(AppMain app, byte repeat)
	{
		return repeat == 1 ? AppCore.keyState : AppMain.pressedKey;
	}

	/**
	 * Splits text into lines no wider than width, breaking at spaces and at '\n'. A word wider
	 * than the width is cut when split is true.
	 */
	public static String[] wrapText(Font font, int width, String text, boolean split)
	{
		Vector lines = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String para = text.substring(start, end);
			while (font.measure(para) > width) {
				int cut = para.length();
				while (cut > 0 && font.measure(para.substring(0, cut)) > width) {
					cut--;
				}
				int space = para.lastIndexOf(' ', cut);
				if (space > 0) {
					cut = space;
				}
				else if (!split || cut == 0) {
					break;
				}
				lines.addElement(para.substring(0, cut));
				para = para.substring(space > 0 ? cut + 1 : cut);
			}
			lines.addElement(para);
			start = end + 1;
		}
		String[] a = new String[lines.size()];
		lines.copyInto(a);
		return a;
	}

	/**
	 * A bar of count equal cells from y down by height, across the screen inside margin. Kind 0
	 * draws the cells with the selected one raised; kind 1 draws the panel under the selected
	 * cell.
	 */
	public static void draw(Graphics g, Skin skin, int count, int selected, int y, int height, int margin, int kind)
	{
		int cell = (240 - 2 * margin) / count;
		if (kind == 0) {
			for (int i = 0; i < count; i++) {
				g.setColor(i == selected ? 0xFFFFFF : 0xD0D0D0);
				g.fillRect(margin + i * cell + 1, y + (i == selected ? 0 : 2), cell - 2, height - (i == selected ? 0 : 2));
			}
			skin.draw(g, 7, margin + selected * cell + (cell >> 1), y + height, Graphics.BOTTOM | Graphics.HCENTER);
		}
		else {
			g.setColor(0xFFFFFF);
			g.fillRect(margin, y, 240 - 2 * margin, height);
		}
	}
}
