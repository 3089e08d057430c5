package com.fenvozo.auth

import android.app.Activity
import android.content.Context
import com.fenvozo.base.result.Result
import java.util.UUID

/**
 * Signs in without an account: the guest is this device's guest id, made on the first guest login
 * and kept until logout (remove), so a guest's token can be got again by signing in with it.
 */
class GuestProvider : Provider {
    override var map: Map<String, String> = emptyMap()

    override val providerType: Int
        get() = Auth.GuestProviderType

    override val providerCode: String
        get() = "GUEST"

    override fun login(activity: Activity, listener: (Result, Map<String, String>) -> Unit) {
        listener(Result.successResult, mapOf(Auth.UserIdKey to restoreForMaintainGuest(activity.applicationContext)))
    }

    /** The stored guest id, or a new one (stored) when there is none. */
    fun restoreForMaintainGuest(context: Context): String =
        AuthHelper.loadFromStorage(context, GuestIdKey, null)
            ?: UUID.randomUUID().toString().also { AuthHelper.saveAtStorage(context, GuestIdKey, it) }

    fun remove(context: Context) = AuthHelper.deleteFromStorage(context, GuestIdKey)

    private companion object {
        const val GuestIdKey = "guestId"
    }
}
