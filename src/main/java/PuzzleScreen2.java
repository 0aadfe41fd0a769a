/*
 * Runs a timed arithmetic round: digits fly across the board from the left and from the right. The
 * player keys in the sum of the right-hand digits minus the sum of the left-hand ones, always a
 * single digit from 0 to 9. startRound builds the digits and their paths, tick releases and moves
 * them every 45 units of frame time, and handleKey checks the answer in state 8. update and setState
 * chain the states: 4 leads to 5, then to 8. An answer leads to 6, which returns to 5 for the next
 * round or goes to 10 after ten rounds.
 */
import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen2 extends GameScreen
{

	private Font display;
	
	private Skin preview;
	
	private int leftIndex;
	
	private int rightIndex;
	
	private long elapsed;
	
	private int dropDelay;
	
	private int cursorIndex;
	
	/**
	 * Pieces in the current round: twice the pattern's value at index 24.
	 */
	private int slotCount;
	
	/**
	 * The correct answer, right-hand sum minus left-hand sum, kept between 0 and 9.
	 */
	private int targetValue;
	
	private int pickedValue;
	
	private int roundIndex;
	
	private int lastDir;
	
	private int prevDir;
	
	private int lastDrift;
	
	private int prevDrift;
	
	private int savedDelay;
	
	private int previewSize;
	
	/**
	 * Index of the last released slot; it reaches slotCount once the final piece is out.
	 */
	private int slotPointer;
	
	/**
	 * Per piece: the digit (-1 when empty), the direction (0 moves right, 1 moves left), the
	 * speed, x, y, the vertical drift (1 down, 2 up), a released flag, and the delay before
	 * release.
	 */
	private int[][] slots = new int[12][8];
	
	/**
	 * Digits for left-entering pieces (row 0) and right-entering pieces (row 1), with -1 where
	 * unused.
	 */
	private int[][] lanePending = new int[2][12];
	
	private int[] patternOrder = new int[20];
	
	private int[] shuffled = new int[20];
	
	/**
	 * Eight track rows: piece counts by direction at 0 and 1, the y offset at 2, and at 3 the
	 * speed set by the row's first piece.
	 */
	private int[][] laneSlots;
	
	/**
	 * Per pattern: pairs of release delay and direction for each piece, a -1 direction ending the
	 * list, and the piece count at index 24.
	 */
	private int[][] patterns;
	
	/**
	 * Stays true once the last piece is visible, so the answer box remains after that piece
	 * leaves; startRound clears it.
	 */
	private boolean showPreview;

	public PuzzleScreen2(AppMain app, byte difficulty)
	{
		super(app, difficulty);
		background = host.text(280);
		overlay = host.text(37);
		styleId = 1;
		initGame();
	}
	
	protected final void release()
	{
		super.release();
		patterns = null;
		display = null;
	}
	
	/**
	 * With timeLimit 6000, totalTime becomes 60000.
	 */
	protected final void initGame()
	{
		super.initGame();
		AppMain.musicId = 263;
		host.openPack(18);
		patterns = (int[][]) BarRenderer.loadArray(BarRenderer.arrayData, 271);
		display = new Font(977, 978);
		preview = new Skin(555);
		targetValue = -1;
		pickedValue = -1;
		score = 0;
		roundLimit = 10;
		timeLimit = 6000L;
		totalTime = 10  * (int) timeLimit;
		changeState(0);
	}

	/**
	 * Rows sit clipHeight / 9 apart, starting 8 pixels down, so clipHeight 180 gives offsets 8,
	 * 28 and so on up to 148. This must run before startRound, which indexes these rows.
	 */
	private void buildLanes()
	{
		previewSize = preview.partWidth(0);
	
		this.laneSlots = new int[][] { new int[] { 0, 0, 0 + 8, 0 }, new int[] { 0, 0, clipHeight / 9 + 8, 0 },
				new int[] { 0, 0, (clipHeight / 9 << 1) + 8, 0 }, new int[] { 0, 0, clipHeight / 9 * 3 + 8, 0 },
				new int[] { 0, 0, (clipHeight / 9 << 2) + 8, 0 }, new int[] { 0, 0, clipHeight / 9 * 5 + 8, 0 },
				new int[] { 0, 0, clipHeight / 9 * 6 + 8, 0 }, new int[] { 0, 0, clipHeight / 9 * 7 + 8, 0 } };
	}
	
	protected final void paint(Graphics g) {
		super.paint(g);
	
		switch (state) {
			case 3:
				drawBoard(g);
	
				if (AppMain.timer > 3L * (timeLimit >> 2)) {
					drawPointer(g, pointerX, pointerY, 1);
				}
	
				drawHud(g);
				host.paintHud(g);
				break;
	
			case 8:
				drawBoard(g);
				drawHud(g);
				break;
	
			case 5:
				drawBoard(g);
				drawHud(g);
				break;
	
			case 6:
				drawHud(g);
				drawBoard(g);
	
				drawPointer(g, pointerX, pointerY, resultFlag);
				break;
		}
	}
	
	protected final void update()
	{
		super.update();
		handleKey(AppMain.pressedKey);
	
		switch (state) {
			// Plays with no input: after half of timeLimit the answer is filled in, and after a
			// full timeLimit a new round starts. Here AppMain.timer advances only once the final
			// piece is released.
			case 3:
				if (AppMain.timer < timeLimit) {
					elapsed += AppMain.frameDelta;
	
					if (elapsed >= 45L) {
						tick();
						elapsed = 0L;
					}
				}
				else {
					startRound();
					AppMain.timer = 0;
					pickedValue = -1;
				}
	
				if (AppMain.timer > timeLimit >> 1) {
					pickedValue = targetValue;
					setTimer(timeLimit);
					refresh();
				}
	
				if (slotPointer >= slotCount - 1) {
					AppMain.timer += AppMain.frameDelta;
				}
	
				break;
	
			case 4:
				changeState(5);
				break;
	
			case 5:
				changeState(8);
				break;
	
			case 6:
				// Waits until frameTime reaches targetTime before moving on.
				if (frameTime >= targetTime) {
					roundIndex++;
	
					if (roundIndex == 10) {
						changeState(10);
					}
					else {
						changeState(5);
					}
				}
				break;
	
			case 8:
				if (slotPointer >= slotCount && fired) {
					resultFlag = 0;
					changeState(6);
				}
				else {
					elapsed += AppMain.frameDelta;
	
					if (elapsed >= 45L) {
						tick();
						elapsed = 0L;
					}
				}
				break;
	
			case 12:
				host.tick();
				break;
		}
	}
	
	
	protected final void changeState(int newState) {
		super.changeState(newState);
	
		switch (state) {
			case 3:
				setMode(2, 0);
				buildLanes();
				targetValue = -1;
				pickedValue = -1;
				elapsed = 0L;
				startRound();
				break;
	
			case 4:
				setMode(2, 0);
				buildLanes();
				roundIndex = 0;
				break;
	
			case 5:
				targetValue = -1;
				pickedValue = -1;
				elapsed = 0L;
				idleTime = 0;
				startRound();
				break;
	
			case 6:
				// resultFlag is 1 for a right answer and 0 otherwise.
				accumulatedTime += frameTime;
				showResult(resultFlag);
				setTimer(1000L);
				refreshPage();
				break;
	
			case 8:
				refresh();
				idleTime = 0;
				savedDelay = -1;
				prevDrift = lastDrift = prevDir = lastDir = -1;
				break;
		}
	}

	private void drawBoard(Graphics g)
	{
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		javax.microedition.lcdui.Font.getFont(0, 1, 16);
		g.setClip(clipX + 3, clipY + 3, clipWidth - 6, clipHeight - 6);
	
		for (int n = 0; n < 12; n++) {
			if (slots[n][0] == -1 || slots[n][6] != 1) {
				continue;
			}
	
			display.drawString(g, "" + slots[n][0], slots[n][3], slots[n][4], 20, true);
		}
	
		if (isTargetVisible() || showPreview) {
			showPreview = true;
	
			// Centres the answer box under the board and the entered digit inside the box.
			int x = clipX + (clipWidth - previewSize >> 1);
			g.setClip(x, clipY + clipHeight + (margin + AppMain.screenHeight - (margin << 1) - clipY - clipHeight >> 1) - previewSize, 2 * previewSize + 1, 2 * previewSize + 1);
			int y = clipY + clipHeight + margin + 12;
			preview.draw(g, 0, x, y, 20);
	
			if (pickedValue >= 0) {
				display.drawString(g, "" + pickedValue, x + (previewSize >> 1), y + (previewSize >> 1), 3);
			}
		}
	
		g.setClip(cx, cy, cw, ch);
	}
	
	private boolean isTargetVisible()
	{
		// True while the round's last piece is released and its x lies inside the board, less one
		// '\b' glyph width.
		return slots[slotCount - 1][6] == 1 && slots[slotCount - 1][3] > clipX && slots[slotCount - 1][3] < clipX + clipWidth - display.charWidth('\b');
	}
	
	private void tick()
	{
		// Until the last piece is on screen, the delay is reset to timeLimit on every tick; after
		// that, refreshPage runs on every tick unless the game is paused.
		if (!isTargetVisible()) {
			setTimer(timeLimit);
		}
	
		if (!paused && isTargetVisible()) {
			refreshPage();
		}
	
		// When the countdown runs out, this releases the next slot and loads that slot's own
		// delay. Releasing the piece at slotCount - 1 steps the pointer once more, to slotCount,
		// which state 8 waits for.
		if (dropDelay == 0 && slotPointer < 12) {
			if (slotPointer < 11) {
				slotPointer++;
			}
	
			dropDelay = slots[slotPointer][7];
			slots[slotPointer][6] = 1;
	
			if (slotPointer == slotCount - 1) {
				slotPointer++;
			}
		}
		else if (dropDelay > 0) {
			dropDelay -= AppMain.frameDelta;
	
			if (dropDelay < 0) {
				dropDelay = 0;
			}
		}
	
	
		// A piece leaves once it is fully past the far edge, and its slot is emptied. Vertical
		// drift applies only within the board's width and keeps y at least 3 pixels below the
		// board's top.
		for (int n = 0; n < 12; n++) {
			if (slots[n][0] != -1 && slots[n][6] == 1) {
				if (slots[n][1] == 0) {
					slots[n][3] += slots[n][2];
	
					if (slots[n][3] > clipX + clipWidth) {
						slots[n][0] = -1;
						continue;
					}
				}
				else {
					slots[n][3] -= slots[n][2];
	
					if (slots[n][3] < clipX - display.charWidth((char) slots[n][0])) {
						slots[n][0] = -1;
						continue;
					}
				}
	
				if (slots[n][3] >= clipX - display.charWidth((char) slots[n][0]) && slots[n][3] <= clipX + clipWidth) {
					if (slots[n][5] == 1) {
						slots[n][4] += slots[n][2] - 2;
	
						if (slots[n][4] < clipY + 3) {
							slots[n][4] = clipY + 3;
						}
					}
					else if (slots[n][5] == 2) {
						slots[n][4] -= slots[n][2] - 2;
	
						if (slots[n][4] < clipY + 3) {
							slots[n][4] = clipY + 3;
						}
					}
				}
			}
		}
	}
	
	private void startRound()
	{
		showPreview = false;
	
		for (int n = 0; n < 20; n++) {
			shuffled[n] = n;
		}
	
		// Pieces are taken in shuffled order, wrapping around: three patterns from the easy tier,
		// three from the middle tier and four from the hard tier. At level 0 the tiers need
		// index-24 values of 2, 3 and 4; level 1 needs 4, 5 and 6; level 2 needs 3, 4 and 5.
		shuffled = (int[]) BarRenderer.newArray(20, 5, 20);
	
		int n1 = 0;
		int n2 = 0;
	
		while (n2 < 10) {
			if (n2 >= 6) {
				if (difficulty == 1 && patterns[shuffled[n1]][24] == 6 || difficulty == 2 && patterns[shuffled[n1]][24] == 5 || difficulty == 0 && patterns[shuffled[n1]][24] == 4) {
					patternOrder[n2++] = shuffled[n1];
				}
			}
			else if (n2 >= 3) {
				if (difficulty == 1 && patterns[shuffled[n1]][24] == 5 || difficulty == 2 && patterns[shuffled[n1]][24] == 4 || difficulty == 0 && patterns[shuffled[n1]][24] == 3) {
					patternOrder[n2++] = shuffled[n1];
				}
			}
			else {
				if (difficulty == 1 && patterns[shuffled[n1]][24] == 4 || difficulty == 2 && patterns[shuffled[n1]][24] == 3 || difficulty == 0 && patterns[shuffled[n1]][24] == 2) {
					patternOrder[n2++] = shuffled[n1];
				}
			}
	
			if (++n1 >= 20) {
				n1 = 0;
			}
		}
	
		dropDelay = 0;
	
		for (n2 = 0; n2 < 12; n2++) {
			slots[n2][0] = -1;
			slots[n2][5] = 0;
			lanePending[0][n2] = -1;
			lanePending[1][n2] = -1;
		}
	
		for (n2 = 0; n2 < laneSlots.length; n2++) {
			laneSlots[n2][0] = 0;
			laneSlots[n2][1] = 0;
			laneSlots[n2][3] = 0;
		}
	
		n2 = 0;
	
		int numRight = 0;
		int n3 = 0;
	
		// Each direction entry in the round's pattern puts a random digit in that side's list,
		// stopping at the first -1.
		while (n3 < 12) {
			int dir;
	
			if ((dir = patterns[patternOrder[roundIndex]][(n3 << 1) + 1]) == -1) {
				break;
			}
	
			if (dir == 0) {
				lanePending[0][n2++] = BarRenderer.randomInt(0, 9);
			}
			else if (dir == 1) {
				lanePending[1][numRight++] = BarRenderer.randomInt(0, 9);
			}
	
			n3++;
		}
	
	
		int sumLeft = 0;
		int sumRight = 0;
	
		for (int n = 0; n < 12; n++) {
			int val;
	
			if ((val = lanePending[0][n]) != -1) {
				sumLeft += val;
			}
	
			if ((val = lanePending[1][n]) != -1) {
				sumRight += val;
			}
		}
	
		targetValue = sumRight - sumLeft;
	
		// nudge the digits until the answer is a single digit from 0 to 9
		int correction;
	
		if (targetValue < 0) {
			correction = 1;
		}
		else if (targetValue >= 10) {
			correction = 2;
		}
		else {
			correction = 0;
		}
	
		// Each pass moves every digit one step toward the range. Left 7 and 8 against right 3 give
		// -12; the passes then give -9, -6, -3 and 0.
		if (correction != 0) {
			while (true) {
				sumLeft = 0;
				sumRight = 0;
	
				for (int n = 0; n < 12; n++) {
					int val;
					int tmp;
	
					if ((val = lanePending[0][n]) != -1) {
						tmp = val;
	
						if (correction == 1) {
							if (--tmp < 0) {
								tmp = 0;
							}
						}
						else {
							if (++tmp > 9) {
								tmp = 9;
							}
						}
	
						lanePending[0][n] = tmp;
						sumLeft += tmp;
					}
	
					if ((val = lanePending[1][n]) != -1) {
						tmp = val;
	
						if (correction == 1) {
							if (++tmp > 9) {
								tmp = 9;
							}
						}
						else {
							if (--tmp < 0) {
								tmp = 0;
							}
	
						}
	
						lanePending[1][n] = tmp;
						sumRight += tmp;
					}
				}
	
				targetValue = sumRight - sumLeft;
	
				if (correction == 1) {
					if (targetValue >= 0) {
						break;
					}
				}
				else if (targetValue < 10) {
					break;
				}
			}
		}
	
		// leftIndex and rightIndex are read cursors into the left and right digit lists.
		leftIndex = rightIndex = cursorIndex = 0;
		slotCount = patterns[patternOrder[roundIndex]][24];
		slotCount <<= 1;
		int dim = 12;
	
		// Each pass fills the first empty slot with the next piece. It then stores the following
		// piece's scaled delay in the slot at that index and marks that slot unreleased.
		placeLoop:
		while (cursorIndex < slotCount) {
			int n = cursorIndex;
	
			while (n < dim) {
				int x = 0;
	
				while (true) {
					if (x < 12) {
						if (slots[x][0] != -1) {
							x++;
							continue;
						}
	
						int dir;
						
						int itemId = patterns[patternOrder[roundIndex]][(cursorIndex << 1) + 1];
	
						slots[x][1] = dir = itemId;
	
						if (dir == 0) {
							slots[x][0] = lanePending[dir][leftIndex++];
						}
						else {
							slots[x][0] = lanePending[dir][rightIndex++];
						}
	
						// At level 1, from round 5 on, pieces move one pixel per tick faster.
						slots[x][2] = BarRenderer.randomInt(2, 4);
	
						if (difficulty == 1 && roundIndex >= 5) {
							slots[x][2]++;
						}
	
						if (slots[x][1] == 0) {
							slots[x][3] = clipX - display.charWidth((char) slots[x][0]);
						}
						else {
							slots[x][3] = clipX + clipWidth;
						}
	
						boolean done = false;
	
						// try random lanes first, each lane takes at most two pieces per side
						rand:
						for (int zmn = 0; zmn < 12; zmn++) {
							int ri = BarRenderer.randomInt(0, 3);
	
							if (laneSlots[(ri << 1) + itemId][dir] >= 2) {
								continue;
							}
	
							// The first piece in a row fixes the row's speed; later pieces are
							// slowed to it, so they cannot overtake.
							if (laneSlots[(ri << 1) + itemId][dir] == 0) {
								laneSlots[(ri << 1) + itemId][3] = slots[x][2];
							}
							else if (laneSlots[(ri << 1) + itemId][3] < slots[x][2]) {
								slots[x][2] = laneSlots[(ri << 1) + itemId][3];
							}
	
							laneSlots[(ri << 1) + itemId][dir]++;
							slots[x][4] = clipY + laneSlots[(ri << 1) + itemId][2];
	
							if (slots[x][4] < clipY + 3) {
								slots[x][4] = clipY + 3;
							}
	
							// Direction 0 uses the even rows and direction 1 the odd ones. The top
							// pair drifts down and the bottom pair drifts up, toward the middle.
							if (ri == 0) {
								slots[x][5] = 1;
							}
							else if (ri == 3) {
								slots[x][5] = 2;
							}
							else {
								slots[x][5] = 0;
							}
	
							done = true;
	
							break rand;
						}
	
						// otherwise take the first lane with room
						if (!done) {
							for (int k = 0; k < laneSlots.length >> 1; k++) {
								if (laneSlots[(k << 1) + itemId][dir] < 2) {
									if (laneSlots[(k << 1) + itemId][dir] == 0) {
										laneSlots[(k << 1) + itemId][3] = slots[x][2];
									}
									else if (laneSlots[(k << 1) + itemId][3] < slots[x][2]) {
										slots[x][2] = laneSlots[(k << 1) + itemId][3];
									}
	
									laneSlots[(k << 1) + itemId][dir]++;
									slots[x][4] = clipY + laneSlots[(k << 1) + itemId][2];
	
									if (slots[x][4] < clipY + 3) {
										slots[x][4] = clipY + 3;
									}
	
									if (k == 0) {
										slots[x][5] = 1;
									}
									else if (k == 3) {
										slots[x][5] = 2;
									}
									else {
										slots[x][5] = 0;
									}
	
									break;
								}
							}
						}
					
						prevDir = lastDir;
						lastDir = slots[x][1];
						prevDrift = lastDrift;
						lastDrift = slots[x][5];
	
						cursorIndex++;
					}
	
					if (cursorIndex < 12) {
						savedDelay = dropDelay;
						dropDelay = patterns[patternOrder[roundIndex]][cursorIndex << 1];
						// Scales the pattern value by 40, so 5 becomes 5 * 10240 >> 8 = 200.
						dropDelay = (dropDelay * 10240) >> 8;
						slots[cursorIndex][7] = dropDelay;
						slots[cursorIndex][6] = 0;
					}
					else {
						dropDelay = -1;
					}
	
					// a zero delay places the next piece right away
					if (dropDelay == 0) {
						n++;
						break;
					}
	
					continue placeLoop;
				}
			}
		}
	
		// Identical pieces would overlap, so the later one is moved back by three '\b' glyph
		// widths behind its start; a leftward piece is also raised by the same amount.
		for (int n = 0; n < slotCount; n++) {
			for (int m = n + 1; m < slotCount; m++) {
				if (slots[n][1] == slots[m][1] && slots[n][2] == slots[m][2] && slots[n][3] == slots[m][3] && slots[n][4] == slots[m][4] && slots[n][5] == slots[m][5])   {
					int width = display.charWidth('\b') * 3;
					slots[m][3] += slots[m][1] == 0 ? -width : width;
	
					if (slots[m][1] == 1) {
						slots[m][4] -= width;
					}
					else if (slots[m][1] == 2) {
						slots[m][4] += width;
					}
				}
			}
		}
	
		slotPointer = 0;
		dropDelay = slots[slotPointer][7];
		slots[slotPointer][6] = 1;
	
		idleTime = 0;
		setTimer(timeLimit);
		refreshPage();
		refresh();
	}
	
	
	protected final void handleKey(int keyCode) {
		super.handleKey(keyCode);
	
		if (keyCode == 0) {
			return;
		}
	
		int digit;
	
		if ((digit = BarRenderer.keyToChar(keyCode)) == -1) {
			return;
		}
	
		switch (state) {
			case 8:
				if (!isTargetVisible() && !showPreview) {
					return;
				}
	
				// Key digits arrive as character codes, so '7' arrives as 55 and becomes 7.
				pickedValue = digit - 48 /*'0'*/;
	
				if (pickedValue == targetValue) {
					score		++;
					resultFlag	= 1;
				}
				else {
					resultFlag = 0;
				}
	
				refresh();
	
				changeState(6);
				break;
		}
	}
	
	
}
