/*
 * Lists the sign-in providers the current user can link to their account and runs the link flow
 * for the one tapped. onViewCreated builds ProviderData rows from AuthUI.getProviders, wraps email
 * providers so that credentials are first collected through EmailUI, and hands the rows to a
 * LinkListAdapter. A tap on a non-email provider goes through terms-of-service agreement, while an
 * email provider is linked straight away; the result handlers receive this fragment, and its
 * internal helpers are open to them. progressVisibility and viewTracked live on the fragment, not
 * the view, so they outlast the view rebuild done on configuration changes.
 */
package com.fenvozo.auth.ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.fenvozo.auth.Auth
import com.fenvozo.auth.Provider
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.captcha.CaptchaUI
import com.fenvozo.auth.ui.databinding.StoveAuthUiLinkBinding
import com.fenvozo.auth.ui.email.EmailProvider
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.guid.LinkListAdapter
import com.fenvozo.auth.ui.termsofservice.TermsOfServiceUI
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import org.json.JSONObject

internal class LinkFragment : Fragment(), FragmentBackListener {
    private lateinit var attachedContext: Context
    internal val logTag = "LinkFragment"


    /**
     * Receives the result when the user leaves the screen; the String is null on the back and
     * close paths shown here.
     */
    var listener: ((Result, String?) -> Unit)? = null

    // Cached binding
    internal var binding: StoveAuthUiLinkBinding? = null
    /**
     * Ensures the view event is logged once per fragment instance and not again when
     * onConfigurationChanged rebuilds the view.
     */
    private var viewTracked = false
    /**
     * Kept outside the binding so onViewCreated can restore the spinner if the view is rebuilt
     * while a request is running.
     */
    internal var progressVisibility = View.GONE

    /**
     * Does nothing and yields null when the fragment has no context, such as after detaching.
     */
    private fun logEvent(name: String) = context?.let {
        Log.add(it, LogEvent(name))
    }

    internal fun addLogEvent(name: String, provider: Provider) {
        val context = context ?: return
        val data = JSONObject()
        data.put("account_join_method", provider.providerCode)
        Log.add(context, LogEvent(name, parameters = data))
    }

    /**
     * Shows the spinner and links with the terms the user agreed to; with no access token, no link
     * request is started.
     */
    internal fun doLink(provider: Provider, list: List<TermsOfServiceData>) {
        progressVisibility = View.VISIBLE
        binding?.progress?.root?.visibility = View.VISIBLE
        val user = Auth.getAccessToken()?.user
        user?.link(requireActivity(), provider, list, LinkWithTermsResultHandler(this, provider, list))
    }

    internal fun isFragmentNotAdded(): Boolean {
        return !isAdded || isStateSaved
    }

