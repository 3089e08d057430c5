package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

/**
 * What the email screens opened from manage account (verify email, change password) hand back;
 * handled as the link screen's result.
 */
internal class VerifyResultCallback(private val callback: LinkResultCallback) : (Result, Map<String, String>) -> Unit {
    constructor(fragment: ManageAccountFragment) : this(LinkResultCallback(fragment))
    constructor(fragment: com.fenvozo.auth.ui.guid.ManageAccountFragment) : this(LinkResultCallback(fragment))

    override fun invoke(result: Result, data: Map<String, String>) = callback(result)
}
