package com.fenvozo.auth.ui.email

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.fenvozo.auth.Auth
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.AuthUIActivity
import com.fenvozo.auth.ui.NullableSuccessCallback
import com.fenvozo.auth.ui.Utils
import com.fenvozo.auth.googleplaygames.alert.AlertFragment
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.result.Result
import java.util.regex.Pattern

object EmailUI {

    const val EmailKey = "email"

    /**
     * The "all_close" extra set to "true" travels with this cancel result and separates it from an
     * ordinary cancel.
     */
    internal val closeAllResult = Result("com.fenvozo.cancel", 10, "Canceled", mapOf("all_close" to "true"))

    /**
     * Only one activity-based flow can wait for a result at a time: each login, register, verify
     * or findPassword call on an Activity overwrites this slot, so an earlier caller that has not
     * been answered yet is never called back.
     */
    private var pendingListener: ((Result, Map<String, String>) -> Unit)? = null

    internal val doLoginResult: Result = Result(Email.Domain, Email.DoLogin, "DoLogin")

    private val emailPattern = Pattern.compile("^([\\w-]+(?:\\.[\\w-]+)*)@((?:[\\w-]+\\.)*\\w[\\w-]{0,66})\\.([a-z]{2,6}(?:\\.[a-z]{2})?)$")

    internal fun getEmailPattern(): Pattern = emailPattern

    fun getDoLoginResult(): Result = doLoginResult

    fun getCloseAllResult(): Result = closeAllResult

    internal fun callbackListener(): ((Result, Map<String, String>) -> Unit) {
        // The slot is read and cleared before the listener runs. Each stored listener therefore
        // fires at most once, and a listener that starts a new activity flow from inside its
        // callback keeps the listener it just stored instead of having it wiped.
        return { result, extras ->
            val listener = pendingListener
            pendingListener = null
            listener?.invoke(result, extras)
        }
    }

    /**
     * It guides the user to log into GUID.
     *
     * @param activity The activity that called to login
     * @param listener A function returns successful login results or reasons for login cancellation.
     */
    @JvmStatic
    fun login(activity: Activity, listener: (Result, Map<String, String>) -> Unit) {
        // The listener must be stored before the activity starts, so that a result delivered
        // through callbackListener() finds it.
        this.pendingListener = listener
        val pkgApp = activity.applicationContext
        // The application context is used only to name the target component. The launch itself
        // goes through the calling activity, and the "type" extra selects which screen
        // AuthUIActivity shows.
        val loginIntent = Intent(pkgApp, AuthUIActivity::class.java)
        loginIntent.putExtra("type", "emailLogin")
        activity.startActivity(loginIntent)
    }

    /**
     * It guides the user to log into GUID.
     *
     * @param fragment The fragment that called to login
     * @param listener A function returns successful login results or reasons for login cancellation.
     */
    @JvmStatic
    fun login(fragment: Fragment, listener: (Result, Map<String, String>) -> Unit) {
        // Constants.enableGUID is read on every call, so the guid.email fragments or the local
        // ones are chosen per call rather than once.
        if (Constants.enableGUID) {
            val loginFragment = com.fenvozo.auth.ui.guid.email.LoginFragment()
            // The fragment's callback is posted through ThreadHelper.runOnUiThread. The caller's
            // listener therefore runs on the UI thread whichever thread the fragment reports from.
            loginFragment.setListener { result, extras -> ThreadHelper.runOnUiThread(ListenerRunnable(result, extras, listener)) }
            val fm = fragment.requireActivity().supportFragmentManager.beginTransaction()
            // The caller is hidden rather than replaced, so its view and state survive. Popping
            // the back stack entry removes the login fragment and shows the caller again.
            fm.hide(fragment)
            // The new fragment goes into the container that holds the caller's view. requireView()
            // throws if the caller has no view yet, and the cast needs that parent to be a
            // ViewGroup.
            fm.add((fragment.requireView().parent as ViewGroup).id, loginFragment, "LoginFragment")
            fm.addToBackStack(null)
                .commit()
        } else {
            val loginFragment = LoginFragment()
            loginFragment.setListener { result, extras -> ThreadHelper.runOnUiThread(ListenerRunnable(result, extras, listener)) }
            val fm = fragment.requireActivity().supportFragmentManager.beginTransaction()
            fm.hide(fragment)
            fm.add((fragment.requireView().parent as ViewGroup).id, loginFragment, "LoginFragment")
            fm.addToBackStack(null)
                .commit()
        }
    }

