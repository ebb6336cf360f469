/*
 * Turns a JSON array of section objects into one StarXpand command string. build walks the
 * sections in array order and dispatches each one by its type to an apply function. That function
 * appends actions to the PrinterBuilder and returns the builder that the next section continues
 * from. Text sections either use the printer's text commands or go through renderTextBitmap, which
 * draws each line as a bitmap, depending on the resolved render mode. The final builder goes into
 * a single document with a fixed printable area. A missing required field or an unknown section
 * type throws.
 */
package com.cyleto.capacitor.starxpand

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Base64
import android.util.Log
import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.MagnificationParameter
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import com.starmicronics.stario10.starxpandcommand.printer.Alignment
import com.starmicronics.stario10.starxpandcommand.printer.BarcodeParameter
import com.starmicronics.stario10.starxpandcommand.printer.BarcodeSymbology
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import com.starmicronics.stario10.starxpandcommand.printer.ImageParameter
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeLevel
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeParameter
import com.starmicronics.stario10.starxpandcommand.printer.TextAlignment
import com.starmicronics.stario10.starxpandcommand.printer.TextParameter
import com.starmicronics.stario10.starxpandcommand.printer.TextWidthParameter
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.ceil
import kotlin.math.max

object StarPrintBuilder {
    private const val TAG = "StarPrintBuilder"
    /**
     * Default bitmap width in pixels for text drawn as an image; 576 equals 72 mm times 8 dots per
     * mm.
     */
    private const val DEFAULT_IMAGE_TEXT_WIDTH = 576

    /** Printable area width in millimetres passed to the document builder. */
    private const val DEFAULT_PRINTABLE_AREA_MM = 72.0
    private const val DOTS_PER_MM_203_DPI = 8
    /**
     * Default text field width in columns; applyText clamps any requested value to 1..96.
     */
    private const val DEFAULT_TEXT_COLUMNS = 42
    private const val DEFAULT_TEXT_SIZE_PX = 32f
    /**
     * Smallest height of a rendered text line's bitmap; taller font metrics raise it.
     */
    private const val DEFAULT_LINE_HEIGHT_PX = 42

    enum class RenderMode {
        Text,
        Image
    }

    /**
     * An explicit "image" or "text", in any case, wins. Any other value, including null, falls
     * back to graphicsOnly: true gives "image" and false gives "text". build maps the returned
     * lower-case name onto RenderMode.
     */
    fun resolveRenderMode(requestedRenderMode: String?, graphicsOnly: Boolean): String {
        return when (requestedRenderMode?.lowercase()) {
            "image" -> "image"
            "text" -> "text"
            else -> if (graphicsOnly) "image" else "text"
        }
    }

    fun build(
        sections: JSONArray?,
        requestedRenderMode: String?,
        graphicsOnly: Boolean,
        printerModel: String?,
        printerIdentifier: String?
    ): String {
        // A null or empty array fails before any logging or building.
        if (sections == null || sections.length() == 0) {
            throw IllegalArgumentException("sections is required")
        }

        val resolvedRenderMode = resolveRenderMode(requestedRenderMode, graphicsOnly)
        val renderMode = if (resolvedRenderMode == "image") RenderMode.Image else RenderMode.Text
        Log.d(
            TAG,
            "build sections=${sections.length()} printableAreaMm=$DEFAULT_PRINTABLE_AREA_MM requestedRenderMode=$requestedRenderMode resolvedRenderMode=$renderMode graphicsOnly=$graphicsOnly model=$printerModel identifier=$printerIdentifier"
        )

        var printer = PrinterBuilder()
        for (i in 0 until sections.length()) {
            val section = sections.getJSONObject(i)
            // getString throws a JSONException when type is absent. Type names are matched
            // case-sensitively below.
            val type = section.getString("type") ?: throw IllegalArgumentException("sections[$i].type is required")

            // The render mode only changes how text sections are emitted. Every other section type
            // is handled the same way in both modes.
            printer = when (type) {
                "text" -> when (renderMode) {
                    RenderMode.Image -> applyTextAsImage(printer, section)
                    RenderMode.Text -> applyText(printer, section)
                }
                "image" -> applyImage(printer, section)
                "qr" -> applyQr(printer, section)
                "barcode" -> applyBarcode(printer, section)
                "cut" -> applyCut(printer, section)
                "feed" -> applyFeed(printer, section)
                else -> throw IllegalArgumentException("Unsupported section type: $type")
            }
        }

        val builder = StarXpandCommandBuilder()
        // All sections share one printer in one document. The printable area is always
        // DEFAULT_PRINTABLE_AREA_MM; printerModel and printerIdentifier are only logged.
        builder.addDocument(
            DocumentBuilder()
                .settingPrintableArea(DEFAULT_PRINTABLE_AREA_MM)
                .addPrinter(printer)
        )

        return builder.getCommands()
    }

