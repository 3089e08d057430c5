package com.fenvozo.view

import com.fenvozo.base.result.Result

/**
 * What a ViewActivity that closed its last request reports when it is destroyed: success with the
 * last close's user info, the requests hidden by their bottom button and the exposure log.
 */
internal class FinishWithResult(private val activity: ViewActivity, private val userInfo: Map<String, String>) : () -> Unit {
    override fun invoke() {
        ViewUI.viewResult(activity.applicationContext, Result.successResult, userInfo, activity.ignoredRequests, activity.exposureLog)
    }
}
