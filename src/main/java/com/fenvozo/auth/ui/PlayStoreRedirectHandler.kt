/*
 * Acts on a numeric choice. A value of 1 logs a confirm event and opens the app's store listing,
 * and any other value logs a cancel event.
 */
package com.fenvozo.auth.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.fenvozo.auth.Provider

class PlayStoreRedirectHandler(private val fragment: NewLoginFragment, private val provider: Provider) : Function1<Number, Unit>
{
	override fun invoke(result: Number)
	{
		if(result.toInt() == 1)
		{
			try
			{
				fragment.logEvent("click.signin.normal.noti.stoveapp.confirm", provider)

				fragment.startActivity(Intent(Intent.ACTION_VIEW).apply()
				{
					data = Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID")
					// Tying the intent to the store package makes startActivity throw when that
					// app is missing, which leads to the not-supported alert.
					setPackage("com.android.vending")
				})
			}
			catch(e: ActivityNotFoundException)
			{
				fragment.showNotSupportedEnvironmentAlert()
			}
		}
		else
		{
			fragment.logEvent("click.signin.normal.noti.stoveapp.cancel", provider)
		}
	}
}
