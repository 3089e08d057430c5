/*
 * Represents one linked account for a provider with code "GPG", built around a session id plus an
 * optional string map that may carry a recall token. login branches on that map: when it is empty
 * the session is linked, and otherwise the recall token is sent to a sign-in endpoint picked by a
 * global flag. Both load variants end in a two-choice alert between the existing account and
 * another account. The fragment variant shows it directly, while the activity variant passes the
 * listener and a new instance through static companion fields to GPGActivity. toJSONObject and
 * from convert between the provider and a {"sessionId", "userInfo"} JSON object.
 */
package com.fenvozo.auth.googleplaygames

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.fenvozo.auth.Provider
import com.fenvozo.auth.googleplaygames.alert.AlertFragment
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

public class GPGProvider internal constructor(
    public val sessionId: String
) : Provider {
    /**
     * Stays empty unless the account holds recall_token or from() finds userInfo; login chooses
     * between link and sign-in on exactly this.
     */
    public override var map: Map<String, String> = emptyMap()

    internal constructor(
        sessionId: String,
        account: JSONObject
    ) : this(sessionId) {
        // getString throws when recall_token is missing or null, leaving map empty so that login
        // takes the link path.
        try {
            map = mapOf(
                "recall_token" to account.getString("recall_token")
            )
        } catch (e: JSONException) {
            // ignore
        }
    }

    /**
     * The outcome comes back through FetchCallback, which keeps this provider and the context
     * alongside the listener.
     */
    public fun fetch(context: Context, listener: (Result, JSONArray) -> Unit) {
        Logger.trace(LogLevel.INFO, name = "$logTag.fetch", tags = logTagList(LogTag.CALL), data = mapOf("context" to context.toString()))
        RequestTask.fetch(
            context,
            sessionId,
            FetchCallback(this, context, listener)
        )
    }

    public override val providerCode: String
        get() = "GPG"

    public override val providerType: Int
        get() = 101

    /**
     * requireContext and requireActivity throw IllegalStateException if the fragment is not
     * attached; the alert goes on the activity's fragment manager.
     */
    public fun load(fragment: Fragment, account: JSONObject, listener: (Result, GPGProvider?) -> Unit) {
        Logger.trace(LogLevel.INFO, name = "$logTag.load", tags = logTagList(LogTag.CALL), data = mapOf("fragment" to fragment.toString(), "account" to account))
        loadInternal(
            fragment.requireContext(),
            fragment.requireActivity().supportFragmentManager,
            LoadCallback(listener, this, account)
        )
    }

    public override fun login(
        activity: Activity,
        listener: (Result, Map<String, String>) -> Unit
    ) {
        // No stored token means this session still has to be linked rather than signed in.
        if (map.isEmpty()) {
            RequestTask.link(
                activity.applicationContext,
                sessionId,
                LinkCallback(listener)
            )
        } else {
            val recallToken = map["recall_token"]

            RequestTask.signIn(
                activity.applicationContext,
                if (Constants.enableGUID) "sign/v2.1/game/signin" else "sign/v2.1/mobile/signin",
                recallToken ?: "",
                SignInCallback(listener)
            )
        }
    }

    /**
     * userInfo is always written, even when empty, so from() restores an empty map rather than
     * skipping it.
     */
    public fun toJSONObject(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.putIgnoreException("sessionId", sessionId)

        val userInfo = JSONObject()
        for (entry in map) {
            userInfo.putIgnoreException(entry.key, entry.value)
        }
        jsonObject.putIgnoreException("userInfo", userInfo)

        return jsonObject
    }

    internal companion object {
        const val Domain = "com.fenvozo.auth.googleplaygames"
        private val logTag = "GPGProvider"

        /**
         * Static handoff for GPGActivity, since the lambda cannot travel in an Intent; a second
         * load overwrites both fields before the first is consumed.
         */
        var instance: GPGProvider? = null
        var pendingListener: ((Result, GPGProvider?) -> Unit)? = null

        @JvmStatic
        fun from(jsonString: String): GPGProvider? {
            // Any JSONException, such as malformed text, a missing sessionId or a non-object
            // userInfo, makes the result null instead of throwing.
            try {
                val jsonObject = JSONObject(jsonString)
                val sessionId = jsonObject.getString("sessionId")

                var map: MutableMap<String, String>? = null
                if (jsonObject.has("userInfo")) {
                    map = mutableMapOf()
                    val userInfo = jsonObject.getJSONObject("userInfo")
                    val keys = userInfo.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = userInfo.getString(key)
                        map[key] = value
                    }
                }

                val provider = GPGProvider(sessionId)
                // Without userInfo the provider keeps its default empty map and will take the link
                // path at login.
                if (map != null) {
                    provider.map = map
                }

                return provider
            } catch (e: JSONException) {
                return null
            }
        }

        fun addLogEvent(context: Context, name: String, result: Result? = null) {
            // Without a result only the event name is logged; otherwise parameters are {"result":
            // result JSON}.
            if (result == null) {
                Log.add(context, LogEvent(name = name))
                return
            }

            val data = JSONObject()
            data.putIgnoreException("result", result.toJSONObject())
            Log.add(context, LogEvent(name = name, parameters = data))
        }

        internal val callbackFun: (Int) -> Unit
            get() = NoOpIntCallback

        internal fun loadInternal(context: Context, fragmentManager: FragmentManager, listener: (Int) -> Unit) {
            addLogEvent(context, "view.signin.playgoogle")

            // Despite the variable names, the existing-account text goes on the positive button
            // and the another-account text on the negative one.
            val message = context.getString(R.string.stove_auth_google_play_games_continue_message)
            val continueGoogle = context.getString(R.string.stove_auth_google_play_games_another_account)
            val signInAsCurrentUser = context.getString(R.string.stove_auth_google_play_games_existing_account)
            // The chosen button reaches AlertCallback as an Int and is forwarded to `listener`
            // together with the context.
            AlertFragment.getAlertFragment(
                message = message,
                positiveButtonText = signInAsCurrentUser,
                negativeButtonText = continueGoogle,
                listener = AlertCallback(context, listener)
            )
                .show(fragmentManager, "alertFragment")
        }
    }

    public fun load(activity: Activity, account: JSONObject, listener: (Result, GPGProvider?) -> Unit) {
        Logger.trace(name = "$logTag.load", data = mapOf("activity" to activity, "account" to account))
        // The listener and instance must be stored before the activity starts so that the launched
        // activity can find them; the new instance takes its recall token from `account`.
        pendingListener = listener
        instance = GPGProvider(sessionId, account)

        val intent = Intent(activity.applicationContext, GPGActivity::class.java)
        // The launch is tagged with type "loadAlert" so the receiving activity can identify this
        // request.
        intent.putExtra("type", "loadAlert")
        activity.startActivity(intent)
    }
}
