package com.fenvozo.iap

/**
 * Names equal BillingClient.SkuType values ("inapp", "subs"); Google compares them as strings.
 */
enum class ProductType {
    inapp, subs
}
