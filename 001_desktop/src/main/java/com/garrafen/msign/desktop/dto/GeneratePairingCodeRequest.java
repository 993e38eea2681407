package com.garrafen.msign.desktop.dto;

/**
 * Asks the server for a pairing code that a phone can enter.
 */
public class GeneratePairingCodeRequest
{
    // Names the type on the wire.
    private final String _class = "GeneratePairingCodeRequest";
}
