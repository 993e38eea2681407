package com.garrafen.licenses;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the vendor's licence manager. The licence server cannot be had: it refuses every
 * licence, so no licence file is ever held as valid here.
 */
public final class LicenseManager
{
    private LicenseManager() {}

    /**
     * @return The licences the server accepted: none, since it always refuses.
     */
    public static List<LicenseFile> getLicenses()
    {
        return Collections.emptyList();
    }
}
