package com.garrafen.msign.desktop.dto;

/**
 * A peer was paired with us.
 */
public class PeerPairResponse
{
    private String uuid;

    public String getUuid()
    {
        return this.uuid;
    }
}
