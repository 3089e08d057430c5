package com.fenvozo.log.room

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.fenvozo.log.Utils

/** One game log waiting for upload: its common-log JSON, AES-encrypted with the app's local key. */
@Entity(tableName = "game_log")
data class GameLogData(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val id: Long = 0,
    @ColumnInfo(name = "data") val data: String,
) {
    fun getData(context: Context): String = Utils.decryptByAES(context, data)

    companion object {
        fun from(context: Context, log: String) = GameLogData(data = Utils.encryptByAES(context, log))
    }
}
