// Stand-in for the StarIO10 SDK (not served to this build): how to reach one printer.
package com.starmicronics.stario10

class StarConnectionSettings(val interfaceType: InterfaceType, val identifier: String)
