package com.cyleto.capacitor.scanprint

import kotlin.math.abs

/**
 * Statistically estimates the pixel stride (bytes per row) of a raw
 * scanner buffer.
 *
 * For each candidate stride, measures the mean absolute byte difference
 * between each byte and the byte `stride` bytes after it. The stride with
 * the lowest score is taken as the best.
 *
 * Evaluated over the central half of the buffer only.
 */
internal object RawAnalysis {
    private const val STRIDE_MIN = 768
    private const val STRIDE_MAX = 5200
    private const val STRIDE_STEP = 8
    private const val SAMPLES_PER_STRIDE = 4096

    /** Known scanner line widths, always included as stride candidates. */
    private val WIDTH_HINTS = intArrayOf(
        864, 1024, 1248, 1296, 1536, 1728, 2048, 2160, 2304, 2592, 2954, 3456,
        5184,
    )

    data class Result(
        val bestStride: Int,
        /** [(stride, mean abs-diff score)] top candidates, lower score = better. */
        val candidates: List<Pair<Int, Double>>,
        /** % of sampled rows with distinct content at [bestStride]. */
        val distinctRowPct: Int,
        /** One-line summary for logging. */
        val summary: String,
    )

    fun analyze(bytes: ByteArray): Result {
        // Below 3072 bytes the central half is under 1536 bytes, too short to compare any
        // candidate against a byte 768 or more ahead.
        if (bytes.size < 3072) {
            return Result(0, emptyList(), 0, "too small (${bytes.size} bytes)")
        }
        val regionStart = bytes.size / 4
        val regionEnd = (bytes.size * 3) / 4

        // Coarse sweep over the full candidate range…
        val strides = sortedSetOf<Int>()
        var s = STRIDE_MIN
        while (s <= STRIDE_MAX) {
            strides.add(s)
            s += STRIDE_STEP
        }
        // …plus every known line width in range.
        for (w in WIDTH_HINTS) if (w in STRIDE_MIN..STRIDE_MAX) strides.add(w)
        val ranked = strides.map { it to score(bytes, it, regionStart, regionEnd) }
            .sortedBy { it.second }
        // Ties keep the set's ascending order, so the smaller stride wins; ranked is never empty
        // because the set always holds the coarse sweep.
        val best = ranked.first().first
        val rows = distinctRowPct(bytes, best)
        val top = ranked.take(5)
        val candidatesStr = top.joinToString(" ") {
            "${it.first}(${"%.1f".format(it.second)})"
        }
        val summary = "${bytes.size} bytes, bestStride=$best " +
            "[$candidatesStr] distinct@best=$rows%"
        return Result(best, top, rows, summary)
    }

    /** Mean absolute byte difference between bytes[i] and bytes[i + stride] across [from, to). */
    private fun score(bytes: ByteArray, stride: Int, from: Int, to: Int): Double {
        // The extra -1 keeps i + stride inside the buffer; strides too long for the region score
        // Double.MAX_VALUE and so rank last.
        val limit = minOf(to, bytes.size - stride - 1)
        if (limit <= from) return Double.MAX_VALUE
        val span = limit - from
        // Samples about 4096 positions per stride, e.g. a 1,000,000-byte buffer has a 500,000-byte
        // region, so step = 122.
        val step = maxOf(1, span / SAMPLES_PER_STRIDE)
        var sum = 0L
        var count = 0
        var i = from
        while (i < limit) {
            sum += abs((bytes[i].toInt() and 0xFF) - (bytes[i + stride].toInt() and 0xFF))
            count++
            i += step
        }
        return if (count == 0) Double.MAX_VALUE else sum.toDouble() / count
    }

    /** % of sampled rows whose content is distinct at [stride] (64-bit FNV-1a). */
    private fun distinctRowPct(bytes: ByteArray, stride: Int): Int {
        if (stride <= 0) return 0
        val rowCount = bytes.size / stride
        if (rowCount < 2) return 0
        val sampleRows = minOf(rowCount, 2000)
        val rowStep = maxOf(1, rowCount / sampleRows)
        // Hashes about 256 columns per row, so rows differing only between sampled columns count
        // as duplicates.
        val colStep = maxOf(1, stride / 256)
        val seen = HashSet<Long>(sampleRows * 2)
        var scanned = 0
        var row = 0
        while (row < rowCount) {
            // 64-bit FNV-1a offset basis as a signed Long; the multiply wraps on overflow, as FNV
            // expects.
            var h = -0x340d631b7bdddcdbL
            val base = row * stride
            var col = 0
            while (col < stride) {
                h = (h xor (bytes[base + col].toLong() and 0xFF)) * 0x100000001b3L
                col += colStep
            }
            seen.add(h)
            scanned++
            row += rowStep
        }
        // scanned is at least 2 here, since rowCount >= 2 and the first row is always hashed.
        return seen.size * 100 / scanned
    }
}
