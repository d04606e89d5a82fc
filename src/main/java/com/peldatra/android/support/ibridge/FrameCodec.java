/*
 * Wraps outgoing bodies in a frame (two sync bytes, a one- or three-byte length, a trailing
 * checksum), writes them to channel 1 of a BridgeSession, and parses incoming bytes back into
 * bodies with a state machine that persists between onData calls. Verified bodies starting with
 * 0x1B go to registered FrameListeners; channel 1 is requested with the first listener and closed
 * when none remain.
 */
package com.peldatra.android.support.ibridge;

import java.util.ArrayList;
import java.util.Iterator;

public class FrameCodec implements DataListener {
	/**
	 * Parser state, expected size and partial body survive across calls, so a frame may arrive
	 * split over several chunks.
	 */
	private ParseState state = ParseState.SYNC;
	private int expectedLength;
	private int bodyPos;
	private byte[] body;
	private BridgeSession transport;
	/**
	 * Guarded by synchronizing on the list itself, both for changes and for frame delivery.
	 */
	ArrayList<FrameListener> listeners = new ArrayList<FrameListener>();
	
	public FrameCodec(BridgeSession transport) {
		this.transport = transport;
	}
	
	public void addListener(FrameListener l) {
		synchronized(listeners) {
			// Only the first listener triggers the channel request.
			if (listeners.size() == 0) 
				transport.sendRequest(1, this);
			listeners.add(l);
		}
	}
	
	public void removeListener(FrameListener l) {
		synchronized(listeners) {
			for (Iterator<FrameListener> iterator = listeners.iterator(); iterator.hasNext();) {
				FrameListener fl = (FrameListener) iterator.next();
				if (fl == l)
					iterator.remove();
			}
			// Closes channel 1 whenever the list ends empty, even if the listener was not in it.
			if (listeners.size() == 0)
				transport.closeChannel(1);
		}
	}
	
	public void send(byte[] body) {
		BridgeSession p = transport;
		// The length counts the whole frame, so bodies of 252 bytes or more use the long form: a
		// zero marker and a 16-bit big-endian length, e.g. 300 bytes gives frameLen 306.
		boolean block = (body.length + 4 < 256) ? false : true;
		int frameLen = body.length + (block ? 6 : 4);
		byte[] frame = new byte[frameLen];
		frame[0] = (byte)0x95;
		frame[1] = (byte)0x19;
		if (block) {
			frame[2] = 0;
			frame[3] = (byte)(frameLen >> 8);
			frame[4] = (byte)(frameLen);
			System.arraycopy(body, 0, frame, 5, body.length);
		} else {
			// Short form: a 10-byte body gives length byte 14.
			frame[2] = (byte)frameLen;
			System.arraycopy(body, 0, frame, 3, body.length);
		}
		frame[frameLen - 1] = checksum(body);
		p.write(1, frame);
	}

	@Override
	public void onData(byte[] data, int len) {
		for (int p = 0; p < Math.min(len, data.length); p++) {
			byte b = data[p];
			switch (state) {
			case SYNC: 
				if (b == (byte) 0x95)
					state = ParseState.START;
				break;
			case START: 
				state = b == (byte) 0x19 ? ParseState.LENGTH
						: (b == (byte) 0x95 ? ParseState.START : ParseState.SYNC);
				break;
			case LENGTH:
				int l = b & 0xFF;
				// Zero announces the long form; shorter lengths are dropped, so any accepted body
				// has at least 2 bytes and body[0] exists at CHECKSUM.
				if (l == 0) {
					state = ParseState.UPPER_LENGTH;
				} else if (l < 6)
					state = ParseState.SYNC;
				else {
					// Removes the 4 framing bytes of the short form, mirroring send.
					l -= 4;
					expectedLength = l;
					state = ParseState.BODY;
					bodyPos = 0;
					body = new byte[expectedLength];
				}
				break;
			case UPPER_LENGTH: 
				expectedLength = (b & 0xFF) << 8;
				state = ParseState.LOWER_LENGTH;
				break;
			case LOWER_LENGTH: 
				l = expectedLength + (b & 0xFF);
				expectedLength = l;
				if (l < 8)
					state = ParseState.SYNC;
				else {
					// The long form carries 6 framing bytes, so length 306 yields a 300-byte body.
					l -= 6;
					expectedLength = l;
					state = ParseState.BODY;
					bodyPos = 0;
					body = new byte[expectedLength];
				}
				break;
			case BODY: 
				int r = Math.min(expectedLength - bodyPos, data.length - p);
				System.arraycopy(data, p, body, bodyPos, r);
				// the loop increment advances past the last copied byte
				p += r - 1;
				bodyPos += r;
				if (bodyPos == expectedLength) {
					state = ParseState.CHECKSUM;
				}
				continue;				
			case CHECKSUM: 
				// A mismatch drops the frame silently; parsing then resumes at SYNC either way.
				if (b == checksum(body)) {
					synchronized(listeners) {
						for (Iterator<FrameListener> iterator = listeners.iterator(); iterator.hasNext();) {
							FrameListener l2 = (FrameListener) iterator.next();
							if (0x1B == (0xFF & body[0]))
								l2.onFrame(body);
						}
					}
				}
				state = ParseState.SYNC;
				break;
			}
		}
	}


