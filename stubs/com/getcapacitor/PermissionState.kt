// Stand-in for Capacitor's PermissionState (the host program is not built here).
package com.getcapacitor

/**
 * Capacitor also has PROMPT states; this stub has none.
 */
enum class PermissionState {
    GRANTED,
    DENIED,
}
