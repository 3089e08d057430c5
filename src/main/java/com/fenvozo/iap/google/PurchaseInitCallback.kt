package com.fenvozo.iap.google

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetails
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.result.Result
import com.fenvozo.iap.Product

/**
 * The server's purchase init answer: keeps its transaction id for the product, then opens the
 * market's purchase. The listener gets the init result once the market took the purchase, else the
 * market's error; the purchase itself arrives at onPurchasesUpdated.
 */
internal class PurchaseInitCallback(
    private val google: Google,
    private val product: Product,
    private val activity: Activity,
    private val userUniqueId: String,
    private val listener: (Result) -> Unit,
    private val skuDetails: SkuDetails
) : (Result, String?) -> Unit {
    override fun invoke(result: Result, tid: String?) {
        if (!result.isSuccessful || tid == null) {
            return listener(result)
        }
        google.transactionManager.saveTransactionInfo(activity.applicationContext, product.productIdentifier, tid, userUniqueId)
        val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        ThreadHelper.runOnUiThread {
            val billingResult = google.billingClient.launchBillingFlow(activity, params)
            listener(if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) result else marketError(billingResult))
        }
    }
}
