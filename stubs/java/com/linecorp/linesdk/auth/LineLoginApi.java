/*
 * Stand-in for the LINE SDK (com.linecorp.linesdk), which no registry serves: only the members the
 * app calls. The login intent opens the stand-in's LINE login screen (LineAuthenticationActivity);
 * its result intent is read back into a LineLoginResult.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineIdToken;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.Scope;
import java.util.ArrayList;

public final class LineLoginApi {
    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, LineAuthenticationConfig config, LineAuthenticationParams params) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : params.scopes) scopes.add(scope.getCode());
        return new Intent(context, LineAuthenticationActivity.class)
                .putExtra("channel_id", config.channelId)
                .putStringArrayListExtra("scopes", scopes);
    }

    /** No result (the screen was left) is a cancel; a result without a user an error. */
    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra("status") == null) return new LineLoginResult(LineApiResponseCode.CANCEL, null, null, null);
        if (!data.getStringExtra("status").equals("success")) {
            return new LineLoginResult(LineApiResponseCode.AUTHENTICATION_AGENT_ERROR, null, null, new LineApiError(data.getStringExtra("status")));
        }
        String idToken = data.getStringExtra("id_token");
        return new LineLoginResult(LineApiResponseCode.SUCCESS, new LineProfile(data.getStringExtra("user_id")),
                idToken == null ? null : new LineIdToken(idToken), null);
    }
}
