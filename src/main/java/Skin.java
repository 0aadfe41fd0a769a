import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image. The record holds a frame count, then x, y, width and height of each
 * frame as shorts, then the PNG that holds them.
 */
public final class Skin
{
	public int[] dims;
	private short[] frames;
	private Image image;

	public Skin(int id)
	{
		byte[] data = BarRenderer.arrayData.readEntry(id);
		int count = data[0] & 0xFF;
		this.frames = new short[count * 4];
		for (int i = 0; i < this.frames.length; i++) {
			this.frames[i] = CanvasBase.readShort(data, 1 + 2 * i);
		}
		int offset = 1 + 8 * count;
		this.image = Image.createImage(data, offset, data.length - offset);
		this.dims = new int[] { this.frames[0], this.frames[1], this.frames[2], this.frames[3] };
	}

	public final int partWidth(int frame)
	{
		return this.frames[frame * 4 + 2];
	}

	public final int dimension(int frame)
	{
		return this.frames[frame * 4 + 3];
	}

	public final void draw(Graphics g, int frame, int x, int y, int anchor)
	{
		int i = frame * 4;
		g.drawRegion(this.image, this.frames[i], this.frames[i + 1], this.frames[i + 2], this.frames[i + 3], 0, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}
}
