package com.garrafen.msign.desktop.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Sent to the server when the connection opens: who we are and our peers.
 */
public class ConnectRequest
{
    // Names the type on the wire.
    private final String _class = "ConnectRequest";

    private String uuid;
    private String label;
    private String publicKey;
    private String version;
    private List<String> peerList = new ArrayList<>();

    public List<String> getPeerList()
    {
        return this.peerList;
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
}
