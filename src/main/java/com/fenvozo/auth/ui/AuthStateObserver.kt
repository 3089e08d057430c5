package com.fenvozo.auth.ui

import com.fenvozo.auth.Auth
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList

/** Told of each login and logout (AuthObserver, registered by AuthUIInitializer): traces the new state. */
internal object AuthStateObserver : () -> Unit {
    override fun invoke() {
        Logger.trace(LogLevel.DEBUG, "${AuthUI.MODULE_NAME}.authState", logTagList(LogTag.CALLBACK),
            mapOf("member_no" to Auth.getAccessToken()?.user?.memberNumber))
    }
}
