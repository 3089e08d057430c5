/*
 * Forwards crash-report details and analytics events from static calls to Firebase Crashlytics and
 * Firebase Analytics. onCreate stores an Analytics instance and sets the static fabric_enable
 * flag; until then every static method returns without doing anything. Each enabled method takes
 * the activity from SuperActivity.getContext() and posts its SDK call to the UI thread, so calls
 * return before the data is recorded.
 */
package kr.ixralio.ssr;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SuperFabric {
    static boolean fabric_enable;
    private static FirebaseAnalytics mFirebaseAnalytics;

    public void onCreate(Activity activity) {
        // Obtain the Firebase Analytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        fabric_enable = true;
    }

    public static void SetFabricUserIdentifier(String identifier) {
        if (fabric_enable == false)
            return;

        Activity a = (Activity) SuperActivity.getContext();
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirebaseCrashlytics.getInstance().setUserId(identifier);
            }
        });
    }

    public static void SetFabricUserName(String _name) {
        if (fabric_enable == false)
            return;

        Activity a = (Activity) SuperActivity.getContext();
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirebaseCrashlytics.getInstance().setCustomKey("name", _name);
            }
        });
    }

    public static void AddLog(String _msg) {
        if (fabric_enable == false)
            return;

        Activity a = (Activity) SuperActivity.getContext();
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every message gets the fixed "E/TAG: " prefix, so "boot ok" is logged as "E/TAG:
                // boot ok".
                FirebaseCrashlytics.getInstance().log("E/TAG: " + _msg);
            }
        });
    }

    public static void TestFabricCrash() {
        if (fabric_enable == false)
            return;

        // Throws on the caller's thread, not the UI thread, and only when enabled; when disabled
        // the call silently returns.
        throw new RuntimeException("Test Crash");
    }

    public static void AnswersPurchase(String currencyCode, float price, String itemId, String itemType) {
        if (fabric_enable == false)
            return;

        Activity a = (Activity) SuperActivity.getContext();
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                // The float price is widened to a double, e.g. 4.99f is stored as about 4.9899998,
                // since a float cannot hold 4.99 exactly.
                bundle.putDouble("price", price);
                bundle.putString("currency", currencyCode);
                // itemId fills both item_name and item_id, and success is always true for this
                // event.
                bundle.putString("item_name", itemId);
                bundle.putString("item_category", itemType);
                bundle.putString("item_id", itemId);
                bundle.putBoolean("success", true);
                mFirebaseAnalytics.logEvent("purchase", bundle);
            }
        });
    }

    public static void AnswersLuaTraceback(String info_line, String report_msg) {
        if (fabric_enable == false)
            return;

        Activity a = (Activity) SuperActivity.getContext();
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both Lua helpers log the same lua_error_log event name; this one carries
                // info_line and report_msg, the other only error_log.
                Bundle bundle = new Bundle();
                bundle.putString("info_line", info_line);
                bundle.putString("report_msg", report_msg);
                mFirebaseAnalytics.logEvent("lua_error_log", bundle);
            }
        });
    }

    public static void AnswersLuaErrorLog(String error_log) {
        if (fabric_enable == false)
            return;

        Activity a = (Activity) SuperActivity.getContext();
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString("error_log", error_log);
                mFirebaseAnalytics.logEvent("lua_error_log", bundle);
            }
        });
    }

    public static void AnswersCustomLog(String id, String log_1, String log_2, String log_3) {
        if (fabric_enable == false)
            return;

        Activity a = (Activity) SuperActivity.getContext();
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString("log_1", log_1);
                bundle.putString("log_2", log_2);
                bundle.putString("log_3", log_3);
                // The caller's id becomes the event name, with the three values under log_1, log_2
                // and log_3.
                mFirebaseAnalytics.logEvent(id, bundle);
            }
        });
    }
}
