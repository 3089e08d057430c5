/*
 * Deferred task that, when run, passes its stored result to AuthUI.manageDevicesCallback.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

/**
 * デバイス管理のコールバック操作を実行するためのタスククラス
 */
internal class ManageDevicesCallback(
    private val result: Result,
) : () -> Unit {
    override fun invoke() {
        AuthUI.manageDevicesCallback(result)
    }
}
