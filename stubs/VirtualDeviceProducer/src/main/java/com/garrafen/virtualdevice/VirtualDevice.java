package com.garrafen.virtualdevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in: a device that the virtual HID driver presents to the system.
 */
public interface VirtualDevice
{
    String getPath();

    int getProductId();

    int getVendorId();

    String getModel();

    String getManufacturer();

    void open( UUID deviceUuid );

    void close( UUID deviceUuid );

    void setFeatureReport( byte[] data ) throws IOException;

    void getFeatureReport( byte[] data ) throws IOException;

    void setOutputReport( byte[] data );

    void setVirtualDeviceHost( VirtualDeviceHost host );
}
