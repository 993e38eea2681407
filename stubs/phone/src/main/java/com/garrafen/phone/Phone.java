package com.garrafen.phone;

import com.garrafen.msign.desktop.dto.ConnectRequest;
import com.garrafen.msign.desktop.dto.PeerConnected;
import com.garrafen.msign.desktop.message.DeviceInformation;
import com.garrafen.msign.desktop.message.FeatureReport;
import com.garrafen.msign.desktop.message.InputReport;
import com.garrafen.msign.desktop.message.Message;
import com.garrafen.msign.desktop.message.ProtocolVersion;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Stand-in for a phone running the mSign app. It connects to the relay server, pairs with the
 * code a desktop shows, exchanges keys with that desktop, prints the protocol version it gets,
 * offers a keyboard and types a text through input reports (report 7). It answers feature
 * report requests with the report it last holds for that report ID.
 * Usage: Phone SERVER_URI CODE TEXT, with - for CODE once paired. Its identity is kept in
 * ~/.garrafen/phone.identity.
 */
public class Phone extends WebSocketClient
{
    private final String uuid;

    private final String label;

    private final KeyPair keys;

    private final Gson gson = new Gson();

    // The desktop we are paired with, and the ciphers each way.
    private String desktop;
    private Cipher outgoing;
    private Cipher incoming;

    // Feature reports held by report ID.
    private final Map<Integer, byte[]> featureReports = new HashMap<>();

    // Every control message and decrypted message received, in order.
    public final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

    public Phone( URI server, String label, String uuid, KeyPair keys )
    {
        super( server );
        this.label = label;
        this.uuid = uuid;
        this.keys = keys;
    }

    public static void main( String[] args ) throws Exception
    {
        // The phone keeps who it is across runs, so that it returns as the same peer.
        final File identity = new File( System.getProperty( "user.home" ), ".garrafen/phone.identity" );
        String uuid = UUID.randomUUID().toString();
        KeyPair keys = Phone.newKeys();
        if ( identity.exists() )
        {
            try ( ObjectInputStream in = new ObjectInputStream( new FileInputStream( identity ) ) )
            {
                uuid = in.readUTF();
                keys = (KeyPair) in.readObject();
            }
        }
        else
        {
            identity.getParentFile().mkdirs();
            try ( ObjectOutputStream out = new ObjectOutputStream( new FileOutputStream( identity ) ) )
            {
                out.writeUTF( uuid );
                out.writeObject( keys );
            }
        }

        final Phone phone = new Phone( new URI( args[0] ), "Phone stand-in", uuid, keys );
        phone.connectBlocking();
        phone.register();
        if ( !"-".equals( args[1] ) )
        {
            phone.pair( args[1] );
        }
        final ProtocolVersion version = phone.await( ProtocolVersion.class );
        System.out.println( "Desktop protocol version: " + version );
        phone.sendMessage( new DeviceInformation( 1, 0x1234, 0x0001, "Phone stand-in", "Keyboard" ) );
        phone.type( args.length > 2 ? args[2] : "" );
        System.out.println( "Typed; stop this program to disconnect." );
    }

    public static KeyPair newKeys() throws GeneralSecurityException
    {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
        generator.initialize( 2048 );
        return generator.generateKeyPair();
    }

    /**
     * Waits for a message of the given type, dropping the ones before it.
     */
    public <T> T await( Class<T> type ) throws InterruptedException
    {
        final long end = System.currentTimeMillis() + 10000;
        while ( System.currentTimeMillis() < end )
        {
            final Object next = this.received.poll( end - System.currentTimeMillis(), TimeUnit.MILLISECONDS );
            if ( type.isInstance( next ) )
            {
                return type.cast( next );
            }
        }
        throw new IllegalStateException( "No " + type.getSimpleName() + " received." );
    }

    @Override
    public void onOpen( ServerHandshake handshake ) {}

