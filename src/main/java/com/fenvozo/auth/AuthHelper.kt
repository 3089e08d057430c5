package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.sharedPrefrences.get
import com.fenvozo.base.sharedPrefrences.put
import com.fenvozo.base.sharedPrefrences.remove

/**
 * Where the signed-in state is kept between runs (access token, user, game profile, login
 * history, recent login, guest id): the SDK's encrypted preferences under the auth module's name.
 */
internal object AuthHelper {
    private fun preferences(context: Context) = context.getSharedPreferences(Auth.Domain, Context.MODE_PRIVATE)

    fun saveAtStorage(context: Context, key: String, value: String) = preferences(context).put(context, key, value)

    fun loadFromStorage(context: Context, key: String, defaultValue: String?): String? = preferences(context)[context, key, defaultValue]

    fun deleteFromStorage(context: Context, key: String) = preferences(context).remove(context, key)
}
