/*
 * Finishes a link request on LinkFragment. It hides progress and stops if the fragment is
 * detached. It then removes the isLink marker from the provider map and either continues linking,
 * closes with the close-all result, or lets OperationUI handle the failure.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.Provider
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result

internal class LinkTermsAgreementHandler(private val fragment: LinkFragment, private val provider: Provider) : Function2<Result, List<TermsOfServiceData>, Unit>
{
	override fun invoke(result: Result, list: List<TermsOfServiceData>)
	{
		fragment.progressVisibility = View.GONE
		fragment.binding?.progress?.root?.visibility = View.GONE

		if(fragment.isFragmentNotAdded())
		{
			Logger.trace(LogLevel.ERROR, "${fragment.logTag}.onViewCreated", logTagList("isFragmentNotAdded"))
			return
		}

		// The map is copied, edited and reassigned, so the removal works even when provider.map
		// cannot be changed in place.
		val newMap = provider.map.toMutableMap()
		newMap.remove("isLink")
		provider.map = newMap.toMap()

		if(result.isSuccessful)
		{
			fragment.doLink(provider, list)
		}
		else if(result == EmailUI.closeAllResult)
		{
			fragment.popBackStack()
			fragment.listener?.invoke(result, null)
		}
		else
		{
			OperationUI.handleResult(fragment, result, SilentLinkResultHandler)
		}
	}
}
