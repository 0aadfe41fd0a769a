/*
 * Runs a pattern-memory round. One or two patterns built from layered tile frames are shown in the
 * center. Then four patterns appear around a center tile, and the player presses the arrow toward
 * the slot or slots that hold the shown ones. pickPatterns fills the four slots and records the
 * target slots in firstIndex and secondIndex. handleKey checks the pressed slots against those
 * targets and moves to result state 6. update goes from showing (5) to waiting for keys (8) when
 * fired, and from 6 back to 5 until roundCount reaches 8. State 3 is a demo that hides the target
 * slots one per second.
 */
import javax.microedition.lcdui.Graphics;

public final class MemoryPatternScreen extends GameScreen
{
	/**
	 * Four slots (left, right, up, down), each holding five tile frame numbers.
	 */
	private int[][] patterns = null;
	
	private Skin centerTile;
	private Skin sideTile;
	private Skin cueTile;
	
	private int roundCount = 0;
	private int firstChoice = -1;
	private int secondChoice = -1;
	private int firstIndex = -1;
	private int secondIndex = -1;
	/**
	 * Set to 2 from the fourth round on (roundCount above 2) and in the demo state 3.
	 */
	private int shownCount = 1; /* # of patterns currently showing */
	
	private static long showDuration = 3000L;
	private static long pauseDuration = 1000L;
	
	/**
	 * Frame of the center tile: 0 means no selection, 1 to 4 mark the last arrow pressed.
	 */
	private int lastSelection; /* frame of the center tile */
	/**
	 * Time since the last arrow press; after 250 ms in state 8 the center tile goes back to frame
	 * 0.
	 */
	private int keyIdleTime;
	
	private int maskLeft = 1 << 0;
	private int maskRight = 1 << 1;
	private int maskUp = 1 << 2;
	private int maskDown = 1 << 3;
	/**
	 * A set bit hides that slot's pattern in drawSlots. Bits 0 to 3 match slot indexes 0 to 3.
	 */
	private int revealedMask = 0;

	public MemoryPatternScreen(AppMain host, byte difficulty)
	{
		super(host, difficulty);
		
		this.background = this.host.text(284);
		this.overlay = this.host.text(43);
		this.styleId = 5;
		
		this.patterns = new int[4][5];
		
		this.initGame();
	}
	
	public final void release()
	{
		super.release();

		this.sideTile = null;
		this.cueTile = null;
		this.centerTile = null;
		
		this.patterns = null;
	}
	
	public final void initGame()
	{
		super.initGame();
		
		AppMain.musicId = 270;
		
		this.centerTile = new Skin(574);
		this.lastSelection = 0;
		
		this.host.openPack(22);
		this.sideTile = new Skin(258);
		this.cueTile = new Skin(258);
		
		CanvasBase.releasePack(22);
		
		this.score = 0;
		this.roundCount = 0;
		
		this.timeLimit = 6000L;

		this.roundLimit = 8;
		// 8 rounds of 6000 ms, so 48000.
		this.totalTime = (int) this.timeLimit * this.roundLimit;
		
		this.changeState(0);
	}
	
	private static int cellValue(int index, int numOffsets)
	{
		// The offset from randomInt(0, numOffsets - 1) is added to a base of 0, 3, 6, 12 or 15.
		// Index 3 reaches the default branch and uses base 12.
		int offset = BarRenderer.randomInt(0, numOffsets - 1);
		int value = 0;
		
		switch (index)
		{
		case 0: value = offset; break;
		case 1: value = 3 + offset; break;
		case 2: value = 6 + offset; break;
		case 4: value = 15 + offset; break;
		default: value = 12 + offset;
		}
		
		return value;
	}
	
	private int[] randomPattern()
	{
		final int[] variant = new int[]
		{
			cellValue(0, 3),
			cellValue(1, 3),
			cellValue(2, 3),
			cellValue(3, 3),
			cellValue(4, 2)
		};
		
		for (int i = 0; i < 4; ++i)
		{
			int matches = 0;
			
			for (int j = 0; j < 5; ++j)
			{
				// Compares the new pattern with every current slot, including rows left from the
				// last round. A pattern equal in all five cells is rejected and drawn again.
				if (this.patterns[i][j] == variant[j]) { ++matches; }
			}
			
			if (matches == 5)
			{
				return randomPattern();
			}
		}
		
		return variant;
	}
	
	private void pickPatterns()
	{
		this.shownCount = 1;
		this.firstIndex = BarRenderer.randomInt(0, 3);
		this.patterns[this.firstIndex] = randomPattern();
		
		// roundCount has not yet been raised for the round being set up, so the first three rounds
		// show a single pattern.
		if (this.roundCount > 2 || this.state == 3)
		{
			++this.shownCount;
			this.secondIndex = BarRenderer.randomInt(0, 3);
			
			// A second target that lands on the first moves to the next slot, so 3 and 3 become 3
			// and 0.
			if (this.firstIndex == this.secondIndex) { this.secondIndex = (this.secondIndex + 1) % 4; }
			
			this.patterns[this.secondIndex] = randomPattern();
		}
		
		for (int i = 0; i < 4; ++i)
		{
			// With one target, secondIndex is -1 after changeState(5), so every other slot is
			// refilled.
			if (i != this.firstIndex && i != this.secondIndex)
			{
				this.patterns[i] = randomPattern();
			}
		}
	}

