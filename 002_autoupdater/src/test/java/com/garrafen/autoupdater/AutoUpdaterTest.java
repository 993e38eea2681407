/*
 * Runs the updater against a release service serving JSON project files and one package from a
 * temporary folder, with each AutoUpdater built from a Properties set that describes installed
 * version 1.5.0. Setup writes five projects holding the same releases, so each test that records
 * preferences under its project's name keeps its own keys. Windows are found by polling
 * Window.getWindows and searching component trees, and every window is disposed after each test.
 * The tests cover check scheduling, picking a release by artifact and version, skipping a version,
 * the update, reminder, download and about windows, the install scripts and where preferences are
 * stored.
 */
package com.garrafen.autoupdater;

import static org.junit.jupiter.api.Assertions.*;

import com.garrafen.errorreporter.ErrorReporter;
import com.garrafen.stubs.ReleaseService;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The updater against the release service stand-in serving a folder.
 */
public class AutoUpdaterTest {

    @TempDir
    static File folder;
    static HttpServer service;

    @BeforeAll
    static void serve() throws IOException {
        service = ReleaseService.start(0, folder);
        // Each test that records preferences reads its own project, so their keys don't meet.
        for (String project : new String[] {"app", "skip", "window", "install", "about"}) {
            // Newest first: 2.1.0 carries app.deb, 2.0.5 only app.rpm, and 1.0.0 app.deb again;
            // only the 2.1.0 package exists on disk.
            Files.writeString(new File(folder, project + ".json").toPath(), "{\"name\":\"" + project + "\",\"releases\":["
                    + release(2, 1, 0, "app-2.1.0.deb", "app.deb", "critical")
                    + "," + release(2, 0, 5, "app-2.0.5.rpm", "app.rpm", "low")
                    + "," + release(1, 0, 0, "app-1.0.0.deb", "app.deb", "low") + "]}");
        }
        Files.writeString(new File(folder, "app-2.1.0.deb").toPath(), "package");
    }

    static String release(int major, int minor, int rel, String name, String path, String urgency) {
        // The Java text "\\n" becomes a JSON newline escape, and "<two>" checks that the notes are
        // escaped once shown as HTML.
        return "{\"versionMajor\":" + major + ",\"versionMinor\":" + minor + ",\"versionRelease\":" + rel
                + ",\"date\":\"2026-12-01 10:00:00\",\"urgency\":\"" + urgency + "\",\"notes\":\"Line one\\nLine <two>\""
                + ",\"files\":[{\"name\":\"" + name + "\",\"path\":\"" + path + "\"}]}";
    }

    @AfterAll
    static void stop() {
        service.stop(0);
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Runs on the event thread; it keeps a window left by a failing test from being found by
        // window() in the next one.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    /**
     * Describes installed version 1.5.0 with an icon read from the resource next to AutoUpdater
     * and a base64 RTF licence; the library list has no index 2, so index 3 is never read.
     */
    static AutoUpdater updater(String project, String artifact) throws IOException {
        Properties p = new Properties();
        p.setProperty("service.url", "http://localhost:" + service.getAddress().getPort());
        p.setProperty("project.name", project);
        p.setProperty("artifact.name", artifact);
        p.setProperty("friendly.name", "App");
        p.setProperty("friendly.description", "An app.");
        p.setProperty("version.major", "1");
        p.setProperty("version.minor", "5");
        p.setProperty("version.release", "0");
        p.setProperty("version.date", "2026-01-02 03:04:05+0000");
        try (InputStream in = AutoUpdater.class.getResourceAsStream("icon.png")) {
            p.setProperty("project.icon", Base64.getEncoder().encodeToString(in.readAllBytes()));
        }
        p.setProperty("project.license", Base64.getEncoder().encodeToString("{\\rtf1\\ansi Licence text\\par}".getBytes()));
        p.setProperty("project.log", new File(folder, "app.log").getPath());
        p.setProperty("restart.command", "/usr/bin/app");
        p.setProperty("library.0.name", "gson");
        p.setProperty("library.1.name", "jopt");
        p.setProperty("library.3.name", "not read: index 2 is missing");
        return new AutoUpdater(p);
    }

    /**
     * Depth-first, in component order: it returns the first match or null when there is none.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /**
     * Polls up to 100 times, 100 ms apart, for a showing window of the type and returns the first
     * one found.
     */
    static <T extends Window> T window(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No window " + type.getSimpleName());
    }

    /**
     * Matches the dialog by its exact title, which also finds the JOptionPane dialogs.
     */
    static JDialog message(String title) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No dialog " + title);
    }

