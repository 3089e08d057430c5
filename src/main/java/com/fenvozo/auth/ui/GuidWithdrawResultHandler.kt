/*
 * Closes the GUID withdraw fragment, then passes the withdrawal result unchanged to its listener
 * if one is set.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.ui.guid.WithdrawFragment
import com.fenvozo.base.result.Result

/**
 * GUID アカウントの退会結果を処理するためのクラス
 */
internal class GuidWithdrawResultHandler(private val fragment: WithdrawFragment): (Result) -> Unit {
    override fun invoke(result: Result) {
        fragment.popBackStack()
        fragment.listener?.invoke(result)
    }
}
