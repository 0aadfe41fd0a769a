import javax.microedition.lcdui.Graphics;

/**
 * The base of the five games. It runs the states they share: 0 intro (instructions and title; 5
 * or fire plays, 0 shows the demo), 3 demo (pages in host.phase, turned by 5, drawn with the
 * host's overlay; after the last page the game starts), 4 new game, 5 round, 8 answer, 6 result,
 * 9 scroll, 10 end (results shown and recorded, 5 goes back to the menu) and 12 pause (back in a
 * round; the host runs the choice: resume or leave). Back in the intro leaves, in the demo returns
 * to the intro.
 * The round timer: setTimer sets the duration, refreshPage starts it unless it runs, update adds
 * the frame delta and sets fired when it runs out. Every state change stops it.
 */
public abstract class GameScreen
{
	/** Pages of the demo. */
	public static final int DEMO_PAGES = 2;
	/** Height of the band at the top that drawHud fills. */
	public static final int HUD_HEIGHT = 40;

	protected AppMain host;
	/** Instructions text and game title. */
	protected String background;
	protected String overlay;
	/** 1 for games played with digit keys, 5 for the arrow keys (the intro's key hint). */
	protected int styleId;
	protected int score;
	protected int roundLimit;
	protected long timeLimit;
	protected int totalTime;
	/** The play area below the HUD, set by setMode. */
	protected int clipX;
	protected int clipY;
	protected int clipWidth;
	protected int clipHeight;
	protected int state;
	/** Where the result mark goes: the middle of the play area. */
	protected int pointerX;
	protected int pointerY;
	/** 1 right, 0 wrong or timed out. */
	protected int resultFlag;
	/** Milliseconds on the current timer, its duration, and whether it ran out. */
	protected int frameTime;
	protected long targetTime;
	protected boolean fired;
	protected int accumulatedTime;
	protected byte difficulty;
	protected int idleTime;
	/** True while the pause choice shows. */
	protected boolean paused;
	/** Height of the soft key strip at the bottom. */
	protected int margin = 20;

	private boolean running;
	private int hudMode = 2;
	private int rounds;
	private int pausedState;
	private int gameCell;
	private Skin marks;
	private EntryRow page;

	public GameScreen(AppMain host, byte difficulty)
	{
		this.host = host;
		this.difficulty = difficulty;
		this.gameCell = AppMain.selectedId - 400;
		this.marks = new Skin(950);
	}

	/** Drops what the game holds; the subclasses add theirs. */
	protected void release()
	{
		this.host.refreshCanvas();
		this.marks = null;
		this.page = null;
	}

	/** Clears the figures of a game; the subclass then sets its own and enters state 0. */
	protected void initGame()
	{
		this.score = 0;
		this.rounds = 0;
		this.accumulatedTime = 0;
		this.idleTime = 0;
		this.frameTime = 0;
		this.running = false;
		this.fired = false;
		this.paused = false;
		this.setMode(2, 1);
	}

	protected void changeState(int s)
	{
		if (s == 12) {
			// the paused state stays as it is, timer included, and resume returns to it
			this.pausedState = this.state;
			this.state = 12;
			this.paused = true;
			this.host.pauseChoice = 0;
			AppMain.setMode(0, 1);
			return;
		}
		this.state = s;
		this.running = false;
		this.fired = false;
		switch (s) {
			case 0:
				AppMain.setMode(0, 1);
				break;
			case 3:
				this.host.phase = 0;
				AppMain.subState = 0;
				AppMain.timer = 0;
				AppMain.layoutMode = 0;
				AppMain.setMode(0, 1);
				break;
			case 4:
				this.score = 0;
				this.rounds = 0;
				this.accumulatedTime = 0;
				this.idleTime = 0;
				AppMain.setMode(-1, 1);
				this.host.playMusic(AppMain.musicId);
				break;
			case 10:
				AppMain.setMode(0, -1);
				// a game not started from the grid (no cell picked) is not recorded
				if (this.gameCell >= 0 && this.gameCell < 15) {
					this.host.recordGame(this.gameCell, this.score, this.rounds, this.accumulatedTime);
				}
				break;
			default:
				break;
		}
	}

	/** Back from the pause choice to the state it interrupted. */
	public final void resume()
	{
		this.state = this.pausedState;
		this.paused = false;
		AppMain.setMode(-1, 1);
	}

	/** Ends the game without a result and opens the menu. */
	public final void leave()
	{
		this.release();
		this.host.go((byte) 9);
	}

	/**
	 * Sets the HUD mode (2 shows the score, 3 the problems done) and the play area: the screen
	 * between the HUD and the soft keys, 80 pixels shorter when full is 0 (room for an answer box
	 * below it).
	 */
	protected void setMode(int mode, int full)
	{
		this.hudMode = mode;
		this.clipX = 0;
		this.clipY = HUD_HEIGHT;
		this.clipWidth = 240;
		this.clipHeight = AppMain.screenHeight - this.margin - HUD_HEIGHT - (full == 1 ? 0 : 80);
		this.pointerX = this.clipX + (this.clipWidth >> 1);
		this.pointerY = this.clipY + (this.clipHeight >> 1);
	}

	protected void setTimer(long time)
	{
		this.targetTime = time;
	}