    @Test
    void buildsFromPropertiesAndRejectsBadDate() throws Exception {
        assertNotNull(updater("built", "app.deb"));

        Properties bad = new Properties();
        bad.setProperty("version.major", "1");
        bad.setProperty("version.minor", "0");
        bad.setProperty("version.release", "0");
        bad.setProperty("project.icon", "");
        bad.setProperty("project.license", "");
        bad.setProperty("project.log", "x.log");
        bad.setProperty("version.date", "yesterday");
        // A version date that can't be parsed makes the constructor throw IOException.
        assertThrows(IOException.class, () -> new AutoUpdater(bad));
    }

    @Test
    void checksWhenDueButNotWhenNeverOrDisabled() throws Exception {
        AutoUpdater updater = updater("schedule", "app.deb");
        assertTrue(updater.shouldCheckForUpdates());
        // "Next Launch" is shown while no check time is set.
        assertEquals("Next Launch", updater.getNextCheckLabel());

        updater.setNextCheckTime(new java.util.Date(System.currentTimeMillis() + 3_600_000));
        assertFalse(updater.shouldCheckForUpdates());
        updater.setNextCheckTime(new java.util.Date(System.currentTimeMillis() - 3_600_000));
        assertTrue(updater.shouldCheckForUpdates());

        updater.setNeverCheck();
        assertFalse(updater.shouldCheckForUpdates());
        assertEquals("Never", updater.getNextCheckLabel());

        // A null time clears the never setting too, since the check becomes due again once the
        // disable file is gone.
        updater.setNextCheckTime(null);
        File disable = new File("updater.disable");
        // The file is made in the working directory and blocks checks while it exists; it is
        // deleted in finally so later tests can check again.
        assertTrue(disable.createNewFile());
        try {
            assertFalse(updater.shouldCheckForUpdates());
        } finally {
            disable.delete();
        }
        assertTrue(updater.shouldCheckForUpdates());
    }

    @Test
    void checkKeepsOnlyNewerReleasesWithTheArtifact() throws Exception {
        AutoUpdater updater = updater("app", "app.deb");
        // True means a release newer than 1.5.0 carrying the artifact was found: for app.deb that
        // is 2.1.0.
        assertTrue(updater.checkForUpdates());
        // 2.0.5 carries only app.rpm and 1.0.0 is older than 1.5.0.
        assertEquals("2.1.0", updater.getLatestVersion().toString());
        assertEquals("2.1.0", updater.getLastSeenLabel());
        assertNotNull(updater.getLastCheckLabel());
        assertNotNull(updater.getLatestVersionDate());

        AutoUpdater rpm = updater("app", "app.rpm");
        assertTrue(rpm.checkForUpdates());
        // 2.1.0 carries no app.rpm, so the newest release with it is 2.0.5.
        assertEquals("2.0.5", rpm.getLatestVersion().toString());

        assertFalse(updater("app", "app.msi").checkForUpdates());
        // No file exists for the project "missing", and the failed fetch comes out as IOException.
        assertThrows(IOException.class, () -> updater("missing", "app.deb").checkForUpdates());
    }

    @Test
    void skippedVersionHidesTheDialogUntilANewerOne() throws Exception {
        AutoUpdater updater = updater("skip", "app.deb");
        updater.checkForUpdates();
        assertTrue(updater.shouldShowUpdateDialog());
        updater.skipVersion(new Version("2.1.0"));
        assertFalse(updater.shouldShowUpdateDialog());
        updater.skipVersion(new Version(2, 0, 9));
        // The latest version, 2.1.0, is newer than the skipped 2.0.9, so the dialog is due again.
        assertTrue(updater.shouldShowUpdateDialog());
    }

