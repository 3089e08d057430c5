/*
 * Opens URL-based views (community, coupon, customer support, news, popups or a caller-built
 * request) and hands each view's outcome back to the caller's listener. The community, coupon,
 * customerSupport and load entry points trace the call and store a wrapping callback in the shared
 * resultCallback. They then start ViewActivity with an array of ViewRequest under the
 * "viewRequests" extra. News and popup instead pass their wrapper to a fetch callback. Given a
 * finished view's result, viewResult records the requests the user chose to hide, clears
 * resultCallback and invokes it once; the wrapper logs a LogEvent and posts the listener call to
 * the UI thread, while filter reads the hide records back so hidden requests are dropped until
 * their date passes.
 */
package com.fenvozo.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.fenvozo.auth.Auth
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.base.sharedPrefrences.get
import com.fenvozo.base.sharedPrefrences.put
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import java.util.Calendar
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

object ViewUI {

    /**
     * One-shot slot for the wrapper of the most recently opened view. viewResult clears it before
     * calling it, so a result is delivered at most once, and any later open overwrites an earlier
     * wrapper that has not yet reported.
     */
    internal var resultCallback: ((Result, Map<String, String>, JSONArray) -> Unit)? = null
    internal var viewUIResourceMap: Map<String, String> = emptyMap()

    /**
     * Shared by both Activity-based community entry points. The callback is stored before the
     * activity starts, so it is in place before any result can arrive, and a null url falls back
     * to View.getCommunityUrl().
     */
    private fun openView(
        activity: Activity,
        url: String?,
        callback: (Result, Map<String, String>, JSONArray) -> Unit
    ) {
        resultCallback = callback
        val intent = Intent(activity.applicationContext, ViewActivity::class.java)
        // With no stored "community_view_config", the view opens full screen and not as a bottom
        // sheet.
        val config = Utils.getViewConfiguration("community_view_config")
            ?: ViewConfiguration(isBottomSheetView = false, isFullScreen = true)
        intent.putExtra(
            "viewRequests",
            arrayOf(ViewRequest(url ?: View.getCommunityUrl(), viewConfiguration = config))
        )
        activity.startActivity(intent)
    }

    // Keeps only the requests the current user has not hidden as of today
    internal fun filter(context: Context, viewRequestList: List<ViewRequest>): List<ViewRequest> {
        // Local midnight of the current day, so hide dates are compared as whole calendar days in
        // the device time zone.
        val today = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // Keys have the form "userId:sequence", so each user keeps separate hide records; without
        // an access token the id part becomes the text "null".
        val userId = Auth.getAccessToken()?.user?.userId
        val sharedPreferences = context.getSharedPreferences("com.fenvozo.view", Context.MODE_PRIVATE)
        // A request with no stored record is always kept.
        return viewRequestList.filter { viewRequest ->
            val disallowedTime = sharedPreferences.get(context, "${userId}:${viewRequest.sequence}", null)
                ?: return@filter true
            try {
                // Worked example: a stored value of midnight on day D+2 keeps the request filtered
                // out through D+2 and lets it back in from D+3, because today must be strictly
                // later; a stored 0 filters it out on every day.
                val time = disallowedTime.toLong()
                time != 0L && today > time
            } catch (e: NumberFormatException) {
                Logger.trace(LogLevel.ERROR, "ViewUI.filter", exception = e)
                true
            }
        }
    }

    // A popup without a location is shown automatically
    internal fun isAutoPopup(location: Int?): Boolean = location == null

