package com.fenvozo.auth

/** Runs a captcha task (fetch or reload) where it is posted. */
internal class CaptchaFetchRunnable(private val task: () -> Unit) : () -> Unit {
    override fun invoke() = task()
}

internal typealias CaptchaReloadRunnable = CaptchaFetchRunnable
