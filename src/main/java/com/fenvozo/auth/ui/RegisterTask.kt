/*
 * Builds the sign-up request body and headers when invoked, then hands them to MegaGateway.member
 * with a MemberResultHandler that receives memberId, password and callback. The values come from
 * Constants, the current localization and the optional extras map, which can add headers, a
 * registration flag, birth and nation. Nothing runs until invoke is called, so the whole request
 * can be queued as a deferred action.
 */
package com.fenvozo.auth.ui

import android.content.Context
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.email.Email
import com.fenvozo.auth.ui.email.MegaGateway
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.result.Result
import com.fenvozo.base.util.Utils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class RegisterTask(
    private val context: Context,
    private val memberId: String,
    private val password: String,
    private val terms: List<TermsOfServiceData>,
    private val extras: Map<String, Any?>?,
    private val callback: ((result: Result, resourceMap: Map<String, String>) -> Unit)
) : Function0<Unit> {
    override fun invoke() {
        val authSignUrl = Constants.get("auth_sign_url", "https://s-api.example")
        val marketGameId = Constants.get("market_game_id", "")
        val lang = Localization.getLanguageString(context)
        // Headers are copied into a mutable map so that extras["header"] can be merged on top, and
        // a key from extras replaces the same key from makeHeaders.
        val headers = MegaGateway.makeHeaders(context, language = lang).toMutableMap()

        val body = JSONObject()
        body.putIgnoreException("game_version", Utils.getAppVersion(context))
        body.putIgnoreException("join_type", 1)
        body.putIgnoreException("market_game_id", marketGameId)
        body.putIgnoreException("service_id", Constants.get("service_id", ""))
        body.putIgnoreException("member_id", memberId)
        body.putIgnoreException("password", password)

        // Each extras entry is read with a safe cast, so a missing key or a value of another type
        // is skipped rather than failing.
        if (extras != null) {
            headers.putAll(extras["header"] as? Map<String, String> ?: mapOf())
            (extras["regist_flag"] as? String)?.let { body.putIgnoreException("regist_flag", it) }
            (extras["birth"] as? String)?.let { body.putIgnoreException("birth", it) }
        }

        // terms_agree is a two-element array, Stove terms first and game terms second, both built
        // from the same terms list.
        val termsOfService = JSONArray()
        termsOfService.put(Email.makeStoveTermsOfServiceList(terms))
        termsOfService.put(Email.makeGameTermsOfServiceList(terms))
        body.putIgnoreException("terms_agree", termsOfService)

        try {
            // gds_info starts from the stored "gds" JSON, or an empty object when none is set, and
            // always gets the current lang.
            val gdsData = JSONObject(Constants.get("gds", "{}"))
            gdsData.putIgnoreException("lang", lang)

            if (extras != null) {
                val (birth, nation) = extras["birth"] to extras["nation"]
                // Only when both birth and nation are strings is is_default set to false and
                // nation added; birth alone leaves the stored gds values as they are.
                if (birth is String && nation is String) {
                    gdsData.put("is_default", false)
                    gdsData.put("nation", nation)
                }
            }

            body.putIgnoreException("gds_info", gdsData)
        } catch (e: JSONException) {
            // gds_info is left out when the stored value is not valid JSON
        }

        body.putIgnoreException("device_info", Email.getDeviceInfoWithoutCarrier())

        // headers.toMap() passes a read-only copy of the merged headers.
        MegaGateway.member(authSignUrl, headers.toMap(), body, MemberResultHandler(memberId, password, callback))
    }
}