    @Test
    void versionOrderComparesMajorThenMinorThenRelease() {
        assertTrue(new Version(2, 0, 0).after(new Version(1, 9, 9)));
        // The parts are compared as numbers, so 10 beats 9 where comparing text would not.
        assertTrue(new Version("1.10.0").after(new Version("1.9.12")));
        assertTrue(new Version(1, 2, 3).compare(new Version(1, 2, 4)) < 0);
        // The string form is trimmed before it is split.
        assertEquals(0, new Version(" 1.2.3 ").compare(new Version(1, 2, 3)));
        assertFalse(new Version(1, 2, 3).after(new Version(1, 2, 3)));
    }

    @Test
    void updateWindowShowsNotesAndItsButtonsAct() throws Exception {
        AutoUpdater updater = updater("window", "app.deb");
        updater.checkForUpdates();
        AtomicBoolean closed = new AtomicBoolean();
        SwingUtilities.invokeAndWait(() -> updater.showUpdateDialog(() -> closed.set(true)));
        UpdateAvailableDialog dialog = window(UpdateAvailableDialog.class);
        String notes = find(dialog, JEditorPane.class, e -> true).getText();
        // The notes pane holds HTML: it carries this color value, and the release's "<two>"
        // arrives escaped.
        assertTrue(notes.contains("#fe1e00"), notes);
        assertTrue(notes.contains("Line &lt;two&gt;"), notes);
        // The installed version's date is matched only by a prefix because its time carries a zone
        // offset and may show as a neighbouring day in the local zone.
        assertNotNull(find(dialog, JLabel.class, l -> l.getText().contains("1.5.0 (2026-01-0") && l.getText().contains("2.1.0 (2026-12-01)")));

        SwingUtilities.invokeAndWait(() -> button(dialog, "Skip this version").doClick());
        // An empty task waits for events queued by the click, so the close listener has run before
        // the check.
        SwingUtilities.invokeAndWait(() -> { });
        // The skipped version is stored under a key made from the project and artifact names.
        assertEquals("2.1.0", UpdatePreferences.getProperty("autoupdate.window.app.deb.skipversion"));
        assertTrue(closed.get());

        SwingUtilities.invokeAndWait(() -> updater.showUpdateDialog(null));
        UpdateAvailableDialog again = window(UpdateAvailableDialog.class);
        // invokeLater leaves the test thread free to poll for the reminder window while the click
        // is still being handled.
        SwingUtilities.invokeLater(() -> button(again, "Remind me later").doClick());
        RemindMeLaterDialog remind = window(RemindMeLaterDialog.class);
        SwingUtilities.invokeAndWait(() -> button(remind, "Never").doClick());
        assertTrue(updater.isNeverCheck());
        SwingUtilities.invokeAndWait(() -> { });
        // Choosing Never must also close the update window.
        assertFalse(again.isDisplayable());
    }

