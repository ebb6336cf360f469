package com.cyleto.capacitor.scanprint

import PluginHarness
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInScanner

@RunWith(RobolectricTestRunner::class)
class ScanPrintPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = PluginHarness(ScanPrintPlugin())

    @After
    fun tearDown() {
        host.plugin.handleOnDestroy()
        StandInScanner.detach(app)
    }

    private fun attachAndInitialize() {
        StandInScanner.attach(app)
        assertTrue(host.call(ScanPrintPlugin::initialize).resolved)
    }

    @Test
    fun availabilityAndAttachEventsFollowTheScanner() {
        assertFalse(host.call(ScanPrintPlugin::isAvailable).data.getBoolean("available"))
        StandInScanner.attach(app)
        host.idleUntil { host.events("scannerAttached").isNotEmpty() }
        assertEquals(0x1142, host.events("scannerAttached")[0].getInt("vendorId"))
        val available = host.call(ScanPrintPlugin::isAvailable).data
        assertTrue(available.getBoolean("available") && available.getBoolean("hasPermission"))
        assertEquals(0x0F1D, available.getInt("productId"))
        StandInScanner.detach(app)
        host.idleUntil { host.events("scannerDetached").isNotEmpty() }
        assertFalse(host.call(ScanPrintPlugin::isAvailable).data.has("deviceName"))
    }

    @Test
    fun initializeRejectsWithoutScannerAndResolvesItsVersion() {
        val missing = host.call(ScanPrintPlugin::initialize)
        assertFalse(missing.resolved)
        assertTrue(missing.data.getString("message").contains("not found"))
        StandInScanner.attach(app, permission = false)
        assertEquals(110, host.call(ScanPrintPlugin::initialize).data.getInt("version"))
    }

    @Test
    fun calibrateNeedsAStepAndAnswersTheStepsTheDriverHandles() {
        attachAndInitialize()
        assertEquals("step is required", host.call(ScanPrintPlugin::calibrate).data.getString("message"))
        for (step in listOf(102, 4, 10, 13, 15, 47, 100, 101, 0, 6, 11, 46)) {
            val param = if (step == 102) 1 else if (step == 4) 2 else 0
            val answer = host.call(ScanPrintPlugin::calibrate, """{"step": $step, "param": $param}""")
            assertTrue("step $step", answer.data.getBoolean("success"))
        }
        assertFalse(host.call(ScanPrintPlugin::calibrate, """{"step": 99}""").data.getBoolean("success"))
        host.idleUntil { host.events("statusPoll").isNotEmpty() }
        assertEquals(".Debug mode ON", host.events("scanError")[0].getString("message"))
        assertTrue(host.events("statusPoll")[0].getString("calibrationStatus").startsWith("defaults"))
    }

    /** A paper with one black block: in the top left, or in the bottom right. */
    private fun paper(topLeft: Boolean): Bitmap {
        val bitmap = Bitmap.createBitmap(800, 1100, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint().apply { color = Color.BLACK }
        if (topLeft) canvas.drawRect(80f, 80f, 360f, 300f, paint) else canvas.drawRect(440f, 800f, 720f, 1020f, paint)
        return bitmap
    }

    private fun darkShare(image: Bitmap, x0: Double, y0: Double, x1: Double, y1: Double): Double {
        var dark = 0
        var total = 0
        for (y in (image.height * y0).toInt() until (image.height * y1).toInt() step 8) {
            for (x in (image.width * x0).toInt() until (image.width * x1).toInt() step 8) {
                if (Color.red(image.getPixel(x, y)) < 128) dark++
                total++
            }
        }
        return dark.toDouble() / total
    }

    @Test
    fun eachPaperGivesAScanCompleteJpegOfThatPaper() {
        attachAndInitialize()
        StandInScanner.insertPaper(paper(topLeft = true))
        StandInScanner.insertPaper(paper(topLeft = false))
        host.idleUntil { host.events("scanComplete").size == 2 }
        for ((index, scan) in host.events("scanComplete").withIndex()) {
            assertEquals(1728, scan.getInt("width"))
            assertTrue(scan.getString("imageDataUrl").startsWith("data:image/jpeg;base64,"))
            val bytes = Base64.decode(scan.getString("imageBase64"), Base64.DEFAULT)
            val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            assertEquals(scan.getInt("height"), image.height)
            val topLeft = darkShare(image, 0.15, 0.1, 0.4, 0.25)
            val bottomRight = darkShare(image, 0.6, 0.75, 0.85, 0.9)
            assertTrue("scan $index: $topLeft / $bottomRight", if (index == 0) topLeft > 0.9 && bottomRight < 0.1 else topLeft < 0.1 && bottomRight > 0.9)
        }
        val status = host.call(ScanPrintPlugin::getStatus).data
        assertEquals(3, status.getInt("state"))
        assertTrue(status.getInt("lineCounter") > 1000)
        assertTrue(host.call(ScanPrintPlugin::rejectPaper).resolved)
    }

    @Test
    fun aStopDuringARenderHoldsAndACalibrationDuringAScanWaitsForIt() {
        attachAndInitialize()
        StandInScanner.insertPaper(paper(topLeft = false))
        host.idleUntil { host.call(ScanPrintPlugin::getStatus).data.getInt("status") and 0x20 != 0 }
        assertTrue(host.call(ScanPrintPlugin::calibrate, """{"step": 0}""").data.getBoolean("success"))
        host.idleUntil { host.events("scanComplete").isNotEmpty() }
        assertEquals(0x08, host.call(ScanPrintPlugin::getStatus).data.getInt("status") and 0x08)

        val lines = host.call(ScanPrintPlugin::getStatus).data.getInt("lineCounter")
        assertTrue(host.call(ScanPrintPlugin::calibrate, """{"step": 6}""").data.getBoolean("success"))
        StandInScanner.insertPaper(paper(topLeft = true))
        // The next scan is streaming once its line counter starts again from 0.
        host.idleUntil { host.call(ScanPrintPlugin::getStatus).data.getInt("lineCounter") in 1 until lines }
        assertTrue(host.call(ScanPrintPlugin::calibrate, """{"step": 4, "param": 2}""").data.getBoolean("success"))
        host.idleUntil { host.events("scanComplete").size == 2 }
        val bytes = Base64.decode(host.events("scanComplete")[1].getString("imageBase64"), Base64.DEFAULT)
        assertTrue(darkShare(BitmapFactory.decodeByteArray(bytes, 0, bytes.size), 0.15, 0.1, 0.4, 0.25) > 0.9)
    }

    @Test
    fun aDetachWhilePollingGivesATransferErrorUntilDisconnect() {
        attachAndInitialize()
        StandInScanner.detach(app)
        host.idleUntil { host.events("scanError").any { it.getInt("code") == 9 } && host.events("scannerDetached").isNotEmpty() }
        assertTrue(host.call(ScanPrintPlugin::disconnect).resolved)
        assertEquals(0x08, host.call(ScanPrintPlugin::getStatus).data.getInt("status") and 0x0B)
    }
}
