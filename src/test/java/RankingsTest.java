/*
 * Drives the online rankings screen of the shared headless app against a local Python server
 * script, started in each test on the port taken from the app's Rankings-URL attribute. startStub
 * builds the command line, starts the process and polls the port until it accepts a connection.
 * stopStub, run after each test, kills the process and waits until the port is closed. toMenu puts
 * the app back at the main menu before each test, and open() enters the rankings and waits for
 * pageMode 6, reached on an answer or a failure. The static stub field is the one piece of state
 * these helpers share.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The online rankings against the stand-in server of stubs/, started on the .jad's port. */
public class RankingsTest extends Phone
{
	/**
	 * The running server process, or null when none is started; stopStub checks it after every
	 * test.
	 */
	private static Process stub;

	private static void startStub(String... args) throws Exception
	{
		// Four fixed words come first (interpreter, script, --port and the port number), and any
		// extra arguments such as "--status 503" are copied after them, so cmd has args.length + 4
		// entries.
		String[] cmd = new String[args.length + 4];
		cmd[0] = "python3";
		cmd[1] = "stubs/rankings_server.py";
		cmd[2] = "--port";
		cmd[3] = Integer.toString(port());
		System.arraycopy(args, 0, cmd, 4, args.length);
		// The server's output goes to the test's console; the wait on the port, rather than on
		// process start, keeps the app from connecting before the script listens.
		stub = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
		waitUntil(() -> listening(), 10000);
	}

	@After
	public void stopStub() throws Exception
	{
		// failuresShowWhyAndBackStillWorks also calls stopStub by hand, so the null check and the
		// reset to null keep the later @After run from destroying the same process twice.
		if (stub != null) {
			stub.destroy();
			stub.waitFor();
			stub = null;
			// The next test starts a server on the same port and probes it with listening(), which
			// would succeed against the old one if this wait were left out.
			waitUntil(() -> !listening(), 5000);
		}
	}

	/** Each test starts at the main menu. */
	@Before
	public void toMenu()
	{
		synchronized (app) {
			app.go((byte) 6);
		}
	}

	private static int port() throws Exception
	{
		// Both the app and the server take the port from this one attribute, so they always agree
		// on it.
		return new URL(app.attribute("Rankings-URL")).getPort();
	}

	private static boolean listening() throws Exception
	{
		// A successful connect is the only sign of a listening server; try-with-resources closes
		// the socket at once, and any IOException, such as a refused connection, counts as not
		// listening.
		try (Socket s = new Socket("localhost", port())) {
			return true;
		}
		catch (java.io.IOException e) {
			return false;
		}
	}

	/** Opens the rankings as menu entry 1600 does and waits for the answer or the failure. */
	private static ChoiceScreen open() throws Exception
	{
		synchronized (app) {
			// The lock keeps the screen switch from landing in the middle of a frame.
			app.go((byte) 15);
		}
		waitUntil(() -> app.choice != null && app.choice.pageMode == 6, 10000);
		return app.choice;
	}

	@Test
	public void theReadAheadStreamCountsWhatItSkips() throws Exception
	{
		// Each byte holds its own index (mod 256), so reads show the position: skipping 3 and then
		// reading gives 3, the rest skipped is 3000 - 4 = 2996, and the end of the stream then
		// reads -1.
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		ReadAheadStream in = new ReadAheadStream(new java.io.ByteArrayInputStream(data));
		assertEquals(3, in.skip(3));
		assertEquals(3, in.read());
		assertEquals(2996, in.skip(Long.MAX_VALUE));
		assertEquals(-1, in.read());
	}

	@Test
	public void rankingsOpenFromTheMenuShowTheirPagesAndGoBack() throws Exception
	{
		startStub();
		press(DOWN);
		press(DOWN);
		// FIRE is pressed at most five times, stopping as soon as app.choice appears.
		for (int i = 0; i < 5 && app.choice == null; i++) {
			press(FIRE);
		}
		ChoiceScreen c = app.choice;
		assertEquals(app.attribute("Rankings-URL") + "?l=36,56&l=33,53&l=32,52&l=34,54,0&l=34,54,1", c.reader.url);
		waitUntil(() -> c.pageMode == 6, 10000);
		assertTrue(c.loaded);
		assertTrue(app.noteRow.text.startsWith("Rankings of "));
		// SOFT_LEFT turns to the first page's second block, whose seventh message is a player name
		// sent by the server; SOFT_RIGHT then leaves the rankings for menu row 1600.
		press(SOFT_LEFT);
		assertEquals("Top players", c.title);
		assertEquals("Mia", c.messages[6]);
		press(RIGHT);
		assertEquals("Games", c.title);
		press(SOFT_RIGHT);
		assertEquals(null, app.choice);
		assertEquals(1600, row());
	}

