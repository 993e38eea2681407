/*
 * Starts the program through MSignDesktop.start against a relay server on a free port, stops the
 * server and launches it again on the same port to check that the program reconnects, then pairs a
 * phone through the tray menu's first item. It reuses DesktopTest's recorder, await, log capture
 * and keys; touching DesktopTest loads that class and runs its static setup, which installs the
 * log handler, but not its @BeforeAll connection.
 */
package com.garrafen.msign.desktop;

import static org.junit.jupiter.api.Assertions.*;

import com.garrafen.msign.desktop.message.ProtocolVersion;
import com.garrafen.phone.Phone;
import com.garrafen.stubs.RelayServer;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URI;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The program through its own start: the connection, its listener and the tray menu.
 */
public class MSignDesktopTest
{
    @Test
    void startConnectsAndReconnectsAfterTheServerDropsItThenPairDeviceGivesACodeThatPairs() throws Exception
    {
        final RelayServer server = RelayServer.launch( 0 );
        final URI uri = new URI( "ws://localhost:" + server.getListeningPort() );
        final MSignServerConnection connection = MSignDesktop.start( uri );
        connection.addListener( DesktopTest.recorder() );
        // The menu is built from the connection and an updater; only the pairing item is used
        // here.
        final PopupMenu menu = MSignDesktop.createMenu( connection, MSignDesktop.createUpdater( "http://localhost:1", new File( "msign.log" ) ) );

        // The server goes away and comes back; the program connects again and sends its connect
        // request, without which the server would refuse the pairing code request.
        server.stop();
        // Launched on the old port so the program's saved URI reaches the new server.
        final RelayServer again = RelayServer.launch( server.getListeningPort() );
        // The disconnect event has to come before the reconnect; await takes each event off the
        // list once it matches.
        DesktopTest.await( "disconnect" );
        DesktopTest.await( "connect" );

        final MenuItem pair = menu.getItem( 0 );
        assertEquals( "Pair Device", pair.getLabel() );
        final int logs = DesktopTest.LOGS.size();
        // dispatchEvent hands the action straight to the item's listeners, the way a click on the
        // menu would.
        pair.dispatchEvent( new ActionEvent( pair, ActionEvent.ACTION_PERFORMED, pair.getActionCommand() ) );
        DesktopTest.awaitLog( "Pairing Code: Enter " );
        // Only lines logged after the click are searched, so an earlier pairing code can't be
        // picked up.
        final String toast = DesktopTest.LOGS.subList( logs, DesktopTest.LOGS.size() ).stream().filter( l -> l.startsWith( "Pairing Code: Enter " ) ).findFirst().get();

        final Phone phone = new Phone( uri, "New phone", UUID.randomUUID().toString(), DesktopTest.KEYS );
        assertTrue( phone.connectBlocking() );
        phone.register();
        // Word 3 of "Pairing Code: Enter <code> …" is the code itself.
        phone.pair( toast.split( " " )[3] );
        assertEquals( "1.0.0 (desktop)", phone.await( ProtocolVersion.class ).toString() );
        DesktopTest.awaitLog( "Mobile Device Paired: New phone is paired." );
        phone.closeBlocking();
        // Closing the phone must log a disconnect notice for the peer's label.
        DesktopTest.awaitLog( "Mobile Device Disconnected: New phone is disconnected." );
        again.stop();
    }
}
