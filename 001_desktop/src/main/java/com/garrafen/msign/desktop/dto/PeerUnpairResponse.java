package com.garrafen.msign.desktop.dto;

/**
 * A peer was unpaired from us.
 */
public class PeerUnpairResponse
{
    private String uuid;

    public String getUuid()
    {
        return this.uuid;
    }
}
