/*
 * Shows the account-withdrawal screen: the user must tick a checkbox to enable the withdraw
 * button, confirm in an alert, and then Auth.withdraw runs with a progress overlay shown. Back and
 * close pop the fragment and report a canceled or close-all result through listener. The fragment
 * passes itself to WithdrawConfirmCallback and WithdrawFragmentResultHandler, and its internal methods
 * are reachable from those classes in the same module. A configuration change detaches and
 * reattaches the fragment, so the view is rebuilt; fields such as progressVisibility and
 * hasLoggedView carry state across that rebuild.
 */
package com.fenvozo.auth.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import com.fenvozo.auth.Auth
import com.fenvozo.auth.googleplaygames.alert.AlertFragment
import com.fenvozo.auth.ui.databinding.StoveAuthUiWithdrawBinding
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent

internal class WithdrawFragment : Fragment(), FragmentBackListener {
    private val tag = "WithdrawFragment"
    internal var binding: StoveAuthUiWithdrawBinding? = null
    /**
     * Holds the overlay state so that onViewCreated can reapply it after the view is rebuilt;
     * doWithdraw sets it to VISIBLE.
     */
    internal var progressVisibility: Int = View.GONE

    /**
     * Set in onAttach. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var attachedContext: Context

    var listener: Function1<Result, Unit>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachedContext = context
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Utils.contextOrientationUpdate(attachedContext, newConfig.orientation)
        // Detaching and reattaching destroys and re-inflates the view, so the layout is rebuilt
        // for the new orientation.
        requireActivity().supportFragmentManager.beginTransaction()
            .detach(this)
            .attach(this)
            .commit()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = StoveAuthUiWithdrawBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    /**
     * Belongs to the fragment instance, not the view, so the view event is logged once even when
     * onConfigurationChanged rebuilds the view.
     */
    private var hasLoggedView: Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.progress?.root?.visibility = progressVisibility
        // With at most one back-stack entry there is nothing behind this screen. INVISIBLE keeps
        // the button's layout space.
        if (requireActivity().supportFragmentManager.backStackEntryCount <= 1) {
            binding?.backButton?.visibility = View.INVISIBLE
        }
        binding?.backButton?.setOnClickListener(::onBackClick)
        binding?.closeButton?.setOnClickListener(::onCloseClick)
        binding?.checkBox?.setOnCheckedChangeListener(::onCheckedChanged)
        binding?.withdraw?.setOnClickListener(::onWithdrawClick)
        if (!hasLoggedView) {
            hasLoggedView = true
            logEvent("view.settings.withdraw")
        }
    }

    override fun onBackPressed() {
        logEvent("click.settings.withdraw.cancel")
        val fragmentManager = requireActivity().supportFragmentManager
        // popBackStack after state is saved throws IllegalStateException, so the pop is skipped
        // then; the listener is still told.
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }
        listener?.invoke(Result.canceledResult)
    }

    private fun onBackClick(view: View) {
        logEvent("click.settings.withdraw.cancel")
        val fragmentManager = requireActivity().supportFragmentManager
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }
        listener?.invoke(Result.canceledResult)
    }

    private fun onCloseClick(view: View) {
        logEvent("click.settings.withdraw.close")
        val fragmentManager = requireActivity().supportFragmentManager
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }
        listener?.invoke(EmailUI.closeAllResult)
    }

    private fun onCheckedChanged(
        compoundButton: CompoundButton,
        boolean: Boolean
    ) {
        // The withdraw button is enabled only while the checkbox is checked.
        binding?.withdraw?.isEnabled = boolean
    }

    private fun onWithdrawClick(view: View) {
        logEvent("click.settings.withdraw")

        val title = Utils.getString(attachedContext, "stove_auth_ui_withdraw_title")
        val message = Utils.getString(attachedContext, "stove_auth_ui_withdraw_warning_description")
        val positive = Utils.getString(attachedContext, "stove_auth_ui_confirm")
        val negative = Utils.getString(attachedContext, "stove_auth_ui_cancel")

        // The confirmation outcome goes to WithdrawConfirmCallback, which holds this fragment.
        AlertFragment.getAlertFragment(title, message, positive, negative, listener = WithdrawConfirmCallback(this))
            .show(requireActivity().supportFragmentManager, "WithdrawFragmentAlert")
        logEvent("view.settings.withdraw.confirm")
    }

    internal fun doWithdraw() {
        // The field is set as well as the view, so the spinner survives a view rebuild during the
        // request.
        progressVisibility = View.VISIBLE
        binding?.progress?.root?.visibility = View.VISIBLE
        Auth.withdraw(attachedContext, WithdrawFragmentResultHandler(this))
    }

    internal fun isFragmentNotAdded(): Boolean {
        // True once the fragment is detached or its state has been saved; in either case UI and
        // back-stack changes must be avoided.
        return !isAdded || isStateSaved
    }

    internal fun popBackStack() {
        val fragmentManager = requireActivity().supportFragmentManager
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }
    }

    private fun logEvent(event: String) {
        // Uses the nullable context rather than attachedContext, so logging after detach is
        // skipped instead of failing.
        val context = context ?: return
        Log.add(context, LogEvent(event))
    }

    companion object
}
