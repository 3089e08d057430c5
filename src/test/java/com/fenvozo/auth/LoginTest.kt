/*
 * Drives Auth.register and Auth.login against the test server and checks the Result and
 * AccessToken that each listener receives. The two private extensions turn the callback APIs into
 * blocking calls through AppHost.await, and both act on the activity from top(), which must exist.
 * Auth keeps one current token for the whole process, so every test starts with launchAuth and
 * checks Auth.getAccessToken after register, logout and login. Account states set up on the server
 * (withdrawn, inactive, sanctioned, already held by a game user) are checked through the error
 * codes and userInfo keys they produce.
 */
package com.fenvozo.auth

import com.fenvozo.base.result.Result
import kr.ixralio.dev.AppHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Packs the listener's result and token into one pair for await; when the call fails, the
     * token is null, as the state test checks.
     */
    private fun AppHost.login(provider: Provider): Pair<Result, AccessToken?> = await { done -> Auth.login(top()!!, provider) { r, t -> done(r to t) } }

    /**
     * Works the same way as login, but registers and passes an empty list as the third argument.
     */
    private fun AppHost.register(provider: Provider): Pair<Result, AccessToken?> = await { done -> Auth.register(top()!!, provider, emptyList()) { r, t -> done(r to t) } }

    @Test
    fun aGuestAndAProviderAccountRegisterAndLogInAsGameUsers() {
        val host = launchAuth(true)
        val (guest, guestToken) = host.register(GuestProvider())
        assertTrue(guest.isSuccessful)
        assertTrue(guestToken!!.user.isGuest)
        // Registering also makes the new token the one that Auth currently holds.
        assertEquals(guestToken, Auth.getAccessToken())

        // uniqueId gives each run a fresh provider id, so register never meets an earlier account;
        // the 2 is the type that the member test reads back from providerUsers.
        val facebook = AccountProvider("FB", 2, uniqueId("fb"))
        val (registered, token) = host.register(facebook)
        assertTrue(registered.isSuccessful)
        assertEquals(listOf("FB"), token!!.user.providerUsers.map { it.code })
        Auth.logout(host.app)
        assertNull(Auth.getAccessToken())
        val (loggedIn, again) = host.login(facebook)
        assertTrue(loggedIn.isSuccessful)
        // A second login reaches the same user but gets a new token string.
        assertEquals(token.user.userId, again!!.user.userId)
        assertFalse(again.token == token.token)
        assertEquals(again, Auth.getAccessToken())
    }

    @Test
    fun theMemberVersionRegistersAndLogsInMembers() {
        val host = launchAuth(false)
        val facebook = AccountProvider("FB", 2, uniqueId("fb"))
        val (registered, token) = host.register(facebook)
        assertTrue(registered.isSuccessful)
        assertEquals(2, token!!.user.providerUsers.single().type)
        Auth.logout(host.app)
        val (loggedIn, again) = host.login(facebook)
        assertTrue(loggedIn.isSuccessful)
        assertEquals(token.user.memberNumber, again!!.user.memberNumber)
        assertEquals(again.token, com.fenvozo.member.auth.Auth.accessToken!!.token)
        // An id the server has never seen gets 41007 in the member version; the game-user version
        // answers 45006 for the same case further down.
        assertEquals(41007, host.login(AccountProvider("FB", 2, uniqueId("nobody"))).first.errorCode)
    }

    @Test
    fun accountStatesReachTheListenerAsTheirCodes() {
        val host = launchAuth(true)
        // accountWith creates an account on the server under the given provider id, and apply sets
        // its state before any login.
        val withdrawn = server.accountWith("FB", uniqueId("fb")).apply {
            // The withdrawal was requested now and takes effect one minute later, so the account
            // is still inside its withdrawal period.
            status = "withdrawn"; withdrawRequestMs = System.currentTimeMillis(); withdrawMs = withdrawRequestMs + 60_000
        }
        val (w, wToken) = host.login(AccountProvider("FB", 2, withdrawn.providers["FB"]!!))
        assertEquals(44001, w.errorCode)
        assertNull(wToken)
        // The userInfo has exactly these three keys; WithdrawTest uses its access_token to cancel
        // a withdrawal.
        assertEquals(setOf("access_token", "withdrawal_dt", "withdraw_request_dt"), w.userInfo!!.keys)
        // Moving the withdrawal time to now changes the answer from 44001 to 44002.
        withdrawn.withdrawMs = System.currentTimeMillis()
        assertEquals(44002, host.login(AccountProvider("FB", 2, withdrawn.providers["FB"]!!)).first.errorCode)

        val inactive = server.accountWith("FB", uniqueId("fb")).apply { status = "inactive" }
        val i = host.login(AccountProvider("FB", 2, inactive.providers["FB"]!!)).first
        assertEquals(44000, i.errorCode)
        // The inactive answer gives the member number in userInfo as a string.
        assertEquals(inactive.memberNo.toString(), i.userInfo!!["member_no"])

        val sanctioned = server.accountWith("FB", uniqueId("fb")).apply { banCd = "B01" }
        val s = host.login(AccountProvider("FB", 2, sanctioned.providers["FB"]!!)).first
        assertEquals(43104, s.errorCode)
        // restrict arrives as a JSON string, and its message is the server's text for that ban
        // code.
        val restrict = JSONObject(s.userInfo!!["restrict"]!!)
        assertEquals("B01", restrict.getString("banCd"))
        assertEquals(server.restrictions["B01"], restrict.getString("message"))

        assertEquals(45006, host.login(AccountProvider("FB", 2, uniqueId("nobody"))).first.errorCode)
        // None of the failed logins above left a current token behind.
        assertNull(Auth.getAccessToken())
    }

    @Test
    fun aProviderAccountUsedByAnotherGameUserAnswers45011WithItsProvider() {
        val host = launchAuth(true)
        // gameUser marks the FB account as already belonging to a game user, so linking it from
        // another user has to fail.
        val taken = server.accountWith("FB", uniqueId("fb")).apply { gameUser = true }
        assertNotNull(host.register(AccountProvider("GP", 9, uniqueId("gp"))).second)
        // Links through the current token, which belongs to the GP user registered just above.
        val linked: Result = host.await { done -> Auth.getAccessToken()!!.user.link(host.top()!!, AccountProvider("FB", 2, taken.providers["FB"]!!)) { done(it) } }
        assertEquals(45011, linked.errorCode)
        assertEquals("FB", linked.userInfo!!["provider_cd"])
    }
}
