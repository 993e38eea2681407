package com.garrafen.msign.desktop.message;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A feature report to get or set: sent to the phone, which answers with the same type and the
 * report. Byte 0 of the report is its report id.
 */
public class FeatureReport extends Message
{
    private final byte[] report;

    public FeatureReport( int type, int deviceId, byte[] report )
    {
        super( type, deviceId );
        this.report = report;
    }

    @Override
    protected void write( DataOutputStream out ) throws IOException
    {
        Message.writeReport( out, this.report );
    }

    public byte[] getReport()
    {
        return this.report;
    }
}
