// Stand-in for the StarIO10 SDK (not served to this build): printer discovery and its factory. It
// finds the stand-in printers of the asked interface types, then finishes after discoveryTime.
package com.starmicronics.stario10

import android.content.Context
import standin.StandInPrinters

interface StarDeviceDiscoveryManager {
    interface Callback {
        fun onPrinterFound(printer: StarPrinter)
        fun onDiscoveryFinished()
    }

    /** Milliseconds the discovery runs before onDiscoveryFinished. */
    var discoveryTime: Int
    var callback: Callback?

    fun startDiscovery()
    fun stopDiscovery()
}

object StarDeviceDiscoveryManagerFactory {
    fun create(interfaceTypes: List<InterfaceType>, context: Context): StarDeviceDiscoveryManager =
        StandInDiscoveryManager(interfaceTypes, context)
}

private class StandInDiscoveryManager(
    private val interfaceTypes: List<InterfaceType>,
    private val context: Context,
) : StarDeviceDiscoveryManager {
    override var discoveryTime = 10000
    override var callback: StarDeviceDiscoveryManager.Callback? = null
    private var thread: Thread? = null

    override fun startDiscovery() {
        thread = Thread {
            try {
                for (device in StandInPrinters.ofTypes(interfaceTypes)) {
                    val settings = StarConnectionSettings(device.interfaceType, device.identifier)
                    callback?.onPrinterFound(StarPrinter(settings, context))
                }
                Thread.sleep(discoveryTime.toLong())
                callback?.onDiscoveryFinished()
            } catch (_: InterruptedException) {
            }
        }.apply {
            isDaemon = true
            start()
        }
    }

    override fun stopDiscovery() {
        thread?.interrupt()
    }
}
