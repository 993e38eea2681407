package com.garrafen.licenses;

import java.util.List;

/**
 * Stand-in: the licence server's evaluation of a licence for one assignment.
 */
public interface LicenseEvaluation
{
    boolean isValid();

    List<Entitlement> getEntitlements();

    Assignment getAssignment();
}
