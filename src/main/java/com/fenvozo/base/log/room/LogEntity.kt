/*
 * Room row for the log table whose content column holds text passed through Utils.encryptByAES.
 * create encrypts before building a row, getDecryptedContent reverses it, and equality and hashing
 * look only at id.
 */
package com.fenvozo.base.log.room

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.fenvozo.base.util.Utils

@Entity(tableName = "log")
data class LogEntity(
    @ColumnInfo(name = "file_path") val filePath: String? = null,
    @ColumnInfo(name = "content") val content: String? = null, // 암호화되어 저장되는 컨텐트
    @ColumnInfo(name = "timestamp") val timestamp: Long
) {
    /**
     * Declared in the body, so copy() does not carry it over and a copied row gets id 0.
     */
    @PrimaryKey
    @ColumnInfo(name = "id")
    var id: Long = 0

    companion object {
        fun create(context: Context, filePath: String? = null, content: String? = null, timestamp: Long): LogEntity? {
            val encryptedContent = Utils.encryptByAES(context, content ?: "")
            // Null content is encrypted as an empty string, and an empty helper result makes
            // create return null instead of a row.
            return if (encryptedContent.isEmpty()) {
                null
            } else {
                LogEntity(filePath, encryptedContent, timestamp)
            }
        }
    }

    fun getDecryptedContent(context: Context): String {
        return Utils.decryptByAES(context, content ?: "")
    }

    /**
     * Rows with the same id are equal even if their other fields differ, so any two rows still at
     * id 0 compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        return if (other is LogEntity) {
            this.id == other.id
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Shows content still encrypted and leaves out id.
     */
    override fun toString(): String {
        return "LogEntity(filePath=$filePath, content=$content, timestamp=$timestamp)"
    }
}
