// Stand-in for the massage chair (an OS838, or an OS848 "Luxe") at the far end of the Bluetooth serial link. No chair
// exists here, so this speaks the chair's side of the link (notes/protocol.md §2) on an InputStream/OutputStream pair:
// 0x55 frames, the bridge session with its one channel, 0x95 0x19 frames in the channel's byte stream, 1B packets and
// the chair's RFA factors. It keeps the chair's 12 status bytes from the commands it receives and pushes them when
// they change; program data and bitmaps are taken page by page as the chair asks for them. Written from the app's
// own link classes (ibridge, uInfinityComProtocol); command ids and program ordinals come from the app's constants.
package standin;

import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_PROGRAM;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ChairStandIn {
	private static final int FIRST_SLOT = 21;
	private static final int LAST_SLOT = 74;
	// download pacing: page size and pages asked for per factor-32 request
	private static final int PAGE_SIZE = 128;
	private static final int PAGES_PER_REQUEST = 8;
	// seconds of chair time the shoulder search takes after a program start
	private static final int SHOULDER_SEARCH_SECONDS = 5;
	private static final int[] TIMER_MINUTES = {5, 10, 15};
	private static final byte[] END = new byte[0];

	// program command id -> program, paired by name (PROG_RELAX -> RELAX, PROG_21 -> PROG_21). Ids 14/18/21 are
	// the Luxe programs here, not the WARM_NEW_PROG_* aliases that share them.
	private static final Map<Integer, UINFINITY_PROGRAM> PROGRAMS = new HashMap<>();
	static {
		for (UINFINITY_OPERATION_COMMAND c : UINFINITY_OPERATION_COMMAND.values()) {
			if (c.name().startsWith("PROG_")) {
				for (UINFINITY_PROGRAM p : UINFINITY_PROGRAM.values()) {
					if (p.name().equals(c.name().substring(5)) || p.name().equals(c.name())) {
						PROGRAMS.put(c.getID() & 0xFF, p);
					}
				}
			}
		}
	}

	private final InputStream fromApp;
	private final OutputStream toApp;
	private final boolean luxe;
	private final BlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
	private final List<Integer> commands = new ArrayList<>();
	private Thread reader;
	private Thread writer;
	private volatile boolean stopped;

	// L1 parser
	private final byte[] frame = new byte[0x10000];
	private int frameState;
	private int frameLength;
	private int frameRead;
	// L2 session
	private int channelId = -1;
	private boolean channelOpen;
	private int lastAppSeq = -1;
	private int chairSeq = 1;
	// L3 parser
	private int packetState;
	private int packetLength;
	private int packetRead;
	private byte[] packet;

	// chair state
	private final byte[] status = new byte[12];
	private final int[] versions = new int[LAST_SLOT + 1];
	private final LocalDate[] dates = new LocalDate[LAST_SLOT + 1];
	private final boolean[] bitmaps = new boolean[LAST_SLOT + 1];
	private int versionCursor;
	private int selectedSlot;
	private int searchSeconds;
	private int runSeconds;
	private int transferSize = -1;
	private boolean transferBitmap;
	private int transferAddress;
	private int requestAddress;
	private int requestPagesLeft;

	public ChairStandIn(InputStream fromApp, OutputStream toApp, boolean luxe) {
		this.fromApp = fromApp;
		this.toApp = toApp;
		this.luxe = luxe;
		status[2] = (byte) 0x80; // foot unit ready
		status[5] = 4; // shoulder position index (0..8)
		status[7] = (byte) (luxe ? 0x10 : 0); // the Luxe chair has its head unit connected
	}

	public void start() {
		reader = new Thread(this::readLoop, "chair-reader");
		writer = new Thread(this::writeLoop, "chair-writer");
		reader.setDaemon(true);
		writer.setDaemon(true);
		writer.start();
		reader.start();
	}

	/**
	 * Ends both threads; the writer sends what is queued, then closes the output so the app sees the link end.
	 */
	public void stop() {
		if (stopped) {
			return;
		}
		stopped = true;
		outbox.add(END);
		try {
			fromApp.close();
		} catch (IOException e) {
		}
		if (reader != null) {
			reader.interrupt();
		}
	}

	/** Ids of the operation commands (RFA 0x82 writes) that reached the chair, in order. */
	public List<Integer> receivedCommands() {
		synchronized (commands) {
			return new ArrayList<>(commands);
		}
	}

	/** The ids of those that came after the first {@code from} of them. */
	public List<Integer> receivedCommandsSince(int from) {
		synchronized (commands) {
			return new ArrayList<>(commands.subList(from, commands.size()));
		}
	}

	/** A copy of the chair's 12 status bytes. */
	public synchronized byte[] status() {
		return status.clone();
	}

	/** Whether program data is loaded in the slot (21..74), as ProgInfo.isLoaded() reads it. */
	public synchronized boolean isLoaded(int slot) {
		return slot >= FIRST_SLOT && slot <= LAST_SLOT && versions[slot] > 0;
	}

	/** Plugs the Luxe chair's head unit in or out; the chair reports it in its status (byte 7, 0x10). */
	public synchronized void setHeadUnitConnected(boolean connected) {
		byte[] before = status.clone();
		status[7] = (byte) (connected ? status[7] | 0x10 : status[7] & ~0x10);
		pushStatusIfChanged(before);
	}

	/** Makes the chair's foot unit ready or not; the chair reports it in its status (byte 2, 0x80). */
	public synchronized void setFootReady(boolean ready) {
		byte[] before = status.clone();
		status[2] = (byte) (ready ? status[2] | 0x80 : status[2] & ~0x80);
		pushStatusIfChanged(before);
	}

	/**
	 * Advances the chair's clock: the shoulder search ends after a few seconds, and a running program that is not
	 * paused counts its minutes and ends when the set time is over.
	 */
	public synchronized void tick(int seconds) {
		if (status[9] == 0) {
			return;
		}
		byte[] before = status.clone();
		searchSeconds += seconds;
		if (searchSeconds >= SHOULDER_SEARCH_SECONDS) {
			status[3] &= ~0x01;
		}
		if ((status[4] & 0x40) == 0) {
			runSeconds += seconds;
			int minutes = runSeconds / 60;
			if (minutes >= TIMER_MINUTES[status[10]]) {
				endProgram();
			} else {
				status[4] = (byte) ((status[4] & 0xF0) | minutes);
			}
		}
		pushStatusIfChanged(before);
	}

	// ---- threads ----

	/**
	 * Reads only what is available, and otherwise sleeps a few ms: a pipe's blocking read wakes only once a second
	 * after a write that is not flushed (the app never flushes), and reports "Write end dead" while the thread that
	 * last wrote has ended, until the app's next writer writes.
	 */
	private void readLoop() {
		byte[] buf = new byte[4096];
		while (!stopped) {
			int n = 0;
			try {
				int available = fromApp.available();
				if (available > 0) {
					n = fromApp.read(buf, 0, Math.min(available, buf.length));
				}
			} catch (IOException e) {
			}
			if (n <= 0) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
				}
				continue;
			}
			synchronized (this) {
				for (int i = 0; i < n; i++) {
					frameByte(buf[i] & 0xFF);
				}
			}
		}
	}

	private void writeLoop() {
		try {
			while (true) {
				byte[] bytes = outbox.take();
				if (bytes == END) {
					break;
				}
				try {
					toApp.write(bytes);
					toApp.flush();
				} catch (IOException e) {
					// lost on the way, as on a radio link
				}
			}
		} catch (InterruptedException e) {
		} finally {
			try {
				toApp.close();
			} catch (IOException e) {
			}
		}
	}

	// ---- L1: 55 L body chk, or 55 00 Lhi Llo body chk; chk = -(Lhi + Llo + sum(body)) ----

	private void frameByte(int b) {
		switch (frameState) {
		case 0:
			if (b == 0x55) {
				frameState = 1;
			}
			break;
		case 1:
			frameLength = b;
			frameRead = 0;
			frameState = b == 0 ? 2 : 4;
			break;
		case 2:
			frameLength = b << 8;
			frameState = 3;
			break;
		case 3:
			frameLength |= b;
			frameState = frameLength == 0 ? 5 : 4;
			break;
		case 4:
			frame[frameRead++] = (byte) b;
			if (frameRead == frameLength) {
				frameState = 5;
			}
			break;
		default:
			frameState = 0;
			int sum = (frameLength >> 8) + frameLength + b;
			for (int i = 0; i < frameLength; i++) {
				sum += frame[i];
			}
			if ((sum & 0xFF) == 0) {
				sessionFrame(frameLength);
			}
			break;
		}
	}

	private void sendFrame(byte[] body) {
		int n = body.length;
		boolean longForm = n > 0xFC;
		byte[] out = new byte[n + (longForm ? 5 : 3)];
		int p = 0;
		out[p++] = 0x55;
		if (longForm) {
			out[p++] = 0;
			out[p++] = (byte) (n >> 8);
		}
		out[p++] = (byte) n;
		int sum = (n >> 8) + n;
		for (byte x : body) {
			out[p++] = x;
			sum += x;
		}
		out[p] = (byte) -sum;
		outbox.add(out);
	}

	// ---- L2: 00 cmd seqHi seqLo payload; the chair acks 00 41 seq seq status cmd ----

	private void sessionFrame(int n) {
		if (n < 4 || frame[0] != 0) {
			return;
		}
		int cmd = frame[1] & 0xFF;
		int seq = (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF);
		int cid = n >= 6 ? (frame[4] & 0xFF) << 8 | (frame[5] & 0xFF) : -1;
		boolean repeat = seq == lastAppSeq;
		int result = 0;
		switch (cmd) {
		case 0x3F: // open channel [cid cid 01]
			if (!repeat) {
				channelId = cid;
				channelOpen = true;
			}
			break;
		case 0x40: // close channel [cid cid]
			if (cid == channelId) {
				channelOpen = false;
			}
			break;
		case 0x43: // data [cid cid bytes]
			result = cid != channelId ? 1 : channelOpen ? 0 : 2;
			break;
		default: // the app's acks of the chair's data frames
			return;
		}
		sendFrame(new byte[] {0, 0x41, (byte) (seq >> 8), (byte) seq, (byte) result, (byte) cmd});
		if (result == 0) {
			lastAppSeq = seq;
			if (cmd == 0x43 && !repeat) {
				for (int i = 6; i < n; i++) {
					packetByte(frame[i] & 0xFF);
				}
			}
		}
	}

	// ---- L3: 95 19 L body chk (L = n + 4), or 95 19 00 Lhi Llo body chk (L = n + 6) ----

	private void packetByte(int b) {
		switch (packetState) {
		case 0:
			if (b == 0x95) {
				packetState = 1;
			}
			break;
		case 1:
			packetState = b == 0x19 ? 2 : b == 0x95 ? 1 : 0;
			break;
		case 2:
			if (b == 0) {
				packetState = 3;
			} else if (b < 6) {
				packetState = 0;
			} else {
				beginPacket(b - 4);
			}
			break;
		case 3:
			packetLength = b << 8;
			packetState = 4;
			break;
		case 4:
			packetLength |= b;
			if (packetLength < 8) {
				packetState = 0;
			} else {
				beginPacket(packetLength - 6);
			}
			break;
		case 5:
			packet[packetRead++] = (byte) b;
			if (packetRead == packet.length) {
				packetState = 6;
			}
			break;
		default:
			packetState = 0;
			if ((byte) b == packetChecksum(packet) && packet[0] == 0x1B) {
				onPacket(packet);
			}
			break;
		}
	}

	private void beginPacket(int n) {
		packet = new byte[n];
		packetRead = 0;
		packetState = 5;
	}

	private static byte packetChecksum(byte[] body) {
		int n = body.length;
		int sum = n + (n >> 8) + (n + 4 < 256 ? 0x58 : 0x5A);
		for (byte x : body) {
			sum += x;
		}
		return (byte) -sum;
	}

	private void sendPacket(byte[] body) {
		if (!channelOpen) {
			return;
		}
		int n = body.length;
		boolean longForm = n + 4 >= 256;
		int total = n + (longForm ? 6 : 4);
		// session header 00 42 seq seq cid cid, then the framed packet
		byte[] data = new byte[6 + total];
		data[1] = 0x42;
		data[2] = (byte) (chairSeq >> 8);
		data[3] = (byte) chairSeq;
		data[4] = (byte) (channelId >> 8);
		data[5] = (byte) channelId;
		chairSeq = (chairSeq + 1) & 0xFFFF;
		int p = 6;
		data[p++] = (byte) 0x95;
		data[p++] = 0x19;
		if (longForm) {
			data[p++] = 0;
			data[p++] = (byte) (total >> 8);
		}
		data[p++] = (byte) total;
		System.arraycopy(body, 0, data, p, n);
		data[p + n] = packetChecksum(body);
		sendFrame(data);
	}

	// ---- L4: 1B cmd args ----

	private void onPacket(byte[] p) {
		int cmd = p[1] & 0xFF;
		if (cmd == 0x01 && p.length >= 4) { // register query
			byte[] value = register((p[2] & 0xFF) | (p[3] & 0xFF) << 8);
			byte[] reply = new byte[6 + (value == null ? 0 : value.length)];
			reply[0] = 0x1B;
			reply[1] = (byte) 0x81;
			reply[2] = p[2];
			reply[3] = p[3];
			reply[4] = (byte) (value == null ? 1 : 0);
			if (value != null) {
				reply[5] = (byte) value.length;
				System.arraycopy(value, 0, reply, 6, value.length);
			}
			sendPacket(reply);
		} else if (cmd == 0x11 && p.length >= 4) { // RFA read
			int factor = p[2] & 0xFF;
			byte[] data = read(factor, p[3] & 0xFF);
			sendRfa(data == null ? 1 : 0, factor, data);
		} else if ((cmd == 0x12 || cmd == 0x13) && p.length >= 4) { // RFA write (normal or DRQ)
			int n = Math.min(p[3] & 0xFF, p.length - 4);
			byte[] data = new byte[n];
			System.arraycopy(p, 4, data, 0, n);
			write(p[2] & 0xFF, data);
		} else if (cmd == 0x60 && p.length == 18) { // challenge
			// The answer runs the challenge through 64 steps of "xor the key, rotate right by one"; with the
			// app's all-zero key that is the challenge with its two 8-byte halves swapped.
			byte[] reply = new byte[18];
			reply[0] = 0x1B;
			reply[1] = (byte) 0xE0;
			System.arraycopy(p, 10, reply, 2, 8);
			System.arraycopy(p, 2, reply, 10, 8);
			sendPacket(reply);
		}
	}

	private void sendRfa(int result, int factor, byte[] data) {
		int n = data == null ? 0 : data.length;
		byte[] reply = new byte[5 + n];
		reply[0] = 0x1B;
		reply[1] = (byte) 0x91;
		reply[2] = (byte) result;
		reply[3] = (byte) factor;
		reply[4] = (byte) n;
		if (data != null) {
			System.arraycopy(data, 0, reply, 5, n);
		}
		sendPacket(reply);
	}

	/** An unsolicited RFA data frame (DRDY, status 0x80). */
	private void push(int factor, byte[] data) {
		sendRfa(0x80, factor, data);
	}

	private byte[] register(int address) {
		switch (address) {
		case 0x0100: // device code, firmware 1.0, DSD serial 1, DSD mode 0
			return new byte[] {(byte) (luxe ? 0x48 : 0x38), 0x08, 0x00, 0x01, 0x01, 0x00};
		case 0x0101:
			return text(luxe ? "OS848" : "OS838");
		case 0x0102:
			return text("massage chair");
		case 0x0103:
			return text("chair stand-in");
		case 0x0106:
			return new byte[18];
		case 0x0107:
		case 0x2000:
			return new byte[2];
		case 0x2100:
			return new byte[4];
		default:
			return null;
		}
	}

	private static byte[] text(String s) {
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		byte[] z = new byte[b.length + 1];
		System.arraycopy(b, 0, z, 0, b.length);
		return z;
	}

	// ---- L5: uInfinity factors ----

	private byte[] read(int factor, int maxLength) {
		switch (factor) {
		case 1: // DSD model code and firmware
			return new byte[] {(byte) (luxe ? 0x48 : 0x38), 0x08, 0x00, 0x01, 0, 0, 0, 0, 0};
		case 2:
			return status.clone();
		case 17: // program versions; more than fit in one reply go out over several reads, "completed" on the last
			List<Integer> loaded = new ArrayList<>();
			for (int slot = FIRST_SLOT; slot <= LAST_SLOT; slot++) {
				if (versions[slot] > 0) {
					loaded.add(slot);
				}
			}
			int from = Math.min(versionCursor, loaded.size());
			int count = Math.min(loaded.size() - from, Math.max(0, (maxLength - 2) / 5));
			boolean completed = from + count == loaded.size();
			versionCursor = completed ? 0 : from + count;
			byte[] data = new byte[2 + 5 * count];
			data[0] = (byte) count;
			data[1] = (byte) (completed ? 1 : 0);
			for (int i = 0; i < count; i++) {
				System.arraycopy(version(loaded.get(from + i)), 0, data, 2 + 5 * i, 5);
			}
			return data;
		case 18: // bitmap loaded, one bit per slot
			byte[] bits = new byte[7];
			for (int slot = FIRST_SLOT; slot <= LAST_SLOT; slot++) {
				if (bitmaps[slot]) {
					int i = slot - FIRST_SLOT;
					bits[i >> 3] |= (byte) (1 << (i & 7));
				}
			}
			return bits;
		case 33: // the selected slot's version
			return selectedSlot == 0 ? null : version(selectedSlot);
		default:
			return null;
		}
	}

	private byte[] version(int slot) {
		LocalDate d = dates[slot];
		if (versions[slot] == 0 || d == null) {
			return new byte[] {(byte) slot, 0, 0, 0, 0};
		}
		return new byte[] {(byte) slot, (byte) versions[slot], bcd(d.getYear() % 100), bcd(d.getMonthValue()),
				bcd(d.getDayOfMonth())};
	}

	private static byte bcd(int v) {
		return (byte) ((v / 10) << 4 | v % 10);
	}

	private void write(int factor, byte[] data) {
		switch (factor) {
		case 0x82: // operation command [id, mode]
			if (data.length >= 1) {
				int id = data[0] & 0xFF;
				synchronized (commands) {
					commands.add(id);
				}
				byte[] before = status.clone();
				command(id);
				pushStatusIfChanged(before);
			}
			break;
		case 0x85: // parameters 0: time set in byte 3 b0-1, language in byte 4 b1-2
			if (data.length == 5) {
				byte[] before = status.clone();
				if ((data[3] & 3) < TIMER_MINUTES.length) {
					status[10] = (byte) (data[3] & 3);
				}
				status[11] = (byte) ((data[4] & 6) >> 1);
				push(5, data);
				pushStatusIfChanged(before);
			}
			break;
		case 0x86: // parameters 1; the reply carries the chair id in byte 1 b6
			if (data.length == 5) {
				byte[] reply = data.clone();
				reply[1] = (byte) ((reply[1] & ~0x40) | (luxe ? 0x40 : 0));
				push(6, reply);
			}
			break;
		case 0xA0: // select slot
			if (data.length == 1) {
				int slot = data[0] & 0xFF;
				selectedSlot = slot >= FIRST_SLOT && slot <= LAST_SLOT ? slot : 0;
			}
			break;
		case 0xA1: // program download [u16 size]
		case 0xA2: // bitmap download [u32 size]
			if (selectedSlot == 0 || data.length < 2) {
				push(35, new byte[0]);
				break;
			}
			transferBitmap = factor == 0xA2;
			transferSize = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
			if (transferBitmap && data.length >= 4) {
				transferSize |= (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24;
			}
			transferAddress = 0;
			requestPages();
			break;
		case 0xA3: // data page [u16 index, bytes]
			if (transferSize < 0 || requestPagesLeft == 0 || data.length < 2) {
				break;
			}
			int index = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
			if (requestAddress + index * PAGE_SIZE != transferAddress) {
				transferSize = -1;
				push(35, new byte[0]);
				break;
			}
			transferAddress += data.length - 2;
			if (--requestPagesLeft == 0) {
				requestPages();
			}
			break;
		case 0xA4: // delete the selected slot
			if (selectedSlot == 0) {
				push(35, new byte[0]);
			} else {
				versions[selectedSlot] = 0;
				bitmaps[selectedSlot] = false;
				push(34, new byte[0]);
			}
			break;
		default:
			break;
		}
	}

	/** Asks for the next pages of the transfer [u32 addr, u16 pages, u8 page size], or ends it with an ACK. */
	private void requestPages() {
		if (transferAddress >= transferSize) {
			if (transferBitmap) {
				bitmaps[selectedSlot] = true;
			} else {
				versions[selectedSlot] = versions[selectedSlot] % 255 + 1;
				dates[selectedSlot] = LocalDate.now();
			}
			transferSize = -1;
			push(34, new byte[0]);
			return;
		}
		int pages = Math.min(PAGES_PER_REQUEST, (transferSize - transferAddress + PAGE_SIZE - 1) / PAGE_SIZE);
		requestAddress = transferAddress;
		requestPagesLeft = pages;
		int a = transferAddress;
		push(32, new byte[] {(byte) a, (byte) (a >> 8), (byte) (a >> 16), (byte) (a >> 24), (byte) pages, (byte) (pages >> 8),
				(byte) PAGE_SIZE});
	}

	// ---- what the chair does with a command ----

	private void command(int id) {
		status[8] = (byte) id;
		UINFINITY_PROGRAM program = PROGRAMS.get(id);
		if (program != null) {
			startProgram(program);
			return;
		}
		switch (UINFINITY_OPERATION_COMMAND.fromID((byte) id)) {
		case BTN_STORAGE_AND_KEY:
			endProgram();
			break;
		case BTN_PAUSE:
			if (status[9] != 0) {
				status[4] |= 0x40;
			}
			break;
		case BTN_PAUSE_CANCEL:
			status[4] &= ~0x40;
			break;
		case TMR_5MIN:
		case TMR_10MIN:
		case TMR_15MIN:
			status[10] = (byte) (id - UINFINITY_OPERATION_COMMAND.TMR_5MIN.getID());
			break;
		case SHOULDER_POS_SET_START:
		case SHOULDER_POS_SET_END:
			status[3] &= ~0x01;
			break;
		case SHOULDER_POS_1:
		case SHOULDER_POS_2:
		case SHOULDER_POS_3:
		case SHOULDER_POS_4:
		case SHOULDER_POS_5:
		case SHOULDER_POS_6:
		case SHOULDER_POS_7:
		case SHOULDER_POS_8:
		case SHOULDER_POS_9:
			status[5] = (byte) ((status[5] & 0xF0) | (id - UINFINITY_OPERATION_COMMAND.SHOULDER_POS_1.getID()));
			break;
		case UPPER_AREA_MASSAGE:
		case LOWBACK_AREA_MASSAGE:
		case BUTT_AREA_MASSAGE:
		case UPPER_LOWER_AREA_MASSAGE:
		case LOWBACK_BUTT_AREA_MASSAGE:
			if (status[9] == 0) {
				startProgram(UINFINITY_PROGRAM.MANUAL);
			}
			break;
		default:
			break;
		}
	}

	private void startProgram(UINFINITY_PROGRAM program) {
		int ordinal = program.ordinal();
		if (ordinal >= UINFINITY_PROGRAM.SCHOLAR_RELAX.ordinal() && !luxe) {
			return; // the Luxe programs exist on the OS848 only
		}
		int slot = ordinal - UINFINITY_PROGRAM.PROG_21.ordinal() + FIRST_SLOT;
		if (slot >= FIRST_SLOT && slot <= LAST_SLOT && versions[slot] == 0) {
			return; // nothing downloaded to that slot
		}
		status[9] = (byte) ordinal;
		status[4] = 0x10; // action, not paused, no minutes passed
		status[3] |= 0x01; // the shoulders are searched first
		searchSeconds = 0;
		runSeconds = 0;
	}

	private void endProgram() {
		status[9] = 0;
		status[4] &= ~0x5F;
		status[3] &= ~0x01;
	}

	private void pushStatusIfChanged(byte[] before) {
		if (!Arrays.equals(before, status)) {
			push(2, status.clone());
		}
	}
}
