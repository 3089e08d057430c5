/*
 * Pulls birth and nation out of provider.map before the provider login runs and passes them to
 * JoinAfterLoginHandler in refs, so they are used in the join request rather than the login.
 */
package com.fenvozo.member.auth

import android.app.Activity
import com.fenvozo.member.auth.termsofservice.TermsOfServiceData
import com.fenvozo.base.result.Result
import kotlin.jvm.internal.Ref

typealias ProviderLoginStartCallback = (Result, AccessToken?, String?) -> Unit

class ProviderLoginStarter(
  activity: Activity,
  private val provider: Provider,
  private val termsOfService: List<TermsOfServiceData>,
  private val callback: ProviderLoginStartCallback,
) : () -> Unit {

  private val activity: Activity = activity

  override fun invoke() {
    val birth = Ref.ObjectRef<String>().apply { element = "" }
    val nation = Ref.ObjectRef<String>().apply { element = "" }
    var map = provider.map.toMutableMap()
    // The as String cast throws for a non-String value; a missing key keeps the empty default.
    map.remove("birth")?.let { birth.element = it as String }
    map.remove("nation")?.let { nation.element = it as String }
    // provider.map is replaced before login, so the provider never sees birth or nation.
    provider.map = map.toMap()
    provider.login(activity, JoinAfterLoginHandler(callback, provider, activity, termsOfService, birth, nation))
  }
}
