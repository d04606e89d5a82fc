/*
 * Accepts a close ack only when status byte 4 is 0, and then moves a channel still in closing
 * state 3 to closed state 0.
 */
package com.peldatra.android.support.ibridge;

final class CloseAckMatcher extends BridgeSession.AckMatcher {
    private final BridgeSession.Channel channel;

    CloseAckMatcher(BridgeSession session, BridgeSession.Channel ch) {
        session.super();
        this.channel = ch;
    }

    @Override
    public final boolean matches(byte[] frame) {
        if (frame[4] == 0) {
            if (this.channel.state == 3) {
                this.channel.state = 0;
            }
            return true;
        }
        return false;
    }
}
