/*
 * Plays through the real menus by key presses: the statistics stay out of reach before any game,
 * then one game is finished with its score forced to 7 of 10, and the statistics show it, draw on
 * the plain backdrop and cycle through five tabs before going back. pick presses DOWN a given
 * number of times and FIRE, waits for the menu row, then pauses 600 ms. tab reads the private
 * state of StatsScreen, whose tabs are 60 to 64.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StatsTest extends Phone
{
	private static void pick(int down, int row) throws Exception
	{
		for (int i = 0; i < down; i++) {
			press(DOWN);
		}
		press(FIRE);
		waitUntil(() -> row() == row, 2000);
		Thread.sleep(600);
	}

	private static int tab() throws Exception
	{
		java.lang.reflect.Field f = StatsScreen.class.getDeclaredField("state");
		f.setAccessible(true);
		return f.getInt(app.stats);
	}

	@Test
	public void aFinishedGameShowsInTheStatisticsWhichReturnToTheMenu() throws Exception
	{
		synchronized (app) {
			app.go((byte) 6);
		}
		waitUntil(() -> row() == 200, 2000);
		// before any game the statistics stay greyed
		pick(1, 300);
		pick(1, 300);
		assertNull(app.stats);
		press(SOFT_RIGHT);
		waitUntil(() -> row() == 200, 2000);
		// the first game of the grid, ended with 7 right of 10
		press(UP);
		pick(0, 500);
		pick(0, 400);
		press(RIGHT);
		pick(0, 600);
		press(FIRE);
		waitUntil(() -> app.game != null, 2000);
		GameScreen game = app.game;
		// Under the app's lock the score is set to 7, showResult(1) is called ten times for ten
		// rounds, and state 10 ends the game, the state endsRecorded waits for.
		synchronized (app) {
			game.score = 7;
			for (int i = 0; i < 10; i++) {
				game.showResult(1);
			}
			game.changeState(10);
		}
		press(FIRE);
		waitUntil(() -> row() == 400, 2000);
		press(SOFT_RIGHT);
		Thread.sleep(600);
		press(SOFT_RIGHT);
		waitUntil(() -> row() == 200, 2000);
		pick(1, 300);
		press(DOWN);
		press(FIRE);
		waitUntil(() -> app.stats != null, 2000);
		int today = app.selectedIndex;
		assertEquals(1, app.totalSum);
		assertEquals(1, app.countRecords());
		// Today's value is 20 plus 60 times the share right, 20 + 60 * 7 / 10 = 62, and the level
		// follows 100 * 7 / 10 * 12 / 100 = 8, as in endsRecorded.
		assertEquals(20 + 60 * 7 / 10, app.cellData[today]);
		assertEquals(8, app.levelOf(1));
		assertEquals(2, app.statusOf(today));
		// the statistics draw on the plain backdrop, and the stage name fits the line above its grade
		Image screen = painted();
		int[] side = new int[1];
		// The pixel at x 1, y 160 lies at the screen's left edge.
		screen.getRGB(side, 0, 1, 1, 160, 1, 1);
		assertEquals(0xDCEBFA, side[0] & 0xFFFFFF);
		assertTrue(AppMain.bigFont.lineHeight <= app.textFont.lineHeight);
		// left and right go round the five tabs
		for (int t = 1; t <= 5; t++) {
			press(RIGHT);
			// t % 5 makes the fifth RIGHT wrap from 64 to 60, and LEFT then wraps back to 64.
			assertEquals(60 + t % 5, tab());
		}
		press(LEFT);
		assertEquals(64, tab());
		press(SOFT_RIGHT);
		waitUntil(() -> row() == 300, 2000);
		assertNotNull(app.loadRecord(2));
	}
}
