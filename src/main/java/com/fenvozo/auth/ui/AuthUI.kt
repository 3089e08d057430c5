/*
 * Runs the account screens (login, link, account and device management, identity verification,
 * withdrawal) and hands each outcome back to the caller. Each public entry point wraps the
 * caller's listener in a callback that traces the call, records a log event, turns any canceled
 * result into Result.canceledResult and calls the listener on the UI thread. The Activity variants
 * store that wrapper in a listener field before starting AuthUIActivity with a "type" extra. The
 * matching internal callback later reads the field, clears it and invokes it once, so a second
 * call made before the first completes replaces the pending listener. The Fragment variants hand
 * the wrapper straight to a fragment that replaces the caller's container.
 */
package com.fenvozo.auth.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.fenvozo.auth.AccessToken
import com.fenvozo.auth.Auth
import com.fenvozo.auth.Provider
import com.fenvozo.auth.User
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.email.JavaScriptInterface
import com.fenvozo.auth.ui.email.WebViewFragment
import com.fenvozo.auth.ui.guid.ManageDevicesFragment
import com.fenvozo.auth.ui.termsofservice.TermsOfServiceUI
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Authentication UI.
 *
 * Note that [login], [link], [manageAccount], [manageDevices], [verifyIdentification] and [withdraw]
 * called with an Activity create a new Activity ([com.fenvozo.auth.ui.AuthUIActivity]).
 * The [Result] value returns through a listener.
 */
object AuthUI {
    /**
     * Prefix shared by every trace name and log event module built in this object, e.g.
     * "AuthUI.login".
     */
    @Suppress("MemberVisibilityCanBePrivate")
    const val MODULE_NAME = "AuthUI"

    /**
     * The providers shown on the UI, in the order they were set.
     */
    private var providerList: List<Provider> = listOf()

    // Resource values applied to the UI; empty until set.
    @Suppress("PrivatePropertyName")
    internal var authUIResourceMap: Map<String, String> = emptyMap()

    /**
     * Returns whatever setProviders last stored, or an empty list if it was never called.
     */
    @JvmStatic
    fun getProviders(): List<Provider> {
        return providerList
    }

    /**
     * Guests get the guest label. Otherwise the first provider user marked main picks the label:
     * an email account whose address lacks "@" gets an empty label, and any other name is
     * lowercased into a resource key, e.g. name "Abc" looks up
     * "stove_auth_ui_manage_account_abc_number". An empty string is also returned when there is no
     * main provider user or the lookup gives null.
     */
    internal fun getManageAccountLabel(context: Context, user: User): String? {
        if (user.isGuest) {
            return Utils.getString(context, "stove_auth_ui_manage_account_guest_number")
        } else {
            val main = user.providerUsers.firstOrNull { it.isMain }
            if (main != null) {
                // The empty label covers an email-type account whose email is null-safe checked
                // and found without "@"; a null email makes the check fail, so it falls through to
                // the name lookup.
                val label =
                    if (main.isEmailAccount() && main.email?.contains("@") == false) {
                        ""
                    } else {
                        var name = main.getName()
                        // Locale.ROOT keeps the resource key independent of the device language,
                        // since locale-sensitive lowercasing can change letters such as "I".
                        name = name.lowercase(Locale.ROOT)
                        Utils.getString(context, "stove_auth_ui_manage_account_${name}_number")
                    }
                if (label != null) {
                    return label
                }
            }
            // Reached when no provider user is main or the resource lookup returned null.
            return ""
        }
    }

    /**
     * Builds the account screen model in three cases: no user (member number 0, shown as guest), a
     * guest user, and a regular user split on whether an email-type provider is linked.
     */
    internal fun getManageAccountData(context: Context, user: User?): ManageAccountData {
        if (user == null) {
            return ManageAccountData(
                memberNumber = 0L,
                isGuest = true,
                type = Utils.getString(context, "stove_auth_ui_manage_account_guest_number")
            )
        } else if (user.isGuest) {
            // Defaults to true. It stays true when the config is empty, or when parsing or reading
            // the key throws JSONException before the assignment runs. For example,
            // {"enable_link_account":false} yields false, while "{}" throws on getBoolean and
            // leaves true.
            var enableLinkAccount = true
            try {
                val manageAccountConfig = Constants.get("manage_account_config", "")
                if (manageAccountConfig.isNotEmpty()) {
                    val jsonObject = JSONObject(manageAccountConfig)
                    enableLinkAccount = jsonObject.getBoolean("enable_link_account")
                }
            } catch (ignored: JSONException) {
            }
            return ManageAccountData(
                memberNumber = user.memberNumber,
                isGuest = true,
                enableLinkAccount = enableLinkAccount,
                type = getManageAccountLabel(context, user)
            )
        } else {
            // Matches on provider type rather than isMain, so an email login that is only linked
            // still fills the email fields. enableLinkAccount is true when at least one provider
            // user is not main, e.g. a main account plus one linked account gives true and a lone
            // main account gives false.
            val main = user.providerUsers.firstOrNull { it.type == PROVIDER_TYPE_EMAIL }
            return if (main != null) ManageAccountData(
                memberNumber = user.memberNumber,
                isGuest = false,
                isEmailAccount = true,
                isVerified = main.verifiedEmail ?: false,
                email = main.email,
                enableLinkAccount = user.providerUsers.any { !it.isMain },
                type = getManageAccountLabel(context, user)
            ) else ManageAccountData(
                memberNumber = user.memberNumber,
                isGuest = false,
                isEmailAccount = false,
                enableLinkAccount = user.providerUsers.any { !it.isMain },
                type = getManageAccountLabel(context, user)
            )
        }
    }

