package com.fenvozo.auth.ui.email

import com.fenvozo.base.result.Result

/**
 * The end of a screen opened from the verify screen (the confirm screen, or verifying another
 * email): a cancel comes back to the verify screen; any other result ends it and goes to its listener.
 */
internal class VerifyAnotherCallback(private val fragment: VerifyFragment) : (Result, Map<String, String>) -> Unit {
    override fun invoke(result: Result, extras: Map<String, String>) {
        if (result.isCanceled) return
        val fragmentManager = fragment.requireActivity().supportFragmentManager
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }
        fragment.listener?.invoke(result, extras)
    }
}
