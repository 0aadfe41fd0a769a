/*
 * Runs a ten-round memory game on a 3 by 3 grid: nine values are placed on the grid through
 * cellOrder, and digit keys 1 to 9 (1 top left, row by row) pick cells in the order the values sit
 * in cellValues. generateBoard builds the values and resets per-board state, and checkSelection
 * grades picks every frame. update walks states 5 (new board), 8 (play) and 6 (result) until the
 * tenth board leads to state 10. State 3 is a demonstration that picks the right cells by itself
 * each time its timer passes 800.
 */
import javax.microedition.lcdui.Graphics;

public final class MemoryScreen extends GameScreen {

    /**
     * Boards started so far, raised in state 5.
     */
    private int roundCount = 0;
    /**
     * Next step of the demonstration, 0 to 9.
     */
    private byte cellIndex = 0;
    private Font numberFont;
    private Skin cellSprite;
    private Skin highlightSprite;
    private int cellSize;
    private int gridX;
    private int gridY;
    /**
     * 1-based grid position picked by the player or the demo; -1 when none, and 0 is ignored.
     */
    private int selectedCell = -1;
    /**
     * Index into cellValues of the value that must be picked next.
     */
    private int matchIndex = 0;
    /**
     * cellValues holds the board values in their required order, cellRevealed is 0 for a correctly
     * picked grid cell and -1 otherwise, and cellOrder maps each grid position to a cellValues
     * index.
     */
    private int[] cellValues = new int[9];
    private int[] cellRevealed = new int[9];
    private int[] cellOrder = new int[9];
    private int[] patternIndexes = (int[]) BarRenderer.newArray(40, 4, 40);
    private int patternCursor = 0;
    /**
     * Nonzero while a wrong pick is highlighted; mismatchTimer measures how long it has been
     * shown.
     */
    private int mismatchFlag = 0;
    private int mismatchTimer = 0;
    /**
     * For each value index, the grid position that holds it, which the demo follows.
     */
    private final int[] solvedOrder = new int[9];
    private int[][] patterns;

    public MemoryScreen(AppMain host, byte difficulty) {
        super(host, difficulty);
        background = this.host.text(287);
        overlay    = this.host.text(49);
        numberFont = new Font(977, 978);
        cellSprite = new Skin(555);
        highlightSprite = new Skin(950);
        this.host.openPack(21);
        patterns = (int[][]) BarRenderer.loadArray(BarRenderer.arrayData, 274);
        styleId = 1;
        initGame();
    }

    public final void release() {
        // Drops the arrays, sprites and font so they can be reclaimed.
        super.release();
        cellValues      = null;
        cellRevealed    = null;
        cellOrder       = null;
        patternIndexes  = null;
        patterns        = null;
        cellSprite      = null;
        highlightSprite = null;
        numberFont      = null;
    }

    public final void initGame() {
        super.initGame();
        AppMain.musicId = 276;
        score     = 0;
        roundLimit = 10;
        timeLimit  = 10000L;
        totalTime  = roundLimit * (int) timeLimit;
        changeState(0);
    }

    /**
     * Arithmetic boards multiply 1 to 9 by base, so base 3 gives 3, 6 and so on up to 27.
     */
    private void generateBoard() {
        int base = difficulty == 0
                ? BarRenderer.randomInt(1, 3)
                : BarRenderer.randomInt(4, 9);

        // From round 8 on, every board uses a prebuilt pattern; rounds 5 to 7 also do for
        // difficulty 1, while other difficulties switch to the larger base range.
        boolean usePrebuilt = false;
        if (roundCount >= 8) {
            usePrebuilt = true;
        } else if (roundCount >= 5) {
            if (difficulty == 1) {
                usePrebuilt = true;
            } else {
                base = BarRenderer.randomInt(4, 9);
            }
        }

        if (!usePrebuilt) {
            int pos = 0;
            for (int i = 1; i < 10; i++) {
                cellValues[pos] = i * base;
                pos++;
            }
        } else {
            for (int i = 0; i < 9; i++) {
                // Each prebuilt board uses up the next entry in patternIndexes.
                cellValues[i] = patterns[patternIndexes[patternCursor]][i];
            }
            patternCursor++;
        }

        // A new grid layout and cleared per-board state, so nothing from the last board carries
        // over.
        cellOrder     = (int[]) BarRenderer.newArray(9, 4, 9);
        matchIndex      = 0;
        selectedCell    = -1;
        mismatchFlag = 0;
        mismatchTimer = 0;
        for (byte i = 0; i < 9; i++) {
            cellRevealed[i] = -1;
        }
    }

