/*
 * Stand-in for the Naver login SDK (com.navercorp.nid), which no registry serves: only the members
 * the app calls. The SDK's last error.
 */
package com.navercorp.nid.oauth;

public enum NidOAuthErrorCode {
    NONE(""), CLIENT_USER_CANCEL("user_cancel"), NOT_EXIST_CLIENT_ID("not_exist_client_id");

    private final String code;

    NidOAuthErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
