/*
 * Turns a failed billing connection into the module's MarketError result, which reaches the
 * listener only when the task is run.
 */
package com.fenvozo.iap.google

import com.android.billingclient.api.BillingResult
import com.fenvozo.base.result.Result

/** The billing connection's failure as MarketError 40002, with the market's code and message. */
internal class InitFailureTask(
    private val billingResult: BillingResult,
    private val listener: (Result) -> Unit
) : () -> Unit {
    override fun invoke() {
        listener(marketError(billingResult))
    }
}

/**
 * Both market values are stored as strings in userInfo, for example a responseCode of 3 becomes
 * "3". The domain com.fenvozo.iap is neither the cancel nor the server domain.
 */
internal fun marketError(billingResult: BillingResult) = Result(
    domain = "com.fenvozo.iap",
    code = 40002,
    message = "MarketError",
    userInformationMap = mapOf(
        "responseCode" to billingResult.responseCode.toString(),
        "debugMessage" to billingResult.debugMessage
    )
)
