/*
 * Stand-in for the Naver login SDK (com.navercorp.nid), which no registry serves: only the members
 * the app calls. The profile API: the account that the current access token was issued to.
 */
package com.navercorp.nid.oauth;

import com.navercorp.nid.NaverIdLoginSDK;
import com.navercorp.nid.profile.NidProfileCallback;
import com.navercorp.nid.profile.data.NidProfileResponse;

public final class NidOAuthLogin {
    public void callProfileApi(NidProfileCallback<NidProfileResponse> callback) {
        String token = NaverIdLoginSDK.getAccessToken();
        String id = token == null ? null : NaverIdLoginSDK.issued.get(token);
        if (id == null) callback.onFailure(401, "invalid access token");
        else callback.onSuccess(new NidProfileResponse(id));
    }
}
