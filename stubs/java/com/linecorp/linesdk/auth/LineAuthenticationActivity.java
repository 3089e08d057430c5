/*
 * Stand-in for the LINE SDK (com.linecorp.linesdk), which no registry serves: the LINE login
 * screen. The account is this device's LINE account: its user id is derived from the device's
 * ANDROID_ID and the channel (so it is the same at each login). "Log in" answers the user id and,
 * with the openid scope, an ID token (issuer, subject, audience: the channel); back cancels.
 */
package com.linecorp.linesdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.json.JSONObject;

public final class LineAuthenticationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String channelId = getIntent().getStringExtra("channel_id");
        String userId = userId(channelId);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView account = new TextView(this);
        account.setText("LINE " + userId);
        Button login = new Button(this);
        login.setText("Log in");
        login.setOnClickListener(v -> logIn(channelId, userId));
        layout.addView(account);
        layout.addView(login);
        setContentView(layout);
    }

    private void logIn(String channelId, String userId) {
        Intent result = new Intent().putExtra("status", channelId == null || channelId.isEmpty() ? "no channel id" : "success").putExtra("user_id", userId);
        if (getIntent().getStringArrayListExtra("scopes").contains("openid")) result.putExtra("id_token", idToken(channelId, userId));
        setResult(RESULT_OK, result);
        finish();
    }

    private String userId(String channelId) {
        try {
            String device = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((channelId + ":" + device).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("U");
            for (int i = 0; i < 16; i++) hex.append(String.format("%02x", hash[i]));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String idToken(String channelId, String userId) {
        try {
            JSONObject claims = new JSONObject().put("iss", "https://access.line.me").put("sub", userId).put("aud", channelId)
                    .put("iat", System.currentTimeMillis() / 1000);
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                    + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8), flags) + ".";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
