/*
 * Runs Log's public entry points inside an AppHost and checks what PlatformServer receives.
 * awaitServer pumps the main looper until a server-side lookup returns a value. flushUntilReceived
 * also calls Log.flush every tenth poll, because rows are saved on another thread. The tests cover
 * the common fields added to events, one-time SDK version reports, play time posted on sign-out,
 * and latency probes started from the lifecycle callback. Each test ends with shutdown, which
 * waits a second before stopping the host.
 */
package com.fenvozo.log

import com.fenvozo.base.constants.Constants
import com.fenvozo.base.device.Device
import com.fenvozo.base.result.Result
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kr.ixralio.dev.AppHost
import kr.ixralio.ssrdev.BuildConfig
import kr.ixralio.dev.server.PlatformServer
import kr.ixralio.dev.server.State
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The log jobs from their entry points in Log to the stand-in server's collector. */
@RunWith(RobolectricTestRunner::class)
class LogJobsTest {
    private val host = AppHost.launch()
    private val server = PlatformServer.state()

    /** Runs the main looper (where Volley answers) until the server holds what is awaited. */
    private fun <T> awaitServer(what: () -> T?): T {
        // Polls every 100 ms for up to 15 s; the first non-null value ends the wait.
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            what()?.let { return it }
            host.waitMs(100)
        }
        throw AssertionError("the server never received it")
    }

    /** Lets the answers still on their way reach Log's single upload thread before the looper is reset. */
    private fun shutdown() {
        host.waitMs(1000)
        host.shutdown()
    }

    /** Flushes (again each second, as the rows are saved on another thread) until the collector has the log. */
    private fun flushUntilReceived(found: (JSONObject) -> Boolean): JSONObject {
        // polls counts awaitServer rounds, and flush runs on rounds 0, 10, 20 and so on, about
        // once per second at 100 ms a round.
        var polls = 0
        return awaitServer {
            if (polls++ % 10 == 0) Log.flush(host.app)
            server.appLogs.firstOrNull(found)
        }
    }

    /**
     * Matches a collected log by its name field.
     */
    private fun received(name: String) = flushUntilReceived { it.optString("name") == name }

    @Test
    fun platformAndCustomEventsReachTheCollectorWithTheCommonLog() {
        // Set before any event, so the common log carries it in device_info.
        Log.setExternalId("ext-42")
        val saved = CompletableFuture<Result>()
        val platformEvent = LogEvent(
            "test.platform", parameters = JSONObject().put("k", 1),
            additionalParameters = JSONObject().put("extra", "x"), isCustomAction = false,
        )
        // Only the platform event takes a callback; its result is awaited for up to 10 s and must
        // be successful.
        Log.add(host.app, platformEvent) { saved.complete(it) }
        Log.add(host.app, LogEvent("test.custom", category1 = "game"))
        assertTrue(saved.get(10, TimeUnit.SECONDS).isSuccessful)

        // The fields below are added by Log, not set on the LogEvent: the package name, ids from
        // Device and fixed values; additionalParameters are merged at the top level, as extra
        // shows.
        val log = received("test.platform")
        assertEquals(host.app.packageName, log.getString("market_game_id"))
        assertEquals(Device.getTransactionId(), log.getString("transaction_id"))
        assertEquals(Device.getDeviceId(host.app), log.getString("device_id"))
        assertEquals("sandbox", log.getString("environment"))
        assertEquals("sdk", log.getString("log_source_type"))
        assertEquals("android", log.getString("device_os_name"))
        assertEquals("the first run ever", "1", log.getString("is_first_execute"))
        assertEquals("ext-42", log.getJSONObject("device_info").getString("external_id"))
        assertTrue(log.getLong("client_timestamp") > 0)
        assertEquals(1, log.getJSONObject("parameters").getInt("k"))
        assertEquals("x", log.getString("extra"))
        // The custom event goes through the game log table to game_log_url, the same collector here.
        assertEquals("game", received("test.custom").getString("category1"))
        shutdown()
    }

    @Test
    fun sdkVersionsAreReportedOnceUntilTheyChange() {
        // The first entry names a class and a property, and the reported value matches
        // BuildConfig.VERSION_NAME; the second entry has only a name.
        val app = JSONObject().put("name", "App").put("className", "kr.ixralio.ssrdev.BuildConfig").put("propertyName", "VERSION_NAME")
        Constants.constants.put("version_android", JSONArray().put(app).put(JSONObject().put("name", "Broken")).toString())
        try {
            // Runs twice with the same versions; only one MVP.version log may reach the collector.
            SdkVersionLogTask(host.app)()
            SdkVersionLogTask(host.app)()
        } finally {
            Constants.constants.remove("version_android")
        }
        // Log's own version is listed under the key Log.
        assertEquals("2.9.2", Log.getSDKVersions(host.app).getString("Log"))
        val versions = received("MVP.version").getJSONObject("parameters")
        assertEquals(BuildConfig.VERSION_NAME, versions.getJSONObject("3rd_party_sdk").getString("App"))
        // Waits one more second so that a second report, if one were sent, would arrive before the
        // count.
        host.waitMs(1000)
        assertEquals(1, server.appLogs.count { it.optString("name") == "MVP.version" })
        shutdown()
    }

    @Test
    fun playTimeIsPostedWithTheMembersBearerToken() {
        // The server accepts play-token for member 777 with an expiry of Long.MAX_VALUE.
        server.tokens["play-token"] = State.Token("777", Long.MAX_VALUE)
        Log.setUserInfo(host.app, JSONObject().put(Log.UserIdKey, "777").put(Log.TokenKey, "play-token"))
        // Gives the sign-in 300 ms to take effect before the start time is moved.
        host.waitMs(300)
        // Two minutes and a bit into the timer's interval, then the member signs out.
        Log.playStartTime = System.currentTimeMillis() / 1000 - 125
        Log.setUserInfo(host.app, JSONObject())

        assertEquals(2, awaitServer { server.playMinutes["777"] })
        shutdown()
    }

    @Test
    fun latencyFromTheLifecycleCallbackReachesTheCollectorAndTheGeolocationGateway() {
        // Starts the probes; the report's endpoint must be the first entry of
        // platform_ngds_map_url.
        Log.setLifecycleCallback(host.top())

        val report = awaitServer { server.latencyReports.firstOrNull() }
        assertEquals(JSONArray(Constants["platform_ngds_map_url", "[]"]).getString(0), report["endpoint"])
        assertTrue(report["ttfb"]!!.toLong() > 0)
        // The probe result is also logged, with server_info under parameters, and it reaches the
        // collector only through a flush.
        val log = flushUntilReceived { it.optJSONObject("parameters")?.has("server_info") == true }
        val serverInfo = log.getJSONObject("parameters").getJSONArray("server_info").getJSONObject(0)
        assertEquals("local", serverInfo.getString("region"))
        assertTrue(serverInfo.getJSONObject("latency_info").getJSONObject("recv_first_byte").getLong("result") > 0)
        assertEquals("AOS", log.getJSONObject("parameters").getJSONObject("client_info").getString("os"))
        // The second probe round comes 3 s after the first.
        awaitServer { server.latencyReports.firstOrNull { it["idx"] == "2" } }
        shutdown()
    }
}
