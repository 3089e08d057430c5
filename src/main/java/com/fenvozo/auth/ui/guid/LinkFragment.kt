/*
 * Shows a list of sign-in providers that the current user can link to their account, and runs the
 * link flow from a tap to the final result. When the view is created, makeLinkList builds one row
 * per provider from AuthUI.getProviders and the user in the current access token. The adapter's
 * three click callbacks lead to link, to an unlink confirmation, or to an alert that the provider
 * cannot be disconnected. The handler objects built here call back into the internal methods
 * (progress, alerts, captcha, doLink, refreshList, popBackStack), and the owner learns the outcome
 * through listener. Whether the user is a guest picks the texts and log event names throughout.
 */
package com.fenvozo.auth.ui.guid

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.fenvozo.auth.Auth
import com.fenvozo.auth.Provider
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.AuthUI
import com.fenvozo.auth.ui.CaptchaResultHandler
import com.fenvozo.auth.ui.FragmentBackListener
import com.fenvozo.auth.ui.ImpossibleDisconnectAction
import com.fenvozo.auth.ui.AlertConfirmHandler
import com.fenvozo.auth.ui.LinkResultHandler
import com.fenvozo.auth.ui.LinkUnlinkHandler
import com.fenvozo.auth.ui.LogTagBuilder
import com.fenvozo.auth.ui.ProviderData
import com.fenvozo.auth.ui.R
import com.fenvozo.auth.ui.LinkTermsLoginCallback
import com.fenvozo.auth.ui.EmailLinkHandler
import com.fenvozo.auth.ui.Utils
import com.fenvozo.auth.googleplaygames.alert.AlertFragment
import com.fenvozo.auth.ui.captcha.CaptchaUI
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiLinkBinding
import com.fenvozo.auth.ui.email.EmailProvider
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.getIconResources
import com.fenvozo.auth.ui.getSignInString
import com.fenvozo.auth.ui.termsofservice.TermsOfServiceUI
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import org.json.JSONObject

internal class LinkFragment : Fragment(), FragmentBackListener {

    /**
     * Set in onAttach and read for nearly every string, drawable and color, so any method that
     * uses it must run after the fragment is attached.
     */
    internal lateinit var attachedContext: Context
    private var binding: GuidStoveAuthUiLinkBinding? = null
    /**
     * Gets Result.canceledResult from back navigation and EmailUI.closeAllResult from the close
     * button, both with a null second argument.
     */
    var listener: ((Result, String?) -> Unit)? = null
    /**
     * Makes the view event log once per fragment instance, even though onViewCreated runs again
     * after the detach and attach in onConfigurationChanged.
     */
    private var viewLogged = false

    private val tag = "LinkFragment"

    /**
     * Holds the last requested progress state so that a recreated view can restore it in
     * onViewCreated.
     */
    private var progressVisibility = View.GONE

    /**
     * Created once per fragment, so it outlives view recreation; onViewCreated resubmits its list
     * and re-sets its listeners each time.
     */
    private val listAdapter = LinkListAdapter()

    override fun onAttach(context: Context) {
        super.onAttach(context)

        attachedContext = context
    }

