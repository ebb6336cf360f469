package com.cyleto.capacitor.scanprint

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.tan

/** Strides, decoding, paper crop, deskew, threshold and stride analysis of raw scans. */
class ScanImageTest {
    @Test
    fun lineStridesRoundUpToFourBytesPerBitDepth() {
        assertEquals(108, ScanImageConfig(864, 1, 1).lineStrideBytes)
        assertEquals(112, ScanImageConfig(865, 1, 1).lineStrideBytes)
        assertEquals(432, ScanImageConfig(864, 3, 4).lineStrideBytes)
        assertEquals(2600, ScanImageConfig(866, 3, 8).lineStrideBytes)
        assertEquals(12, ScanImageConfig(10, 1, 8).lineStrideBytes)
        assertEquals(ScanImageConfig(864, 3, 8), ImageUtils.decodeConfigForStride(2592))
        assertEquals(ScanImageConfig(1000, 3, 8), ImageUtils.decodeConfigForStride(3000))
        assertEquals(ScanImageConfig(1001, 1, 8), ImageUtils.decodeConfigForStride(1001))
        assertEquals(1, ImageUtils.decodeConfigForStride(0).widthPx)
        assertEquals(ImageUtils.OUTPUT_WIDTH, ImageUtils.widthForDevice(1))
        assertEquals("legacy-green", ImageUtils.tapLabel(-1))
    }

    private fun grey(raw: ByteArray, config: ScanImageConfig, height: Int, tap: Int) =
        ImageUtils.decodeGreyForTest(raw, config, height, tap).first.map { it.toInt() and 0xFF }

    @Test
    fun decodingReadsLinesBottomUpAndPixelsRightToLeft() {
        // Two lines of two 3-byte pixels, stride 8: byte k of line r holds 10 * r + k.
        val raw = ByteArray(16) { (10 * (it / 8) + it % 8).toByte() }
        val config = ScanImageConfig(2, 3, 8)
        assertEquals(listOf(15, 12, 14, 11, 13, 10, 5, 2, 4, 1, 3, 0), grey(raw, config, 2, 0))
        assertEquals(listOf(12, 15, 11, 14, 10, 13, 2, 5, 1, 4, 0, 3), grey(raw, config, 2, 2))
        assertEquals(listOf(14, 11, 4, 1), grey(raw, config, 2, ImageUtils.LEGACY_GREEN_TAP))
        assertEquals(listOf(255, 255), grey(ByteArray(0), ScanImageConfig(2, 1, 8), 1, 0))
        val oneBit = grey(byteArrayOf(0, 1, 0, 0), ScanImageConfig(16, 1, 1), 1, 0)
        assertEquals(listOf(0) + List(15) { 255 }, oneBit)
    }

    @Test
    fun thePaperBoxIsTheBrightRectanglePaddedOnTheDarkPlaten() {
        val w = 200
        val image = ByteArray(w * w) { i -> if (i % w in 40..159 && i / w in 30..169) 240.toByte() else 30 }
        assertArrayEquals(intArrayOf(38, 27, 161, 172), ImageUtils.detectPaperBoxForTest(image, w, w))
    }

    @Test
    fun aSkewedSlipIsTurnedStraightThenThresholded() {
        // White paper on the platen with black bands tilted by 3 degrees.
        val w = 400
        val slope = tan(Math.toRadians(3.0))
        val raw = ByteArray(w * w) { i ->
            val x = i % w
            val y = i / w
            val band = (y - (x - 200) * slope).toInt().mod(40) < 6
            (if (x !in 20..379 || y !in 20..379) 30 else if (band) 10 else 230).toByte()
        }
        val result = ImageUtils.renderBitonalSlip(raw, ScanImageConfig(w, 1, 8), w, ImageUtils.LEGACY_GREEN_TAP)
        assertEquals(ImageUtils.OUTPUT_WIDTH, result.width)
        val from = result.width / 5
        val to = result.width * 4 / 5
        val bestRow = (0 until result.height).maxOf { y ->
            (from until to).count { x -> result.grey[y * result.width + x] < result.threshold }
        }
        assertTrue("best row ink $bestRow", bestRow > (to - from) * 0.8)
        assertTrue(result.inkFraction in 0.05..0.3)
        assertEquals(0, ImageUtils.renderBitonalSlip(raw, ScanImageConfig(w, 1, 8), 0).width)
    }

    @Test
    fun bitonalRowsPackMostSignificantBitFirstWithInkSet() {
        val packed = ImageUtils.packBitonal1728(intArrayOf(0, 255, 255, 255, 255, 255, 255, 255, 255, 0), 10, 1, 128)
        assertArrayEquals(byteArrayOf(0x80.toByte(), 0x40), packed)
    }

    @Test
    fun rawAnalysisFindsTheLineStride() {
        val random = java.util.Random(7)
        // Each line is the one before it brightened by one level.
        val line = IntArray(1728) { random.nextInt(200) }
        val raw = ByteArray(1728 * 40) { i -> (line[i % 1728] + i / 1728).toByte() }
        val result = RawAnalysis.analyze(raw)
        assertEquals(1728, result.bestStride)
        assertEquals(100, result.distinctRowPct)
        assertEquals("too small (100 bytes)", RawAnalysis.analyze(ByteArray(100)).summary)
    }
}