    /**
     * It guides to login when user want to link already joined GUID to new account.
     *
     * @param fragment The fragment that called to login
     * @param listener A function returns successful login results or reasons for login cancellation.
     */
    @JvmStatic
    fun loginForLink(fragment: Fragment, listener: (Result, Map<String, String>) -> Unit) {
        if (Constants.enableGUID) {
            val loginFragment = com.fenvozo.auth.ui.guid.email.LoginFragment()
            // With link set, the same login screen runs for linking an existing account.
            loginFragment.isLink = true
            loginFragment.setListener { result, extras ->
                ThreadHelper.runOnUiThread(ListenerRunnable(result, extras, listener))
            }
            val fm = fragment.requireActivity().supportFragmentManager.beginTransaction()
            fm.hide(fragment)
            fm.add((fragment.requireView().parent as ViewGroup).id, loginFragment, "LoginFragment")
            fm.addToBackStack(null)
                .commit()
        } else {
            val loginFragment = LoginFragment()
            loginFragment.isLink = true
            loginFragment.setListener { result, extras ->
                ThreadHelper.runOnUiThread(ListenerRunnable(result, extras, listener))
            }
            val fm = fragment.requireActivity().supportFragmentManager.beginTransaction()
            fm.hide(fragment)
            fm.add((fragment.requireView().parent as ViewGroup).id, loginFragment, "LoginFragment")
            fm.addToBackStack(null)
                .commit()
        }
    }

    /**
     * Register an email account with GUID. Upon returning from activity using this value,
     * the result will be returned as a callback set on listener.
     *
     * @param activity The activity that called to register
     * @param list A list of objects showing the terms of service required for joining GUID.
     * @param userInfo AddtionalPlayerInfo Data Model Class provide to birth and nation. Pass null if either is empty.
     * @param listener A function returns successful registration results or reasons for registration cancellation.
     */
    @JvmStatic
    fun register(
        activity: Activity,
        list: List<TermsOfServiceData>,
        userInfo: Map<String, String>? = null,
        listener: (Result, Map<String, String>) -> Unit
    ) {
        this.pendingListener = listener
        val pkgApp = activity.applicationContext
        val registerIntent = Intent(pkgApp, AuthUIActivity::class.java)
        // The terms list is converted to an array before it is put into the intent extra.
        registerIntent.putExtra("termsOfServiceDataList", list.toTypedArray())
        // A missing userInfo, or a missing "birth" or "nation" key, becomes an empty string, so
        // both extras are always present.
        registerIntent.putExtra("birth", userInfo?.get("birth") ?: "")
        registerIntent.putExtra("nation", userInfo?.get("nation") ?: "")
        registerIntent.putExtra("type", "register")
        activity.startActivity(registerIntent)
    }

    /**
     * Register an email account with GUID. Upon returning from activity using this value,
     * the result will be returned as a callback set on listener.
     *
     * @param fragment The fragment that called to register
     * @param list A list of objects showing the terms of service required for joining GUID.
     * @param userInfo AddtionalPlayerInfo Data Model Class provide to birth and nation. Pass null if either is empty.
     * @param listener A function returns successful registration results or reasons for registration cancellation.
     */
    @JvmStatic
    fun register(
        fragment: Fragment,
        list: List<TermsOfServiceData>,
        userInfo: Map<String, String>? = null,
        listener: (Result, Map<String, String>) -> Unit
    ) {
        if (Constants.enableGUID) {
            val registerFragment = com.fenvozo.auth.ui.guid.email.RegisterFragment()
            registerFragment.setList(list)
            // Missing birth or nation values default to an empty string here, the same way the
            // activity overload does.
            registerFragment.setBirth(userInfo?.get("birth") ?: "")
            registerFragment.setNation(userInfo?.get("nation") ?: "")
            registerFragment.setListener { result, extras ->
                ThreadHelper.runOnUiThread(ListenerRunnable(result, extras, listener))
            }
            val fm = fragment.requireActivity().supportFragmentManager.beginTransaction()
            fm.hide(fragment)
            fm.add((fragment.requireView().parent as ViewGroup).id, registerFragment, "RegisterFragment")
            fm.addToBackStack(null)
                .commit()
        } else {
            val registerFragment = RegisterFragment()
            registerFragment.setList(list)
            registerFragment.setBirth(userInfo?.get("birth") ?: "")
            registerFragment.setNation(userInfo?.get("nation") ?: "")
            registerFragment.setListener { result, extras ->
                ThreadHelper.runOnUiThread(ListenerRunnable(result, extras, listener))
            }
            val fm = fragment.requireActivity().supportFragmentManager.beginTransaction()
            fm.hide(fragment)
            fm.add((fragment.requireView().parent as ViewGroup).id, registerFragment, "RegisterFragment")
            fm.addToBackStack(null)
                .commit()
        }
    }

