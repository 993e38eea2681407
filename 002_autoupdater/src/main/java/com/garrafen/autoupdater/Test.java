/*
 * Sets the platform look and feel, reads a license file fully into memory as Base64 text, and
 * packs it with fixed product, version and bundled-library entries into one Properties object.
 * That object is handed to AutoUpdater, whose about dialog is then opened. Look-and-feel failures
 * are only logged, and the current look and feel stays in place. A missing or unreadable license
 * file ends main with an IOException before any window is built.
 */
package com.garrafen.autoupdater;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * A manual harness that builds the properties an installed product would supply and opens the
 * updater's about dialog. It reads the license file named by -Dlicense.file and uses the service
 * named by -Dservice.url, with the defaults below.
 */
public class Test
{
    /**
     * The arguments are ignored. All inputs come from system properties and the literals below.
     */
    public static void main(String args[]) throws IOException, ParseException
    {
        try
        {
            // The look and feel is set before any Swing component exists, so the dialog created at
            // the end uses the platform style. Each of the four checked failures is logged at
            // SEVERE and startup carries on.
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
        }
        catch(ClassNotFoundException ex)
        {
            Logger.getLogger(Test.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch(InstantiationException ex)
        {
            Logger.getLogger(Test.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch(IllegalAccessException ex)
        {
            Logger.getLogger(Test.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch(UnsupportedLookAndFeelException ex)
        {
            Logger.getLogger(Test.class.getName()).log(Level.SEVERE, null, ex);
        }

        // in starts as null so the finally block can tell whether the file was ever opened.
        InputStream in = null;
        String license;
        try
        {
            in = new FileInputStream(System.getProperty("license.file", "C:\\Projects\\signandsave\\libraries\\license\\license.rtf"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 only at end of stream, so the loop copies every chunk of up to 4096
            // bytes, and a zero-length read writes nothing. A 10000-byte file could arrive as
            // chunks of 4096, 4096 and 1808.
            while ((len = in.read(buffer)) >= 0)
                out.write(buffer, 0, len);
            // Base64 keeps arbitrary bytes intact as property text. Every 3 input bytes become 4
            // characters, rounded up, so a 10000-byte file gives 13336 characters.
            license = Base64.getEncoder().encodeToString(out.toByteArray());
        }
        finally
        {
            // Close errors are swallowed so they cannot replace an exception thrown by the read.
            // If the read fails, license is never assigned, but the exception leaves main before
            // license is used.
            if (in != null) try { in.close(); } catch (IOException e2) {}
        }

        // The keys set here make up the whole configuration handed to the updater. A second
        // setProperty on the same key would replace the first value.
        Properties currentProperties = new Properties();
        currentProperties.setProperty("service.url", System.getProperty("service.url", "https://services.vendor.example/releases"));
        currentProperties.setProperty("project.name", "scriptouch-signandsave");
        // The icon is held as an inline encoded string, in the same text form as the license, so
        // no image file is needed at run time.
        currentProperties.setProperty("project.icon", "iVBORw0KGgoAAAANSUhEUgAAAIAAAACACAYAAADDPmHLAAAA7klEQVR42u3SMQ0AAAzDsPIn3dGoNB8mECVtw18iGEAEA2AADIABMAAGwAAYAANgAAyAATAABsAAGAADYAAMgAEwAAbAABgAA2AADIABMAAGwAAYAANgAAyAATAABsAAGAADYAAMgAEwAAbAABgAA2AADIABMAAGwAAYAANgAAyAATAABsAAGAADYAAMgAEwAAbAABgAA2AADIABMAAGwAAYAANgAAyAARDBACIYAANgAAyAATAABsAAGAADYAAMgAEwAAbAABgAA2AADIABMAAGwAAYAANgAAyAATAABsAAGAADYAAMgAEwAAZgxAEnkksyPuCsEAAAAABJRU5ErkJggg==");
        currentProperties.setProperty("project.license", license);
        // An empty log value is still set, so the key exists but is blank.
        currentProperties.setProperty("project.log", "");
        currentProperties.setProperty("restart.command", "C:\\Program Files (x86)\\Garrafen Corporation\\ScripTouch Sign and Save\\SignAndSave.exe");
        currentProperties.setProperty("artifact.name", "scriptouch-signandsave-windows.exe");
        currentProperties.setProperty("friendly.name", "ScripTouch Sign and Save");
        currentProperties.setProperty("friendly.description", "Allows you to sign and save signatures into common applications using your ScripTouch signature digitizer.");
        // The version is split into three string parts. Joined in major, minor, release order,
        // they read 3.2.13.
        currentProperties.setProperty("version.major", "3");
        currentProperties.setProperty("version.minor", "2");
        currentProperties.setProperty("version.release", "13");
        currentProperties.setProperty("version.date", "2014-09-19 09:30:42-0400");
        // Bundled libraries are numbered from 0, with five keys each: name, version, website,
        // license and description. Indices 0 through 6 are all filled with no gaps.
        currentProperties.setProperty("library.0.name", "Garrafen ProScript Java Library");
        currentProperties.setProperty("library.0.version", "1.0.0");
        currentProperties.setProperty("library.0.website", "http://vendor.example");
        currentProperties.setProperty("library.0.license", "Proprietary");
        currentProperties.setProperty("library.0.description", "Allows communication with ProScript ScripTouch Signature digitizers from Java.");
        currentProperties.setProperty("library.1.name", "Garrafen EasyScript Java Library");
        currentProperties.setProperty("library.1.version", "1.0.0");
        currentProperties.setProperty("library.1.website", "http://vendor.example");
        currentProperties.setProperty("library.1.license", "Proprietary");
        currentProperties.setProperty("library.1.description", "Allows communication with EasyScript ScripTouch Signature digitizers from Java.");
        currentProperties.setProperty("library.2.name", "Java Advanced Imaging API");
        currentProperties.setProperty("library.2.version", "1.1.3");
        currentProperties.setProperty("library.2.website", "http://oracle.com");
        currentProperties.setProperty("library.2.license", "Oracle BCLA for Java SE");
        currentProperties.setProperty("library.2.description", "Allows ScripTouch Sign and Save to output TIFF files.");
        currentProperties.setProperty("library.3.name", "joptsimple");
        currentProperties.setProperty("library.3.version", "4.5");
        currentProperties.setProperty("library.3.website", "https://pholser.github.io/jopt-simple/");
        currentProperties.setProperty("library.3.license", "MIT License");
        currentProperties.setProperty("library.3.description", "Allows ScripTouch Sign and Save to parse command line options.");
        currentProperties.setProperty("library.4.name", "Google Gson");
        currentProperties.setProperty("library.4.version", "2.6.2");
        currentProperties.setProperty("library.4.website", "https://github.com/google/gson");
        currentProperties.setProperty("library.4.license", "Apache 2.0 License");
        currentProperties.setProperty("library.4.description", "Allows ScripTouch Sign and Save to understand JSON.");
        currentProperties.setProperty("library.5.name", "Launch4j");
        currentProperties.setProperty("library.5.version", "3.9");
        currentProperties.setProperty("library.5.website", "http://launch4j.sourceforge.net/");
        currentProperties.setProperty("library.5.license", "MIT License");
        currentProperties.setProperty("library.5.description", "Launches ScripTouch Sign and Save on Windows.");
        currentProperties.setProperty("library.6.name", "One-JAR");
        currentProperties.setProperty("library.6.version", "0.97");
        currentProperties.setProperty("library.6.website", "http://one-jar.sourceforge.net/");
        currentProperties.setProperty("library.6.license", "BSD License");
        currentProperties.setProperty("library.6.description", "Bundles ScripTouch Sign and Save into one archive.");

        // Every entry is set before construction, so the updater gets the complete set, including
        // the encoded license, from the start.
        AutoUpdater updater = new AutoUpdater(currentProperties);
        updater.showAboutDialog();
    }
}
