/*
 * Reports user identity, revenue and custom events to the Singular SDK through static calls. It
 * keeps the last user number, region and country in static fields so that the short CustomEvent
 * overload can repeat them; the long overload and Initialize update those fields. Each SDK call is
 * posted to the UI thread of the activity from SuperActivity.getContext().
 */
package kr.ixralio.ssr;

import android.app.Activity;
import android.util.Log;

import com.singular.sdk.Singular;

import java.util.HashMap;

public class SuperSingular {

    static private String customID = "";
    /**
     * Sent by the short CustomEvent as userID until a long CustomEvent supplies one; region and
     * country start empty.
     */
    static private String userNumber = "0";
    static private String region = "";
    static private String country = "";

    public static void Initialize(String _custom_id, String country) {
        Log.d( "singular", "Initialize: " + _custom_id);
        customID = _custom_id;
        SuperSingular.country = country;

        Activity a = (Activity) SuperActivity.getContext();
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Singular.setCustomUserId(_custom_id);
            }
        });
    }


    public static void Purchase(String currency, float revenue, String content_id, String order_id, String receipt_id, String userId_, String region_, String country_) {
        Log.d( "singular", "Purchase: " + currency + ", " + content_id 
            + ", " + order_id + ", " + receipt_id + ", " + userId_ + ", " + region_ + ", " + country_);
            
        // The attribute map is filled on the caller's thread and then only read by the posted
        // call; quantity is always the string "1".
        HashMap<String, Object> purchaseAttr = new HashMap<>();
        purchaseAttr.put("revenue", revenue);
        purchaseAttr.put("currency", currency);
        purchaseAttr.put("quantity", "1");
        purchaseAttr.put("content_id", content_id);
        purchaseAttr.put("order_id", order_id);
        purchaseAttr.put("receipt_id", receipt_id);
        purchaseAttr.put("customer_user_id", userId_);
        purchaseAttr.put("region", region_);
        purchaseAttr.put("country", country_);

        Activity a = (Activity) SuperActivity.getContext();
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Singular.revenue(currency, revenue, purchaseAttr);
            }
        });
    }


    public static void CustomEvent(String customEventId) {
        Log.d( "singular", "Custom event ID: " + customEventId + ", user_number: " + userNumber + ", region: " + region + ", country: " + country);

        Activity a = (Activity) SuperActivity.getContext();
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Singular.event(customEventId, 
                    "userID", userNumber, 
                    "region", region, 
                    "country", country);
            }
        });
    }

    public static void CustomEvent(String customEventId, String key00, String value00, String key01, String value01, String key02, String value02) {
        Log.d( "singular", "Custom event ID: " + customEventId + ", " 
            + key00 + ": " + value00 + ", " 
            + key01 + ": " + value01 + ", " 
            + key02 + ": " + value02);

        // A value is remembered only when its key sits in the expected slot:
        // CustomEvent("lvl","userID","42","region","kr","x","y") stores 42 and kr but leaves
        // country unchanged, and a later short CustomEvent sends userID 42.
        if ("userID".equals(key00)) userNumber = value00;
        if ("region".equals(key01)) region = value01;
        if ("country".equals(key02)) country = value02;

        Activity a = (Activity) SuperActivity.getContext();
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Singular.event(customEventId, 
                    key00, value00, 
                    key01, value01, 
                    key02, value02);
            }
        });
    }
}
