/*
 * Data binding adapters that set close button backgrounds, margins, a constraint ratio and
 * localized HTML text on views. For the Custom type, the close button adapter downloads two images
 * through the shared Volley queue on an IO thread and passes them back to the UI thread. Every
 * other type gets a bundled drawable. The text adapters look strings up by key in
 * ViewUI.viewUIResourceMap.
 */
package com.fenvozo.view

import android.graphics.Bitmap
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.BindingAdapter
import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.RequestFuture
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.network.Network
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal object ViewBindingAdapter {
    /**
     * Blocks the caller for up to one second, so it is only called inside runOnIoThread.
     * Interruption, a timeout or a failed request each give null.
     */
    private fun getPictureFromUrl(url: String) : Bitmap? {

        return try {
            val future = RequestFuture.newFuture<Bitmap>()

            // A max width and height of 0 leave the decoded image unscaled, and RGB_565 stores two
            // bytes per pixel. The future acts as both the success listener and the error
            // listener, so an error surfaces as ExecutionException from get.
            val imageRequest = ImageRequest(
                url,
                future,
                0,
                0,
                ImageView.ScaleType.CENTER_INSIDE,
                Bitmap.Config.RGB_565,
                future,
            )

            Network.getRequestQueue().add(imageRequest)

            future.get(1, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            null
        } catch (e: TimeoutException) {
            null
        } catch (e: ExecutionException) {
            null
        }
    }

    @JvmStatic
    @BindingAdapter("topCloseButtonType", "closeButtonImage")
    fun setTopCloseButton(
        view: View,
        topCloseButtonType: TopCloseButtonType,
        closeButtonImage: CloseButtonImage?,
    ) {
        when (topCloseButtonType) {

            TopCloseButtonType.Custom -> {

                // With no image given, Custom falls back to the first template.
                if (closeButtonImage == null) {
                    view.setBackgroundResource(R.drawable.stove_view_close_button_template_1)
                } else {
                    ThreadHelper.runOnIoThread {
                        // The two downloads run one after the other, so the wait can reach about
                        // two seconds. If either one fails, the background is reset.
                        val normal = getPictureFromUrl(closeButtonImage.normalImageUrl)
                        val pressed = getPictureFromUrl(closeButtonImage.pressedImageUrl)

                        if (normal != null && pressed != null) {
                            ThreadHelper.runOnUiThread(ApplyCloseButtonImages(view, pressed, normal))
                        } else {
                            ThreadHelper.runOnUiThread(ResetCloseButtonBackground(view))
                        }
                    }
                }
            }

            TopCloseButtonType.Template1 -> {
                view.setBackgroundResource(R.drawable.stove_view_close_button_template_1)
            }

            TopCloseButtonType.Template2 -> {
                view.setBackgroundResource(R.drawable.stove_view_close_button_template_2)
            }

            TopCloseButtonType.Template3 -> {
                view.setBackgroundResource(R.drawable.stove_view_close_button_template_3)
            }

            TopCloseButtonType.Template4 -> {
                view.setBackgroundResource(R.drawable.stove_view_close_button_template_4)
            }

            TopCloseButtonType.Template5 -> {
                view.setBackgroundResource(R.drawable.stove_view_close_button_template_5)
            }

            TopCloseButtonType.Template6 -> {
                view.setBackgroundResource(R.drawable.stove_view_close_button_template_6)
            }

            else -> {}
        }
    }

    @JvmStatic
    @BindingAdapter("layoutMarginTop")
    fun setLayoutMarginTop(view: View, dimen: Float) {
        // A view with no layout params yet is left unchanged, and the params must be
        // MarginLayoutParams or the cast throws. The float is truncated, so 12.7 becomes 12.
        // Assigning layoutParams again makes the view request a new layout.
        view.layoutParams?.let {
            (it as ViewGroup.MarginLayoutParams).let { marginParams ->
                marginParams.topMargin = dimen.toInt()

                view.layoutParams = marginParams
            }
        }
    }

    @JvmStatic
    @BindingAdapter("layoutMarginBottom")
    fun setLayoutMarginBottom(view: View, dimen: Float) {
        // Works the same as setLayoutMarginTop, but for the bottom margin.
        view.layoutParams?.let {
            (it as ViewGroup.MarginLayoutParams).let { marginParams ->
                marginParams.bottomMargin = dimen.toInt()

                view.layoutParams = marginParams
            }
        }
    }

    @JvmStatic
    @BindingAdapter("layoutMarginStart")
    fun setLayoutMarginStart(view: View, dimen: Float) {
        // The start margin follows layout direction, so in right-to-left layouts it is the right
        // side.
        view.layoutParams?.let {
            (it as ViewGroup.MarginLayoutParams).let { marginParams ->
                marginParams.marginStart = dimen.toInt()

                view.layoutParams = marginParams
            }
        }
    }

    @JvmStatic
    @BindingAdapter("layoutMarginEnd")
    fun setLayoutMarginEnd(view: View, dimen: Float) {
        view.layoutParams?.let {
            (it as ViewGroup.MarginLayoutParams).let { marginParams ->
                marginParams.marginEnd = dimen.toInt()

                view.layoutParams = marginParams
            }
        }
    }

    @JvmStatic
    @BindingAdapter("layoutConstraintDimensionRatio")
    fun setConstraintDimensionRatio(view: View, ratio: String) {
        // The params must be ConstraintLayout.LayoutParams. The ratio is changed in place, without
        // assigning layoutParams again.
        view.layoutParams?.let {
            (it as ConstraintLayout.LayoutParams).let { marginParams ->
                marginParams.dimensionRatio = ratio
            }
        }
    }

    @JvmStatic
    @BindingAdapter("setStoveText")
    fun setStoveText(view: View, key: String) {
        // A key missing from the map leaves the text untouched. The value is parsed as HTML, so
        // its tags turn into styled spans.
        ViewUI.viewUIResourceMap[key]?.let { value ->
            val htmlText = Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY)

            // Button and EditText both extend TextView, so the cast holds for each accepted view.
            // Other views are ignored.
            if ((view is Button) || (view is TextView) || (view is EditText)) {
                (view as TextView).text = htmlText
            }
        }
    }

    @JvmStatic
    @BindingAdapter("setStoveText", "formatterParams")
    fun setStoveText(view: View, key: String, params: Any?) {
        // params is passed as a single format argument: the value "%d items" with params 3 gives
        // "3 items". When params is null, the raw value is used.
        ViewUI.viewUIResourceMap[key]?.let { value ->
            val text = if (params != null) {
                String.format(value, params)
            } else {
                value
            }

            val htmlText = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)

            if ((view is Button) || (view is TextView) || (view is EditText)) {
                (view as TextView).text = htmlText
            }
        }
    }
}
