import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image slots: an image record is loaded once into a slot and then measured and drawn by slot.
 * An image may hold several equal frames side by side.
 */
public abstract class GameCanvas extends ResourceStrings
{
	private static Image[] images = new Image[32];
	private static int[] imageIds = new int[32];
	private static int[] frameCounts = new int[32];
	private static boolean[] temporary = new boolean[32];

	/**
	 * Loads image record id into slot (-1 for the slot that already holds it, or the first free
	 * one), cut into frames; clearCaches frees a temporary image. Returns the slot.
	 */
	public final int loadImage(int id, int slot, int frames, boolean temporary)
	{
		if (slot == -1) {
			for (int i = 0; i < images.length; i++) {
				if (images[i] != null && imageIds[i] == id) {
					return i;
				}
			}
			for (slot = 0; images[slot] != null; slot++);
		}
		images[slot] = this.loadImage(id);
		imageIds[slot] = id;
		frameCounts[slot] = frames;
		GameCanvas.temporary[slot] = temporary;
		return slot;
	}

	public final Image loadImage(int id)
	{
		byte[] data = this.readEntry(id);
		return Image.createImage(data, 0, data.length);
	}

	/** Width (what 0) or height (what 1) of a frame, or of the whole image for frame -1, plus pad. */
	public final int measure(int slot, int frame, int pad, int what)
	{
		Image img = images[slot];
		if (what == 1) {
			return img.getHeight() + pad;
		}
		return (frame == -1 ? img.getWidth() : img.getWidth() / frameCounts[slot]) + pad;
	}

	public final void drawImage(Graphics g, int slot, int frame, int x, int y, int anchor)
	{
		Image img = images[slot];
		if (frame == -1) {
			g.drawImage(img, x, y, anchor);
		}
		else {
			int w = img.getWidth() / frameCounts[slot];
			g.drawRegion(img, frame * w, 0, w, img.getHeight(), 0, x, y, anchor);
		}
	}

	/** Frees the slots of the temporary images. */
	public static void clearCaches()
	{
		for (int i = 0; i < images.length; i++) {
			if (temporary[i]) {
				images[i] = null;
			}
		}
	}
}
