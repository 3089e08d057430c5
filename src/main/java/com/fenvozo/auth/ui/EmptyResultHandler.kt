/*
 * A no-op callback that discards the Result it is given.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

object EmptyResultHandler : Function1<Result, Unit>
{
	override fun invoke(result: Result) = Unit
}