    private fun applyText(printer: PrinterBuilder, section: JSONObject): PrinterBuilder {
        val value = section.getString("value")
        // Magnification factors are clamped to 1..6, so width 9 becomes 6 and 0 becomes 1.
        val width = section.optInt("width", 1).coerceIn(1, 6)
        val height = section.optInt("height", 1).coerceIn(1, 6)
        val columns = section.optInt("columns", DEFAULT_TEXT_COLUMNS).coerceIn(1, 96)
        val alignment = section.optString("alignment", "left")
        val bold = section.optBoolean("bold", false)
        val invert = section.optBoolean("invert", false)
        val underline = section.optBoolean("underline", false)

        // Turns \r\n and lone \r into \n, so "a\r\nb\rc" splits into three lines.
        val normalized = value.replace("\r\n", "\n").replace('\r', '\n')
        Log.d(
            TAG,
            "applyText len=${value.length} columns=$columns align=$alignment width=$width height=$height bold=$bold invert=$invert underline=$underline"
        )

        var builder = printer
            .styleAlignment(
                when (alignment) {
                    "center" -> Alignment.Center
                    "right" -> Alignment.Right
                    else -> Alignment.Left
                }
            )

        val textAlignment = when (alignment) {
            "center" -> TextAlignment.Center
            "right" -> TextAlignment.Right
            else -> TextAlignment.Left
        }

        // Each line is laid out in a field of the given column count and aligned inside it. This
        // is separate from the block alignment set through styleAlignment above.
        val textParameter = TextParameter()
            .setWidth(columns, TextWidthParameter().setAlignment(textAlignment))

        builder = builder
            .styleBold(bold)
            .styleInvert(invert)
            .styleUnderLine(underline)
            .styleMagnification(MagnificationParameter(width, height))

        // Empty lines print nothing but still feed, and no feed follows the last line. For
        // example, "a\n\nb" prints a, feeds twice, then prints b.
        val lines = normalized.split("\n")
        lines.forEachIndexed { index, line ->
            if (line.isNotEmpty()) {
                builder = builder.actionPrintText(line, textParameter)
            }
            if (index != lines.lastIndex) {
                builder = builder.actionFeedLine(1)
            }
        }

        return builder
    }

    /** Renders each line of text as a bitmap image. */
    private fun applyTextAsImage(printer: PrinterBuilder, section: JSONObject): PrinterBuilder {
        val value = section.getString("value")
        val normalized = value.replace("\r\n", "\n").replace('\r', '\n')
        // The bitmap width is clamped to 64..1152 px.
        val widthPx = section.optInt("imageWidth", DEFAULT_IMAGE_TEXT_WIDTH)
            .coerceIn(64, 1152)
        val bold = section.optBoolean("bold", false)
        val invert = section.optBoolean("invert", false)
        val underline = section.optBoolean("underline", false)
        // Here height only scales the font, clamped to 1..4, so height 3 gives 96 px text. The
        // width and columns keys are ignored in this mode.
        val height = section.optInt("height", 1).coerceIn(1, 4)
        val textSizePx = DEFAULT_TEXT_SIZE_PX * height

        Log.d(
            TAG,
            "applyTextAsImage len=${value.length} widthPx=$widthPx textSizePx=$textSizePx bold=$bold invert=$invert underline=$underline"
        )

        var builder = printer
        normalized.split("\n").forEach { line ->
            if (line.isNotEmpty()) {
                val alignment = section.optString("alignment", "left")
                val lineBitmap = renderTextBitmap(
                    text = line,
                    widthPx = widthPx,
                    textSizePx = textSizePx,
                    bold = bold,
                    invert = invert,
                    underline = underline,
                    alignment = alignment
                )
                // ImageParameter is given widthPx, not the bitmap's own width, which is larger
                // when the text overflows.
                builder = builder.actionPrintImage(ImageParameter(lineBitmap, widthPx))
            }
            // Unlike applyText, every line is followed by a feed, including empty and last lines.
            // For example, "a\n" prints a and then feeds twice.
            builder = builder.actionFeedLine(1)
        }

        return builder
    }

