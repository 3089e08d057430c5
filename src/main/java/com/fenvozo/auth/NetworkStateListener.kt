package com.fenvozo.auth

/**
 * Told when the platform answers that the session is no longer valid: the token in memory is
 * dropped, its refresh stopped and the auth observers told.
 */
internal object NetworkStateListener : () -> Unit {
    override fun invoke() {
        if (Auth.accessToken == null) return
        Auth.setAccessToken(null)
        Auth.cancelTokenRefreshTimer()
        AuthObserver.callback()
    }
}
