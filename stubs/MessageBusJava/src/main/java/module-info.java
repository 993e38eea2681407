// Stand-in for the vendor's MessageBusJava module, the virtual HID driver's message bus. No code
// here calls it, so the stand-in is an empty module.
module MessageBusJava {
}
