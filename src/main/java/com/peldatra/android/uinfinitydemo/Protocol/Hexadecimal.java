/*
 * Converts bytes and ints to lowercase hex strings, and turns a byte array into a hex dump. The
 * dump has sixteen bytes per line: a line label, two groups of eight hex bytes, then a column of
 * printable characters.
 */
package com.peldatra.android.uinfinitydemo.Protocol;

public class Hexadecimal {

	/**
	 * Masking with 0xFF stops negative bytes from sign-extending; padding keeps the last two
	 * characters, so 10 gives "0a".
	 */
	public static String toHexString(byte b, boolean leadingZeroes) {
		String s = Integer.toHexString(b & 0xFF);
		if (leadingZeroes) {
			s = "00" + s;
			s = s.substring(s.length() - 2, s.length());
		}
		return s;
	}

	public static String toHexString(int i, boolean leadingZeroes) {
		String s = Integer.toHexString(i);
		if (leadingZeroes) {
			s = "00000000" + s;
			s = s.substring(s.length() - 8, s.length());
		}
		return s;
	}

	public static String convertBytesToHex(byte[] bytes) {
		return convertBytesToHex(bytes, bytes.length);
	}

	public static String convertBytesToHex(byte[] bytes, int length) {
		final int BYTES_PER_LINE = 16;
		StringBuffer buf = new StringBuffer();
		// Clamping stops indexing past the array when a caller passes a larger length.
		length = Math.min(length, bytes.length);
		
		for (int i = 0; i < length/BYTES_PER_LINE; i++) {
			// The label is the line index, so the third line reads "00000002".
			buf.append(Hexadecimal.toHexString(i, true));
			buf.append(" : ");
			final int LEFT_WIDTH = 8;
			for (int j=0; j <LEFT_WIDTH; j++) {
				buf.append(Hexadecimal.toHexString(bytes[i * BYTES_PER_LINE + j], true));
				buf.append(' ');
			}
			buf.append("    ");
			for (int j=LEFT_WIDTH; j <BYTES_PER_LINE; j++) {
				buf.append(Hexadecimal.toHexString(bytes[i * BYTES_PER_LINE + j], true));
				buf.append(' ');			
			}
			buf.append("    ");
			for (int j=0; j <BYTES_PER_LINE; j++) {
				char c = (char)bytes[i * BYTES_PER_LINE + j];
				// Bytes sign-extend to char, so 0x80–0xFF exceed 0x7f and print as dots.
				if (c < 0x20 || c > 0x7f) c = '.';
				buf.append(c);
			}
			buf.append("\n");
		}

		// Length 20 gives one full line, then left is 4, and the twelve empty positions are filled
		// with spaces to keep the columns aligned.
		int left = length % BYTES_PER_LINE;
		if (left > 0) {
			buf.append(Hexadecimal.toHexString(length/BYTES_PER_LINE, true));
			buf.append(" : ");
			final int LEFT_WIDTH = 8;
			for (int j=0; j <LEFT_WIDTH; j++) {
				buf.append(j >= left ? "  " : Hexadecimal.toHexString(bytes[length - left + j], true));
				buf.append(' ');
			}
			buf.append("    ");
			for (int j=LEFT_WIDTH; j <BYTES_PER_LINE; j++) {
				buf.append(j >= left ? "  ": Hexadecimal.toHexString(bytes[length - left + j], true));
				buf.append(' ');			
			}
			buf.append("    ");
			for (int j=0; j <BYTES_PER_LINE; j++) {
				char c = j >= left ? ' ' : (char)bytes[length - left + j];
				if (c < 0x20 || c > 0x7f) c = '.';
				buf.append(c);
			}
			buf.append("\n");
		}

		return buf.toString(); 
	}
}
