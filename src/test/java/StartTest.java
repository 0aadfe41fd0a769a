/*
 * Tests run in name order, so the first-run rows, 0 for language and 100 for sound, are passed to
 * reach the main menu at row 200 before the second test switches on compact mode, where the menu
 * grows to five rows and its added entry ends the app.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends Phone
{
	@Test
	public void a_firstRunGoesFromLanguageThroughSoundToTheMainMenu() throws Exception
	{
		assertEquals(240, app.getWidth());
		assertEquals(320, app.getHeight());
		waitUntil(() -> row() == 0, 2000);
		press(FIRE);
		waitUntil(() -> row() == 100, 2000);
		press(FIRE);
		waitUntil(() -> row() == 200, 2000);
		assertEquals("Play", app.menu.argsAt(0)[0]);
		assertEquals(4, app.menu.rowCount);
	}

	@Test
	public void b_compactModeKeepsTheExitEntryThatEndsTheApp() throws Exception
	{
		AppMain.compactMode = true;
		synchronized (app) {
			app.go((byte) 6);
		}
		waitUntil(() -> row() == 200 && app.menu.rowCount == 5, 2000);
		press(UP);
		press(FIRE);
		waitUntil(() -> !Settings.active, 2000);
	}
}