    override fun onBackPressed() {
        // isGuest is reached through nullable calls, so a missing token or user gives null, and
        // the == true check treats that the same as a non-guest.
        val isLinkMain = Auth.getAccessToken()?.user?.isGuest()
        if (isLinkMain == true) {
            logEvent("click.settings.account.connect.cancel")
        } else {
            logEvent("click.settings.account.multichannel.cancel")
        }
        val fragmentManager = requireActivity().supportFragmentManager
        // Popping after state is saved throws IllegalStateException, so the pop is skipped then,
        // but the listener is still told the screen was canceled.
        if (!(fragmentManager.isStateSaved)) {
            fragmentManager.popBackStack()
        }

        Logger.trace(LogLevel.DEBUG, tag, logTagList(LogTag.CLICK, "backPressed"))
        listener?.invoke(Result.canceledResult, null)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        Utils.contextOrientationUpdate(attachedContext, newConfig.orientation)

        // Two separate transactions, with detach committed before attach, make the fragment's view
        // be destroyed and inflated again, so the layout for the new orientation is used; commit
        // only schedules each transaction.
        val detachTransaction =
            requireActivity().supportFragmentManager.beginTransaction()
        val attachTransaction =
            requireActivity().supportFragmentManager.beginTransaction()

        detachTransaction.detach(this)
        attachTransaction.attach(this)

        detachTransaction.commit()
        attachTransaction.commit()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val binding = GuidStoveAuthUiLinkBinding.inflate(inflater, container, false)
        val isLinkMain = Auth.getAccessToken()?.user?.isGuest()

        // The fourth argument is true only for a guest user; guests get the upgrade-member texts
        // and others get the connect-account texts.
        val linkData =
            if (isLinkMain == true) LinkData(
                Utils.getString(attachedContext, "stove_auth_ui_link_upgrade_member_title"),
                Utils.getString(attachedContext, "stove_auth_ui_link_upgrade_member_description"),
                Utils.getString(attachedContext, "stove_auth_ui_link_description"),
                true
            ) else LinkData(
                Utils.getString(attachedContext, "stove_auth_ui_link_connect_account_title"),
                Utils.getString(
                    attachedContext,
                    "stove_auth_ui_link_connect_account_description"
                ),
                Utils.getString(
                    attachedContext,
                    "stove_auth_ui_link_connect_account_sub_description"
                ),
                false
            )
        binding.setData(linkData)

        this.binding = binding

        return binding.root
    }

