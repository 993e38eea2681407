/*
 * Downloads one update package over HTTP into a fresh temporary directory while showing progress,
 * then checks it against a SHA-512 hash sent by the server. The constructor builds the form and
 * registers a listener, so showing the dialog starts a background thread. That thread streams the
 * response to disk, updates the bar and labels, and finally hides the dialog on the event thread.
 * The outcome is left in the done, success, error and installFile fields, which callers read
 * through the getters.
 */
package com.garrafen.autoupdater;

import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Displays the download progress bar.
 */
public final class DownloadDialog extends JDialog {

    /**
     * Address of the package, opened with the default connection settings.
     */
    private final String    url;
    
    /**
     * Content length reported by the server, or -1 when unknown, which keeps the bar indeterminate
     * and drops the total from the labels.
     */
    private int             totalLength    = 0;
    /**
     * Running count of bytes written, shared by the progress labels and estimateTime.
     */
    private int             bytesRecieved  = 0;
    /**
     * Wall-clock millis when streaming began; estimateTime measures elapsed time from it.
     */
    private long            downloadStart  = 0;
    private File            installFile;
    
    /**
     * Both flags are set on every exit path of the download thread: done stays false until then,
     * and success becomes true only when the hash matched.
     */
    private boolean         done    = false;
    private boolean         success = false;
    
    /**
     * The exception that ended the download, or null after success.
     */
    private Exception       error;
    
