/*
 * Exercises the web-view jobs: ViewUI and View calls open ViewActivity pages served by the dev
 * server, and the tests drive them by tapping views, reading the WebView shadow's last loaded URL
 * and headers, and calling its JavaScript bridge. Each test first signs in with a hand-made token
 * stored on the server. The shared listener appends every job result to results, and awaitResult
 * takes them from the front, so results are checked in the order the jobs finished.
 */
package com.fenvozo.view

import android.webkit.WebView
import com.fenvozo.auth.AccessToken
import com.fenvozo.auth.Auth
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.result.Result
import kr.ixralio.dev.AppHost
import kr.ixralio.dev.server.PlatformServer
import kr.ixralio.dev.server.State
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The view jobs from ViewUI and View to ViewActivity's pages and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ViewJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host, and shutdown tears
     * it down afterwards.
     */
    private val host = AppHost.launch()
    private val server = PlatformServer.state()
    /**
     * This is a queue: the listener appends to it, and awaitResult removes the oldest entry.
     */
    private val results = mutableListOf<Pair<Result, Map<String, String>>>()
    private val listener: (Result, Map<String, String>) -> Unit = { result, userInfo -> results.add(result to userInfo) }

    @After
    fun shutdown() = host.shutdown()

    /** Runs the looper until the top activity is a ViewActivity whose page is the one awaited. */
    private fun awaitPage(urlEnd: String): WebView {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            // A WebView counts only while a ViewActivity is on top and a view whose id name is
            // webView is shown.
            val web = (host.top() as? ViewActivity)?.let { host.find("webView") as? WebView }
            // Only the end of the URL is compared, so the server's base URL does not matter.
            if (web != null && shadowOf(web).lastLoadedUrl.endsWith(urlEnd)) return web
            host.waitMs(100)
        }
        throw AssertionError("no view of $urlEnd; top is ${host.top()}")
    }

    private fun awaitResult(): Pair<Result, Map<String, String>> {
        val deadline = System.currentTimeMillis() + 15_000
        while (results.isEmpty() && System.currentTimeMillis() < deadline) host.waitMs(100)
        // If no result comes within 15 s, removeAt(0) on the empty list throws and the test fails.
        return results.removeAt(0)
    }

    /** The top close button closes the last view; the listener gets success. */
    private fun closeView() {
        host.tap("topCloseButton")
        assertTrue(awaitResult().first.isSuccessful)
    }

    private fun signIn(): State.Account {
        // The token stored on the server expires at Long.MAX_VALUE, so it stays valid however long
        // the test runs.
        val account = server.newAccount()
        server.tokens["view-token-${account.memberNo}"] = State.Token(account.memberNo.toString(), Long.MAX_VALUE)
        // The user's gameProfile feeds later checks: characterNumber 7 and world w1 come back as
        // coupon headers, and properties.level 12 is what the bridge's getValue returns.
        val user = JSONObject().put("userId", "user-${account.memberNo}").put("memberNumber", account.memberNo)
            .put("nationality", "KR").put("verifiedIdentity", false)
            .put("gameProfile", JSONObject().put("characterNumber", 7).put("world", "w1").put("properties", JSONObject().put("level", 12)))
        // The access token is set directly, with no login request.
        Auth.setAccessToken(host.app, AccessToken(JSONObject().put("token", "view-token-${account.memberNo}").put("refresh_token", "r").put("expires_in", 3600).put("user", user)))
        return account
    }

    @Test
    fun popupsShowOneAfterAnotherAndAHiddenOneStaysAwayOnTheNextFetch() {
        signIn()
        ViewUI.popup(host.top(), listener)
        // Popups come newest first: 102, and after its top close, 101.
        awaitPage("/view/page/102")
        host.tap("topCloseButton")
        awaitPage("/view/page/101")
        assertEquals("Do not show for 3 days", (host.find("close") as android.widget.Button).text.toString())
        host.tap("close")
        // Closing 102 gave no result; the listener gets one success only after the whole chain
        // ends with 101's hide button.
        assertTrue(awaitResult().first.isSuccessful)

        // 101 was hidden for three days, 102 only closed.
        ViewUI.popup(host.top(), listener)
        awaitPage("/view/page/102")
        closeView()

        // A manual popup of a location shows whatever was hidden; news opens the same way.
        ViewUI.popup(host.top(), 2, listener)
        awaitPage("/view/page/202")
        closeView()
        ViewUI.news(host.top(), listener)
        awaitPage("/view/page/301")
        closeView()
    }

    @Test
    fun communityCouponAndCustomerSupportOpenTheirPagesWithTheirHeadersAndSettings() {
        signIn()
        // The partial bottom-sheet configuration is stored before the call so the community view
        // picks it up; the card assertion checks its effect.
        Constants.constants.put("community_view_config", JSONObject().put("displayType", "Partial").put("isBottomSheetView", true))
        ViewUI.community(host.top(), listener)
        // The expected path is built from the community_url and community_id constants.
        awaitPage(Constants["community_url", ""] + "/" + Constants["community_id", ""])
        assertNotNull("the settings' partial view is a popup card", host.find("card"))
        closeView()

        ViewUI.coupon(host.top(), listener)
        val coupon = awaitPage("/G-Coupon/RegCouponInGame.aspx")
        val headers = shadowOf(coupon).lastAdditionalHttpHeaders
        // The Authorization header carries the token signIn stored, found through the highest
        // member number among the server's accounts.
        assertEquals("view-token-${server.accounts.keys.max()}", headers["Authorization"])
        // CharacterNo and ServerID repeat characterNumber 7 and world w1 from the gameProfile
        // built in signIn.
        assertEquals("7", headers["CharacterNo"])
        assertEquals("w1", headers["ServerID"])
        closeView()

        ViewUI.customerSupport(host.top(), listener)
        awaitPage("/service/" + Constants["service_id", ""])
        closeView()
    }

    @Test
    fun aCouponCodeIsAcceptedOnceThenRefusedAndAnUnknownOneIsRefused() {
        signIn()
        val codes = mutableListOf<Result>()
        // Each code waits for its own result before the next one is sent, so codes[i] answers the
        // i-th code: the first SSRGIFT succeeds, the repeat gives 40901, and the unknown code
        // gives 40401.
        for ((index, code) in listOf("SSRGIFT", "SSRGIFT", "NOSUCHCODE").withIndex()) {
            View.useCoupon(host.app, code) { codes.add(it) }
            val deadline = System.currentTimeMillis() + 15_000
            while (codes.size <= index && System.currentTimeMillis() < deadline) host.waitMs(100)
        }
        assertTrue(codes[0].isSuccessful)
        assertEquals(40901, codes[1].errorCode)
        assertEquals(40401, codes[2].errorCode)
    }

    @Test
    fun thePagesBridgeAnswersItsCallbackAndItsDataReachesTheResult() {
        signIn()
        // A page is loaded directly with a partial configuration so its bridge can be called.
        ViewUI.load(host.top(), ViewRequest("${PlatformServer.baseUrl()}/view/page/1", viewConfiguration = ViewConfiguration.partial()), listener)
        val web = awaitPage("/view/page/1")
        val bridge = shadowOf(web).getJavascriptInterface(StoveJavaScriptInterface.InterfaceName) as StoveJavaScriptInterface

        // The arguments are method, JSON argument and callback id. The answer is a javascript: URL
        // whose first argument is the id "9", with null in the error slot and the result JSON
        // escaped inside a string, so level reads \"value\":12.
        bridge.invoke("getValue", """{"key":"level"}""", "9")
        host.waitMs(100)
        val callback = shadowOf(web).lastLoadedUrl
        assertTrue(callback, callback.startsWith("javascript:StoveJSBridge.callback(\"9\", null, "))
        assertTrue(callback, callback.contains("\\\"value\\\":12"))
        // The gold key is not among the gameProfile properties, so the callback carries error
        // 39403.
        bridge.invoke("getValue", """{"key":"gold"}""", "10")
        host.waitMs(100)
        assertTrue(shadowOf(web).lastLoadedUrl.contains("39403"))

        // Data sent with sendingDataToClient becomes result.userInfo's userAction, and
        // closeWebview's data arrives as received_data in the listener's map; both reach a single
        // result.
        bridge.invoke("sendingDataToClient", "reward:42", null)
        bridge.invoke("closeWebview", "bye", null)
        val (result, userInfo) = awaitResult()
        assertEquals("reward:42", result.userInfo?.get("userAction"))
        assertEquals("bye", userInfo["received_data"])
    }
}
