/*
 * Queues log events as JSON in a Room table and in a file store, then uploads them in batches.
 * saveLog fills the payload through LogFormatter and serializes it. It keeps the event in
 * LogFileStorage and, only if that succeeds, inserts it through the DAO. needFlush compares the
 * row count with flushCount so a caller can decide when to run sendLog. sendLog drains the table
 * batch by batch and deletes rows only after LogSender accepts them. updateLogPolicy asks the
 * server whether to turn the formatter's storeBeforeSend flag on.
 */
package com.fenvozo.base.log

import android.content.Context
import com.fenvozo.base.log.formatter.LogFormatter
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogPayload
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.log.room.SdkLogDatabase
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class LogRepository(context: Context) {
    private val fileStorage = LogFileStorage(context)
    private val logDao = SdkLogDatabase.getInstance(context).sdkLogDao()
    private val logSender = LogSender(context.applicationContext)
    private val formatter = LogFormatter(context)
    /**
     * Lets only one sendLog drain run at a time; a second caller returns at once instead of
     * waiting.
     */
    private val flushing = AtomicBoolean(false)

    /**
     * Row count at which needFlush reports true; setFlushCount replaces it, and batchSize caps the
     * rows sent per request.
     */
    private var flushCount = 50
    private val batchSize = 100

    fun needFlush(): Boolean {
        return logDao.getLogCount() >= flushCount
    }

    suspend fun saveLog(payload: LogPayload): Boolean = withContext(Dispatchers.IO) {
        formatter.fill(payload)
        val context = payload.context ?: emptyMap()
        // Used only when the payload context holds a JSONObject under this key; anything else
        // becomes an empty object.
        val buildConfigFields = (context["buildConfigFields"] as? JSONObject) ?: JSONObject()

        val jsonObject = JSONObject()
        jsonObject.put("level", payload.level)
        jsonObject.put("tag", payload.tag)
        jsonObject.put("location", payload.location)
        jsonObject.put("message", payload.message)
        jsonObject.put("epoch", payload.epoch)
        jsonObject.put("framework", payload.framework)
        jsonObject.put("channelName", payload.channelName)
        jsonObject.put("deviceId", payload.deviceId)
        jsonObject.put("packageName", payload.packageName)
        jsonObject.put("packageVersion", payload.packageVersion)
        jsonObject.put("cohortReference", payload.cohortReference)
        jsonObject.put("sessionId", payload.sessionId)
        jsonObject.put("stoveIdNo", payload.stoveIdNo)
        jsonObject.put("buildConfigFields", buildConfigFields)
        jsonObject.put("libraryVersions", payload.libraryVersions)
        jsonObject.put("counter", 0)
        jsonObject.put("customFields", payload.customFields)
        jsonObject.put("account", payload.account)
        jsonObject.put("stack", payload.stack)
        jsonObject.put("isFatal", payload.isFatal)
        jsonObject.put("exceptionMessage", payload.exceptionMessage)

        // Normalises the level for storage, e.g. "WARN" becomes "warn", while a value outside the
        // five names, such as "debug", is stored as "info".
        val level = payload.level.value.lowercase(Locale.ENGLISH).let { raw ->
            val validLevels = listOf("warn", "info", "error", "fatal", "store")
            if (validLevels.contains(raw)) raw else "info"
        }

        // Only fatal events trigger a DAO cleanup before storing; other levels never call it.
        if (level == "fatal") {
            logDao.cleanup(100, 1, 0)
        }

        val stored = fileStorage.storeMessage(jsonObject.toString(), level)
        // If the file store rejects the message, the DAO insert is skipped and the event is not
        // queued for upload.
        if (!stored) {
            Logger.trace(
                LogLevel.TEST,
                "LogRepository.saveLog - failed to store message"
            )
            return@withContext false
        }

        val eventJson = jsonObject.toString()
        logDao.addMessage(eventJson)
        true
    }

    suspend fun sendLog() {
        withContext(Dispatchers.IO) {
            if (!flushing.compareAndSet(false, true)) return@withContext
            var message = JSONObject()
            try {
                fileStorage.storePendingFile()
                // Peeking does not remove rows, so rows are deleted only after a successful send.
                // With 250 rows and batchSize 100, the loop sends 100, 100 and 50, then stops on
                // an empty batch.
                while (true) {
                    val logs = logDao.peekLogsBatch(batchSize)
                    if (logs.isEmpty()) break
                    val events = logs.map { JSONObject(it.content) }
                    val success = logSender.sendLogs(events)
                    // A failed batch ends the drain; those rows stay in the table for the next
                    // sendLog call.
                    if (!success) break
                    val ids = logs.map { it.id }
                    logDao.deleteLogs(ids)
                }
            } catch (e: Exception) {
                Logger.trace(
                    LogLevel.TEST,
                    "LogRepository.sendLog",
                    tags = logTagList("Base"),
                    data = mapOf("message" to message),
                    exception = e
                )
            } finally {
                // Runs even after an exception, so the flag is always released and later drains
                // can start.
                fileStorage.storePendingFile()
                flushing.set(false)
            }
        }
    }

    fun setFlushCount(count: Int) {
        flushCount = count
    }

    fun setExternalId(id: String) {
        formatter.setExternalId(id)
    }

    fun setUserInfo(userInfo: JSONObject?) {
        formatter.setUserInfo(userInfo)
    }

    suspend fun updateLogPolicy(): Boolean {
        return withContext(Dispatchers.IO) {
            // When the flag is already on, this returns true without any network call.
            if (formatter.storeBeforeSend) {
                return@withContext true
            }

            Logger.trace(LogLevel.TEST, "LogRepository.updateLogPolicy - started")

            val loggingPolicy = JSONObject()
            loggingPolicy.put("favorTargetPolicy", formatter.storeBeforeSend)

            // A missing response makes fetchLoggingPolicy return false, which leaves the formatter
            // unchanged.
            val shouldStart = logSender.fetchLoggingPolicy(loggingPolicy)

            // Only a true answer changes the formatter, switching storeBeforeSend on and setting a
            // 512 maximum message length.
            if (shouldStart) {
                formatter.storeBeforeSend = shouldStart
                formatter.setMaxMessageLength(512, "Base", "2.9.1")
                Logger.trace(LogLevel.TEST, "LogRepository.updateLogPolicy - set target to $shouldStart")
                return@withContext true
            }

            return@withContext false
        }
    }
}
