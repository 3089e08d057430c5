/*
 * Turns an authentication Result into a user-facing reaction and then hands a Result back to the
 * caller's listener. The reaction can be an alert dialog, a web view, or a full-screen fragment
 * placed in R.id.frame. The Activity entry point launches AuthUIActivity in alert mode and parks
 * the listener in pendingListener until callbackFun delivers it. The Fragment entry point calls
 * the FragmentManager-based handleResult directly. That dispatcher first turns state-saved and
 * canceled results into success, then picks a branch by server error code or by domain, wrapping
 * the listener in a small forwarding callback per branch. A network 403 is first replaced by
 * whatever Operation.fetch returns.
 */
package com.fenvozo.auth.ui.operation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.fenvozo.auth.Auth
import com.fenvozo.auth.operation.Operation
import com.fenvozo.auth.ui.ActivateAccountHandler
import com.fenvozo.auth.ui.AuthUI
import com.fenvozo.auth.ui.AuthUIActivity
import com.fenvozo.auth.ui.CaptchaListener
import com.fenvozo.auth.ui.ConfirmSuccessHandler
import com.fenvozo.auth.ui.EmailExistListener
import com.fenvozo.auth.ui.ExpiredTokenListener
import com.fenvozo.auth.ui.GoogleErrorListener
import com.fenvozo.auth.ui.IpBlockListener
import com.fenvozo.auth.ui.LoginRestrictListener
import com.fenvozo.auth.ui.MainThreadRunnable
import com.fenvozo.auth.ui.NullableSuccessCallback
import com.fenvozo.auth.ui.PasswordMismatchListener
import com.fenvozo.auth.ui.PasswordWrongListener
import com.fenvozo.auth.ui.PendingWithdrawListener
import com.fenvozo.auth.ui.R
import com.fenvozo.auth.ui.SanctionListener
import com.fenvozo.auth.ui.Utils
import com.fenvozo.auth.ui.WithdrawConfirmListener
import com.fenvozo.auth.ui.WithdrawDeniedListener
import com.fenvozo.auth.googleplaygames.alert.AlertFragment
import com.fenvozo.auth.ui.email.Email
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds a single piece of mutable state, pendingListener, which is shared between
 * handleResult(Activity, ...) and callbackFun; every other member works only on its arguments.
 */
object OperationUI {
    /**
     * Set by the Activity entry point and cleared on first delivery. A second Activity call made
     * before delivery overwrites the earlier listener, and that earlier listener is then never
     * called.
     */
    private var pendingListener: ((Result) -> Unit)? = null

    // Delivers a result once to the listener registered by handleResult(Activity, ...)
    internal val callbackFun: (Result) -> Unit
        get() = { result ->
            pendingListener?.let {
                // Cleared before posting, so a second delivery arriving before the UI thread runs
                // finds null and is dropped; the getter returns a fresh lambda on every access,
                // but all copies share this field.
                pendingListener = null
                Logger.trace(
                    LogLevel.DEBUG,
                    "OperationUI.getCallbackFun",
                    logTagList("handleResultListener"),
                    mapOf("result" to result.toJSONObject())
                )
                // The captured listener it is posted, not the field, because the field is already
                // null at this point; the trace above records the result as JSON before the
                // hand-off.
                ThreadHelper.runOnUiThread(MainThreadRunnable(it, result))
            }
        }

    internal fun logEvent(
        context: Context?,
        name: String,
    ) {
        // A null context turns the call into a no-op, so callers can pass a possibly missing
        // context without checking it first.
        context ?: return

        Log.add(
            context,
            LogEvent(name),
        )
    }

    /**
     * Keeps every field of the result and only swaps errorMessage when a localized authsign string
     * exists. For example, errorCode 41004 looks up stove_auth_ui_authsign_41004; if that string
     * is missing or empty, the server's own message stays.
     */
    private fun convert(context: Context, result: Result): Result {
        return result.copy(
            errorMessage = getAuthSignErrorMessage(context, result.errorCode) ?: result.errorMessage
        )
    }

    /**
     * Requires userInfo to be non-null and to contain member_no and access_token. A null map
     * throws NullPointerException, a missing key throws NoSuchElementException through
     * Map.getValue, and a non-numeric member_no throws NumberFormatException.
     */
    internal fun getMemberNumberAndToken(result: Result): Pair<Long, String> {
        val userInfo = result.userInfo!!
        val memberNumber = userInfo.getValue("member_no").toLong()
        val accessToken = userInfo.getValue("access_token")
        return Pair(memberNumber, accessToken)
    }

    /**
     * True when the fragment is detached or its host state has already been saved; in either case
     * no dialog or transaction can go through it, so callers report success instead.
     */
    private fun isFragmentNotAdded(fragment: Fragment): Boolean {
        return !fragment.isAdded || fragment.isStateSaved
    }

