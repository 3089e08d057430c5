/*
 * Stand-in for the Naver login SDK (com.navercorp.nid), which no registry serves: the Naver login
 * screen. The account is this device's Naver account (its id derived from the device's ANDROID_ID,
 * the same at each login); "Log in" signs it in, back cancels.
 */
package com.navercorp.nid.oauth;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.navercorp.nid.NaverIdLoginSDK;

public final class NidOAuthBridgeActivity extends Activity {
    private String answer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String device = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String naverId = "nv" + Integer.toHexString(("naver:" + device).hashCode());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView account = new TextView(this);
        account.setText("NAVER " + naverId);
        Button login = new Button(this);
        login.setText("Log in");
        login.setOnClickListener(v -> {
            answer = naverId;
            finish();
        });
        layout.addView(account);
        layout.addView(login);
        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NaverIdLoginSDK.finishLogin(answer);
    }
}
