package com.starmicronics.stario10

import android.content.Context
import android.os.Build
import com.starmicronics.stario10.internal.util.StorageUtil
import com.starmicronics.starlogger.StarLogger
import java.io.File

class StarIO10Logger private constructor() {
    companion object {
        @Volatile
        private var INSTANCE: StarIO10Logger? = null

        internal var isLogging = false

        private var environmentInfo: String? = null
        private var header: String? = null

        private fun getEnvironmentInformationString(context: Context): String {
            return """
            - OS: ${Build.VERSION.SDK_INT}
            - Device: ${Build.MODEL}
            - App: ${context.packageName}
            - StarIO10 Version: 1.11.2
            
            """.trimIndent()
        }

        private fun initialize(context: Context) {
            val logDirectory = File(StorageUtil.getStorageDirectory(context), "logs")
            StarLogger.setLogDirectory(logDirectory.path)
            environmentInfo = getEnvironmentInformationString(context)
        }

        internal fun addStringToHeader(string: String) {
            // Successive calls append, so a header added twice appears twice.
            header = header.orEmpty() + string
        }

        fun getInstance(context: Context) =
                INSTANCE ?:
                synchronized(this) {
                    // The second null check inside the lock keeps two racing first callers from
                    // each creating an instance. INSTANCE is assigned after initialize, so no
                    // caller gets the instance before the log directory is set.
                    INSTANCE ?: StarIO10Logger().also {
                        initialize(context)
                        INSTANCE = it
                    }
                }
    }

    private var started = false

    fun start() {
        // The header is written only on the first start.
        if (!started && (environmentInfo != null || header != null)) {
            StarLogger.writeHeader("${environmentInfo.orEmpty()}${header.orEmpty()}")
        }

        started = true
        // Restarting after stop only re-enables logging; the header is not written again.
        isLogging = true
    }

    fun stop() {
        isLogging = false
    }
}