    @Test
    void downloadChecksTheHashAndNamesTheFile() throws Exception {
        AutoUpdater updater = updater("app", "app.deb");
        String base = "http://localhost:" + service.getAddress().getPort() + "/app/";
        DownloadDialog[] dialog = new DownloadDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            // A modal dialog's setVisible returns only once the dialog closes, so when
            // invokeAndWait returns the download is over.
            dialog[0] = new DownloadDialog(null, true, base + "app-2.1.0.deb");
            dialog[0].setVisible(true);
        });
        assertTrue(dialog[0].isSuccess(), String.valueOf(dialog[0].getError()));
        assertEquals("app-2.1.0.deb", dialog[0].getInstallFile().getName());
        assertEquals("package", Files.readString(dialog[0].getInstallFile().toPath()));

        // A .deb gets a shell script that takes the package path as its argument, so both can be
        // checked in the command.
        String[] cmd = new PackageInstallerMaker(dialog[0].getInstallFile(), updater.getRestartCommand()).createInstaller();
        assertEquals("/bin/sh", cmd[0]);
        assertEquals(dialog[0].getInstallFile().getAbsolutePath(), cmd[2]);
        String script = Files.readString(new File(cmd[1]).toPath());
        assertTrue(script.contains("/usr/bin/pkexec /usr/bin/dpkg -i \"$1\""), script);
        assertTrue(script.contains("\"/usr/bin/app\" &"), script);
    }

    @Test
    void wrongHashOrFailedDownloadShowsTheError() throws Exception {
        HttpServer liar = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        liar.createContext("/", ex -> {
            if (!ex.getRequestURI().getPath().endsWith("unnamed.deb")) {
                // Every response claims the hash "00", and all but unnamed.deb name a file with a
                // directory part.
                ex.getResponseHeaders().add("Content-disposition", "attachment; filename=\"../evil.deb\"; size=4");
            }
            ex.getResponseHeaders().add("x-garrafen-file-sha512", "00");
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("data".getBytes());
            ex.close();
        });
        liar.start();
        try {
            DownloadDialog[] dialog = new DownloadDialog[1];
            SwingUtilities.invokeAndWait(() -> {
                dialog[0] = new DownloadDialog(null, true, "http://localhost:" + liar.getAddress().getPort() + "/app/evil.deb");
                dialog[0].setVisible(true);
            });
            assertFalse(dialog[0].isSuccess());
            assertTrue(dialog[0].getError().getMessage().contains("Hash"));
            // Only the last part of the named path is kept for the file name.
            assertEquals("evil.deb", dialog[0].getInstallFile().getName());

            // Made now and shown later, the dialog downloads once it shows and closes itself, also
            // when the response names no file.
            DownloadDialog[] late = new DownloadDialog[1];
            SwingUtilities.invokeAndWait(() -> late[0] = new DownloadDialog(null, true, "http://localhost:" + liar.getAddress().getPort() + "/app/unnamed.deb"));
            Thread.sleep(300);
            // Made but not yet shown, the dialog hasn't downloaded anything.
            assertFalse(late[0].isDone());
            SwingUtilities.invokeLater(() -> late[0].setVisible(true));
            // Polls up to five seconds for the dialog to finish and then close itself.
            for (int i = 0; i < 50 && !(late[0].isDone() && !late[0].isShowing()); i++) {
                Thread.sleep(100);
            }
            assertFalse(late[0].isShowing());
            assertEquals("The update package came without a file name.", late[0].getError().getMessage());
        } finally {
            liar.stop(0);
        }

        AutoUpdater updater = updater("install", "app.deb");
        // Deleting the package makes the install from the update window fail; finally writes it
        // back because the download test needs it.
        Files.delete(new File(folder, "app-2.1.0.deb").toPath());
        try {
            updater.checkForUpdates();
            SwingUtilities.invokeAndWait(() -> updater.showUpdateDialog(null));
            UpdateAvailableDialog frame = window(UpdateAvailableDialog.class);
            SwingUtilities.invokeLater(() -> button(frame, "Install update").doClick());
            JDialog error = message("Problem Downloading Update");
            assertNotNull(find(error, JOptionPane.class, o -> String.valueOf(o.getMessage()).startsWith("There was a problem downloading")));
        } finally {
            Files.writeString(new File(folder, "app-2.1.0.deb").toPath(), "package");
        }
    }

    @Test
    void eachInstallerTypeGetsItsScript() throws Exception {
        File dir = Files.createTempDirectory(folder.toPath(), "pkg").toFile();
        // A .exe is started minimized through install.bat, with elevate.exe written next to it.
        assertArrayEquals(new String[] {"cmd", "/c", "start", "/min", new File(dir, "install.bat").getAbsolutePath()},
                new PackageInstallerMaker(new File(dir, "a.exe"), "app.exe").createInstaller());
        assertTrue(new File(dir, "elevate.exe").length() > 0);
        String bat = Files.readString(new File(dir, "install.bat").toPath());
        assertTrue(bat.contains(" -w \"" + new File(dir, "a.exe").getAbsolutePath() + "\" -passive"), bat);

        new PackageInstallerMaker(new File(dir, "a.MSI"), "app.exe").createInstaller();
        // The extension matches case-insensitively, and an MSI is run through msiexec.
        assertTrue(Files.readString(new File(dir, "install.bat").toPath()).contains(" -w msiexec \""));
        assertTrue(script(dir, "a.rpm").contains("/usr/bin/rpm -U \""));
        assertTrue(script(dir, "a.dmg").contains("hdiutil attach"));
        assertTrue(script(dir, "a.pkg").contains("installer -pkg"));
        // An extension with no installer gives null instead of a command.
        assertNull(new PackageInstallerMaker(new File(dir, "a.zip"), "app").createInstaller());
    }

    // The package's path is the script's argument and never stands in the script's text.
    static String script(File dir, String name) throws IOException {
        String[] cmd = new PackageInstallerMaker(new File(dir, name), "app").createInstaller();
        assertEquals(new File(dir, name).getAbsolutePath(), cmd[2]);
        String script = Files.readString(new File(cmd[1]).toPath());
        assertFalse(script.contains(name), script);
        return script;
    }

    @Test
    void aboutWindowShowsProductLibrariesLicenceAndActs() throws Exception {
        Files.writeString(new File(folder, "app.log").toPath(), "log line");
        AutoUpdater updater = updater("about", "app.deb");
        // Clears any never setting stored under this project by an earlier run, since preferences
        // are saved in the user's home.
        updater.setNextCheckTime(null);
        SwingUtilities.invokeAndWait(updater::showAboutDialog);
        AboutFrame about = window(AboutFrame.class);
        assertEquals("About App - Version 1.5.0", about.getTitle());
        assertNotNull(find(about, JLabel.class, l -> "gson".equals(l.getText())));
        assertNotNull(find(about, JLabel.class, l -> "jopt".equals(l.getText())));
        // The library list ends at the first missing index, 2.
        assertNull(find(about, JLabel.class, l -> l.getText() != null && l.getText().startsWith("not read")));
        JEditorPane licence = find(about, JEditorPane.class, e -> true);
        assertTrue(licence.getDocument().getText(0, licence.getDocument().getLength()).contains("Licence text"));

        JCheckBox never = find(about, JCheckBox.class, c -> true);
        // The check box turns the never setting on and off, and the next-check label follows it.
        SwingUtilities.invokeAndWait(never::doClick);
        assertTrue(updater.isNeverCheck());
        assertNotNull(find(about, JLabel.class, l -> "Never".equals(l.getText())));
        SwingUtilities.invokeAndWait(never::doClick);
        assertFalse(updater.isNeverCheck());

        SwingUtilities.invokeAndWait(() -> button(about, "Check for Updates").doClick());
        window(UpdateAvailableDialog.class);
        // The check found 2.1.0 and the about window shows it as the latest version.
        assertNotNull(find(about, JLabel.class, l -> "2.1.0".equals(l.getText())));

        SwingUtilities.invokeAndWait(() -> button(about, "Report a Problem").doClick());
        ErrorReporter reporter = window(ErrorReporter.class);
        // The problem report is prefilled with the log file named by project.log.
        assertEquals("log line", find(reporter, JTextArea.class, t -> true).getText());

        SwingUtilities.invokeAndWait(() -> button(about, "Close").doClick());
        assertFalse(about.isDisplayable());
    }

    @Test
    void preferencesAreSavedToTheFile() throws Exception {
        // Setting a property saves the file at once, and the file also holds a generated
        // autoupdate.id.
        UpdatePreferences.setProperty("saved.key", "kept");
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream(new File(System.getProperty("user.home"), ".garrafen/autoupdate.properties"))) {
            saved.load(in);
        }
        assertEquals("kept", saved.getProperty("saved.key"));
        assertNotNull(saved.getProperty("autoupdate.id"));

        // Where the preferences folder can't be made, they are kept in memory for the run.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", new File(folder, "missing/home").getPath());
        // With no parent loader the class loads again and reruns its static setup, this time
        // against the changed home; the old home is restored in finally.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {UpdatePreferences.class.getProtectionDomain().getCodeSource().getLocation()}, null)) {
            Class<?> fresh = Class.forName(UpdatePreferences.class.getName(), true, loader);
            fresh.getMethod("setProperty", String.class, String.class).invoke(null, "saved.key", "memory");
            assertEquals("memory", fresh.getMethod("getProperty", String.class).invoke(null, "saved.key"));
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