    /**
     * One private preferences file backs putSharedPreferencesData and the view-date check in
     * enableTransferXAccountWebView.
     */
    internal fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("com.fenvozo.auth.ui", Context.MODE_PRIVATE)
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * an immediate read sees the new value.
     */
    internal fun putSharedPreferencesData(context: Context, key: String, value: Long) {
        getSharedPreferences(context).edit().putLong(key, value).apply()
    }

    //
    // Exported Listeners
    //
    internal var loginListener: ((Result, accessToken: AccessToken?) -> Unit)? = null
    /**
     * Each listener field holds the pending wrapper for one Activity-based flow. It is set before
     * AuthUIActivity starts and is cleared by its internal callback before the wrapper runs, so
     * the wrapper fires at most once per assignment.
     */
    internal var linkListener: ((Result, providerCode: String?) -> Unit)? = null
    internal var manageAccountListener: ((Result) -> Unit)? = null
    internal var manageDevicesListener: ((Result) -> Unit)? = null
    internal var verifyIdentificationListener: ((Result, state: String?) -> Unit)? = null
    internal var withdrawListener: ((Result) -> Unit)? = null
    /**
     * Set by handleTwitterLogin just before the transfer web page opens and consumed once by
     * switchXAccountCallback.
     */
    internal var xAccountTransferCallback: SwitchXAccountCallback? = null

    //
    // Exported Constants
    //

    /**
     * User action values for account withdrawal and sanction.
     */
    @JvmStatic
    val Withdrawal: Map<String, String> = mapOf("userAction" to "withdraw")

    @JvmStatic
    val Sanctioned: Map<String, String> = mapOf("userAction" to "sanction")

    /**
     * [login] or [link] returns the user log in/link provider code of the authentication type.
     *
     * @see [login]
     * @see [link]
     */
    const val PROVIDER_CODE_EMAIL = "SM"

    /**
     * [login] or [link] returns the user log in/link provider code of the authentication type.
     *
     * @see [login]
     * @see [link]
     */
    const val PROVIDER_CODE_FACEBOOK = "FB"

    /**
     * [login] or [link] returns the user log in/link provider code of the authentication type.
     *
     * @see [login]
     * @see [link]
     */
    const val PROVIDER_CODE_GOOGLE = "GP"

    /**
     * [login] or [link] returns the user log in/link provider code of the authentication type.
     *
     * @see [login]
     * @see [link]
     */
    const val PROVIDER_CODE_APPLE = "APPLE"

    /**
     * [login] or [link] returns the user log in/link provider code of the authentication type.
     *
     * @see [login]
     * @see [link]
     */
    const val PROVIDER_CODE_X = "TW"

    /**
     * [login] or [link] returns the user log in/link provider code of the authentication type.
     *
     * @see [login]
     * @see [link]
     */
    const val PROVIDER_CODE_NAVER = "NAVER"

    /**
     * [login] or [link] returns the user log in/link provider code of the authentication type.
     *
     * @see [login]
     * @see [link]
     */
    const val PROVIDER_CODE_LINE = "LINE"

    /** @suppress */
    const val PROVIDER_TYPE_STOVEAPP = 100

    /** @suppress */
    const val PROVIDER_TYPE_EMAIL = 1

    /** @suppress */
    const val PROVIDER_TYPE_FACEBOOK = 2

    /** @suppress */
    const val PROVIDER_TYPE_X = 3

    /** @suppress */
    const val PROVIDER_TYPE_NAVER = 6

    /** @suppress */
    const val PROVIDER_TYPE_LINE = 13

    /** @suppress */
    const val PROVIDER_TYPE_GUEST = 0

    /** @suppress */
    const val PROVIDER_TYPE_GOOGLE = 9

    /** @suppress */
    const val PROVIDER_TYPE_APPLE = 12

