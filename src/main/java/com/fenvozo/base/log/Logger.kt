/*
 * Logger writes traced entries to logcat by level and, unless they are TEST entries, stores them
 * through LogRepository according to a remote targeting policy. init must run first: it creates
 * the repository, registers LoggerLifecycleObserver, then sets isInitialized and fetches the
 * policy. Until that fetch completes, trace buffers up to 50 entries in tempLogList. updatePolicy
 * then discards, flushes or moves them based on the result. start rebuilds the scope and fetches
 * the policy again, and cancel stops the policy job and the scope.
 */
package com.fenvozo.base.log

import android.content.Context
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogPayload
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.LogTagValue
import com.fenvozo.base.log.model.logTagList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object Logger {
    const val USER_INFO_GUID_KEY = "guid"
    const val USER_INFO_PROVIDER_CODE_KEY = "provider_code"
    const val USER_INFO_MEMBER_NO_KEY = "member_no"
    const val USER_INFO_WORLD_ID_KEY = "world_id"
    const val USER_INFO_CHARACTER_NO_KEY = "character_no"

    /**
     * Set true only from the coroutine launched by init; while false, trace buffers entries
     * instead of saving them.
     */
    internal var isInitialized = false
    private var repository: LogRepository? = null
    /**
     * Null means no policy result yet; trace buffers while null, saves while true and drops while
     * false.
     */
    private var policyEnabled: Boolean? = null

    /**
     * SupervisorJob keeps one failing save or send from cancelling its siblings; the field is a
     * var because cancel() kills the scope and start() builds a new one.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var policyJob: Job? = null

    private val startMutex = Mutex()
    private val saveMutex = Mutex() // saveLog() 접근 동기화

    /**
     * trace returns at once when a String "url" in data contains any of these fragments.
     */
    private val excludedUrlFragments = listOf(
        "/gamelog/v2.0/setgamelog",
        "/std_stove",
        "/resource/",
    )

    /**
     * Read and written only inside synchronized(this@Logger); trace caps it at 50 entries.
     */
    @Volatile
    private var tempLogList = ArrayList<LogPayload>()

    /**
     * If observer registration throws, init returns before isInitialized is set, so trace keeps
     * buffering and start() returns early.
     */
    internal fun init(context: Context) {
        repository = LogRepository(context.applicationContext)

        // Logger의 포커스 변경 Observer 등록
        // observer 등록 성공 시 TARGETING 로그 정책 시작
        try {
            val processLifecycle = ProcessLifecycleOwner.get().lifecycle
            processLifecycle.addObserver(LoggerLifecycleObserver)
        } catch (e: Exception) {
            Logger.trace(LogLevel.TEST, "Logger.init", exception = e)
            return
        }

        scope.launch(Dispatchers.Default) {
            isInitialized = true

            Logger.updatePolicy()
        }
    }

    internal fun start() {
        // 1. scope 재생성
        if (!scope.isActive) {
            // A cancelled scope cancels every new launch at once, so it must be replaced before
            // the policy job is started.
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        }

        // init 전 시작 금지
        if (!isInitialized) return

        Logger.trace(LogLevel.TEST, "Logger.startPolicyUpdate")

        // 2. 기존 정책 갱신 작업 취소 (안전 장치)
        if (policyJob != null) {
            Logger.trace(LogLevel.TEST, "Logger.cancelPolicyUpdate")
            policyJob?.cancel()
            policyJob = null
        }

        // 3. 정책 갱신 시작
        updatePolicy()
    }

    internal fun cancel() {
        // 1. 정책 갱신 작업 취소
        if (policyJob != null) {
            Logger.trace(LogLevel.TEST, "Logger.cancelPolicyUpdate")
            policyJob?.cancel()
            policyJob = null
        }

        // 2. scope 취소
        scope.cancel("Logger cancelled")
    }

    /**
     * Both setters do nothing before init, because repository is still null.
     */
    fun setExternalId(id: String) {
        repository?.setExternalId(id)
    }

    fun setUserInfo(userInfo: JSONObject?) {
        repository?.setUserInfo(userInfo)
    }

    fun trace(
        level: LogLevel = LogLevel.DEBUG,
        name: String = "",
        tags: List<LogTagValue> = emptyList(),
        data: Map<String, Any?> = emptyMap(),
        exception: Exception? = null,
    ) {
        val url = data["url"] as? String
        if (url != null) {
            for (fragment in excludedUrlFragments) {
                if (url.contains(fragment)) return
            }
        }

        val url2 = data["url"] as String?
        if (url2 != null && url2.contains("/crash-log/v2.0/log")) {
            val logName = "CrashLog $url2"
            val newData = data.toMutableMap()
            newData.remove("url")

            Logger.trace(
                level = LogLevel.TEST,
                name = logName,
                tags = tags,
                data = newData,
            )
            return
        }

        val jsonData = JSONObject()
        // Null values are skipped; maps and lists are wrapped so they nest as JSON objects and
        // arrays.
        data.entries.forEach { (key, rawValue) ->
            var value = rawValue
            if (value != null) {
                if (value is Map<*, *>) {
                    value = JSONObject(value);
                } else if (value is List<*>) {
                    value = JSONArray(value);
                }

                jsonData.putIgnoreException(key, value)
            }
        }
        if (exception != null) {
            jsonData.putIgnoreException("error", exception.toString())
            jsonData.putIgnoreException("error_message", exception.message)
            jsonData.putIgnoreException("error_type", exception.javaClass.name)
        }

        val logLine = LogPayload(level = level, name = name, tags = tags, data = jsonData)

        // The text holds the name, comma-joined tags, the JSON with "\/" turned back into "/", and
        // the stack frame at index 6 of a fresh Throwable.
        var log =
            "🍀\n${logLine.name}\n${logLine.tags.joinToString(", ") { it.toString() }}\n${
                logLine.data.toString().replace("\\/", "/")
            }\n${Throwable().fillInStackTrace().stackTrace.getOrNull(6)}}\n🍀"

        // Each branch prints only when Log.isLoggable allows tag "stove-sdk" at that priority; any
        // other level prints nothing.
        when (logLine.level) {
            LogLevel.ERROR -> {
                if (Log.isLoggable("stove-sdk", Log.ERROR)) {
                    Log.e("stove-sdk", log)
                }
            }

            LogLevel.INFO -> {
                if (Log.isLoggable("stove-sdk", Log.INFO)) {
                    Log.i("stove-sdk", log)
                }
            }

            LogLevel.DEBUG -> {
                // When the "debug" constant is true, DEBUG entries are printed at info priority.
                if (Constants.get("debug", false)) {
                    if (Log.isLoggable("stove-sdk", Log.INFO)) {
                        Log.i("stove-sdk", log)
                    }
                } else {
                    if (Log.isLoggable("stove-sdk", Log.DEBUG)) {
                        Log.d("stove-sdk", log)
                    }
                }
            }

            LogLevel.TEST -> {
                if (Log.isLoggable("stove-sdk", Log.VERBOSE)) {
                    Log.v("stove-sdk", log)
                }
            }

            else -> Unit
        }

        // TEST entries stop here, so they are never buffered or stored.
        if (level == LogLevel.TEST) {
            return
        }

        // Before the first policy result, policyEnabled is null and the entry is buffered. With
        // true, it is saved under saveMutex and a true from saveLog launches a flush. With false,
        // it is dropped.
        when (isInitialized && policyEnabled != null) {
            true -> policyEnabled?.let {
                if (it) {
                    scope.launch(Dispatchers.IO) {
                        var shouldFlush = false
                        saveMutex.withLock {
                            shouldFlush = repository?.saveLog(logLine) ?: false
                        }

                        if (shouldFlush) {
                            flush()
                        }
                    }
                } else {
                    // targeting 타지 않은 경우
                }
            }

            false -> synchronized(this@Logger) {
                // Once 50 entries are waiting, later entries are dropped and the older ones are
                // kept.
                if (tempLogList.size < 50) {
                    tempLogList.add(logLine)
                }
            }
        }
    }

    fun startTargetingTimer() {
    }

    fun cancelTargetingTimer() {
    }

    /**
     * sendLog runs on the shared scope, so nothing is sent while the scope is cancelled.
     */
    fun flush() {
        scope.launch(Dispatchers.IO) {
            repository?.sendLog()
        }
    }

    fun updatePolicy() {
        trace(LogLevel.TEST, "Logger.updatePolicy", logTagList(LogTag.CALL))
        // The job is stored so that start() and cancel() can stop a fetch still in progress.
        policyJob = scope.launch(Dispatchers.IO) {
            try {
                // Without a repository the fetch ends quietly and policyEnabled stays null.
                val logRepository = repository ?: return@launch
                val targeting = logRepository.updateLogPolicy()

                trace(
                    LogLevel.TEST,
                    "Logger.updatePolicy",
                    logTagList(LogTag.CALLBACK),
                    mapOf("target" to targeting)
                )

                // First result false discards the buffered entries. A change from true to false
                // flushes what is already stored. A true result moves them below.
                when (targeting) {
                    true -> Unit

                    false -> when (policyEnabled == null) {
                        true -> synchronized(this@Logger) { tempLogList.clear() }
                        false -> when (policyEnabled == true) {
                            true -> flush()
                            else -> Unit
                        }
                    }
                }

                // Because policyEnabled is assigned before the move, later trace calls save
                // directly instead of adding to the list being drained.
                policyEnabled = targeting
                // Moved only now, so that no entry traced before policyEnabled was set stays buffered.
                if (targeting) {
                    saveTempLogs()
                }
            } catch (e: Exception) {
                // Cancellation caused by start() or cancel() is not traced.
                if (e !is CancellationException) {
                    trace(LogLevel.TEST, "Logger.updatePolicy", exception = e)
                }
            }
        }
    }

    // 정책 확정 전 쌓인 임시 로그를 저장소에 저장
    private suspend fun saveTempLogs() {
        // The copy and the clear happen under one lock, so an entry added at the same moment is
        // either copied or stays buffered.
        val logsCopy = synchronized(this@Logger) {
            val copy = tempLogList.toList()

            tempLogList.clear()

            copy
        }

        // Each entry takes saveMutex on its own, so saves from trace can interleave, and every
        // true result from saveLog launches its own flush.
        logsCopy.forEach { logModel ->
            var shouldFlush = false
            saveMutex.withLock {
                shouldFlush = repository?.saveLog(logModel) ?: false
            }

            if (shouldFlush) {
                flush()
            }
        }
    }
}