	/** Starts the timer from 0; a running timer goes on. */
	protected void refreshPage()
	{
		if (!this.running) {
			this.frameTime = 0;
			this.fired = false;
			this.running = true;
		}
	}

	protected void refresh()
	{
		this.host.repaint();
	}

	/** Counts a finished round; r is 1 for right, 0 for wrong. */
	protected void showResult(int r)
	{
		this.rounds++;
	}

	protected void update()
	{
		if (this.running && this.state != 12) {
			this.frameTime += AppMain.frameDelta;
			if (this.frameTime >= this.targetTime) {
				this.fired = true;
				this.running = false;
			}
		}
	}

	protected void handleKey(int keys)
	{
		if (keys == 0) {
			return;
		}
		boolean back = (keys & 0x1000A0) != 0;
		boolean select = (keys & 0x2050) != 0;
		switch (this.state) {
			case 0:
				if (back) {
					this.leave();
				}
				else if (select) {
					AppMain.pressedKey = 0;
					this.changeState(4);
				}
				else if ((keys & 0x100) != 0) {
					AppMain.pressedKey = 0;
					this.changeState(3);
				}
				break;
			case 3:
				if (back) {
					AppMain.pressedKey = 0;
					this.changeState(0);
				}
				else if (select) {
					AppMain.pressedKey = 0;
					if (++this.host.phase >= DEMO_PAGES) {
						this.changeState(4);
					}
					else {
						AppMain.subState = 0;
						AppMain.timer = 0;
					}
				}
				break;
			case 4:
			case 5:
			case 6:
			case 8:
			case 9:
				if (back) {
					// the key is used up, so the pause choice does not see it in this frame
					AppMain.pressedKey = 0;
					this.changeState(12);
				}
				break;
			case 10:
				if (back || select) {
					this.leave();
				}
				break;
			default:
				break;
		}
	}

	/** The background, and the intro, results and pause pages; the subclasses draw the rest. */
	protected void paint(Graphics g)
	{
		g.setColor(0xDCEBFA);
		g.fillRect(0, 0, 240, AppMain.screenHeight);
		switch (this.state) {
			case 0:
				this.drawPage(g);
				if (this.page == null) {
					this.page = new EntryRow(this.host.textFont, this.background, 14, 52, 212, 174, Graphics.LEFT | Graphics.TOP, true);
				}
				this.page.draw(g);
				AppMain.smallFont.drawString(g, this.host.text(this.styleId == 5 ? 289 : 288), 120, 232, Graphics.HCENTER | Graphics.TOP);
				AppMain.smallFont.drawString(g, this.host.text(290), 120, 252, Graphics.HCENTER | Graphics.TOP);
				break;
			case 10:
				this.drawPage(g);
				Font font = this.host.textFont;
				font.drawString(g, this.host.text(293) + " " + this.score + " / " + this.roundLimit, 120, 80, Graphics.HCENTER | Graphics.TOP);
				font.drawString(g, this.host.text(294) + " " + seconds(this.accumulatedTime) + " / " + seconds(this.totalTime), 120, 110, Graphics.HCENTER | Graphics.TOP);
				AppMain.smallFont.drawString(g, this.host.text(295), 120, 252, Graphics.HCENTER | Graphics.TOP);
				break;
			case 12:
				this.host.paintHud(g);
				break;
			default:
				break;
		}
	}

	/** The title and the box of the intro and results pages. */
	private void drawPage(Graphics g)
	{
		AppMain.bigFont.drawString(g, this.overlay, 120, 10, Graphics.HCENTER | Graphics.TOP);
		this.host.drawText(g, -1, 6, 44, 228, 232);
	}

	/** Milliseconds as seconds with one decimal, 43250 giving "43.2 s". */
	private static String seconds(int ms)
	{
		return ms / 1000 + "." + ms % 1000 / 100 + " s";
	}

	/** The band at the top: title, score (or problems done in mode 3) and the time left. */
	protected void drawHud(Graphics g)
	{
		g.setColor(0x3C78C8);
		g.fillRect(0, 0, 240, HUD_HEIGHT);
		Font font = this.host.labelFont;
		font.drawString(g, this.overlay, 6, 5, Graphics.LEFT | Graphics.TOP);
		font.drawString(g, (this.hudMode == 3 ? this.rounds : this.score) + "/" + this.roundLimit, 234, 5, Graphics.RIGHT | Graphics.TOP);
		this.drawTimer(g, this.frameTime / 30);
	}

	/** The time bar: full at 0, empty once units (of 30 ms) reach the timer's duration. */
	protected void drawTimer(Graphics g, int units)
	{
		int full = (int) (this.targetTime / 30);
		int width = full <= 0 || units >= full ? 0 : (full - units) * 228 / full;
		g.setColor(0xFFFFFF);
		g.fillRect(6, 26, 228, 8);
		g.setColor(width < 57 ? 0xDC5050 : 0xFFB43C);
		g.fillRect(6, 26, width, 8);
	}

	/** The right (r 1) or wrong mark centred on x, y. */
	protected void drawPointer(Graphics g, int x, int y, int r)
	{
		this.marks.draw(g, r == 1 ? 0 : 1, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}
}
