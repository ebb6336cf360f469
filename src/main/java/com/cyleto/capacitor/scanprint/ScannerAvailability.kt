/*
 * Result of an availability check. Its identity fields default to null, and the plugin omits null
 * ones.
 */
package com.cyleto.capacitor.scanprint

data class ScannerAvailability(
    val available: Boolean,
    val hasPermission: Boolean,
    val deviceName: String? = null,
    val vendorId: Int? = null,
    val productId: Int? = null,
)
