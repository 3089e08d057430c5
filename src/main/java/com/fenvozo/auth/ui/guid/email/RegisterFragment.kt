package com.fenvozo.auth.ui.guid.email

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.GuidRegisterCaptchaCallback
import com.fenvozo.auth.ui.FragmentBackListener
import com.fenvozo.auth.ui.RegisterResultHandler
import com.fenvozo.auth.ui.Utils
import com.fenvozo.auth.ui.captcha.CaptchaUI
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiEmailRegisterBinding
import com.fenvozo.auth.ui.email.Email
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import org.json.JSONObject

/**
 * The email register screen (GUID version): email, password and the password again, registered
 * through Email.register with the terms agreed before (list) and the player's birth and nation,
 * then (unless linking) made a game user through Email.registerForGame. RegisterResultHandler
 * handles the answers, GuidRegisterCaptchaCallback a captcha the server asks for. The listener gets success,
 * EmailUI.doLoginResult with the email of an account already registered, the canceled result on
 * back, or EmailUI.closeAllResult.
 */
class RegisterFragment : Fragment(), FragmentBackListener {
    lateinit var attachedContext: Context
    var binding: GuidStoveAuthUiEmailRegisterBinding? = null
    var listener: ((Result, Map<String, String>) -> Unit)? = null
        private set

    fun setListener(listener: ((Result, Map<String, String>) -> Unit)?) {
        this.listener = listener
    }

    /** The terms the player agreed to for joining. */
    var list: List<TermsOfServiceData> = emptyList()
        private set
    var birth = ""
        private set
    var nation = ""
        private set

    fun setList(list: List<TermsOfServiceData>) {
        this.list = list
    }

    fun setBirth(birth: String) {
        this.birth = birth
    }

    fun setNation(nation: String) {
        this.nation = nation
    }

    /** Set for registering an account to link (EmailUI.registerForLink): regist_flag "1". */
    var isLink = false

    private var captchaEventParameter: JSONObject? = null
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
        binding = GuidStoveAuthUiEmailRegisterBinding.inflate(inflater, container, false)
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
        binding?.registerButton?.setOnClickListener { onRegisterClick() }
        if (!viewLogged) {
            viewLogged = true
            logEvent("view.signup.email")
        }
    }

    override fun onBackPressed() {
        logEvent("click.signup.email.cancel")
        popBackStack()
        listener?.invoke(Result.canceledResult, emptyMap())
    }

    private fun onCloseClick() {
        logEvent("click.signup.email.close")
        popBackStack()
        listener?.invoke(EmailUI.closeAllResult, emptyMap())
    }

    private fun onRegisterClick() {
        logEvent("click.signup.email")
        val email = binding?.emailEditText?.text.toString().trim()
        val password = binding?.passwordEditText?.text.toString()
        if (EmailUI.checkInput(this, email, password, binding?.confirmPasswordEditText?.text.toString())) {
            val extras = mutableMapOf<String, Any?>("regist_flag" to if (isLink) "1" else "0")
            if (birth.isNotEmpty()) extras["birth"] = birth
            if (nation.isNotEmpty()) extras["nation"] = nation
            showProgress(View.VISIBLE, true)
            Email.register(attachedContext, email, password, list, extras, RegisterResultHandler(this, email, password))
        }
    }

    /** Shows or hides the spinner; with keep, a rebuilt view shows the same. */
    fun showProgress(visibility: Int, keep: Boolean) {
        if (keep) progressVisibility = visibility
        binding?.progress?.root?.visibility = visibility
    }

    /** The answer that asked for the captcha goes with the captcha's log event. */
    fun setCaptchaEventParameter(result: Result) {
        captchaEventParameter = JSONObject().put("result", result.toJSONObject())
    }

    /** Registers email and password again once the captcha is solved. */
    fun showCaptcha(email: String, password: String) {
        showProgress(View.VISIBLE, true)
        Log.add(attachedContext, LogEvent("captcha.show", parameters = captchaEventParameter))
        CaptchaUI.load(this, Utils.registerCaptChaSiteKey, GuidRegisterCaptchaCallback(this, email, password))
    }

    /** Clears what was typed (another email is to be registered). */
    fun resetEditText() {
        binding?.emailEditText?.setText("")
        binding?.passwordEditText?.setText("")
        binding?.confirmPasswordEditText?.setText("")
    }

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
