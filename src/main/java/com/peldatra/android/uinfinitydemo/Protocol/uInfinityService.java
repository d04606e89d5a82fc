/*
 * Runs a worker thread that, every five seconds while in state 1, looks for a bonded chair and
 * tries to connect to it; a successful connect builds the iBridge stream, the protocol and a small
 * controller, publishes them and starts the stream's thread. Events from that stream thread
 * (protocol init, connection lost) and the protocol callbacks come back into linkFailed or
 * uInfinityComProtocolInitFinished, which close the link and drop to state 1 so the loop retries.
 * The identity of mConnectThread works as the cancel token: stop() clears it, and the worker
 * checks it under the lock before it publishes anything. Socket, stream, protocol and state are
 * guarded by the object's monitor, while messages reach whichever handler is current.
 */
package com.peldatra.android.uinfinitydemo.Protocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.peldatra.android.support.ibridge.iBridgeStreamController;
import com.peldatra.android.support.ibridge.iBridgeStreamService;
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.AppSettings;

import java.io.File;
import java.util.UUID;

/**
 * The link to the chair: finds the paired chair, opens a serial-port socket to it, runs the iBridge
 * stream and the uInfinity protocol over it, and reports to the page's handler.
 * States: 0 idle, 1 started but not connected, 2 connecting, 3 link up (init running), 4 connected.
 * Handler messages: 1 state (arg1), 2 "device_name", 3 "toast", 4 init (obj protocol),
 * 5 status (obj uInfinityInfo), 7 download progress (arg1), 8 download finished, 9 "alert".
 */
public class uInfinityService implements uInfinityComProtocolEvent {
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * The loop sleeps this long after every pass, even a successful one, so after a lost link the
	 * chair is searched again within about five seconds.
	 */
	private static final long RETRY_DELAY = 5000;

	private final Context mContext;
	/**
	 * Volatile so worker threads see a handler swapped by setHandler without taking the lock; send
	 * reads it once into a local, and a null handler drops the message.
	 */
	private volatile Handler mHandler;
	private int mState = 0;
	private Thread mConnectThread;
	private BluetoothSocket mSocket;
	private iBridgeStreamService mStream;
	private uInfinityComProtocol mProtocol;

