package com.garrafen.msign.desktop.dto;

/**
 * An error reported by the server: its message and stack trace as text.
 */
public class MSignException
{
    private String message;
    private String stackTrace;

    public String getMessage()
    {
        return this.message;
    }

    public String getStackTrace()
    {
        return this.stackTrace;
    }
}
