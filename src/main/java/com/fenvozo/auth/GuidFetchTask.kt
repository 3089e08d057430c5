package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.result.Result

/**
 * Reads the platform's operation state: the game's config again (Gateway.fetchConfig, which
 * updates maintenance_config and update_config in Constants), then maintenance as initialize checks
 * it (a white-listed device passes). Maintenance gives 30003 with the maintenance config, a forced
 * update 30004 with the update config, else success.
 */
internal class GuidFetchTask(private val context: Context, private val callback: (Result) -> Unit) : () -> Unit {
    override fun invoke() {
        Gateway.fetchConfig(context, null) { result ->
            if (!result.isSuccessful) return@fetchConfig callback(result)
            Auth.checkMaintenance(context) { isMaintenance, maintenanceConfig ->
                val update = Auth.getAppUpdate()
                callback(
                    when {
                        isMaintenance -> Result(Auth.Domain, Auth.MaintenanceError, "MaintenanceError", mapOf("maintenance_config" to maintenanceConfig))
                        Auth.getAppVersionStatus(update) == 1 -> Result(Auth.Domain, Auth.AppUpdateError, "AppUpdateError", mapOf("update_config" to update.toString()))
                        else -> Result.successResult
                    }
                )
            }
        }
    }
}