    //
    // Exported Methods
    //

    /**
     * Add log event.
     */
    private fun addLogEvent(context: Context, module: String, result: Result, provider: String?) {
        // The provider key is written only when a provider code exists, so a link that finishes
        // without one logs just the result.
        val data = JSONObject()
        data.putIgnoreException("result", result.toJSONObject())
        if (null != provider) {
            data.putIgnoreException("provider", provider)
        }
        Log.add(
            context, LogEvent(
                module,
                parameters = data
            )
        )
    }

    /**
     * Add log event.
     */
    private fun addLogEvent(context: Context, module: String, result: Result) {
        // Same event shape as the overload above, without a provider entry.
        val data = JSONObject()
        data.putIgnoreException("result", result.toJSONObject())
        Log.add(
            context, LogEvent(
                module,
                parameters = data
            )
        )
    }

    /**
     * False when there is no access token or the flag is absent.
     */
    internal fun verifiedDevice(): Boolean {
        return Auth.getAccessToken()?.user?.verifiedDevice ?: run { false }
    }

    /**
     * Returns true unless the policy is on and the first email-account provider user has an
     * address with "@" that is not marked verified. A null verifiedEmail counts as unverified. No
     * token, no email provider, or an address without "@" all count as verified.
     */
    internal fun verifiedEmail(): Boolean {
        // The default true means a missing policy setting still enforces verification.
        if (!Constants.get("email_verification_policy", true)) {
            // 이메일 인증을 사용하지 않는 경우 항상 이메일 인증을 완료한 것으로 처리한다.
            return true
        }

        return Auth.getAccessToken()?.user?.providerUsers?.firstOrNull { it.isEmailAccount() }
            ?.let {
                // Only an email address containing "@" needs verification.
                if (it.email?.contains("@") == true) it.verifiedEmail == true else true
            } ?: run {
            true
        }
    }

    /**
     * This is the method for identification.
     * @param [activity] Need the Activity, because you have to move to UI AuthUI
     * @param [compareIdentifier] If you need to compare identifier after identified, this value is true.
     * @param [listener] after finish to identification, what you do again or when you get identification information
     */
    @JvmStatic
    fun verifyIdentification(
        activity: Activity,
        compareIdentifier: Boolean = false,
        listener: (Result, context: String?) -> Unit
    ) {
        // Trace the call before anything else, so it is recorded even if starting the activity
        // fails.
        Logger.trace(
            LogLevel.INFO,
            "$MODULE_NAME.verifyIdentification",
            logTagList(LogTag.CALL),
            mapOf("activity" to activity, "compare_identifier" to compareIdentifier)
        )
        // The wrapper logs the outcome with its state, then delivers both on the UI thread.
        val identificationListener = { result: Result, state: String? ->
            Logger.trace(
                LogLevel.INFO,
                "$MODULE_NAME.verifyIdentification",
                logTagList(LogTag.CALLBACK),
                mapOf("result" to result.toJSONObject(), "state" to state)
            )
            addLogEvent(
                activity.applicationContext,
                "$MODULE_NAME.verifyIdentification",
                result
            )
            ThreadHelper.runOnUiThread {
                // Any canceled result is replaced by the shared canceled result, so callers see
                // one canonical cancel value.
                listener(if (result.isCanceled) Result.canceledResult else result, state)
            }
            Unit
        }
        // Must be stored before startActivity, because the internal verifyIdentification(verified,
        // state) completes through this field.
        verifyIdentificationListener = identificationListener

        val intent = Intent(activity.applicationContext, AuthUIActivity::class.java)
        intent.putExtra("type", "verifyIdentification")
        // Tells AuthUIActivity whether to compare the identifier after verification; defaults to
        // false.
        intent.putExtra("compareIdentifier", compareIdentifier)
        activity.startActivity(intent)
    }

    /**
     * Linking accounts.
     *
     * @param activity Activity.
     * @param listener To receive the linked result, a value of the Result class is passed.
     */
    @JvmStatic
    fun link(activity: Activity, listener: (Result) -> Unit) {
        // Activity-based link: it checks the session first and may finish without showing any UI.
        Logger.trace(
            LogLevel.INFO,
            "$MODULE_NAME.link",
            logTagList(LogTag.CALL),
            mapOf("activity" to activity)
        )
        // The wrapper records the provider code in the log event but passes only the result to the
        // caller's listener.
        val callback = { r: Result, providerCode: String? ->
            addLogEvent(
                activity.applicationContext,
                "$MODULE_NAME.link",
                r,
                providerCode
            )
            Logger.trace(
                LogLevel.INFO, "$MODULE_NAME.link",
                logTagList(LogTag.CALLBACK),
                mapOf("result" to r.toJSONObject(), "provider_code" to providerCode)
            )
            ThreadHelper.runOnUiThread {
                listener(if (r.isCanceled) Result.canceledResult else r)
            }
            Unit
        }
        // Without a session the caller gets the unauthorized error through the same wrapper, so it
        // is still logged and delivered on the UI thread.
        val accessToken = Auth.getAccessToken()
        if (accessToken == null) {
            callback(Auth.unauthorizedErrorResult, null)
            return
        }
        // Without GUID, only a guest account has anything to link.
        if (!Constants.enableGUID && !accessToken.user.isGuest) {
            // Reports success with no provider code and opens no screen.
            callback(Result.successResult, null)
            return
        }
        // Stored before the activity starts so that linkCallback can find it.
        linkListener = callback
        val intent = Intent(activity.applicationContext, AuthUIActivity::class.java)
        intent.putExtra("type", "link")
        activity.startActivity(intent)
    }

