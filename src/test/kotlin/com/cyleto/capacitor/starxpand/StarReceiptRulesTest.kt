package com.cyleto.capacitor.starxpand

import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarPrinterStatus
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** StarMapper's JS <-> SDK values and StarPrintBuilder's sections. */
@RunWith(RobolectricTestRunner::class)
class StarReceiptRulesTest {
    @Test
    fun interfaceTypesMapBothWaysAndAMissingListMeansAll() {
        assertEquals(InterfaceType.Bluetooth, StarMapper.toInterfaceType("BlueTooth"))
        assertThrows(IllegalArgumentException::class.java) { StarMapper.toInterfaceType(null) }
        assertEquals(InterfaceType.entries, StarMapper.toInterfaceTypes(null))
        assertEquals(InterfaceType.entries, StarMapper.toInterfaceTypes(JSONArray()))
        assertEquals(listOf(InterfaceType.Usb), StarMapper.toInterfaceTypes(JSONArray("[\"usb\"]")))
        assertThrows(IllegalArgumentException::class.java) { StarMapper.toInterfaceTypes(JSONArray("[\"usb\", 3]")) }
        val missing = assertThrows(IllegalArgumentException::class.java) { StarMapper.toConnectionSettings("wifi", " ") }
        assertEquals("identifier is required", missing.message)
        assertEquals("usb", StarMapper.interfaceTypeToJs(InterfaceType.Usb))
        val status = StarMapper.statusToJs(StarPrinterStatus(hasError = true, drawerOpenCloseSignal = true))
        assertTrue(status.getBoolean("hasError") && status.getBoolean("drawerOpenCloseSignal") && !status.getBoolean("paperEmpty"))
    }

    @Test
    fun anExplicitRenderModeWinsOverTheModel() {
        assertEquals("text", StarPrintBuilder.resolveRenderMode("TEXT", true))
        assertEquals("image", StarPrintBuilder.resolveRenderMode("image", false))
        assertEquals("image", StarPrintBuilder.resolveRenderMode(null, true))
        assertEquals("text", StarPrintBuilder.resolveRenderMode("other", false))
    }

    private fun build(sections: String, renderMode: String = "text") =
        StarPrintBuilder.build(JSONArray(sections), renderMode, false, null, null).lines().map { it.trim() }

    @Test
    fun textFeedsBetweenLinesAndAfterATrailingNewline() {
        assertEquals(1, build("""[{"type": "text", "value": "a\nb"}]""").count { it == "actionFeedLine 1" })
        val trailing = build("""[{"type": "text", "value": "a\r\n", "alignment": "center", "width": 9, "columns": 0}]""")
        assertEquals(1, trailing.count { it.startsWith("actionPrintText") })
        assertEquals(1, trailing.count { it == "actionFeedLine 1" })
        assertTrue(trailing.contains("styleAlignment Center"))
        assertTrue(trailing.contains("styleMagnification width=6 height=1"))
        assertTrue(trailing.contains("actionPrintText \"a\" width=1 alignment=Center"))
        assertThrows(IllegalArgumentException::class.java) { build("[]") }
    }

    @Test
    fun imageModeDrawsEachLineAndFeedsAfterEveryOne() {
        val lines = build("""[{"type": "text", "value": "WIN\n", "height": 2}]""", "image")
        assertEquals(listOf("actionFeedLine 1", "actionFeedLine 1"), lines.filter { it.startsWith("actionFeed") })
        val image = lines.single { it.startsWith("actionPrintImage") }
        assertTrue(image.startsWith("actionPrintImage width=576 bitmap=576x"))
        val png = Base64.decode(image.substringAfter("png="), Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        val ink = (0 until bitmap.height).sumOf { y -> (0 until bitmap.width).count { x -> Color.red(bitmap.getPixel(x, y)) < 128 } }
        assertTrue("ink $ink", ink > 500)
        assertFalse(Color.red(bitmap.getPixel(bitmap.width - 1, 0)) < 128)
    }

    @Test
    fun imagesCodesCutsAndFeedsTakeTheirParameters() {
        val png = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAAAAADhZOFXAAAAE0lEQVR4nGP4zwCBDAz/0SBJIgB8BB/hqRvM5AAAAABJRU5ErkJggg=="
        val lines = build(
            """[{"type": "image", "value": "data:image/png;base64,$png", "alignment": "right"}, {"type": "qr", "value": "q", "level": "x"},
            {"type": "barcode", "value": "123", "symbology": "upca"}, {"type": "cut", "cutType": "Full"}, {"type": "feed", "lines": 7}]"""
        )
        assertEquals("styleAlignment Right", lines[3])
        assertTrue(lines[4].startsWith("actionPrintImage width=406 bitmap=8x8"))
        assertEquals("actionPrintQRCode \"q\" level=M cellSize=8", lines[5])
        assertEquals("actionPrintBarcode \"123\" symbology=Ean13 printHri=false", lines[6])
        assertEquals(listOf("actionCut Partial", "actionFeedLine 7"), lines.subList(7, 9))
        assertThrows(IllegalArgumentException::class.java) { build("""[{"type": "image", "value": "bm90IGFuIGltYWdl"}]""") }
    }
}
