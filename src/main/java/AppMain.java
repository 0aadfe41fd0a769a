import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: it holds the current screen (a menu, a game, the statistics, the rankings or
 * a note text), moves between them in go(), and keeps the fonts, skins and figures they share.
 */
public final class AppMain extends GameCanvas
{
	public static final int screenHeight = 320;
	public static Random random = new Random();

	public static Font smallFont;
	public static Font bigFont;
	public static Font currentFont;
	public static Skin bodyFont;
	public Font textFont;
	public Font itemFont;
	public Font accentFont;
	public Font wideFont;
	public Font numberFont;
	public Font labelFont;
	public Skin itemSkin;
	public Skin listSkin;
	public Skin iconSkin;
	public Skin paddingSkin;
	public Skin labelSkin;
	public Skin cellSkin;

	public int panelX = 5;
	public int panelY = 40;
	public int panelWidth = 230;
	public int panelHeight = 256;
	public static int screenPad = 24;

	public int menuIconId;
	public int selectedIconId;
	public int arrowUpId;
	public int arrowDownId;

	/** The screens; the one that is not null runs. */
	public MenuScreen menu;
	public GameScreen game;
	public StatsScreen stats;
	public ChoiceScreen choice;
	public int screenId;

	/** The menu data being read by SequencePlayer.load. */
	public static byte[] pending;
	public static int pendingOffset;

	/** Keys of this frame while busy, the polled keys and the wait before a held key repeats. */
	public static int heldKey;
	public static int keyPressed;
	public static int idleTicks;

	/** The menu history that go(9) resumes. */
	public boolean savedValid;
	public int[] savedIds;
	public int[] savedValues;
	public int[] savedCodes;
	public int savedCount;
	public static byte savedCursor;

	/** The game picked on the grid and its difficulty. */
	public static int selectedId;
	public int targetScreen;
	public int subScreen;
	public int selectedItem;

	public EntryRow noteRow;
	public boolean scrollable;
	public static boolean showExtra;
	public static boolean compactMode;
	public boolean musicOn;
	public boolean locked;
	public boolean dirty;
	public boolean quitRequested;
	public boolean recordChanged;
	public boolean reopen;
	public byte[] pendingRecord;
	public String inputText = "";
	public String appName;

	/**
	 * The record menu 959 (mode 4) keeps or drops: store marker, read back by getData. No screen
	 * of the game opens mode 4 (its go(16) screen is missing), so nothing reaches it.
	 */
	public final AppMain recordStore = this;
	public int marker;

	public AppMain()
	{
		this.setFullScreenMode(true);
		BarRenderer.arrayData = this;
		this.loadResourceMap();
		smallFont = new Font(1007, 1008);
		bigFont = new Font(1009, 1010);
		this.textFont = new Font(1001, 1002);
		this.itemFont = new Font(1003, 1004);
		this.accentFont = new Font(1005, 1006);
		this.numberFont = new Font(1011, 1012);
		this.labelFont = new Font(1013, 1014);
		currentFont = this.textFont;
		bodyFont = new Skin(1024);
		arrowIcons = new Skin(1025);
		this.itemSkin = new Skin(1020);
		this.listSkin = new Skin(1021);
		this.iconSkin = new Skin(1022);
		this.paddingSkin = new Skin(1023);
		this.cellSkin = new Skin(1027);
		this.selectedIconId = this.loadImage(1030, -1, 1, false);
		this.arrowUpId = this.loadImage(1031, -1, 1, false);
		this.arrowDownId = this.loadImage(1032, -1, 1, false);
		this.appName = this.attribute("MIDlet-Name");
		// phones that need an exit entry in the main menu set this in the .jad
		compactMode = this.attribute("Compact-Mode").equals("true");
		this.loadSettings();
	}

	/** The first run shows the language list; every start then asks for sound. */
	public final void begin()
	{
		if (this.loadRecord(1) == null) {
			this.menu = new MenuScreen(this, 0);
			this.menu.reload(0);
		}
		else {
			this.go((byte) 4);
		}
	}

	public final String attribute(String name)
	{
		String value = Settings.store.getAppProperty(name);
		return value == null ? "" : value;
	}

	/** Reads the next byte of the menu data. */
	public static byte readByte()
	{
		return pending[pendingOffset++];
	}

	public static void setFont(Font font)
	{
		currentFont = font;
	}

