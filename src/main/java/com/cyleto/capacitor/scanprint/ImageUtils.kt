/*
 * Turns raw scanner line data into a cropped, straightened, contrast-stretched black-and-white
 * slip image, returned either as a grey grid plus threshold or as a base64 JPEG. decodeGrey
 * unpacks the raw rows into one grey byte per pixel, reading source rows bottom-up and columns
 * mirrored. detectPaperBox then finds the bright paper rectangle, and detectSkewDeg scores
 * whole-degree angles from -7 to 7. If the best angle is non-zero, rotateGrey straightens the
 * image and the paper is found again. bitonalGrid or scaleAndEncodeJpeg then resamples the box to
 * OUTPUT_WIDTH using a percentile contrast LUT and an Otsu threshold. Other helpers choose a
 * ScanImageConfig from a device code or line stride and pack grids into 1-bit rows.
 */
package com.cyleto.capacitor.scanprint

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.IntProgression

object ImageUtils {

    /**
     * Lies outside TAP_LAYOUTS.indices, so as a tapMode it makes tapLabel report legacy-green and
     * decodeGrey read only the middle byte of each 3-byte pixel.
     */
    const val LEGACY_GREEN_TAP = 99

    /**
     * Same width, planes and depth that decodeConfigForStride picks for a 2592-byte stride.
     */
    val WIRE_DECODE_CONFIG = ScanImageConfig(
        widthPx = 864,
        colourPlanes = 3,
        bitsPerPlane = 8,
    )

    /**
     * grey holds contrast-stretched values 0..255 in row-major order, not binarised; a value below
     * threshold is ink. A negative inkFractionCached means no fraction was stored.
     */
    data class BitonalResult(
        val grey: IntArray,
        val width: Int,
        val height: Int,
        val threshold: Int,
        val inkFractionCached: Double = -1.0,
    ) {
        // Uses the stored fraction when one was set (bitonalGrid always sets one); otherwise
        // counts pixels below threshold. An empty grid gives 0.0 rather than 0/0.
        val inkFraction: Double
            get() = when {
                inkFractionCached >= 0.0 -> inkFractionCached
                grey.isEmpty() -> 0.0
                else -> grey.count { it < threshold }.toDouble() / grey.size
            }
    }

    /**
     * In a three-segment decode, segment seg takes byte order[seg] of each 3-byte pixel, and
     * flip[seg] mirrors that segment horizontally; label is what tapLabel reports.
     */
    data class TapLayout(
        val order: IntArray,
        val flip: BooleanArray,
        val label: String,
    )

    /** Colour-plane tap layouts, indexed by tapMode. */
    val TAP_LAYOUTS = listOf(
        TapLayout(intArrayOf(0, 1, 2), booleanArrayOf(false, false, false), "012"),
        TapLayout(intArrayOf(2, 1, 0), booleanArrayOf(false, false, false), "210"),
        TapLayout(intArrayOf(0, 1, 2), booleanArrayOf(true, true, true), "012-RRR"),
        TapLayout(intArrayOf(2, 1, 0), booleanArrayOf(true, true, true), "210-RRR"),
        TapLayout(intArrayOf(0, 1, 2), booleanArrayOf(false, true, false), "012-NRN"),
        TapLayout(intArrayOf(2, 1, 0), booleanArrayOf(false, true, false), "210-NRN"),
        TapLayout(intArrayOf(0, 1, 2), booleanArrayOf(true, false, true), "012-RNR"),
        TapLayout(intArrayOf(2, 1, 0), booleanArrayOf(true, false, true), "210-RNR"),
    )

    /**
     * Only the width depends on the device; every code gets 3 planes of 8 bits, and unknown codes
     * get OUTPUT_WIDTH through widthForDevice.
     */
    fun decodeConfigForDevice(devCode: Int): ScanImageConfig =
        ScanImageConfig(
            widthPx = widthForDevice(devCode),
            colourPlanes = 3,
            bitsPerPlane = 8,
        )

    /**
     * Infers the pixel layout from the bytes per line, e.g. 3888 maps to 1296 pixels of 3 planes.
     */
    fun decodeConfigForStride(stride: Int): ScanImageConfig = when (stride) {
        /**
         * A 1728-byte stride is read as one 8-bit plane, not as 576 pixels of 3 planes.
         */
        1728 -> ScanImageConfig(1728, 1, 8)
        2592 -> ScanImageConfig(864, 3, 8)
        3888 -> ScanImageConfig(1296, 3, 8)
        5184 -> ScanImageConfig(1728, 3, 8)
        else -> {
            // Other multiples of 3 are taken as 3 planes (3000 gives 1000 pixels). Anything else
            // is one plane as wide as the stride, and zero or a negative stride becomes width 1.
            if (stride > 0 && stride % 3 == 0) {
                ScanImageConfig(stride / 3, 3, 8)
            } else {
                ScanImageConfig(stride.coerceAtLeast(1), 1, 8)
            }
        }
    }

