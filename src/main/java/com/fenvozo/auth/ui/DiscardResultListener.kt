/*
 * Public singleton listener that receives any result and ignores it.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

/**
 * 結果リスナーの既定の動作を定義するクラス
 */
object DiscardResultListener : (Result) -> Unit {
    override fun invoke(result: Result) {
        // Result を無視する
    }
}
