/*
 * Stand-in for the LINE SDK (com.linecorp.linesdk), which no registry serves: only the members the
 * app calls. How a LINE login ended.
 */
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS, CANCEL, AUTHENTICATION_AGENT_ERROR
}
