/*
 * Matches the reply to a readRFA request by command -111 and factor byte. Status 0 hands the
 * payload to the owner's callback and completes the packet; statuses 1 and 2 complete it without
 * data; any other status leaves it waiting for another frame or its timeout.
 */
package com.peldatra.android.support.ibridge;

final class RfaReadMatcher extends com.peldatra.android.support.ibridge.IBridgeProtocol.PacketMatcher
{
    private final byte[] expected;
    private IBridgeProtocol owner;

    RfaReadMatcher(IBridgeProtocol protocol, byte[] cond)
    {
        protocol.super();
        this.owner = protocol;
        this.expected = cond;
    }

    @Override
	public final boolean matches(byte command, byte[] data)
    {
        // Only the factor is compared; the register byte in expected[1] plays no part.
        if (command == -111 && data[1] == this.expected[0])
        {
            int status = data[0] & 0xFF;
            if (status == 0)
            {
                // data[2] is the payload length that onFrame already checked against the frame
                // size, and the payload starts at data[3].
                byte[] buf = new byte[data[2] & 0xFF];
                System.arraycopy(data, 3, buf, 0, buf.length);
                this.owner.callback.ibridgeReturnRFAData(data[1] & 0xFF, buf);
            } else if (status != 1 && status != 2)
            {
                return false;
            }
            return true;
        }
        return false;
    }
}
