/*
 * Runs a request/response protocol over a FrameCodec. connect() starts a state machine that
 * queries a fixed list of register addresses and, when the device allows it, one DSD read, then
 * reports success or failure through IBridgeCallback. Outgoing packets wait in one queue, where
 * the head packet that has a matcher is the one in flight; its PacketMatcher accepting a reply, or
 * its PacketTimeoutTask firing, completes it and sends the next. Incoming frames arrive in
 * onFrame, are checked for length and form, and then feed initialization, become callbacks, or go
 * to the head packet's matcher. The queue, state and retry fields are shared between the onFrame
 * caller, the Timer thread and the retry scheduler thread.
 */
package com.peldatra.android.support.ibridge;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class IBridgeProtocol implements com.peldatra.android.support.ibridge.FrameListener
{
    private static final int CMD_WRITE = 0x01;
    private static final int CMD_GPIO = 0x20;
    // 16-byte challenge-response key shared with the device; fill in the device's key
    final static byte[] CHALLENGE_KEY = new byte[16];
    /**
     * Addresses queried during initialization. 256 appears twice, so both of its replies must
     * arrive before the list empties.
     */
    private static final int[] SUPPORTED_COMMANDS;
    private FrameCodec transport;
    /**
     * Values used: 0 disconnected, 1 and 2 sending queries, 3 waiting for query replies, 4 sending
     * the DSD read, 5 waiting for it, 9 initialized. processState reports failure for 10 and 11.
     */
    private int state;
    /**
     * The sending state that preceded the current waiting state; RetryTask swaps back to it on a
     * timeout.
     */
    private int previousState;
    /**
     * Packets queued by enqueue since the last challenge; at 20 a challenge is sent and the count
     * restarts.
     */
    private int packetCount;
    /**
     * Ranges from 0 to 3. It is set to 3 at initialization and on each correct challenge answer,
     * and ChallengeMatcher lowers it on a wrong answer or a timeout. At 0 after initialization,
     * callbacks stop and enqueue starts dropping packets.
     */
    int authRetries;
    private int gpioValue;
    private int gpioChannel;
    /**
     * Last two 16-bit little-endian values from a register-8448 reply: index 0 from frame bytes
     * 6-7, index 1 from bytes 8-9.
     */
    private int[] adValues;
    private ArrayList<com.peldatra.android.support.ibridge.IBridgeProtocol.Packet> pendingPackets;
    /**
     * Addresses still waiting for a reply during initialization; a retry resends only these.
     */
    private List<Integer> pendingCommands;
    private Timer timer;
    /**
     * The retry task and its future belong to the current waiting step; a task that is no longer
     * this field ignores its run.
     */
    private com.peldatra.android.support.ibridge.IBridgeProtocol.RetryTask retryTask;
    private ScheduledFuture<?> retryFuture;
    private ScheduledExecutorService scheduler;
    private String dsdModelCode;
    private String dsdFirmwareVersion;
    private boolean dsdSupported;
    private int dsdSerialNumber;
    private int dsdMode;
    private String deviceCode;
    private String firmwareVersion;
    private String modelName;
    private String modelNumber;
    private String manufacturer;
    IBridgeCallback callback;

    
	/**
	 * Each query is later sent as two little-endian bytes, for example 8448 as {0x00, 0x21}.
	 */
	static
    {
        SUPPORTED_COMMANDS = new int[]
        		{
		            256,
		            256,
		            257,
		            258,
		            259,
		            262,
		            263,
		            8192,
		            8448
                };
    }

    /**
     * Timer(true) runs on a daemon thread. The single-thread scheduler only runs RetryTask.
     */
    public IBridgeProtocol(com.peldatra.android.support.ibridge.FrameCodec transport, IBridgeCallback callback)
    {
        this.packetCount = 0;
        this.authRetries = 0;
        this.transport = transport;
        this.callback = callback;
        this.pendingPackets = new ArrayList();
        this.timer = new Timer(true);
        this.scheduler = Executors.newScheduledThreadPool(1);
        this.retryTask = null;
        this.retryFuture = null;
        this.adValues = new int[2];
    }

    public final String getDSDModelCode()
    {
        return this.dsdModelCode;
    }

    public final String getDSDFirmwareVersion()
    {
        return this.dsdFirmwareVersion;
    }

    public final boolean isDSDSupported()
    {
        return this.dsdSupported;
    }

    public final int getDSDSerialNumber()
    {
        return 0;
    }

    public final String getDeviceCode()
    {
        return this.deviceCode;
    }

    public final String getFirmwareVersion()
    {
        return this.firmwareVersion;
    }

    public final String getModelName()
    {
        return this.modelName;
    }

    public final String getModelNumber()
    {
        return this.modelNumber;
    }

    public final String getManufacturer()
    {
        return this.manufacturer;
    }

    /**
     * Queued requests are accepted only in state 9; every public send method checks this first.
     */
    private boolean isInitialized()
    {
        return this.state == 9;
    }

    /**
     * Works only from state 0 and returns false otherwise, so after a failure (state 10)
     * disconnect() must run before connecting again. processState goes straight from state 1
     * through 2 and ends in state 3 with a 3000 ms retry armed.
     */
    public final boolean connect()
    {
        if (this.state == 0)
        {
            // Registering before any query is sent means no reply can arrive unheard.
            this.transport.addListener(this);
            this.previousState = this.state;
            this.state = 1;
            // These placeholders stay until the DSD step replaces them with versions or "Not
            // Available".
            this.dsdModelCode = "Undefined";
            this.dsdFirmwareVersion = "Undefined";
            this.retryTask = null;
            this.retryFuture = null;
            this.processState();
            return true;
        }
        return false;
    }

    /**
     * Stops listening and cancels the pending retry, but leaves queued packets in place;
     * clearQueue removes those.
     */
    public final void disconnect()
    {
        if (this.state != 0)
        {
            this.transport.removeListener(this);
            this.state = 0;
            this.previousState = 0;
            if (this.retryFuture != null)
            {
                this.retryFuture.cancel(true);
                this.retryTask = null;
            }
        }
    }

    /**
     * Cancelling each timeout first stops a PacketTimeoutTask from firing later for a packet that
     * is gone. A task already running ends in completePacket, which ignores packets no longer
     * queued.
     */
    public final synchronized void clearQueue()
    {
        Iterator<com.peldatra.android.support.ibridge.IBridgeProtocol.Packet> iter = this.pendingPackets.iterator();
        while (iter.hasNext())
        {
        	com.peldatra.android.support.ibridge.IBridgeProtocol.Packet p = iter.next();
            if (p.timerTask != null)
            {
                p.timerTask.cancel();
                this.timer.purge();
            }
            iter.remove();
        }
    }

    public final void requestGPIOStatus()
    {
        this.sendQuery(8192);
    }

    public final void requestADValues()
    {
        this.sendQuery(8448);
    }

    /**
     * The 16-bit state is split little-endian; for example 0x1234 becomes payload {0x00, 0x20,
     * 0x02, 0x34, 0x12} under command 0x02. The call does nothing before initialization.
     */
    public final void setGPIOState(int state)
    {
        byte[] state_bytes = { (byte)(state & 0xFF), (byte)(state >> 8) };
        if (this.isInitialized())
        {
            byte[] gpio_param = new byte[5];
            gpio_param[0] = 0;
            gpio_param[1] = CMD_GPIO&0xFF;
            gpio_param[2] = (byte)2;
            System.arraycopy(state_bytes, 0, gpio_param, 3, 2);
            // No matcher means no answer is awaited: sendNext sends the packet and drops it at
            // once.
            this.enqueue(new Packet(buildPacket(0x02, gpio_param), null));
        }
    }

    /**
     * Needs initialization and dsdSupported. The payload is {factor, length, data...}, the length
     * is one byte, and null data sends length 0.
     */
    public final boolean writeRFA(int factor, byte[] data)
    {
        if (this.isInitialized() && this.dsdSupported)
        {
            byte[] rfa_data = new byte[data == null ? 2 : data.length + 2];
            rfa_data[0] = (byte)(factor & 0xFF);
            rfa_data[1] = data == null ? (byte)0 : (byte)data.length;
            if (data != null)
            {
                System.arraycopy(data, 0, rfa_data, 2, data.length);
            }
            this.enqueue(new Packet(this.buildPacket(0x12, rfa_data), null));
            return true;
        }
        return false;
    }

    /**
     * Same layout and preconditions as writeRFA, sent with command 0x13 instead of 0x12.
     */
    public final boolean writeRFADrq(int factor, byte[] data)
    {
        if (this.isInitialized() && this.dsdSupported)
        {
            byte[] rfa_data = new byte[data == null ? 2 : data.length + 2];
            rfa_data[0] = (byte)(factor & 0xFF);
            rfa_data[1] = data == null ? (byte)0 : (byte)data.length;
            if (data != null)
            {
                System.arraycopy(data, 0, rfa_data, 2, data.length);
            }
            this.enqueue(new Packet(this.buildPacket(0x13, rfa_data), null));
            return true;
        }
        return false;
    }

    /**
     * Sends the address under CMD_WRITE; RegisterMatcher holds the queue until a status-0 reply
     * names the same address or 5000 ms pass.
     */
    private boolean sendQuery(int regAddress)
    {
        if (!this.isInitialized())
        {
            return false;
        }
        byte[] reg_arg = { (byte)regAddress, (byte)(regAddress >> 8) };
        this.enqueue(new Packet(this.buildPacket(CMD_WRITE, reg_arg), new RegisterMatcher(this, regAddress)));
        return true;
    }

    /**
     * Only the low bytes of factor and register are sent. RfaReadMatcher receives the same array
     * but compares only the factor.
     */
    public final void readRFA(int factor, int reg)
    {
        if (this.isInitialized() && this.dsdSupported)
        {
            byte[] cmd_data = new byte[2];
            cmd_data[0] = (byte)(factor & 0xFF);
            cmd_data[1] = (byte)(reg & 0xFF);
            this.enqueue(new Packet(this.buildPacket(0x11, cmd_data), new RfaReadMatcher(this, cmd_data)));
        }
    }

    /**
     * Works from the head of the queue: packets without a matcher are sent and removed, and the
     * first packet with a matcher is sent, gets its timeout and stays at the head until
     * completePacket. Callers start it only when nothing is in flight, either when the queue has
     * just gone from empty to one packet or after completing the head.
     */
    private synchronized void sendNext()
    {
        Iterator<com.peldatra.android.support.ibridge.IBridgeProtocol.Packet> iter = this.pendingPackets.iterator();
        while (iter.hasNext())
        {
        	com.peldatra.android.support.ibridge.IBridgeProtocol.Packet p = iter.next();
            this.transport.send(p.data);
            if (p.matcher == null)
            {
                // packets without a matcher expect no answer
                iter.remove();
                continue;
            }
            // timeoutMs is 5000 unless the Packet was built with another value.
            p.timerTask = new PacketTimeoutTask(this, p);
            this.timer.schedule(p.timerTask, p.timeoutMs);
            return;
        }
    }

    /**
     * Runs both on a matched reply and from PacketTimeoutTask, so one of the two may find the
     * packet already gone.
     */
    synchronized void completePacket(com.peldatra.android.support.ibridge.IBridgeProtocol.Packet packet)
    {
        // A packet that its timeout has already completed is not completed again.
        if (this.pendingPackets.contains(packet))
        {
            this.pendingPackets.remove(packet);
            // timerTask is always set here, because only packets with a matcher stay queued after
            // being sent.
            packet.timerTask.cancel();
            this.timer.purge();
            this.sendNext();
        }
    }

    private synchronized void enqueue(com.peldatra.android.support.ibridge.IBridgeProtocol.Packet packet)
    {
        // once authentication has failed, roughly half of the packets are dropped
        if (this.isInitialized() && this.authRetries == 0)
        {
            int n;
            Random sr = new Random();
            // Shifting left by 31 keeps only the lowest bit, so the packet is dropped when that
            // bit is 0.
            if ((n = sr.nextInt()) << 31 == 0)
            {
                return;
            }
        }
        this.pendingPackets.add(packet);
        // Only a queue that was empty has nothing in flight; otherwise the packet waits for
        // completePacket to reach it.
        if (this.pendingPackets.size() == 1)
        {
            this.sendNext();
        }
        // Dropped packets return before this point and are not counted. The challenge is queued
        // behind the 20th packet.
        if (++this.packetCount >= 20)
        {
            this.packetCount = 0;
            this.sendAuthChallenge();
        }
    }

    /**
     * Parses a frame laid out as [head byte, command, data...] and uses it in three ways. During
     * initialization (states 1-8) it feeds the state machine under the lock. Once initialized, and
     * only while authRetries is above 0, it raises callbacks and offers the frame to the head
     * packet's matcher. Invalid frames are ignored, as are frames in state 0.
     */
    @Override
    public final void onFrame(byte[] buf)
    {
        boolean isValid = false;
        byte[] rawData = null;
        // Counts the bytes after the head byte and the command byte.
        int dataSize = buf.length - 2;
        switch (buf[1])
        {
            case -128:
            {
                isValid = dataSize == 1;
                if (!isValid) break;
                isValid = buf[2] == 0 || buf[2] == 1 || buf[2] == 2 || buf[2] == 3;
                break;
            }
            // Register reply: data holds address low/high, status, payload length, payload; the
            // length byte (buf[5]) must equal the bytes that follow it.
            case -127:
            {
                isValid = dataSize >= 4;
                if (!isValid) break;
                isValid = dataSize - 4 == (buf[5] & 0xFF);
                if (!isValid) break;
                int i = (buf[3] & 0xFF) << 8 | buf[2] & 0xFF;
                switch (i)
                {
                    case 8192:
                    {
                        isValid = dataSize - 4 == 2;
                        if (!isValid) break;
                        // Example: buf[6]=0x34, buf[7]=0xC1 gives value (0x01<<8)|0x34 = 308 and
                        // channel (0xC0>>6) = 3. The top two bits of the high byte select the
                        // channel.
                        this.gpioValue = (buf[7] & 0x3F) << 8 | buf[6] & 0xFF;
                        this.gpioChannel = (buf[7] & 0xC0) >> 6;
                        break;
                    }
                    case 8448:
                    {
                        isValid = dataSize - 4 == 4;
                        if (!isValid) break;
                        this.adValues[0] = (buf[7] & 0xFF) << 8 | buf[6] & 0xFF;
                        this.adValues[1] = (buf[9] & 0xFF) << 8 | buf[8] & 0xFF;
                        break;
                    }
                    case 256:
                    {
                        isValid = dataSize - 4 == 6;
                        break;
                    }
                    // For these addresses the length is not checked exactly; only the last frame
                    // byte must be 0.
                    case 257:
                    case 258:
                    case 259:
                    case 260:
                    case 261:
                    {
                        isValid = buf[buf.length - 1] == 0;
                        break;
                    }
                    case 262:
                    {
                        isValid = dataSize - 4 == 18;
                        break;
                    }
                    case 263:
                    {
                        isValid = dataSize - 4 == 2;
                        break;
                    }
                    // Replies for addresses not listed here are rejected before they reach
                    // initialization or any matcher.
                    default:
                    {
                        isValid = false;
                    }
                }
                break;
            }
            case -110:
            {
                isValid = dataSize == 2;
                break;
            }
            // RFA reply: data holds status, factor, length, payload, so the data must total length
            // + 3 bytes.
            case -111:
            {
                isValid = dataSize >= 3;
                if (!isValid) break;
                isValid = dataSize == (buf[4] & 0xFF) + 3;
                break;
            }
            // A challenge reply must be exactly 16 bytes, the size ChallengeMatcher compares.
            case -32:
            {
                isValid = dataSize == 16;
                if (!isValid) break;
                rawData = new byte[dataSize];
                System.arraycopy(buf, 2, rawData, 0, dataSize);
            }
        }
        if (isValid)
        {
            byte[] data = new byte[dataSize];
            System.arraycopy(buf, 2, data, 0, data.length);
            if (this.state != 0 && this.state < 9)
            {
                synchronized (this)
                {
                boolean done = false;
                // during initialization only the waiting states 3 and 5 evaluate answers
                if (this.state == 3 || this.state == 5)
                {
                    // In state 3 only status-0 replies count. Each one removes a single occurrence
                    // of its address, so a repeated address needs as many replies as were queried.
                    if (this.state == 3 && buf[1] == -127 && data[2] == 0)
                    {
                        int i = (data[1] & 0xFF) << 8 | data[0] & 0xFF;
                        int r = 0;
                        Iterator<Integer> iter = this.pendingCommands.iterator();
                        // The loop stops without counting the matching entry, so r is its index; r
                        // equals the size when the address is not pending, and such stray or
                        // repeated replies are ignored.
                        while (iter.hasNext() && i != iter.next().intValue())
                        {
                            ++r;
                        }
                        if (r < this.pendingCommands.size())
                        {
                            switch (i)
                            {
                                case 256:
                                {
                                    this.deviceCode = Integer.toHexString((data[5] & 0xFF) << 8 | data[4] & 0xFF);
                                    // Example: data[7]=0x02, data[6]=0x1A gives "2.1.a".
                                    this.firmwareVersion = "".concat(Integer.toHexString(data[7] & 0xFF)).concat(".").concat(Integer.toHexString((data[6] & 0xF0) >> 4)).concat(".").concat(Integer.toHexString(data[6] & 0xF));
                                    this.dsdSerialNumber = data[8] & 0xFF;
                                    this.dsdMode = data[9] & 3;
                                    // Decides the next step: supported goes on to the DSD read
                                    // (state 4), otherwise straight to state 9.
                                    this.dsdSupported = this.dsdSerialNumber != 0 && this.dsdMode != 2;
                                    break;
                                }
                                case 257:
                                {
                                    // Payload bytes from index 4 to the end, decoded with the
                                    // platform default charset.
                                    this.modelNumber = new String(data, 4, dataSize - 4);
                                    break;
                                }
                                case 258:
                                {
                                    this.modelName = new String(data, 4, dataSize - 4);
                                    break;
                                }
                                case 259:
                                {
                                    this.manufacturer = new String(data, 4, dataSize - 4);
                                    break;
                                }
                            }
                            this.pendingCommands.remove(r);
                            done = this.pendingCommands.isEmpty();
                        }
                    }
                    // This check also runs in state 3. A factor-1 reply with status 0 and length 9
                    // yields both version strings; any other status or length marks them
                    // unavailable. Both outcomes end the step.
                    if (buf[1] == -111)
                    {
                        if (data[1] == 1)
                        {
                            if (data[0] == 0 && data[2] == 9)
                            {
                                this.dsdModelCode = "".concat(Integer.toHexString(data[4] & 0xFF)).concat(".").concat(Integer.toHexString((data[3] & 0xF0) >> 4)).concat(".").concat(Integer.toHexString(data[3] & 0xF));
                                this.dsdFirmwareVersion = "".concat(Integer.toHexString(data[6] & 0xFF)).concat(".").concat(Integer.toHexString((data[5] & 0xF0) >> 4)).concat(".").concat(Integer.toHexString(data[5] & 0xF));
                            } else
                            {
                                this.dsdModelCode = "Not Available";
                                this.dsdFirmwareVersion = "Not Available";
                            }
                            done = true;
                        }
                    } else if (buf[1] == -128 && (data[0] == 1 || data[0] == 2))
                    {
                        // Status 1 or 2 on a -128 frame ends the step without DSD information.
                        this.dsdModelCode = "Not Available";
                        this.dsdFirmwareVersion = "Not Available";
                        done = true;
                    }
                }
                // State 3 moves to 4 or 9 and state 5 moves to 9. Clearing retryTask gives the
                // next waiting step a new RetryTask with its full three retries.
                if (done)
                {
                    switch (this.state)
                    {
                        case 3:
                        {
                            if (this.dsdSupported)
                            {
                                this.state = 4;
                            } else
                            {
                                this.state = 9;
                            }
                            break;
                        }
                        case 5:
                        {
                            this.state = 9;
                        }
                    }
                    if (this.retryFuture != null)
                    {
                        this.retryFuture.cancel(true);
                        this.retryTask = null;
                    }
                    this.processState();
                }
                }
            } else if (this.isInitialized() && this.authRetries > 0)
            {
                // Not reached while authRetries is 0, so queued packets then complete only by
                // timeout.
                switch (buf[1])
                {
                    case -127:
                    {
                        // Only status-128 register frames are handled here; for address 8192 the
                        // values parsed above go to the callback. The return keeps these frames
                        // from the head packet's matcher.
                        if ((data[2] & 0xFF) != 128)
                        {
                        	break;
                        }
                        if (((data[1] & 0xFF) << 8 | data[0] & 0xFF) == 8192)
                        {
                            if (this.callback != null)
                            {
                                this.callback.ibridgeReturnGPIO(this.gpioValue, this.gpioChannel);
                            }
                        }
                        return;
                    }
                    case -110:
                    {
                        if (this.callback == null) break;
                        // The two data bytes become the factor and irq arguments, unsigned.
                        this.callback.ibridgeRequestRFAData(data[0] & 0xFF, data[1] & 0xFF);
                        break;
                    }
                    case -111:
                    {
                        // Status 0 or 128 delivers the payload; data[2] gives its length and it
                        // starts at data[3].
                        if ((data[0] & 0xFF) != 128 && (data[0] & 0xFF) != 0) break;
                        byte[] buf2 = new byte[data[2] & 0xFF];
                        System.arraycopy(data, 3, buf2, 0, buf2.length);
                        if (this.callback == null) break;
                        this.callback.ibridgeReturnRFAData(data[1], buf2);
                        break;
                    }
                }
                // The head is taken under the lock, but matched outside it: a matcher may call back
                // into the listeners, which must not run while this lock is held.
                com.peldatra.android.support.ibridge.IBridgeProtocol.Packet p = null;
                synchronized (this)
                {
                if (!this.pendingPackets.isEmpty())
                {
                	p = this.pendingPackets.get(0);
                }
                }
                // The matcher decides whether this frame answers the head packet; a match
                // completes it and sends the next one.
                if (p != null && p.matcher != null && p.matcher.matches(buf[1], data))
                {
                    this.completePacket(p);
                }
            }
        }
    }

    /**
     * Sends at once, outside the queue and without a matcher or timeout. Initialization uses it,
     * and its replies go to the state machine in onFrame.
     */
    private  void sendCommand(int command, byte[] data)
    {
        transport.send(buildPacket(command, data));
    }

    /**
     * Prefixes the head byte 27 and the low byte of the command; for example command 0x01 with
     * {0x00, 0x01} gives {27, 0x01, 0x00, 0x01}.
     */
    private static byte[] buildPacket(int command, byte[] data)
    {
        byte[] packet = new byte[data == null ? 2 : data.length + 2];
        packet[0] = 27;
        packet[1] = (byte)(command & 0xFF);
        if (data != null)
        {
            System.arraycopy(data, 0, packet, 2, data.length);
        }
        return packet;
    }

    /**
     * Acts on the current state. States 2 and 4 send their requests and then advance to the
     * matching waiting state with a 3000 ms retry; state 9 starts authentication and reports
     * success; states 10 and 11 report failure.
     */
    private void processState()
    {
        switch (this.state)
        {
            case 1:
            {
                this.state = 2;
                // The list is rebuilt only on a fresh connect. A retry re-enters at state 2 and
                // resends only the addresses still pending.
                this.pendingCommands = new ArrayList();
                for (int cmd : SUPPORTED_COMMANDS)
                {
                    this.pendingCommands.add(cmd);
                }
                // fall through: send the queries right away
            }
            case 2:
            {
                for (int command : this.pendingCommands)
                {
                    this.sendCommand(CMD_WRITE, new byte[] { (byte)(command & 0xFF), (byte)(command >> 8) });
                }
                break;
            }
            case 9:
            {
                // Callbacks are enabled before the challenges go out. Only the first challenge is
                // sent at once, and only if the queue was empty; the others wait behind it.
                this.authRetries = 3;
                int n = 3;
                while (n != 0)
                {
                    this.sendAuthChallenge();
                    --n;
                }
                if (this.callback != null)
                {
                    this.callback.ibridgeInitFinished(true);
                }
                break;
            }
            case 10:
            case 11:
            {
                if (this.callback != null)
                {
                    this.callback.ibridgeInitFinished(false);
                }
                break;
            }
            case 4:
            {
                // Same layout as readRFA(1, 9), but sent outside the queue, with the reply handled
                // by the state machine.
                this.sendCommand((byte)0x11, new byte[] {1, 9});
                break;
            }
            default:
            {
                break;
            }
        }
        // Example: state 2 becomes 3 with previousState 2, and a timeout swaps them back. An
        // existing retryTask is reused, so its retry count covers all attempts of one step.
        if (this.state == 2 || this.state == 4)
        {
            ++this.state;
            this.previousState = this.state - 1;
            if (this.retryTask == null)
            {
                this.retryTask = new com.peldatra.android.support.ibridge.IBridgeProtocol.RetryTask();
            }
            this.retryFuture = this.scheduler.schedule(this.retryTask, 3000L, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Each challenge is 16 fresh random bytes sent with command 96 and a 5000 ms timeout. It skips
     * enqueue, so it is never dropped or counted; the matcher keeps the challenge to check the
     * answer.
     */
    private synchronized void sendAuthChallenge()
    {
    	ArrayList<Packet> packets = this.pendingPackets;
        byte[] challenge = new byte[16];
        new SecureRandom().nextBytes(challenge);
        packets.add(new Packet(buildPacket(96, challenge), new ChallengeMatcher(this, challenge),5000));
        
        if (this.pendingPackets.size() == 1)
        {
            this.sendNext();
        }
    }

    /**
     * Rotates the array right by one bit as a big-endian bit string, with byte 0 most significant
     * and the last byte's low bit wrapping into byte 0's top bit. Example: {0x01, 0x02} becomes
     * {0x00, 0x81}.
     */
    static void rotateRight(byte[] data)
    {
        int msb = (data[data.length - 1] & 1) == 1 ? -128 : 0;
        int i = data.length - 1;
        while (i > 0)
        {
            int shift_bit = (data[i - 1] & 1) == 1 ? -128 : 0;
            // The shift runs on a sign-extended byte, so & 127 clears the copied sign bit before
            // the carried bit is ORed in.
            data[i] = (byte)((data[i] >> 1 & 127 | shift_bit));
            --i;
        }
        data[0] = (byte)(data[0] >> 1 & 127 | msb);
    }

    /**
     * XORs b2 into b1 in place over the shorter of the two lengths.
     */
    static void xorInto(byte[] b1, byte[] b2)
    {
        int i = 0;
        while (i < Math.min(b1.length, b2.length))
        {
            b1[i] = (byte)(b1[i] ^ b2[i]);
            ++i;
        }
    }

    /**
     * A queued outgoing frame. A null matcher means fire-and-forget; otherwise the packet stays at
     * the head until matched or timed out.
     */
    final class Packet
    {
        public byte[] data;
        public PacketMatcher matcher;
        public int timeoutMs;
        /**
         * Set by sendNext when the packet is sent; it stays null for packets still waiting in the
         * queue.
         */
        public TimerTask timerTask;

        public Packet(byte[] data, PacketMatcher m)
        {
            this.data = data;
            this.matcher = m;
            this.timeoutMs = 5000;
            this.timerTask = null;
        }

        public Packet(byte[] data, PacketMatcher m, int timeout)
        {
            this.data = data;
            this.matcher = m;
            this.timeoutMs = timeout;
            this.timerTask = null;
        }
    }

    /**
     * Decides whether a frame answers the head packet. This base accepts any frame and ignores
     * timeouts. As an inner class, each subclass is built with protocol.super().
     */
    class PacketMatcher
    {
        PacketMatcher()
        {
        }

        public boolean matches(byte command, byte[] data)
        {
            return true;
        }

        public void onTimeout()
        {
        }
    }

    /**
     * Runs after 3000 ms without the reply a waiting state expects. It swaps back to the sending
     * state and reruns it, up to three runs in all. Trace with retries 3: the first and second
     * runs resend (retries 2 and then 1), and the third sets state 10 and reports failure.
     */
    final class RetryTask implements Runnable
    {
        private IBridgeProtocol owner;
        private int retries = 3;

        private RetryTask()
        {
            owner = IBridgeProtocol.this;
        }

        @Override
        public final void run()
        {
            synchronized (owner)
            {
            // Ignores a run after its step completed and retryTask was cleared or replaced.
            if (owner.retryTask != this)
            {
                return;
            }
            // Swapping returns to the sending state, for example 3 to 2, and processState advances
            // it again.
            int tempState = owner.state;
            owner.state = owner.previousState;
            owner.previousState = tempState;
            if (this.retries != 0)
            {
                --this.retries;
                if (this.retries == 0)
                {
                    owner.state = 10;
                }
            } else
            {
                owner.state = 10;
            }
            if (owner.state != 10)
            {
                owner.processState();
                return;
            }
            }
            // The failure is reported outside the lock: a listener may close the link, which waits
            // for the receiving thread, and that thread may be waiting for this lock.
            owner.processState();
        }
    }

}
