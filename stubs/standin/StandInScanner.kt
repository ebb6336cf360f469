// Stand-in for the ScanPrint USB slip scanner (a device, not rebuilt): a USB device 0x1142/0x0F1D
// with bulk endpoints OUT 0x01, data IN 0x81 and status IN 0x82, sitting on Robolectric's
// ShadowUsbManager. It answers the driver's commands, walks the status states its poll loop and
// scan session wait for, and turns a paper image it is given into the 864 x 3 byte lines the driver
// decodes by default (bottom-up, right to left, tap layout 0).
package standin

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import org.robolectric.Shadows
import java.nio.ByteBuffer
import java.util.concurrent.TimeoutException
import kotlin.random.Random

object StandInScanner {
    const val VENDOR_ID = 0x1142
    const val PRODUCT_ID = 0x0F1D
    const val TAP_PIXELS = 864
    const val TAPS = 3
    /** One line on the wire: 864 pixels of 3 bytes, each byte from its own third of the sensor. */
    const val LINE_BYTES = TAP_PIXELS * TAPS
    /** The sensor's width in pixels; the paper covers the middle three quarters of it. */
    const val SENSOR_PIXELS = TAP_PIXELS * TAPS
    const val PAPER_PIXELS = SENSOR_PIXELS * 3 / 4
    const val PLATEN_GREY = 40
    const val MARGIN_LINES = 48
    const val SENSOR_NOISE = 3
    const val MAX_LINES = 6000

    private enum class Phase { RESET, IDLE, ARMED, LINE_READY, STREAMING, COMPLETE, POST_SCAN }

    @Volatile
    var device: UsbDevice? = null
        private set
    private val lock = Object()
    private var phase = Phase.RESET
    private var paper: ByteArray? = null
    private val papers = ArrayDeque<ByteArray>()
    private var emptyPolls = 0
    private var pollSeq = 0
    private var streamPos = 0
    private val statusIn = ArrayDeque<Byte>()
    private val dataIn = ArrayDeque<Byte>()
    private val requests = ArrayDeque<Pair<UsbRequest, ByteBuffer>>()

