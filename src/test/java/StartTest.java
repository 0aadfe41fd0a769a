import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends Phone
{
	@Test
	public void firstRunGoesFromLanguageThroughSoundToTheMainMenu() throws Exception
	{
		assertEquals(240, app.getWidth());
		assertEquals(320, app.getHeight());
		waitUntil(() -> row() == 0, 2000);
		press(FIRE);
		waitUntil(() -> row() == 100, 2000);
		press(FIRE);
		waitUntil(() -> row() == 200, 2000);
		assertEquals("Play", app.menu.argsAt(0)[0]);
	}
}
