/*
 * Sends login details, purchases, custom events and script logs to Firebase Analytics and
 * Crashlytics from static calls. onCreate stores the Analytics instance and sets bInitialized;
 * before that every static method returns at once. Enabled methods post their SDK work to the UI
 * thread using the activity from SuperActivity.getContext(), and logEvent turns a JSON string into
 * event parameters through jsonToBundle.
 */
package kr.ixralio.ssr;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SuperFirebaseAnalytics {
    static boolean bInitialized;
    private static FirebaseAnalytics mFirebaseAnalytics;

    public void onCreate(Activity activity) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        bInitialized = true;
    }

    // 유저 로그인 시 정보 저장
    public static void logLogin(String userID, String userName, String region) {
        if (bInitialized == false)
            return;

        Activity a = (Activity) SuperActivity.getContext();
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same user ID, name and region go to both Crashlytics, as user ID and custom
                // keys, and Analytics, as user ID and user properties.
                FirebaseCrashlytics.getInstance().setUserId(userID);
                FirebaseCrashlytics.getInstance().setCustomKey("name", userName);
                FirebaseCrashlytics.getInstance().setCustomKey("region", region);

                mFirebaseAnalytics.setUserId(userID);
                mFirebaseAnalytics.setUserProperty("name", userName);
                mFirebaseAnalytics.setUserProperty("region", region);
            }
        });
    }

    // 결제 기록
    public static void logPurchase(String jsonStr) {
        if (bInitialized == false)
            return;

        Activity a = (Activity) SuperActivity.getContext();
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Parsing happens on the UI thread; malformed JSON only prints a stack trace
                    // and no purchase event is sent.
                    JSONObject jsonObject = new JSONObject(jsonStr);

                    // Missing fields take defaults: {"price":1.99,"currency_code":"USD"} yields
                    // value 1.99, currency USD, empty transaction, item and affiliation, and
                    // success true. The JSON key is currency_code, and order_id becomes the
                    // transaction ID.
                    Double price = jsonObject.optDouble("price", 0.0);
                    String currency = jsonObject.optString("currency_code", "");
                    String item_id = jsonObject.optString("item_id", "");
                    String order_id = jsonObject.optString("order_id", "");
                    String market = jsonObject.optString("market_store", "");
                    boolean success = jsonObject.optBoolean("success", true);

                    Bundle bundle = new Bundle();
                    bundle.putDouble(FirebaseAnalytics.Param.VALUE, price);
                    bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                    bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, order_id);
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item_id);
                    bundle.putString(FirebaseAnalytics.Param.AFFILIATION, market);
                    bundle.putBoolean("success", success);
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Copies each top-level entry whose value is a String, Integer, Double or Boolean into a flat
     * Bundle under the same key. A whole number that fits an int arrives as Integer, but one
     * beyond int range arrives as Long and, like nested objects, arrays and JSON null, is skipped;
     * e.g. {"lv":3,"gold":5000000000} yields only lv=3. Malformed JSON returns an empty bundle.
     */
    private static Bundle jsonToBundle(String jsonStr) {
        Bundle bundle = new Bundle();
        try {
            JSONObject json = new JSONObject(jsonStr);

            // JSON 객체의 모든 키-값 쌍을 순회하며 번들에 추가
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);

                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                }
                // 다른 데이터 타입은 무시됩니다.
            }
            return bundle;
        } catch (JSONException e) {
            e.printStackTrace();
            return bundle;
        }
    }

    // 일정 로직상 기록하고 싶을때
    public static void logEvent(final String event, final String jsonStr) {
        if (bInitialized == false)
            return;

        Activity a = (Activity) SuperActivity.getContext();
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A bad JSON string still logs the event, just with no parameters.
                Bundle bundle = jsonToBundle(jsonStr);
                mFirebaseAnalytics.logEvent(event, bundle);
            }
        });
    }

    public static void logScriptPrint(String msg) {
        if (bInitialized == false)
            return;

        Activity a = (Activity) SuperActivity.getContext();
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The message goes to the Crashlytics log as is, unlike SuperFabric.AddLog, which
                // adds a prefix.
                FirebaseCrashlytics.getInstance().log(msg);
            }
        });
    }

    public static void logScriptTraceback(String traceback) {
        if (bInitialized == false)
            return;

        Activity a = (Activity) SuperActivity.getContext();
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                // The whole traceback is sent as one script_stack parameter of a script_traceback
                // event.
                bundle.putString("script_stack", traceback);
                mFirebaseAnalytics.logEvent("script_traceback", bundle);
            }
        });
    }
}
