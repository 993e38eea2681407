package com.garrafen.autoupdater;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garrafen.autoupdater.dto.Project;
import com.garrafen.autoupdater.dto.Release;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.text.BadLocationException;

public class AutoUpdater {

    private static final int VERSION_MAJOR = 1;
    private static final int VERSION_MINOR = 0;
    private static final int VERSION_RELEASE = 41;
    
    private static final int TIMEOUT  = 15000;

    private final String    serviceUrl;
    private final String    projectName;
    private final String    friendlyName;
    private final String    description;
    private final String    artifactName;
    private final Date      date;
    private final Version   version;
    private final String    userAgent;
    private final BufferedImage icon;
    private final byte[]    license;
    private final File      logFile;
    private final String    restartCommand;
    
    private final List<LibraryInfo> libraries = new ArrayList<>();
    
    private Proxy           proxy;
    
    private Project         project;
    
    public AutoUpdater(Properties properties) throws IOException {
        this(properties, Proxy.NO_PROXY);
    }

    static {
        /*
         * Find or create the unique ID for this user. This is a random UUID that is sent
         * with each update request.
         */
        String updateId = UpdatePreferences.getProperty("autoupdate.id");
        if(updateId == null) {
            UpdatePreferences.setProperty("autoupdate.id", UUID.randomUUID().toString());
        }
    }
    
    /**
     * Create an autoupdater with the given configuration properties
     *
     * @param properties The properties used to configure this autoupdater
     * @param proxy The proxy used to connect to the update service
     * @throws IOException if there is a problem reading the properties or converting them into valid options.
     */
    public AutoUpdater(Properties properties, Proxy proxy) throws IOException {
        serviceUrl = properties.getProperty("service.url");
        projectName = properties.getProperty("project.name");
        artifactName = properties.getProperty("artifact.name");
        friendlyName = properties.getProperty("friendly.name");
        description = properties.getProperty("friendly.description");
        this.proxy  = proxy;

        int versionMajor = Integer.parseInt(properties.getProperty("version.major"));
        int versionMinor = Integer.parseInt(properties.getProperty("version.minor"));
        int versionRelease = Integer.parseInt(properties.getProperty("version.release"));

        if(System.getenv("GARRAFEN_AUTOUPDATE_FORCE") != null) {
            versionMajor = 0;
            versionMinor = 0;
            versionRelease = 0;
        }
        
        version = new Version(versionMajor, versionMinor, versionRelease);

        try(ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(properties.getProperty("project.icon")))) {
            icon = ImageIO.read(in);
        }
        
        license = Base64.getDecoder().decode(properties.getProperty("project.license"));
        logFile = new File(properties.getProperty("project.log"));
        restartCommand = properties.getProperty("restart.command");
        
        for(int idx = 0; properties.getProperty("library." + idx + ".name") != null; idx++) {
            libraries.add(new LibraryInfo(properties, idx));
        }
        
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        try {
            date = fmt.parse(properties.getProperty("version.date"));
        } catch(ParseException e) {
            throw new IOException(e);
        }
        
