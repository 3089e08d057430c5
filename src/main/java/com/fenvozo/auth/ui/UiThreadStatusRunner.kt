/*
 * Posts each result and status to the UI thread through ThreadHelper, where ResultStatusCallback
 * maps the status to a success flag.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.result.Result

/**
 * UI スレッドで状態を実行するためのクラス
 */
internal class UiThreadStatusRunner(private val callback: (result: Result, success: Boolean, message: String?) -> Unit): (Result, String?) -> Unit {
    override fun invoke(result: Result, status: String?) {
        ThreadHelper.runOnUiThread(ResultStatusCallback(status, callback, result))
    }
}
