/*
 * Implements BillingClient over in-memory lists a test fills: details holds the store's SKUs,
 * owned holds the purchases the account has, consumed collects tokens, and launched counts billing
 * flows. startConnection marks the client ready and reports OK. Each query answers at once, on the
 * caller's thread, from these lists filtered by SKU type. consumeAsync removes the purchase from
 * owned, so later purchase queries no longer return it. The overrides that do not use the lists
 * throw UnsupportedOperationException.
 */
package com.fenvozo.iap

import android.app.Activity
import com.android.billingclient.api.*

/**
 * Tests only: a market that takes payment. It answers the billing calls Google makes from what the
 * test put in it (the store's product details, the purchases the account owns) and records consumes.
 */
class PaidBilling(private val subscriptionsSupported: Boolean = true) : BillingClient() {
    val details = mutableListOf<SkuDetails>()
    val owned = mutableListOf<Purchase>()
    // Both consumeAsync and acknowledgePurchase add tokens here, so a test sees either path in one
    // list.
    val consumed = mutableListOf<String>()
    // Counts launchBillingFlow calls; the flow itself reports no purchase, so purchases reach the
    // app only through a direct onPurchasesUpdated call.
    var launched = 0
    private var ready = false

    private fun answer(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()
    private val ok get() = answer(BillingResponseCode.OK)
    // A purchase's type is looked up from its SKU in details; an SKU missing from details counts
    // as INAPP, so it shows up in in-app queries.
    private fun typeOf(sku: String) = details.firstOrNull { it.sku == sku }?.type ?: SkuType.INAPP

    override fun startConnection(listener: BillingClientStateListener) {
        ready = true
        listener.onBillingSetupFinished(ok)
    }

    override fun isReady() = ready
    override fun getConnectionState() = if (ready) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED
    // Every feature gets the same answer: OK when the constructor allowed subscriptions, otherwise
    // FEATURE_NOT_SUPPORTED.
    override fun isFeatureSupported(feature: String) =
        if (subscriptionsSupported) ok else answer(BillingResponseCode.FEATURE_NOT_SUPPORTED)

    // Keeps only details whose type matches the query and whose SKU was asked for; for example, an
    // inapp query for ssr.pass.month finds nothing, because that SKU is listed as subs.
    override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
        listener.onSkuDetailsResponse(ok, details.filter { it.type == params.skuType && it.sku in params.skusList })

    // Only each purchase's first SKU decides its type; toMutableList hands the listener a new list
    // rather than owned itself.
    override fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(ok, owned.filter { typeOf(it.skus[0]) == skuType }.toMutableList())

    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        launched++
        return ok
    }

    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        // Removing the purchase means later queryPurchasesAsync calls no longer report it.
        owned.removeAll { it.purchaseToken == params.purchaseToken }
        consumed += params.purchaseToken
        listener.onConsumeResponse(ok, params.purchaseToken)
    }

    // Acknowledging records the token the same way but leaves the purchase in owned.
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        consumed += params.purchaseToken
        listener.onAcknowledgePurchaseResponse(ok)
    }

    // Only clears ready; the lists keep their contents.
    override fun endConnection() {
        ready = false
    }

    override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = unused()
    override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = unused()
    override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = unused()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = unused()
    override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = unused()
    override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = unused()
    override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = unused()
    override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = unused()
    override fun queryProductDetailsAsync(p: QueryProductDetailsParams, l: ProductDetailsResponseListener) = unused()
    override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) = unused()
    override fun queryPurchaseHistoryAsync(t: String, l: PurchaseHistoryResponseListener) = unused()
    override fun queryPurchasesAsync(p: QueryPurchasesParams, l: PurchasesResponseListener) = unused()
    // Returning Nothing lets every unsupported override use an expression body, whatever its
    // declared return type.
    private fun unused(): Nothing = throw UnsupportedOperationException("not called by the SDK")
}
