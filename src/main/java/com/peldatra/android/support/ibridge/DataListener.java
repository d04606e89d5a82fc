/*
 * Receives incoming channel payloads, called from inside LinkFrameCodec.readAvailable.
 */
package com.peldatra.android.support.ibridge;

public interface DataListener {
    void onData(byte[] data, int length);
}
