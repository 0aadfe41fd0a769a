import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** MathPuzzleScreen (grid cell 1), and the pause choice that every game shares. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMathTest extends Phone
{
	/** The bits of column 9 that the easy, middle and hard rounds ask for, by difficulty. */
	private static final int[][] TIERS = { { 9, 10, 12 }, { 10, 18, 20 }, { 9, 10, 20 } };

	/** a op b (0 +, 1 -, 2 *, 3 /), or -1000 where a division leaves a remainder. */
	private static int apply(int a, int op, int b)
	{
		switch (op) {
			case 0:
				return a + b;
			case 1:
				return a - b;
			case 2:
				return a * b;
			default:
				return b != 0 && a % b == 0 ? a / b : -1000;
		}
	}

	/** The number missing from the middle row (0-99): -1 without one, -2 with several. */
	private static int missing(int[] p)
	{
		int x = -1;
		for (int v = 0; v < 100; v++) {
			if (apply(v, p[0], p[1]) == p[2]) {
				x = x == -1 ? v : -2;
			}
		}
		return x;
	}

	/** The number for the last box: down the left side, then along the bottom row if there is one. */
	private static int answer(int[] p)
	{
		int y = apply(p[3], p[4], missing(p));
		return (p[9] & 0x10) != 0 ? apply(y, p[7], p[8]) : y;
	}

	private static int[] problem(GameScreen game) throws Exception
	{
		synchronized (app) {
			return ((int[][]) hidden(game, "problems"))[(Integer) hidden(game, "problemIndex")];
		}
	}

	@Test
	public void a_pauseKeepsTheRoundAndScoreAndLeavingRecordsNothing() throws Exception
	{
		int games = app.totalSum;
		GameScreen game = startGame(1, 0, 1);
		tap('5');
		waitState(game, 8, 2000);
		tap('0' + answer(problem(game)));
		waitUntil(() -> game.score == 1, 1000);
		waitState(game, 8, 2000);
		int[] p = problem(game);
		tap(SOFT_RIGHT);
		waitState(game, 12, 1000);
		int time = game.frameTime;
		Thread.sleep(500);
		assertEquals(time, game.frameTime);
		tap(SOFT_RIGHT);
		waitState(game, 8, 1000);
		assertSame(p, problem(game));
		assertEquals(1, game.score);
		tap('0' + answer(p));
		waitUntil(() -> game.score == 2, 1000);
		waitState(game, 8, 2000);
		tap(SOFT_RIGHT);
		waitState(game, 12, 1000);
		tap(DOWN);
		waitUntil(() -> app.pauseChoice == 1, 1000);
		tap(FIRE);
		waitUntil(() -> app.game == null && row() == 200, 2000);
		assertEquals(games, app.totalSum);
		assertFalse(app.hasRecord(401));
	}

	@Test
	public void b_playsTenPuzzlesOfRisingTiersToTheResults() throws Exception
	{
		GameScreen game = startGame(1, 1, 2);
		tap('5');
		int right = 0;
		for (int round = 0; round < 10; round++) {
			waitState(game, 8, 2000);
			int[] p = problem(game);
			int tier = TIERS[1][round < 4 ? 0 : round < 7 ? 1 : 2];
			assertEquals("round " + round, tier, p[9] & tier);
			boolean wrong = round % 3 == 2;
			tap('0' + (answer(p) + (wrong ? 1 : 0)) % 10);
			right = marked(game, wrong, right, 1000);
		}
		endsRecorded(game, 1, 10, right);
	}

	@Test
	public void c_table270MeetsTheRulesOfItsScreen() throws Exception
	{
		int[][] t = (int[][]) hidden(startGame(1, 0, 0), "problems");
		assertEquals(210, t.length);
		for (int[] p : t) {
			String row = Arrays.toString(p);
			assertEquals(row, 10, p.length);
			assertTrue(row, p[0] >= 0 && p[0] <= 3 && p[4] >= 0 && p[4] <= 3 && p[7] >= 0 && p[7] <= 3);
			// one tier bit (0-2) and one layout bit (3: two rows, 4: a bottom row too)
			assertEquals(row, 1, Integer.bitCount(p[9] & 7));
			assertEquals(row, 1, Integer.bitCount(p[9] & 0x18));
			assertEquals(row, 0, p[9] & ~0x1F);
			// the game works the bottom row's operator and number in even where it draws none
			assertTrue(row, (p[9] & 0x10) != 0 || p[7] == 0 && p[8] == 0);
			assertTrue(row, missing(p) >= 0);
			int y = apply(p[3], p[4], missing(p));
			assertTrue(row, y >= 0 && y <= 99);
			assertTrue(row, answer(p) >= 0 && answer(p) <= 9);
		}
		// every tier of every difficulty has a problem for each of its rounds
		for (int[] tiers : TIERS) {
			for (int tier : tiers) {
				int n = 0;
				for (int[] p : t) {
					n += (p[9] & tier) == tier ? 1 : 0;
				}
				assertTrue("tier " + tier, n >= 4);
			}
		}
		synchronized (app) {
			app.go((byte) 9);
		}
	}
}
