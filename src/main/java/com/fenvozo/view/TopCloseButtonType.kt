/*
 * Maps an integer to a close button style by declaration position: 0 gives Custom, 6 gives
 * Template6, and any negative or larger number gives null, so reordering the constants changes the
 * mapping.
 */
package com.fenvozo.view

enum class TopCloseButtonType {
    Custom,

    Template1,

    Template2,

    Template3,

    Template4,

    Template5,

    Template6;


    companion object {
        fun from(topCloseButtonTypeInt: Int): TopCloseButtonType? {
            val values = TopCloseButtonType.values()
            if (topCloseButtonTypeInt < 0 || topCloseButtonTypeInt >= values().size) {
                return null
            }
            return values[topCloseButtonTypeInt]
        }
    }
}
