/*
 * Stand-in for the LINE SDK (com.linecorp.linesdk), which no registry serves: only the members the
 * app calls. The logged-in LINE user.
 */
package com.linecorp.linesdk;

public final class LineProfile {
    private final String userId;

    public LineProfile(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
