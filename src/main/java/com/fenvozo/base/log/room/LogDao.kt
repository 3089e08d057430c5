package com.fenvozo.base.log.room

import androidx.room.Dao
import androidx.room.Query

@Dao
abstract class LogDao {
    @Query("SELECT COUNT(*) FROM log")
    abstract fun getLogCount(): Int

    /** Once maxCount rows are stored, deletes the oldest count rows stamped at or after since. */
    @Query(
        "DELETE FROM log WHERE (SELECT COUNT(*) FROM log) >= :maxCount AND id IN " +
            "(SELECT id FROM log WHERE timestamp >= :since ORDER BY id LIMIT :count)"
    )
    abstract fun cleanup(maxCount: Int, count: Int, since: Int)

    fun addMessage(message: String) = insert(message, System.currentTimeMillis())

    @Query("INSERT INTO log (content, timestamp) VALUES (:content, :timestamp)")
    abstract fun insert(content: String, timestamp: Long)

    /** The oldest rows first; they stay stored until deleteLogs. */
    @Query("SELECT * FROM log ORDER BY id LIMIT :limit")
    abstract fun peekLogsBatch(limit: Int): List<LogEntity>

    @Query("DELETE FROM log WHERE id IN (:ids)")
    abstract fun deleteLogs(ids: List<Long>)
}
