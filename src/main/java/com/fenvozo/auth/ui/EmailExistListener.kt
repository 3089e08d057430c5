/*
 * Reports success to the optional callback whatever number it receives; with a null callback,
 * nothing happens.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

class EmailExistListener(private val callback: ((Result) -> Unit)?) : Function1<Number, Unit>
{
	override fun invoke(which: Number)
	{
		callback?.invoke(Result.successResult)
	}
}