    /**
     * Out-of-range modes, including LEGACY_GREEN_TAP, report legacy-green.
     */
    fun tapLabel(tapMode: Int): String {
        if (tapMode in TAP_LAYOUTS.indices) return TAP_LAYOUTS[tapMode].label
        return "legacy-green"
    }

    /**
     * Returns an empty grid with BW_THRESHOLD when decoding yields no pixels; otherwise the result
     * is always OUTPUT_WIDTH wide.
     */
    fun renderBitonalSlip(
        raw: ByteArray,
        config: ScanImageConfig,
        height: Int,
        tapMode: Int = 0,
    ): BitonalResult {
        val (grey, tapW, tapH) = decodeGrey(raw, config, height, tapMode)
        if (tapH <= 0 || tapW <= 0) return BitonalResult(IntArray(0), 0, 0, BW_THRESHOLD)
        // The paper box on the unrotated image bounds the area the skew search samples.
        val coarse = detectPaperBand(grey, tapW, tapH)
        val skew = detectSkewDeg(grey, tapW, coarse)
        // detectSkewDeg only returns whole degrees, so with MIN_SKEW_DEG at 1.0 any non-zero angle
        // triggers a rotation.
        val work = if (abs(skew) >= MIN_SKEW_DEG) rotateGrey(grey, tapW, tapH, skew) else grey
        // After rotation the paper moves and the corners are filled white, so the box is found
        // again on the rotated image.
        val paper = if (abs(skew) >= MIN_SKEW_DEG) detectPaperBand(work, tapW, tapH) else coarse
        return bitonalGrid(work, tapW, paper)
    }

    /**
     * Output row y comes from source row height-1-y, and output column x from mirrored column
     * width-1-x. When a tap layout applies, the output is three tapW-wide segments side by side,
     * so width is tapered out to tapW*3. Bytes beyond raw.size decode as white.
     */
    private fun decodeGrey(
        raw: ByteArray,
        config: ScanImageConfig,
        height: Int,
        tapMode: Int,
    ): Triple<ByteArray, Int, Int> {
        val tapW = config.widthPx
        val stride = config.lineStrideBytes
        if (height <= 0 || tapW <= 0) return Triple(ByteArray(0), 0, 0)

        val planes = config.colourPlanes
        // The 1-bit path is used only for a single plane of depth 1; every other config is read
        // one byte per sample.
        val oneBit = config.bitsPerPlane == 1 && planes == 1
        // A layout applies only to 3-plane data with a tapMode inside TAP_LAYOUTS.
        val layout = if (planes == 3 && tapMode in TAP_LAYOUTS.indices) TAP_LAYOUTS[tapMode] else null
        val width = if (layout != null) tapW * 3 else tapW
        val grey = ByteArray(width * height)

        // Bits are MSB-first and a set bit is black. For example, mirrored column 10 lives in byte
        // 1 at shift 5.
        if (oneBit) {
            // Byte index and shift are computed once per column so the per-pixel loop does no
            // division.
            val colByte = IntArray(width)
            val colShift = IntArray(width)
            for (x in 0 until width) {
                val mx = width - 1 - x
                colByte[x] = mx ushr 3
                colShift[x] = 7 - (mx and 7)
            }
            for (y in 0 until height) {
                val srcRow = (height - 1 - y) * stride
                val dstRow = y * width
                for (x in 0 until width) {
                    val bi = srcRow + colByte[x]
                    // A row shorter than expected reads as bit 0, which renders white.
                    val bit = if (bi < raw.size) ((raw[bi].toInt() ushr colShift[x]) and 1) else 0
                    grey[dstRow + x] = (if (bit == 1) 0 else 255).toByte()
                }
            }
        } else {
            val colOff = IntArray(width)
            for (x in 0 until width) {
                val mx = width - 1 - x
                colOff[x] = if (layout != null) {
                    // seg picks the segment (0..2) and p the column inside it. With tapW 864, mx
                    // 1000 gives seg 1 and p 136; if that segment is flipped, p becomes 727, and
                    // the byte read is 727*3+order[1].
                    val seg = mx / tapW
                    var p = mx % tapW
                    if (layout.flip[seg]) p = tapW - 1 - p
                    p * 3 + layout.order[seg]
                } else {
                    // Without a layout, 3-plane data keeps only byte 1 of each pixel, while
                    // 1-plane data uses one byte per pixel.
                    if (planes == 3) mx * 3 + 1 else mx
                }
            }
            for (y in 0 until height) {
                val srcRow = (height - 1 - y) * stride
                val dstRow = y * width
                for (x in 0 until width) {
                    val si = colOff[x] + srcRow
                    // The mask keeps samples in 0..255, and a missing byte becomes 255 (white).
                    grey[dstRow + x] = (if (si < raw.size) (raw[si].toInt() and 0xff) else 255).toByte()
                }
            }
        }
        // The returned width is the decoded width, tripled when a tap layout was used.
        return Triple(grey, width, height)
    }

