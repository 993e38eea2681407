package com.garrafen.autoupdater.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A project as the release service describes it, newest release first.
 */
public class Project {
    private String name;
    private List<Release> releases = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<Release> getReleases() {
        return releases;
    }
}
