package com.fenvozo.view

import android.os.Parcelable
import com.fenvozo.base.json.putIgnoreException
import kotlinx.parcelize.Parcelize
import org.json.JSONException
import org.json.JSONObject

/**
 * How a view is shown: full screen or a popup (as a bottom sheet or in the middle), its top close
 * button, its bottom button and for how many days that button hides the view, its navigation.
 */
@Parcelize
data class ViewConfiguration(
    val displayType: DisplayType = DisplayType.Full,
    val isBottomSheetView: Boolean = false,
    val isFullScreen: Boolean = false,
    val topCloseButtonType: TopCloseButtonType = TopCloseButtonType.Template1,
    val closeButtonImage: CloseButtonImage? = null,
    val bottomCloseButtonType: BottomCloseButtonType = BottomCloseButtonType.None,
    val disallowedDay: Int? = null,
    val navigation: Navigation = Navigation(),
) : Parcelable {
    fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.putIgnoreException("displayType", displayType.name)
        json.putIgnoreException("isBottomSheetView", isBottomSheetView)
        json.putIgnoreException("isFullScreen", isFullScreen)
        json.putIgnoreException("topCloseButtonType", topCloseButtonType.name)
        json.putIgnoreException("closeButtonImage", closeButtonImage?.toJSONObject())
        json.putIgnoreException("bottomCloseButtonType", bottomCloseButtonType.name)
        json.putIgnoreException("disallowedDay", disallowedDay)
        json.putIgnoreException("navigation", navigation.toJSONObject())
        return json
    }

    companion object {
        /** A popup over the game with the default buttons. */
        @JvmStatic
        fun partial(): ViewConfiguration = ViewConfiguration(displayType = DisplayType.Partial)

        /** Absent keys keep their defaults; null for text that is not a JSON object or an unknown type name. */
        fun from(jsonString: String): ViewConfiguration? {
            return try {
                val json = JSONObject(jsonString)
                val default = ViewConfiguration()
                ViewConfiguration(
                    displayType = DisplayType.valueOf(json.optString("displayType", default.displayType.name)),
                    isBottomSheetView = json.optBoolean("isBottomSheetView", default.isBottomSheetView),
                    isFullScreen = json.optBoolean("isFullScreen", default.isFullScreen),
                    topCloseButtonType = TopCloseButtonType.valueOf(json.optString("topCloseButtonType", default.topCloseButtonType.name)),
                    closeButtonImage = json.optJSONObject("closeButtonImage")?.let { CloseButtonImage.from(it.toString()) },
                    bottomCloseButtonType = BottomCloseButtonType.valueOf(json.optString("bottomCloseButtonType", default.bottomCloseButtonType.name)),
                    disallowedDay = if (json.has("disallowedDay")) json.getInt("disallowedDay") else null,
                    navigation = json.optJSONObject("navigation")?.let { Navigation.from(it.toString()) } ?: default.navigation,
                )
            } catch (exception: JSONException) {
                null
            } catch (exception: IllegalArgumentException) {
                null
            }
        }
    }
}