	public final void updateScreen()
	{
		heldKey = pressedKey;
		if (this.menu != null) {
			this.menu.update();
		}
		else if (this.game != null) {
			this.game.update();
		}
		else if (this.stats != null) {
			this.stats.handleKey(pressedKey);
		}
		else if (this.choice != null) {
			this.updateChoice();
		}
		else if (this.noteRow != null) {
			this.updateNote();
		}
		if (this.quitRequested) {
			this.quitRequested = false;
			this.exit();
		}
	}

	public final synchronized void paint(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		if (this.menu != null) {
			if (this.menu.currentAction() != 400) {
				this.drawBackdrop(g);
			}
			this.menu.paint(g);
		}
		else if (this.game != null) {
			this.game.paint(g);
		}
		else if (this.stats != null) {
			this.drawBackdrop(g);
			this.stats.paint(g);
		}
		else if (this.choice != null) {
			this.paintChoice(g);
		}
		else if (this.noteRow != null) {
			this.drawBackdrop(g);
			this.noteRow.draw(g);
		}
		g.setClip(0, 0, 240, 320);
		this.drawSoftKeys(g);
	}

	/** Ends the app. */
	public final void exit()
	{
		Settings.active = false;
		this.refreshCanvas();
		Settings.store.put(0, null);
	}

	/**
	 * Moves to another screen. 4: the sound question; 6: the main menu; 9: the main menu where the
	 * player left it; 11: the game picked on the grid; 12: the statistics; 15: the rankings; 42:
	 * the note text in noteRow.
	 */
	public final void go(byte target)
	{
		this.menu = null;
		this.game = null;
		this.stats = null;
		this.choice = null;
		switch (target) {
			case 4:
				this.openMenu(1, 100);
				break;
			case 6:
				this.savedValid = false;
				this.openMenu(3, 200);
				break;
			case 9:
				this.openMenu(3, 200);
				break;
			case 11:
				this.startGame();
				break;
			case 12:
				this.stats = new StatsScreen(this);
				break;
			case 15:
				this.choice = new ChoiceScreen(this);
				this.download();
				break;
			case 42:
				setMode(-1, 1);
				break;
		}
	}

	private void openMenu(int mode, int row)
	{
		this.noteRow = null;
		this.menu = new MenuScreen(this, mode);
		this.menu.reload(row);
	}

	/** Back and the up and down keys of the note text. */
	private void updateNote()
	{
		if ((pressedKey & 0x1000A0) != 0) {
			this.go((byte) 9);
		}
		else if ((pressedKey & 0x10002) != 0 && (this.noteRow.lines.length - this.noteRow.firstLine) * this.noteRow.font.lineHeight > this.noteRow.height) {
			this.noteRow.firstLine++;
		}
		else if ((pressedKey & 0x401) != 0 && this.noteRow.firstLine > 0) {
			this.noteRow.firstLine--;
		}
	}

	/** A note text in the panel. */
	public final EntryRow wrapRow(String text, Font font)
	{
		return new EntryRow(font, text, this.panelX + 4, this.panelY, this.panelWidth - 8, this.panelHeight, Graphics.LEFT | Graphics.TOP, true);
	}

	// --- menus ---

	/** The record menu 959 keeps or drops (see recordStore). */
	public final void execute(byte target)
	{
		this.go(target);
	}

	public final byte[] getData()
	{
		return this.loadRecord(this.marker);
	}

	/** Called by MenuScreen before its data loads. */
	public final void reset()
	{
		this.noteRow = null;
		this.scrollable = false;
	}

	/** The key repeat starts anew. */
	public final void resume()
	{
		keyPressed = 0;
		idleTicks = 0;
	}

	public final void refresh()
	{
		this.repaint();
	}

	/** True in a frame in which a key was pressed: the menu acts on it at once. */
	public final boolean isBusy()
	{
		return heldKey != 0;
	}

	/**
	 * clearPopup, clearFocus, beginList, endList and applyLock: MenuScreen calls them around its
	 * screens for what another screen may leave behind (a popup, a focus, the grid's list, a lock
	 * on sound). No screen of this program leaves any of these, so they have nothing to do.
	 */
	public final void clearPopup()
	{
	}

	public final void clearFocus()
	{
	}

	/** Drops the note panel. */
	public final void clearRows()
	{
		this.noteRow = null;
	}

	public final void beginList()
	{
	}

	public final void endList()
	{
	}

	public final void applyLock(int level)
	{
	}

