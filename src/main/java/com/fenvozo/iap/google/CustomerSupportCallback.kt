package com.fenvozo.iap.google

import com.fenvozo.base.result.Result
import com.fenvozo.iap.internal.IAP

/** The page asked for customer support: canceled, with the userAction that says so. */
internal object CustomerSupportCallback : () -> Unit {
    override fun invoke() = answerVoidedPurchases(Result.canceledResult.copy(userInfo = IAP.CustomerSupport))
}
