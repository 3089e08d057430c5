package com.fenvozo.base.resources

import android.content.Context
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.network.Network
import com.fenvozo.base.network.Request
import com.fenvozo.base.result.Result
import com.fenvozo.base.util.Utils
import java.io.File

/**
 * A module's string resources from the platform's server: an Android strings XML per module,
 * version and language, kept in a file once fetched. A failed fetch hands the listener its error and
 * an empty map, so the module keeps the strings that ship with the app.
 */
class Resources {
    /** The kept file when there is one, else the server's. */
    fun load(context: Context, module: String, version: String, language: String, listener: (Result, Map<String, String>) -> Unit) {
        val file = file(context, module, version, language)
        if (file.exists()) {
            listener(Result.successResult, Utils.convertStringResourceXmlToMap(file))
        } else {
            update(context, module, version, language, listener)
        }
    }

    /** Always fetches, and keeps what the server answers. */
    fun update(context: Context, module: String, version: String, language: String, listener: (Result, Map<String, String>) -> Unit) {
        val url = "${Constants["mega_gateway_url", "https://api.sdk-gateway.example"]}/resource/v1.0/$module/$version/$language"
        val request = Request(url, HttpMethod.GET).setModule("Base").setVersion("2.9.1")
        Network.performRequest(request) { result: Result, response ->
            if (result.isSuccessful && response != null) {
                val file = file(context, module, version, language)
                file.parentFile?.mkdirs()
                file.writeBytes(response.body)
                listener(result, Utils.convertStringResourceXmlToMap(file))
            } else {
                listener(result, emptyMap())
            }
        }
    }

    private fun file(context: Context, module: String, version: String, language: String) =
        File(context.filesDir, "sdk_resources/${module}_${version}_$language.xml")
}
