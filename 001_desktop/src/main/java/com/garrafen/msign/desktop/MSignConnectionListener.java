package com.garrafen.msign.desktop;

/**
 * Told about the events of the connection to the mSign server.
 */
public interface MSignConnectionListener
{
    void onConnect();

    void onDisconnect();

    void onPeerConnect( String uuid, String label, String version, String publicKey, boolean licensed );

    void onPeerDisconnect( String uuid );

    void onPeerUpdate( String uuid, String label, boolean licensed );

    void onPeerPair( String uuid );

    void onPeerUnpair( String uuid );

    void onControlMessage( Object message );
}
