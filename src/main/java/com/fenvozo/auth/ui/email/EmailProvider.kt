package com.fenvozo.auth.ui.email

import android.app.Activity
import com.fenvozo.auth.Provider
import com.fenvozo.base.result.Result

/**
 * The email account provider (code "SM", account type 1). Its login opens the email login screen
 * and hands back what that screen gives (user_id and password for the sign-in); when map already
 * holds those values (a screen filled them in), it hands them back at once.
 */
open class EmailProvider : Provider {
    override var map: Map<String, String> = emptyMap()

    override val providerType: Int
        get() = 1

    override val providerCode: String
        get() = "SM"

    override fun login(activity: Activity, listener: (Result, Map<String, String>) -> Unit) {
        if (map.isNotEmpty()) {
            listener(Result.successResult, map)
        } else {
            EmailUI.login(activity, listener)
        }
    }
}