    /**
     * Tells the server who we are.
     */
    public void register()
    {
        final ConnectRequest request = new ConnectRequest();
        request.setUuid( this.uuid );
        request.setLabel( this.label );
        request.setVersion( "1.0.0" );
        request.setPublicKey( "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString( this.keys.getPublic().getEncoded() ) + "\n-----END PUBLIC KEY-----\n" );
        this.send( this.gson.toJson( request ) );
    }

    /**
     * Sends the pairing code the desktop shows.
     */
    public void pair( String code )
    {
        final JsonObject request = new JsonObject();
        request.addProperty( "_class", "PeerPairRequest" );
        request.addProperty( "code", code );
        this.send( request.toString() );
    }

    @Override
    public void onMessage( String message )
    {
        try
        {
            final JsonObject json = new JsonParser().parse( message ).getAsJsonObject();
            final Object object = this.gson.fromJson( json, Class.forName( "com.garrafen.msign.desktop.dto." + json.get( "_class" ).getAsString() ) );
            if ( object instanceof PeerConnected )
            {
                // Send our AES key and IV to the desktop, encrypted with its public key.
                final PeerConnected connected = (PeerConnected) object;
                final String pem = connected.getPublicKey().replaceAll( "-----[A-Z ]+-----", "" );
                final PublicKey key = KeyFactory.getInstance( "RSA" ).generatePublic( new X509EncodedKeySpec( Base64.getMimeDecoder().decode( pem ) ) );
                final byte[] secret = new byte[32];
                new SecureRandom().nextBytes( secret );
                final Cipher rsa = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
                rsa.init( Cipher.ENCRYPT_MODE, key );
                synchronized ( this )
                {
                    this.desktop = connected.getUuid();
                    this.incoming = null;
                    this.outgoing = Phone.aes( Cipher.ENCRYPT_MODE, secret );
                    this.sendFrame( rsa.doFinal( secret ) );
                }
            }
            this.received.add( object );
        }
        catch ( ClassNotFoundException | GeneralSecurityException e )
        {
            this.received.add( e );
        }
    }

    @Override
    public synchronized void onMessage( ByteBuffer bytes )
    {
        final byte[] frame = new byte[bytes.remaining()];
        bytes.get( frame );
        try
        {
            if ( this.incoming == null )
            {
                final Cipher rsa = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
                rsa.init( Cipher.DECRYPT_MODE, this.keys.getPrivate() );
                this.incoming = Phone.aes( Cipher.DECRYPT_MODE, rsa.doFinal( frame, 16, frame.length - 16 ) );
                return;
            }
            final Message message = Message.fromBytes( this.incoming.update( frame, 16, frame.length - 16 ) );
            if ( message instanceof FeatureReport )
            {
                // Answer with the same type: a set stores the report, a get returns the one held.
                final FeatureReport request = (FeatureReport) message;
                final int id = request.getReport()[0] & 0xFF;
                if ( request.getType() == Message.SET_FEATURE_REPORT )
                {
                    this.featureReports.put( id, request.getReport() );
                }
                final byte[] report = this.featureReports.getOrDefault( id, request.getReport() );
                this.sendMessage( new FeatureReport( request.getType(), request.getDeviceId(), report ) );
            }
            this.received.add( message );
        }
        catch ( GeneralSecurityException e )
        {
            this.received.add( e );
        }
    }

    /**
     * Sends a message to the desktop, encrypted and zero-padded to whole blocks.
     */
    public synchronized void sendMessage( Message message )
    {
        final byte[] bytes = message.getBytes();
        final byte[] padded = new byte[( bytes.length + 15 ) / 16 * 16];
        System.arraycopy( bytes, 0, padded, 0, bytes.length );
        this.sendFrame( this.outgoing.update( padded ) );
    }

    /**
     * Types a text on the desktop through keyboard input reports: the letters, digits,
     * punctuation and white space of a US keyboard, in the order of their HID usage IDs.
     */
    public void type( String text )
    {
        final String plain = "abcdefghijklmnopqrstuvwxyz1234567890\n\u001b\b\t -=[]\\#;'`,./";
        final String shifted = "ABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$%^&*()";
        for ( char c : text.toCharArray() )
        {
            final int index = plain.indexOf( c ) >= 0 ? plain.indexOf( c ) : shifted.indexOf( c );
            if ( index >= 0 )
            {
                final int modifier = plain.indexOf( c ) >= 0 ? 0 : 0x02;
                this.sendMessage( new InputReport( 1, new byte[] { 7, (byte) modifier, (byte) ( 0x04 + index ), 0 } ) );
            }
        }
    }

    private void sendFrame( byte[] data )
    {
        final String hex = this.desktop.replace( "-", "" );
        final byte[] frame = new byte[16 + data.length];
        for ( int i = 0; i < 16; i++ )
        {
            frame[i] = (byte) Integer.parseInt( hex.substring( i * 2, i * 2 + 2 ), 16 );
        }
        System.arraycopy( data, 0, frame, 16, data.length );
        this.send( frame );
    }

    private static Cipher aes( int mode, byte[] secret ) throws GeneralSecurityException
    {
        final Cipher cipher = Cipher.getInstance( "AES/CBC/NoPadding" );
        cipher.init( mode, new SecretKeySpec( secret, 0, 16, "AES" ), new IvParameterSpec( secret, 16, 16 ) );
        return cipher;
    }

    @Override
    public void onClose( int code, String reason, boolean remote ) {}

    @Override
    public void onError( Exception e )
    {
        e.printStackTrace();
    }
}
