/*
 * Keeps one record per product identifier, holding a purchase's transaction id and guid as a JSON
 * string, in a private SharedPreferences file named after the identifier. saveTransactionInfo
 * writes a record, removeTransactionInfo deletes it, and the two readers parse the stored JSON
 * back.
 */
package com.fenvozo.iap.internal

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.sharedPrefrences.get
import com.fenvozo.base.sharedPrefrences.put
import com.fenvozo.base.sharedPrefrences.remove

import org.json.JSONObject

internal class TransactionManager(activity: Activity, identifier: String) {
    val sharedPreferences: SharedPreferences =
        activity.getSharedPreferences("com.fenvozo.iap.$identifier", Context.MODE_PRIVATE)!!

    companion object {
        const val KEY_TID = "tid"
        const val KEY_GUID = "guid"
    }

    fun removeTransactionInfo(context: Context, productIdentifier: String) {
        sharedPreferences.remove(context, productIdentifier)
    }

    fun saveTransactionInfo(context: Context, productIdentifier: String, tid: String, guid: String) {
        val info = JSONObject()
        info.putIgnoreException(KEY_TID, tid)
        info.putIgnoreException(KEY_GUID, guid)
        sharedPreferences.put(context, productIdentifier, info.toString())
    }

    fun checkTransactionId(context: Context, productIdentifier: String): Boolean {
        val infoStr = sharedPreferences.get(context, productIdentifier, null)
        // A missing or empty stored string counts as no record; a non-empty string that is not
        // valid JSON makes the JSONObject constructor throw.
        val info = if (infoStr?.isNotEmpty() == true)
            JSONObject(infoStr)
        else
            null
        return !info?.optString(KEY_TID).isNullOrEmpty()
    }

    fun getTransactionId(context: Context, productIdentifier: String): String {
        val infoStr = sharedPreferences.get(context, productIdentifier, null)
        val info = if (infoStr?.isNotEmpty() == true)
            JSONObject(infoStr)
        else
            null
        // Gives "0" when nothing is stored or the tid key is absent; a tid that is stored but
        // empty comes back as an empty string.
        val tid = if (info?.has(KEY_TID) == true) info.optString(KEY_TID) else null
        return tid ?: "0"
    }
}
