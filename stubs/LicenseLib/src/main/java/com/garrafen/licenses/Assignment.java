package com.garrafen.licenses;

/**
 * Stand-in: the assignment of a licence to a user or machine.
 */
public interface Assignment
{
    String getId();
}
