package com.fenvozo.auth.ui.operation

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.fenvozo.auth.ui.FragmentBackListener
import com.fenvozo.auth.ui.Utils
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiAppUpdateBinding
import com.fenvozo.auth.ui.databinding.StoveAuthUiAppUpdateBinding
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.base.util.Utils as BaseUtils

/**
 * The app update notice (update_config, auth 30004): the current and the new version and a button
 * to the store. A forced update has no way past it; an optional one goes on to the listener with
 * "later" (or back), and after the store is opened.
 */
internal class AppUpdateFragment : Fragment(), FragmentBackListener {
    var appUpdate: AppUpdate? = null
    var listener: ((Result) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The GUID screens have their own layout of the same views
        return if (Constants.enableGUID) {
            GuidStoveAuthUiAppUpdateBinding.inflate(inflater, container, false)
                .also { show(it.message, it.currentVersion, it.updateVersion, it.updateButton, it.laterButton) }.root
        } else {
            StoveAuthUiAppUpdateBinding.inflate(inflater, container, false)
                .also { show(it.message, it.currentVersion, it.updateVersion, it.updateButton, it.laterButton) }.root
        }
    }

    private fun show(message: TextView, currentVersion: TextView, updateVersion: TextView, updateButton: Button, laterButton: Button) {
        val appUpdate = appUpdate ?: return
        val context = requireContext()
        message.text = String.format(Utils.getString(context, "stove_auth_ui_app_update_message"), appUpdate.appName)
        currentVersion.text = String.format(Utils.getString(context, "stove_auth_ui_app_update_current_version"), appUpdate.currentVersion)
        updateVersion.text = String.format(Utils.getString(context, "stove_auth_ui_app_update_new_version"), appUpdate.updateVersion)
        laterButton.visibility = if (appUpdate.isForced) View.GONE else View.VISIBLE
        updateButton.setOnClickListener {
            Logger.trace(LogLevel.DEBUG, TAG, logTagList(LogTag.CLICK), mapOf("url" to appUpdate.url))
            BaseUtils.startActivityIfPossible(context, Intent(Intent.ACTION_VIEW, Uri.parse(appUpdate.url)))
            if (!appUpdate.isForced) later()
        }
        laterButton.setOnClickListener { later() }
    }

    private fun later() {
        Logger.trace(LogLevel.DEBUG, TAG, logTagList(LogTag.CLICK, LogTag.CANCEL))
        listener?.invoke(Result.successResult)
    }

    override fun onResume() {
        super.onResume()
        Logger.trace(LogLevel.INFO, TAG, logTagList(LogTag.VIEW))
    }

    override fun onBackPressed() {
        // a forced update stays until the app is updated
        if (appUpdate?.isForced == false) later()
    }

    /** The screen went away without a choice: after a forced update notice the game cannot go on, so its task ends too. */
    fun destroyWithoutFinish() {
        if (appUpdate?.isForced != false) activity?.finishAffinity()
    }

    private companion object {
        const val TAG = "AppUpdateFragment"
    }
}
