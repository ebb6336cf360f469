/*
 * Bridges JavaScript calls to a Star printer manager through Capacitor. Each plugin method reads
 * its options from the call and checks Bluetooth permission when the request names bluetooth. It
 * then runs the manager work in a coroutine and resolves or rejects the call. The manager is
 * created in load and the scope is cancelled on destroy, so load must run before any method
 * touches the manager. After a successful connect, disconnect or print, listeners receive a
 * statusChanged event with the connection state and the current printer info.
 */
package com.cyleto.capacitor.starxpand

import android.Manifest
import android.os.Build
import android.util.Log
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The bluetooth alias groups the connect and scan permissions, and the plugin requests them only
 * on Android 12 and later.
 */
@CapacitorPlugin(
    name = "StarXpand",
    permissions = [
        Permission(
            alias = "bluetooth",
            strings = [
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
            ],
        ),
    ],
)
class StarXpandPlugin : Plugin() {
    lateinit var manager: StarXpandPrinterManager
    /**
     * Work launched here runs on the main dispatcher. SupervisorJob keeps one call's failed
     * coroutine from cancelling the coroutines of other calls.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun load() {
        // manager is lateinit, so any method or handleOnDestroy that runs before load throws
        // UninitializedPropertyAccessException.
        manager = StarXpandPrinterManager(context)
    }

    /**
     * Cancels the discovery, connect and print work still running, then lets the manager release
     * its resources when the host is destroyed.
     */
    override fun handleOnDestroy() {
        scope.cancel()
        manager.cleanup()
    }

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        val result = JSObject().apply {
            // Always reports true without probing hardware or the manager.
            put("available", true)
        }
        call.resolve(result)
    }

    @PluginMethod
    override fun requestPermissions(call: PluginCall) {
        // Below Android 12 these runtime Bluetooth permissions do not exist, so the method reports
        // granted without prompting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val result = JSObject().apply {
                put("bluetooth", PermissionState.GRANTED.toString().lowercase())
            }
            call.resolve(result)
            return
        }
        // The result is delivered to permissionsCallback, which is found by the name passed here.
        requestPermissionForAlias("bluetooth", call, "permissionsCallback")
    }

    @PermissionCallback
    private fun permissionsCallback(call: PluginCall) {
        val result = JSObject().apply {
            // Lowercased so the value has the same form as the one returned on pre-Android-12
            // devices.
            put("bluetooth", getPermissionState("bluetooth").toString().lowercase())
        }
        call.resolve(result)
    }

    @PluginMethod
    fun discoverPrinters(call: PluginCall) {
        if (!ensureBluetoothPermissionWhenNeeded(call, "discoverPrinters")) {
            return
        }
        val input = call.data
        val interfaceTypes = StarMapper.toInterfaceTypes(input.optJSONArray("interfaceTypes"))
        // Falls back to 10000 ms when the option is missing or not an integer.
        val discoveryTimeMs = input.optInt("discoveryTimeMs", 10000)
        scope.launch {
            try {
                val printers = manager.discover(interfaceTypes, discoveryTimeMs)
                val array = JSArray()
                printers.forEach { array.put(StarMapper.printerToJs(it)) }
                call.resolve(JSObject().apply {
                    put("printers", array)
                })
            } catch (error: TimeoutCancellationException) {
                reject(call, "DISCOVERY_TIMEOUT", "Discovery timed out before completion", error)
            } catch (error: Exception) {
                reject(call, "DISCOVERY_FAILED", "Failed to discover printers", error)
            }
        }
    }

    @PluginMethod
    fun connect(call: PluginCall) {
        if (!ensureBluetoothPermissionWhenNeeded(call, "connect")) {
            return
        }
        val interfaceType = call.getString("interfaceType")
        val identifier = call.getString("identifier")
        scope.launch {
            try {
                // Mapping happens inside the try, so an IllegalArgumentException from the mapper
                // becomes INVALID_ARGUMENT with the mapper's message.
                val settings = StarMapper.toConnectionSettings(interfaceType, identifier)
                val printer = manager.connect(settings)
                call.resolve(JSObject().apply {
                    put("connected", true)
                    put("printer", StarMapper.printerToJs(printer))
                })
                // The event is sent only after a successful connect and reflects the manager's
                // state at that moment.
                notifyListeners("statusChanged", statusEvent())
            } catch (error: IllegalArgumentException) {
                reject(call, "INVALID_ARGUMENT", error.message ?: "Invalid connect options", error)
            } catch (error: Exception) {
                reject(call, "CONNECT_FAILED", "Failed to connect printer", error)
            }
        }
    }

    @PluginMethod
    fun disconnect(call: PluginCall) {
        scope.launch {
            try {
                manager.disconnect()
                call.resolve(JSObject().apply { put("disconnected", true) })
                notifyListeners("statusChanged", statusEvent())
            } catch (error: Exception) {
                reject(call, "DISCONNECT_FAILED", "Failed to disconnect printer", error)
            }
        }
    }

    @PluginMethod
    fun getStatus(call: PluginCall) {
        scope.launch {
            try {
                val result = JSObject().apply {
                    val isConnected = manager.isConnected()
                    put("connected", isConnected)
                    if (isConnected) {
                        try {
                            // A failed status read does not reject the call. The result stays
                            // connected: true and gains statusUnavailable: true instead of a
                            // status.
                            put("status", manager.getStatus())
                        } catch (error: Exception) {
                            Log.w(TAG, "getStatus: connected but status read failed", error)
                            put("statusUnavailable", true)
                        }
                    }
                }
                call.resolve(result)
            } catch (error: Exception) {
                reject(call, "NATIVE_ERROR", "Failed to retrieve status", error)
            }
        }
    }

    @PluginMethod
    fun printReceipt(call: PluginCall) {
        val input = call.data
        val sections = input.optJSONArray("sections")
        val requestedRenderMode = call.getString("renderMode")
        scope.launch {
            try {
                if (!manager.isConnected()) {
                    // Called without an error, so reject copies the code into the rejection data.
                    reject(call, "NOT_CONNECTED", "Printer not connected")
                    return@launch
                }
                val printerModel = manager.currentPrinterModel()
                val printerIdentifier = manager.currentPrinterIdentifier()
                // Whether the printer is graphics-only is read from the current printer and
                // decides how the sections are built.
                val graphicsOnly = manager.isCurrentPrinterGraphicsOnly()
                val commands = StarPrintBuilder.build(sections, requestedRenderMode, graphicsOnly, printerModel, printerIdentifier)
                manager.print(commands)
                call.resolve(JSObject().apply {
                    put("printed", true)
                    // Uses the same requested mode and graphicsOnly flag as the build, so the
                    // response reports the render mode that was actually applied.
                    put("renderMode", StarPrintBuilder.resolveRenderMode(requestedRenderMode, graphicsOnly))
                })
                notifyListeners("statusChanged", statusEvent())
                Log.d(TAG, "printReceipt model=$printerModel identifier=$printerIdentifier requestedRenderMode=$requestedRenderMode graphicsOnly=$graphicsOnly")
            } catch (error: IllegalArgumentException) {
                reject(call, "INVALID_ARGUMENT", error.message ?: "Invalid print options", error)
            } catch (error: Exception) {
                reject(call, "PRINT_FAILED", "Failed to print receipt", error)
            }
        }
    }

    private fun ensureBluetoothPermissionWhenNeeded(call: PluginCall, method: String): Boolean {
        val interfaceType = call.getString("interfaceType")
        val interfaceTypes = call.data.optJSONArray("interfaceTypes")
        // Checks the raw JSON text, so any element containing bluetooth counts. For example,
        // ["lan","bluetooth"] gives true.
        val usesBluetooth = interfaceType == "bluetooth" ||
            (interfaceTypes?.toString()?.contains("bluetooth") == true)
        // This check never prompts the user. It only rejects a call when permission is not already
        // granted on Android 12 and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !usesBluetooth) {
            return true
        }
        if (getPermissionState("bluetooth") != PermissionState.GRANTED) {
            reject(call, "PERMISSION_DENIED", "Bluetooth permission is required for $method")
            return false
        }
        return true
    }

    private fun statusEvent(): JSObject {
        return JSObject().apply {
            put("connected", manager.isConnected())
            // The printer key is left out when the manager has no current printer info.
            manager.currentPrinterInfo()?.let { printer ->
                put("printer", printer)
            }
        }
    }

    private fun reject(call: PluginCall, code: String, message: String, error: Throwable? = null) {
        if (error != null) {
            // call.reject takes an Exception, so any other Throwable is wrapped first.
            val loggedError = error as? Exception ?: Exception(error)
            call.reject(message, code, loggedError)
        } else {
            // Without an error, the code is also placed in the data object so JavaScript can read
            // it.
            call.reject(message, code, JSObject().apply { put("code", code) })
        }
    }

    companion object {
        private const val TAG = "StarXpandPlugin"
    }
}
