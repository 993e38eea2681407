package com.garrafen.msign.desktop;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garrafen.msign.desktop.dto.ConnectRequest;
import com.garrafen.msign.desktop.dto.GeneratePairingCodeRequest;
import com.garrafen.msign.desktop.dto.MSignException;
import com.garrafen.msign.desktop.dto.Peer;
import com.garrafen.msign.desktop.dto.PeerConnected;
import com.garrafen.msign.desktop.dto.PeerDisconnected;
import com.garrafen.msign.desktop.dto.PeerPairResponse;
import com.garrafen.msign.desktop.dto.PeerUnpairRequest;
import com.garrafen.msign.desktop.dto.PeerUnpairResponse;
import com.garrafen.msign.desktop.dto.PeerUpdate;
import com.garrafen.msign.desktop.message.Message;
import com.garrafen.msign.desktop.message.ProtocolVersion;
import com.garrafen.msign.desktop.toaster.ToastTray;
import com.garrafen.usbip.DeviceManager;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.FramedataImpl1;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Holds open the connection to the MSign server.
 */
public final class MSignServerConnection extends WebSocketClient
{
    // Timeout in MS to the server.
    private static final int SERVER_TIMEOUT = 60000;

    // Instance of our logger.
    private final static Logger LOGGER = Logger.getLogger( MSignServerConnection.class.getName() );
    
    // List of ciphers we maintain for each UUID.
    private final Map<String, Cipher> incomingCiphers = new HashMap<>();
    private final Map<String, Cipher> outgoingCiphers = new HashMap<>();
    
    // Listeners we can send messages to.
    private final List<MSignConnectionListener> listeners = new ArrayList<>();

    // Last ping received.
    private long lastPing = -1;

    // Timeouts per device.
    private HashMap<String, Long> lastPingPerDevice = new HashMap<>();

    /**
     * Constructor.
     *
     * @param serverUri URL to the server we're connecting to.
     */
    MSignServerConnection( URI serverUri )
    {
        super( serverUri );

        this.initialize();
    }
    
    private void initialize()
    {
        // Let the device manager know that this is where it should send any extra messages.
        DeviceManager.setConnection( this );
    }

    @Override
    public void onOpen( ServerHandshake handshakedata )
    {
        // A new connection is judged from the moment it opened.
        this.lastPing = System.currentTimeMillis();

        // Notify the listeners the connection is now open.
        for( MSignConnectionListener listener : this.listeners )
        {
            listener.onConnect();
        }
    }

