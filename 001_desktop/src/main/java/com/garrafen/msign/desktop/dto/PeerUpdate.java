package com.garrafen.msign.desktop.dto;

/**
 * A connected peer's label or licence changed.
 */
public class PeerUpdate
{
    private String uuid;
    private String label;
    private boolean licensed;

    public String getUuid()
    {
        return this.uuid;
    }

    public String getLabel()
    {
        return this.label;
    }

    public boolean isLicensed()
    {
        return this.licensed;
    }
}
