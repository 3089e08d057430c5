/*
 * Checks three screen groups against the test server. The terms page from TermsOfServiceUI returns
 * the agreed terms. OperationUI.handleResult shows notices for maintenance, a forced update and
 * sanctions. CaptchaUI's page yields a token that lets a refused login through. Page actions are
 * played by calling the WebView's JavaScriptInterface through Robolectric's shadow, and post calls
 * the server's captcha endpoints the way the page would. Server switches such as maintenance,
 * minVersion and captchaDemand are set before a call and reset after it.
 */
package com.fenvozo.auth.ui

import android.webkit.WebView
import android.widget.TextView
import com.fenvozo.auth.AccountProvider
import com.fenvozo.auth.Auth
import com.fenvozo.auth.GuestProvider
import com.fenvozo.auth.await
import com.fenvozo.auth.launchAuth
import com.fenvozo.auth.server
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.captcha.CaptchaUI
import com.fenvozo.auth.ui.email.JavaScriptInterface
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.auth.ui.termsofservice.TermsOfServiceUI
import com.fenvozo.auth.uniqueId
import com.fenvozo.base.result.Result
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kr.ixralio.dev.AppHost
import kr.ixralio.dev.server.PlatformServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OperationTermsCaptchaUITest {
    /**
     * The !! fails the test if the top screen has no webView.
     */
    private fun AppHost.webView(): WebView = top()!!.findViewById<WebView>(R.id.webView)!!

    /** Calls the bridge that the page on screen sees as _StoveJSBridge. */
    private fun AppHost.page(action: String, args: String) {
        (shadowOf(webView()).getJavascriptInterface(JavaScriptInterface.INTERFACE_NAME) as JavaScriptInterface).invoke(action, args, null)
    }

    private fun AppHost.text(id: Int): String = top()!!.findViewById<TextView>(id).text.toString()

    /**
     * Sends body as a raw POST and parses the reply as JSON. HttpURLConnection's inputStream
     * throws on an error status, so a refused call fails the calling test right here.
     */
    private fun post(path: String, body: JSONObject): JSONObject {
        val c = URL(PlatformServer.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    @Test
    fun theTermsPageAgreementGoesBackToTheCallerAndIsSaved() {
        val host = launchAuth(false)
        // Registers a guest with no terms first, so there is a session for the terms screen to
        // work with.
        val registered: Result = host.await { done -> Auth.register(host.top()!!, GuestProvider(), emptyList()) { r, _ -> done(r) } }
        assertTrue(registered.isSuccessful)

        val agreed: Pair<Result, List<TermsOfServiceData>> = host.await { done ->
            TermsOfServiceUI.agree(host.top()!!) { r, terms -> done(r to terms) }
            host.waitMs(1500)
            // The page opened is the terms site's mobile path with a service_id parameter.
            assertTrue(host.webView().url!!.contains("/mobile-sdk?service_id="))
            // Agrees to MUST term 11 and to the optional (SELECT) term 12.
            host.page("sendResultTermsInfo", """{"terms":[{"service_id":"SSR","contents_list":[
                {"terms_type_no":11,"agree_type":"MUST","sub_category":"SERVICE","check_yn":"Y"},
                {"terms_type_no":12,"agree_type":"SELECT","sub_category":"NIGHTPUSH","check_yn":"Y"}]}]}""")
        }
        assertTrue(agreed.first.isSuccessful)
        // Both numbers come back in order as each entry's sequence, so the optional agreement is
        // passed through as well.
        assertEquals(listOf(11, 12), agreed.second.map { it.sequence })
        // The server stored the agreement, including term 12, under some key.
        assertTrue(server.agreedTerms.values.any { 12 in it })
    }

    @Test
    fun maintenanceForcedUpdateAndSanctionShowTheirScreens() {
        val host = launchAuth(false)
        // Start and end are epoch milliseconds 7,200,000 apart, which is two hours.
        server.maintenance = JSONObject().put("notice_title", "Maintenance").put("notice_message", "Back at six")
            .put("notice_url", "").put("notice_start_dt", 1_700_000_000_000).put("notice_end_dt", 1_700_007_200_000)
        val maintenance: Result = host.await { done -> Auth.initialize(host.top()!!) { done(it) } }
        // Cleared right after initialize, so the later calls in this test are not refused for
        // maintenance.
        server.maintenance = null
        // handleResult turns the maintenance result into a notice showing notice_message.
        OperationUI.handleResult(host.top()!!, maintenance) {}
        host.waitMs(500)
        assertEquals("Back at six", host.text(R.id.message))

        server.minVersion = "99.0.0"
        // The app version "1.0.0" is below minVersion "99.0.0", so initialize answers with error
        // code 30004.
        val update: Result = host.await { done -> Auth.initialize(host.top()!!, "1.0.0") { done(it) } }
        server.minVersion = "0"
        assertEquals(30004, update.errorCode)
        OperationUI.handleResult(host.top()!!, update) {}
        host.waitMs(500)
        // the version the update leads to: the minimum, newer than the latest
        assertTrue(host.text(R.id.updateVersion).contains("99.0.0"))
        // The later button is GONE, so the screen offers no way past the update.
        assertEquals(android.view.View.GONE, host.top()!!.findViewById<android.view.View>(R.id.laterButton).visibility)

        val sanctioned = server.newAccount().apply {
            providers["FB"] = uniqueId("fb")
            banStartMs = System.currentTimeMillis()
            // The ban runs seven days from now, at 86,400,000 ms a day.
            banEndMs = banStartMs + 7 * 86_400_000L
            banCd = "B01"
        }
        // For this account, login answers with the sanction result instead of a token.
        val banned: Result = host.await { done -> Auth.login(host.top()!!, AccountProvider("FB", 2, sanctioned.providers["FB"]!!)) { r, _ -> done(r) } }
        val closed: Result = host.await { done ->
            OperationUI.handleResult(host.top()!!, banned) { done(it) }
            host.waitMs(500)
            assertEquals(server.restrictions["B01"], host.text(R.id.message))
            host.tap("confirmButton")
        }
        // Confirming the notice answers with a Result whose userInfo is AuthUI.Sanctioned.
        assertEquals(AuthUI.Sanctioned, closed.userInfo)

        // A restriction without its ban dates is shown as an error whose OK still answers.
        val undated = Result.makeServerErrorResult(43104, "restricted", mapOf("restrict" to """{"message":"Cheating"}"""))
        // The restrict JSON holds only a message, and tapping OK answers with a successful Result.
        val answered: Result = host.await { done ->
            OperationUI.handleResult(host.top()!!, undated) { done(it) }
            host.waitMs(500)
            host.tap("OK")
        }
        assertTrue(answered.isSuccessful)
        // A configuration change while it is shown is no answer: the recreated screen shows it again.
        val afterChange = AtomicReference<Result>()
        // The AtomicReference receives the callback's Result; it stays null across recreate
        // because no answer has been given yet.
        OperationUI.handleResult(host.top()!!, undated) { afterChange.set(it) }
        host.waitMs(500)
        host.recreate()
        assertNull(afterChange.get())
        // After recreate the same alert is shown again, and its OK answers the first callback.
        host.tap("OK")
        host.waitMs(300)
        assertTrue(afterChange.get().isSuccessful)
    }

    @Test
    fun aCaptchaDemandIsMetWithThePagesTokenOnTheRetriedLogin() {
        val host = launchAuth(false)
        val provider = AccountProvider("FB", 2, server.newAccount().apply { providers["FB"] = uniqueId("fb") }.providers["FB"]!!)
        server.captchaDemand = true
        val first: Result = host.await { done -> Auth.login(host.top()!!, provider) { r, _ -> done(r) } }
        // With captchaDemand on, the first login is refused with error code 49700.
        assertEquals(49700, first.errorCode)

        val (captcha, token) = host.await<Pair<Result, String?>> { done ->
            CaptchaUI.load(host.top()!!, Utils.signinCaptChaSiteKey) { r, t -> done(r to t) }
            host.waitMs(500)
            assertTrue(host.webView().url!!.contains("site_key=signin-site-key"))
            // the page: a captcha, its text typed, the token handed to the app
            val key = post("/mauth/v4/captcha", JSONObject()).getJSONObject("value").getString("captcha_key")
            // The answer is read from server.captchas by key, so validation succeeds and returns a
            // captcha_token.
            val solved = post("/mauth/v4/captcha/validate", JSONObject().put("captcha_key", key).put("answer", server.captchas[key]))
            host.page("captchaValidated", solved.getJSONObject("value").getString("captcha_token"))
        }
        assertTrue(captcha.isSuccessful)
        // The token goes into the provider's map under "Captcha-Token", which the retried login
        // sends.
        provider.map = provider.map + ("Captcha-Token" to token!!)
        val retried: Result = host.await { done -> Auth.login(host.top()!!, provider) { r, _ -> done(r) } }
        server.captchaDemand = false
        assertTrue(retried.toString(), retried.isSuccessful)
    }
}
