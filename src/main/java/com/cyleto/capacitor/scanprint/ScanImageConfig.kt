package com.cyleto.capacitor.scanprint

/**
 * How a raw scanner bulk-transfer buffer should be interpreted.
 *
 * [widthPx] is always pixels per scan-line.
 *
 * • mono=false — colour/greyscale: [colourPlanes] = number of colour planes
 *   (3 = packed RGB), [bitsPerPlane] = bits per plane (8 = standard). Bytes
 *   per pixel = colourPlanes × bitsPerPlane / 8, rounded up.
 *
 * • mono=true — monochrome: [bitsPerPlane] selects the bit depth
 *   (1 = packed 1-bit bitmap, 4 = packed 4-bit greyscale,
 *   8 = 8-bit greyscale).
 */
data class ScanImageConfig(
    val widthPx: Int = 864,
    val colourPlanes: Int = 3,
    val bitsPerPlane: Int = 8,
    val mono: Boolean = true,
) {
    /** Bytes per pixel in colour/greyscale mode. */
    val bytesPerPixel: Int get() = (colourPlanes * bitsPerPlane + 7) / 8

    /**
     * Bytes per scan-line, rounded up to a 4-byte boundary. 1-bit single-plane
     * uses 8 px/byte, 4-bit uses 2 px/byte, otherwise widthPx × colourPlanes.
     */
    val lineStrideBytes: Int get() = ((when {
        // E.g. 864 px at 1 bit gives 108 bytes, already a multiple of 4.
        bitsPerPlane == 1 && colourPlanes == 1 -> (widthPx + 7) / 8
        bitsPerPlane == 4 -> (widthPx + 1) / 2
        // E.g. 864 px × 3 planes = 2592 bytes; 4-bit with more than one plane still uses the
        // single-plane 2 px/byte width.
        bitsPerPlane == 8 -> widthPx * colourPlanes
        else -> widthPx * colourPlanes
    }) + 3) and 3.inv()
}
