package com.fenvozo.auth.ui

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

/** Runs [onBack] instead of the default back handling while the fragment's view lives. */
fun Fragment.stoveBackPressed(onBack: () -> Unit) {
    requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = onBack()
    })
}
