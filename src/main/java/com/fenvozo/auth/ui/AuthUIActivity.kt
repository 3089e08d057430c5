/*
 * Hosts the authentication screens in one activity. onCreate reads the type extra, adds the
 * matching fragment to the frame container, and gives the fragment a listener that stores the
 * outcome in finishCallback and then finishes the activity. onDestroy delivers one result per
 * destroy to the static callback of AuthUI, EmailUI, TermsOfServiceUI, CaptchaUI or OperationUI.
 * That result is the stored finishCallback when a listener finished the activity, or a
 * cancel-style result chosen by type when the activity went away any other way. The finishing flag
 * links the two paths, so the order listener, then finish(), then onDestroy must hold.
 */
package com.fenvozo.auth.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.captcha.CaptchaUI
import com.fenvozo.auth.ui.captcha.CaptchaWebFragment
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.email.VerifyFragment
import com.fenvozo.auth.ui.email.WebViewFragment
import com.fenvozo.auth.ui.guid.ManageDevicesFragment
import com.fenvozo.auth.ui.guid.WithdrawCompletedFragment
import com.fenvozo.auth.ui.guid.email.FindPasswordFragment
import com.fenvozo.auth.ui.guid.email.LoginFragment
import com.fenvozo.auth.ui.guid.email.RegisterFragment
import com.fenvozo.auth.ui.operation.AppUpdateFragment
import com.fenvozo.auth.ui.operation.MaintenanceFragment
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.auth.ui.operation.SanctionFragment
import com.fenvozo.auth.ui.termsofservice.TermsOfServiceFragment
import com.fenvozo.auth.ui.termsofservice.TermsOfServiceUI
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.resources.Resources
import com.fenvozo.base.result.Result
import com.fenvozo.base.util.Utils
import java.util.HashMap

class AuthUIActivity : AppCompatActivity() {

    /**
     * Intent extra keys read in onCreate, and the type values that pick both the first screen and
     * the cancel callback used in onDestroy.
     */
    companion object {
        const val BUNDLE_KEY_TYPE = "type"
        const val BUNDLE_KEY_PROVIDER_CODE = "providerCode"
        const val BUNDLE_KEY_URL = "url"
        const val BUNDLE_KEY_TERMS_OF_SERVICE_DATA_LIST = "termsOfServiceDataList"
        const val BUNDLE_KEY_RESULT = "result"
        const val BUNDLE_KEY_COMPARE_IDENTIFIER = "compareIdentifier"
        const val BUNDLE_KEY_EMAIL = "email"
        const val BUNDLE_KEY_TRANSACTION_ID = "transactionId"
        const val BUNDLE_KEY_SITEKEY = "siteKey"
        const val BUNDLE_KEY_BIRTH = "birth"
        const val BUNDLE_KEY_NATION = "nation"
        const val BUNDLE_KEY_HEADERS = "headers"

        /**
         * A missing type falls back to UI_TYPE_LOGIN through fragmentType. Any value not listed
         * here reaches the else branches, which show NewLoginFragment and report through
         * AuthUI.loginCallback.
         */
        const val UI_TYPE_LOGIN = "uiLogin"
        const val UI_TYPE_TERMS_OF_SERVICE = "termsOfService"
        const val UI_TYPE_REGISTER = "register"
        const val UI_TYPE_FIND_PASSWORD = "findPassword"
        const val UI_TYPE_LINK = "link"
        const val UI_TYPE_ALERT = "alert"
        const val UI_TYPE_EMAIL_LOGIN = "emailLogin"
        const val UI_TYPE_MANAGE_ACCOUNT = "manageAccount"
        const val UI_TYPE_WITHDRAW = "withdraw"
        const val UI_TYPE_MANAGE_DEVICES = "manageDevices"
        const val UI_TYPE_VERIFY_IDENTIFICATION = "verifyIdentification"
        const val UI_TYPE_EMAIL_VERIFY = "emailVerify"
        const val UI_TYPE_CAPTCHA = "captcha"
        const val UI_TYPE_SWITCH_X_ACCOUNT = "switchXAccount"
    }

