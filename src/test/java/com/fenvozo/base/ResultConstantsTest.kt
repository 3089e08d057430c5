/*
 * Checks, under Robolectric, how Result classifies itself from its domain and code, how it
 * serializes to JSON and through a Parcel, and how Constants reads the shipped settings file. It
 * also checks that Constants converts each stored value to the type of the default the caller
 * passes. The second test writes keys straight into the shared Constants.constants object. It
 * therefore removes them and reloads the file in a finally block, so later tests in the process
 * see the shipped values again.
 */
package com.fenvozo.base

import android.os.Bundle
import android.os.Parcel
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.result.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResultConstantsTest {
    @Test
    fun resultKindsFollowCodeAndDomain() {
        // Success is code 0 in any domain (Network answers success in its own domain).
        val network = Result(domain = "com.fenvozo.base.network", status = 0, message = "")
        // The property and the function form are both asserted, and they must agree.
        assertTrue(network.isSuccessful && network.isSuccessful() && !network.isServerError)
        // makeServerErrorResult places the result in the server domain, as the JSON check below
        // shows; code 40103 there counts as neither success nor cancel.
        val server = Result.makeServerErrorResult(40103, "expired", mapOf("k" to "v"))
        assertTrue(server.isServerError() && !server.isSuccessful && !server.isCanceled)
        assertTrue(Result.getCanceledResult().isCanceled && !Result.canceledResult.isSuccessful)
        assertFalse(Result.failureResult.isSuccessful)

        // copy changes only errorMessage, so the JSON shows that domain, code and userInfo are
        // carried over, with userInfo written as a nested object.
        val json = server.copy(errorMessage = "shown").toJSONObject()
        assertEquals("com.fenvozo.server", json.getString("domain"))
        assertEquals(40103, json.getInt("errorCode"))
        assertEquals("shown", json.getString("errorMessage"))
        assertEquals("v", json.getJSONObject("userInfo").getString("k"))

        // Results travel in intents.
        val parcel = Parcel.obtain()
        // The Result travels inside a Bundle and is read back with Result's class loader after the
        // parcel is rewound; equality with the original shows the round trip keeps what equals
        // compares.
        Bundle().apply { putParcelable("result", server) }.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val back = parcel.readBundle(Result::class.java.classLoader)!!.getParcelable<Result>("result")
        assertEquals(server, back)
    }

    @Test
    fun settingsComeFromTheShippedFileAndReadAsTheCallerAsks() {
        // load fills Constants.constants from the settings file shipped with the app.
        Constants.load(RuntimeEnvironment.getApplication())
        // Base URLs point at this machine, the stand-in server.
        assertTrue(Constants["mega_gateway_url", "https://api.sdk-gateway.example"].startsWith("http://127.0.0.1:"))

        // Values are stored as text or objects so the reads below show the conversion: "5" read
        // with an Int default gives 5, "five" falls back to the default 1, "true" gives true, and
        // a JSONObject read with a String default comes back as text that parses again.
        Constants.constants.put("t_number_text", "5").put("t_flag_text", "true").put("t_object", JSONObject().put("nation", "KR"))
        Constants.constants.put("t_bad_number", "five").put("enable_guid", true)
        try {
            assertEquals(5, Constants["t_number_text", 1])
            assertEquals(1, Constants.get("t_bad_number", 1))
            assertTrue(Constants.get("t_flag_text", false))
            assertEquals("KR", JSONObject(Constants.get("t_object", "{}")).getString("nation"))
            assertEquals("d", Constants["t_missing", "d"])
            // enable_guid is stored above as a boolean, and both accessor forms must see it.
            assertTrue(Constants.enableGUID && Constants.getEnableGUID())
            // A key set before the file is read (e.g. by the config answer) stays.
            Constants.constants.put("mega_gateway_url", "http://127.0.0.1:1")
            // Reloading must not overwrite a key that is already present, so the earlier put
            // survives.
            Constants.load(RuntimeEnvironment.getApplication())
            assertEquals("http://127.0.0.1:1", Constants["mega_gateway_url", ""])
        } finally {
            // Removing the test keys and reloading restores the shipped values, including the
            // gateway URL, for other tests in the same process.
            listOf("t_number_text", "t_flag_text", "t_object", "t_bad_number", "enable_guid", "mega_gateway_url").forEach { Constants.constants.remove(it) }
            Constants.load(RuntimeEnvironment.getApplication())
        }
    }
}
