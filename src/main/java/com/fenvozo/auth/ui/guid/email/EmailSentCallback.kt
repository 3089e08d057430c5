package com.fenvozo.auth.ui.guid.email

import com.fenvozo.base.result.Result

/** The mail-sent alert's OK: the find-password screen ends and its listener gets success. */
internal class EmailSentCallback(private val fragment: FindPasswordFragment) : (Result) -> Unit {
    override fun invoke(result: Result) {
        val fragmentManager = fragment.requireActivity().supportFragmentManager
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }
        fragment.listener?.invoke(Result.successResult, emptyMap())
    }
}
