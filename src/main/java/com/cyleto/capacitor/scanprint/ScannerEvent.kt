/*
 * Models, as a sealed hierarchy, the scanner events a caller can receive: USB attach and detach,
 * status changes, a finished scan image, errors and raw status polls, so any exhaustive `when`
 * must handle each subclass.
 */
package com.cyleto.capacitor.scanprint

sealed class ScannerEvent {
    data class ScannerAttached(
        val deviceName: String,
        val vendorId: Int,
        val productId: Int,
        val hasPermission: Boolean
    ) : ScannerEvent()

    /**
     * A data object carries no fields, so every detach compares equal and prints by its name.
     */
    data object ScannerDetached : ScannerEvent()

    data class StatusUpdate(
        val status: ScannerStatus
    ) : ScannerEvent()

    data class ScanComplete(
        val imageBase64: String,
        val imageMimeType: String,
        val imageDataUrl: String,
        val width: Int,
        val height: Int,
        val colourPlanes: Int,
        val bitsPerPlane: Int
    ) : ScannerEvent()

    data class Error(
        val code: Int,
        val message: String,
        val isDebug: Boolean
    ) : ScannerEvent()

    data class StatusPoll(
        val compositeStatus: Int,
        val state: Int,
        val flags: Int,
        val subState: Int,
        val statusByte2: Int,
        val lineCounter: Int,
        val pollSeq: Int,
        val rawHex: String,
        val calibrationStatus: String
    ) : ScannerEvent()

}