    /**
     * Set by a fragment listener just before it calls finish(). The call into the caller's
     * callback is held here and runs only at the end of onDestroy. If a listener fires twice, the
     * second assignment replaces the first and finish() is skipped, so the last outcome is the one
     * delivered.
     */
    private var finishCallback: (() -> Unit)? = null
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
    /**
     * Becomes true only when finish() runs while finishCallback is set. Listeners check it so that
     * finish() is not called again. onDestroy checks it to choose between the stored callback and
     * the cancel result.
     */
    private var finishing = false
    /**
     * Set when some activity stops while Utils.isForeground reports false. Cleared on the next
     * activity start, which is when the language is compared again.
     */
    private var stoppedInBackground = false

    /**
     * Language string captured when the app went to the background. It is compared with the
     * current language on return to decide whether resources must be refreshed.
     */
    private var savedLanguage = ""

    /**
     * Read from the intent once, on first access, so onCreate and onDestroy see the same type even
     * if the intent changes later.
     */
    private val fragmentType: String by lazy {
        intent.getStringExtra(BUNDLE_KEY_TYPE) ?: UI_TYPE_LOGIN
    }

    /**
     * Wraps the base context with the one returned by Localization, so resources and layouts
     * inflated by this activity use that configuration.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Localization.createConfigurationContext(newBase))
    }

    /**
     * Completion handler passed to Resources.update. It takes the result and the resource map and
     * does nothing with either.
     */
    private val ResourceUpdateCallback = object : (Result, kotlin.collections.Map<String, String>) -> kotlin.Unit {
        override fun invoke(result: Result, resources: Map<String, String>) {}
    }

    /**
     * super.finish() runs first, so the flag is set only afterwards. For example, a listener
     * assigns finishCallback and then calls finish(), which leaves finishing true. A finish() from
     * anywhere else, with no callback stored, leaves it false, so onDestroy still reports a
     * cancel.
     */
    override fun finish() {
        super.finish()
        if (finishCallback != null) finishing = true
    }

