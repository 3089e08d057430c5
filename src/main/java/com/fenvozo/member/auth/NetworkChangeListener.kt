package com.fenvozo.member.auth

/**
 * Told when the platform answers that the session is no longer valid: the token in memory is
 * dropped, its refresh stopped and the auth observers told.
 */
internal object NetworkChangeListener : () -> Unit {
    override fun invoke() {
        if (Auth.accessToken == null) return
        Auth.accessToken = null
        Auth.cancelTokenRefreshTimer()
        AuthObserver.callback()
    }
}
