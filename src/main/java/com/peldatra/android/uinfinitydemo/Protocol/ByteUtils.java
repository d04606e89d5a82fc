package com.peldatra.android.uinfinitydemo.Protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteUtils {
	    /**
	     * Reverses b[off..off+len-1] in place. With an odd len the middle byte stays put, and a
	     * len of 0 or 1 changes nothing.
	     */
	    public static void reverse(byte[] b, int off, int len) {
		int a = off;
		int z = off + len - 1;
		int mid = len / 2;

		for (; mid > 0; a++, z--, mid--) {
			byte tmp = b[a];
			b[a] = b[z];
			b[z] = tmp;
		}
	}

	// Has no effect: the bytes are passed by value.
	public static void swap(byte byte1, byte byte12) {
	}

	    /**
	     * Stops at the first differing byte. It is true only if all len bytes match, so a negative
	     * len gives false and a zero len gives true.
	     */
	    public static boolean equals(byte[] b1, int off1, byte[] b2, int off2, int len) {
		while (len > 0 && b1[off1] == b2[off2]) {
			off1++;
			off2++;
			len--;
		}
		return len == 0;
	}

	    /**
	     * Little-endian. The & 0xFF stops sign extension, so bytes FF FF FF FF give 4294967295,
	     * not -1.
	     */
	    public static final long unsignedInt32Little(byte[] b, int offset) {
		long r = 0L;
		r |= b[offset + 3] & 0xFF;
		r <<= 8;
		r |= b[offset + 2] & 0xFF;
		r <<= 8;
		r |= b[offset + 1] & 0xFF;
		r <<= 8;
		r |= b[offset + 0] & 0xFF;
		return (r);
	}

	    /**
	     * Writes only the low 32 bits of value, low byte first.
	     */
	    public static final void unsignedInt32Little(byte[] b, int offset, long value) {
		for (int i = 0; i < 4; i++) {
			b[offset + i] = (byte) value;
			value >>= 8;
		}
	}

	    public static final int unsignedInt16Little(byte[] b, int offset) {
		int r = 0;
		r |= b[offset + 1] & 0xFF;
		r <<= 8;
		r |= b[offset + 0] & 0xFF;
		return (r);
	}

	    public static final void unsignedInt16Little(byte[] b, int offset, int value) {
		for (int i = 0; i < 2; i++) {
			b[offset + i] = (byte) value;
			value >>= 8;
		}
	}

	    /**
	     * Packed BCD: the high nibble is tens and the low nibble is units, so 0x42 gives 42.
	     */
	    public static final int BCDtoInt(byte bbcd) {
		int value = (byte) (bbcd & 0x0f);
		value += ((bbcd >> 4) & 0x0f) * 10;
		return value;
	}

	    public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		try {

		// Get the size of the file
		long length = file.length();

		// You cannot create an array using a long type.
		// It needs to be an int type.
		// Before converting to an int type, check
		// to ensure that file is not larger than Integer.MAX_VALUE.
		if (length > Integer.MAX_VALUE) {
			// File is too large
			return null;
		}

		// Create the byte array to hold the data
		byte[] bytes = new byte[(int) length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		// read may return fewer bytes than asked, so loop until the array is full or read returns
		// -1.
		while ((offset < bytes.length) && ((numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)) {
			offset += numRead;
		}

		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file " + file.getName());
		}

		// Close the input stream and return bytes
		return bytes;
		} finally {
			is.close();
		}
	}
}
