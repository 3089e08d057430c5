package com.fenvozo.iap.google

import com.fenvozo.base.result.Result

/** The page closed itself: canceled, with what it handed back. */
internal class CloseWebviewCallback(private val data: Map<String, String>) : () -> Unit {
    override fun invoke() = answerVoidedPurchases(Result.canceledResult.copy(userInfo = data))
}
