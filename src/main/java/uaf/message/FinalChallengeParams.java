/*
 * Builds the final challenge text that is sent and given to the authenticators: it fills the
 * fields from the request header, the challenge and the device's facet ID, serialises them with
 * Gson and Base64url-encodes the UTF-8 JSON.
 */
package uaf.message;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.teltevio.stonepass.libstonepass_sdk.utils.Utils;

import java.nio.charset.StandardCharsets;

import uaf.ChannelBinding;

/**
 * UAF FinalChallengeParams: what the client binds the server challenge to (application, challenge,
 * the calling app's facet ID and the channel).
 */
public class FinalChallengeParams {
    public String appID;
    public String challenge;
    public String facetID;
    public ChannelBinding channelBinding;

    /**
     * Builds the params for a request and returns them as Base64url JSON (the fcParams value and the
     * ASM final challenge).
     */
    public static String encode(Context context, OperationHeader header, String challenge, ChannelBinding channelBinding) {
        FinalChallengeParams params = new FinalChallengeParams();
        params.appID = header.appID;
        params.challenge = challenge;
        params.facetID = Utils.getFacetId(context);
        // A missing binding becomes an empty object, which Gson writes as {} instead of dropping
        // the field.
        params.channelBinding = channelBinding != null ? channelBinding : new ChannelBinding();
        byte[] json = new Gson().toJson(params).getBytes(StandardCharsets.UTF_8);
        // URL-safe, unpadded and unwrapped, matching the assertions' encoding; the authenticators
        // then hash this exact text as their final challenge.
        return Base64.encodeToString(json, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
