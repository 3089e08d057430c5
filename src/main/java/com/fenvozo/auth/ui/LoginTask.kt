/*
 * When invoked, runs an email and password sign-in by one of two routes, chosen by
 * Constants.enableGUID. With the flag set, Email.signInGame does the whole request. Otherwise the
 * code builds the request body and headers itself and posts them through MegaGateway.login. Either
 * way a success hands the id and password on (CredentialResultCallback) for the provider's map.
 */
package com.fenvozo.auth.ui

import android.content.Context
import com.fenvozo.auth.ui.email.Email
import com.fenvozo.auth.ui.email.MegaGateway
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.result.Result
import org.json.JSONObject

class LoginTask(
	private val context: Context,
	private val id: String,
	private val pw: String,
	private val userInfo: Map<String, Any?>?,
	private val callback: Function2<Result, Map<String, String>, Unit>
) : () -> Unit
{
	override fun invoke()
	{
		if(Constants.enableGUID)
		{
			Email.signInGame(context, id, pw, userInfo, CredentialResultCallback(id, pw, callback))
		}
		else
		{
			val signInUrl = Constants.get("auth_sign_url", "https://s-api.example")
			val json: JSONObject = Email.makeBaseJsonBody(false, id, pw)

			// regist_flag is copied only when present, and its value must be a String, since any
			// other type makes the cast throw.
			userInfo?.apply()
			{
				if(containsKey("regist_flag"))
				{
					json.putIgnoreException("regist_flag", get("regist_flag") as String)
				}
			}

			val language = Localization.getLanguageString(context)
			val headers = MegaGateway.makeHeaders(context).toMutableMap()
			// Extra headers supplied by the caller override the defaults
			headers.putAll((userInfo?.get("header") as? Map<String, String>).orEmpty())
			// id and pw also go to CredentialResultCallback, which relays the outcome to callback.
			MegaGateway.login(context, signInUrl, json, language, headers, CredentialResultCallback(id, pw, callback))
		}
	}
}
