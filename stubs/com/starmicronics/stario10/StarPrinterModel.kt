// Stand-in for the StarIO10 SDK (not served to this build): the printer models PrinterSpecs names.
package com.starmicronics.stario10

@Suppress("EnumEntryName")
enum class StarPrinterModel {
    TSP100IV_SK,
    TSP100IV,
    TSP100IIIW,
    TSP100IIILAN,
    TSP100LAN,
    TSP100IIIBI,
    TSP100IIIU,
    TSP100IIU_Plus,
    TSP100ECO,
    mPOP,
    mC_Print2,
    mC_Print3,
    mC_Label2,
    mC_Label3,
    BSC10II,
    TSP650II,
    TSP700II,
    TSP800II,
    SP700,
    SM_S210i,
    SM_T300,
    SM_T300i,
    SM_T400i,
    SM_L200,
    SM_L300,
    SK1_2xx,
    SK1_3xx,
    Unknown,
}
