// Stand-in for the StarIO10 SDK (not served to this build): a printer's reported status.
package com.starmicronics.stario10

data class StarPrinterStatus(
    val hasError: Boolean = false,
    val paperEmpty: Boolean = false,
    val coverOpen: Boolean = false,
    val drawerOpenCloseSignal: Boolean = false,
)
