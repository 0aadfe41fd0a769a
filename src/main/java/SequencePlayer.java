/**
 * Loads two int tables through AppMain's byte reader and walks them as rows of selectable entries.
 * table holds six ints per row and entries five ints per entry, grouped by row. load must read the
 * table (which 1) before the entries (which 0), because the entry pass drops some entries and
 * rewrites the counts and starts in table. handleInput moves cursorIndex within the current row,
 * reports the entry under it, and follows jump entries into other rows through seekRow.
 * recordCurrent appends each step to the value arrays; in mode 3 these are published to app, and
 * resetIndex can restore them.
 */
public class SequencePlayer
{
    AppMain app;
    int[] valueIds;
    int[] valueCodes;
    int[] valueKinds;
    public Object[] objects;
    /**
     * Field 0 is what currentCode returns. Field 1 becomes keyCode. Field 2 chooses a jump (1) or
     * a report (0) in handleInput. Field 3 is the jump target or extraValue. Field 4 is read by
     * extraAt.
     */
    int[] entries;
    /**
     * Field 0 is the row id that seekRow matches. Field 1 is the row's first entry index and field
     * 2 its entry count. Fields 4 and 5 give the slice of objects for argsAt; loading pads them
     * with 0.
     */
    int[] table;
    int recordCount;
    private int entryTotal;
    public int currentRow;
    public int cursorIndex;
    public int lastIndex;
    /**
     * Entry index where the current row starts; cursorIndex counts from it.
     */
    private int baseOffset;
    public int rowCount;
    public int pageStep;
    public int flagsA;
    public int flags;
    public int keyCode;
    public int extraFlags;
    public int extraValue;
    public int currentType;
    public int selectionIndex;
    /**
     * Entries dropped while loading; load uses it to trim the unused tail of the entry array.
     */
    private int removedCount;
    protected int mode;

    public SequencePlayer() {
        this.entryTotal = 0;
        this.currentRow = 0;
        this.cursorIndex = 0;
        this.lastIndex = 0;
        this.baseOffset = 0;
        this.rowCount = 0;
        this.pageStep = 0;
        this.flagsA = 0;
        this.flags = 0;
        this.keyCode = 0;
        this.extraFlags = 0;
        this.extraValue = 0;
        this.removedCount = 0;
    }
    
    public final void load(final int which, final int resourceId, final int offset) {
        AppMain.pending = this.app.readEntry(resourceId);
        AppMain.pendingOffset = offset;
        switch (which) {
            case 0:
                final int[] records = this.readRecords(0, 5, 5);
                // Each dropped record leaves five unwritten ints at the end. For example, 10
                // records with 2 dropped keep 40 of 50 ints.
                this.entries = new int[records.length - this.removedCount * 5];
                System.arraycopy(records, 0, this.entries, 0, this.entries.length);
                // Each row starts where the previous one ends
                for (int i = 1; i < this.table.length / 6; ++i) {
                    // Row 0 keeps its loaded start. Counts of 3 and 2 in rows 0 and 1, with row 0
                    // at 0, give starts 3 and 5. The byte cast keeps each start within -128 to
                    // 127.
                    this.table[i * 6 + 1] = (byte)(this.table[(i - 1) * 6 + 1] + this.table[(i - 1) * 6 + 2]);
                }
                break;
            case 1:
                this.table = this.readRecords(1, 4, 6);
                break;
        }
        AppMain.pending = null;
    }
    
