/*
 * Shows the signed-in user's account-management screen and sends each action to the AuthUI or
 * EmailUI flows: link, verify, change password and withdraw. onCreateView builds ManageAccountData
 * from the current access token's user and binds it to the layout. onViewCreated then wires the
 * buttons to the click handlers. Back reports a canceled Result and close reports
 * EmailUI.closeAllResult, both through the listener. Copy puts the user id on the clipboard and
 * shows a dialog that closes itself after three seconds. onAttach must run first, since view
 * creation and configuration changes read attachedContext.
 */
package com.fenvozo.auth.ui.guid

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.fenvozo.auth.Auth
import com.fenvozo.auth.ui.AuthUI
import com.fenvozo.auth.ui.FragmentBackListener
import com.fenvozo.auth.ui.LinkResultCallback
import com.fenvozo.auth.ui.ManageAccountData
import com.fenvozo.auth.ui.Utils
import com.fenvozo.auth.ui.VerifyResultCallback
import com.fenvozo.auth.ui.WithdrawResultCallback
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiManageAccountBinding
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ManageAccountFragment : Fragment(), FragmentBackListener {
    private var listener: ((Result) -> Unit)? = null
    /**
     * Kept on the instance, not the view, so detach/attach on a configuration change does not log
     * "view.settings" again.
     */
    private var viewLogged = false
    /**
     * Kept together with copyDialogJob so onDestroy can stop a pending auto-dismiss and close a
     * dialog that is still showing.
     */
    private var copyDialog: AlertDialog? = null
    private var copyDialogJob: Job? = null

    /**
     * Replaced on every onCreateView, and null until the first inflation; callers must handle
     * null.
     */
    var binding: GuidStoveAuthUiManageAccountBinding? = null
    /**
     * Assigned only in onCreateView; onViewCreated and onResetPasswordClick read it, and reading
     * it before inflation throws UninitializedPropertyAccessException.
     */
    private lateinit var manageAccountData: ManageAccountData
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
     * The pop is skipped once state is saved, which avoids a fragment-manager exception, but the
     * canceled result is still delivered either way.
     */
    override fun onBackPressed() {
        requireActivity().supportFragmentManager.apply {
            if (!isStateSaved) {
                popBackStack()
            }
        }

        listener?.invoke(Result.canceledResult)
    }

    internal fun addLogEvent(name: String) {
        val context = context ?: return
        Log.add(context, LogEvent(name))
    }

    internal fun popBackStack() {
        val supportFragmentManager = requireActivity().supportFragmentManager
        if (!supportFragmentManager.isStateSaved) {
            supportFragmentManager.popBackStack()
        }
    }

    fun onBackClick(view: View) {
        onBackPressed()
    }

    /**
     * Unlike back, this reports EmailUI.closeAllResult, so the listener can tell closing apart
     * from a plain cancel.
     */
    fun onCloseClick(view: View) {
        requireActivity().supportFragmentManager.apply {
            if (!isStateSaved) {
                popBackStack()
            }
        }

        listener?.invoke(EmailUI.closeAllResult)
    }

    fun onLinkClick(view: View) {
        AuthUI.link(this, LinkResultCallback(this))
    }

    fun onVerifyClick(view: View) {
        EmailUI.verify(this, VerifyResultCallback(this))
    }

    fun onResetPasswordClick(view: View) {
        EmailUI.changePassword(this, manageAccountData.email, VerifyResultCallback(this))
    }

    fun onWithdrawClick(view: View) {
        AuthUI.withdraw(this, WithdrawResultCallback(this))
    }

    fun onCopyIdClick(view: View) {
        // Null when there is no access token or user; the clip is then built from a null text.
        val text = Auth.getAccessToken()?.user?.userId

        val clipboardManager = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = ClipData.newPlainText("text", text)
        clipboardManager.setPrimaryClip(clipData)

        val message = Utils.getString(attachedContext, "stove_auth_ui_manage_account_copy_complete")
        val alertDialog = AlertDialog.Builder(requireActivity()).setMessage(message).create()
        alertDialog.show()
        copyDialog = alertDialog

        // This scope is not bound to the fragment lifecycle, which is why the job is stored and
        // cancelled in onDestroy. A second click overwrites both fields, but the earlier job still
        // dismisses its own dialog.
        copyDialogJob = CoroutineScope(Dispatchers.Main).launch {
            delay(3000L)
            alertDialog.dismiss()
        }
    }

    /**
     * Cancels the timer before dismissing, so the coroutine cannot touch a dialog after the
     * fragment is gone.
     */
    override fun onDestroy() {
        copyDialogJob?.cancel()
        copyDialogJob = null
        copyDialog?.takeIf { it.isShowing }?.dismiss()
        copyDialog = null
        super.onDestroy()
    }

    /**
     * Detaching and re-attaching forces onCreateView to run again, so the layout is inflated with
     * resources for the new orientation. The detach commit is queued before the attach commit.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Utils.contextOrientationUpdate(attachedContext, newConfig.orientation)
        val fragmentManagerDetachTransaction = requireActivity().supportFragmentManager.beginTransaction()
        val fragmentManagerAttachTransaction = requireActivity().supportFragmentManager.beginTransaction()
        fragmentManagerDetachTransaction.detach(this)
        fragmentManagerAttachTransaction.attach(this)
        fragmentManagerDetachTransaction.commit()
        fragmentManagerAttachTransaction.commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = GuidStoveAuthUiManageAccountBinding.inflate(inflater, container, false).apply {
            // Recomputed on each inflation, so a recreated view reflects the token current at that
            // moment.
            manageAccountData = AuthUI.getManageAccountData(attachedContext, Auth.getAccessToken()?.user)
            data = manageAccountData
        }
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The back button is hidden when the back stack holds zero or one entries.
        if (requireActivity().supportFragmentManager.backStackEntryCount <= 1) {
            binding?.backButton?.visibility = View.INVISIBLE
        }
        binding?.backButton?.setOnClickListener(this::onBackClick)
        binding?.closeButton?.setOnClickListener(this::onCloseClick)
        binding?.accountType?.let {
            // The `!!` throws NullPointerException when ManageAccountData has no type.
            val accountType = manageAccountData.type!!
            val spannableString = SpannableString(String.format(Utils.getString(attachedContext, "stove_auth_ui_manage_account_type"), accountType))
            // This finds the first occurrence. For example, with a template "Account: %s" and type
            // "Email", the span covers indices 9 to 14. If the type also appears earlier in the
            // template text, that earlier match is coloured instead.
            val typeStartIndex = spannableString.indexOf(accountType)
            // The index is -1 when the formatted text does not contain the type, for example when
            // the template has no placeholder; the text is then set without a span.
            if (typeStartIndex != -1) {
                val typeEndIndex = typeStartIndex + accountType.length
                spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#FF5000")), typeStartIndex, typeEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            it.text = spannableString
        }
        binding?.link?.setOnClickListener(this::onLinkClick)
        binding?.verify?.setOnClickListener(this::onVerifyClick)
        binding?.resetPassword?.setOnClickListener(this::onResetPasswordClick)
        binding?.withdraw?.setOnClickListener(this::onWithdrawClick)
        binding?.copy?.setOnClickListener(this::onCopyIdClick)

        if (!viewLogged) {
            viewLogged = true
            context?.let {
                Log.add(it, LogEvent("view.settings"))
            }
        }
    }

    companion object
}
