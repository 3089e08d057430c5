package com.fenvozo.iap.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.fenvozo.base.result.Result
import com.fenvozo.iap.Product
import com.fenvozo.iap.PurchaseDetail

/**
 * After a verified purchase is consumed (or acknowledged): the listeners get the verify result, or
 * the market's error when the consume failed (the transaction is kept, so a flush retries it).
 */
internal class PurchaseSuccessRetryTask(
    private val product: Product?,
    private val google: Google,
    private val result: Result,
    private val purchaseId: String?,
    private val transactionId: String?,
    private val purchase: Purchase,
    private val serviceOrderId: String?
) : (BillingResult) -> Unit {
    override fun invoke(billingResult: BillingResult) {
        val answer = if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) result else marketError(billingResult)
        val detail = PurchaseDetail(purchaseId ?: transactionId, purchase.orderId, serviceOrderId)
        google.purchaseListeners.forEach { it(answer, product, detail) }
    }
}
