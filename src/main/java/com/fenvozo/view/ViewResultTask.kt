package com.fenvozo.view

import com.fenvozo.base.result.Result

/** Hands a view's result and user info to the caller's listener (posted to the UI thread by ViewUI). */
internal class ViewResultTask(
    private val listener: (Result, Map<String, String>) -> Unit,
    private val result: Result,
    private val userInfo: Map<String, String>,
) : () -> Unit {
    override fun invoke() = listener(result, userInfo)
}

internal typealias CommunityResultTask = ViewResultTask
internal typealias CommunityUrlResultTask = ViewResultTask
internal typealias CouponResultTask = ViewResultTask
internal typealias SupportResultTask = ViewResultTask
internal typealias LoadResultTask = ViewResultTask
internal typealias NewsResultTask = ViewResultTask
internal typealias PopupResultTask = ViewResultTask
