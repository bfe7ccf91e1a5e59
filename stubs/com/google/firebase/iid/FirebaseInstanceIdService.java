// Stand-in for Firebase's FirebaseInstanceIdService (Firebase is served by no registry here): a plain service whose
// onTokenRefresh the app overrides; it receives nothing from any push service.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
