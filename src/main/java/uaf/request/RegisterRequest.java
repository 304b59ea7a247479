/*
 * Runs an ASM Register request against the authenticator chosen by authenticatorIndex. process
 * registers this object as that provider's listener, and onReady later calls
 * AuthProvider.register. onReady then passes a JSON ResponseMessage to the callback. Status is 0
 * with the RegisterOutput attached; a null output and any exception both give 1.
 */
package uaf.request;

import android.content.Context;
import android.util.Log;

import uaf.asm.RegisterInput;
import uaf.asm.RegisterOutput;
import uaf.auth.AuthProvider;
import uaf.message.RequestMessage;
import uaf.message.ResponseMessage;

import javax.crypto.Cipher;

public class RegisterRequest extends Request implements AuthProvider.Listener {
    public static final String TAG = "e";
    private final Context context;
    private final Cipher cipher;
    private final String username;
    private final String facetId;
    private final RequestMessage request;
    private final ResponseCallback callback;

    public RegisterRequest(Context context, Cipher cipher, String username, String facetId, RequestMessage request, ResponseCallback callback) {
        // Guards the RegisterInput cast in onReady.
        if (!(request.request instanceof RegisterInput)) {
            throw new IllegalStateException("asm request must has a RegisterIn object");
        }
        this.context = context;
        this.cipher = cipher;
        this.request = request;
        this.username = username;
        // Request.createRequest passes its pubType argument as this facetId.
        this.facetId = facetId;
        this.callback = callback;
    }

    @Override
    public void onReady(AuthProvider authProvider) {
        ResponseMessage response = new ResponseMessage();
        try {

            RegisterOutput registerOut = AuthProvider.register(context, cipher, username, facetId, (RegisterInput) request.request, request.authenticatorIndex);
            if(registerOut != null) {
                response.responseData = registerOut;
                response.statusCode = 0;
            } else {
                Log.d(TAG, "[onAuthSuccess] registerOut null");
                response.statusCode = 1;
            }
        } catch (Exception e) {
            // Unlike authentication, every failure here maps to the same status as a null result.
            Log.d(TAG, "[onAuthSuccess] " + e.getMessage());
            response.statusCode = 1;
        }

        // No callback means the response is discarded.
        if(callback != null) {
            callback.onResponse(jsonMapper.toJson(response));
        }
    }

    @Override
    public void process() {
        // Registration waits for the provider's onReady call.
        AuthProvider.forType(request.authenticatorIndex).setListener(this);
    }
}
