package com.cyleto.capacitor.scanprint

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * USB protocol command bytes for the flatbed scanner.
 */
object ScannerCommands {

    // --- Init / Reset ---
    const val INIT: Byte = 0x04

    // --- Status / Poll ---
    val STATUS_ACK = byteArrayOf(0x20, 0x07, 0x00)
    /**
     * A single opcode byte, unlike the multi-byte commands kept as arrays.
     */
    const val POLL_STATUS: Byte = 0xA3.toByte()

    // --- Motor / Light ---
    val MOTOR_ENABLE = byteArrayOf(0x20, 0x01, 0xFF.toByte())
    val LIGHT_CH1_OFF = byteArrayOf(0x25, 0x01, 0x00)
    val LIGHT_CH1_ON = byteArrayOf(0x25, 0x01, 0xFF.toByte())
    val LIGHT_CH2_ON = byteArrayOf(0x25, 0x02, 0xFF.toByte())

    /** Builds the set-motor-current command: [0x22, 0x00, motorCurrent]. */
    fun setMotorCurrent(motorCurrent: Int): ByteArray =
        byteArrayOf(0x22, 0x00, motorCurrent.toByte())

    // --- Scan control ---
    val START_SCAN = byteArrayOf(0x29, 0x00)
    /**
     * Same opcode as the extended form and armAcquisition(); all three must stay five bytes long.
     */
    val ARM_ACQUISITION = byteArrayOf(0x28, 0x00, 0x00, 0x00, 0x00)  // compact: [cmd, 0, 0, 0, 0]
    /**
     * The last two bytes are 300 as little-endian 16-bit: 300 = 0x012C, sent as 0x2C then 0x01.
     */
    val ARM_ACQUISITION_EXTENDED = byteArrayOf(0x28, 0xC8.toByte(), 0x00, 0x2C, 0x01)  // [cmd, 0xC8, 0x00, 300 as LE 16-bit]
    const val LINE_TRIGGER: Byte = 0x23

    /**
     * Builds the config-set command with the given width field (default 0x12).
     */
    fun configSet(widthField: Int = 0x12): ByteArray =
        byteArrayOf(0x27, 0x00, widthField.toByte(), 0x00, 0x00, 0x00, 0x61, 0x00, 0x00)

    // --- Line transfer ---
    val REQUEST_LINE = byteArrayOf(0x0D, 0x00)
    val REQUEST_LINE_AUTO = byteArrayOf(0x0D, 0x01)
    val END_LINE = byteArrayOf(0x08, 0x00)

    // --- Configuration ---
    val CONFIG_MOTOR = byteArrayOf(0x1B, 0x03, 0x00, 0x20, 0x00, 0x00, 0x01)
    val CONFIG_LIGHT = byteArrayOf(0x1B, 0x04, 0x50, 0x1F, 0x00, 0x01, 0x01)
    val CONFIG_WRITE_SCAN_ACTIVE = byteArrayOf(0x1B, 0x09, 0x50, 0x1F, 0x80.toByte(), 0x01, 0x10)
    val CONFIG_SHUTDOWN = byteArrayOf(0x1B, 0x06, 0x00, 0x20, 0x00, 0x00, 0x01)
    /**
     * Built once at object init with the default width field 0x12; call configSet() directly for
     * any other width.
     */
    val CONFIG_SET = configSet()

    // --- CIS register writes ---
    val CIS_REG_WRITE_04 = byteArrayOf(
        0x21, 0x04, 0xFF.toByte(), 0x01, 0x31, 0x02, 0x31,
        0x03, 0x03, 0x20, 0x6F, 0x21, 0x6A, 0x22, 0x76,
        0x24, 0x00, 0x28, 0x69, 0x25, 0x00, 0x29, 0x63,
        0x26, 0x00, 0x2A, 0x65, 0x00
    )
    val CIS_REG_WRITE_44 = byteArrayOf(
        0x21, 0x44.toByte(), 0xFF.toByte(), 0x41, 0x31, 0x42, 0x31,
        0x43, 0x03, 0x60, 0x6F, 0x61, 0x6A, 0x62, 0x76,
        0x64, 0x01, 0x68, 0x6D, 0x65, 0x00, 0x69, 0x63,
        0x66, 0x00, 0x6A, 0x64, 0x40
    )
    val CIS_REG_WRITE_84 = byteArrayOf(
        0x21, 0x84.toByte(), 0xFF.toByte(), 0x81.toByte(), 0x31, 0x82.toByte(), 0x31,
        0x83.toByte(), 0x03, 0xA0.toByte(), 0x6F, 0xA1.toByte(), 0x6A, 0xA2.toByte(), 0x76,
        0xA4.toByte(), 0x01, 0xA8.toByte(), 0x69, 0xA5.toByte(), 0x00, 0xA9.toByte(), 0x64,
        0xA6.toByte(), 0x00, 0xAA.toByte(), 0x64, 0x80.toByte()
    )

