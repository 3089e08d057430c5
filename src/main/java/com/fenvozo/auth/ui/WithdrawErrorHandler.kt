/*
 * Public singleton result handler that takes any result and does nothing.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

/**
 * 既定の結果処理を定義するハンドラークラス
 */
object WithdrawErrorHandler : (Result) -> Unit {
    override fun invoke(result: Result) {
        // Result を無視する
    }
}
