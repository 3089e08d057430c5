package com.fenvozo.base.constants

import android.content.Context
import org.json.JSONObject

/**
 * The SDK's settings: the settings file that ships with the app (assets/sdk_settings.json, read
 * when the SDK starts), to which the platform's config answer adds its keys.
 */
object Constants {
    const val SettingsAsset = "sdk_settings.json"

    val constants = JSONObject()

    @get:JvmName("isEnableGUID")
    val enableGUID: Boolean get() = get("enable_guid", false)

    fun getEnableGUID(): Boolean = enableGUID

    /** Reads the shipped settings file; keys already set stay. */
    fun load(context: Context) {
        val settings = context.assets.open(SettingsAsset).bufferedReader().use { JSONObject(it.readText()) }
        synchronized(constants) {
            settings.keys().forEach { if (!constants.has(it)) constants.put(it, settings.get(it)) }
        }
    }

    private fun value(key: String): Any? = synchronized(constants) { constants.opt(key) }?.takeIf { it != JSONObject.NULL }

    /** A JSON object or array value comes back as its JSON text. */
    operator fun get(key: String, defValue: String): String = value(key)?.toString() ?: defValue

    operator fun get(key: String, defValue: Int): Int = when (val v = value(key)) {
        is Number -> v.toInt()
        is String -> v.toIntOrNull() ?: defValue
        else -> defValue
    }

    operator fun get(key: String, defValue: Boolean): Boolean = when (val v = value(key)) {
        is Boolean -> v
        is String -> v.toBooleanStrictOrNull() ?: defValue
        else -> defValue
    }
}
