/*
 * Shows the sign-in screen: a list of login providers, a more button that expands extra rows, and
 * a close button, and drives each choice through login, terms agreement, registration, captcha and
 * game-withdraw checks. Provider clicks go either to login or to a provider-specific path (guest
 * token refresh, email UI, install guide, X-account confirmation). Auth.login's callback then
 * branches on the result into follow-up flows, each handled by a named callback class that calls
 * back into this fragment's internal methods. Callers learn the outcome only through listener, and
 * popBackStack runs before every listener call made here. attachedContext is set in onAttach and
 * must be in place before onViewCreated builds the list.
 */
package com.fenvozo.auth.ui

import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenvozo.auth.AccessToken
import com.fenvozo.auth.Auth
import com.fenvozo.auth.GuestProvider
import com.fenvozo.auth.Provider
import com.fenvozo.auth.StoveAppProvider
import com.fenvozo.auth.operation.Operation
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.googleplaygames.alert.AlertFragment
import com.fenvozo.auth.ui.captcha.CaptchaUI
import com.fenvozo.auth.ui.databinding.StoveAuthUiNewLoginBinding
import com.fenvozo.auth.ui.email.Email
import com.fenvozo.auth.ui.email.EmailProvider
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.auth.ui.termsofservice.TermsOfServiceUI
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import org.json.JSONObject
import java.util.UUID

class NewLoginFragment : Fragment(), FragmentBackListener {
    companion object;
    private val tag = NewLoginFragment::class.java.simpleName

    /**
     * Receives the final result and an optional token; every call made in this class passes an
     * empty map.
     */
    var listener: ((Result, AccessToken?, Map<String, String>) -> Unit)? = null
    /**
     * A result set by the caller is shown once by onViewCreated; it is cleared before handling, so
     * a recreated view does not show it again.
     */
    var refreshResult: Result? = null
    /**
     * Null until onCreateView; every view access uses ?., so calls without a binding do nothing.
     */
    internal var binding: StoveAuthUiNewLoginBinding? = null

    // Icon resource for each provider type
    private val providerIcons = mapOf(
        0 to R.drawable.stove_auth_ui_ic_guest,
        1 to R.drawable.stove_auth_ui_ic_stove_email,
        2 to R.drawable.stove_auth_ui_ic_facebook_1977f2,
        3 to R.drawable.stove_auth_ui_ic_x,
        6 to R.drawable.stove_auth_ui_ic_naver,
        9 to R.drawable.stove_auth_ui_ic_google,
        12 to R.drawable.stove_auth_ui_ic_apple,
        13 to R.drawable.stove_auth_ui_ic_line,
        14 to R.drawable.stove_auth_ui_ic_steam,
        100 to R.drawable.stove_auth_ui_ic_stoveapp,
    )

    /**
     * Flips on each more-button click and picks both the logged event and the arrow icon.
     */
    private var extraItemsExpanded = false

