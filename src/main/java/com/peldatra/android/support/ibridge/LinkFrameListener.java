/*
 * Receives each checksum-valid frame in the codec's reused buffer; only the first length bytes
 * belong to the frame.
 */
package com.peldatra.android.support.ibridge;

public interface LinkFrameListener {
    void onFrame(byte[] frame, int length);
}
