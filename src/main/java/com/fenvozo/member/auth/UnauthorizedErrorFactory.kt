package com.fenvozo.member.auth

import com.fenvozo.base.result.Result

/** The error of a call that needs a signed-in, initialized Auth. */
internal object UnauthorizedErrorFactory : () -> Result {
    override fun invoke() = Result(Auth.Domain, Auth.UnauthorizedError, "Should initialize Auth module first.")
}
