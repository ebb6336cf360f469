/*
 * Drives a USB bulk scanner and turns its line stream into a rendered black-and-white slip image.
 * initialize finds the device by vendor and product id, asks for permission if needed, claims an
 * interface with one bulk OUT and two bulk IN endpoints, sends the init sequence, and starts a
 * background poll thread. The poll thread reads a fixed-size status block from the status
 * endpoint, reports it through onEvent, and runs a full scan session when paper is detected. A
 * finished raw image goes to a single render thread, which emits ScanComplete. transferLock keeps
 * init, command bursts and poll transfers apart. The atomic flags coordinate the poll thread with
 * calibrate and disconnect.
 */
package com.cyleto.capacitor.scanprint

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.os.Build
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * ScanPrint USB bulk scanner driver.
 *
 * Endpoints: OUT 0x01, data IN 0x81, status IN 0x82.
 */
class ScanPrintScanner(
  private val context: Context,
  private val onEvent: (ScannerEvent) -> Unit
) {
	companion object {
		private const val TAG = "ScanPrintScanner"
		private const val ACTION_USB_PERMISSION = "com.cyleto.capacitor.scanprint.USB_PERMISSION"
		/**
		 * Every status poll reads exactly this many bytes from the status endpoint. lastStatus
		 * starts as an all-zero block of this size.
		 */
		private const val STATUS_READ_SIZE = 16
		/** Bulk IN read chunk size. */
		private const val IMAGE_READ_CHUNK = 512
		/**
		 * Only reported in a debug event after a successful init.
		 */
		private const val DRIVER_VERSION = "lifecycle-v2"
	}

	private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

	/**
	 * Set by openDevice and cleared by releaseUsb. A null connection makes bulkWrite throw, while
	 * the read helpers return null.
	 */
	private var device: UsbDevice? = null
	private var connection: UsbDeviceConnection? = null
	private var usbInterface: UsbInterface? = null
	private var epOut: UsbEndpoint? = null
	private var epStatusIn: UsbEndpoint? = null
	private var epDataIn: UsbEndpoint? = null

	/**
	 * Replaced with fresh defaults on every init sequence and by the recalibrate step. Motor
	 * current and the init packets are built from it.
	 */
	private var calibration: CalibrationData = CalibrationDefaults.create()
	/**
	 * True only after openAndInit has finished every step. disconnect clears it.
	 */
	private val loaded = AtomicBoolean(false)
	/**
	 * True from startPollThread until the loop exits or stopPollThread clears it. isRunning needs
	 * it, so clearing it unwinds a scan session in progress.
	 */
	private val pollThreadRunning = AtomicBoolean(false)
	/**
	 * Pause switch for the poll loop. While it is false the loop only sleeps. calibrate stop and
	 * start steps and disconnect flip it.
	 */
	private val pollingEnabled = AtomicBoolean(false)
	/**
	 * True while the render thread decodes a scan. The poll loop idles meanwhile, and getStatus
	 * reports SS_CALLBACK.
	 */
	private val inCallback = AtomicBoolean(false)

	private var pollThread: Thread? = null
	private var usbAttachReceiver: BroadcastReceiver? = null
	/**
	 * Counts every successful status read on any path: init, scan sessions and the poll loop.
	 */
	private val pollCounter = AtomicInteger(0)
	/** Set after init so the poll loop resets its per-scan state. */
	private val pollStateReset = AtomicBoolean(false)
	/**
	 * Overwritten only by a successful pollStatusOnce, so after a failed read it still holds the
	 * previous status.
	 */
	private var lastStatus = ScannerStatus(ByteArray(STATUS_READ_SIZE))

	/**
	 * Set while a permission request is pending, so releaseUsb can unregister it if the device is
	 * released first.
	 */
	private var permissionReceiver: BroadcastReceiver? = null

	/** Debug mode, set via calibration 102. */
	private var debugMode = false

	/** Optical tap layout, set via calibration 101. */
	private var tapMode = 0

	/** Device code selecting the image geometry, set via calibration 10. */
	private var devCode = 0

	/** Set while a command burst runs so the poll loop stays quiet. */
	private val commandBurst = AtomicBoolean(false)

	/** Held by init, command bursts and the poll loop's transfers, so they never interleave. */
	private val transferLock = Any()

	/** Send the motor timing table during USB init; toggled via calibration 13. */
	private var sendMotorTable = ScannerConstants.SEND_MOTOR_TIMING_TABLE

	/**
	 * Number of arm/trigger priming rounds before the streaming arm;
	 * set via calibration 100 (0 skips priming).
	 */
	private var primingRounds = 2

	/** Dump the raw scan byte stream to the app files dir when in debug mode. */
	private var dumpRawScan = true

	/** Acquisition resolution mode, set via calibration 4. */
	private var acquisitionMode = 2

	/** Single daemon thread that renders delivered scans. */
	@Volatile
	private var renderExecutor: ExecutorService? = null

	/**
	 * Creates the executor on first use, or after disconnect has shut it down and nulled it, so a
	 * later scan gets a fresh thread. The thread is a daemon, so it does not keep the process
	 * alive.
	 */
	private fun renderExecutor(): ExecutorService {
		val existing = renderExecutor
		if (existing != null && !existing.isShutdown) {
			return existing
		}
		return Executors.newSingleThreadExecutor { r ->
			Thread(r, "ScanPrint-Render").apply { isDaemon = true }
		}.also { renderExecutor = it }
	}

	/** Expected image dimensions for the current device code. */
	private fun expectedImageConfig(): ScanImageConfig =
		ImageUtils.decodeConfigForDevice(devCode)

	/** Resets acquisition mode and device code to their defaults. */
	private fun applyAcquisitionDefaults() {
		// Runs on every open, so a mode or device code set in an earlier session does not carry
		// over. tapMode, primingRounds, debugMode and the motor settings are kept.
		acquisitionMode = 2
		devCode = 0
		val cfg = expectedImageConfig()
		emitDebug(".Acquisition default dev=$devCode mode=$acquisitionMode -> ${cfg.widthPx}px stride ${cfg.lineStrideBytes}")
	}

	/**
	 * With no matching device attached, it returns available=false and no device details.
	 * Otherwise the details are filled in even when permission is missing.
	 */
	fun checkAvailability(): ScannerAvailability {
		val dev = findDevice() ?: return ScannerAvailability(available = false, hasPermission = false)
		return ScannerAvailability(
			available = true,
			hasPermission = usbManager.hasPermission(dev),
			deviceName = dev.deviceName,
			vendorId = dev.vendorId,
			productId = dev.productId
		)
	}

	fun isLoaded(): Boolean = loaded.get()

	/**
	 * Returns at once if a receiver is already registered, so repeated calls register only once.
	 * It reports attach and detach only for the matching vendor and product id. A detach event
	 * does not itself release the connection.
	 */
	fun startUsbMonitoring() {
		if (usbAttachReceiver != null) return
		val receiver = object : BroadcastReceiver() {
			override fun onReceive(ctx: Context, intent: Intent?) {
				when (intent?.action) {
					UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
						val dev = intent.usbDeviceFromIntent() ?: return
						if (isOurDevice(dev)) {
							onEvent(
								ScannerEvent.ScannerAttached(
									deviceName = dev.deviceName ?: "",
									vendorId = dev.vendorId,
									productId = dev.productId,
									hasPermission = usbManager.hasPermission(dev)
								)
							)
						}
					}
					UsbManager.ACTION_USB_DEVICE_DETACHED -> {
						val dev = intent.usbDeviceFromIntent() ?: return
						if (isOurDevice(dev)) {
							onEvent(ScannerEvent.ScannerDetached)
						}
					}
				}
			}
		}
		usbAttachReceiver = receiver
		val filter = IntentFilter().apply {
			addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
			addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
		}
		// From Android 13 the flag overload is used, with RECEIVER_NOT_EXPORTED. Older versions
		// use the flagless overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
		} else {
			@Suppress("DEPRECATION")
			context.registerReceiver(receiver, filter)
		}
	}

	fun stopUsbMonitoring() {
		usbAttachReceiver?.let {
			// Unregister errors are swallowed, so a call with nothing registered does nothing.
			try { context.unregisterReceiver(it) } catch (_: Exception) {}
		}
		usbAttachReceiver = null
	}

	private fun Intent.usbDeviceFromIntent(): UsbDevice? =
		when {
			// The typed getParcelableExtra overload exists from Android 13. Older versions use the
			// untyped, deprecated form.
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
				getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
			else -> @Suppress("DEPRECATION") getParcelableExtra(UsbManager.EXTRA_DEVICE)
		}

	private fun isOurDevice(dev: UsbDevice): Boolean =
		dev.vendorId == ScannerConstants.VID && dev.productId == ScannerConstants.PID

	/**
	 * Without permission, openAndInit and both callbacks run later on the waiter thread created by
	 * requestPermission, not on the caller's thread. This catch only covers work done before that
	 * point. openAndInit reports its own failures.
	 */
	fun initialize(onSuccess: (versionCode: Int) -> Unit, onError: (message: String) -> Unit) {
		try {
			val dev = findDevice()
			if (dev == null) {
				onError("ScanPrint scanner not found (VID 0x1142 PID 0x0F1D)")
				return
			}
			// Stored before permission is granted. releaseUsb clears it again on any open failure.
			device = dev
			if (!usbManager.hasPermission(dev)) {
				requestPermission(dev) { granted ->
					if (!granted) {
						onError("USB permission denied for ScanPrint scanner")
						return@requestPermission
					}
					openAndInit(dev, onSuccess, onError)
				}
			} else {
				openAndInit(dev, onSuccess, onError)
			}
		} catch (e: Exception) {
			Log.e(TAG, "initialize failed", e)
			onError(e.message ?: "Failed to initialize scanner")
		}
	}

	private fun openAndInit(
		dev: UsbDevice,
		onSuccess: (Int) -> Unit,
		onError: (String) -> Unit
	) {
		try {
			// Order matters: endpoints must exist before any transfer, and devCode must be reset
			// before the init debug line reads the image config. The poll thread starts only after
			// init and settle, so its first poll sees a configured scanner.
			openDevice(dev)
			applyAcquisitionDefaults()
			runInitSequence()
			runIdleSettleAfterInit()
			loaded.set(true)
			pollingEnabled.set(true)
			startPollThread()
			val version = deviceVersionCode(dev)
			emitDebug(".Driver $DRIVER_VERSION")
			emitDebug(".USB scanner ${dev.deviceName}")
			onSuccess(version)
		} catch (e: Exception) {
			Log.e(TAG, "openAndInit failed", e)
			// Closes whatever openDevice managed to set up, so a failed open leaves no claimed
			// interface behind.
			releaseUsb()
			onError(e.message ?: "Failed to open scanner")
		}
	}

	fun calibrate(step: Int, param: Int): Boolean {
		// Returns false for an unknown step or when a step throws. For example, SET_RESO without a
		// connection fails in bulkWrite and returns false, but the new mode is still stored.
		return try {
			when (step) {
				ScannerConstants.CV_CAL_STOPSCAN -> { // stop polling and wait for it to go quiet
					// A scan session running on the poll thread sees isRunning turn false and
					// unwinds. waitForPollIdle then waits up to 3000 ms for the burst or render
					// flag to clear.
					pollingEnabled.set(false)
					waitForPollIdle(3000)
					true
				}
				ScannerConstants.CV_CAL_CALIBRATE -> true // accepted, no-op
				ScannerConstants.CV_CAL_SET_RESO -> {
					acquisitionMode = param
					// runInitSequence takes transferLock, so this call blocks until any scan
					// session in progress releases it.
					runInitSequence()
					val cfg = expectedImageConfig()
					emitDebug(".SET_RESO mode=$acquisitionMode -> ${cfg.widthPx}px stride ${cfg.lineStrideBytes}")
					true
				}
				ScannerConstants.CV_CAL_GET_RESO -> true // accepted, no-op
				ScannerConstants.CV_CAL_STARTSCAN -> { // resume polling
					pollingEnabled.set(true)
					// Restarts the thread when the loop has exited, for example after disconnect
					// stopped it. If there is no connection, the restarted loop only sleeps.
					if (pollThread == null || !pollThreadRunning.get()) startPollThread()
					true
				}
				ScannerConstants.CV_CAL_GET_DEV -> true // accepted, no-op
				ScannerConstants.CV_CAL_SET_DEV -> {
					devCode = param
					runInitSequence()
					val cfg = expectedImageConfig()
					emitDebug(".SET_DEV dev=$devCode -> ${cfg.widthPx}px stride ${cfg.lineStrideBytes}")
					true
				}
				ScannerConstants.CV_CAL_FORCESCAN, ScannerConstants.CV_CAL_FORCESCAN_STAY -> {
					runForceScanCycle()
					true
				}
				ScannerConstants.CV_CAL_SET_MOT -> { // motor timing table on/off
					sendMotorTable = param != 0
					// Without a connection the new setting only takes effect on the next init.
					if (connection != null) runInitSequence()
					emitDebug(".Motor timing table ${if (sendMotorTable) "ON" else "OFF"} (re-init)")
					true
				}
				ScannerConstants.CV_CAL_SET_CURRENT -> { // motor current override
					// Masked to one byte, so a param of 0x1A5 becomes 0xA5. It is used on the next
					// motor/light/CIS sequence.
					motorCurrentOverride = param and 0xFF
					emitDebug(".Motor current = 0x${(param and 0xFF).toString(16)}")
					true
				}
				ScannerConstants.CV_CAL_STATUS_ACTIVITY -> true // accepted, no-op
				ScannerConstants.CV_CAL_TERM -> { // release the scanner
					// Also shuts down the render executor and clears loaded.
					disconnect()
					true
				}
				ScannerConstants.CV_CAL_RECALIBRATE -> { // reset calibration to defaults
					calibration = CalibrationDefaults.create()
					if (connection != null) runInitSequence()
					true
				}
				ScannerConstants.CV_CAL_PRIME -> { // priming rounds (0 = skip priming)
					// Clamped: 5 becomes 2, -1 becomes 0. A value of 0 makes runScanSession use
					// armForStreaming.
					primingRounds = param.coerceIn(0, 2)
					emitDebug(".Priming rounds = $primingRounds")
					true
				}
				ScannerConstants.CV_CAL_SET_TAP -> {
					tapMode = param
					emitDebug(".SET_TAP mode=$tapMode -> tap layout '${ImageUtils.tapLabel(tapMode)}' (applied next scan)")
					true
				}
				ScannerConstants.CV_CAL_SET_DEBUG -> { // debug mode
					debugMode = param != 0
					// Uses emitError rather than emitDebug, because emitDebug would drop the OFF
					// message once debugMode is already false.
					emitError(ScannerConstants.CV_DEBUG, ".Debug mode ${if (debugMode) "ON" else "OFF"}", true)
					true
				}
				else -> false
			}
		} catch (e: Exception) {
			Log.e(TAG, "calibrate step=$step failed", e)
			false
		}
	}

	fun rejectPaper() {
		Log.w(TAG, "rejectPaper: not implemented in protocol captures")
	}

	fun disconnect() {
		// Polling is disabled and the thread joined first, so the loop is not polling while the
		// shutdown command goes out. The shutdown write is best effort: a failure is logged and
		// the USB is still released.
		pollingEnabled.set(false)
		stopPollThread()
		try {
			if (connection != null) {
				bulkWrite(ScannerCommands.CONFIG_SHUTDOWN)
				Thread.sleep(ScannerConstants.COMMAND_BURST_PAUSE_MS)
			}
		} catch (e: Exception) {
			Log.w(TAG, "shutdown command failed", e)
		}
		releaseUsb()
		loaded.set(false)
		renderExecutor?.shutdownNow()
		renderExecutor = null
	}

	fun getStatus(): Int {
		// Builds a bit set from the flags and the last status. For example, a poll counter of 300
		// gives 300 and 0xFF = 44, shifted into bits 16 to 23 as 0x2C0000.
		var s = 0
		if (loaded.get()) s = s or ScannerConstants.SS_LOADED
		if (pollThreadRunning.get()) s = s or ScannerConstants.SS_THREAD
		if (!pollingEnabled.get()) s = s or ScannerConstants.SS_STOPPED
		val status = lastStatus
		if (status.isScanning() || status.isLineReady()) {
			s = s or ScannerConstants.SS_SCANNING
		}
		if (inCallback.get()) s = s or ScannerConstants.SS_CALLBACK
		if (status.isPaperPresent()) s = s or ScannerConstants.SS_PAPER
		// Low byte of the poll counter in bits 16..23
		s = s or ((pollCounter.get() and 0xFF) shl 16)
		return s
	}

	fun getLastScannerStatus(): ScannerStatus = lastStatus

	fun getCalibrationStatus(): String = calibration.calibrationStatus()

	/**
	 * Always returns a fresh default set, so each init sequence discards any earlier calibration
	 * values.
	 */
	private fun loadCalibration(): CalibrationData = CalibrationDefaults.create()

	private fun findDevice(): UsbDevice? =
		usbManager.deviceList.values.firstOrNull { isOurDevice(it) }

	private fun deviceVersionCode(dev: UsbDevice): Int {
		// A version "2.01" becomes "201" and then 201. A null or non-numeric version falls back to
		// the vendor id in the upper 16 bits ORed with the product id.
		val major = dev.version?.replace(".", "")?.toIntOrNull()
		return major ?: ((dev.vendorId shl 16) or dev.productId)
	}

	private fun requestPermission(dev: UsbDevice, callback: (granted: Boolean) -> Unit) {
		// The latch and result are shared between the broadcast receiver and the waiter thread
		// below. The receiver records the grant, releases the latch, and unregisters itself.
		val latch = CountDownLatch(1)
		val result = AtomicReference<Boolean?>(null)
		val receiver = object : BroadcastReceiver() {
			override fun onReceive(ctx: Context, intent: Intent?) {
				if (intent?.action != ACTION_USB_PERMISSION) return
				val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
				result.set(granted)
				latch.countDown()
				try { context.unregisterReceiver(this) } catch (_: Exception) {}
				permissionReceiver = null
			}
		}
		permissionReceiver = receiver
		val filter = IntentFilter(ACTION_USB_PERMISSION)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
		} else {
			@Suppress("DEPRECATION")
			context.registerReceiver(receiver, filter)
		}
		// The device id is used as the request code, so each device gets its own PendingIntent.
		// FLAG_UPDATE_CURRENT replaces the extras of an existing one.
		val pi = PendingIntent.getBroadcast(
			context,
			dev.deviceId,
			Intent(ACTION_USB_PERMISSION).apply { setPackage(context.packageName) },
			// The system fills the grant into this intent, so from Android 12 it must be mutable.
			(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT
		)
		usbManager.requestPermission(dev, pi)
		// Waits up to 30 seconds off the caller's thread. On timeout it unregisters the receiver
		// and reports false. The callback, and so openAndInit, runs on this thread.
		Thread {
			val ok = latch.await(30, TimeUnit.SECONDS)
			if (!ok) try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
			callback(ok && result.get() == true)
		}.start()
	}

	private fun openDevice(dev: UsbDevice) {
		// Stored at once so that, if a later step throws, releaseUsb in openAndInit closes it.
		val conn = usbManager.openDevice(dev) ?: throw IOException("Failed to open USB device")
		connection = conn
		// Picks the first interface with at least two endpoints, or falls back to interface 0.
		// Passing true to claimInterface lets the system detach a kernel driver bound to it.
		val iface = (0 until dev.interfaceCount)
			.map { dev.getInterface(it) }
			.firstOrNull { it.endpointCount >= 2 }
			?: dev.getInterface(0)
		if (!conn.claimInterface(iface, true)) {
			throw IOException("Failed to claim USB interface")
		}
		usbInterface = iface

		var outEp: UsbEndpoint? = null
		var dataEp: UsbEndpoint? = null
		var statusEp: UsbEndpoint? = null
		val found = mutableListOf<String>()
		// Every endpoint address is collected for the error message. Only bulk endpoints whose
		// address matches one of the three constants are kept, and all three are required.
		for (i in 0 until iface.endpointCount) {
			val ep = iface.getEndpoint(i)
			found.add(String.format("0x%02x", ep.address))
			if (ep.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
			when (ep.address) {
				ScannerConstants.EP_OUT -> outEp = ep
				ScannerConstants.EP_DATA_IN -> dataEp = ep
				ScannerConstants.EP_STATUS_IN -> statusEp = ep
			}
		}
		epOut = outEp ?: throw IOException("Bulk OUT 0x01 not found (endpoints: $found)")
		epDataIn = dataEp ?: throw IOException("Bulk data IN 0x81 not found (endpoints: $found)")
		epStatusIn = statusEp ?: throw IOException("Bulk status IN 0x82 not found (endpoints: $found)")
	}

	private fun releaseUsb() {
		try {
			// Drops a pending permission receiver so its callback does not outlive the release.
			// Unregister errors are ignored.
			permissionReceiver?.let { context.unregisterReceiver(it) }
		} catch (_: Exception) {}
		permissionReceiver = null
		// Releases the claimed interface before closing the connection. Every endpoint field is
		// then nulled, so later transfers fail fast instead of using a closed connection.
		connection?.let { conn ->
			usbInterface?.let {
				try { conn.releaseInterface(it) } catch (_: Exception) {}
			}
			conn.close()
		}
		connection = null
		usbInterface = null
		epOut = null
		epStatusIn = null
		epDataIn = null
		device = null
	}

	// --- Init / commands ---

	private fun runInitSequence() = synchronized(transferLock) {
		// Calibration is reloaded first because the init packets are built from it. The sequence
		// is: the INIT byte, one status poll, then each packet, with an extra delay after packets
		// at or above the size threshold and once more at the end.
		calibration = loadCalibration()
		bulkWrite(byteArrayOf(ScannerCommands.INIT))
		pollStatusOnce()
		for (pkt in InitSequenceBuilder.buildInitSequence(calibration, sendMotorTable)) {
			bulkWrite(pkt)
			if (pkt.size >= ScannerConstants.INIT_DELAY_AFTER_LARGE_PACKET_BYTES) Thread.sleep(ScannerConstants.INIT_COMMAND_DELAY_MS)
		}
		Thread.sleep(ScannerConstants.INIT_COMMAND_DELAY_MS)
		// This flag is only consumed by the poll loop. Init paths can run while the loop is
		// active, for example from calibration 4 or 10; the transfer lock keeps them between its
		// transfers and scan sessions.
		pollStateReset.set(true)
	}

	private fun runCommandBurst(block: () -> Unit) = synchronized(transferLock) {
		// The flag is set only while the lock is held. The poll loop checks it before taking the
		// lock, so it backs off instead of queueing behind the burst. finally clears it even when
		// a write throws or the block returns early.
		commandBurst.set(true)
		try {
			block()
			Thread.sleep(ScannerConstants.COMMAND_BURST_PAUSE_MS)
		} finally {
			commandBurst.set(false)
		}
	}

	private fun runMotorLightCisSequence() {
		bulkWrite(ScannerCommands.MOTOR_ENABLE)
		// An override set by calibration step 15 takes precedence over the calibration's motor
		// current.
		bulkWrite(
			ScannerCommands.setMotorCurrent(
				motorCurrentOverride ?: calibration.motorCurrent
			)
		)
		bulkWrite(ScannerCommands.LIGHT_CH1_OFF)
		bulkWrite(ScannerCommands.CIS_REG_WRITE_04)
		bulkWrite(ScannerCommands.CIS_REG_WRITE_44)
		bulkWrite(ScannerCommands.CIS_REG_WRITE_84)
		bulkWrite(ScannerCommands.LIGHT_CH1_ON)
		bulkWrite(ScannerCommands.LIGHT_CH2_ON)
		bulkWrite(ScannerCommands.START_SCAN)
	}

	/** Motor current set via calibration 15; null uses the calibration's motor current. */
	private var motorCurrentOverride: Int? = null

	private fun isRunning() =
		pollThreadRunning.get() && pollingEnabled.get() && connection != null

	private fun pollStatusOnce(): ScannerStatus? {
		bulkWrite(byteArrayOf(ScannerCommands.POLL_STATUS))
		// Returns null on a short or failed read. lastStatus and pollCounter change only on
		// success. A failed write still throws.
		val bytes = readExact(STATUS_READ_SIZE) ?: return null
		val status = ScannerStatus(bytes)
		lastStatus = status
		pollCounter.incrementAndGet()
		return status
	}

	/**
	 * One priming round: motor/light/CIS sequence, arm, one status poll,
	 * request a line, read and discard it, end the line.
	 */
	private fun runArmCycle() {
		runMotorLightCisSequence()
		bulkWrite(ScannerCommands.ARM_ACQUISITION)
		pollStatusOnce()
		bulkWrite(ScannerCommands.REQUEST_LINE)
		// The line is counted only, not kept. The count appears in the debug event.
		val n = readPrimingLine()
		bulkWrite(ScannerCommands.END_LINE)
		emitDebug(".Arm handshake $n bytes")
	}

	/**
	 * Reads and discards one priming line from the data endpoint; stops after
	 * 30 ms without data, 16 KiB, or 1 s.
	 */
	private fun readPrimingLine(): Int {
		var total = 0
		// The idle timer starts at entry, so if no data arrives at all the loop ends once the idle
		// limit passes.
		var lastDataTs = System.currentTimeMillis()
		val hardDeadline = System.currentTimeMillis() + ScannerConstants.PRIMING_READ_MAX_MS
		while (System.currentTimeMillis() < hardDeadline && isRunning()) {
			val chunk = readBulkChunk(timeoutMs = ScannerConstants.STREAM_READ_TIMEOUT_MS)
			if (chunk != null && chunk.isNotEmpty()) {
				total += chunk.size
				lastDataTs = System.currentTimeMillis()
			} else {
				if (System.currentTimeMillis() - lastDataTs >= ScannerConstants.PRIMING_READ_IDLE_MS) break
			}
			// The byte cap is checked after each chunk, so the total can pass it by up to one
			// chunk of IMAGE_READ_CHUNK bytes.
			if (total >= ScannerConstants.PRIMING_READ_MAX_BYTES) break
		}
		return total
	}

	/** Polls status until [predicate] matches, for up to 2 s or 1000 polls. */
	private fun pollUntil(predicate: (ScannerStatus) -> Boolean): ScannerStatus? {
		// Returns null when the scanner stops running, a read fails, or either limit is reached.
		val deadline = System.currentTimeMillis() + ScannerConstants.TRANSITION_MAX_BUDGET_MS
		var polls = 0
		var lastTag = ""
		while (polls < ScannerConstants.TRIGGER_WAIT_MAX_POLLS && System.currentTimeMillis() < deadline) {
			if (!isRunning()) return null
			val st = pollStatusOnce() ?: return null
			val tag = "${st.state}/${st.flags}/${st.subState}"
			// Logs only when state, flags or sub-state change, so a long wait does not flood the
			// debug events.
			if (tag != lastTag) {
				lastTag = tag
				emitDebug(".  status ${tag} line=${st.lineCounter} (${st.rawHex()})")
			}
			if (predicate(st)) return st
			polls++
			Thread.sleep(ScannerConstants.TRANSITION_POLL_SLEEP_MS)
		}
		return null
	}

	/**
	 * One trigger round: wait for sub-state 4, send 0x23 and read one line,
	 * then wait for sub-state 0. Returns false if sub-state 4 never came.
	 */
	private fun runTriggerRound(): Boolean {
		if (pollUntil { it.subState == 0x04 } == null) {
			emitDebug(".Trigger timeout (last=${lastStatus.rawHex()})")
			return false
		}
		bulkWrite(byteArrayOf(ScannerCommands.LINE_TRIGGER))
		val n = readPrimingLine()
		emitDebug(".Trigger read $n bytes")
		// The result of this second wait is ignored. A round counts as done once the line trigger
		// was sent.
		pollUntil { it.subState == 0x00 }
		return true
	}

	/**
	 * Streaming arm used after priming: light/CIS sequence, scan-active config,
	 * extended arm, one status poll, auto line request.
	 */
	private fun runStreamingArm() {
		// Same as armForStreaming except that MOTOR_ENABLE and the motor current are not re-sent,
		// because the priming rounds already sent them.
		bulkWrite(ScannerCommands.LIGHT_CH1_OFF)
		bulkWrite(ScannerCommands.CIS_REG_WRITE_04)
		bulkWrite(ScannerCommands.CIS_REG_WRITE_44)
		bulkWrite(ScannerCommands.CIS_REG_WRITE_84)
		bulkWrite(ScannerCommands.LIGHT_CH1_ON)
		bulkWrite(ScannerCommands.LIGHT_CH2_ON)
		bulkWrite(ScannerCommands.START_SCAN)
		bulkWrite(ScannerCommands.CONFIG_WRITE_SCAN_ACTIVE)
		bulkWrite(ScannerCommands.ARM_ACQUISITION_EXTENDED)
		pollStatusOnce()
		bulkWrite(ScannerCommands.REQUEST_LINE_AUTO)
	}

	/**
	 * Streams the image off the data endpoint with up to four queued async requests,
	 * polling status every 15 ms. Stops on scan complete, paper out (150 ms),
	 * 2 s without data, the 6000-line cap or after 30 s. After a clean stop the
	 * data endpoint is flushed.
	 */
	private fun drainStreamingData(): ByteArray {
		val conn = connection
		val ep = epDataIn
		if (conn == null || ep == null) return ByteArray(0)
		val data = ByteArrayOutputStream()
		// 6000-line safety cap
		val expectedMax = expectedImageConfig().lineStrideBytes.toLong() * ScannerConstants.MAX_SCAN_LINES
		val hardDeadline = System.currentTimeMillis() + ScannerConstants.STREAM_TOTAL_TIMEOUT_MS
		var lastDataTs = System.currentTimeMillis()
		var lastStatusPoll = 0L
		var paperSeen = false
		var paperGoneSince = 0L
		var cleanStop = false
		val requests = ArrayList<UsbRequest>()
		try {
			// A request that fails to initialize or queue is closed and skipped. Streaming
			// continues with fewer buffers and gives up only when none could be queued.
			for (i in 0 until ScannerConstants.STREAM_BUFFER_COUNT) {
				val req = UsbRequest()
				if (!req.initialize(conn, ep)) {
					req.close()
					continue
				}
				val bb = ByteBuffer.allocateDirect(ScannerConstants.STREAM_BUFFER_BYTES)
				req.clientData = bb
				if (!req.queue(bb)) {
					req.close()
					continue
				}
				requests.add(req)
			}
			if (requests.isEmpty()) {
				emitDebug(".Stream async init failed — no requests queued")
				return ByteArray(0)
			}

			while (System.currentTimeMillis() < hardDeadline && isRunning()) {
				val done = try {
					// The timed requestWait throws TimeoutException when nothing completes in
					// time. This is treated as no data for this turn, so the status and timeout
					// checks still run.
					conn.requestWait(ScannerConstants.STREAM_REQUEST_WAIT_MS)
				} catch (_: TimeoutException) {
					null
				}
				if (done != null) {
					val bb = done.clientData as? ByteBuffer
					if (bb != null) {
						// The received bytes end at the buffer's position. They are copied from
						// the start, and the buffer is cleared and re-queued on the same request
						// to keep the pipeline full.
						val n = bb.position()
						if (n > 0) {
							val tmp = ByteArray(n)
							(bb as Buffer).rewind()
							bb.get(tmp)
							data.write(tmp)
							lastDataTs = System.currentTimeMillis()
						}
						(bb as Buffer).clear()
						if (!done.queue(bb)) {
							emitDebug(".Stream re-queue failed after ${data.size()} bytes")
							break
						}
					}
				}
				if (data.size() >= expectedMax) {
					emitDebug(".Stream hit 6000-line cap (${data.size()} bytes) — scanner may not be feeding paper")
					break
				}

				val now = System.currentTimeMillis()
				// Status is polled only when the interval has passed. A failed read skips this
				// turn's checks.
				if (now - lastStatusPoll >= ScannerConstants.STREAM_POLL_INTERVAL_MS) {
					lastStatusPoll = now
					val st = pollStatusOnce()
					if (st != null) {
						if (st.isScanComplete()) {
							emitDebug(".Scan complete st1/sub5 line=${st.lineCounter} after ${data.size()} bytes")
							cleanStop = true
							break
						}
						// Paper-out ends the scan only after paper has been seen once, so a
						// session that starts without paper is not cut short. Example: paper gone
						// at t = 1000 ms stops at the first poll at or after 1000 ms plus
						// PAPER_OUT_DEBOUNCE_MS, unless paper reappears first.
						if (st.isPaperPresent()) {
							paperSeen = true
							paperGoneSince = 0L
						} else if (paperSeen) {
							if (paperGoneSince == 0L) paperGoneSince = now
							if (now - paperGoneSince >= ScannerConstants.PAPER_OUT_DEBOUNCE_MS) {
								emitDebug(".Paper out after ${data.size()} bytes (line=${st.lineCounter}) — stopping")
								cleanStop = true
								break
							}
						}
					}
				}
				// Measured from the last received data, or from the start if nothing has arrived
				// yet.
				if (now - lastDataTs > ScannerConstants.STREAM_DATA_TIMEOUT_MS) {
					emitDebug(".Stream data timeout after ${data.size()} bytes (last=${lastStatus.rawHex()})")
					break
				}
			}
		} finally {
			// Runs on every exit after the queueing step, including the early return and
			// exceptions, so no request stays queued on the connection.
			teardownStreamRequests(conn, requests)
		}
		// The flush runs only after scan-complete or paper-out, so leftover bytes do not leak into
		// the next scan. Timeouts and the line cap skip it.
		if (cleanStop) flushDataEpToIdle()
		return data.toByteArray()
	}

	/** Cancels the queued requests, reaps completions for up to 500 ms, then closes them. */
	private fun teardownStreamRequests(conn: UsbDeviceConnection, requests: List<UsbRequest>) {
		if (requests.isEmpty()) return
		// Cancel first, so the pending requests complete and requestWait can reap them before
		// close.
		for (req in requests) {
			try { req.cancel() } catch (_: Exception) {}
		}
		val deadline = System.currentTimeMillis() + ScannerConstants.STREAM_REAP_TIMEOUT_MS
		var reaped = 0
		while (reaped < requests.size && System.currentTimeMillis() < deadline) {
			val done = try {
				conn.requestWait(ScannerConstants.STREAM_REQUEST_WAIT_MS)
			} catch (_: Exception) {
				null
			}
			// A timed-out or failed wait yields null and ends reaping early. The requests are
			// closed anyway.
			if (done == null) break
			reaped++
		}
		for (req in requests) {
			try { req.close() } catch (_: Exception) {}
		}
	}

	/** Discards trailing data until the data endpoint is quiet for 150 ms (at most 30 s). */
	private fun flushDataEpToIdle() {
		// Uses plain synchronous reads, since the async requests are closed by now. It also stops
		// if the connection is released.
		var discarded = 0L
		var idleSince = System.currentTimeMillis()
		val deadline = System.currentTimeMillis() + 30_000L
		while (System.currentTimeMillis() < deadline && connection != null) {
			val chunk = readBulkChunk(timeoutMs = ScannerConstants.STREAM_READ_TIMEOUT_MS)
			if (chunk != null && chunk.isNotEmpty()) {
				discarded += chunk.size
				idleSince = System.currentTimeMillis()
				continue
			}
			if (System.currentTimeMillis() - idleSince >= 150) break
		}
		if (discarded > 0L) {
			emitDebug(".Flushed $discarded trailing bytes")
		}
	}

	/**
	 * Streaming arm without priming: full motor/light/CIS sequence, scan-active config,
	 * extended arm, one status poll, auto line request.
	 */
	private fun armForStreaming() {
		runMotorLightCisSequence()
		bulkWrite(ScannerCommands.CONFIG_WRITE_SCAN_ACTIVE)
		bulkWrite(ScannerCommands.ARM_ACQUISITION_EXTENDED)
		pollStatusOnce()
		bulkWrite(ScannerCommands.REQUEST_LINE_AUTO)
	}

	/**
	 * Full scan session as one command burst: priming rounds, streaming arm,
	 * drain the image, end the line, deliver the image, then the between-scan reset.
	 */
	private fun runScanSession() {
		// Called only from the poll loop, which is not holding transferLock here. The whole
		// session then holds the lock, so init and other bursts wait until it ends.
		emitDebug(".Scan session start (${lastStatus.rawHex()})")

		runCommandBurst {
			// With zero priming rounds the range is empty, so the session goes straight to the
			// streaming arm.
			for (round in 1..primingRounds) {
				if (!isRunning()) return@runCommandBurst
				runArmCycle()
				if (!runTriggerRound()) {
					emitDebug(".Scan aborted in priming round $round — between-scan reset")
					// The reset is skipped if stopped, since the stop path itself disables polling
					// or releases the USB.
					if (isRunning()) runBetweenScanReset()
					return@runCommandBurst
				}
				Thread.sleep(ScannerConstants.COMMAND_BURST_PAUSE_MS)
			}
			if (!isRunning()) return@runCommandBurst

			// After priming only the light/CIS part is re-sent; without priming the full arm runs.
			if (primingRounds > 0) runStreamingArm() else armForStreaming()
			val raw = drainStreamingData()
			// Stopped during the drain: there is no END_LINE, delivery or reset.
			if (!isRunning()) return@runCommandBurst

			bulkWrite(ScannerCommands.END_LINE)

			// Drop a trailing partial line so rows stay aligned.
			val stride = expectedImageConfig().lineStrideBytes
			// Example: 10,050 raw bytes at stride 100 gives trim 50, usable 10,000 and height 100
			// lines.
			val trim = raw.size % stride
			val usable = raw.size - trim
			val height = (usable / stride).coerceAtMost(ScannerConstants.MAX_SCAN_LINES)

			if (debugMode) {
				if (dumpRawScan) dumpRaw(raw)
				RawAnalysis.analyze(raw).let { a ->
					// Warn if the detected wire stride differs from the expected one.
					if (a.bestStride > 0 && a.bestStride != stride) {
						emitDebug(".WARN wire stride ${a.bestStride} != expected $stride for dev=$devCode")
					}
					if (trim != 0) emitDebug(".Trimmed $trim trailing bytes (partial line)")
					emitDebug(".Scan stream ${raw.size} bytes -> $height lines @ stride $stride (${a.summary})")
				}
			}
			if (height > 0) {
				// Copied only when there was a trailing partial line. Otherwise the raw buffer is
				// handed over as it is.
				val image = if (trim == 0) raw else raw.copyOf(height * stride)
				// Queued on the render thread so the session and the poll loop can continue.
				deliverScan(image, height, stride)
			}
			// Runs even when no full line arrived, so the scanner is always sent back through the
			// reset before the next sheet.
			runBetweenScanReset()
		}
	}

	/**
	 * Between-scan reset: poll (up to 16 times) until the scanner leaves the post-scan
	 * state, then status ack, shutdown config, status ack, motor config, status ack.
	 */
	private fun runBetweenScanReset() {
		// Stops early on a failed read or once the scanner is idle or in state 3. The
		// acknowledgements below are sent either way, even if it never settled.
		for (i in 0 until ScannerConstants.IDLE_SETTLE_MAX_POLLS) {
			val st = pollStatusOnce() ?: break
			when {
				// post-scan settle: keep waiting
				st.isPostScan() -> Thread.sleep(ScannerConstants.POLL_INTERVAL_MS)
				// scanner has returned to idle — stop polling
				st.isIdle() || st.state == 3 -> break
				else -> Thread.sleep(ScannerConstants.POLL_INTERVAL_MS)
			}
		}
		bulkWrite(ScannerCommands.STATUS_ACK)
		bulkWrite(ScannerCommands.CONFIG_SHUTDOWN)
		bulkWrite(ScannerCommands.STATUS_ACK)
		bulkWrite(ScannerCommands.CONFIG_MOTOR)
		bulkWrite(ScannerCommands.STATUS_ACK)
		emitDebug(".Between-scan reset done")
	}

	/**
	 * Calibration 11 / 46 (.FORCESCAN): status ack, motor/light/CIS sequence and arm,
	 * sent as one command burst.
	 */
	private fun runForceScanCycle() {
		// Sent as a burst, so the poll loop stays quiet and no poll transfer interleaves with
		// these writes.
		runCommandBurst {
			bulkWrite(ScannerCommands.STATUS_ACK)
			runMotorLightCisSequence()
			bulkWrite(ScannerCommands.ARM_ACQUISITION)
		}
		emitDebug(".FORCESCAN burst sent")
	}

	/**
	 * Polls after [runInitSequence] (up to 16 times) until the scanner reports
	 * state=0 flags=0 or idle, and acknowledges that status.
	 */
	private fun runIdleSettleAfterInit() {
		// Either ready condition gets one STATUS_ACK and returns. If neither appears within the
		// poll limit, only a debug line is emitted and openAndInit carries on.
		for (i in 0 until ScannerConstants.IDLE_SETTLE_MAX_POLLS) {
			val status = pollStatusOnce() ?: break
			if (status.state == 0 && status.flags == 0) {
				bulkWrite(ScannerCommands.STATUS_ACK)
				emitDebug(".Init ready state=0 flags=0 (poll $i)")
				return
			}
			if (status.isIdle()) {
				bulkWrite(ScannerCommands.STATUS_ACK)
				emitDebug(".Init idle state=3 (poll $i)")
				return
			}
			Thread.sleep(ScannerConstants.POLL_INTERVAL_MS)
		}
		emitDebug(".Init settle finished (last raw=${lastStatus.rawHex()})")
	}

	private fun emitStatusPoll(status: ScannerStatus) {
		// Built with getStatus so the event carries the combined driver flags alongside the raw
		// status fields.
		onEvent(
			ScannerEvent.StatusPoll(
				getStatus(),
				status.state,
				status.flags,
				status.subState,
				status.statusByte2,
				status.lineCounter,
				status.pollSeq,
				status.rawHex(),
				calibration.calibrationStatus()
			)
		)
	}

	// --- Poll loop (status every ~155 ms) ---

	private fun startPollThread() {
		// Does nothing if a loop is already flagged running. The thread is not a daemon, and
		// stopPollThread or a loop exit ends it.
		if (pollThreadRunning.get()) return
		pollThreadRunning.set(true)
		pollThread = Thread({ pollLoop() }, "ScanPrintPoll").also { it.start() }
	}

	private fun stopPollThread() {
		// The interrupt breaks a sleep in progress. The join waits at most 2 seconds, and the
		// thread reference is dropped either way.
		pollThreadRunning.set(false)
		pollThread?.interrupt()
		try {
			pollThread?.join(2000)
		} catch (_: InterruptedException) {}
		pollThread = null
	}

	/**
	 * Returns as soon as the thread has stopped or neither a render nor a burst is active. On
	 * timeout it just returns.
	 */
	private fun waitForPollIdle(timeoutMs: Long) {
		val deadline = System.currentTimeMillis() + timeoutMs
		while (System.currentTimeMillis() < deadline) {
			if (!pollThreadRunning.get()) return
			if (!inCallback.get() && !commandBurst.get()) return
			Thread.sleep(50)
		}
	}

	private fun pollLoop() {
		// Loop-local state. statusPollCounter paces the debug StatusPoll events, and paperHandled
		// keeps one sheet from starting more than one scan.
		var statusPollCounter = 0
		var paperHandled = false
		while (pollThreadRunning.get()) {
			try {
				if (!pollingEnabled.get() || connection == null) {
					Thread.sleep(ScannerConstants.POLL_INTERVAL_MS)
					continue
				}
				// Backs off while a render or burst is active, without taking the lock, so it does
				// not add a poll in the middle.
				if (inCallback.get() || commandBurst.get()) {
					Thread.sleep(50)
					continue
				}

				// Consumed once after each init, so a re-init resets the paper and debug counters.
				if (pollStateReset.compareAndSet(true, false)) {
					statusPollCounter = 0
					paperHandled = false
				}
				// The lock covers only the poll itself. Bursts and init can run between
				// iterations.
				val status = synchronized(transferLock) { pollStatusOnce() }
				if (status == null) {
					Thread.sleep(ScannerConstants.POLL_INTERVAL_MS)
					continue
				}

				onEvent(ScannerEvent.StatusUpdate(status))

				statusPollCounter++
				if (debugMode && statusPollCounter >= ScannerConstants.STATUS_DEBUG_POLL_INTERVAL) {
					statusPollCounter = 0
					emitStatusPoll(status)
				}

				// Paper absent re-arms detection. Paper detected while not yet handled starts one
				// scan, which blocks this thread until the session ends. Paper still present after
				// that only gets STATUS_ACKs while the scanner is at rest, until the sheet is
				// removed.
				if (!status.isPaperPresent()) {
					paperHandled = false
				} else if (status.isPaperDetect() && !paperHandled) {
					paperHandled = true
					runScanSession()
				} else if (status.isAtRest()) {
					// Scanner at rest: acknowledge the status.
					synchronized(transferLock) { bulkWrite(ScannerCommands.STATUS_ACK) }
				}

				Thread.sleep(ScannerConstants.POLL_INTERVAL_MS)
			} catch (_: InterruptedException) {
				break
			} catch (e: Exception) {
				// After a stop or disconnect a failed transfer exits quietly. Otherwise it reports
				// a broken pipe and retries after one poll interval.
				if (!isRunning()) break
				Log.e(TAG, "poll loop error", e)
				emitError(ScannerConstants.CV_PIPE_BROKEN, ".USB Transfer — check cables, scanner powered", true)
				try {
					Thread.sleep(ScannerConstants.POLL_INTERVAL_MS)
				} catch (_: InterruptedException) {
					break
				}
			}
		}
		// Cleared on every exit path, so getStatus and STARTSCAN see that the loop has ended.
		pollThreadRunning.set(false)
	}

	private fun deliverScan(buffer: ByteArray, heightPx: Int, wireStrideBytes: Int) {
		// Runs on the single render thread, so scans render one at a time in delivery order.
		renderExecutor().execute { deliverScanWork(buffer, heightPx, wireStrideBytes) }
	}

	/**
	 * inCallback keeps the poll loop idle during rendering. The finally block clears it even when
	 * decoding fails, so a bad image cannot leave polling idle. Polling itself is left as it is,
	 * so a stop by calibration 0 or disconnect during the render holds.
	 */
	private fun deliverScanWork(buffer: ByteArray, heightPx: Int, wireStrideBytes: Int) {
		inCallback.set(true)
		try {
			// Decode with the stride the stream was split by.
			val decodeCfg = ImageUtils.decodeConfigForStride(wireStrideBytes)
			if (debugMode) {
				val expected = expectedImageConfig()
				if (wireStrideBytes != expected.lineStrideBytes) {
					emitDebug(
						".WARN decode stride $wireStrideBytes != expected ${expected.lineStrideBytes} for dev=$devCode"
					)
				}
				val analysis = RawAnalysis.analyze(buffer)
				emitDebug(".RawAnalysis ${analysis.summary}")
				// Under 80% distinct rows is reported as a likely feed problem. It is a warning
				// only; rendering goes ahead.
				if (analysis.distinctRowPct < 80) {
					emitDebug(".WARN low row motion (${analysis.distinctRowPct}%) — motor may not be feeding")
				}
			}
			val tRender = System.nanoTime()
			val result = ImageUtils.renderMonoSlip(buffer, decodeCfg, heightPx, tapMode)
			// Render time in milliseconds, reported only in debug mode.
			val renderMs = (System.nanoTime() - tRender) / 1_000_000
			if (debugMode) {
				emitDebug(".Render ${renderMs}ms ${result.width}x${result.height} ${result.mimeType} b64=${result.base64.length} chars")
			}
			emitDebug(".Rendered slip ${result.width}x${result.height} (${result.mimeType}, tap '${ImageUtils.tapLabel(tapMode)}') from ${decodeCfg.widthPx}x${heightPx} @ stride $wireStrideBytes")
			// The delivered image is the rendered black-and-white slip: one plane of one bit.
			onEvent(
				ScannerEvent.ScanComplete(
					imageBase64 = result.base64,
					imageMimeType = result.mimeType,
					imageDataUrl = result.dataUrl,
					width = result.width,
					height = result.height,
					colourPlanes = 1,
					bitsPerPlane = 1
				)
			)
		} catch (e: Exception) {
			Log.e(TAG, "deliverScan failed", e)
			emitError(ScannerConstants.CV_SCAN_ABORTED, "Scan image decode failed: ${e.message}", false)
		} finally {
			inCallback.set(false)
		}
	}

	// --- USB primitives ---

	private fun bulkWrite(output: ByteArray) {
		// Loops because one bulkTransfer may write fewer bytes than asked. A zero or negative
		// result throws, so a stalled endpoint cannot loop forever. These exceptions reach
		// calibrate (false), openAndInit (onError) or the poll loop (broken-pipe event).
		val conn = connection ?: throw IOException("USB not connected")
		val ep = epOut ?: throw IOException("OUT endpoint missing")
		var offset = 0
		while (offset < output.size) {
			val wrote = conn.bulkTransfer(ep, output, offset, output.size - offset, ScannerConstants.BULK_TIMEOUT_MS.toInt())
			when {
				wrote < 0 -> throw IOException("bulkTransfer OUT failed: $wrote")
				wrote == 0 -> throw IOException("bulkTransfer OUT wrote 0 bytes")
				else -> offset += wrote
			}
		}
	}

	private fun readExact(readSize: Int): ByteArray? {
		// Reads only from the status endpoint. The whole read shares one deadline equal to a
		// single transfer timeout. Zero-byte reads are retried after 10 ms, and an error or a
		// short total returns null.
		val conn = connection ?: return null
		val ep = epStatusIn ?: return null
		val buf = ByteArray(readSize)
		var total = 0
		val deadline = System.currentTimeMillis() + ScannerConstants.BULK_TIMEOUT_MS
		while (total < readSize && System.currentTimeMillis() < deadline) {
			val got = conn.bulkTransfer(ep, buf, total, readSize - total, ScannerConstants.BULK_TIMEOUT_MS.toInt())
			when {
				got < 0 -> return null
				got == 0 -> Thread.sleep(10)
				else -> total += got
			}
		}
		return if (total >= readSize) buf else null
	}

	/** One read of up to [IMAGE_READ_CHUNK] bytes from the data endpoint. */
	private fun readBulkChunk(timeoutMs: Int = ScannerConstants.BULK_TIMEOUT_MS.toInt()): ByteArray? {
		// Returns null on timeout, error or zero bytes, and callers treat that as no data. A short
		// read is trimmed to its length.
		val conn = connection ?: return null
		val ep = epDataIn ?: return null
		val buf = ByteArray(IMAGE_READ_CHUNK)
		val n = conn.bulkTransfer(ep, buf, buf.size, timeoutMs)
		if (n <= 0) return null
		return buf.copyOf(n)
	}

	private fun dumpRaw(bytes: ByteArray) {
		try {
			// Falls back to the cache dir when external storage is unavailable. A write failure
			// only produces a debug message.
			val dir = context.getExternalFilesDir(null) ?: context.cacheDir
			val f = File(dir, "scanprint_raw_${System.currentTimeMillis()}.bin")
			f.writeBytes(bytes)
			emitDebug(".Raw dump ${bytes.size} bytes -> ${f.absolutePath}")
			emitDebug(".  adb pull ${f.absolutePath}")
		} catch (e: Exception) {
			emitDebug(".Raw dump failed: ${e.message}")
		}
	}

	private fun emitError(level: Int, message: String, automatic: Boolean) {
		onEvent(ScannerEvent.Error(level, message, automatic))
	}

	private fun emitDebug(message: String) {
		// Dropped unless debug mode is on. Debug text goes out as an Error event at the CV_DEBUG
		// level, marked automatic.
		if (!debugMode) return
		onEvent(ScannerEvent.Error(ScannerConstants.CV_DEBUG, message, true))
	}

}
