/*
 * Runs a timed arithmetic puzzle. Each row of the loaded problem table is drawn as a grid of boxes
 * joined by operator symbols, and the player types one digit for the last box. changeState sets up
 * each state. update advances states on timers and the fired flag. handleKey compares the typed
 * digit with answers[2] and moves to the result state 6. chooseProblem walks shuffledOrder from
 * deckIndex to pick a row, then derives the hidden box values. State 3 is a demo loop that reveals
 * the answer; states 5, 8 and 6 repeat as the played round until correctCount reaches 10.
 */
import javax.microedition.lcdui.Graphics;

public final class MathPuzzleScreen extends GameScreen
{
	private int cellSize;
	private int symbolWidth;
	
	private int originX;
	private int originY;
	
	private Font font;
	private Skin skin;
	
	/**
	 * The three hidden box values derived in chooseProblem: the unknown in the middle row, the
	 * vertical result, and the final answer.
	 */
	private int[] answers;
	/**
	 * -1 keeps every hidden box blank in drawEquation; any value of 0 or more makes all three
	 * answers visible.
	 */
	private int enteredDigit;
	
	/**
	 * Bits that a problem's flags column (index 9) must all contain for chooseProblem to accept
	 * it.
	 */
	private int difficultyMask;
	/**
	 * Raised once per finished round whether or not the answer was right, and reset to 0 in state
	 * 4; chooseProblem turns it into a difficulty tier.
	 */
	private int correctCount;
	
	private int deckIndex;
	private int problemIndex;
	
	/**
	 * Indexed by the operator codes stored in the problem rows; codes 0 to 3 match the ones
	 * applyOperator computes.
	 */
	private final char[] operators = new char[]{ '+', '-', '*', '/', '=' };
	private int[] shuffledOrder = new int[210]; /* index = pool.random index, value = pool index */

	/**
	 * Rows used here: 0 middle-row operator, 1 middle-row operand, 2 middle-row result, 3 top
	 * value, 4 vertical operator, 7 and 8 third-row operator and operand, 9 flags.
	 */
	private int[][] problems;

	public MathPuzzleScreen(AppMain host, byte difficulty)
	{
		super(host, difficulty);
		
		this.background = this.host.text(279);
		this.overlay = this.host.text(36);
		this.styleId = 1;
		
		this.initGame();
	}

	@Override
	protected final void release()
	{
		super.release();
		
		this.shuffledOrder = null;
		this.problems = null;
		this.font = null;
	}

	@Override
	protected final void initGame()
	{
		super.initGame();
		
		AppMain.musicId = 261;
		((CanvasBase) this.host).openPack(16);
		
		this.problems = (int[][]) BarRenderer.loadArray(BarRenderer.arrayData, 270);
		
		this.skin = new Skin(555);
		this.font = new Font(977, 978);

		for (int i = 0; i < 210; ++i) { this.shuffledOrder[i] = i; }
		// chooseProblem reads this array from deckIndex onward as the order in which problem rows
		// are tried, wrapping after 210 entries.
		this.shuffledOrder = (int[]) BarRenderer.newArray(210, 5, 210);
		
		this.answers = new int[3];
		this.clearAnswers();
		
		this.enteredDigit = -1;
			
		this.deckIndex = 0;
		this.score = 0;
		this.roundLimit = 10;
		this.timeLimit = 10000L;
		// Ten rounds of 10000 ms each, so 100000.
		this.totalTime = 10 * (int) this.timeLimit;
		
		this.changeState(0);
	}
	
	private void layoutBoxes()
	{
		this.cellSize = this.skin.partWidth(1);
		
		this.symbolWidth = this.font.charWidth('=');
		
		// Centers a block three cells wide with one symbol gap between columns. With clipX 0,
		// clipWidth 240, cellSize 40 and symbolWidth 10 this gives 120 - 60 - 10 = 50, half of the
		// 140-pixel width left of the center.
		this.originX = this.clipX + (this.clipWidth >> 1) - (3 * this.cellSize >> 1) - this.symbolWidth;
		this.originY = this.clipY + (this.clipHeight >> 1) - (3 * this.cellSize >> 1) - this.symbolWidth;
	}
	
