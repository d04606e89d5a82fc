package com.peldatra.android.support.ibridge;

/**
 * Events of an iBridgeStreamService. All of them are fired on the stream's reader thread.
 */
public interface iBridgeStreamListener
{
    public void eventConnectionLost(iBridgeStreamService instance);

    public void eventProtocolInitialized(iBridgeStreamService instance, boolean success);

    public void eventDRDY(iBridgeStreamService instance, int factor, byte[] data);

    public void eventSRQ(iBridgeStreamService instance, int factor, int irq);

    public void eventGPIOInputChanged(iBridgeStreamService instance, int data, int channel);

    public void eventADChanged(iBridgeStreamService instance, int data, int channel);
}
