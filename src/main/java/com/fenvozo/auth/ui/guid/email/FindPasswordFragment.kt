/*
 * Shows a screen where the user enters an e-mail address to request a password-reset mail, then
 * reports the outcome to the host through the listener callback. The view lives in a nullable
 * binding; onViewCreated wires the buttons, enables sending only for non-blank input and locks the
 * field when an e-mail was preset. Sending shows a progress overlay and calls Email.findPassword,
 * then routes the result to a success dialog, an unregistered-email notice or generic handling.
 * Back and close both pop the back stack and notify the listener.
 */
package com.fenvozo.auth.ui.guid.email

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.fenvozo.auth.ui.FragmentBackListener
import com.fenvozo.auth.ui.SilentResultCallback
import com.fenvozo.auth.ui.Utils
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiEmailFindPasswordBinding
import com.fenvozo.auth.ui.email.Email
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent

internal class FindPasswordFragment : Fragment(), FragmentBackListener {

    private lateinit var attachedContext: Context

    private var binding: GuidStoveAuthUiEmailFindPasswordBinding? = null

    var listener: ((Result, Map<String, String>) -> Unit)? = null
    private var viewLogged: Boolean = false

    /**
     * Must be set before the view is created to prefill and lock the field; a value set later does
     * not reach an existing view.
     */
    var email: String? = null

    /**
     * Kept in a field so that a re-created view (see the detach/attach in onConfigurationChanged)
     * restores the overlay state in onViewCreated.
     */
    private var progressVisibility: Int = View.GONE

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.attachedContext = context
    }

    override fun onBackPressed() {
        onCancelClick()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Utils.contextOrientationUpdate(attachedContext, newConfig.orientation)
        // Detaching and reattaching re-inflates the view so layout resources for the new
        // orientation are used; the fragment instance and its fields survive.
        requireActivity().supportFragmentManager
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
        binding = GuidStoveAuthUiEmailFindPasswordBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.progress?.root?.visibility = progressVisibility

        // With at most one back stack entry there is no earlier screen to return to; INVISIBLE
        // keeps the button's layout space.
        if (requireActivity().supportFragmentManager.backStackEntryCount <= 1) {
            binding?.backButton?.visibility = View.INVISIBLE
        }
        binding?.backButton?.setOnClickListener { onCancelClick() }
        binding?.closeButton?.setOnClickListener(::onCloseClick)
        binding?.emailEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding?.sendEmailButton?.isEnabled =
                    s != null && s.toString().trim().isNotEmpty()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        email?.let {
            binding?.emailEditText?.setText(it)
            binding?.emailEditText?.isEnabled = false
        }
        binding?.sendEmailButton?.setOnClickListener(::onSendEmailClick)
        // The flag lives on the fragment instance, so re-created views log the view event only
        // once.
        if (!viewLogged) {
            viewLogged = true
            logEvent("view.signin.find.pw")
        }
    }

    private fun onSendEmailClick(view: View) {
        logEvent("click.signin.find.pw")
        progressVisibility = View.VISIBLE
        binding?.progress?.root?.visibility = View.VISIBLE
        Email.findPassword(attachedContext, binding?.emailEditText?.text.toString()) { result ->
            progressVisibility = View.GONE
            binding?.progress?.root?.visibility = View.GONE
            // Showing dialogs on a detached fragment or after state is saved can fail, so the
            // result is only traced and dropped.
            if (!isAdded || isStateSaved) {
                Logger.trace(
                    LogLevel.ERROR,
                    "$tag.onViewCreated",
                    logTagList("isFragmentNotAdded")
                )
                return@findPassword
            }
            when {
                result.isSuccessful() -> {
                    EmailUI.showEmailSentSuccessfully(this, EmailSentCallback(this))
                }
                // For example, a server error with code 10102 shows the unregistered notice, while
                // any other server error code goes to OperationUI.handleResult.
                result.isServerError() &&
                        result.errorCode == ERROR_SERVER_UNREGISTERED_EMAIL -> {
                    EmailUI.showUnregisteredEmail(this)
                }
                else -> OperationUI.handleResult(this, result, SilentResultCallback)
            }
        }
    }

    private fun onCancelClick() {
        logEvent("click.signin.find.pw.cancel")
        val fragmentManager = requireActivity().supportFragmentManager
        // Popping after state is saved throws IllegalStateException, so the pop is skipped but the
        // listener is still notified.
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }
        listener?.invoke(Result.canceledResult, emptyMap())
    }

    private fun onCloseClick(view: View) {
        logEvent("click.signin.find.pw.close")
        val fragmentManager = requireActivity().supportFragmentManager
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }
        // Reports closeAllResult instead of the canceled result, letting the listener tell closing
        // the whole flow apart from stepping back.
        listener?.invoke(EmailUI.closeAllResult, emptyMap())
    }

    private fun logEvent(event: String) {
        // context is null once detached, so the event is silently dropped then.
        val context = context ?: return
        Log.add(context, LogEvent(event))
    }

    companion object {
        // Server error code returned when the e-mail address is not registered
        private const val ERROR_SERVER_UNREGISTERED_EMAIL = 10102
    }
}