	/** Sound on or off; the music plays only while it is on. */
	public final void setFlag(boolean on)
	{
		this.musicOn = on;
		if (!on) {
			this.refreshCanvas();
		}
	}

	/** Saves the settings: the language picked and sound. */
	public final void commit()
	{
		this.records[2] = new byte[][] { { savedCursor, (byte) (this.musicOn ? 1 : 0) } };
		this.saveRecords(2);
	}

	private void loadSettings()
	{
		byte[] data = this.loadRecord(1);
		if (data != null) {
			savedCursor = data[0];
			this.musicOn = data[1] == 1;
		}
	}

	// --- games: begin ---
	public static int musicId;
	/** The demo's page (turned by the game), its step and its clock. */
	public int phase;
	public static int subState;
	public static long timer;
	/** Where the demo caption goes: 0 over the top band, 1 below a short board, 2 at the bottom. */
	public static int layoutMode;
	/** The pause choice: 0 resume, 1 leave. */
	public int pauseChoice;

	/** The game of the grid cell picked (selectedId is 400 + cell), its difficulty targetScreen. */
	private void startGame()
	{
		byte level = (byte) this.targetScreen;
		switch (selectedId - 400) {
			case 1:
				this.game = new MathPuzzleScreen(this, level);
				break;
			case 2:
				this.game = new PuzzleScreen2(this, level);
				break;
			case 3:
				this.game = new PuzzleScreen(this, level);
				break;
			case 8:
				this.game = new MemoryPatternScreen(this, level);
				break;
			case 14:
				this.game = new MemoryScreen(this, level);
				break;
		}
	}

	/** The host's overlay on a game: the demo caption (state 3) or the pause choice (state 12). */
	public final void paintHud(Graphics g)
	{
		if (this.game == null) {
			return;
		}
		if (this.game.state == 12) {
			bigFont.drawString(g, this.text(296), 120, 100, Graphics.HCENTER | Graphics.TOP);
			this.drawText(g, 140, 72, this.text(297), -1, this.pauseChoice == 0, false);
			this.drawText(g, 190, 72, this.text(298), -1, this.pauseChoice == 1, false);
			return;
		}
		int y = layoutMode == 0 ? 2 : layoutMode == 1 ? 228 : 252;
		this.drawText(g, -1, 4, y, 232, 46);
		this.textFont.drawString(g, this.text(291 + this.phase), 120, y + 6, Graphics.HCENTER | Graphics.TOP);
		smallFont.drawString(g, this.text(299), 120, y + 8 + this.textFont.lineHeight, Graphics.HCENTER | Graphics.TOP);
	}

	/** The pause choice: up and down move, select picks, back resumes. */
	public final void tick()
	{
		if ((pressedKey & 0x1000A0) != 0) {
			this.game.resume();
		}
		else if ((pressedKey & 0x2050) != 0) {
			if (this.pauseChoice == 0) {
				this.game.resume();
			}
			else {
				this.game.leave();
			}
		}
		else if ((pressedKey & 0x10403) != 0) {
			this.pauseChoice ^= 1;
		}
	}

	// --- games: end ---

	// --- progress and statistics: begin ---
	/** Days of a stage of training: the calendar, the series and the bars cover this many. */
	public static final int DAYS = 90;
	public ProgressIndicator progress;
	public static int activeSlot;
	/** Per day of the stage: its score, 20 + 60 x right answers / rounds (0 without a game). */
	public byte[] cellData = new byte[DAYS];
	/** Noon today and noon of the stage's first day (0 before any game), by the phone's clock. */
	public long baseMillis;
	public Calendar baseCal = Calendar.getInstance();
	public long epochMillis;
	/** Today's day of the stage, from 0. */
	public int selectedIndex;
	/** Per day of the stage: games played. */
	public int[] dayValues = new int[DAYS];
	/** The series before day 0: numbers (cells 0-4), attention (5-9) and memory (10-14). */
	public int startRed;
	public int startGreen;
	public int startBlue;
	/** Stage names, the stage (0-6, later ones stay at 6) and per stage the days played before it. */
	public String[] dayNames = new String[7];
	public int todayIndex;
	public int[] dayCounts = new int[7];
	/** Games played in all. */
	public int totalSum;
	public int leadingBlanks;

