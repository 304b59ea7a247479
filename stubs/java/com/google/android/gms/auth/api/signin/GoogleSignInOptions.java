// Plain stand-in for Google sign-in options (Google sign-in is a Google service that can't be had here).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {
    /**
     * Empty here, whereas the real DEFAULT_SIGN_IN already requests the user's ID and profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<Scope>(), null, false);

    final List<Scope> scopes;
    final String serverClientId;
    final boolean email;

    GoogleSignInOptions(List<Scope> scopes, String serverClientId, boolean email) {
        this.scopes = scopes;
        this.serverClientId = serverClientId;
        this.email = email;
    }

    public static final class Builder {
        private final List<Scope> scopes;
        private String serverClientId;
        private boolean email;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<Scope>(options.scopes);
            serverClientId = options.serverClientId;
            email = options.email;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope);
            scopes.addAll(Arrays.asList(more));
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            // Only sets a flag here; the real builder also adds the email scope.
            email = true;
            return this;
        }

        public Builder requestProfile() {
            scopes.add(new Scope("profile"));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, serverClientId, email);
        }
    }
}
