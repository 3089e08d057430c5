/*
 * Exercises AuthUI.login's screen under Robolectric. Each test picks the providers with
 * AuthUI.setProviders, opens the screen through login, plays taps, and checks the Result and
 * AccessToken the screen answers with. The terms page is answered by calling its JavaScript bridge
 * directly. The host comes from launchAuth(false) for each test instance and is shut down after
 * each test.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.AccessToken
import com.fenvozo.auth.AccountProvider
import com.fenvozo.auth.Auth
import com.fenvozo.auth.GuestProvider
import com.fenvozo.auth.await
import com.fenvozo.auth.launchAuth
import com.fenvozo.auth.accountWith
import com.fenvozo.auth.server
import com.fenvozo.auth.ui.email.EmailProvider
import com.fenvozo.auth.ui.email.JavaScriptInterface
import com.fenvozo.auth.uniqueId
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.result.Result
import kr.ixralio.dev.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** AuthUI.login's screen: the provider list, the guest sign-up and a provider's login through the terms, the server's strings, cancel, a refused account. */
@RunWith(RobolectricTestRunner::class)
class LoginUITest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host, which shutdown
     * closes afterwards.
     */
    private val host: AppHost = launchAuth(false)

    @After
    fun shutdown() = host.shutdown()

    /** Opens the login screen and runs [steps] on it until AuthUI.login answers. */
    private fun login(steps: () -> Unit): Pair<Result, AccessToken?> = host.await { done ->
        AuthUI.login(host.top()!!) { r, token -> done(r to token) }
        // The wait lets the screen's views exist before steps taps them.
        host.waitMs(500)
        steps()
    }

    /** The terms page (a WebView that runs no page here) hands the app the agreed terms. */
    private fun agreeOnTheTermsPage() {
        // Gives the terms page time to open after the tap that leads to it.
        host.waitMs(1500)
        // The payload below marks one MUST term, number 11 of service "SSR", as agreed.
        val web = host.top()!!.findViewById<android.webkit.WebView>(R.id.webView)
        (shadowOf(web).getJavascriptInterface(JavaScriptInterface.INTERFACE_NAME) as JavaScriptInterface).invoke(
            "sendResultTermsInfo",
            """{"terms":[{"service_id":"SSR","contents_list":[{"terms_type_no":11,"agree_type":"MUST","sub_category":"SERVICE","check_yn":"Y"}]}]}""",
            null
        )
    }

    @Test
    fun aGuestAgreesToTheTermsIsRegisteredAndLoggedIn() {
        // With only the guest provider set, the list shows just the guest entry.
        AuthUI.setProviders(host.app, listOf(GuestProvider()))
        val (result, token) = login {
            host.tap("Play as guest")
            host.waitMs(300)
            // OK dismisses the guest notice, and the terms page opens after it.
            host.tap("OK") // the guest notice
            agreeOnTheTermsPage()
        }
        assertTrue(result.isSuccessful)
        // Expects the new guest account to hold the highest member number among the server's
        // account keys.
        assertEquals(server.accounts.keys.max(), token!!.user.memberNumber)
        // The token handed back is also the one Auth now holds as current.
        assertEquals(token.token, Auth.getAccessToken()!!.token)
        // signed in: the next login refreshes the token and answers with it, with no screen
        val again = host.await<AccessToken?> { done -> AuthUI.login(host.top()!!) { _, t -> done(t) } }!!
        // The second token must differ from the first and match the one Auth now holds, so the
        // refresh replaced the stored token.
        assertNotEquals(token.token, again.token)
        assertEquals(Auth.getAccessToken()!!.token, again.token)
    }

    @Test
    fun anAccountsProviderLogsInAfterTheGameWithdrawalCheckAndTheTerms() {
        // accountWith makes a server account linked to "FB" under a unique id, and the
        // AccountProvider is given that same id so the login finds it.
        val account = server.accountWith("FB", uniqueId("fb"))
        AuthUI.setProviders(host.app, listOf(GuestProvider(), AccountProvider("FB", 2, account.providers["FB"]!!)))
        val (result, token) = login {
            host.tap("Sign in with Facebook")
            agreeOnTheTermsPage()
        }
        assertTrue(result.isSuccessful)
        assertEquals(account.memberNo, token!!.user.memberNumber)
    }

    @Test
    fun aRecreatedLoginScreenIsShownOnceAndStillAnswers() {
        val account = server.accountWith("FB", uniqueId("fb"))
        AuthUI.setProviders(host.app, listOf(AccountProvider("FB", 2, account.providers["FB"]!!)))
        val (result, token) = login {
            // recreate acts as a configuration change before any tap. The count of 1 shows the
            // login fragment was not added twice, and the callback from the first open still
            // answers.
            host.recreate()
            assertEquals(1, (host.top() as AuthUIActivity).supportFragmentManager.fragments.size)
            host.tap("Sign in with Facebook")
            agreeOnTheTermsPage()
        }
        assertTrue(result.isSuccessful)
        assertEquals(account.memberNo, token!!.user.memberNumber)
    }

    @Test
    fun theServersStringsReplaceTheShippedOnesOnceAuthIsInitialized() {
        // Resources are keyed by "AuthUI/" plus the device's language string; this one entry
        // overrides the email button's label.
        server.resources["AuthUI/" + Localization.getLanguageString(host.app)] = mapOf("stove_auth_ui_sign_in_with_email" to "Email, from the server")
        // Turns on resource loading before initialize, which then fetches the server's strings.
        Constants.constants.put("enable_loading_resources", true)
        host.await<Result> { done -> Auth.initialize(host.top()!!) { done(it) } }
        // Gives the resource load time to finish before the screen opens.
        host.waitMs(1000)
        AuthUI.setProviders(host.app, listOf(EmailProvider()))
        AuthUI.login(host.top()!!) { _, _ -> }
        host.waitMs(500)
        assertTrue(host.find("Email, from the server") != null)
    }

    @Test
    fun backAndCloseCancelTheLogin() {
        AuthUI.setProviders(host.app, listOf(GuestProvider()))
        // Back and the close button each answer canceledResult with no token, and neither leaves a
        // current token stored.
        assertEquals(Result.canceledResult to null, login { host.back() })
        assertEquals(Result.canceledResult to null, login { host.tap("closeButton") })
        assertNull(Auth.getAccessToken())
    }

    @Test
    fun aSanctionedAccountGetsItsNoticeAndTheListStays() {
        // The test expects the server to answer this id with the notice kept under "B01" in
        // server.restrictions.
        AuthUI.setProviders(host.app, listOf(GuestProvider(), AccountProvider("FB", 2, "fb-sanctioned")))
        val (result, token) = login {
            host.tap("Sign in with Facebook")
            host.waitMs(1500)
            assertEquals(server.restrictions["B01"], host.top()!!.findViewById<android.widget.TextView>(R.id.message).text.toString())
            // Confirming the notice returns to the provider list instead of ending the login. Only
            // the back press that follows answers, with canceledResult.
            host.tap("confirmButton")
            host.waitMs(500)
            assertTrue(host.find("Play as guest") != null)
            host.back()
        }
        assertEquals(Result.canceledResult to null, result to token)
        assertNull(Auth.getAccessToken())
    }
}
