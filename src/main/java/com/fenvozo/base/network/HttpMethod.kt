package com.fenvozo.base.network

/**
 * The ordinal is Volley's method number (Request.Method: GET 0, POST 1, PUT 2, DELETE 3), so the
 * order must stay.
 */
enum class HttpMethod {
    GET,
    POST,
    PUT,
    DELETE,
}
