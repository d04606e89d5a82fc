package com.peldatra.android.support.ibridge;

import java.util.TimerTask;

/**
 * Each run resends the queue head. The 11th run drops the head instead, so a frame is sent at most
 * 10 times.
 */
final class RetryTask extends TimerTask {
    private BridgeSession owner;
    private int retriesLeft;

    RetryTask(BridgeSession session) {
        this.retriesLeft = 11;
        this.owner = session;
    }

    @Override
    public final void run() {
        synchronized (this.owner) {
            // cancel() does not stop a run the timer has begun: an ack or reset() may have taken the head
            if (this.owner.pending.isEmpty() || this.owner.pending.get(0).retryTask != this) {
                return;
            }
            int tries = this.retriesLeft;
            if (tries > 0) {
                this.retriesLeft = tries - 1;
                if (this.retriesLeft == 0) {
                    this.owner.advanceQueue();
                } else {
                    this.owner.codec.writeFrame(this.owner.pending.get(0).data);
                }
            }
        }
    }
}
