package com.garrafen.msign.desktop;

import com.garrafen.autoupdater.DateSerializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

/**
 * The program's settings, kept in ~/.garrafen/msign.properties and written on each change.
 */
public final class Configuration
{
    // Instance of our logger.
    private final static Logger LOGGER = Logger.getLogger( Configuration.class.getName() );

    private final static Properties PROPERTIES = new Properties();

    private final static File FILE = new File( System.getProperty( "user.home" ), ".garrafen/msign.properties" );

    // The one Gson the classes share.
    private final static Gson GSON = new GsonBuilder().registerTypeAdapter( Date.class, new DateSerializer() ).create();

    static
    {
        if ( FILE.exists() )
        {
            try ( InputStream in = new FileInputStream( FILE ) )
            {
                PROPERTIES.load( in );
            }
            catch ( IOException e )
            {
                LOGGER.log( Level.WARNING, "Unable to load configuration.", e );
            }
        }

        // First run: who we are and our key pair.
        if ( PROPERTIES.getProperty( "msign.uuid" ) == null )
        {
            try
            {
                final KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
                generator.initialize( 2048 );
                final KeyPair pair = generator.generateKeyPair();
                PROPERTIES.setProperty( "msign.key.public", pemEncode( "PUBLIC KEY", pair.getPublic().getEncoded() ) );
                PROPERTIES.setProperty( "msign.key.private", pemEncode( "PRIVATE KEY", pair.getPrivate().getEncoded() ) );
                PROPERTIES.setProperty( "msign.label", InetAddress.getLocalHost().getHostName() );
            }
            catch ( GeneralSecurityException | IOException e )
            {
                LOGGER.log( Level.SEVERE, "Unable to create the configuration.", e );
            }
            set( "msign.uuid", UUID.randomUUID().toString() );
        }
    }

    private Configuration() {}

    /**
     * @param key Name of the setting.
     * @return Its value, null if unset.
     */
    public static String get( String key )
    {
        return PROPERTIES.getProperty( key );
    }

    /**
     * Changes a setting and saves the file.
     *
     * @param key Name of the setting.
     * @param value New value.
     */
    public static synchronized void set( String key, String value )
    {
        PROPERTIES.setProperty( key, value );
        FILE.getParentFile().mkdirs();
        try ( OutputStream out = new FileOutputStream( FILE ) )
        {
            PROPERTIES.store( out, "mSign desktop" );
        }
        catch ( IOException e )
        {
            LOGGER.log( Level.WARNING, "Unable to save configuration.", e );
        }
    }

    public static Gson getGson()
    {
        return GSON;
    }

    /**
     * Decodes a PEM block.
     *
     * @param pem A PUBLIC KEY or PRIVATE KEY (PKCS#8) block.
     * @return The PublicKey or PrivateKey it holds.
     */
    public static Key pemDecode( String pem ) throws GeneralSecurityException
    {
        final byte[] der = Base64.decodeBase64( pem.replaceAll( "-----[A-Z ]+-----", "" ) );
        final KeyFactory factory = KeyFactory.getInstance( "RSA" );
        if ( pem.startsWith( "-----BEGIN PUBLIC KEY-----" ) )
        {
            return factory.generatePublic( new X509EncodedKeySpec( der ) );
        }
        if ( pem.startsWith( "-----BEGIN PRIVATE KEY-----" ) )
        {
            return factory.generatePrivate( new PKCS8EncodedKeySpec( der ) );
        }
        throw new InvalidKeySpecException( "Not a PUBLIC KEY or PRIVATE KEY block." );
    }

    /**
     * @return Our private key.
     */
    public static PrivateKey getPrivateKey() throws GeneralSecurityException
    {
        return (PrivateKey) pemDecode( get( "msign.key.private" ) );
    }

    private static String pemEncode( String type, byte[] der )
    {
        final String body = new String( new Base64( 64, "\n".getBytes( StandardCharsets.US_ASCII ) ).encode( der ), StandardCharsets.US_ASCII );
        return "-----BEGIN " + type + "-----\n" + body + "-----END " + type + "-----\n";
    }
}
