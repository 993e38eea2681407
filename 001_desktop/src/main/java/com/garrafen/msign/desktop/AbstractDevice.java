package com.garrafen.msign.desktop;

import com.garrafen.msign.desktop.message.DeviceInformation;
import com.garrafen.msign.desktop.message.FeatureReport;
import com.garrafen.msign.desktop.message.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * A device that a peer offers: created from its DeviceInformation on a virtual bus, it takes
 * the peer's input reports and passes feature reports to the peer and back.
 */
public abstract class AbstractDevice
{
    /**
     * Receives the peer's answer to a feature report request.
     */
    public interface ReportCallback
    {
        void onReport( int type, byte[] report );
    }

    private final String endpoint;
    private final DeviceInformation devInfo;
    private final int busId;
    private final MSignServerConnection connection;

    // Requests waiting for the peer's answer, by report ID.
    private final Map<Integer, ReportCallback> pending = new HashMap<>();

    /**
     * Constructor.
     *
     * @param endpoint UUID of the endpoint.
     * @param devInfo Information describing the device.
     * @param busId Virtual bus identifier.
     * @param connection Connection the endpoint is reached through.
     */
    public AbstractDevice( String endpoint, DeviceInformation devInfo, int busId, MSignServerConnection connection )
    {
        this.endpoint = endpoint;
        this.devInfo = devInfo;
        this.busId = busId;
        this.connection = connection;
    }

    public int getBusId()
    {
        return this.busId;
    }

    public int getDevId()
    {
        return this.devInfo.getDeviceId();
    }

    public DeviceInformation getDevInfo()
    {
        return this.devInfo;
    }

    /**
     * Sends a feature report to the peer's device; the callback gets the peer's answer.
     */
    public void setFeatureReport( int reportId, byte[] data, ReportCallback callback )
    {
        this.request( Message.SET_FEATURE_REPORT, reportId, data, callback );
    }

    /**
     * Asks the peer's device for a feature report; the callback gets the report.
     */
    public void getFeatureReport( int reportId, byte[] data, ReportCallback callback )
    {
        this.request( Message.GET_FEATURE_REPORT, reportId, data, callback );
    }

    private void request( int type, int reportId, byte[] data, ReportCallback callback )
    {
        synchronized ( this.pending )
        {
            this.pending.put( reportId, callback );
        }
        this.connection.sendMessage( this.endpoint, new FeatureReport( type, this.getDevId(), data ).getBytes() );
    }

    /**
     * Hands the peer's answer to the request waiting for its report ID.
     *
     * @param reply The peer's answer.
     */
    public void onFeatureReport( FeatureReport reply )
    {
        final byte[] report = reply.getReport();
        final ReportCallback callback;
        synchronized ( this.pending )
        {
            callback = report.length > 0 ? this.pending.remove( report[0] & 0xFF ) : null;
        }
        if ( callback != null )
        {
            callback.onReport( reply.getType(), report );
        }
    }

    /**
     * Handles an input report from the endpoint.
     *
     * @param reportId ID of the report being sent.
     * @param data Data of the report, including the report ID.
     */
    public abstract void sendInputReport( int reportId, byte[] data );
}
