/*
 * Shows an email field and a send button, and starts email verification through Email.verify with
 * a SendEmailCallback wrapping this fragment. The back key, the back button and the close button
 * all pop the activity's back stack when it is allowed, then report to listener with an empty map.
 * Set email, isManualLogin and listener before the view is built, because onViewCreated reads
 * them. progressVisibility and viewEventSent live on the fragment rather than the view, so they
 * survive the view being rebuilt in onConfigurationChanged.
 */
package com.fenvozo.auth.ui.email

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
import com.fenvozo.auth.ui.Utils
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailVerifyBinding
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent

class VerifyFragment : Fragment(), FragmentBackListener {

    private val TAG = "VerifyFragment"

    companion object

    internal lateinit var attachedContext: Context

    /**
     * When true, the back button is hidden in onViewCreated.
     */
    var isManualLogin: Boolean = false
    /**
     * Gets the outcome: Result.canceledResult on back or cancel, EmailUI.closeAllResult on close,
     * each with an empty map.
     */
    var listener: ((Result, Map<String, String>) -> Unit)? = null
    internal var binding: StoveAuthUiEmailVerifyBinding? = null
    /**
     * Keeps the view event to one log per fragment instance, even though onViewCreated runs again
     * on every detach/attach.
     */
    private var viewEventSent: Boolean = false

    /**
     * Copied into the edit text in onViewCreated, so a change made after that does not reach the
     * field.
     */
    var email: String = ""
    /**
     * Reapplied in onViewCreated, so a progress overlay shown before a rebuild is shown again
     * afterwards.
     */
    internal var progressVisibility: Int = View.GONE

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Kept for the orientation update and for Email.verify.
        attachedContext = context
    }

    override fun onBackPressed() {
        logEvent("click.request.verify.email.cancel")
        requireActivity().supportFragmentManager.run {
            // FragmentManager throws IllegalStateException if it is asked to pop after state is
            // saved, so the pop is skipped then.
            if (!isStateSaved)
                popBackStack()
        }
        // The listener is still told, even when the pop was skipped.
        listener?.invoke(Result.canceledResult, mapOf())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Utils.contextOrientationUpdate(attachedContext, newConfig.orientation)

        // Detaching and reattaching destroys and recreates the view, so the layout is inflated
        // again for the new orientation and onViewCreated restores the email and progress state.
        requireActivity().supportFragmentManager.beginTransaction().detach(this).attach(this).commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = StoveAuthUiEmailVerifyBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.progress?.root?.visibility = progressVisibility
        // With one back stack entry or fewer there is nothing behind this screen to go back to, so
        // the button is hidden but still takes up space.
        if (isManualLogin || requireActivity().supportFragmentManager.backStackEntryCount <= 1) {
            binding?.backButton?.visibility = View.INVISIBLE
        }
        binding?.backButton?.setOnClickListener {
            onCancelClick(it)
        }
        binding?.closeButton?.setOnClickListener {
            onCloseClick(it)
        }
        binding?.emailEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The send button is enabled only for non-empty text. The watcher is added before
                // setText below, so the initial email already sets the button state.
                binding?.sendEmailButton?.isEnabled = s?.toString()?.isNotEmpty() == true
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })
        binding?.emailEditText?.setText(email)

        binding?.verifyAnother?.setOnClickListener {
            onVerifyAnotherClick(it)
        }
        binding?.sendEmailButton?.setOnClickListener {
            onSendEmailClick(it)
        }

        if (!viewEventSent) {
            viewEventSent = true
            logEvent("view.request.verify.email")
        }
    }

    private fun onCancelClick(view: View) {
        logEvent("click.request.verify.email.cancel")
        requireActivity().supportFragmentManager.run {
            if (!isStateSaved)
                popBackStack()
        }
        listener?.invoke(Result.canceledResult, mapOf())
    }

    private fun onCloseClick(view: View) {
        logEvent("click.request.verify.email.close")
        requireActivity().supportFragmentManager.run {
            if (!isStateSaved)
                popBackStack()
        }
        // Differs from cancel only in the log event and in reporting closeAllResult.
        listener?.invoke(EmailUI.closeAllResult, mapOf())
    }

    private fun onVerifyAnotherClick(view: View) {
        logEvent("click.request.verify.emailchange")
        EmailUI.verifyAnother(this, VerifyAnotherCallback(this))
    }

    private fun onSendEmailClick(view: View) {
        logEvent("click.request.verify.email")
        // Saved as well as applied, so the overlay survives a view rebuild while the request runs.
        progressVisibility = View.VISIBLE
        binding?.progress?.root?.visibility = View.VISIBLE
        Email.verify(attachedContext, SendEmailCallback(this))
    }

    private fun logEvent(type: String) {
        // If the fragment is detached and context is null, nothing is logged.
        Log.add(this.context ?: return, LogEvent(type))
    }
}