    @Override
    public void onMessage( String message )
    {
        // Keep track of the last time we got a message.
        this.lastPing = System.currentTimeMillis();
        
        // Control message.
        try
        {
            final Object object = MSignServerConnection.inflateObject( message );

            if( object instanceof PeerConnected )
            {
                // Connect the device to us.
                final PeerConnected connected = (PeerConnected) object;

                // Decode the peer's public key.
                final PublicKey key = (PublicKey) Configuration.pemDecode( connected.getPublicKey().trim() );

                // Send the shared key to the other side.
                this.sendSharedKey( connected.getUuid(), key );

                // Register the endpoint if either side is licensed.
                if ( LicenseUtility.isLicensed() || connected.isLicensed() )
                {
                    DeviceManager.addEndpoint( connected.getUuid() );
                }

                // Sign that we're connected to the world.
                for ( MSignConnectionListener listener : this.listeners )
                {
                    listener.onPeerConnect( connected.getUuid(), connected.getLabel(), connected.getVersion(), connected.getPublicKey(), connected.isLicensed() );
                }

                // Look up the peer.
                final Peer peer = PeerManager.get( connected.getUuid() );

                if ( peer == null )
                {
                    // One we haven't seen before.
                    final Peer p = new Peer();
                    p.setConnected( true );
                    p.setLabel( connected.getLabel() );
                    p.setLastConnect( new Date() );
                    p.setPublicKey( connected.getPublicKey() );
                    p.setUuid( connected.getUuid() );
                    p.setVersion( connected.getVersion() );

                    // Add the peer.
                    PeerManager.add( p );
                }
                else
                // Update the connected status and last connection time.
                {
                    // Just update.
                    peer.setConnected( true );
                    peer.setLastConnect( new Date() );
                    PeerManager.save();
                }
            }
            else if( object instanceof PeerDisconnected )
            {
                // Disconnect the device from us, devices need to reconnect.
                final PeerDisconnected disconnected = (PeerDisconnected) object;

                // Stop listening for devices.
                DeviceManager.removeEndpoint( disconnected.getUuid() );

                // Remove any keys we have for this endpoint, and stop timing it out: it left.
                this.incomingCiphers.remove( disconnected.getUuid() );
                this.outgoingCiphers.remove( disconnected.getUuid() );
                this.lastPingPerDevice.remove( disconnected.getUuid() );

                // Set the new status.
                final Peer peer = PeerManager.get( disconnected.getUuid() );

                // We may have lost the device before we got there?
                if ( peer != null )
                {
                    // Sign that we're disconnected.
                    for ( MSignConnectionListener listener : this.listeners )
                    {
                        listener.onPeerDisconnect( disconnected.getUuid() );
                    }

                    // Sign that we're disconnected.
                    peer.setConnected( false );
                }
            }
            else if( object instanceof PeerUpdate )
            {
                // Status update from a peer.
                final PeerUpdate update = (PeerUpdate) object;

                if ( !LicenseUtility.isLicensed() )
                {
                    // We aren't a licensed product, so lets see if they're interested.
                    if ( update.isLicensed() && !DeviceManager.endpointRegistered( update.getUuid() ) )
                    {
                        // They are, listen to them.
                        DeviceManager.addEndpoint( update.getUuid() );
                    }
                    else if ( !update.isLicensed() && DeviceManager.endpointRegistered( update.getUuid() ) )
                    {
                        // They are not, don't listen to them.
                        DeviceManager.removeEndpoint( update.getUuid() );
                    }
                }

                // Update listeners.
                for( MSignConnectionListener listener : this.listeners )
                {
                    listener.onPeerUpdate( update.getUuid(), update.getLabel(), update.isLicensed() );
                }
            }
            else if( object instanceof PeerPairResponse )
            {
                // A device was paired to us.
                final PeerPairResponse pair = (PeerPairResponse) object;

                // Sign that we're paired to the world.
                for( MSignConnectionListener listener : this.listeners )
                {
                    listener.onPeerPair( pair.getUuid() );
                }
            }
            else if( object instanceof PeerUnpairResponse )
            {
                // A device was unpaired from us.
                final PeerUnpairResponse unpair = (PeerUnpairResponse) object;

                // Sign that we're unpaired.
                for ( MSignConnectionListener listener : this.listeners )
                {
                    listener.onPeerUnpair( unpair.getUuid() );
                }

                // Locate the peer.
                final Peer peer = PeerManager.get( unpair.getUuid() );
                if ( peer != null )
                {
                    // Sign that we're disconnected.
                    for( MSignConnectionListener listener : this.listeners )
                    {
                        listener.onPeerDisconnect( unpair.getUuid() );
                    }

                    peer.setConnected( false );
                }

                // Delete from our peer list, and stop timing it out.
                PeerManager.remove( peer );
                this.lastPingPerDevice.remove( unpair.getUuid() );
            }
            else if( object instanceof MSignException )
            {
                // Print the exceptional thing.
                final MSignException exception = (MSignException) object;
                MSignServerConnection.LOGGER.log( Level.WARNING, "Got exception from server: {0}, {1}", new Object[] { exception.getMessage(), exception.getStackTrace() } );
            }

            // And... let's just give everyone a copy of the messages received. :)
            for( MSignConnectionListener listener : this.listeners )
            {
                listener.onControlMessage( object );
            }
        }
        catch( IOException | ClassNotFoundException | GeneralSecurityException e )
        {
            MSignServerConnection.LOGGER.log( Level.WARNING, "Problem decoding message from server.", e );
        }
    }

