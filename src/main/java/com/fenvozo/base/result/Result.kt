/*
 * Carries the outcome of an SDK call as a domain, a code, a message and optional string extras. It
 * is Parcelable, so it can travel in Intents and Bundles, and the companion holds the shared
 * success, cancel and failure results.
 */
package com.fenvozo.base.result

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

/**
 * The outcome every SDK call hands its listener: success is code 0, a cancel has the cancel
 * domain, and errors from the platform's servers have the server domain.
 */
@Parcelize
data class Result(
    val domain: String,
    val errorCode: Int,
    val errorMessage: String,
    val userInfo: Map<String, String>? = null,
) : Parcelable {

    /**
     * The JvmName renames this getter for Java as isSuccessfulValue, so its JVM signature does not
     * clash with the explicit isSuccessful() below. The same holds for the next two properties.
     */
    @get:JvmName("isSuccessfulValue")
    val isSuccessful: Boolean get() = errorCode == 0

    @get:JvmName("isCanceledValue")
    val isCanceled: Boolean get() = domain == CancelDomain

    @get:JvmName("isServerErrorValue")
    val isServerError: Boolean get() = domain == ServerDomain

    fun isSuccessful(): Boolean = isSuccessful

    fun isCanceled(): Boolean = isCanceled

    fun isServerError(): Boolean = isServerError

    /**
     * userInfo becomes a nested object only when it is non-null, so a null map leaves the key out
     * entirely.
     */
    fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.put("domain", domain)
        json.put("errorCode", errorCode)
        json.put("errorMessage", errorMessage)
        userInfo?.let { json.put("userInfo", JSONObject(it)) }
        return json
    }

    companion object {
        const val SuccessDomain = "com.fenvozo.success"
        const val CancelDomain = "com.fenvozo.cancel"
        const val ServerDomain = "com.fenvozo.server"
        const val FailureDomain = "com.fenvozo.failure"

        /**
         * These are shared instances, and callers derive variants with copy, for example
         * successResult.copy(userInfo = ...).
         */
        val successResult = Result(SuccessDomain, 0, "Success")

        @get:JvmName("canceledResultValue")
        val canceledResult = Result(CancelDomain, 10, "Canceled")

        val failureResult = Result(FailureDomain, 1, "Failure")

        fun getCanceledResult(): Result = canceledResult

        /**
         * JvmStatic and JvmOverloads let Java call Result.makeServerErrorResult(code, message)
         * without passing userInfo.
         */
        @JvmStatic
        @JvmOverloads
        fun makeServerErrorResult(code: Int, message: String, userInfo: Map<String, String>? = null) =
            Result(ServerDomain, code, message, userInfo)

        /** The constructor under its callers' argument names. */
        operator fun invoke(domain: String, code: Int, message: String, userInformationMap: Map<String, String>? = null) =
            Result(domain, code, message, userInformationMap)

        /**
         * Here the number is named status, but it still becomes errorCode, so a status of 0 makes
         * the result successful.
         */
        operator fun invoke(domain: String, status: Int, message: String) = Result(domain, status, message, null)
    }
}
