/*
 * Stand-in for the Naver login SDK (com.navercorp.nid), which no registry serves: only the members
 * the app calls. How authenticate answers.
 */
package com.navercorp.nid.oauth;

public interface OAuthLoginCallback {
    void onSuccess();

    void onFailure(int httpStatus, String message);

    void onError(int errorCode, String message);
}
