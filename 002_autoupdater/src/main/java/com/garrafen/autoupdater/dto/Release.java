/*
 * Holds one release as the release service lists it: its three version numbers, date, urgency and
 * note, notes and the files it carries, with getters only. The field names match the keys in the
 * service's release JSON, as the updater test's data shows, and the files list starts out empty.
 */
package com.garrafen.autoupdater.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One release of a project, with its notes and the files it carries.
 */
public class Release {
    private int versionMajor;
    private int versionMinor;
    private int versionRelease;
    private Date date;
    private String urgency;
    private String urgencyComment;
    private String notes;
    private List<File> files = new ArrayList<>();

    public int getVersionMajor() {
        return versionMajor;
    }

    public int getVersionMinor() {
        return versionMinor;
    }

    public int getVersionRelease() {
        return versionRelease;
    }

    public Date getDate() {
        return date;
    }

    public String getUrgency() {
        return urgency;
    }

    public String getUrgencyComment() {
        return urgencyComment;
    }

    public String getNotes() {
        return notes;
    }

    public List<File> getFiles() {
        return files;
    }
}