    /**
     * Skips one byte, then reads an int giving how many ints follow. That count divided by n2 ints
     * per record gives the record count, and each record is widened to n3 slots. For the table (n2
     * 4, n3 6), a count of 24 gives 6 rows and 36 ints.
     */
    private int[] readRecords(final int n, final int n2, final int n3) {
        AppMain.readByte();
        final int[] array = new int[n3 * (readInt() / n2)];
        int n4 = 0;
        for (int n5 = 0; n5 < array.length / n3; ++n5) {
            int n6 = 0;
            for (int i = 0; i < n2; ++i) {
                // For entries, fields 0 and 1 are read together so that field 0 can decide whether
                // the record is kept.
                if (n == 0) {
                    if (i == 0) {
                        final int int1 = readInt();
                        final int int2 = readInt();
                        int b = 0;
                        // Code 204 is dropped unless AppMain.compactMode is set; every other code
                        // is kept.
                        switch (int1) {
                            case 204: {
                                if (!AppMain.compactMode) {
                                    b = 1;
                                    break;
                                }
                                break;
                            }
                        }
                        // Skipped entry: shrink its row and move the pending offset past it
                        if (b != 0) {
                            final int[] array2 = this.table;
                            int n7 = 0;
                            // Precondition: the table is loaded and field 1 equals some row's id.
                            while (n7 < this.table.length && this.table[n7 * 6] != int2) {
                                ++n7;
                            }
                            --array2[n7 * 6 + 2];
                            ++this.removedCount;
                            // 12 covers the three unread fields of 4 bytes each. n4 does not
                            // advance, so the next record takes this slot.
                            AppMain.pendingOffset += 12;
                            n6 = 1;
                            break;
                        }
                        ++i;
                        array[n4++] = int1;
                        array[n4++] = int2;
                    }
                    else {
                        array[n4++] = readInt();
                    }
                }
                else {
                    array[n4++] = readInt();
                }
            }
            if (n6 == 0) {
                for (int j = 0; j < n3 - n2; ++j) {
                    array[n4++] = 0;
                }
            }
        }
        return array;
    }
    
    /**
     * Big-endian: the first byte keeps its sign and the other three are masked to 0..255. Bytes 0,
     * 0, 1, 44 give 300, and a first byte of -1 makes the result negative.
     */
    private static int readInt() {
        return (AppMain.readByte() << 24) + ((AppMain.readByte() & 0xFF) << 16) + ((AppMain.readByte() & 0xFF) << 8) + (AppMain.readByte() & 0xFF);
    }
    
    /**
     * With a saved path in mode 3, the arrays held by app are used directly, and recordCount is
     * one less than the saved count, so the next record overwrites the last saved step. Otherwise
     * each array gets one slot per row and recording starts over; these sizes limit how many steps
     * can be stored until the next reset.
     */
    public final void resetIndex() {
        if (this.app.savedValid && this.mode == 3) {
            this.entryTotal = this.app.savedIds.length;
            this.valueIds = this.app.savedIds;
            this.valueCodes = this.app.savedValues;
            this.valueKinds = this.app.savedCodes;
            this.recordCount = this.app.savedCount - 1;
        }
        else {
            this.entryTotal = this.table.length / 6;
            this.valueIds = new int[this.entryTotal];
            this.valueCodes = new int[this.entryTotal];
            this.valueKinds = new int[this.entryTotal];
            this.recordCount = 0;
        }
    }
    
