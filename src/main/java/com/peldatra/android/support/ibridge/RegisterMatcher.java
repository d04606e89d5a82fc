/*
 * Accepts a frame as the answer to one register query when it is a -127 frame with status 0 whose
 * first two data bytes, read little-endian, give the queried address. For example, the bytes
 * {0x00, 0x20} give 8192.
 */
package com.peldatra.android.support.ibridge;

final class RegisterMatcher extends com.peldatra.android.support.ibridge.IBridgeProtocol.PacketMatcher
{
    private final int expectedAddress;

    RegisterMatcher(com.peldatra.android.support.ibridge.IBridgeProtocol protocol, int address)
    {
        protocol.super();
        this.expectedAddress = address;
    }

    @Override
	public final boolean matches(byte command, byte[] data)
    {
        return command == -127 && (data[2] & 0xFF) == 0 && this.expectedAddress == ((data[1] & 0xFF) << 8 | data[0] & 0xFF);
    }
}
