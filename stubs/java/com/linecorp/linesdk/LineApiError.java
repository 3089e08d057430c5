/*
 * Stand-in for the LINE SDK (com.linecorp.linesdk), which no registry serves: only the members the
 * app calls. Why a LINE login failed.
 */
package com.linecorp.linesdk;

public final class LineApiError {
    private final String message;

    public LineApiError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "LineApiError{message='" + message + "'}";
    }
}
