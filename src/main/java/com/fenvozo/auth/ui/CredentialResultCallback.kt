/*
 * Wraps a listener so that a successful result also carries the user id and password that were
 * sent.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal class CredentialResultCallback(
    private val userId: String,
    private val password: String,
    private val listener: (Result, Map<String, String>) -> Unit
) : (Result, Map<String, String>) -> Unit {
    override fun invoke(generateResult: Result, map: Map<String, String>) {
        val result = if (generateResult.isSuccessful) {
            // On a key clash the incoming map wins, because + keeps the right-hand value.
            mapOf(
                "user_id" to userId,
                "password" to password
            ) + map
        } else {
            map
        }
        listener.invoke(generateResult, result)
    }
}