    /**
     * Builds the resource name from the numeric code. Both an empty string and
     * Resources.NotFoundException count as no message and return null, so callers can fall back to
     * the server text.
     */
    private fun getAuthSignErrorMessage(context: Context, errorCode: Int): String? {
        return try {
            val message = Utils.getString(context, "stove_auth_ui_authsign_$errorCode")
            if (message.isEmpty()) null else message
        } catch (e: Resources.NotFoundException) {
            null
        }
    }

    /**
     * Shows a single-button alert whose text starts with the code in brackets, and reports
     * Result.successResult whenever the dialog callback fires, whichever button caused it.
     */
    internal fun showErrorAlert(
        context: Context,
        fragmentManager: FragmentManager,
        result: Result,
        callback: ((Result) -> Unit)?
    ) {
        // A manager whose state is already saved cannot take a new fragment transaction, so the
        // alert is skipped and the caller continues as if the user had confirmed.
        if (fragmentManager.isStateSaved) {
            callback?.invoke(Result.successResult)
            return
        }

        // Network-domain results get a localized generic text instead of their own message. For
        // example, code 500 in that domain shows "[500] " followed by
        // stove_auth_ui_alert_network_error.
        val message = if (result.domain == "com.fenvozo.base.network") {
            val errorMessage = Utils.getString(context, "stove_auth_ui_alert_network_error")
            "[${result.errorCode}] $errorMessage"
        } else {
            "[${result.errorCode}] ${result.errorMessage}"
        }
        val buttonTitle = Utils.getString(context, "stove_auth_ui_confirm")

        AlertFragment.getAlertFragment(
            null,
            message,
            buttonTitle,
            null,
            null,
        ) { callback?.invoke(Result.successResult) }.let {
            it.show(fragmentManager, "alertFragment")
        }
    }

    /**
     * Shows the server's errorMessage with a confirm button and a link button. The link choice
     * (reported as which == 3) opens the userInfo url in a web view; any other choice reports
     * success. A missing url becomes an empty string, and the tab name is always empty.
     */
    private fun showUrlAlert(
        context: Context,
        fragmentManager: FragmentManager,
        result: Result,
        callback: ((Result) -> Unit)?
    ) {
        try {
            val message = result.errorMessage
            val url = result.userInfo?.get("url") ?: ""
            val tabName = ""
            val linkButton = Utils.getString(context, "stove_auth_ui_login_failed_link")
            val buttonPositive = Utils.getString(context, "stove_auth_ui_confirm")
            AlertFragment.getAlertFragment(
                null,
                message,
                buttonPositive,
                null,
                linkButton,
            ) { which ->
                // 3: link button
                if (which == 3) {
                    // The web view's own Result replaces the alert outcome, so the caller sees
                    // whatever the web view returns rather than successResult.
                    AuthUI.startWebView(
                        fragmentManager,
                        tabName,
                        url,
                        null,
                    ) { webViewResult, _ -> callback?.invoke(webViewResult) }
                } else {
                    callback?.invoke(Result.successResult)
                }
            }.let {
                it.show(fragmentManager, "alertFragment")
            }
        } catch (e: JSONException) {
            // If building the alert throws JSONException, the listener still gets success, so the
            // caller's flow continues without a dialog.
            callback?.invoke(Result.successResult)
        }
    }

    /**
     * Shows a plain message with one button and reports success on any callback. Unlike
     * showErrorAlert it adds no code prefix and does no state-saved check, relying on handleResult
     * having checked isStateSaved already.
     */
    private fun showConfirmAlert(
        fragmentManager: FragmentManager,
        message: String,
        buttonTitle: String,
        callback: ((Result) -> Unit)?
    ) {
        AlertFragment.getAlertFragment(
            null,
            message,
            buttonTitle,
            null,
            null,
        ) { callback?.invoke(Result.successResult) }.let {
            it.show(fragmentManager, "alertFragment")
        }
    }

