package com.fenvozo.iap.google

import com.fenvozo.base.result.Result
import com.fenvozo.iap.Product

/** Initialize ends with the first product fetch: its result answers the init listener. */
internal class InitFetchCallback(private val listener: (Result) -> Unit) : (Result, List<Product>) -> Unit {
    override fun invoke(result: Result, products: List<Product>) {
        listener(result)
    }
}
