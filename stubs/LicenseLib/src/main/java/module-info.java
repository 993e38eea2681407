// Stand-in for the vendor's licence library. Its licence server cannot be had and always refuses.
module LicenseLib {
    exports com.garrafen.licenses;
}
