/*
 * Sends HTTP requests in three ways: asynchronously through OkHttp with per-call metrics,
 * asynchronously through a Volley queue, or synchronously by blocking on a Volley future. Each
 * outcome becomes a Result plus an optional Response. Every path first passes the request through
 * withCallerHeaders, which adds a Transaction-ID and, when module and version are set, caller-ID
 * and caller-detail headers built from a UUID that init keeps in SharedPreferences. The
 * asynchronous Volley path needs init to have run, because getRequestQueue asserts that the queue
 * exists; the OkHttp path uses lazily built clients whose timeout comes from the http.timeout
 * constant. Outcomes are logged as "<- id" entries paired with "-> id" request entries, and
 * listeners are called on the default thread.
 */
package com.fenvozo.base.network

import android.content.Context
import com.android.volley.AuthFailureError
import com.android.volley.ClientError
import com.android.volley.NoConnectionError
import com.android.volley.RequestQueue
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.network.okhttp.MetricCollector
import com.fenvozo.base.result.Result
import com.fenvozo.base.sharedPrefrences.get
import com.fenvozo.base.sharedPrefrences.put
import com.fenvozo.base.util.Utils
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import javax.net.ssl.SSLHandshakeException
import kotlin.math.absoluteValue
import kotlin.math.max
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Singleton that holds the shared Volley queue, the OkHttp clients, the in-flight OkHttp calls and
 * the persisted caller UUID, so every caller in the process shares this state.
 */
object Network {

    /**
     * Used as the Result domain for every result built here and as the SharedPreferences file name
     * that holds the caller UUID.
     */
    const val Domain = "com.fenvozo.base.network"

    /**
     * Status codes for transport failures: no connection covers unknown hosts and SSL handshake
     * failures, timeout covers socket timeouts, and unknown covers anything else. Inside "is"
     * checks below, the same names refer to the imported Volley classes; used as values, they are
     * these Int codes.
     */
    const val NoConnectionError = 10001
    const val TimeoutError = 10002
    const val UnknownError = 10003

    /**
     * OkHttp calls keyed by the request's hashCode; an entry is added before enqueueing and
     * removed when the callback finishes.
     */
    val callMap: MutableMap<Int, Call> = ConcurrentHashMap()

    private var requestQueue: RequestQueue? = null

    /**
     * Throws if init has not created the queue yet, so the asynchronous Volley path must only be
     * used after init.
     */
    fun getRequestQueue(): RequestQueue {
        return requestQueue!!
    }

