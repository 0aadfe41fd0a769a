/*
 * Checks the statistics rules directly on new AppMain objects built over a deleted progress store,
 * with no key presses. recordGameAt stores a game at a chosen time, and updateProgress recomputes
 * the day number from a given clock. StatsScreen is built on the same object and switched to a tab
 * with setState, then its private fields are read by reflection. Times come from at(), which fixes
 * minute 30 in the local calendar, so day counts follow calendar dates rather than spans of 24
 * hours.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the statistics rest on, each on a new app over an empty progress store. */
public class StatsRulesTest extends Phone
{
	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000), used to place games whole days before now.
	 */
	private static final long DAY = 86400000L;

	private static AppMain fresh()
	{
		try {
			// Deleting the BRRS3 store before constructing gives each app empty progress; the
			// exception RMS throws when no such store exists is ignored.
			RecordStore.deleteRecordStore("BRRS3");
		}
		catch (Exception e) {
		}
		return new AppMain();
	}

	private static long at(int year, int month, int day, int hour)
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		// Calendar months count from 0, hence month - 1; clear() first drops the seconds and
		// milliseconds of the current time, so equal arguments give equal times.
		c.set(year, month - 1, day, hour, 30);
		return c.getTime().getTime();
	}

	private static Object field(Object o, String name) throws Exception
	{
		// Unlike hidden(), this looks only in the object's own class and takes no lock on the
		// running app.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static int day(AppMain phone, long now)
	{
		// After updateProgress, selectedIndex is the day number since the first game, that game's
		// day being 0.
		phone.updateProgress(now);
		return phone.selectedIndex;
	}

	@Test
	public void daysCountByDateAcrossMonthsYearsLeapDaysAndStages()
	{
		AppMain phone = fresh();
		phone.recordGameAt(1, 5, 10, at(2023, 12, 31, 23));
		// The first game is at 23:30 on 31 December, and an hour later, on 1 January, is already
		// day 1: days change at midnight. Then 31 January is 31, 29 February 31 + 29 = 60, and 1
		// March 61.
		assertEquals(1, day(phone, at(2024, 1, 1, 0)));
		assertEquals(31, day(phone, at(2024, 1, 31, 12)));
		assertEquals(60, day(phone, at(2024, 2, 29, 23)));
		assertEquals(61, day(phone, at(2024, 3, 1, 0)));
		phone.recordGameAt(8, 5, 10, at(2024, 2, 29, 0));
		assertEquals(1, phone.dayValues[60]);
		assertEquals(2, phone.countRecords());
		// day 90 starts stage 2; its first day is day 91 since the first game
		phone.recordGameAt(14, 5, 10, at(2024, 3, 30, 8));
		// 30 March is day 31 + 29 + 30 = 90 since the first game, so the day counter restarts at
		// 0, todayIndex becomes 1 and dayCounts[1] keeps the 90.
		assertEquals(0, day(phone, at(2024, 3, 30, 20)));
		assertEquals(1, phone.todayIndex);
		assertEquals(90, phone.dayCounts[1]);
		assertEquals(1, phone.countRecords());
		assertEquals(3, phone.totalSum);
		AppMain plain = fresh();
		plain.recordGameAt(1, 5, 10, at(2022, 12, 31, 12));
		// In a year without 29 February the same span from 31 December to 1 March is 31 + 28 + 1 =
		// 60 days, one fewer than in 2024.
		assertEquals(60, day(plain, at(2023, 3, 1, 12)));
	}

	@Test
	public void seriesLoseFiveADayDownToZeroAndTheChartScaleFollowsThePage() throws Exception
	{
		AppMain phone = fresh();
		long now = System.currentTimeMillis();
		phone.recordGameAt(1, 1, 10, now - 9 * DAY);
		phone.recordGameAt(14, 8, 10, now - 9 * DAY);
		phone.recordGameAt(14, 7, 10, now - DAY);
		StatsScreen stats = new StatsScreen(phone);
		stats.setState(61);
		// Scores 1, 8 and 7 show as 10, 80 and 70 and then lose 5 each following day: red is at 0
		// after two days and stays there, and blue rises again to 70 with the later game.
		assertArrayEquals(new int[] { 10, 10, 5, 0, 0, 0, 0, 0, 0, 0, 0 }, (int[]) field(stats, "redSeries"));
		assertArrayEquals(new int[] { 80, 80, 75, 70, 65, 60, 55, 50, 45, 70, 65 }, (int[]) field(stats, "blueSeries"));
		assertArrayEquals(new int[11], (int[]) field(stats, "greenSeries"));
		// the last page opens, scaled from its first point: (50 - 25) / 10 * 10
		assertEquals(7, field(stats, "chartOffset"));
		assertEquals(20, field(stats, "chartBase"));
		// Key 0x1 turns back to offset 0 and 0x2 forward to offset 7 again, and each turn
		// recomputes chartBase.
		stats.handleKey(0x1);
		assertEquals(0, field(stats, "chartOffset"));
		// the first page is scaled from its own first point too: (80 - 25) / 10 * 10
		assertEquals(50, field(stats, "chartBase"));
		stats.handleKey(0x2);
		assertEquals(7, field(stats, "chartOffset"));
		AppMain low = fresh();
		low.recordGameAt(8, 1, 10, now);
		stats = new StatsScreen(low);
		stats.setState(61);
		// A single value of 10 gives (10 - 25) / 10 * 10 = -10, and the base is held at 0.
		assertEquals(0, field(stats, "chartBase"));
	}

	@Test
	public void leapFebruaryShowsItsTwentyNinthAndEachGameOnItsOwnDay() throws Exception
	{
		AppMain phone = fresh();
		phone.recordGameAt(1, 5, 10, at(2024, 2, 10, 12));
		phone.recordGameAt(8, 5, 10, at(2024, 2, 29, 12));
		StatsScreen stats = new StatsScreen(phone);
		stats.setState(62);
		while ((Integer) field(stats, "year") * 12 + (Integer) field(stats, "month") > 2024 * 12 + 1) {
			stats.handleKey(0x1);
		}
		Image img = Image.createImage(240, 320);
		stats.paint(img.getGraphics());
		int[] rgb = new int[240 * 320];
		img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		// one area played: the red mark, centred on its weekday's column (Saturday the 10th,
		// Thursday the 29th)
		int colW = 10 * (Integer) field(stats, "contentW") / 75;
		int left = (Integer) field(stats, "contentX") + (colW >> 2);
		int[] columns = new int[7];
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) == 0xDC5050) {
				columns[(i % 240 - left) / colW]++;
			}
		}
		// With Monday in column 0, Thursday is column 4 and Saturday 6, and each mark has 64 red
		// pixels.
		assertArrayEquals(new int[] { 0, 0, 0, 0, 64, 0, 64 }, columns);
	}

	@Test
	public void progressAndSettingsComeBackAfterARestart()
	{
		AppMain phone = fresh();
		long now = System.currentTimeMillis();
		// targetScreen is the difficulty, as startGame sets it; the first game is recorded at 1
		// and the two later ones at 0.
		phone.targetScreen = 1;
		phone.recordGameAt(8, 6, 8, now - 2 * DAY);
		phone.targetScreen = 0;
		phone.recordGameAt(1, 9, 10, now);
		phone.recordGameAt(14, 3, 10, now);
		phone.musicOn = true;
		// savedCursor is static, so it is saved as 0 and then set to 5: reading 0 on the new app
		// shows that it came back from the store.
		AppMain.savedCursor = 0;
		phone.commit();
		AppMain.savedCursor = 5;
		AppMain again = new AppMain();
		assertTrue(again.musicOn);
		assertEquals(0, AppMain.savedCursor);
		phone.updateProgress(now);
		again.updateProgress(now);
		assertEquals(phone.epochMillis, again.epochMillis);
		assertEquals(3, again.totalSum);
		assertArrayEquals(phone.cellData, again.cellData);
		assertArrayEquals(phone.dayValues, again.dayValues);
		assertArrayEquals(phone.dayCounts, again.dayCounts);
		assertEquals(phone.startGreen, again.startGreen);
		// Today is two days after the first game, so its day number is 2.
		assertEquals(2, again.selectedIndex);
		for (int cell = 0; cell < 15; cell++) {
			assertEquals(phone.levelOf(cell), again.levelOf(cell));
			assertEquals(phone.iconOf(cell), again.iconOf(cell));
		}
		for (int d = 0; d < 3; d++) {
			assertEquals(phone.statusOf(d), again.statusOf(d));
			assertEquals(phone.deltaOf(7, d), again.deltaOf(7, d));
		}
		assertEquals(1, again.iconOf(8));
		assertEquals(1, again.statusOf(2));
		// a store saved with no entries reads back as no data
		again.records[4] = new byte[][] { null };
		assertTrue(again.saveRecords(4));
		assertNull(again.loadRecord(3));
	}

	@Test
	public void menusGreyWhatNeedsAGameFirst()
	{
		AppMain phone = fresh();
		// Before any game three items show and entry 401 is enabled; after one game on cell 1 two
		// show, 401 is disabled, 414 stays enabled and cell 1's icon goes from -1 to 0.
		assertEquals(3, phone.itemCount());
		assertTrue(phone.isEnabled(401));
		assertEquals(-1, phone.iconOf(1));
		phone.recordGameAt(1, 5, 10, System.currentTimeMillis());
		assertEquals(2, phone.itemCount());
		assertFalse(phone.isEnabled(401));
		assertTrue(phone.isEnabled(414));
		assertEquals(0, phone.iconOf(1));
		assertFalse(phone.isUnlocked(404));
		assertFalse(phone.isUnlocked(415));
	}
}
