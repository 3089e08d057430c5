/*
 * Stand-in for the LINE SDK (com.linecorp.linesdk), which no registry serves: only the members the
 * app calls. A LINE login permission.
 */
package com.linecorp.linesdk;

import java.util.Arrays;

public final class Scope {
    public static final Scope PROFILE = new Scope("profile");
    public static final Scope OPENID_CONNECT = new Scope("openid");

    private final String code;

    private Scope(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The scope of that code, or null for one LINE does not know. */
    public static Scope findScope(String code) {
        return Arrays.stream(new Scope[]{PROFILE, OPENID_CONNECT}).filter(s -> s.code.equals(code)).findFirst().orElse(null);
    }
}