	@Test
	public void failuresShowWhyAndBackStillWorks() throws Exception
	{
		// The first case starts no server at all, since the loop skips startStub when i is 0; the
		// others start one with status 503 or with --cut 60, and each expects its own text, the
		// second with the status appended.
		String[][] cases = { {}, { "--status", "503" }, { "--cut", "60" } };
		String[] messages = { app.text(323), app.text(324) + " (503).", app.text(325) };
		for (int i = 0; i < cases.length; i++) {
			if (i > 0) {
				startStub(cases[i]);
			}
			ChoiceScreen c = open();
			assertFalse(c.loaded);
			assertEquals(messages[i], app.noteRow.text);
			assertEquals(-1, AppMain.leftSoft);
			assertEquals(1, AppMain.rightSoft);
			// Painting once checks that the failure screen draws without throwing.
			painted();
			press(SOFT_RIGHT);
			assertEquals(null, app.choice);
			assertEquals(200, row());
			// The loop starts a server for each case, so it stops it and goes back to the menu
			// itself, as @After and @Before run only once per test.
			stopStub();
			toMenu();
		}
	}

	@Test
	public void listsShowEveryItemPlusOneRowUpToTheirPage() throws Exception
	{
		startStub();
		ChoiceScreen c = open();
		press(FIRE);
		// Items per page 10, 5, 6 and 8 with seven rows: state 3 keeps one row for its buttons.
		int[] shown = { 7, 6, 7, 6 };
		// Each RIGHT turns to the next of the four pages; after the fourth it wraps to page 0, and
		// LEFT from page 0 wraps to page 3.
		for (int m = 0; m < 4; m++) {
			assertEquals(m, c.mode);
			assertEquals(7, c.visibleRows);
			assertEquals(shown[m], c.visibleCount);
			assertTrue(c.hasMore);
			assertEquals(3, AppMain.leftSoft);
			painted();
			press(RIGHT);
		}
		assertEquals(0, c.mode);
		press(LEFT);
		assertEquals(3, c.mode);
		press('3');
		assertEquals(1, c.drawMode);
		assertEquals("120", c.messages[5]);
		press('1');
		assertEquals("30", c.messages[5]);
	}

	@Test
	public void columnsFitTheirWidestStringsFromTheRightEdge() throws Exception
	{
		startStub();
		ChoiceScreen c = open();
		press(FIRE);
		Font f = app.textFont;
		// The width of a space plus text 303; each value must fit valueWidth together with it.
		int unit = AppMain.smallFont.measure(" " + app.text(303));
		for (int view = 0; view < 2; view++) {
			// Columns are placed right to left: the value column ends 6 pixels inside the
			// content's right edge, and each next column ends its own width plus the gap further
			// left.
			assertEquals(c.leftX + c.contentWidth - 6, c.contentRight);
			assertEquals(c.contentRight - c.valueWidth - c.gap, c.rowY);
			assertEquals(c.rowY - c.labelWidth - c.gap, c.rowX);
			// Each row takes cursor + 1 messages; the first view's rows start at message 6 and the
			// second view's after the first block, at 8 + 5 * itemSize, with the row count two
			// places before, shifted by step.
			int stride = c.cursor + 1;
			int first = view == 0 ? 6 : 8 + 5 * c.itemSize;
			int count = Integer.parseInt(c.messages[first - 2 + c.step]);
			assertEquals(view == 0 ? 10 : 7, count);
			for (int i = first; i < first + count * stride; i += stride) {
				assertTrue(f.measure(c.messages[i + 1]) <= c.rowWidth);
				assertTrue(f.measure(c.messages[i + 2]) <= c.labelWidth);
				assertTrue(f.measure(c.messages[i + 4]) + unit <= c.valueWidth);
			}
			assertTrue(c.rowX - c.rowWidth - c.gap - c.leftX >= f.measure("Noah"));
			press(SOFT_LEFT);
		}
		// Pages 1 to 3 have two number columns, the last at the right edge.
		press(RIGHT);
		assertEquals(c.leftX + c.contentWidth - 6, c.rowY);
		assertEquals(c.rowY - c.labelWidth - c.gap, c.rowX);
		assertEquals(3, c.cursor);
		assertEquals("Quick Sums", c.messages[4]);
	}

	@Test
	public void scrollingStopsAtTheEndsAndTheSecondBlockOpensAtThePlayer() throws Exception
	{
		startStub();
		ChoiceScreen c = open();
		press(FIRE);
		assertFalse(c.tryScrollUp(true));
		for (int i = 0; i < 6; i++) {
			press(DOWN);
		}
		// Ten items and the button row in a window of seven: the start stops at 10 - 6.
		assertEquals(4, c.scrollPosition);
		assertFalse(c.tryScrollDown(true));
		assertTrue(c.tryScrollUp(true));
		painted();
		for (int i = 0; i < 6; i++) {
			press(UP);
		}
		assertEquals(0, c.scrollPosition);
		// Round the player (fourth of seven): opened at the player, clamped to keep the window full.
		press(SOFT_LEFT);
		assertEquals(0, c.step);
		assertEquals(4, AppMain.leftSoft);
		assertEquals(1, c.scrollPosition);
		// In this block each item takes six messages, so the fourth item, index 3, starts 18 after
		// the block's start.
		assertEquals("You", c.messages[8 + 5 * c.itemSize + 6 * 3]);
		press(SOFT_LEFT);
		assertEquals(1, c.step);
		assertEquals(0, c.scrollPosition);
		// Page 1's second block is short: it opens at its top.
		press(RIGHT);
		press(SOFT_LEFT);
		assertEquals(0, c.scrollPosition);
		assertEquals(4, c.visibleCount);
		assertFalse(c.tryScrollDown(true));
	}
}
