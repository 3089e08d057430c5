package com.fenvozo.auth.ui.operation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.fenvozo.auth.ui.AuthUI
import com.fenvozo.auth.ui.FragmentBackListener
import com.fenvozo.auth.ui.databinding.StoveAuthUiSanctionBinding
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result

/**
 * The sanction notice (auth 43104): the restriction's reason and its period, from the restrict
 * lookup. Confirm (or back) reports success carrying AuthUI.Sanctioned, so the caller closes.
 */
internal class SanctionFragment : Fragment(), FragmentBackListener {
    /** The reason and the period. */
    var sanction: Pair<String, String>? = null
    var listener: ((Result) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = StoveAuthUiSanctionBinding.inflate(inflater, container, false)
        binding.message.text = sanction?.first
        binding.duration.text = sanction?.second
        binding.confirmButton.setOnClickListener { confirm() }
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        Logger.trace(LogLevel.INFO, TAG, logTagList(LogTag.VIEW))
        OperationUI.logEvent(context, "view.signin.noti.sanction")
    }

    private fun confirm() {
        OperationUI.logEvent(context, "click.signin.noti.sanction.confirm")
        // the notice leaves the screen it covered (the login list, whose error handler ignores the result)
        if (!parentFragmentManager.isStateSaved) parentFragmentManager.popBackStack()
        listener?.invoke(Result.successResult.copy(userInfo = AuthUI.Sanctioned))
    }

    override fun onBackPressed() = confirm()

    /** The screen went away without a choice (the activity reports the sanction itself). */
    fun destroyWithoutFinish(context: Context) {
        OperationUI.logEvent(context, "click.signin.noti.sanction.close")
    }

    private companion object {
        const val TAG = "SanctionFragment"
    }
}
