/*
 * Stores the resource map in AuthUI only when the result is successful; a failed result leaves the
 * current map unchanged.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal object ResourceMapSaver : (Result, Map<String, String>) -> Unit {
    override fun invoke(result: Result, resourceMap: Map<String, String>) {
        if (result.isSuccessful) {
            AuthUI.authUIResourceMap = resourceMap
        }
    }
}
