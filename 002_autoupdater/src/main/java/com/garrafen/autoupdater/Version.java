package com.garrafen.autoupdater;

/**
 * A product version made of major, minor and release numbers, written "major.minor.release".
 */
public class Version {
    private final int major;
    private final int minor;
    private final int release;

    public Version(int major, int minor, int release) {
        this.major = major;
        this.minor = minor;
        this.release = release;
    }

    /**
     * @param version A version written "major.minor.release", e.g. "1.2.13"
     */
    public Version(String version) {
        String[] parts = version.trim().split("\\.");
        major = Integer.parseInt(parts[0]);
        minor = Integer.parseInt(parts[1]);
        release = Integer.parseInt(parts[2]);
    }

    /**
     * Compares this version with another.
     * @param other The version to compare with
     * @return A negative number, zero or a positive number as this version is older than, the same as or newer than the other
     */
    public int compare(Version other) {
        if (major != other.major) {
            return Integer.compare(major, other.major);
        }
        if (minor != other.minor) {
            return Integer.compare(minor, other.minor);
        }
        return Integer.compare(release, other.release);
    }

    /**
     * @param other The version to compare with
     * @return True if this version is newer than the other
     */
    public boolean after(Version other) {
        return compare(other) > 0;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + release;
    }
}
