package com.cyleto.capacitor.scanprint

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Status decoding, the command tables and the init sequence. */
class ScannerProtocolTest {
    private fun status(vararg bytes: Int) = ScannerStatus(ByteArray(bytes.size) { bytes[it].toByte() })

    @Test
    fun statusFieldsAreLittleEndianAndShortRepliesReadZero() {
        val s = status(0x01, 0x0C, 0x07, 0x05, 0x01, 0x02, 0, 0, 9, 9, 9, 9, 0xFF, 0, 0, 0x80)
        assertEquals(0x0201, s.lineCounter)
        assertEquals(0x800000FF.toInt(), s.pollSeq)
        assertEquals(7, s.statusByte2)
        assertEquals("010c070501020000090909" + "09ff000080", s.rawHex())
        val short = status(0x03, 0x04, 0x00, 0x00, 1, 2, 3)
        assertEquals(0, short.lineCounter)
        assertEquals(0, short.pollSeq)
        assertTrue(status().isAtRest())
    }

    @Test
    fun statusStatesFollowStateFlagsAndSubState() {
        assertTrue(status(0x03, 0x00).isIdle())
        assertTrue(status(0x03, 0x04).isPaperDetect())
        assertFalse(status(0x01, 0x04).isPaperDetect())
        assertTrue(status(0x00, 0x08).isAcquisitionArmed)
        val lineReady = status(0x00, 0x0C, 0x00, 0x04)
        assertTrue(lineReady.isScanning() && lineReady.isLineReady() && !lineReady.isPostTrigger)
        assertFalse(status(0x00, 0x00, 0x00, 0x04).isLineReady())
        assertTrue(status(0x01, 0x00, 0x00, 0x05).isScanComplete())
        assertTrue(status(0x01, 0x00, 0x00, 0x00).isPostScan())
        assertFalse(status(0x03, 0x04).isAtRest())
        assertEquals(status(1, 2), status(1, 2))
    }

    @Test
    fun dataLoadTablesCarryTheirHeaderAndLength() {
        val gamma = ScannerCommands.GAMMA_TABLE
        assertEquals(ScannerConstants.GAMMA_DATA_SIZE, gamma.size)
        assertArrayEquals(byteArrayOf(0x26, 0x02, 0, 0, 38, 0, 0xF5.toByte(), 0x0B), gamma.copyOf(8))
        val motor = ScannerCommands.MOTOR_TIMING_TABLE
        assertEquals(ScannerConstants.MOTOR_DATA_SIZE, motor.size)
        assertArrayEquals(byteArrayOf(0x26, 0x03, 0, 0, 0xC4.toByte(), 0, 0x75, 0x12), motor.copyOf(8))
        assertArrayEquals(byteArrayOf(0x1F, 0x51, 0x1F), motor.copyOfRange(199, 202))
        assertArrayEquals(byteArrayOf(0x22, 0, 0x40), ScannerCommands.setMotorCurrent(0x40))
        assertEquals(0x20.toByte(), ScannerCommands.configSet(0x20)[2])
        assertArrayEquals(byteArrayOf(0x28, 1, 2, 3, 0), ScannerCommands.armAcquisition(1, 2, 3))
    }

    @Test
    fun initSequenceLoadsCalibrationTablesThenConfiguration() {
        val calibration = CalibrationDefaults.create()
        val packets = InitSequenceBuilder.buildInitSequence(calibration, sendMotorTable = true)
        val coefficients = packets[0]
        assertEquals(ScannerConstants.COEFF_DATA_SIZE, coefficients.size)
        assertArrayEquals(byteArrayOf(0x26, ScannerConstants.DATA_LOAD_COEFF.toByte(), 0, 0, 0xF4.toByte(), 0x01), coefficients.copyOf(6))
        assertArrayEquals(calibration.coefficients, coefficients.copyOfRange(6, coefficients.size))
        assertEquals(
            listOf(ScannerCommands.GAMMA_TABLE, ScannerCommands.MOTOR_TIMING_TABLE, ScannerCommands.CONFIG_SET,
                ScannerCommands.CONFIG_MOTOR, ScannerCommands.CONFIG_LIGHT).map { it.toList() },
            packets.subList(1, 6).map { it.toList() },
        )
        assertArrayEquals(ScannerCommands.setMotorCurrent(calibration.motorCurrent), packets.last())
        val withoutMotor = InitSequenceBuilder.buildInitSequence(calibration, sendMotorTable = false)
        assertFalse(withoutMotor.any { it[0] == 0x26.toByte() && it[1] == ScannerConstants.DATA_LOAD_MOTOR.toByte() })
        assertEquals(packets.size - 1, withoutMotor.size)
    }
}
