import javax.microedition.lcdui.Graphics;

/**
 * The statistics screen's progress icon: a ring filled by the days of the stage with a score, of
 * AppMain.DAYS, and their count in the middle. It holds an app slot while it is shown.
 */
public final class ProgressIndicator
{
	public int iconWidth;
	public int iconHeight;
	private AppMain app;

	public ProgressIndicator(AppMain app, int slot)
	{
		this.app = app;
		this.iconWidth = 3 * app.numberFont.lineHeight;
		this.iconHeight = this.iconWidth;
		AppMain.activeSlot = slot;
	}

	public final void drawAt(Graphics g, int x, int y)
	{
		int days = this.app.countRecords();
		int w = this.iconWidth;
		g.setColor(0xBCBCBC);
		g.fillArc(x, y, w, w, 0, 360);
		g.setColor(0x50B450);
		g.fillArc(x, y, w, w, 90, -360 * days / AppMain.DAYS);
		g.setColor(0xFFFFFF);
		g.fillArc(x + 6, y + 6, w - 12, w - 12, 0, 360);
		this.app.numberFont.drawString(g, String.valueOf(days), x + (w >> 1), y + (w >> 1), Graphics.HCENTER | Graphics.VCENTER);
	}

	public final void release(int slot)
	{
		if (AppMain.activeSlot == slot) {
			AppMain.activeSlot = 0;
		}
	}
}