    /**
     * Bit groups of n are handled in order: 0x1000A0, then select (0x2050), forward (0x10002),
     * back (0x401), then 0x1004 and 0x4008 in rows with id 400. One call can therefore both select
     * and move. Each movement group sets flag 0x4 and reports the entry under the cursor, even
     * when the cursor cannot move.
     */
    public void handleInput(final int n) {
        this.flags = 0;
        this.keyCode = 0;
        this.extraFlags = 0;
        this.extraValue = 0;
        if ((n & 0x1000A0) != 0x0) {
            this.flags |= 0x10;
        }
        if (this.rowCount == 0) {
            return;
        }
        if ((n & 0x2050) != 0x0) {
            // In a row with id 300, selecting an entry whose code is not 301 ends the call, so
            // movement bits in the same call are ignored too.
            if (this.currentCode() != 301 && this.currentAction() == 300) {
                return;
            }
            // A jump records the step and opens the row whose id is field 3, with the cursor on
            // its first entry.
            if (this.entries[(this.baseOffset + this.cursorIndex) * 5 + 2] == 1) {
                this.recordCurrent();
                this.seekRow(this.entries[(this.baseOffset + this.cursorIndex) * 5 + 3], 0);
            }
            else if (this.entries[(this.baseOffset + this.cursorIndex) * 5 + 2] == 0) {
                // Only these codes are added to the path, but every report selection sets flag 0x1
                // and reports the entry.
                switch (this.currentCode()) {
                    case 204:
                    case 300:
                    case 301:
                    case 304:
                    case 801:
                    case 900:
                    case 901:
                    case 902:
                    case 903:
                    case 904:
                    case 905:
                    case 906:
                    case 907:
                    case 908:
                    case 909:
                    case 1302:
                    case 1600:
                    case 1601:
                    case 1602: {
                        this.recordCurrent();
                        break;
                    }
                }
                this.flags |= 0x1;
                this.keyCode = this.entries[(this.baseOffset + this.cursorIndex) * 5 + 1];
                this.extraFlags = this.entries[(this.baseOffset + this.cursorIndex) * 5];
                this.extraValue = this.entries[(this.baseOffset + this.cursorIndex) * 5 + 3];
            }
        }
        if ((n & 0x10002) != 0x0) {
            if (this.currentAction() == 400) {
                // Rows with id 400 step by pageStep and stop at the edge; other rows step by one
                // and wrap. With rowCount 7 and pageStep 3, forward from 3 reaches 6 but from 4
                // stays put. With rowCount 4, forward from 3 wraps to 0.
                if (this.cursorIndex < this.rowCount - this.pageStep) {
                    this.cursorIndex += this.pageStep;
                }
            }
            else {
                if (this.cursorIndex < this.rowCount - 1) {
                    ++this.cursorIndex;
                }
                else {
                    this.cursorIndex = 0;
                }
                if (this.currentAction() == 200) {
                    this.lastIndex = this.cursorIndex;
                }
            }
            this.flags |= 0x4;
            this.keyCode = this.entries[(this.baseOffset + this.cursorIndex) * 5 + 1];
            this.extraFlags = this.entries[(this.baseOffset + this.cursorIndex) * 5];
            this.extraValue = this.entries[(this.baseOffset + this.cursorIndex) * 5 + 3];
        }
        if ((n & 0x401) != 0x0) {
            if (this.currentAction() == 400) {
                if (this.cursorIndex >= this.pageStep) {
                    this.cursorIndex -= this.pageStep;
                }
            }
            else {
                if (this.cursorIndex > 0) {
                    --this.cursorIndex;
                }
                else {
                    this.cursorIndex = this.rowCount - 1;
                }
                if (this.currentAction() == 200) {
                    this.lastIndex = this.cursorIndex;
                }
            }
            this.flags |= 0x4;
            this.keyCode = this.entries[(this.baseOffset + this.cursorIndex) * 5 + 1];
            this.extraFlags = this.entries[(this.baseOffset + this.cursorIndex) * 5];
            this.extraValue = this.entries[(this.baseOffset + this.cursorIndex) * 5 + 3];
        }
        // These two groups act only in rows with id 400 and move by one without wrapping.
        if ((n & 0x1004) != 0x0 && this.currentAction() == 400) {
            if (this.cursorIndex > 0) {
                --this.cursorIndex;
            }
            this.flags |= 0x4;
            this.keyCode = this.entries[(this.baseOffset + this.cursorIndex) * 5 + 1];
            this.extraFlags = this.entries[(this.baseOffset + this.cursorIndex) * 5];
            this.extraValue = this.entries[(this.baseOffset + this.cursorIndex) * 5 + 3];
        }
        if ((n & 0x4008) != 0x0 && this.currentAction() == 400) {
            if (this.cursorIndex < this.rowCount - 1) {
                ++this.cursorIndex;
            }
            this.flags |= 0x4;
            this.keyCode = this.entries[(this.baseOffset + this.cursorIndex) * 5 + 1];
            this.extraFlags = this.entries[(this.baseOffset + this.cursorIndex) * 5];
            this.extraValue = this.entries[(this.baseOffset + this.cursorIndex) * 5 + 3];
        }
    }
    
