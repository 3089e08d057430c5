/*
 * Acts as the callback for a maintenance check and turns its outcome into a single Result for the
 * caller. During maintenance it reports MaintenanceError with the config attached and does nothing
 * else. Otherwise the app version status decides: status 1 reports AppUpdateError and skips all
 * setup, while any other status restores a stored token, registers observers and timers, marks
 * Auth initialized and reports success.
 */
package com.fenvozo.member.auth

import android.app.Activity
import android.content.Context
import com.fenvozo.base.log.Logger
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log

class AuthInitializer(private val activity: Activity,
                      private val context: Context,
                      private val callback: (result: Result) -> Unit) : (Boolean, String) -> Unit {

  override fun invoke(isMaintenance: Boolean, maintenanceConfig: String) {
    if (isMaintenance) {
      // 현재 서비스 점검 시간입니다.
      callback(Result("com.fenvozo.auth", Auth.MaintenanceError, "MaintenanceError", mapOf("maintenance_config" to maintenanceConfig)))
    } else {
      val appUpdate = Auth.getAppUpdate()
      // The status is computed once and reused below to choose between plain success and success
      // carrying update_config.
      when (val appUpdateStatus = Auth.getAppVersionStatus(appUpdate)) {
        1 -> {
          // 업데이트가 필요한 경우 update_config 를 함께 전달합니다.
          callback(Result("com.fenvozo.auth", Auth.AppUpdateError, "AppUpdateError", mapOf("update_config" to appUpdate.toString())))
        }
        else -> {
          // 저장소에 저장된 access token 이 있으면 불러옵니다.
          val accessToken = AccessToken.getAccessTokenFromStorage(context)
          // With no stored token this step is skipped and initialization still completes without a
          // session.
          accessToken?.let {
            Auth.setAccessToken(context, it, false)
          }
          // 네트워크 변경 체크.
          Auth.setNetworkObserver()
          // app 상태 변경 체크.
          Auth.setLifecycleCallback(activity)
          Log.setLifecycleCallback(activity)
          // heartbeat 타이머 실행.
          Auth.runHeartbeatTimer(context)
          // 타게팅 정보 로깅.
          Logger.startTargetingTimer()

          // The flag is set only after all observers and timers are registered and before the
          // callback runs, so the caller already sees Auth initialized; the maintenance and
          // update-error paths never set it.
          Auth.isInitialized = true

          when (appUpdateStatus) {
            2 -> {
              // 업데이트를 권장한다.
              callback(Result("com.fenvozo.success", 0, "Success", mapOf("update_config" to appUpdate.toString())))
            }
            else -> {
              // 성공.
              callback(Result.successResult)
            }
          }
        }
      }
    }
  }
}
