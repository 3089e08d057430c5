/*
 * Each public fetch builds its path under the given host and goes through fetchList, which sends a
 * GET with the caller's headers, reads the answer with the auth gateway's reader and turns
 * value.list into view requests.
 */
package com.fenvozo.view

import android.content.Context
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.network.Network
import com.fenvozo.base.network.Request
import com.fenvozo.base.result.Result
import org.json.JSONException
import org.json.JSONObject

/**
 * The platform's popup lists on mega_gateway_url: the opening popups, the manual popups of a
 * location and the event news. Each answers {code, message, value: {list: [{sequence, url,
 * cookies?, headers?, viewConfiguration?}]}}; the list becomes view requests in its order.
 */
internal object Gateway {
    /**
     * Sent with every request as the module version.
     */
    private const val SdkVersion = "2.8.1"

    fun fetchOpeningPopup(context: Context, url: String, headers: Map<String, String>, listener: (Result, List<ViewRequest>) -> Unit) =
        fetchList("$url/view/v1.0/popup/opening", headers, listener)

    /**
     * The location becomes the last path segment; location 3 gives /view/v1.0/popup/manual/3.
     */
    fun fetchManualPopup(context: Context, url: String, headers: Map<String, String>, location: Int, listener: (Result, List<ViewRequest>) -> Unit) =
        fetchList("$url/view/v1.0/popup/manual/$location", headers, listener)

    fun fetchEventNewsPopup(context: Context, url: String, headers: Map<String, String>, listener: (Result, List<ViewRequest>) -> Unit) =
        fetchList("$url/view/v1.0/news", headers, listener)

    private fun fetchList(url: String, headers: Map<String, String>, listener: (Result, List<ViewRequest>) -> Unit) {
        val request = Request(url, HttpMethod.GET, headers = headers).setModule(View.ModuleName).setVersion(SdkVersion)
        Network.performRequest(request) { result, response ->
            com.fenvozo.auth.Gateway.read(result, response) { answerResult, answer ->
                if (!answerResult.isSuccessful) return@read listener(answerResult, emptyList())
                // On success a missing list, url or sequence turns the whole answer into server
                // error -1 with the exception text, so the listener never gets a partial list.
                try {
                    listener(answerResult, toViewRequests(com.fenvozo.auth.Gateway.value(answer)))
                } catch (e: JSONException) {
                    listener(Result.makeServerErrorResult(-1, "$e"), emptyList())
                }
            }
        }
    }

    private fun toViewRequests(value: JSONObject): List<ViewRequest> {
        // getJSONArray, getString and getInt throw on missing fields, which fetchList catches.
        val list = value.getJSONArray("list")
        return (0 until list.length()).map { index ->
            val item = list.getJSONObject(index)
            // When absent, cookies and headers default to empty maps and viewConfiguration to a
            // partial popup configuration.
            ViewRequest(
                url = item.getString("url"),
                sequence = item.getInt("sequence"),
                cookies = toStringMap(item.optJSONObject("cookies")),
                headers = toStringMap(item.optJSONObject("headers")),
                viewConfiguration = item.optJSONObject("viewConfiguration")?.let { ViewConfiguration.from(it.toString()) }
                    ?: ViewConfiguration.partial(),
            )
        }
    }

    /**
     * Keeps each key of the JSON object with its string value; a missing object gives an empty
     * map.
     */
    private fun toStringMap(json: JSONObject?): Map<String, String> =
        json?.keys()?.asSequence()?.associateWith { json.getString(it) } ?: emptyMap()
}