    @Override
    public void onMessage( ByteBuffer bytes )
    {
        // Keep track of the last time we got a message.
        this.lastPing = System.currentTimeMillis();

        try
        {
            final byte[] buffer = bytes.array();

            // Endpoint UUID.
            final String endpoint = MSignServerConnection.bytesToUuid( buffer );

            if ( Boolean.parseBoolean( Configuration.get( "msign.timeout.enabled" ) ) )
            {
                this.lastPingPerDevice.put( endpoint, this.lastPing );
            }

            // If we don't know who we're from, we'll need to setup a secure relationship with them.
            if( !this.incomingCiphers.containsKey( endpoint ) )
            {
                // Read the shared key bytes.
                this.incomingCiphers.put( endpoint, this.readSharedKey( buffer ) );

                // Send the protocol version to the device. After this, they're able to
                // send device notifications.
                this.sendProtocolVersion( endpoint );
            }
            else
            {
                // We've got a shared key already, so let's use it to read the message.
                // Our first 128 bits is the UUID of who we're talking to.
                final Cipher cipher = this.incomingCiphers.get( endpoint );
                final byte[] update = cipher.update( buffer, 16, buffer.length - 16 );
                if( update != null )
                {
                    // It's down to the device manager to do what they want to do with the message.
                    DeviceManager.handleMessage( endpoint, Message.fromBytes( update ) );
                }
            }
        }
        catch( GeneralSecurityException e )
        {
            MSignServerConnection.LOGGER.log( Level.WARNING, "Problem decoding message from server.", e );
        }
    }

    @Override
    public void onWebsocketPing( WebSocket conn, Framedata f )
    {
        // Answer the server's ping.
        conn.sendFrame( new FramedataImpl1( Framedata.Opcode.PONG ) {
            @Override
            public void isValid() {}
        } );

        // This counts as a message from the server as well.
        this.lastPing = System.currentTimeMillis();
    }

    /**
     * Evaluates the timeout, closing connection to the server if it's been awhile.
     */
    void evaluateTimeout()
    {
        final long time = System.currentTimeMillis();

        // Evaluate connections to devices.
        if ( Boolean.parseBoolean( Configuration.get( "msign.timeout.enabled" ) ) )
        {
            final Iterator<Map.Entry<String, Long>> iterator = this.lastPingPerDevice.entrySet().iterator();
            while ( iterator.hasNext() )
            {
                final Map.Entry<String, Long> entry = iterator.next();
                if ( entry.getValue() > 0 && time - entry.getValue() > Long.parseLong( Configuration.get( "msign.timeout.duration" ) ) )
                {
                    // Show a little toast.
                    ToastTray.showToast( "Mobile Device Timeout", "Connection to device timed out to " + Objects.requireNonNull( PeerManager.get( entry.getKey() ) ).getLabel() + "." );

                    // Need to send an unpairing request.
                    this.sendUnpairRequest( entry.getKey() );

                    // Stop tracking this device.
                    iterator.remove();
                }
            }
        }

        // Server connection check.
        if ( this.lastPing > 0 && time - this.lastPing > MSignServerConnection.SERVER_TIMEOUT )
        {
            MSignServerConnection.LOGGER.log( Level.WARNING, "We haven't heard from the server in a long time, we're probably stealth disconnected, reconnecting." );
            this.close();
        }
    }

    @Override
    public void onClose( int code, String reason, boolean remote )
    {
        // Clear out the keys, they'll have to regain sync before communicating.
        this.incomingCiphers.clear();
        this.outgoingCiphers.clear();

        // Remove any endpoints.
        DeviceManager.removeAllEndpoints();

        // Notify the listeners the connection is now closed.
        for( MSignConnectionListener listener : this.listeners )
        {
            listener.onDisconnect();
        }
    }

    @Override
    public void onError( Exception e )
    {
        MSignServerConnection.LOGGER.log( Level.SEVERE, "There was a problem communicating with the mSign server.", e );
    }

