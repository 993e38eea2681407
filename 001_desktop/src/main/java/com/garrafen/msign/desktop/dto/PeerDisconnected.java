package com.garrafen.msign.desktop.dto;

/**
 * A paired peer went offline.
 */
public class PeerDisconnected
{
    private String uuid;

    public String getUuid()
    {
        return this.uuid;
    }
}
