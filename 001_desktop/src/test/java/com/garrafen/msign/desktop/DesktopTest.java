/*
 * Runs a real server connection against a relay server launched on a free port, with simulated
 * phones that pair through it, and checks the listener events, peer records, endpoint registration
 * and log text that follow. A static block adds a handler to the root logger so log records
 * reaching it land in LOGS as finished text, and the recorder listener turns each callback into a
 * short string in EVENTS. await and awaitLog poll those lists for about five seconds. connect runs
 * once before all tests and leaves one connection open that every test shares, so each test works
 * under a fresh UUID and picks out only its own events.
 */
package com.garrafen.msign.desktop;

import static org.junit.jupiter.api.Assertions.*;

import com.garrafen.msign.desktop.dto.GeneratePairingCodeResponse;
import com.garrafen.msign.desktop.dto.Peer;
import com.garrafen.msign.desktop.message.DeviceInformation;
import com.garrafen.msign.desktop.message.InputReport;
import com.garrafen.msign.desktop.message.Message;
import com.garrafen.msign.desktop.message.ProtocolVersion;
import com.garrafen.phone.Phone;
import com.garrafen.stubs.RelayServer;
import com.garrafen.usbip.DeviceManager;
import com.garrafen.virtualdevice.VirtualDeviceHost;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.crypto.Cipher;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A real MSignServerConnection talking to the relay server stand-in, and phones
 * from the phone stand-in paired with it.
 */
public class DesktopTest
{
    /**
     * Synchronized lists because listener callbacks and the log handler add from other threads;
     * iterating still needs the list's own lock, which await and awaitLog take.
     */
    static final List<String> EVENTS = Collections.synchronizedList( new ArrayList<>() );
    static final List<String> LOGS = Collections.synchronizedList( new ArrayList<>() );
    /**
     * One key pair serves every simulated phone, including those in MSignDesktopTest.
     */
    static final KeyPair KEYS = newKeys();
    static RelayServer server;
    static URI uri;
    static MSignServerConnection connection;

