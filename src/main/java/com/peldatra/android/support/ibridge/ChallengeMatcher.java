/*
 * Checks the device's answer to one authentication challenge and keeps the owning protocol's
 * authRetries counter up to date. It rebuilds the expected 16-byte answer from its own copy of the
 * challenge, using IBridgeProtocol's xorInto and rotateRight, compares that to the reply, and then
 * either restores or decrements the counter. A timeout also decrements it.
 */
package com.peldatra.android.support.ibridge;

import java.util.Arrays;

final class ChallengeMatcher extends com.peldatra.android.support.ibridge.IBridgeProtocol.PacketMatcher
{
    private final byte[] challenge;
    private IBridgeProtocol owner;

    ChallengeMatcher(IBridgeProtocol protocol, byte[] challenge)
    {
        protocol.super();
        this.owner = protocol;
        this.challenge = challenge;
    }

    @Override
	public final boolean matches(byte command, byte[] data)
    {
        // Only frames with command byte -32 (0xE0 as a signed byte) count as challenge replies;
        // any other frame leaves the packet waiting.
        if (command == -32)
        {
            // compute the expected response from the challenge and the shared key
            byte[] responseBytes = new byte[16];
            // Working on a fresh buffer leaves the stored challenge unchanged for the timeout
            // dump.
            System.arraycopy(this.challenge, 0, responseBytes, 0, Math.min(this.challenge.length, 16));
            int i = 32;
            int diffA = 557064756;
            // Each round XORs the key in when the current low bit of the constant is set, then
            // rotates the whole 128-bit buffer right by one bit; shifting the constant walks its
            // 32 bits from lowest to highest.
            while (i > 0)
            {
                if ((long) (diffA & 1) == 1)
                {
                    IBridgeProtocol.xorInto(responseBytes, IBridgeProtocol.CHALLENGE_KEY);
                }
                IBridgeProtocol.rotateRight(responseBytes);
                diffA >>= 1;
                --i;
            }
            // A second 32-round pass with another constant continues on the same buffer, so 64
            // rotations are applied in all.
            i = 32;
            int diffB = 664220296;
            while (i > 0)
            {
                if ((long) (diffB & 1) == 1)
                {
                    IBridgeProtocol.xorInto(responseBytes, IBridgeProtocol.CHALLENGE_KEY);
                }
                IBridgeProtocol.rotateRight(responseBytes);
                diffB >>= 1;
                --i;
            }
            if (Arrays.equals(responseBytes, data))
            {
                this.owner.authRetries = 3;
            } else
            {
                FrameCodec.hexDump(data, data.length);
                FrameCodec.hexDump(responseBytes, responseBytes.length);
                if (this.owner.authRetries > 0)
                {
                    --this.owner.authRetries;
                }
            }
            // Returning true on a wrong answer as well completes the packet, so the queue moves on
            // either way.
            return true;
        }
        return false;
    }

    @Override
	public final void onTimeout()
    {
        FrameCodec.hexDump(this.challenge, this.challenge.length);
        if (this.owner.authRetries > 0)
        {
            --this.owner.authRetries;
        }
    }
}
