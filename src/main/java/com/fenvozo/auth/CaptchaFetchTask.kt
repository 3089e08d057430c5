package com.fenvozo.auth

import android.content.Context
import com.fenvozo.auth.captcha.Captcha
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.result.Result
import com.fenvozo.base.util.Utils
import org.json.JSONObject

/**
 * Asks the sign-in server for a captcha for this device (POST {auth_sign_url}/sign/v1.0/captcha):
 * its device token, and the refresh token that a reload hands back for a new one. The listener gets
 * both on the UI thread ("" for each when the call fails).
 */
internal open class CaptchaFetchTask(
    private val context: Context,
    private val listener: (Result, String, String) -> Unit,
    private val reload: Boolean = false,
) : () -> Unit {
    override fun invoke() {
        val name = if (reload) "Captcha.reload" else "Captcha.fetch"
        val body = JSONObject()
            .put(Auth.ServiceIdKey, Constants.get(Auth.ServiceIdKey, ""))
            .put("device_id", Utils.getDeviceId(context))
        if (reload) body.put(Auth.RefreshTokenKey, refreshToken ?: "")
        val url = Constants.get(Auth.AuthSignServerUrlKey, Auth.DefaultAuthSignUrl) + "/sign/v1.0/captcha" + if (reload) "/reload" else ""
        Gateway.send(url, HttpMethod.POST, Gateway.makeHeaders(context), body) { result, response ->
            Gateway.read(result, response) { answerResult, answer ->
                val value = if (answerResult.isSuccessful) Gateway.value(answer) else JSONObject()
                val deviceToken = value.optString("device_token")
                if (answerResult.isSuccessful) refreshToken = value.optString(Auth.RefreshTokenKey)
                Logger.trace(LogLevel.INFO, name, logTagList(LogTag.CALLBACK), mapOf("result" to answerResult.toJSONObject(), "device_token" to deviceToken))
                Captcha.addLogEvent(context, name, answerResult)
                ThreadHelper.runOnUiThread { listener(answerResult, deviceToken, refreshToken.takeIf { answerResult.isSuccessful } ?: "") }
            }
        }
    }

    companion object {
        /** The refresh token of the captcha fetched last, which a reload sends. */
        @Volatile
        private var refreshToken: String? = null
    }
}

/** Asks for a new captcha in place of the last one fetched (POST {auth_sign_url}/sign/v1.0/captcha/reload). */
internal class CaptchaReloadTask(context: Context, listener: (Result, String, String) -> Unit) : CaptchaFetchTask(context, listener, true)
