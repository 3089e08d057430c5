/*
 * Checks PlatformLogRepository and LogSender directly against the Room table behind
 * LogRoomDatabase and against PlatformServer's collector. inBackground runs each Room call or
 * blocking upload on a worker thread while the main looper is pumped, because Volley delivers its
 * answers there. The tests cover rows kept after a failed upload, the minimum_log_fire_count
 * threshold, rows that cannot be decoded, and a batch the collector refuses. Each Constants key a
 * test changes is restored in a finally block.
 */
package com.fenvozo.log

import com.fenvozo.base.constants.Constants
import com.fenvozo.log.platform.PlatformLogRepository
import com.fenvozo.log.room.PlatformLogData
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kr.ixralio.dev.AppHost
import kr.ixralio.dev.server.PlatformServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The platform log table's keep/delete rules and the collector upload's error paths. */
@RunWith(RobolectricTestRunner::class)
class LogUploadRulesTest {
    private val host = AppHost.launch()
    private val server = PlatformServer.state()
    private val dao = LogRoomDatabase.getDatabase(host.app).logDao()
    /**
     * Read once when the test instance is built, so a test can point log_url elsewhere and then
     * restore it.
     */
    private val logUrl = Constants["log_url", ""]

    /** Room and the blocking upload stay off the main thread, whose looper delivers Volley's answers meanwhile. */
    private fun <T> inBackground(block: () -> T): T {
        var value: T? = null
        val worker = thread { value = block() }
        // Polling isAlive in 20 ms steps keeps the main looper running, so Volley answers that the
        // worker waits on can arrive.
        while (worker.isAlive) host.waitMs(20)
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    /**
     * Decodes each stored row with getData, up to 1000 rows, and keeps only its name.
     */
    private fun rows() = inBackground { dao.getLogData(1000).map { JSONObject(it.getData(host.app)).optString("name") } }

    private fun log(name: String) = JSONObject().put("name", name).toString()

    private fun sentCount(name: String) = server.appLogs.count { it.optString("name") == name }

    @Test
    fun aFailedUploadKeepsTheRowsForTheNextFlush() {
        // Empties the table so the row assertions see only this test's rows.
        inBackground { dao.delete(dao.getLogData(1000)) }
        val saved = CompletableFuture<Unit>()
        Log.add(host.app, LogEvent("test.kept", isCustomAction = false)) { saved.complete(Unit) }
        saved.get(10, TimeUnit.SECONDS)
        try {
            // An unknown path on the collector makes the upload fail, and the row must stay.
            Constants.constants.put("log_url", "$logUrl/no-collector-here")
            inBackground { Log.platformLogger!!.flush(host.app) }
            assertEquals(listOf("test.kept"), rows())
        } finally {
            Constants.constants.put("log_url", logUrl)
        }
        // With log_url restored, the same row uploads once and the table empties.
        inBackground { Log.platformLogger!!.flush(host.app) }
        assertEquals(emptyList<String>(), rows())
        assertEquals(1, sentCount("test.kept"))
        host.shutdown()
    }

    @Test
    fun rowsUploadOnceTheFireCountIsReachedAndUnreadableRowsGoOnlyWithASentBatch() {
        val repository = PlatformLogRepository(host.app)
        inBackground { dao.delete(dao.getLogData(1000)) }
        try {
            // With a threshold of 2, the first save keeps one row and the second sends both and
            // empties the table.
            Constants.constants.put("minimum_log_fire_count", 2)
            inBackground { repository.saveLog(host.app, log("test.first")) }
            assertEquals(listOf("test.first"), rows())
            inBackground { repository.saveLog(host.app, log("test.second")) }
            assertEquals(emptyList<String>(), rows())
            assertEquals(1, sentCount("test.first") + sentCount("test.second") - 1)

            // A row that does not decrypt to JSON alone is kept; beside a readable one it is deleted with the batch.
            Constants.constants.put("minimum_log_fire_count", 50)
            // The raised threshold keeps saveLog from uploading on its own, so only the explicit
            // sendLog calls send.
            inBackground { dao.insert(PlatformLogData(data = "not encrypted")) }
            inBackground { repository.sendLog(host.app) }
            assertEquals(1, inBackground { dao.logCount })
            inBackground { repository.saveLog(host.app, log("test.readable")) }
            inBackground { repository.sendLog(host.app) }
            assertEquals(0, inBackground { dao.logCount })
            assertEquals(1, sentCount("test.readable"))
        } finally {
            Constants.constants.remove("minimum_log_fire_count")
        }
        host.shutdown()
    }

    @Test
    fun aBatchTheCollectorRefusesIsAServerError() {
        // The multiline/std_app path under log_url is the collector endpoint that LogSender posts
        // to.
        val collector = "$logUrl/multiline/std_app"
        val ok = inBackground { LogSender.send(host.app, collector, JSONArray().put(JSONObject().put("name", "test.sender"))) }
        assertTrue(ok.isSuccessful)
        // An array holding a bare string is refused, and LogSender turns that into code 5001 in
        // the com.fenvozo.log domain.
        val refused = inBackground { LogSender.send(host.app, collector, JSONArray().put("not an object")) }
        assertFalse(refused.isSuccessful)
        assertEquals(5001, refused.errorCode)
        assertEquals("com.fenvozo.log", refused.domain)
        host.shutdown()
    }
}
