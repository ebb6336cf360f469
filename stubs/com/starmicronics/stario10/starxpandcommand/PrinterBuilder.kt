// Stand-in for the StarIO10 SDK's printer command builder (not served to this build): records each
// style and action as one line of text.
package com.starmicronics.stario10.starxpandcommand

import android.graphics.Bitmap
import android.util.Base64
import com.starmicronics.stario10.starxpandcommand.printer.Alignment
import com.starmicronics.stario10.starxpandcommand.printer.BarcodeParameter
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import com.starmicronics.stario10.starxpandcommand.printer.ImageParameter
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeParameter
import com.starmicronics.stario10.starxpandcommand.printer.TextParameter
import org.json.JSONObject
import java.io.ByteArrayOutputStream

class PrinterBuilder {
    internal val actions = mutableListOf<String>()

    private fun add(action: String): PrinterBuilder = apply { actions.add(action) }

    fun styleAlignment(alignment: Alignment) = add("styleAlignment $alignment")

    fun styleBold(enable: Boolean) = add("styleBold $enable")

    fun styleInvert(enable: Boolean) = add("styleInvert $enable")

    fun styleUnderLine(enable: Boolean) = add("styleUnderLine $enable")

    fun styleMagnification(parameter: MagnificationParameter) =
        add("styleMagnification width=${parameter.width} height=${parameter.height}")

    fun actionPrintText(content: String, parameter: TextParameter) =
        add("actionPrintText ${JSONObject.quote(content)} width=${parameter.width} alignment=${parameter.widthParameter?.alignment}")

    fun actionFeedLine(lines: Int) = add("actionFeedLine $lines")

    fun actionCut(type: CutType) = add("actionCut $type")

    fun actionPrintImage(parameter: ImageParameter): PrinterBuilder {
        val png = ByteArrayOutputStream()
        parameter.source.compress(Bitmap.CompressFormat.PNG, 100, png)
        val base64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
        return add("actionPrintImage width=${parameter.width} bitmap=${parameter.source.width}x${parameter.source.height} png=$base64")
    }

    fun actionPrintQRCode(parameter: QRCodeParameter) =
        add("actionPrintQRCode ${JSONObject.quote(parameter.content)} level=${parameter.level} cellSize=${parameter.cellSize}")

    fun actionPrintBarcode(parameter: BarcodeParameter) =
        add("actionPrintBarcode ${JSONObject.quote(parameter.content)} symbology=${parameter.symbology} printHri=${parameter.printHri}")
}
