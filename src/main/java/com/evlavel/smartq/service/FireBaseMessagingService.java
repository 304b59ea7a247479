/*
 * Receives Firebase messages and forwards each one unchanged to SmartQUtils.handleRemoteMessage.
 * On a token refresh it logs the token, hands it to SmartQUtils with the app context, and asks
 * SmartQUtils to register the push token. onCreate also stores this service as the SmartQUtils app
 * context.
 */
package com.evlavel.smartq.service;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evlavel.smartq.SmartQUtils;

public class FireBaseMessagingService extends FirebaseMessagingService {


    Context context;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        SmartQUtils.handleRemoteMessage(remoteMessage);
    }



    @Override
    public void onCreate()
    {
        super.onCreate();
        context = this;
        SmartQUtils.setAppContext(this);

    }


    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);

        Log.d("MyFirebaseMsgService", "Refreshed token: " + token);

        SmartQUtils.setAppContext(this);
        // The refreshed token is stored before registerPushToken is called.
        SmartQUtils.setFcmToken(token);

        SmartQUtils.registerPushToken();

        SmartQUtils.doNothing();

    }

}
