/*
 * Holds preference names, which CommonUtil uses to store the device id, plus a log tag.
 */
package com.ralsavo.sd3prj.security.sdk.util

object Constants {
    const val PREF_CATEGORY = "Lionic"
    const val PREF_DEVICE_SSN = "DeviceSSN"
    const val PREF_SCAN_CACHE = "ScanCache"
    const val TAG = "LIONIC_SDK"
}
