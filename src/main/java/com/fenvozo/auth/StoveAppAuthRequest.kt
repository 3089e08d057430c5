package com.fenvozo.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.result.Result

/** With the gateway's temp code, opens the launcher app's sign-in (its scheme); it answers through the activity result. */
internal class StoveAppAuthRequest(
    private val context: Context,
    private val activity: Activity,
    private val resultCallback: (Result, Map<String, String>) -> Unit,
    private val scheme: String = StoveAppProvider.StoveAppScheme,
) : (Result, String) -> Unit {
    override fun invoke(result: Result, tempCode: String) {
        if (!result.isSuccessful) return resultCallback(result, emptyMap())
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(scheme + Uri.encode(tempCode)))
        ThreadHelper.runOnUiThread { activity.startActivityForResult(intent, StoveAppProvider.StoveAppLoginRequestCode) }
    }
}
