import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** PuzzleScreen (grid cell 3): fifty sums, answers of one or two digits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFiftySumsTest extends Phone
{
	/** The sum as it reads (a flag puts a decimal point before the operand's last digit), or -1000 when it is not whole. */
	private static int value(int[] s)
	{
		int a = s[3] == 1 ? s[0] : 10 * s[0];
		int b = s[4] == 1 ? s[2] : 10 * s[2];
		int n = s[1] == 0 ? a + b : s[1] == 1 ? a - b : s[1] == 2 ? a * b : a;
		int d = s[1] < 2 ? 10 : s[1] == 2 ? 100 : b;
		return d != 0 && n % d == 0 ? n / d : -1000;
	}

	/** The sum that problem i (0-49) of game plays. */
	private static int[] sum(GameScreen game, int i) throws Exception
	{
		synchronized (app) {
			return ((int[][]) hidden(game, "problemTable"))[((int[][]) hidden(game, "problemData"))[i][0]];
		}
	}

	@Test
	public void a_theDemoTypesTheAnswersButTheGameStartsFromNothing() throws Exception
	{
		int games = app.totalSum;
		GameScreen game = startGame(3, 0, 1);
		// each visit to the demo shifts the board by 0 to 3 px from where initGame put it
		int base = (Integer) hidden(game, "columnOffset");
		for (int i = 0; i < 8; i++) {
			tap('0');
			waitState(game, 3, 1000);
			tap(SOFT_RIGHT);
			waitState(game, 0, 1000);
			int shift = (Integer) hidden(game, "columnOffset") - base;
			assertTrue("visit " + i + ": " + shift, shift >= 0 && shift <= 3);
		}
		tap('0');
		waitState(game, 3, 1000);
		// the demo types the answer of the first sum, right
		waitUntil(() -> ((int[]) hidden(game, "rowStates"))[1] == 1, 3000);
		tap('5');
		waitUntil(() -> app.phase == 1, 1000);
		tap('5');
		waitState(game, 8, 1000);
		assertEquals(0, game.score);
		assertEquals(0, hidden(game, "problemIndex"));
		assertEquals(2, ((int[]) hidden(game, "rowStates"))[1]);
		synchronized (app) {
			app.go((byte) 9);
		}
		assertEquals(games, app.totalSum);
	}

	@Test
	public void b_eachDifficultyPlaysItsPools() throws Exception
	{
		// table rows 0-59, 60-139 and 140-199; difficulty 0 plays 25 of the first and 25 of the
		// second, 1 25 of the second and 25 of the third, 2 fifty of the second
		int[][] pools = { { 0, 60, 60, 140 }, { 60, 140, 140, 200 }, { 60, 140, 60, 140 } };
		for (int d = 0; d < 3; d++) {
			GameScreen game = startGame(3, d, d);
			tap('5');
			waitState(game, 8, 2000);
			int[][] data = (int[][]) hidden(game, "problemData");
			boolean[] seen = new boolean[200];
			for (int i = 0; i < 50; i++) {
				int row = data[i][0];
				int pool = i < 25 ? 0 : 2;
				assertTrue(d + ": " + i + " " + row, row >= pools[d][pool] && row < pools[d][pool + 1] && !seen[row]);
				seen[row] = true;
			}
		}
		synchronized (app) {
			app.go((byte) 9);
		}
	}

	@Test
	public void c_playsFiftySumsToTheResults() throws Exception
	{
		assertFalse(app.hasRecord(403));
		GameScreen game = startGame(3, 1, 5);
		tap('5');
		int right = 0;
		for (int i = 0; i < 50; i++) {
			int n = i;
			waitUntil(() -> game.state == 8 && (Integer) hidden(game, "problemIndex") == n, 3000);
			int a = value(sum(game, i));
			// every fifth sum wrong in its first digit, which fails at once; the next but one wrong
			// in its second digit (or right, with a single digit)
			boolean wrong = i % 5 == 1 || i % 5 == 3 && a >= 10;
			if (a >= 10) {
				tap('0' + (a / 10 + (i % 5 == 1 ? 1 : 0)) % 10);
				if (i % 5 != 1) {
					waitUntil(() -> ((int[][]) hidden(game, "digitsEntered"))[n][0] == a / 10, 1000);
					assertEquals(8, game.state);
					tap('0' + (a + (wrong ? 1 : 0)) % 10);
				}
			}
			else {
				tap('0' + (a + (wrong ? 1 : 0)) % 10);
			}
			waitUntil(() -> game.state != 8, 1000);
			right += wrong ? 0 : 1;
			assertEquals("sum " + i + " = " + a, right, game.score);
		}
		endsRecorded(game, 3, 50, right);
	}

	@Test
	public void d_table272MeetsTheRulesOfItsScreen() throws Exception
	{
		int[][] t = (int[][]) hidden(startGame(3, 0, 0), "problemTable");
		assertEquals(200, t.length);
		for (int[] s : t) {
			String row = Arrays.toString(s);
			assertEquals(row, 5, s.length);
			assertTrue(row, s[0] >= 0 && s[2] >= 0 && s[1] >= 0 && s[1] <= 3 && s[3] >= 0 && s[3] <= 1 && s[4] >= 0 && s[4] <= 1);
			// a decimal point goes before the second of two digits (or "0." before one)
			assertTrue(row, (s[3] == 0 || s[0] < 100) && (s[4] == 0 || s[2] < 100));
			// the game divides by ten once for + and - with either flag, and once per flag for *
			// and /: right only with both operands of + and - alike and no decimal divisor
			assertTrue(row, s[1] > 1 || s[3] == s[4]);
			assertTrue(row, s[1] < 3 || s[4] == 0);
			assertTrue(row, value(s) >= 0 && value(s) <= 99);
		}
		synchronized (app) {
			app.go((byte) 9);
		}
	}
}
