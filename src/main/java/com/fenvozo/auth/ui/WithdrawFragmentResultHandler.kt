/*
 * Finishes a withdraw request from a WithdrawFragment. The spinner is hidden, a detached fragment
 * is only logged, a failure goes to OperationUI.handleResult, and success shows a completion
 * screen whose listener is a WithdrawResultHandler.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.ui.guid.WithdrawCompletedFragment
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result

internal class WithdrawFragmentResultHandler(private val fragment: WithdrawFragment) : (Result) -> Unit {
    override fun invoke(result: Result) {
        fragment.progressVisibility = View.GONE
        fragment.binding?.progress?.root?.visibility = View.GONE
        when {
            // Must precede the other branches, since requireActivity in modifyFragment throws when
            // the fragment is not attached.
            fragment.isFragmentNotAdded() -> Logger.trace(LogLevel.ERROR, "${fragment.tag}.doWithdraw", logTagList("isFragmentNotAdded"))
            !result.isSuccessful() -> OperationUI.handleResult(fragment, result, WithdrawErrorHandler)
            else -> modifyFragment()
        }
    }

    private fun modifyFragment() {
        fragment.requireActivity().supportFragmentManager.beginTransaction()
            .remove(fragment)
            .add(R.id.frame, WithdrawCompletedFragment().apply { setListener(WithdrawResultHandler(fragment)) }, "WithdrawCompletedFragment")
            .addToBackStack(null)
            .commit()
    }
}
