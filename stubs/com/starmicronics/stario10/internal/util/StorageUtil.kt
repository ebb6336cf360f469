// Stand-in for the StarIO10 SDK's internals (not served to this build): where the SDK keeps its files.
package com.starmicronics.stario10.internal.util

import android.content.Context
import java.io.File

internal object StorageUtil {
    fun getStorageDirectory(context: Context): File = File(context.filesDir, "StarIO10")
}