    /**
     * Same decode, crop and deskew steps as renderBitonalSlip, but the result is a base64 JPEG;
     * empty input gives an empty string with size 0×0.
     */
    fun renderMonoSlip(
        raw: ByteArray,
        config: ScanImageConfig,
        height: Int,
        tapMode: Int = 0,
    ): RenderResult {
        val (grey, tapW, tapH) = decodeGrey(raw, config, height, tapMode)
        if (tapH <= 0 || tapW <= 0) return RenderResult("", 0, 0)
        val coarse = detectPaperBand(grey, tapW, tapH)
        val skew = detectSkewDeg(grey, tapW, coarse)
        val skewed = abs(skew) >= MIN_SKEW_DEG
        val work = if (skewed) rotateGrey(grey, tapW, tapH, skew) else grey
        val paper = if (skewed) detectPaperBand(work, tapW, tapH) else coarse
        return scaleAndEncodeJpeg(work, tapW, paper)
    }

    /**
     * Inclusive pixel corners, so width is x1-x0+1.
     */
    private data class Box(val x0: Int, val y0: Int, val x1: Int, val y1: Int)

    /**
     * Subsamples the box so that about 280 samples span its width. For example, bw 1728 gives step
     * 6 and 288 columns. Returns 0 when fewer than 16 samples fit either way.
     */
    private fun detectSkewDeg(grey: ByteArray, w: Int, box: Box): Double {
        val bw = box.x1 - box.x0 + 1
        val bh = box.y1 - box.y0 + 1
        val step = (bw / 280).coerceAtLeast(1)
        val sw = bw / step
        val sh = bh / step
        if (sw < 16 || sh < 16) return 0.0
        val small = ByteArray(sw * sh)
        var mn = 255
        var mx = 0
        for (y in 0 until sh) {
            val sy = box.y0 + y * step
            for (x in 0 until sw) {
                val v = grey[sy * w + box.x0 + x * step].toInt() and 0xff
                small[y * sw + x] = v.toByte()
                if (v < mn) mn = v
                if (v > mx) mx = v
            }
        }
        /**
         * With OTSU_SUBSAMPLE_STEP at 4, the factor is 0.5, so the ink threshold is the midpoint:
         * min 20 and max 220 give 120.
         */
        val inkThr = mn + (mx - mn) * OTSU_SUBSAMPLE_STEP * 0.125
        var bestAngle = 0.0
        var bestScore = -1.0
        /**
         * Tests 15 whole-degree angles. The strict > keeps the first best angle, so ties resolve
         * toward the more negative angle.
         */
        var deg = -7
        while (deg <= 7) {
            val score = projectionSharpness(small, sw, sh, inkThr, deg.toDouble())
            if (score > bestScore) {
                bestScore = score
                bestAngle = deg.toDouble()
            }
            deg++
        }
        return bestAngle
    }

    /**
     * Rotates the sample grid about its centre with the same mapping rotateGrey uses, and counts
     * ink per output row. The score is the variance of the row-to-row changes in those counts,
     * which is largest when text lines sit level and start and stop sharply. The caller guarantees
     * h of at least 16, so h-1 is never zero.
     */
    private fun projectionSharpness(
        small: ByteArray,
        w: Int,
        h: Int,
        inkThr: Double,
        angleDeg: Double,
    ): Double {
        val rad = Math.PI * angleDeg / 180.0
        val cos = cos(rad)
        val sin = sin(rad)
        val cx = w / 2.0
        val cy = h / 2.0
        val proj = IntArray(h)
        for (oy in 0 until h) {
            val dy = oy - cy
            for (ox in 0 until w) {
                val dx = ox - cx
                val sx = (cx + dx * cos + dy * sin).roundToInt()
                val sy = (cy - dx * sin + dy * cos).roundToInt()
                // Points that fall outside the grid add no ink to the row.
                if (sx !in 0 until w || sy !in 0 until h) continue
                if ((small[sy * w + sx].toInt() and 0xff) < inkThr) proj[oy]++
            }
        }
        var mean = 0.0
        // The sum telescopes, so the mean is (proj[h-1]-proj[0])/(h-1).
        for (i in 1 until h) mean += (proj[i] - proj[i - 1])
        mean /= (h - 1).toDouble()
        var varSum = 0.0
        for (i in 1 until h) {
            val d = (proj[i] - proj[i - 1]) - mean
            varSum += d * d
        }
        return varSum / (h - 1)
    }

