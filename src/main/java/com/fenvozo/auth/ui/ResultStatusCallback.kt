/*
 * Deferred task that turns a status string into a success flag for the callback, always with a
 * null message.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

/**
 * 結果の状態を処理するためのコールバッククラス
 */
internal class ResultStatusCallback(
    private val status: String?,
    private val callback: (result: Result, success: Boolean, message: String?) -> Unit,
    private val result: Result
) : () -> Unit {
    override fun invoke() {
        // Only an exact "success" counts; a null or any other status gives false.
        if (status.equals("success")) callback(result, true, null)
        else callback(result, false, null)
    }
}
