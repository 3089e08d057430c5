/*
 * Binds the voided-purchase listener to a result and list so the call can run later as a task.
 */
package com.fenvozo.iap.google

import com.fenvozo.base.result.Result
import org.json.JSONArray

internal class VoidedPurchasesResultTask(
    private val listener: (Result, JSONArray) -> Unit,
    private val result: Result,
    private val voidedPurchases: JSONArray
) : () -> Unit {
    override fun invoke() {
        listener(result, voidedPurchases)
    }
}