    /**
     * Stores the current row's id, the selected entry's code and currentType at recordCount. In
     * mode 3, for the codes below, the three arrays and the count are handed to app by reference,
     * so later records into the same arrays show there too.
     */
    private void recordCurrent() {
        this.valueIds[this.recordCount] = this.table[this.currentRow * 6];
        this.valueCodes[this.recordCount] = this.entries[(this.baseOffset + this.cursorIndex) * 5];
        this.valueKinds[this.recordCount] = this.currentType;
        ++this.recordCount;
        if (this.mode == 3) {
            switch (this.entries[(this.baseOffset + this.cursorIndex) * 5]) {
                case 204:
                case 300:
                case 301:
                case 302:
                case 303:
                case 304:
                case 400:
                case 401:
                case 402:
                case 403:
                case 404:
                case 405:
                case 406:
                case 407:
                case 408:
                case 409:
                case 410:
                case 411:
                case 412:
                case 413:
                case 414:
                case 501:
                case 801:
                case 900:
                case 901:
                case 902:
                case 903:
                case 904:
                case 905:
                case 906:
                case 907:
                case 908:
                case 909:
                case 1302:
                case 1600:
                case 1601:
                case 1602: {
                    this.app.savedValid = true;
                    this.app.savedIds = this.valueIds;
                    this.app.savedValues = this.valueCodes;
                    this.app.savedCodes = this.valueKinds;
                    this.app.savedCount = this.recordCount;
                    break;
                }
            }
        }
    }
    
    /**
     * Scans every row without stopping, so with duplicate ids the last match wins, and an unknown
     * id leaves the position unchanged. cursorIndex is limited to the row's last entry, which
     * makes it -1 for an empty row.
     */
    public void seekRow(final int id, int cursorIndex) {
        for (int i = 0; i < this.entryTotal; ++i) {
            if (this.table[i * 6] == id) {
                this.currentRow = i;
                this.rowCount = this.table[i * 6 + 2];
                this.baseOffset = this.table[i * 6 + 1];
                this.cursorIndex = cursorIndex;
                if (cursorIndex >= this.rowCount) {
                    this.cursorIndex = this.rowCount - 1;
                }
            }
        }
    }
    
    public final int currentAction() {
        if (this.table != null) {
            return this.table[this.currentRow * 6];
        }
        return -1;
    }
    
    public final int currentCode() {
        if (this.entries != null) {
            return this.entries[(this.baseOffset + this.cursorIndex) * 5];
        }
        return -1;
    }
    
    /**
     * Like currentCode, but index counts from the current row's start rather than from the cursor.
     */
    public final int codeAt(final int index) {
        if (this.entries != null) {
            return this.entries[(this.baseOffset + index) * 5];
        }
        return -1;
    }
    
    /**
     * Finds the first entry whose field 1 equals n, then the first entry with field 1 equal to n
     * and code n2, and returns how far the second is past the first. With field 1 equal to 7 at
     * entries 10, 11 and 12, and code n2 only at 12, the result is 2. The result is 0 both when
     * the first match has code n2 and when nothing matches.
     */
    public final int findOffset(final int n, final int n2) {
        int n3 = -1;
        for (int i = 0; i < this.entries.length / 5; ++i) {
            if (this.entries[i * 5 + 1] == n) {
                if (n3 == -1) {
                    n3 = i;
                }
                if (this.entries[i * 5] == n2) {
                    return i - n3;
                }
            }
        }
        return 0;
    }
    
    public final Object[] argsAt(final int row) {
        final Object[] args = new Object[this.table[row * 6 + 5]];
        System.arraycopy(this.objects, this.table[row * 6 + 4], args, 0, this.table[row * 6 + 5]);
        return args;
    }
    
    public final int extraAt(final int index) {
        return this.entries[(this.baseOffset + index) * 5 + 4];
    }
    
    /**
     * Limits n to the range 0 to the current row's entry count by counting. With 5 entries, n 2
     * gives 2, n 9 gives 5 and n -3 gives 0; an empty row gives 0.
     */
    public final int countBefore(final int n) {
        int n2 = 0;
        for (int i = 0; i < this.table[this.currentRow * 6 + 2]; ++i) {
            ++n2;
            if (n2 > n) {
                return i;
            }
        }
        return n2;
    }
    
    /**
     * Scans raw ints, not rows, for the first equal to id and returns the int two after it. id must
     * occur.
     */
    public final int valueAt(final int id) {
        int pos;
        // With a table starting 5, 0, 3, valueAt(5) returns 3, that row's entry count.
        for (pos = 0; this.table[pos] != id; ++pos) {}
        return this.table[pos + 2];
    }
}