    static
    {
        Logger.getLogger( "" ).addHandler( new Handler()
        {
            @Override
            public void publish( LogRecord record )
            {
                // formatMessage fills the record's parameters into its text, so tests compare
                // against finished messages rather than patterns.
                LOGS.add( new SimpleFormatter().formatMessage( record ) );
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        } );
    }

    /**
     * A static field initializer can't throw checked exceptions, so any failure to build the keys
     * is rethrown unchecked and fails class loading.
     */
    static KeyPair newKeys()
    {
        try
        {
            return Phone.newKeys();
        }
        catch ( Exception e )
        {
            throw new IllegalStateException( e );
        }
    }

    @BeforeAll
    static void connect() throws Exception
    {
        // Port 0 lets the server take any free port; the URI is then built from the port it really
        // listens on.
        server = RelayServer.launch( 0 );
        uri = new URI( "ws://localhost:" + server.getListeningPort() );
        connection = new MSignServerConnection( uri );
        // The listener is added before connecting so the first "connect" event is recorded.
        connection.addListener( recorder() );
        assertTrue( connection.connectBlocking() );
        // Sent only after connectBlocking has reported the socket open, and before any test asks
        // for a pairing code.
        connection.sendConnectRequest();
    }

    // Records the connection's events.
    static MSignConnectionListener recorder()
    {
        // Each string starts with a fixed word that await matches as a prefix; peerUpdate carries
        // the licensed flag so a test can wait for exactly "peerUpdate <uuid> false", and of the
        // control messages only pairing codes are recorded, as "code <code>".
        return new MSignConnectionListener()
        {
            public void onConnect() { EVENTS.add( "connect" ); }
            public void onDisconnect() { EVENTS.add( "disconnect" ); }
            public void onPeerConnect( String uuid, String label, String version, String publicKey, boolean licensed ) { EVENTS.add( "peerConnect " + uuid + " " + label ); }
            public void onPeerDisconnect( String uuid ) { EVENTS.add( "peerDisconnect " + uuid ); }
            public void onPeerUpdate( String uuid, String label, boolean licensed ) { EVENTS.add( "peerUpdate " + uuid + " " + licensed ); }
            public void onPeerPair( String uuid ) { EVENTS.add( "peerPair " + uuid ); }
            public void onPeerUnpair( String uuid ) { EVENTS.add( "peerUnpair " + uuid ); }
            public void onControlMessage( Object message )
            {
                if ( message instanceof GeneratePairingCodeResponse )
                {
                    EVENTS.add( "code " + ( (GeneratePairingCodeResponse) message ).getCode() );
                }
            }
        };
    }

    @AfterAll
    static void stop() throws Exception
    {
        // The connection is closed before the server stops.
        connection.closeBlocking();
        server.stop();
    }

    // Waits for an event starting with the prefix and takes it.
    static String await( String prefix ) throws InterruptedException
    {
        // At most 100 rounds of 50 ms, about five seconds. The match is removed so two waits on
        // the same prefix consume two different events; removing inside the loop is harmless
        // because the method returns at once, and the sleep sits outside the lock so callbacks can
        // keep adding.
        for ( int i = 0; i < 100; i++ )
        {
            synchronized ( EVENTS )
            {
                for ( String event : EVENTS )
                {
                    if ( event.startsWith( prefix ) )
                    {
                        EVENTS.remove( event );
                        return event;
                    }
                }
            }
            Thread.sleep( 50 );
        }
        // The message lists the events left, which shows what arrived instead.
        throw new AssertionError( "No event " + prefix + " in " + EVENTS );
    }

    static void awaitLog( String text ) throws InterruptedException
    {
        // Matches any line containing the text, not only whole lines, and holds the list's lock
        // while streaming over it.
        assertTrue( waitUntil( () -> { synchronized ( LOGS ) { return LOGS.stream().anyMatch( l -> l.contains( text ) ); } } ), "Not logged: " + text );
    }

    // Waits up to five seconds for the condition.
    static boolean waitUntil( BooleanSupplier condition ) throws InterruptedException
    {
        // The condition is read once more after the loop so the result reflects the state at the
        // end; it returns false rather than throwing, leaving the assertion to the caller.
        for ( int i = 0; i < 100 && !condition.getAsBoolean(); i++ )
        {
            Thread.sleep( 50 );
        }
        return condition.getAsBoolean();
    }

    // Pairs a new phone with the desktop and waits until both sides hold keys.
    static Phone pair( String uuid, String label ) throws Exception
    {
        connection.sendPairingCodeRequest();
        // Drops the five characters of "code " to leave the code itself.
        final String code = await( "code " ).substring( 5 );
        // The phone connects to the same URI as the desktop, so both meet on the one relay server.
        final Phone phone = new Phone( uri, label, uuid, KEYS );
        assertTrue( phone.connectBlocking() );
        phone.register();
        phone.pair( code );
        // Pairing counts as finished only when the phone has received the desktop's protocol
        // version, so the keys are in place before the test goes on.
        assertEquals( "1.0.0 (desktop)", phone.await( ProtocolVersion.class ).toString() );
        return phone;
    }

    static String newUuid()
    {
        return UUID.randomUUID().toString();
    }

    @Test
    void pairedPeerIsStoredAndKeysAreExchanged() throws Exception
    {
        // A fresh UUID keeps this test's peer and events apart from those of the other tests on
        // the shared connection.
        final String uuid = newUuid();
        final Phone phone = pair( uuid, "Kitchen phone" );
        await( "peerPair " + uuid );
        await( "peerConnect " + uuid + " Kitchen phone" );
        final Peer peer = PeerManager.get( uuid );
        assertTrue( peer.isConnected() );
        assertEquals( "Kitchen phone", peer.getLabel() );
        // Neither side is licensed, so the phone's devices aren't listened to.
        assertFalse( DeviceManager.endpointRegistered( uuid ) );
        // Closing the phone ends its socket so its disconnect doesn't land in a later test.
        phone.closeBlocking();
    }

    @Test
    void disconnectedPeerIsMarkedAndItsEndpointDropped() throws Exception
    {
        final String uuid = newUuid();
        final Phone phone = pair( uuid, "Phone" );
        // The endpoint is registered by hand so the test can see it dropped on disconnect.
        DeviceManager.addEndpoint( uuid );
        phone.closeBlocking();
        await( "peerDisconnect " + uuid );
        // The peer is marked disconnected on another thread, so the test polls rather than
        // checking once.
        assertTrue( waitUntil( () -> !PeerManager.get( uuid ).isConnected() ) );
        assertFalse( DeviceManager.endpointRegistered( uuid ) );
    }

    @Test
    void licenceChangeInPeerUpdateRegistersOrDropsTheEndpoint()
    {
        final String uuid = newUuid();
        // onMessage is called directly with server JSON, which feeds a PeerUpdate without the
        // relay server; licensed true must register the endpoint and false must drop it.
        connection.onMessage( "{\"_class\":\"PeerUpdate\",\"uuid\":\"" + uuid + "\",\"label\":\"P\",\"licensed\":true}" );
        assertTrue( DeviceManager.endpointRegistered( uuid ) );
        connection.onMessage( "{\"_class\":\"PeerUpdate\",\"uuid\":\"" + uuid + "\",\"label\":\"P\",\"licensed\":false}" );
        assertFalse( DeviceManager.endpointRegistered( uuid ) );
        // Checked with no wait, so the listener must have been called before onMessage returned;
        // remove also clears the events for later tests.
        assertTrue( EVENTS.remove( "peerUpdate " + uuid + " true" ) );
        assertTrue( EVENTS.remove( "peerUpdate " + uuid + " false" ) );
    }

    @Test
    void reconnectingPeerSendsAnUpdateThroughTheServer() throws Exception
    {
        final String uuid = newUuid();
        final Phone phone = pair( uuid, "Phone" );
        // A second register from a phone that is already paired makes the server send the desktop
        // a PeerUpdate, which is expected to carry licensed false.
        phone.register();
        await( "peerUpdate " + uuid + " false" );
        phone.closeBlocking();
    }

    @Test
    void unpairedPeerIsRemoved() throws Exception
    {
        final String uuid = newUuid();
        final Phone phone = pair( uuid, "Phone" );
        // Unpairing must bring both an unpair and a disconnect event, and remove the peer from the
        // manager and from the saved peer list.
        connection.sendUnpairRequest( uuid );
        await( "peerUnpair " + uuid );
        await( "peerDisconnect " + uuid );
        assertTrue( waitUntil( () -> PeerManager.get( uuid ) == null && !Configuration.get( "msign.peerlist" ).contains( uuid ) ) );
        phone.closeBlocking();
    }

    @Test
    void serverExceptionAndBadMessagesAreLogged() throws Exception
    {
        // An unknown request name makes the server answer with an exception, which the connection
        // logs.
        connection.send( "{\"_class\":\"NoSuchRequest\"}" );
        awaitLog( "Got exception from server: Unknown request NoSuchRequest" );

        final int before = EVENTS.size();
        final int logs = LOGS.size();
        // One message has no _class and the other a number as its _class; neither may reach a
        // listener, and each must log the decoding problem once.
        connection.onMessage( "{\"uuid\":\"x\"}" );
        connection.onMessage( "{\"_class\":5}" );
        assertEquals( before, EVENTS.size() );
        // Only lines logged since the index taken above are counted, so earlier tests' lines don't
        // matter.
        assertEquals( 2, LOGS.subList( logs, LOGS.size() ).stream().filter( l -> l.equals( "Problem decoding message from server." ) ).count() );
    }

    @Test
    void keyBlockOfTheWrongLengthIsRefused() throws Exception
    {
        final String uuid = newUuid();
        final Cipher rsa = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
        // Encrypted with the desktop's public key from the configuration, so the frame decrypts
        // but its block has the wrong length.
        rsa.init( Cipher.ENCRYPT_MODE, (PublicKey) Configuration.pemDecode( Configuration.get( "msign.key.public" ) ) );
        final byte[] block = rsa.doFinal( new byte[20] );
        final ByteBuffer frame = ByteBuffer.allocate( 16 + block.length );
        // Frame layout: 16 bytes of UUID, high half then low half in ByteBuffer's big-endian
        // order, followed by the RSA block.
        frame.putLong( UUID.fromString( uuid ).getMostSignificantBits() ).putLong( UUID.fromString( uuid ).getLeastSignificantBits() ).put( block );
        final int logs = LOGS.size();
        // The ByteBuffer overload of onMessage takes the binary path, unlike the String one used
        // for JSON.
        connection.onMessage( frame );
        assertTrue( LOGS.subList( logs, LOGS.size() ).contains( "Problem decoding message from server." ) );
    }

    @Test
    void devicesTypeKeysSendReportsAndAnswerFeatureReports() throws Exception
    {
        final String uuid = newUuid();
        final Phone phone = pair( uuid, "Phone" );
        // Begin behind the licence check.
        DeviceManager.addEndpoint( uuid );
        // Device ID 1; the expected log text shows 0x1234 and 0x42 in decimal, as 4,660 and 66.
        phone.sendMessage( new DeviceInformation( 1, 0x1234, 0x42, "Maker", "Pad" ) );
        awaitLog( "Maker Pad (4,660:66)" );
        // The third space-separated word of the "Added device" line is the device's path with a
        // trailing colon, which is removed.
        final String path = LOGS.stream().filter( l -> l.startsWith( "Added device /bus/" ) && l.contains( "Maker Pad" ) ).findFirst().get().split( " " )[2].replace( ":", "" );
        // The path ends in the device ID given above, 1.
        assertTrue( path.endsWith( "-1" ) );

        phone.sendMessage( new InputReport( 1, new byte[] { 2, 9, 8 } ) );
        // DeviceManager passes the first byte, 2, as the report ID along with the whole report,
        // which is logged in hex as 020908.
        awaitLog( "Input report from " + path + ": 020908" );

        VirtualDeviceHost.getInstance().setFeatureReport( path, new byte[] { 5, 1, 2, 3 } );
        final byte[] data = { 5, 0, 0, 0 };
        // The buffer's first byte, 5, names the feature report to read; the rest is filled in
        // place with the bytes set above.
        VirtualDeviceHost.getInstance().getFeatureReport( path, data );
        assertArrayEquals( new byte[] { 5, 1, 2, 3 }, data );

        // Typing needs a display, so this part runs only when one is present.
        if ( !GraphicsEnvironment.isHeadless() )
        {
            final JTextField field = new JTextField( 20 );
            final JFrame frame = new JFrame();
            SwingUtilities.invokeAndWait( () -> {
                frame.add( field );
                frame.pack();
                frame.setLocationRelativeTo( null );
                frame.setVisible( true );
            } );
            // Focus is granted asynchronously, so the request is repeated up to 50 times, 100 ms
            // apart, until the field owns it.
            for ( int i = 0; i < 50 && !field.isFocusOwner(); i++ )
            {
                SwingUtilities.invokeAndWait( field::requestFocus );
                Thread.sleep( 100 );
            }
            phone.type( "Hi 1" );
            // The result is ignored on purpose: the assertEquals below reports the actual text if
            // it never matched.
            waitUntil( () -> "Hi 1".equals( field.getText() ) );
            assertEquals( "Hi 1", field.getText() );
            SwingUtilities.invokeAndWait( frame::dispose );
        }

        // Removing the endpoint takes its devices off the host, which logs their removal under the
        // same path.
        DeviceManager.removeEndpoint( uuid );
        awaitLog( "Removed device " + path );
        phone.closeBlocking();
    }

    @Test
    void deviceTimeoutUnpairsOnlyWhenEnabled() throws Exception
    {
        final String uuid = newUuid();
        final Phone phone = pair( uuid, "Slow phone" );
        // Set after pairing and before the messages; the 300 ms sleeps let each last message age
        // past this duration.
        Configuration.set( "msign.timeout.duration", "100" );
        try
        {
            Configuration.set( "msign.timeout.enabled", "false" );
            phone.sendMessage( new InputReport( 1, new byte[] { 1 } ) );
            Thread.sleep( 300 );
            // With timeouts disabled, the check must leave the peer paired.
            connection.evaluateTimeout();
            assertNotNull( PeerManager.get( uuid ) );

            Configuration.set( "msign.timeout.enabled", "true" );
            phone.sendMessage( new InputReport( 1, new byte[] { 1 } ) );
            Thread.sleep( 300 );
            connection.evaluateTimeout();
            awaitLog( "Mobile Device Timeout: Connection to device timed out to Slow phone." );
            await( "peerUnpair " + uuid );
            // The timed-out peer is unpaired, which removes it from the manager on another thread.
            assertTrue( waitUntil( () -> PeerManager.get( uuid ) == null ) );

            // A peer that leaves, or is unpaired, is no longer timed out.
            final String left = newUuid();
            final Phone leaving = pair( left, "Leaving phone" );
            final String unpaired = newUuid();
            final Phone unpairing = pair( unpaired, "Unpaired phone" );
            leaving.sendMessage( new InputReport( 1, new byte[] { 1 } ) );
            unpairing.sendMessage( new InputReport( 1, new byte[] { 1 } ) );
            Thread.sleep( 300 );
            leaving.closeBlocking();
            await( "peerDisconnect " + left );
            connection.sendUnpairRequest( unpaired );
            await( "peerUnpair " + unpaired );
            // Both peers' last messages are now past the duration, so any timeout log here would
            // come from the two peers that left or were unpaired.
            Thread.sleep( 300 );
            final int logs = LOGS.size();
            connection.evaluateTimeout();
            assertFalse( LOGS.subList( logs, LOGS.size() ).stream().anyMatch( l -> l.startsWith( "Mobile Device Timeout" ) ) );
            // A peer that only disconnected stays known, unlike an unpaired one.
            assertNotNull( PeerManager.get( left ) );
            unpairing.closeBlocking();
        }
        finally
        {
            // The configuration is shared by every test on this connection, so timeouts are
            // switched off again even when an assertion fails; the short duration stays set.
            Configuration.set( "msign.timeout.enabled", "false" );
        }
        phone.closeBlocking();
    }

    @Test
    void silentServerClosesTheConnection() throws Exception
    {
        // A second connection so that closing it doesn't touch the shared one.
        final MSignServerConnection other = new MSignServerConnection( uri );
        assertTrue( other.connectBlocking() );
        // A disconnect for an unknown peer, then a check made right after opening, must leave the
        // connection open.
        other.onMessage( "{\"_class\":\"PeerDisconnected\",\"uuid\":\"" + newUuid() + "\"}" );
        other.evaluateTimeout();
        assertTrue( other.isOpen() );
        final Field lastPing = MSignServerConnection.class.getDeclaredField( "lastPing" );
        lastPing.setAccessible( true );
        // The private lastPing field is set 61 seconds in the past by reflection, so the next
        // check sees a server that has gone silent and closes the connection.
        lastPing.setLong( other, System.currentTimeMillis() - 61000 );
        other.evaluateTimeout();
        assertTrue( waitUntil( other::isClosed ) );

        // The connection opened again is judged from the moment it opened.
        assertTrue( other.reconnectBlocking() );
        // Checked straight after reopening, so the old lastPing must no longer count.
        other.evaluateTimeout();
        assertTrue( other.isOpen() );
        // Points DeviceManager back at the shared connection, so devices made by later tests reach
        // their endpoints through it rather than through the second one.
        DeviceManager.setConnection( connection );
    }

    @Test
    void peersAreSavedAndLoadedDisconnected() throws Exception
    {
        final String uuid = newUuid();
        pair( uuid, "Saved phone" ).closeBlocking();
        // Pairing must already have written the peer's UUID into the saved list.
        assertTrue( Configuration.get( "msign.peerlist" ).contains( uuid ) );

        // A fresh start of the program's classes reads the saved list.
        final List<URL> urls = new ArrayList<>();
        for ( String entry : System.getProperty( "java.class.path" ).split( File.pathSeparator ) )
        {
            urls.add( new File( entry ).toURI().toURL() );
        }
        // The new loader reads the whole class path with the platform loader as parent, so
        // PeerManager and its dependencies load again with fresh static state and read the saved
        // list; the results are separate classes and must be used by reflection.
        try ( URLClassLoader loader = new URLClassLoader( urls.toArray( new URL[0] ), ClassLoader.getPlatformClassLoader() ) )
        {
            final List<?> peers = (List<?>) loader.loadClass( PeerManager.class.getName() ).getMethod( "getList" ).invoke( null );
            boolean found = false;
            for ( Object peer : peers )
            {
                // Peers read back from the saved list start disconnected.
                assertEquals( false, peer.getClass().getMethod( "isConnected" ).invoke( peer ) );
                found |= uuid.equals( peer.getClass().getMethod( "getUuid" ).invoke( peer ) );
            }
            assertTrue( found );
        }
    }

    @Test
    void noLicenceIsFoundButALicensedPeerRegistersItsEndpoint() throws Exception
    {
        // No licence is installed here, so only the peer's own licensed flag can register the
        // endpoint.
        assertFalse( LicenseUtility.isLicensed() );
        final String uuid = newUuid();
        // The Java text "\\n" becomes the JSON escape \n, which decodes to a real newline inside
        // the PEM key.
        final String key = "-----BEGIN PUBLIC KEY-----\\n" + java.util.Base64.getEncoder().encodeToString( KEYS.getPublic().getEncoded() ) + "\\n-----END PUBLIC KEY-----";
        connection.onMessage( "{\"_class\":\"PeerConnected\",\"uuid\":\"" + uuid + "\",\"label\":\"L\",\"version\":\"1\",\"publicKey\":\"" + key + "\",\"licensed\":true}" );
        assertTrue( DeviceManager.endpointRegistered( uuid ) );
        // Removed again so the registration doesn't last into other tests.
        DeviceManager.removeEndpoint( uuid );
    }

    @Test
    void messagesParseWithZeroPaddingAndRejectUnknownOrShortOnes()
    {
        final byte[] bytes = new DeviceInformation( 7, 1, 2, "Vendor", "Product" ).getBytes();
        // Length rounded up to the next multiple of 16, with at least one zero byte added: a
        // 30-byte message becomes 32 and a 32-byte one becomes 48.
        final byte[] padded = new byte[( bytes.length / 16 + 1 ) * 16];
        System.arraycopy( bytes, 0, padded, 0, bytes.length );
        final DeviceInformation info = (DeviceInformation) Message.fromBytes( padded );
        assertEquals( 7, info.getDeviceId() );
        assertEquals( "Product", info.getProduct() );
        assertArrayEquals( new byte[] { 9, 8 }, ( (InputReport) Message.fromBytes( new InputReport( 1, new byte[] { 9, 8 } ).getBytes() ) ).getReport() );
        // An unknown type gives null instead of a message, and so does a known type whose bytes
        // are too short.
        assertNull( Message.fromBytes( new byte[] { 9, 1, 0, 0 } ) );
        assertNull( Message.fromBytes( new byte[] { Message.INPUT_REPORT, 1, 0, 5, 1 } ) );
    }
}
