/*
 * Receives what IBridgeProtocol reports: the end of initialization with its outcome, RFA data, RFA
 * data requests and GPIO input values.
 */
package com.peldatra.android.support.ibridge;

public interface IBridgeCallback
{
    public void ibridgeInitFinished(boolean success);

    public void ibridgeReturnRFAData(int factor, byte[] data);

    public void ibridgeRequestRFAData(int factor, int irq);

    public void ibridgeReturnGPIO(int data, int channel);
}
