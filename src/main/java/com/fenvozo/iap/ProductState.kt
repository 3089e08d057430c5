/*
 * Purchase states, stored by name, where an absent state reads back as Available.
 */
package com.fenvozo.iap

enum class ProductState {
    Available, Waiting, Purchased
}
