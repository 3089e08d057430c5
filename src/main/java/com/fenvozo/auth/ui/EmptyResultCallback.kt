/*
 * Ignores the Result it receives, for places that require a callback.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

object EmptyResultCallback : Function1<Result, Unit>
{
	override fun invoke(result: Result) = Unit
}
