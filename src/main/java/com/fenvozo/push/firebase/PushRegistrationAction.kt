/*
 * Runs as a no-argument task: it removes registered push data when firebase reports a logout, and
 * otherwise fetches a token and registers it.
 */
package com.fenvozo.push.firebase

import android.content.Context

internal class PushRegistrationAction(private val firebase: Firebase, private val context: Context): () -> Unit {
    override fun invoke() {
        if (firebase.isLogout()) {
            firebase.removeRegisteredPushData(context)
        } else {
            firebase.fetchTokenAndRegisterPush(context)
        }
    }
}
