/*
 * Coordinates the initialization of an SDK object of type T for many requesters identified by qid.
 * The first initialize call starts an attempt. Calls made while that attempt is in flight join a
 * pending list, and after one success every later call gets the cached success at once. callSdk
 * asks SdkInit to initialize the target and, on success, prepare it, while an optional scheduled
 * deadline can end the attempt first. finish answers all pending qids with one outcome plus timing
 * fields. No locking is used, so all calls and callbacks must come from one thread.
 */
package kr.ixralio.stovesdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class IapInitCoordinator<T> {
    /**
     * Immutable result. The constructor copies the payload into an unmodifiable LinkedHashMap,
     * which keeps insertion order; a null payload throws.
     */
    public static final class Outcome {
        public final boolean successful;
        public final int errorCode;
        public final Map<String, Object> payload;

        public Outcome(final boolean successful, final int errorCode, final Map<String, Object> payload) {
            this.successful = successful;
            this.errorCode = errorCode;
            this.payload = Collections.unmodifiableMap(new LinkedHashMap<>(payload));
        }

        /**
         * The code goes into both errorCode and the payload. For example, error(-2595, ...) gives
         * the payload keys errorCode -2595, domain and errorMessage in that order.
         */
        public static Outcome error(final int code, final String domain, final String message) {
            final Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("errorCode", code);
            payload.put("domain", domain);
            payload.put("errorMessage", message);
            return new Outcome(false, code, payload);
        }
    }

    public interface Clock {
        long now();
    }

    public interface Scheduler {
        void schedule(Runnable task, long delayMs);

        void cancel(Runnable task);
    }

    public interface Callback {
        void complete(Outcome outcome);
    }

    public interface SdkInit<T> {
        T create();

        void initialize(T iap, Callback callback);

        void prepare(T iap, String args, boolean registerListener) throws Exception;
    }

    public interface Responder {
        void respond(long qid, Map<String, Object> response);

        void trace(Map<String, Object> event);
    }

    private static final class Pending {
        final long qid;
        /**
         * True for requests that arrived while another attempt was already in flight.
         */
        final boolean joined;

        Pending(final long qid, final boolean joined) {
            this.qid = qid;
            this.joined = joined;
        }
    }

    private final Clock clock;
    private final Scheduler scheduler;
    private final SdkInit<T> sdk;
    private final Responder responder;
    private final List<Pending> pendingQids = new ArrayList<>();

    /**
     * Counts started attempts, including one that fails the budget check. It also identifies stale
     * deadline and SDK callbacks.
     */
    private int attempt;
    private long enteredAt;
    /**
     * -1 means the SDK was not called, or did not call back, in the current attempt; response
     * reports -1 for these.
     */
    private long sdkCalledAt;
    private long sdkCallbackAt;
    private long endedAt;
    private boolean inflight;
    private boolean listenerRegistered;
    private boolean endedByDeadline;
    private String phase = "idle";
    private Outcome success;
    private T currentIap;
    private Runnable deadline;

    public IapInitCoordinator(final Clock clock, final Scheduler scheduler, final SdkInit<T> sdk, final Responder responder) {
        this.clock = clock;
        this.scheduler = scheduler;
        this.sdk = sdk;
        this.responder = responder;
    }

    public void initialize(final long qid, final String args, final Long deadlineMs) {
        // After any success, answer at once with cached=true; the timing fields still describe
        // that successful attempt.
        if (success != null) {
            responder.respond(qid, response(success, true, false));
            return;
        }
        if (inflight) {
            pendingQids.add(new Pending(qid, true));
            return;
        }
        // Captured before the reset. If the previous attempt ended by deadline, the same target is
        // reused and one responseCode 5 retry is allowed.
        final boolean wasEndedByDeadline = endedByDeadline;
        attempt++;
        enteredAt = clock.now();
        sdkCalledAt = -1L;
        sdkCallbackAt = -1L;
        endedByDeadline = false;
        inflight = true;
        pendingQids.add(new Pending(qid, false));
        // The sixth start and later fail at once with -2597. For example, after five failed
        // attempts, attempt becomes 6 here and every waiter gets "budget". attempt keeps rising,
        // so each later call fails the same way.
        if (attempt > 5) {
            finish(Outcome.error(-2597, "iap.init.budget", "initialize budget"), "budget");
            return;
        }
        // A fresh target is made on first use or after an attempt that did not end by deadline;
        // after a deadline, the old target and its listener flag are kept.
        if (currentIap == null || !wasEndedByDeadline) {
            replaceTarget();
        }
        final int current = attempt;
        final long startedAt = enteredAt;
        if (deadlineMs != null) {
            // The lambda compares current with attempt, so a deadline left from an older attempt
            // does nothing.
            deadline = () -> {
                if (current == attempt && inflight) {
                    endedByDeadline = true;
                    finish(Outcome.error(-2595, "iap.init.deadline", "initialize deadline"), "deadline");
                }
            };
            scheduler.schedule(deadline, deadlineMs);
        }
        // If the SDK calls back synchronously, the attempt may already be finished before
        // initialize returns.
        callSdk(current, startedAt, args, wasEndedByDeadline);
    }

    private void replaceTarget() {
        currentIap = sdk.create();
        listenerRegistered = false;
    }

    private void callSdk(final int current, final long startedAt, final String args, final boolean allowResponseCode5Retry) {
        final T target = currentIap;
        // A null from SdkInit.create ends the attempt with -2580.
        if (target == null) {
            finish(Outcome.error(-2580, "iap.is.null", "iap object is null"), "error");
            return;
        }
        phase = "sdk";
        sdkCalledAt = clock.now();
        sdk.initialize(target, outcome -> {
            // Stale callbacks, from an older attempt, a replaced target or after a deadline
            // finish, are only traced and change no state.
            if (current != attempt || target != currentIap || !inflight) {
                final Map<String, Object> trace = new LinkedHashMap<>();
                trace.put("event", "late_callback");
                trace.put("attempt", current);
                trace.put("elapsed_ms", clock.now() - startedAt);
                trace.put("errorCode", outcome.errorCode);
                responder.trace(trace);
                return;
            }
            sdkCallbackAt = clock.now();
            // Retries once with a new target when the failure payload's responseCode reads "5";
            // String.valueOf matches both an Integer 5 and a String "5". Passing false stops a
            // second retry, and the deadline keeps running across the retry.
            if (allowResponseCode5Retry && !outcome.successful && "5".equals(String.valueOf(outcome.payload.get("responseCode")))) {
                replaceTarget();
                callSdk(current, startedAt, args, false);
                return;
            }
            inflight = false;
            // The deadline is cancelled before prepare runs, so a slow prepare cannot be cut off
            // by it.
            cancelDeadline();
            phase = "postprocess";
            Outcome result = outcome;
            if (outcome.successful) {
                try {
                    // The listener flag is true only on the first successful prepare for this
                    // target, and replaceTarget resets it. A throw turns the success into -2590
                    // and leaves success null, so the next initialize tries again.
                    sdk.prepare(target, args, !listenerRegistered);
                    listenerRegistered = true;
                    success = outcome;
                } catch (Exception exception) {
                    result = Outcome.error(-2590, "custom_billing.guid.failed", "initialize postprocessing failed");
                }
            }
            finish(result, result.successful ? "ready" : "error");
        });
    }

    private void cancelDeadline() {
        if (deadline != null) {
            scheduler.cancel(deadline);
            deadline = null;
        }
    }

    private void finish(final Outcome outcome, final String nextPhase) {
        inflight = false;
        cancelDeadline();
        endedAt = clock.now();
        phase = nextPhase;
        // Copy, then clear, so a responder that calls initialize again starts a fresh list instead
        // of being answered by this loop.
        final List<Pending> waiters = new ArrayList<>(pendingQids);
        pendingQids.clear();
        for (Pending waiter : waiters) {
            responder.respond(waiter.qid, response(outcome, false, waiter.joined));
        }
    }

    /**
     * Times are relative to enteredAt. For example, entered at 1000, SDK called at 1004 and ended
     * at 1250 gives elapsed_ms 250 and t_sdk_call 4.
     */
    private Map<String, Object> response(final Outcome outcome, final boolean cached, final boolean joined) {
        final Map<String, Object> response = new LinkedHashMap<>(outcome.payload);
        response.put("attempt", attempt);
        response.put("cached", cached);
        response.put("joined", joined);
        response.put("elapsed_ms", endedAt - enteredAt);
        response.put("t_sdk_call", sdkCalledAt < 0L ? -1L : sdkCalledAt - enteredAt);
        response.put("t_sdk_cb", sdkCallbackAt >= 0L ? sdkCallbackAt - enteredAt : -1L);
        return response;
    }

    public Map<String, Object> snapshot() {
        final Map<String, Object> result = new LinkedHashMap<>();
        result.put("attempt", attempt);
        result.put("inflight", inflight);
        // While in flight, elapsed time is measured up to now; with no attempts it is 0.
        result.put("elapsed_ms", attempt == 0 ? 0L : (inflight ? clock.now() : endedAt) - enteredAt);
        result.put("phase", phase);
        // t_sdk_call is -1 before any attempt, or until the SDK has been reached in the current
        // attempt.
        result.put("t_sdk_call", sdkCalledAt >= 0L && attempt != 0 ? sdkCalledAt - enteredAt : -1L);
        return result;
    }
}
