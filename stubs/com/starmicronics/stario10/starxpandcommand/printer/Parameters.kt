// Stand-in for the StarIO10 SDK's printer parameters (not served to this build): the values the
// command builder records.
package com.starmicronics.stario10.starxpandcommand.printer

import android.graphics.Bitmap

enum class Alignment { Left, Center, Right }

enum class TextAlignment { Left, Center, Right }

enum class CutType { Full, Partial }

enum class QRCodeLevel { L, M, Q, H }

enum class BarcodeSymbology { Code128, Ean13 }

class TextWidthParameter {
    var alignment: TextAlignment = TextAlignment.Left
        private set

    fun setAlignment(alignment: TextAlignment): TextWidthParameter = apply { this.alignment = alignment }
}

class TextParameter {
    var width: Int? = null
        private set
    var widthParameter: TextWidthParameter? = null
        private set

    fun setWidth(width: Int, parameter: TextWidthParameter): TextParameter = apply {
        this.width = width
        widthParameter = parameter
    }
}

class ImageParameter(val source: Bitmap, val width: Int)

class QRCodeParameter(val content: String) {
    var level: QRCodeLevel = QRCodeLevel.L
        private set
    var cellSize: Int = 8
        private set

    fun setLevel(level: QRCodeLevel): QRCodeParameter = apply { this.level = level }

    fun setCellSize(cellSize: Int): QRCodeParameter = apply { this.cellSize = cellSize }
}

class BarcodeParameter(val content: String, val symbology: BarcodeSymbology) {
    var printHri: Boolean = false
        private set

    fun setPrintHri(printHri: Boolean): BarcodeParameter = apply { this.printHri = printHri }
}
