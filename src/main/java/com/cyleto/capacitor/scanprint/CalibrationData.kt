package com.cyleto.capacitor.scanprint

/**
 * Calibration sent to the scanner at each init: [coefficients] is the payload of the 0x26 data-load
 * block of type [ScannerConstants.DATA_LOAD_COEFF], [motorCurrent] the value of the set-motor-current
 * command.
 */
class CalibrationData(
    val coefficients: ByteArray,
    val motorCurrent: Int,
    val source: String,
) {
    fun calibrationStatus(): String =
        "$source: ${coefficients.size} coefficient bytes, motor current 0x${motorCurrent.toString(16)}"
}

object CalibrationDefaults {
    /** The 0x26 block header is 6 bytes, so the coefficient payload fills the rest of COEFF_DATA_SIZE. */
    const val COEFF_PAYLOAD_SIZE = ScannerConstants.COEFF_DATA_SIZE - 6
    const val MOTOR_CURRENT = 0x80

    fun create(): CalibrationData = CalibrationData(ByteArray(COEFF_PAYLOAD_SIZE), MOTOR_CURRENT, "defaults")
}
