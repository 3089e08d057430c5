package com.fenvozo.iap.internal

/** The verify path's kind: delay for restored purchases, active for a purchase just made. */
enum class VerifyType {
    delay, active
}
