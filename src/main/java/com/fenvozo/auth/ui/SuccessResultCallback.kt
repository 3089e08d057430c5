package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

/**
 * 전달받은 값과 관계없이 주어진 콜백에 성공 결과를 전달한다.
 */
class SuccessResultCallback(
    private val callback: (Result) -> Unit
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        callback.invoke(Result.successResult)
    }
}