    /**
     * Parses update_config from userInfo into an AppUpdate. An update_type of ENFORCE_UPDATE sets
     * the first flag, and the installed app version and app name come from the context. The server
     * supplies the target version and the store url.
     */
    private fun showAppUpdate(
        context: Context,
        fragmentManager: FragmentManager,
        result: Result,
        listener: (Result) -> Unit
    ) {
        val appUpdate = result.userInfo?.get("update_config")?.let {
            try {
                val json = JSONObject(it)
                AppUpdate(
                    json.getString("update_type") == "ENFORCE_UPDATE",
                    com.fenvozo.base.util.Utils.getAppVersion(context),
                    json.getString("update_version"),
                    json.getString("update_url"),
                    com.fenvozo.base.util.Utils.getAppName(context)
                )
            } catch (e: JSONException) {
                null
            }
        }

        // A null here covers both a missing update_config and a JSON parse failure (any required
        // key absent), and in both cases the caller continues with success at once.
        if (appUpdate == null) {
            listener(Result.successResult)
            return
        }

        val fragment = AppUpdateFragment().apply {
            this.appUpdate = appUpdate
            // The fragment's completion always maps to success, so the caller never sees what the
            // user chose on the update screen.
            this.listener = { listener(Result.successResult) }
        }

        // Uses replace, so whatever fragment occupied R.id.frame is removed; no back stack entry
        // is recorded, unlike the sanction screen.
        fragmentManager.beginTransaction().replace(R.id.frame, fragment, "AppUpdateFragment")
            .commit()
    }

    @JvmStatic
    fun handleResult(activity: Activity, result: Result, listener: (Result) -> Unit) {
        // pendingListener is assigned inside the handler, i.e. only once the final result is
        // known; on the 403 path that is after Operation.fetch completes.
        val handler: (Result) -> Unit = { result2 ->
            pendingListener = listener
            val intent = Intent(activity.applicationContext, AuthUIActivity::class.java)
            intent.putExtra("type", "alert")
            intent.putExtra(
                "result",
                convert(activity.applicationContext, result2)
            )
            activity.startActivity(intent)
        }

        // A network 403 is not shown as it stands. Operation.fetch runs first, and its result,
        // whatever it is, goes to the alert activity in place of the original.
        if (result.domain == "com.fenvozo.base.network" && result.errorCode == 403) {
            Operation.fetch(activity.applicationContext) { result2 ->
                handler(result2)
            }
            return
        }

        handler(result)
    }

