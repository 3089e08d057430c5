/*
 * Shows a themed alert dialog and reports to a listener which button closed it. getAlertFragment
 * fills the fields that onCreateDialog later reads, so they must be set before the dialog is
 * built. Each button handler stores Positive, Negative or Neutral in buttonResult, and onDismiss
 * passes that value to the listener. Closing the dialog without pressing a button reports the
 * Negative default.
 */
package com.fenvozo.auth.googleplaygames.alert

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.DialogFragment
import com.fenvozo.auth.googleplaygames.R

class AlertFragment : DialogFragment() {

    internal var title: String? = null
    internal var message: String? = null
    internal var positiveButtonText: String? = null
    internal var negativeButtonText: String? = null
    internal var neutralButtonText: String? = null
    internal var listener: ((Int)->Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = ContextThemeWrapper(requireActivity(), R.style.Stove_Auth_GooglePlayGames_Alert)
        val builder = AlertDialog.Builder(context).apply {
            setTitle(title)
            setMessage(message)
            // A button is added only when its text is non-null, so passing no texts gives a dialog
            // with no buttons.
            positiveButtonText?.let { setPositiveButton(it) { _, _ -> buttonResult = Positive } }
            negativeButtonText?.let { setNegativeButton(it) { _, _ -> buttonResult = Negative } }
            neutralButtonText?.let { setNeutralButton(it) { _, _ -> buttonResult = Neutral } }
        }
        return builder.create()
    }

    /**
     * Negative is the default so that a dismissal with no button press, such as back or an outside
     * touch, still reports a value.
     */
    private var buttonResult = Negative

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // AlertDialog runs the button handler before dismissing, so buttonResult is already set
        // here; listener runs once on every dismiss but the one that a configuration change
        // makes, when the person has not answered.
        if (activity?.isChangingConfigurations != true) listener?.invoke(buttonResult)
    }

    companion object {
        /**
         * These are the only values the listener receives.
         */
        const val Negative = 2
        const val Neutral = 3
        const val Positive = 1

        fun getAlertFragment(
            title: String? = null,
            message: String? = null,
            positiveButtonText: String? = null,
            negativeButtonText: String? = null,
            neutralButtonText: String? = null,
            listener: ((Int)->Unit)? = null): AlertFragment {
            // The fields are plain properties rather than arguments, so they are assigned on the
            // new instance before it is shown.
            return AlertFragment().apply {
                this.title = title
                this.message = message
                this.positiveButtonText = positiveButtonText
                this.negativeButtonText = negativeButtonText
                this.neutralButtonText = neutralButtonText
                this.listener = listener
            }
        }
    }
}
