/*
 * Handles a registration result on the guid RegisterFragment. Success either ends a link flow with
 * the map or registers the account for the game. Server error 10124 shows the already-registered
 * alert, 49703 shows a captcha for the same credentials, and any other failure goes to
 * OperationUI.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.operation.Operation
import com.fenvozo.auth.ui.email.Email
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.guid.email.RegisterFragment
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

class RegisterResultHandler(private val fragment: RegisterFragment, private val email: String, private val password: String) : Function2<Result, Map<String, String>, Unit>
{
	override fun invoke(result: Result, map: Map<String, String>)
	{
		fragment.showProgress(View.GONE, true)

		if(result.isSuccessful)
		{
			if(fragment.isLink)
			{
				fragment.popBackStack()
				fragment.listener?.invoke(Result.successResult, map)
			}
			else
			{
				Email.registerForGame(fragment.attachedContext, email, password, fragment.list, null, RegisterResultCallback(fragment))
			}
		}
		else if(result.isServerError && result.errorCode == Email.AlreadyRegisteredEmailServerError)
		{
			EmailUI.showAlreadyRegisteredEmail(fragment, RegisterEmailLoginCallback(fragment, email))
		}
		else if(result.errorCode == Operation.NotValidCaptchaTokenCode)
		{
			fragment.setCaptchaEventParameter(result)
			fragment.showCaptcha(email, password)
		}
		else
		{
			OperationUI.handleResult(fragment, result, EmptyResultListener)
		}
	}
}
