/*
 * Runs a Facebook login in a short-lived activity and reports how it ended through one stored
 * callback. onCreate clears any current session, registers a callback and starts the login with
 * the permissions from the intent. The result comes back through onActivityResult into the
 * CallbackManager. Cancel and error store a callback and finish, while success first asks the
 * Graph API for business-scoped ids.
 */
package com.fenvozo.auth.facebook

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class FacebookLoginActivity : Activity() {
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()
    /**
     * The login outcome sets this, and it runs only from onDestroy, so the reply is sent once the
     * activity is going away.
     */
    private var callback: (() -> Unit)? = null
    private var finished = false

    override fun finish() {
        super.finish()
        finished = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this forwarding, the callback registered in onCreate would never learn that the
        // login finished.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val permissions = intent.getStringArrayExtra("permissions") ?: arrayOf()
        val loginManager = LoginManager.getInstance()
        // Logging out first drops any current access token, so the login asks again instead of
        // reusing it.
        loginManager.logOut()
        loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onCancel() {
                callback = CancelCallback
                finish()
            }

            override fun onError(error: FacebookException) {
                callback = ErrorCallback(error)
                finish()
            }

            override fun onSuccess(result: LoginResult) {
                this@FacebookLoginActivity.onSuccess(result)
            }
        })
        loginManager.logIn(this, permissions.toList())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroyed without finishing itself
        if (!finished) {
            // Because finish was never called, no outcome was stored, so the destroy callback is
            // the one that gets reported.
            callback = DestroyCallback
        }
        callback?.let {
            // The field is cleared before the call, so the callback runs at most once.
            callback = null
            it()
        }
    }

    private fun onSuccess(result: LoginResult) {
        val token = result.accessToken
        // Unlike cancel and error, nothing is stored and finish is not called here; the token and
        // this activity go to SuccessCallback.
        fetchIdsForBusiness(token, SuccessCallback(token, this))
    }

    companion object {
        internal fun fetchIdsForBusiness(token: AccessToken, function: (JSONArray) -> Unit) {
            GraphRequest(
                token,
                "me/ids_for_business",
                Bundle().apply { putString("fields", "id, app") },
                HttpMethod.GET,
                { response -> onIdsResponse(function, response) }
            ).executeAsync()
        }

        private fun onIdsResponse(listener: (JSONArray) -> Unit, response: GraphResponse) {
            val jsonObject = response.jsonObject
            if (jsonObject != null) {
                try {
                    val idData = JSONArray()
                    // Each entry's id and app.id become one object: {"id":"12","app":{"id":"34"}}
                    // gives {"fb_id":"12","app_id":"34"}. A missing field throws and discards the
                    // entries built so far.
                    val data = jsonObject.getJSONArray("data")
                    (0 until data.length()).forEach { index ->
                        val item = data.getJSONObject(index)
                        val fbId = item.getString("id")
                        val appId = item.getJSONObject("app").getString("id")
                        val ids = JSONObject().apply {
                            put("fb_id", fbId)
                            put("app_id", appId)
                        }
                        idData.put(ids)
                    }
                    listener(idData)
                    return
                } catch (e: JSONException) {
                    // Malformed response: report an empty list below
                }
            }
            // This line is reached when there is no JSON body or after a parse error, so the
            // listener is always called, at worst with an empty array.
            listener(JSONArray())
        }
    }
}