    /**
     * Sends a message to a device.
     *
     * @param endpoint UUID of the endpoint.
     * @param message Message to be sent.
     */
    public void sendMessage( String endpoint, byte[] message )
    {
        final Cipher cipher = this.outgoingCiphers.get( endpoint );

        // Round the input buffer down to a whole number of blocks.
        int sizeBuffer = message.length / cipher.getBlockSize() * cipher.getBlockSize();

        // Add one more block for any remainder.
        if( message.length % cipher.getBlockSize() != 0 )
        {
            sizeBuffer += cipher.getBlockSize();
        }

        // Padded buffer.
        byte[] padded = new byte[sizeBuffer];
        System.arraycopy( message, 0, padded, 0, message.length );

        // Encrypt the bits.
        final byte[] encrypted = cipher.update( padded );
        final byte[] uuidBytes = MSignServerConnection.uuidToBytes( endpoint );

        // Allocate they underlying buffer for us to send to the server.
        final byte[] buffer = new byte[encrypted.length + uuidBytes.length];

        // Copy the endpoint UUID into the header.
        System.arraycopy( uuidBytes, 0, buffer, 0, uuidBytes.length );

        // Copy our message into the network buffer.
        System.arraycopy( encrypted, 0, buffer, uuidBytes.length, encrypted.length );

        // Finally, send the message.
        this.send( buffer );
    }

    /**
     * Sends the shared key for communication between both sides needed.
     *
     * @param endpoint UUID of the endpoint.
     * @param key Public key to encrypt with.
     */
    private void sendSharedKey( String endpoint, PublicKey key ) throws GeneralSecurityException
    {
        // Build a cipher that can encrypt with the key provided.
        final Cipher rsa = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
        rsa.init( Cipher.ENCRYPT_MODE, key );

        // Build the AES block and send it over.
        final SecureRandom rand = new SecureRandom();
        final byte[] aes = new byte[16];
        final byte[] iv = new byte[16];

        // Generate the key material.
        rand.nextBytes( aes );
        rand.nextBytes( iv );

        // Make a cipher for future communications.
        final Cipher aesCipher = Cipher.getInstance( "AES/CBC/NOPADDING" );
        aesCipher.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( aes, "AES" ), new IvParameterSpec( iv ) );
        this.outgoingCiphers.put( endpoint, aesCipher );

        // Turn the UUID into bytes.
        final byte[] uuidBytes = MSignServerConnection.uuidToBytes( endpoint );

        // Key followed by IV.
        final byte[] keyAndIv = new byte[aes.length + iv.length];

        // Pack the bytes.
        System.arraycopy( aes, 0, keyAndIv, 0, aes.length );
        System.arraycopy( iv, 0, keyAndIv, aes.length, iv.length );

        // Encrypt the buffer.
        final byte[] encrypted = rsa.doFinal( keyAndIv );

        // Allocate they underlying buffer for us to send to the server.
        final byte[] buffer = new byte[encrypted.length + uuidBytes.length];

        // Copy the endpoint UUID into the header.
        System.arraycopy( uuidBytes, 0, buffer, 0, uuidBytes.length );

        // Copy our message into the network buffer.
        System.arraycopy( encrypted, 0, buffer, uuidBytes.length, encrypted.length );

