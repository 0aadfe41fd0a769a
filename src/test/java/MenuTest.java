/*
 * Drives the menu through Phone's key presses and checks the row code that row() reports after
 * each move, with the cursor, hint text and app fields. The @Before step returns to the main menu,
 * row 200, before every test. Each pick presses DOWN n times and then FIRE, then waits for the
 * expected row. Direct calls into app are made while holding its monitor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests run in name order, so z_quitYesEndsTheApp, which clears Settings.active, comes after every
 * other test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Phone
{
	@Before
	public void mainMenu() throws Exception
	{
		synchronized (app) {
			app.go((byte) 6);
		}
		waitUntil(() -> row() == 200, 2000);
	}

	/** Opens main label n (0 Play, 1 Progress, 2 Online, 3 Options) and waits for its slide. */
	private static void openLabel(int n, int row) throws Exception
	{
		pick(n, row);
		// The wait gives the submenu's slide time to finish before later presses or hint reads.
		Thread.sleep(700);
	}

	private static void pick(int n, int row) throws Exception
	{
		for (int i = 0; i < n; i++) {
			press(DOWN);
		}
		press(FIRE);
		waitUntil(() -> row() == row, 2000);
	}

	/** The hint box's text. */
	private static String hint() throws Exception
	{
		// popupBox is private to MenuScreen, so it is read through reflection.
		java.lang.reflect.Field box = MenuScreen.class.getDeclaredField("popupBox");
		box.setAccessible(true);
		return ((EntryRow) box.get(app.menu)).text;
	}

	@Test
	public void a_labelsSlideTheirSubmenusOpenAndClosedWithTheirHints() throws Exception
	{
		// On the main menu the cursor is on Play and shows hint 86.
		assertEquals(app.text(86), hint());
		openLabel(3, 800);
		assertEquals(app.text(84), hint());
		press(DOWN);
		press(DOWN);
		press(DOWN);
		assertEquals(app.text(93), hint());
		press(SOFT_RIGHT);
		waitUntil(() -> row() == 200, 2000);
		// Back closes the Options submenu, and the cursor stays on the label it opened.
		assertEquals(3, app.menu.cursorIndex);
	}

	@Test
	public void b_helpTopicShowsItsTextAndBackReturnsToTheTopic() throws Exception
	{
		openLabel(3, 800);
		pick(0, 900);
		press(FIRE);
		waitUntil(() -> app.menu == null && app.noteRow != null, 2000);
		assertTrue(app.noteRow.text.startsWith("Welcome to Brain Training"));
		press(SOFT_RIGHT);
		waitUntil(() -> row() == 900, 2000);
	}

	@Test
	public void c_aboutShowsTheVersion() throws Exception
	{
		openLabel(3, 800);
		for (int i = 0; i < 3; i++) {
			press(DOWN);
		}
		press(FIRE);
		waitUntil(() -> app.menu == null && app.noteRow != null, 2000);
		assertTrue(app.noteRow.text.startsWith("Brain Training\n\n1.0.0"));
	}

	@Test
	public void d_soundCanBeTurnedOffAndOn() throws Exception
	{
		openLabel(3, 800);
		pick(1, 1100);
		// The second entry of the sound row, 1100, turns music off and goes back to the Options
		// row, 800.
		pick(1, 800);
		assertFalse(app.musicOn);
		pick(0, 1100);
		pick(0, 800);
		assertTrue(app.musicOn);
	}

	@Test
	public void e_languageIsSavedAndTheMenuComesBack() throws Exception
	{
		openLabel(3, 800);
		pick(2, 1200);
		press(FIRE);
		// After the language changes, the menu may come back at either the main row or the Options
		// row.
		waitUntil(() -> row() == 200 || row() == 800, 2000);
		assertEquals(0, app.loadRecord(1)[0]);
	}

	@Test
	public void f_backAsksToQuitAndNoReturns() throws Exception
	{
		press(SOFT_RIGHT);
		waitUntil(() -> row() == 1000, 2000);
		pick(0, 200);
		assertTrue(Settings.active);
	}

	@Test
	public void g_gridKeepsLockedCellsAndStartsAnUnlockedGame() throws Exception
	{
		openLabel(0, 500);
		pick(0, 400);
		assertEquals(15, app.menu.rowCount);
		press(FIRE);
		// The first grid cell is locked, so FIRE leaves the screen on row 400.
		Thread.sleep(200);
		assertEquals(400, row());
		press(RIGHT);
		pick(0, 600);
		// RIGHT moves to cell 1, whose id is 401, and that cell starts MathPuzzleScreen.
		assertEquals(401, AppMain.selectedId);
		press(FIRE);
		waitUntil(() -> app.game instanceof MathPuzzleScreen, 2000);
	}

	@Test
	public void h_progressRunsOnlyItsStatisticsEntry() throws Exception
	{
		app.recordGameAt(1, 5, 10, System.currentTimeMillis());
		openLabel(1, 300);
		press(FIRE);
		Thread.sleep(200);
		// FIRE on the first progress entry does nothing; only the second opens the statistics.
		assertEquals(300, row());
		press(DOWN);
		press(FIRE);
		waitUntil(() -> app.stats != null, 2000);
	}

	@Test
	public void i_onlineOpensTheRankings() throws Exception
	{
		openLabel(2, 1600);
		press(FIRE);
		waitUntil(() -> app.choice != null, 2000);
	}

	@Test
	public void j_aHeldKeyRepeatsEvery400Milliseconds() throws Exception
	{
		openLabel(3, 800);
		pick(0, 900);
		app.keyPressed(DOWN);
		Thread.sleep(1000);
		app.keyReleased(DOWN);
		Thread.sleep(100);
		// One move comes from the press and two more from the repeats at 400 and 800 ms, so the
		// cursor moves from 0 to 3.
		assertEquals(3, app.menu.cursorIndex);
	}

	@Test
	public void k_aRowKeepsItsCursorInsideAndAMissingCodeCountsAsItsFirst() throws Exception
	{
		synchronized (app) {
			// A code of -5 does not exist, so it counts as offset 0, and a column of 99 is clamped
			// to the row's last cell.
			assertEquals(0, app.menu.findOffset(200, -5));
			app.menu.seekRow(800, 99);
			assertEquals(app.menu.rowCount - 1, app.menu.cursorIndex);
		}
	}

	@Test
	public void z_quitYesEndsTheApp() throws Exception
	{
		press(SOFT_RIGHT);
		waitUntil(() -> row() == 1000, 2000);
		press(DOWN);
		press(FIRE);
		waitUntil(() -> !Settings.active, 2000);
	}
}
