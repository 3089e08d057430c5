/*
 * Handles the terms step before registration on NewLoginFragment. On success, it copies any
 * non-empty birth and nation values into the provider map and registers with progress shown. The
 * close-all cancel pops the fragment and notifies the listener. Other cancels log a view event,
 * and other failures go to OperationUI.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.Provider
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

class RegisterTermsOfServiceResultHandler(private val fragment: NewLoginFragment, private val provider: Provider) : Function2<Result, List<TermsOfServiceData>, Unit>
{
	override fun invoke(result: Result, list: List<TermsOfServiceData>)
	{
		fragment.setProgressVisibility(View.GONE)

		if(result.isSuccessful)
		{
			val birth = result.userInfo?.get("birth").orEmpty()
			val nation = result.userInfo?.get("nation").orEmpty()
			// Empty values are skipped, so existing map entries are kept.
			if(birth.isNotEmpty())
			{
				provider.map = provider.map + ("birth" to birth)
			}
			if(nation.isNotEmpty())
			{
				provider.map = provider.map + ("nation" to nation)
			}

			fragment.setProgressVisibility(View.VISIBLE)
			fragment.doRegister(provider, list, false)
		}
		else if(result.isCanceled)
		{
			if(result == EmailUI.closeAllResult)
			{
				fragment.popBackStack()
				fragment.listener?.invoke(EmailUI.closeAllResult, null, emptyMap())
			}
			else
			{
				fragment.logEvent("view.signin.normal")
			}
		}
		else
		{
			OperationUI.handleResult(fragment, result, EmptyResultCallback)
		}
	}
}
