// Stand-in for Capacitor's JSObject (the host program is not built here): a JSON object on
// Android's org.json.
package com.getcapacitor

import org.json.JSONObject

open class JSObject : JSONObject {
    constructor() : super()
    constructor(json: String) : super(json)
}
