/*
 * Ignores the result of a terms fetch, since the body is empty.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

object TermsFetchCallback : (Result) -> Unit {
    override fun invoke(fetchResult: Result) {}
}
