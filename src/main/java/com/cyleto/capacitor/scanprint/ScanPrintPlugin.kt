/*
 * Exposes a USB flatbed scanner to JavaScript as the ScanPrint plugin by delegating every call to
 * one ScanPrintScanner and converting results to JSObject replies. load() must run first: it
 * creates the scanner with an event callback and starts USB monitoring. Scanner events are posted
 * to the main looper and then mapped to named listener notifications in dispatchEvent. initialize
 * answers asynchronously through callbacks, while the other methods resolve before returning.
 */
package com.cyleto.capacitor.scanprint

import android.os.Handler
import android.os.Looper
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Headless Capacitor plugin for the USB flatbed scanner.
 *
 * Emits events:
 * - scanComplete
 * - scanError
 * - statusPoll
 * - scannerAttached
 * - scannerDetached
 */
@CapacitorPlugin(name = "ScanPrint")
class ScanPrintPlugin : Plugin() {

    /**
     * Set only in load(). A plugin method called before load() would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var scanner: ScanPrintScanner
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun load() {
        // The callback can fire on any thread. Posting each event keeps every notifyListeners call
        // on the main thread and in the order the events were posted.
        scanner = ScanPrintScanner(context) { event ->
            // Dispatch events to Capacitor listeners on the main thread
            mainHandler.post {
                dispatchEvent(event)
            }
        }
        scanner.startUsbMonitoring()
    }

    override fun handleOnDestroy() {
        // This guard skips teardown when load() never ran, so destroying the plugin cannot hit the
        // lateinit exception.
        if (::scanner.isInitialized) {
            scanner.stopUsbMonitoring()
            scanner.disconnect()
        }
        super.handleOnDestroy()
    }

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        val availability = scanner.checkAvailability()
        val ret = JSObject().apply {
            put("available", availability.available)
            put("hasPermission", availability.hasPermission)
            // Null identity fields are left out of the reply instead of being written as null, so
            // JavaScript sees them as absent.
            availability.deviceName?.let { put("deviceName", it) }
            availability.vendorId?.let { put("vendorId", it) }
            availability.productId?.let { put("productId", it) }
        }
        call.resolve(ret)
    }

    @PluginMethod
    fun initialize(call: PluginCall) {
        // The call is neither resolved nor rejected here. Exactly one of the two callbacks settles
        // it later, with the version string or the error message.
        scanner.initialize(
            onSuccess = { version ->
                val ret = JSObject().apply { put("version", version) }
                call.resolve(ret)
            },
            onError = { msg -> call.reject(msg) },
        )
    }

    @PluginMethod
    fun calibrate(call: PluginCall) {
        val step = call.getInt("step")
        // A missing step rejects the call before the scanner is touched. Param is optional and
        // falls back to 0.
        if (step == null) {
            call.reject("step is required")
            return
        }
        val param = call.getInt("param") ?: 0

        val success = scanner.calibrate(step, param)
        val ret = JSObject().apply { put("success", success) }
        call.resolve(ret)
    }

    @PluginMethod
    fun rejectPaper(call: PluginCall) {
        scanner.rejectPaper()
        call.resolve()
    }

    @PluginMethod
    fun disconnect(call: PluginCall) {
        scanner.disconnect()
        call.resolve()
    }

    @PluginMethod
    fun getStatus(call: PluginCall) {
        // These keys match the statusPoll event payload, so JavaScript can handle a polled reply
        // and a pushed update the same way. The composite status and calibration status are read
        // separately from this snapshot.
        val s = scanner.getLastScannerStatus()

        val ret = JSObject().apply {
            put("status", scanner.getStatus())
            put("state", s.state)
            put("flags", s.flags)
            put("subState", s.subState)
            put("statusByte2", s.statusByte2)
            put("lineCounter", s.lineCounter)
            put("pollSeq", s.pollSeq)
            put("rawHex", s.rawHex())
            put("calibrationStatus", scanner.getCalibrationStatus())
        }
        call.resolve(ret)
    }

    /**
     * Each event type maps to one listener name. StatusUpdate is dropped, so only five of the six
     * types reach JavaScript.
     */
    private fun dispatchEvent(event: ScannerEvent) {
        when (event) {
            is ScannerEvent.ScanComplete -> {
                val obj = JSObject().apply {
                    put("imageBase64", event.imageBase64)
                    put("imageMimeType", event.imageMimeType)
                    put("imageDataUrl", event.imageDataUrl)
                    put("width", event.width)
                    put("height", event.height)
                    put("colourPlanes", event.colourPlanes)
                    put("bitsPerPlane", event.bitsPerPlane)
                }
                notifyListeners("scanComplete", obj)
            }
            is ScannerEvent.Error -> {
                val obj = JSObject().apply {
                    put("code", event.code)
                    put("message", event.message)
                    put("isDebug", event.isDebug)
                }
                notifyListeners("scanError", obj)
            }
            is ScannerEvent.StatusUpdate -> {
                // Internal  -  no JS notification
            }
            is ScannerEvent.StatusPoll -> {
                val obj = JSObject().apply {
                    put("status", event.compositeStatus)
                    put("state", event.state)
                    put("flags", event.flags)
                    put("subState", event.subState)
                    put("statusByte2", event.statusByte2)
                    put("lineCounter", event.lineCounter)
                    put("pollSeq", event.pollSeq)
                    put("rawHex", event.rawHex)
                    put("calibrationStatus", event.calibrationStatus)
                }
                notifyListeners("statusPoll", obj)
            }
            is ScannerEvent.ScannerAttached -> {
                val obj = JSObject().apply {
                    put("deviceName", event.deviceName)
                    put("vendorId", event.vendorId)
                    put("productId", event.productId)
                    put("hasPermission", event.hasPermission)
                }
                notifyListeners("scannerAttached", obj)
            }
            is ScannerEvent.ScannerDetached -> {
                // Detachment carries no device details, only an empty payload.
                notifyListeners("scannerDetached", JSObject())
            }
        }
    }
}
