/*
 * Wraps a listener so that a successful login result also carries the user id and password, while
 * a failed one passes the map as it is.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal class LoginCredentialResultCallback(
    private val userId: String,
    private val password: String,
    private val listener: (Result, Map<String, String>) -> Unit
) : (Result, Map<String, String>) -> Unit {
    override fun invoke(loginResult: Result, map: Map<String, String>) {
        // On a key clash the incoming map wins.
        val result = if (loginResult.isSuccessful) {
            mapOf(
                "user_id" to userId,
                "password" to password
            ) + map
        } else {
            map
        }
        listener.invoke(loginResult, result)
    }
}
