package com.fenvozo.log

import android.content.Context
import com.fenvozo.base.device.Device
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.util.Utils
import org.json.JSONObject

/**
 * Gathers the device facts the logs and the sign-in requests carry and hands them to the
 * listener. Runs off the main thread: the advertising ID lookup blocks.
 */
internal class DeviceInfoTask(
    private val listener: (JSONObject) -> Unit,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        val info = JSONObject()
        info.putIgnoreException("id", Device.getDeviceId(context))
        info.putIgnoreException("name", Device.getDeviceName())
        info.putIgnoreException("os_name", Device.getOsName())
        info.putIgnoreException("os_version", Device.getOsVersion())
        info.putIgnoreException("adid", Device.getAdId(context) ?: "")
        info.putIgnoreException("carrier", Device.getCarrierName(context))
        info.putIgnoreException("language", Localization.getLanguageString(context))
        info.putIgnoreException("runningPlatformType", Utils.getRunningPlatformType(context))
        listener(info)
    }
}
