package com.fenvozo.auth.ui

import android.graphics.drawable.Drawable
import com.fenvozo.auth.LoginHistory
import com.fenvozo.auth.Provider

/**
 * One row of a provider list. The login screen gives the name, icon and whether the X login badge
 * shows; the link screens also give the row's background, and the GUID link screen the row type
 * (viewType: 0 linkable, 1 connected, 2 logged in, as LinkListAdapter reads it), the connected and
 * logged-in icons and their text colour.
 */
data class ProviderData(
    val provider: Provider,
    val displayName: String,
    val icon: Int,
    val iconBackground: Int = 0,
    val loginHistory: LoginHistory? = null,
    val viewType: Int = 0,
    val connectedIcon: Drawable? = null,
    val loginIcon: Drawable? = null,
    val textColor: Int = 0,
    val showXLoginBadge: Boolean = false,
) {
    constructor(provider: Provider, displayText: String, iconRes: Int, showXLoginBadge: Boolean) :
        this(provider, displayText, iconRes, 0, null, 0, null, null, 0, showXLoginBadge)
}
