/*
 * Continues login after the terms-of-service step. On success, the device-setup step runs unless
 * it is exempted or the device is already verified, and its outcome reaches the same callback
 * through DeviceManageCallback. Otherwise the callback receives success with the current access
 * token.
 */
package com.fenvozo.auth.ui

import android.app.Activity
import com.fenvozo.auth.AccessToken
import com.fenvozo.auth.Auth
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.result.Result

internal class TermsAgreedCallback(
    private val activity: Activity,
    private val callback: Function2<Result, AccessToken?, Unit>
) : Function2<Result, List<TermsOfServiceData>, Unit> {
    override fun invoke(result: Result, terms: List<TermsOfServiceData>) {
        // The terms list is not used; only the result decides the path.
        if (result.isSuccessful) {
            // The exemption constant defaults to false. For example, with no exemption and an
            // unverified device, manageDevices opens and completion waits for
            // DeviceManageCallback.
            if (!Constants.get("device_setup_exemption", false) && !AuthUI.verifiedDevice()) {
                AuthUI.manageDevices(activity, DeviceManageCallback(callback))
            } else {
                callback.invoke(Result.successResult, Auth.getAccessToken())
            }
        } else if (result == EmailUI.closeAllResult) {
            callback.invoke(Result.canceledResult, null)
        } else {
            callback.invoke(result, null)
        }
    }
}
