/*
 * Runs a stop-and-wait frame queue and one data channel on top of LinkFrameCodec, and registers
 * itself as the codec's listener. sendRequest opens the channel, write queues its bytes and
 * closeChannel ends it; each appends a frame to pending. The head of pending gets a RetryTask on
 * the shared daemon Timer, which writes it out repeatedly. onFrame runs inside the codec's read
 * loop: it drops the head when its ack or reply arrives, which schedules the next head, and it
 * answers incoming data frames by passing the payload to the channel's DataListener and writing an
 * ack. The queue and channel state are reached from callers, the timer thread and the reading
 * thread, and the queue-changing methods and RetryTask synchronize on the session.
 */
package com.peldatra.android.support.ibridge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reliable request queue over LinkFrameCodec. Outgoing frames are [0, command, seq hi, seq lo,
 * payload...]. Only the head of pending is in flight, and it is resent until it is acked or its
 * retries run out.
 */
public final class BridgeSession implements LinkFrameListener {
    LinkFrameCodec codec;
    /**
     * Sequence number of the last incoming data frame that was accepted; a frame repeating it is
     * acked again but not delivered twice.
     */
    private int lastRecvSeq;
    /**
     * Size cap that write uses when building data frames; setMaxFrameSize never lets it fall below
     * 128.
     */
    private int maxFrameSize;
    /**
     * Id for the next opened channel; it is sent big-endian in two bytes, so only its low 16 bits
     * reach the wire.
     */
    private int nextChannelId;

    /**
     * Frames in send order; only index 0 is ever given a retryTask, so a null retryTask marks a
     * frame that has not been sent yet.
     */
    ArrayList<PendingFrame> pending;
    /**
     * Each queued frame takes the current value and then increments it; only the low 16 bits go
     * into bytes 2-3.
     */
    private int sequence;
    private Timer timer;
    /**
     * Holds a single channel; sendRequest, write and closeChannel all work on channels[0].
     */
    private Channel[] channels;

    /**
     * Decides whether an ack addressed to the head frame completes it; the base accepts every ack,
     * and the subclasses check the status byte at index 4.
     */
    class AckMatcher {
        public boolean matches(byte[] data) {
            return true;
        }
    }

    final class Channel {
        public int channelId;
        public DataListener listener;
        /**
         * 0 closed, 1 open sent, 2 open acked, 3 close sent.
         */
        public int state;

        public Channel() {
            BridgeSession.this.nextChannelId = -1;
            this.state = 0;
            this.listener = null;
        }
    }

    final class PendingFrame {
        public byte[] data;
        public AckMatcher matcher;
        /**
         * Delay in milliseconds before the first transmission once the frame is the head; 0 sends
         * at once, and sendRequest uses 1000.
         */
        public long timeout;
        public TimerTask retryTask;

        public PendingFrame(byte[] data, AckMatcher matcher) {
            this.data = data;
            this.matcher = matcher;
            this.timeout = 0;
            this.retryTask = null;
        }
    }

    public BridgeSession(LinkFrameCodec codec) {
        this.codec = codec;
        this.pending = new ArrayList<>();
        // The loop below fills every slot with a new Channel in state 0 before the timer and
        // counters are set up.
        this.channels = new Channel[1];
        int i = 0;
        while (true) {
            Channel[] channelArr = this.channels;
            if (i < channelArr.length) {
                channelArr[i] = new Channel();
                i++;
            } else {
                // Daemon timer, so pending retries never keep the JVM alive.
                this.timer = new Timer(true);
                // Assigned after the loop because each Channel constructor sets nextChannelId to
                // -1.
                this.nextChannelId = 1000;
                this.lastRecvSeq = 10000;
                this.maxFrameSize = 128;
                // From here on every checksum-valid frame the codec parses reaches onFrame.
                codec.addListener(this);
                return;
            }
        }
    }

    /**
     * Cancels the head's task, empties the queue and detaches every listener; sequence,
     * nextChannelId and lastRecvSeq keep their values.
     */
    public final synchronized void reset() {
        Iterator<PendingFrame> it = this.pending.iterator();
        while (it.hasNext()) {
            PendingFrame frame = it.next();
            TimerTask timerTask = frame.retryTask;
            if (timerTask != null) {
                timerTask.cancel();
            }
        }
        this.pending.clear();
        for (Channel channel : this.channels) {
            channel.state = 0;
            channel.listener = null;
        }
    }

    public final void setMaxFrameSize(int size) {
        // Example: setMaxFrameSize(64) stores 128, and setMaxFrameSize(512) stores 512.
        this.maxFrameSize = Math.max(128, size);
    }

