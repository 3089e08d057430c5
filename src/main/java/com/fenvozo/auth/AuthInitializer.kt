/*
 * Runs start-up once the maintenance check has answered, and reports exactly one Result through
 * onResult. Maintenance, or an update status of 1, ends the call early with an error Result,
 * before any stored token, observer, lifecycle callback or timer is set up. Otherwise it restores
 * the stored access token, registers the observers and timers, sets Auth.isInitialized, and
 * reports success, carrying the update data when the status is 2.
 */
package com.fenvozo.auth

import android.app.Activity
import android.content.Context
import com.fenvozo.base.log.Logger
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log

internal class AuthInitializer(
    private val activity: Activity,
    private val context: Context,
    val onResult: (Result) -> Unit,
) : ((Boolean, String) -> Unit) {
    override fun invoke(isMaintenance: Boolean, maintenanceConfig: String) {
        if (isMaintenance) {
            val maintenanceError = Result("com.fenvozo.auth", Auth.MaintenanceError, "MaintenanceError", mapOf("maintenance_config" to maintenanceConfig))
            return onResult(maintenanceError)
        }

        val updateData = Auth.getAppUpdate()
        // Any status other than 1 or 2 ends in Result.successResult, which carries no update data.
        val updateStatus = Auth.getAppVersionStatus(updateData)
        // 강제 업데이트
        if (updateStatus == 1) {
            val update = Result("com.fenvozo.auth", Auth.AppUpdateError, "AppUpdateError", mapOf("update_config" to updateData.toString()))
            return onResult(update)
        }

        val accessToken = AccessToken.getAccessTokenFromStorage(context)
        if (accessToken != null) {
            Auth.setAccessToken(context, accessToken, false)
        }

        Auth.setNetworkObserver()

        Auth.setLifecycleCallback(activity)
        Log.setLifecycleCallback(activity)

        Auth.runHeartbeatTimer(context)
        Logger.startTargetingTimer()
        Auth.isInitialized = true

        // 유연 업데이트
        val result = if (updateStatus == 2) {
            Result("com.fenvozo.success", 0, "Success", mapOf("update_config" to updateData.toString()))
        } else {
            Result.successResult
        }
        onResult(result)
    }
}
