/*
 * A Swing window that tells the user a newer version exists and lets them skip it, be reminded
 * later, or install it now. The constructor first builds the widgets through initComponents. It
 * then fills the HTML-comment placeholders in the labels with the project name, versions and
 * dates, and stacks one HTML release panel per Release in the scroll pane. The skip and remind
 * handlers hand off to the updater or RemindMeLaterDialog and then close the frame. The install
 * handler runs DownloadDialog, turns the downloaded file into an installer command through
 * PackageInstallerMaker, starts it and exits the JVM.
 */
package com.garrafen.autoupdater;

import com.garrafen.autoupdater.dto.Release;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.text.html.HTMLEditorKit;

/**
 * This is the main dialog that lets you know about the update with all
 * relevant information and gives a few options as to how to handle the update.
 *
 */
public final class UpdateAvailableDialog extends JFrame {

    /**
     * Download address handed to DownloadDialog when the user chooses to install.
     */
    private final String url;
    private final AutoUpdater updater;
    /**
     * The version passed to updater.skipVersion when the user skips this update.
     */
    private final Version newVersion;

    /**
     * Creates the update dialog.
     */
    public UpdateAvailableDialog(AutoUpdater updater, String url, String projectName, Version currentVersion, Date currentDate, Version newVersion, Date newDate, List<Release> releases) {
        // Must run first: it creates updateHeader, versionLabel and releaseNotes, which the lines
        // below read and change.
        initComponents();
        this.updater = updater;
        this.url = url;
        this.newVersion = newVersion;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        // With no current date only the version text is shown; otherwise the date is appended in
        // brackets, as in "version (yyyy-MM-dd)".
        String cDateString = (currentDate != null) ? currentVersion + " (" + fmt.format(currentDate) + ")" : currentVersion.toString();
        // The label texts set in initComponents carry these HTML-comment markers, which are
        // swapped for real values here.
        updateHeader.setText(updateHeader.getText().replace("<!--PROJECTNAME-->", projectName));
        versionLabel.setText(versionLabel.getText().replace("<!--CURRENTVERSION-->", cDateString));
        versionLabel.setText(versionLabel.getText().replace("<!--NEWVERSION-->", newVersion + " (" + fmt.format(newDate) + ")"));
        // Scrolls 16 pixels per wheel notch or arrow click instead of the much smaller default
        // step.
        releaseNotes.getVerticalScrollBar().setUnitIncrement(16);
        // The icon is looked up next to this class's package and scaled to 32x32 pixels.
        Image image = Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("icon.png")).getScaledInstance(32, 32, java.awt.Image.SCALE_SMOOTH);
        setIconImage(image);
        // A null argument centres the frame on screen; pack in initComponents has already given it
        // its size.
        setLocationRelativeTo(null);
        createReleaseNotes(releases);
    }

    /**
     * Stacks the release panels top to bottom in list order inside a ScrollablePanel that becomes
     * the scroll pane's view; an empty list leaves the view empty.
     */
    private void createReleaseNotes(List<Release> releases) {
        ScrollablePanel panel = new ScrollablePanel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        releaseNotes.setViewportView(panel);

        for (int i = 0; i < releases.size(); i++) {
            Release r = releases.get(i);
            
            JPanel releasePanel = createReleasePanel(r);
            // BoxLayout lines up its children by their X alignment, so every panel is given the
            // same left alignment to keep them flush with the left edge.
            releasePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.add(releasePanel);

        }
    }
    
    /**
     * Maps an urgency name to a hex colour, from green for low to red for critical. The input is
     * lower-cased because the caller passes an upper-cased value, so "HIGH" becomes "high" and
     * gives #987800. Any other name gives black.
     */
    private String getUrgencyColor(String urgency){
        urgency = urgency.toLowerCase();
        if("low".equals(urgency))
            return "#32d200"; // rgb(50,210,0) 
        else if("medium".equals(urgency))
            return "#65a500"; // rgb(101,165,0) 
        else if("high".equals(urgency))
            return "#987800"; // rgb(152,120,0) 
        else if("emergency".equals(urgency))
            return "#cb4b00"; // rgb(203,75,0) 
        else if("critical".equals(urgency))
            return "#fe1e00"; // rgb(254,30,0)
        else
            return "#000000"; // Black if invalid urgency is supplied. 
    }

    /**
     * Used on the urgency and its comment, so text such as a<b is shown literally as "a&lt;b"
     * rather than read as a tag.
     */
    private static String escapeHtml(String text) {
        // "&" is replaced first so the entities added afterwards are not escaped again: "<"
        // becomes "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Builds one release as an HTML string: a version-and-date heading, a coloured upgrade
     * priority line, and a bullet list of the note lines. The string is shown in a read-only
     * JEditorPane on a white, padded panel.
     */
    private JPanel createReleasePanel(Release r) {
        JPanel panel = new JPanel();
        panel.setBackground(Color.WHITE);

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        
        /*
        Urgency panel text:
         1. A missing (null) urgency is shown as LOW.
         2. The urgency is upper-cased, so "low" and "LOW" are displayed alike.
        */
        
        panel.setLayout(new BorderLayout());

        StringBuilder sb = new StringBuilder("<html>");
        // The version is rebuilt from its major, minor and release numbers, so it prints the same
        // way as the versions in the header label.
        sb.append("<span>Version ").append(new Version(r.getVersionMajor(), r.getVersionMinor(), r.getVersionRelease())).append(" (").append(fmt.format(r.getDate())).append("):</span><br />");
        
        // The same upper-cased value is both shown to the user and passed to getUrgencyColor.
        String urgency = (r.getUrgency() != null) ? r.getUrgency().toUpperCase() : "LOW";
        String urgencyColor = getUrgencyColor(urgency);
        
        // This outer "urgency" span stays open so the optional comment below falls inside it; it
        // is closed at the start of the list.
        sb.append("<span class=\"urgency\">Upgrade Priority: <span class=\"urgency_type\" style=\"color: ").append(urgencyColor).append("\">").append(escapeHtml(urgency)).append("</span>");
        
        // If an urgency comment is set (and isn't the unresolved placeholder), add it to the upgrade priority text
        if (r.getUrgencyComment() != null && !r.getUrgencyComment().trim().isEmpty() && !r.getUrgencyComment().equalsIgnoreCase("${env.URGENCY_COMMENT}")) {
            sb.append(" (").append(escapeHtml(r.getUrgencyComment())).append(")");
        }
        sb.append("</span><ul>");

        BufferedReader reader = null;
        try {
            //The release notes are stored as separate lines so they can be used as bullet lists.
            reader = new BufferedReader(new StringReader(r.getNotes()));

            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming drops indentation and turns whitespace-only lines into empty strings,
                // which the check below then skips.
                line = line.trim();

                //These could potentially contain some wacky HTML. We just escape it.
                line = line.replace("<", "&lt;").replace(">", "&gt;");

                // Blank lines would otherwise produce empty bullets.
                if (!line.isEmpty()) {
                    sb.append("<li>").append(line).append("</li>"); //These should be bulleted, anyway
                }
            }
        } catch (IOException ex) {
        } finally {
            // The reader is null only if building it failed, so close is called only on a reader
            // that exists.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                }
            }
        }

        // Closes the list opened after the priority line and the html element opened at the start.
        sb.append("</ul></html>");

        JEditorPane log = new JEditorPane();
        // The content type must be set before setText so the string is parsed as HTML instead of
        // shown as plain text.
        log.setContentType("text/html");
        log.setText(sb.toString());
        ((HTMLEditorKit) log.getEditorKit()).getStyleSheet().addRule("ul{list-style-type: disc; margin: 0; margin-left: 15px; padding: 0;font-family: Tahoma}");
        ((HTMLEditorKit) log.getEditorKit()).getStyleSheet().addRule("span{font-family: Tahoma}");
        ((HTMLEditorKit) log.getEditorKit()).getStyleSheet().addRule(".urgency{font-size: 11pt;}");
        ((HTMLEditorKit) log.getEditorKit()).getStyleSheet().addRule(".urgency_type{font-size: 11pt;font-weight: bold}");
        // Not opaque, so the white panel shows through. Not editable and not focusable, so the
        // notes are display-only and never take keyboard focus.
        log.setOpaque(false);
        log.setEditable(false);
        log.setFocusable(false);

        panel.add(log, BorderLayout.CENTER);


        // Adds 5 pixels of empty space on every side of each release.
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        return panel;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        updateHeader = new JLabel();
        versionLabel = new JLabel();
        updatePrompt = new JLabel();
        releaseNotes = new JScrollPane();
        skipVersion = new JButton();
        installUpdate = new JButton();
        remindLater = new JButton();

        // DISPOSE_ON_CLOSE is what frees the frame when the button handlers send a WINDOW_CLOSING
        // event.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Software Update Available");
        // Each time the frame is shown, formComponentShown scrolls the release notes back to the
        // top.
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        updateHeader.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
        updateHeader.setForeground(new Color(0, 102, 153));
        // The marker is replaced with the project name by the constructor.
        updateHeader.setText("A new version of <!--PROJECTNAME--> is available!");

        // Both markers are replaced by the constructor with version and date text.
        versionLabel.setText("You're currently using <!--CURRENTVERSION--> and the newest version is <!--NEWVERSION-->.");

        updatePrompt.setText("Here's a list of changes since your version:");

        releaseNotes.setBackground(new Color(255, 255, 255));
        // With horizontal scrolling off, the release text is held to the viewport width.
        releaseNotes.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        skipVersion.setText("Skip this version");
        skipVersion.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                skipVersionActionPerformed(evt);
            }
        });

        installUpdate.setText("Install update");
        installUpdate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                installUpdateActionPerformed(evt);
            }
        });

        remindLater.setText("Remind me later");
        remindLater.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                remindLaterActionPerformed(evt);
            }
        });

        // Generated layout: the labels and notes span the full width. "Skip this version" sits at
        // the left, and a stretchable gap pushes the other two buttons to the right.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(releaseNotes)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(versionLabel, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 483, Short.MAX_VALUE)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                    .addComponent(updateHeader)
                                    .addComponent(updatePrompt))
                                .addGap(0, 0, Short.MAX_VALUE)))
                        .addGap(0, 25, Short.MAX_VALUE))
                    .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(skipVersion)
                        .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(remindLater)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(installUpdate)))
                .addContainerGap())
        );
        // The notes pane starts 226 pixels tall and takes any extra height when the window is
        // resized.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(updateHeader)
                .addGap(18, 18, 18)
                .addComponent(versionLabel)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(updatePrompt)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(releaseNotes, GroupLayout.DEFAULT_SIZE, 226, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(installUpdate)
                    .addComponent(remindLater)
                    .addComponent(skipVersion))
                .addContainerGap())
        );

        // Sizes the frame to its preferred layout, which the constructor's centring relies on.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Shows RemindMeLaterDialog with the updater, then hides this frame and sends WINDOW_CLOSING,
     * which disposes it under DISPOSE_ON_CLOSE.
     */
    private void remindLaterActionPerformed(ActionEvent evt) {//GEN-FIRST:event_remindLaterActionPerformed
        RemindMeLaterDialog prompt = new RemindMeLaterDialog(this, true, updater);
        prompt.setVisible(true);
        this.setVisible(false);
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));

    }//GEN-LAST:event_remindLaterActionPerformed

    /**
     * The download result is read after setVisible returns. On success the downloaded file and the
     * updater's restart command become an installer command. That command is started as a separate
     * process, and this JVM exits right after. If building or starting it fails, an error box is
     * shown and the window stays open. A failed download shows the dialog's recorded error
     * instead.
     */
    private void installUpdateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_installUpdateActionPerformed
        DownloadDialog dialog = new DownloadDialog(this, true, url);
        dialog.setVisible(true);
        if (dialog.isSuccess()) {
            PackageInstallerMaker pkg = new PackageInstallerMaker(dialog.getInstallFile(), updater.getRestartCommand());
            try {
                String[] cmd = pkg.createInstaller();
                Runtime.getRuntime().exec(cmd);
                System.exit(0);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, "There was a problem processing the update package: " + ex.getMessage(), "Problem Installing Update", JOptionPane.ERROR_MESSAGE);
            }

        } else {
            JOptionPane.showMessageDialog(this, "There was a problem downloading the update package: " + dialog.getError().getMessage(), "Problem Downloading Update", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_installUpdateActionPerformed

    /**
     * Records the new version with the updater, then closes the frame the same way as "Remind me
     * later".
     */
    private void skipVersionActionPerformed(ActionEvent evt) {//GEN-FIRST:event_skipVersionActionPerformed
        updater.skipVersion(newVersion);
        this.setVisible(false);
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }//GEN-LAST:event_skipVersionActionPerformed

    /**
     * Moving the viewport to (0, 0) makes the first release visible when the window first appears.
     */
    private void formComponentShown(ComponentEvent evt) {//GEN-FIRST:event_formComponentShown
        releaseNotes.getViewport().setViewPosition(new Point(0, 0));
    }//GEN-LAST:event_formComponentShown
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton installUpdate;
    private JScrollPane releaseNotes;
    private JButton remindLater;
    private JButton skipVersion;
    private JLabel updateHeader;
    private JLabel updatePrompt;
    private JLabel versionLabel;
    // End of variables declaration//GEN-END:variables
}