    /**
     * Uses inverse nearest-neighbour mapping, where each output pixel fetches the source pixel at
     * the rotated position. Pixels with no source stay white (0xff), so uncovered corners read as
     * paper in the second box search.
     */
    private fun rotateGrey(src: ByteArray, w: Int, h: Int, angleDeg: Double): ByteArray {
        val out = ByteArray(w * h) { 0xff.toByte() }
        val rad = Math.PI * angleDeg / 180.0
        val cos = cos(rad)
        val sin = sin(rad)
        val cx = w / 2.0
        val cy = h / 2.0
        for (oy in 0 until h) {
            val dy = oy - cy
            val row = oy * w
            for (ox in 0 until w) {
                val dx = ox - cx
                val sx = (cx + dx * cos + dy * sin).roundToInt()
                val sy = (cy - dx * sin + dy * cos).roundToInt()
                if (sx !in 0 until w || sy !in 0 until h) continue
                out[row + ox] = src[sy * w + sx]
            }
        }
        return out
    }

    /**
     * Exposes the private box as [x0, y0, x1, y1].
     */
    internal fun detectPaperBoxForTest(grey: ByteArray, w: Int, h: Int): IntArray {
        val b = detectPaperBox(grey, w, h)
        return intArrayOf(b.x0, b.y0, b.x1, b.y1)
    }

    internal fun decodeGreyForTest(
        raw: ByteArray,
        config: ScanImageConfig,
        height: Int,
        tapMode: Int = 0,
    ): Triple<ByteArray, Int, Int> = decodeGrey(raw, config, height, tapMode)

    private fun detectPaperBand(grey: ByteArray, w: Int, h: Int): Box =
        detectPaperBox(grey, w, h)

    /**
     * 2D paper cluster: rows and columns are scanned from all four edges inward.
     * The paper is the large bright rectangle — edge rows/columns are often white
     * paper, not background, so we confirm 2+ consecutive majority-white lines
     * rather than treating any first-line edge as background.
     */
    private fun detectPaperBox(grey: ByteArray, w: Int, h: Int): Box {
        // An empty image gives a degenerate box with corners clamped to 0.
        if (h <= 0 || w <= 0) return Box(0, 0, (w - 1).coerceAtLeast(0), (h - 1).coerceAtLeast(0))
        val whiteThr = estimateWhiteThreshold(grey, w, h)
        // The top and bottom edges are first searched only within the outer EDGE_SEARCH_FRAC of
        // the rows.
        var y0 = findRowEdge(grey, w, h, fromTop = true, searchFrac = EDGE_SEARCH_FRAC, whiteThr)
        var y1 = findRowEdge(grey, w, h, fromTop = false, searchFrac = EDGE_SEARCH_FRAC, whiteThr)
        // If either edge is missing or the two cross, the search widens to 25%, and ?: keeps any
        // edge found in the first pass.
        if (y0 == null || y1 == null || y0 > y1) {
            y0 = findRowEdge(grey, w, h, fromTop = true, searchFrac = EDGE_SEARCH_EXPAND_FRAC, whiteThr) ?: y0
            y1 = findRowEdge(grey, w, h, fromTop = false, searchFrac = EDGE_SEARCH_EXPAND_FRAC, whiteThr) ?: y1
        }
        // Rows still not found, so the brightness-profile fallback decides the whole box.
        if (y0 == null || y1 == null || y0 > y1) {
            return detectPaperBandBrightRun(grey, w, h)
        }
        // Columns are judged only over the paper rows y0..y1, so background above and below does
        // not dilute them.
        var x0 = findColEdge(grey, w, y0, y1, fromLeft = true, searchFrac = EDGE_SEARCH_FRAC, whiteThr)
        var x1 = findColEdge(grey, w, y0, y1, fromLeft = false, searchFrac = EDGE_SEARCH_FRAC, whiteThr)
        if (x0 == null || x1 == null || x0 > x1) {
            x0 = findColEdge(grey, w, y0, y1, fromLeft = true, searchFrac = EDGE_SEARCH_EXPAND_FRAC, whiteThr) ?: x0
            x1 = findColEdge(grey, w, y0, y1, fromLeft = false, searchFrac = EDGE_SEARCH_EXPAND_FRAC, whiteThr) ?: x1
        }
        // Keeps the found rows and takes only the horizontal extent from the fallback.
        if (x0 == null || x1 == null || x0 > x1) {
            val band = detectPaperBandBrightRun(grey, w, h)
            return Box(band.x0, y0, band.x1, y1)
        }
        // Pads the box by 1/40 of its size, clamped to 2..20 pixels and to the image, e.g. a span
        // of 1600 gets 20 and a span of 100 gets 2.
        val mx = ((x1 - x0) / 40).coerceIn(2, 20)
        val my = ((y1 - y0) / 40).coerceIn(2, 20)
        return Box(
            (x0 - mx).coerceAtLeast(0),
            (y0 - my).coerceAtLeast(0),
            (x1 + mx).coerceAtMost(w - 1),
            (y1 + my).coerceAtMost(h - 1),
        )
    }

