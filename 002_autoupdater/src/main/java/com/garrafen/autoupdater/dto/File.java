package com.garrafen.autoupdater.dto;

/**
 * A file of a release: its name on the service and the artifact it is.
 */
public class File {
    private String name;
    private String path;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