    /**
     * Sets the channel to state 1 with a new id and queues [0, 63, seq hi, seq lo, id hi, id lo,
     * 1], whose OpenAckMatcher moves the state to 2 on status 0. Example: with nextChannelId 1000
     * and sequence 5, the frame is [0, 63, 0, 5, 3, 232, 1] and the next id is 1001.
     */
    public final synchronized void sendRequest(int protocol, DataListener listener) {
        AckMatcher matcher;
        Channel channel = this.channels[0];
        channel.state = 1;
        channel.channelId = this.nextChannelId;
        channel.listener = listener;
        byte[] payload = {(byte) (this.nextChannelId >> 8), (byte) this.nextChannelId, (byte) 1};
        this.nextChannelId++;
        matcher = new OpenAckMatcher(this, channel);

        byte[] frame = new byte[7];
        frame[0] = 0;
        frame[1] = 63;
        frame[2] = (byte) (this.sequence >> 8);
        frame[3] = (byte) this.sequence;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        PendingFrame f = new PendingFrame(frame, matcher);
        // The first transmission waits one second after the frame becomes the head, then repeats
        // every 500 ms.
        f.timeout = 1000;
        this.enqueue(f);
        this.sequence++;
    }

    public final synchronized void closeChannel(int listener) {
        Channel channel = this.channels[0];
        // A channel already in state 0 is left as it is, and no frame is queued.
        if (channel.state != 0) {
            int cid = channel.channelId;
            int i = this.pending.size() - 1;
            // Walks backwards so that removing an entry does not shift the indices still to be
            // visited.
            while (i >= 0) {
                PendingFrame frame = this.pending.get(i);
                // drop queued data frames for this channel
                if (frame.data[1] == 67 && frame.data[4] == (byte) (cid >> 8) && frame.data[5] == (byte) cid) {
                    if (frame.retryTask != null) {
                        frame.retryTask.cancel();
                    }
                    this.pending.remove(i);
                }
                i--;
            }
            // If the head was removed, its scheduled task went with it, so the new head needs a
            // task of its own or it would never be sent.
            if (!this.pending.isEmpty() && this.pending.get(0).retryTask == null) {
                this.scheduleRetry();
            }
            // Stays 3 until CloseAckMatcher sees status 0 and sets 0; write accepts nothing
            // meanwhile.
            channel.state = 3;
            channel.listener = null;
            byte[] payload = {(byte) (channel.channelId >> 8), (byte) channel.channelId};
            CloseAckMatcher matcher = new CloseAckMatcher(this, channel);
            byte[] f = new byte[6];
            f[0] = 0;
            f[1] = 64;
            f[2] = (byte) (this.sequence >> 8);
            f[3] = (byte) this.sequence;
            System.arraycopy(payload, 0, f, 4, payload.length);
            PendingFrame frame = new PendingFrame(f, matcher);
            enqueue(frame);
            this.sequence += 1;
        }
    }

    public final synchronized void write(int channelId, byte[] data) {
        Channel channel = this.channels[0];
        // Accepts states 1 and 2, so data can queue behind an open request that is not acked yet;
        // in any other state the bytes are dropped.
        if (channel.state == 1 || channel.state == 2) {
            int cid = channel.channelId;
            // look for a queued, not yet sent data frame of this channel to append to
            PendingFrame pendingframe = null;
            int i = this.pending.size() - 1;
            while (i >= 0) {
                PendingFrame frame = this.pending.get(i);
                if (frame.retryTask == null && frame.data[1] == 67 && frame.data[4] == (byte) (cid >> 8) && frame.data[5] == (byte) cid) {
                    pendingframe = frame;
                    break;
                }
                i--;
            }
            int offset = 0;
            // Example with maxFrameSize 128: a waiting frame of 100 bytes and 60 new bytes give sz
            // 128, so 28 bytes are appended and offset becomes 28; the other 32 go into a new
            // frame of 2 id bytes plus 32 data bytes.
            if (pendingframe != null && pendingframe.data.length < this.maxFrameSize) {
                int sz = Math.min(pendingframe.data.length + data.length, this.maxFrameSize);
                byte[] x = new byte[sz];
                offset = sz - pendingframe.data.length;
                System.arraycopy(pendingframe.data, 0, x, 0, pendingframe.data.length);
                System.arraycopy(data, 0, x, pendingframe.data.length, offset);
                pendingframe.data = x;
                if (data.length == offset) {
                    return;
                }
            }
            while (offset < data.length) {
                // Each new payload is the 2-byte channel id plus at most maxFrameSize - 2 data
                // bytes; an empty data array creates no frame.
                int chunkSize = Math.min(data.length - offset, this.maxFrameSize - 2);
                byte[] x2 = new byte[(chunkSize + 2)];
                x2[0] = (byte) (channel.channelId >> 8);
                x2[1] = (byte) channel.channelId;
                System.arraycopy(data, offset, x2, 2, chunkSize);
                enqueueFrame((byte) 67, x2, new DataAckMatcher(this));
                offset += chunkSize;
            }
        }
    }

