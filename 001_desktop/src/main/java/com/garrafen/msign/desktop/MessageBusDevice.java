package com.garrafen.msign.desktop;

import com.garrafen.msign.desktop.message.DeviceInformation;
import com.garrafen.msign.keyboard.SyntheticKeyboard;
import com.garrafen.virtualdevice.VirtualDevice;
import com.garrafen.virtualdevice.VirtualDeviceHost;

import java.io.IOException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a device using a custom driver on the host device.
 */
public class MessageBusDevice extends AbstractDevice implements VirtualDevice
{
    /** Instance of our logger. */
    private final static Logger LOGGER = Logger.getLogger( MessageBusDevice.class.getName() );

    private VirtualDeviceHost host;

    private boolean reportCompleted;

    /**
     * Constructor.
     *
     * @param endpoint UUID of the endpoint.
     * @param deviceInformation Information describing the device.
     * @param busId Virtual bus identifier.
     * @param connection MSignConnection instance.
     */
    public MessageBusDevice( String endpoint, DeviceInformation deviceInformation, int busId, MSignServerConnection connection )
    {
        super( endpoint, deviceInformation, busId, connection );
    }

    /**
     * Handles an input report from the endpoint, sending to the virtual device.
     *
     * @param reportId ID of the report being sent.
     * @param data Data of the report, including the report ID.
     */
    @Override
    public void sendInputReport( int reportId, byte[] data )
    {
        if( reportId == 7 )
        {
            final int modifier = data[1] & 0xFF;
            final short key = (short) ( data[2] & 0xFF );
            final short key2 = (short) ( data[3] & 0xFF );

            if( key == 0 && key2 == 0 )
            {
                return;
            }

            final short[] keys = new short[key2 == 0 ? 1 : 2];
            keys[0] = key;
            if( key2 != 0 ) keys[1] = key2;

            // Send to keyboard.
            final boolean shift = ( ( modifier & 0x02 ) > 0x00 | ( modifier & 0x20 ) > 0x00 );
            SyntheticKeyboard.send( keys, true, shift );
            SyntheticKeyboard.send( keys, false, shift );
        }
        else
        {
            try
            {
                this.host.sendInputReport( this.getPath(), data );
            }
            catch( IOException e )
            {
                MessageBusDevice.LOGGER.log( Level.WARNING, "Problem sending input report to message bus device.", e );
            }
        }

    }

    @Override
    public String getPath()
    {
        return "/bus/" + this.getBusId() + "-" + this.getDevId();
    }

    @Override
    public int getProductId()
    {
        return this.getDevInfo().getProductId();
    }

    @Override
    public int getVendorId()
    {
        return this.getDevInfo().getVendorId();
    }

    @Override
    public String getModel()
    {
        return this.getDevInfo().getProduct();
    }

    @Override
    public String getManufacturer()
    {
        return this.getDevInfo().getVendor();
    }

    @Override
    public void open( UUID deviceUuid )
    {

    }

    @Override
    public void close( UUID deviceUuid )
    {

    }

    @Override
    public void setFeatureReport( byte[] data ) throws IOException
    {
        this.reportCompleted = false;

        /* This feature report is being sent from the host to the virtual device.
        Once we get a response, we're cleared to do whatever else we like. */
        final Object lock = new Object();
        this.setFeatureReport( data[0] & 0xFF, data, ( type, report ) -> {
            synchronized ( lock )
            {
                this.reportCompleted = true;
                lock.notifyAll();
            }
        } );

        synchronized ( lock )
        {
            while ( !this.reportCompleted )
            {
                try
                {
                    lock.wait();
                }
                catch ( InterruptedException e )
                {
                    Thread.currentThread().interrupt();
                    throw new IOException( "Couldn''t stop virtual device host interface." );
                }
            }
        }
    }

    @Override
    public void getFeatureReport( byte[] data ) throws IOException
    {
        this.reportCompleted = false;

        final byte[] result = new byte[data.length];

        /* This feature report is requested by the host from the virtual device.
        Once we get a response, we're cleared to do whatever else we like. */
        final Object lock = new Object();
        this.getFeatureReport( data[0] & 0xFF, data, ( type, report ) -> {
            synchronized ( lock )
            {
                System.arraycopy( report, 0, result, 0, report.length );
                this.reportCompleted = true;
                lock.notifyAll();
            }
        } );

        synchronized ( lock )
        {
            while ( !this.reportCompleted )
            {
                try
                {
                    lock.wait();
                }
                catch ( InterruptedException e )
                {
                    Thread.currentThread().interrupt();
                    throw new IOException( "Couldn''t stop virtual device host interface." );
                }
            }
        }

        System.arraycopy( result, 0, data, 0, data.length );
    }

    @Override
    public void setOutputReport( byte[] data )
    {

    }

    @Override
    public void setVirtualDeviceHost( VirtualDeviceHost host )
    {
        this.host = host;
    }
}
