/*
 * Room implements these calls on game_log; delete matches rows by their id primary key, so the
 * rows getLogData returned can be passed back.
 */
package com.fenvozo.log.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface GameLogDao {
    @Insert
    fun insert(log: GameLogData)

    @get:Query("SELECT COUNT(*) FROM game_log")
    val logCount: Int

    /** The oldest rows first; they stay stored until delete. */
    @Query("SELECT * FROM game_log ORDER BY id LIMIT :limit")
    fun getLogData(limit: Int): List<GameLogData>

    @Delete
    fun delete(logs: List<GameLogData>)
}
