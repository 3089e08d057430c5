/*
 * Captures a callback together with its Result, Response and headers as a no-argument task. Each
 * invoke repeats the same call with the same values.
 */
package com.fenvozo.base.network

import com.fenvozo.base.result.Result

internal class ResultResponseMapCallback(private val callback: (Result, Response, Map<String, String>) -> Unit,
                                         private val result: Result, private val response: Response,
                                         private val headers: Map<String, String>) : () -> Unit {
    override fun invoke() {
        callback(result, response, headers)
    }

}
