// Stand-in for Star receipt printers (devices, not rebuilt): printers the example or a test adds,
// each with an interface type, identifier, firmware name and status, keeping the documents it was
// sent.
package standin

import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarPrinterStatus
import java.util.concurrent.CopyOnWriteArrayList

object StandInPrinters {
    class Device(
        val interfaceType: InterfaceType,
        val identifier: String,
        val firmwareName: String,
        @Volatile var status: StarPrinterStatus,
    ) {
        val documents: MutableList<String> = CopyOnWriteArrayList()
    }

    private val devices = CopyOnWriteArrayList<Device>()

    fun add(interfaceType: InterfaceType, identifier: String, firmwareName: String, status: StarPrinterStatus = StarPrinterStatus()): Device =
        Device(interfaceType, identifier, firmwareName, status).also { devices.add(it) }

    fun find(interfaceType: InterfaceType, identifier: String): Device? =
        devices.firstOrNull { it.interfaceType == interfaceType && it.identifier == identifier }

    fun ofTypes(interfaceTypes: List<InterfaceType>): List<Device> = devices.filter { it.interfaceType in interfaceTypes }

    fun clear() = devices.clear()
}
