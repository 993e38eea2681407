package com.garrafen.autoupdater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to save user-settable data as Properties between application runs.
 *
 */
public class UpdatePreferences {

    private static final Logger LOGGER = Logger.getLogger(UpdatePreferences.class.getName());
    /**
     * These fields are declared above the static block, so they are set before it reads them.
     */
    private static final Properties PREFERENCES = new Properties();
    private static final File PREFERENCES_FILE = getDefaultPreferencesFile();

    static {
        // Runs once when the class is loaded; if the file cannot be read, a warning is logged and
        // all properties start unset.
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(PREFERENCES_FILE));
            PREFERENCES.load(in);
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Unable to load preferences file.", ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
    }
    
    
    /**
     * Get the value of a property. Chances are, for your use, the key
     * should always be something consistent
     * @param key The name of the property
     * @return The value, or null if the property isn't set
     */
    public static String getProperty(String key) {
        return PREFERENCES.getProperty(key);
    }
    
    /**
     * Change a property and save it automatically
     * @param key The name of the property
     * @param value The value to set
     */
    public static void setProperty(String key, String value) {
        // Properties rejects a null key or value. Every change rewrites the whole file at once.
        PREFERENCES.setProperty(key, value);
        writePreferences();
    }
    
    private static void writePreferences() {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(PREFERENCES_FILE));
            // A failed save is only logged, and the new value still stays in memory for this run.
            PREFERENCES.store(out, "");
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Unable to save preferences file.", ex);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                }
            }
        }
    }
    
    private static File getDefaultPreferencesFile() {
        File dir = getPreferencesDirectory();
        File file = new File(dir.getAbsolutePath() + "/autoupdate.properties");
        // Makes an empty file on first use so the load at class start has a file to read.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Problem identifying the default preferences directory: ", ex);
                // The file is still returned: reading and saving it then fail with a logged warning, and
                // the preferences are kept in memory for this run.
                return file;
            }
        }
        return file;
    }
    
    private static File getPreferencesDirectory() {
        File prefDir;
        // Windows keeps settings under %APPDATA%\Garrafen, or under the home folder when APPDATA
        // is unset; other systems use ~/.garrafen.
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null) {
                File dataDir = new File(appData);
                prefDir = new File(dataDir.getAbsolutePath() + "/Garrafen");
            } else {
                File homeDir = new File(System.getProperty("user.home"));
                prefDir = new File(homeDir.getAbsolutePath() + "/Garrafen");
            }
        } else {
            File homeDir = new File(System.getProperty("user.home"));
            prefDir = new File(homeDir.getAbsolutePath() + "/.garrafen");
        }

        if (!prefDir.exists()) {
            // mkdir makes only the last folder, so the parent must already exist.
            prefDir.mkdir();
        }

        return prefDir;
    
    }
 
}
