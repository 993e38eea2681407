package com.garrafen.msign.desktop.message;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Describes a device that a peer offers, to be created on the virtual device host.
 */
public class DeviceInformation extends Message
{
    private final int vendorId;
    private final int productId;
    private final String vendor;
    private final String product;

    public DeviceInformation( int deviceId, int vendorId, int productId, String vendor, String product )
    {
        super( Message.DEVICE_INFORMATION, deviceId );
        this.vendorId = vendorId;
        this.productId = productId;
        this.vendor = vendor;
        this.product = product;
    }

    @Override
    protected void write( DataOutputStream out ) throws IOException
    {
        out.writeInt( this.vendorId );
        out.writeInt( this.productId );
        out.writeUTF( this.vendor );
        out.writeUTF( this.product );
    }

    public int getVendorId()
    {
        return this.vendorId;
    }

    public int getProductId()
    {
        return this.productId;
    }

    public String getVendor()
    {
        return this.vendor;
    }

    public String getProduct()
    {
        return this.product;
    }
}