    /**
     * Set in onAttach; reading it before then throws UninitializedPropertyAccessException.
     */
    internal lateinit var attachedContext: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachedContext = context
    }

    /**
     * A back press counts as a cancel: it logs, pops this screen, then reports
     * Result.canceledResult with no token.
     */
    override fun onBackPressed() {
        logEvent("click.signin.normal.cancel")
        Logger.trace(LogLevel.DEBUG, tag, logTagList(LogTag.CLICK, "backPressed"))
        popBackStack()
        listener?.invoke(Result.canceledResult, null, emptyMap())
    }

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = StoveAuthUiNewLoginBinding.inflate(inflater, container, false)
        // binding was assigned on the line above, so !! cannot fail here.
        return binding!!.root
    }

    override fun onResume() {
        super.onResume()
        Logger.trace(LogLevel.INFO, tag, logTagList(LogTag.VIEW))
    }

    /**
     * Keeps view.signin.normal to one log per fragment instance, even when the view is created
     * again.
     */
    private var hasShownInitialView = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupProviderList()
        binding?.closeButton?.setOnClickListener(::onCloseClicked)

        // Only a pending result whose userInfo is AuthUI.Sanctioned closes the screen and reaches
        // listener; with null or any other userInfo it gets only OperationUI's handling.
        refreshResult?.let { result ->
            refreshResult = null
            OperationUI.handleResult(this, result) {
                if (it.userInfo == null) return@handleResult
                if (it.userInfo == AuthUI.Sanctioned) {
                    popBackStack()
                    listener?.invoke(it, null, emptyMap())
                }
            }
        }

        if(!hasShownInitialView){
            hasShownInitialView = true
            logEvent("view.signin.normal")
        }
    }

    /**
     * Unlike onBackPressed, this reports EmailUI.closeAllResult, the same value login forwards
     * when the email UI is closed entirely.
     */
    private fun onCloseClicked(view: View) {
        logEvent("click.signin.normal.close")
        Logger.trace(LogLevel.DEBUG, tag, logTagList(LogTag.CLICK, LogTag.CANCEL))
        popBackStack()
        listener?.invoke(EmailUI.closeAllResult, null, emptyMap())
    }

    /**
     * Builds the adapter, wires the row and badge clicks, fills the list from AuthUI.getProviders,
     * and picks a layout manager by orientation and provider count.
     */
    private fun setupProviderList() {
        val adapter = NewLoginListAdapter()
        adapter.clickListener = { provider, _ ->
            getEventName(provider)?.let { it -> logEvent(it, provider) }
            Logger.trace(LogLevel.DEBUG, tag, logTagList(LogTag.CLICK), mapOf("provider_code" to provider.providerCode))

            if (provider is GuestProvider) {
                // A stored guest token is reused: the JSON under token in the provider's map is
                // parsed, its token field is replaced, and it is saved through Auth.
                val json = provider.map["token"]
                if (json != null) {
                    Auth.setAccessToken(attachedContext, AccessToken(JSONObject(json).apply {
                        putIgnoreException(
                            "token",
                            ""
                        )
                    }))
                    // The saved token is refreshed at once, and RefreshResultCallback receives the
                    // outcome.
                    Auth.getAccessToken()?.refresh(attachedContext, RefreshResultCallback(this))
                } else {
                    // With no stored token, the map is cleared and the guest notice dialog asks
                    // first, with GuestRegisterCallback handling the answer.
                    provider.map = emptyMap()
                    showGuestLoginNotice(provider)
                }
            } else if (provider is EmailProvider) {
                EmailUI.login(this, NewLoginUserInfoCallback(provider, this))
            } else if (provider is StoveAppProvider) {
                // Uninstalled StoveAppProvider entries are left out when the list is built, so
                // this check only matters if the app state changed since then.
                if (StoveAppProvider.isInstalled(attachedContext).not()) {
                    showStoveAppInstallGuide(provider)
                } else {
                    login(provider)
                }
            } else {
                login(provider)
            }
        }

        // Badge taps go through confirmXLogin instead of logging in directly.
        adapter.xLoginListener = { provider ->
            getEventName(provider)?.let { it -> logEvent(it, provider) }
            Logger.trace(
                LogLevel.DEBUG,
                tag,
                logTagList(LogTag.CLICK),
                mapOf("provider_code" to provider.providerCode)
            )
            confirmXLogin(provider)
        }
        val items = mutableListOf<ProviderData>()
        AuthUI.getProviders().forEach { provider ->
            val isStoveApp = provider is StoveAppProvider
            if (isStoveApp && !StoveAppProvider.isInstalled(attachedContext)) {
                return@forEach
            }
            // Providers whose type has no icon in providerIcons are left out of the list and
            // logged as errors.
            val iconRes = providerIcons[provider.providerType]
            if (iconRes != null) {
                items += ProviderData(
                    provider = provider,
                    displayText = provider.getSignInString(attachedContext),
                    iconRes = iconRes,
                    showXLoginBadge = isStoveApp && StoveAppProvider.isInstalled(attachedContext),
                )
            } else {
                Logger.trace(
                    LogLevel.ERROR,
                    "$tag.onViewCreated",
                    logTagList("Unknown provider")
                )
            }
        }
        adapter.setProviderList(items)

        binding?.listView?.adapter = adapter
        // With six or fewer items the more button is made INVISIBLE, which keeps its layout space,
        // unlike GONE.
        if (items.size <= 6) {
            binding?.moreButton?.visibility = View.INVISIBLE

        }
        binding?.moreButton?.setOnClickListener { onMoreButtonClicked(adapter, it) }

        // Landscape uses a two-column grid only when AuthUI.getProviders has more than three
        // entries; this counts all providers, not the filtered items, so 4 providers with one
        // skipped still give 2 columns.
        if (Configuration.ORIENTATION_PORTRAIT == this.resources.configuration.orientation) {
            binding?.listView?.layoutManager = LinearLayoutManager(attachedContext)
        } else {
            if (AuthUI.getProviders().size <= 3) {
                binding?.listView?.layoutManager = LinearLayoutManager(attachedContext)
            } else {
                binding?.listView?.layoutManager = GridLayoutManager(attachedContext, 2)
            }
        }
    }

    private fun onMoreButtonClicked(adapter: NewLoginListAdapter, view: View) {
        // The event is chosen from the state before the flip, so a click while collapsed logs
        // more.show.
        logEvent(if (extraItemsExpanded) "click.signin.normal.more.hide" else "click.signin.normal.more.show")
        extraItemsExpanded = !extraItemsExpanded
        adapter.toggleExtraItems(MoreButtonScroller(this))
        val buttonText = Utils.getString(attachedContext, "stove_auth_ui_different_account_login")
        // The label is the same string in both states; only the end arrow drawable changes.
        binding?.moreButton?.text = buttonText
        val moreArrowRes = if (extraItemsExpanded) R.drawable.stove_auth_ui_arrow_up else R.drawable.stove_auth_ui_arrow_down
        val drawable = ContextCompat.getDrawable(attachedContext, moreArrowRes)
        binding?.moreButton?.setCompoundDrawablesWithIntrinsicBounds(
            null,
            null,
            drawable,
            null
        )
    }

    /**
     * Provider types without an entry here (14, for example) log no click event, but the debug
     * trace still runs.
     */
    private fun getEventName(provider: Provider) = when (provider.providerType) {
        6 -> "click.signin.normal.signin.naver"
        9 -> "click.signin.normal.signin.google"
        100 -> "click.signin.normal.stove.app"
        12 -> "click.signin.normal.signin.apple"
        13 -> "click.signin.normal.signin.line"
        0 -> "click.signin.normal.guest"
        1 -> "click.signin.normal.signin.email"
        3 -> "click.signin.normal.signin.twitter"
        2 -> "click.signin.normal.signin.facebook"
        else -> null
    }

    private fun confirmXLogin(provider: Provider) {
        val disableFlag = -1
        // The config value enable_transfer_x_account defaults to 0; only -1 skips the dialog and
        // starts login at once.
        if (Constants["enable_transfer_x_account", 0] == disableFlag) {
            login(provider)
        } else {
            val title = Utils.getString(attachedContext, "stove_auth_ui_alert_x_login_deprecated_title")
            val message = Utils.getString(attachedContext, "stove_auth_ui_alert_x_login_deprecated_message")
            val okButtonTitle = Utils.getString(attachedContext, "stove_auth_ui_alert_x_login_deprecated_continue")
            val cancelButtonTitle = Utils.getString(attachedContext, "stove_auth_ui_alert_x_login_deprecated_cancel")
            val textView = TextView(context).apply {
                text = title
                textSize = 16f
                setTextAppearance(android.R.style.TextAppearance_Material_DialogWindowTitle)
                setPadding(64, 48, 64, 16)
                gravity = Gravity.START
            }
            // Only the positive button calls login; the negative button just closes the dialog.
            AlertDialog.Builder(context)
                .setCustomTitle(textView)
                .setMessage(message)
                .setPositiveButton(okButtonTitle) { _, _ -> login(provider) }
                .setNegativeButton(cancelButtonTitle, null)
                .show()
        }
    }

    /**
     * Shows progress, then calls Auth.login; the callback hides progress and drops the result if
     * the fragment is detached or its state is saved, because the later steps pop the back stack
     * or show dialogs.
     */
    internal fun login(provider: Provider) {
        setProgressVisibility(View.VISIBLE)
        Auth.login(requireActivity(), provider) { result, accessToken ->
            setProgressVisibility(View.GONE)

            if (isFragmentNotAdded()) {
                Logger.trace(LogLevel.ERROR, "$tag.doLogin", logTagList("isFragmentNotAdded"))
                return@login
            }

            // Branches are tried in order: success goes to the game-withdraw check, a captcha code
            // shows the captcha, unregistered member or GUID codes lead to registration unless the
            // X-account alert takes over, and StoveAppProvider server errors retry with another
            // provider.
            if (result.isSuccessful) {
                handlePostGameWithdraw(LoginSuccessCallback(this, provider, accessToken))
            } else if (result.errorCode == Operation.RequiredCaptchaCode) {
                setCaptchaEventParameter(result, provider, true)
                // CaptchaTokenCallback receives the captcha outcome for this provider; the event
                // context is stored just before.
                showCaptcha(true, CaptchaTokenCallback(provider, this))
            } else if (result.errorCode == Operation.UnregisteredMemberCode || result.errorCode == Email.UnRegisteredEmailServerError_AuthSign) {
                if (!handleTwitterLoginError(provider)) doRegister(provider)
            } else if (result.errorCode == Operation.UnregisteredGUIDCode) {
                if (!handleTwitterLoginError(provider)) doRegisterGame(provider)
            } else if (result.isServerError && provider is StoveAppProvider) {
                handleStoveAppErrorResult(result)
            } else if (result.isCanceled) {
                if (result == EmailUI.closeAllResult) {
                    popBackStack()
                    listener?.invoke(EmailUI.closeAllResult, null, emptyMap())
                } else {
                    // An ordinary cancel keeps this screen open and logs the view event again.
                    logEvent("view.signin.normal")
                }
            } else {
                // Every other failure goes to OperationUI, and the callback ignores what comes
                // back.
                OperationUI.handleResult(this, result, NoOpResultCallback)
            }
        }
    }

    internal fun doRegister(provider: Provider) {
        setProgressVisibility(View.VISIBLE)
        // Progress stays visible; RegisterTermsOfServiceResultHandler gets the terms outcome along
        // with this fragment and provider.
        TermsOfServiceUI.agreeForRegister(this, provider, RegisterTermsOfServiceResultHandler(this, provider))
    }

    private fun doRegisterGame(provider: Provider) {
        setProgressVisibility(View.VISIBLE)
        TermsOfServiceUI.agreeForRegisterGame(this, provider, RegisterGameHandler(this, provider))
    }

    /**
     * Last step after terms are agreed; isGameRegister is passed on to JoinLoginResultHandler with
     * the agreed terms.
     */
    internal fun doRegister(provider: Provider, agreedTerms: List<TermsOfServiceData>, isGameRegister: Boolean) {
        Auth.register(requireActivity(), provider, agreedTerms, JoinLoginResultHandler(this, provider, agreedTerms, isGameRegister))
    }

    private fun handlePostGameWithdraw(function: (Result) -> Unit) {
        setProgressVisibility(View.VISIBLE)
        // Runs after every successful login; NewLoginResultCallback gets the check's outcome
        // together with function, which is a LoginSuccessCallback on that path.
        Auth.checkGameWithdraw(requireActivity(), NewLoginResultCallback(this, function))
    }

    internal fun handlePostCancelGameWithdraw(function: (Result) -> Unit) {
        setProgressVisibility(View.VISIBLE)
        Auth.cancelGameWithdraw(requireActivity(), NewLoginResultForwarder(this, function))
    }

    internal fun handlePostLogin(accessToken: AccessToken?) {
        setProgressVisibility(View.VISIBLE)
        TermsOfServiceUI.agree(this, TermsOfServiceResultHandler(this, accessToken))
    }

    /**
     * Returns false, so the caller goes on, when the transfer setting is -1 or the provider is not
     * an X account. Otherwise it returns true and takes over: a main X link opens the transfer
     * page, or goes straight to terms when the web view is disabled. A missing or non-main X link
     * shows the multi-channel alert.
     */
    internal fun handleTwitterLogin(provider: Provider, accessToken: AccessToken?): Boolean {
        if (Constants["enable_transfer_x_account", 0] == -1 || !provider.isXAccount()) {
            return false
        }
        val xUser = accessToken?.user?.providerUsers?.find { it.isXAccount() }
        if (xUser != null && xUser.isMain) {
            if (!AuthUI.enableTransferXAccountWebView(attachedContext)) {
                handlePostLogin(accessToken)
                return true
            }
            AuthUI.startWebView(
                this,
                UUID.randomUUID().toString(),
                Constants["transfer_x_account_url", ""],
                callback = TransferAccountHandler(this, accessToken)
            )
        } else {
            showMultiChannelAlert(attachedContext, accessToken, VerifiedEmailChecker(this, accessToken))
        }
        return true
    }

    private fun handleStoveAppErrorResult(result: Result) {
        // Retry with the provider the error points to
        val loginProvider = when (result.errorCode) {
            // Codes 1002, 1003, 1007 and 1008 each pick a provider by type or isXAccount and retry
            // login; 1005 and any other code stop here without a retry.
            1002 -> AuthUI.getProviders().find { it.providerType == 2 }
            1003 -> AuthUI.getProviders().find { it.providerType == 9 }
            1007 -> AuthUI.getProviders().find { it.isXAccount() }
            1008 -> AuthUI.getProviders().find { it.providerType == 12 }
            1005 -> {
                showErrorAlert(result)
                return
            }
            else -> {
                OperationUI.handleResult(this, result, NoOpResultCallback)
                return
            }
        }

        // If no provider of that kind is configured, the error alert is shown instead of a retry.
        if (loginProvider == null) {
            showErrorAlert(result)
            return
        }
        login(loginProvider)
    }

    /**
     * Returning true tells login to skip registration, because the not-registered alert has
     * already been shown.
     */
    private fun handleTwitterLoginError(provider: Provider): Boolean {
        if (provider.isXAccount()) {
            val title = Utils.getString(attachedContext, "stove_auth_ui_alert_x_login_not_registered_title")
            val message = Utils.getString(attachedContext, "stove_auth_ui_alert_x_login_not_registered_message")
            val buttonTitle = Utils.getString(attachedContext, "stove_auth_ui_confirm")

            AlertFragment.getAlertFragment(title, message, buttonTitle)
                .show(requireActivity().supportFragmentManager, "xLoginDisableAlert")
            return true
        }

        return false
    }

    /**
     * isStateSaved is checked too, because fragment transactions after onSaveInstanceState throw
     * IllegalStateException.
     */
    private fun isFragmentNotAdded() = isAdded.not() || isStateSaved

    internal fun popBackStack() {
        val fm = requireActivity().supportFragmentManager
        // When state is saved, the pop is skipped instead of throwing; callers still invoke
        // listener afterward.
        if (fm.isStateSaved.not()) {
            fm.popBackStack()
        }
    }

    /**
     * Stores why the captcha is needed in the global Constants under captcha_context, replacing
     * any earlier value.
     */
    internal fun setCaptchaEventParameter(result: Result, provider: Provider, isSignin: Boolean) {
        val captchaContext = JSONObject().apply {
            put("join_method", provider.providerCode)
            put("captcha_reason", result.errorCode)
            put("userinfo_reason", if (isSignin) "signin" else "signup")
            // For sign-in the value is null, and JSONObject.put with null removes the key, so type
            // is absent.
            put("type", if (isSignin) null else "join")
            put("is_link", "N")
            put("stove_join", if (isSignin) "false" else "true")
            put("errorCode", result.errorCode)
            put("errorMessage", result.errorMessage)
        }
        Constants.constants.put("captcha_context", captchaContext)
    }

    internal fun showCaptcha(isSignin: Boolean, function: (Result, String?) -> Unit) {
        // The site key differs between sign-in and registration; CaptchaResultHandler wraps
        // function for CaptchaUI.
        val siteKey = if (isSignin) Utils.signinCaptChaSiteKey else Utils.registerCaptChaSiteKey
        CaptchaUI.load(this, siteKey, CaptchaResultHandler(function))
    }

    private fun showGuestLoginNotice(provider: Provider) {
        logEvent("view.signin.normal.noti.guest", provider)

        val title = Utils.getString(attachedContext, "stove_auth_ui_alert_guest_title")
        val message = Utils.getString(attachedContext, "stove_auth_ui_alert_guest_message")
        val okButtonTitle = Utils.getString(attachedContext, "stove_auth_ui_confirm")
        val cancelButtonTitle = Utils.getString(attachedContext, "stove_auth_ui_cancel")

        AlertFragment.getAlertFragment(
            title,
            message,
            okButtonTitle,
            cancelButtonTitle,
            listener = GuestRegisterCallback(this, provider)
        ).show(requireActivity().supportFragmentManager, "alertFragment")
    }

    internal fun showNotSupportedEnvironmentAlert() {
        val message = Utils.getString(attachedContext, "stove_auth_ui_alert_not_supported_environment_message")
        val okButtonTitle = Utils.getString(attachedContext, "stove_auth_ui_confirm")

        // This alert has only a confirm button and no listener, so confirming just closes it.
        AlertFragment.getAlertFragment(message = message, positiveButtonText = okButtonTitle)
            .show(requireActivity().supportFragmentManager, "alertFragment")
    }

    private fun showStoveAppInstallGuide(provider: Provider) {
        logEvent("view.signin.normal.noti.stoveapp", provider)

        val message = Utils.getString(attachedContext,"stove_auth_ui_alert_not_installed_stoveapp_message")
        val okButtonTitle = Utils.getString(attachedContext, "stove_auth_ui_install")
        val cancelButtonTitle = Utils.getString(attachedContext, "stove_auth_ui_cancel")

        AlertFragment.getAlertFragment(
            message = message,
            positiveButtonText = okButtonTitle,
            negativeButtonText = cancelButtonTitle,
            listener = PlayStoreRedirectHandler(this, provider)
        ).show(requireActivity().supportFragmentManager, "alertFragment")
    }

    private fun showErrorAlert(result: Result) {
        // The error code is put in brackets in front, so code 1005 gives "[1005] " followed by the
        // localized text.
        val message = "[${result.errorCode}] " + Utils.getString(attachedContext, "stove_auth_ui_authsign_44010")
        val okButtonTitle = Utils.getString(attachedContext, "stove_auth_ui_confirm")

        AlertFragment.getAlertFragment(message = message, positiveButtonText = okButtonTitle)
            .show(requireActivity().supportFragmentManager, "alertFragment")
    }

    /**
     * Shows or hides the included progress overlay; does nothing once the binding is gone.
     */
    internal fun setProgressVisibility(visibility: Int) {
        binding?.progress?.root?.visibility = visibility
    }

    internal fun logEvent(name: String, provider: Provider? = null) {
        // Drops the event when the fragment has no context; every event carries login_ui B, plus
        // join_method when a provider is given.
        val context = context ?: return
        val parameters = JSONObject()
        parameters.putIgnoreException("login_ui", "B")
        if (provider != null) {
            parameters.putIgnoreException("join_method", provider.providerCode)
        }
        Log.add(context, LogEvent(name, parameters = parameters, isCustomAction = false))
    }

    private fun showMultiChannelAlert(context: Context, accessToken: AccessToken?, callback: (() -> Unit)?) {
        // The main provider user's name fills the message template and is shown in bold; it is
        // empty when there is no main user.
        val main = accessToken?.user?.providerUsers?.find { pu -> pu.isMain }
        val name = main?.getName() ?: ""

        val title = Utils.getString(context, "stove_auth_ui_alert_x_login_deprecated_multichannel_title")
        val message = String.format(Utils.getString(context, "stove_auth_ui_alert_x_login_deprecated_multichannel_message"), name)
        val buttonTitle = Utils.getString(context, "stove_auth_ui_confirm")
        // The bold span covers the first place the name appears in the formatted message.
        val start = message.indexOf(name)
        val end = start + name.length
        val spannedText: Spanned = SpannableString(message).apply {
            setSpan(StyleSpan(Typeface.BOLD), start, end, 0)
        }

        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(spannedText)
            .setPositiveButton(buttonTitle) { _, _ ->
                callback?.invoke()
            }.show()
    }
}