    /**
     * Register an email account with GUID for linking to an account.
     *
     * @param fragment The fragment that called to register
     * @param list A list of objects showing the terms of service required for joining GUID.
     * @param userInfo AddtionalPlayerInfo Data Model Class provide to birth and nation. Pass null if either is empty.
     * @param listener A function returns successful registration results or reasons for registration cancellation.
     */
    @JvmStatic
    fun registerForLink(
        fragment: Fragment,
        list: List<TermsOfServiceData>,
        userInfo: Map<String, String>? = null,
        listener: (Result, Map<String, String>) -> Unit
    ) {
        if (Constants.enableGUID) {
            val registerFragment = com.fenvozo.auth.ui.guid.email.RegisterFragment()
            registerFragment.setList(list)
            registerFragment.isLink = true
            registerFragment.setBirth(userInfo?.get("birth") ?: "")
            registerFragment.setNation(userInfo?.get("nation") ?: "")
            registerFragment.setListener { result, extras ->
                ThreadHelper.runOnUiThread(ListenerRunnable(result, extras, listener))
            }
            val fm = fragment.requireActivity().supportFragmentManager.beginTransaction()
            fm.hide(fragment)
            fm.add((fragment.requireView().parent as ViewGroup).id, registerFragment, "RegisterFragment")
            fm.addToBackStack(null)
                .commit()
        } else {
            val registerFragment = RegisterFragment()
            registerFragment.setList(list)
            registerFragment.isLink = true
            registerFragment.setBirth(userInfo?.get("birth") ?: "")
            registerFragment.setNation(userInfo?.get("nation") ?: "")
            registerFragment.setListener { result, extras ->
                ThreadHelper.runOnUiThread(ListenerRunnable(result, extras, listener))
            }
            val fm = fragment.requireActivity().supportFragmentManager.beginTransaction()
            fm.hide(fragment)
            fm.add((fragment.requireView().parent as ViewGroup).id, registerFragment, "RegisterFragment")
            fm.addToBackStack(null)
                .commit()
        }
    }

    /**
     * Guide the verification of the account's email.
     *
     * @param activity The activity that called to verify
     * @param listener A function returns successful verification results or reasons for verification cancellation.
     */
    @JvmStatic
    fun verify(activity: Activity, listener: (Result, Map<String, String>) -> Unit) {
        var email = ""
        // Every provider user of type 1 overwrites email, so the last match wins. With no access
        // token or no such user, the verify screen receives an empty string.
        Auth.getAccessToken()?.user?.providerUsers?.let {
            for (user in it) {
                if (user.type.toInt() == 1) {
                    email = user.email!!
                }
            }
        }
        this.pendingListener = listener
        val pkgApp = activity.applicationContext
        val verifyIntent = Intent(pkgApp, AuthUIActivity::class.java)
        verifyIntent.putExtra("type", "emailVerify")
        verifyIntent.putExtra(EmailKey, email)
        activity.startActivity(verifyIntent)
    }

