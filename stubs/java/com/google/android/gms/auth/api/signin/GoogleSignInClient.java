// Plain stand-in for the Google sign-in client: the device's account chooser picks the Google account.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The result intent carries the chosen account name (AccountManager.KEY_ACCOUNT_NAME). */
    public Intent getSignInIntent() {
        GoogleSignIn.pendingOptions = options;
        // Opens Android's account chooser, not Google's own sign-in screen as the real client
        // does.
        return AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null);
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedIn = null;
        return Tasks.forResult(null);
    }
}
