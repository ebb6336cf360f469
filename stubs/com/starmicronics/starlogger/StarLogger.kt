// Stand-in for the StarIO10 SDK's logger (not served to this build): writes log text into the log
// directory it is given.
package com.starmicronics.starlogger

import java.io.File

object StarLogger {
    const val LOG_FILE_NAME = "StarIO10.log"
    private var logDirectory: File? = null

    fun setLogDirectory(path: String) {
        logDirectory = File(path)
    }

    fun writeHeader(header: String) {
        val directory = logDirectory ?: return
        directory.mkdirs()
        File(directory, LOG_FILE_NAME).appendText(header)
    }
}
