package com.garrafen.msign.desktop;

import com.garrafen.autoupdater.AutoUpdater;
import com.garrafen.msign.desktop.toaster.ToastTray;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Base64;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

/**
 * The mSign desktop program: stays connected to the mSign server and sits in the system tray.
 */
public final class MSignDesktop
{
    // Version of the program, sent to the server and to peers.
    public final static int VERSION_MAJOR = 1;
    public final static int VERSION_MINOR = 0;
    public final static int VERSION_RELEASE = 0;

    // Instance of our logger.
    private final static Logger LOGGER = Logger.getLogger( MSignDesktop.class.getName() );

    private MSignDesktop() {}

    public static void main( String[] args ) throws IOException, URISyntaxException
    {
        final OptionParser parser = new OptionParser();
        final OptionSpec<String> server = parser.accepts( "server", "URI of the mSign server." ).withRequiredArg().defaultsTo( "ws://localhost:8025" );
        final OptionSpec<String> updateService = parser.accepts( "update-service", "URL of the release service." ).withRequiredArg().defaultsTo( "http://localhost:8080" );
        final OptionSet options = parser.parse( args );

        // Log to a file as well as the console.
        final File log = new File( System.getProperty( "user.home" ), ".garrafen/msign.log" );
        log.getParentFile().mkdirs();
        final FileHandler handler = new FileHandler( log.getPath(), true );
        handler.setFormatter( new SimpleFormatter() );
        Logger.getLogger( "" ).addHandler( handler );

        final AutoUpdater updater = MSignDesktop.createUpdater( options.valueOf( updateService ), log );
        final MSignServerConnection connection = MSignDesktop.start( new URI( options.valueOf( server ) ) );
        MSignDesktop.showTrayIcon( MSignDesktop.createMenu( connection, updater ) );

        // Check for updates off the socket's thread.
        new Thread( () -> MSignDesktop.checkForUpdates( updater ), "Update check" ).start();
    }

    /**
     * Connects to the server; every second the connection's timeouts are checked, and a closed
     * connection is opened again.
     *
     * @param server URI of the server.
     * @return The connection.
     */
    static MSignServerConnection start( URI server )
    {
        final MSignServerConnection connection = new MSignServerConnection( server );
        connection.addListener( new DesktopConnectionListener( connection ) );
        connection.connect();

        new Timer( "Connection check" ).schedule( new TimerTask()
        {
            @Override
            public void run()
            {
                connection.evaluateTimeout();
                if ( connection.isClosed() )
                {
                    connection.reconnect();
                }
            }
        }, 1000, 1000 );
        return connection;
    }

    /**
     * Builds the updater from the autoupdate.properties resource.
     *
     * @param serviceUrl URL of the release service.
     * @param log The program's log file.
     */
    static AutoUpdater createUpdater( String serviceUrl, File log ) throws IOException
    {
        final Properties properties = new Properties();
        try ( InputStream in = MSignDesktop.class.getResourceAsStream( "autoupdate.properties" ) )
        {
            properties.load( in );
        }
        properties.setProperty( "version.major", Integer.toString( MSignDesktop.VERSION_MAJOR ) );
        properties.setProperty( "version.minor", Integer.toString( MSignDesktop.VERSION_MINOR ) );
        properties.setProperty( "version.release", Integer.toString( MSignDesktop.VERSION_RELEASE ) );
        properties.setProperty( "service.url", serviceUrl );
        properties.setProperty( "project.log", log.getPath() );
        return new AutoUpdater( properties );
    }

    /**
     * The tray icon's menu: Pair Device, About and Exit.
     */
    static PopupMenu createMenu( MSignServerConnection connection, AutoUpdater updater )
    {
        final PopupMenu menu = new PopupMenu();
        final MenuItem pair = new MenuItem( "Pair Device" );
        pair.addActionListener( e -> connection.sendPairingCodeRequest() );
        final MenuItem about = new MenuItem( "About" );
        about.addActionListener( e -> SwingUtilities.invokeLater( updater::showAboutDialog ) );
        final MenuItem exit = new MenuItem( "Exit" );
        exit.addActionListener( e -> System.exit( 0 ) );
        menu.add( pair );
        menu.add( about );
        menu.addSeparator();
        menu.add( exit );
        return menu;
    }

    private static void showTrayIcon( PopupMenu menu ) throws IOException
    {
        if ( !SystemTray.isSupported() )
        {
            MSignDesktop.LOGGER.warning( "No system tray here; notices go to the log." );
            return;
        }

        final Properties properties = new Properties();
        try ( InputStream in = MSignDesktop.class.getResourceAsStream( "autoupdate.properties" ) )
        {
            properties.load( in );
        }
        final TrayIcon icon = new TrayIcon( ImageIO.read( new ByteArrayInputStream( Base64.getDecoder().decode( properties.getProperty( "project.icon" ) ) ) ), "mSign Desktop", menu );
        icon.setImageAutoSize( true );
        try
        {
            SystemTray.getSystemTray().add( icon );
            ToastTray.setTrayIcon( icon );
        }
        catch ( AWTException e )
        {
            MSignDesktop.LOGGER.log( Level.WARNING, "Unable to add the tray icon.", e );
        }
    }

    private static void checkForUpdates( AutoUpdater updater )
    {
        try
        {
            if ( updater.shouldCheckForUpdates() && updater.checkForUpdates() && updater.shouldShowUpdateDialog() )
            {
                SwingUtilities.invokeLater( () -> updater.showUpdateDialog( null ) );
            }
        }
        catch ( IOException e )
        {
            MSignDesktop.LOGGER.log( Level.WARNING, "Unable to check for updates.", e );
        }
    }
}
