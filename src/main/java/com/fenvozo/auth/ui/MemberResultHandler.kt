/*
 * On success, adds user_id, password and a Y first-play flag to the map before forwarding it.
 * Failures forward the map unchanged.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

class MemberResultHandler(private val userId: String,
								  private val password: String,
								  private val callback: Function2<Result, Map<String, String>, Unit>) : Function2<Result, Map<String, String>, Unit>
{
	override fun invoke(result: Result, map: Map<String, String>)
	{
		val newMap =
			if(result.isSuccessful)
			{
				// The map is added last, so its keys override these three.
				mapOf("user_id" to userId,
					"password" to password,
					"game_first_play_yn" to "Y") + map
			}
			else
			{
				map
			}

		callback.invoke(result, newMap)
	}
}
