package com.privirix.getui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The user push service handed to PushManager.initialize (declared in the manifest).
 */
public class MyPushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