    /**
     * Takes a finished view's result along with the requests the user chose to ignore. It first
     * writes their hide records, which filter reads on later calls, and only then delivers the
     * result to the pending callback.
     */
    internal fun viewResult(
        context: Context,
        result: Result,
        userInfo: Map<String, String>,
        ignoredViewRequestList: List<ViewRequest>,
        viewLogs: JSONArray
    ) {
        Logger.trace(
            name = "ViewUI.viewResult",
            data = mapOf("result" to result.toJSONObject(), "user_info" to userInfo),
        )
        if (ignoredViewRequestList.isNotEmpty()) {
            val userId = Auth.getAccessToken()?.user?.userId
            val sharedPreferences =
                context.getSharedPreferences("com.fenvozo.view", Context.MODE_PRIVATE)
            ignoredViewRequestList.forEach { viewRequest ->
                val disallowedDay = viewRequest.viewConfiguration.disallowedDay ?: -1
                // 0 keeps the view hidden with no end date
                val disallowedTime = if (disallowedDay > 0) {
                    // Stores midnight of the last hidden day. With disallowedDay 3 on day D this
                    // is D+2; with 1 it is today, so the view comes back tomorrow.
                    Calendar.getInstance().apply {
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                        add(Calendar.DATE, disallowedDay - 1)
                    }.timeInMillis
                } else {
                    0L
                }
                // A request without a sequence has no key, so nothing is recorded and filter can
                // never hide it.
                viewRequest.sequence?.let { sequence ->
                    sharedPreferences.put(context, "${userId}:${sequence}", "$disallowedTime")
                }
            }
        }
        // The field is cleared before the call, so a repeated viewResult call does not reach the
        // callback again.
        resultCallback?.let {
            resultCallback = null
            // If ViewFragment recorded a "userAction", it is copied into the result's userInfo
            // under the same key, and the shared map is reset so it is not attached to a later
            // result; otherwise the original result is passed on unchanged.
            val newResult = ViewFragment.userAction["userAction"]?.let { action ->
                ViewFragment.userAction = emptyMap()
                result.copy(
                    userInfo = (result.userInfo ?: emptyMap()).toMutableMap()
                        .also { map -> map["userAction"] = action }
                )
            }
            newResult?.let { safeNewResult ->
                it(safeNewResult, userInfo, viewLogs)
            } ?: it(result, userInfo, viewLogs)
        }
    }

    /**
     * Shows the community page inside the host activity's R.id.frame container instead of
     * ViewActivity, and does not touch resultCallback. Adding it to the back stack lets Back pop
     * it, and the tag includes url.hashCode() so each URL gets its own tag.
     */
    internal fun community(
        fragment: Fragment,
        url: String,
        listener: ((Result, Map<String, String>) -> Unit)?
    ) {
        val viewFragment = ViewFragment()
        viewFragment.url = url
        viewFragment.config = Utils.getViewConfiguration("community_view_config")
            ?: ViewConfiguration(isBottomSheetView = false, isFullScreen = true)
        viewFragment.closeListener = FragmentCloseListener(fragment, listener)
        fragment.requireActivity().supportFragmentManager.beginTransaction()
            .add(R.id.frame, viewFragment, "ViewFragment:${url.hashCode()}")
            .addToBackStack(null)
            .commit()
    }

    /**
     * Loads the Community view
     * @param activity - The activity
     * @param listener - The callback
     */
    @JvmStatic
    fun community(
        activity: Activity,
        url: String?,
        listener: (Result, Map<String, String>) -> Unit
    ) {
        Logger.trace(
            LogLevel.INFO,
            "ViewUI.community",
            logTagList(LogTag.CALL),
            mapOf("activity" to activity, "url" to url)
        )
        // The wrapper logs the event with the url, traces the result and then posts the listener
        // call to the UI thread through CommunityUrlResultTask.
        openView(activity, url) { result, userInfo, viewLogs ->
            logViewEvent(activity.applicationContext, "ViewUI.community", result, viewLogs, url = url)
            Logger.trace(
                LogLevel.INFO,
                "ViewUI.community",
                logTagList(LogTag.CALLBACK),
                mapOf("result" to result.toJSONObject(), "user_info" to userInfo)
            )
            ThreadHelper.runOnUiThread(CommunityUrlResultTask(listener, result, userInfo))
        }
    }

    /**
     * Loads the Community view
     * @param activity - The activity
     * @param listener - The callback
     */
    @JvmStatic
    fun community(activity: Activity, listener: (Result, Map<String, String>) -> Unit) {
        Logger.trace(
            LogLevel.INFO,
            "ViewUI.community",
            logTagList(LogTag.CALL),
            mapOf("activity" to activity)
        )
        // Passing null makes openView use the default community URL.
        openView(activity, null) { result, userInfo, viewLogs ->
            Logger.trace(
                LogLevel.INFO,
                "ViewUI.community",
                logTagList(LogTag.CALLBACK),
                mapOf("result" to result.toJSONObject(), "user_info" to userInfo)
            )
            logViewEvent(activity.applicationContext, "ViewUI.community", result, viewLogs)
            ThreadHelper.runOnUiThread(CommunityResultTask(listener, result, userInfo))
        }
    }

