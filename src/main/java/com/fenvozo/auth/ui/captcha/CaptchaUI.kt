/*
 * Starts captcha verification in one of two ways and sends the result back on the UI thread. With
 * an Activity, the caller's listener is wrapped in a logging callback and stored in
 * pendingListener, and AuthUIActivity is started. Later, callbackListener takes and clears that
 * callback, and the callback posts the caller's listener through CaptchaResultRunnable. With a
 * Fragment, pendingListener is not used. A CaptchaWebFragment is added over the caller's
 * container, and its ListenerAdapter logs the result and posts the listener directly.
 */
package com.fenvozo.auth.ui.captcha

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.fenvozo.auth.ui.AuthUIActivity
import com.fenvozo.auth.ui.ListenerAdapter
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import org.json.JSONObject

object CaptchaUI {
    /**
     * Only one Activity-based request can be waiting at a time. A second load replaces this
     * callback, so the earlier caller's listener is never called.
     */
    private var pendingListener: ((Result, String?) -> Unit)? = null

    @JvmStatic
    fun load(
        activity: Activity,
        sitekey: String,
        listener: (Result, String?) -> Unit,
    ) {
        // 로그 기록
        Logger.trace(
            LogLevel.INFO,
            "CaptchaUI.load",
            logTagList(LogTag.CALL),
            mapOf(
                "activity" to activity,
                "site_key" to sitekey,
            )
        )

        // 콜백 설정
        pendingListener = { result, captchaValue ->
            val extra = JSONObject().apply {
                // The result is recorded twice: as a LogEvent parameter and in the CALLBACK trace
                // along with the captcha value.
                putIgnoreException("result", result.toJSONObject())
            }
            Log.add(activity.applicationContext, LogEvent("CaptchaUI.load", parameters = extra))
            Logger.trace(
                LogLevel.INFO,
                "CaptchaUI.load",
                logTagList(LogTag.CALLBACK),
                mapOf(
                    "result" to result.toJSONObject(),
                    "captcha_value" to captchaValue,
                )
            )

            ThreadHelper.runOnUiThread(CaptchaResultRunnable(result, captchaValue, listener))
        }

        // AuthUIActivity 실행
        val intent = Intent(activity.applicationContext, AuthUIActivity::class.java).apply {
            // The extra keys are plain string literals, so they must stay in step with whatever
            // reads this intent in AuthUIActivity.
            putExtra("type", "captcha")
            putExtra("siteKey", sitekey)
        }

        // The intent is built with the application context but started from the Activity, so it
        // opens in the caller's task.
        activity.startActivity(intent)
    }

    /**
     * This is the only path that delivers an Activity-based result. The listener is cleared before
     * it is posted, so a repeated call finds null and does nothing.
     */
    internal fun callbackListener(result: Result, captchaValue: String?) {
        pendingListener?.also {
            pendingListener = null
            ThreadHelper.runOnUiThread { it.invoke(result, captchaValue) }
        }
    }

    @JvmStatic
    fun load(
        fragment: Fragment,
        sitekey: String,
        listener: (Result, String?) -> Unit,
    ) {  
        // 로그 기록
        Logger.trace(
            LogLevel.INFO,
            "CaptchaUI.load",
            logTagList(LogTag.CALL),
            mapOf(
                "fragment" to fragment,
                "site_key" to sitekey,
            )
        )

        // 웹 프래그먼트 추가
        val webFragment = CaptchaWebFragment()
        // The site key and listener are set before the fragment is added, so they are in place
        // when it starts.
        webFragment.setSiteKey(sitekey)
        webFragment.setListener(ListenerAdapter { result, captchaValue ->
            val extra = JSONObject().apply {
                putIgnoreException("result", result.toJSONObject())
            }
            // requireContext throws if this fragment is already detached when the captcha result
            // arrives.
            Log.add(fragment.requireContext(), LogEvent("CaptchaUI.load", parameters = extra))
            Logger.trace(
                LogLevel.INFO,
                "CaptchaUI.load",
                logTagList(LogTag.CALLBACK),
                mapOf(
                    "result" to result.toJSONObject(),
                    "captcha_value" to captchaValue,
                )
            )

            // The result is posted through ThreadHelper, the same way as on the Activity path.
            ThreadHelper.runOnUiThread { listener.invoke(result, captchaValue) }
        })

        // The web fragment goes through the activity's fragment manager, not this fragment's child
        // manager, so it sits beside the caller and not inside it.
        val transaction = fragment.requireActivity().supportFragmentManager.beginTransaction()
        // The container is the parent of the caller's view. requireView throws if that view is not
        // created, and the cast fails if the parent is not a ViewGroup. The back-stack entry added
        // below lets Back remove the web fragment.
        val id = (fragment.requireView().parent as ViewGroup).id
        transaction
            .add(id, webFragment, "CaptchaWebFragment")
            .addToBackStack(null)
            .commit()
    }
}