    internal fun popBackStack() {
        val fragmentManager = requireActivity().supportFragmentManager
        // Popping after the state is saved throws IllegalStateException, so the pop is skipped
        // then.
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }
    }

    /**
     * Stores the captcha context globally under captcha_context and replaces any earlier one. With
     * userinfo_reason signup, it records signup, type join and the join flag "true". Any other
     * value gives signin and "false", and type is dropped because JSONObject.put with a null value
     * removes the key.
     */
    internal fun setCaptchaEventParameter(result: Result, provider: Provider) {
        val data = JSONObject()
        val isSignup = result.userInfo?.get("userinfo_reason") == "signup"
        data.put("join_method", provider.providerCode)
        data.put("captcha_reason", result.errorCode)
        data.put("userinfo_reason", if (isSignup) "signup" else "signin")
        data.put("is_link", "Y")
        data.put("type", if (isSignup) "join" else null)
        data.put("stove_join", if (isSignup) "true" else "false")
        data.put("errorCode", result.errorCode)
        data.put("errorMessage", result.errorMessage)
        Constants.constants.put("captcha_context", data)
    }

    internal fun showCaptcha(reason: String, listener: (Result, String?) -> Unit) {
        // Sign-up and sign-in use different captcha site keys
        val siteKey = if (reason == "signup") {
            Utils.registerCaptChaSiteKey
        } else {
            // Any reason other than exactly signup gets the sign-in key.
            Utils.signinCaptChaSiteKey
        }
        CaptchaUI.load(this, siteKey, CaptchaResultHandler(listener))
    }

    private fun onBackClick(view: View) {
        logEvent("click.settings.account.connect.cancel")
        val fragmentManager = requireActivity().supportFragmentManager
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }
        listener?.invoke(
            Result.canceledResult,
            null
        )
    }

    private fun onCloseClick(view: View) {
        logEvent("click.settings.account.connect.close")
        val fragmentManager = requireActivity().supportFragmentManager
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }
        // Close reports closeAllResult instead of canceledResult, so the caller can tell close
        // apart from back.
        listener?.invoke(
            EmailUI.closeAllResult,
            null
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachedContext = context
    }

    /**
     * System back behaves like the back button and logs the same cancel event.
     */
    override fun onBackPressed() {
        logEvent("click.settings.account.connect.cancel")
        val fragmentManager = requireActivity().supportFragmentManager
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }
        listener?.invoke(
            Result.canceledResult,
            null
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Utils.contextOrientationUpdate(attachedContext, newConfig.orientation)

        val fragmentManager = requireActivity().supportFragmentManager
        // Detaching and re-attaching rebuilds the view for the new configuration; onViewCreated
        // then restores the spinner and skips the view event.
        fragmentManager
            .beginTransaction()
            .detach(this)
            .attach(this)
            .commit()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = StoveAuthUiLinkBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.progress?.root?.visibility = progressVisibility

        // With at most one back-stack entry there is nothing to go back to. INVISIBLE keeps the
        // button's space in the layout, and its click listener is still set below.
        if (requireActivity().supportFragmentManager.backStackEntryCount <= 1) {
            binding?.backButton?.visibility = View.INVISIBLE
        }
        binding?.backButton?.setOnClickListener { onBackClick(it) }
        binding?.closeButton?.setOnClickListener { onCloseClick(it) }

        val items = ArrayList<ProviderData>()
        for (provider in AuthUI.getProviders()) {
            // Email providers are replaced with a wrapper made for this view, whose login collects
            // credentials through EmailUI before the real login runs.
            val providerArg = if (provider is EmailProvider) {
                object : EmailProvider() {
                    override fun login(
                        activity: Activity,
                        listener: (result: Result, map: Map<String, String>) -> Unit
                    ) {
                        // A non-empty map means EmailUI has already returned the login data.
                        if (map.isNotEmpty()) {
                            super.login(activity, listener)
                            return
                        }

                        EmailUI.loginForLink(this@LinkFragment) { result, map ->
                            if (result.isSuccessful) {
                                // Saving the map makes the next login call on this wrapper take
                                // the super.login path.
                                this.map = map
                            }
                            listener(result, map)
                        }
                    }
                }
            } else {
                provider
            }


            // Icon resource
            val start = provider.getIconResources()
            // The icon comes from the original provider and the display name from providerArg; a
            // provider with no icon resources is logged and left out of the list.
            if (start != null) {
                items.add(
                    ProviderData(
                        provider = providerArg,
                        displayName = providerArg.getSignInString(attachedContext, true),
                        icon = start.first,
                        iconBackground = start.second
                    )
                )
            } else {
                Logger.trace(
                    LogLevel.ERROR,
                    "$logTag.onViewCreated",
                    logTagList("Unknown provider")
                )
            }
        }

        val adapter = LinkListAdapter()
        adapter.clickDefaultListener = object : (Provider) -> Unit {
            override fun invoke(provider: Provider) {
                // Log
                addLogEvent("click.settings.account.connect", provider)

                val isEmailProvider = provider is EmailProvider
                if (!isEmailProvider) {
                    // += builds a new map with isLink set to Y; an existing key is overwritten, so
                    // repeat taps add no duplicates.
                    provider.map += "isLink" to "Y"

                    progressVisibility = View.VISIBLE
                    binding?.progress?.root?.visibility = View.VISIBLE
                    val callback = LinkTermsAgreementHandler(this@LinkFragment, provider)
                    // Non-email links first collect terms-of-service agreement, and
                    // LinkTermsAgreementHandler continues from that result.
                    TermsOfServiceUI.agreeForRegister(this@LinkFragment, provider, callback)
                } else {
                    // Email links skip the terms step and link right away.
                    progressVisibility = View.VISIBLE
                    binding?.progress?.root?.visibility = View.VISIBLE
                    val user = Auth.getAccessToken()?.user
                    user?.link(requireActivity(), provider, MemberEmailLinkResultHandler(this@LinkFragment, provider))
                }
            }
        }
        adapter.submitList(items)
        binding?.listView?.adapter = adapter

        if (!viewTracked) {
            viewTracked = true
            logEvent("view.settings.account.connect")
        }
    }

    companion object
}
