package com.garrafen.msign.desktop.toaster;

import java.awt.TrayIcon;
import java.util.logging.Logger;

/**
 * Shows short notices on the program's tray icon.
 */
public final class ToastTray
{
    // Instance of our logger.
    private final static Logger LOGGER = Logger.getLogger( ToastTray.class.getName() );

    private static TrayIcon trayIcon;

    private ToastTray() {}

    /**
     * @param trayIcon The program's tray icon, which shows the notices from now on.
     */
    public static void setTrayIcon( TrayIcon trayIcon )
    {
        ToastTray.trayIcon = trayIcon;
    }

    /**
     * Shows a notice on the tray icon, or logs it when there is no tray icon.
     *
     * @param title Title of the notice.
     * @param message Text of the notice.
     */
    public static void showToast( String title, String message )
    {
        if ( ToastTray.trayIcon != null )
        {
            ToastTray.trayIcon.displayMessage( title, message, TrayIcon.MessageType.INFO );
        }
        else
        {
            ToastTray.LOGGER.info( title + ": " + message );
        }
    }
}
