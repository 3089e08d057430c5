/*
 * Hands a failed Result to the four-argument product callback with an empty product list and empty
 * maps, to run on the UI thread.
 */
package com.fenvozo.iap.internal

import com.fenvozo.base.result.Result
import com.fenvozo.iap.Product

import org.json.JSONObject

internal class UiResultCallback(
    private val callback: (Result, List<Product>, Map<String, JSONObject>, Map<String, JSONObject>) -> Unit,
    private val result: Result
) : () -> Unit {
    override fun invoke() {
        callback(result, emptyList(), emptyMap(), emptyMap())
    }
}