	public final void paint(Graphics g)
	{
		super.paint(g);
		
		switch (this.state)
		{
		case 3:
			
			switch (this.host.phase)
			{
			case 0: this.drawPair(g); this.host.paintHud(g); break;
				
			case 1:
				
				this.drawSlots(g);
				// The demo draws the pointer in its last step, after both target slots have been
				// hidden.
				if (AppMain.subState == 3) { this.drawPointer(g, this.clipX + (this.clipWidth >> 1), this.clipY + (this.clipHeight >> 1), 1); }
				
				this.drawHud(g);
				this.host.paintHud(g);
				
				break;
			}
			
			break;
		case 5: this.drawHud(g); this.drawPair(g); break;
		case 6: this.drawHud(g); this.drawSlots(g); this.drawPointer(g, this.pointerX, this.pointerY, this.resultFlag); break;
		case 8: this.drawHud(g); this.drawSlots(g); break;
		}
	}
	
	public final void changeState(int newState)
	{
		super.changeState(newState);
		
		switch (this.state)
		{
		case 3: this.setMode(2, 1); AppMain.layoutMode = 2; this.pickPatterns(); break;
		case 4: this.setMode(2, 1); break;
		case 5:
			
			// Each round starts with every slot visible and no choices made.
			this.revealedMask = 0;
			this.firstChoice = -1;
			this.secondChoice = -1;
			
			this.firstIndex = -1;
			this.secondIndex = -1;
			
			this.pickPatterns();
			this.setTimer(showDuration);
			this.refreshPage();
			break;
			
		case 6:
			
			this.accumulatedTime += this.frameTime;
			this.showResult(this.resultFlag);
			
			this.setTimer(pauseDuration);
			this.refreshPage();
			
			break;
			
		case 8: this.lastSelection = 0; this.setTimer(this.timeLimit); this.refreshPage(); this.keyIdleTime = 0; break;
		}
	}

	public final void update()
	{
		super.update();
		
		this.handleKey(AppMain.pressedKey);
		
		switch (this.state)
		{
		case 3:
			
			switch (this.host.phase)
			{
			case 0: AppMain.subState = 0; AppMain.timer = 0; this.setTimer(this.timeLimit); this.refreshPage(); break;
			case 1:
				
				switch (AppMain.subState)
				{
				case 0: this.revealedMask = 0; this.lastSelection = 0; break;
				// The demo hides each target in turn and lights the center frame for that slot.
				// The demo always has two targets because state 3 forces shownCount to 2.
				case 1: this.revealedMask |= (1 << this.firstIndex); this.lastSelection = this.firstIndex + 1; break;
				case 2: this.revealedMask |= (1 << this.secondIndex); this.lastSelection = this.secondIndex + 1; break;
				}
				
				// Moves one step per 1000 ms. After step 3 it restarts at 0 with a fresh timer.
				if (AppMain.timer > 1000)
				{
					if (AppMain.subState == 3)
					{
						AppMain.subState = 0;
						this.setTimer(this.timeLimit);
						this.refreshPage();
					}
					else
					{
						++AppMain.subState;
					}
					
					AppMain.timer = 0;
				}
				AppMain.timer += AppMain.frameDelta;
				
				break;
			}
			
			break;
			
		case 4: this.changeState(5); break;
			
		case 5:
			
			if (this.fired)
			{
				++this.roundCount;
				this.changeState(8);
				break;
			}
			
			break;
			
		case 6:
			
			if (this.frameTime >= this.targetTime)
			{
				// State 5 is set up before the round check, so on the eighth round the screen
				// still moves to state 10.
				this.changeState(5);
				
				if (this.roundCount == 8)
				{
					this.changeState(10);
					return;
				}
			}
			
			break;
			
		case 8:
			
			this.keyIdleTime += AppMain.frameDelta;
			if (this.keyIdleTime > 250) { this.lastSelection = 0; }
			
			if (this.fired)
			{
				this.resultFlag = 0;
				this.changeState(6);
				break;
			}
			
			break;
			
		case 12: this.host.tick(); break;
		}
	}
	
	private void drawTile(Graphics g, int frame, int x, int y, boolean full)
	{
		if (full) { this.cueTile.draw(g, frame, x, y, 0x14); }
		else { this.sideTile.draw(g, frame, x, y, 0x14); }
	}
	
	private void drawPattern(Graphics g, int x, int y, int pIndex, boolean full)
	{
		int[] p = this.patterns[pIndex];
		
		this.sideTile.draw(g, 17, x, y, 0x14);
		
		// all parts are drawn at the same position
		this.drawTile(g, p[4], x, y, full);
		this.drawTile(g, p[2], x, y, full);
		// Cell 2 gives a second layer 3 frames past the first, so bases 6 to 8 also draw frames 9
		// to 11.
		this.drawTile(g, p[2] + 3, x, y, full);
		this.drawTile(g, p[0], x, y, full);
		this.drawTile(g, p[1], x, y, full);
		this.drawTile(g, p[3], x, y, full);
	}
	
