package com.fenvozo.iap.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.fenvozo.base.result.Result

/** A manual consume's market answer as a result: success, else MarketError 40002. */
internal class PurchaseResultCallback(private val listener: (Result) -> Unit) : (BillingResult) -> Unit {
    override fun invoke(billingResult: BillingResult) {
        listener(
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) Result.successResult
            else marketError(billingResult)
        )
    }
}
