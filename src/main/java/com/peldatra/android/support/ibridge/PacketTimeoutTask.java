/*
 * Timer task that sendNext arms for each sent packet that has a matcher. When the timeout elapses
 * it tells the matcher first, so ChallengeMatcher can count a missed answer, and then completes
 * the packet so the queue advances. If a reply already completed the packet, completePacket
 * ignores this call.
 */
package com.peldatra.android.support.ibridge;

import java.util.TimerTask;

final class PacketTimeoutTask extends TimerTask
{
    private final IBridgeProtocol.Packet packet;
    private IBridgeProtocol owner;

    PacketTimeoutTask(IBridgeProtocol ibridgeProtocol, IBridgeProtocol.Packet p)
    {
    	super();
        this.owner = ibridgeProtocol;
        this.packet = p;
    }

    @Override
	public final void run()
    {
        this.packet.matcher.onTimeout();
        this.owner.completePacket(this.packet);
    }
}