	private static byte checksum(byte[] body) {
		// Adds the length's low and high bytes, a term set by the header form, a fixed constant
		// and every body byte, wrapping at 8 bits; returning the negation makes that sum plus the
		// result zero modulo 256.
		byte sum = (byte)((byte)body.length + (byte)(body.length >> 8) + (byte)((body.length + 4 < 256 ? 4 : 6) - 'R') + (byte)(-90));
		for (byte b: body) {
			sum += b;
		}
		return (byte)(~sum + 1);
	}

	
	private static String byteToHex(byte b, boolean upperCase) {
		// Left-pads with zeros and keeps the last two hex digits, so 0x0A becomes 0a.
		String t = "00" + Integer.toHexString(b & 0xff);
		int l = t.length();
		return t.substring(l-2, l);
	}
	private static String intToHex(int i, boolean upperCase) {
		String t = "00000000" + Integer.toHexString(i);
		int l = t.length();
		return t.substring(l-8, l);
	}
	/**
	 * Prints 16 bytes per line: an 8-digit line index, two groups of eight hex bytes, then
	 * characters with anything below 0x20 or above 127 shown as '.'.
	 */
	public static String hexDump(byte[] buffer, int len) {
		StringBuffer result = new StringBuffer();
		int upper = Math.min(len, buffer.length);
		int i = 0;
		for (i = 0; i < (upper / 16); i++) {
			result.append(intToHex(i, true) + " : ");
			int j;
			for (j = 0; j < 8; j++) {
				result.append(byteToHex(buffer[(i << 4) + j], true)).append(' ');
			}
			result.append("    ");
			for (j = 8; j < 16; j++) {
				result.append(byteToHex(buffer[(i << 4) + j], true)).append(' ');
			}
			result.append("    ");
			for (j = 0; j < 16; j++) {
				char c = (char) buffer[(i << 4) + j];
				if ((c < 0x20) || (c > 127)) {
					c = '.';
				}
				result.append(c);
			}
			result.append("\n");
		}
		// The trailing partial line pads missing cells with spaces; len 20 gives one full line and
		// one with 4 bytes.
		int l = upper % 16;
		if (l > 0) {
			result.append(intToHex(i, true)).append(" : ");
			int j;
			for (j = 0; j < 8; j++) {
				result.append(j < l ? byteToHex(buffer[(i << 4) + j], true)
						: "  ").append(' ');
			}
			result.append("    ");
			for (j = 8; j < 16; j++) {
				result.append(j < l ? byteToHex(buffer[(i << 4) + j], true)
						: "  ").append(' ');
			}
			result.append("    ");
			for (j = 0; j < 16; j++) {
				char c = j < l ? (char) buffer[(i << 4) + j] : ' ';
				if ((c < 0x20) || (c > 127)) {
					c = '.';
				}
				result.append(c);
			}
			result.append("\n");
		}
		return result.toString();
	}
	
}
