/*
 * Stores groups of byte arrays in MIDP record stores named recordPrefix plus a number, and reads
 * them back. saveRecords(id) writes records[id] to store id, while loadRecord(id) reads store id +
 * 1 through readRecords. Data saved under k is therefore read back with loadRecord(k - 1).
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public abstract class RecordBase extends AppCore {

    public String recordPrefix = "BRRS";
    
    /**
     * Sixteen groups indexed by store number; null arrays inside a group are skipped when saving.
     */
    public byte[][][] records = new byte[16][][];

	public final byte[] loadRecord(int id)
	{
		byte[] data = null;
		byte[][] group = null;
	
		if ((group = readRecords(id + 1)) != null && group.length > 0) {
			data = group[0];
		}
	
		return data;
	}

	/**
	 * Replaces the store's contents without leaving it empty in between. It notes the highest
	 * existing record ID, appends the new arrays, then deletes the IDs up to that mark. With
	 * records 1 to 3 present, two new arrays get IDs above 3, and records 1 to 3 are then removed.
	 * Returns true only if every step succeeded.
	 */
	public final boolean saveRecords(int id)
	{
		boolean saved = false;
		String name = recordPrefix + id;
	
		if (records[id] != null) {
			RecordStore store = null;
			int x = 0;
			int lowRecId = Integer.MAX_VALUE;
	
			try {
				store = RecordStore.openRecordStore(name, true);
	
				if (store != null) {
					int highRecId = -1;
	
					if (store.getNumRecords() > 0) {
						RecordEnumeration renum = store.enumerateRecords(null, null, false);
						int recId;
	
						if (renum != null) {
							while (renum.hasNextElement()) {
								recId = renum.nextRecordId();
	
								if (recId > highRecId) {
									highRecId = recId;
								}
							}
							renum.destroy();
						}
					}
	
					for (x = 0; x < records[id].length; x++) {
						if (records[id][x] == null) {
							continue;
						}
	
						int recId = store.addRecord(records[id][x], 0, records[id][x].length);
	
						if (recId < lowRecId) {
							lowRecId = recId;
						}
					}
	
					// drop the records that were there before this save
					if (highRecId != -1) {
						RecordEnumeration renum = store.enumerateRecords(null, null, false);
	
						if (renum != null) {
							while (renum.hasNextElement()) {
								int recId = renum.nextRecordId();
	
								if (recId <= highRecId) {
									store.deleteRecord(recId);
								}
							}
							renum.destroy();
						}
					}
	
					saved = true;
				}
			}
			catch (Exception e) {
				String error = "ERROR: Problem saving out data " + id + " (index " + x + ", length " + (x < records[id].length && records[id][x] != null ? records[id][x].length : -1) + ") to recordstore";
			}
	
			// on failure, roll back the records added by this save
			try {
				// lowRecId stays at MAX_VALUE when nothing was added, so nothing is removed.
				if (!saved && lowRecId != Integer.MAX_VALUE) {
					RecordEnumeration renum = store.enumerateRecords(null, null, false);
	
					if (renum != null) {
						while (renum.hasNextElement()) {
							int recId = renum.nextRecordId();
	
							if (recId >= lowRecId) {
								store.deleteRecord(recId);
							}
						}
						renum.destroy();
					}
				}
			}
			catch (Exception e) {
			}
	
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			}
			catch (Exception e) {
			}
		}
	
		return saved;
	}

	/**
	 * Opens without creating, so a missing store ends in the catch and returns null. The
	 * enumeration is unordered, so records are not sorted by ID.
	 */
	private byte[][] readRecords(int id)
	{
		byte[][] data = null;
		String name = recordPrefix + id;
	
		RecordStore store = null;
	
		try {
			store = RecordStore.openRecordStore(name, false);
	
			if (store != null) {
				int count = 0;
				RecordEnumeration renum = store.enumerateRecords(null, null, false);
	
				data = new byte[renum.numRecords()][];
	
				while (renum.hasNextElement()) {
					data[count++] = renum.nextRecord();
				}
				renum.destroy();
			}
		}
		catch (Exception e) {
		}
	
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		}
		catch (Exception e) {
		}
	
		return data;
	}
}
