package com.fenvozo.auth.ui

import android.content.Context
import android.content.res.Configuration
import com.fenvozo.auth.Auth
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.json.putIgnoreException
import org.json.JSONObject

/** Helpers of the auth screens. */
internal object Utils {
    /** The captcha site keys of the register and sign-in pages (settings). */
    val registerCaptChaSiteKey: String get() = Constants.get("register_captcha_site_key", "")
    val signinCaptChaSiteKey: String get() = Constants.get("signin_captcha_site_key", "")

    /** A text by name: the server's resource map first, then the app's string resources, else empty (callers fall back). */
    fun getString(context: Context, name: String): String {
        AuthUI.authUIResourceMap[name]?.let { return it }
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id == 0) "" else context.getString(id)
    }

    /** Makes the context's resources pick the layouts of the given orientation on the next inflate. */
    @Suppress("DEPRECATION")
    fun contextOrientationUpdate(context: Context, orientation: Int) {
        val configuration = Configuration(context.resources.configuration).apply { this.orientation = orientation }
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
    }

    fun stoveServiceId(): String = Constants.get(Auth.ServiceIdKey, "")

    /** Sets a provider user's field (e.g. verifiedEmail) in the user JSON's providerUsers entries that hold an email. */
    fun updateAccessTokenJsonObject(jsonObject: JSONObject, key: String, value: Any) {
        val providerUsers = jsonObject.optJSONArray("providerUsers") ?: return
        for (i in 0 until providerUsers.length()) {
            providerUsers.optJSONObject(i)?.takeIf { it.has("email") }?.putIgnoreException(key, value)
        }
    }
}
