import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Drawing shared by the screens (label bars, boxes, backdrop, arrows, soft keys) and the music.
 */
public abstract class BaseCanvas extends CanvasBase
{
	/** Soft key labels: string 50 + n, -1 for none. */
	public static int leftSoft = -1;
	public static int rightSoft = -1;

	public static Skin arrowIcons;

	private Image header;
	private boolean headerShown = true;
	private Player player;

	/** Sets the soft key labels; -1 leaves a key blank. */
	public static void setMode(int left, int right)
	{
		leftSoft = left;
		rightSoft = right;
	}

	/**
	 * A centred label bar at y, half of h high but no higher than a label, w wide (-1 for the
	 * screen's width). A selected bar is light, a dimmed one grey; marked adds a dot before the
	 * text.
	 */
	public final void drawText(Graphics g, int y, int h, String s, int w, boolean selected, boolean dimmed)
	{
		this.drawText(g, y, h, s, w, selected, dimmed, false);
	}

	public final void drawText(Graphics g, int y, int h, String s, int w, boolean selected, boolean dimmed, boolean marked)
	{
		AppMain app = (AppMain) this;
		int bar = Math.min(app.itemSkin.dimension(2), h >> 1);
		w = w < 0 ? 236 : w;
		g.setColor(dimmed ? 0x9A9A9A : selected ? 0xFFD23C : 0x3C78C8);
		g.fillRoundRect(120 - (w >> 1), y + 1, w, bar - 2, 10, 10);
		Font font = selected ? AppMain.smallFont : app.textFont;
		int textY = y + (bar - font.lineHeight >> 1);
		font.drawString(g, s, 120, textY, Graphics.HCENTER | Graphics.TOP);
		if (marked) {
			g.setColor(0xFFFFFF);
			g.fillArc(128 - (w >> 1), textY + (font.lineHeight >> 1) - 3, 6, 6, 0, 360);
		}
	}

	/** A box for a hint: kind -1 spans the screen, 0 sits beside the menu icon. */
	public final void drawText(Graphics g, int kind, int x, int y, int w, int h)
	{
		g.setColor(kind == -1 ? 0xFFF6D8 : 0xFFFFFF);
		g.fillRoundRect(x, y, w, h, 12, 12);
		g.setColor(0x3C78C8);
		g.drawRoundRect(x, y, w - 1, h - 1, 12, 12);
	}

	/** A filled box whose x and y follow the anchor. */
	public final void fillRect(Graphics g, int color, int x, int y, int w, int h, int anchor)
	{
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w >> 1;
		}
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public final void setHeader(int id)
	{
		this.header = ((GameCanvas) this).loadImage(id);
	}

	public final void showHeader()
	{
		this.headerShown = true;
	}

	public final void hideHeader()
	{
		this.headerShown = false;
	}

	/** The screen's background, with the header image at the top while it is shown. */
	public final void drawBackdrop(Graphics g)
	{
		g.setColor(0xDCEBFA);
		g.fillRect(0, 0, 240, 320);
		if (this.headerShown && this.header != null) {
			g.drawImage(this.header, 120, 0, Graphics.HCENTER | Graphics.TOP);
		}
	}

	public static void drawArrowUp(Graphics g, int x, int y)
	{
		arrowIcons.draw(g, 0, x, y, 0);
	}

	public static void drawArrowDown(Graphics g, int x, int y)
	{
		arrowIcons.draw(g, 1, x, y, 0);
	}

	/** The soft key labels along the bottom edge. */
	public final void drawSoftKeys(Graphics g)
	{
		Font font = AppMain.smallFont;
		if (leftSoft != -1) {
			font.drawString(g, ((ResourceStrings) this).text(50 + leftSoft), 3, 318, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (rightSoft != -1) {
			font.drawString(g, ((ResourceStrings) this).text(50 + rightSoft), 237, 318, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/** Plays sound record id while sound is on; a player that fails stays silent. */
	public final void playMusic(int id)
	{
		this.refreshCanvas();
		if (((AppMain) this).musicOn) {
			try {
				this.player = Manager.createPlayer(new ByteArrayInputStream(this.readEntry(id)), "audio/x-wav");
				this.player.start();
			}
			catch (Throwable t) {
				this.player = null;
			}
		}
	}

	/** Stops the music. */
	public final void refreshCanvas()
	{
		if (this.player != null) {
			try {
				this.player.close();
			}
			catch (Throwable t) {
			}
			this.player = null;
		}
	}
}
