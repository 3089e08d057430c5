package com.fenvozo.view

import com.fenvozo.base.constants.Constants

internal object Utils {
    /** The view configuration stored in the settings under this key (a JSON object); null when absent or unreadable. */
    fun getViewConfiguration(key: String): ViewConfiguration? =
        Constants.get(key, "").takeIf { it.isNotEmpty() }?.let { ViewConfiguration.from(it) }
}
