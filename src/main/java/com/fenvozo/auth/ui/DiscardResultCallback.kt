/*
 * Singleton callback that accepts any result and does nothing with it.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

/**
 * 結果を無視するためのコールバックを定義するクラス
 */
internal object DiscardResultCallback : (Result) -> Unit {
    override fun invoke(result: Result) {
        // Result を無視する
    }
}
