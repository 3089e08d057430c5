/*
 * Passes a generate result and its resource map to the wrapped callback unchanged, so a named
 * Function2 object can stand in for a lambda.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal class GenerateResultForwarder(private val callback: (Result, Map<String, String>) -> Unit) : Function2<Result, Map<String, String>, Unit> {
    override fun invoke(generateResult: Result, generateResourceMap: Map<String, String>) {
        callback.invoke(generateResult, generateResourceMap)
    }
}
