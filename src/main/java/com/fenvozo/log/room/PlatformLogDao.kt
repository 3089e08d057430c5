/*
 * Room implements these calls on platform_log; logCount counts every stored row, and delete
 * removes rows matched by id, skipping any already gone.
 */
package com.fenvozo.log.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PlatformLogDao {
    @Insert
    fun insert(log: PlatformLogData)

    @get:Query("SELECT COUNT(*) FROM platform_log")
    val logCount: Int

    /** The oldest rows first; they stay stored until delete. */
    @Query("SELECT * FROM platform_log ORDER BY id LIMIT :limit")
    fun getLogData(limit: Int): List<PlatformLogData>

    @Delete
    fun delete(logs: List<PlatformLogData>)
}
