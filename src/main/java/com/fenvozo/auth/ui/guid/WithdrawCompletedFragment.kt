/*
 * Confirms a finished withdrawal by showing the current date, formatted in medium style for the
 * language locale from Localization. The date is bound when the view inflates, and confirm is
 * wired in onViewCreated. Both exit paths pop the back stack only when state is not saved, then
 * invoke the listener with Result.successResult copied with userInfo set to AuthUI.Withdrawal.
 */
package com.fenvozo.auth.ui.guid

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.fenvozo.auth.ui.AuthUI
import com.fenvozo.auth.ui.FragmentBackListener
import com.fenvozo.auth.ui.Utils
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiWithdrawCompletedBinding
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent

import java.text.DateFormat
import java.util.Date

/**
 * Shown after a withdrawal. Back and confirm both close it and report success with
 * AuthUI.Withdrawal.
 */
internal class WithdrawCompletedFragment : Fragment(), FragmentBackListener {
    private var listener: ((Result) -> Unit)? = null
    /**
     * Per instance, so recreating the view on a configuration change logs
     * "view.settings.withdraw.complete" only once.
     */
    private var viewLogged = false

    private var binding: GuidStoveAuthUiWithdrawCompletedBinding? = null
    private lateinit var attachedContext: Context

    fun getListener(): ((Result) -> Unit)? = listener

    fun setListener(listener: ((result: Result) -> Unit)?) {
        this.listener = listener
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachedContext = context
    }

    /**
     * The listener fires even when the pop is skipped because state is already saved.
     */
    override fun onBackPressed() {
        requireActivity().supportFragmentManager.apply {
            if (!isStateSaved) {
                popBackStack()
            }
        }

        listener?.invoke(Result.successResult.copy(userInfo = AuthUI.Withdrawal))
    }

    fun onConfirmClick(view: View) {
        requireActivity().supportFragmentManager.apply {
            if (!isStateSaved) {
                popBackStack()
            }
        }

        listener?.invoke(Result.successResult.copy(userInfo = AuthUI.Withdrawal))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Utils.contextOrientationUpdate(attachedContext, newConfig.orientation)
        // Detach and attach in one transaction rebuild the view after Utils applies the new
        // orientation to the context.
        requireActivity().supportFragmentManager.beginTransaction().detach(this).attach(this).commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = GuidStoveAuthUiWithdrawCompletedBinding.inflate(inflater, container, false).apply {
            // Evaluated on every inflation, so a view recreated on a later day shows that day's
            // date.
            this.data = DateFormat.getDateInstance(DateFormat.MEDIUM, Localization.getLanguageLocale(attachedContext)).format(Date())
        }
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.confirmButton?.setOnClickListener(this::onConfirmClick)

        if (!viewLogged) {
            viewLogged = true
            context?.let {
                Log.add(it, LogEvent("view.settings.withdraw.complete"))
            }
        }
    }

    companion object
}
