/*
 * Collects a second email address, forces it to lower case, and enables the send button only while
 * the text matches EmailUI.getEmailPattern(). Sending shows the progress overlay and passes the
 * address to Email.verifyAnother with an AnotherEmailSentCallback bound to this fragment. Back,
 * cancel and close each pop the back stack when the fragment manager allows it, then report
 * canceledResult or EmailUI.closeAllResult to listener. State such as progressVisibility and
 * viewLogged lives on the fragment, not the view, so it survives the view being rebuilt.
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
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailAnotherVerifyBinding
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent

class VerifyAnotherFragment : Fragment(), FragmentBackListener {
    internal var binding: StoveAuthUiEmailAnotherVerifyBinding? = null
    private var viewLogged = false
    private val tag: String = VerifyAnotherFragment::class.java.simpleName

    internal lateinit var attachedContext: Context
    /**
     * Receives the outcome of this screen; every outcome raised here comes with an empty map.
     */
    var listener: ((Result, Map<String, String>) -> Unit)? = null

    /**
     * Kept outside the view so onViewCreated can restore the spinner after onConfigurationChanged
     * rebuilds the view.
     */
    internal var progressVisibility: Int = View.GONE

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.attachedContext = context
    }

    override fun onBackPressed() {
        logEvent("click.request.verify.email.change.cancel")
        requireActivity().supportFragmentManager.run {
            // popBackStack after the state is saved would throw IllegalStateException, so the pop
            // is skipped then, but listener is still told.
            if (!isStateSaved) {
                popBackStack()
            }
        }
        listener?.invoke(Result.canceledResult, emptyMap())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Utils.contextOrientationUpdate(attachedContext, newConfig.orientation)
        // Detach and attach destroy and recreate the view, so the layout is inflated again for the
        // new orientation while this instance and its fields stay.
        requireActivity().supportFragmentManager.beginTransaction()
            .detach(this)
            .attach(this)
            .commit()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return StoveAuthUiEmailAnotherVerifyBinding
            .inflate(inflater, container, false)
            .also { binding = it }
            .root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.progress?.root?.visibility = progressVisibility

        // With one back stack entry or none there is no earlier screen; INVISIBLE keeps the
        // button's space in the layout.
        if (requireActivity().supportFragmentManager.backStackEntryCount <= 1) {
            binding?.backButton?.visibility = View.INVISIBLE
        }

        binding?.backButton?.setOnClickListener { onCancelClicked(it) }
        binding?.closeButton?.setOnClickListener { onCloseClicked(it) }

        binding?.emailEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Keeps the typed address in lower case
                if (s.toString() != s.toString().lowercase()) {
                    // setText re-enters this method with lowercased text, which passes the check,
                    // so nesting stops after one level; setSelection moves the cursor back to the
                    // end.
                    binding?.emailEditText?.setText(s.toString().lowercase())
                    binding?.emailEditText?.setSelection(binding?.emailEditText?.length()!!)
                }

                val email = s.toString()
                // The pattern is not checked again in onSendClicked, so this enabled state is the
                // only gate on the address.
                binding?.sendEmailButton?.isEnabled = EmailUI.getEmailPattern().matcher(email).matches()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        binding?.sendEmailButton?.setOnClickListener { onSendClicked(it) }

        // The view event is logged once per fragment instance, even when the view is recreated.
        if (!viewLogged) {
            viewLogged = true
            logEvent("view.request.verify.email.change")
        }
    }

    private fun onCancelClicked(view: View) {
        logEvent("click.request.verify.email.change.cancel")
        requireActivity().supportFragmentManager.run {
            if (!isStateSaved) {
                popBackStack()
            }
        }
        listener?.invoke(Result.canceledResult, emptyMap())
    }

    private fun onCloseClicked(view: View) {
        logEvent("click.request.verify.email.change.close")
        requireActivity().supportFragmentManager.run {
            if (!isStateSaved) {
                popBackStack()
            }
        }
        listener?.invoke(EmailUI.closeAllResult, emptyMap())
    }

    private fun onSendClicked(view: View) {
        logEvent("click.request.verify.email.change")
        // Stored as well as applied, so a view rebuilt while the request runs still shows the
        // spinner; nothing in this class hides it again.
        progressVisibility = View.VISIBLE
        binding?.progress?.root?.visibility = progressVisibility
        Email.verifyAnother(
            attachedContext,
            binding?.emailEditText?.text.toString(),
            AnotherEmailSentCallback(this)
        )
    }

    fun isFragmentNotAdded(): Boolean {
        return !isAdded || isStateSaved
    }

    fun popBackStack() {
        val supportFragmentManager = requireActivity().supportFragmentManager
        if (!supportFragmentManager.isStateSaved) {
            supportFragmentManager.popBackStack()
        }
    }

    fun logEvent(event: String) {
        // context is null once the fragment is detached, so events raised then are dropped.
        this.context?.let { context ->
            Log.add(context, LogEvent(event))
        }
    }

    companion object
}
