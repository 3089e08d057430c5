package com.fenvozo.iap.google

import android.app.Activity
import android.content.Intent
import com.fenvozo.base.result.Result
import org.json.JSONArray

/**
 * With voided purchases to settle, opens the repayment page and answers when it closes; otherwise
 * answers at once.
 */
internal class VoidedPurchasesFetchCallback(
    private val activity: Activity,
    private val google: Google,
    private val callback: (Result) -> Unit
) : (Result, JSONArray) -> Unit {
    override fun invoke(result: Result, voidedPurchases: JSONArray) {
        if (!result.isSuccessful || voidedPurchases.length() == 0) {
            return callback(result)
        }
        Google.iap = google
        Google.handleVoidedPurchasesListener = callback
        activity.startActivity(Intent(activity, RepaymentActivity::class.java))
    }
}
