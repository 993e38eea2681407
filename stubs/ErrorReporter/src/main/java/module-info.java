// Stand-in for the vendor's ErrorReporter module (its report service cannot be had).
module ErrorReporter {
    requires transitive java.desktop;

    exports com.garrafen.errorreporter;
}
