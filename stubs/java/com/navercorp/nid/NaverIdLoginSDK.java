/*
 * Stand-in for the Naver login SDK (com.navercorp.nid), which no registry serves: only the members
 * the app calls. authenticate opens the stand-in's Naver login screen (NidOAuthBridgeActivity);
 * a login there issues an access token for this device's Naver account, which the profile API
 * (NidOAuthLogin) answers for.
 */
package com.navercorp.nid;

import android.content.Context;
import android.content.Intent;
import com.navercorp.nid.oauth.NidOAuthBridgeActivity;
import com.navercorp.nid.oauth.NidOAuthErrorCode;
import com.navercorp.nid.oauth.OAuthLoginCallback;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class NaverIdLoginSDK {
    private static String clientId = "";
    private static String accessToken;
    private static NidOAuthErrorCode lastErrorCode = NidOAuthErrorCode.NONE;
    private static String lastErrorDescription;
    private static OAuthLoginCallback pending;
    /** The tokens issued, each to its Naver account's id. */
    public static final Map<String, String> issued = new ConcurrentHashMap<>();

    private NaverIdLoginSDK() {
    }

    public static void initialize(Context context, String clientId, String clientSecret, String clientName) {
        NaverIdLoginSDK.clientId = clientId;
    }

    public static void authenticate(Context context, OAuthLoginCallback callback) {
        pending = callback;
        context.startActivity(new Intent(context, NidOAuthBridgeActivity.class));
    }

    /** The login screen's answer: the account's id, or null when the person left it. */
    public static void finishLogin(String naverId) {
        OAuthLoginCallback callback = pending;
        pending = null;
        if (callback == null) return;
        if (naverId == null || clientId.isEmpty()) {
            lastErrorCode = naverId == null ? NidOAuthErrorCode.CLIENT_USER_CANCEL : NidOAuthErrorCode.NOT_EXIST_CLIENT_ID;
            lastErrorDescription = lastErrorCode.getCode();
            callback.onFailure(0, lastErrorCode.getCode());
            return;
        }
        accessToken = UUID.randomUUID().toString();
        issued.put(accessToken, naverId);
        lastErrorCode = NidOAuthErrorCode.NONE;
        lastErrorDescription = null;
        callback.onSuccess();
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static NidOAuthErrorCode getLastErrorCode() {
        return lastErrorCode;
    }

    public static String getLastErrorDescription() {
        return lastErrorDescription;
    }
}
