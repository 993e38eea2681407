package com.garrafen.msign.desktop;

import com.garrafen.msign.desktop.dto.GeneratePairingCodeResponse;
import com.garrafen.msign.desktop.dto.Peer;
import com.garrafen.msign.desktop.toaster.ToastTray;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's answers to connection events: the connect request, and notices for the user.
 */
final class DesktopConnectionListener implements MSignConnectionListener
{
    // Instance of our logger.
    private final static Logger LOGGER = Logger.getLogger( DesktopConnectionListener.class.getName() );

    private final MSignServerConnection connection;

    DesktopConnectionListener( MSignServerConnection connection )
    {
        this.connection = connection;
    }

    @Override
    public void onConnect()
    {
        this.connection.sendConnectRequest();
    }

    @Override
    public void onDisconnect()
    {
        DesktopConnectionListener.LOGGER.info( "Disconnected from the mSign server." );
    }

    @Override
    public void onPeerConnect( String uuid, String label, String version, String publicKey, boolean licensed )
    {
        ToastTray.showToast( "Mobile Device Connected", label + " is connected." );
    }

    @Override
    public void onPeerDisconnect( String uuid )
    {
        ToastTray.showToast( "Mobile Device Disconnected", DesktopConnectionListener.label( uuid ) + " is disconnected." );
    }

    @Override
    public void onPeerUpdate( String uuid, String label, boolean licensed )
    {
        DesktopConnectionListener.LOGGER.log( Level.INFO, "Peer {0} updated: {1}, licensed {2}.", new Object[] { uuid, label, licensed } );
    }

    @Override
    public void onPeerPair( String uuid )
    {
        ToastTray.showToast( "Mobile Device Paired", DesktopConnectionListener.label( uuid ) + " is paired." );
    }

    @Override
    public void onPeerUnpair( String uuid )
    {
        ToastTray.showToast( "Mobile Device Unpaired", DesktopConnectionListener.label( uuid ) + " is unpaired." );
    }

    @Override
    public void onControlMessage( Object message )
    {
        if ( message instanceof GeneratePairingCodeResponse )
        {
            ToastTray.showToast( "Pairing Code", "Enter " + ( (GeneratePairingCodeResponse) message ).getCode() + " on your mobile device." );
        }
    }

    // The peer's label, or its UUID while the peer isn't known yet.
    private static String label( String uuid )
    {
        final Peer peer = PeerManager.get( uuid );
        return peer != null ? peer.getLabel() : uuid;
    }
}
