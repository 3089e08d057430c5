/*
 * Supplies the shared default request timeout in seconds, floored at one.
 */
package com.fenvozo.base.network

object DefaultTimeoutProvider : () -> Int {
    override fun invoke(): Int = maxOf(1, Request.defaultTimeoutSec)
}