    /**
     * Guide the verification of the account's email.
     *
     * @param fragment The fragment that called to verify
     * @param listener A function returns successful verification results or reasons for verification cancellation.
     */
    @JvmStatic
    fun verify(fragment: Fragment, listener: (Result, Map<String, String>) -> Unit) {
        var email = ""
        Auth.getAccessToken()?.user?.providerUsers?.let {
            for (user in it) {
                if (user.type.toInt() == 1) {
                    email = user.email!!
                }
            }
        }
        val verifyFragment = VerifyFragment()
        verifyFragment.email = email
        verifyFragment.listener = { result, extras ->
            ThreadHelper.runOnUiThread(ListenerRunnable(result, extras, listener))
        }
        val fm = fragment.requireActivity().supportFragmentManager.beginTransaction()
        // Unlike login and register, this uses replace, so the caller's view is destroyed and only
        // rebuilt when the back stack entry is popped.
        fm.replace((fragment.requireView().parent as ViewGroup).id, verifyFragment, "VerifyFragment")
        fm.addToBackStack(null)
            .commit()
    }

    /**
     * Guide the verification for an additional email.
     *
     * @param fragment The fragment that called to verify
     * @param listener A function returns successful verification results or reasons for verification cancellation.
     */
    @JvmStatic
    fun verifyAnother(fragment: Fragment, listener: (Result, Map<String, String>) -> Unit) {
        val verifyFragment = VerifyAnotherFragment()
        verifyFragment.listener = { result, extras ->
            ThreadHelper.runOnUiThread(ListenerRunnable(result, extras, listener))
        }
        val fm = fragment.requireActivity().supportFragmentManager.beginTransaction()
        fm.replace((fragment.requireView().parent as ViewGroup).id, verifyFragment, "VerifyAnotherFragment")
        fm.addToBackStack(null).commit()
    }

    /**
     * Search for the password of the account.
     *
     * @param activity The activity that called to find password
     * @param listener A function returns successful finding password results or reasons for finding password cancellation.
     */
    @JvmStatic
    fun findPassword(activity: Activity, listener: (Result, Map<String, String>) -> Unit) {
        this.pendingListener = listener
        val pkgApp = activity.applicationContext
        val resetPasswordIntent = Intent(pkgApp, AuthUIActivity::class.java)
        resetPasswordIntent.putExtra("type", "findPassword")
        activity.startActivity(resetPasswordIntent)
    }

    /**
     * Search for the password of the account.
     *
     * @param fragment The fragment that called to find password
     * @param email The email where you want to search for your password. Use null to not fill in any email.
     * @param listener A function returns successful finding password results or reasons for finding password cancellation.
     */
    @JvmStatic
    fun findPassword(fragment: Fragment, email: String? = null, listener: (Result, Map<String, String>) -> Unit) {
        if (Constants.enableGUID) {
            val findPasswordFragment = com.fenvozo.auth.ui.guid.email.FindPasswordFragment()
            // A null email is passed through unchanged, leaving the find-password field unfilled.
            findPasswordFragment.email = email
            findPasswordFragment.listener = { result, extras ->
                ThreadHelper.runOnUiThread(ListenerRunnable(result, extras, listener))
            }
            val fm = fragment.requireActivity().supportFragmentManager.beginTransaction()
            fm.hide(fragment)
            fm.add((fragment.requireView().parent as ViewGroup).id, findPasswordFragment, "FindPasswordFragment")
            fm.addToBackStack(null)
                .commit()
        } else {
            val findPasswordFragment = FindPasswordFragment()
            findPasswordFragment.email = email
            findPasswordFragment.listener = { result, extras ->
                ThreadHelper.runOnUiThread(ListenerRunnable(result, extras, listener))
            }
            val fm = fragment.requireActivity().supportFragmentManager.beginTransaction()
            fm.hide(fragment)
            fm.add((fragment.requireView().parent as ViewGroup).id, findPasswordFragment, "FindPasswordFragment")
            fm.addToBackStack(null)
                .commit()
        }
    }

