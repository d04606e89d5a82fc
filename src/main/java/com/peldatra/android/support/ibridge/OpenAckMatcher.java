/*
 * Accepts an open ack only when status byte 4 is 0, and then moves a channel still in state 1 to
 * open state 2.
 */
package com.peldatra.android.support.ibridge;

final class OpenAckMatcher extends BridgeSession.AckMatcher {
    private final BridgeSession.Channel channel;

    OpenAckMatcher(BridgeSession session, BridgeSession.Channel ch) {
        session.super();
        this.channel = ch;
    }

    @Override
    public final boolean matches(byte[] frame) {
        if (frame[4] == 0) {
            if (this.channel.state == 1) {
                this.channel.state = 2;
            }
            return true;
        }
        return false;
    }
}
