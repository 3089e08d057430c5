/*
 * Confirms a pending email verification: it shows the address being verified, masked by
 * maskingEmail when isAnotherEmail is set, and a resend link built from two string resources. The
 * confirm button asks Email.fetchVerified about session and hands the answer to a
 * VerifyConfirmCallback, while the resend link calls Email.verifyAnother with email, or
 * Email.verify, with a VerifyConfirmResendCallback. isAnotherEmail, session and email are plain
 * fields read when the view is built and when buttons are pressed, so they need to be set before
 * onViewCreated. Back, cancel and close pop the back stack when allowed and report canceledResult
 * or EmailUI.closeAllResult to listener.
 */
package com.fenvozo.auth.ui.email

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.fenvozo.auth.ui.FragmentBackListener
import com.fenvozo.auth.ui.Utils
import com.fenvozo.auth.ui.VerifyConfirmResendCallback
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailVerifyConfirmBinding
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent

class VerifyConfirmFragment : Fragment(), FragmentBackListener {
    internal var binding: StoveAuthUiEmailVerifyConfirmBinding? = null
    private var viewLogged = false
    private val tag: String = VerifyConfirmFragment::class.java.simpleName

    internal lateinit var attachedContext: Context
    var listener: ((Result, Map<String, String>) -> Unit)? = null

    /**
     * Chooses both the masked display in onViewCreated and which Email call reVerificationSession
     * makes.
     */
    var isAnotherEmail = false

    /**
     * Passed unchanged to Email.fetchVerified by onSendClicked.
     */
    var session = ""
    var email = ""

    internal var progressVisibility: Int = View.GONE

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.attachedContext = context
    }

    override fun onBackPressed() {
        logEvent("click.request.verify.email.confirm.cancel")
        // Popping after the state is saved would throw IllegalStateException, so it is skipped
        // then; listener is told either way.
        requireActivity().supportFragmentManager.run {
            if (!isStateSaved) {
                popBackStack()
            }
        }
        listener?.invoke(Result.canceledResult, emptyMap())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Utils.contextOrientationUpdate(attachedContext, newConfig.orientation)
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
        return StoveAuthUiEmailVerifyConfirmBinding
            .inflate(inflater, container, false)
            .also { binding = it }
            .root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restores the spinner state kept on the fragment when the view is rebuilt after a
        // configuration change.
        binding?.progress?.root?.visibility = progressVisibility

        if (requireActivity().supportFragmentManager.backStackEntryCount <= 1) {
            binding?.backButton?.visibility = View.INVISIBLE
        }

        binding?.backButton?.setOnClickListener { onCancelClicked(it) }
        binding?.closeButton?.setOnClickListener { onCloseClicked(it) }

        binding?.verifyEmail?.text = if (isAnotherEmail) maskingEmail(email) else email
        binding?.sendEmail?.let { sendEmail ->
            val context = attachedContext
            // Shows the spinner, stores its state so a rebuilt view keeps it, and requests a new
            // email.
            val onResend = {
                logEvent("click.request.verify.email.confirm.resend")
                progressVisibility = View.VISIBLE
                binding?.progress?.root?.visibility = progressVisibility
                reVerificationSession()
            }

            // The link word is appended after a space and located again below, so only that word
            // becomes the link; for example "Didn't get it?" and "Resend" give "Didn't get it?
            // Resend" with start 15 and end 21.
            val message = Utils.getString(context, "stove_auth_ui_email_verify_confirm_resend_message") + " " +
                Utils.getString(context, "stove_auth_ui_email_verify_confirm_resend_button")
            val string = SpannableString(message)
            val linkText = Utils.getString(context, "stove_auth_ui_email_verify_confirm_resend_button")
            // indexOf takes the first occurrence; with none (-1) the text is shown without a link.
            val start = string.indexOf(linkText)
            if (start != -1) {
                val end = linkText.length + start

                string.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                string.setSpan(
                    ForegroundColorSpan(
                        Color.parseColor("#333333")
                    ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // All three spans share one range, so the underlined, recoloured word is exactly
                // the clickable one.
                string.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        onResend()
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            sendEmail.text = string
        }
        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpan, so the
        // resend link would not react.
        binding?.sendEmail?.movementMethod = LinkMovementMethod.getInstance()

        binding?.sendEmailButton?.setOnClickListener { onSendClicked(it) }

        // The view event is logged once per fragment instance, even when the view is recreated.
        if (!viewLogged) {
            viewLogged = true
            logEvent("view.request.verify.email.confirm")
        }
    }

    private fun onCancelClicked(view: View) {
        logEvent("click.request.verify.email.confirm.cancel")
        requireActivity().supportFragmentManager.run {
            if (!isStateSaved) {
                popBackStack()
            }
        }
        listener?.invoke(Result.canceledResult, emptyMap())
    }

    private fun onCloseClicked(view: View) {
        logEvent("click.request.verify.email.confirm.close")
        requireActivity().supportFragmentManager.run {
            if (!isStateSaved) {
                popBackStack()
            }
        }
        listener?.invoke(EmailUI.closeAllResult, emptyMap())
    }

    private fun onSendClicked(view: View) {
        logEvent("click.request.verify.email.confirm")
        progressVisibility = View.VISIBLE
        binding?.progress?.root?.visibility = progressVisibility
        // The answer goes to VerifyConfirmCallback, which gets this fragment; the spinner shown
        // above is not hidden in this class.
        Email.fetchVerified(
            attachedContext,
            session,
            VerifyConfirmCallback(this)
        )
    }

    private fun reVerificationSession() {
        val callback = VerifyConfirmResendCallback(this)
        // verifyAnother resends to the stored address; verify takes no address here.
        if (isAnotherEmail) {
            Email.verifyAnother(attachedContext, email, callback)
        } else {
            Email.verify(attachedContext, callback)
        }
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

    // Keeps at most the first two characters of the local part and masks the rest
    fun maskingEmail(email: String): String {
        // Any address without exactly one @ is returned unmasked, since split then yields one part
        // or more than two.
        val parts = email.split("@")
        if (parts.size != 2) return email

        val localPart = parts[0]
        val domainPart = parts[1]

        // Traced: "abcde" gives "ab***", "ab" gives "a*", and "a" or an empty local part gives
        // "*"; the domain part is always kept as it is.
        val maskedLocalPart = if (localPart.length >= 3) {
            localPart.substring(0, 2) + "*".repeat(localPart.length - 2)
        } else if (localPart.length == 2) {
            localPart.substring(0, 1) + "*"
        } else {
            "*"
        }

        return "$maskedLocalPart@$domainPart"
    }

    fun logEvent(event: String) {
        // context is null once the fragment is detached, so events raised then are dropped.
        this.context?.let { context ->
            Log.add(context, LogEvent(event))
        }
    }

    companion object
}