	private void drawPair(Graphics g)
	{
		int x = this.clipX + (this.clipWidth >> 1);
		int y = this.clipY + (this.clipHeight >> 1) - (this.cueTile.dims[3] >> 1);
		
		int sep = (this.cueTile.dims[2] >> 1);
		// With a cue width of 60, one pattern spans x - 30 to x + 30, and two patterns sit side by
		// side from x - 60 to x + 60.
		if (this.shownCount == 2) { sep = this.cueTile.dims[2]; }
		
		// 1
		this.drawPattern(g, x - sep, y, this.firstIndex, true);
		
		// 2
		if (this.shownCount == 2)
		{
			this.drawPattern(g, x, y, this.secondIndex, true);
		}
	}
	
	private void drawSlots(Graphics g)
	{
		int x = this.clipX + (this.clipWidth >> 1);
		int y = this.clipY + (this.clipHeight >> 1);
		
		// The gap between the center tile and each side pattern is one sixteenth of the center
		// tile's width.
		int dx = this.centerTile.dims[2] >> 4;
		int dy = dx;
		
		// center
		
		this.centerTile.draw(g, this.lastSelection, x - (this.centerTile.dims[2] >> 1), y - (this.centerTile.dims[3] >> 1), 0);
		
		// left
		
		if ((this.revealedMask & this.maskLeft) == 0)
		{
			// Slot 0 sits left of the center tile, slot 1 right, slot 2 above and slot 3 below;
			// these match the handleKey indexes.
			this.drawPattern(g, x - (this.centerTile.dims[2] >> 1) - this.sideTile.dims[2] - dx, y - (this.sideTile.dims[3] >> 1), 0, false);
		}
		
		// right
		
		if ((this.revealedMask & this.maskRight) == 0)
		{
			this.drawPattern(g, x + (this.centerTile.dims[2] >> 1) + dx, y - (this.sideTile.dims[3] >> 1), 1, false);
		}
		
		// up
		
		if ((this.revealedMask & this.maskUp) == 0)
		{
			this.drawPattern(g, x - (this.sideTile.dims[2] >> 1), y - (this.centerTile.dims[3] >> 1) - this.sideTile.dims[3] - dy, 2, false);
		}
		
		// down
		
		if ((this.revealedMask & this.maskDown) == 0)
		{
			this.drawPattern(g, x - (this.sideTile.dims[2] >> 1), y + (this.centerTile.dims[3] >> 1) + dy, 3, false);
		}
	}
	
	/*
	 * input handling
	 */

	public final void handleKey(int keys)
	{
		super.handleKey(keys);
		if (keys == 0) { return; }
		
		// translate to arrow
		
		int index = -1;
		
		switch (this.state)
		{
		case 8:
			
			// left?
			
			if ((keys & 0x1004) != 0) {
				this.lastSelection = 1;
				index = 0;
				
				this.revealedMask |= this.maskLeft;
				
				this.keyIdleTime = 0;
			}
			
			// right?
			
			if ((keys & 0x4008) != 0) {
				this.lastSelection = 2;
				index = 1;
				
				this.revealedMask |= this.maskRight;

				this.keyIdleTime = 0;
			}
			
			// up?
			
			if ((keys & 0x401) != 0) {
				this.lastSelection = 3;
				index = 2;
				
				this.revealedMask |= this.maskUp;

				this.keyIdleTime = 0;
			}
			
			// down?
			
			if ((keys & 0x10002) != 0) {
				// The checks run in order and each one overwrites index. If several arrows are
				// pressed together, the last matching one (down, then up, then right) decides the
				// slot, but every pressed slot is hidden.
				this.lastSelection = 4;
				index = 3;
				
				this.revealedMask |= this.maskDown;
				
				this.keyIdleTime = 0;
			}
			
			if (index == -1) { return; }
			
			if (this.firstChoice == -1)
			{
				this.firstChoice = index;
				
				// With one pattern shown, the first press decides the round. With two shown, a
				// press on either target waits for a second press, and any other slot is an
				// immediate miss.
				if (this.shownCount == 1 && this.firstChoice == this.firstIndex) { ++this.score;
					this.resultFlag = 1;
				} else if (this.firstChoice == this.firstIndex || this.firstChoice == this.secondIndex) { /* wait for the second choice */
					break;
				} else {
					this.resultFlag = 0;
				}
			}
			else
			{
				// same slot again?
				
				if (this.firstChoice == index) { return; }
				
				// Pressing the first slot again is ignored. The pair counts as a match in either
				// order.
				this.secondChoice = index;
				
				boolean match = (this.firstChoice == this.firstIndex && this.secondChoice == this.secondIndex) || (this.firstChoice == this.secondIndex && this.secondChoice == this.firstIndex);
				
				if (match) { ++this.score;
					this.resultFlag = 1;
				} else {
					this.resultFlag = 0;
				}
			}
			
			this.changeState(6);
			
			break;
		}
	}
}
