/*
 * Runs a timed quiz of 50 arithmetic problems taken from a loaded problem table, shown as a
 * scrolling column of five rows. resetProblems chooses and shuffles which table rows are played,
 * computeAnswers fills in their results, and nextProblem advances problemIndex and rebuilds the
 * row strings. Digit keys in state 8 pass through handleKey to submitDigit, which grades the
 * answer and moves to state 6. update then cycles states 6, 9 (scroll), 5 (next problem) and 8
 * until problem 49 is done. State 3 replays the same board with the answers typed automatically on
 * each timer fire.
 */
import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen extends GameScreen {

    /**
     * Row 0 holds the problem just answered, row 1 the current one, and rows 2 to 4 the upcoming
     * ones.
     */
    private static final int ROWS = 5;
    /**
     * Column indexes into each problemData entry: CELL is the problemTable row used, OPR the value
     * typed so far, RES the computed answer; column 4 holds 0 for untouched, 1 for answered and 2
     * for timed out.
     */
    private static final int CELL = 0;
    private static final int OPR  = 1;
    private static final int RES  = 2;

    // resources
    private Font numberFont;
    private Skin iconSprite;
    private Skin cellSprite;
    private Skin markSprite;
    /**
     * Each problemTable row holds the first operand, an operator code (0 +, 1 -, 2 *, 3 /), the
     * second operand, and two flags marking whether the first or second operand carries one
     * decimal place, so 15 with its flag set reads 1.5.
     */
    private int[][] problemTable;

    private int problemIndex;
    /**
     * Answer for the current problem, copied from its RES column by nextProblem and compared with
     * the typed value in submitDigit.
     */
    private int expectedAnswer;

    // row input
    private int digitInput;
    /**
     * digitInput is the digit waiting to be submitted (-1 when none), digitCount is how many
     * digits were already submitted for this problem, and typedValue is the number they form.
     */
    private int digitCount;
    private int typedValue;

    /**
     * 200 entries cover the three shuffled pools, but only the first 50 are played and get answers
     * computed.
     */
    private int[][] problemData   = new int[200][5];
    /**
     * The two digits typed for each problem, -1 where none was entered.
     */
    private int[][] digitsEntered = new int[200][2];
    private String[] rowTexts     = { "", "", "", "", "" };

    private int rowSpacing;
    private int scrollOffset   = 0;
    /**
     * Digits shown in the answer cell for rows 0 and 1; index 1 stays -1 when only one digit was
     * typed, and nextProblem shifts row 1 into row 0.
     */
    private int[][] answerDigits = new int[2][2];

    /**
     * Vertical offset that centres text in a cell; state 3 sets it to that plus topOffset.
     */
    private int columnOffset;
    private int topOffset = 0;
    /**
     * Mark for rows 0 and 1: 0 draws a wrong mark, 1 a right mark, and 2 nothing.
     */
    private int[] rowStates = new int[2];

    /**
     * Sum of frame deltas while in state 3, passed to drawTimer divided by 30.
     */
    private int elapsed;

    public PuzzleScreen(AppMain host, byte difficulty) {
        super(host, difficulty);
        AppMain.musicId = 264;
        background = this.host.text(281);
        overlay    = this.host.text(38);
        styleId = 1;
        initGame();
    }

    public final void initGame() {
        super.initGame();
        // 50 problems at 8000 each, so totalTime is 400000.
        roundLimit = 50;
        timeLimit  = 8000L;
        totalTime  = roundLimit * (int) timeLimit;

        ((CanvasBase) host).openPack(30);
        problemTable = (int[][]) BarRenderer.loadArray(BarRenderer.arrayData, 272);

        numberFont   = new Font(983, 984);
        iconSprite   = new Skin(196);
        cellSprite   = new Skin(555);
        // Half the gap between the cell frame height and the font line height, so text sits
        // vertically centred in a cell; a 30-pixel cell and a 20-pixel line give 5.
        columnOffset = (cellSprite.dimension(1) - numberFont.lineHeight) >> 1;
        markSprite   = new Skin(950);

        // The order matters: computeAnswers reads the CELL column that resetProblems has just
        // shuffled.
        resetProblems();
        computeAnswers();
        // Clearing both answer rows and marks means the first screen shows no digits or marks.
        answerDigits[1][0] = -1;
        answerDigits[1][1] = -1;
        answerDigits[0][0] = -1;
        answerDigits[0][1] = -1;
        rowStates[1] = 2;
        rowStates[0] = 2;

        changeState(0);
    }

    /**
     * Draws the problem column, then the typed digits and the right or wrong marks for rows 0 and
     * 1, and finally restores a full-screen clip so later painting is not cut off.
     */
    private void drawBoard(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        AppMain.setFont(numberFont);
        // The icon sits beside row 1, the current problem.
        iconSprite.draw(g, 0, clipX,
                clipY + rowSpacing + columnOffset, 0);

        for (int row = 0; row < ROWS; row++) {
            int x = clipX + iconSprite.partWidth(0);
            int y = clipY + scrollOffset + columnOffset + row * rowSpacing;
            // The clip starts topOffset below clipY, so text scrolled above that line is hidden.
            g.setClip(clipX, clipY + topOffset, clipWidth * 2, clipHeight - topOffset);

            numberFont.drawString(g, rowTexts[row],
                    x, y, 0, true);

            // problemIndex + row within 1 to 50 means the row shows a real problem (index
            // problemIndex + row - 1 within 0 to 49), so empty rows get no answer cell.
            if (problemIndex + row <= 50
                    && problemIndex + row > 0) {
                cellSprite.draw(g, 1,
                        x + numberFont.measure(rowTexts[row], 0),
                        y - (cellSprite.dims[1] + (cellSprite.dims[3] >> 1))
                                + (numberFont.lineHeight >> 1),
                        0);
            }
        }

        // Only rows 0 and 1 can carry answers; x lands at the end of the row's text, where the
        // answer cell was drawn.
        for (int row = 0; row < answerDigits.length; row++) {
            int x = clipX + iconSprite.partWidth(0)
                    + numberFont.measure(rowTexts[row], 0);
            int y = clipY + scrollOffset + columnOffset + row * rowSpacing;

            for (int col = 0; col < answerDigits[row].length; col++) {
                // Digits are drawn only for a real problem with a non-negative answer, and only
                // once a first digit exists; two digits are joined, so 4 and 2 show as 42, centred
                // on the cell.
                if (problemIndex + row > 0
                        && problemData[problemIndex - 1 + row][RES] >= 0
                        && answerDigits[row][0] >= 0) {
                    numberFont.drawString(g,
                            answerDigits[row][1] == -1
                                    ? Integer.toString(answerDigits[row][0])
                                    : Integer.toString(answerDigits[row][0])
                                            + Integer.toString(answerDigits[row][1]),
                            x + cellSprite.dims[0] + (cellSprite.dims[2] >> 1),
                            clipY + scrollOffset + columnOffset + row * rowSpacing,
                            17, true);
                }
            }

            // The mark goes just right of the answer cell, half a line lower.
            x += cellSprite.partWidth(1);
            y += numberFont.lineHeight >> 1;

            if (problemIndex + row > 0) {
                switch (rowStates[row]) {
                    case 0:
                        markSprite.draw(g, 1, x, y, 6);
                        break;
                    case 1:
                        markSprite.draw(g, 0, x, y, 6);
                        break;
                    default:
                        break;
                }
            }
        }

        g.setClip(0, 0, 240, AppMain.screenHeight);
    }

    public final void paint(Graphics g) {
        super.paint(g);
        switch (state) {
            // In state 3 the board is drawn only in host phase 0, while the timer and the host HUD
            // are always drawn.
            case 3:
                switch (host.phase) {
                    case 0:
                        drawBoard(g);
                        break;
                    default:
                        break;
                }
                drawTimer(g, elapsed / 30);
                host.paintHud(g);
                break;
            case 9:
                drawHud(g);
                drawBoard(g);
                break;
            case 4:
            case 5:
            case 6:
            case 8:
                drawHud(g);
                drawBoard(g);
                break;
            default:
                break;
        }
    }

    public final void changeState(int s) {
        super.changeState(s);
        switch (state) {
            case 9:
                // State 9 starts a 1000 timer, which update uses to scroll the rows up by one
                // spacing.
                setTimer(1000L);
                refreshPage();
                break;
            case 8:
                refreshPage();
                break;
            case 6:
                // The time spent on the finished problem is added to accumulatedTime before
                // showResult gets the current row's mark.
                accumulatedTime += frameTime;
                showResult(rowStates[1]);
                break;
            case 5:
                // State 5 arms the per-problem time limit; expectedAnswer is reset here and set
                // again when nextProblem runs in update.
                setTimer(timeLimit);
                computeRowSpacing();
                expectedAnswer = 0;
                break;
            case 4:
                // State 4 starts a new game with a fresh problem selection and answers, zero score
                // and idle time, and problemIndex -1 so the first nextProblem lands on 0.
                setMode(3, 0);
                resetProblems();
                computeAnswers();
                accumulatedTime = 0;
                score        = 0;
                idleTime     = 0;
                problemIndex = -1;
                break;
            case 3:
                // A random topOffset of 0 to 3 shifts both the clip top and the text offset; it
                // must be set before computeRowSpacing, which subtracts it.
                topOffset  = host.random.nextInt(4);
                columnOffset = ((cellSprite.dimension(1) - numberFont.lineHeight) >> 1) + topOffset;
                setMode(3, 0);
                AppMain.layoutMode = 1;
                problemIndex       = -1;
                setTimer(1000L);
                refreshPage();
                nextProblem();
                computeRowSpacing();
                elapsed = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Fits four cell heights into the clip height minus topOffset, splits what is left into three
     * gaps and adds one cell height. Example: clipHeight 200, cell 30 and topOffset 2 leave 78,
     * which is 26 per gap, so the spacing is 56.
     */
    private void computeRowSpacing() {
        int available = clipHeight
                - 4 * cellSprite.dimension(1)
                - topOffset;
        rowSpacing = (available / 3) + cellSprite.dimension(1);
    }

    public final void update() {
        super.update();
        handleKey(AppMain.pressedKey);
        switch (state) {
            case 3:
                switch (host.phase) {
                    case 0:
                        switch (AppMain.subState) {
                            case 0:
                                elapsed += AppMain.frameDelta;
                                // On each timer fire the demo types the answer as its tens digit
                                // (for answers of 10 or more) and then its ones digit, so 42
                                // submits 4 and then 2; being in state 3 keeps submitDigit from
                                // leaving the state.
                                if (fired) {
                                    int ans = problemData[problemIndex][RES];
                                    if (ans >= 10) {
                                        digitInput = ans / 10;
                                        submitDigit();
                                    }
                                    digitInput = ans % 10;
                                    submitDigit();
                                    // subState 1 scrolls the rows until the next fire.
                                    AppMain.subState = 1;
                                    refreshPage();
                                }
                                break;
                            case 1:
                                updateScroll();
                                if (fired) {
                                    // After problem 49 the index wraps to -1, so nextProblem
                                    // restarts at problem 0.
                                    if (problemIndex == 49) {
                                        problemIndex = -1;
                                    }
                                    nextProblem();
                                    refreshPage();
                                    AppMain.subState = 0;
                                    elapsed = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                // State 4 passes straight to 5, and state 5 advances to the next problem before
                // waiting for input in 8.
                changeState(5);
                break;
            case 5:
                nextProblem();
                changeState(8);
                break;
            case 8:
                // A timer fire in state 8 means the time limit ran out, so the problem is marked
                // timed out (status 2) with a wrong mark.
                if (fired) {
                    problemData[problemIndex][4] = 2;
                    rowStates[1] = 0;
                    if (state != 3) {
                        changeState(6);
                    }
                }
                break;
            case 9:
                updateScroll();
                // State 9 scrolls for 1000 of frame time, then state 5 advances.
                if (frameTime >= 1000L) {
                    changeState(5);
                }
                break;
            case 6:
                // While problems remain, state 6 moves on to 9; after index 49 it waits for more
                // than 1000 of idle time before state 10.
                if (problemIndex < 49) {
                    changeState(9);
                    break;
                }
                idleTime += AppMain.frameDelta;
                if (idleTime > 1000L) {
                    changeState(10);
                }
                break;
            case 12:
                host.tick();
                break;
            default:
                break;
        }
    }

    public final void handleKey(int keyCode) {
        super.handleKey(keyCode);
        if (keyCode == 0) {
            return;
        }
        // keyToChar gives a character code, so subtracting 48 turns '0' to '9' into 0 to 9; digits
        // count only in state 8.
        int digit = BarRenderer.keyToChar(keyCode);
        if (digit == -1) {
            return;
        }
        switch (state) {
            case 8:
                digitInput = digit - 48;
                submitDigit();
                break;
            default:
                break;
        }
    }

    /**
     * Clears typing and scroll, advances problemIndex and its answer, and rebuilds all five row
     * strings. It then shifts row 1's mark and digits into row 0.
     */
    private void nextProblem() {
        digitInput = -1;
        digitCount = 0;
        typedValue = 0;
        scrollOffset = 0;
        problemIndex++;
        expectedAnswer = problemData[problemIndex][RES];

        for (int row = 0; row < rowTexts.length; row++) {
            // Each row shows problem problemIndex + row - 1; an index outside 0 to 49 leaves an
            // empty string.
            int pi = problemIndex + row - 1;
            StringBuffer sb = new StringBuffer();
            if (pi >= 0 && pi <= 49) {
                StringBuffer[] operands = new StringBuffer[2];
                operands[0] = new StringBuffer().append(problemTable[problemData[pi][CELL]][0]);
                operands[1] = new StringBuffer().append(Integer.toString(problemTable[problemData[pi][CELL]][2]));

                // With a decimal flag set, a two-digit operand gets a point between its digits (15
                // becomes 1.5), while a one-digit operand is prefixed with 0 and a point (5
                // becomes 0.5).
                if (problemTable[problemData[pi][CELL]][3] == 1) {
                    if (problemTable[problemData[pi][CELL]][0] >= 10) {
                        operands[0] = new StringBuffer().append(operands[0].charAt(0))
                                .append('.').append(operands[0].charAt(1));
                    } else {
                        operands[0].insert(0, '.').insert(0, 0);
                    }
                }
                if (problemTable[problemData[pi][CELL]][4] == 1) {
                    if (problemTable[problemData[pi][CELL]][2] >= 10) {
                        operands[1] = new StringBuffer().append(operands[1].charAt(0))
                                .append('.').append(operands[1].charAt(1));
                    } else {
                        operands[1].insert(0, '.').insert(0, 0);
                    }
                }

                sb.append((Object) operands[0]);
                // Operator codes 0 to 3 become + - * /, and the text ends with '=', giving for
                // example 1.5+2.5=.
                switch (problemTable[problemData[pi][CELL]][1]) {
                    case 0:
                        sb.append('+');
                        break;
                    case 1:
                        sb.append('-');
                        break;
                    case 2:
                        sb.append('*');
                        break;
                    case 3:
                        sb.append('/');
                        break;
                    default:
                        break;
                }
                sb.append((Object) operands[1]).append('=');
            }
            rowTexts[row] = sb.toString();
        }

        // The answered problem keeps its mark and digits in row 0 after scrolling, while row 1
        // starts clear.
        rowStates[0]       = rowStates[1];
        rowStates[1]       = 2;
        answerDigits[0][0] = answerDigits[1][0];
        answerDigits[0][1] = answerDigits[1][1];
        answerDigits[1][0] = -1;
        answerDigits[1][1] = -1;
    }

    /**
     * step is the frame time per pixel needed to cover one spacing in 1000; delta is the number of
     * pixels reached so far, capped at rowSpacing and negated to move the rows up. With rowSpacing
     * 56, step is 17, and a frameTime of 500 gives -29.
     */
    private void updateScroll() {
        int step = 1000 / rowSpacing;
        int delta = frameTime / step;
        scrollOffset = -(delta > rowSpacing ? rowSpacing : delta);
    }

    private void resetProblems() {
        // Every entry starts with its own index as its table row, status 0, and no typed digits or
        // value.
        for (int i = 0; i < 200; i++) {
            problemData[i][CELL] = i;
            problemData[i][4]  = 0;
            digitsEntered[i][0] = -1;
            digitsEntered[i][1] = -1;
            problemData[i][OPR] = -1;
        }

        // shuffle each of the three problem pools within its own range
        for (int q = 0; q < 3; q++) {
            int wrap;
            int start;
            // The pools are slots 0 to 59, 60 to 139 and 140 to 199.
            if (q == 0) {
                wrap = 60;
                start = 0;
            } else if (q == 1) {
                wrap = 80;
                start = 60;
            } else {
                wrap = 60;
                start = 140;
            }
            for (int i = 0; i < wrap; i++) {
                // Each slot swaps with a random slot in the same pool, so the pools never mix.
                int j = (BarRenderer.randomInt(0, 1000) >>> 1) % wrap + start;
                int t = problemData[start + i][CELL];
                problemData[start + i][CELL] = problemData[j][CELL];
                problemData[j][CELL] = t;
            }
        }

        // Difficulty 2 plays 50 problems from the second pool, slots 60 to 109.
        if (difficulty == 2) {
            for (int i = 0; i < 50; i++) {
                problemData[i][CELL] = problemData[60 + i][CELL];
            }
            return;
        }

        // Other difficulties take 25 problems from each of two pools. Difficulty 0 uses slots 0 to
        // 24 of the first pool and 85 to 109 of the second; otherwise slots 60 to 84 of the second
        // and 165 to 189 of the third are used.
        for (int q = 0; q < 2; q++) {
            int source = difficulty == 0
                    ? (q == 0 ? 0 : 60)
                    : (q == 0 ? 60 : 140);
            for (int i = 0; i < 25; i++) {
                problemData[q * 25 + i][CELL] = problemData[q * 25 + i + source][CELL];
            }
        }
    }

    /**
     * Answers of 10 or more need two key presses.
     */
    private void submitDigit() {
        if (digitInput != -1) {
            boolean twoDigit = false;
            if (problemData[problemIndex][RES] >= 10) {
                twoDigit = true;
            }

            // The first digit of any answer goes in slot 0; only the second digit of a two-digit
            // answer goes in slot 1 and extends typedValue.
            if (!(twoDigit && digitCount != 0)) {
                digitsEntered[problemIndex][0] = digitInput;
                answerDigits[1][0] = digitInput;
                typedValue = digitInput;
            } else {
                digitsEntered[problemIndex][1] = digitInput;
                answerDigits[1][1] = digitInput;
                typedValue = typedValue * 10 + digitInput;
            }
            problemData[problemIndex][OPR] = typedValue;

            int verdict = -1;
            // A verdict of -1 means wait. A first digit of a two-digit answer fails at once if it
            // differs from the tens digit; otherwise judging waits for the second digit. For
            // answer 42, typing 5 fails immediately, while 4 then 2 forms 42 and passes. One-digit
            // answers are judged on the first key.
            if (twoDigit && digitCount != 1) {
                if (problemData[problemIndex][RES] >= 10
                        && digitCount == 0
                        && problemData[problemIndex][RES] / 10 != digitInput) {
                    verdict = 0;
                }
            } else if (expectedAnswer == problemData[problemIndex][OPR]) {
                verdict = 1;
            } else {
                verdict = 0;
            }

            digitInput = -1;
            if (verdict != -1) {
                if (verdict == 1) {
                    score++;
                    rowStates[1] = 1;
                } else if (verdict == 0) {
                    rowStates[1] = 0;
                }
                // Any verdict marks the problem answered, and the game leaves for state 6 except
                // in demo state 3.
                problemData[problemIndex][4] = 1;
                if (state != 3) {
                    changeState(6);
                }
            }
            digitCount++;
            return;
        }

        // With no digit pending, a timer fire outside state 3 counts as a timeout, the same way
        // state 8 handles it in update.
        if (fired && state != 3) {
            problemData[problemIndex][4] = 2;
            rowStates[1] = 0;
            if (state != 3) {
                changeState(6);
            }
        }
    }

    /**
     * For + and -, the result is divided by ten once if either operand is flagged, so 15 + 25
     * gives 40 and then 4. For * and /, it is divided once per flagged operand, and integer
     * division drops any remainder. The - and * branches read the operator through OPR, whose
     * value 1 is the operator column.
     */
    private void computeAnswers() {
        for (int i = 0; i < 50; i++) {
            int qi = problemData[i][CELL];
            if (problemTable[qi][1] == 0) {
                problemData[i][RES] = problemTable[qi][0] + problemTable[qi][2];
                if (problemTable[qi][3] == 1 || problemTable[qi][4] == 1) {
                    problemData[i][RES] /= 10;
                }
            } else if (problemTable[problemData[i][CELL]][OPR] == 1) {
                problemData[i][RES] = problemTable[qi][0] - problemTable[qi][2];
                if (problemTable[qi][3] == 1 || problemTable[qi][4] == 1) {
                    problemData[i][RES] /= 10;
                }
            } else if (problemTable[problemData[i][CELL]][OPR] == 2) {
                problemData[i][RES] = problemTable[qi][0] * problemTable[qi][2];
                int k = 0;
                while (k < 2) {
                    if (problemTable[qi][k + 3] == 1) {
                        problemData[i][RES] /= 10;
                    }
                    k++;
                }
            } else {
                problemData[i][RES] = problemTable[qi][0] / problemTable[qi][2];
                int k = 0;
                while (k < 2) {
                    if (problemTable[qi][k + 3] == 1) {
                        problemData[i][RES] /= 10;
                    }
                    k++;
                }
            }
        }
        // problemIndex goes back to -1 so the next nextProblem starts at 0.
        problemIndex = -1;
    }
}
