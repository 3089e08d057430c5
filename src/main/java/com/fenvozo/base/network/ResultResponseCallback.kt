/*
 * Binds a callback to a fixed Result and Response so that the call can run later as a no-argument
 * task.
 */
package com.fenvozo.base.network

import com.fenvozo.base.result.Result

internal class ResultResponseCallback(private val callback: (Result, Response) -> Unit, private val result: Result,
                                      private val response: Response) : () -> Unit {
    override fun invoke() {
        callback(result, response)
    }

}
