// Stand-in for Capacitor's JSArray (the host program is not built here): a JSON array on Android's
// org.json.
package com.getcapacitor

import org.json.JSONArray

class JSArray : JSONArray()
