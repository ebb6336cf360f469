package com.cyleto.capacitor.scanprint

/**
 * The packets sent after INIT: the 0x26 data-load blocks, then the config and motor-current
 * commands.
 */
object InitSequenceBuilder {

    fun buildInitSequence(calibration: CalibrationData, sendMotorTable: Boolean): List<ByteArray> {
        val packets = mutableListOf(
            dataLoadBlock(ScannerConstants.DATA_LOAD_COEFF, calibration.coefficients),
            ScannerCommands.GAMMA_TABLE,
        )
        if (sendMotorTable) packets.add(ScannerCommands.MOTOR_TIMING_TABLE)
        packets.add(ScannerCommands.CONFIG_SET)
        packets.add(ScannerCommands.CONFIG_MOTOR)
        packets.add(ScannerCommands.CONFIG_LIGHT)
        packets.add(ScannerCommands.setMotorCurrent(calibration.motorCurrent))
        return packets
    }

    /** Header [0x26, loadType, 0, 0, lenLo, lenHi] then the payload, as GAMMA_TABLE is laid out. */
    fun dataLoadBlock(loadType: Int, payload: ByteArray): ByteArray = byteArrayOf(
        0x26,
        loadType.toByte(),
        0x00,
        0x00,
        (payload.size and 0xFF).toByte(),
        ((payload.size shr 8) and 0xFF).toByte(),
    ) + payload
}