	/** Per cell: best right answers in percent and highest level played (-1 none). */
	private byte[] bestOf = new byte[15];
	private byte[] topLevel = new byte[15];
	/** Per day: right answers, rounds, and the best percent in each area (-1 none). */
	private int[] dayRight = new int[DAYS];
	private int[] dayRounds = new int[DAYS];
	private byte[][] areaBest = new byte[3][DAYS];
	/** Per area and day: the change of its series. */
	private int[][] deltas = new int[3][DAYS];
	private boolean progressLoaded;

	/** The five cells that have a game; 415 (certificates) has no screen. */
	public final boolean isUnlocked(int id)
	{
		return id == 401 || id == 402 || id == 403 || id == 408 || id == 414;
	}

	/** True while item id's advanced level is greyed: until its basic level has been played. */
	public final boolean isEnabled(int id)
	{
		return !this.hasRecord(id);
	}

	/** Areas not played yet; at 3 (no game at all) the statistics are greyed. */
	public final int itemCount()
	{
		int count = 3;
		for (int area = 0; area < 15; area += 5) {
			for (int cell = area; cell < area + 5; cell++) {
				if (this.hasRecord(400 + cell)) {
					count--;
					break;
				}
			}
		}
		return count;
	}

	/** 1 (empty): no screen saves a test in a slot. */
	public final int slotState(int slot)
	{
		return 1;
	}

	/** Games of a test still to play: none without a test screen. */
	public final int pendingCount()
	{
		return 0;
	}

	/** The highest level played in cell id (0 basic, 1 advanced), -1 before any game. */
	public final byte iconOf(int id)
	{
		this.loadProgress();
		return this.topLevel[id];
	}

	/** Works out the statistics for today. */
	public final void loadResources()
	{
		this.updateProgress(System.currentTimeMillis());
	}

	public final void showScreen(int id)
	{
		this.labelSkin = id == -1 ? null : new Skin(id);
	}

	/** The statistics are silent. */
	public final void initSound()
	{
		this.refreshCanvas();
	}

	/** Back on the right soft key; the key that opened the screen is spent. */
	public final void initInput()
	{
		setMode(-1, 1);
		this.resume();
	}

	/** True once a game of item id (400 + cell) has ended. */
	public final boolean hasRecord(int id)
	{
		return id >= 400 && id < 415 && this.levelOf(id - 400) != -1;
	}

	/** Days of the stage with a score. */
	public final int countRecords()
	{
		return this.countAt(1);
	}

	/** The change on day of series 6 (numbers), 7 (attention) or 8 (memory). */
	public final int deltaOf(int series, int day)
	{
		return this.deltas[series - 6][day];
	}

	/** Days of the stage with at least n games. */
	public final int countAt(int n)
	{
		int days = 0;
		for (int d = 0; d < DAYS; d++) {
			if (this.dayValues[d] >= n) {
				days++;
			}
		}
		return days;
	}

	/** Today's grade (0-12, a frame of the grade skin), or -1 before today's first game. */
	public final int currentIcon()
	{
		if (this.selectedIndex < DAYS && this.cellData[this.selectedIndex] != 0) {
			return (this.cellData[this.selectedIndex] - 20) / 5;
		}
		return -1;
	}

	/**
	 * A day's mark on the calendar: 0, 1 or 2 for three, two or one areas played, 3 for a day
	 * missed, -1 (none) for today before a game and for the days to come.
	 */
	public final int statusOf(int day)
	{
		if (this.epochMillis == 0 || day < 0 || day >= DAYS || day > this.selectedIndex) {
			return -1;
		}
		int areas = 0;
		for (int area = 0; area < 3; area++) {
			if (this.areaBest[area][day] >= 0) {
				areas++;
			}
		}
		if (areas == 0) {
			return day == this.selectedIndex ? -1 : 3;
		}
		return 3 - areas;
	}

	/** The grade (0-12) of cell game's best result, -1 before its first game. */
	public final byte levelOf(int game)
	{
		this.loadProgress();
		return (byte) (this.bestOf[game] < 0 ? -1 : this.bestOf[game] * 12 / 100);
	}

	/** A finished game of grid cell (0-14): right answers, rounds and time (ms); saved at once. */
	public final void recordGame(int cell, int score, int rounds, long timeMs)
	{
		this.recordGameAt(cell, score, rounds, System.currentTimeMillis());
	}

