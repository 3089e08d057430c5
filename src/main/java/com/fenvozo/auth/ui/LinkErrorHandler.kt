/*
 * Dismiss action that GuidLinkCaptchaCallback passes to OperationUI.handleResult; it ignores the
 * result.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal object LinkErrorHandler : Function1<Result, Unit> {
    override fun invoke(it: Result) {}
}
