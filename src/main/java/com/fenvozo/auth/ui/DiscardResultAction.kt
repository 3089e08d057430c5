/*
 * Public singleton result action that ignores every result passed to it.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

/**
 * 既定の結果操作を定義するクラス
 */
object DiscardResultAction : (Result) -> Unit {
    override fun invoke(result: Result) {
        // 何もしない
    }
}
