module com.garrafen.msign.desktop {
    
    // Java SE modules required for the application.
    requires java.base;
    requires java.logging;
    requires java.desktop;
    requires java.sql;
    
    // External modules required for the application.
    requires jopt.simple;
    requires AutoUpdater;
    requires ErrorReporter;
    requires jna;
    requires Java.WebSocket;
    requires VirtualDeviceProducer;
    requires MessageBusJava;
    requires LicenseLib;
    requires gson;
    requires org.apache.commons.codec;
    requires core;
    
    // Exports from this module.
    exports com.garrafen.msign.desktop;
    
    // Opens for the GSON library to deal with.
    opens com.garrafen.msign.desktop.dto;
    opens com.garrafen.msign.desktop.message;
}
