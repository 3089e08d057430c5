/*
 * Stores the given resource map in AuthUI without checking any result.
 */
package com.fenvozo.auth.ui

internal object ResourceMapSetter : Function1<Map<String, String>, Unit> {
    override fun invoke(resourceMap: Map<String, String>) {
        AuthUI.authUIResourceMap = resourceMap
    }
}
