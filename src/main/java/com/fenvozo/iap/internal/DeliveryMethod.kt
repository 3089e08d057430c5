/*
 * Maps a name, ignoring case, to a delivery method, or null when none matches.
 */
package com.fenvozo.iap.internal

internal enum class DeliveryMethod {
    ALL, NOTI, ONLY;

    companion object {
        fun from(name: String) = DeliveryMethod.values().firstOrNull {
            name.equals(it.name, ignoreCase = true)
        }
    }
}
