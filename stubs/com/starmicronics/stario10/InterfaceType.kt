// Stand-in for the StarIO10 SDK (not served to this build): the interfaces a printer is reached by.
package com.starmicronics.stario10

enum class InterfaceType {
    Lan,
    Bluetooth,
    Usb,
}
