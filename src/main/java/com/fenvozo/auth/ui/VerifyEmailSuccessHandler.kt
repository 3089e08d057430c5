/*
 * When the stored result says the email is already verified, this sets verifiedEmail to true in
 * the saved access token, closes the screen and reports success. For any other stored code it does
 * nothing.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.AccessToken
import com.fenvozo.auth.Auth
import com.fenvozo.auth.operation.Operation
import com.fenvozo.auth.ui.email.VerifyConfirmFragment
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.result.Result

class VerifyEmailSuccessHandler(
    private val result: Result,
    private val fragment: VerifyConfirmFragment
) : (Result) -> Unit {
    /**
     * The argument is ignored; only the result given at construction decides.
     */
    override fun invoke(it: Result) {
        if (result.errorCode == Operation.EmailAlreadyVerifiedCode) {
            val accessToken = Auth.getAccessToken()
            if (accessToken != null) {
                // The token is rebuilt from JSON with the updated user object, then saved through
                // Auth.setAccessToken.
                val userJSONObject = accessToken.user.toJSONObject()

                Utils.updateAccessTokenJsonObject(userJSONObject, "verifiedEmail", true)
                val accessTokenJSONObject = accessToken.toJSONObject()
                accessTokenJSONObject.putIgnoreException("user", userJSONObject)

                val accessTokenUpdated = AccessToken(accessTokenJSONObject)
                Auth.setAccessToken(fragment.attachedContext, accessTokenUpdated)
            }

            fragment.popBackStack()

            fragment.listener?.invoke(Result.successResult, emptyMap())
        }
    }
}