    /**
     * Paper white point: 95th percentile of pixels sampled from the top and bottom
     * 10% row zones, scaled by NEAR_WHITE_RATIO and clamped to 120..250.
     */
    private fun estimateWhiteThreshold(grey: ByteArray, w: Int, h: Int): Int {
        // At least one row per zone, so tiny images still get samples.
        val zoneRows = ((h * 0.10).toInt()).coerceAtLeast(1)
        val hist = IntArray(256)
        var total = 0
        // Takes every other row and column; on short images the two zones overlap and some pixels
        // are counted twice.
        fun sampleZone(yStart: Int, yEnd: Int) {
            for (y in yStart until yEnd step 2) {
                val row = y * w
                for (x in 0 until w step 2) {
                    hist[grey[row + x].toInt() and 0xff]++
                    total++
                }
            }
        }
        sampleZone(0, zoneRows.coerceAtMost(h))
        sampleZone((h - zoneRows).coerceAtLeast(0), h)
        // With no samples, 255 is used, which the clamp caps at 250.
        val whiteP95 = if (total > 0) percentile(hist, total, 0.95) else 255
        // For example, a 95th percentile of 240 gives 187, well below pure paper white.
        return (whiteP95 * NEAR_WHITE_RATIO).toInt().coerceIn(120, 250)
    }

    /**
     * Samples every second pixel from xStart to xEnd. With PAPER_MAJORITY_FRAC at 0.5, exactly
     * half white still counts.
     */
    private fun isRowMajorityWhite(grey: ByteArray, w: Int, y: Int, xStart: Int, xEnd: Int, whiteThr: Int): Boolean {
        var bright = 0
        var total = 0
        val row = y * w
        for (x in xStart..xEnd step 2) {
            if ((grey[row + x].toInt() and 0xff) >= whiteThr) bright++
            total++
        }
        return total > 0 && bright.toDouble() / total >= PAPER_MAJORITY_FRAC
    }

    /**
     * Column version of the same test, sampling every second row within y0..y1.
     */
    private fun isColMajorityWhite(grey: ByteArray, w: Int, x: Int, y0: Int, y1: Int, whiteThr: Int): Boolean {
        var bright = 0
        var total = 0
        for (y in y0..y1 step 2) {
            if ((grey[y * w + x].toInt() and 0xff) >= whiteThr) bright++
            total++
        }
        return total > 0 && bright.toDouble() / total >= PAPER_MAJORITY_FRAC
    }

    /**
     * For columns, lineIndex is x and spanStart..spanEnd is a row range.
     */
    internal fun isMajorityWhiteLine(
        grey: ByteArray,
        w: Int,
        lineIndex: Int,
        isRow: Boolean,
        spanStart: Int,
        spanEnd: Int,
        threshold: Int,
    ): Boolean = if (isRow) {
        isRowMajorityWhite(grey, w, lineIndex, spanStart, spanEnd, threshold)
    } else {
        isColMajorityWhite(grey, w, lineIndex, spanStart, spanEnd, threshold)
    }

    /**
     * The zone is at least 2 lines so a confirming streak can fit. For example, h 1000 at 0.10
     * scans rows 0..99 from the top, or 999 down to 900 from the bottom.
     */
    private fun findRowEdge(
        grey: ByteArray,
        w: Int,
        h: Int,
        fromTop: Boolean,
        searchFrac: Double,
        whiteThr: Int,
    ): Int? {
        val zone = (h * searchFrac).toInt().coerceAtLeast(2)
        val range = if (fromTop) {
            0 until zone.coerceAtMost(h)
        } else {
            (h - 1) downTo (h - zone).coerceAtLeast(0)
        }
        return findConfirmedEdge(range) { y -> isRowMajorityWhite(grey, w, y, 0, w - 1, whiteThr) }
    }

    /**
     * Same as findRowEdge across columns, testing each column only over rows y0..y1.
     */
    private fun findColEdge(
        grey: ByteArray,
        w: Int,
        y0: Int,
        y1: Int,
        fromLeft: Boolean,
        searchFrac: Double,
        whiteThr: Int,
    ): Int? {
        val zone = (w * searchFrac).toInt().coerceAtLeast(2)
        val range = if (fromLeft) {
            0 until zone.coerceAtMost(w)
        } else {
            (w - 1) downTo (w - zone).coerceAtLeast(0)
        }
        return findConfirmedEdge(range) { x -> isColMajorityWhite(grey, w, x, y0, y1, whiteThr) }
    }

    /** Return the line index where EDGE_CONFIRM_LINES consecutive white lines start. */
    private fun findConfirmedEdge(range: IntProgression, isPaper: (Int) -> Boolean): Int? {
        // Any non-paper line resets the streak, so isolated white lines near a dark border are not
        // taken as the edge.
        var streak = 0
        var startLine = -1
        for (pos in range) {
            if (isPaper(pos)) {
                // The line that opened the run is returned in scan order. From the bottom, dark
                // 999 followed by white 998 and 997 returns 998.
                if (streak == 0) startLine = pos
                streak++
                if (streak >= EDGE_CONFIRM_LINES) return startLine
            } else {
                streak = 0
                startLine = -1
            }
        }
        // Null when no run of EDGE_CONFIRM_LINES white lines occurs in the range.
        return null
    }

