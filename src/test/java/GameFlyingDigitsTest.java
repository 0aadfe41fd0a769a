import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** PuzzleScreen2 (grid cell 2): digits fly in from both sides. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlyingDigitsTest extends Phone
{
	/** Index 24 (half the pieces) of the patterns of rounds 1-3, 4-6 and 7-10, by difficulty. */
	private static final int[][] TIERS = { { 2, 3, 4 }, { 4, 5, 6 }, { 3, 4, 5 } };
	private static final int[] ROUNDS = { 3, 3, 4 };

	@Test
	public void a_playsTenRoundsOfGrowingPatternsToTheResults() throws Exception
	{
		assertFalse(app.hasRecord(402));
		GameScreen game = startGame(2, 0, 3);
		tap('5');
		int right = 0;
		for (int round = 0; round < 10; round++) {
			waitState(game, 8, 2000);
			// the pieces of the round, all placed at its start: right-hand digits less left-hand ones
			int pieces = 0;
			int sum = 0;
			synchronized (app) {
				for (int[] s : (int[][]) hidden(game, "slots")) {
					pieces += s[0] >= 0 ? 1 : 0;
					sum += s[0] < 0 ? 0 : s[1] == 1 ? s[0] : -s[0];
				}
			}
			assertEquals("round " + round, 2 * TIERS[0][round < 3 ? 0 : round < 6 ? 1 : 2], pieces);
			assertTrue(sum >= 0 && sum <= 9);
			boolean wrong = round % 4 == 1;
			int key = '0' + (sum + (wrong ? 1 : 0)) % 10;
			if (round == 0) {
				// a digit before the answer box shows does nothing
				tap(key);
				Thread.sleep(150);
				assertEquals(8, game.state);
			}
			waitUntil(() -> (Boolean) hidden(game, "showPreview"), 9000);
			tap(key);
			right = marked(game, wrong, right, 1000);
		}
		endsRecorded(game, 2, 10, right);
	}

	@Test
	public void b_table271MeetsTheRulesOfItsScreen() throws Exception
	{
		int[][] t = (int[][]) hidden(startGame(2, 0, 0), "patterns");
		assertEquals(20, t.length);
		int[] patterns = new int[7];
		for (int[] p : t) {
			String row = Arrays.toString(p);
			assertEquals(row, 25, p.length);
			int n = 2 * p[24];
			assertTrue(row, n >= 4 && n <= 12);
			// pairs of delay and side (0 left, 1 right) for each piece, then -1; four lanes a side
			// take two pieces each
			int[] side = new int[2];
			for (int k = 0; k < n; k++) {
				assertTrue(row, p[2 * k] >= 0 && (p[2 * k + 1] == 0 || p[2 * k + 1] == 1));
				side[p[2 * k + 1]]++;
			}
			assertTrue(row, n == 12 || p[2 * n + 1] == -1);
			assertTrue(row, side[0] <= 8 && side[1] <= 8);
			patterns[p[24]]++;
		}
		// a pattern for every round of every tier
		for (int[] tiers : TIERS) {
			for (int i = 0; i < 3; i++) {
				assertTrue("tier " + tiers[i], patterns[tiers[i]] >= ROUNDS[i]);
			}
		}
		synchronized (app) {
			app.go((byte) 9);
		}
	}
}
