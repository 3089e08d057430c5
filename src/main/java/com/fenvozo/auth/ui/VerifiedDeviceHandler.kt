/*
 * Ignores the incoming result and checks device verification instead. If the device is verified,
 * the listener gets success and the access token; if not, it gets the close-all result and no
 * token. Both branches pop the fragment first.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.Auth
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.base.result.Result

class VerifiedDeviceHandler(private val fragment: NewLoginFragment) : Function1<Result, Unit>
{
	override fun invoke(result: Result)
	{
		if(AuthUI.verifiedDevice())
		{
			fragment.popBackStack()
			fragment.listener?.invoke(Result.successResult, Auth.getAccessToken(), mapOf())
		}
		else
		{
			// 성공 했을때는 상관 없지만 실패를 하면
			// result 값을 다른 값으로 변경 해서 callback을 줘야 한다.
			fragment.popBackStack()
			fragment.listener?.invoke(EmailUI.closeAllResult, null, mapOf())
		}
	}
}
