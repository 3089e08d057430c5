/*
 * Stateless no-op click handler: the index is accepted and ignored.
 */
package com.fenvozo.auth.ui

object ImpossibleDisconnectAction : (Int) -> Unit {
    override fun invoke(it: Int) = Unit
}
