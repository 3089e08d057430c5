/*
 * Keeps platform log entries in their own Room table and uploads them in batches, using separate
 * config keys for batch size and host. saveLog inserts a row and triggers sendLog once the count
 * reaches sendingLogCount. sendLog posts up to that many rows per pass and removes them only on
 * success. It stops on an empty read, a failed send, or a batch in which no row parses as JSON. An
 * atomic flag keeps a second caller from starting a parallel loop.
 */
package com.fenvozo.log.platform

import android.content.Context
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.log.LogRoomDatabase
import com.fenvozo.log.LogSender
import com.fenvozo.log.room.PlatformLogData
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PlatformLogRepository(context: Context) {
    private val TAG = PlatformLogRepository::class.java.simpleName
    private val logDao = LogRoomDatabase.getDatabase(context).logDao()
    private val fireCountKey = "minimum_log_fire_count"
    private val urlKey = "log_url"
    private val baseUrl = "https://collector.service.example"
    private val serviceLog = "/multiline/std_app"
    private val sending = AtomicBoolean()

    val sendingLogCount: Int
        get() = Constants.get(fireCountKey, 50).coerceIn(1, 50)

    fun saveLog(context: Context, log: String) {
        val data = PlatformLogData.from(context, log)
        try {
            logDao.insert(data)

            val count = logDao.logCount

            if (count >= sendingLogCount) {
                sendLog(context)
            }
        } catch (e: Exception) {
            Logger.trace(LogLevel.ERROR, "$TAG.saveLog", exception = e)
        }
    }

    fun sendLog(context: Context) {
        if (!sending.compareAndSet(false, true)) {
            return
        }

        val count = logDao.logCount

        if (count == 0) {
            // The flag was set by the compareAndSet above, so every exit path must clear it or
            // later sends would return at once.
            sending.set(false)
            return
        }

        while (true) {
            val logList = logDao.getLogData(sendingLogCount)
            if (logList.isEmpty()) {
                break
            }

            val array = JSONArray()

            // Rows whose data is not valid JSON are left out of the array but still sit in
            // logList, so a successful send deletes them too.
            logList.forEach {
                try {
                    array.put(JSONObject(it.getData(context)))
                } catch (e: JSONException) {
                }
            }

            if (array.length() == 0) {
                break
            }
            // Only the host comes from config; the path is always appended, so a configured host
            // gets /multiline/std_app added to it.
            val url = "${Constants.get(urlKey, baseUrl)}$serviceLog"
            if (LogSender.send(context, url, array).isSuccessful()) {
                logDao.delete(logList)
            } else {
                break
            }
        }

        sending.set(false)
    }
}
