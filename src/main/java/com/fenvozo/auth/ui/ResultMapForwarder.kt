/*
 * Passes each result and its string map, unchanged, to a ResultMapCallback.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

/** What a ResultMapForwarder hands its results to. */
typealias ResultMapCallback = (Result, Map<String, String>) -> Unit

class ResultMapForwarder(private val callback: ResultMapCallback) : Function2<Result, Map<String, String>, Unit>
{
	override fun invoke(result: Result, map: Map<String, String>) = callback.invoke(result, map)
}
