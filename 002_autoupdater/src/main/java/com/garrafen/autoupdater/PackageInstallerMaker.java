package com.garrafen.autoupdater;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Utility class to create platform specific installer scripts.
 * 
 */

public class PackageInstallerMaker {
    
    private final File installer;
    private final String restartCommand;
    
    /**
     * Create a new installer maker.
     * 
     * @param installer The downloaded installer file.
     * @param restartCommand The restart command.
     */
    
    public PackageInstallerMaker(File installer, String restartCommand) {
        this.installer = installer;
        this.restartCommand = restartCommand;
    }
    
    /**
     * Create an installer script.
     * 
     * @return The commands to execute the installer script, or <code>null</code> if the
     * installer type is unsupported.
     * @throws IOException IO error while creating the installer.
     */
    
    public String[] createInstaller() throws IOException {
        String name = installer.getName().toLowerCase();
        if (name.endsWith(".exe")) {
            return createWindowsExecutableScript();
        }
        if (name.endsWith(".msi")) {
            return createWindowsInstallerScript();
        }
        if (name.endsWith(".deb")) {
            return createDebianInstallerScript();
        }
        if (name.endsWith(".rpm")) {
            return createRedhatInstallerScript();
        }
        if (name.endsWith(".dmg")) {
            return createDmgOsxInstallerScript();
        }
        if (name.endsWith(".pkg")) {
            return createPkgOsxInstallerScript();
        }
        return null;
    }
    
