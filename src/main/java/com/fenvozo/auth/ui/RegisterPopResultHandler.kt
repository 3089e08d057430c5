/*
 * Handles a registration result on the email RegisterFragment. Success pops the fragment and
 * passes the map to its listener. Server error 10124 shows the already-registered alert, 49703
 * shows a captcha for the same credentials, and other failures go to OperationUI.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.operation.Operation
import com.fenvozo.auth.ui.email.Email
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.email.RegisterFragment
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

class RegisterPopResultHandler(
	private val fragment: RegisterFragment,
	private val email: String,
	private val password: String
 ) : Function2<Result, Map<String, String>, Unit>
{
	override fun invoke(result: Result, map: Map<String, String>)
	{
		// Progress is hidden before branching, so every outcome starts with the spinner gone.
		fragment.showProgress(View.GONE, true)

		if(result.isSuccessful)
		{
			fragment.popBackStack()
			fragment.listener?.invoke(Result.successResult, map)
		}
		else if(result.isServerError && result.errorCode == Email.AlreadyRegisteredEmailServerError)
		{
			EmailUI.showAlreadyRegisteredEmail(fragment, RegisterConfirmCallback(fragment, email))
		}
		else if(result.errorCode == Operation.NotValidCaptchaTokenCode)
		{
			fragment.setCaptchaEventParameter(result)
			fragment.showCaptcha(email, password)
		}
		else
		{
			OperationUI.handleResult(fragment, result, EmptyResultHandler)
		}
	}
}
