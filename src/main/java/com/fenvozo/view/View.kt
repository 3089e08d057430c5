/*
 * Entry points for popups, news, coupons and service URLs. Each public fetch or coupon call traces
 * the call and moves the work onto the default thread. It wraps the caller's listener so the
 * outcome is traced, recorded as a log event and then delivered on the UI thread. The fetch paths
 * read the current access token and game profile from Auth, turn them into request headers and
 * pass these to Gateway. makeHeaders and makeCouponHeaders build similar maps for other callers,
 * and the URL getters only join Constants values read under fixed keys.
 */
package com.fenvozo.view

import android.content.Context
import com.fenvozo.auth.Auth
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import org.json.JSONArray
import org.json.JSONObject

object View {

  const val ModuleName: String = "View"
  const val Domain: String = "com.fenvozo.view"

  @JvmStatic
  fun fetchPopup(context: Context, listener: (result: Result, viewRequestList: List<ViewRequest>) -> Unit) {
    // Java callers without a location get the opening popup, because a null location selects that
    // path below.
    fetchPopup(context, null, listener)
  }

  @JvmStatic
  fun fetchPopup(context: Context, location: Int? = null, listener: (result: Result, viewRequestList: List<ViewRequest>) -> Unit) {
    Logger.trace(LogLevel.INFO, "$ModuleName.fetchPopup", logTagList(LogTag.CALL), mapOf("context" to context, "location" to location))
    // Runs when the fetch answers. It traces the result and list, records a View.fetchPopup event
    // with the same location, and only then posts the listener to the UI thread, so the caller
    // always sees the result after it was logged.
    val result: (Result, List<ViewRequest>) -> Unit = { result, viewRequestList ->
      Logger.trace(LogLevel.INFO, "$ModuleName.fetchPopup", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject(), "view_request_list" to JSONArray(viewRequestList.map { it.toJSONObject() })))
      addLogEvent(context = context, eventName = "View.fetchPopup", location = location, result = result)
      ThreadHelper.runOnUiThread {
        listener(result, viewRequestList)
      }
    }
    // Header building and the network call stay off the UI thread.
    ThreadHelper.runOnDefaultThread {
      // Without a location the opening popup is fetched, otherwise the manual popup for that location
      if (location == null) {
        doFetchOpeningPopup(context, result)
      } else {
        doFetchManualPopup(context, location, result)
      }
    }
  }

  @JvmStatic
  fun fetchNews(context: Context, listener: (result: Result, viewRequestList: List<ViewRequest>) -> Unit) {
    Logger.trace(LogLevel.INFO, "$ModuleName.fetchNews", logTagList(LogTag.CALL), mapOf("context" to context))
    val callback: (Result, List<ViewRequest>) -> Unit = { result, viewRequestList ->
      Logger.trace(LogLevel.INFO, "$ModuleName.fetchNews", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject(), "list" to viewRequestList))
      addLogEvent(context = context, eventName = "View.fetchNews", location = 0, result = result)
      ThreadHelper.runOnUiThread {
        listener(result, viewRequestList)
      }
    }
    ThreadHelper.runOnDefaultThread {
      doFetchEventNewsPopup(context, callback)
    }
  }

  @JvmStatic
  fun useCoupon(context: Context, code: String, listener: (result: Result) -> Unit) {
    Logger.trace(LogLevel.INFO, "$ModuleName.useCoupon", logTagList(LogTag.CALL), mapOf("context" to context, "code" to code))
    val result: (Result) -> Unit = { result ->
      Logger.trace(LogLevel.INFO, "$ModuleName.useCoupon", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject()))
      addLogEvent(context = context, eventName = "View.useCoupon", result = result)
      ThreadHelper.runOnUiThread {
        listener(result)
      }
    }
    ThreadHelper.runOnDefaultThread {
      // The task runs directly on the default thread and reports through the wrapper above.
      CouponUseTask(context = context, code = code, listener = result).run()
    }
  }

  @JvmStatic
  fun getCustomerSupportUrl(context: Context): String {
    val inquiryUrl = Constants.get("inquiry_url", "https://cs.gamesdk.example")
    val serviceId = Constants.get("service_id", "")
    // Joins base, language and service id. For example, base B, language L and service_id 42 give
    // B/L/service/42.
    return "$inquiryUrl/${Localization.getLanguageString(context)}/service/$serviceId"
  }

  @JvmStatic
  fun getCouponUrl(): String {
    val url = Constants.get("coupon_url", "https://bill.gamesdk.example")
    // Only the base comes from Constants; the page path is fixed.
    return "$url/G-Coupon/RegCouponInGame.aspx"
  }

  @JvmStatic
  fun getCommunityUrl(): String {
    val communityId = Constants.get("community_id", "")
    val url = Constants.get("community_url", "https://sdk-page.gamesdk.example")
    // The community_url value followed by community_id as the last path segment.
    return "$url/$communityId"
  }

  /**
   * Shared by the three public calls, so each outcome is recorded under its event name with the
   * result JSON and the location, which is null for coupons.
   */
  private fun addLogEvent(context: Context, eventName: String, location: Int? = null, result: Result) {
    val data = JSONObject()
    data.putIgnoreException("result", result.toJSONObject())
    data.putIgnoreException("location", location)
    Log.add(context = context, event = LogEvent(
      name = eventName,
      parameters = data
    ))
  }

  private fun doFetchEventNewsPopup(context: Context, listener: (Result, List<ViewRequest>) -> Unit) {
    val url = Constants.get("mega_gateway_url", "https://api.gamesdk.example")
    // Without an access token the Authorization header is still sent, as "bearer " with nothing
    // after it.
    val token = Auth.getAccessToken()?.token ?: ""
    val world = Auth.getAccessToken()?.user?.gameProfile?.world
    val characterNo = Auth.getAccessToken()?.user?.gameProfile?.characterNumber
    // Reads level from the profile's properties JSON. A missing key gives an empty string through
    // optString, and the elvis covers a missing token, user or profile; in either case no Level
    // header is added.
    val level = Auth.getAccessToken()?.user?.gameProfile?.properties?.optString("level", "") ?: ""

    val headers = HashMap<String, String>()
    headers["Authorization"] = "bearer $token"
    headers["Accept-Language"] = Localization.getLanguageString(context)
    headers["OS-Type"] = "A"
    if (world != null) headers["World-Id"] = world
    // toLong drops any fractional part before the number is sent as text.
    if (characterNo != null) headers["Character-No"] = characterNo.toLong().toString()
    if (level.isNotEmpty()) headers["Level"] = level

    // Gateway's answer is forwarded unchanged to the wrapper built in fetchNews.
    Gateway.fetchEventNewsPopup(context, url, headers) { result, viewRequestList ->
      listener(result, viewRequestList)
    }
  }

  /**
   * Builds the same headers as the news path. Only the Gateway call differs, and it also receives
   * the location.
   */
  private fun doFetchManualPopup(context: Context, location: Int, listener: (Result, List<ViewRequest>) -> Unit) {
    val url = Constants.get("mega_gateway_url", "https://api.gamesdk.example")
    val token = Auth.getAccessToken()?.token ?: ""
    val world = Auth.getAccessToken()?.user?.gameProfile?.world
    val characterNo = Auth.getAccessToken()?.user?.gameProfile?.characterNumber
    val level = Auth.getAccessToken()?.user?.gameProfile?.properties?.optString("level", "") ?: ""

    val headers = HashMap<String, String>()
    headers["Authorization"] = "bearer $token"
    headers["Accept-Language"] = Localization.getLanguageString(context)
    headers["OS-Type"] = "A"
    if (world != null) headers["World-Id"] = world
    if (characterNo != null) headers["Character-No"] = characterNo.toLong().toString()
    if (level.isNotEmpty()) headers["Level"] = level

    Gateway.fetchManualPopup(context, url, headers, location) { result, viewRequestList ->
      listener(result, viewRequestList)
    }
  }

  /**
   * Builds the same headers again. This path is used when fetchPopup gets no location.
   */
  private fun doFetchOpeningPopup(context: Context, listener: (Result, List<ViewRequest>) -> Unit) {
    val url = Constants.get("mega_gateway_url", "https://api.gamesdk.example")
    val token = Auth.getAccessToken()?.token ?: ""
    val world = Auth.getAccessToken()?.user?.gameProfile?.world
    val characterNo = Auth.getAccessToken()?.user?.gameProfile?.characterNumber
    val level = Auth.getAccessToken()?.user?.gameProfile?.properties?.optString("level", "") ?: ""

    val headers = HashMap<String, String>()
    headers["Authorization"] = "bearer $token"
    headers["Accept-Language"] = Localization.getLanguageString(context)
    headers["OS-Type"] = "A"
    if (world != null) headers["World-Id"] = world
    if (characterNo != null) headers["Character-No"] = characterNo.toLong().toString()
    if (level.isNotEmpty()) headers["Level"] = level

    Gateway.fetchOpeningPopup(context, url, headers) { result, viewRequestList ->
      listener(result, viewRequestList)
    }
  }

  /**
   * Builds headers for other requests. With forRestAPI the token gets a bearer prefix, so token
   * abc becomes "bearer abc"; otherwise the raw abc is sent. The keys authorization and
   * characterno are lower case here, unlike the gateway headers.
   */
  internal fun makeHeaders(context: Context, forRestAPI: Boolean = false): Map<String, String> {
    val accessToken = Auth.getAccessToken()
    val user = accessToken?.user
    val gameProfile = user?.gameProfile
    val characterNo = gameProfile?.characterNumber
    val serverId = gameProfile?.world

    var authorizationToken: String = accessToken?.token ?: ""
    if (forRestAPI) authorizationToken = "bearer $authorizationToken"

    val headers = mutableMapOf<String, String>()
    headers["authorization"] = authorizationToken
    if (characterNo != null) headers["characterno"] = characterNo.toLong().toString()
    if (serverId != null) headers["ServerID"] = serverId

    // SDK-Version and Accept-Language are set in every case, even with no access token.
    headers["SDK-Version"] = "2.8.1"
    headers["Accept-Language"] = Localization.getLanguageString(context)
    return headers
  }

  /**
   * Coupon requests send the raw token with no bearer prefix, plus the service_id constant as
   * GameID.
   */
  internal fun makeCouponHeaders(context: Context): Map<String, String> {
    val accessToken = Auth.getAccessToken()
    val user = accessToken?.user
    val gameProfile = user?.gameProfile
    val characterNo = gameProfile?.characterNumber
    val serverId = gameProfile?.world

    val headers = mutableMapOf<String, String>()
    headers["Authorization"] = accessToken?.token ?: ""
    headers["GameID"] = Constants.get("service_id", "")
    // CharacterNo and ServerID are added only when the game profile has them.
    if (characterNo != null) headers["CharacterNo"] = characterNo.toLong().toString()
    if (serverId != null) headers["ServerID"] = serverId
    headers["Accept-Language"] = Localization.getLanguageString(context)

    return headers
  }

}
