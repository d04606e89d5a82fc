/*
 * Callback through which pages hand an operation command over to be written by Bluetooth.
 */
package com.quaritec.uInfinity.listener;

import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants;

public interface MassageProgramSetCmdListener
{
	public void requestWriteBtCmd(uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd);
}
