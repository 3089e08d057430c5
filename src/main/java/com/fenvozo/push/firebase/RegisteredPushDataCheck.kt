package com.fenvozo.push.firebase

import android.content.Context
import android.content.SharedPreferences
import com.fenvozo.base.sharedPrefrences.remove

/**
 * Whether the current push data is among the server's recipients: a match is stored for the
 * day, a miss clears the stored data. Without an answer, the stored data is compared.
 */
internal class RegisteredPushDataCheck(
    private val listener: (Boolean) -> Unit,
    private val registeredPushData: String,
    private val currentPushData: String,
    private val sharedPreferences: SharedPreferences,
    private val context: Context,
    private val firebase: Firebase,
) : (List<String>?) -> Unit {
    override fun invoke(recipients: List<String>?) {
        if (recipients == null) return listener(registeredPushData == currentPushData)
        if (currentPushData in recipients) {
            firebase.saveRegisteredPushData(context, currentPushData)
            listener(true)
        } else {
            sharedPreferences.remove(context, "registeredPushData")
            listener(false)
        }
    }
}
