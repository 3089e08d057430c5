/*
 * On a successful result, stores the map in IAP.iapResourceMap with every value turned into a
 * string; failures change nothing.
 */
package com.fenvozo.iap

import com.fenvozo.base.result.Result
import com.fenvozo.iap.internal.IAP

internal object IapResourceMapUpdater : (Result, Map<String, Any>) -> Unit {
    override fun invoke(result: Result, map: Map<String, Any>) {
        if (result.isSuccessful) {
            IAP.iapResourceMap = map.mapValues { it.value.toString() }
        }
    }
}
