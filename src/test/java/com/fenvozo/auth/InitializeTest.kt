/*
 * These are Robolectric tests of Auth.initialize against the local platform server. The first
 * checks that initialize copies the service config into Constants and restores a registered member
 * from the stored token alone. The second changes the server's state step by step: maintenance,
 * the device allow list, optional and enforced updates, and a config with a blank service id. It
 * puts every changed value back in finally so later tests see the defaults.
 */
package com.fenvozo.auth

import com.fenvozo.base.constants.Constants
import com.fenvozo.base.result.Result
import kr.ixralio.dev.AppHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializeTest {
    /**
     * Runs initialize with the given app version and waits in await, which polls the app until the
     * listener answers or 15 s pass.
     */
    private fun AppHost.initialize(version: String): Result = await { done -> Auth.initialize(top()!!, version) { done(it) } }

    @Test
    fun initializeTakesThePlatformConfigAndRestoresTheStoredMember() {
        val host = launchAuth(false)
        assertEquals("ssr-client", Constants.get("client_id", ""))
        assertEquals("SSR", Constants.get("service_id", ""))
        // A guest registration creates the member whose stored token the second initialize must
        // bring back.
        val registered: Result = host.await { done -> Auth.register(host.top()!!, GuestProvider(), emptyList()) { r, _ -> done(r) } }
        assertTrue(registered.isSuccessful)
        val member = Auth.getAccessToken()!!.user.memberNumber
        // As after a restart: only the stored token is left.
        com.fenvozo.member.auth.Auth.accessToken = null
        assertTrue(host.initialize("1.0.0").isSuccessful)
        assertEquals(member, Auth.getAccessToken()!!.user.memberNumber)
        assertTrue(com.fenvozo.member.auth.Auth.isInitialized)
    }

    @Test
    fun maintenanceUpdateAndConfigurationGates() {
        val host = launchAuth(true)
        val config = server.config
        try {
            server.maintenance = JSONObject().put("title", "Maintenance").put("end_dt", "2030-01-01T00:00:00Z")
            val maintenance = host.initialize("1.0.0")
            assertEquals(30003, maintenance.errorCode)
            assertEquals("Maintenance", JSONObject(maintenance.userInfo!!["maintenance_config"]!!).getString("title"))
            // Once this device id is on the allow list, the test expects initialize to succeed
            // while maintenance is still set.
            server.whiteDevices.add("5a1f0c3e9b2d4e67")
            assertTrue(host.initialize("1.0.0").isSuccessful)
            server.maintenance = null

            server.latestVersion = "1.2.0"
            // Worked case: 1.1.9 is below latestVersion 1.2.0 while minVersion is 0, so initialize
            // succeeds and reports OPTIONAL_UPDATE. Next, 1.0.10 is below minVersion 1.1.0, so it
            // fails with 30004 and ENFORCE_UPDATE.
            val optional = host.initialize("1.1.9")
            assertTrue(optional.isSuccessful)
            assertEquals("OPTIONAL_UPDATE", JSONObject(optional.userInfo!!["update_config"]!!).getString("update_type"))
            server.minVersion = "1.1.0"
            val enforced = host.initialize("1.0.10")
            assertEquals(30004, enforced.errorCode)
            assertEquals("ENFORCE_UPDATE", JSONObject(enforced.userInfo!!["update_config"]!!).getString("update_type"))
            server.minVersion = "0"
            server.latestVersion = "0"
            // With both versions back at 0, no update applies and the result carries no userInfo
            // at all.
            assertEquals(null, host.initialize("1.0.10").userInfo)

            // Copying the config leaves the saved original untouched for the finally block; only
            // the copy has service_id blanked, and that gives 30001.
            server.config = JSONObject(config.toString()).put("service_id", "")
            assertEquals(30001, host.initialize("1.0.0").errorCode)
        } finally {
            server.maintenance = null
            server.whiteDevices.clear()
            server.minVersion = "0"
            server.latestVersion = "0"
            server.config = config
            // initialize writes service_id into Constants, as the first test asserts, so it is put
            // back from the saved config in case the blank run changed it.
            Constants.constants.put("service_id", config.getString("service_id"))
        }
    }
}
