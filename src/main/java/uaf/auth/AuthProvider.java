package uaf.auth;

import android.content.Context;

import config.Constants;
import crypto.CryptoHelper;
import uaf.asm.AuthRequest;
import uaf.asm.AuthResult;
import uaf.asm.RegisterInput;
import uaf.asm.RegisterOutput;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import javax.crypto.Cipher;

/**
 * A set of APIs for biometric authentication.
 */
public abstract class AuthProvider {
    /**
     * A listener of AuthProvider
     */
    public interface Listener {
        /**
         * A callback for AuthProvider
         * @param provider AuthProvider implementation instance
         */
        void onReady(AuthProvider provider);
    }

    /**
     * Authentication method.
     *
     * @param context           context
     * @param cipher            A cipher associated with the provider
     * @param facetID           facet ID
     * @param userName          user name
     * @param request           request message
     * @return authentication results
     */
    public abstract AuthResult performAuth(Context context, Cipher cipher, String facetID, String userName, AuthRequest request);

    /**
     * Registration method.
     *
     * @param context           context
     * @param cipher            A cipher associated with the provider
     * @param facetID           facet ID
     * @param userName           user name
     * @param authRequest registration input
     * @return registration output, or null if the facet ID is already registered
     */
    public abstract RegisterOutput performRegister(Context context, Cipher cipher, String facetID, String userName, RegisterInput authRequest) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException;

    /**
     * Gets a FCODE.
     * @return fcode
     */
    public abstract String getFcode();

    /**
     * Sets a listener.
     * @param listener a listener
     */
    public abstract void setListener(Listener listener);

    /**
     * Gets a protocol.
     * @return protocol
     */
    public abstract String getProtocol();


    /**
     * Gets the provider for an authentication type (1 fingerprint, 2 face, 3 pattern, 4 PIN)
     * and remembers the type for signing.
     * @return provider instance, or null for an unknown type
     */
    public static AuthProvider forType(int authType) {
        // The type is kept in a static field shared by every caller, so sign() uses the key of the
        // type most recently passed here. This happens even when the result is null.
        AuthProvider.authType = authType;
        if(authType==1) {
            return FingerprintAuth.getInstance();
        } else if(authType==2) {
            return FaceAuth.getInstance();
        }else if(authType==3) {
            return PatternAuth.getInstance();
        }else if(authType==4) {
            return PinAuth.getInstance();
        }
        // Any type outside 1 to 4 gives null. authenticate and register call the result without a
        // check, so for them an unknown type ends in a NullPointerException.
        return null;
    }

    /**
     * Runs authentication on the provider for authType. As a side effect, it also fixes the key
     * that sign() will use next.
     */
    public static AuthResult authenticate(Context context, Cipher cipher, String fcode, String accountName, AuthRequest request, int authType ) {
        AuthProvider authProvider = AuthProvider.forType(authType);
        return authProvider.performAuth(context, cipher, fcode, accountName, request);
    }

    /**
     * Runs registration on the provider for authType. The result is null when that provider
     * already holds a record for the facet ID.
     */
    public static RegisterOutput register(Context context, Cipher cipher, String fcode, String accountName, RegisterInput registerInput, int authType) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        AuthProvider authProvider = AuthProvider.forType(authType);
        return authProvider.performRegister(context, cipher, fcode, accountName, registerInput);
    }


    /**
     * Starts at 1, so a sign() call made before any forType call picks the first alias suffix.
     */
    private static int authType = 1;
    /**
     * Signs data with the private key stored under accountName plus the suffix for the last type
     * passed to forType.
     */
    public static byte[] sign(String accountName, byte[] data) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyStoreException, UnrecoverableEntryException, CertificateException, SignatureException {
        Signature signature;
        String keyAlias;
        // Types 1 up to the array length take the suffix at authType-1. For example, type 3 uses
        // AAID_CODES[2], the suffix PatternAuth generates its key under. Larger types fall
        // back to "0200", and a type below 1 indexes out of range.
        if(authType<=Constants.AAID_CODES.length)
            keyAlias = accountName+Constants.AAID_CODES[authType-1];
        else
            keyAlias = accountName+"0200";
        PrivateKey prk = CryptoHelper.getPrivateKey(keyAlias);
        // The algorithm of the stored public key picks the scheme: RSA keys sign with PSS, and
        // every other key signs with SHA256withECDSA.
        if(CryptoHelper.getPublicKey(keyAlias).getAlgorithm().equalsIgnoreCase("RSA")) {
            signature = Signature.getInstance("SHA256withRSA/PSS");
            // SHA-256 is used for both the digest and MGF1. The salt is 32 bytes, equal to the
            // digest length, and the trailer field is 1.
            PSSParameterSpec pssParameterSpec = new PSSParameterSpec("SHA-256","MGF1", new MGF1ParameterSpec("SHA-256"),32,1);
            signature.setParameter(pssParameterSpec);
        } else {
            signature = Signature.getInstance("SHA256withECDSA");
        }
        signature.initSign(prk);
        signature.update(data);
        return signature.sign();
    }
}