    /**
     * The RetryTask first runs after the head's timeout, then every 500 ms. Runs one to ten resend
     * the frame, and the eleventh run drops it through advanceQueue.
     */
    private synchronized void scheduleRetry() {
        if (!this.pending.isEmpty()) {
            PendingFrame response = this.pending.get(0);
            response.retryTask = new RetryTask(this);
            this.timer.schedule(response.retryTask, response.timeout, 500);
        }
    }

    /**
     * The removed head always carries a task, because it was scheduled when it became the head;
     * purge clears cancelled tasks from the timer before the next head is scheduled.
     */
    final synchronized void advanceQueue() {
        if (!this.pending.isEmpty()) {
            this.pending.remove(0).retryTask.cancel();
            this.timer.purge();
            this.scheduleRetry();
        }
    }

    private synchronized void enqueue(PendingFrame frame) {
        this.pending.add(frame);
        // Only a frame that becomes the head is scheduled here; later frames wait for
        // advanceQueue.
        if (this.pending.size() == 1) {
            this.scheduleRetry();
        }
    }

    @Override
    public final void onFrame(byte[] frame, int size) {
        // A frame needs more than 4 bytes and a leading 0; byte 1 selects the handling.
        if (size > 4 && frame[0] == 0) {
            switch (frame[1]) {
                // 65 is an ack: it completes the head only when its sequence bytes match, byte 5
                // echoes the head's command and the matcher accepts status byte 4; anything else
                // is ignored.
                case 65:
                    if (!this.pending.isEmpty()) {
                        PendingFrame response = this.pending.get(0);
                        if (frame[2] == response.data[2] && frame[3] == response.data[3] && frame[5] == response.data[1] && response.matcher.matches(frame)) {
                            this.advanceQueue();
                            return;
                        }
                        return;
                    }
                    return;
                // 66 carries peer data: bytes 4-5 hold the channel id and bytes 6 onward the
                // payload; from size 6 up, an ack is written whatever the outcome.
                case 66:
                    if (size < 6) {
                        return;
                    }
                    int sq = (frame[2] & 255) << 8 | (frame[3] & 255);
                    Channel[] channelList = this.channels;
                    int count = channelList.length;
                    int index = 0;
                    // ack status: 0 = accepted, 1 = unknown channel, 2 = channel not open
                    byte status = 1;
                    while (index < count) {
                        Channel channel = channelList[index];
                        if (channel.channelId != ((frame[4] & 255) << 8 | (frame[5] & 255))) {
                            index++;
                            continue;
                        }
                        if (channel.state != 2) {
                            status = 2;
                        } else {
                            // A repeated sequence is a retransmission, acked with status 0 but not
                            // delivered again. Example: size 10 gives a 4-byte payload.
                            if (sq != this.lastRecvSeq) {
                                int recvLength = (size - 4) - 2;
                                this.lastRecvSeq = sq;
                                byte[] data = new byte[recvLength];
                                System.arraycopy(frame, 6, data, 0, recvLength);
                                if (channel.listener != null) {
                                    channel.listener.onData(data, recvLength);
                                }
                            }
                            status = 0;
                        }
                        break;
                    }
                    // The ack frame is [0, 2, seq hi, seq lo, status, 66].
                    byte[] ackPayload = {status, 66};
                    byte[] ackFrame = new byte[6];
                    ackFrame[0] = 0;
                    ackFrame[1] = 2;
                    ackFrame[2] = (byte) (sq >> 8);
                    ackFrame[3] = (byte) sq;
                    System.arraycopy(ackPayload, 0, ackFrame, 4, ackPayload.length);
                    this.codec.writeFrame(ackFrame);
                    return;
                // Other commands count as a reply when they equal the head's command plus one with
                // the same sequence, e.g. 64 for a queued 63; no matcher is consulted.
                default:
                    if (!this.pending.isEmpty()) {
                        PendingFrame response = this.pending.get(0);
                        if (frame[2] == response.data[2] && frame[3] == response.data[3] && frame[1] == response.data[1] + 1) {
                            advanceQueue();
                            return;
                        }
                        return;
                    }
                    return;
            }
        }
    }

    /**
     * Builds [0, subCmd, seq hi, seq lo, payload...] with timeout 0, queues it and uses up one
     * sequence number.
     */
    private void enqueueFrame(byte subCmd, byte[] payload, AckMatcher matcher) {
        byte[] f = new byte[(payload.length + 4)];
        f[0] = 0;
        f[1] = subCmd;
        f[2] = (byte) (this.sequence >> 8);
        f[3] = (byte) this.sequence;
        System.arraycopy(payload, 0, f, 4, payload.length);
        enqueue(new PendingFrame(f, matcher));
        this.sequence += 1;
    }
}
