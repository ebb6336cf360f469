// Stand-in for the StarIO10 SDK's internals (not served to this build): what a model lookup found.
package com.starmicronics.stario10.internal.printerinformation

import com.starmicronics.stario10.StarPrinterModel

internal data class ModelDetectionResult(
    val model: StarPrinterModel,
    /** Found only by a fallback pattern. */
    val deprecated: Boolean = false,
    /** Found from a Bluetooth device name. */
    val ble: Boolean = false,
)
