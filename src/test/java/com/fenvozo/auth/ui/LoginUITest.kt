package com.fenvozo.auth.ui

import com.fenvozo.auth.AccessToken
import com.fenvozo.auth.AccountProvider
import com.fenvozo.auth.Auth
import com.fenvozo.auth.GuestProvider
import com.fenvozo.auth.await
import com.fenvozo.auth.launchAuth
import com.fenvozo.auth.server
import com.fenvozo.auth.ui.email.JavaScriptInterface
import com.fenvozo.base.result.Result
import kr.ixralio.dev.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** AuthUI.login's screen: the provider list, the guest sign-up through the terms, cancel, a refused account. */
@RunWith(RobolectricTestRunner::class)
class LoginUITest {
    private val host: AppHost = launchAuth(false)

    @After
    fun shutdown() = host.shutdown()

    /** Opens the login screen and runs [steps] on it until AuthUI.login answers. */
    private fun login(steps: () -> Unit): Pair<Result, AccessToken?> = host.await { done ->
        AuthUI.login(host.top()!!) { r, token -> done(r to token) }
        host.waitMs(500)
        steps()
    }

    @Test
    fun aGuestAgreesToTheTermsIsRegisteredAndLoggedIn() {
        AuthUI.setProviders(host.app, listOf(GuestProvider()))
        val (result, token) = login {
            host.tap("Play as guest")
            host.waitMs(300)
            host.tap("OK") // the guest notice
            host.waitMs(1500)
            val web = host.top()!!.findViewById<android.webkit.WebView>(R.id.webView)
            (shadowOf(web).getJavascriptInterface(JavaScriptInterface.INTERFACE_NAME) as JavaScriptInterface).invoke(
                "sendResultTermsInfo",
                """{"terms":[{"service_id":"SSR","contents_list":[{"terms_type_no":11,"agree_type":"MUST","sub_category":"SERVICE","check_yn":"Y"}]}]}""",
                null
            )
        }
        assertTrue(result.isSuccessful)
        assertEquals(server.accounts.keys.max(), token!!.user.memberNumber)
        assertEquals(token.token, Auth.getAccessToken()!!.token)
        // signed in: the next login answers at once, with no screen
        assertEquals(token.token, host.await<AccessToken?> { done -> AuthUI.login(host.top()!!) { _, t -> done(t) } }!!.token)
    }

    @Test
    fun backAndCloseCancelTheLogin() {
        AuthUI.setProviders(host.app, listOf(GuestProvider()))
        assertEquals(Result.canceledResult to null, login { host.back() })
        assertEquals(Result.canceledResult to null, login { host.tap("closeButton") })
        assertNull(Auth.getAccessToken())
    }

    @Test
    fun aSanctionedAccountGetsItsNoticeAndTheListStays() {
        AuthUI.setProviders(host.app, listOf(GuestProvider(), AccountProvider("FB", 2, "fb-sanctioned")))
        val (result, token) = login {
            host.tap("Sign in with Facebook")
            host.waitMs(1500)
            assertEquals(server.restrictions["B01"], host.top()!!.findViewById<android.widget.TextView>(R.id.message).text.toString())
            host.tap("confirmButton")
            host.waitMs(500)
            assertTrue(host.find("Play as guest") != null)
            host.back()
        }
        assertEquals(Result.canceledResult to null, result to token)
        assertNull(Auth.getAccessToken())
    }
}
