package com.fenvozo.view

import android.app.Activity
import com.fenvozo.base.result.Result
import org.json.JSONArray

/** Shows the fetched event news like manual popups (news is logged at location 0): all of them, in order. */
internal class NewsFetchCallback(
    activity: Activity,
    callback: (Result, Map<String, String>, JSONArray) -> Unit,
) : (Result, List<ViewRequest>) -> Unit by PopupFetchCallback(activity, 0, callback)
