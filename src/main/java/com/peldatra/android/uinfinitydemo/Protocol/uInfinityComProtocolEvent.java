/*
 * Callback interface through which uInfinityComProtocol tells a listener about status changes, the
 * result of initialisation, and download progress and outcome.
 */
package com.peldatra.android.uinfinitydemo.Protocol;

public interface uInfinityComProtocolEvent {

	void uInfinityComProtocolStatusChanged(uInfinityComProtocol uInfinityComProtocol);
	void uInfinityComProtocolInitFinished(uInfinityComProtocol uInfinityComProtocol, boolean success);
	void uInifinityComProtocolDownloadProgress(uInfinityComProtocol uInfinityComProtocol, int percentage);
	void uInifinityComProtocolDownloadFinished(uInfinityComProtocol uInfinityComProtocol, boolean success);
	
}