    /**
     * Centres three cells in each direction, so clipX 0, clipWidth 240 and cellSize 60 give gridX
     * 30.
     */
    private void layoutGrid() {
        cellSize = cellSprite.partWidth(1);
        gridX = clipX + (clipWidth >> 1) - ((3 * cellSize) >> 1);
        gridY = clipY + (clipHeight >> 1) - ((3 * cellSize) >> 1);
    }

    private void drawGrid(Graphics g) {
        int i;
        int x;
        int y;
        for (i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                x = gridX + j * cellSize;
                y = gridY + i * cellSize;
                cellSprite.draw(g, 1, x, y, 0);
            }
        }
        // Revealed cells get frame 0 over the empty frame, every value is centred in its cell, and
        // a mismatched pick gets a highlight (selectedCell is 1-based, hence the -1).
        for (i = 0; i < 9; i++) {
            if (cellRevealed[i] != -1) {
                x = gridX + cellSize * (i % 3);
                y = gridY + cellSize * (i / 3);
                cellSprite.draw(g, 0, x, y, 0);
            }
            x = gridX + cellSize * (i % 3)
                    + ((cellSize - numberFont.measure(
                            new StringBuffer().append("").append(cellValues[cellOrder[i]]).toString(), 0)) >> 1);
            y = gridY + cellSize * (i / 3)
                    + ((cellSize - numberFont.lineHeight) >> 1);
            numberFont.drawString(g,
                    new StringBuffer().append("").append(cellValues[cellOrder[i]]).toString(),
                    x, y, 0);

            if (mismatchFlag != 0 && selectedCell - 1 == i) {
                x = gridX + cellSize * (i % 3);
                y = gridY + cellSize * (i / 3);
                highlightSprite.draw(g, 1, x, y, 0);
            }
        }
    }

    public final void changeState(int s) {
        super.changeState(s);
        switch (state) {
            case 8:
                setTimer(timeLimit);
                refreshPage();
                break;
            case 6:
                accumulatedTime += frameTime;
                // resultFlag is 1 for a completed board and 0 for a timeout; state 6 then waits
                // 1000 before the next board.
                showResult(resultFlag);
                setTimer(1000L);
                refreshPage();
                break;
            case 4:
                setMode(2, 1);
                layoutGrid();
                break;
            case 3:
                setMode(2, 1);
                layoutGrid();
                AppMain.layoutMode = 2;
                AppMain.timer      = 1000;
                generateBoard();
                // solvedOrder[i] becomes the grid position whose value equals cellValues[i]; if
                // cellValues[0] sits at position 5, the demo presses cell 6 first.
                for (int i = 0; i < cellValues.length; i++) {
                    for (int j = 0; j < cellValues.length; j++) {
                        if (cellValues[i] == cellValues[cellOrder[j]]) {
                            solvedOrder[i] = j;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void update() {
        super.update();
        handleKey(AppMain.pressedKey);
        switch (state) {
            case 3:
                switch (host.phase) {
                    case 0:
                        // Demo phase 0 re-arms the timers and clears the board.
                        setTimer(timeLimit);
                        refreshPage();
                        for (byte i = 0; i < 9; i++) {
                            cellRevealed[i] = -1;
                        }
                        cellIndex = 0;
                        AppMain.timer      = 0;
                        matchIndex          = 0;
                        break;
                    case 1:
                        // In phase 1, each time AppMain.timer exceeds 800 the next right cell is
                        // picked; after nine picks the board is cleared and replayed.
                        // checkSelection's state 3 guard keeps the demo from leaving the state.
                        if (AppMain.timer > 800L) {
                            if (cellIndex < 9) {
                                selectedCell = solvedOrder[cellIndex++] + 1;
                                checkSelection();
                            } else {
                                setTimer(timeLimit);
                                refreshPage();
                                matchIndex = 0;
                                cellIndex  = 0;
                                for (byte i = 0; i < 9; i++) {
                                    cellRevealed[i] = -1;
                                }
                            }
                            AppMain.timer = 0;
                        }
                        AppMain.timer += AppMain.frameDelta;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                changeState(5);
                break;
            case 8:
                // A timer fire during play ends the board as lost; otherwise checkSelection runs
                // every frame so the mismatch highlight can time out.
                if (fired) {
                    resultFlag = 0;
                    changeState(6);
                    break;
                }
                checkSelection();
                break;
            case 5:
                roundCount++;
                generateBoard();
                changeState(8);
                break;
            case 6:
                // roundCount is raised only by update in state 5, so this check reads the number
                // of boards already played; after the tenth, the game moves to state 10.
                if (frameTime >= targetTime) {
                    changeState(5);
                    if (roundCount == 10) {
                        changeState(10);
                        return;
                    }
                }
                break;
            case 12:
                host.tick();
                break;
            default:
                break;
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        switch (state) {
            case 8:
                drawHud(g);
                drawGrid(g);
                break;
            case 6:
                drawHud(g);
                drawGrid(g);
                drawPointer(g, pointerX, pointerY, resultFlag);
                break;
            case 3:
                switch (host.phase) {
                    case 0:
                    case 1:
                        drawGrid(g);
                        if (cellIndex == 9) {
                            drawPointer(g, pointerX, pointerY, 1);
                        }
                        drawHud(g);
                        host.paintHud(g);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void checkSelection() {
        // The timer advances on every call, so the 500 delay passes even without key presses.
        mismatchTimer += AppMain.frameDelta;
        if (selectedCell == -1) {
            return;
        }
        // A wrong pick stays highlighted for 500 and then clears, and input is ignored meanwhile.
        if (mismatchFlag != 0) {
            if (mismatchTimer >= 500) {
                mismatchFlag = 0;
                selectedCell = -1;
            }
            return;
        }

        // A fresh cell is revealed. A cell already revealed cancels the selection, which also
        // clears a correct pick on the next frame, since a match does not reset selectedCell.
        if (selectedCell > 0) {
            if (cellRevealed[selectedCell - 1] != -1) {
                selectedCell = -1;
            } else {
                cellRevealed[selectedCell - 1] = 0;
            }
        }

        if (selectedCell <= 0) {
            return;
        }

        // A pick matches when the cell holds the next value in the sequence; the ninth match wins
        // the board.
        if (cellValues[matchIndex] == cellValues[cellOrder[selectedCell - 1]]) {
            matchIndex++;
            if (matchIndex >= 9 && state != 3) {
                score++;
                resultFlag = 1;
                changeState(6);
            }
            return;
        }

        // A miss hides the cell again and starts the highlight timer.
        cellRevealed[selectedCell - 1] = -1;
        mismatchFlag++;
        mismatchTimer = 0;
    }

    public final void handleKey(int keyCode) {
        super.handleKey(keyCode);
        if (keyCode == 0) {
            return;
        }
        int digit = BarRenderer.keyToChar(keyCode);
        if (digit == -1) {
            return;
        }
        switch (state) {
            case 8:
                if (mismatchFlag == 0) {
                    // Keys '1' to '9' give cells 1 to 9, and '0' gives 0, which checkSelection
                    // ignores; no new pick is taken while a mismatch is highlighted.
                    selectedCell = digit - 48;
                }
                break;
            default:
                break;
        }
    }
}
