/*
 * Maps each StarPrinterModel to a PrinterSpec and identifies a printer model from one of the name
 * strings a printer reports. Each entry gives an emulation, a name string and several pairs of
 * regexes, plus further numbers, flags and a PrinterSpecOptions; shorter entries leave the later
 * constructor parameters to PrinterSpec's defaults. Each match function reads one kind of pattern
 * pair from every spec in a map it is given, usually the one from specMap(), and scans that map in
 * iteration order. A primary hit wins at once, and a fallback hit is reported as deprecated. When
 * nothing matches, the result's model is Unknown. The functions keep no state between calls, and
 * they read only the fixed tables.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.printerinformation.ModelDetectionResult

/**
 * The constructor is private, so the class is never instantiated, and all access goes through the
 * companion object Lookup.
 */
internal class PrinterSpecs private constructor() {
    /**
     * The order of entries in specMap decides ties, because every match function returns the first
     * spec that matches. For example, a name such as "TSP143IV SK" matches both
     * "^TSP1[0-9]{2}IV.*SK.*" and the broader "^TSP1[0-9]{2}IV.*". TSP100IV_SK is declared ahead
     * of TSP100IV, so the narrower entry wins. Moving it below TSP100IV would send such names to
     * TSP100IV.
     */
    companion object Lookup {
        // Each name pattern is a pair of a primary pattern and an optional fallback pattern.
        private val specMap: LinkedHashMap<StarPrinterModel, PrinterSpec> = linkedMapOf(
                StarPrinterModel.TSP100IV_SK to PrinterSpec(
                    StarPrinterEmulation.StarPRNT,
                    "TSP100IV_SK",
                    "^TSP1[0-9]{2}IV.*SK.*" to "^TSP1[0-9]{2}.*SK.*",
                    "^TSP1[0-9]{2}IV.*SK.*\\(STR-001\\)$" to "^TSP1[0-9]{2}.*SK.*\\(STR-001\\)$",
                    "^TSP1[0-9]{2}IV.*SK.*" to "^TSP1[0-9]{2}.*SK.*",
                    true,
                    "^TSP1[0-9]{2}IV.*SK.*" to "^TSP1[0-9]{2}.*SK.*",
                    "^TSP1[0-9]{2}IV.*SK.*" to "^TSP1[0-9]{2}.*SK.*",
                    3,
                    "^Star TSP1[0-9]{2}IV.*SK.*" to "^Star TSP1[0-9]{2}.*SK.*",
                    false,
                    false,
                    true,
                    true,
                    true,
                    false,
                    false,
                    false,
                    PrinterSpecOptions(true, true, false)
                ),
                StarPrinterModel.TSP100IV to PrinterSpec(
                    StarPrinterEmulation.StarPRNT,
                    "TSP100IV",
                    "^TSP1[0-9]{2}IV.*" to "^TSP1[0-9]{2}.*",
                    "^TSP1[0-9]{2}IV.*\\(STR-001\\)$" to "^TSP1[0-9]{2}.*\\(STR-001\\)$",
                    "^TSP1[0-9]{2}IV.*" to "^TSP1[0-9]{2}.*",
                    true,
                    "^TSP1[0-9]{2}IV.*" to "^TSP1[0-9]{2}[^-]+.*",
                    "^TSP1[0-9]{2}IV.*" to "^TSP1[0-9]{2}.*",
                    3,
                    "^Star TSP1[0-9]{2}IV.*" to "^Star TSP1[0-9]{2}.*",
                    false,
                    false,
                    true,
                    true,
                    true,
                    false,
                    false,
                    false,
                    PrinterSpecOptions(true, true, false)
                ),
                StarPrinterModel.TSP100IIIW to PrinterSpec(
                    StarPrinterEmulation.StarGraphic,
                    "TSP100IIIW",
                    "^TSP100IIIW.*" to null,
                    "^TSP1[0-9]{2}IIIW \\(STR_T-001\\)$" to null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    PrinterSpecOptions(true, false, false)
                ),
                StarPrinterModel.TSP100IIILAN to PrinterSpec(
                    StarPrinterEmulation.StarGraphic,
                    "TSP100IIILAN",
                    "^TSP100IIILAN.*" to null,
                    "^TSP1[0-9]{2}IIILAN \\(STR_T-001\\)$" to null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    PrinterSpecOptions(true, false, false)
                ),
                StarPrinterModel.TSP100LAN to PrinterSpec(
                    StarPrinterEmulation.StarGraphic,
                    "TSP100LAN",
                    "" to null,
                    "^TSP1[0-9]{2} \\(STR_T-001\\)$" to null
                ),

                StarPrinterModel.TSP100IIIBI to PrinterSpec(
                    StarPrinterEmulation.StarGraphic,
                    "TSP100IIIBI",
                    "^TSP100IIIB.*" to null,
                    null,
                    null,
                    false,
                    "^TSP100-.*" to null,
                    null,
                    null,
                    null,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    PrinterSpecOptions(true, false, false)
                ),
                StarPrinterModel.TSP100IIIU to PrinterSpec(
                    StarPrinterEmulation.StarGraphic,
                    "TSP100IIIU",
                    "^TSP100IIIU.*" to null,
                    null,
                    null,
                    false,
                    null,
                    null,
                    3,
                    "^Star TSP1[0-9]{2}IIIU" to null,
                    false,
                    false,
                    false,
                    false,
                    true,
                    false,
                    false,
                    false,
                    PrinterSpecOptions(true, false, false)
                ),
                StarPrinterModel.TSP100IIU_Plus to PrinterSpec(
                    StarPrinterEmulation.StarGraphic,
                    "TSP100IIU+",
                    "^TSP100IIU\\+.*" to null,
                    null,
                    null,
                    false,
                    null,
                    null,
                    3,
                    "^Star TSP1[0-9]{2}IIU\\+" to null,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    PrinterSpecOptions(true, false, false)

                ),
                StarPrinterModel.TSP100ECO to PrinterSpec(
                    StarPrinterEmulation.StarGraphic,
                    "TSP100ECO",
                    "" to null,
                    null,
                    null,
                    false,
                    null,
                    null,
                    3,
                    "^Star TSP1[0-9]{2}ECO" to null,
                    true
                ),
                StarPrinterModel.mPOP to PrinterSpec(
                    StarPrinterEmulation.StarPRNT,
                    "mPOP",
                    "^POP[0-9]{2}.*" to null,
                    null,
                    null,
                    false,
                    ".*mPOP.*-.*" to null,
                    null,
                    23,
                    "^mPOP.*" to null,
                    false,
                    false,
                    false,
                    true,
                    true,
                    false,
                    false,
                    false,
                    PrinterSpecOptions(true, true, false)
                ),
                StarPrinterModel.mC_Print2 to PrinterSpec(
                    StarPrinterEmulation.StarPRNT,
                    "mC_Print2",
                    "^mC-Print2.*" to null,
                    "^MCP2[0-9].*\\(STR-001\\)$" to null,
                    null,
                    false,
                    "^mC-Print2.*-.*" to null,
                    null,
                    73,
                    "^mC-Print2.*" to null,
                    false,
                    false,
                    true,
                    true,
                    true,
                    false,
                    false,
                    false,
                    PrinterSpecOptions(true, true, false)
                ),
                StarPrinterModel.mC_Print3 to PrinterSpec(
                    StarPrinterEmulation.StarPRNT,
                    "mC_Print3",
                    "^mC-Print3.*" to null,
                    "^MCP3[0-9].*\\(STR-001\\)$" to null,
                    null,
                    false,
                    "^mC-Print3.*-.*" to null,
                    null,
                    71,
                    "^mC-Print3.*" to null,
                    false,
                    false,
                    true,
                    true,
                    true,
                    false,
                    false,
                    false,
                    PrinterSpecOptions(true, true, false)
                ),
                StarPrinterModel.mC_Label2 to PrinterSpec(
                    StarPrinterEmulation.StarPRNT,
                    "mC_Label2",
                    "^mC-Label2.*" to null,
                    "^MCL2[0-9].*\\(STR-001\\)$" to null,
                    null,
                    false,
                    "^mC-Label2.*-.*" to null,
                    "^mC-Label2.*" to null,
                    29,
                    "^mC-Label2.*" to null,
                    false,
                    false,
                    true,
                    true,
                    true,
                    false,
                    false,
                    true,
                    PrinterSpecOptions(true, true, false)
                ),
                StarPrinterModel.mC_Label3 to PrinterSpec(
                    StarPrinterEmulation.StarPRNT,
                    "mC_Label3",
                    "^mC-Label3.*" to null,
                    "^MCL3[0-9].*\\(STR-001\\)$" to null,
                    null,
                    false,
                    "^mC-Label3.*-.*" to null,
                    null,
                    25,
                    "^mC-Label3.*" to null,
                    false,
                    true,
                    true,
                    true,
                    true,
                    false,
                    true,
                    true,
                    PrinterSpecOptions(true, true, true)
                ),
                StarPrinterModel.BSC10II to PrinterSpec(
                    StarPrinterEmulation.StarPRNT,
                    "BSC10II",
                    "^BSC[0-9]{2}IIVer.*" to "^BSC[0-9]{2}.*",
                    "^BSC[0-9]{2}II \\(STR-001\\)$" to "^BSC[0-9]{2}.*\\(STR-001\\)$",
                    null,
                    false,
                    null,
                    null,
                    27,
                    "^BSC[0-9]{2}II$" to "^BSC[0-9]{2}.*",
                    false,
                    false,
                    true,
                    false,
                    false,
                    false,
                    false,
                    false,
                    PrinterSpecOptions(true, true, false)
                ),
                StarPrinterModel.TSP650II to PrinterSpec(
                    StarPrinterEmulation.StarLine,
                    "TSP650II",
                    "^TSP650II.*" to null,
                    "^TSP65[0-9] \\(STR_T-001\\)$" to null,
                    null,
                    false,
                    null,
                    null,
                    1,
                    "^TSP65[0-9] \\(STR.*\\).*" to null,
                    true
                ),
                StarPrinterModel.TSP700II to PrinterSpec(
                    StarPrinterEmulation.StarLine,
                    "TSP700II",
                    "^TSP700II.*" to null,
                    "^TSP7[0-9]{2}II \\(STR_T-001\\)$" to null,
                    null,
                    false,
                    null,
                    null,
                    1,
                    "^TSP7[0-9]{2}II \\(STR.*\\).*" to null,
                    true
                ),
                StarPrinterModel.TSP800II to PrinterSpec(
                    StarPrinterEmulation.StarLine,
                    "TSP800II",
                    "^TSP800II.*" to null,
                    "^TSP8[0-9]{2}II \\(STR_T-001\\)$" to null,
                    null,
                    false,
                    null,
                    null,
                    1,
                    "^TSP8[0-9]{2}II \\(STR.*\\).*" to null,
                    true
                ),
                StarPrinterModel.SP700 to PrinterSpec(
                    StarPrinterEmulation.StarDot,
                    "SP700",
                    "^S7.*" to null,
                    "^SP7[0-9]{2} \\(STR-001\\)$" to null,
                    null,
                    false,
                    null,
                    null,
                    1,
                    "^SP7[0-9]{2}.*" to null,
                    true
                ),
                StarPrinterModel.SM_S210i to PrinterSpec(
                    StarPrinterEmulation.StarPRNT,
                    "SM_S210i",
                    "^SM-S21[0-9]I.*" to null
                ),
                StarPrinterModel.SM_T300 to PrinterSpec(
                    StarPrinterEmulation.StarPRNT,
                    "SM_T300",
                    "^SM-T30[0-9]Ver.*" to null
                ),
                StarPrinterModel.SM_T300i to PrinterSpec(
                    StarPrinterEmulation.StarPRNT,
                    "SM_T300i",
                    "^SM-T30[0-9]I.*" to null
                ),
                StarPrinterModel.SM_T400i to PrinterSpec(
                    StarPrinterEmulation.StarPRNT,
                    "SM_T400i",
                    "^SM-T40[0-9]I.*" to null
                ),
                StarPrinterModel.SM_L200 to PrinterSpec(
                    StarPrinterEmulation.StarPRNT,
                    "SM_L200",
                    "^SM-L20[0-9].*" to null,
                    null,
                    null,
                    false,
                    "^STAR L20[0-9]-.*" to null
                ),
                StarPrinterModel.SM_L300 to PrinterSpec(
                    StarPrinterEmulation.StarPRNT,
                    "SM_L300",
                    "^SM-L30[0-9].*" to null,
                    null,
                    null,
                    false,
                    "^STAR L30[0-9]-.*" to null
                ),
                StarPrinterModel.SK1_2xx to PrinterSpec(
                    StarPrinterEmulation.StarPRNT,
                    "SK1_2XX",
                    "^SK1-2[0-9]{2}.*" to null,
                    null,
                    null,
                    false,
                    null,
                    null,
                    75,
                    "^SK1-2[0-9]{2}.*" to null
                ),
                StarPrinterModel.SK1_3xx to PrinterSpec(
                    StarPrinterEmulation.StarPRNT,
                    "SK1_3XX",
                    "^SK1-3[0-9]{2}.*" to null,
                    null,
                    null,
                    false,
                    null,
                    null,
                    77,
                    "^SK1-3[0-9]{2}.*" to null
                ),
        )
        /**
         * matchProductName checks these names before any regex and returns Unknown for them. The
         * check is exact and case-sensitive, so "Star TSP143IV" or "star TSP143" would not be
         * excluded by this list.
         */
        private val ignoredProductNames: List<String> = listOf(
                "Star TSP143",
                "Star TSP113",
                "Star TSP143GT",
                "Star TSP113GT",
        )
        /**
         * Returns the same LinkedHashMap instance on every call. Its iteration order is the
         * declaration order above, which the match functions rely on for first-match-wins.
         */
        fun specMap(): LinkedHashMap<StarPrinterModel, PrinterSpec> {
            return specMap
        }
        // Primary patterns are tried on all specs first; a fallback-pattern match marks the result as deprecated.
        fun matchDeviceModel(deviceModel: String?, specMap: Map<StarPrinterModel, PrinterSpec>): ModelDetectionResult {
            // The result starts as Unknown with the deprecated flag at its default. It is only
            // replaced through copy, so any ble value set in the initial result would be kept.
            var result = ModelDetectionResult(model = StarPrinterModel.Unknown)
            // A null device model returns Unknown straight away, before any spec is examined.
            deviceModel ?: return result
            // This is the first pass. Specs whose deviceModel pair is null are skipped, and the
            // first spec in map order whose primary pattern matches is returned.
            specMap.forEach {
                if (it.value.deviceModel != null) {
                    // Regex.matches tests the whole input, not a substring. So "^BSC[0-9]{2}II$"
                    // accepts "BSC10II" but rejects "BSC10II-X", while a fallback such as
                    // "^BSC[0-9]{2}.*" still accepts "BSC10II-X". A new Regex is built for every
                    // pattern tried on every call.
                    if (it.value.deviceModel?.first.let { model ->
                            Regex(model!!).matches(deviceModel)
                        }) {
                        result = result.copy(model=it.key)
                        // Returning from inside forEach's lambda is a non-local return from
                        // matchDeviceModel itself. It stops the scan at the first hit, so later
                        // specs are never tested.
                        return result
                    }
                }
            }
            // This second pass runs only when no primary pattern in the whole map matched. A
            // fallback can therefore never win over another spec's primary pattern, even if that
            // spec comes later in the map.
            specMap.forEach {
                if (it.value.deviceModel != null) {
                    // Specs with a null fallback (second) are skipped here. Most entries pair
                    // their primary with null, so only a few specs can produce a deprecated
                    // result.
                    it.value.deviceModel?.second?.let { model ->
                        if (Regex(model).matches(deviceModel)) {
                            // For example, "TSP143 (STR-001)" misses
                            // "^TSP1[0-9]{2}IV.*\\(STR-001\\)$" because "IV" is absent. It does
                            // match the fallback "^TSP1[0-9]{2}.*\\(STR-001\\)$", so where such a
                            // pair is in use the model is set and deprecated is marked true.
                            result = result.copy(model = it.key, deprecated = true)
                            return result
                        }
                    }
                }
            }
            // This point is reached only when neither pass matched, so the result is still the
            // initial Unknown value with no deprecated flag.
            return result
        }
        /**
         * Reads each spec's exModelName pair and otherwise follows matchDeviceModel step for step.
         * A null exModelName returns Unknown.
         */
        fun matchExModelName(exModelName: String?, specMap: Map<StarPrinterModel, PrinterSpec>): ModelDetectionResult {
            var result = ModelDetectionResult(model = StarPrinterModel.Unknown)
            exModelName ?: return result
            // Specs without an exModelName pair take no part in either pass.
            specMap.forEach {
                if (it.value.exModelName != null) {
                    // Same two-pass rule as matchDeviceModel. TSP100IV_SK's patterns need "SK" in
                    // the name, so a plain TSP100IV name falls through to the TSP100IV entry.
                    if (it.value.exModelName?.first.let { model ->
                        Regex(model!!).matches(exModelName)
                    }) {
                        result = result.copy(model=it.key)
                        return result
                    }
                }
            }
            // The fallback pass runs only after every spec's primary exModelName pattern has
            // failed.
            specMap.forEach {
                if (it.value.exModelName != null) {
                    it.value.exModelName?.second?.let { model ->
                        if (Regex(model).matches(exModelName)) {
                            result = result.copy(model = it.key, deprecated = true)
                            return result
                        }
                    }
                }
            }
            // Unknown is returned when neither pass matched.
            return result
        }
        /**
         * Unlike the other matchers, the input is non-null and every spec's firmwareName pair is
         * read without a null check. As a result, every entry in the map takes part in the first
         * pass.
         */
        fun matchFirmwareName(firmwareName: String, specMap: Map<StarPrinterModel, PrinterSpec>): ModelDetectionResult {
            var result = ModelDetectionResult(model = StarPrinterModel.Unknown)
            // The first pass returns the first spec in map order whose primary firmware pattern
            // matches the whole firmware name.
            specMap.forEach {
                if (it.value.firmwareName.first.let { model ->
                        Regex(model).matches(firmwareName)
                    }) {
                    result = result.copy(model=it.key)
                    return result
                }
            }
            // The fallback is optional, so the safe call skips specs without one. A hit marks the
            // result deprecated.
            specMap.forEach {
                it.value.firmwareName.second?.let { model ->
                    if (Regex(model).matches(firmwareName)) {
                        result = result.copy(model = it.key, deprecated = true)
                        return result
                    }
               }
            }
            // Unknown is returned when no firmware pattern matched.
            return result
        }
        /**
         * The peripheral name must be non-null. Specs without a peripheralName pair are skipped,
         * and the two passes work as in matchDeviceModel.
         */
        fun matchPeripheralName(peripheralName: String, specMap: Map<StarPrinterModel, PrinterSpec>): ModelDetectionResult {
            var result = ModelDetectionResult(model = StarPrinterModel.Unknown)
            // In the first pass, the first spec whose primary peripheral pattern matches is
            // returned.
            specMap.forEach {
                if (it.value.peripheralName != null) {
                    if (it.value.peripheralName?.first.let { model ->
                            Regex(model!!).matches(peripheralName)
                        }) {
                        result = result.copy(model=it.key)
                        return result
                    }
                }
            }
            // The second pass has no separate pair check; the safe calls on peripheralName and
            // second skip specs where either is null.
            specMap.forEach {
                it.value.peripheralName?.second?.let { model ->
                    if (Regex(model).matches(peripheralName)) {
                        result = result.copy(model = it.key, deprecated = true)
                        return result
                    }
                }
            }
            // Unknown is returned when neither pass matched.
            return result
        }
        /**
         * Returns Unknown for a null product name, or for one listed in ignoredProductNames.
         * Otherwise it runs the usual two passes over productName pairs.
         */
        fun matchProductName(productName: String?, specMap: Map<StarPrinterModel, PrinterSpec>): ModelDetectionResult {
            var result = ModelDetectionResult(model = StarPrinterModel.Unknown)
            productName ?: return result
            // The ignore check comes before any pattern, so a listed name stays Unknown even if
            // some product pattern would match it.
            if (ignoredProductNames.contains(productName)) {
                return result
            }
            // In the first pass, the first spec in map order whose primary product pattern matches
            // the whole name is returned.
            specMap.forEach {
                if (it.value.productName != null) {
                    if (it.value.productName?.first.let { model ->
                            Regex(model!!).matches(productName)
                        }) {
                        result = result.copy(model=it.key)
                        return result
                    }
                }
            }
            // The fallback pass runs only when no primary product pattern matched. A null pair or
            // a null fallback is skipped by the safe calls.
            specMap.forEach {
                it.value.productName?.second?.let { model ->
                    if (Regex(model).matches(productName)) {
                        result = result.copy(model = it.key, deprecated = true)
                        return result
                    }
                }
            }
            return result
        }
        /**
         * Works like the other matchers over bluetoothDeviceName pairs, but every result it
         * returns is flagged as BLE.
         */
        fun matchBluetoothDeviceName(bluetoothDeviceName: String, specMap: Map<StarPrinterModel, PrinterSpec>): ModelDetectionResult {
            // ble is set on the starting value, and every later result is made by copy. Because of
            // this, both a matched model and the Unknown result carry ble = true.
            var result = ModelDetectionResult(model=StarPrinterModel.Unknown, ble=true)
            specMap.forEach {
                if (it.value.bluetoothDeviceName != null) {
                    if (it.value.bluetoothDeviceName?.first.let { model ->
                            Regex(model!!).matches(bluetoothDeviceName)
                        }) {
                        result = result.copy(model=it.key)
                        return result
                    }
                }
            }
            // The fallback pass over Bluetooth patterns runs only after all primary patterns
            // failed. A hit here keeps ble = true and adds deprecated = true.
            specMap.forEach {
                if (it.value.bluetoothDeviceName != null) {
                    it.value.bluetoothDeviceName?.second?.let { model ->
                        if (Regex(model).matches(bluetoothDeviceName)) {
                            result = result.copy(model = it.key, deprecated = true)
                            return result
                        }
                    }
                }
            }
            // Unknown with ble = true is returned when neither pass matched.
            return result
        }
    }
}
