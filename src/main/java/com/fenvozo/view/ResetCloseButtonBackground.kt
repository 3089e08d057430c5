package com.fenvozo.view

import android.view.View

/** A custom close button whose images did not load falls back to template 1, as one without images does. */
internal class ResetCloseButtonBackground(private val view: View) : () -> Unit {
    override fun invoke() = view.setBackgroundResource(R.drawable.stove_view_close_button_template_1)
}
