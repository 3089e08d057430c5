/*
 * Binds a purchase listener to its result, product and purchase detail so the call can be run
 * later as a no-argument task.
 */
package com.fenvozo.iap.google

import com.fenvozo.base.result.Result
import com.fenvozo.iap.Product
import com.fenvozo.iap.PurchaseDetail

internal class ListenerResultTask(
    private val listener: (Result, Product?, PurchaseDetail?) -> Unit,
    private val result: Result,
    private val product: Product?,
    private val purchaseDetail: PurchaseDetail?
) : () -> Unit {
    override fun invoke() {
        listener(result, product, purchaseDetail)
    }
}
