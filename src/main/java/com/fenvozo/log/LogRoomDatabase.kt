/*
 * getDatabase lazily builds one shared Room database, log.db, whose two DAOs serve the upload
 * tables.
 */
package com.fenvozo.log

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.fenvozo.log.room.GameLogDao
import com.fenvozo.log.room.GameLogData
import com.fenvozo.log.room.PlatformLogDao
import com.fenvozo.log.room.PlatformLogData

/** The logs waiting for upload: platform logs and game logs, one table each. */
@Database(entities = [PlatformLogData::class, GameLogData::class], version = 1, exportSchema = false)
abstract class LogRoomDatabase : RoomDatabase() {
    abstract fun logDao(): PlatformLogDao

    abstract fun gameLogDao(): GameLogDao

    companion object {
        @Volatile
        private var INSTANCE: LogRoomDatabase? = null

        fun getDatabase(context: Context): LogRoomDatabase {
            // Double-checked locking: the volatile field shows a built instance to other threads,
            // and the check inside the lock keeps two threads from building two databases.
            return INSTANCE ?: synchronized(this) {
                // The application context is kept so no activity is held.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, LogRoomDatabase::class.java, "log.db")
                    .build().also { INSTANCE = it }
            }
        }
    }
}
