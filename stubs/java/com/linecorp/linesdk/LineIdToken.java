/*
 * Stand-in for the LINE SDK (com.linecorp.linesdk), which no registry serves: only the members the
 * app calls. The OpenID Connect ID token of a login (asked with the openid scope).
 */
package com.linecorp.linesdk;

public final class LineIdToken {
    private final String rawString;

    public LineIdToken(String rawString) {
        this.rawString = rawString;
    }

    public String getRawString() {
        return rawString;
    }
}
