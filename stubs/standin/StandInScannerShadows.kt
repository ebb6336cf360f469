// Stand-in for the ScanPrint USB slip scanner (a device, not rebuilt): Robolectric shadows that put
// the USB connection and its requests through to StandInScanner. Robolectric's own connection
// shadow writes every bulk transfer out, whatever the endpoint; these answer the IN endpoints too.
// The USB manager's shadow also plays the system's permission dialog, which the user answers yes.
// robolectric.properties registers them.
package standin

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbManager
import java.nio.ByteBuffer

@Implements(UsbDeviceConnection::class)
class ShadowStandInScannerConnection {
    @Implementation
    protected fun claimInterface(usbInterface: UsbInterface, force: Boolean): Boolean = StandInScanner.isAttached()

    /**
     * Always true here, unlike the platform, which returns false when releasing fails.
     */
    @Implementation
    protected fun releaseInterface(usbInterface: UsbInterface): Boolean = true

    /**
     * Empty here, unlike the platform's close, which releases the device connection.
     */
    @Implementation
    protected fun close() {}

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int =
        StandInScanner.bulkTransfer(endpoint.address, buffer, offset, length, timeout)

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        StandInScanner.bulkTransfer(endpoint.address, buffer, 0, length, timeout)

    @Implementation
    protected fun requestWait(timeout: Long): UsbRequest = StandInScanner.requestWait(timeout)
}

@Implements(UsbRequest::class)
class ShadowStandInScannerRequest {
    @RealObject
    private lateinit var realRequest: UsbRequest

    @Implementation
    protected fun initialize(connection: UsbDeviceConnection, endpoint: UsbEndpoint): Boolean =
        StandInScanner.isAttached() && endpoint.address == 0x81

    @Implementation
    protected fun queue(buffer: ByteBuffer): Boolean = StandInScanner.queue(realRequest, buffer)

    @Implementation
    protected fun cancel(): Boolean = StandInScanner.cancel(realRequest)

    @Implementation
    protected fun close() {
        StandInScanner.cancel(realRequest)
    }
}

@Implements(UsbManager::class)
class ShadowStandInUsbManager : ShadowUsbManager() {
    /** The user allows the device: the grant is kept and, as the system does, filled into the app's intent. */
    @Implementation
    protected fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
        grantPermission(device)
        val answer = Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
        pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer)
    }
}
