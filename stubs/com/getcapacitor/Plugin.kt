// Stand-in for Capacitor's Plugin base class (the host program is not built here): what the host
// does for a plug-in, with only the members the plug-ins use.
package com.getcapacitor

import android.content.Context
import android.content.pm.PackageManager
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.PermissionCallback

open class Plugin {
    /** The app context; the host hands it in before load(). */
    lateinit var context: Context

    /** Hears every notifyListeners event; the host's JavaScript bridge. */
    var eventListener: ((eventName: String, data: JSObject) -> Unit)? = null

    open fun load() {}

    open fun handleOnDestroy() {}

    protected fun notifyListeners(eventName: String, data: JSObject) {
        eventListener?.invoke(eventName, data)
    }

    @PluginMethod
    open fun requestPermissions(call: PluginCall) {
        call.reject("requestPermissions is not implemented by this plug-in")
    }

    /** Answers from the app's granted permissions, then calls the named @PermissionCallback method. */
    protected fun requestPermissionForAlias(alias: String, call: PluginCall, callbackName: String) {
        val callback = javaClass.declaredMethods.first {
            it.name == callbackName && it.isAnnotationPresent(PermissionCallback::class.java)
        }
        callback.isAccessible = true
        callback.invoke(this, call)
    }

    protected fun getPermissionState(alias: String): PermissionState {
        val permission = javaClass.getAnnotation(CapacitorPlugin::class.java)!!.permissions.first { it.alias == alias }
        val granted = permission.strings.all {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
        return if (granted) PermissionState.GRANTED else PermissionState.DENIED
    }
}
