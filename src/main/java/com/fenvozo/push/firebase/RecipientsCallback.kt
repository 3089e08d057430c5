package com.fenvozo.push.firebase

import com.fenvozo.base.result.Result
import org.json.JSONArray

/** The account's registered devices, each in the stored form for the member; null when the request failed. */
internal class RecipientsCallback(
    private val check: (List<String>?) -> Unit,
    private val firebase: Firebase,
    private val memberNumber: Long,
) : (Result, JSONArray?) -> Unit {
    override fun invoke(result: Result, recipients: JSONArray?) {
        if (!result.isSuccessful || recipients == null) return check(null)
        check((0 until recipients.length()).map { firebase.makeRegisteredPushData(memberNumber, recipients.getJSONObject(it)) })
    }
}
