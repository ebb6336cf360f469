/*
 * Converts between plugin-side strings or JSON and StarIO10 types. Interface names map to
 * InterfaceType and back, an interface name plus an identifier become StarConnectionSettings, and
 * printers and printer statuses are flattened into JSObjects for the Capacitor bridge. Bad input
 * is reported by throwing IllegalArgumentException rather than by falling back to a default.
 */
package com.cyleto.capacitor.starxpand

import com.getcapacitor.JSObject
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterStatus
import org.json.JSONArray

object StarMapper {
    fun toInterfaceType(value: String?): InterfaceType {
        // Matching ignores case. Null or any unknown name throws.
        return when (value?.lowercase()) {
            "lan" -> InterfaceType.Lan
            "bluetooth" -> InterfaceType.Bluetooth
            "usb" -> InterfaceType.Usb
            else -> throw IllegalArgumentException("Unsupported interfaceType: $value")
        }
    }

    fun toConnectionSettings(interfaceType: String?, identifier: String?): StarConnectionSettings {
        // Checked before the interface type, so a blank identifier is reported even when
        // interfaceType is also invalid.
        if (identifier.isNullOrBlank()) {
            throw IllegalArgumentException("identifier is required")
        }

        val type = toInterfaceType(interfaceType)
        return StarConnectionSettings(type, identifier)
    }

    fun toInterfaceTypes(values: JSONArray?): List<InterfaceType> {
        // A null or empty array means all three interfaces.
        if (values == null || values.length() == 0) {
            return listOf(InterfaceType.Lan, InterfaceType.Bluetooth, InterfaceType.Usb)
        }

        val types = mutableListOf<InterfaceType>()
        for (i in 0 until values.length()) {
            // If any entry is not one of the three names, the whole call throws.
            types.add(toInterfaceType(values.optString(i)))
        }

        return types
    }

    fun printerToJs(printer: StarPrinter): JSObject {
        val connection = printer.connectionSettings
        return JSObject().apply {
            put("identifier", connection.identifier)
            put("interfaceType", interfaceTypeToJs(connection.interfaceType))
        }
    }

    fun statusToJs(status: StarPrinterStatus): JSObject {
        return JSObject().apply {
            put("hasError", status.hasError)
            put("paperEmpty", status.paperEmpty)
            put("coverOpen", status.coverOpen)
            put("drawerOpenCloseSignal", status.drawerOpenCloseSignal)
        }
    }

    fun interfaceTypeToJs(value: InterfaceType): String {
        return when (value) {
            InterfaceType.Lan -> "lan"
            InterfaceType.Bluetooth -> "bluetooth"
            InterfaceType.Usb -> "usb"
            else -> value.name.lowercase()
        }
    }
}
