/*
 * Builds and drives an About window that shows a product's name, version, build date, icon,
 * description, RTF license, host system details and the update state held by an AutoUpdater. The
 * constructor must call initComponents first, because that creates every widget the later steps
 * fill in. It then replaces placeholder texts, reads the license bytes into the editor document
 * and lists the network hardware addresses. Last it calls reloadUpdateInformation, which needs
 * both updater and currentVersion already assigned. Callers add library rows afterwards through
 * addLibrary, and the button and checkbox handlers call the shared updater, then rewrite the
 * update labels from its label getters.
 */
package com.garrafen.autoupdater;

import com.garrafen.errorreporter.ErrorReporter;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * About frame dialog window
 */
public final class AboutFrame extends javax.swing.JFrame {
    /** Panel holding an entry for each library the program depends on */
    private final JPanel libraryPanel;
    
    /** Updater system in charge of upgrading the product when updates are required */
    private final AutoUpdater updater;
    
    /** Current version running in production for interface updates */
    private final Version currentVersion;
    
    /**
     * Creates a new About Frame
     * @param updater Updater system in charge of determining product update street
     * @param productFriendlyName Name of the product
     * @param version Version of the product
     * @param buildDate Date of the build
     * @param description Description of the product functionality
     * @param icon Logo for the product
     * @param license License document in RTF format
     * @throws IOException Problem reading the license or the network interfaces
     * @throws BadLocationException 
     */
    public AboutFrame(AutoUpdater updater, String productFriendlyName, Version version, Date buildDate, String description, BufferedImage icon, byte[] license) throws IOException, BadLocationException {
        // Setup Internal components
        initComponents();
        
        // Assigned before reloadUpdateInformation runs further down, which reads every update
        // label from this object; moving that call above this line would fail on a null updater.
        this.updater = updater;
        
        // Date format (Ex: 2013-01-23 23:38:14)
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat yearFmt = new SimpleDateFormat("yyyy");
        
        // Set basic product settings
        setTitle("About " + productFriendlyName + " - Version " + version);
        
        // Must be set before reloadUpdateInformation, which compares the latest seen version
        // against this value to decide whether the update notice shows.
        currentVersion = version;
        // The widget fields below are created by initComponents; the constructor overwrites their
        // placeholder texts with the real product values.
        productName.setText(productFriendlyName);
        this.version.setText(version.toString());
        releaseDate.setText(fmt.format(buildDate));
        copyright.setText(copyright.getText().replace("<!--YEAR-->", yearFmt.format(buildDate)));
        // Wrapping in html tags makes the JLabel render the text as HTML and wrap it across lines
        // inside the width the layout gives it, so any markup in the description is rendered too.
        this.description.setText("<html>" + description + "</html>");
        // Clears the placeholder text and the black line border that initComponents puts on the
        // icon label, so only the image shows.
        this.icon.setText("");
        this.icon.setBorder(null);
        this.icon.setIcon(new ImageIcon(icon));
        // The same image becomes the window icon, shown by the platform in the title bar or task
        // list.
        setIconImage(new ImageIcon(icon).getImage());
        
        // Load the RTF document
        RTFEditorKit kit = new RTFEditorKit();
        // The editor pane needs the RTF kit installed before the read below, so that the document
        // it returns can hold the styled text the kit produces.
        this.license.setEditorKit(kit);

        // Kept outside the try so the finally block can reach it; it stays null only if the stream
        // constructor itself fails.
        ByteArrayInputStream in = null;

        try {
            in = new ByteArrayInputStream(license);
            // Parses the whole license byte array into the pane's document starting at offset 0;
            // an IOException or BadLocationException from the parse leaves the constructor and is
            // thrown to the caller.
            kit.read(in, this.license.getDocument(), 0);
        } finally {
            // The close runs whether or not the read succeeded, and any IOException from the close
            // is ignored so it cannot hide the read's own outcome.
            if(in != null) {
                try {
                    in.close();
                } catch(IOException e) {
                    // Unable to close the stream, just write it off
                }
            }
        }
        
        // Made read-only only after loading, since the kit writes into the document directly; the
        // user can still select and copy the text.
        this.license.setEditable(false);
        
        // Setup libraries panel
        this.libraryPanel = new JPanel();
        // PAGE_AXIS stacks each library row added by addLibrary top to bottom in the order of the
        // calls.
        this.libraryPanel.setLayout(new BoxLayout(this.libraryPanel, BoxLayout.PAGE_AXIS));
        this.libraryScrollPane.setViewportView(this.libraryPanel);
        // Raises the step of one wheel notch or arrow click to 16 pixels; the default step is very
        // small for rows of this height.
        this.libraryScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        
        // Load system information
        operatingSystem.setText(System.getProperty("os.name") + " (" + System.getProperty("os.version") + ")");
        // Each of these system properties is read once here; the labels keep "Unknown" from
        // initComponents only if this code is not reached.
        architecture.setText(System.getProperty("os.arch"));
        javaVersion.setText(System.getProperty("java.version"));
        
        // Process MAC address information for all available network cards
        Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
        
        // Also set in initComponents; dragging in the text area then does not scroll its view.
        macAddresses.setAutoscrolls(false);
        
        // Collects one formatted address per line, in the order the network interfaces are
        // enumerated.
        StringBuilder addresses = new StringBuilder();
        
        while(nets.hasMoreElements()) {
            NetworkInterface netInf = nets.nextElement();
            
            // Interfaces without a hardware address return null and are skipped below; a
            // zero-length array still adds an empty line.
            byte[] mac = netInf.getHardwareAddress();
            
            if(mac != null) {
                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < mac.length; i++) {
                    // The byte is printed as two upper-case hex digits, with a colon after every
                    // byte except the last. Byte values -86 and 27 give "AA:1B", and a six-byte
                    // address gives 17 characters.
                    sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? ":" : ""));
                }
                