    // --- Gamma / timing tables ---
    // Format: [0x26, reg, 0, 0, payloadLen & 0xFF, payloadLen >> 8, entry0_lo, entry0_hi, ...]
    // reg=2: main gamma (19 entries), reg=3: motor timing (98 entries)
    val GAMMA_TABLE: ByteArray
    val MOTOR_TIMING_TABLE: ByteArray

    /** Builds the arm-acquisition command: [0x28, param1, param2, param3, 0x00]. */
    fun armAcquisition(param1: Byte = 0, param2: Byte = 0, param3: Byte = 0): ByteArray =
        byteArrayOf(0x28, param1, param2, param3, 0x00)

    /**
     * GAMMA_TABLE and MOTOR_TIMING_TABLE are vals with no initializer, so they must be assigned
     * exactly once here.
     */
    init {
        // Gamma transfer curve (reg=2, 19 entries, little-endian 16-bit)
        val gx = shortArrayOf(
            0x0BF5, 0x0405, 0x02B6, 0x0209, 0x019A, 0x014C, 0x0110, 0x00E1,
            0x00BA, 0x009A, 0x007F, 0x0067, 0x0052, 0x003F, 0x002F, 0x0020,
            0x0012, 0x0006, 0x0000
        )
        // Entries go out little-endian, so 0x0BF5 is sent as F5 0B; the array is exactly 2 bytes
        // per entry with no padding.
        val gxBuf = ByteBuffer.allocate(gx.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        gx.forEach { gxBuf.putShort(it) }
        val gxBytes = gxBuf.array()
        // Header is [0x26, reg=2, 0, 0, lenLo, lenHi]; with 19 entries the payload is 38 bytes,
        // giving 0x26, 0x00 as the length and 44 (0x2C) bytes in total.
        GAMMA_TABLE = byteArrayOf(
            0x26,
            0x02,
            0x00,
            0x00,
            (gxBytes.size and 0xFF).toByte(),
            ((gxBytes.size shr 8) and 0xFF).toByte()
        ) + gxBytes

        // Long timing/motor table (reg=3)
        MOTOR_TIMING_TABLE = hexToBytes(
            "26030000c4007512641ab21b5f1cce1c1c1d581d871dad1dcd1de91d011e161e281e391e481e551e621e6d1e771e811e8a1e931e9a1ea21ea91eaf1eb51ebb1ec11ec61ecb1ed01ed51ed91edd1ee11ee51ee91eec1ef01ef31ef61ef91efc1eff1e021f041f071f0a1f0c1f0e1f111f131f151f171f191f1b1f1d1f1f1f211f231f251f271f281f2a1f2c1f2d1f2f1f301f321f331f351f361f371f391f3a1f3b1f3d1f3e1f3f1f401f411f431f441f451f461f471f481f491f4a1f4b1f4c1f4d1f4e1f4f1f501f511f"
        )

        // Validate 0x26 sub-register blocks
        require(GAMMA_TABLE.size == 0x2C)
        // The motor timing block is 6 header bytes plus 0xC4 (196) payload bytes, i.e. 98 16-bit
        // entries, so its total must be 0xCA (202).
        require(MOTOR_TIMING_TABLE.size == 0xCA)
        // These checks run when the object is first touched, so a malformed table fails at load
        // rather than mid-scan.
        require(GAMMA_TABLE[0] == 0x26.toByte() && GAMMA_TABLE[1] == 0x02.toByte())
        require(MOTOR_TIMING_TABLE[0] == 0x26.toByte() && MOTOR_TIMING_TABLE[1] == 0x03.toByte())
    }

    private fun hexToBytes(hex: String): ByteArray = HexUtils.hexToBytes(hex)
}
