/*
 * Adapts a (Result) callback to a (Result, userInfo) signature, always reporting success and
 * ignoring both arguments.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

/**
 * 成功結果を転送するためのクラス
 */
internal class SuccessResultForwarder(private val callback: (result: Result) -> Unit) : (Result, Map<String, String>?) -> Unit {
    override fun invoke(result: Result, userInfo: Map<String, String>?) {
        callback(Result.successResult)
    }
}
