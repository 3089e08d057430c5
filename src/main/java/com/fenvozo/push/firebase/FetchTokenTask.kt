package com.fenvozo.push.firebase

import com.fenvozo.base.result.Result
import com.google.firebase.messaging.FirebaseMessaging

/** Asks Firebase Messaging for the device's token; a failure (no Google Play services, ...) answers 50101. */
internal class FetchTokenTask(private val listener: (Result, String?) -> Unit) : () -> Unit {
    override fun invoke() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                listener(Result.successResult, task.result)
            } else {
                listener(Result(Firebase.Domain, Firebase.FirebaseServerError, "${task.exception}"), null)
            }
        }
    }
}