	@Override
	protected final void paint(Graphics g)
	{
		super.paint(g);
		
		switch (this.state)
		{
		case 3:
			
			this.drawEquation(g);
			
			switch (this.host.phase)
			{
			// The pointer appears only in the demo step after the answer has been revealed.
			case 1: if (AppMain.subState == 2) { this.drawPointer(g, this.pointerX, this.pointerY, 1); } break;
			}
			
			this.drawHud(g);
			this.host.paintHud(g);
			break;
		// There is no break here, so state 5 continues into the case 8 drawing.
		case 5: this.drawHud(g);
		case 8: this.drawHud(g); this.drawEquation(g); break;
		case 6: this.drawEquation(g); this.drawPointer(g, this.pointerX, this.pointerY, this.resultFlag); this.drawHud(g); break;
		}
	}

	@Override
	protected final void update()
	{
		super.update();
		handleKey(AppMain.pressedKey);
		
		switch (this.state)
		{
		case 3:
			
			switch (this.host.phase)
			{
			case 0:
				
				this.enteredDigit = -1;
				this.setTimer(this.timeLimit);
				this.refreshPage();
				break;
				
			case 1:
				
				// Demo cycle with one step per 1000 ms. From subState 0 the answer is revealed and
				// subState becomes 1. The next step moves to 2, where the pointer is drawn. The
				// step after that blanks the boxes, restarts the timer and goes back to 0.
				if (AppMain.timer > 1000)
				{
					if (AppMain.subState == 2)
					{
						this.enteredDigit = -1;
						AppMain.subState = 0;
					
						this.setTimer(this.timeLimit);
						this.refreshPage();
					}
					else
					{
						if (AppMain.subState <= 0) { this.enteredDigit = this.answers[2]; }
						AppMain.subState++; 
					}
					
					AppMain.timer = 0;
				}
				AppMain.timer += AppMain.frameDelta;
				
				break;
			}
			
			break;
			
		case 4: this.changeState(5); break;
			
		case 5: this.changeState(8); break;
		case 6:
			
			// The result stays up for the 1000 ms set in changeState(6). The tenth finished round
			// moves to state 10 instead of starting another.
			if (this.frameTime >= this.targetTime)
			{
				++this.correctCount;
				if (this.correctCount == 10)
				{
					this.changeState(10);
					break;
				}
				
				this.changeState(5);
			}
			
			break;
			
		case 8:
			
			// With no digit typed, the round ends as a miss.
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
	
	@Override
	protected final void changeState(int newState)
	{
		super.changeState(newState);
		
		switch (this.state)
		{
		// The demo picks a correctCount from BarRenderer.randomInt(3, 6), so its problem comes
		// from the tier that value maps to in chooseProblem.
		case 3: this.setMode(2, 1); this.layoutBoxes(); AppMain.layoutMode = 2; this.correctCount = BarRenderer.randomInt(3, 6); this.chooseProblem(); break;
		case 4: this.setMode(2, 1); this.layoutBoxes(); this.correctCount = 0; break;
		case 5: this.clearAnswers(); this.enteredDigit = -1; this.chooseProblem(); break;
		// Time spent on the round is added before the result is shown and the short result timer
		// starts.
		case 6: this.accumulatedTime += this.frameTime; this.showResult(this.resultFlag); this.setTimer(1000L); this.refreshPage(); break;
		case 8: this.setTimer(this.timeLimit); this.refreshPage(); break;
		}
	}
	
	private void drawEquation(Graphics g)
	{
		int fieldSize = this.cellSize;
		int symbolSize = this.symbolWidth;
		
		int fieldX = this.originX;
		int fieldY = this.originY;
		
		int v0;
		int op0;
		
		// The first column holds the top value. Its operator sits in a symbol-high gap below it,
		// and the middle row starts under that gap.
		v0 = this.problems[this.problemIndex][3];
		op0 = this.problems[this.problemIndex][4];
		
		// 1
		
		this.skin.draw(g, 1, fieldX, fieldY, 0x14);
		this.font.drawString(g, "" + v0, fieldX + (fieldSize >> 1), fieldY + (fieldSize >> 1), 0x03);
		
		fieldY += fieldSize;
		this.font.drawString(g, "" + this.operators[op0], fieldX + (fieldSize >> 1), fieldY + (symbolSize >> 1), 0x03);
		fieldY += symbolSize;
		
		// 2
		
		this.skin.draw(g, 1, fieldX, fieldY, 0x14);
		
		// values are only shown once a digit is known
		if (this.enteredDigit >= 0)
		{
			this.font.drawString(g, "" + this.answers[0], fieldX + (fieldSize >> 1), fieldY + (fieldSize >> 1), 0x03);
		}
		
		fieldX += fieldSize;
		this.font.drawString(g, "" + this.operators[this.problems[this.problemIndex][0]], fieldX + (symbolSize >> 1), fieldY + (fieldSize >> 1), 0x03);
		
		fieldX += symbolSize;
		this.skin.draw(g, 1, fieldX, fieldY, 0x14);
		this.font.drawString(g, "" + this.problems[this.problemIndex][1], fieldX + (fieldSize >> 1), fieldY + (fieldSize >> 1), 0x03);
		
		fieldX += fieldSize;
		this.font.drawString(g, "=", fieldX + (symbolSize >> 1), fieldY + (fieldSize >> 1), 0x03);
		
		fieldX += symbolSize;
		this.skin.draw(g, 1, fieldX, fieldY, 0x14);
		this.font.drawString(g, "" + this.problems[this.problemIndex][2], fieldX + (fieldSize >> 1), fieldY + (fieldSize >> 1), 0x03);
		
		fieldX = this.originX;
		fieldY += fieldSize;
		this.font.drawString(g, "=", fieldX + (fieldSize >> 1), fieldY + (symbolSize >> 1), 0x03);
		
		// Flag bit 0x10, the same bit as 1 << 4 in difficultyMask, adds a third row at originY + 2
		// * (cell + symbol). The final box then ends that row; otherwise it sits under the first
		// column's '='.
		if ((this.problems[this.problemIndex][9] & 0x10) != 0)
		{
			fieldY = this.originY + (fieldSize + symbolSize) * 2;
			this.skin.draw(g, 1, fieldX, fieldY, 0x14);
			
			if (this.enteredDigit >= 0)
			{
				this.font.drawString(g, "" + this.answers[1], fieldX + (fieldSize >> 1), fieldY + (fieldSize >> 1), 0x03);
			}
			
			fieldX += fieldSize;
			this.font.drawString(g, "" + this.operators[this.problems[this.problemIndex][7]], fieldX + (symbolSize >> 1), fieldY + (fieldSize >> 1), 0x03);
			
			fieldX += symbolSize;
			v0 = this.problems[this.problemIndex][8];
			this.skin.draw(g, 1, fieldX, fieldY, 0x14);
			this.font.drawString(g, "" + v0, fieldX + (fieldSize >> 1), fieldY + (fieldSize >> 1), 0x03);

			fieldX += fieldSize;
			this.font.drawString(g, "=", fieldX + (symbolSize >> 1), fieldY + (fieldSize >> 1), 0x03);
			
			fieldX = this.originX + ((fieldSize + symbolSize) * 2);
		}
		else
		{
			fieldX = this.originX;
			fieldY += symbolSize;
		}
		
		// Skin part 0 marks the box the player has to fill; all other boxes use part 1.
		this.skin.draw(g, 0, fieldX, fieldY, 0x14);
		
		if (this.enteredDigit >= 0)
		{
			this.font.drawString(g, "" + this.answers[2], fieldX + (fieldSize >> 1), fieldY + (fieldSize >> 1), 0x03);
		}
	}

	private void chooseProblem()
	{
		// This equals correctCount * 10. For example, 7 rounds gives 70 and picks the hardest
		// tier, while 3 rounds gives 30 and picks the easiest.
		int deckScore = this.correctCount * 100 / 10; /* 0 - 100 */

		this.difficultyMask = 0;
		
		if (deckScore >= 70)
		{
			this.difficultyMask |= (1 << 2);
			
			// Bit 4 asks for problems that draw the third row.
			if (this.difficulty == 1 || this.difficulty == 2) { this.difficultyMask |= (1 << 4); }
			else { this.difficultyMask |= (1 << 3); }
		}
		else if (deckScore >= 40)
		{
			this.difficultyMask |= (1 << 1);
		
			if (this.difficulty == 1) { this.difficultyMask |= (1 << 4); }
			else { this.difficultyMask |= (1 << 3); }
		}
		else
		{
			this.difficultyMask |= (1 << 3);
			
			if (this.difficulty == 1) { this.difficultyMask |= (1 << 1); } else { this.difficultyMask |= (1 << 0); }
		}
		
		/* select problem */
		
		do
		{
			// At least one row in the table has to carry every bit of the mask; otherwise this
			// search keeps cycling through the deck.
			this.problemIndex = this.shuffledOrder[this.deckIndex];
			
			++this.deckIndex;
			if (this.deckIndex >= 210)
			{
				this.deckIndex = 0;
			}
		}
		while ((this.difficultyMask & this.problems[this.problemIndex][9]) != this.difficultyMask);

		// precompute
		
		int[] state = new int[3];
		
		for (int i = 0; i < state.length; ++i) { state[i] = 0; }
		
		int opCode = 0;
		
		opCode = this.problems[this.problemIndex][0];
		// Swaps + with - and * with / to undo the middle row. With operator 0 (+), operand 3 and
		// result 8, answers[0] becomes 8 - 3 = 5.
		if (opCode == 0) { opCode = 1; } else if (opCode == 1) { opCode = 0; } else if (opCode == 2) { opCode = 3; } else if (opCode == 3) { opCode = 2; }
		state[0] = MathPuzzleScreen.applyOperator(this.problems[this.problemIndex][2], this.problems[this.problemIndex][1], opCode);

		opCode = this.problems[this.problemIndex][4];
		// The vertical sum is col3, operator col4, state[0], drawn above answers[1].
		state[1] = MathPuzzleScreen.applyOperator(this.problems[this.problemIndex][3], state[0], opCode);
		
		// For example, with answers[1] = 10, operator 1 (-) and operand 4, the final answer is 6.
		opCode = this.problems[this.problemIndex][7];
		// answers[2] is the final answer that a typed digit is checked against.
		state[2] = MathPuzzleScreen.applyOperator(state[1], this.problems[this.problemIndex][8], opCode);

		// This replaces the array that clearAnswers filled, so the -1 markers last only until the
		// next problem is chosen.
		this.answers = state;
	}
	
	private void clearAnswers()
	{
		// Marks every hidden value as unknown.
		for (int i = 0; i < this.answers.length; ++i) { this.answers[i] = -1; }
	}
	
	private static int applyOperator(int lhs, int rhs, int code)
	{
		int ans = 0;
		
		// Division truncates toward zero, and a zero divisor or an unknown code leaves the result
		// 0.
		if (code == 0) { ans = lhs + rhs; }
		else if (code == 1) { ans = lhs - rhs; }
		else if (code == 2) { ans = lhs * rhs; }
		else if (code == 3) { if (rhs != 0) { ans = lhs / rhs; } }
		
		return ans;
	}
	
	/*
	 * input handling
	 */
	
	protected final void handleKey(int keys)
	{
		super.handleKey(keys);
		
		// With no key pressed or a key that is not a digit, nothing changes.
		if (keys == 0) { return; }
		
		// translate to digit
		
		int digit = BarRenderer.keyToChar(keys);
		if (digit == -1) { return; }
		
		switch (this.state)
		{
		case 8:
			
			// The value from keyToChar is offset by '0' before it is compared with the numeric
			// answer.
			this.enteredDigit = digit - '0';
			// Only state 8 accepts an answer, and a single digit decides the round at once.
			if (this.enteredDigit == this.answers[2]) { ++this.score;
				this.resultFlag = 1;
			} else {
				this.resultFlag = 0;
			}
			
			this.changeState(6);
			
			break;
		}
	}
}
