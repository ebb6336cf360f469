/*
 * Checks, under Robolectric's application, that StarIO10Logger can start, stop and start again. It
 * must then be logging, and the log file under the app's files directory must hold the StarIO10
 * version header just once, along with the app's package name.
 */
package com.starmicronics.stario10

import com.starmicronics.starlogger.StarLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StarIO10LoggerTest {
    @Test
    fun startWritesTheHeaderToTheLogDirectoryOnce() {
        val app = RuntimeEnvironment.getApplication()
        val logger = StarIO10Logger.getInstance(app)
        logger.start()
        logger.stop()
        assertFalse(StarIO10Logger.isLogging)
        logger.start()
        assertTrue(StarIO10Logger.isLogging)
        val log = File(app.filesDir, "StarIO10/logs/${StarLogger.LOG_FILE_NAME}").readText()
        // StarLogger.writeHeader appends to the file, so a header written on both starts would
        // give two matches here.
        assertEquals(1, Regex("- StarIO10 Version: ").findAll(log).count())
        assertTrue(log.contains("- App: ${app.packageName}"))
    }
}
