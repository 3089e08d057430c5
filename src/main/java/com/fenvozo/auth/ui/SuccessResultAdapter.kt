/*
 * Always reports success to the optional callback, dropping the incoming result and map.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

class SuccessResultAdapter(private val callback: Function1<Result, Unit>?) : Function2<Result, Map<String, String>, Unit>
{
	override fun invoke(result: Result, map: Map<String, String>) = callback?.invoke(Result.successResult) ?: Unit
}
