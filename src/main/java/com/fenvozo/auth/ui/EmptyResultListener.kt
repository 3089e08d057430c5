/*
 * A callback that drops its Result without doing anything.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

object EmptyResultListener : Function1<Result, Unit>
{
	override fun invoke(result: Result) = Unit
}
