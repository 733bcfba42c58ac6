// App-store stand-in for Play Core's in-app update library, which no reachable registry serves.
// It reaches no store: see AppUpdateManager.
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
