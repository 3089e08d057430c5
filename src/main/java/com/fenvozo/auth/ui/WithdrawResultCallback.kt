package com.fenvozo.auth.ui

import androidx.fragment.app.Fragment
import com.fenvozo.base.result.Result

/**
 * What the withdraw screen opened from manage account hands back: after a withdrawal there is no
 * account left to manage, so success closes the manage-account screen with the withdrawal result;
 * close-all closes it as for the link screen.
 */
internal class WithdrawResultCallback(fragment: Fragment, listener: () -> ((Result) -> Unit)?) :
    LinkResultCallback(fragment, listener) {
    constructor(fragment: ManageAccountFragment) : this(fragment, { fragment.listener })
    constructor(fragment: com.fenvozo.auth.ui.guid.ManageAccountFragment) : this(fragment, fragment::getListener)

    override fun invoke(result: Result) {
        if (result.isSuccessful) close(result) else super.invoke(result)
    }
}
