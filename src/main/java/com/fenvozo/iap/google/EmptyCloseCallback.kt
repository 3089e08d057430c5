package com.fenvozo.iap.google

import com.fenvozo.base.result.Result

/** The repayment page went away without closing itself: canceled. */
internal object EmptyCloseCallback : () -> Unit {
    override fun invoke() = answerVoidedPurchases(Result.canceledResult)
}

/** Answers the pending handleVoidedPurchases call once. */
internal fun answerVoidedPurchases(result: Result) {
    Google.handleVoidedPurchasesListener?.let {
        Google.handleVoidedPurchasesListener = null
        it(result)
    }
}
