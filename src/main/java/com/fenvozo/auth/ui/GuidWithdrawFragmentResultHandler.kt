/*
 * Finishes a withdraw request from a WithdrawFragment. The progress indicator is hidden first,
 * then the fragment's state and the result choose between logging, shared error handling or the
 * completion screen.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.ui.guid.WithdrawCompletedFragment
import com.fenvozo.auth.ui.guid.WithdrawFragment
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result

internal class GuidWithdrawFragmentResultHandler(private val fragment: WithdrawFragment) : (Result) -> Unit {
    override fun invoke(result: Result) {
        fragment.progressVisibility = View.GONE
        fragment.binding?.progress?.root?.visibility = View.GONE
        when {
            // Checked first because modifyFragment calls requireActivity, which throws once the
            // fragment is detached.
            fragment.isFragmentNotAdded() -> Logger.trace(LogLevel.ERROR, "${fragment.tag}.doWithdraw", logTagList("isFragmentNotAdded"))
            !result.isSuccessful() -> OperationUI.handleResult(fragment, result, DiscardResultCallback)
            else -> modifyFragment()
        }
    }

    private fun modifyFragment() {
        // Swaps this fragment for the completion screen in the frame container, and the back stack
        // entry lets back navigation undo the swap.
        fragment.requireActivity().supportFragmentManager.beginTransaction()
            .remove(fragment)
            .add(R.id.frame, WithdrawCompletedFragment().apply { setListener(GuidWithdrawResultHandler(fragment)) }, "WithdrawCompletedFragment")
            .addToBackStack(null)
            .commit()
    }
}
