/*
 * Shows the account-withdrawal screen and reports how it ended through `listener`. The user must
 * tick the agreement box before the withdraw button is enabled. Tapping it opens a confirmation
 * alert whose callback is given this fragment. `doWithdraw` shows a progress overlay and hands a
 * result handler wrapping this fragment to `Auth.withdraw`. Cancel and back report
 * `Result.canceledResult`, while close reports `EmailUI.closeAllResult`. The fragment keeps
 * overlay state and a view-logged flag in fields. These survive the view being rebuilt on a
 * configuration change.
 */
package com.fenvozo.auth.ui.guid

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import com.fenvozo.auth.Auth
import com.fenvozo.auth.ui.FragmentBackListener
import com.fenvozo.auth.ui.Utils
import com.fenvozo.auth.ui.WithdrawConfirmCallback
import com.fenvozo.auth.ui.GuidWithdrawFragmentResultHandler
import com.fenvozo.auth.googleplaygames.alert.AlertFragment
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiWithdrawBinding
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent

class WithdrawFragment : Fragment(), FragmentBackListener {

    companion object {}
    /**
     * Set in `onAttach`; any use before attachment throws because the property is `lateinit`.
     */
    lateinit var attachedContext: Context
    internal var binding: GuidStoveAuthUiWithdrawBinding? = null
    var listener: ((Result) -> Unit)? = null

    /**
     * Kept in a field so the overlay state is reapplied when `onViewCreated` runs again after the
     * view is rebuilt.
     */
    internal var progressVisibility = View.GONE

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachedContext = context
    }

    override fun onBackPressed() {
        logEvent("click.settings.withdraw.cancel")
        val fragmentManager = requireActivity().supportFragmentManager
        // Popping after state is saved would throw `IllegalStateException`, so the pop is skipped;
        // the listener is still notified either way.
        if (!fragmentManager.isStateSaved)
            fragmentManager.popBackStack()
        listener?.invoke(Result.canceledResult)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Utils.contextOrientationUpdate(attachedContext, newConfig.orientation)
        // Detaching and reattaching rebuilds the view, so `onCreateView` and `onViewCreated` run
        // again with the new orientation.
        requireActivity().supportFragmentManager.beginTransaction().detach(this).attach(this).commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = GuidStoveAuthUiWithdrawBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.progress?.root?.visibility = progressVisibility
        // A count of 0 or 1 means nothing earlier to return to; `INVISIBLE` hides the button but
        // keeps its layout space.
        if (requireActivity().supportFragmentManager.backStackEntryCount <= 1) {
            binding?.backButton?.visibility = View.INVISIBLE
        }

        binding?.backButton?.setOnClickListener(::onCancelClick)
        binding?.closeButton?.setOnClickListener(::onCloseClick)
        binding?.checkBox?.setOnCheckedChangeListener(::onAgreementToggled)
        binding?.withdraw?.setOnClickListener(::onWithdrawClick)

        // The flag lives on the fragment, not the view, so rebuilds after rotation log the view
        // event only once per instance.
        if (viewLogged.not()) {
            viewLogged = true
            logEvent("view.settings.withdraw")
        }
    }

    private fun onCancelClick(@Suppress("UNUSED_PARAMETER") view: View) {
        logEvent("click.settings.withdraw.cancel")
        val fragmentManager = requireActivity().supportFragmentManager
        if (!fragmentManager.isStateSaved)
            fragmentManager.popBackStack()
        listener?.invoke(Result.canceledResult)
    }

    private fun onCloseClick(@Suppress("UNUSED_PARAMETER") view: View) {
        logEvent("click.settings.withdraw.close")
        val fragmentManager = requireActivity().supportFragmentManager
        if (!fragmentManager.isStateSaved)
            fragmentManager.popBackStack()
        listener?.invoke(EmailUI.closeAllResult)
    }

    private fun onAgreementToggled(@Suppress("UNUSED_PARAMETER") view: CompoundButton, isChecked: Boolean) {
        // The withdraw button is enabled only while the agreement box is checked.
        binding?.withdraw?.isEnabled = isChecked
    }

    private fun onWithdrawClick(@Suppress("UNUSED_PARAMETER") view: View) {
        logEvent("click.settings.withdraw")
        AlertFragment.getAlertFragment(
                Utils.getString(attachedContext, "stove_auth_ui_withdraw_title"),
                Utils.getString(attachedContext, "stove_auth_ui_withdraw_warning_description"),
                Utils.getString(attachedContext, "stove_auth_ui_confirm"),
                Utils.getString(attachedContext, "stove_auth_ui_cancel"),
                null,
                WithdrawConfirmCallback(this)
        ).show(requireActivity().supportFragmentManager, "WithdrawFragmentAlert")

        // Logged right after the alert is shown, not when the user answers it.
        logEvent("view.settings.withdraw.confirm")
    }

    // Shows the progress overlay and starts the account withdrawal
    internal fun doWithdraw() {
        // Stored before the request starts, so a view rebuilt while it runs still shows the
        // overlay.
        progressVisibility = View.VISIBLE
        binding?.progress?.root?.visibility = View.VISIBLE
        Auth.withdraw(attachedContext, GuidWithdrawFragmentResultHandler(this))
    }

    internal fun isFragmentNotAdded(): Boolean {
        // True when the fragment is detached or its state is already saved, where fragment
        // transactions are not allowed.
        return !isAdded || isStateSaved
    }

    internal fun popBackStack() {
        val fragmentManager = requireActivity().supportFragmentManager
        if (!fragmentManager.isStateSaved)
            fragmentManager.popBackStack()
    }

    private var viewLogged = false
    private fun logEvent(eventName: String) {
        // If the fragment is detached, the event is dropped silently.
        val context = context ?: return
        Log.add(context, LogEvent(eventName))
    }
}
