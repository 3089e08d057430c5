package com.fenvozo.auth.ui.guid.email

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.fenvozo.auth.ui.CaptchaCallback
import com.fenvozo.auth.ui.FragmentBackListener
import com.fenvozo.auth.ui.GuidEmailLoginResultCallback
import com.fenvozo.auth.ui.Utils
import com.fenvozo.auth.ui.captcha.CaptchaUI
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiEmailLoginBinding
import com.fenvozo.auth.ui.email.Email
import com.fenvozo.auth.ui.email.EmailProvider
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.termsofservice.TermsOfServiceUI
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import org.json.JSONObject

/**
 * The email sign-in screen (GUID version): email and password, sign-in through Email.login to the
 * game (GuidEmailLoginResultCallback handles the answer: an account without a game user agrees to the
 * game's terms and becomes one; CaptchaCallback handles a captcha the server asks for),
 * and the ways to find a password and to register (terms first). The listener gets success with
 * user_id and password, the canceled result on back, or EmailUI.closeAllResult on close.
 */
class LoginFragment : Fragment(), FragmentBackListener {
    lateinit var attachedContext: Context
    var binding: GuidStoveAuthUiEmailLoginBinding? = null
    var listener: ((Result, Map<String, String>) -> Unit)? = null
        private set

    fun setListener(listener: ((Result, Map<String, String>) -> Unit)?) {
        this.listener = listener
    }

    /** Set for linking an existing account (EmailUI.loginForLink): the sign-in carries regist_flag "1". */
    var isLink = false

    /** Set while the captcha that a sign-in answer asked for is open. */
    var captchaRequested = false

    val TAG = "LoginFragment"

    private var captchaEventParameter: JSONObject? = null

    /** Kept on the fragment so that a view rebuilt for a new orientation shows the spinner again. */
    private var progressVisibility = View.GONE
    private var viewLogged = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachedContext = context
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Utils.contextOrientationUpdate(attachedContext, newConfig.orientation)
        requireActivity().supportFragmentManager.beginTransaction().detach(this).attach(this).commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = GuidStoveAuthUiEmailLoginBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.progress?.root?.visibility = progressVisibility
        if (requireActivity().supportFragmentManager.backStackEntryCount <= 1) {
            binding?.backButton?.visibility = View.INVISIBLE
        }
        binding?.backButton?.setOnClickListener { onBackPressed() }
        binding?.closeButton?.setOnClickListener { onCloseClick() }
        binding?.loginButton?.setOnClickListener { onLoginClick() }
        binding?.findPasswordButton?.setOnClickListener { onFindPasswordClick() }
        binding?.registerButton?.setOnClickListener { onRegisterClick() }
        if (!viewLogged) {
            viewLogged = true
            logEvent("view.signin.email")
        }
    }

    override fun onBackPressed() {
        logEvent("click.signin.email.cancel")
        popBackStack()
        listener?.invoke(Result.canceledResult, emptyMap())
    }

    private fun onCloseClick() {
        logEvent("click.signin.email.close")
        popBackStack()
        listener?.invoke(EmailUI.closeAllResult, emptyMap())
    }

    private fun onLoginClick() {
        logEvent("click.signin.email")
        val email = binding?.emailEditText?.text.toString().trim()
        val password = binding?.passwordEditText?.text.toString()
        if (EmailUI.checkInput(this, email, password)) {
            login(mapOf("regist_flag" to if (isLink) "1" else "0"))
        }
    }

    private fun onFindPasswordClick() {
        logEvent("click.signin.email.find.pw")
        EmailUI.findPassword(this, null, ::onEmailScreenResult)
    }

    private fun onRegisterClick() {
        logEvent("click.signin.email.register")
        TermsOfServiceUI.agreeForRegister(this, EmailProvider()) { result, list ->
            when {
                result.isSuccessful && isLink -> EmailUI.registerForLink(this, list, null, ::onEmailScreenResult)
                result.isSuccessful -> EmailUI.register(this, list, null, ::onEmailScreenResult)
                result == EmailUI.closeAllResult -> onEmailScreenResult(result, emptyMap())
            }
        }
    }

    /**
     * The find-password and register screens come back here: a registered (or already
     * registered) email fills the email field, so the account signs in; close ends this screen.
     */
    private fun onEmailScreenResult(result: Result, map: Map<String, String>) {
        if (result == EmailUI.closeAllResult) {
            popBackStack()
            listener?.invoke(result, emptyMap())
        } else if (result.isSuccessful || result == EmailUI.doLoginResult) {
            (map["user_id"] ?: map["email"])?.let { binding?.emailEditText?.setText(it) }
        }
    }

    /** Signs in with the typed email and password; params carries regist_flag and a captcha's header. */
    fun login(params: Map<String, Any>) {
        setProgressVisibility(View.VISIBLE, true)
        val email = binding?.emailEditText?.text.toString().trim()
        val password = binding?.passwordEditText?.text.toString()
        Email.login(attachedContext, email, password, params, GuidEmailLoginResultCallback(this))
    }

    /** Shows or hides the spinner; with keep, a rebuilt view shows the same. */
    fun setProgressVisibility(visibility: Int, keep: Boolean) {
        if (keep) progressVisibility = visibility
        binding?.progress?.root?.visibility = visibility
    }

    /** The answer that asked for the captcha goes with the captcha's log event. */
    fun setCaptchaEventParameter(result: Result) {
        captchaEventParameter = JSONObject().put("result", result.toJSONObject())
    }

    fun showCaptcha() {
        captchaRequested = true
        setProgressVisibility(View.VISIBLE, true)
        Log.add(attachedContext, LogEvent("captcha.show", parameters = captchaEventParameter))
        CaptchaUI.load(this, Utils.signinCaptChaSiteKey, CaptchaCallback(this))
    }

    /** Detached or state saved: no transaction or dialog may run. */
    val isFragmentNotAdded: Boolean get() = !isAdded || isStateSaved

    fun popBackStack() {
        val fragmentManager = requireActivity().supportFragmentManager
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }
    }

    private fun logEvent(event: String) {
        Log.add(context ?: return, LogEvent(event))
    }
}
