package com.garrafen.licenses;

/**
 * Stand-in: a product entitlement granted by a licence.
 */
public interface Entitlement
{
    String getType();
}
