/*
 * Builds and sends HTTP requests to the terms endpoints. agreeTerms posts the user's choices
 * grouped by service. fetchTermsOfUse and getForRegister query the given services together with
 * the auth service. Each request is sent through Network.performRequest with a callback from the
 * member module that reports to the listener. getServiceCode is shared by all three methods and
 * picks the auth service id from the configured environment.
 */
package com.fenvozo.auth.termsofservice

import com.fenvozo.auth.Auth
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.network.Network
import com.fenvozo.base.network.Request
import com.fenvozo.base.result.Result
import com.fenvozo.member.auth.termsofservice.AgreeTermsCallback
import com.fenvozo.member.auth.termsofservice.FetchTermsOfUseCallback
import com.fenvozo.member.auth.termsofservice.GetForRegisterCallback
import org.json.JSONArray
import org.json.JSONObject

internal object Gateway {

    // Service id of the auth terms for the current environment
    internal fun getServiceCode(): String {
        // The environment defaults to live. Any value other than sandbox, dev, qa or qa2,
        // including live itself, maps to "10".
        return when (Constants.get("environment", "live")) {
            "sandbox" -> "222"
            "dev" -> "Stove"
            "qa", "qa2" -> "274"
            else -> "10"
        }
    }

    /**
     * Flattens each service's contents_list into one list and tags every entry with its
     * service_id. A missing service_id becomes "" through optString. Services without
     * contents_list are skipped, and entries for which TermsOfServiceData.from returns null are
     * dropped.
     */
    private fun parseTermsOfServiceGUIDDataList(array: JSONArray): List<TermsOfServiceData> {
        val list = mutableListOf<TermsOfServiceData>()
        for (i in 0 until array.length()) {
            val serviceInfo = array.getJSONObject(i)
            val serviceId = serviceInfo.optString("service_id")
            val contentsList = serviceInfo.optJSONArray("contents_list")
            if (contentsList != null) {
                for (j in 0 until contentsList.length()) {
                    val contentInfo = contentsList.getJSONObject(j)
                    val data = TermsOfServiceData.from(serviceId, contentInfo)
                    if (data != null) {
                        list.add(data)
                    }
                }
            }
        }
        return list
    }