    /**
     * Fallback when the multi-edge scan fails: vertical (row) profile for the slip,
     * then horizontal (column) profile — large paper rectangle on dark platen.
     */
    private fun detectPaperBandBrightRun(grey: ByteArray, w: Int, h: Int): Box {
        // Guards the divisions below, which need w and h to be at least 1.
        if (h <= 0 || w <= 0) return Box(0, 0, (w - 1).coerceAtLeast(0), (h - 1).coerceAtLeast(0))
        val rowMean = DoubleArray(h)
        for (y in 0 until h) {
            var sum = 0L
            val row = y * w
            for (x in 0 until w step 2) sum += grey[row + x].toInt() and 0xff
            // (w+1)/2 equals the number of columns sampled at step 2.
            rowMean[y] = sum.toDouble() / ((w + 1) / 2)
        }
        // Smoothing half-window is 1% of the height, clamped to 2..15 lines.
        val yWin = (h / 100).coerceIn(2, 15)
        val vert = brightRun(rowMean, yWin) ?: return Box(0, 0, w - 1, h - 1)
        val (y0, y1) = vert
        val colMean = DoubleArray(w)
        // Number of rows visited by y0..y1 step 2.
        val span = (y1 - y0) / 2 + 1
        for (x in 0 until w) {
            var sum = 0L
            for (y in y0..y1 step 2) sum += grey[y * w + x].toInt() and 0xff
            colMean[x] = sum.toDouble() / span.coerceAtLeast(1)
        }
        val xWin = (w / 100).coerceIn(2, 15)
        // If no horizontal run is found, the full width is used.
        val horiz = brightRun(colMean, xWin) ?: (0 to w - 1)
        val (x0, x1) = horiz
        val mx = ((x1 - x0) / 40).coerceIn(2, 20)
        val my = ((y1 - y0) / 40).coerceIn(2, 20)
        return Box(
            (x0 - mx).coerceAtLeast(0),
            (y0 - my).coerceAtLeast(0),
            (x1 + mx).coerceAtMost(w - 1),
            (y1 + my).coerceAtMost(h - 1),
        )
    }

    /**
     * Box-smooths the profile over ±win (fewer points at the ends), sets a cut 40% of the way from
     * the smoothed minimum to maximum, and returns the longest run at or above it; the earliest
     * run wins ties. The maximum always passes the cut, so the result is null only for an empty
     * profile. A flat profile returns the whole range.
     */
    private fun brightRun(profile: DoubleArray, win: Int): Pair<Int, Int>? {
        val n = profile.size
        if (n == 0) return null
        val sm = DoubleArray(n)
        for (i in 0 until n) {
            var s = 0.0
            var c = 0
            for (k in -win..win) {
                val j = i + k
                if (j !in 0 until n) continue
                s += profile[j]
                c++
            }
            sm[i] = s / c
        }
        var mn = Double.MAX_VALUE
        var mx = -1.0
        for (v in sm) {
            if (v < mn) mn = v
            if (v > mx) mx = v
        }
        val thr = mn + (mx - mn) * 0.4
        var bestStart = 0
        var bestLen = 0
        var curStart = -1
        for (i in 0 until n) {
            val on = sm[i] >= thr
            if (on) {
                if (curStart < 0) curStart = i
                val len = i - curStart + 1
                if (len > bestLen) {
                    bestLen = len
                    bestStart = curStart
                }
            } else {
                curStart = -1
            }
        }
        return if (bestLen <= 0) null else bestStart to (bestStart + bestLen - 1)
    }

    /**
     * Output size alongside the box size, which the nearest-source helpers scale between.
     */
    private data class OutputDims(
        val outW: Int,
        val outH: Int,
        val bw: Int,
        val bh: Int,
    )

    /**
     * Resamples the box to OUTPUT_WIDTH by nearest neighbour and stores LUT values, not black and
     * white. Ink is counted during the same pass so the ink fraction is cached for BitonalResult.
     */
    private fun bitonalGrid(grey: ByteArray, w: Int, box: Box): BitonalResult {
        val dims = outputDimensions(box) ?: return BitonalResult(IntArray(0), 0, 0, BW_THRESHOLD)
        val lut = contrastLut(grey, w, box)
        val threshold = estimateThreshold(grey, w, box, lut, dims)
        val out = IntArray(dims.outW * dims.outH)
        var ink = 0
        for (oy in 0 until dims.outH) {
            val sy = nearestSourceY(oy, dims)
            val rowBase = (box.y0 + sy) * w + box.x0
            val outRow = oy * dims.outW
            for (ox in 0 until dims.outW) {
                val sx = nearestSourceX(ox, dims)
                val v = lut[grey[rowBase + sx].toInt() and 0xff]
                out[outRow + ox] = v
                if (v < threshold) ink++
            }
        }
        val inkFraction = ink.toDouble() / out.size.coerceAtLeast(1)
        return BitonalResult(out, dims.outW, dims.outH, threshold, inkFractionCached = inkFraction)
    }

