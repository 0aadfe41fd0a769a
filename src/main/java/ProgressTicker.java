import javax.microedition.lcdui.Graphics;

/**
 * The turning mark of a running download: DownloadThread ticks it as data arrives, the rankings
 * screen every frame while it waits. One lap is 100 ticks.
 */
public final class ProgressTicker
{
	public static volatile int ticks;

	public static void tick(int amount)
	{
		ticks = (ticks + amount) % 100;
	}

	public static void reset()
	{
		ticks = 0;
	}

	/** Eight dots round x, y; the lit one follows the ticks. */
	public static void draw(Graphics g, int x, int y)
	{
		int lit = ticks * 8 / 100;
		for (int i = 0; i < 8; i++) {
			g.setColor(i == lit ? 0xFF8C00 : 0x3C78C8);
			int a = i * 45;
			int dx = (a % 180 == 0 ? 10 : a % 90 == 0 ? 0 : 7) * (a > 90 && a < 270 ? -1 : 1);
			int dy = (a % 180 == 90 ? 10 : a % 180 == 0 ? 0 : 7) * (a > 180 ? 1 : -1);
			g.fillArc(x + dx - 2, y + dy - 2, 5, 5, 0, 360);
		}
	}
}
