/**
 * Needs desktop, logging, Gson and ErrorReporter; exports both packages and opens dto to
 * reflection.
 */
module AutoUpdater {
    requires transitive java.desktop;
    requires java.logging;
    
    requires transitive gson;
    requires ErrorReporter;
    
    exports com.garrafen.autoupdater;
    exports com.garrafen.autoupdater.dto;
    opens com.garrafen.autoupdater.dto;
}