    /**
     * Same sampling as bitonalGrid, but each pixel becomes opaque black (value below threshold) or
     * opaque white before encoding.
     */
    private fun scaleAndEncodeJpeg(grey: ByteArray, w: Int, box: Box): RenderResult {
        val dims = outputDimensions(box) ?: return RenderResult("", 0, 0)
        val lut = contrastLut(grey, w, box)
        val threshold = estimateThreshold(grey, w, box, lut, dims)
        val pixels = IntArray(dims.outW * dims.outH)
        for (oy in 0 until dims.outH) {
            val sy = nearestSourceY(oy, dims)
            val rowBase = (box.y0 + sy) * w + box.x0
            val outRow = oy * dims.outW
            for (ox in 0 until dims.outW) {
                val sx = nearestSourceX(ox, dims)
                val v = lut[grey[rowBase + sx].toInt() and 0xff]
                pixels[outRow + ox] = if (v < threshold) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            }
        }
        return encodeRgb565Jpeg(pixels, dims.outW, dims.outH)
    }

    /**
     * Width is fixed and height keeps the aspect ratio. For example, a box of 864×1200 gives
     * 1728×2400.
     */
    private fun outputDimensions(box: Box): OutputDims? {
        val bw = box.x1 - box.x0 + 1
        val bh = box.y1 - box.y0 + 1
        if (bw <= 0 || bh <= 0) return null
        val outW = OUTPUT_WIDTH
        val outH = (bh * VERTICAL_SCALE * outW.toDouble() / bw).toInt().coerceAtLeast(1)
        return OutputDims(outW, outH, bw, bh)
    }

    /**
     * Integer scaling, e.g. bw 864 maps output column 1000 to source column 500.
     */
    private fun nearestSourceX(ox: Int, dims: OutputDims): Int =
        (ox * dims.bw / dims.outW).coerceIn(0, dims.bw - 1)

    /**
     * Done in doubles and truncated, so with VERTICAL_SCALE at 1.0 rows and columns share one
     * scale.
     */
    private fun nearestSourceY(oy: Int, dims: OutputDims): Int =
        (oy / VERTICAL_SCALE * dims.bw / dims.outW).toInt().coerceIn(0, dims.bh - 1)

    /**
     * Samples every fourth output pixel in both directions, through the same LUT as the render.
     * Fewer than 64 samples falls back to BW_THRESHOLD, so very small boxes get the fixed cut.
     */
    private fun estimateThreshold(
        grey: ByteArray,
        w: Int,
        box: Box,
        lut: IntArray,
        dims: OutputDims,
    ): Int {
        if (!USE_OTSU) return BW_THRESHOLD
        val samples = ArrayList<Int>(dims.outW * dims.outH / (OTSU_SUBSAMPLE_STEP * OTSU_SUBSAMPLE_STEP) + 1)
        for (oy in 0 until dims.outH step OTSU_SUBSAMPLE_STEP) {
            val sy = nearestSourceY(oy, dims)
            val rowBase = (box.y0 + sy) * w + box.x0
            for (ox in 0 until dims.outW step OTSU_SUBSAMPLE_STEP) {
                val sx = nearestSourceX(ox, dims)
                samples.add(lut[grey[rowBase + sx].toInt() and 0xff])
            }
        }
        if (samples.size < 64) return BW_THRESHOLD
        return otsuThreshold(samples.toIntArray())
    }

