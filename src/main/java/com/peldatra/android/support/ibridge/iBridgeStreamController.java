package com.peldatra.android.support.ibridge;

/**
 * Base of a device protocol that runs over an iBridgeStreamService. It registers itself as a
 * listener of the stream; a subclass overrides the events it needs.
 */
public abstract class iBridgeStreamController implements iBridgeStreamListener
{
    protected iBridgeStreamService mStreamService;

    public iBridgeStreamController(iBridgeStreamService stream_instance)
    {
        this.mStreamService = stream_instance;
        this.mStreamService.addListener(this);
    }

    @Override
    public void eventConnectionLost(iBridgeStreamService instance)
    {
    }

    @Override
    public void eventProtocolInitialized(iBridgeStreamService instance, boolean success)
    {
    }

    @Override
    public void eventDRDY(iBridgeStreamService instance, int factor, byte[] data)
    {
    }

    @Override
    public void eventSRQ(iBridgeStreamService instance, int factor, int irq)
    {
    }

    @Override
    public void eventGPIOInputChanged(iBridgeStreamService instance, int data, int channel)
    {
    }

    @Override
    public void eventADChanged(iBridgeStreamService instance, int data, int channel)
    {
    }
}
