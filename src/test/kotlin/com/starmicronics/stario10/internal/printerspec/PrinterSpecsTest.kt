/*
 * Pins how the PrinterSpecs match functions map each kind of reported name to a
 * ModelDetectionResult against the spec map. A primary pattern gives the model alone, a match
 * found only through a fallback also sets deprecated, no match gives Unknown, and Bluetooth
 * lookups set ble whatever they find.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.printerinformation.ModelDetectionResult
import org.junit.Assert.assertEquals
import org.junit.Test

class PrinterSpecsTest {
    private val specs = PrinterSpecs.specMap()

    @Test
    fun firmwareNamesMatchPrimaryPatternsInMapOrderBeforeAnyFallback() {
        // The SK firmware name must give TSP100IV_SK, not the plain TSP100IV that the next line's
        // shorter name gives.
        assertEquals(ModelDetectionResult(StarPrinterModel.TSP100IV_SK), PrinterSpecs.matchFirmwareName("TSP143IV SK", specs))
        assertEquals(ModelDetectionResult(StarPrinterModel.TSP100IV), PrinterSpecs.matchFirmwareName("TSP143IV", specs))
        assertEquals(ModelDetectionResult(StarPrinterModel.TSP100IIIU), PrinterSpecs.matchFirmwareName("TSP100IIIU Ver5", specs))
        // "TSP143" alone reaches TSP100IV only through a fallback, so the result is flagged
        // deprecated.
        assertEquals(ModelDetectionResult(StarPrinterModel.TSP100IV, deprecated = true), PrinterSpecs.matchFirmwareName("TSP143", specs))
        // An empty firmware name is expected to give TSP100LAN rather than Unknown.
        assertEquals(ModelDetectionResult(StarPrinterModel.TSP100LAN), PrinterSpecs.matchFirmwareName("", specs))
        assertEquals(ModelDetectionResult(StarPrinterModel.Unknown), PrinterSpecs.matchFirmwareName("Printer", specs))
        // Maps the found model back through the same map to its spec's name, as
        // StarPrinter.openAsync does to set model.
        assertEquals("TSP100IIU+", specs[PrinterSpecs.matchFirmwareName("TSP100IIU+ Ver1", specs).model]!!.name)
    }

    @Test
    fun otherNamesMatchOnlySpecsThatGiveThem() {
        assertEquals(ModelDetectionResult(StarPrinterModel.Unknown), PrinterSpecs.matchDeviceModel(null, specs))
        assertEquals(ModelDetectionResult(StarPrinterModel.TSP100IV), PrinterSpecs.matchDeviceModel("TSP143IV", specs))
        assertEquals(ModelDetectionResult(StarPrinterModel.TSP100IV), PrinterSpecs.matchExModelName("TSP143IV (STR-001)", specs))
        assertEquals(ModelDetectionResult(StarPrinterModel.TSP100IV_SK), PrinterSpecs.matchExModelName("TSP143IV SK (STR-001)", specs))
        // With the "(STR-001)" suffix, "TSP143" behaves as it does in firmware names: fallback
        // only, so deprecated.
        assertEquals(ModelDetectionResult(StarPrinterModel.TSP100IV, deprecated = true), PrinterSpecs.matchExModelName("TSP143 (STR-001)", specs))
        assertEquals(ModelDetectionResult(StarPrinterModel.TSP100IIIBI), PrinterSpecs.matchPeripheralName("TSP100-1234", specs))
        assertEquals(ModelDetectionResult(StarPrinterModel.mC_Print3), PrinterSpecs.matchPeripheralName("mC-Print3-AB12", specs))
    }

    @Test
    fun ignoredProductNamesAreUnknownAndOthersMatchWhole() {
        // Without a trailing space, this product name is ignored and gives Unknown. The same name
        // with a space, on the next line, reaches the fallback.
        assertEquals(ModelDetectionResult(StarPrinterModel.Unknown), PrinterSpecs.matchProductName("Star TSP143", specs))
        assertEquals(ModelDetectionResult(StarPrinterModel.TSP100IV, deprecated = true), PrinterSpecs.matchProductName("Star TSP143 ", specs))
        assertEquals(ModelDetectionResult(StarPrinterModel.TSP100IIIU), PrinterSpecs.matchProductName("Star TSP143IIIU", specs))
        // Text after "Star TSP143IIIU" stops it matching whole, so only the TSP100IV fallback
        // applies.
        assertEquals(ModelDetectionResult(StarPrinterModel.TSP100IV, deprecated = true), PrinterSpecs.matchProductName("Star TSP143IIIU (x)", specs))
    }

    @Test
    fun bluetoothNamesAreAlwaysMarkedBle() {
        assertEquals(ModelDetectionResult(StarPrinterModel.mC_Label2, ble = true), PrinterSpecs.matchBluetoothDeviceName("mC-Label2-01", specs))
        // Even a name that matches no spec comes back with ble set.
        assertEquals(ModelDetectionResult(StarPrinterModel.Unknown, ble = true), PrinterSpecs.matchBluetoothDeviceName("Speaker", specs))
    }
}
