/*
 * Room database holding the log table, handed out through getInstance as one instance per process
 * that is built on first use.
 */
package com.fenvozo.base.log.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [LogEntity::class],
    version = 2,
    exportSchema = false
)
abstract class SdkLogDatabase : RoomDatabase() {
    abstract fun sdkLogDao(): LogDao

    companion object {
        @Volatile
        private var INSTANCE: SdkLogDatabase? = null

        fun getInstance(context: Context): SdkLogDatabase {
            // The volatile read skips the lock once the instance exists, and the second check
            // under the lock keeps two threads from each building a database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    SdkLogDatabase::class.java,
                    "sdk_log.db"
                ).build().also { INSTANCE = it }
            }
        }
    }
}
