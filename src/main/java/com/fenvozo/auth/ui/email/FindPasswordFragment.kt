/*
 * Shows a screen that asks for an email address and starts a password-reset request for it.
 * onViewCreated wires the buttons and enables Send only when the trimmed text is non-empty. An
 * email set beforehand is filled in and locked. Send shows the progress overlay and calls
 * Email.findPassword with a FindPasswordCallback that holds this fragment. The callback can use
 * isFragmentNotAdded and popBackStack. Back, cancel and close each log an event, pop the back
 * stack unless state is saved, and notify listener. progressVisibility and hasLoggedView live on
 * the fragment, so they outlast the view rebuild on configuration changes.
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
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailFindPasswordBinding
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent

class FindPasswordFragment : Fragment(), FragmentBackListener {
    companion object {}

    /**
     * Set in onAttach. Reading it before the fragment is attached throws
     * UninitializedPropertyAccessException.
     */
    lateinit var attachedContext: Context

    var binding: StoveAuthUiEmailFindPasswordBinding? = null
    /**
     * Must be set before the view is created for it to prefill the field.
     */
    var email: String? = null

    /**
     * The back, cancel and close paths here always pass an empty map.
     */
    var listener: ((Result, Map<String, String>) -> Unit)? = null

    /**
     * Kept on the fragment so onViewCreated restores the overlay after the view is rebuilt.
     */
    var progressVisibility: Int = View.GONE
    /**
     * Keeps the view event to one per fragment instance, even when onViewCreated runs again after
     * detach and attach.
     */
    var hasLoggedView = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachedContext = context
    }

    // 셀프 업데이트
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        Utils.contextOrientationUpdate(attachedContext, newConfig.orientation)
        // Detaching and re-attaching destroys and rebuilds the view, so the layout inflates again
        // with the new configuration.
        requireActivity().supportFragmentManager.beginTransaction().detach(this).attach(this).commit()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = StoveAuthUiEmailFindPasswordBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.progress?.root?.visibility = progressVisibility

        // back button
        if (requireActivity().supportFragmentManager.backStackEntryCount <= 1) {
            // With zero or one back-stack entries, nothing would be left to go back to. INVISIBLE
            // keeps the button's layout space.
            binding?.backButton?.visibility = View.INVISIBLE
        }
        binding?.backButton?.setOnClickListener { onCancelClick(it) }

        // close button
        binding?.closeButton?.setOnClickListener { onCloseClick(it) }

        // email edit text
        binding?.emailEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Trimming means whitespace-only input such as "  " leaves Send disabled.
                val email = s?.toString()?.trim()
                val isEnabled = !email.isNullOrEmpty()
                binding?.sendEmailButton?.isEnabled = isEnabled
            }

            override fun afterTextChanged(s: Editable?) {
                // nothing
            }
        })
        // The watcher is added before setText, so a prefilled email also enables Send.
        email?.also {
            binding?.emailEditText?.setText(it)
            binding?.emailEditText?.isEnabled = false
        }

        // send email button
        binding?.sendEmailButton?.setOnClickListener { onSendEmailClick(it) }

        if (!hasLoggedView) {
            hasLoggedView = true
            logEvent("view.signin.find.pw")
        }
    }

    override fun onBackPressed() {
        logEvent("click.signin.find.pw.cancel")

        val fragmentManager = requireActivity().supportFragmentManager
        // popBackStack after state is saved throws IllegalStateException. The pop is skipped then,
        // but the listener is still notified.
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }

        listener?.invoke(Result.getCanceledResult(), mapOf())
    }

    private fun onCancelClick(v: View) {
        logEvent("click.signin.find.pw.cancel")

        val fragmentManager = requireActivity().supportFragmentManager
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }

        listener?.invoke(Result.getCanceledResult(), mapOf())
    }

    private fun onCloseClick(v: View) {
        logEvent("click.signin.find.pw.close")

        val fragmentManager = requireActivity().supportFragmentManager
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }

        // Close reports EmailUI's close-all result, where back and cancel report a canceled
        // result.
        listener?.invoke(EmailUI.getCloseAllResult(), mapOf())
    }

    private fun onSendEmailClick(v: View) {
        logEvent("click.signin.find.pw")

        progressVisibility = View.VISIBLE
        binding?.progress?.root?.visibility = progressVisibility

        // The raw Editable is passed on as a string. Only the enabling check trims it.
        val email = binding?.emailEditText?.text
        Email.findPassword(attachedContext, email.toString(), FindPasswordCallback(this))
    }

    /**
     * True when the fragment is detached or its manager has saved state, so the caller can skip UI
     * work and transactions.
     */
    internal fun isFragmentNotAdded(): Boolean {
        return !isAdded || isStateSaved
    }

    /**
     * Performs the same guarded pop as the button handlers, without logging or notifying the
     * listener.
     */
    internal fun popBackStack() {
        val fragmentManager = requireActivity().supportFragmentManager
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }
    }

    fun logEvent(event: String) {
        // The nullable context is used so logging is skipped, not thrown, when the fragment is
        // detached.
        context?.also {
            Log.add(it, LogEvent(event))
        }
    }
}
