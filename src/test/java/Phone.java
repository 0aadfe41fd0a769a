import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;

/**
 * Starts the game in MicroEmulator, headless, as the phone does (one run for each test class, in
 * its own JVM), and presses its keys.
 */
public abstract class Phone
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	protected static AppMain app;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		if (app != null) {
			return;
		}
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", "game.jad", "--resizableDevice", "240", "320", "Settings" });
		waitUntil(() -> Settings.store != null && Display.getDisplay(Settings.store).getCurrent() != null, 10000);
		app = (AppMain) Display.getDisplay(Settings.store).getCurrent();
	}

	/** Presses and releases a key (a key code: a digit '0'..'9' or one of the codes above). */
	protected static void press(int keyCode) throws InterruptedException
	{
		app.keyPressed(keyCode);
		Thread.sleep(120);
		app.keyReleased(keyCode);
		Thread.sleep(120);
	}

	protected static void waitUntil(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on row " + row());
			}
			Thread.sleep(20);
		}
	}

	/** The row the menu shows, or -1 without a menu. */
	protected static int row()
	{
		return app.menu == null ? -1 : app.menu.currentAction();
	}
}
