/*
 * Accepts a data ack only when status byte 4 is 0; channel state is left unchanged.
 */
package com.peldatra.android.support.ibridge;

final class DataAckMatcher extends BridgeSession.AckMatcher {
    DataAckMatcher(BridgeSession session) {
        session.super();
    }

    @Override
    public final boolean matches(byte[] frame) {
        return frame[4] == 0;
    }
}
