package com.garrafen.msign.desktop.dto;

/**
 * Asks the server to unpair a peer.
 */
public class PeerUnpairRequest
{
    // Names the type on the wire.
    private final String _class = "PeerUnpairRequest";

    private String uuid;

    public PeerUnpairRequest( String uuid )
    {
        this.uuid = uuid;
    }
}
