/*
 * Exercises linking and unlinking providers on the current user, and the game profile that user
 * carries. link and unlink act on the user of Auth.getAccessToken(), so each test registers a
 * guest first. Linking makes a guest a non-guest under the same user id, and the first linked
 * provider is main. The main provider cannot be unlinked while another one is still linked.
 * setGameProfile writes to both the stored token and the log's user info, and null removes the
 * profile from both.
 */
package com.fenvozo.auth

import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import kr.ixralio.dev.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserTest {
    /**
     * link needs the top activity, while unlink below needs only the application context.
     */
    private fun AppHost.link(provider: Provider): Result = await { done -> Auth.getAccessToken()!!.user.link(top()!!, provider) { done(it) } }

    private fun AppHost.unlink(provider: Provider): Result = await { done -> Auth.getAccessToken()!!.user.unlink(app, provider) { done(it) } }

    @Test
    fun aGuestLinksProvidersAndUnlinksThem() {
        val host = launchAuth(true)
        assertTrue(host.await<Result> { done -> Auth.register(host.top()!!, GuestProvider(), emptyList()) { r, _ -> done(r) } }.isSuccessful)
        val guestUser = Auth.getAccessToken()!!.user.userId
        val facebook = AccountProvider("FB", 2, uniqueId("fb"))
        val google = AccountProvider("GP", 9, uniqueId("gp"))

        assertTrue(host.link(facebook).isSuccessful)
        assertFalse(Auth.getAccessToken()!!.user.isGuest)
        assertEquals(guestUser, Auth.getAccessToken()!!.user.userId)
        assertTrue(host.link(google).isSuccessful)
        // The first provider linked becomes main, and providerUsers lists the providers in the
        // order they were linked.
        assertEquals(listOf("FB" to true, "GP" to false), Auth.getAccessToken()!!.user.providerUsers.map { it.code to it.isMain })

        // FB is main and GP is still linked, so unlinking FB fails with 45004; once GP is gone,
        // the same call succeeds.
        assertEquals(45004, host.unlink(facebook).errorCode)
        assertTrue(host.unlink(google).isSuccessful)
        assertTrue(host.unlink(facebook).isSuccessful)
        // With no provider left, the user counts as a guest again.
        assertTrue(Auth.getAccessToken()!!.user.isGuest)
        // The stored user follows.
        assertTrue(AccessToken.getAccessTokenFromStorage(host.app)!!.user.isGuest)
    }

    @Test
    fun theMemberVersionLinksAGuestMember() {
        val host = launchAuth(false)
        assertTrue(host.await<Result> { done -> Auth.register(host.top()!!, GuestProvider(), emptyList()) { r, _ -> done(r) } }.isSuccessful)
        val member = Auth.getAccessToken()!!.user.memberNumber
        assertTrue(host.link(AccountProvider("FB", 2, uniqueId("fb"))).isSuccessful)
        val user = Auth.getAccessToken()!!.user
        // Linking in the member version keeps the guest's member number and adds the single type
        // 2.
        assertEquals(member, user.memberNumber)
        assertEquals(listOf(2), user.providerUsers.map { it.type })
    }

    @Test
    fun theGameProfileGoesToStorageAndToTheLogsUserInfo() {
        val host = launchAuth(true)
        assertTrue(host.await<Result> { done -> Auth.register(host.top()!!, GuestProvider(), emptyList()) { r, _ -> done(r) } }.isSuccessful)
        val user = Auth.getAccessToken()!!.user
        user.setGameProfile(host.app, GameProfile(4242, "asia-1"))
        val info = Log.getUserInfo(host.app)
        // The profile's number appears in the log's user info as a long under character_no.
        assertEquals(4242L, info.getLong("character_no"))
        assertEquals("asia-1", info.getString("world_id"))
        assertEquals(GameProfile(4242, "asia-1"), AccessToken.getAccessTokenFromStorage(host.app)!!.user.gameProfile)

        user.setGameProfile(host.app, null)
        // Setting null removes character_no from the log info and the profile from storage.
        assertFalse(Log.getUserInfo(host.app).has("character_no"))
        assertNull(AccessToken.getAccessTokenFromStorage(host.app)!!.user.gameProfile)
    }
}
