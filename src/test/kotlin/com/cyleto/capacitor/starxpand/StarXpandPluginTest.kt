package com.cyleto.capacitor.starxpand

import PluginHarness
import android.Manifest
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarPrinterStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInPrinters

@RunWith(RobolectricTestRunner::class)
class StarXpandPluginTest {
    private val host = PluginHarness(StarXpandPlugin())

    @After
    fun tearDown() {
        host.plugin.handleOnDestroy()
        StandInPrinters.clear()
    }

    private fun grantBluetooth() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    private fun code(answer: PluginHarness.Answer) = answer.data.getString("code")

    @Test
    fun availableAndBluetoothPermissionFollowsTheApp() {
        assertTrue(host.call(StarXpandPlugin::isAvailable).data.getBoolean("available"))
        assertEquals("denied", host.call(StarXpandPlugin::requestPermissions).data.getString("bluetooth"))
        grantBluetooth()
        assertEquals("granted", host.call(StarXpandPlugin::requestPermissions).data.getString("bluetooth"))
    }

    @Test
    fun discoveryFindsThePrintersOfTheAskedTypes() {
        StandInPrinters.add(InterfaceType.Lan, "lan-1", "mC-Print3 Ver1")
        StandInPrinters.add(InterfaceType.Usb, "usb-1", "TSP100IIIU Ver5")
        StandInPrinters.add(InterfaceType.Bluetooth, "bt-1", "mC-Print3 Ver1")
        val lan = host.call(StarXpandPlugin::discoverPrinters, """{"interfaceTypes": ["LAN"], "discoveryTimeMs": 200}""")
        val printers = lan.data.getJSONArray("printers")
        assertEquals(1, printers.length())
        assertEquals("lan", printers.getJSONObject(0).getString("interfaceType"))
        val denied = host.call(StarXpandPlugin::discoverPrinters, """{"interfaceTypes": ["bluetooth"], "discoveryTimeMs": 200}""")
        assertEquals("PERMISSION_DENIED", code(denied))
        grantBluetooth()
        assertEquals(3, host.call(StarXpandPlugin::discoverPrinters, """{"discoveryTimeMs": 200}""").data.getJSONArray("printers").length())
    }

    @Test
    fun connectChecksItsOptionsAndReportsStatus() {
        val device = StandInPrinters.add(InterfaceType.Lan, "lan-1", "mC-Print3 Ver1")
        assertEquals("INVALID_ARGUMENT", code(host.call(StarXpandPlugin::connect, """{"interfaceType": "lan"}""")))
        assertEquals("INVALID_ARGUMENT", code(host.call(StarXpandPlugin::connect, """{"interfaceType": "wifi", "identifier": "lan-1"}""")))
        assertEquals("CONNECT_FAILED", code(host.call(StarXpandPlugin::connect, """{"interfaceType": "usb", "identifier": "lan-1"}""")))
        assertFalse(host.call(StarXpandPlugin::getStatus).data.getBoolean("connected"))
        val connected = host.call(StarXpandPlugin::connect, """{"interfaceType": "lan", "identifier": "lan-1"}""")
        assertEquals("lan-1", connected.data.getJSONObject("printer").getString("identifier"))
        assertTrue(host.events("statusChanged").single().getBoolean("connected"))
        device.status = StarPrinterStatus(paperEmpty = true)
        val status = host.call(StarXpandPlugin::getStatus).data.getJSONObject("status")
        assertTrue(status.getBoolean("paperEmpty") && !status.getBoolean("coverOpen"))
        assertTrue(host.call(StarXpandPlugin::disconnect).data.getBoolean("disconnected"))
        assertFalse(host.events("statusChanged").last().getBoolean("connected"))
        assertFalse(host.call(StarXpandPlugin::getStatus).data.getBoolean("connected"))
    }

    private val receipt = """[{"type": "text", "value": "Total 5.00"}, {"type": "qr", "value": "1042"},
        {"type": "barcode", "value": "1042", "symbology": "code128"}, {"type": "feed", "lines": 2}, {"type": "cut"}]"""

    @Test
    fun receiptsPrintAsTextOrAsImagesOnGraphicsOnlyModels() {
        assertEquals("NOT_CONNECTED", code(host.call(StarXpandPlugin::printReceipt, """{"sections": $receipt}""")))
        val graphics = StandInPrinters.add(InterfaceType.Usb, "usb-1", "TSP100IIIU Ver5")
        val text = StandInPrinters.add(InterfaceType.Lan, "lan-1", "mC-Print3 Ver1")
        host.call(StarXpandPlugin::connect, """{"interfaceType": "usb", "identifier": "usb-1"}""")
        assertEquals("INVALID_ARGUMENT", code(host.call(StarXpandPlugin::printReceipt, """{"sections": [{"type": "poem"}]}""")))
        assertEquals("image", host.call(StarXpandPlugin::printReceipt, """{"sections": $receipt}""").data.getString("renderMode"))
        host.call(StarXpandPlugin::connect, """{"interfaceType": "lan", "identifier": "lan-1"}""")
        assertEquals("text", host.call(StarXpandPlugin::printReceipt, """{"sections": $receipt}""").data.getString("renderMode"))
        val imageDocument = graphics.documents.single()
        assertTrue(imageDocument.contains("actionPrintImage width=576") && !imageDocument.contains("actionPrintText"))
        val textDocument = text.documents.single()
        for (action in listOf("actionPrintText \"Total 5.00\"", "actionPrintQRCode \"1042\"", "symbology=Code128", "actionFeedLine 2", "actionCut Partial")) {
            assertTrue(action, textDocument.contains(action))
        }
    }
}