    /**
     * Draws into an RGB_565 bitmap, compresses it to JPEG at JPEG_QUALITY, and frees the bitmap
     * right after, since only the bytes are kept. Base64 uses NO_WRAP, so the string has no line
     * breaks.
     */
    private fun encodeRgb565Jpeg(pixels: IntArray, width: Int, height: Int): RenderResult {
        if (width <= 0 || height <= 0) return RenderResult("", 0, 0)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, baos)
        bitmap.recycle()
        val base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        return RenderResult(
            base64,
            width,
            height,
            "image/jpeg",
        )
    }

    /**
     * Picks the t that maximises between-class variance for the two groups with values ≤ t and >
     * t.
     */
    private fun otsuThreshold(grey: IntArray): Int {
        if (grey.isEmpty()) return BW_THRESHOLD
        val hist = IntArray(256)
        for (v in grey) hist[v and 0xff]++
        val total = grey.size
        var sum = 0.0
        for (t in 0..255) sum += t.toDouble() * hist[t]
        var sumB = 0.0
        var wB = 0
        var maxVar = -1.0
        var thr = BW_THRESHOLD
        for (t in 0..255) {
            wB += hist[t]
            // Skips empty bins below the darkest value present.
            if (wB == 0) continue
            val wF = total - wB
            // Once every pixel is in the lower class, no split exists; input with a single value
            // therefore returns BW_THRESHOLD.
            if (wF == 0) break
            sumB += t.toDouble() * hist[t]
            val mB = sumB / wB
            val mF = (sum - sumB) / wF
            val between = wB.toDouble() * wF * (mB - mF) * (mB - mF)
            if (between > maxVar) {
                maxVar = between
                thr = t
            }
        }
        return thr
    }

    /**
     * Packs rows MSB-first, padding each to whole bytes, with a set bit for ink. For example,
     * width 1728 gives 216 bytes per row, and x 9 sets mask 0x40 in byte 1. Unlike the 1-bit
     * decode, columns are not mirrored.
     */
    fun packBitonal1728(grey: IntArray, width: Int, height: Int, threshold: Int): ByteArray {
        val rowBytes = (width + 7) / 8
        val out = ByteArray(rowBytes * height)
        for (y in 0 until height) {
            val src = y * width
            val dst = y * rowBytes
            for (x in 0 until width) {
                if (grey[src + x] < threshold) {
                    out[dst + (x ushr 3)] = (out[dst + (x ushr 3)].toInt() or (0x80 ushr (x and 7))).toByte()
                }
            }
        }
        return out
    }

    /**
     * Builds a histogram from every other pixel in the box and maps the 2nd percentile to 0 and
     * the 98th to 255, clipping outside. For example, lo 40 and hi 220 map 130 to 127.
     */
    private fun contrastLut(grey: ByteArray, w: Int, box: Box): IntArray {
        val hist = IntArray(256)
        var total = 0
        for (y in box.y0..box.y1 step 2) {
            val row = y * w
            for (x in box.x0..box.x1 step 2) {
                hist[grey[row + x].toInt() and 0xff]++
                total++
            }
        }
        val lo = percentile(hist, total, 0.02)
        val hi = percentile(hist, total, 0.98)
        // At least 1 to avoid dividing by zero on a uniform box.
        val range = (hi - lo).coerceAtLeast(1)
        val lut = IntArray(256)
        for (i in 0..255) {
            lut[i] = (((i - lo).toDouble() / range) * 255.0).toInt().coerceIn(0, 255)
        }
        return lut
    }

    /**
     * Returns the smallest value whose running count reaches total*p, truncated. When that target
     * is 0, as with 10 samples at 0.02, it returns 0 even if no pixel is 0.
     */
    private fun percentile(hist: IntArray, total: Int, p: Double): Int {
        if (total <= 0) return 0
        val target = (total * p).toInt()
        var cum = 0
        for (v in 0..255) {
            cum += hist[v]
            if (cum >= target) return v
        }
        return 255
    }

    /**
     * Codes not listed fall back to OUTPUT_WIDTH.
     */
    fun widthForDevice(devCode: Int): Int = when (devCode) {
        ScannerConstants.EDEV200A6_864 -> 864
        ScannerConstants.EDEV300A6_1248 -> 1248
        ScannerConstants.EDEV300A4_2592 -> 2592
        4 -> 1408
        5 -> 3456
        6 -> 1344
        8 -> 960
        9 -> 5184
        else -> OUTPUT_WIDTH
    }

    /**
     * Width of every rendered slip, and the default device width.
     */
    const val OUTPUT_WIDTH = 1728
    /**
     * Fixed cut used when Otsu is off or has too few samples, on empty input, or when every sample
     * has one value.
     */
    private const val BW_THRESHOLD = 173
    private const val USE_OTSU = true
    /**
     * Also sets the skew ink threshold factor in detectSkewDeg (4 × 0.125 = 0.5).
     */
    private const val OTSU_SUBSAMPLE_STEP = 4
    /**
     * Values other than 1.0 would stretch output rows relative to columns in both outputDimensions
     * and nearestSourceY.
     */
    private const val VERTICAL_SCALE = 1.0
    /**
     * Angles are whole degrees, so this only separates zero from any rotation.
     */
    private const val MIN_SKEW_DEG = 1.0
    private const val JPEG_QUALITY = 92
    /** Share of sampled pixels that must be white for a line to count as paper. */
    private const val PAPER_MAJORITY_FRAC = 0.5
    /**
     * White threshold as a fraction of the paper's 95th-percentile brightness.
     */
    private const val NEAR_WHITE_RATIO = 0.78
    /** Fraction of width/height scanned from each edge when cropping. */
    private const val EDGE_SEARCH_FRAC = 0.10
    /** Fallback wider scan when tight crop has no paper. */
    private const val EDGE_SEARCH_EXPAND_FRAC = 0.25
    /** Consecutive paper lines required before cropping at an edge. */
    private const val EDGE_CONFIRM_LINES = 2
}
