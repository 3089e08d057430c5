package com.fenvozo.iap.internal

import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.result.Result
import org.json.JSONArray

/** Hands the server's voided purchase list to the listener on the UI thread. */
internal class VoidedPurchasesCallback(
    private val listener: (Result, JSONArray) -> Unit
) : (Result, JSONArray) -> Unit {
    override fun invoke(result: Result, voidedPurchaseList: JSONArray) {
        ThreadHelper.runOnUiThread { listener(result, voidedPurchaseList) }
    }
}
