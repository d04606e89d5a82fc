/*
 * Connects an input/output stream pair to the protocol stack: LinkFrameCodec over the streams,
 * BridgeSession over that, a FrameCodec over the session, and IBridgeProtocol on top with this
 * object as its callback. Initialization starts in the constructor. run() is a read loop that
 * calls readAvailable until it returns false or throws, then stops the protocol and tells
 * listeners the link is lost. Requests and getters forward to IBridgeProtocol, and protocol
 * callbacks go out to every registered listener while holding this object's monitor.
 */
package com.peldatra.android.support.ibridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class iBridgeStreamService implements com.peldatra.android.support.ibridge.IBridgeCallback, Runnable
{
    private LinkFrameCodec connection;
    private BridgeSession framer;
    private IBridgeProtocol protocol;
    /**
     * Reads and changes of the list synchronize on the service, so a dispatch never sees it
     * changing from another thread.
     */
    private ArrayList<iBridgeStreamListener> listeners = new ArrayList<iBridgeStreamListener>();

    public iBridgeStreamService(InputStream in, OutputStream out)
    {
        this.connection = new LinkFrameCodec(in,out);
        this.framer = new BridgeSession(this.connection);
        this.protocol = new IBridgeProtocol(new FrameCodec(this.framer), this);
        // The initialization queries go out here and the 3000 ms retry starts counting, so the
        // run() loop must start reading soon after construction.
        this.protocol.connect();
    }

    @Override
	public void run()
    {
        boolean conn_ok = true;
        while (conn_ok)
        {
            try
            {
                // Either a false result or an IOException ends the loop; both paths then cancel
                // and notify.
                conn_ok = this.connection.readAvailable();
            }
            catch (IOException ex)
            {
                break;
            }
        }
        // The protocol is stopped and the session reset before listeners hear of the lost
        // connection.
        this.cancel();
        synchronized (this)
        {
        	for (iBridgeStreamListener listener : this.listeners)
            {
            	listener.eventConnectionLost(this);
            }
        }
    }

    /**
     * disconnect() does nothing if the protocol is already in state 0, so calling this twice is
     * harmless.
     */
    public void cancel()
    {
        this.protocol.disconnect();
        this.framer.reset();
    }

    public void setMaxPacketSize(int max_packet_size)
    {
        this.framer.setMaxFrameSize(max_packet_size);
    }

    public void addListener(iBridgeStreamListener listener)
    {
    	synchronized(this)
        {
        	// A listener already present is not added a second time.
        	if (!this.listeners.contains(listener))
        	{
        		this.listeners.add(listener);
        	}
        }
    }

    public void removeListener(iBridgeStreamListener listener)
    {
    	synchronized (this)
        {
        	if (this.listeners.contains(listener))
        	{
        		this.listeners.remove(listener);
        	}
        }
    }

    /**
     * write factor-specific data to the supplied factor
     * 
     * @param transfer_mode whether to use DRQ or normal transfer
     * @param factor the actual factor to use
     * @param data the data to write to the factor
     * @return true, if successful
     */
    public boolean writeRFA(RFA_TRANSFER_MODE transfer_mode, int factor, byte[] data)
    {
        boolean is_ok;
        switch (transfer_mode)
        {
            case NORMAL:
                is_ok = protocol.writeRFA(factor, data);
                break;
            case DRQ:
                is_ok = protocol.writeRFADrq(factor, data);
                break;
            default:
                is_ok = false;
        }
        return is_ok;
    }

    public void readRFA(int factor, int reg)
    {
        this.protocol.readRFA(factor, reg);
    }

    public void requestGPIOUpdate()
    {
        this.protocol.requestGPIOStatus();
    }

    public void requestADValues()
    {
        this.protocol.requestADValues();
    }

    public void setGPIOState(int gpio_word)
    {
        this.protocol.setGPIOState(gpio_word);
    }

    public String getDSDModelCode()
    {
        return this.protocol.getDSDModelCode();
    }

    public String getDSDFirmwareVersion()
    {
        return this.protocol.getDSDFirmwareVersion();
    }

    public boolean isDSDSupported()
    {
        return this.protocol.isDSDSupported();
    }

    public int getDSDSerialNumber()
    {
        return this.protocol.getDSDSerialNumber();
    }

    public String getDeviceCode()
    {
        return this.protocol.getDeviceCode();
    }

    public String getFirmwareVersion()
    {
        return this.protocol.getFirmwareVersion();
    }

    public String getModelName()
    {
        return this.protocol.getModelName();
    }

    public String getModelNumber()
    {
        return this.protocol.getModelNumber();
    }

    public String getManufacturer()
    {
        return this.protocol.getManufacturer();
    }

    /**
     * Can run on the onFrame path, or on the retry scheduler thread when initialization fails.
     */
    @Override
    public synchronized void ibridgeInitFinished(boolean success)
    {
    	for (iBridgeStreamListener listener : this.listeners)
        {
        	listener.eventProtocolInitialized(this, success);
        }
    }

    @Override
    public synchronized void ibridgeReturnRFAData(int factor, byte[] data)
    {
    	for (iBridgeStreamListener listener : this.listeners)
        {
        	listener.eventDRDY(this, factor, data);
        }
    }

    @Override
    public synchronized void ibridgeRequestRFAData(int factor, int irq)
    {
    	for (iBridgeStreamListener listener : this.listeners)
        {
        	listener.eventSRQ(this, factor, irq);
        }
    }

    @Override
    public synchronized void ibridgeReturnGPIO(int data, int channel)
    {
    	for (iBridgeStreamListener listener : this.listeners)
        {
        	listener.eventGPIOInputChanged(this, data, channel);
        }
    }

    /**
     * Fans out to eventADChanged like the other callbacks, though IBridgeCallback does not declare
     * it.
     */
    public synchronized void ibridgeReturnAD(int data, int channel)
    {
    	for (iBridgeStreamListener listener : this.listeners)
        {
        	listener.eventADChanged(this, data, channel);
        }
    }

    /**
     * Drops every queued packet, including one waiting for its reply, and cancels their timeouts.
     */
    public synchronized void flush()
    {
        this.protocol.clearQueue();
    }
    
    /**
     * NORMAL maps to IBridgeProtocol.writeRFA and DRQ to writeRFADrq.
     */
    public enum RFA_TRANSFER_MODE {NORMAL, DRQ};
}