    fun agreeTerms(serverUrl: String, list: List<TermsOfServiceData>, listener: (Result) -> Unit) {
        // serverUrl is joined directly to the path, so the result depends on whether it ends with
        // a slash.
        val reqUrl = serverUrl + "/stove-terms/v3.0/agree"

        val authorization = "bearer " + Auth.accessToken?.token
        val headers = mapOf("Authorization" to authorization)

        val requestJson = JSONObject()
        putIgnoreException(requestJson, "nation", Constants.get("nation", ""))
        putIgnoreException(requestJson, "viewarea_id", "STC_REMO")
        val serviceList = JSONArray()

        val authServiceTermsList = mutableListOf<TermsOfServiceData>()
        val applicationServiceTermsList = mutableListOf<TermsOfServiceData>()
        // Terms whose serviceId equals the environment's auth service code go into the auth group.
        // All others go into the application group, which is sent under the configured service_id
        // rather than each term's own serviceId.
        for (terms in list) {
            if (terms.serviceId == getServiceCode()) {
                authServiceTermsList.add(terms)
            } else {
                applicationServiceTermsList.add(terms)
            }
        }

        // Each non-empty group becomes one service_infos entry. Only optional terms are listed,
        // each with agree_yn Y or N. Example: in live, auth terms [required A, optional B agreed]
        // give {service_id: "10", select_list: [{select_type: B.type, agree_yn: "Y"}]}.
        if (authServiceTermsList.isNotEmpty()) {
            val serviceObject = JSONObject()
            putIgnoreException(serviceObject, "service_id", getServiceCode())
            val selectList = JSONArray()

            for (term in authServiceTermsList) {
                if (!term.isRequired) {
                    val listObject = JSONObject()
                    putIgnoreException(listObject, "select_type", term.type)
                    if (term.isAgreed) {
                        putIgnoreException(listObject, "agree_yn", "Y")
                    } else {
                        putIgnoreException(listObject, "agree_yn", "N")
                    }
                    selectList.put(listObject)
                }
            }
            // When every term in the group is required, select_list is left out and the entry
            // carries only service_id.
            if (selectList.length() > 0) {
                putIgnoreException(serviceObject, "select_list", selectList)
            }
            serviceList.put(serviceObject)
        }

        if (applicationServiceTermsList.isNotEmpty()) {
            val serviceObject = JSONObject()
            putIgnoreException(serviceObject, "service_id", Constants.get("service_id", ""))
            val selectList = JSONArray()

            for (term in applicationServiceTermsList) {
                if (!term.isRequired) {
                    val listObject = JSONObject()
                    putIgnoreException(listObject, "select_type", term.type)
                    if (term.isAgreed) {
                        putIgnoreException(listObject, "agree_yn", "Y")
                    } else {
                        putIgnoreException(listObject, "agree_yn", "N")
                    }
                    selectList.put(listObject)
                }
            }
            if (selectList.length() > 0) {
                putIgnoreException(serviceObject, "select_list", selectList)
            }
            serviceList.put(serviceObject)
        }

        // An empty input list yields an empty service_infos array.
        putIgnoreException(requestJson, "service_infos", serviceList)

        val request = Request(reqUrl, HttpMethod.POST, requestJson.toString().toByteArray(), "application/json", headers)
            .setModule("Auth")
            .setVersion("2.8.2")
        Network.performRequest(request, AgreeTermsCallback(listener))
    }

    fun fetchTermsOfUse(
        serverUrl: String, serviceId: String, lang: String,
        nation: String, headers: Map<String, String>, listener: (Result, List<Int>) -> Unit
    ) {
        // Queries the given service together with the auth service. For example, serviceId "55" in
        // qa gives "55,274".
        val service = String.format("%s,%s", serviceId, getServiceCode())
        val urlParameter = String.format(
            "?nation=%s&service_id=%s&viewarea_id=STC_REMO",
            nation, service
        )
        // Uses the same path as agreeTerms, but as a GET with query parameters. The caller's
        // headers are passed as given, and FetchTermsOfUseCallback delivers a Result with a list
        // of ints.
        val reqUrl = serverUrl + "/stove-terms/v3.0/agree" + urlParameter
        val request =
            Request(reqUrl, HttpMethod.GET, byteArrayOf(), "application/json", headers)
                .setModule("Auth")
                .setVersion("2.8.2")
        Network.performRequest(request, FetchTermsOfUseCallback(listener))
    }

    fun getForRegister(
        serverUrl: String, lang: String,
        nation: String, services: List<String>, listener: (Result, List<TermsOfServiceData>) -> Unit
    ) {
        // Joins the ids with commas, so ["10", "55"] gives "10,55". An empty list gives an empty
        // service_id parameter.
        var joinedServices = ""
        for (serviceId in services) {
            if (joinedServices.isEmpty()) {
                joinedServices = serviceId
            } else {
                joinedServices += ",$serviceId"
            }
        }

        val parameter = String.format(
            "?service_id=%s&viewarea_id=STC_REMO&nation=%s&lang=%s&text_yn=Y&text_format=MOBILE",
            joinedServices, nation, lang
        )
        val reqUrl = serverUrl + "/tos/v3.0/contents" +
                parameter
        // Unlike the other two requests, this one passes no headers argument, and text_yn=Y asks
        // for the terms text in mobile format.
        val request =
            Request(reqUrl, HttpMethod.GET, byteArrayOf(), "application/json")
                .setModule("Auth")
                .setVersion("2.8.2")
        Network.performRequest(request, GetForRegisterCallback(listener))
    }
}
