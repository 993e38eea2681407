package com.garrafen.msign.keyboard;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Types keys on this computer from HID keyboard usage IDs.
 */
public final class SyntheticKeyboard
{
    // Instance of our logger.
    private final static Logger LOGGER = Logger.getLogger( SyntheticKeyboard.class.getName() );

    // Key codes by HID keyboard usage ID.
    private final static Map<Integer, Integer> KEYS = new HashMap<>();

    private static Robot robot;

    static
    {
        for ( int i = 0; i < 26; i++ )
        {
            KEYS.put( 0x04 + i, KeyEvent.VK_A + i );
        }
        for ( int i = 0; i < 9; i++ )
        {
            KEYS.put( 0x1E + i, KeyEvent.VK_1 + i );
        }
        final int[] others = { 0x27, KeyEvent.VK_0, 0x28, KeyEvent.VK_ENTER, 0x29, KeyEvent.VK_ESCAPE, 0x2A, KeyEvent.VK_BACK_SPACE,
                0x2B, KeyEvent.VK_TAB, 0x2C, KeyEvent.VK_SPACE, 0x2D, KeyEvent.VK_MINUS, 0x2E, KeyEvent.VK_EQUALS,
                0x2F, KeyEvent.VK_OPEN_BRACKET, 0x30, KeyEvent.VK_CLOSE_BRACKET, 0x31, KeyEvent.VK_BACK_SLASH,
                0x33, KeyEvent.VK_SEMICOLON, 0x34, KeyEvent.VK_QUOTE, 0x35, KeyEvent.VK_BACK_QUOTE,
                0x36, KeyEvent.VK_COMMA, 0x37, KeyEvent.VK_PERIOD, 0x38, KeyEvent.VK_SLASH };
        for ( int i = 0; i < others.length; i += 2 )
        {
            KEYS.put( others[i], others[i + 1] );
        }
    }

    private SyntheticKeyboard() {}

    /**
     * Presses or releases keys.
     *
     * @param usages HID keyboard usage IDs of the keys.
     * @param press True to press the keys, false to release them.
     * @param shift True to hold Shift while the keys are down.
     */
    public static synchronized void send( short[] usages, boolean press, boolean shift )
    {
        try
        {
            if ( SyntheticKeyboard.robot == null )
            {
                SyntheticKeyboard.robot = new Robot();
            }
        }
        catch ( AWTException | RuntimeException e )
        {
            SyntheticKeyboard.LOGGER.log( Level.WARNING, "Unable to type keys.", e );
            return;
        }

        if ( press && shift )
        {
            SyntheticKeyboard.robot.keyPress( KeyEvent.VK_SHIFT );
        }
        for ( short usage : usages )
        {
            final Integer key = SyntheticKeyboard.KEYS.get( (int) usage );
            if ( key == null )
            {
                SyntheticKeyboard.LOGGER.log( Level.INFO, "No key for usage {0}.", usage );
            }
            else if ( press )
            {
                SyntheticKeyboard.robot.keyPress( key );
            }
            else
            {
                SyntheticKeyboard.robot.keyRelease( key );
            }
        }
        if ( !press && shift )
        {
            SyntheticKeyboard.robot.keyRelease( KeyEvent.VK_SHIFT );
        }
    }
}