    /**
     * Login.
     *
     * @param activity Activity.
     * @param listener To receive the logged in result, a value of the Result class is passed.
     *               If the result value is [Result.isSuccess] value is true and login succeeds,
     *               the value of [AccessToken] class is passed as a parameter.
     */
    @JvmStatic
    fun login(activity: Activity, listener: (Result, accessToken: AccessToken?) -> Unit) {
        // Login does not start AuthUIActivity itself; the wrapper is handed to LoginTaskRunnable.
        Logger.trace(
            LogLevel.INFO,
            "$MODULE_NAME.login",
            logTagList(LogTag.CALL),
            mapOf("activity" to activity)
        )
        // Logs the token as JSON alongside the result; a null token is logged as null.
        val callback = { r: Result, accessToken: AccessToken? ->
            addLogEvent(
                activity.applicationContext,
                "$MODULE_NAME.login",
                r
            )
            Logger.trace(
                LogLevel.INFO, "$MODULE_NAME.login",
                logTagList(LogTag.CALLBACK),
                mapOf("result" to r.toJSONObject(), "access_token" to accessToken?.toJSONObject())
            )
            ThreadHelper.runOnUiThread {
                listener(if (r.isCanceled) Result.canceledResult else r, accessToken)
            }
            Unit
        }

        // The token is read on the default thread. An existing session is refreshed and completes
        // with the refreshed token (or the refresh's error), and no UI is shown.
        ThreadHelper.runOnDefaultThread(LoginTaskRunnable(activity, callback))
    }

    /**
     * Manage account.
     *
     * @param activity Activity.
     * @param listener To receive the managed account result, a value of the Result class is passed.
     */
    @JvmStatic
    fun manageAccount(activity: Activity, listener: (Result) -> Unit) {
        // Account management requires a session and otherwise ends at once with the unauthorized
        // error.
        Logger.trace(
            LogLevel.INFO,
            "$MODULE_NAME.manageAccount",
            logTagList(LogTag.CALL),
            mapOf("activity" to activity)
        )
        val accountListener = { r: Result ->
            addLogEvent(
                activity.applicationContext,
                "$MODULE_NAME.manageAccount",
                r
            )
            Logger.trace(
                LogLevel.INFO, "$MODULE_NAME.manageAccount",
                logTagList(LogTag.CALLBACK),
                mapOf("result" to r.toJSONObject())
            )
            ThreadHelper.runOnUiThread {
                listener(if (r.isCanceled) Result.canceledResult else r)
            }
            Unit
        }
        // No screen is shown without a token; the error still goes through the wrapper.
        if (Auth.getAccessToken() == null) {
            accountListener(Auth.unauthorizedErrorResult)
        } else {
            // AuthUIActivity 시작
            manageAccountListener = accountListener
            val intent = Intent(activity.applicationContext, AuthUIActivity::class.java)
            intent.putExtra("type", "manageAccount")
            activity.startActivity(intent)
        }
    }

    /**
     * 등록된 디바이스를 관리한다.
     *
     * @param activity Activity.
     * @param listener Receives the result.
     */
    @JvmStatic
    fun manageDevices(activity: Activity, listener: (Result) -> Unit) {
        // Device management starts the activity whatever the token state, unlike manageAccount.
        Logger.trace(
            LogLevel.INFO,
            "$MODULE_NAME.manageDevices",
            logTagList(LogTag.CALL),
            mapOf("activity" to activity)
        )
        val callback = { r: Result ->
            addLogEvent(
                activity.applicationContext,
                "$MODULE_NAME.manageDevices",
                r
            )
            Logger.trace(
                LogLevel.INFO,
                "$MODULE_NAME.manageDevices",
                logTagList(LogTag.CALLBACK),
                mapOf("result" to r.toJSONObject())
            )
            ThreadHelper.runOnUiThread {
                listener(if (r.isCanceled) Result.canceledResult else r)
            }
            Unit
        }
        // Completed by manageDevicesCallback, which also attaches the fragment's userAction.
        manageDevicesListener = callback
        // AuthUIActivity 시작
        val intent = Intent(activity.applicationContext, AuthUIActivity::class.java)
        intent.putExtra("type", "manageDevices")
        activity.startActivity(intent)
    }

