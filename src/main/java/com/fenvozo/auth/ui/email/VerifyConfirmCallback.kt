package com.fenvozo.auth.ui.email

import android.view.View
import com.fenvozo.auth.AccessToken
import com.fenvozo.auth.Auth
import com.fenvozo.auth.ui.Utils
import com.fenvozo.auth.ui.VerifyEmailSuccessHandler
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result

/**
 * The confirm screen's check of its verification session. Verified: the account's own email is
 * marked verified in the stored token and the screen ends with success; another email (the
 * account's new address) ends it with EmailUI.doLoginResult, as the account signs in again. Not
 * yet verified: the incomplete alert. Errors: OperationUI's alert (46007, already verified, ends
 * it with success).
 */
internal class VerifyConfirmCallback(private val fragment: VerifyConfirmFragment) : (Result, Boolean?, String?) -> Unit {
    override fun invoke(result: Result, verified: Boolean?, email: String?) {
        fragment.progressVisibility = View.GONE
        fragment.binding?.progress?.root?.visibility = View.GONE
        when {
            fragment.isFragmentNotAdded() ->
                Logger.trace(LogLevel.ERROR, "${fragment.tag}.onSendClicked", logTagList("isFragmentNotAdded"))
            result.isSuccessful && verified == true && fragment.isAnotherEmail ->
                EmailUI.showAnotherEmailVerifySuccessfully(fragment, fragment.email) {
                    fragment.popBackStack()
                    fragment.listener?.invoke(EmailUI.doLoginResult, mapOf("email" to fragment.email))
                }
            result.isSuccessful && verified == true -> {
                Auth.getAccessToken()?.let { accessToken ->
                    val user = accessToken.user.toJSONObject()
                    Utils.updateAccessTokenJsonObject(user, "verifiedEmail", true)
                    val token = accessToken.toJSONObject()
                    token.putIgnoreException("user", user)
                    Auth.setAccessToken(fragment.attachedContext, AccessToken(token))
                }
                EmailUI.showEmailVerifySuccessfully(fragment) {
                    fragment.popBackStack()
                    fragment.listener?.invoke(Result.successResult, emptyMap())
                }
            }
            result.isSuccessful -> EmailUI.showEmailVerificationIncomplete(fragment)
            else -> OperationUI.handleResult(fragment, result, VerifyEmailSuccessHandler(result, fragment))
        }
    }
}
