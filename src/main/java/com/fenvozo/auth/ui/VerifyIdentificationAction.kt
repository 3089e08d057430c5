/*
 * Deferred task that reports only whether the stored result succeeded, with its key, to
 * AuthUI.verifyIdentification.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

/**
 * 認証の識別子を検証するためのアクションクラス
 */
internal class VerifyIdentificationAction(private val result: Result, private val key: String) : () -> Unit {
    override fun invoke() {
        AuthUI.verifyIdentification(result.isSuccessful, key)
    }
}
