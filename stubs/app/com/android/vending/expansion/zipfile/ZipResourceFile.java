// Stand-in for ZipResourceFile of the APK expansion zip library (not served by the registries here): a small
// replacement that reads the zip's central directory and hands out a file descriptor over a STORED entry.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class ZipResourceFile {
	private static final int EOCD_SIGNATURE = 0x06054b50;
	private static final int EOCD_SIZE = 22;
	private static final int MAX_COMMENT_SIZE = 0xffff;
	private static final int CENTRAL_HEADER_SIGNATURE = 0x02014b50;
	private static final int CENTRAL_HEADER_SIZE = 46;
	private static final int LOCAL_HEADER_SIGNATURE = 0x04034b50;
	private static final int LOCAL_HEADER_SIZE = 30;
	private static final int METHOD_STORED = 0;

	private final File mFile;
	// The STORED entries by name; only those can be read in place.
	private final HashMap<String, Entry> mEntries = new HashMap<>();

	private static final class Entry {
		final long size;
		final long localHeaderOffset;

		Entry(long size, long localHeaderOffset) {
			this.size = size;
			this.localHeaderOffset = localHeaderOffset;
		}
	}

	public ZipResourceFile(String zipFileName) throws IOException {
		mFile = new File(zipFileName);
		RandomAccessFile raf = new RandomAccessFile(mFile, "r");
		try {
			readCentralDirectory(raf);
		} finally {
			raf.close();
		}
	}

	/**
	 * A descriptor over the data of the entry assetPath, or null when the zip has no such entry, the entry
	 * is compressed (only STORED data can be read in place) or the file cannot be read.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
		Entry entry = mEntries.get(assetPath);
		if (entry == null) {
			return null;
		}
		try {
			long dataOffset;
			RandomAccessFile raf = new RandomAccessFile(mFile, "r");
			try {
				dataOffset = dataOffset(raf, entry.localHeaderOffset);
			} finally {
				raf.close();
			}
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(pfd, dataOffset, entry.size);
		} catch (IOException e) {
			return null;
		}
	}

	// The data follows the local header: 30 fixed bytes, then the name and the extra field, whose lengths
	// there can differ from those in the central directory.
	private static long dataOffset(RandomAccessFile raf, long localHeaderOffset) throws IOException {
		byte[] header = new byte[LOCAL_HEADER_SIZE];
		raf.seek(localHeaderOffset);
		raf.readFully(header);
		if (int32(header, 0) != LOCAL_HEADER_SIGNATURE) {
			throw new IOException("No local header at " + localHeaderOffset);
		}
		return localHeaderOffset + LOCAL_HEADER_SIZE + int16(header, 26) + int16(header, 28);
	}

	private void readCentralDirectory(RandomAccessFile raf) throws IOException {
		// The end-of-central-directory record is the last thing in the file, followed only by its comment.
		long fileLength = raf.length();
		int tailLength = (int) Math.min(fileLength, EOCD_SIZE + MAX_COMMENT_SIZE);
		byte[] tail = new byte[tailLength];
		raf.seek(fileLength - tailLength);
		raf.readFully(tail);
		int eocd = -1;
		for (int i = tailLength - EOCD_SIZE; i >= 0; i--) {
			if (int32(tail, i) == EOCD_SIGNATURE) {
				eocd = i;
				break;
			}
		}
		if (eocd < 0) {
			throw new IOException("Not a zip file: " + mFile);
		}
		int entryCount = int16(tail, eocd + 10);
		long directorySize = uint32(tail, eocd + 12);
		long directoryOffset = uint32(tail, eocd + 16);
		if (directoryOffset + directorySize > fileLength) {
			throw new IOException("Bad central directory in " + mFile);
		}

		byte[] directory = new byte[(int) directorySize];
		raf.seek(directoryOffset);
		raf.readFully(directory);
		int pos = 0;
		for (int i = 0; i < entryCount; i++) {
			if (pos + CENTRAL_HEADER_SIZE > directory.length || int32(directory, pos) != CENTRAL_HEADER_SIGNATURE) {
				throw new IOException("Bad central directory entry " + i + " in " + mFile);
			}
			int method = int16(directory, pos + 10);
			long compressedSize = uint32(directory, pos + 20);
			long size = uint32(directory, pos + 24);
			int nameLength = int16(directory, pos + 28);
			int extraLength = int16(directory, pos + 30);
			int commentLength = int16(directory, pos + 32);
			long localHeaderOffset = uint32(directory, pos + 42);
			if (pos + CENTRAL_HEADER_SIZE + nameLength > directory.length) {
				throw new IOException("Bad central directory entry " + i + " in " + mFile);
			}
			String name = new String(directory, pos + CENTRAL_HEADER_SIZE, nameLength, StandardCharsets.UTF_8);
			// A stored entry has equal sizes; entries that need ZIP64 fields (0xffffffff) are left out.
			if (method == METHOD_STORED && compressedSize == size && size != 0xffffffffL
					&& localHeaderOffset != 0xffffffffL) {
				mEntries.put(name, new Entry(size, localHeaderOffset));
			}
			pos += CENTRAL_HEADER_SIZE + nameLength + extraLength + commentLength;
		}
	}

	private static int int16(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
	}

	private static int int32(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	private static long uint32(byte[] b, int off) {
		return int32(b, off) & 0xffffffffL;
	}
}
