package com.garrafen.msign.desktop.dto;

/**
 * The server's reply to GeneratePairingCodeRequest: the code to show.
 */
public class GeneratePairingCodeResponse
{
    private String code;

    public String getCode()
    {
        return this.code;
    }
}
