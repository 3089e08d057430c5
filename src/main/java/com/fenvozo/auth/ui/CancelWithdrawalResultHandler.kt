/*
 * Handles the reply to a withdrawal cancellation: a success goes straight to the callback, while a
 * failure is first shown as an error through OperationUI.
 */
package com.fenvozo.auth.ui

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

/**
 * 退会キャンセル結果を処理するためのハンドラクラス
 */
internal class CancelWithdrawalResultHandler(
    private val context: Context,
    private val fragmentManager: FragmentManager,
    private val callback: (result: Result) -> Unit,
) : (Result) -> Unit {
    override fun invoke(result: Result) {
        if (result.isSuccessful) {
            callback(result)
        } else {
            // The error display gets a ResultForwarder, so the callback is still reached once
            // OperationUI reports back.
            OperationUI.showErrorAlert(
                context,
                fragmentManager,
                result,
                ResultForwarder(callback)
            )
        }
    }
}
