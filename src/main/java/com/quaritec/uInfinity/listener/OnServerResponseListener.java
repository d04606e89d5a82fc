/*
 * Callback for a server request: completion with a result, progress, or error.
 */
package com.quaritec.uInfinity.listener;

public interface OnServerResponseListener
{
	public void onComplete(Object result);

	public void onProgress(int progress);

	public void onError();
}
