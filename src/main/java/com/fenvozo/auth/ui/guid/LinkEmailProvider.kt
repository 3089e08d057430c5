package com.fenvozo.auth.ui.guid

import android.app.Activity
import com.fenvozo.auth.ui.email.EmailProvider
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.base.result.Result

/**
 * The email entry of the GUID link list: its first login shows EmailUI's link screen over the
 * fragment; once that screen has returned the login data (kept in map), login goes to the email
 * provider itself.
 */
internal class LinkEmailProvider(private val fragment: LinkFragment) : EmailProvider() {
    override fun login(activity: Activity, listener: (Result, Map<String, String>) -> Unit) {
        if (map.isNotEmpty()) {
            super.login(activity, listener)
            return
        }
        EmailUI.loginForLink(fragment) { result, map ->
            // Kept only on success, so a failed attempt shows the screen again next time.
            if (result.isSuccessful) {
                this.map = map
            }
            listener(result, map)
        }
    }
}
