/*
 * Turns a raw completion (status, headers, body bytes and elapsed time) into a Response. It logs
 * that Response on the calling thread when logging is enabled, then hands it to the caller's
 * callback on the default thread. The Result is success for any status code, so a 500 still
 * arrives with Result.successResult.
 */
package com.fenvozo.base.network

import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.result.Result

internal class ResponseHandler(private val logEnabled: Boolean, private val networkId: String, private val request: Request, private val callback: (Result, Response) -> Unit) : (Int, Map<String, String>, ByteArray, Long) -> Unit {
    override fun invoke(statusCode: Int, allHeaderFields: Map<String, String>, byteArray: ByteArray, elapsedTimeMs: Long) {
        val response = Response(statusCode = statusCode, elapsedTimeMs = elapsedTimeMs, allHeaderFields = allHeaderFields, body = byteArray)

        if (logEnabled) {
            Network.logResponse(networkId, response, request.url, false, null)
        }

        ThreadHelper.runOnDefaultThread {
            callback(Result.successResult, response)
        }
    }

}