    private String[] createDmgOsxInstallerScript() throws IOException {
        File scriptFile = new File(installer.getParentFile().getAbsolutePath() + File.separator + "update.sh");
        
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(scriptFile)));
            writer.println("#!/bin/sh");
            writer.println("#This script file is automatically generated, please do not edit.");
            writer.println();
            
            // Mount disk image and locate the package; the installer's path is the script's first argument
            writer.println("INSTALLER=\"$1\"");
            writer.println("HDIOUTPUT=`hdiutil attach \"$INSTALLER\" | tail -n 1`");
            writer.println("DISK=`echo $HDIOUTPUT | awk '{print $1;}'`");
            writer.println("MOUNTPOINT=`echo $HDIOUTPUT | awk '{$1=$2=\"\"; print $0;}' | xargs`");
            writer.println("PKGFILE=`ls -ad \"$MOUNTPOINT/\"*.pkg`");
            
            // Install
            writer.println("osascript -e \"do shell script \\\"installer -pkg \\\\\\\"$PKGFILE\\\\\\\" -target /\\\" with administrator privileges\" > /dev/null 2>&1");
            
            // Detach Mount
            writer.println("hdiutil detach \"$DISK\" > /dev/null 2>&1");
            
            // Restart
            writer.println("\"" + restartCommand + "\" &");
            
            // Cleanup
            writer.println("rm \"$1\"; rm \"" + scriptFile.getAbsolutePath() + "\"; rmdir \"" + installer.getParentFile().getAbsolutePath() + "\"");
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
        
        return new String[] { "/bin/sh", scriptFile.getAbsolutePath(), installer.getAbsolutePath() };
    }

    private String[] createPkgOsxInstallerScript() throws IOException {
        File scriptFile = new File(installer.getParentFile().getAbsolutePath() + File.separator + "update.sh");
        
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(scriptFile)));
            writer.println("#!/bin/sh");
            writer.println("#This script file is automatically generated, please do not edit.");
            writer.println();
            
            // Install the package given as the script's first argument, handed on to AppleScript as an argument too
            writer.println("osascript -e 'on run argv' -e 'do shell script \"installer -pkg \" & quoted form of item 1 of argv & \" -target /\" with administrator privileges' -e 'end run' \"$1\" > /dev/null 2>&1");
            
            // Restart
            writer.println(restartCommand + " &");
            
            // Cleanup
            writer.println("rm \"$1\"; rm \"" + scriptFile.getAbsolutePath() + "\"; rmdir \"" + installer.getParentFile().getAbsolutePath() + "\"");
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
        
        return new String[] { "/bin/sh", scriptFile.getAbsolutePath(), installer.getAbsolutePath() };
    }

    private String[] createDebianInstallerScript() throws IOException {
        File scriptFile = new File(installer.getParentFile().getAbsolutePath() + File.separator + "update.sh");
        
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(scriptFile)));
            writer.println("#!/bin/sh");
            writer.println("#This script file is automatically generated, please do not edit.");
            writer.println();
            
            // Install the package given as the script's first argument
            writer.println("/usr/bin/pkexec /usr/bin/dpkg -i \"$1\"");
            
            // Restart
            writer.println("\"" + restartCommand + "\" &");
            
            // Cleanup
            writer.println("rm \"$1\"; rm \"" + scriptFile.getAbsolutePath() + "\"; rmdir \"" + installer.getParentFile().getAbsolutePath() + "\"");
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
        
        return new String[] { "/bin/sh", scriptFile.getAbsolutePath(), installer.getAbsolutePath() };
    }
    
    private String[] createRedhatInstallerScript() throws IOException {
        File scriptFile = new File(installer.getParentFile().getAbsolutePath() + File.separator + "update.sh");
        
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(scriptFile)));
            writer.println("#!/bin/sh");
            writer.println("#This script file is automatically generated, please do not edit.");
            writer.println();
            
            // Install the package given as the script's first argument
            writer.println("/usr/bin/pkexec /usr/bin/rpm -U \"$1\"");
            
            // Restart
            writer.println("\"" + restartCommand + "\" &");
            
            // Cleanup
            writer.println("rm \"$1\"; rm \"" + scriptFile.getAbsolutePath() + "\"; rmdir \"" + installer.getParentFile().getAbsolutePath() + "\"");
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
        
        return new String[] { "/bin/sh", scriptFile.getAbsolutePath(), installer.getAbsolutePath() };
    }

    private String[] createWindowsExecutableScript() throws IOException {
        File batchFile = new File(installer.getParentFile().getAbsolutePath() + File.separator + "install.bat");
        
        // Extract elevate.exe
        File elevate = extractElevate();
        
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(batchFile)));
            writer.println("@echo off");
            writer.println("REM This batch file is automatically generated, please do not edit.");
            writer.println();
            writer.println("echo Installing update, please wait...");
            
            // Update
            writer.println("REM Execute Update Command");
            writer.print('\"' + elevate.getAbsolutePath() + '\"');
            writer.print(" -w ");
            writer.print('\"' + installer.getAbsolutePath() + '\"');
            writer.println(" -passive > nul 2>&1");
            writer.println();
            
            // Restart
            writer.println("REM Restart Process");
            writer.print("start /b \"\" \"");
            writer.print(restartCommand);
            writer.println("\"  > nul 2>&1");
            
            // Cleanup
            writer.println("REM Cleanup");
            writer.println("cd \\");
            writer.println("del \"" + elevate.getAbsolutePath() + "\"");
            writer.println("del \"" + installer.getAbsolutePath() + "\"");
            writer.print("del \"" + batchFile.getAbsolutePath() + "\" && ");
            writer.println("rd \"" + installer.getParentFile().getAbsolutePath() + "\" && exit > nul 2>&1");
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
        
        return new String[] { "cmd", "/c", "start", "/min", batchFile.getAbsolutePath() };
    }
    
    private String[] createWindowsInstallerScript() throws IOException {
        File batchFile = new File(installer.getParentFile().getAbsolutePath() + File.separator + "install.bat");
        
        // Extract elevate.exe
        File elevate = extractElevate();
        
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(batchFile)));
            writer.println("@echo off");
            writer.println("REM This batch file is automatically generated, please do not edit.");
            writer.println();
            writer.println("echo Installing update, please wait...");
            
            // Update
            writer.println("REM Execute Update Command");
            writer.print("\"" + elevate.getAbsolutePath() + "\"");
            writer.print(" -w msiexec ");
            writer.print("\"" + installer.getAbsolutePath() + "\"");
            writer.println(" -passive > nul 2>&1");
            writer.println();
            
            // Restart
            writer.println("REM Restart Process");
            writer.print("start /b \"\" \"");
            writer.print(restartCommand);
            writer.println("\"  > nul 2>&1");
            
            // Cleanup
            writer.println("REM Cleanup");
            writer.println("cd \\");
            writer.println("del \"" + elevate.getAbsolutePath() + "\"");
            writer.println("del \"" + installer.getAbsolutePath() + "\"");
            writer.print("del \"" + batchFile.getAbsolutePath() + "\" && ");
            writer.println("rd \"" + installer.getParentFile().getAbsolutePath() + "\" && exit > nul 2>&1");
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
        
        return new String[] { "cmd", "/c", "start", "/min", batchFile.getAbsolutePath() };
    }
    
    private File extractElevate() throws IOException {
        // Prepare File
        File file = new File(installer.getParentFile().getAbsolutePath() + File.separator + "elevate.exe");
        
        // Extract from Jar
        InputStream in = null;
        try {
            in = PackageInstallerMaker.class.getResourceAsStream("elevate.exe");
            OutputStream out = null;
            try {
                out = new BufferedOutputStream(new FileOutputStream(file));
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, len);
                }
            }
            finally {
                if (out != null) {
                    try {
                        out.close();
                    }
                    catch (IOException ex) { }
                }
            }
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                } 
                catch (IOException ex) { }
            }
        }
        
        return file;
    }
}
