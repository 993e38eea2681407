package com.garrafen.msign.desktop.message;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An input report from a peer's device; byte 0 of the report is its report id.
 */
public class InputReport extends Message
{
    private final byte[] report;

    public InputReport( int deviceId, byte[] report )
    {
        super( Message.INPUT_REPORT, deviceId );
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
