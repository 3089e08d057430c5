/*
 * Shows the account-management screen for the user in the current access token and sends its
 * buttons to the linking, verification, password-change and withdrawal flows. Each of those flows
 * gets a callback that holds this fragment. Back and close pop the back stack, then report a
 * result through listener. onAttach must run before onCreateView, because the view setup and the
 * configuration handler read attachedContext. manageAccountData is filled in onCreateView and read
 * again by the reset-password button.
 */
package com.fenvozo.auth.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.fenvozo.auth.Auth
import com.fenvozo.auth.ui.databinding.StoveAuthUiManageAccountBinding
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent

class ManageAccountFragment : Fragment(), FragmentBackListener {

    /**
     * Back reports Result.canceledResult and close reports EmailUI.closeAllResult; while this is
     * null, those results go nowhere.
     */
    var listener: ((Result) -> Unit)? = null
    /**
     * onViewCreated runs again whenever the view is rebuilt, for example by the detach/attach in
     * onConfigurationChanged. This flag keeps the "view.settings" event to one log per fragment
     * instance.
     */
    private var settingsLogged = false

    private lateinit var attachedContext: Context
    private lateinit var manageAccountData: ManageAccountData

    var binding: StoveAuthUiManageAccountBinding? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        attachedContext = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val binding = StoveAuthUiManageAccountBinding.inflate(inflater, container, false)
        // The data is rebuilt each time the view is created, so a detach/attach picks up the
        // current token's user. The user may be null when there is no token.
        manageAccountData = AuthUI.getManageAccountData(attachedContext, Auth.getAccessToken()?.user)
        binding.data = manageAccountData

        this.binding = binding

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireActivity().supportFragmentManager.let {
            // With zero or one back-stack entry there is nothing behind this screen to pop to, so
            // the back button is hidden. INVISIBLE keeps its layout space, unlike GONE.
            if (it.backStackEntryCount <= 1) {
                binding?.backButton?.setVisibility(View.INVISIBLE)
            }
        }
        binding?.backButton?.setOnClickListener { onBackClick(it) }

        binding?.closeButton?.setOnClickListener { onCloseClick(it) }

        binding?.link?.setOnClickListener { onLinkClick(it) }
        binding?.verify?.setOnClickListener { onVerifyClick(it) }
        binding?.resetPassword?.setOnClickListener { onResetPasswordClick(it) }
        binding?.withdraw?.setOnClickListener { onWithdrawClick(it) }


        //LOG
        if (settingsLogged.not()) {
            settingsLogged = true
            context?.let {
                Log.add(it, LogEvent(name = "view.settings"))
            }
        }
    }

    override fun onBackPressed() {
        requireActivity().supportFragmentManager.let {
            // Popping after the manager has saved its state would fail, so the pop is skipped. The
            // listener is still told the screen was canceled.
            if (it.isStateSaved.not()) {
                it.popBackStack()
            }
        }
        listener?.invoke(Result.canceledResult)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Sends the new orientation to the attached context before the view is rebuilt.
        newConfig?.let { Utils.contextOrientationUpdate(attachedContext, it.orientation) }

        // Detaching and then reattaching this fragment destroys its view and runs onCreateView and
        // onViewCreated again. The two transactions are committed in that order.
        val fragmentTransactionToDetach = requireActivity().supportFragmentManager.beginTransaction()
        val fragmentTransactionToAttach = requireActivity().supportFragmentManager.beginTransaction()

        fragmentTransactionToDetach.detach(this)
        fragmentTransactionToAttach.attach(this)
        fragmentTransactionToDetach.commit()
        fragmentTransactionToAttach.commit()
    }

    //Button Listeners
    private fun onBackClick(v: View) {
        requireActivity().supportFragmentManager.let {
            if (it.isStateSaved.not()) {
                it.popBackStack()
            }
        }
        listener?.invoke(Result.canceledResult)
    }

    private fun onCloseClick(v: View) {
        requireActivity().supportFragmentManager.let {
            if (it.isStateSaved.not()) {
                it.popBackStack()
            }
        }
        // Close reports closeAllResult rather than the canceled result that back uses.
        listener?.invoke(EmailUI.closeAllResult)
    }

    private fun onLinkClick(v: View) {
        // Each callback is built with this fragment, which is how the started flow reaches back to
        // this screen.
        AuthUI.link(this, LinkResultCallback(this))
    }

    private fun onVerifyClick(v: View) {
        EmailUI.verify(this, VerifyResultCallback(this))
    }

    private fun onResetPasswordClick(v: View) {
        // Uses the email captured in onCreateView, so this needs the view to have been created
        // first.
        EmailUI.changePassword(this, manageAccountData.email, VerifyResultCallback(this))
    }

    private fun onWithdrawClick(v: View) {
        AuthUI.withdraw(this, WithdrawResultCallback(this))
    }

    companion object
}
