// Stand-in for the viewer SDK's ViewerSdkService (the bound Service the SDK exposes to other apps) and
// its SdkBinder. Plain: binding returns a binder that hands back the service; it offers nothing else.
package com.adobe.dps.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class ViewerSdkService extends Service {

    public class SdkBinder extends Binder {
        public ViewerSdkService getService() {
            return ViewerSdkService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new SdkBinder();
    }
}
