package com.fenvozo.iap.internal

/** Out-of-app purchases: how a purchase was made (PC, Google Play reward, normal) and whether they are loaded. */
internal object Ooap {
    enum class OoapType { PC, GP, NO }

    enum class OoapMode { N, A }
}
