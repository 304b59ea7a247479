// Plain stand-in for Google sign-in: the account chosen on the device is signed in, with an unsigned ID token for the requested client.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonObject;

import java.util.UUID;

public final class GoogleSignIn {
    static GoogleSignInOptions pendingOptions = GoogleSignInOptions.DEFAULT_SIGN_IN;
    static GoogleSignInAccount signedIn;

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        String idToken = null;
        if (pendingOptions.serverClientId != null) {
            JsonObject claims = new JsonObject();
            claims.addProperty("aud", pendingOptions.serverClientId);
            claims.addProperty("sub", name);
            claims.addProperty("jti", UUID.randomUUID().toString());
            int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
            // The token here is unsigned (alg none) and carries only aud, sub and jti, unlike
            // Google's real ID tokens, which are signed and also carry iss, iat and exp.
            idToken = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "." + Base64.encodeToString(claims.toString().getBytes(), flags) + ".";
        }
        signedIn = new GoogleSignInAccount(pendingOptions.email ? name : null, idToken);
        return Tasks.forResult(signedIn);
    }
}