    override fun onResume() {
        super.onResume()

        Logger.trace(LogLevel.INFO, tag, logTagList(LogTag.VIEW))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setProgressVisibility(progressVisibility, false)

        // A count of one or less means nothing sits below this screen, so the back button is
        // hidden with INVISIBLE, which keeps its layout space.
        val stackCount = requireActivity().supportFragmentManager.backStackEntryCount
        if (stackCount <= 1) {
            binding?.backButton?.visibility = View.INVISIBLE
        }

        // This button logs the connect-cancel event whether or not the user is a guest, and
        // reports a cancel just as onBackPressed does.
        binding?.backButton?.setOnClickListener {
            logEvent("click.settings.account.connect.cancel")
            val fragmentManager = requireActivity().supportFragmentManager
            if (!(fragmentManager.isStateSaved)) {
                fragmentManager.popBackStack()
            }
            listener?.invoke(Result.canceledResult, null)
        }

        binding?.closeButton?.setOnClickListener {
            val isLinkMain = Auth.getAccessToken()?.user?.isGuest()
            if (isLinkMain == true) {
                logEvent("click.settings.account.connect.close")
            } else {
                logEvent("click.settings.account.multichannel.close")
            }
            Logger.trace(LogLevel.DEBUG, tag, logTagList(LogTag.CLICK, LogTag.CANCEL))

            val fragmentManager = requireActivity().supportFragmentManager
            if (!(fragmentManager.isStateSaved)) {
                fragmentManager.popBackStack()
            }
            // closeAllResult, not canceledResult, goes to the owner here, so the owner can tell
            // close from back.
            listener?.invoke(EmailUI.closeAllResult, null)
        }

        // A tap on a provider that is not yet connected starts the link flow.
        listAdapter.clickDefaultListener = { provider ->
            link(provider)
            Logger.trace(
                LogLevel.DEBUG,
                tag,
                logTagList(LogTag.CLICK),
                mapOf("provider_code" to provider.providerCode)
            )
        }

        // A tap on an already connected provider asks the user to confirm before LinkUnlinkHandler
        // gets this fragment and the provider.
        listAdapter.connectedListener = { provider ->
            val alertFragment: AlertFragment?
            val message: String
            val okText = Utils.getString(attachedContext, "stove_auth_ui_confirm")
            val cancelText = Utils.getString(attachedContext, "stove_auth_ui_cancel")

            val loggedInCount =
                Auth.getAccessToken()?.user?.providerUsers?.count { !(it).isMain } ?: -1

            message = if (loggedInCount == 1) {
                Utils.getString(
                    attachedContext,
                    "stove_auth_ui_link_last_unlink_confirm_message"
                )
            } else {
                Utils.getString(attachedContext, "stove_auth_ui_link_disconnect")
            }

            alertFragment = AlertFragment.getAlertFragment(
                null,
                message,
                okText,
                cancelText,
                null,
                LinkUnlinkHandler(this, provider)
            )

            alertFragment.show(requireActivity().supportFragmentManager, "alertFragment")
        }

        // A provider the user is logged in with cannot be disconnected, so the alert has only an
        // OK button and its handler is ImpossibleDisconnectAction.
        listAdapter.loginListener = {
            val message = Utils.getString(
                attachedContext,
                "stove_auth_ui_link_imposibile_disconnected"
            )
            val okText = Utils.getString(attachedContext, "stove_auth_ui_confirm")
            val alertFragment = AlertFragment.getAlertFragment(
                null,
                message,
                okText,
                null,
                null,
                ImpossibleDisconnectAction
            )
            alertFragment.show(requireActivity().supportFragmentManager, "alertFragment")
        }

        // Rebuilt on every view creation, so the rows follow the current token's user after
        // rotation or a return to this screen.
        listAdapter.submitList(makeLinkList())

        binding?.listView?.adapter = listAdapter

        // the limit text is bold, the "not available" text normal
        binding?.linkChannelDescription?.apply {
            val firstText = Utils.getString(attachedContext, "stove_auth_ui_link_connect_account_limit_description")
            val secondText = Utils.getString(attachedContext, "stove_auth_ui_link_connect_account_not_available_description")

            val fullText = "$firstText $secondText"

            // Example: first text "A" and second text "B" give "A B"; the start is 2, so the bold
            // span covers index 0 to 1 ("A", without the space) and the normal span covers 2 to 3.
            val startIndexOfHighlight = fullText.indexOf(secondText)
            val endIndexOfHighlight = startIndexOfHighlight + secondText.length

            val spannableString = SpannableString(fullText)

            // indexOf returns -1 only when the second text is not found; then no span is set and
            // the text shows unstyled.
            if(startIndexOfHighlight != -1) {
                spannableString.setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    startIndexOfHighlight -1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                spannableString.setSpan(
                    StyleSpan(Typeface.NORMAL),
                    startIndexOfHighlight,
                    endIndexOfHighlight,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            setText(spannableString)
        }

        if (!viewLogged) {
            viewLogged = true
            val isLinkMain = Auth.getAccessToken()?.user?.isGuest()
            if (isLinkMain == true) {
                logEvent("view.settings.account.connect")
            } else {
                logEvent("view.settings.account.multichannel")
            }
        }
    }

    // progress
    internal fun setProgressVisibility(visibility: Int, isChange: Boolean) {
        // Callers pass false only to reapply the stored state after the view is rebuilt, so the
        // remembered value is not overwritten.
        if (isChange) {
            progressVisibility = visibility
        }
        // Without a view the stored value is all that changes; onViewCreated applies it later.
        val progressLayout = binding?.progress?.root ?: return
        progressLayout.visibility = visibility
    }

    /**
     * Logs the tap first, with the provider code under a key that depends on guest status, and
     * then decides whether linking may go ahead.
     */
    private fun link(provider: Provider) {
        val isLinkMain = Auth.getAccessToken()?.user?.isGuest()
        if (isLinkMain == true) {
            val jsonObject = JSONObject()
            jsonObject.put("account_join_method", provider.providerCode)
            context?.let {
                Log.add(
                    it,
                    LogEvent("click.settings.account.connect", parameters = jsonObject)
                )
            }
        } else {
            val jsonObject = JSONObject()
            jsonObject.put("multichannel_join_method", provider.providerCode)
            context?.let {
                Log.add(
                    it,
                    LogEvent(
                        "click.settings.account.multichannel",
                        parameters = jsonObject
                    )
                )
            }
        }

        val user = Auth.getAccessToken()?.user
        // A signed-in non-guest user is shown the new-channel-blocked alert and no link starts; a
        // guest, or a missing user, goes on to the branches below.
        if (user != null && !user.isGuest()) {
            val msg =
                Utils.getString(attachedContext, "stove_auth_ui_link_new_channel_blocked_message")
            val okText = Utils.getString(attachedContext, "stove_auth_ui_confirm")
            val alertFragment =
                AlertFragment.getAlertFragment(null, msg, okText, null, null, null)
            alertFragment.show(requireActivity().supportFragmentManager, "alertFragment")
            return
        }

        // Email providers link at once with EmailLinkHandler, without the terms-of-service step
        // that other providers pass through.
        if (provider is EmailProvider) {
            setProgressVisibility(View.VISIBLE, true)
            run {
                val currentUser = Auth.getAccessToken()?.user
                // With no current user the safe call does nothing, and the progress set just above
                // stays visible.
                currentUser?.link(requireActivity(), provider, EmailLinkHandler(this, provider))
            }
        } else {
            // Adds the isLink flag by building a new map from the old entries, replacing any
            // earlier isLink value, before terms agreement sees the provider.
            provider.map = provider.map + hashMapOf("isLink" to "Y")
            setProgressVisibility(View.VISIBLE, true)
            TermsOfServiceUI.agreeForRegister(this, provider, LinkTermsLoginCallback(this, provider))
        }
    }

    /**
     * Does the link with the accepted terms list; with no user in the token it returns and nothing
     * is linked.
     */
    internal fun doLink(provider: Provider, list: List<TermsOfServiceData>) {
        val user = Auth.getAccessToken()?.user ?: return
        user.link(requireActivity(), provider, list, LinkResultHandler(this, provider, list))
    }

    /**
     * The caller's onConfirm runs through AlertConfirmHandler when the user confirms the success
     * alert.
     */
    internal fun completeSuccessfullyAlert(onConfirm: () -> Unit) {
        val message = Utils.getString(attachedContext, "stove_auth_ui_link_successfuly_compledted")
        val okText = Utils.getString(attachedContext, "stove_auth_ui_confirm")
        val alertFragment = AlertFragment.getAlertFragment(
            null,
            message,
            okText,
            null,
            null,
            AlertConfirmHandler(onConfirm)
        )
        alertFragment.show(requireActivity().supportFragmentManager, "alertFragment")
    }

    /**
     * True when the fragment is detached or its state is saved, so the async handlers can check it
     * before touching fragments or views.
     */
    internal fun isFragmentNotAdded(): Boolean {
        return !isAdded || isStateSaved
    }

    internal fun popBackStack() {
        val fragmentManager = requireActivity().supportFragmentManager
        if (!(fragmentManager.isStateSaved)) {
            fragmentManager.popBackStack()
        }
    }

    /**
     * Rebuilds the rows from the current token's user, so connection and login states follow the
     * latest user data.
     */
    internal fun refreshList() {
        listAdapter.submitList(makeLinkList())
    }

    /**
     * Overwrites the shared captcha_context entry in Constants.constants for the captcha step; the
     * result's error code is stored under both captcha_reason and errorCode.
     */
    internal fun setCaptchaEventParameter(result: Result, provider: Provider) {
        val jsonObject = JSONObject()
        jsonObject.put("join_method", provider.providerCode)
        jsonObject.put("captcha_reason", result.errorCode)
        jsonObject.put("userinfo_reason", "signup")
        jsonObject.put("is_link", "Y")
        jsonObject.put("type", "join")
        jsonObject.put("stove_join", "true")
        jsonObject.put("errorCode", result.errorCode)
        jsonObject.put("errorMessage", result.errorMessage)
        Constants.constants.put("captcha_context", jsonObject)
    }

    internal fun showCaptcha(onResult: (Result, String?) -> Unit) {
        // The captcha outcome reaches onResult through CaptchaResultHandler, using the
        // registration site key from Utils.
        CaptchaUI.load(this, Utils.registerCaptChaSiteKey, CaptchaResultHandler(onResult))
    }

    private fun makeLinkList(): ArrayList<ProviderData> {
        val data = arrayListOf<ProviderData>()

        // Guest status is read again for each provider, so the rows use the token's user at build
        // time.
        for (provider in AuthUI.getProviders()) {
            val isGuest = Auth.getAccessToken()?.user?.isGuest()
            // For a non-guest user, email providers and the provider with code LINE get no row.
            if (isGuest == false && (provider is EmailProvider || (provider.providerCode == "LINE"))) {
                continue
            }

            // Email providers are replaced by LinkEmailProvider bound to this fragment; every
            // other provider is used as it is.
            val target =
                if (provider is EmailProvider) LinkEmailProvider(this) else provider
            if (target is EmailProvider) {
                val code = target.providerCode
                // For a guest, the email row is never skipped as main; otherwise the first
                // provider user with the same code decides, and a missing match counts as not
                // main.
                val isMain =
                    if (Auth.getAccessToken()?.user?.isGuest() == true) false else Auth.getAccessToken()?.user?.providerUsers?.find { it.code == code }?.isMain
                        ?: false
                if (isMain) continue
            } else {
                val code = target.providerCode
                val isMain =
                    Auth.getAccessToken()?.user?.providerUsers?.find { it.code == code }
                        ?.isMain ?: false
                if (isMain) continue
            }

            // Icons come from the original provider, not the replaced target; a provider with no
            // icon resources gets (0, 0).
            val pair = provider.getIconResources()?.let { (first, second) ->
                Pair(first, second)
            } ?: Pair(0, 0)

            val iconResources = providerIconMap[provider.providerCode]
            // A provider code missing from providerIconMap is logged as an error and gets no row,
            // so a new provider needs an entry there to appear.
            if (iconResources == null) {
                Logger.trace(
                    LogLevel.ERROR,
                    LogTagBuilder.buildTag(StringBuilder(), tag, ".makeLinkList"),
                    logTagList("Unknown provider")
                )
                continue
            }

            val loginIconRes = iconResources.first
            val connectedIconRes = iconResources.second
            val textColor = iconResources.third

            val providerCode = target.providerCode
            var desc = target.getSignInString(attachedContext, true)
            var isLogin = false

            // Guests always get 0. Otherwise the last provider user with this code decides: 2 if
            // logged in, 1 if connected but not logged in, 0 if none. The description follows, as
            // logged-in, connected, or the sign-in string.
            val stateColor =
                if (isGuest != true) {
                    val loginStatePair =
                        Auth.getAccessToken()?.user?.providerUsers?.lastOrNull {
                            it.code == providerCode
                        }?.let {
                            it.isLogin to true
                        } ?: Pair(false, false)

                    isLogin = loginStatePair.first

                    if (isLogin) {
                        desc = Utils.getString(
                            attachedContext,
                            "stove_auth_ui_link_logged_in"
                        )
                    } else if (loginStatePair.second) {
                        desc = Utils.getString(
                            attachedContext,
                            "stove_auth_ui_link_connected"
                        )
                    }

                    when {
                        isLogin -> 2
                        loginStatePair.second -> 1
                        else -> 0
                    }
                } else 0

            val loginIcon = ContextCompat.getDrawable(attachedContext, loginIconRes)

            val connectedIcon = ContextCompat.getDrawable(attachedContext, connectedIconRes)

            data.add(
                ProviderData(
                    target,
                    desc,
                    pair.first,
                    pair.second,
                    null,
                    stateColor,
                    connectedIcon,
                    loginIcon,
                    ContextCompat.getColor(attachedContext, textColor)
                )
            )
        }

        return data
    }

    /**
     * Maps a provider code to its login icon, connected icon and text color resource; makeLinkList
     * reads it after construction, so its declaration below that method is fine.
     */
    private val providerIconMap: Map<String, Triple<Int, Int, Int>> = mapOf(
        "SM" to Triple(
            R.drawable.stove_auth_ui_link_login_email,
            R.drawable.stove_auth_ui_link_connected_email,
            R.color.stove_auth_ui_link_email_text
        ),
        "FB" to Triple(
            R.drawable.stove_auth_ui_link_login_facebook,
            R.drawable.stove_auth_ui_link_connected_facebook,
            R.color.stove_auth_ui_link_facebook_text
        ),
        "NAVER" to Triple(
            R.drawable.stove_auth_ui_link_login_naver,
            R.drawable.stove_auth_ui_link_connected_naver,
            R.color.stove_auth_ui_link_naver_text
        ),
        "GP" to Triple(
            R.drawable.stove_auth_ui_link_login_google,
            R.drawable.stove_auth_ui_link_connected_google,
            R.color.stove_auth_ui_link_google_text
        ),
        "APPLE" to Triple(
            R.drawable.stove_auth_ui_link_login_apple,
            R.drawable.stove_auth_ui_link_connected_apple,
            R.color.stove_auth_ui_link_apple_text
        ),
        "LINE" to Triple(
            R.drawable.stove_auth_ui_link_login_line,
            R.drawable.stove_auth_ui_link_connected_line,
            R.color.stove_auth_ui_link_line_text
        )
    )

    /**
     * Returns without logging when the fragment is not attached, so events fired after detach are
     * dropped.
     */
    private fun logEvent(eventName: String) {
        context ?: return

        Log.add(context ?: return, LogEvent(eventName))
    }

    companion object
}
