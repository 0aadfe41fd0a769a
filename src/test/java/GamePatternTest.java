import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** MemoryPatternScreen (grid cell 8): the pattern shown, then found among four with the arrows. */
public class GamePatternTest extends Phone
{
	/** The arrows toward the slots 0 (left), 1 (right), 2 (up) and 3 (down). */
	private static final int[] ARROWS = { LEFT, RIGHT, UP, DOWN };

	private static void pick(GameScreen game, int slot) throws Exception
	{
		tap(ARROWS[slot]);
		waitUntil(() -> ((Integer) hidden(game, "revealedMask") & 1 << slot) != 0 || game.state != 8, 1000);
	}

	/** The left and right slots' plain ground (0xB4D2F0) lies as far left of the centre as right of it. */
	private static void slotsMirrorEachOther(GameScreen game) throws Exception
	{
		Image screen = painted();
		int centre = (Integer) hidden(game, "clipX") + ((Integer) hidden(game, "clipWidth") >> 1);
		// the side tiles' row above their edge, below their marks and beside the centre tile
		int[] row = new int[240];
		screen.getRGB(row, 0, 240, 0, (Integer) hidden(game, "clipY") + ((Integer) hidden(game, "clipHeight") >> 1) + 18, 240, 1);
		int first = -1, last = -1;
		for (int x = 0; x < 240; x++) {
			if ((row[x] & 0xFFFFFF) == 0xB4D2F0) {
				first = first < 0 ? x : first;
				last = x;
			}
		}
		assertEquals(centre - first, last + 1 - centre);
	}

	@Test
	public void playsEightRoundsOfOneThenTwoPatternsToTheResults() throws Exception
	{
		assertFalse(app.hasRecord(408));
		GameScreen game = startGame(8, 0, 4);
		tap('5');
		int right = 0;
		for (int round = 1; round <= 8; round++) {
			waitState(game, 8, 6000);
			int first = (Integer) hidden(game, "firstIndex");
			int second = (Integer) hidden(game, "secondIndex");
			// one pattern in the first three rounds (roundCount > 2 as the code counts), then two
			assertEquals("round " + round, round <= 3 ? 1 : 2, hidden(game, "shownCount"));
			int[][] slots = (int[][]) hidden(game, "patterns");
			if (round == 1) {
				slotsMirrorEachOther(game);
			}
			for (int i = 0; i < 4; i++) {
				for (int j = i + 1; j < 4; j++) {
					assertFalse(Arrays.equals(slots[i], slots[j]));
				}
			}
			int other = 0;
			while (other == first || other == second) {
				other++;
			}
			// right in rounds 1, 3, 4, 5 (the two in either order) and 8 (a slot picked again
			// does nothing); a wrong slot fails at once in rounds 2 and 6, a wrong second in 7
			boolean wrong = round == 2 || round == 6 || round == 7;
			pick(game, round == 5 ? second : round == 2 || round == 6 ? other : first);
			if (round == 8) {
				pick(game, first);
				Thread.sleep(150);
				assertEquals(8, game.state);
			}
			if (round >= 4 && round != 6) {
				assertEquals(8, game.state);
				pick(game, round == 5 ? first : round == 7 ? other : second);
			}
			right = marked(game, wrong, right, 1000);
		}
		endsRecorded(game, 8, 8, right);
	}
}
