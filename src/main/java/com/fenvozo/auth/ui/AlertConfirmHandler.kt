package com.fenvozo.auth.ui

/**
 * Runs the stored action for any button value and ignores which button was pressed.
 */
internal class AlertConfirmHandler(private val action: (() -> Unit)) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        action.invoke()
    }
}