    /**
     * Coupon view Invoker
     */
    @JvmStatic
    fun coupon(activity: Activity, listener: (Result, Map<String, String>) -> Unit) {
        Logger.trace(
            LogLevel.INFO,
            "ViewUI.coupon",
            logTagList(LogTag.CALL),
            mapOf("activity" to activity)
        )
        // Set before startActivity, for the same reason as in openView.
        resultCallback = { result: Result, userInfo: Map<String, String>, viewLogs: JSONArray ->
            Logger.trace(
                LogLevel.INFO,
                "ViewUI.coupon",
                logTagList(LogTag.CALLBACK),
                mapOf("result" to result.toJSONObject(), "user_info" to userInfo)
            )
            logViewEvent(activity.applicationContext, "ViewUI.coupon", result, viewLogs)
            ThreadHelper.runOnUiThread(CouponResultTask(listener, result, userInfo))
        }
        val intent = Intent(activity.applicationContext, ViewActivity::class.java)
        // Coupon requests fall back to a default ViewConfiguration and carry headers built by
        // View.makeCouponHeaders.
        val config = Utils.getViewConfiguration("coupon_view_config") ?: ViewConfiguration()
        val headers = View.makeCouponHeaders(activity.applicationContext)
        val viewRequests = arrayOf(ViewRequest(url = View.getCouponUrl(), viewConfiguration = config, headers = headers))
        intent.putExtra("viewRequests", viewRequests)
        activity.startActivity(intent)
    }

    /**
     * Customer support view invoker
     */
    @JvmStatic
    fun customerSupport(activity: Activity, listener: (Result, Map<String, String>) -> Unit) {
        Logger.trace(
            LogLevel.INFO,
            "ViewUI.customerSupport",
            logTagList(LogTag.CALL),
            mapOf("activity" to activity)
        )
        resultCallback = { result: Result, userInfo: Map<String, String>, viewLogs: JSONArray ->
            Logger.trace(
                LogLevel.INFO,
                "ViewUI.customerSupport",
                logTagList(LogTag.CALLBACK),
                mapOf("result" to result.toJSONObject(), "user_info" to userInfo)
            )
            logViewEvent(activity.applicationContext, "ViewUI.customerSupport", result, viewLogs)
            ThreadHelper.runOnUiThread(SupportResultTask(listener, result, userInfo))
        }
        val intent = Intent(activity.applicationContext, ViewActivity::class.java)
        val config = Utils.getViewConfiguration("customer_support_view_config")
            ?: ViewConfiguration()
        // The customer support URL is built from the application context.
        val viewRequests = arrayOf(ViewRequest(View.getCustomerSupportUrl(activity.applicationContext), viewConfiguration = config))
        intent.putExtra("viewRequests", viewRequests)
        activity.startActivity(intent)
    }

    /**
     * Invoke the view to load
     *
     * @param activity - The activity
     * @param viewRequest - Request to Load a view
     * @param listener - callback
     */
    @JvmStatic
    fun load(
        activity: Activity,
        viewRequest: ViewRequest,
        listener: (Result, Map<String, String>) -> Unit
    ) {
        Logger.trace(
            LogLevel.INFO,
            "ViewUI.load",
            logTagList(LogTag.CALL),
            mapOf("activity" to activity, "view_request" to viewRequest.toJSONObject())
        )
        // The caller's request is sent unchanged, with no stored configuration applied, and it is
        // added to the logged event.
        resultCallback = { result: Result, userInfo: Map<String, String>, viewLogs: JSONArray ->
            Logger.trace(
                LogLevel.INFO,
                "ViewUI.load",
                logTagList(LogTag.CALLBACK),
                mapOf("result" to result.toJSONObject(), "user_info" to userInfo)
            )
            logViewEvent(activity.applicationContext, "ViewUI.load", result, viewLogs, viewRequest = viewRequest)
            ThreadHelper.runOnUiThread(LoadResultTask(listener, result, userInfo))
        }
        val intent = Intent(activity.applicationContext, ViewActivity::class.java)
        val viewRequests = arrayOf(viewRequest)
        intent.putExtra("viewRequests", viewRequests)
        activity.startActivity(intent)
    }

