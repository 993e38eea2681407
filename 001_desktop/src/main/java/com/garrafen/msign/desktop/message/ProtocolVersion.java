package com.garrafen.msign.desktop.message;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The protocol version one side speaks, sent once the keys are exchanged.
 */
public class ProtocolVersion extends Message
{
    private final int major;
    private final int minor;
    private final int release;

    // True when the desktop sends it.
    private final boolean desktop;

    public ProtocolVersion( int major, int minor, int release, boolean desktop )
    {
        super( Message.PROTOCOL_VERSION, 0 );
        this.major = major;
        this.minor = minor;
        this.release = release;
        this.desktop = desktop;
    }

    @Override
    protected void write( DataOutputStream out ) throws IOException
    {
        out.writeInt( this.major );
        out.writeInt( this.minor );
        out.writeInt( this.release );
        out.writeBoolean( this.desktop );
    }

    @Override
    public String toString()
    {
        return this.major + "." + this.minor + "." + this.release + ( this.desktop ? " (desktop)" : "" );
    }
}
