package com.garrafen.msign.desktop.dto;

/**
 * A paired peer came online.
 */
public class PeerConnected
{
    private String uuid;
    private String label;
    private String version;
    private String publicKey;
    private boolean licensed;

    public String getUuid()
    {
        return this.uuid;
    }

    public String getLabel()
    {
        return this.label;
    }

    public String getVersion()
    {
        return this.version;
    }

    public String getPublicKey()
    {
        return this.publicKey;
    }

    public boolean isLicensed()
    {
        return this.licensed;
    }
}
