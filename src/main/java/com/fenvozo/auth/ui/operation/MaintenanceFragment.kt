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
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiMaintenanceBinding
import com.fenvozo.auth.ui.databinding.StoveAuthUiMaintenanceBinding
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.util.Utils as BaseUtils

/**
 * The maintenance notice (auth 30003): title, period, message and, where actions may open other
 * apps, a button to the notice page. Nothing leads on from it: the game waits for the maintenance
 * to end, so back stays here.
 */
internal class MaintenanceFragment : Fragment(), FragmentBackListener {
    var maintenance: Maintenance? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The GUID screens have their own layout of the same views
        return if (Constants.enableGUID) {
            GuidStoveAuthUiMaintenanceBinding.inflate(inflater, container, false)
                .also { show(it.title, it.duration, it.message, it.detailButton) }.root
        } else {
            StoveAuthUiMaintenanceBinding.inflate(inflater, container, false)
                .also { show(it.title, it.duration, it.message, it.detailButton) }.root
        }
    }

    private fun show(title: TextView, duration: TextView, message: TextView, detailButton: Button) {
        val maintenance = maintenance ?: return
        title.text = maintenance.title
        duration.text = maintenance.duration
        message.text = maintenance.message
        detailButton.visibility = if (maintenance.enableAction && maintenance.url.isNotEmpty()) View.VISIBLE else View.GONE
        detailButton.setOnClickListener {
            Logger.trace(LogLevel.DEBUG, TAG, logTagList(LogTag.CLICK), mapOf("url" to maintenance.url))
            BaseUtils.startActivityIfPossible(requireContext(), Intent(Intent.ACTION_VIEW, Uri.parse(maintenance.url)))
        }
    }

    override fun onResume() {
        super.onResume()
        Logger.trace(LogLevel.INFO, TAG, logTagList(LogTag.VIEW))
    }

    override fun onBackPressed() {
        // the notice stays until the maintenance ends
    }

    /** The screen went away without a choice: the game cannot go on, so its task ends too. */
    fun destroyWithoutFinish() {
        activity?.finishAffinity()
    }

    private companion object {
        const val TAG = "MaintenanceFragment"
    }
}
