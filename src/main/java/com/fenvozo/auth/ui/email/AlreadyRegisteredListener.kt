package com.fenvozo.auth.ui.email

/** The already-registered alert's button (1: log in, 2: another email) goes to the caller's listener, if any. */
internal class AlreadyRegisteredListener(private val listener: ((Int) -> Unit)?) : (Int) -> Unit {
    override fun invoke(button: Int) {
        listener?.invoke(button)
    }
}
