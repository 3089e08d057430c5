package com.fenvozo.view

import android.app.Activity
import android.content.Intent
import com.fenvozo.base.result.Result
import org.json.JSONArray

/**
 * Shows the fetched popups in a ViewActivity, one after another; the callback then gets the view's
 * result. Opening popups (no location) leave out those the user hid; a failed fetch or nothing to
 * show reports at once with no views.
 */
internal class PopupFetchCallback(
    private val activity: Activity,
    private val location: Int?,
    private val callback: (Result, Map<String, String>, JSONArray) -> Unit,
) : (Result, List<ViewRequest>) -> Unit {
    override fun invoke(result: Result, viewRequestList: List<ViewRequest>) {
        val shown = if (ViewUI.isAutoPopup(location)) ViewUI.filter(activity, viewRequestList) else viewRequestList
        if (!result.isSuccessful || shown.isEmpty()) {
            return callback(result, emptyMap(), JSONArray())
        }
        ViewUI.resultCallback = callback
        val intent = Intent(activity.applicationContext, ViewActivity::class.java)
        intent.putExtra(ViewActivity.ViewRequestsKey, shown.toTypedArray())
        activity.startActivity(intent)
    }
}
