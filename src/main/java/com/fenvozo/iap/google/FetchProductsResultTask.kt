/*
 * Holds a product fetch answer until the task is run, then passes it to the listener on the thread
 * that runs it.
 */
package com.fenvozo.iap.google

import com.fenvozo.base.result.Result
import com.fenvozo.iap.Product

internal class FetchProductsResultTask(
    private val listener: (Result, List<Product>) -> Unit,
    private val result: Result,
    private val products: List<Product>
) : () -> Unit {
    override fun invoke() {
        listener(result, products)
    }
}
