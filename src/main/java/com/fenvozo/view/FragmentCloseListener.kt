package com.fenvozo.view

import androidx.fragment.app.Fragment
import com.fenvozo.base.result.Result

/**
 * The close of a community view that a page opened over another view (a stovecommunitys link): it
 * takes the community view off the back stack and reports success with the close's user info.
 */
internal class FragmentCloseListener(
    private val fragment: Fragment,
    private val listener: ((Result, Map<String, String>) -> Unit)?,
) : (Boolean, Map<String, String>) -> Unit {
    override fun invoke(reclaimed: Boolean, params: Map<String, String>) {
        fragment.requireActivity().supportFragmentManager.popBackStack()
        listener?.invoke(Result.successResult, params)
    }
}