    /**
     * Change account password.
     *
     * @param fragment The fragment that called to change password
     * @param email The account email to change password
     */
    internal fun changePassword(fragment: Fragment, email: String?, listener: (Result, Map<String, String>) -> Unit) {
        val changePasswordFragment = ChangePasswordFragment()
        changePasswordFragment.email = email
        changePasswordFragment.listener = UiThreadListener(listener)
        val fm = fragment.requireActivity().supportFragmentManager.beginTransaction()
        fm.replace(
            (fragment.requireView().parent as ViewGroup).id,
            changePasswordFragment,
            "ChangePasswordFragment"
        )
        fm.addToBackStack(null).commit()
    }

    /**
     * When isAnotherEmail is true, the confirm screen handles an additional email instead of the
     * account's own email. The session value is handed to the confirm fragment as is.
     */
    internal fun verifiedEmail(fragment: Fragment, email: String, session: String, isAnotherEmail: Boolean = false, listener: (Result, Map<String, String>) -> Unit) {
        val verifyFragment = VerifyConfirmFragment()
        verifyFragment.email = email
        verifyFragment.isAnotherEmail = isAnotherEmail
        verifyFragment.session = session
        verifyFragment.listener = UiThreadListener(listener)
        val fm = fragment.requireActivity().supportFragmentManager.beginTransaction()
        fm.replace((fragment.requireView().parent as ViewGroup).id, verifyFragment, "VerifyConfirmFragment")
        fm.addToBackStack(null)
            .commit()
    }

    internal fun verifyEmail(fragment: Fragment, listener: (Result, Map<String, String>) -> Unit) {
        var email = ""
        // This uses the same lookup as verify(): the last type-1 provider user wins, and the email
        // stays empty when no such user exists.
        Auth.getAccessToken()?.user?.providerUsers?.let {
            for (user in it) {
                if (user.type.toInt() == 1) {
                    email = user.email!!
                }
            }
        }
        val verifyFragment = VerifyFragment()
        verifyFragment.email = email
        // manualLogin is set only on this path. Both verify() overloads leave it at its default.
        verifyFragment.isManualLogin = true
        verifyFragment.listener = UiThreadListener(listener)
        val fm = fragment.requireActivity().supportFragmentManager.beginTransaction()
        fm.replace((fragment.requireView().parent as ViewGroup).id, verifyFragment, "VerifyFragment")
        fm.addToBackStack(null)
            .commit()
    }

    /**
     * The sign-in and register screens' checks before a request: an empty field, an address that
     * is no email and (registering) a password typed again otherwise each show their message.
     */
    internal fun checkInput(fragment: Fragment, email: String, password: String, passwordAgain: String = password): Boolean {
        val name = when {
            email.isEmpty() || password.isEmpty() -> "stove_auth_ui_email_alert_empty_field"
            !emailPattern.matcher(email).matches() -> "stove_auth_ui_email_alert_invalid_email"
            password != passwordAgain -> "stove_auth_ui_email_alert_password_mismatch"
            else -> return true
        }
        showMessage(fragment, name)
        return false
    }

    /** An alert with the message of the string resource name and an OK button. */
    internal fun showMessage(fragment: Fragment, name: String) {
        val context = fragment.requireContext()
        AlertFragment.getAlertFragment(null, Utils.getString(context, name), Utils.getString(context, "stove_auth_ui_confirm"))
            .show(fragment.requireActivity().supportFragmentManager, "alertFragment")
    }

    // Show an alert that the email was verified.
    internal fun showEmailVerifySuccessfully(fragment: Fragment, listener: ((Result) -> Unit)? = null) {
        // Strings are looked up by resource name through Utils and need an attached context,
        // because requireContext() throws when the fragment is detached.
        val message = Utils.getString(fragment.requireContext(), "stove_auth_ui_email_verify_success")
        val buttonTitle = Utils.getString(fragment.requireContext(), "stove_auth_ui_confirm")
        val alertListener = NullableSuccessCallback(listener)
        val alert = AlertFragment.getAlertFragment(
            null,
            message,
            buttonTitle,
            null,
            null,
            alertListener
        )
        // All alerts share the "alertFragment" tag, so a later lookup by that tag cannot tell
        // which alert was shown.
        alert.show(fragment.requireActivity().supportFragmentManager, "alertFragment")
    }

