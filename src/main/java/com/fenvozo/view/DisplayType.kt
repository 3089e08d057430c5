package com.fenvozo.view

/** How a view is shown: Full fills the screen with a navigation bar, Partial is a popup over the game. */
enum class DisplayType {
    Full,

    Partial
}
