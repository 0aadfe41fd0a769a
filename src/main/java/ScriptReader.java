/**
 * Builds the rankings request and reads its answer. The request is the .jad's Rankings-URL with
 * one parameter per entry: l=<list>,<most rows>, then ,<argument> when addText came before it.
 * The answer is UTF-8 lines: the format number, one line per entry (its strings, tab-separated),
 * the message, then "end"; a body without the end line is short.
 */
public final class ScriptReader
{
	private AppMain app;

	/** The request; whole after finish. */
	public String url;

	private StringBuffer query = new StringBuffer();
	private String argument;
	private Font font;
	private Font[] fonts = new Font[8];
	private int count;
	private String[][] lists;
	private String message = "";

	public ScriptReader(AppMain app)
	{
		this.app = app;
	}

	/** The font of the next entry's strings: they are cut to the panel's width in it. */
	public final void setFont(Font font)
	{
		this.font = font;
	}

	/** Asks for list with at most rows rows in each block. */
	public final void addEntry(int list, int rows)
	{
		this.query.append(this.count == 0 ? '?' : '&').append("l=").append(list).append(',').append(rows);
		if (this.argument != null) {
			this.query.append(',').append(this.argument);
			this.argument = null;
		}
		this.fonts[this.count++] = this.font;
	}

	/** The argument of the next entry. */
	public final void addText(String text)
	{
		this.argument = text;
	}

	public final void finish()
	{
		this.url = this.app.attribute("Rankings-URL") + this.query.toString();
	}

	/**
	 * Reads the answer that AppMain holds; false, with a message saying why, when the server was
	 * not reached, answered another code, or the body is short or of another format.
	 */
	public final boolean open(int format)
	{
		int code = this.app.answerCode;
		if (code != 200) {
			this.message = code < 0 ? this.app.text(323) : this.app.text(324) + " (" + code + ").";
			return false;
		}
		String[] lines;
		try {
			lines = split(new String(this.app.answerData == null ? new byte[0] : this.app.answerData, "UTF-8"), '\n');
		}
		catch (java.io.UnsupportedEncodingException e) {
			lines = new String[0];
		}
		if (lines.length < this.count + 3 || !lines[0].equals(Integer.toString(format)) || !lines[this.count + 2].equals("end")) {
			this.message = this.app.text(325);
			return false;
		}
		this.lists = new String[this.count][];
		for (int i = 0; i < this.count; i++) {
			this.lists[i] = split(lines[i + 1], '\t');
			for (int j = 0; j < this.lists[i].length; j++) {
				this.lists[i][j] = fit(this.lists[i][j], this.fonts[i], this.app.panelWidth);
			}
		}
		this.message = lines[this.count + 1];
		return true;
	}

	/** The strings of entry part. */
	public final String[] readStrings(int part)
	{
		return this.lists[part];
	}

	public final String readText()
	{
		return this.message;
	}

	private static String[] split(String s, char c)
	{
		java.util.Vector v = new java.util.Vector();
		int start = 0;
		for (int end; (end = s.indexOf(c, start)) >= 0; start = end + 1) {
			v.addElement(s.substring(start, end));
		}
		v.addElement(s.substring(start));
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	private static String fit(String s, Font font, int width)
	{
		while (font != null && s.length() > 1 && font.measure(s) > width) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}
}
