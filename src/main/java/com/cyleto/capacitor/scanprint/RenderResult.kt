package com.cyleto.capacitor.scanprint

/**
 * A rendered scan image with its dimensions and MIME type.
 */
data class RenderResult(
    val base64: String,
    val width: Int,
    val height: Int,
    val mimeType: String = "image/jpeg",
) {
    /**
     * Built on every read from the current mimeType and base64; nothing is cached.
     */
    val dataUrl: String
        get() = "data:$mimeType;base64,$base64"
}
