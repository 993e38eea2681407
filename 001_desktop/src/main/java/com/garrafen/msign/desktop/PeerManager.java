package com.garrafen.msign.desktop;

import com.google.gson.reflect.TypeToken;
import com.garrafen.msign.desktop.dto.Peer;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the interaction of peers.
 */
public class PeerManager
{
    /** List of peers. */
    private final static List<Peer> PEER_LIST = new ArrayList<>();

    static
    {
        // Load our peer list.
        final String json = Configuration.get( "msign.peerlist" );
        if ( json != null && !json.isEmpty() )
        {
            final List<Peer> peers = Configuration.getGson().fromJson( json, new TypeToken<List<Peer>>(){}.getType() );
            PeerManager.PEER_LIST.addAll( peers );
        }

        // Peers start out disconnected until they connect again.
        for ( Peer peer : PeerManager.PEER_LIST )
        {
            peer.setConnected( false );
        }
    }

    /**
     * Adds a peer to the list.
     * @param peer Peer to add.
     */
    public static void add( Peer peer )
    {
        // We should check to see if the peer is in the list before adding.
        if ( PeerManager.get( peer.getUuid() ) == null )
        {
            PeerManager.PEER_LIST.add( peer );
            PeerManager.save();
        }
    }

    /**
     * Removes a peer from the list.
     * @param peer Peer to remove.
     */
    public static void remove( Peer peer )
    {
        if ( peer == null )
        {
            return;
        }

        PeerManager.PEER_LIST.remove( peer );
        PeerManager.save();
    }

    /**
     * Gets a peer from the list.
     * @param uuid Peer to find.
     * @return Peer to find, null if not found.
     */
    public static Peer get( String uuid )
    {
        for ( Peer peer : PeerManager.PEER_LIST )
        {
            if ( peer.getUuid().equalsIgnoreCase( uuid ) )
            {
                return peer;
            }
        }

        return null;
    }

    /**
     * Saves the peer list to configuration.
     */
    public static void save()
    {
        Configuration.set( "msign.peerlist", Configuration.getGson().toJson( PeerManager.PEER_LIST ) );
    }

    /**
     * Gets the peer list.
     * @return Peer list.
     */
    public static List<Peer> getList()
    {
        return PeerManager.PEER_LIST;
    }
}
