package com.fenvozo.view

import android.os.Parcelable
import com.fenvozo.base.json.putIgnoreException
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

/**
 * A page to show: its URL, the sequence the server numbers a popup with (the key that hides it),
 * the cookies set for its host, the headers sent with it, and how it is shown.
 */
@Parcelize
data class ViewRequest @JvmOverloads constructor(
    val url: String,
    val sequence: Int? = null,
    val cookies: Map<String, String> = emptyMap(),
    val headers: Map<String, String> = emptyMap(),
    val viewConfiguration: ViewConfiguration = ViewConfiguration(),
) : Parcelable {
    /** Header and cookie values are redacted, as ViewFragment logs them: they may carry credentials. */
    fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.putIgnoreException("url", url)
        json.putIgnoreException("sequence", sequence)
        json.putIgnoreException("cookies", JSONObject(cookies.mapValues { "<redacted>" }))
        json.putIgnoreException("headers", JSONObject(headers.mapValues { "<redacted>" }))
        json.putIgnoreException("viewConfiguration", viewConfiguration.toJSONObject())
        return json
    }
}
