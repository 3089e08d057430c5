/*
 * Checks that Logger keeps and uploads SDK log entries only when the server's crash-log policy
 * targets this device. With crashLogTargetPercent at 0, a trace never reaches server.crashLogs.
 * After raising it to 100 and calling Logger.updatePolicy, a trace is uploaded with its tags,
 * package name and custom fields, and the Room table empties once the upload is answered. Loops
 * with ten-second deadlines wait for the upload and the deletion.
 */
package com.fenvozo.base

import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.log.room.SdkLogDatabase
import kotlin.concurrent.thread
import kr.ixralio.dev.AppHost
import kr.ixralio.dev.server.PlatformServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoggerUploadTest {
    @Test
    fun sdkLogsAreStoredInRoomAndUploadedOnceThePolicyAllows() {
        val server = PlatformServer.state()
        // Set before launch, so the policy fetched at start targets nothing.
        server.crashLogTargetPercent = 0
        val host = AppHost.launch()
        host.waitMs(1000)
        // Not targeted: nothing is kept.
        Logger.trace(LogLevel.INFO, "test.untargeted", logTagList(LogTag.CALL))
        host.waitMs(500)
        assertTrue(server.crashLogs.none { it.optString("message") == "test.untargeted" })

        server.crashLogTargetPercent = 100
        // updatePolicy fetches the policy again, so the new percent applies without a relaunch.
        Logger.updatePolicy()
        host.waitMs(1000)
        Logger.trace(LogLevel.INFO, "test.targeted", logTagList(LogTag.CALL, "upload"), mapOf("n" to 1))
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 100 ms for up to 10 s; if the deadline passes, the single below throws.
        while (server.crashLogs.none { it.optString("message") == "test.targeted" } && System.currentTimeMillis() < deadline) host.waitMs(100)
        val sent = server.crashLogs.single { it.optString("message") == "test.targeted" }
        // The tags are sent joined by commas, with LogTag.CALL as "call".
        assertEquals("call,upload", sent.getString("tag"))
        assertEquals(host.app.packageName, sent.getString("packageName"))
        assertEquals(1, sent.getJSONObject("customFields").getInt("n"))
        // Uploaded rows leave the database, once the server's answer is back.
        var stored = -1
        val answered = System.currentTimeMillis() + 10_000
        while (true) {
            // The count is read on a separate thread and joined, because Room refuses queries on
            // the main thread by default.
            thread { stored = SdkLogDatabase.getInstance(host.app).sdkLogDao().getLogCount() }.join()
            // Stops at zero rows or after 10 s; the assertion then reports the last count seen.
            if (stored == 0 || System.currentTimeMillis() > answered) break
            host.waitMs(100)
        }
        assertEquals(0, stored)
        host.shutdown()
    }
}
