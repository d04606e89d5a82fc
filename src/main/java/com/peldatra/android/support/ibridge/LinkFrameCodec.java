/*
 * Frames byte streams: on the wire each frame is 0x55, a length, the body and a checksum byte. The
 * length is one byte, or a 0 byte followed by a big-endian 16-bit length for bodies over 0xfc
 * bytes. readAvailable does one blocking read and feeds the bytes through a state machine whose
 * state and partial body persist across calls, so a frame may arrive split over several reads.
 * Each complete frame with a correct checksum goes to every registered listener. writeFrame builds
 * the same layout and writes it with one call to the output stream.
 */
package com.peldatra.android.support.ibridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class LinkFrameCodec {
    private ArrayList<LinkFrameListener> listeners;
    private InputStream input;
    private OutputStream output;

    /**
     * frameBuffer is the array handed to listeners and is overwritten by the next frame, so a
     * listener must copy whatever it keeps.
     */
    private byte[] readBuffer;
    private byte[] frameBuffer;

    /**
     * These three fields carry a half-parsed frame from one readAvailable call to the next.
     */
    private ParseState parseState;
    private int frameLength;
    private int bodyRead;

    public enum ParseState {
        START,
        LENGTH,
        UPPER_LENGTH,
        LOWER_LENGTH,
        BODY,
        CHECKSUM
    }

    public LinkFrameCodec(InputStream input_, OutputStream output_) {
        this.parseState = ParseState.START;
        this.readBuffer = new byte[16384];
        this.listeners = new ArrayList<>();
        // 65530 (0xfffa) bytes, the largest body that LOWER_LENGTH accepts.
        this.frameBuffer = new byte[65530];

        this.input = input_;
        this.output = output_;
    }

    public final void addListener(LinkFrameListener listener) {
        synchronized(this.listeners) {
            this.listeners.add(listener);
        }
    }

    /**
     * Adds the two length bytes and the first sz body bytes, then negates, so the length bytes,
     * body and checksum sum to 0 mod 256. Example: for body {1, 2}, 0 + 2 + 1 + 2 = 5, the result
     * is 0xFB, and 5 + 0xFB = 0x100.
     */
    private static byte checksum(byte[] data, int size) {
        int sz = Math.min(size, data.length);
        byte b = (byte) ((byte) (sz >> 8) + (byte) sz);
        for (int i = 0; i < sz; i++) {
            b += data[i];
        }
        return (byte)((byte)~b + 1);
    }

    /**
     * Performs a blocking read from the InputStream, parsing whatever is received.
     * @return false once the end of the stream has been reached
     * @throws IOException if reading from the stream fails
     */
    public final boolean readAvailable() throws IOException {
        int readlen;
        try {
            // Blocks until at least one byte arrives or the stream ends; -1 at the end skips the
            // loop and makes the method return false.
            readlen = this.input.read(this.readBuffer, 0, this.readBuffer.length);
        } catch(IOException ex) {
            // The new exception carries only the text of the original, not its cause.
            throw new IOException(ex.toString());
        }

        int idx = 0;
        while (idx < readlen) {
            byte b = this.readBuffer[idx];
            switch (this.parseState) {
                case START: {
                    if (b == 0x55) {
                        this.parseState = ParseState.LENGTH;
                    }
                    break;
                }
                case LENGTH: {
                    // A 0 length byte introduces the 16-bit form.
                    if (b == 0) {
                        this.parseState = ParseState.UPPER_LENGTH;
                    }
                    else {
                        if (b > 0xfc) {
                            this.parseState = ParseState.START;
                        } else {
                            this.parseState = ParseState.BODY;
                            this.frameLength = b & 0xff;
                            this.bodyRead = 0;
                        }
                    }
                    break;
                }
                case UPPER_LENGTH: {
                    this.frameLength = (b & 0xff) << 8;
                    this.parseState = ParseState.LOWER_LENGTH;
                    break;
                }
                case LOWER_LENGTH: {
                    this.frameLength += b & 0xff;
                    // A longer body would not fit frameBuffer, so the parser waits for the next
                    // 0x55 instead.
                    if (this.frameLength > 0xfffa) {
                        this.parseState = ParseState.START;
                    } else {
                        this.parseState = ParseState.BODY;
                        this.bodyRead = 0;
                    }
                    break;
                }
                case BODY: {
                    // copy as much of the body as is available at once; idx is advanced here
                    int needed = this.frameLength - this.bodyRead;
                    int available = readlen - idx;
                    int tocopy = Math.min(needed, available);
                    System.arraycopy(this.readBuffer, idx, this.frameBuffer, this.bodyRead, tocopy);
                    idx += tocopy;
                    this.bodyRead += tocopy;
                    if (this.bodyRead == this.frameLength) {
                        this.parseState = ParseState.CHECKSUM;
                    }
                    // Skips the idx++ below because idx already points past the copied bytes; with
                    // frameLength 0 the current byte is then read as the checksum.
                    continue;
                }
                case CHECKSUM: {
                    byte computed = checksum(this.frameBuffer, this.frameLength);
                    // A frame whose checksum does not match is dropped, and parsing restarts at
                    // START.
                    if (computed == b) {
                        // Listeners run on the reading thread while holding this lock, so
                        // addListener waits until they return.
                        synchronized(this.listeners) {
                            for(LinkFrameListener listener : this.listeners) {
                                listener.onFrame(this.frameBuffer, this.frameLength);
                            }
                        }
                    }
                    this.parseState = ParseState.START;
                    break;
                }
            }
            idx++;
        }
        return readlen >= 0;
    }

    public final void writeFrame(byte[] data) {
        byte[] buf;
        byte chk = checksum(data, data.length);
        // Example: a 300-byte body gets the header 0x55, 0, 1, 44 and a 305-byte buffer.
        if (data.length > 0xfc) {
            buf = new byte[((data.length + 4) + 1)];
            buf[0] = 0x55;
            buf[1] = 0;
            buf[2] = (byte) (data.length >> 8);
            buf[3] = (byte) data.length;
            System.arraycopy(data, 0, buf, 4, data.length);
            buf[data.length + 4] = chk;
        }
        else {
            // Example: a 6-byte ack goes out as 9 bytes, 0x55, 6, the body and the checksum.
            buf = new byte[((data.length + 2) + 1)];
            buf[0] = 0x55;
            buf[1] = (byte) data.length;
            System.arraycopy(data, 0, buf, 2, data.length);
            buf[data.length + 2] = chk;
        }

        // With a null output the frame is built but not sent.
        if (this.output != null) {
            try {
                this.output.write(buf);
            }
            catch(IOException ex) {

            }
        }
    }

}
