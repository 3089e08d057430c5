package com.fenvozo.view

/**
 * The button under a view. Text hides the view for the configuration's disallowedDay days,
 * DoNotShowNeverText hides it for good; both close it. None shows no button.
 */
enum class BottomCloseButtonType {
    None,

    Text,

    DoNotShowNeverText
}
