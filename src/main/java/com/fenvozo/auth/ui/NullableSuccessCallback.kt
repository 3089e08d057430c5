/*
 * Adapts an Int callback to a Result callback; the Int value is ignored.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

/**
 * 콜백이 있으면 성공 결과를 전달한다.
 */
class NullableSuccessCallback(
    private val callback: ((Result) -> Unit)?
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        callback?.invoke(Result.successResult)
    }
}
