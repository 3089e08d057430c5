package com.fenvozo.auth

/** Runs each auth observer in turn. */
internal class ObserverCallbackRunnable(private val observers: Array<() -> Unit>) : () -> Unit {
    override fun invoke() = observers.forEach { it() }
}