    /**
     * Sets the provider of the UI.
     *
     * @param context Context.
     * @param providers Set the provider of the UI.
     *                  The order of the set provider codes is not changed.
     * @see getProviders
     */
    @JvmStatic
    fun setProviders(context: Context, providers: List<Provider>) {
        // Stored in the order given. getProviders returns this value.
        providerList = providers
        // Only the provider codes, in list order, go into the log event.
        val providerCodes = JSONArray(providers.map { it.providerCode })
        val data = JSONObject()
        data.putIgnoreException("providers", providerCodes)
        Log.add(
            context, LogEvent(
                "$MODULE_NAME.providers",
                parameters = data
            )
        )
        // The trace carries a second JSONArray built from the same codes.
        Logger.trace(
            LogLevel.INFO,
            "$MODULE_NAME.setProviders",
            data = mapOf("context" to context, "providers" to JSONArray(providers.map { it.providerCode }))
        )
    }

    /**
     * Show withdraw page.
     *
     * @param activity Activity.
     * @param listener To receive the withdraw result, a value of the Result class is passed.
     */
    @JvmStatic
    fun withdraw(activity: Activity, listener: (Result) -> Unit) {
        // Activity-based withdrawal; it is completed through withDrawCallback.
        Logger.trace(
            LogLevel.INFO,
            "$MODULE_NAME.withdraw",
            logTagList(LogTag.CALL),
            mapOf("activity" to activity)
        )
        val withdrawListener = { r: Result ->
            addLogEvent(
                activity.applicationContext,
                "$MODULE_NAME.withdraw",
                r
            )
            Logger.trace(
                LogLevel.INFO, "$MODULE_NAME.withdraw",
                logTagList(LogTag.CALLBACK),
                mapOf("result" to r.toJSONObject())
            )
            ThreadHelper.runOnUiThread {
                listener(if (r.isCanceled) Result.canceledResult else r)
            }
            Unit
        }
        // The AuthUI qualifier is needed because the local val of the same name shadows the
        // property; without it the assignment would target the local.
        AuthUI.withdrawListener = withdrawListener
        val intent = Intent(activity.applicationContext, AuthUIActivity::class.java)
        intent.putExtra("type", "withdraw")
        activity.startActivity(intent)
    }

    //
    // Internal Methods
    //

    // -1 disables the transfer page; otherwise the value is the number of days before it is shown again.
    internal fun enableTransferXAccountWebView(context: Context): Boolean {
        // The interval defaults to 0, which lets the page show on every call. A value of -1
        // disables it.
        val interval = Constants.get("enable_transfer_x_account", 0)
        if (interval == -1) {
            return false
        }
        // A value never stored reads as 0L, i.e. the epoch, which lands in an earlier year and
        // goes through the cross-year branch.
        val lastViewTime = getSharedPreferences(context).getLong("xLoginTransferLastViewDate", 0L)

        // A stored -1 skips the day check and the page is shown.
        if (lastViewTime != -1L) {
            val lastViewDate = Calendar.getInstance()
            lastViewDate.time = Date(lastViewTime)
            val targetDate = Calendar.getInstance()
            val lastViewDay = lastViewDate[Calendar.DAY_OF_YEAR]
            val targetDay = targetDate[Calendar.DAY_OF_YEAR]
            // Same year: today's day-of-year minus the last one, e.g. day 103 minus day 100 gives
            // 3. Different years: today's day plus the days left in the last view's year, e.g.
            // last view on day 364 of a 365-day year and today on day 2 gives 2 + (365 - 364) = 3.
            val diffDays = if (targetDate[Calendar.YEAR] - lastViewDate[Calendar.YEAR] == 0) {
                targetDay - lastViewDay
            } else {
                targetDay + (lastViewDate.getActualMaximum(Calendar.DAY_OF_YEAR) - lastViewDay)
            }

            // With interval 7 and 3 days elapsed the page is skipped. With interval 0 the check
            // never blocks, because diffDays is never negative here.
            if (diffDays < interval) {
                return false
            }
        }
        // Calling this also records now as the last view, so it should be called only when the
        // page will actually be shown.
        putSharedPreferencesData(context, "xLoginTransferLastViewDate", System.currentTimeMillis())
        return true
    }

