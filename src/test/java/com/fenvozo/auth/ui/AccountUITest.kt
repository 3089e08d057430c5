/*
 * Drives the AuthUI screens by tapping views and by calling the page bridge directly, then checks
 * what the listener receives and what the server recorded. registerGuest gives each test a
 * signed-in member, and text and webView look up views on the top screen by id name. page calls
 * JavaScriptInterface.invoke the way a loaded page would, then waits 300 ms for the screen to
 * react. agreeToTerms answers the terms page with one required term agreed. The fixed waits
 * between steps give each screen time to open before the next tap.
 */
package com.fenvozo.auth.ui

import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.fenvozo.auth.AccountProvider
import com.fenvozo.auth.Auth
import com.fenvozo.auth.GuestProvider
import com.fenvozo.auth.await
import com.fenvozo.auth.launchAuth
import com.fenvozo.auth.server
import com.fenvozo.auth.uniqueId
import com.fenvozo.auth.ui.email.JavaScriptInterface
import com.fenvozo.auth.ui.guid.ManageDevicesFragment
import com.fenvozo.base.result.Result
import kr.ixralio.dev.AppHost
import kr.ixralio.dev.server.PlatformServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account screens (manage account, link, withdraw, devices, identification, web view) from AuthUI to the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountUITest {
    /**
     * Returns the new guest's member number, for checks against the screens and the server.
     */
    private fun AppHost.registerGuest(): Long {
        assertTrue(await<Result> { done -> Auth.register(top()!!, GuestProvider(), emptyList()) { r, _ -> done(r) } }.isSuccessful)
        return Auth.getAccessToken()!!.user.memberNumber
    }

    private fun AppHost.text(id: String): String = (find(id) as TextView).text.toString()

    private fun AppHost.webView(): WebView = find("webView") as WebView

    /** Calls the bridge that the page on screen sees as _StoveJSBridge, as the page would. */
    private fun AppHost.page(action: String, args: String?, callbackId: String? = null) {
        (shadowOf(webView()).getJavascriptInterface(JavaScriptInterface.INTERFACE_NAME) as JavaScriptInterface).invoke(action, args, callbackId)
        waitMs(300)
    }

    private fun AppHost.agreeToTerms() {
        // Waits for the terms page to load before answering it.
        waitMs(1000)
        // Sends one SSR service with terms type 11, agree type MUST and check_yn Y.
        page("sendResultTermsInfo", """{"terms":[{"service_id":"SSR","contents_list":[{"terms_type_no":11,"agree_type":"MUST","sub_category":"SERVICE","check_yn":"Y"}]}]}""")
    }

    @Test
    fun manageAccountShowsTheMemberAndOpensTheLinkAndWithdrawScreens() {
        val host = launchAuth(false)
        val member = host.registerGuest()
        AuthUI.manageAccount(host.top()!!) {}
        host.waitMs(1000)
        // The manage account screen shows the member number as plain text.
        assertEquals(member.toString(), host.text("memberNumber"))
        host.tap("link")
        host.waitMs(500)
        // Tapping link pushes LinkFragment on top; back returns so that withdraw can be tapped
        // next.
        assertTrue((host.top() as FragmentActivity).supportFragmentManager.fragments.last() is LinkFragment)
        host.back()
        host.waitMs(500)
        host.tap("withdraw")
        host.waitMs(500)
        assertTrue((host.top() as FragmentActivity).supportFragmentManager.fragments.last() is WithdrawFragment)
    }

    @Test
    fun aGuestLinksAProviderAfterTheTermsAndALinkedChannelIsUnlinked() {
        val host = launchAuth(true)
        host.registerGuest()
        val fbId = uniqueId("fb")
        val facebook = AccountProvider("FB", 2, fbId)
        // setProviders decides which channels the link screen lists; here only FB is listed.
        AuthUI.setProviders(host.app, listOf(facebook))
        val linked: Result = host.await { done ->
            AuthUI.link(host.top()!!) { done(it) }
            host.waitMs(1000)
            // Taps the row by the text of its name view.
            host.tap(host.text("name"))
            host.agreeToTerms()
            host.waitMs(1500)
            host.tap("OK")
        }
        assertTrue(linked.isSuccessful)
        // The server now holds an account with exactly this FB id.
        val account = server.accounts.values.single { it.providers["FB"] == fbId }

        // A second channel, linked through the SDK, is listed as connected and unlinked from the list.
        val google = AccountProvider("GP", 9, uniqueId("gp"))
        assertTrue(host.await<Result> { done -> Auth.getAccessToken()!!.user.link(host.top()!!, google) { done(it) } }.isSuccessful)
        AuthUI.setProviders(host.app, listOf(facebook, google))
        val unlinked: Result = host.await { done ->
            AuthUI.link(host.top()!!) { done(it) }
            host.waitMs(1000)
            // Taps the row's main view, then confirms; the second OK comes after the server call.
            host.tap("main")
            host.waitMs(300)
            host.tap("OK")
            host.waitMs(1500)
            host.tap("OK")
        }
        assertTrue(unlinked.isSuccessful)
        // Checked on the account object fetched earlier, which reflects the server's current
        // state.
        assertFalse(account.providers.containsKey("GP"))
    }

    @Test
    fun withdrawEndsInTheCompletedScreenAndTheAccountIsWithdrawn() {
        val host = launchAuth(false)
        val member = host.registerGuest()
        val withdrawn: Result = host.await { done ->
            AuthUI.withdraw(host.top()!!) { done(it) }
            host.waitMs(1000)
            // Withdraw needs the check box ticked first; OK confirms, and confirmButton closes the
            // completed screen.
            host.tap("checkBox")
            host.tap("withdraw")
            host.waitMs(300)
            host.tap("OK")
            host.waitMs(1500)
            host.tap("confirmButton")
        }
        // When the flow ends on the completed screen, the listener's userInfo equals
        // AuthUI.Withdrawal.
        assertEquals(AuthUI.Withdrawal, withdrawn.userInfo)
        // The server marks the member as withdrawn.
        assertEquals("withdrawn", server.accounts[member]!!.status)
    }

    @Test
    fun theDevicesPageMarksTheDeviceAndItsCloseReportsThePagesAction() {
        val host = launchAuth(true)
        host.registerGuest()
        val closed: Result = host.await { done ->
            AuthUI.manageDevices(host.top()!!) { done(it) }
            host.waitMs(1000)
            // The page opens for service SSR at version v2.
            assertTrue(host.webView().url!!.endsWith("/device_management?service_id=SSR&ver=v2"))
            host.page("getVersion", null, "7")
            // The answer to callback id 7 arrives as a javascript: URL with a null second argument
            // and the SDK version as JSON.
            assertEquals("""javascript:StoveJSBridge.callback('7', null, '{\"SDK-Version\":\"2.8.2\"}')""", host.webView().url)
            // N marks the device as not verified, and the user's verifiedDevice shows this after
            // the screen closes.
            host.page("setDeviceVerified", "N")
            host.page("sendingDataToClient", "registered")
            // Data sent to the client is kept in ManageDevicesFragment.userAction under the key
            // userAction.
            assertEquals(mapOf("userAction" to "registered"), ManageDevicesFragment.userAction)
            host.page("closeWebview", null)
        }
        assertFalse(Auth.getAccessToken()!!.user.verifiedDevice)
        // Closing the page ends the flow as canceled rather than as a failure.
        assertTrue(closed.isCanceled)
    }

    @Test
    fun theIdentificationPagesAnswerReachesTheCaller() {
        val host = launchAuth(false)
        host.registerGuest()
        val verified: Pair<Result, String?> = host.await { done ->
            AuthUI.verifyIdentification(host.top()!!, true) { r, state -> done(r to state) }
            host.waitMs(1000)
            // The identification page opens for service SSR with type SDI.
            assertTrue(host.webView().url!!.endsWith("?service_id=SSR&type=SDI"))
            // The state value in this JSON is what the listener gets as its second argument.
            host.page("sendingDataToClient", """{"verification_complete":true,"state":"adult"}""")
            host.page("closeWebview", null)
        }
        assertTrue(verified.first.isSuccessful)
        assertEquals("adult", verified.second)
    }

    @Test
    fun aWebViewOverAScreenAnswersValueActionsAndItsCloseGoesBack() {
        val host = launchAuth(false)
        host.registerGuest()
        AuthUI.manageAccount(host.top()!!) {}
        host.waitMs(1000)
        // The newest fragment of the account screen is the one the web view opens over.
        val screen = (host.top() as FragmentActivity).supportFragmentManager.fragments.last()
        val closed: Pair<Result, Map<String, String>> = host.await { done ->
            AuthUI.startWebView(screen, "t-1", PlatformServer.baseUrl() + "/inquiry", mapOf("X-Test" to "1")) { r, data -> done(r to data) }
            host.waitMs(500)
            assertEquals("1", shadowOf(host.webView()).lastAdditionalHttpHeaders["X-Test"])
            // With no stored level, getValue answers the default 3 to callback 9.
            host.page("getValue", """{"key":"level","default":3}""", "9")
            assertTrue(host.webView().url!!.contains(""""value\":3"""))
            // closeCommunity ends as canceled and hands its argument back as receivedData.
            host.page("closeCommunity", "bye")
        }
        assertTrue(closed.first.isCanceled)
        assertEquals(mapOf("receivedData" to "bye"), closed.second)
    }
}
