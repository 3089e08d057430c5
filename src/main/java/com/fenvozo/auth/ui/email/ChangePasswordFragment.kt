/*
 * Runs the email account's password-change screen as a fragment. It checks the two fields, starts
 * Email.changePassword with ChangePasswordResultHandler, and exposes public methods for the
 * handlers to call back into: progress, alerts, captcha and popping the back stack. State that
 * must outlive a view rebuilt on rotation lives on the fragment, not the binding. The caller sets
 * listener before the screen is shown; back and close pop the back stack first and then call it.
 */
package com.fenvozo.auth.ui.email

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import com.fenvozo.auth.googleplaygames.alert.AlertFragment
import com.fenvozo.auth.ui.ChangePasswordResultHandler
import com.fenvozo.auth.ui.ChangePasswordSubmitHandler
import com.fenvozo.auth.ui.FragmentBackListener
import com.fenvozo.auth.ui.PasswordChangedAlertListener
import com.fenvozo.auth.ui.Utils
import com.fenvozo.auth.ui.captcha.CaptchaUI
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailChangePasswordBinding
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import org.json.JSONObject

/**
 * The change-password screen of an email account (email): the current password and the new one,
 * changed through Email.changePassword (ChangePasswordResultHandler handles the answer, a wrong
 * current password or a refused new one shows under its field). Once changed, the player may sign
 * out every other session. The listener gets success, the canceled result on back, or
 * EmailUI.closeAllResult on close.
 */
class ChangePasswordFragment : Fragment(), FragmentBackListener {
    /**
     * Set in onAttach; reading it before attach throws, since it is lateinit.
     */
    lateinit var attachedContext: Context
    /**
     * Null until onCreateView, so every access, including the handlers', goes through a null-safe
     * call.
     */
    var binding: StoveAuthUiEmailChangePasswordBinding? = null
    /**
     * Set by the caller; while it is null, results are dropped.
     */
    var listener: ((Result, Map<String, String>) -> Unit)? = null
    var email: String? = null
    val logTag = "ChangePasswordFragment"

    /**
     * Filled by setCaptchaEventParameter and sent with the captcha.show event; it is null until
     * then.
     */
    private var captchaEventParameter: JSONObject? = null
    /**
     * Kept here so that onViewCreated can restore the spinner on a view rebuilt by the detach and
     * attach in onConfigurationChanged.
     */
    private var progressVisibility = View.GONE
    /**
     * Makes view.change.pw log once for each fragment instance, not once for every rebuilt view.
     */
    private var viewLogged = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachedContext = context
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Utils.contextOrientationUpdate(attachedContext, newConfig.orientation)
        // Detaching and reattaching destroys and recreates the view, so onCreateView inflates the
        // layout for the new orientation; only the fragment's own fields carry over.
        requireActivity().supportFragmentManager.beginTransaction().detach(this).attach(this).commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = StoveAuthUiEmailChangePasswordBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.progress?.root?.visibility = progressVisibility
        // With one entry or none on the back stack there is nothing to go back to, so the back
        // button is hidden but keeps its space.
        if (requireActivity().supportFragmentManager.backStackEntryCount <= 1) {
            binding?.backButton?.visibility = View.INVISIBLE
        }
        binding?.backButton?.setOnClickListener { onBackPressed() }
        binding?.closeButton?.setOnClickListener { onCloseClick() }
        binding?.changePasswordButton?.setOnClickListener { onChangePasswordClick(it) }
        if (!viewLogged) {
            viewLogged = true
            logEvent("view.change.pw")
        }
    }

    override fun onBackPressed() {
        logEvent("click.change.pw.cancel")
        // The pop comes before the listener runs, so the listener finds this screen already gone.
        popBackStack()
        listener?.invoke(Result.canceledResult, emptyMap())
    }

    private fun onCloseClick() {
        logEvent("click.change.pw.close")
        popBackStack()
        listener?.invoke(EmailUI.closeAllResult, emptyMap())
    }

    private fun onChangePasswordClick(view: View) {
        logEvent("click.change.pw")
        val currentPassword = binding?.currentPasswordEditText?.text.toString()
        // The new password is read from confirmPasswordEditText.
        val newPassword = binding?.confirmPasswordEditText?.text.toString()
        // The text is not trimmed, so a field holding only spaces passes this check.
        if (currentPassword.isEmpty() || newPassword.isEmpty()) {
            EmailUI.showMessage(this, "stove_auth_ui_password_alert_empty_field")
            return
        }
        // Clears the layout's error state left by an earlier attempt before the new request goes
        // out.
        binding?.incorrectCurrentPassword = false
        binding?.equalNewPassword = true
        hideKeyboard(view)
        setProgressVisibility(View.VISIBLE)
        // The spinner stays visible until a handler calls setProgressVisibility again.
        Email.changePassword(attachedContext, currentPassword, newPassword, null, null, ChangePasswordResultHandler(this))
    }

    /**
     * Public so the handlers can hide the spinner; the value is also stored for a rebuilt view.
     */
    fun setProgressVisibility(visibility: Int) {
        progressVisibility = visibility
        binding?.progress?.root?.visibility = visibility
    }

    fun hideKeyboard(view: View) {
        val inputMethodManager = attachedContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 hides the keyboard without conditions; any view in the window gives a usable
        // token.
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Changed: sign out every other session (1), or keep them and end the screen. */
    fun showPasswordChanged() {
        AlertFragment.getAlertFragment(
            null,
            Utils.getString(attachedContext, "stove_auth_ui_password_changed"),
            Utils.getString(attachedContext, "stove_auth_ui_password_changed_sign_out_all"),
            Utils.getString(attachedContext, "stove_auth_ui_password_changed_keep"),
            null,
            PasswordChangedAlertListener(this)
        ).show(requireActivity().supportFragmentManager, "alertFragment")
    }

    /** Signing out the other sessions failed: retry (1), or end the screen with the password changed. */
    fun showRetryRemoveAllSession() {
        AlertFragment.getAlertFragment(
            null,
            Utils.getString(attachedContext, "stove_auth_ui_remove_all_session_failed"),
            Utils.getString(attachedContext, "stove_auth_ui_retry"),
            Utils.getString(attachedContext, "stove_auth_ui_password_changed_keep"),
            null,
            PasswordChangedAlertListener(this)
        ).show(requireActivity().supportFragmentManager, "alertFragment")
    }

    /** The answer that asked for the captcha goes with the captcha's log event. */
    fun setCaptchaEventParameter(result: Result) {
        captchaEventParameter = JSONObject().put("result", result.toJSONObject())
    }

    /** The password change is sent again, with the captcha's token, once it is solved. */
    fun showCaptcha() {
        // The spinner stays up while the captcha loads and runs.
        setProgressVisibility(View.VISIBLE)
        Log.add(attachedContext, LogEvent("captcha.show", parameters = captchaEventParameter))
        CaptchaUI.load(this, Utils.signinCaptChaSiteKey, ChangePasswordSubmitHandler(this))
    }

    /**
     * Callbacks check this before touching the UI, because after onSaveInstanceState fragment
     * transactions and dialog shows throw.
     */
    fun isFragmentNotAdded(): Boolean = !isAdded || isStateSaved

    fun popBackStack() {
        val fragmentManager = requireActivity().supportFragmentManager
        // A pop after the state is saved would throw, so it is skipped and the fragment stays on
        // the back stack.
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }
    }

    private fun logEvent(event: String) {
        // A detached fragment has no context, so the event is dropped instead of failing.
        Log.add(context ?: return, LogEvent(event))
    }
}
