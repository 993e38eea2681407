package com.garrafen.errorreporter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Stand-in for the vendor's error reporter: the report service cannot be had, so this window
 * only shows the text of the given log file, or says that it can't be read.
 */
public class ErrorReporter extends JFrame {

    public ErrorReporter(File logFile) {
        super("Report a Problem");
        String text;
        try {
            text = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            text = "The log file " + logFile + " can't be read: " + ex;
        }
        JTextArea area = new JTextArea(text, 25, 80);
        area.setEditable(false);
        add(new JScrollPane(area));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
    }
}