    /**
     * Can be called more than once: the queue is created only on the first call, while the UUID is
     * read again from preferences each time.
     */
    internal fun init(context: Context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context)
            Logger.trace(name = "Network.init")
        }

        // The UUID lives in a private preferences file named by Domain, so it stays the same
        // across app restarts until that storage is cleared.
        val sp = context.getSharedPreferences(Domain, Context.MODE_PRIVATE)
        val uuidKey = "callerDetailUUID"
        val storedUuid = sp.get(context, uuidKey, null as String?)
        // A missing or empty stored value gets a fresh random UUID, which is written back so the
        // next init reads the same one.
        callerDetailUUID = if (storedUuid.isNullOrEmpty()) {
            UUID.randomUUID().toString().also {
                sp.put(context, uuidKey, it)
            }
        } else {
            storedUuid
        }
    }

    /**
     * A listener that takes two arguments resolves to the Volley-based overload with logging on.
     */
    fun performRequest(
        request: Request,
        listener: (result: Result, response: Response?) -> Unit
    ): RequestTask {
        return performRequest(request = request, skipLogging = false, listener = listener)
    }

    /**
     * A listener that takes three arguments, including metrics, resolves to the OkHttp-based
     * overload with logging on.
     */
    fun performRequest(
        request: Request,
        listener: (result: Result, response: Response?, metric: Map<String, Long>?) -> Unit
    ): RequestTask {
        return performRequest(request = request, skipLogging = false, listener = listener)
    }

    /**
     * OkHttp path: builds an okhttp3 request from the header-enriched Request, picks a client by
     * timeout, enqueues it through Firebase Performance, and calls the listener with the result,
     * the response and the metrics collected for that call.
     */
    fun performRequest(
        request: Request,
        skipLogging: Boolean = false,
        listener: (result: Result, response: Response?, metric: Map<String, Long>?) -> Unit
    ): RequestTask {

        // Headers are added before the hash is taken, so the random Transaction-ID usually makes
        // networkId differ between otherwise equal requests.
        val networkRequest = request.withCallerHeaders()
        // The id is the absolute hashCode padded to ten digits, e.g. a hashCode of -4821 gives
        // "0000004821"; it links the "-> id" request log to the "<- id" response log.
        val networkId = networkRequest.hashCode().absoluteValue.toString().padStart(10, '0')

        // Captured by the callbacks, which run later on OkHttp threads and decide from it whether
        // to log.
        val isLoggable = !skipLogging
        if (!skipLogging) {
            Logger.trace(
                level = LogLevel.DEBUG,
                name = "-> $networkId",
                tags = logTagList(LogTag.REQUEST),
                data = networkRequest.toMap(networkId)
            )
        }

        // Headers are copied one by one into OkHttp's builder, which accepts each key and value as
        // given.
        val headerBuilder = Headers.Builder()
        for (e in networkRequest.headers) {
            headerBuilder.add(e.key, e.value)
        }
        val requestBuilder = okhttp3.Request.Builder()
            .url(networkRequest.url)
            .headers(headerBuilder.build())

        // A GET is built with a null body. Every other method sends the body bytes with
        // contentType.
        if (networkRequest.method == HttpMethod.GET) {
            requestBuilder.method(networkRequest.method.name, null)
        } else {
            requestBuilder.method(
                networkRequest.method.name,
                networkRequest.body.toRequestBody(
                    networkRequest.contentType.toMediaType()
                )
            )
        }

        // Timeouts below one second are raised to one, e.g. timeoutSec 0 runs with a 1-second call
        // timeout.
        val perCallSeconds = max(1, networkRequest.timeoutSec)
        val rootSeconds = metricRootTimeoutSec.value
        // A request whose timeout equals the root timeout uses the shared client; any other value
        // gets its own client, e.g. with a root of 30, a timeoutSec of 10 uses a cached client
        // whose callTimeout is 10 seconds.
        val client = if (perCallSeconds == rootSeconds) {
            okHttpClient.value
        } else {
            // newBuilder keeps the root client's connection pool, dispatcher and event listener,
            // so cached clients differ only in callTimeout and are built once per distinct seconds
            // value.
            clientCache.getOrPut(perCallSeconds) {
                (okHttpClient.value).newBuilder()
                    .callTimeout(perCallSeconds.toLong(), TimeUnit.SECONDS)
                    .build()
            }
        }
        // The okhttp3 Call is created here; the map entry and enqueue below refer to this same
        // object.
        val call = client.newCall(requestBuilder.build())
        val requestForCallback = networkRequest
        // The call is stored before it is enqueued. Requests with equal hashCodes share one key, so
        // a later call replaces an earlier one.
        callMap[networkRequest.hashCode()] = call

        // Enqueueing through FirebasePerfOkHttpClient lets Firebase Performance record the call,
        // while the Callback below still receives OkHttp's result.
        FirebasePerfOkHttpClient.enqueue(call, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                try {
                    // The metrics for this call are taken out of the collector, whatever the
                    // outcome, so its entry does not stay there after the callback.
                    val metrics = MetricCollector.remove(call)
                    val (stoveResult: Result, networkResponse: Response?) =
                        makeResultAndNetworkResponse(e, null)
                    if (isLoggable) {
                        logResponse(
                            networkId,
                            networkResponse,
                            requestForCallback.url,
                            true,
                            stoveResult
                        )
                    }
                    // The listener is posted to the default thread rather than called on OkHttp's
                    // callback thread.
                    ThreadHelper.runOnDefaultThread { listener(stoveResult, networkResponse, metrics) }
                    // The entry is removed by hashCode, not by call identity, so it goes whichever
                    // call currently sits under that key.
                    if (callMap[networkRequest.hashCode()] != null) {
                        callMap.remove(networkRequest.hashCode())
                    }
                } catch (t: Throwable) {
                    kotlin.runCatching {
                        Logger.trace(
                            level = LogLevel.ERROR,
                            name = "Network.metricCallback.error",
                            tags = logTagList(LogTag.RESPONSE),
                            data = mapOf("error" to t.toString())
                        )
                    }
                }
            }

            // A 2xx response is read here and reported with status 0; any other code goes to
            // makeResultAndNetworkResponse, which reads and interprets the body. An IOException
            // from reading a body is passed to onFailure. Any other Throwable is only logged, so a
            // throw before the listener is posted leaves the listener uncalled.
            override fun onResponse(call: Call, response: okhttp3.Response) {
                try {
                    if (response.isSuccessful) {
                        // Elapsed time is the gap between the timestamps OkHttp recorded for
                        // sending the request and receiving the response, e.g. 1200 and 1450 give
                        // 250 ms.
                        val responseTime = response.receivedResponseAtMillis - response.sentRequestAtMillis
                        val data = response.body?.bytes() ?: byteArrayOf()
                        val metrics = MetricCollector.remove(call)
                        // This branch runs only when isSuccessful is true, so statusCode is always
                        // 0 here and the HTTP code is not kept.
                        val networkResponse = Response(
                            statusCode = if (response.isSuccessful) 0 else response.code,
                            elapsedTimeMs = responseTime,
                            allHeaderFields = response.headers.toMap(),
                            body = data
                        )
                        if (isLoggable) {
                            logResponse(
                                networkId,
                                networkResponse,
                                requestForCallback.url,
                                false,
                                null
                            )
                        }

                        // The transaction trace records the negotiated protocol and whether the
                        // connection was reused, taken from the metrics.
                        if (isLoggable) {
                            traceTransaction(
                                networkId,
                                requestForCallback.url,
                                response.protocol,
                                metrics
                            )
                        }
                        // A success result has status 0 and an empty message.
                        ThreadHelper.runOnDefaultThread {
                            listener(Result(domain = Domain, status = 0, message = ""), networkResponse, metrics)
                        }
                    } else {
                        // The body is read inside makeResultAndNetworkResponse before the metrics
                        // are taken out, so an IOException while reading skips the removal here
                        // and goes through onFailure.
                        val (stoveResult: Result, networkResponse: Response?) =
                            makeResultAndNetworkResponse(null, response)
                        val metrics = MetricCollector.remove(call)
                        if (isLoggable) {
                            logResponse(
                                networkId,
                                networkResponse,
                                requestForCallback.url,
                                true,
                                stoveResult
                            )
                        }

                        if (isLoggable) {
                            traceTransaction(
                                networkId,
                                requestForCallback.url,
                                response.protocol,
                                metrics
                            )
                        }
                        ThreadHelper.runOnDefaultThread { listener(stoveResult, networkResponse, metrics) }
                    }
                    // Removal happens for both branches; it is skipped only when the try block
                    // throws earlier.
                    if (callMap[networkRequest.hashCode()] != null) {
                        callMap.remove(networkRequest.hashCode())
                    }
                } catch (t: Throwable) {
                    // A body that fails to read ends the request as a failed call does.
                    if (t is IOException) onFailure(call, t)
                    kotlin.runCatching {
                        Logger.trace(
                            level = LogLevel.ERROR,
                            name = "Network.metricCallback.error",
                            tags = logTagList(LogTag.RESPONSE),
                            data = mapOf("error" to t.toString())
                        )
                    }
                }
            }
        })
        // The returned task wraps the header-enriched request, not the caller's original one.
        return RequestTask(networkRequest)
    }

    /**
     * Volley path: queues a ByteArrayRequest with success and error listeners. It needs init to
     * have run, and the listener is called on the default thread.
     */
    fun performRequest(
        request: Request,
        skipLogging: Boolean = false,
        listener: (result: Result, response: Response?) -> Unit
    ): RequestTask {

        val networkRequest = request.withCallerHeaders()
        val networkId = networkRequest.hashCode().absoluteValue.toString().padStart(10, '0')

        val isLoggable = !skipLogging
        if (!skipLogging) {
            Logger.trace(
                level = LogLevel.DEBUG,
                name = "-> $networkId",
                tags = logTagList(LogTag.REQUEST),
                data = networkRequest.toMap(networkId)
            )
        }

        // Volley success is reported as status 200, with elapsed time 0 and no headers; only the
        // body bytes from the callback are kept, and the other three arguments are ignored.
        val successListener = { _: Int, _: Map<String, String>, data: ByteArray, _: Long ->
            val networkResponse = Response(
                statusCode = 200,
                elapsedTimeMs = 0L,
                allHeaderFields = emptyMap(),
                body = data
            )
            if (isLoggable) {
                logResponse(
                    networkId,
                    networkResponse,
                    networkRequest.url,
                    false,
                    null
                )
            }
            ThreadHelper.runOnDefaultThread {
                listener(Result(domain = Domain, status = 0, message = ""), networkResponse)
            }
        }
        // Volley errors are turned into a Result, and possibly a Response, by handleVolleyError,
        // which also logs them and calls the listener.
        val errorListener = com.android.volley.Response.ErrorListener { error ->
            handleVolleyError(isLoggable, networkId, networkRequest, listener, error)
        }
        val volleyRequest = ByteArrayRequest(networkRequest, successListener, errorListener)
        // Volley can cancel queued requests by tag; here the tag is the networkRequest object
        // itself.
        volleyRequest.setTag(networkRequest)
        getRequestQueue().add(volleyRequest)

        return RequestTask(networkRequest)
    }

    fun performRequest(
        context: Context,
        request: Request
    ): Response? {
        return performRequest(context, request, false)
    }

    /**
     * Synchronous path: blocks the calling thread until Volley delivers the bytes or the timeout
     * passes, and returns null on any failure. It must therefore not run on the main thread, since
     * Volley delivers results there.
     */
    fun performRequest(
        context: Context,
        request: Request,
        skipLogging: Boolean = false
    ): Response? {

        // Attach default caller headers
        val networkRequest = request.withCallerHeaders()
        val networkId = networkRequest.hashCode().absoluteValue.toString().padStart(10, '0')

        var response: Response?
        try {
            // The queue is created here if needed, so this path does not depend on an earlier init
            // call.
            init(context)
            val networkFuture = RequestFuture.newFuture<ByteArray>()
            val byteArrayRequest = ByteArrayRequestForSync(
                request = networkRequest,
                listener = networkFuture,
                errorListener = networkFuture
            )
            getRequestQueue().add(byteArrayRequest)

            // The future's get throws on a Volley error or when timeoutSec passes; either way the
            // catch below turns it into null.
            val data = networkFuture.get(networkRequest.timeoutSec.toLong(), TimeUnit.SECONDS)

            // Status is fixed at 200 and headers are empty; only the elapsed time comes from the
            // request object.
            response = Response(
                statusCode = 200,
                elapsedTimeMs = byteArrayRequest.networkTimeMs,
                allHeaderFields = emptyMap(),
                body = data!!
            )

            // The request log is written only after a successful reply, so failed synchronous
            // calls leave no "-> id" entry and only write the error log, even when skipLogging is
            // true.
            if (!skipLogging) {
                Logger.trace(
                    level = LogLevel.DEBUG,
                    name = "-> $networkId",
                    tags = logTagList(LogTag.REQUEST),
                    data = networkRequest.toMap(networkId)
                )
            }

            if (!skipLogging) {
                logResponse(
                    networkId,
                    response,
                    networkRequest.url,
                    false,
                    null
                )
            }
        } catch (e: Exception) {
            // Any Exception, including timeout, interruption and Volley errors wrapped by the
            // future, ends with a null response.
            response = null

            Logger.trace(
                level = LogLevel.ERROR,
                name = "Network.performRequest." + e.message,
                tags = logTagList(LogTag.REQUEST, LogTag.RESPONSE),
                data = mapOf(
                    "url" to networkRequest.url,
                    "network_id" to networkId
                ),
                exception = e
            )
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; it also
            // yields null and logs the error type and message.
            response = null

            Logger.trace(
                level = LogLevel.ERROR,
                name = "Network.performRequest." + e.message,
                tags = logTagList(LogTag.REQUEST, LogTag.RESPONSE),
                data = mapOf(
                    "error" to e.toString(),
                    "error_message" to e.message,
                    "error_type" to e.javaClass.name,
                    "url" to networkRequest.url,
                    "network_id" to networkId
                )
            )
        }
        return response
    }

    /**
     * Maps a VolleyError to a Result and, for HTTP error responses, a Response, logs it when
     * enabled, and posts the listener call to the default thread.
     */
    private fun handleVolleyError(
        logEnabled: Boolean,
        networkId: String,
        copiedRequest: Request,
        listener: (result: Result, response: Response?) -> Unit,
        e: VolleyError
    ) {

        var networkResponse: Response? = null

        // Volley error classes are checked in order; any type not listed falls through to
        // UnknownError with the error's localized message.
        val stoveResult: Result = when (e) {
            is NoConnectionError -> {
                Result(
                    domain = Domain,
                    status = NoConnectionError,
                    message = "NoConnectionError"
                )
            }
            is TimeoutError -> {
                Result(
                    domain = Domain,
                    status = TimeoutError,
                    message = "TimeoutError"
                )
            }
            is ClientError, is ServerError, is AuthFailureError -> {
                // For these error types, the HTTP status and body come from the error's
                // networkResponse.
                val volleyResponse = e.networkResponse
                when (volleyResponse.statusCode) {
                    401,
                    403,
                    500 -> {
                        // For 401, 403 and 500 the body is expected to be a JSON object with an
                        // integer "code" and a string "message".
                        val byteArray = volleyResponse.data
                        if (byteArray.isNotEmpty()) {
                            try {
                                val json = JSONObject(String(byteArray))
                                val code = json.getInt("code")
                                // Any of these four server codes triggers
                                // NetworkObserver.callback() before the result is built.
                                when (code) {
                                    40103,
                                    40104,
                                    40303,
                                    40304 -> {
                                        NetworkObserver.callback()
                                    }
                                }
                                // A parsed body yields a server error result built from the JSON
                                // code and message, with the full Response attached.
                                Result.makeServerErrorResult(
                                    code,
                                    json.getString("message")
                                ).also {
                                    networkResponse = Response(
                                        statusCode = volleyResponse.statusCode,
                                        elapsedTimeMs = volleyResponse.networkTimeMs,
                                        allHeaderFields = volleyResponse.headers ?: emptyMap(),
                                        body = byteArray
                                    )
                                }
                            } catch (error: JSONException) {
                                // A body that is not valid JSON, or lacks "code" or "message",
                                // yields a server error result with code -1 and the exception
                                // text, and networkResponse stays null.
                                Result.makeServerErrorResult(
                                    -1,
                                    error.toString()
                                )
                            }
                        } else {
                            // An empty body still produces a Response, and the Result carries the
                            // HTTP status with the empty body as its message.
                            networkResponse = Response(
                                statusCode = volleyResponse.statusCode,
                                elapsedTimeMs = volleyResponse.networkTimeMs,
                                allHeaderFields = volleyResponse.headers ?: emptyMap(),
                                body = byteArray
                            )
                            Result(
                                domain = Domain,
                                status = volleyResponse.statusCode,
                                message = byteArray.toString(Charsets.UTF_8)
                            )
                        }
                    }
                    else -> {
                        // Any other HTTP status is reported as-is, with the body decoded as UTF-8
                        // for the message, e.g. a 404 with body "not found" gives status 404 and
                        // message "not found".
                        networkResponse = Response(
                            statusCode = volleyResponse.statusCode,
                            elapsedTimeMs = volleyResponse.networkTimeMs,
                            allHeaderFields = volleyResponse.headers ?: emptyMap(),
                            body = volleyResponse.data
                        )
                        Result(
                            domain = Domain,
                            status = volleyResponse.statusCode,
                            message = volleyResponse.data.toString(Charsets.UTF_8)
                        )
                    }
                }
            }
            else -> {
                Result(
                    domain = Domain,
                    status = UnknownError,
                    message = e.localizedMessage ?: ""
                )
            }
        }

        if (logEnabled) {
            logResponse(
                networkId,
                networkResponse,
                copiedRequest.url,
                true,
                stoveResult
            )
        }

        // Copied into a val so the lambda posted to another thread captures a fixed value rather
        // than the var.
        val responseForListener = networkResponse
        ThreadHelper.runOnDefaultThread { listener(stoveResult, responseForListener) }
    }

    /**
     * The root timeout in seconds is read once from the http.timeout constant; a value that is not
     * numeric, or a lookup that throws, falls back to 30.
     */
    internal val metricRootTimeoutSec: Lazy<Int> = lazy {
        runCatching {
            Constants.get("http.timeout", "30").toIntOrNull() ?: 30
        }.getOrElse { 30 }
    }
    /**
     * The shared client applies the root timeout to connect, read, write and the whole call alike.
     */
    private val okHttpClient: Lazy<OkHttpClient> = lazy {
        val builder = OkHttpClient.Builder()
            .connectTimeout(metricRootTimeoutSec.value.toLong(), TimeUnit.SECONDS)
            .readTimeout(metricRootTimeoutSec.value.toLong(), TimeUnit.SECONDS)
            .writeTimeout(metricRootTimeoutSec.value.toLong(), TimeUnit.SECONDS)
            .callTimeout(metricRootTimeoutSec.value.toLong(), TimeUnit.SECONDS)
        // Every call made by this client, and by the clients derived from it, reports its events
        // to the single MetricCollector object; the results are later taken out per call with
        // MetricCollector.remove.
        builder.eventListenerFactory { MetricCollector }
        builder.build()
    }

    /**
     * Derived clients keyed by timeout seconds; the root timeout never gets an entry because it
     * uses the shared client.
     */
    private val clientCache = ConcurrentHashMap<Int, OkHttpClient>()

    /**
     * With no exception it interprets a non-2xx OkHttp response; with an exception it maps the
     * IOException type to one of this object's codes, with no Response.
     */
    private fun makeResultAndNetworkResponse(e: IOException?, response: okhttp3.Response?): Pair<Result, Response?> {
        return if (e == null) {
            // Only 401, 403 and 500 bodies are parsed as JSON carrying "code" and "message"; any
            // other status is reported with its raw body as the message.
            if (response!!.code == 401 ||
                response.code == 403 ||
                response.code == 500
            ) {
                // A null body and an empty body differ here: null takes the else branch with an
                // empty Response, while empty bytes make JSONObject throw, giving a -1 result with
                // no Response.
                val byteArray = response.body?.bytes()
                val responseTime = (response.receivedResponseAtMillis - response.sentRequestAtMillis)
                // When the JSON parses, its code and message become a server error result, and the
                // four listed codes first trigger NetworkObserver.callback().
                if (byteArray != null) {
                    try {
                        val json = JSONObject(String(byteArray))
                        val code = json.getInt("code")
                        when (code) {
                            40103,
                            40104,
                            40303,
                            40304 -> {
                                NetworkObserver.callback()
                            }
                        }
                        Result.makeServerErrorResult(
                            code,
                            json.getString("message")
                        ) to Response(
                            statusCode = response.code,
                            elapsedTimeMs = responseTime,
                            allHeaderFields = response.headers.toMap(),
                            body = byteArray
                        )
                    } catch (error: JSONException) {
                        // On a JSON failure no Response is returned, so the listener receives null
                        // even though the HTTP reply arrived.
                        Result.makeServerErrorResult(
                            -1,
                            error.toString()
                        ) to null
                    }
                } else {
                    // With no body, the Result carries the HTTP code and the message is the UTF-8
                    // text of an empty array.
                    Response(
                        statusCode = response.code,
                        elapsedTimeMs = responseTime,
                        allHeaderFields = response.headers.toMap(),
                        body = byteArrayOf()
                    ).let {
                        Result(
                            domain = Domain,
                            status = it.statusCode,
                            message = it.body.toString(Charsets.UTF_8)
                        ) to it
                    }
                }
            } else {
                // The body is read once here; OkHttp response bodies can only be consumed once, so
                // it is not read again later.
                response.let {
                    val byteArray = it.body?.bytes() ?: byteArrayOf()
                    Response(
                        statusCode = it.code,
                        elapsedTimeMs = (it.receivedResponseAtMillis - it.sentRequestAtMillis),
                        allHeaderFields = it.headers.toMap(),
                        body = byteArray
                    ).let { networkResponse ->
                        Result(
                            domain = Domain,
                            status = it.code,
                            message = byteArray.toString(Charsets.UTF_8)
                        ) to networkResponse
                    }
                }
            }
        } else {
            // UnknownHostException and SSLHandshakeException both count as no connection,
            // SocketTimeoutException counts as a timeout, and any other IOException becomes
            // UnknownError with its message.
            when (e) {
                is UnknownHostException,
                is SSLHandshakeException -> {
                    Result(
                        domain = Domain,
                        status = NoConnectionError,
                        message = "NoConnectionError"
                    ) to null
                }
                is SocketTimeoutException -> {
                    Result(
                        domain = Domain,
                        status = TimeoutError,
                        message = "TimeoutError"
                    ) to null
                }
                else -> {
                    Result(
                        domain = Domain,
                        status = UnknownError,
                        message = e.localizedMessage ?: ""
                    ) to null
                }
            }
        }
    }

    /**
     * Stays empty until init loads or creates the stored UUID; withCallerHeaders reads it on every
     * request.
     */
    private var callerDetailUUID: String = ""

    /**
     * Returns a copy of the request with extra headers; the receiver's header map is copied first,
     * so the original request is not changed.
     */
    private fun Request.withCallerHeaders(): Request {
        val newHeaders = headers.toMutableMap()

        // A Transaction-ID supplied by the caller is kept; only a missing one gets a random value.
        if (!newHeaders.containsKey("Transaction-ID")) {
            newHeaders["Transaction-ID"] = Utils.getRandomString()
        }

        // caller-ID and caller-detail are added only when both module and version are non-empty,
        // and putAll overwrites any values the caller already set for those keys.
        if (this.module.isNotEmpty() && this.version.isNotEmpty()) {
            val callerId = "STOVESDK-" + this.module + "-" + this.version
            val callerIdHeaderKey = "caller-ID"
            // A non-empty service_id is appended, e.g. module "auth" and version "1.2" give
            // "STOVESDK-auth-1.2", or "STOVESDK-auth-1.2-svc" when service_id is "svc".
            val callerIdHeaderValue = Constants.get("service_id", "").let {
                if (it.isNotEmpty()) {
                    callerId + "-" + it
                } else {
                    callerId
                }
            }

            // caller-detail: the UUID's dashes are replaced, in order, by two-digit
            // pieces of its CRC32 checksum in hex.
            val callerDetailUUID = callerDetailUUID
            // The CRC32 value is formatted as eight lowercase hex digits with zero padding, e.g.
            // 0x1a2b3c4d becomes "1a2b3c4d".
            var checkSumHexString = ""
            val callerDetailChecksum = CRC32()
            callerDetailChecksum.reset()
            val bytes = callerDetailUUID.toByteArray()
            callerDetailChecksum.update(bytes)
            checkSumHexString = String.format("%08x", callerDetailChecksum.value)

            var callerDetailUUIDChecksummed = callerDetailUUID
            // Four two-digit pieces replace the four dashes of a standard UUID, e.g.
            // "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee" with "1a2b3c4d" becomes
            // "aaaaaaaa1abbbb2bcccc3cdddd4deeeeeeeeeeee"; a value with fewer dashes keeps the
            // unused pieces out.
            for (i in checkSumHexString.indices step 2) {
                callerDetailUUIDChecksummed = callerDetailUUIDChecksummed.replaceFirst(
                    "-",
                    checkSumHexString.substring(i, i + 2)
                )
            }
            val callerDetailHeaderKey = "caller-detail"
            val callerDetailHeaderValue = callerDetailUUIDChecksummed
            newHeaders.putAll(
                mapOf(
                    callerIdHeaderKey to callerIdHeaderValue,
                    callerDetailHeaderKey to callerDetailHeaderValue
                )
            )
        }

        // The copy gets the new header map, and module and version are then set again on it.
        return this.copy(headers = newHeaders).setModule(this.module).setVersion(this.version)
    }

    /**
     * Writes one response log entry named "<- id" so it pairs with the "-> id" request entry;
     * error outcomes go out at ERROR level and successes at DEBUG.
     */
    internal fun logResponse(
        networkId: String,
        response: Response?,
        url: String,
        isErrorLevel: Boolean,
        stoveResult: Result?
    ) {
        // The map always has the url, then the response's own fields when there is a response, and
        // the result as JSON when there is a result; a failure with no response logs only the url
        // and the result.
        val logData = mutableMapOf<String, Any?>().apply {
            put("url", url)
            response?.toMap(networkId)?.let { putAll(it) }
            stoveResult?.let { put("stove_result", it.toJSONObject()) }
        }

        Logger.trace(
            level = if (isErrorLevel) LogLevel.ERROR else LogLevel.DEBUG,
            name = "<- $networkId",
            tags = logTagList(LogTag.RESPONSE),
            data = logData
        )
    }

    /**
     * Logs protocol and connection reuse for a completed OkHttp exchange; any failure while
     * logging is itself logged and never reaches the callback.
     */
    private fun traceTransaction(
        networkId: String,
        url: String,
        protocol: Protocol,
        metric: Map<String, Long>?
    ) {
        kotlin.runCatching {
            // A connection counts as reused when the metrics record connectionAcquired but no
            // connectStart, meaning no new connection was opened; missing metrics count as not
            // reused.
            val connectionReused: Boolean = metric?.let { it["connectionAcquired"] != null && it["connectStart"] == null } ?: false
            Logger.trace(
                level = LogLevel.INFO,
                name = "network.transaction",
                tags = logTagList(LogTag.RESPONSE),
                data = mapOf(
                    "url" to url,
                    "network_id" to networkId,
                    "http_protocol" to protocol.toString(),
                    "connection_reused" to connectionReused
                )
            )
        }.onFailure { t ->
            kotlin.runCatching {
                Logger.trace(
                    level = LogLevel.ERROR,
                    name = "Network.metricCallback.error",
                    tags = logTagList(LogTag.RESPONSE),
                    data = mapOf("error" to t.toString())
                )
            }
        }
    }
}
