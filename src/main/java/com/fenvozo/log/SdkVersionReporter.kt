/*
 * Builds a snapshot of SDK versions from a configured list and logs it only when it changes. The
 * list is a JSON array of objects, each naming an SDK, a class and a public static String field.
 * Each field's value is read by reflection and filed under stove_sdk or 3rd_party_sdk, next to the
 * fixed Base and Log entries. The serialized snapshot is compared with the copy kept in
 * CommonLog's shared preferences. On a difference it is stored and passed to Log.add as a
 * non-custom MVP.version event.
 */
package com.fenvozo.log

import android.content.Context
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.sharedPrefrences.get
import com.fenvozo.base.sharedPrefrences.put
import java.lang.reflect.Field
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Collects the versions of the configured SDKs and logs them when they differ from the stored ones.
internal class SdkVersionReporter(private val context: Context) : () -> Unit {
    override fun invoke() {
        val sdkInfoListString = Constants.get("version_android", "")
        if (sdkInfoListString.isEmpty()) {
            return
        }
        val version = JSONObject()
        val stoveSdk = JSONObject()
        val thirdPartySdk = JSONObject()

        stoveSdk.put("Base", "2.8.2")
        stoveSdk.put("Log", "2.8.3")

        val jsonArray: JSONArray = try {
            JSONArray(sdkInfoListString)
        } catch (e: JSONException) {
            return
        }

        for (i in 0 until jsonArray.length()) {
            // Any malformed entry, or one missing name, className or propertyName, ends the whole
            // run before anything is stored or logged, even if earlier entries were read.
            val jsonObject: JSONObject = try {
                jsonArray.getJSONObject(i)
            } catch (e: JSONException) {
                return
            }

            val sdkNameKey = "name"
            val name: String = try {
                jsonObject.getString(sdkNameKey)
            } catch (e: JSONException) {
                return
            }

            val classNameKey = "className"
            val className: String = try {
                jsonObject.getString(classNameKey)
            } catch (e: JSONException) {
                return
            }

            val versionNameKey = "propertyName"
            val versionPropertyName: String = try {
                jsonObject.getString(versionNameKey)
            } catch (e: JSONException) {
                return
            }

            try {
                // 동적으로 클래스 가져오기
                val clazz = Class.forName(className)
                val field: Field = clazz.getField(versionPropertyName)
                // Passing null reads a static field. An instance field, a non-String value, or a
                // missing class or field throws and is swallowed below, so that SDK is simply left
                // out.
                val sdkVersion = field[null] as String

                // Entries are classed as stove SDKs by the substring "com.fenvozo." in the class
                // name.
                if (className.contains("com.fenvozo.")) {
                    // A config entry named Base or Log replaces the fixed version put above.
                    stoveSdk.put(name, sdkVersion)
                } else {
                    thirdPartySdk.put(name, sdkVersion)
                }

            } catch (e: Exception) { // ClassNotFoundException을 포함한 모든 예외 처리
            }
        }

        version.put("stove_sdk", stoveSdk)
        version.put("3rd_party_sdk", thirdPartySdk)

        // 기존 version 과 비교
        val prefs = CommonLog.getSharedPreferences(context)

        val oldVersion = prefs.get(context, "version_android", "")
        val newVersion = version.toString()

        // 값이 다른 경우만 업데이트 및 로그 전송
        if (oldVersion != newVersion) {
            // Storing the new text means a later run with unchanged versions sends nothing.
            prefs.put(context, "version_android", newVersion)
            Log.add(
                context,
                LogEvent(
                    "MVP.version",
                    parameters = version,
                    isCustomAction = false
                )
            )
        }
    }
}
