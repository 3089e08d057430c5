package com.fenvozo.push.firebase

import android.content.Context

/** The registration carries the language: a logged-in member registers again when it changes. */
internal class LocalizationAction(private val firebase: Firebase, private val context: Context) : () -> Unit {
    override fun invoke() {
        if (!firebase.isLogout()) {
            firebase.fetchTokenAndRegisterPush(context)
        }
    }
}
