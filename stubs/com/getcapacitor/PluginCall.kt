// Stand-in for Capacitor's PluginCall (the host program is not built here): one call from
// JavaScript, with its options, answered once by resolve or reject.
package com.getcapacitor

import org.json.JSONException

/**
 * [answer] hears the outcome: true and the result for resolve, false and {message, code, data} for
 * reject.
 */
class PluginCall(val data: JSObject, private val answer: (resolved: Boolean, result: JSObject) -> Unit) {

    fun getInt(name: String): Int? = try {
        data.getInt(name)
    } catch (_: JSONException) {
        null
    }

    fun getString(name: String): String? = if (data.isNull(name)) null else data.getString(name)

    fun resolve() = resolve(JSObject())

    fun resolve(result: JSObject) = answer(true, result)

    fun reject(message: String) = answer(false, JSObject().apply { put("message", message) })

    fun reject(message: String, code: String, error: Exception) = answer(false, JSObject().apply {
        put("message", message)
        put("code", code)
    })

    fun reject(message: String, code: String, data: JSObject) = answer(false, JSObject().apply {
        put("message", message)
        put("code", code)
        put("data", data)
    })
}
