/*
 * Keeps game log entries in a local Room table and uploads them in batches once enough rows have
 * built up. saveLog inserts one row and calls sendLog on the same thread when the row count
 * reaches the batch size. sendLog reads up to one batch at a time, turns each row into a JSON
 * object and posts the array. It deletes those rows only after a successful response. The sending
 * flag makes concurrent callers on one instance skip the upload instead of running a second loop.
 */
package com.fenvozo.log.game

import android.content.Context
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.log.LogRoomDatabase
import com.fenvozo.log.LogSender
import com.fenvozo.log.room.GameLogData
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GameLogRepository(context: Context) {
    private val tag: String = GameLogRepository::class.java.simpleName

    private val dao = LogRoomDatabase.getDatabase(context).gameLogDao()

    /**
     * Set while a sendLog loop runs; compareAndSet lets a second caller return at once instead of
     * posting the same rows twice.
     */
    private val sending = AtomicBoolean()

    private val urlKey: String = "game_log_url"

    private val defaultUrl: String = "https://collector.service.example/multiline/std_app"

    private val fireCountKey = "minimum_game_log_fire_count"

    fun saveLog(context: Context, log: String) {
        val data = GameLogData.from(context, log)
        try {
            dao.insert(data)

            val count = dao.logCount

            // The configured batch size is clamped to 1..50, so a setting of 0 sends after every
            // insert and 200 waits for 50 rows.
            if (count >= Constants.get(fireCountKey, 50).coerceIn(1, 50)) {
                sendLog(context)
            }
        } catch (e: Exception) {
            // Failures in the insert, count or upload are only logged, so saveLog never throws to
            // its caller.
            Logger.trace(LogLevel.ERROR, "$tag.saveLog", exception = e)
        }
    }

    fun sendLog(context: Context) {
        if (!sending.compareAndSet(false, true)) {
            return
        }

        val count = dao.logCount

        if (count == 0) {
            sending.set(false)
            return
        }

        while (true) {
            val logList = dao.getLogData(Constants.get(fireCountKey, 50).coerceIn(1, 50))
            if (logList.isEmpty()) {
                break
            }

            val array = JSONArray()

            logList.forEach {
                try {
                    array.put(JSONObject(it.getData(context)))
                } catch (e: JSONException) {
                }
            }

            if (array.length() == 0) {
                break
            }
            val url = Constants.get(urlKey, defaultUrl)
            if (LogSender.send(context, url, array).isSuccessful()) {
                dao.delete(logList)
            } else {
                break
            }
        }

        sending.set(false)
    }
}
