import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it starts the game's canvas and ends when asked to.
 */
public final class Settings extends MIDlet
{
	/** The app runs while this is true. */
	public static boolean active;

	/** The running MIDlet. */
	public static Settings store;

	private AppMain app;

	protected void startApp()
	{
		if (this.app == null) {
			store = this;
			active = true;
			this.app = new AppMain();
			javax.microedition.lcdui.Display.getDisplay(this).setCurrent(this.app);
			this.app.begin();
			this.app.start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		active = false;
	}

	/** Key 0 ends the app. */
	public final void put(int key, Object value)
	{
		if (key == 0) {
			active = false;
			this.notifyDestroyed();
		}
	}
}
