/*
 * Passes its parameters, or an empty map when they are null, to AuthUI.switchXAccountCallback.
 */
package com.fenvozo.auth.ui

class SwitchXAccountAction(private val params: Map<String, String>?) : Function0<Unit>
{
	override fun invoke()
	{
		AuthUI.switchXAccountCallback(params.orEmpty())
	}
}
