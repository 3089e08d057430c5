package com.fenvozo.member.auth

import com.fenvozo.auth.Gateway
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.result.Result
import org.json.JSONObject

/**
 * Asks the member server for a captcha (POST {auth_sign_url}/mauth/v4/captcha): its key, which a
 * sign-in sends back with the answer, and the URL of its image. Null for both when the call fails.
 */
internal open class CaptchaFetchTask(
    private val reload: Boolean = false,
    private val callback: (Result, String?, String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val body = JSONObject().put(Auth.ServiceIdKey, Constants.get(Auth.ServiceIdKey, ""))
        if (reload) body.put("captcha_key", captchaKey ?: "")
        val url = Constants.get(Auth.AuthSignServerUrlKey, Auth.DefaultAuthSignUrl) + "/mauth/v4/captcha" + if (reload) "/reload" else ""
        Gateway.send(url, HttpMethod.POST, emptyMap(), body) { result, response ->
            Gateway.read(result, response) { answerResult, answer ->
                if (!answerResult.isSuccessful) return@read callback(answerResult, null, null)
                val value = Gateway.value(answer)
                captchaKey = value.getString("captcha_key")
                callback(answerResult, captchaKey, value.getString("captcha_url"))
            }
        }
    }

    companion object {
        /** The key of the captcha fetched last, which a reload replaces. */
        @Volatile
        private var captchaKey: String? = null
    }
}

/** Asks for a new captcha in place of the last one fetched (POST {auth_sign_url}/mauth/v4/captcha/reload). */
internal class CaptchaReloadTask(callback: (Result, String?, String?) -> Unit) : CaptchaFetchTask(true, callback)
