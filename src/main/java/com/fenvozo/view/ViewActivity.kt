/*
 * Shows queued web view requests one at a time as fragments in a full-screen immersive activity
 * and logs how long each stays visible. onCreate loads the queue from the intent. Each close, from
 * a fragment's close listener or the back key, logs exposure, pops the current fragment and shows
 * the next one. When the queue runs out, or the activity is destroyed without finish,
 * closeCallback is run once in onDestroy.
 */
package com.fenvozo.view

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.result.Result
import org.json.JSONArray
import org.json.JSONObject

internal class ViewActivity : AppCompatActivity() {

    companion object {
        const val ViewRequestsKey = "viewRequests"

        /**
         * A cleared fullscreen bit means the system bars came back, for example after a swipe, so
         * the immersive flags are applied again.
         */
        private fun onSystemUiVisibilityChanged(activity: ViewActivity, visibility: Int) {
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                activity.hideSystemUi()
            }
        }

        private val applyImmersiveFlags: (View) -> Unit =
            {
                it.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
    }

    private val pendingRequests: ArrayList<ViewRequest> = arrayListOf()
    /**
     * Holds requests closed with success while their bottom close button type was Text or
     * DoNotShowNeverText; it is passed on in the destroy-time result.
     */
    internal val ignoredRequests: ArrayList<ViewRequest> = arrayListOf()
    internal val exposureLog = JSONArray()

    private var currentRequest : ViewRequest? = null
    /**
     * Uses elapsedRealtime, so wall-clock changes do not skew the logged durations.
     */
    private var exposureStartMillis = 0L;

    /**
     * Lets onDestroy tell a close through finish apart from destruction by the system.
     */
    private var finished = false
    private var resumed = false
    /**
     * onDestroy clears this before calling it, so it fires at most once.
     */
    private var closeCallback: (() -> Unit)? = null

    private var pageTag = ""

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Localization.createConfigurationContext(newBase))
    }

    override fun finish() {
        super.finish()
        finished = true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // With more than one back stack entry the default pop runs. Otherwise back closes the
        // current request like its close listener does, except that it never adds to
        // ignoredRequests and a null sequence is logged as 0.
        if (supportFragmentManager.backStackEntryCount > 1) {
            super.onBackPressed()
        } else {
            val sequence = currentRequest?.sequence ?: 0
            val exposureTime = SystemClock.elapsedRealtime() - exposureStartMillis
            exposureLog.put(JSONObject().apply {
                putIgnoreException("sequence", sequence)
                putIgnoreException("exposureTimeMillis", exposureTime)
            })

            // Popping after state is saved would make FragmentManager throw. In that case the old
            // fragment stays and the next one is added over it.
            currentRequest = pendingRequests.removeFirstOrNull()
            currentRequest?.let {
                if (supportFragmentManager.isStateSaved == false) {
                    supportFragmentManager.popBackStack()
                }
                showRequest(it)
            } ?: run {
                closeCallback = FinishWithResult(this, mapOf())
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.stove_view_activity_main)

        application.registerActivityLifecycleCallbacks(ViewLifecycleCallback(this, applicationContext))


        intent.getParcelableArrayExtra(ViewRequestsKey)?.forEach {
            pendingRequests.add(it as ViewRequest)
        }

        // Reversing makes the last array element show first: [A, B, C] becomes [C, B, A], so C,
        // then B, then A.
        pendingRequests.reverse()
        currentRequest = pendingRequests.removeFirstOrNull()
        currentRequest?.let {
            showRequest(it)
        } ?: run {
            closeCallback = FinishWithResult(this, mapOf())
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Without finish, any pending callback is replaced by a success result with an empty map,
        // ignoredRequests and exposureLog.
        if (finished == false) {
            closeCallback = {
                ViewUI.viewResult(
                    applicationContext,
                    Result.successResult,
                    mapOf(),
                    ignoredRequests,
                    exposureLog,
                )
            }
        }

        closeCallback?.let {
            closeCallback = null
            it()
        }
    }

    override fun onResume() {
        super.onResume()

        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            onSystemUiVisibilityChanged(this, visibility)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            hideSystemUi()
        }
    }

    private fun hideSystemUi() {
        window.decorView.apply {
            post {
                applyImmersiveFlags(this)
            }
        }
    }

    private fun showRequest(request: ViewRequest) {

        // Example: shown at 10000 ms and closed at 13500 ms, the request is logged with
        // exposureTimeMillis 3500.
        exposureStartMillis = SystemClock.elapsedRealtime()
        supportFragmentManager.beginTransaction().apply {
            add(R.id.frame, ViewFragment().apply {
                url = request.url
                config = request.viewConfiguration
                headers = request.headers
                cookies = request.cookies
                // isSuccess only decides whether the request joins ignoredRequests. Exposure is
                // logged and the queue advances either way, and the last request's userInfo
                // becomes the result.
                closeListener = { isSuccess, userInfo ->
                    if (isSuccess) {
                        if (
                            request.viewConfiguration.bottomCloseButtonType == BottomCloseButtonType.Text
                            || request.viewConfiguration.bottomCloseButtonType == BottomCloseButtonType.DoNotShowNeverText
                        ) {
                            ignoredRequests.add(request)
                        }
                    }
                    val sequence = request.sequence
                    val exposureTime = SystemClock.elapsedRealtime() - exposureStartMillis
                    exposureLog.put(JSONObject().apply {
                        putIgnoreException("sequence", sequence ?: 0)
                        putIgnoreException("exposureTimeMillis", exposureTime)
                    })

                    currentRequest = pendingRequests.removeFirstOrNull()
                    currentRequest?.let {
                        if (supportFragmentManager.isStateSaved == false) {
                            supportFragmentManager.popBackStack()
                        }
                        showRequest(it)
                    } ?: run {
                        closeCallback = FinishWithResult(this@ViewActivity, userInfo)
                        finish()
                    }
                }
            }, "ViewFragment:${request.sequence}")
            addToBackStack(null)

            commit()
        }
    }
}
