package com.garrafen.usbip;

import com.garrafen.msign.desktop.MSignServerConnection;
import com.garrafen.msign.desktop.MessageBusDevice;
import com.garrafen.msign.desktop.message.DeviceInformation;
import com.garrafen.msign.desktop.message.FeatureReport;
import com.garrafen.msign.desktop.message.InputReport;
import com.garrafen.msign.desktop.message.Message;
import com.garrafen.virtualdevice.VirtualDeviceHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the devices of the registered endpoints, one virtual bus for each endpoint, and hands
 * them the messages their endpoint sends.
 */
public final class DeviceManager
{
    // Instance of our logger.
    private final static Logger LOGGER = Logger.getLogger( DeviceManager.class.getName() );

    // The virtual device host the devices are added to.
    private final static VirtualDeviceHost HOST = VirtualDeviceHost.getInstance();

    // Bus ID and devices (by device ID) of each registered endpoint.
    private final static Map<String, Integer> BUS_IDS = new HashMap<>();
    private final static Map<String, Map<Integer, MessageBusDevice>> DEVICES = new HashMap<>();

    private static int nextBusId = 1;

    private static MSignServerConnection connection;

    private DeviceManager() {}

    /**
     * @param connection Connection the devices reach their endpoints through.
     */
    public static synchronized void setConnection( MSignServerConnection connection )
    {
        DeviceManager.connection = connection;
    }

    /**
     * Starts listening to an endpoint's devices.
     */
    public static synchronized void addEndpoint( String endpoint )
    {
        if ( !DeviceManager.BUS_IDS.containsKey( endpoint ) )
        {
            DeviceManager.BUS_IDS.put( endpoint, DeviceManager.nextBusId++ );
            DeviceManager.DEVICES.put( endpoint, new HashMap<>() );
        }
    }

    /**
     * Stops listening to an endpoint and removes its devices from the host.
     */
    public static synchronized void removeEndpoint( String endpoint )
    {
        DeviceManager.BUS_IDS.remove( endpoint );
        final Map<Integer, MessageBusDevice> devices = DeviceManager.DEVICES.remove( endpoint );
        if ( devices != null )
        {
            for ( MessageBusDevice device : devices.values() )
            {
                DeviceManager.HOST.removeDevice( device );
            }
        }
    }

    public static synchronized boolean endpointRegistered( String endpoint )
    {
        return DeviceManager.BUS_IDS.containsKey( endpoint );
    }

    public static synchronized void removeAllEndpoints()
    {
        for ( String endpoint : new ArrayList<>( DeviceManager.BUS_IDS.keySet() ) )
        {
            DeviceManager.removeEndpoint( endpoint );
        }
    }

    /**
     * Handles a message from an endpoint; messages from endpoints that aren't registered are ignored.
     *
     * @param endpoint UUID of the endpoint.
     * @param message Message it sent.
     */
    public static synchronized void handleMessage( String endpoint, Message message )
    {
        final Map<Integer, MessageBusDevice> devices = DeviceManager.DEVICES.get( endpoint );
        if ( devices == null || message == null )
        {
            DeviceManager.LOGGER.log( Level.FINE, "Ignoring message from {0}.", endpoint );
            return;
        }

        final MessageBusDevice device = devices.get( message.getDeviceId() );
        if ( message instanceof DeviceInformation )
        {
            if ( device != null )
            {
                DeviceManager.HOST.removeDevice( device );
            }
            final MessageBusDevice created = new MessageBusDevice( endpoint, (DeviceInformation) message, DeviceManager.BUS_IDS.get( endpoint ), DeviceManager.connection );
            devices.put( message.getDeviceId(), created );
            DeviceManager.HOST.addDevice( created );
        }
        else if ( device != null && message instanceof InputReport )
        {
            final byte[] report = ( (InputReport) message ).getReport();
            if ( report.length > 0 )
            {
                device.sendInputReport( report[0] & 0xFF, report );
            }
        }
        else if ( device != null && message instanceof FeatureReport )
        {
            device.onFeatureReport( (FeatureReport) message );
        }
        else
        {
            DeviceManager.LOGGER.log( Level.INFO, "Message of type {0} from {1}.", new Object[] { message.getType(), endpoint } );
        }
    }
}