    /**
     * Checks if news to be displayed and log the response
     *
     * @param activity - The activity
     * @param listener - callback
     */
    @JvmStatic
    fun news(activity: Activity, listener: (Result, Map<String, String>) -> Unit) {
        Logger.trace(
            LogLevel.INFO,
            "ViewUI.news",
            logTagList(LogTag.CALL),
            mapOf("activity" to activity)
        )
        // No ViewActivity is started here and resultCallback is not set. The wrapper goes to
        // NewsFetchCallback, which is handed to View.fetchNews.
        View.fetchNews(
            activity.applicationContext,
            NewsFetchCallback(activity, { result: Result, userInfo: Map<String, String>, viewLogs: JSONArray ->
                logViewEvent(activity.applicationContext, "ViewUI.news", result, viewLogs)
                Logger.trace(
                    LogLevel.INFO,
                    "ViewUI.news",
                    logTagList(LogTag.CALLBACK),
                    mapOf("result" to result.toJSONObject(), "user_info" to userInfo)
                )
                ThreadHelper.runOnUiThread(NewsResultTask(listener, result, userInfo))
            })
        )
    }

    /**
     * Checks if Popup to be displayed and log the response
     *
     * @param activity - The activity
     * @param location - The location, Can be null
     * @param listener - Callback
     */
    @JvmStatic
    fun popup(
        activity: Activity,
        location: Int? = null,
        listener: (Result, Map<String, String>) -> Unit
    ) {
        Logger.trace(
            LogLevel.INFO,
            "ViewUI.popup",
            logTagList(LogTag.CALL),
            mapOf("activity" to activity, "location" to location)
        )
        // location goes both to the fetch and to PopupFetchCallback, and it is added to the logged
        // event when non-null.
        View.fetchPopup(
            activity.applicationContext,
            location,
            PopupFetchCallback(activity, location, { result: Result, userInfo: Map<String, String>, viewLogs: JSONArray ->
                logViewEvent(activity.applicationContext, "ViewUI.popup", result, viewLogs, location = location)
                Logger.trace(
                    LogLevel.INFO,
                    "ViewUI.popup",
                    logTagList(LogTag.CALLBACK),
                    mapOf("result" to result.toJSONObject(), "user_info" to userInfo)
                )
                ThreadHelper.runOnUiThread(PopupResultTask(listener, result, userInfo))
            })
        )
    }

    /**
     * Checks if Popup to be displayed and log the response
     *
     * @param activity - The activity
     * @param listener - Callback
     */
    @JvmStatic
    fun popup(activity: Activity, listener: (Result, Map<String, String>) -> Unit) =
        popup(activity, null, listener)

    /**
     * An activity result that the host received for the view's request code (7585). The views
     * report through their listeners when ViewActivity closes, and nothing here starts an activity
     * for a result, so the call is only traced.
     */
    @JvmStatic
    fun handleIntent(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.trace(
            LogLevel.INFO,
            "ViewUI.handleIntent",
            logTagList(LogTag.CALL),
            mapOf("request_code" to requestCode, "result_code" to resultCode, "intent" to data)
        )
    }

    /**
     * Builds the parameters of a LogEvent with isCustomAction false. "result" and "views" are
     * always put, while "location", "url" and "view_request" appear only when given, so each entry
     * point adds just the context it has.
     */
    private fun logViewEvent(
        context: Context,
        name: String,
        result: Result,
        viewLogs: JSONArray,
        location: Int? = null,
        url: String? = null,
        viewRequest: ViewRequest? = null
    ) = Log.add(context, LogEvent(name, parameters = JSONObject().apply {
        putIgnoreException(this, "result", result.toJSONObject())
        putIgnoreException(this, "views", viewLogs)
        location?.let { location -> putIgnoreException(this, "location", location) }
        url?.let { url -> putIgnoreException(this, "url", url) }
        viewRequest?.let { viewRequest -> putIgnoreException(this, "view_request", viewRequest.toJSONObject()) }
    }, isCustomAction = false))

}
