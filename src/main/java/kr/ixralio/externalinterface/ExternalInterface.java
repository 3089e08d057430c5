package kr.ixralio.externalinterface;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bridge between the native game and the Java side. The game invokes an operation by name
 * with {@link #invoke}; the handler registered for that name answers later with
 * {@link #onInvocationResult} under the same callback id, and Java raises events with
 * {@link #handlerCall}. Both go to the native side.
 */
public final class ExternalInterface {
    private static final String TAG = "ExternalInterface";

    public interface Handler {
        void handle(long callbackId, String op, String args);
    }

    /** What the native game receives. */
    public interface NativeSide {
        void onInvocationResult(long callbackId, String op, String json);

        void handlerCall(String name, String json);
    }

    private static final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private static volatile NativeSide nativeSide;

    private ExternalInterface() {}

    public static void setHandler(String op, Handler handler) {
        handlers.put(op, handler);
    }

    public static void setNativeSide(NativeSide side) {
        nativeSide = side;
    }

    /** Called by the native game. Returns false when no handler is registered for the op. */
    public static boolean invoke(long callbackId, String op, String args) {
        Handler handler = handlers.get(op);
        if (handler == null) {
            Log.w(TAG, "no handler for " + op);
            return false;
        }
        handler.handle(callbackId, op, args);
        return true;
    }

    public static void onInvocationResult(long callbackId, String op, String json) {
        Log.d(TAG, "result " + callbackId + " " + op + " " + json);
        NativeSide side = nativeSide;
        if (side != null) side.onInvocationResult(callbackId, op, json);
    }

    public static void handlerCall(String name, String json) {
        Log.d(TAG, "event " + name + " " + json);
        NativeSide side = nativeSide;
        if (side != null) side.handlerCall(name, json);
    }
}
