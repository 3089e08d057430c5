package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.json.putIgnoreException
import org.json.JSONException
import org.json.JSONObject

/**
 * The game's own identity of the signed-in user (character number, world) and the properties the
 * game keeps with it. It is stored apart from the user, so it survives a token refresh.
 */
class GameProfile(val characterNumber: Long?, val world: String?) {
    var properties: JSONObject = JSONObject()
        private set

    internal var propertiesChangedListener: (() -> Unit)? = null

    /** Replaces the properties, stores the profile and tells the user that holds it. */
    fun setProperties(context: Context, properties: JSONObject) {
        this.properties = JSONObject(properties.toString())
        saveAtStorage(context)
        propertiesChangedListener?.invoke()
    }

    fun toJSONObject(): JSONObject = JSONObject().apply {
        putIgnoreException(CharacterNumberKey, characterNumber)
        putIgnoreException(WorldKey, world)
        putIgnoreException(PropertiesKey, properties)
    }

    internal fun saveAtStorage(context: Context) = AuthHelper.saveAtStorage(context, StorageKey, toJSONObject().toString())

    override fun equals(other: Any?) = other is GameProfile && other.toJSONObject().toString() == toJSONObject().toString()

    override fun hashCode() = toJSONObject().toString().hashCode()

    override fun toString() = "GameProfile(${toJSONObject()})"

    companion object {
        private const val StorageKey = "gameProfile"
        private const val CharacterNumberKey = "characterNumber"
        private const val WorldKey = "world"
        private const val PropertiesKey = "properties"

        /** Null for text that is not a JSON object; absent keys stay null (properties empty). */
        fun from(jsonString: String): GameProfile? = try {
            val json = JSONObject(jsonString)
            GameProfile(
                if (json.has(CharacterNumberKey)) json.getLong(CharacterNumberKey) else null,
                if (json.has(WorldKey)) json.getString(WorldKey) else null,
            ).apply { json.optJSONObject(PropertiesKey)?.let { properties = it } }
        } catch (e: JSONException) {
            null
        }

        internal fun getGameProfileFromStorage(context: Context): GameProfile? =
            AuthHelper.loadFromStorage(context, StorageKey, null)?.let { from(it) }

        internal fun deleteFromStorage(context: Context) = AuthHelper.deleteFromStorage(context, StorageKey)
    }
}