	uInfinityService(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	void setHandler(Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		AppLog.i("uInfinityService state " + mState + " -> " + state);
		mState = state;
		send(1, state, null, null, null);
	}

	private void send(int what, int arg1, Object obj, String key, String text) {
		Handler handler = mHandler;
		if (handler == null) {
			return;
		}
		Message msg = handler.obtainMessage(what, arg1, 0, obj);
		if (key != null) {
			Bundle bundle = new Bundle();
			bundle.putString(key, text);
			msg.setData(bundle);
		}
		handler.sendMessage(msg);
	}

	/**
	 * Starts looking for the chair on a worker thread, and keeps trying while started.
	 */
	public synchronized void start() {
		// A second start while not idle is ignored, so one start creates at most one worker.
		if (mState != 0) {
			return;
		}
		setState(1);
		mConnectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				connectLoop();
			}
		}, "uInfinityService");
		mConnectThread.start();
	}

	public void stop() {
		Thread thread;
		// The thread field is cleared under the lock before the interrupt, so a worker blocked in
		// socket.connect, which may not notice the interrupt, later fails isConnectThread and
		// closes its socket instead of publishing it.
		synchronized (this) {
			thread = mConnectThread;
			mConnectThread = null;
			closeLink();
			setState(0);
		}
		if (thread != null) {
			thread.interrupt();
		}
	}

	private void connectLoop() {
		while (isConnectThread()) {
			// In states 2 to 4 the loop only sleeps, so an existing link is never replaced.
			if (getState() == 1) {
				BluetoothDevice device = findChair();
				if (device != null) {
					connect(device);
				}
			}
			try {
				Thread.sleep(RETRY_DELAY);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private synchronized boolean isConnectThread() {
		return mConnectThread == Thread.currentThread();
	}

	/**
	 * The chair is a bonded device whose name holds "uinfinity"; the address that BluetoothReceiver
	 * saved is taken first.
	 */
	private BluetoothDevice findChair() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled() || adapter.getBondedDevices() == null) {
			return null;
		}
		String savedAddress = AppSettings.getConnectedDeviceMacAddr(mContext);
		BluetoothDevice found = null;
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			String name = device.getName();
			if (name != null && name.toLowerCase().contains("uinfinity")) {
				// With two bonded chairs where the second has the saved address, the second is
				// returned; with no match, the first in the set's iteration order is kept.
				if (device.getAddress().equals(savedAddress)) {
					return device;
				}
				if (found == null) {
					found = device;
				}
			}
		}
		return found;
	}

	private void connect(BluetoothDevice device) {
		synchronized (this) {
			// Checked under the lock so a stop that already ran is not overwritten by state 2.
			if (!isConnectThread()) {
				return;
			}
			setState(2);
		}
		BluetoothSocket socket = null;
		try {
			// The blocking connect runs outside the lock, so stop and getState are not held up by
			// it.
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
			socket.connect();
			final iBridgeStreamService stream = new iBridgeStreamService(socket.getInputStream(), socket.getOutputStream());
			final uInfinityComProtocol protocol = new uInfinityComProtocol(stream, this);
			// The controller registers itself with the stream in its constructor; it passes its
			// own stream instance so linkFailed can tell stale links apart.
			new iBridgeStreamController(stream) {
				@Override
				public void eventProtocolInitialized(iBridgeStreamService instance, boolean success) {
					if (!success || !protocol.connect()) {
						linkFailed(instance, "Unable to initialise the chair");
					}
				}

				@Override
				public void eventConnectionLost(iBridgeStreamService instance) {
					linkFailed(instance, "Chair connection lost");
				}
			};
			synchronized (this) {
				// Re-checked after the blocking connect: if stop or a new start ran meanwhile, the
				// socket is closed and nothing is published.
				if (!isConnectThread()) {
					socket.close();
					return;
				}
				mSocket = socket;
				mStream = stream;
				mProtocol = protocol;
				// The stream thread starts only after mStream is set, so its first events already
				// pass linkFailed's identity check.
				new Thread(stream, "iBridgeStreamService").start();
				setState(3);
				send(2, 0, null, "device_name", device.getName());
			}
		} catch (Exception e) {
			AppLog.e("connect failed: " + e);
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception closeError) {
				AppLog.e("socket close: " + closeError);
			}
			send(3, 0, null, "toast", "Unable to connect to the chair");
			// State 0 means stop ran during the attempt; going back to 1 would restart searching.
			if (getState() != 0) {
				setState(1);
			}
		}
	}

	private synchronized void linkFailed(iBridgeStreamService stream, String reason) {
		// Late events from a stream that was already closed or replaced are ignored, so they
		// cannot tear down a newer link.
		if (stream != mStream) {
			return;
		}
		closeLink();
		send(3, 0, null, "toast", reason);
		if (mState != 0) {
			setState(1);
		}
	}

	/**
	 * Callers hold the lock; the protocol is disconnected before the stream is cancelled and the
	 * socket closed.
	 */
	private void closeLink() {
		if (mProtocol != null) {
			mProtocol.disconnect();
		}
		if (mStream != null) {
			mStream.cancel();
		}
		mProtocol = null;
		mStream = null;
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (Exception e) {
				AppLog.e("socket close: " + e);
			}
			mSocket = null;
		}
	}

	public boolean writeOpCmd(uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND command,
			uInfinityComProtocolConstants.UINFINITY_OPERATION_MODE mode) {
		// Read once into a local because closeLink on another thread may null the field; false
		// while not connected.
		uInfinityComProtocol protocol = mProtocol;
		return protocol != null && protocol.writeOpCmd(command, mode);
	}

	/**
	 * Sends a program (.dat) or its chair bitmap (.bmp) to a program slot 21..74.
	 */
	public boolean download(int slot, File file) {
		uInfinityComProtocol protocol = mProtocol;
		// The download starts only if selecting the slot succeeded.
		return protocol != null && protocol.setProgInfo(slot) && protocol.startDownload(file);
	}

	public boolean delete(int slot) {
		uInfinityComProtocol protocol = mProtocol;
		return protocol != null && protocol.setProgInfo(slot) && protocol.delete();
	}

	/**
	 * @return the chair's programs 21..74 (index slot - 21), or null while not connected
	 */
	public uInfinityComProtocol.ProgInfo[] getProgramInfoTable() {
		uInfinityComProtocol protocol = mProtocol;
		return protocol == null ? null : protocol.getProgInfoArray();
	}

	@Override
	public void uInfinityComProtocolStatusChanged(uInfinityComProtocol protocol) {
		send(5, 0, protocol.getStatusInfo(), null, null);
	}

	@Override
	public synchronized void uInfinityComProtocolInitFinished(uInfinityComProtocol protocol, boolean success) {
		// A result from a protocol that is no longer current is dropped; on success message 4 is
		// sent before state 4.
		if (protocol != mProtocol) {
			return;
		}
		if (success) {
			send(4, 0, protocol, null, null);
			setState(4);
		} else {
			linkFailed(mStream, "Unable to initialise the chair");
		}
	}

	@Override
	public void uInifinityComProtocolDownloadProgress(uInfinityComProtocol protocol, int percentage) {
		send(7, percentage, null, null, null);
	}

	@Override
	public void uInifinityComProtocolDownloadFinished(uInfinityComProtocol protocol, boolean success) {
		send(8, success ? 1 : 0, null, null, null);
	}
}