    /**
     * Replaces the container holding the given fragment's view with the device management
     * fragment. The back stack entry lets back navigation return to the caller's fragment.
     */
    internal fun manageDevices(
        fragment: Fragment,
        sessionID: String? = null,
        listener: ((Result) -> Unit)
    ) {
        val fragmentManager = fragment.requireActivity().supportFragmentManager
        val dialog = ManageDevicesFragment().apply {
            this.sessionID = sessionID
            this.listener = { result: Result -> listener(result) }
        }
        // The view's parent must be a ViewGroup with a valid id; the cast throws
        // ClassCastException otherwise. requireView throws if the fragment has no view yet.
        val parent = fragment.requireView().parent
        fragmentManager.beginTransaction()
            .replace((parent as ViewGroup).id, dialog, "ManageDevicesFragment")
            .addToBackStack(null).commit()
    }

    /**
     * Clears the listener first, then takes the static userAction and resets it, so a value is
     * never reused by a later run. The action is passed as the result's userInfo.
     */
    internal fun manageDevicesCallback(result: Result) {
        manageDevicesListener?.run {
            manageDevicesListener = null
            val action = ManageDevicesFragment.userAction
            ManageDevicesFragment.userAction = null
            this((if (result.isCanceled) Result.canceledResult else result).copy(userInfo = action))
        }
    }

    /**
     * Clearing before invoking means a listener that starts a new login from inside the callback
     * keeps its new listener instead of losing it.
     */
    internal fun loginCallback(result: Result, accessToken: AccessToken?) {
        loginListener?.run {
            loginListener = null
            this(if (result.isCanceled) Result.canceledResult else result, accessToken)
        }
    }

    /**
     * Same read-clear-invoke order as loginCallback; the provider code is passed through
     * unchanged.
     */
    internal fun linkCallback(result: Result, providerCode: String?) {
        linkListener?.run {
            linkListener = null
            this(if (result.isCanceled) Result.canceledResult else result, providerCode)
        }
    }

    /**
     * Success only when the page's received data parses to transferXAccount == "success". Anything
     * else cancels. When the host is being destroyed, the cancel carries userInfo all_close =
     * "true"; otherwise the plain canceled result is used.
     */
    internal fun switchXAccountCallback(
        dataMap: Map<String, String>,
        onDestroyCallback: Boolean = false
    ) {
        xAccountTransferCallback?.run {
            xAccountTransferCallback = null
            this(
                if (JavaScriptInterface.getDataMap(dataMap["receivedData"] ?: "")["transferXAccount"] == "success") {
                    Result.successResult
                } else {
                    if (onDestroyCallback) {
                        Result(
                            "com.fenvozo.cancel",
                            10,
                            "Canceled",
                            mapOf("all_close" to "true")
                        )
                    } else {
                        Result.canceledResult
                    }
                }
            )
        }
    }

    /**
     * Completes manageAccount once; later calls find a null listener and do nothing.
     */
    internal fun manageAccountCallback(result: Result) {
        manageAccountListener?.run {
            manageAccountListener = null
            this(if (result.isCanceled) Result.canceledResult else result)
        }
    }

    /**
     * Resets the fragment's static verification flag and state before invoking, so the next run
     * starts clean. A failed verification is reported as canceled, never as an error result.
     */
    internal fun verifyIdentification(verified: Boolean, state: String?) {
        verifyIdentificationListener?.run {
            verifyIdentificationListener = null
            VerifyIdentificationFragment.isIdentityVerified = false
            VerifyIdentificationFragment.state = null
            this(if (verified) Result.successResult else Result.canceledResult, state)
        }
    }

    /**
     * Completes the Activity-based withdraw once, using the same read-clear-invoke order.
     */
    internal fun withDrawCallback(result: Result) {
        withdrawListener?.run {
            withdrawListener = null
            this(if (result.isCanceled) Result.canceledResult else result)
        }
    }

    internal fun startWebView(
        fragmentManager: FragmentManager,
        transactionId: String,
        url: String,
        headers: Map<String, String>? = emptyMap(),
        callback: ((Result, Map<String, String>) -> Unit)?
    ) {
        Logger.trace(
            name = "$MODULE_NAME.startWebView",
            data = mapOf(
                "transaction_id" to transactionId,
                "url" to url,
                "headers" to headers
            )
        )
        // Null headers become an empty map. A null data map from the fragment is passed on as
        // empty, and the callback is optional.
        val fragment = WebViewFragment().apply {
            this.transactionId = transactionId
            this.url = url
            this.headers = headers ?: emptyMap()
            this.listener = { result: Result, dataMap: Map<String, String>? ->
                callback?.invoke(result, dataMap.orEmpty())
            }
        }

        // add rather than replace keeps the current fragment underneath. The back stack entry lets
        // back navigation remove the web view.
        fragmentManager.beginTransaction()
            .add(R.id.frame, fragment, "WebViewFragment").addToBackStack(null).commit()
    }

