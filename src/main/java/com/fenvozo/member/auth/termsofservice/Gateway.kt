/*
 * Builds and sends terms-of-service requests: agreeing to terms (POST), reading which terms are
 * agreed (GET), and loading terms contents for registration (GET), and it also parses a services
 * array into flat terms data. Each request is tagged with the MemberAuth module and handed to
 * Network.performRequest with a callback object that wraps the caller's listener. getServiceId
 * picks this environment's service id from the configured environment. That id splits terms into
 * own and other groups when agreeing, and it is the second id when fetching agreements.
 */
package com.fenvozo.member.auth.termsofservice

import com.fenvozo.base.constants.Constants
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.network.Network
import com.fenvozo.base.network.Request
import com.fenvozo.base.result.Result
import com.fenvozo.member.auth.Auth
import org.json.JSONArray
import org.json.JSONObject

object Gateway {
    // Terms service id of the current environment.
    internal fun getServiceId(): String {
        // An unset environment defaults to "live", which, like any unlisted value, takes the else
        // branch.
        return Constants.get("environment", "live").run {
            when (this) {
                "dev" -> "Stove"
                "sandbox" -> "222"
                "qa", "qa2" -> "274"
                else -> "10"
            }
        }
    }

    // Flattens each service's contents_list into terms data, skipping entries that cannot be parsed.
    internal fun parseTermsOfServiceDataList(array: JSONArray): List<TermsOfServiceData> {
        val list = ArrayList<TermsOfServiceData>()
        // getJSONObject throws if an element is not an object, a service with no contents_list
        // array contributes nothing, and a missing service_id becomes an empty string.
        for (i in 0 until array.length()) {
            val serviceInfo = array.getJSONObject(i)
            val serviceId = serviceInfo.optString("service_id")
            val contentsList = serviceInfo.optJSONArray("contents_list")
            if (contentsList != null) {
                for (j in 0 until contentsList.length()) {
                    val contentInfo = contentsList.getJSONObject(j)
                    // Entries for which from returns null are dropped, so the list can be shorter
                    // than the total contents.
                    val data = TermsOfServiceData.from(serviceId, contentInfo)
                    if (data != null) {
                        list.add(data)
                    }
                }
            }
        }
        return list
    }

    fun agreeTerms(serverUrl: String, list: List<TermsOfServiceData>, listener: (result: Result) -> Unit) {
        val url = "$serverUrl/stove-terms/v3.0/agree"

        val requestHeaders: Map<String, String> = mapOf(
            "Authorization" to "bearer ${Auth.accessToken?.token}"
        )

        val requestBody = JSONObject()
        putIgnoreException(requestBody, "nation", Constants.get("nation", ""))
        putIgnoreException(requestBody, "viewarea_id", "STC_REMO")

        val services = JSONArray()
        val ownServiceTerms = mutableListOf<TermsOfServiceData>()
        val otherServiceTerms = mutableListOf<TermsOfServiceData>()
        // Terms are split by comparing their serviceId with the current environment's id, and
        // order inside each group follows the input list.
        for (item: TermsOfServiceData in list) {
            if (item.serviceId == getServiceId()) {
                ownServiceTerms.add(item)
            } else {
                otherServiceTerms.add(item)
            }
        }

        if (ownServiceTerms.isNotEmpty()) {
            val service = JSONObject()
            putIgnoreException(service, "service_id", getServiceId())

            val selectList = JSONArray()
            for (terms: TermsOfServiceData in ownServiceTerms) {
                // Only optional terms produce select entries, each with agree_yn "Y" or "N", while
                // required terms only cause the service block to be written. For example, if every
                // own term is required, the service carries just service_id with no select_list.
                if (!terms.isRequired) {
                    val select = JSONObject()
                    putIgnoreException(select, "select_type", terms.type)
                    if (terms.isAgreed) {
                        putIgnoreException(select, "agree_yn", "Y")
                    } else {
                        putIgnoreException(select, "agree_yn", "N")
                    }
                    selectList.put(select)
                }

            }
            if (selectList.length() > 0) {
                putIgnoreException(service, "select_list", selectList)
            }
            services.put(service)
        }
        if (otherServiceTerms.isNotEmpty()) {
            val service = JSONObject()
            // All remaining terms go under one entry whose id is the configured service_id,
            // whatever serviceId each term had.
            putIgnoreException(service, "service_id", Constants.get("service_id", ""))

            val selectList = JSONArray()
            for (terms: TermsOfServiceData in otherServiceTerms) {
                if (!terms.isRequired) {
                    val select = JSONObject()
                    putIgnoreException(select, "select_type", terms.type)
                    if (terms.isAgreed) {
                        putIgnoreException(select, "agree_yn", "Y")
                    } else {
                        putIgnoreException(select, "agree_yn", "N")
                    }
                    selectList.put(select)
                }
            }
            if (selectList.length() > 0) {
                putIgnoreException(service, "select_list", selectList)
            }
            services.put(service)
        }
        // With an empty input list, service_infos is sent as an empty array.
        putIgnoreException(requestBody, "service_infos", services)

        val method = HttpMethod.POST
        val data = requestBody.toString().toByteArray(charset("UTF-8"))
        val request = Request(url, method, data, "application/json", requestHeaders)
        .setModule("MemberAuth")
        .setVersion("2.8.2")
        Network.performRequest(request, AgreeTermsCallback(listener))
    }

    fun fetchTermsOfUse(serverUrl: String, serviceId: String, nation: String, headers: Map<String, String>, listener: (result: Result, agreedList: List<Int>) -> Unit) {
        var url = "${serverUrl}/stove-terms/v3.0/agree"
        // service_id lists the caller's id and then the environment id, comma-joined; for example
        // "A" on an unrecognized environment gives "A,10".
        url += String.format(
                "?nation=%s&service_id=%s&viewarea_id=STC_REMO",
                nation, "${serviceId},${getServiceId()}"
        )

        val request = Request(url, HttpMethod.GET, byteArrayOf(), "application/json", headers)
        .setModule("MemberAuth")
        .setVersion("2.8.2")
        Network.performRequest(request, FetchTermsOfUseCallback(listener))
    }

    fun getForRegister(serverUrl: String, lang: String, nation: String, services: MutableList<String>, listener: (result: Result, terms: List<TermsOfServiceData>) -> Unit) {
        var serviceId = ""
        // Joins the ids with commas, so ["a", "b"] gives "a,b", and an empty list leaves
        // service_id empty in the query.
        for (item: String in services) {
            if (serviceId.isEmpty()) {
                serviceId = item
            } else {
                serviceId = "${serviceId},$item"
            }
        }

        val query = String.format(
                "?service_id=%s&viewarea_id=STC_REMO&nation=%s&lang=%s&text_yn=Y&text_format=MOBILE",
                serviceId, nation, lang
        )
        val url = "${serverUrl}/tos/v3.0/contents${query}"
        // Sent without extra headers, unlike the other two requests.
        val request = Request(url, HttpMethod.GET, byteArrayOf(), "application/json")
        .setModule("MemberAuth")
        .setVersion("2.8.2")
        Network.performRequest(request, GetForRegisterCallback(listener))
    }
}
