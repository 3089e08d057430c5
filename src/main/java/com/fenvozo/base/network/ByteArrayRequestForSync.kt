/*
 * Builds the same Volley request from a Request as ByteArrayRequest, but sets no retry policy and
 * hands only the bytes to the listener. Status, headers and network time are kept in public fields
 * for the caller to read after delivery.
 */
package com.fenvozo.base.network

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

internal class ByteArrayRequestForSync(
    private val request: Request,
    private val listener: Response.Listener<ByteArray>,
    errorListener: Response.ErrorListener
) : com.android.volley.Request<ByteArray>(request.method.ordinal, request.url, errorListener) {
    var statusCode = 0
    var allHeaderFields = mapOf<String, String>()
    var networkTimeMs: Long = 0L

    override fun getBody(): ByteArray? {
        return request.body
    }

    override fun getBodyContentType(): String {
        return "${request.contentType}; charset=$paramsEncoding"
    }

    override fun getHeaders(): Map<String, String> {
        return if (request.headers.isEmpty()) {
            super.getHeaders()
        } else {
            request.headers
        }
    }

    /**
     * Fills the public fields before returning success, so they already hold this response's
     * values when the listener runs.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> {
        // A missing body is delivered as an empty array.
        val result = response.data ?: ByteArray(0)
        this.networkTimeMs = response.networkTimeMs
        allHeaderFields = response.headers ?: emptyMap()
        statusCode = response.statusCode
        return Response.success(result, HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: ByteArray) {
        listener.onResponse(response)
    }
}
