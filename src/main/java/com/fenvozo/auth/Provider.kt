package com.fenvozo.auth

import android.app.Activity
import com.fenvozo.base.result.Result

/**
 * A sign-in provider (guest, the launcher app, Google, Facebook, ...). login hands back the values
 * the platform's sign-in takes for it; map holds values given before login (birth, nation,
 * Captcha-Token). Both versions (com.fenvozo.member.auth too) take this one type.
 */
interface Provider {
    var map: Map<String, String>
    val providerType: Int
    val providerCode: String

    fun login(activity: Activity, listener: (Result, Map<String, String>) -> Unit)
}