    /**
     * Resolves the host activity's fragment manager and delegates; requireActivity throws
     * IllegalStateException if the fragment is not attached.
     */
    internal fun startWebView(
        fragment: Fragment,
        transactionId: String,
        url: String,
        headers: Map<String, String>? = emptyMap(),
        callback: ((Result, Map<String, String>) -> Unit)? = null
    ) {
        Logger.trace(
            name = "$MODULE_NAME.startWebView",
            data = mapOf(
                "fragment" to fragment,
                "transaction_id" to transactionId,
                "url" to url,
                "headers" to headers
            )
        )
        val supportFragmentManager = fragment.requireActivity().supportFragmentManager
        startWebView(supportFragmentManager, transactionId, url, headers, callback)
    }

    /**
     * Opens the web page in a new AuthUIActivity instead of a fragment. This is used by the
     * switchXAccount flow.
     */
    internal fun startWebView(
        activity: Activity,
        type: String,
        transactionId: String,
        url: String,
        headers: Map<String, String>? = emptyMap()
    ) {
        Logger.trace(
            name = "$MODULE_NAME.startWebView",
            data = mapOf(
                "activity" to activity,
                "type" to type,
                "transaction_id" to transactionId,
                "url" to url,
                "headers" to headers
            )
        )
        // AuthUIActivity 시작
        val intent = Intent(activity.applicationContext, AuthUIActivity::class.java)
        intent.putExtra("type", type)
        intent.putExtra("transactionId", transactionId)
        intent.putExtra("url", url)
        // Copied into a HashMap because intent extras need a Serializable value and the Map
        // interface is not one.
        intent.putExtra("headers", HashMap<String, String>(headers ?: emptyMap()))
        activity.startActivity(intent)
    }

    /**
     * Shows the withdraw page in place of the given fragment.
     *
     * @param fragment Fragment whose container hosts the withdraw page.
     * @param listener To receive the withdraw result, a value of the Result class is passed.
     */
    @JvmStatic
    fun withdraw(fragment: Fragment, listener: ((Result) -> Unit)) {
        // Fragment variant of withdraw. No listener field is involved: WithdrawFragment calls the
        // wrapper directly.
        Logger.trace(
            LogLevel.INFO,
            "$MODULE_NAME.withdraw",
            logTagList(LogTag.CALL),
            mapOf("fragment" to fragment)
        )

        // The context is taken now, so the wrapper's logging does not depend on the fragment still
        // being attached when the result arrives.
        val context = fragment.requireContext()
        val callback = { r: Result ->
            addLogEvent(
                context,
                "$MODULE_NAME.withdraw",
                r
            )
            Logger.trace(
                LogLevel.INFO, "$MODULE_NAME.withdraw",
                logTagList(LogTag.CALLBACK),
                mapOf("result" to r.toJSONObject())
            )
            ThreadHelper.runOnUiThread {
                listener(if (r.isCanceled) Result.canceledResult else r)
            }
            Unit
        }
        // The withdraw fragment replaces the caller's container, with the same ViewGroup-parent
        // precondition as manageDevices.
        val supportFragmentManager = fragment.requireActivity().supportFragmentManager
        val withdrawFragment = WithdrawFragment().apply {
            this.listener = callback
        }
        val parent = fragment.requireView().parent
        supportFragmentManager.beginTransaction()
            .replace((parent as ViewGroup).id, withdrawFragment, "WithdrawFragment")
            .addToBackStack(null)
            .commit()
    }

    /**
     * Fragment variant of link. Unlike the Activity variant, it does no session check before
     * showing the screen.
     */
    @JvmStatic
    fun link(fragment: Fragment, listener: (Result) -> Unit) {
        Logger.trace(
            LogLevel.INFO,
            "$MODULE_NAME.link",
            logTagList(LogTag.CALL),
            mapOf("fragment" to fragment)
        )
        val context = fragment.requireContext()
        // The trace adds an extra tag naming the fragment listener as the source.
        val callback = { r: Result, providerCode: String? ->
            addLogEvent(
                context,
                "$MODULE_NAME.link",
                r,
                providerCode
            )
            Logger.trace(
                name = "$MODULE_NAME.link",
                tags = logTagList(LogTag.CALLBACK, "linkFragment.listener"),
                data = mapOf("result" to r.toJSONObject(), "provider_code" to providerCode)
            )
            ThreadHelper.runOnUiThread {
                listener(if (r.isCanceled) Result.canceledResult else r)
            }
            Unit
        }
        val supportFragmentManager = fragment.requireActivity().supportFragmentManager

        // With GUID on, the guid package's LinkFragment is used; otherwise this package's. Both
        // take the same tag and container, so back navigation behaves the same.
        if (Constants.enableGUID) {
            val linkFragment =
                com.fenvozo.auth.ui.guid.LinkFragment().apply {
                    this.listener = callback
                }
            val parent = fragment.requireView().parent
            supportFragmentManager.beginTransaction()
                .replace((parent as ViewGroup).id, linkFragment, "LinkFragment")
                .addToBackStack(null).commit()
        } else {
            val linkFragment = LinkFragment().apply {
                this.listener = callback
            }
            val parent = fragment.requireView().parent
            supportFragmentManager.beginTransaction()
                .replace((parent as ViewGroup).id, linkFragment, "LinkFragment")
                .addToBackStack(null).commit()
        }
    }

