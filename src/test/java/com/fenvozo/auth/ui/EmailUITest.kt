/*
 * Drives the email sign-in, registration, verification, password-recovery and password-change
 * screens under Robolectric. AppHost taps and types into each screen, and the test server holds
 * the accounts, sessions and captcha state that each test checks afterwards. Most tests open a
 * screen inside host.await, play the user's steps, and read each alert's message with answerAlert.
 * The await ends when the screen's callback hands done its Result and field map. Accounts come
 * from emailAccount, so the shared email and password match what signIn and the screens submit.
 */
package com.fenvozo.auth.ui

import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.fenvozo.auth.Auth
import com.fenvozo.auth.await
import com.fenvozo.auth.launchAuth
import com.fenvozo.auth.server
import com.fenvozo.auth.ui.email.Email
import com.fenvozo.auth.ui.email.EmailProvider
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.email.JavaScriptInterface
import com.fenvozo.auth.uniqueId
import com.fenvozo.base.result.Result
import java.net.URL
import kr.ixralio.dev.AppHost
import kr.ixralio.dev.server.PlatformServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The email screens from their entry points (EmailUI, the account screen) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class EmailUITest {
    /**
     * Built once per test instance from uniqueId, and every account, session and register call in
     * this class keys on it. registerMakesTheAccountOnce expects the first register of this
     * address to succeed, so it must not already exist on the server.
     */
    private val email = uniqueId("player") + "@example.com"

    /**
     * Finds the dialog through the top activity's fragment manager under the tag "alertFragment".
     * The casts throw if the top screen is not a FragmentActivity or no such dialog is showing,
     * which fails the test at that step.
     */
    private fun AppHost.alert(): AlertDialog =
        ((top() as FragmentActivity).supportFragmentManager.findFragmentByTag("alertFragment") as DialogFragment).dialog as AlertDialog

    /** The alert's message, then its button (positive by default) closes it. */
    private fun AppHost.answerAlert(button: Int = DialogInterface.BUTTON_POSITIVE): String {
        // The wait before lets the alert fragment appear before it is read, and the wait after
        // lets the dialog close before the next step taps the screen beneath it.
        waitMs(300)
        // android.R.id.message is the platform AlertDialog's message view; the !! fails the test
        // if the alert has none.
        val message = alert().findViewById<TextView>(android.R.id.message)!!.text.toString()
        alert().getButton(button).performClick()
        waitMs(300)
        return message
    }

    /**
     * Fields are typed in the order given, each as a (view id, text) pair.
     */
    private fun AppHost.fill(vararg fields: Pair<String, String>) = fields.forEach { (id, text) -> type(id, text) }

    /**
     * Links provider "SM" to the email with password "secret123" and gameUser true. apply returns
     * the server's account object, so tests can flip gameUser or read the password and flags off
     * it later.
     */
    private fun emailAccount() = server.newAccount().apply { providers["SM"] = email; password = "secret123"; gameUser = true }

    private fun AppHost.signIn() {
        // The map uses the same keys, "user_id" and "password", that the login screen hands back
        // in loginChecksItsFields, so Auth.login signs in directly with no screen.
        val provider = EmailProvider().apply { map = mapOf("user_id" to email, "password" to "secret123") }
        // await returns once Auth.login's callback passes its Result to done; the callback's
        // second argument is ignored.
        val result: Result = await { done -> Auth.login(top()!!, provider) { r, _ -> done(r) } }
        // Using result.toString() as the message shows the server's error if sign-in fails.
        assertTrue(result.toString(), result.isSuccessful)
    }

    @Test
    fun loginChecksItsFieldsRefusesAWrongPasswordAndHandsBackTheAccount() {
        val host = launchAuth(false)
        emailAccount()
        // The refused attempts show alerts without calling back, so the pair done receives comes
        // from the final, correct submission.
        val (result, values) = host.await<Pair<Result, Map<String, String>>> { done ->
            EmailUI.login(host.top()!!) { r, m -> done(r to m) }
            host.waitMs(500)
            // With both fields empty, the alert is read after answerAlert's short wait alone, with
            // no wait for a server answer.
            host.tap("loginButton")
            assertEquals("Enter your email and password.", host.answerAlert())
            // The address has no "@", so the format alert comes first, even though the password is
            // also wrong.
            host.fill("emailEditText" to "player.example.com", "passwordEditText" to "wrong")
            host.tap("loginButton")
            assertEquals("This is not an email address.", host.answerAlert())
            host.fill("emailEditText" to email)
            host.tap("loginButton")
            // Only this attempt waits 1500 ms for the server. The server's wrong-password error is
            // shown with its code in brackets.
            host.waitMs(1500)
            assertEquals("[10101] The password is wrong.", host.answerAlert())
            // Only the password is typed again; the email field keeps the address typed before.
            host.fill("passwordEditText" to "secret123")
            host.tap("loginButton")
        }
        assertTrue(result.toString(), result.isSuccessful)
        assertEquals(mapOf("user_id" to email, "password" to "secret123"), values)
    }

    @Test
    fun theGuidLoginMakesAMemberTheGamesUserAfterTheGameTerms() {
        val host = launchAuth(true)
        // gameUser is set to false, so the member has not yet joined the game, and the login has
        // to pass the terms page before it answers.
        val account = emailAccount().apply { gameUser = false }
        val (result, values) = host.await<Pair<Result, Map<String, String>>> { done ->
            EmailUI.login(host.top()!!) { r, m -> done(r to m) }
            host.waitMs(500)
            host.fill("emailEditText" to email, "passwordEditText" to "secret123")
            host.tap("loginButton")
            host.waitMs(1500)
            // Robolectric's WebView runs no page, so the test takes the JavaScriptInterface
            // registered under INTERFACE_NAME from the shadow and calls it as the page would.
            val page = shadowOf(host.top()!!.findViewById<WebView>(R.id.webView)).getJavascriptInterface(JavaScriptInterface.INTERFACE_NAME)
            (page as JavaScriptInterface).invoke("sendResultTermsInfo", """{"terms":[{"service_id":"SSR","contents_list":[
                {"terms_type_no":11,"agree_type":"MUST","sub_category":"SERVICE","check_yn":"Y"}]}]}""", null)
        }
        assertTrue(result.toString(), result.isSuccessful)
        assertEquals(email, values["user_id"])
        // account is the object the server holds, so this reads the change the login made once the
        // terms were agreed.
        assertTrue(account.gameUser)
    }

    @Test
    fun registerMakesTheAccountOnceAndOffersSignInForATakenEmail() {
        val host = launchAuth(false)
        val (registered, values) = host.await<Pair<Result, Map<String, String>>> { done ->
            EmailUI.register(host.top()!!, emptyList(), null) { r, m -> done(r to m) }
            host.waitMs(500)
            // The confirmation differs from the password by one character, which triggers the
            // mismatch alert.
            host.fill("emailEditText" to email, "passwordEditText" to "secret123", "confirmPasswordEditText" to "secret12")
            host.tap("registerButton")
            assertEquals("The passwords do not match.", host.answerAlert())
            host.fill("confirmPasswordEditText" to "secret123")
            host.tap("registerButton")
        }
        assertTrue(registered.toString(), registered.isSuccessful)
        assertEquals(email, values["user_id"])
        // Reads the stored account by provider "SM" and the email, to show the register created it
        // with the typed password.
        assertEquals("secret123", server.account("SM", email).password)

        val (again, login) = host.await<Pair<Result, Map<String, String>>> { done ->
            EmailUI.register(host.top()!!, emptyList(), null) { r, m -> done(r to m) }
            host.waitMs(500)
            host.fill("emailEditText" to email, "passwordEditText" to "other789", "confirmPasswordEditText" to "other789")
            host.tap("registerButton")
            host.waitMs(1500)
            // A taken address ends in this alert. The register then answers with error code
            // Email.DoLogin and a map whose "email" key holds the address, not "user_id" as on
            // success.
            assertEquals("This email is already registered.", host.answerAlert())
        }
        assertEquals(Email.DoLogin, again.errorCode)
        assertEquals(email, login["email"])
    }

    @Test
    fun registerUnderACaptchaDemandGoesThroughWithTheCaptchaPagesToken() {
        val host = launchAuth(false)
        val token = uniqueId("captcha-token")
        // The finally clears captchaDemand even when an assertion inside fails, so the shared
        // server does not keep demanding captchas in later tests.
        server.captchaDemand = true
        val (registered, _) = try {
            host.await<Pair<Result, Map<String, String>>> { done ->
                EmailUI.register(host.top()!!, emptyList(), null) { r, m -> done(r to m) }
                host.waitMs(500)
                host.fill("emailEditText" to email, "passwordEditText" to "secret123", "confirmPasswordEditText" to "secret123")
                host.tap("registerButton")
                host.waitMs(1500)
                val page = host.top()!!.findViewById<WebView>(R.id.webView)
                // The register screen opens the captcha page with the register site key in its
                // URL.
                assertTrue(page.url!!.contains("site_key=register-site-key"))
                // the page: the captcha solved, its token handed to the app
                server.captchaTokens.add(token)
                (shadowOf(page).getJavascriptInterface(JavaScriptInterface.INTERFACE_NAME) as JavaScriptInterface).invoke("captchaValidated", token, null)
            }
        } finally {
            server.captchaDemand = false
        }
        assertTrue(registered.toString(), registered.isSuccessful)
        assertEquals("secret123", server.account("SM", email).password)
        // The token is expected to be gone from captchaTokens after the register, which shows the
        // request carried it.
        assertFalse(token in server.captchaTokens)
    }

    @Test
    fun verifyMailsALinkThatTheConfirmScreenSeesFollowed() {
        val host = launchAuth(false)
        val account = emailAccount()
        host.signIn()
        val result: Result = host.await { done ->
            EmailUI.verify(host.top()!!) { r, _ -> done(r) }
            host.waitMs(500)
            // The button is tapped twice before the link is followed; the alert read after the
            // second tap says the email is not verified yet.
            host.tap("sendEmailButton")
            host.waitMs(1500)
            host.tap("sendEmailButton")
            host.waitMs(1500)
            assertEquals("The email is not verified yet. Open the link in the email first.", host.answerAlert())
            // single picks the one email session the server opened for this account, and throws if
            // there are none or several; its key is the value the link carries.
            val session = server.emailSessions.entries.single { it.value.account == account }.key
            // Fetching the link over HTTP, as a mail reader would, marks the email verified on the
            // server.
            URL(PlatformServer.baseUrl() + "/auth-secure/v1.0/email/link?session=$session").readText()
            host.tap("sendEmailButton")
            host.waitMs(1500)
            host.answerAlert()
        }
        assertTrue(result.toString(), result.isSuccessful)
        assertTrue(account.emailVerified)
    }

    @Test
    fun findPasswordTellsAnUnknownEmailAndMailsATemporaryPassword() {
        val host = launchAuth(false)
        val account = emailAccount()
        val result: Result = host.await { done ->
            EmailUI.findPassword(host.top()!!) { r, _ -> done(r) }
            host.waitMs(500)
            // An address with no account gives the not-registered alert.
            host.fill("emailEditText" to "nobody@example.com")
            host.tap("sendEmailButton")
            host.waitMs(1500)
            assertEquals("This email is not registered.", host.answerAlert())
            host.fill("emailEditText" to email)
            host.tap("sendEmailButton")
            host.waitMs(1500)
            host.answerAlert()
        }
        assertTrue(result.toString(), result.isSuccessful)
        // The server replaced the password with a temporary one, so it no longer matches the one
        // emailAccount set.
        assertNotEquals("secret123", account.password)
    }

    @Test
    fun changePasswordMarksAWrongCurrentPasswordThenSignsOutTheOtherSessions() {
        val host = launchAuth(true)
        val account = emailAccount()
        host.signIn()
        // Collected after the first sign-in only, so otherSessions holds earlier tokens and not
        // the one the second signIn makes for the account screen.
        val otherSessions = server.tokens.keys.filter { server.account(it) == account }
        host.signIn()
        // The callback is ignored; the test checks the server's state instead.
        AuthUI.manageAccount(host.top()!!) {}
        host.waitMs(500)
        host.tap("resetPassword")
        host.waitMs(500)
        host.fill("currentPasswordEditText" to "wrong", "confirmPasswordEditText" to "better456")
        host.tap("changePasswordButton")
        host.waitMs(1500)
        assertEquals("[10101] The password is wrong.", host.answerAlert())
        // Besides the alert, a wrong current password makes its error view visible.
        assertEquals(View.VISIBLE, host.find("currentPasswordError")?.visibility)
        host.fill("currentPasswordEditText" to "secret123")
        host.tap("changePasswordButton")
        host.waitMs(1500)
        host.answerAlert()
        // The extra wait gives the change and the sign-out of other sessions time to reach the
        // server before the checks.
        host.waitMs(1500)
        assertEquals("better456", account.password)
        // Every token from the first sign-in must be gone; the current session's token is not
        // checked.
        assertFalse(otherSessions.any { it in server.tokens })
    }
}
