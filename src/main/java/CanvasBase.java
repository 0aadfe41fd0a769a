/*
 * Reads a binary resource map once into static tables, then serves resource bytes from pack files
 * loaded whole into memory. Entry and record tables use 9-byte rows: a signed pack or entry byte,
 * then a big-endian offset int and a length int. loadResourceMap must run first, and readEntry
 * returns pack data only after openPack has loaded that pack. openPack and releasePack keep a use
 * count per pack.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public abstract class CanvasBase extends RecordBase
{

	private static byte[] recordTable;
	
	private static byte[] entryTable;
	
	private static byte[][] packData;
	
	private static byte[] useCounts;
	
	private static byte[] nameBytes;
	
	private int[][] subIndex;
	
	public static int[] keyValues;
	
	private static Class ownerClass;
	
	/**
	 * Example: entryCount 3 gives a 27-byte entryTable at offsets 16 to 42, so recordTable starts
	 * at 43.
	 */
	public final void loadResourceMap() {
		
		byte[] temp = readResource("resmap", -1);
	
		// header: pack count, entry count, record count, then the name table
		int packCount = temp[0] & 0xFF;
		int entryCount = temp[1] & 0xFF;
	
		int recordCount = this.readInt(temp, 2);
	
		nameBytes = new byte[10];
	
		System.arraycopy(temp, 6, nameBytes, 0, nameBytes.length);
	
		entryTable = new byte[9 * entryCount];
	
		System.arraycopy(temp, 16, entryTable, 0, entryTable.length);
	
		int offset = 16 + entryTable.length;
	
		recordTable = new byte[9 * recordCount];
	
		System.arraycopy(temp, offset, recordTable, 0, recordTable.length);
	
		offset += recordTable.length;
	
		// Each key is a signed big-endian short followed by an int, stored side by side in
		// keyValues; a zero count leaves keyValues untouched.
		int keyCount = temp[offset++] & 0xFF;
	
		if (keyCount != 0) {
			keyValues = new int[2 * keyCount];
	
			for (int i = 0; i < keyCount; i++) {
				keyValues[2 * i] = (short) (((temp[offset]) & 0xFF) << 8 | ((temp[offset + 1]) & 0xFF));
	
				offset += 2;
	
				keyValues[2 * i + 1] = this.readInt(temp, offset);
	
				offset += 4;
			}
		}
	
		int tableCount = temp[offset++] & 0xFF;
	
		if (tableCount != 0) {
			subIndex = new int[tableCount][];
	
			for (int tbl = 0; tbl < tableCount; tbl++) {
				int rowCount = this.readInt(temp, offset);
	
				offset += 4;
	
				// A table with zero rows stays null.
				if (rowCount != 0) {
					subIndex[tbl] = new int[rowCount];
	
					for (int n = 0; n < rowCount; n++) {
						subIndex[tbl][n] = this.readInt(temp, offset);
						offset += 4;
					}
				}
			}
		}
	
		packData = new byte[packCount][];
		useCounts = new byte[packCount];
	}
	
	public static short readShort(byte[] data, int offset)
	{
		return (short) ((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF);
	}
	
	public static int readInt(byte[] data, int offset)
	{
		return ((data[offset]) & 0xFF) << 24 | ((data[offset + 1]) & 0xFF) << 16 | ((data[offset + 2]) & 0xFF) << 8 | ((data[offset + 3]) & 0xFF);
	}
	
	/**
	 * Returns the offset just past the four written bytes, so calls can be chained.
	 */
	public static int writeInt(byte[] data, int offset, int value)
	{
		data[offset++] = (byte) (value >> 24);
		data[offset++] = (byte) (value >> 16);
		data[offset++] = (byte) (value >> 8);
		data[offset++] = (byte) (value);
	
		return offset;
	}
	
	/**
	 * Length -1 streams to the end in 1024-byte chunks; any other length reads exactly that many
	 * bytes. Exceptions are caught here, so the caller gets null when streaming, or the already
	 * allocated array when reading a fixed length.
	 */
	public final byte[] readResource(String path, int length)
	{
		byte[] data = null;
	
		if (ownerClass == null) {
			// The first caller's class serves every later lookup.
			ownerClass = this.getClass();
		}
	
		DataInputStream din = new DataInputStream(ownerClass.getResourceAsStream("/" + path));
	
		if (din != null) {
			try {
				if (length == -1) {
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
	
					byte[] buf = new byte[1024];
					int readLen;
	
					while ((readLen = din.read(buf)) > 0) {
						bout.write(buf, 0, readLen);
					}
	
					data = bout.toByteArray();
					bout.close();
				}
				else {
					data = new byte[length];
					din.readFully(data);
				}
	
				din.close();
			}
			catch (Exception e) {
			}
		}
	
		return data;
	}
	
	/**
	 * A pack that is already loaded only has its count raised. Otherwise it is read at the largest
	 * offset plus length among the rows that share its pack byte, so rows (0,100) and (100,50)
	 * give 150 bytes.
	 */
	public final void openPack(int id)
	{
		int fileId = this.entryTable[id * 9];
	
		if (fileId != -1) {
			if (packData[fileId] != null) {
				useCounts[fileId]++;
				return;
			}
			else {
				String path = "pk" + fileId;
				int length = -1;
	
				for (int n = 0; n < this.entryTable.length; n += 9) {
					if (this.entryTable[n] != fileId) {
						continue;
					}
	
					int end = readInt(this.entryTable, n + 1) + readInt(this.entryTable, n + 5);
	
					if (end > length) {
						length = end;
					}
				}
	
				packData[fileId] = this.readResource(path, length);
				useCounts[fileId] = 1;
			}
		}
	
		System.gc();
	}

	/**
	 * Lowers the count only; packData keeps the bytes.
	 */
	public static void releasePack(int id)
	{
		int fileId = entryTable[id * 9];
	
		if (fileId != -1) {
			useCounts[fileId]--;
		}
	}

	public static int getStoreIndex(int id)
	{
		return recordTable[id * 9];
	}

	/**
	 * The record row's byte picks an entry row, and that row's byte picks the pack. An entry
	 * offset of 200, a record offset of 16 and a length of 8 copy bytes 216 to 223. Returns null
	 * if the pack is not loaded.
	 */
	public final byte[] readEntry(int id)
	{
		byte[] data = null;
		int fileId = getStoreIndex(id);
		int len = readInt(recordTable, id * 9 + 5);
	
		if (fileId != -1) {
			int offset = readInt(recordTable, id * 9 + 1);
			byte nativeRef = entryTable[fileId * 9];
	
			if (packData[nativeRef] != null) {
				data = new byte[len];
				System.arraycopy(packData[nativeRef], readInt(entryTable, fileId * 9 + 1) + offset, data, 0, len);
			}
		}
		else {
			data = this.readResource("ur" + id, len);
		}
	
		return data;
	}
	
	/**
	 * Names take two bytes each, so id 3 reads bytes 6 and 7, stopping early at a zero byte.
	 */
	public static String readName(int id)
	{
		int n = 0;
	
		for (id <<= 1; n < 2 && nameBytes[id + n] != 0; n++);
	
		return new String(nameBytes, id, n);
	}
}
