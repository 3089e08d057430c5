/*
 * Delivers the sanction lookup's outcome: a non-null map becomes the failure Result's userInfo,
 * null leaves it unchanged, and both send an empty map.
 */
package com.fenvozo.auth.googleplaygames

import com.fenvozo.base.result.Result

internal class SanctionResultHandler(
    private val callback: (Result, Map<String, String>) -> Unit,
    private val result: Result
) : (Map<String, String>?) -> Unit {
    override fun invoke(response: Map<String, String>?) {
        if (response != null)
            callback(result.copy(userInfo = response), mapOf())
        else
            callback(result, mapOf())
    }
}
