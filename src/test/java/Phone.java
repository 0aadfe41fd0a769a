import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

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

	/** Presses and releases a key (a key code: a digit '0'..'9' or one of the codes above), held until a frame has taken it, so that two presses never meet in one frame. */
	protected static void press(int keyCode) throws Exception
	{
		app.keyPressed(keyCode);
		waitUntil(() -> (Integer) hidden(app, "keyLatch") == 0, 2000);
		Thread.sleep(120);
		app.keyReleased(keyCode);
		Thread.sleep(120);
	}

	/** Checks condition between frames (under the app's lock), so that a frame's changes are seen whole. */
	protected static void waitUntil(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on row " + row());
			}
			Thread.sleep(20);
		}
	}

	private static boolean holds(java.util.concurrent.Callable<Boolean> condition) throws Exception
	{
		synchronized (app == null ? Phone.class : app) {
			return condition.call();
		}
	}

	/** The screen as the app paints it between frames. */
	protected static Image painted()
	{
		Image screen = Image.createImage(240, 320);
		synchronized (app) {
			app.paint(screen.getGraphics());
		}
		return screen;
	}

	/** The row the menu shows, or -1 without a menu. */
	protected static int row()
	{
		return app.menu == null ? -1 : app.menu.currentAction();
	}

	/** Starts the game of grid cell (selectedId 400 + cell) at difficulty as the grid does, its random numbers seeded. */
	protected static GameScreen startGame(int cell, int difficulty, long seed)
	{
		synchronized (app) {
			AppMain.random.setSeed(seed);
			AppMain.selectedId = 400 + cell;
			app.targetScreen = difficulty;
			app.go((byte) 11);
			return app.game;
		}
	}

	/** Presses and releases a key at once: the game reads it in its next frame. */
	protected static void tap(int keyCode)
	{
		app.keyPressed(keyCode);
		app.keyReleased(keyCode);
	}

	protected static void waitState(GameScreen game, int state, long millis) throws Exception
	{
		try {
			waitUntil(() -> game.state == state, millis);
		}
		catch (AssertionError e) {
			throw new AssertionError("game in state " + game.state + ", not " + state);
		}
	}

	/** A field that a game keeps to itself. */
	protected static Object hidden(Object o, String name) throws Exception
	{
		Class c = o.getClass();
		while (true) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				synchronized (app) {
					return f.get(o);
				}
			}
			catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null) {
					throw e;
				}
			}
		}
	}

	/** Waits for the results of rounds with right answers, checks the record, and goes back to the menu. */
	protected static void endsRecorded(GameScreen game, int cell, int rounds, int right) throws Exception
	{
		waitState(game, 10, 3000);
		org.junit.Assert.assertEquals(rounds, hidden(game, "rounds"));
		org.junit.Assert.assertTrue(app.hasRecord(400 + cell));
		org.junit.Assert.assertEquals(100 * right / rounds * 12 / 100, app.levelOf(cell));
		tap('5');
		waitUntil(() -> app.game == null && row() == 200, 2000);
	}

	/** Waits for the answer's mark (wrong or right) and checks the score; returns the right answers. */
	protected static int marked(GameScreen game, boolean wrong, int right, long millis) throws Exception
	{
		waitUntil(() -> game.state != 8, millis);
		org.junit.Assert.assertEquals(wrong ? 0 : 1, game.resultFlag);
		right += wrong ? 0 : 1;
		org.junit.Assert.assertEquals(right, game.score);
		return right;
	}
}
