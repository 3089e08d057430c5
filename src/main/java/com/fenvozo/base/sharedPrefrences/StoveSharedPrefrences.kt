package com.fenvozo.base.sharedPrefrences

import android.content.Context
import android.content.SharedPreferences
import com.fenvozo.base.util.Utils

/*
 * The SDK's preference values are kept AES-encrypted (Utils.encryptByAES, the app's local key);
 * these read and write them. Java calls them as StoveSharedPrefrencesKt.get/put/remove.
 */

/** def when the key is missing. */
operator fun SharedPreferences.get(context: Context, key: String, def: String?): String? =
    getString(key, null)?.let { Utils.decryptByAES(context, it) } ?: def

fun SharedPreferences.put(context: Context, key: String, value: String) {
    edit().putString(key, Utils.encryptByAES(context, value)).apply()
}

fun SharedPreferences.remove(context: Context, key: String) {
    edit().remove(key).apply()
}
