/*
 * Wraps a three-argument callback as a no-argument task that always passes Result.successResult
 * with the stored response and headers, so the creator never supplies a Result.
 */
package com.fenvozo.base.network

import com.fenvozo.base.result.Result

internal class SuccessResponseMapCallback(private val callback: (Result, Response, Map<String, String>) -> Unit,
                                          private val response: Response,
                                          private val headers: Map<String, String>) : () -> Unit {
    override fun invoke() {
        callback(
            Result.successResult,
            response,
            headers
        )
    }

}
