/*
 * Holds one library entry from the configuration properties, read once and exposed through
 * getters.
 */
package com.garrafen.autoupdater;

import java.util.Properties;

public class LibraryInfo {
    private String name;
    private String version;
    private String website;
    private String license;
    private String description;
    
    /**
     * Reads the five keys under the given index, so idx 2 reads library.2.name through
     * library.2.description; absent keys stay null.
     */
    public LibraryInfo(Properties props, int idx) {
        name = props.getProperty("library." + idx + ".name");
        version = props.getProperty("library." + idx + ".version");
        website = props.getProperty("library." + idx + ".website");
        license = props.getProperty("library." + idx + ".license");
        description = props.getProperty("library." + idx + ".description");
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getWebsite() {
        return website;
    }

    public String getLicense() {
        return license;
    }

    public String getDescription() {
        return description;
    }
}
