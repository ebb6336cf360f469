// Stand-in for the StarIO10 SDK (not served to this build): one printer, reached through the
// stand-in devices in standin.StandInPrinters. On open it finds its model through PrinterSpecs.
package com.starmicronics.stario10

import android.content.Context
import com.starmicronics.stario10.internal.printerspec.PrinterSpecs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import standin.StandInPrinters
import java.io.IOException

class StarPrinter(val connectionSettings: StarConnectionSettings, private val context: Context) {
    private val scope = CoroutineScope(Dispatchers.IO)
    private var device: StandInPrinters.Device? = null

    /** The name of the spec PrinterSpecs matched to the firmware name, once open. */
    var model: String? = null
        private set

    fun openAsync(): Deferred<Unit> = scope.async {
        val found = StandInPrinters.find(connectionSettings.interfaceType, connectionSettings.identifier)
            ?: throw IOException("No printer ${connectionSettings.identifier} on ${connectionSettings.interfaceType}")
        val specs = PrinterSpecs.specMap()
        model = specs[PrinterSpecs.matchFirmwareName(found.firmwareName, specs).model]?.name
        device = found
    }

    fun closeAsync(): Deferred<Unit> = scope.async {
        device = null
    }

    fun getStatusAsync(): Deferred<StarPrinterStatus> = scope.async {
        openDevice().status
    }

    fun printAsync(commands: String): Deferred<Unit> = scope.async {
        openDevice().documents.add(commands)
    }

    private fun openDevice(): StandInPrinters.Device = device ?: throw IllegalStateException("Printer is not open")
}
