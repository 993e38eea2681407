package com.garrafen.virtualdevice;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the virtual HID driver that hosts virtual devices. The driver cannot be had: this
 * host holds the devices added to it, and accepts and logs the input reports they send.
 */
public class VirtualDeviceHost
{
    private final static Logger LOGGER = Logger.getLogger( VirtualDeviceHost.class.getName() );

    private final static VirtualDeviceHost INSTANCE = new VirtualDeviceHost();

    private final Map<String, VirtualDevice> devices = new LinkedHashMap<>();

    private VirtualDeviceHost() {}

    /**
     * @return The one host, as there is one driver.
     */
    public static VirtualDeviceHost getInstance()
    {
        return VirtualDeviceHost.INSTANCE;
    }

    public synchronized void addDevice( VirtualDevice device )
    {
        this.devices.put( device.getPath(), device );
        device.setVirtualDeviceHost( this );
        VirtualDeviceHost.LOGGER.log( Level.INFO, "Added device {0}: {1} {2} ({3}:{4})", new Object[] { device.getPath(), device.getManufacturer(), device.getModel(), device.getVendorId(), device.getProductId() } );
    }

    public synchronized void removeDevice( VirtualDevice device )
    {
        this.devices.remove( device.getPath() );
        VirtualDeviceHost.LOGGER.log( Level.INFO, "Removed device {0}", device.getPath() );
    }

    public synchronized void sendInputReport( String path, byte[] data ) throws IOException
    {
        if ( !this.devices.containsKey( path ) )
        {
            throw new IOException( "No device at " + path );
        }

        final StringBuilder hex = new StringBuilder();
        for ( byte b : data )
        {
            hex.append( String.format( "%02x", b ) );
        }
        VirtualDeviceHost.LOGGER.log( Level.INFO, "Input report from {0}: {1}", new Object[] { path, hex } );
    }

    /**
     * The driver sends a feature report to a device, as the system does through it.
     *
     * @param path Path of the device.
     * @param data The report, report ID in byte 0.
     */
    public void setFeatureReport( String path, byte[] data ) throws IOException
    {
        this.device( path ).setFeatureReport( data );
    }

    /**
     * The driver asks a device for a feature report, as the system does through it.
     *
     * @param path Path of the device.
     * @param data Report ID in byte 0; filled with the report.
     */
    public void getFeatureReport( String path, byte[] data ) throws IOException
    {
        this.device( path ).getFeatureReport( data );
    }

    private synchronized VirtualDevice device( String path ) throws IOException
    {
        final VirtualDevice device = this.devices.get( path );
        if ( device == null )
        {
            throw new IOException( "No device at " + path );
        }
        return device;
    }
}
