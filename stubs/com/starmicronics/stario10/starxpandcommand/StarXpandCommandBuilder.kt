// Stand-in for the StarIO10 SDK's command builders (not served to this build). getCommands()
// writes every document as plain text, one action a line in order with its parameters, an image
// as its size and its pixels as base64 PNG, so what was printed can be read back.
package com.starmicronics.stario10.starxpandcommand

class StarXpandCommandBuilder {
    private val documents = mutableListOf<DocumentBuilder>()

    fun addDocument(document: DocumentBuilder): StarXpandCommandBuilder = apply { documents.add(document) }

    fun getCommands(): String = documents.joinToString("") { it.commands() }
}

class DocumentBuilder {
    private val lines = mutableListOf<String>()

    fun settingPrintableArea(width: Double): DocumentBuilder = apply { lines.add("settingPrintableArea $width") }

    fun addPrinter(printer: PrinterBuilder): DocumentBuilder = apply {
        lines.add("printer")
        lines.addAll(printer.actions.map { "  $it" })
    }

    internal fun commands(): String = "document\n" + lines.joinToString("") { "  $it\n" }
}

class MagnificationParameter(val width: Int, val height: Int)