    /**
     * Only the topmost fragment is asked. If it implements FragmentBackListener, the back press is
     * handled there entirely and the default handling is skipped.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.fragments.lastOrNull()
        if (fragment is FragmentBackListener) {
            fragment.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The saved fragments are not restored: they would have no listener, and the screen for
        // the type is added again below.
        super.onCreate(null)
        // The layout has to provide the R.id.frame container that every fragment transaction below
        // adds into.
        setContentView(R.layout.stove_auth_ui_activity_main)
        val appContext = applicationContext
        // These callbacks belong to the application, so they receive start and stop events from
        // every activity in the app, not only this one.
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityStarted(activity: Activity) {
                // Runs on the first activity start after a background stop. Clearing the flag
                // first means that later starts within the same foreground session do nothing.
                if (stoppedInBackground) {
                    stoppedInBackground = false
                    val languageString = Localization.getLanguageString(appContext)
                    // Resources are refreshed only when the language changed while the app was in
                    // the background. For example, a stop under one language and a start under
                    // another triggers one update.
                    if (savedLanguage != languageString) {
                        val resource = Resources()
                        // The update is fire-and-forget, because ResourceUpdateCallback ignores
                        // its outcome.
                        resource.update(appContext, "AuthUI", "2.8.2", languageString, ResourceUpdateCallback)
                    }
                }
            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
                // Every stop is checked, but the flag and the language are recorded only when the
                // whole app has left the foreground, not when switching between its own
                // activities.
                if (!Utils.isForeground(appContext)) {
                    stoppedInBackground = true
                    savedLanguage = Localization.getLanguageString(appContext)
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }
        }
        lifecycleCallbacks = callbacks
        // The reference is kept in lifecycleCallbacks so that onDestroy can unregister exactly
        // this object. If it stayed registered, the application would keep this activity reachable
        // after it is destroyed.
        application.registerActivityLifecycleCallbacks(callbacks)

        // Each branch follows the same pattern: build the fragment, copy its inputs from intent
        // extras, give it a listener that stores finishCallback and calls finish(), then add it to
        // R.id.frame on the back stack, tagged with its class name.
        when (fragmentType) {
            UI_TYPE_VERIFY_IDENTIFICATION -> {
                val fragment = VerifyIdentificationFragment()
                // A missing extra counts as false.
                fragment.compareIdentifier = intent.getBooleanExtra(BUNDLE_KEY_COMPARE_IDENTIFIER, false)
                // The listener does not call AuthUI right away. It wraps the call in
                // finishCallback so that it runs from onDestroy, once the activity is finishing.
                fragment.listener = { result, state ->
                    finishCallback = {
                        AuthUI.verifyIdentification(
                            result.isSuccessful,
                            state
                        )
                    }
                    if(!finishing) { finish() }
                }

                supportFragmentManager.beginTransaction().add(R.id.frame, fragment, ManageDevicesFragment::class.java.simpleName).addToBackStack(null).commit()
            }
            UI_TYPE_MANAGE_ACCOUNT -> {
                // The GUID setting chooses between the fragments in the guid package and those in
                // this package or the email package. Both variants report to the same AuthUI or
                // EmailUI callback.
                if (Constants.getEnableGUID()) {
                    val fragment = com.fenvozo.auth.ui.guid.ManageAccountFragment()
                    fragment.setListener { result ->
                        finishCallback = {
                            AuthUI.manageAccountCallback(result)
                        }
                        if(!finishing) { finish() }
                    }
                    supportFragmentManager.beginTransaction()
                        .add(
                            R.id.frame,
                            fragment,
                            com.fenvozo.auth.ui.guid.ManageAccountFragment::class.java.simpleName
                        )
                        .addToBackStack(null)
                        .commit()
                } else {
                    val fragment = ManageAccountFragment()
                    fragment.listener = { result ->
                        finishCallback = {
                            AuthUI.manageAccountCallback(result)
                        }
                        if(!finishing) { finish() }
                    }
                    supportFragmentManager.beginTransaction()
                        .add(
                            R.id.frame,
                            fragment,
                            ManageAccountFragment::class.java.simpleName
                        )
                        .addToBackStack(null)
                        .commit()
                }
            }
            UI_TYPE_WITHDRAW -> {
                if (Constants.getEnableGUID()) {
                    val fragment = com.fenvozo.auth.ui.guid.WithdrawFragment()
                    fragment.listener = { result ->
                        finishCallback = {
                            AuthUI.withDrawCallback(result)
                        }
                        if(!finishing) { finish() }
                    }
                    supportFragmentManager.beginTransaction()
                        .add(
                            R.id.frame,
                            fragment,
                            com.fenvozo.auth.ui.guid.WithdrawFragment::class.java.simpleName
                        )
                        .addToBackStack(null)
                        .commit()
                } else {
                    val fragment = WithdrawFragment()
                    fragment.listener = { result ->
                        finishCallback = {
                            AuthUI.withDrawCallback(result)
                        }
                        if(!finishing) { finish() }
                    }
                    supportFragmentManager.beginTransaction()
                        .add(
                            R.id.frame,
                            fragment,
                            WithdrawFragment::class.java.simpleName
                        )
                        .addToBackStack(null)
                        .commit()

                }
            }
            UI_TYPE_REGISTER -> {
                if (Constants.getEnableGUID()) {
                    val fragment = RegisterFragment()

                    val list = ArrayList<TermsOfServiceData>()
                    // A missing array leaves the list empty. Each element is cast to
                    // TermsOfServiceData, so an element of any other type throws here.
                    intent.getParcelableArrayExtra(BUNDLE_KEY_TERMS_OF_SERVICE_DATA_LIST)
                        ?.forEach {
                            list.add(it as TermsOfServiceData)
                        }
                    fragment.setList(list)
                    // A missing birth or nation reaches the fragment as an empty string, never as
                    // null.
                    fragment.setBirth(intent.getStringExtra(BUNDLE_KEY_BIRTH) ?: "")
                    fragment.setNation(intent.getStringExtra(BUNDLE_KEY_NATION) ?: "")
                    fragment.setListener { result, map ->
                        finishCallback = {
                            EmailUI.callbackListener()(result, map)
                        }
                        if(!finishing) { finish() }
                    }
                    supportFragmentManager.beginTransaction()
                        .add(
                            R.id.frame,
                            fragment,
                            RegisterFragment::class.java.simpleName
                        )
                        .addToBackStack(null)
                        .commit()
                } else {
                    val fragment = com.fenvozo.auth.ui.email.RegisterFragment()

                    val list = ArrayList<TermsOfServiceData>()
                    intent.getParcelableArrayExtra(BUNDLE_KEY_TERMS_OF_SERVICE_DATA_LIST)
                        ?.forEach {
                            list.add(it as TermsOfServiceData)
                        }
                    fragment.setList(list)
                    fragment.setBirth(intent.getStringExtra(BUNDLE_KEY_BIRTH) ?: "")
                    fragment.setNation(intent.getStringExtra(BUNDLE_KEY_NATION) ?: "")
                    fragment.setListener { result, map ->
                        finishCallback = {
                            EmailUI.callbackListener()(result, map)
                        }
                        if(!finishing) { finish() }
                    }
                    supportFragmentManager.beginTransaction()
                        .add(
                            R.id.frame,
                            fragment,
                            com.fenvozo.auth.ui.email.RegisterFragment::class.java.simpleName
                        )
                        .addToBackStack(null)
                        .commit()
                }
            }
            UI_TYPE_TERMS_OF_SERVICE -> {
                // Both extras may be null and are passed on unchanged. Unlike the other branches,
                // there is no empty-string default here.
                val providerCode = intent.getStringExtra(BUNDLE_KEY_PROVIDER_CODE)
                val url = intent.getStringExtra(BUNDLE_KEY_URL)

                val fragment = TermsOfServiceFragment()
                fragment.url = url
                fragment.providerCode = providerCode
                fragment.listener = { result: Result, termsOfServiceList: List<TermsOfServiceData> ->
                    finishCallback = {
                        TermsOfServiceUI.getCallbackFun()(result, termsOfServiceList)
                    }
                    if(!finishing) { finish() }
                }
                supportFragmentManager.beginTransaction()
                    .add(
                        R.id.frame,
                        fragment,
                        TermsOfServiceFragment::class.java.simpleName
                    )
                    .addToBackStack(null)
                    .commit()
            }
            UI_TYPE_LINK -> {
                if (Constants.getEnableGUID()) {
                    val fragment = com.fenvozo.auth.ui.guid.LinkFragment()
                    fragment.listener = { result, authProvider ->
                        finishCallback = {
                            AuthUI.linkCallback(
                                result,
                                authProvider
                            )
                        }
                        if(!finishing) { finish() }
                    }
                    supportFragmentManager.beginTransaction()
                        .add(R.id.frame, fragment, com.fenvozo.auth.ui.guid.LinkFragment::class.java.simpleName)
                        .addToBackStack(null)
                        .commit()
                } else {
                    val fragment = LinkFragment()
                    fragment.listener = { result, authProvider ->
                        finishCallback = {
                            AuthUI.linkCallback(
                                result,
                                authProvider
                            )
                        }
                        if(!finishing) { finish() }
                    }
                    supportFragmentManager.beginTransaction()
                        .add(R.id.frame, fragment, LinkFragment::class.java.simpleName)
                        .addToBackStack(null)
                        .commit()
                }
            }
            UI_TYPE_ALERT -> {
                // If no result was passed, the operation handling works on the success result.
                val result: Result = intent.getParcelableExtra(BUNDLE_KEY_RESULT) ?: Result.successResult
                // OperationUI decides which fragment, if any, to show for the result, using this
                // activity's fragment manager. The lambda parameter shadows the outer result, so
                // the callback reports whatever OperationUI hands back.
                OperationUI.handleResult(
                    baseContext,
                    supportFragmentManager,
                    result
                ) { result ->
                        finishCallback = {
                            OperationUI.callbackFun(
                                result
                            )
                        }
                        if(!finishing) { finish() }
                    }
            }
            UI_TYPE_CAPTCHA -> {
                // A missing site key reaches the fragment as an empty string.
                val siteKey = intent.getStringExtra(BUNDLE_KEY_SITEKEY) ?: ""
                val fragment = CaptchaWebFragment()
                fragment.setSiteKey(siteKey)
                fragment.setListener { result, token ->
                    finishCallback = {
                        CaptchaUI.callbackListener(result, token)
                    }
                    if(!finishing) { finish() }
                }
                supportFragmentManager.beginTransaction()
                    .add(R.id.frame, fragment, CaptchaWebFragment::class.java.simpleName)
                    .addToBackStack(null)
                    .commit()
            }
            UI_TYPE_EMAIL_LOGIN -> {
                if (Constants.getEnableGUID()) {
                    val fragment = LoginFragment()
                    fragment.setListener { result, data ->
                        finishCallback = {
                            EmailUI.callbackListener()(
                                result,
                                data
                            )
                        }
                        if(!finishing) { finish() }
                    }
                    supportFragmentManager.beginTransaction()
                        .add(
                            R.id.frame,
                            fragment,
                            LoginFragment::class.java.simpleName
                        )
                        .addToBackStack(null)
                        .commit()
                } else {
                    val fragment = com.fenvozo.auth.ui.email.LoginFragment()
                    fragment.setListener { result, data ->
                        finishCallback = {
                            EmailUI.callbackListener()(
                                result,
                                data
                            )
                        }
                        if(!finishing) { finish() }
                    }
                    supportFragmentManager.beginTransaction()
                        .add(R.id.frame, fragment, com.fenvozo.auth.ui.email.LoginFragment::class.java.simpleName)
                        .addToBackStack(null)
                        .commit()
                }
            }
            UI_TYPE_FIND_PASSWORD -> {
                if (Constants.getEnableGUID()) {
                    val fragment = FindPasswordFragment()
                    fragment.listener = { result, data ->
                        finishCallback = {
                            EmailUI.callbackListener()(
                                result,
                                data
                            )
                        }
                        if(!finishing) { finish() }
                    }
                    supportFragmentManager.beginTransaction()
                        .add(
                            R.id.frame,
                            fragment,
                            FindPasswordFragment::class.java.simpleName
                        )
                        .addToBackStack(null)
                        .commit()
                } else {
                    val fragment = com.fenvozo.auth.ui.email.FindPasswordFragment()
                    fragment.listener = { result, data ->
                        finishCallback = {
                            EmailUI.callbackListener()(
                                result,
                                data
                            )
                        }
                        if(!finishing) { finish() }
                    }
                    supportFragmentManager.beginTransaction()
                        .add(
                            R.id.frame,
                            fragment,
                            com.fenvozo.auth.ui.email.FindPasswordFragment::class.java.simpleName
                        )
                        .addToBackStack(null)
                        .commit()
                }
            }
            UI_TYPE_MANAGE_DEVICES -> {
                val fragment = ManageDevicesFragment()
                fragment.listener = { result ->
                    finishCallback = {
                        AuthUI.manageDevicesCallback(result)
                    }
                    if(!finishing) { finish() }
                }

                supportFragmentManager.beginTransaction()
                    .add(
                        R.id.frame,
                        fragment,
                        ManageDevicesFragment::class.java.simpleName
                    )
                    .addToBackStack(null)
                    .commit()
            }
            UI_TYPE_EMAIL_VERIFY -> {
                val fragment = VerifyFragment()
                // A missing email reaches the fragment as an empty string.
                fragment.email = intent.getStringExtra(BUNDLE_KEY_EMAIL) ?: ""
                fragment.listener = { result, data ->
                    finishCallback = {
                        EmailUI.callbackListener()(
                            result,
                            data
                        )
                    }
                    if(!finishing) { finish() }
                }
                supportFragmentManager.beginTransaction()
                    .add(R.id.frame, fragment, VerifyFragment::class.java.simpleName)
                    .addToBackStack(null)
                    .commit()

            }
            UI_TYPE_SWITCH_X_ACCOUNT -> {
                val transactionId = intent.getStringExtra(BUNDLE_KEY_TRANSACTION_ID) ?: ""
                val url = intent.getStringExtra(BUNDLE_KEY_URL) ?: ""
                // The typed getSerializableExtra overload exists only from API 33, so older
                // devices use the untyped call. In both cases, a missing extra or one that is not
                // a HashMap gives an empty map, and toMap copies the values into a read-only map.
                val headers = if (Build.VERSION.SDK_INT >= 33) {
                    (intent.getSerializableExtra(BUNDLE_KEY_HEADERS, HashMap::class.java) as? HashMap<String, String>)?.toMap() ?: emptyMap()
                } else {
                    (intent.getSerializableExtra(BUNDLE_KEY_HEADERS) as? HashMap<String, String>)?.toMap() ?: emptyMap()
                }
                val fragment = WebViewFragment()
                fragment.transactionId = transactionId
                fragment.url = url
                fragment.headers = headers
                // The listener's result is ignored. Only the data is passed on, with null turned
                // into an empty map, and the flag is false, whereas the cancel path in onDestroy
                // passes true.
                fragment.listener = { _, data ->
                    finishCallback = {
                        AuthUI.switchXAccountCallback(data.orEmpty(), false)
                    }
                    if (!finishing) { finish() }
                }
                supportFragmentManager.beginTransaction()
                    .add(R.id.frame, fragment, WebViewFragment::class.java.simpleName)
                    .addToBackStack(null)
                    .commit()
            }
            else -> {
                val fragment = NewLoginFragment()
                // Can be null when no result extra was given. The value is handed to the fragment
                // as it is.
                val result = intent.getParcelableExtra<Result>(BUNDLE_KEY_RESULT)
                fragment.refreshResult = result
                // The third listener value is dropped. Only the result and the token reach
                // AuthUI.loginCallback.
                fragment.listener = { result, token, _ ->
                    finishCallback = {
                        AuthUI.loginCallback(
                            result,
                            token
                        )
                    }
                    if(!finishing) { finish() }
                }
                supportFragmentManager.beginTransaction()
                    .add(
                        R.id.frame,
                        fragment,
                        NewLoginFragment::class.java.simpleName
                    )
                    .addToBackStack(null)
                    .commit()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val decorView = window.decorView
        // When a visibility change clears the FULLSCREEN bit, the bars are hidden again. For
        // example, visibility 0 gives 0 after the mask, so hideSystemUi runs. The listener is set
        // again on every resume.
        decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                hideSystemUi()
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus, for example after a dialog or a system panel, hides the system bars
        // again.
        if (hasFocus) {
            hideSystemUi()
        }
    }

    /**
     * Exactly one outcome reaches the caller per flow. A destroy not started by a listener's
     * finish(), other than a configuration change, reports a cancel-style result for the type.
     * A finish() from a listener instead runs the stored finishCallback below.
     */
    override fun onDestroy() {
        // Cleanup runs after super.onDestroy(). The result callbacks below are called last, once
        // the activity has been torn down.
        super.onDestroy()
        lifecycleCallbacks?.let { application.unregisterActivityLifecycleCallbacks(it) }
        // Clearing the reference keeps a second unregister from being attempted.
        lifecycleCallbacks = null
        // A configuration change is skipped because onCreate adds the type's screen again and the
        // flow goes on. So a destroy that no listener started reports a cancel-style result only
        // when the activity is really going away.
        if (!finishing && !isChangingConfigurations) {
            // The topmost fragment decides the special cases. Operation screens are told they are
            // being destroyed without finishing, and the alert and withdraw types turn certain
            // final screens into success results.
            val lastFragment = supportFragmentManager.fragments.lastOrNull()
            when {
                lastFragment is AppUpdateFragment -> lastFragment.destroyWithoutFinish()
                lastFragment is MaintenanceFragment -> lastFragment.destroyWithoutFinish()
                lastFragment is SanctionFragment -> lastFragment.destroyWithoutFinish(applicationContext)
            }

            // This shared cancel result is used for every type except manage account, and except
            // alert and withdraw when they were left on one of their final screens.
            val result = Result.canceledResult

            when (fragmentType) {
                UI_TYPE_LOGIN -> AuthUI.loginCallback(result, null)
                UI_TYPE_TERMS_OF_SERVICE -> TermsOfServiceUI.getCallbackFun()(result, listOf())
                UI_TYPE_REGISTER -> EmailUI.callbackListener()(result, mapOf())
                UI_TYPE_LINK -> AuthUI.linkCallback(result, null)
                UI_TYPE_ALERT -> {
                    // Closing the activity while the sanction screen is on top counts as success,
                    // with AuthUI.Sanctioned as the user info, not as a cancel.
                    val alertResult = if (lastFragment is SanctionFragment) {
                        Result.successResult.copy(userInfo = AuthUI.Sanctioned)
                    } else {
                        result
                    }
                    OperationUI.callbackFun(alertResult)
                }
                UI_TYPE_FIND_PASSWORD -> EmailUI.callbackListener()(result, mapOf())
                UI_TYPE_CAPTCHA -> CaptchaUI.callbackListener(result, null)
                UI_TYPE_EMAIL_LOGIN -> EmailUI.callbackListener()(result, mapOf())
                UI_TYPE_MANAGE_ACCOUNT -> {
                    // Manage account reports its own cancel result, which carries the all_close
                    // entry set to true.
                    val allCloseResult = Result("com.fenvozo.cancel", 10, "Canceled", mapOf("all_close" to "true"))
                    AuthUI.manageAccountCallback(allCloseResult)
                }
                UI_TYPE_WITHDRAW -> {
                    // Leaving after the withdraw-completed screen reports success with
                    // AuthUI.Withdrawal, because the withdrawal already happened before the user
                    // closed the screen.
                    val withdraw = if (lastFragment is WithdrawCompletedFragment) {
                        Result.successResult.copy(userInfo = AuthUI.Withdrawal)
                    } else {
                        result
                    }
                    AuthUI.withDrawCallback(withdraw)
                }
                UI_TYPE_MANAGE_DEVICES -> AuthUI.manageDevicesCallback(result)
                UI_TYPE_EMAIL_VERIFY -> EmailUI.callbackListener()(result, mapOf())
                // Reports the current values of VerifyIdentificationFragment.isIdentityVerified
                // and VerifyIdentificationFragment.state, not a cancel result.
                UI_TYPE_VERIFY_IDENTIFICATION -> AuthUI.verifyIdentification(VerifyIdentificationFragment.isIdentityVerified, VerifyIdentificationFragment.state)
                // The true flag separates this path from the listener path, which passes false.
                UI_TYPE_SWITCH_X_ACCOUNT -> AuthUI.switchXAccountCallback(emptyMap(), true)
                else -> AuthUI.loginCallback(result, null)
            }
        }
        // Runs after the cancel block, and only when a listener stored an outcome. The field is
        // cleared before the call, so a re-entrant path cannot run it twice.
        finishCallback?.let {
            finishCallback = null
            it()
        }
    }

    /**
     * Puts the window in sticky immersive fullscreen: both the status bar and the navigation bar
     * are hidden, and the layout extends beneath them.
     */
    fun hideSystemUi() {
        val decorView = window.decorView
        // The change is posted to the decor view so it is applied on a later pass of the UI
        // thread, not in the middle of the focus or visibility callback that triggered it.
        decorView.post {
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }
}
