/*
 * Runs an ASM Authenticate request against the authenticator chosen by the message's
 * authenticatorIndex. process only registers this object as that provider's listener, and the work
 * happens later in onReady. onReady calls AuthProvider.authenticate and hands a JSON
 * ResponseMessage to the callback. The status code is 0 with the result attached, 1 when the
 * result is null, 100 on IllegalStateException and 2 on any other exception.
 */
package uaf.request;

import android.content.Context;
import android.util.Log;

import uaf.asm.AuthRequest;
import uaf.asm.AuthResult;
import uaf.auth.AuthProvider;
import uaf.message.RequestMessage;
import uaf.message.ResponseMessage;

import javax.crypto.Cipher;

public class AuthenticateRequest extends Request implements AuthProvider.Listener {
    private static final String TAG = "a";
    private final Context context;
    private final String username;
    private final String facetId;
    private final Cipher cipher;
    private final RequestMessage request;
    private final ResponseCallback callback;

    public AuthenticateRequest(Context context, Cipher cipher, String username, String facetId, RequestMessage request, ResponseCallback callback) {
        // Checked here so the cast to AuthRequest in onReady cannot fail.
        if (!(request.request instanceof AuthRequest)) {
            throw new IllegalStateException("asm request must has a AuthenticateIn object");
        }
        this.context = context;
        this.request = request;
        this.username = username;
        this.facetId = facetId;
        this.cipher = cipher;
        this.callback = callback;
    }

    @Override
    public void onReady(AuthProvider authProvider) {
        ResponseMessage response = new ResponseMessage();
        try {
            AuthResult authenticateOut = AuthProvider.authenticate(context, cipher, username, facetId, (AuthRequest) request.request, request.authenticatorIndex);
            if (authenticateOut != null) {
                response.statusCode = 0;
                response.responseData = authenticateOut;
            } else {
                Log.d(TAG, "[onAuthSuccess] authenticateOut null");
                response.statusCode = 1;
            }
        } catch (IllegalStateException e) {
            e.getStackTrace();
            Log.d(TAG, "[onAuthSuccess][e] " + e.getMessage());
            response.statusCode = 100;
        } catch (Exception e) {
            e.getStackTrace();
            Log.d(TAG, "[onAuthSuccess][e] " + e.getMessage());
            response.statusCode = 2;
        }

        // With no callback the response is built and then dropped.
        if (callback != null) {
            callback.onResponse(jsonMapper.toJson(response));
        }
    }

    @Override
    public void process() {
        // Nothing runs until the provider calls onReady.
        AuthProvider.forType(request.authenticatorIndex).setListener(this);
    }
}
