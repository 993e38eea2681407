package com.garrafen.autoupdater;

/**
 * Told when the update window closes.
 */
public interface UpdateCloseListener {
    void updateClosed();
}
