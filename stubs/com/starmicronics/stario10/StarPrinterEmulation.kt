// Stand-in for the StarIO10 SDK (not served to this build): the command emulations PrinterSpecs names.
package com.starmicronics.stario10

enum class StarPrinterEmulation {
    StarPRNT,
    StarGraphic,
    StarLine,
    StarDot,
}
