/*
 * Exposes functions of a native library as instance methods. Each call takes an Android Context,
 * and the native side does all the work. Most methods return strings; only SSInit returns an int
 * and SSTrustFacetID a boolean.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import android.content.Context;

/*
 * JNI bindings to the stonepass_android native library.
 */


public class NDKInterface {

    static {
        // Runs once, when the class is first initialized. If the library can't be loaded, class
        // initialization fails with UnsatisfiedLinkError and none of these methods can be called.
        System.loadLibrary("stonepass_android");
    }

    public native int SSInit(Context context, String path);

    public native String SSGetDUID(Context context);

    public native String StonePASS(Context context, String str);

    public native String SSInitializeMotp(Context context, String mdn, String error_path);

    public native String SSRegisterMotpPin(Context context, String pin);

    public native String SSSaveUserInfo(Context context, String userName, String userInfo, String pwd);

    public native String SSGenerateMotp(Context context, String userName, String pin, String current_time);

    public native String SSGenerateAuthCodeData(Context context, String pin, String mtop, String maxUsageCount);

    public native String SSGetKeypadValue(Context context, String userName);

    public native boolean SSTrustFacetID(Context context, String serviceCode, String userName);
}
