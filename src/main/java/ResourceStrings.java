/**
 * The strings by id, read from record 0: a count, then one UTF string per id.
 */
public abstract class ResourceStrings extends BaseLayer
{
	private static String[] strings;

	public final String text(int id)
	{
		if (strings == null) {
			byte[] data = this.readEntry(0);
			strings = new String[CanvasBase.readShort(data, 0)];
			try {
				java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data, 2, data.length - 2));
				for (int i = 0; i < strings.length; i++) {
					strings[i] = in.readUTF();
				}
			}
			catch (java.io.IOException e) {
			}
		}
		return id >= 0 && id < strings.length && strings[id] != null ? strings[id] : "";
	}

	/** Reads the strings again, after the language changed. */
	public final void prepare()
	{
		strings = null;
	}
}
