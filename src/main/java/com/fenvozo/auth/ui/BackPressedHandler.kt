package com.fenvozo.auth.ui

/** The system back key on a web screen: the screen handles it as its own back. */
internal class BackPressedHandler(private val listener: FragmentBackListener) : () -> Unit {
    override fun invoke() = listener.onBackPressed()
}
