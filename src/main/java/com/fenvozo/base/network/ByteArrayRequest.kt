/*
 * Volley request that sends the method, URL, body, content type and headers of a Request and
 * returns the raw response bytes. parseNetworkResponse stores status, headers and network time in
 * fields, and deliverResponse later hands those values to the listener together with the bytes.
 */
package com.fenvozo.base.network

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import kotlin.math.max

internal class ByteArrayRequest(
    private val request: Request,
    private val listener: (Int, Map<String, String>, ByteArray, Long) -> Unit,
    errorListener: Response.ErrorListener
) : com.android.volley.Request<ByteArray>(request.method.ordinal, request.url, errorListener) {
    private var statusCode = 0
    private var allHeaderFields = mapOf<String, String>()
    private var networkTimeMs: Long = 0L

    init {
        // Seconds become milliseconds with a one-second floor: timeoutSec 0 gives 1000 ms and 5
        // gives 5000 ms.
        val timeout = max(1000, request.timeoutSec * 1000)
        // Zero retries and a zero backoff multiplier, so a request that times out fails after one
        // attempt.
        retryPolicy = DefaultRetryPolicy(timeout, 0, 0f)
    }

    override fun getBody(): ByteArray? {
        return request.body
    }

    override fun getBodyContentType(): String {
        return "${request.contentType}; charset=$paramsEncoding"
    }

    /**
     * Non-empty request headers replace Volley's default headers instead of being merged with
     * them.
     */
    override fun getHeaders(): Map<String, String> {
        return if (request.headers.isEmpty()) {
            super.getHeaders()
        } else {
            request.headers
        }
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> {
        // A null body becomes an empty array, so the listener always gets a non-null array.
        val result = response.data ?: ByteArray(0)
        this.networkTimeMs = response.networkTimeMs
        allHeaderFields = response.headers ?: emptyMap()
        statusCode = response.statusCode
        return Response.success(result, HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: ByteArray) {
        listener(statusCode, allHeaderFields, response, networkTimeMs)
    }
}
