/*
 * Wraps a raw status byte buffer and reads fixed offsets as unsigned values: bytes 0 to 3 as
 * single fields, and bytes 4 to 7 and 12 to 15 as little-endian 32-bit integers. The boolean
 * checks combine these fields. Any field past the end of a short buffer reads as 0. Equality and
 * hashing compare buffer contents, so two instances built from equal bytes match.
 */
package com.cyleto.capacitor.scanprint

data class ScannerStatus(val raw: ByteArray) {

    val state: Int get() = if (raw.isNotEmpty()) raw[0].toInt() and 0xFF else 0
    val flags: Int get() = if (raw.size > 1) raw[1].toInt() and 0xFF else 0
    val subState: Int get() = if (raw.size > 3) raw[3].toInt() and 0xFF else 0
    /**
     * Byte 4 is the lowest byte, so 01 02 00 00 gives 0x0201 = 513. A set top bit in byte 7 makes
     * the Int negative. pollSeq works the same way over bytes 12 to 15.
     */
    val lineCounter: Int
        get() = if (raw.size >= 8) {
            (raw[4].toInt() and 0xFF) or ((raw[5].toInt() and 0xFF) shl 8) or
                ((raw[6].toInt() and 0xFF) shl 16) or ((raw[7].toInt() and 0xFF) shl 24)
        } else {
            0
        }
    val pollSeq: Int
        get() = if (raw.size >= 16) {
            (raw[12].toInt() and 0xFF) or ((raw[13].toInt() and 0xFF) shl 8) or
                ((raw[14].toInt() and 0xFF) shl 16) or ((raw[15].toInt() and 0xFF) shl 24)
        } else {
            0
        }

    fun isIdle(): Boolean = state == 0x03 && flags == 0x00
    fun isAtRest(): Boolean = (state == 0x03 && flags == 0x00) || (state == 0x00 && flags == 0x00 && subState == 0x00)
    /**
     * True when either bit 0x04 or bit 0x08 of flags is set. isScanning, isLineReady,
     * isPostTrigger and isPaperDetect all build on it.
     */
    fun isPaperPresent(): Boolean = (flags and 0x0C) != 0
    fun isPaperDetect(): Boolean = isPaperPresent() && (state == 0x03 || state == 0x00)
    val isAcquisitionArmed: Boolean get() = state == 0x00 && (flags and 0x08) != 0
    fun isScanning(): Boolean = state == 0x00 && isPaperPresent()
    fun isLineReady(): Boolean = isScanning() && subState == 0x04
    fun isScanComplete(): Boolean = state == 0x01 && subState == 0x05
    fun isPostScan(): Boolean = state == 0x01 && subState == 0x00
    val isPostTrigger: Boolean get() = isScanning() && subState == 0x00
    val zone: Int get() = if (raw.size > 2) raw[2].toInt() and 0xFF else 0
    val statusByte2: Int get() = zone

    /**
     * Uses at most the first 16 bytes, two lowercase hex digits each, so a 20-byte buffer gives 32
     * characters.
     */
    fun rawHex(): String = raw.take(16).joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScannerStatus) return false
        return raw.contentEquals(other.raw)
    }

    override fun hashCode(): Int = raw.contentHashCode()
}
