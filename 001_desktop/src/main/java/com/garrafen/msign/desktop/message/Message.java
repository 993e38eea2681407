package com.garrafen.msign.desktop.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A message exchanged with a peer once the keys are set: byte 0 is its type, byte 1 the device
 * it is about, then its fields in big-endian order, strings and reports prefixed by their length.
 */
public abstract class Message
{
    public final static int PROTOCOL_VERSION = 1;
    public final static int DEVICE_INFORMATION = 2;
    public final static int INPUT_REPORT = 3;
    public final static int GET_FEATURE_REPORT = 4;
    public final static int SET_FEATURE_REPORT = 5;

    private final int type;
    private final int deviceId;

    protected Message( int type, int deviceId )
    {
        this.type = type;
        this.deviceId = deviceId;
    }

    public int getType()
    {
        return this.type;
    }

    public int getDeviceId()
    {
        return this.deviceId;
    }

    /**
     * @return The message as it goes on the wire, before encryption.
     */
    public byte[] getBytes()
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try ( DataOutputStream out = new DataOutputStream( bytes ) )
        {
            out.writeByte( this.type );
            out.writeByte( this.deviceId );
            this.write( out );
        }
        catch ( IOException e )
        {
            throw new UncheckedIOException( e );
        }
        return bytes.toByteArray();
    }

    protected abstract void write( DataOutputStream out ) throws IOException;

    /**
     * Reads a message; anything after its last field (such as the cipher's zero padding) is ignored.
     *
     * @param bytes Decrypted message.
     * @return The message, or null if it is of no known type or cut short.
     */
    public static Message fromBytes( byte[] bytes )
    {
        try ( DataInputStream in = new DataInputStream( new ByteArrayInputStream( bytes ) ) )
        {
            final int type = in.readUnsignedByte();
            final int deviceId = in.readUnsignedByte();
            switch ( type )
            {
                case PROTOCOL_VERSION:
                    return new ProtocolVersion( in.readInt(), in.readInt(), in.readInt(), in.readBoolean() );
                case DEVICE_INFORMATION:
                    return new DeviceInformation( deviceId, in.readInt(), in.readInt(), in.readUTF(), in.readUTF() );
                case INPUT_REPORT:
                    return new InputReport( deviceId, Message.readReport( in ) );
                case GET_FEATURE_REPORT:
                case SET_FEATURE_REPORT:
                    return new FeatureReport( type, deviceId, Message.readReport( in ) );
                default:
                    return null;
            }
        }
        catch ( IOException e )
        {
            return null;
        }
    }

    private static byte[] readReport( DataInputStream in ) throws IOException
    {
        final byte[] report = new byte[in.readUnsignedShort()];
        in.readFully( report );
        return report;
    }

    protected static void writeReport( DataOutputStream out, byte[] report ) throws IOException
    {
        out.writeShort( report.length );
        out.write( report );
    }
}
