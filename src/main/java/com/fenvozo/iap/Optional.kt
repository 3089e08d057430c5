package com.fenvozo.iap

import com.fenvozo.base.json.putIgnoreException
import org.json.JSONObject

/**
 * Extra purchase fields sent with the purchase init: the user's price limit code and a reserved
 * value the game passes through.
 */
data class Optional(val userLimitCode: String? = null, val reserved: String? = null) {
    fun toJSONObject(): JSONObject = JSONObject().apply {
        userLimitCode?.let { putIgnoreException("userLimitCode", it) }
        reserved?.let { putIgnoreException("reserved", it) }
    }
}
