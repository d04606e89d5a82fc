/*
 * Callbacks through which Bluetooth message handling reports results: protocol init, device
 * status, device name, download progress and completion, toast text and state changes.
 */
package com.quaritec.uInfinity.listener;

import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocol;

public interface BtMessageHandleListener
{
	/**
	 * @param protocol
	 *            uinfinity protocol
	 */
	public void handleInitMsg(uInfinityComProtocol protocol);

	/**
	 * @param uinfinityInfo
	 *            device status info
	 */
	public void handleInfoStatusMsg(uInfinityComProtocol.uInfinityInfo uinfinityInfo);

	public void handleDeviceNameMsg(String deviceName);

	public void handleDownloadFinishMsg();

	public void handleDownloadProgressMsg(int serviceProgress);

	public void handleToastMsg(String toastString);

	public void onStateChanged(int state);
}
