// Stand-in for the ScanPrint USB slip scanner (a device, not rebuilt): Robolectric shadows that put
// the USB connection and its requests through to StandInScanner. Robolectric's own connection
// shadow writes every bulk transfer out, whatever the endpoint; these answer the IN endpoints too.
// robolectric.properties registers them.
package standin

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.nio.ByteBuffer

@Implements(UsbDeviceConnection::class)
class ShadowStandInScannerConnection {
    @Implementation
    protected fun claimInterface(usbInterface: UsbInterface, force: Boolean): Boolean = StandInScanner.isAttached()

    @Implementation
    protected fun releaseInterface(usbInterface: UsbInterface): Boolean = true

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
