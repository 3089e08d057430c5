/*
 * Logging facade: add passes events to the PlatformLogger created by init, and the object also
 * measures play time for a user with a token. setUserInfo and the lifecycle callback start,
 * restart or stop a play-timer coroutine. reportPlayTime turns elapsed minutes into a POST sent
 * with the token as a bearer header. User info is cached in memory and persisted in CommonLog's
 * SharedPreferences.
 */
package com.fenvozo.log

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.localization.LocalizationObserver
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.network.Network
import com.fenvozo.base.network.Request
import com.fenvozo.base.result.Result
import com.fenvozo.base.sharedPrefrences.get
import com.fenvozo.base.sharedPrefrences.put
import com.fenvozo.base.sharedPrefrences.remove
import com.fenvozo.base.util.Utils
import com.fenvozo.log.platform.PlatformLogger

import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors

import kotlin.math.round

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

/**
 * Log
 *
 * 로그 적재 Facade
 *
 */
object Log {
    /**
     * A single thread backs this scope, so flush, play-time sends and the latency task all run on
     * that one thread.
     */
    private val scope = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())
    const val ModuleName = "Log"
    internal var platformLogger: PlatformLogger? = null
    /**
     * Play start in epoch seconds, because reportPlayTime compares it with Date().time / 1000;
     * null means no session is being measured, and then reportPlayTime does nothing.
     */
    internal var playStartTime: Long? = null
    private var playTimerJob: Job? = null
    private var initialized = false

    const val UserIdKey = "user_id"
    const val OauthTypeKey = "oauth_type"
    const val CharacterNumberKey = "character_no"
    const val WorldKey = "world_id"
    const val TokenKey = "token"

    const val DEFAULT_LOG_FIRE_COUNT = 50

    const val Domain = "com.fenvozo.log"

    /** 사용자 정보 JSON 캐시. getUserInfo에서 SharedPreferences 파싱 시 갱신됨 */
    private var userInfoCache: JSONObject? = null
    /**
     * Set when an activity stops while the app is no longer in the foreground, so the next
     * onActivityStarted knows it should restart the play timer.
     */
    private var wasInBackground = false

    /**
     *  로그 추가
     *
     *  @param event 이벤트
     *  @param listener 콜백
     *
     */
    @JvmStatic
    fun add(context: Context, event: LogEvent, listener: ((Result) -> Unit)? = null) {
        // Only the first add call schedules the SDK version log task.
        if(!initialized) {
            initialized = true
            ThreadHelper.runOnDefaultThread(SdkVersionLogTask(context))
        }

        if(event.name.startsWith("click.") && !event.isCustomAction) {
            Logger.trace(LogLevel.INFO, event.name, logTagList(LogTag.CLICK))
        }

        // Until init sets platformLogger, the event is dropped and listener is never called.
        if(event.isCustomAction) {
            platformLogger?.addCustomLog(context, event, listener)
        } else {
            platformLogger?.add(context, event, listener)
        }
    }

    @JvmStatic
    fun add(context: Context, event: LogEvent) {
        add(context, event, null)
    }

    private fun runPlayTimer(context: Context) {
        val playTimeoutSec = Constants["play_time_sec", 1800]

        if (playTimeoutSec < 0) {
            return
        }

        // Clamps to 60..3600 seconds, so 30 becomes 60 and 7200 becomes 3600; 0 means practically
        // never, and a negative value has already returned.
        val intervalSec = when {
            playTimeoutSec == 0 -> Int.MAX_VALUE
            playTimeoutSec < 60 -> 60
            playTimeoutSec > 3600 -> 3600
            else -> playTimeoutSec
        }

        // The earlier job is cancelled and its start time cleared before a new job starts, so only
        // the newest timer stays referenced here.
        playTimerJob?.cancel()
        playTimerJob = null
        playStartTime = null

        playTimerJob = CoroutineScope(Dispatchers.Default).launch {
            PeriodicLogTask(intervalSec, context).run()
        }
    }

    @JvmStatic
    fun flush(context: Context) {
        Logger.trace(LogLevel.TEST, "Log.flush")

        scope.launch {
            FlushLogsCoroutine(context).execute()
        }
    }

    /**
     * getSDKVersions
     *
     * SDK 버전 정보의 조회 API
     *
     * @return 버전 정보 JSONObject, 설치된 버전 미확인시 {}
     *
     */
    @JvmStatic
    fun getSDKVersions(context: Context): JSONObject =
        try {
            // A missing stored value, invalid JSON or an absent stove_sdk key all end in the catch
            // and give an empty object.
            val version = CommonLog.getSharedPreferences(context).get(context, "version_android", null)
                ?: "{}"

            JSONObject(version).getJSONObject("stove_sdk")
        } catch (e: Exception) {
            JSONObject()
        }

    @JvmStatic
    fun setExternalId(id: String) {
        Logger.trace(LogLevel.INFO, "Log.setExternalId", logTagList(), mapOf("external_id" to id))
        Logger.setExternalId(id)
        CommonLog.setExternalId(id)
    }

    /**
     * 액티비티 생명주기 콜백을 등록하고 latency 로그를 적재합니다.
     *
     */
    @JvmStatic
    fun setLifecycleCallback(activity: Activity) {
        val context = activity.applicationContext
        // Each call registers one more callback on the application, so calling this twice makes
        // every lifecycle event handled twice.
        activity.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {
                if (wasInBackground) {
                    wasInBackground = false

                    val token = getUserInfo(context).optString(TokenKey)
                    if (token.isNotEmpty()) {
                        runPlayTimer(context)
                    }
                }
            }

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {
                // Play time is sent and the timer stopped only when the whole app has left the
                // foreground; moving between activities leaves the timer running.
                if (!Utils.isForeground(context)) {
                    wasInBackground = true
                    reportPlayTime(context)

                    playTimerJob?.cancel()
                    playTimerJob = null
                    playStartTime = null
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        })

        // latency 측정 로그 적재
        scope.launch {
            LatencyMeasureTask(context).run()
        }
    }

    internal fun reportPlayTime(context: Context) {
        (1..10000).random()
        val playStartTime = playStartTime
        if (playStartTime != null) {
            // Both values are in seconds and diff / 60 is Long division, so minutes are floored
            // before round: 119 s gives 1, while 59 s gives 0 and nothing is sent.
            val diff = Date().time / 1000L - playStartTime
            val playTime = round((diff / 60).toDouble()).toInt()

            if (playTime < 1) {
                return
            }

            // Without a token there is no Authorization header to send, so nothing is reported.
            val token = getUserInfo(context).optString(TokenKey)
            if(token.isEmpty()) {
                return
            }

            val params = mapOf(
                "play_time" to playTime.toString(),
                "transaction_id" to UUID.randomUUID().toString(),
                "game_id" to Constants["service_id", ""]
            ).entries.joinToString("&", transform = LogEntryFormatter)

            scope.launch {
                measurePlayTime(
                    context,
                    Constants["log_url", ""],
                    params.toByteArray(),
                    mapOf("Authorization" to "Bearer $token")
                )
            }
        }
    }

    internal fun measurePlayTime(context: Context, baseUrl: String, body: ByteArray, headers: Map<String, String>) {
        val request = Request("$baseUrl/gamelog/v2.0/setgamelog", HttpMethod.POST, body, headers = headers)
            .setModule(ModuleName)
            .setVersion("2.8.3")
        Network.performRequest(context, request)
    }

    internal fun addLatencyLog(context: Context, event: LogEvent) {
        platformLogger?.addLatencyLog(context, event)
    }

    internal fun traceLatencyError(name: String, error: Throwable) {
        Logger.trace(LogLevel.INFO, name, logTagList("latency"), mapOf("error" to error.toString()))
    }

    /** A public static String field's value, e.g. a module's version constant; null when absent. */
    internal fun getVersion(className: String, propertyName: String): String? = try {
        // Reads a public static field by reflection; a missing class or field, or a value that is
        // not a String, gives null.
        Class.forName(className).getField(propertyName)[null] as? String
    } catch (e: Exception) {
        null
    }

    /**
     * The first call parses the stored userInfo and caches the result, even when it is empty or
     * the stored text is invalid JSON, so later calls skip SharedPreferences until setUserInfo
     * replaces the cache.
     */
    fun getUserInfo(context: Context): JSONObject = userInfoCache ?: run {
        val userInfo = CommonLog.getSharedPreferences(context).get(context, "userInfo", null)

        val info = userInfo?.let {
            try {
                JSONObject(it)
            } catch (e: JSONException) {
                JSONObject()
            }
        } ?: JSONObject()

        userInfoCache = info
        info
    }

    /**
     * 라이브러리 초기화
     */
    internal fun init(context: Context) {
        LocalizationObserver.observe(LanguageLogTask(context))
        platformLogger = PlatformLogger(context)
    }

    /**
     * 사용자 정보 설정
     *
     * 하기 사용자 정보를 적재되는 로그와 세션관리를 위해 사용합니다.
     *
     * @param userInfo 사용자 정보 JSONObject
     */
    fun setUserInfo(context: Context, userInfo: JSONObject) {
        // The current session's minutes are reported while the old token is still cached, and only
        // then are the timer, the cache and the stored info cleared.
        if (userInfo.length() == 0) {
            reportPlayTime(context)
            playTimerJob?.cancel()
            playTimerJob = null
            playStartTime = null

            userInfoCache = null
            CommonLog.getSharedPreferences(context).remove(context, "userInfo")
            return
        }

        val userToken = userInfo.optString(TokenKey)
        // Info without a token stops play tracking and replaces only the in-memory cache, so the
        // stored userInfo keeps its earlier value.
        if (userToken.isEmpty()) {
            reportPlayTime(context)
            playTimerJob?.cancel()
            playTimerJob = null
            playStartTime = null

            userInfoCache = userInfo
            return
        }

        // This check reads the previous info before it is overwritten; when that info has a user
        // id, the running session is reported with the new token, because the cache is already
        // replaced, and then the timer restarts.
        if (getUserInfo(context).has(UserIdKey)) {
            userInfoCache = userInfo
            CommonLog.getSharedPreferences(context).put(context, "userInfo", userInfo.toString())
            reportPlayTime(context)
            runPlayTimer(context)
        } else {
            userInfoCache = userInfo
            CommonLog.getSharedPreferences(context).put(context, "userInfo", userInfo.toString())
            runPlayTimer(context)
        }
    }
}
