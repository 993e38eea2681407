package com.garrafen.msign.desktop.dto;

import java.util.Date;

/**
 * A paired device, as kept in the peer list.
 */
public class Peer
{
    private String uuid;
    private String label;
    private String publicKey;
    private String version;
    private Date lastConnect;
    private boolean connected;

    public String getUuid()
    {
        return this.uuid;
    }

    public String getLabel()
    {
        return this.label;
    }

    public boolean isConnected()
    {
        return this.connected;
    }

    public void setUuid( String uuid )
    {
        this.uuid = uuid;
    }

    public void setLabel( String label )
    {
        this.label = label;
    }

    public void setPublicKey( String publicKey )
    {
        this.publicKey = publicKey;
    }

    public void setVersion( String version )
    {
        this.version = version;
    }

    public void setLastConnect( Date lastConnect )
    {
        this.lastConnect = lastConnect;
    }

    public void setConnected( boolean connected )
    {
        this.connected = connected;
    }
}
