package com.fenvozo.auth.ui

/** A screen of AuthUIActivity that handles back itself (the activity asks its top fragment first). */
interface FragmentBackListener {
    fun onBackPressed()
}