    // Show an alert that the additional email was verified.
    internal fun showAnotherEmailVerifySuccessfully(fragment: Fragment, email: String, listener: ((Result) -> Unit)? = null) {
        // The email is inserted into the localized template, so that string must contain exactly
        // one format placeholder that accepts a string.
        val message = String.format(Utils.getString(fragment.requireContext(), "stove_auth_ui_email_verify_success_another_email"), email)
        val buttonTitle = Utils.getString(fragment.requireContext(), "stove_auth_ui_email_verify_go_to_login")
        val alertListener = NullableSuccessCallback(listener)
        val alert = AlertFragment.getAlertFragment(
            null,
            message,
            buttonTitle,
            null,
            null,
            alertListener
        )
        alert.show(fragment.requireActivity().supportFragmentManager, "alertFragment")
    }

    // Show an alert that the email is not registered.
    internal fun showUnregisteredEmail(fragment: Fragment, listener: ((Result) -> Unit)? = null) {
        val message = Utils.getString(fragment.requireContext(), "stove_auth_ui_email_alert_unregistered_email")
        val buttonTitle = Utils.getString(fragment.requireContext(), "stove_auth_ui_confirm")
        val alertListener = NullableSuccessCallback(listener)
        val alert = AlertFragment.getAlertFragment(
            null,
            message,
            buttonTitle,
            null,
            null,
            alertListener
        )
        alert.show(fragment.requireActivity().supportFragmentManager, "alertFragment")
    }

    // Show an alert that the email was sent.
    internal fun showEmailSentSuccessfully(fragment: Fragment, listener: ((Result) -> Unit)? = null) {
        val message = Utils.getString(fragment.requireContext(), "stove_auth_ui_email_alert_sent_successfully")
        val buttonTitle = Utils.getString(fragment.requireContext(), "stove_auth_ui_confirm")
        val alertListener = NullableSuccessCallback(listener)
        val alert = AlertFragment.getAlertFragment(
            null,
            message,
            buttonTitle,
            null,
            null,
            alertListener
        )
        alert.show(fragment.requireActivity().supportFragmentManager, "alertFragment")
    }

    // Create an alert with emails that you have already registered.
    internal fun showAlreadyRegisteredEmail(fragment: Fragment, listener: ((Int) -> Unit)? = null) {
        val message = Utils.getString(fragment.requireContext(), "stove_auth_ui_email_alert_already_registered_email")
        val loginButtonTitle = Utils.getString(fragment.requireContext(), "stove_auth_ui_email_alert_do_login")
        val anotherEmailButtonTitle = Utils.getString(fragment.requireContext(), "stove_auth_ui_email_alert_do_another_email_register")
        val alertListener = AlreadyRegisteredListener(listener)
        val alert = AlertFragment.getAlertFragment(
            null,
            message,
            loginButtonTitle,
            anotherEmailButtonTitle,
            null,
            alertListener
        )
        alert.show(fragment.requireActivity().supportFragmentManager, "alertFragment")
    }

    // Show an alert that the email was sent again.
    internal fun showEmailReSentSuccessfully(fragment: Fragment, listener: ((Result) -> Unit)? = null) {
        val message = Utils.getString(fragment.requireContext(), "stove_auth_ui_email_verify_confirm_sent_message")
        val buttonTitle = Utils.getString(fragment.requireContext(), "stove_auth_ui_confirm")
        val alertListener = NullableSuccessCallback(listener)
        val alert = AlertFragment.getAlertFragment(
            null,
            message,
            buttonTitle,
            null,
            null,
            alertListener
        )
        alert.show(fragment.requireActivity().supportFragmentManager, "alertFragment")
    }

    // Show an alert that the email verification is incomplete.
    internal fun showEmailVerificationIncomplete(fragment: Fragment, listener: ((Result) -> Unit)? = null) {
        val message = Utils.getString(fragment.requireContext(), "stove_auth_ui_email_verify_incomplete")
        val buttonTitle = Utils.getString(fragment.requireContext(), "stove_auth_ui_confirm")
        val alertListener = NullableSuccessCallback(listener)
        val alert = AlertFragment.getAlertFragment(
            null,
            message,
            buttonTitle,
            null,
            null,
            alertListener
        )
        alert.show(fragment.requireActivity().supportFragmentManager, "alertFragment")
    }
}
