package com.cyleto.capacitor.scanprint

/**
 * Centralized constants for scanner operations.
 */
object ScannerConstants {
    // ── Default USB IDs (used for device filtering) ───────────────────────

    const val VID = 0x1142
    const val PID = 0x0f1d

    // ── USB Endpoints ─────────────────────────────────────────────────────

    const val EP_OUT = 1
    const val EP_DATA_IN = 0x81
    const val EP_STATUS_IN = 0x82

    // ── Coefficient data sizes ────────────────────────────────────────────

    const val COEFF_DATA_SIZE = 506
    const val MOTOR_DATA_SIZE = 202
    const val GAMMA_DATA_SIZE = 44

    // ── EDEV model constants ──────────────────────────────────────────────

    const val EDEV200A6_864 = 0
    const val EDEV200A4_1728 = 1
    const val EDEV300A6_1248 = 2
    const val EDEV300A4_2592 = 3

    // ── Data load types ───────────────────────────────────────────────────

    const val DATA_LOAD_COEFF = 1
    const val DATA_LOAD_GAMMA = 2
    const val DATA_LOAD_MOTOR = 3

    // ── Status bit masks ──────────────────────────────────────────────────

    const val SS_LOADED = 0x0001
    const val SS_THREAD = 0x0002
    const val SS_BUSY = 0x0004
    const val SS_STOPPED = 0x0008
    const val SS_SCANNING = 0x0010
    const val SS_CALLBACK = 0x0020
    /**
     * The high byte of the low 16 bits carries the paper state, so it is read through this mask
     * rather than as a single flag bit.
     */
    const val SS_PAPER = 0xFF00
    /**
     * Bits 16–23 are reserved for the poll field, above the paper byte; it never overlaps SS_PAPER
     * or the single-bit flags.
     */
    const val SS_POLL = 0xFF0000

    // ── Error codes ───────────────────────────────────────────────────────

    const val CV_SCANNER_NOT_CONNECTED = 0
    const val CV_SCANNER_ERROR_CALIB = 1
    const val CV_PIPE_BROKEN = 9
    const val CV_SCAN_ABORTED = 13
    const val CV_DEBUG = 6

    const val MAX_SCAN_LINES = 6000

    // ── Motor timing table ────────────────────────────────────────────────

    const val SEND_MOTOR_TIMING_TABLE = true

    // ── Timing constants ──────────────────────────────────────────────────

    /** Interval between status polls. */
    const val POLL_INTERVAL_MS = 155L

    /** Pause between command chunks. */
    const val COMMAND_BURST_PAUSE_MS = 155L

    /** Delay after large bulk uploads during initialization. */
    const val INIT_COMMAND_DELAY_MS = 20L

    /** Threshold for INIT_COMMAND_DELAY_MS — only packets above this size get the extra delay. */
    const val INIT_DELAY_AFTER_LARGE_PACKET_BYTES = 100

    /** Maximum number of status polls while waiting for a trigger/state stop. */
    const val TRIGGER_WAIT_MAX_POLLS = 1000

    /** Maximum number of consecutive idle status polls after SS_STOPPED. */
    const val IDLE_SETTLE_MAX_POLLS = 16

    /** Debounce duration before emitting "out of paper" warning.
     * Prevents false positives from momentary status flickers mid-scan. */
    const val PAPER_OUT_DEBOUNCE_MS = 150L

    /** Max time to poll for line data from a timed-out bulk read */
    const val BULK_TIMEOUT_MS = 5000L

    // ── Status burst reads ────────────────────────────────────────────────

    const val BURST_FIRST_TIMEOUT_MS = 300
    const val BURST_IDLE_TIMEOUT_MS = 40
    const val BURST_IDLE_ROUNDS = 3
    const val BURST_MAX_MS = 1500L

    // ── Status polling debug ──────────────────────────────────────────────

    /** Log raw hex every Nth status packet (0 = no rate limiting) */
    const val STATUS_DEBUG_POLL_INTERVAL = 8

    // ── Calibration CMD 100 sub-command bytes ─────────────────────────────

    const val CV_CAL_STOPSCAN = 0
    /**
     * These values are sub-command bytes for CMD 100, so they must keep these exact numbers even
     * where the sequence skips values.
     */
    const val CV_CAL_CALIBRATE = 1
    const val CV_CAL_SET_BW = 2
    const val CV_CAL_GET_BW = 3
    const val CV_CAL_SET_RESO = 4
    const val CV_CAL_GET_RESO = 5
    const val CV_CAL_STARTSCAN = 6
    /**
     * SET_LIGHT is 8 and GET_LIGHT is 7, the reverse of the set/get order used by the other pairs,
     * so don't renumber by pattern.
     */
    const val CV_CAL_SET_LIGHT = 8
    const val CV_CAL_GET_LIGHT = 7
    const val CV_CAL_GET_DEV = 9
    const val CV_CAL_SET_DEV = 10
    const val CV_CAL_FORCESCAN = 11
    const val CV_CAL_GET_ALL = 12
    const val CV_CAL_SET_MOT = 13
    const val CV_CAL_SET_CURRENT = 15
    const val CV_CAL_MARGIN = 19
    const val CV_CAL_PAPER = 24
    const val CV_CAL_FORCESCAN_STAY = 46
    const val CV_CAL_RECALIBRATE = 47
    const val CV_CAL_TERM = 25
    /**
     * 37 decimal is the same value as 0x25.
     */
    const val CV_CAL_STATUS_ACTIVITY = 37 // sub-command 0x25: status activity query
    const val CV_CAL_PRIME = 100 // primes CMD 100 for CMD 103 data return
    const val CV_CAL_SET_TAP = 101
    const val CV_CAL_SET_DEBUG = 102

    // CMD 103 data chunk reading settings
    const val STREAM_DATA_TIMEOUT_MS = 2000L
    const val STREAM_TOTAL_TIMEOUT_MS = 30000L
    // Upper bound for post-transition idle-settle polling.
    const val TRANSITION_MAX_BUDGET_MS = 2000L
    const val TRANSITION_POLL_SLEEP_MS = 2L

    // Priming read limits: reads drain until idle for PRIMING_READ_IDLE_MS,
    // bounded by total time and total bytes.
    const val PRIMING_READ_MAX_MS = 1000L
    /**
     * 16 KiB cap, so priming stops at whichever comes first: 1000 ms, 16384 bytes, or 30 ms
     * without new data.
     */
    const val PRIMING_READ_MAX_BYTES = 16 * 1024

    const val PRIMING_READ_IDLE_MS = 30L

    // 103 streaming pipeline constants
    // Read timeout: shorter than BULK_TIMEOUT_MS so dead pending reads are aborted sooner.
    const val STREAM_READ_TIMEOUT_MS = 50
    // Number of stream buffers.
    const val STREAM_BUFFER_COUNT = 4
    // Per-buffer size in bytes.
    const val STREAM_BUFFER_BYTES = 256 * 1024
    // How long to give in-flight transfer reads a chance to complete.
    const val STREAM_REAP_TIMEOUT_MS = 500L
    // Streaming reader timings. STREAM_POLL_INTERVAL_MS is the status-poll interval during
    // the response wait. STREAM_REQUEST_WAIT_MS is a quiet settle before firing the next
    // CMD 103 request.
    const val STREAM_POLL_INTERVAL_MS = 15L
    const val STREAM_REQUEST_WAIT_MS  = 60L
}
