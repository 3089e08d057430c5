/*
 * Holds a close button's normal and pressed image URLs as a parcelable value, and converts it to
 * and from JSON with the keys normalImageUrl and pressedImageUrl.
 */
package com.fenvozo.view

import android.os.Parcelable
import com.fenvozo.base.json.putIgnoreException
import kotlinx.parcelize.Parcelize
import org.json.JSONException
import org.json.JSONObject

@Parcelize
data class CloseButtonImage(val normalImageUrl: String, val pressedImageUrl: String) : Parcelable {
    fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.putIgnoreException("normalImageUrl", normalImageUrl)
        json.putIgnoreException("pressedImageUrl", pressedImageUrl)
        return json
    }

    companion object {
        /**
         * Both keys are required. Unparsable text or a missing key raises JSONException, which is
         * caught, so the caller gets null instead of a half-built object.
         */
        fun from(jsonString: String): CloseButtonImage? {
            return try {
                val json = JSONObject(jsonString)
                val normalImageUrl = json.getString("normalImageUrl")
                val pressedImageUrl = json.getString("pressedImageUrl")
                CloseButtonImage(normalImageUrl, pressedImageUrl)
            } catch (exception: JSONException) {
                null
            }
        }
    }
}
