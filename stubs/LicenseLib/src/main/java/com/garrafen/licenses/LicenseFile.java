package com.garrafen.licenses;

import java.util.List;

/**
 * Stand-in: a licence file and the server's evaluations of it.
 */
public interface LicenseFile
{
    List<LicenseEvaluation> getEvaluations();
}
