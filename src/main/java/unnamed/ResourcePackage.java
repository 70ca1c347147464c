package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Holds the files of the resource package, a TAR archive (ustar or old v7), and detects byte
 * order marks.
 */
public class ResourcePackage {

	private static final int BLOCK = 512;

	/** File name to file bytes of the last loaded package **/
	private static Hashtable files = null;

	/** The slot is not used **/
	public ResourcePackage(byte slot) {
	}

	/**
	 * Parses the archive. The previous files are replaced only when the whole archive parses.
	 */
	public void load(byte[] data) throws ParseError {
		// Even an empty archive needs one 512-byte block.
		if (data == null || data.length < BLOCK) {
			throw new ParseError("Package too short");
		}
		try {
			Hashtable table = new Hashtable();
			int pos = 0;
			// Stops at an all-zero block, or when the data ends exactly at a block boundary
			while (pos < data.length) {
				// A trailing partial block is an error rather than being ignored.
				if (pos + BLOCK > data.length) {
					throw new ParseError("Header past end of package");
				}
				if (isZeroBlock(data, pos)) {
					break;
				}

				// Checksum, with its own field counted as spaces
				long sum = 0;
				for (int i = 0; i < BLOCK; i++) {
					if (i >= 148 && i < 156) {
						sum += 0x20;
					} else {
						sum += data[pos + i] & 0xFF;
					}
				}
				// The 8 field bytes count as 8 x 0x20 = 256. Example: bytes summing to 4065
				// outside the field give 4321, stored as octal 10341.
				if (parseOctal(data, pos + 148, 8) != sum) {
					throw new ParseError("Bad header checksum");
				}

				String name = readString(data, pos, 100);
				// Only ustar headers have the 155-byte prefix at 345; old v7 names come from the
				// name field alone.
				if (data[pos + 257] == 'u' && data[pos + 258] == 's' && data[pos + 259] == 't'
						&& data[pos + 260] == 'a' && data[pos + 261] == 'r') {
					String prefix = readString(data, pos + 345, 155);
					if (prefix.length() > 0) {
						name = prefix + "/" + name;
					}
				}
				// So "./img/a.png" is stored as "img/a.png".
				if (name.startsWith("./")) {
					name = name.substring(2);
				}

				long size = parseOctal(data, pos + 124, 12);
				byte type = data[pos + 156];
				// pos now points at the file data.
				pos += BLOCK;

				// Links and directories have no data
				if (type == '1' || type == '2' || type == '5') {
					size = 0;
				}
				// The data must fit after the header; a size of up to 11 octal digits fits in a
				// long.
				if (size > data.length - pos) {
					throw new ParseError("File data past end of package");
				}
				// Only regular files are stored, type '0' or NUL; other entries are skipped over
				// by their size.
				if (type == '0' || type == 0) {
					byte[] file = new byte[(int)size];
					System.arraycopy(data, pos, file, 0, (int)size);
					table.put(name, file);
				}
				// Data is padded up to a whole block
				long next = pos + (size + BLOCK - 1) / BLOCK * BLOCK;
				// Only the padding of the last file can run past the end, since the size itself
				// was checked.
				if (next > data.length) {
					next = data.length;
				}
				// next is at most data.length here, so the cast cannot overflow.
				pos = (int)next;
			}
			// Assigned once after the loop, so readers never see a half-filled table.
			files = table;
		} catch (OutOfMemoryError e) {
			// Copying a very large entry can exhaust memory.
			throw new ParseError("Out of memory");
		}
	}

	private static boolean isZeroBlock(byte[] data, int off) {
		for (int i = 0; i < BLOCK; i++) {
			if (data[off + i] != 0) {
				return false;
			}
		}
		return true;
	}

	/** Reads len bytes from off up to the first NUL as UTF-8 **/
	private static String readString(byte[] data, int off, int len) {
		int end = off;
		// Stops at len even without a NUL, as a name using all 100 bytes has none.
		while (end < off + len && data[end] != 0) {
			end++;
		}
		try {
			return new String(data, off, end - off, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(data, off, end - off);
		}
	}

	/**
	 * Reads an octal number: leading spaces and NULs are skipped, a space or NUL ends it.
	 */
	private static long parseOctal(byte[] data, int off, int len) throws ParseError {
		int i = off;
		int end = off + len;
		while (i < end && (data[i] == ' ' || data[i] == 0)) {
			i++;
		}
		long value = 0;
		// Example: "0001750 " gives 1000.
		while (i < end && data[i] != ' ' && data[i] != 0) {
			// Any byte other than 0 to 7 inside the number is rejected.
			if (data[i] < '0' || data[i] > '7') {
				throw new ParseError("Bad octal number in header");
			}
			value = (value << 3) + (data[i] - '0');
			i++;
		}
		return value;
	}

	/** The stored bytes of the file. ParseError when there is no such file **/
	public static byte[] getFile(String name, byte slot) throws ParseError {
		byte[] file = loadBytes(name, slot);
		if (file == null) {
			throw new ParseError("No such file: " + name);
		}
		return file;
	}

	/** Image bytes for Image.createImage, the file as stored **/
	public static byte[] decode(String name, byte slot) throws ParseError {
		return getFile(name, slot);
	}

	/** The stored bytes of the file, or null when absent **/
	public static byte[] loadBytes(String name, byte slot) {
		// Read once so a concurrent clearCache or load cannot change the table between the null
		// check and the get.
		Hashtable table = files;
		if (table == null || name == null) {
			return null;
		}
		return (byte[])table.get(name);
	}

	/** Drops the loaded files **/
	public static void clearCache() {
		files = null;
	}

	/**
	 * 1 for the UTF-8 mark EF BB BF, 2 for FE FF or FF FE, otherwise 0.
	 */
	public static int bomType(byte[] data) {
		if (data == null) {
			return 0;
		}
		if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB
				&& (data[2] & 0xFF) == 0xBF) {
			return 1;
		}
		// 2 does not tell which of the two UTF-16 byte orders was found.
		if (data.length >= 2 && (((data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF)
				|| ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE))) {
			return 2;
		}
		return 0;
	}
}
