package com.garrafen.msign.desktop;

import com.garrafen.licenses.Entitlement;
import com.garrafen.licenses.LicenseEvaluation;
import com.garrafen.licenses.LicenseFile;
import com.garrafen.licenses.LicenseManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides convenience methods around product licensing.
 */
public class LicenseUtility
{
    // Class wide logger.
    private final static Logger LOGGER = Logger.getLogger( LicenseUtility.class.getName() );

    // The cached result.
    private static boolean licensed = false;

    // The name of the entitlement.
    private final static String ENTITLEMENT = "msign_desktop";

    // Makes it simple for us to not have an instance of the class.
    private LicenseUtility() {}

    /**
     * Indicates if the product is licensed.
     *
     * @return True if the product is licensed, false otherwise.
     */
    public static boolean isLicensed()
    {
        if( LicenseUtility.licensed )
        {
            LicenseUtility.LOGGER.info( "Product IS licensed (cached result)." );
            return true;
        }

        for ( LicenseFile license : LicenseManager.getLicenses() )
        {
            for ( LicenseEvaluation evaluation : license.getEvaluations() )
            {
                if ( evaluation.isValid() )
                {
                    // Loop over entitlements
                    for ( Entitlement e : evaluation.getEntitlements() )
                    {
                        if ( LicenseUtility.ENTITLEMENT.equalsIgnoreCase( e.getType() ) )
                        {
                            LicenseUtility.licensed = true;
                            LicenseUtility.LOGGER.log( Level.INFO, "Product IS licensed: Assignment ID {0}", evaluation.getAssignment().getId() );
                            return LicenseUtility.licensed;
                        }
                    }
                }
            }
        }

        LicenseUtility.licensed = false;
        LicenseUtility.LOGGER.info( "Product IS NOT licensed (couldn't find valid license)." );
        return LicenseUtility.licensed;
    }
}
