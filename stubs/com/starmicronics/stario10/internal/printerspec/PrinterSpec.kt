// Stand-in for the StarIO10 SDK's internals (not served to this build): one model's name patterns,
// in the positional order PrinterSpecs builds them. Each pattern is a primary regex and an
// optional fallback. The numbered values are passed by PrinterSpecs and read by nothing here.
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterEmulation

internal class PrinterSpec(
    val emulation: StarPrinterEmulation,
    val name: String,
    val firmwareName: Pair<String, String?>,
    val exModelName: Pair<String, String?>? = null,
    val deviceModel: Pair<String, String?>? = null,
    val flag1: Boolean = false,
    val peripheralName: Pair<String, String?>? = null,
    val bluetoothDeviceName: Pair<String, String?>? = null,
    val code: Int? = null,
    val productName: Pair<String, String?>? = null,
    val flag2: Boolean = false,
    val flag3: Boolean = false,
    val flag4: Boolean = false,
    val flag5: Boolean = false,
    val flag6: Boolean = false,
    val flag7: Boolean = false,
    val flag8: Boolean = false,
    val flag9: Boolean = false,
    val options: PrinterSpecOptions = PrinterSpecOptions(false, false, false),
)

internal class PrinterSpecOptions(val option1: Boolean, val option2: Boolean, val option3: Boolean)