    private fun renderTextBitmap(
        text: String,
        widthPx: Int,
        textSizePx: Float,
        bold: Boolean,
        invert: Boolean,
        underline: Boolean,
        alignment: String
    ): Bitmap {
        // With invert set, the text is white and the background below is black.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (invert) Color.WHITE else Color.BLACK
            textSize = textSizePx
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            isUnderlineText = underline
        }

        val fm = paint.fontMetrics
        val measuredWidth = ceil(paint.measureText(text)).toInt()
        // The line height is the font's top-to-bottom extent plus 8 px, never below
        // DEFAULT_LINE_HEIGHT_PX.
        val lineHeight = max(
            DEFAULT_LINE_HEIGHT_PX,
            ceil(fm.bottom - fm.top).toInt() + 8
        )
        // The canvas grows past widthPx when the text plus a 16 px margin does not fit, so a 700
        // px line on a 576 width gets a 716 px canvas.
        val canvasWidth = max(widthPx, measuredWidth + 16)
        val bitmap = Bitmap.createBitmap(
            canvasWidth,
            lineHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        canvas.drawColor(if (invert) Color.BLACK else Color.WHITE)

        // Left alignment starts 8 px in and right alignment leaves 8 px at the end. Center splits
        // the spare width evenly. Negative offsets clamp to 0.
        val x = when (alignment) {
            "center" -> ((bitmap.width - measuredWidth) / 2f).coerceAtLeast(0f)
            "right" -> (bitmap.width - measuredWidth - 8f).coerceAtLeast(0f)
            else -> 8f
        }
        // fm.top is negative, so -fm.top places the tallest glyph tops 2 px below the bitmap's top
        // edge.
        val baseline = -fm.top + 2f
        canvas.drawText(text, x, baseline, paint)
        return bitmap
    }

    private fun applyFeed(printer: PrinterBuilder, section: JSONObject): PrinterBuilder {
        // The line count defaults to 1 and is passed on unclamped.
        val lines = section.optInt("lines", 1)
        return printer.actionFeedLine(lines)
    }

    private fun applyCut(printer: PrinterBuilder, section: JSONObject): PrinterBuilder {
        // Only "full" gives a full cut. A missing or any other value gives a partial cut.
        val type = when (section.optString("cutType", "partial")) {
            "full" -> CutType.Full
            else -> CutType.Partial
        }
        return printer.actionCut(type)
    }

    private fun applyQr(printer: PrinterBuilder, section: JSONObject): PrinterBuilder {
        val value = section.getString("value")
        // The level letter ignores case, and unknown values fall back to M. The cell size defaults
        // to 8 and is not clamped.
        val level = when (section.optString("level", "m").lowercase()) {
            "l" -> QRCodeLevel.L
            "q" -> QRCodeLevel.Q
            "h" -> QRCodeLevel.H
            else -> QRCodeLevel.M
        }
        val parameter = QRCodeParameter(value)
            .setLevel(level)
            .setCellSize(section.optInt("cellSize", 8))
        return printer.actionPrintQRCode(parameter)
    }

    private fun applyBarcode(printer: PrinterBuilder, section: JSONObject): PrinterBuilder {
        val value = section.getString("value")
        // Only code128 is told apart. Any other name, including a missing one, encodes as EAN-13,
        // and the human-readable text is off unless printHri is true.
        val symbology = when (section.optString("symbology", "ean13").lowercase()) {
            "code128" -> BarcodeSymbology.Code128
            else -> BarcodeSymbology.Ean13
        }
        val parameter = BarcodeParameter(value, symbology)
            .setPrintHri(section.optBoolean("printHri", false))
        return printer.actionPrintBarcode(parameter)
    }

    private fun applyImage(printer: PrinterBuilder, section: JSONObject): PrinterBuilder {
        val value = section.getString("value")
        // Drops a data-URL prefix up to and including "base64,". When there is no such marker, the
        // whole value is decoded.
        val base64 = value.substringAfter("base64,", value)
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        // Base64.decode throws on malformed text. decodeByteArray returns null for bytes that are
        // not an image, and that null becomes the IllegalArgumentException.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalArgumentException("Invalid image base64 data")
        // The print width defaults to 406 and, unlike text images, is not clamped.
        val width = section.optInt("width", 406)
        val alignment = section.optString("alignment", "left")
        val builder = printer
            .styleAlignment(
                when (alignment) {
                    "center" -> Alignment.Center
                    "right" -> Alignment.Right
                    else -> Alignment.Left
                }
            )

        return builder.actionPrintImage(ImageParameter(bitmap, width))
    }
}
