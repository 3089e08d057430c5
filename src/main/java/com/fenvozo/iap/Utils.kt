package com.fenvozo.iap

import android.content.Context
import com.fenvozo.iap.internal.IAP

/** Texts of the billing module: the server's resource map first, then the app's string resources. */
internal object Utils {
    /** The text for a billing server result code, or null when there is none. */
    fun fetchMessage(context: Context, code: Int): String? =
        IAP.iapResourceMap[code.toString()] ?: lookUp(context, "stove_iap_$code")

    fun getString(context: Context, name: String): String = IAP.iapResourceMap[name] ?: lookUp(context, name) ?: name

    private fun lookUp(context: Context, name: String): String? {
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id == 0) null else context.getString(id)
    }
}