    /**
     * Most paths end either by showing a dialog or screen whose callback later calls the listener,
     * or by calling the listener at once with Result.successResult. The maintenance screen in
     * handleErrorAuth is the exception and does not call the listener here.
     */
    internal fun handleResult(
        context: Context,
        fragmentManager: FragmentManager,
        result: Result,
        listener: (Result) -> Unit
    ) {
        // Checked first so that no branch below tries to show UI on a manager whose state is
        // saved; the caller simply continues with success.
        if (fragmentManager.isStateSaved) {
            listener(Result.successResult)
            return
        }

        // A canceled result becomes success with no alert, so a user who backs out never sees an
        // error dialog.
        if (result.isCanceled) {
            listener(Result.successResult)
            return
        }

        // Server errors are routed by errorCode. Every arm returns right after setting up its UI,
        // so at most one alert or screen appears per call.
        if (result.isServerError) {
            when (result.errorCode) {
                Email.WrongPasswordServerError -> {
                    val callback = PasswordWrongCallback(listener)
                    // The bracketed prefix is the literal 10101, not result.errorCode, so the
                    // shown number does not follow the constant.
                    val message = "[10101] ${Utils.getString(context, "stove_auth_ui_confirm_password_wrong_password")}"
                    val buttonTitle = Utils.getString(context, "stove_auth_ui_confirm")
                    AlertFragment.getAlertFragment(null, message, buttonTitle, null, null, PasswordWrongListener(callback)).let {
                        it.show(fragmentManager, "alertFragment")
                    }
                    return
                }
                Email.AlreadyVerifiedEmailServerError -> {
                    val callback = EmailExistCallback(listener)
                    val message = "[10140] ${Utils.getString(context, "stove_auth_ui_email_verify_exist")}"
                    val buttonTitle = Utils.getString(context, "stove_auth_ui_confirm")
                    AlertFragment.getAlertFragment(null, message, buttonTitle, null, null, EmailExistListener(callback)).let {
                        it.show(fragmentManager, "alertFragment")
                    }
                    return
                }
                Email.DidNotChangeServerError -> {
                    val callback = PasswordMismatchCallback(listener)
                    // Reuses the wrong-password text, but without a code prefix, and reports
                    // through PasswordMismatchListener instead of PasswordWrongListener.
                    val message = Utils.getString(context, "stove_auth_ui_confirm_password_wrong_password")
                    val buttonTitle = Utils.getString(context, "stove_auth_ui_confirm")
                    AlertFragment.getAlertFragment(null, message, buttonTitle, null, null, PasswordMismatchListener(callback)).let {
                        it.show(fragmentManager, "alertFragment")
                    }
                    return
                }
                // A new Result with domain "com.fenvozo.server" is built so the network substitution
                // in showErrorAlert never applies. The alert shows "[10184] " followed by the
                // notice text.
                Operation.NotEmailFormatCode -> {
                    val callback = EmailFormatCallback(listener)
                    val message = Utils.getString(context, "stove_auth_ui_email_format_change_notice")
                    showErrorAlert(
                        context = context,
                        fragmentManager = fragmentManager,
                        result = Result("com.fenvozo.server", result.errorCode, message),
                        callback = callback,
                    )
                    return
                }
                Operation.CurrentlyUsedPasswordCode -> {
                    val callback = PasswordReuseCallback(listener)
                    val message = Utils.getString(context, "stove_auth_ui_password_currently_used")
                    val buttonTitle = Utils.getString(context, "stove_auth_ui_confirm")
                    showConfirmAlert(fragmentManager, message, buttonTitle, callback)
                    return
                }
                Operation.UnregisteredMemberCode -> {
                    val callback = CredentialErrorCallback(listener)
                    val message = Utils.getString(context, "stove_auth_ui_email_alert_check_email_or_password")
                    // Same rebuilt server-domain Result as the email-format case, so the alert
                    // reads "[code] " followed by the localized check-email-or-password text.
                    showErrorAlert(
                        context = context,
                        fragmentManager = fragmentManager,
                        result = Result("com.fenvozo.server", result.errorCode, message),
                        callback = callback,
                    )
                    return
                }
                // The two link codes share one message and one callback; the bracketed prefix
                // still shows whichever of the two codes arrived.
                Operation.AlreadyLinkedCode, Operation.LinkErrorCode -> {
                    val callback = LinkFailedCallback(listener)
                    val message = Utils.getString(context, "stove_auth_ui_link_failed")
                    showErrorAlert(
                        context = context,
                        fragmentManager = fragmentManager,
                        result = Result("com.fenvozo.server", result.errorCode, message),
                        callback = callback,
                    )
                    return
                }
                Operation.AlreadyMainUsedCode -> {
                    val callback = LinkUsedCallback(listener)
                    val message = Utils.getString(context, "stove_auth_ui_link_already_used_account")
                    showErrorAlert(
                        context = context,
                        fragmentManager = fragmentManager,
                        result = Result("com.fenvozo.server", result.errorCode, message),
                        callback = callback,
                    )
                    return
                }
                Operation.AlreadySubUsedCode -> {
                    val callback = SubAccountCallback(listener)
                    // The format argument is the display name mapped from provider_cd. For
                    // example, "TW" yields "X" and "GP" yields "Google"; a missing userInfo, a
                    // missing key or an unmapped value yields an empty string.
                    val message = String.format(
                        Utils.getString(context, "stove_auth_ui_link_already_used_sub_account"),
                        mapOf(
                            "SM" to "Email",
                            "FB" to "Facebook",
                            "TW" to "X",
                            "NAVER" to "NAVER",
                            "GP" to "Google",
                            "APPLE" to "Apple"
                        ).let { providers -> result.userInfo?.get("provider_cd")?.let { providers[it] } } ?: ""
                    )
                    showErrorAlert(
                        context = context,
                        fragmentManager = fragmentManager,
                        result = Result("com.fenvozo.server", result.errorCode, message),
                        callback = callback,
                    )
                    return
                }
                41004 -> {
                    val callback = SignErrorCallback(listener)
                    // Uses the literal code as prefix and the same authsign resource lookup that
                    // convert uses; the dialog reports through NullableSuccessCallback.
                    val message = "[41004] ${getAuthSignErrorMessage(context, 41004)}"
                    val buttonTitle = Utils.getString(context, "stove_auth_ui_confirm")
                    AlertFragment.getAlertFragment(null, message, buttonTitle, null, null, NullableSuccessCallback(callback)).let {
                        it.show(fragmentManager, "alertFragment")
                    }
                    return
                }
                43000 -> {
                    val callback = LoginRestrictCallback(listener)
                    val message = "[43000] ${getAuthSignErrorMessage(context, 43000)}"
                    val buttonTitle = Utils.getString(context, "stove_auth_ui_confirm")
                    AlertFragment.getAlertFragment(null, message, buttonTitle, null, null, LoginRestrictListener(callback)).let {
                        it.show(fragmentManager, "alertFragment")
                    }
                    return
                }
                Operation.LoginRestrictionsCode_AuthSign, Operation.RepeatedPasswordErrorCode_AuthSign, Operation.DuplicateLoginCode_AuthSign, Operation.BlockOverseasLoginCode_AuthSign -> {
                    // These four restriction codes share showUrlAlert, so the server message
                    // appears with a link button that opens the url from userInfo.
                    showUrlAlert(context, fragmentManager, result, RestrictedCallback(listener))
                    return
                }
                Operation.AlreadyUseEmailCode -> {
                    val callback = EmailVerifyUsedCallback(listener)
                    val message = Utils.getString(context, "stove_auth_ui_email_verify_already_used_email")
                    val buttonTitle = Utils.getString(context, "stove_auth_ui_confirm")
                    showConfirmAlert(fragmentManager, message, buttonTitle, callback)
                    return
                }
                Operation.WithdrawCompletedCode_AuthSign -> {
                    val callback = WithdrawRequestCallback(listener)
                    // The view event is logged before the alert is built. The dialog shows the
                    // server's own message, prefixed with its code.
                    logEvent(context, "view.signin.noti.withdraw")
                    val message = "[${result.errorCode}] ${result.errorMessage}"
                    val buttonTitle = Utils.getString(context, "stove_auth_ui_confirm")
                    AlertFragment.getAlertFragment(null, message, buttonTitle, null, null, WithdrawDeniedListener(context, callback)).let {
                        it.show(fragmentManager, "alertFragment")
                    }
                    return
                }
                Operation.WithdrawCode_AuthSign -> {
                    val callback = WithdrawCallback(listener)
                    // With userInfo present, a two-button withdraw dialog is shown with the
                    // request date in its title; without it, the result is treated as an expired
                    // one-click token and only an informational alert appears.
                    if (result.userInfo != null) {
                        logEvent(context, "view.signin.noti.withdraw")
                        // withdraw_request_dt is read as epoch milliseconds. A missing or
                        // non-numeric value falls back to 0, which formats as the epoch date in
                        // the user's language locale.
                        val dt = result.userInfo?.get("withdraw_request_dt") ?: ""
                        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Localization.getLanguageLocale(context))
                        val title = String.format(
                            Utils.getString(context, "stove_auth_ui_alert_withdraw_title"),
                            dateFormat.format(Date(dt.toLongOrNull() ?: 0L)),
                        )
                        val message = Utils.getString(context, "stove_auth_ui_alert_withdraw_message")
                        val buttonTitle = Utils.getString(context, "stove_auth_ui_alert_withdraw_button_confirm")
                        val cancelTitle = Utils.getString(context, "stove_auth_ui_alert_withdraw_button_cancel")
                        AlertFragment.getAlertFragment(title, message, buttonTitle, cancelTitle, null, WithdrawConfirmListener(context, fragmentManager, result, callback)).let {
                            it.show(fragmentManager, "alertFragment")
                        }
                        return
                    }

                    val message = Utils.getString(context, "stove_auth_ui_one_click_token_expired_alert_message")
                    val buttonTitle = Utils.getString(context, "stove_auth_ui_confirm")
                    AlertFragment.getAlertFragment(null, message, buttonTitle, null, null, ExpiredTokenListener(callback)).let {
                        it.show(fragmentManager, "alertFragment")
                    }
                    return
                }
                Operation.SanctionCode_AuthSign -> {
                    val callback = SanctionCallback(listener)
                    // A missing restrict becomes "{}", which makes getLong throw JSONException
                    // below. The code then falls through to showErrorAlert instead of the sanction
                    // screen.
                    val sanction = result.userInfo?.get("restrict") ?: "{}"
                    val sanctionInfo: Pair<String, String>? = try {
                        val json = JSONObject(sanction)
                        val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Localization.getLanguageLocale(context))
                        // The message defaults to an empty string, but both banStartDt and
                        // banEndDt are required; either one missing yields null.
                        val message = json.optString("message", "")
                        val startTime = dateFormat.format(Date(json.getLong("banStartDt")))
                        val endTime = dateFormat.format(Date(json.getLong("banEndDt")))
                        val prevTime = json.getLong("banEndDt")
                        val nextTime = json.getLong("banStartDt")
                        val diff = prevTime - nextTime
                        // days holds whole 365-day years: toDays gives days, and dividing by 365
                        // converts them. For example, start 0 and end 3,153,600,000,000 ms give
                        // 36,500 days, hence 100, so the end time is replaced by the until-lifted
                        // text.
                        val days = TimeUnit.MILLISECONDS.toDays(diff) / 365
                        val duration = startTime + " ~ " + if (days >= 100) Utils.getString(context, "stove_auth_ui_until_lifted") else endTime
                        Pair(message, duration)
                    } catch (e: JSONException) {
                        null
                    }

                    if (sanctionInfo != null) {
                        SanctionFragment().apply {
                            this.sanction = sanctionInfo
                            this.listener = SanctionListener(callback)
                        }.let {
                            // Unlike the maintenance and update screens, this replace is added to
                            // the back stack, so back navigation returns to the previous frame
                            // content.
                            fragmentManager.beginTransaction().replace(R.id.frame, it, "SanctionFragment").addToBackStack(null).commit()
                        }
                        return
                    }
                    showErrorAlert(context, fragmentManager, result, callback)
                    return
                }

                Operation.InactiveCode_AuthSign -> {
                    // A member_no in userInfo leads to the two-button ActivateAccountHandler
                    // dialog; without one, the restriction url alert is used instead.
                    if (result.userInfo?.containsKey("member_no") == true) {
                        val callback = InactiveCallback(listener)
                        val message = Utils.getString(context, "stove_auth_ui_alert_inactive_message")
                        val buttonTitle = Utils.getString(context, "stove_auth_ui_alert_inactive_button_confirm")
                        val cancelTitle = Utils.getString(context, "stove_auth_ui_cancel")
                        AlertFragment.getAlertFragment(null, message, buttonTitle, cancelTitle, null, ActivateAccountHandler(context, fragmentManager, result, callback)).let {
                            it.show(fragmentManager, "alertFragment")
                        }
                    } else {
                        showUrlAlert(context, fragmentManager, result, InactiveRestrictedCallback(listener))
                    }
                    return
                }

                Operation.BlockIpCaptchaCode, Operation.BlockIpAddressCode -> {
                    val callback = IpBlockCallback(listener)
                    try {
                        logEvent(context, "view.signin.noti.ipblock")
                        val message = result.errorMessage
                        // The link target is base/lang/service/id. For example, lang "en" and id
                        // "123" give the base followed by "/en/service/123"; the base comes from
                        // Constants with a built-in default.
                        val stoveServiceId = Utils.stoveServiceId()
                        val langCode = Localization.getLanguageString(context)
                        val baseUrl = Constants.get("stove_inquiry_url", "https://support.example")
                        val linkUrl = "$baseUrl/$langCode/service/$stoveServiceId"
                        val linkButton = Utils.getString(context, "stove_auth_ui_login_failed_link")
                        val buttonPositive = Utils.getString(context, "stove_auth_ui_confirm")
                        AlertFragment.getAlertFragment(
                            null,
                            message,
                            buttonPositive,
                            null,
                            linkButton,
                            IpBlockListener(context, fragmentManager, linkUrl, callback),
                        ).let {
                            it.show(fragmentManager, "alertFragment")
                        }
                        return
                    } catch (e: JSONException) {
                        // If building the alert throws JSONException, the caller continues with
                        // success and no dialog is shown.
                        callback(Result.successResult)
                        return
                    }
                }
                Operation.InvalidCaptchaCode, Operation.NotCorrectCaptchaCode, Operation.NotValidCaptchaTokenCode -> {
                    // CaptchaCallback forwards the original error result rather than the alert
                    // outcome, so the caller still learns which captcha error happened.
                    val callback = CaptchaCallback(listener, result)
                    // The else arm keeps the when exhaustive; the enclosing case only admits these
                    // three codes, each mapped to its own captcha resource.
                    val message = when (result.errorCode) {
                        Operation.InvalidCaptchaCode -> "[${result.errorCode}] ${Utils.getString(context, "stove_auth_ui_captcha_49701")}"
                        Operation.NotCorrectCaptchaCode -> "[${result.errorCode}] ${Utils.getString(context, "stove_auth_ui_captcha_49702")}"
                        Operation.NotValidCaptchaTokenCode -> "[${result.errorCode}] ${Utils.getString(context, "stove_auth_ui_captcha_49703")}"
                        else -> "[${result.errorCode}] ${result.errorMessage}"
                    }
                    val buttonTitle = Utils.getString(context, "stove_auth_ui_confirm")
                    AlertFragment.getAlertFragment(null, message, buttonTitle, null, null, CaptchaListener(callback)).let {
                        it.show(fragmentManager, "alertFragment")
                    }
                    return
                }
                Operation.EmailAlreadyVerifiedCode -> {
                    val callback = VerifyDoneCallback(listener)
                    val message = Utils.getString(context, "stove_auth_ui_email_verify_already_done")
                    val buttonTitle = Utils.getString(context, "stove_auth_ui_confirm")
                    showConfirmAlert(fragmentManager, message, buttonTitle, callback)
                    return
                }
                Operation.EmailVerificationSessionExpiredCode -> {
                    val callback = SessionExpiredCallback(listener)
                    val message = Utils.getString(context, "stove_auth_ui_email_verify_session_expired")
                    val buttonTitle = Utils.getString(context, "stove_auth_ui_confirm")
                    showConfirmAlert(fragmentManager, message, buttonTitle, callback)
                    return
                }
                Operation.EmailSendingLimitCode -> {
                    val callback = SendLimitCallback(listener)
                    val message = Utils.getString(context, "stove_auth_ui_email_verify_send_limit")
                    val buttonTitle = Utils.getString(context, "stove_auth_ui_confirm")
                    showConfirmAlert(fragmentManager, message, buttonTitle, callback)
                    return
                }
                Operation.GameWithdrawCode, Operation.AlreadyGameWithdrawCode -> {
                    val callback = PendingWithdrawCallback(listener)
                    var message: String
                    var buttonPositive: String
                    var buttonNegative: String? = null
                    // GameWithdrawCode gets a date and two buttons (confirm and cancel);
                    // AlreadyGameWithdrawCode gets a single confirm button because buttonNegative
                    // stays null.
                    if (result.errorCode == Operation.GameWithdrawCode) {
                        logEvent(context, "view.signin.normal.cancel.game.withdraw")
                        // withdraw_dt is epoch milliseconds, formatted with the fixed pattern
                        // yyyy.MM.dd HH:mm in the user's language locale; a missing or non-numeric
                        // value becomes 0.
                        val dt = result.userInfo?.get("withdraw_dt")?.toLongOrNull() ?: 0L
                        val locale = Localization.getLanguageLocale(context)
                        val dateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm", locale)
                        message = String.format(
                            Utils.getString(context, "stove_auth_ui_pending_withdraw_user"),
                            dateFormat.format(Date(dt))
                        )
                        buttonPositive = Utils.getString(context, "stove_auth_ui_alert_game_withdraw_button_confirm")
                        buttonNegative = Utils.getString(context, "stove_auth_ui_alert_withdraw_button_cancel")
                    } else {
                        message = Utils.getString(context, "stove_auth_ui_already_deleted_terms")
                        buttonPositive = Utils.getString(context, "stove_auth_ui_confirm")
                    }
                    AlertFragment.getAlertFragment(
                        null,
                        message,
                        buttonPositive,
                        buttonNegative,
                        null,
                        PendingWithdrawListener(callback),
                    ).let {
                        it.show(fragmentManager, "alertFragment")
                    }
                    return
                }

                40101,
                40103,
                40104,
                40301,
                40303,
                40304,
                44062,
                44063,
                41005,
                41006,
                90001 -> {
                    // All of these codes share one text, the 44010 authsign resource, while the
                    // prefix shows the real code. For example, 40301 displays "[40301] " followed
                    // by that text.
                    val callback = AuthErrorCallback(listener)
                    val message = "[${result.errorCode}] ${Utils.getString(context, "stove_auth_ui_authsign_44010")}"
                    val buttonPositive = Utils.getString(context, "stove_auth_ui_confirm")
                    AlertFragment.getAlertFragment(
                        null,
                        message,
                        buttonPositive,
                        null,
                        null,
                        ConfirmSuccessHandler(callback),
                    ).let {
                        it.show(fragmentManager, "alertFragment")
                    }
                    return
                }

                else -> {
                    // Any other server code falls back to the generic alert showing the server's
                    // message with its code.
                    showErrorAlert(context, fragmentManager, result, GenericErrorCallback(listener))
                    return
                }
            }
        } else {
            // Non-server results are routed by domain instead of by code.
            when (result.domain) {
                "com.fenvozo.auth" -> {
                    handleErrorAuth(context, fragmentManager, result, listener)
                }

                "com.fenvozo.auth.google" -> {
                    // Only GoogleLoginCode gets the raw Google message in a dedicated alert; other
                    // Google codes go through showErrorAlert with a code prefix.
                    if (result.errorCode == Operation.GoogleLoginCode) {
                        val callback = GoogleTokenCallback(listener)
                        val message = result.errorMessage
                        val buttonTitle = Utils.getString(context, "stove_auth_ui_confirm")
                        AlertFragment.getAlertFragment(null, message, buttonTitle, null, null, GoogleErrorListener(callback)).let {
                            it.show(fragmentManager, "alertFragment")
                        }
                    } else {
                        showErrorAlert(context, fragmentManager, result, GoogleErrorCallback(listener))
                    }
                }

                else -> {
                    // A successful result in any other domain still goes through showAppUpdate.
                    // The update screen appears only when update_config is present; otherwise the
                    // caller gets success at once.
                    if (result.isSuccessful) {
                        val callback = UpdateResultCallback(listener)
                        showAppUpdate(context, fragmentManager, result, callback)
                    } else {
                        showErrorAlert(context, fragmentManager, result, AuthResultCallback(listener))
                    }
                }
            }
        }
    }

    /**
     * Handles the auth domain: a maintenance error shows a full-screen notice, an app-update error
     * shows the update screen, and any other code shows the generic alert.
     */
    private fun handleErrorAuth(
        context: Context,
        fragmentManager: FragmentManager,
        result: Result,
        listener: (Result) -> Unit
    ) {
        when (result.errorCode) {
            Auth.MaintenanceError -> {
                // maintenance_config must contain notice_title, both dates, notice_message and
                // notice_url; any missing key throws JSONException and leaves maintenance null.
                val maintenance: Maintenance? = result.userInfo?.get("maintenance_config")?.let {
                    try {
                        val json = JSONObject(it)
                        val title = json.getString("notice_title")
                        val prevTime = json.getLong("notice_start_dt")
                        val nextTime = json.getLong("notice_end_dt")
                        val dateFormat = DateFormat.getDateTimeInstance(
                            DateFormat.MEDIUM,
                            DateFormat.SHORT,
                            Localization.getLanguageLocale(context)
                        )
                        // this end date marks a maintenance without a scheduled end
                        val expireAt = if (nextTime != 253402268399000L) dateFormat.format(Date(nextTime)) else ""
                        // With an open end, the duration reads as the start time followed by " ~ "
                        // and nothing after it.
                        val duration = dateFormat.format(Date(prevTime)) + " ~ " + expireAt
                        val message = json.getString("notice_message")
                        val url = json.getString("notice_url")
                        // enable_action_view from Constants defaults to true when it is not set.
                        val enableAction = Constants.get("enable_action_view", true)
                        Maintenance(title, duration, message, url, enableAction)
                    } catch (e: JSONException) {
                        null
                    }
                }

                if (maintenance != null) {
                    MaintenanceFragment().apply {
                        this.maintenance = maintenance
                    }.let {
                        // The listener is not invoked on this path; the maintenance screen
                        // replaces R.id.frame without a back stack entry.
                        fragmentManager.beginTransaction().replace(R.id.frame, it, "MaintenanceFragment").commit()
                    }
                } else {
                    // Without a parsable config, the caller just continues with success.
                    listener(Result.successResult)
                }
            }
            Auth.AppUpdateError -> {
                // Shares showAppUpdate with the success path; the MaintenanceCallback wrapper only
                // forwards the result.
                showAppUpdate(
                    context,
                    fragmentManager,
                    result,
                    MaintenanceCallback(listener)
                )
            }
            else -> {
                showErrorAlert(
                    context,
                    fragmentManager,
                    result,
                    DomainErrorCallback(listener)
                )
            }
        }
    }

    @JvmStatic
    fun handleResult(fragment: Fragment, result: Result, listener: (Result) -> Unit) {
        // 프래그먼트가 dettached 됐거나 최소화 상태면 alert 안 띄우기
        if (isFragmentNotAdded(fragment)) {
            listener(Result.successResult)
            return
        }

        val activity = fragment.activity ?: return
        val context = activity.applicationContext

        if (result.domain == "com.fenvozo.base.network" && result.errorCode == 403) {
            // The fetch completes later, when the fragment may already be gone, so the attachment
            // check is repeated inside the callback.
            Operation.fetch(context) { fetchResult ->
                // 프래그먼트가 dettached 됐으면 얼럿 처리 안 하기
                if (isFragmentNotAdded(fragment)) {
                    listener(Result.successResult)
                } else {
                    // The fetched result, not the original 403, is the one converted and
                    // dispatched.
                    handleResult(context, activity.supportFragmentManager, convert(context, fetchResult)) {
                        listener(it)
                    }
                }
            }
            return
        }

        handleResult(context, activity.supportFragmentManager, convert(context, result)) {
            listener(it)
        }
    }

    /**
     * Ignores what the alert reports and forwards the result captured at construction, i.e. the
     * original captcha error.
     */
    private class CaptchaCallback(private val listener: (Result) -> Unit, private val result: Result) : (Result) -> Unit {
        override fun invoke(alertResult: Result) = listener(result)
    }

    /**
     * This class and every class after it pass the alert's result to the listener unchanged; they
     * differ only in name.
     */
    private class PasswordWrongCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class EmailExistCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class PasswordMismatchCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class EmailFormatCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class PasswordReuseCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class LinkFailedCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class LinkUsedCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class SubAccountCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class CredentialErrorCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class GenericErrorCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class LoginRestrictCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class SanctionCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class InactiveCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class InactiveRestrictedCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class RestrictedCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class WithdrawCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class WithdrawRequestCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class PendingWithdrawCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class IpBlockCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class DomainErrorCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class AuthErrorCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class MaintenanceCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class UpdateResultCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class AuthResultCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class GoogleErrorCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class GoogleTokenCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class VerifyDoneCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class SessionExpiredCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class SendLimitCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class EmailVerifyUsedCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }

    private class SignErrorCallback(private val listener: (Result) -> Unit) : (Result) -> Unit {
        override fun invoke(result: Result) = listener(result)
    }
}