        userAgent = "GarrafenAutoUpdater/" + VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_RELEASE 
                + " (" + projectName + "/" + artifactName + "/" + versionMajor + "." + versionMinor + "." + versionRelease
                + "; " + System.getProperty("os.name") + "; " + System.getProperty("os.version") + "; " + System.getProperty("os.arch")
                + "; " + System.getProperty("java.vendor") + "; " + System.getProperty("java.version")
                + "; " + UpdatePreferences.getProperty("autoupdate.id") + ")";
    }

    /**
     * Returns true if and only if the updater should check for updates.
     * This does not signal whether there are updates or not, only that
     * the interval has elapsed and it is time to perform the work of
     * checking for updates.
     *
     * @return True if and only if the updater should check for updates.
     */
    public boolean shouldCheckForUpdates() {
        if(isAdministrativelyDisabled()){
            return false;
        }
        
        Date nextCheck = getNextCheckTime();
        if(nextCheck == null) {
            return true;
        }

        return new Date().after(nextCheck);
    }
    
    /**
     * Returns true if and only if a file named "updater.disable" exists in the working directory.
     * @return True if the updater should not connect to the server.
     */
    private boolean isAdministrativelyDisabled() {
        File location = new File("updater.disable");
        return location.exists();
    }
    
    /**
     * Checks the service for the list of available updates. The updater
     * will rember the last version available and this value doesn't need
     * to be stored manually.
     *
     * @return True if there are updates available.
     */
    public boolean checkForUpdates() throws IOException {
        project = getUpgradeInformation();
        filterProject(project);

        if(!project.getReleases().isEmpty()) {
            Release latest = project.getReleases().get(0);
            UpdatePreferences.setProperty(getKey("latestseen"), new Version(latest.getVersionMajor(), latest.getVersionMinor(), latest.getVersionRelease()).toString());
        }

        // This is a simple date for display to the user, recorded whether or not an update was found
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        UpdatePreferences.setProperty(getKey("lastcheck"), fmt.format(new Date()));
        
        return !project.getReleases().isEmpty();
    }

    // Skip this version of the update
    public void skipVersion(Version version) {
        UpdatePreferences.setProperty(getKey("skipversion"), version != null ? version.toString() : null);
    }

    // Returns true if a newer version than the skipped version exists
    public boolean shouldShowUpdateDialog() {
        String skipVersionString = UpdatePreferences.getProperty(getKey("skipversion"));
        if(skipVersionString == null) {
            return true;
        }

        Version skipVersion = new Version(skipVersionString);
        Version latest = getLatestVersion();

        return latest.after(skipVersion);
    }

    // Gets the latest version (determined by a previous check or from the metadata server)
    public Version getLatestVersion() {
        if(project != null && !project.getReleases().isEmpty()) {
            Release release = project.getReleases().get(0);
            return new Version(release.getVersionMajor(), release.getVersionMinor(), release.getVersionRelease());
        }

        String latestSeen = UpdatePreferences.getProperty(getKey("latestseen"));
        if(latestSeen != null) {
            return new Version(latestSeen);
        }

        return null;
    }

    // Gets the date that the latest version of software was released
    public Date getLatestVersionDate() {
        if(project != null && !project.getReleases().isEmpty()) {
            Release release = project.getReleases().get(0);
            return release.getDate();
        }
        return null;
    }

    public void showUpdateDialog(final UpdateCloseListener listener) {
        if(project.getReleases().isEmpty()) {
            return;
        }
        
        // Get the latest version from the project (the project was already filtered)
        Release latest = project.getReleases().get(0);

        // The URL needs to be built manually so it can be opened in a browser context
        String artifactUrl = serviceUrl + "/" + project.getName() + "/" + latest.getFiles().get(0).getName();
        final UpdateAvailableDialog dialog = new UpdateAvailableDialog(this, artifactUrl, friendlyName, version, date, getLatestVersion(), latest.getDate(), project.getReleases());
        dialog.setVisible(true);
        dialog.addWindowListener(new WindowListener() {
            @Override
            public void windowOpened(WindowEvent e) { }

            @Override
            public void windowClosing(WindowEvent e) { }

            @Override
            public void windowClosed(WindowEvent e) {
                if(listener != null) {
                    listener.updateClosed();
                }
            }

            @Override
            public void windowIconified(WindowEvent e) { }

            @Override
            public void windowDeiconified(WindowEvent e) { }

            @Override
            public void windowActivated(WindowEvent e) { }

            @Override
            public void windowDeactivated(WindowEvent e) { }
        });
    }
    
    /**
     * Sets the next time that the client should check for updates 
     * @param nextCheck The next time to check.
     */
    public void setNextCheckTime(Date nextCheck) {
        String key = getKey("nextcheck");
        if(nextCheck != null) {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            UpdatePreferences.setProperty(key, fmt.format(nextCheck));
        } else {
            UpdatePreferences.setProperty(key, "null");
        }
    }
    
    public void setNeverCheck() {
        UpdatePreferences.setProperty(getKey("nextcheck"), "never");
    }
    
    public boolean isNeverCheck() {
        return "never".equalsIgnoreCase(UpdatePreferences.getProperty(getKey("nextcheck")));
    }
    
    /**
     * Gets the date to display next to the "Next Check" label
     * @return The date to display next to the "Next Check" label
     */
    public String getNextCheckLabel() {
        Date next = getNextCheckTime();
        if(next == null) {
            return "Next Launch";
        } else if("never".equalsIgnoreCase(UpdatePreferences.getProperty(getKey("nextcheck")))) {
            return "Never";
        }
        
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return fmt.format(next);
    }
    
    /**
     * Gets the version to display next to the "Last Seen" label.
     * @return The version to display next to the "Last Seen" label.
     */
    public String getLastSeenLabel() {
        return UpdatePreferences.getProperty(getKey("latestseen"));
    }
    
    /**
     * Gets the last time the updater checked for updates
     * @return The last time the updater checked for updates
     */
    public String getLastCheckLabel() {
        return UpdatePreferences.getProperty(getKey("lastcheck"));
    }
    
    /**
     * Shows an about dialog describing the system information
     */
    public void showAboutDialog() {
        try {
            AboutFrame frame = new AboutFrame(this, friendlyName, version, date, description, icon, license);
            for(LibraryInfo library: libraries) {
                frame.addLibrary(library);
            }
            frame.setVisible(true);
        } catch (IOException | BadLocationException ex) {
            Logger.getLogger(AutoUpdater.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Gets the next time to check for updates.
     *
     * @return The next time to check for updates.
     */
    private Date getNextCheckTime() {
        String key = getKey("nextcheck");

        String checkDate = UpdatePreferences.getProperty(key);
        if (checkDate == null || "null".equalsIgnoreCase(checkDate)) {
            return null;
        } else if("never".equalsIgnoreCase(checkDate)) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.YEAR, 100);
            
            return c.getTime();
        } else {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                return fmt.parse(checkDate);
            } catch (ParseException ex) {
                return null;
            }
        }
    }

    // Removes releases that we don't care about. This could include
    //  incorrect versions, incorrect file names, etc.
    private void filterProject(Project p) {
        for(int i = p.getReleases().size() - 1; i >= 0; --i) {
            Release r = p.getReleases().get(i);

            Version rVersion = new Version(r.getVersionMajor(), r.getVersionMinor(), r.getVersionRelease());
            if(version.compare(rVersion) >= 0) {
                p.getReleases().remove(r);
            } else {
                // For each release, only keep releases that have our file name
                for(int j = r.getFiles().size() - 1; j >= 0; --j) {
                    com.garrafen.autoupdater.dto.File f = r.getFiles().get(j);

                    if(!f.getPath().equals(artifactName)) {
                        r.getFiles().remove(f);
                    }
                }

                if(r.getFiles().isEmpty()) {
                    p.getReleases().remove(r);
                }
            }
        }
    }

    // Returns the project from the service.
    private Project getUpgradeInformation() throws IOException {
        URL url = new URL(serviceUrl + "/" + projectName);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.addRequestProperty("User-Agent", userAgent);

        try(BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            return getGson().fromJson(reader, Project.class);
        }
    }

    private Gson getGson() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new DateSerializer());
        builder.setPrettyPrinting();
        builder.serializeNulls();
        return builder.create();
    }

    private String getKey(String key) {
        return "autoupdate." + projectName + "." + artifactName + "." + key;
    }

    public File getLogFile() {
        return logFile;
    }

    public String getRestartCommand() {
        return restartCommand;
    }
}
