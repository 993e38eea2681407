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
 * updater's about dialog. It needs the license file at the fixed path below.
 */
public class Test
{
    /**
     * IOException comes from reading the license file, which is neither caught nor retried.
     */
    public static void main(String args[]) throws IOException, ParseException
    {
        try
        {
            // This runs before any Swing component is created, so the dialog opened later uses the
            // platform look and feel. If setting it fails, the error is only logged and Swing
            // keeps its default look and feel.
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
        }
        catch(ClassNotFoundException ex)
        {
            // All four catches do the same thing: log at SEVERE with no message, then continue.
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

        // Starts as null so the finally block closes the stream only if the FileInputStream
        // constructor succeeded. If the file is missing, that constructor throws and main ends.
        InputStream in = null;
        // Java only treats this as assigned after the try block completes normally, so it is never
        // used unset below.
        String license;
        try
        {
            in = new FileInputStream("C:\\Projects\\signandsave\\libraries\\license\\license.rtf");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 only at end of stream, so the test is >= 0 rather than > 0. A
            // zero-length read writes nothing and the loop simply reads again.
            while ((len = in.read(buffer)) >= 0)
                out.write(buffer, 0, len);
            // The RTF bytes are Base64-encoded because Properties values are strings. Every 3
            // input bytes become 4 characters, so a 3000-byte file gives a 4000-character value.
            license = Base64.getEncoder().encodeToString(out.toByteArray());
        }
        finally
        {
            // Close failures are swallowed so they cannot replace an exception thrown while
            // reading. A read failure still leaves main before any property is set.
            if (in != null) try { in.close(); } catch (IOException e2) {}
        }

        Properties currentProperties = new Properties();
        currentProperties.setProperty("service.url", "https://services.vendor.example/releases");
        currentProperties.setProperty("project.name", "scriptouch-signandsave");
        // The icon is stored as a Base64 string, like the license, because every property value
        // here must be text.
        currentProperties.setProperty("project.icon", "iVBORw0KGgoAAAANSUhEUgAAAIAAAACACAYAAADDPmHLAAAABmJLR0QA/wD/AP+gvaeTAAAACXBIWXMAAAKYAAACmAE200ffAAAAB3RJTUUH3gENEzQMhxaEZwAACtRJREFUeNrtnV1sHFcVx//nzszurFM7brxO7O0mdVIX85EUwUPTEqhaxIeE1IIq9aEICYFaiUp9olCoqr4gISFEeeCpPIAQKhQQIHioQKRCKk1LU3BoWpImLYkTp+x4nS9/z8zOzD08ZMZsNmt7193Z7NrnJ418Z3bm7p17/nPuuWfGO4AgCIIgCIIgCIIgCIIgCIIgCIIgCIIgCIIgCIIgCN0Ktbiuvrg822HnqQD0AmAAc2L2/2O2uJN3xuW5uLM7BStuWyQCuNZorRbAzhZ7llYJfSeA4ma398jIiJ2WACju4GIHCsCK21XYzNYvFov9APrz+Xxv2kNAp3oAb7Maf8+ePVt9399VqVQ8wzDmu0UA9grb/SZjjCQGcNfRBiM+vhYNoNINxt+1a9eNQRDcHre3VC6Xl9KKAVo1BJgAjsQGq7e8UzXjaLS+9QwBnwBwcYU2eACe7nTjFwqFMa3155h5wDCMoFQqvVN98bTFA9x1113fBlBSSh1h5lx8ZdvVZSJaXvc876ZyufyR5Hjmay72WwYGBp7u6+ub0FozESU7MAAk68lnrusOTE9Pf5iIvJtvvvnrWutr9q+tQ2vNjuPcu7S0tLX2y+P2kFLqy6OjoyeTzUm91XVVtyUMw2hyctIzTfNQPp+/MDU1tdu27RnbtmeOHTvWUm9SLBZvIqLPAhgG4DLz2cHBwcOTk5O6JXmA/fv3f94wjG1a6xuDIBiZnZ19gIiGDMNAJpOZ7+npmSKiXgA3AsjKhAvwff/M1NTUCIAHtdavKqUm8vn8Py3L2uc4DgP4VqlU+lGhUHi1r6/vjS1btmw9f/785SAIDjqO87vh4eEvATjrOM5L9eofGhoaVErdYRjGncy8HYBHRHMA/nzu3LlD8bD13vIA+Xy+17Ksx6Mo+mYURdlY8ejv76/erTcMw14x+dVEUZQUP6iUqhfv7C0Wi3drrfcbhhECOKC1nieiQrFYvKi1/gGAo8Vi8RlmNohomJlHlFJFrXWBiBQAj5k9Ilpg5jeiKPplqVS60KpEkJHJZI4C2F2pVHwxaXOEYZgUn1phl4e11g/X2X6v1vpeAFBKvQ/A74kIAHwicmODuwAWAZwC8EfLsl44ffr0mhnZZgUQMfMviOjxIAjEouv3ACUi8ph5T80u5wFcAjBWs30GQBnALQAWAByO3fkEEb3FzMe01m8NDw+fGh8fb8owTQ8BjuM8tWPHjp8GQXAQwHZcybELzQngsSiKXlVKTdTs8sNSqfS9QqHANUHnrx3H+VqhUDgRRdEhx3EeqVd/qVRa13Sracrl8kS5XB5N6shmsw8R0W3M/IhSCtls9reWZc3ncrkzSqltzPxpAIMA3gawHPnXlO0OTCA1QvXsgVfbxswVANNENK+1dg3D+FMURacsy3oNwBwRvRjv+2ClUrmYyWQWlFJzSqlSbOD3t7rxrerwvwLYCuCj8fprscu6L56LHoii6PVyuby4WiWjo6NZrbXtOM5e3/cPrZrZsaz7BgcHX1ZKsVKK4/GRAWBmZoYBoFKp2IuLi8/HQvsQgADA60T0ZqFQeNQ0TQYA0zQ5m80yANi2zQAwPj7OAL4L4PFVmnEWwMhm92wZAHcDuL9K8Z+Jt6030TSEK3fueJVlXwP13BC346H4mEvx+scbbMc31mjDeLcbj+JU5/0A9tTzCLlcbr9SqkhEOk5saAA6TnBoZjZ839+ZdEpVEgS5XO4UEUXrnDNvj6Kov27GSakF27bXHPCiKMrFbbvGbff09Lyzpm9nNjzP28nMmXofZzKZKdM059/zGMKsAChmVtXl+K9Ruy0Mw8OVSuV0vYkGgL8DeLkZAfwEwFdX2iGXy0EpBaUUiGh5qV6v/SyeogiNCwBaa2itGyrHw9tqVX4RwHONpm8fFBNsOB5odEcVB0jCxqKnGQEImxgRgAhAEAEImxYzrYqJCL2967tNEAQBXNcV63SrAAzDwMGDBzE2Nrau48MwxJNPPolnn31WLNSNQ8Dw8PCy8acuuTj57iymLruYWaggjDS0Zlycv/I4wbwb4PDJC5i65KJ82cXJd+fgOA7uuecesU63eoDaTOD5WR9ByCACzpQX0JuzsHvoBvztzTIsQ2FbbxZHJy4jYyrs2r4FO4d34vjx42Kdbo4BFhcXEQQBzpQWcFN/Fm7FwxbbwO17enBhroI3/jOF0bwJf34aZyfmcEPOAivCW+c1BnJ7q++dC90mgOnpaXieh4GBAdzRf+39nME8MDZyxSMsLeVx2z4LWmsQEZgZtm2LB+hmAfi+jwMHDuDWW29d1/FLS0s4ceKEWKebh4D5+XkcOXJEengzzgIEEYAgAhBEAIIIQNiEswBmhpUxpXfXIKgEuPLvfBtQAM+/8hwyliVWXqWPfvbjX+Hnz/xmY+YBTMOAYRpi6VUEoDrg6WmJASQIFEQAgghAEAEIIgBBBCCIAAQRgCACEEQAgghAEAEIIgBBBCCIAAQRgLDBSO2JIB3/rp1QH2aAO+DViqkJ4IlHvwNS4mBWY/L0u90jgNr39lSv135GRPjHK0evWhe6eAhg5lWNWOelTnU/b4cQRGwtFkBi/NU8QDNeJG0DteM7NpLYzEZOsrZTmfkqAdQTyPUWQTsM1KpzSfqztl87QgC+7yObza5q8JW8xEYxUNrnUmv4WkFUf66Uqn75VPoC0FrDdV3Ytg3DMK464aS8XtXWCx43ozdYyeD1+tX3/ZZ6iYZnAZ7nwbIsWPG/e1Vf9a1qUJpXbCeLbTXDJ2WtNXy/9W/qayoPEAQBoiiCbdt1PcFmHL9bIbZ6xq8u+76f2q+mNZ0I0lpjaWkJlmUhm812pYE6TWy1Rk+WKIpS/8ncdWcCgyBAGIawbRumaXatCDpBbLVXfxRF8H2/pcFeywWQNNx13WVvkOa4mvbc+3qKrVoAnuet9T6gzhFAtTcIggC5XC41b7BRAsV658DM8H0fnud1Xh6gGVzXhWEYyOVyqV5NGylQTGKq6/XTuC2/XKMowsLCArLZ7PKUUQLF+vV6nofr/RLu1Py17/uoVCqwbRsqxdvC3egNwjDsmBdimGl3muu6iF8onfqw0OneIOmPTnpQxgTg4cqbu1MjSScnQkjbQJ02Y0iCvDaO816jOxoAtgG4sx2tYmaEYQitNUzTTD3iTbP+Ru7gVU/r2hjdhwCeAHCyUQH8BcA5AB8AMNBuIRiGkaqx2nWLtTZ/nwR4bZ7WHQTwFQAvNHpAtR9TAL4A4LHYI7T1aYdMJgOlVKrjY5oxQtL2Nl/tibv/A4DvA/hX032ywvY8gE8C+FS87G7X2RiGAcuylt+Y3ckiSGY3yU2yNqFjQ78QL4eaGfMbFUAtuwF8DMA+AHvjv7va4RWIKNXObVYQRLT8UEYbcvUhgLcB/BvAm/HyEoBLLTv/93BsXyyGvQDGABQADAEYjpe+VhrJNE0opZbvkrVTCEmcorVGGIat9EwM4CIAp2r5L4DjsbFPAEj1xkCa43xPlRiqhVG7bbDZdlQLQmvdMkEQEYioFQYPAJRrDOsAmKpZL8f7Xjc64bFWE8COKmFsBZCNF7uRslJqq2EYA0TUS0Q98XaLmQ1mVsxMSXCplAIRMRFpIopiA/jM7DLzbBAEJQBuPK768bJW2au5ki/GV7cgCIIgCIIgCIIgCIIgCIIgCIIgCIIgCIIgCIIgCEJb+B/2hezlAJKK9gAAAABJRU5ErkJggg==");
        currentProperties.setProperty("project.license", license);
        currentProperties.setProperty("project.log", "");
        currentProperties.setProperty("restart.command", "C:\\Program Files (x86)\\Garrafen Corporation\\ScripTouch Sign and Save\\SignAndSave.exe");
        currentProperties.setProperty("artifact.name", "scriptouch-signandsave-windows.exe");
        currentProperties.setProperty("friendly.name", "ScripTouch Sign and Save");
        currentProperties.setProperty("friendly.description", "Allows you to sign and save signatures into common applications using your ScripTouch signature digitizer.");
        // The version is split into separate string keys for major, minor and release. Together
        // they read 3.2.13.
        currentProperties.setProperty("version.major", "3");
        currentProperties.setProperty("version.minor", "2");
        currentProperties.setProperty("version.release", "13");
        // The timestamp carries its own UTC offset, -0400, after the seconds.
        currentProperties.setProperty("version.date", "2014-09-19 09:30:42-0400");
        // Each bundled library is described by five keys sharing the index in library.N. Indices
        // here run from 0 to 6 with no gaps. A new entry would use index 7 and all five suffixes.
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

        // Every key is set before the properties are handed over, and main does not change
        // currentProperties afterwards.
        AutoUpdater updater = new AutoUpdater(currentProperties);
        updater.showAboutDialog();
    }
}
