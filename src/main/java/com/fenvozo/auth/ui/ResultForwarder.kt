/*
 * Wraps a result callback so each result passed in goes unchanged to it.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

/**
 * 結果を転送するためのクラス
 */
internal class ResultForwarder(private val callback: (result: Result) -> Unit) : (Result) -> Unit {
    override fun invoke(result: Result) {
        callback(result)
    }
}