    /** Plugs the scanner in, with the app's USB permission or without it, and broadcasts the attach. */
    fun attach(context: Context, permission: Boolean = true): UsbDevice {
        val endpoints = intArrayOf(0x01, 0x81, 0x82)
            .map { UsbEndpoint(it, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) }
        val usbInterface = UsbInterface(0, 0, "scanner", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0)
            .apply { setEndpoints(endpoints.toTypedArray()) }
        val configuration = UsbConfiguration(1, "scanner", 0x80, 100).apply { setInterfaces(arrayOf(usbInterface)) }
        val usbDevice = UsbDevice.Builder(
            "/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0,
            "Stand-in", "Slip scanner", "1.10", arrayOf(configuration), "STANDIN-1",
            false, false, false, false, false,
        ).build(android.hardware.usb.IUsbSerialReader.Default())
        synchronized(lock) {
            phase = Phase.RESET
            paper = null
            papers.clear()
            statusIn.clear()
            dataIn.clear()
            requests.clear()
            device = usbDevice
        }
        Shadows.shadowOf(usbManager(context)).addOrUpdateUsbDevice(usbDevice, permission)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice))
        return usbDevice
    }

    /** Unplugs the scanner: it leaves the device list, the detach is broadcast, transfers fail. */
    fun detach(context: Context) {
        val usbDevice = synchronized(lock) { device.also { device = null } } ?: return
        Shadows.shadowOf(usbManager(context)).removeUsbDevice(usbDevice)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice))
    }

    /** Puts a paper in the slot; papers wait their turn and each goes in once the slot has been seen empty. */
    fun insertPaper(image: Bitmap) {
        val lines = scanLines(image)
        synchronized(lock) { papers.addLast(lines) }
    }

    /**
     * The paper as the sensor sees it, line by line: centred on the dark platen, scaled to
     * PAPER_PIXELS wide, its last row streamed first and each line's pixels right to left, with
     * pixel p of third t of the sensor in byte p * 3 + t.
     */
    fun scanLines(image: Bitmap): ByteArray {
        val paperHeight = (image.height.toLong() * PAPER_PIXELS / image.width).toInt()
            .coerceIn(1, MAX_LINES - 2 * MARGIN_LINES)
        val scaled = Bitmap.createScaledBitmap(image, PAPER_PIXELS, paperHeight, true)
        val height = paperHeight + 2 * MARGIN_LINES
        val left = (SENSOR_PIXELS - PAPER_PIXELS) / 2
        // A real sensor is never noise-free: each reading wavers by up to SENSOR_NOISE levels.
        val noise = Random(height)
        val raw = ByteArray(height * LINE_BYTES) { (PLATEN_GREY + noise.nextInt(SENSOR_NOISE + 1)).toByte() }
        val row = IntArray(PAPER_PIXELS)
        for (y in 0 until paperHeight) {
            scaled.getPixels(row, 0, PAPER_PIXELS, 0, y, PAPER_PIXELS, 1)
            val line = height - 1 - (y + MARGIN_LINES)
            for (x in 0 until PAPER_PIXELS) {
                val c = row[x]
                val grey = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
                val mirrored = SENSOR_PIXELS - 1 - (left + x)
                raw[line * LINE_BYTES + (mirrored % TAP_PIXELS) * TAPS + mirrored / TAP_PIXELS] =
                    (grey - noise.nextInt(SENSOR_NOISE + 1)).coerceAtLeast(0).toByte()
            }
        }
        return raw
    }

    private fun usbManager(context: Context) = context.getSystemService(Context.USB_SERVICE) as UsbManager

    // --- The USB side, called by the shadows ---

    internal fun isAttached() = device != null

    internal fun bulkTransfer(address: Int, buffer: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int {
        if (address == 0x01) {
            synchronized(lock) {
                if (device == null) return -1
                command(buffer.copyOfRange(offset, offset + length))
            }
            return length
        }
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            synchronized(lock) {
                if (device == null) return -1
                val queue = if (address == 0x82) statusIn else dataIn
                if (queue.isNotEmpty()) {
                    val n = minOf(length, queue.size)
                    for (i in 0 until n) buffer[offset + i] = queue.removeFirst()
                    return n
                }
            }
            if (System.currentTimeMillis() >= deadline) return -1
            Thread.sleep(2)
        }
    }

    internal fun queue(request: UsbRequest, buffer: ByteBuffer): Boolean = synchronized(lock) {
        if (device == null) return false
        requests.addLast(request to buffer)
        true
    }

    internal fun cancel(request: UsbRequest): Boolean = synchronized(lock) {
        requests.removeAll { it.first === request }
    }

    /** Completes the oldest queued request with the next stretch of the streamed paper. */
    internal fun requestWait(timeoutMs: Long): UsbRequest {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            synchronized(lock) {
                val stream = paper
                if (device != null && phase == Phase.STREAMING && stream != null &&
                    streamPos < stream.size && requests.isNotEmpty()
                ) {
                    val (request, buffer) = requests.removeFirst()
                    val n = minOf(buffer.remaining(), stream.size - streamPos)
                    buffer.put(stream, streamPos, n)
                    streamPos += n
                    return request
                }
            }
            if (System.currentTimeMillis() >= deadline) throw TimeoutException("no request completed in $timeoutMs ms")
            Thread.sleep(2)
        }
    }

    /** One OUT packet; the caller holds the lock. */
    private fun command(packet: ByteArray) {
        val op = packet[0].toInt() and 0xFF
        val arg = if (packet.size > 1) packet[1].toInt() and 0xFF else 0
        when {
            op == 0x04 -> {
                phase = Phase.RESET
                dataIn.clear()
            }
            op == 0xA3 -> status()
            op == 0x20 && arg == 0x07 -> if (phase == Phase.RESET || phase == Phase.POST_SCAN) phase = Phase.IDLE
            op == 0x28 -> if (paper != null && phase in listOf(Phase.IDLE, Phase.ARMED, Phase.LINE_READY)) phase = Phase.ARMED
            op == 0x0D && arg == 0x00 -> if (phase == Phase.ARMED) sendLine()
            op == 0x0D && arg == 0x01 -> if (phase == Phase.ARMED) {
                phase = Phase.STREAMING
                streamPos = 0
            }
            op == 0x08 -> when (phase) {
                Phase.ARMED -> phase = Phase.LINE_READY
                Phase.STREAMING, Phase.COMPLETE -> {
                    phase = Phase.POST_SCAN
                    paper = null
                }
                else -> {}
            }
            op == 0x23 -> if (phase == Phase.LINE_READY) {
                sendLine()
                phase = Phase.ARMED
            }
        }
    }

    /** A priming line: the driver reads and discards it. */
    private fun sendLine() {
        paper?.let { p -> for (i in 0 until LINE_BYTES) dataIn.addLast(p[i]) }
    }

    /** Queues the 16-byte status reply: state, flags, zone, sub-state, line counter, 4 spare, poll sequence. */
    private fun status() {
        pollSeq++
        if (phase == Phase.STREAMING && streamPos >= (paper?.size ?: 0)) phase = Phase.COMPLETE
        if (phase == Phase.IDLE && paper == null && papers.isNotEmpty() && emptyPolls >= 2) {
            paper = papers.removeFirst()
        }
        val (state, flags, subState) = when (phase) {
            Phase.RESET -> Triple(0x00, 0x00, 0x00)
            Phase.IDLE -> Triple(0x03, if (paper != null) 0x04 else 0x00, 0x00)
            Phase.ARMED -> Triple(0x00, 0x0C, 0x00)
            Phase.LINE_READY, Phase.STREAMING -> Triple(0x00, 0x0C, 0x04)
            Phase.COMPLETE -> Triple(0x01, 0x00, 0x05)
            Phase.POST_SCAN -> Triple(0x01, 0x00, 0x00)
        }
        emptyPolls = if (phase == Phase.IDLE && paper == null) emptyPolls + 1 else 0
        if (phase == Phase.POST_SCAN) phase = Phase.IDLE
        val reply = ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put(state.toByte()).put(flags.toByte()).put(0).put(subState.toByte())
            .putInt(streamPos / LINE_BYTES).putInt(0).putInt(pollSeq)
        reply.array().forEach { statusIn.addLast(it) }
    }
}
