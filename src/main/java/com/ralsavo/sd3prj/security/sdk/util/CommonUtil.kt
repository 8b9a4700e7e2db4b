package com.ralsavo.sd3prj.security.sdk.util

import android.content.Context
import android.text.TextUtils
import com.ralsavo.sd3prj.security.sdk.core.AvScanUtil
import java.util.UUID

object CommonUtil {
    // Returns the stored device id, creating it from a random UUID's SHA-1 on first use
    fun getDeviceSSN(context: Context):String{
        val prefs = context.getSharedPreferences(Constants.PREF_CATEGORY, Context.MODE_PRIVATE)
        var deviceId = prefs.getString(Constants.PREF_DEVICE_SSN, null)
        // Null (no stored key) and empty values both trigger generating a new id.
        if (TextUtils.isEmpty(deviceId)) {
            val id = UUID.randomUUID().toString().replace("-", "")
            deviceId = AvScanUtil.getSha1Value(id.toByteArray())
            // apply() writes asynchronously; the new id is returned without waiting.
            prefs.edit().putString(Constants.PREF_DEVICE_SSN, deviceId).apply()
        }
        return deviceId!!
    }
}
