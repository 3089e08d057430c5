/*
 * Pops the withdraw fragment, then hands the result unchanged to its listener if one is set.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

/**
 * 退会処理の結果を処理するためのクラス
 */
internal class WithdrawResultHandler(private val fragment: WithdrawFragment): (Result) -> Unit {
    override fun invoke(result: Result) {
        fragment.popBackStack()
        fragment.listener?.invoke(result)
    }
}
