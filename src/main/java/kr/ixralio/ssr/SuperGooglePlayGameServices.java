/*
 * Connects one Android Activity to Play Games Services v2 for sign-in, achievements and game stats
 * events. onCreate creates the clients and starts a silent auth check. If that check fails, it
 * falls back to the sign-in popup. After either path succeeds, it runs queued actions, flushes
 * stats events and caches unlocked achievement IDs as a JSON string. Achievement and upload calls
 * pass through an auth gate that either runs the action or queues it and requests sign-in. Stats
 * events arrive as a bare name or a JSON object, are validated into PlayerGameEvent objects, and
 * are recorded in throttled batches on the main looper. onDestroy sets a flag that every async
 * callback checks, then drops all state.
 */
package kr.ixralio.ssr;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GameStatsClient;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.playergameevent.PlayerGameEvent;

import java.util.Iterator;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuperGooglePlayGameServices {

  private static final String TAG = "SuperGPGS";
  /**
   * Request code sent with the achievements intent, so the activity can recognise that result in
   * its own result callback.
   */
  private static final int RC_ACHIEVEMENT_UI = 9003;
  /**
   * Limits enforced while building an event. Event names and property keys are measured after
   * trimming, string values as given.
   */
  private static final int MAX_GAME_STATS_CUSTOM_PROPERTIES = 25;
  private static final int MAX_GAME_STATS_EVENT_NAME_LENGTH = 100;
  private static final int MAX_GAME_STATS_PROPERTY_KEY_LENGTH = 100;
  private static final int MAX_GAME_STATS_STRING_VALUE_LENGTH = 1024;
  private static final int DEFAULT_INCREMENT_STEPS = 1;
  /**
   * Cap on queued gated actions. When the queue is full, the new action is dropped and older ones
   * are kept.
   */
  private static final int MAX_PENDING_ACTIONS = 32;
  /**
   * Largest number of events one flush pass takes from the queue. A pass that takes exactly this
   * many sets a 16 ms throttle before the next pass.
   */
  private static final int GAME_STATS_FLUSH_BATCH_SIZE = 8;

  /**
   * Gated action waiting for authentication. The op name is kept only for logging when the action
   * is flushed or fails.
   */
  private static final class PendingAction {
    final String opName;
    final Runnable action;

    PendingAction(String opName, Runnable action) {
      this.opName = opName;
      this.action = action;
    }
  }

  /**
   * Fully validated event ready for recordEvent. The upload flag asks the flush pass to request an
   * immediate upload after recording.
   */
  private static final class GameStatsEventPayload {
    final String eventName;
    final PlayerGameEvent event;
    final int propertyCount;
    final boolean upload;

    GameStatsEventPayload(String eventName, PlayerGameEvent event, int propertyCount, boolean upload) {
      this.eventName = eventName;
      this.event = event;
      this.propertyCount = propertyCount;
      this.upload = upload;
    }
  }

  /**
   * Outcome of property validation. On failure, propertyCount holds only the properties added
   * before the rejected one.
   */
  private static final class GameStatsPropertiesResult {
    final boolean valid;
    final int propertyCount;
    final boolean hasCurrentProgress;

    GameStatsPropertiesResult(boolean valid, int propertyCount, boolean hasCurrentProgress) {
      this.valid = valid;
      this.propertyCount = propertyCount;
      this.hasCurrentProgress = hasCurrentProgress;
    }
  }

  private Activity activity;
  private GamesSignInClient gamesSignInClient;
  private AchievementsClient achievementsClient;
  private GameStatsClient gameStatsClient;
  /**
   * Bounded at 64. offer returns false when full, and recordGameStatsEvent reports that as a
   * rejection rather than waiting.
   */
  private final Queue<GameStatsEventPayload> pendingGameStatsEvents = new ArrayBlockingQueue<>(64);
  /**
   * Bound to the main looper, so every posted flush runs on the main thread whichever thread
   * scheduled it.
   */
  private final Handler gameStatsHandler = new Handler(Looper.getMainLooper());
  /**
   * A single Runnable instance, so removeCallbacks can cancel a flush that is already posted.
   */
  private final Runnable retryGameStats = this::flushPendingGameStatsEvents;
  /**
   * Guarded by this object's monitor. It ensures at most one flush is posted at a time.
   */
  private boolean gameStatsFlushScheduled = false;
  /**
   * uptimeMillis time before which a flush defers itself. Zero means no throttle is pending.
   */
  private volatile long nextGameStatsFlushAt = 0L;

  /**
   * Cached result of the most recent auth check or sign-in. Each of them overwrites it.
   */
  private volatile boolean isAuthenticated = false;
  /**
   * Stops a second popup from starting while one is open. It is cleared when the signIn task
   * completes.
   */
  private volatile boolean signInPopupInProgress = false;

  private final Queue<PendingAction> pendingActions = new ConcurrentLinkedQueue<>();
  /**
   * Null until the first successful achievement load, and null again after onDestroy.
   */
  private volatile String unlockedAchievementsJson = null;
  private volatile boolean destroyed = false;

  /**
   * The activity must not be null, since its package name and resources are read at once. Calling
   * this again replaces the clients and starts a new silent check.
   */
  public void onCreate(Activity activity) {
    if (destroyed) return;
    this.activity = activity;

    // getGameServicesProjectId reads the activity field, so this log must come after the
    // assignment above.
    Log.d(TAG, "PGS v2 service setup: package=" + activity.getPackageName()
        + ", gameServicesProjectId=" + getGameServicesProjectId());

    gamesSignInClient = PlayGames.getGamesSignInClient(activity);
    achievementsClient = PlayGames.getAchievementsClient(activity);
    gameStatsClient = PlayGames.getGameStatsClient(activity);

    Log.d(TAG, "PGS v2 clients created: gamesSignInClient=" + (gamesSignInClient != null)
        + ", achievementsClient=" + (achievementsClient != null)
        + ", gameStatsClient=" + (gameStatsClient != null));

    signInSilently();
  }

  /**
   * Synchronized so it cannot interleave with recordGameStatsEvent or scheduleGameStatsFlush.
   * Tasks already in flight still complete, but their callbacks return early on the destroyed
   * flag.
   */
  public synchronized void onDestroy() {
    destroyed = true;
    isAuthenticated = false;
    signInPopupInProgress = false;
    // Cancels any posted flush. Even if one ran anyway, it would return on the destroyed flag.
    gameStatsHandler.removeCallbacks(retryGameStats);
    gameStatsFlushScheduled = false;
    nextGameStatsFlushAt = 0L;
    pendingGameStatsEvents.clear();
    pendingActions.clear();
    unlockedAchievementsJson = null;
    gameStatsClient = null;
    achievementsClient = null;
    gamesSignInClient = null;
    activity = null;
  }

  /**
   * Queries the authentication state without showing UI itself. Only a negative result leads to
   * requestSignInPopup.
   */
  public void signInSilently() {
    if (destroyed) return;
    if (gamesSignInClient == null) {
      Log.w(TAG, "PGS v2 auto auth check skipped: gamesSignInClient is null");
      return;
    }

    Log.d(TAG, "PGS v2 auto auth check started: GamesSignInClient.isAuthenticated()");
    gamesSignInClient.isAuthenticated().addOnCompleteListener(task -> {
      if (destroyed) return;

      // getResult is only reached when the task succeeded, because short-circuit evaluation skips
      // it for a failed task.
      boolean authenticated = task.isSuccessful()
          && task.getResult().isAuthenticated();
      isAuthenticated = authenticated;
      Log.d(TAG, "PGS v2 auto auth check completed: taskSuccessful=" + task.isSuccessful()
          + ", authenticated=" + authenticated);

      // isAuthenticated is set above before flushing, because flushPendingGameStatsEvents returns
      // early while it is false. Queued actions run without a second auth check.
      if (authenticated) {
        verifyCurrentPlayer("auto");
        flushPendingActions();
        flushPendingGameStatsEvents();
        loadUnlockedAchievements("auto");
      } else {
        logTaskException("PGS v2 auto auth check failed or user not authenticated",
            task.getException());
        // A user who is simply not signed in gives a successful task with a false result, so that
        // case also reaches the popup.
        requestSignInPopup("autoAuthFailed");
      }
    });
  }

  public void signIn() {
    this.requestSignInPopup("explicit");
  }

  /**
   * Shared by signIn and the fallback paths. The reason string only tags log lines.
   */
  private void requestSignInPopup(String reason) {
    if (destroyed) return;
    if (gamesSignInClient == null) {
      Log.w(TAG, "PGS v2 sign-in popup skipped: gamesSignInClient is null, reason=" + reason);
      return;
    }
    if (activity == null) {
      Log.w(TAG, "PGS v2 sign-in popup skipped: activity is null, reason=" + reason);
      return;
    }
    if (signInPopupInProgress) {
      Log.d(TAG, "PGS v2 sign-in popup skipped: already in progress, reason=" + reason);
      return;
    }

    // Set before posting to the UI thread, so requests arriving before the popup starts are
    // skipped.
    signInPopupInProgress = true;
    // The signIn call is posted to the activity's UI thread.
    activity.runOnUiThread(() -> {
      if (destroyed) return;
      Log.d(TAG, "PGS v2 sign-in popup started: reason=" + reason
          + ", api=GamesSignInClient.signIn()");
      gamesSignInClient.signIn().addOnCompleteListener(task -> {
        if (destroyed) return;
        // Cleared on both success and failure, so a later request can show the popup again.
        signInPopupInProgress = false;
        // Unlike the silent check, this path also guards against a null result before reading it.
        boolean authenticated = task.isSuccessful()
            && task.getResult() != null
            && task.getResult().isAuthenticated();
        isAuthenticated = authenticated;
        Log.d(TAG, "PGS v2 sign-in popup completed: reason=" + reason
            + ", taskSuccessful=" + task.isSuccessful()
            + ", authenticated=" + authenticated);

        if (authenticated) {
          verifyCurrentPlayer("popup:" + reason);
          flushPendingActions();
          flushPendingGameStatsEvents();
          loadUnlockedAchievements("popup:" + reason);
        } else {
          logTaskException("PGS v2 sign-in popup failed: reason=" + reason, task.getException());
        }
      });
    });
  }

  /**
   * Returns only the cached flag and does not query the service. It reads false after onDestroy.
   */
  public boolean isAuthenticated() {
    return !destroyed && isAuthenticated;
  }

  // Runs the action once authenticated; otherwise queues it and asks the user to sign in.
  private void runIfAuthenticated(String opName, Runnable action) {
    if (destroyed) return;
    // A local copy, so onDestroy nulling the field after the null check cannot break the
    // isAuthenticated call.
    GamesSignInClient client = gamesSignInClient;
    if (client == null) {
      Log.w(TAG, opName + " skipped: gamesSignInClient is null");
      return;
    }
    // Each gated call makes a fresh auth query instead of trusting the cached flag, and that query
    // updates the flag.
    client.isAuthenticated().addOnCompleteListener(task -> {
      if (destroyed) return;
      boolean authenticated = task.isSuccessful()
          && task.getResult().isAuthenticated();
      isAuthenticated = authenticated;
      Log.d(TAG, "PGS v2 auth gate checked: op=" + opName
          + ", taskSuccessful=" + task.isSuccessful()
          + ", authenticated=" + authenticated);

      if (!authenticated) {
        logTaskException("PGS v2 auth gate blocked: op=" + opName, task.getException());
        // Queued before the popup is requested, so a successful popup finds and runs the action
        // through flushPendingActions.
        enqueuePending(opName, action);
        requestSignInPopup("authGateBlocked:" + opName);
        return;
      }

      // Any authenticated gated call also starts a flush of stats events that are waiting.
      scheduleGameStatsFlush();

      try {
        Log.d(TAG, "PGS v2 auth gate passed: op=" + opName);
        // Only exceptions thrown synchronously are caught here. Async task failures are handled by
        // the action's own listeners.
        action.run();
      } catch (Exception e) {
        Log.e(TAG, opName + " threw: " + e.getMessage(), e);
      }
    });
  }

  /**
   * Called only from the auth gate when the check says not authenticated.
   */
  private void enqueuePending(String opName, Runnable action) {
    if (pendingActions.size() >= MAX_PENDING_ACTIONS) {
      Log.w(TAG, opName + " dropped: pending queue full (" + MAX_PENDING_ACTIONS + ")");
      return;
    }
    pendingActions.offer(new PendingAction(opName, action));
    Log.w(TAG, opName + " queued: Play Games not authenticated (pending=" + pendingActions.size() + ")");
  }

  /**
   * Drains until poll returns null, so actions added during the drain also run. A throwing action
   * is logged and the drain continues with the rest.
   */
  private void flushPendingActions() {
    if (destroyed || pendingActions.isEmpty()) return;
    Log.d(TAG, "flushing " + pendingActions.size() + " pending Play Games actions");
    PendingAction pending;
    while ((pending = pendingActions.poll()) != null) {
      try {
        Log.d(TAG, "flushPending: running " + pending.opName);
        pending.action.run();
      } catch (Exception e) {
        Log.e(TAG, "pending action threw (" + pending.opName + "): " + e.getMessage(), e);
      }
    }
  }

  /**
   * The ID and client are checked before the gate, so invalid requests are never queued.
   */
  public void unlockAchievement(String achievementId) {
    if (!isValidAchievementId(achievementId)) {
      Log.w(TAG, "unlockAchievement skipped: achievementId is empty");
      return;
    }
    if (achievementsClient == null) {
      Log.w(TAG, "unlockAchievement skipped: achievementsClient is null (id=" + achievementId + ")");
      return;
    }
    runIfAuthenticated("unlockAchievement(" + achievementId + ")", () ->
        achievementsClient.unlockImmediate(achievementId)
            .addOnSuccessListener(none ->
                Log.d(TAG, "PGS v2 achievement unlock success: achievementId=" + achievementId))
            .addOnFailureListener(e ->
                logTaskException("PGS v2 achievement unlock failed: achievementId="
                    + achievementId, e)));
  }

  public void incrementAchievement(String achievementId) {
    this.incrementAchievement(achievementId, DEFAULT_INCREMENT_STEPS);
  }

  /**
   * resolvedSteps = max(1, steps). For example, 0 or -5 become 1, while 3 stays 3.
   */
  public void incrementAchievement(String achievementId, int steps) {
    if (!isValidAchievementId(achievementId)) {
      Log.w(TAG, "incrementAchievement skipped: achievementId is empty");
      return;
    }
    if (achievementsClient == null) {
      Log.e(TAG, "incrementAchievement skipped: achievementsClient is null (achievementId="
          + achievementId + ")");
      return;
    }
    int resolvedSteps = Math.max(1, steps);
    runIfAuthenticated("incrementAchievement(" + achievementId + ", " + resolvedSteps + ")", () -> {
      Log.d(TAG, "PGS v2 achievement increment requested: achievementId=" + achievementId
          + ", steps=" + resolvedSteps);
      // No listener is attached, so the outcome of the increment is not logged.
      achievementsClient.increment(achievementId, resolvedSteps);
    });
  }

  /**
   * Returns without logging when the client or activity is null.
   */
  public void showAchievements() {
    if (achievementsClient == null || activity == null) return;
    runIfAuthenticated("showAchievements", () ->
        achievementsClient.getAchievementsIntent()
            .addOnSuccessListener(intent -> {
              // The intent arrives asynchronously, and by then onDestroy may have cleared the
              // activity field.
              if (destroyed) return;
              Log.d(TAG, "PGS v2 achievements UI intent created");
              activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
            })
            .addOnFailureListener(e ->
                logTaskException("PGS v2 achievements UI intent failed", e)));
  }

  /**
   * Called after each successful sign-in. load(false) lets the client answer from cached data
   * instead of forcing a reload.
   */
  private void loadUnlockedAchievements(String source) {
    AchievementsClient client = achievementsClient;
    if (client == null) {
      Log.w(TAG, "loadUnlockedAchievements skipped: achievementsClient is null, source=" + source);
      return;
    }
    client.load(false)
        .addOnSuccessListener(result -> {
          AchievementBuffer buffer = result.get();
          if (buffer == null) {
            Log.w(TAG, "PGS v2 achievement load: buffer is null, source=" + source);
            return;
          }

          JSONArray array = new JSONArray();
          try {
            // Placed inside the try, so the buffer is still released on this early return.
            if (destroyed) return;
            for (Achievement a : buffer) {
              if (a.getState() == Achievement.STATE_UNLOCKED) {
                array.put(a.getAchievementId());
              }
            }
          } finally {
            // AchievementBuffer holds data that must be released once it has been read.
            buffer.release();
          }
          // Replaces the whole cache with a JSON array of unlocked IDs. For example, two unlocked
          // achievements give a two-element string array.
          unlockedAchievementsJson = array.toString();
          Log.d(TAG, "PGS v2 achievement load success: source=" + source
              + ", unlocked=" + array.length());
        })
        .addOnFailureListener(e ->
            logTaskException("PGS v2 achievement load failed: source=" + source, e));
  }

  /**
   * Returns null before the first load completes and after onDestroy.
   */
  public String getUnlockedAchievementsJson() {
    return unlockedAchievementsJson;
  }

  /**
   * Only enqueues and does not schedule a flush. It returns false when destroyed, when there is no
   * client, when the cached flag is not authenticated, when parsing fails or when the queue is
   * full. Queued events are recorded later by flushPendingGameStatsEvents: after sign-in, after a
   * gated call passes, or on a scheduled retry.
   */
  public synchronized boolean recordGameStatsEvent(String eventPayload) {
    if (destroyed || gameStatsClient == null || !isAuthenticated) return false;

    GameStatsEventPayload payload = parseGameStatsEvent(eventPayload);
    if (payload == null) return false;

    boolean queued = pendingGameStatsEvents.offer(payload);
    if (!queued) {
      Log.w(TAG, "recordGameStatsEvent rejected: pending stats queue full");
      return false;
    }
    return true;
  }

  public synchronized void scheduleGameStatsFlush() {
    // Posts nothing when a flush is already posted or the queue is empty.
    if (destroyed || gameStatsFlushScheduled || pendingGameStatsEvents.isEmpty()) return;
    gameStatsFlushScheduled = true;
    // Remaining throttle time. For example, nextGameStatsFlushAt 1016 at uptime 1005 gives an 11
    // ms delay, and a time already past gives 0.
    long delay = Math.max(0L, nextGameStatsFlushAt - SystemClock.uptimeMillis());
    gameStatsHandler.postDelayed(retryGameStats, delay);
  }

  public void flushPendingGameStatsEvents() {
    // Cancels any posted flush and clears the flag under the lock, so the scheduleGameStatsFlush
    // call at the end can post again.
    synchronized (this) {
      gameStatsHandler.removeCallbacks(retryGameStats);
      gameStatsFlushScheduled = false;
    }
    if (destroyed || gameStatsClient == null || !isAuthenticated) return;
    // Still inside the throttle window, so it reschedules for the remaining time instead of
    // recording now.
    if (SystemClock.uptimeMillis() < nextGameStatsFlushAt) {
      scheduleGameStatsFlush();
      return;
    }

    boolean shouldUpload = false;
    int flushed = 0;

    // Record at most one batch per pass; a full batch throttles the next pass.
    while (flushed < GAME_STATS_FLUSH_BATCH_SIZE) {
      GameStatsEventPayload payload = pendingGameStatsEvents.poll();
      if (payload == null) break;

      flushed += 1;
      try {
        // An event whose recordEvent throws is dropped, not requeued, yet it still counts toward
        // the batch size.
        gameStatsClient.recordEvent(payload.event);
      } catch (Exception e) {
        Log.e(TAG, "game stats record failed; dropping event: " + payload.eventName, e);
        continue;
      }
      // At most one upload request per pass, made if any successfully recorded event in the batch
      // asked for it.
      shouldUpload = shouldUpload || payload.upload;
      Log.d(TAG, "PGS v2 game stats event recorded: eventName=" + payload.eventName
          + ", propertyCount=" + payload.propertyCount);
    }

    if (shouldUpload) {
      try {
        gameStatsClient.requestEventsUpload();
      } catch (Exception e) {
        Log.w(TAG, "game stats immediate upload request failed", e);
      }
    }
    // Exactly a full batch means more events may be waiting. For example, 20 queued events flush
    // as 8, 8 and 4, and each of the first two passes sets a 16 ms wait.
    if (flushed == GAME_STATS_FLUSH_BATCH_SIZE) {
      nextGameStatsFlushAt = SystemClock.uptimeMillis() + 16L;
    }
    // Posts another pass if events remain. With no throttle set, the pass is posted with zero
    // delay.
    scheduleGameStatsFlush();
  }

  /**
   * Gated, so when not authenticated the upload request is queued and the sign-in popup is
   * requested.
   */
  public void requestGameStatsUpload() {
    if (gameStatsClient == null) {
      Log.w(TAG, "requestGameStatsUpload skipped: gameStatsClient is null");
      return;
    }
    runIfAuthenticated("requestGameStatsUpload", () -> {
      gameStatsClient.requestEventsUpload();
      Log.d(TAG, "PGS v2 game stats upload requested");
    });
  }

  // Accepts either a bare event name or a JSON object with eventName/properties/upload.
  private GameStatsEventPayload parseGameStatsEvent(String eventPayload) {
    // Whitespace-only input is treated as empty.
    if (eventPayload == null || eventPayload.trim().length() == 0) {
      Log.w(TAG, "recordGameStatsEvent skipped: event payload is empty");
      return null;
    }

    String trimmed = eventPayload.trim();
    // Any text not starting with a brace becomes the event name, with no properties and upload
    // false.
    if (!trimmed.startsWith("{")) {
      return buildGameStatsEvent(trimmed, null, false);
    }

    try {
      JSONObject root = new JSONObject(trimmed);
      // Keys are tried in the order eventName, name, event. The first one whose value is non-blank
      // after trimming wins.
      String eventName = firstNonEmptyString(root, "eventName", "name", "event");
      if (eventName == null) {
        Log.w(TAG, "recordGameStatsEvent skipped: eventName is missing");
        return null;
      }

      JSONObject properties = null;
      // An absent or JSON-null properties field means no properties. Any other non-object value,
      // such as an array, rejects the whole event.
      if (root.has("properties") && !root.isNull("properties")) {
        properties = root.optJSONObject("properties");
        if (properties == null) {
          Log.w(TAG, "recordGameStatsEvent skipped: properties must be a JSON object");
          return null;
        }
      }

      return buildGameStatsEvent(
          eventName,
          properties,
          root.optBoolean("upload", false)
      );
    } catch (JSONException e) {
      Log.w(TAG, "recordGameStatsEvent skipped: invalid JSON payload", e);
      return null;
    } catch (Exception e) {
      Log.w(TAG, "recordGameStatsEvent skipped: failed to parse payload", e);
      return null;
    }
  }

  private GameStatsEventPayload buildGameStatsEvent(String rawName, JSONObject properties,
                                                    boolean upload) {
    String eventName = rawName != null ? rawName.trim() : "";
    if (eventName.length() == 0) {
      Log.w(TAG, "recordGameStatsEvent skipped: eventName is empty");
      return null;
    }
    if (eventName.length() > MAX_GAME_STATS_EVENT_NAME_LENGTH) {
      Log.w(TAG, "recordGameStatsEvent skipped: eventName is too long"
          + " (length=" + eventName.length()
          + ", max=" + MAX_GAME_STATS_EVENT_NAME_LENGTH + ")");
      return null;
    }

    PlayerGameEvent.Builder builder = new PlayerGameEvent.Builder(eventName);
    // Only an event named exactly progressUpdate is required to carry a valid currentProgress
    // property.
    boolean checkCanonicalProgress = "progressUpdate".equals(eventName);
    GameStatsPropertiesResult propertiesResult =
        addGameStatsProperties(builder, properties, checkCanonicalProgress);
    if (!propertiesResult.valid) {
      Log.w(TAG, "recordGameStatsEvent skipped: invalid properties, eventName=" + eventName);
      return null;
    }
    if (checkCanonicalProgress && !propertiesResult.hasCurrentProgress) {
      Log.w(TAG, "recordGameStatsEvent skipped: progressUpdate requires currentProgress");
      return null;
    }

    return new GameStatsEventPayload(
        eventName,
        builder.build(),
        propertiesResult.propertyCount,
        upload
    );
  }

  /**
   * Walks keys in the order the JSONObject iterator gives them. The first invalid property rejects
   * the whole event, so nothing partial is built.
   */
  private GameStatsPropertiesResult addGameStatsProperties(
      PlayerGameEvent.Builder builder,
      JSONObject properties,
      boolean checkCanonicalProgress
  ) {
    if (properties == null) {
      return new GameStatsPropertiesResult(true, 0, false);
    }

    Iterator<String> keys = properties.keys();
    int propertyCount = 0;
    boolean hasCurrentProgress = false;
    while (keys.hasNext()) {
      String rawKey = keys.next();
      // The trimmed key is validated and added, but opt uses rawKey because the JSON object stores
      // the key untrimmed. For example, " score " is added as "score".
      String key = rawKey != null ? rawKey.trim() : "";
      if (key.length() == 0) {
        Log.w(TAG, "game stats property rejected: key is empty");
        return new GameStatsPropertiesResult(false, propertyCount, hasCurrentProgress);
      }
      if (key.length() > MAX_GAME_STATS_PROPERTY_KEY_LENGTH) {
        Log.w(TAG, "game stats property rejected: key length exceeds limit"
            + " (length=" + key.length()
            + ", max=" + MAX_GAME_STATS_PROPERTY_KEY_LENGTH + ")");
        return new GameStatsPropertiesResult(false, propertyCount, hasCurrentProgress);
      }
      // Checked before the value, so a 26th key is rejected whatever its value.
      if (propertyCount >= MAX_GAME_STATS_CUSTOM_PROPERTIES) {
        Log.w(TAG, "game stats property rejected: custom property limit reached"
            + " (max=" + MAX_GAME_STATS_CUSTOM_PROPERTIES + ")");
        return new GameStatsPropertiesResult(false, propertyCount, hasCurrentProgress);
      }
      Object value = properties.opt(rawKey);
      if (value == null || value == JSONObject.NULL) {
        Log.w(TAG, "game stats property rejected: key=" + key + ", value is null");
        return new GameStatsPropertiesResult(false, propertyCount, hasCurrentProgress);
      }
      // Only the type is checked here. The value itself is validated later in
      // addTypedGameStatsProperty.
      if (checkCanonicalProgress
          && "currentProgress".equals(key)
          && !isValidCurrentProgressValue(value)) {
        Log.w(TAG, "game stats property rejected: progressUpdate currentProgress"
            + " must be int or string");
        return new GameStatsPropertiesResult(false, propertyCount, hasCurrentProgress);
      }
      if (!addGameStatsProperty(builder, key, value)) {
        return new GameStatsPropertiesResult(false, propertyCount, hasCurrentProgress);
      }
      propertyCount++;
      // Set whatever the event name is, but only read when checkCanonicalProgress is true.
      if ("currentProgress".equals(key)) {
        hasCurrentProgress = true;
      }
    }
    return new GameStatsPropertiesResult(true, propertyCount, hasCurrentProgress);
  }

  /**
   * A plain string passes, and so does a typed object whose type field is int, integer, long or
   * string. Booleans and bare numbers fail.
   */
  private boolean isValidCurrentProgressValue(Object value) {
    if (value instanceof String) {
      return true;
    }
    if (value instanceof JSONObject) {
      String explicitType = ((JSONObject) value).optString("type", "").trim().toLowerCase(Locale.US);
      return "int".equals(explicitType)
          || "integer".equals(explicitType)
          || "long".equals(explicitType)
          || "string".equals(explicitType);
    }
    return false;
  }

  /**
   * Dispatches on the JSON value type. Any exception thrown by the builder is turned into a
   * rejection.
   */
  private boolean addGameStatsProperty(PlayerGameEvent.Builder builder, String key, Object value) {
    try {
      if (value instanceof JSONObject) {
        return addTypedGameStatsProperty(builder, key, (JSONObject) value);
      }
      if (value instanceof Boolean) {
        builder.addProperty(key, (Boolean) value);
        return true;
      }
      if (value instanceof String) {
        return addStringGameStatsProperty(builder, key, (String) value);
      }
      // Bare JSON numbers are rejected, so the caller must wrap them, for example as
      // {"type":"int","value":3}.
      if (value instanceof Number) {
        Log.w(TAG, "game stats property rejected: key=" + key
            + ", numeric value requires explicit type");
        return false;
      }
      Log.w(TAG, "game stats property rejected: key=" + key
          + ", unsupportedType=" + value.getClass().getSimpleName());
      return false;
    } catch (Exception e) {
      Log.w(TAG, "game stats property rejected: key=" + key, e);
      return false;
    }
  }

  // Handles {"type": ..., "value": ...} property objects.
  private boolean addTypedGameStatsProperty(PlayerGameEvent.Builder builder, String key,
                                            JSONObject typedValue) {
    // Type names are trimmed and compared case-insensitively, so "Int " matches int.
    String type = typedValue.optString("type", "").trim().toLowerCase(Locale.US);
    if (type.length() == 0) {
      Log.w(TAG, "game stats property rejected: key=" + key + ", typed value has no type");
      return false;
    }
    if (!typedValue.has("value") || typedValue.isNull("value")) {
      Log.w(TAG, "game stats property rejected: key=" + key + ", typed value is null");
      return false;
    }

    Object value = typedValue.opt("value");
    // int, integer and long all become a Long property.
    if ("int".equals(type) || "integer".equals(type) || "long".equals(type)) {
      Long longValue = asLong(value);
      if (longValue == null) {
        Log.w(TAG, "game stats property rejected: key=" + key + ", invalid int value");
        return false;
      }
      builder.addProperty(key, longValue);
      return true;
    }
    if ("double".equals(type) || "float".equals(type)) {
      Double doubleValue = asDouble(value);
      if (doubleValue == null) {
        Log.w(TAG, "game stats property rejected: key=" + key + ", invalid double value");
        return false;
      }
      builder.addProperty(key, doubleValue);
      return true;
    }
    // The value must be a JSON boolean. The string "true" is rejected.
    if ("boolean".equals(type) || "bool".equals(type)) {
      if (!(value instanceof Boolean)) {
        Log.w(TAG, "game stats property rejected: key=" + key + ", invalid boolean value");
        return false;
      }
      builder.addProperty(key, (Boolean) value);
      return true;
    }
    // Requires a JSON string, so numbers are not converted to text.
    if ("string".equals(type)) {
      if (!(value instanceof String)) {
        Log.w(TAG, "game stats property rejected: key=" + key + ", invalid string value");
        return false;
      }
      return addStringGameStatsProperty(builder, key, (String) value);
    }

    Log.w(TAG, "game stats property rejected: key=" + key
        + ", unsupported explicit type=" + type);
    return false;
  }

  private boolean addStringGameStatsProperty(PlayerGameEvent.Builder builder, String key,
                                             String value) {
    // Length is counted in UTF-16 chars on the untrimmed value, so up to 1024 is accepted.
    if (value.length() > MAX_GAME_STATS_STRING_VALUE_LENGTH) {
      Log.w(TAG, "game stats property rejected: key=" + key
          + ", string value length exceeds limit"
          + " (length=" + value.length()
          + ", max=" + MAX_GAME_STATS_STRING_VALUE_LENGTH + ")");
      return false;
    }
    builder.addProperty(key, value);
    return true;
  }

  /**
   * Integer-valued floating values pass: 3.0 gives 3, while 3.5, NaN and infinity give null.
   * Strings must parse as whole numbers after trimming, so "12" passes and "12.0" fails.
   */
  private Long asLong(Object value) {
    if (value instanceof Number) {
      if (value instanceof Float || value instanceof Double) {
        double numericValue = ((Number) value).doubleValue();
        if (Double.isNaN(numericValue) || Double.isInfinite(numericValue)
            || Math.rint(numericValue) != numericValue
            || numericValue < Long.MIN_VALUE
            || numericValue > Long.MAX_VALUE) {
          return null;
        }
      }
      return ((Number) value).longValue();
    }
    if (value instanceof String) {
      try {
        return Long.parseLong(((String) value).trim());
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Accepts any finite number or numeric string, so "1e3" gives 1000.0. Parsed NaN and infinity
   * values are rejected.
   */
  private Double asDouble(Object value) {
    if (value instanceof Number) {
      double parsed = ((Number) value).doubleValue();
      return Double.isNaN(parsed) || Double.isInfinite(parsed) ? null : parsed;
    }
    if (value instanceof String) {
      try {
        double parsed = Double.parseDouble(((String) value).trim());
        return Double.isNaN(parsed) || Double.isInfinite(parsed) ? null : parsed;
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Returns the trimmed value, or null when every listed key is missing or blank.
   */
  private String firstNonEmptyString(JSONObject root, String... names) {
    for (String name : names) {
      String value = root.optString(name, null);
      if (value != null && value.trim().length() > 0) {
        return value.trim();
      }
    }
    return null;
  }

  /**
   * Only logs whether a player ID and display name are available. Nothing is stored and neither
   * value is logged.
   */
  private void verifyCurrentPlayer(String source) {
    if (activity == null) {
      Log.w(TAG, "PGS v2 current player verification skipped: activity is null, source="
          + source);
      return;
    }
    Log.d(TAG, "PGS v2 current player verification started: source=" + source);
    PlayGames.getPlayersClient(activity).getCurrentPlayer()
        .addOnSuccessListener(player -> {
          boolean hasPlayerId = player.getPlayerId() != null && player.getPlayerId().length() > 0;
          boolean hasDisplayName = player.getDisplayName() != null
              && player.getDisplayName().length() > 0;
          Log.d(TAG, "PGS v2 current player verification success: source=" + source
              + ", playerIdAvailable=" + hasPlayerId
              + ", displayNameAvailable=" + hasDisplayName);
        })
        .addOnFailureListener(e ->
            logTaskException("PGS v2 current player verification failed: source=" + source, e));
  }

  /**
   * A null exception, as when a check succeeds but reports not authenticated, is logged at debug
   * level. Failures are logged as warnings.
   */
  private void logTaskException(String message, Exception exception) {
    if (exception == null) {
      Log.d(TAG, message + ": exception=<none>");
      return;
    }
    // For an ApiException, the status code is logged alongside the message.
    if (exception instanceof ApiException) {
      ApiException apiException = (ApiException) exception;
      Log.w(TAG, message + ": ApiException statusCode="
          + apiException.getStatusCode()
          + ", message=" + exception.getMessage(), exception);
      return;
    }
    Log.w(TAG, message + ": " + exception.getClass().getSimpleName()
        + ", message=" + exception.getMessage(), exception);
  }

  /**
   * Looks up the string resource named app_id at runtime. It returns "<missing>" when the lookup
   * gives id 0 or throws, and is used only in the setup log.
   */
  private String getGameServicesProjectId() {
    try {
      int resId = activity.getResources().getIdentifier("app_id", "string", activity.getPackageName());
      return resId != 0 ? activity.getString(resId) : "<missing>";
    } catch (Exception e) {
      return "<missing>";
    }
  }

  /**
   * Whitespace-only IDs are rejected, but a valid ID is passed on untrimmed.
   */
  private boolean isValidAchievementId(String achievementId) {
    return achievementId != null && achievementId.trim().length() > 0;
  }
}
