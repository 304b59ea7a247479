/*
 * Removes a stored registration for a deregistration request, synchronously inside process. The
 * authType name is mapped to an AAID string, and the database rows matching keyId and that AAID
 * are deleted through UafDatabase. A JSON ResponseMessage then goes to the callback. An exception
 * during the mapping or the delete sets status 2.
 */
package uaf.request;

import android.content.Context;
import android.util.Log;

import app.auth.store.UafDatabase;
import uaf.asm.DeregisterInput;
import uaf.message.RequestMessage;
import uaf.message.ResponseMessage;

import javax.crypto.Cipher;

public class DeregisterRequest extends Request {
    private static final String TAG = "b";
    private final Context context;
    private final String username;
    private final String keyId;
    private final String authType;
    private final Cipher cipher;
    private final RequestMessage request;
    private final ResponseCallback callback;

    public DeregisterRequest(Context context, Cipher cipher, String username, String keyId, String authType, RequestMessage request, ResponseCallback callback) {
        if (!(request.request instanceof DeregisterInput)) {
            throw new IllegalStateException("asm request must has a DeregisterIn object");
        }
        this.context = context;
        this.request = request;
        this.username = username;
        this.keyId = keyId;
        this.authType = authType;
        this.cipher = cipher;
        this.callback = callback;
    }

    @Override
    public void process() {
        ResponseMessage response = new ResponseMessage();
        try {

            // An empty authType skips the delete, and the response keeps whatever status
            // ResponseMessage starts with; a null authType throws here and ends as status 2.
            if(authType.length() > 0) {

                String aaId;

                // Matching ignores case; an unrecognized name gives an empty AAID, which is still
                // passed to the delete.
                if (authType.equalsIgnoreCase("FINGERPRINT")) {
                    aaId = "0042#0201";
                }
                else if (authType.equalsIgnoreCase("FACE")) {
                    aaId = "0042#0202";
                }
                else if (authType.equalsIgnoreCase("PATTERN")) {
                    aaId = "0042#0203";
                }
                else if (authType.equalsIgnoreCase("PINCODE")) {
                    aaId = "0042#0204";
                }
                else {
                    aaId = "";
                }



                // keyId comes from the origin argument of Request.createRequest.
                UafDatabase.deleteByUsernameAndAaId(UafDatabase.getInstance(context).getWritableDatabase(), keyId, aaId);
            }
        } catch (Exception e) {
            Log.d(TAG, "[ASMDereg][e][1] " + e.getMessage());
            response.statusCode = 2;
        }

        if (callback != null) {
            callback.onResponse(jsonMapper.toJson(response));
        }
    }
}