               // Lower-cased after joining, so "AA:1B" appears as "aa:1b"; the newline puts each
               // interface on its own line of the text area.
               addresses.append(sb.toString().toLowerCase()).append("\n");
            }
        }
        
        // An empty string results when no interface reports an address, leaving the area blank.
        macAddresses.setText(addresses.toString());
        
        // Apply custom icon to the update available label
        Image img = Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("icon.png")).getScaledInstance(16, 16, Image.SCALE_SMOOTH);
        // Only the icon is set here; the notice's text and green colour come from initComponents.
        updateAvailable.setIcon(new ImageIcon(img));
        
        // Hide UI element by default, until it is confirmed to be available
        updateAvailable.setVisible(false);
        
        // Load update information for system
        reloadUpdateInformation();

        // Centralize dialog on screen
        setLocationRelativeTo(null);
        
        // Loading the RTF text can leave the license view scrolled away from the start, so the
        // scroll bar is put back at its minimum.
        licenseTab.getVerticalScrollBar().setValue(licenseTab.getVerticalScrollBar().getMinimum());
    }
    
    /**
     * Reload the update information within the about box
     */
    private void reloadUpdateInformation() {
        // Each update label is rewritten from the updater's own label getters, so this text is
        // whatever those getters return at the time of the call.
        nextUpdateCheck.setText(updater.getNextCheckLabel());
        latestVersionSeen.setText(updater.getLastSeenLabel());
        lastUpdateCheck.setText(updater.getLastCheckLabel());
        // Selecting the box from code does not run neverAutoCheckActionPerformed, since a
        // JCheckBox fires action events only on user clicks or doClick.
        neverAutoCheck.setSelected(updater.isNeverCheck());
        
        // A null result means there is no latest version to compare, and the notice is then
        // hidden.
        Version latestVersion = updater.getLatestVersion();
        
        if(latestVersion != null) {
            // The notice shows only when after returns true for the latest seen version against
            // the running one; equal or older results keep it hidden.
            boolean visible = latestVersion.after(currentVersion);

            // show/hide the newer version available notice
            updateAvailable.setVisible(visible);
        } else {
            // Covers the null case so a notice left visible from an earlier call is hidden again.
            updateAvailable.setVisible(false);
        }
        
        // Refresh the layout
        invalidate();
    }
    
    /**
     * Adds a panel representing the appearance of a library in the list
     * @param info Information about the library to display
     */
    public void addLibrary(final LibraryInfo info) {
        // One panel per call; every call adds a new row, so calling twice with the same info shows
        // the library twice.
        JPanel libPanel = new ScrollablePanel();
        JLabel nameLabel = new JLabel("Name:");
        JLabel libName = new JLabel(info.getName());
        JLabel libVersionLabel = new JLabel("Version:");
        JLabel libVersion = new JLabel(info.getVersion());
        // HTML underline marks the address as a link; the click handler below uses the raw website
        // string, not this markup.
        JLabel libWebsite = new JLabel("<html><u>" + info.getWebsite() + "</u></html>");
        JLabel websiteLabel = new JLabel("Website:");
        JLabel libLicense = new JLabel(info.getLicense());
        JLabel licenseLabel = new JLabel("License:");
        JLabel libDescLabel = new JLabel("Description:");
        // A text area is used for the description because it can show embedded line breaks, which
        // a plain JLabel does not.
        JTextArea libDesc = new JTextArea(info.getDescription());
        
        // Make the description label appear like a label
        libDesc.setOpaque(false);
        // Together with the next lines this makes the text area look and act like a label: not
        // editable, never takes focus, and drawn with the label colour, font and border from the
        // current look and feel.
        libDesc.setEditable(false);
        libDesc.setFocusable(false);
        libDesc.setBackground(UIManager.getColor("Label.background"));
        libDesc.setFont(UIManager.getFont("Label.font"));
        libDesc.setBorder(UIManager.getBorder("Label.border"));
        // An empty preferred size stops the text length from setting the room the area asks for,
        // so the layout's 200 pixel preferred width and stretch decide its size instead.
        libDesc.setPreferredSize(new Dimension());
        
        // For color of the panel
        libPanel.setBackground(java.awt.Color.WHITE);
        
        // Setup website user interface
        libWebsite.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // Pure blue text plus the hand cursor above make the website look like a clickable link.
        libWebsite.setForeground(new java.awt.Color(0, 0, 255));
        // Only mouseClicked does anything; the other four methods are empty because MouseListener
        // requires all five.
        libWebsite.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent me) {
                // Open browser to selected website on click
                try {
                    // The website string must parse as a URI; a syntax error or a browser launch
                    // IOException is logged at SEVERE and the click otherwise does nothing.
                    Desktop.getDesktop().browse(new URI(info.getWebsite()));
                } catch (IOException ex) {
                    Logger.getLogger(AboutFrame.class.getName()).log(Level.SEVERE, null, ex);
                } catch (URISyntaxException ex) {
                    Logger.getLogger(AboutFrame.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            @Override
            public void mousePressed(MouseEvent me) {}

            @Override
            public void mouseReleased(MouseEvent me) {}

            @Override
            public void mouseEntered(MouseEvent me) {}

            @Override
            public void mouseExited(MouseEvent me) {}
        });
        
        // Setup the layout for this item
        GroupLayout libraryPanelLayout = new GroupLayout(libPanel);
        // Each row gets its own GroupLayout bound to its own panel; a GroupLayout serves only the
        // container it was created for.
        libPanel.setLayout(libraryPanelLayout);
        // Horizontally the row has a right-aligned column of captions, then the values. The name
        // and version values are pushed apart from the Website and License captions by stretchable
        // gaps, the website link is at least 120 pixels wide, and the description spans the full
        // width under them.
        libraryPanelLayout.setHorizontalGroup(
            libraryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(libraryPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(libraryPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(libDescLabel)
                    .addComponent(libVersionLabel)
                    .addComponent(nameLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(libraryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(libraryPanelLayout.createSequentialGroup()
                        .addGroup(libraryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(libraryPanelLayout.createSequentialGroup()
                                .addComponent(libName)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(websiteLabel))
                            .addGroup(libraryPanelLayout.createSequentialGroup()
                                .addComponent(libVersion)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(licenseLabel)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(libraryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(libWebsite, 120, 120, Short.MAX_VALUE)
                            .addComponent(libLicense)))
                    .addComponent(libDesc, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertically there are three baseline-aligned rows: name with website, version with
        // license, then the description caption beside its text area, with container gaps above
        // and below.
        libraryPanelLayout.setVerticalGroup(
            libraryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(libraryPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(libraryPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(nameLabel)
                    .addComponent(libName)
                    .addComponent(libWebsite)
                    .addComponent(websiteLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(libraryPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(libVersionLabel)
                    .addComponent(libVersion)
                    .addComponent(libLicense)
                    .addComponent(licenseLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(libraryPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(libDescLabel)
                    .addComponent(libDesc))
                .addContainerGap())
        );

        // Place a line separating the libraries
        libPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, java.awt.Color.BLACK));
        
        // Appended to the shared BoxLayout panel, so the newest library always appears at the
        // bottom of the list.
        libraryPanel.add(libPanel);
        
        // The scrollbars can get ripped out of position when the information is loaded, place it back in position
        libraryScrollPane.getVerticalScrollBar().setValue(libraryScrollPane.getVerticalScrollBar().getMinimum());
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every widget is created here before any property is set or any layout is built, because
        // the layouts below refer to them all.
        icon = new javax.swing.JLabel();
        productName = new javax.swing.JLabel();
        releaseDateLabel = new javax.swing.JLabel();
        versionLabel = new javax.swing.JLabel();
        version = new javax.swing.JLabel();
        releaseDate = new javax.swing.JLabel();
        aboutTabs = new javax.swing.JTabbedPane();
        updatesPanel = new javax.swing.JPanel();
        nextUpdateCheckLabel = new javax.swing.JLabel();
        checkForUpdates = new javax.swing.JButton();
        lastUpdateCheckLabel = new javax.swing.JLabel();
        latestVersionSeenLabel = new javax.swing.JLabel();
        nextUpdateCheck = new javax.swing.JLabel();
        lastUpdateCheck = new javax.swing.JLabel();
        latestVersionSeen = new javax.swing.JLabel();
        neverAutoCheck = new javax.swing.JCheckBox();
        updateAvailable = new javax.swing.JLabel();
        libraryScrollPane = new javax.swing.JScrollPane();
        systemInfoPanel = new javax.swing.JPanel();
        operatingSystemLabel = new javax.swing.JLabel();
        javaVersionLabel = new javax.swing.JLabel();
        archLabel = new javax.swing.JLabel();
        operatingSystem = new javax.swing.JLabel();
        javaVersion = new javax.swing.JLabel();
        architecture = new javax.swing.JLabel();
        macLabel = new javax.swing.JLabel();
        macSpacer = new javax.swing.JLabel();
        macScrollPane = new javax.swing.JScrollPane();
        macAddresses = new javax.swing.JTextArea();
        licenseTab = new javax.swing.JScrollPane();
        license = new javax.swing.JEditorPane();
        reportProblem = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();
        copyright = new javax.swing.JLabel();
        description = new javax.swing.JLabel();

        // Closing the frame disposes it rather than exiting the program, so the About window can
        // close while the rest of the application keeps running.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Runs formComponentShown each time the frame becomes visible, which puts the scroll views
        // back at their top.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        icon.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Placeholder text and border that the constructor clears when it installs the real icon.
        icon.setText("<ICON>");
        icon.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));

        productName.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 24));
        productName.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // This and the other angle-bracket and zero-filled texts below are placeholders that the
        // constructor or reloadUpdateInformation overwrite.
        productName.setText("<Product Friendly Name>");

        releaseDateLabel.setText("Build Date:");

        versionLabel.setText("Version:");

        version.setText("1.0.0");

        releaseDate.setText("0000-00-00 00:00:00");

        nextUpdateCheckLabel.setText("Next Update Check:");

        checkForUpdates.setText("Check for Updates");
        // A click starts a manual check through checkForUpdatesActionPerformed.
        checkForUpdates.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkForUpdatesActionPerformed(evt);
            }
        });

        lastUpdateCheckLabel.setText("Last Update Check:");

        latestVersionSeenLabel.setText("Latest Version Seen:");

        nextUpdateCheck.setText("0000-00-00 00:00:00");

        lastUpdateCheck.setText("0000-00-00 00:00:00");

        latestVersionSeen.setText("0.0.0");

        neverAutoCheck.setText("Stop checking automatically for updates");
        // Fires only on user clicks, so the setSelected call in reloadUpdateInformation does not
        // trigger a write to the updater.
        neverAutoCheck.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                neverAutoCheckActionPerformed(evt);
            }
        });

        updateAvailable.setForeground(new java.awt.Color(0, 153, 0));
        // Hidden by the constructor right after creation and shown only when
        // reloadUpdateInformation finds a later version.
        updateAvailable.setText("Update Available!");

        javax.swing.GroupLayout updatesPanelLayout = new javax.swing.GroupLayout(updatesPanel);
        updatesPanel.setLayout(updatesPanelLayout);
        // Captions form a right-aligned column; the check-now button sits to the right of the
        // next-check time with a stretchable gap of at least 176 pixels, and the update notice is
        // pushed to the right of the last-check time.
        updatesPanelLayout.setHorizontalGroup(
            updatesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(updatesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(updatesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(updatesPanelLayout.createSequentialGroup()
                        .addComponent(neverAutoCheck)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(updatesPanelLayout.createSequentialGroup()
                        .addGroup(updatesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(latestVersionSeenLabel)
                            .addComponent(lastUpdateCheckLabel)
                            .addComponent(nextUpdateCheckLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(updatesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(updatesPanelLayout.createSequentialGroup()
                                .addComponent(nextUpdateCheck)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 176, Short.MAX_VALUE)
                                .addComponent(checkForUpdates))
                            .addGroup(updatesPanelLayout.createSequentialGroup()
                                .addComponent(latestVersionSeen)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addGroup(updatesPanelLayout.createSequentialGroup()
                                .addComponent(lastUpdateCheck)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(updateAvailable)))))
                .addContainerGap())
        );
        // Three baseline rows hold the check times and latest version, and a stretchable gap
        // pushes the checkbox to the bottom of the tab.
        updatesPanelLayout.setVerticalGroup(
            updatesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(updatesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(updatesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(nextUpdateCheckLabel)
                    .addComponent(checkForUpdates)
                    .addComponent(nextUpdateCheck))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(updatesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lastUpdateCheckLabel)
                    .addComponent(lastUpdateCheck)
                    .addComponent(updateAvailable))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(updatesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(latestVersionSeenLabel)
                    .addComponent(latestVersionSeen))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(neverAutoCheck)
                .addContainerGap())
        );

        // Tab order here sets what the user sees first: Updates, then Libraries, System
        // Information and License.
        aboutTabs.addTab("Updates", updatesPanel);

        // The scroll pane gets its viewport content later, when the constructor puts libraryPanel
        // in it.
        aboutTabs.addTab("Libraries", libraryScrollPane);

        operatingSystemLabel.setText("Operating System:");

        javaVersionLabel.setText("Java Version:");

        archLabel.setText("Architecture:");

        operatingSystem.setText("Unknown");

        javaVersion.setText("Unknown");

        architecture.setText("Unknown");

        macLabel.setText("Mac Address:");

        macScrollPane.setBorder(null);
        // With horizontal scrolling off, the 18-column width set below fixes how wide the address
        // list can get.
        macScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        macAddresses.setEditable(false);
        macAddresses.setBackground(new java.awt.Color(240, 240, 240));
        macAddresses.setColumns(18);
        macAddresses.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 11));
        // Five rows are visible before the list needs its vertical scroll bar.
        macAddresses.setRows(5);
        macAddresses.setAutoscrolls(false);
        macAddresses.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        macAddresses.setMargin(new java.awt.Insets(0, 0, 0, 0));
        macScrollPane.setViewportView(macAddresses);

        javax.swing.GroupLayout systemInfoPanelLayout = new javax.swing.GroupLayout(systemInfoPanel);
        systemInfoPanel.setLayout(systemInfoPanelLayout);
        // The trailing container gap of at least 269 pixels keeps the info columns to the left
        // side of the tab.
        systemInfoPanelLayout.setHorizontalGroup(
            systemInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(systemInfoPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(systemInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(macLabel)
                    .addComponent(archLabel)
                    .addComponent(javaVersionLabel)
                    .addComponent(operatingSystemLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(systemInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(operatingSystem)
                    .addComponent(javaVersion)
                    .addComponent(architecture)
                    .addGroup(systemInfoPanelLayout.createSequentialGroup()
                        .addComponent(macSpacer)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(macScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(269, Short.MAX_VALUE))
        );
        // The fixed 26 pixel gap between the MAC caption and the empty spacer label below it lets
        // the caption column stretch to the height of the address list beside it.
        systemInfoPanelLayout.setVerticalGroup(
            systemInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(systemInfoPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(systemInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(operatingSystemLabel)
                    .addComponent(operatingSystem))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(systemInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(javaVersionLabel)
                    .addComponent(javaVersion))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(systemInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(archLabel)
                    .addComponent(architecture))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(systemInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(systemInfoPanelLayout.createSequentialGroup()
                        .addComponent(macLabel)
                        .addGap(26, 26, 26)
                        .addComponent(macSpacer))
                    .addComponent(macScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // System information is filled in by the constructor after this tab is built, replacing
        // the "Unknown" texts.
        aboutTabs.addTab("System Information", systemInfoPanel);

        licenseTab.setViewportView(license);

        // The editor pane sits in its own scroll pane, which the constructor and
        // formComponentShown scroll back to the top.
        aboutTabs.addTab("License", licenseTab);

        reportProblem.setText("Report a Problem");
        reportProblem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                reportProblemActionPerformed(evt);
            }
        });

        closeButton.setText("Close");
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        copyright.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 9));
        copyright.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // The year marker in this template is replaced by the constructor; any other text here
        // stays as written.
        copyright.setText("©<!--YEAR--> Example Vendor");

        description.setText("<html>Product description, this can be a long string and may span multiple lines. Words words words words words.</html>");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The icon column is fixed at 128 pixels wide, with an 18 pixel gap to the text column.
        // The tabs span the full width, and a stretchable gap holds the report and close buttons
        // at the two edges.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(aboutTabs)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(icon, javax.swing.GroupLayout.PREFERRED_SIZE, 128, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                    .addComponent(versionLabel)
                                    .addComponent(releaseDateLabel))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(releaseDate)
                                    .addComponent(version))
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addComponent(description, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                            .addComponent(productName, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(copyright, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(reportProblem)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(closeButton)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(productName)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(copyright)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(description)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(versionLabel)
                            .addComponent(version))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(releaseDateLabel)
                            .addComponent(releaseDate)))
                    .addComponent(icon, javax.swing.GroupLayout.PREFERRED_SIZE, 128, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(aboutTabs)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(reportProblem)
                    .addComponent(closeButton))
                .addContainerGap())
        );

        // Sizes the frame to the preferred sizes of the placeholder contents.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
        // Sends a window-closing event instead of calling dispose, so the button follows the same
        // path as the title-bar close: window listeners run and DISPOSE_ON_CLOSE disposes the
        // frame.
        this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }//GEN-LAST:event_closeButtonActionPerformed

    private void checkForUpdatesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_checkForUpdatesActionPerformed
        try {
            // A true result means an update was found; the labels are refreshed right away, before
            // the dialog opens, so the window shows the new check time even while the dialog is
            // up.
            if(updater.checkForUpdates()) {
                lastUpdateCheck.setText(updater.getLastCheckLabel());
                latestVersionSeen.setText(updater.getLastSeenLabel());

                // The listener refreshes the four update labels again once the dialog closes,
                // because choices made in the dialog can change the next check time and the
                // never-check setting.
                updater.showUpdateDialog(new UpdateCloseListener() {
                    @Override
                    public void updateClosed() {
                        lastUpdateCheck.setText(updater.getLastCheckLabel());
                        latestVersionSeen.setText(updater.getLastSeenLabel());
                        nextUpdateCheck.setText(updater.getNextCheckLabel());
                        neverAutoCheck.setSelected(updater.isNeverCheck());
                    }
                });
            } else {
                // A false result tells the user no update exists; an IOException from the check is
                // only logged, and the user sees no message.
                JOptionPane.showMessageDialog(this, "No updates are currently available for this product.", "No Updates Available", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (IOException ex) {
            Logger.getLogger(AboutFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }//GEN-LAST:event_checkForUpdatesActionPerformed

    private void neverAutoCheckActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_neverAutoCheckActionPerformed
        // Checked means never check automatically; unchecking passes null to setNextCheckTime.
        if(neverAutoCheck.isSelected()) {
            updater.setNeverCheck();
        } else {
            updater.setNextCheckTime(null);
        }

        // Refreshed in both branches so the label shows the updater's next check time after either
        // change.
        nextUpdateCheck.setText(updater.getNextCheckLabel());
    }//GEN-LAST:event_neverAutoCheckActionPerformed

    private void reportProblemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_reportProblemActionPerformed
        // A new reporter is built on each click and given the updater's log file.
        ErrorReporter reporter = new ErrorReporter(updater.getLogFile());
        reporter.setVisible(true);
    }//GEN-LAST:event_reportProblemActionPerformed

    private void formComponentShown(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_formComponentShown
        // Each time the frame is shown, the library and license views go back to their top-left
        // corner, since content loaded before showing can leave them scrolled part way.
        libraryScrollPane.getViewport().setViewPosition(new Point(0, 0));
        licenseTab.getViewport().setViewPosition(new Point(0, 0));
    }//GEN-LAST:event_formComponentShown

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTabbedPane aboutTabs;
    private javax.swing.JLabel archLabel;
    private javax.swing.JLabel architecture;
    private javax.swing.JButton checkForUpdates;
    private javax.swing.JButton closeButton;
    private javax.swing.JLabel copyright;
    private javax.swing.JLabel description;
    private javax.swing.JLabel icon;
    private javax.swing.JLabel macSpacer;
    private javax.swing.JLabel javaVersion;
    private javax.swing.JLabel javaVersionLabel;
    private javax.swing.JLabel lastUpdateCheck;
    private javax.swing.JLabel lastUpdateCheckLabel;
    private javax.swing.JLabel latestVersionSeen;
    private javax.swing.JLabel latestVersionSeenLabel;
    /**
     * Its viewport holds libraryPanel, set by the constructor, rather than a widget created in
     * initComponents.
     */
    private javax.swing.JScrollPane libraryScrollPane;
    /**
     * Holds the license document read by the RTF kit in the constructor.
     */
    private javax.swing.JEditorPane license;
    private javax.swing.JScrollPane licenseTab;
    /**
     * Filled with one lower-case hardware address per network interface by the constructor.
     */
    private javax.swing.JTextArea macAddresses;
    private javax.swing.JLabel macLabel;
    private javax.swing.JScrollPane macScrollPane;
    private javax.swing.JCheckBox neverAutoCheck;
    private javax.swing.JLabel nextUpdateCheck;
    private javax.swing.JLabel nextUpdateCheckLabel;
    private javax.swing.JLabel operatingSystem;
    private javax.swing.JLabel operatingSystemLabel;
    private javax.swing.JLabel productName;
    private javax.swing.JLabel releaseDate;
    private javax.swing.JLabel releaseDateLabel;
    private javax.swing.JButton reportProblem;
    private javax.swing.JPanel systemInfoPanel;
    /**
     * Visible only when reloadUpdateInformation finds a latest version later than the running one.
     */
    private javax.swing.JLabel updateAvailable;
    private javax.swing.JPanel updatesPanel;
    private javax.swing.JLabel version;
    private javax.swing.JLabel versionLabel;
    // End of variables declaration//GEN-END:variables
}
