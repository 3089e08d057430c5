package com.fenvozo.view

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View

/** Gives the top close button its custom images: the pressed one while pressed, the normal one otherwise. */
internal class ApplyCloseButtonImages(private val view: View, private val pressed: Bitmap, private val normal: Bitmap) : () -> Unit {
    override fun invoke() {
        val drawable = StateListDrawable()
        drawable.addState(intArrayOf(android.R.attr.state_pressed), BitmapDrawable(view.resources, pressed))
        drawable.addState(intArrayOf(), BitmapDrawable(view.resources, normal))
        view.background = drawable
    }
}