	/**
	 * A game of grid cell (0-14) ended at time when: its right answers and rounds, saved at once.
	 * A game 90 days or more after the stage began starts the next stage.
	 */
	public final void recordGameAt(int cell, int score, int rounds, long when)
	{
		this.loadProgress();
		if (rounds <= 0) {
			return;
		}
		long noon = noonOf(when);
		if (this.epochMillis == 0) {
			this.epochMillis = noon;
		}
		int day = daysBetween(this.epochMillis, noon);
		if (day >= DAYS) {
			int start = this.dayCounts[this.todayIndex] + day;
			if (this.todayIndex < 6) {
				this.todayIndex++;
			}
			this.dayCounts[this.todayIndex] = start;
			this.epochMillis = noon;
			this.clearDays();
			day = 0;
		}
		// a clock set back counts on the stage's first day
		if (day < 0) {
			day = 0;
		}
		int percent = 100 * Math.min(Math.max(score, 0), rounds) / rounds;
		int area = cell / 5;
		if (percent > this.bestOf[cell]) {
			this.bestOf[cell] = (byte) percent;
		}
		if (this.topLevel[cell] < (this.targetScreen > 0 ? 1 : 0)) {
			this.topLevel[cell] = (byte) (this.targetScreen > 0 ? 1 : 0);
		}
		if (percent > this.areaBest[area][day]) {
			this.areaBest[area][day] = (byte) percent;
		}
		this.dayValues[day]++;
		this.dayRight[day] += Math.min(Math.max(score, 0), rounds);
		this.dayRounds[day] += rounds;
		this.totalSum++;
		this.saveState();
	}

	/**
	 * The figures for the day of now: today's day, the scores, and the series, each starting at
	 * its area's first result and losing 5 a day without one, down to 0.
	 */
	public final void updateProgress(long now)
	{
		this.loadProgress();
		this.baseMillis = noonOf(now);
		this.baseCal.setTime(new java.util.Date(this.baseMillis));
		this.selectedIndex = this.epochMillis == 0 ? 0 : Math.max(0, daysBetween(this.epochMillis, this.baseMillis));
		for (int i = 0; i < 7; i++) {
			this.dayNames[i] = this.text(121 + i);
		}
		for (int d = 0; d < DAYS; d++) {
			this.cellData[d] = (byte) (this.dayRounds[d] == 0 ? 0 : 20 + 60 * this.dayRight[d] / this.dayRounds[d]);
		}
		int[] start = new int[3];
		for (int area = 0; area < 3; area++) {
			int value = -1;
			for (int d = 0; d < DAYS && value < 0; d++) {
				value = this.areaBest[area][d];
			}
			start[area] = value = Math.max(value, 0);
			boolean begun = false;
			for (int d = 0; d < DAYS; d++) {
				int next = value;
				if (this.areaBest[area][d] >= 0) {
					next = this.areaBest[area][d];
					begun = true;
				}
				else if (begun) {
					next = Math.max(value - 5, 0);
				}
				this.deltas[area][d] = next - value;
				value = next;
			}
		}
		this.startRed = start[0];
		this.startGreen = start[1];
		this.startBlue = start[2];
	}

