import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** MemoryScreen (grid cell 14): nine numbers on a 3 by 3 grid, picked smallest first with 1-9. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameGridTest extends Phone
{
	/** The numbers as the grid shows them, 1 top left to 9 bottom right (index 0-8). */
	private static int[] shown(GameScreen game) throws Exception
	{
		synchronized (app) {
			int[] values = (int[]) hidden(game, "cellValues");
			int[] order = (int[]) hidden(game, "cellOrder");
			int[] a = new int[9];
			for (int i = 0; i < 9; i++) {
				a[i] = values[order[i]];
			}
			return a;
		}
	}

	/** The cell (0-8) holding the k-th smallest number. */
	private static int cell(int[] shown, int k)
	{
		int[] sorted = shown.clone();
		Arrays.sort(sorted);
		for (int i = 0; ; i++) {
			if (shown[i] == sorted[k]) {
				return i;
			}
		}
	}

	private static boolean revealed(GameScreen game, int cell) throws Exception
	{
		return ((int[]) hidden(game, "cellRevealed"))[cell] == 0;
	}

	@Test
	public void a_playsTenGridsOneLeftToTimeOutToTheResults() throws Exception
	{
		assertFalse(app.hasRecord(414));
		GameScreen game = startGame(14, 0, 6);
		int[][] tables = (int[][]) hidden(game, "patterns");
		tap('5');
		int right = 0;
		for (int board = 1; board <= 10; board++) {
			waitState(game, 8, 2000);
			int[] shown = shown(game);
			int[] sorted = shown.clone();
			Arrays.sort(sorted);
			// boards 1-4 are the multiples of 1, 2 or 3 (difficulty 0), 5-7 of 4 to 9, 8-10
			// rows of table 274
			int base = sorted[0];
			boolean multiples = true;
			for (int i = 0; i < 9; i++) {
				multiples &= sorted[i] == (i + 1) * base;
			}
			boolean row = false;
			for (int[] t : tables) {
				row |= Arrays.equals(t, sorted);
			}
			assertTrue("board " + board, board <= 4 ? multiples && base <= 3 : board <= 7 ? multiples && base >= 4 : row);
			int picks = 9;
			int time = game.accumulatedTime;
			if (board == 2) {
				// a wrong pick is not revealed and stays marked for 500 ms, keys being ignored
				tap('1' + cell(shown, 8));
				waitUntil(() -> (Integer) hidden(game, "mismatchFlag") != 0, 1000);
				tap('1' + cell(shown, 0));
				Thread.sleep(200);
				assertTrue(!revealed(game, cell(shown, 8)) && !revealed(game, cell(shown, 0)));
				waitUntil(() -> (Integer) hidden(game, "mismatchFlag") == 0, 1000);
			}
			if (board == 3) {
				// left unfinished: it runs out after 10 s and counts wrong
				picks = 3;
			}
			for (int k = 0; k < picks; k++) {
				int c = cell(shown, k);
				tap('1' + c);
				waitUntil(() -> revealed(game, c) || game.state != 8, 1000);
			}
			right = marked(game, board == 3, right, 11000);
			assertTrue(board != 3 || game.accumulatedTime - time >= 10000);
		}
		endsRecorded(game, 14, 10, right);
	}

	@Test
	public void b_theDemoSolvesAGridButNeverScores() throws Exception
	{
		int games = app.totalSum;
		GameScreen game = startGame(14, 1, 7);
		tap('0');
		waitState(game, 3, 1000);
		tap('5');
		waitUntil(() -> app.phase == 1, 1000);
		waitUntil(() -> (Byte) hidden(game, "cellIndex") == 9, 9000);
		for (int c = 0; c < 9; c++) {
			assertTrue(revealed(game, c));
		}
		assertEquals(3, game.state);
		assertEquals(0, game.score);
		tap('5');
		waitState(game, 8, 1000);
		assertEquals(0, game.score);
		synchronized (app) {
			app.go((byte) 9);
		}
		assertEquals(games, app.totalSum);
	}

	@Test
	public void c_table274MeetsTheRulesOfItsScreen() throws Exception
	{
		int[][] t = (int[][]) hidden(startGame(14, 0, 0), "patterns");
		assertEquals(40, t.length);
		for (int[] p : t) {
			// nine numbers that fit a cell, smallest first, none twice
			assertEquals(9, p.length);
			for (int i = 0; i < 9; i++) {
				assertTrue(Arrays.toString(p), p[i] >= 0 && p[i] <= 99 && (i == 0 || p[i] > p[i - 1]));
			}
		}
		synchronized (app) {
			app.go((byte) 9);
		}
	}
}