        // And put it on the wire.
        this.send( buffer );
    }

    /**
     * Sends the protocol version to the peer.
     *
     * @param uuid UUID of the peer.
     */
    private void sendProtocolVersion( String uuid )
    {
        // Send through the API.
        this.sendMessage( uuid, new ProtocolVersion( MSignDesktop.VERSION_MAJOR,MSignDesktop.VERSION_MINOR, MSignDesktop.VERSION_RELEASE, true ).getBytes() );
    }

    /**
     * Reads the shared key.
     *
     * @param buffer Data that comes from the network.
     * @return Cipher that can decode messages from this point.
     */
    private Cipher readSharedKey( byte[] buffer ) throws GeneralSecurityException
    {
        // Build a cipher that can decrypt with our private key.
        final Cipher rsa = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
        rsa.init( Cipher.DECRYPT_MODE, Configuration.getPrivateKey() );
        final byte[] decrypted = rsa.doFinal( buffer, 16, buffer.length - 16 );

        // Expect a 16-byte AES key followed by a 16-byte IV.
        if( decrypted.length != 32 )
        {
            throw new InvalidKeyException( "Decoded block doesn't contain AES key / IV." );
        }

        // Otherwise, take the input key, split into key and IV.
        final byte[] key = new byte[decrypted.length / 2];
        final byte[] iv = new byte[decrypted.length / 2];

        // Pack the bytes.
        System.arraycopy( decrypted, 0, key, 0, key.length );
        System.arraycopy( decrypted, key.length, iv, 0, iv.length );

        // Make a cipher for future communications.
        final Cipher cipher = Cipher.getInstance( "AES/CBC/NOPADDING" );
        cipher.init( Cipher.DECRYPT_MODE, new SecretKeySpec( key, "AES" ), new IvParameterSpec( iv ) );

        return cipher;
    }

    /**
     * Sends the connect request to the server.
     */
    void sendConnectRequest()
    {
        final Gson gson = Configuration.getGson();

        // Build the request.
        final ConnectRequest request = new ConnectRequest();

        // Put what we know into it.
        request.setUuid( Configuration.get( "msign.uuid" ) );
        request.setLabel( Configuration.get( "msign.label" ) );
        request.setPublicKey( Configuration.get( "msign.key.public" ) );
        request.setVersion( MSignDesktop.VERSION_MAJOR + "." + MSignDesktop.VERSION_MINOR + "." + MSignDesktop.VERSION_RELEASE );

        // Peer list.
        for ( Peer peer : PeerManager.getList() )
        {
            request.getPeerList().add( peer.getUuid() );
        }

        // Send the request.
        this.send( gson.toJson( request ) );
    }

    /**
     * Sends the request for a pairing code to the server.
     */
    void sendPairingCodeRequest()
    {
        // Prep work.
        final Gson gson = Configuration.getGson();

        // Send the request.
        this.send( gson.toJson( new GeneratePairingCodeRequest() ) );
    }

    /**
     * Sends an unpairing request.
     */
    void sendUnpairRequest( String uuid )
    {
        final Gson gson = Configuration.getGson();

        final PeerUnpairRequest unpair = new PeerUnpairRequest( uuid );

        // Send the request.
        this.send( gson.toJson( unpair ) );
    }

    /**
     * Dynamically inflates objects from text based on the _class parameter of the JSON.
     *
     * @param message Text being inflated to an object.
     * @return Returns the Java object represented by the text.
     */
    private static Object inflateObject( String message ) throws IOException, ClassNotFoundException
    {
        final Gson gson = Configuration.getGson();

        final Map map = gson.fromJson( message, new TypeToken<Map<String, Object>>(){}.getType() );

        // Pull the class name out of the map.
        final Object _class = map.get( "_class" );

        // Check to see if we have a class in the JSON payload.
        if( _class == null )
        {
            // No class, not a type we can inflate.
            throw new IOException( "Object doesn't contain class name, unknown type." );
        }

        if( !( _class instanceof String ) )
        {
            // Not a valid type to decode.
            throw new IOException( "Class name isn't a string." );
        }

        // We know it's a string, otherwise we wouldn't be in this block.
        Class dtoClass = Class.forName( "com.garrafen.msign.desktop.dto." + _class );

        // Inflate based on the class name.
        return gson.fromJson( message, dtoClass );
    }

    /**
     * Converts bytes to a UUID string.
     *
     * @param bytes UUID as a byte array.
     * @return String formatted as UUID.
     */
    private static String bytesToUuid( byte[] bytes )
    {
        final StringBuilder uuid = new StringBuilder( 36 );
        if( bytes.length < 16 ) return null;

        // We need 16 bytes.
        for( int i = 0; i < 16; i++ )
        {
            final String hex = Integer.toString( bytes[i] & 0xFF, 16 );
            if( hex.length() < 2 )
            {
                uuid.append( '0' );
            }
            uuid.append( hex );
        }

        uuid.insert( 8, '-' );
        uuid.insert( 13, '-' );
        uuid.insert( 18, '-' );
        uuid.insert( 23, '-' );

        return uuid.toString();
    }

    private static byte[] uuidToBytes( String uuid )
    {
        final byte[] buffer = new byte[16];
        final String string = uuid.replace( "-", "" );

        // Convert to bytes.
        for( int i = 0; i < string.length(); i += 2 )
        {
            final String val = string.substring( i, i + 2 );
            buffer[i / 2] = (byte) Integer.parseInt( val, 16 );
        }
        return buffer;
    }

    /**
     * Adds a listener for connection events.
     *
     * @param listener Listener to add.
     */
    void addListener( MSignConnectionListener listener )
    {
        this.listeners.add( listener );
    }
}
