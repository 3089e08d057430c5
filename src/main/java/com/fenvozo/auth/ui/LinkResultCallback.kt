package com.fenvozo.auth.ui

import androidx.fragment.app.Fragment
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.base.result.Result

/**
 * What the link screen opened from manage account hands back. Close-all closes the manage-account
 * screen too and passes the result on; anything else returns to it (its view is rebuilt from the
 * current account when it shows again).
 */
internal open class LinkResultCallback(
    private val fragment: Fragment,
    private val listener: () -> ((Result) -> Unit)?,
) : (Result) -> Unit {
    constructor(fragment: ManageAccountFragment) : this(fragment, { fragment.listener })
    constructor(fragment: com.fenvozo.auth.ui.guid.ManageAccountFragment) : this(fragment, fragment::getListener)

    override fun invoke(result: Result) {
        if (result == EmailUI.closeAllResult) {
            close(result)
        }
    }

    /** Pops the manage-account screen, as its close button does, and reports [result]. */
    protected fun close(result: Result) {
        fragment.activity?.supportFragmentManager?.let {
            if (!it.isStateSaved) {
                it.popBackStack()
            }
        }
        listener()?.invoke(result)
    }
}
