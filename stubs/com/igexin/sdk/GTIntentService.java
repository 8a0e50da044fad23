// Stand-in for the Getui push SDK's com.igexin.sdk.GTIntentService (the Getui SDK is not served by
// any registry): the base of the app's service that receives Getui's messages.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class GTIntentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
