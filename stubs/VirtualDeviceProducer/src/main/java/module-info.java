// Stand-in for the vendor's virtual device module and its HID driver, which cannot be had.
module VirtualDeviceProducer {
    requires java.logging;

    exports com.garrafen.virtualdevice;
}