    /**
     * Fragment variant of manageDevices. It passes no session ID and delivers through the wrapper
     * rather than manageDevicesListener.
     */
    @JvmStatic
    fun manageDevices(fragment: Fragment, listener: (Result) -> Unit) {
        Logger.trace(
            LogLevel.INFO,
            "$MODULE_NAME.manageDevices",
            logTagList(LogTag.CALL),
            mapOf("fragment" to fragment)
        )

        // The context is resolved when the result arrives rather than at call time.
        val callback = { r: Result ->
            addLogEvent(
                fragment.requireContext(),
                "$MODULE_NAME.manageDevices",
                r
            )
            Logger.trace(
                LogLevel.INFO, "$MODULE_NAME.manageDevices",
                logTagList(LogTag.CALLBACK),
                mapOf("result" to r.toJSONObject())
            )
            ThreadHelper.runOnUiThread {
                listener(if (r.isCanceled) Result.canceledResult else r)
            }
            Unit
        }

        manageDevices(fragment, null, callback)
    }

    //
    // Private Methods
    //

    internal fun handlePostLogin(activity: Activity, listener: (Result, AccessToken?) -> Unit) {
        // Post-login work continues in the terms-of-service agreement, with the caller's listener
        // handed to TermsAgreedCallback.
        TermsOfServiceUI.agree(activity, TermsAgreedCallback(activity, listener))
    }

    // Returns true when the logged-in user has a logged-in X account and the X flow took over.
    private fun handleTwitterLogin(
        activity: Activity,
        accessToken: AccessToken?,
        listener: (Result, AccessToken?) -> Unit
    ): Boolean {
        // The same -1 setting that disables the transfer page also skips this whole branch, so the
        // method returns false.
        if (Constants.get("enable_transfer_x_account", 0) != -1) {
            // Only the first X-type provider user is checked, and only if it is currently logged
            // in.
            val xUser = accessToken?.user?.providerUsers?.firstOrNull { it.isXAccount() }
            if (xUser != null && xUser.isLogin) {
                if (xUser.isMain) {
                    // enableTransferXAccountWebView also records today as the view date when it
                    // returns true, so the page is not shown again until the interval passes.
                    if (!enableTransferXAccountWebView(activity)) {
                        handlePostLogin(activity, listener)
                    } else {
                        // The callback must be stored before the page starts, because
                        // switchXAccountCallback completes through it.
                        xAccountTransferCallback = SwitchXAccountCallback(activity, listener)
                        // Each transfer attempt gets a fresh random transaction ID.
                        val transactionId = UUID.randomUUID().toString()
                        startWebView(
                            activity,
                            "switchXAccount",
                            transactionId,
                            Constants.get("transfer_x_account_url", "")
                        )
                    }
                } else if (verifiedEmail()) {
                    handlePostLogin(activity, listener)
                } else {
                    EmailUI.verify(activity, EmailVerifyListener(activity, listener))
                }
                // True in every logged-in X case, telling the caller that one of these flows has
                // taken over.
                return true
            }
        }
        return false
    }

    // Removes the email login histories that belong to the token's member.
    private fun deleteLoginHistories(activity: Activity, accessToken: AccessToken) {
        // Skips histories of other members and non-email provider types, and deletes each match
        // with its own call.
        val memberNumber = accessToken.user.memberNumber
        for (history in AccessToken.getLoginHistories(activity)) {
            if (history.memberNumber != memberNumber || history.providerType != PROVIDER_TYPE_EMAIL) {
                continue
            }
            AccessToken.deleteLoginHistories(activity, listOf(history))
        }
    }

    /**
     * Stores the login listener and starts AuthUIActivity without a type extra, unlike the other
     * flows. The optional result is passed only when non-null.
     */
    internal fun startLoginActivity(
        activity: Activity,
        listener: (Result, AccessToken?) -> Unit,
        result: Result?
    ) {
        loginListener = listener
        val intent = Intent(activity.applicationContext, AuthUIActivity::class.java)
        if (result != null) {
            intent.putExtra("result", result)
        }
        activity.startActivity(intent)
    }
}
