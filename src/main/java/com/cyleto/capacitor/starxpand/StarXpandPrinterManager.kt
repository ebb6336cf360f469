/*
 * Wraps the StarIO10 SDK for a Capacitor plugin: it runs timed printer discovery and holds at most
 * one opened printer, which status, print and model queries use. discover builds a fresh discovery
 * manager, gathers printers reported by SDK callbacks under a lock, and waits for the finish
 * callback with a grace period. connect closes any held printer before opening the new one, and
 * getStatus and print throw IllegalStateException when none is held. cleanup stops discovery and
 * starts closing the printer without waiting.
 */
package com.cyleto.capacitor.starxpand

import android.content.Context
import android.util.Log
import com.getcapacitor.JSObject
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarDeviceDiscoveryManagerFactory
import com.starmicronics.stario10.StarPrinter
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class StarXpandPrinterManager(private val context: Context) {
    companion object {
        private const val TAG = "StarXpandPrinterManager"
    }

    /**
     * Lets a later discover or cleanup stop a run still in progress.
     */
    private var discoveryManager: StarDeviceDiscoveryManager? = null
    private var printer: StarPrinter? = null

    suspend fun discover(
        interfaceTypes: List<InterfaceType>,
        discoveryTimeMs: Int
    ): List<StarPrinter> = withContext(Dispatchers.IO) {
        val found = mutableListOf<StarPrinter>()
        // Completed by onDiscoveryFinished; the isCompleted check makes a repeated callback
        // harmless.
        val completion = CompletableDeferred<Unit>()

        discoveryManager?.stopDiscovery()
        val manager = StarDeviceDiscoveryManagerFactory.create(interfaceTypes, context)
        manager.discoveryTime = discoveryTimeMs
        manager.callback = object : StarDeviceDiscoveryManager.Callback {
            override fun onPrinterFound(printer: StarPrinter) {
                // Callbacks can arrive on SDK threads, so found is only touched inside
                // synchronized(found).
                synchronized(found) {
                    found.add(printer)
                }
                Log.d(
                    TAG,
                    "onPrinterFound identifier=${printer.connectionSettings.identifier} interface=${printer.connectionSettings.interfaceType}"
                )
            }

            override fun onDiscoveryFinished() {
                Log.d(TAG, "onDiscoveryFinished")
                if (!completion.isCompleted) {
                    completion.complete(Unit)
                }
            }
        }

        discoveryManager = manager

        Log.d(
            TAG,
            "discover start interfaceTypes=$interfaceTypes discoveryTimeMs=$discoveryTimeMs"
        )
        try {
            manager.startDiscovery()
            // Allows 2500 ms beyond the discovery time, e.g. 10000 ms waits up to 12500 ms; on
            // timeout the printers found so far are only logged and the exception reaches the
            // caller.
            withTimeout(discoveryTimeMs + 2500L) {
                completion.await()
            }
            return@withContext synchronized(found) { found.toList() }.also { result ->
                Log.d(TAG, "discover finished count=${result.size}")
            }
        } catch (e: TimeoutCancellationException) {
            val result = synchronized(found) { found.toList() }
            Log.w(TAG, "discover timeout count=${result.size}", e)
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "discover error", e)
            throw e
        } finally {
            try {
                manager.stopDiscovery()
            } catch (_: Exception) {
            }
            // The identity check keeps this run from clearing a manager that a newer discover call
            // has already stored.
            if (discoveryManager === manager) {
                discoveryManager = null
            }
        }
    }

    suspend fun connect(settings: StarConnectionSettings): StarPrinter = withContext(Dispatchers.IO) {
        // Close any existing connection first
        disconnect()

        val newPrinter = StarPrinter(settings, context)
        // printer is assigned only after openAsync succeeds, so a failed open leaves it null
        // because disconnect already cleared it.
        newPrinter.openAsync().await()
        printer = newPrinter
        return@withContext newPrinter
    }

    suspend fun disconnect() = withContext(Dispatchers.IO) {
        val currentPrinter = printer ?: return@withContext
        // Cleared before closing, so a failed close still leaves the manager disconnected.
        printer = null
        try {
            currentPrinter.closeAsync().await()
        } catch (e: Exception) {
            // Ignore close errors
        }
    }

    suspend fun getStatus(): JSObject = withContext(Dispatchers.IO) {
        val currentPrinter = printer ?: throw IllegalStateException("Printer not connected")
        val status = currentPrinter.getStatusAsync().await()
        return@withContext StarMapper.statusToJs(status)
    }

    suspend fun print(commands: String) = withContext(Dispatchers.IO) {
        val currentPrinter = printer ?: throw IllegalStateException("Printer not connected")
        currentPrinter.printAsync(commands).await()
    }

    fun currentPrinterInfo(): JSObject? {
        return printer?.let { StarMapper.printerToJs(it) }
    }

    fun currentPrinterIdentifier(): String? {
        return printer?.connectionSettings?.identifier
    }

    fun currentPrinterModel(): String? {
        val currentPrinter = printer ?: return null
        return resolvePrinterModel(currentPrinter)
    }

    fun isCurrentPrinterGraphicsOnly(): Boolean {
        // An unknown model becomes blank and counts as not graphics-only.
        val model = currentPrinterModel().orEmpty().lowercase()
        if (model.isBlank()) {
            return false
        }

        // TSP100III and TSP100IIU+ models are treated as graphics-only.
        return model.contains("tsp100iii") || model.contains("tsp100iiu+")
    }

    private fun resolvePrinterModel(currentPrinter: StarPrinter): String? {
        return try {
            // The model is read through any public zero-argument method named getModel, case
            // ignored; a missing method or a reflection failure gives null.
            val method = currentPrinter.javaClass.methods.firstOrNull {
                it.name.equals("getModel", ignoreCase = true) && it.parameterCount == 0
            }
            method?.invoke(currentPrinter)?.toString()
        } catch (_: Exception) {
            null
        }
    }

    fun isConnected(): Boolean {
        // Only reports that a printer was opened and not disconnected; the device itself is not
        // queried.
        return printer != null
    }

    fun cleanup() {
        discoveryManager?.stopDiscovery()
        discoveryManager = null
        // The close is started but not awaited, so cleanup returns at once.
        printer?.closeAsync()
        printer = null
    }
}
