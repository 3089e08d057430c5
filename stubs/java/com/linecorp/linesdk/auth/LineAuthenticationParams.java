/*
 * Stand-in for the LINE SDK (com.linecorp.linesdk), which no registry serves: only the members the
 * app calls. What a login asks for.
 */
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.Scope;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LineAuthenticationParams {
    final List<Scope> scopes;
    final Locale uiLocale;

    private LineAuthenticationParams(List<Scope> scopes, Locale uiLocale) {
        this.scopes = scopes;
        this.uiLocale = uiLocale;
    }

    public static final class Builder {
        private List<Scope> scopes = new ArrayList<>();
        private Locale uiLocale;

        public Builder scopes(List<Scope> scopes) {
            this.scopes = scopes;
            return this;
        }

        public Builder uiLocale(Locale uiLocale) {
            this.uiLocale = uiLocale;
            return this;
        }

        public LineAuthenticationParams build() {
            return new LineAuthenticationParams(scopes, uiLocale);
        }
    }
}