	/** Noon of the day of t, so that whole days count the same way as the calendar's. */
	private static long noonOf(long t)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(new java.util.Date(t));
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime().getTime();
	}

	private static int daysBetween(long from, long to)
	{
		return (int) (to / 86400000L - from / 86400000L);
	}

	private void clearDays()
	{
		for (int d = 0; d < DAYS; d++) {
			this.dayValues[d] = 0;
			this.dayRight[d] = 0;
			this.dayRounds[d] = 0;
			for (int area = 0; area < 3; area++) {
				this.areaBest[area][d] = -1;
			}
		}
	}

	/** Saves the progress in store 3 (read back with loadRecord(2)). */
	public final void saveState()
	{
		this.loadProgress();
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		try {
			out.writeLong(this.epochMillis);
			out.writeByte(this.todayIndex);
			for (int i = 0; i < 7; i++) {
				out.writeInt(this.dayCounts[i]);
			}
			out.writeInt(this.totalSum);
			out.write(this.bestOf);
			out.write(this.topLevel);
			for (int d = 0; d < DAYS; d++) {
				out.writeInt(this.dayValues[d]);
				out.writeInt(this.dayRight[d]);
				out.writeInt(this.dayRounds[d]);
			}
			for (int area = 0; area < 3; area++) {
				out.write(this.areaBest[area]);
			}
		}
		catch (java.io.IOException e) {
		}
		this.records[3] = new byte[][] { bytes.toByteArray() };
		this.saveRecords(3);
	}

	/** Reads the saved progress once; without one, nothing has been played. */
	private void loadProgress()
	{
		if (this.progressLoaded) {
			return;
		}
		this.progressLoaded = true;
		this.clearDays();
		for (int cell = 0; cell < 15; cell++) {
			this.bestOf[cell] = -1;
			this.topLevel[cell] = -1;
		}
		byte[] data = this.loadRecord(2);
		if (data == null) {
			return;
		}
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
		try {
			this.epochMillis = in.readLong();
			this.todayIndex = in.readByte();
			for (int i = 0; i < 7; i++) {
				this.dayCounts[i] = in.readInt();
			}
			this.totalSum = in.readInt();
			in.readFully(this.bestOf);
			in.readFully(this.topLevel);
			for (int d = 0; d < DAYS; d++) {
				this.dayValues[d] = in.readInt();
				this.dayRight[d] = in.readInt();
				this.dayRounds[d] = in.readInt();
			}
			for (int area = 0; area < 3; area++) {
				in.readFully(this.areaBest[area]);
			}
		}
		catch (java.io.IOException e) {
		}
	}
	// --- progress and statistics: end ---

	// --- rankings: begin ---
	/** The download: 0 running, 1 answered (answerCode, answerData), 2 read by the rankings. */
	public static int state;
	public boolean paused;
	public DownloadThread activeDownload;
	public int answerCode;
	public byte[] answerData;

	/** A new screen: the music stops and the last note goes. */
	public final void setup()
	{
		this.refreshCanvas();
		this.noteRow = null;
	}

	/** Forgets the last download and its answer. */
	public final void resetPage()
	{
		this.activeDownload = null;
		this.answerCode = 0;
		this.answerData = null;
		ProgressTicker.reset();
	}

	/** The cursor icon that paintRow draws. */
	public final void loadAssets()
	{
		this.selectedIconId = this.loadImage(1030, -1, 1, false);
	}

	/** The pages draw their own top: no header. */
	public final void initLayout()
	{
		this.hideHeader();
	}

	public final void clearFrame()
	{
		clearCaches();
	}

	/** The key that opened the screen does not repeat into it. */
	public final void buildContent()
	{
		this.resume();
	}

	/** Lays out the rankings and fetches the request that their state 5 built. */
	private void download()
	{
		ChoiceScreen c = this.choice;
		c.leftX = this.panelX;
		c.contentWidth = this.panelWidth;
		c.gap = 8;
		c.topY = 4;
		c.rowHeight = this.textFont.lineHeight + 4;
		c.visibleRows = c.screenHeight / c.rowHeight;
		c.extraWidth = ChoiceScreen.maxOf(smallFont.measure(this.text(51)), smallFont.measure(this.text(53)));
		state = 0;
		DownloadThread t = new DownloadThread();
		t.owner = this;
		t.url = c.reader.url;
		this.activeDownload = t;
		t.start();
	}

	/** From the download thread; the next frame reads the answer. */
	public final synchronized void onDownloaded(int code, byte[] data)
	{
		this.answerCode = code;
		this.answerData = data;
		state = 1;
	}

	/** Back leaves at any time; the message then waits for select; the pages take the rest. */
	private void updateChoice()
	{
		ChoiceScreen c = this.choice;
		int keys = pressedKey;
		if (state == 1) {
			state = 2;
			c.enterState(6);
		}
		else if (state == 0) {
			ProgressTicker.tick(2);
		}
		if ((keys & 0x1000A0) != 0) {
			this.activeDownload = null;
			this.go((byte) 9);
		}
		else if (c.pageMode == 6) {
			if (c.loaded && (keys & 0x2050) != 0) {
				c.enterState(0);
			}
		}
		else if (c.pageMode < 4) {
			if ((keys & 0x1004) != 0) {
				c.enterState((c.mode + 3) % 4);
			}
			else if ((keys & 0x4008) != 0) {
				c.enterState((c.mode + 1) % 4);
			}
			else if ((keys & 0x401) != 0) {
				c.tryScrollUp(false);
			}
			else if ((keys & 0x10002) != 0) {
				c.tryScrollDown(false);
			}
			else if ((keys & 0x2050) != 0 && c.hasMore) {
				// Left soft key: the top block or the block round the player.
				c.openList(c.mode, c.drawMode, 1 - c.step);
			}
			else if ((keys & 0xA00) != 0 && (c.mode == 0 || c.mode == 3)) {
				// Keys 1 and 3: the page's two tabs.
				c.openList(c.mode, (keys & 0x200) != 0 ? 0 : 1, c.step);
			}
		}
	}

	/**
	 * The note while the rankings wait or failed; else the tabs, the title, a heading for each
	 * measured column, the rows from scrollPosition, the buttons of the two tabs after the last
	 * item (pages 0 and 3) and the scroll arrows.
	 */
	private void paintChoice(Graphics g)
	{
		ChoiceScreen c = this.choice;
		this.drawBackdrop(g);
		if (c.pageMode > 3) {
			this.noteRow.draw(g);
			if (state == 0) {
				ProgressTicker.draw(g, 120, 270);
			}
			return;
		}
		for (int m = 0; m < 4; m++) {
			c.tabStyle.draw(g, m == c.mode ? c.rightIcons[m] : c.leftIcons[m], 30 + 60 * m, c.topY, Graphics.HCENTER | Graphics.TOP);
		}
		int y = c.topY + c.tabStyle.dimension(0) + 2;
		this.drawText(g, y, this.itemSkin.dimension(2) << 1, c.title, -1, true, false);
		y += this.itemSkin.dimension(2) + 2;
		String[] s = c.messages;
		// Items of the block shown: state 0 has five fields, the others three; the second block one more.
		int stride = c.mode == 0 ? c.cursor + 1 : c.cursor;
		int first = c.mode == 0 ? 6 : 4;
		if (c.step == 0) {
			first += (stride - 1) * c.itemSize + 2;
		}
		int count = Integer.parseInt(s[first - 2 + c.step]);
		int[] right = { c.rowX, c.rowY, c.contentRight };
		int[] frames = { new int[] { 2, 2, 3, 0 }[c.mode], c.mode == 0 ? 3 : 1, 0 };
		for (int k = 0; k < (c.mode == 0 ? 3 : 2); k++) {
			c.valueStyle.draw(g, frames[k], right[k], y, Graphics.RIGHT | Graphics.TOP);
			smallFont.drawString(g, s[1 + k + (k == 2 ? c.drawMode : 0)], right[k] - 2, y + (c.valueStyle.dimension(0) >> 1), Graphics.RIGHT | Graphics.VCENTER);
		}
		y += c.valueStyle.dimension(0) + 2;
		if (c.tryScrollUp(true)) {
			drawArrowUp(g, 120 - (arrowIcons.partWidth(0) >> 1), y);
		}
		y += arrowIcons.dimension(0) + 2;
		String unit = " " + this.text(303);
		for (int r = 0; r < c.visibleCount; r++) {
			int i = c.scrollPosition + r;
			int mid = y + r * c.rowHeight + (c.rowHeight >> 1);
			if (i < count) {
				int at = first + i * stride;
				if (c.step == 0 && "1".equals(s[at + stride - 1])) {
					g.setColor(0xFFD23C);
					g.fillRect(c.leftX, mid - (c.rowHeight >> 1), c.contentWidth, c.rowHeight);
				}
				g.setClip(c.leftX, 0, c.rowX - c.rowWidth - c.gap - c.leftX, 320);
				this.textFont.drawString(g, s[at], c.leftX + 4, mid, Graphics.LEFT | Graphics.VCENTER);
				g.setClip(0, 0, 240, 320);
				this.textFont.drawString(g, s[at + 1], c.rowX, mid, Graphics.RIGHT | Graphics.VCENTER);
				this.textFont.drawString(g, s[at + 2], c.rowY, mid, Graphics.RIGHT | Graphics.VCENTER);
				if (c.mode == 0) {
					this.textFont.drawString(g, s[at + 3 + c.drawMode], c.contentRight - smallFont.measure(unit), mid, Graphics.RIGHT | Graphics.VCENTER);
					smallFont.drawString(g, unit, c.contentRight, mid, Graphics.RIGHT | Graphics.VCENTER);
				}
			}
			else if (c.mode == 0 || c.mode == 3) {
				c.paintRow(g, c.leftX + 4, mid, 0);
				c.paintRow(g, c.leftX + 4 + c.endX + c.gap, mid, 1);
			}
		}
		if (c.tryScrollDown(true)) {
			drawArrowDown(g, 120 - (arrowIcons.partWidth(1) >> 1), y + c.visibleCount * c.rowHeight + 2);
		}
	}
	// --- rankings: end ---
}