    /**
     * Creates new form DownloadDialog
     */
    public DownloadDialog(Frame parent, boolean modal, String url) {
        super(parent, modal);
        initComponents();
        
        this.url  = url;
        
        // Center this dialog
        setLocationRelativeTo(null);
        
        // Set the icon in the task bar and the corner
        Image image = Toolkit.getDefaultToolkit().getImage( getClass().getResource("icon.png" ) ).getScaledInstance(32, 32, Image.SCALE_SMOOTH);
        setIconImage(image);
        
        // Download once the dialog shows, so that the end of the download always finds it open
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                download();
            }
        });
    }
    
    public void download() {
        // Runs the transfer off the event thread so the modal dialog keeps painting while the
        // thread blocks on the network.
        Thread t = new Thread(new DownloadThread(), "Download Thread");
        t.start();
    }
    
    private class DownloadThread implements Runnable {

        @Override
        public void run() {
            try {
                // A new, uniquely named directory for each download, so files from earlier runs
                // can't collide with this one.
                File tempDir = getTempDirectory();
                HttpURLConnection con = (HttpURLConnection)(new URL(url)).openConnection();
                
                try(BufferedInputStream in = new BufferedInputStream(con.getInputStream())) {
                    // getContentLength returns -1 when the header is absent or the size doesn't
                    // fit in an int.
                    totalLength = con.getContentLength();

                    // Set the progress bar to be determinate when the length is known and set the max, on the
                    // event thread: leaving indeterminate mode changes the bar's listeners while the dialog shows
                    javax.swing.SwingUtilities.invokeLater(() -> {
                        progressBar.setMinimum(0);
                        progressBar.setMaximum(totalLength);
                        // A length of -1 keeps the bar indeterminate; otherwise the bar counts
                        // bytes from 0 up to the total.
                        progressBar.setIndeterminate(totalLength < 0);
                        progressBar.setValue(0);
                    });

                    // The timer starts after the connection is already open, so connect time is
                    // left out of the estimate.
                    downloadStart = System.currentTimeMillis();

                    // Read from the connection
                    byte[] buffer = new byte[4096];
                    String contentDisposition = con.getHeaderField("Content-disposition");
                    // A header such as attachment; filename="app.zip"; x=1 passes this check and
                    // later becomes app.zip: the text after the 9-character "filename=" is cut at
                    // the first semicolon and stripped of quotes and spaces.
                    int fIdx = contentDisposition == null ? -1 : contentDisposition.indexOf("filename=");
                    if(fIdx < 0) {
                        throw new IOException("The update package came without a file name.");
                    }
                    // Keep the name without its quotes or the parameters after it, and only its last
                    // path component so the file stays inside the temp directory
                    String fileName = new File(contentDisposition.substring((fIdx + 9)).split(";")[0].replace("\"", "").trim()).getName();
                    // When the server sends no hash, this is null and the comparison after the
                    // copy fails, so an unverified package is never marked successful.
                    String expectedHash = con.getHeaderField("x-garrafen-file-sha512");
                    MessageDigest digest;
                    
                    int length;
                    try {
                        // A missing algorithm is rewrapped, so it ends in the same catch as
                        // network errors.
                        digest = MessageDigest.getInstance("SHA-512");
                    } catch (NoSuchAlgorithmException ex) {
                        throw new IOException(ex);
                    }

                    // Stored in the field first, because the output stream below opens the file
                    // through getInstallFile.
                    installFile = new File(tempDir.getAbsolutePath() + File.separator + fileName);
                    try(BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(getInstallFile()))) {
                        // read returns -1 at end of stream; a read of zero bytes just loops again.
                        while((length = in.read(buffer)) >= 0) {
                            out.write(buffer, 0, length);
                            // The digest gets the same bytes as the file, so the hash covers
                            // exactly what was written.
                            digest.update(buffer, 0, length);
                            bytesRecieved += length;

                            progressBar.setValue(bytesRecieved);

                            // Update the statistics
                            progress.setText(humanizeBytes(bytesRecieved) + (totalLength < 0 ? "" : " of " + humanizeBytes(totalLength)));
                            // estimateTime is only called when the total is known, so its division
                            // never uses a negative length.
                            estimated.setText(totalLength < 0 ? "Unknown" : estimateTime());
                        }
                    }
                    
                    // The comparison ignores case, so an uppercase hex header also matches the
                    // lowercase output of bytesToHex.
                    String actualHash = bytesToHex(digest.digest());
                    if(!actualHash.equalsIgnoreCase(expectedHash)) {
                        // On a mismatch the downloaded file stays on disk; only the flags and the
                        // error report the failure.
                        done = true;
                        success = false;
                        
                        try {
                            throw new IOException("Hash of the update package didn't match the expected value.");
                        } catch (IOException e) {
                            error = e;
                        }
                    } else {
                        done = true;
                        success = true;
                    }
                }
                
            } catch(IOException ex) {
                // We didn't finish the install but the thread is terminating
                done = true;
                success = false;
                error = ex;
            }

            // Close the window on the event thread, after the modal dialog has been shown
            javax.swing.SwingUtilities.invokeLater(() -> setVisible(false));
        }
    }
    
    // Converts the bytes into a lowercase hex string
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(byte b: bytes) {
            // b & 255 turns a signed byte into 0..255: -1 becomes 255 and is written "ff", while
            // 10 becomes "a" and gets the leading zero below, giving "0a".
            String bStr = Integer.toString(b & 255, 16);
            if(bStr.length() == 1) {
                // Single digits need a leading zero
                sb.append('0');
            }
            sb.append(bStr);
        }
        return sb.toString();
    }
    
    // Estimates the amount of time remaining to download the files
    private String estimateTime() {
        long duration = System.currentTimeMillis() - downloadStart;
        
        double pct = (double)bytesRecieved / totalLength;
        // Remaining time scales the elapsed time by the unread fraction: 250 of 1000 bytes after
        // 10000 ms gives pct 0.25, and 4 × 10000 − 10000 = 30000 ms, shown as 00:30.
        int timeLeft = (int)((1.0 / pct) * duration - duration);
        
        int minutes = (timeLeft / 1000) / 60;
        // Seconds are what is left after whole minutes: 95000 ms gives 1 minute and (95000 −
        // 60000) / 1000 = 35 seconds, so 01:35.
        int seconds = (timeLeft - (minutes * 1000 * 60)) / 1000;
        
        DecimalFormat fmt = new DecimalFormat("00");
        return fmt.format(minutes) + ":" + fmt.format(seconds);
    }

    // Humanizes bytes by adding the appropriate unit to the end of the string.
    private String humanizeBytes(int bytes) {
        DecimalFormat fmt = new DecimalFormat("0.0");
        
        // Units are powers of 1024 and each limit is inclusive, so exactly 1024 shows as 1024B and
        // 1536 shows as 1.5Kb.
        if(bytes <= 1024) {
            return bytes + "B";
        } else if(bytes <= (1024 * 1024)) {
            return fmt.format(bytes / 1024.0) + "Kb";
        } else if(bytes <= (1024 * 1024 * 1024)) {
            return fmt.format(bytes / (1024.0 * 1024.0)) + "Mb";
        } else {
            return fmt.format(bytes / (1024.0 * 1024.0 * 1024.0)) + "Gb";
        }
    }
    
    // Gets an empty temp directory
    private File getTempDirectory() throws IOException {
        // createTempFile reserves a unique name; deleting that file and making a directory under
        // the same name gives an empty folder.
        File temp = File.createTempFile("garrafen-autoupdate-", "");
        
        if(!temp.delete()) {
            throw new IOException("Unable to delete temp file: " + temp.getAbsolutePath());
        }
        
        if(!temp.mkdir()) {
            throw new IOException("Unable to create temp directory: " + temp.getAbsolutePath());
        }
        
        return temp;
    }

    /**
     * This method is called from within the constructor to initialize the
     * form. WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        downloadLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        estimatedLabel = new javax.swing.JLabel();
        progressLabel = new javax.swing.JLabel();
        progress = new javax.swing.JLabel();
        estimated = new javax.swing.JLabel();

        // The user can't close the window; the download thread hides it when it finishes.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Downloading Software Update");
        setResizable(false);

        downloadLabel.setText("Downloading software update now. This will only take a moment.");

        // Stays indeterminate until the download thread learns the content length.
        progressBar.setIndeterminate(true);

        estimatedLabel.setText("Estimated Time Remaining:");

        progressLabel.setText("Progress:");

        progress.setText("Unknown");

        estimated.setText("Unknown");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(progressBar, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(downloadLabel)
                        .addGap(0, 69, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(progressLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(progress)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(estimatedLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(estimated)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(downloadLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(estimatedLabel)
                    .addComponent(progressLabel)
                    .addComponent(progress)
                    .addComponent(estimated))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * done, success, error and installFile are all written on the download thread before its last
     * step schedules the dialog to hide.
     */
    public boolean isDone() {
        return done;
    }

    public boolean isSuccess() {
        return success;
    }

    public Exception getError() {
        return error;
    }

    /**
     * Null until the download thread has chosen the file name; it stays set even when the hash
     * check later fails.
     */
    public File getInstallFile() {
        return installFile;
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel downloadLabel;
    private JLabel estimated;
    private JLabel estimatedLabel;
    private JLabel progress;
    private JProgressBar progressBar;
    private JLabel progressLabel;
    // End of variables declaration//GEN-END:variables
}
