/*
 * Receives each checksum-verified frame body whose first byte is 0x1B.
 */
package com.peldatra.android.support.ibridge;

public interface FrameListener {
	void onFrame(byte[] args);
}
